/*
 * STAND-IN for the game's analytics server, not the real server: it can't be had here, so the
 * tests and the example start this one on 127.0.0.1. See the README for its paths and replies.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class AnalyticsServer {

    /** Every score and event accepted (StatusCode 0), with its parameters, in order. */
    public final List<Map<String, String>> accepted = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final List<String> issuedTokens = new ArrayList<String>();
    private final HttpServer server;

    /** Starts serving on 127.0.0.1 at port, or at any free port for 0. */
    public AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new TreeMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (!nameValue[0].isEmpty()) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        String reply;
        int status = 200;
        if (path.equals("/token")) {
            String token = UUID.randomUUID().toString();
            issuedTokens.add(token);
            reply = "{\"Status\":{\"StatusCode\":0},\"AccessToken\":\"" + token + "\"}";
        } else if (path.equals("/event") || path.equals("/score")) {
            String token = params.get("AccessToken");
            int code = !issuedTokens.contains(token) ? 1000
                    : token.equals(issuedTokens.get(issuedTokens.size() - 1)) ? 0 : 153;
            if (code == 0) {
                accepted.add(params);
                System.out.println("analytics server accepted " + path + " " + params);
            }
            reply = "{\"Status\":{\"StatusCode\":" + code + "}}";
        } else {
            status = 404;
            reply = "{}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
