/*
 * Checks password recovery from the login screen. For a given ID it asks for confirmation, and
 * after that the reply decides the dialog: the member's email for a known ID, an error for an
 * unknown one, and a connection message when the reply is not JSON. An empty ID only brings a
 * request to fill in the field.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {

    @Before
    public void setUp() throws Exception {
        App.begin();
    }

    private static void recover(String id) {
        // The password stays empty, since recovery reads only the ID field.
        App.typeAndClick(id, "", R.id.forgotPassword);
        assertEquals("Deseja recuperar a senha do ID: " + id + "?", App.dialogMessage());
        App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply dialog is read only after App.idle(), once the confirmed request has been
        // handled.
        App.idle();
    }

    @Test
    public void confirmedRecoveryNamesTheMembersEmail() {
        recover("10001");
        assertEquals("Foi enviado um email de recuperação para o email joao.almeida@example.com", App.dialogMessage());
    }

    @Test
    public void unknownIdShowsTheErrorDialog() {
        recover("55555");
        assertEquals("Verifique sua conexão com a internet ou o ID digitado e tente novamente.", App.dialogMessage());
    }

    @Test
    public void aReplyThatIsNotJsonShowsTheConnectionDialog() throws Exception {
        // Within this block the reply is the given HTML, which cannot be read as JSON.
        App.answering("<html>Erro</html>", () -> {
            recover("10001");
            assertEquals("Verifique sua conexão com a internet ou entre com a última conta acessada por este dispositivo.", App.dialogMessage());
        });
    }

    @Test
    public void emptyIdAsksToFillItIn() {
        App.typeAndClick("", "", R.id.forgotPassword);
        assertEquals("Para recuperar sua senha, preencha o campo ID antes.", App.dialogMessage());
        // A zero task count shows that an empty ID sends no request at all.
        assertEquals(0, App.tasks.get());
    }
}
