/*
 * Stand-in for android-maps-utils' MarkerManager (com.google.maps.android): groups a GoogleMap's
 * markers into named collections that can be cleared together. Written for this project from its
 * callers.
 */
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkerManager {
    private final GoogleMap map;
    private final Map<String, Collection> namedCollections = new HashMap<String, Collection>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /** A new collection under id; an id may be used once. */
    public Collection newCollection(String id) {
        if (namedCollections.get(id) != null)
            throw new IllegalArgumentException("collection id is not unique: " + id);
        Collection collection = new Collection();
        namedCollections.put(id, collection);
        return collection;
    }

    public Collection getCollection(String id) {
        return namedCollections.get(id);
    }

    public class Collection {
        private final List<Marker> markers = new ArrayList<Marker>();

        public Collection() {
        }

        /**
         * Here the marker is only listed in this collection; the library also records it in its
         * manager's index, which MarkerManager uses to route clicks and removals.
         */
        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (markers.remove(marker)) {
                marker.remove();
                return true;
            }
            return false;
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }
}
