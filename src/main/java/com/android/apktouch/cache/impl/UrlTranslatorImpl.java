/*
 * Fills in the parameter list a request is sent with. decodeUrl copies the caller's own
 * parameters, or a client timestamp when there are none, into mRequestParams. It then resolves the
 * request's auth level and, for levels above public, appends screen, locale, SDK, client version,
 * channel and package details. The channel comes from the application's manifest meta-data and is
 * kept in a static field shared across instances.
 */
package com.android.apktouch.cache.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DeviceUtil;

import com.android.apktouch.account.Account;
import com.android.apktouch.cache.CacheConstants;
import com.android.apktouch.cache.IUrlTranslator;
import com.android.apktouch.cache.RequestInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UrlTranslatorImpl implements IUrlTranslator, CacheConstants {
	private static final String LABEL_CHANNEL = "channel";
	private static final String LABEL_LOCALE = "locale";
	private static final String LABEL_SDK = "sdk";
	private static final String LABEL_DPI = "dpi";
	private static final String LABEL_HEIGHT = "h";
	private static final String LABEL_WIDE = "w";
	/** 
	 * Client时间戳
	 */
	private static final String LABEL_CLIENT_T = "t";
	/**
	 * 客户端当前版本号
	 */
	private static final String LABEL_CLIENT_VERSION = "client_version";
	
	private static final String LABEL_CLIENT_PACKAGE = "client_packagename";
	
	/**
	 * Holds the channel cached by getChannel; it is static, so one manifest lookup serves every
	 * instance, and a null lookup is repeated on the next call.
	 */
	private static String mChannel = null;

	
	@Override
	public void decodeUrl(Context context, RequestInfo requestInfo) {
		appendUriParameter(context, requestInfo);
	}
	
	/**
	 * 添加网络请求基本参数，过程中会修改requestInfo的请求参数列表
	 * 
	 * @param context
	 * @param requestInfo
	 */
	private static void appendUriParameter(Context context, RequestInfo requestInfo) {
		// 1. 初始化一个时间戳
		if (requestInfo.mRequestParams == null) {
			// The list is reused when present, so a second call on the same RequestInfo appends
			// every parameter again.
			requestInfo.mRequestParams = new ArrayList<NameValuePair>(); 
		}
		// The timestamp is added only when the caller supplied no parameters of its own; its value
		// is the current millisecond clock doubled.
		if (requestInfo.mParams != null) {
			requestInfo.mRequestParams.addAll(requestInfo.mParams);
		}else{
			requestInfo.mRequestParams.add(new BasicNameValuePair(LABEL_CLIENT_T,
					String.valueOf(System.currentTimeMillis() * 2)));
		}
		
		// 2. 分析授权级别，确定需要添加的参数
		int authLevel = requestInfo.mAuthLevel;
		// Out-of-range levels are clamped into PUBLIC..MAX first; only a level already in range
		// and equal to AUTO is resolved by login state, to USER when logged in and CLIENT
		// otherwise.
		if (authLevel < RequestInfo.AUTHLEVEL_PUBLIC) {
			authLevel = RequestInfo.AUTHLEVEL_PUBLIC;
		} else if (authLevel > RequestInfo.AUTHLEVEL_MAX) {
			authLevel = RequestInfo.AUTHLEVEL_MAX;
		} else if (requestInfo.mAuthLevel == RequestInfo.AUTHLEVEL_AUTO) {
			authLevel = Account.getInstance(context.getApplicationContext()).isLogin() ? RequestInfo.AUTHLEVEL_USER : RequestInfo.AUTHLEVEL_CLIENT;
		}
		
		// 3. 添加网络请求必备参数
		if (authLevel > RequestInfo.AUTHLEVEL_PUBLIC) {
			// Device and client details go only to requests whose resolved level is above PUBLIC.
			appendOprationInfo(context, requestInfo.mRequestParams);
		}
	}
	
	/**
	 * 添加终端基本信息参数到请求参数列表中
	 * 
	 * @param context
	 * @param params
	 */
	private static void appendOprationInfo(Context context, List<NameValuePair> params) {
		// Width and height are taken as the rect's right and bottom coordinates.
		Rect rect = DeviceUtil.getScreenRect(context);
		// 宽度
		params.add(new BasicNameValuePair(LABEL_WIDE, String.valueOf(rect.right)));
		// 高度
		params.add(new BasicNameValuePair(LABEL_HEIGHT, String.valueOf(rect.bottom)));
		// 分辨率
		params.add(new BasicNameValuePair(LABEL_DPI, String.valueOf(DeviceUtil.getScreenDensityDpi(context))));
		// API
		params.add(new BasicNameValuePair(LABEL_SDK, DeviceUtil.getSDKVersion()));
		// 语言
		params.add(new BasicNameValuePair(LABEL_LOCALE, String.valueOf(context.getResources().getConfiguration().locale)));
		// 当前客户端版本
		params.add(new BasicNameValuePair(LABEL_CLIENT_VERSION, String.valueOf(ApkUtil.getVersionCode(context))));
		// 当前客户端渠道
		params.add(new BasicNameValuePair(LABEL_CHANNEL, getChannel(context)));
		params.add(new BasicNameValuePair(LABEL_CLIENT_PACKAGE, context.getPackageName()));
	}
	/**
	 * 返回APK的渠道编号。
	 * @param context
	 * @return 渠道编号。
	 */
	public static String getChannel(Context context) {
		if(mChannel == null){
			mChannel = (String) readKey(context, "UMENG_CHANNEL");
		}
	
		return mChannel;
	}
	/**
	 * 读取ApplicationInfo中meta-data的指定值
	 * */
	private static Object readKey(Context context, String key) {
		Object value = null;
		PackageManager mPackageManager = context.getPackageManager();
		try {
			ApplicationInfo mApplicationInfo = mPackageManager
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The meta-data value is returned as stored, and getChannel casts it to String; a
			// failed package lookup yields null.
			value = mApplicationInfo.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return value;
	}
}
