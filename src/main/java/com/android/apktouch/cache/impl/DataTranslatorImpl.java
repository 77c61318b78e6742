/*
 * Converts the content behind a Uri into data matching the request's resource type: an api request
 * yields the response body as a String, and an image request yields a Drawable decoded from the
 * stream. translator picks the path; each helper opens its own stream through the ContentResolver,
 * closes it in finally, and returns null on failure rather than throwing.
 */
package com.android.apktouch.cache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.android.apktouch.cache.IDataTranslator;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.ResType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DataTranslatorImpl implements IDataTranslator {
	
	private static final String TAG = "DataTranslatorImpl";

	/**
	 * 从图片URI中获取图片数据，并生成Drawable
	 * @param context
	 * @param uri
	 * @return 如果获取失败，返回null
	 */
	private Drawable getImageData(Context context, Uri uri) {
		InputStream is = null;
		
		BitmapDrawable bitmapDrawable = null;
		
		// RGB_565 stores two bytes per pixel with no alpha, and inSampleSize 2 halves each side,
		// so an 800x600 image decodes to 400x300, a quarter of the pixels.
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inPreferredConfig = Bitmap.Config.RGB_565; 
		options.inSampleSize = 2;
		
		try {
			is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			if (bitmap != null) {
				bitmapDrawable = new BitmapDrawable(bitmap);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found error when create Drawable from URI=" + uri, e);
		} catch (Exception e) {
			// Only failures other than a missing file get a second attempt with the same options;
			// if that attempt fails too, the method still returns null.
			Log.e(TAG, "Do retry, after unknow error when create Drawable from URI=" + uri, e);
			
			// 重试一次
	        try {
	        	// The first stream is partly read: the retry decodes from a new one.
	        	if (is != null) {
	        		is.close();
	        	}
	        	is = context.getContentResolver().openInputStream(uri);
    			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
    			if (bitmap != null) {
    				bitmapDrawable = new BitmapDrawable(bitmap);
    			}
	        } catch (Exception ex) {
	        	Log.e(TAG, "Failed. Unknow error when create Drawable from URI=" + uri, e);
	        }
		} finally {
			// 释放资源
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
		
		return bitmapDrawable;
	}
	
	/**
	 * 从API URI中获取数据
	 * @param context
	 * @param uri
	 * @return 如果获取失败，反回null
	 */
	private String getAPIData(Context context, Uri uri) { 
		String response = null;
		StringBuffer stringBuffer = new StringBuffer();
		InputStream is = null;
		BufferedReader reader = null;
		
		try {
			// 1.1 将URI转换成InputStream
			is = context.getContentResolver().openInputStream(uri);
			
			// 1.2 从InputStream中读取响应字符串
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			
			// readLine strips line terminators, so a multi-line body comes back joined into one
			// line; an empty stream gives an empty string, not null.
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line);
			}
			
			response = stringBuffer.toString();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found error when get api data from URI=" + uri, e);
		} catch (Exception e) {
			Log.e(TAG, "Translate to JSONObject failed.", e);
		} finally {
			// 释放资源
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
			
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}

		return response;
	}
	
	@Override
	public Object translator(Context context, RequestInfo requestInfo, Uri uri) {
		// Starts as the Uri itself so that unhandled resource types, and calls missing the
		// context, type or Uri, get the Uri back unchanged.
		Object data = uri;
		ResType resType = null;
		if (requestInfo != null) {
			resType = requestInfo.mType;
		}
		
		if (context != null && resType != null && uri != null) {
			switch (resType) {
			case api:
				// Here null means the read failed, not that the Uri was missing.
				data = this.getAPIData(context, uri);
				break;
				
			case image:
				data = this.getImageData(context, uri);
				break;

			default:
				break;
			}
		}else{
			data = uri;
		}
		return data;
	}
	


}
