/*
 * Pairs a numeric city id with its name.
 */
package com.peldavex.bean;

public class City {
	public int id;
	public String name;
}
