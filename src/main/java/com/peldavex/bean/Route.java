/*
 * Holds a short event entry with id, name, start and end time, parsed from JSON.
 */
package com.peldavex.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Route {
	public int eventid;
	public String eventname;
	public String begintime;
	public String endtime;

	/**
	 * The opt getters used here do not throw on missing keys; an absent eventid gives 0 and absent
	 * text gives an empty string.
	 */
	public static Route josnToRoute(JSONObject jsonObj) throws JSONException {
		Route route = new Route();
		route.eventid = jsonObj.optInt("eventid");
		route.eventname = jsonObj.optString("eventname");
		route.begintime = jsonObj.optString("begintime");
		route.endtime = jsonObj.optString("endtime");
		return route;
	}
}
