/*
 * Shows IItem entries as ManageAppUninstallItemView rows. Each item is cast to App when it is
 * bound, so a non-App item throws ClassCastException.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.ui.view.item.ManageAppUninstallItemView;

import java.util.List;

public class ManageAppUninstallAdapter extends BaseAdapter<IItem> {

    public ManageAppUninstallAdapter(Context context, List<IItem> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageAppUninstallItemView appItemView = null;
        if (convertView == null) {
            appItemView = new ManageAppUninstallItemView(getContext());
        } else {
            // A recycled view is cast without a check; this works because every row this adapter
            // creates is a ManageAppUninstallItemView.
            appItemView = (ManageAppUninstallItemView) convertView;
        }
        appItemView.setData((App) getItem(position));
        return appItemView;
    }
}
