package com.draroto.client;

import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.WebUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A client to contact the MatrixJira server
 */
public class MatrixJiraClient {

	public static final String MATRIXJIRA_URL = System.getProperty("draroto.links.url", "https://links.vendor.example");

	public static final String MATRIXJIRA_C_URL = System.getProperty("draroto.links-c.url", "https://links-c.vendor.example");

	private final String matrixJiraUrl;

	private final boolean speculoos;

	/**
	 * The flag picks the base URL that every call from this instance uses.
	 */
	public MatrixJiraClient(boolean speculoos) {
		this.speculoos = speculoos;
		if (speculoos) {
			matrixJiraUrl = MATRIXJIRA_C_URL;
		} else {
			matrixJiraUrl = MATRIXJIRA_URL;
		}
	}

	/**
	 * Add one link to the matrixjira server
	 * @param matrixId the Matrix instance id
	 * @param matrixProject for instance MP
	 * @param matrixItem for instance R1
	 * @param jiraInstance for instance 123
	 * @param jiraIssue for instance X-44
	 */
	public String addLink(int matrixId, String matrixProject, String matrixItem, int jiraInstance, String jiraIssue) throws MatrixLibException {
		try {
			// Values are appended unencoded, so project, item and issue must be query-safe, e.g.
			// MP, R1 and X-44.
			URL fullUrl = new URL(matrixJiraUrl + "/rest/1/link"
					+ "?matrixId=" + matrixId
					+ "&matrixProject=" + matrixProject
					+ "&matrixItem=" + matrixItem
					+ "&jiraInstance=" + jiraInstance
					+ "&jiraIssue=" + jiraIssue);
			LoggerConfig.getLogger().debug("Before POST {}", fullUrl);
			WebUtil webUtil = new WebUtil();
			String ret = webUtil.postTextToWeb(fullUrl, null, null);
			LoggerConfig.getLogger().debug("Answer {}", ret);
			return ret;
		} catch (MalformedURLException ex) {
			LoggerConfig.getLogger().error("Exception addLink {}", ex.getMessage(), ex);
			throw new MatrixLibException("Malformed URL in addLink");
		} catch (MatrixLibException ex) {
			LoggerConfig.getLogger().error("Exception addLink {}", ex.getMessage(), ex);
			throw ex;
		}
	}
}
