package com.draroto.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class StringUtil {

	/**
	 * The part of text before the first separator, or the whole text when there is none.
	 */
	public static String before(String text, String separator) {
		int idx = text.indexOf(separator);
		return idx < 0 ? text : text.substring(0, idx);
	}

	/**
	 * Encodes text as UTF-8 for a URL query.
	 */
	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static String[] arrayListToArray(ArrayList<String> list) {
		return list.toArray(new String[0]);
	}
}
