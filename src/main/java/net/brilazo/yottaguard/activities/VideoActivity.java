/*
 * Shows a full-screen video whose location arrives as the VIDEO_PATH intent extra, finishing at
 * once when that extra is missing or empty. Remote http paths are first turned into a pre-signed
 * URL by the storage service, while other paths are parsed directly as a URI. The view starts
 * playing once the media is prepared. A nested MediaController subclass keeps the controller
 * anchor lifted above the controller bar whenever the bar changes size.
 */
package net.brilazo.yottaguard.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.net.URL;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.aws.YottaStorageService;

public class VideoActivity extends BaseActivity {

    /**
     * Holds the non-empty path read in onCreate; playVideo is only reached after that check.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.tablet_ui)) {

            // Set Screen orientation for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {

            // Set Screen orientation for Tablets
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setupActionBar();

        videoPath = getIntent().getStringExtra("VIDEO_PATH");

        if (TextUtils.isEmpty(videoPath)) {

            longToast("Invalid content. Please try with valid data");
            finish();

        } else {

            playVideo();
        }
    }

    /**
     * Plays the video from the given path; http paths are resolved to a pre-signed URL
     */
    private void playVideo() {

        Uri uri;
        // Any path starting with "http", including https, takes the remote branch.
        if (videoPath.startsWith("http")) {

            YottaStorageService storageService = new YottaStorageService(VideoActivity.this);
            URL preSignedUrl = storageService.getPreSignedUrl(videoPath);

            uri = Uri.parse(preSignedUrl.toString());
        } else {

            uri = Uri.parse(videoPath);
        }

        final VideoView mVideoView = (VideoView)findViewById(R.id.videoView);
        final MyMediaController myMediaController = new MyMediaController(VideoActivity.this, (FrameLayout)findViewById(R.id.controllerAnchor));

        mVideoView.setMediaController(myMediaController);

        // The listener is registered before setVideoURI so the prepared callback cannot be missed;
        // it hides the loading indicator only once playback can actually start.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                findViewById(R.id.video_loading).setVisibility(View.GONE);
                mVideoView.requestFocus();
                mVideoView.start();

                FrameLayout anchorView = (FrameLayout) findViewById(R.id.controllerAnchor);
                // Attaching the anchor here, after preparation, means the controller only shows
                // once the video is ready.
                myMediaController.setAnchorView(anchorView);
            }
        });
        mVideoView.setVideoURI(uri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button closes the screen but still lets the base class handle the item.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_video;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Custom MediaController
     *
     * Moves the anchor view up by the controller's height when its size changes
     */
    private class MyMediaController extends MediaController {

        private FrameLayout anchorView;

        public MyMediaController(Context context, FrameLayout anchorView) {

            super(context);
            this.anchorView = anchorView;

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // The cast needs the anchor's parent to be a RelativeLayout, or it throws. Setting a
            // bottom margin equal to the new controller height h pushes the anchor up by exactly
            // that much, for example 48 px.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)anchorView.getLayoutParams();

            layoutParams.setMargins(0,0,0,h);

            anchorView.setLayoutParams(layoutParams);

            anchorView.requestLayout();
        }
    }
}
