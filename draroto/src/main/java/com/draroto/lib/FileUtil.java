package com.draroto.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	public static boolean runOnWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * Creates an empty temporary file and returns its path.
	 */
	public static String createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix).getAbsolutePath();
	}

	/**
	 * Returns the path of a temporary file that does not exist yet.
	 */
	public static String createTempFileNameButNoFile(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix);
		file.delete();
		return file.getAbsolutePath();
	}

	/**
	 * Writes content as UTF-8, replacing the file.
	 */
	public static void createTextFile(String path, String content) throws IOException {
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String readUtf8File(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
