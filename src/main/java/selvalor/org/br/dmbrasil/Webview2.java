/*
 * Shows a fixed portal page in a full-screen WebView with a loading overlay that is shown when a
 * navigation is intercepted and hidden when a page finishes. Links whose URL contains "orgsite"
 * are loaded in the view, and links containing "youtube" are also sent to the YouTube app's watch
 * screen. Back steps through the WebView's history before leaving the activity.
 */
package selvalor.org.br.dmbrasil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class Webview2 extends AppCompatActivity{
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

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview2);

        CookieManager.getInstance().setAcceptCookie(true);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        webView = (WebView) findViewById(R.id.webview);
        loadingView = (RelativeLayout) findViewById(R.id.loadingWebView);

        // A 1 percent initial scale, used with overview mode and a wide viewport, makes pages open
        // zoomed out to fit the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // permitAll lifts StrictMode checks on the main thread, so disk or network work there is
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        webView.loadUrl("https://portal.orgsite.example");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The return value tells WebView whether this method handled the URL: true after
                // the explicit load below, false to let the WebView load it itself.
                boolean show = false;
                // Every intercepted navigation shows the overlay, and onPageFinished hides it
                // again.
                loadingView.setVisibility(View.VISIBLE);

                if (url.contains("orgsite")) {
                    view.loadUrl(url);
                    show = true;
                } else if (url.contains("youtube")) {
                    // The intent names the app's package and activity directly, so only that app
                    // can open it, and show stays false.
                    Intent intentYouTube = new Intent(Intent.ACTION_VIEW);
                    intentYouTube.setData(Uri.parse(url));
                    intentYouTube.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
                    startActivity(intentYouTube);
                }
                return show;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
                Log.d("URL", "" + url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // If the history check or goBack throws, default Back handling still runs.
        try {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }
}
