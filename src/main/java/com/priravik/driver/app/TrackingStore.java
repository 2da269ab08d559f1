/*
 * Keeps the driver app's process-wide session state in static fields and persists selected parts
 * to SharedPreferences. appendTrackPoint builds one GPS track per callsign and order as three
 * comma-separated lists in StringBuilders; restoreTrack reloads it and buildTrackJson renders it.
 * LocationReport entries go through pushStackEntry, restoreStack and clearStack in the "stack"
 * file, and saveRequestExtra and buildRequestParams carry one pending request through
 * "request_prefs". getServerTime extrapolates server time from a
 * serverTimeSeconds/serverTimeElapsed anchor. resetState wipes in-memory session state, reload
 * follows it with restoreAlarm, and most fields are plain statics without locking.
 */
package com.priravik.driver.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.priravik.driver.data.LocationQuery;
import com.priravik.driver.model.AddressItem;
import com.priravik.driver.model.ChatChannel;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.ChatMessage;
import com.priravik.driver.model.LocationReport;
import com.priravik.driver.model.OrderDetails;
import com.priravik.driver.model.Option;
import com.priravik.driver.model.TariffSet;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Abstract and made only of static members, so all state lives on the class and is shared by every
 * caller in the process.
 */
public abstract class TrackingStore implements AppConstants {
    public static boolean orderActive;
    public static boolean orderPaused;
    public static LatLng passengerLocation;
    public static long arrivalStart;
    public static long arrivalEnd;
    public static long elapsedTime;
    public static long idleTime;
    public static int requestStatus;
    public static String errorMessage;
    public static String driverState = "";
    public static String orderId;
    public static List<LatLng> movedRoute;
    public static List<LatLng> routePoints;
    public static List<OrderDetails.DetailLine> routeAddresses;
    public static boolean nearPickup;
    public static boolean hasDestination;
    public static boolean waitingForAck;
    /**
     * Server clock in seconds, taken when SystemClock.elapsedRealtime() equalled
     * serverTimeElapsed; 0 means unknown and makes getServerTime return 0.
     */
    public static long serverTimeSeconds;
    /**
     * Semicolon-separated; getRouteParams uses it only when it splits into at least three parts.
     */
    public static String routeParams;

    public static int routeVersion;
    public static boolean isPaused;
    public static boolean isStopped;
    public static boolean isFinished;
    public static boolean isCancelled;
    /**
     * Server minus device wall clock in whole seconds, rewritten on every toServerTime call and
     * used there for fixes on API levels below 17.
     */
    public static long clockOffset;
    /**
     * Held in milliseconds although setMinInterval takes seconds; the static block and resetState
     * both leave it at 10000.
     */
    private static long minInterval;
    private static int batchSize;
    /**
     * Milliseconds, set from seconds by setMaxWait; default 120000.
     */
    private static long maxWait;
    /**
     * Milliseconds, stored as given by setRefreshDelay; default 1000.
     */
    private static int refreshDelay;
    public static boolean isLocked;
    public static boolean ready;
    public static boolean synced;
    public static String currencySymbol;
    public static String currencyCode;
    public static int stateCode;
    /**
     * Starts at 0 until setUpdateInterval runs; resetState does not touch it.
     */
    public static int updateIntervalMs;
    public static double lastLatitude;
    public static double lastLongitude;
    public static boolean isFirstFix;
    public static boolean isLoading;
    public static boolean isRefreshing;
    public static String alarmId;
    public static String alarmCallsign;
    public static LatLng alarmLocation;
    public static String pointId;
    public static LatLng pointLocation;
    public static String callsignCache;
    /**
     * Start at 0 but resetState sets both to -1, so code comparing against -1 only sees it after a
     * reset.
     */
    public static int lastStatusCode;
    public static int previousStatusCode;
    public static boolean isOnline;
    public static int pendingCount;
    public static int retryCount;
    public static String tariffName;
    public static String tariffCode;
    public static String tariffInfo;
    public static ChatItem[] ordersArray;
    public static String lastError;
    /**
     * Together with trackOrderId, identifies the track held in the three builders; a point for any
     * other pair restarts them.
     */
    private static String trackCallsign;
    private static String trackOrderId;
    
    public static boolean isDirty;
    public static String routeKey;
    /**
     * Written only through setOrders, which drops incomplete items.
     */
    public static ChatItem[] cachedOptions;
    /**
     * Time value of the most recently appended or restored track point.
     */
    public static long trackTimestamp;
    public static String stackCallsign;
    /**
     * LocationReport list for stackCallsign, mirrored as JSON in the "stack" prefs by
     * pushStackEntry.
     */
    public static List<LocationReport> stackItems;
    public static String stackKey;
    public static String stackExtra;
    public static String stackTag;
    public static Drawable iconDrawable;

    /**
     * Keyed by 1 and by the grid column count, as loadOrderCache fills them.
     */
    public static SparseArray<String[]> zoneOrderCache;
    public static SparseArray<String[]> orderOrderCache;

    /**
     * Weak references, so the store does not keep adapters reachable; resetState notifies only
     * those not yet collected.
     */
    public static WeakReference<BaseAdapter> zonesAdapter;
    public static WeakReference<BaseAdapter> ordersAdapter;
    public static WeakReference<BaseAdapter> historyAdapter;
    public static WeakReference<BaseAdapter> driversAdapter;
    public static WeakReference<BaseAdapter> tariffsAdapter;

