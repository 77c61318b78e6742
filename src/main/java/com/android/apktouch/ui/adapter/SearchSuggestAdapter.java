/*
 * Shows suggestion strings as rows, each row being the TextView root of the inflated layout set to
 * the string at that position.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.apktouch.R;

import java.util.List;

public class SearchSuggestAdapter extends BaseAdapter<String> {

    public SearchSuggestAdapter(Context context, List<String> names) {
        super(context, names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView itemView;
        if (convertView == null) {
            itemView = (TextView) getLayoutInflater().inflate(R.layout.search_suggest_item, null);
        } else {
            // Recycled views are cast straight to TextView, so only rows made here may come back.
            itemView = (TextView) convertView;
        }

        itemView.setText(getItem(position));
        return itemView;
    }
}
