package com.draroto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the vendor's contacts server, which records the visits of users. Data file:
 * {"user", "password"}, the basic credentials that it asks.
 */
public class ContactsStandIn extends StandIn {

    static class Data {
        String user;
        String password;
    }

    private final Data data;

    /** The visits recorded: {"mr.u", "path", "ip"}, the path decoded. */
    public final List<Map<String, String>> visits = new CopyOnWriteArrayList<>();

    public ContactsStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!basicAuth(exchange, data.user, data.password)) {
            return;
        }
        if (path.equals("/rest/visit") && exchange.getRequestMethod().equals("POST")) {
            visits.add(query);
            reply(exchange, 200, "text/xml", "<visit id=\"" + visits.size() + "\"/>");
        } else {
            reply(exchange, 404, "text/plain", "Not found: " + path);
        }
    }
}
