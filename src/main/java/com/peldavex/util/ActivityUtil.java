/*
 * Keeps a static list of activities so that clearAll can finish each one and then empty the list.
 */
package com.peldavex.util;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityUtil {
	public static ArrayList<Activity> activitys = new ArrayList<Activity>();
	
	/**
	 * 将Activity添加至List
	 * @param a
	 */
	public static void add(Activity a){
		activitys.add(a);
	}
	
	/**
	 * 移除Activity
	 * @param a
	 */
	public static void remove(Activity a){
		activitys.remove(a);
	}
	
	public static void clearAll(){
		for (Activity a : activitys) {
			a.finish();
		}
		activitys.clear();
	}
}
