/*
 * Sends requests to the OVH API and adds the application key to each one. For get, post and delete
 * it also adds the consumer key, a timestamp and a SHA-1 signature. init aligns those timestamps
 * with the server's clock through timeDelta; without it, local time is used as is. auth obtains
 * the consumer key that later signed calls use. An error status is logged and its body returned,
 * while a transport failure becomes UncheckedIOException.
 */
package com.draroto.ovh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draroto.atlassian.Jwt;
import com.draroto.lib.LoggerConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Signed calls to the OVH API. Each call returns the answer's body, also when the API refuses it.
 */
public class OvhApiLow {
    private final String apiUrl;
    private final String applicationKey;
    private final String applicationSecret;
    /**
     * Not final: auth and setCK replace it, and every signed call reads its current value.
     */
    private String consumerKey;
    /** Server time less local time, in seconds */
    private long timeDelta = 0;

    public OvhApiLow(String apiUrl, String applicationKey, String applicationSecret, String consumerKey) {
        this.apiUrl = apiUrl;
        this.applicationKey = applicationKey;
        this.applicationSecret = applicationSecret;
        this.consumerKey = consumerKey;
    }

    public String getCK() {
        return consumerKey;
    }

    public void setCK(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    /**
     * Takes the server's time, with which every call is then signed.
     */
    public void init() {
        // Sent unsigned, since signing needs the very time this call fetches.
        String time = call(new HttpGet(apiUrl + "/auth/time"), null, false);
        // Example: the server answers 1000 while the local clock reads 998 seconds, so timeDelta
        // is 2 and later timestamps add 2 to local seconds.
        timeDelta = Long.parseLong(time.trim()) - System.currentTimeMillis() / 1000;
    }

    /**
     * Asks a new consumer key for these access rules and keeps it.
     *
     * @return the URL where the user validates the key
     */
    public String auth(String accessRules) {
        // Unsigned, because the consumer key is what this call obtains; accessRules goes out as
        // the JSON body.
        String answer = call(new HttpPost(apiUrl + "/auth/credential"), accessRules, false);
        JsonObject credential = JsonParser.parseString(answer).getAsJsonObject();
        // The key is kept at once, before the user validates it at the returned URL.
        consumerKey = credential.get("consumerKey").getAsString();
        return credential.get("validationUrl").getAsString();
    }

    public String get(String path) {
        return call(new HttpGet(apiUrl + path), null, true);
    }

    public String post(String path, String body) {
        return call(new HttpPost(apiUrl + path), body, true);
    }

    public String delete(String path) {
        return call(new HttpDelete(apiUrl + path), null, true);
    }

    private String call(HttpRequestBase request, String body, boolean signed) {
        // Every call, signed or not, carries the application key.
        request.setHeader("X-Ovh-Application", applicationKey);
        if (body != null) {
            ((HttpPost) request).setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        if (signed) {
            // Local epoch seconds shifted by timeDelta, so the signature uses the server's clock.
            String timestamp = "" + (System.currentTimeMillis() / 1000 + timeDelta);
            // Six fields joined by + in this order: secret, consumer key, method, full URI, body
            // (empty when there is none) and timestamp; the body signed here is the same text
            // sent.
            String toSign = applicationSecret + "+" + consumerKey + "+" + request.getMethod() + "+" + request.getURI() + "+" + (body == null ? "" : body) + "+" + timestamp;
            request.setHeader("X-Ovh-Consumer", consumerKey);
            request.setHeader("X-Ovh-Timestamp", timestamp);
            // The header value is $1$ followed by the hex SHA-1 of that string.
            request.setHeader("X-Ovh-Signature", "$1$" + sha1Hex(toSign));
        }
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // A refusal does not throw: the error body is logged and then returned like a success,
            // so callers must tell the two apart by content.
            if (response.getStatusLine().getStatusCode() >= 300) {
                LoggerConfig.getLogger().error("OVH API {} {}: {}", request.getMethod(), request.getURI(), answer);
            }
            return answer;
        } catch (IOException ex) {
            // Unchecked, so get, post and delete need declare no exception.
            throw new UncheckedIOException("Unable to reach " + request.getURI(), ex);
        }
    }

    private static String sha1Hex(String text) {
        try {
            // Reuses the Jwt class's hex conversion for the digest.
            return Jwt.bytesToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
