package com.priravik.driver;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.location.listeners.LocationDispatcher;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver5.R;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import dispatchserver.DispatchServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the hosted app against the server replacement, and the driver's log-in through the launcher. */
public final class Session {
    public static DispatchServer server;

    private Session() {
    }

    /** A new process in each test: the app's process-wide flags start cleared, as Android starts them. */
    public static DispatchServer start() {
        DriverApplication.isInternalStart = false;
        DriverApplication.isAppClosing = false;
        DriverApplication.lastLocation = null;
        DriverApplication.trackingRecorder = new LocationDispatcher(); // without the services of earlier tests
        TrackingStore.userMode = 0;
        server = StartApp.host(0);
        return server;
    }

    /** The process ends: its location client (a static bound to this test's Application) goes with it. */
    public static void stop() {
        DriverApplication.stopLocationClient();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills in and sends the log-in form. */
    public static void submitLogIn(LoginActivity login, String callsign, String password) {
        ((EditText) login.findViewById(R.id.callsign)).setText(callsign);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginbutton).performClick();
    }

    /** Logs in through the launcher's form and returns the main screen that it opens. */
    public static MainActivity logIn(String callsign, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogIn(login, callsign, password);
        Intent[] main = new Intent[1];
        await(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }
}
