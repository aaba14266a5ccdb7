/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    /** Centres on the point, keeping zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(c -> position);
    }

    /**
     * Centres on the bounds, upright and flat, at the largest zoom at which the bounds' wider span
     * fits the world's 360 degrees halved per zoom level (the padding is not modelled).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(c -> {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            float zoom = span <= 0 ? MAX_ZOOM
                    : (float) Math.max(0, Math.min(MAX_ZOOM, Math.floor(Math.log(360 / span) / Math.log(2))));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }
}
