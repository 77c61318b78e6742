/*
 * Shows a full-screen prompt over an activity that either installs an already downloaded update
 * APK or starts downloading it. Callers use the two-argument constructor and then call
 * setAttribute and initView before showing the popup, because onClick and updateBtn depend on the
 * views that initView looks up. While a download runs, the confirm button is disabled, and
 * setClick re-enables it when UpdateManager calls back. The APK name is built as app_name +
 * mVersionCode + ".apk", and installApk and both deleteApkFiles methods rely on that naming.
 */
package com.android.apktouch.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.liqu.market.model.Update;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.MarketConstants;
import com.android.apktouch.R;
import com.android.apktouch.listener.SetClickable;
import com.android.apktouch.manager.MyActivityManager;
import com.android.apktouch.ui.util.Helper;
import com.android.apktouch.ui.util.UpdateManager;
import com.android.apktouch.util.FileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpdatePopwindow extends PopupWindow implements OnClickListener,SetClickable{
	private View vPopWindow;
	private Activity activity;
	private TextView tv_tips,btnConfirm,btnCancel,content,tvpg;
	
	private LinearLayout linearLayout;
	private Update updateInfo;
	private ProgressBar pb;
	private UpdateManager manager;
	
	
	/**
	 * Only the two-argument constructor sets the activity, the update and the inflated content
	 * view that the other methods need.
	 */
	public UpdatePopwindow (Context context){
		super(context);
	}
	public UpdatePopwindow(Activity activity,Update update){
		super(activity);

		this.activity = activity;
		this.updateInfo = update;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		vPopWindow = inflater.inflate(R.layout.pop_update, null,true);
	}
	
	public void setAttribute(){
		this.setContentView(vPopWindow);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		// An alpha of 1 leaves the host activity window fully opaque.
		backgroundAlpha(1f);	
	}
	public void initView(){

		this.content 	= (TextView) vPopWindow.findViewById(R.id.tv_content);
		this.tvpg 		= (TextView) vPopWindow.findViewById(R.id.tv_pg);
		this.tv_tips = (TextView) vPopWindow.findViewById(R.id.tv_tips);
		this.btnConfirm = (TextView)vPopWindow.findViewById(R.id.txt_confirm);
		this.btnCancel = (TextView)vPopWindow.findViewById(R.id.txt_cancel);
		this.pb 		= (ProgressBar) vPopWindow.findViewById(R.id.pg);
		this.linearLayout = (LinearLayout) vPopWindow.findViewById(R.id.linear_update_out);
		
		tv_tips.setText(Html.fromHtml(activity.getString(R.string.update_tip_con)));
		
		tv_tips.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// During a forced update the outer area gets no click listener, so tapping outside does
		// not close the prompt.
		if(!updateInfo.mForceUpdate){
			linearLayout.setOnClickListener(this);
		}
		// The update message is HTML; it is converted to plain text and trimmed before it is
		// shown.
		content.setText(Html.fromHtml(updateInfo.mMessage).toString().trim());
	}
	public void backgroundAlpha(float bgAlpha)
	{
	    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
	    // This alpha applies to the whole activity window, not only to the popup.
	    lp.alpha = bgAlpha; 
	    activity.getWindow().setAttributes(lp);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.linear_update_out:
			dismiss();
			break;
		case R.id.tv_tips://点击下载
			// If a download manager already exists, it is told setIntercept(true) before updateBtn
			// runs, and updateBtn may replace that manager.
			if(manager != null)
				this.manager.setIntercept(true);
			updateBtn(); //下载
			break;
			
		case R.id.txt_confirm://确定
			updateBtn();//下载
			break;
			
		case R.id.txt_cancel:
			// Cancelling a forced update ends the whole process, so the app cannot go on with the
			// old version.
			if (updateInfo.mForceUpdate) {
				System.exit(0);
			}else{
				if(manager	 != null)
					manager.setIntercept(true);
				dismiss();
			}
			break;
			
		case R.id.linear_update_out_down:
			dismiss();
			break;
		}
	}
	/**
	 * A Handler with no arguments is bound to the looper of the thread that builds this popup, so
	 * message 1 re-enables the confirm button on that thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				btnConfirm.setClickable(true);
			}
		}
	};
	private void timerTask(){
		// This is a daemon timer that fires once after 2000 ms and posts message 1 to the handler
		// instead of touching views from the timer thread.
		Timer timer = new Timer(true);//启动定时
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}, 2000);
	}
	/**更新按钮，可下载，可安装*/
	private void updateBtn(){
		// If the file exists and can be installed, the popup closes and installation starts. If
		// the file exists but cannot be installed, this version's .apk is deleted and an
		// install-error broadcast is sent. Otherwise a new UpdateManager starts a download, and
		// confirm stays disabled until setClick is called.
		if(com.android.apktouch.util.Utils.getInstance(activity).hasApkFile(activity.getString(R.string.app_name)+updateInfo.mVersionCode+".apk")){
			if(com.android.apktouch.util.Utils.getInstance(activity).isApkCanInstall(activity, activity.getString(R.string.app_name)+updateInfo.mVersionCode+".apk")){
				if(manager != null)
					this.manager.setIntercept(true);
				dismiss();
				installApk();
			}else{
				deleteApkFiles(".apk");
				if(manager != null)
					manager.setIntercept(true);
				dismiss();
				Helper.sendInstallApkError(LocalBroadcastManager.getInstance(activity));
			}
		}else{
			manager = new UpdateManager(activity, pb, tvpg, updateInfo,this);
			manager.setOnClick(this);//设置回调
			manager.downloadApk();
			btnConfirm.setClickable(false);
		}
	}
	private void installApk() {
		// The same name pattern as in updateBtn, placed under MarketConstants.PATH_ROOT.
		File updatefile = new File(MarketConstants.PATH_ROOT + "/" + activity.getString(R.string.app_name) + updateInfo.mVersionCode +".apk");
		if (updatefile.exists()) {
			Activity currentActivity = MyActivityManager.getInstance()
					.getCurrentActivity();
			if (currentActivity != null) {
				FileUtils.install(currentActivity, updatefile);
			}
			// After the install is launched, other .apk files in PATH_ROOT are removed, and so is
			// this version's partial .apk.temp file.
			deleteApkFiles(MarketConstants.PATH_ROOT, ".apk");
			deleteApkFiles(".apk.temp");
		}
	}
	/** 删除除掉当前版本的其他安装包 */
	private void deleteApkFiles(String filePath, String suffix) {
		File file = new File(filePath);
		File[] files = file.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null)
			return;
		for (File subfile : files) {
			// The match uses contains, so for app name "App" and version 12 the file "App123.apk"
			// is kept too.
			if (subfile.isFile()
					&& subfile.getName().endsWith(suffix)
					&& !subfile.getName().contains(activity.getString(R.string.app_name) + updateInfo.mVersionCode))
				subfile.delete();
		}
	}
	/**删除当前版本以suffix结尾的文件*/
	private void deleteApkFiles(String suffix){

		File file = new File(MarketConstants.PATH_ROOT+"/"+activity.getString(R.string.app_name)+updateInfo.mVersionCode+suffix);
		if(!file.exists()){
			return;
		}
		file.delete();
	}
	
	@Override
	public void setClick(boolean clickable) {
		// UpdateManager calls this back through the SetClickable it was given; the confirm button
		// is made clickable whatever flag is passed.
		if(btnConfirm != null)
			btnConfirm.setClickable(true);
	}
}
