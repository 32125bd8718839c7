/*
 * Signs a request URL by hashing the secret followed by the URL with MD5 and returning the digest
 * as 32 lowercase hex digits.
 */
package com.dalrono.rc2p.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5URLEncoder {

	/**
	 * 生成access token：secret与url拼接后的MD5（小写十六进制）
	 */
	public static String getAccessToken(String secret, String url) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest((secret + url).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking turns each byte into an int from 0 to 255, so every byte gives exactly
				// two digits, e.g. -1 gives ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
