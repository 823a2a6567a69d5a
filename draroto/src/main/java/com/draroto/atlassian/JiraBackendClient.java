/*
 * Calls a remote instance's REST API on behalf of the app named by pluginKey, signing every
 * request with an HS256 token that carries a query-string hash built by Jwt over the same method,
 * path and parameters. Issue and comment fetches put the token in a jwt query parameter;
 * getMiscRest and postRest send it in an Authorization header and record the response status in
 * lastStatus and lastStatusMessage. The typed methods turn the JSON bodies into jirastruct objects
 * with Gson. The user crawl and getUsersFromLastIssues both add to the instance field users, and
 * the crawl reads lastStatus right after each postRest call.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.draroto.atlassian.jirastruct.CommentList;
import com.draroto.atlassian.jirastruct.CreateMeta;
import com.draroto.atlassian.jirastruct.Issue;
import com.draroto.atlassian.jirastruct.IssueList;
import com.draroto.atlassian.jirastruct.Project;
import com.draroto.atlassian.jirastruct.User;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class JiraBackendClient {

   /**
    * Used as the token issuer in every signed request and as the last path segment of the add-on
    * state URL.
    */
   private final String pluginKey;

   /**
    * Set only by getMiscRest and postRest, after the body is read; the issue and comment fetches
    * leave it unchanged, and a failed call keeps the previous value.
    */
   public int lastStatus;
   public String lastStatusMessage;

   public JiraBackendClient(String pluginKey) {
      this.pluginKey = pluginKey;
   }

   /**
    * Single checked type for token, encoding and I/O failures; the I/O paths put the original
    * exception's class name and message in the text.
    */
   public class JiraBackendClientException extends Exception {
      public JiraBackendClientException(String message) {
         super(message);
      }
   }

   /**
    * The hash covers verb, endUrl and the decoded name/value pairs in param, so the request
    * actually sent must use the same method, path and parameters.
    */
   public String computeJwt(String sharedSecret, String verb, String endUrl, ArrayList<String[]> param) throws JiraBackendClientException {
      try {
         String jwtWithQsh = Jwt.buildJwtWithQsh(sharedSecret, pluginKey, verb, endUrl, param);
         return jwtWithQsh;
      } catch (Jwt.JwtWrongFormatException | UnsupportedEncodingException | NoSuchAlgorithmException ex) {
         LoggerConfig.getLogger().error("Unable to compute JWT", ex);
         throw new JiraBackendClientException("Unable to compute JWT - " + ex);
      }
   }

   /**
    * Turns a raw query string into decoded pairs for the hash: "key=a%40b&expand" gives one pair
    * ["key", "a@b"], because a piece without '=' or starting with '=' is dropped; a null or empty
    * query gives no pairs. Names are kept as written and only values are decoded.
    */
   public String computeJwt(String sharedSecret, String verb, String path, String query) throws JiraBackendClientException {
      try {
         String endUrl = path;
         ArrayList<String[]> param = new ArrayList<>();
         if (StringUtils.isNotEmpty(query)) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
               int idx = pair.indexOf("=");
               if (idx > 0) {
                  String var = pair.substring(0, idx);
                  // URL decoding also turns '+' into a space, so the hash sees the same value the
                  // server decodes.
                  String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                  String[] toAdd = {var, value};
                  param.add(toAdd);
               }
            }
         }
         return computeJwt(sharedSecret, verb, endUrl, param);
      } catch (UnsupportedEncodingException ex) {
         throw new JiraBackendClientException("Wrong url - decoding error");
      }
   }


   /**
    * A missing issueId parameter becomes the text "null" through String.valueOf before it is
    * encoded.
    */
   public String getIssueDetailsJson(InstanceDetails details, HttpServletRequest request) throws JiraBackendClientException {
      // The JWT goes to the instance's own base URL, and the issue id stays one path segment
      return getIssueDetailsJson(details, StringUtil.urlEncode(String.valueOf(request.getParameter("issueId"))));
   }


   /**
    * Returns the response body whatever the status code; lastStatus is not updated here.
    */
   public String getIssueDetailsJson(InstanceDetails details, String issueId, String startUrl, String server) throws JiraBackendClientException {
      LoggerConfig.getLogger().debug("getIssueDetailsJson issue={} startUrl={} server={}", issueId, startUrl, server);
      String sharedSecret = details.sharedSecret;
      // issueId is inserted as given, so the caller must already have encoded it (the servlet
      // overload does).
      String endUrl = "/rest/api/2/issue/" + issueId;
      ArrayList<String[]> param = new ArrayList<>();
      // This pair and the literal "?expand=changelog" on the URL below must stay in step, since
      // both feed the hash.
      param.add(new String[]{"expand", "changelog"});
      try {
         String jwtWithQsh = computeJwt(sharedSecret, "GET", endUrl, param);
         // A new client per call; the try-with-resources below closes it together with the
         // response.
         CloseableHttpClient httpClient = HttpClients.custom().build();
         String fullUrl = server + startUrl + endUrl + "?expand=changelog&jwt=" + jwtWithQsh;
         // Logs the URL without the token.
         LoggerConfig.getLogger().debug("getIssueDetailsJson fullUrl={}", server + startUrl + endUrl);

         HttpGet get = new HttpGet(fullUrl);

         HttpClientContext context = HttpClientContext.create();
         try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return ret;
         }
      } catch (IOException ex) {
         String message = ex.getClass().getName() + " - " + ex.getMessage();
         LoggerConfig.getLogger().error(message);
         throw new JiraBackendClientException(message);
      }
   }

   /**
    * Malformed JSON becomes a JiraBackendClientException; a null or empty string makes Gson return
    * null.
    */
   public Issue jsonToIssue(String json) throws JiraBackendClientException {
      Gson gson = new Gson();
      Issue issue = null;
      try {
         issue = gson.fromJson(json, Issue.class);
      } catch (JsonSyntaxException jex) {
         throw new JiraBackendClientException(jex.getMessage());
      }

      return issue;
   }


   /**
    * Sends to the instance's base URL with no path prefix.
    */
   public String getIssueDetailsJson(InstanceDetails details, String issueId) throws JiraBackendClientException {
      return getIssueDetailsJson(details, issueId, "", details.getBaseUrl());
   }


   /**
    * rendered adds expand=renderedBody both to the hashed parameters and to the URL; otherwise
    * only the token is in the query.
    */
   public String getIssueCommentsJson(InstanceDetails details, String issueId, String startUrl, String server, boolean rendered) throws JiraBackendClientException {
      LoggerConfig.getLogger().debug("getIssueCommentsJson issue={} startUrl={} server={}", issueId, startUrl, server);
      String sharedSecret = details.sharedSecret;
      String endUrl = "/rest/api/2/issue/" + issueId + "/comment";
      ArrayList<String[]> param = new ArrayList<>();
      if (rendered)
         param.add(new String[]{"expand", "renderedBody"});
      try {
         String jwtWithQsh = computeJwt(sharedSecret, "GET", endUrl, param);
         CloseableHttpClient httpClient = HttpClients.custom().build();
         String fullUrl;
         if (rendered)
            fullUrl = server + startUrl + endUrl + "?expand=renderedBody&jwt=" + jwtWithQsh;
         else
            fullUrl = server + startUrl + endUrl + "?jwt=" + jwtWithQsh;

         LoggerConfig.getLogger().debug("getIssueCommentsJson fullUrl={}", server + startUrl + endUrl);

         HttpGet get = new HttpGet(fullUrl);

         HttpClientContext context = HttpClientContext.create();
         try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return ret;
         }
      } catch (IOException ex) {
         String message = ex.getClass().getName() + " - " + ex.getMessage();
         LoggerConfig.getLogger().error(message);
         throw new JiraBackendClientException(message);
      }
   }

   /**
    * Same parsing rules as jsonToIssue.
    */
   public CommentList jsonToCommentList(String json) throws JiraBackendClientException {
      Gson gson = new Gson();
      CommentList commentList = null;
      try {
         commentList = gson.fromJson(json, CommentList.class);
      } catch (JsonSyntaxException jex) {
         throw new JiraBackendClientException(jex.getMessage());
      }

      return commentList;
   }

   /**
    * A JSON syntax error here propagates unwrapped, because only the HTTP step throws the checked
    * exception.
    */
   public AddonState getAddonState(InstanceDetails details) throws JiraBackendClientException {
      String ret = getMiscRest(details, "/rest/atlassian-connect/latest/addons/" + pluginKey, null);

      Gson gson = new Gson();
      AddonState state = gson.fromJson(ret, AddonState.class);
      return state;
   }


   public String getIssueCommentsJson(InstanceDetails details, String issueId, boolean rendered) throws JiraBackendClientException {
      return getIssueCommentsJson(details, issueId, "", details.getBaseUrl(), rendered);
   }


   /**
    * The query is sent exactly as given, while computeJwt hashes its decoded values: "key=admin"
    * hashes the pair [key, admin] and calls baseUrl + restUrl + "?key=admin".
    */
   public String getMiscRest(InstanceDetails details, String restUrl, String query) throws JiraBackendClientException {
      String sharedSecret = details.sharedSecret;
      String baseUrl = details.getBaseUrl();
      try {
         String jwtWithQsh = this.computeJwt(sharedSecret, "GET", restUrl, query);

         CloseableHttpClient httpClient = HttpClients.custom().build();

         String fullUrl;
         if (StringUtils.isEmpty(query))
            fullUrl = baseUrl + restUrl;
         else
            fullUrl = baseUrl + restUrl + "?" + query;

         HttpGet get = new HttpGet(fullUrl);

         get.setHeader("Authorization", "JWT " + jwtWithQsh);

         HttpClientContext context = HttpClientContext.create();
         try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            // Status is recorded only when a response arrives; callers such as the crawl compare
            // it with 200.
            lastStatus = httpResponse.getStatusLine().getStatusCode();
            lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();

            return ret;
         }
      } catch (IOException ex) {
         String message = ex.getClass().getName() + " - " + ex.getMessage();
         LoggerConfig.getLogger().error(message);
         throw new JiraBackendClientException(message);
      }
   }


   /**
    * Like getMiscRest but a POST with a JSON body; only method, path and query go into the hash,
    * not the payload.
    */
   public String postRest(InstanceDetails details, String restUrl, String query, String jsonPayload) throws JiraBackendClientException {
      String sharedSecret = details.sharedSecret;
      String baseUrl = details.getBaseUrl();
      try {
         String jwtWithQsh = computeJwt(sharedSecret, "POST", restUrl, query);

         CloseableHttpClient httpClient = HttpClients.custom().build();

         String fullUrl;
         if (StringUtils.isEmpty(query))
            fullUrl = baseUrl + restUrl;
         else
            fullUrl = baseUrl + restUrl + "?" + query;

         HttpPost post = new HttpPost(fullUrl);

         post.setHeader("Authorization", "JWT " + jwtWithQsh);

         HttpClientContext context = HttpClientContext.create();
         StringEntity requestEntity = new StringEntity(jsonPayload, ContentType.APPLICATION_JSON);
         post.setEntity(requestEntity);
         try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
            String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            lastStatus = httpResponse.getStatusLine().getStatusCode();
            lastStatusMessage = httpResponse.getStatusLine().getReasonPhrase();

            return ret;
         }
      } catch (IOException ex) {
         String message = ex.getClass().getName() + " - " + ex.getMessage();
         LoggerConfig.getLogger().error(message);
         throw new JiraBackendClientException(message);
      }
   }


   /**
    * Fetches the create metadata with no query, so the token hashes an empty parameter list.
    */
   public CreateMeta getCreateMeta(InstanceDetails details) throws JiraBackendClientException {
      String ret = getMiscRest(details, "/rest/api/2/issue/createmeta", null);

      Gson gson = new Gson();
      CreateMeta createMeta = gson.fromJson(ret, CreateMeta.class);
      return createMeta;
   }

   /**
    * Each entry is {name, email, display name}, unique by name; it is never cleared, so results
    * build up across calls on the same client.
    */
   ArrayList<String[]> users = new ArrayList<>();

   /**
    * Serialized by Gson as the body of a search POST.
    */
   class SearchJira {
      public String jql;
      public int startAt;
      public int maxResults;
      String fields[];
   }

   /**
    * Null users and users with an empty name are skipped; email and display name may be null in
    * the stored entry.
    */
   private void addUser(User user) {
      if (user == null) return;
      String userName = user.getName();
      if (StringUtils.isNotEmpty(userName)) {
         boolean gotcha = false;
         for (String check[] : users) {
            if (check[0].equals(userName))
               gotcha = true;
         }
         if (!gotcha)
            users.add(new String[]{userName, user.getEmailAddress(), user.getDisplayName()});
      }
   }


   /**
    * Adds assignee, reporter and creator of every issue; a null issue list or null fields throws,
    * which the crawl's catch blocks absorb.
    */
   private void addUsers(IssueList list) {
      for (Issue issue : list.getIssues()) {
         addUser(issue.fields.assignee);
         addUser(issue.fields.reporter);
         addUser(issue.fields.creator);
      }
   }

   private String getSearchPayload(String jql) {
      SearchJira s = new SearchJira();
      s.jql = jql;
      s.startAt = 0;
      s.maxResults = 1;
      s.fields = new String[]{"summary", "reporter", "assignee"};
      Gson gson = new Gson();
      String payload = gson.toJson(s);
      return payload.replace("\\u003d", "=");
   }

   /**
    * Gathers users in stages, each wrapped in its own catch so a failure only skips that stage:
    * the admin user, then the assignable users of every project; if any user is known by then, it
    * returns at once without applying maxNb. Otherwise it walks issues one at a time, first by
    * assignee and then by reporter, until maxNb users are known or a search fails or comes back
    * empty.
    */
   public ArrayList<String[]> crawlGetSomeUsers(InstanceDetails details, int maxNb) throws JiraBackendClientException {
      Gson gson = new Gson();

      if (details.getAdminUser() != null) {
         try {
            // Looks up the admin user by key; a failure is logged at info and the crawl goes on.
            String res = getMiscRest(details, "/rest/api/2/user", "key=" + details.getAdminUser());
            User user = gson.fromJson(res, User.class);
            addUser(user);
         } catch (Exception ex) {
            LoggerConfig.getLogger().info("Crawlusers step2 : {}", ex.getMessage());
         }
      }

      try {
         List<Project> projectList = this.getAllProjects(details);
         if (projectList != null && !projectList.isEmpty()) {
            for (Project proj : projectList) {
               String assignableUsersJson = getMiscRest(details, "/rest/api/2/user/assignable/search", "project=" + proj.key);
               System.out.println(assignableUsersJson);
               // The anonymous TypeToken subclass carries the generic type List<User> for Gson.
               List<User> userList = gson.fromJson(assignableUsersJson, new TypeToken<List<User>>() {
               }.getType());
               for (User user : userList)
                  addUser(user);
            }
         }
      } catch (Exception ex) {
         LoggerConfig.getLogger().info("Crawlusers step1 : {}", ex.getMessage());
      }

      // Also true when users was filled by an earlier call, so later calls return the stored list
      // directly.
      if (users.size() > 0) return users;

      String jql;
      String payload;
      String res;
      IssueList list;

      boolean empty = false;
      try {
         // An empty JQL returns the first issue in the default order and seeds the list before the
         // exclusion searches.
         payload = getSearchPayload("");
         res = postRest(details, "/rest/api/2/search", null, payload);
         list = gson.fromJson(res, IssueList.class);
         addUsers(list);

         int previousNb = users.size();
         // issues that brought no new user are excluded from the next searches
         ArrayList<Integer> banned = new ArrayList<>();
         String role = "assignee";

         // With users [alice] and no banned issue the query is "assignee != null and
         // assignee!='alice' order by assignee desc", so the one issue returned has an unseen
         // assignee. If it still adds nobody, its id is banned so the next query cannot return it
         // again.
         while (!empty && users.size() < maxNb) {
            jql = role + " != null";
            for (String user[] : users)
               jql += " and " + role + "!='" + user[0] + "'";
            for (Integer i : banned)
               jql += " and issue != " + i;
            jql += " order by " + role + " desc";
            payload = getSearchPayload(jql);
            res = postRest(details, "/rest/api/2/search", null, payload);
            // Relies on postRest having just set lastStatus for this search.
            if (lastStatus != 200)
               empty = true;
            else {
               list = gson.fromJson(res, IssueList.class);
               if (list.getIssues() != null && list.getIssues().size() > 0) {
                  addUsers(list);
                  if (users.size() == previousNb)
                     banned.add(Integer.valueOf(list.getIssues().get(0).id));
               } else
                  empty = true;
            }
            // Taken after each pass so the next pass can tell whether it added anyone.
            previousNb = users.size();
         }
      } catch (Exception ex) {
         LoggerConfig.getLogger().info("Crawlusers step3 : {}", ex.getMessage());
      }

      try {
         // Reset because the assignee stage may have ended with empty set to true.
         empty = false;
         // as above, issues that brought no new user are excluded from the next searches
         int previousNb = users.size();
         ArrayList<Integer> banned = new ArrayList<>();
         // Same exclusion search on reporter, without an order clause.
         while (!empty && users.size() < maxNb) {
            String role = "reporter";
            jql = role + " != null";
            for (String user[] : users)
               jql += " and " + role + "!='" + user[0] + "'";
            for (Integer i : banned)
               jql += " and issue != " + i;
            payload = getSearchPayload(jql);
            res = postRest(details, "/rest/api/2/search", null, payload);
            if (lastStatus != 200)
               empty = true;
            else {
               list = gson.fromJson(res, IssueList.class);
               if (list.getIssues() != null && list.getIssues().size() > 0) {
                  addUsers(list);
                  if (users.size() == previousNb)
                     banned.add(Integer.valueOf(list.getIssues().get(0).id));
               } else
                  empty = true;
            }
            previousNb = users.size();
         }
      } catch (Exception ex) {
         LoggerConfig.getLogger().info("Crawlusers step4 : {}", ex.getMessage());
      }

      LoggerConfig.getLogger().info("Crawlusers : returning {} users", users.size());

      return users;
   }

   /**
    * The query is already percent-encoded: the hash sees "order by updatedDate desc" decoded,
    * while the URL keeps the %20 form; maxNb becomes maxResults.
    */
   public IssueList getLastIssues(InstanceDetails details, int maxNb) throws JiraBackendClientException {
      Gson gson = new Gson();
      String res = getMiscRest(details, "/rest/api/2/search", "jql=order%20by%20updatedDate%20desc&fields=summary,reporter,updated,status,project,creator,assignee&maxResults=" + maxNb);
      return gson.fromJson(res, IssueList.class);
   }

   /**
    * Collects the users of the most recently updated issues.
    */
   public ArrayList<String[]> getUsersFromLastIssues(InstanceDetails details, int maxNb) throws JiraBackendClientException {
      // Adds into the shared users list, so the result also holds users found by earlier calls.
      IssueList lastIssues = getLastIssues(details, maxNb);
      LoggerConfig.getLogger().debug("Received {} issues", lastIssues.issues.size());
      addUsers(lastIssues);
      return users;
   }

   /**
    * An empty body makes Gson return null, which the crawl checks for.
    */
   public List<Project> getAllProjects(InstanceDetails details) throws JiraBackendClientException {
       String projectsJson = getMiscRest(details, "/rest/api/2/project", null);
       Gson gson = new Gson();
       List<Project> projectList = gson.fromJson(projectsJson, new TypeToken<List<Project>>() {
       }.getType());
       return  projectList;
   }

   public static boolean isUinstalled(InstanceDetails details) {
      String instanceToCheck = details.baseUrl.replace("https://", "");
      AtlassianPlugin.MonitorAnswer uninstallInfo = AtlassianPlugin.getUninstallInfo(instanceToCheck);
      return uninstallInfo != null && "instance_stopped".equals(uninstallInfo.event);
   }

   public User getUserDetails(InstanceDetails details, String userKey) throws JiraBackendClientException {
      // The key is encoded for the URL and decoded again by computeJwt for the hash, so both refer
      // to the same value.
      String res = getMiscRest(details, "/rest/api/2/user", "key=" + StringUtil.urlEncode(userKey) + "&expand=groups");
      Gson gson = new Gson();
      User user = gson.fromJson(res, User.class);
      return user;
   }

}
