// Stand-in for io.github.imrobin.commons, which no package registry serves: only the members this
// project calls.
package io.github.imrobin.commons.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Sends a GET through HttpURLConnection, so the JVM's proxy settings (http.proxyHost,
     * http.proxyPort) apply. Non-ASCII characters in url are sent percent-encoded as UTF-8.
     *
     * @return the response body decoded in charset
     * @throws IllegalStateException when the request fails
     */
    public static String get(String url, String charset) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(charset);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("GET " + url + " failed", e);
        }
    }
}
