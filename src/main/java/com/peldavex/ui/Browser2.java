/*
 * The same web page screen as Browser, inflated from layout_browser2 instead.
 */
package com.peldavex.ui;

import com.peldavex.R;

/**
 * 合作页面, 与 Browser 相同, 用 layout_browser2.
 */
public class Browser2 extends Browser {

	@Override
	protected int getLayout() {
		return R.layout.layout_browser2;
	}
}
