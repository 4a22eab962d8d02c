/*
 * Drives the topic detail screen. onCreate sizes the image columns and binds the views, then
 * either shows the passed topic or waits for TopicDetialTask to call callBack(TopicModel).
 * Comments arrive from CommentsTask one page per request, and callBack(List) chains the next page
 * while growing the list inside the scroll view. The task classes report back through the public
 * callBack, replaySuccess and storeSuccess methods, which redraw from model. Every write action
 * goes through checkLogin, and deletion runs its own HTTP request on a thread and reports through
 * handler.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.adapter.CommentAdapter;
import com.peldavex.bean.CommentModel;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicModel;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.chat.WebRequest;
import com.peldavex.task.CommentsTask;
import com.peldavex.task.ReplayTask;
import com.peldavex.task.ReportTopicTask;
import com.peldavex.task.ShareTopicTask;
import com.peldavex.task.StoreTopicTask;
import com.peldavex.task.TopicDetialTask;
import com.peldavex.ui.view.MyGridView;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.SmileUtils;
import com.peldavex.util.ToastUtil;
import com.zxing.view.ActionSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 帖子详情: the topic as a list row shows it, its comments one page at a time, and the actions
 * save, reply, share, report and delete. Started with "model" (and "group" when the circle is
 * known), or with "topic_id" alone, and then the topic is loaded first.
 */
public class TopicDetialPage extends Activity implements View.OnClickListener {
	/**
	 * Null until the topic arrives when the page was opened with "topic_id". Until then onClick
	 * ignores everything except back.
	 */
	private TopicModel model;
	// The circle of the topic; null when the page was opened without one.
	private Group group;

	private AsyImageView icon;
	private TextView name;
	private TextView time;
	private TextView content;
	private MyGridView images;
	private AsyImageView singleImg;
	private ImageView storeStatus;
	private TextView favar;
	private TextView comment;
	private TextView share;
	// The action row (tool_1..tool_4), hidden while the reply bar shows.
	private View toolLayout;
	/**
	 * The reply bar, shown in place of toolLayout by toReplay and hidden by hideReplay.
	 */
	private View inputLayout;
	private TextView replayName;
	private EditText input;

	private ListView listview;
	private CommentAdapter adapter;
	private List<CommentModel> comments = new ArrayList<CommentModel>();
	// 0-based page index of the next comments request
	private int cursor = 0;

	// The comment being answered; null when replying to the topic itself.
	private CommentModel replayTarget;

