/*
 * Robolectric tests of a work order's media tabs (images, video, voice). A requester attaches
 * before-media to a new draft, previews and deletes an image, adds a video and a voice note, and
 * saves. A technician adds an after-image to an in-progress order and finds the add buttons hidden
 * on a completed one. Robolectric only records the activities the app starts, so each intent is
 * taken with TestApp.nextStarted and, where needed, built by hand with Robolectric.buildActivity.
 * The camera is installed in setUp so capture can answer the capture intents.
 */
package net.brilazo.yottaguard.workorder;

import static net.brilazo.yottaguard.workorder.WorkOrderFlow.capture;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderMediaActivity;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderAudioFrament;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderImageFrament;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderVideoFrament;
import net.brilazo.yottaguard.workorder.fragments.VoicePlayerFragment;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderMediaTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        WorkOrderFlow.installCamera();
    }

    /** The media button of the order's screen opens the media tabs. */
    static WorkOrderMediaActivity openMedia(NewWorkOrderActivity order, int button) {
        order.findViewById(button).performClick();
        // The click only records the intent. buildActivity with that intent and setup() runs the
        // media screen through create, start and resume.
        Intent intent = TestApp.nextStarted();
        return Robolectric.buildActivity(WorkOrderMediaActivity.class, intent).setup().get();
    }

    /**
     * Moves the pager to a page (0 images, 1 video, 2 voice, as the tests use it). It settles so
     * that page's fragment exists, then returns that fragment's root view.
     */
    static View tab(WorkOrderMediaActivity media, int page, Class<?> type) {
        ((ViewPager) media.findViewById(R.id.work_order_media_view_pager)).setCurrentItem(page);
        TestApp.settle();
        return ((androidx.fragment.app.Fragment) fragment(media, type)).getView();
    }

    @Test
    public void attachesImagesVideoAndVoiceToADraft() throws Exception {
        WorkOrderHomeActivity home = WorkOrderFlow.open("requester");
        NewWorkOrderActivity form = NewWorkOrderTest.create(home, 0);
        NewWorkOrderTest.type(form, R.id.new_wo_description, "Leak under the sink");
        WorkOrderMediaActivity media = openMedia(form, R.id.new_wo_add_picture);

        View images = tab(media, 0, WorkOrderImageFrament.class);
        // A new draft shows only the before-media section; the after holder is hidden.
        assertEquals(View.GONE, images.findViewById(R.id.after_media_holder).getVisibility());
        images.findViewById(R.id.add_media_before).performClick();
        // Each image capture starts ImageEditActivity. The second one's intent is taken and
        // dropped at 183 so that the next nextStarted reads the preview.
        File kept = capture(media);
        assertEquals(ImageEditActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        images.findViewById(R.id.add_media_before).performClick();
        File dropped = capture(media);
        TestApp.nextStarted();
        GridView before = images.findViewById(R.id.work_order_media_before);
        assertEquals(2, before.getAdapter().getCount());

        // Opening position 1 gives a preview in MEDIA_MODE 1. Its path list holds both images,
        // index 1 being the second capture, and the pager opens on item 1 of 2.
        before.performItemClick(null, 1, 1);
        Intent preview = TestApp.nextStarted();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("MEDIA_MODE", 0));
        assertEquals(dropped.getAbsolutePath(), preview.getStringArrayListExtra("IMAGE_PREVIEW_LIST").get(1));
        ViewPager pages = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get().findViewById(R.id.image_preview_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // With item 1 checked, item_delete removes it from the grid and deletes its file from
        // disk.
        before.setItemChecked(1, true);
        TestApp.settle();
        media.findViewById(R.id.item_delete).performClick();
        TestApp.settle();
        assertEquals(1, before.getAdapter().getCount());
        assertFalse(dropped.exists());

        // The video tab's add button fires ACTION_VIDEO_CAPTURE. The result is delivered to the
        // media screen with no data.
        tab(media, 1, WorkOrderVideoFrament.class).findViewById(R.id.add_media_before).performClick();
        Intent camera = TestApp.nextStarted();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(media).receiveResult(camera, Activity.RESULT_OK, null);

        View voices = tab(media, 2, WorkOrderAudioFrament.class);
        voices.findViewById(R.id.add_media_before).performClick();
        Intent recorder = TestApp.nextStarted();
        // A small temporary file is returned as the recorder's VOICE_PATH result. Tapping the
        // voice entry then shows VoicePlayerFragment.
        File voice = File.createTempFile("voice", ".m4a");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        shadowOf(media).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("VOICE_PATH", voice.getAbsolutePath()));
        ((GridView) voices.findViewById(R.id.work_order_media_before)).performItemClick(null, 0, 0);
        TestApp.settle();
        assertTrue(fragment(media, VoicePlayerFragment.class).isVisible());

        media.finish();
        // The result is RESULT_CANCELED, yet the saved draft below still holds the media.
        shadowOf(form).receiveResult(media.getIntent(), Activity.RESULT_CANCELED, null);
        WorkOrderFlow.menu(form, R.id.wo_action_save);
        // The saved draft is the first NEW order. Only the first captured image is left, with one
        // video and the voice file.
        WorkOrder draft = new WorkOrderController(form).getAllWorkOrders(WorkOrderState.NEW).get(0);
        assertEquals(kept.getAbsolutePath(), draft.media.images.beforeImages.get(0).localPath);
        assertEquals(1, draft.media.images.beforeImages.size());
        assertEquals(1, draft.media.videos.beforeVideos.size());
        assertEquals(voice.getAbsolutePath(), draft.media.audios.beforeAudios.get(0).localPath);
    }

    @Test
    public void anOrderInProgressTakesAfterImagesAndACompletedOneIsReadOnly() throws Exception {
        WorkOrderHomeActivity home = WorkOrderFlow.open("technician");
        // tap opens WO-05003 from the in-progress list in NewWorkOrderActivity.
        NewWorkOrderActivity started = WorkOrderFlow.tap(WorkOrderFlow.show(home, WorkOrderDrawerOptions.INPROGRESS), "WO-05003");
        WorkOrderMediaActivity media = openMedia(started, R.id.new_wo_add_picture);
        View images = tab(media, 0, WorkOrderImageFrament.class);
        images.findViewById(R.id.add_media_after).performClick();
        File after = capture(media);
        TestApp.nextStarted();
        assertEquals(1, ((GridView) images.findViewById(R.id.work_order_media_after)).getAdapter().getCount());
        media.finish();
        shadowOf(started).receiveResult(media.getIntent(), Activity.RESULT_CANCELED, null);
        // No save step is taken: the stored order 5003 already holds the after image after the
        // media screen closes.
        WorkOrder stored = new WorkOrderController(home).getWorkOrderForWorkOrderId("5003");
        assertEquals(after.getAbsolutePath(), stored.media.images.afterImages.get(0).localPath);

        NewWorkOrderActivity completed = WorkOrderFlow.tap(WorkOrderFlow.show(home, WorkOrderDrawerOptions.COMPLETED), "WO-05004");
        images = tab(openMedia(completed, R.id.new_wo_add_picture), 0, WorkOrderImageFrament.class);
        // On a completed order both add buttons are hidden, so its media is read-only.
        assertEquals(View.GONE, images.findViewById(R.id.add_media_before).getVisibility());
        assertEquals(View.GONE, images.findViewById(R.id.add_media_after).getVisibility());
    }
}
