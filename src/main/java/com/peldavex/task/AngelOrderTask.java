/*
 * Books an order by sending the logged-in user's token plus the target user id, event id and type
 * from params[0..2]. A progress dialog stays up while the request runs. The server's errorcode is
 * turned into one of three toasts.
 */
package com.peldavex.task;

import android.content.Context;
import android.os.AsyncTask;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AngelOrderTask extends AsyncTask<String, String, Integer> {
	private User user;
	private Context context;

	public AngelOrderTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ProgressDialogUtil.showProgress(context, "正在预约...");
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			// With no logged-in user, getToken throws a NullPointerException. The catch below
			// turns it into -1, so the user sees the generic failure toast, not the login prompt.
			User loginUser = UserManager.getInstance().getCurrentUser();
			String URL = "/main/angelOrder?token=" + loginUser.getToken()
					+ "&userid=" + params[0] + "&eventid=" + params[1] + "&type="
					+ params[2];
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				// getInt throws when errorcode is missing, which also ends in -1.
				return obj.getInt("errorcode");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 covers non-200 replies and every exception.
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		ProgressDialogUtil.dismiss();
		// 0 means success and 1001 triggers the login prompt. Any other code, including -1, shows
		// the failure toast.
		if (result == 0) {
			ToastUtil.showToast(context, "预约成功！");
		} else if(result == 1001){
			ToastUtil.showToast(context, "请登录再预约");
		}else{
			ToastUtil.showToast(context, "预约失败");
		}
		super.onPostExecute(result);
	}
}
