/*
 * Loads one activity by id on a background thread and hands it to one of two screens, chosen by
 * the constructor. Built from the detail page, it only fetches the activity and passes the result,
 * or null, straight back. Built from the scan screen, it shows a progress dialog, then fetches the
 * activity. If that fetch succeeds it makes a second check-in request, and it opens the check-in
 * result screen with the server's error code and message.
 */
package com.peldavex.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.peldavex.bean.Activity;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.ActivityDetialPage;
import com.peldavex.ui.CheckInResultPage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;
import com.zxing.activity.CaptureActivity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetialLoadTask extends AsyncTask<String, String, Activity> {
	private ActivityDetialPage activityDetialPage;
	/**
	 * Set only by the constructors. It selects whether doInBackground follows the fetch with a
	 * check-in request.
	 */
	boolean isCheckin = false;
	/** Stays -1 (a failure) unless the check-in request is answered with HTTP 200. */
	private int checkInErrorCode = -1;
	/**
	 * Filled only from a check-in reply. It stays null when the check-in request is not answered
	 * with HTTP 200.
	 */
	private String checkInErrorMsg;
	CaptureActivity capturePage;
	

	public ActivityDetialLoadTask(ActivityDetialPage activityPage) {
		this.activityDetialPage = activityPage;
		isCheckin = false;
	}
	
	public ActivityDetialLoadTask(CaptureActivity capturePage) {
		this.capturePage = capturePage;
		isCheckin = true;
	}

	@Override
	protected void onPreExecute() {
		if(capturePage != null) ProgressDialogUtil.showProgress(capturePage, "正在签到...");
		super.onPreExecute();
	}

	@Override
	protected Activity doInBackground(String... params) {

		// params[0] is the activity id. It is concatenated into the query without encoding.
		String URL = "/event/getEvent?eventid=" + params[0];
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				Activity activity = Activity.jsonToModel(obj);
				// The check-in uses the id parsed from the reply, not params[0]. If checkIn
				// throws, the catch blocks below turn the whole task's result into null.
				if (isCheckin) {
					checkIn(String.valueOf(activity.id));
				}
				return activity;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the check-in request and records the reply's errorcode and errormsg fields. optInt
	 * yields 0 when errorcode is absent, so a 200 reply without that field reads as code 0.
	 */
	private void checkIn(String activityId) throws ClientProtocolException,
			IOException, JSONException {
		// Without a logged-in user no token is sent, and the server answers that one must log in.
		User user = UserManager.getInstance().getCurrentUser();
		String URL = "/event/checkin?token="
				+ (user == null ? "" : user.getToken())
				+ "&eventid=" + activityId;
		HttpResponse response = new HttpProxy().get(URL);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String rev = EntityUtils.toString(response.getEntity());
			JSONObject jsonObject = new JSONObject(rev);
			checkInErrorCode = jsonObject.optInt("errorcode");
			checkInErrorMsg = jsonObject.optString("errormsg");
		}
	}

	@Override
	protected void onPostExecute(Activity result) {
		// The presence of capturePage, not isCheckin, selects the UI branch. Both are set together
		// by the scan-screen constructor.
		if (capturePage != null) {
			ProgressDialogUtil.dismiss();
			if (result != null) {
				Intent i = new Intent(capturePage, CheckInResultPage.class);
				i.putExtra("acticity", result);
				i.putExtra("result", checkInErrorCode);
				i.putExtra("errormsg", checkInErrorMsg);
				i.putExtra("from", 1);
				capturePage.startActivity(i);
			} else {
				// A null result covers every failure: non-200, an I/O or JSON error, or an
				// exception thrown during check-in.
				ToastUtil.showToast(capturePage, "活动不存在");
			}
		} else {
			// The detail page also receives null on any failure and must handle it.
			activityDetialPage.tackCallBack(result);
		}
		super.onPostExecute(result);
	}
}
