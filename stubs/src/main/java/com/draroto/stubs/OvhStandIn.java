/*
 * Checks OVH-style signed calls, then serves bills, a DNS zone whose records can be added and
 * deleted, and SMS jobs, which it records in sms.
 */
package com.draroto.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stands for the OVH API 1.0 under /1.0: credentials, bills, the DNS zone company.example and
 * SMS jobs. Data file: {"applications": {application key: secret}, "consumerKeys": [...],
 * "bills": [{"billId", "priceWithTax": {"value", "text", "currencyCode"}, "pdfUrl"}],
 * "records": [{"id", "fieldType", "subDomain", "target"}]}. Calls are checked as OVH does.
 */
public class OvhStandIn extends StandIn {

    public static class Record {
        public long id;
        public String fieldType;
        public String subDomain;
        public String target;
    }

    static class Data {
        Map<String, String> applications;
        List<String> consumerKeys;
        List<JsonObject> bills;
        List<Record> records;
    }

    private final Data data;

    /** The zone's records, as they stand. */
    public final List<Record> records;

    /** The SMS jobs received: {"path": "/sms/ACCOUNT/users/USER/jobs", "job": body}. */
    public final List<Map<String, Object>> sms = new CopyOnWriteArrayList<>();

    public OvhStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
        data.consumerKeys = new CopyOnWriteArrayList<>(data.consumerKeys);
        records = new CopyOnWriteArrayList<>(data.records);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String method = exchange.getRequestMethod();
        String body = body(exchange);
        String application = exchange.getRequestHeaders().getFirst("X-Ovh-Application");
        path = path.substring("/1.0".length());
        if (path.equals("/auth/time")) {
            reply(exchange, 200, "application/json", "" + System.currentTimeMillis() / 1000);
            return;
        }
        if (path.equals("/auth/credential")) {
            if (!data.applications.containsKey(application)) {
                replyJson(exchange, 403, Map.of("message", "Invalid application key"));
                return;
            }
            String consumerKey = UUID.randomUUID().toString().replace("-", "");
            // A new consumer key works at once here and is never limited to access rules, while
            // OVH keeps it pendingValidation until the user validates it and then allows only its
            // accessRules.
            data.consumerKeys.add(consumerKey);
            replyJson(exchange, 200, Map.of("consumerKey", consumerKey, "state", "pendingValidation",
                    "validationUrl", url() + "/auth/validate?credentialToken=" + UUID.randomUUID()));
            return;
        }
        String consumerKey = exchange.getRequestHeaders().getFirst("X-Ovh-Consumer");
        String toSign = data.applications.get(application) + "+" + consumerKey + "+" + method + "+" + url() + exchange.getRequestURI()
                + "+" + body + "+" + exchange.getRequestHeaders().getFirst("X-Ovh-Timestamp");
        String signature = "$1$" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(toSign.getBytes(StandardCharsets.UTF_8)));
        if (!data.applications.containsKey(application) || !data.consumerKeys.contains(consumerKey)) {
            replyJson(exchange, 403, Map.of("errorCode", "INVALID_CREDENTIAL", "message", "This credential does not exist"));
        } else if (!signature.equals(exchange.getRequestHeaders().getFirst("X-Ovh-Signature"))) {
            replyJson(exchange, 403, Map.of("errorCode", "INVALID_SIGNATURE", "message", "Invalid signature"));
        } else {
            serveSigned(exchange, method, path, query, body);
        }
    }

    private void serveSigned(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception {
        String zone = "/domain/zone/company.example";
        if (path.equals("/me/bill")) {
            replyJson(exchange, 200, data.bills.stream().map(bill -> bill.get("billId").getAsString()).collect(Collectors.toList()));
        } else if (path.startsWith("/me/bill/")) {
            // An unknown bill id ends in a 500 through orElseThrow, where OVH answers 404.
            replyJson(exchange, 200, data.bills.stream().filter(bill -> path.endsWith("/" + bill.get("billId").getAsString())).findFirst().orElseThrow());
        } else if (path.equals(zone + "/export")) {
            StringBuilder text = new StringBuilder("$TTL 3600\n@ IN SOA dns.company.example. tech.company.example. (1 86400 3600 3600000 300)\n");
            records.forEach(r -> text.append(r.subDomain).append(" IN ").append(r.fieldType).append(" ").append(r.target).append("\n"));
            replyJson(exchange, 200, text.toString());
        } else if (path.equals(zone + "/record") && method.equals("GET")) {
            reply(exchange, 200, "application/json", records.stream()
                    .filter(r -> !query.containsKey("fieldType") || r.fieldType.equals(query.get("fieldType")))
                    .filter(r -> !query.containsKey("subDomain") || r.subDomain.equals(query.get("subDomain")))
                    .map(r -> String.valueOf(r.id)).collect(Collectors.joining(", ", "[", "]")));
        } else if (path.equals(zone + "/record") && method.equals("POST")) {
            Record record = GSON.fromJson(body, Record.class);
            record.id = records.stream().mapToLong(r -> r.id).max().orElse(0) + 1;
            records.add(record);
            replyJson(exchange, 200, record);
        } else if (path.startsWith(zone + "/record/") && method.equals("DELETE")) {
            // Deleting an id that is not in the zone still answers 200, where OVH answers 404.
            records.removeIf(r -> path.equals(zone + "/record/" + r.id));
            reply(exchange, 200, "application/json", "null");
        } else if (path.equals(zone + "/refresh") && method.equals("POST")) {
            reply(exchange, 200, "application/json", "null");
        } else if (path.matches("/sms/[^/]+/users/[^/]+/jobs") && method.equals("POST")) {
            sms.add(Map.of("path", path, "job", JsonParser.parseString(body)));
            // Fixed at one credit, with every receiver reported valid, whatever OVH would charge
            // or reject.
            replyJson(exchange, 200, Map.of("ids", List.of(sms.size()), "totalCreditsRemoved", 1, "invalidReceivers", new ArrayList<>(),
                    "validReceivers", JsonParser.parseString(body).getAsJsonObject().get("receivers")));
        } else {
            replyJson(exchange, 404, Map.of("message", "The requested object (" + path + ") does not exist"));
        }
    }
}
