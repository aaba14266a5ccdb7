/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the real one renders through the
 * Play services host app). It keeps the markers added (in order) and the camera position, so the
 * app's calls have their effect; an animated move sets the camera at once and calls the callback's
 * onFinish after the move's duration, or onCancel when another move comes first.
 *
 * Hooks beyond the real API, for tests and the start runner, which cannot tap a rendered marker:
 *   getMarkers()  - the markers on the map, in the order they were added;
 *   click(marker) - a tap on the marker: the OnMarkerClickListener gets it; when there is none or
 *                   it returns false, the default happens (info window shown, camera centred on it).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private static final int DEFAULT_DURATION_MS = 1000;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private CancelableCallback animationCallback;
    private Runnable animationEnd;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = update.move.from(camera);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_DURATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        camera = update.move.from(camera);
        if (callback != null) {
            animationCallback = callback;
            animationEnd = () -> {
                animationCallback = null;
                animationEnd = null;
                callback.onFinish();
            };
            handler.postDelayed(animationEnd, durationMs);
        }
    }

    /** A move that comes while an animation runs cancels it, as on a real map. */
    private void stopAnimation() {
        if (animationEnd != null) {
            CancelableCallback cancelled = animationCallback;
            handler.removeCallbacks(animationEnd);
            animationCallback = null;
            animationEnd = null;
            cancelled.onCancel();
        }
    }

    /** Stand-in hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in hook: a tap on the marker (see the comment at the top). */
    public void click(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }
}
