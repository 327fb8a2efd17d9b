/*
 * Reads the start of a list-page HTML document, either from the app's assets or from a local file,
 * and builds a ListPage from the pageid, pageversion and pagecontent attributes of its meta tag.
 * The Context overload opens the stream and hands it to the InputStream overload. The InputStream
 * overload returns null unless all three attributes are found and non-empty. The Context overload
 * then stores the original path on the result.
 */
package com.mellario.browser.utils;

import android.content.Context;

import com.mellario.browser.navigation.ListPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML解析工具
 * 
 */
public class HtmlParseUtils {

    // html meta信息属性
    private static final String PAGE_CONTENT = "pagecontent";
    private static final String PAGE_ID = "pageid";
    private static final String PAGE_VERSION = "pageversion";

    /**
     * 列表页面的assets文件路径
     */
    public static final String LISTPAGE_ASSETS_FILE_NAME = "/html/listpage.html";

    /**
     * 列表页面的assets访问地址
     */
    public static final String LISTPAGE_ASSETS_URL = "file:///android_asset" + LISTPAGE_ASSETS_FILE_NAME;

    /**
     * path must be non-null. Only the exact asset URL is opened from assets; any other value is
     * treated as a file-system path, and a missing file returns null at once.
     */
    public static ListPage getListPageInfoFromHTML(Context context, String path) {
        InputStream is = null;
        if (path.equals(LISTPAGE_ASSETS_URL)) {
            // For the asset URL the relative name works out to "html/listpage.html".
            try {
                // 去掉"android_asset/"前缀，得到assets内的相对路径
                String relative = LISTPAGE_ASSETS_URL.substring(LISTPAGE_ASSETS_URL.indexOf("android_asset")
                        + "android_asset/".length());
                is = context.getResources().getAssets().open(relative);
            } catch (IOException e) {
                // If opening fails, is stays null and the method returns null.
                e.printStackTrace();
            }
        } else {
            // 检查路径是否存在
            File file = new File(path);
            if (file != null && file.exists()) {
                try {
                    is = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
        }
        ListPage listPageInfo = null;
        if (is != null) {
            // 解析HTML文件的META信息，并返回LIST页面信息
            listPageInfo = getListPageInfoFromHTML(is);
            if (listPageInfo != null) {
                listPageInfo.setPageLocalUrl(path);
            }
        }
        return listPageInfo;
    }

    /**
     * <b>方法说明：</b><br>
     * 解析HTML文件的META信息，并返回LIST页面信息
     */
    public static ListPage getListPageInfoFromHTML(InputStream is) {
        ListPage listPageInfo = null;
        if (is == null) {
            return listPageInfo;
        }
        // 读取输入流
        StringBuffer data = new StringBuffer();
        // 截取的html长度，meta信息是在head标签里面一般应该是在前百字内容
        final int maxLength = 200;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Whole lines are appended without their line breaks until the buffer reaches 200
            // chars, so it can overshoot: lines of 150 chars give 150, then 300, and then the loop
            // stops.
            while ((line = reader.readLine()) != null) {
                if (data.length() < maxLength) {
                    data.append(line);
                } else {
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String content = data.toString();
        // Matches an opening meta tag whose first attribute name starts with page, e.g. <meta
        // pageid="7" pageversion="2" pagecontent="news">; the loop below keeps only the last such
        // tag.
        String regex = "<(S*meta\\s\\bpage)[^>]*>";
        int flags = Pattern.DOTALL;
        Pattern p = Pattern.compile(regex, flags);
        Matcher m = p.matcher(content);
        String metaInfo = "";
        while (m.find()) {
            // 找META信息
            metaInfo = m.group();
        }
        if (isTextNotEmpty(metaInfo)) {
            // 解析META信息
            String pageId = "";
            String pageVersion = "";
            String pageContent = "";

            // 获取PID
            flags = Pattern.DOTALL;
            // The non-greedy group stops at the first closing quote, and if an attribute repeats
            // the last value wins; the sample tag gives "7", "2" and "news".
            regex = PAGE_ID + "=\\\"(.*?)\\\"";
            p = Pattern.compile(regex, flags);
            m = p.matcher(metaInfo);
            while (m.find()) {
                // 找PID
                pageId = m.group(1);
            }

            // 获取VERSION
            flags = Pattern.DOTALL;
            regex = PAGE_VERSION + "=\\\"(.*?)\\\"";
            p = Pattern.compile(regex, flags);
            m = p.matcher(metaInfo);
            while (m.find()) {
                // 找VERSION
                pageVersion = m.group(1);
            }

            // 获取CONTENT
            flags = Pattern.DOTALL;
            regex = PAGE_CONTENT + "=\\\"(.*?)\\\"";
            p = Pattern.compile(regex, flags);
            m = p.matcher(metaInfo);
            while (m.find()) {
                // 找CONTENT
                pageContent = m.group(1);
            }

            // Any missing or empty attribute leaves the result null.
            if (isTextNotEmpty(pageId) && isTextNotEmpty(pageVersion) && isTextNotEmpty(pageContent)) {
                listPageInfo = new ListPage(pageId, pageVersion, pageContent);
            }
        }

        return listPageInfo;
    }

    /**
     * False for null and for the empty string; whitespace-only text counts as non-empty.
     */
    public static boolean isTextNotEmpty(String text) {
        return text != null && !text.equals("");
    }

}
