/*
 * Lets the user reorder grid items by long-pressing one and dragging a floating snapshot of it.
 * Each down press is recorded in dispatchTouchEvent and re-registers the long-click handler. That
 * handler shows the pressed cell's snapshot in a separate window and hides the cell. While that
 * window exists, moves reposition it, and OnMove animates the cells between the held and hovered
 * slots one slot over. When the hovered cell's animation ends, the DragAdapter is asked to
 * exchange the two positions. Up or cancel removes the window and has the adapter show the dropped
 * item. Position 0 can neither be dragged nor be a target.
 */
package com.android.apktouch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.ui.adapter.DragAdapter;

public class DragGridView extends GridView 
{
	/*
	 * 拖动window所需变量
	 */
	/** window管理器 */
	private WindowManager windowManager = null;
	/** window的参数 */
	private WindowManager.LayoutParams windowParams = null;
	/** item在window中显示的图像 */
	private View dragImageView=null;
	/** 拖动时执行震动的震动器 */
	private Vibrator mVibrator;
	/**
	 * Slot the dragged item is treated as occupying; OnMove resets it to startPosition before
	 * planning a shift.
	 */
	public int dragPosition;
	/**
	 * Grab offset: where the press landed inside the dragged cell, subtracted from raw coordinates
	 * so the snapshot stays under the finger.
	 */
	private int win_view_x;
	private int win_view_y;	
	/**
	 * Adapter position of the dragged item, moved to the drop slot after each exchange.
	 */
	private int startPosition;
	/**
	 * Last hovered slot from OnMove, overwritten by onDrop; after a drop outside the items it
	 * holds INVALID_POSITION.
	 */
	private int dropPosition;		
	private ViewGroup dragItemView = null;	
	/**
	 * True from the start of a shift animation until the hovered cell's animation ends; while
	 * true, no new shift is planned.
	 */
	private boolean isMoving = false;
	/** 拖动图像的缩放比例 */
	private double dragScale = 1.2;
	/**
	 * Cell being shifted in the current step of OnMove's loop.
	 */
	private int holdPosition;
	/*整个GridView中item的总数目*/
	private int itemTotalCount;
	/*GridView的列数*/
	private int nColumns = 4; 
	public int downX;
	public int downY;
	/**
	 * windowX and windowY hold the down position in view coordinates, read by the long-click
	 * handler to find the grab offset.
	 */
	public int windowX;
	public int windowY;
	private int itemWidth;
	private int itemHeight;
	private int nRows;
	private int Remainder;
	/**
	 * toString of the hovered cell's animation; only that animation's end performs the exchange.
	 */
	private String LastAnimationID;
	/*间距*/
	private int  mHorizontalSpacing =15;
	private int  mVerticalSpacing =15;
	
	
	public DragGridView(Context context, AttributeSet attrs,int defStyle) 
	{
		super(context, attrs,defStyle);
		init(context);
	}

	public DragGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public DragGridView(Context context) 
	{
		super(context);
		init(context);
	}
	
	/**
	 * 获取自动适应不同分辨率的像素
	 * 控制每两个item之间的间距
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public int dip2px(Context context, float dipValue){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 15 dp at density 2.0 gives 30.5, truncated to 30.
		return (int) (dipValue * scale + 0.5f);
	}
	
	public void init(Context context)
	{
		mVibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);		
		// Only the horizontal spacing is converted to pixels here.
		mHorizontalSpacing = dip2px(context, mHorizontalSpacing);
	
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		
		// An AT_MOST spec with a very large size lets the grid measure all its rows rather than
		// fit the parent; shifting by 2 keeps the size within MeasureSpec's 30-bit size field.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST); 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			downX = (int)ev.getX();//用来保存点击时的x位置
			downY = (int)ev.getY();//用来保存点击时的y位置
			windowX = (int)ev.getX();
			windowY = (int)ev.getY();
			// Re-registers the long-click handler with a copy of this down event, so it reads the
			// coordinates of the press that triggered it after the event itself is recycled.
			setDragOnLongClick(MotionEvent.obtain(ev));		
		}
	
		// The event still reaches the grid, so item clicks and long clicks are detected.
		return super.dispatchTouchEvent(ev);
	}
	
	/** 
	 * 用于拖拽停止时的处理 
	 */ 
	private void stopDrag()
	{
		// Removing the window once and clearing the reference makes later calls do nothing.
		if(dragImageView != null)
		{
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}
	
	/** 
	 * 用于拖拽时的处理 
	 * @param x,x坐标 
	 * @param y,y坐标 
	 */ 
	private void onDrag(int x,int y, int rawX, int rawY) 
	{  
		// Moves only the overlay; grid cells are shifted separately by OnMove.
		if(dragImageView != null)
		{
			//可以透明
			windowParams.alpha = 0.6f;
			// Raw screen coordinates minus the grab offset keep the image under the finger at the
			// point where it was picked up. Only rawX and rawY are used.
			windowParams.x = rawX - win_view_x;
			windowParams.y = rawY - win_view_y;
			windowManager.updateViewLayout(dragImageView, windowParams); //更新imageView的位置
		}
	}
	
	/** 
	 * 准备拖动，初始化拖动项的图像 
	 * @param bm 
	 * @param rawX,x坐标 
	 * @param rawY,y坐标
	 */ 
	public void startDrag(Bitmap bm,int rawX,int rawY)
	{
		// Any earlier overlay is removed first, so only one exists at a time.
		stopDrag();
		
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP|Gravity.LEFT;
		windowParams.x = rawX - win_view_x;
		windowParams.y = rawY - win_view_y;
		// The overlay is 1.2 times the snapshot: a 100×120 bitmap shows at 120×144.
		windowParams.width = (int) (dragScale * bm.getWidth());
		windowParams.height = (int) (dragScale * bm.getHeight());

		// Not touchable, so touches keep reaching this grid, which drives the drag; not focusable,
		// so the overlay takes no key focus.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	
		windowParams.format = PixelFormat.TRANSLUCENT;//图像支持透明
		windowParams.windowAnimations = 0;
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bm);
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(imageView, windowParams);
		dragImageView = imageView;
	}
	/**
	 *  隐藏dropItem
	 */
	private void hideDropItem()
	{
		((DragAdapter)getAdapter()).setShowDropItem(false);
	}
	
