package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.BaseProxy;

/**
 * Proxy for the bitmap descriptor factory delegate; the interface token string is handed to the
 * superclass with the binder.
 */
public final class BitmapDescriptorFactoryDelegateProxy extends BaseProxy implements IBitmapDescriptorFactoryDelegate {
    BitmapDescriptorFactoryDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper fromResource(int i) {
        Parcel data = obtainData();
        data.writeInt(i);
        Parcel reply = transact(1, data);
        // The strong binder is read before the reply is recycled, since a recycled parcel must not
        // be read.
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }
}
