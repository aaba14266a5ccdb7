package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.bfm;

/**
 * Proxy for the bitmap descriptor factory delegate; the interface token string is handed to the
 * superclass with the binder.
 */
public final class c extends bfm implements a_2 {
    c(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final com.google.android.gms.a.a_2 a(int i) {
        Parcel data = t();
        data.writeInt(i);
        Parcel reply = a(1, data);
        // The strong binder is read before the reply is recycled, since a recycled parcel must not
        // be read.
        com.google.android.gms.a.a_2 wrapper = com.google.android.gms.a.a_2.a_3.a(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }
}
