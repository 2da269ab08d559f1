/*
 * Drives the driver's order information screen: it inflates either a map layout or a map-less
 * layout, then fills it from TrackingStore with the order text, taximeter readings, an arrival or
 * waiting timer, and bottom buttons whose labels and click handlers depend on the driver state.
 * Server responses arrive through onStateChanged, which refreshes the buttons, redraws the route
 * on the map and starts or stops a repeating poll that loads either nearby orders or the current
 * alarm record. Several TimerTasks run off the UI thread and post their UI work through UiThread;
 * each one first checks that it is still the task stored in its field, so replacing or nulling
 * that field retires it. Each request sets its own busy flag, and all of them feed one progress
 * indicator in the action bar. hideView and showView pause and resume the map, timers and polling,
 * while markDetached tears all of them down.
 */
package com.priravik.driver.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterManager;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.LocationFilter;
import com.priravik.driver.app.MainView;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.app.StateListener;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.model.AddressPoint;
import com.priravik.driver.model.AlarmInfo;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.model.OrderDetails;
import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.ui.activities.BaseActivity;
import com.priravik.driver.ui.activities.CancelOrderActivity;
import com.priravik.driver.ui.activities.CompleteOrderActivity;
import com.priravik.driver.ui.activities.EditAddPricesActivity;
import com.priravik.driver.ui.activities.EditDelayActivity;
import com.priravik.driver.ui.activities.EditPointsActivity;
import com.priravik.driver.ui.activities.EditPointsAutocompleteActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.OrderActivity;
import com.priravik.driver.ui.adapters.OrderActionAdapter;
import com.priravik.driver.ui.dialogs.AudioPanel;
import com.priravik.driver.ui.views.ActionBarHost;
import com.priravik.driver.ui.views.BaseActivityView;
import com.priravik.driver.ui.views.DriverView;
import com.priravik.driver.ui.sheet.SlideMenuSheet;
import com.priravik.driver.ui.utils.ActionItem;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver.util.MapFileScanner;
import com.priravik.driver.util.ParseFormat;
import com.priravik.driver.util.ThrottledTask;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver.ui.maps.ProviderUtils;
import com.priravik.driver.ui.maps.animation.LatLngInterpolator;
import com.priravik.driver.ui.maps.animation.MarkerAnimator;
import com.priravik.driver.ui.maps.markers.OrderClusterItem;
import com.priravik.driver.ui.maps.markers.OrderClusterRenderer;
import com.priravik.driver.maps.tilecache.BoundedTileProvider;
import com.priravik.driver.maps.tilecache.BoundedTileSource;
import com.priravik.driver.navigation.NavigationApps;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;
import ru.priravik.tools.CellUtils;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Generic over an activity that is also a DriverView, so dialogs, the action bar, menu refreshes
 * and order driving can all be reached by casting the activity. The panel listens to camera start
 * and idle events, receives the map through OnMapReadyCallback, and gets server request results
 * through StateListener.onStateChanged.
 */
public class OrderInfoPanel<T extends Activity & DriverView> extends AbstractScreenView<T, ViewGroup> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback, StateListener {
    /**
     * Length of the pre-alarm countdown in milliseconds; when it runs out, PreAlarmTimerTask
     * starts the alarm. The alarm progress bar maximum is set to the same 10000, so progress
     * equals the remaining milliseconds.
     */
    private static final long ALARM_PRE_TIMEOUT = 10000L;
    /**
     * Period of the order timer ticks in milliseconds; runAnimationTick aligns the ticks so that
     * one of them falls exactly on the timer's end time.
     */
    private static final long ANIM_INTERVAL = 5000L;
    /**
     * Period of the location poll that moves the driver's marker and, while following, the camera;
     * it is also the throttle interval passed to MapRefreshTask.
     */
    private static final long TICK_INTERVAL = 1000L;
    /**
     * Used both as the 100 ms step of the pre-alarm countdown and as the short first delay of the
     * dispatcher poll after a state change or showView.
     */
    private static final long TIMER_STEP = 100L;
    private ViewGroup mapContainer;
    private View infoContainerTop;
    private View commentRow;
    private ViewGroup taximeterPanel;
    private TextView taximeterLength;
    private TextView taximeterIdleTime;
    private TextView taximeterPrice;
    private View infoMarker2;
    private TextView timerText;
    private ProgressBar timerBar;
    private AudioPanel audioPlayer;
    /**
     * Set by AudioListener while the player is connected. While it is true, refreshActions does
     * not create a new player, and hideView releases the current one.
     */
    private boolean audioPlaying;
    /**
     * Order id the current audio player was built for; refreshActions compares it with the current
     * order and releases the player when they differ.
     */
    private String audioOrderId;
    private View priravikLogo;
    private TextView copyrightText;
    private View bottomContainer;
    private MapView mapView;
    private GoogleMap googleMap;
    private TileOverlay tileOverlay;
    private BoundedTileProvider tileProvider;
    private View mapControls;
    private View zoomControls;
    private View trackLocationButton;
    private View compassButton;
    private View goToNavigatorButton;
    private Button acceptOrderButton;
    private View bottomRightContainer;
    private Button primaryActionButton;
    private Button secondaryActionButton;
    private View actionContainer;
    Button mainActionButton;
    private Button menuButton;
    private View operationContainer;
    private View operationInnerContainer;
    private TextView operationText;
    private Button operationOkButton;
    private Button operationCancelButton;
    /**
     * The live DispatcherPollTask. Each run of that task compares itself with this field and
     * cancels itself when it has been replaced or cleared.
     */
    private TimerTask alarmTimerTask;
    /**
     * The live pre-alarm countdown; the task does the same identity check and stops once this
     * field no longer points at it.
     */
    private TimerTask preAlarmTimerTask;
    private TextView preparingMapText;
    private TextView alarmTimerText;
    private ProgressBar alarmTimerBar;
    private Marker locationMarker;
    private Circle locationCircle;
    private Polyline routePolyline;
    private Polyline trackPolyline;
    private Polyline routeLineStart;
    private Polyline routeLineEnd;
    private Marker passengerMarker;
    private Marker pointMarker;
    private Marker alarmMarker;
    /**
     * Holds an "additional" marker collection with the order's address markers, which
     * drawAdditionalMarkers clears and redraws.
     */
    private MarkerManager additionalMarkers;
    private ClusterManager<OrderClusterItem> clusterManager;
    private OrderClusterRenderer<OrderClusterItem> clusterRenderer;
    private OrderClusterItem.OrderInfoWindowAdapter infoWindowAdapter;
    private TextView orderText;
    private TextView commentText;
    private View noGpsView;
    private View gpsErrorView;
    private ColorStateList textColorList;
    private ColorStateList subtleColorList;
    private Integer subtleColorAttr;
    private Integer textColorAttr;
    /**
     * Padding of the top container as inflated, captured once so setInsets can add window insets
     * to these base values instead of adding them up on every call.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private Drawable pointDrawable;
    private Drawable tariffPointDrawable;
    private Drawable orderPointDrawable;
    /**
     * Padding of the primary button as inflated, restored when the button loses its phone icon;
     * actionPaddingLeft and actionPaddingRight are used while the icon is shown.
     */
    private int buttonPaddingLeft;
    private int buttonPaddingRight;
    private int actionPaddingLeft;
    private int actionPaddingRight;
    /**
     * Order id and route state last drawn by refreshOrderRoute; the planned route is redrawn only
     * when the state changes, the order changes or the polyline is hidden.
     */
    private String lastOrderId;
    private String lastOrderState;
    /**
     * Sequence number of address lookups. Each new lookup takes ++requestCounter as its id, and
     * cancelAddressRequest increments it again, so any lookup whose id no longer matches drops its
     * result.
     */
    private int requestCounter;
    private boolean pickingOnMap;
    /**
     * Address lookup result that arrived while the activity was paused, kept with the location it
     * was looked up for and shown by showView. A null first member means the lookup failed.
     */
    private Pair<AddressPoint[], Location> pendingAddresses;
    /**
     * True when the lookup started from a point picked on the map (MapPointConfirmListener) and
     * false when it started from the current GPS fix; addressDialog uses it to decide what the
     * Repeat button does.
     */
    private boolean addressFromGps;
    private boolean cameraAvailable;
    /**
     * Weak reference to the running alarm request, so AlarmRetryListener can abort it.
     * AlarmCheckHelper clears it when the result for that same request arrives.
     */
    private WeakReference<DriverHelper> alarmHelper;
    /**
     * Each of the following flags marks one kind of running request. refreshBusyState ORs them
     * all, so the action bar spinner stays on until the last request finishes.
     */
    private boolean ordersLoading;
    private boolean infoWindowBusy;
    boolean completeSending;
    boolean dispatcherCalling;
    boolean callClientPending;
    boolean pauseSending;
    private boolean pendingAdditional;
    private boolean pendingExtra;
    private boolean actionBusy;
    boolean cancelPending;
    private boolean acceptPending;
    private boolean alarmOrderPending;
    private boolean shiftPending;
    private boolean pendingUpdate;
    private boolean pendingRefresh;
    /**
     * Driver state that last triggered refreshMenu in onStateChanged. It starts empty, so the
     * first successful response that carries a state refreshes the menu.
     */
    private String lastState;
    /**
     * Nearby orders from the last successful OrdersLoader result, keeping only entries with an id,
     * a title and non-zero coordinates; the list is rebuilt on every load and feeds the cluster
     * manager.
     */
    private final List<ChatItem> taxPrices;
    /**
     * Whether the extra primary and secondary buttons in the bottom-right container are in use;
     * set by updateMoreTabFlag and read by both refreshActions and ActionMenuClickListener.
     */
    private boolean moreTabInfoButtons;
    /**
     * The running order timer. hideView cancels it but keeps the reference, so showView can
     * schedule a copy with the same time origin.
     */
    private AnimationTick animationTask;
    private TimerTask locationPollTask;
    /**
     * Set by hideView and cleared by showView. While it is set, onStateChanged ignores results,
     * timer ticks skip their UI update and no dispatcher poll is scheduled.
     */
    private boolean paused;
    /**
     * Navigation apps installed on the device, reloaded in showView; whether it is empty decides
     * if the navigator button is shown, and PointPickListener chooses among its entries.
     */
    private List<NavigationApps.NavigationApp> nearbyPoints;
    private float mapZoom;
    /**
     * Bearing taken from the last accurate fix that was moving while following; it rotates both
     * the location marker and the camera.
     */
    private float mapBearing;
    private LatLng defaultCenter;
    /**
     * While true, every location poll tick moves the camera to the driver's fix. User gestures,
     * the compass button and picking a point on the map turn it off.
     */
    private boolean trackLocation;
    /**
     * While true, following zooms to the tile provider's maximum zoom; onCameraIdle clears it once
     * the camera has reached that zoom, so the user's later zoom is kept.
     */
    private boolean zoomOnLocation;
    /**
     * True from onCameraMoveStarted, or from a follow animation started by updateMyLocation, until
     * onCameraIdle. While it is set, updateMyLocation starts no new camera animation, so
     * one-second ticks do not pile up animations.
     */
    private boolean cameraMoving;
    /**
     * True while togglePanel has slid the info and bottom panels off screen; handleBack uses it to
     * bring them back.
     */
    boolean panelHiddenFlag;

