/*
 * Stand-in for the app's two outside hosts, on 127.0.0.1:
 * - the weather proxy (api.php?param=…): param is URL-safe Base64 (no padding) of the UTF-8 query
 *   "version=1&type=N&app_id=…&request=<upstream URL>"; replies are standard Base64 of the UTF-8
 *   body. Type 1 answers the IP-lookup key as text, types 2 and 5 a computed forecast
 *   (ForecastMaker), type 4 a geocode from the place list (Places).
 * - the IP lookup (me?auth=<key>): plain JSON for the place named by the system property
 *   standin.iplookup.place (default Chicago); a wrong key gets 401.
 * start() sets weather.proxy.url and weather.iplookup.url (read by request.ApiUrls) to this server.
 * From the command line: java -cp <classes>:stubs com.evlelor.standin.StandInServer [port]
 */
package com.evlelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    public static final String PROXY_URL_PROPERTY = "weather.proxy.url";
    public static final String IP_LOOKUP_URL_PROPERTY = "weather.iplookup.url";
    /** The key that type 1 hands out and the IP lookup accepts. */
    public static final String KEY_PROPERTY = "standin.iplookup.key";
    /** Name of the place (from places.txt) that the IP lookup reports. */
    public static final String PLACE_PROPERTY = "standin.iplookup.place";

    private static HttpServer server;

    /** Starts on a free port; see start(int). */
    public static String start() throws IOException {
        return start(0);
    }

    /**
     * Starts on 127.0.0.1 at port (0 = a free one), points the app's URLs here and returns the
     * base URL, e.g. http://127.0.0.1:40123. Already running: returns the running server's URL.
     * The place list is read first (IllegalStateException when it is neither on the class path nor
     * at stubs/com/evlelor/standin/places.txt under the working directory).
     */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            Places.all();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/api.php", StandInServer::proxy);
            server.createContext("/me", StandInServer::ipLookup);
            server.start();
        }
        System.setProperty(PROXY_URL_PROPERTY, baseUrl() + "/api.php");
        System.setProperty(IP_LOOKUP_URL_PROPERTY, baseUrl() + "/me");
        return baseUrl();
    }

    /** Stops the server and clears the URL properties, so the app's defaults apply again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty(PROXY_URL_PROPERTY);
        System.clearProperty(IP_LOOKUP_URL_PROPERTY);
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static String apiKey() {
        return System.getProperty(KEY_PROPERTY, "standin-ipfind-key");
    }

    public static void main(String[] args) throws IOException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + url);
        System.out.println("-D" + PROXY_URL_PROPERTY + "=" + url + "/api.php -D" + IP_LOOKUP_URL_PROPERTY + "=" + url + "/me");
    }

    // ---- the proxy ----

    private static void proxy(HttpExchange exchange) throws IOException {
        String param = queryValue(exchange.getRequestURI().getRawQuery(), "param");
        String inner;
        try {
            inner = new String(Base64.getUrlDecoder().decode(param), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | NullPointerException e) {
            send(exchange, 400, "bad param");
            return;
        }
        int at = inner.indexOf("&request=");
        String type = at < 0 ? null : queryValue(inner.substring(0, at), "type");
        String request = at < 0 ? "" : inner.substring(at + "&request=".length());
        String body;
        if ("1".equals(type)) {
            body = apiKey();
        } else if ("2".equals(type) || "5".equals(type)) {
            body = forecast(request, "5".equals(type));
        } else if ("4".equals(type)) {
            body = geocode(request);
        } else {
            send(exchange, 400, "unknown type");
            return;
        }
        send(exchange, 200, Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
    }

    /** ".../forecast/KEY/lat,lng[,time]"; time in seconds. */
    private static String forecast(String request, boolean timeMachine) {
        String[] values = request.substring(request.lastIndexOf('/') + 1).split(",");
        try {
            double lat = Double.parseDouble(values[0]);
            double lng = Double.parseDouble(values[1]);
            long time = System.currentTimeMillis() / 1000;
            if (timeMachine) {
                time = Long.parseLong(values[2]);
            }
            if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                return toJson(new ForecastMaker(lat, lng).forecast(time, timeMachine));
            }
        } catch (RuntimeException ignored) {
        }
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", 400);
        error.put("error", "The given location (or time) is invalid.");
        return toJson(error);
    }

    /** ".../geocode/json?latlng=lat,lng&key=…" or "...?address=<encoded text>&key=…". */
    private static String geocode(String request) {
        // The key parameter is never read, so any key or no key gets a reply. Google's geocoder
        // answers REQUEST_DENIED for a missing or invalid key.
        String query = request.substring(request.indexOf('?') + 1);
        String latlng = queryValue(query, "latlng");
        List<Places.Place> found;
        if (latlng != null) {
            String[] ll = latlng.split(",");
            // Google's reverse geocoding returns several results, from street address up to
            // country. Here the reply holds at most the one nearest listed place, and none when
            // nothing lies within Places.NEAR_KM.
            Places.Place p = Places.nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            found = p == null ? Collections.<Places.Place>emptyList() : Collections.singletonList(p);
        } else {
            found = Places.search(queryValue(query, "address"));
        }
        return toJson(Places.geocodeReply(found));
    }

    // ---- the IP lookup ----

    private static void ipLookup(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!apiKey().equals(queryValue(exchange.getRequestURI().getRawQuery(), "auth"))) {
            reply.put("error", "Invalid or missing auth key");
            send(exchange, 401, toJson(reply));
            return;
        }
        List<Places.Place> found = Places.search(System.getProperty(PLACE_PROPERTY, "Chicago"));
        if (found.isEmpty()) {
            reply.put("error", "No location for this address");
            send(exchange, 404, toJson(reply));
            return;
        }
        Places.Place p = found.get(0);
        reply.put("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
        reply.put("city", p.name);
        reply.put("region", p.region);
        reply.put("country", p.country);
        reply.put("country_code", p.countryCode);
        reply.put("latitude", p.lat);
        reply.put("longitude", p.lng);
        reply.put("timezone", p.zone);
        send(exchange, 200, toJson(reply));
    }

    // ---- helpers ----

    private static String queryValue(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON text of maps, lists, strings, numbers and null. */
    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (value instanceof Double) {
            sb.append(BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString());
        } else {
            sb.append(value);
        }
    }

    private StandInServer() {
    }
}
