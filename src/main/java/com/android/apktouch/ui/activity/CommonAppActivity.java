package com.android.apktouch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.database.DataBaseHandler;
import com.android.apktouch.ui.adapter.AppInfoProvider;
import com.android.apktouch.ui.base.AppInfo;
import com.android.apktouch.ui.base.AppUsageDTO;
import com.android.apktouch.ui.view.CommonGridView;
import com.android.apktouch.util.GlobalUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the user's common apps kept in the "commonapp_info" table, the first tab of the desk.
 * The last cell is the "add" tile, and a long press on any cell toggles delete mode.
 */
public class CommonAppActivity extends Activity {

	private static final String TABLE = "commonapp_info";

	/** Reloaded from the provider; its last entry is the add tile. */
	private List<AppInfo> list;
	private ArrayList<AppUsageDTO> commonAppSet;
	private DataBaseHandler dbhelper;
	private AppInfoProvider provider;
	private boolean isShowDelete = false;// 记录是否显示删除图标
	private AppManagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_app);
		provider = new AppInfoProvider(this);
		dbhelper = new DataBaseHandler(this);
		commonAppSet = new ArrayList<AppUsageDTO>();
		list = new ArrayList<AppInfo>();

		CommonGridView gv_appslist = (CommonGridView) findViewById(R.id.gv_appslist);
		adapter = new AppManagerAdapter();
		gv_appslist.setAdapter(adapter);
		gv_appslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position != list.size() - 1) {
					if (isShowDelete) {
						// 删除数据库中相关的信息，并重新加载
						dbhelper.removeLimitedAppInfo(TABLE, list.get(position).getPackageName());
						reload();
					} else {
						// Goes home first, so that Back from the app does not return to the desk.
						onBackPressed();
						GlobalUtil.launchApp(CommonAppActivity.this, list.get(position).getPackageName(),
								list.get(position).getAppName());
						overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
						MobclickAgent.onEvent(CommonAppActivity.this, "commonstart");
					}
				} else {
					// 打开列表界面，添加新的应用 (the size counts the add tile, as AddAppListActivity expects)
					Intent intent = new Intent(CommonAppActivity.this, AddAppListActivity.class);
					intent.putExtra("addcommon", "addcommon");
					intent.putExtra("commonSize", "" + list.size());
					overridePendingTransition(R.anim.slide_down_out_fast, R.anim.slide_up_in_fast);
					// AddAppListActivity answers 0 for the common list; onResume reloads anyway.
					startActivityForResult(intent, 1);
				}
			}
		});

		gv_appslist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				isShowDelete = !isShowDelete;
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		gv_appslist.setOnTouchInvalidPositionListener(new CommonGridView.OnTouchInvalidPositionListener() {
			@Override
			public boolean onTouchInvalidPosition(int motionEvent) {
				// A touch on empty grid space leaves delete mode.
				if (isShowDelete) {
					isShowDelete = false;
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		reload();
	}

	private void reload() {
		list = provider.getCommonToolApps(this, commonAppSet, TABLE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode; otherwise it goes to the home screen and finishes.
		if (isShowDelete) {
			isShowDelete = false;
			adapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		}
	}

	class AppManagerAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: View.inflate(CommonAppActivity.this, R.layout.gridview_appslist_item, null);
			ImageView icon = (ImageView) v.findViewById(R.id.iv_app_icon);
			TextView name = (TextView) v.findViewById(R.id.tv_app_name);
			boolean addTile = position == list.size() - 1;
			v.findViewById(R.id.iv_del_icon).setVisibility(isShowDelete && !addTile ? View.VISIBLE : View.GONE);
			if (addTile) {
				// 添加按钮
				icon.setImageResource(R.drawable.addapp);
				name.setText("添加");
			} else {
				icon.setImageDrawable(list.get(position).getIcon());
				name.setText(list.get(position).getAppName());
			}
			return v;
		}
	}
}
