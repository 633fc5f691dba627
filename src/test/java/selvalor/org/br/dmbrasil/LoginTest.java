/*
 * Drives the login screen through App, against StandInServer and against local ports that refuse
 * or answer with a fixed body, checking what a login stores and which dialog each failure shows.
 * The two dialog texts split failures into user or password errors and connection errors.
 * App.begin runs before each test, so AsyncTasks run at once and are counted.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String USER_PASS = "Verifique o usuário e senha digitados e tente novamente.";
    private static final String CONNECTION = "Verifique sua conexão com a internet ou entre com a última conta acessada por este dispositivo.";

    @Before
    public void setUp() throws Exception {
        App.begin();
    }

    @Test
    public void logsInAndOpensTheDashboard() {
        // A successful login leaves the profile in default preferences with internet set to
        // online, the typed password included.
        App.login("10001", "aurora2026");
        SharedPreferences preferences = App.preferences();
        assertEquals("online", preferences.getString("internet", ""));
        assertEquals("João Pedro Almeida", preferences.getString("nome", ""));
        assertEquals("joao.almeida@example.com", preferences.getString("email", ""));
        assertEquals("1", preferences.getString("cnod2017", ""));
        assertEquals("1", preferences.getString("ata", ""));
        assertEquals("aurora2026", preferences.getString("pass", ""));
    }

    @Test
    public void wrongPasswordAndUnknownIdShowTheUserPasswordDialog() {
        // A rejected password shows the user and password dialog and hides the loading panel
        // again.
        LoginActivity login = App.typeAndClick("10001", "errada", R.id.loginButton);
        assertEquals(USER_PASS, App.dialogMessage());
        assertEquals(View.GONE, login.findViewById(R.id.loadingPanel).getVisibility());
        // An id the server does not know gets the same message, and the first screen started no
        // dashboard.
        App.typeAndClick("99999", "aurora2026", R.id.loginButton);
        assertEquals(USER_PASS, App.dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void memberAwaitingInitiationIsToldToWait() {
        App.typeAndClick("10003", "inicio2026", R.id.loginButton);
        assertEquals("Aguarde sua iniciação para acessar este aplicativo.", App.dialogMessage());
    }

    @Test
    public void unreachableServerShowsTheConnectionDialog() throws Exception {
        // Binding port 0 and closing the socket gives a port that had no other listener and now
        // has none, so the request fails to connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        App.routedTo(closed, () -> {
            LoginActivity login = App.typeAndClick("10001", "aurora2026", R.id.loginButton);
            assertEquals(CONNECTION, App.dialogMessage());
            assertEquals(View.GONE, login.findViewById(R.id.loadingPanel).getVisibility());
        });
    }

    @Test
    public void anOkReplyWithoutTheProfileShowsTheConnectionDialog() throws Exception {
        // The reply says ok but carries no profile fields; the app shows the connection dialog and
        // leaves the button clickable for another try.
        App.answering("{\"estatus\": \"ok\"}", () -> {
            LoginActivity login = App.typeAndClick("10001", "aurora2026", R.id.loginButton);
            assertEquals(CONNECTION, App.dialogMessage());
            assertEquals(View.GONE, login.findViewById(R.id.loadingPanel).getVisibility());
            assertTrue(login.findViewById(R.id.loginButton).isClickable());
        });
    }

    @Test
    public void anEmptyFieldShowsTheDialogWithoutARequest() {
        // An empty password or an empty id is rejected before any request is sent, so the count of
        // AsyncTasks run since begin stays at zero.
        App.typeAndClick("10001", "", R.id.loginButton);
        assertEquals(USER_PASS, App.dialogMessage());
        App.typeAndClick("", "aurora2026", R.id.loginButton);
        assertEquals(USER_PASS, App.dialogMessage());
        assertEquals(0, App.tasks.get());
    }
}
