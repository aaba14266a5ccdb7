/*
 * Stand-in for Play services' parcel helpers, used by the delegate proxies in
 * maps/model/internal: a Parcelable behind a presence flag,
 * an interface as its binder, a boolean as an int.
 */
package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCodecs {
    private ParcelCodecs() {
    }

    /** Reads a Parcelable written after a presence flag (0 for null). */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeInterface(Parcel parcel, IInterface iInterface) {
        parcel.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
