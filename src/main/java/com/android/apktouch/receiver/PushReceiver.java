/*
 * Reacts only to broadcasts whose action is the push wake-up string. It starts a push request and
 * re-arms the next alarm. It posts a notification once the request reports its data as loaded.
 */
package com.android.apktouch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.Push;
import android.liqucn.business.BusinessListener;

import com.android.apktouch.business.PushBusiness;
import com.android.apktouch.ui.util.Helper;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("liqu.intent.action.PUSH_WAKEUP")) {
			final PushBusiness pushBusiness = new PushBusiness();
			// Only onDataLoaded acts: it reads the push the business object now holds and hands it
			// to Helper with the receiver's context. The other callbacks ignore start, error and
			// finish.
			pushBusiness.setBusinessListener(new BusinessListener() {

				@Override
				public void onStartLoad(String requestCacheKey) {
				}

				@Override
				public void onError(String requestCacheKey, int requestType,
						String message) {
				}

				@Override
				public void onLoadFinish(String requestCacheKey) {
				}

				@Override
				public void onDataLoaded(String requestCacheKey) {
					Push push = pushBusiness.getPush();
					Helper.postPushNotification(context, push);
				}
			});
			pushBusiness.doGetPush();
			// The next alarm is scheduled right after the request starts, without waiting for its
			// result, so a failed request does not stop later wake-ups.
			Helper.schedulePostAlarm(context);
		}
	}
}
