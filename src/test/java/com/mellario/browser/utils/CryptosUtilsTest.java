/*
 * Checks that CryptosUtils.encodeAES output can be decrypted on its own. The key is the MD5 digest
 * of the package name's UTF-8 bytes, and the cipher is AES in ECB mode with PKCS5 padding;
 * decryption must return the original JSON.
 */
package com.mellario.browser.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptosUtilsTest {

	/** The server side decrypts "info" with AES/ECB and the MD5 of the package name as key. */
	@Test
	public void serverDecryptsWithPackageNameKey() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String json = "{\"imei\":\"123\",\"w\":480}";

		byte[] sent = CryptosUtils.encodeAES(json, context);

		// MD5 gives 16 bytes, so SecretKeySpec makes an AES-128 key.
		byte[] key = MessageDigest.getInstance("MD5").digest("com.mellario.browser".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The whole decrypted string is compared as UTF-8, so a key, padding or charset mismatch
		// fails the test.
		assertEquals(json, new String(cipher.doFinal(sent), "UTF-8"));
	}
}
