package com.mellario.browser.utils;

/**
 * Shared names. The APPINFO_* and LIMITLOGO* values are preference keys and, where the pageinfo
 * and statistics switch servers answer with them, the JSON keys of those replies as well. The
 * URL_* values name application meta-data entries that hold server addresses.
 */
public class Constants {

	/** Home web page address: preference key and pageinfo reply key. */
	public static final String APPINFO_HOMEWEBURL = "homeweburl";
	/** Search engine prefix: preference key and pageinfo reply key. */
	public static final String APPINFO_SEARCHENGINE = "searchengine";
	/** appinfo version seen at the last start. */
	public static final String APPINFO_VERSION = "appinfoversion";
	/** Statistics switch and interval: preference keys and statistics switch reply keys. */
	public static final String APPINFO_STATISTICS_SWITCH = "staswitch";
	public static final String APPINFO_STATISTICS_SPACE = "staspace";

	/** File names of the downloaded start logos under files/maopaobrw/logo/. */
	public static final String APPINFO_LOGOFILENAME = "logo";
	public static final String APPINFO_LIMITLOGOFILENAME = "limitlogo";
	/** Time window (ms) of the limited-time logo: preference keys and pageinfo reply keys. */
	public static final String LIMITLOGOSTARTTIME = "limitlogostarttime";
	public static final String LIMITLOGOENDTIME = "limitlogoendtime";

	/** Meta-data names of the hot word, recommended link and wallpaper servers. */
	public static final String URL_HOTWORD = "hotword_server";
	public static final String URL_RECOMMEND = "recommend_server";
	public static final String URL_BROWSERWALLPAPER = "wallpaper_server";

	/** Home web address meaning "no home web page": the home web page stays hidden. */
	public static final String URL_NO_HOMEWEB = "no_homeweb";
}
