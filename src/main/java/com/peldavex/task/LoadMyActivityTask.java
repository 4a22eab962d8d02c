/*
 * Loads one page of the current user's own activities. doInBackground sends GET /event/myEvents
 * with the cursor from param[0] and the token from param[1]. onPostExecute then passes the parsed
 * list and the server's new cursor to CreateActivityPage.callBack.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.Activity;
import com.peldavex.ui.CreateActivityPage;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMyActivityTask extends AsyncTask<String, String, Integer> {

	private int cursor;
	private ArrayList<Activity> data;

	public CreateActivityPage page;

	public LoadMyActivityTask(CreateActivityPage page) {
		this.page = page;
	}

	@Override
	protected Integer doInBackground(String... param) {
		String URL = "/event/myEvents"
				+ "?cursor="
				+ param[0]
				+ "&token="
				+ param[1];
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				JSONArray activityJson = obj.getJSONArray("rows");
				// optInt yields 0 when the response has no "cursor"; cursor also stays 0 if the
				// request fails before this line.
				cursor = obj.optInt("cursor");
				int len = activityJson.length();
				if (len > 0) {
					data = new ArrayList<Activity>();
					for(int i=0;i<len;i++){
						data.add(Activity.jsonToMyActivity(activityJson.getJSONObject(i)));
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
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// This is always called; data is null when "rows" is empty, the status is not 200 or
		// parsing failed.
		page.callBack(data,cursor);
		super.onPostExecute(result);
	}
}
