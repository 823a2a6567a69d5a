/*
 * Calls the Mailgun HTTP API with Apache HttpClient to read mailing lists and members, add missing
 * members, and send multipart emails. Every request builds its URL from BASE_URL with the api key
 * as the password of user "api", uses a new client closed after that one call, and reads the
 * response body as UTF-8. checkMailingListMembers builds on getAllMembers, which pages through
 * getMailgun, and adds members with postMailgun. sendMail2ndThread stores its arguments in fields
 * and starts a thread whose run method passes them to sendMail.
 */
package com.draroto.mailgun;

import com.google.gson.Gson;
import com.draroto.lib.LoggerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Mailgun implements Runnable {

	private final String apiKey;
	private final String domain;

	private static final String BASE_URL = System.getProperty("draroto.mailgun.url", "https://api.mailgun.net/v2");
	private static final String BASE_URL_AUTH_1 = StringUtils.substringBefore(BASE_URL, "://") + "://api:";
	private static final String BASE_URL_AUTH_2 = "@" + StringUtils.substringAfter(BASE_URL, "://");
	private static final String MAILGUN_DOMAIN = "mg.mailer.example";
	private static final String MAILGUN_API_KEY = "YOUR_MAILGUN_API_KEY";

	// Message data kept for sending from a second thread
	private String fromMail;
	private String fromPerson;
	private String subject;
	private String textBody;
	private String htmlBody;
	private String imagePath;
	private ArrayList<String> toMail;
	private ArrayList<String> toPerson;
	private ArrayList<String> ccMail;
	private ArrayList<String> ccPerson;
	private ArrayList<String> bccMail;
	private ArrayList<String> bccPerson;
	private ArrayList<String> images;

	public Mailgun(String apiKey, String domain) {
		this.apiKey = apiKey;
		this.domain = domain;
	}

	public Mailgun() {
		this(MAILGUN_API_KEY, MAILGUN_DOMAIN);
	}

	/**
	 * Pages through the members 100 at a time, advancing skip by the page size, and stops when a
	 * page has no items array or fewer than 100 entries. With 250 members the requests use skip 0,
	 * 100 and 200, and the last returns 50. With exactly 200, the third request at skip 200 comes
	 * back short and ends the loop.
	 */
	public ArrayList<MailgunAddress> getAllMembers(String mailingListAddress) throws IOException {
		Gson gson = new Gson();
		ArrayList<MailgunAddress> allMembers = new ArrayList<MailgunAddress>();
		boolean end = false;
		int limit = 100;
		int currentStart = 0;
		while (!end) {
			String existing = getMailgun("/lists/" + mailingListAddress + "/members?limit=" + limit + "&skip=" + currentStart);
			System.out.println("Existing members: " + existing);
			MailgunMembers members = gson.fromJson(existing, MailgunMembers.class);
			System.out.println("# of members: " + (members.items == null ? 0 : members.items.size()) + " - declared " + members.totalCount);
			if (members.items == null) {
				end = true;
			} else {
				allMembers.addAll(members.items);
				end = (members.items.size() < limit);
			}
			currentStart += limit;
		}
		return allMembers;
	}

	/**
	 * Adds each candidate whose address is not among the current members, then returns the dbid of
	 * each fetched member that is unsubscribed and has a positive dbid. Members are fetched once,
	 * before any add, so candidates added here are not part of the unsubscribe scan.
	 */
	public ArrayList<Integer> checkMailingListMembers(String mailingListAddress, ArrayList<MailgunAddress> addresses) throws IOException {

		ArrayList<Integer> unsubscribe = new ArrayList<Integer>();
		Gson gson = new Gson();
		ArrayList<MailgunAddress> allMembers = getAllMembers(mailingListAddress);
		System.out.println("Total # of members: " + allMembers.size());
		// Iterate through candidate members, see if not already there
		for (MailgunAddress addr : addresses) {
			boolean gotcha = false;
			for (MailgunAddress lookup : allMembers) {
				// Matching is exact String equality, so addresses that differ only in letter case
				// count as different.
				gotcha = addr.getAddress().equals(lookup.getAddress());
				if (gotcha) {
					break;
				}
			}
			if (!gotcha) { // Not in lookup list
				// Let's add it
				String vars = gson.toJson(addr.getVars());
				ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
				String req = "/lists/" + mailingListAddress + "/members";
				urlParameters.add(new BasicNameValuePair("address", addr.getAddress()));
				if (StringUtils.isNotEmpty(addr.getName())) {
					urlParameters.add(new BasicNameValuePair("name", addr.getName()));
				}
				// vars is sent as a JSON object string that Gson builds from the MailgunVars and
				// that carries the dbid.
				urlParameters.add(new BasicNameValuePair("vars", vars));
				String ret = postMailgun(req, urlParameters);
				System.out.println("Result from add: " + ret);
			}
		}
		// Look for addresses which aren't subscribed anymore
		for (MailgunAddress addr : allMembers) {
			if (!addr.isSubscribed()) {
				int dbId = addr.getDbIdInt();
				// getDbIdInt returns -1 when no dbid is set, so such members are left out.
				if (dbId > 0) {
					unsubscribe.add(dbId);
				}
			}
		}
		return unsubscribe;
	}

	/**
	 * Returns the items from a single GET on /lists, or null if the response has no items array.
	 */
	public ArrayList<MailgunMailingList> getAllMailingLists() throws IOException {
		Gson gson = new Gson();
		String raw = getMailgun("/lists");
		MailgunMailingLists allList = gson.fromJson(raw, MailgunMailingLists.class);
		return allList.items;

	}

	/**
	 * Sends one message whose to, cc and bcc are ready-made strings. The cc and bcc parts are left
	 * out when null or empty, while from, to, subject, text and html are always added. Each name
	 * in images becomes an "inline" file part read from the imagePath folder, and nothing is
	 * attached unless imagePath and a non-empty list are both given.
	 */
	public String sendMessage(String from, String to, String cc, String bcc, String subject, String text, String html, String imagePath, ArrayList<String> images) throws IOException {
		String operation = "/" + domain + "/messages";
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		ContentType plainUtf8 = ContentType.create("text/plain", "UTF-8");
		ContentType htmlUtf8 = ContentType.create("text/html", "UTF-8");
		entityBuilder = entityBuilder.addPart("from", new StringBody(from, plainUtf8));
		entityBuilder = entityBuilder.addPart("to", new StringBody(to, plainUtf8));
		if (StringUtils.isNotEmpty(cc)) {
			entityBuilder = entityBuilder.addPart("cc", new StringBody(cc, plainUtf8));
		}
		if (StringUtils.isNotEmpty(bcc)) {
			entityBuilder = entityBuilder.addPart("bcc", new StringBody(bcc, plainUtf8));
		}
		entityBuilder = entityBuilder.addPart("subject", new StringBody(subject, plainUtf8));
		entityBuilder = entityBuilder.addPart("text", new StringBody(text, plainUtf8));
		entityBuilder = entityBuilder.addPart("html", new StringBody(html, htmlUtf8));

		if ((imagePath != null) && (images != null) && (images.size() > 0)) {
			for (String image : images) {
				FileBody bin = new FileBody(new File(imagePath, image));
				entityBuilder = entityBuilder.addPart("inline", bin);
			}
		}

		HttpEntity reqEntity = entityBuilder.build();
		CloseableHttpClient httpClient = HttpClients.custom().build();
		String fullUrl = BASE_URL_AUTH_1 + apiKey + BASE_URL_AUTH_2 + operation;
		// The logged URL has the key replaced by *** so it stays out of the debug log.
		LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + BASE_URL_AUTH_2 + operation);
		HttpPost post = new HttpPost(fullUrl);
		post.setEntity(reqEntity);
		HttpClientContext context = HttpClientContext.create();
		// The client and the response are both closed when the block exits, even if reading the
		// body throws.
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			return ret;
		}
	}

	/**
	 * Builds each recipient as "Person <mail>", pairing entry i of a mail list with entry i of its
	 * person list, so each person list needs at least as many entries as its mail list. A null
	 * mail list skips that field. Returns "Mail <subject> sent to N recipients - " plus the
	 * response, where N counts every to, cc and bcc part; two to addresses and one cc address give
	 * N = 3.
	 */
	public String sendMail(String fromMail, String fromPerson,
			ArrayList<String> toMail, ArrayList<String> toPerson,
			ArrayList<String> ccMail, ArrayList<String> ccPerson,
			ArrayList<String> bccMail, ArrayList<String> bccPerson,
			String subject, String textBody, String htmlBody, String imagePath, ArrayList<String> images

	) throws IOException {

		ContentType plainUtf8 = ContentType.create("text/plain", "UTF-8");
		ContentType htmlUtf8 = ContentType.create("text/html", "UTF-8");

		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder = entityBuilder.addPart("from", new StringBody(fromPerson + " <" + fromMail + ">", plainUtf8));

		int nbRecipients = 0;
		if (toMail != null) {
			for (int i = 0; i < toMail.size(); i++) {
				entityBuilder = entityBuilder.addPart("to", new StringBody(toPerson.get(i) + " <" + toMail.get(i) + ">", plainUtf8));
				nbRecipients++;
			}
		}
		if (ccMail != null) {
			for (int i = 0; i < ccMail.size(); i++) {
				entityBuilder = entityBuilder.addPart("cc", new StringBody(ccPerson.get(i) + " <" + ccMail.get(i) + ">", plainUtf8));
				nbRecipients++;
			}
		}
		if (bccMail != null) {
			for (int i = 0; i < bccMail.size(); i++) {
				entityBuilder = entityBuilder.addPart("bcc", new StringBody(bccPerson.get(i) + " <" + bccMail.get(i) + ">", plainUtf8));
				nbRecipients++;
			}
		}
		entityBuilder = entityBuilder.addPart("subject", new StringBody(subject, plainUtf8));
		entityBuilder = entityBuilder.addPart("text", new StringBody(textBody, plainUtf8));
		entityBuilder = entityBuilder.addPart("html", new StringBody(htmlBody, htmlUtf8));

		if ((imagePath != null) && (images != null) && (images.size() > 0)) {
			for (String image : images) {
				FileBody bin = new FileBody(new File(imagePath, image));
				entityBuilder = entityBuilder.addPart("inline", bin);
			}
		}

		HttpEntity reqEntity = entityBuilder.build();
		CloseableHttpClient httpClient = HttpClients.custom().build();
		String operation = "/" + domain + "/messages";
		String fullUrl = BASE_URL_AUTH_1 + apiKey + BASE_URL_AUTH_2 + operation;
		HttpPost post = new HttpPost(fullUrl);
		post.setEntity(reqEntity);
		HttpClientContext context = HttpClientContext.create();
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			String retString = "Mail " + subject + " sent to " + nbRecipients + " recipients - " + ret;
			LoggerConfig.getLogger().info(retString);
			return retString;
		}
	}

	private String getMailgun(String operation) throws IOException {
		CloseableHttpClient httpClient = HttpClients.custom().build();
		String fullUrl = BASE_URL_AUTH_1 + apiKey + BASE_URL_AUTH_2 + operation;
		LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + BASE_URL_AUTH_2 + operation);
		HttpGet get = new HttpGet(fullUrl);
		HttpClientContext context = HttpClientContext.create();
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(get, context)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			return ret;
		}

	}

	/**
	 * Sends urlParameters as a UTF-8 form-encoded body, or no body at all when null.
	 */
	private String postMailgun(String operation, ArrayList<NameValuePair> urlParameters) throws IOException {
		CloseableHttpClient httpClient = HttpClients.custom().build();
		String fullUrl = BASE_URL_AUTH_1 + apiKey + BASE_URL_AUTH_2 + operation;
		LoggerConfig.getLogger().debug("getMailgun fullUrl={}", BASE_URL_AUTH_1 + "***" + BASE_URL_AUTH_2 + operation);
		HttpPost post = new HttpPost(fullUrl);
		if (urlParameters != null) {
			post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
		}
		HttpClientContext context = HttpClientContext.create();
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(post, context)) {
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			return ret;
		}

	}

	/**
	 * Stores the arguments in this instance's fields, keeping the lists by reference, and returns
	 * as soon as the thread starts. The send then runs on the new thread, and run only logs its
	 * failures.
	 */
	public void sendMail2ndThread(String fromMail, String fromPerson,
			ArrayList<String> toMail, ArrayList<String> toPerson,
			ArrayList<String> ccMail, ArrayList<String> ccPerson,
			ArrayList<String> bccMail, ArrayList<String> bccPerson,
			String subject, String textBody, String htmlBody, String imagePath, ArrayList<String> images

	) throws IOException {
		this.fromMail = fromMail;
		this.fromPerson = fromPerson;
		this.toMail = toMail;
		this.toPerson = toPerson;
		this.ccMail = ccMail;
		this.ccPerson = ccPerson;
		this.bccMail = bccMail;
		this.bccPerson = bccPerson;
		this.subject = subject;
		this.textBody = textBody;
		this.htmlBody = htmlBody;
		this.imagePath = imagePath;
		this.images = images;
		final Thread otherThread = new Thread(this);
		otherThread.start();

	}

	@Override
	public void run() {
		// An IOException ends the send with an error log; nothing reaches the caller of
		// sendMail2ndThread.
		try {
			sendMail(fromMail, fromPerson, toMail, toPerson, ccMail, ccPerson, bccMail, bccPerson, subject, textBody, htmlBody, imagePath, images);
		} catch (IOException ex) {
			LoggerConfig.getLogger().error("Can't send email", ex);

		}

	}

}
