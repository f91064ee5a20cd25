/*
 * Lets the user draw a signature on a SignatureView. The pad gathers strokes into a white bitmap
 * as the finger moves and lifts. The clear and save buttons both go through onClick. Saving writes
 * that bitmap to a file and sends the path on by the caller's signature type. SignatureView must
 * get a size from layout before it takes any touches.
 */
package net.brilazo.yottaguard.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.inspection.fragments.SendInspectionFragment;
import net.brilazo.yottaguard.inspection.views.SignatureQuestionView;
import net.brilazo.yottaguard.templatewo.views.WoSignatureQuestionView;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

/**
 * Lets the user draw a signature and saves it as a new file in the Signature folder. The path goes
 * back by the "signature_type" extra: 12004 to the inspection signature question held in Session,
 * 12003 to the work order signature question, and without the extra as the result
 * INSPECTION_SIGNATURE_RESULT_CODE with "sign_path" (the site in-charge signature).
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the log line written when saving to the file fails.
     */
    private static final String TAG = SignatureActivity.class.getSimpleName();
    /**
     * Intent extra key read in saveSignature; a caller that leaves it out gets the default 0.
     */
    private static final String SIGNATURE_TYPE = "signature_type";
    /**
     * Converted to pixels in the SignatureView constructor: at a density of 2.0 the stroke is 6 px
     * wide.
     */
    private static final float STROKE_WIDTH_DP = 3;

    private SignatureView signatureView;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_signature;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.signature_screen_title);
        }

        // The pad is built in code and fills the holder frame, which gives it the size used in
        // onSizeChanged.
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signature_pad_holder)).addView(signatureView);

        // Both buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.signature_clear).setOnClickListener(this);
        findViewById(R.id.signature_save).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves without saving and calls no setResult, so a caller waiting for a
        // result gets the default canceled code.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signature_clear) {
            signatureView.clear();
        } else if (v.getId() == R.id.signature_save) {
            saveSignature();
        }
    }

    /**
     * An empty pad is not saved. Otherwise the drawing is written as a JPEG into the file made by
     * MediaUtils and handed back to the caller.
     */
    private void saveSignature() {
        if (!signatureView.isSigned()) {
            shortToast(R.string.signature_empty);
            return;
        }

        // A null file and a failed write lead to the same toast, and the activity stays open so
        // the user can save again.
        File signFile = MediaUtils.createFile(this, 4);
        if (signFile == null || !writeSignature(signFile)) {
            shortToast(R.string.signature_save_failed);
            return;
        }

        String signPath = signFile.getAbsolutePath();
        // An extra that is missing or unmatched reads as 0, and 0 goes to the last branch.
        int signatureType = getIntent().getIntExtra(SIGNATURE_TYPE, 0);
        // Both question branches set the path on the question object directly and set no activity
        // result.
        if (signatureType == SignatureQuestionView.INSPECTION_SIGNATURE_REQUEST_CODE) {
            ((SignatureQuestionView) Session.getCurrentQuestion()).updateSignature(signPath);
        } else if (signatureType == WoSignatureQuestionView.WO_SIGNATURE_REQUEST_CODE) {
            ((WoSignatureQuestionView) Session.getCurrentWoQuestion()).updateSignature(signPath);
        } else {
            Intent intent = new Intent();
            intent.putExtra(YottaConstants.SIGN_PATH, signPath);
            setResult(SendInspectionFragment.INSPECTION_SIGNATURE_RESULT_CODE, intent);
        }
        // Reached only after a successful write, in all three branches.
        finish();
    }

    private boolean writeSignature(File signFile) {
        try {
            // If opening the file throws, nothing is written and the method returns false.
            FileOutputStream out = new FileOutputStream(signFile);
            // Quality 100 is the least lossy JPEG. The white fill from onSizeChanged matters
            // because JPEG keeps no transparency.
            signatureView.getSignature().compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            YLog.e(TAG, "" + e.getMessage());
            return false;
        }
    }

    /**
     * Drawing pad: strokes are kept on a white bitmap the size of the view, so the saved JPEG
     * shows dark lines on white.
     */
    public class SignatureView extends View {
        private final Paint paint = new Paint();
        /**
         * Holds only the stroke being drawn; onDraw paints it over the bitmap until the finger
         * lifts.
         */
        private final Path path = new Path();
        /**
         * bitmap and canvas stay null until the first onSizeChanged, and touch and draw code
         * checks for that.
         */
        private Bitmap bitmap;
        private Canvas canvas;
        /**
         * Set only when a stroke ends. It is cleared by clear() and by a size change.
         */
        private boolean signed;

        public SignatureView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Each size change makes a new blank bitmap, so anything drawn before it is lost and
            // signed goes back to false.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            signed = false;
        }

        @Override
        protected void onDraw(Canvas c) {
            // Before the first layout there is no bitmap, so only the live path is drawn.
            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false before sizing means the view does not take the gesture.
            if (canvas == null) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch starts a fresh path. Earlier strokes are already drawn into
                    // the bitmap.
                    path.reset();
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // A tap without moving still leaves a dot.
                    canvas.drawPoint(x, y, paint);
                    // The finished stroke goes into the bitmap. The path is then reset so onDraw
                    // does not draw it a second time.
                    canvas.drawPath(path, paint);
                    path.reset();
                    // A finished stroke is needed; a touch that is still down does not count as
                    // signed.
                    signed = true;
                    break;
            }
            // Redrawing on every event shows the stroke as it grows.
            invalidate();
            return true;
        }

        public boolean isSigned() {
            return signed;
        }

        public Bitmap getSignature() {
            // Returns the view's own bitmap, which later strokes or clear() keep changing.
            return bitmap;
        }

        public void clear() {
            path.reset();
            if (canvas != null) {
                // Paints the same bitmap white instead of making a new one, so its size stays the
                // same.
                canvas.drawColor(Color.WHITE);
            }
            signed = false;
            invalidate();
        }
    }
}
