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
import android.widget.Toast;

import com.android.apktouch.R;
import com.android.apktouch.database.DataBaseHandler;
import com.android.apktouch.ui.adapter.AppInfoProvider;
import com.android.apktouch.ui.base.AppInfo;
import com.android.apktouch.ui.base.AppUsageDTO;
import com.android.apktouch.ui.view.CommonGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the user's common apps kept in the "commonapp_info" table, the first tab of the desk.
 * The last cell is the "add" tile, and a long press on any cell toggles delete mode.
 */
public class CommonAppActivity extends Activity {

	private static final String TABLE = "commonapp_info";

	private CommonGridView gv_appslist;
	/**
	 * Reloaded from the provider; its last entry is drawn as the add tile.
	 */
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

		gv_appslist = (CommonGridView) findViewById(R.id.gv_appslist);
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
						launch(list.get(position).getPackageName());
					}
				} else {
					// 打开列表界面，添加新的应用
					Intent intent = new Intent(CommonAppActivity.this, AddAppListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("addcommon", "addcommon");
					// The size counts the add tile too, as AddAppListActivity expects.
					bundle.putString("commonSize", "" + list.size());
					intent.putExtras(bundle);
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
		// Reloads on every resume, so apps added through AddAppListActivity show up.
		reload();
	}

	private void reload() {
		list = provider.getCommonToolApps(this, commonAppSet, TABLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Goes home, then starts the app, so that Back from the app does not return to the desk.
	 */
	private void launch(String packageName) {
		Intent startIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (startIntent == null) {
			Toast.makeText(getApplicationContext(), "这个应用可能有问题，无法启动", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			onBackPressed();
			startActivity(startIntent);
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
			MobclickAgent.onEvent(this, "commonstart");
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "这个应用可能有问题，无法启动", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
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
			View v = convertView;
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				v = View.inflate(CommonAppActivity.this, R.layout.gridview_appslist_item, null);
				holder.iv_app_icon = (ImageView) v.findViewById(R.id.iv_app_icon);
				holder.iv_del_icon = (ImageView) v.findViewById(R.id.iv_del_icon);
				holder.tv_app_name = (TextView) v.findViewById(R.id.tv_app_name);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}

			if (position != list.size() - 1) {
				AppInfo info = list.get(position);
				holder.iv_app_icon.setImageDrawable(info.getIcon());
				if (holder.iv_del_icon != null) {
					holder.iv_del_icon.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);
				}
				holder.tv_app_name.setText(info.getAppName());
			} else {
				// 添加按钮
				holder.iv_app_icon.setImageDrawable(getResources().getDrawable(R.drawable.addapp));
				if (holder.iv_del_icon != null) {
					holder.iv_del_icon.setVisibility(View.GONE);
				}
				holder.tv_app_name.setText("添加");
			}
			return v;
		}
	}

	private class Holder {
		ImageView iv_app_icon;
		ImageView iv_del_icon;
		TextView tv_app_name;
	}
}
