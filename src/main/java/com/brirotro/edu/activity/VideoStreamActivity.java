/*
 * Streams one video into a full-screen SurfaceView and lets the user control it through a
 * MediaController. Creating the surface launches PlaybackLoader, which builds a fresh MediaPlayer
 * on the UI thread, then sets its source and prepares it in the background. Back on the UI thread,
 * onPostExecute maps its status code to an error message. Playback starts only after both the
 * prepared callback and a valid video-size callback have arrived, in either order. Pausing or
 * destroying the activity releases the player and resets the shared flags, so the next surface
 * creation loads everything again.
 */
package com.brirotro.edu.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

/**
 * Acts as its own player listener, surface callback and MediaPlayerControl, so every control
 * request goes straight to the current mediaPlayer field.
 */
public class VideoStreamActivity extends BaseAppCompatActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {

    /**
     * mediaPlayer is replaced on each load and set to null on release, so every member that uses
     * it depends on a load having run.
     */
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    /**
     * videoSizeKnown and prepared are the two gates for startVideoPlayback; whichever callback
     * arrives second starts playback.
     */
    private boolean videoSizeKnown = false;
    private boolean prepared = false;
    private MediaController mediaController;
    private TextView noRecordTextView;
    private Handler handler = new Handler();
    /**
     * Last percentage from onBufferingUpdate, reported to the controller's progress bar.
     */
    private int bufferPercent = 0;

