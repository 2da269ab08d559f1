package com.priravik.driver.app;

import android.content.SharedPreferences;

/**
 * Supplies a SharedPreferences store plus refresh and start/stop callbacks.
 */
public interface PrefsProvider {
    SharedPreferences getPreferences();

    void onRefresh();

    void onStart2();

    void onStop2();
}
