/*
 * Drives AtlassianPlugin against the test database. Installs are built from JSON bodies plus an
 * x-forwarded-for header, and the MailgunStandIn is watched for the notices the plugin is expected
 * to send. Before each test the add-on's tables are dropped and init rebuilds them, so every test
 * starts from an empty schema. The MailgunStandIn and its recorded messages are shared by all
 * tests in the JVM. Mail is sent from another thread, so mail checks go through TestSupport.await
 * instead of reading the message list once.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.jdbc.JdbcConnection;
import com.draroto.stubs.MailgunStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtlassianPluginTest {

    /**
     * Plain secret used by most installs; later checks compare it with what is stored in the table
     * and with what is logged.
     */
    static final String SECRET = "shared-secret-of-the-instance-0123456789";

    /**
     * TestSupport starts this once per JVM, so messages from earlier tests stay in its list;
     * checks must look for text that only this test produces.
     */
    private final MailgunStandIn mailgun = TestSupport.mailgun();
    private final AtlassianPlugin plugin = new AtlassianPlugin("team@vendor.example", "Draroto", true);
    private JdbcConnection conn;

    /**
     * Install body with a fixed key, pluginsVersion 1.2, productType jira and eventType installed.
     * The three arguments are pasted in without escaping, so they must hold no quote or backslash.
     * The enable test relies on 1.2 occurring only once in the body when it replaces it.
     */
    static String payload(String clientKey, String baseUrl, String secret) {
        return "{\"key\":\"draroto\",\"clientKey\":\"" + clientKey + "\",\"sharedSecret\":\"" + secret + "\",\"pluginsVersion\":\"1.2\","
                + "\"baseUrl\":\"" + baseUrl + "\",\"productType\":\"jira\",\"eventType\":\"installed\"}";
    }

    /**
     * Request whose only answering parts are the body and the x-forwarded-for header. getParameter
     * finds nothing, and any method other than getReader, getHeader, getParameter or getRemoteAddr
     * throws UnsupportedOperationException.
     */
    static HttpServletRequest body(String body, String ip) {
        return TestSupport.request(body, Map.of("x-forwarded-for", ip), Map.of());
    }

    /**
     * True once any recorded message has the new-client subject and a text containing the given
     * words; only the first value of each field is read.
     */
    private boolean mailAbout(String text) {
        return mailgun.messages.stream().anyMatch(m -> m.get("subject").get(0).equals("Draroto: new client") && m.get("text").get(0).contains(text));
    }

    /**
     * Reads one plugin_instance column as text for the row with that pi_id. The column name goes
     * straight into the SQL, so only fixed names may be passed.
     */
    private String column(String column, int id) throws Exception {
        JdbcConnection.JdbcPreparedStatement get = conn.prepareStatement("SELECT " + column + " FROM plugin_instance WHERE pi_id=?");
        get.setInt(1, id);
        ResultSet rs = get.executeQuery();
        rs.next();
        return rs.getString(1);
    }

    /**
     * Drops the three tables and runs init on a new connection, so each test sees the schema that
     * init builds and no rows left by earlier tests.
     */
    @BeforeEach
    void emptySchema() throws Exception {
        conn = TestSupport.emptyDatabase();
        plugin.init(conn);
    }

    /**
     * Turns the fresh schema back into revision 9 by dropping four columns and setting the version
     * row, then expects a new plugin's init to reach 12. The closing query throws if any of the
     * four columns was not added back.
     */
    @Test
    void aDatabaseAtRevision9IsBroughtTo12() throws Exception {
        conn.createStatement().executeUpdate("ALTER TABLE plugin_instance DROP COLUMN pi_banned, DROP COLUMN pi_paying, DROP COLUMN pi_sen, DROP COLUMN pi_bypass_license");
        conn.createStatement().executeUpdate("UPDATE plugin_db_version SET pdv_version=9");
        new AtlassianPlugin("team@vendor.example", "Draroto").init(conn);
        ResultSet rs = conn.createStatement().executeQuery("SELECT pdv_version FROM plugin_db_version");
        rs.next();
        assertEquals(12, rs.getInt(1));
        conn.createStatement().executeQuery("SELECT pi_banned, pi_paying, pi_sen, pi_bypass_license FROM plugin_instance");
    }

    @Test
    void installRecordsNewInstancesAndUpdatesKnownOnes() throws Exception {
        // First install comes from a private address with the dummy.net base URL. The admin user
        // passed here is what getAdminUser returns.
        int dummy = plugin.installInstance(conn, body(payload("dummy-key", "http://dummy.net/jira", SECRET), "10.0.0.1"), "installer", false, "draroto", "Draroto", null);
        InstanceDetails details = plugin.getInstanceDetails(conn, dummy);
        assertEquals("dummy-key", details.getClientKey());
        assertEquals(SECRET, details.getSharedSecret());
        // The stored column must differ from the plain secret, while getInstanceDetails hands the
        // plain secret back.
        assertNotEquals(SECRET, column("pi_shared_secret_enc", dummy));
        assertEquals("1.2", details.getPluginsVersion());
        assertEquals("jira", details.getProductType());
        assertEquals("installer", details.getAdminUser());

        int cloud = plugin.installInstance(conn, body(payload("cloud-key", "https://acme.atlassian.net", "first"), "104.192.137.9"), "admin", false, "draroto", "Draroto", null);
        assertNotEquals(dummy, cloud);
        // Only the install with the atlassian.net base URL must bring a new-client mail. The
        // dummy.net install must not, and this is checked after the await so the mail for the
        // later install has already arrived.
        TestSupport.await(() -> mailAbout("baseUrl: https://acme.atlassian.net"));
        assertFalse(mailAbout("<li>baseUrl: http://dummy.net"));

        // The same client key again keeps the id and replaces the stored secret with the new one.
        assertEquals(cloud, plugin.installInstance(conn, body(payload("cloud-key", "https://acme.atlassian.net", "second"), "104.192.137.9"), "admin", false, "draroto", "Draroto", null));
        assertEquals("second", plugin.getSharedSecret(conn, cloud));

        // A new client key with an already known base URL is folded into that instance. The new
        // key and the URL both lead to it, the secret is the latest one, and only two instances
        // exist.
        assertEquals(cloud, plugin.installInstance(conn, body(payload("new-key", "https://acme.atlassian.net", "third"), "104.192.137.9"), "admin", false, "draroto", "Draroto", null));
        assertEquals(cloud, plugin.getInstance(conn, "new-key"));
        assertEquals(cloud, plugin.getInstanceFromUrl(conn, "https://acme.atlassian.net"));
        assertEquals("third", plugin.getSharedSecret(conn, cloud));
        assertEquals(2, plugin.getAllInstanceDetails(conn).size());
    }

    @Test
    void installRefusesUnlistedUrlsAndIpsAndEmptyBodies() throws Exception {
        // Accepted source address, but a base URL that is off the whitelist.
        assertThrows(AtlassianPlugin.AtlassianPluginTestInstanceException.class, () -> plugin.installInstance(conn,
                body(payload("k1", "https://acme.example.com", SECRET), "104.192.137.9"), "admin", false, "draroto", "Draroto", null));
        // atlassian.net base URL, but a source address that is off the whitelist.
        assertThrows(AtlassianPlugin.AtlassianPluginTestInstanceException.class, () -> plugin.installInstance(conn,
                body(payload("k2", "https://other.atlassian.net/jira", SECRET), "10.1.2.3"), "admin", false, "draroto", "Draroto", null));
        // An empty body fails as a JSON syntax error, before any check of URL or address.
        assertThrows(AtlassianPlugin.AtlassianPluginJsonSyntaxException.class, () -> plugin.installInstance(conn,
                body("", "104.192.137.9"), "admin", false, "draroto", "Draroto", null));
        // the address that counts is the last one, which our proxy added
        assertThrows(AtlassianPlugin.AtlassianPluginTestInstanceException.class, () -> plugin.installInstance(conn,
                body(payload("k3", "https://third.atlassian.net", SECRET), "104.192.137.9, 10.4.5.6"), "admin", false, "draroto", "Draroto", null));
        // the debugging base URL passes only where draroto.debug.url names it
        String debugUrl = System.clearProperty("draroto.debug.url");
        // The property is JVM-wide and the other tests install the dummy.net base URL, so finally
        // puts it back even when the assertion fails.
        try {
            assertThrows(AtlassianPlugin.AtlassianPluginTestInstanceException.class, () -> plugin.installInstance(conn,
                    body(payload("k4", "http://dummy.net/jira", SECRET), "10.0.0.1"), "admin", false, "draroto", "Draroto", null));
        } finally {
            System.setProperty("draroto.debug.url", debugUrl);
        }
        // k1 was refused, so no instance answers to its key.
        assertThrows(AtlassianPlugin.AtlassianPluginUnknownInstanceException.class, () -> plugin.getInstance(conn, "k1"));
        // Each refusal, whether by URL or by source address, is reported by mail with its reason
        // and the refused value.
        TestSupport.await(() -> mailAbout("reason: REFUSING installation to this instance. URL https://acme.example.com is not whitelisted"));
        TestSupport.await(() -> mailAbout("reason: REFUSING installation to this instance. IP source 10.1.2.3 is not whitelisted"));
        // The refused address is the last forwarded one, not the first.
        TestSupport.await(() -> mailAbout("reason: REFUSING installation to this instance. IP source 10.4.5.6 is not whitelisted"));
    }

    @Test
    void uninstallAndEnableFollowTheClientKey() throws Exception {
        int id = plugin.installInstance(conn, body(payload("dummy-key", "http://dummy.net/jira", SECRET), "10.0.0.1"), "installer", false, "draroto", "Draroto", null);
        // stderr is swapped for a buffer so the logging of uninstall and enable can be checked. It
        // is restored in finally so that a failing assertion does not leave it captured.
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            // Uninstall and enable find the instance by clientKey alone; the forwarded-for header
            // is empty here.
            assertEquals(id, plugin.unInstallInstance(conn, body(payload("dummy-key", "http://dummy.net/jira", SECRET), "")));
            // Uninstall keeps the row, stamps pi_uninstalled_at and marks the instance as not
            // installed.
            assertNotNull(column("pi_uninstalled_at", id));
            assertFalse(plugin.getAllInstanceDetails(conn).get(0).isInstalled());

            // Enable with pluginsVersion changed from 1.2 to 1.3 marks the instance installed
            // again and stores the new version.
            assertEquals(id, plugin.enableInstance(conn, body(payload("dummy-key", "http://dummy.net/jira", SECRET).replace("1.2", "1.3"), "")));
        } finally {
            System.setErr(err);
        }
        // The log must name the client key but must never print the shared secret.
        assertTrue(logged.toString().contains("dummy-key") && !logged.toString().contains(SECRET), logged.toString());
        InstanceDetails details = plugin.getInstanceDetails(conn, id);
        assertTrue(details.isInstalled());
        assertEquals("1.3", details.getPluginsVersion());

        // A key with no row makes both calls throw the unknown-instance exception.
        assertThrows(AtlassianPlugin.AtlassianPluginUnknownInstanceException.class, () -> plugin.unInstallInstance(conn, body(payload("nobody", "", ""), "")));
        assertThrows(AtlassianPlugin.AtlassianPluginUnknownInstanceException.class, () -> plugin.enableInstance(conn, body(payload("nobody", "", ""), "")));
    }

    @Test
    void checkInstanceAcceptsOnlyATokenSignedWithTheInstanceSecret() throws Exception {
        int id = plugin.installInstance(conn, body(payload("dummy-key", "http://dummy.net/jira", SECRET), "10.0.0.1"), "installer", false, "draroto", "Draroto", null);
        String token = Jwt.buildJwt(SECRET, "dummy-key");
        // The token is accepted as the jwt parameter. With a lic parameter, the check stores its
        // value as the last license and sets the last contact time.
        assertEquals(id, plugin.checkInstance(conn, TestSupport.request("", Map.of(), Map.of("jwt", token, "lic", "active"))));
        assertEquals("active", plugin.getInstanceDetails(conn, id).getLastLicense());
        assertNotNull(plugin.getInstanceDetails(conn, id).getLastContact());
        // The same token is also accepted in an Authorization header of the form JWT followed by
        // the token.
        assertEquals(id, plugin.checkInstance(conn, TestSupport.request("", Map.of("authorization", "JWT " + token), Map.of())));

        // Three rejected cases follow: no token at all, a token signed with another secret, and
        // one issued ten minutes ago that expired one second after it was issued.
        String wrong = Jwt.buildJwt("another-secret-of-more-than-32-bytes!", "dummy-key");
        Date past = new Date(System.currentTimeMillis() - 600000L);
        String expired = Jwt.buildJwtWithQsh(SECRET, "dummy-key", "GET", "/", List.of(), past, new Date(past.getTime() + 1000L));
        for (Map<String, String> params : List.of(Map.<String, String>of(), Map.of("jwt", wrong), Map.of("jwt", expired))) {
            assertThrows(AtlassianPlugin.AtlassianPluginJwtException.class, () -> plugin.checkInstance(conn, TestSupport.request("", Map.of(), params)));
        }
    }

    @Test
    void senCounterAndUsersAreRecorded() throws Exception {
        int id = plugin.installInstance(conn, body(payload("dummy-key", "http://dummy.net/jira", SECRET), "10.0.0.1"), "installer", false, "draroto", "Draroto", null);
        // recordSen stores the SEN on the instance, and the details read it back.
        plugin.recordSen(conn, id, "SEN-42");
        assertEquals("SEN-42", plugin.getInstanceDetails(conn, id).getSen());

        // The counter is set to 1 directly in the table. Two decrements give 0 and then stay at 0,
        // so the counter does not go below zero.
        JdbcConnection.JdbcPreparedStatement set = conn.prepareStatement("UPDATE plugin_instance SET pi_message_counter=? WHERE pi_id=?");
        set.setInt(1, 1);
        set.setInt(2, id);
        set.executeUpdate();
        plugin.decrementMessageCounter(conn, id);
        assertEquals(0, plugin.getInstanceDetails(conn, id).getMessageCounter());
        plugin.decrementMessageCounter(conn, id);
        assertEquals(0, plugin.getInstanceDetails(conn, id).getMessageCounter());

        // An ArrayList is used so the second entry can be replaced below; List.of would refuse
        // set.
        ArrayList<String[]> users = new ArrayList<>(List.of(new String[] {"zed", "zed@c.example", "Zed [Administrator]"}, new String[] {"amy", "amy@c.example", "Amy"}));
        plugin.recordUsers(conn, id, users);
        users.set(1, new String[] {"amy", "other@c.example", "Other"});
        // The second call, with the extra true flag, meets amy already recorded; the checks below
        // show her email and name kept as first stored.
        plugin.recordUsers(conn, id, users, true);
        List<String[]> all = plugin.getAllUsers(conn, id);
        assertEquals(2, all.size());
        // amy comes before zed, and bob later lands between them, so for these names the list
        // comes in username order.
        assertEquals(List.of("amy", "amy@c.example", "Amy"), List.of(all.get(0)));
        // The [Administrator] suffix is cut from the display name and turns into pu_admin 1.
        assertEquals(List.of("zed", "zed@c.example", "Zed"), List.of(all.get(1)));
        ResultSet admin = conn.createStatement().executeQuery("SELECT pu_admin FROM plugin_user WHERE pu_username='zed'");
        admin.next();
        assertEquals(1, admin.getInt(1));

        // A second call for bob returns the same id whatever the flag. An empty name gives -1 and
        // adds no row, so three users remain.
        int newUser = plugin.checkAddUser(conn, id, false, "bob");
        assertEquals(newUser, plugin.checkAddUser(conn, id, true, "bob"));
        assertEquals(-1, plugin.checkAddUser(conn, id, false, ""));
        assertEquals(3, plugin.getAllUsers(conn, id).size());
        // bob was added by name only, so his email is null.
        assertNull(plugin.getAllUsers(conn, id).get(1)[1]);
    }
}
