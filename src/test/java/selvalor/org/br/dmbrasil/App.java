package selvalor.org.br.dmbrasil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/** Drives the app as a user does, through the stand-in server of stubs/standin. */
final class App {
    /** How many AsyncTasks ran since begin(). */
    static final AtomicInteger tasks = new AtomicInteger();

    private App() {
    }

    /**
     * Starts the stand-in server, grants the location that the user allows, and runs each AsyncTask
     * to its end before the looper idles.
     */
    static void begin() throws IOException {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tasks.set(0);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            command.run();
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The activity that `from` started last, which must be of the given type, started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static LoginActivity typeAndClick(String id, String password, int button) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.idEditText)).setText(id);
        ((EditText) login.findViewById(R.id.passEditText)).setText(password);
        login.findViewById(button).performClick();
        idle();
        return login;
    }

    /** Logs in from the launcher activity and opens the dashboard that it starts. */
    static DashboardActivity login(String id, String password) {
        return next(typeAndClick(id, password, R.id.loginButton), DashboardActivity.class);
    }

    /** The WebView engine: each page it loads or posts enters the history, then finishes. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @RealObject
        private WebView real;
        String posted;

        @Implementation
        @Override
        protected void loadUrl(final String url) {
            super.loadUrl(url);
            pushEntryToHistory(url);
            new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = url + " " + new String(postData);
            loadUrl(url);
        }
    }

    /** The device camera, which keeps the camera that it opened last. */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open() {
            opened = ShadowCamera.open();
            return opened;
        }
    }

    /** Runs the steps while the routed hosts answer every request with this body. */
    static void answering(String body, Runnable steps) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            routedTo(server.getAddress().getPort(), steps);
        } finally {
            server.stop(0);
        }
    }

    /** Runs the steps with the routed hosts sent to this local port instead of the stand-in server. */
    static void routedTo(int port, Runnable steps) {
        String standIn = System.getProperty("standin.port");
        System.setProperty("standin.port", String.valueOf(port));
        try {
            steps.run();
        } finally {
            System.setProperty("standin.port", standIn);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows that a list shows. */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** A tap on a row of a list. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The last message logged under the tag, as the stand-ins log each call. */
    static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }
}
