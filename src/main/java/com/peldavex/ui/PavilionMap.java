/*
 * Shows a venue map image loaded from the map_url extra and lets the user share the activity
 * passed in the activity extra.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Activity;
import com.peldavex.task.ImageLoadTask;

public class PavilionMap extends MessageNotifyActivity{
    String url;
    Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pavilion_map);
        String url = getIntent().getStringExtra("map_url");
        activity = (Activity) getIntent().getSerializableExtra("activity");
        ImageView map = (ImageView) findViewById(R.id.map);
        new ImageLoadTask(map).load(url);
    }
    
    public void back(View v){
        finish();
    }
    
    public void share(View v){
        // The share text puts the activity's begin time and name, joined by a space, in front of a
        // fixed invitation, and is shared together with a fixed link.
        ShareActivity.showShareWindow(this, String.format(
				"%s，快来创业周一起参加！",
				activity.beginTime + " " + activity.name),
				"http://app.sample-share.example");
    }

}
