/*
 * Bound service that streams audio from a URL through one MediaPlayer and reports playback to a
 * screen callback. A client binds, gets the service from LocalBinder, sets a callback and calls
 * load. The player prepares asynchronously, and onPrepared marks it prepared and starts playback
 * through play. While it plays, a handler loop reports position and duration about once a second.
 * Every callback is posted to the UI thread, and unbinding or destroying the service releases the
 * player and drops the callback.
 */
package com.priravik.driver.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.priravik.driver.app.ScreenCallbacks;

import java.lang.ref.WeakReference;

import ru.priravik.tools.UiThread;

public class AudioPlayer extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    public class LocalBinder extends Binder {
        public AudioPlayer getService() {
            return AudioPlayer.this;
        }
    }

    /**
     * True only from onPrepared until the next load, stop or release.
     */
    private boolean prepared = false;

    /**
     * Returns null when no callback was set or its referent has been collected, so every caller
     * checks for null before posting.
     */
    public ScreenCallbacks getCallback() {
        return callbackRef == null ? null : callbackRef.get();
    }

    /**
     * Stored through a WeakReference, so the service does not keep the callback reachable.
     */
    public void setCallback(ScreenCallbacks callback) {
        this.callbackRef = new WeakReference<ScreenCallbacks>(callback);
    }

    /**
     * Set to null by release; onBind, onDestroy and onUnbind check for null before using it.
     */
    private MediaPlayer player = new MediaPlayer();

    /**
     * Created with no Looper argument, so it runs the progress loop on the looper of the thread
     * that constructs the service.
     */
    private final Handler handler = new Handler();

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Reports only while the player is playing, but always re-schedules the runnable 1000 ms
     * ahead, so the loop keeps ticking while paused until seek, onDestroy or onUnbind removes it.
     */
    private void updateProgress() {
        if (player.isPlaying()) {
            final ScreenCallbacks callback = getCallback();
            if (callback != null) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read when the UI thread runs this, not when it was posted; release may
                        // have nulled the player by then, so 0 is reported instead.
                        int offset = player == null ? 0 : player.getCurrentPosition();
                        // duration is the value last captured by play.
                        callback.onPlaybackProgress(offset, duration);
                    }
                });
            }
        }
        // Removing before posting keeps this path from queuing a second copy next to an earlier
        // one.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 1000);
    }

    public void seek(int percent) {
        handler.removeCallbacks(progressRunnable);
        // Divides before multiplying, in milliseconds: a duration of 250000 and 40 percent give
        // 2500 * 40 = 100000. Any duration under 100 ms gives offset 0.
        int offset = (duration / 100) * percent;
        player.seekTo(offset);
        // Reports the new position at once and restarts the loop removed above.
        updateProgress();
    }

    public IBinder onBind(Intent intent) {
        if (player != null) {
            // Returns the player to the idle state, so each new binding starts without a data
            // source.
            player.reset();
        }
        return new LocalBinder();
    }

    public void load(String urlString) {
        // setDataSource needs the idle state that reset gives, even when a track was playing.
        player.reset();
        prepared = false;
        if (!player.isPlaying()) {
            try {
                player.setDataSource(urlString);
                player.prepareAsync();
            } catch (Exception e) {
                // A failing setDataSource or prepareAsync is reported through the same callback
                // path as a player error.
                onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    private int duration;

    public void play() {
        // Cached for the progress reports; it is only valid once the player is prepared, which is
        // why onPrepared calls play.
        duration = player.getDuration();
        if (!player.isPlaying()) {
            player.start();
            // Starts the once-a-second progress loop.
            updateProgress();
            final ScreenCallbacks callback = getCallback();
            if (callback != null) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPlaybackStarted();
                    }
                });
            }
        }
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            final ScreenCallbacks callback = getCallback();
            if (callback != null) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPlaybackStopped();
                    }
                });
            }
        }
    }

    public void stop() {
        if (player.isPlaying()) {
            player.stop();
        }
        // Resets even when nothing was playing, and sends the stopped callback in either case.
        player.reset();
        prepared = false;
        final ScreenCallbacks callback = getCallback();
        if (callback != null) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackStopped();
                }
            });
        }
    }

    public void release() {
        if (player.isPlaying()) {
            player.stop();
        }
        // After this the service has no player and cannot load or play again.
        player.release();
        player = null;
        prepared = false;
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int i) {
        final ScreenCallbacks callback = getCallback();
        if (callback != null) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    // i is the buffered percentage that MediaPlayer passes in.
                    callback.onBufferingProgress(i);
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // pause sends onPlaybackStopped only if the player still reports playing;
        // onPlaybackCompleted is sent whenever a callback is set.
        pause();
        final ScreenCallbacks callback = getCallback();
        if (callback != null) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackCompleted();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        // The service is the listener for all four player events; onPrepared is what starts
        // playback after load.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player is already null if release ran earlier.
        if (player != null) {
            release();
        }
        callbackRef = null;
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        final ScreenCallbacks callback = getCallback();
        if (callback != null) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackError();
                }
            });
        }
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Playback starts automatically as soon as preparation finishes.
        play();
    }

    private WeakReference<ScreenCallbacks> callbackRef;

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the player and stops the progress loop when the client unbinds.
        if (player != null) {
            release();
        }
        callbackRef = null;
        handler.removeCallbacks(progressRunnable);
        return super.onUnbind(intent);
    }
}
