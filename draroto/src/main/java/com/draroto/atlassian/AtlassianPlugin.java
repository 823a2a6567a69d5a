/*
 * Records Atlassian Connect add-on instances in the plugin_instance table and their users in
 * plugin_user, and authenticates incoming requests against those rows. installInstance reads the
 * install JSON from the request body, accepts it only when the base-URL host suffix and source-IP
 * prefix checks pass, then updates the row found by client key, else the row found by base URL,
 * else inserts a new one, storing the shared secret through security.encrypt. checkInstance
 * extracts a JWT, finds the instance named by its claim, decrypts the secret through
 * getInstanceDetails, verifies the token and refreshes the last-contact time. The fields
 * lastJwtKey and lastLicense are written by checkInstance and getAllInstanceDetails and copied
 * into every InstanceDetails built afterwards, so results depend on the order of calls on one
 * object. init runs the DbSchema check.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.draroto.atlassian.jirastruct.User;
import com.draroto.jdbc.JdbcConnection;
import com.draroto.jdbc.JdbcConnection.JdbcPreparedStatement;
import com.draroto.jdbc.JdbcConnection.JdbcStatement;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;
import com.draroto.lib.WebUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/** Handles the Atlassian plugin instances and their users.
 * <ul>
 * <li>It records the instance in the database at install time</li>
 * <li>It decrypts the shared secret from the database</li>
 * <li>It checks the JWT of incoming requests against the instance</li>
 * </ul>
 */
public class AtlassianPlugin {
    /**
     * Raw JWT string from the latest checkInstance call, copied into each InstanceDetails by
     * getInstanceDetails; it starts as "?" and getAllInstanceDetails sets it to "/" before
     * building its list.
     */
    private String lastJwtKey = "?";
    /**
     * Encrypts the shared secret on install and decrypts it on lookup; only the public
     * constructors create it.
     */
    public Security security;

    /**
     * Label used in mail subjects and as the sender name for Mail.send2ndThread.
     */
    private final String projectLabel;
    /**
     * Sender address passed to Mail.send2ndThread for the install notifications.
     */
    private final String projectMail;
    /**
     * When true, checkInstance logs the lic request parameter after a successful token check.
     */
    private final boolean licensed;
    /**
     * Value of the lic parameter from the latest successful checkInstance; it stays null until
     * then and is copied into each InstanceDetails.
     */
    private String lastLicense;
    
    /**
     * Sets empty label and mail and does not create a Security object, so it is usable only from
     * inside this class.
     */
    private AtlassianPlugin() {
        projectLabel = "";
        projectMail = "";
        licensed = false;
    }
    
    /**
     * Runs the DbSchema check on the given connection; any exception is only logged, so the caller
     * continues even when the schema check fails.
     */
    public void init(JdbcConnection conn) {
        DbSchema updater = new DbSchema();
        try {
            updater.check(conn);
        }catch(Exception e) {
            LoggerConfig.getLogger().error("Error ({}) while checking DB schema", e.getMessage());
        }
    }
    
    /** Constructor
     * 
     * @param projectMail sender e-mail address
     * @param projectLabel project label shown in mails
     */
    public AtlassianPlugin(String projectMail, String projectLabel) {
        this.projectLabel = projectLabel;
        this.projectMail = projectMail;
        licensed = false;
        security = new Security();
    }

    /** Constructor to check the licensing
     * 
     * @param projectMail sender e-mail address
     * @param projectLabel project label shown in mails
     * @param licensed should the license be logged
     */
    public AtlassianPlugin(String projectMail, String projectLabel, boolean licensed) {
        this.projectLabel = projectLabel;
        this.projectMail = projectMail;
        this.licensed = licensed;
        security = new Security();
    }


    /**
     * Thrown for SQL failures; the original SQLException is not kept as the cause, only an
     * optional message.
     */
    public static class AtlassianPluginDBException extends Exception {
        AtlassianPluginDBException() {}
        AtlassianPluginDBException(String m) {
            super(m);
        }
    }
    
    /**
     * Thrown when reading the request body fails.
     */
    public static class AtlassianPluginIOException extends Exception {
    }
    
    /**
     * Thrown when no plugin_instance row matches the client key, base URL or ID being looked up.
     */
    public static class AtlassianPluginUnknownInstanceException extends Exception {
    }

    /**
     * Single failure type that checkInstance uses for bad-format, fraudulent or too-old tokens and
     * for database errors during the check.
     */
    public static class AtlassianPluginJwtException extends Exception {
    }

    /**
     * Extends the IO exception, so a caller that catches AtlassianPluginIOException also receives
     * JSON payload failures.
     */
    public static class AtlassianPluginJsonSyntaxException extends AtlassianPluginIOException {
    }

    /**
     * Thrown by installInstance when an installation is refused; as a subclass of the DB
     * exception, handlers for database errors catch refusals as well.
     */
    public static class AtlassianPluginTestInstanceException extends AtlassianPluginDBException {
        AtlassianPluginTestInstanceException() {
            super("Refusing installation to the automated tests jira-dev.com");
        }
    }

    /** Receives the JSON at installation time */
    class InstallPayload {
        /**
         * Gson fills these fields by matching JSON keys to field names; keys absent from the
         * payload leave the field null.
         */
        String key;
        String clientKey;
        String publicKey;
        String sharedSecret;
        String serverVersion;
        String pluginsVersion;
        String baseUrl;
        String productType;
        String description;
        String eventType;
    }

