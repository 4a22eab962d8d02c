/*
 * Base activity for the app's screens. onCreate registers a receiver for chat messages, contact
 * changes, user-info updates and login, and records the activity in ActivityUtil; onDestroy
 * reverses both. The receiver maps each broadcast action to an empty hook that subclasses
 * override.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.peldavex.util.ActivityUtil;

/**
 * 这个类是基类
 * 
 * 监听新消息、登录、用户信息更新与联系人变更广播，并根据广播的类型进行任务分发
 */
public class MessageNotifyActivity extends Activity {

	private NewMessageBroadcastReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		intentFilter.addAction(EMChatManager.getInstance()
				.getOfflineMessageBroadcastAction());
		intentFilter.addAction(EMChatManager.getInstance()
				.getContactInviteEventBroadcastAction());
		intentFilter.addAction(EMContactManager.getContactChangeAction());
		intentFilter.addAction("action_userinfo_update");
		intentFilter.addAction("action_login");

		// Registered in onCreate and unregistered in onDestroy, so subclass hooks fire for the
		// activity's whole life, even while it is paused.
		registerReceiver(msgReceiver, intentFilter);
		ActivityUtil.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
		ActivityUtil.remove(this);
	}
	
	
    class NewMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            // New and offline messages share one hook. The contact-invite action is registered but
            // matches no branch, so it triggers no call.
            if(EMChatManager.getInstance().getNewMessageBroadcastAction().equals(action)||EMChatManager.getInstance().getOfflineMessageBroadcastAction().equals(action)) {
                onMessageNotify();
            } else if("action_userinfo_update".equals(action)){
                onUserInfoUpdate();
            }else if("action_login".equals(action)) {
                onLogin();
            }  else if(EMContactManager.getContactChangeAction().equals(action)){
				onContactChange();
			}
        }
    }
    
    protected void onLogin() {
        
    }
    
    protected void onMessageNotify() {
        
    }
    
    protected void onUserInfoUpdate() {
        
    }
    
    protected void onContactChange() {
        
    }
}
