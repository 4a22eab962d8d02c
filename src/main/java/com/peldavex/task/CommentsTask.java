/*
 * Fetches one page of replies to a topic, using the topic id from params[0] and the cursor from
 * params[1], and hands the parsed comments to a TopicDetialPage.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.CommentModel;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsTask extends
		AsyncTask<String, String, Integer> {
	private TopicDetialPage page;
	/**
	 * Null when the reply has no rows or the request fails. The page cannot tell these cases
	 * apart, because only this list is passed back.
	 */
	private List<CommentModel> comments;

	public CommentsTask( TopicDetialPage page) {
		this.page = page;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/topic/selectReplys?topicId=" + params[0]+"&cursor="+params[1];
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				JSONArray row = obj.getJSONArray("rows");
				if (row != null && row.length() > 0) {
					comments = new ArrayList<CommentModel>();
					int len = row.length();
					for (int i = 0; i < len; i++) {
						// A JSON error in any row abandons the loop, and the comments converted so
						// far are still delivered.
						comments.add(CommentModel.jsonToModel(row
								.getJSONObject(i)));
					}
				}
				
				// 1 marks an HTTP 200 reply even when it held no comments, and 0 marks any
				// failure. onPostExecute does not pass this result to the page.
				return 1;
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
		page.callBack(comments);
		super.onPostExecute(result);
	}
}
