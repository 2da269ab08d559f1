/*
 * Runs the driver app's background work as a sticky bound service that also serves as the
 * AppController the screens call. A main-thread handler runs pollTask, which sends one state
 * request; onStateResult then passes the answer through applyState into TrackingStore, queues the
 * offer and assign dialogs, notifies every StateListener and MainView, and schedules the next
 * poll. Location fixes enter through onLocationChanged, which extends the order track, advances
 * the taximeter, and either sends the fix or stacks it while offline; each successful poll then
 * uploads that stack. Dialogs wait in one queue, guarded by its own lock, until a BaseActivity
 * registers. The started, stopped and paused flags gate every poll, and web socket messages and
 * log-in trigger one at once.
 */
package com.priravik.driver.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.LocationFilter;
import com.priravik.driver.app.MainView;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.app.StateListener;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.location.listeners.LocationListener2;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.model.LatLngParser;
import com.priravik.driver.model.LocationReport;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.model.OrderDetails;
import com.priravik.driver.model.RouteInfo;
import com.priravik.driver.push.PushButton;
import com.priravik.driver.push.PushMessage;
import com.priravik.driver.push.PushParams;
import com.priravik.driver.ui.activities.BaseActivity;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.AppDatabase;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background service and its controller. It polls the driver state at
 * TrackingStore.getPollInterval(), fills TrackingStore from the answer and tells every
 * StateListener; it reports location fixes (kept in the offline stack while the server cannot be
 * reached), queues the dialogs for pushes and order offers on the visible screen, uploads photos,
 * keeps the web socket and the FCM token, and holds the foreground notification. Screens bind it
 * and get the controller from its binder (AppController.ControllerProvider).
 */
public class DriverService extends Service implements AppController, AppConstants, LocationListener2 {

    /**
     * The class that screens start and bind; a subclass may replace it.
     */
    public static Class<?> serviceClass = DriverService.class;
    /**
     * Activity opened from the notifications of other services (extra "launch").
     */
    public static Class<? extends Activity> notificationActivity;
    /**
     * Activity opened from this service's own notifications (extra "launch").
     */
    public static Class<? extends Activity> startActivityClass;

    /**
     * One id serves both startForeground and the later notify calls, so each status update
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Below this speed (5 km/h, in m/s) the taximeter counts idle time instead of distance.
     */
    private static final float IDLE_SPEED = 5f / 3.6f;
    /**
     * buildNotification creates this channel on API 26 and above, the first time it finds the
     * channel missing.
     */
    private static final String CHANNEL_ID = "driver_service";

    /**
     * The answer of the state request (GetState); every key is optional.
     */
    public static class StateInfo {
        /**
         * Gson leaves absent strings null and absent numbers 0 or false; applyState turns the null
         * state, status label, order id and price into "".
         */
        @SerializedName("s") public String state;
        @SerializedName("sl") public String statusLabel;
        /**
         * applyState treats both a missing id and "0" as no order.
         */
        @SerializedName("o") public String orderId;
        @SerializedName("ot") public String orderType;
        @SerializedName("od") public String orderDescription;
        @SerializedName("oc") public String orderComment;
        @SerializedName("cp") public String clientPhone;
        @SerializedName("pl") public String passengerLocation;
        @SerializedName("route") public RouteInfo route;
        @SerializedName("pr") public String price;
        @SerializedName("cur") public String currency;
        @SerializedName("ws") public String webSocketUrl;
        @SerializedName("did") public String driverId;
        /**
         * When this key is absent, the stored alarm is left as it is; when it is present, it
         * replaces the stored alarm id, text and location.
         */
        @SerializedName("al") public String alarmId;
        @SerializedName("alt") public String alarmText;
        @SerializedName("all") public String alarmLocation;
        /**
         * A value of 0 (key absent) leaves the stored server time untouched.
         */
        @SerializedName("st") public long serverTime;
        /**
         * A value of 0 or less keeps the current poll interval.
         */
        @SerializedName("pi") public int pollInterval;
        @SerializedName("of") public OrderItem offer;
        @SerializedName("as") public OrderItem assigned;
        /**
         * Each int flag in this group counts as true only when it equals 1, except autoAssign,
         * which is copied as a number.
         */
        @SerializedName("ro") public int orderAccepted;
        @SerializedName("ac") public int autoAssign;
        @SerializedName("au") public int hasAudio;
        @SerializedName("cf") public boolean orderConfirmed;
        @SerializedName("wst") public boolean waitStarted;
        @SerializedName("cc") public boolean clientChatEnabled;
        @SerializedName("nop") public boolean operatorDisabled;
        @SerializedName("nmt") public boolean moneyTransferDisabled;
        @SerializedName("rc") public boolean routeConfirmed;
        @SerializedName("rs") public String routeState;
        @SerializedName("rh") public boolean routeConnectorsHidden;
        /**
         * Each inner array is read as [latitude, longitude]; toPoints skips null entries and
         * entries with fewer than two values.
         */
        @SerializedName("mr") public double[][] movedRoute;
        @SerializedName("np") public boolean nearPickup;
        @SerializedName("apm") public String addPricesMode;
        @SerializedName("lf") public String lengthFormat;
        @SerializedName("if") public String idleFormat;
        @SerializedName("rm") public int relocateMode;
        @SerializedName("sf") public boolean shiftFlag;
        @SerializedName("dt") public String distanceText;
    }

