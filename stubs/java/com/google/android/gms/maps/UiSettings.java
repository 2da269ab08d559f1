/*
 * Stand-in for Google Play services' UiSettings (com.google.android.gms.maps): switches for the
 * map's own controls. Written for this project from its callers; the stand-in map draws no
 * controls of its own, so the switches change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
