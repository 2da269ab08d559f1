/*
 * Declares the app-wide controller that screens and services talk to. It covers lifecycle calls
 * (start, pause, resume, stop, reset) with matching state queries, and registration of
 * StateListener and MainView instances. It also covers a queue of DialogParams dialogs, sound
 * playback by SoundEvent or StackItem with optional force and repeat flags, photo upload, login
 * and relogin. ControllerProvider lets any component that holds a controller hand it out.
 */
package com.priravik.driver.app;

import android.content.Context;

import com.priravik.driver.model.Attachment;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.ui.utils.DialogParams;

public interface AppController {
    void start();

    void addListener(StateListener listener);

    void startSound(StackItem item);

    void startSound(StackItem item, boolean force);

    void addView(MainView view);

    boolean enqueueItem(DialogParams dialog);

    Context getContext();

    boolean isActive();

    boolean isPaused();

    boolean isStopped();

    void pause();

    void refresh();

    void removeItem(DialogParams dialog);

    void removeListener(StateListener listener);

    void stopSound(StackItem item);

    void stopSound(StackItem item, boolean force);

    void removeView(MainView view);

    void resume();

    void setEnabled(boolean enabled);

    void uploadPhoto(Attachment item);

    void applyRelogin(LoginInfo item);

    void stop();

    void login(LoginInfo info);

    boolean isOnline();

    void reset();

    void setUpdating(boolean updating);

    /**
     * Takes the concrete BaseActivity class rather than MainView, so only activities of that type
     * can register here.
     */
    void registerComponent(com.priravik.driver.ui.activities.BaseActivity activity);

    void unregisterComponent(com.priravik.driver.ui.activities.BaseActivity activity);

    void onAlarmStarted();

    void refreshState();

    void onClientLate();

    void onDriverLate();

    void onOrderDialogClosed(DialogParams params);

    void play(SoundEvent event);

    void playSound(SoundEvent event);

    void playSound(SoundEvent event, boolean repeat);

    void playEventSound(SoundEvent event, boolean repeat);

    void playSoundPreview(SoundEvent event, boolean reload);

    /**
     * What the stack calls queue and cancel: a sound event (SoundEvent implements it).
     */
    public static interface StackItem {
    }

    /**
     * Lets code reach the controller through whatever object owns it, without holding the
     * controller itself.
     */
    public static interface ControllerProvider {
        AppController getController();
    }
}
