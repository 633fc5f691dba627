/*
 * Exercises the minutes screen reached from the dashboard: each test logs in through App, opens
 * AtasActivity with the dashboard button, then types into form fields and clicks buttons, reading
 * back list rows, field text, toasts and visibility. Saved records outlive the activity instance,
 * so a test can finish the screen, launch a fresh one and find the row again. Back presses close
 * one layer at a time, from preview to form to list, or from options to list, before the activity
 * finishes.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtasTest {
    private AtasActivity atas;

    /**
     * App.begin runs first so that the server is up, the location permission is granted and
     * AsyncTasks run at once; the login then lands on the dashboard whose button starts the
     * minutes screen.
     */
    @Before
    public void setUp() throws Exception {
        App.begin();
        DashboardActivity dashboard = App.login("10001", "aurora2026");
        dashboard.findViewById(R.id.atasButton).performClick();
        atas = App.next(dashboard, AtasActivity.class);
    }

    private void click(int id) {
        atas.findViewById(id).performClick();
    }

    /**
     * setText reaches the EditText fields too, since they are TextViews; no key events are sent.
     */
    private void type(int id, String text) {
        ((TextView) atas.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return App.text(atas, id);
    }

    private boolean shown(int id) {
        return atas.findViewById(id).isShown();
    }

    private List<String> list() {
        return App.items((ListView) atas.findViewById(R.id.atasListView));
    }

    /**
     * The tap goes through the adapter's row view so that the list's item click listener fires as
     * it would for a user.
     */
    private void open(int position) {
        App.tap((ListView) atas.findViewById(R.id.atasListView), position);
    }

    /**
     * Opens an empty form from the list and fills the three header fields; nothing is saved until
     * saveButton is clicked.
     */
    private void newAta(String titulo, String numero, String data) {
        click(R.id.newAtaButton);
        type(R.id.titleForm, titulo);
        type(R.id.numeroForm, numero);
        type(R.id.dataForm, data);
    }

    @Test
    public void writesSavesOpensAndDeletesAnAta() {
        newAta("Reunião ordinária", "12", "05/03/2024");
        assertEquals("Nova Ata", text(R.id.atasTitle));
        // compButton1 swaps the start section for compLayout, and the assertion checks both halves
        // of the swap.
        click(R.id.compButton1);
        assertTrue(shown(R.id.compLayout) && !shown(R.id.iniLayout));
        type(R.id.pautasForm, "Eleição da diretoria");
        click(R.id.presenButton2);
        type(R.id.cscapForm, "Tio Carlos");
        click(R.id.saveButton);
        assertEquals("Esta ata foi salva em seu dispositivo.", ShadowToast.getTextOfLatestToast());
        // The first back closes the form; the list row joins number and title on one line, then
        // date and a trailing 0 on the next.
        atas.onBackPressed();
        assertEquals("[12 - Reunião ordinária\n05/03/2024 - 0]", list().toString());

        atas.onBackPressed();
        assertTrue(atas.isFinishing());
        // A new instance rebuilds the list from storage, so opening row 0 here shows that the save
        // outlived the first instance.
        atas = App.launch(AtasActivity.class);
        open(0);
        assertEquals("Ata", text(R.id.atasTitle));
        assertEquals("Eleição da diretoria", text(R.id.pautasForm));
        assertEquals("Tio Carlos", text(R.id.cscapForm));
        // Deleting the open record returns to the list, which is now empty and shown again.
        click(R.id.deleteButton);
        assertEquals("[]", list().toString());
        assertTrue(shown(R.id.atasListView));
    }

    @Test
    public void savingAgainReplacesTheOpenAtaWithQuotesKept() {
        newAta("Reunião", "1", "01/01/2024");
        click(R.id.saveButton);
        // Saving twice, then twice more after an edit, still leaves a single row: a repeat save
        // replaces the open record rather than adding one, and the apostrophe in the title
        // survives storage.
        click(R.id.saveButton);
        atas.onBackPressed();
        open(0);
        type(R.id.titleForm, "Reunião d'Oeste");
        click(R.id.saveButton);
        click(R.id.saveButton);
        atas.onBackPressed();
        assertEquals("[1 - Reunião d'Oeste\n01/01/2024 - 0]", list().toString());
    }

    @Test
    public void previewWritesTheMinutesFromTheForm() {
        // The sponsoring lodges typed in options go into the preview text; back returns to the
        // list before a new record is started.
        click(R.id.optionsAtasButton);
        type(R.id.lojasPatrocinadorasForm, "Acácia e Fraternidade");
        atas.onBackPressed();
        newAta("Reunião", "7", "5/3/2024");
        type(R.id.horaIniForm, "19h");
        click(R.id.previewButton);
        String preview = text(R.id.ataPreviewTextView);
        // The date 5/3/2024 is split into day 5, month 3 shown as Março, and year 2024 in the
        // opening sentence.
        assertTrue(preview, preview.startsWith("ATA Nº 7 - REUNIÃO RITUALÍSTICA - 5/3/2024\n\n\nAo(s) 5 dia(s) do mês de Março de 2024, às 19h,"
                + " reuniram-se os membros do Capítulo Aurora da Sé, nº 101,"));
        assertTrue(preview, preview.contains("patrocinado pelas Lojas Maçônicas Acácia e Fraternidade,"));
        assertTrue(preview, preview.contains("\n\nEXPEDIENTE: Não houve. \n\nPAUTA"));
        // With the reading field empty, no sentence about read minutes appears, and an empty
        // expediente prints as Não houve.
        assertTrue(preview, !preview.contains("ATA: Lida"));

        atas.onBackPressed();
        // Building the preview with an empty date writes 00/00/0000 into the date field itself,
        // and that value heads the preview.
        type(R.id.dataForm, "");
        type(R.id.expedicaoForm, "Ofício do Grande Capítulo");
        type(R.id.leituraAtaForm, "6");
        click(R.id.previewButton);
        preview = text(R.id.ataPreviewTextView);
        assertEquals("00/00/0000", text(R.id.dataForm));
        assertTrue(preview, preview.startsWith("ATA Nº 7 - REUNIÃO RITUALÍSTICA - 00/00/0000"));
        assertTrue(preview, preview.contains("\n\nATA: Lida a(s) Ata(s) nº 6 sendo aprovada(s).\n\nEXPEDIENTE: Ofício do Grande Capítulo"));
    }

    @Test
    public void previewFontColoursAndPresenceHeadings() {
        click(R.id.newAtaButton);
        // presenButton1 opens the presence section; the visitors and chapter buttons switch both
        // headings between visitor and own-chapter wording.
        click(R.id.presenButton1);
        click(R.id.visiPresenButton);
        assertEquals("Consultores e Seniores Visitantes", text(R.id.textView3));
        assertEquals("DeMolays Ativos Visitantes", text(R.id.textView4));
        click(R.id.capsPresenButton);
        assertEquals("Consultores e Seniores do Capítulo", text(R.id.textView3));
        assertEquals("DeMolays Ativos do Capítulo", text(R.id.textView4));

        click(R.id.previewButton);
        TextView preview = atas.findViewById(R.id.ataPreviewTextView);
        float size = preview.getTextSize();
        // Plus multiplies the size by 1.1 and minus by 0.9, so a 20 px size becomes 22 and then
        // 19.8; the 0.5 tolerance absorbs pixel rounding.
        click(R.id.plusFont);
        assertEquals(size * 1.1f, preview.getTextSize(), 0.5f);
        click(R.id.minusFont);
        assertEquals(size * 1.1f * 0.9f, preview.getTextSize(), 0.5f);
        // Each click flips the preview's colours: the first gives black text on white, the second
        // white text on black.
        click(R.id.changeColors);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) atas.findViewById(R.id.ataPreviewLayout).getBackground()).getColor());
        assertEquals(0xFF000000, preview.getCurrentTextColor());
        click(R.id.changeColors);
        assertEquals(0xFF000000, ((ColorDrawable) atas.findViewById(R.id.ataPreviewLayout).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, preview.getCurrentTextColor());
    }

    @Test
    public void backClosesOneLayerAtATime() {
        click(R.id.newAtaButton);
        click(R.id.previewButton);
        atas.onBackPressed();
        assertTrue(!shown(R.id.ataPreviewLayout) && shown(R.id.atasScrollView));
        atas.onBackPressed();
        // Closing the form brings back the list together with its new-record button.
        assertTrue(!shown(R.id.atasScrollView) && shown(R.id.atasListView) && shown(R.id.newAtaButton));
        click(R.id.optionsAtasButton);
        assertTrue(shown(R.id.lojasPatrocinadorasForm) && !shown(R.id.atasListView));
        atas.onBackPressed();
        assertTrue(!shown(R.id.lojasPatrocinadorasForm) && shown(R.id.atasListView) && !atas.isFinishing());
        atas.onBackPressed();
        assertTrue(atas.isFinishing());
    }
}
