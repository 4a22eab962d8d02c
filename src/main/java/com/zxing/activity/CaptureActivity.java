/*
 * onCreate shows the camera layout and decodes the picture on a background thread. It then posts
 * the decoded text, or null on any failure, to a handler on the main thread. The handler shows a
 * failure toast, or starts ActivityDetialLoadTask with the text after eventId= when the intent's
 * flag extra is 1, or returns the text as the result extra. In both success cases the activity
 * then finishes.
 */
package com.zxing.activity;

/*
 * The app's QR scanner. The camera is a device that is not rebuilt here: the frame this screen reads is
 * the picture named by the starting intent's data Uri. zxing core decodes the QR code in it.
 */

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.peldavex.R;
import com.peldavex.task.ActivityDetialLoadTask;
import com.peldavex.util.ToastUtil;

import java.io.InputStream;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		final Uri frame = getIntent().getData();
		new Thread() {
			public void run() {
				String text = null;
				try {
					text = decode(frame);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The same message is sent whether decoding worked or not; a null text is how the
				// handler learns it failed. Every exception from decode is caught above, so this
				// line is always reached.
				handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
			};
		}.start();
	}

	/**
	 * Reads the QR code in the picture at the Uri; null when there is no picture.
	 */
	private String decode(Uri uri) throws Exception {
		if (uri == null) {
			return null;
		}
		InputStream in = getContentResolver().openInputStream(uri);
		// The picture is decoded at full size, with no sampling, so the reader sees every pixel.
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// Fills ARGB ints row by row with stride w, the layout RGBLuminanceSource takes for a w x
		// h image.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// HybridBinarizer turns luminance into black and white with local thresholds, which copes
		// with uneven lighting.
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(w, h, pixels)));
		// QRCodeReader throws when it finds no code, and the catch in onCreate turns that into
		// null.
		return new QRCodeReader().decode(binary).getText();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			if (result == null) {
				// Returns without finishing, so the screen stays open after a failure.
				ToastUtil.showToast(getBaseContext(), "未识别到二维码");
				return;
			}
			if (getIntent().getIntExtra("flag", 0) == 1) {
				// 签到模式: 二维码内容为 ...eventId=N
				int index = result.indexOf("eventId=");
				if (index < 0) {
					ToastUtil.showToast(getBaseContext(), "未识别到二维码");
					return;
				}
				// Everything after eventId= is passed on, so content ending in eventId=42 sends
				// 42.
				new ActivityDetialLoadTask(CaptureActivity.this).execute(result
						.substring(index + "eventId=".length()));
			} else {
				Intent data = new Intent();
				data.putExtra("result", result);
				// Hands the decoded text back to the activity that started this one.
				setResult(RESULT_OK, data);
			}
			finish();
		};
	};
}
