/*
 * Small working replacement for the outside library it.sauronsoftware.base64 (javabase64), written
 * from its callers: utils/UrlReplaceUtil encodes the channel id for the {MOPO_CID_E} URL parameter.
 */
package it.sauronsoftware.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

	/**
	 * The string's UTF-8 bytes in standard Base64 with '=' padding, on one line.
	 */
	public static String encode(String string) {
		return java.util.Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
	}
}
