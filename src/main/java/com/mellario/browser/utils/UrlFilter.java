/*
 * Parses a server entry string of the form mopoext:types:sourceId:sourceUrl into a
 * ListPageUrlItem, and returns null for anything that does not start with the prefix once trimmed.
 * The string is split on every colon and each segment's position decides its role. All segments
 * after the id are joined again with colons, so a URL that itself contains colons survives the
 * split.
 */
package com.mellario.browser.utils;

import com.mellario.browser.navigation.ListPageUrlItem;

public class UrlFilter {
    /**
     * 服务端定义的入口地址形式如下：
     * mopoext:{types}:{sourceId}:{sourceUrl}
     * <pre>
     *          字符串                 含义
     *          mopoext         前缀标识，通过此前缀判定是否需要进行地址解析
     *          types           以"|"分隔的类型列表，取值含义如下：
     *                             ad      广告申请（eventType）
     *                             list    导航列表（eventType）
     *                             hotword 点击热词条目（eventType）
     *                             image   点击中部广告大图（sourceType）
     *                             text    点击中部广告text条目（sourceType）
     *                             bottom  点击底部导航栏（extType）
     *                             top     进入全部界面时点击顶部tab（extType）
     *                             mid     进入全部界面时点击中间tab（extType）
     *          sourceId        主DM编号
     *          sourceUrl       地址串，其余部分按":"重新拼接而成
     * </pre>
     * 例如，对于点击中部广告文字条目，会得到这个广告地址字符串：
     * mopoext:ad|text:123:http://www.g.cn/logo.png
     */

    public static final String LIST_PAGE_PREFIX = "mopoext:";
    /**
     * 过滤出从服务端返回的ListPage的Url的信息
     *
     * @param orginUrl 服务端返回完整消息
     * @return 返回ListPageUrlItem对象，不是以mopoext:开头时返回null
     */
    public static ListPageUrlItem filterListPageItem(String orginUrl) {
        ListPageUrlItem urlItem = null;
        // The prefix test runs on the trimmed string, so surrounding whitespace is tolerated. Null
        // or empty input skips the block and leaves urlItem null.
        if (orginUrl != null && !orginUrl.equals("") && orginUrl.trim().startsWith(LIST_PAGE_PREFIX)) {
            String[] splitedStr = orginUrl.trim().split(":");
            int i = 0;//区别子条目标记
            urlItem = new ListPageUrlItem();
            for (String strs : splitedStr) {
                if (i == 1) {
                    //类型参数
                    String[] types = strs.split("\\|");
                    // Unrecognised types are ignored. When several types of the same kind appear,
                    // the last one wins because each setter overwrites the previous value.
                    for(String type : types) {
                        if (type.equals("ad")) {
                            urlItem.setEventType("ad");
                        } else if (type.equals("list")) {
                            urlItem.setEventType("list");
                        } else if (type.equals("image")) {
                            urlItem.setSourceType("image");
                        } else if (type.equals("text")) {
                            urlItem.setSourceType("text");
                        } else if (type.equals("bottom")) {
                            urlItem.setExtType("bottom");
                        } else if (type.equals("top")) {
                            urlItem.setExtType("top");
                        } else if (type.equals("mid")) {
                            urlItem.setExtType("mid");
                        } else if (type.equals("hotword")) {
                            urlItem.setEventType("hotword");
                        }
                    }
                } else if (i == 2) {
                    urlItem.setSourceId(strs);
                } else if (i != 0) {
                    if (urlItem.getSourceUrl() == null) {
                        urlItem.setSourceUrl("" + strs);
                    } else {
                        urlItem.setSourceUrl(urlItem.getSourceUrl() + ":" + strs);
                    }
                }
                i++;
            }
        }
        return urlItem;
    }
}
