/*
 * Tests the video player screen, which is started with a VIDEO_PATH extra. A local file is handed
 * to the VideoView as it is, an uploaded file's path is turned into a pre-signed URL served by
 * TestApp's server, and an empty path closes the screen. play builds the activity through its full
 * setup, with the logged-in home as the intent's context. Robolectric's ShadowVideoView exposes
 * the URI that was set and the playback state.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * The player's callers are the media screens of a question or a work order (other helpers'
 * screens): each starts it with VIDEO_PATH, the video's local path, or its S3 URL when only the
 * uploaded copy is left. These tests log in from the launcher and start it so.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private InspectionHomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
    }

    @Test
    public void playsALocalVideo() throws Exception {
        File video = MediaUtils.createFile(home, 3);
        // The file only needs to exist with some content; the assertions look at the path and the
        // playback state, not at decoded frames.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});

        VideoActivity player = play(video.getAbsolutePath());

        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(video.getAbsolutePath(), view.getVideoURIString());
        // Robolectric's shadow never prepares media by itself, so the test fires the prepared
        // callback; after it the loading view is hidden and playback has started.
        view.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.video_loading).getVisibility());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }

    @Test
    public void playsAnUploadedVideoThroughAPreSignedUrl() throws Exception {
        File video = MediaUtils.createFile(home, 3);
        byte[] content = "uploaded video bytes".getBytes("UTF-8");
        Files.write(video.toPath(), content);
        // The returned storage path is what a caller passes as VIDEO_PATH once only the uploaded
        // copy is left.
        String awsPath = new YottaStorageService(home).uploadVideoFile(video.getAbsolutePath(), "clip-1");

        VideoActivity player = play(awsPath);

        String played = shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString();
        // The URL points at the test server, names the uploaded object's key, and carries an
        // X-Amz-Signature query parameter as a pre-signed S3 URL does.
        assertTrue(played, played.startsWith(TestApp.server.getBaseUrl() + "/"));
        assertTrue(played, played.contains("/yottaguard-media/12/Inspection/video/clip-1.mp4?"));
        assertTrue(played, played.contains("X-Amz-Signature="));
        // Fetching the signed URL returns exactly the uploaded bytes, so the URL resolves to the
        // same object.
        try (InputStream in = new URL(played).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void withoutAPathTheScreenCloses() {
        VideoActivity player = play("");

        assertTrue(player.isFinishing());
    }

    private VideoActivity play(String path) {
        // setup() runs create, start and resume, so the assertions see the screen after its
        // start-up handling of the path.
        return Robolectric.buildActivity(VideoActivity.class, new Intent(home, VideoActivity.class).putExtra("VIDEO_PATH", path))
                .setup().get();
    }
}
