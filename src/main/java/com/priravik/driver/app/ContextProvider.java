/*
 * Hands out an application Context and the AppController; MainView extends it.
 */
package com.priravik.driver.app;

import android.content.Context;

public interface ContextProvider {
    Context getAppContext();

    AppController getController();
}
