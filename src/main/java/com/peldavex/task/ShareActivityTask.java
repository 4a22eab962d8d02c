/*
 * Loads the event list for the share screen. A GET returns JSON with an "advs" array, parsed into
 * Advs objects, and a "rows" array, parsed into Activity objects. When the background work ends,
 * onPostExecute passes the activity list to ShareActivity.loadTaskFinished on the main thread.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.ShareActivity;
import com.peldavex.bean.Activity;
import com.peldavex.bean.Advs;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方分享的活动列表
 * */
public class ShareActivityTask extends AsyncTask<String, String, String> {
	private ShareActivity homePage;
	/**
	 * Created in the constructor, so loadTaskFinished receives an empty list rather than null when
	 * the request fails.
	 */
	private ArrayList<Activity> activitys;
	/**
	 * Stays null unless "advs" has at least one entry.
	 */
	private ArrayList<Advs> advs;

	public ShareActivityTask(ShareActivity homePage) {
		this.homePage = homePage;
		activitys = new ArrayList<Activity>();
	}

	@Override
	protected String doInBackground(String... params) {
		String URL = "/main/getEvents";
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);

				// 广告部分
				int i = 0;
				// getJSONArray throws if "advs" is missing, which also skips the "rows" parsing
				// and leaves activitys empty.
				JSONArray array = obj.getJSONArray("advs");
				int len = array.length();
				if (len > 0) {
					advs = new ArrayList<Advs>();
					for (i = 0; i < len; i++) {
						JSONObject rj = array.getJSONObject(i);
						Advs adv = Advs.jsonToAdvs(rj);
						advs.add(adv);
					}
				}
				// 首页活动部分
				array = obj.getJSONArray("rows");
				int count = array.length();
				if (count > 0) {
					// Rows are appended in response order; if one fails to parse, the rows added
					// before it are kept.
					for (i = 0; i < count; i++) {
						activitys.add(Activity.jsonToModel(array
								.getJSONObject(i)));
					}
				}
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

	@Override
	protected void onPostExecute(String result) {
		homePage.loadTaskFinished(activitys);
		super.onPostExecute(result);
	}
}
