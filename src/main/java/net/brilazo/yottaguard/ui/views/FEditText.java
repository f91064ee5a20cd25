/*
 * EditText whose constructors that take attributes pass them to Util.setTypeface.
 */
package net.brilazo.yottaguard.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FEditText extends EditText {

    public FEditText(Context context) {
        super(context);
    }

    public FEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor preview. The one-argument constructor has no attributes and
        // never makes this call.
        if (!isInEditMode())
            Util.setTypeface(attrs, this);
    }

    public FEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            Util.setTypeface(attrs, this);
    }
}