    /**
     * Registers the surface callback before anything else, because loading only begins once
     * surfaceCreated fires. The loading dialog stays up until onPrepared or an error branch in
     * onPostExecute dismisses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_stream);

        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The controller is anchored to the main container but gets no player until onPrepared, so
        // it cannot act on a player that is still preparing.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(findViewById(R.id.exam_mainContainer));

        // Show Progress dialog
        loadingDialog.show();
    }

    // Stay full screen when the configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Pausing and seeking in both directions are always allowed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    /**
     * These control methods delegate to mediaPlayer when a load has created it.
     */
    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Always reports session 0.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null) mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

    /**
     * While the controller is showing, the back press is consumed and the activity stays open; it
     * closes only when the controller is hidden or null.
     */
    @Override
    public void onBackPressed() {
        if (mediaController != null && !mediaController.isShowing()) {
            super.onBackPressed();
        }
    }

    /**
     * Releases the player and then clears the prepared and size flags. When the surface is created
     * again, the prepared check in surfaceCreated fails and a new load begins.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releaseMediaPlayer();
        resetVideoState();
    }

    /**
     * Same release and reset as onPause, so the player is freed even if onPause was skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        resetVideoState();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.d("MediaPlayerDemo", "onBufferingUpdate percent:" + percent);
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("MediaPlayerDemo", "onCompletion called");
    }

    /**
     * Dismisses the loading dialog, hides the error text and marks the player prepared. It then
     * attaches the controller, which shows with timeout 0, staying visible until hidden.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d("MediaPlayerDemo", "onPrepared called");

        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        noRecordTextView.setVisibility(View.GONE);

        prepared = true;

        mediaController.setMediaPlayer(VideoStreamActivity.this);

        // Posting defers enabling and showing the controller to the handler's next pass, after
        // this callback has returned.
        handler.post(new Runnable() {

            public void run() {
                mediaController.setEnabled(true);
                mediaController.show(0);
            }
        });

        // Tapping the container toggles the controller, but only once a player exists and has been
        // prepared.
        findViewById(R.id.exam_mainContainer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (prepared && mediaController != null && mediaPlayer != null) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show(0);
                    }
                }
            }
        });

        // Starts playback here only if the size callback has already arrived; otherwise
        // onVideoSizeChanged will start it.
        if (prepared && videoSizeKnown) {
            startVideoPlayback();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
        Log.v("MediaPlayerDemo", "onVideoSizeChanged called");
        // A zero dimension is rejected, leaving videoSizeKnown false, so that report can never
        // start playback.
        if (width == 0 || height == 0) {
            Log.e("MediaPlayerDemo", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        videoSizeKnown = true;
        videoWidth = width;
        videoHeight = height;
        if (prepared && videoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Log.d("MediaPlayerDemo", "surfaceChanged called");

    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d("MediaPlayerDemo", "surfaceDestroyed called");
    }

    /**
     * If the surface returns while the player is still prepared, it resumes playback. Otherwise it
     * starts a load, unless a loader is already running, so repeated surface creation does not
     * start two loads.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("MediaPlayerDemo", "surfaceCreated called");

        if (prepared) {
            mediaPlayer.start();
        } else {
            if (playbackLoader == null || playbackLoader.getStatus() != AsyncTask.Status.RUNNING) {
                playbackLoader = new PlaybackLoader();
                playbackLoader.execute();
            }

        }

    }

    private PlaybackLoader playbackLoader;

    /**
     * Background loader whose status field carries the outcome to onPostExecute: 0 success, 1
     * empty URL, 2 no network, -1 any exception.
     */
    private class PlaybackLoader extends AsyncTask<Void, Void, Void> {

        int status = 0;
        MediaPlayer player;

        @Override
        protected Void doInBackground(Void... params) {

            // Clears the prepared and size flags before preparing, so stale values from an earlier
            // load cannot trigger startVideoPlayback.
            resetVideoState();
            try {

                // Set the path from where you want to get data.
                videoUrl = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";

                // An empty URL ends the task with status 1 and never touches the player.
                if (TextUtils.isEmpty(videoUrl)) {
                    status = 1;
                    return null;
                }

                // Without a network the task ends with status 2 before any data source is set.
                if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
                    status = 2;
                    return null;
                }

                // Play video
                player.setDataSource(videoUrl);
                // prepare() blocks this worker thread rather than the UI thread. Any failure in
                // setDataSource or prepare lands in the catch as status -1.
                player.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so mediaPlayer exists and has all its
            // listeners registered before the worker touches it.
            mediaPlayer = player = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            // Listen for when the video is buffered for streaming.
            mediaPlayer.setOnBufferingUpdateListener(VideoStreamActivity.this);

            mediaPlayer.setOnCompletionListener(VideoStreamActivity.this);
            mediaPlayer.setOnPreparedListener(VideoStreamActivity.this);
            mediaPlayer.setOnVideoSizeChangedListener(VideoStreamActivity.this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (player != mediaPlayer) {
                // The screen came back while this stale load ran: load again for the new surface.
                if (mediaPlayer == null && surfaceHolder.getSurface().isValid()) {
                    playbackLoader = new PlaybackLoader();
                    playbackLoader.execute();
                }
                return;
            }

            // Status -1 and 2 hide the surface and show the error text in its place. Status 1
            // shows only a toast and leaves the loading dialog open; status 0 does nothing here,
            // since onPrepared handles success.
            switch (status) {
                case -1:
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    noRecordTextView.setText("Oops! No Internet Connection or Video not found on server!");
                    noRecordTextView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.GONE);
                    break;

                case 0:
                    break;

                case 1:
                    Toast.makeText(VideoStreamActivity.this, "Please edit MediaPlayerDemo_Video Activity, and set the path variable to your media file URL.", Toast.LENGTH_LONG).show();
                    break;

                case 2:
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    noRecordTextView.setText(getString(R.string.no_record_tv_no_connection));
                    noRecordTextView.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Resets the size and prepared flags so playback needs a fresh pair of callbacks.
     */
    private void resetVideoState() {

        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        videoSizeKnown = false;
    }

    /**
     * Releases the native player and nulls the field so the release happens only once.
     */
    private void releaseMediaPlayer() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Sizes the surface buffer to the reported video dimensions before starting, so frames are
     * drawn at the video's own pixel size.
     */
    private void startVideoPlayback() {
        Log.v("MediaPlayerDemo", "startVideoPlayback");
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        mediaPlayer.start();
    }

}
