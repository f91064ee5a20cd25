/*
 * Checks the image editor from a logged-in inspection home. Each test writes a 400 by 300 light
 * grey JPEG to a fresh media file and opens the editor on that path, with or without the watermark
 * lines. It then works the editor's controls through clicks, dialogs and synthetic touches.
 * Drawing, colour, stroke width, clearing and the watermark are judged by reading the saved file
 * back pixel by pixel. Rotation is judged from the displayed bitmap's size, and the no-watermark
 * case from the rotate button's visibility and the inspection stored after attaching.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The editor's callers are a question's camera (BaseQuestionView: IMAGE_PATH and the inspection's
 * watermark lines), the work order media screens (other helpers' screens) and the image preview's
 * edit menu (IMAGE_PATH only). These tests log in from the launcher and start it with those extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityTest {

    /**
     * The exact pixel value the tests look for in the saved image as proof that the watermark was
     * drawn.
     */
    private static final int WATERMARK_COLOUR = 0xFF1976D2;
    /**
     * Passed as the IMAGE_WARTER_MARK_DETAILS extra; open(null) leaves that extra out.
     */
    private static final String[] WATERMARK = {"Spring boiler check", "Riverside Apartments", "Boiler room"};

    private InspectionHomeActivity home;
    private File photo;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        // The editor's attach writes its result back to this same file, so every test reads the
        // outcome from photo.
        photo = MediaUtils.createFile(home, 1);
        Bitmap grey = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A flat grey background lets a pixel in the mark colour or the watermark colour be told
        // apart from the photo itself.
        grey.eraseColor(Color.LTGRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            grey.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void drawsWithTheChosenColourAndWidthAndAttachWritesTheMarksAndTheWatermark() {
        ImageEditActivity editor = open(WATERMARK);

        editor.findViewById(R.id.change_color).performClick();
        // The colour dialog's content frame holds the picker view as its first child; the two taps
        // land on fixed points of it.
        View ring = ((Dialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView().findViewById(android.R.id.content);
        View picker = ((ViewGroup) ring).getChildAt(0);
        touch(picker, MotionEvent.ACTION_DOWN, 250, 287);
        touch(picker, MotionEvent.ACTION_UP, 250, 287);
        touch(picker, MotionEvent.ACTION_DOWN, 200, 200);
        touch(picker, MotionEvent.ACTION_UP, 200, 200);
        int chosen = ((TextView) editor.findViewById(R.id.current_color)).getCurrentTextColor();
        // The clear test looks for Red as the colour of an unchosen stroke, so this check proves
        // the taps moved the current colour off Red.
        assertNotEquals(editor.getResources().getColor(R.color.Red), chosen);
        // The stroke dialog's view is the SeekBar itself; setting its progress to 20 picks the
        // width before the stroke is drawn.
        editor.findViewById(R.id.change_stroke).performClick();
        ((SeekBar) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setProgress(20);

        // A horizontal stroke at y 40 from x 20 to 200, so it passes over x 100.
        stroke(editor, 20, 200, 40);
        editor.findViewById(R.id.add_image_attach).performClick();

        // Attach writes the marked image to the file and finishes the editor.
        assertTrue(editor.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        assertEquals(chosen, saved.getPixel(100, 40));
        // This pixel lies 8 below the stroke's line. It carries the chosen colour only if the
        // stroke is wide enough to reach it, which ties this check to the width set on the seek
        // bar.
        assertEquals(chosen, saved.getPixel(100, 48));
        assertTrue(contains(saved, WATERMARK_COLOUR));
    }

    @Test
    public void clearDropsTheMarks() {
        ImageEditActivity editor = open(WATERMARK);
        // No colour is chosen here, so the check below looks for Red, the colour this test expects
        // an unchosen stroke to have.
        stroke(editor, 20, 200, 40);

        editor.findViewById(R.id.clear_marks).performClick();
        editor.findViewById(R.id.add_image_attach).performClick();

        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        assertFalse(contains(saved, editor.getResources().getColor(R.color.Red)));
    }

    @Test
    public void rotateTurnsTheImageAQuarter() {
        ImageEditActivity editor = open(WATERMARK);
        Bitmap before = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.attribute_captured_image)).getDrawable()).getBitmap();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rotate_image).getVisibility());

        editor.findViewById(R.id.rotate_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted on the main looper, so the image view shows the
        // rotated bitmap before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap after = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.attribute_captured_image)).getDrawable()).getBitmap();
        // A quarter turn swaps the sides; for example, a 400 by 300 bitmap comes back 300 by 400.
        assertEquals(before.getWidth(), after.getHeight());
        assertEquals(before.getHeight(), after.getWidth());
    }

    @Test
    public void withoutWatermarkNoRotateIsOfferedAndAttachDropsTheInspectionsSiteSignature() throws Exception {
        // The current inspection holds a site signature file and a signer's name, both of which
        // the attach below is expected to drop.
        Inspection inspection = new Inspection();
        inspection.flag = 0;
        File signature = MediaUtils.createFile(home, 4);
        inspection.siteInchargeLocalUrl = signature.getAbsolutePath();
        inspection.siteInchargeName = "Sam Site";
        ((YottaApplication) home.getApplication()).setCurrentInspection(inspection);
        ImageEditActivity editor = open(null);
        // With no watermark extra, the rotate control is GONE, not merely invisible.
        assertEquals(View.GONE, editor.findViewById(R.id.rotate_image).getVisibility());

        editor.findViewById(R.id.add_image_attach).performClick();

        assertFalse(signature.exists());
        // Reads the first stored inspection back from the database, taking it to be the one the
        // attach saved.
        Inspection stored = new InspectionController(home).getAllInspections().get(0);
        assertNull(stored.siteInchargeLocalUrl);
        assertNull(stored.siteInchargeName);
    }

    private ImageEditActivity open(String[] watermark) {
        Intent intent = new Intent(home, ImageEditActivity.class).putExtra("IMAGE_PATH", photo.getAbsolutePath());
        if (watermark != null) {
            intent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermark);
        }
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
        // Advances the paused main looper's clock by a second, so work the editor posts or delays
        // at start has run before the test touches its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return editor;
    }

    /** A finger stroke across the drawing view from (fromX, y) to (toX, y). */
    private static void stroke(ImageEditActivity editor, int fromX, int toX, int y) {
        // The drawing view is the first child of the image holder, so touches are dispatched
        // straight to it.
        View pad = ((ViewGroup) editor.findViewById(R.id.attribute_add_image_holder)).getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN, fromX, y);
        // A move every 10 pixels: from 20 to 200 that is 18 moves, at 30 through 200, followed by
        // the up at 200.
        for (int x = fromX + 10; x <= toX; x += 10) {
            touch(pad, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(pad, MotionEvent.ACTION_UP, toX, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment and meta state is 0. The event is recycled
        // once dispatched, since obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static boolean contains(Bitmap image, int colour) {
        // Scans every pixel and stops at the first exact match; a bitmap with no pixels gives
        // false.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
