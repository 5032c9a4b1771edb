package com.ralravel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's reminder server, which can't be had here. On the JDK's own HTTP server, on
 * loopback, it answers GET /api/reminders/{id}/status for the reminders that it was given (id to
 * active or not) and for the one token that it accepts: 200 with {"active":true|false}, 401 for
 * another or no token, 404 for an id that it does not hold.
 *
 * Started by hand: StubReminderServer PORT TOKEN ID=true|false ...
 */
public final class StubReminderServer {

    private final HttpServer server;

    public StubReminderServer(int port, String token, Map<String, Boolean> reminders) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/reminders/", exchange -> {
            // "/api/reminders/{id}/status" splits into "", "api", "reminders", id, "status".
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 5 || !"status".equals(parts[4])) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (!reminders.containsKey(parts[3])) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                answer(exchange, 200, "{\"active\":" + reminders.get(parts[3]) + "}");
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The address to give the app's code in the reminder.server.base setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, Boolean> reminders = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            reminders.put(pair[0], Boolean.parseBoolean(pair[1]));
        }
        StubReminderServer server = new StubReminderServer(Integer.parseInt(args[0]), args[1], reminders);
        System.out.println("Stand-in reminder server on " + server.baseUrl() + ", reminders " + reminders);
    }
}
