/*
 * Shows and edits the current user's profile (nickname, introduction, avatar and up to five tags),
 * then saves the chosen tags to the server before opening the main tab screen. reloadUser redraws
 * the screen from UserManager's current user. It runs on create, on resume, after edits and after
 * returning from other activities, so edits change that shared user object and are then redrawn.
 * Name and introduction edits go through dialogs that start ModifyUserTask. Avatar changes come
 * back through onActivityResult and are uploaded with UploadIconTask. The tags field starts from
 * the launching intent; modifyTags posts it on a worker thread, and the Handler finishes the flow
 * on the UI thread.
 */
package com.peldavex;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavex.bean.Tag;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ModifyUserTask;
import com.peldavex.task.SendRegisterMessageTask;
import com.peldavex.task.UploadIconTask;
import com.peldavex.ui.SelecteTagsPage;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SetDetialUserInfoPage extends Activity  implements View.OnClickListener{
	
	  /**
	   * Request code for the gallery pick. The camera uses the literal 2 and the tag picker uses
	   * 3, so onActivityResult tells the three results apart by these numbers.
	   */
	  private static int RESULT_LOAD_IMAGE = 1;
	  private AsyImageView personIcon;
	  private User user;
	  EditText modifyName;
	  Dialog dialog;
	  private View tip,main;
	  /**
	   * Tags passed in through the "tags" extra, which may be null. They are shown only when the
	   * user has no tags of their own, and they are what modifyTags sends.
	   */
	  private ArrayList<Tag> tags;
	  
	    /**
	     * Ends the flow: opens MainTabActivity with the personPage tab and login=true, then
	     * finishes this screen so Back does not return here.
	     */
	    private Runnable toMain = new Runnable(){
	    	@Override
	    	public void run() {
	    		Intent mainPage = new Intent(getBaseContext(),MainTabActivity.class);
	    	    mainPage.putExtra("tags", "personPage");
	    	    mainPage.putExtra("login", true);
	    	    startActivity(mainPage);
		    	SetDetialUserInfoPage.this.finish();
	    	}
	    };
	    
	    /**
	     * Built with the no-argument constructor while the activity is constructed, so it is bound
	     * to the main looper and handleMessage can touch the UI and start activities. 1 means the
	     * tags were saved; -2 means any failure from modifyTags.
	     */
	    private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(final Message msg) {
	        	if(msg.what == 1){
	        		//修改成功
	        		UserManager.getInstance().getCurrentUser().tags = tags;
	        		// Cancels any queued post of toMain, then runs it directly, so the main screen
	        		// is opened only once.
	        		handler.removeCallbacks(toMain);
	        		toMain.run();
	        		SendRegisterMessageTask task = new SendRegisterMessageTask();
	        		task.execute();
	        	}else if(msg.what == -2){
	        		//修改失败
	        		ToastUtil.showToast(SetDetialUserInfoPage.this, "标签设置失败");
	        	}
	        }
	    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_set_more_detial_info);
		// Unchecked cast; a missing extra leaves tags null, which modifyTags treats the same as an
		// empty list.
		tags = (ArrayList<Tag>)this.getIntent().getSerializableExtra("tags");
		findViewById(R.id.name).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText("完善个人资料");
		findViewById(R.id.info_layout).setOnClickListener(this);
		findViewById(R.id.bg_layout).setOnClickListener(this);
		findViewById(R.id.project_layout).setOnClickListener(this);
		findViewById(R.id.field_layout).setOnClickListener(this);
		findViewById(R.id.for_edit).setOnClickListener(this);
		findViewById(R.id.already_login_account).setOnClickListener(this);
		
		findViewById(R.id.proj_layout).setOnClickListener(this);
		findViewById(R.id.ly_layout).setOnClickListener(this);
		personIcon = (AsyImageView) findViewById(R.id.person_icon);
		main=findViewById(R.id.main_content);
		tip=findViewById(R.id.no_login_tip);
		tip.setOnClickListener(this);
		personIcon.setDefaultImage(R.drawable.m);
		// Every loaded avatar bitmap is passed to ImageUtils.toRoundCorner together with the
		// bg_head drawable before it is displayed.
		personIcon.setFilter(new AsyImageView.ImageFilter() {
			
			@Override
			public Bitmap filter(Bitmap bitmap) {
				return ImageUtils.toRoundCorner(SetDetialUserInfoPage.this, bitmap,
						BitmapFactory.decodeResource(getResources(), R.drawable.bg_head));
			}

			@Override
			public void onLoadSuccess() {
				
			}
		});
		// The first draw happens here; onResume calls reloadUser again straight after.
		reloadUser();
	}
	
	/**
	 * Rebuilds the tag row from scratch, with a cap of five chips. For example, seven user tags
	 * show indices 0 to 4. The user's own tags win over the intent tags; if neither has entries, a
	 * single "click to edit tags" chip is shown instead. The edit icon is always added last.
	 */
	void initTag(LinearLayout tags_layout){
		tags_layout.removeAllViews();
		if(user.tags!=null&&user.tags.size()>0){
			List<Tag> tags;
			if(user.tags.size()>5){
				tags = user.tags.subList(0, 5);
			}else{
				tags =user.tags;
			}
			for(Tag tag:tags){
				TextView texTag = new TextView(this);
				texTag.setText(tag.tagname);
				texTag.setBackgroundColor(Color.parseColor("#008B9E"));
				texTag.setPadding(3, 1, 3, 1);
				texTag.setTextColor(getResources().getColor(R.color.white));
				LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 10, 0);
				tags_layout.addView(texTag,param);
			}
		}else if(this.tags!=null&&tags.size()>0){
			List<Tag> tags;
			if(this.tags.size()>5){
				tags = this.tags.subList(0, 5);
			}else{
				tags =this.tags;
			}
			for(Tag tag:tags){
				TextView texTag = new TextView(this);
				texTag.setText(tag.tagname);
				texTag.setBackgroundColor(Color.parseColor("#008B9E"));
				texTag.setPadding(3, 1, 3, 1);
				texTag.setTextColor(getResources().getColor(R.color.white));
				LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 10, 0);
				tags_layout.addView(texTag,param);
			}
		}else{
			TextView texTag = new TextView(this);
			texTag.setText("点击编辑标签");
			texTag.setBackgroundColor(Color.parseColor("#008B9E"));
			texTag.setPadding(3, 1, 3, 1);
			texTag.setTextColor(getResources().getColor(R.color.white));
			LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 10, 0);
			tags_layout.addView(texTag,param);
		}
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.edit_selector);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetDetialUserInfoPage.this,SelecteTagsPage.class);
				// This tags is the field, not a branch local. The current selection is passed to
				// the picker, whose result comes back as request 3.
				if(tags!=null)
					intent.putExtra("tags", tags);
				startActivityForResult(intent, 3);
			}
		});
		tags_layout.addView(img);
	}
	
	public void back(View v){
		finish();
	}
	
	public void loginSuccess(){
		reloadUser();
	}
	
	/**
	 * Public with a View parameter, the shape a layout's android:onClick attribute needs.
	 */
	public void registDone(View v){
		modifyTags();
	}
	
	// modify name
  private void showModifyName(){
	 // Does nothing when no user is logged in. The dialog and modifyName fields are shared with
	 // the other edit dialogs, so only one can be live at a time.
	 if(UserManager.getInstance().getCurrentUser()!=null){
	  dialog = new Dialog(this, R.style.MyDialog);  
	  View layout = getLayoutInflater().inflate(R.layout.modify_name, null);
	  modifyName=(EditText) layout.findViewById(R.id.input_name);
	  if(user.nickname!=null){
		  modifyName.setText(user.nickname);
		  modifyName.setSelection(user.nickname.length());
	  }
	  layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogDisimiss();
		}
    });
	layout.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name=modifyName.getText().toString();
				// An empty name returns early and leaves the dialog open for another try.
				if(name==null||"".equals(name)){
					return ;
				}
				dialogDisimiss();
				// An unchanged name closes the dialog without sending a request. Type 0 tells
				// ModifyUserTask the value is the nickname.
				if(!name.equals(user.nickname)){
					ModifyUserTask task = new ModifyUserTask(SetDetialUserInfoPage.this,0);
					task.execute(name);
				 }
			}
	   });
	    dialog.setContentView(layout);
	    dialog.show();
	 }
  }
  
