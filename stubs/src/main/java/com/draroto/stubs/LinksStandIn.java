package com.draroto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the vendor's links server, which links items to Jira issues. Data file: {"links":
 * [{"matrixId", "matrixProject", "matrixItem", "jiraInstance", "jiraIssue"}]}, the links it
 * starts with.
 */
public class LinksStandIn extends StandIn {

    static class Data {
        List<Map<String, String>> links;
    }

    /** The links held, each with its "id". */
    public final List<Map<String, String>> links;

    public LinksStandIn(String dataFile) {
        links = new CopyOnWriteArrayList<>(readData(dataFile, Data.class).links);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.equals("/rest/1/link") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> link = new HashMap<>(query);
            link.put("id", "" + (links.size() + 1));
            links.add(link);
            replyJson(exchange, 200, link);
        } else {
            replyJson(exchange, 404, Map.of("error", "Not found: " + path));
        }
    }
}
