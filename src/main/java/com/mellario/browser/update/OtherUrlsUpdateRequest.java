/*
 * Fetches page settings from the server named by the pageinfo_server metadata and stores them in
 * ConfigManager. sendRequest waits for the reply and hands it to receiveResponse, which acts only
 * when the reply's tag matches the request's: code 500 changes nothing, 491 destroys the session
 * id, and any other code saves the home URL, search engine, logo and welcome image URLs, the
 * limit-logo time window and the time of this update. An image is downloaded only when its URL is
 * new, through downloadLogo, which stages the file, renames it and rescales it to the screen with
 * adjustLogoImage.
 */
package com.mellario.browser.update;

import android.content.Context;
import android.graphics.Bitmap;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.APNManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.DeviceInfoUtil;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.ImageUtils;
import com.mellario.browser.utils.RemoteService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

/**
 * 升级和修改 otherUrls中的数据
 */
public class OtherUrlsUpdateRequest {
	private RequestData mData;
	private Context mContext;

	public OtherUrlsUpdateRequest(Context context) {
		mContext = context;
		mData = new RequestData();
	}

	public void sendRequest() {
		RemoteService remoteService = RemoteService.getInstant(ConfigManager.getMetaDataString("pageinfo_server"));

		try {
			String return_data = remoteService.invoke(mData, String.class,mContext);
			receiveResponse(return_data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void receiveResponse(String contents) {
		try {
			JSONObject response = new JSONObject(contents);
			String code = response.getString("code");
			// A reply whose tag differs from the one RequestData sends is ignored entirely.
			if ("SDFQ34RKL".equals(response.getString("tag"))) {
				if ("500".equals(code)) {
				} else if ("491".equals(code)) {
					SessionIdManager.getInstance().destorySessionId();
				} else {
					//主页 网址
					saveHomeWebUrl(response, Constants.APPINFO_HOMEWEBURL, ConfigManager.getHomeWebUrl());
					//搜索引擎
					saveConfig(response, Constants.APPINFO_SEARCHENGINE, ConfigManager.getSearchEngine());
					//url新的时候才下载下来  logo一样
					// A failed download puts the old URL back, so the next reply fetches it again.
					if(saveConfig(response, ConfigManager.APP_INFO_NAME_LOGO_URL, ConfigManager.getLogoUrl())
							&& !downloadLogo(response.getString(ConfigManager.APP_INFO_NAME_LOGO_URL), Constants.APPINFO_LOGOFILENAME)){
						ConfigManager.putString(ConfigManager.APP_INFO_NAME_LOGO_URL, ConfigManager.getLogoUrl());
					}
					// Follows the same scheme as the logo, stored under APPINFO_LIMITLOGOFILENAME;
					// saveConfig returns false when the URL is empty, missing or unchanged, and
					// then no download is tried.
					if(saveConfig(response, ConfigManager.APP_INFO_NAME_WELCOME_URL, ConfigManager.getLimitWelcomeUrl())
							&& !downloadLogo(response.getString(ConfigManager.APP_INFO_NAME_WELCOME_URL), Constants.APPINFO_LIMITLOGOFILENAME)){
						ConfigManager.putString(ConfigManager.APP_INFO_NAME_WELCOME_URL, ConfigManager.getLimitWelcomeUrl());
					}
					// getLong throws if either time is absent; the catch then ends processing, so
					// the settings above stay saved but the update time below is not recorded.
					ConfigManager.putLong(Constants.LIMITLOGOSTARTTIME,response.getLong(Constants.LIMITLOGOSTARTTIME));
					ConfigManager.putLong(Constants.LIMITLOGOENDTIME,response.getLong(Constants.LIMITLOGOENDTIME));
					//更新本次请求时间到当前时间
					ConfigManager.putLong("pageinfoupdata", System.currentTimeMillis());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A missing key makes getString throw, which is caught and returns false; empty or unchanged
	 * values also return false and leave the setting alone.
	 */
	private boolean saveHomeWebUrl(JSONObject response, String configName, String homeWebUrlDefaultValue) {
		try {
			String webUrl = response.getString(configName);
			if (webUrl != null && !webUrl.equals("") && !webUrl.equals(homeWebUrlDefaultValue)) {
				ConfigManager.setHomeWebUrl(webUrl);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Example: with a stored value of a.png and a reply of b.png, b.png is written under
	 * configName and the method returns true; a reply of a.png or an empty string returns false.
	 */
	private boolean saveConfig(JSONObject response, String configName, String configDefaultValue) {
		try {
			String configValue = response.getString(configName);
			if (configValue != null && !configValue.equals("") && !configValue.equals(configDefaultValue)) {
				ConfigManager.putString(configName,configValue);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes to "<name>.dt" first and renames it to the final name only after the whole body is
	 * written. A failed transfer therefore leaves any existing image in place, and returns false.
	 */
	private boolean downloadLogo(String logoUrl , String logoFileName){
		// The staging file and the final file share a folder under the app's private files
		// directory, which is created on demand.
		String logoDirPath = mContext.getFilesDir().getPath() + "/maopaobrw/logo/";
		// 创建存放图片的文件夹
		File logoDir = new File(logoDirPath);
		if (!logoDir.exists()){
			logoDir.mkdirs();
		}
		File logoFile = new File(logoDirPath + logoFileName + ".dt");
		if (!logoFile.exists()){
			try {
				logoFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			HttpURLConnection conn;
			URL downloadUrl = new URL(logoUrl);
			
			// When checkApnType reports 1, the request goes through the system's default HTTP
			// proxy host and port.
			if (APNManager.checkApnType(ApplicationUtils.Context) == 1) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
				conn = (HttpURLConnection) downloadUrl.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) downloadUrl.openConnection();
			}
			
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();

			String type = conn.getContentType();
			// Only an exact image/png or image/jpeg type passes, in any letter case; a header such
			// as image/png; charset=binary is rejected before anything is written.
			if(type == null || (!type.equalsIgnoreCase("image/png") && !type.equalsIgnoreCase("image/jpeg"))){
				conn.disconnect();
				return false;
			}

			// 开始读取数据
			int byteread; 
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(conn.getInputStream());
				bos = new BufferedOutputStream(new FileOutputStream(logoFile));
				byte[] buffer = new byte[1024 * 4];
				// Copies 4 KB at a time until read reports the end of the stream.
				while ((byteread = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, byteread);
				}
				// Closing here flushes the buffered output before the rename; the finally block
				// closes again quietly when an exception cuts the copy short.
				bis.close();
				bos.close();
			} finally {
				IOUtils.closeQuietly(bis);
				IOUtils.closeQuietly(bos);
				conn.disconnect();
			}

			// 读取之后命名为正式图片名称
			File logoPic = new File(logoDirPath + logoFileName);
			// The old image is removed only at this point, after the full body is on disk.
			if (logoPic.exists()){
				logoPic.delete();
			}
			logoFile.renameTo(logoPic);
			//调整图片
			adjustLogoImage(logoPic);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Decodes the saved image, scales it to the width and height from DeviceInfoUtil, and rewrites
	 * the same file as PNG; the quality of 100 has no effect on PNG, which is lossless.
	 */
	private void adjustLogoImage(File logoPic){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(logoPic.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap bmp = ImageUtils.decodeStream(fis);
		if (fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bmp = ImageUtils.resizedBitmap(bmp, DeviceInfoUtil.getInstance()
				.getW(), DeviceInfoUtil.getInstance().getH());
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the file, so the old bytes are gone before compress
			// writes the new ones.
			fos = new FileOutputStream(logoPic);
			if (bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	private class RequestData {
		private String tag;

		private String optype;

		private String browserid;

		private String version;

		private String sessionid;

		/**
		 * optype is pageinfo; the values are read once at construction, so the session id stays
		 * fixed for this instance.
		 */
		public RequestData() {
			tag = "SDFQ34RKL";
			optype = "pageinfo";
			browserid = ConfigManager.getBrowserId();
			version = ConfigManager.getVersion();
			sessionid = SessionIdManager.getInstance().getSessionId();
		}
	}
}
