/*
 * Fetches a list of users of the kind selected by the constructor's type and hands it to an
 * AngelAboutPage on the UI thread. Each row is converted with User.toAttendUser. The page's
 * callBack is called even when nothing loaded.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.User;
import com.peldavex.ui.AngelAboutPage;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AngelsLoadTask extends AsyncTask<String, String, Integer> {
	/**
	 * Null when the reply is empty or the request fails, and passed to the page as null in that
	 * case.
	 */
	private ArrayList<User> data;
	public AngelAboutPage page;
	/**
	 * Zero-based. The query adds 1, so type 0 requests type=1 and type 1 requests type=2.
	 */
	private int type;

	public AngelsLoadTask(AngelAboutPage page,int type) {
		this.page = page;
		this.type = type;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/main/angelList?type=" + (type + 1);
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				JSONArray angelsJson = obj.getJSONArray("rows");
				int len = angelsJson.length();
				if (len > 0) {
					data = new ArrayList<User>();
					for (int i = 0; i < len; i++) {
						data.add(User.toAttendUser(angelsJson.getJSONObject(i)));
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
		// The return value is ignored. The list travels through the data field.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		page.callBack(data);
		super.onPostExecute(result);
	}
}
