/*
 * Builds the Atlassian Connect query string hash as hex SHA-256 over one canonical string. A
 * sorted copy of the parameters is walked once, skipping jwt and merging the values of consecutive
 * equal names. The path is then normalised and joined with the upper-cased method.
 */
package com.draroto.atlassian;

import com.draroto.lib.StringUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The query string hash (qsh claim) of Atlassian Connect.
 */
public class JwtAtlassian {

    /**
     * Hex SHA-256 of the canonical request "METHOD&amp;path&amp;query": the query's parameters
     * (but jwt) percent-encoded and sorted by name, then value, the values of a repeated name joined by ",".
     */
    public static String buildQshAtlassian(String httpMethod, String urlEnd, List<String[]> parameters) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        List<String[]> sorted = new ArrayList<>(parameters);
        // Sorting uses the encoded forms, and it works on a copy, so the caller's list keeps its
        // order.
        sorted.sort(Comparator.comparing((String[] parameter) -> encode(parameter[0])).thenComparing(parameter -> encode(parameter[1])));
        StringBuilder query = new StringBuilder();
        String previous = null;
        for (String[] parameter : sorted) {
            if (parameter[0].equals("jwt")) {
                continue;
            }
            // Repeated names are adjacent after the sort; for example (b,x), (a,2), (a,1) gives
            // a=1,2&b=x.
            if (parameter[0].equals(previous)) {
                query.append(',');
            } else {
                query.append(query.length() > 0 ? "&" : "").append(encode(parameter[0])).append('=');
            }
            query.append(encode(parameter[1]));
            previous = parameter[0];
        }
        // An empty path becomes "/", and an & in the path is escaped so it can't split the
        // canonical string. A trailing slash is dropped except on "/" itself, so "/rest/api/"
        // becomes "/rest/api".
        String path = urlEnd.isEmpty() ? "/" : urlEnd.replace("&", "%26");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String canonical = httpMethod.toUpperCase() + "&" + path + "&" + query;
        return Jwt.bytesToHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(String value) {
        // Turns URLEncoder's form encoding into percent-encoding: a space becomes %20 instead of
        // +, * is escaped and ~ stays literal. A literal + in the input is already %2B, so
        // replacing + touches only spaces.
        return StringUtil.urlEncode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
