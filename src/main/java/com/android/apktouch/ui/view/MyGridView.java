/*
 * A GridView that asks for as much height as it needs, so all rows are laid out inside a scrolling
 * parent.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 自定义GridView，用于ScrollView嵌套GridView不显示的问题
 * 
 *
 */
public class MyGridView extends GridView {
	
	public MyGridView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以最大高度测量，使全部内容展开
		int spec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
		// 536870911 equals Integer.MAX_VALUE >> 2, the largest size a MeasureSpec can hold beside
		// its mode bits.
		super.onMeasure(widthMeasureSpec, spec);
	}
}
