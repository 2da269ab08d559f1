/*
 * Process-wide singleton that plays a sound for each SoundEvent through a SoundPool of at most two
 * streams. loadSounds rebuilds the pool and loads one sample per event, from a user-chosen URI in
 * AppSettings or a bundled raw resource; loadedSounds maps each sample id to a (loaded, event)
 * pair that onLoadComplete flips to loaded. play either plays once or schedules a repeating
 * TimerTask kept in scheduledTasks; playNow plays the loaded sample, vibrates if enabled, and
 * tracks the stream per event in playingStreams so stop and stopAll can silence it. throttle is
 * created only in loadSounds, so setLowVolume needs loadSounds to have run first.
 */
package com.priravik.driver.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.Pair;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver.util.VibrationHelper;
import com.priravik.driver5.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SoundManager implements SoundPool.OnLoadCompleteListener {

    private static volatile SoundManager instance;
    private final Object lock = new Object();
	
	private ConcurrentHashMap<Integer, Pair<Boolean /*loaded*/, SoundEvent>> loadedSounds;
    private ConcurrentHashMap<SoundEvent, TimerTask> scheduledTasks;
    private VibrationHelper throttle;
    private boolean lowVolume;
    private SoundPool soundPool = null;
    // Stream IDs returned by SoundPool.play, keyed by event.
    private final ConcurrentHashMap<SoundEvent, Integer> playingStreams = new ConcurrentHashMap<SoundEvent, Integer>();
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int toAudioUsage(int streamType) {
        // Maps the legacy stream type from settings to an AudioAttributes usage; any other type
        // falls back to the ringtone usage.
        switch (streamType) {
            case AudioManager.STREAM_MUSIC:
                return AudioAttributes.USAGE_MEDIA;
            case AudioManager.STREAM_ALARM:
                return AudioAttributes.USAGE_ALARM;
            case AudioManager.STREAM_NOTIFICATION:
                return AudioAttributes.USAGE_NOTIFICATION;
            default:
                return AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
        }
    }
	
	/**
	 * Linear scan comparing both pair fields; because callers pass loaded=true, a sample still
	 * loading is not found. Returns 0 when nothing matches.
	 */
	private int findSoundId(Pair<Boolean, SoundEvent> pair) {
		int id = 0;
	    for (Map.Entry<Integer, Pair<Boolean, SoundEvent>> entry : loadedSounds.entrySet()) {
	    	if (pair.equals(entry.getValue())) {
	    		id = entry.getKey();
	            break;
	        }
	    }
	    return id;
	}

    public static int getRawResId(SoundEvent event) {
        // Events not listed return 0.
        switch (event) {
            case EVENT_ALARM:
            case EVENT_ORDER_NOT_ACCEPTED:
            case EVENT_CLIENT_LATE:
            case EVENT_DRIVER_LATE:
                return R.raw.warn;
            case EVENT_MESSAGE:
                return R.raw.ericsson;
            case EVENT_STATUS_CHANGED:
            case EVENT_STATUS_CHANGE_ZONE:
                return R.raw.ringring;
            case EVENT_ORDER_ASSIGNED:
                return R.raw.sms_mario;
            case EVENT_ORDER_OFFERED:
                return R.raw.sms_mermaid_c;
            case EVENT_ORDER_NEW:
                return R.raw.tadaa_c;
        }
        return 0;
    }

	public static SoundManager getInstance() {
		// Double-checked locking; instance is volatile so a fully built object is seen by other
		// threads.
		SoundManager s = instance;
		if (s == null) {
            synchronized (SoundManager.class) {
                s = instance;
                if (s == null) {
                    instance = s = new SoundManager();
                }
            }
        }
		return s;
	}

    private SoundManager() {
        loadedSounds = new  ConcurrentHashMap<Integer, Pair<Boolean, SoundEvent>>();
        scheduledTasks = new ConcurrentHashMap<SoundEvent, TimerTask>();
        reloadSoundPool();
    }

    // Воспроизвести звук события
    private synchronized void playNow(SoundEvent event, float volume) {
    	// Returns 0 until onLoadComplete has marked the sample loaded, so a sound requested too
    	// early is silently skipped.
    	int soundId = findSoundId(new Pair<Boolean, SoundEvent>(true, event));
        if (soundId != 0 && soundPool != null) {
        	if (AppSettings.vibrate)
                throttle.vibrate();
            // Only one stream per event: the previous one is stopped before the new play.
            Integer previous = playingStreams.get(event);
            if (previous != null)
                soundPool.stop(previous); // остановить предыдущее
            int streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
            if (streamId != 0)
                playingStreams.put(event, streamId);
        }
    }
    
    public static String getSoundSetting(SoundEvent event) {
    	// Returns null for EVENT_ALARM and unlisted events, which makes loadSounds use the bundled
    	// resource.
    	switch(event) {
			case EVENT_ALARM:
				break;
			case EVENT_CLIENT_LATE:
				return AppSettings.soundClientLate;
			case EVENT_DRIVER_LATE:
				return AppSettings.soundDriverLate;
			case EVENT_MESSAGE:
				return AppSettings.soundMessage;
			case EVENT_STATUS_CHANGE_ZONE:
				return AppSettings.soundStatusChangeZone;
			case EVENT_STATUS_CHANGED:
				return AppSettings.soundStatusChanged;
			case EVENT_ORDER_NEW:
				return AppSettings.soundOrderNew;
			case EVENT_ORDER_ASSIGNED:
				return AppSettings.soundOrderAssigned;
			case EVENT_ORDER_OFFERED:
				return AppSettings.soundOrderOffered;
			case EVENT_ORDER_NOT_ACCEPTED:
				return AppSettings.soundOrderNotAccepted;

    	}
        return null;
    }

    private void reloadSoundPool() {
    	// Unloads every sample and forgets all ids and streams, since they belong to the pool
    	// being released.
    	if (loadedSounds != null) {
    		for (Map.Entry<Integer, Pair<Boolean, SoundEvent>> entry : loadedSounds.entrySet()) {
    			if (entry.getKey() != 0)
                    soundPool.unload(entry.getKey());
            }
            loadedSounds.clear();
    	}
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        playingStreams.clear();
        // On Lollipop and above the usage comes from the configured stream type; older versions
        // pass the stream type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(toAudioUsage(AppSettings.getAudioStreamType()))
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2) // не более двух звуков...
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
        	soundPool = new SoundPool(2, AppSettings.getAudioStreamType(), 0);
        }
        soundPool.setOnLoadCompleteListener(this);
    }

    public synchronized void loadSounds(Context context) {
        reloadSoundPool();

        // Синхронизация с onLoadComplete
        synchronized (lock) {
            if (throttle == null) {
                throttle = new VibrationHelper(context, 500L);
            }

	        for (SoundEvent event : SoundEvent.values()) {
	        	int loadId = 0;
	        	String setting = getSoundSetting(event);
	        	if (setting == null) {
	        		loadId = soundPool.load(context, getRawResId(event), 0);
	        	} else {
	        		try {
						// A configured URI is opened as a file descriptor that is closed right
						// after SoundPool.load; if opening or loading fails, loadId stays 0 and
						// the event gets no sound.
						AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(setting), "r");
						try {
							loadId = soundPool.load(afd, 0);
						} finally {
							afd.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
				if (loadId != 0) {
					loadedSounds.put(loadId, new Pair<Boolean, SoundEvent>(false, event));
				}
	        }
        }
    }
    
    @Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		synchronized (lock) {
            Pair<Boolean, SoundEvent> pair = loadedSounds.remove(sampleId);
            // Status 0 means success; on failure the entry stays removed, so the event is never
            // played.
            if (pair != null && status == 0)
                loadedSounds.put(sampleId, new Pair<Boolean, SoundEvent>(true, pair.second));
		}
	}
    
    public synchronized void play(final SoundEvent event, boolean delay) {
        if (soundPool != null) {
            float volume = AppSettings.audioVolume;
            // A volume of 0 or less plays nothing; low volume scales it by 0.4, e.g. 0.5 becomes
            // 0.2.
            if (!(volume <= 0)) {
                if (lowVolume) volume *= 0.4F;
                // Планируем звучание для события
                if (!scheduledTasks.containsKey(event)) {
                    if (delay) {
                        final float v = volume;
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                playNow(event, v);
                            }
                        };
                        // Stored so that stop and stopAll can cancel it.
                        scheduledTasks.put(event, task);
                        // The task repeats at a fixed rate until stop, stopAll or release cancels
                        // it.
                        TimerUtils.scheduleAtFixedRate(task, 1L, 5000L);
                    } else {
                        playNow(event, volume);
                    }
                }
            }
        }
    }

    public void setLowVolume(boolean low) {
        lowVolume = low;
        // Low volume also shortens the vibration from 500 to 150.
        long duration = low ? 150 : 500;
        if (duration != throttle.getDuration()) {
            throttle.setDuration(duration);
        }
    }

    // Остановить воспроизведение всех звуков
    public synchronized void stopAll() {
        // Does nothing when no pool exists, including after release.
        if (soundPool != null) {
            for (Map.Entry<SoundEvent, TimerTask> entry : scheduledTasks.entrySet()) {
                entry.getValue().cancel();
            }
            scheduledTasks.clear();
            for (Integer streamId : playingStreams.values()) {
                soundPool.stop(streamId);
            }
            playingStreams.clear();
        }
    }

	/**
	 * After this, play, stopAll and stop do nothing until loadSounds builds a new pool. The
	 * singleton instance itself stays.
	 */
	public synchronized void release() {
        if (scheduledTasks != null) {
            for (Map.Entry<SoundEvent, TimerTask> entry : scheduledTasks.entrySet()) {
                entry.getValue().cancel();
            }
            scheduledTasks.clear();
        }
        if (loadedSounds != null) {
            loadedSounds.clear();
        }
        // Stream ids from the released pool would be meaningless in a new one.
        playingStreams.clear();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
	}

    // Воспроизвести немедленно
    public void playImmediately(SoundEvent soundEvent) {
        // Subject to the same rules as play, so a scheduled repeat for this event blocks it.
        play(soundEvent, false);
    }

    public synchronized void stop(SoundEvent event) {
        if (soundPool != null) {
            // Cancels the repeating task and stops the current stream for this event only.
            TimerTask task = scheduledTasks.get(event);
            if (task != null) {
                task.cancel();
            }
            scheduledTasks.remove(event);
            Integer streamId = playingStreams.remove(event);
            if (streamId != null) {
                soundPool.stop(streamId);
            }
        }
    }

}
