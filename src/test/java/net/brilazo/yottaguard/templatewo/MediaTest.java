/*
 * Robolectric tests that add pictures, videos and voice notes on a work order's media screen, then
 * preview, rename and delete them and check what the database keeps. setUp registers
 * DeviceMediaStore under the media store authority, grants storage and recording permissions and
 * registers a camera app. Results from the camera, gallery or recorder are fed back by hand with
 * receiveResult. The static helpers are shared with other tests in the package: page switches the
 * pager and returns that page's fragment, and name fills and confirms the naming prompt each new
 * item raises. takePicture joins both with writePicture to produce a captured photo.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaguard.db.DbStoreHelper;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.fragments.VoicePlayerFragment;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        // Recording audio is needed by the voice recorder screen used in the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        installCamera();
    }

    /** A camera app on the device, for photos and videos. */
    static void installCamera() {
        // Both the photo and the video capture actions resolve to the same camera activity.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            // Afterwards a package-manager query for either capture intent finds this activity.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
    }

    @Test
    public void mediaOfAWorkOrderAreAddedPreviewedRenamedAndDeleted() throws Exception {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 1);
        order.findViewById(R.id.work_order_add_picture).performClick();
        WoMediaActivity media = TestApp.next(WoMediaActivity.class);

        takePicture(media, "Split pipe");

        GridView pictures = page(media, 0).getView().findViewById(R.id.work_order_media_before);
        // The clicked view comes from the adapter itself, since the grid has no laid-out children
        // to click.
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        ImagePreviewActivity preview = TestApp.next(ImagePreviewActivity.class);
        shadowOf(preview).clickMenuItem(R.id.rename_image);
        name(preview, "Split copper pipe");

        // Page 1 is the videos page.
        page(media, 1).getView().findViewById(R.id.add_media_before).performClick();
        Intent video = TestApp.nextStarted();
        // The recorded clip is 2048 zero bytes under DCIM, registered in DeviceMediaStore under
        // the URI returned as the result's data.
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }
        Uri recorded = Uri.parse("content://media/external/video/media/7");
        DeviceMediaStore.files.put(recorded, clip.getAbsolutePath());
        shadowOf(media).receiveResult(video, Activity.RESULT_OK, new Intent().setData(recorded));
        name(media, "Leak");
        // The stored local path is read before the screen is left, for the player and deletion
        // checks below.
        String videoPath = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0).media.videos.before.get(0).localPath;
        // Once the video is added and named, the original DCIM file no longer exists.
        assertFalse(clip.exists());
        GridView videos = page(media, 1).getView().findViewById(R.id.work_order_media_before);
        videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
        // The player is started with the stored path, not the DCIM one.
        assertEquals(videoPath, TestApp.nextStarted().getStringExtra("VIDEO_PATH"));

        page(media, 2).getView().findViewById(R.id.add_media_before).performClick();
        Intent voice = TestApp.nextStarted();
        // The recorder is built from the intent the media screen started, so its result can be
        // handed back to that screen.
        VoiceRecorderActivity recorder = Robolectric.buildActivity(VoiceRecorderActivity.class, voice).setup().get();
        // Two seconds of main-looper time pass so the recording has some length before it is
        // saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(recorder).clickMenuItem(R.id.save_record);
        shadowOf(media).receiveResult(voice, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        name(media, "Tenant's note");
        GridView voices = page(media, 2).getView().findViewById(R.id.work_order_media_before);
        voices.performItemClick(voices.getAdapter().getView(0, null, voices), 0, 0);
        TestApp.settle();
        // Clicking a voice note opens its player under the tag "voicePlay"; it is dismissed so no
        // dialog stays open for the steps below.
        assertTrue(media.getFragmentManager().findFragmentByTag("voicePlay") instanceof VoicePlayerFragment);
        ((DialogFragment) media.getFragmentManager().findFragmentByTag("voicePlay")).dismiss();

        // The grid is fetched again after switching pages; checking item 0 brings up the selection
        // action with its "Delete" button.
        videos = page(media, 1).getView().findViewById(R.id.work_order_media_before);
        videos.setItemChecked(0, true);
        TestApp.settle();
        AnswerTest.find(media.getWindow().getDecorView(), "Delete").performClick();
        assertEquals(0, videos.getAdapter().getCount());
        voices = page(media, 2).getView().findViewById(R.id.work_order_media_before);
        // A long click on the name raises the same naming prompt used for new media.
        voices.getAdapter().getView(0, null, voices).findViewById(R.id.media_name).performLongClick();
        name(media, "Tenant's voice note");
        // Leaving both screens comes before the database is closed and reread below.
        media.onBackPressed();
        order.onBackPressed();

        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        WorkOrderMedia kept = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0).media;
        assertEquals("Split copper pipe", kept.images.before.get(0).attachmentName);
        // The picture file must hold data, not merely exist.
        assertTrue(new File(kept.images.before.get(0).localPath).length() > 0);
        assertTrue(kept.videos.before.isEmpty());
        // Deleting the video also removes its stored file.
        assertFalse(new File(videoPath).exists());
        assertEquals("Tenant's voice note", kept.audios.before.get(0).attachmentName);
    }

    @Test
    public void aPictureOfTheAttachmentsQuestionIsPickedFromTheGalleryAndRenamedThere() throws Exception {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        // Template position 0 has the attachments question found by 7119.
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 0);
        TestApp.settle();
        AnswerTest.question(order, 7119).findViewById(R.id.picture_action).performClick();
        WoMediaActivity media = TestApp.next(WoMediaActivity.class);
        page(media, 0).getView().findViewById(R.id.add_media_before).performClick();
        Intent gallery = TestApp.nextStarted();
        // The gallery request is a chooser whose wrapped intent, in EXTRA_INTENT, is ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/lease.jpg");
        picture.getParentFile().mkdirs();
        writePicture(picture);
        Uri picked = Uri.parse("content://media/external/images/media/3");
        DeviceMediaStore.files.put(picked, picture.getAbsolutePath());
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        name(media, "Lease");

        GridView pictures = page(media, 0).getView().findViewById(R.id.work_order_media_before);
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        ImagePreviewActivity preview = TestApp.next(ImagePreviewActivity.class);
        shadowOf(preview).clickMenuItem(R.id.rename_image);
        name(preview, "Signed lease");

        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        // The second category's ninth question holds the attachments picked above.
        TemplateQuestion documents = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0).questionCategories.get(1).questions.get(8);
        assertEquals("Signed lease", documents.questionAttachments.images.before.get(0).attachmentName);
        // Unlike the recorded clip, the picked gallery file is left in place.
        assertTrue(picture.exists());
    }

    /** The device's media store, where the camera and gallery apps keep their files. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Maps each content URI handed back as a result to a file path; tests put an entry in
         * before delivering that result.
         */
        static final Map<Uri, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and sort order are ignored; one row with a DATA column is
            // returned, holding null for a URI never put in the map.
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            row.addRow(new Object[]{files.get(uri)});
            return row;
        }

        /**
         * The remaining operations report no type, insert nothing and change no rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The page of the media screen at the position, once shown. */
    static Fragment page(WoMediaActivity media, int position) {
        ViewPager pager = media.findViewById(R.id.container);
        pager.setCurrentItem(position);
        TestApp.settle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments; the settle above lets the page's fragment be created first.
        return media.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    /** Answers the name prompt of new media. */
    static void name(Activity screen, String name) {
        TestApp.settle();
        // The prompt is a framework DialogFragment tagged "Dialog", looked up in the screen's
        // non-support fragment manager.
        AlertDialog prompt = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("Dialog")).getDialog();
        ((EditText) prompt.findViewById(R.id.media_name)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the click lets the naming and saving finish before the caller continues.
        TestApp.settle();
    }

    /** Takes a "before" picture with the camera app on the media screen and names it. */
    static void takePicture(WoMediaActivity media, String name) throws Exception {
        page(media, 0).getView().findViewById(R.id.add_media_before).performClick();
        Intent capture = TestApp.nextStarted();
        // The screen names the file the camera must write through EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path minus its first segment is placed under YottaGuardRecords in external
        // storage; e.g. "/root/IMG_1.jpg" gives indexOf 5, so the file is
        // YottaGuardRecords/IMG_1.jpg.
        writePicture(new File(Environment.getExternalStorageDirectory(), "YottaGuardRecords" + output.getPath().substring(output.getPath().indexOf('/', 1))));
        // No result data is passed, since the photo is already in the output file.
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, null);
        name(media, name);
    }

    /** The camera app: writes a photo to the file. */
    static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 bitmap compressed as JPEG at quality 90 gives a small, decodable
            // picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
