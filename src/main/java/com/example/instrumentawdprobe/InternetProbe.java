/*
 * Sorts connectivity into four states, each with a display color and text. NO_WIFI is returned
 * without any network request. Otherwise google.com is probed first, and the second host only when
 * that fails. Each probe sends HEAD requests through the supplied Connections, so tests can give
 * canned responses.
 */
package com.example.instrumentawdprobe;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class InternetProbe {
    /**
     * Opens the connection for each hop, so callers decide how requests are made.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    enum Status {
        NO_WIFI(0xFFFFCA28, "Wi-Fi не подключён"),
        OFFLINE(0xFF8B0000, "Wi-Fi подключён, доступ в интернет не подтверждён"),
        LIMITED(0xFF38BDF8, "Ограниченный доступ: MAX доступен, Google недоступен"),
        ONLINE(0xFF34D358, "Google доступен");
        final int color; final String description; Status(int color, String description) { this.color = color; this.description = description; }
    }

    static Status detect(boolean wifiConnected, Connections connections) {
        return wifiConnected ? detect(connections) : Status.NO_WIFI;
    }

    static Status detect(Connections connections) {
        if (check(connections, "google.com")) return Status.ONLINE;
        return check(connections, "max.ru") ? Status.LIMITED : Status.OFFLINE;
    }

    static boolean check(Connections connections, String host) {
        try {
            URL url = new URL("https://" + host + "/");
            // Follows at most four redirects, and only over HTTPS to the same host (or its www. form).
            for (int redirects = 0; redirects < 4; redirects++) {
                if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null ||
                        (url.getPort() != -1 && url.getPort() != 443) ||
                        !(host.equalsIgnoreCase(url.getHost()) || ("www." + host).equalsIgnoreCase(url.getHost()))) return false;
                HttpURLConnection connection = connections.open(url);
                try {
                    // HEAD with a 3 s connect and a 3 s read limit bounds each hop, and no-cache
                    // keeps cached answers from counting as reachability.
                    connection.setConnectTimeout(3000); connection.setReadTimeout(3000); connection.setRequestMethod("HEAD");
                    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache");
                    int code = connection.getResponseCode();
                    if (code >= 200 && code < 300) return true;
                    // Only these five redirect codes continue the loop; any other non-2xx code,
                    // such as 304 or 404, ends the probe as unreachable.
                    if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) return false;
                    String location = connection.getHeaderField("Location"); if (location == null || location.isEmpty()) return false;
                    url = new URL(url, location);
                } finally { connection.disconnect(); }
            }
            // Reached when the fourth hop still redirects.
            return false;
        } catch (IOException | RuntimeException ignored) { return false; }
    }
}
