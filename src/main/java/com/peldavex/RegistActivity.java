/*
 * Registers a new account by phone number. Tapping the reload-code view requests a verification
 * code on a background thread and starts a countdown thread. The regist button checks the input
 * and posts the registration form on another thread. Every worker thread reports back through the
 * one Handler by its what value, so all widget changes happen on the main thread. The shared
 * timeUp counter drives the countdown, and the handler can set it to -1 to end the countdown
 * early.
 */
package com.peldavex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.ActivityUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 用户注册页面
 */

@SuppressLint("CutPasteId")
public class RegistActivity extends Activity {
	
	private EditText  moblieView;
	private EditText  codeView;
	private EditText  passwordView;
	private EditText  etInvite;
	/**
	 * Seconds left before another code can be requested. The timer thread reads and decrements it,
	 * while the click listener and the handler write it; any negative value means idle.
	 */
	private   int  timeUp=0;
	
	private  TextView loadCodeView;
	
	private  String codeStr;
	
	private Button  regist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		moblieView=(EditText)this.findViewById(R.id.edit_account);
		codeView=(EditText)this.findViewById(R.id.code_view);
		passwordView=(EditText)this.findViewById(R.id.pwd);
		etInvite = (EditText)this.findViewById(R.id.etInvite);
		regist=(Button)this.findViewById(R.id.regist);	
		loadCodeView=(TextView)this.findViewById(R.id.reload_code);
		loadCodeView.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String moblie=moblieView.getText().toString();
				// Only an 11-character entry is accepted; anything else, including 10 or 12
				// digits, only shows a toast and sends no request.
				if(!TextUtils.isEmpty(moblie)&&moblie.length()==11){
					getcode(moblie);
					// The counter is set before timer() starts so that its loop runs, and the view
					// stays disabled until a tick sees timeUp below zero.
					timeUp=60;
					codeView.setText("");
					timer();
					loadCodeView.setEnabled(false);
				}else{
					ToastUtil.showToast(getBaseContext(), "请输入正确的手机号码");
				}
			}
		});
		

		// Paired with ActivityUtil.remove in onDestroy.
		ActivityUtil.add(this);
	}
	
	public  void back(View v){
		this.finish();
	}
	
	/**
	 * The checks run in order: mobile, then code, then a password of 6 to 12 characters inclusive.
	 * A 5-character password stops here, while a 12-character one passes.
	 */
	public void  regist(View v){
		String mobile=moblieView.getText().toString();
		String code=codeView.getText().toString();
		String pwd=passwordView.getText().toString();
		String invite = etInvite.getText().toString();
		if(TextUtils.isEmpty(mobile)){
			ToastUtil.showToast(getBaseContext(), "手机号不能为空");
			return;
		}else if(TextUtils.isEmpty(code)){
			ToastUtil.showToast(getBaseContext(), "验证码不能为空");
			return;
		}else if(pwd.length()<6||pwd.length()>12){
			ToastUtil.showToast(getBaseContext(), "密码在6-12位之间");
			return;
		}
		if(TextUtils.isEmpty(invite)){
			invite = "0";
		}
		toRegist(mobile, code, pwd,invite);
	}
	
	
	private  void  getcode(final String  mobile){
		new Thread(){

			@Override
			public void run() {
				// A non-200 status posts no message, so the countdown simply runs out.
				String  URL="/user/register?mobile="+mobile;
				try {
					HttpResponse response=new HttpProxy().get(URL);
					if(response.getStatusLine().getStatusCode()==200){
						String rev=EntityUtils.toString(response.getEntity());
						JSONObject jsonObject=new JSONObject(rev);
						if(jsonObject.has("code")){
							codeStr=jsonObject.getString("code");
							handler.sendEmptyMessage(0);
						}else{
							int errorcode=jsonObject.getInt("errorcode");
							// The server's errorcode becomes the message what. Any value the
							// handler does not list falls into its last branch, which reports the
							// number as already registered.
							handler.sendEmptyMessage(errorcode);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
	
	String password;
	String username;
	
	private   void toRegist(final String mobile,final String code,final String pwd,final  String invite){

		new Thread(){
			public void run() {
				
				// 密码放在 POST 表单中, 不出现在地址里
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile", mobile));
				params.add(new BasicNameValuePair("code", code));
				params.add(new BasicNameValuePair("password", pwd));
				params.add(new BasicNameValuePair("invite", invite));
				try {
					HttpResponse  res=new HttpProxy().post("/user/mobilecode", params);
					if(res.getStatusLine().getStatusCode()==200){
						String str=EntityUtils.toString(res.getEntity());
						JSONObject  obj=new JSONObject(str);
					    // A null model falls through to the -2 message. Otherwise the user is
					    // logged in again with the same mobile and password, and that result is
					    // what gets saved.
					    User  u=User.toPersonPageModel(obj);
					    if(u!=null){
					    	u=UserManager.getInstance().login(mobile, pwd,true);
					    	UserManager.getInstance().saveUserToDisk(u);
					    	handler.sendEmptyMessage(1);
					    	return ;		    	
					    }			
					}
				    handler.sendEmptyMessage(-2);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
			}
		}.start();
	
	}
	

    private  void  timer(){
    	new Thread(){
    		public void run() {
    			// Each pass ticks, sleeps one second, then decrements. Starting from 60, the ticks
    			// show 60 down to 0, and the loop exits at -1. The final tick re-enables the view.
    			while(timeUp>=0){
    				handler.sendEmptyMessage(100);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				timeUp--;
    			}
    			handler.sendEmptyMessage(100);
    		}
    	}.start();
    };
    

	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){
				// code sent; the countdown keeps running
			}else if(msg.what==-1){
				ToastUtil.showToast(getBaseContext(), "获取验证码失败");
				timeUp=-1;
				// Forcing timeUp to -1 ends the timer loop after its current sleep, and the
				// immediate tick restores the view without waiting for it.
				handler.sendEmptyMessage(100);
			}else if(msg.what==100){
				// The countdown label is written first and is replaced when the counter has gone
				// negative.
				loadCodeView.setText("重新获取验证码("+timeUp+")");
	    		if(timeUp<0){
	    			loadCodeView.setText("获取验证码");		
	    			loadCodeView.setEnabled(true);
	    		}
			}else if(msg.what==1){
				ToastUtil.showToast(getBaseContext(), "注册成功!");
				// This page finishes before the tag page opens, so going back from tags does not
				// return to registration.
				RegistActivity.this.finish();
				Intent i = new Intent(RegistActivity.this, RegistSelecteTagsPage.class); 
				startActivity(i);
			}else  if(msg.what==-2){
				ToastUtil.showToast(getBaseContext(), "注册失败!");
			}else {
				ToastUtil.showToast(getBaseContext(), "该手机号码已经注册过!");
				timeUp=-1;
				handler.sendEmptyMessage(100);
			}
		};
	};	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ActivityUtil.remove(this);

	};
	
}
