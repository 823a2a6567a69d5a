/*
 * Runs JiraBackendClient against the JiraStandIn, whose data is a JSON object of projects, issues
 * and users. TestSupport starts it once and all tests share it, so any test that changes the data
 * must put it back. Requests are signed with the secret held in an InstanceDetails that points at
 * its URL. A wrong secret leaves status 401 in lastStatus instead of throwing. Further tests run
 * AtlassianPlugin and SupportMailer through this Jira, check the back office uninstall lookup, and
 * check that repeated requests leave no descriptors open.
 */
package com.draroto.atlassian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.TestSupport;
import com.draroto.atlassian.jirastruct.CommentList;
import com.draroto.atlassian.jirastruct.Issue;
import com.draroto.atlassian.jirastruct.JiraAlias;
import com.draroto.jdbc.JdbcConnection;
import com.draroto.lib.LoggerConfig;
import com.draroto.stubs.BackOfficeStandIn;
import com.draroto.stubs.JiraStandIn;
import com.draroto.stubs.MailgunStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JiraBackendClientTest {

   static final String SECRET = "jira-shared-secret-0123456789abcdef-xyz";

   /**
    * Started with no property set; the tests reach it only through url().
    */
   private final JiraStandIn jira = TestSupport.standIn(JiraStandIn::new, "jira.json", null, null);
   private final JiraBackendClient client = new JiraBackendClient("draroto");

   /**
    * Details for an instance at the Jira URL with the given secret; adminUser may be null.
    */
   private InstanceDetails instance(String secret, String adminUser) {
      InstanceDetails details = new InstanceDetails();
      details.baseUrl = jira.url();
      details.sharedSecret = secret;
      details.adminUser = adminUser;
      return details;
   }

   private static List<String> names(List<String[]> users) {
      return users.stream().map(user -> user[0]).collect(Collectors.toList());
   }

   @Test
   void issuesCommentsAndAliases() throws Exception {
      // Issue 10001 carries one alias, made of its old project id and its old key.
      Issue moved = client.jsonToIssue(client.getIssueDetailsJson(instance(SECRET, null), "10001"));
      assertEquals("PA-1", moved.getKey());
      assertEquals("alice", moved.getFields().assignee.getName());
      List<JiraAlias> aliases = moved.getAliasList();
      assertEquals(1, aliases.size());
      assertEquals("10010", aliases.get(0).oldProject);
      assertEquals("OLD-7", aliases.get(0).oldKey);

      // In the request form, the issue key comes from the issueId parameter.
      String fromRequest = client.getIssueDetailsJson(instance(SECRET, null),
            TestSupport.request("", Map.of(), Map.of("issueId", "PA-3", "cp", "/jira", "xdm_e", jira.url())));
      assertEquals(10003, client.jsonToIssue(fromRequest).getId());
      // the issue comes from the instance's base URL, whatever the request's cp and xdm_e
      assertEquals(10003, client.jsonToIssue(client.getIssueDetailsJson(instance(SECRET, null), TestSupport.request("", Map.of(), Map.of("issueId", "PA-3")))).getId());
      // Malformed JSON is wrapped in the client's own exception.
      assertThrows(JiraBackendClient.JiraBackendClientException.class, () -> client.jsonToIssue("{\"id\": [}"));

      // true asks for rendered bodies; false gives the raw markup and no rendered body.
      CommentList rendered = client.jsonToCommentList(client.getIssueCommentsJson(instance(SECRET, null), "10001", true));
      assertEquals("<b>Hi</b>", rendered.comments.get(0).renderedBody);
      CommentList raw = client.jsonToCommentList(client.getIssueCommentsJson(instance(SECRET, null), "10001", false));
      assertEquals("*Hi*", raw.comments.get(0).body);
      assertNull(raw.comments.get(0).renderedBody);
   }

   @Test
   void restCallsAnswerAndAWrongSecretGets401() throws Exception {
      InstanceDetails details = instance(SECRET, null);
      assertEquals("ENABLED", client.getAddonState(details).state);
      assertEquals("PA", client.getCreateMeta(details).getProjects().get(0).key);
      assertEquals("PA", client.getAllProjects(details).get(0).key);
      assertEquals("bob@customer.example", client.getUserDetails(details, "bob").getEmailAddress());
      assertTrue(client.getMiscRest(details, "/rest/api/2/user", "key=carol").contains("Carol"));
      // lastStatus holds the HTTP status of the latest call.
      assertEquals(200, client.lastStatus);
      // The search body is passed through as JSON; with issue != 10001, the answer counts two
      // issues.
      assertTrue(client.postRest(details, "/rest/api/2/search", null, "{\"jql\": \"issue != 10001\", \"maxResults\": 5}").contains("\"total\":2"));

      // With a wrong secret these calls still return, and only lastStatus shows the 401.
      client.getMiscRest(instance("wrong-secret-0123456789abcdef-0123456", null), "/rest/api/2/project", null);
      assertEquals(401, client.lastStatus);
      client.postRest(instance("wrong-secret-0123456789abcdef-0123456", null), "/rest/api/2/search", null, "{}");
      assertEquals(401, client.lastStatus);
   }

   @Test
   void crawlTakesTheAdminAndAssignableUsersElseSearchesIssues() throws Exception {
      // With an admin user and projects present, the crawl yields the admin first and then the
      // assignable users.
      assertEquals(List.of("admin", "alice", "bob"), names(client.crawlGetSomeUsers(instance(SECRET, "admin"), 10)));

      JsonArray projects = jira.data.getAsJsonArray("projects");
      // Emptying the projects forces the fallback to issue searches. The list is restored in
      // finally because the data is shared by all tests.
      jira.data.add("projects", new JsonArray());
      try {
         assertEquals(List.of("alice", "carol", "bob", "dave"), names(new JiraBackendClient("draroto").crawlGetSomeUsers(instance(SECRET, null), 10)));
         // A limit of 10 yields four names, while a limit of 2 stops after alice and carol.
         assertEquals(List.of("alice", "carol"), names(new JiraBackendClient("draroto").crawlGetSomeUsers(instance(SECRET, null), 2)));
         // a reporter without a name brings no user: its issue is left out of the next searches
         jira.data.getAsJsonArray("issues").add(JsonParser.parseString("{\"id\": \"10004\", \"key\": \"PA-4\", \"fields\": {\"reporter\": {\"name\": \"\"}}}"));
         // The timeout turns a crawl that keeps finding the nameless issue into a failure after 10
         // seconds, instead of a hang.
         assertEquals(List.of("alice", "carol", "bob", "dave"), assertTimeoutPreemptively(Duration.ofSeconds(10),
               () -> names(new JiraBackendClient("draroto").crawlGetSomeUsers(instance(SECRET, null), 10))));
      } finally {
         jira.data.add("projects", projects);
         // Index 3 is the issue added above, which relies on the shared data holding three issues
         // before the test.
         jira.data.getAsJsonArray("issues").remove(3);
      }

      // The two latest issues come back as PA-2 and then PA-3.
      assertEquals(List.of("PA-2", "PA-3"), client.getLastIssues(instance(SECRET, null), 2).getIssues().stream().map(Issue::getKey).collect(Collectors.toList()));
      // The users of those two issues come back in the order dave, bob, alice.
      assertEquals(List.of("dave", "bob", "alice"), names(new JiraBackendClient("draroto").getUsersFromLastIssues(instance(SECRET, null), 2)));
   }

   @Test
   void pluginAsksJiraForLicenseEmailsAndSupportMail() throws Exception {
      MailgunStandIn mailgun = TestSupport.mailgun();
      JdbcConnection conn = TestSupport.emptyDatabase();
      AtlassianPlugin plugin = new AtlassianPlugin("team@vendor.example", "Draroto");
      plugin.init(conn);
      // Installed with an empty forwarded-for header, then moved by SQL onto the Jira URL so that
      // license and user calls reach it.
      int good = plugin.installInstance(conn, AtlassianPluginTest.body(AtlassianPluginTest.payload("good", "http://dummy.net/jira", SECRET), ""), "admin", false, "draroto", "Draroto", null);
      JdbcConnection.JdbcPreparedStatement move = conn.prepareStatement("UPDATE plugin_instance SET pi_base_url=? WHERE pi_id=?");
      move.setString(1, jira.url());
      move.setInt(2, good);
      move.executeUpdate();
      assertTrue(plugin.getLicenseJson(conn, good, "draroto").contains("\"status\":\"active\""));

      // A null user name is refused with -1.
      assertEquals(-1, plugin.checkAddUser(conn, good, false, null));
      plugin.checkAddUser(conn, good, false, "carol");
      // carol was added without an email; resolveMissingEmails fills in her email and display name
      // from Jira.
      plugin.resolveMissingEmails(conn, plugin.getInstanceDetails(conn, good), client);
      assertEquals(List.of("carol", "carol@customer.example", "Carol"), List.of(plugin.getAllUsers(conn, good).get(0)));

      // With a wrong secret stored, encrypted as the plugin expects, the license call returns an
      // error JSON carrying the status instead of throwing.
      move = conn.prepareStatement("UPDATE plugin_instance SET pi_shared_secret_enc=? WHERE pi_id=?");
      move.setString(1, plugin.security.encrypt("wrong-secret-0123456789abcdef-0123456"));
      move.setInt(2, good);
      move.executeUpdate();
      assertEquals("{\"error\": 401}", plugin.getLicenseJson(conn, good, "draroto"));

      Path emailFile = Files.createTempFile("support", ".html");
      Files.writeString(emailFile, "<html><body><p>Welcome to Draroto support</p></body></html>");
      new SupportMailer(LoggerConfig.getLogger(), "nobody", "draroto", jira.url(), SECRET, "Draroto", emailFile.toString()).run();
      // An install with the support flag and the email file is refused by the whitelist, yet the
      // mail checked below must still arrive.
      assertThrows(AtlassianPlugin.AtlassianPluginTestInstanceException.class, () -> plugin.installInstance(conn,
            AtlassianPluginTest.body(AtlassianPluginTest.payload("support", jira.url(), SECRET), "10.0.0.1"), "alice", true, "draroto", "Draroto", emailFile.toString()));
      // Alice gets the file's HTML under her display name, and no recipient may contain null.
      TestSupport.await(() -> mailgun.messages.stream().anyMatch(m -> m.get("to").equals(List.of("Alice <alice@customer.example>"))
            && m.get("html").get(0).contains("Welcome to Draroto support")));
      assertTrue(mailgun.messages.stream().noneMatch(m -> m.get("to").get(0).contains("null")));
   }

   @Test
   void requestsLeaveNoConnectionOpen() throws Throwable {
      InstanceDetails details = instance(SECRET, null);
      // Runs the four request kinds once, then ten more times, and fails if the open descriptors
      // grow by five or more. The count is read from /proc/self/fd, so this needs Linux.
      TestSupport.assertNothingLeftOpen(() -> {
         client.getIssueDetailsJson(details, "10001");
         client.getIssueCommentsJson(details, "10001", true);
         client.getMiscRest(details, "/rest/api/2/project", null);
         client.postRest(details, "/rest/api/2/search", null, "{}");
      });
   }

   @Test
   void uninstallInfoComesFromTheBackOffice() {
      // The back office answers by base URL; the property takes its URL with no suffix.
      TestSupport.standIn(BackOfficeStandIn::new, "backoffice.json", "draroto.backoffice.url", "");
      InstanceDetails details = new InstanceDetails();
      details.baseUrl = "https://stopped.atlassian.net";
      // stopped gives id 2 and counts as uninstalled; running gives instance_started and does not;
      // an unknown URL gives null and is not uninstalled.
      assertEquals("2", AtlassianPlugin.getUninstallInfo(details.baseUrl).id);
      assertTrue(JiraBackendClient.isUinstalled(details));
      details.baseUrl = "https://running.atlassian.net";
      assertEquals("instance_started", AtlassianPlugin.getUninstallInfo(details.baseUrl).event);
      assertFalse(JiraBackendClient.isUinstalled(details));
      details.baseUrl = "https://unknown.atlassian.net";
      assertNull(AtlassianPlugin.getUninstallInfo(details.baseUrl));
      assertFalse(JiraBackendClient.isUinstalled(details));
   }
}
