package com.draroto.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one logger that every class of the library writes to.
 */
public class LoggerConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger("com.draroto");

	public static Logger getLogger() {
		return LOGGER;
	}
}
