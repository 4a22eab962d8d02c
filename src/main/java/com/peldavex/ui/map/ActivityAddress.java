/*
 * Shows the intent's "address" extra as text in the activity_geocoder layout, and left_btn closes
 * the screen.
 */
package com.peldavex.ui.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldavex.R;

/**
 * 活动地址. No map SDK is bundled, so bmapView stays a plain view, and
 * the address is shown as text.
 */
public class ActivityAddress extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geocoder);
		((TextView) findViewById(R.id.address_text)).setText(getIntent().getStringExtra("address"));
		findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
