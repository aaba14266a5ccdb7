/*
 * Stand-in for Play services' binder stub base, which the delegate stubs in maps/model/internal
 * extend: a local Binder that is its own
 * interface.
 */
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BaseStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
