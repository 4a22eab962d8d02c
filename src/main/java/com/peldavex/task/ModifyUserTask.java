/*
 * Changes the current user's nickname (type 0) or intro (type 1) with a GET whose text comes from
 * param[0], then reports the result to the screen that started it. One constructor takes a
 * SetDetialUserInfoPage and the other a PersonPage. onPreExecute and onPostExecute both choose
 * between them by testing personPage for null. A Back-press on the dialog cancels the task;
 * otherwise modifyCallBack gets 0 or -1 with the type and the sent text.
 */
package com.peldavex.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.peldavex.SetDetialUserInfoPage;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.PersonPage;
import com.peldavex.util.HttpProxy;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyUserTask extends AsyncTask<String, String, Integer> {
	private String[] modifyUrl;
	private int type;
	private ProgressDialog dialog;
	private int value;
	private SetDetialUserInfoPage page;
	private PersonPage personPage;
	private String strValue;
	private User user = UserManager.getInstance().getCurrentUser();

	public ModifyUserTask(SetDetialUserInfoPage personPage, int modifyType) {
		modifyUrl = new String[] {
				"/user/modifyNickname" + "?token=" + user.getToken()
						+ "&nickname=",
				"/user/modifyIntro" + "?token="
						+ user.getToken() + "&intro="};
		this.page = personPage;
		this.type = modifyType;
	}
	
	public ModifyUserTask(PersonPage personPage, int modifyType) {
		// This array holds the same two entries as the other constructor's; the trailing comma is
		// legal Java and adds no element.
		modifyUrl = new String[] {
				"/user/modifyNickname" + "?token=" + user.getToken()
						+ "&nickname=",
				"/user/modifyIntro" + "?token="
						+ user.getToken() + "&intro=",	};
		this.personPage = personPage;
		this.type = modifyType;
	}

	@Override
	protected void onPreExecute() {
		// A PersonPage is reached through getActivity() for its Context, while the other page is
		// passed directly.
		dialog = new ProgressDialog(personPage==null?page:personPage.getActivity());
		dialog.setMessage("正在修改..");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				arg0.dismiss();
				ModifyUserTask.this.cancel(true);
			}
		});
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... param) {
		// param[0] is encoded and appended. For example, type 0 and "Tom & Jerry" give
		// "/user/modifyNickname?token=…&nickname=Tom%20%26%20Jerry".
		String URL = modifyUrl[type];
		// The text is kept in a field so onPostExecute can give it to the callback; it is stored
		// before the request, so the callback gets it even when the request fails.
		strValue = param[0];
		try {
			HttpResponse response = new HttpProxy().get(URL + HttpProxy.encode(param[0]));
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				new JSONObject(rev);
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		if(personPage!=null)
			personPage.modifyCallBack(result, type, strValue);
		else
			page.modifyCallBack(result, type, strValue);
		super.onPostExecute(result);
	}

}
