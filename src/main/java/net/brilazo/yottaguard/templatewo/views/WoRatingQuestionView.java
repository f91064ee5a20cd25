/*
 * Shows a rating question as a RatingBar with one star per unit up to the question's scaleToValue,
 * and keeps the rating as the answer string of the question's first PossibleAnswer. init restores
 * the stored rating first; after that, only changes made by the user are written back and saved.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

/*
This is a custom view that's used in displaying Rating boxes that are represented as questions.
 */

public class WoRatingQuestionView extends WoBaseQuestionView implements RatingBar.OnRatingBarChangeListener {

    private LinearLayout ratingView;
    private RatingBar rating;

    /**
     * A single-element list that replaces question.possibleAnswers after each user rating.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public WoRatingQuestionView(Context context) {
        super(context);
        init();
    }

    public WoRatingQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoRatingQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoRatingQuestionView(Context context, TemplateQuestion question){
        super(context, question);
        init();
    }

    public void init(){
        if (question == null) return;
        ratingView = (LinearLayout) inflate(mContext, R.layout.wo_question_rating, this);
        rating = ratingView.findViewById(R.id.rating_answer);


        setQuestionString(ratingView);
        // Max and star count both equal scaleToValue, so a value of 5 gives five stars and a
        // rating of n fills n of them.
        rating.setMax(question.scaleToValue);
        rating.setNumStars(question.scaleToValue);

        if(question.isEditable) {
            rating.setOnRatingBarChangeListener(this);
        }else {
            rating.setEnabled(false);
        }
        setScaleProgress();
    }

    private void setScaleProgress(){
        List<PossibleAnswer> possibleAnswers = question.possibleAnswers;
        int progress = 0;

        if (possibleAnswers != null) {
            if (possibleAnswers.size() > 0) {
                String value = possibleAnswers.get(0).answer;
                if (value != null && value.length() > 0) {
                    // The stored answer must be a whole-number string. A missing or empty answer
                    // leaves the rating at 0 and the question unanswered.
                    progress = Integer.parseInt(value);
                    question.isAnswered = true;
                }
            }
        }

        // The listener is already attached, but fromUser is false for this call, so
        // onRatingChanged does not save.
        rating.setRating(progress);
    }

    private void addAnswerToQuestion(int value){
        PossibleAnswer answer;

        if (question.possibleAnswers != null) {
            if (question.possibleAnswers.size() > 0) {
                // Reusing the object that exists
                answer = question.possibleAnswers.get(0);
            } else {
                answer = new PossibleAnswer();
            }
        } else {
            answer = new PossibleAnswer();
        }

        // The first existing answer is fetched before answers is cleared, because after the first
        // rating question.possibleAnswers is this same list. Example: a rating of 4 stores "4".
        answer.answer = String.format(Locale.ENGLISH, "%d", value);
        answers.clear();
        answers.add(answer);
        answer.value = true;
        question.isAnswered = true;

        this.question.possibleAnswers = answers;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            // The float rating is truncated toward zero, so 3.5 is stored as 3.
            addAnswerToQuestion((int)rating);
            saveWorkOrder();
        }
    }
}