	/** 
	 * 拖动结束后，显示拖动项
	 * @param x,x坐标 
	 * @param y,y坐标 
	 */ 
	private void onDrop(int x, int y) 
	{
		// 试图根据x,y获取item所在位置
		dropPosition = pointToPosition(x, y);
		// The adapter must be a DragAdapter; the refresh lets it rebuild the cells after the drop.
		DragAdapter adapter=(DragAdapter)getAdapter();
		adapter.setShowDropItem(true);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces any earlier long-click listener; ev is the copied down event, read for its raw
	 * position when the drag starts.
	 */
	public void setDragOnLongClick(final MotionEvent ev)
	{
		this.setOnItemLongClickListener(new OnItemLongClickListener(){
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				((DragAdapter) getAdapter()).setDeleteVisible(true);
				((DragAdapter) getAdapter()).notifyDataSetChanged();
				
				startPosition = position;
				dragPosition = position;
				// Item 0 cannot be dragged, though the adapter's delete state above is already
				// set.
				if(startPosition<1)
				{
					return false;
				}
				
				// Converts the adapter position to a child index by subtracting the first visible
				// position.
				ViewGroup dragViewGroup = (ViewGroup) getChildAt(dragPosition
						- getFirstVisiblePosition());
				TextView dragtextView = (TextView)dragViewGroup.findViewById(R.id.text_item);		   
				dragtextView.setSelected(true);//改变其标题的颜色
				dragtextView.setEnabled(false);
				itemHeight = dragViewGroup.getHeight();//被点击item的高和宽
				itemWidth  = dragViewGroup.getWidth();
				itemTotalCount = getCount();//Grid的item总和
				if (dragPosition != AdapterView.INVALID_POSITION) 
				{			
					win_view_x = windowX - dragViewGroup.getLeft();			
					win_view_y = windowY - dragViewGroup.getTop();			
					dragItemView = dragViewGroup;
					// Rebuilding the drawing cache captures the cell with its title already
					// selected and disabled.
					dragViewGroup.destroyDrawingCache();
					dragViewGroup.setDrawingCacheEnabled(true);			
					Bitmap dragBitmap = Bitmap.createBitmap(dragViewGroup.getDrawingCache());						
					mVibrator.vibrate(50);
					// Places the overlay at the press's raw position minus the grab offset, so it
					// covers the cell it came from.
					startDrag(dragBitmap,(int)ev.getRawX(),(int)ev.getRawY());
					hideDropItem();
					// INVISIBLE keeps the cell's slot in the layout while the overlay stands in
					// for it.
					dragViewGroup.setVisibility(View.INVISIBLE);
					isMoving = false;
					return true;
				}
				else 
				{
					return false;
				}
			}		
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Handles events only while a drag overlay exists; otherwise the grid behaves normally.
		if (dragImageView != null && dragPosition != AdapterView.INVALID_POSITION) 
		{
			int x = (int) ev.getX();
			int	y = (int) ev.getY();		
			int rawX = (int) ev.getRawX();
			int rawY = (int) ev.getRawY();
			switch (ev.getAction()) 
			{					
			case MotionEvent.ACTION_DOWN:
				 downX = (int)ev.getX();//用来保存点击时的x位置
				 windowX = (int)ev.getX();
				 downY = (int)ev.getY();
				 windowY = (int)ev.getY();				
				break;
			case MotionEvent.ACTION_MOVE:
				onDrag(x, y, rawX, rawY);
				if (!isMoving) 
				{
					OnMove(x, y);
				}
				if(pointToPosition(x, y) != AdapterView.INVALID_POSITION&&isMoving)
				{
					
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The overlay is removed before the drop re-shows the hidden item through the
				// adapter. A cancelled drag ends the same way.
				stopDrag();
				onDrop(x, y);
				// Allows parents to intercept touches again once the drag ends.
				requestDisallowInterceptTouchEvent(false);  
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
	
	public void OnMove(int x, int y) 
	{	
		//首先试图根据x,y的坐标得到item在GridView中的位置
		int tempPosition = pointToPosition(x, y);
		// Ignores position 0 and points that fall between or outside items.
		if(tempPosition > 0 && tempPosition != AdapterView.INVALID_POSITION)
		{
			//这个值是防止在OnMove的过程中在相邻两个item中来回的交换		
			if (tempPosition != dragPosition)
			{
				dropPosition = tempPosition;
				//如果相邻两个的item第一次交换之后,start和drag的position应该相同
				if(dragPosition != startPosition)
				{
					// Plans the shift from the item's current adapter position.
					dragPosition = startPosition;
				}			
				int moveStep;
				if(dragPosition==startPosition || dragPosition!=dropPosition)
				{
					moveStep = dropPosition - dragPosition;	
				}
				else
				{
					return;
				}
				// Returns when the finger is back over the start slot.
				if(moveStep == 0)
				{
					return;
				}
				int stepAbs = Math.abs(moveStep);
				//这里到了描述到的position，根据这个tempPosition可以得到拖动到的View
				if(tempPosition != dragPosition )
				{
					ViewGroup moveViewGroup = (ViewGroup) getChildAt(dragPosition);
					moveViewGroup.setVisibility(View.INVISIBLE);
                   float x_value,y_value;
				   // Shift per slot in units of the cell's own size, gap included: width 100 and
				   // spacing 30 give 1.3, i.e. 130 px.
				   x_value = (1f+ (float)mHorizontalSpacing /itemWidth) ;
				   y_value = (1f+ (float)mVerticalSpacing /itemHeight);
				  
				   Log.d("x_vlaue", "x_vlaue = "+x_value);
				   // Each cell from the one next to the start slot up to the hovered slot moves
				   // one slot toward the start. Example: dragging from 5 to 2 moves 4 right within
				   // its row. It moves 3, the last column of row 0, three columns left and one row
				   // down to slot 4, and moves 2 right to slot 3.
				   for(int i = 0; i<stepAbs; i++)
				   { 
					   float spaceDistance_x, spaceDistance_y;
					   if(moveStep > 0)
					   {
						   holdPosition = dragPosition+i+1;
						   //滑动到新一行的每一行的首行
						   if(dragPosition/nColumns != holdPosition/nColumns && holdPosition%nColumns == 0)
						   {
							   spaceDistance_x = 3f * x_value;
							   spaceDistance_y = -1*y_value;
						   }
						   else
						   {
							   spaceDistance_x = -1*x_value;
							   spaceDistance_y = 0;
						   } 
					   }
					   else
					   {
						   holdPosition = dragPosition-i-1;
						   // A cell in the last column of an earlier row wraps to column 0 of the
						   // next row.
						   if(dragPosition/nColumns != holdPosition/nColumns && (holdPosition+1)%nColumns == 0)
						   {
							   spaceDistance_x = -3f * x_value;
							   spaceDistance_y = y_value;
						   }
						   else
						   {
							   spaceDistance_x = x_value;
							   spaceDistance_y = 0;
						   }
					   }
					   ViewGroup immoveViewGroup = (ViewGroup) getChildAt(holdPosition);
					   Animation moveAnimation = getMoveAnimation(spaceDistance_x, spaceDistance_y);
					   immoveViewGroup.startAnimation(moveAnimation);
					   if(holdPosition == dropPosition)
					   {
						   LastAnimationID = moveAnimation.toString(); 
					   }
					   // The drop cell of this move, as onDrop overwrites dropPosition before a
					   // running animation ends.
					   final int moveDropPosition = dropPosition;
					   moveAnimation.setAnimationListener(new AnimationListener()
					   {
						@Override
						public void onAnimationStart(Animation animation) {
							isMoving = true;
						}			
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							// Only the hovered cell's animation ends the shift, so the exchange
							// happens once per OnMove.
							if(animation.toString().equalsIgnoreCase(LastAnimationID)) 
							{
								((DragAdapter)getAdapter()).exchange(startPosition,moveDropPosition);		
								// The dragged item now counts as sitting at the drop slot, and new
								// shifts may start.
								startPosition = moveDropPosition;
								dragPosition = moveDropPosition;
								isMoving = false;		
							}
						}
					});
				   }
				}
			}
		}		
	}
	
	public Animation getMoveAnimation(float x,float y) 
	{
		// RELATIVE_TO_SELF makes x and y multiples of the animated cell's own width and height.
		TranslateAnimation mTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,x, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  y);
		// fillAfter keeps the cell drawn at its end offset after the 300 ms run.
		mTranslateAnimation.setFillAfter(true);
		mTranslateAnimation.setDuration(300);
		return mTranslateAnimation;

	}

}
