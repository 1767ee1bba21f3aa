// Stand-in for the app's remote servers: the IPTV provider (player_api.php, xmltv.php, stream files),
// the app maker's server (panel config, movie-ads list, update manifests and APK) and TMDB (API and
// images). One JDK HttpServer (plain) and HttpsServer (TLS, self-signed) on 127.0.0.1 answer every
// path from stubs/data/stub-data.json and the files in stubs/data/media.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    static final String STORE_PASSWORD = "changeit";
    static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    final JSONObject data;
    final Path mediaDir;
    final Path apk;
    final String apkSha256;
    final long apkSize;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final ProviderApi provider;
    private final MakerApi maker;
    private final TmdbApi tmdb;

    /**
     * Starts both servers on 127.0.0.1; a port of 0 takes a free one. The data file is
     * -Dstub.data (default stubs/data/stub-data.json), the APK offered by the update manifests
     * -Dstub.apk (default target/resources.ap_), the TLS files go in -Dstub.tls.dir (default
     * target/stub-tls).
     */
    public static StubServer start(int httpPort, int httpsPort) throws Exception {
        return new StubServer(httpPort, httpsPort);
    }

    private StubServer(int httpPort, int httpsPort) throws Exception {
        Path dataFile = Paths.get(System.getProperty("stub.data", "stubs/data/stub-data.json")).toAbsolutePath();
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        mediaDir = dataFile.getParent().resolve("media");
        apk = Paths.get(System.getProperty("stub.apk", "target/resources.ap_")).toAbsolutePath();
        if (Files.isRegularFile(apk)) {
            byte[] bytes = Files.readAllBytes(apk);
            apkSize = bytes.length;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            apkSha256 = hex.toString();
        } else {
            apkSize = 0;
            apkSha256 = "";
        }
        provider = new ProviderApi(this);
        maker = new MakerApi(this);
        tmdb = new TmdbApi(this);
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        http.createContext("/", exchange -> handle(exchange, false));
        https.createContext("/", exchange -> handle(exchange, true));
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.start();
        https.start();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int httpsPort() { return https.getAddress().getPort(); }

    public String httpBase() { return "http://127.0.0.1:" + httpPort(); }

    public String httpsBase() { return "https://127.0.0.1:" + httpsPort(); }

    /** A JKS file holding the server certificate; give it to clients as -Djavax.net.ssl.trustStore. */
    public static String truststorePath() { return tlsDir().resolve("stub-truststore.jks").toString(); }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: [httpPort [httpsPort]], else -Dstub.http.port / -Dstub.https.port, else 8080 / 8443. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.http.port", 8080);
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.https.port", 8443);
        StubServer server = start(httpPort, httpsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server running");
        System.out.println("  http:       " + server.httpBase());
        System.out.println("  https:      " + server.httpsBase());
        System.out.println("  truststore: " + truststorePath() + " (password " + STORE_PASSWORD + ")");
        System.out.println("  provider:   " + server.httpBase() + "/player_api.php?username=alice&password=alice-pass");
        System.out.println("  panel:      " + server.httpsBase() + "/v1/api.php");
        System.out.println("  APK:        " + (server.apkSize > 0 ? server.apk + " sha256 " + server.apkSha256 : "none (" + server.apk + " missing)"));
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange, boolean secure) {
        try {
            Req r = new Req(this, exchange, secure);
            String path = r.path;
            if (path.startsWith("/3/")) tmdb.api(r);
            else if (path.startsWith("/t/p/")) tmdb.image(r);
            else if (path.startsWith("/img/")) r.file(path.substring(5), null);
            else if (path.endsWith("/player_api.php")) provider.playerApi(r);
            else if (path.endsWith("/xmltv.php")) provider.xmltv(r);
            else if (path.endsWith("/api.php")) maker.panel(r);
            else if (path.endsWith("/movies.php")) maker.movieAds(r);
            else if (!maker.update(r) && !provider.stream(r)) r.json(404, new JSONObject().put("error", "Not found"));
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static Path tlsDir() {
        return Paths.get(System.getProperty("stub.tls.dir", "target/stub-tls")).toAbsolutePath();
    }

    /**
     * Makes a self-signed key pair with keytool the first time (SAN localhost and 127.0.0.1) and
     * keeps it in the TLS folder, so every start in one JVM and later runs present the same
     * certificate that a JVM's default trust store was once loaded with.
     */
    private static synchronized SSLContext serverContext() throws Exception {
        Path dir = tlsDir();
        Path keystore = dir.resolve("stub-server.p12");
        Path truststore = Paths.get(truststorePath());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        if (!Files.isRegularFile(keystore) || !Files.isRegularFile(truststore)) {
            Files.createDirectories(dir);
            Path temp = Files.createTempFile(dir, "stub-server", ".p12");
            Files.delete(temp);
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=Euro Glass stub server",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", temp.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
            try (InputStream in = Files.newInputStream(temp)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            Certificate certificate = keys.getCertificate("stub");
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("stub", certificate);
            Path trustTemp = Files.createTempFile(dir, "stub-truststore", ".jks");
            try (java.io.OutputStream out = Files.newOutputStream(trustTemp)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            Files.move(trustTemp, truststore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(temp, keystore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } else {
            try (InputStream in = Files.newInputStream(keystore)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** One request: its path, query and the bases to answer with, plus the response helpers. */
    static final class Req {
        final StubServer server;
        final HttpExchange exchange;
        final boolean secure;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String host;

        Req(StubServer server, HttpExchange exchange, boolean secure) {
            this.server = server;
            this.exchange = exchange;
            this.secure = secure;
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null || hostHeader.isEmpty() ? "127.0.0.1" : hostHeader.replaceAll(":\\d+$", "");
        }

        static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        String httpBase() { return "http://" + host + ":" + server.httpPort(); }

        String httpsBase() { return "https://" + host + ":" + server.httpsPort(); }

        String base() { return secure ? httpsBase() : httpBase(); }

        /** Replaces the data's {http}, {https} and {base} with this server's URLs. */
        String expand(String text) {
            return text.replace("{http}", httpBase()).replace("{https}", httpsBase()).replace("{base}", base());
        }

        void json(int status, Object body) throws Exception {
            send(status, "application/json; charset=utf-8", expand(body.toString()).getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] body) throws Exception {
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) exchange.getResponseBody().write(body);
        }

        /** Serves a file of the media folder, with single byte ranges as players ask for them. */
        void file(String name, String type) throws Exception {
            Path file = FILE_NAME.matcher(name).matches() ? server.mediaDir.resolve(name) : null;
            if (file == null || !Files.isRegularFile(file)) {
                send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendBytes(Files.readAllBytes(file), type != null ? type : contentType(name));
        }

        void sendBytes(byte[] bytes, String type) throws Exception {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                send(200, type, bytes);
                return;
            }
            long length = bytes.length;
            long start, end;
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
                end = length - 1;
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(m.group(2)));
            }
            if (start >= length || end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(bytes, (int) start, part, 0, part.length);
            send(206, type, part);
        }

        static String contentType(String name) {
            if (name.endsWith(".png")) return "image/png";
            if (name.endsWith(".ts")) return "video/mp2t";
            if (name.endsWith(".mp4")) return "video/mp4";
            if (name.endsWith(".mkv")) return "video/x-matroska";
            return "application/octet-stream";
        }
    }
}