    /** Find the instance for a client key
     * @param conn database connection
     * @param clientKey actual customer key
     * @return actual instance static ID
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginDBException DB error
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginUnknownInstanceException unknown instance
     */
    public int getInstance(JdbcConnection conn, String clientKey) throws AtlassianPluginDBException, AtlassianPluginUnknownInstanceException {
        // Runs one lookup by pi_client_key and returns the first matching pi_id; no row gives the
        // unknown-instance exception and any SQLException becomes a DB exception without a
        // message.
        try {
            JdbcPreparedStatement get = conn.prepareStatement("SELECT pi_id FROM plugin_instance WHERE pi_client_key=?");
            get.setString(1, clientKey);
            ResultSet rs = get.executeQuery();
            if(!rs.next()) throw new AtlassianPluginUnknownInstanceException();
            return rs.getInt(1);
        }catch(SQLException e) {
            throw new AtlassianPluginDBException();
        }
    }

    /**
     * Same lookup keyed on pi_base_url, using exact string equality, so a base URL stored with a
     * trailing slash does not match one without it.
     */
    public int getInstanceFromUrl(JdbcConnection conn, String url) throws AtlassianPluginDBException, AtlassianPluginUnknownInstanceException {
        try {
            JdbcPreparedStatement get = conn.prepareStatement("SELECT pi_id FROM plugin_instance WHERE pi_base_url=?");
            get.setString(1, url);
            ResultSet rs = get.executeQuery();
            if(!rs.next()) throw new AtlassianPluginUnknownInstanceException();
            return rs.getInt(1);
        }catch(SQLException e) {
            throw new AtlassianPluginDBException();
        }
    }

    /**
     * Read once at class load from the system property draroto.backoffice.url, with a built-in
     * default when the property is unset.
     */
    private static final String BACKOFFICE_URL = System.getProperty("draroto.backoffice.url", "https://backoffice.example");

    /**
     * Shape of the back-office JSON answer, filled by Gson; only event and timestamp are checked
     * by getUninstallInfo.
     */
    public static class MonitorAnswer {
        public String id;
        public String instance;
        public String timestamp;
        public String event;
    }

    /** Ask status from the back-office, to know when an instance uninstalled the plugin
     * @param instance JIRA base URL
     * @return the uninstall info, or null if unknown
     */
    public static MonitorAnswer getUninstallInfo(String instance) {
        try {
            URL u = new URL(BACKOFFICE_URL + "/status/monitor?instance="+instance.replace("https://",""));
            String res = WebUtil.getTextFromWeb(u);
            Gson gson = new Gson();
            MonitorAnswer ma = gson.fromJson(res, MonitorAnswer.class);
            // An answer without an event or a timestamp is treated the same as no answer at all.
            if((ma.event==null) || (ma.timestamp==null)) return null;
            return ma;
        }catch(Exception ignore) {
            return null;
        }
    }

    
    /**
     * Returns security.decrypt's result directly, so a decryption failure reaches the caller,
     * unlike getInstanceDetails, which replaces it with "?".
     */
    public String getSharedSecret(JdbcConnection conn, int instanceId) throws AtlassianPluginDBException, AtlassianPluginUnknownInstanceException {
        try {
            JdbcPreparedStatement get = conn.prepareStatement("SELECT pi_shared_secret_enc FROM plugin_instance WHERE pi_id=?");
            get.setInt(1, instanceId);
            ResultSet rs = get.executeQuery();
            if(!rs.next()) throw new AtlassianPluginUnknownInstanceException();
            return security.decrypt(rs.getString(1));
        }catch(SQLException e) {
            throw new AtlassianPluginDBException();
        }
    }

