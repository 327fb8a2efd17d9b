/*
 * Small working replacement for the outside library com.wander.codec, written from its callers:
 * utils/UrlReplaceUtil builds a Base64Codec over new Base64Dic("") to encode the terminal info for
 * the {MOPO_TI_E} URL parameter.
 */
package com.wander.codec.binary;

/**
 * The 64 characters a Base64Codec writes for the values 0 to 63. An empty dictionary stands for
 * the standard alphabet A-Z, a-z, 0-9, '+', '/'.
 */
public class Base64Dic {

	static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private final String mChars;

	public Base64Dic(String chars) {
		mChars = chars.length() == 0 ? STANDARD : chars;
	}

	/**
	 * True when the dictionary holds exactly 64 distinct characters, none of them the '=' pad.
	 */
	boolean isUsable() {
		if (mChars.length() != 64 || mChars.indexOf('=') != -1) {
			return false;
		}
		for (int i = 0; i < 64; i++) {
			if (mChars.indexOf(mChars.charAt(i)) != i) {
				return false;
			}
		}
		return true;
	}

	char charAt(int value) {
		return mChars.charAt(value);
	}
}
