/*
 * Stand-in: one small HTTP server on this machine for the servers the app and SDKs talk to (the
 * CaldaZa platform API, the push-token service, the web pages, the ad and offer-wall servers).
 * It answers with data it builds and keeps what it is sent, so a run can read it back.
 */
package com.caldaza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    private static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server once on the given port (or the property stub.port); later calls keep it. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            PlatformStub.register(server);
            AdServerStub.register(server);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static int start() throws IOException {
        return start(Integer.getInteger("stub.port", 18321));
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 18321));
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    /** Keeps one request's fields under a name (the path or a kind such as "character"). */
    public static void keep(String what, Map<String, String> fields) {
        RECEIVED.computeIfAbsent(what, k -> Collections.synchronizedList(new ArrayList<>())).add(fields);
    }

    /** What the server was sent under that name, oldest first. */
    public static List<Map<String, String>> received(String what) {
        List<Map<String, String>> list = RECEIVED.get(what);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void clear() {
        RECEIVED.clear();
    }

    /** The query parameters and url-encoded form fields of a request. */
    public static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), fields);
        } else if (body.length > 0) {
            fields.put("body", new String(body, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
