package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.ParcelCodecs;
import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegateProxy extends BaseProxy implements IMarkerDelegate {
    MarkerDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    /**
     * Code 4 with no arguments. The reply holds a parceled LatLng, which is read with its CREATOR
     * before recycling.
     */
    @Override
    public final LatLng getPosition() {
        Parcel reply = transact(4, obtainData());
        LatLng latLng = ParcelCodecs.readParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final boolean equalsRemote(IMarkerDelegate markerDelegate) {
        Parcel data = obtainData();
        ParcelCodecs.writeInterface(data, markerDelegate);
        Parcel reply = transact(16, data);
        boolean equal = ParcelCodecs.readBoolean(reply);
        reply.recycle();
        return equal;
    }

    @Override
    public final void showInfoWindow() {
        Parcel data = obtainData();
        // Code 11 reads no reply here, so there is nothing to recycle.
        transactNoResult(11, data);
    }

    @Override
    public final int hashCodeRemote() {
        // Code 17 replies with a single int.
        Parcel reply = transact(17, obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
}
