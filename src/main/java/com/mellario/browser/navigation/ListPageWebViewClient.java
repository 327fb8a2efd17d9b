/*
 * Intercepts each non-empty URL a list page tries to open and loads it in the current tab instead
 * of the WebView. The URL is first mapped through UrlFilter, and a matching item can swap in its
 * source URL and send statistics to the listener. CID and TIE keyword replacement is then applied.
 * Null or empty URLs fall back to default handling.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellario.browser.main.TabManager;
import com.mellario.browser.utils.UrlFilter;
import com.mellario.browser.utils.UrlReplaceUtil;

public class ListPageWebViewClient extends WebViewClient {

    private ListPagelistener mListPagelistener;
    private Context mContext;
    private TabManager mTabManager;

    public ListPageWebViewClient(Context context, TabManager tabmanager, ListPagelistener listenr) {
        mContext = context;
        mTabManager = tabmanager;
        mListPagelistener = listenr;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean ret = false;
        if (url != null && !url.equals("")) {

            // 上报统计数据
            ListPageUrlItem mUrlItems = UrlFilter.filterListPageItem(url);
            if (mUrlItems != null) {
                if (mUrlItems.getSourceUrl() != null && !mUrlItems.getSourceUrl().equals("")) {
                    // The item's source URL replaces the clicked one, so replacement and loading
                    // below use it.
                    url = mUrlItems.getSourceUrl();
                    if (mListPagelistener != null && mUrlItems.getEventType() != null
                        && !mUrlItems.getEventType().equals(""))
                        mListPagelistener.statisticsUpdater(mUrlItems);

                }
            }
            // 直接加载URL的时候，也进行关键字替换
            if (UrlReplaceUtil.needReplaceCID(url) || UrlReplaceUtil.needReplaceTIE(url)) {
                // Both replacements run when either check matches; replaceCID runs first, and
                // replaceTIE also needs the context.
                url = UrlReplaceUtil.replaceCID(url);
                url = UrlReplaceUtil.replaceTIE(url, mContext);
            }
            if (mTabManager != null) {
                mTabManager.getCurrentTab().loadUrl(url);
            }
            // True is returned even when mTabManager is null, so the WebView never loads the URL
            // itself.
            ret = true;
        } else {
            ret = super.shouldOverrideUrlLoading(view, url);
        }
        return ret;
    }

}
