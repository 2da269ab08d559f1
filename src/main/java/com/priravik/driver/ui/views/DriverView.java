package com.priravik.driver.ui.views;

import android.content.Context;

import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.MainView;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.widgets.PriravikActionBar;

/**
 * The full contract a driver screen implements, combining preference, main view, context and
 * activity contracts with driver status and order operations.
 */
public interface DriverView extends PrefsProvider, MainView, ContextProvider, BaseActivityView {

    Context getDialogContext();

    void showOutOfMemoryError();
    void showStartFailureDialog();

    boolean isDriverOnline();

    PriravikActionBar getActionBarView();

    void refreshMenu();

    void updateAutoAssignAction();

    void showDayNightAction();

    void attachHelper(DriverHelper helper);

    boolean startMoneyTransfer(String orderId, String description);

    void detachHelper(DriverHelper helper);

    void showMenuAction(boolean show);

    void setProgressVisible(boolean visible);

    /**
     * Members the tabs call on the main screen (MainActivity implements them; BaseActivity gives
     * the shared ones).
     */
    void showItem(com.priravik.driver.ui.utils.DialogParams item);

    /**
     * Sends the next order status (drive) from the main screen.
     */
    void driveOrder();

    void onFatalError();

    void showAutoAssignAction();

    void openManageZones(String type);

    void openChangeZone();
}
