/*
 * Shows one list of in-progress downloads followed by finished ones. The in-progress rows come
 * from a Cursor bound through a DownloadingAdapter, and the finished rows come from a List of App.
 * Positions below getDownloadingCount are cursor rows; later positions index mDownloadedItems
 * after subtracting that count. setDownloadingCursor must run before getView,
 * registerContentObserver, moveCursorToPosition or refreshData, because they use mCursor or
 * mDelegate. List observers are kept in this class's own Vector; icon loads, cursor dataset
 * changes and notifyDataSetChanged all forward to them, and a content change requeries the cursor.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqucn.adapter.BaseSectionAdapter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.view.item.DownloadedItemView;
import com.android.apktouch.ui.view.item.DownloadingItemView;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * “下载管理”Fragment的Adapter
 * 
 */
public class DownloadAdapter extends BaseSectionAdapter<App> {
    /**
     * Decides whether rows in the first section are drawn as downloading rows.
     */
    private boolean mHasDownloading;
    private boolean mHasDownloaded;
    private DownloadingAdapter mDelegate;
    private List<App> mDownloadedItems;
    /**
     * Holds the observers that list views register; every change notification is sent to each of
     * them.
     */
    private Vector<DataSetObserver> mDataSetObservable;
    private Cursor mCursor;
    private MyDataSetObserver mMyDataSetObserver;
    private ChangeObserver mChangeObserver;
    private Drawable mDefaultIcon;
    private Context context;
    private int mIdIndex;
    private ImageCache.OnIconLoadCompleteListener mIconListener = new ImageCache.OnIconLoadCompleteListener() {

        @Override
        public void onLoadComplete(String url, boolean loadByUrl, Drawable drawable) {
            // Only icons fetched by URL trigger a redraw of the rows.
            if (loadByUrl) {
                notifyDataSetChanged();
            }
        }
    };

