/*
 * Shows IItem entries as ManageAppMoveItemView rows. getView casts each item to App, so the list
 * must hold only App instances.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.ui.view.item.ManageAppMoveItemView;

import java.util.List;

public class ManageAppMoveAdapter extends BaseAdapter<IItem> {

    public ManageAppMoveAdapter(Context context, List<IItem> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageAppMoveItemView appItemView = null;
        if (convertView == null) {
            appItemView = new ManageAppMoveItemView(getContext());
        } else {
            // Any non-null recycled view is reused as a ManageAppMoveItemView, which holds because
            // this adapter creates only that row type.
            appItemView = (ManageAppMoveItemView) convertView;
        }

        appItemView.setData((App) getItem(position));
        return appItemView;
    }

}
