/*
 * Shows a signature question with an optional name field and an image of the signature, and keeps
 * the question's first possible answer in step with both. init fills the views from the stored
 * answer, loading the image from a local file or from a pre-signed remote URL. When the view is
 * editable, typed names are written into that answer's temperatureAnswer and saved on each change.
 * Tapping the image stores this view in Session and opens SignatureActivity. updateSignature takes
 * a new file path, replaces the answers with one answer holding it, redraws the image and saves.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

public class SignatureQuestionView extends BaseQuestionView {

    /**
     * Sent as the "signature_type" extra in addSignature. The activity is started with
     * startActivity, so it is not used as a request code for a result here.
     */
    public static final int INSPECTION_SIGNATURE_REQUEST_CODE = 12004;
    private LinearLayout signatureNameLayout;
    private EditText signatureName;
    private ImageView signature;

    /**
     * Constructors without a question pass null to init, which returns before inflating. The view
     * fields stay null, so no method that touches them may run on such an instance.
     */
    public SignatureQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public SignatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SignatureQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public SignatureQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable must be set before init, because updateSignatureName reads it to decide
        // whether to attach the click and text listeners.
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;

        if (question == null) return;
        LinearLayout signatureQuestionView = (LinearLayout)inflate(context, R.layout.question_signature, this);
        signatureNameLayout = (LinearLayout)signatureQuestionView.findViewById(R.id.inspection_signature_name_layout);
        signatureName = (EditText)signatureQuestionView.findViewById(R.id.inspection_signature_name);
        signature = (ImageView)signatureQuestionView.findViewById(R.id.question_signature);

        setQuestionString(signatureQuestionView);
        // The stored name is shown before the watcher that saves typed names is added.
        setImageView();
        updateSignatureName();
    }

    private void updateSignatureName() {
        // Hiding the name row does not stop the watcher below from being attached when the view is
        // editable.
        if (!question.isSignatureNameRequired) {
            signatureNameLayout.setVisibility(GONE);
        }

        if (isEditable) {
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
                    // Each keystroke writes the name into the first answer and saves it. If no
                    // answer exists yet, one is created holding only the name, with no signature path.
                    if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                        PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                        possibleAnswer.temperatureAnswer = s.toString();
                    } else {
                        PossibleAnswer pa = new PossibleAnswer();
                        pa.value = true;
                        pa.temperatureAnswer = s.toString();
                        if (question.accountPossibleAnswers == null) {
                            question.accountPossibleAnswers = new ArrayList<>();
                        }
                        question.accountPossibleAnswers.add(pa);
                    }
                    saveInspection();
                }
            });
        } else {
            // In read-only mode the image gets no click listener, so the signature cannot be
            // replaced. The name field is disabled only when it is shown.
            if (question.isSignatureNameRequired) {
                signatureName.setEnabled(false);
            }
        }
    }

    private void setImageView() {
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            loadImage(signature, possibleAnswer.signatureLocalUrl, possibleAnswer.answer);
            // Only a first answer holding a signature marks the question as answered and valid;
            // a name-only one from the text watcher does not.
            if (!TextUtils.isEmpty(possibleAnswer.signatureLocalUrl) || !TextUtils.isEmpty(possibleAnswer.answer)) {
                question.isAnswered = true;
                question.isAnswerValid = true;
            }

            if (question.isSignatureNameRequired) {
                // When setImageView runs again from updateSignature, the watcher is already
                // attached. This setText then fires afterTextChanged, which rewrites the same name
                // and saves once more.
                signatureName.setText(possibleAnswer.temperatureAnswer);
            }
        }
    }

    private void loadImage(ImageView image, String signatureUrl, String signaturePath) {

        // The local file takes priority over the uploaded path. If a local path is set but its
        // file is missing, the remote path is tried.
        if (!TextUtils.isEmpty(signatureUrl) && new File(signatureUrl).exists()) {
            File signatureFile = new File(signatureUrl);
            if (signatureFile.exists()) {
                // MemoryPolicy.NO_CACHE keeps Picasso from reading or storing this image in its
                // memory cache, so a file rewritten at the same path shows its new content.
                Picasso.with(mContext)
                        .load(signatureFile)
                        .fit()
                        .centerInside()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(image);
            }
        } else if (!TextUtils.isEmpty(signaturePath)){
            // The stored answer is a storage path rather than a URL. A pre-signed URL is fetched
            // for it, and ic_loading is shown while the image downloads.
            YottaStorageService storageService = new YottaStorageService(mContext);
            Uri uri = Uri.parse(storageService.getPreSignedUrl(signaturePath).toString());
            Picasso.with(mContext)
                    .load(uri.toString())
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(image);
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles every click first; this override only adds signature capture for
        // the image id.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.question_signature:
                addSignature();
                break;
            default:
                break;
        }
    }

    private void addSignature() {
        // The view is stored in Session before the activity starts, since startActivity gives this
        // view no result callback.
        Session.setCurrentQuestion(this);
        Intent signatureIntent = new Intent(mContext, SignatureActivity.class);
        signatureIntent.putExtra("signature_type", INSPECTION_SIGNATURE_REQUEST_CODE);
        mContext.startActivity(signatureIntent);
    }

    public void updateSignature(String signaturePath) {
        updateSignatureQuestion(signaturePath);
        setImageView();

        // Clear the sign icon and persist the inspection.
        clearSign();
        saveInspection();
    }

    private void updateSignatureQuestion(String signaturePath) {
        // Example: the answers hold one entry with answer set to a remote path and
        // temperatureAnswer "N". The list is cleared and one new answer is added with
        // signatureLocalUrl set to the new path. It keeps "N" only if a name is required, and the
        // remote path is dropped, so loadImage shows the local file.
        String previousName = null;
        if(question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            previousName = question.accountPossibleAnswers.get(0).temperatureAnswer;
            question.accountPossibleAnswers.clear();
        }

        // The question is marked answered and valid at once, even before the new file has been
        // checked to exist.
        question.isAnswered = true;
        question.isAnswerValid = true;
        PossibleAnswer possibleAnswer = new PossibleAnswer();
        possibleAnswer.value = true;
        possibleAnswer.signatureLocalUrl = signaturePath;

        if (question.isSignatureNameRequired) {
            possibleAnswer.temperatureAnswer = previousName;
        }

        // The list is null when the question had no answers at all, so it is created here before
        // the new answer is added.
        if (question.accountPossibleAnswers == null) {
            question.accountPossibleAnswers = new ArrayList<>();
        }
        question.accountPossibleAnswers.add(possibleAnswer);
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The failed marker goes on the name row, not on the signature image.
            signatureNameLayout.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            signatureNameLayout.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            signatureNameLayout.setBackground(null);
        } else {
            signatureNameLayout.setBackgroundResource(0);
        }
    }
}
