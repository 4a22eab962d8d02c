/*
 * Base screen that, after the parent resume, reports each resume to the EaseMob chat manager.
 */
package com.peldavex;

import com.easemob.chat.EMChatManager;
import com.peldavex.ui.MessageNotifyActivity;

public class BaseActivity extends MessageNotifyActivity {

    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().activityResumed();
    }
}
