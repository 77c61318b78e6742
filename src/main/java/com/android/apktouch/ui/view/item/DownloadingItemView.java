/*
 * Shows a row for an active or stopped download: icon, title, bytes done over total, a percent
 * bar, and one operate button whose action depends on the download status. setData stores the
 * download id and failure reason, and setButton tags the operate button with a command. The click
 * listener looks up an optional PackageInfos record for the download's content URI. Pause, resume
 * and restart go through that record when it exists and through DownloadManager otherwise. Cancel,
 * from either button, is sent as a local broadcast carrying the download id.
 */
package com.android.apktouch.ui.view.item;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.liqucn.util.FileUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.liqucn.util.ViewUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.apktouch.R;
import com.android.apktouch.Settings;
import com.android.apktouch.cache.ImageCache;
import com.android.apktouch.download.DownloadManager;
import com.android.apktouch.download.Downloads;
import com.android.apktouch.provider.PackageInfos;
import com.android.apktouch.ui.util.UIConstants;
import com.android.apktouch.util.GlobalUtil;

public class DownloadingItemView extends BaseManageItemView {

	private TextView mProgressTextView;
	private ProgressBar mProgressBar;
	private Button mOperateButton;

	private Button mRemoveButton;
	private TextView mHeaderTextView;

	private long mDownloadId;
	private int mReason;

	private DownloadManager mDownloadManager;

	/**
	 * The listener and manager are assigned before setupViews, and field initializers have already
	 * run after super(context), so both click listeners exist when they are attached.
	 */
	public DownloadingItemView(Context context,
			ImageCache.OnIconLoadCompleteListener listener) {
		super(context);
		mIconListener = listener;

		mDownloadManager = DownloadManager.getInstance(context);
		setupViews();
	}

	private ImageCache.OnIconLoadCompleteListener mIconListener;

