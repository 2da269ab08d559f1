/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the
 * location API entry points. FusedLocationApi hands on the platform LocationManager's fixes (GPS and
 * network providers, as the request's priority asks; last known location from either); SettingsApi
 * answers from the providers' enabled state, with a resolution that opens the location settings
 * screen when none can serve the request. Written for this project from its callers.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocation();

    public static final SettingsApi SettingsApi = new PlatformSettings();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class PlatformFusedLocation implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered =
                new IdentityHashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : manager.getAllProviders()) {
                // Only GPS and network fixes are compared, and the newest by time wins whatever
                // its accuracy; the result is null when neither has one.
                if (!LocationManager.GPS_PROVIDER.equals(provider) && !LocationManager.NETWORK_PROVIDER.equals(provider))
                    continue;
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            return best;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                                            final LocationListener listener) {
            if (!client.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            LocationManager manager = locationManager(client);
            removeLocationUpdates(client, listener);
            List<String> all = manager.getAllProviders();
            List<String> providers = new ArrayList<String>();
            // Unlike the fused provider, which blends its sources, fixes come straight from
            // platform providers: high accuracy registers GPS and network, no-power only passive,
            // and any other priority network if the device has it, else GPS.
            switch (request.getPriority()) {
                case LocationRequest.PRIORITY_HIGH_ACCURACY:
                    providers.add(LocationManager.GPS_PROVIDER);
                    providers.add(LocationManager.NETWORK_PROVIDER);
                    break;
                case LocationRequest.PRIORITY_NO_POWER:
                    providers.add(LocationManager.PASSIVE_PROVIDER);
                    break;
                default:
                    providers.add(all.contains(LocationManager.NETWORK_PROVIDER)
                            ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
                    break;
            }
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                private long lastDelivered = Long.MIN_VALUE;

                @Override
                public void onLocationChanged(Location location) {
                    long now = android.os.SystemClock.elapsedRealtime();
                    // The fastest interval is kept by dropping fixes that come sooner than it
                    // after the last delivered one; e.g. with a fastest interval of 600000 ms, a
                    // fix 5 minutes after the last is discarded, not delayed.
                    if (lastDelivered != Long.MIN_VALUE && now - lastDelivered < request.getFastestInterval())
                        return;
                    lastDelivered = now;
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            for (String provider : providers) {
                if (all.contains(provider))
                    manager.requestLocationUpdates(provider, request.getInterval(), 0.0F, forwarder, looper);
            }
            synchronized (registered) {
                registered.put(listener, forwarder);
            }
            // Success is returned even when none of the chosen providers exists and nothing was
            // registered.
            return PendingResult.of(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder;
            synchronized (registered) {
                forwarder = registered.remove(listener);
            }
            if (forwarder != null)
                locationManager(client).removeUpdates(forwarder);
            return PendingResult.of(new Status(CommonStatusCodes.SUCCESS));
        }
    }

    private static final class PlatformSettings implements SettingsApi {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            List<String> all = manager.getAllProviders();
            boolean gpsPresent = all.contains(LocationManager.GPS_PROVIDER);
            boolean networkPresent = all.contains(LocationManager.NETWORK_PROVIDER);
            boolean gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkUsable = networkPresent && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean satisfied = true;
            // An empty request list, or one holding only no-power requests, counts as satisfied.
            for (LocationRequest r : request.getRequests()) {
                if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
                    satisfied &= gpsUsable;
                else if (r.getPriority() != LocationRequest.PRIORITY_NO_POWER)
                    satisfied &= gpsUsable || networkUsable;
            }
            Status status;
            if (satisfied) {
                status = new Status(CommonStatusCodes.SUCCESS);
            } else {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
                status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off",
                        PendingIntent.getActivity(client.getContext(), 0, intent, flags));
            }
            return PendingResult.of(new LocationSettingsResult(status,
                    new LocationSettingsStates(gpsUsable, networkUsable)));
        }
    }
}
