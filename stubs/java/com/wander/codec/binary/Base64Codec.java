/*
 * Small working replacement for the outside library com.wander.codec, written from its callers:
 * utils/UrlReplaceUtil encodes the '&'-separated terminal info string with it.
 */
package com.wander.codec.binary;

import com.wander.codec.EncoderException;

import java.nio.charset.StandardCharsets;

/**
 * Base64 over the characters of a Base64Dic, with '=' padding and no line breaks.
 */
public class Base64Codec {

	private final Base64Dic mDic;

	public Base64Codec(Base64Dic dic) {
		mDic = dic;
	}

	/**
	 * Encodes the string's UTF-8 bytes. Throws when the dictionary cannot stand for 64 values.
	 */
	public String encode(String text) throws EncoderException {
		if (!mDic.isUsable()) {
			throw new EncoderException("a Base64 dictionary needs 64 distinct characters other than '='");
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder((bytes.length + 2) / 3 * 4);
		for (int i = 0; i < bytes.length; i += 3) {
			int left = bytes.length - i;
			int group = (bytes[i] & 0xff) << 16;
			if (left > 1) {
				group |= (bytes[i + 1] & 0xff) << 8;
			}
			if (left > 2) {
				group |= bytes[i + 2] & 0xff;
			}
			out.append(mDic.charAt((group >> 18) & 0x3f));
			out.append(mDic.charAt((group >> 12) & 0x3f));
			out.append(left > 1 ? mDic.charAt((group >> 6) & 0x3f) : '=');
			out.append(left > 2 ? mDic.charAt(group & 0x3f) : '=');
		}
		return out.toString();
	}
}
