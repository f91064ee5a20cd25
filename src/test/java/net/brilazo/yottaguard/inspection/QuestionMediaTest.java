/*
 * Checks through Robolectric how a question's pictures, voice recordings and videos are captured,
 * named, previewed, annotated, deleted and kept after reopening. setUp creates a draft named
 * "Media" and grants storage permissions. It registers a camera activity for the image and video
 * capture intents so those intents resolve, and it installs Gallery as the content provider for
 * the "media" authority. The tests press a question's media button. takePicture() and nameDialog()
 * answer the camera and naming steps. page() and grid() find a media mode's fragment through its
 * INSPECTION_MEDIA_MODE argument. Inspector.reopen() reloads the draft to check what was stored.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.model.Attachments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QuestionMediaTest {

    /**
     * Kept across the test so the draft can be reopened from the home screen.
     */
    private InspectionHomeActivity home;
    /**
     * Replaced by the result of Inspector.reopen() whenever a test reloads the draft.
     */
    private NewInspectionActivity screen;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = Inspector.home();
        screen = Inspector.newDraft(home, "Media");
        // Both permissions are granted here, and the last test denies one of them again to check
        // the screen without storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One ResolveInfo is added per capture action so that a package manager lookup for either
        // intent finds a handler.
        for (String capture : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new android.content.pm.ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(capture), camera);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @Test
    public void picturesVoiceAndVideoAreTakenNamedPreviewedAnnotatedAndDeleted() throws Exception {
        Inspector.question(screen, 101).findViewById(R.id.inspection_picture_action).performClick();
        InspectionMediaActivity media = TestApp.next(InspectionMediaActivity.class);
        takePicture(media, 0, "image_1", DialogInterface.BUTTON_POSITIVE);
        // Clicking the first picture must start ImagePreviewActivity with MEDIA_MODE 3; because
        // getIntExtra falls back to 0, the extra has to be set explicitly.
        grid(media, 0).performItemClick(null, 0, 0);
        Intent preview = TestApp.nextStarted();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(3, preview.getIntExtra("MEDIA_MODE", 0));
        // The neutral button of the naming dialog opens the picture for annotation instead of only
        // saving it.
        takePicture(media, 0, "image_2", DialogInterface.BUTTON_NEUTRAL);
        Intent annotate = TestApp.nextStarted();
        assertEquals(ImageEditActivity.class.getName(), annotate.getComponent().getClassName());
        // The annotation screen gets three detail strings, beginning with the draft's name and its
        // site.
        assertArrayEquals(new String[]{"Media", "Riverside Apartments", "General"}, annotate.getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS"));

        ((ViewPager) media.findViewById(R.id.inspection_media_view_pager)).setCurrentItem(2);
        TestApp.settle();
        // Page 2 is the voice page: its add button starts VoiceRecorderActivity.
        page(media, 2).getView().findViewById(R.id.add_inspection_media).performClick();
        Intent record = TestApp.nextStarted();
        assertEquals(VoiceRecorderActivity.class.getName(), record.getComponent().getClassName());
        File voice = File.createTempFile("voice", ".m4a");
        // The recorder's result carries the file path in VOICE_PATH; naming it with null keeps the
        // proposed name, which is later expected to be "audio_1".
        shadowOf(media).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("VOICE_PATH", voice.getPath()));
        nameDialog(null, DialogInterface.BUTTON_POSITIVE);
        ((ViewPager) media.findViewById(R.id.inspection_media_view_pager)).setCurrentItem(1);
        TestApp.settle();
        page(media, 1).getView().findViewById(R.id.add_inspection_media).performClick();
        Intent film = TestApp.nextStarted();
        File video = File.createTempFile("video", ".mp4");
        // Gallery.path is set before the result arrives, so the query on the returned URI reports
        // this file as the video's location.
        Gallery.path = video.getPath();
        shadowOf(media).receiveResult(film, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        nameDialog(null, DialogInterface.BUTTON_POSITIVE);
        // The picked video file is gone afterwards, yet the stored video path checked after
        // reopening exists, so the file has been taken into the app's own storage.
        assertFalse(video.exists());

        ((ViewPager) media.findViewById(R.id.inspection_media_view_pager)).setCurrentItem(0);
        TestApp.settle();
        GridView pictures = grid(media, 0);
        // Checking an item starts the grid's choice action mode, and its delete action removes the
        // checked picture, which is image_2.
        pictures.setItemChecked(1, true);
        // The action mode is held in the private AbsListView field mChoiceActionMode, which is
        // read by reflection to reach its menu.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        String deleted = ((net.brilazo.yottaguard.model.Media) pictures.getAdapter().getItem(1)).localPath;
        ((ActionMode) mode.get(pictures)).getMenu().performIdentifierAction(R.id.item_delete, 0);
        assertFalse(new File(deleted).exists());
        // A long press on the first item's name opens the rename dialog that nameDialog() answers
        // with "Front door".
        pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.media_name).performLongClick();
        nameDialog("Front door", DialogInterface.BUTTON_POSITIVE);

        screen = Inspector.reopen(home, screen, "Media");

        Attachments kept = Inspector.question(screen, 101).getQuestion().attachments;
        // Two pictures were taken and one deleted, so exactly one remains, and it carries the new
        // name.
        assertEquals(1, kept.images.size());
        assertEquals("Front door", kept.images.get(0).attachmentName);
        assertEquals("audio_1", kept.audios.get(0).attachmentName);
        assertEquals("video_1", kept.videos.get(0).attachmentName);
        assertTrue(new File(kept.videos.get(0).localPath).exists());
    }

    @Test
    public void aTableRowKeepsItsOwnPictures() throws Exception {
        // The row's view is found by its tag, which is the row model itself; the media button sits
        // in the row's second-to-last child.
        ViewGroup row = Inspector.question(screen, 114).findViewWithTag(Inspector.question(screen, 114).getQuestion().tableViewRows.get(0));
        row.getChildAt(row.getChildCount() - 2).findViewById(R.id.wo_media_content).performClick();
        InspectionMediaActivity media = TestApp.next(InspectionMediaActivity.class);
        takePicture(media, 0, "image_1", DialogInterface.BUTTON_POSITIVE);
        // Going back leaves the media screen so the row's picture is stored before the draft is
        // reopened.
        media.onBackPressed();

        screen = Inspector.reopen(home, screen, "Media");

        // The picture belongs to the row, and the question's own image list stays empty.
        assertEquals(1, Inspector.question(screen, 114).getQuestion().tableViewRows.get(0).attachments.images.size());
        assertTrue(Inspector.question(screen, 114).getQuestion().attachments.images.isEmpty());
    }

    @Test
    public void aPictureLeftUnnamedIsDeleted() throws Exception {
        Inspector.question(screen, 101).findViewById(R.id.inspection_picture_action).performClick();
        InspectionMediaActivity media = TestApp.next(InspectionMediaActivity.class);

        // The negative button of the naming dialog discards the picture just taken.
        File taken = takePicture(media, 0, "image_1", DialogInterface.BUTTON_NEGATIVE);

        assertFalse(taken.exists());
        assertTrue(Inspector.question(screen, 101).getQuestion().attachments.images.isEmpty());
    }

    @Test
    public void withoutStorageAccessNoMediaIsShown() {
        // With write access denied, the media screen is expected to leave its pager without an
        // adapter.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Inspector.question(screen, 101).findViewById(R.id.inspection_picture_action).performClick();

        InspectionMediaActivity media = TestApp.next(InspectionMediaActivity.class);

        assertNull(((ViewPager) media.findViewById(R.id.inspection_media_view_pager)).getAdapter());
    }

    /** Adds a picture from the camera on the page and answers the naming dialog. */
    private static File takePicture(InspectionMediaActivity media, int page, String defaultName, int button) throws Exception {
        // The camera intent is captured, not run; the test itself plays the camera's part.
        page(media, page).getView().findViewById(R.id.add_inspection_media).performClick();
        Intent camera = TestApp.nextStarted();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path is mapped from "/yotta_records/" to "YottaGuardRecords/" under
        // external storage, the place where the test writes the picture for the app to find.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/yotta_records/", "YottaGuardRecords/"));
        try (OutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 JPEG is written so that code decoding the picture finds valid image
            // data.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data because the picture was already written to the EXTRA_OUTPUT
        // location.
        shadowOf(media).receiveResult(camera, Activity.RESULT_OK, null);
        // The name the dialog proposes must match the expected default, such as "image_1" for the
        // first picture.
        assertEquals(defaultName, nameDialog(null, button));
        return photo;
    }

    /** Answers the media naming dialog, renaming first when a name is given; returns the name it proposed. */
    private static String nameDialog(String name, int button) {
        // Settling first lets the dialog appear before it is looked up.
        TestApp.settle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.media_name);
        // The proposed name is read before any rename so the caller can check the default.
        String proposed = field.getText().toString();
        if (name != null) {
            field.setText(name);
        }
        dialog.getButton(button).performClick();
        // Settling after the click lets the chosen action, such as saving or deleting, finish
        // before the caller checks files.
        TestApp.settle();
        return proposed;
    }

    private static Fragment page(InspectionMediaActivity media, int mode) {
        // Fragments are matched by their INSPECTION_MEDIA_MODE argument rather than by their pager
        // position.
        for (Fragment page : media.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("INSPECTION_MEDIA_MODE") == mode) {
                return page;
            }
        }
        throw new AssertionError("no page " + mode);
    }

    private static GridView grid(InspectionMediaActivity media, int mode) {
        return page(media, mode).getView().findViewById(R.id.inspection_media_grid);
    }

    /** The device's media store, which names a gallery or camera item's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared static state: each test that receives a gallery URI sets this path first.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row with a single DATA column holding path, whatever URI,
            // projection or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update do nothing: these tests only read from the provider.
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
}