    /**
     * Field defaults are set before any view work so they hold even if setup stops early;
     * initViews then overrides the map-related ones from saved state. The order matters: initViews
     * must run first because every later lookup reads infoContainerTop or the root, and the
     * paddings are captured before setInsets can change them.
     */
    public OrderInfoPanel(T activity, ViewGroup view, Bundle savedState) {
        super(activity, view);
        taxPrices = new ArrayList<ChatItem>(1);
        lastState = "";
        mapZoom = 12f;
        mapBearing = 0;
        trackLocation = true;
        zoomOnLocation = true;
        cameraMoving = false;
        panelHiddenFlag = false;

        if (rootView != null) {
            initViews(AppSettings.mapViewVisible, savedState);
            // Without the inflated layout the screen is closing, so nothing else is set up.
            if (infoContainerTop == null) {
                // Stopping here leaves every button field null, which refreshActions and the
                // listeners check for before use.
                return;
            }

            // Looked up from the root view because the map-less branch of initViews never assigns
            // bottomContainer.
            bottomContainer = ((ViewGroup) rootView).findViewById(R.id.container_bottom);
            acceptOrderButton = (Button) bottomContainer.findViewById(R.id.info_action3_button);

            bottomRightContainer = bottomContainer.findViewById(R.id.info_action20_container);
            // swapActionButtons swaps which of the two layout buttons plays the primary role
            // (client call, add prices, start wait) and which plays the secondary role, so the
            // rest of the code refers only to the roles.
            if (AppSettings.swapActionButtons) {
                primaryActionButton = (Button) bottomRightContainer.findViewById(R.id.info_action22_button);
                secondaryActionButton = (Button) bottomRightContainer.findViewById(R.id.info_action20_button);
            } else {
                primaryActionButton = (Button) bottomRightContainer.findViewById(R.id.info_action20_button);
                secondaryActionButton = (Button) bottomRightContainer.findViewById(R.id.info_action22_button);
            }

            actionContainer = bottomContainer.findViewById(R.id.info_action_container);
            mainActionButton = (Button) actionContainer.findViewById(R.id.info_action_button);
            menuButton = (Button) actionContainer.findViewById(R.id.info_action2_button);

            operationContainer = bottomContainer.findViewById(R.id.info_operation_container);
            operationInnerContainer = operationContainer.findViewById(R.id.info_operation_container2);
            operationText = (TextView) operationInnerContainer.findViewById(R.id.info_operation_text);
            operationOkButton = (Button) operationContainer.findViewById(R.id.info_operation_ok);
            operationCancelButton = (Button) operationContainer.findViewById(R.id.info_operation_cancel);

            // The countdown views are bound only when the alarm button is enabled and location is
            // available; otherwise they stay null, and PreAlarmTimerTask checks for null before
            // each update.
            if (AppSettings.alarmButton && CellUtils.isLocationAvailable(activity)) {
                alarmTimerText = (TextView) operationInnerContainer.findViewById(R.id.pre_alarm_timer_text);
                alarmTimerBar = (ProgressBar) operationInnerContainer.findViewById(R.id.pre_alarm_timer_bar);
                // A maximum of 10000 matches ALARM_PRE_TIMEOUT, so the countdown's progress value
                // is the remaining time in milliseconds.
                alarmTimerBar.setMax(10000);
            }

            noGpsView = ((ViewGroup) rootView).findViewById(R.id.no_gps);
            gpsErrorView = ((ViewGroup) rootView).findViewById(R.id.gps_error);
            // noConnectionView and serverFaultView are inherited from AbstractScreenView; only the
            // two GPS banner fields are declared in this class.
            noConnectionView = ((ViewGroup) rootView).findViewById(R.id.noconnection);
            serverFaultView = ((ViewGroup) rootView).findViewById(R.id.serverfault);

            // Captured before setInsets runs, so insets are always added to the layout's own
            // padding.
            paddingLeft = infoContainerTop.getPaddingLeft();
            paddingTop = infoContainerTop.getPaddingTop();
            paddingRight = infoContainerTop.getPaddingRight();
            paddingBottom = infoContainerTop.getPaddingBottom();

            Resources res = getResources();
            // Must run before refreshActions below, which reads moreTabInfoButtons to decide
            // whether the extra buttons are visible.
            updateMoreTabFlag(res);

            // The primary button's own padding is stored before refreshActions may replace it with
            // the wider action padding used next to the phone icon.
            buttonPaddingLeft = primaryActionButton.getPaddingLeft();
            buttonPaddingRight = primaryActionButton.getPaddingRight();

            actionPaddingLeft = res.getDimensionPixelSize(R.dimen.action20_padding_left);
            actionPaddingRight = res.getDimensionPixelSize(R.dimen.action20_padding_right);

            // Without a map nothing can follow the driver. The bottom bar is made visible here
            // because togglePanel, which otherwise moves it, does nothing when the map view is
            // off.
            if (!AppSettings.mapViewVisible) {
                trackLocation = false;
                cameraMoving = false;
                bottomContainer.setVisibility(View.VISIBLE);
            }

            Resources.Theme theme = getTheme();
            try {
                // The phone icon is loaded once and cached in TrackingStore for every button that
                // calls the client; if loading fails it stays null and those buttons show no icon.
                if (TrackingStore.phoneIcon == null) {
                    TrackingStore.phoneIcon = ContextCompat.getDrawable(activity, R.drawable.phone);
                }
            } catch (Throwable ignored) {
            }

            try {
                // A theme attribute resolves either to a plain color (resourceId 0, value in data)
                // or to a color state list resource, so each color is kept as an Integer or a
                // ColorStateList. refreshActions prefers the list when both exist. If resolving
                // fails, all four are null and refreshActions leaves the main button's text color
                // as inflated.
                TypedValue outValue = new TypedValue();
                theme.resolveAttribute(R.attr.taximaximButtonTextColor, outValue, true);
                if (outValue.resourceId == 0) {
                    textColorAttr = outValue.data;
                } else {
                    textColorList = ContextCompat.getColorStateList(activity, outValue.resourceId);
                }

                theme.resolveAttribute(R.attr.taximaximColorSubtle, outValue, true);
                if (outValue.resourceId == 0) {
                    subtleColorAttr = outValue.data;
                } else {
                    subtleColorList = ContextCompat.getColorStateList(activity, outValue.resourceId);
                }
            } catch (Throwable ignored) {
                textColorAttr = null;
                subtleColorAttr = null;
                textColorList = null;
                subtleColorList = null;
            }

            try {
                // The three point drawables are required. If any of them fails to load, the
                // activity is told of a fatal error and fonts and actions are never set up.
                // DispatcherPollTask also treats a null pointDrawable as meaning the panel was
                // never fully built and skips order loading.
                pointDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_location_point);
                tariffPointDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_location_point_tariff);
                orderPointDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_location_point_order);
            } catch (Throwable ex) {
                ((DriverView) activity).onFatalError();
                return;
            }

            // Regular font scaling is applied to the info texts, including the comment row's
            // caption, and bold to every action button label.
            FontUtils.applyRegularFontScale(true, new TextView[]{
                    orderText, taximeterLength, taximeterIdleTime, commentText, timerText, preparingMapText,
                    (TextView) commentRow.findViewById(R.id.info_comment_descr), operationText});
            FontUtils.applyBold(new TextView[]{taximeterPrice, mainActionButton, menuButton, acceptOrderButton,
                    primaryActionButton, secondaryActionButton, operationOkButton, operationCancelButton});

            // refreshActions runs last so that every container, button and padding field is bound
            // before it picks labels and listeners.
            updateCameraAvailability();
            refreshActions();
        }
    }

    /**
     * Each map tap moves the single point marker to the tapped position and shows it; only the
     * last tap is kept, and MapPointConfirmListener reads it. pointMarker exists whenever
     * googleMap is set, because onMapReady calls initMapObjects right after assigning the map.
     */
    private void enableMapClickPicking() {
        if (googleMap != null) {
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    pointMarker.setPosition(latLng);
                    pointMarker.setVisible(true);
                }
            });
        }
    }

    /**
     * Parks the marker hidden at 0,0 and drops the click listener, so later taps no longer move
     * it.
     */
    private void disableMapClickPicking() {
        if (googleMap != null) {
            pointMarker.setPosition(new LatLng(0, 0));
            pointMarker.setVisible(false);
            googleMap.setOnMapClickListener(null);
        }
    }

    /**
     * A zero label with showLabel false switches the bottom bar from the operation strip back to
     * the normal buttons and clears actionBusy.
     */
    private void resetInfoPanel() {
        showActionMessage(0, false, false, null, null);
    }

    /**
     * Running helpers are cancelled first. The same int array is handed to the dialog items and to
     * the listener, so the tapped index maps back to its string id. A BadTokenException means the
     * window is gone and is ignored, while any other failure calls onRetry.
     */
    private void showCallOptions() {
        cancelHelpers();

        int[] callOptions = new int[]{R.string.Message, R.string.Callme};

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(((DriverView) activity).getDialogContext())
                .setTitle(R.string.OperRequestCln)
                .setItems(BaseActivity.resolveStrings(getResources(), callOptions), new CallOptionsDialogListener(callOptions))
                .setOnCancelListener(new CancelListener())
                .setCancelable(true);

        try {
            final AlertDialog dialog = dlgBuilder.show();
            DialogHelper.attach(activity, dialog);
            DialogHelper.setCancelOutside(dialog, false);
        } catch (WindowManager.BadTokenException ex) {
            // игнорируем
        } catch (Throwable ex) {
            onRetry();
        }
    }

    /**
     * The title is only cleared while the action bar carries the "info" tag set by
     * showInfoActionBar, so another screen's title is left alone.
     */
    private void clearActionBarSubtitle() {
        PriravikActionBar actionBar = ((DriverView) activity).getActionBarView();
        if (actionBar != null && actionBar.getTag() == "info") {
            actionBar.setTitleWithStatus(null);
        }
    }

    /**
     * The action bar is rebuilt only when it does not yet carry the "info" tag, so repeated
     * showView calls do not remove and re-add the same actions.
     */
    private void showInfoActionBar() {
        PriravikActionBar actionBar = ((DriverView) activity).getActionBarView();
        if (actionBar != null && actionBar.getTag() != "info") {
            actionBar.setTag("info");
            actionBar.setProgressVisibility(false);
            clearActionBarSubtitle();
            actionBar.removeAllActions();
            actionBar.setShowStatus(true);
            ((DriverView) activity).showDayNightAction();
            ((DriverView) activity).showAutoAssignAction();
            ((DriverView) activity).showMenuAction(true);
        }
    }

    /**
     * Only a weak reference to the new request is kept, so the retry button can abort it while it
     * is running. The countdown is stopped first, so it cannot start a second alarm, and the
     * bottom bar switches to a busy message whose cancel button is AlarmRetryListener.
     */
    private void startAlarm() {
        AlarmCheckHelper alarmCheckHelper = new AlarmCheckHelper();
        alarmHelper = new WeakReference<DriverHelper>(alarmCheckHelper);
        alarmCheckHelper.sendAlarm(1);

        hideAlarmTimer();

        try {
            showActionMessage(R.string.StartingAlarmElps, true, true, null,
                    new AlarmRetryListener());
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Any earlier poll is cancelled first, so exactly one MapRefreshTask stays live; the new one
     * is scheduled with a 1 ms delay and a one-second period.
     */
    private void startLocationPolling() {
        cancelLocationPolling();
        locationPollTask = new MapRefreshTask();
        TimerUtils.scheduleAtFixedRate(locationPollTask, 1L, TICK_INTERVAL);
    }

    /**
     * Needs both an order id and an order description, and otherwise returns false without asking
     * the activity; the caller treats false as failure and calls onRetry.
     */
    private boolean hasMoneyTransferTarget() {
        return !TextUtils.isEmpty(TrackingStore.orderId) && !TextUtils.isEmpty(TrackingStore.orderDescription)
                && ((DriverView) activity).startMoneyTransfer(TrackingStore.orderId, TrackingStore.orderDescription);
    }

    /**
     * The countdown task is run once right away so the bar and seconds show at once, without
     * waiting for the first 100 ms step.
     */
    private void startPreAlarmCountdown() {
        new DriverHelper<Void>(this, Void.class).notifyPreAlarm();

        preAlarmTimerTask = new PreAlarmTimerTask();
        preAlarmTimerTask.run();
        TimerUtils.schedule(preAlarmTimerTask, TIMER_STEP, TIMER_STEP);
    }

    /**
     * Hides the track button, which is shown only while not following, and moves the camera to the
     * last fix at once instead of waiting for the next poll tick.
     */
    private void startTrackingLocation() {
        trackLocation = true;
        ViewUtils.setVisibility(trackLocationButton, View.INVISIBLE);
        updateMyLocation(trackLocation);
        ToastUtils.showToast(activity, R.string.StartedTrackingLocation, false);
    }

    /**
     * Only a real order id counts, meaning non-empty and not "0". cancelPending keeps the spinner
     * on until the anonymous override clears it; the order matters because DataHelper.onResult
     * then calls refreshBusyState. This path is reached from the StartWait action and from the
     * primary button labelled as start wait, and it sends startWait for the order.
     */
    private void cancelOrderByClient() {
        if (!TextUtils.isEmpty(TrackingStore.orderId) && !"0".equals(TrackingStore.orderId)) {
            cancelPending = true;
            updateActionBarState(true);
            new DataHelper() {
                @Override
                protected void onResult(String message, RequestState state) {
                    cancelPending = false;
                    super.onResult(message, state);
                }
            }.startWait(TrackingStore.orderId);
        } else {
            ToastUtils.showToast(activity, R.string.ThisOrderIsAlreadyCanceled, false);
        }
    }

    private void hideAlarmTimer() {
        ViewUtils.setVisibility(alarmTimerText, View.GONE);
        ViewUtils.setVisibility(alarmTimerBar, View.GONE);

        cancelPreAlarmTimer();
    }

    /**
     * Nulling the field also makes a tick already queued for the UI thread cancel itself, because
     * MapRefreshTask compares itself with locationPollTask.
     */
    private void cancelLocationPolling() {
        if (locationPollTask != null) {
            locationPollTask.cancel();
            locationPollTask = null;
            TimerUtils.purge();
        }
    }

    private void cancelPreAlarmTimer() {
        if (preAlarmTimerTask != null) {
            preAlarmTimerTask.cancel();
            preAlarmTimerTask = null;
            TimerUtils.purge();
        }
    }

    /**
     * Removes order clusters from the map, hides the alarm marker and stops the dispatcher poll.
     * alarmMarker is guaranteed to exist only once googleMap is set, which is why it is guarded by
     * that check.
     */
    private void clearMapTimers() {
        if (clusterManager != null) {
            clusterManager.clearItems();
            clusterManager.cluster();
        }

        if (googleMap != null) {
            alarmMarker.setPosition(new LatLng(0, 0));
            alarmMarker.setVisible(false);
        }

        if (alarmTimerTask != null) {
            alarmTimerTask.cancel();
            alarmTimerTask = null;
            TimerUtils.purge();
        }
    }

    private void cancelAnimationTick() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
            TimerUtils.purge();
        }
    }

    private void stopTrackingLocation() {
        ViewUtils.setVisibility(trackLocationButton, View.VISIBLE);
        trackLocation = false;
        ToastUtils.showToast(activity, R.string.StoppedTrackingLocation, false);
    }

    /**
     * Called after a request finishes: the spinner turns off only when none of the busy flags is
     * still set.
     */
    private void refreshBusyState() {
        updateActionBarState(ordersLoading || infoWindowBusy || completeSending || dispatcherCalling || pauseSending
                || callClientPending || pendingAdditional || pendingExtra || actionBusy || cancelPending
                || acceptPending || alarmOrderPending || shiftPending || pendingUpdate || pendingRefresh);
    }

    private void updateCameraAvailability() {
        cameraAvailable = ((Context) activity).getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Uses the absolute difference, so argument order does not matter, and minutes are not capped
     * at 59. Two times 125000 ms apart give "2:05"; 3725 s gives "62:05".
     */
    private static String formatDuration(long endMillis, long startMillis) {
        int delta = (int) (Math.abs(startMillis - endMillis) / 1000L);

        return String.format("%d:%02d", delta / 60, delta % 60);
    }

    /**
     * Untitled confirmation that shows the ConfirmAction message, with the given label on the
     * confirming button.
     */
    private void showConfirmDialog(int positiveButton, DialogInterface.OnClickListener listener) {
        showConfirmDialog(0, 0, positiveButton, listener);
    }

    private void showConfirmDialog(int titleResId, int messageResId, int positiveButton, DialogInterface.OnClickListener listener) {
        DialogParams params = new DialogParams();
        // MessageDialogs reads positiveText as the title, negativeText as the message, neutralText
        // and hint as the positive and negative labels.
        if (titleResId != 0) {
            params.positiveText = getString(titleResId);
        }
        // A message id of 0 falls back to the generic confirmation text.
        params.negativeText = getString(messageResId != 0 ? messageResId : R.string.ConfirmAction);
        params.neutralText = getString(positiveButton);
        params.positiveListener = listener;
        params.hint = getString(R.string.CancelCaps);
        ((DriverView) activity).showItem(params);
    }

    /**
     * showLabel switches the bottom bar between the operation strip (a label with optional OK and
     * Cancel) and the regular buttons. showOk only marks the strip as busy: it is stored in
     * actionBusy and forces the spinner on, while OK is visible only when okListener is non-null.
     * Cancel is likewise hidden when cancelListener is null, and a zero label hides the label
     * area.
     */
    private void setActionButtons(int labelId, int actionId, boolean showLabel, boolean showOk, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        actionBusy = showOk;

        if (showOk) {
            updateActionBarState(true);
        } else {
            refreshBusyState();
        }

        if (showLabel) {
            ViewUtils.setVisibility(bottomRightContainer, View.GONE);
            ViewUtils.setVisibility(actionContainer, View.GONE);
            ViewUtils.setVisibility(operationContainer, View.VISIBLE);
            if (operationText != null) {
                if (labelId == 0) {
                    operationText.setText("");
                    ViewUtils.setVisibility(operationInnerContainer, View.GONE);
                } else {
                    operationText.setText(labelId);
                    ViewUtils.setVisibility(operationInnerContainer, View.VISIBLE);
                }
            }
            if (operationOkButton != null) {
                if (okListener == null) {
                    ViewUtils.setVisibility(operationOkButton, View.GONE);
                } else {
                    // An action id of 0 labels the OK button with the default Done text.
                    operationOkButton.setText(actionId != 0 ? actionId : R.string.DoneCaps);
                    ViewUtils.setVisibility(operationOkButton, View.VISIBLE);
                    operationOkButton.setOnClickListener(okListener);
                }
            }
            if (operationCancelButton != null) {
                if (cancelListener == null) {
                    ViewUtils.setVisibility(operationCancelButton, View.GONE);
                } else {
                    ViewUtils.setVisibility(operationCancelButton, View.VISIBLE);
                    operationCancelButton.setOnClickListener(cancelListener);
                }
            }
        } else {
            // The extra-button container is restored only when extra buttons are in use; otherwise
            // it stays hidden after the operation strip closes.
            if (moreTabInfoButtons) {
                ViewUtils.setVisibility(bottomRightContainer, View.VISIBLE);
            }

            ViewUtils.setVisibility(actionContainer, View.VISIBLE);
            ViewUtils.setVisibility(operationContainer, View.GONE);
        }
    }

    /**
     * After the base class updates the connection banners, the GPS banners are recomputed too,
     * since both sets of banners share the same screen area.
     */
    @Override
    protected void updateConnectionState(boolean inProgress, boolean forceRetry) {
        super.updateConnectionState(inProgress, forceRetry);
        refreshLocationState();
    }

    /**
     * Shows a busy strip whose cancel button is RetryListener, which bumps requestCounter so the
     * result is dropped. pendingAddresses is cleared so an older stored result cannot surface
     * later. requestId must be the freshly incremented requestCounter, or the result will be
     * ignored.
     */
    private void requestNearAddresses(int requestId, Location location) {
        showActionMessage(R.string.gettingAddresses, true, true, null, new RetryListener());
        pendingAddresses = null;
        new AddressLookupHelper(requestId, location).execute();
    }

    private void showActionMessage(int messageId, boolean showLabel, boolean showOk, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        setActionButtons(messageId, 0, showLabel, showOk, okListener, cancelListener);
    }

    /**
     * The new task is stored in alarmTimerTask in the same expression that schedules it, so the
     * task's identity check already passes on its first run. The repeat interval comes from
     * TrackingStore.
     */
    private void scheduleAlarmPoll(long delay) {
        long interval = TrackingStore.alarmPollInterval();
        TimerUtils.schedule(alarmTimerTask = new DispatcherPollTask(), delay, interval);
    }

    /**
     * finishedStrId also picks what goes into the text. With 0 the string is shown without an
     * argument; with a positive value the time left to, or past, endMillis is formatted; with a
     * negative value the time elapsed since startMillis is formatted. Progress is the percentage
     * from start to end, capped at 100. Example: start 1,000,000, end 1,600,000, now 1,300,000
     * with a negative id gives "5:00" and 50.
     */
    private void updateTimerView(long currentMillis, long startMillis, long endMillis, int pendingStrId, int finishedStrId) {
        String summary;

        if (finishedStrId == 0) {
            summary = getString(pendingStrId);
        } else {
            summary = getString(pendingStrId,
                    new Object[]{formatDuration(
                            finishedStrId > 0 ? endMillis : startMillis,
                            currentMillis)});
        }

        if (timerText != null) {
            timerText.setText(summary);
        }
        int progress = currentMillis >= endMillis ? 100 : ((int) ((currentMillis - startMillis) * 100 / (endMillis - startMillis)));

        if (timerBar != null && timerBar.getProgress() != progress) {
            timerBar.setProgress(progress);
        }
    }

    /**
     * Converts a server-time position into a monotonic-clock origin. startElapsedMs is the
     * elapsedRealtime at which the timer stood at startMillis, so later ticks need no fresh server
     * time. Example: server now 1000 s, start 900 s, elapsedRealtime 5,000,000 gives an origin of
     * 4,900,000.
     */
    private void startTimer(long currentMillis, long startMillis, long endMillis, int pendingStrId, int finishedStrId,
                            boolean countOverflow, TrackingTarget target) {
        long currentElapsed = SystemClock.elapsedRealtime();
        runAnimationTick(currentElapsed, new AnimationTick(currentElapsed - (currentMillis - startMillis), startMillis, endMillis,
                pendingStrId, finishedStrId, countOverflow, target));
    }

    /**
     * currentTime is where the timer stands now. Before the end, the first run comes after delay
     * ms so that ticks land exactly on the end: 12,300 ms before the end gives delay 2300 and then
     * ticks at 10,000, 5,000 and 0 before the end. After the end, say 7,300 past it, delay is 2300
     * and the next run is 2700 ms away, at end plus 10,000. A running task that matches the new
     * one within the time to its next tick is kept; otherwise it is replaced.
     */
    private void runAnimationTick(long currentElapsed, AnimationTick newTask) {
        long currentTime = currentElapsed - newTask.startElapsedMs + newTask.start;
        boolean finished = currentTime > newTask.end;
        // ticks are aligned to the interval grid ending at the target time
        long delay = Math.abs(newTask.end - currentTime) % ANIM_INTERVAL;

        if (animationTask != null && !animationTask.matches(newTask, finished ? delay : ANIM_INTERVAL - delay)) {
            try {
                animationTask.cancel();
                TimerUtils.purge();
            } catch (Throwable ignored) {
            }

            animationTask = null;
        }

        if (animationTask == null) {
            animationTask = newTask;

            // The new task ticks once at once with force set, so the view shows the exact
            // unsnapped value before the first scheduled run.
            newTask.tick(true);

            TimerUtils.scheduleAtFixedRate(newTask, finished ? ANIM_INTERVAL - delay : delay, ANIM_INTERVAL);
        }
    }

    private void scheduleAnimation(AnimationTick newTask) {
        runAnimationTick(SystemClock.elapsedRealtime(), newTask);
    }

    /**
     * A setting of 1 turns the extra buttons on, -1 defers to the more_tab_info_buttons resource,
     * and any other value turns them off.
     */
    private void updateMoreTabFlag(Resources res) {
        moreTabInfoButtons = AppSettings.changeStatusButtons == 1
                || AppSettings.changeStatusButtons == -1 && res.getBoolean(R.bool.more_tab_info_buttons);
    }

    /**
     * Accurate fixes get the normal icon and a blue translucent accuracy circle; inaccurate ones
     * get the invalid icon and a red circle. The bearing is updated only from fixes faster than
     * 1.4 m/s while following, and the icon without a bearing is used only when the driver is both
     * slow and not followed. The circle radius is the fix accuracy in metres, and the marker and
     * circle are animated together to the new position.
     */
    private void updateLocationMarker(Location myLocation) {
        if (locationMarker != null) {
            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            if (LocationFilter.isAccurate(myLocation)) {
                if (trackLocation && myLocation.getSpeed() > 1.4F) {
                    mapBearing = myLocation.getBearing();
                }
                locationMarker.setRotation(mapBearing);
                if (!(myLocation.getSpeed() > 1.4F) && !trackLocation) {
                    locationMarker.setIcon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_location));
                } else {
                    locationMarker.setIcon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_location_with_bearing));
                }
                locationCircle.setStrokeColor(0x440000FF);
                locationCircle.setFillColor(0x220000FF);
            } else {
                locationMarker.setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_location_invalid));
                locationCircle.setStrokeColor(0x44FF0000);
                locationCircle.setFillColor(0x22FF0000);
            }
            locationMarker.setVisible(true);

            // Created on first use and reused for every later marker animation.
            if (locationInterpolator == null) {
                locationInterpolator = new LatLngInterpolator.LinearLatLngInterpolator();
            }

            locationCircle.setVisible(true);
            locationCircle.setRadius(myLocation.getAccuracy());

            MarkerAnimator.animate(locationMarker, locationCircle, latLng, locationInterpolator);
        }
    }

    private void setLabel(TextView tv, int resId) {
        ViewUtils.setText(tv, getString(resId));
    }

    private LatLngInterpolator locationInterpolator;

    /**
     * Moves the camera so every route point is visible, with 16 dp of padding converted to pixels.
     * Exceptions, such as the map not being laid out yet, are swallowed and the camera stays where
     * it was. Callers pass only non-empty lists.
     */
    private void fitRouteBounds(List<LatLng> routePoints) {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng ll : routePoints) {
            b.include(ll);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngBounds(
                            b.build(),
                            (int) TypedValue
                                    .applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            16, metrics)));
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a straight connector from an order address to the route's first point (start true) or
     * last point (start false), but only when the two differ by more than connectorMinDistance.
     * Otherwise the connector is left as it was, so callers hide both connectors first. points
     * must be non-empty.
     */
    private void drawRouteEndLine(List<LatLng> points, LatLng location, boolean start) {
        if (routePolyline != null && googleMap != null) {
            if (start) {
                LatLng toLatLng = points.get(0);
                if (!location.equals(toLatLng) && LocationFilter.distanceBetween(location, toLatLng) > TrackingStore.connectorMinDistance) {
                    List<LatLng> lineStartPoints = new ArrayList<LatLng>();
                    lineStartPoints.add(location);
                    lineStartPoints.add(toLatLng);
                    routeLineStart.setPoints(lineStartPoints);
                    routeLineStart.setVisible(true);
                }
            } else {
                LatLng fromLatLng = points.get(points.size() - 1);
                if (!location.equals(fromLatLng) && LocationFilter.distanceBetween(location, fromLatLng) > TrackingStore.connectorMinDistance) {
                    List<LatLng> lineEndPoints = new ArrayList<LatLng>();
                    lineEndPoints.add(location);
                    lineEndPoints.add(fromLatLng);
                    routeLineEnd.setPoints(lineEndPoints);
                    routeLineEnd.setVisible(true);
                }
            }
        }
    }

    /**
     * The hint toast is shown on the first hide only, tracked in TrackingStore. On API 14 and
     * above, hiding slides the top container and map controls up by the order info container's
     * height and the bottom container down by its own height, and showing animates all three back
     * to zero over 500 ms. Older APIs toggle visibility instead. In both cases panelHiddenFlag
     * takes the requested value.
     */
    private void togglePanel(boolean hide) {
        if (hide && !TrackingStore.hideHintShown) {
            ToastUtils.showToast(activity, R.string.HideInfosAndButtons, true);
            TrackingStore.hideHintShown = true;
        }

        if (AppSettings.mapViewVisible && infoContainerTop != null) {
            View container = infoContainerTop.findViewById(R.id.order_info_container);
            if (container != null) {
                if (Build.VERSION.SDK_INT >= 14) {
                    AnimatorSet set = new AnimatorSet();
                    if (!panelHiddenFlag && AppSettings.mapViewVisible && hide) {
                        set.playTogether(ObjectAnimator.ofFloat(infoContainerTop, View.TRANSLATION_Y, -container.getHeight()),
                                ObjectAnimator.ofFloat(mapControls, View.TRANSLATION_Y, -container.getHeight()),
                                ObjectAnimator.ofFloat(bottomContainer, View.TRANSLATION_Y, bottomContainer.getHeight())
                        );
                    } else if (panelHiddenFlag && !hide || !hide) {
                        set.playTogether(ObjectAnimator.ofFloat(infoContainerTop, View.TRANSLATION_Y, 0),
                                ObjectAnimator.ofFloat(mapControls, View.TRANSLATION_Y, 0),
                                ObjectAnimator.ofFloat(bottomContainer, View.TRANSLATION_Y, 0)
                        );
                    }
                    set.setDuration(500);
                    set.start();
                    panelHiddenFlag = hide;
                } else {
                    if (!panelHiddenFlag && AppSettings.mapViewVisible && hide) {
                        container.setVisibility(View.GONE);
                        mapControls.setVisibility(View.GONE);
                        bottomContainer.setVisibility(View.GONE);
                    } else if (panelHiddenFlag && !hide || !hide) {
                        container.setVisibility(View.VISIBLE);
                        mapControls.setVisibility(View.VISIBLE);
                        bottomContainer.setVisibility(View.VISIBLE);
                    }
                    panelHiddenFlag = hide;
                }
            }
        }
    }

    /**
     * The chosen layout goes into map_container at index 0, beneath the container's other
     * children. An OutOfMemoryError during inflation turns the map off and relaunches the screen;
     * infoContainerTop then stays null.
     */
    private void initViews(boolean showMap, Bundle savedState) {
        mapContainer = (ViewGroup) ((ViewGroup) rootView).findViewById(R.id.map_container);
        ViewGroup content;
        try {
            if (showMap) {
                content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.order_map_container, null);
            } else {
                content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.order_container, null);
            }
        } catch (OutOfMemoryError ex) {
            ToastUtils.showToast(activity, R.string.NotEnoughMemoryForMap, false);
            AppSettings.setMapViewVisible(activity, false);
            ((BaseActivityView) activity).relaunchScreen();
            return;
        }
        if (content != null) {
            mapContainer.addView(content, 0);
        }

        // The "preparing map" text stays visible until setupMap has a working tile source, and the
        // map-less branch hides it at once.
        preparingMapText = (TextView) mapContainer.findViewById(R.id.preparing_map);
        if (showMap) {
            if (content != null) {
                copyrightText = (TextView) content.findViewById(R.id.copyright);
                infoContainerTop = content.findViewById(R.id.container_top);
                bottomContainer = content.findViewById(R.id.container_bottom);

                priravikLogo = mapContainer.findViewById(R.id.priravik);
                priravikLogo.setVisibility(View.GONE);
            }
            commentRow = infoContainerTop.findViewById(R.id.info_comment_row);
            commentText = (TextView) commentRow.findViewById(R.id.info_comment);
            orderText = (TextView) infoContainerTop.findViewById(R.id.info_order);
            infoMarker2 = infoContainerTop.findViewById(R.id.info_marker2);
            taximeterPanel = (ViewGroup) infoContainerTop.findViewById(R.id.taximeter_panel);
            taximeterLength = (TextView) taximeterPanel.findViewById(R.id.taximeter_length);
            taximeterIdleTime = (TextView) taximeterPanel.findViewById(R.id.taximeter_idle_time);
            taximeterPrice = (TextView) taximeterPanel.findViewById(R.id.taximeter_price);
            timerText = (TextView) infoContainerTop.findViewById(R.id.timer_text);
            timerBar = (ProgressBar) infoContainerTop.findViewById(R.id.timer_bar);
            mapControls = mapContainer.findViewById(R.id.map_controls);
            zoomControls = mapControls.findViewById(R.id.zoom_controls);
            trackLocationButton = mapControls.findViewById(R.id.track_location);
            compassButton = mapControls.findViewById(R.id.compass);
            goToNavigatorButton = mapControls.findViewById(R.id.go_to_navigator);
            // Tapping the top panel hides the panels. They come back through handleBack, or when
            // refreshActions finds nothing to show while not following.
            infoContainerTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppSettings.mapViewVisible) {
                        togglePanel(true);
                    }
                }
            });

            // Map defaults: not following, zoom 12, centred on TrackingStore's default
            // coordinates. Saved state overrides them using the same keys saveMapState writes.
            trackLocation = false;
            mapZoom = 12;
            defaultCenter = new LatLng(TrackingStore.defaultLatitude, TrackingStore.defaultLongitude);
            zoomOnLocation = true;

            if (savedState != null) {
                trackLocation = savedState.getBoolean("track_location", trackLocation);
                LatLng center = (LatLng) savedState.getParcelable("map_center");
                if (center != null) {
                    defaultCenter = center;
                }
                mapZoom = savedState.getFloat("map_zoom", mapZoom);
                zoomOnLocation = savedState.getBoolean("zoom_on_location", zoomOnLocation);
            }

            cameraMoving = false;

            // Zoom buttons appear when the device lacks multitouch or the user turned them on in
            // preferences. By Java precedence the condition reads (pm non-null and no multitouch)
            // or the preference is set.
            PackageManager pm = activity.getPackageManager();
            boolean showZoomButtons = getPreferences().getBoolean("zoom_controls", false);
            if (pm != null && !pm
                    .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                    || showZoomButtons) {
                // Show zoom controls
                zoomControls.setVisibility(View.VISIBLE);
                zoomControls.findViewById(R.id.zoom_in)
                        .setOnClickListener(new ZoomInListener());
                zoomControls.findViewById(R.id.zoom_out)
                        .setOnClickListener(new ZoomOutListener());
            } else {
                zoomControls.setVisibility(View.GONE);
            }

            // A short tap toggles following, and a long press also re-enables zooming to the
            // maximum level.
            trackLocationButton.setOnClickListener(new TrackToggleListener());
            trackLocationButton.setOnLongClickListener(new LongTrackClickListener());
            goToNavigatorButton.setOnClickListener(new NearbyClickListener());

            // The track button is visible only while not following.
            trackLocationButton.setVisibility(trackLocation ? View.INVISIBLE
                    : View.VISIBLE);

            compassButton.setOnClickListener(new RecenterClickListener());

            // Adds the MapView beneath the controls and, when Play services are present, requests
            // the map asynchronously; onMapReady completes the setup.
            initMapView(savedState);
        } else {
            // The map-less layout has no map controls, and its navigator button is the full-width
            // variant found directly in map_container.
            if (content != null) {
                infoContainerTop = content.findViewById(R.id.container_top_without_map);
            }
            preparingMapText.setVisibility(View.GONE);

            commentRow = infoContainerTop.findViewById(R.id.info_comment_row);
            commentText = (TextView) commentRow.findViewById(R.id.info_comment);
            orderText = (TextView) infoContainerTop.findViewById(R.id.info_order);
            taximeterPanel = (ViewGroup) infoContainerTop.findViewById(R.id.taximeter_panel);
            taximeterLength = (TextView) taximeterPanel.findViewById(R.id.taximeter_length);
            taximeterIdleTime = (TextView) taximeterPanel.findViewById(R.id.taximeter_idle_time);
            taximeterPrice = (TextView) taximeterPanel.findViewById(R.id.taximeter_price);
            timerText = (TextView) infoContainerTop.findViewById(R.id.timer_text);
            timerBar = (ProgressBar) infoContainerTop.findViewById(R.id.timer_bar);
            goToNavigatorButton = mapContainer.findViewById(R.id.go_to_navigator_full);
            goToNavigatorButton.setOnClickListener(new NearbyClickListener());
        }
    }

    /**
     * A null points array means the lookup failed: the dialog shows an error, and its cancel
     * button also stops map picking. An empty array shows that no addresses are known. A non-empty
     * array skips the dialog and opens EditPointsAutocompleteActivity with the points. A
     * BadTokenException is ignored, and any other failure calls onRetry.
     */
    private void addressDialog(AddressPoint[] points, final Location location) {
        cancelHelpers();
        try {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(((DriverView) activity).getDialogContext());
                // With addressFromGps false, the Repeat button runs the lookup again for the same
                // location; with it true, Repeat stops following and returns to picking a point on
                // the map.
                if (!addressFromGps) {
                    DialogButtons.setPositiveButton(builder, R.string.RepeatCaps, new AddAddressListener(location));
                } else {
                    DialogButtons.setPositiveButton(builder, R.string.RepeatCaps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (trackLocation) {
                                stopTrackingLocation();
                            }
                            pickingOnMap = true;
                            enableMapClickPicking();
                            showActionMessage(R.string.SpecifyPointOnMapMsg, true, false, new MapPointConfirmListener(),
                                    new MapPointCancelListener());
                        }
                    });
                }

                boolean show;
                if (points == null) {
                    builder.setMessage(R.string.CanNotGetNearAddresses);
                    DialogButtons.setNegativeButton(builder, R.string.CancelCaps, new DialogCancelListener());
                    show = true;
                } else {
                    DialogButtons.setNegativeButton(builder, R.string.CancelCaps, new CancelClickListener());
                    // When the lookup succeeded, map picking ends here whatever happens next.
                    disableMapClickPicking();
                    if (points.length <= 0) {
                        builder.setMessage(R.string.NoKnownNearAddresses);
                        show = true;
                    } else {
                        Intent pointsIntent = new Intent(activity, EditPointsAutocompleteActivity.class);
                        pointsIntent.putExtra("points_extra", points);
                        pointsIntent.putExtra("need_back", false);
                        startActivitySafely(pointsIntent);
                        show = false;
                    }
                }

                if (show) {
                    // The dialog is registered as the host's current dialog and, like the others,
                    // cannot be dismissed by tapping outside.
                    final AlertDialog dialog = builder.show();
                    ((ActionBarHost) activity).setCurrentDialog(dialog);
                    DialogHelper.attach(activity, dialog);
                    DialogHelper.setCancelOutside(dialog, false);
                    DialogHelper.decorate(dialog);
                }
            } catch (WindowManager.BadTokenException ex) {
                // игнорируем
            }
        } catch (Throwable ex) {
            onRetry();
        }
    }

    /**
     * Offered when the chosen offline map cannot be used. The title names the offline source: in
     * the alternative theme (the same test setupMap uses to pick the night file) it tries the
     * night name, then the night file, then the day name, then the day file; otherwise the day
     * name, then the day file. Hide turns the map off, Repeat calls setupMap again, and the
     * online-source button clears the stored offline map before calling setupMap.
     */
    private void showDefaultMapDialog(int messageId) {
        DialogParams params = new DialogParams();

        String title;

        boolean alternative = AppSettings.theme == R.string.abc_activitychooserview_choose_application;
        if (alternative) {
            if (TextUtils.isEmpty(AppSettings.offlineMapsSourceNameNight)) {
                if (TextUtils.isEmpty(AppSettings.offlineMapsSourceNight)) {
                    if (TextUtils.isEmpty(AppSettings.offlineMapsSourceName)) {
                        title = AppSettings.offlineMapsSource;
                    } else {
                        title = AppSettings.offlineMapsSourceName;
                    }
                } else {
                    title = AppSettings.offlineMapsSourceNight;
                }
            } else {
                title = AppSettings.offlineMapsSourceNameNight;
            }
        } else {
            if (TextUtils.isEmpty(AppSettings.offlineMapsSourceName)) {
                title = AppSettings.offlineMapsSource;
            } else {
                title = AppSettings.offlineMapsSourceName;
            }
        }

        if (!TextUtils.isEmpty(title)) {
            params.positiveText = title;
        }
        params.negativeText = getString(messageId);
        params.neutralText = getString(R.string.HideCaps);
        params.hint = getString(R.string.RepeatCaps);
        params.message = getString(R.string.OnlineMapSourceCaps);
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AppSettings.setMapViewVisible(activity, false);
                ((BaseActivityView) activity).relaunchScreen();
            }
        };
        params.neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                setupMap();
            }
        };
        params.negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AppSettings.setOfflineMap(activity, null);
                setupMap();
            }
        };

        ((DriverView) activity).showItem(params);
    }

    /**
     * Polling runs only while the driver is EMPTY or PAUSED and either the map is on or an alarm
     * is set; the previous task is cancelled and a new one starts after delay ms. While the panel
     * is paused nothing is scheduled, and the old task keeps running. In any other state, clusters
     * and the alarm marker are cleared and polling stops.
     */
    private void scheduleLocationRefresh(long delay) {
        String state = TrackingStore.driverState;
        boolean hasAlarm = !TextUtils.isEmpty(TrackingStore.alarmId);

        if (("EMPTY".equals(state) || "PAUSED".equals(state)) && (AppSettings.mapViewVisible || hasAlarm)) {
            if (!paused) {
                if (alarmTimerTask != null) {
                    alarmTimerTask.cancel();
                    alarmTimerTask = null;
                    TimerUtils.purge();
                }

                scheduleAlarmPoll(delay);
            }
        } else {
            clearMapTimers();
        }
    }

    /**
     * The MapView is inflated at index 0, beneath the controls, and receives savedState in
     * onCreate so it can restore its own state. Without Play services, a dialog offers either to
     * hide the map or to open the store page for the services; if the services package is not
     * installed at all, a toast is shown and the map is turned off.
     */
    private void initMapView(Bundle savedState) {
        if (preparingMapText != null) {
            preparingMapText.setVisibility(View.VISIBLE);
        }
        mapView = (MapView) activity.getLayoutInflater().inflate(R.layout.map, null, false);
        mapContainer.addView(mapView, 0);

        mapView.onCreate(savedState);

        if (DriverApplication.isPlayServicesAvailable()) {
            mapView.getMapAsync(this);
        } else {
            DialogParams params = new DialogParams();

            Resources res = getResources();

            params.negativeText = res.getString(R.string.GoogleMapsWarning);
            params.neutralText = res.getString(R.string.HideMap);
            params.positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppSettings.setMapViewVisible(activity, false);
                    ((BaseActivityView) activity).relaunchScreen();
                }
            };
            params.message = res.getString(R.string.UpdateGPServices);
            params.negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        getAppContext().getPackageManager().getApplicationInfo("com.google.android.gms", 0);
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setData(Uri.parse("market://details?id=com.google.android.gms"));
                        getAppContext().startActivity(i);
                    } catch (PackageManager.NameNotFoundException e) {
                        ToastUtils.showToast(getAppContext(), R.string.GPNotFound, true);
                        AppSettings.setMapViewVisible(activity, false);
                        ((BaseActivityView) activity).relaunchScreen();
                    }
                }
            };

            ((DriverView) activity).showItem(params);
        }
    }

    /**
     * Used when no client phone number is known: the server is asked to connect the call, and
     * callClientPending keeps the spinner on until the result arrives.
     */
    private void callClientNumber(String order) {
        callClientPending = true;
        updateActionBarState(true);
        new DataHelper() {
            @Override
            protected void onResult(String message, RequestState state) {
                callClientPending = false;
                super.onResult(message, state);
            }
        }.requestClientCall(order, false);
    }

    /**
     * Does nothing once the panel is detached and the main button is unbound. The main button
     * stays disabled until onStateChanged re-enables it. ignoredWarning is true when the driver
     * confirmed despite not being near the pickup point, and it is passed on to arrive.
     */
    private void sendCompleteCall(boolean ignoredWarning) {
        if (mainActionButton != null) {
            if (TextUtils.isEmpty(TrackingStore.orderId) || "0".equals(TrackingStore.orderId)) {
                ToastUtils.showToast(activity, R.string.ThisOrderIsAlreadyCanceled, false);
            } else {
                completeSending = true;
                updateActionBarState(true);
                mainActionButton.setEnabled(false);
                new DataHelper() {
                    @Override
                    protected void onResult(String message, RequestState state) {
                        completeSending = false;
                        super.onResult(message, state);
                    }
                }.arrive(TrackingStore.orderId, ignoredWarning);
            }
        }
    }

    /**
     * A known client phone number is dialled directly; otherwise the server is asked to connect
     * the call. needConfirm puts a Yes/No dialog in front of either action.
     */
    private void callClient(boolean needConfirm) {
        if (TextUtils.isEmpty(TrackingStore.orderId) || "0".equals(TrackingStore.orderId)) {
            ToastUtils.showToast(activity, R.string.CanNotCallClient, false);
        } else {
            if (needConfirm) {
                DialogParams params = new DialogParams();

                Resources res = getResources();

                params.negativeText = res.getString(R.string.CallClientQst);
                params.neutralText = res.getString(R.string.Yes);
                params.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (TextUtils.isEmpty(TrackingStore.clientPhone)) {
                            callClientNumber(TrackingStore.orderId);
                        } else {
                            dialNumber();
                        }
                    }
                };
                params.hint = res.getString(R.string.No);

                ((DriverView) activity).showItem(params);
            } else {
                if (TextUtils.isEmpty(TrackingStore.clientPhone)) {
                    callClientNumber(TrackingStore.orderId);
                } else {
                    dialNumber();
                }
            }
        }
    }

    /**
     * Redraws the address markers from scratch: the first address gets the start icon, the last
     * the end icon, and any between them the additional icon. Addresses with a zero latitude or
     * longitude are skipped. With three addresses the icons are start, additional, end; with a
     * single one the start icon wins, because index 0 is checked first. With hasDestination false,
     * the loop stops after the first address.
     */
    private void drawAdditionalMarkers(boolean hasDestination) {
        if (additionalMarkers != null) {
            MarkerManager.Collection collection = additionalMarkers.getCollection("additional");
            collection.clear();

            if (TrackingStore.routeAddresses != null
                    && TrackingStore.routeAddresses.size() > 0) {
                for (int index = 0; index < TrackingStore.routeAddresses.size(); index++) {
                    OrderDetails.DetailLine line = TrackingStore.routeAddresses.get(index);
                    BitmapDescriptor descriptor = index == 0 ? BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_adr_start) : index == TrackingStore.routeAddresses
                            .size() - 1 ? BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_adr_end) : BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_adr_additional);

                    LatLng latLng = new LatLng(line.latitude, line.longitude);

                    if (latLng.latitude != 0 && latLng.longitude != 0) {
                        MarkerOptions markerOptions = new MarkerOptions();

                        markerOptions.icon(descriptor).flat(true).position(latLng).visible(true);

                        collection.addMarker(markerOptions);
                    }

                    if (!hasDestination && index == 0) {
                        break;
                    }
                }
            }
        }
    }

    private void updateActionBarState(boolean showBusy) {
        super.showProgress(showBusy, "info");
    }

    /**
     * Returns false, without a dialog, when no menu applies. Route editing is not offered for
     * orders of type "1" or TAXIMETER, or when there is neither a visible map nor location; the
     * full edit menu is not offered for TAXIMETER orders. Items grow with what is available: price
     * mode offers only AddPrices; a visible map adds picking a point; location adds the current
     * address. The method returns true even if showing the dialog failed.
     */
    private boolean showEditMenu(boolean routeOnly) {
        int[] items;
        if (routeOnly) {
            if ("1".equals(TrackingStore.orderType) || "TAXIMETER".equals(TrackingStore.orderType)) {
                return false;
            }
            if (mapView != null && mapView.getVisibility() == View.VISIBLE) {
                items = new int[]{R.string.EditRoute, R.string.AddCurrentAddress, R.string.AddPointOnMap};
            } else {
                if (!CellUtils.isLocationAvailable(activity)) {
                    return false;
                }
                items = new int[]{R.string.EditRoute, R.string.AddCurrentAddress};
            }
        } else {
            if ("TAXIMETER".equals(TrackingStore.orderType)) {
                return false;
            }
            if ("1".equals(TrackingStore.orderType)) {
                items = new int[]{R.string.AddPrices};
            } else if (mapView != null && mapView.getVisibility() == View.VISIBLE) {
                items = new int[]{R.string.AddPrices, R.string.Route, R.string.AddCurrentAddress, R.string.AddPointOnMap};
            } else if (CellUtils.isLocationAvailable(activity)) {
                items = new int[]{R.string.AddPrices, R.string.Route, R.string.AddCurrentAddress};
            } else {
                items = new int[]{R.string.AddPrices, R.string.Route};
            }
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(((DriverView) activity).getDialogContext());
            if (routeOnly) {
                builder.setTitle(R.string.RouteCln);
            } else {
                builder.setTitle(R.string.EditOrderCln);
            }
            builder.setItems(BaseActivity.resolveStrings(getResources(), items), new EditMenuDialogListener(items));
            builder.setOnCancelListener(new CancelDismissListener());
            builder.setCancelable(true);
            AlertDialog dialog = builder.show();
            setCurrentDialog(dialog);
            DialogHelper.attach(activity, dialog);
            DialogHelper.setCancelOutside(dialog, false);
            DialogHelper.applyTextSize(dialog, AppSettings.dialogTextSize);
        } catch (WindowManager.BadTokenException ignored) {
        } catch (Throwable ex) {
            onRetry();
        }
        return true;
    }

    /**
     * Without any fix, the track and compass buttons and the marker are hidden. With a fix, the
     * marker is updated, and when moveCamera is set and no camera move is in progress, the camera
     * animates to the fix with the current bearing over 900 ms, and to the provider's maximum zoom
     * while zoomOnLocation holds. cameraMoving is set so the next ticks wait for onCameraIdle.
     */
    private void updateMyLocation(boolean moveCamera) {
        if (googleMap != null) {
            if (DriverApplication.lastLocation == null) {
                ViewUtils.setVisibility(trackLocationButton, View.GONE);
                ViewUtils.setVisibility(compassButton, View.GONE);
                locationMarker.setVisible(false);
            } else {
                ViewUtils.setVisibility(trackLocationButton, trackLocation ? View.GONE : View.VISIBLE);
                ViewUtils.setVisibility(compassButton, compassButton.getVisibility());
                if (moveCamera && !cameraMoving) {
                    updateLocationMarker(DriverApplication.lastLocation);
                    CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                    builder.bearing(mapBearing)
                            .target(new LatLng(DriverApplication.lastLocation.getLatitude(),
                                    DriverApplication.lastLocation.getLongitude()));
                    if (zoomOnLocation && tileProvider != null) {
                        builder.zoom(tileProvider.getMaxZoom());
                    }
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 900, null);
                    cameraMoving = true;
                } else {
                    updateLocationMarker(DriverApplication.lastLocation);
                }
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the driver still has to place
     * the call.
     */
    private void dialNumber() {
        try {
            activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + TrackingStore.clientPhone)));
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(activity, R.string.CannotInitiateCall, false);
        }
    }

    /**
     * Asks the server for a callback on the current order; dispatcherCalling keeps the spinner on
     * until the result arrives.
     */
    private void callDispatcher() {
        dispatcherCalling = true;
        updateActionBarState(true);
        new DataHelper() {
            @Override
            protected void onResult(String message, RequestState state) {
                dispatcherCalling = false;
                super.onResult(message, state);
            }
        }.requestCallback(TrackingStore.orderId);
        onRetry();
    }

    /**
     * Incrementing the counter invalidates any lookup in flight. AddressLookupHelper also calls
     * this when it accepts its own result, so each request id is used only once.
     */
    private void cancelAddressRequest() {
        requestCounter++;
        pendingAddresses = null;
        resetInfoPanel();
    }

    /**
     * Sends the pause request for the current order; pauseSending keeps the spinner on until the
     * result arrives.
     */
    private void hasPendingPause() {
        pauseSending = true;
        updateActionBarState(true);
        new DataHelper() {
            @Override
            protected void onResult(String message, RequestState state) {
                pauseSending = false;
                super.onResult(message, state);
            }
        }.pauseOrder();
    }

    /**
     * Each map object is created once, hidden at 0,0, so other methods can show and move it
     * whenever googleMap is set. Marker z-indexes rise from the location marker (100) through the
     * passenger (101) and point (102) markers to the alarm marker (103); the accuracy circle sits
     * at 99. The circle is created together with the location marker, and polyline colors come
     * from inherited fields.
     */
    private void initMapObjects() {
        if (googleMap != null) {
            LatLng zero = new LatLng(0, 0);
            if (locationMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_with_bearing))
                        .anchor(0.5F, 0.5F).flat(true).position(zero).visible(false).zIndex(100.0F);
                locationMarker = googleMap.addMarker(options);
                if (locationCircle == null) {
                    locationCircle = googleMap.addCircle(new CircleOptions().zIndex(99.0F).center(zero).radius(0.0)
                            .strokeColor(0x44FF0000).fillColor(0x22FF0000).strokeWidth(2.0F).visible(false));
                }
            }
            if (routePolyline == null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                routePolyline = googleMap.addPolyline(new PolylineOptions().color(routeColor).zIndex(1000.0F)
                        .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, metrics)).visible(false));
            }
            if (trackPolyline == null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                trackPolyline = googleMap.addPolyline(new PolylineOptions().color(movedRouteColor).zIndex(1000.0F)
                        .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, metrics)).visible(false));
            }
            if (passengerMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_passenger))
                        .anchor(0.5F, 0.5F).flat(true).position(zero).zIndex(101.0F).visible(false);
                passengerMarker = googleMap.addMarker(options);
            }
            if (pointMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_point))
                        .flat(false).position(zero).zIndex(102.0F).visible(false);
                pointMarker = googleMap.addMarker(options);
            }
            if (alarmMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_invalid))
                        .flat(false).position(zero).zIndex(103.0F).visible(false);
                alarmMarker = googleMap.addMarker(options);
            }
            if (clusterManager == null) {
                clusterManager = new ClusterManager<OrderClusterItem>(getAppContext(), googleMap);
                clusterRenderer = new OrderClusterRenderer<OrderClusterItem>(getAppContext(), googleMap, clusterManager);
                clusterManager.setRenderer(clusterRenderer);
                // The cluster manager handles marker taps, and taps on an info window go to
                // InfoWindowClickListener, which opens the order.
                googleMap.setOnInfoWindowClickListener(new InfoWindowClickListener());
                infoWindowAdapter = new OrderClusterItem.OrderInfoWindowAdapter();
                googleMap.setInfoWindowAdapter(infoWindowAdapter);
                googleMap.setOnMarkerClickListener(clusterManager);
            }
            if (additionalMarkers == null) {
                additionalMarkers = new MarkerManager(googleMap);
                additionalMarkers.newCollection("additional");
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (routeLineStart == null) {
                routeLineStart = googleMap.addPolyline(new PolylineOptions().color(connectorColor).zIndex(101.0F)
                        .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, metrics)).visible(false));
            }
            if (routeLineEnd == null) {
                routeLineEnd = googleMap.addPolyline(new PolylineOptions().color(connectorColor).zIndex(101.0F)
                        .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, metrics)).visible(false));
            }
        }
    }

    /**
     * Only the left and right insets are applied. The top container gets them added to its base
     * padding, while the bottom container's side padding is replaced by them. The top and bottom
     * values are ignored.
     */
    public void setInsets(int left, int top, int right, int bottom) {
        if (infoContainerTop != null) {
            infoContainerTop.setPadding(paddingLeft + left, paddingTop, paddingRight + right, paddingBottom);
        }
        if (bottomContainer != null) {
            bottomContainer.setPadding(left, bottomContainer.getPaddingTop(), right, bottomContainer.getPaddingBottom());
        }
    }

    public void setInsets(Rect rect) {
        if (rect == null) {
            setInsets(0, 0, 0, 0);
        } else {
            setInsets(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * The MapView saves its own state first. When TrackingStore.resetMapPosition is set, the
     * default centre, zoom 12 and no following are saved instead of the current camera, and the
     * flag is consumed here. The keys match those read in initViews.
     */
    public void saveMapState(Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);

            if (googleMap != null) {
                if (TrackingStore.resetMapPosition) {
                    outState.putParcelable("map_center",
                            new LatLng(TrackingStore.defaultLatitude, TrackingStore.defaultLongitude));
                    outState.putFloat("map_zoom", 12f);
                } else {
                    outState.putParcelable("map_center",
                            googleMap.getCameraPosition().target);

                    outState.putFloat("map_zoom", googleMap.getCameraPosition().zoom);
                }

                outState.putFloat("map_zoom", !TrackingStore.resetMapPosition ? googleMap.getCameraPosition().zoom : 12f);
            }
        }
        outState.putBoolean("track_location", !TrackingStore.resetMapPosition && trackLocation);
        outState.putBoolean("zoom_on_location", zoomOnLocation);

        TrackingStore.resetMapPosition = false;
    }

    /**
     * Ignored while paused. The main button, which the activity disables while a status request
     * runs, is re-enabled here. failed is true only for a fresh, unsuccessful response; cached
     * responses count as success. The menu is refreshed whenever the state differs from lastState,
     * and every time the state is null.
     */
    @Override
    public void onStateChanged(RequestState state) {
        if (!paused) {
            updateActionBarState(false);
            ViewUtils.setEnabled(mainActionButton, true);

            boolean failed = true;

            String actualState = TrackingStore.driverState;

            if (!state.fromCache) {
                if (state.success) {
                    if (actualState == null || !actualState.equals(lastState)) {
                        ((DriverView) activity).refreshMenu();
                        lastState = actualState;
                    }
                    failed = false;
                }
            } else {
                failed = false;
            }

            updateConnectionState(failed, state.serverFault);

            // A saved alarm is dropped once the driver is in any state other than IN_HOME, PAUSED
            // or EMPTY.
            if (TrackingStore.alarmId != null
                    && !"IN_HOME".equals(actualState)
                    && !"PAUSED".equals(actualState)
                    && !"EMPTY".equals(actualState)) {
                TrackingStore.saveAlarm(getPreferences(), null);
            }

            refreshActions();

            refreshOrderRoute();

            // In the two free states the poll restarts after 100 ms; in any other state the order
            // clusters and the alarm marker are cleared.
            if ("EMPTY".equals(actualState) || "PAUSED".equals(actualState)) {
                scheduleLocationRefresh(TIMER_STEP);
            } else {
                clearMapTimers();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.info;
    }

    /**
     * All timers are stopped first, so no task touches map objects while they are being removed.
     * Then every map object is removed, the tile provider closed and the MapView destroyed, and
     * view references are nulled. The final cancelAddressRequest bumps requestCounter, so a lookup
     * result that arrives later is dropped.
     */
    @Override
    public void markDetached() {
        super.markDetached();

        clearMapTimers();
        cancelPreAlarmTimer();
        cancelAnimationTick();
        cancelLocationPolling();

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        if (mapView != null) {
            if (locationCircle != null) {
                locationCircle.remove();
                locationCircle = null;
            }

            infoWindowAdapter = null;

            if (locationMarker != null) {
                locationMarker.remove();
                locationMarker = null;
            }

            if (routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }

            if (trackPolyline != null) {
                trackPolyline.remove();
                trackPolyline = null;
            }

            if (passengerMarker != null) {
                passengerMarker.remove();
                passengerMarker = null;
            }

            if (pointMarker != null) {
                pointMarker.remove();
                pointMarker = null;
            }

            if (alarmMarker != null) {
                alarmMarker.remove();
                alarmMarker = null;
            }

            if (clusterManager != null) {
                clusterManager.clearItems();
                clusterManager = null;
            }

            clusterRenderer = null;

            if (tileOverlay != null) {
                tileOverlay.remove();
                tileOverlay = null;
            }

            if (tileProvider != null) {
                tileProvider.close();
                tileProvider = null;
            }

            if (googleMap != null) {
                googleMap.setOnCameraMoveStartedListener(null);
                googleMap.setOnCameraIdleListener(null);
                googleMap.setOnMarkerClickListener(null);
                googleMap.clear();
                googleMap = null;
            }

            mapView.getMapAsync(null);

            mapView.removeAllViews();

            mapView.onDestroy();
            mapView = null;
        }

        mapContainer = null;

        infoContainerTop = null;

        commentRow = null;
        commentText = null;

        orderText = null;

        taximeterPanel = null;
        taximeterLength = null;
        taximeterIdleTime = null;
        taximeterPrice = null;

        infoMarker2 = null;

        timerText = null;
        timerBar = null;

        bottomContainer = null;

        copyrightText = null;

        acceptOrderButton = null;
        operationContainer = null;
        operationInnerContainer = null;
        operationText = null;
        operationOkButton = null;
        operationCancelButton = null;
        actionContainer = null;
        bottomRightContainer = null;
        primaryActionButton = null;
        secondaryActionButton = null;

        mainActionButton = null;
        menuButton = null;

        preparingMapText = null;

        alarmTimerText = null;
        alarmTimerBar = null;

        mapControls = null;
        trackLocationButton = null;

        textColorList = null;
        subtleColorList = null;
        subtleColorAttr = null;
        textColorAttr = null;

        pointDrawable = null;
        tariffPointDrawable = null;
        orderPointDrawable = null;

        cancelAddressRequest();
    }

    /**
     * The order timer is cancelled but its reference is kept, so showView can reschedule a copy.
     * The audio player is released only while it is connected and playing.
     */
    @Override
    public void hideView() {
        super.hideView();

        if (!paused) {
            paused = true;
        }

        if (mapView != null) {
            mapView.onPause();
        }

        cancelLocationPolling();
        clearMapTimers();
        if (animationTask != null) {
            animationTask.cancel();
            TimerUtils.purge();
        }

        if (audioPlayer != null && audioPlaying) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so the paused timer is resumed from a copy
     * that keeps its origin and shows the correct time at once. An address result that arrived
     * while paused is shown now. infoWindowBusy is cleared because the order screen opened from an
     * info window has closed.
     */
    @Override
    public void showView() {
        super.showView();

        if (mapView != null) {
            mapView.onResume();
        }

        nearbyPoints = NavigationApps.getInstalledApps(getAppContext());

        if (nearbyPoints.size() > 0) {
            ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
        }

        if (paused) {
            paused = false;
            if (rootView != null && animationTask != null) {
                AnimationTick task = animationTask.copy();
                animationTask = null;
                scheduleAnimation(task);
            }
        }

        DriverApplication.analyticsTracker.trackTab("Инфо");

        showInfoActionBar();

        startLocationPolling();

        if (pendingAddresses != null) {
            addressDialog(pendingAddresses.first, pendingAddresses.second);
            pendingAddresses = null;
        }

        infoWindowBusy = false;
        refreshBusyState();

        refreshActions();

        refreshOrderRoute();

        scheduleLocationRefresh(TIMER_STEP);
    }

    /**
     * Without an order, the route, track, passenger marker, address markers and connectors are
     * hidden. With an order, following stops until the order is accepted. The planned route is
     * redrawn only when the state changed, the order changed or the polyline is hidden, except
     * that taximeter orders redraw on every call. In MISSION_START the travelled track is drawn
     * instead of the planned route.
     */
    public void refreshOrderRoute() {
        if (googleMap != null) {
            if (TextUtils.isEmpty(TrackingStore.orderId) || "0".equals(TrackingStore.orderId)) {
                routePolyline.setVisible(false);
                trackPolyline.setVisible(false);
                passengerMarker.setVisible(false);
                lastOrderId = TrackingStore.orderId;
                lastOrderState = "";
                additionalMarkers.getCollection("additional").clear();
                routeLineStart.setVisible(false);
                routeLineEnd.setVisible(false);
                ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
            } else {
                if (trackLocation && !TrackingStore.orderAccepted) {
                    ViewUtils.setVisibility(trackLocationButton, View.VISIBLE);
                    trackLocation = false;
                }

                // A different order forces a full redraw by forgetting the last state.
                if (lastOrderId == null || !lastOrderId.equals(TrackingStore.orderId)) {
                    lastOrderState = null;
                }

                if (TrackingStore.passengerLocation != null) {
                    passengerMarker.setVisible(true);
                    passengerMarker.setPosition(TrackingStore.passengerLocation);
                } else {
                    passengerMarker.setVisible(false);
                }

                String state = TrackingStore.routeState;
                String driverState = TrackingStore.driverState;

                List<LatLng> routePoints = TrackingStore.routePoints;

                boolean taximeterState = "TAXIMETER".equals(TrackingStore.orderType);

                if (!CollectionUtils.isEmpty(routePoints) && !"MISSION_START".equals(driverState)) {
                    if ((lastOrderState == null || !lastOrderState.equals(state)
                            || !routePolyline.isVisible()) && !"MISSION_START".equals(driverState) || taximeterState) {
                        if (taximeterState) {
                            ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
                        } else if (nearbyPoints.size() > 0) {
                            ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
                        }

                        drawAdditionalMarkers(true);
                        routeLineStart.setVisible(false);
                        routeLineEnd.setVisible(false);

                        // Connectors are drawn only for routes of at least two points, and only
                        // when the setting does not hide them.
                        if (TrackingStore.routeAddresses != null && TrackingStore.routeAddresses.size() > 0
                                && routePoints.size() > 1 && !TrackingStore.routeConnectorsHidden) {
                            OrderDetails.DetailLine line = TrackingStore.routeAddresses.get(0);
                            drawRouteEndLine(routePoints, new LatLng(line.latitude, line.longitude), true);
                            line = TrackingStore.routeAddresses.get(TrackingStore.routeAddresses.size() - 1);
                            drawRouteEndLine(routePoints, new LatLng(line.latitude, line.longitude), false);
                        }

                        routePolyline.setPoints(routePoints);
                        routePolyline.setVisible(true);

                        // Taximeter orders never refit the camera; others refit unless the camera
                        // is already following a known fix.
                        boolean zoom = !taximeterState && (DriverApplication.lastLocation == null || !trackLocation);

                        if (zoom) {
                            fitRouteBounds(routePoints);
                        }
                    }
                } else {
                    routePolyline.setVisible(false);
                    routeLineEnd.setVisible(false);
                    // In MISSION_START with a travelled track, the start connector belongs to the
                    // track drawing below, so it is not hidden here.
                    if (!"MISSION_START".equals(driverState) || CollectionUtils.isEmpty(TrackingStore.movedRoute)) {
                        routeLineStart.setVisible(false);
                    }
                }

                List<LatLng> movedRoute = TrackingStore.movedRoute;
                if (!CollectionUtils.isEmpty(movedRoute) && "MISSION_START".equals(driverState)) {
                    if ((lastOrderState == null || !lastOrderState.equals(state))
                            && "MISSION_START".equals(driverState)) {
                        drawAdditionalMarkers(false);
                        routeLineStart.setVisible(false);

                        // The start connector joins the first address to the last point of the
                        // travelled track, as long as that address has coordinates.
                        if (TrackingStore.routeAddresses != null && TrackingStore.routeAddresses.size() > 0
                                && movedRoute.size() > 1) {
                            OrderDetails.DetailLine line = TrackingStore.routeAddresses.get(0);
                            LatLng latLng = new LatLng(line.latitude, line.longitude);

                            if (latLng.latitude != 0 && latLng.longitude != 0) {
                                List<LatLng> lineStartPoints = new ArrayList<LatLng>();
                                lineStartPoints.add(latLng);
                                lineStartPoints.add(movedRoute.get(movedRoute.size() - 1));
                                routeLineStart.setPoints(lineStartPoints);
                                routeLineStart.setVisible(true);
                            }
                        }

                        trackPolyline.setPoints(movedRoute);
                        trackPolyline.setVisible(true);

                        if (nearbyPoints.size() > 0) {
                            ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
                        }

                        boolean zoom = DriverApplication.lastLocation == null || !trackLocation;

                        if (zoom) {
                            fitRouteBounds(movedRoute);
                        }
                    }
                } else {
                    trackPolyline.setVisible(false);
                }

                lastOrderId = TrackingStore.orderId;
                lastOrderState = state;
            }
        }
    }

    /**
     * The banners apply only when location is available and gpsLevel is at least 1: no fix at all
     * shows the no-GPS banner, and an inaccurate fix shows the GPS error banner. At most one of
     * them is shown.
     */
    public void refreshLocationState() {
        T activity = this.activity;

        boolean showNoGps = false;
        boolean showGpsError = false;

        if (CellUtils.isLocationAvailable(activity) && TrackingStore.gpsLevel >= 1) {
            if (DriverApplication.lastLocation == null) {
                showNoGps = true;
            } else if (!LocationFilter.isAccurate(DriverApplication.lastLocation)) {
                showGpsError = true;
            }
        }

        BaseActivity.bindMessageView(activity, false, noGpsView, showNoGps, R.string.NoGPSText);
        BaseActivity.bindMessageView(activity, false, gpsErrorView, showGpsError, R.string.GPSErrorText);
    }

    /**
     * Back is consumed only to bring hidden panels back; otherwise the caller handles it.
     */
    public boolean handleBack() {
        if (panelHiddenFlag) {
            togglePanel(false);
            return true;
        }

        return false;
    }

    /**
     * Restarts the dispatcher poll after one second, first clearing clusters and the alarm marker.
     */
    public void restartAlarmPolling() {
        clearMapTimers();
        scheduleLocationRefresh(1000L);
    }

    /**
     * Shows the countdown views, restarts the countdown and turns the bottom bar into an Enable
     * prompt. Enable starts the alarm at once, and cancel hides the countdown and restores the
     * normal buttons.
     */
    public void showPreAlarm() {
        ViewUtils.setVisibility(alarmTimerBar, View.VISIBLE);
        ViewUtils.setVisibility(alarmTimerText, View.VISIBLE);
        cancelPreAlarmTimer();
        startPreAlarmCountdown();
        try {
            setActionButtons(R.string.StartAlarmQst, R.string.EnableCaps, true, false, new AlarmStartListener(),
                    new RefreshListener());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears cameraMoving so following can animate again, and lets the cluster manager recluster
     * for the new view. The compass button is shown only while the bearing is above one degree.
     * Once the rounded zoom reaches the provider's maximum, zoomOnLocation is cleared so later
     * follow moves keep the user's zoom.
     */
    @Override
    public void onCameraIdle() {
        cameraMoving = false;
        if (clusterManager != null) {
            clusterManager.onCameraIdle();
        }
        if (googleMap != null && googleMap.getCameraPosition().bearing > 1.0F) {
            ViewUtils.setVisibility(compassButton, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(compassButton, View.GONE);
        }
        if (googleMap != null && tileProvider != null
                && Math.round(googleMap.getCameraPosition().zoom) == tileProvider.getMaxZoom()) {
            zoomOnLocation = false;
        }
    }

    /**
     * Reasons 1 and 2 are the listener's gesture and API-animation reasons, so user gestures and
     * the map's own UI controls stop following, while this panel's animateCamera calls (developer
     * animations) do not.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        cameraMoving = true;
        if ((reason == 1 || reason == 2) && trackLocation) {
            stopTrackingLocation();
        }
    }

    /**
     * Map type 0 is MAP_TYPE_NONE, so only the tile overlay added by setupMap draws the map. Tiles
     * and zoom limits are set before the objects and listeners, the camera starts at the saved or
     * default centre, and the route is drawn last.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        this.googleMap.setMapType(0);
        setupMap();
        initMapObjects();
        this.googleMap.setMyLocationEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraIdleListener(this);
        if (defaultCenter != null) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, mapZoom));
        }
        refreshOrderRoute();
    }

    /**
     * Any previous overlay and provider are removed first. In offline mode the map file list is
     * scanned for the configured name (the night file in the alternative theme); a valid file sets
     * the overlay, zoom limits and camera bounds. A missing or invalid file opens the map source
     * dialog, and a failed scan opens it with the storage error. In online mode a missing provider
     * turns the map off and relaunches the screen.
     */
    public void setupMap() {
        if (googleMap != null) {
            if (tileOverlay != null) {
                tileOverlay.remove();
            }
            if (tileProvider != null) {
                tileProvider.close();
                tileProvider = null;
            }
            boolean alternative = AppSettings.theme == R.string.abc_activitychooserview_choose_application;
            if (!AppSettings.useOnlineMapsSource && AppSettings.offlineMapsSource != null) {
                List<MapFileRecord> records = new MapFileScanner().loadMapFiles();
                if (records != null) {
                    String name = alternative ? AppSettings.offlineMapsSourceNight : AppSettings.offlineMapsSource;
                    boolean loaded = false;
                    Iterator<MapFileRecord> iterator = records.iterator();
                    // only the first file with a matching name is tried
                    while (iterator.hasNext()) {
                        MapFileRecord record = iterator.next();
                        if (!record.getFileName().equals(name)) {
                            continue;
                        }
                        File dir = new File(record.directory);
                        File file = new File(dir, record.getFileName());
                        tileProvider = new BoundedTileSource(file);
                        if (tileProvider.isValid()) {
                            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                            googleMap.setMinZoomPreference(tileProvider.getMinZoom());
                            googleMap.setMaxZoomPreference(tileProvider.getMaxZoom());
                            googleMap.setLatLngBoundsForCameraTarget(tileProvider.getBounds());
                            if (preparingMapText != null) {
                                preparingMapText.setVisibility(View.GONE);
                            }
                            loaded = true;
                        } else {
                            tileProvider.close();
                            tileProvider = null;
                        }
                        break;
                    }
                    if (!loaded) {
                        showDefaultMapDialog(R.string.OfflineMapsSourceError);
                    }
                    return;
                }
                showDefaultMapDialog(R.string.SDCardError);
                if (preparingMapText != null) {
                    preparingMapText.setVisibility(View.GONE);
                }
            } else {
                tileProvider = ProviderUtils.createProvider(alternative);
                if (tileProvider == null) {
                    ToastUtils.showToast(activity, R.string.ServerFaultIndicatorText, true);
                    AppSettings.setMapViewVisible(activity, false);
                    ((BaseActivityView) activity).relaunchScreen();
                } else {
                    if (preparingMapText != null) {
                        preparingMapText.setVisibility(View.GONE);
                    }
                    tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    googleMap.setMinZoomPreference(tileProvider.getMinZoom());
                    googleMap.setMaxZoomPreference(tileProvider.getMaxZoom());
                    // The attribution text and its link are shown only when the selected online
                    // source is OpenStreetMap.
                    boolean osm = "Open Street Map".equals(ProviderUtils.findEndpointByName(AppSettings.onlineMapsSource));
                    if (copyrightText != null) {
                        copyrightText.setVisibility(!osm ? View.GONE : View.VISIBLE);
                        copyrightText.setText(osm ? "\u00a9 OpenStreetMap" : "");
                        if (osm) {
                            copyrightText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent("android.intent.action.VIEW",
                                            Uri.parse("http://openstreetmap.com"));
                                    activity.startActivity(intent);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the panel from TrackingStore: the top text (order description, else alarm text,
     * else hidden), the audio player, the bottom buttons for the driver state, and the arrival or
     * waiting timer. Each button is reconfigured only when the tag stored under R.attr.valueTag
     * differs from one made of the state plus the flags that matter, so repeated refreshes keep
     * existing listeners and labels.
     */
    public void refreshActions() {
        clearActionBarSubtitle();
        ((DriverView) activity).updateAutoAssignAction();
        boolean pointEmpty = TextUtils.isEmpty(TrackingStore.pointId);
        boolean alarmEmpty = TextUtils.isEmpty(TrackingStore.alarmId);
        boolean hasAudio = TrackingStore.hasAudio;
        TextView orderView = orderText;
        View markerView = infoMarker2;
        View topView = infoContainerTop;
        View commentView = commentRow;
        if (TrackingStore.orderDescription != null && TrackingStore.orderDescription.trim().length() > 0) {
            if (orderView != null) {
                ViewUtils.setVisibility(orderView, View.VISIBLE);
                ViewUtils.setText(orderView, TrackingStore.orderDescription);
                orderView.setOnClickListener(null);
                orderView.setClickable(false);
            }
            // The taximeter panel is filled only when all three formats are present. The first {0}
            // is replaced by the total distance in kilometres and the idle time in whole minutes:
            // 3200 m urban plus 1800 m interurban pass 5.0 to formatFloat, and 150 idle seconds
            // give "2".
            if ("TAXIMETER".equals(TrackingStore.orderType)) {
                if (!TextUtils.isEmpty(TrackingStore.lengthFormat) && !TextUtils.isEmpty(TrackingStore.idleFormat)
                        && !TextUtils.isEmpty(TrackingStore.taximeterSum)) {
                    ViewUtils.setVisibility(taximeterPanel, View.VISIBLE);
                    ViewUtils.setText(taximeterLength,
                            TrackingStore.lengthFormat.replaceFirst("\\{0\\}",
                                    ParseFormat.formatFloat((TrackingStore.urbanDistance + TrackingStore.interurbanDistance)
                                            / 1000.0F)));
                    ViewUtils.setText(taximeterIdleTime,
                            TrackingStore.idleFormat.replaceFirst("\\{0\\}",
                                    String.valueOf(TrackingStore.idleSeconds / 60L)));
                    ViewUtils.setText(taximeterPrice, TrackingStore.taximeterSum + " " + TrackingStore.currencySymbol);
                } else {
                    ViewUtils.setVisibility(taximeterPanel, View.GONE);
                }
            }
            ViewUtils.setVisibility(markerView, View.GONE);
            ViewUtils.setVisibility(topView, View.VISIBLE);
            String comment = TrackingStore.orderComment;
            if (TextUtils.isEmpty(comment)) {
                ViewUtils.setVisibility(commentView, View.GONE);
            } else {
                ViewUtils.setVisibility(commentView, View.VISIBLE);
                ViewUtils.setText(commentText, comment);
            }
        } else {
            boolean alarmTextEmpty = TextUtils.isEmpty(TrackingStore.alarmText);
            // The alarm text is shown only when both the alarm id and its text are set.
            if (!alarmEmpty && !alarmTextEmpty) {
                if (orderView != null) {
                    ViewUtils.setVisibility(orderView, View.VISIBLE);
                    ViewUtils.setText(orderView, TrackingStore.alarmText);
                    orderView.setOnClickListener(null);
                    orderView.setClickable(false);
                    ViewUtils.setVisibility(markerView, View.GONE);
                }
                ViewUtils.setVisibility(markerView, View.GONE);
                ViewUtils.setVisibility(topView, View.VISIBLE);
            } else {
                // With nothing to show, hidden panels are brought back unless the camera is
                // following.
                if (!trackLocation) {
                    togglePanel(false);
                }
                if (orderView != null) {
                    ViewUtils.setVisibility(orderView, View.GONE);
                    ViewUtils.setText(orderView, "");
                    orderView.setCompoundDrawables(null, null, null, null);
                }
                ViewUtils.setVisibility(markerView, View.GONE);
                ViewUtils.setVisibility(topView, View.GONE);
            }
            ViewUtils.setVisibility(taximeterPanel, View.GONE);
            ViewUtils.setVisibility(commentView, View.GONE);
        }
        if (!TextUtils.isEmpty(TrackingStore.orderId) && !"0".equals(TrackingStore.orderId) && hasAudio) {
            // One player per order. It is kept across refreshes of the same order and released when
            // the order changes, has no audio or there is no order.
            if (audioPlayer != null && !TrackingStore.orderId.equals(audioOrderId)) {
                audioPlayer.release();
                audioPlayer = null;
            }
            // No new player is created while audioPlaying is still true.
            if (audioPlayer == null && !audioPlaying) {
                String url = DriverHelper.getBaseUrl() + "GetOrderAudio?t=" + DriverHelper.getToken() + "&id="
                        + TrackingStore.orderId;
                audioPlayer = new AudioPanel(activity, topView, url, new AudioListener());
                audioOrderId = TrackingStore.orderId;
            }
        } else if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        String state = TrackingStore.driverState != null ? TrackingStore.driverState : "";
        boolean inHome = "IN_HOME".equals(state);
        boolean stateEmpty = "EMPTY".equals(state);
        boolean statePaused = "PAUSED".equals(state);
        boolean waiting = false;
        Button mainButton = this.mainActionButton;
        Button menu = menuButton;
        Button acceptButton = this.acceptOrderButton;
        Button primaryButton = primaryActionButton;
        Button secondaryButton = this.secondaryActionButton;
        boolean moreTabs = this.moreTabInfoButtons;
        // IN_HOME, EMPTY and PAUSED are the free states handled after this branch; every other
        // state here is an order state with its own button set.
        if (!inHome && !stateEmpty && !statePaused) {
            if (!"MISSION_START".equals(state) && !"MISSION_START_A".equals(state)) {
                if (!"MISSION_PAUSE".equals(state) && !"MISSION_PAUSE_1".equals(state)) {
                    // DRIVER_WAIT_ARE: the primary button calls the client, the main button drives
                    // on behind a confirmation label, the menu shows actions and Accept is hidden.
                    // The secondary button is not touched in this state.
                    if ("DRIVER_WAIT_ARE".equals(state)) {
                        ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
                        if (primaryButton != null && !state.equals(primaryButton.getTag(R.attr.valueTag))) {
                            primaryButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(primaryButton, moreTabs ? View.VISIBLE : View.GONE);
                            primaryButton.setEnabled(true);
                            primaryButton.setOnClickListener(new CallClientListener());
                            primaryButton.setCompoundDrawablesWithIntrinsicBounds(TrackingStore.phoneIcon, null, null, null);
                            primaryButton.setPadding(actionPaddingLeft, primaryButton.getPaddingTop(), actionPaddingRight,
                                    primaryButton.getPaddingBottom());
                            setLabel(primaryButton, R.string.ClientCaps);
                        }
                        if (mainButton != null && !state.equals(mainButton.getTag(R.attr.valueTag))) {
                            mainButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(mainButton, View.VISIBLE);
                            setLabel(mainButton, R.string.DriveExclCaps);
                            mainButton.setOnClickListener(new DriveButtonListener(true));
                        }
                        // The menu tag includes the extra-button flag, so toggling that setting
                        // reconfigures the menu even within the same state.
                        String menuTag = state + '-' + (moreTabs ? '1' : '0');
                        if (menu != null && !menuTag.equals(menu.getTag(R.attr.valueTag))) {
                            menu.setTag(R.attr.valueTag, menuTag);
                            ViewUtils.setVisibility(menu, View.VISIBLE);
                            setLabel(menu, R.string.ActionsCaps);
                            menu.setOnClickListener(new ActionMenuClickListener());
                        }
                        if (acceptButton != null && !state.equals(acceptButton.getTag(R.attr.valueTag))) {
                            acceptButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(acceptButton, View.GONE);
                            acceptButton.setOnClickListener(null);
                        }
                    } else if (!"MISSION_DO".equals(state) && !(waiting = "MIS_DO_WAITING".equals(state))) {
                        // The assignment inside the condition sets waiting to true only for
                        // MIS_DO_WAITING; for MISSION_DO it stays false through short-circuiting.
                        // Any other order state lands here and hides everything except a Message
                        // button, shown when a real order exists and the operator is not disabled.
                        ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
                        if (primaryButton != null && !state.equals(primaryButton.getTag(R.attr.valueTag))) {
                            primaryButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(primaryButton, View.GONE);
                            primaryButton.setEnabled(false);
                            primaryButton.setOnClickListener(null);
                        }
                        if (secondaryButton != null && !state.equals(secondaryButton.getTag(R.attr.valueTag))) {
                            secondaryButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(secondaryButton, View.GONE);
                            secondaryButton.setEnabled(false);
                            secondaryButton.setOnClickListener(null);
                        }
                        if (mainButton != null && !state.equals(mainButton.getTag(R.attr.valueTag))) {
                            mainButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(mainButton, View.GONE);
                            mainButton.setEnabled(false);
                            mainButton.setOnClickListener(null);
                        }
                        if (menu != null && !state.equals(menu.getTag(R.attr.valueTag))) {
                            menu.setTag(R.attr.valueTag, state);
                            if (!TextUtils.isEmpty(TrackingStore.orderId)
                                    && !"0".equals(TrackingStore.orderId) && !TrackingStore.operatorDisabled) {
                                ViewUtils.setVisibility(menu, View.VISIBLE);
                                setLabel(menu, R.string.MessageCaps);
                                menu.setOnClickListener(new MessageClickListener());
                            } else {
                                ViewUtils.setVisibility(menu, View.GONE);
                                menu.setOnClickListener(null);
                            }
                        }
                        if (acceptButton != null && !state.equals(acceptButton.getTag(R.attr.valueTag))) {
                            acceptButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(acceptButton, View.GONE);
                            acceptButton.setOnClickListener(null);
                        }
                    } else {
                        // MISSION_DO and MIS_DO_WAITING. The button tag adds the price-mode flag.
                        // Before waiting has started, the primary button calls the client while
                        // waiting, adds prices in price mode, or otherwise starts waiting; once
                        // waiting has started it is hidden. The secondary button edits the order
                        // except in price mode and taximeter orders. The main button drives on
                        // while waiting and completes the order otherwise.
                        ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
                        boolean priceMode = "1".equals(TrackingStore.orderType);
                        boolean taximeter = "TAXIMETER".equals(TrackingStore.orderType);
                        boolean waitStarted = TrackingStore.waitStarted;
                        String buttonTag = state + '-' + (priceMode ? '1' : '0');
                        if (primaryButton != null) {
                            // Visibility is reapplied on every call, outside the tag check, so a
                            // change of the extra-button setting takes effect immediately.
                            ViewUtils.setVisibility(primaryButton, moreTabs ? View.VISIBLE : View.GONE);
                            if (!buttonTag.equals(primaryButton.getTag(R.attr.valueTag))) {
                                if (!waitStarted) {
                                    primaryButton.setTag(R.attr.valueTag, buttonTag);
                                    primaryButton.setEnabled(true);
                                    if (waiting) {
                                        primaryButton.setOnClickListener(new CallClientListener());
                                        primaryButton.setCompoundDrawablesWithIntrinsicBounds(TrackingStore.phoneIcon, null,
                                                null, null);
                                        primaryButton.setPadding(actionPaddingLeft, primaryButton.getPaddingTop(),
                                                actionPaddingRight, primaryButton.getPaddingBottom());
                                        setLabel(primaryButton, R.string.ClientCaps);
                                    } else if (priceMode) {
                                        primaryButton.setOnClickListener(new AddPricesClickListener());
                                        primaryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                        primaryButton.setPadding(buttonPaddingLeft, primaryButton.getPaddingTop(),
                                                buttonPaddingRight, primaryButton.getPaddingBottom());
                                        setLabel(primaryButton, R.string.AddPricesCaps);
                                    } else {
                                        primaryButton.setOnClickListener(new CancelRouteListener());
                                        primaryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                        primaryButton.setPadding(buttonPaddingLeft, primaryButton.getPaddingTop(),
                                                buttonPaddingRight, primaryButton.getPaddingBottom());
                                        setLabel(primaryButton, R.string.StartWaitCaps);
                                    }
                                } else {
                                    ViewUtils.setVisibility(primaryButton, View.GONE);
                                }
                            }
                        }
                        if (secondaryButton != null) {
                            if (!priceMode && !taximeter) {
                                if (!buttonTag.equals(secondaryButton.getTag(R.attr.valueTag))) {
                                    ViewUtils.setVisibility(secondaryButton, moreTabs ? View.VISIBLE : View.GONE);
                                    secondaryButton.setTag(R.attr.valueTag, buttonTag);
                                    secondaryButton.setEnabled(true);
                                    secondaryButton.setOnClickListener(new EditOrderListener());
                                    setLabel(secondaryButton, R.string.EditOrderCaps);
                                }
                            } else {
                                ViewUtils.setVisibility(secondaryButton, View.GONE);
                            }
                        }
                        if (mainButton != null && !state.equals(mainButton.getTag(R.attr.valueTag))) {
                            mainButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(mainButton, View.VISIBLE);
                            if (waiting) {
                                setLabel(mainButton, R.string.DriveCaps);
                                mainButton.setOnClickListener(new DriveButtonListener(false));
                            } else {
                                setLabel(mainButton, R.string.CompleteCaps);
                                mainButton.setOnClickListener(new CompleteButtonListener());
                            }
                        }
                        if (menu != null && !state.equals(menu.getTag(R.attr.valueTag))) {
                            menu.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(menu, View.VISIBLE);
                            setLabel(menu, R.string.ActionsCaps);
                            menu.setOnClickListener(new ActionMenuClickListener());
                        }
                        if (acceptButton != null && !state.equals(acceptButton.getTag(R.attr.valueTag))) {
                            acceptButton.setTag(R.attr.valueTag, state);
                            ViewUtils.setVisibility(acceptButton, View.GONE);
                            acceptButton.setOnClickListener(null);
                        }
                    }
                } else {
                    // MISSION_PAUSE and MISSION_PAUSE_1: the primary button calls the client, the
                    // secondary offers operator options unless the operator is disabled, and the
                    // main button drives on. With extra buttons on and client chat off, the menu
                    // is labelled as cancel and ActionMenuClickListener opens the cancel screen
                    // directly.
                    ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
                    if (primaryButton != null && !state.equals(primaryButton.getTag(R.attr.valueTag))) {
                        primaryButton.setTag(R.attr.valueTag, state);
                        ViewUtils.setVisibility(primaryButton, moreTabs ? View.VISIBLE : View.GONE);
                        primaryButton.setEnabled(true);
                        primaryButton.setOnClickListener(new CallClientListener());
                        primaryButton.setCompoundDrawablesWithIntrinsicBounds(TrackingStore.phoneIcon, null, null, null);
                        primaryButton.setPadding(actionPaddingLeft, primaryButton.getPaddingTop(), actionPaddingRight,
                                primaryButton.getPaddingBottom());
                        setLabel(primaryButton, R.string.ClientCaps);
                    }
                    if (!TrackingStore.operatorDisabled && secondaryButton != null
                            && !state.equals(secondaryButton.getTag(R.attr.valueTag))) {
                        secondaryButton.setTag(R.attr.valueTag, state);
                        ViewUtils.setVisibility(secondaryButton, moreTabs ? View.VISIBLE : View.GONE);
                        secondaryButton.setEnabled(true);
                        secondaryButton.setOnClickListener(new CallOptionsListener());
                        setLabel(secondaryButton, R.string.OperatorCaps);
                    } else if (secondaryButton != null && !state.equals(secondaryButton.getTag(R.attr.valueTag))) {
                        ViewUtils.setVisibility(secondaryButton, View.GONE);
                    }
                    if (mainButton != null && !state.equals(mainButton.getTag(R.attr.valueTag))) {
                        mainButton.setTag(R.attr.valueTag, state);
                        ViewUtils.setVisibility(mainButton, View.VISIBLE);
                        setLabel(mainButton, R.string.DriveExclCaps);
                        mainButton.setOnClickListener(new DriveButtonListener(true));
                    }
                    String menuTag = state + '-' + (moreTabs ? '1' : '0');
                    if (menu != null && !menuTag.equals(menu.getTag(R.attr.valueTag))) {
                        menu.setTag(R.attr.valueTag, menuTag);
                        ViewUtils.setVisibility(menu, View.VISIBLE);
                        if (moreTabs && !TrackingStore.clientChatEnabled) {
                            setLabel(menu, R.string.DoCancelCaps);
                            menu.setOnClickListener(new ActionMenuClickListener());
                        } else {
                            setLabel(menu, R.string.ActionsCaps);
                            menu.setOnClickListener(new ActionMenuClickListener());
                        }
                    }
                    if (acceptButton != null && !state.equals(acceptButton.getTag(R.attr.valueTag))) {
                        acceptButton.setTag(R.attr.valueTag, state);
                        ViewUtils.setVisibility(acceptButton, View.GONE);
                        acceptButton.setOnClickListener(null);
                    }
                }
            } else {
                // MISSION_START and MISSION_START_A. Once the order is accepted or confirmed and
                // has a real id, the primary button calls the client and the secondary edits the
                // arrival time; before that both are hidden. The main button reports arrival at
                // the pickup. Accept appears only for a real order that is not yet accepted, and
                // without the map the navigator button is then hidden.
                ViewUtils.setVisibility(goToNavigatorButton, View.VISIBLE);
                boolean accepted = TrackingStore.orderAccepted || TrackingStore.orderConfirmed;
                boolean canAct = accepted && !TextUtils.isEmpty(TrackingStore.orderId)
                        && !"0".equals(TrackingStore.orderId);
                String buttonTag = state + '-' + (canAct ? '1' : '0');
                if (canAct) {
                    if (primaryButton != null) {
                        ViewUtils.setVisibility(primaryButton, moreTabs ? View.VISIBLE : View.GONE);
                        if (!buttonTag.equals(primaryButton.getTag(R.attr.valueTag))) {
                            primaryButton.setTag(R.attr.valueTag, buttonTag);
                            primaryButton.setEnabled(true);
                            primaryButton.setOnClickListener(new CallClientListener());
                            primaryButton.setCompoundDrawablesWithIntrinsicBounds(TrackingStore.phoneIcon, null, null, null);
                            primaryButton.setPadding(actionPaddingLeft, primaryButton.getPaddingTop(), actionPaddingRight,
                                    primaryButton.getPaddingBottom());
                            setLabel(primaryButton, R.string.ClientCaps);
                        }
                    }
                    if (secondaryButton != null) {
                        ViewUtils.setVisibility(secondaryButton, moreTabs ? View.VISIBLE : View.GONE);
                        if (!buttonTag.equals(secondaryButton.getTag(R.attr.valueTag))) {
                            secondaryButton.setTag(R.attr.valueTag, buttonTag);
                            secondaryButton.setEnabled(true);
                            secondaryButton.setOnClickListener(new EditDelayListener());
                            setLabel(secondaryButton, R.string.ArrivalTimeCaps);
                        }
                    }
                } else {
                    if (primaryButton != null && !buttonTag.equals(primaryButton.getTag(R.attr.valueTag))) {
                        primaryButton.setTag(R.attr.valueTag, buttonTag);
                        ViewUtils.setVisibility(primaryButton, View.GONE);
                        primaryButton.setEnabled(false);
                        primaryButton.setOnClickListener(null);
                    }
                    if (secondaryButton != null && !buttonTag.equals(secondaryButton.getTag(R.attr.valueTag))) {
                        secondaryButton.setTag(R.attr.valueTag, buttonTag);
                        secondaryButton.setVisibility(View.GONE);
                        secondaryButton.setEnabled(false);
                        secondaryButton.setOnClickListener(null);
                    }
                }
                if (mainButton != null && !state.equals(mainButton.getTag(R.attr.valueTag))) {
                    mainButton.setTag(R.attr.valueTag, state);
                    ViewUtils.setVisibility(mainButton, View.VISIBLE);
                    setLabel(mainButton, R.string.InPlaceCaps);
                    mainButton.setOnClickListener(new InPlaceClickListener());
                }
                if (menu != null && !state.equals(menu.getTag(R.attr.valueTag))) {
                    menu.setTag(R.attr.valueTag, state);
                    ViewUtils.setVisibility(menu, View.VISIBLE);
                    setLabel(menu, R.string.ActionsCaps);
                    menu.setOnClickListener(new ActionMenuClickListener());
                }
                boolean hideAccept = accepted || TextUtils.isEmpty(TrackingStore.orderId)
                        || "0".equals(TrackingStore.orderId);
                String acceptTag = state + '-' + (hideAccept ? '1' : '0');
                if (acceptButton != null && !acceptTag.equals(acceptButton.getTag(R.attr.valueTag))) {
                    acceptButton.setTag(R.attr.valueTag, acceptTag);
                    if (hideAccept) {
                        ViewUtils.setVisibility(acceptButton, View.GONE);
                        acceptButton.setOnClickListener(null);
                    } else {
                        if (!AppSettings.mapViewVisible) {
                            ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
                        }
                        ViewUtils.setVisibility(acceptButton, View.VISIBLE);
                        setLabel(acceptButton, R.string.AcceptOrderCaps);
                        acceptButton.setEnabled(true);
                        acceptButton.setOnClickListener(new AcceptOrderListener());
                    }
                }
            }
        } else if (alarmEmpty && pointEmpty) {
            // Free state with no alarm and no point: both extra buttons are hidden on every call,
            // without a tag check. The main button shows Start shift in IN_HOME, or Relocate when
            // relocateMode is not 2 and gpsLevel is at most 1, and its tag includes both values.
            // For example, EMPTY with relocateMode 2 hides it, while IN_HOME with relocateMode 2
            // and gpsLevel 3 shows Start shift.
            boolean shiftFlag = TrackingStore.shiftFlag;
            String buttonTag = state + '-' + (shiftFlag ? '1' : '0');
            if (primaryButton != null) {
                primaryButton.setTag(R.attr.valueTag, buttonTag);
                ViewUtils.setVisibility(primaryButton, View.GONE);
                primaryButton.setEnabled(false);
                primaryButton.setOnClickListener(null);
            }
            if (secondaryButton != null) {
                secondaryButton.setTag(R.attr.valueTag, buttonTag);
                ViewUtils.setVisibility(secondaryButton, View.GONE);
                secondaryButton.setEnabled(false);
                secondaryButton.setOnClickListener(null);
            }
            int relocateMode = TrackingStore.relocateMode;
            String mainTag = state + "-" + relocateMode + "-" + TrackingStore.gpsLevel;
            if (mainButton != null && !mainTag.equals(mainButton.getTag(R.attr.valueTag))) {
                mainButton.setTag(R.attr.valueTag, mainTag);
                if (relocateMode != 2 && TrackingStore.gpsLevel <= 1 || inHome) {
                    ViewUtils.setVisibility(mainButton, View.VISIBLE);
                    setLabel(mainButton, inHome ? R.string.StartShiftCaps
                            : R.string.RelocateCaps);
                    ColorStateList subtleList = this.subtleColorList;
                    Integer subtleColor = this.subtleColorAttr;
                    if (subtleList != null || subtleColor != null) {
                        // relocateMode 1 dims the label with the subtle color; other modes use the
                        // normal text color. The text color is resolved before the subtle one
                        // inside the same try, so whenever a subtle color exists, one of the two
                        // text color forms exists too.
                        if (relocateMode == 1) {
                            if (subtleList == null) {
                                mainButton.setTextColor(subtleColor.intValue());
                            } else {
                                mainButton.setTextColor(subtleList);
                            }
                        } else {
                            ColorStateList textList = this.textColorList;
                            if (textList == null) {
                                mainButton.setTextColor(textColorAttr.intValue());
                            } else {
                                mainButton.setTextColor(textList);
                            }
                        }
                    }
                    mainButton.setOnClickListener(new RelocateListener());
                } else {
                    ViewUtils.setVisibility(mainButton, View.GONE);
                    mainButton.setOnClickListener(null);
                }
            }
            if (menu != null && !state.equals(menu.getTag(R.attr.valueTag))) {
                menu.setTag(R.attr.valueTag, state);
                ViewUtils.setVisibility(menu, View.GONE);
                menu.setOnClickListener(null);
            }
            if (acceptButton != null && !state.equals(acceptButton.getTag(R.attr.valueTag))) {
                acceptButton.setTag(R.attr.valueTag, state);
                ViewUtils.setVisibility(acceptButton, View.GONE);
                acceptButton.setOnClickListener(null);
            }
            ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
        } else if (AppSettings.mapViewVisible) {
            // Free state with a point or an alarm while the map is on: clusters are cleared and
            // the bottom bar becomes a strip whose cancel button clears the point or alarm; if
            // both are set, the alarm's strip replaces the point's. The camera moves to the point,
            // at maximum zoom while zoomOnLocation holds, and the alarm marker is shown unless its
            // location is 0,0.
            if (clusterManager != null) {
                clusterManager.clearItems();
                clusterManager.cluster();
            }
            LatLng pointLocation = TrackingStore.pointLocation;
            if (!pointEmpty && pointLocation != null) {
                showActionMessage(0, true, false, null, new ClearPointListener(false));
                if (googleMap != null) {
                    pointMarker.setPosition(pointLocation);
                    pointMarker.setVisible(true);
                    if (zoomOnLocation && tileProvider != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pointLocation, tileProvider.getMaxZoom()));
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(pointLocation));
                    }
                }
            }
            if (!alarmEmpty) {
                showActionMessage(0, true, false, null, new ClearPointListener(true));
                if (googleMap != null && TrackingStore.alarmLocation != null
                        && !TrackingStore.alarmLocation.equals(new LatLng(0.0, 0.0))) {
                    alarmMarker.setPosition(TrackingStore.alarmLocation);
                    alarmMarker.setVisible(true);
                }
            }
        }
        // Needs server time. In MISSION_START or MISSION_START_A with an arrival start, a
        // countdown runs toward the arrival end; past the end, or with no end, a full bar shows
        // the change-arrival text without ticking. In MISSION_PAUSE_1 the free wait runs from
        // elapsedTime to idleTime, counts overflow as client lateness, and ends 600 s after the
        // start when idleTime is missing or not after it: a start of 1000 s gives an end of
        // 1,600,000 ms.
        boolean hideTimer = true;
        long serverTime = TrackingStore.getServerTimeSeconds();
        if (serverTime != 0L) {
            if ("MISSION_START".equals(state) || "MISSION_START_A".equals(state)) {
                long start = TrackingStore.arrivalStart;
                long end = TrackingStore.arrivalEnd;
                if (start != 0L) {
                    if (end != 0L && serverTime <= end) {
                        startTimer(serverTime * 1000L, start * 1000L, end * 1000L, R.string.willArriveInFmt,
                                R.string.changeArrivalTimeExcl, false, TrackingTarget.DRIVER);
                    } else {
                        // Arguments of 100, 0 and 100 with a zero finished id give the plain text
                        // and a full bar.
                        updateTimerView(100L, 0L, 100L, R.string.changeArrivalTimeExcl, 0);
                        cancelAnimationTick();
                    }
                    hideTimer = false;
                }
            } else if ("MISSION_PAUSE_1".equals(state)) {
                long start = TrackingStore.elapsedTime;
                if (start != 0L) {
                    long end = TrackingStore.idleTime;
                    startTimer(serverTime * 1000L, 1000L * start, 1000L * (end == 0L || end <= start ? 600L + start : end),
                            R.string.freeWaitFmt, R.string.clientLateForFmt, true,
                            TrackingTarget.CLIENT);
                    hideTimer = false;
                }
            }
        }
        if (hideTimer) {
            cancelAnimationTick();
            ViewUtils.setText(timerText, "");
            if (timerBar != null && timerBar.getProgress() != 0) {
                timerBar.setProgress(0);
            }
        }
        ViewUtils.setVisibility(timerBar, hideTimer ? View.GONE : View.VISIBLE);
        ViewUtils.setVisibility(timerText, hideTimer ? View.GONE : View.VISIBLE);
    }

    public View getMenuButton() {
        return menuButton;
    }

    /**
     * The button that sends the next status; MainActivity disables it while the request runs and
     * onStateChanged enables it again.
     */
    public View getDriveData() {
        return mainActionButton;
    }

    /**
     * Empty; the panel is updated through onStateChanged, showView and its own timers.
     */
    @Override
    public void refresh() {
    }

    /**
     * The compass button stops following and rotates the map back to north. The button hides
     * itself, and onCameraIdle shows it again only while the bearing stays above one degree.
     */
    private class RecenterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (trackLocation) {
                stopTrackingLocation();
            }

            if (googleMap != null) {
                CameraPosition cp = new CameraPosition.Builder(googleMap.getCameraPosition())
                        .bearing(0).build();

                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cp));
            }

            ViewUtils.setVisibility(compassButton, View.GONE);
        }
    }

    /**
     * audioPlaying follows the player's connection, and the play or pause choice is stored in
     * TrackingStore.audioOption.
     */
    private class AudioListener implements AudioPanel.PlayerListener {
        @Override
        public void onConnected() {
            audioPlaying = true;
        }

        @Override
        public void onPlayingChanged(boolean value) {
            TrackingStore.audioOption = value;
        }

        @Override
        public void onDisconnected() {
            audioPlaying = false;
        }
    }

    private class ZoomOutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mapView != null && googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        }
    }

    private class ZoomInListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mapView != null && googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        }
    }

    /**
     * Reacts only to cluster item markers. infoWindowBusy blocks further taps until showView
     * clears it. The order id is passed as a Long, so it must be numeric.
     */
    public class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
        @Override
        public void onInfoWindowClick(Marker marker) {
            if (marker.getTag() instanceof OrderClusterItem && !infoWindowBusy) {
                infoWindowBusy = true;

                updateActionBarState(true);

                String clusterOrderId = ((OrderClusterItem) marker.getTag()).getOrderId();

                if (!TextUtils.isEmpty(clusterOrderId)) {
                    Intent newIntent = new Intent(activity, OrderActivity.class);
                    newIntent.putExtra("order", Long.valueOf(clusterOrderId));
                    startActivitySafely(newIntent);
                }
            }
        }
    }

    /**
     * With one navigation app, it is launched straight away. A saved default app is used next, and
     * if it is no longer installed the navigator button is hidden. Otherwise a sheet lists every
     * app with a save-as-default option. The sheet is shown through getAppContext cast to
     * MainActivity, so that context must be a MainActivity.
     */
    private class PointPickListener implements View.OnClickListener {
        private android.support.design.widget.BottomSheetDialogFragment sheet;
        private final LatLng position;

        public PointPickListener(double lat, double lng, android.support.design.widget.BottomSheetDialogFragment sheet) {
            this.sheet = sheet;
            position = new LatLng(lat, lng);
        }

        @Override
        public void onClick(View view) {
            sheet.dismiss();
            if (nearbyPoints.size() == 1) {
                NavigationApps.NavigationApp app = nearbyPoints.get(0).setDestination(
                        position.latitude, position.longitude);
                DriverApplication.analyticsTracker.trackNavigator(app.getAppName());
                NavigationApps.launchNavigation(getAppContext(), app);
            } else if (!TextUtils.isEmpty(AppSettings.defaultNavigator)) {
                NavigationApps.NavigationApp navigationApp = NavigationApps.findAppByPackage(getAppContext(), AppSettings.defaultNavigator);
                if (navigationApp == null) {
                    ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
                } else {
                    NavigationApps.launchNavigation(getAppContext(),
                            navigationApp.setDestination(position.latitude, position.longitude));
                }
            } else {
                final SlideMenuSheet menuSheet = new SlideMenuSheet();

                Bundle menuParams = new Bundle();
                menuParams.putBoolean("save_selected", true);

                menuSheet.setArguments(menuParams);
                List<ActionItem> items = new ArrayList<ActionItem>();
                for (final NavigationApps.NavigationApp app : nearbyPoints) {
                    final LatLng pos = position;
                    items.add(new ActionItem(app.getAppName(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NavigationApps.NavigationApp navigationApp = app.setDestination(
                                    pos.latitude, pos.longitude);
                            DriverApplication.analyticsTracker.trackNavigator(app.getAppName());
                            menuSheet.dismiss();
                            if (menuSheet.isSaveChecked()) {
                                AppSettings.setDefaultNavigator(getAppContext(), navigationApp.getPackageName());
                            }
                            NavigationApps.launchNavigation(getAppContext(), navigationApp);
                        }
                    }));
                }

                menuSheet.setAdapter(new OrderActionAdapter(items));
                menuSheet.show(((MainActivity) getAppContext()).getSupportFragmentManager(), "actions");
            }
        }
    }

    /**
     * Lists the order's addresses that have coordinates, each opening the navigation choice for
     * that point. When there are no navigation apps or no addresses, the button hides itself.
     */
    private class NearbyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            List<OrderDetails.DetailLine> additional = TrackingStore.routeAddresses;
            if (nearbyPoints.size() != 0 && additional != null && additional.size() != 0) {
                SlideMenuSheet sheet = new SlideMenuSheet();
                List<ActionItem> items = new ArrayList<ActionItem>();
                for (OrderDetails.DetailLine line : additional) {
                    if (line.latitude != 0 && line.longitude != 0) {
                        items.add(new ActionItem(line.mainAddress, new PointPickListener(line.latitude, line.longitude, sheet)));
                    }
                }

                sheet.setAdapter(new OrderActionAdapter(items));
                sheet.show(((MainActivity) getAppContext()).getSupportFragmentManager(), "actions");
            } else {
                ViewUtils.setVisibility(goToNavigatorButton, View.GONE);
            }
        }
    }

    /**
     * A long press re-enables zooming to the maximum level and starts following; returning true
     * consumes the press so no short click follows.
     */
    private class LongTrackClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            zoomOnLocation = true;
            startTrackingLocation();
            return true;
        }
    }

    private class TrackToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (trackLocation) {
                stopTrackingLocation();
            } else {
                startTrackingLocation();
            }
        }
    }

    /**
     * Loads the alarm record for one alarm id. A result for an id that no longer matches
     * TrackingStore.alarmId is dropped. Empty text means the alarm is gone: it is cleared locally,
     * its marker hidden, the poll restarted and the driver told. Otherwise the alarm's text and
     * location are stored for refreshActions.
     */
    private class AlarmOrderHelper extends DriverHelper<AlarmInfo> {
        private final String orderId;

        AlarmOrderHelper(String orderId) {
            super((ContextProvider) activity, AlarmInfo.class);
            this.orderId = orderId;
            runHelper(this);
        }

        void execute() {
            super.loadAlarm(orderId);
        }

        @Override
        protected void onResult(AlarmInfo alarmInfo, RequestState state) {
            if (!detached) {
                cancelHelper(this);

                alarmOrderPending = false;
                refreshBusyState();

                if (orderId == null || !orderId.equals(TrackingStore.alarmId)) {
                    return;
                }

                if (state.success && alarmInfo != null) {
                    if (TextUtils.isEmpty(alarmInfo.text)) {
                        TrackingStore.saveAlarm(getPreferences(), null);
                        if (googleMap != null) {
                            alarmMarker.setVisible(false);
                            alarmMarker.setPosition(new LatLng(0, 0));
                        }

                        resetInfoPanel();
                        scheduleLocationRefresh(TIMER_STEP);
                        ToastUtils.showToast(activity, R.string.AlarmIsCanceled, false);
                    } else {
                        TrackingStore.alarmText = alarmInfo.text;
                        TrackingStore.alarmLocation = new LatLng(alarmInfo.latitude, alarmInfo.longitude);
                    }
                    refreshActions();
                } else {
                    handleError(state);
                }
            }
        }
    }

    /**
     * One order timer. The timeline position in milliseconds is elapsedRealtime minus
     * startElapsedMs plus start. tick runs on the timer thread and posts its UI work; on the UI
     * thread, a task that is no longer animationTask cancels itself instead of updating the view.
     */
    private class AnimationTick extends TimerTask {
        private final long startElapsedMs;
        private final long start;
        private final long end;
        private final int underflowResource;
        private final int overflowResource;
        private final boolean countOverflow;
        private final TrackingTarget target;

        private AnimationTick(long startElapsedMs, long start, long end, int underflowResource,
                              int overflowResource, boolean countOverflow, TrackingTarget target) {
            this.startElapsedMs = startElapsedMs;
            this.start = start;
            this.end = end;
            this.underflowResource = underflowResource;
            this.overflowResource = overflowResource;
            this.countOverflow = countOverflow;
            this.target = target;
        }

        /**
         * Scheduled runs can drift, so unforced ticks snap to the nearest point of the grid that
         * ends at end. With end 60000 and delta 44900: 15100 mod 5000 is 100, before the end this
         * becomes 4900, which is over half an interval, so delta moves up by 100 to 45000. With
         * delta 65200 the remainder is 200, so delta drops to 65000.
         */
        private void tick(boolean force) {
            long delta = Math.max(0L, SystemClock.elapsedRealtime() - startElapsedMs) + start;
            if (!force) {
                // snap to the nearest tick of the interval grid
                long limit = Math.abs(end - delta) % ANIM_INTERVAL;
                if (limit > 0) {
                    if (delta < end) {
                        limit = ANIM_INTERVAL - limit;
                    }

                    if (limit <= ANIM_INTERVAL / 2) {
                        delta -= limit;
                    } else {
                        delta += ANIM_INTERVAL - limit;
                    }
                }
            }

            // Past the end always counts as finished. Landing exactly on the end counts as
            // finished only when overflow is not counted, so the driver countdown finishes at zero
            // while the wait timer keeps running.
            final boolean finished = delta > end || (!countOverflow && delta == end);
            final long value = delta;

            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        if (animationTask != AnimationTick.this) {
                            try {
                                AnimationTick.this.cancel();
                                TimerUtils.purge();
                            } catch (Throwable ignore) {
                            }
                        } else {
                            // The lateness callback fires on every tick once the timer has
                            // finished, not just once.
                            if (finished) {
                                AppController controller = getController();
                                if (controller != null) {
                                    switch (target) {
                                        case DRIVER:
                                            controller.onDriverLate();
                                            break;
                                        case CLIENT:
                                            controller.onClientLate();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Picks the text mode of updateTimerView: while running, the driver
                            // timer shows time left and the wait timer time elapsed; once
                            // finished, the wait timer shows time past the end and the driver
                            // timer plain text.
                            if (finished) {
                                updateTimerView(value, start, end, overflowResource, countOverflow ? 1 : 0);
                            } else {
                                updateTimerView(value, start, end, underflowResource, countOverflow ? -1 : 1);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Keeps the same origin, so a copy scheduled after a pause shows the true current time.
         */
        public AnimationTick copy() {
            return new AnimationTick(startElapsedMs, start, end, underflowResource, overflowResource, countOverflow,
                    target);
        }

        /**
         * Two tasks match when their times and texts are equal and their origins differ by at most
         * epsilon; runAnimationTick then keeps the running task.
         */
        public boolean matches(AnimationTick other, long epsilon) {
            return other == this
                    || (other.start == start
                    && other.end == end
                    && (Math.abs(startElapsedMs - other.startElapsedMs) <= epsilon)
                    && other.underflowResource == underflowResource
                    && other.overflowResource == overflowResource
                    && other.countOverflow == countOverflow
            );
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public void run() {
            tick(false);
        }

        @Override
        public String toString() {
            return "startElapsedMS=" + startElapsedMs +
                    ", start=" + start +
                    ", end=" + end +
                    ", underflowResource=" + underflowResource +
                    ", overflowResource=" + overflowResource +
                    ", countOverflow=" + countOverflow;
        }
    }

    /**
     * alarm true clears the saved alarm and its marker; false clears the destination point and its
     * marker. Both end by restoring the normal buttons.
     */
    private class ClearPointListener implements View.OnClickListener {
        private boolean alarm;

        ClearPointListener(boolean alarm) {
            this.alarm = alarm;
        }

        @Override
        public void onClick(View view) {
            if (alarm) {
                TrackingStore.saveAlarm(getPreferences(), null);
                if (googleMap != null) {
                    alarmMarker.setVisible(false);
                    alarmMarker.setPosition(new LatLng(0, 0));
                }
            } else {
                TrackingStore.setDestination(null, null, null);
                if (googleMap != null) {
                    pointMarker.setVisible(false);
                    pointMarker.setPosition(new LatLng(0, 0));
                }
            }
            resetInfoPanel();
            refreshActions();
        }
    }

    /**
     * The button is disabled before the request and is enabled again only when refreshActions
     * reconfigures it for a new tag.
     */
    private class CancelRouteListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ViewUtils.setEnabled(primaryActionButton, false);
            cancelOrderByClient();
        }
    }

    /**
     * In IN_HOME an accurate fix starts the shift; otherwise a gpsLevel above 1 shows a GPS
     * warning. In every other case, including IN_HOME with a weak fix and gpsLevel at most 1, the
     * zone change screen opens. Taps outside IN_HOME, EMPTY and PAUSED, or with gpsLevel above 1
     * when not in IN_HOME, are ignored.
     */
    private class RelocateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean startShift;

            if ("IN_HOME".equals(TrackingStore.driverState)) {
                startShift = true;
            } else {
                if (!"EMPTY".equals(TrackingStore.driverState) && !"PAUSED".equals(TrackingStore.driverState)
                        || TrackingStore.gpsLevel > 1) {
                    return;
                }
                startShift = false;
            }

            ViewUtils.setEnabled(mainActionButton, false);

            if (startShift) {
                Location location = DriverApplication.lastLocation;
                if (location != null && LocationFilter.isAccurate(location)) {
                    shiftPending = true;
                    updateActionBarState(true);
                    new ShiftStartHelper().startShift(location);
                    return;
                }
                if (TrackingStore.gpsLevel > 1) {
                    ToastUtils.showToast(activity, R.string.GPSWarningMsg, false);
                    ViewUtils.setEnabled(mainActionButton, true);
                    return;
                }
            }

            ((DriverView) activity).openChangeZone();
            ViewUtils.setEnabled(mainActionButton, true);
        }
    }

    /**
     * The server's message is shown. On success while the driver is online, the spinner is
     * switched back on and stays on until the next onStateChanged. On failure, a gpsLevel above 1
     * shows a connection error; otherwise the zone change screen opens.
     */
    private class ShiftStartHelper extends DriverHelper<ResultMessage> {
        ShiftStartHelper() {
            super((ContextProvider) activity, ResultMessage.class);
            runHelper(this);
        }

        @Override
        protected void onResult(ResultMessage response, RequestState state) {
            if (!detached) {
                cancelHelper(this);
                shiftPending = false;
                refreshBusyState();
                if (state.success) {
                    if (response != null) {
                        ToastUtils.showToast(activity, response.message, false);
                        if (response.success && ((DriverView) activity).isDriverOnline()) {
                            updateActionBarState(true);
                        }
                    } else if (TrackingStore.gpsLevel > 1) {
                        ToastUtils.showToast(activity, R.string.CanNotStartShiftHereMsg, false);
                    }
                } else {
                    if (TrackingStore.gpsLevel > 1) {
                        ToastUtils.showToast(activity, R.string.ConnectionErrorText, false);
                    } else {
                        ((DriverView) activity).openChangeZone();
                    }
                }

                ViewUtils.setEnabled(mainActionButton, true);
            }
        }
    }

    private class AlarmStartListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startAlarm();
        }
    }

    /**
     * RefreshMessageHelper variant. showLoading registers it through runHelper, and cancelOnResult
     * decides whether the result unregisters it; results after detaching are ignored.
     */
    class ExtraDataHelper extends RefreshMessageHelper {
        private final boolean cancelOnResult;

        ExtraDataHelper() {
            this(true, true);
        }

        private ExtraDataHelper(boolean showLoading, boolean cancelOnResult) {
            super(activity);
            if (showLoading) {
                runHelper(this);
            }
            this.cancelOnResult = cancelOnResult;
        }

        @Override
        protected void onResult(String message, RequestState state) {
            if (!detached) {
                if (cancelOnResult) {
                    cancelHelper(this);
                }
                super.onResult(message, state);
                refreshBusyState();
            }
        }
    }

    /**
     * Base for this panel's simple requests. It is registered on creation and unregistered when
     * its result arrives; the message is shown by MessageHelper, then the spinner is recomputed.
     * Results that arrive after detaching are ignored.
     */
    class DataHelper extends MessageHelper {
        DataHelper() {
            this(true);
        }

        private DataHelper(boolean showLoading) {
            super(activity);
            if (showLoading) {
                runHelper(this);
            }
        }

        @Override
        protected void onResult(String message, RequestState state) {
            if (!detached) {
                cancelHelper(this);
                super.onResult(message, state);
                refreshBusyState();
            }
        }
    }

    /**
     * Repeats the lookup for the same location under a fresh request id.
     */
    private class AddAddressListener implements DialogInterface.OnClickListener {
        private final Location location;

        private AddAddressListener(Location location) {
            this.location = location;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            onRetry();
            requestNearAddresses(++requestCounter, this.location);
        }
    }

    /**
     * The fields are set when the task is built, so the deadline is ten seconds after creation.
     * Runs come every 100 ms, but the views are redrawn at most every 50 ms, as tracked by
     * lastTick. At the deadline startAlarm runs, and its hideAlarmTimer cancels this task. Seconds
     * are rounded up, so 3200 ms left shows 4.
     */
    private class PreAlarmTimerTask extends TimerTask {
        private final String formatText = getString(R.string.PreAlarmTimerFormat);
        private long lastTick = Long.MIN_VALUE;
        private final long deadline = SystemClock.elapsedRealtime() + ALARM_PRE_TIMEOUT;

        @Override
        public void run() {
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    if (!detached && PreAlarmTimerTask.this == preAlarmTimerTask) {
                        long now = SystemClock.elapsedRealtime();
                        if (now >= deadline) {
                            startAlarm();
                        } else if (now >= lastTick) {
                            lastTick = 50L + now;
                            double remaining = deadline - now;
                            if (alarmTimerBar != null) {
                                alarmTimerBar.setProgress((int) (alarmTimerBar.getMax() * remaining / 10000.0));
                            }
                            if (alarmTimerText != null) {
                                alarmTimerText.setText(String.format(formatText, (int) Math.ceil(remaining / 1000.0)));
                            }
                        }
                    } else {
                        PreAlarmTimerTask.this.cancel();
                        TimerUtils.purge();
                    }
                }
            });
        }
    }

    /**
     * Looks up addresses at the marker's position. If no tap happened, the marker is still at 0,0
     * and that position is used. addressFromGps is set to true, so the Repeat button in the result
     * dialog returns to map picking.
     */
    private class MapPointConfirmListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickingOnMap = false;

            boolean useMarker = false;
            if (googleMap != null) {
                LatLng latLng = pointMarker.getPosition();

                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);

                addressFromGps = true;
                requestNearAddresses(++requestCounter, location);

                disableMapClickPicking();

                useMarker = true;
            }

            if (useMarker) {
                showActionMessage(R.string.gettingAddresses, true, true, null, new RetryListener());
            } else {
                resetInfoPanel();
            }
        }
    }

    private class MapPointCancelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pickingOnMap = false;
            disableMapClickPicking();

            resetInfoPanel();
        }
    }

    /**
     * Maps the tapped index back to its string id through the same list used to build the dialog.
     * Unknown ids call onRetry, and any exception shows a retry toast. StartWait runs
     * cancelOrderByClient, which sends the start-wait request.
     */
    private class ActionItemsDialogListener implements DialogInterface.OnClickListener {
        private final List<Integer> items;

        private ActionItemsDialogListener(List<Integer> items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                int actionId = items.get(which);
                if (actionId == R.string.OperRequest) {
                    showCallOptions();
                } else if (actionId == R.string.EditOrder) {
                    showEditMenu(false);
                } else if (actionId == R.string.EditAddPrices) {
                    openIntent(EditAddPricesActivity.class);
                } else if (actionId == R.string.EditRoute) {
                    openIntent(EditPointsActivity.class);
                } else if (actionId == R.string.ArrivalTime) {
                    openIntent(EditDelayActivity.class);
                } else if (actionId == R.string.CancelOrder) {
                    openIntent(CancelOrderActivity.class);
                } else if (actionId == R.string.CallClient) {
                    onRetry();
                    callClient(false);
                } else if (actionId == R.string.Callme) {
                    callDispatcher();
                } else if (actionId == R.string.StartWait) {
                    onRetry();
                    cancelOrderByClient();
                } else if (actionId == R.string.StopWait) {
                    if (AppSettings.confirmOrderDriving) {
                        showConfirmDialog(R.string.StopWait, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((DriverView) activity).driveOrder();
                            }
                        });
                    } else {
                        ((DriverView) activity).driveOrder();
                    }
                } else if (actionId == R.string.ChatToOperator) {
                    if (!((MainView) activity).openOrderChat(TrackingStore.orderId)) {
                        onRetry();
                    }
                } else if (actionId == R.string.ChatToClient) {
                    if (!((MainView) activity).openOrderChat("-" + TrackingStore.orderId)) {
                        onRetry();
                    }
                } else if (actionId == R.string.StatusMissionPause1) {
                    if (AppSettings.confirmOrderDriving) {
                        showConfirmDialog(R.string.StatusMissionPause1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hasPendingPause();
                                    }
                                });
                    } else {
                        hasPendingPause();
                    }
                } else if (actionId == R.string.MoneyTransferCli) {
                    if (!hasMoneyTransferTarget()) {
                        onRetry();
                    }
                } else {
                    onRetry();
                }
            } catch (Throwable ex) {
                ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
            }
        }
    }

    /**
     * Maps the tapped index back to the Message or Callme option; exceptions show a retry toast.
     */
    private class CallOptionsDialogListener implements DialogInterface.OnClickListener {
        private final int[] items;

        private CallOptionsDialogListener(int[] items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                int action = items[which];
                if (action == R.string.Callme) {
                    callDispatcher();
                } else if (action == R.string.Message) {
                    ((MainView) activity).openOrderChat(TrackingStore.orderId);
                }
            } catch (Throwable ex) {
                ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
            }
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            onRetry();
        }
    }

    private class CallOptionsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showCallOptions();
        }
    }

    private class MessageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!((MainView) activity).openOrderChat(TrackingStore.orderId)) {
                onRetry();
            }
        }
    }

    /**
     * The identity check runs on the timer thread before posting, so a replaced task stops itself.
     * On the UI thread, a set alarm loads the alarm record. Otherwise, when the panel was fully
     * built, no order load is running and the driver is EMPTY or PAUSED, it loads nearby orders
     * around the last fix. Only order loads are guarded by their flag, so alarm loads can overlap.
     */
    private class DispatcherPollTask extends TimerTask {
        @Override
        public void run() {
            if (alarmTimerTask == this) {
                UiThread.run(new Runnable() {
                    @Override
                    public void run() {
                        String alarmOrderId = TrackingStore.alarmId;
                        if (!TextUtils.isEmpty(alarmOrderId)) {
                            alarmOrderPending = true;
                            ordersLoading = false;
                            updateActionBarState(true);
                            new AlarmOrderHelper(alarmOrderId).execute();
                        } else if (pointDrawable != null && !ordersLoading) {
                            String state = TrackingStore.driverState;

                            if ("EMPTY".equals(state) || "PAUSED".equals(state)) {
                                alarmOrderPending = false;
                                ordersLoading = true;
                                updateActionBarState(true);
                                new OrdersLoader().loadOrders("0", DriverApplication.lastLocation, true);
                            }
                        }
                    }
                });
            } else {
                this.cancel();
                TimerUtils.purge();
            }
        }
    }

    /**
     * Results are ignored when an alarm became set in the meantime. Entries without an id, a title
     * or non-zero coordinates are dropped, and the cluster items are rebuilt from the rest. A
     * failed request goes to the base class's three-argument connection update.
     */
    private class OrdersLoader extends DriverHelper<ChatItem[]> {
        OrdersLoader() {
            super((ContextProvider) activity, ChatItem[].class);
            runHelper(this);
        }

        @Override
        protected void onResult(ChatItem[] response, RequestState state) {
            if (!detached) {
                ordersLoading = false;
                refreshBusyState();

                cancelHelper(this);

                if (!TextUtils.isEmpty(TrackingStore.alarmId)) {
                    return;
                }

                if (state.success && response != null) {
                    taxPrices.clear();
                    for (int index = 0; index < response.length; index++) {
                        ChatItem chatItem = response[index];
                        if (chatItem != null && chatItem.id != null && chatItem.title != null
                                && chatItem.lat != 0 && chatItem.lon != 0) {
                            taxPrices.add(chatItem);
                        }
                    }

                    if (clusterManager != null) {
                        clusterManager.clearItems();
                        for (final ChatItem taxPrice : taxPrices) {
                            OrderClusterItem newItem = new OrderClusterItem(requestContext);
                            newItem.bindOrder(taxPrice);
                            clusterManager.addItem(newItem);
                        }
                        clusterManager.cluster();
                    }
                } else {
                    OrderInfoPanel.super.updateConnectionState(false, true, state.serverFault);
                }
            }
        }
    }

    /**
     * Built on ThrottledTask with the one-second interval. Each tick posts a marker update, and a
     * camera move while following, to the UI thread, and stops itself once it is no longer
     * locationPollTask.
     */
    private class MapRefreshTask extends ThrottledTask {
        private MapRefreshTask() {
            super(TICK_INTERVAL, true);
        }

        @Override
        public void onTick() {
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    if (locationPollTask == MapRefreshTask.this) {
                        updateMyLocation(trackLocation);
                    } else {
                        MapRefreshTask.this.cancel();
                        TimerUtils.purge();
                    }
                }
            });
        }
    }

    private class ConfirmInPlaceListener implements DialogInterface.OnClickListener {
        private final boolean confirm;

        ConfirmInPlaceListener(boolean confirm) {
            this.confirm = confirm;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendCompleteCall(confirm);
        }
    }

    /**
     * Near the pickup point, arrival is sent with the warning flag false, behind a confirmation
     * only when that setting is on. Away from it, a warning dialog is always shown, and confirming
     * sends arrival with the flag true.
     */
    private class InPlaceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (TrackingStore.nearPickup) {
                if (AppSettings.confirmOrderDriving) {
                    showConfirmDialog(R.string.InPlaceCaps,
                            new ConfirmInPlaceListener(false));
                } else {
                    sendCompleteCall(false);
                }
            } else {
                showConfirmDialog(R.string.WarningExcl, R.string.InPlaceWarningMsg, R.string.InPlaceCaps,
                        new ConfirmInPlaceListener(true));
            }
        }
    }

    /**
     * A result is applied only while requestId still equals requestCounter, and accepting it bumps
     * the counter. While the activity is paused the result is kept in pendingAddresses for
     * showView. A null successful result becomes AddressPoint.EMPTY, which shows that no addresses
     * are known; a failure shows the error dialog and passes the state to handleError.
     */
    private class AddressLookupHelper extends DriverHelper<AddressPoint[]> {
        private final int requestId;
        private final Location location;

        private AddressLookupHelper(int requestId, Location location) {
            super((ContextProvider) activity, AddressPoint[].class);
            this.requestId = requestId;
            this.location = location;
            runHelper(this);
        }

        private void execute() {
            findAddresses(location);
        }

        @Override
        protected void onResult(AddressPoint[] result, RequestState state) {
            if (!detached) {
                cancelHelper(this);

                if (requestId == requestCounter) {
                    cancelAddressRequest();

                    if (((MainView) activity).isPaused()) {
                        if (state.success) {
                            pendingAddresses = Pair.create(
                                    result == null ? AddressPoint.EMPTY : result,
                                    this.location);
                        } else {
                            pendingAddresses = Pair.create(null, this.location);
                        }
                    } else {
                        pendingAddresses = null;
                        if (state.success) {
                            addressDialog(result == null ? AddressPoint.EMPTY
                                    : result, this.location);
                        } else {
                            addressDialog(null, this.location);
                            handleError(state);
                        }
                    }
                }
            }
        }
    }

    /**
     * Besides the base cancel handling, it ends map picking.
     */
    private class DialogCancelListener extends AbstractScreenView<T, ViewGroup>.CancelClickListener {
        private DialogCancelListener() {
            super();
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            super.onClick(dialog, whichButton);
            disableMapClickPicking();
        }
    }

    private class EditOrderListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showEditMenu(false);
        }
    }

    private class EditDelayListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openIntent(EditDelayActivity.class);
        }
    }

    private class AddPricesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openIntent(EditAddPricesActivity.class);
        }
    }

    /**
     * needConfirm only picks which label the confirmation shows; whether a confirmation appears at
     * all depends on confirmOrderDriving.
     */
    private class DriveButtonListener implements View.OnClickListener {
        private final boolean needConfirm;

        private DriveButtonListener(boolean needConfirm) {
            this.needConfirm = needConfirm;
        }

        @Override
        public void onClick(View v) {
            if (AppSettings.confirmOrderDriving) {
                showConfirmDialog(needConfirm ? R.string.DriveExclCaps : R.string.DriveCaps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DriverView) activity).driveOrder();
                    }
                });
            } else {
                ((DriverView) activity).driveOrder();
            }
        }
    }

    /**
     * Converts metres to kilometres and seconds to whole minutes before requesting prices: 2500 m
     * becomes 2.5 and 130 s becomes 2. The result opens CompleteOrderActivity, which always
     * receives the distances and idle minutes and receives the prices only when the request
     * succeeded.
     */
    private class CompleteOrderHelper extends DriverHelper<ChatItem> {
        float urbanLength;
        float interurbanLength;
        long idleMinutes;
        String orderId;

        CompleteOrderHelper(String orderId, float urbanLength, float interurbanLength, long idleSeconds) {
            super(OrderInfoPanel.this, ChatItem.class);
            runHelper(this);
            this.urbanLength = urbanLength / 1000;
            this.interurbanLength = interurbanLength / 1000;
            this.idleMinutes = idleSeconds / 60;
            this.orderId = orderId;
        }

        void execute() {
            getTaxPrices(orderId, urbanLength, interurbanLength, idleMinutes);
        }

        @Override
        protected void onResult(ChatItem response, RequestState state) {
            if (!detached) {
                cancelHelper(this);
                Intent completeIntent = new Intent(requestContext, CompleteOrderActivity.class);
                if (response != null && state.success) {
                    completeIntent.putExtra("get_tax_prices", response);
                }
                completeIntent.putExtra("urban_extra", this.urbanLength);
                completeIntent.putExtra("interurban_extra", this.interurbanLength);
                completeIntent.putExtra("idle_extra", this.idleMinutes);

                startActivitySafely(completeIntent);
            }
        }
    }

    /**
     * Taximeter orders first request prices. A confirmed route, or no route at all, opens the
     * completion screen directly. Otherwise a warning offers to complete anyway (passing
     * ignored_warning), to edit the route, or to cancel.
     */
    private class CompleteButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if ("TAXIMETER".equals(TrackingStore.orderType)) {
                new CompleteOrderHelper(TrackingStore.orderId,
                        TrackingStore.urbanDistance, TrackingStore.interurbanDistance, TrackingStore.idleSeconds).execute();
            } else if (TrackingStore.routeConfirmed || CollectionUtils.isEmpty(TrackingStore.routePoints)) {
                openIntent(CompleteOrderActivity.class);
            } else {
                DialogParams params = new DialogParams();

                // as MessageDialogs reads them: title, message, then the labels of the positive,
                // neutral-listener and negative-listener buttons
                params.positiveText = getString(R.string.WarningExcl);
                params.negativeText = getString(R.string.CompleteWarningMsg);
                params.neutralText = getString(R.string.CompleteCaps);
                params.hint = getString(R.string.RouteCaps);
                params.message = getString(R.string.CancelCaps);
                params.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent completeIntent = new Intent(activity, CompleteOrderActivity.class);
                        completeIntent.putExtra("ignored_warning", true);
                        if (!startActivitySafely(completeIntent)) {
                            onRetry();
                        }
                    }
                };
                params.neutralListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showEditMenu(true);
                    }
                };
                params.negativeListener = new CancelClickListener();

                ((DriverView) activity).showItem(params);
            }
        }
    }

    /**
     * AddCurrentAddress needs an accurate fix and looks up addresses with addressFromGps false, so
     * Repeat in the result dialog repeats that lookup. AddPointOnMap stops following and starts
     * map picking, with the bottom bar confirming or cancelling the pick.
     */
    private class EditMenuDialogListener implements DialogInterface.OnClickListener {
        private final int[] items;

        private EditMenuDialogListener(int[] items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int actionId = items[which];
            if (actionId == R.string.AddPrices) {
                if (!openIntent(EditAddPricesActivity.class)) {
                    onRetry();
                }
            } else if (actionId == R.string.Route || actionId == R.string.EditRoute) {
                if (!openIntent(EditPointsActivity.class)) {
                    onRetry();
                }
            } else if (actionId == R.string.AddCurrentAddress) {
                Location location = DriverApplication.lastLocation;
                if (location != null && LocationFilter.isAccurate(location)) {
                    addressFromGps = false;
                    requestNearAddresses(++requestCounter, location);
                    onRetry();
                } else {
                    ToastUtils.showToast(activity, R.string.GPSWarningMsg, false);
                }
                onRetry();
            } else if (actionId == R.string.AddPointOnMap) {
                if (trackLocation) {
                    stopTrackingLocation();
                }

                pickingOnMap = true;
                enableMapClickPicking();

                showActionMessage(R.string.SpecifyPointOnMapMsg, true, false, new MapPointConfirmListener(),
                        new MapPointCancelListener());
                onRetry();
            }
        }
    }

    /**
     * Cancel button of the address lookup strip: bumping the counter drops the pending result and
     * restores the normal buttons.
     */
    private class RetryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            cancelAddressRequest();
        }
    }

    /**
     * Aborts the pending alarm request, if it is still alive, before hiding the countdown and
     * restoring the buttons.
     */
    private class AlarmRetryListener extends RefreshListener {
        private AlarmRetryListener() {
            super();
        }

        @Override
        public void onClick(View view) {
            if (alarmHelper != null) {
                DriverHelper alarmCheckHelper = alarmHelper.get();
                if (alarmCheckHelper != null) {
                    alarmCheckHelper.abort();
                }
                alarmHelper = null;
            }

            super.onClick(view);
        }
    }

    /**
     * Hides the countdown and restores the normal bottom buttons.
     */
    private class RefreshListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            hideAlarmTimer();
            resetInfoPanel();
            refreshActions();
        }
    }

    private class CallClientListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            callClient(true);
        }
    }

    /**
     * Not registered through runHelper. alarmHelper is cleared only if it still points at this
     * request. On success the countdown stops, the normal buttons return and the controller is
     * told the alarm started and asked to refresh state. On failure the bar offers starting the
     * alarm again with a Repeat label.
     */
    private class AlarmCheckHelper extends MessageHelper {
        private AlarmCheckHelper() {
            super(activity);
        }

        @Override
        protected void onResult(String message, RequestState state) {
            super.onResult(message, state);
            if (alarmHelper != null && alarmHelper.get() == this) {
                alarmHelper = null;
            }
            if (state.success) {
                cancelPreAlarmTimer();

                resetInfoPanel();

                AppController controller = getController();
                if (controller != null) {
                    controller.onAlarmStarted();
                    controller.refreshState();
                }

                refreshActions();
            } else {
                setActionButtons(R.string.StartAlarmQst, R.string.RepeatCaps, true, false, new AlarmStartListener(),
                        new RefreshListener());
            }
        }
    }

    /**
     * Builds the list for the current state. With extra buttons on, several states leave out the
     * entries that the primary and secondary buttons already offer, such as start wait and edit
     * order in MISSION_DO, or arrival time and client call in MISSION_START. Running helpers are
     * cancelled before the dialog opens.
     */
    private class ActionMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            List<Integer> serviceActions = new ArrayList<Integer>();

            String state = TrackingStore.driverState;

            if (!"MISSION_START".equals(state) && !"MISSION_START_A".equals(state)) {
                if (!"MISSION_PAUSE".equals(state) && !"MISSION_PAUSE_1".equals(state)) {
                    if ("DRIVER_WAIT_ARE".equals(state)) {
                        serviceActions.add(R.string.CancelOrder);
                        if (!TrackingStore.operatorDisabled) {
                            serviceActions.add(R.string.ChatToOperator);
                            serviceActions.add(R.string.Callme);
                        }
                        if (TrackingStore.clientChatEnabled) {
                            serviceActions.add(R.string.ChatToClient);
                        }
                        serviceActions.add(R.string.CallClient);
                        serviceActions.add(R.string.StatusMissionPause1);
                    } else if ("MISSION_DO".equals(state)) {
                        serviceActions.add(R.string.CancelOrder);
                        if (!TrackingStore.operatorDisabled) {
                            serviceActions.add(R.string.OperRequest);
                        }
                        if (!moreTabInfoButtons) {
                            if ("1".equals(TrackingStore.orderType)) {
                                serviceActions.add(R.string.EditOrder);
                            } else if (!"TAXIMETER".equals(TrackingStore.orderType)) {
                                if (!TrackingStore.waitStarted) {
                                    serviceActions.add(R.string.StartWait);
                                }
                                serviceActions.add(R.string.EditOrder);
                            }
                        }
                        if (!TrackingStore.moneyTransferDisabled) {
                            serviceActions.add(R.string.MoneyTransferCli);
                        }
                        if (TrackingStore.clientChatEnabled) {
                            serviceActions.add(R.string.ChatToClient);
                        }
                        serviceActions.add(R.string.CallClient);
                    } else if ("MIS_DO_WAITING".equals(state)) {
                        if (moreTabInfoButtons) {
                            serviceActions.add(R.string.CancelOrder);
                            if (!TrackingStore.operatorDisabled) {
                                serviceActions.add(R.string.ChatToOperator);
                                serviceActions.add(R.string.Callme);
                            }
                            if (!TrackingStore.moneyTransferDisabled) {
                                serviceActions.add(R.string.MoneyTransferCli);
                            }
                            if (TrackingStore.clientChatEnabled) {
                                serviceActions.add(R.string.ChatToClient);
                            }
                        } else {
                            serviceActions.add(R.string.CancelOrder);
                            if (!TrackingStore.operatorDisabled) {
                                serviceActions.add(R.string.OperRequest);
                            }
                            serviceActions.add(R.string.EditOrder);
                            if (!TrackingStore.moneyTransferDisabled) {
                                serviceActions.add(R.string.MoneyTransferCli);
                            }
                            if (TrackingStore.clientChatEnabled) {
                                serviceActions.add(R.string.ChatToClient);
                            }
                            serviceActions.add(R.string.CallClient);
                        }
                    } else {
                        serviceActions.add(R.string.CancelOrder);
                        if (!TrackingStore.operatorDisabled) {
                            serviceActions.add(R.string.ChatToOperator);
                            serviceActions.add(R.string.Callme);
                        }
                        if (TrackingStore.clientChatEnabled) {
                            serviceActions.add(R.string.ChatToClient);
                        }
                        if (!moreTabInfoButtons) {
                            serviceActions.add(R.string.CallClient);
                        }
                    }
                } else if (moreTabInfoButtons) {
                    // With client chat off, cancelling is the only entry left, so the cancel
                    // screen opens without a dialog, matching the cancel label refreshActions
                    // gives the menu in this case.
                    if (!TrackingStore.clientChatEnabled) {
                        openIntent(CancelOrderActivity.class);
                        return;
                    }
                    serviceActions.add(R.string.CancelOrder);
                    serviceActions.add(R.string.ChatToClient);
                } else {
                    serviceActions.add(R.string.CancelOrder);
                    if (!TrackingStore.operatorDisabled) {
                        serviceActions.add(R.string.ChatToOperator);
                        serviceActions.add(R.string.Callme);
                    }
                    if (TrackingStore.clientChatEnabled) {
                        serviceActions.add(R.string.ChatToClient);
                    }
                    serviceActions.add(R.string.CallClient);
                }
            } else if (moreTabInfoButtons) {
                serviceActions.add(R.string.CancelOrder);
                if (!TrackingStore.operatorDisabled) {
                    serviceActions.add(R.string.ChatToOperator);
                    serviceActions.add(R.string.Callme);
                }
                if (TrackingStore.clientChatEnabled) {
                    serviceActions.add(R.string.ChatToClient);
                }
            } else {
                serviceActions.add(R.string.CancelOrder);
                if (!TrackingStore.operatorDisabled) {
                    serviceActions.add(R.string.OperRequest);
                }
                serviceActions.add(R.string.ArrivalTime);
                if (TrackingStore.clientChatEnabled) {
                    serviceActions.add(R.string.ChatToClient);
                }
                serviceActions.add(R.string.CallClient);
            }

            cancelHelpers();

            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(((DriverView) activity).getDialogContext());
                builder.setItems(BaseActivity.resolveStrings(getResources(), serviceActions), new ActionItemsDialogListener(serviceActions));
                builder.setOnCancelListener(new CancelDismissListener());
                builder.setCancelable(true);

                final AlertDialog dialog = builder.show();
                setCurrentDialog(dialog);
                DialogHelper.attach(activity, dialog);
                DialogHelper.decorate(dialog);
                DialogHelper.setCancelOutside(dialog, false);
                DialogHelper.applyTextSize(dialog, AppSettings.dialogTextSize);
            } catch (WindowManager.BadTokenException ignored) {
            } catch (Throwable ex) {
                onRetry();
            }
        }
    }

    /**
     * Without a controller, the button is simply re-enabled. Otherwise the assignment sound plays,
     * and a real order is accepted with the button disabled until the result arrives; success asks
     * the controller to refresh state.
     */
    private class AcceptOrderListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final AppController controller = getController();
            if (controller == null) {
                if (acceptOrderButton != null) {
                    acceptOrderButton.setEnabled(true);
                }
            } else {
                controller.play(SoundEvent.EVENT_ORDER_ASSIGNED);
                if (!TextUtils.isEmpty(TrackingStore.orderId) && !"0".equals(TrackingStore.orderId)) {
                    if (acceptOrderButton != null) {
                        acceptOrderButton.setEnabled(false);
                    }
                    acceptPending = true;
                    updateActionBarState(true);
                    new MessageHelper(activity, getString(R.string.OrderAccepted)) {
                        {
                            runHelper(this);
                        }

                        @Override
                        protected void onResult(String message, RequestState state) {
                            if (!detached) {
                                super.onResult(message, state);
                                cancelHelper(this);
                                if (state.success && controller != null) {
                                    controller.refreshState();
                                }

                                acceptPending = false;

                                refreshBusyState();

                                if (acceptOrderButton != null) {
                                    acceptOrderButton.setEnabled(true);
                                }
                            }
                        }
                    }.acceptOrder(TrackingStore.orderId, "0");
                } else {
                    ToastUtils.showToast(activity, R.string.ThisOrderIsAlreadyCanceled, false);
                }
            }
        }
    }

    /**
     * Picks which controller callback a finished timer fires: DRIVER calls onDriverLate, CLIENT
     * calls onClientLate.
     */
    private enum TrackingTarget {
        DRIVER,
        CLIENT
    }
}
