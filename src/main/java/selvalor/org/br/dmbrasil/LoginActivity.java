/*
 * Runs the login screen: it checks that both fields are filled, posts the ID and password
 * form-encoded on a background task, and on an "ok" reply copies the credentials and every
 * returned profile field into default shared preferences before starting the dashboard. A second
 * background task, started only after the user confirms a dialog, posts the ID to ask for a
 * password recovery email. Both tasks share the activity's isTimedOut flag: onPreExecute clears
 * it, any exception during network I/O sets it, and onPostExecute checks it before parsing. While
 * a task runs, the loading panel shows and the buttons stop responding; each result branch
 * restores them.
 */
package selvalor.org.br.dmbrasil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    private Button login,aboutus,forgotPassword;
    private EditText idEditText,passwordEditText;
    private RelativeLayout loadingView;
    private ConstraintLayout mainLayout;
    /**
     * Created once in onCreate from the default preferences; SigninUser fills it with the profile
     * and commits it with apply.
     */
    private SharedPreferences.Editor editor;
    /**
     * Written on the background thread by either task and read in onPostExecute; true means some
     * step of the network exchange threw, not only a timeout.
     */
    private boolean isTimedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        aboutus = (Button)findViewById(R.id.aboutusButton);
        aboutus.setOnClickListener(this);
        login =(Button)findViewById(R.id.loginButton);
        login.setOnClickListener(this);
        forgotPassword =(Button)findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(this);

        idEditText = (EditText)findViewById(R.id.idEditText);

        passwordEditText = (EditText)findViewById(R.id.passEditText);
        loadingView = (RelativeLayout) findViewById(R.id.loadingPanel);
        mainLayout=(ConstraintLayout)findViewById(R.id.loginView);
        // Tapping empty space on the screen dismisses the keyboard.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    hideSoftKeyboard();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.aboutusButton){
            Intent newIntent = new Intent(this, Webview2.class);
            startActivity(newIntent);
        }
        if(v.getId()==R.id.loginButton) {
            // Both fields must hold at least one character; otherwise the error dialog shows and
            // no request is made.
            if(idEditText.length()>0&&passwordEditText.length()>0) {
                new SigninUser().execute();

            }
            else{
                showUserPassErrorMessage();
            }
        }
        // These are separate ifs, but the view IDs differ, so one click runs at most one branch.
        if(v.getId()==R.id.forgotPassword){
            recoverPassword();
        }
    }
    private void recoverPassword(){
        // Recovery is keyed on the ID alone, so an empty field gets an explanatory dialog instead
        // of a request; "Sim" starts ForgotPassword, while "Não" only closes the dialog.
        if(idEditText.getText().length()>0) {
            new AlertDialog.Builder(this)
                    .setTitle("Recuperar Senha")
                    .setMessage("Deseja recuperar a senha do ID: "+idEditText.getText()+"?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new ForgotPassword().execute();
                        }
                    })
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle("Recuperar Senha")
                    .setMessage("Para recuperar sua senha, preencha o campo ID antes.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

    }
    private void hideSoftKeyboard() {
        // getCurrentFocus returns null when no view has focus; the resulting NullPointerException
        // is swallowed, so the call just does nothing.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){}
    }
    // Form-encodes a value for the POST body
    private static String encode(String value) {
        // Example: "a b&c" becomes "a+b%26c", so an & or = typed in a field cannot split or add
        // parameters in the body; UTF-8 is always available, so the fallback is not expected to
        // run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    private void showConfirmationPasswordEmail(String email){
        new AlertDialog.Builder(this)
                .setTitle("Recuperar Senha")
                .setMessage("Foi enviado um email de recuperação para o email "+email)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
    /**
     * Shared cleanup for a failed exchange or an unreadable reply: it hides the loading panel and
     * re-enables all three buttons, including forgotPassword.
     */
    private void timeOutConnection(){
        loadingView.setVisibility(View.GONE);
        login.setClickable(true);
        aboutus.setClickable(true);
        forgotPassword.setClickable(true);
        showConnectionError();
    }
    /**
     * Left empty, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }
    private void showIniErrorMessage(){
        new AlertDialog.Builder(this)
                .setTitle( "Ops" )
                .setMessage("Aguarde sua iniciação para acessar este aplicativo." )
                .setPositiveButton( "Ok" , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog , int which) {
                    }
                })
                .setIcon( android.R.drawable.ic_dialog_info)
                .show();
    }
    private void showUserPassErrorMessage(){
        new AlertDialog.Builder(this)
                .setTitle( "Ops" )
                .setMessage("Verifique o usuário e senha digitados e tente novamente." )
                .setPositiveButton( "Ok" , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog , int which) {

                    }
                })
                .setIcon( android.R.drawable.ic_dialog_info)
                .show();
    }
    /**
     * Shown when the login reply's "estatus" matches none of the known values.
     */
    private void showErrorMessage(){
        new AlertDialog.Builder(this)
                .setTitle( "Ops" )
                .setMessage("Verifique sua conexão com a internet ou entre com a última conta acessada por este dispositivo." )
                .setPositiveButton( "Ok" , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog , int which) {

                    }
                })
                .setIcon( android.R.drawable.ic_dialog_info)
                .show();
    }
    /**
     * Shown when the recovery reply's "status" is anything other than "ok".
     */
    private void showErrorPasswordMessage(){
        new AlertDialog.Builder(this)
                .setTitle( "Ops" )
                .setMessage("Verifique sua conexão com a internet ou o ID digitado e tente novamente." )
                .setPositiveButton( "Ok" , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog , int which) {

                    }
                })
                .setIcon( android.R.drawable.ic_dialog_info)
                .show();
    }
    /**
     * Reached only through timeOutConnection.
     */
    private void showConnectionError(){
        new AlertDialog.Builder(this)
                .setTitle( "Ops" )
                .setMessage("Verifique sua conexão com a internet ou entre com a última conta acessada por este dispositivo." )
                .setPositiveButton( "Ok" , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog , int which) {

                    }
                })
                .setIcon( android.R.drawable.ic_dialog_info)
                .show();
    }
    /**
     * onPreExecute builds the request body on the UI thread, doInBackground stores the raw reply
     * in _text, and onPostExecute parses it and picks a dialog or the dashboard.
     */
    private class SigninUser extends AsyncTask<Void, Void, Void> {

        BufferedReader _reader = null;

        URL _url = null;
        String _text = "";
        String _urlVariables = null;

        @Override
        protected void onPreExecute() {
            // The fields are read here because doInBackground runs off the UI thread and must not
            // touch views.
            _urlVariables = "login=" + encode(idEditText.getText().toString()) + "&senha=" + encode(passwordEditText.getText().toString());
            loadingView.setVisibility(View.VISIBLE);
            hideSoftKeyboard();
            login.setClickable(false);
            aboutus.setClickable(false);
            // Cleared before each request so that a failure from an earlier attempt does not hide
            // this one's result.
            isTimedOut = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isTimedOut) {
                timeOutConnection();
            } else {
                try {
                    // A reply that is not JSON, or that lacks a key read below, throws
                    // JSONException and ends in the catch, which shows the connection error.
                    JSONObject jObj = new JSONObject(_text);
                    // "nv" shows the user/password dialog, "ini" shows the initiation dialog, and
                    // "ok" saves the profile; each of these branches re-enables the buttons
                    // itself.
                    if (jObj.getString("estatus").equals("nv")) {
                        login.setClickable(true);
                        aboutus.setClickable(true);
                        loadingView.setVisibility(View.GONE);
                        showUserPassErrorMessage();
                    } else if (jObj.getString("estatus").equals("ini")) {
                        login.setClickable(true);
                        aboutus.setClickable(true);
                        loadingView.setVisibility(View.GONE);
                        showIniErrorMessage();
                    } else if (jObj.getString("estatus").equals("ok")) {
                        // Each getString below throws if its key is absent, which jumps to the
                        // catch before apply is reached and before the dashboard starts.
                        editor.putString("id",idEditText.getText().toString());
                        editor.putString("pass", passwordEditText.getText().toString());
                        editor.putString("internet", "online");
                        // The server key "cnod" is stored under the preference key "cnod2017";
                        // readers must use the stored name.
                        editor.putString("cnod2017",jObj.getString("cnod"));
                        editor.putString("anuidade",jObj.getString("anuidade"));
                        editor.putString("capitulo_nome",jObj.getString("capitulo_nome"));
                        editor.putString("capitulo_numero",jObj.getString("capitulo_numero"));
                        editor.putString("capitulo_uf",jObj.getString("capitulo_uf"));
                        editor.putString("cargo_supremo",jObj.getString("cargo_supremo"));
                        editor.putString("castelo_nome",jObj.getString("castelo_nome"));
                        editor.putString("castelo_numero",jObj.getString("castelo_numero"));
                        editor.putString("castelo_uf",jObj.getString("castelo_uf"));
                        editor.putString("cavalaria",jObj.getString("cavalaria"));
                        editor.putString("cavaleiro_anon",jObj.getString("cavaleiro_anon"));
                        editor.putString("cavaleiro_cadencia",jObj.getString("cavaleiro_cadencia"));
                        editor.putString("cavaleiro_fidelidade",jObj.getString("cavaleiro_fidelidade"));
                        editor.putString("cavaleiro_triade",jObj.getString("cavaleiro_triade"));
                        editor.putString("chama_imortal",jObj.getString("chama_imortal"));
                        editor.putString("chevalier",jObj.getString("chevalier"));
                        editor.putString("clube_nome",jObj.getString("clube_nome"));
                        editor.putString("clube_numero",jObj.getString("clube_numero"));
                        editor.putString("clube_uf",jObj.getString("clube_uf"));
                        editor.putString("corte_nome",jObj.getString("corte_nome"));
                        editor.putString("corte_numero",jObj.getString("corte_numero"));
                        editor.putString("corte_uf",jObj.getString("corte_uf"));
                        editor.putString("cruz_salem",jObj.getString("cruz_salem"));
                        editor.putString("doador_medula",jObj.getString("doador_medula"));
                        editor.putString("doador_orgaos",jObj.getString("doador_orgaos"));
                        editor.putString("doador_sangue",jObj.getString("doador_sangue"));
                        editor.putString("ebano",jObj.getString("ebano"));
                        editor.putString("elevacao",jObj.getString("elevacao"));
                        editor.putString("email", jObj.getString("email"));
                        editor.putString("ex_templario", jObj.getString("ex_templario"));
                        editor.putString("gce_numero",jObj.getString("gce_numero"));
                        editor.putString("gce_uf",jObj.getString("gce_uf"));
                        editor.putString("iniciacao",jObj.getString("iniciacao"));
                        editor.putString("mae",jObj.getString("mae"));
                        editor.putString("nascimento",jObj.getString("nascimento"));
                        editor.putString("nome",jObj.getString("nome"));
                        editor.putString("pacto_secreto",jObj.getString("pacto_secreto"));
                        editor.putString("pai",jObj.getString("pai"));
                        editor.putString("percentual", jObj.getString("percentual"));
                        editor.putString("priorado_nome",jObj.getString("priorado_nome"));
                        editor.putString("priorado_numero",jObj.getString("priorado_numero"));
                        editor.putString("priorado_uf",jObj.getString("priorado_uf"));
                        editor.putString("situacao", jObj.getString("situacao"));
                        editor.putString("tipo_sangue",jObj.getString("tipo_sangue"));
                        editor.putString("ata",jObj.getString("ata"));
                        editor.putString("foto", jObj.getString("foto"));
                        // apply updates the in-memory preferences at once and writes them to disk
                        // asynchronously, so the dashboard sees the values immediately.
                        editor.apply();
                        login.setClickable(true);
                        aboutus.setClickable(true);
                        // The activity is not finished, so clearing the password leaves the field
                        // empty when the user returns to this screen.
                        passwordEditText.setText("");
                        loadingView.setVisibility(View.GONE);
                        Intent newIntent = new Intent(getApplicationContext(), DashboardActivity.class);
                        startActivity(newIntent);
                    } else {
                        login.setClickable(true);
                        aboutus.setClickable(true);
                        loadingView.setVisibility(View.GONE);
                        showErrorMessage();
                    }
                } catch (Exception e) {
                    timeOutConnection();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This first connection only opens, reads the response code and disconnects,
                // ignoring the result; an unreachable server throws here, which sets isTimedOut
                // before any body is sent.
                _url = new URL("https://sis.selvalor.org.br/conndroid/loginappb.php");
                // Send POST data request

                HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
                // Only a read timeout is set on this connection, so connecting uses the default
                // timeout.
                connection.setReadTimeout(20000);
                connection.connect();
                connection.getResponseCode();
                connection.disconnect();

                // This second connection carries the actual request; setDoOutput(true) makes
                // HttpURLConnection send a POST, and both timeouts are 20 seconds.
                URLConnection _conn = _url.openConnection();
                _conn.setConnectTimeout(20000);
                _conn.setReadTimeout(20000);
                _conn.setDoOutput(true);
                _conn.setDefaultUseCaches(true);
                // The writer uses the platform default charset, but the body holds only ASCII
                // after encode.
                OutputStreamWriter _wr = new OutputStreamWriter(_conn.getOutputStream());
                _wr.write(_urlVariables);
                _wr.flush();
                _wr.close();

                // Get the server response

                _reader = new BufferedReader(new InputStreamReader(_conn.getInputStream()));
                StringBuilder _sb = new StringBuilder();
                String _line = null;

                // Read Server Response
                while ((_line = _reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is added back; the JSON parser
                    // ignores it.
                    _sb.append(_line + '\n');
                }

                _text = _sb.toString();

            } catch (Exception e) {
                Log.d("EXCEPTION", e.toString());
                // Every exception type lands here, so parsing in onPostExecute is skipped and the
                // connection error is shown instead.
                isTimedOut = true;
            } finally {
                try {
                    // If the failure came before the reader was created, _reader is null; the
                    // NullPointerException from close is swallowed by the inner catch.
                    _reader.close();
                } catch (Exception ex) {
                }
            }

            return null;
        }
    }

    /**
     * Follows the same three-step flow as SigninUser, but with 9-second timeouts, the reply key
     * "status" instead of "estatus", and forgotPassword also disabled while it runs.
     */
    private class ForgotPassword extends AsyncTask<Void, Void, Void> {

        BufferedReader _reader = null;

        URL _url = null;
        String _text = "";
        String _urlVariables = null;

        @Override
        protected void onPreExecute() {
            // Only the ID is sent, URL-encoded, with a fixed action parameter; the password field
            // is not read.
            _urlVariables = "acao=esqueci&id=" + encode(idEditText.getText().toString());
            loadingView.setVisibility(View.VISIBLE);
            hideSoftKeyboard();
            login.setClickable(false);
            forgotPassword.setClickable(false);
            aboutus.setClickable(false);
            isTimedOut = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isTimedOut){
                timeOutConnection();
            }
            else {
                try {
                    // As in login, malformed JSON or a missing "status" or "email" key ends in the
                    // catch and shows the connection error.
                    JSONObject jObj = new JSONObject(_text);
                    if(jObj.getString("status").equals("ok")){
                        login.setClickable(true);
                        forgotPassword.setClickable(true);
                        aboutus.setClickable(true);
                        loadingView.setVisibility(View.GONE);
                        // The address shown comes from the server reply, not from anything typed
                        // on this screen.
                        showConfirmationPasswordEmail(jObj.getString("email"));
                    }
                    else{
                        login.setClickable(true);
                        forgotPassword.setClickable(true);
                        aboutus.setClickable(true);
                        loadingView.setVisibility(View.GONE);
                        showErrorPasswordMessage();
                    }
                } catch (Exception e) {
                    timeOutConnection();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                _url = new URL("https://sis.selvalor.org.br/conndroid/esqueci.php");
                // Send POST data request

                HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
                // This probe connection sets only a read timeout, so its connect phase uses the
                // default.
                connection.setReadTimeout(9000);
                connection.connect();
                connection.getResponseCode();
                connection.disconnect();

                // setDoOutput(true) turns this request into a POST, with connect and read timeouts
                // of 9 seconds.
                URLConnection _conn = _url.openConnection();
                _conn.setConnectTimeout(9000);
                _conn.setReadTimeout(9000);
                _conn.setDoOutput(true);
                _conn.setDefaultUseCaches(true);
                OutputStreamWriter _wr = new OutputStreamWriter(_conn.getOutputStream());
                _wr.write(_urlVariables);
                _wr.flush();
                _wr.close();

                // Get the server response

                _reader = new BufferedReader(new InputStreamReader(_conn.getInputStream()));
                StringBuilder _sb = new StringBuilder();
                String _line = null;

                // Read Server Response
                while ((_line = _reader.readLine()) != null) {
                    _sb.append(_line + '\n');
                }

                _text = _sb.toString();

            } catch(Exception e) {
                Log.d("EXCEPTION",e.toString());
                // Any exception type sets the flag, so onPostExecute goes straight to
                // timeOutConnection.
                isTimedOut=true;
            } finally {
                try {
                    // Swallows the NullPointerException when the request failed before the reader
                    // existed.
                    _reader.close();
                } catch (Exception ex) {
                }
            }

            return null;
        }
    }
}
