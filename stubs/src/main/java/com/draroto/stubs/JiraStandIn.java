/*
 * Answers Jira REST and Atlassian Connect paths from the data file once the request's JWT passes,
 * finding issues by id or key and building search pages from a small JQL subset.
 */
package com.draroto.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands for a Jira Cloud instance as the add-on sees it (a host program: a plain stand-in that
 * lets the code run). Data file: {"sharedSecret", "addon", "license", "createmeta", "projects":
 * [{"key", "name", "assignable": [user names]}], "users": [{"name", "key", "emailAddress",
 * "displayName"}], "issues": [Jira's issue JSON with its "changelog"], "comments": {issue id:
 * [comments]}}. Every call must carry a JWT signed (HS256) with the shared secret.
 */
public class JiraStandIn extends StandIn {

    /** The instance's data, as read from the data file. */
    public final JsonObject data;

    public JiraStandIn(String dataFile) {
        data = readData(dataFile, JsonObject.class);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = query.containsKey("jwt") ? query.get("jwt") : auth != null && auth.startsWith("JWT ") ? auth.substring(4) : null;
        if (!validToken(token)) {
            replyJson(exchange, 401, Map.of("errorMessages", List.of("Authentication failed")));
            return;
        }
        String rest = path.substring(path.indexOf("/rest/"));
        String[] parts = rest.split("/");
        JsonElement answer = null;
        if (rest.equals("/rest/api/2/search")) {
            answer = search(exchange.getRequestMethod().equals("POST") ? JsonParser.parseString(body(exchange)).getAsJsonObject() : GSON.toJsonTree(query).getAsJsonObject());
        } else if (rest.equals("/rest/api/2/issue/createmeta") || rest.equals("/rest/atlassian-connect/latest/license")) {
            answer = data.get(parts[parts.length - 1]);
        } else if (rest.startsWith("/rest/atlassian-connect/latest/addons/") && data.getAsJsonObject("addon").get("key").getAsString().equals(parts[5])) {
            answer = data.get("addon");
        } else if (rest.equals("/rest/api/2/project")) {
            answer = data.get("projects");
        } else if (rest.equals("/rest/api/2/user")) {
            answer = user(query.get("key"));
        } else if (rest.equals("/rest/api/2/user/assignable/search")) {
            JsonArray users = new JsonArray();
            for (JsonElement project : data.getAsJsonArray("projects")) {
                if (project.getAsJsonObject().get("key").getAsString().equals(query.get("project"))) {
                    project.getAsJsonObject().getAsJsonArray("assignable").forEach(name -> users.add(user(name.getAsString())));
                }
            }
            answer = users;
        } else if (parts.length >= 6 && parts[4].equals("issue") && issue(parts[5]) != null) {
            String expand = query.getOrDefault("expand", "");
            if (parts.length == 6) {
                answer = issue(parts[5]).deepCopy();
                if (!expand.contains("changelog")) {
                    answer.getAsJsonObject().remove("changelog");
                }
            } else if (parts[6].equals("comment")) {
                JsonArray comments = data.getAsJsonObject("comments").getAsJsonArray(issue(parts[5]).get("id").getAsString()).deepCopy();
                if (!expand.contains("renderedBody")) {
                    comments.forEach(comment -> comment.getAsJsonObject().remove("renderedBody"));
                }
                // All of an issue's comments come back in one page; startAt and maxResults in the
                // query are ignored here, though Jira pages comments by them.
                answer = GSON.toJsonTree(Map.of("startAt", 0, "maxResults", comments.size(), "total", comments.size(), "comments", comments));
            }
        }
        if (answer == null) {
            replyJson(exchange, 404, Map.of("errorMessages", List.of("Not found: " + rest)));
        } else {
            reply(exchange, 200, "application/json", answer.toString());
        }
    }

    /**
     * Only the signature and an exp claim, when there is one, are checked, while Jira also checks
     * the qsh claim that binds a token to its request's method and path, so a token signed for one
     * call passes here for any other.
     */
    private boolean validToken(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.get("sharedSecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2]))
                && (!claims.has("exp") || claims.get("exp").getAsLong() >= System.currentTimeMillis() / 1000);
    }

    private JsonElement user(String key) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("key").getAsString().equals(key)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject issue(String idOrKey) {
        for (JsonElement issue : data.getAsJsonArray("issues")) {
            JsonObject object = issue.getAsJsonObject();
            if (object.get("id").getAsString().equals(idOrKey) || object.get("key").getAsString().equals(idOrKey)) {
                return object;
            }
        }
        return null;
    }

    /** The value of a field, a user by its name; "issue" is the issue's id. */
    private static String field(JsonObject issue, String name) {
        if (name.equals("issue")) {
            return issue.get("id").getAsString();
        }
        JsonElement value = issue.getAsJsonObject("fields").get(name.equals("updatedDate") ? "updated" : name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonObject() ? value.getAsJsonObject().get("name").getAsString() : value.getAsString();
    }

    /**
     * Evaluates JQL made of "FIELD != null", "FIELD != 'VALUE'" and "FIELD != VALUE" joined by
     * "and", with an optional "order by FIELD [asc|desc]".
     */
    private JsonElement search(JsonObject request) {
        String jql = request.has("jql") ? request.get("jql").getAsString().trim() : "";
        String order = null;
        int orderAt = jql.toLowerCase().indexOf("order by ");
        if (orderAt >= 0) {
            order = jql.substring(orderAt + 9).trim();
            jql = jql.substring(0, orderAt).trim();
        }
        Predicate<JsonObject> filter = issue -> true;
        for (String condition : jql.isEmpty() ? new String[0] : jql.split(" and ")) {
            String[] sides = condition.split("!=", 2);
            String name = sides[0].trim();
            String value = sides[1].trim().replace("'", "");
            // Only != joined by "and" is understood, where Jira takes full JQL; also a "FIELD !=
            // VALUE" condition here keeps issues whose field is empty, which Jira's != leaves out.
            filter = filter.and(issue -> value.equals("null") ? field(issue, name) != null : !value.equals(field(issue, name)));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement issue : data.getAsJsonArray("issues")) {
            if (filter.test(issue.getAsJsonObject())) {
                found.add(issue.getAsJsonObject());
            }
        }
        if (order != null) {
            String[] orderParts = order.split(" ");
            Comparator<JsonObject> byField = Comparator.comparing(issue -> field(issue, orderParts[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(orderParts.length > 1 && orderParts[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
        }
        int startAt = request.has("startAt") ? request.get("startAt").getAsInt() : 0;
        int maxResults = request.has("maxResults") ? request.get("maxResults").getAsInt() : 50;
        JsonArray page = new JsonArray();
        found.stream().skip(startAt).limit(maxResults).forEach(issue -> {
            JsonObject copy = issue.deepCopy();
            copy.remove("changelog");
            page.add(copy);
        });
        return GSON.toJsonTree(Map.of("startAt", startAt, "maxResults", maxResults, "total", found.size(), "issues", page));
    }
}
