/*
 * Stand-in for Google Play services' GoogleMap (stubs/, see README). The real map is a renderer and
 * is not rebuilt: this one keeps the camera's target and zoom and logs each move, shows each
 * marker as a button whose tap reaches the marker click listener, and refuses the location layer
 * without a location permission.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private static final String TAG = "GoogleMap";

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup markerViews;
    private OnMarkerClickListener markerClickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(ViewGroup markerViews) {
        this.markerViews = markerViews;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // As on the real map, turning the location layer on needs a location permission.
        Context context = markerViews.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("the location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        Log.d(TAG, "myLocationEnabled " + enabled);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        move("moveCamera", update);
    }

    public void animateCamera(CameraUpdate update) {
        move("animateCamera", update);
    }

    private void move(String how, CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        Log.d(TAG, how + " " + target + " zoom " + zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getTitle(), options.getPosition());
        Button view = new Button(markerViews.getContext());
        view.setText(marker.getTitle());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the real map, a listener that returns false leaves the default: the camera
                // moves to the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
            }
        });
        markerViews.addView(view);
        return marker;
    }
}
