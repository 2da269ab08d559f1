/*
 * Stand-in for Google Play services' MapView (com.google.android.gms.maps): a FrameLayout that
 * hosts a GoogleMap. getMapAsync hands the map to the callback on the main thread; the app forwards
 * the activity lifecycle to it. The view draws the map itself: the tile overlays' images, then
 * polylines, circles and markers, and the open info window; it pans on drag and turns taps into
 * marker and map clicks. Written for this project from its callers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout implements GoogleMap.ViewListener {
    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Tile, Bitmap> bitmaps = Collections.synchronizedMap(new IdentityHashMap<Tile, Bitmap>());
    private boolean destroyed;
    private View infoWindowView;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(context, this);
        setWillNotDraw(false);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            double[] saved = savedInstanceState.getDoubleArray(STATE_KEY);
            if (saved != null && saved.length == 4) {
                map.setCamera(new CameraPosition(new LatLng(saved[0], saved[1]), (float) saved[2], 0, (float) saved[3]), 0, false);
            }
        }
    }

    /**
     * Empty in this stub, as is onPause, so forwarding these calls changes nothing. Google Play
     * services' MapView needs onResume and onPause to run and stop the map's rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
        bitmaps.clear();
    }

    public void onDestroy() {
        if (!destroyed) {
            destroyed = true;
            map.destroy();
            bitmaps.clear();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(STATE_KEY, new double[]{c.target.latitude, c.target.longitude, c.zoom, c.bearing});
    }

    /** Hands the map to the callback on the main thread; a null callback is ignored. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed)
                    callback.onMapReady(map);
            }
        });
    }

    // ---- GoogleMap.ViewListener ----

    @Override
    public void onMapChanged() {
        postInvalidate();
        if (infoWindowView != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
    }

    @Override
    public void onInfoWindowChanged() {
        if (infoWindowView != null)
            removeView(infoWindowView);
        infoWindowView = map.makeInfoWindowView(getContext());
        if (infoWindowView != null) {
            infoWindowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickInfoWindow();
                }
            });
            // The info window is a live child view placed over the map. Google Play services
            // instead draws the info window as a static image, so buttons or changing content
            // inside it do not respond there.
            addView(infoWindowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    // ---- layout and drawing ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.setViewport(w, h, getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker marker = map.getInfoWindowMarker();
        if (infoWindowView != null && marker != null) {
            float[] p = rotated(map.toScreen(marker.getPosition()));
            int iconHeight = 0;
            Drawable icon = icon(marker);
            if (icon != null)
                iconHeight = Math.round(icon.getIntrinsicHeight() * marker.getAnchorV());
            int w = infoWindowView.getMeasuredWidth(), h = infoWindowView.getMeasuredHeight();
            int x = Math.round(p[0] - w / 2.0F), y = Math.round(p[1] - iconHeight - h);
            infoWindowView.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        canvas.save();
        canvas.rotate(-camera.bearing, getWidth() / 2.0F, getHeight() / 2.0F);
        // A flat colour is the only base map here, and no map imagery is drawn for any map type.
        // Google Play services renders roads, labels or satellite imagery for its non-NONE map
        // types.
        if (map.getMapType() != GoogleMap.MAP_TYPE_NONE)
            canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDC));
        for (TileOverlay overlay : map.getTileOverlays())
            drawTiles(canvas, overlay, camera);
        List<Object> shapes = new ArrayList<Object>();
        shapes.addAll(map.getPolylines());
        shapes.addAll(map.getCircles());
        shapes.addAll(map.getMarkers());
        Collections.sort(shapes, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(zIndex(a), zIndex(b));
            }
        });
        for (Object shape : shapes) {
            if (shape instanceof Polyline)
                drawPolyline(canvas, (Polyline) shape);
            else if (shape instanceof Circle)
                drawCircle(canvas, (Circle) shape);
            else
                drawMarker(canvas, (Marker) shape);
        }
        canvas.restore();
    }

    private void drawTiles(Canvas canvas, TileOverlay overlay, CameraPosition camera) {
        int z = map.tileZoom();
        int n = 1 << z;
        double tilePx = Mercator.TILE_SIZE * Math.pow(2, camera.zoom - z) * map.getDensity();
        double cx = Mercator.worldX(camera.target.longitude) / Mercator.TILE_SIZE * n;
        double cy = Mercator.worldY(camera.target.latitude) / Mercator.TILE_SIZE * n;
        for (Map.Entry<String, Tile> entry : overlay.getTiles().entrySet()) {
            Tile tile = entry.getValue();
            if (tile == TileProvider.NO_TILE || tile.data == null)
                continue;
            String[] key = entry.getKey().split("/");
            if (Integer.parseInt(key[0]) != z)
                continue;
            double tx = Integer.parseInt(key[1]), ty = Integer.parseInt(key[2]);
            if (tx - cx > n / 2.0)
                tx -= n;
            else if (cx - tx > n / 2.0 + 1)
                tx += n;
            Bitmap bitmap = bitmaps.get(tile);
            if (bitmap == null) {
                try {
                    bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                } catch (Throwable e) {
                    bitmap = null;
                }
                if (bitmap == null)
                    continue;
                bitmaps.put(tile, bitmap);
            }
            float left = (float) (getWidth() / 2.0 + (tx - cx) * tilePx);
            float top = (float) (getHeight() / 2.0 + (ty - cy) * tilePx);
            canvas.drawBitmap(bitmap, null, new RectF(left, top, (float) (left + tilePx), (float) (top + tilePx)), null);
        }
    }

    private void drawPolyline(Canvas canvas, Polyline polyline) {
        List<LatLng> points = polyline.getPoints();
        if (!polyline.isVisible() || points.size() < 2)
            return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] p = map.toScreen(points.get(i));
            if (i == 0)
                path.moveTo(p[0], p[1]);
            else
                path.lineTo(p[0], p[1]);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(polyline.getWidth());
        paint.setColor(polyline.getColor());
        canvas.drawPath(path, paint);
    }

    private void drawCircle(Canvas canvas, Circle circle) {
        if (!circle.isVisible())
            return;
        float[] p = map.toScreen(circle.getCenter());
        float radius = (float) (circle.getRadius() / map.metresPerPx());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.getFillColor());
        canvas.drawCircle(p[0], p[1], radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circle.getStrokeWidth());
        paint.setColor(circle.getStrokeColor());
        canvas.drawCircle(p[0], p[1], radius, paint);
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        if (!marker.isVisible())
            return;
        float[] p = map.toScreen(marker.getPosition());
        Drawable icon = icon(marker);
        canvas.save();
        canvas.rotate(marker.getRotation() + (marker.isFlat() ? 0 : map.getCameraPosition().bearing), p[0], p[1]);
        if (icon != null) {
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
            int left = Math.round(p[0] - w * marker.getAnchorU()), top = Math.round(p[1] - h * marker.getAnchorV());
            icon.setBounds(left, top, left + w, top + h);
            icon.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(p[0], p[1] - 12 * map.getDensity(), 8 * map.getDensity(), paint);
        }
        canvas.restore();
    }

    private Drawable icon(Marker marker) {
        if (marker.getIcon() == null)
            return null;
        try {
            return getContext().getDrawable(marker.getIcon().getResourceId());
        } catch (Throwable e) {
            return null;
        }
    }

    private static float zIndex(Object shape) {
        if (shape instanceof Polyline)
            return ((Polyline) shape).getZIndex();
        if (shape instanceof Circle)
            return ((Circle) shape).getZIndex();
        return ((Marker) shape).getZIndex();
    }

    /** Applies the camera bearing rotation about the centre to a toScreen result. */
    private float[] rotated(float[] p) {
        double b = Math.toRadians(-map.getCameraPosition().bearing);
        double dx = p[0] - getWidth() / 2.0, dy = p[1] - getHeight() / 2.0;
        return new float[]{(float) (getWidth() / 2.0 + dx * Math.cos(b) - dy * Math.sin(b)),
                (float) (getHeight() / 2.0 + dx * Math.sin(b) + dy * Math.cos(b))};
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Only a single-pointer drag pans the map here, and extra pointers are not tracked. The
        // pinch zoom, rotation, tilt and double-tap zoom that Google Play services' MapView
        // handles by default are absent.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)) {
                    dragging = true;
                    map.setCamera(map.getCameraPosition(), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE, false);
                }
                if (dragging) {
                    map.setCamera(map.dragged(event.getX() - lastX, event.getY() - lastY), 0, false);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.setCamera(map.getCameraPosition(), 0, true);
                } else {
                    Marker hit = markerAt(event.getX(), event.getY());
                    if (hit != null)
                        map.clickMarker(hit);
                    else
                        map.clickMap(map.fromScreen(event.getX(), event.getY()));
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                    map.setCamera(map.getCameraPosition(), 0, true);
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The topmost visible marker whose icon (or a 24 dp square) is under the point. */
    private Marker markerAt(float x, float y) {
        Marker best = null;
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible())
                continue;
            float[] p = rotated(map.toScreen(marker.getPosition()));
            Drawable icon = icon(marker);
            float half = 24 * map.getDensity();
            float w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : half * 2;
            float h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : half * 2;
            float left = p[0] - w * marker.getAnchorU(), top = p[1] - h * marker.getAnchorV();
            if (x >= left && x <= left + w && y >= top && y <= top + h
                    && (best == null || marker.getZIndex() >= best.getZIndex()))
                best = marker;
        }
        return best;
    }
}
