/*
 * Binder glue for the bitmap descriptor factory delegate interface. asInterface returns an
 * implementation registered in this process under the descriptor string, or wraps a remote binder
 * in BitmapDescriptorFactoryDelegateProxy; a null binder yields null.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public abstract class BitmapDescriptorFactoryDelegateStub extends BaseStub implements IBitmapDescriptorFactoryDelegate {
    public static IBitmapDescriptorFactoryDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        return queryLocalInterface instanceof IBitmapDescriptorFactoryDelegate ? (IBitmapDescriptorFactoryDelegate) queryLocalInterface : new BitmapDescriptorFactoryDelegateProxy(iBinder);
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Incoming transactions are not dispatched: any call reaching this stub throws.
        throw new NoSuchMethodError();
    }
}
