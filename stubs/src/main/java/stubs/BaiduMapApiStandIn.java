// Stand-in for the Baidu Map web API (geocoder v2 and place suggestion v2), which can't be reached
// here. It answers the requests BaiduMap sends, in the API's JSON shape, from the places in
// places.tsv. Clients reach it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Run: java -cp ... stubs.BaiduMapApiStandIn PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class BaiduMapApiStandIn {

    private static final List<String> COORDTYPES = Arrays.asList("bd09ll", "bd09mc", "gcj02ll", "wgs84ll");
    private static final List<Place> PLACES = load();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Baidu Map API stand-in listening on 127.0.0.1:" + args[0]);
    }

    /**
     * Starts the server on the loopback address; port 0 picks a free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geocoder/v2/", exchange -> reply(exchange, BaiduMapApiStandIn::geocoder));
        server.createContext("/place/v2/suggestion", exchange -> reply(exchange, BaiduMapApiStandIn::suggestion));
        server.start();
        return server;
    }

    private static JSONObject geocoder(Map<String, String> query) {
        String address = query.get("address");
        if (address != null) {
            for (Place place : PLACES) {
                // The first listed place whose name occurs in the address wins, unlike the Baidu
                // geocoder, which resolves addresses against its own map data.
                if (address.contains(place.name)) {
                    return ok(new JSONObject().element("location", place.location()));
                }
            }
            return status(1, "无相关结果");
        }
        String coordtype = query.get("coordtype");
        if (coordtype != null && !COORDTYPES.contains(coordtype)) {
            return status(2, "参数错误: coordtype");
        }
        String[] location = query.getOrDefault("location", "").split(",");
        if (location.length != 2) {
            return status(2, "参数错误: location");
        }
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        List<Place> byDistance = new ArrayList<>(PLACES);
        byDistance.sort(Comparator.comparingDouble(place -> place.metresTo(lat, lng)));
        // The nearest listed place is returned whatever coordtype names: the value is only
        // checked, and coordinates are never converted between systems as the real API does.
        Place nearest = byDistance.get(0);
        JSONObject result = new JSONObject().element("formatted_address", nearest.city + nearest.name)
                .element("location", nearest.location());
        if ("1".equals(query.get("pois"))) {
            JSONArray pois = new JSONArray();
            for (Place place : byDistance.subList(1, byDistance.size())) {
                pois.add(new JSONObject().element("name", place.name)
                        .element("distance", String.valueOf(Math.round(place.metresTo(lat, lng)))));
            }
            result.element("pois", pois);
        }
        return ok(result);
    }

    private static JSONObject suggestion(Map<String, String> query) {
        String name = query.getOrDefault("query", "");
        String region = query.get("region");
        JSONArray result = new JSONArray();
        for (Place place : PLACES) {
            if (!name.isEmpty() && place.name.contains(name) && (region == null || place.city.startsWith(region))) {
                result.add(new JSONObject().element("name", place.name).element("city", place.city)
                        .element("location", place.location()));
            }
        }
        return ok(result).element("message", "ok");
    }

    private static JSONObject ok(Object result) {
        return new JSONObject().element("status", 0).element("result", result);
    }

    private static JSONObject status(int status, String message) {
        return new JSONObject().element("status", status).element("message", message);
    }

    private static void reply(HttpExchange exchange, Function<Map<String, String>, JSONObject> api) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // Any non-empty ak is accepted, whereas the real service checks the key, so a made-up one
        // such as test-ak would be refused there.
        JSONObject json = query.getOrDefault("ak", "").isEmpty() ? status(101, "AK参数不存在") : api.apply(query);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Place> load() {
        List<Place> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BaiduMapApiStandIn.class.getResourceAsStream("/places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    places.add(new Place(line.split("\t")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return places;
    }

    private static final class Place {
        final String name;
        final String city;
        final double lat;
        final double lng;

        Place(String[] columns) {
            name = columns[0];
            city = columns[1];
            lat = Double.parseDouble(columns[2]);
            lng = Double.parseDouble(columns[3]);
        }

        JSONObject location() {
            return new JSONObject().element("lng", lng).element("lat", lat);
        }

        double metresTo(double lat2, double lng2) {
            double a = Math.toRadians(lat - lat2) / 2;
            double b = Math.toRadians(lng - lng2) / 2;
            double h = Math.sin(a) * Math.sin(a)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(b) * Math.sin(b);
            return 2 * 6378137 * Math.asin(Math.sqrt(h));
        }
    }
}
