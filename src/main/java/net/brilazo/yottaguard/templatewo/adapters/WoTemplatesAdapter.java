/*
 * Lists work order templates by description, loaded once in the constructor from WOController
 * according to the SERVICE_IN_USE preference. The template work order service gets maintenance
 * templates and the projects service gets project templates; any other stored value leaves the
 * list empty. getPosition maps a template, or a template id through the controller, to its row.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaguard.utils.PrefManager;

public class WoTemplatesAdapter extends YottaBaseAdapter {
	
	private List<WorkOrderTemplate> list;
	private WOController controller;	

    public WoTemplatesAdapter(Context context) {
        super(context);
        controller = new WOController(context);

        list = new ArrayList<>();
        // With no stored preference the default is the template work order index, so maintenance
        // templates load.
        int preference = PrefManager.getInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
        if (preference == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            list.addAll(controller.getTemplatesForMaintenance());
        }
        else if (preference == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            list.addAll(controller.getTemplatesForProjects());
        }
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WorkOrderTemplate getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
		}			
		
		TextView itemName = (TextView) convertView.findViewById(R.id.zone_name);
		itemName.setText(getItem(position).description);
		
		return convertView;
	}

	/**
	 * Finds a template by equals through indexOf, giving -1 when no entry matches.
	 */
	public int getPosition(WorkOrderTemplate item) {
		return list.indexOf(item);
	}

    /**
     * Looks the template up through the controller and then finds it in the list, so the result is
     * -1 unless the returned object equals one of the loaded templates.
     */
    public int getPosition(String templateId) {
        return getPosition(controller.getTemplateById(templateId));
    }
}
