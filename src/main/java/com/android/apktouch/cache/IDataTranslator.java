package com.android.apktouch.cache;

import android.content.Context;
import android.net.Uri;

/**
 * Turns a stored response body into the object handed to the listener: a String for api
 * requests, a Drawable for images, the Uri itself for anything else.
 */
public interface IDataTranslator {
	Object translator(Context context, RequestInfo requestInfo, Uri uri);
}
