/*
 * Shows a list of IItem entries through a ManageAppMoveAdapter in a list view with a drawn
 * divider. setupViews builds the adapter over mData, a list this fragment owns. setData replaces
 * that list's contents in place and then has refresh notify the adapter, so the list the adapter
 * holds is never swapped for another.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.apktouch.R;
import com.android.apktouch.ui.adapter.ManageAppMoveAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ManageAppMoveListFragment extends BaseListFragment {

	private List<IItem> mData = new ArrayList<IItem>();
	private BaseAdapter<IItem> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, null);
		setupViews(inflater, rootView);
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		mAdapter = new ManageAppMoveAdapter(getActivity(), mData);
		getListView().setDivider(this.getResources().getDrawable(R.drawable.list_line));
		getListView().setDividerHeight(this.getResources().getDimensionPixelSize(R.dimen.list_line_width));
		getListView().setAdapter(mAdapter);
		getListView().performLoadFinish(true);
	}

	/**
	 * May be called before the view exists: the data is kept, and refresh skips notifying while
	 * mAdapter is null. setupViews later builds the adapter over the already filled list.
	 */
	public void setData(List<IItem> data) {
		mData.clear();
		mData.addAll(data);
		this.refresh();
	}

	public void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public ArrayAdapter getAdapter() {
		return mAdapter;
	}

}
