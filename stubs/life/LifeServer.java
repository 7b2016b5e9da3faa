// Stand-in for the life server (a server that can't be had): POST /accounts issues a new token,
// POST /products/standalone answers 200 to a token it issued and 401 to any other.
// Start it with `java stubs/life/LifeServer.java [port]` (port 80 by default, as the app expects).
package life;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LifeServer {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static HttpServer start(int port) throws IOException {
        LifeServer life = new LifeServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/accounts", life::accounts);
        server.createContext("/products/standalone", life::register);
        server.start();
        return server;
    }

    private void accounts(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        exchange.getRequestBody().readAllBytes();
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private void register(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
        } else {
            answer(exchange, known ? 200 : 401, known ? "{}" : "{\"error\":\"unauthorized\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Life server stand-in listening on port " + port);
    }
}
