/*
 * Stand-in for Play services' binder proxy base (obfuscated com.google.android.gms.internal.bfm),
 * which the first commit's delegate proxies in maps/model/a extend: it sends calls under a code
 * through the remote binder, with the interface token first.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class bfm implements IInterface {
    private final IBinder remote;
    private final String token;

    protected bfm(IBinder remote, String token) {
        this.remote = remote;
        this.token = token;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A new request parcel holding the interface token. */
    protected final Parcel t() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        return data;
    }

    /** Sends the call and returns the reply (after its exception header); recycles the request. */
    protected final Parcel a(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }

    /** Sends a call whose reply holds nothing but the exception header. */
    protected final void b(int code, Parcel data) {
        a(code, data).recycle();
    }
}
