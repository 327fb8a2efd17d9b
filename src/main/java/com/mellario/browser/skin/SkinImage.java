package com.mellario.browser.skin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.utils.APNManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Downloads one skin picture (a thumbnail or a wallpaper) into the skin folder on its own thread,
 * stores the file path in the skin table and hands the result to SkinManager.
 * A wallpaper download started with an Activity context shows a progress dialog that can cancel it.
 */
public class SkinImage implements Runnable {

    private static final int BUFFER_SIZE = 8192;

    private static final String THUMBNAIL = "thumbnail";
    private static final String WALLPAPER = "wallpaper";

    private Context mContext;
    private SkinItemDbAdapter mDbAdapter;
    private int mPosition;
    private int mId;
    private String mUrl;
    private String mType;

    /**
     * Set by stop(); the download thread checks it between reads and then drops its file.
     */
    private volatile boolean mToStop = false;

    private ProgressDialog mDialog = null;

    /** Dialog and toast work is posted here, whichever thread asks for it. */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param position the skin's position in the grid, passed back to SkinManager
     * @param id       the skin's wapaid
     * @param url      the picture to download
     * @param type     "thumbnail" or "wallpaper"
     */
    public SkinImage(Context context, SkinItemDbAdapter adapter, int position, int id,
            String url, String type) {
        mContext = context;
        mDbAdapter = adapter;
        mPosition = position;
        mId = id;
        mUrl = url;
        mType = type;
    }

    public int getId() {
        return mId;
    }

    /**
     * Starts the download. Call it on the UI thread when the context is an Activity, since the
     * wallpaper dialog is shown from here.
     */
    public void update() {
        if (WALLPAPER.equals(mType) && mContext instanceof Activity) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle(R.string.skin_download_title);
            mDialog.setMessage(mContext.getString(R.string.skin_download_message));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    mContext.getString(R.string.skin_download_cancle),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stop();
                            SkinManager.getInstance().onUpdateStop(SkinImage.this);
                        }
                    });
            mDialog.show();
        }
        new Thread(this).start();
    }

    /**
     * Cancels the download. It does not touch SkinManager's list, so SkinManager may call it while
     * walking that list.
     */
    public void stop() {
        mToStop = true;
        dismissDialog();
    }

    public void run() {
        String path = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        File file = null;
        try {
            File folder = IOUtils.getSkinFolder();
            if (folder == null) {
                throw new IOException("No skin folder");
            }
            file = new File(folder, mType + "_" + mId);

            URL url = new URL(mUrl);
            // APN type 1 routes the request through the system default proxy.
            if (APNManager.checkApnType(ApplicationUtils.Context) == 1) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }

            bis = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[BUFFER_SIZE];
            int readSize;
            while (!mToStop && (readSize = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, readSize);
            }
            bos.flush();
            if (!mToStop) {
                path = file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (mToStop) {
            // Whoever stopped it has already taken it off SkinManager's list.
            if (file != null) {
                file.delete();
            }
            return;
        }
        dismissDialog();

        if (path == null) {
            if (file != null) {
                file.delete();
            }
            SkinManager.getInstance().onUpdateError(this);
            if (WALLPAPER.equals(mType)) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, R.string.skin_download_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return;
        }

        if (THUMBNAIL.equals(mType)) {
            mDbAdapter.updateThnaPath(mId, path);
        } else {
            // Also marks the skin as downloaded.
            mDbAdapter.updateWapaPath(mId, path);
        }
        SkinManager.getInstance().updatePathAndImg(this, mId, mPosition, path, mType);
    }

    /**
     * Runs at once on the UI thread (so stop() from onDestroy closes the dialog while its window
     * still exists), otherwise it is posted there.
     */
    private void dismissDialog() {
        Runnable dismiss = new Runnable() {
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = null;
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss.run();
        } else {
            mHandler.post(dismiss);
        }
    }
}
