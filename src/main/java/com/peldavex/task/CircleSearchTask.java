/*
 * Loads one page of groups, either the default listing or a keyword search, as chosen by the
 * constructor's init flag. It passes the groups, the flag and the next cursor to a
 * CircleSearchPage. params[0] is the cursor and params[1] the search keyword, which is URL-encoded
 * through HttpProxy.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.Group;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.CircleSearchPage;
import com.peldavex.util.HttpProxy;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CircleSearchTask extends
		AsyncTask<String, String, Integer> {
	private CircleSearchPage circlePage;
	private ArrayList<Group> myGroups;
	/**
	 * Stays 0 when the request fails or the parse aborts before the cursor is read.
	 */
	private int cursor = 0;
	private boolean init;
	public CircleSearchTask(CircleSearchPage circlePage,boolean init) {
		this.circlePage = circlePage;
		this.init = init;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = null;
		try {
			// The init choice also goes back through the callback, so the page can tell a fresh
			// listing from search results.
			if(init)
				URL = "/group/selectGroups?cursor=" + params[0];
			else
				URL = "/group/search?cursor=" + params[0]+ "&keyword=" + HttpProxy.encode(params[1]);
			User u = UserManager.getInstance().getCurrentUser();
			if(u != null){
				// "&" is correct here because both URL forms already carry a query string.
				// Anonymous users get results without a token.
				URL = URL + "&token="+u.getToken();
			}
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				JSONArray myGroupJsonArray = obj.getJSONArray("rows");
				int groupCount = myGroupJsonArray.length();
				if (groupCount > 0) {
					myGroups = new ArrayList<Group>();
					for (int i = 0; i < groupCount; i++) {
						myGroups.add(Group.jsonToGroup(myGroupJsonArray.getJSONObject(i)));
					}
				}
				// Read after the rows. A failure while converting a row leaves the cursor at 0.
				cursor = obj.getInt("cursor");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The null result is not unboxed in onPostExecute, so it causes no error there.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		circlePage.callBack(myGroups,init,cursor);
		super.onPostExecute(result);
	}
}
