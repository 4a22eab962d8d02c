/*
 * Shows a user's nickname, requirement and role, and lets the logged-in user change the last two
 * from action sheets. With a from extra of 1, the user comes from the intent and the rows stay
 * unclickable. Without a from extra, the current user is shown and both rows open showDialog,
 * which starts a ModifyUserInfoTask for the picked item. modifyCallBack shows a toast and, on
 * success, stores the index and redraws.
 */
package com.peldavex.ui.perion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ModifyUserInfoTask;
import com.peldavex.util.ToastUtil;
import com.zxing.view.ActionSheetDialog;
import com.zxing.view.ActionSheetDialog.OnSheetItemClickListener;
import com.zxing.view.ActionSheetDialog.SheetItemColor;

public class PersionInfoEdit extends Activity implements OnClickListener {
		
	private TextView require;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than 1 shows the current user, but only the default -1 enables editing
		// below. For example, from = 2 shows the current user read-only.
		from = getIntent().getIntExtra("from", -1);
		if (from == 1) {
			user = (User) getIntent().getSerializableExtra("user");
		}else{
			user = UserManager.getInstance().getCurrentUser();
		}
		setContentView(R.layout.layout_person_edit);
		findViewById(R.id.back).setOnClickListener(this);
		
		// 只有查看自己的资料时才可修改
		if (from == -1) {
			findViewById(R.id.require_item).setOnClickListener(this);
			findViewById(R.id.title_item).setOnClickListener(this);
		}
		
		title = (TextView) findViewById(R.id.title);
		require = (TextView) findViewById(R.id.require);
		((TextView)findViewById(R.id.name)).setText(user.nickname);
		setValue();
	}
	
	private void setValue(){
		require.setText(user.getRequirement());
		// Clamps role into the roles array: with 3 roles, role 5 shows roles[2] and role -1 shows
		// roles[0].
		if (user.role >= User.roles.length) {
			title.setText(User.roles[User.roles.length-1]);
		}else if (user.role < 0) {
			title.setText(User.roles[0]);
		}else{
			title.setText(User.roles[user.role]);
		}
	}
	
	private void showDialog(String[] value,final int type){
		new ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
				.addSheetItems(value,
				SheetItemColor.Blue, new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// The task gets which minus one, so which 1 becomes index 0.
						ModifyUserInfoTask task = new ModifyUserInfoTask(PersionInfoEdit.this, type, which-1);
						task.execute();
					}
				}).show();
	}
	
	private User user;
	/**
	 * This is -1 when the intent has no from extra, which is the only value that makes the rows
	 * editable.
	 */
	int from = -1;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.require_item:
			showDialog(User.requirements, 1);
			break;
		case R.id.title_item:
			showDialog(User.roles, 0);
			break;
		default:
			break;
		}
	}

	// type 0: 身份, type 1: 需求
	public void modifyCallBack(int resultCode, int type, int which) {
		// resultCode 0 means success; on any other value nothing is updated. Only the role is copied
		// to the current user.
		if (resultCode == 0) {
			ToastUtil.showToast(getBaseContext(), "修改成功");
		}else{
			ToastUtil.showToast(getBaseContext(), "修改失败");
			return;
		}
		if (type == 0) {
			user.role = which;
			UserManager.getInstance().getCurrentUser().role = which;
		}else if (type == 1) {
			user.requirement = which;
		}
		// A stored role outside the roles array is clamped by setValue when shown, instead of
		// throwing.
		setValue();
	}
	
}
