/*
 * Builds and manages a scrolling inspection form from an Inspection model. Setup inflates a holder
 * layout and loads the user profile. Content setup then walks each category, adding a header view
 * for it and one question view per visible question, chosen by question type. Question views call
 * back through InspectionUpdateListener. Saving recomputes the category scores and the total score
 * first. A follow-up change saves and then tears the form down, and refreshInspectionUI builds it
 * again. Map-based question views are collected so the host can forward onResume, onDestroy and
 * onLowMemory to them.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.listeners.InspectionUpdateListener;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.UserProfile;

public class InspectionView extends NestedScrollView implements InspectionUpdateListener {

    /**
     * Also tested for NewInspectionActivity, which alone receives the metadata and progress
     * updates.
     */
    private Context mContext;
    /**
     * The inner LinearLayout that receives every category header and question view; it stays null
     * when the view is shown in the layout editor.
     */
    private LinearLayout layout;
    private Inspection inspection;
    private InspectionController controller;
    /**
     * Fallback editability, read only for questions that have no questionPermissions; it defaults
     * to true.
     */
    private boolean isInspectionEditable = true;
    private EditInspectionListener editInspectionListener;
    /**
     * Holds headers only when showCategoryScores is true, so setWeightage can find a header by its
     * tag and rewrite its score text.
     */
    private ArrayList<QuestionCategoryView> categories;
    private UserProfile profile;
    /**
     * Created on first use; it holds only LocationQuestionView and MultiLocationQuestionView
     * instances so lifecycle calls can be forwarded to their maps.
     */
    private ArrayList<BaseQuestionView> mapViews;
    /**
     * Must be set before setInspectionContent, because headers are added to categories only while
     * building, and only if this flag is true.
     */
    private boolean showCategoryScores;

    public InspectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public InspectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InspectionView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Affects only question views built after the call; existing views keep the flag they were
     * created with.
     */
    public void setInspectionEnabled(boolean enabled) {
        isInspectionEditable = enabled;
    }

    /**
     * In the layout editor preview the controllers and the inflation are skipped. The holder is
     * inflated with attachToRoot false and then added as the single child the scroll view hosts.
     */
    private void init(Context context) {
        mContext = context;
        if (!isInEditMode()) {

            controller = new InspectionController(mContext);
            ProfileController profileController = new ProfileController(mContext);
            profile = profileController.getProfile();
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout frame = (FrameLayout) layoutInflater.inflate(R.layout.inspection_item_holder, this, false);
            layout = frame.findViewById(R.id.inspection_questions_holder);
            this.addView(frame);
        }
    }

    /**
     * Throws IllegalStateException unless setEditInspectionListener was called first. Views are
     * appended to layout without clearing it, so a second call adds a second copy of the form.
     */
    public void setInspectionContent(Inspection inspection, Bundle savedInstanceState) {
        if (editInspectionListener == null)
            throw new IllegalStateException("editInspectionListener cannot be null, Set InspectionAddMediaListener");
        this.inspection = inspection;
        if (categories == null)
            categories = new ArrayList<>();
        if (mContext instanceof NewInspectionActivity) {
            ((NewInspectionActivity) mContext).setMetaData(inspection);
        }
        updateInspectionUI(savedInstanceState);
    }


    private void updateInspectionUI(Bundle savedInstanceState) {
        if (inspection.accountQuestionCategories != null) {

            for (QuestionCategory category : inspection.accountQuestionCategories) {
                // A category with a null or empty question list gets no header and no questions.
                if (category.accountQuestions == null || category.accountQuestions.size() <= 0)
                    continue;
                QuestionCategoryView holder = new QuestionCategoryView(mContext, category);
                // The category id is the tag that getCategoryView later matches against.
                holder.setTag(category.accountQuestionCategoryId);
                if (showCategoryScores) {
                    // The header shows the checked weightage over the category's total, for
                    // example "7/10" for a score of 7 out of 10.
                    holder.setCategoryScoreText(String.format(Locale.ENGLISH, "%d/%d", getCategoryScore(category),
                            inspection.getTotalForCategory(category)));
                    categories.add(holder);
                }


                // The header is added to the layout even when scores are hidden; it is just not
                // tracked in categories then.
                layout.addView(holder);

                for (Question question : category.accountQuestions) {
                    if (shouldHideQuestion(question))
                        continue;
                    // The category description is copied onto the question before its view is
                    // built.
                    question.categoryName = category.description;
                    BaseQuestionView view = getBaseQuestionView(savedInstanceState, question);

                    // An unrecognised type id yields null, and that question gets no view.
                    if (view != null) {
                        // The submit check finds an unanswered question's view by this tag.
                        view.setTag(question.accountQuestionId);
                        view.setInspectionUpdateListener(this);
                        layout.addView(view);
                    }
                }
            }
        }
    }

    /**
     * Submit-stage editing needs flag 0, or flag 5 with the current user as creator, plus
     * submitEdit and a submit right of 1. Approval editing needs flag 2, approveEdit and a pending
     * right of 1. Any other flag makes the question read-only; for example, flag 5 created by
     * another user fails both branches.
     */
    private boolean isQuestionEditable(Question question) {
        return (((inspection.flag == 0) ||
                (inspection.flag == 5 && inspection.createdBy == profile.userId)) &&
                question.questionPermissions.submitEdit && profile.inspectionRights.submit == 1)
                || (inspection.flag == 2 &&
                question.questionPermissions.approveEdit && profile.inspectionRights.pending == 1);
    }

    private BaseQuestionView getBaseQuestionView(Bundle savedInstanceState, Question question) {
        BaseQuestionView view = null;
        boolean editable;
        // Questions with permissions ignore isInspectionEditable and use the per-question rule
        // instead.
        if (question.questionPermissions == null)
            editable = isInspectionEditable;
        else
            editable = isQuestionEditable(question);

        if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
            view = new TextQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
            view = new RadioBoxQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
            view = new CheckBoxQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
            view = new SpinnerQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId()) {
            view = new ScaleQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
            view = new DateQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
            view = new TimeQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
            view = new TemperatureQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            view = new ParagraphQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            view = new SignatureQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.IMAGE.getQuestionTypeId()) {
            view = new ImageQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()
                || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            view = new InspectionTableView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            view = new InspectionMultiTextView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId()) {
            view = new RatingQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
            view = new AttachementsQuestionView(mContext, question, editable);
        } else if (question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            // Only the two location types receive savedInstanceState and are registered in
            // mapViews.
            view = new LocationQuestionView(mContext, question, editable, savedInstanceState);
            if (mapViews == null) {
                mapViews = new ArrayList<>();
            }
            mapViews.add(view);
        } else if (question.questionTypeId == QuestionTypes.MULTI_LOCATION.getQuestionTypeId()) {
            view = new MultiLocationQuestionView(mContext, question, editable, savedInstanceState);
            if (mapViews == null) {
                mapViews = new ArrayList<>();
            }
            mapViews.add(view);
        }
        return view;
    }

    public void setEditInspectionListener(EditInspectionListener mContext) {
        this.editInspectionListener = mContext;
    }

    /**
     * Persists only while the application holds a current inspection. The scores are recomputed
     * first, so the stored inspectionScore matches the current answers.
     */
    @Override
    public void saveInspection() {
        if (((YottaApplication) mContext.getApplicationContext()).getCurrentInspection() != null) {
            setWeightage();
            controller.saveInspection(inspection);
        }
    }

    /**
     * A follow-up question is shown only when its own isQuestionVisible flag is set and the
     * permission check also passes. Any other question depends on the permission check alone.
     */
    private boolean shouldHideQuestion(Question question) {
        boolean hide = true;
        if (question.isFollowUpQuestion) {
            if (question.isQuestionVisible && isQuestionVisible(question))
                hide = false;
        } else {
            hide = !isQuestionVisible(question);
        }
        return hide;
    }

    /**
     * A question is visible with no permissions or with an admin right of 1. Flags 0, 1 and 5 need
     * submitDisplay and a submit right of 1. Flag 2 needs approveDisplay and a pending right of 1.
     * Flags 3 and 4 show every question.
     */
    private boolean isQuestionVisible(Question question) {
        return question.questionPermissions == null || (
                profile.inspectionRights.admin == 1) ||
                ((inspection.flag == 0 || inspection.flag == 5 || inspection.flag == 1)
                        && question.questionPermissions.submitDisplay && profile.inspectionRights.submit == 1)
                || (inspection.flag == 2 && question.questionPermissions.approveDisplay && profile.inspectionRights.pending == 1)
                || (inspection.flag == 4) || (inspection.flag == 3);
    }

    @Override
    public void clearSignature() {
        // Acts only while the inspection is at flag 0 or 5, a local signature path exists, and
        // keepSignAfterModification is false.
        if (!inspection.keepSignAfterModification && inspection.siteInchargeLocalUrl != null &&
                (inspection.flag == 0 ||
                inspection.flag == 5)) {
            File file = new File(inspection.siteInchargeLocalUrl);
            if (file.exists()) {
                file.delete();
            }
            // The name and notes are cleared together with the path, whether or not the file was
            // still on disk.
            inspection.siteInchargeLocalUrl = null;
            inspection.siteInchargeName = null;
            inspection.notes = null;
        }
    }

    @Override
    public boolean updateFollowupQuestions(PossibleAnswer possibleAnswer) {
        // Returns false with nothing touched when the model reports no change.
        boolean changed = inspection.checkAndUpdateFollowups(possibleAnswer);
        if (changed) {
            // Saving runs while the headers are still listed, so setWeightage updates them before
            // the teardown. This method does not rebuild the form; refreshInspectionUI does.
            saveInspection();
            if (layout != null)
                layout.removeAllViews();
            if (mapViews != null) {
                // Map views are destroyed before the list is dropped, so their maps receive
                // onDestroy before the views are discarded.
                onDestroy();
                mapViews.clear();
            }
            if (categories != null)
                categories.clear();
        }
        return changed;


    }

    @Override
    public boolean clearFollowupQuestions(PossibleAnswer possibleAnswer) {
        // Same teardown as updateFollowupQuestions, driven by checkAndClearFollowups instead.
        boolean changed = inspection.checkAndClearFollowups(possibleAnswer);
        if (changed) {
            saveInspection();
            if (layout != null)
                layout.removeAllViews();
            if (mapViews != null) {
                onDestroy();
                mapViews.clear();
            }
            if (categories != null)
                categories.clear();
        }
        return changed;
    }

    @Override
    public void refreshInspectionUI() {
        updateInspectionUI(null);
    }

    private void setWeightage() {
        int weightage = 0;
        // Every category counts, including ones with no header. For example, categories scoring 4
        // and 3 give an inspectionScore of 7.
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            int categoryWeightage = getCategoryScore(category);
            if (showCategoryScores) {
                QuestionCategoryView categoryView = getCategoryView(category.accountQuestionCategoryId);
                if (categoryView != null)
                    categoryView.setCategoryScoreText(String.format(Locale.ENGLISH, "%d/%d", categoryWeightage,
                            inspection.getTotalForCategory(category)));
            }

            weightage += categoryWeightage;
        }
        inspection.inspectionScore = weightage;
        if (mContext instanceof NewInspectionActivity) {
            ((NewInspectionActivity) mContext).setInspectionProgress((int) inspection.inspectionScore);
        }
    }

    /**
     * Matches tags case-insensitively and casts each tag to String. It returns null when no header
     * is tracked, as when scores are hidden.
     */
    private QuestionCategoryView getCategoryView(String tag) {
        for (QuestionCategoryView categoryView : categories) {
            if (((String) categoryView.getTag()).equalsIgnoreCase(tag))
                return categoryView;
        }
        return null;
    }

    private int getCategoryScore(QuestionCategory category) {
        int weightage = 0;
        // Each checked answer adds its weightage. A category without a question list scores 0;
        // every answer list is assumed non-null.
        if (category.accountQuestions == null)
            return weightage;
        // Hidden questions still count. For example, checked answers weighted 2 and 5 plus an
        // unchecked one weighted 3 give 7.
        for (Question question : category.accountQuestions) {
            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                if (answer.value)
                    weightage += answer.weightage;
            }
        }
        return weightage;
    }

    /**
     * Does nothing when no location question was built, since mapViews is then null.
     */
    public void onResume() {
        if (mapViews != null) {
            for (BaseQuestionView geoView : mapViews) {
                if (geoView instanceof LocationQuestionView && geoView != null)
                    ((LocationQuestionView) geoView).onResume();
                if (geoView instanceof MultiLocationQuestionView && geoView != null) {
                    ((MultiLocationQuestionView) geoView).onResume();
                }
            }
        }
    }

    /**
     * Also called internally during follow-up teardown, just before the list is cleared.
     */
    public void onDestroy() {
        if (mapViews != null) {
            for (BaseQuestionView geoView : mapViews) {
                if (geoView instanceof LocationQuestionView && geoView != null)
                    ((LocationQuestionView) geoView).onDestroy();
                if (geoView instanceof MultiLocationQuestionView && geoView != null) {
                    ((MultiLocationQuestionView) geoView).onDestroy();
                }
            }
        }
    }

    /**
     * Forwards the low-memory signal to each registered map view.
     */
    public void onLowMemory() {
        if (mapViews != null) {
            for (BaseQuestionView geoView : mapViews) {
                if (geoView instanceof LocationQuestionView && geoView != null)
                    ((LocationQuestionView) geoView).onLowMemory();
                if (geoView instanceof MultiLocationQuestionView && geoView != null) {
                    ((MultiLocationQuestionView) geoView).onLowMemory();
                }
            }
        }
    }

    public void scrollToTop() {
        // Giving child focus to the dummy_scroll view in the holder makes the scroll view bring it
        // into sight.
        View dummy = findViewById(R.id.dummy_scroll);
        this.requestChildFocus(dummy,dummy);
    }

    public void setShowCategoryScores(boolean showCategoryScores) {
        this.showCategoryScores = showCategoryScores;
    }

    /**
     * Scrolls to absolute pixel offsets within the content; it does not locate a view.
     */
    public void scrollToView(int x, int y) {
        this.scrollTo(x,y);
    }

    /**
     * One must be set before setInspectionContent, which checks for it.
     */
    public interface EditInspectionListener {
        void onEditInspection();
    }

}
