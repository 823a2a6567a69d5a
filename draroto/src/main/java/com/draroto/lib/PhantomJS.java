/*
 * Drives an external PhantomJS executable to render an HTML file and save the resulting page
 * content. setExecutablePath overrides the per-platform default, and the other methods read the
 * path through getExecutablePath. convertHtml writes a short JavaScript file from a template, runs
 * the executable on it, deletes the script, and can then strip script elements from the output.
 */
package com.draroto.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhantomJS {

	/**
	 * Null means the platform default; being static, one setting applies to all callers in the
	 * JVM.
	 */
	private static String customPath = null;

	public static void setExecutablePath(String in) {
		customPath = in;
	}

	public static boolean isInstalled() {
		try {
			getVersion();
			return true;
		} catch (MatrixLibException ex) {
			return false;
		}
	}

	private static String getExecutablePath() {
		if (customPath != null) {
			return customPath;
		} else {
			if (FileUtil.runOnWindows()) {
				return "C:\\phantomjs\\phantomjs.exe";
			} else {
				return "/usr/local/bin/phantomjs";
			}
		}
	}

	public static String getVersion() throws MatrixLibException {
		ArrayList<String> ret = ExecUtil.exec(new String[] { getExecutablePath(), "-v" });
		if (ret == null) {
			throw new MatrixLibException("Unable to run phatomjs. Not installed");
		} else {
			String ver = ret.get(0);
			// Only a first output line beginning with "1." is accepted; any other version makes
			// getVersion, and so isInstalled, fail.
			if (ver.startsWith("1.")) {
				return ver;
			} else {
				throw new MatrixLibException("Unable to run phatomjs. Version returned [" + ver + "]. Expecting 1.something");
			}
		}
	}

	public static void convertHtml(String sourceFile, String targetFile, int timeOutMilliSeconds, boolean stripScripts) throws MatrixLibException {
		try {
			String jsFile = FileUtil.createTempFile("phantom", ".js");
			String content = "" +
					"var page = require('webpage').create(),\n" +
					"    system = require('system'),\n" +
					"    address;\n" +
					"\n" +
					"address = system.args[1];\n" +
					"page.open(address, function (status) {\n" +
					"    if (status !== 'success') {\n" +
					"        console.log('Unable to load the address!');\n" +
					"        phantom.exit(1);\n" +
					"    } else {\n" +
					"        window.setTimeout(function () {\n" +
					"            var content = page.content;\n" +
					"            var fs = require('fs');\n" +
					"            fs.write('$2', content, 'w');" +
					"            phantom.exit();\n" +
					"        }, $1);\n" +
					"    }\n" +
					"});";

			// On Windows backslashes are doubled so the path survives as a JavaScript string
			// literal in the generated script.
			String targetFileInScript = targetFile;
			if (FileUtil.runOnWindows()) {
				targetFileInScript = targetFile.replace("\\", "\\\\");
			}

			// $1 becomes the wait in milliseconds after the page loads before its content is
			// written, and $2 the target path.
			FileUtil.createTextFile(jsFile, content.replace("$1", "" + timeOutMilliSeconds).replace("$2", targetFileInScript));
			System.out.println("About to run " + getExecutablePath() + " " + jsFile + " " + sourceFile);
			try {
				ExecUtil.exec(new String[] { getExecutablePath(), jsFile, sourceFile });
			} finally {
				File toDelete = new File(jsFile);
				toDelete.delete();
			}
			if (stripScripts) {
				removeScriptsInHtmlFile(targetFile);
			}

		} catch (IOException ex) {
			MatrixLibException mex = new MatrixLibException(ex.getMessage());
			mex.addDetail("PhantomJS.convertHtml");
			throw mex;
		}

	}

	private static void removeScriptsInHtmlFile(String htmlFile) throws MatrixLibException {
		try {
			String content = FileUtil.readUtf8File(htmlFile);
			boolean done = false;
			do {
				int start = content.indexOf("<script");
				if (start < 0) {
					done = true;
				} else {
					int end = content.indexOf("</script>", start);
					if (end < 0) {
						done = true;
					} else {
						// Cuts from "<script" through the end of the next "</script>", whose 9
						// characters end + 9 skips. An opening tag with no closing one ends the
						// loop and stays in the text.
						content = content.substring(0, start) + content.substring(end + 9);
					}
				}
			} while (!done);
			FileUtil.createTextFile(htmlFile, content);

		} catch (IOException ex) {
			throw new MatrixLibException(ex.getMessage());
		}
	}

}
