/*
 * Shows a QR code for the current user's profile link and opens a scanner whose result leads to
 * check-in or a user page. createQrBitmap builds the bitmap on a worker thread at the screen
 * width, stores it in qrBitmap and posts to the handler, which shows it and hides the progress
 * view. decode starts CaptureActivity with request code 0, and onActivityResult reads its "result"
 * extra.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.peldavex.CheckInActivity;
import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.QRCodeUtil;
import com.zxing.activity.CaptureActivity;

public class QRCodePage extends MessageNotifyActivity {
	private ImageView qrcode;
	private Bitmap qrBitmap;
	private ImageView icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The returned user is not kept; createQrBitmap fetches it again on its thread.
		UserManager.getInstance().getCurrentUser();
		setContentView(R.layout.layout_qr_code);

		qrcode = (ImageView) this.findViewById(R.id.qr_code);


		createQrBitmap();
	}

	private void createQrBitmap() {
		new Thread() {
			public void run() {
				try {
					User user = UserManager.getInstance().getCurrentUser();
					// The encoded link ends in id=<userid>, the key=value form onActivityResult
					// maps to a user page when scanned.
					String url = "http://app.startup-circle.example/user/user?id="
							+ user.userid;
					qrBitmap = new QRCodeUtil().Create2DCode(url, getResources()
							.getDisplayMetrics().widthPixels);
					handler.sendEmptyMessage(0);

				} catch (WriterException e) {
					// On a WriterException no message is sent, so the progress view stays visible.
					e.printStackTrace();
				}

			};
		}.start();

	}

	/**
	 * The scan result is read as key=value split on "=". For example, "...eventId=12" opens
	 * check-in for event 12, and any other key, such as "...user?id=42", opens user 42. A code
	 * whose value is not a plain integer is ignored, as one without "=" is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 处理扫描结果
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			if (scanResult.contains("=")) {
				String[] param = scanResult.split("=");
				// Limiting the value to 1 to 9 digits keeps parseInt within int range; a 10-digit
				// value is ignored.
				if (param.length >= 2 && param[1].matches("[0-9]{1,9}")) {
					if(param[0].contains("eventId")){
						int eventId = Integer.parseInt(param[1]);
						Intent i = new Intent(getBaseContext(),
								CheckInActivity.class);
						i.putExtra("eventId", eventId);
						startActivity(i);
					}else{
						// Parsed as an int and widened to long for the "userid" extra.
						long userId = Integer.parseInt(param[1]);
						Intent i = new Intent(getBaseContext(),
								UserDetialPage.class);
						i.putExtra("userid", userId);
						startActivity(i);
					}
				}
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (qrBitmap != null) {
				qrcode.setImageBitmap(qrBitmap);
				// Sets the height to the current width so the code is drawn square.
				qrcode.getLayoutParams().height = qrcode.getWidth();
				findViewById(R.id.progres).setVisibility(View.GONE);
			}
		};
	};

	public void back(View v) {
		finish();
	}

	public void decode(View v) {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, 0);
	}
}
