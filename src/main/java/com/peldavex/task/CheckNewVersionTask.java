/*
 * Asks the server for the latest Android version and compares it with the installed versionName.
 * If the server's is newer, it offers a dialog whose confirm button starts UpdateTask with the
 * package download address and the server version. Any failure, or a status other than 1, counts
 * as "no update".
 */
package com.peldavex.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.peldavex.ui.SettingPage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckNewVersionTask extends AsyncTask<String, String, Boolean> {
	private Activity activity;
	/**
	 * Set during doInBackground so the dialog's click handler can pass the server version to
	 * UpdateTask.
	 */
	private String SerVersion;


	public CheckNewVersionTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		String URL = "/system/androidUpdate";
		try {
			HttpResponse response = new HttpProxy().get(URL);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(rev);
				int status = jsonObject.getInt("status");
				if (status == 1) {
					String serverVersionName = jsonObject.getString("version");
					String versionName = getVersionName();
					SerVersion = serverVersionName;
					// The strings are compared character by character. The first differing
					// character decides; if all shared characters match, the longer string wins.
					// Example: server "2.0" against installed "1.9" differs at index 0 ('2' > '1')
					// and returns true. Server "1.2.1" against installed "1.2" matches on three
					// characters, so 5 > 3 returns true.
					int sl = serverVersionName.length();
					int cl = versionName.length();
					int len = Math.min(sl, cl);
					for(int i=0;i<len;i++){
						char sv = serverVersionName.charAt(i);
						char cv = versionName.charAt(i);
						if(sv > cv){
							return true;
						}else if(sv < cv){
							return false;
						}
					}
					return sl > cl;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Throws NameNotFoundException if the package lookup fails. The outer catch turns that into
	 * false.
	 */
	private String getVersionName() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				activity.getPackageName(), 0);
		return packInfo.versionName;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Called on every result, so the progress dialog is dismissed whether or not an update is
		// offered.
		ProgressDialogUtil.dismiss();
		if (result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("提示");
			builder.setMessage("有更高版本可以更新");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new UpdateTask(activity).execute(new String[]{
							com.peldavex.chat.WebRequest.IMG_URL + "/android/app.apk",SerVersion});
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			// Only the settings page reports "already up to date". Checks started from other
			// activities stay silent when there is no update.
			if(activity instanceof SettingPage){
			ToastUtil.showToast(activity, "当前已经是最新版本!");
			}
		}
		super.onPostExecute(result);
	}
}
