/*
 * Posts a comment on a topic, optionally as a reply to an existing comment. On success it gives
 * TopicDetialPage a locally built CommentModel. params[0] is the topic id and params[1] the text;
 * toUserId is the replied-to comment's user, or "0" when replay is null. The task returns the
 * server's "status", where 1 means success, and 0 on a non-200 response or any exception.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.CommentModel;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.TimeUtil;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ReplayTask extends AsyncTask<String, String, Integer> {
	int errorcode;
	public TopicDetialPage page;
	private CommentModel model;
	private CommentModel replay;

	public ReplayTask(TopicDetialPage page, CommentModel replay) {
		this.page = page;
		this.replay = replay;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/topic/replyTopic";
		User user = UserManager.getInstance().getCurrentUser();
		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			
			param.add(new BasicNameValuePair("token", user.getToken()));
			param.add(new BasicNameValuePair("topicId", params[0]));
			param.add(new BasicNameValuePair("toUserId", replay==null?"0":replay.userId+""));
			param.add(new BasicNameValuePair("content", params[1]));
			HttpResponse response = new HttpProxy().post(URL, param);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				int status = obj.getInt("status");
				if (status == 1) {
					model = new CommentModel();
					model.content = params[1];
					model.userId = user.userid;
					model.nickname = user.nickname;
					// The model is built from the sender's own user data and the sent text, not
					// from the response; the reply target is added later on the UI thread.
					model.createTime = TimeUtil.currentLocalTimeString();
				}
				// A response without "errorcode" throws here, so the task returns 0 even though
				// status was 1 and the model was built.
				errorcode = obj.getInt("errorcode");
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// model is non-null only when status was 1, which is exactly the case this check admits.
		if (result == 1) {
			if(replay!=null){
				model.toNickname = replay.nickname;
				model.toUserId = replay.userId;
			}
			page.replaySuccess(model);
			ToastUtil.showToast(page, "评论成功");
		} else
			ToastUtil.showToast(page, "评论失败");
		super.onPostExecute(result);
	}
}
