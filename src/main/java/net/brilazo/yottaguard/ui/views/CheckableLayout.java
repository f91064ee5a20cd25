package net.brilazo.yottaguard.ui.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import net.brilazo.yottaguard.R;

/**
 * Frame that wraps a grid cell so the grid's choice mode can check it; a checked cell is shaded.
 */
public class CheckableLayout extends FrameLayout implements Checkable {

    private boolean checked;

    public CheckableLayout(Context context) {
        super(context);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The shade is drawn over the cell, since the wrapped row covers any background.
        setForeground(checked ? new ColorDrawable(ContextCompat.getColor(getContext(),
                R.color.transparent_black)) : null);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
