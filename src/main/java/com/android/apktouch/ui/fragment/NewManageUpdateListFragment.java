/*
 * Shows a list of update entries, lets the user pin one entry to the top, queue downloads for
 * every entry, and turn on auto update. The list comes from the constructor or from saved state as
 * `data`; onCreateView runs setupViews and then setData, which copies it into mData and either
 * creates a NewUpdateAdapter or refreshes the existing one. updateAll snapshots mData and queues a
 * full-apk or patch download per app on a background task, then drops the adapter and rebuilds the
 * list from `data`. DealItem is the adapter's callback: it marks one app as top, sorts mData in
 * place and publishes it to Helper.updateList. isShowUpdateAllButton has to be called before the
 * view is created to change the layout.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.UpdateIgnore;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.DeviceUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.apktouch.MarketApplication;
import com.android.apktouch.R;
import com.android.apktouch.database.DatabaseHelper;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.listener.ListItemTypeDealListener;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.service.AutoUpdateService;
import com.android.apktouch.ui.activity.DialogActivity;
import com.android.apktouch.ui.activity.UpdateFastActivity;
import com.android.apktouch.ui.adapter.NewUpdateAdapter;
import com.android.apktouch.ui.dialog.NormalDialog;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.util.GlobalUtil;
import com.android.apktouch.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class NewManageUpdateListFragment extends BaseListFragment implements View.OnClickListener, ListItemTypeDealListener {
	/**
	 * Backing list of the adapter; setData and DealItem replace its contents in place rather than
	 * swapping the reference, so the adapter and Helper.updateList keep seeing the same list
	 * object.
	 */
	private List<IItem> mData = new ArrayList<IItem>();
	public BaseAdapter<IItem> mAdapter;
	private RelativeLayout mUpdateAllBtnRoot;
	/**
	 * Read in setupViews for the button row visibility and in setData for the empty-view text; it
	 * has no effect on an already created view.
	 */
	private boolean isShowUpdateAllBtn;
	private TextView openauto;
	private ImageView close;
	private RelativeLayout autoupdate;
	private Button mUpdateAllButton;
	private Map<String, IgnoreUpdate> mIgnoreMap;
	/**
	 * Only when true can the auto update banner be shown at all.
	 */
	private boolean updatefragment = false;
	/**
	 * Values passed to App.setTop by DealItem: 1 marks the pinned entry, 0 every other entry.
	 */
	private static int ON_TOP = 1;
	private static int CANCEL_TOP = 0;

	public NewManageUpdateListFragment(){
		super();
	};

	/**
	 * `data` is kept as given; it is what onSaveInstanceState stores and what updateAll reloads
	 * from once its downloads are queued.
	 */
	public NewManageUpdateListFragment(List<IItem> data, boolean updatefragment) {
		this.data = data;
		this.updatefragment = updatefragment;
	}

	List<IItem> data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_update_list, null);
      // After re-creation the no-arg constructor leaves `data` null, so it is read back from the
      // "date" key written by onSaveInstanceState; both keys must match.
      if (savedInstanceState != null) {
 			data = (List<IItem>) savedInstanceState.getSerializable("date");
 		}
		// setupViews must run first because setData uses the list view and the empty view it
		// prepares.
		setupViews(inflater, view);
		setData(data);
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows when the screen comes back, without reloading the list itself.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

  @Override
	protected void setupViews(LayoutInflater inflater, View parentView) {
		super.setupViews(inflater, parentView);

	       openauto = (TextView) parentView.findViewById(R.id.txt_auto_open);
	       close = (ImageView) parentView.findViewById(R.id.img_auto_close);
	       autoupdate = (RelativeLayout) parentView.findViewById(R.id.auto_update);
	       openauto.setOnClickListener(this);
        // The banner stays visible only when updatefragment is true and the "autoupdate"
        // preference is false; the preference defaults to true, and both banner actions in onClick
        // store true, so it hides for good once used.
        if(updatefragment) {
            if (Utils.getInstance(getActivity()).getBoolean("autoupdate", true)) {
                autoupdate.setVisibility(View.GONE);
            }
        }else{
            autoupdate.setVisibility(View.GONE);
        }
        close.setOnClickListener(this);
        getListView().setDivider(getResources().getDrawable(R.drawable.list_line));
        getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_line_width));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Only App rows open the detail screen; version code and date are passed as
            	// strings.
            	Object itemObj = parent.getAdapter().getItem(position);
            	if( itemObj instanceof App){
            		App app = (App)parent.getAdapter().getItem(position);
                    Helper.startAppDetailActivity(view.getContext(), app.mId, app.mName, String.valueOf(app.mVersionCode), app.mVersionName,
                            app.mDownloadUrl, String.valueOf(app.mDate), app.mSizeText);
            	}else if( itemObj instanceof UpdateIgnore ){
            	}
            }
        });
        getListView().performLoadFinish(true);

        mUpdateAllButton = (Button)parentView.findViewById(R.id.manage_button);
        mUpdateAllButton.setText(getActivity().getResources().getString(R.string.update_button_update_all));
        mUpdateAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The confirmation dialog guards the bulk download; only the positive button calls
                // updateAll, cancel just closes it.
                NormalDialog mNormalDialog = new NormalDialog(getActivity());
                mNormalDialog.setTitle(R.string.dialog_alert_title);
                mNormalDialog.setMessage(R.string.update_dialog_update_message);
                mNormalDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	updateAll();
                    }
                });
                mNormalDialog.setNegativeButton(R.string.btn_cancel, null);
                mNormalDialog.show();
			}
		});
        mUpdateAllBtnRoot = (RelativeLayout)parentView.findViewById(R.id.update_all_btn_root);
        if (isShowUpdateAllBtn) {
            mUpdateAllBtnRoot.setVisibility(View.VISIBLE);
        } else {
            mUpdateAllBtnRoot.setVisibility(View.GONE);
        }
    }
    
    public void isShowUpdateAllButton(boolean isShow) {
        this.isShowUpdateAllBtn = isShow;
    }
    
    /**
     * Example: with 3 items, no adapter yet and the fragment attached, a NewUpdateAdapter is
     * created over mData; a later call with the adapter present only refreshes. A null or empty
     * list shows the empty view with text chosen by isShowUpdateAllBtn.
     */
    public void setData(List<IItem> items) {
    	mData.clear();
        // null (no update on the server, or a re-creation without saved state) lists nothing
        if (items != null) {
            mData.addAll(items);
        }
        mIgnoreMap = Helper.ignoreMap;
        // mData is never null here, so only the size decides the branch.
        if (mData != null && mData.size() > 0) {
            changeEmptyViewState(true, true);

            if (mAdapter == null) {
                // The adapter needs a context; while detached the list stays without one until a
                // later call finds the activity.
                if (getActivity() != null) {
	                    mAdapter = new NewUpdateAdapter(getActivity(), mData, mIconLoadCompleteListener,this,mIgnoreMap);
	                getListView().setAdapter(mAdapter);
                }
            } else {
                refresh();
            }
        } else {
            changeEmptyViewState(false);
            TextView emptyView = (TextView) getEmptyView();
            if (emptyView != null) {
                if (isShowUpdateAllBtn) {
                    emptyView.setText("No update content");
                } else {
                    emptyView.setText("No content ignored");
                }
            }
        }

    }
    
    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores `data`, not mData, so the saved list is the one originally supplied rather than
		// the pinned and sorted copy.
		outState.putSerializable("date", (Serializable)data);
		super.onSaveInstanceState(outState);
	}

	@Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }


	/**
	 * Both branches run the same download loop; the fast path first requires the app's
	 * accessibility service to be enabled. Without it, SDK 16+ opens the accessibility settings
	 * and then DialogActivity, older versions only show a toast, and nothing is downloaded.
	 */
	private void updateAll() {
        if(UpdateFastActivity.isFast) {
            if(!isAccessibilitySettingsOn(getActivity())) {
                    if(DeviceUtil.getSDKVersionInt()>=16){
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        getActivity().startActivity(intent);
                        Intent i = new Intent(getActivity(), DialogActivity.class);
                        getActivity().startActivity(i);
                    }else{
                        GlobalUtil.shortToast(getActivity().getApplicationContext(), "您的手机系统版本不支持此功能");
                    }
                return;
            }

			// Taken here on the main thread: the loop goes on after the user leaves the screen, and
			// DealItem or setData may refill mData meanwhile.
			final FragmentActivity activity = getActivity();
			final List<IItem> items = new ArrayList<IItem>(mData);
			// Downloads are queued off the main thread; each queued item publishes progress so the
			// list redraws on the main thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					final MarketApplication application = (MarketApplication) activity.getApplication();
					for (IItem item : items) {
						// The cast assumes every listed item is an App.
						App app = (App) item;
						PackageState state = PackageInfos.getPackageState(activity, app.mPackageName);
						// Apps already downloading, paused, waiting or installing for install or
						// update are skipped so a second tap does not queue them again; a paused
						// download, for example, is left paused and not resumed.
						if (state != null && (state == PackageState.INSTALL_DOWNLOADING
								|| state == PackageState.INSTALL_DOWNLOADING_PAUSED
								|| state == PackageState.INSTALL_WAIT
								|| state == PackageState.INSTALLING
								|| state == PackageState.UPDATE_DOWNLOADING
								|| state == PackageState.UPDATE_DOWNLOADING_PAUSED
								|| state == PackageState.UPDATE_WAIT
								|| state == PackageState.UPDATING)) {
							continue;
						}
						// A patch known to the application switches the task to type 2 with the
						// patch URL; otherwise the full apk at app.mDownloadUrl is queued as type
						// 0.
						Patch patch = application.getPatch(app.mPackageName);
						// task type 0 downloads the full apk, 2 downloads a patch
						if (patch == null)
							DownloadManager.getInstance(activity).downloadFile(0,
                                    app.mDownloadUrl, app.mName, app.mPackageName, app.mIconUrl,app.mVersionName);
						else
							DownloadManager.getInstance(activity).downloadFile(2,
                                    patch.mDownUrl, app.mName, app.mPackageName, app.mIconUrl, app.mVersionName);
                        publishProgress();
                    }
                    return null;
			

        }
				protected void onProgressUpdate(Void... updates) {
                    // Runs on the main thread and uses whatever adapter the field holds at that
                    // moment.
                    mAdapter.notifyDataSetChanged();
                }
				@Override
				protected void onPostExecute(Void result) {

                    // Clearing the field makes setData build a fresh NewUpdateAdapter from `data`,
                    // the originally supplied list rather than the snapshot; if the activity is
                    // gone by then, no adapter is created.
                    mAdapter =null;
                    setData(data);
				}
			}.execute();
        }else{
            // Taken here on the main thread, as in the fast path.
            final FragmentActivity activity = getActivity();
            // Same snapshot and loop as the fast path, without the accessibility check.
            final List<IItem> items = new ArrayList<IItem>(mData);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final MarketApplication application = (MarketApplication) activity.getApplication();
                    for (IItem item : items) {
                        App app = (App) item;
                        PackageState state = PackageInfos.getPackageState(activity, app.mPackageName);
                        if (state != null && (state == PackageState.INSTALL_DOWNLOADING
                                || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                                || state == PackageState.INSTALL_WAIT
                                || state == PackageState.INSTALLING
                                || state == PackageState.UPDATE_DOWNLOADING
                                || state == PackageState.UPDATE_DOWNLOADING_PAUSED
                                || state == PackageState.UPDATE_WAIT
                                || state == PackageState.UPDATING)) {
                            continue;
                        }
                        // Same choice between a full apk (type 0) and a patch (type 2) as above.
                        Patch patch = application.getPatch(app.mPackageName);
                        if (patch == null)
                            DownloadManager.getInstance(activity).downloadFile(0,
                                    app.mDownloadUrl, app.mName, app.mPackageName, app.mIconUrl,app.mVersionName);
                        else
                            DownloadManager.getInstance(activity).downloadFile(2,
                                    patch.mDownUrl, app.mName, app.mPackageName, app.mIconUrl, app.mVersionName);
                        publishProgress();
                    }
                    return null;


                }
                protected void onProgressUpdate(Void... updates) {
                    mAdapter.notifyDataSetChanged();
                }
                @Override
                protected void onPostExecute(Void result) {

                    // Rebuilds the list from `data` the same way as the fast path.
                    mAdapter =null;
                    setData(data);
                }
            }.execute();
        }
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.txt_auto_open:
			autoupdate.setVisibility(View.GONE);
			DatabaseHelper	h = new DatabaseHelper(getActivity());
			
			// Only counts are compared: if the auto-update table holds as many rows as there are
			// listed items, auto update is switched off and its service stopped; otherwise every
			// listed app's package and version code is added and the service started. Example: 5
			// rows and 5 items turn it off; 3 rows and 5 items add all 5 and turn it on.
			if(h.getAllAutoUpdate().size()==mData.size()){
				 Intent intent = new Intent(getActivity(), AutoUpdateService.class);
				 getActivity().stopService(intent);
				 getSettings().setAutoUpdate(false);
			}else {
					if (mData != null && mData.size() > 0) {
						for (int i = 0; i < mData.size(); i++) {
							DatabaseHelper helper = new DatabaseHelper(getActivity());
							helper.addToAutoUpdate(((App) mData.get(i)).mPackageName, ((App) mData.get(i)).mVersionCode);
	                    }
	                }
					Intent intent = new Intent(getActivity(), AutoUpdateService.class);
	            	getActivity().startService(intent);
	            	getSettings().setAutoUpdate(true);
				}
		        
		        if(mAdapter != null){
		        	mAdapter.notifyDataSetChanged();
		        }
		        // Storing true keeps the banner hidden on later views via the check in setupViews.
		        Utils.getInstance(getActivity()).save("autoupdate", true);

            break;

		case R.id.img_auto_close:
			autoupdate.setVisibility(View.GONE);
			// Closing the banner stores the same preference without changing any auto update
			// setting.
			Utils.getInstance(getActivity()).save("autoupdate", true);

        break;
		}
		
	}

	// True when accessibility is on and the app's accessibility service is among the enabled ones
	private boolean isAccessibilitySettingsOn(Context mContext) {
	    // Stays 0 when the setting is missing, which is treated as accessibility being off.
	    int accessibilityEnabled = 0;
	    final String service = "com.android.apktouch/com.android.apktouch.ui.util.LiquAccessibilityService";
	    try {
	        accessibilityEnabled = Settings.Secure.getInt(
	                mContext.getApplicationContext().getContentResolver(),
	                Settings.Secure.ACCESSIBILITY_ENABLED);
	    } catch (Settings.SettingNotFoundException e) { }
	    // The enabled-services setting is a colon-separated list of component names; each is
	    // compared case-insensitively with the app's own service component.
	    TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

	    if (accessibilityEnabled >= 1) {
	        String settingValue = Settings.Secure.getString(
	                mContext.getApplicationContext().getContentResolver(),
	                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	        if (settingValue != null) {
	            mStringColonSplitter.setString(settingValue);
	            while (mStringColonSplitter.hasNext()) {
	                String accessibilityService = mStringColonSplitter.next();
	                if (accessibilityService.equalsIgnoreCase(service)) {
	                    return true;
	                }
	            }
	        }
	    } 
	    return false;
	}

	@Override
	public void DealItem(Serializable item, int type, String argumentType) {
		App topApp = (App) item;
		Log.e("progress", "misStart = 444444     "+ topApp.mName);
		topApp.setTop(ON_TOP);
		topApp.setTime(System.currentTimeMillis());
		List<IItem> lists = new ArrayList<IItem>();
		for (IItem iItem : mData) {
			App app = (App)iItem;
        	if(topApp.mPackageName.equals(app.mPackageName)&&topApp.mId==app.mId){
        		lists.add(topApp);
        	}else{
        		lists.add(app);
        		app.setTop(CANCEL_TOP);
        	}
		}
		// Sorting uses App's own comparison and runs after the flags and time are set, so it sees
		// the new values.
		Collections.sort(lists);
		mData.clear();
		mData.addAll(lists);
		refresh();
		// Shares the mData reference, so later clears and refills by setData are visible through
		// Helper.updateList as well.
		Helper.updateList = mData;
	}
}
