/*
 * Shows an image answer for a question, without any editing. init inflates the image layout, sets
 * the question text, and loads the picture named by the first possible answer. The loading asks
 * the storage service for a pre-signed URL for the stored path and hands that URL to Picasso.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

public class ImageQuestionView extends BaseQuestionView {
    private LinearLayout imageLayout;
    private ImageView image;
    public static final int WO_SIGNATURE_REQUEST_CODE = 12003;

    public ImageQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageQuestionView(Context context) {
        super(context);
        init();
    }

    /**
     * isEditable is not stored. The question is assigned before init because init does nothing
     * without one.
     */
    public ImageQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.question = question;
        init();
    }

    public void init() {
        // With a null question the view is left empty, which is what the three layout constructors
        // produce.
        if (question == null) return;
        imageLayout = (LinearLayout) inflate(mContext, R.layout.question_image,
                this);
        image = (ImageView) imageLayout.findViewById(R.id.question_image);

        setQuestionString(imageLayout);
        setImageView();

    }
    private void setImageView() {
        // Only the first possible answer is used, and a null or empty list leaves the image unset.
        if (question.accountPossibleAnswers != null && (question.accountPossibleAnswers.size() > 0) ) {
            PossibleAnswer pA = question.accountPossibleAnswers.get(0);
            // The stored path is taken from the answer's description field, not its answer field.
            loadImage(image, pA.description);
        }
    }

    private void loadImage(ImageView image, String path) {
        // A null or empty path leaves the image view as it is.
        if (!TextUtils.isEmpty(path)) {
            YottaStorageService storageService = new YottaStorageService(mContext);
            Uri sourceUri = Uri.parse(storageService.getPreSignedUrl(path).toString());
            // fit() scales the image to the view's size, centerInside keeps its aspect ratio, and
            // ic_loading is shown until loading finishes.
            Picasso.with(mContext).load(sourceUri.toString()).fit().placeholder(R.drawable.ic_loading).centerInside().into(image);
        }
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The failed highlight covers the whole image layout. Context.getDrawable(int) exists
            // from API 21, so older devices use the resource-id setter.
            imageLayout.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            imageLayout.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing with null or resource id 0 removes the failed highlight.
            imageLayout.setBackground(null);
        } else {
            imageLayout.setBackgroundResource(0);
        }
    }

}
