/*
 * Logs in as member 10001, opens the profile from the dashboard and checks each shown field
 * against that member's data. It then flips the two notification switches and expects each change
 * to be stored in the preferences under its tag key and sent on as a OneSignal tag.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    @Before
    public void setUp() throws Exception {
        App.begin();
    }

    @Test
    public void showsTheProfileAndEachSwitchSendsItsTopic() {
        DashboardActivity dashboard = App.login("10001", "aurora2026");
        dashboard.findViewById(R.id.backgroundPerfilDash).performClick();
        PerfilActivity perfil = App.next(dashboard, PerfilActivity.class);
        assertEquals("João Pedro Almeida", App.text(perfil, R.id.pnomeTextView));
        assertEquals("2006-04-12", App.text(perfil, R.id.pdobTextView));
        assertEquals("Carlos Almeida", App.text(perfil, R.id.ppai));
        assertEquals("Maria Almeida", App.text(perfil, R.id.pmaeTextView));
        assertEquals("O+", App.text(perfil, R.id.pdsangueTextView));
        assertEquals("Sim", App.text(perfil, R.id.psangueTextView));
        assertEquals("Não", App.text(perfil, R.id.pmedulaTextView));
        assertEquals("Sim", App.text(perfil, R.id.porgaosTextView));

        Switch supremo = perfil.findViewById(R.id.notSupremo);
        Switch eventos = perfil.findViewById(R.id.notEventos);
        // Both switches start on, so one click turns a switch off and two clicks bring it back on.
        assertTrue(supremo.isChecked() && eventos.isChecked());
        supremo.performClick();
        assertEquals("N", App.preferences().getString("push_scodrfb", ""));
        // The OneSignal stub logs all the merged tags as JSON after each sendTags, so its latest
        // line must hold the new value.
        assertTrue(App.lastLog("OneSignal").contains("\"push_scodrfb\":\"N\""));
        eventos.performClick();
        // The second click turns notifications back on, so the stored value must be "S" again and
        // not stay at "N".
        eventos.performClick();
        assertEquals("S", App.preferences().getString("push_eventos", ""));
        assertTrue(App.lastLog("OneSignal").contains("\"push_eventos\":\"S\""));
    }
}
