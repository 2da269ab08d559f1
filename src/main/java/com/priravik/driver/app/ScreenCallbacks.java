package com.priravik.driver.app;

/**
 * What a player tells its screen: playback started, stopped, completed or failed, how much is
 * buffered (percent) and where it stands (position and duration).
 */
public interface ScreenCallbacks {
    void onPlaybackStopped();

    void onPlaybackCompleted();

    void onPlaybackError();

    void onPlaybackStarted();

    void onBufferingProgress(int percent);

    void onPlaybackProgress(int position, int duration);
}
