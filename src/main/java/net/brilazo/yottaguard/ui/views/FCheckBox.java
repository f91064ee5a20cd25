/*
 * CheckBox that applies a typeface from its XML attributes through Util.setTypeface. The step is
 * skipped in the layout editor, and the code-only constructor applies no typeface.
 */
package net.brilazo.yottaguard.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class FCheckBox extends CheckBox {

    public FCheckBox(Context context) {
        super(context);
    }

    public FCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            Util.setTypeface(attrs, this);
    }

    public FCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            Util.setTypeface(attrs, this);
    }
}
