/*
 * Opens in a WebView the page saved under "url" in the default shared preferences, and a dashboard
 * button leads to DashboardActivity. For three listed start pages it first signs in: SigninUser
 * builds a form from the saved "id" and "pass" and posts it to a login endpoint in the background,
 * and on an "ok" status the WebView posts the same form to that endpoint. When that page finishes,
 * onPageFinished matches it against _urlC and loads the saved page. Directions links become geo:
 * intents for a maps app, and finished pages whose URL contains ".pdf" go to an external viewer.
 */
package selvalor.org.br.dmbrasil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private RelativeLayout mContentView;
    private RelativeLayout mainLayout;
    private RelativeLayout loadingView;
    private SharedPreferences preferences;
    private String _urlC = null;
    private String _urlL = null;
    private String _urlL2 = null;
    private String _urlO = null;
    private String urlPref;
    private ImageButton dashButton;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        CookieManager.getInstance().setAcceptCookie(true);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        webView = (WebView) findViewById(R.id.webview);
        loadingView = (RelativeLayout) findViewById(R.id.loadingWebView);

        dashButton = (ImageButton) findViewById(R.id.dashButton);

        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // urlPref is read once here and is used by the start load, by the post-login redirect and
        // by Back.
        urlPref = preferences.getString("url", "");

        dashButton.setOnClickListener(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                boolean show = false;
                loadingView.setVisibility(View.VISIBLE);

                if (url.contains("/dir/")) {
                    // Extract the coordinates from a directions link and open them in a maps app
                    String[] split = url.split("//");
                    String[] split2 = split[2].split(",");
                    String[] split3 = split2[1].split("\\?");
                    // The view is moved to a fixed embedded map page while the parsed coordinates
                    // go to the external app.
                    webView.loadUrl("https://mapsengine.google.com/map/embed?mid=zH2mh_drvhhg.kIGa3g6EPTQM");
                    String newUrl = String.format(Locale.ENGLISH,"geo:%f,%f",Float.parseFloat(split2[0]),Float.parseFloat(split3[0]));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    // NEW_TASK is required because the intent is started from the application
                    // context rather than from this activity.
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(mapIntent);
                } else {
                    view.loadUrl(url);
                    show = true;
                }
                return show;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
                Log.d("URL", "" + url);
                // The check runs once the page has loaded, and the URL goes to whatever app
                // handles ACTION_VIEW for it.
                if (url.contains(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {

                    // _urlC is set only on the sign-in path, so this replaces the login response
                    // page with the saved start page.
                    if (_urlC != null && url.equals(_urlC)) {
                        webView.loadUrl(urlPref);
                    }
                }
            }
        });

        // Only these three saved pages go through sign-in; any other saved URL is loaded directly.
        if (urlPref.equals("https://sis.orgsite.example/new/index") || urlPref.equals("https://sis.orgsite.example/helpdesk/index") || urlPref.equals("https://sis.orgsite.example/publicacoes")) {
            _urlC = "https://sis.orgsite.example/conndroid/loginapp.php";
            SigninUser task = new SigninUser();
            task.execute();
        } else {
            webView.loadUrl(urlPref);
        }
    }

    @Override
    public void onClick(View v) {
        // Only dashButton registers this listener, so any click opens the dashboard.
        Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        startActivity(dashboardIntent);
    }

    @Override
    public void onBackPressed() {
        try {
            // At the start page, or with no page to go back to, Back leaves; a null getUrl throws
            // and also leaves.
            if (webView.getUrl().equals(urlPref) || !webView.canGoBack()) {
                super.onBackPressed();
            } else {
                webView.goBack();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Runs in three steps: onPreExecute builds the form on the UI thread, doInBackground posts it
     * and stores the reply in _text, and onPostExecute parses that reply on the UI thread. The
     * same _urlVariables body is sent in both POSTs.
     */
    private class SigninUser extends AsyncTask<Void, Void, Void> {

        BufferedReader _reader = null;
        URL _url = null;

        String _text = "";
        String _urlVariables = null;

        @Override
        protected void onPreExecute() {

            // Uri.encode percent-encodes each value, so an "&" or "=" in the id or password cannot
            // break the form into extra fields.
            _urlVariables = "login=" + Uri.encode(preferences.getString("id", "")) + "&senha=" + Uri.encode(preferences.getString("pass", ""));
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                JSONObject json;
                // If the reply is empty, is not JSON or has no "estatus", the exception is caught
                // and the WebView stays on its current page.
                json = new JSONObject(_text);
                String _estatus = json.getString("estatus");

                if (_estatus.equals("ok")) {
                    // Posting to _urlC makes the loaded page's URL equal _urlC, which triggers the
                    // redirect in onPageFinished.
                    webView.postUrl(_urlC, _urlVariables.getBytes());
                }
            } catch (Exception e) {
            }
        }


        protected Void doInBackground(Void... unused) {
            try {
                _url = new URL("https://sis.orgsite.example/conndroid/loginapp.php");    //Conecta á página
                // This first connection only requests the response code, and an exception here
                // skips the login POST.
                HttpURLConnection httpConnection = (HttpURLConnection) _url.openConnection();
                httpConnection.setReadTimeout(20000);
                httpConnection.connect();
                httpConnection.getResponseCode();        //Verifica se a conexão é possível
                httpConnection.disconnect();
                // A fresh connection is needed because the probe was disconnected, and setDoOutput
                // turns this request into a POST.
                URLConnection _conn = _url.openConnection();
                // 20000 ms is 20 seconds, for the connection and for each read.
                _conn.setConnectTimeout(20000);                    //Coloca o tempo de conexão para 20 segundos
                _conn.setReadTimeout(20000);
                _conn.setDoOutput(true);
                OutputStreamWriter _wr = new OutputStreamWriter(_conn.getOutputStream());
                _wr.write(_urlVariables);
                _wr.flush();
                _wr.close();
                _reader = new BufferedReader(new InputStreamReader(_conn.getInputStream()));
                StringBuilder _sb = new StringBuilder();
                String _line = null;

                // readLine strips line endings, so each line gets "\n" appended again before the
                // whole text is stored for onPostExecute.
                while ((_line = _reader.readLine()) != null) {
                    _sb.append(_line + "\n");
                }
                _text = _sb.toString();
            } catch (Exception e) {
                Log.d("EXCEPTION", e.toString());
            } finally {
                try {
                    // If an earlier exception left _reader null, this call throws and the empty
                    // catch ignores it.
                    _reader.close();
                } catch (Exception e) {
                }
            }
            return null;
        }
    }
}
