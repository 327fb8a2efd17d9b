/*
 * A WebChromeClient that only keeps its constructor's Context and overrides no callbacks.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * @description :列表页面chromeclient
 */
public class ListPageChromeClient extends WebChromeClient {
	private Context context=null;
	
	public ListPageChromeClient(Context contxet){
		
		this.context=contxet;
		
	}
}
