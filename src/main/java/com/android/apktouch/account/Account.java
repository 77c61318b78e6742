/*
 * Holds the current user's login session and profile in a private "account" preference file,
 * shared as one instance. sync() loads every field and registers the listener that keeps the
 * fields aligned with later writes. Both login and logout first clear cached user data through
 * CacheManager. login validates its arguments and then writes session fields directly and commits
 * them. logout only removes keys, so its fields fall back to null or 0 through the listener.
 * isLogin needs both a token and a nickname, so a session counts as logged in only after login and
 * setUserInfo have both stored values.
 */
package com.android.apktouch.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.liqucn.util.StringUtil;

import com.android.apktouch.cache.CacheManager;

/** 当前登录用户信息 */
public final class Account implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Key names inside the "account" preference file; changing one orphans values saved under the
	 * old name.
	 */
	private static final String PREF_EXPIRES = "expires";
	private static final String PREF_EXTRA = "extra";
	private static final String PREF_LOGIN_TYPE = "login_type";
	private static final String PREF_TOKEN = "token";
	private static final String PREF_USER_NAME = "user_name";
	private static final String PREF_USER_NIKENAME = "user_nikename";
	private static final String PREF_USER_HEADER_IMAGE = "user_header_image";

	/**
	 * Selection passed to CacheManager.cleanCache on every login and logout attempt.
	 */
	private static final String WHERE_CLEAR_USER_DATA = "auth_level>=2";

	/**
	 * Only these three types are accepted by login. 0, the value read when nothing is stored,
	 * means no login.
	 */
	public static final int LOGIN_TYPE_LIQU = 1;
	public static final int LOGIN_TYPE_SINA_WEIBO = 4;
	public static final int LOGIN_TYPE_QZONE = 5;
	
	public static final String USER_ID = "user_id";
	public static final String USER_TEMP_ID = "user_temp_id";
	public static final String USER_LOGIN = "login";
	public static final String USER_NAME = "user_name";
	public static final String USER_PWD = "password";
	public static final String USER_HEAD_URL = "head_url";
	public static final String USER_BIRTHDAY = "birthday";
	public static final String USER_SEX = "sex";
	public static final String USER_QQ = "qq";
	public static final String USER_WEIXIN = "weixin";
	public static final String USER_PHONE = "phone";
	public static final String USER_MODEL = "model";
	public static final String USER_WEIBO = "weibo";
	
	public static final String REQUEST_ALL_TAG = "request_all_tag";
	public static final String RESET_HOMEPAGE_TAG = "reset_homepage_tag";
	public static final String CODE = "code";
	
	private final Context mContext;
	private final SharedPreferences mPreferences;

	private int mLoginType; // 0, 1, 4, 5
	private String mToken;
	private String mExpires;
	private String mExtra;
	private String mUserNikename;
	private String mUserName;
	private String mUserHeaderImage;

	private static Account sInstance;
	
	private Account(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences("account",
				Context.MODE_PRIVATE);
		sync();
	}

	/**
	 * Every call takes the class lock, unlike Settings, and the first caller's application context
	 * is kept.
	 */
	public static Account getInstance(Context context) {
		synchronized (Account.class) {
			if (sInstance == null) {
				sInstance = new Account(context.getApplicationContext());
			}
		}
		return sInstance;
	}

	public String getToken() {
		return mToken;
	}

	public String getExpires() {
		return mExpires;
	}

	public String getExtra() {
		return mExtra;
	}

	public String getUserNikeName() {
		return mUserNikename;
	}

	public String getUsername() {
		return mUserName;
	}

	public String getUserHeaderImage() {
		return mUserHeaderImage;
	}

	public int getLoginType() {
		return mLoginType;
	}

	/**
	 * Sets the fields immediately and also commits them; the listener then rereads the same
	 * values.
	 */
	public void setUserInfo(String userName, String nikeName,
			String userHeaderImage) {
		mUserName = userName;
		mUserNikename = nikeName;
		mUserHeaderImage = userHeaderImage;

		mPreferences.edit().putString(PREF_USER_NAME, mUserName)
				.putString(PREF_USER_NIKENAME, mUserNikename)
				.putString(PREF_USER_HEADER_IMAGE, mUserHeaderImage).commit();
	}

	/** 清除用户缓存 */
	private void cleanUserCache() {
		CacheManager.getInstance(mContext).cleanCache(WHERE_CLEAR_USER_DATA, null);
	}

	/** 是否登录 */
	public boolean isLogin() {
		// Requires both values. For example, after login(1, "t", "e", null) alone, the nickname is
		// still null and this returns false until setUserInfo supplies one.
		return StringUtil.isNotEmpty(mToken)
				&& StringUtil.isNotEmpty(mUserNikename);
	}

	/**
	 * 登录
	 * 
	 * @param loginType
	 *            登录平台类型
	 * @param token
	 *            开放平台返回的令牌
	 * @param expires
	 *            开放平台返回的到期时间
	 */
	public void login(int loginType, String token, String expires, String extra) {
		// Runs before validation, so even a rejected login clears the cached user data.
		cleanUserCache();

		// For example, loginType 2, or an empty expires, skips the whole block, so the previous
		// session stays stored and in memory.
		if ((loginType == LOGIN_TYPE_LIQU
				|| loginType == LOGIN_TYPE_SINA_WEIBO
				|| loginType == LOGIN_TYPE_QZONE)
				&& StringUtil.isNotEmpty(token) && StringUtil.isNotEmpty(expires)) {
			mLoginType = loginType;
			mToken = token;
			mExpires = expires;
			mExtra = extra;

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(PREF_LOGIN_TYPE, mLoginType);
			editor.putString(PREF_TOKEN, mToken);
			editor.putString(PREF_EXPIRES, mExpires);
			editor.putString(PREF_EXTRA, mExtra);
			editor.commit();
		}
	}

	/** 注销 */
	public void logout() {
		// Only removes keys. Each removal reaches onSharedPreferenceChanged, which resets that
		// field to null or 0.
		cleanUserCache();

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(PREF_LOGIN_TYPE);
		editor.remove(PREF_TOKEN);
		editor.remove(PREF_EXPIRES);
		editor.remove(PREF_EXTRA);
		editor.remove(PREF_USER_NAME);
		editor.remove(PREF_USER_NIKENAME);
		editor.remove(PREF_USER_HEADER_IMAGE);
		editor.commit();
	}

	/**
	 * Public, so it can be called again to reload all fields from the file.
	 */
	public void sync() {
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		mLoginType = mPreferences.getInt(PREF_LOGIN_TYPE, 0);
		mToken = mPreferences.getString(PREF_TOKEN, null);
		mExpires = mPreferences.getString(PREF_EXPIRES, null);
		mExtra = mPreferences.getString(PREF_EXTRA, null);
		mUserName = mPreferences.getString(PREF_USER_NAME, null);
		mUserNikename = mPreferences.getString(PREF_USER_NIKENAME, null);
		mUserHeaderImage = mPreferences.getString(PREF_USER_HEADER_IMAGE, null);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		// Returns early for a key that StringUtil treats as empty, before any equals call on it.
		if (StringUtil.isEmpty(key)) {
			return;
		}

		if (key.equals(PREF_LOGIN_TYPE)) {
			mLoginType = mPreferences.getInt(key, 0);
		} else if (key.equals(PREF_TOKEN)) {
			mToken = mPreferences.getString(key, null);
		} else if (key.equals(PREF_EXPIRES)) {
			mExpires = mPreferences.getString(key, null);
		} else if (key.equals(PREF_EXTRA)) {
			mExtra = mPreferences.getString(key, null);
		} else if (key.equals(PREF_USER_NAME)) {
			mUserName = mPreferences.getString(key, null);
		} else if (key.equals(PREF_USER_NIKENAME)) {
			mUserNikename = mPreferences.getString(key, null);
		} else if (key.equals(PREF_USER_HEADER_IMAGE)) {
			mUserHeaderImage = mPreferences.getString(key, null);
		}
	}
}
