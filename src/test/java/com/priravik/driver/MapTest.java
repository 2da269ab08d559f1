/*
 * Robolectric tests that drive the driver app's map against the Session test server, checking that
 * tiles are first fetched online and then reused, that an expired tile is fetched again, and that
 * an offline MBTiles file serves its tile. Further tests cover the own-position marker and route
 * placed from a location, free-order markers that open the order screen, handing a destination to
 * a navigation app, the order-details map and adding a route stop by tapping the map. setUp resets
 * the map source and the tile cache and starts a Session, which tearDown stops. Each test logs a
 * driver in before it looks for the map.
 */
package com.priravik.driver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.maps.tilecache.TileDatabase;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.OrderActivity;
import com.priravik.driver.ui.maps.markers.OrderClusterItem;
import com.priravik.driver.ui.sheet.SlideMenuSheet;
import com.priravik.driver5.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The application Robolectric creates for the current test; the settings, storage paths and
     * package manager used below all belong to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Passing null to setOnlineMapsSource is expected to bring back the default online source,
        // so a source chosen in one test does not leak into the next.
        AppSettings.setOnlineMapsSource(app, null);
        // the tile cache is a process-wide singleton; each test has a new app (and data dir)
        Field instance = TileDatabase.class.getDeclaredField("instance");
        // The field is private, so reflection has to open it before it can be set.
        instance.setAccessible(true);
        // Nulling the static field forces the next use of TileDatabase to build a new database
        // inside the new app's data dir, instead of keeping the previous test's handle.
        instance.set(null, null);
        // The Session starts only once the cache is cleared, so nothing it starts can reach the
        // old database.
        Session.start();
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Searches depth-first in pre-order and includes the view itself, so the first match in
        // layout order wins; it returns null when no view in the tree has the type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V v = find(((ViewGroup) view).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static GoogleMap mapOf(MainActivity main) {
        // The MapView is found by type, not by id, anywhere under the activity's decor view.
        MapView view = find(main.getWindow().getDecorView(), MapView.class);
        assertNotNull("no map on the main screen", view);
        GoogleMap[] map = new GoogleMap[1];
        // The map comes through a callback, so a one-element array carries it out of the lambda.
        view.getMapAsync(m -> map[0] = m);
        // Waiting for a tile overlay as well as the map means tiles can already be requested when
        // this returns.
        Session.await(() -> map[0] != null && !map[0].getTileOverlays().isEmpty());
        return map[0];
    }

    private static void awaitTiles(GoogleMap map) throws InterruptedException {
        // Fails the test if the map's tiles have not all loaded within 10000 ms.
        assertTrue(map.awaitTiles(10000));
    }

    private void setOrderState(String state) {
        // Works on order 5004 of the server state, which the drivers logged in as 102 in these
        // tests act on.
        Session.server.state.setOrderState(Session.server.state.order("5004"), state);
    }

    @Test
    public void tilesOfTheViewComeFromTheServerThenFromTheCache() throws Exception {
        MainActivity main = Session.logIn("101", "1111");
        // No location has been given yet, so the camera target checked below is the start
        // position.
        GoogleMap map = mapOf(main);
        // before any fix the map opens at the centre of the driver's city (its tile 12/2476/1280)
        assertEquals(55.7558, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(37.6173, map.getCameraPosition().target.longitude, 1e-6);
        awaitTiles(map);
        Map<String, Tile> tiles = map.getTiles();
        assertTrue(tiles.containsKey("12/2476/1280"));
        // A single server hit shows the first load came over the network.
        assertEquals(1, Session.server.tileHits(12, 2476, 1280));

        // zoom out and back in: the view's tiles are asked for again and come from TileDatabase
        main.findViewById(R.id.zoom_out).performClick();
        awaitTiles(map);
        main.findViewById(R.id.zoom_in).performClick();
        awaitTiles(map);
        // Zoom 12 confirms the view is back at the level of the first load.
        assertEquals(12f, map.getCameraPosition().zoom, 0.01);
        assertNotNull(map.getTiles().get("12/2476/1280"));
        // The count is still 1, so the second copy came from TileDatabase and not from the server.
        assertEquals(1, Session.server.tileHits(12, 2476, 1280));
    }

    @Test
    public void anExpiredTileIsFetchedAgain() throws Exception {
        // A lifetime of minus one hour makes every tile the server sends already out of date when
        // it arrives, so the cached copy cannot be reused.
        Session.server.tileLifetimeMs = -3600_000L;
        MainActivity main = Session.logIn("101", "1111");
        GoogleMap map = mapOf(main);
        awaitTiles(map);
        main.findViewById(R.id.zoom_out).performClick();
        awaitTiles(map);
        main.findViewById(R.id.zoom_in).performClick();
        awaitTiles(map);
        // Two hits, the first load and the refetch after zooming back in, show the stale cache
        // entry was not served.
        assertEquals(2, Session.server.tileHits(12, 2476, 1280));
    }

    /** PriravikDriver/maps on the storage volume, which Robolectric does not report as mounted by itself. */
    private File mapsDir() {
        // The first external files dir has the form volume/Android/data/package/files.
        File root = app.getExternalFilesDirs(null)[0];
        // Cutting the path just before "Android/data" leaves the root of the storage volume.
        File volume = new File(root.getPath().substring(0, root.getPath().indexOf("Android/data")));
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        File dir = new File(volume, "PriravikDriver/maps");
        // Either the directory already exists or it is created; if neither holds the test fails
        // here.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    @Test
    public void anOfflineMbtilesFileServesItsTile() throws Exception {
        // The file is placed in the maps directory that the offline source setting names below.
        File file = new File(mapsDir(), "a1.test.mbtiles");
        // Tile data starting with the PNG signature bytes, which tile.data must return unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // the camera starts at the centre of the driver's city (55.7558, 37.6173), held inside the file's bounds
        double lat = 55.755, lng = 37.6173;
        // Standard Web Mercator tile column at zoom 12, where 4096 = 2^12 tiles span each axis:
        // (37.6173 + 180) / 360 * 4096 = 2476.001, giving x = 2476.
        int x = (int) Math.floor((lng + 180) / 360 * 4096);
        double sin = Math.sin(Math.toRadians(lat));
        // Standard Web Mercator tile row at zoom 12, counted from the north edge as the map's tile
        // keys use it.
        int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 4096);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Bounds are west, south, east, north, so the top edge is 55.755, just south of the city
        // centre's 55.7558 that the first test expects as the start position.
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '12'), ('maxzoom', '14'), ('bounds', '37.61,55.745,37.63,55.755')");
        db.execSQL("INSERT INTO tiles VALUES (12, ?, ?, ?)", new Object[]{x, 4095 - y, png});
        db.close();
        AppSettings.setOfflineMapsSource(app, "a1.test.mbtiles", "Test city");

        MainActivity main = Session.logIn("101", "1111");
        GoogleMap map = mapOf(main);
        awaitTiles(map);
        // The camera is expected at 55.755, the top of the bounds, instead of the city centre's
        // 55.7558.
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-6);
        Tile tile = map.getTiles().get("12/" + x + "/" + y);
        // On failure the message lists the tile keys the map does hold.
        assertNotNull(map.getTiles().keySet().toString(), tile);
        assertArrayEquals(png, tile.data);
        // No tile request reached the server, so the tile came only from the file.
        assertTrue(Session.server.state.tileHits.isEmpty());
    }

    private static void awaitTicking(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            // Each round moves the main looper's clock on by 500 ms, so delayed and throttled work
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The short real sleep gives background threads, such as the server and network calls,
            // time to answer.
            Thread.sleep(20);
        }
        // Checking the condition again after the loop makes a timeout fail the test.
        assertTrue(condition.getAsBoolean());
    }

    private Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // An accuracy of 12 m; the test below expects it back as the radius of the accuracy
        // circle.
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime clock are set to now, so the location
        // is current by either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void theRouteAndOwnMarkerArePlacedFromAFix() throws Exception {
        // ARRIVED is set before log-in so the app's first state poll already sees the order in
        // that state.
        setOrderState("ARRIVED");
        MainActivity main = Session.logIn("102", "2222");
        GoogleMap map = mapOf(main);
        // fixes as the platform/fused location listener hands them to the app (one a tick: a fix is
        // taken once the state poll has given the server time); the map refresh is throttled by SystemClock
        awaitTicking(() -> {
            ((DriverApplication) app).onLocationChanged(fix(55.7700, 37.6150));
            // The location is sent again on each tick until a visible marker sits at exactly
            // 55.77, 37.615.
            return map.getMarkers().stream().anyMatch(own -> own.isVisible()
                    && Math.abs(own.getPosition().latitude - 55.77) < 1e-7 && Math.abs(own.getPosition().longitude - 37.615) < 1e-7);
        });
        assertEquals(12, map.getCircles().get(0).getRadius(), 0.01);
        Polyline route = map.getPolylines().get(0);
        assertTrue(route.isVisible());
        // The first route point is expected at 55.79, 37.61, and the last one at 55.76, 37.618.
        assertEquals(new LatLng(55.79, 37.61), route.getPoints().get(0));
        assertEquals(new LatLng(55.76, 37.618), route.getPoints().get(route.getPoints().size() - 1));
    }

    @Test
    public void aFreeOrderOfTheServerIsOnTheMapAndOpens() throws Exception {
        // The server state is also read by the server's own thread, so writes to it are made under
        // its lock.
        synchronized (Session.server.state) {
            // EMPTY is set for driver 101 before log-in, so the free orders 5001 and 5002 are
            // expected on the map.
            Session.server.state.driver("101").state = "EMPTY";
        }
        MainActivity main = Session.logIn("101", "1111");
        GoogleMap map = mapOf(main);
        assertEquals(new LatLng(55.756, 37.618), openFromMap(main, map, "5001").getPosition());
        // the order screen covers the main screen and closes: a second order opens from the map too
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        // The second order's marker must still open its screen after that stop and start.
        openFromMap(main, map, "5002");
    }

    private static Marker openFromMap(MainActivity main, GoogleMap map, String id) {
        Marker[] order = new Marker[1];
        // Markers are polled until one is tagged as an OrderClusterItem with the wanted order id;
        // if several match, the last one in the list is kept.
        Session.await(() -> {
            for (Marker m : map.getMarkers())
                if (m.getTag() instanceof OrderClusterItem && id.equals(((OrderClusterItem) m.getTag()).getOrderId()))
                    order[0] = m;
            return order[0] != null;
        });
        map.clickMarker(order[0]);
        // The order screen opens from the info window click, which follows the marker click that
        // shows the window.
        map.clickInfoWindow();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, OrderActivity.class), opened.getComponent());
        // The order id travels as a long extra named "order"; 0 would be read if it were missing.
        assertEquals(Long.parseLong(id), opened.getLongExtra("order", 0));
        return order[0];
    }

    private static void clickRow(MainActivity main, String text) {
        // The rows of the "actions" sheet are built after it is shown, so the wait lasts until the
        // sheet exists and its list has children.
        Session.await(() -> {
            SlideMenuSheet sheet = (SlideMenuSheet) main.getSupportFragmentManager().findFragmentByTag("actions");
            return sheet != null && sheet.panelList != null && sheet.panelList.getChildCount() > 0;
        });
        SlideMenuSheet sheet = (SlideMenuSheet) main.getSupportFragmentManager().findFragmentByTag("actions");
        for (int i = 0; i < sheet.panelList.getChildCount(); i++) {
            View row = sheet.panelList.getChildAt(i);
            // The row's label is its first TextView in depth-first order.
            TextView label = find(row, TextView.class);
            if (label != null && text.equals(label.getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Rows are matched by their exact text; when no row matches, the test fails with that
        // text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void navigationAppGetsTheChosenDestination() throws Exception {
        // Installing two navigation packages gives the app a choice of apps, so a list is offered
        // for the driver to pick from.
        for (String pkg : new String[]{"com.google.android.apps.maps", "com.waze"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        setOrderState("ARRIVED");
        MainActivity main = Session.logIn("102", "2222");
        mapOf(main);
        View button = main.findViewById(R.id.go_to_navigator);
        Session.await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // The destination row is chosen first, which then leads to the choice of app.
        clickRow(main, "Theatre square");
        Session.await(() -> {
            SlideMenuSheet sheet = (SlideMenuSheet) main.getSupportFragmentManager().findFragmentByTag("actions");
            // The save-choice check box only becomes visible after the destination has been
            // picked.
            return sheet != null && sheet.saveSelect != null && sheet.saveSelect.getVisibility() == View.VISIBLE;
        });
        ((SlideMenuSheet) main.getSupportFragmentManager().findFragmentByTag("actions")).saveSelect.setChecked(true);
        clickRow(main, "Waze");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent is sent to the chosen package, so no app chooser appears.
        assertEquals("com.waze", intent.getPackage());
        // the destination is kept as float (NavigationApp): 55.76 comes out as 55.759998
        String[] ll = intent.getData().getQueryParameter("ll").split(",");
        assertEquals(55.76, Double.parseDouble(ll[0]), 1e-5);
        assertEquals(37.618, Double.parseDouble(ll[1]), 1e-5);
        // The saved default is the chosen package name.
        assertEquals("com.waze", AppSettings.defaultNavigator);
    }

    @Test
    public void theOrderDetailsMapShowsTheAddressesAndRoute() throws Exception {
        Session.logIn("101", "1111");
        Intent intent = new Intent(app, OrderActivity.class).putExtra("order", 5001L);
        // The activity is built straight from an intent carrying order 5001, instead of being
        // opened from the main screen.
        OrderActivity order = org.robolectric.Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        View swipe = order.findViewById(R.id.swipeButtonRight);
        // The swipe button is expected to show only once the order has loaded.
        Session.await(() -> swipe.getVisibility() == View.VISIBLE);
        swipe.performClick();
        MapView view = find(order.getWindow().getDecorView(), MapView.class);
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // Waiting for three markers gives the screen time to place them all; only the visible ones
        // are compared below.
        Session.await(() -> map[0] != null && map[0].getMarkers().size() >= 3);
        java.util.List<LatLng> at = new java.util.ArrayList<>();
        for (Marker m : map[0].getMarkers()) if (m.isVisible()) at.add(m.getPosition());
        // Exactly two visible markers are expected, in this order: 55.756, 37.618 first, then
        // 55.78, 37.633.
        assertEquals(java.util.Arrays.asList(new LatLng(55.756, 37.618), new LatLng(55.78, 37.633)), at);
        assertTrue(map[0].getPolylines().get(0).isVisible());
    }

    private static void clickItem(String text) {
        // Uses the most recent dialog, which must be a support AlertDialog with a list.
        android.widget.ListView list = ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(list.getItemAtPosition(i).toString())) {
                // Items are matched by the text of their toString and clicked with a null view;
                // when no item matches, the test fails with that text.
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void aStopTappedOnTheMapIsLookedUpAndOffered() throws Exception {
        // With DRIVING, the route can be edited from the main screen's second action button.
        setOrderState("DRIVING");
        MainActivity main = Session.logIn("102", "2222");
        GoogleMap map = mapOf(main);
        View actions = main.findViewById(R.id.info_action2_button);
        // Waiting for the tracked order to be 5004 makes sure the menu acts on that order.
        Session.await(() -> actions.isShown() && "5004".equals(TrackingStore.orderId));
        actions.performClick();
        clickItem("Edit order");
        clickItem("Add point on map");
        // The tapped point's latitude, 55.77, is the one the FindAddresses request must carry.
        map.clickMap(new LatLng(55.77, 37.62));
        main.findViewById(R.id.info_operation_ok).performClick();
        Intent[] next = new Intent[1];
        // the main screen's permission request may come first
        Session.await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null && next[0].getComponent() != null);
        // The latitude reaches the server as the string "55.77".
        assertEquals("55.77", Session.server.state.requestsOf("FindAddresses").get(0).params.get("latitude"));
        assertEquals(com.priravik.driver.ui.activities.EditPointsAutocompleteActivity.class.getName(), next[0].getComponent().getClassName());
        // the first (nearest) address is chosen and handed to the route editor
        android.app.Activity pick = org.robolectric.Robolectric.buildActivity(
                com.priravik.driver.ui.activities.EditPointsAutocompleteActivity.class, next[0]).setup().get();
        android.widget.ListView list = pick.findViewById(R.id.list);
        Session.await(() -> list.getCount() > 0);
        // Clicking row 0 picks the first address, which is listed first as the nearest.
        list.performItemClick(null, 0, 0);
        Intent[] route = new Intent[1];
        // a permission request may come first
        Session.await(() -> (route[0] = shadowOf(pick).getNextStartedActivity()) != null && route[0].getComponent() != null);
        assertEquals(com.priravik.driver.ui.activities.EditPointsActivity.class.getName(), route[0].getComponent().getClassName());
        // The picked address returns as the "result" extra, compared by its text with the clicked
        // row.
        assertEquals(list.getItemAtPosition(0).toString(), route[0].getParcelableExtra("result").toString());
    }
}
