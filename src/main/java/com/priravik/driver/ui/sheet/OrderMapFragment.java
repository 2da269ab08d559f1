/*
 * Shows an order on a Google map: the route polyline, markers for the order's address points,
 * short connectors from the first and last address to the route's ends, and the driver's own
 * position with an accuracy circle. The map arrives asynchronously, so drawRoute keeps a route
 * that comes in earlier and onMapReady draws it. updateMap then adds the tile overlay, rebuilds
 * the address markers and moves the driver marker. One LatLngBounds.Builder collects every route
 * point, address and position seen, and each updateMap call animates the camera to fit it. The
 * latest location is written by location callbacks and read by the click handler and updateMap
 * under one lock.
 */
package com.priravik.driver.ui.sheet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.MarkerManager;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.LocationFilter;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.location.listeners.LocationListener2;
import com.priravik.driver.ui.maps.ProviderUtils;
import com.priravik.driver.ui.maps.animation.LatLngInterpolator.LinearLatLngInterpolator;
import com.priravik.driver.ui.maps.animation.MarkerAnimator;
import com.priravik.driver.maps.tilecache.BoundedTileProvider;
import com.priravik.driver.maps.tilecache.BoundedTileSource;
import com.priravik.driver.model.OrderDetails.DetailLine;
import com.priravik.driver.ui.activities.OrderActivity;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

import ru.priravik.tools.ViewUtils;

public class OrderMapFragment extends Fragment implements OnMapReadyCallback, AppConstants, LocationListener2 {

    /**
     * Selects which end of the route line drawEdgeSegment connects to.
     */
    private static enum RoutePointType {
        START,
        END
    }

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private List<LatLng> routePoints;

    private Location location;

    private Marker myMarker;
    private Circle accuracyCircle;
    /**
     * Created once and reused by every MarkerAnimator.animate call for the driver marker.
     */
    private LinearLatLngInterpolator markerAnimState;

    private TileOverlay tileOverlay;

    private Polyline routeLine;
    private Polyline startLine, endLine;
    /**
     * Guards location, which setLocation writes and which MyLocationClick and updateMap copy out
     * before use.
     */
    private Object lock = new Object();
    private View myLocationButton;
    private MarkerManager.Collection markerManager;
    private View rootView;
    /**
     * Collects points for the camera fit; it is created in setupControls and is not reset
     * elsewhere, so the fitted area only grows.
     */
    private LatLngBounds.Builder boundsBuilder;
    private int zoom;
    private LatLng defaultCenter;
    private TextView copyrightView;

    private BoundedTileProvider tileSource;
    /**
     * Route held back by drawRoute while the map is not ready; onMapReady passes it back to
     * drawRoute.
     */
    private double[][][] pendingRoute;

    /**
     * Returns null for a null or empty array. Rows that are null or shorter than two values are
     * skipped, so {{55.7, 37.6}, {1.0}} gives a single LatLng, and an array of only short rows
     * gives an empty list.
     */
    private List<LatLng> toLatLngs(double[][] points) {
        List<LatLng> result = null;
        if (points != null && points.length > 0) {
            result = new ArrayList<LatLng>(points.length);
            for (int i = 0; i < points.length; i++) {
                double[] latLon = points[i];
                if (latLon == null || latLon.length < 2) continue;
                result.add(new LatLng(latLon[0], latLon[1]));
            }
        }
        return result;
    }

