package com.mellario.browser.main;

import android.content.Context;

import com.mellario.browser.utils.ApplicationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The on-disk cache of the images the page clients fetch through the image proxy when not on
 * Wi-Fi. Each body is one file in the "imagecache" folder of the application cache directory; an
 * index file beside them maps each URL to its file, MIME type, encoding, expiry time and
 * validators (ETag, Last-Modified). The index is kept in memory in least-recently-used order and
 * written back on each save, or, while transactions are enabled, once per transaction.
 *
 * Writes come from the one TabWebViewWorker thread; lookups come from the web views' loading
 * threads, so every method holds the class lock.
 */
public final class CustomCacheManager {

    /** A body larger than this is not kept. */
    public static final int CACHE_MAX_SIZE = 2 * 1024 * 1024;

    /** trimCacheIfNeeded starts removing once the cached bodies add up to more than this... */
    private static final long CACHE_THRESHOLD = 6 * 1024 * 1024;

    /** ...and removes the least recently used ones until they add up to this or less. */
    private static final long CACHE_TRIM_TARGET = 4 * 1024 * 1024;

    /** How long a body without any expiry header counts as fresh. */
    private static final long DEFAULT_LIFETIME = 24 * 60 * 60 * 1000L;

    private static final String CACHE_DIR_NAME = "imagecache";

    private static final String INDEX_FILE_NAME = "index";

    private static final int INDEX_VERSION = 1;

    private static File sBaseDir = null;

    /** Key to entry, iterated from least to most recently used. Null until first loaded. */
    private static LinkedHashMap<String, CacheResult> sIndex = null;

    private static boolean sIndexDirty = false;

    private static boolean sTransactionEnabled = false;

    private static boolean sInTransaction = false;

    private CustomCacheManager() {
    }

    /**
     * One cached response. Returned by createCacheFile for writing (outStream) and by getCacheFile
     * for reading (getInputStream).
     */
    public static class CacheResult {

        public long contentLength;

        public OutputStream outStream;

        String mimeType;

        String encoding;

        int httpStatusCode;

        /** Time in ms after which the body must be revalidated; 0 means at once. */
        long expires;

        String lastModified;

        String etag;

        /** File name inside the cache folder. */
        String localPath;

        File outFile;

        InputStream inStream;

        public long getContentLength() {
            return contentLength;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getEncoding() {
            return encoding;
        }

        public InputStream getInputStream() {
            return inStream;
        }
    }

    /**
     * Opens a new cache file for the response. Returns null when the cache is not available or the
     * response must not be stored: only status 200 is kept, and "Cache-Control: no-store" forbids
     * it, unless forceCache is set. The caller writes the body to outStream and then calls
     * saveCacheFile, or cleanupCacheFile to drop it.
     */
    public static synchronized CacheResult createCacheFile(String url, int statusCode,
            Headers headers, String mimeType, long postIdentifier, boolean forceCache) {
        if (url == null || headers == null || !loadIndex()) {
            return null;
        }
        long now = System.currentTimeMillis();
        long expires = -1;
        String cacheControl = headers.getCacheControl();
        if (cacheControl != null) {
            for (String directive : cacheControl.toLowerCase(Locale.ENGLISH).split(",")) {
                directive = directive.trim();
                if (directive.equals("no-store")) {
                    if (!forceCache) {
                        return null;
                    }
                } else if (directive.equals("no-cache")) {
                    expires = 0;
                } else if (directive.startsWith("max-age=") && expires != 0) {
                    try {
                        expires = now + Long.parseLong(directive.substring(8).trim()) * 1000;
                    } catch (NumberFormatException e) {
                        expires = 0;
                    }
                }
            }
        }
        if (!forceCache && statusCode != 200) {
            return null;
        }
        if (expires == -1 && headers.getExpires() != null) {
            // An Expires value that cannot be read counts as already expired.
            long time = parseHttpDate(headers.getExpires());
            expires = time < 0 ? 0 : time;
        }
        if (expires == -1 && headers.getPragma() != null
                && headers.getPragma().toLowerCase(Locale.ENGLISH).contains("no-cache")) {
            expires = 0;
        }
        if (expires == -1) {
            expires = now + DEFAULT_LIFETIME;
        }

        CacheResult result = new CacheResult();
        result.httpStatusCode = statusCode;
        result.expires = expires;
        result.etag = headers.getEtag();
        result.lastModified = headers.getLastModified();
        result.contentLength = headers.getContentLength();
        // "image/png; charset=x" is kept as MIME type "image/png" and encoding "x".
        String contentType = mimeType != null ? mimeType : headers.getContentType();
        if (contentType != null) {
            String[] parts = contentType.split(";");
            result.mimeType = parts[0].trim().toLowerCase(Locale.ENGLISH);
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim();
                if (param.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
                    result.encoding = param.substring(8).trim();
                }
            }
        }
        try {
            result.outFile = File.createTempFile("c", null, sBaseDir);
            result.localPath = result.outFile.getName();
            result.outStream = new FileOutputStream(result.outFile);
        } catch (IOException e) {
            e.printStackTrace();
            if (result.outFile != null) {
                result.outFile.delete();
            }
            return null;
        }
        return result;
    }

