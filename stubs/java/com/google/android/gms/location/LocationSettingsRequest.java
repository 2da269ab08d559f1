/*
 * Stand-in for Google Play services' LocationSettingsRequest (com.google.android.gms.location): the
 * location requests whose device settings SettingsApi should check. Written for this project from
 * its callers.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(requests);
    }

    List<LocationRequest> getRequests() {
        return requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            if (request != null)
                requests.add(request);
            return this;
        }

        /** The stand-in shows no dialog of its own, so the flag is not kept. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<LocationRequest>(requests));
        }
    }
}
