/*
 * Runs an external command, gives it no input, and collects its standard output and standard error
 * as lines. Error is drained on another thread while output is read here. That way a process that
 * fills one pipe can't block while the other pipe is being read.
 */
package com.draroto.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

public class ExecUtil {

	public static ArrayList<String> exec(String[] command) throws MatrixLibException {
		return exec(command, null);
	}

	/**
	 * Runs the command and waits for it. Returns its output lines, then its error lines prefixed
	 * "E|". A command that can't be started throws.
	 */
	public static ArrayList<String> exec(String[] command, Logger logger) throws MatrixLibException {
		try {
			if (logger != null) {
				logger.debug("exec {}", String.join(" ", command));
			}
			Process process = new ProcessBuilder(command).start();
			// Closing stdin at once gives the command end of input, so a command that reads stdin
			// doesn't wait forever.
			process.getOutputStream().close();
			CompletableFuture<ArrayList<String>> errors = CompletableFuture.supplyAsync(() -> readLines(process.getErrorStream(), "E|"));
			ArrayList<String> lines = readLines(process.getInputStream(), "");
			// Error lines are appended after all output lines, so the two groups stay apart rather
			// than interleaved, e.g. ["a", "E|b"].
			lines.addAll(errors.join());
			// The exit code is only logged; a failing command still returns its lines and does not
			// throw.
			int exit = process.waitFor();
			if (logger != null) {
				logger.debug("exit code {}: {}", exit, lines);
			}
			return lines;
		} catch (IOException | InterruptedException ex) {
			throw new MatrixLibException(ex, "Unable to run " + command[0]);
		}
	}

	private static ArrayList<String> readLines(InputStream in, String prefix) {
		ArrayList<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(prefix + line);
			}
		} catch (IOException ex) {
			// A read failure becomes one more E| line instead of an exception.
			lines.add("E|" + ex.getMessage());
		}
		return lines;
	}
}
