/*
 * Keeps one app's download button and text progress bar in step with that app's package and
 * download state. setupButtonStatus reloads the PackageInfos record for mApp's package and picks
 * which view shows, with what text, style and command tag. A click reads that tag and sends it
 * through handleCommand, which starts, pauses, resumes or cancels a download, installs, or
 * launches. While a download is active, updateProgress reads the byte counts from the download row
 * and watches that row with a DownloadProgressObserver, whose changes return through
 * mDownloadHandler to updateProgress. Until setupButtonStatus has run, neither view carries a tag,
 * so clicks do nothing.
 */
package com.android.apktouch.ui.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqu.market.model.App;
import android.liqu.market.model.Patch;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.provider.PackageState;
import com.android.apktouch.ui.dialog.DataPackageDialog;
import com.android.apktouch.ui.view.TextProgressBar;
import com.android.apktouch.util.GlobalUtil;

import java.io.File;

@SuppressLint("HandlerLeak")
public final class ProgressTextDownloadHelper {
	
    /**
     * updateProgress reads these columns by position (0 id, 1 current bytes, 2 total bytes), so
     * reordering this array changes what it reads.
     */
    private static final String[] DOWNLOAD_PROJECTION = new String[] {
		"_id", "current_bytes", "total_bytes",
	};
    
    private static final int MSG_DOWNLOAD_PROGRESS = 1;
    private static final int MSG_REFRESH = 2;
    
    private Context mContext;
    private App mApp;
    private PackageInfos mPackageInfos;
    private OnDownloadButtonClickListener mClickListener;
    private ContentResolver mContentResolver;
    private DownloadProgressObserver mDownloadObserver;
    private TextProgressBar mTextProgressBar;
    private Button mDownloadButton;

