package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.bfm;
import com.google.android.gms.internal.bfo;
import com.google.android.gms.maps.model.LatLng;

public final class f extends bfm implements d {
    f(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    /**
     * Code 4 with no arguments. The reply holds a parceled LatLng, which is read with its CREATOR
     * before recycling.
     */
    @Override
    public final LatLng a() {
        Parcel reply = a(4, t());
        LatLng latLng = bfo.a(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final boolean a(d markerDelegate) {
        Parcel data = t();
        bfo.a(data, markerDelegate);
        Parcel reply = a(16, data);
        boolean equal = bfo.a(reply);
        reply.recycle();
        return equal;
    }

    @Override
    public final void b() {
        Parcel data = t();
        // Code 11 reads no reply here, so there is nothing to recycle.
        b(11, data);
    }

    @Override
    public final int c() {
        // Code 17 replies with a single int.
        Parcel reply = a(17, t());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
}
