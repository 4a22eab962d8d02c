/*
 * Displays a QR code for the activity passed in the activity extra, together with its name, and
 * offers a share action. The code is built on a worker thread from an event address plus the
 * activity id, sized to the screen width, and is handed to the UI through handler.
 */
package com.peldavex.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Activity;
import com.peldavex.util.QRCodeUtil;

public class CheckInQRPage extends MessageNotifyActivity {
	private ImageView qrView;
	private Bitmap qr;
	/**
	 * The handler belongs to the main thread that creates the page and only reads qr, so a failed
	 * encode leaves the image empty.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (qr != null)
				qrView.setImageBitmap(qr);
		}
	};

	public void back(View v) {
		finish();
	}

	public void share(View v) {
		ShareActivity
				.showShareWindow(
						this,
						String.format("%s，快来创业周一起参加！",
								myActivity.beginTime + " " + myActivity.name),
						"http://app.sample-host.example");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = (Activity) getIntent().getSerializableExtra("activity");
		setContentView(R.layout.activity_checkin_qr);
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(myActivity.name);
		qrView = (ImageView) findViewById(R.id.check_qr);
		createQr();
	}

	private void createQr() {
		new Thread() {
			public void run() {
				QRCodeUtil qrCodeUtil = new QRCodeUtil();
				try {
					qr = qrCodeUtil
							.Create2DCode(
									"http://app.sample-host.example/event/eventEnrollIndex?eventId="
											+ myActivity.id,
									getResources().getDisplayMetrics().widthPixels);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				// Sent even after a WriterException; in that case qr is still null.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private Activity myActivity;
}
