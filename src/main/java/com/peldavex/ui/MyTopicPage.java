/*
 * Shows the signed-in user's own topics as a paged list that loads more when scrolled to the
 * bottom. loadData fetches one page on a background thread, puts the parsed rows in the shared
 * data field and the next position in cursor, then signals handler. Handler runs on the main
 * thread and either builds or extends the TopicAdapter. The isLoad flag is set before a fetch and
 * cleared in handler, so a second fetch cannot start while one is pending. hasMore turns false
 * once a page comes back empty.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldavex.R;
import com.peldavex.adapter.TopicAdapter;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicModel;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyTopicPage extends MessageNotifyActivity {
    private ListView listview;
    /**
     * Holds only the most recently fetched page, not the whole list. The loader thread writes it
     * and handler reads it after the message arrives; it is null after an empty page.
     */
    private ArrayList<TopicModel> data;
    private TopicAdapter adapter;
    private View footView;
    private boolean hasMore = true;
    /**
     * Server-supplied paging position: 0 for the first request, then the response's cursor field,
     * or 0 if that field is absent. For example, a returned cursor of 20 makes the next scroll
     * request cursor=20.
     */
    private int cursor = 0;
    private boolean isLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_topic);

        listview = (ListView) findViewById(R.id.listview);

        // The footer serves as a loading indicator. It is attached for the first load here and
        // re-added before each later load, and handler removes it whenever a response arrives.
        footView = getLayoutInflater().inflate(R.layout.foot_view, null);
        listview.addFooterView(footView);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this fires when the last row or the footer
                    // is visible once scrolling stops.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (isLoad)
                            return;
                        if (hasMore) {
                            listview.addFooterView(footView);
                            loadData(cursor);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
        });

        loadData(cursor);
    }

    public void back(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to results for request code 1 that carry an Intent. A missing topic_id gives
        // -1, which is passed to deleteItem as is.
        if (requestCode == 1 && data != null) {
            long topicId = data.getLongExtra("topic_id", -1);
            if (adapter != null)
                adapter.deleteItem(topicId);
        }
    }

    private void loadData(final long c) {
        if (!hasMore) {
            ToastUtil.showToast(getBaseContext(), "没有更多了");
            return;
        }
        isLoad = true;
        new Thread() {
            @Override
            public void run() {
                // The cursor captured when the load started is sent together with the current
                // user's token.
                String URL = "/topic/myTopics?token=" + UserManager.getInstance().getCurrentUser().getToken() + "&cursor=" + c;
                try {
                    HttpResponse response = new HttpProxy().get(URL);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String rev = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(rev);
                        JSONArray rows = jsonObject.getJSONArray("rows");
                        if (rows != null) {
                            int len = rows.length();
                            if (len > 0) {
                                data = new ArrayList<TopicModel>();
                                for (int i = 0; i < len; i++) {
                                    data.add(TopicModel.jsonToModel(rows.getJSONObject(i)));
                                }
                                cursor = jsonObject.optInt("cursor");
                            } else {
                                // 已经没有更多了
                                hasMore = false;
                                data = null;
                            }
                        }

                        handler.sendEmptyMessage(0);
                    } else {
                        // Any non-200 status, and any exception below such as malformed JSON,
                        // reports -1.
                        handler.sendEmptyMessage(-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        }.start();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cleared before anything else, so a later scroll can start another load whatever the
            // outcome.
            isLoad = false;

            if (msg.what == 0) {
                // The first non-empty page creates the adapter with a Group holding the current
                // user id and hides the loading view. If the very first page is empty, data and
                // adapter are both null and no branch runs.
                if (data != null && adapter == null) {
                    Group g = new Group();
                    g.userId = UserManager.getInstance().getCurrentUser().userid;
                    adapter = new TopicAdapter(MyTopicPage.this, data, g);
                    listview.setAdapter(adapter);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                } else if (data != null && adapter != null) {
                    adapter.addMore(data);
                } else if (data == null && adapter != null) {
                    ToastUtil.showToast(MyTopicPage.this, "没有更多了帖子了");
                }
            } else {
                ToastUtil.showToast(getBaseContext(), "获取数据失败");
            }

            // The footer is removed after success and failure alike; the count check skips removal
            // when no footer is attached.
            if (listview.getFooterViewsCount() > 0)
                listview.removeFooterView(footView);
        }

    };
}
