/*
 * Robolectric tests that log the driver in through the launcher against the DispatchServer
 * replacement. They check that server-side changes reach the main screen and that the app's
 * reports reach the server. Each test starts with Session.start, which clears the app's
 * process-wide statics and hosts a new server in Session.server, and ends with Session.stop. Work
 * runs partly on the main looper and partly on other threads, so every check polls a condition
 * through Session.await. That method idles the looper until the condition holds or twenty seconds
 * pass.
 */
package com.priravik.driver;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.push.MyFcmListenerService;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import dispatchserver.DispatchServer;
import dispatchserver.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The test Application; a test casts it to android.app.Application or DriverApplication when
     * it needs calls of those types.
     */
    private Context app;

    @Before
    public void setUp() {
        // the statics of an earlier log-in in this JVM (a real process starts without them)
        DriverApplication.stopped = false;
        // Also stores the new server in Session.server, which every test below reads and one test
        // replaces.
        Session.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs even when the test failed, so the location client and server of this test do not
        // carry on into the next.
        Session.stop();
    }

    @Test
    public void stateChangedOnTheServerReachesTheMainScreen() {
        MainActivity main = Session.logIn("101", "1111");
        Button action = main.findViewById(R.id.info_action_button);
        // The first state answer shows the start-shift caption before anything changes on the
        // server, so the later change is the only thing that can alter the button.
        Session.await(() -> main.getString(R.string.StartShiftCaps).contentEquals(action.getText()));
        // Nothing tells the app about this change, so the wait below moves the main looper's clock
        // one second per round to let delayed work, such as a scheduled state request, fall due.
        Session.server.state.accept("5001", "101");
        Session.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return main.getString(R.string.InPlaceCaps).contentEquals(action.getText());
        });
    }

    @Test
    public void aServerPushOverTheWebSocketBringsTheNewStateWithoutWaitingForThePoll() {
        MainActivity main = Session.logIn("101", "1111");
        Button action = main.findViewById(R.id.info_action_button);
        Session.await(() -> main.getString(R.string.StartShiftCaps).contentEquals(action.getText()));
        // the state's "ws" URL: DriverService binds WebSocketService, which opens the socket
        Session.await(() -> !Session.server.webSocket.connectionsOf("101").isEmpty());
        // The state changes before the socket message is sent, so the state fetched in answer to
        // the broadcast is already the new one.
        Session.server.state.accept("5001", "101");
        Session.server.webSocket.send("101", "update");
        // the clock stands still (no poll falls due): only the socket's broadcast asks for the state
        Session.await(() -> main.getString(R.string.InPlaceCaps).contentEquals(action.getText()));
    }

    @Test
    public void aLocationFixReachesTheServer() {
        // Permission and both providers are set up before log-in, because the location client is
        // started while the main screen opens.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Session.logIn("101", "1111");
        // the platform's fix, through the fused-location client the main screen started
        shadowOf(lm).simulateLocation(fix(55.75, 37.62));
        // The server records each location together with the request method it arrived by; a
        // single live reading is expected to come by SendLocation.
        Session.await(() -> at(Session.server.state, "SendLocation", 55.75, 37.62));
    }

    /**
     * A GPS-provider reading with 5 m accuracy, stamped with the current wall-clock time.
     */
    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The server got a fix at this place by this method. */
    private static boolean at(State state, String method, double lat, double lon) {
        // Only driver 101's records are searched, and both coordinates are compared within 1e-6
        // rather than exactly, so a value that went through text and back still matches.
        for (State.Fix f : state.locationsOf("101"))
            if (method.equals(f.method) && Math.abs(f.lat - lat) < 1e-6 && Math.abs(f.lon - lon) < 1e-6) return true;
        return false;
    }

    @Test
    public void fixesMadeWhileTheServerIsDownAreSentWhenItAnswersAgain() {
        Session.logIn("101", "1111");
        // The port and State are kept so the server can come back at the same address with the
        // same records; the app's stored server_url still points there.
        int port = Session.server.port();
        State state = Session.server.state;
        Session.server.stop();
        ((DriverApplication) app).onLocationChanged(fix(55.70, 37.50));
        // Passes once the reading is held in TrackingStore's stack instead of being dropped.
        Session.await(() -> TrackingStore.stackItems != null && !TrackingStore.stackItems.isEmpty());
        // Same port and same State object, so the earlier requests and the batch sent after the
        // restart end up in one record.
        Session.server = DispatchServer.start(port, state);
        Session.await(() -> {
            // Each round moves the clock a second so a scheduled retry can fall due; the test ends
            // once the reading arrived by SendLocations and the stack is empty again, with null
            // counted as empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return at(state, "SendLocations", 55.70, 37.50) && (TrackingStore.stackItems == null || TrackingStore.stackItems.isEmpty());
        });
    }

    @Test
    public void aPushIsANotificationInTheBackgroundAndADialogInTheForeground() {
        Session.logIn("101", "1111");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running processes listed, the app does not find itself in the foreground, so the
        // push becomes a notification.
        shadowOf(am).setProcesses(Collections.emptyList());
        deliverPush("m1", "Please call the office");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first push's notification, id 0, carries the message text as its content text.
        assertEquals("Please call the office", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());

        // A single foreground process under the app's own package name sends the same push path to
        // a dialog instead.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        deliverPush("m2", "Roadworks on Mira ave");
        // the screen shows its queued dialogs one by one: the driver closes the others (the first push) first
        Session.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Until a support AlertDialog is showing, nothing has appeared yet; the message text
            // tells the second push's dialog apart from the first.
            if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
            if ("Roadworks on Mira ave".contentEquals(((TextView) d.findViewById(android.R.id.message)).getText())) return true;
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            return false;
        });
    }

    private void deliverPush(String id, String text) {
        // The same keys a message from the server carries: an id, the text and the PUSH type.
        Bundle data = new Bundle();
        data.putString("messageid", id);
        data.putString("message", text);
        data.putString("messagetype", "PUSH");
        // A newly created listener service receives the message, as the platform hands it over on
        // delivery.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }
}
