/*
 * Shows one SearchHistory entry in a list row. The constructor inflates the layout and finds the
 * title view; setData stores the item and copies its mText into that title.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.liqu.market.model.SearchHistory;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.android.apktouch.R;

public class SearchHistoryItemView extends BaseIconItemView {

	private TextView mTitleTextView;
	
	private SearchHistory mItem;
	
	public SearchHistoryItemView(Context context) {
		super(context);
		
		initSearchHistoryItemView();
	}
	
	private void initSearchHistoryItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.search_history_item, this);
		
		mTitleTextView = (TextView) findViewById(R.id.title);
	}
	
	public void setData(SearchHistory item) {
		mItem = item;
		mTitleTextView.setText(mItem.mText);
	}
}
