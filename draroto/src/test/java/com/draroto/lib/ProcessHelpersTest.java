/*
 * Checks process and utility helpers of the lib package. Curl runs against a JDK HttpServer,
 * PhantomJS against small executables, and BackupUtil against copies of scripts from ../stubs/bin,
 * alongside the key and URL helpers. Settings go through static setters and System.setProperty,
 * and the property stays set for the rest of the run. The backup test needs the DRAROTO_ARCHIVE
 * environment variable.
 */
package com.draroto.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessHelpersTest {

	@Test
	void curlSendsMethodHeadersAndBodyAndReportsARefusedConnection() throws Exception {
		// Port 0 lets the system choose a free port. The handler echoes the method, the X-Test
		// header and the body joined by '|', so each Curl result shows what was sent, for example
		// GET|one| when there is no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] answer = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
		try {
			assertEquals("GET|one|", Curl.curl("GET", new ArrayList<>(List.of("X-Test: one")), url, null));
			assertEquals("POST|two|{\"a\": 1}", Curl.curl("POST", new ArrayList<>(List.of("X-Test: two", "Content-Type: application/json")), url, "{\"a\": 1}"));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped, the same URL refuses connections. The message must start
		// with E| followed by curl's text for exit code 7, curl's code for a failed connection.
		Curl.CurlException refused = assertThrows(Curl.CurlException.class, () -> Curl.curl("GET", null, url, null));
		assertTrue(refused.getMessage().startsWith("E|curl: (7)"), refused.getMessage());
	}

	@Test
	void phantomJsIsFoundByItsVersionAndWritesThePageWithoutScripts() throws Exception {
		// A shell script that prints 2.1.1 is an executable of another version. Like a path that
		// does not exist, it must make isInstalled false and getVersion throw.
		Path other = Files.createTempFile("phantom2", ".sh");
		Files.writeString(other, "#!/bin/sh\necho 2.1.1\n");
		other.toFile().setExecutable(true);
		for (String missing : List.of("/nonexistent/phantomjs", other.toString())) {
			PhantomJS.setExecutablePath(missing);
			assertFalse(PhantomJS.isInstalled());
			assertThrows(MatrixLibException.class, PhantomJS::getVersion);
		}

		PhantomJS.setExecutablePath(new File("../stubs/bin/phantomjs").getAbsolutePath());
		assertTrue(PhantomJS.isInstalled());
		assertEquals("1.9.8", PhantomJS.getVersion());
		Path source = Files.createTempFile("page", ".html");
		Files.writeString(source, "<html><script src=\"a.js\"></script><p>kept</p><script>\nalert(1)</script></html>");
		Path target = Files.createTempFile("rendered", ".html");
		// With false, the target equals the source byte for byte. With true, both script elements
		// are removed, the one with src and the one spanning a newline, and nothing else changes.
		PhantomJS.convertHtml(source.toString(), target.toString(), 10, false);
		assertEquals(Files.readString(source), Files.readString(target));
		PhantomJS.convertHtml(source.toString(), target.toString(), 10, true);
		assertEquals("<html><p>kept</p></html>", Files.readString(target));
	}

	@Test
	void backupsCreateTheMonthAndDayFoldersWhenTheyStart() throws Exception {
		Path bin = Files.createTempDirectory("bin");
		// BackupUtil finds its scripts in this temporary bin folder, so deleting upload_file.sh
		// below makes a later copy fail with MatrixLibException.
		System.setProperty("draroto.backup.bin", bin.toString());
		for (String script : List.of("remote_mkdir.sh", "upload_file.sh")) {
			Files.copy(Path.of("../stubs/bin", script), bin.resolve(script));
		}
		Path archive = Path.of(System.getenv("DRAROTO_ARCHIVE"));
		Files.createDirectories(archive.resolve("backups"));
		Path local = Files.createTempDirectory("local");
		for (String name : List.of("2026-12-01_00.tgz", "2026-12-05.tgz", "2026-12-05_01.tgz")) {
			Files.writeString(local.resolve(name), name);
			BackupUtil.copyToArchive(LoggerConfig.getLogger(), local.toString(), name, "backups");
		}
		// The expected layout is backups/YYYY-MM/YYYY-MM-DD/name. The folders come from the date
		// in the name, so the suffixes _00 and _01 do not change the folder, and 2026-12-05.tgz
		// shares its day folder with 2026-12-05_01.tgz.
		assertEquals("2026-12-01_00.tgz", Files.readString(archive.resolve("backups/2026-12/2026-12-01/2026-12-01_00.tgz")));
		assertEquals("2026-12-05.tgz", Files.readString(archive.resolve("backups/2026-12/2026-12-05/2026-12-05.tgz")));
		assertEquals("2026-12-05_01.tgz", Files.readString(archive.resolve("backups/2026-12/2026-12-05/2026-12-05_01.tgz")));

		Files.delete(bin.resolve("upload_file.sh"));
		assertThrows(MatrixLibException.class, () -> BackupUtil.copyToArchive(LoggerConfig.getLogger(), local.toString(), "2026-12-05_02.tgz", "backups"));
	}

	@Test
	void randomKeysDifferAndMalformedUrlsGiveNull() {
		String key = RandomGenerator.nextKey();
		// Keys use 0-9 and a-v, the 32 digits of base 32, and are at most 26 long. Two calls in a
		// row must differ.
		assertTrue(key.matches("[0-9a-v]{1,26}"), key);
		assertNotEquals(key, RandomGenerator.nextKey());
		assertEquals("https://example.com/a", UrlUtil.safeUrl("https://example.com/a").toString());
		assertNull(UrlUtil.safeUrl("no scheme"));
	}
}
