/*
 * Returns 130 random bits from a SecureRandom in base 32, at most 26 characters.
 */
package com.draroto.lib;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomGenerator {
	private static final SecureRandom random = new SecureRandom();

	public static String nextKey() {
		return new BigInteger(130, random).toString(32);
	}
}
