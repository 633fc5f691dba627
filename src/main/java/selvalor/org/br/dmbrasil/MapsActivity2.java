/*
 * Shows chapter locations on a Google map from a bundled GeoJSON resource and offers two overlay
 * lists: every chapter, read from a bundled semicolon CSV, and the nearest chapters by driving
 * distance. onCreate parses the CSV into csvAll and csvCaps and wires the full list, then
 * onMapReady centres on the last known fix and adds the GeoJSON layer. The near-me button runs
 * getDistancesFromMyLocation, which picks candidates in a growing box around the device and starts
 * GetDistancesGMAPS. Its onPostExecute appends the distances to nearCaps and calls createNearList
 * to fill the list. onClick and onBackPressed toggle the overlays, and mMap must be set by
 * onMapReady before a list tap can move the camera.
 */
package selvalor.org.br.dmbrasil;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready, marker-click and button-click listener, so the callbacks below are
 * registered with this.
 */
public class MapsActivity2 extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private ConstraintLayout descLayout;
    private TextView capDesc;
    private ImageButton nearMeButton;
    private ImageButton listCapsButton;
    private RelativeLayout allCapsLayout;
    private RelativeLayout nearCapsLayout;
    private ListView allCapsListView;
    private ListView nearCapsListView;
    /**
     * Each entry is "name;lat;lng" with the CSV's decimal commas kept, e.g. "X;-23,55;-46,63".
     * After a distance lookup, nearCaps entries gain a fourth field holding the distance text and a
     * fifth holding the distance in metres.
     */
    private List<String> csvAll;
    /**
     * Chapter names only, in the same order as csvAll, so row i of the full list maps to
     * csvAll.get(i).
     */
    private List<String> csvCaps;
    /**
     * Rebuilt empty on each near-me request; when a search succeeds it holds four or five csvAll
     * entries, in csvAll order.
     */
    private List<String> nearCaps;
    private RelativeLayout loadingView;
    /**
     * Set only in onMapReady when a last known fix exists, and null otherwise.
     */
    LatLng myPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps2);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, so mMap stays null until the map is ready.
        mapFragment.getMapAsync(this);

        capDesc = (TextView) findViewById(R.id.capDesc);
        descLayout = (ConstraintLayout) findViewById(R.id.descLayout);
        allCapsLayout = (RelativeLayout) findViewById(R.id.allCapsListLayout);
        allCapsListView = (ListView) findViewById(R.id.allCapsListView);
        nearCapsLayout = (RelativeLayout) findViewById(R.id.nearCapsLayout);
        nearCapsListView = (ListView) findViewById(R.id.nearCapsListView);
        nearMeButton = (ImageButton) findViewById(R.id.nearMeButton);
        listCapsButton = (ImageButton) findViewById(R.id.listCapsButton);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        nearMeButton.setOnClickListener(this);
        listCapsButton.setOnClickListener(this);

        //Read CSV
        InputStream is = getResources().openRawResource(R.raw.capitulosmaps);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, Charset.forName("UTF-8"))
        );

        String line = "";
        csvAll = new ArrayList<>();
        csvCaps = new ArrayList<>();
        try {
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields; each row needs at least ten fields,
                // because columns 0, 8 and 9 are read as the name, latitude and longitude.
                String[] cols = line.split(";",-1);
                csvAll.add(cols[0]+";"+cols[8]+";"+cols[9]);
                csvCaps.add(cols[0]);
            }
            reader.close();

        } catch (IOException e1) {
            // On a read error the rows read so far are kept and the header is still dropped below.
            Log.e("MainActivity", "Error" + line, e1);
            e1.printStackTrace();
        }
        //step over headers
        csvAll.remove(0);
        // csvCaps drops the same header row, so indexes in both lists stay aligned.
        csvCaps.remove(0);

        // The anonymous adapter subclass only forces black text on each row of the stock
        // single-line layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, csvCaps){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                return view;
            }
        };

        allCapsListView.setAdapter(adapter);
        allCapsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                allCapsLayout.setVisibility(View.GONE);
                // The clicked position is also the csvAll index because both lists were filled and
                // trimmed in step; decimal commas become dots so parseDouble accepts them, e.g.
                // "-23,55" gives -23.55.
                double latitude = Double.parseDouble(csvAll.get(i).split(";")[1].replaceAll(",","."));
                double longitude = Double.parseDouble(csvAll.get(i).split(";")[2].replaceAll(",","."));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 15));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in mMap for the list click handlers and the GeoJSON layer.
        mMap = googleMap;
        int Permission_All = 1;
        String[] Permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,  Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS,  Manifest.permission.ACCESS_NETWORK_STATE };
        // requestPermissions returns at once, without the user's answer, so the location layer and
        // the last fix are left out until the map opens with a location permission.
        boolean located = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!located) {
            ActivityCompat.requestPermissions(this,Permissions, Permission_All);
        }

        // The my-location layer is turned on only when a location permission is already held.
        mMap.setMyLocationEnabled(located);
        mMap.setOnMarkerClickListener(this);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // With enabledOnly true and an empty Criteria, this returns an enabled provider.
        String provider = locationManager.getBestProvider(criteria, true);
        // Only a cached fix is read and no updates are requested, so location is null when no
        // provider has one.
        Location location = located ? locationManager.getLastKnownLocation(provider) : null;

        if(location!=null){
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            myPosition = new LatLng(latitude, longitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }


        // The GeoJSON layer is added whether or not a fix was found.
        retrieveFileFromResource();
    }

    /**
     * Chooses the chapters around the device's last known position and starts the distance
     * request; the list itself is filled later by GetDistancesGMAPS and createNearList.
     */
    private void getDistancesFromMyLocation() {
        nearCaps = new ArrayList<>();
        // Half-width of the square search box, in degrees of latitude and longitude.
        Double fatorDistancia = 0.01;
        int Permission_All = 1;
        String[] Permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,  Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS,  Manifest.permission.ACCESS_NETWORK_STATE };
        boolean located = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!located) {
            ActivityCompat.requestPermissions(this,Permissions, Permission_All);
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        String provider = locationManager.getBestProvider(criteria, true);
        Location location = located ? locationManager.getLastKnownLocation(provider) : null;
        // Without a permission or a cached fix there is no position to measure from: the near list
        // closes and says so.
        if (location == null) {
            nearCapsLayout.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Não foi possível obter sua localização.", Toast.LENGTH_LONG).show();
            return;
        }

        // widen the search box until more than three chapters are found
        while(true){
            // Cleared each round so entries found in a smaller box are not counted twice.
            nearCaps.clear();
            Double minLat = location.getLatitude() - fatorDistancia;
            Double maxLat = location.getLatitude() + fatorDistancia;
            Double minLng = location.getLongitude() - fatorDistancia;
            Double maxLng = location.getLongitude() + fatorDistancia;

            Log.d("TESTE",""+csvAll.size());
            for(int i = 0; i < csvAll.size(); i++) {
                // The bounds are strict, so a chapter lying exactly on the box edge is left out
                // until the box grows.
                if (Double.parseDouble(csvAll.get(i).split(";", -1)[1].replaceAll(",", ".")) > minLat && Double.parseDouble(csvAll.get(i).split(";", -1)[1].replaceAll(",", ".")) < maxLat &&
                        Double.parseDouble(csvAll.get(i).split(";", -1)[2].replaceAll(",", ".")) > minLng && Double.parseDouble(csvAll.get(i).split(";", -1)[2].replaceAll(",", ".")) < maxLng) {
                    nearCaps.add(csvAll.get(i));}
            }
            // The loop ends only on this branch, so it needs at least four csvAll entries to stop.
            if(nearCaps.size()>3) {
                // Trimming drops the last entries in csvAll order, not the farthest ones; e.g. 7
                // found leaves the first 5.
                while (nearCaps.size() > 5) {
                    nearCaps.remove(nearCaps.size() - 1);
                }
                // The origins repeat the device position once per destination, joined by '|', e.g.
                // with 2 entries "origins=lat,lng|lat,lng".
                String requestString = "origins=";
                for (int i = 0; i < nearCaps.size(); i++) {
                    if (nearCaps.size() > i+1) {
                        requestString += location.getLatitude() + "," + location.getLongitude() + "|";
                    } else {
                        requestString += location.getLatitude() + "," + location.getLongitude();
                    }
                }
                requestString += "&destinations=";
                for (int i = 0; i < nearCaps.size(); i++) {
                    if (i + 1 == nearCaps.size()) {
                        // Destinations follow nearCaps order, so element i of the response belongs
                        // to nearCaps.get(i).
                        requestString = requestString + nearCaps.get(i).split(";")[1].replaceAll(",", ".") + "," + nearCaps.get(i).split(";")[2].replaceAll(",", ".");
                    } else {
                        requestString = requestString + nearCaps.get(i).split(";")[1].replaceAll(",", ".") + "," + nearCaps.get(i).split(";")[2].replaceAll(",", ".") + "|";
                    }
                }
                requestString += "&mode=driving&language=pt-BR&key=YOUR_API_KEY";
                // The request runs off the main thread, so this method returns before any distance
                // is known.
                new GetDistancesGMAPS(requestString).execute();
                break;
            }
            // Each miss doubles the half-width: 0.01, 0.02, 0.04, 0.08 degrees and so on.
            fatorDistancia = fatorDistancia * 2;
        }

    }

    /**
     * Builds the near list ordered by the distance in metres, as the text may be in metres or in
     * kilometres. Entries are shown as "3,2 km - name".
     */
    private void createNearList() {
        List<Double> nearCapsListDist = new ArrayList<>();
        for(int i=0; i<nearCaps.size();i++) {
            // Field 4 is the metre count appended in onPostExecute, so this method must run only
            // after that step.
            nearCapsListDist.add(Double.parseDouble(nearCaps.get(i).split(";", -1)[4]));
        }
        // Sorted ascending, so nearCapsList ends up nearest first.
        Collections.sort(nearCapsListDist);
        List<String> nearCapsList = new ArrayList<>();
        for(int i=0; i<nearCaps.size();i++){
            // The first of equal distances already added every entry at that distance.
            if (i > 0 && nearCapsListDist.get(i).equals(nearCapsListDist.get(i - 1))) {
                continue;
            }
            // Each distinct sorted distance scans nearCaps for every entry with that metre value;
            // e.g. for 800, 800 and 1500, i=0 adds both 800 m entries, i=1 is skipped and i=2 adds
            // the 1500 m one.
            for(int j=0;j<nearCaps.size();j++) {
                if (nearCapsListDist.get(i) == Double.parseDouble(nearCaps.get(j).split(";", -1)[4])) {
                    // The click handler below splits this label on " - " to get the name back.
                    nearCapsList.add(nearCaps.get(j).split(";",-1)[3] + " - " + nearCaps.get(j).split(";",-1)[0]);
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, nearCapsList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                return view;
            }
        };

        nearCapsListView.setAdapter(adapter);
        nearCapsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                for(int j=0;j<nearCaps.size();j++) {
                    // The name taken from the label is matched against field 0 of every entry;
                    // each match moves the camera, so with duplicate names the last match wins.
                    if (nearCapsList.get(i).split(" - ", -1)[1].equals(nearCaps.get(j).split(";")[0])) {
                        nearCapsLayout.setVisibility(View.GONE);
                        double latitude = Double.parseDouble(nearCaps.get(j).split(";")[1].replaceAll(",", "."));
                        double longitude = Double.parseDouble(nearCaps.get(j).split(";")[2].replaceAll(",", "."));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                    }
                }
            }
        });
        // Hides the loading overlay shown by onPreExecute and shows the finished list.
        loadingView.setVisibility(View.GONE);
        nearCapsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the GeoJSON resource into a layer over mMap, so onMapReady must have run first.
     * Tapping a feature fills capDesc with its address properties and shows descLayout. Read or
     * parse errors are only printed, and the map is then left without the layer.
     */
    private void retrieveFileFromResource() {
        try {
            GeoJsonLayer layer = new GeoJsonLayer(mMap, R.raw.capitulosmapasjs,
                    getApplicationContext());

            layer.addLayerToMap();

            layer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
                @Override
                public void onFeatureClick(GeoJsonFeature feature) {
                    capDesc.setText(feature.getProperty("name") + "\nEndereço: " + feature.getProperty("endereco")+", "+feature.getProperty("numero")+ "\nComplemento: " + feature.getProperty("complemento") + "\nBairro: " + feature.getProperty("bairro") + "\nCidade/UF: " + feature.getProperty("cidade")+"/"+feature.getProperty("uf") + "\nCEP: " + feature.getProperty("cep"));
                    descLayout.setVisibility(View.VISIBLE);

                }
            });

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Shows the marker title in a short toast; returning false lets the map also run its default
     * marker behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Toast.makeText(getApplicationContext(), "t: " + marker.getTitle(), Toast.LENGTH_SHORT).show();

        return false;
    }

    /**
     * Each button toggles its own overlay. Opening one hides descLayout first, and opening the
     * near list also starts a new distance search.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.nearMeButton){
            if(nearCapsLayout.getVisibility() == View.VISIBLE){
                nearCapsLayout.setVisibility(View.GONE);
            }else{
                descLayout.setVisibility(View.GONE);
                // Made visible before the search, so getDistancesFromMyLocation or the failure
                // paths can hide it again; the list content appears only after the request
                // returns.
                nearCapsLayout.setVisibility(View.VISIBLE);
                getDistancesFromMyLocation();
            }
        }
        if(view.getId()==R.id.listCapsButton){
            if(allCapsLayout.getVisibility() ==View.VISIBLE){
                allCapsLayout.setVisibility(View.GONE);
            }else {
                descLayout.setVisibility(View.GONE);
                allCapsLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Back closes the full list first, then the near list, and leaves the activity only when
     * neither is open; descLayout is not closed by back.
     */
    @Override
    public void onBackPressed() {
        if(allCapsLayout.getVisibility() == View.VISIBLE){
            allCapsLayout.setVisibility(View.GONE);
        }else if(nearCapsLayout.getVisibility() == View.VISIBLE){
            nearCapsLayout.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Fetches the Distance Matrix JSON for the query in _urlVariables. _text stays "" if the
     * request fails.
     */
    private class GetDistancesGMAPS extends AsyncTask<Void, Void, Void> {
        // Variaveis a serem usadas pela classe
        BufferedReader _reader = null;
        URL _url = null;
        /**
         * An empty _text makes new JSONObject in onPostExecute throw, which sends it to the error
         * path.
         */
        String _text = "";
        String _urlVariables = null;

        public GetDistancesGMAPS(String vars) {
            _urlVariables = vars;
        }
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and covers the screen until
            // createNearList or the error path hides it.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void unused) {

            JSONArray jsonArray = null;
            try {
                JSONObject obj = new JSONObject(_text);
                // Only the first row is read: every origin is the same device position, so row 0
                // already holds one element per destination.
                jsonArray = obj.getJSONArray("rows");
                jsonArray = jsonArray.getJSONObject(0).getJSONArray("elements");
                JSONObject element = null;
                // Element i is written into nearCaps entry i, which relies on the destinations
                // having been sent in nearCaps order.
                for (int i = 0; i < jsonArray.length(); i++) {
                    element = jsonArray.getJSONObject(i);
                    // Appends the distance text and metres as fields 3 and 4, e.g.
                    // "X;-23,55;-46,63;3,2 km;3215".
                    nearCaps.set(i,nearCaps.get(i)+";"+element.getJSONObject("distance").getString("text")+";"+element.getJSONObject("distance").getLong("value"));

                }
                createNearList();

            } catch (Exception e) {
                // With no distances to show, the overlay and the near list close with a message.
                loadingView.setVisibility(View.GONE);
                nearCapsLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Void doInBackground(Void... temp) {
            try {
                // _urlVariables is appended as is, so it must already be a valid query string.
                _url = new URL("https://maps.googleapis.com/maps/api/distancematrix/json?"+_urlVariables);
                // A first HttpURLConnection is opened, its response code is read and it is
                // disconnected; the body is read from the second connection below.
                HttpURLConnection con = (HttpURLConnection)_url.openConnection();
                con.setReadTimeout(9000);
                con.connect();
                con.getResponseCode();
                con.disconnect();
                URLConnection _conn = _url.openConnection();
                // Both timeouts are 9 seconds; a timeout throws and leaves _text empty.
                _conn.setConnectTimeout(9000);
                _conn.setReadTimeout(9000);
                _conn.setDoOutput(true);
                _conn.setDefaultUseCaches(true);

                // Faz a leitura do documento utilizando o BufferedReader
                _reader = new BufferedReader(new InputStreamReader(_conn.getInputStream()));
                StringBuilder _sb = new StringBuilder();
                String _line = null;

                // Efetua a leitura no conteudo do documento e armazena no StringBuilder
                while ((_line = _reader.readLine()) != null) {
                    _sb.append(_line + "\n");
                }

                // Define a variavel _text com o conteudo obtido na leitura do BufferedReader
                // Neste ponto, a variavel _text ira conter todo o conteudo do documento lido
                _text = _sb.toString();
            } catch (Exception e) {
                    // Any failure is only logged; onPostExecute still runs and handles the empty
                    // _text.
                    Log.d("EXCEPTION", e.toString());
            } finally {
                // _reader is still null if the connection failed; the resulting exception is
                // swallowed by the empty catch.
                try {
                    // Ao fim da execucao do bloco try fecha o BufferedReader
                    _reader.close();
                } catch (Exception ex) {}
            }
            return null;
        }
    }

}
