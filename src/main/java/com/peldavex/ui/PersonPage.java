/*
 * Shows the signed-in user's profile page, with name, signature, tags, round avatar and three
 * counts, and routes taps on its rows to edit dialogs or other pages. reloadUser reads the current
 * user from UserManager and switches the layout between a signed-in and a signed-out look. It runs
 * on view creation, on resume, after a login, after a successful edit and for most returned
 * activity results. Name and signature edits go through the shared dialog and modifyName fields to
 * ModifyUserTask, built with type 0 for the name or 1 for the signature, the same codes
 * modifyCallBack uses to pick the field it updates. Avatar changes come back through
 * onActivityResult from the gallery or camera, and refreshCount fetches the counts on a worker
 * thread and hands them to the handler through three int fields.
 */
package com.peldavex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Tag;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ModifyUserTask;
import com.peldavex.task.UploadIconTask;
import com.peldavex.ui.perion.EntrepreBgEdit;
import com.peldavex.ui.perion.MyInvestment;
import com.peldavex.ui.perion.MyProjectPage;
import com.peldavex.ui.perion.PersionInfoEdit;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.FileUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.ToastUtil;
import com.peldavex.util.URIUtil;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PersonPage extends Fragment implements View.OnClickListener {
	/**
	 * Inflated root that reloadUser reads views from; it is null until onCreateView runs, which is
	 * why loginSuccess checks it first.
	 */
	private View layout;

	/**
	 * Last non-null current user seen by reloadUser; initTag and the edit dialogs read it, and a
	 * logout does not clear it.
	 */
	private User user;

	private AsyImageView personIcon;

	private View main;

	private View tip;

	/**
	 * Request code for the gallery pick; the camera uses 2 and tag selection uses 3, so
	 * onActivityResult can tell the three results apart.
	 */
	private static int RESULT_LOAD_IMAGE = 1;

	/**
	 * Holds whichever edit dialog is open; each show method replaces it, and dialogDisimiss closes
	 * the current one.
	 */
	Dialog dialog;

	/**
	 * Input field of the current name or signature dialog, read by that dialog's confirm button.
	 */
	EditText modifyName;

	/**
	 * Written by refreshCount's worker thread and read by the handler only after the message is
	 * posted.
	 */
	private int myGroupNumber;
	private int myTopicNumber;
	private int mySaveTopicNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root layout parameters are not applied from a
		// container.
		layout = inflater.inflate(R.layout.layout_person, null);

		layout.findViewById(R.id.name).setOnClickListener(this);
		layout.findViewById(R.id.info_layout).setOnClickListener(this);
		layout.findViewById(R.id.bg_layout).setOnClickListener(this);
		layout.findViewById(R.id.project_layout).setOnClickListener(this);
		layout.findViewById(R.id.field_layout).setOnClickListener(this);
		layout.findViewById(R.id.for_edit).setOnClickListener(this);
		layout.findViewById(R.id.already_login_account)
				.setOnClickListener(this);
		layout.findViewById(R.id.route).setOnClickListener(this);
		layout.findViewById(R.id.proj_layout).setOnClickListener(this);
		layout.findViewById(R.id.ly_layout).setOnClickListener(this);
		layout.findViewById(R.id.group_layout).setOnClickListener(this);
		layout.findViewById(R.id.topic_layout).setOnClickListener(this);
		layout.findViewById(R.id.activity_layout).setOnClickListener(this);
		layout.findViewById(R.id.qr_code).setOnClickListener(this);
		layout.findViewById(R.id.setting).setOnClickListener(this);
		layout.findViewById(R.id.store).setOnClickListener(this);
		personIcon = (AsyImageView) layout.findViewById(R.id.person_icon);
		main = layout.findViewById(R.id.main_content);
		tip = layout.findViewById(R.id.no_login_tip);
		tip.setOnClickListener(this);
		personIcon.setDefaultImage(R.drawable.m);
		// Each bitmap the avatar view loads is passed through ImageUtils.toRoundCorner together
		// with the bg_head drawable before it is shown.
		personIcon.setFilter(new AsyImageView.ImageFilter() {

			@Override
			public Bitmap filter(Bitmap bitmap) {
				return ImageUtils.toRoundCorner(
						getActivity(),
						bitmap,
						BitmapFactory.decodeResource(getActivity()
								.getResources(), R.drawable.bg_head));
			}

			@Override
			public void onLoadSuccess() {
			}
		});
		// Fills the view for the current login state before it is returned; onResume calls
		// reloadUser again afterwards.
		reloadUser();
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Counts are fetched only here, so they are not refetched on resume.
		refreshCount();
	}

	@SuppressLint("NewApi")
	void initTag(LinearLayout tags_layout) {
		// Cleared first because reloadUser calls this on every refresh; without it tags would be
		// added again each time.
		tags_layout.removeAllViews();
		if (user.tags != null && user.tags.size() > 0) {
			// At most five tags are shown; with 8 tags only the first 5 are added.
			List<Tag> tags = user.tags.size() > 5 ? user.tags.subList(0, 5)
					: user.tags;
			for (Tag tag : tags) {
				TextView texTag = new TextView(getActivity());
				texTag.setText(tag.tagname);
				texTag.setBackground(getResources().getDrawable(
						R.drawable.bg_tag));
				texTag.setPadding(3, 1, 3, 1);
				texTag.setTextColor(getResources().getColor(R.color.white));
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 10, 0);
				// This second padding call replaces the first, so each tag ends with padding 5, 0,
				// 5, 0.
				texTag.setPadding(5, 0, 5, 0);
				tags_layout.addView(texTag, param);
			}
		} else {
			// With null or empty tags a single prompt label is shown instead.
			TextView texTag = new TextView(getActivity());
			texTag.setText("点击编辑标签");
			texTag.setBackgroundColor(Color.parseColor("#008B9E"));
			texTag.setPadding(3, 1, 3, 1);
			texTag.setTextColor(getResources().getColor(R.color.white));
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 10, 0);
			tags_layout.addView(texTag, param);
		}

		// The edit icon is always appended after the tags; it opens SelecteTagsPage with request
		// code 3, whose result falls into the reload branch of onActivityResult.
		ImageView img = new ImageView(getActivity());
		img.setImageResource(R.drawable.edit_selector);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(),
						SelecteTagsPage.class), 3);
			}
		});
		tags_layout.addView(img);
	}

	public void loginSuccess() {
		// Skips the reload when the view has not been created yet; onCreateView will load the user
		// then.
		if (layout != null)
			reloadUser();
	}

	private void showModifyName() {
		// Only opens while a user is signed in; the prefill reads the user field set by
		// reloadUser.
		if (UserManager.getInstance().getCurrentUser() != null) {
			dialog = new Dialog(getActivity(), R.style.MyDialog);
			View layout = getActivity().getLayoutInflater().inflate(
					R.layout.modify_name, null);
			modifyName = (EditText) layout.findViewById(R.id.input_name);
			if (user.nickname != null) {
				modifyName.setText(user.nickname);
				// Puts the cursor after the existing name.
				modifyName.setSelection(user.nickname.length());
			}
			layout.findViewById(R.id.btn_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogDisimiss();
						}
					});
			layout.findViewById(R.id.btn_sure).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String name = modifyName.getText().toString();
							// An empty name leaves the dialog open and sends nothing;
							// getText().toString() gives "" rather than null for an empty field.
							if (name == null || "".equals(name))
								return;
							dialogDisimiss();
							// An unchanged name closes the dialog without sending a request.
							if (!name.equals(user.nickname)) {
								ModifyUserTask task = new ModifyUserTask(
										PersonPage.this, 0);
								task.execute(name);
							}
						}
					});
			dialog.setContentView(layout);
			dialog.show();
		}
	}

	private void showModifyintroduce() {

		if (UserManager.getInstance().getCurrentUser() != null) {
			dialog = new Dialog(getActivity(), R.style.MyDialog);
			View layout = getActivity().getLayoutInflater().inflate(
					R.layout.modify_name, null);
			((TextView) layout.findViewById(R.id.title_text)).setText("请输入个人签名");
			modifyName = (EditText) layout.findViewById(R.id.input_name);
			modifyName.setText(user.introduce == null ? "" : user.introduce);
			layout.findViewById(R.id.btn_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogDisimiss();
						}
					});
			layout.findViewById(R.id.btn_sure).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String introduce = modifyName.getText()
									.toString();
							// An empty signature leaves the dialog open, so a signature cannot be
							// cleared from here.
							if (!TextUtils.isEmpty(introduce)) {
								dialogDisimiss();
								if (!introduce.equals(user.introduce)) {
									ModifyUserTask task = new ModifyUserTask(
											PersonPage.this, 1);
									task.execute(introduce);
								}
							}
						}
					});
			dialog.setContentView(layout);
			dialog.show();
		}
	}

	private void showModifyAvatar() {
		if (UserManager.getInstance().getCurrentUser() != null) {
			dialog = new Dialog(getActivity(), R.style.MyDialog);
			View layout = getActivity().getLayoutInflater().inflate(
					R.layout.modify_avatar, null);
			layout.findViewById(R.id.open_gallery).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// The gallery result comes back with RESULT_LOAD_IMAGE (1); the dialog
							// is closed right after the pick is launched.
							startActivityForResult(i, RESULT_LOAD_IMAGE);
							dialogDisimiss();
						}
					});
			layout.findViewById(R.id.open_camera).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera result comes back with request code 2 and carries a
							// thumbnail bitmap in the "data" extra.
							startActivityForResult(intent, 2);
							dialogDisimiss();
						}
					});
			dialog.setContentView(layout);
			dialog.show();
		}

	}

	private void dialogDisimiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * A resultCode of -1 means failure; any other value updates the in-memory current user, saves
	 * it to disk and redraws. Type 0 sets the nickname, 1 the signature; any other type still
	 * saves and reloads without changing a field.
	 */
	public void modifyCallBack(int resultCode, int type, String strValue) {
		if (resultCode == -1) {
			ToastUtil.showToast(getActivity(), "修改失败...");
		} else {
			User user = UserManager.getInstance().getCurrentUser();
			if (type == 0) {
				user.nickname = strValue;
			} else if (type == 1) {// 签名
				user.introduce = strValue;
			}
			UserManager.getInstance().saveUserToDisk(user);
			reloadUser();
			ToastUtil.showToast(getActivity(), "修改成功!");
		}
	}

	@Override
	public void onClick(View v) {
		// Introduce and person_icon get this listener only from reloadUser while a user is signed
		// in; reloadUser removes it on logout.
		switch (v.getId()) {
		case R.id.name:
			showModifyName();
			return;
		case R.id.share:
			ShareActivity
					.showShareWindow(
							getActivity(),
							String.format("我在创业周上发现很多精彩活动，邀请你们来参加！"),
							"http://app.startup-circle.example/app/show");
			return;
		case R.id.info_layout: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				Intent info = new Intent(getActivity(), PersionInfoEdit.class);
				startActivity(info);
			}
			break;
		}
		case R.id.person_icon:
			showModifyAvatar();
			break;
		case R.id.already_login_account: {
			// Logs out, opens the login page, then redraws so the page already shows the
			// signed-out state.
			UserManager.getInstance().logout(true);
			startActivity(new Intent(getActivity(), LoginActivity.class));
			reloadUser();
			break;
		}
		// Both the edit button and the signature text open the signature dialog.
		case R.id.for_edit:
		case R.id.introduce: {
			showModifyintroduce();
			break;
		}
		case R.id.bg_layout: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				Intent bg = new Intent(getActivity(), EntrepreBgEdit.class);
				startActivity(bg);
			}
			break;
		}
		// These two rows have no login check here; reloadUser hides them while signed out and
		// shows each one only for the matching role.
		case R.id.proj_layout:
			startActivity(new Intent(getActivity(), MyProjectPage.class));
			break;
		case R.id.ly_layout:
			startActivity(new Intent(getActivity(), MyInvestment.class));
			break;
		case R.id.group_layout:
			if (UserManager.getInstance().getCurrentUser() != null) {
				startActivity(new Intent(getActivity(), MyCirclePage.class));
			}
			break;
		case R.id.topic_layout:
			if (UserManager.getInstance().getCurrentUser() != null) {
				startActivity(new Intent(getActivity(), MyTopicPage.class));
			}
			break;
		case R.id.activity_layout:
			if (UserManager.getInstance().getCurrentUser() != null) {
				startActivity(new Intent(getActivity(), CreateActivityPage.class));
			}
			break;
		case R.id.project_layout: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				Intent pj = new Intent(getActivity(), MyProjectPage.class);
				startActivity(pj);
			}
			break;
		}
		case R.id.field_layout: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				Intent f = new Intent(getActivity(), MyInvestment.class);
				startActivity(f);
			}
			break;
		}
		case R.id.route: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				startActivity(new Intent(getActivity(), RoutePage.class));
			}
			break;
		}
		case R.id.qr_code: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				startActivity(new Intent(getActivity(), QRCodePage.class));
			}
			break;
		}
		case R.id.store: {
			if (UserManager.getInstance().getCurrentUser() != null) {
				startActivity(new Intent(getActivity(), MyStorePage.class));
			}
			break;
		}
		// Settings and the login prompt open without a signed-in user.
		case R.id.setting:
			startActivity(new Intent(getActivity(), SettingPage.class));
			break;
		case R.id.no_login_tip:
			startActivity(new Intent(getActivity(), LoginActivity.class));
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every resume so edits made on other pages show up.
		reloadUser();
	}
	
	/**
	 * Receives the signal from the counting thread in refreshCount and writes the three counts it
	 * stored into the count views on the handler's thread, unless the view is gone by then.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (getView() == null)
				return;
			((TextView)getView().findViewById(R.id.group_count)).setText(
					myGroupNumber + "");
			((TextView)getView().findViewById(R.id.topic_count)).setText(
					myTopicNumber + "");
			((TextView)getView().findViewById(R.id.store_count)).setText(
					mySaveTopicNumber + "");
		};
	};

	/**
	 * With a current user this fills name, tags, signature, avatar and role rows and hides the
	 * login prompt; without one it blanks them, removes the click listeners and shows the prompt.
	 */
	public void reloadUser() {
		User u = UserManager.getInstance().getCurrentUser();
		if (u != null) {
			user = u;
			layout.findViewById(R.id.already_login_account).setVisibility(
					View.GONE);
			main.setVisibility(View.VISIBLE);
			tip.setVisibility(View.GONE);
			((TextView)layout.findViewById(R.id.name)).setVisibility(View.VISIBLE);
			// A null or empty nickname shows a placeholder instead.
			if (TextUtils.isEmpty(user.nickname))
				((TextView) layout.findViewById(R.id.name))
						.setText("还未填写昵称哦…");
			else
				((TextView) layout.findViewById(R.id.name))
						.setText(user.nickname);

			LinearLayout tags_layout = (LinearLayout) this
					.layout.findViewById(R.id.tags_layout);
			tags_layout.setVisibility(View.VISIBLE);
			initTag(tags_layout);
			TextView introduce = ((TextView) layout
					.findViewById(R.id.introduce));
			if (TextUtils.isEmpty(user.introduce)) {
				introduce.setText("向更多创投圈的小伙伴们介绍下自己吧…");
			} else {
				introduce.setText(user.introduce);
			}
			introduce.setOnClickListener(this);
			personIcon.setOnClickListener(this);
			// Avatar URL is the image base URL, then the avatar path, then the thumbnail suffix
			// HttpProxy builds for 240 by 240.
			personIcon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + user.avatar
					+ HttpProxy.getThumbImageUrl(240, 240));
			// Role 0 shows the project row and role 1 the investment row; any other role shows
			// neither.
			if (u.role == 0) {
				layout.findViewById(R.id.proj_layout).setVisibility(
						View.VISIBLE);
			} else {
				layout.findViewById(R.id.proj_layout).setVisibility(View.GONE);
			}
			if (u.role == 1) {
				layout.findViewById(R.id.ly_layout).setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.ly_layout).setVisibility(View.GONE);
			}
		} else {
			((LinearLayout) layout.findViewById(R.id.tags_layout))
					.setVisibility(View.INVISIBLE);
			((TextView)layout.findViewById(R.id.name)).setVisibility(View.INVISIBLE);
			TextView introduce = ((TextView) layout
					.findViewById(R.id.introduce));
			introduce.setText("");
			// Signature taps do nothing while signed out.
			introduce.setOnClickListener(null);
			// Clears the avatar by loading an empty URL.
			personIcon.setImageUrl("");
			personIcon.setOnClickListener(null);
			layout.findViewById(R.id.already_login_account).setVisibility(
					View.VISIBLE);
			// The main content stays visible while signed out; only the login prompt is added.
			main.setVisibility(View.VISIBLE);
			tip.setVisibility(View.VISIBLE);
			// 隐藏项目和投资选项
			layout.findViewById(R.id.proj_layout).setVisibility(
					View.GONE);
			layout.findViewById(R.id.ly_layout).setVisibility(
					View.GONE);
		}
	}

	public void modifyIconSuccess(Bitmap bmp) {
		// Shows the given bitmap directly, without a reload from the server.
		personIcon.setImageBitmap(bmp);
	}

	public void refreshCount() {
		User u = UserManager.getInstance().getCurrentUser();
		// No request is made while signed out, so the counts keep their last values.
		if (u != null) {
			// Counts are requested with the user's token in the query string.
			final String URL = "/topic/selectMyArchiveNumber?token=" + u.getToken();

			new Thread() {
				@Override
				public void run() {
					try {
						HttpProxy httpProxy = new HttpProxy();
						HttpResponse response = httpProxy.get(URL);

						// A non-200 response, or any exception, sends no message, so the views
						// keep their old counts.
						if (response.getStatusLine().getStatusCode() == 200) {
							// 处理返回的数据
							String rev = EntityUtils.toString(response
									.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							// optInt gives 0 for a missing or non-numeric key.
							myGroupNumber = jsonObject
									.optInt("myGroupNumber");
							myTopicNumber = jsonObject
									.optInt("myTopicNumber");
							mySaveTopicNumber = jsonObject
									.optInt("mySaveTopicNumber");
							// The handler ignores the message code and only reads the three
							// fields.
							handler.sendEmptyMessage(1);
						}
					} catch (Exception exception) {
					}
				}
			}.start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked content URI is resolved to a file path (the DATA
		// column, else a copy of the content), because UploadIconTask is given a path.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();
			String picturePath = URIUtil.uriToPath(getActivity(), selectedImage);
			// 开启任务上传修改icon
			UploadIconTask t = new UploadIconTask(this);
			t.execute(picturePath);
		} else if (requestCode == 2) {
			// The camera returns a small thumbnail in the "data" extra; it is saved to a file so
			// UploadIconTask is given a path here too.
			if (data != null) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				if (bitmap != null) {
					String path = FileUtil.saveBitmapToFile(bitmap);
					// 开启任务上传修改icon
					UploadIconTask t = new UploadIconTask(this);
					t.execute(path);
				}
			}
		} else {
			// Every other result, including tag selection (3) and a cancelled gallery pick, just
			// redraws the user.
			reloadUser();
		}
	}

}
