/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps): the map behind a
 * MapView or SupportMapFragment. It keeps markers, circles, polylines, tile overlays and the camera,
 * reports camera moves, clicks and info windows to the app's listeners on the main thread, and asks
 * each tile overlay's TileProvider for the tiles that cover the viewport whenever an overlay is
 * added or the camera moves. Written for this project from its callers. Members marked "stand-in"
 * are not in the real library: they let the map view draw and let tests look and click.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapObjectHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Stand-in: what the owning MapView hears. */
    interface ViewListener {
        void onMapChanged();

        void onInfoWindowChanged();
    }

    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ViewListener viewListener;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<TileOverlay>();
    private ExecutorService tileExecutor;
    private final MapObjectHost host = new Host();

    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private volatile Marker infoWindowMarker;

    // Viewport in px and px per dp; a nominal phone screen until the view is laid out.
    private volatile int widthPx;
    private volatile int heightPx;
    private volatile float density;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context, ViewListener viewListener) {
        this.viewListener = viewListener;
        density = context.getResources().getDisplayMetrics().density;
        if (density <= 0)
            density = 1.0F;
        widthPx = Math.round(360 * density);
        heightPx = Math.round(640 * density);
    }

    // ---- objects ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, host);
        circles.add(circle);
        changed();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, host);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        synchronized (this) {
            if (tileExecutor == null || tileExecutor.isShutdown()) {
                tileExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "GoogleMap-tiles");
                        t.setDaemon(true);
                        return t;
                    }
                });
            }
        }
        TileOverlay overlay = new TileOverlay(options, host, tileExecutor);
        tileOverlays.add(overlay);
        loadTiles(overlay);
        changed();
        return overlay;
    }

    /** Removes every marker, circle, polyline and tile overlay. */
    public void clear() {
        for (TileOverlay overlay : tileOverlays)
            overlay.remove();
        markers.clear();
        circles.clear();
        polylines.clear();
        tileOverlays.clear();
        setInfoWindowMarker(null);
        changed();
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /** The stand-in moves at once; the duration is not waited for. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
        if (maxZoomPreference < minZoomPreference)
            maxZoomPreference = minZoomPreference;
        reconstrain();
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
        if (minZoomPreference > maxZoomPreference)
            minZoomPreference = maxZoomPreference;
        reconstrain();
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        reconstrain();
    }

    private void changeCamera(CameraUpdate update, int reason, final CancelableCallback callback) {
        CameraPosition next = update.move.apply(camera, density, widthPx / density, heightPx / density);
        setCamera(constrain(next), reason, true);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** Sets the camera; reports the start of the move (reason > 0) and, when idle is true, its end. */
    void setCamera(CameraPosition next, final int reason, boolean idle) {
        camera = next;
        if (reason > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnCameraMoveStartedListener listener = cameraMoveStartedListener;
                    if (listener != null)
                        listener.onCameraMoveStarted(reason);
                }
            });
        }
        for (TileOverlay overlay : tileOverlays)
            loadTiles(overlay);
        changed();
        if (idle) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnCameraIdleListener listener = cameraIdleListener;
                    if (listener != null)
                        listener.onCameraIdle();
                }
            });
        }
    }

    private void reconstrain() {
        CameraPosition constrained = constrain(camera);
        if (!constrained.equals(camera))
            setCamera(constrained, 0, false);
    }

    CameraPosition constrain(CameraPosition position) {
        float minZoom = Math.max(MIN_ZOOM, minZoomPreference);
        float maxZoom = Math.min(MAX_ZOOM, maxZoomPreference);
        if (minZoom > maxZoom)
            minZoom = maxZoom;
        float zoom = position.zoom;
        if (Float.isNaN(zoom) || zoom < minZoom)
            zoom = minZoom;
        if (zoom > maxZoom)
            zoom = maxZoom;
        double lat = position.target.latitude, lng = position.target.longitude;
        LatLngBounds bounds = cameraTargetBounds;
        if (bounds != null && !bounds.contains(position.target)) {
            lat = Math.max(bounds.southwest.latitude, Math.min(bounds.northeast.latitude, lat));
            if (bounds.southwest.longitude <= bounds.northeast.longitude)
                lng = Math.max(bounds.southwest.longitude, Math.min(bounds.northeast.longitude, lng));
        }
        lat = Math.max(-Mercator.MAX_LATITUDE, Math.min(Mercator.MAX_LATITUDE, lat));
        return new CameraPosition(new LatLng(lat, lng), zoom, position.tilt, position.bearing);
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    /** The stand-in draws no my-location dot of its own, so the switch is not kept. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    // ---- listeners ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- stand-in: looking and clicking ----

    /** Stand-in: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Stand-in: the circles on the map. */
    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    /** Stand-in: the polylines on the map. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** Stand-in: the tile overlays on the map, in the order they were added. */
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(tileOverlays);
    }

    /** Stand-in: the tiles the overlays hold for the current viewport, by "zoom/x/y" (the last overlay wins). */
    public Map<String, Tile> getTiles() {
        Map<String, Tile> all = new LinkedHashMap<String, Tile>();
        for (TileOverlay overlay : tileOverlays)
            all.putAll(overlay.getTiles());
        return all;
    }

    /** Stand-in: waits until every overlay has its answers for the current viewport; false on timeout. */
    public boolean awaitTiles(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (TileOverlay overlay : tileOverlays) {
            if (!overlay.awaitTiles(Math.max(0, end - System.currentTimeMillis())))
                return false;
        }
        return true;
    }

    /** Stand-in: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Stand-in: a tap on the map (not on a marker): closes the info window and tells the map-click listener. */
    public void clickMap(LatLng point) {
        setInfoWindowMarker(null);
        OnMapClickListener listener = mapClickListener;
        if (listener != null)
            listener.onMapClick(point);
    }

    /**
     * Stand-in: a tap on a marker. The marker-click listener may consume it; otherwise the camera
     * centres on the marker and its info window opens, as on the real map.
     */
    public boolean clickMarker(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        if (listener != null && listener.onMarkerClick(marker))
            return true;
        changeCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
        marker.showInfoWindow();
        return false;
    }

    /** Stand-in: a tap on the open info window. */
    public void clickInfoWindow() {
        Marker marker = infoWindowMarker;
        OnInfoWindowClickListener listener = infoWindowClickListener;
        if (marker != null && listener != null)
            listener.onInfoWindowClick(marker);
    }

    // ---- for the map view ----

    void setViewport(int widthPx, int heightPx, float density) {
        if (widthPx <= 0 || heightPx <= 0)
            return;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density > 0 ? density : 1.0F;
        for (TileOverlay overlay : tileOverlays)
            loadTiles(overlay);
    }

    float getDensity() {
        return density;
    }

    /** The zoom level whose tiles are shown at the current camera zoom. */
    int tileZoom() {
        return Math.max(0, Math.min(22, Math.round(camera.zoom)));
    }

    /** Screen position (px, before the bearing rotation about the centre) of a point. */
    float[] toScreen(LatLng point) {
        CameraPosition c = camera;
        double scale = Math.pow(2, c.zoom) * density;
        double cx = Mercator.worldX(c.target.longitude), cy = Mercator.worldY(c.target.latitude);
        double x = Mercator.worldX(point.longitude) - cx;
        if (x > Mercator.TILE_SIZE / 2)
            x -= Mercator.TILE_SIZE;
        else if (x < -Mercator.TILE_SIZE / 2)
            x += Mercator.TILE_SIZE;
        double y = Mercator.worldY(point.latitude) - cy;
        return new float[]{(float) (widthPx / 2.0 + x * scale), (float) (heightPx / 2.0 + y * scale)};
    }

    /** The point under a screen position (px, as touched, so with the bearing applied). */
    LatLng fromScreen(float sx, float sy) {
        CameraPosition c = camera;
        double dx = sx - widthPx / 2.0, dy = sy - heightPx / 2.0;
        double b = Math.toRadians(c.bearing);
        double rx = dx * Math.cos(b) - dy * Math.sin(b);
        double ry = dx * Math.sin(b) + dy * Math.cos(b);
        double scale = Math.pow(2, c.zoom) * density;
        return Mercator.fromWorld(Mercator.worldX(c.target.longitude) + rx / scale,
                Mercator.worldY(c.target.latitude) + ry / scale);
    }

    /** Metres per px at the camera target. */
    double metresPerPx() {
        return Mercator.metresPerDp(camera.target.latitude, camera.zoom) / density;
    }

    /** Moves the camera by a drag of (dx, dy) px. */
    CameraPosition dragged(float dx, float dy) {
        LatLng target = fromScreen(widthPx / 2.0F - dx, heightPx / 2.0F - dy);
        CameraPosition c = camera;
        return constrain(new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    /** The open info window's view, from the adapter or a default title/snippet box; null if none. */
    View makeInfoWindowView(Context context) {
        Marker marker = infoWindowMarker;
        if (marker == null)
            return null;
        InfoWindowAdapter adapter = infoWindowAdapter;
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(marker);
            if (view == null) {
                View contents = adapter.getInfoContents(marker);
                if (contents != null)
                    view = frame(context, contents);
            }
        }
        if (view == null && marker.getTitle() != null) {
            TextView text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            view = frame(context, text);
        }
        return view;
    }

    private static View frame(Context context, View contents) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.WHITE);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    void destroy() {
        synchronized (this) {
            if (tileExecutor != null)
                tileExecutor.shutdownNow();
        }
    }

    private void loadTiles(TileOverlay overlay) {
        CameraPosition c = camera;
        int z = tileZoom();
        double tileDp = Mercator.TILE_SIZE * Math.pow(2, c.zoom - z);
        double w = widthPx / density, h = heightPx / density;
        double halfW = w / 2, halfH = h / 2;
        if (c.bearing != 0) {
            halfW = halfH = Math.sqrt(w * w + h * h) / 2;
        }
        double n = 1 << z;
        double cx = Mercator.worldX(c.target.longitude) / Mercator.TILE_SIZE * n;
        double cy = Mercator.worldY(c.target.latitude) / Mercator.TILE_SIZE * n;
        overlay.loadTiles(z, (int) Math.floor(cx - halfW / tileDp), (int) Math.floor(cx + halfW / tileDp),
                (int) Math.floor(cy - halfH / tileDp), (int) Math.floor(cy + halfH / tileDp));
    }

    private void setInfoWindowMarker(Marker marker) {
        if (infoWindowMarker != marker) {
            infoWindowMarker = marker;
            if (viewListener != null)
                viewListener.onInfoWindowChanged();
        } else if (marker != null && viewListener != null) {
            // showInfoWindow again re-renders the window, as on the real map.
            viewListener.onInfoWindowChanged();
        }
    }

    private void changed() {
        if (viewListener != null)
            viewListener.onMapChanged();
    }

    private final class Host implements MapObjectHost {
        @Override
        public void onChanged() {
            changed();
        }

        @Override
        public void onRemoved(Object object) {
            if (object == infoWindowMarker)
                setInfoWindowMarker(null);
            markers.remove(object);
            circles.remove(object);
            polylines.remove(object);
            tileOverlays.remove(object);
            changed();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            setInfoWindowMarker(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker)
                setInfoWindowMarker(null);
        }
    }
}