    /**
     * Adds a straight connector from an address point to the nearest end of the route line, only
     * when they differ by more than TrackingStore.accuracyMeters. Nothing is drawn while the
     * route line has no points.
     */
    private void drawEdgeSegment(LatLng point, RoutePointType type) {
        if (routeLine != null && map != null && !routeLine.getPoints().isEmpty()) {
            if (type.equals(RoutePointType.START)) {
                LatLng edge = routeLine.getPoints().get(0);

                if (!point.equals(edge) && LocationFilter.distanceBetween(point, edge) > TrackingStore.accuracyMeters) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Any earlier start connector is removed first, so each end has at most one
                    // connector.
                    if (startLine != null) startLine.remove();
                    // Created hidden and shown only after its two points are set; the 7 dp width
                    // is converted to pixels for this screen.
                    startLine = map.addPolyline(new PolylineOptions()
                            .color(colorBlueDeep)
                            .zIndex(101.0F)
                            .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0F, dm))
                            .visible(false));
                    List<LatLng> routePoints = new ArrayList<LatLng>();
                    routePoints.add(point);
                    routePoints.add(edge);
                    startLine.setPoints(routePoints);
                    startLine.setVisible(true);
                }

            } else if (type.equals(RoutePointType.END)) {
                // The end connector attaches to the last route point, mirroring the start case.
                LatLng edge = routeLine.getPoints().get(routeLine.getPoints().size() - 1);

                if (!point.equals(edge) && LocationFilter.distanceBetween(point, edge) > TrackingStore.accuracyMeters) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    if (endLine != null) endLine.remove();
                    endLine = map.addPolyline(new PolylineOptions()
                            .color(colorBlueDeep)
                            .zIndex(101.0F)
                            .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0F, dm))
                            .visible(false));
                    List<LatLng> routePoints = new ArrayList<LatLng>();
                    routePoints.add(point);
                    routePoints.add(edge);
                    endLine.setPoints(routePoints);
                    endLine.setVisible(true);
                }

            }
        }
    }

    private void ensureMarkers() {
        if (map != null) {
            // New markers start hidden at (0, 0); updateMap moves them to the first real location
            // and shows them.
            LatLng dummy = new LatLng(0, 0);
            if (myMarker == null) {

                myMarker = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                        .position(dummy)
                        .visible(false)
                        .zIndex(103.0F));

                // The accuracy circle is created only together with the driver marker, and starts
                // with the same colors updateMap uses for an inaccurate fix.
                if (accuracyCircle == null) {
                    accuracyCircle = map.addCircle(new CircleOptions()
                            .zIndex(102.0F)
                            .center(dummy)
                            .radius(0)
                            .strokeColor(1157562368)
                            .fillColor(587137024)
                            .strokeWidth(2)
                            .visible(false));
                }
            }
            // A single marker collection, created once, holds the address markers that updateMap
            // clears and refills.
            if (markerManager == null)
                markerManager = new MarkerManager(map).newCollection("additional_points");
        }
    }


    private class ZoomInClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (map != null)
                map.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    private class MyLocationClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LatLng center = null;
            // Copies the location under the lock, so the camera work below uses one consistent
            // fix.
            synchronized (lock) {
                if (location != null)
                    center = new LatLng(location.getLatitude(), location.getLongitude());
            }
            if (map != null && center != null) {
                // With a route, the camera fits the driver and the first address with 16 dp
                // padding; without one, it centers on the driver at zoom 17.
                if (routePoints != null && routePoints.size() != 0) {
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(center)
                            .include(routePoints.get(0))
                            .build();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm)));

                } else
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 17));
            }
        }
    }

    private class ZoomOutClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (map != null)
                map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    public void setupControls() {
        View controls = rootView.findViewById(R.id.controls);
        PackageManager pm = getContext().getPackageManager();
        boolean showZoomControls = ((OrderActivity)getContext()).getPreferences().getBoolean("zoom_controls", false);
        // Evaluated as (a package manager is present and there is no multitouch) or the preference
        // is set, so the zoom_controls preference shows the buttons even on multitouch devices.
        if (pm != null && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) || showZoomControls) {
            controls.setVisibility(View.VISIBLE);
            controls.findViewById(R.id.zoomIn).setOnClickListener(new ZoomInClick());
            controls.findViewById(R.id.zoomOut).setOnClickListener(new ZoomOutClick());
        } else
            controls.setVisibility(View.GONE);

        copyrightView = (TextView) rootView.findViewById(R.id.copyright);
        // The attribution line is shown only when the configured online map source resolves to the
        // "Open Street Map" endpoint; tapping it opens the site through an ACTION_VIEW intent.
        boolean copyrightNeeded = "Open Street Map".equals(ProviderUtils.findEndpointByName(AppSettings.onlineMapsSource));
        if (copyrightView != null) {
            if (copyrightNeeded) {
                copyrightView.setText("\u00A9 OpenStreetMap");
                copyrightView.setVisibility(View.VISIBLE);
                copyrightView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://openstreetmap.com"));
                        getContext().startActivity(intent);
                    }
                });
            } else
                copyrightView.setVisibility(View.GONE);
        }

        myLocationButton = rootView.findViewById(R.id.my_location);
        myLocationButton.setOnClickListener(new MyLocationClick());

        // Zoom 12 and the last tracked position become the first camera view, which onMapReady
        // applies.
        zoom = 12;
        defaultCenter = new LatLng(TrackingStore.lastLatitude, TrackingStore.lastLongitude);
        // A fresh builder, so a recreated view does not carry bounds over from an earlier one.
        boundsBuilder = new LatLngBounds.Builder();
    }

    public void setLocation(Location location) {
        // A null location is ignored and the previous one is kept.
        if (location != null) {
            synchronized (lock) {
                this.location = location;
            }
        }
    }

    public void setTileSource(BoundedTileProvider tileSource) {
        this.tileSource = tileSource;
    }

    @Override
    public void onLocationChanged(Object location) {
        // The listener delivers an Object, which is cast to Location and passed on.
        if (location != null)
            setLocation((Location) location);
    }

    /**
     * Each call replaces the list, and a null array leaves the previous list in place. Points keep
     * array order, so index 0 is the start address and the last index is the end.
     */
    public void setRoutePoints(DetailLine[] routeX) {
        if (routeX != null) {
            routePoints = new ArrayList<LatLng>();
            for (DetailLine point : routeX) {
                routePoints.add(new LatLng(point.latitude, point.longitude));
            }
        }
    }

    public void drawRoute(double[][][] route) {
        if (route != null) {
            // Only the first polyline of the route array is used, so route[0] must exist.
            List<LatLng> points = toLatLngs(route[0]);
            // an order answer that comes before the map is ready is drawn by onMapReady
            if (map == null) pendingRoute = route;
            if (map != null && points != null) {

                // The route line is created only once; later calls with a ready map add their
                // points to the bounds but leave the drawn line unchanged.
                if (routeLine == null) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    routeLine = map.addPolyline(new PolylineOptions()
                                    .color(colorBlueTranslucent)
                                    .zIndex(101.0F)
                                    .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0F, dm))
                                    .visible(false)
                    );
                    routeLine.setPoints(points);
                    routeLine.setVisible(true);
                }
                for (LatLng pt : points)
                    boundsBuilder.include(pt);

            }
        }
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_map_fragment, container, false);
        // The map fragment comes from the inflated layout through the child fragment manager, and
        // onMapReady is called back once the map is ready.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_view);
        mapFragment.getMapAsync(this);
        // setupControls reads rootView, so it runs after inflation.
        setupControls();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (markerManager != null)
            markerManager.clear();
        if (tileSource != null) {
            // The tile source is closed and dropped here, so setTileSource must be called again
            // before updateMap runs on a new view.
            tileSource.close();
            tileSource = null;
        }
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        if (map != null)
            map.clear();
        if (mapFragment != null)
            mapFragment.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // MAP_TYPE_NONE hides the built-in base map, leaving the tile overlay from updateMap as
        // the only background. The built-in location layer, compass and toolbar are turned off,
        // and the fragment draws its own position marker and controls.
        this.map.setMapType(GoogleMap.MAP_TYPE_NONE);
        this.map.setMyLocationEnabled(false);
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);

        if (defaultCenter != null)
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, zoom));
        // Draws a route that arrived before the map; with no pending route, drawRoute gets null
        // and does nothing.
        drawRoute(pendingRoute);
    }

    public void updateMap() {
        LatLng myPoint = null;

        ensureMarkers();

        // The overlay is added once per map. The tile source must already be set, because its zoom
        // range and, for a BoundedTileSource, its bounds limit the camera.
        if (map != null && tileOverlay == null) {
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileSource));
            map.setMinZoomPreference(tileSource.getMinZoom());
            map.setMaxZoomPreference(tileSource.getMaxZoom());
            if (tileSource instanceof BoundedTileSource) {
                map.setLatLngBoundsForCameraTarget(tileSource.getBounds());
            }

        }

        // Markers are rebuilt from scratch on every call, which needs routePoints to be set once
        // the map is ready.
        if (markerManager != null) {
            markerManager.clear();

            for (int i = 0; i < routePoints.size(); i++) {
                final LatLng point = routePoints.get(i);

                BitmapDescriptor icon;
                // With one point, index 0 gets the start icon; with two, the second gets the end
                // icon; points in between get the additional icon.
                if (i == 0)
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_adr_start);
                else if (i == routePoints.size() - 1)
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_adr_end);
                else
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_adr_additional);

                // Only points with both coordinates above zero are marked, added to the bounds and
                // connected; a point at (0, 0) or with a negative coordinate is left out entirely.
                if (point.latitude > 0 && point.longitude > 0) {

                    boundsBuilder.include(point);

                    if (i == 0)
                        drawEdgeSegment(point, RoutePointType.START);
                    else if (i == (routePoints.size() - 1))
                        drawEdgeSegment(point, RoutePointType.END);

                    markerManager.addMarker(new MarkerOptions()
                            .icon(icon)
                            .position(point)
                            .flat(true)
                            .visible(true)
                    );
                }
            }

        }

        final Location location;
        synchronized (lock) {
            location = this.location;
        }
        if (location != null)
            myPoint = new LatLng(location.getLatitude(), location.getLongitude());

        if (myMarker != null && myPoint != null) {

            // Accurate and inaccurate fixes use different marker icons and different circle color
            // pairs.
            if (LocationFilter.isAccurate(location)) {
                myMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
                accuracyCircle.setStrokeColor(1140850943);
                accuracyCircle.setFillColor(570425599);

            } else {
                myMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_invalid));
                accuracyCircle.setStrokeColor(1157562368);
                accuracyCircle.setFillColor(587137024);
            }

            if (markerAnimState == null)
                markerAnimState = new LinearLatLngInterpolator();

            // The circle radius is the fix's accuracy in meters, so an accuracy of 25 gives a 25 m
            // circle.
            accuracyCircle.setRadius(location.getAccuracy());
            // Moves the marker and the circle to the new point using the shared interpolator
            // state.
            MarkerAnimator.animate(myMarker, accuracyCircle, myPoint, markerAnimState);
            myMarker.setVisible(true);
            accuracyCircle.setVisible(true);

            // показываем кнопку "Где я?"

            ViewUtils.setVisibility(myLocationButton, View.VISIBLE);

        } else {

            // скрываем кнопку "Где я?"

            ViewUtils.setVisibility(myLocationButton, View.GONE);
        }

        // The driver's position joins the bounds as well, so the camera keeps the route, the
        // addresses and the driver in view.
        if (map != null && boundsBuilder != null) {
            if (myPoint != null)
                boundsBuilder.include(myPoint);

            final DisplayMetrics dm = getResources().getDisplayMetrics();

            LatLngBounds bounds;
            try {
                // build() throws IllegalStateException when nothing has been included yet, for
                // example before any route or location; the camera then stays where it is.
                bounds = boundsBuilder.build();
            } catch (IllegalStateException e) {
                bounds = null;
            }
            // Fits the bounds with 48 dp of padding converted to pixels.
            if (bounds != null)
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm)
                ));
        }
    }

    /**
     * Zero until setRoutePoints has been given a non-null array.
     */
    public int getPointCount() {
        return routePoints != null ? routePoints.size() : 0;
    }
}
