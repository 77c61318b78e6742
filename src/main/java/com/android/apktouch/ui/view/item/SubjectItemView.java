/*
 * Binds a Subject into a row with a banner image, its name and its mNum count. The constructor
 * computes the image width once: screen width minus the list padding on both sides. setData asks
 * ImageCache for the icon, passing along the caller's iconListener. If a drawable comes back, it
 * sizes the image view to that width and scales the height to keep the aspect ratio. If null comes
 * back, it clears the image.
 */
package com.android.apktouch.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.Subject;
import android.liqucn.util.DeviceUtil;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.cache.ImageCache;

public class SubjectItemView extends RelativeLayout {
	
	private ImageView mIconImageView;
	private int mImageWidth;
	private TextView mTitleTextView;
	private TextView mNumTextView;
	
	public SubjectItemView(Context context) {
		super(context);
		
		initSubjectItemView();
	}
	
	private void initSubjectItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.subject_item, this);
		
		mIconImageView = (ImageView) findViewById(R.id.icon);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mNumTextView = (TextView) findViewById(R.id.num);
		
		// Example: a 1080 px screen with 16 px list padding gives 1080 - 32 = 1048 px.
		mImageWidth = DeviceUtil.getScreenWidth(getContext()) - getResources().getDimensionPixelSize(R.dimen.list_padding) * 2;
	}
	
	public void setData(Subject item, ImageCache.OnIconLoadCompleteListener iconListener) {
		Drawable drawable = ImageCache.get(getContext().getApplicationContext(), item.mIconUrl, iconListener, true);
		if (drawable != null) {
			// Example: with mImageWidth 1048 and a 524 x 200 drawable, 1048 / 524 * 200 gives a
			// height of 400. The float cast keeps the division from truncating before the
			// multiply.
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			// Scale the image to the available width, keeping its aspect ratio
			int newHeight = (int) ((float) mImageWidth / width * height);
			mIconImageView
					.setLayoutParams(new RelativeLayout.LayoutParams(mImageWidth, newHeight));

			mIconImageView.setImageDrawable(drawable);
		} else {
			mIconImageView.setImageDrawable(null);
		}
		mTitleTextView.setText(item.mName);
		// The count is turned into a String first, because TextView.setText with an int argument
		// looks up a string resource instead of showing the number.
		mNumTextView.setText(String.valueOf(item.mNum));
	}
}