    /**
     * Uses the looper of the thread that builds the helper, so observer changes and MSG_REFRESH
     * run updateProgress and setupButtonStatus on that thread and not on the caller's.
     */
    private Handler mDownloadHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MSG_DOWNLOAD_PROGRESS:
    			updateProgress();
    			break;
    		case MSG_REFRESH:
    			setupButtonStatus();
    			break;
    		default:
    			break;
    		}
    	};
    };
    
    public interface OnDownloadButtonClickListener{
    	void onClick(int command);
    }
    /**
     * 点击下载按钮事件
     */
    protected View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The tag is the Integer command that setupButtonStatus stored on the view; a view
        	// left without a tag (for example, while installing) ignores clicks.
        	Integer command = (Integer) v.getTag();
        	if(command == null)
        		return;
        	
			handleCommand(v.getContext(), command, mApp, true, true);
        }
        
        // mClickListener hears every command first, before any action and even for commands this
        // method does not handle.
        private void handleCommand(final Context context, int command, final App app, final boolean checkDataPackage, boolean allowIncrementalUpgrade){
        	if(mClickListener!=null){
        		mClickListener.onClick(command);
        	}
        	
        	// download types: 0 = apk, 1 = data package, 2 = incremental upgrade patch
        	if(command == UIConstants.CMD_DOWNLOAD_START || command == UIConstants.CMD_UPDATE){
        		//如果有下载包，则弹出下载对话框
    			if(checkDataPackage && app.mDataPackageList!=null && app.mDataPackageList.size()>0){
    				// In the dialog, which == 0 means the main apk and which - 1 indexes
    				// mDataPackageList, so which = 2 downloads mDataPackageList.get(1).
    				DataPackageDialog dialog = new DataPackageDialog(mContext);
    				dialog.setApp(app);
    				dialog.setDataPackageList(app.mDataPackageList);
    				dialog.setPositiveButton(new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// The bar switches to cancel before the download is queued, so the
    						// user gets feedback at once; the download listener's onDownload later
    						// rebuilds the views through setupButtonStatus.
    						mDownloadButton.setVisibility(View.GONE);
    	                	mTextProgressBar.setVisibility(View.VISIBLE);
    	                	mTextProgressBar.setText(R.string.btn_cancel);
    	                	
    	                	if(which==0){
    	                		downloadFile(mContext, 0, app.mDownloadUrl, app.mSize, app.mPackageName, app.mName, app.mIconUrl, app.mVersionName);
    	                	}else{
    	                		App.DataPackage data = app.mDataPackageList.get(which-1);
    	                		downloadFile(mContext, 1, data.mDownloadUrl, data.mSize, app.mPackageName, app.mName, app.mIconUrl, app.mVersionName);
    	                	}
    						
    					}
    				});
    				dialog.show();
    			}else if(allowIncrementalUpgrade && command==UIConstants.CMD_UPDATE && Helper.getPatch(mContext, app.mPackageName)!=null){
    				mDownloadButton.setVisibility(View.GONE);
		        	mTextProgressBar.setVisibility(View.VISIBLE);
			    	mTextProgressBar.setText(R.string.btn_cancel);
	    			Patch patch = Helper.getPatch(mContext, app.mPackageName);
			    	downloadFile(mContext, 2, patch.mDownUrl, patch.mSize, app.mPackageName, app.mName, app.mIconUrl, app.mVersionName);
    			}else{
    				mDownloadButton.setVisibility(View.GONE);
		        	mTextProgressBar.setVisibility(View.VISIBLE);
			    	mTextProgressBar.setText(R.string.btn_cancel);
			    	downloadFile(mContext, 0, app.mDownloadUrl, app.mSize, app.mPackageName, app.mName, app.mIconUrl, app.mVersionName);
    			}
                
            } else if (command == UIConstants.CMD_DOWNLOAD_PAUSE) {
                // Pause, resume and cancel act only when a PackageInfos record is held. The
                // refresh is posted as a message, so setupButtonStatus runs after this click
                // handler returns.
                if (mPackageInfos != null) {
                	mPackageInfos.pauseDownload(context);
                	mDownloadHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (command == UIConstants.CMD_DOWNLOAD_CONTINUE) {
                if (mPackageInfos != null) {
                	mPackageInfos.resumeDownload(context);
                	mDownloadHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (command == UIConstants.CMD_DOWNLOAD_CANCEL) {
                if (mPackageInfos != null) {
                    mPackageInfos.deleteDownload(context);
                    mDownloadHandler.sendEmptyMessage(MSG_REFRESH);
                }
            }else if (command == UIConstants.CMD_INSTALL) { 
                // Install reads a fresh record from the provider and does not use mPackageInfos.
                PackageInfos packageInfo = PackageInfos.getPackageInfo(context.getContentResolver(), app.mPackageName);
                if (packageInfo != null) {
                	GlobalUtil.startAppInstall(context, packageInfo);
                }
            }else if (command == UIConstants.CMD_LAUNCH) {
                GlobalUtil.launchApp(context, app.mPackageName, app.mName);
            }
        }
        
        private void downloadFile(Context context, int type, String downloadUrl, long size, String packageName, String appName, String iconUrl, String versionName){
        	// Callbacks are attached only when the package matches mApp's package; otherwise a
        	// null listener is passed and these views are not refreshed by this download.
        	Helper.downloadFile(context, type, downloadUrl, packageName, appName, size, iconUrl, versionName, packageName.equals(mApp.mPackageName) ? new Helper.OnDownloadFileListener() {
				@Override
				public void onDownload(long id, int type) {
					setupButtonStatus();
				}

				@Override
				public void onCancel(int type) {
					setupButtonStatus();
				}
			} : null);
        }
    };
    
    /**
     * Both views share one click listener, so the command comes from the tag on whichever view was
     * tapped.
     */
    public ProgressTextDownloadHelper(Context context, App app, TextProgressBar textProgressBar, Button downloadButton, OnDownloadButtonClickListener clickListener){
    	mContext = context;
    	mApp = app;
    	mClickListener = clickListener;
        mContentResolver = mContext.getContentResolver();
    	
        mTextProgressBar = textProgressBar;
        mTextProgressBar.setOnClickListener(mOnDownloadClickListener);
        
        mDownloadButton = downloadButton;
        mDownloadButton.setOnClickListener(mOnDownloadClickListener);
    }
    
    public void setPackageInfos(PackageInfos packageInfos){
    	mPackageInfos = packageInfos;
    }
    
    /**
     * Removes any observer first, so afterwards an observer exists only if updateProgress, called
     * below in the downloading states, sets one up again. mPackageInfos is always reloaded here
     * and replaces anything passed to setPackageInfos.
     */
    public void setupButtonStatus(){
		if(mDownloadObserver!=null){
    		mDownloadObserver.unregister();
    		mDownloadObserver = null;
    	}
    	
    	mPackageInfos = PackageInfos.getPackageInfo(mContext.getContentResolver(), mApp.mPackageName);
    	if(mPackageInfos!=null){
    		LQLog.logE(mApp.mPackageName + "[" + mPackageInfos.getDownloadState(mContext) + "," + mPackageInfos.getState()+"]");
    	}
    	
		// A missing record or state becomes UNKNOW, which falls through to the installed-version
		// check further down.
		PackageState state = mPackageInfos!=null ? mPackageInfos.getState():null;
    	if(state==null)
    		state = PackageState.UNKNOW;
    	
    	// Defaults are a visible, enabled bar with no tag; each branch below overrides only what
    	// it needs.
    	mDownloadButton.setVisibility(View.GONE);
    	mTextProgressBar.setVisibility(View.VISIBLE);
    	mTextProgressBar.setTag(null);
    	mTextProgressBar.setEnabled(true);
    	
    	LQLog.logE("安装包状态：" + state);
    	
    	if(state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING ||
    			state == PackageState.INSTALL_DOWNLOADING_PAUSED || state == PackageState.UPDATE_DOWNLOADING_PAUSED){
    		// Progress and observer are set up only when the record has a download uri to query.
    		if(mPackageInfos.getDownloadUri()!=null){
    			mTextProgressBar.setText(R.string.btn_cancel);
    			updateProgress();
    		}else{
    			mTextProgressBar.setText(R.string.btn_cancel);
			}

			if(state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING ||
	    			state == PackageState.INSTALL_DOWNLOADING_PAUSED || state == PackageState.UPDATE_DOWNLOADING_PAUSED){
				mTextProgressBar.setText(R.string.btn_cancel);
				// Running and paused downloads alike map a tap on the bar to cancel.
				mTextProgressBar.setTag(UIConstants.CMD_DOWNLOAD_CANCEL);
			}
		}else{
			// Outside the downloading states the bar shows no progress left over from an earlier
			// download.
			mTextProgressBar.setProgress(0);
			// A waiting state whose downloaded file is missing is downgraded to UNKNOW and its
			// record deleted, so the views fall back to download, update or launch.
			if(state == PackageState.UPDATE_WAIT || state == PackageState.INSTALL_WAIT){
				File file = mPackageInfos.getDownloadedFile(mContentResolver);
    			if(file==null || !file.exists()){
    				state = PackageState.UNKNOW;
    				mPackageInfos.deletePackageInfo(mContentResolver, false);
    			}
    		}

			if(state==PackageState.UPDATE_WAIT || state==PackageState.INSTALL_WAIT){
				mDownloadButton.setVisibility(View.VISIBLE);
    			mTextProgressBar.setVisibility(View.GONE);
    			mDownloadButton.setText(R.string.btn_install);
    			mDownloadButton.setTag(UIConstants.CMD_INSTALL);
    			changeButtonStyleToNormal(mDownloadButton);
			}else if(state==PackageState.INSTALLING || state==PackageState.UPDATING){
				mTextProgressBar.setText(R.string.btn_installing);
				mTextProgressBar.setEnabled(false);
			}else if(state==PackageState.UNINSTALLING){
				mTextProgressBar.setText(R.string.btn_uninstalling);
				mTextProgressBar.setEnabled(false);
			}else{
				// A version code above 0 counts as installed. For example, installed 10 and
				// mApp.mVersionCode 12 gives the update button tagged CMD_UPDATE.
				int versionCode = ApkUtil.getVersionCode(mContext, mApp.mPackageName);
				if(versionCode > 0){
					if(mApp.mVersionCode > versionCode ){
						Patch patch = Helper.getPatch(mContext, mApp.mPackageName);
						if(patch==null){
							mDownloadButton.setText(R.string.btn_update);
						}else{
							mDownloadButton.setText(R.string.btn_update);
						}
						mDownloadButton.setVisibility(View.VISIBLE);
						mDownloadButton.setTag(UIConstants.CMD_UPDATE);
                		changeButtonStyleToImport(mDownloadButton);
                		mTextProgressBar.setVisibility(View.GONE);
					}else{
						// For the MarketConstants.PACKAGE_NAME package the bar shows installed
						// with no tag, so tapping it does nothing.
						if( StringUtil.equals(mApp.mPackageName, MarketConstants.PACKAGE_NAME) ){
							mTextProgressBar.setText(R.string.btn_installed);
						}else if(mApp.mDataPackageList!=null && mApp.mDataPackageList.size()>0){
	                    	// The first data package whose mUnzipPath exists under external
	                    	// storage ends the search. If one is found, tapping the bar launches
	                    	// the app; if none is found, the button offers CMD_DOWNLOAD_START,
	                    	// which opens DataPackageDialog in handleCommand.
	                    	boolean hasDownloadedDataPackage = false;
	                    	for(App.DataPackage data : mApp.mDataPackageList){
	                    		if(StringUtil.isNotEmpty(data.mUnzipPath)){
	                    			File unzipFile = new File(Environment.getExternalStorageDirectory(), data.mUnzipPath);
	                    			if(unzipFile.exists()){
	                    				hasDownloadedDataPackage = true;
	                    				break;
	                    			}
	                    		}
	                    	}
	                    	
	    					if(hasDownloadedDataPackage){
	    						mTextProgressBar.setText(R.string.btn_launch);
		                		mTextProgressBar.setTag(UIConstants.CMD_LAUNCH);
		                	}else{
		                		mDownloadButton.setVisibility(View.VISIBLE);
		                		mTextProgressBar.setVisibility(View.GONE);
		                		mDownloadButton.setText(R.string.btn_download_data);
		                		mDownloadButton.setTag(UIConstants.CMD_DOWNLOAD_START);
		                		changeButtonStyleToNormal(mDownloadButton);	                    		
		                	}
	                    }else{
	                    	mDownloadButton.setVisibility(View.VISIBLE);
		                	mTextProgressBar.setVisibility(View.GONE);
		                	mDownloadButton.setText(R.string.btn_launch);
	                		mDownloadButton.setTag(UIConstants.CMD_LAUNCH);
	                		changeButtonStyleToLaunch(mDownloadButton);
	                    }
					}
				}else{
					// A version code of 0 or below is treated as not installed.
					mDownloadButton.setVisibility(View.VISIBLE);
                	mTextProgressBar.setVisibility(View.GONE);
                	mDownloadButton.setText(R.string.btn_download);
                	mDownloadButton.setTag(UIConstants.CMD_DOWNLOAD_START);
                	changeButtonStyleToNormal(mDownloadButton);
				}
		    }
    	}
    }
    
    private void changeButtonStyleToCancel(Button button){
    	button.setBackgroundResource(R.drawable.list_btn_cancel);
    	button.setTextColor(mContext.getResources().getColor(R.color.list_btn_cancel_text));
    }
    
    /**
     * Each style helper sets the background drawable and the text color as a pair.
     */
    private void changeButtonStyleToNormal(Button button){
    	button.setBackgroundResource(R.drawable.list_btn_normal);
    	button.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
    }
    
    private void changeButtonStyleToImport(Button button){
    	button.setBackgroundResource(R.drawable.list_btn_import);
    	button.setTextColor(mContext.getResources().getColor(R.color.colorImport));
    }
    
    private void changeButtonStyleToUpdatePatch(Button button){
    	button.setBackgroundResource(R.drawable.list_btn_update_patch);
    	button.setTextColor(mContext.getResources().getColor(R.color.list_btn_import_text));
    }
    
    private void changeButtonStyleToLaunch(Button button){
    	button.setBackgroundResource(R.drawable.list_btn_launch);
    	button.setTextColor(mContext.getResources().getColor(R.color.colorLaunch));
    }
    
    /**
     * Clears the listener on the progress bar only; the download button keeps its listener.
     */
    public void release(){
    	if(mDownloadObserver!=null){
    		mDownloadObserver.unregister();
    		mDownloadObserver = null;
    	}
    	
    	mTextProgressBar.setOnClickListener(null);
    }
    
    /**
     * In the four downloading states, reads the first row of the download uri and turns its bytes
     * into a percentage. For example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25. A total of 0
     * or less leaves 0. Multiplying in long before dividing keeps small ratios from truncating to
     * 0.
     */
    private void updateProgress(){
    	PackageInfos packageInfo = mPackageInfos;
    	final TextProgressBar itemView = mTextProgressBar;
    	if (itemView == null) {
            return;
        }
    	
    	PackageState state = packageInfo==null ? PackageState.UNKNOW : packageInfo.getState();
    	
    	int downloadId = -1;
    	switch(state){
    	case INSTALL_DOWNLOADING:
    	case UPDATE_DOWNLOADING:
    	case INSTALL_DOWNLOADING_PAUSED:
    	case UPDATE_DOWNLOADING_PAUSED:
	    	// packageInfo is non-null here, because a null record was mapped to UNKNOW above.
	    	Cursor cursor = mContext.getContentResolver().query(packageInfo.getDownloadUri(), DOWNLOAD_PROJECTION, null, null, null);
			if (cursor != null) {
	            if (cursor.moveToFirst()) {
            		downloadId = cursor.getInt(0);
	            	long current = cursor.getLong(1);
	                long total = cursor.getLong(2);
	                int progress = 0;
	                if(total>0){
	                	progress = (int)(current * 100 / total);
	                }
	
	                itemView.setProgress(progress);
	                itemView.setText(R.string.btn_cancel);
	            }
	            cursor.close();
	        }
    		break;
    	}
		
		// An observer is created when none exists and a row id was read; an existing observer on a
		// different uri is unregistered and replaced.
		Uri downloadUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId);
    	if(mDownloadObserver == null && downloadId >= 0){
    		mDownloadObserver = new DownloadProgressObserver(mContext, mDownloadHandler, downloadUri);
    		mDownloadObserver.register();
    	}else if(mDownloadObserver!=null && !mDownloadObserver.mDownloadUri.equals(downloadUri)){
    		mDownloadObserver.unregister();
    		mDownloadObserver = null;
    		mDownloadObserver = new DownloadProgressObserver(mContext, mDownloadHandler, downloadUri);
    		mDownloadObserver.register();
    	}
    }
    
    /**
     * Registers the existing observer again without creating a new one; register itself skips a
     * second registration.
     */
    public void registerDownloadObserver(){
    	if(mDownloadObserver!=null){
    		mDownloadObserver.register();
    	}
    }
    
    /**
     * Also drops the observer, so only a later updateProgress, reached through setupButtonStatus,
     * builds a new one.
     */
    public void unregisterDownloadObserver(){
    	if(mDownloadObserver!=null){
    		mDownloadObserver.unregister();
    		mDownloadObserver = null;
    	}
    }
    
    /**
     * 下载进度监听监听。
     */
    private static class DownloadProgressObserver extends ContentObserver {

        private final Context mContext;
        private final Handler mHandler;
        private final Uri mDownloadUri;
        /**
         * Set by register and cleared by unregister; while it is true, register only logs.
         */
        private boolean mHasRegister;

        public DownloadProgressObserver(Context context, Handler handler, Uri downloadUri) {
            // This handler belongs to the constructing thread's looper; onChange only forwards a
            // message to mHandler.
            super(new Handler());
            mContext = context;
            mHandler = handler;
            mDownloadUri = downloadUri;
        }

        private void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
            mHasRegister = false;
            LQLog.logD("unregister download uri " + mDownloadUri + " progress observer.");
        }

        private void register() {
            if (mHasRegister) {
                LQLog.logD("download uri " + mDownloadUri + " has register progress observer.");
            } else {
                // The true flag also reports changes to uris below mDownloadUri.
                mContext.getContentResolver().registerContentObserver(mDownloadUri, true, this);
                mHasRegister = true;
                LQLog.logD("register download uri " + mDownloadUri + " progress observer.");
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
            }
        }
    }
}
