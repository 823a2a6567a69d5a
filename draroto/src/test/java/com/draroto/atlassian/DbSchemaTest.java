/*
 * Checks the schema handling on its own. init on an empty database reaches revision 12, and a
 * second init keeps both the version and the existing rows. A failure inside DbSchema.check must
 * surface as an SQLException.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.jdbc.JdbcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DbSchemaTest {

    /**
     * Reads the revision number kept in plugin_db_version.
     */
    private static int version(JdbcConnection conn) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT pdv_version FROM plugin_db_version");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void initBuildsRevision12OnAnEmptyDatabaseAndASecondInitChangesNothing() throws Exception {
        JdbcConnection conn = TestSupport.emptyDatabase();
        AtlassianPlugin plugin = new AtlassianPlugin("team@vendor.example", "Draroto");
        plugin.init(conn);
        assertEquals(12, version(conn));

        // A row inserted with only key, encrypted secret, product and URL must read back as
        // installed and with bypass license 0. The secret is encrypted with the plugin's own
        // security, so getAllInstanceDetails returns it as plain text.
        JdbcConnection.JdbcPreparedStatement insert = conn.prepareStatement("INSERT INTO plugin_instance"
                + " (pi_client_key, pi_shared_secret_enc, pi_product_type, pi_base_url) VALUES ('key1', ?, 'jira', 'https://one.atlassian.net')");
        insert.setString(1, plugin.security.encrypt("s3cret"));
        insert.executeUpdate();
        InstanceDetails details = plugin.getAllInstanceDetails(conn).get(0);
        assertEquals("s3cret", details.getSharedSecret());
        assertTrue(details.isInstalled());
        assertEquals(0, details.getBypassLicense());

        plugin.init(conn);
        assertEquals(12, version(conn));
        assertEquals(1, plugin.getAllInstanceDetails(conn).size());
    }

    @Test
    void anUpgradeStepThatFailsAfterTheCreationReachesTheCaller() throws Exception {
        JdbcConnection conn = TestSupport.emptyDatabase();
        // A plugin_user table with only pu_id exists before check runs, so a step after the table
        // creation fails, and check must let the SQLException through.
        conn.createStatement().executeUpdate("CREATE TABLE plugin_user (pu_id serial)");
        assertThrows(SQLException.class, () -> new DbSchema().check(conn));
    }
}