//modify Intro
private void showModifyintroduce(){
	if(UserManager.getInstance().getCurrentUser()!=null){
		dialog = new Dialog(this, R.style.MyDialog);  
		// Reuses the name dialog layout with relabeled title and prompt. Type 1 below marks the
		// value as the introduction.
		View layout = getLayoutInflater().inflate(R.layout.modify_name, null);
		((TextView)layout.findViewById(R.id.title_text)).setText("修改自我介绍");
		((TextView)layout.findViewById(R.id.input_title)).setText("请输入自己介绍");
		modifyName=(EditText) layout.findViewById(R.id.input_name);
		modifyName.setText(user.introduce==null?"":user.introduce);
		layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDisimiss();
			}
		});
		layout.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String introduce=modifyName.getText().toString();
						// Same rules as the name dialog: an empty entry keeps the dialog open, and
						// an unchanged text sends nothing.
						if(TextUtils.isEmpty(introduce)){
							return ;
						}
						dialogDisimiss();
						if(!introduce.equals(user.introduce)){
							ModifyUserTask task = new ModifyUserTask(SetDetialUserInfoPage.this,1);
							task.execute(introduce);
						}
					}
				});
		dialog.setContentView(layout);
		dialog.show();
	}
}
  
//modify Avatar(头像)
 private void showModifyAvatar(){
	if(UserManager.getInstance().getCurrentUser()!=null){
	    dialog = new Dialog(this, R.style.MyDialog);  
	    View layout = getLayoutInflater().inflate(R.layout.modify_avatar, null);
	    layout.findViewById(R.id.open_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
                      Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                 // The gallery result returns under RESULT_LOAD_IMAGE; the camera below returns
                 // under 2. Each dialog dismisses itself after launching.
                 startActivityForResult(i, RESULT_LOAD_IMAGE);
			   dialogDisimiss();
			}
	    });
	   layout.findViewById(R.id.open_camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                startActivityForResult(openCameraIntent, 2);
	                dialogDisimiss();
				}
		   });
	       dialog.setContentView(layout);
	       dialog.show();
  }
}
 
  /**
   * Safe to call when no dialog was ever created or it is already closed.
   */
  private void dialogDisimiss(){
	  if(dialog!=null&&dialog.isShowing()){
		  dialog.dismiss();
	  }
  }
 
