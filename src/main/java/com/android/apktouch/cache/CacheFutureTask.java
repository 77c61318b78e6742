package com.android.apktouch.cache;

import java.util.concurrent.FutureTask;

/**
 * One registration: the caller's id and listener with the task that fetches its data. When the
 * task ends, the manager posts the outcome to the main thread.
 */
class CacheFutureTask extends FutureTask<Object> {
	final int mId;
	final OnCacheListener mListener;
	private final DownloadTask mTask;
	private final CacheManager mCacheManager;

	CacheFutureTask(CacheManager cacheManager, int id, DownloadTask task, OnCacheListener listener) {
		super(task);
		mCacheManager = cacheManager;
		mId = id;
		mTask = task;
		mListener = listener;
	}

	DownloadTask getTask() {
		return mTask;
	}

	@Override
	protected void done() {
		mCacheManager.onTaskDone(this);
	}
}