    public static AddressItem[] options;
    public static long lastUpdate;
    public static boolean isAvailable;

    /**
     * Same length as menuIcons: three entries each.
     */
    public static final int[] menuItemIds = new int[] {
            R.id.menu_transfer,
            R.id.menu_profile,
            R.id.menu_preferences };
    public static final int[] menuIcons = new int[] {
            R.drawable.ic_menu_send,
            R.drawable.ic_menu_info_details,
            R.drawable.ic_menu_preferences, };
    /**
     * One slot per icon, null until assigned; clearMenuDrawables nulls every slot again without
     * changing the array's length.
     */
    public static final Drawable[] menuDrawables = new Drawable[menuIcons.length];

    /**
     * ConcurrentHashMap, cleared by resetState.
     */
    public static final Map<String, Pair<CacheEntry, Object>> cacheEntries =
            new ConcurrentHashMap<String, Pair<CacheEntry, Object>>(0);

    /**
     * Plain HashMap, cleared by resetState.
     */
    public static final Map<String, Integer> counters =
            new HashMap<String, Integer>(0);

    public static final TariffSet zoneSelection = new TariffSet();

    public static final TariffSet orderSelection = new TariffSet();

    public static final Map<String, String> textCache =
            new HashMap<String, String>(0);

    /**
     * TreeSet keeps keys in sorted order; cleared by resetState.
     */
    public static final Set<String> seenKeys = new TreeSet<String>();

    public static final List<ChatChannel> recentList =
            new ArrayList<ChatChannel>(1);

    /**
     * Cleared by resetState, unlike optionCache below.
     */
    @Deprecated
    public static final Map<String, Pair<Long, ChatItem[]>> routeCache =
            new ConcurrentHashMap<String, Pair<Long, ChatItem[]>>(10, 0.5f, 5);

    /**
     * resetState leaves this map alone, so its entries survive resetState and reload.
     */
    public static final Map<String, Pair<Long, List<Option>>> optionCache =
            new ConcurrentHashMap<String, Pair<Long, List<Option>>>(10, 0.5f, 5);

    /**
     * Sorted ascending by ConcurrentSkipListSet; not cleared by resetState.
     */
    public static final Set<Long> timestamps = new ConcurrentSkipListSet<Long>();
    /**
     * Starts true and resetState sets it back to true.
     */
    public static boolean needsRefresh = true;
    public static String driverCode = "";
    public static String driverName = "";
    public static String driverPhone = "";
    public static int zoneCount = 0;
    public static int orderCount = 0;
    public static boolean orderAccepted = false;
    public static boolean isCompleted = false;
    public static boolean isEnabled = true;
    public static String routeText = "";
    public static String timeText = "";
    public static String stateText = "";
    public static String statusLabel = "";
    public static String taximeterSum = "";
    public static String distanceValue = "0";
    public static String distanceText = "";
    public static int pageSize = 1;
    public static boolean isTracked = false;
    public static boolean isVisible = true;
    public static String alarmText = "";
    /**
     * Long.MAX_VALUE keeps getServerTime's check serverTimeElapsed <= elapsedRealtime false until
     * an anchor is set.
     */
    public static long serverTimeElapsed = Long.MAX_VALUE;
    /**
     * Long.MIN_VALUE marks "no time yet"; resetState restores it for all three.
     */
    public static long lastFixTime = Long.MIN_VALUE;
    public static long lastSentTime = Long.MIN_VALUE;
    public static long lastStoredTime = Long.MIN_VALUE;
    public static String[] routeNames = TrackingStore.utcOffsets;
    public static boolean isAutoRefresh = true;
    public static int accuracyMeters = 15;
    public static boolean isSending = false;
    public static boolean isWaiting = false;
    /**
     * 0 is driver mode and 1 is user mode per isDriverMode and isUserMode; any other value is
     * neither.
     */
    public static int userMode = 0;

    /**
     * Filled lazily by getStateList and emptied by resetState.
     */
    private static final Map<String, List<ChatMessage>> stateLists =
            new HashMap<String, List<ChatMessage>>(1);
    /**
     * The three builders hold the same number of comma-separated values, one per track point;
     * restoreTrack checks this by counting commas.
     */
    private static final StringBuilder latBuilder = new StringBuilder(0);
    private static final StringBuilder lonBuilder = new StringBuilder(0);
    private static final StringBuilder timeBuilder = new StringBuilder(0);

    /**
     * readTimeout and pollInterval are volatile, so a write on one thread is visible to later
     * reads on others; connectTimeout is a plain field.
     */
    private static int connectTimeout;
    private static volatile int readTimeout;
    private static volatile int pollInterval;
    /**
     * Earliest caller-clock value at which appendTrackPoint writes the track again; Long.MIN_VALUE
     * lets the first point save.
     */
    private static long lastSaveTime;

