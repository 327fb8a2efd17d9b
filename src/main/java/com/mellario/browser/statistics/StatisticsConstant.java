package com.mellario.browser.statistics;

/**
 * Event numbers are stored in event_type and source numbers in source_type, so renumbering changes
 * the meaning of rows already saved. Source numbers repeat across groups (1 is a text ad, a login
 * click and a bookmark open), so each one only has meaning together with its event type. The
 * bottom buttons of the main click group are declared out of numeric order: back is 5, stop is 6
 * and forward is 7.
 */
public class StatisticsConstant {
	/** 统计的Tag标识 */
	public static final String STATISTICS_TAG = "SDFQ34R";

	/** 登陆事件 */
	public static final int EVENT_TYPE_LOGIN = 0;
	/** 导航事件 +-推荐导航 */
	public static final int EVENT_TYPE_NV_SHOW = 1;
	/** 导航点击 */
	public static final int EVENT_TYPE_NV_CLICK = 2;
	/** 广告展示 */
	public static final int EVENT_TYPE_AD_SHOW = 3;
	/** 广告点击 */
	public static final int EVENT_TYPE_AD_CLICK = 4;
	/** 搜索事件 */
	public static final int EVENT_TYPE_SEARCH = 5;
	/** pv事件！ */
	public static final int EVENT_TYPE_PV = 6;
	/** 下载事件! */
	public static final int EVENT_TYPE_DOWNLOAD = 7;
	/** 收藏事件! */
	public static final int EVENT_TYPE_ADD_BOOKMARK = 8;
	/** 地址栏打开Url */
	public static final int EVENT_TYPE_OPEN_URL = 9;
	/** 主页点击 */
	public static final int EVENT_TYPE_MAIN_ACTIVITY_CLICK = 10;
	/** 菜单点击 */
	public static final int EVENT_TYPE_MENU_CLICK = 11;
	/** 自定义导航 */
	public static final int EVENT_TYPE_CUSTOM_NAV = 12;
	/** 热词 */
	public static final int EVENT_TYPE_HOTWORDS = 13;
	/** 推送 */
	public static final int EVENT_TYPE_PUSH = 14;
	/** 设置 */
	public static final int EVENT_TYPE_SETTINGS = 15;
	/** 皮肤 */
	public static final int EVENT_TYPE_SKIN = 16;
	/** APN请求URL */
	public static final int EVENT_TYPE_APNURL = 17;
	/** FlashGame点击 */
	public static final int EVENT_TYPE_FLASHGAME_CLICK = 100;

	/** 登录类型 - 登陆点击 */
	public static final int LOGIN_TYPE_LOGIN = 1;
	/** 登录类型- PV */
	public static final int LOGIN_TYPE_PV = 2;

	/** 搜索来源 - 文本输入搜索栏 */
	public static final int SEARCH_SOURCE_TYPE_TEXT = 1;

	/** 点击来源 - 文本推荐网站 */
	public static final int HOTWORDS_TYPE_RECOMMENDARTION_URL = 2;
	/** 点击来源 - 文本搜索热词 */
	public static final int HOTWORDS_TYPE_SEARCHWORD = 1;
	/** 点击来源 - 文本热词列表 */
	public static final int HOTWORDS_TYPE_LIST_HOTWORDS = 3;

	/** 下载数据 */
	public static final int DOWNLOAD_FINISH_DOWNLOAD = 1;
	/**
	 * Start uses 6 and finish uses 1. The values need not be consecutive, only distinct within the
	 * download event.
	 */
	public static final int DOWNLOAD_START_DOWNLOAD = 6;

	/** 本地导航/自定义导航事件 - 系统添加的导航 */
	public static final int NV_SOURCE_TYPE_NV = 1;
	/** 本地导航/自定义导航事件 - 网格笔记本 */
	public static final int NV_SOURCE_TYPE_GRID = 2;
	/** 本地导航/自定义导航事件 - 书签 */
	public static final int NV_SOURCE_TYPE_PAGE = 3;
	/** 本地导航/自定义导航事件 - 自定义 */
	public static final int NV_SOURCE_TYPE_CUST_NV = 4;

	/** 自定义导航/本地导航来源 - 自定义 */
	public static final int CUSTOM_NAV_ADD_WEB = 1;
	/** 自定义导航/本地导航来源 - 添加操作 */
	public static final int CUSTOM_NAV_ADD_HAND = 2;
	/** 自定义导航/本地导航来源 - 添加书签 */
	public static final int CUSTOM_NAV_ADD_BKBTN = 3;

	/** 广告事件来源 - 文字广告 */
	public static final int AD_SOURCE_TYPE_TEXT = 1;
	/** 广告事件来源 - 图片广告 */
	public static final int AD_SOURCE_TYPE_IMAGE = 2;

