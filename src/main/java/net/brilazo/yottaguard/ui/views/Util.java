package net.brilazo.yottaguard.ui.views;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import net.brilazo.yottaguard.R;

/**
 * Helpers shared by the app's font-aware views.
 */
public class Util {

    /**
     * Applies the font named by the view's typefaceAsset attribute, loaded from assets. Without the
     * attribute the view keeps its default typeface.
     */
    public static void setTypeface(AttributeSet attrs, TextView view) {
        TypedArray values = view.getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
        String fontName = values.getString(R.styleable.FontView_typefaceAsset);
        values.recycle();
        if (!TextUtils.isEmpty(fontName)) {
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), fontName));
        }
    }
}
