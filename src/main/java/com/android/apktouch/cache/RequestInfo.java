/*
 * Describes one cached resource request: its type, URI, parameters, HTTP method, auth level and
 * cache lifetime. The constructor fills in defaults, and the chained setters return the same
 * instance so calls can be strung together. mObject carries caller data back through listener
 * callbacks; ImageCache stores the URL there.
 */
package com.android.apktouch.cache;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

public class RequestInfo{
	public String mUri;
	
	public List<NameValuePair> mParams;
	
	public List<NameValuePair> mRequestParams;
	
	public ResMethod mResMethod;
	
	public int mAuthLevel;
	
	public ResType mType;
	
	public long mExpires;
	
	public static final int AUTHLEVEL_PUBLIC = 0;
	public static final int AUTHLEVEL_BASE = 0;
	public static final int AUTHLEVEL_CLIENT = 1;
	public static final int AUTHLEVEL_USER = 2;
	public static final int AUTHLEVEL_AUTO = 3;
	public static final int AUTHLEVEL_MAX = AUTHLEVEL_AUTO;
	
	public static final int EXPIRES_DEFAULT = -1; //默认值
	public static final int EXPIRES_NO_LIMIT = -2; //永久保存
	public static final int EXPIRES_NO_CACHE = -3; //不使用缓存
	
	public boolean mUseCache;
	
	public Object mObject;
	
	public RequestInfo(ResType type, String uri) {
		mType = type;
		mUri = uri;
	    // Must follow the mType assignment, because the default lifetime depends on the type.
	    setExpires(EXPIRES_DEFAULT);
		mResMethod = ResMethod.get;
		mAuthLevel = AUTHLEVEL_CLIENT;
		mUseCache = true;
	}
	
    public RequestInfo setAuthLevel(int authLevel) {
        mAuthLevel = authLevel;
        return this;
    }
    
    /**
     * Lifetime in milliseconds. The default gives api 3,600,000 (one hour), image 259,200,000 (72
     * hours) and any other type three hours. EXPIRES_NO_CACHE becomes 0, and any other value,
     * EXPIRES_NO_LIMIT included, is stored unchanged.
     */
    public RequestInfo setExpires(int expires) {
    	if(expires == EXPIRES_DEFAULT) {
    		if(mType == ResType.api) mExpires = 60 * 60 * 1000;
    		else if(mType == ResType.image) mExpires = 72 * 60 * 60 * 1000;
    		else mExpires = 3 * 60 * 60 * 1000;
    	} else if(expires == EXPIRES_NO_CACHE) {
    		mExpires = 0;
    	} else {
    		mExpires = expires;
    	}
        return this;
    }
    
    public RequestInfo setUseCache(boolean useCache) {
        mUseCache = useCache;
        return this;
    }
    
    public RequestInfo setParams(List<NameValuePair> nvps) {
        mParams = nvps;
        return this;
    }
    
    public RequestInfo setMethod(ResMethod mResMethod) {
        this.mResMethod = mResMethod;
        return this;
    }

	@Override
	public int hashCode() {
		// Starts from Object's identity hash, then folds in type, method, URI, auth level, expiry
		// and params; mRequestParams, mUseCache and mObject do not contribute.
		int hashcode = super.hashCode();
		hashcode = LangUtils.hashCode(hashcode, mType);
		hashcode = LangUtils.hashCode(hashcode, mResMethod);
		hashcode = LangUtils.hashCode(hashcode, mUri);
		hashcode = LangUtils.hashCode(hashcode, mAuthLevel);
		hashcode = LangUtils.hashCode(hashcode, Long.valueOf(mExpires));
		hashcode = LangUtils.hashCode(hashcode, mParams);
		return hashcode;
	}
}
