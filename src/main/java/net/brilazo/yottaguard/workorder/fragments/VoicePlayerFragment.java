/*
 * Dialog that plays a voice clip from a local path or a remote one, with play, pause-resume and
 * stop buttons, a seek bar and an elapsed-time label. Play builds a MediaPlayer and prepares it
 * asynchronously. Once prepared, it starts playback, enables the seek bar and begins a Handler
 * tick once a second that advances the counter, moves the bar and stops playback at the end.
 * stopAudio and onDestroy release the player and cancel the tick, so a null player means nothing
 * is loaded and play may build a new one.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.URL;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.aws.YottaStorageService;

public class VoicePlayerFragment extends DialogFragment {
    private Button play, stop, pause;
    private TextView playerState;
    private static final String VOICE_PATH = "path";
    private String voicePath;
    /**
     * Seconds counted by the tick while playing; reset to 0 when a clip is prepared and shown as
     * mm:ss.
     */
    private int count = 1;
    private MediaPlayer player = null;
    private SeekBar voiceSeekBar;
    /**
     * Delay between ticks, in milliseconds.
     */
    static final long TIME_BETWEEN_MESSAGES = 1000;
    private static final int MSG_DO_AUDIO = 2;
    private Handler seekHandler = new Handler();

    public static VoicePlayerFragment newInstance(String voice) {
        final VoicePlayerFragment fragment = new VoicePlayerFragment();

        Bundle args = new Bundle();
        args.putString(VOICE_PATH, voice);
        fragment.setArguments(args);
        return fragment;
    }

    public VoicePlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is shown as a plain view instead of a dialog, so the
        // window setup is skipped then.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(
                    R.style.AddCommentDialogAnimation);
        }
        View pView = inflater.inflate(R.layout.play_voice_layout, container, false);
        voicePath = getArguments().getString(VOICE_PATH);
        play = (Button) pView.findViewById(R.id.frag_play_voice);
        pause = (Button) pView.findViewById(R.id.frag_pause_voice);
        stop = (Button) pView.findViewById(R.id.frag_stop_voice);
        playerState = (TextView) pView.findViewById(R.id.player_state);

        voiceSeekBar = (SeekBar) pView.findViewById(R.id.seekbartimeline);
        // The bar stays disabled until onPrepared enables it, so the user cannot seek before a
        // clip is loaded.
        voiceSeekBar.setEnabled(false);
        playerState.setVisibility(View.GONE);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the tick's own setProgress calls arrive with fromUser
                // false and would otherwise seek to where playback already is.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        play.setOnClickListener(btnClick);
        pause.setOnClickListener(btnClick);
        stop.setOnClickListener(btnClick);

        return pView;
    }

    /**
     * Each call while playing adds one to the counter, so one tick shows one more second; while
     * paused, the label and bar hold still.
     */
    public void seekUpdation() {
        if (player != null && player.isPlaying()) {
            playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing),
                    getDurationString(count++)));
            voiceSeekBar.setProgress(player.getCurrentPosition());
        }
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.frag_play_voice:
                    // A tap while a player already exists is ignored, and an empty path never
                    // starts loading.
                    if (player == null && !TextUtils.isEmpty(voicePath)) {
                        playerState.setText(getString(R.string.player_loading));
                        playerState.setVisibility(View.VISIBLE);
                        playAudio();
                    }
                    break;
                case R.id.frag_pause_voice:
                    // The pause button toggles: it pauses a playing clip, or resumes a prepared
                    // paused one and shows the counter without advancing it.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        playerState.setText(getString(R.string.player_paused));
                    } else if (player != null && !player.isPlaying() && voiceSeekBar.isEnabled()) {
                        // The seek bar is enabled only once prepared, so a tap while loading is
                        // ignored.
                        player.start();
                        voiceSeekBar.setProgress(player.getCurrentPosition());
                        playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing),
                                getDurationString(count)));
                    }

                    break;
                case R.id.frag_stop_voice:
                    stopAudio();
                    break;
                default:
                    break;
            }
        }
    };

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_AUDIO:
                    // The next tick is queued before the update, so the loop keeps running even
                    // while paused; only removeMessages ends it.
                    sendMessageDelayed(obtainMessage(MSG_DO_AUDIO), TIME_BETWEEN_MESSAGES);
                    seekUpdation();

                    // A position equal to the duration is an end check besides the completion
                    // listener; both may call stopAudio, which does nothing to a null player.
                    if (player != null && player.getCurrentPosition() == player.getDuration()) {
                        stopAudio();
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed before release, so none runs after the fragment is destroyed.
        mHandler.removeMessages(MSG_DO_AUDIO);
        if (player != null) {
            player.pause();
            player.reset();
            player.release();
            player = null;
        }
    }

    private void stopAudio() {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            playerState.setText(getString(R.string.player_stopped));
            // Filling the bar to its max marks the clip as finished, and disabling it blocks
            // seeking until the next prepare.
            voiceSeekBar.setProgress(voiceSeekBar.getMax());
            voiceSeekBar.setEnabled(false);
        }
        // Runs even when the player is null, so the tick ends in every case.
        mHandler.removeMessages(MSG_DO_AUDIO);
    }

    private void playAudio() {
        player = new MediaPlayer();
        try {
            // Both listeners are attached before prepareAsync, so neither callback can fire before
            // it is set.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Bar units are milliseconds: the max is the duration and the progress is the
                    // current position, e.g. a 42000 ms clip gives a max of 42000.
                    voiceSeekBar.setMax(player.getDuration());
                    voiceSeekBar.setEnabled(true);
                    playerState.setText(getString(R.string.player_playing));
                    player.start();
                    count = 0;
                    // The first tick is sent at once, and each tick queues the next one a second
                    // later.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_AUDIO));
                    seekUpdation();
                }
            });
            // Remote paths are played through a pre-signed storage URL
            String voicePathAbsolute = voicePath;
            // Paths starting with "http" are swapped for the storage service's URL; any other path
            // goes to setDataSource as is.
            if (voicePathAbsolute.startsWith("http")) {
                final YottaStorageService service = new YottaStorageService(getActivity());
                URL url = service.getPreSignedUrl(voicePath);
                voicePathAbsolute = url.toString();
            }
            player.setDataSource(voicePathAbsolute);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopAudio();
        }
    }

    /**
     * Pads 0 to 9 to two digits, e.g. 0 gives "00", 7 gives "07" and 42 gives "42".
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Turns seconds into mm:ss and drops whole hours: 75 gives 01:15, and 3675 also gives 01:15.
     */
    private String getDurationString(int duration) {
        return "" + twoDigitString(duration % 3600 / 60) + ":" + twoDigitString(duration % 60);
    }
}
