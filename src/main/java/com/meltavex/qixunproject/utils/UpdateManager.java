/*
 * Runs the in-app update flow. A notice dialog built from updata_info comes first; on
 * confirmation, a progress dialog stays up while a background thread downloads the package to a
 * local file; then the system installer opens. The worker thread only writes progress, reads the
 * cancel flag and posts message codes, and the main-looper handler does all the UI work.
 * updata_info must be set before showNoticeDialog, with the download address at index 3.
 */
package com.meltavex.qixunproject.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.meltavex.qixunproject.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：提示有新版本，确认后下载安装包并打开安装
 */
public class UpdateManager {

	/**
	 * Message codes posted from the download thread to mHandler.
	 */
	private static final int DOWNLOAD = 1; // 下载中
	private static final int DOWNLOAD_FINISH = 2; // 下载完成
	private static final int DOWNLOAD_FAILED = 3; // 下载失败

	/**
	 * 新版本信息：[0] 版本标题 [1] 更新说明 [2] 版本号 [3] 安装包下载地址
	 */
	public String[] updata_info;

	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private File apkFile;
	/**
	 * A percentage from 0 to 100, written by the download thread and read by the handler when a
	 * DOWNLOAD message arrives.
	 */
	private int progress;
	/**
	 * Volatile because the cancel button sets it on the main thread while the download loop reads
	 * it on its own thread.
	 */
	private volatile boolean cancelUpdate = false;

	/**
	 * Bound to the main looper, so it can touch the dialogs whichever thread posts to it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败,请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 显示软件更新对话框
	 */
	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String title = updata_info[0];
		String info = updata_info[1];
		// A null or empty title or text falls back to the app's default strings.
		builder.setTitle(title == null || title.length() == 0 ? mContext
				.getString(R.string.soft_update_title) : title);
		builder.setMessage(info == null || info.length() == 0 ? mContext
				.getString(R.string.soft_update_info) : info);
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 显示下载进度对话框并开始下载
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The loop stops at its next check; a read that is already blocked
						// finishes first, within the read timeout.
						cancelUpdate = true;
					}
				});
		// Back cannot close it, so the only way out before completion is the cancel button.
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		downloadApk();
	}

	/**
	 * 在子线程中下载安装包
	 */
	private void downloadApk() {
		// Uses the app's external files directory when one is available, and the internal cache
		// otherwise. The fixed file name means each download overwrites the last one.
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		apkFile = new File(dir, "update.apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(updata_info[3])
							.openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					// A non-200 reply counts as a failure, and no file is created.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new java.io.IOException("HTTP " + conn.getResponseCode());
					}
					// The length is -1 when the server sends none; then no progress messages are
					// posted and the bar stays at 0 until the download finishes.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[4096];
					try {
						int numread;
						while (!cancelUpdate && (numread = is.read(buf)) != -1) {
							fos.write(buf, 0, numread);
							count += numread;
							if (length > 0) {
								// Float division avoids int truncation; for example, 1536 of 4096
								// bytes gives 37. Each chunk posts one message.
								progress = (int) (((float) count / length) * 100);
								mHandler.sendEmptyMessage(DOWNLOAD);
							}
						}
					} finally {
						fos.close();
						is.close();
						conn.disconnect();
					}
					if (!cancelUpdate) {
						progress = 100;
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					} else {
						// A cancelled download leaves a partial file, so the file is removed and
						// nothing is posted.
						apkFile.delete();
					}
				} catch (Exception e) {
					System.err.println("下载新版本出错:" + e);
					// A failure after the user cancelled stays silent, since the dialog is already
					// gone.
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
					}
				}
			}
		}, "UpdateManager").start();
	}

	/**
	 * 打开系统安装界面安装下载好的安装包
	 */
	private void installApk() {
		if (!apkFile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start even when mContext is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		try {
			mContext.startActivity(i);
		} catch (Exception e) {
			// 没有能打开安装包的程序
			Toast.makeText(mContext, "安装包已下载到 " + apkFile.getPath(), Toast.LENGTH_LONG)
					.show();
		}
	}
}
