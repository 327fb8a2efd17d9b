package com.mellario.browser.utils;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
// import com.mellario.browser.controller.Controller;

import java.util.Iterator;
import java.util.List;

public class UrlUtils {
	
	
	/**
	 * 判断是URL还是搜索词
	 */
	public static boolean isUrl(String url){
		// url must be non-null. Any text containing a dot counts as a URL, for example "3.14".
		if ("about:blank".equals(url)|| "about:start".equals(url)
				|| url.contains(".")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获得搜索URL
	 */
	public static String getSearchUrl(Context context, String searchTerms) {
		String SearchUrl = ConfigManager.getString(Constants.APPINFO_SEARCHENGINE,
				ConfigManager.getSearchEngine());
		// The terms are appended as given, so the engine string has to end just where the query
		// value begins.
		return SearchUrl + searchTerms;
	}
	

	/**
	 * 返回一个与传入的url字符串一样的url，如果传入的url字符串本身没有以"http://"、"https://"、
	 * "file://"、"about:blank"或"about:start"开头，
	 * 则会在url字符的开头添加"http://",然后返回
	 * @param url要返回的字符串
	 * @return 返回合法的url字符串
	 */
	public static String checkUrl(String url) {
		if (url != null && url.length() > 0) {
			url = url.trim();

			if (!(url.startsWith("http://") || url.startsWith("https://")
					|| url.startsWith("file://") || url.startsWith("about:blank")
					|| url.startsWith("about:start"))) {
				url = "http://" + url;
			}
		}
		return url;
	}
	
	/**
	 * 查找url所属域名是否在移动视图开关白名单内<br>
	 * 
	 * @return true-当前url所属域名在移动视图开关白名单内<br>
	 *         false-不在白名单内
	 */
	// Belongs to the older version: it asks controller.Controller for a mobile-view URL list the program lacks.
	/*
	public static boolean checkInMobileViewUrlList(Context context, String url) {
		boolean checkFlag = false;
		if (url != null) {
			List<String> list = Controller.getInstance().getMobileViewUrlList(
					context);

			Iterator<String> iter = list.iterator();
			while (iter.hasNext() && !checkFlag) {
				String tempUrl = (String) iter.next();

				if (url.contains(tempUrl)) {
					checkFlag = true;
				}
			}
		}
		return checkFlag;
	}
	*/
	
	
	/**
	 * 截取祯连接的祯域名部分
	 * 
	 * @param orginUrl：
	 *            原始祯连接
	 * @return 域名
	 */
	public static String interceptionUrl(String orginUrl) {
		String result = "";

		if (orginUrl != null && !orginUrl.equals("")) {
			try {
				int len1 = orginUrl.indexOf(':') + 3;
				int len = orginUrl.indexOf('/', len1);
				if (len >= 0) {
					result = orginUrl.substring(0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