    /** At installation time
     * 
     * @param conn database connection
     * @param request HTTP request
     * @param userKeyInstaller the Atlassian user key of the installer
     * @param sendSupport should we send the support mail
     * @param addOnKey JIRA key
     * @param addOnVisibleName visible name
     * @param emailFile email HTML file
     * @return static instance ID
     * @throws AtlassianPlugin.AtlassianPluginDBException DB error
     * @throws AtlassianPlugin.AtlassianPluginIOException IO error
     * @throws AtlassianPlugin.AtlassianPluginJsonSyntaxException Json error
     */
    public int installInstance(JdbcConnection conn, HttpServletRequest request, String userKeyInstaller, boolean sendSupport, String addOnKey, String addOnVisibleName, String emailFile) throws AtlassianPluginDBException, AtlassianPluginIOException, AtlassianPluginJsonSyntaxException {
        // Reads and parses the body, filters the source, then resolves the instance row in three
        // steps: match by client key, else by base URL, else insert; each path that accepts the
        // install returns the pi_id of the row it touched.
        try {
            // The two notification recipient lists are kept in parallel order: the address at
            // index i belongs to the name at index i.
            ArrayList<String> toMail = new ArrayList<>();
            toMail.add("alice@vendor.example");
            toMail.add("bob@vendor.example");
            ArrayList<String> toPerson = new ArrayList<>();
            toPerson.add("Alice Martin");
            toPerson.add("Bob Durand");

            StringBuilder jb = new StringBuilder();
            BufferedReader reader = request.getReader();
            String line;
            // Lines are concatenated without separators, which leaves JSON intact because line
            // breaks there are only whitespace.
            while ((line = reader.readLine()) != null) 
                jb.append(line);
            Gson gson = new Gson();
            String payloadString = jb.toString();
            InstallPayload payload = gson.fromJson(payloadString, InstallPayload.class);
            // Gson returns null for an empty body, which is reported as a JSON syntax error
            // instead of failing later on a field access.
            if(payload == null)
                throw new AtlassianPluginJsonSyntaxException();

            // Our own proxy appends the caller's address last; the addresses before it come from the caller
            String ipAddress = request.getHeader("X-Forwarded-For");
            ipAddress = ipAddress == null ? request.getRemoteAddr() : StringUtils.substringAfterLast("," + ipAddress, ",").trim();

            LoggerConfig.getLogger().info("AtlassianPlugin install from {}", ipAddress);
            LoggerConfig.getLogger().info("  .. clientKey   : {}", payload.clientKey);
            LoggerConfig.getLogger().info("  .. baseUrl     : {}", payload.baseUrl);
            LoggerConfig.getLogger().info("  .. sharedSecret: {}", StringUtils.isNotEmpty(payload.sharedSecret) ? "(set)" : "(empty)");
            LoggerConfig.getLogger().info("  .. description : {}", payload.description);
            LoggerConfig.getLogger().info("  .. publicKey   : {}", payload.publicKey);
            // Host suffixes accepted for the base URL, compared with endsWith against the host
            // part only.
            String[] allowedBaseUrls = {".atlassian.net", ".jira.com" };
            // Prefixes compared with startsWith against the chosen source address string.
            String[] allowedIps = {"104.192.136.", "104.192.137.", "104.192.138.", "104.192.139.", "104.192.140.", "104.192.141.", "104.192.142.", "104.192.143.", "165.254.226.", "165.254.227.", "165.254.228."};
            boolean ok = false;
            String refuseMessage = "";
            String baseUrl = payload.baseUrl;
            // Only https base URLs can pass; any other scheme keeps ok false and records its own
            // refusal reason.
            if(baseUrl.startsWith("https://")) {
                refuseMessage = "REFUSING installation to this instance. URL " + baseUrl + " is not whitelisted";
                String firstPartBaseUrl = baseUrl.substring("https://".length());
                if(firstPartBaseUrl.contains("/"))
                    firstPartBaseUrl = StringUtil.before(firstPartBaseUrl, "/");

                for(String allowedBaseUrl: allowedBaseUrls) {
                    if(firstPartBaseUrl.endsWith(allowedBaseUrl))
                        ok = true;           
                }
            }else {
                refuseMessage = "Base URL (" + baseUrl + ") doesn't start with https://";
            }
            // The IP check runs only after the URL check passed, so refuseMessage keeps the URL
            // reason when that check failed and is replaced only when the IP is rejected.
            if(ok) {
                ok = false;
                for(String allowedIp: allowedIps) {
                    if(ipAddress.startsWith(allowedIp))
                        ok = true;           
                }
                if(! ok)
                    refuseMessage = "REFUSING installation to this instance. IP source " + ipAddress + " is not whitelisted";
            }

            // debugging purpose :-) only where the setting draroto.debug.url names that base URL
            if(payload.baseUrl.equals(System.getProperty("draroto.debug.url")))
                ok = true;

            // Disallowing installation on instances that aren't whitelisted
            if(!ok) {
                Mail.send2ndThread(projectMail, projectLabel, toMail, toPerson, projectLabel + ": new client",
                        "Hello Alice and Bob !\r\n" +
                        "We REFUSED AN INSTALLATION!\r\n" +
                        "baseUrl: " + payload.baseUrl + "\r\n" +
                        "reason: " + refuseMessage + "\r\n" ,
                        "<html><body>" +
                        "Hello <b>Alice and Bob</b> !<br />We REFUSED AN INSTALLATION!\r\n" +
                        "<li>baseUrl: " + payload.baseUrl + "</li></ul>" +
                        "<p>Refuse message: <b>"+refuseMessage+"</b></p>" +
                        "</body></html>"
                    );
                LoggerConfig.getLogger().error("Mail sent to Alice and Bob ({})", refuseMessage);
                if(sendSupport) {
                    // The support mailer is given the installer key, add-on key, base URL, shared
                    // secret, visible name and mail template file.
                    SupportMailer support = new SupportMailer(LoggerConfig.getLogger(), userKeyInstaller, addOnKey, payload.baseUrl, payload.sharedSecret, addOnVisibleName, emailFile );
                    support.sendMail2ndThread();
                }
                throw new AtlassianPluginTestInstanceException();
            }

            // Assigned by exactly one of the three lookup-or-insert paths below before the final
            // return.
            int instanceId;
            try {
                instanceId = getInstance(conn, payload.clientKey);
                // Known customer, update
                JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_plugins_version=?, pi_product_type=?, pi_base_url=?,  pi_last_contact={fn NOW()}, pi_uninstalled_at=NULL WHERE pi_id=?");
                update.setString(1, payload.pluginsVersion);
                update.setString(2, payload.productType);
                update.setString(3, payload.baseUrl);
                update.setInt(4, instanceId);
                update.executeUpdate();

                // An empty or missing secret in the payload leaves the stored encrypted secret
                // untouched.
                if(StringUtils.isNotEmpty(payload.sharedSecret)) {
                    // Keep DB storage up-to-date with the shared secret
                    update = conn.prepareStatement("UPDATE plugin_instance SET pi_shared_secret_enc=? WHERE pi_id=?");
                    update.setString(1, security.encrypt(payload.sharedSecret));
                    update.setInt(2, instanceId);
                    update.executeUpdate();
                    LoggerConfig.getLogger().info("AtlassianPlugin - updated JIRA information about existing instance {} ({})", instanceId, payload.baseUrl);
                }
                // Returns early, so the mail block further down is never reached for a known
                // client key.
                return instanceId;
            }catch(AtlassianPluginUnknownInstanceException e) {
                LoggerConfig.getLogger().info("We don't know a customer with key {} yet", payload.clientKey);

                // A base-URL match with an unknown client key means the same site reinstalled
                // under a new key; the row is kept and its client key is replaced.
                try {
                    // Check if the URL exists in the database, because if it's the case, it means that the client key has changed
                    instanceId = getInstanceFromUrl(conn, payload.baseUrl);
                    // Known customer, update
                    JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_plugins_version=?, pi_product_type=?, pi_client_key=?,  pi_last_contact={fn NOW()}, pi_uninstalled_at=NULL WHERE pi_id=?");
                    update.setString(1, payload.pluginsVersion);
                    update.setString(2, payload.productType);
                    update.setString(3, payload.clientKey);
                    update.setInt(4, instanceId);
                    update.executeUpdate();

                    if(StringUtils.isNotEmpty(payload.sharedSecret)) {
                        // Keep DB storage up-to-date with the shared secret
                        update = conn.prepareStatement("UPDATE plugin_instance SET pi_shared_secret_enc=? WHERE pi_id=?");
                        update.setString(1, security.encrypt(payload.sharedSecret));
                        update.setInt(2, instanceId);
                        update.executeUpdate();
                        LoggerConfig.getLogger().info("AtlassianPlugin - updated JIRA information about existing instance {} ({})", instanceId, payload.baseUrl);
                    }
                }catch(AtlassianPluginUnknownInstanceException again) {
                    LoggerConfig.getLogger().info("We don't know a customer with URL {} yet", payload.baseUrl);
                    // New row: installed and last-contact times are set to now, and the installer
                    // key is stored as admin user. RETURNING pi_id gives the generated ID in the
                    // same statement.
                    JdbcPreparedStatement create = conn.prepareStatement("INSERT INTO plugin_instance (pi_client_key, pi_shared_secret_enc, pi_plugins_version, pi_product_type, pi_base_url, pi_installed_at, pi_last_contact, pi_admin_user) VALUES (?,?,?,?,?,{fn NOW()},{fn NOW()},?) RETURNING pi_id");
                    create.setString(1, payload.clientKey);
                    // Here the secret is encrypted and stored even when the payload gives none,
                    // unlike the update paths, which skip an empty secret.
                    create.setString(2, security.encrypt(payload.sharedSecret));
                    create.setString(3, payload.pluginsVersion);
                    create.setString(4, payload.productType);
                    create.setString(5, payload.baseUrl);
                    create.setString(6, userKeyInstaller);
                    ResultSet rs = create.executeQuery();
                    // An insert that returns no row is reported as a DB failure instead of
                    // returning an undefined ID.
                    if(!rs.next()) throw new AtlassianPluginDBException();
                    instanceId = rs.getInt(1);
                    LoggerConfig.getLogger().info("AtlassianPlugin - recorded JIRA information about new instance ({}). New ID={}",
                            payload.baseUrl, instanceId);
                    // Installs with this exact literal base URL are recorded but trigger neither
                    // the notification mail nor the support mail.
                    if(! payload.baseUrl.equals("http://dummy.net/jira")) {
                        Mail.send2ndThread(projectMail, projectLabel, toMail, toPerson, projectLabel + ": new client",
                                "Hello Alice and Bob !\r\n" +
                                "We have a new customer!\r\n" +
                                "<ul><li>Instance: " + instanceId + "\r\n" +
                                "<li>baseUrl: " + payload.baseUrl + "\r\n",
                                "<html><body>" +
                                "Hello <b>Alice and Bob</b> !<br />We have a new customer!<ul><li>Instance: " + instanceId + "</li>" +
                                "<li>baseUrl: " + payload.baseUrl + "</li></ul>" +
                                "</body></html>"
                            );
                        LoggerConfig.getLogger().info("Mail sent to Alice and Bob");

                        if(sendSupport) {
                            SupportMailer support = new SupportMailer(LoggerConfig.getLogger(), userKeyInstaller, addOnKey, payload.baseUrl, payload.sharedSecret, addOnVisibleName, emailFile );
                            support.sendMail2ndThread();
                        }
                    }
                }
            }
            // Reached only by the base-URL match and the insert paths, since the client-key path
            // already returned.
            return instanceId;
        }catch(SQLException e) {
            LoggerConfig.getLogger().error("SQL Exception: {}", e.getMessage());
            throw new AtlassianPluginDBException();
        }catch(IOException e) {
            LoggerConfig.getLogger().error("IO Exception: {}", e.getMessage());
            throw new AtlassianPluginIOException();
        }
    }

