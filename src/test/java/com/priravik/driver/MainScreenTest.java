/*
 * Robolectric tests that drive the driver app's main screen against a test dispatch server held by
 * Session, whose State each test seeds before logging in and reads back afterwards to check what
 * the app sent. A test logs in a driver (101 or 102, the latter with order 5004), then repeatedly
 * advances the main looper so the app's state polls run, and clicks buttons, menu items and dialog
 * entries. The private helpers at the end wrap those steps: waiting for a label on the main action
 * button, opening the Actions list, building menus, locating dialogs and the completion screen.
 * setUp and tearDown bracket every test with Session.start and Session.stop. Static fields such as
 * TrackingStore, AppSettings and DriverApplication keep their values across tests in the JVM, so
 * some tests reset them before logging in.
 */
package com.priravik.driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.widgets.PriravikActionBar;
import android.widget.TextView;

import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.ui.activities.CompleteOrderActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.MoneyTransferActivity;
import com.priravik.driver.ui.activities.WebViewActivity;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dispatchserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        // the statics of an earlier log-in in this JVM (a real process starts without them)
        DriverApplication.stopped = false;
        // Paired with Session.stop in tearDown, so every test starts and ends its own session
        // around the shared statics.
        Session.start();
        // Robolectric reports no free memory; a device has plenty (the menu is not built when memory is low)
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512L << 20 is 536,870,912 bytes (512 MiB) and 64L << 20 is 67,108,864 bytes (64 MiB), so
        // available memory sits well above the threshold.
        memory.availMem = 512L << 20;
        memory.threshold = 64L << 20;
        // Installed on the shadow of the application's ActivityManager, so later getMemoryInfo
        // calls in the app read these values.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /**
     * The State object the tests seed before login and inspect afterwards for orders, drivers and
     * received requests.
     */
    private static State state() {
        return Session.server.state;
    }

    @Test
    public void tabsOpenTheirScreens() {
        MainActivity main = Session.logIn("101", "1111");
        ViewGroup tabs = main.findViewById(R.id.tabs);
        ViewGroup content = main.findViewById(R.id.content);
        // The bar must hold exactly four tabs; index 0 is already showing at login, which the
        // info_action_button lookup awaits, so the loop clicks only tabs 1 to 3.
        assertEquals(4, tabs.getChildCount());
        Session.await(() -> content.findViewById(R.id.info_action_button) != null);
        for (int i = 1; i < 4; i++) {
            View tab = tabs.getChildAt(i);
            tab.performClick();
            // The content check runs only once the clicked tab reports itself selected; the
            // container must then have at least one child.
            Session.await(tab::isSelected);
            assertTrue(content.getChildCount() > 0);
        }
    }

    @Test
    public void inPlaceThenCompleteChangeTheServersOrder() {
        MainActivity main = Session.logIn("102", "2222");
        State.Order order = state().order("5004");
        // Waiting for the order id in TrackingStore makes sure the state for order 5004 is applied
        // before the action button is pressed.
        Session.await(() -> "5004".equals(TrackingStore.orderId));  // the first state poll
        press(main, R.string.InPlaceCaps);
        // Each step presses the main action button and confirms the dialog with the same label;
        // the server's order state is awaited in between so the next label is offered.
        clickPositive(main, R.string.InPlaceCaps);
        Session.await(() -> "ARRIVED".equals(order.state));
        press(main, R.string.DriveExclCaps);
        clickPositive(main, R.string.DriveExclCaps);
        Session.await(() -> "DRIVING".equals(order.state));
        press(main, R.string.CompleteCaps);
        clickPositive(main, R.string.CompleteCaps);
        CompleteOrderActivity screen = completionScreen(main);
        ((EditText) screen.findViewById(R.id.Price)).setText("320");
        screen.findViewById(R.id.Complete).performClick();
        Session.await(() -> "COMPLETED".equals(order.state));
        // The 320 typed on the completion screen must reach the server as the order's finalPrice.
        assertEquals(320, order.finalPrice);
    }

    @Test
    public void acceptingAnAssignedFreeOrderMakesItTheDrivers() {
        MainActivity main = Session.logIn("101", "1111");
        state().assign("5001", "101");
        Session.await(() -> {
            // A second of looper time per check lets the assignment arrive through a poll; the
            // wait ends only when a showing dialog has the time1 view that accepts it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.time1) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.time1).performClick();
        State.Driver driver = state().driver("101");
        // Acceptance is checked on both sides: the driver's order id and MISSION_START state, then
        // the order's accepted flag.
        Session.await(() -> "5001".equals(driver.orderId) && "MISSION_START".equals(driver.state));
        assertTrue(state().order("5001").accepted);
    }

    @Test
    public void autoAssignMenuTogglesOnTheServer() {
        State.Driver driver = state().driver("101");
        driver.autoAssign = true;
        // pageSize is static and may hold a value from an earlier test, so it is set to 0 first;
        // the await for 1 can then pass only once this login's state, with autoAssign on, is
        // applied.
        TrackingStore.pageSize = 0;
        MainActivity main = Session.logIn("101", "1111");
        Session.await(() -> TrackingStore.pageSize == 1);
        selectAutoAssign(main);
        // Each selection flips the server flag and TrackingStore.pageSize follows it: on gives 1,
        // off gives 0.
        Session.await(() -> !driver.autoAssign && TrackingStore.pageSize == 0);
        selectAutoAssign(main);
        Session.await(() -> driver.autoAssign && TrackingStore.pageSize == 1);
    }

    @Test
    public void moneyTransferFromTheMenuMovesTheSum() {
        MainActivity main = Session.logIn("101", "1111");
        shadowOf(main).clickMenuItem(R.id.menu_transfer);
        // getNextStartedActivity takes the intent the menu click queued, and the transfer screen
        // is built from that same intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MoneyTransferActivity.class.getName(), started.getComponent().getClassName());
        MoneyTransferActivity transfer = Robolectric.buildActivity(MoneyTransferActivity.class, started).setup().get();
        ((EditText) transfer.findViewById(R.id.recipient)).setText("102");
        ((EditText) transfer.findViewById(R.id.amount)).setText("120");
        transfer.findViewById(R.id.send).performClick();
        Session.await(transfer::isFinishing);
        // After 120 is sent from driver 101 to driver 102, the server balances are expected to be
        // 380 and 170.
        assertEquals(380, state().driver("101").balance);
        assertEquals(170, state().driver("102").balance);
    }

    @Test
    public void panicFromTheMenuWarnsTheServerThenSendsTheAlarm() {
        MainActivity main = Session.logIn("101", "1111");
        shadowOf(main).clickMenuItem(R.id.menu_panic);
        Button enable = main.findViewById(R.id.info_operation_ok);
        // Both must hold at once: exactly one NotifyPreAlarm request has reached the server, and
        // the info panel's OK button is shown with the Enable label; pressing it then sends the
        // alarm.
        Session.await(() -> state().requestsOf("NotifyPreAlarm").size() == 1 && enable.isShown()
                && main.getString(R.string.EnableCaps).contentEquals(enable.getText()));
        enable.performClick();
        State.Driver driver = state().driver("101");
        // The alarm is confirmed on the server by a non-null alarm id and the panic flag set to 1.
        Session.await(() -> driver.alarmId != null && driver.panic == 1);
    }

    @Test
    public void theOrdersVoiceNotePlaysTheServersAudio() throws Exception {
        // Set before login so the first state answer already carries the audio flag.
        state().order("5004").audio = true;
        MainActivity main = Session.logIn("102", "2222");
        View panel = main.findViewById(R.id.audio_panel);
        Session.await(() -> panel.getVisibility() == View.VISIBLE);  // the state says the order has audio
        // Built the way the player is expected to request it, with the logged-in session's token,
        // so the media info registered for it matches the player's data source.
        String url = Session.server.baseUrl() + "GetOrderAudio?t=" + DriverHelper.getToken() + "&id=5004";
        // the only source this player can prepare: a second of audio
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // MediaInfo(1000, 0) gives one second of duration with no preparation delay, which is why
        // the time label can read 00:00 of 00:01.
        panel.findViewById(R.id.play_audio).performClick();
        TextView time = panel.findViewById(R.id.time_panel);
        Session.await(() -> "00:00 / 00:01".contentEquals(time.getText()));
        // A direct request to the same URL checks that the server answers with 200 and a WAV
        // content type.
        HttpURLConnection audio = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, audio.getResponseCode());
        assertEquals("audio/wav", audio.getContentType());
    }

    @Test
    public void startShiftThenStopWorkAndQuitFromTheMenu() {
        MainActivity main = Session.logIn("101", "1111");
        offers(main, R.string.StartShiftCaps); // the server's time is known: a fix is checked against it
        ((DriverApplication) main.getApplication()).onLocationChanged(fix(55.75, 37.62));
        main.findViewById(R.id.info_action_button).performClick();
        State.Driver driver = state().driver("101");
        // Pressing while the button offers StartShift moves the driver to EMPTY on the server; the
        // button then offers Relocate.
        Session.await(() -> "EMPTY".equals(driver.state));
        offers(main, R.string.RelocateCaps);
        menuItem(main, R.id.menu_stop);
        // The stop item moves the driver to IN_HOME and the button returns to StartShift; quitting
        // needs Yes in the confirmation dialog before the activity finishes.
        Session.await(() -> "IN_HOME".equals(driver.state));
        offers(main, R.string.StartShiftCaps);
        menuItem(main, R.id.menu_quit);
        clickPositive(main, R.string.Yes);
        Session.await(main::isFinishing);
    }

    @Test
    public void startShiftWithoutAFixOpensTheZoneList() {
        // lastLocation is static; clearing it removes a position left by an earlier test.
        DriverApplication.lastLocation = null;
        MainActivity main = Session.logIn("101", "1111");
        press(main, R.string.StartShiftCaps);
        // With no position, StartShift starts an activity for result with request code 202 and
        // sends no StartShift request.
        assertEquals(202, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(0, state().requestsOf("StartShift").size());
    }

    @Test
    public void pauseCallBackAndCallTheClientAfterArriving() {
        State.Order order = state().order("5004");
        // Put into ARRIVED before login so the first state answer already offers the
        // paused-mission item.
        state().setOrderState(order, "ARRIVED");
        MainActivity main = Session.logIn("102", "2222");
        pick(main, R.string.StatusMissionPause1);
        clickPositive(main, R.string.StatusMissionPause1);
        Session.await(() -> "WAITING".equals(order.state) && "MISSION_PAUSE_1".equals(state().driver("102").state));
        pick(main, R.string.Callme);
        Session.await(() -> state().callRequests.contains("callback:102"));
        pick(main, R.string.CallClient);
        // While the order has a client number, CallClient dials it locally through an ACTION_DIAL
        // intent.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals("android.intent.action.DIAL", dial.getAction());
        assertEquals("tel:+70000001004", dial.getDataString());
        order.clientPhone = ""; // no number: the server calls
        // The looper advances until a poll has brought the empty phone into TrackingStore; only
        // then does CallClient turn into a server call request for the order.
        Session.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "".equals(TrackingStore.clientPhone);
        });
        pick(main, R.string.CallClient);
        Session.await(() -> state().callRequests.contains("client:5004"));
    }

    @Test
    public void startWaitWhileDrivingStartsThePaidWait() {
        State.Order order = state().order("5004");
        state().setOrderState(order, "DRIVING");
        MainActivity main = Session.logIn("102", "2222");
        pick(main, R.string.StartWait);
        // StartWait from the Actions list turns DRIVING into PAID_WAIT, after which the main
        // button offers Drive to end it.
        Session.await(() -> "PAID_WAIT".equals(order.state));
        offers(main, R.string.DriveCaps);
    }

    @Test
    public void sideStartWaitButtonStartsAPaidWaitAgainAfterOneEnds() {
        // Static setting, set before login so the screen is built with the side buttons.
        AppSettings.changeStatusButtons = 1; // the side buttons, START WAIT among them
        State.Order order = state().order("5004");
        state().setOrderState(order, "DRIVING");
        MainActivity main = Session.logIn("102", "2222");
        Button side = main.findViewById(R.id.info_action20_button);
        // The side button counts as offering START WAIT only when visible, enabled and labelled
        // StartWaitCaps; the supplier is reused after the paid wait ends.
        BooleanSupplier startWaitOffered = () -> side.getVisibility() == View.VISIBLE && side.isEnabled()
                && main.getString(R.string.StartWaitCaps).contentEquals(side.getText());
        poll(startWaitOffered);
        side.performClick();
        Session.await(() -> "PAID_WAIT".equals(order.state));
        // During the paid wait the same side button switches to the Client label.
        poll(() -> side.getVisibility() == View.VISIBLE && main.getString(R.string.ClientCaps).contentEquals(side.getText()));
        press(main, R.string.DriveCaps); // the paid wait ends
        clickPositive(main, R.string.DriveCaps);
        Session.await(() -> "DRIVING".equals(order.state));
        // Once DRIVING is back, the side button must offer START WAIT again and start a second
        // paid wait.
        poll(startWaitOffered);
        side.performClick();
        Session.await(() -> "PAID_WAIT".equals(order.state));
    }

    @Test
    public void completionLocksWhatTheTaximeterOrderFixes() {
        State.Order order = state().order("5004");
        order.type = "TAXIMETER";
        order.fixedParams = true;
        state().setOrderState(order, "DRIVING");
        MainActivity main = Session.logIn("102", "2222");
        poll(() -> state().requestsOf("GetState").size() > 1); // the first state answer is in, not an earlier test's
        poll(() -> "5004".equals(TrackingStore.driverCode)); // and applied, so the completion screen has its order
        press(main, R.string.CompleteCaps);
        CompleteOrderActivity screen = completionScreen(main);
        // With fixedParams on, the price stays editable while the urban length is locked.
        assertTrue(screen.findViewById(R.id.Price).isEnabled());
        assertFalse(screen.findViewById(R.id.urban_length).isEnabled());
        // The flags change the next state answer; the second COMPLETE queues a new intent, so a
        // fresh completion screen is built.
        order.fixedParams = false;
        order.fixedPrice = true; // the order's own price, not the tariff's
        press(main, R.string.CompleteCaps);
        EditText price = completionScreen(main).findViewById(R.id.Price);
        assertEquals(String.valueOf(order.price), price.getText().toString());
        // With fixedPrice, the price field holds the order's price and cannot be edited.
        assertFalse(price.isEnabled());
    }

    @Test
    public void clientChatAndMoneyTransferAreOfferedAsTheOrderAllows() {
        State.Order order = state().order("5004");
        order.moneyTransferDisabled = true;
        state().setOrderState(order, "DRIVING");
        MainActivity main = Session.logIn("102", "2222");
        // The flag is awaited in TrackingStore so the Actions list is built from this order's
        // state.
        poll(() -> TrackingStore.moneyTransferDisabled);
        List<String> items = actions(main);
        assertFalse(items.contains(main.getString(R.string.ChatToClient)) || items.contains(main.getString(R.string.MoneyTransferCli)));
        // The list dialog is dismissed before the flags change, so the next actions call opens a
        // new one.
        ShadowDialog.getLatestDialog().dismiss();
        order.clientChat = true;
        order.moneyTransferDisabled = false;
        poll(() -> TrackingStore.clientChatEnabled);
        items = actions(main);
        // With clientChat on and transfers allowed, both items must appear.
        assertTrue(items.contains(main.getString(R.string.ChatToClient)) && items.contains(main.getString(R.string.MoneyTransferCli)));
    }

    @Test
    public void inPlaceWarnsOnlyAwayFromThePickup() {
        MainActivity main = Session.logIn("102", "2222");
        press(main, R.string.InPlaceCaps); // no fix yet
        // With no position, the confirmation carries the warning message; Cancel closes it without
        // sending Arrive.
        assertEquals(main.getString(R.string.InPlaceWarningMsg), shownMessage());
        clickPositive(main, R.string.CancelCaps);
        ((DriverApplication) main.getApplication()).onLocationChanged(fix(55.79001, 37.61)); // 1.1 m from the pickup
        // nearPickup must turn true from the new position before pressing again, or the warning
        // would show once more.
        poll(() -> TrackingStore.nearPickup);
        press(main, R.string.InPlaceCaps);
        assertEquals(main.getString(R.string.ConfirmAction), shownMessage());
        clickPositive(main, R.string.InPlaceCaps);
        Session.await(() -> !state().requestsOf("Arrive").isEmpty());
        // Confirmed near the pickup, the Arrive request carries ignore set to 0.
        assertEquals("0", state().requestsOf("Arrive").get(0).params.get("ignore"));
    }

    @Test
    public void taximeterCountsTheTripFromTheFixesAndCompleteSendsIt() {
        State.Order order = state().order("5004");
        order.type = "TAXIMETER";
        state().setOrderState(order, "DRIVING");
        MainActivity main = Session.logIn("102", "2222");
        View meter = main.findViewById(R.id.taximeter_panel);
        // The panel shows only once a state answer for this TAXIMETER order has been applied.
        poll(() -> meter.getVisibility() == View.VISIBLE); // this order's state is in
        TextView price = main.findViewById(R.id.taximeter_price);
        assertEquals("100 ₽", price.getText().toString()); // the tariff's base price
        // a minute standing in the centre, a kilometre north in the next one, then out of the city (20 km around it)
        for (double lat : new double[] {55.7558, 55.7558, 55.7648, 56.0258}) {
            ((DriverApplication) main.getApplication()).onLocationChanged(fix(lat, 37.6173));
            // Each position is followed by a minute of looper time. The two at 55.7558 give the
            // idle minute; 55.7558 to 55.7648 is 0.009 degrees, about 1 km; on to 56.0258 is 0.261
            // degrees, about 29.02 km; 30.02 km in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        TextView length = main.findViewById(R.id.taximeter_length);
        poll(() -> "30.02 км".contentEquals(length.getText()));
        assertEquals("1 мин", ((TextView) main.findViewById(R.id.taximeter_idle_time)).getText().toString());
        // the server's count of the same fixes: 1 km in the city, 29.02 km out of it, the idle minute as the app timed it
        poll(() -> Math.abs(Long.parseLong(price.getText().toString().replace(" ₽", "")) - 993.5) < 3);
        press(main, R.string.CompleteCaps);
        // COMPLETE on a taximeter order sends GetTaxPrices; the parameters of its first request
        // are checked.
        Session.await(() -> !state().requestsOf("GetTaxPrices").isEmpty());
        Map<String, String> sent = state().requestsOf("GetTaxPrices").get(0).params;
        assertEquals(1.0, Double.parseDouble(sent.get("urban")), 0.01);
        assertEquals(29.02, Double.parseDouble(sent.get("iurban")), 0.01);
        // The 1 km and 29.02 km split is read back within 0.01, and idle as the string 1.
        assertEquals("1", sent.get("idle"));
    }

    @Test
    public void dayNightActionRecreatesTheScreenWithTheNightTheme() {
        AppSettings.dayNightButton = 1;
        MainActivity main = Session.logIn("101", "1111");
        PriravikActionBar bar = main.getActionBarView();
        Session.await(() -> bar.getActionCount() > 0);
        bar.getActionAt(0).performClick(); // day/night
        assertEquals(R.string.abc_activitychooserview_choose_application, AppSettings.theme);
        // The click finishes the activity and starts a new one; the screen built from that intent
        // must use the night theme.
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        MainActivity night = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        assertEquals(R.style.TaximaximThemeNight, (int) shadowOf(night).callGetThemeResId());
    }

    @Test
    public void fullscreenKeptOnRecreationAndLeftByBack() {
        MainActivity first = Session.logIn("101", "1111");
        // The first activity is finished and a new one is built from its intent with a saved state
        // carrying fullscreen true, as after a recreation.
        first.finish();
        Bundle saved = new Bundle();
        saved.putBoolean("fullscreen", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup(saved).get();
        View root = main.findViewById(R.id.main);
        assertEquals(View.GONE, main.getActionBarView().getVisibility());
        // In fullscreen the action bar is gone and the root view carries
        // SYSTEM_UI_FLAG_FULLSCREEN.
        assertTrue((root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The first back only leaves fullscreen and brings the bar back; the second asks to quit,
        // and Yes finishes the screen.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.getActionBarView().getVisibility());
        main.onBackPressed();
        clickPositive(main, R.string.Yes);
        Session.await(main::isFinishing);
    }

    @Test
    public void theCitysWebPageIsAMenuItemUnderItsTitleAndOpens() {
        MainActivity main = Session.logIn("101", "1111");
        State.City city = state().cityById(1);
        // menuItem also selects the item, which queues the WebViewActivity intent used on the next
        // line.
        assertEquals(city.pageTitle, menuItem(main, R.id.menu_web).getTitle().toString());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The loaded page must be the server's root URL followed by /pages/ and the city's page.
        assertEquals(Session.server.rootUrl() + "/pages/" + city.page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void deniedStorageDoesNotBringBackTheDismissedLocationAlert() {
        state().cityById(1).gpsReq = 1; // the city wants its drivers' location: an alert when it is off
        DriverApplication.locationState = 0; // a new process: no location started yet
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // granted, but off on the phone
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity main = Session.logIn("101", "1111");
        // After login the shown dialog carries the GPSMustBeEnabled message, which the test closes
        // with Cancel.
        assertEquals(main.getString(R.string.GPSMustBeEnabled), shownMessage());
        clickPositive(main, R.string.Cancel);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The app then asks for storage and phone-state permissions in that order; both are
        // answered as denied.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked.requestedPermissions));
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper idles, the latest dialog must not be showing, so the denial did not
        // reopen the location alert.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Advances the looper a second per check until the main action button reads the label; unlike
     * press, it neither checks that the button is enabled nor clicks it.
     */
    private static void offers(MainActivity main, int label) {
        Button action = main.findViewById(R.id.info_action_button);
        Session.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return main.getString(label).contentEquals(action.getText());
        });
    }

    /** Lets the state polls run (a second a turn) until the condition holds. */
    private static void poll(BooleanSupplier condition) {
        Session.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** Builds the menu as the action bar's menu button does on the first tab and picks a shown item. */
    private static MenuItem menuItem(MainActivity main, int id) {
        // createMenu with true and onPrepareOptionsMenu must both return true, and the item must
        // be visible before it is selected; it is returned so callers can read its title.
        Menu menu = new RoboMenu(main);
        assertTrue(main.createMenu(menu, true) && main.onPrepareOptionsMenu(menu));
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        return item;
    }

    /** Presses the panel's Actions button (once shown) and gives the items of the list it opens. */
    private static List<String> actions(MainActivity main) {
        Button actions = main.findViewById(R.id.info_action2_button);
        Session.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return actions.isShown() && main.getString(R.string.ActionsCaps).contentEquals(actions.getText());
        });
        actions.performClick();
        // The latest dialog is the list the click opened; its items are turned into strings with
        // String.valueOf, so a null item becomes "null".
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add(String.valueOf(list.getItemAtPosition(i)));
        return items;
    }

    /** Opens the Actions list and picks the labelled item. */
    private static void pick(MainActivity main, int label) {
        int i = actions(main).indexOf(main.getString(label));
        // When the label is absent, nothing is clicked and the list dialog stays open.
        if (i >= 0)
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, 0);
    }

    /** A fix as the location listener hands it to the app. */
    private static Location fix(double lat, double lon) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Accuracy is 5 m, and the timestamp comes from SystemClock, the clock that idleFor
        // advances under Robolectric.
        fix.setAccuracy(5);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The completion screen that COMPLETE starts, its intent written to a parcel and read back as on a device. */
    private static CompleteOrderActivity completionScreen(MainActivity main) {
        // A one-element array lets the lambda keep the intent it last took, since a lambda cannot
        // assign a local variable.
        Intent[] complete = new Intent[1];
        Session.await(() -> {
            // getNextStartedActivity removes each intent it returns, so intents started before
            // COMPLETE are passed over until the completion screen's appears; a null intent or one
            // without a component keeps the wait going.
            Intent next = complete[0] = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && CompleteOrderActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Parcel parcel = Parcel.obtain();
        complete[0].writeToParcel(parcel, 0);
        // The position is rewound to 0 so createFromParcel reads from the start; the parcel is
        // recycled once the copy exists.
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(CompleteOrderActivity.class, sent).setup().get();
    }

    /** The message of the dialog shown. */
    private static String shownMessage() {
        Session.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Reads the standard android.R.id.message view of the latest dialog once it is showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the options menu as the user does (created and prepared) and picks auto-assign. */
    private static void selectAutoAssign(MainActivity main) {
        Menu menu = new RoboMenu(main);
        // Unlike menuItem, this goes through onCreateOptionsMenu and does not check the item's
        // visibility.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_auto_assign));
    }

    /** Lets the state polls run (a second a turn) until the panel's main action button offers the label, then presses it. */
    private static void press(MainActivity main, int label) {
        Button action = main.findViewById(R.id.info_action_button);
        Session.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A disabled button is skipped even when its label matches, so the click happens only
            // once the action is available.
            return action.isEnabled() && main.getString(label).contentEquals(action.getText());
        });
        action.performClick();
    }

    /** Waits for a shown dialog with a button of this label and presses it (its side follows a setting). */
    private static void clickPositive(MainActivity main, int label) {
        Button[] b = new Button[1];
        Session.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // which runs over AlertDialog's button constants, -3 neutral, -2 negative and -1
            // positive, and stops if the latest dialog is not a showing AlertDialog; the first
            // button whose text matches the label ends the wait.
            for (int which = -3; which <= -1 && d instanceof AlertDialog && d.isShowing(); which++) {
                b[0] = ((AlertDialog) d).getButton(which);
                if (b[0] != null && main.getString(label).contentEquals(b[0].getText())) return true;
            }
            return false;
        });
        // b[0] holds the button matched in the last check, because the wait ended on a match.
        b[0].performClick();
    }
}
