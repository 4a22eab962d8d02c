/*
 * Holds one scrolling-ticker message with its creation time, parsed from JSON.
 */
package com.peldavex.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 跑马灯
 * 
 */
public class Marquee {
	public String createTime;
	public String message;

	/**
	 * Both keys are read with getString, so JSON missing either one throws JSONException.
	 */
	public static Marquee jsonToModel(JSONObject json) throws JSONException {
		Marquee mar = new Marquee();
		mar.createTime=json.getString("createtime");
		mar.message=json.getString("message");
		return mar;
	}
	/**
	 * Returning the message makes the object render as its text wherever it is turned into a
	 * string.
	 */
	@Override
	public String toString() {
		return message;
	}

}
