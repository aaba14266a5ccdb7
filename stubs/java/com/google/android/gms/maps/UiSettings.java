/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: keeps which map controls are on.
 */
package com.google.android.gms.maps;

/**
 * Only stores the three flags, with no getters and no effect, unlike Google Maps, whose setters
 * change the rendered controls.
 */
public final class UiSettings {
    private boolean zoomControls = true;
    private boolean compass = true;
    private boolean myLocationButton = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
