/*
 * Holds a snapshot of device, network and app attributes for the statistics code. Every value is
 * read once in the constructor, from StatisticsUtils helpers and the system clock, and is then
 * exposed through plain getters and setters. Nothing refreshes after construction, so fresh
 * readings need a new instance. SessionIdUtils builds a new instance on each session request and
 * copies its values into a TerminalInfo.
 */
package com.mellario.browser.statistics;

import android.content.Context;

public class BaseDriverInfo {

	private String imei;// 手机串号
	private String mac;// MAC地址
	private String imsi;// 手机SIM卡号
	private String hsman;// 硬件制造商名称
	private String hstype;// 硬件型号
	private int screenw;// 屏幕宽度
	private int screenh;// 屏幕高度
	private String sdkVersion;// 操作系统版本
	private int networkAccess;// 接入网络状态
	private long browserid;// 浏览器标识
	private String channelid;// 渠道号
	private int appid;// 产品标识
	private int versionCode; // apk 版本号
	private int version;// 浏览器版本
	private int providerId;// 运营商标识
	/**
	 * The constructor is the only one declared and overwrites both initializers. A built instance
	 * therefore always holds its construction time in milliseconds and the token "1".
	 */
	private long currentTime = -1L;
	private String token = "1";
	private String brwVersion;
	/**
	 * rom and ram keep whatever totals StatisticsUtils.getTotalROMSize and getTotalRAMSize return,
	 * with no conversion here.
	 */
	private long rom;
	private long ram;
	/**
	 * Integer from StatisticsUtils.getSDKInt, kept beside the string in sdkVersion.
	 * getTerminalInfo copies both into TerminalInfo.
	 */
	private int sdk;

	/**
	 * Fills each field with one helper call, passing the Context to those that need it. An
	 * exception from any helper escapes the constructor. When built from getSessionId, that
	 * exception lands in its outer catch and makes it return null.
	 */
	public BaseDriverInfo(Context context) {
		this.imsi = StatisticsUtils.getImsiCode(context);// 获取手机的IMSI
		this.hsman = StatisticsUtils.getManufacturerName();// 获取制造商名称
		this.hstype = StatisticsUtils.getModelName();
		this.screenw = StatisticsUtils.getDisplayWidth(context);
		this.screenh = StatisticsUtils.getDisplayHeight(context);
		this.sdkVersion = StatisticsUtils.getSDKVersion();// 获取操作系统版本号
		this.providerId = StatisticsUtils.getOperatorsType(context);// 获取运营商ID
		this.networkAccess = StatisticsUtils.getNetworkAccess(context);// 获取网络接入状态
		this.browserid = StatisticsUtils.getBrowserId(context);// 浏览器标识
		this.version = StatisticsUtils.getBrowserVersion(context);// 获取当前浏览器的版本号
		// This is the capture time. getTerminalInfo stamps TerminalInfo with its own later
		// System.currentTimeMillis() instead of reading this value.
		this.currentTime = System.currentTimeMillis();// 获取当前时间的毫秒数
		this.imei = StatisticsUtils.getImeiCode(context);// 终端IMEI
		this.mac = StatisticsUtils.getMacAddress(context);// 获取mac地址
		this.channelid = StatisticsUtils.getChannelInfo(context);// 获取渠道号
		this.appid = StatisticsUtils.getAppId(context);// 获取appId
		this.versionCode = StatisticsUtils.getAppVerCode(context); // apk 版本号
		this.brwVersion = StatisticsUtils.getBrwVersionName(context);
		this.token = "1"; // 设置验证字符串
		this.rom = StatisticsUtils.getTotalROMSize(); 	// rom 存储空间
		this.ram = StatisticsUtils.getTotalRAMSize(); 	// ram 内存空间
		this.sdk = StatisticsUtils.getSDKInt();			// sdk level
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getChannelid() {
		return channelid;
	}

	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}

	public int getAppid() {
		return appid;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getBrwVersion() {
		return brwVersion;
	}

	public void setBrwVersion(String brwVersion) {
		this.brwVersion = brwVersion;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public long getBrowserid() {
		return browserid;
	}

	public void setBrowserid(long browserid) {
		this.browserid = browserid;
	}

	public String getHsman() {
		return hsman;
	}

	public void setHsman(String hsman) {
		this.hsman = hsman;
	}

	public String getHstype() {
		return hstype;
	}

	public void setHstype(String hstype) {
		this.hstype = hstype;
	}

	public int getScreenw() {
		return screenw;
	}

	public void setScreenw(int screenw) {
		this.screenw = screenw;
	}

	public int getScreenh() {
		return screenh;
	}

	public void setScreenh(int screenh) {
		this.screenh = screenh;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public int getProviderId() {
		return providerId;
	}

	public void setProviderId(int providerId) {
		this.providerId = providerId;
	}

	public int getNetworkAccess() {
		return networkAccess;
	}

	public void setNetworkAccess(int networkAccess) {
		this.networkAccess = networkAccess;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Returns the millisecond time at construction, or whatever setCurrentTime stored later.
	 */
	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public long getRom() {
		return rom;
	}

	public void setRom(long rom) {
		this.rom = rom;
	}

	public long getRam() {
		return ram;
	}

	public int getSdk() {
		return sdk;
	}

	public void setSdk(int sdk) {
		this.sdk = sdk;
	}
}
