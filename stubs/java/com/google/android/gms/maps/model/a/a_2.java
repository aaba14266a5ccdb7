/*
 * Stand-in for Google Maps' IBitmapDescriptorFactoryDelegate (obfuscated
 * com.google.android.gms.maps.model.a.a_2), which the first commit's stub b and proxy c in this
 * package implement: code 1 makes a bitmap descriptor from a resource id.
 */
package com.google.android.gms.maps.model.a;

public interface a_2 extends android.os.IInterface {
    com.google.android.gms.a.a_2 a(int resourceId);
}
