package com.priravik.driver.app;

import android.content.Intent;

import com.priravik.driver.model.Attachment;
import com.priravik.driver.ui.utils.DialogParams;

import java.util.List;

/**
 * Screen contract: refresh and context access, plus loading, list, empty, error, permission and
 * navigation calls.
 */
public interface MainView extends Refreshable, ContextProvider {
    boolean checkPermission(String permission);

    int getStatus();

    void hideKeyboard();

    void hideLoading();

    boolean hasPermission(String permission);

    boolean isConnected();

    boolean isReady();

    boolean isVisible();

    void onConnectionFailed(com.google.android.gms.common.a_2 connectionResult);

    void onReady();

    void openIntent(Intent intent);

    void openMap();

    void openOrder(Attachment item);

    void openOrder(DialogParams item);

    void openOrders(List<DialogParams> orders);

    void openSettings();

    void setStatus(int status);

    void showEmpty();

    void showError();

    void showErrorList();

    void showList();

    void showLoading();

    void showMessage(int message);

    void showRetry();
}
