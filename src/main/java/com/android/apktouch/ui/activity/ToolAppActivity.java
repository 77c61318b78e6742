/*
 * Shows a grid of saved tool apps, loaded through AppInfoProvider from the toolapp_info table,
 * with a last tile that opens AddAppListActivity to add more. A tap launches an app. A long press
 * toggles a delete mode in which a tap removes the app from the table. Back or a touch on empty
 * space leaves that mode. The list is reloaded from the provider on resume, after a deletion and
 * after the add screen returns, and the inner adapter reads both list and isShowDelete straight
 * from the activity.
 */
package com.android.apktouch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

public class ToolAppActivity extends Activity {

	private CommonGridView gv_appslist;
	/**
	 * The adapter treats the last element as the add tile: with 4 entries, positions 0 to 2 are
	 * apps and position 3 opens the add screen.
	 */
	private List<AppInfo> list;
	/**
	 * Passed unchanged to every getCommonToolApps call together with the table name.
	 */
	private ArrayList<AppUsageDTO> toolAppSet;
	private DataBaseHandler dbhelper;
	private AppInfoProvider provider;
	/**
	 * Toggled by long press and cleared by back or by a touch where no item is; getView reads it
	 * directly.
	 */
	private boolean isShowDelete = false;// 记录是否显示删除图标
	private AppManagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_app);
		provider = new AppInfoProvider(this);
		dbhelper = new DataBaseHandler(this);
		toolAppSet = new ArrayList<AppUsageDTO>();
		list = new ArrayList<AppInfo>();

		gv_appslist = (CommonGridView) findViewById(R.id.gv_appslist);
		adapter = new AppManagerAdapter();
		gv_appslist.setAdapter(adapter);
		gv_appslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In delete mode a tap on any tile but the last removes that package from the
				// table. The whole list is then reloaded rather than edited in place, so the grid
				// matches the database.
				if (isShowDelete == true
						&& position != list.size() - 1) {
					/*
					 * 删除数据库中相关的信息，并移除界面显示
					 */

					dbhelper.removeLimitedAppInfo("toolapp_info",
							list.get(position).getPackageName());

					list = provider.getCommonToolApps(ToolAppActivity.this,
							toolAppSet, "toolapp_info");
					adapter.notifyDataSetChanged();

				} else if (position != list.size() - 1) {
					/*
					 * 打开应用
					 */
					PackageManager packageManager = getPackageManager();
					Intent startIntent = packageManager
							.getLaunchIntentForPackage(list.get(position)
									.getPackageName());
					overridePendingTransition(R.anim.slide_up_in,
							R.anim.slide_down_out);
					try {
						// isShowDelete is false in this branch, so onBackPressed opens the home
						// screen and finishes this activity before the chosen app is started; a
						// failed start is caught and reported with a toast.
						onBackPressed();
						startActivity(startIntent);
						MobclickAgent.onEvent(ToolAppActivity.this,
								"toolstart");
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "这个应用可能有问题，无法启动",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				} else {
					/*
					 * 打开列表界面，添加新的应用
					 */
					Intent intent = new Intent(ToolAppActivity.this,
							AddAppListActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("addtool", "addtool");
					// toolSize carries the current list size as text, or "0" when the list is null
					// or empty.
					if (list != null && list.size() > 0) {
						bundle.putString("toolSize", "" + list.size());
					} else
						bundle.putString("toolSize", "0");

					intent.putExtras(bundle);
					overridePendingTransition(R.anim.slide_down_out_fast,
							R.anim.slide_up_in_fast);
					// Request code 1 is matched in onActivityResult, which reloads the list only
					// when the add screen returns result code 1.
					startActivityForResult(intent, 1);
				}
			}
		});

		gv_appslist
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Any long press, on any tile, flips delete mode; returning true marks the
						// press as handled.
						if (isShowDelete == true) {
							isShowDelete = false;
						} else
							isShowDelete = true;
						adapter.setIsShowDelete(isShowDelete);
						adapter.notifyDataSetChanged();
						return true;
					}
				});

		gv_appslist
				.setOnTouchInvalidPositionListener(new CommonGridView.OnTouchInvalidPositionListener() {

					@Override
					public boolean onTouchInvalidPosition(int motionEvent) {
						// Touching where no item is leaves delete mode; setIsShowDelete triggers
						// the redraw.
						isShowDelete = false;
						adapter.setIsShowDelete(isShowDelete);
						return false;
					}
				});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so changes made on other screens show up.
		list = provider.getCommonToolApps(ToolAppActivity.this, toolAppSet,
				"toolapp_info");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode; only when it is already off does it open the home screen
		// and finish.
		if (isShowDelete) {
			isShowDelete = false;
			adapter.setIsShowDelete(isShowDelete);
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

		/**
		 * The argument is not stored: getView reads the activity's isShowDelete field, so this
		 * only forces a redraw.
		 */
		public void setIsShowDelete(boolean show) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Holder holder = null;
			AppInfo info = list.get(position);
			if (convertView == null) {
				holder = new Holder();
				v = View.inflate(ToolAppActivity.this,
						R.layout.gridview_appslist_item, null);
				holder.iv_app_icon = (ImageView) v
						.findViewById(R.id.iv_app_icon);
				holder.iv_del_icon = (ImageView) v
						.findViewById(R.id.iv_del_icon);
				holder.tv_app_name = (TextView) v
						.findViewById(R.id.tv_app_name);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}

			// The last position draws the fixed add icon and label and hides the delete badge,
			// whatever its AppInfo holds.
			if (position!=list.size() - 1) {

				holder.iv_app_icon.setImageDrawable(info.getIcon());
				// Null-checked because findViewById returns null when the inflated layout has no
				// such view.
				if (holder.iv_del_icon != null) {
					holder.iv_del_icon
							.setVisibility(isShowDelete ? View.VISIBLE
									: View.GONE);
				}
				holder.tv_app_name.setText(info.getAppName());
			} else if (position==list.size() - 1) {
				holder.iv_app_icon.setImageDrawable(getResources().getDrawable(
						R.drawable.addapp));
				if (holder.iv_del_icon != null) {
					holder.iv_del_icon.setVisibility(View.GONE);
				}
				holder.tv_app_name.setText("添加");
			}

			return v;
		}

	}

	/**
	 * Caches the child views in the row's tag so recycled rows skip findViewById.
	 */
	private class Holder {
		ImageView iv_app_icon;
		ImageView iv_del_icon;
		TextView tv_app_name;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == 1) {
			list = provider.getCommonToolApps(ToolAppActivity.this, toolAppSet,
					"toolapp_info");
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
