/*
 * Stand-in for Play services' parcel helpers (obfuscated com.google.android.gms.internal.bfo),
 * used by the first commit's delegate proxies in maps/model/a: a Parcelable behind a presence flag,
 * an interface as its binder, a boolean as an int.
 */
package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class bfo {
    private bfo() {
    }

    /** Reads a Parcelable written after a presence flag (0 for null). */
    public static <T extends Parcelable> T a(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void a(Parcel parcel, IInterface iInterface) {
        parcel.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
    }

    public static boolean a(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
