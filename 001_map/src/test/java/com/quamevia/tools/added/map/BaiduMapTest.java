/*
 * Tests BaiduMap against a local HTTP server that answers the geocoder and place-suggestion paths
 * from a fixed list of places. The JVM proxy properties route every plain-HTTP request through
 * that server, so BaiduMap keeps building its usual URLs. The server starts once for the class,
 * and the proxy settings are cleared afterwards so they don't reach other test classes. errorPaths
 * points the proxy at a closed port for its failure cases and restores the port in a finally
 * block, because the other tests share the same server and properties.
 */
package com.quamevia.tools.added.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BaiduMapApiStandIn;

public class BaiduMapTest {

    private static HttpServer server;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own BaiduMap; its ak
     * is what lets the geocoder calls pass the server's ak check.
     */
    private final BaiduMap map = new BaiduMap("test-ak");

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        server = BaiduMapApiStandIn.start(0);
        // HttpURLConnection reads these properties for each connection, so a request to any host
        // goes to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void geocodesAnAddress() {
        JSONObject location = map.getLatitude("北京市东城区 天安门").getJSONObject("result").getJSONObject("location");
        assertEquals(39.915119, location.getDouble("lat"), 1e-4);
        assertEquals(116.403963, location.getDouble("lng"), 1e-4);
    }

    @Test
    public void reverseGeocodesWithPois() {
        JSONObject result = map.getAddress(BaiduMap.GEOCODER_COORDTYPE_BD09LL, "39.99", "116.32", true)
                .getJSONObject("result");
        assertEquals("北京市北京大学", result.getString("formatted_address"));
        JSONArray pois = result.getJSONArray("pois");
        assertEquals("清华大学", pois.getJSONObject(0).getString("name"));
        assertEquals("天安门", pois.getJSONObject(1).getString("name"));
    }

    @Test
    public void suggestsPlacesWithTheAkOfTheRequest() {
        PlaceSuggestVo vo = new PlaceSuggestVo();
        vo.setQuery("大学");
        vo.setRegion("北京");
        // The vo has no ak yet, and the server answers 101 to any request without one, so this
        // shows that the map's own ak is not used for suggestions.
        assertEquals(101, map.getAddress(vo).getInt("status"));
        vo.setAk("test-ak");
        JSONArray result = map.getAddress(vo).getJSONArray("result");
        assertEquals(2, result.size());
        assertEquals("北京大学", result.getJSONObject(0).getString("name"));
        // A query containing a space and a region written in Chinese must both survive URL
        // encoding and the server's decoding to match.
        vo.setQuery("Shanghai Tower");
        vo.setRegion("上海市");
        assertEquals("Shanghai Tower", map.getAddress(vo).getJSONArray("result").getJSONObject(0).getString("name"));
    }

    @Test
    public void sortsPositionsByDistanceNearestFirst() {
        PositionVo far = position("40.1", "116.4");
        PositionVo near = position("39.95", "116.4");
        PositionVo middle = position("39.99", "116.4");
        List<PositionVo> positions = Arrays.asList(far, near, middle);
        List<PositionVo> sorted = map.getAddressDistance(position("39.9", "116.4"), positions);
        assertEquals(Arrays.asList(near, middle, far), sorted);
        // The input list keeps its order, so sorting happens on a copy, while the distances are
        // written into the same PositionVo objects.
        assertEquals(Arrays.asList(far, near, middle), positions);
        // near is 0.05° and far is 0.2° of latitude from the origin at the same longitude; the
        // expected values are km with three decimals.
        assertEquals(5.566, Double.parseDouble(near.getDistance()), 1e-9);
        assertEquals(22.263, Double.parseDouble(far.getDistance()), 1e-9);
    }

    @Test
    public void measuresMetres() {
        // The delta of 0 requires exactly 111319, a whole number; one degree of arc on a sphere of
        // radius 6378137 m is about 111319.49 m.
        assertEquals(111319, map.getDistanceOfMeter(0, 0, 1, 0), 0);
    }

    @Test
    public void errorPaths() throws IOException {
        // No listed place name occurs in this address, so the server answers with status 1.
        assertEquals(1, map.getLatitude("火星").getInt("status"));
        // The server answers status 2 to any coordtype outside its four names, so status 0 means
        // the empty coordtype is not sent as an empty value.
        assertEquals(0, map.getAddress("", "39.9", "116.4", false).getInt("status"));
        // An empty list gives null rather than an empty list.
        assertNull(map.getAddressDistance(position("39.9", "116.4"), new ArrayList<PositionVo>()));

        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so
        // every request through the proxy is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // The two calls fail differently: getLatitude returns null, while getAddress(vo) lets
            // the IllegalStateException from HttpUtil.get through.
            assertNull(map.getLatitude("天安门"));
            PlaceSuggestVo vo = new PlaceSuggestVo();
            vo.setQuery("外滩");
            assertThrows(IllegalStateException.class, () -> map.getAddress(vo));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    private static PositionVo position(String lat, String lng) {
        PositionVo position = new PositionVo();
        position.setLat(lat);
        position.setLng(lng);
        return position;
    }
}
