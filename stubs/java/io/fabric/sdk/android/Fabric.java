/*
 * Stand-in for Fabric, the crash-reporting service's client: it accepts the kits it is given and
 * reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
