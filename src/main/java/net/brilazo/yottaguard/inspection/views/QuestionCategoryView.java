package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.QuestionCategory;

/**
 * Header row for a question category, with an optional points label that starts hidden.
 */
public class QuestionCategoryView extends LinearLayout {
    private LinearLayout categoryView;

    public QuestionCategoryView(Context context) {
        super(context);
        // These framework constructors pass null, which leaves the view empty; only the
        // QuestionCategory constructor fills it.
        init(context, null);
    }

    public QuestionCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public QuestionCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public QuestionCategoryView(Context context, QuestionCategory questionCategory) {
        super(context);
        init(context, questionCategory);
    }

    public void init(Context context, QuestionCategory questionCategory) {
        if (questionCategory == null) return;
        // Inflamos el elemento de categoria
        categoryView = (LinearLayout)inflate(context, R.layout.question_category, this);
        // Colocamos el texto de la categoria
        TextView category = (TextView)categoryView.findViewById(R.id.inspection_question_category);
        category.setText(questionCategory.description);
    }

    public void setCategoryScoreText(String categoryScoreText) {
        TextView categoryPoints = (TextView)categoryView.findViewById(R.id.inspection_question_category_points);
        // Shown on the first call only; later calls just replace the text.
        if (categoryPoints.getVisibility() == View.GONE) {
            // Hacemos visible el control de los puntos de la categoria
            categoryPoints.setVisibility(View.VISIBLE);
        }

        categoryPoints.setText(categoryScoreText);
    }
}