	/**
	 * Side in pixels of one square image cell. It is set in onCreate before any image is bound.
	 */
	private int colomWidth;
	private float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bbs_detial);

		int width = getResources().getDisplayMetrics().widthPixels;
		// density must be read before colomWidth is computed. With a width of 1080 px and density
		// 3, a column is (1080 - (30 + 40)) / 3 = 336 px after truncation.
		density = getResources().getDisplayMetrics().density;
		// One image column, as in TopicAdapter: the width minus 10dp and 40px, split into three.
		colomWidth = (int) ((width - (10 * density + 40)) / 3);

		initView();

		model = (TopicModel) getIntent().getSerializableExtra("model");
		group = (Group) getIntent().getSerializableExtra("group");
		if (model != null) {
			showTopic();
			loadComments();
		} else {
			// Opened from a circle banner with only the id (an int).
			int topicId = getIntent().getIntExtra("topic_id", -1);
			// A missing extra sends "-1". The task reports back through callBack(TopicModel),
			// which shows the topic and starts loading comments.
			new TopicDetialTask(this).execute(topicId + "");
		}
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		icon = (AsyImageView) findViewById(R.id.bbs_icon);
		name = (TextView) findViewById(R.id.bbs_name);
		time = (TextView) findViewById(R.id.bbs_time);
		content = (TextView) findViewById(R.id.content);
		images = (MyGridView) findViewById(R.id.images);
		singleImg = (AsyImageView) findViewById(R.id.single_img);
		storeStatus = (ImageView) findViewById(R.id.store_status);
		favar = (TextView) findViewById(R.id.favar);
		comment = (TextView) findViewById(R.id.comment);
		share = (TextView) findViewById(R.id.share);
		findViewById(R.id.tool_1).setOnClickListener(this);
		findViewById(R.id.tool_2).setOnClickListener(this);
		findViewById(R.id.tool_3).setOnClickListener(this);
		findViewById(R.id.tool_4).setOnClickListener(this);
		toolLayout = findViewById(R.id.tool);
		inputLayout = findViewById(R.id.input_layout);
		replayName = (TextView) findViewById(R.id.replay_name);
		input = (EditText) findViewById(R.id.input);
		findViewById(R.id.btnSend).setOnClickListener(this);

		// The default avatar shows until the image loads. The filter rounds each loaded bitmap
		// using bg_head.
		icon.setDefaultImage(R.drawable.m);
		icon.setFilter(new AsyImageView.ImageFilter() {

			@Override
			public Bitmap filter(Bitmap bitmap) {
				return ImageUtils.toRoundCorner(TopicDetialPage.this, bitmap,
						BitmapFactory.decodeResource(getResources(), R.drawable.bg_head));
			}

			@Override
			public void onLoadSuccess() {
			}
		});
		icon.setOnClickListener(this);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new CommentAdapter(this, comments);
		listview.setAdapter(adapter);
	}

	/**
	 * The comments list sits in the page's ScrollView, so it gets the height of all its rows.
	 */
	private void setListViewHeightBasedOnChilren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			// Each row is built fresh and measured with measure(0, 0), which is UNSPECIFIED both
			// ways, so wrapped rows take their natural height.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		// Adds one divider between each pair of rows: 3 rows of 100 px with 2 px dividers give 304
		// px.
		listView.getLayoutParams().height = totalHeight + listView.getDividerHeight() * (len - 1);
		listView.requestLayout();
	}

	/**
	 * Binds the topic to the views, as TopicAdapter binds a row.
	 */
	private void showTopic() {
		TextView title = (TextView) findViewById(R.id.title_text);
		// The title prefers the circle passed in, then the topic's own circle name, then a fixed
		// caption.
		if (group != null && !TextUtils.isEmpty(group.name)) {
			title.setText(group.name);
		} else if (!TextUtils.isEmpty(model.groupname)) {
			title.setText(model.groupname);
		} else {
			title.setText("帖子详情");
		}
		// The avatar path is appended to the server's host and requested at 180x180.
		icon.setImageUrl(WebRequest.IMG_URL + model.avatar + HttpProxy.getThumbImageUrl(180, 180));
		name.setText(model.nickname);
		// Drops the seconds of createTime.
		if (model.createTime != null && model.createTime.length() >= 3) {
			// For example, "12:30:45" becomes "12:30". A shorter or null value leaves the time
			// view unchanged.
			time.setText(model.createTime.substring(0, model.createTime.length() - 3));
		}
		//设置表情文字
		Spannable span = SmileUtils.getSmiledText(this, model.content);
		content.setText(span, TextView.BufferType.SPANNABLE);

		// No images hides both views; one image shows it as a single square; more use the grid.
		if (model.images == null) {
			singleImg.setVisibility(View.GONE);
			images.setVisibility(View.GONE);
		} else if (model.images.length == 1) {
			singleImg.setVisibility(View.VISIBLE);
			images.setVisibility(View.GONE);
			singleImg.setImageUrl(model.images[0] + HttpProxy.getThumbImageUrl(colomWidth, colomWidth));
			singleImg.setOnClickListener(this);
			// The view is sized to the same colomWidth square that the thumb suffix requests.
			singleImg.getLayoutParams().width = colomWidth;
			singleImg.getLayoutParams().height = colomWidth;
			singleImg.setAdjustViewBounds(true);
		} else {
			singleImg.setVisibility(View.GONE);
			images.setVisibility(View.VISIBLE);
			// Reached with two or more images. An empty array also lands here and gives a visible
			// grid of zero height.
			setGridViewAdapter(images, model.images);
		}
		showCounts();
	}

	/**
	 * The save state and the save, reply and share counts.
	 */
	private void showCounts() {
		// Reads only model, so it is reused after replies and saves to redraw the counts.
		if (model.saved) {
			storeStatus.setImageResource(R.drawable.btn_has_store);
		} else {
			storeStatus.setImageResource(R.drawable.btn_not_store);
		}
		favar.setText(model.saveNumber + "");
		comment.setText(model.replyNumber + "");
		share.setText(model.shareNumber + "");
	}

	private void setGridViewAdapter(MyGridView grid, final String[] values) {
		float SPACING = 5 * density;
		// 总共行数
		int rowCount = (int) Math.ceil((values.length + 0.0) / 3);
		// Sizes the grid for all its rows so it never scrolls. For example, 4 images give ceil(4 /
		// 3) = 2 rows, and with colomWidth 336 and density 3 the height is round(2 * (336 + 15)) =
		// 702 px.
		grid.getLayoutParams().height = Math.round(rowCount * (colomWidth + SPACING));

		ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, values) {
			// Builds a new cell on every call and ignores convertView. A tap on a cell opens the
			// full image from the same URL without the thumb suffix.
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each cell is one image sized to a column-wide square.
				LinearLayout layout = new LinearLayout(TopicDetialPage.this);
				AsyImageView asynew = new AsyImageView(TopicDetialPage.this);
				asynew.setImageUrl(getItem(position) + HttpProxy.getThumbImageUrl(colomWidth, colomWidth));
				layout.addView(asynew, colomWidth, colomWidth);
				return layout;
			}
		};
		grid.setAdapter(itemAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showBigImage(values[position]);
			}
		});
	}

	private void showBigImage(String url) {
		Intent show = new Intent(this, ShowBigImage.class);
		// Only "remotepath" is set, so ShowBigImage takes its download path.
		show.putExtra("remotepath", url);
		startActivity(show);
	}

	private void loadComments() {
		// Asks for page cursor of this topic. Each successful page raises cursor in
		// callBack(List).
		new CommentsTask(this).execute(model.id + "", cursor + "");
	}

	/**
	 * TopicDetialTask's result: the topic, or null when it could not be loaded.
	 */
	public void callBack(TopicModel topic) {
		if (topic == null) {
			// There is nothing to show without the topic, so the page closes.
			ToastUtil.showToast(this, "获取帖子失败!");
			finish();
			return;
		}
		model = topic;
		showTopic();
		loadComments();
	}

	/**
	 * CommentsTask's result: one page of comments, or null when there are no more (or the request
	 * failed). The whole list shows in the ScrollView, so each page asks for the next.
	 */
	public void callBack(List<CommentModel> list) {
		if (list == null) {
			return;
		}
		// Raised before the next request, so pages 0, 1, 2 and so on are fetched in turn. The
		// chain stops only when the task returns null.
		cursor++;
		adapter.addMore(list);
		setListViewHeightBasedOnChilren(listview);
		loadComments();
	}

	/**
	 * Opens the reply bar, answering the given comment, or the topic when it is null.
	 */
	public void toReplay(CommentModel c) {
		if (!checkLogin()) {
			return;
		}
		// Remembered for btnSend, which passes it to ReplayTask.
		replayTarget = c;
		if (c == null) {
			replayName.setText("回复 楼主");
		} else {
			replayName.setText("回复 @" + c.nickname);
		}
		toolLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.VISIBLE);
		// Focus comes first, so showSoftInput has a focused view to open the keyboard for.
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Closes the reply bar and brings back the action bar.
	 */
	private void hideReplay() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		inputLayout.setVisibility(View.GONE);
		toolLayout.setVisibility(View.VISIBLE);
		// Cleared so that a later reply targets the topic unless toReplay sets a comment.
		replayTarget = null;
	}

	/**
	 * ReplayTask's result: the new comment goes to the end of the list.
	 */
	public void replaySuccess(CommentModel c) {
		// Appends the comment and regrows the list, then counts one more reply locally without
		// reloading the topic.
		adapter.addItem(c);
		setListViewHeightBasedOnChilren(listview);
		model.replyNumber++;
		showCounts();
		input.setText("");
		hideReplay();
	}

	/**
	 * StoreTopicTask has already toggled model.saved and saveNumber.
	 */
	public void storeSuccess() {
		showCounts();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the reply bar.
		if (inputLayout.getVisibility() == View.VISIBLE) {
			hideReplay();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back works even before the topic has loaded.
		case R.id.back:
			finish();
			return;
		}
		// Nothing else works before the topic is there.
		if (model == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.bbs_icon:
			Intent toUser = new Intent(this, UserDetialPage.class);
			toUser.putExtra("userid", model.userId);
			startActivity(toUser);
			break;
		case R.id.single_img:
			// single_img gets this listener only in the branch for exactly one image, so images[0]
			// exists.
			showBigImage(model.images[0]);
			break;
		case R.id.tool_1:// 收藏
			if (checkLogin()) {
				new StoreTopicTask(this, model).execute();
			}
			break;
		case R.id.tool_2:// 回复楼主
			// Replies to the topic; toReplay checks login itself.
			toReplay(null);
			break;
		case R.id.tool_3:// 分享
			if (checkLogin()) {
				new ShareTopicTask(this).execute(model.id + "");
			}
			break;
		case R.id.tool_4:// 更多
			// Login is checked per item inside the sheet.
			showOther();
			break;
		case R.id.btnSend:// 发送
			String text = input.getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				ToastUtil.showToast(this, "请输入内容");
			} else if (checkLogin()) {
				// The trimmed text is sent. A null replayTarget means the reply is to the topic.
				new ReplayTask(this, replayTarget).execute(model.id + "", text);
			}
			break;
		}
	}

	private void showOther() {
		new ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
				.addSheetItems(new String[] { "删除", "举报" }, ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// 1 is the first item.
								if (which == 1) {
									// delete checks login and rights itself, while the report item
									// checks login here.
									delete();
								} else if (checkLogin()) {
									new ReportTopicTask(TopicDetialPage.this).execute(model.id + "");
								}
							}
						}).show();
	}

	/**
	 * Deletes the topic; only its author or the circle owner may. On success the caller gets
	 * "topic_id" (a long) and drops the topic from its list.
	 */
	private void delete() {
		if (!checkLogin()) {
			return;
		}
		final User user = UserManager.getInstance().getCurrentUser();
		// The circle-owner test needs the "group" extra. Without it, only the topic's author
		// passes.
		boolean owner = group != null && group.userId == user.userid;
		if (!owner && model.userId != user.userid) {
			ToastUtil.showToast(this, "您不是圈主无法删除帖子");
			return;
		}
		new Thread() {
			public void run() {
				// The request path carries the user's token and the topic id as query parameters.
				String URL = "/topic/deleteTopic?token=" + user.getToken() + "&topicId=" + model.id;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject obj = new JSONObject(rev);
						// Only HTTP 200 with a JSON status of 1 counts as deleted. Any other
						// status code, status value or exception falls through to -5.
						if (obj.getInt("status") == 1) {
							handler.sendEmptyMessage(5);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(-5);
			}
		}.start();
	}

	/**
	 * Runs on the main thread, so its toasts and finish may touch the UI. Only 5 and -5 are ever
	 * sent.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 5) {
				ToastUtil.showToast(TopicDetialPage.this, "删除成功");
				Intent i = new Intent();
				i.putExtra("topic_id", model.id);
				// RESULT_OK is set only on success. A failure leaves the page open and sets no
				// result.
				setResult(RESULT_OK, i);
				finish();
			} else if (msg.what == -5) {
				ToastUtil.showToast(TopicDetialPage.this, "删除失败");
			}
		}
	};

	/**
	 * Without a logged-in user the login screen opens and false is returned.
	 */
	private boolean checkLogin() {
		if (UserManager.getInstance().getCurrentUser() == null) {
			ToastUtil.showToast(this, "请先登录");
			Intent i = new Intent(this, LoginActivity.class);
			// The calling action is dropped and is not resumed after login.
			startActivity(i);
			return false;
		}
		return true;
	}
}
