/*
 * Shows a web page from the intent's "url" extra inside this screen, with the "title" extra as
 * header text, and the back button closes it. Subclasses change only the layout, through
 * getLayout.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.peldavex.R;

/**
 * 网页: 打开 url, 标题为 title.
 */
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		WebView browser = (WebView) findViewById(R.id.browser);
		browser.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		browser.setWebViewClient(new WebViewClient());
		browser.loadUrl(getIntent().getStringExtra("url"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Called once in onCreate before any view lookup, so any layout returned here must contain
	 * title_text, browser and back.
	 */
	protected int getLayout() {
		return R.layout.layout_browser;
	}
}
