/*
 * Checks basic credentials, then answers each master path with XML or plain text drawn from the
 * data file, choosing text/xml when the answer starts with "<", and logs the method, path, query
 * and body of a call in received just before its 200 or 404 answer.
 */
package com.draroto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the vendor's "oops" master, which manages slave machines and their services (a
 * server that commands other machines: a plain stand-in that lets the code run). Data file:
 * {"user", "password", "configs": {slave: XML}, "machines": [{"hostname", "instances":
 * [{"service", "customer", "baseUrl"}]}], "machine": XML, "logs": {path: text}, "files":
 * {"service/customer/file" or "service/file": content}, "keys": [...]}.
 */
public class OopsStandIn extends StandIn {

    static class Instance {
        String service;
        String customer;
        String baseUrl;
    }

    static class Machine {
        String hostname;
        List<Instance> instances;
    }

    static class Data {
        String user;
        String password;
        Map<String, String> configs;
        List<Machine> machines;
        String machine;
        Map<String, String> logs;
        Map<String, String> files;
        List<String> keys;
    }

    private final Data data;

    /** What the master was told: each call's path, query and body. */
    public final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();

    public OopsStandIn(String dataFile) {
        data = readData(dataFile, Data.class);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!basicAuth(exchange, data.user, data.password)) {
            return;
        }
        String service = query.get("service");
        String customer = query.get("customer");
        String answer = null;
        switch (path) {
            case "/rest/config":
                answer = data.configs.get(query.get("slavehostname"));
                break;
            case "/rest/status":
                String level = query.get("level");
                StringBuilder xml = new StringBuilder(level == null ? "<statuses>" : "<statuses level=" + attr(level) + ">");
                for (Machine machine : data.machines) {
                    xml.append("<status hostname=").append(attr(machine.hostname)).append(">");
                    for (Instance instance : machine.instances) {
                        boolean shown = level == null ? (service == null || instance.service.equals(service)) && (customer == null || instance.customer.equals(customer))
                                : !level.equals("2") || (instance.customer.equals(customer) && instance.service.equals(service));
                        if (shown) {
                            xml.append("<instance_status service=").append(attr(instance.service)).append(" customer=").append(attr(instance.customer))
                                    .append(" baseUrl=").append(attr(instance.baseUrl)).append("/>");
                        }
                    }
                    xml.append("</status>");
                }
                answer = xml.append("</statuses>").toString();
                break;
            case "/rest/machine":
                answer = data.machine;
                break;
            case "/rest/log":
                List<String> lines = Arrays.asList(data.logs.getOrDefault(query.get("path"), "").split("\n"));
                answer = String.join("\n", lines.subList(Math.max(0, lines.size() - Integer.parseInt(query.get("nbLines"))), lines.size()));
                break;
            case "/rest/logfilter":
                StringBuilder found = new StringBuilder("<log service=" + attr(service) + " customer=" + attr(customer) + ">");
                for (String line : data.logs.getOrDefault(service + "/" + customer + ".log", "").split("\n")) {
                    if (line.contains(query.get("needle"))) {
                        found.append("<line>").append(escape(line)).append("</line>");
                    }
                }
                answer = found.append("</log>").toString();
                break;
            case "/rest/file":
                answer = data.files.get(service + (customer == null ? "" : "/" + customer) + "/" + query.get("file"));
                break;
            case "/rest/service":
                answer = "<service name=" + attr(service) + " customer=" + attr(customer) + " step=" + attr(query.get("step")) + " status=\"done\"/>";
                break;
            case "/rest/job":
                answer = "OK";
                break;
            case "/rest/fillBetaFormMatrix":
                answer = "Thank you, " + query.get("user");
                break;
            case "/rest/validateKey":
                answer = data.keys.contains(query.get("key")) ? "Your e-mail is validated" : "Unknown key";
                break;
            default:
        }
        received.add(Map.of("method", exchange.getRequestMethod(), "path", path, "query", query, "body", body(exchange)));
        if (answer == null) {
            reply(exchange, 404, "text/plain", "Not found: " + path);
        } else {
            reply(exchange, 200, answer.startsWith("<") ? "text/xml" : "text/plain", answer);
        }
    }
}