    // Order and driver state that the state poll fills (DriverService), and the taximeter's
    // distances (metres) and idle time that DriverService counts from the fixes; read by the main screen.
    public static String orderType;
    public static String orderDescription;
    public static String orderComment;
    public static String clientPhone;
    public static String routeState;
    public static String addPricesMode;
    public static String lengthFormat;
    public static String idleFormat;
    public static long idleSeconds;
    public static float urbanDistance;
    public static float interurbanDistance;
    public static boolean orderConfirmed;
    public static boolean routeConfirmed;
    public static boolean waitStarted;
    public static boolean hasAudio;
    public static boolean audioOption;
    public static boolean shiftFlag;
    public static boolean operatorDisabled;
    public static boolean clientChatEnabled;
    public static boolean moneyTransferDisabled;
    public static boolean routeConnectorsHidden;
    /**
     * 0 no location needed, 1 location wanted (a dismissable alert), above 1 location required.
     */
    public static int gpsLevel;
    public static int relocateMode;
    public static float connectorMinDistance = 50f;
    public static double defaultLatitude;
    public static double defaultLongitude;
    public static boolean resetMapPosition;
    public static boolean hideHintShown;
    public static boolean mapChecked;
    public static boolean cityChanged;
    public static int cityId;
    public static String driverId;
    public static String webSocketUrl;
    public static Drawable phoneIcon;
    public static WeakReference<BaseAdapter> channelsRef;
    /**
     * Private, and nothing in this class writes it, so it stays at 30000 ms.
     */
    private static long pingInterval = 30000L;

    /**
     * For speed, bearing, minAccuracy and the two timestamps, -1 means no value yet; the static
     * block and resetState both set these, so keep the two in step.
     */
    public static float speed;
    public static float bearing;
    public static float minAccuracy;
    public static long lastFixTimestamp;
    public static long lastSendTimestamp;
    public static float odometer;
    public static float tripDistance;

    static {
        connectTimeout     = 15000;
        readTimeout        = 15000;
        pollInterval       = 60000;
        minInterval        = 10000;
        batchSize          = 10;
        maxWait            = 120000;
        refreshDelay       = 1000;
        lastSaveTime       = Long.MIN_VALUE;
        speed              = -1.0f;
        bearing            = -1.0f;
        lastFixTimestamp   = -1L;
        lastSendTimestamp  = -1L;
        minAccuracy        = -1.0f;
        odometer           = 0.0f;
        tripDistance       = 0.0f;
    }

    public static boolean isUserMode() {
        return userMode == 1;
    }

    public static boolean isDriverMode() {
        return userMode == 0;
    }

    /**
     * Returns a fix time in server milliseconds, or 0 for a null location; as a side effect it
     * recomputes clockOffset from the current server and device clocks.
     */
    public static long toServerTime(final Location location) {
        if (location == null) {
            return 0;
        }
        TrackingStore.clockOffset = (getServerTime() - System.currentTimeMillis()) / 1000L;
        final long locationTime;
        if (Build.VERSION.SDK_INT >= 17) {
            // Uses the fix's elapsed-realtime stamp, so the device wall clock plays no part. For
            // example, with serverTimeSeconds 1000, serverTimeElapsed 5000 and the fix at elapsed
            // 7000 ms, the result is 7000 + 1000000 - 5000 = 1002000. It returns 0 while server
            // time is unknown.
            locationTime = (getServerTime() == 0L) ? 0L : location.getElapsedRealtimeNanos() / 1000L / 1000L + TrackingStore.serverTimeSeconds * 1000L - serverTimeElapsed;
        }
        else {
            // Shifts the device fix time by clockOffset seconds; a getTime of 1000000 with an
            // offset of 3 gives 1003000.
            locationTime = location.getTime() + TrackingStore.clockOffset * 1000L;
        }
        return locationTime;
    }

    /**
     * User mode counts as having an alarm even when alarmId is empty.
     */
    public static boolean hasAlarm() {
        return isUserMode() || !TextUtils.isEmpty(alarmId);
    }

    /**
     * Non-null only when callsign and orderId match the track being built and all three lists have
     * data. Neither may be null. Example output: {"lat":[1.5,1.6],"lon":[2.5,2.6],"time":[10,20]}.
     */
    public static String buildTrackJson(final String callsign, final String orderId) {
        if (callsign.equals(TrackingStore.trackCallsign) && orderId.equals(TrackingStore.trackOrderId) && latBuilder.length() > 0 && lonBuilder.length() > 0 && timeBuilder.length() > 0) {
            // The builders are inserted as-is, so their comma lists become JSON number arrays
            // without quoting.
            return "{\"lat\":[" + latBuilder + "],\"lon\":[" + lonBuilder + "],\"time\":[" + timeBuilder + "]}";
        }
        return null;
    }

    /**
     * Creates and stores an empty list on first use, so every call with the same key returns the
     * same mutable list; a null key is allowed by HashMap and gets its own list.
     */
    public static List<ChatMessage> getStateList(final String key) {
        List<ChatMessage> list;
        if ((list = TrackingStore.stateLists.get(key)) == null) {
            list = new ArrayList<ChatMessage>(1);
            TrackingStore.stateLists.put(key, list);
        }
        return list;
    }

    public static void clearMenuDrawables() {
        for (int i = 0; i < TrackingStore.menuDrawables.length; ++i) {
            TrackingStore.menuDrawables[i] = null;
        }
    }

    /**
     * Negative values fall back to 10, while 0 is kept.
     */
    public static void setBatchSize(final int n) {
        TrackingStore.batchSize = ((n < 0)? 10 : n);
    }

