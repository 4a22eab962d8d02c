/*
 * Round-trips one user with two tags through toJson text parsed into a JSONObject, checking each
 * field, including the credentials and the order of the tags.
 */
package com.peldavex.bean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The user that UserManager.saveUserToDisk stores (User.toJson) is read back the same at the next start (User.toPersonPageModel). */
public class UserTest {

	@Test
	public void savedUserIsReadBackWithTokenPasswordAndTags() throws Exception {
		User user = new User();
		user.userid = 7;
		user.setUsername("13800000001");
		user.setToken("tok-7");
		user.setPassword("secret1");
		user.nickname = "小明";
		user.avatar = "";
		user.role = 1;
		user.requirement = 3;
		user.tags = new ArrayList<Tag>();
		Tag a = new Tag();
		a.id = 3;
		a.tagname = "移动互联网";
		Tag b = new Tag();
		b.id = 5;
		b.tagname = "教育";
		user.tags.add(a);
		user.tags.add(b);

		// The JSON string is parsed again, as it is when the saved text is read back from disk.
		User back = User.toPersonPageModel(new JSONObject(User.toJson(user)));

		assertEquals(7, back.userid);
		assertEquals("13800000001", back.getUsername());
		assertEquals("tok-7", back.getToken());
		assertEquals("secret1", back.getPassword());
		assertEquals("小明", back.nickname);
		assertEquals(1, back.role);
		assertEquals(3, back.requirement);
		assertEquals(2, back.tags.size());
		// The second tag keeps id 5, so the tags come back in the order they were saved.
		assertEquals(5, back.tags.get(1).id);
		// tagsStr is rebuilt from the tag names in list order, joined by commas with no spaces.
		assertEquals("移动互联网,教育", back.tagsStr);
	}
}