	/** 主页点击事件来源 - 书签按钮 */
	public static final int MAIN_CLICK_SOURCE_TYPE_TITLE_BOK = 1;
	/** 主页点击事件来源 - 地址栏*/
	public static final int MAIN_CLICK_SOURCE_TYPE_TITLE_ADDRESS = 2;
	/** 主页点击事件来源 - 停止按钮*/
	public static final int MAIN_CLICK_SOURCE_TYPE_TITLE_STOP = 3;
	/** 主页点击事件来源 - 刷新按钮点击*/
	public static final int MAIN_CLICK_SOURCE_TYPE_TITLE_REFRESH = 4;
	/** 主页点击事件来源 - 底部后退按钮*/
	public static final int MAIN_CLICK_SOURCE_TYPE_BOTTOM_BACK = 5;
	/** 主页点击事件来源 - 底部前进按钮*/
	public static final int MAIN_CLICK_SOURCE_TYPE_BOTTOM_FORWARD = 7;
	/** 主页点击事件来源 - 底部停止按钮*/
	public static final int MAIN_CLICK_SOURCE_TYPE_BOTTOM_STOP = 6;
	/** 主页点击事件来源 - 底部菜单 */
	public static final int MAIN_CLICK_SOURCE_TYPE_BOTTOM_MENU = 8;
	/** 主页点击事件来源 - 底部首页 */
	public static final int MAIN_CLICK_SOURCE_TYPE_BOTTOM_HOME = 9;
	/** 主页点击事件来源 - 底部分页图标 */
	public static final int MAIN_CLICK_SOURCE_TYPE_BOTTOM_TABS = 10;

	/** 菜单关闭事件来源 - 书签 */
	public static final int MENU_CLICK_SOURCE_TYPE_BOK = 1;
	/** 菜单关闭事件来源 - 添加书签 */
	public static final int MENU_CLICK_SOURCE_TYPE_ADD_BOK = 2;
	/** 菜单关闭事件来源 - 图片模式 */
	public static final int MENU_CLICK_SOURCE_TYPE_PIC_MODE = 3;
	/** 菜单关闭事件来源 - 设置 */
	public static final int MENU_CLICK_SOURCE_TYPE_SETTING = 4;
	/** 菜单关闭事件来源 - 下载 */
	public static final int MENU_CLICK_SOURCE_TYPE_DOWNLOAD = 5;
	/** 菜单关闭事件来源 - 分享 */
	public static final int MENU_CLICK_SOURCE_TYPE_SHARE = 6;
	/** 菜单关闭事件来源 - 版本反馈 */
	public static final int MENU_CLICK_SOURCE_TYPE_FEEDBACK = 7;
	/** 菜单关闭事件来源 - 退出 */
	public static final int MENU_CLICK_SOURCE_TYPE_EXIT = 8;
	/** 菜单关闭事件来源 - 刷新 */
	public static final int MENU_CLICK_SOURCE_TYPE_REFRESH = 9;
	/** 菜单关闭事件来源 - 夜间模式 */
	public static final int MENU_CLICK_SOURCE_TYPE_NIGHTMODE = 10;
	/** 菜单关闭事件来源 - 不留痕迹 */
	public static final int MENU_CLICK_SOURCE_TYPE_NOTRACK = 11;
	/** 菜单关闭事件来源 - 亮度 */
	public static final int MENU_CLICK_SOURCE_TYPE_BRIGHT = 12;
	/** 菜单关闭事件来源 - 全屏 */
	public static final int MENU_CLICK_SOURCE_TYPE_FULLSCREEN = 13;
	/** 菜单关闭事件来源 - 皮肤 */
	public static final int MENU_CLICK_SOURCE_TYPE_SKIN = 14;

	/** 打开网页事件来源 - 书签 */
	public static final int OPEN_URL_SOURCE_TYPE_BOK = 1;
	/** 打开网页事件来源 - 历史 */
	public static final int OPEN_URL_SOURCE_TYPE_HIS = 2;
	/** 打开网页事件来源 - 地址栏*/
	public static final int OPEN_URL_SOURCE_TYPE_ADDRESS = 3;
	/** 打开网页事件来源 - Intent打开 */
	public static final int OPEN_URL_SOURCE_TYPE_INTENT = 4;

	/** 推送来源 - notification*/
	public static final int PUSH_SOURCE_TYPE_NOTIFI = 1;
	/** 推送来源 - 点击 */
	public static final int PUSH_SOURCE_TYPE_CLICK = 2;

	/** 设置 - 图片代理方式 */
	public static final int SETTINGS_SOURCE_TYPE_IMAGE_PROXY = 1;
	/** 设置 - 静默安装 */
	public static final int SETTINGS_SOURCE_TYPE_SILENT_INSTALL = 2;
	/** 设置 - 更新 */
	public static final int SETTINGS_SOURCE_TYPE_UPDATE = 3;

	/** Image proxy source data type full*/
	public static final String IMAGE_PROXY_SOURCE_DATA_FULL = "1";
	/**
	 * Image proxy levels are strings because they are stored in the text column source_data, not
	 * in source_type. MID and LOW follow FULL as 2 and 3.
	 */
	public static final String IMAGE_PROXY_SOURCE_DATA_MID = "2";
	public static final String IMAGE_PROXY_SOURCE_DATA_LOW = "3";

	/** 皮肤 - 应用事件*/
	public static final int SKIN_SOURCE_TYPE_APPLY = 1;
	/** 皮肤 - 取消事件 */
	public static final int SKIN_SOURCE_TYPE_CANCEL = 2;

    /** APN URL来源 - 设置 */
    public static final int APNURL_SOURCE_TYPE_SET = 1;
    /**
     * Cancel and none follow the set value, and all three are source types of EVENT_TYPE_APNURL.
     */
    public static final int APNURL_SOURCE_TYPE_CANCEL = 2;
    public static final int APNURL_SOURCE_TYPE_NONE = 3;
}
