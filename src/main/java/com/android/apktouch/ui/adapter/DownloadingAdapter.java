/*
 * Binds rows of a download cursor to DownloadingItemView rows. The constructor resolves seven
 * column indexes once and throws if any column is missing. It also casts the cursor to
 * DownloadManager.CursorTranslator, so a cursor of another class fails there with
 * ClassCastException. bindView(View, int) reads whatever row the cursor currently points at, so
 * the caller must move the cursor first. DownloadAdapter does this through moveCursorToPosition.
 * The framework's newView and bindView overrides route to the no-argument and position-based
 * versions.
 */
package com.android.apktouch.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.ui.view.TextProgressBar;
import com.android.apktouch.ui.view.item.DownloadingItemView;

public class DownloadingAdapter extends CursorAdapter {
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    private Context mContext;
    private ContentResolver mResolver;
    private DownloadManager.CursorTranslator mCursor;
    private Resources mResources;
    private int mIdColumnId;
    private int mTotalBytesColumnId;
    private int mCurrentBytesColumnId;
    private int mStatusColumnId;
    private int mTitleColumnId;
    private int mIconUrlColumnId;
    private int mReasonColumnId;
    private DownloadManager mDownloadManager;
    private Drawable mIconDefaultDrawable;
    private ImageCache.OnIconLoadCompleteListener mIconListener;
    private Settings mSettings;

    public DownloadingAdapter(Context context, Cursor c, ImageCache.OnIconLoadCompleteListener iconListener,
            Drawable defaultDrawable) {
        // Passing false turns off automatic requery. DownloadAdapter's ChangeObserver does the
        // requery instead.
        super(context, c, false);
        mContext = context;
        mResolver = mContext.getContentResolver();
        mCursor = (DownloadManager.CursorTranslator) c;
        mResources = mContext.getResources();
        // The download manager is taken from the application context, so the instance is not tied
        // to this adapter's context.
        mDownloadManager = DownloadManager.getInstance(context.getApplicationContext());
        mSettings = Settings.getInstance(context);
        mIconDefaultDrawable = defaultDrawable;
        mIconListener = iconListener;

        mIdColumnId = c.getColumnIndexOrThrow("_id");
        mTitleColumnId = c.getColumnIndexOrThrow("title");
        mStatusColumnId = c.getColumnIndexOrThrow("status");
        mCurrentBytesColumnId = c.getColumnIndexOrThrow("current_bytes");
        mTotalBytesColumnId = c.getColumnIndexOrThrow("total_size");
        // The icon URL is read from the "description" column.
        mIconUrlColumnId = c.getColumnIndexOrThrow("description");
        mReasonColumnId = c.getColumnIndexOrThrow("reason");
    }

    public View newView() {
        return new DownloadingItemView(mContext, mIconListener);
    }

    public void bindView(View view, int position) {
        DownloadingItemView itemView = (DownloadingItemView) view;
        try {
            long id = mCursor.getLong(mIdColumnId);
            String title = mCursor.getString(mTitleColumnId);
            // A missing or empty title falls back to a string resource.
            if (TextUtils.isEmpty(title)) {
                title = mResources.getString(R.string.download_missing_title);
            }
            String url = mCursor.getString(mIconUrlColumnId);
            long totalBytes = mCursor.getLong(mTotalBytesColumnId);
            long currentBytes = mCursor.getLong(mCurrentBytesColumnId);
            int status = mCursor.getInt(mStatusColumnId);
            int reason = mCursor.getInt(mReasonColumnId);

            // The flag is true only for the first downloading row. The label shows the cursor's
            // total row count, for example 3 when three downloads are in progress.
            itemView.setData(position, id, title, url, mIconDefaultDrawable, totalBytes,
                    currentBytes, status, reason, position == 0, "正在下载（" + mCursor.getCount() + "）");
          
        } catch (Exception e) {
            // If a read or setData fails, the error is logged as a warning and the row keeps
            // whatever it showed before.
            LQLog.logW(e.toString());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The framework callback ignores its arguments and builds the same row type.
        return newView();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor's own position is passed as the row position.
        bindView(view, cursor.getPosition());
    }

    boolean moveCursorToChildPosition(int position) {
        // A closed cursor reports the position as unreachable instead of attempting the move.
        if (mCursor.isClosed()) {
            return false;
        }
        return mCursor.moveToPosition(position);
    }

    static class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextProgressBar downloadProgressBar;
        TextView statusTextView;
        Button operateButton;
    }
}
