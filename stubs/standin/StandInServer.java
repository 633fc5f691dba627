/*
 * Stand-in (stubs/, see README) for the servers that the app talks to and that can't be had here:
 * the SIS member server (sis.selvalor.org.br and sis.orgsite.example: loginappb.php, loginapp.php,
 * esqueci.php), with the members of stubs/standin/members.json, and the Distance Matrix service
 * (maps.googleapis.com), which answers great-circle distances. It listens on 127.0.0.1 only, and
 * start() routes https://<one of those hosts>/<path> to it for this JVM; other https hosts are
 * refused, so nothing reaches the real servers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StandInServer {
    private static final List<String> HOSTS = Arrays.asList("sis.selvalor.org.br", "sis.orgsite.example", "maps.googleapis.com");
    private static final String PORT = "standin.port";
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    private StandInServer() {
    }

    /** Starts the server once for this JVM and routes the three hosts to it. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT) != null) {
            return;
        }
        final JSONObject members;
        try (InputStream in = StandInServer.class.getResourceAsStream("members.json")) {
            members = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Answer login = new Answer() {
            JSONObject answer(Map<String, String> form) throws JSONException {
                return login(members, form);
            }
        };
        server.createContext("/conndroid/loginappb.php", login);
        server.createContext("/conndroid/loginapp.php", login);
        server.createContext("/conndroid/esqueci.php", new Answer() {
            JSONObject answer(Map<String, String> form) throws JSONException {
                JSONObject member = members.optJSONObject(String.valueOf(form.get("id")));
                if (!"esqueci".equals(form.get("acao")) || member == null) {
                    return new JSONObject().put("status", "erro");
                }
                return new JSONObject().put("status", "ok").put("email", member.getString("email"));
            }
        });
        server.createContext("/maps/api/distancematrix/json", new Answer() {
            JSONObject answer(Map<String, String> form) throws JSONException {
                return distances(form.get("origins"), form.get("destinations"));
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                return "https".equals(protocol) ? new Route() : null;
            }
        });
    }

    /** "ok" with every field of the member but the password, "ini" before initiation, else "nv". */
    static JSONObject login(JSONObject members, Map<String, String> form) throws JSONException {
        JSONObject member = members.optJSONObject(String.valueOf(form.get("login")));
        if (member == null || !member.getString("senha").equals(form.get("senha"))) {
            return new JSONObject().put("estatus", "nv");
        }
        if (member.getString("iniciacao").equals("0000-00-00")) {
            return new JSONObject().put("estatus", "ini");
        }
        JSONObject answer = new JSONObject(member.toString());
        answer.remove("senha");
        return answer.put("estatus", "ok");
    }

    /** One row per origin, one element per destination, each "lat,lng" and joined with '|'. */
    static JSONObject distances(String origins, String destinations) throws JSONException {
        if (origins == null || destinations == null) {
            return new JSONObject().put("status", "INVALID_REQUEST");
        }
        JSONArray rows = new JSONArray();
        for (String origin : origins.split("\\|")) {
            JSONArray elements = new JSONArray();
            for (String destination : destinations.split("\\|")) {
                double metres = greatCircle(origin.split(","), destination.split(","));
                elements.put(new JSONObject().put("status", "OK").put("distance", new JSONObject()
                        .put("value", Math.round(metres))
                        .put("text", metres < 1000 ? Math.round(metres) + " m"
                                : String.format(new Locale("pt", "BR"), "%.1f km", metres / 1000))));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        return new JSONObject().put("status", "OK").put("rows", rows);
    }

    private static double greatCircle(String[] from, String[] to) {
        double lat1 = Math.toRadians(Double.parseDouble(from[0]));
        double lat2 = Math.toRadians(Double.parseDouble(to[0]));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(to[1]) - Double.parseDouble(from[1]));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers a GET or a form POST with JSON, reading the fields of the query and of the body. */
    private abstract static class Answer implements HttpHandler {
        abstract JSONObject answer(Map<String, String> form) throws JSONException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> form = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), form);
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
            byte[] body;
            try {
                body = answer(form).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        private static void parse(String text, Map<String, String> form) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** Opens https://<routed host>/<path> as http://127.0.0.1:<port>/<path>. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost())) {
                throw new UnknownHostException(url.getHost());
            }
            // A raw '|' is no legal request-line character, so it travels encoded, as a client
            // library would send it; the server decodes it back.
            String file = url.getFile().replace("|", "%7C");
            return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), file).openConnection();
        }
    }
}
