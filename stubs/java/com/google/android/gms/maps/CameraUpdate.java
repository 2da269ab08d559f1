/*
 * Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps): a camera move made
 * by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. Written for this
 * project from its callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** The new camera for a map whose viewport is widthDp x heightDp (density px per dp). */
        CameraPosition apply(CameraPosition current, float density, double widthDp, double heightDp);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
