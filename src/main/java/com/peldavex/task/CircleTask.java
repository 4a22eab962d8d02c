/*
 * Loads the group home screen in one request: banner ads, the user's own groups and recommended
 * groups. All three lists go to the CirclePage on the UI thread. A token is appended only when a
 * user is logged in.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.CirclePage;
import com.peldavex.bean.Advs;
import com.peldavex.bean.Group;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CircleTask extends AsyncTask<String, String, Integer> {
	private CirclePage circlePage;
	/**
	 * Each of the three lists stays null when its array is empty or was never reached.
	 */
	private ArrayList<Advs> advs;
	private ArrayList<Group> recommendGroups;
	private ArrayList<Group> myGroups;
	public CircleTask(CirclePage circlePage) {
		this.circlePage = circlePage;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/group/groupIndex";
		User u = UserManager.getInstance().getCurrentUser();
		if(u != null){
			// "?" starts the query because the base path has none.
			URL = URL + "?token="+u.getToken();
		}
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				// getJSONArray throws when a key is missing. The three arrays are parsed in this
				// order, so a missing "advs" aborts the rest and leaves both group lists null,
				// while a missing "recommendGroups" still keeps the ads and the user's groups.
				JSONArray advsJsonArray = obj.getJSONArray("advs");
				int len = advsJsonArray.length();
				if(len >0){
					advs = new ArrayList<Advs>();
					for(int i =0;i<len;i++){
						JSONObject rj = advsJsonArray.getJSONObject(i);
						advs.add(Advs.jsonToAdvs(rj));
					}
				}
				
				JSONArray myGroupJsonArray = obj.getJSONArray("myGroups");
				int groupCount = myGroupJsonArray.length();
				if (groupCount > 0) {
					myGroups = new ArrayList<Group>();
					for (int i = 0; i < groupCount; i++) {
						myGroups.add(Group.jsonToGroup(myGroupJsonArray.getJSONObject(i)));
					}
				}
				JSONArray recommendGroupJsonArray = obj.getJSONArray("recommendGroups");
				groupCount = recommendGroupJsonArray.length();
				if (groupCount > 0) {
					recommendGroups = new ArrayList<Group>();
					for (int i = 0; i < groupCount; i++) {
						recommendGroups.add(Group.jsonToGroup(recommendGroupJsonArray.getJSONObject(i)));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the fields matter. The callback below fires whatever happened.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		circlePage.callBack(advs,myGroups,recommendGroups);
		super.onPostExecute(result);
	}
}
