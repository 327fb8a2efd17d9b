/*
 * Gathers device, carrier, network and build facts into one singleton, whose short-named fields
 * Gson serializes and CryptosUtils.encodeAES encrypts in toString. createInstance builds the
 * object once. Its constructor calls each lazy getter, and each getter fills its field from a
 * private static probe when the field still holds null or zero. The probes read Android system
 * services, Build fields, ConfigManager metadata, an asset file and /proc/meminfo. The telephony
 * probes fall back to defaults when READ_PHONE_STATE is not granted. The getters read
 * ApplicationUtils.Context rather than the constructor argument, so that context must be set
 * before createInstance runs.
 */
package com.mellario.browser.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.mellario.browser.config.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DeviceInfoUtil {

	public final static String CHANNEL_ID = "channelid";
	public final static String APP_ID = "appid";
	public final static int CHINA_MCC_CODE = 460;
	public final static int NETWORK_STANDARD_UNKNOWN = 0;
	public final static int NETWORK_STANDARD_WIFI = 1;
	public final static int NETWORK_STANDARD_2G = 2;
	public final static int NETWORK_STANDARD_3G = 3;
    public final static int SCREEN_NONE=-1;
    public final static int SCREEN_LDPI=0;
    public final static int SCREEN_MDPI=1;
    public final static int SCREEN_HDPI=2;
    public final static int SCREEN_XDPI=3;
    
    /**
     * Set only by createInstance; getInstance returns null until createInstance has run.
     */
    private static DeviceInfoUtil mInstance = null;
    
    public static final int PROVIDER_ID_UNKNOWN    = 0;
    
    // Provider ID for China Mobile
    public static final int PROVIDER_ID_CHINA_MOBILE = 1;
    // Provider ID for China Unicom
    public static final int PROVIDER_ID_CHINA_UNICOM = 2;
    // Provider ID for China Telecom 
    public static final int PROVIDER_ID_CHINA_TELECOM = 3;
    
    // Field names are the JSON keys written by toString() through Gson.
    private String is;
    private String ie;
    private String ma;
    private long bi;
    private String hm;
    private String hs;
    private String sv;
    private int pi;
    private String ci;
    private int ai;
    private int vc;
    private String bv;
    private long ro;
    private long ra;
    private int vs;
    private int w;
    private int h;
    private int nw;
    private int ce;
    private int la;
    private int sd;
    private String tk;
    private long ct;
    /**
     * Fills every field up front through the getters, so the values are those seen at
     * construction. Later getter calls return the cached values unless a field is still null or
     * zero.
     */
    private DeviceInfoUtil(Context context){
    	is=getIs();
    	ie=getIe();
    	ma=getMa();
        bi=getBi();
        hm=getHm();
        hs=getHs();
        sv=getSv();
        pi=getPi();
    	ci=getCi();
    	ai=getAi();
        vc=getVc();
        bv=getBv();
        ro=getRo();
        ra=getRa();
        vs=getVs();
        w=getW();
        h=getH();
        nw=getNw();
        ce=getCe();
        la=getLa();
        sd=getSd();
        tk=getTk();
        ct=getCt();
    }
    
    /**
     * Null marks "not fetched yet", so a probe that returns null (such as getSubscriberId with no
     * SIM) is retried on every call.
     */
    public String getIs(){
    	if (is == null){
    		is=getImsiCode(ApplicationUtils.Context);
    	}
    	return is;    	
    }
    public String getIe(){
    	if (ie == null){
    		ie=getImeiCode(ApplicationUtils.Context);
    	}
    	return ie;    	
    }
    public String getMa(){
    	if (ma == null){
    		ma=getMacAddress(ApplicationUtils.Context);
    	}
    	return ma;
    }

    /**
     * For numeric fields, zero is the unset marker, so a probe that really yields 0 is run again
     * on each call.
     */
    public long getBi(){
    	if (bi == 0){
    		bi=getBrowserId();
    	}    	
    	return bi;
    }
    public String getHm(){
    	if (hm == null){
    		hm=getManufacturerName();
    	}    	
    	return hm;
    }
    public String getHs(){
    	if (hs == null){
    		hs=getModelName();
    	}
    	return hs;
    }
    public String getSv(){
    	if (sv == null){
    		sv=getSDKVersion();
    	}
    	return sv;
    	
    }
    /**
     * PROVIDER_ID_UNKNOWN is 0, so an unrecognised operator is probed again on every call.
     */
    public int getPi(){
    	if (pi == 0){
    		pi=getOperatorsType(ApplicationUtils.Context);
    	}
    	return pi;
    }
    public String getCi(){
    	if (ci == null){
    		ci=getChannelInfo(ApplicationUtils.Context);
    	}
    	return ci;
    }
    public int getAi(){
    	if (ai == 0){
    		ai=getAppId();
    	}
    	return ai;
    }
    public int getVc(){
    	if (vc == 0){
    		vc=getAppVerCode();
    	}
    	return vc;    	
    }
    public String getBv(){
    	if (bv == null){
    		bv=getBrwVersionName();
    	}
    	return bv;
    }
    public long getRo(){
    	if (ro == 0){
    		ro=getTotalROMSize();
    	}    	
    	return ro;
    }
    public long getRa(){
    	if (ra == 0){
    		ra=getTotalRAMSize();
    	}    	
    	return ra;
    }
    /**
     * An empty configured version gives -1, which is nonzero and so stays cached.
     */
    public int getVs(){
    	if (vs == 0){
    		vs=getBrowserVersion();
    	}    	
    	return vs;
    }
    public int getW(){
    	if (w == 0){
    		w=getDisplayWidth(ApplicationUtils.Context);
    	}    	
    	return w;
    }
    public int getH(){
    	if (h == 0){
    		h=getDisplayHeight(ApplicationUtils.Context);
    	}    	
    	return h;
    }
    /**
     * Offline (0) is re-probed on each call. Once wifi or a mobile standard is cached, it is not
     * refreshed when the connection changes.
     */
    public int getNw(){
    	if(nw == 0){
    		nw=getNetworkAccess(ApplicationUtils.Context);
    	}
    	return nw;
    }
    /**
     * getCellIdAndLac writes ce and la itself instead of returning them. It stores only positive
     * ids, so each getter keeps querying while its own field is zero.
     */
    public int getCe(){
    	if(ce == 0){
    		getCellIdAndLac(ApplicationUtils.Context);
    	}
    	return ce;
    }
    public int getLa(){
    	if(la == 0){
    		getCellIdAndLac(ApplicationUtils.Context);
    	}
    	return la;
    }
    public int getSd(){
    	if(sd == 0){
    		 sd = getSDK();
    	}
    	return sd;
    }
	public String getTk() {
		if(tk == null){
			tk="1";
		}
		return tk;
	}
	
	/**
	 * ct is set to the current time in milliseconds by toString, just before serialization.
	 */
	public long getCt() {
		if(ct == 0){
		}
		return ct;
	}

    /**
     * The first call builds the singleton. Later calls return the same object and ignore their
     * context.
     */
    public static DeviceInfoUtil createInstance(Context context)
    {        
        if (mInstance==null)
        {
            mInstance = new DeviceInfoUtil(context);
        }
        return mInstance;
    }
    
    public static DeviceInfoUtil getInstance()
    {        
        return mInstance;
    }
    
    /**
     * Puts the smaller dimension first, so the result does not depend on orientation. A 1080x1920
     * reading and a 1920x1080 reading both give "1080*1920".
     */
    public String getscreenInfo(){
		String r="";
		int screenWidth=getW();
		int screenHeight=getH();
		if(screenHeight>screenWidth){
			r=screenWidth+"*"+screenHeight;
		}else{
			r=screenHeight+"*"+screenWidth;
		}
		return r;
    }
    
	@Override
	public String toString() {
		byte[] tr_byte=null;		
		// Stamps the time before serializing, so ct is fresh in every output. Gson skips static
		// fields, so the constants and mInstance are not written.
		ct=System.currentTimeMillis();
		Gson gson=new Gson();
		String str=gson.toJson(this);
		tr_byte=CryptosUtils.encodeAES(str,ApplicationUtils.Context);
        String retString=null;
		try {
			// ISO-8859-1 maps each byte to one char from 0 to 255, so the encrypted bytes can be
			// recovered exactly by encoding with the same charset.
			retString = new String(tr_byte,"ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retString;
	}

	
	private static String getManufacturerName() {
		return android.os.Build.MANUFACTURER;
	}
	private static String getModelName() {
	    return android.os.Build.MODEL;
	}
	private static String getSDKVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	/**
	 * Returns 0 for a null context; otherwise the default display's height in pixels for the
	 * current rotation.
	 */
	private static int getDisplayHeight(Context context){
	    int height = 0;
	    if (null != context)
	    {
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display  display = wm.getDefaultDisplay();;
	        height = display.getHeight();
	    }
	    return height;
	}
	private static int getDisplayWidth(Context context){
	    int width = 0;
	    if (null != context)
	    {
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display  display = wm.getDefaultDisplay();
	        width = display.getWidth();
	    }
	    return width;
	}
    /**
     * Get the identifier of mobile operator.
     * @param context
     * @return Integer value of operator identifier. 1 for China Mobile;
     * 2 for China Unicom, 3 for China Telecom, 0 for Unknown.
     */
    private static int getOperatorsType(Context context){
	    // The SIM must report a non-empty IMSI, but the operator comes from the resource
	    // configuration's MCC and MNC, not from the IMSI. For example, mcc 460 with mnc 1 gives 2.
	    // Any MCC other than 460 leaves the result at 0.
	    int opid = PROVIDER_ID_UNKNOWN;
	    PackageManager pm = context.getPackageManager();
	    if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
	            "android.permission.READ_PHONE_STATE",
	            context.getPackageName())) {
	        TelephonyManager mTelephonyMgr = (TelephonyManager)context
	                .getSystemService(Context.TELEPHONY_SERVICE);

	        String imsi = mTelephonyMgr.getSubscriberId();

	        if (imsi != null && !imsi.equals("")) {
        		int mcc = context.getResources().getConfiguration().mcc;
        		int mnc = context.getResources().getConfiguration().mnc;
        		if (mcc == CHINA_MCC_CODE) {
        			// MNC 02 for China Mobile
	        		// MNC 00 for China Mobile
	        		if (mnc == 0 || mnc ==2) {
	        			opid = PROVIDER_ID_CHINA_MOBILE;
	        		} else if (mnc == 1) { // MNC 01 for China Unicom
	        			opid = PROVIDER_ID_CHINA_UNICOM;
	        		} else if (mnc == 3) {// MNC 03 for China Telecom
	        			opid = PROVIDER_ID_CHINA_TELECOM;
	        		} else {
	        			opid = PROVIDER_ID_UNKNOWN;
	        		}
        		}	
           }
	    }
	    return opid;
    }
    
	public static int getNetworkAccess(Context context) {
		// Wifi wins when both networks report CONNECTED, giving 1. A connected mobile network is
		// mapped by getNetworkStandard. No connection gives 0.
		int nt = NETWORK_STANDARD_UNKNOWN;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			//判断是否为wifi连接类型
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				NetworkInfo.State state = wifi.getState();
				if (state == NetworkInfo.State.CONNECTED) {
					nt = NETWORK_STANDARD_WIFI;
					return nt;
				}
			}
			//判断是否为gprs连接类型
			NetworkInfo gprs = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (gprs != null) {
				NetworkInfo.State state = gprs.getState();
				if (state == NetworkInfo.State.CONNECTED) {
					nt = getNetworkStandard(context);
					return nt;
				}
			}
		}
		return nt;
	}

	 
    private static int getNetworkStandard(Context context){
    	/**
    	 * umts、hsdpa、hspap及evdo_0、evdo_a、evdo_b被设为3g
    	 */
    	int nt=NETWORK_STANDARD_UNKNOWN;
	    // Types in neither list, such as LTE or unknown, give 0, the same as a missing permission.
	    PackageManager pm = context.getPackageManager();
	    if(PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_PHONE_STATE",
	              context.getPackageName()))
	    {
	    	TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	int trclNT=mTelephonyMgr.getNetworkType();
	    	switch (trclNT){				
				case TelephonyManager.NETWORK_TYPE_UMTS:			
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
	            	nt=NETWORK_STANDARD_3G;
	                break;
				case TelephonyManager.NETWORK_TYPE_EDGE:				
				case TelephonyManager.NETWORK_TYPE_GPRS:		
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	               nt=NETWORK_STANDARD_2G;
	                break;
	            default:
	            	nt=NETWORK_STANDARD_UNKNOWN;
	            	break;
	    	}
	    }
	    return nt;
	}
    public static int getNetWorkType(Context context){
    	// Returns the raw TelephonyManager type constant. When that is NETWORK_TYPE_UNKNOWN (0)
    	// and wifi is connected, -1 stands for wifi. Without the permission the result stays
    	// NETWORK_TYPE_UNKNOWN.
    	int nt=TelephonyManager.NETWORK_TYPE_UNKNOWN;
	    PackageManager pm = context.getPackageManager();
	    if(PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_PHONE_STATE",
	              context.getPackageName()))
	    {
	    	TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	nt=mTelephonyMgr.getNetworkType();
	    	if(nt==0){
	    		if(NETWORK_STANDARD_WIFI==getNetworkAccess(context)){
	    			nt=-1;
	    		}
	    	}
	    }
	    return nt;
    }
	private static String getImsiCode(Context context){
	    // Returns "" without READ_PHONE_STATE. With the permission, getSubscriberId can return
	    // null when no subscriber id is available.
	    String imsi = "";
	    PackageManager pm = context.getPackageManager();
	    if(PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_PHONE_STATE",
	              context.getPackageName()))
	    {
	    	TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	imsi = mTelephonyMgr.getSubscriberId();
	    }
	    return imsi;
	}
	private static String getImeiCode(Context context){
		// Returns "" without READ_PHONE_STATE; otherwise whatever getDeviceId reports, which can
		// be null.
		String imei = "";
	    PackageManager pm = context.getPackageManager();
	    if(PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_PHONE_STATE",
	              context.getPackageName()))
	    {
	    	TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	imei = mTelephonyMgr.getDeviceId();
	    }
	    return imei;
	} private static int getChannelId(){
		return ConfigManager.getMetaDataInt(CHANNEL_ID);		
	}
	private static int getAppId(){
		return ConfigManager.getMetaDataInt(APP_ID);		
	}
	private static int getAppVerCode(){
		return ConfigManager.getVersionCode();		
	}
	//应用内置浏览器ID
	private static long getBrowserId(){
		// Long.parseLong throws NumberFormatException when the configured id is not a decimal
		// number, and nothing here catches it.
		return Long.parseLong(ConfigManager.getBrowserId());		
	}
	private static int getBrowserVersion(){
		// An empty version string maps to -1. A non-numeric one makes Integer.parseInt throw.
		return (ConfigManager.getVersion().equals("") ? -1: Integer.parseInt(ConfigManager.getVersion()));		
	}
	private static String getBrwVersionName(){
		return ConfigManager.getVersionName();		
	}

	private static String getMacAddress(Context context)  
    {  
         // Needs ACCESS_WIFI_STATE, otherwise returns "". Any exception is printed and "" is
         // returned. A null from getMacAddress is passed through, and getMa then re-queries on its
         // next call.
         String macAddress = ""; 
     try {
         
         PackageManager pm = context.getPackageManager();
         if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
                 "android.permission.ACCESS_WIFI_STATE",
                 context.getPackageName()))
         {
             WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
        if(wifi != null)
    	 {
        	 WifiInfo info = wifi.getConnectionInfo();
            
             if(info != null)
            	 macAddress = info.getMacAddress();
    	 }
         }
       } catch (Exception e) {
            e.printStackTrace();
        }

         return macAddress;  
          
   }
	 private static String getChannelInfo(Context context) {
		// The whole asset "mellario_a" is the channel code, decoded with the platform default
		// charset. A missing asset (IOException) or an empty one yields null.
		String channelCode = null;
		InputStream is = null;
		try {
			AssetManager am = context.getAssets();
			// 通过AssetManager获得资产文件输入流
			is = am.open("mellario_a");
			// 创建字节缓存区
			if(is.available() == 0){
				return channelCode;
			}
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			channelCode = new String(buffer);
			// The text must contain "_", because subSequence(0, -1) throws and only IOException is
			// caught. When the part before the first "_" is "1", the code is rebuilt from build
			// fields. Prefix "1", MELLARIO_A "op" and MELLARIO_PROJECT "p" give "1_op_!p_", or
			// "1_op_" with no project.
			if(channelCode.subSequence(0, channelCode.indexOf("_")).toString().equals("1")){
				// When the prefix is "1" but the MELLARIO_A field is absent or empty, the asset
				// text is returned unchanged.
				String operator = getMellaRioA();
				if(null == operator || operator.equals("")){
					return channelCode;
				}
				String projectCode = getMellaRioProject();
				if(null == projectCode || projectCode.equals("")){
					channelCode = channelCode.subSequence(0, channelCode.indexOf("_")).toString()+"_"+operator+"_";
				}else{
					channelCode = channelCode.subSequence(0, channelCode.indexOf("_")).toString()+"_"+operator+"_!"+projectCode+"_";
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
		return channelCode;
	 }
	 

	private static String getMellaRioA() {		
		 // Reads a public static String field of Build by reflection. Any failure, such as the
		 // field not existing, leaves null, and getChannelInfo treats null like an empty value.
		 String apkChannelID = null;
		 try {
			apkChannelID = (String) Build.class.getField("MELLARIO_A").get(null);
		} catch (Exception e) {
		}
		return apkChannelID;
	}
	private static String getMellaRioProject() {		
		 String projectCode = null;
		 try {
			 projectCode = (String) Build.class.getField("MELLARIO_PROJECT").get(null);
		} catch (Exception e) {
		}
		return projectCode;
	}
	private static long getTotalROMSize(){
		// Gives the size of the data partition in MiB, with the product taken in long. For
		// example, 4096-byte blocks times 2,000,000 blocks is 8,192,000,000 bytes; dividing by
		// 1024 twice gives 7812 after integer division.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());   
		long blockSize = stat.getBlockSize();   
		long totalBlocks = stat.getBlockCount();
		if (blockSize == 0 || totalBlocks == 0){
			return 0;
		}
		return blockSize * totalBlocks/1024/1024;		
	}
	
	private static long getTotalRAMSize(){
		// Takes the second whitespace-separated token of the first /proc/meminfo line as kB and
		// divides by 1024, so "MemTotal: 2048000 kB" gives 2000. An IOException leaves 0; a
		// non-numeric token throws NumberFormatException, which is not caught.
		long memsize = 0;
		BufferedReader br= null;
		try {
			FileReader fr=new FileReader("/proc/meminfo");
			br = new BufferedReader(fr,8192);
			String memInfo=br.readLine();
			memsize=Integer.valueOf(memInfo.split("\\s+")[1]).intValue()/1024;
		} catch (IOException e) {		 
		}finally{
		if(null != br){
			try {
				br.close();
			} catch (IOException e) {
				br = null;
			}
		}
		}
		return memsize;
	}
	
	/**
     * 根据屏幕密度（dpi）获取屏幕类型
     * @param context
     * @return 返回值LDPI为0，MDPI为1，HDPI为2，XHDPI为3
     */
    public static int getSreenDpi(Context context) {
        // A null context gives -1. Any dpi above 240, and also any non-positive dpi, reaches the
        // final branch and gives 3; for example, 213 gives 2 and 320 gives 3.
        int result = -1;
        
        if (context != null) {
            int dpi = DensityUtil.getScreenDpi(context);
            
            if ((0 < dpi) && (dpi <= 120)) { // L dpi:120
                result = 0;
            } else if ((120 < dpi) && (dpi <= 160)) { // M dpi:160
                result = 1;
            } else if ((160 < dpi) && (dpi <= 240)) { // H dpi:240
                result = 2;
            } else { // XH dpi
                result = 3;
            }
        }

        return result;
    }
    
    /**
     * 获取lac与cid值
     * @param context
     */
	public void getCellIdAndLac(Context context) {
		// Fills the ce and la fields as side effects. Only positive ids are stored, so earlier
		// values survive a lookup that reports -1 or 0. Without the permission nothing changes.
		PackageManager pm = context.getPackageManager();
		if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
				"android.permission.READ_PHONE_STATE", context.getPackageName())) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = mTelephonyMgr.getCellLocation();
			int cid = -1;
			int lac = -1;
			if (cellLocation != null) {
				if (cellLocation instanceof GsmCellLocation) {
					try {
						GsmCellLocation mGsmCellLocation = (GsmCellLocation) cellLocation;
						if (mGsmCellLocation != null) {
							cid = mGsmCellLocation.getCid();
							if (cid > 0) {
								// Keeps only the low 16 bits of the GSM cell id. For example,
								// 0x1A2B3C4D is stored as 0x3C4D, which is 15437.
								ce = cid & 0x0000ffff;
							}
							lac = mGsmCellLocation.getLac();
							if (lac > 0) {
								la = lac & 0x0000ffff;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (cellLocation instanceof CdmaCellLocation) {
					try {
						CdmaCellLocation mCdmaCellLocation = (CdmaCellLocation) cellLocation;
						if (mCdmaCellLocation != null) {
							cid = mCdmaCellLocation.getBaseStationId();
							if (cid > 0) {
								// CDMA base-station id and network id are stored unmasked.
								ce = cid;
							}
							lac = mCdmaCellLocation.getNetworkId();
							if (lac > 0) {
								la = lac;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
   
   /**
    * Returns the numeric API level, while getSDKVersion returns the release string.
    */
   public static int getSDK(){
	   return  android.os.Build.VERSION.SDK_INT;
   }
   
   
}
