/*
 * Creates and migrates the plugin's SQL schema, whose revision is kept as a single row in
 * plugin_db_version. check() is the entry point: it reads that revision, returns when it already
 * equals CURRENT_REV, and otherwise runs the upgrade steps in ascending order. Each step returns
 * the revision it reached, so the next step's condition matches. When the version table cannot be
 * read or has no row, createDB builds the tables at revision 7 and check() runs again to apply the
 * later steps. Most steps put their DDL and the version update in one transaction and turn
 * auto-commit back on, on both success and failure.
 */
package com.draroto.atlassian;

import com.draroto.jdbc.JdbcConnection;
import com.draroto.lib.LoggerConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbSchema {

    /**
     * Target revision; it must equal the value returned by the last upgrade step, otherwise
     * check() never takes its early return. Adding a step means raising this and adding one more
     * if block in check().
     */
    private final static int CURRENT_REV = 12;

    /**
     * Builds both core tables in one transaction, laid out as revision 7 already expects
     * (encrypted secret, timestamps, message columns, admin user, both UNIQUE constraints). On
     * failure it rolls back, turns auto-commit back on and rethrows to check().
     */
    private void createDB(JdbcConnection conn) throws SQLException {

        try {
            conn.setAutoCommit(false);


            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("CREATE TABLE plugin_db_version ("
                    + " pdv_version integer)");

            // Seeds the revision as 7 rather than CURRENT_REV, so the nested check() applies steps
            // 7to8 through 11to12 to this fresh layout. Example: 7 -> 8 -> 9 -> 10 -> 11 -> 12.
            create.executeUpdate("INSERT INTO plugin_db_version (pdv_version) VALUES (7)");

            create.executeUpdate("CREATE TABLE plugin_instance ("
                    + " pi_id serial PRIMARY KEY, "
                    + " pi_client_key text NOT NULL, "
                    + "  pi_shared_secret_enc text NOT NULL, "
                    + "  pi_plugins_version text, "
                    + "  pi_product_type text NOT NULL, "
                    + "  pi_base_url text NOT NULL, "
                    + "  pi_installed_at timestamp DEFAULT CURRENT_TIMESTAMP, "  
                    + "  pi_uninstalled_at timestamp default NULL,"
                     + "  pi_last_contact timestamp default NULL,"
                     + "  pi_customer_message text NULL,"
                    + "  pi_message_counter int,"
                     + "  pi_admin_user text NULL,"
                     + "  UNIQUE (pi_base_url),"
                     + "  UNIQUE (pi_client_key))");


            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Replaces the old pi_installed column with installed, uninstalled and last-contact
     * timestamps.
     */
    private int upgrade1to2(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 2;

        try {
            conn.setAutoCommit(false);


            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance ADD COLUMN pi_installed_at timestamp DEFAULT CURRENT_TIMESTAMP,  "
                   + "ADD COLUMN pi_uninstalled_at timestamp default NULL, "
                   + "ADD COLUMN pi_last_contact timestamp default NULL, "
                    + "DROP COLUMN pi_installed;");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Adds pi_shared_secret_enc and fills it from the plaintext pi_shared_secret of every row, in
     * the same transaction as the version bump. On an empty table the loop does nothing and the
     * revision still moves to 3.
     */
    private int upgrade2to3(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 3;

        try {
            conn.setAutoCommit(false);


            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance ADD COLUMN pi_shared_secret_enc text default NULL");

            Security sec = new Security();

            // One prepared UPDATE is reused for each row, with only its two parameters rebound per
            // iteration.
            JdbcConnection.JdbcPreparedStatement set = conn.prepareStatement("UPDATE plugin_instance SET pi_shared_secret_enc=? WHERE pi_id=?");
            JdbcConnection.JdbcStatement lookup = conn.createStatement();

            ResultSet rs = lookup.executeQuery("SELECT pi_id, pi_shared_secret FROM plugin_instance");

            while (rs.next()) {

                int piId = rs.getInt(1);

                String sharedSecret = rs.getString(2);

                // Each secret is encrypted through Security before it is written back under the
                // same pi_id.
                String encoded = sec.encrypt(sharedSecret);
                set.setString(1, encoded);
                set.setInt(2, piId);
                set.executeUpdate();

            }

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " +UPGRADE_TO + " . All secrets encoded.");
            return UPGRADE_TO;
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Drops the plaintext secret column. It must run after upgrade2to3 has copied the values into
     * the encrypted column, and check() calls the two in that order.
     */
    private int upgrade3to4(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 4;

        try {
            conn.setAutoCommit(false);


            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance DROP COLUMN pi_shared_secret;");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Adds the customer message column and a counter whose DEFAULT 0 gives existing rows 0 instead
     * of NULL.
     */
    private int upgrade4to5(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 5;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance  "
                    + "ADD COLUMN pi_customer_message text NULL,  "
                    + "ADD COLUMN pi_message_counter int DEFAULT 0");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to v5");
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v5", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }

    /**
     * Adds uniqueness on client key and base URL. If existing rows already repeat a value, the
     * ALTER fails, the transaction rolls back and the revision stays at 5.
     */
    private int upgrade5to6(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 6;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance  "
                    + "ADD CONSTRAINT pi_unique_client_key UNIQUE (pi_client_key), "
                    + "ADD CONSTRAINT pi_unique_base_url UNIQUE (pi_base_url)");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v6", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
    /**
     * Unlike the other steps, this one does not switch auto-commit off, so its statements are not
     * grouped into one transaction by this method. The catch still calls rollback and resets
     * auto-commit.
     */
    private int upgrade6to7(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 7;

        try {
            JdbcConnection.JdbcStatement check = conn.createStatement();
            try { 
                // Probes for pi_admin_user, which tables built by createDB already have. A failing
                // SELECT is taken to mean the column is missing.
                check.executeQuery("SELECT pi_admin_user FROM plugin_instance");
            } 
            catch (SQLException e) {
                // Adds the column only when the probe failed, so this step can run on tables that
                // already have it.
                check.executeUpdate("ALTER TABLE plugin_instance  ADD COLUMN pi_admin_user text NULL");
            }

            check.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v7", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
    
    /**
     * Creates plugin_user, where a username can appear at most once per instance because of the
     * (pu_instance_id, pu_username) unique pair. upgrade8to9 expects the foreign key created here
     * to be named plugin_user_pu_instance_id_fkey.
     */
    private int upgrade7to8(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 8;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("CREATE TABLE plugin_user ("
                    + " pu_id serial PRIMARY KEY,"
                    + " pu_instance_id integer NOT NULL REFERENCES plugin_user ON DELETE CASCADE,"
                    + " pu_username text NOT NULL,"
                    + " pu_email text,"
                    + " pu_name text, "   
                    + "pu_admin int NOT NULL DEFAULT 0,"
                    + " UNIQUE (pu_instance_id, pu_username))");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v8", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
    
    /**
     * Drops that foreign key and recreates it so that pu_instance_id points at
     * plugin_instance(pi_id), and deleting an instance cascades to its users.
     */
    private int upgrade8to9(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 9;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_user DROP CONSTRAINT plugin_user_pu_instance_id_fkey");
            create.executeUpdate("ALTER TABLE plugin_user ADD CONSTRAINT plugin_user_pu_instance_id_fkey FOREIGN KEY (pu_instance_id) REFERENCES plugin_instance(pi_id) ON DELETE CASCADE");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v9", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
    /**
     * Adds the ban flag. DEFAULT 0 with NOT NULL gives every existing row 0, which
     * InstanceDetails.isInstanceBanned reads as not banned.
     */
    private int upgrade9to10(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 10;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance ADD COLUMN pi_banned INTEGER NOT NULL DEFAULT 0");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v10", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
    /**
     * Adds the paying flag (defaulting to 0) and a nullable pi_sen text column.
     */
    private int upgrade10to11(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 11;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance ADD COLUMN pi_paying INTEGER NOT NULL DEFAULT 0,"
                    + " ADD COLUMN pi_sen TEXT DEFAULT NULL");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v11", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
        /**
         * Adds the license-bypass flag, defaulting to 0; this step reaches CURRENT_REV.
         */
        private int upgrade11to12(JdbcConnection conn) throws SQLException {
        final int UPGRADE_TO = 12;

        try {
            conn.setAutoCommit(false);

            JdbcConnection.JdbcStatement create = conn.createStatement();

            create.executeUpdate("ALTER TABLE plugin_instance ADD COLUMN pi_bypass_license INTEGER NOT NULL DEFAULT 0");

            create.executeUpdate("UPDATE plugin_db_version SET pdv_version=" + UPGRADE_TO);
            conn.commit();
            conn.setAutoCommit(true);
            LoggerConfig.getLogger().info("Plugin DB schema upgraded to " + UPGRADE_TO);
            return UPGRADE_TO;
        } catch (SQLException e) {
            LoggerConfig.getLogger().error("Unable to upgrade schema to v12", e);
            conn.rollback();
            conn.setAutoCommit(true);
            throw e;
        }
    }
    
    /**
     * Guards the one-time createDB fallback in check(). Once it is set, it stays true for this
     * instance, so a later failing check() on the same object rethrows instead of creating the
     * schema again.
     */
    public boolean inCreate = false;

    /**
     * Brings the schema up to CURRENT_REV; for a database with no version table it creates the
     * schema first. Callers get an SQLException only when the second attempt fails, or when
     * inCreate was already set.
     */
    public void check(JdbcConnection conn) throws SQLException {
        LoggerConfig.getLogger().info("Checking AtlassianPlugin schema");
        try {

            JdbcConnection.JdbcPreparedStatement check = conn.prepareStatement("SELECT pdv_version FROM plugin_db_version");
            ResultSet rs = check.executeQuery();
            // Only the first row of plugin_db_version is read; the upgrade steps rewrite the
            // revision in every row without a WHERE clause.
            if (rs.next()) {
                int dbRev = rs.getInt(1);

                if (dbRev == CURRENT_REV) {
                    LoggerConfig.getLogger().info(" .. schema is OK");
                    return;
                }

                // The if blocks fall through one after another, so a start at any revision from 1
                // to 11 climbs all the way to 12. Example: dbRev 9 runs 9to10 (returns 10), then
                // 10to11 (returns 11), then 11to12 (returns 12). A revision outside 1..12, such as
                // 0, matches no block and stays unchanged.
                if (dbRev == 1) {
                    dbRev = upgrade1to2(conn);
                }
                if (dbRev == 2) {
                    dbRev = upgrade2to3(conn);
                }

                if (dbRev == 3) {
                    dbRev = upgrade3to4(conn);
                }
                if (dbRev == 4) {
                    dbRev = upgrade4to5(conn);
                }
                if (dbRev == 5) {
                    dbRev = upgrade5to6(conn);
                }
                if (dbRev == 6) {
                    dbRev = upgrade6to7(conn);
                }
                if (dbRev == 7) {
                    dbRev = upgrade7to8(conn);
                }
                if (dbRev == 8) {
                    dbRev = upgrade8to9(conn);
                }
                if (dbRev == 9) {
                    dbRev = upgrade9to10(conn);
                }
                if (dbRev == 10) {
                    dbRev = upgrade10to11(conn);
                }
                if (dbRev == 11) {
                    dbRev = upgrade11to12(conn);
                }
                // Logs the reached and the target revision side by side, so an unknown starting
                // revision shows up as a mismatch here rather than as an error.
                LoggerConfig.getLogger().info("Plugin schema has been upgraded to {} - current is {}", dbRev, CURRENT_REV);

            } else {
                // An empty version table is sent down the same createDB path as a missing one.
                throw new SQLException();
            }

        } catch (SQLException e) {
            // No readable version table: create the schema once, then re-run the upgrade check
            if (!inCreate) {
                // The flag is set before createDB so the nested check() cannot create again. If
                // the nested check fails, its error reaches the caller. An SQLException from any
                // upgrade step above also lands in this branch.
                inCreate = true;
                createDB(conn);
                check(conn);
            } else {
                throw e;
            }

        }
    }
}
