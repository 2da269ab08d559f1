package com.priravik.driver.ui.views;

/**
 * Implemented by screens that show or hide progress and accept an action bar.
 */
public interface ActionBarHost {
    void showProgress();
    void hideProgress();
    void setActionBar(android.support.v7.app.AlertDialog actionBar);
}
