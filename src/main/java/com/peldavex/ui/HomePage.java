/*
 * Home-screen fragment showing an auto-advancing ad pager with dot indicators, a scrolling news
 * line and a list of recommended activities, plus buttons that open other screens. initView runs
 * once the host activity exists. It wires listeners and reattaches adapters kept from an earlier
 * view, then starts a background fetch of the latest news item and a HomeTask. callBack takes ad
 * and activity lists and builds the pager and list adapters; when ads are present it also starts
 * the timer thread. Background threads never touch views: they post to the handler, where message
 * -1 refreshes the news text and any other value selects a pager page.
 */
package com.peldavex.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldavex.MainTabActivity;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.adapter.ActivityWithScrollPageAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.bean.Advs;
import com.peldavex.bean.Marquee;
import com.peldavex.cache.ImageLoader;
import com.peldavex.task.HomeTask;
import com.peldavex.ui.view.marqueetextview.MarqueeTextView;
import com.peldavex.util.HttpProxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 首页
 */
@SuppressLint("NewApi")
public class HomePage extends Fragment implements View.OnClickListener {
    /**
     * Recommended-activity list adapter. Like pageAdapter and lastMarquee, it outlives a destroyed
     * view, so initView can reattach it without waiting for a reload.
     */
    private ActivityWithScrollPageAdapter adapter;
    private MarqueeTextView marqueeTextView;
    private ListView listview;
    private LinearLayout round_point_layout;
    private ViewPager viewPager;
    /**
     * One indicator dot per ad page, indexed by page position; setIndicator relies on its length
     * matching the pager's page count.
     */
    private ImageView[] images;
    /**
     * Created lazily in callBack, before any MyPageAdapter exists, and read by instantiateItem
     * each time a page is built.
     */
    private ImageLoader imageLoader;
    private MyPageAdapter pageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout params of the inflated root are not derived from the
        // container.
        return inflater.inflate(R.layout.layout_homepage, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        // Scrolling runs only while the fragment is resumed; onPause stops it again.
        marqueeTextView.startScroll();
        super.onResume();
    }

    @Override
    public void onPause() {
        marqueeTextView.stopScroll();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The timer thread leaves its loop; callBack starts a new one for a rebuilt view.
        stopTimer = true;
        super.onDestroyView();
    }

