/*
 * Runs the offline city maps flow end to end under Robolectric against the fake server that
 * Session holds. setUp marks emulated external storage as mounted, builds a small SQLite MBTiles
 * file and registers it on the server as city.mbtiles. Each test logs in and opens the maps screen
 * through the preferences, then clicks a row. Robolectric does not run started services, so
 * runDownloader runs the MapDownloaderService commands by hand. Tests then check the row status
 * and path, the file under mapsDir named by the served MD5, and the downloader's notification.
 * Helpers lay out the RecyclerView to read rows, press dialog buttons by label and find the
 * MapView on the main screen.
 */
package com.priravik.driver;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.maps.tilecache.BoundedTileSource;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.service.MapDownloaderService;
import com.priravik.driver.ui.activities.CitiesMapsActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.PreferencesActivity;
import com.priravik.driver.util.MapFileScanner;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import dispatchserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline city maps: the list from the server, the download service, the MD5 check, deletion. */
@RunWith(RobolectricTestRunner.class)
public class CityMapsTest {
    /**
     * Shared by the helpers: mapsDir is the folder where the tests expect map files, mbtiles holds
     * the exact bytes the server serves, and served is the server's record for them, whose md5
     * names the local file.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File mapsDir;
    private byte[] mbtiles;
    private State.MapFile served;

    @Before
    public void setUp() throws Exception {
        // Started first, because the end of setUp registers a map on Session.server.
        Session.start();
        // The host's part: a mounted, emulated primary storage, as a phone has (Robolectric reports no state).
        File files = app.getExternalFilesDirs(null)[0];
        // Cuts the app's external files path at "Android/data" to get the storage root, so
        // /x/Android/data/pkg/files gives /x/. The path must contain that segment, or indexOf
        // returns -1 and substring throws.
        File root = new File(files.getPath().substring(0, files.getPath().indexOf("Android/data")));
        // The state is set both globally and for the root path, so code that asks either
        // Environment.getExternalStorageState() or its per-path overload sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(root, true);
        mapsDir = new File(root, "PriravikDriver/maps");
        // Built anew for each test, and its MD5 comes back in served, so mapFile() can name the
        // expected local file.
        mbtiles = makeMbtiles("city");
        served = Session.server.addMapFile("city.mbtiles", mbtiles);
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /** A small real MBTiles file: metadata and one tile. */
    private byte[] makeMbtiles(String name) throws Exception {
        File f = File.createTempFile("city", ".mbtiles");
        // Only a fresh path is needed, so the empty temp file is deleted and SQLite creates the
        // database there itself.
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // One zoom level (1..1) and fixed bounds; the name is a bind argument, so the same builder
        // makes maps named "city" and "1".
        db.execSQL("INSERT INTO metadata VALUES ('minzoom','1'),('maxzoom','1'),('bounds','30,50,40,60'),('name',?)", new Object[] {name});
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 1);
        tile.put("tile_column", 1);
        // MBTiles rows count bottom-up, so tile_row 1 at zoom 1 is y = 2^1 - 1 - 1 = 0 top-down;
        // this is why the tests read the tile with y 0 and under the map key "1/1/0".
        tile.put("tile_row", 1);
        tile.put("tile_data", new byte[] {1, 2, 3});
        db.insert("tiles", null, tile);
        db.close();
        return Files.readAllBytes(f.toPath());
    }

    private File mapFile() {
        // The local name is the served MD5, a dot, then the server's file name, so a file with
        // wrong bytes still carries the served MD5 in its name.
        return new File(mapsDir, served.md5 + ".city.mbtiles");
    }

    /** Settings → "Cities maps" → the offline radio: the list of the server's maps. */
    private CitiesMapsActivity openMaps() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceScreen screen = prefs.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Looks up the "cities_maps" preference by key in the root adapter and clicks it, which
        // starts the maps activity; that intent is then taken from the preferences activity's
        // shadow.
        for (int i = 0; i < rows.getCount(); i++) {
            if ("cities_maps".equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(prefs.getListView(), null, i, i);
            }
        }
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        CitiesMapsActivity maps = Robolectric.buildActivity(CitiesMapsActivity.class, intent).setup().get();
        // Offline mode fills the list from the server, and the await waits until the first row
        // shows "city".
        maps.findViewById(R.id.offline).performClick();
        Session.await(() -> row(maps) != null && "city".equals(text(row(maps), R.id.name)));
        // no map of the driver's own city is on the phone yet: "Offline maps not found" (closed with OK)
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice may not appear, so it is closed only if a dialog is showing; callers get a
        // screen with no open dialog either way.
        if (notice != null && notice.isShowing()) press("OK");
        return maps;
    }

    private static View row(CitiesMapsActivity maps) {
        return row(maps, 0);
    }

    private static View row(CitiesMapsActivity maps, int index) {
        RecyclerView list = maps.findViewById(R.id.listview);
        // RecyclerView creates its child views only during layout, so the list is measured and
        // laid out at 480x800 before each read. getChildAt then returns the row at that index, or
        // null while the adapter has no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden or gone views count as empty text, so tests can check a cleared status or path
        // with isEmpty() or "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Runs the downloader for the started commands (Robolectric does not), with the intent copied as Android does. */
    private void runDownloader() {
        Intent started;
        // Drains every started service intent in start order, skips those for other services and
        // runs each downloader command once.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!MapDownloaderService.class.getName().equals(started.getComponent().getClassName())) continue;
            // The parcel round trip copies the intent as delivery to a service does; the class
            // loader is set so the MapFileRecord extras can be read back from the copy.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(MapFileRecord.class.getClassLoader());
            Robolectric.buildService(MapDownloaderService.class, copy).create().startCommand(0, 1);
        }
    }

    /** The text of the downloader's notification for the map "city". */
    private String notification() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification("city".hashCode() << 1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Presses the latest dialog's button by its label (the app may swap the button slots). */
    private static void press(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tries the three slots in this order and clicks only a visible button whose text equals
        // the label, then idles the main looper so the click's work is done before press returns.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which).getVisibility() == View.VISIBLE && label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void cityMapIsDownloadedVerifiedListedUsedAndDeleted() throws Exception {
        Session.logIn("101", "1111");
        CitiesMapsActivity maps = openMaps();
        // A row with no local file starts a download when clicked; runDownloader then carries it
        // out.
        row(maps).performClick();
        runDownloader();
        Session.await(() -> text(row(maps), R.id.status).equals("Downloaded"));
        // The file on disk must match the served bytes exactly, byte for byte.
        assertArrayEquals(mbtiles, Files.readAllBytes(mapFile().toPath()));
        Session.await(() -> "Download is complete".equals(notification()));

        // listed as downloaded when the screen is opened again (local files found by the scanner)
        CitiesMapsActivity again = openMaps();
        assertEquals("Downloaded", text(row(again), R.id.status));
        assertEquals(mapFile().getAbsolutePath(), text(row(again), R.id.path));

        // the map reads its tiles from the downloaded file
        MapFileRecord local = new MapFileScanner().loadMapFiles().get(0);
        BoundedTileSource tiles = new BoundedTileSource(new File(local.directory, local.getFileName()));
        assertFalse(tiles.isEmpty());
        assertArrayEquals(new byte[] {1, 2, 3}, tiles.getTile(1, 0, 1).data);
        tiles.close();

        // On a downloaded row the click offers deletion, and the file is gone right after DELETE,
        // before the service has run.
        row(again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press("DELETE"); // "Delete the map file?"
        assertFalse(mapFile().exists());
        runDownloader(); // DELETE: the service reports the map gone
        Session.await(() -> text(row(again), R.id.path).isEmpty() && text(row(again), R.id.status).isEmpty());
    }

    @Test
    public void partlyDownloadedMapIsResumedFromTheBytesOnDisk() throws Exception {
        mapsDir.mkdirs();
        // Only the first 3000 bytes of the real file are written, leaving a partial download under
        // the expected name. The final bytes must still equal the server's, so the resumed part
        // has to be joined on at byte 3000.
        Files.write(mapFile().toPath(), Arrays.copyOf(mbtiles, 3000));
        Session.logIn("101", "1111");
        CitiesMapsActivity maps = openMaps();
        assertEquals("Downloading is paused", text(row(maps), R.id.status));
        row(maps).performClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        shadowOf(((AlertDialog) actions).getListView()).performItemClick(0); // "Resume"
        runDownloader();
        Session.await(() -> text(row(maps), R.id.status).equals("Downloaded"));
        assertArrayEquals(mbtiles, Files.readAllBytes(mapFile().toPath()));
    }

    @Test
    public void corruptDownloadIsReportedByItsMd5AndRemoved() throws Exception {
        // the bytes on disk differ from the server's: the resumed file fails the MD5 check
        mapsDir.mkdirs();
        // 3000 zero bytes under the served MD5's name: any resume that builds on them gives
        // content whose MD5 is not the served one.
        Files.write(mapFile().toPath(), new byte[3000]);
        Session.logIn("101", "1111");
        CitiesMapsActivity maps = openMaps();
        row(maps).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        runDownloader();
        Session.await(() -> "File city is incorrect".equals(notification()));
        // The failed file must be deleted, and the row's status cleared to an empty string.
        Session.await(() -> !mapFile().exists());
        assertEquals("", text(row(maps), R.id.status));
    }

    @Test
    public void downloadStatusReachesTheRowOfItsOwnMap() {
        // A second, 100-byte map, which the test expects to appear as row 1, after city.
        Session.server.addMapFile("town.mbtiles", Arrays.copyOf(mbtiles, 100));
        Session.logIn("101", "1111");
        CitiesMapsActivity maps = openMaps();
        assertEquals("town", text(row(maps, 1), R.id.name));
        row(maps, 1).performClick();
        runDownloader();
        Session.await(() -> text(row(maps, 1), R.id.status).equals("Downloaded"));
        // Row 0 keeps an empty status, so the status update must reach the row of the map it names
        // and no other.
        assertEquals("", text(row(maps, 0), R.id.status));
    }

    @Test
    public void statusOfAMapNotInTheListLeavesTheFirstMapAlone() throws Exception {
        mapsDir.mkdirs();
        // The complete file is already on disk, so the row shows Downloaded with no download.
        Files.write(mapFile().toPath(), mbtiles);
        Session.logIn("101", "1111");
        CitiesMapsActivity maps = openMaps();
        assertEquals("Downloaded", text(row(maps), R.id.status));
        // the downloader reports "file incorrect" for a map this list does not hold
        app.sendBroadcast(new Intent("com.priravik.driver.service.MapDownloaderService")
                .putExtra("NAME_MAP", "0123456789abcdef0123456789abcdef").putExtra("PROGRESS_MAP", 0L).putExtra("STATUS", 4));
        shadowOf(Looper.getMainLooper()).idle();
        // The local file, the row's status and its path must all stay as they were.
        assertTrue(mapFile().exists());
        assertEquals("Downloaded", text(row(maps), R.id.status));
        assertEquals(mapFile().getAbsolutePath(), text(row(maps), R.id.path));
    }

    /**
     * Searches the view tree depth first and returns the first MapView it meets, or null if there
     * is none.
     */
    private static MapView mapView(View view) {
        if (view instanceof MapView) return (MapView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = mapView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void downloadedMapOfTheDriversCityBecomesTheOfflineSourceOfTheMainMap() throws Exception {
        // Added after setUp's map, so it is expected as row 1.
        State.MapFile city = Session.server.addMapFile("1.mbtiles", makeMbtiles("1")); // the map of city 1
        MainActivity main = Session.logIn("101", "1111"); // the log-in gives the city: none picked by hand
        CitiesMapsActivity maps = openMaps();
        row(maps, 1).performClick();
        runDownloader();
        Session.await(() -> text(row(maps, 1), R.id.status).startsWith("Downloaded"));

        // online, then offline again: the downloaded file is the offline source
        maps.findViewById(R.id.online).performClick();
        maps.findViewById(R.id.offline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloaded, Used", text(row(maps, 1), R.id.status));
        // The static is cleared before the reload, so the value checked next must come from the
        // saved settings and not from memory.
        AppSettings.offlineMapsSource = null;
        AppSettings.loadSettings(app);
        assertFalse(AppSettings.useOnlineMapsSource);
        // The offline source is stored as the local file name: the MD5, a dot, then the server's
        // name.
        assertEquals(city.md5 + ".1.mbtiles", AppSettings.offlineMapsSource);

        // the main map set up again, as after a map load: its tiles come from the downloaded file
        main.onMapLoaded();
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map over through a one-element array; the await then waits for
        // exactly one tile overlay, and awaitTiles is given a limit of 10000.
        mapView(main.getWindow().getDecorView()).getMapAsync(m -> map[0] = m);
        Session.await(() -> map[0] != null && map[0].getTileOverlays().size() == 1);
        assertTrue(map[0].awaitTiles(10000));
        // The map key is zoom/column/row, and "1/1/0" is the tile written with tile_row 1 in
        // makeMbtiles.
        assertArrayEquals(new byte[] {1, 2, 3}, map[0].getTiles().get("1/1/0").data);
    }
}
