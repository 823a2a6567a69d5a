/*
 * Builds a JWT with a query string hash and reads it back. The test checks the instance claim, the
 * signature against the right secret and a wrong one, the hash against one computed here, and that
 * a token whose validity window has passed is rejected.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class JwtTest {

    private static final String SECRET = "a-shared-secret-of-more-than-32-bytes";

    @Test
    void tokenWithQshReadsBackAndChecksItsSignatureAndAge() throws Exception {
        // Three values for label and characters that need escaping, so the test covers the
        // canonical query form.
        List<String[]> params = List.of(new String[] {"maxResults", "5"}, new String[] {"jql", "project = A&B"}, new String[] {"expand", "x"},
                new String[] {"label", "ops"}, new String[] {"label", "Backend"}, new String[] {"label", "api"});
        Jwt jwt = new Jwt(Jwt.buildJwtWithQsh(SECRET, "addon-key", "get", "/rest/api/2/search", params));

        assertEquals("addon-key", jwt.getClaimInstance());
        jwt.checkToken(SECRET);
        assertThrows(Jwt.JwtFraudulentException.class, () -> jwt.checkToken("another-secret-of-more-than-32-bytes!!"));

        // Expected canonical request: the method upper-cased, parameters sorted by name, repeated
        // values sorted and joined by commas, and values percent-encoded with spaces as %20. The
        // qsh claim is the hex SHA-256 of this string.
        String canonical = "GET&/rest/api/2/search&expand=x&jql=project%20%3D%20A%26B&label=Backend,api,ops&maxResults=5";
        String expected = Jwt.bytesToHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, jwt.getClaimItem("qsh"));

        Date past = new Date(System.currentTimeMillis() - 600000L);
        // Issued ten minutes ago and valid for two, so it expired eight minutes back and
        // checkToken refuses it as too old.
        Jwt old = new Jwt(Jwt.buildJwtWithQsh(SECRET, "addon-key", "GET", "/", params, past, new Date(past.getTime() + 120000L)));
        assertThrows(Jwt.JwtTooOldException.class, () -> old.checkToken(SECRET));
    }
}
