/*
 * Lets the user draw free-hand marks over a stored image, optionally stamp watermark text lines
 * and the current time, and write the result back to the same file. onCreate reads the image path
 * and watermark lines from the intent, and setupUi posts a delayed message that makes mHandler
 * call setPic, which decodes the image into capturedImage and lays a FreeDrawView over it.
 * FreeDrawView copies capturedImage's drawing cache into mBitmap and commits each finished stroke
 * into it through mCanvas, using mPaint, which the colour and width dialogs also change. The
 * attach button stamps watermarks and saves the view's drawing cache, while home and back re-save
 * the file only when watermark lines exist. In the inspection service, attaching an unwatermarked
 * image also saves the current inspection, first clearing its signature data when the conditions
 * in saveMarkedImage hold.
 */
package net.brilazo.yottaguard.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.ui.views.ColorPickerDialog;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;

public class ImageEditActivity extends BaseActivity implements View.OnClickListener,
        ColorPickerDialog.OnColorChangedListener {

    private static final String TAG = ImageEditActivity.class.getSimpleName();

    /**
     * MSG_DO_IT is the only message mHandler acts on; MAX_STROKE is the top of the pen-width seek
     * bar and WATERMARK_SIZE the text size of the watermark lines.
     */
    private static final int MSG_DO_IT = 1;
    private static final int MAX_STROKE = 50;
    private static final int WATERMARK_SIZE = 40;
    private Paint mPaint;
    private FreeDrawView mView;
    private Path mPath;
    private Paint mBitmapPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private ImageView capturedImage;
    private RelativeLayout relativelayout;
    private String imagePath;
    private ImageButton clearMarks;
    private ImageButton changeColor;
    private ImageButton changeStroke;
    private ImageButton rotateImage;
    private ProgressBar progress;
    private String[] waterMarkData;
    /**
     * Rotation in degrees applied in setPic; rotateCanvas steps it by 90 and keeps it in 0 to 270.
     */
    private int canvasAngle = 0;

    private EmbossMaskFilter mEmboss;
    private TextView currentColorView;
    private boolean embossState = false;
    private boolean isInEdit = false;
    /**
     * Width and colour live in fields as well as in mPaint so that setupFreeHands can rebuild an
     * identical brush after a clear or a rotation.
     */
    private int strokeWidth = 5;
    private int paintColor;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_image_edit;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_editimage_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // if an image already attached, then load the image for editing.
        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        // add water mark details if available..
        waterMarkData = getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS");
        paintColor = getResources().getColor(R.color.Red);

        setupUi();
    }

    private void setupUi() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        capturedImage = (ImageView) findViewById(R.id.attribute_captured_image);
        relativelayout = (RelativeLayout) findViewById(R.id.attribute_add_image_holder);

        clearMarks = (ImageButton)findViewById(R.id.clear_marks);
        changeColor = (ImageButton)findViewById(R.id.change_color);
        changeStroke= (ImageButton)findViewById(R.id.change_stroke);
        rotateImage= (ImageButton)findViewById(R.id.rotate_image);
        currentColorView = (TextView) findViewById(R.id.current_color);
        currentColorView.setTextColor(paintColor);
        progress = (ProgressBar)findViewById(R.id.marker_image_progress);

        findViewById(R.id.add_image_attach).setOnClickListener(this);
        // The image is loaded one second later through mHandler rather than here, because setPic
        // and setupFreeHands size things from relativelayout's width and height, which are zero
        // until the layout has been measured.
        final Message message = mHandler.obtainMessage(MSG_DO_IT);
        mHandler.sendMessageDelayed(message,1000);
    }

    /**
     * Create an instance of drawing canvas dynamically and set up
     * the paint brush with the current color and stroke width.
     */
    private void setupFreeHands() {
        // A new drawing view and a new Paint are built on each call, from the holder's current
        // size and the saved paintColor and strokeWidth.
        int width = relativelayout.getWidth();
        int height = relativelayout.getHeight();
        mView = new FreeDrawView(this, width, height);
        mView.setDrawingCacheEnabled(true);
        mView.setBackgroundResource(R.color.transparent);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(paintColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);

        mEmboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                0.4f, 6, 3.5f);
        if (embossState) {
            mPaint.setMaskFilter(mEmboss);
        }
        relativelayout.addView(mView);
    }

    @Override
    public void onResume() {
        super.onResume();
     }

    /**
     * Saves the free-hand marks and closes the screen when home is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Passing false skips watermark stamping and the inspection update; the file is
                // re-saved only when watermark lines exist.
                saveMarkedImage(false);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setPic(String imagePath) {
        File file = new File(imagePath);
        // if the image exists, load it
        if(file.exists()) {
            int width = relativelayout.getWidth();
            int height = relativelayout.getHeight();
            Matrix matrix = new Matrix();
            // The matrix is applied only to watermarked images; for example after two rotations
            // canvasAngle is 180 and the decoded bitmap is turned upside down.
            matrix.postRotate(canvasAngle);
            Bitmap bitmap;
            bitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
            if (waterMarkData != null) {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                capturedImage.setImageBitmap(rotatedBitmap);
            } else {
                capturedImage.setImageBitmap(bitmap);
            }
            capturedImage.setDrawingCacheEnabled(true);
            setupFreeHands();
            // The edit buttons are wired only after an image file has been found, so their
            // handlers can rely on mPaint and mView existing.
            changeColor.setOnClickListener(this);
            changeStroke.setOnClickListener(this);
            clearMarks.setOnClickListener(this);

            // Rotation is offered only for watermarked images, matching the branch above that
            // applies the rotation matrix.
            if (waterMarkData != null) {
                rotateImage.setVisibility(View.VISIBLE);
                rotateImage.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_stroke:
                showSetPaintBrushWidth();
                break;
            case R.id.change_color:
                changeColor();
                break;
            case R.id.clear_marks:
                clearChanges();
                break;
            case R.id.add_image_attach:
                // Passing true stamps the watermark lines, writes the drawing view's cache over
                // the file and may update the current inspection.
                saveMarkedImage(true);
                finish();
                break;
            case R.id.rotate_image:
                showRotateImageDialog();
                break;
            default:
                break;
        }
     }

    private void showRotateImageDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.rotate_image);
        alertDialog.setMessage(R.string.image_with_marks);

        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        // Rotating rebuilds the drawing view from the newly rotated image, so
                        // marks drawn so far are not carried over.
                        rotateCanvas();
                    }
                });

        // Setting negative "Cancel" button
        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    private void rotateCanvas() {
        // The angle cycles 0, 90, 180, 270; for example 270 plus 90 gives 360, which wraps back to
        // 0.
        canvasAngle += 90;
        if (canvasAngle >= 360 ) {
            canvasAngle = 0;
        }
        relativelayout.removeAllViews();
        setPic(imagePath);
    }

    private void showSetPaintBrushWidth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pen_width);
        SeekBar sb = new SeekBar(this);
        sb.setMax(MAX_STROKE);
        // The bar runs from 0 to MAX_STROKE and starts at the current width; each change goes
        // straight into mPaint, so later strokes use it, and a width of 0 draws Android's
        // one-pixel hairline.
        sb.setProgress(strokeWidth);
        builder.setView(sb);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                strokeWidth = progress;
                mPaint.setStrokeWidth(progress);
            }
        });
        dialog.show();
    }

    private void changeColor() {
        // The picker opens on the brush's current colour and reports the choice back through
        // colorChanged.
        new ColorPickerDialog(this, this, mPaint.getColor()).show();
    }

    /**
     * paintColor is updated together with mPaint so a rebuilt brush keeps the chosen colour and
     * the colour label matches it.
     */
    private void setPaintColor(int color) {
        mPaint.setColor(color);
        paintColor = color;
        currentColorView.setTextColor(paintColor);
    }

    @Override
    public void colorChanged(int color) {
        setPaintColor(color);
    }


    @Override
    protected void onDestroy() {
        // Frees the pixel memory of the drawing bitmap when the screen is destroyed.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Save image with all marks.
     */
    private void saveMarkedImage(boolean updateBackDb) {
        // With updateBackDb false and no watermark lines, nothing is written to the file.
        if (updateBackDb) {
            addWaterMarks();
            saveMarkedImage(imagePath);
        } else if (waterMarkData != null) {
            // re-calculate with the dimensions
            saveFreeMarkedImage(imagePath);
        }
        // An unset service preference defaults to the inspection index, so it counts as the
        // inspection service; the inspection is only touched when attaching an image without
        // watermark lines.
        if (PrefManager.getInt(this,
                "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
                == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() && (waterMarkData == null)
                        && updateBackDb) {
            YottaApplication yottaApplication = (YottaApplication)getApplication();
            InspectionController controller = new InspectionController(this);
            Inspection inspection = yottaApplication.getCurrentInspection();
            // the inspection changed, so drop the site in-charge signature unless it should be kept
            if (!inspection.keepSignAfterModification && inspection.siteInchargeLocalUrl != null &&
                    (inspection.flag == 0 || inspection.flag == 5)) {
                File file = new File(inspection.siteInchargeLocalUrl);
                if (file.exists()) {
                    file.delete();
                }
                inspection.siteInchargeLocalUrl = null;
                inspection.siteInchargeName = null;
                inspection.notes = null;
            }
            // The inspection is saved whether or not its signature data was cleared above.
            controller.saveInspection(inspection);
        }
    }

    /**
     * this method enables your to clear all the changes.
     */
    private void clearChanges() {
        // Removes the old drawing view; the new one copies the unmarked image again in
        // onSizeChanged, so all marks disappear.
        relativelayout.removeAllViews();
        setupFreeHands();
    }

    @Override
    public void onBackPressed() {
        // Back saves in the same way as the home button before the default handling closes the
        // screen.
        saveMarkedImage(false);
        super.onBackPressed();
    }

    /**
     * View for free-hand drawing over the image.
     */
    public class FreeDrawView extends View {
        /**
         * Minimum movement in pixels along either axis before the path is extended; smaller moves
         * are dropped.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private float mX, mY;

        public FreeDrawView(Context c, int width, int height) {
            super(c);
            // Each new drawing view replaces the activity's shared mPath and mBitmapPaint; SRC
            // mode makes the bitmap overwrite the pixels beneath it instead of blending with them.
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
         }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Runs when the view first gets its size: the image's drawing cache is scaled to the
            // view into mBitmap, and mCanvas draws into that copy, so committed strokes become
            // part of the bitmap.
            mBitmap = Bitmap.createScaledBitmap(capturedImage.getDrawingCache(), w, h, true);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT);
            // The committed bitmap is drawn first and the stroke still in progress on top of it.
            canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath( mPath, mPaint);
        }

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Uses the previous point as control and the midpoint as the end, which smooths
                // the line; for example moving from (10,10) to (20,10) gives dx 10, which is at
                // least 4, so a curve ends at (15,10) and mX becomes 20.
                mPath.quadTo(mX, mY, (x + mX) /2, (y + mY) /2);
                mX = x;
                mY = y;
            }
        }

        private void touch_up() {
            // Finishes the stroke at the last accepted point, burns it into mBitmap through
            // mCanvas and clears the path so onDraw shows only the bitmap.
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Consuming every event keeps the move and up events coming to this view after the
            // down event.
            return true;
        }

    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_IT:
                    // A null path loads no image and adds no drawing view, but the progress bar is
                    // still hidden.
                    imagePath = getIntent().getStringExtra("IMAGE_PATH");
                    if (imagePath != null) {
                        YLog.i("MarkAttribute", "Setting Path " + imagePath);
                        setPic(imagePath);
                    }
                    progress.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private void addWaterMarks() {
        if (waterMarkData != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            Paint paint = new Paint();
            paint.setColor(-15108398);
            paint.setTextSize(WATERMARK_SIZE);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);
            // calculate offsets..
            int xoffset = 20;
            // The block starts 250 pixels plus the navigation bar height above the bottom of the
            // screen; for example with a height of 1920 and no bar, the first line sits at 1670
            // and each later line sits one line height lower.
            int currentY = height - (getBottomBarHeight() + 250);
            if (mCanvas != null) {
                for (String line : waterMarkData) {
                    // ascent is negative, so negating it and adding descent gives the height of
                    // one text line.
                    int temp = (int) (currentY + (-paint.ascent() + paint.descent()));
                    mCanvas.drawText(line, xoffset, (float) currentY, paint);
                    currentY = temp;
                }
                // The current time is drawn one line below the last watermark line.
                mCanvas.drawText(Utils.getCurrentTimeAMFM(),xoffset, currentY, paint);
            }
        }
    }

    public void saveMarkedImage(String filePath) {
        try {
            // The drawing view's cache holds the image with its marks and any stamped watermark;
            // an existing file is deleted and overwritten as PNG, where the quality value has no
            // effect.
            Bitmap bitmap = Bitmap.createBitmap(mView.getDrawingCache());
            mView.setDrawingCacheEnabled(false);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.flush();
                    bos.close();
                    fOut.flush();
                    fOut.close();
                } finally {
                    fOut.close();
                }
                bitmap.recycle();
            }
        } catch (IOException e) {
            // Errors are only logged, so the callers still finish the screen after a failed save.
            YLog.e("Utils.java", "" + e.getMessage());
        } catch (NullPointerException npe) {
            YLog.e("Utils.java", "" + npe.getMessage());
        }
    }

    private void saveFreeMarkedImage(String filePath) {
        File file = new File(filePath);

        // mBitmap is recycled here and must not be drawn afterwards, so its view is detached
        // first. Both callers finish the activity right after saving.
        if (mBitmap != null) {
            relativelayout.removeView(mView);
            mBitmap.recycle();
        }

        // The file is re-read from disk at screen size and handed with the watermark lines to
        // Utils.saveMarkedImage, so strokes drawn in this session are not part of this write.
        if (file.exists()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            Bitmap bitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
            Utils.saveMarkedImage(filePath, bitmap, false, waterMarkData);
            bitmap.recycle();
        }
    }


    /**
     * Get the NavigationBar height by using identifier
     * @return - bottombar height.
     */
    private int getBottomBarHeight() {
        Resources resources = getResources();
        // Looks up the platform's navigation_bar_height dimension by name; 0 is returned when the
        // resource does not exist.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
