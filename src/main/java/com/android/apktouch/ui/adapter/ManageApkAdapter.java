/*
 * Shows IItem entries as ManageApkItemView rows and passes one delete-mode flag to every row. Each
 * item is cast to App, so the list must hold only App instances.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.ui.view.item.ManageApkItemView;

import java.util.List;

public class ManageApkAdapter extends BaseAdapter<IItem> {
    protected boolean mIsDeleteMode;

    public ManageApkAdapter(Context context, List<IItem> list) {
        super(context, list);
        setNotifyOnChange(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageApkItemView appItemView = null;
        if (convertView == null) {
            appItemView = new ManageApkItemView(getContext());
        } else {
            // Any non-null convertView is assumed to be a ManageApkItemView.
            appItemView = (ManageApkItemView) convertView;
        }
        appItemView.setData((App) getItem(position), mIsDeleteMode);
        return appItemView;
    }

    public void setDeleteMode(boolean isDeleteMode) {
        mIsDeleteMode = isDeleteMode;
        // Notifies observers so that visible rows rebind with the new mode.
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return mIsDeleteMode;
    }
}
