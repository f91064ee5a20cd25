/*
 * Token text field whose tokens are Email objects. Each token is drawn as a contact_token TextView
 * that shows the address, and typed text becomes an Email only when it contains an @ and external
 * addresses are allowed.
 */
package net.brilazo.yottaguard.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.Email;

public class EmailSelectionView extends TokenCompleteTextView<Email> {

    /**
     * False by default, so defaultObject returns null for all typed text until
     * setAllowExternalEmails(true) is called.
     */
    private boolean allowExternalEmails;

    public EmailSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowExternalEmails(boolean allowExternalEmails) {
        this.allowExternalEmails = allowExternalEmails;
    }

    @Override
    protected View getViewForObject(Email object) {

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView)l.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
        view.setText(object.email);

        return view;
    }

    @Override
    protected Email defaultObject(String completionText) {
        int index = completionText.indexOf('@');
        if (index == -1) {
            return null;
        } else {
            return allowExternalEmails ? new Email(completionText.substring(0, index), completionText) : null;
        }
    }
}
