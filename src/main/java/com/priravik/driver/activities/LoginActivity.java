/*
 * Login screen built on LoginActivity2 that also starts UpdateService each time it is created.
 */
package com.priravik.driver.activities;

import android.content.Intent;
import android.os.Bundle;

import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.UpdateService;
import com.priravik.driver.ui.activities.LoginActivity2;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;
import ru.priravik.tools.UiThread;

public class LoginActivity extends LoginActivity2 {
    static {
        // Calling the empty init loads UpdateService, whose static initializer adds it to
        // DriverApplication's service list.
        UpdateService.init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped while the app is closing or was started internally; the start is posted to the
        // UI thread, and any failure shows a toast instead of propagating.
        if (!DriverApplication.isInternalStart && !DriverApplication.isAppClosing) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getApplicationContext().startService(new Intent(LoginActivity.this, UpdateService.class));
                    } catch (Throwable t) {
                        ToastUtils.showToast(LoginActivity.this, R.string.CanNotStartUpdateService, false);
                    }
                }
            });
        }
    }
}
