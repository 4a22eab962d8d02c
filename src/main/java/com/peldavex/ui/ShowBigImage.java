/*
 * Shows one image full screen. It uses the local file from the "uri" extra when that file exists;
 * otherwise it downloads "remotepath" on a worker thread and passes the bitmap to the main thread
 * through handler. The spinner shows only while downloading, and tapping the image closes the
 * screen.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.peldavex.R;
import com.peldavex.util.HttpProxy;

import java.io.File;

/**
 * 查看大图: 本地文件存在时直接显示, 否则下载 remotepath.
 */
public class ShowBigImage extends Activity {

	private ImageView image;
	private View loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		image = (ImageView) findViewById(R.id.image);
		loading = findViewById(R.id.pb_load_local);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Uri uri = getIntent().getParcelableExtra("uri");
		final String remotepath = getIntent().getStringExtra("remotepath");
		// "uri" is a file Uri, or an absolute path without a scheme.
		if (uri != null && uri.getPath() != null && new File(uri.getPath()).exists()) {
			loading.setVisibility(View.GONE);
			image.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
		} else if (remotepath != null) {
			loading.setVisibility(View.VISIBLE);
			// Downloading and decoding run off the main thread. The bitmap, or null after any
			// exception, is posted to handler.
			new Thread() {
				public void run() {
					Bitmap bitmap = null;
					try {
						byte[] data = HttpProxy.downloadImage(remotepath);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent even when the download or decode failed, so the spinner hides either
					// way.
					handler.obtainMessage(1, bitmap).sendToTarget();
				};
			}.start();
		} else {
			// With neither source, only an empty image remains, and a tap on it closes the screen.
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Created along with the activity on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			if (msg.obj != null) {
				image.setImageBitmap((Bitmap) msg.obj);
			}
		};
	};
}
