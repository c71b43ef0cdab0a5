// Stand-in for the real news sites, for tests and local runs: serves saved pages by host and path.
package newssite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves http on 127.0.0.1:80 and https on 127.0.0.1:443 (certificate for tinhte.vn).
 * A request for http(s)://host/path?query is answered with the file
 * {@code <folder>/<host><path>/index.html?<query>} ("?<query>" only when the URL has one,
 * a trailing "/" on the path is ignored), taken from the first folder that has it; 404 otherwise.
 * The keystore is read from the system property newssite.keystore (default
 * stubs/newssite/tinhte.p12, relative to the working directory), password "changeit".
 */
public class NewsSiteServer {
    private static final String DEFAULT_PAGES = "stubs/newssite/pages";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static NewsSiteServer running;

    private final List<Path> folders = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once per JVM; later calls add their folders to the front of the list. */
    public static synchronized NewsSiteServer start(Path... folders) {
        if (running == null) {
            NewsSiteServer server = new NewsSiteServer();
            try {
                server.listen();
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("news-site stand-in could not start", e);
            }
            running = server;
        }
        for (int i = folders.length - 1; i >= 0; i--) {
            Path folder = folders[i].toAbsolutePath().normalize();
            running.folders.remove(folder);
            running.folders.add(0, folder);
        }
        if (running.folders.isEmpty()) {
            running.folders.add(Paths.get(DEFAULT_PAGES).toAbsolutePath().normalize());
        }
        return running;
    }

    public void stop() {
        synchronized (NewsSiteServer.class) {
            if (http != null) http.stop(0);
            if (https != null) https.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        Path keyFile = Paths.get(System.getProperty("newssite.keystore", "stubs/newssite/tinhte.p12"));
        try (InputStream in = Files.newInputStream(keyFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Path file = find(exchange);
            byte[] body = file != null ? Files.readAllBytes(file)
                    : ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // Every reply, images and 404 pages included, is labeled text/html in UTF-8, unlike
            // the real sites, which label images and other files by their own types.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(file != null ? 200 : 404, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The file for this request, or null. */
    private Path find(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) return null;
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String query = uri.getRawQuery();
        // Only saved URLs exist here: any path or query without a file, such as a tuoitre day no
        // page was written for, gets 404 where the real site would build a page.
        String name = host + path + "/index.html" + (query == null ? "" : "?" + query);
        if (host.isEmpty() || name.contains("..") || host.contains("/") || host.contains("\\")) {
            return null;
        }
        for (Path folder : folders) {
            Path file = folder.resolve(name);
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    public static void main(String[] args) {
        Path[] folders = new Path[Math.max(args.length, 1)];
        folders[0] = Paths.get(DEFAULT_PAGES);
        for (int i = 0; i < args.length; i++) folders[i] = Paths.get(args[i]);
        start(folders);
        System.out.println("News-site stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443, pages from "
                + running.folders);
    }
}
