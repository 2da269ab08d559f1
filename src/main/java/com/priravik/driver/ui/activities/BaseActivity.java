/*
 * Base activity for the driver app's screens. It binds to the driver service, registers itself
 * with the controller while it is resumed, and queues dialogs so they are shown one at a time.
 * Dialog requests arrive through showItem, showItems or the controller and go into pendingDialogs.
 * Each showNextDialog call posts dialogTask, which drops expired or unwanted items and opens the
 * first remaining one; that dialog's callback removes its item and posts again. Lifecycle order
 * matters: onCreate runs initialize for the theme and relaunch checks, onPostCreate finds the
 * action bar, and onResume connects the service. onPause clears the queue and unregisters unless
 * stayRegistered is set, and onDestroy cancels helpers and unbinds. Drive and paid-wait requests
 * set three flags that keep the action bar progress indicator on until the last request ends.
 */
package com.priravik.driver.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.MainView;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.service.DriverService;
import com.priravik.driver.ui.dialogs.AssignOrderDialog;
import com.priravik.driver.ui.dialogs.ConfirmDialog;
import com.priravik.driver.ui.dialogs.MessageDialogs;
import com.priravik.driver.ui.dialogs.OfferDialogs;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.ui.utils.TouchTracker;
import com.priravik.driver.ui.views.BaseActivityView;
import com.priravik.driver.util.AppDatabase;
import com.priravik.driver.util.LocaleUtils;
import com.priravik.driver.util.MapFileScanner;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import ru.priravik.tools.CellUtils;
import ru.priravik.tools.HardwareUtils;
import ru.priravik.tools.LocaleWrapper;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

