/*
 * Extends ActionBarHost with one more method, relaunchScreen().
 */
package com.priravik.driver.ui.views;

public interface BaseActivityView extends ActionBarHost {
    void relaunchScreen();
}