    /**
     * Replaces both arrays with fresh ones before loading, so entries from an earlier load are
     * dropped.
     */
    public static void loadOrderCaches(final Context context, final SharedPreferences sharedPreferences) {
        TrackingStore.zoneOrderCache = (SparseArray<String[]>)new SparseArray(2);
        loadOrderCache(context, TrackingStore.zoneOrderCache, sharedPreferences, "zones_order");
        TrackingStore.orderOrderCache = (SparseArray<String[]>)new SparseArray(2);
        loadOrderCache(context, TrackingStore.orderOrderCache, sharedPreferences, "orders_order");
    }

    /**
     * Key 1 holds the list stored under key; the key equal to the column count holds the list
     * stored under key plus that number, e.g. "zones_order2". With one column the second list
     * overwrites the first.
     */
    private static void loadOrderCache(final Context context, final SparseArray<String[]> sparseArray, final SharedPreferences sharedPreferences, final String key) {
        final String stored = sharedPreferences.getString(key, "");
        if (!TextUtils.isEmpty(stored)) {
            // Splits on runs of one or more newlines, so "a\n\nb\nc" gives [a, b, c]; with limit
            // 0, trailing empty strings are dropped.
            final String[] split = stored.split("\n\n*", 0);
            // A value made only of newlines splits into an empty array, which this check skips.
            if (split.length > 0) {
                sparseArray.put(1, split);
            }
        }
        // Falls back to two columns when the resource cannot be read
        int columns = 2;
        try {
            columns = context.getResources().getInteger(R.integer.lists_grid_view_columns);
        }
        catch (Throwable t) {}
        final String storedForColumns = sharedPreferences.getString(key + columns, "");
        if (!TextUtils.isEmpty(storedForColumns)) {
            final String[] split2 = storedForColumns.split("\n\n*", 0);
            if (split2.length > 0) {
                sparseArray.put(columns, split2);
            }
        }
    }

    /**
     * Stores one pending request in "request_prefs"; the "request_extra" flag is what
     * buildRequestParams looks for, and the location query is captured at this moment. apply()
     * writes asynchronously.
     */
    public static void saveRequestExtra(final Context context, final String orderId, final float urban, final float interurban, final long idle) {
        final SharedPreferences.Editor edit = getRequestPrefs(context).edit();
        edit.putBoolean("request_extra", true);
        edit.putString("order", orderId);
        edit.putFloat("urban_extra", urban);
        edit.putFloat("interurban_extra", interurban);
        edit.putLong("idle_extra", idle);
        edit.putString("location_params_extra", LocationQuery.currentLocationQuery());
        edit.apply();
    }

    /**
     * A different callsign starts a new list and discards the old one. The whole list is
     * re-serialised to prefs on every push, so each write grows with the list. callsign must not be
     * null.
     */
    public static void pushStackEntry(final Context context, final String callsign, final Location location) {
        if (!callsign.equals(TrackingStore.stackCallsign)) {
            TrackingStore.stackCallsign = callsign;
            TrackingStore.stackItems = new ArrayList<LocationReport>();
        }
        // Also needed for a repeat callsign after clearStack or resetState has nulled the list.
        if (TrackingStore.stackItems == null) {
            TrackingStore.stackItems = new ArrayList<LocationReport>();
        }
        // Each report carries the stateText and driverCode current at push time.
        TrackingStore.stackItems.add(new LocationReport(location, stateText, driverCode));
        final SharedPreferences.Editor edit = getStackPrefs(context).edit();
        edit.putString("stack_callsign", callsign);
        edit.putString("stack_extra", new Gson().toJson(TrackingStore.stackItems));
        edit.apply();
    }

    /**
     * n only controls saving: the track is written when n reaches lastSaveTime, and the next write
     * waits until n is 50000 higher. With n=100000 it saves, and the next save comes at n >=
     * 150000. lastSaveTime is not reset on a new track, so a new track's first save can wait out
     * that window.
     */
    public static void appendTrackPoint(final Context context, final String trackCallsign, final String trackOrderId, final Location location, final long trackTimestamp, final long n) {
        if (trackCallsign.equals(TrackingStore.trackCallsign) && trackOrderId.equals(TrackingStore.trackOrderId)) {
            // A separator goes in only when the builder already has content, giving "1.5,1.6" with
            // no leading comma; points after restoreTrack continue the restored lists.
            if (TrackingStore.latBuilder.length() > 0) {
                TrackingStore.latBuilder.append(',');
            }
            if (TrackingStore.lonBuilder.length() > 0) {
                TrackingStore.lonBuilder.append(',');
            }
            if (TrackingStore.timeBuilder.length() > 0) {
                TrackingStore.timeBuilder.append(',');
            }
        }
        else {
            // A new callsign or order discards the in-memory track; the old one stays in prefs
            // until the next save overwrites it.
            TrackingStore.trackCallsign = trackCallsign;
            TrackingStore.trackOrderId = trackOrderId;
            TrackingStore.latBuilder.setLength(0);
            TrackingStore.lonBuilder.setLength(0);
            TrackingStore.timeBuilder.setLength(0);
        }
        TrackingStore.trackTimestamp = trackTimestamp;
        TrackingStore.latBuilder.append(location.getLatitude());
        TrackingStore.lonBuilder.append(location.getLongitude());
        TrackingStore.timeBuilder.append(trackTimestamp);
        if (n >= TrackingStore.lastSaveTime) {
            TrackingStore.lastSaveTime = n + 50000L;
            final SharedPreferences.Editor edit = getTrackPrefs(context).edit();
            edit.putString("callsign", trackCallsign);
            edit.putString("order_id", trackOrderId);
            edit.putString("latitudes", TrackingStore.latBuilder.toString());
            edit.putString("longitudes", TrackingStore.lonBuilder.toString());
            edit.putString("times", TrackingStore.timeBuilder.toString());
            edit.putLong("timestamp", trackTimestamp);
            edit.apply();
        }
    }

