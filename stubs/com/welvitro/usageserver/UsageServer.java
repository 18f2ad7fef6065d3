/*
 * Stand-in for the usage server that UsageEventPublisher and SendBackUpEventsJob talk to (the
 * maker's server can't be had). It serves <url>/usageEvents on loopback: OPTIONS answers 200 as
 * the reachability probe, POST keeps a new event and answers 201, PUT keeps a resent event and
 * answers 200. Every call needs HTTP Basic credentials (these, if given, else any); a body that
 * is not a JSON event with eventType and virtServerId is refused with 400.
 * Run: java com.welvitro.usageserver.UsageServer <port> [<user> <password>]
 * and set virtServer.usageServerUrl to http://127.0.0.1:<port>.
 */
package com.welvitro.usageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageServer {

    public static final String USAGE_EVENTS_PATH = "/usageEvents";

    /**
     * One event as it was received: the HTTP method (POST for new, PUT for resent), the user of
     * the Basic credentials and the JSON body.
     */
    public static class Event {
        private final String method;
        private final String user;
        private final JSONObject json;

        Event(String method, String user, JSONObject json) {
            this.method = method;
            this.user = user;
            this.json = json;
        }

        public String getMethod() {
            return method;
        }

        public String getUser() {
            return user;
        }

        public JSONObject getJson() {
            return json;
        }

        @Override
        public String toString() {
            return method + " by " + user + ": " + json;
        }
    }

    private final HttpServer server;
    private final String user;
    private final String password;
    private final List<Event> events = new CopyOnWriteArrayList<>();

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     * @param user the user every call must authenticate as, or null to take any Basic credentials
     * @param password that user's password
     */
    public UsageServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(USAGE_EVENTS_PATH, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to set as virtServer.usageServerUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String caller = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (caller == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"usage\"");
                answer(exchange, 401, "");
                return;
            }
            String method = exchange.getRequestMethod();
            if ("OPTIONS".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "OPTIONS, POST, PUT");
                answer(exchange, 200, "");
            } else if ("POST".equals(method) || "PUT".equals(method)) {
                JSONObject event = readEvent(exchange.getRequestBody());
                if (event == null) {
                    answer(exchange, 400, "{\"message\":\"not a usage event\"}");
                    return;
                }
                Event received = new Event(method, caller, event);
                events.add(received);
                System.out.println("Usage event " + received);
                answer(exchange, "POST".equals(method) ? 201 : 200, event.toString());
            } else {
                answer(exchange, 405, "");
            }
        } finally {
            exchange.close();
        }
    }

    /** Returns the user of valid Basic credentials, or null. */
    private String authenticate(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = decoded.substring(0, colon);
        if (user != null && !(user.equals(name) && password != null && password.equals(decoded.substring(colon + 1)))) {
            return null;
        }
        return name;
    }

    private static JSONObject readEvent(InputStream body) throws IOException {
        try {
            JSONObject event = new JSONObject(IOUtils.toString(body, StandardCharsets.UTF_8));
            return event.has("eventType") && event.has("virtServerId") ? event : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("Usage: UsageServer <port> [<user> <password>]");
            System.exit(1);
        }
        UsageServer usageServer = new UsageServer(Integer.parseInt(args[0]),
                args.length == 3 ? args[1] : null, args.length == 3 ? args[2] : null);
        usageServer.start();
        System.out.println("Usage server stand-in listening at " + usageServer.getUrl() + USAGE_EVENTS_PATH);
    }
}
