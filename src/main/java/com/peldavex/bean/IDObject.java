/*
 * Common view of an item by id, owning user id, head image and display name, implemented by
 * ChatRoom.
 */
package com.peldavex.bean;

public interface IDObject {
	public long getUserId();
	public String getID();
	public String getObjHead();
	public String getObjNickname();
}
