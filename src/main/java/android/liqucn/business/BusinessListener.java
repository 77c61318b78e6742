package android.liqucn.business;

/**
 * Progress of a business's load, reported under the business's request key (e.g.
 * "PushBusiness.GET").
 */
public interface BusinessListener {
	void onStartLoad(String requestCacheKey);

	void onError(String requestCacheKey, int requestType, String message);

	void onLoadFinish(String requestCacheKey);

	void onDataLoaded(String requestCacheKey);
}
