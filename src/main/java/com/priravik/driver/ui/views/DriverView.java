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

    Context requireContext();

    /**
     * A second loading indicator, kept apart from showProgress and hideProgress.
     */
    void showLoading2();
    void hideLoading2();

    boolean isDriverOnline();

    PriravikActionBar getActionBarView();

    void onShiftStart();

    void refreshOrders();

    void updateStatus();

    void showTimer();

    void setDriver(DriverHelper driverHelper);

    boolean isSameAddress(String first, String second);

    void setDriverInfo(DriverHelper driverInfoDTO);

    void setWorkingState(boolean working);

    void setMenuEnabled(boolean b);

    void showMessage(String message);

    void restart();
}
