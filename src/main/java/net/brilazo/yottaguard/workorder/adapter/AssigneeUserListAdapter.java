/*
 * Binds a list of User records to assignee rows that show name, email, profile picture and a
 * selection tick. Selection state is the isUserSelected flag on each User: the three-argument
 * constructor sets it for users already assigned to the given technicians, updateSelection toggles
 * it by position, and getView reads it to show or hide the tick. The adapter keeps the caller's
 * list by reference, so flag changes are visible to whoever holds that list.
 */
package net.brilazo.yottaguard.workorder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.model.User;
import net.brilazo.yottaguard.templatewo.model.Technician;

public class AssigneeUserListAdapter extends YottaBaseAdapter{

    /**
     * Public and shared with the caller; selection flags are written straight onto these User
     * objects rather than kept in the adapter.
     */
    public List<User> list;
    private Context context;
    private int assignedId;

    public AssigneeUserListAdapter(Context context, ArrayList<User> list){
        super(context);
        this.context=context;
        this.list=list;
    }

    /**
     * Same as the two-argument constructor, but also pre-ticks users who already appear as
     * assignees among the given technicians.
     */
    public AssigneeUserListAdapter(Context context, ArrayList<User> list, ArrayList<Technician> technicians){
        super(context);
        this.context=context;
        this.list=list;
        updateListSelection(technicians);
    }

    /**
     * Compares every technician with every user and ticks a user whose userId equals that
     * technician's assignedTo. For example, technicians assigned to 7 and 9 tick users 7 and 9.
     * Flags are only ever set here, never cleared, so a user ticked earlier stays ticked, and a
     * repeated technician has no further effect.
     */
    private void updateListSelection(ArrayList<Technician> technicians){
        for (Technician technician:technicians){
            for (User user:list){
                if(user.userId==technician.assignedTo){
                    user.isUserSelected=true;
                }
            }
        }
    }


    /**
     * To set the current technician who is assigned.
     * @param assignedTo
     */
    public void setSelection(int assignedTo){
            this.assignedId = assignedTo;
    }

    /**
     * To update the selection list of assignees at runtime.
     * @param position
     */
    public void  updateSelection(int position) {
        // Flips the flag at that position, so a second call undoes the first. It does not notify
        // observers, so the row only redraws once the list is refreshed; the position must be
        // within the list or List.get throws.
        boolean existingValue=list.get(position).isUserSelected;
        list.get(position).isUserSelected=!existingValue;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public User getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        if (rowView == null) {
            // The inflater is not declared in this class, so it comes from YottaBaseAdapter.
            rowView = inflater.inflate(R.layout.wo_assignees_list_item, viewGroup, false);
        }
        User user = getItem(i);

        ((TextView)rowView.findViewById(R.id.wo_user_name)).setText(user.userName);
        ((TextView)rowView.findViewById(R.id.wo_user_email)).setText(user.email);

        String imageUrl=user.profilePicture;
        // With no picture URL the default profile icon is set directly, which also replaces any
        // image left over from a recycled row.
        if (imageUrl!= null) {
            loadImage((ImageView)rowView.findViewById(R.id.assignee_profile),imageUrl);
        } else {
            ((ImageView)rowView.findViewById(R.id.assignee_profile)).setImageResource(R.drawable.ic_profile_picture);
        }
        // Both branches set the tick's visibility, so a recycled row never keeps the tick of an
        // earlier user. INVISIBLE keeps the tick's space, so the row layout does not shift.
        if(user.isUserSelected){
            rowView.findViewById(R.id.assignee_selected).setVisibility(View.VISIBLE);
        }
        else{
            rowView.findViewById(R.id.assignee_selected).setVisibility(View.INVISIBLE);
        }
        return rowView;
    }

    public int getPosition(User user){
        // Uses List.indexOf, so the match follows User.equals and the result is -1 when the user
        // is not in the list.
        return list.indexOf(user);
    }
    private void loadImage(ImageView image,String path){
        // MemoryPolicy.NO_CACHE makes Picasso skip its memory cache, so the picture is fetched
        // again on each bind; the profile icon shows while it loads.
        Picasso.with(context).load(path)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .centerInside()
                .placeholder(R.drawable.ic_profile_picture)
                .into(image);
    }
}
