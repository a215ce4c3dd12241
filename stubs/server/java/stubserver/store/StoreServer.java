package stubserver.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the app-store page of the app (the page VersionChecker reads the published version
 * from): a plain HTTP server on this machine (127.0.0.1, a port picked at start) that answers every
 * request with a page holding the version it was given after "softwareVersion". The app reaches it
 * through the "store.server" setting, which holds {@link #server()}.
 */
public final class StoreServer {

    private final HttpServer http;
    private final String version;

    private StoreServer(HttpServer http, String version) {
        this.http = http;
        this.version = version;
    }

    /** Binds 127.0.0.1 on a free port and serves a page with the given version. */
    public static StoreServer start(String version) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        StoreServer server = new StoreServer(http, version);
        http.createContext("/", server::serve);
        http.start();
        return server;
    }

    /** The value for the "store.server" setting: "http://127.0.0.1:PORT". */
    public String server() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = ("<html><body><div class=\"details\"><div itemprop=\"softwareVersion\"> " + version
                + " </div></div></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
