/*
 * Checks the dashboard's member label, subtitle, badge carousel, offline link buttons,
 * notification prompt and logout. Most tests write a profile into default shared preferences
 * through dashboard() and launch the activity from those values alone; others log in through App
 * and use what the server returned. Badge keys hold a date string: these tests mark a badge as not
 * earned with 0000-00-00 and as earned with a real date.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Every badge key that dashboard() resets; those not passed as earned keep 0000-00-00 and do
     * not appear.
     */
    private static final String[] BADGES = {"cavaleiro_anon", "cavaleiro_cadencia", "cavaleiro_fidelidade",
            "cavaleiro_triade", "chama_imortal", "chevalier", "cavalaria", "cruz_salem", "ebano", "ex_templario", "pacto_secreto"};

    @Before
    public void setUp() throws Exception {
        App.begin();
    }

    /**
     * Reads which drawable resource filled the ImageView, so badges are compared by resource id
     * rather than by image.
     */
    private static int badge(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A stored profile with no badge earned but those given, as after a login. */
    private static DashboardActivity dashboard(String situacao, String internet, String... earned) {
        // commit() writes synchronously, so every value is in place before launch() creates the
        // activity that reads them.
        SharedPreferences.Editor editor = App.preferences().edit();
        for (String key : BADGES) {
            editor.putString(key, "0000-00-00");
        }
        for (String key : earned) {
            editor.putString(key, "2020-01-01");
        }
        // situacao picks the label and which group's name and number form the subtitle; internet
        // decides whether the link buttons act.
        editor.putString("situacao", situacao).putString("internet", internet).putString("percentual", "50")
                .putString("capitulo_nome", "Aurora").putString("capitulo_numero", "7")
                .putString("castelo_nome", "Tatuapé").putString("castelo_numero", "45")
                .putString("clube_nome", "Mães Unidas").putString("clube_numero", "3").commit();
        return App.launch(DashboardActivity.class);
    }

    @Test
    public void showsTheMemberSummaryAndPagesTheBadges() {
        DashboardActivity dashboard = App.login("10001", "aurora2026");
        assertEquals("João Pedro Almeida", App.text(dashboard, R.id.nameTextView));
        assertEquals("DM ATIVO", App.text(dashboard, R.id.situacaoTextView));
        assertEquals("ID: 10001", App.text(dashboard, R.id.idTextView));
        assertEquals("PERFIL: 100%", App.text(dashboard, R.id.perfilTextView));
        assertEquals("Capítulo Aurora da Sé nº101", App.text(dashboard, R.id.subtitleTextView));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.atasButton).getVisibility());
        // earned: anon, cadencia, imortal, salem and perfil100 (percentual 100)
        assertEquals(R.drawable.anon, badge(dashboard, R.id.seloCenterImageView));
        // Three steps forward and one back leave the centre two places past where it began:
        // imortal with perfil100 on its right, then cadencia one place before imortal.
        dashboard.findViewById(R.id.nextSeloButton).performClick();
        dashboard.findViewById(R.id.nextSeloButton).performClick();
        dashboard.findViewById(R.id.nextSeloButton).performClick();
        assertEquals(R.drawable.imortal, badge(dashboard, R.id.seloCenterImageView));
        assertEquals(R.drawable.perfil100, badge(dashboard, R.id.seloRightImageView));
        dashboard.findViewById(R.id.backSeloButton).performClick();
        assertEquals(R.drawable.cadencia, badge(dashboard, R.id.seloCenterImageView));
    }

    @Test
    public void situacaoCodeGivesTheLabelAndTheSubtitle() {
        // Codes 5, 6 and 3 take their subtitles from the castelo, clube and capitulo keys
        // respectively; an unknown code such as 9 leaves the label empty.
        DashboardActivity escudeiro = dashboard("5", "online");
        assertEquals("ESCUDEIRO", App.text(escudeiro, R.id.situacaoTextView));
        assertEquals("Castelo Tatuapé nº45", App.text(escudeiro, R.id.subtitleTextView));
        DashboardActivity mae = dashboard("6", "online");
        assertEquals("MÃES", App.text(mae, R.id.situacaoTextView));
        assertEquals("Clube Mães Unidas nº3", App.text(mae, R.id.subtitleTextView));
        DashboardActivity macom = dashboard("3", "online");
        assertEquals("MAÇOM", App.text(macom, R.id.situacaoTextView));
        assertEquals("Capítulo Aurora nº7", App.text(macom, R.id.subtitleTextView));
        assertEquals("", App.text(dashboard("9", "online"), R.id.situacaoTextView));
    }

    @Test
    public void onlyEarnedBadgesShowAndArrowsOnlyPastThree() {
        // With situacao 1 the three earned badges fill the left, centre and right slots exactly,
        // and neither arrow is shown.
        DashboardActivity three = dashboard("1", "online", "chevalier", "ebano", "pacto_secreto");
        assertEquals(R.drawable.chevalier, badge(three, R.id.seloCenterImageView));
        assertEquals(R.drawable.ebano, badge(three, R.id.seloLeftImageView));
        assertEquals(R.drawable.secreto, badge(three, R.id.seloRightImageView));
        assertEquals(View.GONE, three.findViewById(R.id.nextSeloButton).getVisibility());
        assertEquals(View.GONE, three.findViewById(R.id.backSeloButton).getVisibility());

        // Situacao 6 adds the maes badge to the one earned, so two badges fill centre and left and
        // the right slot is hidden.
        DashboardActivity two = dashboard("6", "online", "cavalaria");
        assertEquals(R.drawable.maes, badge(two, R.id.seloCenterImageView));
        assertEquals(R.drawable.cavalaria, badge(two, R.id.seloLeftImageView));
        assertEquals(View.GONE, two.findViewById(R.id.seloRightImageView).getVisibility());

        // Situacao 3 brings a fourth badge, which makes the arrows visible; one step forward moves
        // chevalier into the centre with secreto on its right.
        DashboardActivity four = dashboard("3", "online", "chevalier", "ebano", "pacto_secreto");
        assertEquals(View.VISIBLE, four.findViewById(R.id.nextSeloButton).getVisibility());
        four.findViewById(R.id.nextSeloButton).performClick();
        assertEquals(R.drawable.chevalier, badge(four, R.id.seloCenterImageView));
        assertEquals(R.drawable.secreto, badge(four, R.id.seloRightImageView));

        // The stored profile from the last dashboard() call stays; an empty percentual still
        // prints the prefix and the percent sign with nothing between them.
        App.preferences().edit().putString("percentual", "").commit();
        DashboardActivity noPercentual = App.launch(DashboardActivity.class);
        assertEquals("PERFIL: %", App.text(noPercentual, R.id.perfilTextView));
    }

    @Test
    public void linkButtonsAreInertWhenNotOnline() {
        // With internet set to offline, clicking each link button starts no activity and opens no
        // dialog.
        DashboardActivity dashboard = dashboard("1", "offline");
        for (int id : new int[]{R.id.sisdmButton, R.id.noticiasButton, R.id.capitulosButton,
                R.id.faleconoscoButton, R.id.regularidadeButton, R.id.contatoButton}) {
            dashboard.findViewById(id).performClick();
        }
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertNull(App.dialog());
    }

    @Test
    public void firstOnlineVisitAsksForNotificationsOnce() {
        // The first online visit opens the prompt; accepting it and idling lets the background
        // calls run, and they log under their tag in order: init with the package name, the
        // member's tags with push_eventos S, then subscription true.
        App.login("10001", "aurora2026");
        AlertDialog dialog = App.dialog();
        assertEquals("Notificações", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSignal")) {
            calls.add(item.msg);
        }
        assertEquals("init selvalor.org.br.dmbrasil", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).contains("\"nome\":\"João Pedro Almeida\"") && calls.get(1).contains("\"push_eventos\":\"S\""));
        assertEquals("subscription true", calls.get(2));
        // A second launch creates no new dialog, so the latest dialog is still the first one.
        App.launch(DashboardActivity.class);
        assertSame(dialog, App.dialog());
    }

    @Test
    public void logoutOpensTheLogin() {
        DashboardActivity dashboard = App.login("10002", "castelo2026");
        dashboard.findViewById(R.id.logoutButton).performClick();
        App.next(dashboard, LoginActivity.class);
    }

    @Test
    public void deMolayScreenShowsItsLayout() {
        // DeMolayActivity only shows its layout, whose first content child is the heading text.
        View content = App.launch(DeMolayActivity.class).findViewById(android.R.id.content);
        assertEquals("Ordem DeMolay", ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
    }
}
