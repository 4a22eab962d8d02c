/*
 * Shows four role items. A tap records the item's index and shows only that item's mark, and the
 * save button sends the index to the server on a worker thread. The handler runs on the main
 * thread. On success it copies the index into the current user's role and closes the activity;
 * otherwise it shows a failure message.
 */
package com.peldavex;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 选择身份: User.roles 之一, 保存到 /user/registerRole (role 从1开始).
 */
public class RoleFragment extends Fragment implements OnClickListener {

	private View contentView;
	/**
	 * -1 means no role chosen yet; saving is refused while it stays -1.
	 */
	private int currentIndex = -1;
	/**
	 * ITEMS and TIPS are parallel: TIPS[i] is the mark shown for ITEMS[i], so both arrays must
	 * keep the same length and order.
	 */
	private static final int[] ITEMS = { R.id.item_0, R.id.item_1, R.id.item_2, R.id.item_3 };
	private static final int[] TIPS = { R.id.s_0, R.id.s_1, R.id.s_2, R.id.s_3 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.layout_set_role, container, false);
		for (int id : ITEMS) {
			contentView.findViewById(id).setOnClickListener(this);
		}
		contentView.findViewById(R.id.save_role).setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		// The ids are distinct, so at most one index matches. A click on save matches none and
		// keeps the earlier choice.
		for (int i = 0; i < ITEMS.length; i++) {
			if (v.getId() == ITEMS[i]) {
				currentIndex = i;
			}
		}
		// This runs for every click, save included, and redraws the marks from currentIndex.
		for (int i = 0; i < TIPS.length; i++) {
			contentView.findViewById(TIPS[i]).setVisibility(currentIndex == i ? View.VISIBLE : View.GONE);
		}
		if (v.getId() == R.id.save_role) {
			if (currentIndex < 0) {
				ToastUtil.showToast(getActivity(), "请选择您的身份");
				return;
			}
			saveRole();
		}
	}

	private void saveRole() {
		final User user = UserManager.getInstance().getCurrentUser();
		new Thread() {
			public void run() {
				// Example: the third item, index 2, sends role=3. The token also travels in the
				// query string.
				String URL = "/user/registerRole?token=" + user.getToken() + "&role=" + (currentIndex + 1);
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
						// Success needs both status 1 and errorcode 0; anything else, including a
						// non-200 reply, ends in the -1 message.
						if (obj.getInt("status") == 1 && obj.getInt("errorcode") == 0) {
							handler.sendEmptyMessage(1);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(-1);
			};
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The fragment may be detached before the reply arrives; getActivity is then null and
			// the result is dropped.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 1) {
				// Stores the zero-based index, one less than the role value sent to the server.
				UserManager.getInstance().getCurrentUser().role = currentIndex;
				ToastUtil.showToast(getActivity(), "身份设置成功");
				getActivity().finish();
			} else {
				ToastUtil.showToast(getActivity(), "身份设置失败");
			}
		};
	};
}
