package com.priravik.driver.app;

/**
 * Navigation callbacks plus single-index and start-to-end range selection.
 */
public interface ScreenCallbacks {
    void close();

    void onBack();

    void onHome();

    void open();

    void select(int index);

    void selectRange(int start, int end);
}