    /**
     * Reads back what saveAlarm and save store; absent keys give null. alarmText and alarmLocation
     * are not touched.
     */
    public static void restoreAlarm(final SharedPreferences sharedPreferences) {
        TrackingStore.alarmId = sharedPreferences.getString("alarm_id", null);
        TrackingStore.alarmCallsign = sharedPreferences.getString("alarm_callsign", null);
    }

    /**
     * The callsign comes from callsignCache when set, otherwise from the "callsign" pref. Text and
     * location are cleared on every call, and an empty alarmId removes both keys instead of
     * storing them.
     */
    public static void saveAlarm(final SharedPreferences sharedPreferences, final String alarmId) {
        TrackingStore.alarmId = alarmId;
        String alarmCallsign;
        if (TrackingStore.callsignCache == null) {
            alarmCallsign = sharedPreferences.getString("callsign", null);
        }
        else {
            alarmCallsign = TrackingStore.callsignCache;
        }
        TrackingStore.alarmCallsign = alarmCallsign;
        TrackingStore.alarmText = "";
        TrackingStore.alarmLocation = null;
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (TextUtils.isEmpty(alarmId)) {
            edit.remove("alarm_id");
            edit.remove("alarm_callsign");
        }
        else {
            edit.putString("alarm_id", alarmId);
            edit.putString("alarm_callsign", alarmCallsign);
        }
        edit.apply();
    }

