package com.lorredex.agent.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * RC4 decryption of the configuration buffer and of encrypted queries. The encrypted text is
 * written as hexadecimal digits; the plain text is UTF-8.
 */
public class Decrypt {

	private static final String CNST_RC4 = "RC4";
	private static final byte[] CNST_KEY = "lorredex-agent-rc4".getBytes(StandardCharsets.UTF_8);

	public static String DecryptRC4(String text) throws Exception {
		// A new Cipher for each call, since one Cipher instance must not be shared between
		// threads.
		Cipher cipher = Cipher.getInstance(CNST_RC4);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CNST_KEY, CNST_RC4));
		// trim drops surrounding whitespace, such as a trailing newline in a buffer file.
		// decodeHex throws on an odd number of digits or a non-hex character.
		return new String(cipher.doFinal(Hex.decodeHex(text.trim())), StandardCharsets.UTF_8);
	}

	/**
	 * Decrypts the text when its type is RC4; any other type gives the text back as it is.
	 */
	public static String decrypt(String text, String type) throws Exception {
		// The type is compared case-sensitively, and a null type returns the text unchanged.
		return CNST_RC4.equals(type) ? DecryptRC4(text) : text;
	}
}