    /**
     * An order offered or assigned to the driver.
     */
    public static class OrderItem {
        /**
         * An item with a null or empty id is handled as if no item had been sent.
         */
        @SerializedName("id") public String id;
        @SerializedName("text") public String text;
    }

    /**
     * Screens bound in the same process cast the binder to ControllerProvider and call this
     * service directly.
     */
    public class LocalBinder extends Binder implements AppController.ControllerProvider {
        @Override
        public AppController getController() {
            return DriverService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let listeners and views add or remove themselves while onStateResult or
     * the receiver is looping over them.
     */
    private final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();
    private final List<MainView> views = new CopyOnWriteArrayList<MainView>();
    /**
     * Every read and write of this queue happens inside synchronized (dialogs).
     */
    private final List<DialogParams> dialogs = new ArrayList<DialogParams>();
    /**
     * A single thread uploads photos one at a time, in the order they were submitted; onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();
    private SoundManager soundManager;
    private BaseActivity activityView;
    private NotificationManager notificationManager;
    /**
     * Holds the one state request in flight, or null. Starting a new request cancels the old one.
     */
    private DriverHelper<StateInfo> stateRequest;
    private boolean started;
    private boolean paused;
    /**
     * Starts true, so nothing polls until start() or resume() clears it.
     */
    private boolean stopped = true;
    private boolean enabled = true;
    /**
     * Set from the outcome of the last state request. A failed location send also clears it, so
     * later fixes go to the offline stack until a poll succeeds.
     */
    private boolean online;
    private boolean updating;
    /**
     * Set while a stack upload is in flight, so the next successful poll does not send the same
     * fixes again.
     */
    private boolean sendingStack;
    /**
     * Null until the first state arrives, so the status-change sound does not play on the first
     * poll after start or reset.
     */
    private String lastState;
    /**
     * Id of the order whose offer dialog was last queued; a repeated answer with the same id
     * queues nothing new.
     */
    private String offeredId;
    private String assignedId;
    /**
     * The event name and order id of the last late sound played. The timers call onClientLate and
     * onDriverLate on every tick, and this key keeps that sound to once per order.
     */
    private String lateKey;
    /**
     * Remembered even before log-in, so login() can send a token that arrived earlier.
     */
    private String pushToken;
    private WebSocketService webSocket;
    /**
     * Records whether bindService succeeded; webSocket stays null until onServiceConnected runs.
     */
    private boolean webSocketBound;
    /**
     * The previous fix of the current taximeter trip, or null at the start of a trip or outside
     * one.
     */
    private Location tripFix;

    /**
     * Each run sends at most one state request. The next run is posted by scheduleNext, either
     * from onStateResult or straight from requestState when there is nothing to ask.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            requestState();
        }
    };

    /**
     * On connection, the socket is told to connect right away, because bindWebSocket calls connect
     * itself only once the service is already bound.
     */
    private final ServiceConnection webSocketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            webSocket = ((WebSocketService.LocalBinder) service).getService();
            webSocket.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            webSocket = null;
        }
    };

