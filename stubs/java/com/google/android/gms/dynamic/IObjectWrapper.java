/*
 * Stand-in for Play services' IObjectWrapper, with its nested Stub, which the bitmap descriptor
 * proxy in maps/model/internal returns: an object handed
 * across a binder.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.BaseStub;

public interface IObjectWrapper extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    abstract class Stub extends BaseStub implements IObjectWrapper {
        /** Null for a null binder; a local wrapper as is; any other binder in a proxy. */
        public static IObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IObjectWrapper ? (IObjectWrapper) local : new Proxy(iBinder);
        }

        private static final class Proxy extends BaseProxy implements IObjectWrapper {
            Proxy(IBinder iBinder) {
                super(iBinder, DESCRIPTOR);
            }
        }
    }
}
