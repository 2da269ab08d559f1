package com.priravik.driver.app;

import android.content.Context;

import com.priravik.driver.model.Attachment;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.ui.utils.DialogParams;

/**
 * Controls the app lifecycle and the registries of listeners, views and stack items. Some add and
 * remove calls take a force flag.
 */
public interface AppController {
    void start2();

    void addListener(StateListener listener);

    void addStackItem(StackItem item);

    void addStackItem(StackItem item, boolean force);

    void addView(MainView view);

    boolean containsItem(DialogParams dialog);

    Context getContext();

    boolean isActive();

    boolean isPaused();

    boolean isStopped();

    void pause();

    void refresh();

    void removeItem(DialogParams dialog);

    void removeListener(StateListener listener);

    void removeStackItem(StackItem item);

    void removeStackItem(StackItem item, boolean force);

    void removeView(MainView view);

    void resume();

    void setEnabled(boolean enabled);

    void setOrder(Attachment item);

    void setOrderStatus(LoginInfo item);

    void stop();

    /**
     * Implemented by objects able to hand out an AppController.
     */
    public static interface ControllerProvider {
        AppController getController();
    }
}
