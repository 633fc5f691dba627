/*
 * Stand-in for Google Play services' SupportMapFragment (stubs/, see README): a support-library
 * fragment whose view lists the map's markers, and which hands its GoogleMap stand-in to the
 * callback on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markers = new LinearLayout(inflater.getContext());
        markers.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(markers);
        ScrollView view = new ScrollView(inflater.getContext());
        view.addView(markers);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
