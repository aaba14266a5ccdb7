/*
 * Stand-in for Play services' binder stub base (obfuscated com.google.android.gms.internal.bfn),
 * which the first commit's delegate stubs in maps/model/a extend: a local Binder that is its own
 * interface.
 */
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class bfn extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
