/*
 * Shows a screen with two activity cards and a share button, and offers static helpers that open a
 * bottom share dialog from any Activity. Each showShareWindow overload first rewrites the static
 * fields currentToShareImagePath, currentTopic and handler. It then gives every dialog button a
 * MenuOnClick, which starts a ShareSDK share for the clicked platform. A ShareListener takes the
 * platform's result, routes it through UIHandler into handleMessage and shows a toast; when a
 * topic was given, a successful share also calls share(), which reports it to the server on a
 * worker thread and signals the caller's Handler. Because the fields are static, the latest
 * showShareWindow call decides what any later click uses.
 */
package com.peldavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.avos.avoscloud.LogUtil;
import com.peldavex.bean.TopicModel;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ShareActivityTask;
import com.peldavex.ui.ActivityDetialPage;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageCache;
import com.peldavex.util.MD5Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ShareActivity extends Activity  {
	
	/**
	 * Share text templates: SHARE_GUEST has two %s placeholders and SHARE_ACTIVITY has one, while
	 * the others are fixed text. Within this class only SHARE_APP is used, by the share button.
	 */
	public static final String SHARE_FILE = "分享我刚参加的创业周活动，有不少珍贵资料，赶快下载，手慢无！";
	public static final String SHARE_APP = "我在创业周上发现很多精彩活动，邀请你们来参加！";
	public static final String SHARE_LUCKY = "好想要这个奖品！快来帮我一起抢！创业周app真好玩！";
	public static final String SHARE_ENTERPRISE = "我在创业周上看到一些好玩的项目，可能就是下一个阿里巴巴噢，来看看？";
	public static final String SHARE_GUEST = "%s在%s演讲，有面对面交流的机会，赶快报名！";
	public static final String SHARE_USER = "我在创业周上找到一位创业牛人，实在很牛，来看看Ta的资料认识一下！";
	public static final String SHARE_ACTIVITY = "%s，快来创业周一起参加！";
	public static final String SHARE_TRIP = "我在创业周上近期有个%@活动，你们看看，一起加入？";
	
	/**
	 * File name, relative to the app cache directory, of the picture to attach to the two Wechat
	 * shares; null means the app icon is sent instead. Each showShareWindow overload sets it
	 * before the dialog opens.
	 */
	public static String currentToShareImagePath;
	/**
	 * Holds the last bitmap decoded for a Wechat share. It is replaced on each such share that has
	 * an image path, and ShareListener.handleMessage empties it once the platform reports back.
	 */
	static ImageCache imageCache;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShareWindow(ShareActivity.this, SHARE_APP, "http://share.example");
			}
		});
		// The task receives this activity; loadTaskFinished is the method that fills the two
		// cards, and it needs at least two entries.
		new ShareActivityTask(this).execute();
	}

	/**
	 * Turns a Platform action constant into its name for toast text, e.g. Platform.ACTION_SHARE
	 * gives "ACTION_SHARE"; any value without a case gives "UNKNOWN".
	 */
	public static String actionToString(int action) {
		switch (action) {
		case Platform.ACTION_AUTHORIZING:
			return "ACTION_AUTHORIZING";
		case Platform.ACTION_GETTING_FRIEND_LIST:
			return "ACTION_GETTING_FRIEND_LIST";
		case Platform.ACTION_FOLLOWING_USER:
			return "ACTION_FOLLOWING_USER";
		case Platform.ACTION_SENDING_DIRECT_MESSAGE:
			return "ACTION_SENDING_DIRECT_MESSAGE";
		case Platform.ACTION_TIMELINE:
			return "ACTION_TIMELINE";
		case Platform.ACTION_USER_INFOR:
			return "ACTION_USER_INFOR";
	case Platform.ACTION_SHARE:
			return "ACTION_SHARE";
		default: {
			return "UNKNOWN";
		}
		}

	}
	
	

	/**
	 * Receives a share result from ShareSDK and re-posts it as a Message. arg1 is 1 for complete,
	 * 2 for error and 3 for cancel, and arg2 is the action. obj is the Platform, or the Throwable
	 * for errors. handleMessage then reads these fields; the Activity is kept only for the toast.
	 */
	private static class ShareListener implements PlatformActionListener, Callback {
		
		private Activity context ;
		
		
		public ShareListener(Activity context) {
			this.context = context;
		}

		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			Message msg = new Message();
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = plat;
			UIHandler.sendMessage(msg, this);
			LogUtil.log.e("peldavex","--------------------onComplete------------------");
		}

		public void onCancel(Platform plat, int action) {
			Message msg = new Message();
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = plat;
			UIHandler.sendMessage(msg, this);
			LogUtil.log.e("peldavex","--------------------onCancel------------------");
		}

		/**
		 * obj is the Throwable here, not the Platform, which is why the error branch of
		 * handleMessage inspects its class name and never casts it to Platform.
		 */
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
			Message msg = new Message();
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = t;
			UIHandler.sendMessage(msg, this);
			LogUtil.log.e("peldavex","--------------------onError------------------");
		}

		/**
		 * Starts from the action name as the toast text and overrides it for each result code; a
		 * code other than 1, 2 or 3 leaves the action name as the toast. Always returns false
		 * after showing the toast.
		 */
		public boolean handleMessage(Message msg) {
			// Once any result arrives, whether success, error or cancel, the bitmap cached for the
			// share is no longer needed.
			if(imageCache!=null){
				imageCache.clear();
			}
			String text = actionToString(msg.arg2);
			switch (msg.arg1) {
			case 1: {
				Platform plat = (Platform) msg.obj;
				text = "分享成功";
				// Only the topic overload of showShareWindow leaves currentTopic set, so only
				// topic shares are reported to the server; other shares just show the toast.
				if(currentTopic!=null){
					share();
					LogUtil.log.e("------", "after share");
				}
			}
				break;
			case 2: {
				if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())) {
					text = "分享失败";
				} else if ("WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
					text = "分享失败";
				}else{
					text = "分享失败";
				}
			}
				break;
			case 3: {
				Platform plat = (Platform) msg.obj;
				// For a platform named P and arg2 equal to Platform.ACTION_SHARE this reads "P
				// canceled at ACTION_SHARE", since text still holds actionToString(msg.arg2).
				text = plat.getName() + " canceled at " + text;
			}
				break;
			}
			
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			return false;
		}

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private static TopicModel currentTopic;
	private static Handler handler;
	/**
	 * Opens the share dialog for plain app sharing with the fixed title. It clears the image path,
	 * topic and handler, so nothing from an earlier topic share is attached or reported.
	 */
	public static void showShareWindow(final Activity context,String shareContent,String url) {
		currentToShareImagePath = null;
		currentTopic = null;
		handler = null;
		final AlertDialog materialDialog = new AlertDialog.Builder(context)
				.create();
		Window window = materialDialog.getWindow();
		// 设置显示动画
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		window.setWindowAnimations(R.style.bottomDialogStyle);
		// The dialog must be shown before setContentView, because AlertDialog installs its own
		// layout when it is first shown and would replace a content view set earlier.
		materialDialog.show();
		materialDialog.setContentView(R.layout.dialog_share);
		WindowManager.LayoutParams params = window
				.getAttributes();
		if (params == null)
			params = new WindowManager.LayoutParams();

		WindowManager manager = context.getWindowManager();
		Display display = manager.getDefaultDisplay();

		// Full display width and content height, together with the bottom gravity set above, make
		// the dialog a sheet across the bottom of the screen.
		materialDialog.getWindow().setLayout(display.getWidth(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		materialDialog.findViewById(R.id.s_weixin_friend).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_weixin_friend0).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_qq).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_sina).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_friend).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_copy).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				materialDialog.dismiss();
				
			}});
		
	}
	
	/**
	 * Same dialog, but with a caller-chosen title and an image. imagePath names a file in the app
	 * cache directory, which the Wechat shares read. Topic and handler are cleared, so no server
	 * report follows.
	 */
	public static void showShareWindow(final Activity context,String title,String shareContent,String url, String imagePath) {
		currentToShareImagePath = imagePath;
		currentTopic = null;
		handler = null;
		final AlertDialog materialDialog = new AlertDialog.Builder(context)
				.create();
		Window window = materialDialog.getWindow();
		// 设置显示动画
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		window.setWindowAnimations(R.style.bottomDialogStyle);
		materialDialog.show();
		materialDialog.setContentView(R.layout.dialog_share);
		WindowManager.LayoutParams params = window
				.getAttributes();
		if (params == null)
			params = new WindowManager.LayoutParams();

		WindowManager manager = context.getWindowManager();
		Display display = manager.getDefaultDisplay();

		materialDialog.getWindow().setLayout(display.getWidth(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		materialDialog.findViewById(R.id.s_weixin_friend).setOnClickListener(new MenuOnClick(context, title, shareContent, url));
		materialDialog.findViewById(R.id.s_weixin_friend0).setOnClickListener(new MenuOnClick(context, title, shareContent, url));
		materialDialog.findViewById(R.id.s_qq).setOnClickListener(new MenuOnClick(context, title, shareContent, url));
		materialDialog.findViewById(R.id.s_sina).setOnClickListener(new MenuOnClick(context, title, shareContent, url));
		materialDialog.findViewById(R.id.s_friend).setOnClickListener(new MenuOnClick(context, title, shareContent, url));
		materialDialog.findViewById(R.id.s_copy).setOnClickListener(new MenuOnClick(context, title, shareContent, url));
		materialDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				materialDialog.dismiss();
				
			}});
		
	}
	
	/**
	 * Click listener for one share button. It keeps the title, text and link given to
	 * showShareWindow, while the image and topic come from the static fields read at click time.
	 */
	private static class MenuOnClick implements OnClickListener{
		
		private String title;
		private Activity context;
		private String content;
		private String url;
		
		public MenuOnClick(Activity context, String title, String content, String url) {
			this.title = title;
			this.context = context;
			this.content = content;
			this.url = url;
		}
		
		@Override
		public void onClick(View v) {
			// Picks the share path from the clicked view's id: the two Wechat ids build
			// ShareParams directly, and s_sina goes through the OnekeyShare dialog with the fixed
			// title.
			switch (v.getId()) {
			case R.id.s_weixin_friend:
				shareToWeixinFriend(context, title, content, url);
				break;
			case R.id.s_weixin_friend0:
				shareToWeixinFriend0(context, title, content, url);
				break;
			case R.id.s_sina:
				showShare(context, false, "SinaWeibo", false,content ,url);
				break;
			}
			
		}
		
	}
	
	/**
	 * Opens the dialog for sharing a topic. It keeps topic and msgHandler so that a successful
	 * share is reported by share() and the handler gets 3 or -3. topic must not be null, because
	 * its images field is read at once.
	 */
	public static void showShareWindow(final Activity context,String shareContent,String url,Handler msgHandler,TopicModel topic) {
		currentToShareImagePath = null;
		currentTopic = topic;
		handler = msgHandler;
		
		// If the topic has no images, the path stays null and the app icon is attached instead.
		if(currentTopic.images!=null&&currentTopic.images.length>=1){// 缓存中第一张图片的文件名
			currentToShareImagePath = MD5Util.toMd5((""+currentTopic.images[0]+HttpProxy.getThumbImageUrl(topic.imgWidth, topic.imgWidth)).getBytes());
			LogUtil.log.e("peldavex", "------------"+currentToShareImagePath);
		}
		
		final AlertDialog materialDialog = new AlertDialog.Builder(context)
				.create();
		Window window = materialDialog.getWindow();
		// 设置显示动画
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		window.setWindowAnimations(R.style.bottomDialogStyle);
		materialDialog.show();
		materialDialog.setContentView(R.layout.dialog_share);
		WindowManager.LayoutParams params = window
				.getAttributes();
		if (params == null)
			params = new WindowManager.LayoutParams();

		WindowManager manager = context.getWindowManager();
		Display display = manager.getDefaultDisplay();

		materialDialog.getWindow().setLayout(display.getWidth(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		materialDialog.findViewById(R.id.s_weixin_friend).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_weixin_friend0).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_qq).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_sina).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_friend).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.s_copy).setOnClickListener(new MenuOnClick(context, "创业周", shareContent, url));
		materialDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				materialDialog.dismiss();
				
			}});
		
	}

	/**
	 * Shares a link with title and text to the "Wechat" platform using share type 4. It attaches
	 * the cached picture, or the app icon if there is no path or the file can't be decoded. A new
	 * ShareListener for each call reports the result.
	 */
	public static void shareToWeixinFriend(Activity context,String title,String content,String url) {
		ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setText(content);
		sp.setShareType(4);
		sp.setUrl(url);
		
		if(currentToShareImagePath!=null){
			File cacheFile = MyApplication.getAppliction().getCacheDir();
			File imageFile = new File(cacheFile, currentToShareImagePath);
			// decodeFile returns null for a missing or unreadable file, which is what sends the
			// else branch to the app icon.
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			// A fresh cache replaces the static one on every share that has a path, and
			// handleMessage clears it when the result comes in.
			imageCache = new ImageCache();
			
			LogUtil.log.e("------", "bitmap==null,imageFile="+imageFile.getAbsolutePath());
			
			if(bitmap!=null){
				imageCache.putImage(currentToShareImagePath, bitmap);
				sp.setImageData(bitmap);
			}else{
				sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
				
			}
		}else{
			sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
		}

		Platform plat = ShareSDK.getPlatform("Wechat");

		plat.setPlatformActionListener(new ShareListener(context));
		
		plat.share(sp);
	}

	/**
	 * Same as shareToWeixinFriend, but to the "WechatMoments" platform; it is reached only through
	 * MenuOnClick.
	 */
	private static void shareToWeixinFriend0(Activity context,String title,String content,String url) {
		ShareParams sp = new ShareParams();
		sp.setTitle(title);
		sp.setText(content);
		sp.setShareType(4);
		sp.setUrl(url);
		
		if(currentToShareImagePath!=null){
			File cacheFile = MyApplication.getAppliction().getCacheDir();
			File imageFile = new File(cacheFile, currentToShareImagePath);
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			imageCache = new ImageCache();
			if(bitmap!=null){
				imageCache.putImage(currentToShareImagePath, bitmap);
				sp.setImageData(bitmap);
			}else{
				sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
			}
		}else{
			sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
		}
		Platform plat = ShareSDK.getPlatform("WechatMoments");
		plat.setPlatformActionListener(new ShareListener(context));
		plat.share(sp);
	}
	/**
	 * Fills the two activity cards from entries 0 and 1 of the list and makes each card open
	 * ActivityDetialPage with its entry as the "activity" extra. With a null list or fewer than
	 * two entries nothing changes, so the progress and card views keep their current visibility.
	 * Must run on the main thread, since it touches views.
	 */
	public void loadTaskFinished(final List<com.peldavex.bean.Activity> activity) {
		if (activity == null || activity.size()<2) {
		} else {
			findViewById(R.id.progress).setVisibility(View.GONE);
			findViewById(R.id.activitys).setVisibility(View.VISIBLE);
			
			TextView tv = (TextView) findViewById(R.id.share_activity_date);
			          // Prefixing with "" turns any field into text, so a null field shows as
			          // "null" rather than throwing.
			          tv.setText(""+activity.get(0).beginTime);
			          tv = (TextView) findViewById(R.id.share_activity_location);
			          tv.setText(""+activity.get(0).address);
				      tv = (TextView) findViewById(R.id.share_activity_title);
				      tv.setText(""+activity.get(0).name);
				      tv = (TextView) findViewById(R.id.share_activity_people);
				      tv.setText(""+activity.get(0).raffle);
			AsyImageView im = (AsyImageView) findViewById(R.id.share_activity_pic);
			im.setDefaultImage(R.drawable.activity_detial_page_default_icon);
			// Each card's picture URL is WebRequest.IMG_URL followed by the entry's img field.
			im.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + activity.get(0).img);
			      tv = (TextView) findViewById(R.id.share_activity_date1);
	              tv.setText(""+activity.get(1).beginTime);
	              tv = (TextView) findViewById(R.id.share_activity_location1);
	              tv.setText(""+activity.get(1).address);
	              tv = (TextView) findViewById(R.id.share_activity_title1);
	              tv.setText(""+activity.get(1).name);
	              tv = (TextView) findViewById(R.id.share_activity_people1);
	              tv.setText(""+activity.get(1).raffle);
				im = (AsyImageView) findViewById(R.id.share_activity_pic1);
				im.setDefaultImage(R.drawable.activity_detial_page_default_icon);
				im.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + activity.get(1).img);
				// The listeners capture the final list, so each card keeps opening the entry it
				// was filled from.
				findViewById(R.id.share_activity_area).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ShareActivity.this, ActivityDetialPage.class);
						intent.putExtra("activity", activity.get(0));
						startActivity(intent);
					}
				});
				findViewById(R.id.share_activity1_area).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ShareActivity.this, ActivityDetialPage.class);
						intent.putExtra("activity", activity.get(1));
						startActivity(intent);
					}
				});
		}
	}
	
	/**
	 * Reports a completed topic share to the server. Without a current user it does nothing, and
	 * the handler gets no message. The request runs on a new thread, off the main thread. A
	 * status-1 reply raises the topic's shareNumber and sends 3 to the handler; anything else,
	 * including a non-200 response or an exception, sends -3.
	 */
	private static void share(){
		final User user = UserManager.getInstance().getCurrentUser();
		// Taken now, so a showShareWindow call before the thread runs doesn't change them.
		final TopicModel currentTopic = ShareActivity.currentTopic;
		final Handler handler = ShareActivity.handler;
		if(user!=null){
			new Thread(){
				@Override
				public void run() {
					String url = "/topic/shareTopic";
					// For token t and topic id 42 this gives
					// "/topic/shareTopic?token=t&topicId=42", a relative path handed to
					// HttpProxy.get.
					String URL = url+"?token="+user.getToken()+"&topicId="+currentTopic.id;
					try {
						HttpResponse response = new HttpProxy().get(URL);
						if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
							String rev = EntityUtils.toString(response.getEntity());
							JSONObject result = new JSONObject(rev);
							boolean success = result.getInt("status")==1;
							if(success){
								// The count changes on the same TopicModel object the caller
								// passed to showShareWindow, so code reading it after message 3
								// sees the new value.
								currentTopic.shareNumber++;
								handler.sendEmptyMessage(3);
								return;
							}
						}
						handler.sendEmptyMessage(-3);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-3);
					}
				}
			}.start();
		}
	}

	/**
	 * Opens the OnekeyShare dialog with the fixed title, the given text and link, and the app icon
	 * as the notification icon. When platform is non-null, the share goes to that platform only.
	 */
	private static void showShare(Activity context , boolean silent, String platform, boolean captureView, String shareContent, String url) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.app_icon, context.getString(R.string.app_name));
		// title标题
		oks.setTitle("创业周");
		// text是分享文本
		oks.setText(shareContent);
		oks.setUrl(url);
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(true);
		
		if(platform!=null){
			oks.setPlatform(platform);
		}
		
		oks.setDialogMode();
		// ShareContentCustomizeDemo leaves the params unchanged, so every platform gets the values
		// set above.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		
		 oks.setInstallUrl("http://www.mob.com");
		 oks.setExecuteUrl("kakaoTalkTest://starActivity");

		oks.show(context);
	}

}
