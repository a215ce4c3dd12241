package stubserver.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's cloud backend (the `*.example` hosts): an HTTPS server on this machine
 * (127.0.0.1, a port picked at start) with a self-signed certificate for localhost. The app
 * reaches it through its own host settings, which hold {@link #host()}. What it answers is kept
 * in {@link CloudBackend}.
 */
public final class CloudServer {

    private final HttpsServer http;
    private final ExecutorService pool;
    private final CloudBackend backend = new CloudBackend();
    private static SSLContext serverTls;
    private static Path trustStore;
    private static String storePassword;

    private CloudServer(HttpsServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static CloudServer start() throws IOException {
        try {
            SSLContext tls = tls();
            HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloud-server");
                t.setDaemon(true);
                return t;
            });
            CloudServer server = new CloudServer(http, pool);
            http.createContext("/", server::serve);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The certificate is made once a process (by the JDK's keytool, into a temporary folder), so
     * that a client set up earlier in the process trusts every server started later.
     */
    private static synchronized SSLContext tls() throws Exception {
        if (serverTls != null) return serverTls;
        Path dir = Files.createTempDirectory("cloud-server");
        dir.toFile().deleteOnExit();
        String password = Long.toHexString(new SecureRandom().nextLong());
        Path keyStoreFile = dir.resolve("server.p12");
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
                "-storepass", password, "-keypass", password);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keys.load(in, password.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud-server", keys.getCertificate("localhost"));
        Path trustFile = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, password.toCharArray());
        }
        keyStoreFile.toFile().deleteOnExit();
        trustFile.toFile().deleteOnExit();
        // The first TLS provider of this JVM: under Robolectric that is Conscrypt, and the JDK's
        // own then fails to set up its EC groups.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        trustStore = trustFile;
        storePassword = password;
        serverTls = context;
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app's host settings: "localhost:PORT". */
    public String host() {
        return "localhost:" + port();
    }

    /**
     * Points this JVM's default trust store (the javax.net.ssl.trustStore properties, which the
     * platform's default trust manager reads) at a store holding this server's certificate.
     */
    public static synchronized void trustOnThisMachine() throws IOException {
        try {
            tls();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The last verification code sent to this address, as a mailbox would show it; null if none. */
    public String lastCode(String to) {
        return backend.lastCode(to);
    }

    /**
     * The user (openid and name) that the third-party sign-in page of platform signs in, as the
     * sign-in service would after the user's own sign-in; a null openid (the default) makes the
     * page answer cancelled.
     */
    public void signInAs(String platform, String openid, String name) {
        backend.signInAs(platform, openid, name);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            CloudBackend.Request request = new CloudBackend.Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.query = parseQuery(exchange.getRequestURI().getRawQuery());
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.token = token(exchange.getRequestHeaders().getFirst("Authorization"));
            request.body = readAll(exchange.getRequestBody());
            CloudBackend.Reply reply = backend.handle(request);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = ("{\"error_id\":9,\"error_msg\":\"" + e.getClass().getSimpleName() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** "key=...;token=T;sign=..." gives T; no token part gives "". */
    private static String token(String authorization) {
        if (authorization == null) return "";
        for (String part : authorization.split(";")) {
            part = part.trim();
            if (part.startsWith("token=")) return part.substring("token=".length());
        }
        return "";
    }

    /** The fields of a form-encoded query or body (the other replacements read their forms through it too). */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
