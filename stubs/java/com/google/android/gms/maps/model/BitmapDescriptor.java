/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the image of a
 * marker. Stand-in hook beyond the real API: resourceId, the drawable it was made from, so tests and
 * the start runner can tell which icon a marker has.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
