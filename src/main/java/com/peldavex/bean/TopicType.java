/*
 * Pairs a numeric id with a display name, both given to the constructor.
 */
package com.peldavex.bean;

public class TopicType {
	public TopicType(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long id;
	public String name;
}
