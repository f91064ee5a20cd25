/*
 * Exercises the signature pad in native graphics mode, so drawing on its canvas produces real
 * pixels that can be read back from the saved file. The pad is reached in three ways: through an
 * inspection signature question, as a bare screen started for a result, and through a work-order
 * signature question. A last test uses an empty or cleared pad. sign draws a zigzag stroke with
 * dispatched touch events on the first child of the pad holder, and hasInk decodes the saved file
 * and looks for a dark pixel. setUp logs in the inspector, whose home serves as the context for
 * the views and intents.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.views.SignatureQuestionView;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.views.WoSignatureQuestionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

    private InspectionHomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
    }

    @Test
    public void aSignatureQuestionsSignatureIsDrawnSavedAndBecomesItsAnswer() {
        Question question = new Question();
        // Only the type is set; it makes the question show the signature view.
        question.questionTypeId = QuestionTypes.SIGNATURE.getQuestionTypeId();
        SignatureQuestionView view = InspectionOnScreen.show(home, question, SignatureQuestionView.class);

        view.findViewById(R.id.question_signature).performClick();
        SignatureActivity pad = TestApp.next(SignatureActivity.class);
        sign(pad);
        pad.findViewById(R.id.signature_save).performClick();

        assertTrue(pad.isFinishing());
        // The saved signature's path becomes the first possible answer of the question.
        File signature = new File(question.accountPossibleAnswers.get(0).signatureLocalUrl);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "YottaGuardRecords/YottaGuard/Signature"),
                signature.getParentFile());
        assertTrue(hasInk(signature));
        // The same path is read back from the stored inspections, so the answer has also been
        // persisted, not only set on the in-memory question.
        assertEquals(signature.getAbsolutePath(), new InspectionController(home).getAllInspections().get(0)
                .accountQuestionCategories.get(0).accountQuestions.get(0).accountPossibleAnswers.get(0).signatureLocalUrl);
    }

    /** The inspection's submit dialog (SendInspectionFragment) asks for the site in-charge's signature as a result. */
    @Test
    public void withoutASignatureTypeTheSignatureComesBackAsTheResult() {
        // The intent carries no extras, so no signature type is given and the pad returns its file
        // as the result.
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, new Intent(home, SignatureActivity.class)).setup().get();

        sign(pad);
        pad.findViewById(R.id.signature_save).performClick();

        // The result code 12002 and the "sign_path" extra are what the result path delivers.
        assertEquals(12002, shadowOf(pad).getResultCode());
        assertTrue(hasInk(new File(shadowOf(pad).getResultIntent().getStringExtra("sign_path"))));
    }

    @Test
    public void aWorkOrderSignatureQuestionGetsItsSignatureThroughTheSession() {
        TemplateQuestion question = new TemplateQuestion();
        // A one-element array lets the listener lambda record that it ran.
        boolean[] saved = new boolean[1];
        WoSignatureQuestionView view = new WoSignatureQuestionView(home, question);
        // Set before the save, so the save path can call it and flip the flag.
        view.setSaveWorkOrderListener(() -> saved[0] = true);

        view.findViewById(R.id.question_signature).performClick();
        SignatureActivity pad = TestApp.next(SignatureActivity.class);
        sign(pad);
        pad.findViewById(R.id.signature_save).performClick();

        assertTrue(hasInk(new File(question.possibleAnswers.get(0).signatureLocalUrl)));
        assertTrue(saved[0]);
    }

    @Test
    public void anEmptyOrClearedPadIsNotSaved() {
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, new Intent(home, SignatureActivity.class)).setup().get();

        // Saving with nothing drawn shows signature_empty; after drawing and clearing, a second
        // save is refused again, giving two toasts, and the pad stays open.
        pad.findViewById(R.id.signature_save).performClick();
        assertEquals(pad.getString(R.string.signature_empty), ShadowToast.getTextOfLatestToast());
        sign(pad);
        pad.findViewById(R.id.signature_clear).performClick();
        pad.findViewById(R.id.signature_save).performClick();

        assertFalse(pad.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static void sign(SignatureActivity pad) {
        View canvas = ((ViewGroup) pad.findViewById(R.id.signature_pad_holder)).getChildAt(0);
        // Stroke: a DOWN at (30,60), 17 MOVEs for x = 40..200 in steps of 10 with y alternating
        // between 60 and 70 (for x = 50, 50 % 20 = 10, so y = 70), then an UP at (200,60).
        touch(canvas, MotionEvent.ACTION_DOWN, 30, 60);
        for (int x = 40; x <= 200; x += 10) {
            touch(canvas, MotionEvent.ACTION_MOVE, x, 60 + (x % 20));
        }
        touch(canvas, MotionEvent.ACTION_UP, 200, 60);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Dispatch has finished with the event, so it can go back to MotionEvent's pool.
        event.recycle();
    }

    /** The saved JPEG has dark strokes on white. */
    private static boolean hasInk(File signature) {
        Bitmap image = BitmapFactory.decodeFile(signature.getAbsolutePath());
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Red below 64 counts as ink; a white background has red 255, so only dark strokes
                // pass, and the scan returns at the first one found.
                if (Color.red(image.getPixel(x, y)) < 64) {
                    return true;
                }
            }
        }
        return false;
    }
}
