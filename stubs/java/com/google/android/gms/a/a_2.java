/*
 * Stand-in for Play services' IObjectWrapper (obfuscated com.google.android.gms.a.a_2, nested stub
 * a_3), which the first commit's bitmap descriptor proxy in maps/model/a returns: an object handed
 * across a binder.
 */
package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.bfm;
import com.google.android.gms.internal.bfn;

public interface a_2 extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    abstract class a_3 extends bfn implements a_2 {
        /** Null for a null binder; a local wrapper as is; any other binder in a proxy. */
        public static a_2 a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof a_2 ? (a_2) local : new Proxy(iBinder);
        }

        private static final class Proxy extends bfm implements a_2 {
            Proxy(IBinder iBinder) {
                super(iBinder, DESCRIPTOR);
            }
        }
    }
}
