/*
 * Copies a local file to an archive by running two external shell scripts, one that creates a
 * remote folder and one that uploads a file, both found in a folder set by the system property
 * draroto.backup.bin. copyToArchive derives a month folder and a day folder from the start of the
 * file name, creates them only for certain names, then uploads.
 */
package com.draroto.lib;

import java.io.File;

import org.slf4j.Logger;

public class BackupUtil {

	private static final String BIN_FOLDER = System.getProperty("draroto.backup.bin", "/home/oops/bin");
	private static final String MKDIR_SCRIPT = BIN_FOLDER + "/remote_mkdir.sh";
	private static final String UPLOAD_FILE_SCRIPT = BIN_FOLDER + "/upload_file.sh";

	private static void createFolderOnArchive(String remoteFolder) throws MatrixLibException {
		try {
			LoggerConfig.getLogger().info("-- launching remote mkdir {} ({}) --", MKDIR_SCRIPT, remoteFolder);
			String[] create = new String[] { MKDIR_SCRIPT, remoteFolder };
			ExecUtil.exec(create, LoggerConfig.getLogger());
		} catch (MatrixLibException m) {
			// The existence check only picks the log message; the caught exception is rethrown in
			// both cases.
			File script = new File(MKDIR_SCRIPT);
			if (!script.exists()) {
				LoggerConfig.getLogger().error("Unable to run script {} : doesn't exist", MKDIR_SCRIPT);
			} else {
				LoggerConfig.getLogger().error("Unable to run script {} : {}", MKDIR_SCRIPT, m.getMessage());
			}
			throw m;
		}
	}

	private static void copyFileToArchive(String localFile, String remoteFolder) throws MatrixLibException {
		try {
			LoggerConfig.getLogger().info("-- launching upload {} ({},{}) --", UPLOAD_FILE_SCRIPT, localFile, remoteFolder);
			String[] create = new String[] { UPLOAD_FILE_SCRIPT, localFile, remoteFolder };
			ExecUtil.exec(create, LoggerConfig.getLogger());
		} catch (MatrixLibException m) {
			File script = new File(UPLOAD_FILE_SCRIPT);
			if (!script.exists()) {
				LoggerConfig.getLogger().error("Unable to run script {} : doesn't exist", UPLOAD_FILE_SCRIPT);
			} else {
				LoggerConfig.getLogger().error("Unable to run script {} : {}", UPLOAD_FILE_SCRIPT, m.getMessage());
			}
			throw m;
		}
	}

	public static void copyToArchive(Logger logger, String localFolder, String localFile, String targetFolder) throws MatrixLibException {
		// The name needs at least 11 characters, and at least 13 unless character 10 is '.', or
		// charAt and substring throw. For a name starting "AAAA-BB-CC", the day folder is
		// targetFolder + "/AAAA-BB/AAAA-BB-CC".
		String monthFolder = targetFolder + "/" + localFile.substring(0, 7);
		String finalFolder = monthFolder + "/" + localFile.substring(0, 10);
		// Folders are created only when '.' or "_00" follows the first ten characters; other files
		// are uploaded into the day folder without creating it here.
		if ((localFile.charAt(10) == '.') || (localFile.substring(10, 13).equals("_00"))) {
			// The month folder must exist before the day folder inside it, so it is created first.
			// It is created only when characters 8-9, the day of the month, are "01".
			if (localFile.substring(8, 10).equals("01")) {
				logger.info("-- creating new MONTH backup folder on target --");
				createFolderOnArchive(monthFolder);
			}
			logger.info("-- creating new day backup folder on target --");
			createFolderOnArchive(finalFolder);
		}
		copyFileToArchive(localFolder + "/" + localFile, finalFolder);
	}
}
