/*
 * Holds the views of one work order row, looked up once when the holder is created so
 * TemplateWOListAdapter can fill them on each bind without searching the layout again. The fields
 * are package-private and are read by that adapter from the same package.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.brilazo.yottaguard.R;

public class TemplateWoListHolder extends RecyclerView.ViewHolder {
    TextView timeStamp;
    TextView wo_id;
    TextView description;
    TextView projectTitle;
    TextView submitter;
    TextView technician;

    TextView woState;
    ImageView local;
    ImageView personPhoto;

    TemplateWoListHolder(View view) {
        super(view);
        wo_id = view.findViewById(R.id.wo_id);
        description = view.findViewById(R.id.wo_description);
        timeStamp = view.findViewById(R.id.wo_timeStamp);
        woState = view.findViewById(R.id.wo_state);
        local = view.findViewById(R.id.is_wo_local);
        projectTitle = view.findViewById(R.id.project_title);
        submitter = view.findViewById(R.id.wo_submitter);
        technician = view.findViewById(R.id.wo_technician);
    }
}
