/*
 * Fetches the home screen data with one GET to /main/getEvents on a background thread. It turns
 * the response's "advs" array into Advs objects and its "rows" array into Activity objects, then
 * hands both lists to HomePage.callBack on the UI thread. The lists live in fields so that
 * onPostExecute can read what doInBackground built. Either list may be null after an empty array,
 * a non-200 status or unparsable JSON.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.Activity;
import com.peldavex.bean.Advs;
import com.peldavex.ui.HomePage;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeTask extends AsyncTask<String, String, String> {
	private HomePage homePage;
	private ArrayList<Advs> advs;
	private ArrayList<Activity> activitys;

	public HomeTask(HomePage homePage) {
		this.homePage = homePage;
	}

	@Override
	protected String doInBackground(String... arg0) {
		String URL = "/main/getEvents";
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj=new JSONObject(rev);
				JSONArray advsJsonArray = obj.getJSONArray("advs");
				int len = advsJsonArray.length();
				if (len > 0) {
					this.advs = new ArrayList<Advs>();
					for (int i = 0; i < len; i++) {
						JSONObject rj = advsJsonArray.getJSONObject(i);
						// The local name shadows the field, which is why the list is reached
						// through this.advs.
						Advs advs = Advs.jsonToAdvs(rj);
						this.advs.add(advs);
					}
				}

				
				JSONArray rows= obj.getJSONArray("rows");
				int activityCount = rows.length();
				if (activityCount > 0) {
					this.activitys = new ArrayList<Activity>();
					for (int i = 0; i < activityCount; i++) {
						this.activitys.add(Activity.jsonToModel(rows.getJSONObject(i)));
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
         // This runs whether or not the request worked; if "advs" parsed but "rows" is missing,
         // the page gets the ads and a null activity list.
         homePage.callBack(advs, activitys);
		super.onPostExecute(result);
	}
	  

}
