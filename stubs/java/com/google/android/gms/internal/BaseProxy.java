/*
 * Stand-in for Play services' binder proxy base, which the delegate proxies in maps/model/internal
 * extend: it sends calls under a code through the remote binder, with the interface token first.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String token;

    protected BaseProxy(IBinder remote, String token) {
        this.remote = remote;
        this.token = token;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A new request parcel holding the interface token. */
    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        return data;
    }

    /** Sends the call and returns the reply (after its exception header); recycles the request. */
    protected final Parcel transact(int code, Parcel data) {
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
    protected final void transactNoResult(int code, Parcel data) {
        transact(code, data).recycle();
    }
}