    /**
     * pointId is stored in every case, but pointLocation is set only when both strings parse as
     * doubles; "55.75" with "abc" leaves it null.
     */
    public static void setDestination(final String id, final String latitude, final String longitude) {
        TrackingStore.pointId = id;
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            try {
                TrackingStore.pointLocation = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                return;
            }
            catch (NumberFormatException ex) {
                TrackingStore.pointLocation = null;
                return;
            }
        }
        TrackingStore.pointLocation = null;
    }

    /**
     * An input that CollectionUtils.isEmpty reports as empty is stored unchanged. Otherwise only
     * items with a non-empty id and text are kept, in order, so [A, null, item with empty id]
     * becomes [A]. A non-empty array with no valid item becomes null.
     */
    public static void setOrders(final ChatItem[] cachedOptions) {
        if (CollectionUtils.isEmpty(cachedOptions)) {
            TrackingStore.cachedOptions = cachedOptions;
            return;
        }
        final ArrayList<ChatItem> list = new ArrayList<ChatItem>(cachedOptions.length);
        for (int i = 0; i < cachedOptions.length; ++i) {
            final ChatItem chatItem = cachedOptions[i];
            if (chatItem != null && !TextUtils.isEmpty(chatItem.id) && !TextUtils.isEmpty(chatItem.text)) {
                list.add(chatItem);
            }
        }
        final int size = list.size();
        if (size <= 0) {
            TrackingStore.cachedOptions = null;
            return;
        }
        // The array is allocated at the exact size, so toArray fills it in place.
        list.toArray(TrackingStore.cachedOptions = new ChatItem[size]);
    }

    /**
     * Tests a single bit of the application's flags.
     */
    public static boolean isDebuggable(final Context context) {
        return (context.getApplicationInfo().flags & 0x2) != 0x0;
    }

    /**
     * Scans from the end; an empty string gives 0. restoreTrack uses the counts to check that the
     * three lists have equal lengths.
     */
    private static int countCommas(final String text) {
        int n = 0;
        for (int i = -1 + text.length(); i >= 0; --i) {
            if (text.charAt(i) == ',') {
                ++n;
            }
        }
        return n;
    }

    /**
     * A null or blank sum shows as "0.00"; otherwise the sum is used untrimmed. A currency symbol
     * follows after a space, so "120.50" with "$" gives "120.50 $".
     */
    public static String getPriceText() {
        String sum;
        if (TextUtils.isEmpty(TrackingStore.taximeterSum) || TrackingStore.taximeterSum.trim().length() <= 0) {
            sum = "0.00";
        }
        else {
            sum = TrackingStore.taximeterSum;
        }
        final StringBuilder append = new StringBuilder().append(sum);
        String currency = "";
        if (TrackingStore.currencySymbol != null) {
            currency = " " + TrackingStore.currencySymbol;
        }
        return append.append(currency).toString();
    }

    /**
     * Unlike setMinInterval and setMaxWait, the value is not converted from seconds; negative
     * values give 1000 and 0 is kept.
     */
    public static void setRefreshDelay(final int n) {
        TrackingStore.refreshDelay = ((n < 0)? 1000 : n);
    }

    /**
     * Needs both a callsign and JSON; stackCallsign itself is not set here.
     */
    public static void restoreStack(final Context context) {
        final SharedPreferences stackPrefs = getStackPrefs(context);
        try {
            final String callsign = stackPrefs.getString("stack_callsign", null);
            final String stackJson = stackPrefs.getString("stack_extra", null);
            if (!TextUtils.isEmpty(callsign) && !TextUtils.isEmpty(stackJson)) {
                // fromJson runs before clear(), so JSON that fails to parse throws first and
                // leaves the current list untouched; the catch swallows the error.
                final LocationReport[] array = new Gson().fromJson(stackJson, LocationReport[].class);
                if (TrackingStore.stackItems == null) {
                    TrackingStore.stackItems = new ArrayList<LocationReport>();
                }
                TrackingStore.stackItems.clear();
                Collections.addAll(TrackingStore.stackItems, array);
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Clears in-memory session state only: no SharedPreferences file is written. Among the things
     * it leaves alone are the alarm fields, the track builders, optionCache, timestamps,
     * textCache, readTimeout and pollInterval.
     */
    public static void resetState(final SharedPreferences sharedPreferences) {
        // zoneSelection is emptied before the zones and orders adapters are notified, and
        // orderSelection before the history and drivers adapters, so they redraw from the emptied
        // data.
        TrackingStore.zoneSelection.items = null;
        if (TrackingStore.zonesAdapter != null) {
            final BaseAdapter baseAdapter = TrackingStore.zonesAdapter.get();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
        if (TrackingStore.ordersAdapter != null) {
            final BaseAdapter baseAdapter2 = TrackingStore.ordersAdapter.get();
            if (baseAdapter2 != null) {
                baseAdapter2.notifyDataSetChanged();
            }
        }
        TrackingStore.orderSelection.items = null;
        if (TrackingStore.historyAdapter != null) {
            final BaseAdapter baseAdapter3 = TrackingStore.historyAdapter.get();
            if (baseAdapter3 != null) {
                baseAdapter3.notifyDataSetChanged();
            }
        }
        if (TrackingStore.driversAdapter != null) {
            final BaseAdapter baseAdapter4 = TrackingStore.driversAdapter.get();
            if (baseAdapter4 != null) {
                baseAdapter4.notifyDataSetChanged();
            }
        }
        TrackingStore.recentList.clear();
        TrackingStore.needsRefresh = true;
        if (TrackingStore.tariffsAdapter != null) {
            BaseAdapter baseAdapter5 = null;
            if (TrackingStore.tariffsAdapter.get() != null) {
                baseAdapter5 = TrackingStore.tariffsAdapter.get();
            }
            if (baseAdapter5 != null) {
                baseAdapter5.notifyDataSetChanged();
            }
        }
        TrackingStore.counters.clear();
        TrackingStore.cacheEntries.clear();
        TrackingStore.routeCache.clear();
        TrackingStore.seenKeys.clear();
        TrackingStore.stateLists.clear();
        // Static flag on TariffSet, reset along with this class's state.
        TariffSet.hasFlaggedItems = false;
        TrackingStore.driverCode = "";
        TrackingStore.driverName = "";
        TrackingStore.driverPhone = "";
        // Empty rather than null, which isTickerDisabled reads as no order.
        TrackingStore.orderId = "";
        TrackingStore.orderAccepted = false;
        TrackingStore.isCompleted = false;
        TrackingStore.orderActive = false;
        TrackingStore.orderPaused = false;
        TrackingStore.zoneCount = 0;
        TrackingStore.orderCount = 0;
        TrackingStore.passengerLocation = null;
        TrackingStore.arrivalStart = 0L;
        TrackingStore.arrivalEnd = 0L;
        TrackingStore.elapsedTime = 0L;
        TrackingStore.idleTime = 0L;
        TrackingStore.requestStatus = 0;
        TrackingStore.errorMessage = null;
        TrackingStore.nearPickup = false;
        TrackingStore.hasDestination = false;
        TrackingStore.routeText = "";
        TrackingStore.timeText = "";
        TrackingStore.stateText = "";
        TrackingStore.statusLabel = "";
        TrackingStore.taximeterSum = "";
        TrackingStore.distanceValue = "0";
        TrackingStore.distanceText = "";
        TrackingStore.pendingCount = 0;
        TrackingStore.isLoading = false;
        TrackingStore.isRefreshing = false;
        TrackingStore.isVisible = true;
        TrackingStore.lastFixTime = Long.MIN_VALUE;
        TrackingStore.lastSentTime = Long.MIN_VALUE;
        TrackingStore.lastStoredTime = Long.MIN_VALUE;
        TrackingStore.waitingForAck = false;
        TrackingStore.lastUpdate = 0L;
        TrackingStore.options = null;
        TrackingStore.routeParams = null;
        TrackingStore.routeVersion = 0;
        // -1 selects the default of 15000 ms.
        setConnectTimeout(-1);
        TrackingStore.isPaused = false;
        TrackingStore.isStopped = false;
        TrackingStore.isFinished = false;
        TrackingStore.isCancelled = false;
        // -1 selects the defaults: 10000 ms, 10 items, 120000 ms and 1000 ms.
        setMinInterval(-1);
        setBatchSize(-1);
        setMaxWait(-1);
        setRefreshDelay(-1);
        TrackingStore.tariffInfo = "";
        TrackingStore.isLocked = false;
        TrackingStore.ready = false;
        TrackingStore.synced = false;
        TrackingStore.currencySymbol = null;
        TrackingStore.currencyCode = null;
        TrackingStore.isAutoRefresh = true;
        TrackingStore.stateCode = 0;
        TrackingStore.lastStatusCode = -1;
        TrackingStore.previousStatusCode = -1;
        TrackingStore.lastLatitude = 0.0;
        TrackingStore.lastLongitude = 0.0;
        TrackingStore.isFirstFix = true;
        TrackingStore.stackCallsign = null;
        TrackingStore.stackItems = null;
        TrackingStore.stackKey = null;
        TrackingStore.stackExtra = null;
        TrackingStore.stackTag = null;
        TrackingStore.lastFixTimestamp = -1L;
        TrackingStore.speed = -1.0f;
        TrackingStore.bearing = -1.0f;
        TrackingStore.lastSendTimestamp = -1L;
        TrackingStore.minAccuracy = -1.0f;
        TrackingStore.odometer = 0.0f;
        TrackingStore.tripDistance = 0.0f;
    }

    /**
     * Returns "" for null or blank text, otherwise the stored text untrimmed.
     */
    public static String getDistanceText() {
        final String empty = "";
        if (TextUtils.isEmpty(TrackingStore.distanceText) || TrackingStore.distanceText.trim().length() <= 0) {
            return empty;
        }
        return TrackingStore.distanceText;
    }

    /**
     * Takes seconds and stores milliseconds: 30 gives 30000 and a negative value gives 10000.
     * Math.max clamps to 0 any negative product from int overflow, which starts above 2147483.
     */
    public static void setMinInterval(final int n) {
        TrackingStore.minInterval = Math.max(0, 1000 * ((n < 0)? 10 : n));
    }

    /**
     * Empties the whole "stack" prefs file as well as the in-memory list.
     */
    public static void clearStack(final Context context) {
        getStackPrefs(context).edit().clear().apply();
        TrackingStore.stackCallsign = null;
        TrackingStore.stackItems = null;
    }

    /**
     * Seconds to milliseconds; negative gives 120000, while 0 stays 0.
     */
    public static void setMaxWait(final int n) {
        TrackingStore.maxWait = 1000 * ((n < 0) ? 120 : n);
    }

    /**
     * Restores only when the timestamp is non-zero, all five strings are non-empty and the three
     * lists have equal comma counts. For example, "1.5,1.6", "2.5,2.6" and "10,20" each have one
     * comma and are accepted. Otherwise the in-memory track is left as it was.
     */
    public static void restoreTrack(final Context context) {
        final SharedPreferences trackPrefs = getTrackPrefs(context);
        final String callsign = trackPrefs.getString("callsign", null);
        final String orderId = trackPrefs.getString("order_id", null);
        final String latitudes = trackPrefs.getString("latitudes", null);
        final String longitudes = trackPrefs.getString("longitudes", null);
        final String times = trackPrefs.getString("times", null);
        final long timestamp = trackPrefs.getLong("timestamp", 0L);
        if (timestamp != 0L && !TextUtils.isEmpty(callsign) && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(latitudes) && !TextUtils.isEmpty(longitudes) && !TextUtils.isEmpty(times)) {
            final int commas = countCommas(latitudes);
            if (commas == countCommas(longitudes) && countCommas(times) == commas) {
                TrackingStore.trackCallsign = callsign;
                TrackingStore.trackOrderId = orderId;
                TrackingStore.trackTimestamp = timestamp;
                TrackingStore.latBuilder.setLength(0);
                TrackingStore.latBuilder.append(latitudes);
                TrackingStore.lonBuilder.setLength(0);
                TrackingStore.lonBuilder.append(longitudes);
                TrackingStore.timeBuilder.setLength(0);
                TrackingStore.timeBuilder.append(times);
            }
        }
    }

    /**
     * "a;b;c" is returned split, while "a;b", or "a;b;" whose trailing empty part is dropped,
     * falls back to zoneHeightOptions.
     */
    public static String[] getRouteParams() {
        if (!TextUtils.isEmpty(TrackingStore.routeParams)) {
            final String[] split = TrackingStore.routeParams.split(";", 0);
            if (split.length >= 3) {
                return split;
            }
        }
        return TrackingStore.zoneHeightOptions;
    }

    public static int getBatchSize() {
        return TrackingStore.batchSize;
    }

    /**
     * Seconds to milliseconds, e.g. 20 gives 20000; zero or negative values give 15000.
     */
    public static void setConnectTimeout(final int n) {
        TrackingStore.connectTimeout = ((n <= 0)? 15000 : (n * 1000));
    }

    /**
     * Wipes the "track" file and the builders; lastSaveTime keeps its value.
     */
    public static void clearTrack(final Context context) {
        getTrackPrefs(context).edit().clear().apply();
        TrackingStore.trackCallsign = null;
        TrackingStore.trackOrderId = null;
        TrackingStore.trackTimestamp = 0L;
        TrackingStore.latBuilder.setLength(0);
        TrackingStore.lonBuilder.setLength(0);
        TrackingStore.timeBuilder.setLength(0);
    }

    public static long getMinInterval() {
        return TrackingStore.minInterval;
    }

    /**
     * Returns "" unless saveRequestExtra has run since the last clearRequest. The order id is
     * URL-encoded, so order "A 1", urban 3.5, interurban 0.0 and idle 120 give
     * "newPrice=&order=A%201&urban=3.5&iurban=0.0&idle=120", followed by the stored location
     * query.
     */
    public static String buildRequestParams(final Context context) {
        final SharedPreferences requestPrefs = getRequestPrefs(context);
        String params = "";
        if (requestPrefs.contains("request_extra")) {
            params = "newPrice=&order=" + Uri.encode(requestPrefs.getString("order", "")) + "&urban=" + requestPrefs.getFloat("urban_extra", 0.0f) + "&iurban=" + requestPrefs.getFloat("interurban_extra", 0.0f) + "&idle=" + requestPrefs.getLong("idle_extra", 0L) + requestPrefs.getString("location_params_extra", "");
        }
        return params;
    }

    /**
     * Seconds to milliseconds; zero or negative gives 15000.
     */
    public static void setReadTimeout(final int n) {
        TrackingStore.readTimeout = ((n <= 0)? 15000 : (n * 1000));
    }

    public static int getRefreshDelay() {
        return TrackingStore.refreshDelay;
    }

    /**
     * Seconds to milliseconds; zero or negative gives 60000.
     */
    public static void setPollInterval(final int n) {
        TrackingStore.pollInterval = ((n <= 0)? 60000 : (n * 1000));
    }

    /**
     * After this, buildRequestParams returns "".
     */
    public static void clearRequest(final Context context) {
        getRequestPrefs(context).edit().clear().apply();
    }

    public static long getMaxWait() {
        return TrackingStore.maxWait;
    }

    /**
     * Stored as given; zero or negative gives 500.
     */
    public static void setUpdateInterval(final int n) {
        TrackingStore.updateIntervalMs = ((n <= 0)? 500 : n);
    }

    /**
     * Sets a label only when both statusLabel and stateText are empty, so the format argument is
     * itself empty or null.
     */
    public static void ensureStatusLabel(final Context context) {
        if (TextUtils.isEmpty(TrackingStore.statusLabel) && TextUtils.isEmpty(TrackingStore.stateText)) {
            TrackingStore.statusLabel = context.getString(R.string.StatusUnknown, new Object[] { TrackingStore.stateText });
        }
    }

    /**
     * Holds a single track: callsign, order_id, the three comma lists and its timestamp.
     */
    private static SharedPreferences getTrackPrefs(final Context context) {
        return context.getSharedPreferences("track", 0);
    }

    public static ChatItem[] getCachedOptions() {
        return TrackingStore.cachedOptions;
    }

    /**
     * Extrapolates from the anchor: with serverTimeSeconds 1000, serverTimeElapsed 5000 and
     * elapsedRealtime 8000, it gives 8000 + 1000000 - 5000 = 1003000 ms. It returns 0 while no
     * anchor is set, or when elapsedRealtime is below the anchor, as after a reboot restarts that
     * clock.
     */
    public static long getServerTime() {
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        if (TrackingStore.serverTimeSeconds != 0L && TrackingStore.serverTimeElapsed <= elapsedRealtime) {
            return elapsedRealtime + 1000L * TrackingStore.serverTimeSeconds - TrackingStore.serverTimeElapsed;
        }
        return 0L;
    }

    private static SharedPreferences getStackPrefs(final Context context) {
        return context.getSharedPreferences("stack", 0);
    }

    /**
     * Integer division truncates, and the result stays 0 while server time is unknown.
     */
    public static long getServerTimeSeconds() {
        return getServerTime() / 1000L;
    }

    private static SharedPreferences getRequestPrefs(final Context context) {
        return context.getSharedPreferences("request_prefs", 0);
    }

    public static int getConnectTimeout() {
        return TrackingStore.connectTimeout;
    }

    public static int getReadTimeout() {
        return TrackingStore.readTimeout;
    }

    public static int getPollInterval() {
        return TrackingStore.pollInterval;
    }

    /**
     * How often (ms) the free orders and the alarm position are fetched for the map: the state
     * poll interval.
     */
    public static long alarmPollInterval() {
        return getPollInterval();
    }

    /**
     * WebSocket keep-alive ping interval in ms.
     */
    public static long getPingInterval() {
        return TrackingStore.pingInterval;
    }

    /**
     * No status-bar ticker while the driver is in an order (the app's own screen shows it).
     */
    public static boolean isTickerDisabled() {
        // An empty orderId or "0" counts as no order.
        return !TextUtils.isEmpty(TrackingStore.orderId) && !"0".equals(TrackingStore.orderId);
    }

    /**
     * Persists the state that must outlive a restart of the process: the tracked alarm.
     */
    public static void save(final SharedPreferences sharedPreferences) {
        // Writes the current alarm fields under the keys restoreAlarm reads, without changing the
        // fields; an empty alarmId removes both keys, so a later restoreAlarm yields null.
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (TextUtils.isEmpty(TrackingStore.alarmId)) {
            edit.remove("alarm_id");
            edit.remove("alarm_callsign");
        } else {
            edit.putString("alarm_id", TrackingStore.alarmId);
            edit.putString("alarm_callsign", TrackingStore.alarmCallsign);
        }
        edit.apply();
    }

    /**
     * Starts the session state afresh (a new log-in) and restores the saved alarm.
     */
    public static void reload(final SharedPreferences sharedPreferences) {
        // resetState does not touch the alarm fields, so restoreAlarm is what replaces them with
        // the saved values, or null when none are saved.
        resetState(sharedPreferences);
        restoreAlarm(sharedPreferences);
    }


}
