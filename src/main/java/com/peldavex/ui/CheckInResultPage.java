/*
 * Shows the outcome of a check-in read from the launching Intent: the activity under acticity,
 * along with result, from and errormsg. User details and the result are filled in only when the
 * activity and a signed-in user are both present, and a result of 0 counts as success. The back
 * label and back action depend on from.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.Activity;
import com.peldavex.chat.UserManager;
import com.peldavex.util.ToastUtil;
import com.zxing.activity.CaptureActivity;

public class CheckInResultPage extends MessageNotifyActivity {
	Activity activity;
	int result;
	int from;
	String checkInErrorMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_check_in_result);
		activity = (Activity) getIntent().getSerializableExtra("acticity");
		// A missing result falls back to 1001, which shows as failure; a missing from falls back
		// to 0.
		result = getIntent().getIntExtra("result", 1001);
		from = getIntent().getIntExtra("from", 0);
		checkInErrorMsg = getIntent().getStringExtra("errormsg");
		if (activity != null && UserManager.getInstance().getCurrentUser() != null) {
			String showText = "";
			String nickname = UserManager.getInstance().getCurrentUser().nickname;

			if (nickname != null) {
				// Nicknames over 10 characters are cut to their first 10, so a 12-character name
				// loses its last two; a null nickname leaves only the mobile number.
				if (nickname.length() > 10) {
					nickname = nickname.substring(0, 10);
				}
				showText = nickname + "\n";
			}
			showText += UserManager.getInstance().getCurrentUser().mobile;
			((TextView) findViewById(R.id.user_info)).setText(showText);
			((TextView) findViewById(R.id.activity_name)).setText(activity.name);
			if (result == 0) {
				((TextView) findViewById(R.id.result)).setText("签到成功");
				((TextView) findViewById(R.id.result)).setTextColor(getResources().getColor(
						R.color.checkin_ok));
				ToastUtil.showToast(this, "签到成功");
			} else {
				((TextView) findViewById(R.id.result)).setText("签到失败");
				((TextView) findViewById(R.id.result)).setTextColor(getResources().getColor(
						R.color.checkin_error));
				ToastUtil.showToast(this, checkInErrorMsg);
				
			}
		}
		TextView backTextView = (TextView) findViewById(R.id.back_text);
		if (from == 1) {
			backTextView.setText("返回扫码");
		} else {
			backTextView.setText("返回");
		}
		backTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When from is 1, the scanner is started again with flag 1 before this page
				// closes, so the user goes back to scanning.
				if (from == 1) {
					Intent intent = new Intent(CheckInResultPage.this,CaptureActivity.class);
					intent.putExtra("flag", 1);
					startActivity(intent);
				}
				back(v);
			}
		});
		findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back(v);
			}
		});
	}

	public void back(View view) {
		finish();
	}

}
