package com.google.android.gms.maps.model.internal;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

/**
 * Marker delegate operations; the proxy in this package sends each method under its own fixed
 * code.
 */
public interface IMarkerDelegate extends IInterface {
    LatLng getPosition();

    boolean equalsRemote(IMarkerDelegate markerDelegate);

    void showInfoWindow();

    int hashCodeRemote();
}
