/*
 * Checks the image preview the way its callers use it. Each test starts a fresh server and logs in
 * from the launcher. It then puts the images' owner where the preview reads it: a TextQuestionView
 * in Session, or the app's current work order after switching service. The preview is started with
 * a list of paths and mode extras. Assertions read the pager, the options menu, the rename dialog,
 * the owner's image names or the edit intent the menu starts. open and rename settle the main
 * looper after each step, so posted work is done before any check.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.views.TextQuestionView;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The preview's callers are the media screens of a question, a table row or a work order (other
 * helpers' screens). These tests log in from the launcher, hold what those screens hold (the
 * question view in Session, the app's current work order) and start the preview with their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    @Before
    public void setUp() throws Exception {
        // Login is left to each test, because the work-order test signs in as another account and
        // switches service.
        TestApp.startServer();
    }

    @Test
    public void pagesThroughAQuestionsImagesFromTheTappedOneAndRenamesAndEditsIt() {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        Question question = new Question();
        ArrayList<String> paths = new ArrayList<>();
        // Each name gets its own new media file, so each page maps to a distinct path.
        for (String name : new String[]{"front", "back", "side"}) {
            Image image = new Image();
            image.localPath = MediaUtils.createFile(home, 1).getAbsolutePath();
            image.attachmentName = name;
            question.attachments.images.add(image);
            paths.add(image.localPath);
        }
        // The preview finds the question through Session, where a question's media screen leaves
        // it.
        Session.setCurrentQuestion(new TextQuestionView(home, question, true));

        ImagePreviewActivity preview = open(new Intent(home, ImagePreviewActivity.class)
                .putExtra("PREVIEW_PAGE", 1).putExtra("MEDIA_MODE", 3).putExtra("IMAGE_PREVIEW_LIST", paths));

        ViewPager pager = preview.findViewById(R.id.image_preview_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The page at position 1 was built for the second path, so PREVIEW_PAGE picks the starting
        // page by its index in IMAGE_PREVIEW_LIST.
        assertEquals(paths.get(1), shownPage(pager).getArguments().getString(ImagePreviewFragment.ARG_PAGE));
        assertNotNull(shadowOf(preview).getOptionsMenu().findItem(R.id.rename_image));
        rename(preview, "back", "rear door");
        // Only the shown image's name changes; the first image keeps its own.
        assertEquals("rear door", question.attachments.images.get(1).attachmentName);
        assertEquals("front", question.attachments.images.get(0).attachmentName);

        shadowOf(preview).clickMenuItem(R.id.edit_preview_image);
        Intent edit = TestApp.nextStarted();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit menu passes the shown page's path on as IMAGE_PATH.
        assertEquals(paths.get(1), edit.getStringExtra("IMAGE_PATH"));
    }

    @Test
    public void aRenameFromAWorkOrdersAfterImagesGoesToThatWorkOrder() {
        InspectionHomeActivity inspections = TestApp.login("two.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        // The work order screens are reached the way a user reaches them, by picking that service
        // from the home menu.
        WoHomeActivity home = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER, WoHomeActivity.class);
        WorkOrder workOrder = new WorkOrder();
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"leak", "fixed"}) {
            net.brilazo.yottaguard.templatewo.model.Image image = new net.brilazo.yottaguard.templatewo.model.Image();
            image.localPath = MediaUtils.createFile(home, 1).getAbsolutePath();
            image.attachmentName = name;
            // The images go in the after list, which a rename from a preview opened with these
            // extras is expected to reach.
            workOrder.media.images.after.add(image);
            paths.add(image.localPath);
        }
        ((YottaApplication) home.getApplication()).setCurrentWO(workOrder);

        ImagePreviewActivity preview = open(new Intent(home, ImagePreviewActivity.class).putExtra("PREVIEW_PAGE", 1)
                .putExtra("MEDIA_MODE", 2).putExtra("IMAGE_PREVIEW_LIST", paths).putExtra("SERVICE_MODE", 1002));
        rename(preview, "fixed", "pipe replaced");

        // The rename lands on after[1], the image at PREVIEW_PAGE 1, and leaves after[0]
        // unchanged.
        assertEquals("pipe replaced", workOrder.media.images.after.get(1).attachmentName);
        assertEquals("leak", workOrder.media.images.after.get(0).attachmentName);
    }

    @Test
    public void anUploadedImageIsShownWithoutTheEditMenu() {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(TestApp.server.getS3Url() + "yottaguard-media/12/Inspection/photos/p1.png");

        ImagePreviewActivity preview = open(new Intent(home, ImagePreviewActivity.class)
                .putExtra("MEDIA_MODE", 3).putExtra("IMAGE_PREVIEW_LIST", paths));

        // The preview opens without a PREVIEW_PAGE extra, and for a remote image its menu offers
        // neither edit nor rename.
        assertNull(shadowOf(preview).getOptionsMenu().findItem(R.id.edit_preview_image));
        assertNull(shadowOf(preview).getOptionsMenu().findItem(R.id.rename_image));
    }

    private static ImagePreviewActivity open(Intent intent) {
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        // settle runs the main looper for about 300 milliseconds, so the pager and menu are built
        // before the test reads them.
        TestApp.settle();
        return preview;
    }

    private static Fragment shownPage(ViewPager pager) {
        // Asks the pager's adapter for the item at the current position, so the shown fragment's
        // arguments can be read.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Renames the shown image from the menu: the dialog offers its current name. */
    private static void rename(ImagePreviewActivity preview, String current, String name) {
        // The menu item opens the dialog through work on the main looper, so settle runs before
        // the latest dialog is fetched.
        shadowOf(preview).clickMenuItem(R.id.rename_image);
        TestApp.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.media_name);
        // The field starts with the image's current name, which shows that the dialog is about the
        // page being shown.
        assertEquals(current, field.getText().toString());
        field.setText(name);
        // button1 is the dialog's positive button; the settle after it lets the new name reach the
        // owner's image before the test checks.
        dialog.findViewById(android.R.id.button1).performClick();
        TestApp.settle();
    }
}
