/*
 * Shows a category heading by inflating the category layout into this LinearLayout and putting the
 * category description in its name text. Only the constructor that takes a
 * TemplateQuestionCategory builds anything; the others pass null, so init returns at once and the
 * view stays empty.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestionCategory;

public class WoQuestionCategoryView extends LinearLayout {

    private LinearLayout categoryView;

    public WoQuestionCategoryView(Context context) {
        super(context);
        init(context, null);
    }

    public WoQuestionCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public WoQuestionCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public WoQuestionCategoryView(Context mContext, TemplateQuestionCategory category){
        super(mContext);
        init(mContext, category);
    }

    /**
     * Each call with a category inflates one more copy of the layout into this view.
     */
    public void init(Context mContext, TemplateQuestionCategory category){
        if (category == null) return;
        categoryView = (LinearLayout) inflate(mContext, R.layout.workorder_category_view, this);
        TextView categoryName = categoryView.findViewById(R.id.wo_question_category_name);
        categoryName.setText(category.description);
    }

}
