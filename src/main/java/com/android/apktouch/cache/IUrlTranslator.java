package com.android.apktouch.cache;

import android.content.Context;

/**
 * Builds the parameter list a request is sent with (RequestInfo.mRequestParams) from the
 * caller's parameters and the request's auth level.
 */
public interface IUrlTranslator {
	void decodeUrl(Context context, RequestInfo requestInfo);
}
