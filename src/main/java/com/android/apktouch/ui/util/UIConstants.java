/*
 * Constants shared by the UI code: PREF_ key strings, date patterns, time intervals in
 * milliseconds, notification ids, command codes, message ids and list request types.
 * ProgressTextDownloadHelper stores CMD_ values as view tags and matches them with == in its click
 * handling.
 */
package com.android.apktouch.ui.util;

/**
 * Implementing classes and static references both read these as compile-time constants.
 */
public interface UIConstants {
	
    
    // 更新整个列表
    public static final long TIME_LIST_REFRESH_DELAY = 100;
    
    /**
     * Changing one of these key strings means values already stored under the old key are no
     * longer read.
     */
    public static final String PREF_GUIDE = "guide";
    public static final String PREF_OPEN_ROOT = "open_root";
    
    public static final String PREF_SHOW_NETWORK_ALERT = "show_network_alert";
    
    public static final String PREF_CLIENT_UPDATE_DATE = "client_update_date";
    public static final String PREF_CLIENT_UPDATE_CHECKTIME = "client_update_checktime";
    public static final String PREF_CLIENT_UPDATE_FORCE = "client_update_force";
    public static final String PREF_CLIENT_UPDATE_URL = "client_update_url";
    public static final String PREF_CLIENT_UPDATE_VERSION_CODE = "client_update_version_code";
    public static final String PREF_CLIENT_UPDATE_VERSION_NAME = "client_update_version_name";
    public static final String PREF_CLIENT_UPDATE_MESSAGE = "client_update_message";

    public static final String PREF_PUSH_LAST_ID = "push_last_id";
    public static final String PREF_PUSH_LAST_TIME = "push_last_time";
    
    public static final String PREF_PUSH_HOME_LAST_ID = "push_home_last_id";
    public static final String PREF_PUSH_HOME_LAST_TIME = "push_home_last_time";
    
    public static final String PREF_HIGHDOWN_FINISH = "highdown_finish";
    
    public static final String PREF_VERSION_CODE = "version_code";
    
    /**
     * A month-and-day pattern; the previous-year pattern adds a four-digit year in front of it.
     */
    public static final String DATE_FORMAT_CURRENT_YEAR = "MM月dd日";
    public static final String DATE_FORMAT_PREVIOUS_YEAR = "yyyy年MM月dd日";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
     */
    public static final long CLIENT_UPDATE_DURATION = 1000 * 60 * 60 * 24;
    /**
     * 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
     */
    public static final long PUSH_INTERVAL_TIME = 1000 * 60 * 20;
    
    //通知id
    public static final int NI_PUSH = 0x7fb00002;
    public static final int NI_UPDATE = 0x7fb00001;
    
    public static final int NIGHT_MODE_BRIGHTNESS = 40; // 夜间模式屏幕亮度
    
    /**
     * Command codes are compared by equality only, so their numeric order carries no meaning, but
     * each must stay distinct from the others.
     */
    public static final int CMD_DETAIL = 0x1000;
    public static final int CMD_DELETE = 0x1001;
    public static final int CMD_LAUNCH = 0x1002;
	public static final int CMD_INSTALL = 0x1003;
	public static final int CMD_UNINSTALL = 0x1004;
	public static final int CMD_UPDATE = 0x1005;
	
	public static final int CMD_DOWNLOAD_PAUSE = 0x2001;
	public static final int CMD_DOWNLOAD_CONTINUE = 0x2004;
	public static final int CMD_DOWNLOAD_START = 0x2002;
	public static final int CMD_DOWNLOAD_RESTART = 0x2003;
	public static final int CMD_DOWNLOAD_CANCEL = 0x2005;
	
	public static final int CMD_MOVE_TO_SDCARD = 0x3000;
	public static final int CMD_MOVE_TO_PHONE = 0x3001;
	
	public static final int CMD_DOENLOAD_REMOVEALL = 0x4002;
	
	
	public static final int CMD_RING_START = 0x4000;
	public static final int CMD_RING_STOP = 0x4001;
	
    // 消息id
 	public static final int MSG_ICON_READY = 0x200;
 	/**
 	 * Kept distinct from each other because handlers can tell messages apart only by their what
 	 * value.
 	 */
 	public static final int MSG_DOWNLOAD_COMPLETE = 0x201;
	
	// 请求唯一标识
    public static final int REQUEST_ID_LIST = 0x100;
    
    // 必装系列请求类型唯一标识
    public static final int TYPE_PHONE_REQUIRED = REQUEST_ID_LIST + 9;
    
    // 软件排行榜台唯一标识
    public static final int TYPE_RANK_SOFT = REQUEST_ID_LIST + 0;

	// 游戏排行榜台唯一标识
    public static final int TYPE_RANK_GAME = REQUEST_ID_LIST + 1;
    
    // 搜索榜台唯一标识
    public static final int TYPE_RANK_ALL = REQUEST_ID_LIST + 2;

    // 今日热卖游戏榜台唯一标识
    public static final int TYPE_TODAY_HOT_GAME = REQUEST_ID_LIST + 17;
    
    // 今日热卖游软件榜台唯一标识
    public static final int TYPE_TODAY_HOT_APP = REQUEST_ID_LIST + 18;
    
    // Tag软件平台唯一标识
    public static final int TYPE_TAG_APP = REQUEST_ID_LIST + 16;
    
}
