/*
 * Shows six rows, and tapping one opens an action sheet of choices taken from a User string array.
 * The chosen text is written into the matching TextView and is not saved or sent anywhere by this
 * code.
 */
package com.peldavex.ui.perion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.zxing.view.ActionSheetDialog;

public class BusinessBackground extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_background);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.intent_item).setOnClickListener(this);
		findViewById(R.id.exp_item).setOnClickListener(this);
		findViewById(R.id.time_item).setOnClickListener(this);
		findViewById(R.id.attitude_item).setOnClickListener(this);
		findViewById(R.id.will_item).setOnClickListener(this);
		findViewById(R.id.invest_item).setOnClickListener(this);
	}
	/**
	 * The type argument is not read. The sheet is built with cancel and outside-touch dismissal
	 * both turned off.
	 */
	private void showDialog(final String[] value,int type,final TextView view) {
		new ActionSheetDialog(this).builder()
				.setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItems(value, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {	
					@Override
					public void onClick(int which) {
						// The sheet numbers its items from 1, so which-1 is the index into value;
						// picking item 1 shows value[0].
						view.setText(value[which-1]);	
					}
				}).show();
	}
	@Override
	public void onClick(View v) {
		// Each row id is paired with one User array and the TextView that shows the pick.
		switch (v.getId()) {
		case R.id.intent_item:
			showDialog(User.intents,0,(TextView)findViewById(R.id.intent));
			break;
		case R.id.time_item:
			showDialog(User.times,0,(TextView)findViewById(R.id.time));
			break;
		case R.id.attitude_item:
			showDialog(User.attitudes,0,(TextView)findViewById(R.id.attitude));
			break;
		case R.id.exp_item:
			showDialog(User.exps,0,(TextView)findViewById(R.id.exp));
			break;	
		case R.id.will_item:
			showDialog(User.wills,0,(TextView)findViewById(R.id.will));
			break;	
		case R.id.invest_item:
			showDialog(User.invests,0,(TextView)findViewById(R.id.invest));
			break;	
		
		}
		
	}
}
