/*
 * Holds one terminal's device, network and browser attributes plus a byte array of statistics
 * data, kept in short field names behind descriptive getters and setters. Values are only stored
 * and handed back; nothing is checked or derived here. Accessor names do not match field names,
 * for example getToken reads tk, so searches by field name miss the accessors.
 */
package com.mellario.browser.statistics;

public class TerminalInfo {
	//网络
	private String tk;//设备终端唯一标示
	private int nw;//接入网络
	private int pi;//运营商标识(1-中国移动，2-中国联通，3-中国电信)
	
	//手机
	private String sv;//Android SDK版本
	/**
	 * Read through getImsi/setImsi; ie uses getImei/setImei and ma uses getMac/setMac.
	 */
	private String is;//IMSI
	private String ie;//IMEI	
	private String ma;//MAC地址
	private String hm;//手机厂商
	private String hs; //手机型号
	private int h;//手机屏幕高度
	private int w;//手机屏幕宽度
	
	//浏览器
	private String ci;//渠道Id
	private long ai;//承载Id
	private long vc;//应用版本号
	private long bi;//浏览器Id
	private int vs;//浏览器版本号
	/**
	 * setData keeps the caller's array and getData returns that same array, so changes made
	 * through either reference are seen by both.
	 */
	private byte[] data;//统计数据
	/**
	 * Read through getCurrentTime/setCurrentTime.
	 */
	private long ct;
	private String bv;//版本名称
	
	/**
	 * Read through getRom/setRom; ra uses getRam/setRam.
	 */
	private long ro;
	private long ra;
	
	/**
	 * Read through getCellid/setCellid; la uses getLac/setLac.
	 */
	private int ce;
	private int la;
	/**
	 * Separate from sv: sd is an int read through getSdk, while sv is a String read through
	 * getSdkVersion.
	 */
	private int sd;
	
	public String getToken() {
		return tk;
	}
	public void setToken(String token) {
		this.tk = token;
	}
	public int getNetworkAccess() {
		return nw;
	}
	public void setNetworkAccess(int networkAccess) {
		this.nw = networkAccess;
	}
	public int getProviderId() {
		return pi;
	}
	public void setProviderId(int providerId) {
		this.pi = providerId;
	}
	public String getSdkVersion() {
		return sv;
	}
	public void setSdkVersion(String sdkVersion) {
		this.sv = sdkVersion;
	}
	public String getImsi() {
		return is;
	}
	public void setImsi(String imsi) {
		this.is = imsi;
	}
	public String getImei() {
		return ie;
	}
	public void setImei(String imei) {
		this.ie = imei;
	}
	public String getMac() {
		return ma;
	}
	public void setMac(String mac) {
		this.ma = mac;
	}
	public String getHsman() {
		return hm;
	}
	public void setHsman(String hsman) {
		this.hm = hsman;
	}
	public String getHstype() {
		return hs;
	}
	public void setHstype(String hstype) {
		this.hs = hstype;
	}
	public int getScreenH() {
		return h;
	}
	public void setScreenH(int screenh) {
		this.h = screenh;
	}
	public int getScreenW() {
		return w;
	}
	public void setScreenW(int screenw) {
		this.w = screenw;
	}
	public String getChannelId() {
		return ci;
	}
	public void setChannelId(String channelId) {
		this.ci = channelId;
	}
	public long getAppId() {
		return ai;
	}
	public void setAppId(long appId) {
		this.ai = appId;
	}
	public long getVersionCode() {
		return vc;
	}
	public void setVersionCode(long versionCode) {
		this.vc = versionCode;
	}
	public long getBrowserId() {
		return bi;
	}
	public void setBrowserId(long browserId) {
		this.bi = browserId;
	}
	public int getVersion() {
		return vs;
	}
	public void setVersion(int version) {
		this.vs = version;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public long getCurrentTime() {
		return ct;
	}
	public void setCurrentTime(long currentTime) {
		this.ct = currentTime;
	}
	public String getBrwVersion() {
		return bv;
	}
	public void setBrwVersion(String brwVersion) {
		this.bv = brwVersion;
	}
	public long getRom() {
		return ro;
	}
	public void setRom(long rom) {
		this.ro = rom;
	}
	public long getRam() {
		return ra;
	}
	public void setRam(long ram) {
		this.ra = ram;
	}
	public int getCellid() {
		return ce;
	}
	public void setCellid(int cellid) {
		this.ce = cellid;
	}
	public int getLac() {
		return la;
	}
	public void setLac(int lac) {
		this.la = lac;
	}
	public int getSdk() {
		return sd;
	}
	public void setSdk(int sdk) {
		this.sd = sdk;
	}
	
}
