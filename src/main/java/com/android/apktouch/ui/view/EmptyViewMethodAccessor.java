package com.android.apktouch.ui.view;

import android.view.View;

/**
 * Gives both the AdapterView empty-view setter and the implementer's own version.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the internal setEmptyView method on the AdapterView class.
	 * 
	 * @param paramView
	 */
	public void setEmptyViewInternal(View paramView);

	/**
	 * Proxy for AdapterView.setEmptyView
	 * 
	 * @param paramView
	 */
	public void setEmptyView(View paramView);

}
