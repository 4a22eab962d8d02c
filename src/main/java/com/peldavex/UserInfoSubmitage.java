/*
 * Hosts the user-info submit page and, on first creation only, adds a RoleFragment into
 * fragment_container.
 */
package com.peldavex;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class UserInfoSubmitage extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_user_info_submit_page);
		// A recreated page gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			RoleFragment role = new RoleFragment();
			replacPage(role);
		}
	}
	/**
	 * Adds rather than replaces, so any fragment already in the container stays; nothing is put on
	 * the back stack.
	 */
	public void replacPage(Fragment fragement){
		getFragmentManager().beginTransaction().add(R.id.fragment_container, fragement).commit();
	}
}
