/*
 * Runs an Android service that repeatedly asks an update server which version of this app it
 * should have, downloads that APK in ranged chunks appended to any partial file, verifies its
 * digest and signing certificates against the installed package, and offers installation through
 * notifications. Start, bind, client messages and broadcasts from notification taps all feed three
 * workers: a check scheduled on a daemon Timer, CheckTask, which compares the server's offer with
 * the record saved in SharedPreferences, and DownloadTask, which fetches and verifies the file.
 * Shared state lives in SharedPreferences (saved record, pause flag, next check time) and in
 * fields guarded by stateLock, the two task objects, pauseLock and NOTIFY_LOCK. Subclasses supply
 * server paths, hash algorithm and notification resources through getters, and onCreate disables
 * the service if they are rejected.
 */
package ru.priravik.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import ru.priravik.ipc.Logger;
import ru.priravik.ipc.MessengerService;
import ru.priravik.update.compress.CompressInputStream;

/**
 * Subclasses only supply configuration through the getters at the bottom and may override the
 * no-op on* hooks; lifecycle, threads, preference state and notifications are all handled here.
 * Each hook runs on the thread that raised the event, right after the matching broadcast and
 * notification, so an override that touches UI must switch to the main thread itself.
 */
public abstract class UpdateService extends MessengerService {
    /**
     * Every preference key that clearActualVersion removes to forget a saved update. The same
     * names are repeated as literals in readActualVersion and saveActualVersion, so a rename must
     * be made in all three places or stale entries survive a clear.
     */
    private static final String[] PREF_KEYS = {
            "actual version code",
            "actual version name",
            "actual min sdk version",
            "actual target sdk version",
            "actual checksum",
            "actual signatures checksums",
            "actual file path",
            "actual file size",
            "actual last modified"
    };
    /**
     * Static, so posting a notification and cancelling the previously shown one are serialized
     * across every instance in the process, while shownNotificationId itself stays per instance.
     */
    private static final Object NOTIFY_LOCK = new Object();

