/*
 * Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (the real one needs the
 * Play services host app to render tiles): a support Fragment whose view is a plain panel and which
 * hands over one GoogleMap that keeps the markers and camera the app sets.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            handler.post(() -> callback.onMapReady(map));
        }
        waiting.clear();
    }

    /** Hands the map to the callback on the main thread, once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            handler.post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }
}
