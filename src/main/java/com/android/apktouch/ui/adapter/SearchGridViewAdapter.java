/*
 * Fills a grid with keyword strings from a fixed array, inflating one text cell per recycled view
 * and keeping its TextView in the view's tag.
 */
package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.apktouch.R;

public class SearchGridViewAdapter extends BaseAdapter {

	private Context gameContext;
	private String[] gameList = new String[] {};
	
	public SearchGridViewAdapter(Context context, String[] sublist) {
		this.gameContext = context;
		this.gameList = sublist;
	}

	@Override
	public int getCount() {
		// Count follows the array length; getItem always returns null and getItemId always 0, so
		// cells are told apart only by position.
		return gameList.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(gameContext,
					R.layout.gridview_search_keyword_item, null);

			holder.tv_keyword = (TextView) convertView
					.findViewById(R.id.tv_keyword);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Log.e("TAG", "position = " + position);
		// A null entry leaves the text untouched, so a recycled cell keeps the keyword it showed
		// before.
		if(gameList[position]!=null) {
			holder.tv_keyword.setText(gameList[position]);
		}
		
		return convertView;
	}

	private class Holder {
		TextView tv_keyword;
	}
}