    /**
     * Enters a written cache file in the index, replacing an older entry for the same URL. Does
     * nothing for a result that cleanupCacheFile has already dropped. An empty body, or one over
     * CACHE_MAX_SIZE, is dropped here too.
     */
    public static synchronized void saveCacheFile(String url, long postIdentifier,
            CacheResult cacheRet) {
        if (cacheRet == null || cacheRet.outStream == null || !loadIndex()) {
            return;
        }
        closeOutStream(cacheRet);
        long length = cacheRet.outFile.length();
        if (length == 0 || length > CACHE_MAX_SIZE) {
            cacheRet.outFile.delete();
            return;
        }
        cacheRet.contentLength = length;
        String key = getKey(url, postIdentifier);
        CacheResult old = sIndex.remove(key);
        if (old != null) {
            new File(sBaseDir, old.localPath).delete();
        }
        CacheResult entry = copyEntry(cacheRet);
        sIndex.put(key, entry);
        indexChanged();
    }

    /**
     * Closes and deletes a cache file that is not going to be saved.
     */
    public static synchronized void cleanupCacheFile(CacheResult cacheRet) {
        if (cacheRet == null || cacheRet.outStream == null) {
            return;
        }
        closeOutStream(cacheRet);
        if (cacheRet.outFile != null) {
            cacheRet.outFile.delete();
        }
    }

    /**
     * Looks up the cached response for the URL, with its body opened for reading; the caller closes
     * the stream. Returns null when nothing usable is cached.
     *
     * With headers null every cached body counts as valid (cache-only and cache-first loading).
     * Otherwise an expired body is returned only if it can be revalidated: its ETag is put in
     * headers under "if-none-match" and its Last-Modified under "if-modified-since"; an expired
     * body without either is dropped.
     */
    public static synchronized CacheResult getCacheFile(String url, Map<String, String> headers) {
        if (url == null || !loadIndex()) {
            return null;
        }
        String key = getKey(url, 0);
        // get() on the access-ordered map marks the entry as recently used.
        CacheResult entry = sIndex.get(key);
        if (entry == null) {
            return null;
        }
        if (headers != null && entry.expires <= System.currentTimeMillis()
                && entry.etag == null && entry.lastModified == null) {
            removeEntry(key);
            return null;
        }
        CacheResult result = copyEntry(entry);
        try {
            result.inStream = new FileInputStream(new File(sBaseDir, entry.localPath));
        } catch (FileNotFoundException e) {
            removeEntry(key);
            return null;
        }
        if (headers != null && entry.expires <= System.currentTimeMillis()) {
            if (entry.etag != null) {
                headers.put("if-none-match", entry.etag);
            }
            if (entry.lastModified != null) {
                headers.put("if-modified-since", entry.lastModified);
            }
        }
        return result;
    }

    /**
     * Deletes every cached file and the index.
     */
    public static synchronized void clearCache() {
        File dir = getBaseDir();
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        sIndex = new LinkedHashMap<String, CacheResult>(16, 0.75f, true);
        sIndexDirty = false;
    }

    /**
     * Once the cached bodies add up to more than CACHE_THRESHOLD, removes the least recently used
     * ones until CACHE_TRIM_TARGET or less is left.
     */
    public static synchronized void trimCacheIfNeeded() {
        if (!loadIndex()) {
            return;
        }
        long total = 0;
        for (CacheResult entry : sIndex.values()) {
            total += entry.contentLength;
        }
        if (total <= CACHE_THRESHOLD) {
            return;
        }
        Iterator<CacheResult> iter = sIndex.values().iterator();
        while (iter.hasNext() && total > CACHE_TRIM_TARGET) {
            CacheResult entry = iter.next();
            new File(sBaseDir, entry.localPath).delete();
            total -= entry.contentLength;
            iter.remove();
        }
        indexChanged();
    }

    /**
     * Starts batching index writes; the worker's ticker then commits them every minute with
     * endTransaction and startTransaction. Returns false while the cache is not available yet
     * (no application context), so the caller tries again later.
     */
    public static synchronized boolean enableTransaction() {
        if (getBaseDir() == null) {
            return false;
        }
        sTransactionEnabled = true;
        sInTransaction = true;
        return true;
    }

