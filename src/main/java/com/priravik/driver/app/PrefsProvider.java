package com.priravik.driver.app;

import android.content.SharedPreferences;

/**
 * Supplies a SharedPreferences store plus the drag-error row and the fatal-error exit.
 */
public interface PrefsProvider {
    SharedPreferences getPreferences();

    void onRefresh();

    void showDragError();

    void finishWithError();
}
