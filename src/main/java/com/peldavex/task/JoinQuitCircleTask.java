/*
 * Joins or leaves one circle (Group) for the current user and reports back to the screen that
 * started it. Each constructor sets only one of page (a MyCirclePage) and fragment (a CirclePage),
 * and every UI step checks page first, falling back to the fragment's activity. onPreExecute shows
 * a progress dialog naming the group, and doInBackground sends a GET with the user's token and the
 * group id and returns the server's "status". onPostExecute then dismisses the dialog, shows a
 * toast and calls joinquitCallBack.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.CirclePage;
import com.peldavex.bean.Group;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.MyCirclePage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JoinQuitCircleTask extends AsyncTask<String, String, Integer> {
	private MyCirclePage page;
	private CirclePage fragment;
	/**
	 * Despite the name, this is the target group for both joining and leaving; its name goes into
	 * the dialog text and its id into the request.
	 */
	private Group toQuit;
	private boolean isJoin;

	public JoinQuitCircleTask(MyCirclePage page, Group toQuit,
			boolean isJoin) {
		this.page = page;
		this.toQuit = toQuit;
		this.isJoin = isJoin;
	}
	
	public JoinQuitCircleTask(CirclePage fragment, Group toQuit,
			boolean isJoin) {
		this.fragment = fragment;
		this.toQuit = toQuit;
		this.isJoin = isJoin;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(isJoin){
			if(page!=null)
				ProgressDialogUtil.showProgress(page, "正在加入圈子\""+toQuit.name+"\"");
			else
				ProgressDialogUtil.showProgress(fragment.getActivity(), "正在加入圈子\""+toQuit.name+"\"");
		}else{
			if(page!=null)
			ProgressDialogUtil.showProgress(page, "正在退出圈子\""+toQuit.name+"\"");
			else
				ProgressDialogUtil.showProgress(fragment.getActivity(), "正在退出圈子\""+toQuit.name+"\"");		
		}
	}

	@Override
	protected Integer doInBackground(String... param) {
		String URL = "";
		if (isJoin)
			URL = "/group/joinGroup";
		else
			URL = "/group/quitGroup";

		try {
			URL = URL + "?token=" + UserManager.getInstance().getCurrentUser().getToken()
					+ "&groupId=" + this.toQuit.id;

			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				return new JSONObject(rev).getInt("status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-200 response and any exception, including a missing "status" key, both end here as
		// 0, so only a status of 1 counts as success.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		ProgressDialogUtil.dismiss();
		// joinquitCallBack receives the same arguments on success and on failure; only the toast
		// text differs between the two outcomes.
		if (result == 1){
			if(page!=null){
				ToastUtil.showToast(page, isJoin?"加入成功":"退出成功");
			page.joinquitCallBack(toQuit, isJoin);}
			else{
				ToastUtil.showToast(fragment.getActivity(), isJoin?"加入成功":"退出成功");
				fragment.joinquitCallBack(toQuit, isJoin);
			}
		}
		else{
			if(page!=null){
				ToastUtil.showToast(page, isJoin?"加入失败":"退出失败");
				page.joinquitCallBack(toQuit, isJoin);
			}else{
				ToastUtil.showToast(fragment.getActivity(), isJoin?"加入失败":"退出失败");
				fragment.joinquitCallBack(toQuit, isJoin);
			}
		}
		super.onPostExecute(result);
	}

}
