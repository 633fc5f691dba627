/*
 * Stand-in for Google Play services' maps API (stubs/, see README): called when the map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
