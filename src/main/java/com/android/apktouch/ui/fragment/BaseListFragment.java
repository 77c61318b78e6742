/*
 * Base list fragment. It finds the EnhanceListView with id list, wires its load-more callback to
 * setupData, and reports it as the content view. Download-finished local broadcasts and successful
 * icon loads become messages to mBaseHandler, which redraws the adapter the subclass returns from
 * getAdapter. The download receiver is registered in onResume and removed in onPause.
 */
package com.android.apktouch.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.SafeHandler;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.ui.view.EnhanceListView;
import com.android.apktouch.ui.view.LoadingMoreView;

public abstract class BaseListFragment extends BaseFragment {

    private EnhanceListView mListView;

    /**
     * Handles both message kinds the same way, by redrawing the adapter when one exists, so
     * redraws run on the handler's thread.
     */
    protected SafeHandler mBaseHandler = new SafeHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // dataset changed after a download finished
                case UIConstants.MSG_DOWNLOAD_COMPLETE:
                    if (getAdapter() != null)
                        getAdapter().notifyDataSetChanged();
                    break;
                // list icon loaded
                case UIConstants.MSG_ICON_READY:
                    if (getAdapter() != null)
                        getAdapter().notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LQLog.logD("receive broadcast:" + intent.getAction());
            if (TextUtils.equals(action, "liqu.intent.action.DOWNLOAD_FINISH")) {
                // Removing a pending message before sending collapses a burst of download
                // broadcasts into a single redraw.
                mBaseHandler.removeMessages(UIConstants.MSG_DOWNLOAD_COMPLETE);
                mBaseHandler.sendEmptyMessage(UIConstants.MSG_DOWNLOAD_COMPLETE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerIntentReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterIntentReceivers();
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("liqu.intent.action.DOWNLOAD_FINISH");
        getLocalBroadcastManager().registerReceiver(mReceiver, filter);
    }

    private void unregisterIntentReceivers() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
    }

    protected void setupViews(LayoutInflater inflater, View contentView) {
        super.setupViews(inflater, contentView);

        mListView = (EnhanceListView) contentView.findViewById(R.id.list);

        // The list is optional. Without it there is no load-more, and getContentViews returns an
        // array whose null element changeViewState skips.
        if (mListView != null) {
            mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    setupData();
                }
            });
        }
    }

    public EnhanceListView getListView() {
        return mListView;
    }

    public View[] getContentViews() {
        return new View[] {
            mListView
        };
    }

    public abstract ArrayAdapter getAdapter();

    /**
     * Requires the list found in setupViews, since mListView is used without a null check.
     */
    public boolean isListScroll() {
        return mListView.isScroll();
    }

    protected final ImageCache.OnIconLoadCompleteListener mIconLoadCompleteListener = new ImageCache.OnIconLoadCompleteListener() {
        @Override
        public void onLoadComplete(String url, boolean success, Drawable oldDrawable) {
            if (success) {
                // At most one MSG_ICON_READY message is queued, so many icon loads cause one redraw.
                if (!mBaseHandler.hasMessages(UIConstants.MSG_ICON_READY)) {
                    mBaseHandler.sendEmptyMessage(UIConstants.MSG_ICON_READY);
                }
            } else {
                // A failed icon load is only logged and causes no redraw.
                LQLog.logD("icon drawable load failure: " + url);
            }
        }
    };

}