@SuppressWarnings("unused")
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements ServiceConnection, PrefsProvider, MainView, AppConstants, BaseActivityView
{
    /**
     * Screen started by startMoneyTransfer. It is static, so one value is shared by every activity
     * built on this class. While it is null, that method starts nothing and returns false.
     */
    protected static Class<? extends Activity> targetActivityClass;
    /**
     * Style applied by applyWindowTheme. It is static, so a theme chosen in one activity carries
     * over to the next. It is only replaced when AppSettings.theme matches one of the two checked
     * values.
     */
    protected static int themeResId;
    /**
     * Cached result of shouldShowOverflowMenu: 0 means not computed yet, 1 means show the overflow
     * menu, and -1 means don't. It is computed once per process.
     */
    private static int menuKeyState;

    /**
     * Dialog-themed wrapper that getDialogContext builds on first use below API 11. It is released
     * in onDestroy.
     */
    private Context themedContext;

    /**
     * Dialog queue. dialogTask shows the first item that passes its checks. An item leaves the
     * list when its dialog completes, expires or is filtered out, and onPause and clearDialogs
     * empty the whole list.
     */
    protected final List<DialogParams> pendingDialogs = new ArrayList<DialogParams>();

    /**
     * Controller from the bound service. It is set in onServiceConnected and cleared on disconnect
     * or in onDestroy. It stays null until the binding completes, so each user checks it before
     * calling it.
     */
    protected AppController driverService;
    /**
     * Weak references to running request helpers, so the list does not keep a helper alive by
     * itself. onDestroy cancels the ones still reachable. helperList creates the list on first
     * use.
     */
    protected List<WeakReference<DriverHelper>> helpers;
    /**
     * Dialog currently on screen, or null. dialogTask only opens a new one when this is null or no
     * longer showing.
     */
    protected android.support.v7.app.AlertDialog dialog;
    protected PriravikActionBar actionBar;

    protected boolean actionBarEnabled = true;
    protected boolean contentReady;
    protected boolean errorShown;

    /**
     * Request flags read by isRequestPending. Each request sets its own flag before it starts and
     * clears it in its result handler.
     */
    private boolean pendingDrive = false;
    private boolean pendingWait = false;
    private boolean pendingMapLoad = false;

    /**
     * When true, the activity stays registered with the controller while paused. It also registers
     * on service connect even when paused. The value is restored from the saved state key
     * "stay_registered".
     */
    protected boolean stayRegistered;
    /**
     * When true, initialize restarts the whole application if DriverApplication.initialized is
     * false.
     */
    protected boolean mustRelaunch = true;
    protected boolean destroyed;
    protected boolean paused;

    protected String titleText;
    protected boolean titleRaw;
    protected int titleResId;

    /**
     * Value returned by getStatusCode. It is 15000 until initialize replaces it with
     * TrackingStore.getPollInterval().
     */
    private int pollIntervalMs = 15000;

    /**
     * Runs on the UI thread once for each showNextDialog call. It does nothing while the queue is
     * empty or a dialog is still showing, so extra posts have no effect.
     */
    private final Runnable dialogTask = new Runnable()
    {
        @Override
        public void run()
        {
            BaseActivity activity = BaseActivity.this;
            final List<DialogParams> items = activity.pendingDialogs;

            android.support.v7.app.AlertDialog dialog = activity.dialog;

            if (!items.isEmpty() && (dialog == null || !dialog.isShowing()))
            {
                // Hide current dialog
                if (dialog != null)
                {
                    // A dialog that is no longer showing is dismissed and its reference dropped,
                    // so the reference does not block later passes.
                    DialogHelper.dismiss(dialog);
                    activity.dialog = dialog = null;
                }

                final AppDatabase db = AppDatabase.getInstance(activity);
                // online is true only when driverCode is set and is not "0". While online, queued
                // items that have a subtitle and buttonStyle 0 are discarded instead of shown.
                final boolean online = !TextUtils.isEmpty(TrackingStore.driverCode) && !"0".equals(TrackingStore.driverCode);

                ListIterator<DialogParams> iterator = items.listIterator();

                DialogParams item = null;
                // border becomes true once a showable item is found, which stops the scan. Removed
                // items leave it false, so the scan moves on to the next item. If the scan ends
                // with border false, nothing is shown.
                boolean border = false;

                // Find the first item that can be shown
                while (iterator.hasNext() && !border)
                {
                    item = iterator.next();

                    if (online && !TextUtils.isEmpty(item.subtitle) && item.buttonStyle == 0)
                    {
                        iterator.remove();
                        border = false;
                    }
                    else if (item.type > 0)
                    {
                        // A positive type is a lifetime in seconds, measured from delayMillis.
                        // Example: type 30 with delayMillis 40000 ms in the past gives 40000 >
                        // 30000, so the item has expired; 20000 ms in the past keeps it.
                        if (System.currentTimeMillis() - item.delayMillis > item.type * 1000)
                        {
                            // Cleanup and ignore dialog
                            iterator.remove();
                            // An expired item is also deleted from the database by its title. A
                            // cancelable one reports the status "Expired" to the server with its
                            // title and tag.
                            db.deleteById(item.title);

                            if (item.cancelable)
                            {
                                new ServerMessageHelper().sendMessageStatus(item.title, item.tag, "Expired");
                            }

                            border = false;
                        }
                        else
                        {
                            // Item is okay
                            border = true;
                        }
                    }
                    else
                    {
                        // Item is okay
                        border = true;
                    }
                }

                if (border)
                {
                    final DialogParams current = item;

                    // buttonStyle picks the kind of dialog: 0 offer, 1 order assignment, 2 and 3
                    // confirm, and 4 message with an optional timeout. Every completion callback
                    // removes its own item from the queue and posts dialogTask again, which moves
                    // on to the next item.
                    if (item.buttonStyle == 0)
                    {
                        activity.dialog = OfferDialogs.createOfferDialog(activity, activity.driverService, item, new OfferDialogs.CompletionCallback()
                        {
                            @Override
                            public void onComplete()
                            {
                                items.remove(current);
                                activity.showNextDialog();
                            }
                        });
                    }

                    if (item.buttonStyle == 1)
                    {
                        activity.dialog = AssignOrderDialog.showAssignOrderDialog(activity, activity.driverService, item, new AssignOrderDialog.DismissCallback()
                        {
                            @Override
                            public void onDone()
                            {
                                items.remove(current);
                                activity.showNextDialog();
                            }
                        });
                    }
                    else
                    {
                        if (item.buttonStyle == 2)
                        {
                            activity.dialog = ConfirmDialog.showConfirmDialog(activity, item, new ConfirmDialog.ConfirmCallback()
                            {
                                @Override
                                public void onDone()
                                {
                                    items.remove(current);
                                    activity.showNextDialog();
                                }
                            });
                        }

                        if (item.buttonStyle == 3)
                        {
                            activity.dialog = ConfirmDialog.showConfirmDialog(activity, item, new ConfirmDialog.ConfirmCallback()
                            {
                                @Override
                                public void onDone()
                                {
                                    items.remove(current);
                                    activity.showNextDialog();
                                }
                            });
                        }

                        if (item.buttonStyle == 4)
                        {
                            final DialogParams timed = item;
                            activity.dialog = MessageDialogs.createMessageDialog(activity, item, new MessageDialogs.ActionCallback()
                            {
                                @Override
                                public void onComplete()
                                {
                                    // Setting delayMillis to -1 marks the item as answered. The
                                    // timeout runnable below then sees a value that is not
                                    // positive and does nothing.
                                    timed.delayMillis = -1;
                                    items.remove(timed);
                                    activity.showNextDialog();
                                }
                            });

                            // For a message with a positive type, a timer fires type seconds after
                            // this pass creates the dialog, not after delayMillis. Example: type
                            // 10 schedules it 10000 ms later.
                            if (item.type > 0)
                            {
                                UiThread.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (timed.delayMillis > 0)
                                        {
                                            if (timed.cancelable)
                                            {
                                                new ServerMessageHelper().sendMessageStatus(timed.title, timed.tag, "Expired");
                                            }

                                            // The controller is read when the timer fires, not
                                            // when the timer was set. A disconnect in between
                                            // therefore skips the sound.
                                            AppController controller = BaseActivity.this.driverService;
                                            if (controller != null)
                                            {
                                                controller.startSound(SoundEvent.EVENT_MESSAGE);
                                            }

                                            // The database row is deleted whether or not the item
                                            // is still queued.
                                            db.deleteById(timed.title);

                                            // Only an item still queued is the dialog on screen.
                                            if (items.remove(timed))
                                            {
                                                DialogHelper.dismiss(activity.dialog);
                                                activity.showNextDialog();
                                            }
                                        }
                                    }
                                }, item.type * 1000);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * True while any drive, paid-wait or follow-up request is in flight. Each request clears its
     * own flag and calls setProgressVisible(isRequestPending()), so the indicator stays visible until
     * the last one finishes.
     */
    private boolean isRequestPending()
    {
        return pendingWait || pendingMapLoad || pendingDrive;
    }

    /**
     * Same as applyWindowTheme with window set to false.
     */
    public static void applyTheme(Activity activity)
    {
        applyWindowTheme(activity, false);
    }

    /**
     * Sets the activity theme from AppSettings.theme, then adjusts the window. It turns window
     * animations off and enables hardware acceleration when the settings and the device allow it.
     * On API 21 and above it draws the status bar in the dark action bar color. Any failure in the
     * window part is ignored, so the theme is still applied. The theme must be set before
     * super.onCreate builds views, which is the order initialize uses.
     */
    public static void applyWindowTheme(Activity activity, boolean window)
    {
        // Apply selected theme
        if (AppSettings.theme == R.string.abc_activitychooserview_choose_application && themeResId != R.style.TaximaximThemeNight)
        {
            themeResId = R.style.TaximaximThemeNight;
        }
        else if (AppSettings.theme == R.string.abc_capital_off && themeResId != R.style.TaximaximThemeDay)
        {
            themeResId = R.style.TaximaximThemeDay;
        }

        activity.setTheme(themeResId);
        try
        {
            final Window win = activity.getWindow();
            win.setWindowAnimations(0);
            if (Build.VERSION.SDK_INT >= 11 && AppSettings.hardwareAccelerated && HardwareUtils.isAccelerationSupported())
            {
                win.addFlags(/* FLAG_HARDWARE_ACCELERATED */ 0x01000000);
            }
            if (Build.VERSION.SDK_INT >= 21)
            {
                // StatusBar with custom color
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                win.setStatusBarColor(activity.getResources().getColor(R.color.actionbar_backgroundDark));
            }
        }
        catch (Throwable e)
        {

        }
    }

    /**
     * Value that initialize passes as the window argument. It is false here, and subclasses may
     * override it.
     */
    protected boolean isWindowThemed()
    {
        return false;
    }

    /**
     * Environment
     */

    public static boolean isHighScreen(Context context)
    {
        return CellUtils.getBool(context, R.bool.high_screen);
    }

    public static boolean isWideScreen(Context context)
    {
        return CellUtils.getBoolSafe(context, R.bool.wide_screen);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON according to AppSettings.keepScreenOn. onResume calls it
     * every time, so a changed setting takes effect when the screen returns.
     */
    public static void setKeepScreenOn(Activity activity)
    {
        Window window = activity.getWindow();

        if (AppSettings.keepScreenOn)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Marker type that tells the menu-key copy made by dispatchKeyEvent apart from the original
     * event.
     */
    private interface MenuKeyMarker
    {

    }

    private static class MenuKeyEvent extends KeyEvent implements MenuKeyMarker
    {
        public MenuKeyEvent(KeyEvent origEvent)
        {
            super(origEvent);
        }
    }

    /**
     * Keys other than the menu key go to the normal dispatch. An out-of-memory error becomes a
     * toast and any other throwable is ignored; in either case the event is then reported as
     * handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean handled = true;
        if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_MENU)
        {
            try
            {
                handled = super.dispatchKeyEvent(event);
            }
            catch (OutOfMemoryError e)
            {
                showOutOfMemoryError();
            }
            catch (Throwable e)
            {

            }
        }
        else
        {
            // Menu key is re-dispatched once through the decor view as a marked copy
            if (event instanceof MenuKeyMarker)
            {
                // A marked copy that arrives back here is reported as not handled and is not
                // wrapped again. That ends the re-dispatch after one round.
                handled = false;
            }
            else
            {
                try
                {
                    // The original menu key is wrapped once and sent through the decor view. The
                    // original event reports true whatever the decor view returned.
                    event = new MenuKeyEvent(event);
                    Window window = getWindow();
                    View view = window.getDecorView();
                    view.dispatchKeyEvent(event);
                }
                catch (OutOfMemoryError e)
                {
                    showOutOfMemoryError();
                }
                catch (Throwable e)
                {

                }
            }
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        try
        {
            return super.dispatchKeyShortcutEvent(event);
        }
        catch (OutOfMemoryError e)
        {
            showOutOfMemoryError();
        }
        catch (Throwable e)
        {

        }

        // Reached only after an error was caught. The event is reported as consumed.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Every touch is passed to TouchTracker before normal dispatch, including one whose
        // dispatch later fails.
        TouchTracker.track(event);

        try
        {
            return super.dispatchTouchEvent(event);
        }
        catch (OutOfMemoryError e)
        {
            showOutOfMemoryError();
        }
        catch (Throwable e)
        {

        }

        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        try
        {
            return super.dispatchTrackballEvent(event);
        }
        catch (OutOfMemoryError e)
        {
            showOutOfMemoryError();
        }
        catch (Throwable e)
        {

        }

        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        try
        {
            return super.dispatchGenericMotionEvent(event);
        }
        catch (OutOfMemoryError e)
        {
            showOutOfMemoryError();
        }
        catch (Throwable e)
        {

        }

        return true;
    }

    /**
     * Result by SDK level: below 11, never; from 11 to 13, always; from 14, when the device has no
     * permanent menu key or the screen is wide or high. Example: an SDK 21 phone with a hardware
     * menu key and neither flag gives -1, so the method returns false from then on.
     */
    public static boolean shouldShowOverflowMenu(Context context)
    {
        if (menuKeyState == 0)
        {
            menuKeyState = (Build.VERSION.SDK_INT >= 11 && (Build.VERSION.SDK_INT < 14 || !ViewConfiguration.get(context).hasPermanentMenuKey() || isWideScreen(context)
                    || isHighScreen(context))) ? 1 : -1;
        }

        return menuKeyState > 0;
    }

    public static <T extends Context & MainView> void setViewsVisible(final T context, View msgView, View fatalView, boolean msg, boolean fatal, int msgRes, int fatalRes)
    {
        setViewPairVisible(context, true, msgView, fatalView, msg, fatal, msgRes, fatalRes);
    }

    public static <T extends Context & MainView> void setViewPairVisible(final T context, boolean animated, View msgView, View fatalView, boolean msg, boolean fatal, int msgRes, int fatalRes)
    {
        // The fatal view wins. With msg and fatal both true, the message view is hidden and only
        // the fatal view shows.
        bindMessageView(context, animated, msgView, msg && !fatal, msgRes);
        bindMessageView(context, animated, fatalView, fatal, fatalRes);
    }

    /**
     * Shows or hides a status label. A shown label gets a hardware layer and a one-time click
     * listener that opens a dialog with the text of resId. If animation is requested and enabled,
     * it also gets an endless pulsing fade. Hiding clears the animation and sets the view to GONE.
     */
    public static <T extends Context & MainView> void bindMessageView(final T context, boolean animate, View label, boolean show, final int resId)
    {
        if (label != null)
        {
            int visibility = label.getVisibility();
            if (show)
            {
                if (Build.VERSION.SDK_INT >= 11 && label.getLayerType() != View.LAYER_TYPE_HARDWARE)
                {
                    label.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                // The view tags itself under holderTag once the listener is set. The listener is
                // therefore installed only on the first show and keeps the resId from that call.
                if (label.getTag(R.attr.holderTag) == null)
                {
                    label.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            DialogParams item;

                            item = new DialogParams();
                            item.negativeText = context.getString(resId);

                            context.showItem(item);
                        }
                    });

                    label.setTag(R.attr.holderTag, label);
                }

                if (label.getVisibility() != View.VISIBLE)
                {
                    label.setVisibility(View.VISIBLE);
                }

                if (animate && AppSettings.compatAnimation)
                {
                    // An animation already running on the label is left alone, so repeated calls
                    // don't restart the pulse.
                    if (label.getAnimation() == null)
                    {
                        final Animation animation = new AlphaAnimation(0, 1);
                        animation.setInterpolator(new PulseInterpolator(3000));
                        animation.setDuration(3000);
                        animation.setRepeatCount(-1);
                        animation.setRepeatMode(-1);

                        label.startAnimation(animation);
                    }
                }
                else
                {
                    // Without animation, any earlier pulse is cleared and the view is reset, so it
                    // is not left partly faded.
                    ViewUtils.clearAnimation(label);
                    ViewUtils.reset(label);
                }
            }
            else if (visibility != View.GONE)
            {
                ViewUtils.clearAnimation(label);
                label.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Column count from resources, or 2 if the integer can't be read.
     */
    protected int getListColumns()
    {
        int columns = 2;

        try
        {
            columns = getResources().getInteger(R.integer.lists_grid_view_columns);
        }
        catch (Throwable e)
        {

        }

        return columns;
    }

    /**
     * Interpolator for the label pulse. Over one period it fades in to full, holds, fades out to
     * zero, holds, and starts rising again. The values come from a table shared by all instances
     * that use the same period.
     */
    private static class PulseInterpolator implements Interpolator
    {
        private final int period;

        /**
         * Period and table are static. Creating an instance with a new positive period rebuilds
         * the table, and instances of an older period then compute their values directly.
         */
        private static int cachedPeriod;
        private static float[] lookupTable = {1.0f};

        public PulseInterpolator(int period)
        {
            this.period = period;

            if (period > 0 && period != cachedPeriod)
            {
                // The table has period * 0.12 entries; for the 3000 used above, that is 360
                // samples of one cycle.
                cachedPeriod = period;

                // Cache
                final float[] table = lookupTable = new float[(int) (period * 0.12f)];
                final int length = table.length;

                for (int i = 0, time = 0; i < length; i++, time++)
                {
                    table[i] = pulse((float) time / length);
                }
            }
        }

        /**
         * Maps x to an eased value. delta, the fractional part of x + 0.25, selects a phase from 0
         * to 2, and the output is 0.5 + 0.5 * sin(pi * phase). Phase 0.5 gives 1 and phase 1.5
         * gives 0; these are held for delta 0.2 to 0.3 and 0.7 to 0.8. Example: x = 0 gives delta
         * 0.25, phase 0.5 and output 1; x = 0.5 gives delta 0.75, phase 1.5 and output 0.
         */
        private static float pulse(float x)
        {
            float delta = (float) (x + .25f - Math.floor(x + .25f));

            return (float) (.5f + .5f * Math.sin(Math.PI * ((delta < .2f) ? (delta * 2.5f)
                    : (delta <= .3f) ? (.5f) : (delta < .7f) ? (.5f + (delta - .3f) * 2.5f) : (delta > .8f) ? (1.5f + (delta - .8f) * 2.5f) : (1.5f))));
        }

        @Override
        public float getInterpolation(float x)
        {
            // Table lookup that wraps with modulo. x = 1.0 maps to index 360 % 360 = 0, the same
            // sample as x = 0, so each repeat starts where the last one ended.
            if (period == cachedPeriod)
            {
                final float[] table = lookupTable;
                return table[((int) (table.length * x)) % table.length];
            }
            else
            {
                return pulse(x);
            }
        }
    }

    /**
     * Helpers
     */

    public static String[] resolveStrings(Resources resources, List<Integer> ids)
    {
        // One string per id, in the same order. A missing resource id throws from
        // Resources.getString.
        final String[] strings = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++)
        {
            strings[i] = resources.getString(ids.get(i));
        }

        return strings;
    }

    public static String[] resolveStrings(Resources resources, int[] ids)
    {
        final String[] strings = new String[ids.length];

        for (int i = 0; i < ids.length; i++)
        {
            strings[i] = resources.getString(ids[i]);
        }

        return strings;
    }

    /**
     * Starts an activity for the given action in a new task, clearing that task on API 11 and
     * above. It returns false and shows a toast when the activity can't start. showLocationAlert
     * uses the result to decide whether to queue its dialog again.
     */
    private boolean showMessage(String intent)
    {
        boolean result = false;

        try
        {
            Intent callIntent = new Intent(intent);

            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= 11)
            {
                callIntent.addFlags(/* Intent.FLAG_ACTIVITY_CLEAR_TASK */ 0x00008000);
            }

            startActivity(callIntent);

            result = true;
        }
        catch (OutOfMemoryError e)
        {
            ToastUtils.showToast(this, getString(R.string.NotEnoughMemory), false);
        }
        catch (Throwable e)
        {
            ToastUtils.showToast(this, getString(R.string.ErrorTryAgain), false);
        }

        return result;
    }

    /**
     * From API 11 the activity itself is returned. Below that, a wrapper with the dialog style is
     * built once and reused.
     */
    public Context getDialogContext()
    {
        Context context = this;

        if (Build.VERSION.SDK_INT < 11)
        {
            context = themedContext;
            if (context == null)
            {
                context = new ContextThemeWrapper(this, R.style.TaximaximDialog);
                themedContext = context;
            }
        }

        return context;
    }

    /**
     * With no controller yet, it binds to the service, and the result arrives later through
     * onServiceConnected. With a controller, it registers again at once. Binding and unbinding
     * both use the application context, which unbindService needs to match the binding. Any
     * failure finishes the activity and returns false.
     */
    protected boolean connectDriverService()
    {
        boolean result = true;

        try
        {
            AppController controller = this.driverService;
            if (controller == null)
            {
                getApplicationContext().bindService(new Intent(this, DriverService.serviceClass), this, Context.BIND_AUTO_CREATE);
            }
            else
            {
                attachService(controller);
            }
        }
        catch (Throwable e)
        {
            finish();
            result = false;
        }

        return result;
    }

    /**
     * If the intent carries a "launch" class, starts that activity with CLEAR_TOP. The extra is
     * removed first, so a later look at the same intent does not launch it twice.
     */
    protected void handleLaunchExtra(Intent intent)
    {
        if (intent != null && intent.hasExtra("launch"))
        {
            @SuppressWarnings("unchecked") Class<? extends Activity> activityClass = (Class<? extends Activity>) intent.getSerializableExtra("launch");
            intent.removeExtra("launch");

            Intent launchIntent = new Intent(this, activityClass);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startIntentSafely(launchIntent);
        }
    }

    /**
     * The title setters store text or a resource id, plus the raw flag, so refresh can apply the
     * title again later. Only one of text and id is kept; the other is reset to null or 0.
     */
    protected void setTitleResource(int titleResId)
    {
        this.titleText = null;
        this.titleResId = titleResId;
        this.titleRaw = false;

        if (actionBar != null)
        {
            actionBar.setTitleWithStatus(titleResId);
        }
    }

    protected void setTitleText(String titleText)
    {
        this.titleText = titleText;
        this.titleResId = 0;
        this.titleRaw = false;

        if (actionBar != null)
        {
            actionBar.setTitle(titleText);
        }
    }

    protected void setSubTitleText(String subtitleText)
    {
        if (actionBar != null)
        {
            actionBar.setSubTitle(subtitleText);
        }
    }

    protected void setRawTitleResource(int rawTitleResId)
    {
        this.titleText = null;
        this.titleResId = rawTitleResId;
        this.titleRaw = true;

        if (actionBar != null)
        {
            actionBar.setTitleRaw(rawTitleResId);
        }
    }

    protected void setRawTitleText(String rawTitleText)
    {
        this.titleText = rawTitleText;
        this.titleResId = 0;
        this.titleRaw = true;

        if (actionBar != null)
        {
            actionBar.setTitleIfChanged(rawTitleText);
        }
    }

    /**
     * Starts an activity and returns whether it started. A failure shows a memory or retry toast
     * instead of throwing.
     */
    protected boolean startIntentSafely(Intent intent)
    {
        boolean result = false;

        try
        {
            startActivity(intent);

            result = true;
        }
        catch (OutOfMemoryError e)
        {
            ToastUtils.showToast(this, R.string.NotEnoughMemory, false);
        }
        catch (Throwable t)
        {
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
        }

        return result;
    }

    protected boolean setLayoutResource(int layoutResId)
    {
        return setLayoutSafely(layoutResId, true);
    }

    /**
     * The loop body runs once, and break leaves after a single attempt. On failure, a fatal call
     * finishes the activity, every failure shows the retry toast, and contentReady ends false.
     */
    protected boolean setLayoutSafely(int layoutResId, boolean fatal)
    {
        boolean set = false;

        for (;;)
        {
            try
            {
                setContentView(layoutResId);

                set = true;

                contentReady = true;
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                set = false;
                showOutOfMemoryError();

            }
            catch (Throwable e)
            {
                e.printStackTrace();
                set = false;
            }

            break;
        }

        if (!set)
        {
            if (fatal)
            {
                finish();
            }

            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);

            contentReady = false;
        }

        return set;
    }

    /**
     * Memory counts as low when available memory is at most twice the system threshold and also at
     * most 20971520 bytes. Example: threshold 67108864 with 15728640 available gives false.
     * 31457280 available meets the first condition but not the second, so the result is true.
     * Missing memory info counts as enough.
     */
    protected boolean hasEnoughMemory()
    {
        boolean has = true;

        for (;;)
        {
            ActivityManager.MemoryInfo info = CellUtils.getMemoryInfo(this);
            if (info != null)
            {
                if (info.availMem <= info.threshold * 2 && info.availMem <= 20971520L)
                {
                    has = false;
                }
            }

            break;
        }

        return has;
    }

    /**
     * UI
     */

    public void finishActivity()
    {
        finish();
    }

    /**
     * Marks the app uninitialized, saves TrackingStore and stops the driver service. It then
     * starts the package's main activity in a new or reordered task and finishes this one.
     * initialize calls it when an activity is created before the app has finished initializing.
     */
    protected void restartApplication()
    {
        DriverApplication.initialized = false;

        TrackingStore.save(getPreferences());
        setRawTitleText("");

        try
        {
            // isAppClosing is reset only when stopService did not throw.
            stopService(new Intent(this, DriverService.serviceClass));
            DriverApplication.isAppClosing = false;

        }
        catch (Throwable e)
        {

        }

        Intent intent;

        intent = new Intent(Intent.ACTION_MAIN);

        intent.setPackage(this.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (Build.VERSION.SDK_INT >= 11)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        }
        startIntentSafely(intent);

        finish();
    }

    /**
     * Picks the offline map files for the current city and stores them as the day and night
     * sources. It returns true and sets mapChecked when a file is found. With online maps enabled,
     * it returns false without changing any setting. With no matching file, it clears the offline
     * map and returns false.
     */
    public boolean loadMapFile()
    {
        boolean load = false;

        loop:
        {
            if (AppSettings.useOnlineMapsSource)
            {
                break loop;
            }

            MapFileScanner scanner = new MapFileScanner();
            List<MapFileRecord> records = scanner.loadMapFiles();

            // Records are keyed by file name. A later record with the same name replaces an
            // earlier one, and null records are skipped.
            Map<String, MapFileRecord> map = new HashMap<>(records == null ? 0 : records.size());

            if (records != null)
            {
                int count = records.size();
                if (count > 0)
                {
                    for (int i = 0; i < count; i++)
                    {
                        MapFileRecord record = records.get(i);
                        if (record != null)
                        {
                            map.put(record.fileName, record);
                        }
                    }
                }
            }

            if (map != null)
            {
                SharedPreferences preferences = getPreferences();
                // The city id comes from the "cityid" preference if present, otherwise from
                // TrackingStore.cityId. Example: id 42 looks for "42.mbtiles" and for the night
                // name that MapFileRecord.toNightFileName gives for it.
                String name = (preferences.contains("cityid") ? preferences.getString("cityid", "") : String.valueOf(TrackingStore.cityId)) + ".mbtiles";

                MapFileRecord record = map.get(name);
                MapFileRecord metaRecord = map.get(MapFileRecord.toNightFileName(name));

                // With both files, each source gets its own file. With only one, that file serves
                // as both the day and the night map.
                if (record != null && metaRecord != null)
                {
                    AppSettings.setOfflineMapsSource(this, record.getFileName(), record.name);
                    AppSettings.setNightMapsSource(this, metaRecord.getFileName(), metaRecord.name);

                    TrackingStore.mapChecked = true;
                    load = true;
                    break loop;
                }
                else if (record != null && metaRecord == null)
                {
                    AppSettings.setOfflineMapsSource(this, record.getFileName(), record.name);
                    AppSettings.setNightMapsSource(this, record.getFileName(), record.name);

                    TrackingStore.mapChecked = true;
                    load = true;
                    break loop;
                }
                else if (record == null && metaRecord != null)
                {
                    AppSettings.setOfflineMapsSource(this, metaRecord.getFileName(), metaRecord.name);
                    AppSettings.setNightMapsSource(this, metaRecord.getFileName(), metaRecord.name);

                    TrackingStore.mapChecked = true;
                    load = true;
                    break loop;
                }
            }

            // Reached only when neither file matched.
            AppSettings.setOfflineMap(this, null);
        }


        return load;
    }

    public void onMapLoaded()
    {
    }

    @Override
    public void showMessage(int resId)
    {
    }

    @Override
    public void openMap()
    {
    }

    @Override
    public void onPhotoUploadsFinished()
    {
    }

    /**
     * Finishes with result code -2, which differs from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    @Override
    public void quitApp()
    {
        setResult(-2);
        finish();
    }

    /**
     * Starts CancelOrderActivity.
     */
    @Override
    public void hideLoading()
    {
        startIntentSafely(new Intent(this, CancelOrderActivity.class));
    }

    public void showOutOfMemoryError()
    {
        ToastUtils.showToast(this, getString(R.string.NotEnoughMemory), false);
    }

    public void showStartFailureDialog()
    {
        // Replaces every queued dialog with a single start-failure dialog. One listener finishes
        // this activity, the other ends it through quitApp() with result -2.
        clearDialogs();

        DialogParams item = new DialogParams();

        item.negativeText = getString(R.string.CanNotStartApplication);
        item.neutralText = getString(R.string.Restart).toUpperCase();
        item.positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finishActivity();
            }
        };
        item.hint = getString(R.string.Close).toUpperCase();
        item.neutralListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                quitApp();
            }
        };

        showItem(item);
    }

    /**
     * Shows or hides the action bar's progress indicator.
     */
    public void setProgressVisible(boolean visible)
    {
        PriravikActionBar actionBar = this.actionBar;
        // Works on a local copy of the field. It does nothing before onPostCreate finds the bar or
        // after onDestroy clears it.
        if (actionBar != null)
        {
            actionBar.setProgressVisibility(visible);
        }
    }

    @Override
    public void showDragError()
    {
    }

    @Override
    public void finishWithError()
    {
        // Shows the generic error and finishes, at most once (errorShown).
        if (!errorShown)
        {
            errorShown = true;
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
        }
    }

    @Override
    public void hideKeyboard()
    {
    }

    /**
     * Runs the same steps as the drive button, but with no view to disable and re-enable.
     */
    @Override
    public void driveOrder()
    {
        drive(null);
    }

    @Override
    public void showEmpty()
    {
    }

    @Override
    public void showRetry()
    {
    }

    /**
     * Only status 2 is handled, and only while offline maps are in use. The dialog names the
     * downloaded file. Its positive button reloads the map file and calls onMapLoaded if that
     * succeeds.
     */
    @Override
    public void onMapDownloadStatus(Intent intent)
    {
        final String file = intent.getStringExtra("DISPLAY_NAME_MAP");
        final int event = intent.getIntExtra("STATUS", 0);

        switch (event)
        {
            case 2:
                if (!AppSettings.useOnlineMapsSource)
                {
                    DialogParams item = new DialogParams();

                    Resources resources = getResources();

                    item.negativeText = resources.getString(R.string.FileIsDownloaded, file);
                    item.neutralText = resources.getString(R.string.ReplaceMapsFile);
                    item.positiveListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            boolean load;

                            load = loadMapFile();

                            if (load)
                            {
                                onMapLoaded();
                            }
                        }
                    };

                    item.hint = resources.getString(R.string.CancelCaps);

                    showItem(item);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Lets dialog helpers register the dialog they opened, so dismissCurrentDialog and dialogTask
     * can see it.
     */
    @Override
    public void setCurrentDialog(android.support.v7.app.AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void showStatus()
    {
    }

    @Override
    public void relaunchScreen()
    {
    }

    /**
     * Shows a location dialog when location is off (locationState 0 or below), depending on
     * gpsLevel and the alarm button setting. The dialog is queued through the controller, not
     * through showItem. Traces: level 0 without the alarm button shows nothing. Level 1 without it
     * shows a Cancel dialog. Level 2, or any level with the alarm button, shows a Quit dialog
     * whose button ends the app.
     */
    public void showLocationAlert()
    {
        AppController controller = driverService;

        final DialogParams item;

        Resources resources;

        int state = DriverApplication.locationState;
        int level = TrackingStore.gpsLevel;

        if (state <= 0)
        {
            // close decides between Quit and Cancel. It is true for gpsLevel above 1; otherwise it
            // follows the alarm button setting.
            boolean close = level > 1 ? true : AppSettings.alarmButton;

            if (close || level == 1)
            {
                resources = getResources();

                item = new DialogParams();

                // This test always passes here because state is at most 0, so the text and the
                // settings button are always set.
                if (state < 1)
                {
                    if (AppSettings.alarmButton)
                    {
                        item.negativeText = resources.getString(R.string.GPSIsReqiredForAlarmButtonMsg);
                    }
                    else
                    {
                        item.negativeText = resources.getString(R.string.GPSMustBeEnabled);
                    }

                    item.neutralText = resources.getString(R.string.AndroidSettings);

                    item.positiveListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // If the settings screen can't be opened, a copy of the same dialog is
                            // queued again so the driver still sees it.
                            if (controller != null && !showMessage("android.settings.LOCATION_SOURCE_SETTINGS"))
                            {
                                controller.enqueueItem(item.copy());
                            }
                        }
                    };
                }

                item.hint = getString(close ? R.string.Quit : R.string.Cancel);

                item.neutralListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (close)
                        {
                            quitApp();
                        }
                    }
                };

                // Queued on a later UI pass through the controller captured when this method ran.
                // With no controller, nothing is shown.
                UiThread.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (controller != null)
                        {
                            controller.enqueueItem(item);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the poll interval loaded in initialize, or 15000 before that.
     */
    @Override
    public int getStatusCode()
    {
        return pollIntervalMs;
    }

    /**
     * Dismisses the dialog on screen and empties the queue. The dismissed dialog's item is dropped
     * along with the rest.
     */
    protected void clearDialogs()
    {
        dismissCurrentDialog();
        pendingDialogs.clear();
    }

    /**
     * Dispatch
     */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        try
        {
            // Starts the Google Play services resolution screen with request code 2. A failure to
            // send the intent is only logged.
            connectionResult.startResolutionForResult(this, 2);
        }
        catch (IntentSender.SendIntentException e)
        {
            Log.e(null, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Wraps the base context in the locale from LocaleUtils before the superclass sees it.
     * Resources loaded by this activity then use that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        Locale actualLocale = LocaleUtils.resolveLocale(newBase);
        newBase = LocaleWrapper.wrap(newBase, actualLocale);

        super.attachBaseContext(newBase);
    }

    @Override
    public void onRefresh()
    {
    }

    /**
     * Shows the error dialog from Google Play services for errorCode, with request code 0.
     */
    @Override
    public void setStatus(int errorCode)
    {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, 0);

        dialog.show();
    }

    /**
     * Shares errorShown with finishWithError, so across both methods the toast appears and finish
     * runs at most once.
     */
    @Override
    public void onFatalError()
    {
        if (!errorShown)
        {
            errorShown = true;
            finish();
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
        }
    }

    @Override
    public boolean checkPermission(String permission)
    {
        return false;
    }

    @Override
    public boolean openOrderChat(String permission)
    {
        return false;
    }

    @Override
    public void onPhotoUploadProgress(Attachment order)
    {
    }

    /**
     * Starts the target screen with the extras "id" (orderId) and "order" (description). It
     * returns false when no target class is set or the start fails.
     */
    public boolean startMoneyTransfer(String orderId, String description)
    {
        Class<? extends Activity> targetClass = BaseActivity.targetActivityClass;
        boolean result = false;

        if (targetClass != null)
        {
            Intent addressIntent = new Intent(this, targetClass);
            addressIntent.putExtra("id", orderId);
            addressIntent.putExtra("order", description);

            result = startIntentSafely(addressIntent);
        }

        return result;
    }

    /**
     * Bind
     */

    @Override
    public SharedPreferences getPreferences()
    {
        // Shared preferences file "Preferences" in private mode (0). loadMapFile reads the city id
        // from it, and restartApplication saves TrackingStore into it.
        return getSharedPreferences("Preferences", 0);
    }

    /**
     * Item
     */

    @Override
    public final void showItem(DialogParams item)
    {
        // Items offered while paused are dropped, not queued.
        if (!paused)
        {
            List<DialogParams> items = pendingDialogs;
            boolean contains = false;
            int count = items.size();

            // Duplication cleaner
            for (int i = count - 1; i >= 0; i--)
            {
                // The loop walks backwards, so removing index i doesn't shift the entries still to
                // be visited.
                DialogParams value = items.get(i);

                boolean removed = false;
                // A new item with a subtitle removes every queued item that has one, so at most
                // the newest subtitled item is left.
                if (!TextUtils.isEmpty(item.subtitle) && !TextUtils.isEmpty(value.subtitle))
                {
                    items.remove(i);
                    removed = true;
                }

                // An item whose title is already queued is not added again. With buttonStyle 5,
                // the queued one is also removed and the current dialog dismissed, so no item with
                // that title remains. Example: queue [A "7", B] plus a new style-5 item "7" leaves
                // [B].
                if (!TextUtils.isEmpty(value.title) && !TextUtils.isEmpty(item.title) && value.title.equals(item.title))
                {
                    if (item.buttonStyle == 5)
                    {
                        dismissCurrentDialog();
                        if (!removed)
                        {
                            items.remove(i);
                        }
                    }

                    contains = true;
                }
            }

            // An item with buttonStyle 6 is never queued; it only triggers another dialogTask
            // pass.
            if (!contains && item.buttonStyle != 6)
            {
                items.add(item);
            }

            showNextDialog();
        }
    }

    @Override
    public final void showItems(List<DialogParams> items)
    {
        if (!paused)
        {
            // Replaces the whole queue and dismisses whatever was showing.
            clearDialogs();

            pendingDialogs.addAll(items);
            showNextDialog();
        }
    }

    @Override
    public final void onReady()
    {
        if (!this.paused)
        {
            dismissCurrentDialog();

            ListIterator<DialogParams> iterator = pendingDialogs.listIterator();

            while (iterator.hasNext())
            {
                DialogParams item = iterator.next();

                // Every queued message dialog (buttonStyle 4) is dropped before the next pass.
                if (item.buttonStyle == 4)
                {
                    iterator.remove();
                }
            }

            showNextDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
                switch (resultCode)
                {
                    case RESULT_OK:
                        // Request code 1. RESULT_OK turns location on and starts updates;
                        // RESULT_CANCELED turns it off and stops them. Any other result code
                        // leaves the state unchanged. showLocationAlert runs in all three cases
                        // and shows nothing if location is now on.
                        DriverApplication.locationState = 1;
                        DriverApplication.startLocationUpdates();
                        break;

                    case RESULT_CANCELED:
                        DriverApplication.locationState = 0;
                        DriverApplication.stopLocationUpdates();
                        break;

                    default:
                        break;
                }

                showLocationAlert();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // destroyed is set and helpers are cancelled first. Helper callbacks that check destroyed
        // then return without touching this activity.
        destroyed = true;
        cancelHelpers();

        super.onDestroy();

        AppController controller = this.driverService;
        if (controller != null)
        {
            detachService(controller);
            this.driverService = null;
        }

        try
        {
            // Unbinding a connection that was never bound throws IllegalArgumentException, which
            // is ignored here.
            getApplicationContext().unbindService(this);
        }
        catch (Throwable t)
        {

        }

        PriravikActionBar actionBar = this.actionBar;
        if (actionBar != null)
        {
            actionBar.removeAllActions();
            actionBar.clearHomeAction();
            this.actionBar = null;
        }

        themedContext = null;
    }

    @Override
    protected void onPause()
    {
        // paused is set before anything else, so showItem rejects new items from this point on.
        this.paused = true;
        super.onPause();

        // Queued dialogs are dropped on pause and are not restored on resume.
        clearDialogs();

        PriravikActionBar actionBar = this.actionBar;
        if (actionBar != null && !isFinishing())
        {
            actionBar.setTitleMarquee(false);
        }

        closeOptionsMenu();

        // Without stayRegistered, the controller stops reaching this activity until onResume
        // registers it again.
        if (!this.stayRegistered && this.driverService != null)
        {
            detachService(this.driverService);
        }
    }

    @Override
    protected void onResume()
    {
        this.paused = false;
        super.onResume();

        setKeepScreenOn(this);
        // Binds on the first resume. On later resumes it registers again with the existing
        // controller and refreshes.
        connectDriverService();

        PriravikActionBar actionBar = this.actionBar;
        if (actionBar != null)
        {
            actionBar.setTitleMarquee(true);
        }
    }

    /**
     * A back press with no repeat runs onBackPressed and is reported as handled. Repeats from a
     * held key, and all other keys, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackPressed();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Handles a "launch" extra on an intent delivered to an existing instance.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        handleLaunchExtra(intent);
    }

    /**
     * Runs super.onCreate exactly once on every path. With allowRelaunch, an internal start
     * finishes at once and an uninitialized app is restarted. Otherwise the theme is applied
     * before super.onCreate and any "launch" extra is handled. Example:
     * DriverApplication.initialized false with mustRelaunch true restarts the app and skips the
     * rest.
     */
    protected void initialize(Bundle savedInstanceState, boolean allowRelaunch)
    {
        if (allowRelaunch)
        {
            if (DriverApplication.isInternalStart)
            {
                // super.onCreate has to run before finish, because the platform requires it even
                // for an activity that closes at once.
                super.onCreate(savedInstanceState);
                finish();
                return;
            }

            if (mustRelaunch)
            {
                if (!DriverApplication.initialized)
                {
                    super.onCreate(savedInstanceState);
                    restartApplication();
                    return;
                }
            }

            applyWindowTheme(this, isWindowThemed());
            handleLaunchExtra(getIntent());
        }

        super.onCreate(savedInstanceState);

        if (allowRelaunch)
        {
            pollIntervalMs = TrackingStore.getPollInterval();

            // Restored only from a saved state, so a fresh start leaves stayRegistered false.
            stayRegistered = savedInstanceState != null && savedInstanceState.getBoolean("stay_registered", false);
        }

        destroyed = false;
    }

    /**
     * initialize calls super.onCreate on every path, which is why the missing-super lint check is
     * suppressed.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState)
    {
        initialize(savedInstanceState, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
        }
        catch (Throwable t)
        {

        }

        // Only a true value is saved. A missing key restores as false.
        if (stayRegistered)
        {
            outState.putBoolean("stay_registered", true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        try
        {
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch (Throwable t)
        {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
     * The action bar is looked up here, after subclasses have set their content in onCreate. A
     * lookup or cast error is ignored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        try
        {
            this.actionBar = (PriravikActionBar) this.findViewById(R.id.actionbar);

            if (actionBarEnabled)
            {
                if (this.actionBar != null)
                {
                    this.actionBar.configureTitleViews();
                }
            }
        }
        catch (Throwable t)
        {

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = true;

        return result;
    }

    @Override
    public View onCreatePanelView(int featureId)
    {
        // Returns null, so no panel view is built, when hasEnoughMemory reports low memory.
        return hasEnoughMemory() ? super.onCreatePanelView(featureId) : null;
    }

    protected void detachService(AppController service)
    {
        service.unregisterComponent(this);
    }

    /**
     * Records the screen in the analytics tracker, registers with the controller and asks it to
     * refresh. It runs on connect and on each resume while connected.
     */
    protected void attachService(AppController service)
    {
        DriverApplication.analyticsTracker.trackActivity(this);

        service.registerComponent(this);
        service.refresh();
    }

    @Override
    public void showNextDialog()
    {
        // Posts dialogTask on the UI thread, which shows the next queued dialog if none is
        // showing. Each call adds one more post.
        UiThread.post(this.dialogTask);
    }

    @Override
    public void dismissCurrentDialog()
    {
        android.support.v7.app.AlertDialog dialog = this.dialog;
        if (dialog != null)
        {
            DialogHelper.dismiss(dialog);
            this.dialog = null;
        }
    }

    /**
     * Interface
     */

    @Override
    public boolean isConnected()
    {
        return false;
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public boolean isPaused()
    {
        return paused;
    }

    @Override
    public boolean isDestroyed()
    {
        return destroyed;
    }

    @Override
    public void loadCityMap()
    {
        // Shows a file-not-found dialog when loadMapFile fails. mapChecked is set to true in both
        // cases.
        if (!loadMapFile())
        {
            DialogParams item = new DialogParams();
            item.negativeText = getResources().getString(R.string.FileThisCityNotFound);
            showItem(item);
        }

        TrackingStore.mapChecked = true;
    }

    @Override
    public void refresh()
    {
        PriravikActionBar actionBar = this.actionBar;
        if (actionBar != null)
        {
            // Stored text wins over a resource id. Raw titles go through the setters that check
            // for a change, the others through setTitleWithStatus. With neither set, the bar keeps
            // its current title.
            if (titleText != null)
            {
                if (titleRaw)
                {
                    actionBar.setTitleIfChanged(this.titleText);
                }
                else
                {
                    actionBar.setTitleWithStatus(this.titleText);
                }
            }
            else if (titleResId != 0)
            {
                if (titleRaw)
                {
                    actionBar.setTitleIfChangedRes(this.titleResId);
                }
                else
                {
                    actionBar.setTitleWithStatus(this.titleResId);
                }
            }
        }
    }

    @Override
    public Context getAppContext()
    {
        return this;
    }

    /**
     * Cancels each helper that is still reachable and drops the whole list. Helpers attached later
     * go into a new list.
     */
    protected void cancelHelpers()
    {
        List<WeakReference<DriverHelper>> helpers = this.helpers;
        int count = helpers == null ? 0 : helpers.size();
        if (count > 0)
        {
            // Cancel all previously attached helpers
            for (WeakReference<DriverHelper> reference : helpers)
            {
                if (reference != null)
                {
                    DriverHelper helper = reference.get();
                    if (helper != null)
                    {
                        helper.cancel();
                    }
                }
            }
        }

        this.helpers = null;
    }

    /**
     * Creates the list on first use.
     */
    private List<WeakReference<DriverHelper>> helperList()
    {
        List<WeakReference<DriverHelper>> references = this.helpers;
        if (references == null)
        {
            this.helpers = references = new ArrayList<WeakReference<DriverHelper>>(1);
        }

        return references;
    }

    public void attachHelper(DriverHelper helper)
    {
        helperList().add(new WeakReference<>(helper));
    }

    /**
     * Scans from the newest entry and removes cleared references it passes on the way. It stops at
     * the first entry holding helper. Example: detaching a from [a, cleared, b] keeps b, removes
     * the cleared entry, then removes a, leaving [b].
     */
    public void detachHelper(DriverHelper helper)
    {
        List<WeakReference<DriverHelper>> references = this.helpers;
        int count = references == null ? 0 : references.size();
        if (count > 0)
        {
            // Detach previously attached helpers
            ListIterator<WeakReference<DriverHelper>> iterator = references.listIterator(references.size());
            while (iterator.hasPrevious())
            {
                WeakReference<DriverHelper> reference = iterator.previous();
                if (reference != null)
                {
                    DriverHelper value = reference.get();
                    if (value == helper)
                    {
                        iterator.remove();
                        return;
                    }

                    if (value == null)
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public AppController getController()
    {
        return driverService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        AppController controller;

        // The binder has to implement AppController.ControllerProvider, or the cast throws.
        controller = ((AppController.ControllerProvider) service).getController();

        driverService = controller;

        // While paused, the controller is kept but not registered. onResume then registers it
        // through connectDriverService.
        if (!paused || stayRegistered)
        {
            attachService(controller);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Clears the reference only; registration is not undone here.
        driverService = null;
    }


    /**
     * Call
     */

    protected class ClientCallListener implements View.OnClickListener
    {
        private String clientPhone;
        private String altPhone;

        public ClientCallListener(String phoneNumber, String alternativePhone)
        {
            this.clientPhone = phoneNumber;
            this.altPhone = alternativePhone;
        }

        /**
         * Asks for confirmation first. On yes, it calls the client through the server when there
         * is no alternative number, or opens the dialer with the alternative number when there is
         * one.
         */
        @Override
        public void onClick(View v)
        {
            DialogParams item;

            Resources resources = getResources();

            item = new DialogParams();

            item.negativeText = resources.getString(R.string.CallClientQst);
            item.neutralText = resources.getString(R.string.Yes);

            item.positiveListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (TextUtils.isEmpty(ClientCallListener.this.altPhone))
                    {
                        callClient(clientPhone);
                    }
                    else
                    {
                        dialNumber(altPhone);
                    }
                }
            };

            item.hint = resources.getString(R.string.No);

            showItem(item);
        }
    }

    /**
     * The progress indicator stays on until the server replies to the call request.
     */
    protected void callClient(String phoneNumber)
    {
        setProgressVisible(true);

        new MessageHelper(this)
        {
            @Override
            protected void onResult(String response, RequestState state)
            {
                super.onResult(response, state);

                setProgressVisible(false);
            }
        }.requestCall(phoneNumber, false);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the driver still places the
     * call. With no dialer app, a toast is shown.
     */
    protected void dialNumber(String phoneNumber)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
        }
        catch (ActivityNotFoundException activityException)
        {
            ToastUtils.showToast(this, R.string.CannotInitiateCall, false);
        }
    }

    /**
     * Starts the drive step for the current order; without a driver code it only shows a toast.
     * During a mission pause it works out the unpaid wait. If that wait is at least 60 seconds and
     * errorMessage is "1", it asks whether to include paid waiting. In every other case it sends
     * drive directly and may offer paid waiting from the reply.
     */
    public void drive(View view)
    {
        if (TextUtils.isEmpty(TrackingStore.driverCode) || "0".equals(TrackingStore.driverCode))
        {
            ToastUtils.showToast(this, R.string.ThisOrderIsAlreadyCanceled, false);
        }
        else
        {
            // The button is disabled here, and each branch below enables it again.
            ViewUtils.setEnabled(view, false);

            long seconds = 0;

            // Handle mission pause
            if ("MISSION_PAUSE_1".equals(TrackingStore.stateText))
            {
                // now is server time in seconds. With idleTime unset, the pause start is taken as
                // elapsedTime + 600, or as no wait at all if elapsedTime is also 0. Example:
                // idleTime 0, elapsedTime 1000 and server time 1700 give a start of 1600 and
                // seconds = 100.
                long now = TrackingStore.getServerTimeSeconds(), time = TrackingStore.idleTime, duration = TrackingStore.elapsedTime;
                if (time == 0)
                {
                    if (duration == 0)
                    {
                        time = 0;
                    }
                    else
                    {
                        time = duration + 600L;
                    }
                }

                // A zero time, or a start later than now, leaves seconds at 0.
                if (now != 0 && time != 0 && now >= time)
                {
                    seconds = (now - time);
                }
            }

            if (seconds >= 60 && "1".equals(TrackingStore.errorMessage))
            {
                final RefreshMessageHelper helper = new RefreshMessageHelper(this)
                {
                    @Override
                    protected void onResult(String response, RequestState state)
                    {
                        pendingDrive = false;
                        // The helper clears its own flag and recomputes, so the indicator stays on
                        // while a paid-wait or refresh request is still running.
                        setProgressVisible(isRequestPending());

                        detachHelper(this);

                        super.onResult(response, state);
                    }
                };

                DialogParams item = new DialogParams();

                item.positiveText = getString(R.string.DriveExcl);
                // The minutes shown are rounded up: 100 seconds gives ceil(1.67) = 2.
                item.negativeText = getString(R.string.IncludePaidWaitQstFmt, (int) Math.ceil(seconds / 60d));
                item.neutralText = getString(R.string.Yes);
                item.hint = getString(R.string.No);

                // One button drives with paid wait flag 1 and the other drives plainly. Both use
                // the same helper, which clears pendingDrive when its reply arrives.
                item.positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        pendingDrive = true;
                        setProgressVisible(true);

                        attachHelper(helper);
                        helper.driveWithPaidWait(TrackingStore.driverCode, 1);
                    }
                };
                item.neutralListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        pendingDrive = true;
                        setProgressVisible(true);

                        attachHelper(helper);
                        helper.drive(TrackingStore.driverCode);
                    }
                };

                showItem(item);

                // The view is enabled again as soon as the question is queued, not after the
                // request.
                ViewUtils.setEnabled(view, true);
            }
            else
            {
                pendingDrive = true;
                setProgressVisible(true);

                final long waitSeconds = seconds;

                new DriverHelper<String>(this, String.class)
                {
                    {
                        // The helper registers itself in its instance initializer, so onDestroy
                        // can cancel it while the request is in flight.
                        attachHelper(this);
                    }

                    @Override
                    protected void onResult(String response, RequestState state)
                    {
                        // After destroy, the reply is ignored and the view is left as it is.
                        if (destroyed)
                        {
                            return;
                        }

                        detachHelper(this);

                        pendingDrive = false;
                        setProgressVisible(isRequestPending());

                        ViewUtils.setEnabled(view, true);

                        if (!state.isLoaded || response == null)
                        {
                            showError(state);
                            showNextDialog();
                        }
                        else
                        {
                            final String keyword = "ORDWAIT#";

                            int index = response.indexOf(keyword);

                            // Without the "ORDWAIT#" marker, the reply is shown as a toast when
                            // the wait was under 60 seconds or isFirstFix is false. Otherwise a
                            // paid-wait dialog may follow.
                            if (index < 0 && (waitSeconds < 60 || !TrackingStore.isFirstFix))
                            {
                                ToastUtils.showToast(BaseActivity.this, response, false);
                                showNextDialog();
                            }
                            else
                            {
                                boolean anyPayedTime = index >= 0;
                                String text = null;

                                if (anyPayedTime)
                                {
                                    // A marker at the very end of the reply carries no value.
                                    anyPayedTime = index + keyword.length() < response.length();
                                }

                                if (anyPayedTime)
                                {
                                    String data = response.substring(index + keyword.length()).trim();

                                    // The text after the marker, trimmed, is the paid-wait amount
                                    // unless it is empty or "0". Example: "OK ORDWAIT# 5" gives
                                    // "5".
                                    if (!TextUtils.isEmpty(data) && !"0".equals(data))
                                    {
                                        text = data;
                                    }
                                }

                                // With no amount from the server, the locally measured wait is
                                // used, but only when it reaches 60 seconds. Example: 130 seconds
                                // becomes "3".
                                if (text == null && waitSeconds < 60)
                                {
                                    ToastUtils.showToast(context, R.string.OrderWaitTimeLessThanOneMinute, false);
                                }
                                else
                                {
                                    if (text == null)
                                    {
                                        text = String.valueOf((int) Math.ceil(waitSeconds / 60d));
                                    }

                                    DialogParams item = new DialogParams();

                                    item.positiveText = getString(R.string.Order);
                                    item.negativeText = getString(R.string.InfoPaidClientWaitTextFmt, text);
                                    // Accepting requests paid waiting for that amount; the other
                                    // button only enables the view again.
                                    item.positiveListener = new PaidWaitListener(text, TrackingStore.driverCode, view);
                                    item.neutralListener = new EnableViewListener(view);

                                    showItem(item);
                                }
                            }

                            AppController controller = driverService;

                            // While the controller reports itself active, the progress indicator
                            // is switched back on after a successful reply.
                            if (controller != null && controller.isActive())
                            {
                                setProgressVisible(true);
                            }
                        }
                    }

                }.drive(TrackingStore.driverCode);
            }
        }
    }

    /**
     * Helper for message status reports. Each instance registers itself when created and
     * unregisters on its reply, then shows any message in the reply as a toast.
     */
    private class ServerMessageHelper extends DriverHelper<ResultMessage>
    {
        ServerMessageHelper()
        {
            super(BaseActivity.this, ResultMessage.class);
            attachHelper(this);
        }

        @Override
        protected void onResult(ResultMessage response, RequestState state)
        {
            if (destroyed)
            {
                return;
            }

            detachHelper(this);

            super.onResult(response, state);

            if (response != null && !TextUtils.isEmpty(response.message))
            {
                ToastUtils.showToast(context, response.message, true);
            }
        }
    }

    /**
     * Dialog listeners that only move the queue on to the next dialog.
     */
    protected class RetryClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            showNextDialog();
        }
    }

    protected class RetryCancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            showNextDialog();
        }
    }

    public class DayNightAction implements com.markupartist.android.widget.ActionBar.Action
    {
        @Override
        public int getDrawable()
        {
            return R.drawable.ic_action_daynight;
        }

        @Override
        public void performAction(View view)
        {
            final BaseActivity context = BaseActivity.this;

            // Toggles the stored theme, then calls relaunchScreen(), which does nothing in this
            // class.
            AppSettings.toggleTheme(context);
            context.relaunchScreen();
        }
    }

    /**
     * Enables the given view again, if there is one, when its dialog button is pressed.
     */
    private static class EnableViewListener implements DialogInterface.OnClickListener
    {
        private final View view;

        private EnableViewListener(View view)
        {
            this.view = view;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (view != null)
            {
                view.setEnabled(true);
            }
        }
    }

    /**
     * Sends the paid-wait request for an order. It then passes the returned values to a refresh
     * request, with the dialog's minutes added to the wait. The progress indicator stays on
     * through both requests.
     */
    private class PaidWaitListener implements DialogInterface.OnClickListener
    {
        private final String paidWaitText;
        private final String orderId;
        private final View waitView;

        private PaidWaitListener(String paidWaitText, String orderId, View waitView)
        {
            this.paidWaitText = paidWaitText;
            this.orderId = orderId;
            this.waitView = waitView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // With no order id, nothing is sent and only the flag is cleared.
            if (TextUtils.isEmpty(orderId))
            {
                pendingWait = false;
                setProgressVisible(isRequestPending());
            }
            else
            {
                pendingWait = true;
                setProgressVisible(true);

                DriverHelper<String[]> waitHelper = new DriverHelper<String[]>(BaseActivity.this, String[].class)
                {
                    {
                        attachHelper(this);
                    }

                    @Override
                    protected void onResult(String[] response, RequestState state)
                    {
                        if (destroyed)
                        {
                            return;
                        }

                        detachHelper(this);

                        if (state.isLoaded && response != null)
                        {
                            // isFirstFix is cleared after a successful paid-wait reply, which
                            // changes which toast branch drive takes.
                            TrackingStore.isFirstFix = false;

                            int waitTime, carId, paid, workTime;
                            try
                            {
                                // Fields are read by position: 0 wait time, 1 work time, 2 car id,
                                // 3 paid. A missing or non-numeric field becomes 0, and a
                                // non-numeric paidWaitText adds nothing. Example:
                                // ["4","120","7","1"] with "3" gives wait 7, work 120, car 7 and
                                // paid 1.
                                waitTime = Integer.valueOf(response[0]);
                            }
                            catch (Throwable t)
                            {
                                waitTime = 0;
                            }
                            try
                            {
                                waitTime += Integer.valueOf(paidWaitText);
                            }
                            catch (Throwable t)
                            {

                            }
                            try
                            {
                                workTime = Integer.valueOf(response[1]);
                            }
                            catch (Throwable t)
                            {
                                workTime = 0;
                            }
                            try
                            {
                                carId = Integer.valueOf(response[2]);
                            }
                            catch (Throwable t)
                            {
                                carId = 0;
                            }
                            try
                            {
                                paid = Integer.valueOf(response[3]);
                            }
                            catch (Throwable t)
                            {
                                paid = 0;
                            }

                            // pendingMapLoad takes over from pendingWait, so isRequestPending()
                            // keeps the progress indicator on until the refresh request finishes.
                            pendingWait = false;
                            pendingMapLoad = true;
                            setProgressVisible(true);

                            RefreshMessageHelper driverHelper = new RefreshMessageHelper(BaseActivity.this)
                            {
                                @Override
                                protected void onResult(String response, RequestState state)
                                {
                                    pendingMapLoad = false;
                                    setProgressVisible(isRequestPending());

                                    detachHelper(this);

                                    super.onResult(response, state);
                                }
                            };

                            // The argument order here differs from the parse order: car id comes
                            // before work time.
                            driverHelper.setPaidWait(orderId, waitTime, carId, workTime, paid);

                            if (waitView != null)
                            {
                                waitView.setEnabled(true);
                            }
                        }
                        else
                        {
                            // On failure, this request's flag is cleared, the indicator is
                            // recomputed and the error is shown.
                            pendingWait = false;
                            setProgressVisible(isRequestPending());

                            showError(state);
                        }
                    }
                };

                waitHelper.requestPaidWait(orderId);
            }
        }
    }
}
