/*
 * Activity that asks the user for a file name before a download starts. It initializes
 * SystemManager, reads the download parameters from the launching intent's extras, derives a
 * suggested name from the Content-Disposition value or the URL, then decodes and trims it and
 * shows it in an editable field. OK passes the edited name and the parameters to DownloadMgr
 * unless checkFileExsit returns true. OK, Cancel and onDestroy each clear the manager's
 * dialog-showing flag.
 */
package com.mellario.browser.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.mellario.browser.R;
import com.mellario.browser.main.SystemManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * launch download dialog
 */
public class DownloadDialog extends Activity {

	@SuppressWarnings("unused")
	private Context context;
	
    private String url = "";

    private String userAgent = "";

    private String contentDisposition = "";

    private String mimetype = "";

    private String referer = "";

    private long contentLength = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is created before the two init steps run, and the steps run in order, so
        // the singleton exists before the rest of onCreate uses it.
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();
        context = this;

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.download_dialog);
        Bundle myBundle = getIntent().getExtras();
        // Without extras, the field stays empty and neither button gets a listener.
        if (null != myBundle) {
            url = myBundle.getString("url");
            userAgent = myBundle.getString("userAgent");
            contentDisposition = myBundle.getString("contentDisposition");
            mimetype = myBundle.getString("mimetype");
            contentLength = myBundle.getLong("contentLength");
            referer = myBundle.getString("referer");
            final EditText editFileName = (EditText) findViewById(R.id.dl_diglog_setfilename);

            String fileName = null;
            // Only the "attachment;" form is parsed, and the match is case-sensitive. The offsets
            // 11 and 9 are the lengths of "attachment;" and "filename=". For example, attachment;
            // filename="a b.zip" gives "a b.zip". An unquoted value keeps everything after
            // "filename=", including any later parameters.
            if (contentDisposition != null
                    && contentDisposition.contains("attachment;")) {
                String tmpStr = contentDisposition
                        .substring(contentDisposition.indexOf("attachment;") + 11);
                if (tmpStr.contains("filename=")) {
                    fileName = tmpStr.substring(tmpStr.indexOf("filename=") + 9);
                    if (fileName.startsWith("\"")) {
                        fileName = fileName.substring(1);
                        if (fileName.contains("\"")) {
                            fileName = fileName.substring(0, fileName
                                    .indexOf("\""));
                        }
                    }
                }
            }

            // special handling for grid item download links
            if (fileName == null
                    && url.contains("type=browser_griditem_download")) {
                // Takes the last path segment of the URL and cuts it at the first '&', so
                // ".../app.apk&type=browser_griditem_download" yields "app.apk".
                fileName = url.substring(url.lastIndexOf("/") + 1);
                if (fileName.contains("&")) {
                    fileName = fileName.substring(0, fileName.indexOf("&"));
                }
            }

            if (fileName == null) {
                fileName = url.substring(url.lastIndexOf("/") + 1);
                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }

            // Decodes with the platform default charset. If the result holds characters GB2312
            // cannot encode, the raw name is decoded again as GB2312. On failure the first result
            // stays. A name that cannot be decoded is kept as it is.
            String name;
            try {
                name = URLDecoder.decode(fileName);
            } catch (IllegalArgumentException e) {
                name = fileName;
            }

            if (name != null && !name.equals("") && !isGB2312(name)) {
                try {
                    name = URLDecoder.decode(fileName, "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Runs after decoding, because percent-escapes can decode into '/' or '\' separators.
            name = lastPathSegment(name);

            // Applies only when the MIME type is exactly "image/". ".jpg" is appended when the
            // name has no dot, or when the last dot is followed by fewer than 3 or more than 4
            // characters. So "pic.a" becomes "pic.a.jpg" and "pic.png" is kept.
            if ("image/".equals(mimetype)) {
                if (name.lastIndexOf(".") < 0) {
                    String extension = ".jpg";
                    name = name + extension;
                } else if (name.length() - name.lastIndexOf(".") > 5
                        || name.length() - name.lastIndexOf(".") < 4) {
                    String extension = ".jpg";
                    name = name + extension;
                }
            }
            editFileName.setText(name);

            Button buttonOk = (Button) findViewById(R.id.dl_diglog_ok);
            final Button buttonCancel = (Button) findViewById(R.id.dl_diglog_cancel);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newfileName = editFileName.getText().toString();
                    // A new item is queued only when checkFileExsit returns false. Either way the
                    // dialog closes.
                    if (!DownloadMgr.getInstance().checkFileExsit(newfileName,
                            url, userAgent, contentDisposition, mimetype,
                            contentLength, referer)) {
                        DownloadMgr.getInstance().newDownloadItem(url,
                                userAgent, contentDisposition, mimetype,
                                newfileName, contentLength, 0, 0, referer);
                    }
                    finish();
                    DownloadMgr.getInstance().setmIsShowDownloadDialog(false);
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    DownloadMgr.getInstance().setmIsShowDownloadDialog(false);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Also clears the flag when the activity ends without a button press, for example on back
        // or when the system destroys it.
        DownloadMgr.getInstance().setmIsShowDownloadDialog(false);
        super.onDestroy();
    }

    /**
     * Keep only the last segment of a path-like name
     * @param name
     * @return
     */
    private static String lastPathSegment(String name) {
        // Takes the text after the last '/' or '\'. When there is no separator, the index is -1
        // and the whole name is kept. A bare "." or ".." becomes an empty name.
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = name.substring(index + 1);
        if (segment.equals(".") || segment.equals("..")) {
            return "";
        }
        return segment;
    }

    /**
     * Whether the text can be encoded in GB2312
     * @param string
     * @return
     */
    public static boolean isGB2312(String string) {
        // True only when every character of the string can be encoded in GB2312.
        Charset charset = Charset.forName("GB2312");
        CharsetEncoder charsetEncoder = charset.newEncoder();
        return charsetEncoder.canEncode(string);
    }
}
