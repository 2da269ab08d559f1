package com.priravik.driver;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.service.AudioPlayer;
import com.priravik.driver.service.DriverService;
import com.priravik.driver.service.WebSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import dispatchserver.DispatchServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (README "Start"): starts the dispatch-server replacement, points the app at it,
 * starts the launcher activity under Robolectric and saves what the screen shows in target/start/
 * (screen.png and screen.txt). Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        DispatchServer server = host(Integer.getInteger("port", 8089));
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView().getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/start");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
                writeTexts(root, out);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * What Android does for the app and Robolectric does not: the server setting points at the replacement on this
     * machine, and the services that the app binds are created, so that a bind hands out their binders.
     */
    public static DispatchServer host(int port) {
        DispatchServer server = DispatchServer.start(port);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Preferences", 0).edit().putString("server_url", server.baseUrl()).commit();
        for (Class<? extends Service> service : Arrays.asList(WebSocketService.class, AudioPlayer.class, DriverService.class)) {
            Intent intent = new Intent(app, service);
            IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        }
        return server;
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeTexts(group.getChildAt(i), out);
            }
        }
    }
}
