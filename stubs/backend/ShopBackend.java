/*
 * Stand-in for the shop backend, a server that can't be had here. It runs on the JDK's own HTTP
 * server and answers the app's start-up request, GET /APPSETTINGS/?_key=K&action=GetConfig, from
 * its own list of known app keys. The shop's web pages are not served: under Robolectric the
 * WebViews load nothing, so tests play their part. Tests start it on a free loopback port and
 * point AppConfig.baseUrl at baseUrl().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ShopBackend {

    /** The app keys this backend knows, each with its isNoAuth flag (guests may shop). */
    public static final Map<String, Boolean> APPS = Map.of("_app_demo", false, "_app_guest", true);

    private final HttpServer server;

    public ShopBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/APPSETTINGS/", this::settings);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void settings(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String key = query.get("_key"), action = query.get("action");
        String body;
        if (!"GetConfig".equals(action)) {
            body = error("Unknown action: " + action);
        } else if (!APPS.containsKey(key)) {
            body = error("Unknown app key: " + key);
        } else {
            body = "{\"isNoAuth\":" + APPS.get(key) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"status\":\"error\",\"message\":\"" + escaped + "\"}";
    }
}
