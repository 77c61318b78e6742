/*
 * Fetches a push message through the cache manager at most once per 20 minutes. Shared preferences
 * keep the last push id and the time of the last fetch. doGetPush sends the last id with the
 * request. On success the parsed push is stored, along with its id and the current time. A failure
 * with code 1010 only records the time, and any other failure goes to the business listener as an
 * error.
 */
package com.android.apktouch.business;

import android.liqu.market.model.Push;
import android.liqucn.business.BaseBusiness;
import android.liqucn.util.PreferenceManager;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;

public class PushBusiness extends BaseBusiness implements OnCacheListener {
    public static final String ACTION_GET = PushBusiness.class.getSimpleName() + ".GET";

    /**
     * Evaluates to 1. The callbacks compare against it to handle only their own request.
     */
    private final int REQUEST_ID_GET = 0x0000000 + 1;

    private Push mPush;

    public void doGetPush() {
        PreferenceManager pm = PreferenceManager.getInstance(MarketApplication.getInstance());
        // With the default of -1, the first check compares the time against -1 + 1200000, which is
        // true for any current clock. A fetch at T + 10 minutes after a fetch at T is skipped, and
        // no listener is called.
        long pushLastTime = pm.getSharedLong("push_last_time", -1);

        // 距上次拉取超过 20 分钟才重新请求
        if (System.currentTimeMillis() > (pushLastTime + 1200000L)) {
            // The last id, or -1 when there is none, goes to the request for the push API.
            int pushLastId = pm.getSharedInt("push_last_id", -1);

            CacheManager cm = CacheManager.getInstance(MarketApplication.getInstance());
            // Registers this object as the OnCacheListener for the request, so the result returns
            // through onCacheSuccess or onCacheFailed.
            cm.register(REQUEST_ID_GET, ApiRequest.getPushRequest(pushLastId), this);

            if (getBusinessListener() != null) {
                getBusinessListener().onStartLoad(ACTION_GET);
            }

        }
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo request, Object result) {
        if (requestId == REQUEST_ID_GET) {
            // Treats the cached result as a String. A parse that gives null leads to the error
            // branch below.
            mPush = ApiResponse.getPush((String) result);

            if (mPush != null) {
                PreferenceManager pm = PreferenceManager.getInstance(MarketApplication.getInstance());
                // The writes are asynchronous. The time is stored only after a successful parse,
                // so after a bad response the next doGetPush call sends the request again right
                // away.
                pm.putSharedIntAsyn("push_last_id", mPush.mId);
                pm.putSharedLongAsyn("push_last_time", System.currentTimeMillis());
                if (getBusinessListener() != null) {
                    getBusinessListener().onDataLoaded(ACTION_GET);
                }

            } else if (getBusinessListener() != null) {
                // An unparsable response is reported with error code -1 and the raw result in the
                // message.
                getBusinessListener().onError(ACTION_GET, -1, "illegal response:" + result);
            }
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo request, CacheException exception) {
        if (requestId == REQUEST_ID_GET) {
            // 1010: 没有新的推送
            if (exception.getErrorCode() == 1010) {

                PreferenceManager pm = PreferenceManager.getInstance(MarketApplication.getInstance());
                // Records the time without calling the listener, so the next 20 minutes pass
                // without a request. A listener that saw onStartLoad gets no completion call in
                // this case.
                pm.putSharedLongAsyn("push_last_time", System.currentTimeMillis());
            } else if (getBusinessListener() != null) {
                getBusinessListener().onError(ACTION_GET, exception.getErrorCode(), exception.getMessage());
            }
        }
    }

    /**
     * Null until a successful response has been parsed. After that it holds the latest parsed
     * push.
     */
    public Push getPush() {
        return mPush;
    }
}