    private void initView() {
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        marqueeTextView = (MarqueeTextView) getView().findViewById(R.id.marqueeView);
        marqueeTextView.setOnClickListener(this);
        // lastMarquee is set only by loadMarquee, so it is non-null only when this view is rebuilt
        // after an earlier successful fetch. The old text then shows at once instead of staying
        // blank until the new fetch returns.
        if (lastMarquee != null) {
            List<String> news = new ArrayList<String>();
            news.add(lastMarquee.message);
            marqueeTextView.setData(news);
        }

        getView().findViewById(R.id.share).setOnClickListener(this);
        getView().findViewById(R.id.tuijian).setOnClickListener(this);
        getView().findViewById(R.id.all).setOnClickListener(this);
        round_point_layout = (LinearLayout) getView().findViewById(R.id.round_point_layout);

        getView().findViewById(R.id.angel_noon).setOnClickListener(this);
        getView().findViewById(R.id.angel_touched).setOnClickListener(this);
        getView().findViewById(R.id.text_live).setOnClickListener(this);
        getView().findViewById(R.id.luck).setOnClickListener(this);
        getView().findViewById(R.id.company).setOnClickListener(this);

        viewPager = (ViewPager) getView().findViewById(R.id.top_gallery);

        // 推荐活动
        listview = (ListView) getView().findViewById(R.id.recommend_activity);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent intent = new Intent(getActivity(), ActivityDetialPage.class);
                // No header views are added to this list here, so the click position indexes the
                // adapter directly.
                intent.putExtra("activity", (Activity) adapter.getItem(arg2));
                startActivity(intent);
            }
        });
        // Both checks pass only when the view is rebuilt; on the first build the adapters are
        // still null and callBack installs them later.
        if (adapter != null) {
            listview.setAdapter(adapter);
            // The height is recalculated because the new view's layout params start with the
            // height from the layout XML.
            setListViewHeightBasedOnChilren(listview);
        }
        if (pageAdapter != null) {
            viewPager.setAdapter(pageAdapter);
        }
        
        // Both loads start on every view build, so a rebuilt view refreshes its data even while
        // showing retained adapters.
        loadMarquee();
        HomeTask task = new HomeTask(this);
        task.execute();
    }

    /**
     * Sets the list's height to the sum of its rows so every row shows without the list scrolling
     * itself. For example, three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
     * callBack calls it only after setting a non-empty list.
     */
    private void setListViewHeightBasedOnChilren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes unspecified specs, so each row reports the height it wants
                // rather than one limited by the list.
                listItem.measure(0, 0); // 计算子项View的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
            int height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            // The layout params are changed in place, and the new height applies at the next
            // layout pass.
            listView.getLayoutParams().height = height;
        }
    }

    /**
     * Starts true so no timer runs before ads arrive. callBack clears it just before timer() and
     * onDestroyView sets it again. It is volatile so the timer thread sees changes made on the
     * main thread.
     */
    private volatile boolean stopTimer = true;
    /**
     * Created with the fragment, so it handles messages on the Looper of the thread that built the
     * fragment; the background threads post here instead of touching views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // -1 never collides with a page message, because index only counts upward from 1.
            if (msg.what == -1) {
                // 更新marquee
                if (lastMarquee != null) {
                    marqueeTextView.setText(lastMarquee.message);
                    // Selection and focus are set after the text change because a TextView marquee
                    // moves only while selected or focused.
                    marqueeTextView.setSelected(true);
                    marqueeTextView.requestFocus();
                    marqueeTextView.requestFocusFromTouch();
                }
            } else {
                // The counter grows without bound and is wrapped here. With three ads, index 4
                // gives page 4 % 3 = 1, and the pager animates to it.
                int index = msg.what;
                if (pageAdapter != null)
                    viewPager.setCurrentItem(index % pageAdapter.getCount(), true);
            }
        };
    };
    /**
     * Shared timer counter, incremented only by timer threads and carried in each message's what
     * field.
     */
    int index;

    /**
     * Each call starts a new thread that loops while stopTimer is false, until onDestroyView sets it.
     * The first message, index 1, arrives after the first 5 second sleep.
     */
    private void timer() {
        new Thread() {
            public void run() {
                while (!stopTimer) {
                    index++;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(index);
                }

            };
        }.start();
    }

    @Override
    public void onClick(View arg0) {
        // Both the all and tuijian buttons switch tabs through selectActivity, so the host must be
        // a MainTabActivity for the cast to succeed.
        switch (arg0.getId()) {
        case R.id.marqueeView:
            Intent marqueePage = new Intent(getActivity(), MarqueeListPage.class);
            startActivity(marqueePage);
            break;
        case R.id.all:
            ((MainTabActivity) getActivity()).selectActivity();
            break;
        case R.id.share:
            // Opens the share window with a fixed invitation text and a fixed app link.
            ShareActivity.showShareWindow(getActivity(), "我在创业周上发现很多精彩活动，邀请你们来参加！", ("http://app.example-site.example/app/shareApp"));
            break;
        case R.id.tuijian:
            ((MainTabActivity) getActivity()).selectActivity();
            break;
        case R.id.angel_noon:
            // Both browser screens receive the page through the same "url" and "title" extra keys.
            Intent intent = new Intent(getActivity(), Browser2.class);
            intent.putExtra("url", "http://www.partner-site.example/touxiangmu/index.php?g=webapp");
            intent.putExtra("title", "投项目");
            startActivity(intent);
            break;
        case R.id.angel_touched:
            intent = new Intent(getActivity(), AngelAboutPage.class);
            intent.putExtra("from", 1);
            startActivity(intent);
            break;
        case R.id.text_live:
            intent = new Intent(getActivity(), ChatRoomsPage.class);
            startActivity(intent);
            break;
        case R.id.luck:
            intent = new Intent(getActivity(), LuckPage.class);
            startActivity(intent);
            break;
        case R.id.company:
            Intent i = new Intent(getActivity(), Browser.class);
            i.putExtra("url", "http://app.example-site.example/app/company");
            i.putExtra("title", "参观企业");
            startActivity(i);
            break;
        default:
            break;
        }
    }

    /**
     * Latest news item. The loadMarquee thread writes it, and the main thread reads it after the
     * -1 message arrives.
     */
    private Marquee lastMarquee;

    /**
     * Fetches the latest news item off the main thread. On a non-200 reply or any exception,
     * lastMarquee keeps its old value and no message is sent, so the shown text stays as it was.
     */
    private void loadMarquee() {
        new Thread() {
            public void run() {
                String URL = "/main/getLastMessage";
                try {
                    HttpProxy httpProxy = new HttpProxy();
                    HttpResponse response = httpProxy.get(URL);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String rev = EntityUtils.toString(response.getEntity());
                        JSONObject obj = new JSONObject(rev);
                        // Assigned before the message is sent, so the handler reads the new item.
                        lastMarquee = Marquee.jsonToModel(obj);
                        handler.sendEmptyMessage(-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }
    
    /**
     * Builds one dot per ad page, with the first one focused, and links page changes to
     * setIndicator. It runs after pageAdapter is set, since the dot count comes from it. Each dot
     * is 20×20 px with 20 px padding on the left and right.
     */
    private void setpointView() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                setIndicator(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        images = new ImageView[pageAdapter.getCount()];

        for (int i = 0; i < images.length; i++) {
            ImageView iv = new ImageView(getActivity());
            iv.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            iv.setPadding(20, 0, 20, 0);
            if (i == 0) {
                iv.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                iv.setBackgroundResource(R.drawable.page_indicator);
            }
            images[i] = iv;
            round_point_layout.addView(images[i]);
        }
    }

    /**
     * Marks only the dot at position as focused; a position outside the array leaves every dot
     * unfocused.
     */
    private void setIndicator(int position) {
        for (int i = 0; i < images.length; i++) {
            if (i == position) {
                images[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                images[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }

    /**
     * Receives the ad and activity lists and sets adapters, so it must run on the main thread. A
     * null or empty list leaves its part unchanged, and no timer starts without ads. The image
     * loader is made first because pages built by the new pager adapter use it.
     */
    public void callBack(ArrayList<Advs> advs, ArrayList<Activity> activitys) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getActivity());
        }
        if (advs != null && advs.size() > 0) {
            pageAdapter = new MyPageAdapter(advs);
            viewPager.setAdapter(pageAdapter);
            // Cleared before timer() starts; otherwise the new thread's loop would end at once.
            stopTimer = false;
            timer();
            setpointView();
        }
        if (activitys != null && activitys.size() > 0) {
            adapter = new ActivityWithScrollPageAdapter(getActivity(), activitys, false);
            listview.setAdapter(adapter);
            setListViewHeightBasedOnChilren(listview);
        }
    }

    /**
     * Pager adapter in which each page is its own view, so isViewFromObject compares by identity
     * and destroyItem removes that same view from the pager.
     */
    class MyPageAdapter extends PagerAdapter {
        private ArrayList<Advs> mData;

        public MyPageAdapter(ArrayList<Advs> mData) {
            this.mData = mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            final Advs a = mData.get(position);
            // A centered progress bar sits under a full-size image view added after it, so the
            // spinner shows until the loader draws the picture over it.
            RelativeLayout temp = new RelativeLayout(getActivity());
            temp.setGravity(Gravity.CENTER);
            ProgressBar pb = new ProgressBar(getActivity());
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            
            temp.addView(pb,rp);
            ImageView img = new ImageView(getActivity());
            temp.addView(img, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            // The default icon is set on the shared loader before every display call.
            imageLoader.default_icon_res = R.drawable.activity_detial_page_default_icon;
            imageLoader.DisplayImage(com.peldavex.chat.WebRequest.IMG_URL + a.image, img);
            ((ViewPager) container).addView(temp);
            temp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	// Type 1 ads open the activity detail page by id; any other type opens the
                	// ad's url in the in-app browser.
                	if(a.type == 1) {
                		Intent i = new Intent(getActivity(), ActivityDetialPage.class);
                		i.putExtra("activity_id", a.id);
                		startActivity(i);
                	} else {
                		Intent i = new Intent(getActivity(), Browser.class);
                		i.putExtra("url", a.url);
                		i.putExtra("title", "浏览器");
						startActivity(i);
                	}
                }
            });
            return temp;
        }
    }
}
