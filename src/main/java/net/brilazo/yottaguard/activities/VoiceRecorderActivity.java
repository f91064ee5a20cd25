/*
 * Records microphone audio into a file made by MediaUtils, or plays back an existing file,
 * depending on the VOICE_OPERATION_MODE extra (500 records, 600 plays). After the RECORD_AUDIO
 * permission is confirmed, proceedVoiceOperation posts a delayed start message to mHandler. The
 * same handler then posts one-second ticks that update the elapsed label from the shared count
 * field. recorder, player, isplaying and voicePath are shared by every start, stop, delete and
 * cancel path, and the buttons are enabled or disabled to match the current state. Saving returns
 * VOICE_PATH with RESULT_OK, a failed stop returns result code 2000, and cancelling a recording
 * deletes its file.
 */
package net.brilazo.yottaguard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.PermissionUtils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class VoiceRecorderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes handled by mHandler: one-second ticks for recording and playback, plus the
     * delayed starts.
     */
    private static final int MSG_DO_RECORD = 1;
    private static final int MSG_DO_AUDIO = 2;
    private static final int MSG_START_RECORD = 3;
    private static final int MSG_START_PLAYING = 4;
    static final long TIME_BETWEEN_MESSAGES = 1000;

    private Button stopRecord, deleteRecord, playrecord;
    private TextView recordElapse;
    /**
     * Set from the intent in proceedVoiceOperation; cancelActivity uses it to decide whether to
     * delete the file.
     */
    private int opmode;
    private boolean isFirsttime;
    /**
     * Elapsed seconds shown in the label; reset to 0 whenever recording or playback starts or
     * stops.
     */
    private int count = 1;
    private Context mContext;
    private static final String TAG = VoiceRecorderActivity.class.getSimpleName();
    private String voicePath;
    private File voiceFile;

    // For record
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * Indexes output_formats, so 0 selects MPEG_4.
     */
    private int currentFormat = 0;
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.OutputFormat.THREE_GPP };
    private boolean isplaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        getSupportActionBar().setTitle(R.string.audio_recorder);

            // Create a file to store Voice Record
            voiceFile = MediaUtils.createFile(VoiceRecorderActivity.this, 2);

            mContext = this;

            setUpUi();
            // Guards proceedVoiceOperation so its start message is posted only once, whether it is
            // reached here or from the permission callback.
            isFirsttime = true;

            if (Build.VERSION.SDK_INT >= 23) { // Check for Record Audio Permission

                if (PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Permission is Granted, Proceed further

                    proceedVoiceOperation();

                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {

                    // The dialog cannot be cancelled, so the permission request with code 103 is
                    // made only after the user taps the button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(VoiceRecorderActivity.this);
                    builder.setMessage(R.string.permission_record_audio);

                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                } else {

                    // Permission is not Granted, Requesting Permission dialog to the user
                    requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                }
            } else {
                // Marshmallow is not Installed on the Device, Permission is automatically Granted
                proceedVoiceOperation();
            }
    }

    private void setUpUi() {

        stopRecord = (Button) findViewById(R.id.stop_record);
        deleteRecord = (Button) findViewById(R.id.delete_record);
        recordElapse = (TextView) findViewById(R.id.record_count);
        playrecord = (Button) findViewById(R.id.play_rec);

        stopRecord.setOnClickListener(this);
        deleteRecord.setOnClickListener(this);
        playrecord.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.voice_recorder_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            cancelActivity();

        }
        else if (item.getItemId() == R.id.save_record) {

            saveVoice();

        }
        else if (item.getItemId() == R.id.cancle_record) {

            cancelActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_voice_toolbar;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_voice_record_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void proceedVoiceOperation() {

        // A missing extra defaults to 500, so the screen records unless playback is explicitly
        // requested.
        opmode = getIntent().getIntExtra("VOICE_OPERATION_MODE", 500);

        if (isFirsttime) {
            YLog.i(TAG, "Mode  :: " + opmode);

            isFirsttime = false;

            // 500: record a new voice, 600: play an existing one
            if (opmode == 500) {

                Message startMsg = mHandler.obtainMessage(MSG_START_RECORD);
                mHandler.sendMessageDelayed(startMsg, 500);

            } else if (opmode == 600) {

                voicePath = getIntent().getStringExtra("VOICE_PATH");

                Message startPlay = mHandler.obtainMessage(MSG_START_PLAYING);
                // Playback starts after one second. Delete is disabled because the file belongs to
                // the caller in this mode.
                mHandler.sendMessageDelayed(startPlay, 1000);
                deleteRecord.setEnabled(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the foreground always releases the recorder and player. Each stop method also
        // removes its pending tick messages, so no ticks run while paused.
        if (recorder != null) {
            stopRecording();
        }

        if (player != null) {

            stopAudio();
        }
    }

    private void startRecording() {

        stopRecord.setEnabled(true);
        playrecord.setEnabled(false);
        deleteRecord.setEnabled(false);

        // MediaRecorder needs its source, then output format, then encoder, and the output file
        // set before prepare; this order follows that state machine. Here that gives mono AAC at
        // 44.1 kHz and 96 kbps.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);

        // voicePath now names the file being written, so later play, save and delete all act on
        // it.
        voicePath = voiceFile.getAbsolutePath();
        recorder.setOutputFile(voicePath);

        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        try {
            count = 0;
            recorder.prepare();
            getMaxAmplitude();

            recorder.start();

            // The first tick is sent at once, so the label shows 00:00 straight away and counts up
            // each second.
            Message firstTick = mHandler.obtainMessage(MSG_DO_RECORD);
            mHandler.sendMessage(firstTick);

        } catch (IllegalStateException e) {

            // On a failed prepare or start, stopRecording is tried so the recorder is released and
            // the buttons are reset.
            YLog.e(TAG, "startRecording():: " + e.getMessage());
            stopRecording();

        } catch (IOException e) {

            YLog.e(TAG, "startRecording():: " + e.getMessage());
            stopRecording();
        }
    }


    private void stopRecording() {

        try {
            if (recorder != null) {
                // stop, then reset, then release, before the reference is cleared; removing
                // MSG_DO_RECORD stops the elapsed counter.
                recorder.stop();
                recorder.reset();
                recorder.release();
                mHandler.removeMessages(MSG_DO_RECORD);
                count = 0;
                recorder = null;
                deleteRecord.setEnabled(true);
                stopRecord.setEnabled(false);
                playrecord.setEnabled(true);
                deleteRecord.setEnabled(true);
            }
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start almost at once. That case discards the file and
            // leaves the screen.
            throwFailCaseAndQuit();
        }
    }
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {

            Toast.makeText(VoiceRecorderActivity.this.mContext, "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();


        }
    };
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {

            Toast.makeText(VoiceRecorderActivity.this.mContext, "Warning: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_DO_RECORD:

                    // Shows count and then increments it. The next tick is posted before the limit
                    // check, so stopRecording's removeMessages cancels that tick when the limit is
                    // hit. Example: on the tick that displays 02:59, count becomes 180 and
                    // recording stops.
                    recordElapse.setText(getDurationString(count++));
                    Message nextRecordTick = obtainMessage(MSG_DO_RECORD);
                    sendMessageDelayed(nextRecordTick, TIME_BETWEEN_MESSAGES);

                    // Stop automatically after three minutes
                    if (count == 180) {
                        saveAndStopRecording();
                    }
                    break;
                case MSG_START_RECORD:
                    startRecording();
                    break;
                case MSG_START_PLAYING:

                    playAudio();
                    break;
                case MSG_DO_AUDIO:

                    recordElapse.setText(getDurationString(count++));
                    Message nextPlayTick = obtainMessage(MSG_DO_AUDIO);
                    sendMessageDelayed(nextPlayTick, TIME_BETWEEN_MESSAGES);

                    if (player != null) {
                        // Besides the completion listener, playback is also stopped when the
                        // reported position has reached the duration.
                        if (player.getCurrentPosition() == player.getDuration()) {
                            stopAudio();
                        }
                    }
            }
        }
    };
    private int getMaxAmplitude() {
        int result = 0;

        if (recorder != null) {
            result = recorder.getMaxAmplitude() / 20;
        }
        return result;
    }
    private void stopAudio() {

        // Does nothing unless playback is active, so repeated calls from the completion listener,
        // onPause and cancel do no harm.
        if (isplaying && player != null) {
            YLog.i(TAG, "stopAudio");
            isplaying = false;
            player.stop();
            player.reset();
            player.release();
            player = null;
            mHandler.removeMessages(MSG_DO_AUDIO);
            count = 0;
            recorder = null;
            deleteRecord.setEnabled(true);
            stopRecord.setEnabled(true);
        }
    }
    private void playAudio() {

        // isplaying is set before anything can fail, so the stopAudio in the catch below really
        // releases a player that was half set up.
        isplaying = true;
        stopRecord.setEnabled(true);
        deleteRecord.setEnabled(false);
        count = 0;
        try {
            // Any earlier player is released first, so at most one MediaPlayer exists at a time.
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }

            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    YLog.i(TAG, "player.setOnCompletionListener");
                    stopAudio();
                    mHandler.removeMessages(MSG_DO_AUDIO);
                }
            });

            player.setDataSource(voicePath);
            // prepare runs synchronously, so start can follow straight after.
            player.prepare();
            player.start();

            Message firstTick = mHandler.obtainMessage(MSG_DO_AUDIO);
            mHandler.sendMessage(firstTick);

        } catch (IllegalArgumentException| SecurityException| IllegalStateException| IOException e) {

            YLog.e(TAG, "playAudio() :: " + e.getMessage());
            stopAudio();
        }
    }
    private void throwFailCaseAndQuit() {
        // The recorder's state is unknown after a failed stop, so it is only released and its ticks
        // removed. The partial file is deleted and result code 2000 tells the caller that
        // recording failed.
        recorder.release();
        mHandler.removeMessages(MSG_DO_RECORD);
        recorder = null;
        deleteRecord(false);
        setResult(YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED);
        finish();
    }
    private void deleteRecord(boolean showToast) {

        // Acts only when the file exists. Clearing voicePath afterwards makes the play button do
        // nothing until a new recording is made. Before the recording starts, the new file is it.
        File deleteFile = voicePath == null ? voiceFile : new File(voicePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
            voicePath = "";

            deleteRecord.setEnabled(false);
            recordElapse.setText("0 Sec");
            if (showToast) {
                Toast.makeText(VoiceRecorderActivity.this.mContext,
                        getString(R.string.audio_delete_alert),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }
    public void saveVoice() {

        // The recorder is stopped first so the file is finished before its path is returned. In
        // playback mode recorder is null, so stopRecording does nothing and the original
        // VOICE_PATH is returned unchanged.
        saveAndStopRecording();

                Intent i = new Intent();
                i.putExtra("VOICE_PATH", voicePath);
                setResult(RESULT_OK, i);
                finish();
    }
    private void saveAndStopRecording() {

        stopRecording();
    }
    private void showAlert() {
        // Asks for confirmation before the current recording is discarded. OK deletes it, creates
        // a fresh file and starts recording again, while Cancel keeps the existing file.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getString(R.string.new_audio_alert));
        builder.setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteRecord(false);
                        voiceFile = MediaUtils.createFile(VoiceRecorderActivity.this, 2);
                        voicePath = voiceFile.getAbsolutePath();
                        startRecording();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.save_record:
                saveVoice();
                break;
            case R.id.cancle_record:
                cancelActivity();
                break;
            // While recording with no player, this button stops and keeps the recording; in every
            // other case it only stops playback that is running.
            case R.id.stop_record:
                if (recorder != null) {
                    if (player == null) {
                        saveAndStopRecording();

                    } else {
                        if (isplaying)
                            stopAudio();
                    }
                } else {
                    if (isplaying)
                        stopAudio();
                }
                break;
            case R.id.delete_record:
                showAlert();
                break;
            case R.id.play_rec:
                // Toggles playback, but only when a recording path is still set.
                if (!isplaying) {
                    if (!TextUtils.isEmpty(voicePath))
                        playAudio();
                } else {
                    stopAudio();
                }
                break;
        }
    }
    protected void cancelActivity() {

        // In playback mode the caller's file is kept and only the player is released. The null
        // check also covers a player that exists but is not marked as playing. In record mode the
        // new file is deleted.
        if (opmode == 600) {
            if (isplaying) {
                stopAudio();
            }

            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        } else {
            deleteRecord(false);
        }
        finish();
    }
    private String getDurationString(int durationInSeconds) {

        // Hours are dropped, so only minutes within the hour and seconds are shown. Example: 75
        // gives "01:15", and 3725 gives "02:05".
        int minutes = (durationInSeconds % 3600) / 60;
        int seconds = durationInSeconds % 60;

        return String.format("%s:%s", twoDigitString(minutes),
                twoDigitString(seconds));
    }
    private String twoDigitString(int number) {

        // Pads one-digit values with a leading zero: 0 gives "00", 7 gives "07", 42 gives "42".
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 103) {

            // An empty grantResults array, which is what a cancelled request returns, is treated
            // as a denial, so the screen closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Proceed Further
                proceedVoiceOperation();

            } else {

                Toast.makeText(this, R.string.permission_voice_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
