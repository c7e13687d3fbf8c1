// Stand-in for the app's config API server (the real one can't be had). It answers GET at the
// address API_URL names (the same setting the api-keys stand-in hands the app): it checks the
// bearer token, the lowercase hex SHA-256 of "<branchId>+mobileApps+<currencyId>" from the
// request's own headers (401 otherwise), and serves <data dir>/config-<branchId>-<currencyId>.json
// (404 when none is stored). It also serves the placeholder images under /images/, and keeps
// the path of every request it was sent, in order. Requests are answered in parallel, each
// config answer after delayMillis, as a slow network would.
// Run: API_URL=http://127.0.0.1:8754/api/mobile java stubs/host/host/ApiServer.java stubs/api
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class ApiServer {
    public static final List<String> requested = new CopyOnWriteArrayList<>();
    public static volatile long delayMillis;

    private ApiServer() {
    }

    public static HttpServer start(String apiUrl, Path dataDir) throws IOException {
        URI uri = URI.create(apiUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> config(exchange, uri.getPath(), dataDir));
        server.createContext("/images/", exchange -> image(exchange, dataDir.resolve("images")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String apiUrl = System.getenv("API_URL");
        start(apiUrl, Paths.get(args.length > 0 ? args[0] : "stubs/api"));
        System.out.println("Serving " + apiUrl);
    }

    private static void config(HttpExchange exchange, String path, Path dataDir) throws IOException {
        requested.add(exchange.getRequestURI().getPath());
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String branchId = exchange.getRequestHeaders().getFirst("branchId");
        String currencyId = exchange.getRequestHeaders().getFirst("currencyId");
        Path file = dataDir.resolve("config-" + branchId + "-" + currencyId + ".json");
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(path)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (branchId == null || currencyId == null || !("Bearer " + token(branchId, currencyId))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        } else if (!branchId.matches("\\w+") || !currencyId.matches("\\w+") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "No config for this branch and currency".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
        }
    }

    private static void image(HttpExchange exchange, Path imageDir) throws IOException {
        requested.add(exchange.getRequestURI().getPath());
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Path file = imageDir.resolve(name);
        if (name.matches("[\\w.-]+\\.png") && Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String token(String branchId, String currencyId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((branchId + "+mobileApps+" + currencyId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
