/*
 * Supplies inspection models to a list widget and shows each model's description in one row. The
 * single-context constructor loads every model the controller returns for inspections. The
 * constructor that takes projects instead keeps only the models, from the controller's
 * project-inspection list, whose account inspection model id matches one of those projects. The
 * backing list is built once in a constructor and is only read after that.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.projectInspections.model.ProjectModel;

public class InspectionsModelAdapter extends YottaBaseAdapter {

    private List<InspectionModel> list;
    private InspectionController controller;

    public InspectionsModelAdapter(Context context) {
        super(context);
        controller = new InspectionController(context);
        list = new ArrayList<>();
        // A null result from the controller leaves the adapter empty instead of failing.
        List<InspectionModel> inspectionModels = controller.getModelsforInspections();
        if (inspectionModels != null) {
            list.addAll(inspectionModels);
        }
    }

    public InspectionsModelAdapter(Context context, List<ProjectModel> models) {
        super(context);
        controller = new InspectionController(context);
        this.list = new ArrayList<InspectionModel>();
        this.list.addAll(getModelsFilter(models));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InspectionModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and only its label text is replaced.
            convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.zone_name);
        label.setText(getItem(position).description);

        return convertView;
    }

    public int getPosition(InspectionModel model) {
        // Matches by the model's equals, so it returns -1 when the model is not in the list.
        return list.indexOf(model);
    }

    // get list of models/zones for these project
    public ArrayList<InspectionModel> getModelsFilter(List<ProjectModel> projectModels) {
        // The result keeps the order of the controller's list, not the order of the projects.
        List<InspectionModel> models = controller.getModelsforProjectInspections();
        ArrayList<InspectionModel> filteredModels = new ArrayList<InspectionModel>();
        // Return List of Models if models and projects are not null, else return list of empty
        // models.
        if (models != null && projectModels != null) {
            // Iterate through models and project to get models for these projects.
            for (InspectionModel model : models) {
                for (ProjectModel project : projectModels) {
                    // Ids compare case-insensitively, and the break adds each model at most once
                    // even when several projects share its id. For example, models A, B and C with
                    // two projects whose id is "b" give [B].
                    if (model.accountInspectionModelId.equalsIgnoreCase(project.accountInspectionModelId)) {
                        filteredModels.add(model);
                        break;
                    }
                }
            }
        }
        return filteredModels;
    }

}
