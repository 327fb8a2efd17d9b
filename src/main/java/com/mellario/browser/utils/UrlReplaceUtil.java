/*
 * Expands {MOPO_...} placeholders in server-supplied URLs with device, build and configuration
 * values. replaceUrl handles the plain values, the Base64 channel id and the screen info.
 * replaceCID handles only the encoded channel id, and replaceTIE builds an &-joined device profile
 * and Base64-encodes it. The needReplace checks let callers test for a placeholder before doing
 * that work. Each replacer returns null for null or empty input; otherwise a placeholder whose
 * value is missing or empty is left in the URL as literal text.
 */
package com.mellario.browser.utils;

import android.content.Context;
import android.os.Build;

import com.mellario.browser.config.ConfigManager;
import com.wander.codec.EncoderException;
import com.wander.codec.binary.Base64Codec;
import com.wander.codec.binary.Base64Dic;

import java.util.regex.Pattern;

import it.sauronsoftware.base64.Base64;

//UrlReplace函数
public class UrlReplaceUtil {
	/**
	 * 替换Url中的MOPO_CID_E为Base64编码后的渠道ID
	 * 
	 * @param originUrl
	 *            待替换的Url
	 * @return 替换过后的Url，originUrl为空时返回null
	 */
	public static String replaceCID(String originUrl) {
		if (originUrl != null && !originUrl.equals("")) {
			// String.replace swaps every occurrence, so a URL that repeats the placeholder gets
			// the encoded channel id in each spot.
			if (originUrl.indexOf("{MOPO_CID_E}") != -1) {// 附带渠道ID密文
				String cid = ConfigManager.getChannel();
				if ((cid != null) && (!cid.equals(""))) {
					String cid_e = Base64.encode(cid);
					if ((cid_e != null) && (!cid_e.equals(""))) {
						originUrl = originUrl.replace("{MOPO_CID_E}", cid_e.trim());
					}
				}
			}
		} else {
			originUrl = null;
		}
		return originUrl;
	}

	/**
	 * 替换Url中的MOPO_TI_E为Base64编码后的终端信息
	 * 
	 * @param originUrl
	 *            待替换的Url
	 * @param context
	 *            用于获取屏幕密度和网络信息
	 * @return 替换过后的Url，originUrl为空时返回null
	 */
	public static String replaceTIE(String originUrl, Context context) {
		if (originUrl != null && !originUrl.equals("")) {
            // 使用wander的Base64编码
            if (originUrl.indexOf("{MOPO_TI_E}") != -1) {// 附带过来硬件信息
				   // An '&' in brand or model becomes a space because '&' separates the fields of
				   // the profile string encoded below.
				   String hsman = Build.BRAND.replace("&", " ").trim(); //商家类型
				   String hstype = Build.MODEL.replace("&", " ").trim(); //终端类型
				   String imsi = DeviceInfoUtil.getInstance().getIs(); //国际移动用户识别码
				   String imei = DeviceInfoUtil.getInstance().getIe(); //国际移动设备识别码
                   int screen_width = DeviceInfoUtil.getInstance().getW(); //屏幕宽度
                   int screen_height = DeviceInfoUtil.getInstance().getH(); //屏幕高度
                   int screen_dpi = DeviceInfoUtil.getSreenDpi(context); //屏幕密度
                   long rom_size = DeviceInfoUtil.getInstance().getRo();//ROM容量
                   long ram_size = DeviceInfoUtil.getInstance().getRa();//RAM容量
                   int sdk_ver = Build.VERSION.SDK_INT; //版本SDK
                   int network_type = DeviceInfoUtil.getNetworkAccess(context);//接入网络类型
                   int net_identifier = DeviceInfoUtil.getNetWorkType(context);//接入网络编码
                   int provider = DeviceInfoUtil.getInstance().getPi();//运营商类型
                   int client_ver = DeviceInfoUtil.getInstance().getVc(); //当前版本号
				   
					// Brand is capped at 32 characters and model at 16 before Chinese characters
					// are removed, so the final text can be shorter than the cap.
					if(hsman.length() > 32){
						hsman = hsman.substring(0, 32);
					}
					if (hstype.length() > 16){
						hstype = hstype.substring(0, 16);
					}
                                     //去除中文字符
					hsman = removalNonEnglishChar(hsman);
					hstype = removalNonEnglishChar(hstype);
	               String tie = 
					  "hsman="+hsman + 
					  "&hstype="+hstype + 
					  "&imsi="+imsi + 
					  "&imei="+imei + 
					  "&screen_width="+screen_width+
					  "&screen_height="+screen_height+
					  "&screen_dpi="+screen_dpi+
					  "&rom_size="+rom_size+
					  "&ram_size="+ram_size+
					  "&sdk_ver="+sdk_ver+
					  "&network_type="+network_type+
					  "&net_identifier="+net_identifier+
					  "&provider="+provider+
					  "&client_ver="+client_ver;				 
	               String tie_e = ""; // 由&隔开的TI基本信息字符串的Base64编码
				   Base64Codec base64 = new Base64Codec(new Base64Dic(""));
				   // If encoding throws, tie_e stays empty and the check below leaves the
				   // placeholder unreplaced.
				   try {
					   tie_e = base64.encode(tie);
				   } catch (EncoderException e) {
					   e.printStackTrace();
				   }
				   
				if ((tie_e != null)&&(!tie_e.equals(""))) {
                   originUrl = originUrl.replace("{MOPO_TI_E}", tie_e.trim());
				}
               
			}
		}
		else {
			originUrl = null;
		}
		return originUrl;
	}

