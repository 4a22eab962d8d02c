/*
 * Receives a page of loaded activities together with the cursor the server returned for that page.
 */
package com.peldavex.task;

import com.peldavex.bean.Activity;

import java.util.ArrayList;

public interface ActivityCallback {
	public void callBack(ArrayList<Activity> a,long cursor);
}
