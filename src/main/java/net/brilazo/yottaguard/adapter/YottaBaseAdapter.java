package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: keeps the context and a layout inflater for it. Subclasses may
 * assign their own inflater, so the field is not final.
 */
public abstract class YottaBaseAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater inflater;

    public YottaBaseAdapter(Context context) {
        this.mContext = context;
        // Some subclasses check the context for null themselves, so a null one leaves the
        // inflater unset instead of failing here.
        if (mContext != null) {
            this.inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }
}
