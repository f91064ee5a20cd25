/*
 * Shows a list of users, each row with name, email and profile picture, and marks the one row
 * whose user id matches the id stored by setSelection. Rows are built in getView from the list
 * given to the constructor, reusing recycled views, and pictures are fetched by Picasso through
 * loadImage. setSelection only stores the id, so the marker changes when rows are next drawn, for
 * example after notifyDataSetChanged.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.model.User;

public class AssigneeUserListAdapter extends YottaBaseAdapter {

    /**
     * Holds a user id, not a list position, since getView compares it with userId; it starts at 0,
     * so until setSelection is called only a user whose id is 0 is marked.
     */
    private int assignedId;

    private List<User> list;
    private Context context;

    public AssigneeUserListAdapter(Context context, ArrayList<User> list) {
        super(context);
        this.context = context;
        this.list = list;
    }

    public void setSelection(int selection) {
        this.assignedId = selection;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public User getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wo_assignees_list_item, parent, false);
        }

        // The position indexes the list given to the constructor, so changes made to that list by
        // the caller show on the next draw.
        User user = getItem(position);

        TextView userName = (TextView) convertView.findViewById(R.id.wo_user_name);
        userName.setText(user.userName);

        TextView userEmail = (TextView) convertView.findViewById(R.id.wo_user_email);
        userEmail.setText(user.email);

        String profile_picture = user.profilePicture;

        // Each branch sets the picture, so a recycled row never keeps the picture of the user it
        // showed before.
        if (profile_picture != null) {
            ImageView assignee_profile = (ImageView) convertView.findViewById(R.id.assignee_profile);
            loadImage(assignee_profile, profile_picture);

        } else {
            ImageView assignee_profile = (ImageView) convertView.findViewById(R.id.assignee_profile);
            assignee_profile.setImageResource(R.drawable.ic_profile_picture);
        }

        // INVISIBLE rather than GONE keeps the space the marker takes in the layout, and setting
        // it in both branches clears a marker left on a recycled row.
        if (user.userId == assignedId) {
            View viewById = convertView.findViewById(R.id.assignee_selected);
            viewById.setVisibility(View.VISIBLE);
        } else {
            View viewById = convertView.findViewById(R.id.assignee_selected);
            viewById.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Finds a user by equals through indexOf, giving -1 when no entry matches.
     */
    public int getPosition(User item) {
        return list.indexOf(item);
    }

    /**
     * Fetches the picture into the row's image view: fit with centerInside scales it to the view's
     * size keeping its proportions, the placeholder shows until the load ends, and
     * MemoryPolicy.NO_CACHE makes Picasso skip its memory cache for this request.
     */
    private void loadImage(final ImageView target, final String profile_picture) {
        Picasso.with(context)
                .load(profile_picture)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .centerInside()
                .placeholder(R.drawable.ic_profile_picture)
                .into(target);
    }

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);

            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square()";
        }
    }
}
