/*
 * Stand-in for the maps GeoJSON layer (stubs/, see README): one feature of a GeoJSON file with its
 * properties, and its point when its geometry is a Point.
 */
package com.google.maps.android.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

public class GeoJsonFeature {
    private final Map<String, String> properties;
    final LatLng point;

    GeoJsonFeature(Map<String, String> properties, LatLng point) {
        this.properties = properties;
        this.point = point;
    }

    public String getProperty(String property) {
        return properties.get(property);
    }
}
