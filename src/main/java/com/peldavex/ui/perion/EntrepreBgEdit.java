/*
 * Shows a user's six entrepreneurship background answers, each held as an index into a User string
 * array. getInfo fetches the indexes on a worker thread and stores them in the fields, then posts
 * to handler, which calls setValue on the main thread to clamp and display them. Picking a sheet
 * item starts ModifyEntrepreTask with a type code and index, and modifyCallBack stores the result
 * in the matching field and redraws. Rows accept taps only when the activity was started without a
 * "from" extra.
 */
package com.peldavex.ui.perion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ModifyEntrepreTask;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;
import com.zxing.view.ActionSheetDialog;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EntrepreBgEdit extends Activity implements View.OnClickListener {
	/**
	 * Each starts at 1 and keeps that value until a fetch or an edit replaces it, so a failed
	 * fetch shows entry 1 of each array.
	 */
	private int bgMotive = 1,bgSpend = 1,bgSupport = 1,bgExp = 1,bgInvestWish = 1,bgInvest = 1;
	/**
	 * A value of -1 means no extra was passed. 1 means another user's profile is shown, passed in
	 * the "user" extra.
	 */
	int from = -1;
	User user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		from = getIntent().getIntExtra("from", -1);
		if(from == 1){
			
			user = (User) getIntent().getSerializableExtra("user");
		}else{
			user = UserManager.getInstance().getCurrentUser();
		}
		setContentView(R.layout.layout_entrepre_bg_edit);
		findViewById(R.id.back).setOnClickListener(this);
		// Any "from" value other than -1, including 1, leaves the rows without listeners, so that
		// screen only displays.
		if(from == -1){
			findViewById(R.id.for_item).setOnClickListener(this);
			findViewById(R.id.time_item).setOnClickListener(this);
			findViewById(R.id.manner_item).setOnClickListener(this);
			findViewById(R.id.express_item).setOnClickListener(this);
			findViewById(R.id.wish_item).setOnClickListener(this);
			findViewById(R.id.get_item).setOnClickListener(this);
		}
		getInfo();
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage can touch
	 * views that the worker thread in getInfo cannot. setValue runs on both outcomes, so a failure
	 * still shows whatever the fields hold.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		    setValue();
			if (msg.what != 0) {
				ToastUtil.showToast(getBaseContext(), "获取创业背景信息失败");
			}
		}

	};
	/**
	 * Each index is clamped into its array's range and written back to the field before it is
	 * shown. For example, 7 against a 5-entry array becomes 4, and -2 becomes 0.
	 */
	private void setValue(){
		if(bgMotive>=User.bgMotives.length){
			bgMotive = User.bgMotives.length-1;
		}else if(bgMotive < 0){
			bgMotive = 0;
		}
		((TextView)findViewById(R.id.for_what)).setText(User.bgMotives[bgMotive]);
		if(bgSpend>=User.payTimes.length){
			bgSpend = User.payTimes.length-1;
		}else if(bgSpend < 0){
			bgSpend = 0;
		}
		((TextView)findViewById(R.id.pay_time)).setText(User.payTimes[bgSpend]);
		if(bgSupport>=User.supports.length){
			bgSupport = User.supports.length-1;
		}else if(bgSupport < 0){
			bgSupport = 0;
		}
		((TextView)findViewById(R.id.manner)).setText(User.supports[bgSupport]);
		if(bgExp>=User.exps.length){
			bgExp = User.exps.length-1;
		}else if(bgExp < 0){
			bgExp = 0;
		}
		((TextView)findViewById(R.id.express)).setText(User.exps[bgExp]);
		if(bgInvestWish>=User.wishs.length){
			bgInvestWish = User.wishs.length-1;
		}else if(bgInvestWish < 0){
			bgInvestWish = 0;
		}
		((TextView)findViewById(R.id.wish)).setText(User.wishs[bgInvestWish]);
		if(bgInvest>=User.bgInvest.length){
			bgInvest = User.bgInvest.length-1;
		}else if(bgInvest < 0){
			bgInvest = 0;
		}
		((TextView)findViewById(R.id.get)).setText(User.bgInvest[bgInvest]);
	}
	private void showDialog(final String[] value, final int type) {
		new ActionSheetDialog(this).builder().setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.addSheetItems(value, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// type must match the branches in modifyCallBack (0 motive through 5
						// invest). The sheet numbers its items from 1, so which-1 is the index shown.
						ModifyEntrepreTask task = new ModifyEntrepreTask(EntrepreBgEdit.this, type, which-1);
						task.execute();
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.time_item:
				showDialog(User.payTimes, 1);
				break;
			case R.id.for_item:
				showDialog(User.bgMotives, 0);
				break;
			case R.id.manner_item:
				showDialog(User.supports, 2);
				break;
			case R.id.express_item:
				showDialog(User.exps, 3);
				break;
			case R.id.wish_item:
				showDialog(User.wishs, 4);
				break;
			case R.id.get_item:
				showDialog(User.bgInvest, 5);
				break;
		}
	}
	/**
	 * The signed-in user's data is fetched by token. A profile opened with from == 1 is fetched by
	 * that user's id instead.
	 */
	private void getInfo(){
		new Thread(){
			public void run(){
				String URL = "/user/background?token="+user.getToken();
				if(from == 1){
					URL = "/user/userBackground?id="+user.userid;
				}
				try{
					HttpResponse response = new HttpProxy().get(URL);
					// A non-200 reply is reported as a failure, so the starting text shows with a toast.
					if(response.getStatusLine().getStatusCode() == 200){
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						// bgMotive arrives as a string. Empty or missing gives 0, and a
						// non-numeric string throws and is reported as a failure by the catch
						// below.
						String bg = jsonObject.optString("bgMotive");
						if(!TextUtils.isEmpty(bg)){
							bgMotive = Integer.parseInt(bg);
						}else{
							bgMotive = 0;
						}
						// bgSpend, bgInvestWish and bgInvest keep their previous value when the
						// key is absent. bgSupport and bgExp fall to 0 through optInt.
						if(jsonObject.has("bgSpend")){
							bgSpend = jsonObject.getInt("bgSpend");
						}
						bgSupport = jsonObject.optInt("bgSupport");
						bgExp = jsonObject.optInt("bgExp");
						if(jsonObject.has("bgInvestWish")){
							bgInvestWish = jsonObject.getInt("bgInvestWish");
						}
						if(jsonObject.has("bgInvest")){
							bgInvest = jsonObject.getInt("bgInvest");
						}
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(-1);
					}
				}catch(Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
	/**
	 * A failed change (resultCode other than 0) changes no field. An unknown type changes no field and
	 * only redraws.
	 */
	public void modifyCallBack(int resultCode, int type, int value) {
		if(resultCode != 0){
			ToastUtil.showToast(getBaseContext(), "修改失败");
			return;
		}
		// value is stored unchecked, and setValue clamps it into range when it redraws.
		if(type == 0){
			bgMotive = value;
		}else if(type == 1){
			bgSpend = value;
		}else if(type == 2){
			bgSupport = value;
		}else if(type == 3){
			bgExp = value;
		}else if(type == 4){
			bgInvestWish = value;
		}else if(type == 5){
			bgInvest = value;
		}
		setValue();
	}
}
