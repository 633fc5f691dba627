/*
 * Tests the two in-app browser screens: Webview2 for the about page and WebviewActivity for the
 * dashboard links. Each view is read through App.Engine, a WebView shadow that records the loaded
 * and posted URLs. A tap first asks the activity's WebViewClient and loads the URL only if the
 * client declines it, as a WebView does. The tests check which links stay in the view, which
 * become intents (YouTube, maps, PDF), that the login is posted before the SIS page loads, and how
 * back walks the history or finishes the screen.
 */
package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Engine.class)
public class WebTest {

    @Before
    public void setUp() throws Exception {
        App.begin();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    private static App.Engine engine(Activity activity) {
        return Shadow.extract(webView(activity));
    }

    /** A tap on a link in the page, as the engine hands it to the activity's client. */
    private static void tap(Activity activity, String url) {
        WebViewClient client = engine(activity).getWebViewClient();
        // When shouldOverrideUrlLoading returns false, the client leaves the link to the view, so
        // the view loads it itself.
        if (!client.shouldOverrideUrlLoading(webView(activity), url)) {
            webView(activity).loadUrl(url);
        }
        App.idle();
    }

    private static WebviewActivity page(int button) {
        DashboardActivity dashboard = App.login("10001", "aurora2026");
        dashboard.findViewById(button).performClick();
        WebviewActivity page = App.next(dashboard, WebviewActivity.class);
        App.idle();
        return page;
    }

    @Test
    public void aboutOpensThePortalAndKeepsOrgsiteLinksInPlace() {
        LoginActivity login = App.launch(LoginActivity.class);
        login.findViewById(R.id.aboutusButton).performClick();
        Webview2 about = App.next(login, Webview2.class);
        App.idle();
        // Opening the about screen loads the portal root first.
        assertEquals("https://portal.orgsite.example", engine(about).getLastLoadedUrl());
        tap(about, "https://portal.orgsite.example/historia");
        assertEquals("https://portal.orgsite.example/historia", engine(about).getLastLoadedUrl());
        // The loading indicator is hidden once the tapped page has loaded.
        assertEquals(View.GONE, about.findViewById(R.id.loadingWebView).getVisibility());
        // The first back steps through history to the root. The second finds no history left and
        // finishes the screen.
        about.onBackPressed();
        assertEquals("https://portal.orgsite.example", webView(about).getUrl());
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void youtubeLinksGoToTheYoutubeApp() {
        Webview2 about = App.launch(Webview2.class);
        WebViewClient client = engine(about).getWebViewClient();
        // The client turns the YouTube link into an intent for the YouTube app's WatchActivity,
        // with the link as its data.
        client.shouldOverrideUrlLoading(webView(about), "https://www.youtube.com/watch?v=abc");
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals("com.google.android.youtube.WatchActivity", intent.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=abc", intent.getDataString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.loadingWebView).getVisibility());
    }

    @Test
    public void sisPagesPostTheCheckedCredentialsThenLoadThePage() {
        WebviewActivity page = page(R.id.sisdmButton);
        // The posted record is the URL and the form body joined by a space. The body carries the
        // ID and password used at login.
        assertEquals("https://sis.orgsite.example/conndroid/loginapp.php login=10001&senha=aurora2026", engine(page).posted);
        assertEquals("https://sis.orgsite.example/new/index", engine(page).getLastLoadedUrl());
        page.onBackPressed();
        // Back right after the posted login finishes the screen instead of returning to the login
        // request.
        assertTrue(page.isFinishing());
    }

    @Test
    public void otherPagesLoadAtOnceAndBackStepsThroughHistory() {
        WebviewActivity page = page(R.id.noticiasButton);
        // Pages other than the SIS one load directly, with nothing posted.
        assertEquals(null, engine(page).posted);
        assertEquals("https://www.portal.example/mobile/", engine(page).getLastLoadedUrl());
        tap(page, "https://www.portal.example/mobile/noticia/1");
        page.onBackPressed();
        assertEquals("https://www.portal.example/mobile/", webView(page).getUrl());
        page.findViewById(R.id.dashButton).performClick();
        // App.next expects the dashboard to be the next screen started.
        App.next(page, DashboardActivity.class);
    }

    @Test
    public void backLeavesAStartPageThatRedirected() {
        WebviewActivity page = page(R.id.regularidadeButton);
        // the server sends the start page on, and the new address takes its place in the history
        webView(page).clearHistory();
        // Only the new address is left in the history, so there is no earlier page and back must
        // close the screen.
        engine(page).pushEntryToHistory("https://app.portal.example/regularidade/consulta");
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void directionsLinksOpenAGeoIntent() {
        WebviewActivity page = page(R.id.contatoButton);
        // The coordinates after "dir//" become a geo URI with six decimals: -23.5 gives -23.500000
        // and -46.25 gives -46.250000.
        engine(page).getWebViewClient().shouldOverrideUrlLoading(webView(page), "https://www.google.com/maps/dir//-23.5,-46.25?hl=pt-BR");
        // The intent is looked up on the application, not on the activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo:-23.500000,-46.250000", intent.getDataString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingWebView).getVisibility());
    }

    @Test
    public void pdfLinksOpenAViewer() {
        WebviewActivity page = page(R.id.filesButton);
        // A PDF link is not loaded in the view. It is handed to a viewer through an ACTION_VIEW
        // intent with the same URL.
        tap(page, "https://sis.orgsite.example/publicacoes/estatuto.pdf");
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sis.orgsite.example/publicacoes/estatuto.pdf", intent.getDataString());
    }
}
