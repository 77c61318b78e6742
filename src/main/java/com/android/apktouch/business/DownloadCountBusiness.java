/*
 * Keeps a cursor over the download rows shown in the downloads UI whose status is pending,
 * running, paused or failed. On each content change it requeries the cursor and passes the new row
 * count to every registered listener. The constructor opens the cursor and attaches the observer,
 * and register reports the current count at once. destory has to come last, because both register
 * and the change callback read the cursor it closes.
 */
package com.android.apktouch.business;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqucn.business.BaseBusiness;
import android.os.Handler;

import com.android.apktouch.download.DownloadManager;

import java.util.Vector;

/**
 * 监听正在进行的下载任务数量, 数量变化时通知监听者.
 * 
 */
public class DownloadCountBusiness extends BaseBusiness {

    public static final String ACTION_GET = DownloadCountBusiness.class.getSimpleName() + ".GET";

    private Cursor mDownloadingCursor;
   

    private Vector<OnDownloadCountChangeListener> mListeners = new Vector<DownloadCountBusiness.OnDownloadCountChangeListener>();
    private ContentObserver mContentObserver;
    private DownloadManager mDownloadManager;
    
    public DownloadCountBusiness(Context context) {
        // Limits the query to downloads that are visible in the downloads UI, so hidden downloads
        // never add to the count.
        DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
        mDownloadManager = DownloadManager.getInstance(context);
        // The status flags are ORed into one filter, so a row with any of the four statuses
        // counts. Only _id is projected because only the row count is read.
        mDownloadingCursor = mDownloadManager.query(query
                .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                        | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED), new String[] { "_id" });
        // new Handler() binds to the looper of the constructing thread, so onChange runs on that
        // thread, and construction needs a thread that has a looper.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Also reports changes that the cursor itself caused, so every change reaches the
                // listeners.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Requery before getCount so the count matches the rows as they are now, not as
                // they were when the cursor opened.
                mDownloadingCursor.requery();
                int count = mDownloadingCursor.getCount();

                // A listener that registers or unregisters from inside onChange changes the Vector
                // during this loop, and the Vector's iterator throws
                // ConcurrentModificationException.
                for (OnDownloadCountChangeListener l : mListeners) {
                    l.onChange(count);
                }
            }
        };
        mDownloadingCursor.registerContentObserver(mContentObserver);
    }
    
    public void register(OnDownloadCountChangeListener l) {
        mListeners.add(l);
        if (mDownloadingCursor != null) {
            // A new listener gets the current count at once instead of waiting for the next
            // change. A listener registered twice is notified twice per change.
            l.onChange(mDownloadingCursor.getCount());
        }
    }

    public void unregister(OnDownloadCountChangeListener l) {
        mListeners.remove(l);
    }

    /**
     * This detaches the observer and closes the cursor. Listeners already registered stay in the
     * list.
     */
    public void destory() {
        mDownloadingCursor.unregisterContentObserver(mContentObserver);
        mDownloadingCursor.close();
    }

    public interface OnDownloadCountChangeListener {
        public void onChange(int count);
    }
}
