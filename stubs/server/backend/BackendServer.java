package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Stands in for the app's REST backend (https://api.service.example, paths /V2.16.1/..., see
 * api/SchoolApiService.java): an HTTPS server on the JDK's com.sun.net.httpserver speaking TLS 1.2
 * with TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (one of the suites ApiClient allows) on the localhost
 * certificate that tools/server-cert.sh makes (target/server-keystore.p12). The data lives in
 * memory (Store), seeded from stubs/server/seed.json; /files/NAME serves stubs/server/files/NAME
 * (ad images and pages); FilesApi serves the stored uploads and images.
 *
 * Standalone: java -cp target/test-classes:GSON_JAR backend.BackendServer PORT
 * (run from the project folder; -Dbackend.dir and -Dbackend.keystore change the two paths).
 */
public class BackendServer {

    private static final String KEYSTORE_PASSWORD = "localhost";

    public final Store store;
    private final HttpsServer http;

    private BackendServer(int port) throws Exception {
        Path dir = Paths.get(System.getProperty("backend.dir", "stubs/server"));
        store = new Store(dir.resolve("seed.json"));

        Router router = new Router(store);
        SessionApi.register(router);
        AdsApi.register(router);
        HomeApi.register(router);
        PeopleApi.register(router);
        AnnouncementsApi.register(router);
        AssignmentsApi.register(router);
        AttendanceApi.register(router);
        LeaveApi.register(router);
        ExamsApi.register(router);
        FeesApi.register(router);
        FeedbackApi.register(router);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final SSLContext ssl = sslContext(System.getProperty("backend.keystore", "target/server-keystore.p12"));
        http.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setProtocols(new String[]{"TLSv1.2"});
                p.setCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
                params.setSSLParameters(p);
            }
        });
        http.createContext(Router.PREFIX, router);
        FilesApi.register(http, store, dir);
        http.createContext(Router.PREFIX + "getAdImage", AdsApi.bannerHandler(router, store, dir.resolve("files")));
        http.createContext(Router.PREFIX + "clickAd", AdsApi.bannerHandler(router, store, dir.resolve("files")));
        http.createContext("/files/", ex -> {
            Path file = dir.resolve("files").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
            byte[] out = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            String type = Files.probeContentType(file);
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(out.length > 0 ? 200 : 404, out.length > 0 ? out.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                if (out.length > 0) {
                    os.write(out);
                }
            }
        });
        http.start();
    }

    /** Starts on the given port of the loopback address; 0 takes a free port. */
    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: backend.BackendServer PORT");
            System.exit(2);
        }
        BackendServer server = start(Integer.parseInt(args[0]));
        System.out.println("Backend replacement on https://localhost:" + server.port() + Router.PREFIX + " (Ctrl-C stops it)");
    }
}
