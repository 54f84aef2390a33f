// Stand-in for the CyteTo sign-in service (plain): the coverage and authorization endpoints that the
// app's asset cyteto-services.json names. One instance per port on loopback over HTTPS with the same
// localhost key store as TaxiServer.
//
// API: CytetoServer.start(port) (returns the running one for that port), stop(), setAvailable(boolean)
// (the coverage answer, true at start).
//
// Rules:
// - GET /cyteto/coverage answers 200 {"available": <setting>}.
// - GET /cyteto/authorize answers 302 to redirect_uri with code=<random> and the request's state; a
//   login_hint that is empty, has a character other than a digit, or ends in "0000" (no subscriber
//   of the mobile operator) is refused: 302 to redirect_uri with error=access_denied and the state.
//   Without redirect_uri it answers 400.
// - Any other path answers 404.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class CytetoServer {
    private static final Map<Integer, CytetoServer> RUNNING = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final HttpsServer server;
    private volatile boolean available = true;

    public static synchronized CytetoServer start(int port) {
        CytetoServer running = RUNNING.get(port);
        if (running == null) {
            running = new CytetoServer(port);
            RUNNING.put(port, running);
        }
        return running;
    }

    private CytetoServer(int port) {
        this.port = port;
        server = TaxiServer.serve(port, "cyteto-server-", this::handle);
    }

    public void stop() {
        synchronized (CytetoServer.class) {
            RUNNING.remove(port, this);
        }
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/cyteto/coverage")) {
            send(ex, 200, "{\"available\": " + available + "}");
        } else if (path.equals("/cyteto/authorize")) {
            String redirectUri = params.get("redirect_uri");
            if (redirectUri == null || redirectUri.isEmpty()) {
                send(ex, 400, "{\"error\": \"invalid_request\"}");
                return;
            }
            String hint = params.getOrDefault("login_hint", "");
            String result = !hint.matches("[0-9]+") || hint.endsWith("0000")
                    ? "error=access_denied" : "code=" + code();
            String state = params.get("state");
            if (state != null) {
                result += "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + result);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else {
            send(ex, 404, "{\"error\": \"not_found\"}");
        }
    }

    private static String code() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
