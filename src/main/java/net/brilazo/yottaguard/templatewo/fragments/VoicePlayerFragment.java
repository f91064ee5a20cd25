/*
 * Plays one audio file, whose path is passed in the arguments, inside a dialog with play,
 * pause/resume and stop buttons, a status label and a seek bar. Pressing play creates and prepares
 * a MediaPlayer, then starts a self-repeating one-second Handler tick. Each tick advances the
 * elapsed-seconds counter shown in the label and moves the seek bar to the current position.
 * Playback ends through completion, the stop button, a tick that finds position equal to duration,
 * or onDestroy. Each of these removes the pending ticks, and every path except onDestroy also
 * releases the player and sets it to null. A null player therefore marks the idle state that lets
 * play start again.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.DialogFragment;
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

import net.brilazo.yottaguard.R;

public class VoicePlayerFragment extends DialogFragment {

  private static final String VOICE_PATH = "path";
  private String voicePath;
  private Button play, pause, stop;
  private TextView playerState;
  private SeekBar voiceSeekBar;
  private int count = 1; // elapsed seconds shown while playing

  private MediaPlayer player = null;
  private Handler seekHandler = new Handler();

  /**
   * Stores the path under VOICE_PATH; onCreateView reads it back, so the fragment must be created
   * through this factory.
   */
  public static VoicePlayerFragment newInstance(String voicePath) {

    VoicePlayerFragment voicePlayer = new VoicePlayerFragment();
    Bundle bdl = new Bundle();
    bdl.putString(VOICE_PATH, voicePath);
    voicePlayer.setArguments(bdl);
    return voicePlayer;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // getDialog() is null when the fragment is embedded as a plain view, so the window tweaks
    // apply only when it is shown as a dialog.
    if (null != getDialog()) {
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

      getDialog().setCanceledOnTouchOutside(true);
      getDialog().getWindow()
          .setWindowAnimations(R.style.AddCommentDialogAnimation);
    }
    View view = inflater.inflate(R.layout.play_voice_layout, container, false);
    voicePath = getArguments().getString(VOICE_PATH);
    play = (Button) view.findViewById(R.id.frag_play_voice);
    pause = (Button) view.findViewById(R.id.frag_pause_voice);
    stop = (Button) view.findViewById(R.id.frag_stop_voice);
    playerState = (TextView) view.findViewById(R.id.player_state);
    voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbartimeline);
    // The seek bar stays disabled until the player is prepared and its maximum is set to the track
    // duration in milliseconds.
    voiceSeekBar.setEnabled(false);
    playerState.setVisibility(View.GONE);

    voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Also fires for programmatic setProgress calls, so only changes made by the user seek the
        // player.
        if (b && player != null)
          player.seekTo(i);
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
    return view;
  }


  private View.OnClickListener btnClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.frag_play_voice:
          // Play works only when no player exists, so pressing it during playback or pause does
          // nothing; resuming goes through the pause button.
          if (player == null && !TextUtils.isEmpty(voicePath)) {
            playerState.setText(getString(R.string.player_loading));
            playerState.setVisibility(View.VISIBLE);
            playAudio();
          }
          break;
        case R.id.frag_pause_voice:
          // The pause button toggles: it pauses a playing track or restarts a paused one.
          if (player != null && player.isPlaying()) {
            player.pause();
            playerState.setText(getString(R.string.player_paused));
          } else if (player != null && !player.isPlaying()) {
            player.start();
            voiceSeekBar.setProgress(player.getCurrentPosition());
            // On resume the label shows the counter without advancing it; the next tick advances
            // it.
            playerState.setText(String.format("%s ( %s )",
                getString(R.string.player_playing), getDurationString(count)));
          }
          break;
        case R.id.frag_stop_voice:
          stopAudio();
          break;
      }
    }
  };

  /**
   * Tick message id; ticks recur every TIME_BETWEEN_MESSAGES milliseconds, i.e. once per second.
   */
  private static final int MSG_DO_AUDIO = 2;
  static final long TIME_BETWEEN_MESSAGES = 1000L;

  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG_DO_AUDIO) {
        // The next tick is queued before the update, so the loop keeps running until a stop path
        // removes MSG_DO_AUDIO.
        sendMessageDelayed(obtainMessage(MSG_DO_AUDIO), TIME_BETWEEN_MESSAGES);
        // update playback time and seek bar
        seekUpdation();
        // Exact equality of position and duration is a second way to end playback besides the
        // completion listener.
        if (player != null && player.getCurrentPosition() == player.getDuration())
          stopAudio();
      }
    }
  };

  public void seekUpdation() {
    if (player != null && player.isPlaying()) {
      // count is post-incremented, so right after playAudio resets it to 0 the label shows 00:00,
      // then 00:01 on the next tick; while paused it does not advance.
      playerState.setText(String.format("%s ( %s )",
          getString(R.string.player_playing), getDurationString(count++)));
      voiceSeekBar.setProgress(player.getCurrentPosition());
    }
  }

  /**
   * Releases the player if the dialog is destroyed mid-playback and removes pending tick messages.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pending ticks are removed before the player is released so no tick touches a released player
    // or detached views.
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
      // Filling the seek bar to its maximum marks the track as finished before the bar is
      // disabled.
      voiceSeekBar.setProgress(voiceSeekBar.getMax());
      voiceSeekBar.setEnabled(false);
    }
    // Runs even when the player is already null, so a stray tick is always cleared.
    mHandler.removeMessages(MSG_DO_AUDIO);
  }

  /**
   * prepare() is synchronous, so the prepared listener has already set the seek bar maximum when
   * start() runs; any failure is logged, releases the player and shows the stopped state.
   */
  private void playAudio() {
    player = new MediaPlayer();
    try {
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          stopAudio();
        }
      });
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          voiceSeekBar.setMax(player.getDuration());
          voiceSeekBar.setEnabled(true);
          playerState.setText(getString(R.string.player_playing));
          seekUpdation();
        }
      });
      player.setDataSource(voicePath);
      player.prepare();

      player.start();
      // The counter is reset after start so each new playback counts from zero.
      count = 0;
      Message msg = mHandler.obtainMessage(MSG_DO_AUDIO);
      // Starts the tick loop; handleMessage then reschedules itself.
      mHandler.sendMessage(msg);

    } catch (Exception e) {
      e.printStackTrace();
      mHandler.removeMessages(MSG_DO_AUDIO);
      player.release();
      player = null;
      playerState.setText(getString(R.string.player_stopped));
    }
  }

  /**
   * Hours are dropped by % 3600: 3725 seconds gives minutes (3725 % 3600) / 60 = 2 and seconds
   * 3725 % 60 = 5, shown as "02:05".
   */
  private String getDurationString(int durationInSeconds) {

    int minutes = durationInSeconds % 3600 / 60;
    int seconds = durationInSeconds % 60;
    return String.format("%s:%s",
        twoDigitString(minutes),
        twoDigitString(seconds));
  }

  /**
   * Pads single digits, e.g. 7 becomes "07" and 0 becomes "00"; both callers pass values below 60,
   * so two digits always suffice.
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

}
