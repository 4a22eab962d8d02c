/*
 * Posts a filtered request for one page of activities and reports the parsed list and the server's
 * next cursor to an ActivityCallback on the UI thread. The caller passes the city id in params[0],
 * the cursor in params[1] and the time filter in params[3], so at least four arguments are needed.
 * Province and industry filters are fixed at 0, and the begin and end times are always empty.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.Activity;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitysLoadTask extends
		AsyncTask<String, String, Integer> {
	/**
	 * Stays null when the reply has no rows or the request fails, so the callback must accept
	 * null.
	 */
	private ArrayList<Activity> data;
	public ActivityCallback page;
	/**
	 * Keeps its default of 0 unless a successful reply is parsed.
	 */
	private long cursor;
	public ActivitysLoadTask(ActivityCallback page) {
		this.page = page;
	}
	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/event/getList1";
		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("provinceid", "0"));
			String cityId = params[0];
			// A null or empty city id is sent as "0".
			if(cityId != null && !"".equals(cityId)){
				param.add(new BasicNameValuePair("cityid", cityId));
			}else{
				param.add(new BasicNameValuePair("cityid", "0"));
			}
			param.add(new BasicNameValuePair("begintime", ""));
			param.add(new BasicNameValuePair("endtime", ""));
			param.add(new BasicNameValuePair("cursor", params[1] ));
			param.add(new BasicNameValuePair("industryid", "0"));
			param.add(new BasicNameValuePair("timeId", params[3] ));
			HttpResponse response = new HttpProxy().post(URL, param);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				JSONArray activityJson = obj.getJSONArray("rows");
				// Read before the rows are converted. A JSON error in a later row therefore leaves
				// the new cursor set but the list null.
				cursor = obj.getLong("cursor");
				int len = activityJson.length();
				if (len > 0) {
					data = new ArrayList<Activity>();
					for (int i = 0; i < len; i++) {
						data.add(Activity.jsonToModel(activityJson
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
		// The return value carries no meaning. Results reach the page only through the two fields.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs even after a failure, passing whatever state the fields hold.
		page.callBack(data,cursor);
		super.onPostExecute(result);
	}
}
