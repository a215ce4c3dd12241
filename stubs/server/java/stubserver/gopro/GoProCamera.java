package stubserver.gopro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import stubserver.cloud.CloudServer;

/**
 * Stands in for the GoPro camera the app's GoProService drives over the camera's Wi-Fi: plain HTTP
 * on this machine (127.0.0.1, a port picked at start), reached through the service's camera host
 * setting. It keeps what it is told: the mode from the camera mode command (/camera/CM, p = the
 * mode) and busy from the shutter (/bacpac/SH, p = 1 records, 0 stops), both starting as the test
 * gave them; the status request (/camera/se) gets them in its status bytes (byte 1 mode, bytes 13
 * and 14 parameters, byte 30 busy). Every request is answered 200.
 */
public final class GoProCamera {
    private final HttpServer http;
    private final byte[] status = new byte[31];

    private GoProCamera(HttpServer http) {
        this.http = http;
    }

    public static GoProCamera start(int mode, int busy) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        GoProCamera camera = new GoProCamera(http);
        camera.status[1] = (byte) mode;
        camera.status[30] = (byte) busy;
        http.createContext("/", camera::serve);
        http.start();
        return camera;
    }

    /** The value for the camera host setting: "localhost:PORT". */
    public String host() {
        return "localhost:" + http.getAddress().getPort();
    }

    /** The mode the camera is in. */
    public synchronized int mode() {
        return status[1];
    }

    /** 1 while the camera records, else 0. */
    public synchronized int busy() {
        return status[30];
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String param = CloudServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("p");
        boolean told = param != null && param.length() == 1;
        byte[] body;
        synchronized (this) {
            if (told && path.equals("/camera/CM")) {
                status[1] = (byte) param.charAt(0);
            } else if (told && path.equals("/bacpac/SH")) {
                status[30] = (byte) param.charAt(0);
            }
            body = path.equals("/camera/se") ? status.clone() : new byte[0];
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
