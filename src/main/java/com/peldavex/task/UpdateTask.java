/*
 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground downloads the
 * whole package into memory and writes it to a file. onPostExecute closes the dialog and starts
 * the installer with ACTION_VIEW. A null file means failure and shows a toast instead.
 */
package com.peldavex.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 下载新版本的安装包，再交给系统安装程序。execute(apk 地址, 服务器版本号)。
 * 安装包放在应用的外部文件目录，没有外部存储时放在缓存目录。
 */
public class UpdateTask extends AsyncTask<String, String, File> {
	private Activity activity;
	private ProgressDialog dialog;

	public UpdateTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage("正在下载新版本..");
		dialog.setCancelable(false);
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(String... params) {
		String apkUrl = params[0];
		// The version only names the file: "2.1" gives "update_2.1.apk", and a missing version
		// gives "update_.apk".
		String version = params.length > 1 ? params[1] : "";
		FileOutputStream fos = null;
		try {
			// 非 200 时抛出
			byte[] data = HttpProxy.downloadImage(apkUrl);
			// getExternalFilesDir returns null when external storage is not available, hence the
			// fallback.
			File dir = activity.getExternalFilesDir(null);
			if (dir == null) {
				dir = activity.getCacheDir();
			}
			dir.mkdirs();
			// A second download of the same version overwrites the earlier file.
			File apk = new File(dir, "update_" + version + ".apk");
			fos = new FileOutputStream(apk);
			fos.write(data, 0, data.length);
			fos.flush();
			// 安装程序在另一个进程里读这个文件
			apk.setReadable(true, false);
			return apk;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on both success and failure paths.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(File apk) {
		// The dialog is dismissed before both the failure toast and the installer launch.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (apk == null) {
			ToastUtil.showToast(activity, "下载失败，请稍后再试");
			return;
		}
		try {
			// 从 API 24 起把 file:// Uri 交给别的应用会抛 FileUriExposedException；
			// support-v4 r7 没有 FileProvider，所以换成不做这项检查的 VmPolicy
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed launch or policy change leaves the downloaded file in place and only shows
			// a message.
			ToastUtil.showToast(activity, "无法打开安装程序");
		}
		super.onPostExecute(apk);
	}
}
