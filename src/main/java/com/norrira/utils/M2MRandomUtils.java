/*
 * Fills byte arrays from a single SecureRandom shared by all callers.
 */
package com.norrira.utils;

import java.security.SecureRandom;

public class M2MRandomUtils
{
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * n cryptographically random bytes (nonces, session keys).
	 */
	public static byte[] genRandomByteArray(int n)
	{
		// n = 0 gives an empty array, and a negative n throws NegativeArraySizeException.
		byte[] bytes = new byte[n];
		sRandom.nextBytes(bytes);
		return bytes;
	}
}
