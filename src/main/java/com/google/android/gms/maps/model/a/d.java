package com.google.android.gms.maps.model.a;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

/**
 * Marker delegate operations; the proxy in this package sends each method under its own fixed
 * code.
 */
public interface d extends IInterface {
    LatLng a();

    boolean a(d markerDelegate);

    void b();

    int c();
}
