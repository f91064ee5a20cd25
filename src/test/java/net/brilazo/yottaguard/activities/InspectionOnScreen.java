package net.brilazo.yottaguard.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.views.InspectionView;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;

import java.util.ArrayList;

/**
 * Puts an inspection's questions on a screen as the inspection screen (the inspection helper's
 * NewInspectionActivity) does: the inspection is the app's current one, and an InspectionView
 * holds a view per question.
 */
final class InspectionOnScreen {

    private InspectionOnScreen() {
    }

    /** Shows a draft inspection holding the question and returns the question's view. */
    static <V extends View> V show(Activity screen, Question question, Class<V> viewType) {
        QuestionCategory category = new QuestionCategory();
        category.description = "Boiler room";
        category.accountQuestions = new ArrayList<>();
        category.accountQuestions.add(question);
        Inspection inspection = new Inspection();
        inspection.accountQuestionCategories = new ArrayList<>();
        inspection.accountQuestionCategories.add(category);
        ((YottaApplication) screen.getApplication()).setCurrentInspection(inspection);
        InspectionView inspectionView = new InspectionView(screen);
        inspectionView.setEditInspectionListener(() -> {
        });
        inspectionView.setInspectionContent(inspection, null);
        screen.addContentView(inspectionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return find(inspectionView, viewType);
    }

    private static <V extends View> V find(View view, Class<V> viewType) {
        if (viewType.isInstance(view)) {
            return viewType.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), viewType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
