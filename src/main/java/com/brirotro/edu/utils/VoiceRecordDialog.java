/*
 * Records a voice note from the microphone into a 3GP file in the app's external cache directory,
 * lets the user play it back, and passes its path to a listener on Save. The constructor that
 * takes a file path instead opens an existing file for playback only. onCreate builds the layout
 * at once in playback mode, but in record mode only after the audio permission is granted, and
 * dismisses if it is denied. The record and play icons keep their on/off state in view tags, 0 for
 * idle and 1 for active, and one Handler drives a one-second recording clock and a 100 ms player
 * ticker. onStop removes pending ticks, cancels the pulse and releases the recorder and player.
 */
package com.brirotro.edu.utils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.skipsschool.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecordDialog extends AlertDialog {

    private ImageView recordIcon, playIcon;
    private TextView recordStatusText, playerTimeText;
    private View animatedBackground;
    private View recordContainer, playerContainer;
    private View cancelButton, saveButton;
    private AppCompatSeekBar seekBar;
    /**
     * Non-null only from the start of a recording until stopRecording or onStop releases it.
     */
    private MediaRecorder recorder = null;
    /**
     * Created in buildLayout, so it is still null if the dialog stops before the layout is built.
     */
    private Handler handler;
    private Context context;
    /**
     * The new recording's file in record mode, or the given file in playback mode.
     */
    private String outputPath = null;
    private boolean isPlaybackMode;
    private String title;
    /**
     * Wall-clock milliseconds; the recording clock shows their difference.
     */
    private long startTime, currentTime;
    private Runnable recordTicker, playerTicker;
    private OnRecordingSavedListener listener;
    private ObjectAnimator pulseAnimator;
    private MediaPlayer mediaPlayer = null;
    /**
     * Cleared by stopRecording so that recordTicker stops rescheduling itself.
     */
    private boolean isRecording = false;

    public VoiceRecordDialog(Context context, OnRecordingSavedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        isPlaybackMode = false;
        // Back presses and outside taps do not close the recording dialog.
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isPlaybackMode) {
            buildLayout();
        } else {
            // The context must be an AppCompatActivity or this cast throws; the views stay unbuilt
            // until the permission callback runs.
            Dexter.withActivity((AppCompatActivity) context)
                    .withPermission(Manifest.permission.RECORD_AUDIO)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            buildLayout();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(context, "Audio permission is needed to attach " +
                                    "Voice Notes!", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system permission prompt without showing a
                            // rationale first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing null removes every pending callback, both tickers included.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (pulseAnimator != null)
            pulseAnimator.cancel();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Save is made INVISIBLE rather than GONE, so it keeps its place in the layout while hidden.
     */
    private void resetToRecordState() {
        recordContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.GONE);
        recordStatusText.setText("Tap on the button to start recording");
        saveButton.setVisibility(View.INVISIBLE);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stopRecording() {
        // Jumping to play time 0 puts the scale back to 1 before cancelling, because cancel leaves
        // the view at whatever scale it had reached.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.setCurrentPlayTime(0);
            pulseAnimator.cancel();
        }

        //Stop Recording Timer
        handler.removeCallbacks(recordTicker);
        isRecording = false;

        // Without a recorder there is nothing to stop; the timer and the animation are already
        // halted above.
        if (recorder == null)
            return;

        //stopping recorder
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example on a stop right after start. The file is then deleted and the dialog returns
            // to the record screen.
            recorder.stop();
            Toast.makeText(context, "Recording completed!", Toast.LENGTH_SHORT).show();
            //after stopping the recorder, prepare playback of the recorded file
            preparePlayback();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            if (new File(outputPath).exists())
                new File(outputPath).delete();
            resetToRecordState();
        }
        // Runs after both outcomes; tag 0 makes the next tap on the record icon start a new
        // recording.
        recorder.release();
        recorder = null;
        recordIcon.setTag(0);
    }

    /**
     * prepare() is synchronous, so the duration is known at once and the seek bar range can be set
     * in milliseconds.
     */
    private void preparePlayback() {
        recordContainer.setVisibility(View.GONE);
        playerContainer.setVisibility(View.VISIBLE);
        if (!isPlaybackMode)
            saveButton.setVisibility(View.VISIBLE);

        //Create mediaPlayer for playback
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(outputPath);
            mediaPlayer.prepare();
            // Pausing at the end keeps this player instance, so the next play tap takes the resume
            // branch and calls start() on it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.pause();
                    playIcon.setImageResource(R.drawable.ic_play_24dp);
                    playIcon.setTag(0);
                }
            });
            playIcon.setImageResource(R.drawable.ic_play_24dp);
            playIcon.setTag(0);
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setProgress(0);
            // Shows 00:00, since 0 ms is 0 minutes and 0 seconds.
            playerTimeText.setText(String.format("%02d:%02d",
                    (0 / 1000) / 60, (0 / 1000) % 60));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            // In record mode a failure goes back to recording; in playback mode there is nothing
            // to record, so the dialog closes.
            if (!isPlaybackMode)
                resetToRecordState();
            else dismiss();
        }
    }

    private void buildLayout() {
        setContentView(R.layout.custom_dialog_voice_record);
        recordContainer = findViewById(R.id.containerRecorder);
        playerContainer = findViewById(R.id.containerPlayer);

        //Build Recorder
        animatedBackground = findViewById(R.id.viewAnimatedBG);
        // Built once per layout and started only while recording.
        pulseAnimator = createPulseAnimator(animatedBackground);
        recordStatusText = findViewById(R.id.tvRecord);
        recordIcon = findViewById(R.id.ivRecord);
        recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If not recording yet
                if (view.getTag() == null || (int) view.getTag() == 0) {
                    //To handle accidental stopping
                    if (recorder != null) {
                        //stop recording
                        stopRecording();
                    } else {
                        //Build file path
                        outputPath = context.getExternalCacheDir().getAbsolutePath();
                        // The file name carries a yyyyMMdd_HHmmss timestamp; Locale.ENGLISH keeps
                        // its digits ASCII whatever the device locale.
                        outputPath += "/VoiceNoteRecord_" +
                                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) +
                                ".3gp";

                        // MediaRecorder needs this order: audio source, then output format, then
                        // output file and encoder, all before prepare().
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setOutputFile(outputPath);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                        // On failure the recorder is released and the UI stays out of the
                        // recording state.
                        try {
                            recorder.prepare();
                            recorder.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            recorder.release();
                            recorder = null;
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //Start animation and timer
                        if (pulseAnimator != null && !pulseAnimator.isRunning())
                            pulseAnimator.start();
                        // Both times start out equal, so the first tick shows 00:00.
                        startTime = currentTime = System.currentTimeMillis();
                        isRecording = true;
                        // post runs the first tick right away, and the ticker then reposts itself
                        // every second.
                        handler.post(recordTicker);

                        // Tag 1 sends the next tap to stopRecording.
                        recordIcon.setTag(1);
                    }
                } else {
                    //stop recording
                    stopRecording();
                }
            }
        });
        cancelButton = findViewById(R.id.btnCancel);
        saveButton = findViewById(R.id.btnSave);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceRecordDialog.this.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the path only if one was set; the dialog closes either way.
                if (outputPath != null)
                    listener.onRecordingSaved(outputPath);
                VoiceRecordDialog.this.dismiss();
            }
        });

        //Build player

        seekBar = findViewById(R.id.appCompatSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. The ticker's own setProgress calls arrive with
                // fromUser false and would otherwise seek back into the track every 100 ms.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    // Progress is in milliseconds: 75500 becomes 75 seconds, shown as 01:15.
                    long timeElapsed = progress / 1000;
                    playerTimeText.setText(String.format("%02d:%02d",
                            timeElapsed / 60, timeElapsed % 60));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playerTimeText = findViewById(R.id.tvPlayerTime);
        playIcon = findViewById(R.id.ivPlay);
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() == null || (int) view.getTag() == 0) {
                    // A paused, prepared player is resumed where it stopped; otherwise a new
                    // player opens outputPath and plays from the start.
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        //restart playback
                        handler.post(playerTicker);
                        mediaPlayer.start();
                    } else {
                        //play from start
                        mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(outputPath);
                            mediaPlayer.prepare();
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mediaPlayer.pause();
                                    playIcon.setImageResource(R.drawable.ic_play_24dp);
                                    playIcon.setTag(0);
                                }
                            });
                            mediaPlayer.start();
                            seekBar.setMax(mediaPlayer.getDuration());
                            handler.post(playerTicker);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ((ImageView) view).setImageResource(R.drawable.ic_pause_24dp);
                    // Tag 1 makes the next tap pause.
                    view.setTag(1);
                } else {
                    mediaPlayer.pause();
                    ((ImageView) view).setImageResource(R.drawable.ic_play_24dp);
                    view.setTag(0);
                }
            }
        });
        findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the recording and returns to the record screen, which also releases the
                // player.
                if (new File(outputPath).exists())
                    new File(outputPath).delete();
                resetToRecordState();
            }
        });

        // The Handler is bound to the Looper of the thread that runs buildLayout, and both tickers
        // run there.
        handler = new Handler();
        recordTicker = new Runnable() {
            @Override
            public void run() {
                currentTime = System.currentTimeMillis();
                // Whole seconds elapsed, split into minutes and seconds: 125400 ms gives 125 s,
                // shown as Recording.. 02:05.
                long timeElapsed = (currentTime - startTime) / 1000;
                recordStatusText.setText(String.format("Recording.. %02d:%02d",
                        timeElapsed / 60, timeElapsed % 60));
                // Stops rescheduling once isRecording is false; stopRecording also removes any
                // tick already queued.
                if (isRecording)
                    handler.postDelayed(this, 1000);
            }
        };
        playerTicker = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    long timeElapsed = mediaPlayer.getCurrentPosition() / 1000;
                    playerTimeText.setText(String.format("%02d:%02d",
                            timeElapsed / 60, timeElapsed % 60));
                }
                // Reposts every 100 ms whether or not anything is playing, until onStop removes
                // it.
                handler.postDelayed(this, 100);
            }
        };

        //Set initial state
        if (!isPlaybackMode)
            resetToRecordState();
        else {
            // Playback mode hides Delete, Save and Cancel; this dialog is cancellable, so the back
            // key closes it.
            findViewById(R.id.ivDelete).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            preparePlayback();
        }
    }

    /**
     * Playback-only mode for an existing file; no permission is requested.
     */
    public VoiceRecordDialog(Context context, String filePath, String dialogTitle) {
        super(context);
        this.context = context;
        title = dialogTitle;
        isPlaybackMode = true;
        outputPath = filePath;
        this.setCancelable(true);

    }

    /**
     * Five scale keyframes, 1, 1.3, 1, 1 and 1, are evenly spaced over a 700 ms cycle. The view
     * swells and shrinks in the first half and rests in the second, with the interpolator easing
     * the whole cycle. It repeats until cancelled.
     */
    public ObjectAnimator createPulseAnimator(View viewToAnimate) {
        // pulse the view's scale
        PropertyValuesHolder animationXHolder;
        PropertyValuesHolder animationYHolder;
        animationXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X,
                1, 1.3f, 1, 1, 1);
        animationYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y,
                1, 1.3f, 1, 1, 1);
        ObjectAnimator temp = ObjectAnimator.ofPropertyValuesHolder(viewToAnimate, animationXHolder, animationYHolder);
        temp.setRepeatCount(ObjectAnimator.INFINITE);
        temp.setInterpolator(new AccelerateDecelerateInterpolator());
        temp.setDuration(700);
        return temp;
    }

    /**
     * Called from Save with the recorded file's path.
     */
    public interface OnRecordingSavedListener {
        void onRecordingSaved(String filePath);
    }
}
