/*
 * Builds grid cells for a list of App items, each showing an icon, a name and a download button
 * whose state depends on the installed version. getView inflates and sizes a cell only when no
 * recycled view is given. On every call it then loads the icon, looks up package info into the
 * shared field mPackageInfos and calls setButton, which binds a new GridDownloadButtonBusiness to
 * that cell's button. Because mPackageInfos is overwritten for each row, setButton must run right
 * after the lookup in the same getView call.
 */
package com.android.apktouch.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.business.GridDownloadButtonBusiness;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.activity.MainActivity;
import com.android.apktouch.ui.view.FloatViewHelper;
import com.android.apktouch.ui.view.TextProgressBar;
import com.android.apktouch.util.DisplayImageOptionsHelper;
import com.android.apktouch.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

@SuppressLint("InflateParams")
public class NecessaryAdapter extends BaseAdapter<IItem> {
	/**
	 * Same list given to the superclass, read directly by getCount and getItem; every item must be
	 * an App for the casts in getItemId and getView.
	 */
	private List<IItem> datas;
	private Context context;
	private PackageInfos mPackageInfos;
	/**
	 * Fixed at construction; true gives a highlighted background with the layout's text colour,
	 * false gives white text on a sized cell.
	 */
	boolean isWhite = false;
	WindowManager wm;
	int width;
	int height;

	public NecessaryAdapter(Context context, List<IItem> datas,
			boolean iswhite) {
		super(context, datas);
		this.datas = datas;
		this.context = context;
		this.isWhite = iswhite;
		wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		 // Display size is read once here and reused for every cell this adapter sizes.
		 width = wm.getDefaultDisplay().getWidth();
		 height = wm.getDefaultDisplay().getHeight();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public IItem getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ((App) getItem(position)).mId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_necessary_item, null);
			
			// Background and size are applied only at inflation, so a recycled view keeps what it
			// got then.
			if (isWhite) {
				convertView.setBackgroundResource(R.color.subscribe_item_selected_bg);
			} else if(FloatViewHelper.getAndroidOSVersion()<Build.VERSION_CODES.HONEYCOMB){
				convertView.setLayoutParams(new ViewGroup.LayoutParams(150, 210));
			}else{
				// size the cell from the activity height when it differs from the display height
				if(MainActivity.height!=height){
					// Example with width 720 and MainActivity.height 1200: the cell is (720-90)/3
					// = 210 wide and 1200*2/9 = 266 tall.
					convertView.setLayoutParams(new AbsListView.LayoutParams((width-90)/3,  MainActivity.height * 2 / 9));
				}else{
					
					// Example with width 720 and height 1280: the cell is (720-120)/3 = 200 wide
					// and 1280*2/9 = 284 tall, integer division dropping the remainder.
					convertView.setLayoutParams(new AbsListView.LayoutParams((width-120)/3,  height * 2 / 9));
				}
			}
			
			holder.icon = (ImageView) convertView
					.findViewById(R.id.image_necessary);
			holder.title = (TextView) convertView
					.findViewById(R.id.txt_necessary_name);
			holder.download = (TextProgressBar) convertView
					.findViewById(R.id.txt_necessary_download);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Options are rebuilt on each call from the common options, using the default icon as
		// stub, empty-URL and failure image.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cloneFrom(DisplayImageOptionsHelper
						.getCommonDisplayImageOptions())
				.showStubImage(R.drawable.ic_icon_default)
				.showImageForEmptyUri(R.drawable.ic_icon_default)
				.showImageOnFail(R.drawable.ic_icon_default).build();

		App app = (App) getItem(position);
		ImageLoaderHelper.displayImage(app.mIconUrl, holder.icon, null, options);
		if (!isWhite) {
			holder.title.setTextColor(Color.WHITE);
		}
		holder.title.setText(app.mName);
		// Stored in the field rather than passed, so setButton picks up the value for this row.
		mPackageInfos = PackageInfos.getPackageInfo(getContext().getContentResolver(),
				app.mPackageName);
		// The installed version code for the app's package is handed to setButton together with
		// the row's app and button.
		setButton(ApkUtil.getVersionCode(context, app.mPackageName), app, holder.download);
		
		return convertView;
	}


	class ViewHolder {
		ImageView icon;
		TextView title;
		TextProgressBar download;
	}

	/*
	 * set download button states
	 */
	protected void setButton(int installedVersionCode, IItem app, TextProgressBar button) {
		// A new business object is made on each getView call and given this row's button, the
		// adapter and the current package info.
		GridDownloadButtonBusiness topDownloadButtonBusiness = new GridDownloadButtonBusiness(
				context);
		topDownloadButtonBusiness.setViews(button);
		topDownloadButtonBusiness.setData(this, mPackageInfos,
				app, installedVersionCode);
	}

}
