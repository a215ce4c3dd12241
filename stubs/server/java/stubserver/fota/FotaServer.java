package stubserver.fota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubserver.cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the firmware-update server (check.php, download_request.php, notify.php): an HTTPS
 * server on this machine (127.0.0.1, a port picked at start) whose certificate for localhost is
 * signed by the authority the app ships as assets/ca.pem (made by make-certificates.sh beside this
 * file). The app reaches it through its "server_host" setting (preferences "fota_server"), which
 * holds {@link #host()}. It keeps the packages it is given, a version and its files for a watch
 * reference (curef): a check from another version gets the newest one with the SHA-1 of each file,
 * a download request signed as the app signs it gets the mirror (a plain HTTP port of this server
 * answering byte ranges) and the files' paths, and each notification signed so is kept.
 */
public final class FotaServer {
    private static final String PASSWORD = "fota-replacement";

    private final HttpsServer https;
    private final ServerSocket mirror;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Firmware> packages = new ArrayList<>();
    private final List<Map<String, String>> notifications = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    /** A published firmware: its watch reference, version, whether the app fetches it at once, and its files by name. */
    private static final class Firmware {
        String curef, version, firmwareId;
        boolean autoDownload;
        Map<String, byte[]> files;
    }

    private FotaServer(HttpsServer https, ServerSocket mirror) {
        this.https = https;
        this.mirror = mirror;
    }

    /** Binds two free ports of 127.0.0.1, the HTTPS one and the mirror's, and starts serving. */
    public static FotaServer start() throws IOException {
        try {
            Path keys = Paths.get(System.getProperty("basedir", "."), "stubs/server/java/stubserver/fota/server.p12");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            FotaServer server = new FotaServer(https, new ServerSocket(0, 50, local));
            https.createContext("/", server::serve);
            https.setExecutor(server.pool);
            https.start();
            server.pool.execute(server::acceptMirror);
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The value for the app's "server_host" setting: "localhost:PORT". */
    public String host() {
        return "localhost:" + https.getAddress().getPort();
    }

    /** Publishes a version of the firmware for watches of that reference: its files, in order, by name. */
    public synchronized void publish(String curef, String version, boolean autoDownload, Map<String, byte[]> files) {
        Firmware p = new Firmware();
        p.curef = curef;
        p.version = version;
        p.autoDownload = autoDownload;
        p.files = new LinkedHashMap<>(files);
        p.firmwareId = "fw" + (packages.size() + 1);
        packages.add(p);
    }

    /** The notifications received (the form fields of each), in order. */
    public List<Map<String, String>> notifications() {
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }

    /** The Range headers of the file requests the mirror answered, in order. */
    public List<String> ranges() {
        synchronized (ranges) {
            return new ArrayList<>(ranges);
        }
    }

    public void stop() {
        https.stop(0);
        try {
            mirror.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = CloudServer.parseQuery("GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.endsWith("/check.php")) {
                Firmware p = newest(form.get("curef"));
                if (p == null || p.version.equals(form.get("fv"))) {
                    reply(exchange, 204, null);
                } else {
                    reply(exchange, 200, check(p, form.get("fv")));
                }
            } else if (path.endsWith("/download_request.php")) {
                Firmware p = byId(form.get("fw_id"));
                String[] signed = {"id", "salt", "curef", "fv", "tv", "type", "fw_id", "mode", "cltp"};
                if (p == null || !signedBy(form, signed, "vk")) {
                    reply(exchange, 403, null);
                } else {
                    reply(exchange, 200, download(p));
                }
            } else if (path.endsWith("/notify.php")) {
                String[] signed = {"id", "salt", "curef", "fv", "tv", "mode", "cltp", "type", "op", "status"};
                if (!signedBy(form, signed, "vk")) {
                    reply(exchange, 403, null);
                } else {
                    notifications.add(form);
                    reply(exchange, 200, null);
                }
            } else {
                reply(exchange, 404, null);
            }
        } catch (JSONException e) {
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized Firmware newest(String curef) {
        for (int i = packages.size() - 1; i >= 0; i--) {
            if (packages.get(i).curef.equals(curef)) return packages.get(i);
        }
        return null;
    }

    private synchronized Firmware byId(String firmwareId) {
        for (Firmware p : packages) {
            if (p.firmwareId.equals(firmwareId)) return p;
        }
        return null;
    }

    /** The check reply: the package from the asked version to its own, each file with its size and SHA-1. */
    private static String check(Firmware p, String fromVersion) throws JSONException {
        JSONArray files = new JSONArray();
        for (Map.Entry<String, byte[]> file : p.files.entrySet()) {
            files.put(new JSONObject().put("file_name", file.getKey()).put("file_id", file.getKey())
                    .put("size", file.getValue().length).put("checksum", sha1(file.getValue())));
        }
        JSONArray items = new JSONArray().put(new JSONObject().put("type", 7)
                .put("value", new JSONObject().put("auto_download", p.autoDownload)));
        return new JSONObject().put("version", p.version).put("from_version", fromVersion).put("to_version", p.version)
                .put("firmware_id", p.firmwareId).put("files", files).put("items", items).toString();
    }

    /** The download reply: this server's mirror and the path of each file there. */
    private String download(Firmware p) throws JSONException {
        JSONArray files = new JSONArray();
        for (String name : p.files.keySet()) {
            files.put(new JSONObject().put("url", "/" + p.firmwareId + "/" + name).put("file_id", name));
        }
        return new JSONObject().put("servers", new JSONArray().put("localhost:" + mirror.getLocalPort()))
                .put("files", files).toString();
    }

    private void acceptMirror() {
        try {
            while (true) {
                Socket socket = mirror.accept();
                pool.execute(() -> serveFile(socket));
            }
        } catch (IOException e) {
            // closed: the server stopped
        }
    }

    /**
     * Answers one GET of the mirror with a file of a package, whole or the asked byte range. The
     * mirror speaks plain HTTP: a TLS hello (the app tries HTTPS first) is turned away at once.
     */
    private void serveFile(Socket socket) {
        try (Socket s = socket) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            in.mark(1);
            if (in.read() == 0x16) return;
            in.reset();
            String[] request = line(in).split(" ");
            String range = null;
            for (String header; !(header = line(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("range:")) range = header.substring(6).trim();
            }
            String[] parts = request.length > 1 ? request[1].split("/") : new String[0];
            Firmware p = parts.length == 3 ? byId(parts[1]) : null;
            byte[] data = p == null ? null : p.files.get(parts[2]);
            OutputStream out = s.getOutputStream();
            if (data == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            ranges.add(range);
            int from = 0, to = data.length - 1;
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            boolean partial = m != null && m.matches();
            if (partial) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            }
            out.write(((partial ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                    + Math.max(0, to - from + 1) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (from <= to) out.write(data, from, to - from + 1);
        } catch (IOException e) {
            // the app dropped the connection
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    /**
     * Whether the form's key field is the SHA-1 (hex) of the signed fields form-encoded in that
     * order, as the app signs: the last value carries the client's sign suffix, none here.
     */
    private static boolean signedBy(Map<String, String> form, String[] signed, String key) {
        StringBuilder params = new StringBuilder();
        for (String name : signed) {
            if (params.length() > 0) params.append('&');
            params.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(form.get(name)), StandardCharsets.UTF_8));
        }
        return sha1(params.toString().getBytes(StandardCharsets.UTF_8)).equals(form.get(key));
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
