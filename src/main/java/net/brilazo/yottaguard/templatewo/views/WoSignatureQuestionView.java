/*
 * Shows a signature question: the layout gives an image of the stored signature and, when the
 * question asks for it, a field for the signer's name. The first entry of question.possibleAnswers
 * carries both, with signatureLocalUrl or answer for the image and temperatureAnswer for the name.
 * On an editable question, tapping the image records this view in Session and starts
 * SignatureActivity. updateSignature then takes the saved file path, replaces the answers with one
 * entry for it, redraws the view and saves the work order. setImageView runs after each change and
 * sets isAnswered from that first entry.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

public class WoSignatureQuestionView extends WoBaseQuestionView implements View.OnClickListener {

    //ANSWERS

    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    //VIEWS

    private ImageView signature;
    private EditText signatureName;
    private LinearLayout signatureLayout;
    private LinearLayout signatureNameLayout;

    /**
     * Passed to SignatureActivity as the "signature_type" extra; the activity is started with
     * startActivity, not for a result.
     */
    public static final int WO_SIGNATURE_REQUEST_CODE = 12003;

    public WoSignatureQuestionView(Context context)
    {
        super(context);
        init();
    }

    public WoSignatureQuestionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public WoSignatureQuestionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public WoSignatureQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    /**
     * Called by each constructor. With no question nothing is inflated, so the view fields stay
     * null and the view is empty.
     */
    public void init()
    {
        if (question == null) return;
        signatureLayout = (LinearLayout) inflate(mContext, R.layout.wo_question_signature, this);
        signatureNameLayout = (LinearLayout) signatureLayout.findViewById(R.id.wo_signature_name_layout);
        signatureName = (EditText) signatureLayout.findViewById(R.id.wo_signature_name);
        signature = (ImageView) signatureLayout.findViewById(R.id.question_signature);

        if(!question.isSignatureNameRequired)
        {
            signatureNameLayout.setVisibility(GONE);
        }

        // Only an editable question reacts to taps and typing; otherwise the stored answers are
        // just shown.
        if(question.isEditable) {
            signature.setOnClickListener(this);
            signatureName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The signer's name is stored in temperatureAnswer of the first answer
                    if(question.possibleAnswers != null && question.possibleAnswers.size() > 0)
                        question.possibleAnswers.get(0).temperatureAnswer = s.toString();
                    else
                    {
                        // No answer exists yet, so a placeholder entry is created just to carry
                        // the name. It is marked value = true. A missing list is created first.
                        if(question.possibleAnswers == null)
                            question.possibleAnswers = new ArrayList<>();
                        PossibleAnswer possibleAnswer = new PossibleAnswer();
                        possibleAnswer.templateWorkOrderQuestionId = question.templateWorkOrderQuestionId;
                        possibleAnswer.accountTemplateQuestionId = question.accountTemplateQuestionId;
                        possibleAnswer.value = true;
                        possibleAnswer.temperatureAnswer = s.toString();
                        question.possibleAnswers.add(possibleAnswer);
                    }
                }
            });
        }
        else
        {
            // The name field is disabled only when it is visible; a hidden field needs nothing.
            if(question.isSignatureNameRequired)
                signatureName.setEnabled(false);
        }

        setQuestionString(signatureLayout);

        // On an editable question this runs after the text watcher is attached, so filling the
        // name field here also passes through afterTextChanged and writes the same text back to
        // the first entry.
        setImageView();
    }

    /**
     * Shows the stored signature and name, and sets isAnswered from whether the first answer entry
     * holds a signature. A name typed with no signature creates an entry that does not count.
     */
    private void setImageView() {

        if(question.possibleAnswers != null && question.possibleAnswers.size() > 0)
        {
            PossibleAnswer answer = question.possibleAnswers.get(0);
            // The entry's answer field is used as the server url when no local file is found.
            loadImage(signature, answer.signatureLocalUrl, answer.answer);

            if(question.isSignatureNameRequired)
            {
                // setText(null) leaves the field empty, and on an editable question the watcher
                // then stores "" rather than null as the name.
                signatureName.setText(answer.temperatureAnswer);
            }

            // A name-only entry holds no signature, so it does not count as answered.
            question.isAnswered = !TextUtils.isEmpty(answer.signatureLocalUrl) || !TextUtils.isEmpty(answer.answer);
        }
        else
            question.isAnswered = false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.question_signature:

                addSignature();

                break;
        }
    }

    private void addSignature() {

        // The Intent carries no reference to this view; only the Session entry set here links it
        // to SignatureActivity.
        Session.setCurrentTemplateQuestion(this);

        Intent signature = new Intent(mContext, SignatureActivity.class);
        signature.putExtra("signature_type", WO_SIGNATURE_REQUEST_CODE);
        mContext.startActivity(signature);
    }

    /**
     * The answers are replaced first so that setImageView reads the new entry, and the work order
     * is saved last with the final state. An empty savedFile leaves the entry without a signature,
     * so setImageView turns isAnswered back to false even though updateSignatureQuestion set it
     * true.
     */
    public void updateSignature(String savedFile) {

        updateSignatureQuestion(savedFile);
        setImageView();
        saveWorkOrder();
    }

    private void updateSignatureQuestion(String savedFile) {

        // The name must be read before the list is cleared, or the typed name would be lost.
        String name = null;

        if(question.possibleAnswers != null && question.possibleAnswers.size() > 0)
            name = question.possibleAnswers.get(0).temperatureAnswer;

        if(question.possibleAnswers == null)
            question.possibleAnswers = new ArrayList<>();
        else
            question.possibleAnswers.clear();


        // Set here for the new entry; setImageView later recomputes isAnswered, while
        // isAnswerValid stays true.
        question.isAnswered = true;
        question.isAnswerValid = true;

        PossibleAnswer answer = new PossibleAnswer();
        answer.templateWorkOrderQuestionId = question.templateWorkOrderQuestionId;
        answer.accountTemplateQuestionId = question.accountTemplateQuestionId;
        answer.value = true;
        answer.signatureLocalUrl = savedFile;

        // When no name is required, any earlier name is dropped with the old entry.
        if(question.isSignatureNameRequired)
            answer.temperatureAnswer = name;

        question.possibleAnswers.add(answer);
    }

    private void loadImage(ImageView signature, String signatureLocalUrl, String signatureServerUrl) {

        // A local path takes priority over the server url. If the path is set but the file is
        // missing, the server url is tried.
        if(!TextUtils.isEmpty(signatureLocalUrl) && new File(signatureLocalUrl).exists())
        {
            File file = new File(signatureLocalUrl);

            if(file.exists()) {
                // NO_CACHE makes Picasso skip its memory cache, so the file is read again and a
                // new signature saved under the same path shows.
                Picasso.with(mContext)
                        .load(file)
                        .fit()
                        .centerInside()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(signature);
            }
        }
        else if(!TextUtils.isEmpty(signatureServerUrl))
        {
            // The server image bypasses the HTTP cache, with the loading drawable shown until it
            // arrives.
            Picasso.with(mContext)
                    .load(signatureServerUrl)
                    .fit()
                    .centerInside()
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_loading)
                    .into(signature);
        }
    }
}
