package com.android.apktouch.ui.view;

import android.view.View;

/**
 * Gives both the AdapterView empty-view setter and the implementer's own version.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the internal setEmptyView method on the AdapterView class.
	 * 
	 * @param emptyView
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Proxy for AdapterView.setEmptyView
	 * 
	 * @param emptyView
	 */
	public void setEmptyView(View emptyView);

}
