package com.draroto.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What every stand-in shares: an HTTP server on this machine, its data file, and the reading of
 * requests. Handlers run one at a time, on the server's own thread.
 */
public abstract class StandIn implements HttpHandler {

    protected static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private HttpServer server;

    /** Every request received, as "METHOD /path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts on that port (0 for any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    /** The base URL of the running server, for instance http://127.0.0.1:8081 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(request);
        System.out.println(getClass().getSimpleName() + ": " + request);
        try {
            serve(exchange, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
        } catch (Exception ex) {
            reply(exchange, 500, "text/plain", String.valueOf(ex));
        } finally {
            exchange.close();
        }
    }

    /** Answers one request; query holds the decoded parameters of its URL. */
    protected abstract void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception;

    protected static <T> T readData(String dataFile, Class<T> type) {
        try {
            return GSON.fromJson(Files.readString(Paths.get(dataFile)), type);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The decoded parameters of a query or a form body; a repeated name keeps its last value. */
    protected static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        return params;
    }

    protected static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Text escaped for an XML attribute or element. */
    protected static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An XML attribute's value, quoted and escaped. */
    protected static String attr(String value) {
        return "\"" + escape(value) + "\"";
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    protected static void replyJson(HttpExchange exchange, int status, Object answer) throws IOException {
        reply(exchange, status, "application/json", GSON.toJson(answer));
    }

    /**
     * True when the request carries basic credentials user:password; otherwise answers 401 with a
     * Basic challenge.
     */
    protected static boolean basicAuth(HttpExchange exchange, String user, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
        reply(exchange, 401, "text/plain", "Unauthorized");
        return false;
    }

    /**
     * The parts of a multipart/form-data body, by name, in their order; a file part gives its
     * file name and content as "name\ncontent".
     */
    protected static Map<String, List<String>> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, List<String>> parts = new LinkedHashMap<>();
        for (String part : all.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = new String(part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            parts.computeIfAbsent(name, k -> new ArrayList<>()).add(fileName == null ? content : fileName + "\n" + content);
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int start = headers.indexOf(" " + name + "=\"");
        return start < 0 ? null : headers.substring(start + name.length() + 3, headers.indexOf('"', start + name.length() + 3));
    }
}
