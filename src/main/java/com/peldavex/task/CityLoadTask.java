/*
 * Fetches the cities available for filtering activities and hands them to a CityCallback on the UI
 * thread. A synthetic entry with id 0 is put first as the "all" choice, followed by the server's
 * cities in reply order.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.City;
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

public class CityLoadTask extends AsyncTask<String, String, Integer> {
	/**
	 * Null when the reply has no rows or the request fails. The "all" entry is therefore never
	 * delivered on its own.
	 */
	private ArrayList<City> regions;
	private CityCallback activityPage;

	public CityLoadTask(CityCallback activityPage) {
		this.activityPage = activityPage;
	}

	@Override
	protected Integer doInBackground(String... params) {

		String URL = "/event/getFilterCityList";
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				JSONArray regionsJson = obj.getJSONArray("rows");
				int len = regionsJson.length();
				if(len >0){
					regions = new ArrayList<City>();
					City all = new City();
					// 0 is the same city id ActivitysLoadTask sends when no city is chosen, so
					// picking this entry removes the city filter.
					all.id = 0;
					all.name = "全部";
					regions.add(all);
					for(int i =0;i<len;i++){
						JSONObject rj = regionsJson.getJSONObject(i);
						City c = new City();
						// getInt and getString throw when a row lacks cityid or name. That
						// abandons the partly built list, which is still delivered as it stands.
						c.id = rj.getInt("cityid");
						c.name = rj.getString("name");
						regions.add(c);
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
	protected void onPostExecute(Integer result) {
		// Called whatever the outcome, with regions possibly null.
		activityPage.cityCallBack(regions);
		super.onPostExecute(result);
	}
}
