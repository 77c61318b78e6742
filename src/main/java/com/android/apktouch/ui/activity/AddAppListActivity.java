/*
 * A screen lists apps that can be added to either the tool group or the common group. The group is
 * chosen by which string extra the caller sent, and the matching database table supplies the
 * entries. Checked state lives in isCheckMap, keyed by list position. Both the row click handler
 * and the radio button listener write to this map, and getView reads it. The OK button counts
 * checked positions and refuses the selection when the total would exceed 16. Otherwise it inserts
 * each checked app's package name into the group's table and sets a result code. Every exit path
 * opens DeskActivity and finishes this screen. The background is the wallpaper cropped to the
 * screen size.
 */
package com.android.apktouch.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apktouch.R;
import com.android.apktouch.database.DataBaseHandler;
import com.android.apktouch.ui.adapter.AppInfoProvider;
import com.android.apktouch.ui.base.AppInfo;
import com.android.apktouch.ui.base.AppUsageDTO;
import com.android.apktouch.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AddAppListActivity extends Activity {

	private List<AppInfo> list;
	private AddAppListAdapter adapter;
	private ListView lv_appslist;
	/**
	 * Position to checked flag. Once the list is built, every position has an entry.
	 */
	Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
	private ImageView return_icon;
	private List<HashMap<String, Object>> listData;
	private RelativeLayout rl_add_app;
	private Button btn_ok;
	private AppInfoProvider provider;
	private DataBaseHandler dbhelper;
	private String toolExtra;
	private String commonExtra;
	/**
	 * Number of apps the group already holds, taken from the caller's size extra.
	 */
	private int addedSize = 0;
	private ArrayList<AppUsageDTO> appSet = new ArrayList<AppUsageDTO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageAttribute();
		setContentView(R.layout.activity_add_app_list);

		provider = new AppInfoProvider(this);
		dbhelper = new DataBaseHandler(this);
		Bundle extras = getIntent().getExtras();
		// The addtool extra is tested first, so it wins when both are present. Integer.parseInt
		// throws NumberFormatException if the size extra is not a number.
		if (extras.getString("addtool") != null) {
			toolExtra = getIntent().getStringExtra("addtool");
			addedSize = Integer.parseInt(getIntent().getStringExtra("toolSize"));
			appSet = dbhelper.getLimitedAppUsageDtl("toolapp_info", "app_name");
			list = provider.addCommonToolAppsList(this, appSet, "toolapp_info");
		} else if (extras.getString("addcommon") != null) {
			commonExtra = getIntent().getStringExtra("addcommon");
			addedSize = Integer.parseInt(getIntent().getStringExtra("commonSize"));
			appSet = dbhelper.getLimitedAppUsageDtl("commonapp_info",
					"app_name");
			list = provider.addCommonToolAppsList(this, appSet, "commonapp_info");
		}

		lv_appslist = (ListView) findViewById(R.id.lv_apps);
		rl_add_app = (RelativeLayout) findViewById(R.id.rl_add_app);
		return_icon = (ImageView) findViewById(R.id.return_icon);
		return_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddAppListActivity.this,
						DeskActivity.class);
				startActivity(intent);
				AddAppListActivity.this.finish();
			}
		});
		/**
		 * 设置背景图片
		 */
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(AddAppListActivity.this);
		Bitmap bitmap = ((BitmapDrawable) wallpaperManager.getDrawable())
				.getBitmap();

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The wallpaper is cropped from its top-left corner to the smaller of each screen and
		// bitmap dimension. For example, a 1080x1920 screen with a 2160x1920 wallpaper gives a
		// 1080x1920 crop.
		Bitmap screenBitmap = Bitmap.createBitmap(bitmap, 0, 0, outMetrics.widthPixels > bitmap.getWidth() ? bitmap.getWidth() : outMetrics.widthPixels,
				outMetrics.heightPixels > bitmap.getHeight() ? bitmap.getHeight() : outMetrics.heightPixels);

		BitmapDrawable bitmapDrawable = new BitmapDrawable(screenBitmap);
		rl_add_app.setBackgroundDrawable(bitmapDrawable);
		// Must run after list is set, since it seeds a false entry for each position. getData
		// likewise needs list.
		initRadioButton();
		listData = getData();
		adapter = new AddAppListAdapter();
		lv_appslist.setAdapter(adapter);
		lv_appslist.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("scrollState", scrollState + "");
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		btn_ok = (Button) findViewById(R.id.btn_ok);
		
		// Toggling the row's radio button fires its change listener, which records the new state
		// in isCheckMap. The refresh then redraws rows from the map.
		lv_appslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RadioButton rb_checkbox = (RadioButton) view.findViewById(R.id.rb_addapp_item);
				if(rb_checkbox.isChecked()){
					rb_checkbox.setChecked(false);
					adapter.notifyDataSetChanged();
				}else{
					rb_checkbox.setChecked(true);
					adapter.notifyDataSetChanged();
				}
				
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				int addCount = 0;
				if (isCheckMap != null && isCheckMap.size() > 0) {
					// get(i) is unboxed here. That works because every position was seeded, and
					// the change listener always puts a value back.
					for (int i = 0; i < isCheckMap.size(); i++) {
						if (isCheckMap.get(i)) {
							addCount++;
						}
					}
				}
				// For example, with 14 apps already added and 3 checked, 17 exceeds 16. Only the
				// toast shows, nothing is saved, and the code below still returns to DeskActivity.
				if (addedSize + addCount > 16) {
					Toast.makeText(AddAppListActivity.this, "最多只可添加15个哦", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 将所有选中的全部添加到数据库
					if (isCheckMap != null && isCheckMap.size() > 0) {
						for (int i = 0; i < isCheckMap.size(); i++) {
							// Positions past the end of the list and missing entries are skipped.
							// Only checked positions are inserted, in list order.
							if (i < list.size()
									&& i <= isCheckMap.size()
									&& isCheckMap.get(i) != null
									&& isCheckMap.get(i)) {
								if ("addtool".equals(toolExtra)) {
									dbhelper.insertLimitedAppInfo("toolapp_info",
											list.get(i).getPackageName());
								}
								if ("addcommon".equals(commonExtra)) {
									dbhelper.insertLimitedAppInfo(
											"commonapp_info", list.get(i)
													.getPackageName());
									// Every checked row writes the same value, addedSize plus
									// addCount minus one. For example, 5 existing and 2 checked
									// stores 6.
									Utils.getInstance(AddAppListActivity.this)
											.save("commons",addedSize + addCount - 1);
								}
							}
						}
					}

					Bundle extras = new Bundle();
					extras.putString("addlist", "addlist");
					intent.putExtras(extras);
					if ("addtool".equals(toolExtra)) {
						// Result code 1 marks a tool addition and 0 a common addition. Both carry
						// the addlist extra in the intent that started this screen.
						setResult(1, intent);
					} else if ("addcommon".equals(commonExtra)) {
						setResult(0, intent);
					}
					// Clearing the markers means a second press cannot insert into either table
					// again.
					toolExtra = "";
					commonExtra = "";
					Toast.makeText(AddAppListActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
				}
				Intent deskIntent = new Intent(AddAppListActivity.this,
						DeskActivity.class);
				startActivity(deskIntent);
				AddAppListActivity.this.finish();
			}

		});
	}

	@SuppressLint("NewApi")
	private void setPageAttribute() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setAttributes(params);
	}

	private void initRadioButton() {
		for (int i = 0; i < list.size(); i++) {
			isCheckMap.put(i, false);
		}
	}

	/**
	 * Each row map stores its own position under radioid. getView turns that into a string tag on
	 * the radio button, and the change listener parses it back into the isCheckMap key.
	 */
	private List<HashMap<String, Object>> getData() {
		List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("radioid", i);
			listData.add(map);
		}
		return listData;
	}

	/**
	 * 自定义的ListView Adapter类，负责该ListView控件的显示内容，以及处理一些事件
	 * 
	 */
	class AddAppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AppInfo bean = list.get(position);
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(AddAppListActivity.this,	R.layout.listview_app_item, null);
				holder.iv_app_icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
				holder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
				holder.rb_addapp_item = (RadioButton) convertView.findViewById(R.id.rb_addapp_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.iv_app_icon.setImageDrawable(bean.getIcon());
			holder.tv_app_name.setText(bean.getAppName());
			holder.rb_addapp_item.setTag(listData.get(position).get("radioid").toString());
			if (isCheckMap != null && isCheckMap.containsKey(position)) {
				holder.rb_addapp_item.setChecked(isCheckMap.get(position));
			} else {
				holder.rb_addapp_item.setChecked(false);
			}
			final Holder holder2 = holder;
			holder.rb_addapp_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton group,boolean isChecked) {
					// When unchecked, the entry is removed and then put back as false, so the key
					// stays present for the counting loop on OK.
					int radioId = Integer.parseInt(group.getTag().toString());
					if (isChecked) {
						isCheckMap.put(radioId, isChecked);
					} else {
						isCheckMap.remove(radioId);
						holder2.rb_addapp_item.setChecked(false);
						isCheckMap.put(radioId, isChecked);
					}
				}

			});
			return convertView;
		}
	}

	/**
	 * Caches one row's views so getView skips findViewById on reuse.
	 */
	private class Holder {
		ImageView iv_app_icon;
		TextView tv_app_name;
		RadioButton rb_addapp_item;
	}
}
