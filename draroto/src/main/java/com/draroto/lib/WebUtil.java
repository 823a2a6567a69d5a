/*
 * Builds Apache HttpClient requests and sends them all through send. send sets the timeouts,
 * optional Basic authentication and an optional UTF-8 text body, then returns the answer's body
 * bytes. The public methods differ only in HTTP verb, credentials, and whether the bytes become
 * UTF-8 text or a file. Each call opens and closes its own client, and the delay is the only
 * instance state.
 */
package com.draroto.lib;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls that return the answer's body. An answer that is not a success ends in a
 * MatrixLibException holding its status and body.
 */
public class WebUtil {

	/** Seconds to wait for the server */
	private int delay = 30;

	/**
	 * Affects calls made afterwards on this instance; the static getTextFromWeb always uses a
	 * fresh instance, so it keeps the 30-second default.
	 */
	public void setDelay(int seconds) {
		this.delay = seconds;
	}

	public static String getTextFromWeb(URL url) throws MatrixLibException {
		return text(new WebUtil().send(new HttpGet(url.toExternalForm()), null, null, null, null));
	}

	/**
	 * A null body sends none.
	 */
	public String postTextToWeb(URL url, String body, String contentType) throws MatrixLibException {
		return text(send(new HttpPost(url.toExternalForm()), null, null, body, contentType));
	}

	public String getTextFromWebBasicAuth(URL url, String user, String password) throws MatrixLibException {
		return text(send(new HttpGet(url.toExternalForm()), user, password, null, null));
	}

	public String postTextToWebBasicAuth(URL url, String user, String password, String body, String contentType) throws MatrixLibException {
		return text(send(new HttpPost(url.toExternalForm()), user, password, body, contentType));
	}

	/**
	 * The PUT carries no body and no content type.
	 */
	public String putTextToWebBasicAuth(URL url, String user, String password) throws MatrixLibException {
		return text(send(new HttpPut(url.toExternalForm()), user, password, null, null));
	}

	/**
	 * Writes the answer's body to file.
	 */
	public void getFileFromWebBasicAuth(URL url, String user, String password, File file) throws MatrixLibException {
		try {
			// The whole answer is held in memory before it is written; an error status throws
			// inside send, before the file is touched.
			Files.write(file.toPath(), send(new HttpGet(url.toExternalForm()), user, password, null, null));
		} catch (IOException ex) {
			throw new MatrixLibException(ex, "Unable to write " + file);
		}
	}

	private static String text(byte[] body) {
		return new String(body, StandardCharsets.UTF_8);
	}

	private byte[] send(HttpRequestBase request, String user, String password, String body, String contentType) throws MatrixLibException {
		// Connect and socket timeouts are both delay converted to milliseconds: the default 30
		// gives 30000 ms each.
		request.setConfig(RequestConfig.custom().setConnectTimeout(delay * 1000).setSocketTimeout(delay * 1000).build());
		if (user != null) {
			String credentials = user + ":" + password;
			request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			// A null or empty content type falls back to text/plain; the charset is always UTF-8.
			ContentType type = ContentType.create(StringUtils.defaultIfEmpty(contentType, "text/plain"), StandardCharsets.UTF_8);
			((HttpPost) request).setEntity(new StringEntity(body, type));
		}
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
			// An answer with no entity gives an empty array rather than null, so text and file
			// writing need no null check.
			byte[] answer = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			// Any status from 300 up throws, with status, reason phrase, URI and body in the
			// message, so callers see the server's own error text.
			if (status >= 300) {
				throw new MatrixLibException("HTTP " + status + " " + response.getStatusLine().getReasonPhrase() + " from " + request.getURI() + ": " + text(answer));
			}
			return answer;
		} catch (IOException ex) {
			// Only transport failures land here, wrapped with the URI; the MatrixLibException
			// thrown above for an error status is not an IOException, so it passes through
			// unchanged.
			throw new MatrixLibException(ex, "Unable to reach " + request.getURI());
		}
	}
}
