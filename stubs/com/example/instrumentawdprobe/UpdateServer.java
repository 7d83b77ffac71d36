// Stand-in for the update server (https://updates.example) and the licence server
// (https://license-server.example): one HTTP server on a loopback port. It serves the files of a
// folder under /updates/<channel>.json and /downloads/<file>.apk, answers every POST under
// /licenses/api/v1/ with HTTP 403, and the JVM's https URLs for those two hosts lead to it.
package com.example.instrumentawdprobe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class UpdateServer {
    /** The JVM keeps one server and one URL handler factory, whichever sandbox starts them. */
    private static final String PORT = "stubs.update-server.port";

    private UpdateServer() { }

    static synchronized void install(File folder) throws IOException {
        if (System.getProperty(PORT) != null) return;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    // Requests to the two hosts go over plain http to the loopback port, so no TLS
                    // handshake or certificate check takes place, unlike a real https connection.
                    // Any other https host fails as unknown.
                    @Override protected URLConnection openConnection(URL url) throws IOException {
                        if (!url.getHost().equals("updates.example")
                                && !url.getHost().equals("license-server.example")) {
                            throw new UnknownHostException(url.getHost());
                        }
                        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                                Integer.parseInt(System.getProperty(PORT)), url.getFile())
                                .openConnection();
                    }
                });
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/licenses/api/v1/")) {
            exchange.getRequestBody().readAllBytes();
            send(exchange, 403, "{\"error\":\"Устройство не зарегистрировано на сервере лицензий\"}"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path);
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                || !path.matches("/updates/[a-z]+\\.json|/downloads/[A-Za-z0-9._-]+\\.apk")) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