    /** At uninstallation
     * @param conn database connection
     * @param request from Jira
     * @return instance static ID
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginDBException database exc
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginIOException IO exc
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginUnknownInstanceException unknown instance
     */
    public int unInstallInstance(JdbcConnection conn, HttpServletRequest request) throws AtlassianPluginDBException, AtlassianPluginIOException, AtlassianPluginUnknownInstanceException {
        // Marks the instance as uninstalled by stamping pi_uninstalled_at; the row and its secret
        // stay in place, so a later install or enable can reuse them. An unknown client key
        // propagates as the unknown-instance exception.
        try {
            StringBuffer jb = new StringBuffer();
            String line = null;
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) 
                jb.append(line);
            Gson gson = new Gson();
            String payloadString = jb.toString();
            // The regex masks the secret before logging: a fragment "sharedSecret" : "abc" is
            // logged as "sharedSecret":"(hidden)"; the rest of the payload is logged as received.
            LoggerConfig.getLogger().info("AtlassianPlugin payload={}", payloadString.replaceAll("\"sharedSecret\"\\s*:\\s*\"[^\"]*\"", "\"sharedSecret\":\"(hidden)\""));
            InstallPayload payload = gson.fromJson(payloadString, InstallPayload.class);
            LoggerConfig.getLogger().info("AtlassianPlugin UNinstall");
            LoggerConfig.getLogger().info("  .. clientKey: {}", payload.clientKey);
            LoggerConfig.getLogger().info("  .. baseUrl  : {}", payload.baseUrl);

            // The instance is looked up by client key only; the base URL in the payload is only
            // logged.
            int instanceId = getInstance(conn, payload.clientKey);
            JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_uninstalled_at = {fn NOW()} WHERE pi_id=?");
            update.setInt(1, instanceId);
            update.executeUpdate();      
            LoggerConfig.getLogger().info("AtlassianPlugin - Set instance {} (id: {}) uninstalled flag", payload.baseUrl, instanceId);
            return instanceId;
        }catch(SQLException e) {
            throw new AtlassianPluginDBException();
        }catch(IOException e) {
            throw new AtlassianPluginIOException();
        }
    }
    
    /** At reactivation
     * @param conn database connection
     * @param request from Jira
     * @return instance static ID
     */
    public int enableInstance(JdbcConnection conn, HttpServletRequest request) throws AtlassianPluginDBException, AtlassianPluginIOException, AtlassianPluginUnknownInstanceException {
        // Reactivation clears pi_uninstalled_at and stores the payload's plugins version; the
        // shared secret and base URL are not changed here.
        try {
            StringBuffer jb = new StringBuffer();
            String line = null;
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) 
                jb.append(line);
            Gson gson = new Gson();
            String payloadString = jb.toString();
            LoggerConfig.getLogger().info("AtlassianPlugin payload={}", payloadString.replaceAll("\"sharedSecret\"\\s*:\\s*\"[^\"]*\"", "\"sharedSecret\":\"(hidden)\""));
            InstallPayload payload = gson.fromJson(payloadString, InstallPayload.class);
            LoggerConfig.getLogger().info("AtlassianPlugin Enable");
            LoggerConfig.getLogger().info("  .. clientKey: {}", payload.clientKey);
            LoggerConfig.getLogger().info("  .. baseUrl  : {}", payload.baseUrl);

            int instanceId = getInstance(conn, payload.clientKey);
            JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_uninstalled_at = NULL, pi_plugins_version=? WHERE pi_id=?");
            update.setString(1, payload.pluginsVersion);
            update.setInt(2, instanceId);
            update.executeUpdate();      
            LoggerConfig.getLogger().info("AtlassianPlugin - Set instance {} (id: {}) reenable (nulled the uninstall)", payload.baseUrl, instanceId);
            return instanceId;
        }catch(SQLException e) {
            throw new AtlassianPluginDBException();
        }catch(IOException e) {
            throw new AtlassianPluginIOException();
        }
    }
    
    /** At validation
     * @param request HTTP request
     * @return the JsonWebToken
     */
    private String getJwtFromRequest(HttpServletRequest request) {
        // The jwt query parameter takes precedence over the header; the header must start with
        // "JWT " in exactly that case, and substring(4) drops that prefix, so "JWT abc.def.ghi"
        // yields "abc.def.ghi". Otherwise it returns null.
        String jwtKey = request.getParameter("jwt");
        if(jwtKey != null) {
            return jwtKey;
        }
        
        String authorization = request.getHeader("authorization");
        if((!StringUtils.isEmpty(authorization)) && (authorization.startsWith("JWT ")) ){
            return authorization.substring(4);
        }
        
        return null;
    }

    /** At validation
     * @param conn database connection
     * @param request HTTP request
     * @return instance static ID
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginJwtException Authentication error
     * @throws com.draroto.atlassian.AtlassianPlugin.AtlassianPluginUnknownInstanceException Unknown instance
     */
    public int checkInstance(JdbcConnection conn, HttpServletRequest request) throws AtlassianPluginJwtException, AtlassianPluginUnknownInstanceException {
        // Steps: extract the token, read its instance claim, look up the row by that value as
        // client key, load and decrypt the secret, verify the token, then record the license
        // parameter and refresh pi_last_contact. Only a fully verified request updates the
        // database.
        try {
            String jwtKey = getJwtFromRequest(request);

            if(jwtKey == null) {
                LoggerConfig.getLogger().error("jwt parameter is null");
                throw new Jwt.JwtWrongFormatException();
            }
            
            // Stored before any verification, so lastJwtKey also holds tokens that later fail the
            // check.
            lastJwtKey = jwtKey;
            Jwt jwt = new Jwt(jwtKey);
            // The claim value is used as the client key, so it must equal the pi_client_key stored
            // at install time.
            String jiraInstance = jwt.getClaimInstance();
            int instanceId = getInstance(conn, jiraInstance);
            InstanceDetails instanceDetails = getInstanceDetails(conn, instanceId);
            String sharedSecret = instanceDetails.getSharedSecret();
            // "?" is the marker getInstanceDetails sets when decryption fails; it is checked here
            // so the token is never verified against that placeholder.
            if(sharedSecret.equals("?"))
                throw new AtlassianPluginDBException("Unable to decrypt the shared secret");
            jwt.checkToken(sharedSecret);
            // Recorded only after the token check passes; a request without lic sets lastLicense
            // to null.
            lastLicense = request.getParameter("lic");
            if(licensed)
                LoggerConfig.getLogger().info("Licensing: {}", lastLicense);
                
            JdbcPreparedStatement update = conn.prepareStatement("UPDATE plugin_instance SET pi_last_contact={fn NOW()} WHERE pi_id=?");
            update.setInt(1,instanceId);
            update.executeUpdate();
            LoggerConfig.getLogger().info("Plugin - found instance {} - {}", instanceId, instanceDetails.getBaseUrl().replace("https://",""));
            return instanceId;
        }catch(Jwt.JwtWrongFormatException ex) {
            LoggerConfig.getLogger().info("Plugin - Wrong Format");
            throw new AtlassianPlugin.AtlassianPluginJwtException();
        }catch(AtlassianPlugin.AtlassianPluginDBException ex) {
            LoggerConfig.getLogger().info("Plugin - DB Exception");
            throw new AtlassianPlugin.AtlassianPluginJwtException();
        }catch(Jwt.JwtFraudulentException ex) {
            LoggerConfig.getLogger().info("Plugin - Fraudulent JWT");
            throw new AtlassianPlugin.AtlassianPluginJwtException();
        }catch(Jwt.JwtTooOldException ex) {
            LoggerConfig.getLogger().info("Plugin - Tool old JWT");
            throw new AtlassianPlugin.AtlassianPluginJwtException();
        }catch(SQLException ex) {
            LoggerConfig.getLogger().info("Plugin - SQL Exception");
            throw new AtlassianPluginUnknownInstanceException();
        }
    }

    /** Return an empty instance object (for debugging purpose) */
    public static InstanceDetails getEmptyInstanceForDebugging() {
        // Returns a freshly constructed InstanceDetails with none of the database fields filled
        // in.
        return new InstanceDetails();
    }

    /** Read the details of one instance from the database
     * @param conn database connection
     * @param instanceId the instance ID
     * @return instance details
     * @throws SQLException DB exc
     */
    public InstanceDetails getInstanceDetails(JdbcConnection conn, int instanceId) throws SQLException {
        // Copies one plugin_instance row into an InstanceDetails; a missing row throws
        // SQLException. lastJwtKey and lastLicense come from this object's state, not from the
        // database.
        InstanceDetails instanceDetails = new InstanceDetails();
        JdbcPreparedStatement get = conn.prepareStatement("SELECT * FROM plugin_instance WHERE pi_id=?");
        get.setInt(1, instanceId);
        ResultSet rs = get.executeQuery();
        if(!rs.next()) throw new SQLException("Can't find this instance");
        instanceDetails.dbId = instanceId;
        instanceDetails.clientKey = rs.getString("pi_client_key");
        instanceDetails.pluginsVersion = rs.getString("pi_plugins_version");
        instanceDetails.baseUrl = rs.getString("pi_base_url");
        instanceDetails.productType = rs.getString("pi_product_type");
        instanceDetails.installedAt = rs.getTimestamp("pi_installed_at");
        instanceDetails.unInstalledAt = rs.getTimestamp("pi_uninstalled_at");
        instanceDetails.lastContact = rs.getTimestamp("pi_last_contact");
        instanceDetails.lastJwtKey = lastJwtKey;
        try {
            // Any decryption failure is replaced by "?", which checkInstance then rejects.
            instanceDetails.sharedSecret = security.decrypt(rs.getString("pi_shared_secret_enc"));
        }catch(Exception e) {
            instanceDetails.sharedSecret = "?";
        }
        try {
            instanceDetails.adminUser = rs.getString("pi_admin_user");
            // Ensures a SQL NULL becomes Java null; any error reading the column also gives null.
            if(rs.wasNull())
                instanceDetails.adminUser = null;
        }catch(Exception e) {
            instanceDetails.adminUser = null;
        }
        instanceDetails.customerMessage = rs.getString("pi_customer_message");
        // getInt returns 0 for a SQL NULL, so unset counters and flags read as 0.
        instanceDetails.messageCounter = rs.getInt("pi_message_counter");
        instanceDetails.banned = rs.getInt("pi_banned");
        instanceDetails.lastLicense = lastLicense;
        String sen = rs.getString("pi_sen");
        // wasNull applies to pi_sen, the column read just before, so setSen is called only for a
        // non-null SEN.
        if(! rs.wasNull())
            instanceDetails.setSen(sen);
        instanceDetails.setPaying(rs.getInt("pi_paying"));
        instanceDetails.setBypassLicense(rs.getInt("pi_bypass_license"));
        return instanceDetails;
    }
    
    /** Return all instance details from the PLUGIN_INSTANCE table
     * @param conn database connection
     * @return all instances
     * @throws SQLException DB style
     */
    public ArrayList<InstanceDetails> getAllInstanceDetails(JdbcConnection conn) throws SQLException {
        // Lists IDs in ascending order and then loads each row with its own getInstanceDetails
        // query.
        ArrayList<InstanceDetails> list = new ArrayList<>();
        JdbcStatement statement = conn.createStatement();
        ResultSet rs = statement.executeQuery("SELECT pi_id FROM plugin_instance ORDER BY pi_id");
        // Set before loading, so every returned InstanceDetails carries "/" as its lastJwtKey, and
        // later lookups on this object do too until checkInstance runs again.
        lastJwtKey = "/";
        while(rs.next()) {
            int instanceId = rs.getInt(1);
            InstanceDetails details = getInstanceDetails(conn, instanceId);
            list.add(details);
        }
        return list;
    }
 
    /** Decrement the message counter, never below 0
     * @param conn database connection
     * @param instanceId instance ID
     * @throws SQLException DB exception
     */
    public void decrementMessageCounter(JdbcConnection conn, int instanceId) throws SQLException {
        // The pi_message_counter > 0 condition keeps the counter from going negative: 1 becomes 0,
        // and a later call at 0 matches no row and changes nothing. An unknown ID is also a no-op.
        JdbcPreparedStatement get = conn.prepareStatement("UPDATE plugin_instance SET pi_message_counter = pi_message_counter-1 WHERE pi_id=? AND pi_message_counter > 0");
        get.setInt(1, instanceId);
        get.executeUpdate();
    }
    
    /** Return the license info
     * @param conn database connection
     * @param instanceId instance ID
     * @param addOn JIRA add-on key
     * @return license JSON
     */
    public String getLicenseJson(JdbcConnection conn, int instanceId, String addOn) {
        // Returns the license JSON from the instance's Jira, or an error JSON string instead of
        // throwing: a 404 reply gives {"error": 404}, and client or SQL failures give a string
        // error value.
        try {
            LoggerConfig.getLogger().info("Getting license info for instance {}", instanceId);
            InstanceDetails details = getInstanceDetails(conn, instanceId);
            JiraBackendClient client = new JiraBackendClient(addOn);
            String res = client.getMiscRest(details, "/rest/atlassian-connect/latest/license", null);
            if(client.lastStatus != 200) {
                LoggerConfig.getLogger().error("Status: {}|{}", client.lastStatus, client.lastStatusMessage);
                return "{\"error\": " + client.lastStatus + "}";
            }
            LoggerConfig.getLogger().info("Out {}", res);
            return res;
        }catch(JiraBackendClient.JiraBackendClientException ex) {
            LoggerConfig.getLogger().error("Client exception", ex);
            return "{\"error\": \"client exc\"}";
        }catch(SQLException ex) {
            LoggerConfig.getLogger().error("SQL exception", ex);
            return "{\"error\": \"SQL exc\"}";
        }
    }
    
    
    /** Store the JIRA users in PLUGIN_USER (ignoring insert errors)
     * @param conn database connection
     * @param instanceId instance ID
     * @param userList user list (username, e-mail, name)
     * @param logErrors do we need to log the errors ?
     */
    public void recordUsers(JdbcConnection conn, int instanceId, ArrayList<String[]> userList, boolean logErrors)  {
        // Holds the username being processed so both error logs can name it; "/" means the failure
        // happened before the first user.
        String userName = "/";
        try {
            JdbcPreparedStatement ps = conn.prepareStatement("INSERT INTO plugin_user (pu_username, pu_email, pu_name, pu_admin, pu_instance_id)  VALUES (?,?,?,?,?)");
            // Parameter 5 is set once and reused for every row, since only parameters 1 to 4
            // change per user.
            ps.setInt(5, instanceId);
            for(String[] user: userList) {
                // Each entry is read as username, e-mail, name at indexes 0, 1 and 2.
                userName = user[0];
                String email = user[1];
                String name = user[2];
                int admin = 0;
                // A name such as "Team Lead [Administrator]" is stored as "Team Lead" with
                // pu_admin 1; names without the marker get 0.
                if(name.contains("[Administrator]")) {
                    admin = 1;
                    name = name.replace("[Administrator]", "").trim();
                }
                ps.setString(1, userName);
                ps.setString(2, email);
                ps.setString(3, name);
                ps.setInt(4, admin);
                // A failing insert for one user is swallowed so the remaining users are still
                // attempted.
                try {
                    ps.executeUpdate();
                }catch(java.sql.SQLException ex) {
                    if(logErrors)
                        LoggerConfig.getLogger().error("Unable to add this user: {} - {}", userName, ex.getMessage());
                }
            }
        }catch(Exception ex) {
            if(logErrors)
                LoggerConfig.getLogger().error("Unable to add this user: {} - {}", userName, ex.getMessage());
        }
    }
    /**
     * Same as the four-argument form with error logging turned off.
     */
    public void recordUsers(JdbcConnection conn, int instanceId, ArrayList<String[]> userList)  {
        recordUsers(conn, instanceId, userList, false);
    }



    /** Verifies that this JIRA user exists in the database or add it
     * @param conn database connection
     * @param instanceId instance ID
     * @param isAdmin boolean that states if the user is admin
     * @param jiraUserKey user key
     * @return static ID of the user
     * @throws SQLException DB exc
     */
    public int checkAddUser(JdbcConnection conn, int instanceId, boolean isAdmin, String jiraUserKey) throws SQLException {
        // An empty or null key returns -1 without touching the database.
        if(StringUtils.isEmpty(jiraUserKey)) return -1;
        
        // checks that the user is inserted
        JdbcPreparedStatement ps = conn.prepareStatement("SELECT pu_id FROM plugin_user WHERE pu_username=? AND pu_instance_id=?");
        ps.setString(1, jiraUserKey);
        ps.setInt(2, instanceId);
        ResultSet rs = ps.executeQuery();
        // An existing user keeps its stored admin flag; isAdmin is used only when inserting.
        if(rs.next())
            return rs.getInt(1);
        
        // Unknown user, insert it
        ps = conn.prepareStatement("INSERT INTO plugin_user (pu_instance_id, pu_username, pu_email, pu_name, pu_admin) VALUES (?,?,NULL,NULL,?) RETURNING pu_id");
        ps.setInt(1, instanceId);
        ps.setString(2, jiraUserKey);
        ps.setInt(3, isAdmin? 1: 0);
        rs = ps.executeQuery();
        // An insert that returns no generated ID is raised as an SQLException.
        if(!rs.next())
            throw new SQLException("Can't add the record in plugin_user table");
        LoggerConfig.getLogger().info("Added plugin_user {} for instance {}", jiraUserKey, instanceId);
        
        return rs.getInt(1);
    }
    
    /** Fill in the e-mail and name of the users whose e-mail is still missing, asking JIRA
     * @param conn database connection
     * @param details instance details
     * @param client already opened JiraBackendClient
     */
    public void resolveMissingEmails(JdbcConnection conn, InstanceDetails details, JiraBackendClient client) {
        // Scans this instance's users whose pu_email is NULL and asks Jira for each; the row is
        // updated only when Jira returns an e-mail, so users without one remain NULL and are asked
        // again on the next call.
        try {
            JdbcPreparedStatement psSet = conn.prepareStatement("UPDATE plugin_user SET pu_email=?, pu_name=? WHERE pu_id=?");
            JdbcPreparedStatement ps = conn.prepareStatement("SELECT * FROM plugin_user WHERE pu_instance_id=? AND pu_email IS NULL");
        
            ps.setInt(1, details.dbId);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                // retrieve the user details from JIRA and store the mail if known
                String userKey = rs.getString("pu_username");
                // A client failure for one user is logged and the scan moves on to the next user.
                try {
                    User userDetails = client.getUserDetails(details, userKey);
                    if(userDetails.getEmailAddress() != null) {
                        String email = userDetails.getEmailAddress();
                        String displayName = userDetails.getDisplayName();
                        psSet.setString(1, email);
                        psSet.setString(2, displayName);
                        psSet.setInt(3, rs.getInt("pu_id"));
                        psSet.executeUpdate();
                        LoggerConfig.getLogger().info("Set email {} and username {} for user {}", email, displayName, userKey);
                    }
                }catch(JiraBackendClient.JiraBackendClientException ex) {
                    LoggerConfig.getLogger().error("Unable to retrieve more info for {}", userKey, ex);
                }
            }
        }catch(Exception ex) {
            LoggerConfig.getLogger().error("Can't resolve missing emails", ex);
        }
    }

    /** Return all users.
     * 
     * @param conn database connection
     * @param instanceId instance ID
     * @return user list for the instance
     * @throws SQLException DB exception
     */
    public ArrayList<String[]> getAllUsers(JdbcConnection conn, int instanceId) throws SQLException {
        // Returns username, e-mail and name per user ordered by username; e-mail and name may be
        // null for users added by checkAddUser, and the admin flag is not included.
        ArrayList<String[]> listUsers = new ArrayList<>();
        JdbcPreparedStatement ps = conn.prepareStatement("SELECT * FROM plugin_user WHERE pu_instance_id=? ORDER BY pu_username");
        ps.setInt(1, instanceId);
        ResultSet rs = ps.executeQuery();
        while(rs.next()) {
            String[] thisUser = { rs.getString("pu_username"), rs.getString("pu_email"), rs.getString("pu_name") };
            listUsers.add(thisUser);
        }
        return listUsers;
    }

    /** Record the SEN for this instance.
     * 
     * @param conn database connection
     * @param instanceId instance ID
     * @param sen the SEN number
     * @throws SQLException  DB exc
     */
    public void recordSen(JdbcConnection conn, int instanceId, String sen) throws SQLException {
        // Overwrites any existing SEN; an unknown instance ID updates no row and raises no error.
        JdbcPreparedStatement ps = conn.prepareStatement("UPDATE plugin_instance SET pi_sen=? WHERE pi_id=?");
        ps.setString(1, sen);
        ps.setInt(2, instanceId);
        ps.executeUpdate();
        LoggerConfig.getLogger().info("Filling in SEN for {}: {}", instanceId, sen);
    }
}
