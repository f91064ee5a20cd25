/*
 * Drives the voice recorder screen with Robolectric's media player, moving the main looper's clock
 * by hand to test the counter, the three-minute limit, playback, saving and cancelling. open logs
 * in, starts the recorder with VOICE_OPERATION_MODE 500, confirms the permission explanation
 * dialog, and finds the RECORD_AUDIO request with code 103. The tests then call
 * onRequestPermissionsResult themselves, and openWithMicrophoneGranted also grants the permission
 * first. voiceDir is where recordings must appear or be deleted; later advances time and text
 * reads a label.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The recorder's callers are the media screens of a question, a table row or a work order (other
 * helpers' screens); each starts it for a result with VOICE_OPERATION_MODE 500, as these tests do
 * after logging in from the launcher. The microphone and player are the host's (Robolectric's).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderActivityTest {


    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // The host's player: every file it is given lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void recordsStopsPlaysBackAndSavesTheVoiceFile() {
        VoiceRecorderActivity recorder = openWithMicrophoneGranted();
        // Three more seconds of looper time put the counter at 00:03.
        later(3000);
        assertEquals("00:03", text(recorder, R.id.record_count));

        recorder.findViewById(R.id.stop_record).performClick();
        // A stopped recording disables stop, and while it plays back, delete is disabled.
        assertFalse(recorder.findViewById(R.id.stop_record).isEnabled());
        recorder.findViewById(R.id.play_rec).performClick();
        assertFalse(recorder.findViewById(R.id.delete_record).isEnabled());
        // One second into playback the counter restarts from 00:01; another 1.5 s takes it past
        // the two-second length set in setUp, so playback has ended.
        later(1000);
        assertEquals("00:01", text(recorder, R.id.record_count));
        later(1500);
        // Played to its end: the recording may be deleted again.
        assertTrue(recorder.findViewById(R.id.delete_record).isEnabled());
        shadowOf(recorder).clickMenuItem(R.id.save_record);

        ShadowActivity shadow = shadowOf(recorder);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The path comes back in the VOICE_PATH extra, and the file must sit in voiceDir with an
        // .m4a name.
        File saved = new File(shadow.getResultIntent().getStringExtra("VOICE_PATH"));
        assertTrue(saved.exists());
        assertEquals(voiceDir(), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".m4a"));
    }

    @Test
    public void cancelDeletesTheRecording() {
        VoiceRecorderActivity recorder = openWithMicrophoneGranted();
        later(2000);

        shadowOf(recorder).clickMenuItem(R.id.cancle_record);

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        // Cancelling leaves no file at all in voiceDir.
        assertEquals(0, voiceDir().listFiles().length);
    }

    @Test
    public void cancelBeforeTheRecordingStartsAlsoDeletesTheNewFile() {
        VoiceRecorderActivity recorder = open();
        // The permission is not granted on the application here and no looper time passes, so the
        // only effect checked is the new, still empty file.
        recorder.onRequestPermissionsResult(103, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, voiceDir().listFiles().length);

        shadowOf(recorder).clickMenuItem(R.id.cancle_record);

        assertTrue(recorder.isFinishing());
        assertEquals(0, voiceDir().listFiles().length);
    }

    @Test
    public void recordingStopsByItselfAfterThreeMinutes() {
        VoiceRecorderActivity recorder = openWithMicrophoneGranted();

        // 181000 ms is three minutes and one second; the counter stops at 02:59, stop is disabled
        // and play is enabled, so the limit ended the recording without a tap.
        later(181000);

        assertEquals("02:59", text(recorder, R.id.record_count));
        assertFalse(recorder.findViewById(R.id.stop_record).isEnabled());
        assertTrue(recorder.findViewById(R.id.play_rec).isEnabled());
    }

    @Test
    public void withoutTheMicrophoneTheScreenCloses() {
        VoiceRecorderActivity recorder = open();

        // A denied answer shows permission_voice_denied and closes the screen.
        recorder.onRequestPermissionsResult(103, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(recorder.getString(R.string.permission_voice_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.isFinishing());
    }

    /** Opens the recorder as a new user's first time: the app explains, asks, and the user grants. */
    private static VoiceRecorderActivity openWithMicrophoneGranted() {
        VoiceRecorderActivity recorder = open();
        // Granted on the application as well, so later permission checks agree with the answer
        // passed to the callback below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.onRequestPermissionsResult(103, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Gives the recorder half a second of looper time after the grant before the caller starts
        // measuring.
        later(500);
        return recorder;
    }

    private static VoiceRecorderActivity open() {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        VoiceRecorderActivity recorder = Robolectric.buildActivity(VoiceRecorderActivity.class,
                new Intent(home, VoiceRecorderActivity.class).putExtra("VOICE_OPERATION_MODE", 500)).setup().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(recorder.getString(R.string.permission_record_audio), shadowOf(explanation).getMessage().toString());
        // The neutral button goes on to the system request; idling the looper lets that request be
        // started before the test looks for it.
        explanation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked;
        // Skips any other started activities until it reaches the permission request for
        // RECORD_AUDIO, matched by the action and the first name in the names extra.
        do {
            asked = shadowOf(recorder).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction()) || !Manifest.permission.RECORD_AUDIO
                .equals(asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]));
        // The tests later pass 103 back to onRequestPermissionsResult, so the request must use
        // this code.
        assertEquals(103, asked.requestCode);
        return recorder;
    }

    private static File voiceDir() {
        return new File(Environment.getExternalStorageDirectory(), "YottaGuardRecords/YottaGuard/Voice");
    }

    private static void later(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
