/*
 * Edits one text field of a user's startup project and hands the new text back to the caller. The
 * index extra picks the title and which user field fills the box, and the canModify extra decides
 * whether saving is possible. modifyProject returns the text as the value extra with the index as
 * the result code, so index 2 comes back as result code 2.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.util.ToastUtil;

public class MyrojectInutage extends MessageNotifyActivity {
    private TextView titleView;

    private EditText valueView;
    private String value;
    private int index;
    private boolean canModify = true;
    String pjName,pjIntro,pjMarketing,pjFinance,pjStructure,pjTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_project_input);
        titleView = (TextView) findViewById(R.id.title_text);
        // The field keeps the extra, so modifyProject returns it as the result code.
        index = getIntent().getIntExtra("index", 0);
        User user = (User) getIntent().getSerializableExtra("user");
        value = getIntent().getStringExtra("value");
        View save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                modifyProject();
            }
        });
        valueView = (EditText) findViewById(R.id.input);
        // Prefills only when the extra is non-empty, and puts the cursor after the last character.
        if (!TextUtils.isEmpty(value)) {
            valueView.setText(value);
            valueView.setSelection(value.length());
        }
        // Defaults to editable when the extra is absent. Read-only mode hides save and disables
        // the input, so this screen then returns no value.
        canModify = getIntent().getBooleanExtra("canModify", true);
        if (canModify) {
            save.setVisibility(View.VISIBLE);
        } else {
            save.setVisibility(View.GONE);
            valueView.setEnabled(false);
        }
        // This runs after the prefill from "value": for indexes 0 to 5 a passed user's field
        // replaces that text; with no user it stays. Index 3 is the team and 5 is the structure.
        if (index==0) {
            titleView.setText("创业项目-项目名称");
            valueView.setText(user!=null?user.pjName:value);
        }else if (index==1) {
            titleView.setText("创业项目-项目介绍");
            valueView.setText(user!=null?user.pjIntro:value);
        }else if (index==2) {
            titleView.setText("创业项目-市场前景");
            valueView.setText(user!=null?user.pjMarketing:value);
        }else if (index==3) {
            titleView.setText("创业项目-团队介绍");
            valueView.setText(user!=null?user.pjTeam:value);
        }else if (index==4) {
            titleView.setText("创业项目-财务");
            valueView.setText(user!=null?user.pjFinance:value);
        }else if (index==5) {
            titleView.setText("创业项目-融资");
            valueView.setText(user!=null?user.pjStructure:value);
        }
    }

    public void back(View view) {
        finish();
    }

    private void modifyProject() {
        String newvalue = valueView.getText().toString();
        // Compares against the value extra, not against any text a user field put in the box.
        // Unchanged text closes without setting a result.
        if (newvalue.equals(value)) {
            finish();
        }else {
            // Blank or whitespace-only text keeps the screen open and shows a toast.
            if (newvalue.trim().length() ==0) {
                ToastUtil.showToast(this, "请输入内容..");
            }else {
                Intent i= new Intent();
                i.putExtra("value", newvalue);
                // The caller learns which field was edited from the result code.
                setResult(index, i);
                finish();
            } 
        }
    }
}
