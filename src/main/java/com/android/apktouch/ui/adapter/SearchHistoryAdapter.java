package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.liqu.market.model.SearchHistory;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.apktouch.ui.view.item.SearchHistoryItemView;

import java.util.List;

/**
 * Shows each saved search as a SearchHistoryItemView row.
 */
public class SearchHistoryAdapter extends BaseAdapter<SearchHistory> {

    public SearchHistoryAdapter(Context context, List<SearchHistory> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchHistoryItemView itemView;
        // Footers are not recycled through here, so a recycled view is always a history row.
        if (convertView instanceof SearchHistoryItemView) {
            itemView = (SearchHistoryItemView) convertView;
        } else {
            itemView = new SearchHistoryItemView(getContext());
        }

        itemView.setData(getItem(position));
        return itemView;
    }
}
