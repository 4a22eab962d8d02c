/*
 * Loads one topic's details by id in the background and hands the parsed TopicModel, or null, to
 * the page's callBack on the main thread.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.TopicModel;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.util.HttpProxy;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetialTask extends AsyncTask<String, String, TopicModel> {

	private TopicDetialPage page;

	public TopicDetialTask(TopicDetialPage page) {
		this.page = page;
	}

	@Override
	protected TopicModel doInBackground(String... params) {
		// The topic id from params[0] is appended as given, with no URL encoding.
		String URL = "/topic/selectTopic?topicId=" + params[0];
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				// jsonToModel receives the whole response object.
				return TopicModel.jsonToModel(obj);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// null on a non-200 reply or on a network or JSON error; page.callBack is passed this null
		// as well.
		return null;
	}

	@Override
	protected void onPostExecute(TopicModel result) {
		page.callBack(result);
		super.onPostExecute(result);
	}
}
