/*
 * Edits the current user's project, six text fields. On create, a background thread fetches the
 * project with the user's token, stores the six strings in fields and posts message 0 so the main
 * thread fills the editors. Both the back button and back press send control to modifyProject. It
 * compares the editors with the loaded strings and either finishes at once or sends every field to
 * the server. Outcomes reach the handler as 0 (loaded), -1 (load failed), 1 (saved) and -2 (save
 * failed). A successful save updates the cached user's project name, sets result code 3 and
 * finishes.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 我的项目详情页
 * 
 */
public class MyProjectInfo extends MessageNotifyActivity {

	private EditText name;
	private EditText interdoct;
	private EditText qianjing;
	private EditText team;
	private EditText caiwu;
	private EditText rongzi;

	/**
	 * Written on the loader thread and read on the main thread after message 0. If loading fails
	 * they stay null, so any later back press counts as a change.
	 */
	String pjName;
	String pjIntro;
	String pjMarketing;
	String pjTeam;
	String pjFinance;
	String pjStructure;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 loaded, -1 load failed, 1 saved, -2 save failed.
			if (msg.what == 0) {
				initView();
			} else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取项目信息失败");
			} else if (msg.what == 1) {
				ToastUtil.showToast(getBaseContext(), "保存成功");
				// Keeps the cached user's project name in step with what was just saved.
				UserManager.getInstance().getCurrentUser().pjName = name
						.getText().toString();
				setResult(3);
				finish();
			} else if (msg.what == -2) {
				ToastUtil.showToast(getBaseContext(), "保存失败");
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_project);
		name = (EditText) findViewById(R.id.name);
		interdoct = (EditText) findViewById(R.id.interdoct);
		qianjing = (EditText) findViewById(R.id.qianjing);
		team = (EditText) findViewById(R.id.team);
		caiwu = (EditText) findViewById(R.id.caiwu);
		rongzi = (EditText) findViewById(R.id.rongzi);
		loadProject();
	}

	public void back(View view) {
		modifyProject();
	}

	@Override
	public void onBackPressed() {
		modifyProject();
	}

	private void initView() {
		// Empty or null values leave the editor as it is.
		if (isNotNull(pjName)) {
			name.setText(pjName);
		}
		if (isNotNull(pjIntro)) {
			interdoct.setText(pjIntro);
		}
		if (isNotNull(pjMarketing)) {
			qianjing.setText(pjMarketing);
		}
		if (isNotNull(pjTeam)) {
			team.setText(pjTeam);
		}
		if (isNotNull(pjFinance)) {
			caiwu.setText(pjFinance);
		}
		if (isNotNull(pjStructure)) {
			rongzi.setText(pjStructure);
		}
		if (isNotNull(pjName)) {
			name.setText(pjName);
		}
	}

	private void loadProject() {

		new Thread() {

			@Override
			public void run() {
				User user = UserManager.getInstance().getCurrentUser();
				String URL = "/user/project?token=" + user.getToken();
				try {
					HttpProxy proxy = new HttpProxy();
					HttpResponse response = proxy.get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);

						// getString throws if a key is missing, which goes to the catch block and
						// the load-failure message.
						pjName = jsonObject.getString("pjName");
						pjIntro = jsonObject.getString("pjIntro");
						pjMarketing = jsonObject.getString("pjMarketing");
						pjTeam = jsonObject.getString("pjTeam");
						pjFinance = jsonObject.getString("pjFinance");
						pjStructure = jsonObject.getString("pjStructure");
						handler.sendEmptyMessage(0);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
				handler.sendEmptyMessage(-1);
			}
		}.start();
	}

	private void modifyProject() {
		boolean isModify = false;
		// These locals shadow the fields; each comparison sets the editor text against this.xxx,
		// the value that was loaded.
		final String pjName = name.getText().toString();
		final String pjIntro = interdoct.getText().toString();
		final String pjMarketing = qianjing.getText().toString();
		final String pjTeam = team.getText().toString();
		final String pjFinance = caiwu.getText().toString();
		final String pjStructure = rongzi.getText().toString();
		if (!pjName.equals(this.pjName)) {
			isModify = true;
		}
		if (!pjIntro.equals(this.pjIntro)) {
			isModify = true;
		}
		if (!pjMarketing.equals(this.pjMarketing)) {
			isModify = true;
		}
		if (!pjTeam.equals(this.pjTeam)) {
			isModify = true;
		}
		if (!pjFinance.equals(this.pjFinance)) {
			isModify = true;
		}
		if (!pjStructure.equals(this.pjStructure)) {
			isModify = true;
		}
		// If nothing changed the page just closes. Otherwise the page stays open until the save
		// message arrives.
		if (isModify) {
			toModify(pjName, pjIntro, pjMarketing, pjTeam, pjFinance,
					pjStructure);
		} else {
			finish();
		}
	}

	private void toModify(final String pjName, final String pjIntro,
			final String pjMarketing, final String pjTeam,
			final String pjFinance, final String pjStructure) {
		// An empty name shows a message and returns without saving, so the page stays open.
		if (!isNotNull(pjName)) {
			ToastUtil.showToast(getBaseContext(), "项目名称不能为空");
			return;
		}

		new Thread() {

			@Override
			public void run() {
				User user = UserManager.getInstance().getCurrentUser();
				String URL = "/user/modifyProject?token=" + user.getToken();
				try {
					// All six fields go to the server as encoded query parameters of a GET request.
					URL += "&pjName=" + HttpProxy.encode(pjName);
					URL += "&pjIntro=" + HttpProxy.encode(pjIntro);
					URL += "&pjMarketing=" + HttpProxy.encode(pjMarketing);
					URL += "&pjTeam=" + HttpProxy.encode(pjTeam);
					URL += "&pjFinance=" + HttpProxy.encode(pjFinance);
					URL += "&pjStructure=" + HttpProxy.encode(pjStructure);
					HttpProxy proxy = new HttpProxy();
					HttpResponse response = proxy.get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						// The response body is parsed only to check that it is JSON; a parse error
						// is reported as a save failure.
						new JSONObject(rev);
						handler.sendEmptyMessage(1);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
				handler.sendEmptyMessage(-2);

			}
		}.start();

	}

	/**
	 * True only for a non-null, non-empty string.
	 */
	public boolean isNotNull(String str) {
		return !(str == null || "".equals(str));
	}
}
