/*
 * Stores each posted user message under the decoded user after checking auth_token.
 */
package com.draroto.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for HipChat's v2 API, private messages to a user only. Data file: {"token": "..."}, the
 * auth_token that requests must carry.
 */
public class HipChatStandIn extends StandIn {

    static class Data {
        String token;
    }

    private final Data data;

    /** The messages received, by user: each {message, notify, message_format}. */
    public final Map<String, List<JsonObject>> messages = new ConcurrentHashMap<>();

    public HipChatStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String[] parts = path.split("/");
        // Only the auth_token query parameter is checked, while HipChat also accepts a Bearer
        // header.
        if (!data.token.equals(query.get("auth_token"))) {
            replyJson(exchange, 401, Map.of("error", Map.of("code", 401, "message", "Invalid OAuth session", "type", "Unauthorized")));
        } else if (exchange.getRequestMethod().equals("POST") && parts.length == 5 && parts[2].equals("user") && parts[4].equals("message")) {
            JsonObject message = JsonParser.parseString(body(exchange)).getAsJsonObject();
            messages.computeIfAbsent(decode(parts[3]), k -> new CopyOnWriteArrayList<>()).add(message);
            reply(exchange, 204, "text/plain", "");
        } else {
            replyJson(exchange, 404, Map.of("error", Map.of("code", 404, "message", "Not found: " + path)));
        }
    }
}
