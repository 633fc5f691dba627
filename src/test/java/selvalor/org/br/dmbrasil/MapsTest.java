/*
 * Checks the chapter map opened from the dashboard: the list of every chapter, the near-me list
 * sorted by distance, marker taps and the order in which back closes things. setUp fixes the
 * device location before logging in, and App.idle after the map opens lets it add its markers.
 * Camera moves are checked against the last line logged under the map's tag.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private MapsActivity2 maps;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        App.begin();
        // the device stands in Tatuapé, São Paulo
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5405);
        location.setLongitude(-46.5800);
        // The provider is enabled so that the simulated fix is taken as its last known location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        DashboardActivity dashboard = App.login("10001", "aurora2026");
        dashboard.findViewById(R.id.capitulosButton).performClick();
        maps = App.next(dashboard, MapsActivity2.class);
        App.idle();
    }

    /** The map's markers, one button each. */
    private ViewGroup markers() {
        // Goes down two levels, to the fragment's root view and then its first child, whose
        // children are the markers.
        return (ViewGroup) ((ViewGroup) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
    }

    @Test
    public void listsEveryChapterAndATapMovesTheCamera() {
        maps.findViewById(R.id.listCapsButton).performClick();
        ListView all = maps.findViewById(R.id.allCapsListView);
        // Nine chapters are listed in their source order, so the last chapter is row 8.
        assertEquals(9, all.getAdapter().getCount());
        assertEquals("Capítulo Cavaleiros do Tatuapé", App.items(all).get(8));
        // Tapping row 3 hides the list and centres the camera on that chapter at zoom 15.
        App.tap(all, 3);
        assertEquals(View.GONE, maps.findViewById(R.id.allCapsListLayout).getVisibility());
        assertEquals("moveCamera lat/lng: (-22.9068,-43.1729) zoom 15.0", App.lastLog("GoogleMap"));
    }

    @Test
    public void nearMeListsTheClosestChaptersByDistance() {
        // Idling lets the distance request finish; rows are nearest first, four of them, with
        // metres under 1 km and kilometres with a comma decimal, as in 349 m and 5,5 km.
        maps.findViewById(R.id.nearMeButton).performClick();
        App.idle();
        ListView near = maps.findViewById(R.id.nearCapsListView);
        // the CSV's last chapter (Tatuapé) is a candidate too, so Campinas never is
        assertEquals("[349 m - Capítulo Cavaleiros do Tatuapé, 5,5 km - Capítulo Aurora da Sé, "
                + "6,0 km - Capítulo Estrela do Ipiranga, 8,1 km - Capítulo Luz da Paulista]", App.items(near).toString());
        assertEquals(View.GONE, maps.findViewById(R.id.loadingView).getVisibility());
        // Row 2 is the third nearest; tapping it hides the list and moves the camera to that
        // chapter.
        App.tap(near, 2);
        assertEquals(View.GONE, maps.findViewById(R.id.nearCapsLayout).getVisibility());
        assertEquals("moveCamera lat/lng: (-23.587,-46.6094) zoom 15.0", App.lastLog("GoogleMap"));
    }

    @Test
    public void withoutAFixOrALocationPermissionTheMapOpensAndNearMeSaysSo() {
        // With no last known fix, near me shows a toast and keeps its list hidden.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        maps.findViewById(R.id.nearMeButton).performClick();
        assertEquals("Não foi possível obter sua localização.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, maps.findViewById(R.id.nearCapsLayout).getVisibility());

        // With the permission denied, a fresh map asks for it and still draws all nine markers.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps = App.launch(MapsActivity2.class);
        App.idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(9, markers().getChildCount());
        // Clears earlier toasts so that the next assertion sees only the one from this click.
        ShadowToast.reset();
        maps.findViewById(R.id.nearMeButton).performClick();
        assertEquals("Não foi possível obter sua localização.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDistanceReplyThatCantBeReadEndsTheLoadingWithAMessage() throws Exception {
        // The local server answers HTML instead of a distance reply; once the click has been
        // idled, the loading view and the list are hidden and the connection toast shows.
        App.answering("<html>Erro</html>", () -> {
            maps.findViewById(R.id.nearMeButton).performClick();
            App.idle();
        });
        assertEquals(View.GONE, maps.findViewById(R.id.loadingView).getVisibility());
        assertEquals(View.GONE, maps.findViewById(R.id.nearCapsLayout).getVisibility());
        assertEquals("Verifique sua conexão com a internet e tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOnAChapterOfTheMapShowsItsAddress() {
        // The fourth marker button carries a chapter name; clicking it shows the description panel
        // with address, complement, district, city and state, and postal code, each on its own
        // line.
        Button marker = (Button) markers().getChildAt(3);
        assertEquals("Capítulo Guardiões da Guanabara", marker.getText().toString());
        marker.performClick();
        assertEquals(View.VISIBLE, maps.findViewById(R.id.descLayout).getVisibility());
        assertEquals("Capítulo Guardiões da Guanabara\nEndereço: Rua da Assembleia, 10\nComplemento: 2º andar"
                + "\nBairro: Centro\nCidade/UF: Rio de Janeiro/RJ\nCEP: 20011-000", App.text(maps, R.id.capDesc));
    }

    @Test
    public void backClosesTheOpenListFirst() {
        // Back first closes an open list, all chapters or near me, and leaves the activity
        // running; only a back with no list open finishes it.
        maps.findViewById(R.id.listCapsButton).performClick();
        maps.onBackPressed();
        assertEquals(View.GONE, maps.findViewById(R.id.allCapsListLayout).getVisibility());
        maps.findViewById(R.id.nearMeButton).performClick();
        App.idle();
        maps.onBackPressed();
        assertEquals(View.GONE, maps.findViewById(R.id.nearCapsLayout).getVisibility());
        assertTrue(!maps.isFinishing());
        maps.onBackPressed();
        assertTrue(maps.isFinishing());
    }
}
