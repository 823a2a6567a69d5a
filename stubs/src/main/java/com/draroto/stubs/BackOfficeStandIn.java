package com.draroto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;

/**
 * Stands for the vendor's back-office monitor, which tells the last event of each Jira instance.
 * Data file: {"events": [{"id", "instance", "timestamp", "event"}]}, in the order they happened.
 */
public class BackOfficeStandIn extends StandIn {

    public static class Event {
        public String id;
        public String instance;
        public String timestamp;
        public String event;
    }

    static class Data {
        List<Event> events;
    }

    private final Data data;

    public BackOfficeStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!path.equals("/status/monitor")) {
            replyJson(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        Object latest = Map.of();
        for (Event event : data.events) {
            if (event.instance.equals(query.get("instance"))) {
                latest = event;
            }
        }
        replyJson(exchange, 200, latest);
    }
}