/**
 * resultCode -1 means failure. Otherwise type 0 and 1 are the same codes the name and introduction
 * dialogs give ModifyUserTask. The new value is written into the shared user, persisted, then
 * redrawn. Any other type still saves and redraws unchanged data.
 */
public void modifyCallBack(int resultCode,int type,String strValue){
	  if(resultCode==-1){
		  ToastUtil.showToast(this, "修改失败...");
	  }else{
		  User user=UserManager.getInstance().getCurrentUser();
		  if(type==0){
		      user.nickname=strValue;
		  }else if(type==1){
			  user.introduce=strValue;
		  }
		  UserManager.getInstance().saveUserToDisk(user);
		  this.reloadUser();
		  ToastUtil.showToast(this, "修改成功!");
	  }
  }
  @Override
  public void onClick(View v) {
	 switch (v.getId()) {
	case R.id.name:
		showModifyName();
		break;
	case R.id.info_layout:
		// Like bg_layout, project_layout and field_layout, this opens its editor only for a
		// logged-in user. proj_layout and ly_layout skip that check, because reloadUser hides them
		// while logged out.
		if(UserManager.getInstance().getCurrentUser()!=null){
		Intent info = new Intent(SetDetialUserInfoPage.this,
				PersionInfoEdit.class);
		SetDetialUserInfoPage.this.startActivity(info);
		}
		break;
	case R.id.person_icon:
		showModifyAvatar();
		break;
	case R.id.for_edit:
	case R.id.introduce:
		showModifyintroduce();
		break;
	case R.id.bg_layout:
		if(UserManager.getInstance().getCurrentUser()!=null){
		Intent bg = new Intent(SetDetialUserInfoPage.this,
				EntrepreBgEdit.class);
		SetDetialUserInfoPage.this.startActivity(bg);
		}
		break;
		
		case R.id.proj_layout:
			startActivity(new Intent(SetDetialUserInfoPage.this,
					MyProjectPage.class));
			break;
		case R.id.ly_layout:
			startActivity(new Intent(SetDetialUserInfoPage.this,
					MyInvestment.class));
			break;
		
	case R.id.project_layout:
		if(UserManager.getInstance().getCurrentUser()!=null){
		Intent pj = new Intent(SetDetialUserInfoPage.this,
				MyProjectPage.class);
		SetDetialUserInfoPage.this.startActivity(pj);
		}
		break;
	case R.id.field_layout:
	      if(UserManager.getInstance().getCurrentUser()!=null){
		Intent f = new Intent(SetDetialUserInfoPage.this,
				MyInvestment.class);
		SetDetialUserInfoPage.this.startActivity(f);
	      }
		break;
	case R.id.already_login_account:
	case R.id.no_login_tip:
		startActivity(new Intent(SetDetialUserInfoPage.this, LoginActivity.class));
		break;
	default:
		break;
	}
  }  
  
  @Override
	public void onResume(){
	  super.onResume();
	  reloadUser();
  }
  
  //重新加载用户
  public void reloadUser(){
	  // The logged-in branch fills every field and turns on the click handlers. The logged-out
	  // branch blanks the name, tags and introduction and removes the avatar and introduction
	  // listeners, so tapping them does nothing.
	  User u = UserManager.getInstance().getCurrentUser();
	  if(u!=null){
		  user=u;
		  findViewById(R.id.already_login_account).setVisibility(View.GONE);
		  main.setVisibility(View.VISIBLE);
		  tip.setVisibility(View.GONE);
		  ((TextView)findViewById(R.id.name)).setVisibility(View.VISIBLE);
		  if(TextUtils.isEmpty(user.nickname)){
			  ((TextView)findViewById(R.id.name)).setText("还未填写昵称哦…");
		  }else{
			  ((TextView)findViewById(R.id.name)).setText(user.nickname);
		  }
		  //tags_layout
		  LinearLayout tags_layout = (LinearLayout)findViewById(R.id.tags_layout);
		  tags_layout.setVisibility(View.VISIBLE);
		  initTag(tags_layout);
		  //个人介绍
		  TextView introduce=(TextView)findViewById(R.id.introduce);
		  if(TextUtils.isEmpty(user.introduce)){
			  introduce.setText("向更多创投圈的小伙伴们介绍下自己吧…");
		  }else{
			  introduce.setText(user.introduce);
		  }
		  introduce.setOnClickListener(this);
		  //头像
		  personIcon.setOnClickListener(this);
		  // The avatar URL is the image base URL, then the user's avatar value, then a 240x240
		  // thumbnail suffix from HttpProxy.
		  personIcon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL+user.avatar+HttpProxy.getThumbImageUrl(240, 240));
		  // Role 0 shows only the project entry, role 1 shows only the investment entry, and any
		  // other role hides both.
		  if(u.role==0){
				findViewById(R.id.proj_layout).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.proj_layout).setVisibility(View.GONE);
			}
			if(u.role==1){
				findViewById(R.id.ly_layout).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.ly_layout).setVisibility(View.GONE);
			}
	  }else{
		  //tags
		  ((LinearLayout)findViewById(R.id.tags_layout)).setVisibility(View.INVISIBLE);
		  ((TextView)findViewById(R.id.name)).setVisibility(View.INVISIBLE);
		  TextView introduce=(TextView)findViewById(R.id.introduce);
		  introduce.setText("");
		  introduce.setOnClickListener(null);
		  //头像
		  personIcon.setImageUrl("");
		  personIcon.setOnClickListener(null);
		  findViewById(R.id.already_login_account).setVisibility(View.VISIBLE);
		  main.setVisibility(View.VISIBLE);
		  findViewById(R.id.proj_layout).setVisibility(View.GONE);
		  findViewById(R.id.ly_layout).setVisibility(View.GONE);
	  }
 }
  
  /**
   * Shows the new bitmap directly instead of reloading it from the URL.
   */
  public void modifyIconSuccess(Bitmap bmp){
	  personIcon.setImageBitmap(bmp);
  }
  
  //设置标签 
  private void modifyTags(){
	  // With no tags there is nothing to save, so the register message is sent and the screen
	  // moves straight to the main page on the calling thread.
	  if(this.tags==null||tags.size()==0){
		  SendRegisterMessageTask task = new SendRegisterMessageTask();
	      task.execute();
    		handler.removeCallbacks(toMain);
    		toMain.run();
	  }else{
		  // The network call runs off the main thread, and results reach the UI only through
		  // handler messages.
		  new Thread() {
	        	@Override
				public void run() {
	        		String URL = "/user/modifyTags?token=" + user.getToken();
	        		String tag_ids = null;
                    // Joins ids with commas and no trailing comma. Ids 3, 7 and 9 give "3,7,9", so
                    // the URL ends "&tagIds=3,7,9".
                    for(Tag tag:tags){
                      if(tag_ids==null){
                    	   tag_ids = tag.id+"";
                    		  continue;
                       }
                    	  tag_ids+=","+tag.id;
                    	}
	        		URL += "&tagIds="+tag_ids;
	        		try {
	        			HttpResponse response = new HttpProxy().get(URL);
	        			if (response.getStatusLine().getStatusCode() == 200) {
	        				String rev = EntityUtils.toString(response.getEntity());
	        				JSONObject obj = new JSONObject(rev);
	        				int status = obj.getInt("status");
	        				int return_code = obj.getInt("errorcode");
	        				// Success needs three things: HTTP 200, status 1 and errorcode 0.
	        				// Anything else, including a missing JSON key or a network exception
	        				// caught below, reports -2.
	        				if (status == 1&&return_code == 0) {
	        					handler.sendEmptyMessage(1);
	        				}else{
	        					handler.sendEmptyMessage(-2);
	        				}
	        			}else{
	        				handler.sendEmptyMessage(-2);
	        			}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        			handler.sendEmptyMessage(-2);
	        		}
	        	}
	        }.start();
	        
	  }    	
  }
  
  @Override
  public void onActivityResult( int requestCode, int resultCode,  Intent data) { 
         super.onActivityResult(requestCode, resultCode, data); 

         // Resolves the picked content URI to a file path, then uploads that file.
         if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) { 
                 Uri selectedImage = data.getData(); 
                 // The DATA column when the provider has one, else a copy of the picture's content.
                 String picturePath = URIUtil.uriToPath(this, selectedImage); 
                 
                 //上传头像
                 UploadIconTask task = new UploadIconTask(this);
                 task.execute(picturePath);
         } else if (requestCode == 2) {
             if (data != null) {
                 Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                 if (bitmap != null) {
                     String path = FileUtil.saveBitmapToFile(bitmap);
                     UploadIconTask uploadIconTask = new UploadIconTask(
                             this);
                     uploadIconTask.execute(path);
                 }
             }
         }else{
        	 // Cancelling the tag picker clears the intent tags, so the fallback display and
        	 // modifyTags no longer use them. Every other result, including unmatched request
        	 // codes, ends in a redraw.
        	 if(requestCode==3&&resultCode==RESULT_CANCELED){
        		 tags = null;
        	 }
        	 reloadUser();
         }
 } 
}
