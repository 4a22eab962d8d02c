/*
 * Lists events. onCreate shows the layout with a progress bar and starts a thread running
 * loadData. loadData fetches the events, turns each JSON row into an Activity and posts to the
 * handler. The handler calls callBack, which fills the list and hides the progress bar.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.peldavex.R;
import com.peldavex.adapter.ActivityAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckPage extends MessageNotifyActivity {
    private ProgressBar initProgress;
    private ListView listView;
    private ActivityAdapter adapter;
    /**
     * Raw list of Activity models, written by the loading thread; it stays null until a reply with
     * at least one row.
     */
    private ArrayList data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_luck);
        listView = (ListView) findViewById(R.id.activity_list);
        initProgress = (ProgressBar) findViewById(R.id.initProgress);
        new Thread() {
            public void run() {
                loadData();
            }
        }.start();
    }

    public void back(View v) {
        finish();
    }

    private void loadData() {
        String URL = "/main/getEvents";
        HttpProxy httpProxy = new HttpProxy();
        try {
            HttpResponse response = httpProxy.get(URL);
            // A non-200 reply or any caught exception sends no message, so the progress bar keeps
            // spinning.
            if (response.getStatusLine().getStatusCode() == 200) {
                String rev = EntityUtils.toString(response.getEntity());
                JSONObject obj = new JSONObject(rev);
                JSONArray activityJson = obj.getJSONArray("rows");
                int len = activityJson.length();
                // An empty rows array leaves data null but still sends the message; callBack then
                // does nothing and the progress bar stays.
                if (len > 0) {
                    data = new ArrayList();
                    for (int i = 0; i < len; i++) {
                        data.add(Activity.jsonToModel(activityJson.getJSONObject(i)));
                    }
                }
                handler.sendEmptyMessage(0);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            callBack();
        }
    };

    /**
     * Runs on the main thread. The first call with data creates the adapter; a later call appends
     * the data through addActicitt and reattaches the adapter. With null data, neither branch
     * changes anything.
     */
    public void callBack() {
        if (adapter == null) {
            if (data != null) {
                adapter = new ActivityAdapter(this, data);
                listView.setAdapter(adapter);
                initProgress.setVisibility(View.GONE);
            }
        } else {
            if (data != null) {
                adapter.addActicitt(data);
                listView.setAdapter(adapter);
                initProgress.setVisibility(View.GONE);
            }
        }
    }

}
