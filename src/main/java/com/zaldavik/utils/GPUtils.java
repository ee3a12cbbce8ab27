/*
 * Hashes text to a lowercase hex MD5 digest.
 */
package com.zaldavik.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GPUtils
{
	/**
	 * The MD5 hash of the text's UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String computeMD5Hash(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// %02x on a byte gives two digits even for negatives, as the formatter adds 256:
				// byte -1 gives ff, byte 10 gives 0a.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// MD5 is required on every Java platform, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