    /**
     * Writes any pending index changes and goes back to writing the index on each save. Returns
     * false if transactions were not enabled.
     */
    public static synchronized boolean disableTransaction() {
        if (!sTransactionEnabled) {
            return false;
        }
        sTransactionEnabled = false;
        sInTransaction = false;
        writeIndex();
        return true;
    }

    /**
     * Opens a new transaction if transactions are enabled.
     */
    public static synchronized void startTransaction() {
        sInTransaction = sTransactionEnabled;
    }

    /**
     * Writes the index changes of the current transaction.
     */
    public static synchronized void endTransaction() {
        writeIndex();
        sInTransaction = false;
    }

    private static void closeOutStream(CacheResult cacheRet) {
        try {
            cacheRet.outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        cacheRet.outStream = null;
    }

    /** Marks the index changed and writes it, unless a transaction is open: endTransaction will. */
    private static void indexChanged() {
        sIndexDirty = true;
        if (!sInTransaction) {
            writeIndex();
        }
    }

    private static String getKey(String url, long postIdentifier) {
        return postIdentifier == 0 ? url : postIdentifier + url;
    }

    private static CacheResult copyEntry(CacheResult from) {
        CacheResult to = new CacheResult();
        to.contentLength = from.contentLength;
        to.mimeType = from.mimeType;
        to.encoding = from.encoding;
        to.httpStatusCode = from.httpStatusCode;
        to.expires = from.expires;
        to.lastModified = from.lastModified;
        to.etag = from.etag;
        to.localPath = from.localPath;
        return to;
    }

    private static void removeEntry(String key) {
        CacheResult entry = sIndex.remove(key);
        if (entry != null) {
            new File(sBaseDir, entry.localPath).delete();
            indexChanged();
        }
    }

    /**
     * Returns the time of an HTTP date, or -1 if it cannot be read.
     */
    private static long parseHttpDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = format.parse(value.trim());
            return date.getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static File getBaseDir() {
        if (sBaseDir == null) {
            Context context = ApplicationUtils.Context;
            if (context == null) {
                return null;
            }
            File dir = new File(context.getCacheDir(), CACHE_DIR_NAME);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            sBaseDir = dir;
        }
        return sBaseDir;
    }

    /**
     * Reads the index on first use. Files in the folder that the index does not name (left by an
     * interrupted write) are deleted. Returns false if the cache folder is not available.
     */
    private static boolean loadIndex() {
        if (sIndex != null) {
            return true;
        }
        if (getBaseDir() == null) {
            return false;
        }
        sIndex = new LinkedHashMap<String, CacheResult>(16, 0.75f, true);
        File indexFile = new File(sBaseDir, INDEX_FILE_NAME);
        if (indexFile.exists()) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(indexFile));
                if (in.readInt() == INDEX_VERSION) {
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        String key = in.readUTF();
                        CacheResult entry = new CacheResult();
                        entry.localPath = in.readUTF();
                        entry.mimeType = readString(in);
                        entry.encoding = readString(in);
                        entry.httpStatusCode = in.readInt();
                        entry.contentLength = in.readLong();
                        entry.expires = in.readLong();
                        entry.lastModified = readString(in);
                        entry.etag = readString(in);
                        sIndex.put(key, entry);
                    }
                }
            } catch (IOException e) {
                // A damaged index loses the cache, not the browser.
                e.printStackTrace();
                sIndex.clear();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Set<String> known = new HashSet<String>();
        known.add(INDEX_FILE_NAME);
        for (CacheResult entry : sIndex.values()) {
            known.add(entry.localPath);
        }
        File[] files = sBaseDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!known.contains(file.getName())) {
                    file.delete();
                }
            }
        }
        return true;
    }

    private static void writeIndex() {
        if (!sIndexDirty || sIndex == null) {
            return;
        }
        File indexFile = new File(sBaseDir, INDEX_FILE_NAME);
        File tmpFile = new File(sBaseDir, INDEX_FILE_NAME + ".new");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(tmpFile));
            out.writeInt(INDEX_VERSION);
            out.writeInt(sIndex.size());
            for (Map.Entry<String, CacheResult> item : sIndex.entrySet()) {
                CacheResult entry = item.getValue();
                out.writeUTF(item.getKey());
                out.writeUTF(entry.localPath);
                writeString(out, entry.mimeType);
                writeString(out, entry.encoding);
                out.writeInt(entry.httpStatusCode);
                out.writeLong(entry.contentLength);
                out.writeLong(entry.expires);
                writeString(out, entry.lastModified);
                writeString(out, entry.etag);
            }
            out.close();
            out = null;
            // The new index replaces the old one only once it is complete.
            if (tmpFile.renameTo(indexFile)) {
                sIndexDirty = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

}
