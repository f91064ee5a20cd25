/*
 * Holds the views of one row of the inspection list, so binding can set them without repeated
 * findViewById lookups. Its fields and constructor are package-private, so only classes in this
 * package, such as InspectionsListAdapter, create and fill it.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.brilazo.yottaguard.R;

public class InspectionListHolder extends RecyclerView.ViewHolder {
    TextView inspection_name;
    TextView inspection_details;
    TextView inspectionState;
    TextView projectTitle;
    ImageView reinspectionIndicator;

    InspectionListHolder(View view) {
        super(view);
        inspection_name = view.findViewById(R.id.inspection_name);
        inspection_details = view.findViewById(R.id.inspection_sub_detail);
        inspectionState = view.findViewById(R.id.inspection_state);
        projectTitle = view.findViewById(R.id.inspection_project_title);
        reinspectionIndicator = view.findViewById(R.id.reinspection_indicator);
    }
}
