/*
 * Stand-in for the maps GeoJSON layer (stubs/, see README). It reads a GeoJSON FeatureCollection
 * from a raw resource, puts each Point feature on the map as a marker titled with its "name", and
 * hands a tapped marker's feature to the feature click listener, which then takes the map's marker
 * clicks, as the real layer does.
 */
package com.google.maps.android.geojson;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeoJsonLayer {

    public interface GeoJsonOnFeatureClickListener {
        void onFeatureClick(GeoJsonFeature feature);
    }

    private final GoogleMap map;
    private final List<GeoJsonFeature> features = new ArrayList<>();
    private final Map<Marker, GeoJsonFeature> markers = new HashMap<>();

    public GeoJsonLayer(GoogleMap map, int resourceId, Context context) throws IOException, JSONException {
        this.map = map;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        JSONArray items = new JSONObject(text.toString("UTF-8")).getJSONArray("features");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Map<String, String> properties = new HashMap<>();
            JSONObject json = item.optJSONObject("properties");
            if (json != null) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, json.getString(key));
                }
            }
            LatLng point = null;
            JSONObject geometry = item.optJSONObject("geometry");
            // Only Point geometries get a point, so features with any other geometry put nothing
            // on the map. The maps utility library also draws lines and polygons.
            if (geometry != null && "Point".equals(geometry.getString("type"))) {
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                point = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
            }
            features.add(new GeoJsonFeature(properties, point));
        }
    }

    public void addLayerToMap() {
        for (GeoJsonFeature feature : features) {
            if (feature.point != null) {
                Marker marker = map.addMarker(new MarkerOptions().position(feature.point).title(feature.getProperty("name")));
                markers.put(marker, feature);
            }
        }
    }

    public void setOnFeatureClickListener(final GeoJsonOnFeatureClickListener listener) {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                listener.onFeatureClick(markers.get(marker));
                return false;
            }
        });
    }
}
