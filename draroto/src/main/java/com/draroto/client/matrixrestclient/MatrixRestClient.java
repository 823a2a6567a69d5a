package com.draroto.client.matrixrestclient;

import com.google.gson.Gson;
import com.draroto.client.matrixrestclient.struct.JobId;
import com.draroto.client.matrixrestclient.struct.JobStatus;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;
import com.draroto.lib.WebUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Client of the items server's REST API, for instance https://xyz.reqhost.example/rest/1.
 * Every path starts with the project: /{project}/export, /{project}/job/{jobId},
 * /{project}/job/{jobId}/file/{fileId} and /{project}/import.
 */
public class MatrixRestClient {

	private final String baseUrl;
	private String user;
	private String password;

	/**
	 * @param baseUrl the REST base; https:// is put in front when it names no scheme
	 */
	public MatrixRestClient(String baseUrl) {
		this.baseUrl = baseUrl.contains("://") ? baseUrl : "https://" + baseUrl;
	}

	public void setAuthorization(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * Starts the export of the items, for instance "TC-2,F-TC-3", as an XML file.
	 */
	public JobId exportItems(String project, String itemList) throws MatrixLibException {
		String answer = new WebUtil().postTextToWebBasicAuth(url(project, "/export?itemList=" + StringUtil.urlEncode(itemList)), user, password, null, null);
		return new Gson().fromJson(answer, JobId.class);
	}

	public JobStatus getJobStatus(String project, int jobId) throws MatrixLibException {
		String answer = new WebUtil().getTextFromWebBasicAuth(url(project, "/job/" + jobId), user, password);
		return new Gson().fromJson(answer, JobStatus.class);
	}

	/**
	 * Writes one file of the job to localFileName.
	 */
	public void getJobFile(String project, int jobId, int fileId, String localFileName) throws MatrixLibException {
		new WebUtil().getFileFromWebBasicAuth(url(project, "/job/" + jobId + "/file/" + fileId), user, password, new File(localFileName));
	}

	/**
	 * Uploads an exported XML file, whose items the server creates again in the project.
	 */
	public String importItems(File xmlFile, String project) throws MatrixLibException {
		HttpPost post = new HttpPost(url(project, "/import").toExternalForm());
		post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", xmlFile).build());
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
			String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new MatrixLibException("Import refused: " + answer);
			}
			return answer;
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "Unable to import " + xmlFile);
		}
	}

	private URL url(String project, String path) throws MatrixLibException {
		try {
			return new URL(baseUrl + "/" + StringUtil.urlEncode(project) + path);
		} catch (MalformedURLException ex) {
			throw new MatrixLibException(ex, "Wrong URL");
		}
	}
}
