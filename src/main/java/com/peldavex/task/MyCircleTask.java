/*
 * Loads the current user's circles with one GET to /group/myGroups. It splits the response into
 * the groups under "myGroups" (myCreates) and those under "joinedGroups" (myJoins). Both lists are
 * built in doInBackground and passed to MyCirclePage.callBack in onPostExecute, which runs
 * whatever the result was.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.Group;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.MyCirclePage;
import com.peldavex.util.HttpProxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCircleTask extends AsyncTask<String, String, Integer> {

	private MyCirclePage page;
	private List<Group> myCreates;
	private List<Group> myJoins;

	public MyCircleTask(MyCirclePage page) {
		this.page = page;
	}

	@Override
	protected Integer doInBackground(String... param) {
		String URL = "/group/myGroups"
				+ "?token="
				+ UserManager.getInstance().getCurrentUser().getToken();
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONArray myGroups = new JSONObject(rev)
						.getJSONArray("myGroups");
				// When its array has no entries, a list stays null rather than empty, so the page
				// can receive null for either list.
				if (myGroups != null && myGroups.length() > 0) {
					myCreates = new ArrayList<Group>();
					int len = myGroups.length();
					for (int i = 0; i < len; i++)
						myCreates.add(Group.jsonToGroup(myGroups
								.getJSONObject(i)));
				}

				// The body is parsed a second time here; if "joinedGroups" is missing, the
				// exception leaves myCreates filled and myJoins null.
				JSONArray joinedGroups = new JSONObject(rev)
						.getJSONArray("joinedGroups");
				if (joinedGroups != null && joinedGroups.length() > 0) {
					myJoins = new ArrayList<Group>();
					int len = joinedGroups.length();
					for (int i = 0; i < len; i++)
						myJoins.add(Group.jsonToGroup(joinedGroups
								.getJSONObject(i)));
				}
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		page.callBack(myCreates, myJoins);
		super.onPostExecute(result);
	}
}
