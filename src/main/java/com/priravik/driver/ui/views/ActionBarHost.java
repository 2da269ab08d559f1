package com.priravik.driver.ui.views;

/**
 * Implemented by screens that show the server's dialogs one at a time from a queue.
 */
public interface ActionBarHost {
    void showNextDialog();
    void dismissCurrentDialog();
    void setCurrentDialog(android.support.v7.app.AlertDialog dialog);
}
