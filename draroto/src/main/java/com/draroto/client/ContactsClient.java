package com.draroto.client;

import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;
import com.draroto.lib.WebUtil;
import com.draroto.lib.XmlUtil;

import java.io.IOException;
import java.net.URL;

/**
 * Does all the calls to the contacts server
 */
public class ContactsClient implements Runnable {
	public static final String CONTACTS_MASTER_URL = System.getProperty("draroto.contacts.url", "https://contacts.vendor.example");

	private String userId;
	private String path;
	private String ip;

	public ContactsClient() {
	}

	/**
	 * Stores the arguments in the fields of a new client and returns at once; its run() then posts
	 * them on a new thread. Failures there are only logged and never reach the caller.
	 */
	public void postVisitOtherThread(String userId, String path, String ip) {
		ContactsClient visit = new ContactsClient();
		visit.userId = userId;
		visit.path = path;
		visit.ip = ip;
		Thread otherThread = new Thread(visit);
		otherThread.start();
	}

	/**
	 * Post a visit to the contacts server
	 *
	 * @param userId the visiting user id
	 * @param path   the visited path (URL encoded before sending)
	 * @param ip     the visitor ip
	 */
	public String postVisit(String userId, String path, String ip) throws MatrixLibException {
		String ret = "";
		try {
			// Only path is URL-encoded; userId and ip must already be valid inside a query string.
			URL fullUrl = new URL(CONTACTS_MASTER_URL + "/rest/visit?mr.u=" + userId
					+ "&path=" + StringUtil.urlEncode(path)
					+ "&ip=" + ip);
			WebUtil webUtil = new WebUtil();
			// No body and no content type are passed; all data travels in the query string.
			ret = webUtil.postTextToWebBasicAuth(fullUrl, "visitor", "<visitor-password>", null, null);
			return ret;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "OopsClient.getConfig - IO");
		} catch (XmlUtil.XmlUtilException ex) {
			throw new MatrixLibException(ex, "OopsClient.getConfig - XML");
		}
	}


	/**
	 * Thread body: logs the result or the error, and returns nothing to the starter.
	 */
	@Override
	public void run() {
		String res = null;
		try {
			LoggerConfig.getLogger().info("Calling contacts: {},{}", userId, path);
			res = postVisit(userId, path, ip);
			LoggerConfig.getLogger().info("Result of threaded call to contacts: {}", res);
		} catch (MatrixLibException ex) {
			LoggerConfig.getLogger().error("Error calling contacts", ex);
		}
	}
}
