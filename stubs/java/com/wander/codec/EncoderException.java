/*
 * Small working replacement for the outside library com.wander.codec, written from its callers:
 * utils/UrlReplaceUtil catches it around Base64Codec.encode.
 */
package com.wander.codec;

public class EncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncoderException(String message) {
		super(message);
	}
}
