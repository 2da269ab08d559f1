package com.priravik.driver;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.app.DriverApplication;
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
        server = StartApp.host(0);
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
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
