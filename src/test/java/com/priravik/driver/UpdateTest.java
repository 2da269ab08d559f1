/*
 * Robolectric tests of UpdateService against the DispatchServer replacement, driven the way a
 * bound client drives it. Requests go out as Messages carrying the client's id in arg2, and every
 * reply is copied into a list that count and last search by its what code. connect has to run
 * first: it starts and binds the service and registers, which gives the id that send stamps on
 * every later request. offer makes the server offer a given byte array as version 501 and
 * registers signatures and a package name for the downloaded file, so each test decides whether
 * the package check should pass. The tests then wait through Session.await for the reply codes
 * each request should lead to.
 */
package com.priravik.driver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.app.UpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import dispatchserver.DispatchServer;
import dispatchserver.Media;
import dispatchserver.State;
import ru.priravik.update.UpdateInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Self-update: UpdateService (ru.priravik.update engine) against the server replacement, seen by a Messenger client. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order; last depends on that order to return the newest reply of a code.
     */
    private final List<Message> replies = new CopyOnWriteArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The looper recycles the incoming Message once handleMessage returns, so a copy is
            // stored instead of the original.
            Message copy = new Message();
            copy.copyFrom(message);
            replies.add(copy);
        }
    });
    private DispatchServer server;
    /**
     * Kept so tearDown can destroy the service even when a test failed part-way.
     */
    private ServiceController<UpdateService> controller;
    private Messenger service;
    /**
     * Handed out by the service on registration; it is still 0 while connect sends the
     * registration itself.
     */
    private int clientId;

    @Before
    public void setUp() {
        server = Session.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroyed before Session.stop takes the server down.
            controller.destroy();
        }
        Session.stop();
    }

    @Test
    public void loginStartsUpdateThatDownloadsInChunksPausesResumesAndOffersInstall() throws Exception {
        // 16 MB of seeded random bytes spans about 164 chunks of 100 KB (16777216 / 102400), so a
        // pause falls part-way, and the same seed gives the same bytes on every run.
        byte[] apk = new byte[16 * 1024 * 1024];
        new Random(1).nextBytes(apk);
        File file = offer(apk, app.getPackageName());
        // Only the launcher is started; the wait below pulls started services one per round,
        // skipping any others until UpdateService turns up.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent[] started = new Intent[1];
        Session.await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && UpdateService.class.getName().equals(started[0].getComponent().getClassName()));
        // The launcher's own start intent is reused, so the service starts exactly as it was asked
        // to.
        connect(started[0]);

        // the started service checks on its own half a second later, and downloads what it finds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first 202 reply; later a second one shows the download was started again after the
        // resume.
        Session.await(() -> count(202) == 1);
        State.Request check;
        synchronized (server.state) {
            // The first UpdateInfo request must name the installed package and its version code
            // 500, one below the offered 501.
            check = server.state.requests.stream().filter(r -> r.method.equals("UpdateInfo")).findFirst().get();
        }
        assertEquals(app.getPackageName(), check.params.get("name"));
        assertEquals("500", check.params.get("vcode"));

        Session.await(() -> file.length() > 0);
        // Once bytes are on disk, 103 asks for a pause and 203 answers it; the sleep lets a chunk
        // already under way finish before the size is read.
        send(103);
        Session.await(() -> count(203) == 1);
        Thread.sleep(300);
        long paused = file.length();
        // written in ranged chunks of 100 KB, and stopped part-way
        assertTrue("paused at " + paused, paused > 0 && paused < apk.length && paused % 0x19000 == 0);
        Thread.sleep(300);
        // A second read 300 ms later must give the same size, so nothing more is written while
        // paused.
        assertEquals("no bytes after the pause", paused, file.length());

        // the user taps the "paused" notification: the download resumes
        notification(2).contentIntent.send();
        // A 209 reply follows the completed download, and the second 202 counts the resumed start.
        Session.await(() -> count(209) == 1);
        assertEquals(2, count(202));
        // The parcelled UpdateInfo names version 501 and the SHA-1 of the offered bytes, and the
        // file on disk hashes the same, so the resume added exactly the missing bytes.
        UpdateInfo ready = last(209).getData().getParcelable("actualVersion");
        assertEquals(501, ready.versionCode);
        assertEquals(Media.hex("SHA-1", apk), ready.checksum);
        assertEquals(Media.hex("SHA-1", apk), Media.hex("SHA-1", Files.readAllBytes(file.toPath())));

        // tapping "update is ready" hands the verified file to the installer
        Notification offer = notification(8);
        // The text is read from the notification's extras under the standard android.text key.
        assertEquals("Update 1.501 (501) is ready to install", offer.extras.getCharSequence("android.text").toString());
        offer.contentIntent.send();
        Intent[] install = new Intent[1];
        Session.await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install[0].getAction());
        // through the file provider with a read grant, as a file URI may not leave the app
        assertEquals("content", install[0].getData().getScheme());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI back through the resolver must give the offered bytes.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
            assertEquals(Media.hex("SHA-1", apk), Media.hex("SHA-1", in.readAllBytes()));
        }
    }

    @Test
    public void updateAvailableThenCorruptTransferIsReportedCorrupt() throws Exception {
        // With auto-download off, a check (101) is expected to answer 208 and go no further until
        // 102 asks for the download.
        app.getSharedPreferences("application updater", 0).edit().putBoolean("auto download", false).commit();
        byte[] apk = new byte[250000];
        new Random(2).nextBytes(apk);
        offer(apk, app.getPackageName());
        connect(new Intent(app, UpdateService.class));

        send(101);
        Session.await(() -> count(208) == 1);
        // The offered version carries the size of the offered file, 250000 bytes.
        UpdateInfo available = last(208).getData().getParcelable("actualVersion");
        assertEquals(501, available.versionCode);
        assertEquals(apk.length, available.fileSize);

        byte[] broken = apk.clone();
        // One bit is flipped in the server's copy after the check, so the checksum the check
        // announced no longer matches the bytes that will be downloaded.
        broken[200000] ^= 1;
        server.state.update.data = broken;
        send(102);
        Session.await(() -> count(201) == 1);
        // The 201 reply carries the SHA-1 of what actually arrived, which equals the hash of the
        // broken bytes, and no 209 follows.
        assertEquals(Media.hex("SHA-1", broken), last(201).getData().getString("fileChecksum"));
        assertEquals(0, count(209));
    }

    @Test
    public void packageOfAnotherAppIsReportedCorrupt() throws Exception {
        byte[] apk = new byte[120000];
        new Random(3).nextBytes(apk);
        // The downloaded file gets another package name but the same signatures, so only the
        // package check can refuse it.
        offer(apk, "com.example.other");
        connect(new Intent(app, UpdateService.class));

        // Only the check is requested here; the 201 reply shows that the download followed without
        // a 102.
        send(101);
        Session.await(() -> count(201) == 1);
        // the checksum matched; the engine's package check refused the file
        assertEquals(Media.hex("SHA-1", apk), last(201).getData().getString("fileChecksum"));
        assertEquals(0, count(209));
    }

    /** The server offers apk as version 501; the host gives the installed app and the downloaded archive their package info. */
    private File offer(byte[] apk, String archivePackage) {
        server.setUpdateFile(apk, 501);
        // The same signature array goes to the installed app and to the archive, so in these tests
        // the signatures always agree.
        Signature[] signatures = {new Signature("0a0b0c0d")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        // The archive info is registered under this exact path, so it has to be where the service
        // writes the download: the app's update directory, named after package and version.
        File file = new File(app.getDir("update", 0), app.getPackageName() + "-501.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = archivePackage;
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        return file;
    }

    /** The engine posts its notifications through the main looper after the reply. */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification can appear after the reply the caller already waited for, so its
        // presence is polled as well.
        Session.await(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /** Starts the service as startService does, binds as a client and registers (what -1); the service answers with the client's id in arg2. */
    private void connect(Intent intent) throws Exception {
        // Created and given one start command with flags 0 and start id 1; onBind with the same
        // intent gives the binder that the Messenger below wraps.
        controller = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        service = new Messenger(controller.get().onBind(intent));
        send(-1);
        Session.await(() -> count(-1) == 1);
        // The registration reply gives the id that send puts into arg2 from now on.
        clientId = last(-1).arg2;
    }

    private void send(int what) throws Exception {
        Message message = Message.obtain(null, what);
        // Every request names the registered client and carries the reply Messenger whose handler
        // records the answer.
        message.arg2 = clientId;
        message.replyTo = client;
        service.send(message);
    }

    private int count(int what) {
        // Waits compare this with an exact number, so an extra reply of the same code is noticed.
        return (int) replies.stream().filter(m -> m.what == what).count();
    }

    private Message last(int what) {
        // Scans the whole list and keeps the last match, so it returns the newest reply of that
        // code, or null when none has arrived.
        Message found = null;
        for (Message m : replies) {
            if (m.what == what) {
                found = m;
            }
        }
        return found;
    }
}
