/*
 * Shows a check-box question as one CheckBox per possible answer, each tagged with its
 * PossibleAnswer. A toggle writes the new state back into that answer, marks the question
 * answered, saves and clears the signature. A failed question is shown by swapping the options
 * holder's background.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ListIterator;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

public class CheckBoxQuestionView extends BaseQuestionView implements android.widget.CompoundButton.OnCheckedChangeListener{

	private LayoutInflater inflater;
	
	private LinearLayout checkboxQuestionView;
	private LinearLayout possibleAnswersHolder;
		
	public CheckBoxQuestionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The base constructor already called the single-argument init. This overload then sets
		// the question and builds the layout. The constructors without a question pass null, which
		// leaves the view empty.
		init(context, null);
	}

	public CheckBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, null);
	}

	public CheckBoxQuestionView(Context context)
	{
		super(context);
		init(context, null);
	}

	public CheckBoxQuestionView(Context context, Question inspectionQuestion, boolean isEditable) {

		super(context);
		this.isEditable = isEditable;
		init(context, inspectionQuestion);
	}
	
	/**
	 * With a null question it returns before inflating anything. The view then stays empty, and
	 * the media buttons are never assigned.
	 */
	public void init(Context context, Question inspectionQuestion){
		
		this.question = inspectionQuestion;
		this.mContext = context;

		if (inspectionQuestion == null) return;
		inflater = LayoutInflater.from(mContext);					
		// With this view as the root, inflate attaches the layout and returns this view, so the
		// lookups search its own children.
		checkboxQuestionView = (LinearLayout)inflate(context,R.layout.question_checkbox, this);
		possibleAnswersHolder = (LinearLayout)checkboxQuestionView.findViewById(R.id.inspection_checkbox_question_options);
		setQuestionString(checkboxQuestionView);
		setCheckBoxPossibleAnswers();
		setupMediaActions();
	}

	private void setCheckBoxPossibleAnswers()
	{
		CheckBox checkBox;
		PossibleAnswer possibleAnswer;

		for (ListIterator<PossibleAnswer> iterator = question.accountPossibleAnswers.listIterator(); iterator.hasNext();)
		{
			possibleAnswer = iterator.next();
			// Not attached on inflate; the box is added explicitly once configured.
			checkBox = (CheckBox) inflater.inflate(R.layout.check_box, possibleAnswersHolder, false);
			checkBox.setText(possibleAnswer.description);
			checkBox.setChecked(possibleAnswer.value);
			
			// Any answer already true marks the question answered while building; unchecked
			// answers never reset the flag to false.
			if(possibleAnswer.value)
				question.isAnswered = true;
			
			// Read-only views disable the boxes and attach no listener, so the model cannot change
			// from here.
			if(isEditable)
				checkBox.setOnCheckedChangeListener(this);
			else
				checkBox.setEnabled(false);
			
			checkBox.setTag(possibleAnswer);
			
			possibleAnswersHolder.addView(checkBox);
		}
	}
	
	private void setupMediaActions(){
		
		image = (ImageButton)checkboxQuestionView.findViewById(R.id.inspection_picture_action);
		voice = (ImageButton)checkboxQuestionView.findViewById(R.id.inspection_voice_action);
		video = (ImageButton)checkboxQuestionView.findViewById(R.id.inspection_video_action);
		comments = (ImageButton)checkboxQuestionView.findViewById(R.id.inspection_comments_action);
		addContent = (ImageButton)checkboxQuestionView.findViewById(R.id.inspection_add_content);
		image.setOnClickListener(this);
		voice.setOnClickListener(this);
		video.setOnClickListener(this);
		comments.setOnClickListener(this);
		addContent.setOnClickListener(this);

		// Restores a stored failed state before the icons are refreshed.
		if(question.isFailedQuestion)
			setFailedBg();
		refreshMediaActions();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{		
		PossibleAnswer possibleAnswer = (PossibleAnswer)buttonView.getTag();
		possibleAnswer.value = isChecked;
		// Set to true even when the last box is unchecked.
		question.isAnswered = true;
		saveInspection();
		clearSign();
	}

	@Override
	protected void setFailedBg() {

		// Context.getDrawable(int) exists only from Lollipop, so older releases use the
		// resource-id setter.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			possibleAnswersHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		else
			possibleAnswersHolder.setBackgroundResource(R.drawable.failed_answer_bg);
	}

	@Override
	protected void resetQuestionBg() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			possibleAnswersHolder.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
		else
			possibleAnswersHolder.setBackgroundResource(R.drawable.edit_txt_bg);
	}
}
