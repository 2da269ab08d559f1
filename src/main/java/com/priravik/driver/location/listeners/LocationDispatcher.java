/*
 * Keeps the latest Location and pushes it to every registered LocationListener2, both on each
 * update and whenever a listener is added.
 */
package com.priravik.driver.location.listeners;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationDispatcher {

    private Location location;
    /**
     * Iteration holds the list's own lock, as synchronizedList requires. Callbacks therefore run
     * on the caller's thread under that lock, and must not add or remove listeners while the loop
     * is running.
     */
    private final List<LocationListener2> listeners = Collections.synchronizedList(new ArrayList<LocationListener2>());

    public void notifyListeners() {
        synchronized (listeners) {
            for (LocationListener2 listener : listeners) {
                listener.onLocationChanged(location);
            }
        }
    }

    public void updateLocation(Location location) {
        this.location = location;

        notifyListeners();
    }

    public void addListener(LocationListener2 listener) {
        // Every listener is called, not only the new one. Before any updateLocation call, they all
        // receive null.
        listeners.add(listener);

        // Уведомляем сразу о наличии позиции
        notifyListeners();
    }

    public void removeListener(LocationListener2 listener) {
        listeners.remove(listener);
    }
}
