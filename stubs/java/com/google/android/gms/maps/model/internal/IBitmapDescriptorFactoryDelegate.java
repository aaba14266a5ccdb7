/*
 * Stand-in for Google Maps' IBitmapDescriptorFactoryDelegate, which the delegate stub and proxy in
 * this package implement: code 1 makes a bitmap descriptor from a resource id.
 */
package com.google.android.gms.maps.model.internal;

public interface IBitmapDescriptorFactoryDelegate extends android.os.IInterface {
    com.google.android.gms.dynamic.IObjectWrapper fromResource(int resourceId);
}
