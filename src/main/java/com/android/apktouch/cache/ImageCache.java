/*
 * Keeps decoded icons in memory under their URL and runs one background load per missing URL
 * through the shared cache manager. A miss in get calls loadInBackground, which registers the
 * image request with mOnCacheListener. When the manager reports back, handleCallback stores the
 * drawable and notifies the listener set kept in sListeners. sIconMap is guarded by its own
 * monitor and kept in least-recently-used order, so put and trimToSize drop the oldest icons once
 * the map grows too large. remove and clear discard both cached icons and pending listener sets.
 */
package com.android.apktouch.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.text.TextUtils;

import com.android.apktouch.Settings;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.cache.exception.CacheException;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory icon cache keyed by image URL. Missing icons load in the background, and every
 * listener waiting on that URL is notified once the load ends.
 */
public final class ImageCache {
	
	public static interface OnIconLoadCompleteListener {
        void onLoadComplete(String url, boolean success, Drawable icon);
    }
	
	/**
	 * Shared by every icon request; the URL comes back in r.mObject, which loadInBackground sets
	 * before registering.
	 */
	private static final OnCacheListener mOnCacheListener = new OnCacheListener() {
		@Override
		public void onCacheFailed(int sessionId, RequestInfo r, CacheException ex) {
			handleCallback(null, (String) r.mObject, false);
		}
		@Override
		public void onCacheSuccess(int sessionId, RequestInfo r, Object data) {
			handleCallback((BitmapDrawable) data, (String) r.mObject, true);
		}
	};

	/**
	 * Stores a successful icon, then notifies every waiting listener. A null URL is
	 * ignored.
	 */
	private static void handleCallback(BitmapDrawable icon, String url, boolean success) {
    	if(url == null) return;
    	// Storing before notifying lets a listener that calls get(url) find the icon already
    	// cached.
    	if(success && icon != null) put(url, icon);
    	try {
    		HashSet<OnIconLoadCompleteListener> callbacks =
        		sListeners.get(url);
	    	if(callbacks != null) {
	    		for (OnIconLoadCompleteListener callback : callbacks) {
	    			 if(callback != null) {
	    				 callback.onLoadComplete(url, success, icon);
	    			 }
	    		}
	    	}
    	} catch (Exception e) {
    		LQLog.logE(e.toString(), e);
    	} finally {
    		// The listener set is dropped even if a listener throws, so the next miss for this
    		// URL starts a fresh load.
    		sListeners.remove(url);
    	}
    }
	
