package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.model.Email;

/**
 * Suggestions for the email token view: each row shows the user's name and email, and the typed
 * text keeps the users whose name or email contains it, ignoring case.
 */
public class UserSelectionAdapter extends FilteredArrayAdapter<Email> {

    private LayoutInflater inflater;

    public UserSelectionAdapter(Context context, List<Email> emails) {
        // The filter clears and refills the adapter's list, so it works on a copy of the caller's.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(emails));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Email email = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(email.userName);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(email.email);

        return convertView;
    }

    @Override
    protected boolean keepObject(Email email, String mask) {
        mask = mask.toLowerCase();
        return (email.userName != null && email.userName.toLowerCase().contains(mask))
                || (email.email != null && email.email.toLowerCase().contains(mask));
    }
}
