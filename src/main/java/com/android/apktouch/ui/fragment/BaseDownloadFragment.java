/*
 * Base for download screens. It finds the EnhanceListView with id list and reports it as the only
 * content view, so BaseFragment's loading and error switches show or hide that list.
 */
package com.android.apktouch.ui.fragment;

import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseSectionAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.android.apktouch.R;
import com.android.apktouch.ui.view.EnhanceListView;

public class BaseDownloadFragment extends BaseFragment 
{
	private EnhanceListView mListView;
	
	/**
	 * Section adapter that subclasses assign. Nothing in this class reads it.
	 */
	protected BaseSectionAdapter<IItem> mAdapter;

	protected void setupViews(LayoutInflater inflater, View contentView) 
	{
		super.setupViews(inflater, contentView);
		
		mListView = (EnhanceListView) contentView.findViewById(R.id.list);
	}
	
	public EnhanceListView getListView()
	{
		return mListView;
	}
	
	public View[] getContentViews() {
		return new View[] { mListView };
	}
}
