/*
 * Configures the shared update service. It checks every 12 hours, retries after 4, downloads
 * automatically, verifies SHA-1 checksums, and notifies with vibration rather than installing
 * silently. Its static initializer registers the class with DriverApplication, so the group start
 * and stop of registered services include it. The empty init lets callers force that class
 * loading.
 */
package com.priravik.driver.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.util.LocaleUtils;
import com.priravik.driver5.R;
import ru.priravik.tools.LocaleWrapper;
import ru.priravik.update.BaseUpdateService;

public class UpdateService extends BaseUpdateService {
    static {
        DriverApplication.registerServiceClass(UpdateService.class);
    }

    public static void init() {

    }

    @Override
    protected boolean isUpdateCheckEnabled() {
        return true;
    }

    @Override
    protected boolean isWifiOnly() {
        return false;
    }

    @Override
    protected boolean isNotificationEnabled() {
        return true;
    }

    @Override
    protected String getVersionCodeParam() {
        return "&vcode=";
    }

    @Override
    protected String getVersionNameParam() {
        return "&vname=";
    }

    @Override
    protected boolean isSilentInstall() {
        return false;
    }

    @Override
    protected long getCheckInterval() {
        // 12 * 60 * 60 * 1000 = 43,200,000 ms.
        return 12 * 60 * 60 * 1000L;
    }

    @Override
    protected String getDigestAlgorithm() {
        return "SHA-1";
    }

    @Override
    protected boolean isChecksumVerified() {
        return true;
    }

    @Override
    protected int getNotificationDefaults() {
        return Notification.DEFAULT_VIBRATE;
    }

    @Override
    protected int getNotificationIcon() {
        // API 11 and later get the newer status-bar icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                R.drawable.statusbar_update : R.drawable.statusbar_update_old;
    }

    @Override
    protected int getNotificationTitle() {
        return R.string.PriravikDriver;
    }

    @Override
    protected long getRetryInterval() {
        // 4 * 60 * 60 * 1000 = 14,400,000 ms.
        return 4 * 60 * 60 * 1000L;
    }

    @Override
    protected String getNameParam() {
        return "?name=";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are reloaded on every start command, before the base class handles it.
        AppSettings.loadSettings(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected String getSecondaryUpdateUrl() {
        return null;
    }

    @Override
    protected String getSecondaryInfoUrl() {
        return null;
    }

    @Override
    protected boolean isAutoDownloadEnabled() {
        return true;
    }

    @Override
    protected boolean sendsVersionCode() {
        return true;
    }

    @Override
    protected boolean sendsVersionName() {
        return true;
    }

    @Override
    protected String getUpdateUrl() {
        // The host of the server setting replaces the built-in one (DriverHelper.getUpdateUrl).
        return DriverHelper.getUpdateUrl("https://updates.example/Services/Driver.svc/UpdateInfo");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the locale from LocaleUtils.resolveLocale, so resources this
        // service loads, such as notification texts, use that locale.
        super.attachBaseContext(LocaleWrapper.wrap(base, LocaleUtils.resolveLocale(base)));
	}
}
