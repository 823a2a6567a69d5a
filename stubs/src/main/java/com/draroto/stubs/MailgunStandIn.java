/*
 * Checks the api key, records sent messages, and serves mailing lists and their members from the
 * data file.
 */
package com.draroto.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the Mailgun v2 HTTP API: sending messages, and mailing lists with their members.
 * Data file: {"apiKey": "...", "lists": [{"address", "name", "members": [{"address", "name",
 * "subscribed", "vars"}]}]}. Requests authenticate as api:apiKey.
 */
public class MailgunStandIn extends StandIn {

    public static class Member {
        public String address;
        public String name;
        public boolean subscribed = true;
        public JsonElement vars;
    }

    public static class MailingList {
        public String address;
        public String name;
        public List<Member> members = new ArrayList<>();
    }

    static class Data {
        String apiKey;
        List<MailingList> lists = new ArrayList<>();
    }

    private final Data data;

    /** The messages received, each as its form fields (inline: the files' names and contents). */
    public final List<Map<String, List<String>>> messages = new CopyOnWriteArrayList<>();

    public MailgunStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
    }

    public MailingList list(String address) {
        return data.lists.stream().filter(l -> l.address.equals(address)).findFirst().orElse(null);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!basicAuth(exchange, "api", data.apiKey)) {
            return;
        }
        String[] parts = path.split("/");
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && parts.length == 4 && parts[3].equals("messages")) {
            // No field is required here, where Mailgun rejects a message without its from or to
            // fields.
            Map<String, List<String>> message = multipart(exchange);
            messages.add(message);
            System.out.println("mailgun received " + GSON.toJson(message));
            replyJson(exchange, 200, Map.of("id", "<" + messages.size() + "@" + parts[2] + ">", "message", "Queued. Thank you."));
        } else if (path.equals("/v2/lists")) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (MailingList list : data.lists) {
                items.add(Map.of("address", list.address, "name", list.name, "members_count", list.members.size()));
            }
            replyJson(exchange, 200, Map.of("items", items, "total_count", items.size()));
        } else if (parts.length == 5 && parts[2].equals("lists") && parts[4].equals("members") && list(parts[3]) != null) {
            List<Member> members = list(parts[3]).members;
            if (method.equals("POST")) {
                Map<String, String> form = query(body(exchange));
                Member member = new Member();
                member.address = form.get("address");
                member.name = form.get("name");
                member.vars = form.containsKey("vars") ? JsonParser.parseString(form.get("vars")) : null;
                // Any address is added, even one already in the list, and subscribed and upsert
                // are ignored, where Mailgun refuses a duplicate member unless upsert is yes.
                members.add(member);
                replyJson(exchange, 200, Map.of("member", member, "message", "Mailing list member has been created"));
            } else {
                int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                List<Member> page = members.subList(Math.min(skip, members.size()), Math.min(skip + limit, members.size()));
                replyJson(exchange, 200, Map.of("items", page, "total_count", members.size()));
            }
        } else {
            replyJson(exchange, 404, Map.of("message", "Not found: " + method + " " + path));
        }
    }
}
