/*
 * Displays a read-only image answer. The path in the first PossibleAnswer's description is loaded
 * with Picasso, cropped to a centred square and fitted inside the question image view, with a
 * loading placeholder shown meanwhile. Nothing here changes the answer or saves the work order.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

public class WoImageQuestionView extends WoBaseQuestionView {

    private LinearLayout imageLayout;
    private ImageView image;
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    public static final int WO_SIGNATURE_REQUEST_CODE = 12003;

    public WoImageQuestionView(Context context) {
        super(context);
        init();
    }

    public WoImageQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoImageQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoImageQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        if (question == null) return;
        imageLayout = (LinearLayout) inflate(mContext, R.layout.wo_question_image, this);
        image = imageLayout.findViewById(R.id.question_image);

        setQuestionString(imageLayout);

        setImageView();

    }

    /**
     * With no answers or an empty path, the image view keeps whatever the layout gives it.
     */
    private void setImageView() {

        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.possibleAnswers.get(0);
            loadImage(image, possibleAnswer.description);


        }
    }

    private void loadImage(ImageView imageHolder, String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {

            // fit() defers the request until the view has been measured. NO_CACHE skips checking
            // the disk cache, so the image is loaded again.
            Picasso.with(mContext)
                    .load(imagePath)
                    .fit()
                    .centerInside()
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .transform(new CropSquareTransformation())
                    .placeholder(R.drawable.ic_loading)
                    .into(imageHolder);


        }
    }

    /**
     * Crops the bitmap to its largest centred square. For example, a 400 by 300 bitmap gives size
     * 300, x 50 and y 0.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers the whole bitmap, so
            // the source is recycled only when a new bitmap was made. Picasso expects a
            // transformation to release a source it replaces.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square()";
        }
    }
}