	@Override
	protected void setupViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.downloading_item,
				this);
		super.setupViews();
		mHeaderTextView = (TextView) this.findViewById(R.id.download_header);
		mProgressTextView = (TextView) this.findViewById(R.id.progress_text);
		mProgressBar = (ProgressBar) this.findViewById(R.id.download_progressbar);

		mOperateButton = (Button) this.findViewById(R.id.operation_button);
		mOperateButton.setOnClickListener(mOnClickListener);
		mRemoveButton = (Button) this.findViewById(R.id.remove_button);
		// The delete button gets its own listener, which sends the cancel broadcast without
		// reading any tag.
		mRemoveButton.setText(R.string.btn_delete);

		mRemoveButton.setOnClickListener(mOnDeleteClickListener);

	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Until setButton has tagged the button, clicks are ignored.
			Integer type = (Integer) v.getTag();
			if (type == null) {
				return;
			}
			// The record is looked up on every click, by appending mDownloadId to
			// Downloads.CONTENT_URI, so it reflects the current provider state.
			PackageInfos packageInfo = PackageInfos.getPackageInfoByDownload(
					getContext().getContentResolver(),
					ContentUris.withAppendedId(Downloads.CONTENT_URI,
							mDownloadId));

			if (type.intValue() == UIConstants.CMD_DOWNLOAD_CONTINUE) {

				// When the setting asks for sdcard storage and no external media is mounted, the
				// user is warned but the resume is still attempted. The early return skips the
				// network check.
				if (StringUtil.equals(Settings.getInstance(getContext())
						.getDownloadPath(), "sdcard")
						&& !GlobalUtil.isExternalMediaMounted()) {
					// 设置为sd卡下载,但是无sdcard
					GlobalUtil.shortToast(getContext(),
							R.string.toast_download_no_sdcard);
					resumeDownload(mDownloadId, packageInfo);
					return;
				}
				// A missing network only triggers a toast; the resume is still requested.
				if (!NetworkUtil.isNetworkAvailable(getContext())) {
					// sd卡下载或内存下载网络不可用
					GlobalUtil.shortToast(getContext(),
							R.string.toast_download_no_network);
				}
				resumeDownload(mDownloadId, packageInfo);
			} else if (type.intValue() == UIConstants.CMD_DOWNLOAD_PAUSE) {

				pauseDownload(mDownloadId, packageInfo);
			} else if (type.intValue() == UIConstants.CMD_DOWNLOAD_RESTART) {
				handleRestartDownload(mDownloadId, packageInfo);
			} else if (type.intValue() == UIConstants.CMD_DOWNLOAD_CANCEL) {
				Intent broadcast = new Intent("liqu.intent.action.DOWNLOAD_CANCEL");
				broadcast.putExtra("extra_id",
						mDownloadId);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
			}

		}

		// Resumes through the stored package record if one matched the download, otherwise
		// directly through the shared DownloadManager; pauseDownload and restartDownload below
		// choose the same way.
		private void resumeDownload(long id, PackageInfos downloadInfo) {
			if (downloadInfo == null) {
				mDownloadManager.resumeDownload(id);
			} else {
				downloadInfo.resumeDownload(getContext(), id);
			}
		}

		private void pauseDownload(long id, PackageInfos downloadInfo) {
			if (downloadInfo == null) {
				mDownloadManager.pauseDownload(id);
			} else {
				downloadInfo.pauseDownload(getContext(), id);
			}
		}

		private void restartDownload(long id, PackageInfos downloadInfo) {
			// A stored reason of 1006 is treated as resumable, so the download continues instead
			// of starting over.
			if (mReason == 1006) {
				resumeDownload(id, downloadInfo);
			} else {
				// A failure to restart is only logged; the button and row stay as they were until
				// the next setData.
				try {
					if (downloadInfo == null) {
						mDownloadManager.restartDownload(id);
					} else {
						downloadInfo.restartDownload(getContext(), id);
					}
				} catch (Exception e) {
					LQLog.logE(e.toString(), e);
				}
			}
		}

		private void handleRestartDownload(long id, PackageInfos downloadInfo) {

			// Same storage and network warnings as the continue branch, followed by a restart
			// whatever the outcome of those checks.
			if (StringUtil.equals(Settings.getInstance(getContext())
					.getDownloadPath(), "sdcard")
					&& !GlobalUtil.isExternalMediaMounted()) {
				// 设置为sd卡下载,但是无sdcard
				GlobalUtil.shortToast(getContext(),
						R.string.toast_download_no_sdcard);
				restartDownload(id, downloadInfo);
				return;
			}
			if (!NetworkUtil.isNetworkAvailable(getContext())) {
				// sd卡下载或内存下载网络不可用
				GlobalUtil.shortToast(getContext(),
						R.string.toast_download_no_network);
			}
			restartDownload(id, downloadInfo);

		}
	};

	private OnClickListener mOnDeleteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent broadcast = new Intent("liqu.intent.action.DOWNLOAD_CANCEL");
			broadcast.putExtra("extra_id", mDownloadId);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
		}
	};

	/**
	 * 下载数据
	 * 
	 * @param downloadId
	 *            下载ID
	 * @param title
	 *            名称
	 * @param iconUrl
	 *            图标地址
	 * @param defaultIcon
	 *            默认图标
	 * @param downloadTotal
	 *            总大小
	 * @param downloadCurrent
	 *            已下载
	 * @param downloadStatus
	 *            下载状态
	 * @param downloadReason
	 *            加入队列,下载失败的失败原因代号
	 */
	public void setData(int itemId, long downloadId, String title,
			String iconUrl, Drawable defaultIcon, long downloadTotal,
			long downloadCurrent, int downloadStatus, int downloadReason,
			boolean isfirst, String download_header) {
		// The id and reason are kept because later clicks act on them, long after this call
		// returns.
		mDownloadId = downloadId;
		mReason = downloadReason;
		// ImageCache.get may return null while loading; the listener is passed so the finished
		// load can be reported, and the default icon fills in meanwhile.
		Drawable icon = ImageCache.get(this.getContext(), iconUrl, mIconListener);
		if (icon == null) {
			icon = defaultIcon;
		}
		mIconImageView.setImageDrawable(icon);
		mTitleTextView.setText(title);

		mSizeTextView.setText(FileUtil.formatFileSize(downloadCurrent) + "/"
				+ FileUtil.formatFileSize(downloadTotal));

		int nProgress = 0;
		// A total of zero or less, e.g. an unknown size, shows 0% and avoids dividing by zero.
		if (downloadTotal <= 0) {
			nProgress = 0;
		} else {
			// The multiplication is done in long before the cast; e.g. current 512 and total 2048
			// give 51200 / 2048 = 25%.
			nProgress = (int) (downloadCurrent * 100 / downloadTotal);
		}
		mProgressBar.setProgress(nProgress);
		mProgressTextView.setText(nProgress + "%");

		setButton(downloadStatus);

		if (isfirst) {
			ViewUtil.setViewVisibility(mHeaderTextView, View.VISIBLE);
			mHeaderTextView.setText(download_header);
		} else {
			ViewUtil.setViewVisibility(mHeaderTextView, View.GONE);
		}

	}

	/**
	 * 设置按钮:暂停、重试、继续、删除
	 * 
	 * @param downloadStatus
	 *            下载状态
	 */
	private void setButton(int downloadStatus) {
		// The order of checks matters: running and queued both offer pause, error offers retry
		// (restart), and any other status offers continue.
		if (DownloadManager.isDownloadRunning(downloadStatus)) {
			mOperateButton.setText(R.string.btn_pause);
			mOperateButton.setTag(Integer.valueOf(UIConstants.CMD_DOWNLOAD_PAUSE));
		} else if (DownloadManager.isDownloadError(downloadStatus)) {
			mOperateButton.setText(R.string.btn_retry);
			mOperateButton.setTag(Integer.valueOf(UIConstants.CMD_DOWNLOAD_RESTART));
		} else if (DownloadManager.isDownloadQueue(downloadStatus)) {
			mOperateButton.setText(R.string.btn_pause);
			mOperateButton.setTag(Integer.valueOf(UIConstants.CMD_DOWNLOAD_PAUSE));
		} else {
			mOperateButton.setText(R.string.btn_continue);
			mOperateButton.setTag(Integer.valueOf(UIConstants.CMD_DOWNLOAD_CONTINUE));
		}
		mRemoveButton.setTag(Integer.valueOf(UIConstants.CMD_DOWNLOAD_CANCEL));
	}

}
