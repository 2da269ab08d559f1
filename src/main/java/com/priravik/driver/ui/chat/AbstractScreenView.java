package com.priravik.driver.ui.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.ui.activities.BaseActivity;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.ui.views.DriverView;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the main screen: inflates its layout into the tab container, follows the tab
 * lifecycle (onShow / onHide / destroy), keeps the requests it started so that they can be
 * aborted together, and shows progress, connection state, errors and dialogs for them. It is the
 * ContextProvider of its requests.
 */
public abstract class AbstractScreenView<T extends Activity & DriverView, V extends ViewGroup> implements ContextProvider {
    protected final T activity;
    protected final V container;
    /**
     * The inflated layout; null when inflation failed, and subclasses then set nothing up.
     */
    protected View rootView;
    /**
     * Set by destroy (markDetached); request callbacks arriving later do nothing.
     */
    protected boolean detached;
    /**
     * Context used for intents built in request callbacks.
     */
    protected Context requestContext;
    protected View noConnectionView;
    protected View serverFaultView;
    /**
     * Map colours: order route, driven track and the connector lines to the route ends.
     */
    protected int routeColor = AppConstants.colorBlueDeep;
    protected int movedRouteColor = AppConstants.colorBlueTranslucent;
    protected int connectorColor = AppConstants.colorBlueLight;

    private final List<DriverHelper> helpers = new ArrayList<DriverHelper>(1);
    private AlertDialog dialog;

    public AbstractScreenView(T activity, V container) {
        this.activity = activity;
        this.container = container;
        this.requestContext = activity;
        try {
            View view = activity.getLayoutInflater().inflate(getLayoutId(), container, false);
            view.setVisibility(View.GONE);
            container.addView(view);
            rootView = view;
        } catch (Throwable e) {
            rootView = null;
        }
    }

    protected abstract int getLayoutId();

    public void onShow() {
        if (!detached) {
            showView();
        }
    }

    public void onHide() {
        if (!detached) {
            hideView();
        }
    }

    public void destroy() {
        if (!detached) {
            markDetached();
        }
    }

    public void showView() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public void hideView() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void markDetached() {
        detached = true;
        cancelHelpers();
        dismissDialog();
        if (rootView != null && container != null) {
            container.removeView(rootView);
        }
        noConnectionView = null;
        serverFaultView = null;
    }

    public void refresh() {
    }

    /**
     * Settings such as fonts or the map changed: the visible tab redraws from its state.
     */
    public void updateViews() {
        if (!detached && rootView != null && rootView.getVisibility() == View.VISIBLE) {
            refresh();
        }
    }

    protected void runHelper(DriverHelper helper) {
        if (helper != null && !helpers.contains(helper)) {
            helpers.add(helper);
        }
    }

    protected void cancelHelper(DriverHelper helper) {
        helpers.remove(helper);
    }

    protected void cancelHelpers() {
        DriverHelper[] running = helpers.toArray(new DriverHelper[helpers.size()]);
        helpers.clear();
        for (DriverHelper helper : running) {
            try {
                helper.abort();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Action-bar progress, only while the bar is tagged for this tab ("info", "chat").
     */
    protected void showProgress(boolean busy, String tag) {
        PriravikActionBar actionBar = activity.getActionBarView();
        if (actionBar != null && !detached && (tag == null || tag.equals(actionBar.getTag()))) {
            actionBar.setProgressVisibility(busy);
        }
    }

    /**
     * With a tab tag this is the progress indicator; otherwise the text is a request's state
     * message and the flag tells that the request failed.
     */
    protected void updateActionBarState(boolean busy, String tag) {
        if ("info".equals(tag) || "chat".equals(tag)) {
            showProgress(busy, tag);
        } else {
            updateConnectionState(false, busy, false);
        }
    }

    protected void updateConnectionState(boolean failed, boolean serverFault) {
        updateConnectionState(false, failed, serverFault);
    }

    protected void updateConnectionState(boolean inProgress, boolean failed, boolean serverFault) {
        if (!detached && rootView != null) {
            BaseActivity.setViewPairVisible(activity, false, noConnectionView, serverFaultView,
                    !inProgress && failed, !inProgress && failed && serverFault,
                    R.string.ConnectionErrorText, R.string.ServerFaultIndicatorText);
        }
    }

    protected void handleError(RequestState state) {
        if (detached) {
            return;
        }
        if (state != null && state.isError) {
            ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
        } else if (state != null && state.isCancelled) {
            ToastUtils.showToast(activity, R.string.ServerFaultIndicatorText, false);
        } else {
            ToastUtils.showToast(activity, R.string.ConnectionErrorText, false);
        }
    }

    /**
     * Registers the dialog now shown by this tab (and with the activity), so onRetry can close it.
     */
    public void setCurrentDialog(AlertDialog dialog) {
        this.dialog = dialog;
        activity.setCurrentDialog(dialog);
    }

    protected void showDialog(AlertDialog dialog) {
        setCurrentDialog(dialog);
    }

    private void dismissDialog() {
        AlertDialog dialog = this.dialog;
        this.dialog = null;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A dialog was cancelled or could not be shown: it is closed and the tab redrawn.
     */
    protected void onRetry() {
        dismissDialog();
        if (!detached) {
            refresh();
        }
    }

    public class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.cancel();
            } catch (Throwable ignored) {
            }
            onRetry();
        }
    }

    public class CloseButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
            onRetry();
        }
    }

    public class CancelDismissListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            onRetry();
        }
    }

    public class DialogCancelListener extends CancelDismissListener {
    }

    protected boolean startActivitySafely(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
        } catch (Throwable e) {
            ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
        }
        return false;
    }

    protected boolean startActivityOf(Class<?> activityClass) {
        return startActivitySafely(new Intent(activity, activityClass));
    }

    protected boolean openIntent(Class<?> activityClass) {
        return startActivityOf(activityClass);
    }

    public Resources getResources() {
        return activity.getResources();
    }

    public Resources.Theme getTheme() {
        return activity.getTheme();
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    public String getString(int resId, Object... args) {
        return activity.getString(resId, args);
    }

    public SharedPreferences getPreferences() {
        return activity.getPreferences();
    }

    public Object getSystemService(String name) {
        return activity.getSystemService(name);
    }

    @Override
    public Context getAppContext() {
        return activity;
    }

    @Override
    public AppController getController() {
        return activity.getController();
    }
}
