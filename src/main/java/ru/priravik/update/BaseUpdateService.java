package ru.priravik.update;

/**
 * The update engine (UpdateService) with the hooks an application overrides. Each engine hook is
 * answered from the application's hook of the same meaning:
 * the check URL is getUpdateUrl() + getNameParam() + package + getVersionCodeParam() + code +
 * getVersionNameParam() + name; the checksum of the APK uses getDigestAlgorithm(); the schedule is
 * getCheckInterval() / getRetryInterval(); notifications use getNotificationIcon() and
 * getNotificationTitle(). The partial-file checksum URL is made only when both secondary URLs
 * are given.
 */
public abstract class BaseUpdateService extends UpdateService {

    /** False turns the whole service off (every entry point then only stops it). */
    protected boolean isUpdateCheckEnabled() {
        return true;
    }

    /** The update info address, without its query (e.g. ".../UpdateInfo"). */
    protected abstract String getUpdateUrl();

    /** The first query part, followed by the package name (e.g. "?name="). */
    protected abstract String getNameParam();

    /** Followed by the installed version code (e.g. "&vcode="). */
    protected abstract String getVersionCodeParam();

    /** Followed by the installed version name (e.g. "&vname="). */
    protected abstract String getVersionNameParam();

    /** MessageDigest algorithm of the update's Checksum (e.g. "SHA-1"). */
    protected abstract String getDigestAlgorithm();

    /** Milliseconds between checks; 0 or less turns periodic checks off. */
    protected long getCheckInterval() {
        return 4 * 60 * 60 * 1000L;
    }

    /** Milliseconds until the next try when no network was found. */
    protected long getRetryInterval() {
        return 30 * 60 * 1000L;
    }

    protected abstract int getNotificationIcon();

    protected abstract int getNotificationTitle();

    /** Failures (download failed, resume failed, no space) are shown as notifications. */
    protected boolean isNotificationEnabled() {
        return true;
    }

    /** The update is downloaded as soon as it is found (the stored "auto download" choice wins). */
    protected boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Show the version name/code of the update in its notifications. */
    protected boolean sendsVersionName() {
        return false;
    }

    protected boolean sendsVersionCode() {
        return false;
    }

    /** With both given, a partial download is checked at this prefix + suffix before resuming. */
    protected String getSecondaryUpdateUrl() {
        return null;
    }

    protected String getSecondaryInfoUrl() {
        return null;
    }

    /**
     * Hooks the engine has no counterpart for: it always verifies the checksum, never installs
     * silently, does not look at the network type and posts its notifications without defaults.
     */
    protected boolean isWifiOnly() {
        return false;
    }

    protected boolean isSilentInstall() {
        return false;
    }

    protected boolean isChecksumVerified() {
        return true;
    }

    protected int getNotificationDefaults() {
        return 0;
    }

    @Override
    protected final boolean isDisabled() {
        return !isUpdateCheckEnabled();
    }

    @Override
    protected final String getUpdateSource() {
        return getUpdateUrl();
    }

    @Override
    protected final String getPackageInfoPath() {
        return getNameParam();
    }

    @Override
    protected final String getVersionCodePrefix() {
        return getVersionCodeParam();
    }

    @Override
    protected final String getVersionNamePrefix() {
        return getVersionNameParam();
    }

    @Override
    protected final String getPackageInfoPrefix() {
        return getSecondaryUpdateUrl();
    }

    @Override
    protected final String getPackageInfoSuffix() {
        return getSecondaryInfoUrl();
    }

    @Override
    protected final String getHashAlgorithm() {
        return getDigestAlgorithm();
    }

    @Override
    protected final long getCheckIntervalMs() {
        return getCheckInterval();
    }

    @Override
    protected final long getRetryIntervalMs() {
        return getRetryInterval();
    }

    @Override
    protected final int getSmallIconRes() {
        return getNotificationIcon();
    }

    @Override
    protected final int getTitleResId() {
        return getNotificationTitle();
    }

    @Override
    protected final boolean shouldNotifyFailure() {
        return isNotificationEnabled();
    }

    @Override
    protected boolean isNotificationOngoing() {
        return false;
    }

    @Override
    protected final boolean isAutoDownload() {
        return isAutoDownloadEnabled();
    }

    @Override
    protected final boolean shouldShowVersionName() {
        return sendsVersionName();
    }

    @Override
    protected final boolean shouldShowVersionCode() {
        return sendsVersionCode();
    }
}
