/*
 * Runs the curl command-line tool through ExecUtil to make one HTTP request and returns the
 * response body, which curl writes to a temporary file that is then read back as UTF-8. A request
 * body also travels through a temporary file, and the finally block deletes both files whether the
 * call succeeds or fails.
 */
package com.draroto.lib;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Curl {

	public static class CurlException extends Exception {

		public CurlException(String s) {
			super(s);
		}

	}

	public static String curl(String method, ArrayList<String> headers, URL url, String body) throws CurlException {
		String outFile = null;
		String temp = null;
		try {
			ArrayList<String> command = new ArrayList<String>();
			command.add("curl");
			command.add("-sS");
			if (FileUtil.runOnWindows()) {
				command.add("--cacert");
				command.add("c:\\root.pem");
			}
			command.add("-X" + method);
			if (headers != null) {
				for (String header : headers) {
					command.add("-H");
					command.add(quoted(header));
				}
			}
			outFile = FileUtil.createTempFileNameButNoFile("curl", "output");
			command.add("-o");
			command.add(outFile);
			command.add(url.toExternalForm());
			if (StringUtils.isNotEmpty(body)) {
				temp = FileUtil.createTempFileNameButNoFile("curl", "body");
				FileUtil.createTextFile(temp, body);
				command.add("-d");
				command.add("@" + temp);
			}
			ArrayList<String> exec = ExecUtil.exec(StringUtil.arrayListToArray(command), LoggerConfig.getLogger());
			// Any output line starting with "E|" is treated as a failure.
			for (String s : exec) {
				if (s.startsWith("E|")) {
					throw new CurlException(s);
				}
			}
			String ret = FileUtil.readUtf8File(outFile);
			return ret;
		} catch (Throwable ex) {
			// Every failure, including the CurlException thrown above, is rewrapped keeping only
			// its message.
			throw new CurlException(ex.getMessage());
		} finally {
			for (String file : new String[] { outFile, temp }) {
				if (file != null) {
					new File(file).delete();
				}
			}
		}
	}

	/**
	 * Only on Windows is the header wrapped: in single quotes if it contains a double quote,
	 * otherwise in double quotes.
	 */
	private static String quoted(String header) {
		if (FileUtil.runOnWindows()) {
			if (header.contains("\"")) {
				return "'" + header + "'";
			} else {
				return "\"" + header + "\"";
			}
		} else {
			return header;
		}
	}
}
