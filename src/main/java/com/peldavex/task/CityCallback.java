/*
 * Receives the city filter list, which may be null when loading failed or returned no cities.
 */
package com.peldavex.task;

import com.peldavex.bean.City;

import java.util.ArrayList;

public interface CityCallback {
	public void cityCallBack(ArrayList<City> cities);
}
