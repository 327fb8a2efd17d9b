/*
 * Static helpers that read device, network, carrier and browser values for statistics reports,
 * each on demand and with no shared state. Methods that use the telephony service first check
 * READ_PHONE_STATE and otherwise return a default of 0 or an empty string, and getMacAddress
 * checks ACCESS_WIFI_STATE the same way. getNetWorkType builds on getNetworkAccess, which hands
 * mobile connections to getNetworkStandard. Browser values come from Config meta data and the
 * Controller singleton.
 */
package com.mellario.browser.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.mellario.browser.controller.Controller;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.DensityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class StatisticsUtils {

	// 手机信息
	/**
	 * 获取手机厂商名称
	 * 
	 * @return
	 */
	public static String getManufacturerName() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * 获取手机型号名称
	 * 
	 * @return
	 */
	public static String getModelName() {
		return android.os.Build.MODEL;
	}

	/**
	 * 获取SDK版本
	 * 
	 * @return
	 */
	public static String getSDKVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * 获取SDK版本号
	 * @return
	 */
	
	public static int getSDKInt(){
		
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * 高
	 * @return
	 */
	public static int getDisplayHeight(Context context) {
		// A null context gives 0 without asking the window manager; getDisplayWidth follows the
		// same rule.
		int h = 0;
		if (context != null) {
			WindowManager m = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
			h = d.getHeight();
		}
		return h;
	}

	/**
	 * 宽
	 * @return
	 */
	public static int getDisplayWidth(Context context) {
		int w = 0;
		if (context != null) {
			WindowManager m = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
			w = d.getWidth();
		}

		return w;
	}
	
	/**
	 * 获取运营商Id：1-中国移动运营商 2-中国联通运营商 3-中国电信运营商
	 * 
	 * @return
	 */
	public static int getOperatorsType(Context context) {
		PackageManager pm = context.getPackageManager();
		int providerId = 0;

		// Without READ_PHONE_STATE the provider id stays 0.
		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context
				.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			int mcc;
			int mnc;
			int imsi;
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsiStr = mTelephonyMgr.getSubscriberId();
			// A null or empty subscriber id gives 0 whatever the configuration codes say.
			if (imsiStr != null && !imsiStr.equals("")) {
				// The mcc and mnc come from the resource configuration, not from the subscriber
				// id, which only decides whether they are read at all. With mcc 460, mnc 2 gives
				// 1, mnc 1 gives 2, mnc 3 gives 3, and any other pair gives 0.
				mcc = context.getResources().getConfiguration().mcc;
				mnc = context.getResources().getConfiguration().mnc;
				if (mcc == 460) {
					if (mnc == 0 || mnc == 2) {
						imsi = 1;
					} else if (mnc == 1) {
						imsi = 2;
					} else if (mnc == 3) {
						imsi = 3;
					} else {
						imsi = 0;
					}
				} else {
					imsi = 0;
				}

			} else {
				imsi = 0;
			}

			providerId = imsi;
		}
		return providerId;
	}
	

	/**
	 * 获取联网方式:0-无网络 1-wifi接入 2-2G手机接入 3-3G手机接入
	 * @param context
	 * @return
	 */

	public static int getNetworkAccess(Context context) {
		int access = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi wins when both links report connected. A connected mobile link returns
		// getNetworkStandard's 0, 2 or 3, so a mobile link of an unlisted type also reads as 0,
		// the same as no network.
		if(null != connectivityManager){
			//wifi
			NetworkInfo wifiNI = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNI != null && wifiNI.getState() == NetworkInfo.State.CONNECTED) {
				access = 1;
			} else {
				//2/3g
				NetworkInfo mobileNI = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileNI != null && mobileNI.getState() == NetworkInfo.State.CONNECTED) {//mobile
					access = getNetworkStandard(context);
				}
	        }
		}
	
		return access;
	}
	
	/**
	 * 0:未知，2:2G，3:3G
	 * 
	 * @return
	 * 
	 */
	public static int getNetworkStandard(Context context) {
		int standard = 0;
		PackageManager pm = context.getPackageManager();

		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context
				.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType = mTelephonyMgr.getNetworkType();

			// Types not listed here map to 0, and without READ_PHONE_STATE the result is always 0.
			if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
					|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA
					|| networkType == 15) {
				standard = 3;
			} else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
					|| networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
				standard = 2;
			} else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
				standard = 2;
			} else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
				standard = 3;
			} else {
				standard = 0;
			}
		}		
		return standard;
	}
	
	
	

	/**
	 * 获取接入网络的类型(TelephonyManager.getNetworkType())，wifi接入且类型未知时返回-1
	 */
	public static int getNetWorkType(Context context){
		int type = 0;
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context
				.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			type = mTelephonyMgr.getNetworkType();
			//处理wifi情况
			if(type == 0 && 1 == getNetworkAccess(context)){
				type = -1;
			}
		}

		return type;
	}


	/**
	 * 获取 IMSI码
	 * 
	 * @return
	 */
	public static String getImsiCode(Context context) {
		PackageManager pm = context.getPackageManager();
		String imsi = "";

		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context
				.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The empty-string default applies only when the permission is missing; otherwise the
			// telephony value is returned as it is.
			imsi = mTelephonyMgr.getSubscriberId();
		}
		return imsi;
	}

	/**
	 * 获取 IMEI码
	 * 
	 * @param context
	 * @return
	 */
	public static String getImeiCode(Context context) {
		PackageManager pm = context.getPackageManager();
		String imei = "";

		if (pm.checkPermission("android.permission.READ_PHONE_STATE", context
				.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = mTelephonyMgr.getDeviceId();
		}
		return imei;
	}

	// 浏览器信息

	/**
	 * 渠道Id
	 * 
	 * @param context
	 * @return
	 */
	public static int getChannelId(Context context) {
		// Reads the "channelid" meta value through Config; getAppId does the same with "appid".
		return Config.getMetaInt(context, "channelid");
	}

	/**
	 * 应用Id
	 * 
	 * @param context
	 * @return
	 */
	public static int getAppId(Context context) {
		return  Config.getMetaInt(context, "appid");
	}

	/**
	 * 应用版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getAppVerCode(Context context) {
		return Config.getVerCode(context);
	}

	/**
	 * 浏览器Id
	 * 
	 * @param context
	 * @return
	 */
	public static long getBrowserId(Context context) {
		// Throws NumberFormatException when the browser id held by Controller is not numeric.
		return Long.parseLong(Controller.getInstance().getBrowserId());
	}

	/**
	 * 浏览器版本号，与浏览器Id对应的版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getBrowserVersion(Context context) {
		String browserVerCode = Controller.getInstance().getVersion();
		// An empty version string gives -1 instead of a parse failure.
		return browserVerCode.equals("") ? -1 : Integer
				.parseInt(browserVerCode);
	}

	/**
	 * 浏览器版本名称，形如：1.0、2.0.1等
	 * 
	 * @param context
	 * @return
	 */
	public static String getBrwVersionName(Context context) {
		return Config.getVerName(context);
	}
	
	/**
	 * Mac 地址
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {
		
		String macAddress = "";
		WifiInfo info;
		try {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(
					"android.permission.ACCESS_WIFI_STATE",
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					info = wifi.getConnectionInfo();
					if (info != null) {
						// Any exception on the way is printed and the empty string is returned.
						macAddress = info.getMacAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * 获取渠道商号信息
	 * 
	 * @param context
	 * @return
	 */
	public static String getChannelInfo(Context context) {
		String channelInfo = null;
		byte[] data;
		InputStream is = null;
		try {
			is = context.getAssets().open("mellario_a");
			// An empty asset gives null, and an IOException while opening or reading also leaves
			// the result null.
			if (is.available() == 0) {
				return null;
			}
			data = new byte[is.available()];
			is.read(data);
			channelInfo = new String(data);
			//mellario_a：1_BK(*)_！GG(*)_
			String channel = channelInfo.subSequence(0,
					channelInfo.indexOf("_")).toString();
			// For channel "1", Build fields replace the asset text when present: A "x" with
			// project "y" gives "1_x_!y_", A "x" alone gives "1_x_", and an absent or empty A
			// keeps the asset text.
			if (channel.equals("1")) {
				String mellario_a = getMellaRioA();
				if(mellario_a != null && !mellario_a.equals("")){
					String mobi_project = getMellaRioProject();
					if(mobi_project != null && !mobi_project.equals("")){
						channelInfo = "1"+"_"+mellario_a+"_"+"!"+mobi_project+"_";
					}else{
						channelInfo = "1"+"_"+mellario_a+"_";
					}
				}
				
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return channelInfo;
	}

	/**
	 * 读取系统配置变量：MELLARIO_A
	 * 
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private static String getMellaRioA() {
		String MELLARIO_A = null;
		try {
			// Reads a public static field by reflection; where the field does not exist, the
			// exception is swallowed and null is returned.
			Class cl = Build.class;
			Field field = cl.getField("MELLARIO_A");
			MELLARIO_A = (String) field.get(null);
		} catch (Exception e) {
		}
		return MELLARIO_A;
	}

	/**
	 * 读取系统配置变量：MELLARIO_PROJECT
	 * 
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private static String getMellaRioProject() {
		String MELLARIO_PROJECT = null;
		try {
			Class cl = Build.class;
			Field field = cl.getField("MELLARIO_PROJECT");
			MELLARIO_PROJECT = (String) field.get(null);
		} catch (Exception e) {
		}
		return MELLARIO_PROJECT;
	}

	/**
	 * 获取ROM信息,返回M计量
	 * 
	 * @return
	 */
	public static long getTotalROMSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();

		if (blockSize == 0 || totalBlocks == 0) {
			return 0;
		} else {
			// Divides by 1024 twice to turn bytes into megabytes: 2,000,000 blocks of 4096 bytes
			// give 7812.
			return totalBlocks * blockSize / 1024 / 1024;
		}
	}

	/**
	 * 获取RAM信息,返回M计量
	 * 
	 * @return
	 */
	public static long getTotalRAMSize() {
		String str1 = "/proc/meminfo";
		long total_memory_long = 0;
		try {
			FileReader fr = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
			// Only the first line is read, and its second whitespace-separated token is divided by
			// 1024, so "MemTotal: 2048000 kB" gives 2000.
			String str2 = localBufferedReader.readLine();// meminfo
			String[] arrayOfString = str2.split("\\s+");
			total_memory_long = Integer.valueOf(arrayOfString[1]).intValue() / 1024;
			localBufferedReader.close();
		} catch (IOException e) {
			total_memory_long = 0;
		}
		return total_memory_long;
	}
	
	/**
	 * 获取屏幕dpi等级
	 * 
	 * @param context
	 * @return
	 */
	public static int getSreenDpi(Context context) {

		if (context != null) {
			int dpi = DensityUtil.getScreenDpi(context);
			// Up to 120 dpi gives 0, up to 160 gives 1 and up to 240 gives 2. Anything above 240,
			// and also 0 or below, gives 3, so 320 gives 3 and 160 gives 1; a null context gives
			// -1.
			if (dpi > 0 && dpi <= 120) {
				return 0;
			} else if (120 < dpi && dpi <= 160) {
				return 1;
			} else if (160 < dpi && dpi <= 240) {
				return 2;
			} else {
				return 3;
			}
		} else {
			return -1;
		}
	}

}
