/*
 * Lists all news items. onCreate starts loadMarquees, whose thread fetches the items, parses each
 * JSON row into a Marquee and posts to the handler. The handler calls setAdapter, which fills the
 * list only when at least one item arrived. Failures and non-200 replies are printed and leave the
 * list empty.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.Marquee;
import com.peldavex.util.HttpProxy;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarqueeListPage extends MessageNotifyActivity {

    private ListView listview;
    /**
     * Null until a reply with rows. The background thread fills it before sending the message, and
     * after that only the main thread reads it.
     */
    private ArrayList<Marquee> marquees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_marguee_list);
        listview = (ListView) findViewById(R.id.marquees_list);
        loadMarquees();
    }

    public void back(View v) {
        finish();
    }

    private void loadMarquees() {
        new Thread() {
            public void run() {
                try {
                    String URL = "/main/getMessages";
                    HttpProxy httpProxy = new HttpProxy();
                    HttpResponse response = httpProxy.get(URL);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String rev = EntityUtils.toString(response.getEntity());
                        JSONObject obj = new JSONObject(rev);
                        JSONArray marqueesJson = obj.getJSONArray("rows");
                        int len = marqueesJson.length();
                        // With zero rows, marquees stays null and setAdapter skips the list.
                        if (len > 0) {
                            marquees = new ArrayList<Marquee>();
                            for (int i = 0; i < len; i++) {
                                marquees.add(Marquee.jsonToModel(marqueesJson.getJSONObject(i)));
                            }
                        }
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    private void setAdapter() {
        if (marquees != null && marquees.size() > 0) {
            // The row layout resource passed in is never inflated, because getView below builds
            // each row itself.
            ArrayAdapter<Marquee> adapter = new ArrayAdapter<Marquee>(this.getBaseContext(), android.R.layout.simple_list_item_2, marquees) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Marquee marquee = marquees.get(position);
                    LinearLayout layout = new LinearLayout(MarqueeListPage.this.getBaseContext());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    TextView content = new TextView(MarqueeListPage.this.getBaseContext());
                    content.setText(marquee.message);
                    content.setTextSize(18);
                    content.setTextColor(getResources().getColor(R.color.black));

                    TextView createTime = new TextView(MarqueeListPage.this.getBaseContext());
                    createTime.setText(marquee.createTime);
                    createTime.setGravity(Gravity.RIGHT);
                    createTime.setTextSize(15);
                    createTime.setTextColor(getResources().getColor(R.color.gray));

                    layout.addView(content, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.addView(createTime, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    return layout;
                }
            };
            listview.setAdapter(adapter);
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            setAdapter();
        };
    };
}