	/**
	 * Resolves where the cache manager keeps the image request for this URL on disk; an empty URL
	 * yields null.
	 */
	public static File getImageFile(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		} else {
			return CacheFiles.getCacheFile(context, CacheManager.getInstance(context), ApiRequest.getImageRequest(url));
		}
	}
	
	/**
	 * The third argument true selects access order, so the least recently read or written icon
	 * sits at the head, which trimToSize evicts first.
	 */
	private static final LinkedHashMap<String, BitmapDrawable> sIconMap = 
			new LinkedHashMap<String, BitmapDrawable>(85, 0.75f, true);
	/**
	 * Maps each URL with a load in flight to the listeners waiting on it; an absent key means no
	 * load is registered for that URL.
	 */
	private static final ConcurrentHashMap<String, HashSet<OnIconLoadCompleteListener>> sListeners =
			new ConcurrentHashMap<String, HashSet<OnIconLoadCompleteListener>>(85);
    private static final int NORMAL_SIZE = 85;
    private static final int MAX_SIZE = 120;
    /**
     * Session id passed to both register and unregister for icon requests, so the two calls must
     * use the same value.
     */
    private static final int CACHE_ID_ICON = -1;
    public static Drawable get(Context context, String url, OnIconLoadCompleteListener callback) {
    	return get(context, url, callback, false);
    }
    
    /**
     * With requestShowIcon true and the image setting off, returns null without starting a load.
     * On a miss the load runs with the application context, and the caller gets null now and the
     * drawable later through callback.
     */
    public static Drawable get(Context context, String url, OnIconLoadCompleteListener callback, boolean requestShowIcon) {
    	if (StringUtil.isEmptyOrWhitespace(url)) {
    		return null;
    	}
    	
    	if (requestShowIcon && !Settings.getInstance(context).isShowImage()) {
    		return null;
    	} 
    	
    	Drawable d = get(url);
    	// A null context skips the load, so only the memory lookup counts.
    	if(d == null && context != null) {
    		loadInBackground(context.getApplicationContext(), url, callback);
    	}
    	return d;
    }
    
    /**
     * Memory lookup only; it never starts a load.
     */
    public static BitmapDrawable get(String url) {
    	if (StringUtil.isEmptyOrWhitespace(url)) {
    		return null;
    	}
    	synchronized (sIconMap) {
	    	final BitmapDrawable d = sIconMap.get(url);  
	    	// An entry whose bitmap was recycled reads as a miss but stays in the map, while a
	    	// drawable with no bitmap is returned as is.
	    	return d == null || d.getBitmap() == null || !d.getBitmap().isRecycled() 
	    			? d : null;
    	} 
	}
    
    /**
     * Only the first miss for a URL registers a load. Later callers join its listener set.
     */
    private static final void loadInBackground(Context context, final String url, final OnIconLoadCompleteListener callback) {
    	HashSet<OnIconLoadCompleteListener> callbacks = sListeners.get(url);
    	if (callbacks == null) {
    		callbacks = new HashSet<OnIconLoadCompleteListener>();
    		sListeners.put(url, callbacks);
    		// A null callback is still added to the set; handleCallback skips it when notifying.
    		callbacks.add(callback);
    		RequestInfo r = ApiRequest.getImageRequest(url);
    		r.mObject = url;
	    	CacheManager.getInstance(context).register(CACHE_ID_ICON, r, mOnCacheListener);
    	} else {
    		callbacks.add(callback);
    	}
    }
    
    /**
     * Replacing an icon detaches the old drawable. Reaching MAX_SIZE trims down to NORMAL_SIZE: at
     * 120 entries, the 35 least recently used icons are evicted.
     */
    public static void put(String url, BitmapDrawable icon) {
    	if (StringUtil.isEmptyOrWhitespace(url) || icon == null) {
    		return;
    	}
    	BitmapDrawable oldValue;
        synchronized (sIconMap) {
            oldValue = sIconMap.put(url, icon);
        }
        if (oldValue != null) entryRemoved(false, url, oldValue, icon);
        if (sIconMap.size() >= MAX_SIZE) {
            trimToSize(NORMAL_SIZE);
        }
    }
    
    /**
     * Each pass removes one head entry under the lock and detaches it outside the lock. The loop
     * ends once size is at most maxSize or the map is empty.
     */
    private static void trimToSize(int maxSize) {
        while (true) {
            String key;
            BitmapDrawable value;
            synchronized (sIconMap) { 
                if (sIconMap.size() <= maxSize || sIconMap.isEmpty()) break;
                Map.Entry<String, BitmapDrawable> toEvict = sIconMap.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                sIconMap.remove(key);
            }
            entryRemoved(true, key, value, null);
        }
    }
    
    /**
     * Clearing the Drawable.Callback stops a removed drawable from holding on to the callback it
     * last had.
     */
    private static void entryRemoved(
    		boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
    	if(oldValue != null) oldValue.setCallback(null);
    }

    /**
     * A cached URL loses its icon, while an uncached one has its pending request unregistered.
     * Waiting listeners are dropped in both cases without being notified, and empty or whitespace
     * entries are skipped.
     */
    public static void remove(Context context, String... urls) {
    	if(urls == null) return;
    	for(String url : urls) {
    		if (StringUtil.isEmptyOrWhitespace(url)) {
        		continue;
        	}
    		final BitmapDrawable oldValue;
            synchronized (sIconMap) {
            	oldValue = sIconMap.remove(url);
            }
            if (oldValue != null)
            	entryRemoved(false, url, oldValue, null);
            else {
            	CacheManager.getInstance(context.getApplicationContext()).unregister(CACHE_ID_ICON, 
            			ApiRequest.getImageRequest(url), mOnCacheListener, true);
            }
            sListeners.remove(url);
    	}
    	
    }
    
    public static void clear() {
        // trimToSize locks the same monitor, so holding it here is reentrant; listener sets are
        // cleared without notifying anyone.
        synchronized (sIconMap) {
        	trimToSize(-1); // -1 evicts every entry
        	sListeners.clear();
        	System.gc();
        }
    }
 
    private ImageCache() {
    	//不能实例化
    }
}