	/**
	 * 判断特殊设备信息标识列表对应的Base64加密过的MOPO_TI_E是否需要替换
	 * 
	 * @param originUrl
	 *            待替换的Url
	 * @return 是否需要替换
	 */
	public static boolean needReplaceTIE(String originUrl) {
		// Uses the same test that replaceTIE applies first, so callers can skip collecting device
		// data when the placeholder is absent.
		return (originUrl != null) && (!originUrl.equals(""))
				&& (originUrl.indexOf("{MOPO_TI_E}") != -1);
	}

	/**
	 * 判断特殊设备信息标识列表对应的Base64加密过的MOPO_CID_E是否需要替换
	 * 
	 * @param originUrl
	 *            待替换的Url
	 * @return 是否需要替换
	 */
	public static boolean needReplaceCID(String originUrl) {
		return (originUrl != null) && (!originUrl.equals(""))
				&& (originUrl.indexOf("{MOPO_CID_E}") != -1);
	}
    
	/**
	 * 去除中文字符
	 * 
	 * @param originStr
	 *            待处理的字符串
	 * @return 去除中文字符后的字符串
	 */
	public static String removalNonEnglishChar(String originStr){
		if (originStr != null && !originStr.equals("")) {	
			try{
				Pattern pt = Pattern.compile("[\u4e00-\u9fa5]");
				originStr = (String)pt.matcher(originStr).replaceAll("");				
			}catch(Exception e){
				
			}
		}
		return originStr;
		
	}
	/**
	 * 对一些url的参数进行替换操作
	 * 
	 * @param originUrl
	 *            待替换的Url
	 * @return 替换过后的Url，如果有真实数据的参数全部会被替换到
	 */
	public static String replaceUrl(String originUrl) {
		// Placeholders are expanded one after another on the already updated string. A value
		// inserted by an earlier step that itself contains a later placeholder token is expanded
		// again by that later step.
		if (originUrl != null && !originUrl.equals("")) {	
			if (originUrl.indexOf("{MOPO_BID}") != -1) {// 附带当前保存的浏览器ID

				// Appending "" turns a null value into the text "null", and that text is what gets
				// inserted.
				String browserId = ConfigManager.getBrowserId() + "";
				if ((browserId != null) && (!browserId.equals(""))) {
					originUrl = originUrl.replace("{MOPO_BID}", browserId);
				}
			}
			if (originUrl.indexOf("{MOPO_BVER}") != -1) {// 附带当前版本号

				String browserVer = ConfigManager.getVersion() + "";
				if ((browserVer != null) && (!browserVer.equals(""))) {
					originUrl = originUrl.replace("{MOPO_BVER}", browserVer);
				}
			}
			String hsman = Build.MANUFACTURER;// 厂商
			// Manufacturer and model substitution also trims the whole URL, which the other steps
			// do not. This step uses MANUFACTURER, while replaceTIE uses BRAND.
			if (originUrl.indexOf("{MOPO_HSM}") != -1 && (hsman != null) && (!hsman.equals(""))) {
				originUrl = originUrl.replace("{MOPO_HSM}", hsman).trim();
			}
			String hstype = Build.MODEL;// 机型
			if (originUrl.indexOf("{MOPO_HST}") != -1 && (hstype != null) && (!hstype.equals(""))) {
				originUrl = originUrl.replace("{MOPO_HST}", hstype).trim();
			}
			
			if (originUrl.indexOf("{MOPO_SVER}") != -1) {// SDK版本

				String SdkVersion = Build.VERSION.RELEASE + "";
				if ((SdkVersion != null) && (!SdkVersion.equals(""))) {
					originUrl = originUrl.replace("{MOPO_SVER}", SdkVersion);
				}
			}
			if (originUrl.indexOf("{MOPO_CID}") != -1) {// 附带渠道ID

				String cid = ConfigManager.getChannel();
				if ((cid != null) && (!cid.equals(""))) {
					originUrl = originUrl.replace("{MOPO_CID}", cid.trim());
				}
			}

			// Uses the same Base64 class as replaceCID, so both methods produce the same token for
			// a given channel.
			if (originUrl.indexOf("{MOPO_CID_E}") != -1) {// 附带渠道ID密文
				String cid = ConfigManager.getChannel();
				if ((cid != null) && (!cid.equals(""))) {
					cid = Base64.encode(cid);
					if ((cid != null) && (!cid.equals(""))) {
						originUrl = originUrl.replace("{MOPO_CID_E}",
								cid.trim());
					}
				}
			}
			if (originUrl.indexOf("{MOPO_SCRN}") != -1) {// 屏幕尺寸
				String scrn = DeviceInfoUtil.getInstance().getscreenInfo();
				if ((scrn != null) && (!scrn.equals(""))) {
					originUrl = originUrl.replace("{MOPO_SCRN}", scrn);
				}
			}
		}
		else {
			originUrl = null;
		}
		return originUrl;
	}
}
