/*
 * Plays one looping sound through SoundManager and stops it on request. Both static helpers, play
 * and stop, send a start command to this service. onStartCommand plays when START_PLAY is set,
 * replacing any different current sound; otherwise it stops playback and the service. The current
 * sound is kept in a static field, so it outlives a single service instance.
 */
package com.priravik.driver.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.service.SoundManager;

public class PlaySoundService extends Service {

    private SoundManager soundManager = null;
    private static SoundEvent currentSound = null;

    private void stopSound() {
        if (currentSound != null && soundManager != null)
            soundManager.stop(currentSound);
        currentSound = null;
        stopSelf();
    }

    public static void stop(Context c) {
        Intent i = new Intent(c, PlaySoundService.class);
        c.startService(i);
    }

    public static void play(Context c, SoundEvent sound) {
        final Intent i = new Intent(c, PlaySoundService.class);
        i.putExtra("START_PLAY", true);
        i.putExtra("EXTRA_SOUND_ID", sound);
        c.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        soundManager = SoundManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is treated as a stop request.
        if (intent == null) {
            stopSound();
            return START_NOT_STICKY;
        }

        boolean isPlay = intent.getBooleanExtra("START_PLAY", false);
        SoundEvent event = (SoundEvent)intent.getSerializableExtra("EXTRA_SOUND_ID");

        if (isPlay) {
            // Requesting the sound that is already current does nothing, so the loop is not
            // restarted.
            if (currentSound != event) {
                if (currentSound != null) soundManager.stop(currentSound);
                currentSound = event;
                soundManager.play(currentSound, true);
            }
        } else {
            stopSound();
        }

        return START_NOT_STICKY;
    }
}
