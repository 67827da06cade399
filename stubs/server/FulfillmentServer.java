// Stand-in for the fulfillment server, on the JDK alone. It serves the app config from
// appconfig.json to requests that carry the app's header, answers 401 without it, and issues a
// fresh random OAuth token for each code posted to its token endpoint.
// Run: java stubs/server/FulfillmentServer.java [port] [header value] [config file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class FulfillmentServer {
    static final String HEADER_NAME = "X-Kiosk-Header";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String header = args.length > 1 ? args[1] : "whitelabel-demo";
        Path config = Path.of(args.length > 2 ? args[2] : "stubs/server/appconfig.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appconfig", exchange -> {
            if (authorized(exchange, header)) send(exchange, 200, Files.readString(config));
        });
        server.createContext("/oauth/token", exchange -> {
            if (!authorized(exchange, header)) return;
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod()) && ("&" + form).matches(".*&code=[^&]+.*")) {
                send(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\"}");
            } else {
                send(exchange, 400, "{\"error\":\"invalid_request\"}");
            }
        });
        server.start();
        System.out.println("Fulfillment stand-in on http://localhost:" + port + "/");
    }

    static boolean authorized(HttpExchange exchange, String header) throws IOException {
        if (header.equals(exchange.getRequestHeaders().getFirst(HEADER_NAME))) return true;
        send(exchange, 401, "{\"error\":\"unauthorized\"}");
        return false;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
