package com.mellario.browser.main;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The response headers of one HTTP reply that the image cache needs: the body length, the content
 * type and the caching headers. Names are matched without regard to case; a header that was not
 * sent stays null (content length -1).
 */
public class Headers {

    private long mContentLength = -1;

    private String mContentType;

    private String mCacheControl;

    private String mPragma;

    private String mExpires;

    private String mLastModified;

    private String mEtag;

    /**
     * Reads the headers of the connection's reply. This sends the request if it was not sent yet.
     */
    public void parseHeader(HttpURLConnection conn) {
        Map<String, List<String>> fields = conn.getHeaderFields();
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // The status line comes with a null name.
            if (field.getKey() == null || field.getValue() == null || field.getValue().isEmpty()) {
                continue;
            }
            String name = field.getKey().toLowerCase();
            // When a header is repeated, the last value counts.
            String value = field.getValue().get(field.getValue().size() - 1);
            if (name.equals("content-length")) {
                try {
                    mContentLength = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    mContentLength = -1;
                }
            } else if (name.equals("content-type")) {
                mContentType = value;
            } else if (name.equals("cache-control")) {
                mCacheControl = value;
            } else if (name.equals("pragma")) {
                mPragma = value;
            } else if (name.equals("expires")) {
                mExpires = value;
            } else if (name.equals("last-modified")) {
                mLastModified = value;
            } else if (name.equals("etag")) {
                mEtag = value;
            }
        }
    }

    /**
     * The Content-Length value, or -1 when the reply had none.
     */
    public long getContentLength() {
        return mContentLength;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getCacheControl() {
        return mCacheControl;
    }

    public String getPragma() {
        return mPragma;
    }

    public String getExpires() {
        return mExpires;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public String getEtag() {
        return mEtag;
    }

}
