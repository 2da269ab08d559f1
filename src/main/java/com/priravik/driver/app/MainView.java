/*
 * Declares what the controller needs from the main screen. That includes permission and
 * connectivity checks, readiness and pause state, loading, status and message display, showing one
 * or several DialogParams dialogs, opening the map and reporting its download status, photo-upload
 * progress, and exit paths for fatal errors or quitting. Through Refreshable and ContextProvider,
 * a view also supplies refresh, a Context and its AppController.
 */
package com.priravik.driver.app;

import android.content.Intent;

import com.priravik.driver.model.Attachment;
import com.priravik.driver.ui.utils.DialogParams;

import java.util.List;

public interface MainView extends Refreshable, ContextProvider {
    boolean checkPermission(String permission);

    int getStatusCode();

    void hideKeyboard();

    void hideLoading();

    boolean openOrderChat(String permission);

    boolean isConnected();

    boolean isReady();

    boolean isPaused();

    void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult);

    void onReady();

    void onMapDownloadStatus(Intent intent);

    void openMap();

    void showItem(DialogParams item);

    void showItems(List<DialogParams> items);

    void loadCityMap();

    void setStatus(int status);

    void showEmpty();

    void onFatalError();

    void showStatus();

    void driveOrder();

    void quitApp();

    void showMessage(int message);

    void showRetry();

    void onPhotoUploadProgress(Attachment item);

    void onPhotoUploadsFinished();
}