    public DownloadAdapter(Context context, List<App> downloadedList) {
        super(context, downloadedList);
        mDownloadedItems = downloadedList;
        this.context = context;
        mDataSetObservable = new Vector<DataSetObserver>();
        mChangeObserver = new ChangeObserver();
        mMyDataSetObserver = new MyDataSetObserver();
        mDefaultIcon = context.getResources().getDrawable(R.drawable.ic_icon_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows in section 0, or with no section (-1), are drawn as downloading rows when
        // isHasDownloading is true; all other rows are drawn as downloaded items.
        int sectinon = getSectionForPosition(position);
        View convert = null;
        boolean justOne = sectinon == -1 || sectinon == 0;
        if (justOne && isHasDownloading()) {
            DownloadingItemView downloadingItemView = null;
            // The list mixes two row classes, so a recycled view is reused only when it has the
            // matching type.
            if (convertView != null && convertView instanceof DownloadingItemView) {
                downloadingItemView = (DownloadingItemView) convertView;
            } else {
                downloadingItemView = (DownloadingItemView) mDelegate.newView();
            }
            // When the cursor is closed or cannot reach the position, the row view is returned
            // unbound.
            if (!moveCursorToPosition(position)) {
                return downloadingItemView;
            }
            // bindView reads the cursor's current row, and the delegate holds this same cursor, so
            // the move above must succeed first.
            mDelegate.bindView(downloadingItemView, position);
            convert = downloadingItemView;
        } else {
            DownloadedItemView downloadedItemView = null;
            if (convertView != null && convertView instanceof DownloadedItemView) {
                downloadedItemView = (DownloadedItemView) convertView;
            } else {
                downloadedItemView = new DownloadedItemView(getContext());
            }
            // getDownloadedItem subtracts the downloading count from the position.
            App app = getDownloadedItem(position);
            // An entry whose package is this app's own gets the launcher icon instead of the
            // default icon.
            if(MarketConstants.PACKAGE_NAME.equals(app.mPackageName)){
            	
            	// The flag is true only for the first downloaded row. For example, with 2
            	// downloading rows, position 2 gives 2 - 2 == 0. The label shows the size of the
            	// downloaded list.
            	downloadedItemView.setData(position, app, context.getResources().getDrawable(R.drawable.ic_launcher), position
                        - getDownloadingCount() == 0, "已下载（" + mDownloadedItems.size() + "）");
            }else{
            	
            downloadedItemView.setData(position, app, mDefaultIcon, position
                    - getDownloadingCount() == 0, "已下载（" + mDownloadedItems.size() + "）");
            }
            convert = downloadedItemView;
        }
        return convert;
    }

    /**
     * Replaces both the cursor and the delegate adapter. getColumnIndexOrThrow throws
     * IllegalArgumentException if the cursor has no _id column.
     */
    public void setDownloadingCursor(Cursor cursor) {
        mCursor = cursor;
        mDelegate = new DownloadingAdapter(getContext(), cursor,
                mIconListener,
                mDefaultIcon);
        mIdIndex = cursor.getColumnIndexOrThrow("_id");
    }

    public void setHasDownloading(boolean has) {
        mHasDownloading = has;
    }

    public void setHasDownloaded(boolean has) {
        mHasDownloaded = has;
    }

    public boolean isHasDownloading() {
        return mHasDownloading;
    }

    public int getCount() {
        // Before setDownloadingCursor the count is only the downloaded list, so downloadedList
        // must be non-null.
        return getDownloadingCount() + mDownloadedItems.size();
    }

    public int getDownloadingCount() {
        if (mDelegate != null) {
            return mDelegate.getCount();
        }
        return 0;
    }

    public App getDownloadedItem(int position) {
        // Positions inside the downloading range clamp to index 0. For example, with 3 downloading
        // rows, position 5 reads index 2 and position 1 reads index 0.
        position = Math.max(0, position - getDownloadingCount());
        return mDownloadedItems.get(position);
    }

    public boolean moveCursorToPosition(int position) {
        // A closed cursor cannot be moved, so it is reported as not reachable.
        if (mCursor.isClosed()) {
            return false;
        }
        return mCursor.moveToPosition(position);
    }

    void refreshData() {
        // requery is skipped on a closed cursor.
        if (mCursor.isClosed()) {
            return;
        }
        mCursor.requery();
    }

    int getInt(int columnId) {
        return mCursor.getInt(columnId);
    }

    /**
     * Any failure reading the column yields -1 instead of an exception.
     */
    long getLong(int columnId) {
        try {
            return mCursor.getLong(columnId);
        } catch (Exception e) {
            return -1;
        }
    }

    String getString(int columnId) {
        return mCursor.getString(columnId);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are kept here rather than in the base adapter, so only this class's notify
        // methods reach them.
        mDataSetObservable.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.remove(observer);
    }

    public void registerContentObserver() {
        // Content and dataset observers are attached together and must be detached together with
        // unregisterContentObserver.
        mCursor.registerContentObserver(mChangeObserver);
        mCursor.registerDataSetObserver(mMyDataSetObserver);
    }

    public void unregisterContentObserver() {
        mCursor.unregisterContentObserver(mChangeObserver);
        mCursor.unregisterDataSetObserver(mMyDataSetObserver);
    }

    @Override
    public void notifyDataSetChanged() {
        // Tells every registered list observer that the rows changed. The icon listener calls this
        // after a URL load.
        Iterator<DataSetObserver> iterator = mDataSetObservable.iterator();
        while (iterator.hasNext()) {
            DataSetObserver observer = iterator.next();
            observer.onChanged();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Passes a cursor dataset change, such as a successful requery, on to the list
            // observers.
            Iterator<DataSetObserver> iterator = mDataSetObservable.iterator();
            while (iterator.hasNext()) {
                DataSetObserver observer = iterator.next();
                observer.onChanged();
            }
        }
    }

    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // new Handler() binds to the constructing thread's Looper, so onChange runs on that
            // thread and the thread must have a Looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes the cursor raises for itself also cause a requery.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshData();
        }
    }

    @Override
    protected int getRealPosition(int position) {
        // Positions are used as given, with no offset.
        return position;
    }

}
