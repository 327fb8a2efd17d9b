package com.mellario.browser.utils;

import android.content.Context;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the terminal info sent to the servers (the "info" field, with enc = 1).
 * Cipher: AES/ECB/PKCS5Padding; key: the 16-byte MD5 digest of the application's package name
 * (UTF-8), so the server decrypts with the same digest of "com.mellario.browser".
 */
public class CryptosUtils {

	/** Encrypts the UTF-8 bytes of text; returns null if the cipher cannot be used. */
	public static byte[] encodeAES(String text, Context context) {
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(
					context.getPackageName().getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(text.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
