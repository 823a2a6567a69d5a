/*
 * Builds a URL from a string, returning null instead of throwing when it is malformed.
 */
package com.draroto.lib;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {
	
	public static URL safeUrl(String s) {
		try {
			return new URL(s);
		} catch (MalformedURLException ignore) {
			return null;
		}
	}

}