    /**
     * Guards timer, scheduledTask and scheduledTime; scheduleCheck, cancelScheduled, stopAllTasks,
     * scheduleRunnable and the timer task all take it, so a new schedule never races a cancel.
     */
    private final Object stateLock = new Object();
    /**
     * One reusable instance: every check thread runs this same object, and its running flag makes
     * a second concurrent run return at once instead of overlapping.
     */
    private final CheckTask checkTask = new CheckTask();
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the service,
     * which Android does on the main thread; the first delayed check and every notification go
     * through it.
     */
    private final Handler handler2 = new Handler();
    /**
     * Posted with a 500 ms delay by startUpdateFlow; it does no work on the looper itself and only
     * spawns a thread running scheduleRunnable.
     */
    private final Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            startScheduledCheck();
        }
    };

    /**
     * Like checkTask, reused by every download thread; its running field holds the version being
     * fetched and doubles as the busy guard.
     */
    private final DownloadTask downloadTask = new DownloadTask();
    /**
     * Receives the broadcasts fired by notification taps; registered at most once, tracked by
     * receiverRegistered under its own monitor.
     */
    private final CommandReceiver commandReceiver = new CommandReceiver();
    /**
     * Held while the persisted pause flag is read or changed, so pause, resume and a starting
     * DownloadTask see one consistent value.
     */
    private final Object pauseLock = new Object();
    /**
     * These five values come from overridable getters once, in the constructor, and never change
     * afterwards.
     */
    private final long checkIntervalMs;
    private final long retryIntervalMs;
    private final int connectTimeoutMs;
    private final long minPartialSize;
    private final int notificationIdOffset;

    private ConnectivityManager connectivityManager;
    private NotificationManager notificationManager;
    private Timer timer;
    /**
     * Set by the first onStart, onStartCommand or onBind so startUpdateFlow runs once per service
     * instance; onDestroy clears it.
     */
    private boolean started;
    private Thread checkThread;
    private Thread downloadThread;
    /**
     * Intent action carried by every notification tap, built in onCreate; it stays null when the
     * service is disabled, and every entry point checks disabled before registering the receiver.
     */
    private String commandAction;
    private boolean receiverRegistered;
    /**
     * Currently armed timer task, or null once it has fired or stopAllTasks has cleared it.
     */
    private UpdateCheckTask scheduledTask;
    /**
     * Retry marker shared by the threads: notifyDownloadFailed sets it on a first failure so the
     * follow-up check goes straight to DownloadTask (see checkDownloadedFile), and clears it on
     * the next, reported failure; most terminal paths of both tasks also reset it.
     */
    private boolean downloading;
    /**
     * Due time of the next check as read back from preferences by scheduleRunnable; starts at
     * Long.MAX_VALUE.
     */
    private long scheduledTime;
    /**
     * Chosen by CheckTask before each download: false when the server gave no valid offer and only
     * the saved record is reused, in which case download failures drop the saved record instead of
     * reporting a resumable failure.
     */
    private boolean resumable;
    private int currentVersionCode;
    private String currentVersionName;
    private String packageName;
    private String packageInfoPath;
    private String packageInfoPrefix;
    private String packageInfoSuffix;
    private String packageExtension;
    private String versionCodePrefix;
    private String versionNamePrefix;
    /**
     * Expected length of a checksum as hex text, twice the digest length; verifyChecksum rejects
     * expected values of any other length.
     */
    private int checksumLength;
    private String updateSource;
    private String hashAlgorithm;
    private String host;
    private String sourcePath;
    /**
     * Once true, every entry point stops the service or ignores the request; set from isDisabled()
     * or when onCreate rejects the configuration.
     */
    private boolean disabled;
    /**
     * Decides what a fresh start does from the persisted "scheduled update" time. A missing value
     * (Long.MIN_VALUE) or a past time means check now; a future time either stops a service
     * allowed to stop when idle or re-arms the timer for the remainder. Example: a check due at
     * T+90000 read at time T calls scheduleCheck(90000), which writes back the same due time.
     */
    private final Runnable scheduleRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (stateLock) {
                final SharedPreferences preferences = getPreferences();
                scheduledTime = preferences.getLong("scheduled update", Long.MIN_VALUE);
                final long now = System.currentTimeMillis();
                if (scheduledTime <= now) {
                    new Thread(checkTask).start();
                } else if (shouldStopWhenIdle()) {
                    stopSelf();
                } else {
                    scheduleCheck(scheduledTime - now);
                }
            }
        }
    };
    /**
     * Local slot (without offset) of the last notification posted by NotificationPoster, or -1
     * when none is tracked; guarded by NOTIFY_LOCK.
     */
    private int shownNotificationId = -1;

    /**
     * The getters run during construction, before the service is attached to its Context and
     * before subclass field initializers run, so overrides must return constants rather than read
     * resources or subclass fields.
     */
    public UpdateService() {
        scheduledTime = Long.MAX_VALUE;
        checkIntervalMs = getCheckIntervalMs();
        retryIntervalMs = getRetryIntervalMs();
        connectTimeoutMs = getConnectTimeoutMs();
        minPartialSize = getMinPartialSize();
        notificationIdOffset = getNotificationIdOffset();
        // keepAlive comes from MessengerService and is set exactly when a positive periodic check
        // interval is configured.
        keepAlive = getCheckIntervalMs() > 0;
    }

    /**
     * Cooperative stop: CheckTask polls its interrupted flag between steps, and the thread
     * interrupt makes a Downloader.download join on that thread return early, so the pending
     * server query is abandoned. Does nothing when no check is running.
     */
    private void stopCheck() {
        synchronized (checkTask) {
            if (checkThread != null) {
                checkTask.interrupted = true;
                checkThread.interrupt();
            }
        }
    }

    /**
     * Holds downloadTask's monitor, the same one DownloadTask.run takes when claiming and
     * releasing downloadThread, so the thread can't change mid-call. Bytes already appended stay
     * on disk for a later resume.
     */
    private void stopDownload() {
        synchronized (downloadTask) {
            if (downloadThread != null) {
                downloadTask.interrupted = true;
                downloadThread.interrupt();
            }
        }
    }

    /**
     * Cancels the pending timer task but keeps the Timer usable, unlike stopAllTasks;
     * scheduledTask is left for scheduleCheck to replace.
     */
    private void cancelScheduled() {
        synchronized (stateLock) {
            if (scheduledTask != null) {
                scheduledTask.cancel();
            }
            if (timer != null) {
                timer.purge();
            }
        }
    }

    /**
     * Client messages: 101 schedules a check after 1 ms, 102 starts a download, 103 pauses it, 104
     * stops every task; other codes and a null message are ignored.
     */
    @Override
    protected void onMessage(Message msg) {
        if (!disabled) {
            if (msg != null) {
                switch (msg.what) {
                    case 101:
                        scheduleCheck(1);
                        break;
                    case 102:
                        startDownloadTask();
                        break;
                    case 103:
                        pauseDownload();
                        break;
                    case 104:
                        stopAllTasks();
                        // Only the stop request is answered, and only after tasks, notifications
                        // and the timer are shut down.
                        respond(msg);
                        break;
                }
            }
        }
    }

    /**
     * Called from every entry point; the flag keeps the receiver from being registered twice, and
     * onDestroy undoes it under the same lock.
     */
    private void registerCommandReceiver() {
        synchronized (commandReceiver) {
            if (!receiverRegistered) {
                // From API 33 the receiver is registered as not exported; earlier systems instead
                // require the sender to hold the package's OWN_BROADCAST permission.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(commandReceiver, new IntentFilter(commandAction), RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(commandReceiver, new IntentFilter(commandAction), getPackageName() + ".permission.OWN_BROADCAST", null);
                }
                receiverRegistered = true;
            }
        }
    }

    /**
     * -1 when the package can't be looked up; CheckTask, DownloadTask and startUpdateFlow treat
     * that value as version unknown and stop there.
     */
    private int readCurrentVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.wtf(this, "can not get current application version");
            return -1;
        }
    }

    /**
     * Never returns null: a missing versionName becomes an empty string, so the server query
     * doesn't get the text "null" appended.
     */
    private String readCurrentVersionName() {
        try {
            String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return (String) Utils.firstNonNull(value, "");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.wtf(this, "can not get current application version");
            return "";
        }
    }

    /**
     * API 9 and later use a dedicated private directory; older systems fall back to the files
     * directory, where resolveUpdateFile adds an "update." prefix to names.
     */
    private File getUpdateDir() {
        return Build.VERSION.SDK_INT >= 9 ? getDir("update", MODE_PRIVATE) : getFilesDir();
    }

    /**
     * Null for an algorithm the platform lacks; onCreate rejects that case up front, so later
     * callers use the result without a null check.
     */
    private MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance(hashAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(this, "error: " + e);
            return null;
        }
    }

    /**
     * One private preferences file holds the saved record, the pause flag, the "auto download"
     * switch and the next check time.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("application updater", MODE_PRIVATE);
    }

    /**
     * Any Throwable, including one from a null connectivityManager, counts as offline, so the
     * caller falls back to the retry schedule.
     */
    private boolean isNetworkAvailable() {
        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Throwable e) {
            Logger.error(this, "can not get network status: " + e);
            return false;
        }
    }

    /**
     * Runs last in onDestroy, only when the subclass opts in, and kills the whole current process,
     * not just the service.
     */
    private void killProcessIfNeeded() {
        if (shouldKillProcess()) {
            if (android.os.Process.supportsProcesses()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Start path of systems before onStartCommand; does the same work without a return value.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (disabled) {
            stopSelf();
        } else {
            registerCommandReceiver();
            if (!started) {
                started = true;
                startUpdateFlow();
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the new instance
     * runs onCreate and, through startUpdateFlow, picks up the persisted schedule.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (disabled) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            registerCommandReceiver();
            if (!started) {
                started = true;
                startUpdateFlow();
            }
            return START_STICKY;
        }
    }

    /**
     * Stops workers and the timer before dropping the receiver; the persisted schedule and saved
     * record survive, so the next start resumes from them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAllTasks();
        started = false;
        synchronized (commandReceiver) {
            if (receiverRegistered) {
                unregisterReceiver(commandReceiver);
                receiverRegistered = false;
            }
        }
        killProcessIfNeeded();
    }

    /**
     * Runs the same start sequence as a first bind; the returned binder is not used.
     */
    @Override
    public void onRebind(Intent intent) {
        onBind(intent);
    }

    /**
     * Binding alone is enough to activate updates: besides returning super's binder it registers
     * the receiver and, on the first bind, starts the update flow.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (disabled) {
            stopSelf();
            return null;
        }
        IBinder binder = super.onBind(intent);
        registerCommandReceiver();
        if (!started) {
            started = true;
            startUpdateFlow();
        }
        return binder;
    }

    /**
     * Validates the subclass configuration once; an InvalidParameterException raised anywhere in
     * the try block, such as the one for an unknown hash algorithm, disables the service for its
     * lifetime. Prefix and suffix may be empty, since they only enable per-chunk checksum lookups
     * in buildCacheKey.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (isDisabled()) {
            disabled = true;
        } else {
            try {
                updateSource = getUpdateSource();
                Utils.requireNonEmpty(updateSource, "updateSource");
                packageInfoPath = getPackageInfoPath();
                Utils.requireNonEmpty(packageInfoPath, "packageInfoPath");
                packageInfoPrefix = getPackageInfoPrefix();
                packageInfoSuffix = getPackageInfoSuffix();
                packageExtension = getPackageExtension();
                Utils.requireNonEmpty(packageExtension, "packageExtension");
                versionCodePrefix = getVersionCodePrefix();
                Utils.requireNonEmpty(versionCodePrefix, "versionCodePrefix");
                versionNamePrefix = getVersionNamePrefix();
                Utils.requireNonEmpty(versionNamePrefix, "versionNamePrefix");
                // Common stem of the version query and of every chunk checksum key.
                sourcePath = updateSource + packageInfoPath;
                hashAlgorithm = getHashAlgorithm();
                Utils.requireNonEmpty(hashAlgorithm, "hashAlgo");
                final MessageDigest digest = createDigest();
                if (digest == null) {
                    throw new InvalidParameterException("invalid hash algorithm: " + hashAlgorithm + "\"");
                }
                // Two hex characters per digest byte, e.g. a 32-byte digest gives 64.
                checksumLength = digest.getDigestLength() * 2;
                host = getHost();
            } catch (InvalidParameterException e) {
                Logger.error(this, "service is inoperable: " + e);
                disabled = true;
                return;
            }
            // Daemon timer, so it never keeps the process alive; scheduleCheck recreates it the
            // same way after stopAllTasks nulls it.
            synchronized (stateLock) {
                if (timer == null) {
                    timer = new Timer(true);
                }
            }
            started = false;
            // Installed version code and name and the package name feed every server URL, file
            // name and version comparison below.
            currentVersionCode = readCurrentVersionCode();
            currentVersionName = readCurrentVersionName();
            packageName = getApplicationInfo().packageName;
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses this base class's simple name rather than the subclass's, so the action has the
            // same shape for every subclass.
            final String ownClassName = UpdateService.class.getSimpleName();
            // the random part keeps other applications from guessing the command action
            commandAction = packageName + "/" + ownClassName + "/" + new SecureRandom().nextLong();
        }
    }

    /**
     * Each call spawns a new thread; scheduleRunnable then decides between checking now and
     * checking later.
     */
    private void startScheduledCheck() {
        new Thread(scheduleRunnable).start();
    }

    /**
     * Restores state after a start: clears old notifications, queues the persisted-schedule check
     * for 500 ms later and re-evaluates the saved record. When the installed version code already
     * equals the saved one the update has been applied and the record is cleared; otherwise the
     * downloaded file is re-examined, announcing availability only when install is enabled.
     */
    private void startUpdateFlow() {
        cancelAllNotifications();
        handler2.postDelayed(delayedCheckRunnable, 500);
        final SharedPreferences preferences = getPreferences();
        final UpdateInfo version = readActualVersion(preferences);
        if (version != null && version.isValid()) {
            if (currentVersionCode == -1) {
                Logger.wtf(this, "cant not get application's current version");
            } else {
                if (currentVersionCode == version.versionCode) {
                    clearActualVersion(preferences);
                } else {
                    checkDownloadedFile(version, isInstallEnabled());
                }
            }
        }
    }

    /**
     * Full shutdown: unlike cancelScheduled this cancels the Timer itself, which can't schedule
     * again afterwards, so the field is nulled for scheduleCheck to recreate.
     */
    private void stopAllTasks() {
        stopCheck();
        stopDownload();
        cancelAllNotifications();
        synchronized (stateLock) {
            if (scheduledTask != null) {
                scheduledTask.cancel();
                scheduledTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Only services configured to stop when idle end here; others keep running for the next
     * scheduled check.
     */
    private void stopSelfIfNeeded() {
        if (shouldStopWhenIdle()) {
            stopSelf();
        }
    }

    /**
     * Builds the argument for a format string that ends right after a word. Example for
     * versionName 2.1 and versionCode 21: both flags give " 2.1 (21)", name only " 2.1", code only
     * " 21", neither an empty string, so no stray space appears when nothing is shown.
     */
    private String buildStatusText(int stringId, UpdateInfo version) {
        return getString(stringId, shouldShowVersionName()
                ? (shouldShowVersionCode()
                        ? " " + version.versionName + " (" + version.versionCode + ")"
                        : " " + version.versionName)
                : (shouldShowVersionCode()
                        ? " " + version.versionCode
                        : ""));
    }

    /**
     * Always returns an object, even with nothing saved: missing keys default to 0 or null, and
     * callers rely on UpdateInfo.isValid to tell a real record from that empty one.
     */
    protected static UpdateInfo readActualVersion(SharedPreferences preferences) {
        final UpdateInfo version = new UpdateInfo(
                preferences.getInt("actual version code", 0),
                preferences.getString("actual version name", null),
                preferences.getInt("actual min sdk version", 0),
                preferences.getInt("actual target sdk version", 0),
                preferences.getString("actual checksum", null),
                preferences.getString("actual file path", null),
                preferences.getLong("actual file size", 0),
                preferences.getString("actual last modified", null));
        return version;
    }

    /**
     * -1 never equals an offset-adjusted slot, so all nine are cleared.
     */
    protected final void cancelAllNotifications() {
        cancelNotificationsExcept(-1);
    }

    /**
     * Cancels the nine ids this service uses, offset through offset+8, except the given one, which
     * is compared against offset-adjusted values. Example: offset 100 and id 101 cancels 108 down
     * to 100, skipping 101.
     */
    protected final void cancelNotificationsExcept(int id) {
        if (notificationManager != null) {
            for (int i = notificationIdOffset + 9 - 1; i >= notificationIdOffset; --i) {
                if (i != id) {
                    notificationManager.cancel(i);
                }
            }
        }
    }

    /**
     * Cancels only the last notification NotificationPoster showed, and stops tracking it.
     */
    protected final void cancelPendingNotification() {
        cancelPendingNotificationExcept(-1);
    }

    private void showNotificationRes(int id, int stringId, int command) {
        showNotificationResOngoing(id, stringId, command, false);
    }

    private void showNotificationResOngoing(int id, int stringId, int command, boolean forcedOngoing) {
        showNotification(id, getString(stringId), command, forcedOngoing);
    }

    private void showNotificationText(int id, String statusText) {
        showNotificationCommand(id, statusText, 0);
    }

    private void showNotificationCommand(int id, String statusText, int command) {
        showNotification(id, statusText, command, false);
    }

    /**
     * Every notification carries a broadcast to commandAction with the given command, which
     * CommandReceiver dispatches after clearing all notifications; command 0 therefore makes a tap
     * only clear them. Below API 11 nothing is built. The post goes through handler2, so the
     * notification appears on the looper thread after the current work.
     */
    private void showNotification(int id, String statusText, int command, boolean forcedOngoing) {
        statusText = Utils.transliterateGeorgian(statusText);
        Resources resources = getResources();
        final Intent intent = new Intent(commandAction);
        intent.putExtra("command", command);
        // Request code 0 and a fixed action give every notification the same PendingIntent
        // identity, extras aside; FLAG_CANCEL_CURRENT replaces the previous one, so only the most
        // recently posted notification's tap still delivers a command. From API 23 it is
        // immutable.
        final PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        if (Build.VERSION.SDK_INT >= 11) {
            final Notification.Builder builder =
                    new Notification.Builder(this)
                            .setAutoCancel(command != 0)
                            .setContentTitle(resources.getString(getTitleResId()))
                            .setContentText(statusText)
                            .setContentIntent(contentIntent)
                            .setOngoing(forcedOngoing)
                            .setSmallIcon(getSmallIconRes())
                            .setDefaults(0)
                            .setTicker(statusText);
            final Notification notification;
            // Notification.Builder.build exists from API 16; getNotification is the older
            // equivalent.
            if (Build.VERSION.SDK_INT >= 16) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
            handler2.post(new NotificationPoster(id, notification));
        }
    }

    /**
     * commit writes synchronously, so a DownloadTask started right after sees the new pause state.
     */
    @SuppressWarnings({"deprecation"})
    private static void setPaused(SharedPreferences preferences, boolean paused) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pause", paused);
        editor.commit();
    }

    /**
     * Either reuses a finished file or moves on to downloading. When auto download is off (the
     * "auto download" preference, defaulting to isAutoDownload) and no retry is in progress, a
     * file of the expected size with a matching checksum is announced as ready, otherwise the
     * update is announced as available if asked. In every other case DownloadTask starts, and it
     * re-verifies a complete file itself.
     */
    private void checkDownloadedFile(UpdateInfo version, boolean notifyAvailable) {
        if (!downloading && !getPreferences().getBoolean("auto download", isAutoDownload())) {
            final File file = resolveUpdateFile(getUpdateDir(), buildApkName(version.versionCode));
            if (file.exists() && file.length() == version.fileSize) {
                // The expected checksum is hex text, so its bytes are compared with the computed
                // hex; an expected value of the wrong length makes checksumMatches throw instead
                // of returning false.
                if (version.checksum != null && checksumMatches(file, version.checksum.getBytes())) {
                    notifyReady(version);
                    return;
                }
            }
            if (notifyAvailable) {
                notifyAvailable(version);
            }
        } else {
            startDownloadTask();
        }
    }

    /**
     * Fixed true, so notifyDownloading always posts its progress notification.
     */
    private boolean shouldNotifyProgress() {
        return true;
    }

    /**
     * Fetches the URL with default options and parses the body, decoded with the platform charset
     * (UTF-8 on Android), as JSON into a Bundle; an empty or failed download or unparsable JSON
     * yields null.
     */
    private Bundle parseBundle(String url) {
        byte[] bytes = downloadUrl(url);
        Bundle bundle = null;
        if (bytes != null && bytes.length > 0) {
            try {
                bundle = Utils.gson.fromJson(new String(bytes), Bundle.class);
            } catch (Throwable e) {
                Logger.error(this, "error: " + e);
            }
        }
        return bundle;
    }

    /**
     * Returns the File for the given update name in dir and deletes every other entry found there;
     * below API 9 the name gets an "update." prefix and entries starting with "update." are left
     * alone instead. A matching regular file is made readable by its owner and then by everyone
     * before being returned; otherwise a not-yet-created File with that name is returned, also
     * when listing fails. Null only for a null or empty name.
     */
    private static File resolveUpdateFile(File dir, String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 9) {
            name = "update." + name;
        }
        File file = null;
        try {
            final String[] names = dir.list();
            if (names != null && names.length > 0) {
                for (int i = 0; i < names.length; ++i) {
                    if (names[i] != null) {
                        File existingFile = new File(dir, names[i]);
                        if (names[i].equals(name) && existingFile.isFile()) {
                            if (Build.VERSION.SDK_INT >= 9) {
                                if (!existingFile.setReadable(true, true)) {
                                    Logger.warn(null, "\"" + existingFile.getAbsolutePath() + "\": setReadable(true,true) has failed");
                                }
                                if (!existingFile.setReadable(true, false)) {
                                    Logger.warn(null, "\"" + existingFile.getAbsolutePath() + "\": setReadable(true,false) has failed");
                                }
                            }
                            file = existingFile;
                        } else if (Build.VERSION.SDK_INT < 9 && names[i].startsWith("update.")) {
                            // skip
                        } else {
                            Utils.deleteFile(existingFile);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(null, "error: " + e);
        }
        if (file == null) {
            file = new File(dir, name);
        }
        return file;
    }

    /**
     * URL serving the checksum of the first offset bytes of the update: the version query stem
     * followed by prefix, suffix and the byte count, e.g. ending in prefix, suffix and "80000" for
     * an 80000-byte partial file. Null when either prefix or suffix is empty, which makes
     * isPartialFileValid discard partial files.
     */
    private String buildCacheKey(long offset) {
        if (TextUtils.isEmpty(packageInfoPrefix)
                || TextUtils.isEmpty(packageInfoSuffix)) {
            return null;
        }
        return sourcePath
                + packageName
                + versionCodePrefix
                + currentVersionCode
                + versionNamePrefix
                + currentVersionName
                + packageInfoPrefix
                + packageInfoSuffix
                + offset;
    }

    /**
     * Writes the record in one synchronous commit; optional fields are removed rather than stored
     * empty, so readActualVersion returns their defaults, null or 0.
     */
    @SuppressWarnings({"deprecation"})
    private static void saveActualVersion(SharedPreferences preferences, UpdateInfo actualVersion) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("actual version code", actualVersion.versionCode);
        if (actualVersion.versionName == null) {
            editor.remove("actual version name");
        } else {
            editor.putString("actual version name", actualVersion.versionName);
        }
        editor.putInt("actual min sdk version", actualVersion.minSdkVersion);
        if (actualVersion.targetSdkVersion > 0) {
            editor.putInt("actual target sdk version", actualVersion.targetSdkVersion);
        } else {
            editor.remove("actual target sdk version");
        }
        editor.putString("actual checksum", actualVersion.checksum);
        editor.putString("actual file path", actualVersion.filePath);
        editor.putLong("actual file size", actualVersion.fileSize);
        if (actualVersion.lastModified == null || actualVersion.lastModified.length() == 0) {
            editor.remove("actual last modified");
        } else {
            editor.putString("actual last modified", actualVersion.lastModified);
        }
        editor.commit();
    }

    /**
     * True when no download runs or the running one is for a different version, which is stopped
     * first; false when this exact version is already downloading, so the caller doesn't start it
     * twice.
     */
    private boolean isNewDownload(UpdateInfo actualVersion) {
        synchronized (downloadTask) {
            if (downloadTask.running != null) {
                if (downloadTask.running.equals(actualVersion)) {
                    return false;
                }
                stopDownload();
            }
        }
        return true;
    }

    /**
     * Reports a checksum or signature mismatch: broadcast 201 with the record and the computed
     * checksum, notification slot 0 whose tap (command 1) runs a new check, then the hook.
     */
    private void notifyCorruptFile(UpdateInfo actualVersion, String fileChecksum) {
        final Bundle bundle = new Bundle(2);
        bundle.putParcelable("actualVersion", actualVersion);
        bundle.putString("fileChecksum", fileChecksum);
        broadcast(201, bundle);
        showNotificationRes(0, Ids.Strings.UpdateServerDownloadedFileIsCorrupt, 1);
        onDownloadCorrupt(actualVersion, fileChecksum);
    }

    /**
     * Slot 5 carries no command, so a tap only clears notifications.
     */
    private void notifyInsufficientSpace(final UpdateInfo actualVersion, long freeSpace, long requiredSpace) {
        final Bundle bundle = new Bundle(3);
        bundle.putParcelable("actualVersion", actualVersion);
        bundle.putLong("availableSpace", freeSpace);
        bundle.putLong("requiredSpace", requiredSpace);
        broadcast(206, bundle);
        showNotificationText(5, buildStatusText(isDowngrade(actualVersion) ?
                Ids.Strings.UpdateServerInsufficientSpaceDowngradeFmt :
                Ids.Strings.UpdateServerInsufficientSpaceFmt,actualVersion));
        onInsufficientSpace(actualVersion, freeSpace, requiredSpace);
    }

    /**
     * Unknown codes (0) never count. Example: installed 42 and offered 40 is a downgrade; offered
     * 0 or 45 is not.
     */
    private boolean isDowngrade(UpdateInfo actualVersion) {
        return currentVersionCode != 0 
                && actualVersion != null 
                && actualVersion.versionCode != 0
                && actualVersion.versionCode < currentVersionCode;
    }

    /**
     * Slot 8 is forced ongoing and its tap (command 4) runs installUpdate.
     */
    private void notifyReady(UpdateInfo actualVersion) {
        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("actualVersion", actualVersion);
        broadcast(209, bundle);
        showNotification(8, buildStatusText(isDowngrade(actualVersion) ?
                Ids.Strings.UpdateServerDowngradeIsReadyFmt :
                Ids.Strings.UpdateServerUpdateIsReadyFmt, actualVersion), 4, true);
        onUpdateReady(actualVersion);
    }

    /**
     * Slot 1 is forced ongoing; with isNotificationOngoing() its tap pauses the download (command
     * 3), otherwise it carries no command.
     */
    private void notifyDownloading(UpdateInfo actualVersion) {
        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("actualVersion", actualVersion);
        broadcast(202, bundle);
        if (shouldNotifyProgress()) {
            showNotification(1, buildStatusText(isDowngrade(actualVersion) ?
                    Ids.Strings.UpdateServerDownloadingDowngradeFmt :
                    Ids.Strings.UpdateServerDownloadingFmt, actualVersion), isNotificationOngoing()?3:0, true);
        }
        onDownloadStarted(actualVersion);
    }

    /**
     * Only used below API 9, where the update lives in the files directory: it opens the same
     * "update."-prefixed path that resolveUpdateFile builds there, in append mode so a partial
     * file is continued.
     */
    @SuppressWarnings({"deprecation"})
    private FileOutputStream openTempFile(String name) throws FileNotFoundException {
        return openFileOutput(name, Context.MODE_WORLD_READABLE | Context.MODE_APPEND);
    }

    /**
     * Slot 7; its tap (command 2) goes through resumeDownload, which clears any pause and starts
     * the download.
     */
    private void notifyAvailable(UpdateInfo actualVersion) {
        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("actualVersion", actualVersion);
        broadcast(208, bundle);
        showNotificationCommand(7, buildStatusText(isDowngrade(actualVersion) ?
                Ids.Strings.UpdateServerDowngradeIsAvailableFmt :
                Ids.Strings.UpdateServerUpdateIsAvailableFmt, actualVersion), 2);
        onUpdateAvailable(actualVersion);
    }

    /**
     * A first failure is retried once, silently: downloading becomes true and a check is scheduled
     * in 1 ms, so when that check reaches checkDownloadedFile it starts DownloadTask directly.
     * Only a failure while the flag is still set is reported, with broadcast 204, notification
     * slot 3 whose tap re-checks, and the hook.
     */
    private void notifyDownloadFailed(UpdateInfo actualVersion, long dowloadedSize) {
        if (!downloading) {
            downloading = true;
            scheduleCheck(1);
        } else {
            downloading = false;
            final Bundle bundle = new Bundle(2);
            bundle.putParcelable("actualVersion", actualVersion);
            bundle.putLong("dowloadedSize", dowloadedSize);
            broadcast(204, bundle);
            if (shouldNotifyFailure()) {
                showNotificationCommand(3, buildStatusText(isDowngrade(actualVersion) ?
                                Ids.Strings.UpdateServerFailedDownloadDowngradeFmt :
                                Ids.Strings.UpdateServerFailedDownloadFmt, actualVersion),
                        1);
            }
            onDownloadFailed(actualVersion, dowloadedSize);
        }
    }

    /**
     * Reported when a partial file fails verification on a resumable download; unlike
     * notifyDownloadFailed it never retries on its own.
     */
    private void notifyResumeFailed(UpdateInfo actualVersion, long dowloadedSize) {
        final Bundle bundle = new Bundle(2);
        bundle.putParcelable("actualVersion", actualVersion);
        bundle.putLong("dowloadedSize", dowloadedSize);
        broadcast(205, bundle);
        if (shouldNotifyFailure()) {
            showNotificationCommand(4, buildStatusText(isDowngrade(actualVersion) ?
                            Ids.Strings.UpdateServerFailedResumeDowngradeFmt :
                            Ids.Strings.UpdateServerFailedResumeFmt, actualVersion),
                    1);
        }
        onResumeFailed(actualVersion, dowloadedSize);
    }

    /**
     * Removes every saved-record key in one commit; a failure is only logged, so callers go on as
     * if the record were cleared.
     */
    @SuppressWarnings({"deprecation"})
    private static void clearActualVersion(final SharedPreferences preferences) {
        try {
            final SharedPreferences.Editor editor = preferences.edit();
            for (String key : PREF_KEYS) {
                editor.remove(key);
            }
            editor.commit();
        } catch (Throwable e) {
            Logger.error(null, "error: " + e);
        }
    }

    /**
     * Default no-op hooks a subclass may override; each runs after the matching broadcast and
     * notification.
     */
    protected void onDownloadCorrupt(UpdateInfo actualVersion, String fileChecksum) {
    }
    
    /**
     * Shifts every notification id: slots 0 to 8 become offset to offset+8, so the offset must
     * leave that range free of the app's other notifications.
     */
    protected int getNotificationIdOffset() {
        return 0;
    }

    protected void onDownloadPaused(UpdateInfo actualVersion) {
    }

    protected void onResumeFailed(UpdateInfo actualVersion, long dowloadedSize) {
    }

    protected void onInsufficientSpace(UpdateInfo actualVersion, long freeSpace, long requiredSpace) {
    }

    protected void onDownloadStarted(UpdateInfo actualVersion) {
    }

    protected void onUpdateAvailable(UpdateInfo actualVersion) {
    }

    protected void onUpdateReady(UpdateInfo actualVersion) {
    }

    protected void onDownloadFailed(UpdateInfo actualVersion, long dowloadedSize) {
    }

    /**
     * File name for a version, e.g. versionCode 42 with the default extension gives the package
     * name followed by "-42.apk".
     */
    private String buildApkName(int versionCode) {
        return packageName + "-" + versionCode + packageExtension;
    }

    /**
     * A missing flag reads as not paused.
     */
    private static boolean isPaused(SharedPreferences preferences) {
        return preferences.getBoolean("pause", false);
    }

    /**
     * Runs on handler2's looper. Posts the notification under its offset id, removes the
     * previously shown one unless it is the same slot, and records this slot, all under
     * NOTIFY_LOCK so two posts can't interleave their bookkeeping.
     */
    private class NotificationPoster implements Runnable {
        private final int notificationId;
        private final Notification notification;

        public NotificationPoster(int id, Notification notification) {
            this.notificationId = id;
            this.notification = notification;
        }

        @Override
        public void run() {
            synchronized (NOTIFY_LOCK) {
                notificationManager.notify(notificationId + notificationIdOffset, notification);
                cancelPendingNotificationExcept(notificationId);
                shownNotificationId = notificationId;
            }
        }
    }

    /**
     * Decides whether an existing file can be continued. True means go on, possibly after deleting
     * the file to restart from zero; false means the chunk checksum couldn't be fetched or the
     * file couldn't be deleted. Example with the default 50000 minimum and a 200000-byte update: a
     * 30000-byte file is deleted, an 80000-byte one is checked against buildCacheKey(80000), a
     * 200000-byte one against the full checksum.
     */
    protected final boolean isPartialFileValid(File file, long fileSize, String checksum) {
        final long length = file.length();
        if (length == 0) {
            return true;
        }
        // Files no longer than the minimum, or longer than the update, skip verification and fall
        // through to deletion.
        if (length <= fileSize && length > minPartialSize) {
            final byte[] checksum2;
            if (length == fileSize) {
                checksum2 = checksum.getBytes();
            } else {
                final String key = buildCacheKey(length);
                // Without prefix and suffix there is no chunk checksum URL, so a partial file
                // can't be verified and is discarded; deletion is tried twice.
                if (TextUtils.isEmpty(key)) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            if (!file.delete()) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                checksum2 = downloadUrl(key);
            }
            // A failed or empty checksum fetch keeps the file and reports failure, so a network
            // error doesn't throw away the partial download.
            if (checksum2 == null || checksum2.length <= 0) {
                return false;
            }
            // A fetched checksum of the wrong length throws InvalidParameterException, which is
            // handled like a mismatch.
            try {
                if (checksumMatches(file, checksum2)) {
                    return true;
                }
            } catch (InvalidParameterException e) {
                Logger.error(this, "error: " + e);
            }
        }
        // Reached on a mismatch or an out-of-range length: the file is removed so the download
        // restarts at offset 0, with deletion tried twice.
        if (file.exists()) {
            if (!file.delete()) {
                if (!file.delete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like checksumMatches, but takes the expected value as text and hands back the computed hex
     * through the holder, which callers pass on to notifyCorruptFile.
     */
    protected final boolean computeAndCheckChecksum(File sourceFile, String checksum, final Holder<String> checksum2) {
        return verifyChecksum(sourceFile, checksum.getBytes(), checksum2);
    }

    /**
     * The expected value must be hex text as bytes, e.g. from String.getBytes().
     */
    protected final boolean checksumMatches(File file, byte[] checksum) {
        return verifyChecksum(file, checksum, null);
    }

    /**
     * Hashes the whole file with hashAlgorithm and compares the hex produced by Utils.toHexBytes
     * byte by byte with the expected value, so letter case must match. Returns false, leaving the
     * holder untouched, when the file can't be made readable, opened or read; throws
     * InvalidParameterException for an expected value that isn't checksumLength bytes. On a
     * mismatch the holder still gets the computed value.
     */
    protected final boolean verifyChecksum(File sourceFile, byte[] checksum, final Holder<String> checksum2) {
        if (checksum == null || checksum.length != checksumLength) {
            throw new InvalidParameterException("invalid checksum bytes: " + Utils.dump(checksum));
        }
        if (Build.VERSION.SDK_INT >= 9) {
            if (!sourceFile.setReadable(true, true)) {
                Logger.warn(this, "\"" + sourceFile.getAbsolutePath() + "\": setReadable(true,true) failed");
                return false;
            }
            if (!sourceFile.setReadable(true, false)) {
                Logger.warn(this, "\"" + sourceFile.getAbsolutePath() + "\": setReadable(true,false) failed");
                return false;
            }
        }
        InputStream input;
        try {
            input = new FileInputStream(sourceFile);
        } catch (FileNotFoundException e) {
            Logger.wtf(this, "file not found: " + e);
            return false;
        } catch (Throwable e) {
            Logger.error(this, "can not open file \"" + sourceFile.getAbsolutePath() + "\": " + e);
            return false;
        }
        try {
            // 0x19000-byte buffer, the same size DownloadTask uses for chunks.
            byte[] buffer = new byte[0x19000];
            int bytesRead;
            final MessageDigest digest = createDigest();
            try {
                while ((bytesRead = input.read(buffer)) != -1) {
                    if (bytesRead > 0) {
                        digest.update(buffer, 0, bytesRead);
                    }
                }
            } catch (IOException e) {
                Logger.error(this, "can not read file \"" + sourceFile.getAbsolutePath() + "\": " + e);
                return false;
            }
            final byte[] checksumBytes = Utils.toHexBytes(digest.digest());
            if (checksum2 != null) {
                checksum2.value = new String(checksumBytes);
            }
            return Arrays.equals(checksum, checksumBytes);
        } finally {
            Utils.closeQuietly(input);
        }
    }

    /**
     * Plain fetch: no range, compressed transfer allowed, unknown encodings kept, no date
     * precondition.
     */
    protected final byte[] downloadUrl(String url) {
        return downloadUrl(url, 0, 0, true, true, null);
    }

    /**
     * Null when the string isn't a valid URL.
     */
    protected final byte[] downloadUrl(String url, long offset, long length, boolean useCompression, boolean ignoreUnknownEncoding, String lastModified) {
        try {
            final URL sourceUrl = new URL(url);
            return downloadUrl(sourceUrl, offset, length, useCompression, ignoreUnknownEncoding, lastModified);
        } catch (MalformedURLException e) {
            Logger.error(this, "error: " + e);
            return null;
        }
    }

    /**
     * Blocks the calling thread until the fetch ends; interrupting the caller abandons it and
     * returns whatever was stored, usually null.
     */
    protected final byte[] downloadUrl(URL sourceUrl, long offset, long length, boolean useCompression, boolean ignoreUnknownEncoding, String lastModified) {
        return new Downloader(sourceUrl, offset, length, useCompression, ignoreUnknownEncoding, lastModified).download();
    }

    /**
     * Acts only while a download runs and isn't paused yet: the persisted flag is set first, then
     * the worker is stopped, so a DownloadTask started later sees the pause and only re-shows the
     * paused notification.
     */
    protected final void pauseDownload() {
        synchronized (pauseLock) {
            final SharedPreferences preferences = getPreferences();
            if (downloadTask.running != null) {
                if (!isPaused(preferences)) {
                    final UpdateInfo actualVersion = downloadTask.running;
                    setPaused(preferences, true);
                    stopDownload();
                    notifyPaused(actualVersion);
                }
            }
        }
    }

    /**
     * Slot 2 is forced ongoing; its tap (command 2) resumes the download.
     */
    private void notifyPaused(UpdateInfo actualVersion) {
        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("actualVersion", actualVersion);
        broadcast(203, bundle);
        showNotification(2, buildStatusText(isDowngrade(actualVersion) ?
                Ids.Strings.UpdateServerPausedDowngradeFmt :
                Ids.Strings.UpdateServerPausedFmt, actualVersion), 2, true);
        onDownloadPaused(actualVersion);
    }

    /**
     * Clears the persisted pause, if set, and starts a download; if one already runs, the new
     * thread returns at once.
     */
    protected final void resumeDownload() {
        synchronized (pauseLock) {
            final SharedPreferences preferences = getPreferences();
            if (isPaused(preferences)) {
                setPaused(preferences, false);
            }
            startDownloadTask();
        }
    }

    /**
     * Partial files up to this many bytes are not verified but downloaded again from scratch.
     */
    protected long getMinPartialSize() {
        return 50000;
    }

    /**
     * Every call spawns a thread; DownloadTask's own guard turns extra ones into no-ops.
     */
    protected final void startDownloadTask() {
        new Thread(downloadTask).start();
    }

    /**
     * Re-verifies the saved download right before handing it to the system installer. A missing
     * record or file triggers a new check, a checksum or signing mismatch is reported as corrupt,
     * and a permission or launch failure re-shows the ready notification so the user can try
     * again.
     */
    protected final void installUpdate() {
        final SharedPreferences preferences = getPreferences();
        final UpdateInfo actualVersion = readActualVersion(preferences);
        try {
            if (!actualVersion.isValid()) {
                scheduleCheck(1);
            } else {
                final File updateDir = getUpdateDir();
                final File file = resolveUpdateFile(updateDir, buildApkName(actualVersion.versionCode));
                if (!file.exists()) {
                    scheduleCheck(1);
                } else {
                    final Holder<String> checksum = new Holder<String>();
                    if (computeAndCheckChecksum(file, actualVersion.checksum, checksum)) {
                        if (!isSignedAsCurrent(file)) {
                            Logger.error(this, "signatures of downloaded package do not match current package");
                            notifyCorruptFile(actualVersion, checksum.value);
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= 9) {
                            if (!file.setReadable(true, true) || !file.setReadable(true, false)) {
                                Logger.error(this, "can not change file permissions");
                                notifyReady(actualVersion);
                                return;
                            }
                        }
                        // INSTALL_PACKAGE exists from API 14; older systems get VIEW with the
                        // package MIME type. From API 24 a file URI may not leave the app, so the
                        // installer gets the file provider's URI and a grant to read it.
                        final Intent intent = new Intent(Build.VERSION.SDK_INT >= 14 ? "android.intent.action.INSTALL_PACKAGE" : "android.intent.action.VIEW");
                        intent.setDataAndType(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file), "application/vnd.android.package-archive");
                        // NEW_TASK is needed to start an activity from a service context; the read
                        // grant applies to the provider URI used from API 24.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        notifyCorruptFile(actualVersion, checksum.value);
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception, e.g. no activity handling the install intent or a missing file
            // provider, falls back to the ready notification.
            Logger.error(this, "can not start installation of update: " + e);
            notifyReady(actualVersion);
        }
    }

    /**
     * Asks the server for the update offered to this exact installed version; null when the fetch
     * or the JSON parse fails.
     */
    protected final UpdateInfo readSavedVersion() {
        new UpdateInfo();
        // The query is the same stem buildCacheKey extends: source, info path, package name, then
        // each prefix followed by the installed code and name.
        Bundle paramBundle = parseBundle(updateSource + packageInfoPath + packageName + versionCodePrefix + currentVersionCode + versionNamePrefix + currentVersionName);
        if (paramBundle != null) {
            return new UpdateInfo(paramBundle);
        }
        return null;
    }

    /**
     * Hashes each non-null signing certificate with hashAlgorithm and joins the hex values with
     * commas in the package's order, e.g. two certificates give "hex1,hex2". Null when the info,
     * the array or every entry is missing. Two packages compare equal only if their certificates
     * hash identically in the same order.
     */
    public final String computeSignaturesChecksum(PackageInfo packageInfo) {
        if (packageInfo != null) {
            final Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                final StringBuilder builder = new StringBuilder(signatures.length * checksumLength * 2);
                boolean theFirst = true;
                for (int i = 0; i < signatures.length; ++i) {
                    if (signatures[i] != null) {
                        if (theFirst) {
                            theFirst = false;
                        } else {
                            builder.append(',');
                        }
                        builder.append(Utils.toHex(createDigest().digest(signatures[i].toByteArray())));
                    }
                }
                return builder.length() == 0 ? null : builder.toString();
            }
        }
        return null;
    }

    /**
     * Replaces any pending check with one due in delayMs. The due time is persisted first so
     * scheduleRunnable can honour it after a restart, e.g. delayMs 1800000 at time T stores
     * T+1800000. A delay of 1 ms is how callers ask for an immediate check.
     */
    protected final void scheduleCheck(long delayMs) {
        synchronized (stateLock) {
            cancelScheduled();
            if (timer == null) {
                timer = new Timer(true);
            }
            final SharedPreferences.Editor editor = getPreferences().edit();
            editor.putLong("scheduled update", System.currentTimeMillis() + delayMs);
            editor.commit();
            timer.schedule(scheduledTask = new UpdateCheckTask(), delayMs);
        }
    }

    /**
     * Fires on the Timer's thread, clears its own slot, and runs the check on a new thread so
     * network work never blocks the timer.
     */
    private class UpdateCheckTask extends TimerTask {
        @Override
        public void run() {
            synchronized (stateLock) {
                scheduledTask = null;
                if (timer != null) {
                    timer.purge();
                }
            }
            new Thread(checkTask).start();
        }
    }

    /**
     * Cancels the tracked notification unless it is the given local slot, and stops tracking it
     * either way; -1 cancels whatever is tracked.
     */
    protected final void cancelPendingNotificationExcept(int id) {
        synchronized (NOTIFY_LOCK) {
            if (shownNotificationId != -1) {
                if (id != shownNotificationId) {
                    notificationManager.cancel(shownNotificationId + notificationIdOffset);
                }
                shownNotificationId = -1;
            }
        }
    }

    /**
     * Compares the server's offer with the saved record and decides whether to clear it, replace
     * it or continue downloading it. Every early return passes through the finally block, which
     * frees the task for the next run, and the interrupted checks between steps let stopCheck end
     * it between them.
     */
    private class CheckTask implements Runnable {
        private boolean interrupted;
        private boolean running;

        @Override
        public void run() {
            // Claims the task atomically; a concurrent run exits here without touching
            // notifications.
            synchronized (this) {
                if (running) {
                    return;
                }
                running = true;
                checkThread = Thread.currentThread();
                interrupted = false;
                // A new check starts with no notification from this service showing.
                cancelAllNotifications();
            }
            try {
                if (interrupted) {
                    return;
                }
                // Without the installed version nothing can be compared, so the check ends.
                if (currentVersionCode == -1) {
                    downloading = false;
                    Logger.wtf(this, "can not get current application version");
                    stopSelfIfNeeded();
                    return;
                }
                // Offline: try again after the retry interval, or after the periodic interval if
                // no retry is set; with both at zero nothing further is scheduled.
                if (!isNetworkAvailable()) {
                    if (retryIntervalMs > 0) {
                        scheduleCheck(retryIntervalMs);
                    } else if (checkIntervalMs > 0) {
                        scheduleCheck(checkIntervalMs);
                    }
                    downloading = false;
                    stopSelfIfNeeded();
                    return;
                }
                if (interrupted) {
                    return;
                }
                // Blocks on the network; stopCheck's interrupt makes it return early.
                final UpdateInfo availableVersion = readSavedVersion();
                if (interrupted) {
                    return;
                }
                // The next periodic check is scheduled once the server was asked, even when it
                // gave no usable answer. The no-network path above uses the retry interval instead.
                if (!shouldStopWhenIdle() && checkIntervalMs > 0) {
                    scheduleCheck(checkIntervalMs);
                }
                // No answer from the server: only the periodic schedule above happens and the
                // saved state is left as is.
                if (availableVersion == null) {
                    return;
                }
                final SharedPreferences preferences = getPreferences();
                final UpdateInfo actualVersion = readActualVersion(preferences);
                if (interrupted) {
                    return;
                }
                // The server offered nothing usable. A still-valid saved record is reused without
                // fresh confirmation, so resumable is false and a failed download drops it;
                // otherwise everything is cleared and any download stopped.
                if (!availableVersion.isValid()) {
                    if (actualVersion.isValid()) {
                        if (isNewDownload(actualVersion)) {
                            resumable = false;
                            checkAndNotify(actualVersion);
                        }
                    } else {
                        clearActualVersion(preferences);
                        stopDownload();
                        downloading = false;
                        stopSelfIfNeeded();
                    }
                    return;
                }
                if (interrupted) {
                    return;
                }
                // The server offers the installed version, so any pending update is obsolete.
                if (availableVersion.versionCode == currentVersionCode) {
                    Logger.debug(this, "current version is actual");
                    stopDownload();
                    clearActualVersion(preferences);
                    downloading = false;
                    stopSelfIfNeeded();
                    return;
                }
                if (interrupted) {
                    return;
                }
                if (actualVersion.isValid()) {
                    // The saved record names the installed version while the server offers
                    // another; nothing is done on this run.
                    if (actualVersion.versionCode == currentVersionCode) {
                        Logger.debug(this, "current version is actual (saved)");
                        downloading = false;
                        stopSelfIfNeeded();
                        return;
                    }
                    // Saved record matches the offer: continue that update as resumable unless it
                    // is already downloading.
                    if (actualVersion.equals(availableVersion)) {
                        if (isNewDownload(actualVersion)) {
                            resumable = true;
                            checkAndNotify(actualVersion);
                        }
                        return;
                    }
                }
                if (interrupted) {
                    return;
                }
                // A different version is offered: the old download is stopped and the update
                // directory emptied before the new record replaces the saved one, so no file of
                // the old version is kept.
                stopDownload();
                // сохраненная версия устарела: очищаем каталог обновлений
                Utils.deleteContents(getUpdateDir());
                if (interrupted) {
                    return;
                }
                // Saved before checkAndNotify, because DownloadTask reads the record back from
                // preferences.
                saveActualVersion(preferences, availableVersion);
                if (interrupted) {
                    return;
                }
                resumable = true;
                Logger.error("AppUpdater", "actual version is ready");
                checkAndNotify(availableVersion);
            } finally {
                // Releases the task; an interrupted run also ends any retry cycle.
                synchronized (this) {
                    running = false;
                    checkThread = null;
                    if (interrupted) {
                        downloading = false;
                    }
                }
            }
        }
    }

    /**
     * Downloads the saved update into the update directory in ranged chunks appended to any
     * partial file, then verifies size, checksum and signatures. Only one run at a time: running
     * holds the version being fetched and is cleared in the finally block.
     */
    private class DownloadTask implements Runnable {
        private boolean interrupted;
        private UpdateInfo running;

        @Override
        public void run() {
            final SharedPreferences preferences = getPreferences();

            synchronized (this) {
                if (running != null) {
                    return;
                }

                // Requires a valid saved record and readable own signatures; without the latter
                // isSignedAsCurrent could never succeed, so nothing is fetched.
                running = readActualVersion(preferences);
                if (!running.isValid() || TextUtils.isEmpty(getCurrentSignaturesChecksum())) {
                    running = null;
                    cancelAllNotifications();
                    return;
                }

                interrupted = false;
                downloadThread = Thread.currentThread();
                cancelPendingNotification();
            }

            try {
                // A persisted pause wins over every start request: only the paused notification is
                // shown.
                synchronized (pauseLock) {
                    if (isPaused(preferences)) {
                        notifyPaused(running);
                        return;
                    }
                }
                if (interrupted) return;
                if (currentVersionCode == -1) {
                    downloading = false;
                    Logger.wtf(this, "can not get application's current version");
                } else {
                    if (interrupted) return;
                    // A saved record for the installed version means the update is applied; it is
                    // cleared instead of downloaded.
                    if (running.versionCode != currentVersionCode) {
                        final File file;

                        final File updateDir = getUpdateDir();
                        final String fileName = buildApkName(running.versionCode);
                        file = resolveUpdateFile(updateDir, fileName);

                        if (interrupted) return;
                        if (Build.VERSION.SDK_INT >= 9) {
                            // Needs only the bytes still missing. Example: a 10000000-byte update
                            // with 4000000 on disk needs 6000000 usable bytes in the update
                            // directory.
                            final long required = running.fileSize - file.length();
                            final File parentFile = file.getParentFile();
                            final long available = parentFile.getUsableSpace();
                            if (required > available) { // размер требуемой больше доступной
                                downloading = false;
                                notifyInsufficientSpace(running, available, required);
                                return;
                            }
                        }

                        if (interrupted) return;
                        // An unusable partial file ends the run: a resumable update reports the
                        // failed resume, otherwise the saved record is dropped.
                        if (!isPartialFileValid(file, running.fileSize, running.checksum)) {
                            downloading = false;
                            if (resumable) {
                                notifyResumeFailed(running, file.length());
                            } else {
                                cancelPendingNotification();
                                clearActualVersion(preferences);
                            }
                            return;
                        }

                        FileOutputStream out;
                        try {
                            if (interrupted) return;
                            // Both branches append to the file resolveUpdateFile returned.
                            if (Build.VERSION.SDK_INT >= 9) {
                                out = new FileOutputStream(file, true); // открываем выходной поток добавление в конец
                            } else {
                                out = openTempFile("update." + fileName);
                            }
                            // The progress notification only appears once the output file is open.
                            notifyDownloading(running);
                        } catch (Throwable e) {
                            if (interrupted) return;
                            Logger.wtf(this, "can not open file \"" + file.getAbsolutePath() + "\": " + e);
                            notifyDownloadFailed(running, file.length());
                            return;
                        }
                        // чтение с сервера
                        try {
                            // Resumes at the current file length; the first Range request starts
                            // there.
                            long downloaded = file.length();
                            while (downloaded < running.fileSize) {
                                if (interrupted) return;
                                // Chunks are at most 0x19000 bytes. Example: with 102400 bytes on
                                // disk of a 150000-byte file, the next request asks for 47600
                                // bytes at offset 102400. The saved lastModified is sent as
                                // If-Unmodified-Since with each chunk.
                                final long chunkSize = Math.min(running.fileSize - downloaded, 0x19000);
                                byte[] bytes = downloadUrl(running.filePath, downloaded, chunkSize, false, false, running.lastModified);
                                if (interrupted) return;
                                // Null means the fetch failed: a resumable download counts it
                                // through notifyDownloadFailed, a non-resumable one drops the
                                // saved record.
                                if (bytes == null) {
                                    if (resumable) {
                                        notifyDownloadFailed(running, file.length());
                                    } else {
                                        cancelPendingNotification();
                                        clearActualVersion(preferences);
                                    }
                                    return;
                                } else if (bytes.length > 0) {
                                    out.write(bytes);
                                    out.flush();
                                    downloaded = downloaded + bytes.length;
                                } else {
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                            if (interrupted) return;
                            Logger.error(this, "can not write downloaded data to file \"" + file.getAbsolutePath() + "\": " + e);
                            if (resumable) {
                                notifyDownloadFailed(running, file.length());
                            } else {
                                cancelPendingNotification();
                                clearActualVersion(preferences);
                            }
                            return;
                        } finally {
                            Utils.closeQuietly(out);
                        }
                        if (interrupted) return;
                        // Resolving again also deletes any other entries that appeared in the
                        // directory meanwhile.
                        final File file2 = resolveUpdateFile(updateDir, fileName);
                        final long fileSize = file2.length();
                        // A file longer or shorter than announced is handled like a failed
                        // download.
                        if (fileSize != running.fileSize) {
                            Logger.wtf(this, "downloaded file size (" + fileSize + ") is different from package info (" + running.fileSize + ")");
                            if (resumable) {
                                notifyDownloadFailed(running, fileSize);
                            } else {
                                cancelPendingNotification();
                                clearActualVersion(preferences);
                            }
                            return;
                        }
                        // The transfer is complete, so the retry cycle ends whatever verification
                        // finds.
                        downloading = false;

                        final Holder<String> actualChecksum = new Holder<>();
                        if (!computeAndCheckChecksum(file2, running.checksum, actualChecksum)) {
                            notifyCorruptFile(running, actualChecksum.value);
                        } else {
                            // If own signatures can't be read at this point, the file is reported
                            // neither ready nor corrupt; only a log entry is made.
                            final String checksum = getCurrentSignaturesChecksum();
                            if (checksum == null || checksum.length() == 0) {
                                Logger.wtf(this, "can not retrieve signatures' checksums from current package");
                            } else if (!isSignedAsCurrent(file2)) {
                                Logger.error(this, "signatures of downloaded package do not match current package");
                                notifyCorruptFile(running, actualChecksum.value);
                            } else {
                                notifyReady(running);
                            }
                        }
                    } else {
                        // The saved update is the installed version, so it is dropped without
                        // downloading.
                        clearActualVersion(preferences);
                        downloading = false;
                    }
                }
            } finally {
                // Frees the task on every return, so the next start can run.
                synchronized (this) {
                    running = null;
                    downloadThread = null;
                    if (interrupted) {
                        downloading = false;
                    }
                }
            }
        }
    }

    /**
     * Always lets checkDownloadedFile announce availability.
     */
    private void checkAndNotify(UpdateInfo actualVersion) {
        checkDownloadedFile(actualVersion, true);
    }

    /**
     * True only if the archive declares this app's package name and its whole certificate checksum
     * string, order included, equals the installed app's. Any failure, including unreadable own
     * signatures, counts as a mismatch.
     */
    private boolean isSignedAsCurrent(File file) {
        final String current = getCurrentSignaturesChecksum();
        if (TextUtils.isEmpty(current)) {
            return false;
        }
        try {
            final PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            return current.equals(computeSignaturesChecksum(archiveInfo));
        } catch (Throwable e) {
            Logger.error(this, "error: " + e);
            return false;
        }
    }

    /**
     * Fetches one URL into memory on its own thread, so the caller can be interrupted while it
     * waits. Up to five attempts are made, but a retry only follows when no connection is opened
     * or opening the response fails with something other than FileNotFoundException; every other
     * outcome ends after one attempt. data stays null on any failure.
     */
    private class Downloader implements Runnable {
        private final URL url;
        private final long offset;
        private final long length;
        private final boolean allowCompressed;
        private final boolean keepOnUnknownEncoding;
        private final String ifUnmodifiedSince;
        /**
         * Result, written by the worker thread and read by the caller after join; the synchronized
         * accessors make it visible across the two threads.
         */
        private byte[] data;
        /**
         * Set by download() when the waiting thread is interrupted; the worker polls it between
         * steps.
         */
        private boolean interrupted;

        private Downloader(URL sourceUrl, long offset, long length, boolean allowCompressed, boolean keepOnUnknownEncoding, String ifUnmodifiedSince) {
            this.url = sourceUrl;
            this.offset = offset;
            this.length = length;
            this.allowCompressed = allowCompressed;
            this.keepOnUnknownEncoding = keepOnUnknownEncoding;
            this.ifUnmodifiedSince = ifUnmodifiedSince;
        }

        private synchronized void setData(byte[] data) {
            this.data = data;
        }

        private synchronized byte[] getData() {
            return data;
        }

        /**
         * The join ends early if this thread is interrupted; the worker is then told to stop, and
         * whatever data it had already stored, usually none, is returned.
         */
        public byte[] download() {
            final Thread thread = new Thread(this);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
                thread.interrupt();
            }
            return getData();
        }

        @Override
        public void run() {
            // Offline: give up without any attempt.
            if (!isNetworkAvailable()) {
                return;
            }
            for (int i = 0; i < 5; ++i) {
                if (interrupted) {
                    return;
                }
                // Rejects a negative offset, and a suffix range (negative length) combined with an
                // offset.
                if (offset < 0 || offset > 0 && length < 0) {
                    Logger.error(this, "invalid range spec: offset: " + offset + "; length: " + length);
                    return;
                }
                // A null connection counts as a failed attempt and the loop tries again.
                final URLConnection connection = ConnectionFetcher.openWithTimeout(url, null, connectTimeoutMs);
                if (interrupted) {
                    return;
                }
                if (connection == null) {
                    Logger.debug(this, "can not open connection [#" + (i + 1) + "]");
                } else {
                    // Optional Host override from getHost, sent with every request.
                    if (!TextUtils.isEmpty(host)) {
                        connection.setRequestProperty("Host", host);
                    }
                    connection.setConnectTimeout(connectTimeoutMs);
                    // No caches and a closed connection per request, so each attempt and chunk
                    // uses a new connection.
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "close");
                    // Chunk downloads pass false and ask for identity encoding, so the bytes
                    // appended to the file are exactly the requested range; plain fetches accept
                    // gzip or deflate.
                    connection.setRequestProperty("Accept-Encoding", allowCompressed ? "gzip, deflate" : "identity");
                    // Sent when the saved lastModified is known, so the server can refuse if the
                    // file changed since the record was made.
                    if (ifUnmodifiedSince != null && ifUnmodifiedSince.length() > 0) {
                        connection.setRequestProperty("If-Unmodified-Since", ifUnmodifiedSince);
                    }
                    connection.setDoInput(true);
                    // Range forms: a positive length gives bytes=offset-(offset+length-1), e.g.
                    // offset 102400 and length 47600 give bytes=102400-149999; a negative length
                    // gives the suffix form, e.g. -500 gives bytes=-500 for the last 500 bytes.
                    // Offset 0 with length 0 sends no Range header.
                    if (offset > 0 || length != 0) {
                        connection.setRequestProperty("Range", "bytes=" + (length > 0 ? ("" + offset + "-" + (offset + length - 1)) : ("-" + -length)));
                    }
                    if (interrupted) {
                        return;
                    }
                    InputStream inputStream = null;
                    InputStream decodedStream = null;
                    boolean deflate = false;
                    try {
                        inputStream = connection.getInputStream();
                        if (interrupted) {
                            Utils.closeQuietly(inputStream);
                            return;
                        }
                        decodedStream = inputStream;
                        // The header is normalised by dropping every character other than letters,
                        // digits, underscore and hyphen and lower-casing the rest, e.g. " GZip; "
                        // becomes "gzip".
                        final String encoding = connection.getContentEncoding();
                        if (encoding != null) {
                            final String value = encoding.replaceAll("[^-\\w]+", "").toLowerCase();
                            if (!"identity".equals(value)) {
                                if ("gzip".equals(value) || "x-gzip".equals(value)) {
                                    decodedStream = new GZIPInputStream(inputStream);
                                } else if ("compress".equals(value) || "x-compress".equals(value)) {
                                    decodedStream = new CompressInputStream(inputStream);
                                } else if ("deflate".equals(value) || "x-deflate".equals(value)) {
                                    // Buffered and marked so the first 0x19000 bytes can be
                                    // replayed if they turn out to be raw deflate without a zlib
                                    // header; the catch below resets and retries with a headerless
                                    // Inflater.
                                    inputStream = new BufferedInputStream(inputStream);
                                    inputStream.mark(0x19000);
                                    decodedStream = new InflaterInputStream(inputStream);
                                    deflate = true;
                                } else {
                                    Logger.debug(this, "unknown content encoding: " + encoding + (value.equalsIgnoreCase(encoding) ? "" : " (" + value + ")"));
                                    // Plain fetches keep the undecoded body; chunk downloads pass
                                    // false and give up.
                                    if (!keepOnUnknownEncoding) {
                                        Utils.closeQuietly(inputStream);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // A FileNotFoundException, such as HttpURLConnection's for a 404, ends the
                        // fetch without retrying.
                        if (!interrupted) {
                            Logger.error(null, "file not found: " + e);
                            Utils.closeQuietly(inputStream);
                        }
                        return;
                    } catch (Throwable e) {
                        // Any other failure while opening the response goes on to the next
                        // attempt.
                        if (!interrupted) {
                            Logger.error(null, "error: " + e);
                            Utils.closeQuietly(inputStream);
                            continue;
                        }
                        Utils.closeQuietly(inputStream);
                        return;
                    }
                    if (!interrupted) {
                        connection.getContentLength();
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[0x19000];
                        int bytesRead;
                        try {
                            while ((bytesRead = decodedStream.read(buffer)) != -1) {
                                if (interrupted) {
                                    Utils.closeQuietly(inputStream);
                                    return;
                                }
                                if (bytesRead > 0) {
                                    out.write(buffer, 0, bytesRead);
                                }
                            }
                        } catch (IOException e) {
                            if (interrupted) {
                                Utils.closeQuietly(inputStream);
                                return;
                            }
                            // some servers send raw deflate data without the zlib header
                            if (deflate && out.size() == 0) {
                                try {
                                    // reset replays from the mark, which only works while fewer
                                    // than 0x19000 bytes were consumed; the fallback is only tried
                                    // when nothing was decoded yet.
                                    inputStream.reset();
                                    final InputStream rawDeflateStream = new InflaterInputStream(inputStream, new Inflater(true));
                                    while ((bytesRead = rawDeflateStream.read(buffer)) >= 0) {
                                        if (bytesRead > 0) {
                                            out.write(buffer, 0, bytesRead);
                                        }
                                        if (interrupted) {
                                            Utils.closeQuietly(inputStream);
                                            return;
                                        }
                                    }
                                } catch (IOException e2) {
                                    if (interrupted) {
                                        Utils.closeQuietly(inputStream);
                                        return;
                                    }
                                    Logger.error(null, "error: " + e2);
                                }
                            } else {
                                Logger.error(null, "error: " + e);
                            }
                        }
                        // Data read before a read error is still stored, so a caller can get a
                        // shorter body than requested; DownloadTask appends it and asks for the
                        // rest in the next chunk.
                        Utils.closeQuietly(inputStream);
                        setData(out.toByteArray());
                    } else {
                        Utils.closeQuietly(inputStream);
                    }
                    // Once a response stream was opened, the loop ends whether or not data was
                    // read.
                    return;
                }
            }
        }
    }

    /**
     * Passed by startUpdateFlow as the notify-available switch for a saved update found at
     * startup.
     */
    protected boolean isInstallEnabled() {
        return true;
    }

    /**
     * When false, failed downloads and resumes still broadcast and call their hooks but show no
     * notification.
     */
    protected abstract boolean shouldNotifyFailure();

    /**
     * Handles taps on this service's notifications: 1 checks, 2 resumes, 3 pauses, 4 installs. A
     * receiver registered without a handler runs on the main thread, so installUpdate, file
     * hashing included, runs there.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tap first clears all of this service's notifications.
            cancelAllNotifications();
            if (intent != null) {
                switch (intent.getIntExtra("command", -1)) {
                    case 1:
                        scheduleCheck(1);
                        break;
                    case 2:
                        resumeDownload();
                        break;
                    case 3:
                        pauseDownload();
                        break;
                    case 4:
                        installUpdate();
                        break;
                }
            }
        }
    }

    /**
     * Default for the "auto download" preference; when true a found update is downloaded instead
     * of only announced.
     */
    protected boolean isAutoDownload() {
        return true;
    }

    /**
     * Checked once in onCreate; true makes the service stop itself at every entry point.
     */
    protected boolean isDisabled() {
        return false;
    }

    /**
     * Chooses whether tapping the downloading notification pauses the download.
     */
    protected abstract boolean isNotificationOngoing();

    /**
     * Prefix and suffix are only used by buildCacheKey; an empty value from either disables chunk
     * checksum lookups, so partial files are restarted.
     */
    protected abstract String getPackageInfoPrefix();

    protected abstract String getPackageInfoSuffix();

    /**
     * Together with shouldShowVersionCode selects the suffix buildStatusText adds to notification
     * texts.
     */
    protected boolean shouldShowVersionName() {
        return false;
    }

    protected boolean shouldShowVersionCode() {
        return false;
    }

    /**
     * Required non-empty; each precedes the installed version code or name in the server query.
     */
    protected abstract String getVersionCodePrefix();

    protected abstract String getVersionNamePrefix();

    /**
     * Required non-empty; ends every update file name.
     */
    protected String getPackageExtension() {
        return ".apk";
    }

    /**
     * 14400000 ms is 4 hours; 0 or less disables the periodic check and leaves keepAlive false.
     */
    protected long getCheckIntervalMs() {
        return 14400000;
    }

    /**
     * When true the service stops after a check with nothing to do, and on start when the next
     * check isn't due yet, and no periodic check is scheduled after a server query.
     */
    protected boolean shouldStopWhenIdle() {
        return false;
    }

    /**
     * 1800000 ms is 30 minutes; used after finding no network, with the check interval taking over
     * when this is 0 or less.
     */
    protected long getRetryIntervalMs() {
        return 1800000;
    }

    /**
     * 30000 ms, passed to ConnectionFetcher and set as each connection's connect timeout.
     */
    protected int getConnectTimeoutMs() {
        return 30000;
    }

    /**
     * Null or empty sends no Host override.
     */
    protected String getHost() {
        return null;
    }

    protected boolean shouldKillProcess() {
        return false;
    }

    /**
     * Required non-empty; the stem of every server URL, followed by getPackageInfoPath.
     */
    protected abstract String getUpdateSource();

    protected abstract String getPackageInfoPath();

    /**
     * Must name a MessageDigest algorithm the platform supports; its digest length fixes the
     * checksum length expected from the server.
     */
    protected abstract String getHashAlgorithm();

    protected abstract int getSmallIconRes();

    /**
     * String resource used as every notification's title.
     */
    protected abstract int getTitleResId();

    /**
     * Checksum string of the installed app's own certificates, or null if it can't be read; the
     * reference every downloaded package is compared against.
     */
    public final String getCurrentSignaturesChecksum() {
        PackageManager packageManager = getPackageManager();
        String signaturesChecksum = null;
        if (packageManager != null) {
            try {
                signaturesChecksum = computeSignaturesChecksum(
                        packageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES));
            } catch (Throwable e) {
                Logger.error(this, "error: " + e);
            }
        }
        return signaturesChecksum;
    }
}
