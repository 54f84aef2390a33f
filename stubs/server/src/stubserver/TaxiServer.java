// Stand-in for the taxi company's web service (POST /NetCabAppServer.asmx/<Method>, JSON in, {"d": ...}
// out) and, on the same host, for the card payment processor behind it (billing: PAN tokens and the
// 3-D Secure pages) and for Google's Places autocomplete (GET /maps/api/place/autocomplete/json; the
// setting settings_google_places_host points here). One instance per port on loopback over HTTPS; every
// instance keeps its own accounts, orders and cards in memory, as each company server keeps its own.
//
// API: TaxiServer.start(port) (returns the running one for that port), stop(), addUser(email,
// password, name, surname, phone), users(), user(email), userByPhone(phone), orders(), cards(), port().
//
// Data: class path resources (stubs/data) "streets.json" ([{"street", "lat", "lon"}], also read by the
// HERE search stand-in) and "ekstra.json" ({"AlternateHosts": [AlternateHost], "Tariffs": [tariff with
// "IdCompany"]}).
//
// Rules:
// - A user is found by email + password, or, when the email is empty, by phone number, then by
//   authentication id. Credentials that arrive Rijndael-encrypted (AES/CBC, key and IV from
//   src/main/res/values/settings.xml) are decrypted first; plain ones are used as they are.
// - Orders: state "Waiting for a vehicle" (history Status 0) until cancelled ("Canceled", Status 1).
//   A user's active order is the newest one not cancelled; anonymous orders belong to the imei.
// - Cards: number not 12-19 digits -> 9999; expiry before this month -> 1001; number ending in "0051"
//   -> 1016 (not enough money); number ending in "0002" -> 3372 (3-D Secure required); else 0 with a
//   PAN token. A declined 3-D Secure check leaves the card without a token.
// - Places autocomplete: {"predictions": [{"description", "place_id"}], "status"}, the streets with a word
//   starting with each word of "input"; with a "location" (lat,lon) nearest first, within "radius" metres.
// - A failed account check (UpdateUserStatus) or an unknown method answers HTTP 500 {"Message": ...}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TaxiServer {
    public static final String WAITING = "Waiting for a vehicle";
    public static final String CANCELED = "Canceled";

    public static final class User {
        public int id;
        public String email = "", password = "", name = "", surname = "", phone = "";
        public String authenticationId = "", imei = "", firebaseToken = "";
        public int ekstraIdAppUser;
    }

    public static final class Order {
        public int id;
        public int userId;          // 0 for an anonymous order
        public String imei = "";    // the owner of an anonymous order
        public String address = "", destinationAddress = "", remark = "", unitCode = "";
        public String paymentType = "", paymentCardType = "", paymentCardMask = "";
        public double lat, lon, destinationLat, destinationLon, fare;
        public long dispatchAt;
        public boolean canceled;
        public JsonObject request;  // the body as it came

        public String state() {
            return canceled ? CANCELED : WAITING;
        }
    }

    public static final class Card {
        public int idAppUser;
        public String mask = "", panToken = "", md = "";
        public String threeDS = ""; // "", "pending", "confirmed" or "declined"
    }

    private static final Map<Integer, TaxiServer> RUNNING = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static JsonArray streets;
    private static JsonObject ekstra;

    private final int port;
    private final HttpsServer server;
    private final List<User> users = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();

    public static synchronized TaxiServer start(int port) {
        TaxiServer running = RUNNING.get(port);
        if (running == null) {
            running = new TaxiServer(port);
            RUNNING.put(port, running);
        }
        return running;
    }

    private TaxiServer(int port) {
        this.port = port;
        server = serve(port, "taxi-server-", this::handle);
        server.createContext("/maps/api/place/autocomplete/json", this::places);
    }

    /**
     * Starts an HTTPS server on loopback with the build's localhost certificate: the key store the
     * tests trust (system properties javax.net.ssl.trustStore and trustStorePassword).
     */
    static HttpsServer serve(int port, String threadName, HttpHandler handler) {
        HttpsServer server;
        try {
            String path = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            throw new IllegalStateException("cannot start a server on port " + port, e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, threadName + port);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public void stop() {
        synchronized (TaxiServer.class) {
            RUNNING.remove(port, this);
        }
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return port;
    }

    public synchronized User addUser(String email, String password, String name, String surname, String phone) {
        User u = newUser();
        u.email = nz(email);
        u.password = nz(password);
        u.name = nz(name);
        u.surname = nz(surname);
        u.phone = nz(phone);
        return u;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized User user(String email) {
        for (User u : users) {
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users) {
            if (!u.phone.isEmpty() && u.phone.equals(phone)) return u;
        }
        return null;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized List<Card> cards() {
        return new ArrayList<>(cards);
    }

    // ---- HTTP ----

    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String prefix = "/NetCabAppServer.asmx/";
            if (path.startsWith(prefix)) {
                JsonElement parsed = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
                JsonObject in = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                JsonObject out = new JsonObject();
                try {
                    out.add("d", call(path.substring(prefix.length()), in));
                } catch (Failure f) {
                    JsonObject error = new JsonObject();
                    error.addProperty("Message", f.getMessage());
                    send(ex, 500, "application/json; charset=utf-8", error.toString());
                    return;
                }
                send(ex, 200, "application/json; charset=utf-8", out.toString());
            } else {
                Map<String, String> params = form(ex.getRequestURI().getRawQuery());
                params.putAll(form(body));
                String page = page(path, params);
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "Not found" : page);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty() || text.trim().startsWith("{")) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- web methods ----

    private synchronized JsonElement call(String method, JsonObject in) {
        boolean anonymous = method.endsWith("Anonymous");
        switch (method) {
            case "Login": {
                User u = byCredentials(plain(str(in, "email")), plain(str(in, "password")));
                if (u != null && !str(in, "imei").isEmpty()) u.imei = str(in, "imei");
                return obj("LoginStatus", u == null ? 1 : 0);
            }
            case "AuthenticateAppUser": {
                String phone = str(in, "phoneNumber"), authId = str(in, "authenticationID");
                if (phone.isEmpty() && authId.isEmpty()) return obj("LoginStatus", 1);
                User u = byPhoneOrAuth(phone, authId);
                if (u == null) u = newUser();
                if (!phone.isEmpty()) u.phone = phone;
                if (!authId.isEmpty()) u.authenticationId = authId;
                if (!str(in, "imei").isEmpty()) u.imei = str(in, "imei");
                JsonObject d = obj("LoginStatus", 0);
                d.addProperty("AppUserId", u.id);
                d.addProperty("AuthenticationId", u.authenticationId);
                d.addProperty("Email", u.email);
                d.addProperty("Name", u.name);
                d.addProperty("Surname", u.surname);
                return d;
            }
            case "AddAppUserLocallyForEkstra": {
                String email = plain(str(in, "email")), phone = str(in, "phone");
                User u = !email.isEmpty() ? user(email) : userByPhone(phone);
                if (u == null) u = newUser();
                u.email = email;
                u.password = plain(str(in, "password"));
                u.name = str(in, "name");
                u.surname = str(in, "surname");
                u.phone = phone;
                u.imei = str(in, "imei");
                u.firebaseToken = str(in, "pushNotificationToken");
                u.ekstraIdAppUser = num(in, "ekstraIdAppUser").intValue();
                JsonObject d = obj("Status", 0);
                d.addProperty("AppUserId", u.id);
                return d;
            }
            case "UpdateUserStatus": {
                String oldEmail = plain(str(in, "oldemail"));
                User u = oldEmail.isEmpty() ? byPhoneOrAuth("", str(in, "authenticationID"))
                        : byCredentials(oldEmail, plain(str(in, "oldpassword")));
                if (u == null) throw new Failure("The old e-mail and password match no user");
                String newEmail = plain(str(in, "newemail")), newPassword = plain(str(in, "newpassword"));
                User holder = newEmail.isEmpty() ? null : user(newEmail);
                if (holder != null && holder != u) throw new Failure("The e-mail " + newEmail + " is taken");
                if (in.has("name")) u.name = str(in, "name");
                if (in.has("surname")) u.surname = str(in, "surname");
                if (in.has("phone")) u.phone = str(in, "phone");
                if (!newEmail.isEmpty()) u.email = newEmail;
                if (!newPassword.isEmpty()) u.password = newPassword;
                return obj("Status", 0);
            }
            case "UpdateFirebaseInstanceId": {
                User u = identify(in, "authenticationID");
                if (u != null) u.firebaseToken = str(in, "refreshedToken");
                return new JsonPrimitive(u != null);
            }
            case "GetNearestAddressFromAddress": {
                String needle = str(in, "address").trim().toLowerCase(Locale.ROOT);
                JsonArray rows = new JsonArray();
                for (JsonElement s : streets()) {
                    String name = str(s.getAsJsonObject(), "street");
                    if (!needle.isEmpty() && rows.size() < 10 && name.toLowerCase(Locale.ROOT).contains(needle)) {
                        rows.add(addressRow(s.getAsJsonObject()));
                    }
                }
                return rows;
            }
            case "GetNearestAddress": {
                JsonArray rows = new JsonArray();
                for (JsonObject s : nearest(num(in, "lat").doubleValue(), num(in, "lon").doubleValue(), 5)) {
                    rows.add(addressRow(s));
                }
                return rows;
            }
            case "GetGoogleGeocodedLocation": {
                JsonObject request = in.has("request") && in.get("request").isJsonObject() ? in.getAsJsonObject("request") : in;
                List<JsonObject> found = nearest(num(request, "Latitude").doubleValue(), num(request, "Longitude").doubleValue(), 1);
                JsonObject d = new JsonObject();
                d.add("Address", found.isEmpty() ? null : found.get(0).get("street"));
                d.add("Latitude", found.isEmpty() ? new JsonPrimitive(0) : found.get(0).get("lat"));
                d.add("Longitude", found.isEmpty() ? new JsonPrimitive(0) : found.get(0).get("lon"));
                return d;
            }
            case "InsertTarget":
            case "InsertTargetAnonymous": {
                User u = anonymous ? null : identify(in, "authenticatedUserId");
                if (!anonymous && u == null) {
                    JsonObject d = obj("IdTarget", 0);
                    d.addProperty("Status", 1);
                    return d;
                }
                Order o = new Order();
                o.id = orders.size() + 1;
                o.userId = u == null ? 0 : u.id;
                o.imei = anonymous ? str(in, "imei") : "";
                o.address = str(in, "address");
                o.lat = num(in, "lat").doubleValue();
                o.lon = num(in, "lon").doubleValue();
                o.destinationAddress = str(in, "destinationAddress");
                o.destinationLat = num(in, "destinationLat").doubleValue();
                o.destinationLon = num(in, "destinationLon").doubleValue();
                o.remark = str(in, "remark");
                o.paymentType = str(in, "payment_type");
                o.paymentCardType = str(in, "payment_card_type");
                o.paymentCardMask = str(in, "payment_card_mask");
                o.dispatchAt = dispatchTime(str(in, "bookattime"));
                if (o.destinationLat != 0 || o.destinationLon != 0) {  // start fare plus a rate per km
                    o.fare = Math.round(250 + 95 * distance(o.lat, o.lon, o.destinationLat, o.destinationLon) / 1000);
                }
                o.request = in.deepCopy();
                orders.add(o);
                JsonObject d = obj("IdTarget", o.id);
                d.addProperty("Status", 0);
                return d;
            }
            case "GetStatusExtended":
            case "GetStatusExtendedAnonymous": {
                Order o = activeOrder(in, anonymous);
                JsonObject d = obj("IdTarget", o == null ? 0 : o.id);
                d.addProperty("Status", o == null ? "No active order" : o.state());
                return d;
            }
            case "CancelOrder":
            case "CancelOrderAnonymous": {
                Order o = activeOrder(in, anonymous);
                if (o != null) o.canceled = true;
                JsonObject d = new JsonObject();
                d.addProperty("Canceled", o != null);
                return d;
            }
            case "GetAppUserHistory": {
                User u = identify(in, "authenticationID");
                JsonArray rows = new JsonArray();
                for (int i = orders.size() - 1; u != null && i >= 0; i--) {
                    Order o = orders.get(i);
                    if (o.userId != u.id) continue;
                    JsonObject row = obj("Status", o.canceled ? 1 : 0);
                    row.addProperty("Street", o.address);
                    row.addProperty("DispatchAt", "/Date(" + o.dispatchAt + ")/");
                    row.addProperty("UnitCode", o.unitCode);
                    row.addProperty("Fare", o.fare);
                    row.addProperty("PaymentType", o.paymentType);
                    row.addProperty("PaymentCardType", o.paymentCardType);
                    row.addProperty("PaymentCardMask", o.paymentCardMask);
                    rows.add(row);
                }
                return rows;
            }
            case "GenerateMonriPaymentCardPanToken":
                return tokenize(num(in, "idAppUser").intValue(),
                        in.has("monriPaymentCard") && in.get("monriPaymentCard").isJsonObject()
                                ? in.getAsJsonObject("monriPaymentCard") : new JsonObject());
            case "GetPanTokenForAuthenticatedMonriCard": {
                Card c = cardByMd(str(in, "md"));
                return new JsonPrimitive(c == null || c.threeDS.equals("declined") ? "" : c.panToken);
            }
            case "GetAlternateConnections":
                return ekstra().getAsJsonArray("AlternateHosts").deepCopy();
            case "GetCompanyDefaultTariff": {
                int id = num(in, "idCompany").intValue();
                JsonObject fallback = null;
                for (JsonElement t : ekstra().getAsJsonArray("Tariffs")) {
                    int tariffId = num(t.getAsJsonObject(), "IdCompany").intValue();
                    if (tariffId == id) return t.deepCopy();
                    if (tariffId == 0) fallback = t.getAsJsonObject();
                }
                if (fallback == null) throw new Failure("No tariff for company " + id);
                return fallback.deepCopy();
            }
            default:
                throw new Failure("Unknown web method " + method);
        }
    }

    private JsonObject tokenize(int idAppUser, JsonObject card) {
        String number = str(card, "number").replaceAll("[\\s-]", "");
        int month = num(card, "expMonth").intValue(), year = num(card, "expYear").intValue();
        year = year < 100 ? year + 2000 : year;
        int status;
        Card c = null;
        if (!number.matches("\\d{12,19}")) {
            status = 9999;
        } else if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
            status = 1001;
        } else if (number.endsWith("0051")) {
            status = 1016;
        } else {
            c = new Card();
            c.idAppUser = idAppUser;
            c.mask = number.substring(0, 6) + "******" + number.substring(number.length() - 4);
            c.panToken = "pan-" + hex(16);
            if (number.endsWith("0002")) {
                c.md = "md-" + hex(12);
                c.threeDS = "pending";
            }
            cards.add(c);
            status = c.md.isEmpty() ? 0 : 3372;
        }
        boolean threeDS = status == 3372;
        JsonObject d = obj("TransactionStatus", status);
        d.addProperty("PanToken", status == 0 ? c.panToken : "");
        d.addProperty("RedirectionActionUrl", threeDS ? "https://localhost:" + port + "/Monri3DSAcs.aspx" : "");
        d.addProperty("PaReq", threeDS ? "pareq-" + hex(12) : "");
        d.addProperty("MD", threeDS ? c.md : "");
        return d;
    }

    // ---- Places autocomplete ----

    private void places(HttpExchange ex) throws IOException {
        // Only input, location and radius are read from the query; key, language, components,
        // types and sessiontoken are ignored, so a request with no key is answered normally here,
        // while Google Places answers it with REQUEST_DENIED.
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        String input = p.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        JsonArray all = streets();
        List<Integer> found = new ArrayList<>();
        // A request without input gets status 200 with ZERO_RESULTS from this stub, while Google
        // Places answers a missing input with INVALID_REQUEST.
        for (int i = 0; i < all.size() && !input.isEmpty(); i++) {
            List<String> words = List.of(str(all.get(i).getAsJsonObject(), "street").toLowerCase(Locale.ROOT).split("[\\s,]+"));
            boolean match = true;
            for (String w : input.split("\\s+")) match &= words.stream().anyMatch(x -> x.startsWith(w));
            if (match) found.add(i);
        }
        String[] at = p.getOrDefault("location", "").split(",");
        if (at.length == 2 && at[0].matches("-?[\\d.]+") && at[1].matches("-?[\\d.]+")) {
            double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
            double radius = p.getOrDefault("radius", "").matches("[\\d.]+") ? Double.parseDouble(p.get("radius")) : 0;
            ToDoubleFunction<Integer> metres = i -> distance(lat, lon,
                    num(all.get(i).getAsJsonObject(), "lat").doubleValue(), num(all.get(i).getAsJsonObject(), "lon").doubleValue());
            found.sort(Comparator.comparingDouble(metres));
            // Here the radius is a hard cut-off and results are sorted nearest first; in Google
            // Places, location with radius only biases the results toward that area unless
            // strictbounds is given.
            found.removeIf(i -> radius > 0 && metres.applyAsDouble(i) > radius);
        }
        JsonArray predictions = new JsonArray();
        // Every match is returned with no limit, while Google Places returns at most five
        // predictions.
        for (int i : found) {
            JsonObject row = new JsonObject();
            row.add("description", all.get(i).getAsJsonObject().get("street"));
            // Predictions carry only description and place_id, and the id is "street-" plus the
            // index in streets.json; Google Places gives an opaque place_id and adds fields such
            // as terms, matched_substrings, structured_formatting and types.
            row.addProperty("place_id", "street-" + i);
            predictions.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("predictions", predictions);
        out.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    // ---- 3-D Secure pages ----

    private synchronized String page(String path, Map<String, String> p) {
        String md = p.getOrDefault("md", "");
        switch (path) {
            case "/Monri3DSAuthenticationRedirector.aspx":  // hands PaReq and MD to the issuer's page
                return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                        + html(p.getOrDefault("action", "")) + "\"><input type=\"hidden\" name=\"PaReq\" value=\""
                        + html(p.getOrDefault("pareq", "")) + "\"><input type=\"hidden\" name=\"MD\" value=\""
                        + html(md) + "\"><noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
            case "/Monri3DSAcs.aspx":  // the card issuer's check
                return "<html><body><p>Confirm the card for this merchant.</p>"
                        + "<a id=\"confirm\" href=\"/Monri3DSAuthentication/confirmation?md=" + html(md) + "\">Confirm</a> "
                        + "<a id=\"decline\" href=\"/Monri3DSAuthentication/error?md=" + html(md) + "\">Decline</a></body></html>";
            case "/Monri3DSAuthentication/confirmation":
            case "/Monri3DSAuthentication/error": {
                boolean confirmed = path.endsWith("confirmation");
                Card c = cardByMd(md);
                if (c != null && c.threeDS.equals("pending")) c.threeDS = confirmed ? "confirmed" : "declined";
                return "<html><body><p>" + (confirmed && c != null ? "Card confirmed." : "Card not confirmed.")
                        + "</p></body></html>";
            }
            default:
                return null;
        }
    }

    // ---- store ----

    private User newUser() {
        User u = new User();
        u.id = users.size() + 1;
        users.add(u);
        return u;
    }

    private User byCredentials(String email, String password) {
        User u = email.isEmpty() ? null : user(email);
        return u != null && u.password.equals(password) ? u : null;
    }

    private User byPhoneOrAuth(String phone, String authId) {
        User u = phone.isEmpty() ? null : userByPhone(phone);
        for (int i = 0; u == null && !authId.isEmpty() && i < users.size(); i++) {
            if (users.get(i).authenticationId.equals(authId)) u = users.get(i);
        }
        return u;
    }

    private User identify(JsonObject in, String authKey) {
        String email = plain(str(in, "email"));
        return !email.isEmpty() ? byCredentials(email, plain(str(in, "password")))
                : byPhoneOrAuth(str(in, "phoneNumber"), str(in, authKey));
    }

    private Order activeOrder(JsonObject in, boolean anonymous) {
        User u = anonymous ? null : identify(in, "authenticatedUserId");
        String imei = str(in, "imei");
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            boolean mine = anonymous ? o.userId == 0 && !imei.isEmpty() && imei.equals(o.imei) : u != null && o.userId == u.id;
            if (mine && !o.canceled) return o;
        }
        return null;
    }

    private Card cardByMd(String md) {
        for (Card c : cards) {
            if (!md.isEmpty() && md.equals(c.md)) return c;
        }
        return null;
    }

    // ---- data ----

    private static synchronized JsonArray streets() {
        if (streets == null) streets = JsonParser.parseString(data("streets.json")).getAsJsonArray();
        return streets;
    }

    private static synchronized JsonObject ekstra() {
        if (ekstra == null) ekstra = JsonParser.parseString(data("ekstra.json")).getAsJsonObject();
        return ekstra;
    }

    private static String data(String name) {
        try (InputStream in = TaxiServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return Files.readString(Paths.get("stubs", "data", name));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    private static List<JsonObject> nearest(double lat, double lon, int count) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement s : streets()) all.add(s.getAsJsonObject());
        all.sort(Comparator.comparingDouble(s -> distance(lat, lon, num(s, "lat").doubleValue(), num(s, "lon").doubleValue())));
        return all.subList(0, Math.min(count, all.size()));
    }

    private static JsonObject addressRow(JsonObject s) {
        JsonObject row = new JsonObject();
        row.add("Street", s.get("street"));
        row.add("Lat", s.get("lat"));
        row.add("Lon", s.get("lon"));
        return row;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static long dispatchTime(String bookAtTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(bookAtTime).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    // ---- Rijndael: the app's AES/CBC/PKCS5 with Base64, key and IV from its settings ----

    private static String[] rijndael;

    private static synchronized String plain(String value) {
        if (rijndael == null) {
            rijndael = new String[2];
            try {
                String xml = Files.readString(Path.of("src", "main", "res", "values", "settings.xml"));
                rijndael[0] = setting(xml, "settings_rijndael_key");
                rijndael[1] = setting(xml, "settings_rijndael_iv");
            } catch (IOException e) {
                // no settings here: credentials are taken as they come
            }
        }
        if (value.isEmpty() || rijndael[0] == null || rijndael[1] == null) return value;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rijndael[0].getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(rijndael[1].getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;  // not encrypted
        }
    }

    private static String setting(String xml, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    // ---- small helpers ----

    private static JsonObject obj(String key, Number value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static Number num(JsonObject o, String key) {
        try {
            return o.get(key).getAsDouble();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