    /**
     * Actions are matched by suffix because they are registered with the package name as a prefix.
     * The map download action is the only one matched in full.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.endsWith(".action_websocket")) {
                // Any message from the socket means the state changed on the server.
                refreshState();
            } else if (action.endsWith(".push.fcm_register")) {
                registerPush(intent.getStringExtra("token"));
            } else if (action.endsWith(".push.fcm_message")) {
                // Null-checked because a broadcast without the parcel would otherwise crash
                // showPush.
                PushMessage push = intent.getParcelableExtra("push");
                if (push != null)
                    showPush(push);
            } else if (action.equals("com.priravik.driver.service.MapDownloaderService")) {
                // map download status (MapDownloaderService) goes to the open screens
                for (MainView view : views)
                    view.onMapDownloadStatus(intent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The sounds and the receiver are set up before start(), because start() posts the first poll,
     * and a poll can queue dialogs and play sounds.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        soundManager = SoundManager.getInstance();
        soundManager.loadSounds(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".action_websocket");
        filter.addAction(getPackageName() + ".push.fcm_register");
        filter.addAction(getPackageName() + ".push.fcm_message");
        filter.addAction("com.priravik.driver.service.MapDownloaderService");
        // From API 33 the receiver must be declared exported or not; this code registers it as not
        // exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            // Only senders holding this app's signature permission, that is the app itself, reach it.
            registerReceiver(receiver, filter, getPackageName() + ".permission.OWN_BROADCAST", null);
        // The service listens to the shared tracking recorder for location fixes; onDestroy
        // removes it again.
        DriverApplication.trackingRecorder.addListener(this);
        DriverApplication.startRegisteredServices(this);
        DriverApplication.isAppRunning = true;
        start();
    }

    /**
     * Runs on every start request, and a notification failure is ignored, so a log-in carried in
     * the intent is still applied.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(NOTIFICATION_ID, buildStatusNotification());
        } catch (Throwable ignored) {
            // Without the permission to run in the foreground, the service runs in the background.
        }
        // Only an intent with the "login" extra logs in; other start requests just refresh the
        // foreground notification.
        if (intent != null && intent.hasExtra("login")) {
            LoginInfo info = intent.getParcelableExtra("login");
            if (info != null)
                login(info);
        }
        // After being killed, a sticky service can be restarted with a null intent, which the
        // check above handles.
        return START_STICKY;
    }

    /**
     * stop() runs first, so no poll is pending and the state request is cancelled. Clearing
     * started then makes location fixes and notification updates do nothing.
     */
    @Override
    public void onDestroy() {
        stop();
        started = false;
        DriverApplication.trackingRecorder.removeListener(this);
        try {
            unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
        unbindWebSocket();
        uploads.shutdownNow();
        if (soundManager != null)
            soundManager.stopAll();
        try {
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        listeners.clear();
        views.clear();
        activityView = null;
        super.onDestroy();
    }

    public MainView getActivityView() {
        return activityView;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * An empty or null text shows no toast.
     */
    public void showAlert(String text, boolean longDuration) {
        if (!TextUtils.isEmpty(text))
            ToastUtils.showToast(this, text, longDuration);
    }

    /**
     * When the package has no launcher activity, a bare MAIN intent limited to this package is
     * built instead, and then given the launcher category and the new-task flag, which it needs
     * because it is started from a service.
     */
    public Intent createLaunchIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * A positive max shows a progress bar (current of max). iconOld is the icon below API 11.
     */
    public Notification buildNotification(int icon, int iconOld, String title, String text, String ticker,
                                          CharSequence info, Bitmap largeIcon, boolean autoCancel, boolean ongoing,
                                          long current, long max, PendingIntent contentIntent) {
        // The channel is created only once; later calls find it and skip this step.
        if (Build.VERSION.SDK_INT >= 26 && notificationManager != null
                && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.PriravikDriver), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // API 11 and above use icon; older versions use iconOld.
        builder.setSmallIcon(Build.VERSION.SDK_INT >= 11 ? icon : iconOld);
        builder.setContentTitle(title);
        builder.setContentText(text);
        if (ticker != null)
            builder.setTicker(ticker);
        if (info != null)
            builder.setContentInfo(info);
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        builder.setAutoCancel(autoCancel);
        builder.setOngoing(ongoing);
        builder.setOnlyAlertOnce(true);
        builder.setWhen(System.currentTimeMillis());
        // The percentage is current*100/max in long arithmetic, so 30 of 120 gives 25. A max of 0
        // or less shows no bar.
        if (max > 0)
            builder.setProgress(100, (int) (current * 100 / max), false);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * The text is the server's status label, or the raw driver state when the label is empty.
     * FLAG_IMMUTABLE is added from API 23.
     */
    private Notification buildStatusNotification() {
        Intent intent = createLaunchIntent();
        if (startActivityClass != null)
            intent.putExtra("launch", startActivityClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        String text = TextUtils.isEmpty(TrackingStore.statusLabel) ? TrackingStore.stateText : TrackingStore.statusLabel;
        return buildNotification(R.drawable.statusbar, R.drawable.statusbar_old, getString(R.string.PriravikDriver),
                text, null, null, null, false, true, 0, 0, pendingIntent);
    }

    /**
     * Only runs while started, so after onDestroy, or before start(), no notification is posted
     * again.
     */
    private void updateStatusNotification() {
        if (notificationManager != null && started) {
            try {
                notificationManager.notify(NOTIFICATION_ID, buildStatusNotification());
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void start() {
        started = true;
        resume();
    }

    /**
     * Null and duplicate listeners are ignored, so a screen that registers twice is still notified
     * only once.
     */
    @Override
    public void addListener(StateListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void startSound(StackItem item) {
        startSound(item, false);
    }

    /**
     * Plays the sound of a SoundEvent; with force it repeats until removed.
     */
    @Override
    public void startSound(StackItem item, boolean force) {
        if (item instanceof SoundEvent)
            playSound((SoundEvent) item, force);
    }

    /**
     * With one argument, stopping also reloads the sounds.
     */
    @Override
    public void stopSound(StackItem item) {
        stopSound(item, true);
    }

    /**
     * Stops the sound of a SoundEvent; with force the sounds are reloaded for the current audio
     * stream and volume settings.
     */
    @Override
    public void stopSound(StackItem item, boolean force) {
        if (item instanceof SoundEvent && soundManager != null) {
            soundManager.stop((SoundEvent) item);
            if (force)
                soundManager.loadSounds(this);
        }
    }

    @Override
    public void addView(MainView view) {
        if (view != null && !views.contains(view))
            views.add(view);
    }

    @Override
    public void removeView(MainView view) {
        views.remove(view);
    }

    /**
     * The screen becomes the current one, a view, and a state listener when it implements
     * StateListener, before it receives the queued dialogs.
     */
    @Override
    public void registerComponent(BaseActivity activity) {
        activityView = activity;
        addView(activity);
        if (activity instanceof StateListener)
            addListener((StateListener) activity);
        // Dialogs queued while no screen was visible are handed to the new one.
        List<DialogParams> pending;
        // Every queued dialog is copied for the screen, then the ones with style above 1 are
        // removed. Offers (0) and assigned orders (1) stay queued. For example, a queue of [offer,
        // push style 2] is shown in full, and afterwards only the offer remains.
        synchronized (dialogs) {
            pending = new ArrayList<DialogParams>(dialogs);
            for (int i = dialogs.size() - 1; i >= 0; --i)
                if (dialogs.get(i).buttonStyle > 1)
                    dialogs.remove(i);
        }
        if (!pending.isEmpty())
            activity.showItems(pending);
    }

    /**
     * activityView is cleared only if it is this screen, so a newer screen that registered first
     * keeps its place.
     */
    @Override
    public void unregisterComponent(BaseActivity activity) {
        removeView(activity);
        if (activity instanceof StateListener)
            removeListener((StateListener) activity);
        if (activityView == activity)
            activityView = null;
    }

    /**
     * Queues a dialog and shows it on the visible screen. Returns true when it was not queued yet.
     */
    @Override
    public boolean enqueueItem(DialogParams dialog) {
        // A null dialog is neither queued nor shown.
        if (dialog == null)
            return false;
        boolean added;
        synchronized (dialogs) {
            // Whether a dialog is already queued depends on DialogParams equality, found through
            // contains.
            added = !dialogs.contains(dialog);
            // Style 5 (a deleted push) takes the queued dialog of the same title out.
            if (dialog.buttonStyle == 5 && dialog.title != null) {
                for (int i = dialogs.size() - 1; i >= 0; --i)
                    if (dialog.title.equals(dialogs.get(i).title))
                        dialogs.remove(i);
            }
            // Offers and assigned orders stay until they are answered or withdrawn; other
            // dialogs wait only for a screen to show them.
            if (added && (dialog.buttonStyle <= 1 || (dialog.buttonStyle < 5 && activityView == null)))
                dialogs.add(dialog);
        }
        // activityView is read once, so the null check and the call act on the same screen. A
        // dialog that was already queued is still shown again.
        BaseActivity activity = activityView;
        if (activity != null)
            activity.showItem(dialog);
        return added;
    }

    /**
     * Drops the queued dialogs of one style (0 offer, 1 assigned order) for other orders than id.
     */
    private void pruneDialogs(int buttonStyle, String id) {
        // With a null id, every dialog of that style is removed. For example, pruneDialogs(0,
        // "42") keeps only the offer with subtitle "42".
        synchronized (dialogs) {
            for (int i = dialogs.size() - 1; i >= 0; --i) {
                DialogParams dialog = dialogs.get(i);
                if (dialog.buttonStyle == buttonStyle && (id == null || !id.equals(dialog.subtitle)))
                    dialogs.remove(i);
            }
        }
    }

    @Override
    public void removeItem(DialogParams dialog) {
        synchronized (dialogs) {
            dialogs.remove(dialog);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * True from start() or resume() until stop(); pause does not change it.
     */
    @Override
    public boolean isActive() {
        return started && !stopped;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Only the pending poll is removed. A request already in flight still completes, but
     * scheduleNext does not post another while paused.
     */
    @Override
    public void pause() {
        paused = true;
        handler.removeCallbacks(pollTask);
    }

    /**
     * Removing the callback before posting leaves just one pending poll, which runs at once.
     */
    @Override
    public void resume() {
        paused = false;
        stopped = false;
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    /**
     * Stopping also cancels and forgets the current state request, so the next requestState starts
     * a new one.
     */
    @Override
    public void stop() {
        stopped = true;
        handler.removeCallbacks(pollTask);
        if (stateRequest != null) {
            stateRequest.cancel();
            stateRequest = null;
        }
    }

    @Override
    public void refresh() {
        for (MainView view : views)
            view.refresh();
        refreshState();
    }

    @Override
    public void refreshState() {
        // Polls immediately only while the service is running and not paused; otherwise the call
        // does nothing, and resume() starts polling later.
        if (started && !stopped && !paused) {
            handler.removeCallbacks(pollTask);
            handler.post(pollTask);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // While disabled, requestState keeps rescheduling itself without asking the server;
        // enabling polls at once.
        this.enabled = enabled;
        if (enabled)
            refreshState();
    }

    @Override
    public void uploadPhoto(Attachment item) {
        // Null items are ignored; the others wait in line behind earlier uploads on the single
        // upload thread.
        if (item != null)
            uploads.execute(new PhotoUploadTask(this, item));
    }

    /**
     * A log-in answer that arrived in the background (a re-login) is applied.
     */
    @Override
    public void applyRelogin(LoginInfo item) {
        if (item != null) {
            applyLoginSettings(item);
            refreshState();
        }
    }

    @Override
    public void login(LoginInfo info) {
        // The order matters: the settings and the session flag come first, then the push token is
        // registered, stored pushes are shown, and polling starts last with the new settings.
        if (info == null)
            return;
        applyLoginSettings(info);
        DriverApplication.isSessionStarted = true;
        // The token broadcast may have come before this service ran: the current one is sent.
        if (TextUtils.isEmpty(pushToken)) {
            try {
                // Any failure to read the token is ignored; the token broadcast will register it
                // later.
                pushToken = FirebaseInstanceId.getInstance().getToken();
            } catch (Throwable ignored) {
            }
        }
        if (!TextUtils.isEmpty(pushToken))
            registerPush(pushToken);
        // Pushes that came while the app was in the background are shown now.
        try {
            // A stored push whose isExpired() returns true is skipped; any error while reading
            // stops the replay without blocking the log-in.
            for (PushMessage push : AppDatabase.getInstance(this).getUnconfirmed())
                if (!push.isExpired())
                    showPush(push);
        } catch (Throwable ignored) {
        }
        start();
    }

    /**
     * The log-in's interval, batch and wait values go into TrackingStore, where the location and
     * polling code read them.
     */
    private void applyLoginSettings(LoginInfo info) {
        DriverApplication.loginInfo = info;
        // The log-in's map sources give the online tile URLs (ProviderUtils).
        if (info.map != null)
            TrackingStore.ordersArray = info.map;
        // the base's phone: the complete screen offers to call it when the completion fails
        TrackingStore.routeKey = info.basePhone;
        TrackingStore.setMinInterval(info.gpsPeriod);
        TrackingStore.setBatchSize(info.gpsDistance);
        TrackingStore.setMaxWait(info.locationTimeWait);
        // Location updates restart with the log-in's interval and distance (the settings check
        // needs the visible screen).
        if (activityView != null) {
            DriverApplication.stopLocationUpdates();
            DriverApplication.requestLocationSettings(activityView);
        }
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * Back to the state before log-in: no poll, no queued dialogs, no web socket.
     */
    @Override
    public void reset() {
        // stop() runs first, so no poll can refill the state while it is being cleared. The
        // cleared ids and last state mean the next poll queues dialogs again and stays silent on
        // its first state.
        stop();
        synchronized (dialogs) {
            dialogs.clear();
        }
        online = false;
        lastState = null;
        offeredId = null;
        assignedId = null;
        lateKey = null;
        unbindWebSocket();
        if (soundManager != null)
            soundManager.stopAll();
    }

    @Override
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public void onAlarmStarted() {
        TrackingStore.userMode = 1; // the own alarm is on: the menu's panic item turns it off
        playSound(SoundEvent.EVENT_ALARM);
    }

    @Override
    public void onClientLate() {
        playLate(SoundEvent.EVENT_CLIENT_LATE);
    }

    @Override
    public void onDriverLate() {
        playLate(SoundEvent.EVENT_DRIVER_LATE);
    }

    /**
     * The timers call this on every tick once they run out; the sound plays once per order.
     */
    private void playLate(SoundEvent event) {
        // For example, EVENT_CLIENT_LATE with order 57 gives "EVENT_CLIENT_LATE:57". A new order,
        // or the other late event, changes the key and plays again.
        String key = event.name() + ':' + TrackingStore.orderId;
        if (!key.equals(lateKey)) {
            lateKey = key;
            playSound(event);
        }
    }

    @Override
    public void onOrderDialogClosed(DialogParams params) {
        // Closing the dialog also takes it out of the queue, so the next screen to register does
        // not show it again.
        removeItem(params);
        if (soundManager != null)
            soundManager.stop(SoundEvent.EVENT_ORDER_NEW);
    }

    @Override
    public void play(SoundEvent event) {
        playSound(event, false);
    }

    @Override
    public void playSound(SoundEvent event) {
        playSound(event, false);
    }

    /**
     * With repeat the sound plays every 5 s until it is removed.
     */
    @Override
    public void playSound(SoundEvent event, boolean repeat) {
        // Both a null event and a sound manager not yet created are ignored.
        if (soundManager != null && event != null)
            soundManager.play(event, repeat);
    }

    @Override
    public void playEventSound(SoundEvent event, boolean repeat) {
        // Stopping first restarts a sound that is already playing, instead of leaving the old
        // playback running.
        if (soundManager != null && event != null) {
            soundManager.stop(event);
            soundManager.play(event, repeat);
        }
    }

    /**
     * With reload the sounds are loaded again first (a ringtone or stream setting changed), and
     * the preview plays once the pool has loaded them.
     */
    @Override
    public void playSoundPreview(final SoundEvent event, boolean reload) {
        // Every other sound is stopped, so only the preview is heard.
        if (soundManager == null || event == null)
            return;
        soundManager.stopAll();
        if (reload) {
            soundManager.loadSounds(this);
            // Waits 500 ms, giving the sound pool time to finish reloading before the preview
            // plays.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundManager.playImmediately(event);
                }
            }, 500);
        } else {
            soundManager.playImmediately(event);
        }
    }

    /**
     * The poll is rescheduled only while the service runs unpaused, so stop() or pause() during a
     * request ends the cycle.
     */
    private void scheduleNext() {
        handler.removeCallbacks(pollTask);
        if (started && !stopped && !paused)
            handler.postDelayed(pollTask, TrackingStore.getPollInterval());
    }

    /**
     * Returns without rescheduling when stopped or paused; resume() or start() posts the next run.
     */
    private void requestState() {
        if (!started || stopped || paused)
            return;
        if (!enabled || TextUtils.isEmpty(DriverHelper.getToken())) {
            // Not logged in yet: nothing to ask.
            scheduleNext();
            return;
        }
        // At most one state request is in flight; a new poll replaces one still pending.
        if (stateRequest != null)
            stateRequest.cancel();
        stateRequest = new DriverHelper<StateInfo>(this, StateInfo.class) {
            @Override
            protected void onResult(StateInfo result, RequestState state) {
                // Only the current request clears the field, so a replaced request finishing late
                // does not clear its successor.
                if (stateRequest == this)
                    stateRequest = null;
                onStateResult(result, state);
            }
        };
        stateRequest.requestState();
    }

    /**
     * Runs for both success and failure. Listeners, views and the notification are updated either
     * way, and the next poll is always scheduled.
     */
    private void onStateResult(StateInfo info, RequestState state) {
        // connected again: the main screen sets its map up once more (MainActivity.onStart/selectTab)
        if (state.isLoaded && !online)
            TrackingStore.isOnline = true;
        // A failed request marks the service offline, so location fixes are stacked until a poll
        // succeeds.
        online = state.isLoaded;
        updating = false;
        if (state.isLoaded && info != null) {
            applyState(info);
            // The stack is sent only after a successful poll has shown that the server can be
            // reached.
            sendStack();
        }
        for (StateListener listener : listeners)
            listener.onStateChanged(state);
        for (MainView view : views)
            view.refresh();
        updateStatusNotification();
        scheduleNext();
    }

    /**
     * Fills TrackingStore from the state answer, then queues the offer/assign dialogs, plays the
     * state sounds and keeps the web socket.
     */
    private void applyState(StateInfo info) {
        // The server time is stored together with the local elapsed clock at the moment it
        // arrived.
        if (info.serverTime > 0) {
            TrackingStore.serverTimeSeconds = info.serverTime;
            TrackingStore.serverTimeElapsed = SystemClock.elapsedRealtime();
        }
        if (info.pollInterval > 0)
            TrackingStore.setPollInterval(info.pollInterval);
        String driverState = info.state == null ? "" : info.state;
        // For example, null and "0" both become "", while "815" stays "815".
        String orderId = info.orderId == null || "0".equals(info.orderId) ? "" : info.orderId;
        // A change of order, including to no order at all, resets the taximeter and the previous
        // trip fix.
        if (!orderId.equals(TrackingStore.orderId)) {
            // another order: its taximeter starts from nothing
            TrackingStore.urbanDistance = TrackingStore.interurbanDistance = 0;
            TrackingStore.idleSeconds = 0;
            tripFix = null;
        }
        TrackingStore.driverState = driverState;
        TrackingStore.stateText = driverState;
        TrackingStore.statusLabel = info.statusLabel == null ? "" : info.statusLabel;
        TrackingStore.orderId = orderId;
        TrackingStore.driverCode = orderId;
        TrackingStore.orderType = info.orderType;
        TrackingStore.errorMessage = info.orderType;
        TrackingStore.orderDescription = info.orderDescription;
        TrackingStore.orderComment = info.orderComment;
        TrackingStore.clientPhone = info.clientPhone;
        TrackingStore.passengerLocation = LatLngParser.parseLatLng(info.passengerLocation);
        // The int flags become true only for 1, so 2 counts as false.
        TrackingStore.orderAccepted = info.orderAccepted == 1;
        TrackingStore.hasAudio = info.hasAudio == 1;
        TrackingStore.pageSize = info.autoAssign;
        TrackingStore.taximeterSum = info.price == null ? "" : info.price;
        // When the currency is absent, the last known symbol is kept.
        if (info.currency != null)
            TrackingStore.currencySymbol = info.currency;
        TrackingStore.orderConfirmed = info.orderConfirmed;
        TrackingStore.waitStarted = info.waitStarted;
        TrackingStore.clientChatEnabled = info.clientChatEnabled;
        TrackingStore.operatorDisabled = info.operatorDisabled;
        TrackingStore.moneyTransferDisabled = info.moneyTransferDisabled;
        TrackingStore.routeConfirmed = info.routeConfirmed;
        TrackingStore.routeState = info.routeState;
        TrackingStore.routeConnectorsHidden = info.routeConnectorsHidden;
        TrackingStore.movedRoute = toPoints(info.movedRoute);
        TrackingStore.nearPickup = info.nearPickup;
        TrackingStore.addPricesMode = info.addPricesMode;
        TrackingStore.lengthFormat = info.lengthFormat;
        TrackingStore.idleFormat = info.idleFormat;
        TrackingStore.relocateMode = info.relocateMode;
        TrackingStore.shiftFlag = info.shiftFlag;
        TrackingStore.distanceText = info.distanceText;
        TrackingStore.routePoints = toPoints(info.route == null ? null : info.route.routeCoords);
        // The route's points are copied into a new ArrayList; with no route, or no points, the
        // field is null.
        TrackingStore.routeAddresses = info.route == null || info.route.highwayPoints == null ? null
                : new ArrayList<OrderDetails.DetailLine>(Arrays.asList(info.route.highwayPoints));
        // An empty or missing driver id keeps the one already stored.
        if (!TextUtils.isEmpty(info.driverId))
            TrackingStore.driverId = info.driverId;
        // Alarm: an id from the server replaces the stored one; "" ends it.
        if (info.alarmId != null) {
            // A stored alarm id of null compares as "", so an answer of "" with nothing stored
            // saves nothing.
            SharedPreferences prefs = getSharedPreferences("Preferences", 0);
            if (!info.alarmId.equals(TrackingStore.alarmId == null ? "" : TrackingStore.alarmId))
                TrackingStore.saveAlarm(prefs, info.alarmId);
            TrackingStore.alarmText = info.alarmText;
            TrackingStore.alarmLocation = LatLngParser.parseLatLng(info.alarmLocation);
        }

        // Plays only when a previous state exists and differs from this one.
        if (lastState != null && !driverState.equals(lastState))
            playSound(SoundEvent.EVENT_STATUS_CHANGED);
        lastState = driverState;

        // Offer dialog (buttonStyle 0): subtitle = order id, negativeText = order text.
        if (info.offer != null && !TextUtils.isEmpty(info.offer.id)) {
            // A given offer id is queued and announced once. The offer is forgotten only when an
            // answer arrives without one.
            if (!info.offer.id.equals(offeredId)) {
                offeredId = info.offer.id;
                DialogParams params = new DialogParams();
                params.buttonStyle = 0;
                params.subtitle = info.offer.id;
                params.negativeText = info.offer.text;
                enqueueItem(params);
                playSound(SoundEvent.EVENT_ORDER_OFFERED);
            }
        } else {
            offeredId = null;
        }
        // Removes queued offers for every other order; with no current offer it removes them all.
        pruneDialogs(0, offeredId);
        // Assign dialog (buttonStyle 1): accepted with a time, or refused (neutral).
        if (info.assigned != null && !TextUtils.isEmpty(info.assigned.id)) {
            if (!info.assigned.id.equals(assignedId)) {
                // Copied into a final local so the decline button sends the id of this dialog,
                // even after assignedId moves on.
                final String id = assignedId = info.assigned.id;
                DialogParams params = new DialogParams();
                params.buttonStyle = 1;
                params.subtitle = id;
                params.negativeText = info.assigned.text;
                // The neutral button declines the order and then polls at once, so the assignment
                // disappears without waiting for the next interval.
                params.neutralListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new MessageHelper(DriverService.this) {
                            @Override
                            protected void onResult(String message, RequestState state) {
                                super.onResult(message, state);
                                refreshState();
                            }
                        }.declineOrder(id);
                    }
                };
                enqueueItem(params);
                playSound(SoundEvent.EVENT_ORDER_NEW);
            }
        } else {
            assignedId = null;
        }
        // Drops queued assign dialogs for any order other than the current one; with no assignment
        // it drops them all.
        pruneDialogs(1, assignedId);

        // Binding happens only when the server sends a URL; later answers with a URL reconnect an
        // already bound socket.
        if (!TextUtils.isEmpty(info.webSocketUrl)) {
            TrackingStore.webSocketUrl = info.webSocketUrl;
            bindWebSocket();
        }
    }

    /**
     * Always returns a list, empty for null input, so the store fields never hold null.
     */
    private static List<LatLng> toPoints(double[][] coords) {
        List<LatLng> points = new ArrayList<LatLng>();
        if (coords != null) {
            for (double[] point : coords) {
                if (point != null && point.length >= 2)
                    points.add(new LatLng(point[0], point[1]));
            }
        }
        return points;
    }

    /**
     * The first call binds and leaves connecting to onServiceConnected; later calls reconnect the
     * bound socket. A failed bind leaves webSocketBound false, so the next state answer tries
     * again.
     */
    private void bindWebSocket() {
        if (!webSocketBound) {
            try {
                webSocketBound = bindService(new Intent(this, WebSocketService.class), webSocketConnection, Context.BIND_AUTO_CREATE);
            } catch (Throwable ignored) {
            }
        } else if (webSocket != null) {
            webSocket.connect();
        }
    }

    /**
     * The flag is cleared before unbinding, so a failure inside unbindService does not leave the
     * state claiming a live binding.
     */
    private void unbindWebSocket() {
        if (webSocketBound) {
            webSocketBound = false;
            if (webSocket != null)
                webSocket.disconnect();
            webSocket = null;
            try {
                unbindService(webSocketConnection);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Without a session token, the push token is only remembered; login() sends it later.
     */
    private void registerPush(String token) {
        if (TextUtils.isEmpty(token))
            return;
        pushToken = token;
        if (!TextUtils.isEmpty(DriverHelper.getToken()))
            new DriverHelper<Void>(this, Void.class).registerPush(token);
    }

    /**
     * A push (from MyFcmListenerService's in-app broadcast) becomes a dialog; its buttons
     * answer the server with their values.
     */
    private void showPush(final PushMessage push) {
        // Server-defined buttons win: type 1 becomes the positive action and type 2 the neutral
        // one. Without them, only styles 2 and 3 get the default "Accepted" and "Declined"
        // replies.
        final DialogParams params = push.toUiMessage();
        final PushParams pushParams = push.getParams();
        if (pushParams != null && pushParams.getButtons() != null) {
            final PushButton positive = pushParams.findButtonByType(1);
            final PushButton negative = pushParams.findButtonByType(2);
            if (positive != null)
                params.positiveListener = new PushButtonListener(push, positive.getValue(), true);
            if (negative != null)
                params.neutralListener = new PushButtonListener(push, negative.getValue(), false);
        } else if (params.buttonStyle == 2 || params.buttonStyle == 3) {
            params.positiveListener = new PushButtonListener(push, "Accepted", true);
            params.neutralListener = new PushButtonListener(push, "Declined", false);
        }
        // Only notify mode 1 plays the message sound; the dialog is queued or shown whatever the
        // mode.
        if (push.getNotifyMode() == 1)
            playSound(SoundEvent.EVENT_MESSAGE);
        enqueueItem(params);
    }

    /**
     * main marks the positive button; the pre-order start applies only to it.
     */
    private class PushButtonListener implements DialogInterface.OnClickListener {
        private final PushMessage push;
        private final String value;
        private final boolean main;

        PushButtonListener(PushMessage push, String value, boolean main) {
            this.push = push;
            this.value = value;
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deleting the stored push keeps login() from showing it again through
            // getUnconfirmed().
            AppDatabase.getInstance(DriverService.this).deleteById(push.getMessageId());
            // The chosen value is sent only for pushes that expect a driver action and only when
            // the value is not empty.
            if (push.isDriverAction() && !TextUtils.isEmpty(value))
                DriverHelper.notifyStatus(DriverService.this, push.getMessageId(), push.getData(), value);
            // The main button of a pre-order (DRV_PREDV1, "Start order") starts its order.
            if (main && "DRV_PREDV1".equals(push.getMessageType())
                    && !TextUtils.isEmpty(push.getOrderId()))
                new RefreshMessageHelper(DriverService.this).startOrder(push.getOrderId());
            // Any button stops the message sound, whichever one was pressed.
            if (soundManager != null)
                soundManager.stop(SoundEvent.EVENT_MESSAGE);
        }
    }

    /**
     * Each accepted fix (from DriverApplication through LocationDispatcher): while online it is
     * sent at most once per TrackingStore.getMinInterval(); otherwise it is kept in the offline
     * stack. During an order the fix also extends the order's track.
     */
    @Override
    public void onLocationChanged(Object object) {
        // Fixes are ignored unless the service is started and both the callsign and the session
        // token are set.
        if (!(object instanceof Location) || !started)
            return;
        final Location location = (Location) object;
        final long now = SystemClock.elapsedRealtime();
        final String callsign = DriverHelper.getCallsign(this);
        if (TextUtils.isEmpty(callsign) || TextUtils.isEmpty(DriverHelper.getToken()))
            return;
        // The order track receives every fix, before the send throttle below, so the track is
        // denser than what is sent.
        if (!TextUtils.isEmpty(TrackingStore.orderId))
            TrackingStore.appendTrackPoint(this, callsign, TrackingStore.orderId, location,
                    TrackingStore.toServerTime(location), now);
        countTrip(location);
        // Long.MIN_VALUE means nothing has been sent yet. getMinInterval is compared with an
        // elapsedRealtime difference, so it is in milliseconds; for example, with 10000, a fix 4 s
        // after the last send is skipped.
        if (TrackingStore.lastSentTime != Long.MIN_VALUE && now - TrackingStore.lastSentTime < TrackingStore.getMinInterval())
            return;
        // The time is recorded before sending, so stacked fixes are throttled at the same rate as
        // sent ones.
        TrackingStore.lastSentTime = now;
        if (online) {
            new DriverHelper<Void>(this, Void.class) {
                @Override
                protected void onResult(Void result, RequestState state) {
                    // A failed send stacks the fix and marks the service offline, so the following
                    // fixes are stacked directly until a poll succeeds.
                    if (!state.isLoaded) {
                        online = false;
                        TrackingStore.pushStackEntry(DriverService.this, callsign, location);
                    }
                }
            }.sendLocation(location);
        } else {
            TrackingStore.lastStoredTime = now;
            TrackingStore.pushStackEntry(this, callsign, location);
        }
    }

    /**
     * The taximeter of a TAXIMETER order's trip (MISSION_DO): each fix adds the way from the one
     * before, in metres, to the urban distance when it lies in the city (the log-in's base and
     * radius in metres) and to the interurban one outside it; slower than IDLE_SPEED the time
     * between the two counts as idle instead.
     */
    private void countTrip(Location location) {
        // Any other order type or state ends the trip, so the next qualifying fix starts counting
        // from itself.
        if (!"TAXIMETER".equals(TrackingStore.orderType) || !"MISSION_DO".equals(TrackingStore.driverState)) {
            tripFix = null;
            return;
        }
        if (tripFix != null) {
            // For example, 12 m in 10 s is below 10 × 1.39 = 13.9 m, so 10 idle seconds are added.
            // 50 m inside the city radius adds 50 to the urban distance instead.
            float metres = LocationFilter.distanceBetween(tripFix, location);
            // Nanoseconds are rounded to whole seconds, so a gap of 2.6e9 ns counts as 3 s.
            long seconds = Math.round((location.getElapsedRealtimeNanos() - tripFix.getElapsedRealtimeNanos()) / 1e9);
            LoginInfo city = DriverApplication.loginInfo;
            // Without a log-in, or with a radius of 0 or less, the whole trip counts as urban.
            if (metres < seconds * IDLE_SPEED)
                TrackingStore.idleSeconds += seconds;
            else if (city == null || city.pointRadius <= 0 || LocationFilter.distanceBetween(new LatLng(city.cityLat,
                    city.cityLon), new LatLng(location.getLatitude(), location.getLongitude())) <= city.pointRadius)
                TrackingStore.urbanDistance += metres;
            else
                TrackingStore.interurbanDistance += metres;
        }
        // Every fix becomes the start of the next segment, including fixes counted as idle.
        tripFix = location;
    }

    /**
     * Sends the fixes kept while offline, then clears the stack.
     */
    private void sendStack() {
        final List<LocationReport> items = TrackingStore.stackItems;
        // Returns at once if an upload is in flight or nothing is stacked.
        if (sendingStack || items == null || items.isEmpty())
            return;
        sendingStack = true;
        // The size at send time marks how many fixes the server received.
        final int count = items.size();
        String json = new Gson().toJson(items);
        new DriverHelper<Void>(this, Void.class) {
            @Override
            protected void onResult(Void result, RequestState state) {
                sendingStack = false;
                if (state.isLoaded) {
                    List<LocationReport> current = TrackingStore.stackItems;
                    // For example, 5 fixes sent while the same list grew to 7: the stack is
                    // cleared and the last 2 are put back for the next upload.
                    if (current == items && current.size() > count) {
                        // Fixes stacked meanwhile stay for the next time.
                        List<LocationReport> rest = new ArrayList<LocationReport>(current.subList(count, current.size()));
                        TrackingStore.clearStack(DriverService.this);
                        TrackingStore.stackItems = rest;
                    } else {
                        TrackingStore.clearStack(DriverService.this);
                    }
                }
            }
        }.sendLocations(json);
    }
}
