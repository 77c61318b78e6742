/*
 * Lays out each adapter item side by side in a horizontal LinearLayout inside a
 * HorizontalScrollView, and reports item clicks and the scroll position to listeners. Setting an
 * adapter or an invalidation only clears the row. Items are built only when performLayout calls
 * layout, which asks the adapter for each view afresh, tags it with its index and applies the
 * spacing. The DataSetObserver is registered only while the view is attached, and onChanged just
 * flags the change and requests layout. Mostly horizontal drags stop the parent from intercepting,
 * so the parent does not take over the gesture.
 */
package com.android.apktouch.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.apktouch.R;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class FlatGallery extends HorizontalScrollView {
	private Context mContext;

	/** 内部线性布局 **/
	private LinearLayout mLayout;

	/** 适配器 **/
	private BaseAdapter mAdapter;

	/** 滚动监听器 **/
	private OnScrollChangeListener mOnScrollChangeListener;

	/** 条目间隔 **/
	private int mSpacing;

	/** 测量宽度 **/
	private int mMeasuredWidth;

	/** 滚动标记 **/
	private int mScroll;

	/** view list */
	private ArrayList<View> mViewList;

	/** 是否发生更改 **/
	private boolean mDataChanged = false;

	/** 被点击 **/
	private OnItemClickListener mOnItemClicked;
	// 是否点击
	private boolean mTouched = false;

	/**
	 * Index of the child touched last, set by each child's touch listener and read by the row's
	 * ACTION_UP handler.
	 */
	private int mPostion;

	public FlatGallery(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public FlatGallery(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		this.mContext = ctx;
		this.mViewList = new ArrayList<View>();
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.FlatGallery);
		// Spacing becomes the left margin before each item except the first; it defaults to 0.
		this.mSpacing = a.getDimensionPixelOffset(R.styleable.FlatGallery_android_spacing, 0);
		a.recycle();
		this.init();
	}

	public FlatGallery(Context ctx) {
		this(ctx, null);
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayout = new LinearLayout(this.mContext);
		mLayout.setLayoutParams(layoutParams);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mLayout);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				if (mOnItemClicked != null) {
					mOnItemClicked.onItemClick(FlatGallery.this, v, (Integer) tag);
				}
			}
		}
	};

	public int getCount() {
		if (this.mAdapter == null) {
			return 0;
		}
		return this.mAdapter.getCount();
	}

	/**
	 * Clears the view list and the layout's children together so they stay in step; it is
	 * synchronized on the same lock as the observer's flag update.
	 */
	private synchronized void reset() {
		this.mViewList.clear();
		this.mLayout.removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * The data observer is registered while the gallery is attached (has a window token) and has
	 * an adapter.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.mAdapter != null) {
			this.mAdapter.registerDataSetObserver(this.mDataObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.mAdapter != null) {
			this.mAdapter.unregisterDataSetObserver(this.mDataObserver);
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		// The observer is swapped only while the view has a window; when it is detached,
		// onAttachedToWindow registers the new adapter later.
		if (this.mAdapter != null && getWindowToken() != null) {
			this.mAdapter.unregisterDataSetObserver(this.mDataObserver);
		}
		this.mAdapter = adapter;
		if (this.mAdapter != null && getWindowToken() != null) {
			this.mAdapter.registerDataSetObserver(this.mDataObserver);
		}
		// The old items are removed, and nothing is rebuilt until performLayout runs.
		reset();
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClicked = listener;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		this.mOnScrollChangeListener = listener;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setSpacing(int spacing) {
		this.mSpacing = spacing;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The last horizontal offset is kept so onLayout can report it again with the current
		// content width.
		this.mScroll = l;
		if (this.mOnScrollChangeListener != null) {
			this.mOnScrollChangeListener.onScrollChanged(l, this.mMeasuredWidth);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (this.mOnScrollChangeListener != null) {
			this.mOnScrollChangeListener.onScrollChanged(this.mScroll, this.mMeasuredWidth);
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public static void performLayout(FlatGallery gallery) {
		gallery.layout();
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// onChanged only marks the data as changed and requests layout; layout rebuilds the
			// row and clears the flag.
			synchronized (FlatGallery.this) {
				mDataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation clears the items at once, unlike onChanged.
			reset();
			invalidate();
			requestLayout();
		}
	};

	private float mLastMotionX;
	private float mLastMotionY;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			// Slope is vertical over horizontal movement since ACTION_DOWN: for dx 10 and dy 5 it
			// is 0.5, below 0.577, so the parent is told not to intercept. With no horizontal
			// movement the division gives infinity or NaN, the test is false, and the parent may
			// still intercept.
			final float slope = Math.abs(ev.getY() - mLastMotionY) / Math.abs(ev.getX() - mLastMotionX);
			if (slope < 0.577) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void layout() {
		if (this.mAdapter == null) {
			return;
		}
		// Each call rebuilds from scratch: existing children are dropped and each item is
		// requested with no convertView and no parent.
		reset();
		int count = getCount();
		for (int id = 0; id < count; ++id) {
			// 加载视图
			View child = this.mAdapter.getView(id, null, null);
			// Both click paths read this index tag back as the item position.
			child.setTag(id);
			LinearLayout.LayoutParams params;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = mSpacing;
			} else {
				params = new LinearLayout.LayoutParams(lp);
				params.leftMargin = mSpacing;
			}
			// The first item gets no left margin, so spacing appears only between items.
			if (id == 0) {
				params.leftMargin = 0;
			}
			mLayout.addView(child, id, params);
			child.measure(child.getMeasuredWidth(), child.getMeasuredHeight());
			child.setOnClickListener(mOnClickListener);
			// Records the item's index and sets mTouched on ACTION_DOWN and ACTION_CANCEL;
			// returning false lets the click listener still receive the event.
			child.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mPostion = (Integer) v.getTag();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mTouched = true;
						break;
					case MotionEvent.ACTION_CANCEL:
						mTouched = true;
						break;
					}
					return false;
				}
			});
			mViewList.add(child);
		}
		this.mLayout.measure(this.mLayout.getMeasuredWidth(), this.mLayout.getMeasuredHeight());
		// This width is passed to the scroll listener as the total content width.
		this.mMeasuredWidth = this.mLayout.getMeasuredWidth();
		this.mLayout.layout(0, 0, this.mMeasuredWidth, this.mLayout.getMeasuredHeight());
		this.mLayout.requestLayout();
		// On ACTION_UP over the row, if a child was touched, the item listener gets the recorded
		// index, with the row rather than the child as the view.
		mLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (mTouched) {
						Object tag = mPostion;
						if (tag != null && tag instanceof Integer) {
							if (mOnItemClicked != null) {
								mOnItemClicked.onItemClick(FlatGallery.this, v, (Integer) tag);
							}
						}
					}
					break;
				}
				return false;
			}
		});
		this.mDataChanged = false;
	}

	public interface OnItemClickListener {
		void onItemClick(FlatGallery flatGallery, View v, int id);
	}

	public interface OnScrollChangeListener {
		void onScrollChanged(int pos, int all);
	}
}
