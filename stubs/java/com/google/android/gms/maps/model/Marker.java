/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on the map, made from
 * MarkerOptions (identity equality, as the app keys maps by marker). Stand-in hook beyond the real
 * API: getIcon(), the icon a rendered map would show.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float rotation;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker (public only because GoogleMap is in another package). */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        rotation = options.getRotation();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getRotation() {
        return rotation;
    }

    /** Stand-in hook: the icon the marker was made with, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
