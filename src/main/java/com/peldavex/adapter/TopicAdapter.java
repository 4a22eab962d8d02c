/*
 * Binds a list of topic models to list rows, where an entry whose id is -1 renders as the circle's
 * header and every other entry renders as a topic card. getView picks one of two layouts, caches
 * the looked-up child views in a ViewHolder, and wires click handlers that open user, detail,
 * full-image and share screens. The save, report and delete actions each run an HTTP call on a new
 * thread and post an integer result code to the shared handler. That handler shows a toast and, on
 * success, redraws the list on the thread that created the adapter. The list passed to the
 * constructor is the adapter's backing list and is changed in place.
 */
package com.peldavex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicModel;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.CircleDetialPage;
import com.peldavex.ui.ShowBigImage;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.view.MyGridView;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.ui.view.urlimageview.AsyImageView.ImageFilter;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.SmileUtils;
import com.peldavex.util.ToastUtil;
import com.zxing.view.ActionSheetDialog;
import com.zxing.view.ActionSheetDialog.OnSheetItemClickListener;
import com.zxing.view.ActionSheetDialog.SheetItemColor;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Which layout a row gets depends only on its TopicModel id; the circle field supplies the
 * header's data and the owner check used when deleting.
 */
public class TopicAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Backing list held by reference, so the caller's list changes with it; every mutation here is
     * followed by notifyDataSetChanged so the ListView stays in step.
     */
    ArrayList<TopicModel> bbs;
    /**
     * May be null, in which case the header row skips its binding and delete falls back to an
     * author-only check.
     */
    Group circle;

    /**
     * View type ids returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() minus one.
     */
    public static int TYPE_GROUP = 0;
    public static int TYPE_TOPIC = 1;

    public int width;
    public float density;

    /**
     * Side length in pixels of each image thumbnail, sized for three columns.
     */
    int colomWidth;

    public TopicAdapter(Activity activity, ArrayList<TopicModel> bbs, Group circle) {
        this.activity = activity;
        this.bbs = bbs;
        this.circle = circle;
        inflater = LayoutInflater.from(this.activity);

        width = activity.getResources().getDisplayMetrics().widthPixels;
        density = activity.getResources().getDisplayMetrics().density;

        // The pixel margin subtracted before dividing by three is 10dp plus 40. Example:
        // widthPixels 1080 and density 3 give (1080 - 70) / 3 = 336.67, truncated to 336.
        colomWidth = (int) ((width - (10 * density + 40)) / 3);
    }

    /**
     * Redraws so the header picks up the new group's name, counts and joined state.
     */
    public void setGroup(Group group) {
        this.circle = group;
        this.notifyDataSetChanged();
    }

    /**
     * Ids of zero or below are ignored. The match is found first and removed after the loop,
     * because removing inside the for-each would throw ConcurrentModificationException; only the
     * first topic with that id is removed.
     */
    public void deleteItem(long topicId) {
        if (topicId > 0) {
            TopicModel toDelete = null;
            for (TopicModel t : bbs) {
                if (t.id == topicId) {
                    toDelete = t;
                    break;
                }
            }

            if (toDelete != null) {
                bbs.remove(toDelete);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return bbs.size();
    }

    public void clear() {
        bbs.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends in order without filtering duplicates already in the list.
     */
    public void addMore(ArrayList<TopicModel> bbs) {
        this.bbs.addAll(bbs);
        notifyDataSetChanged();
    }

    /**
     * Linear scan returning the first topic with that id, or null when none matches.
     */
    public TopicModel getItemById(long id) {
        for (TopicModel tm : bbs) {
            if (tm.id == id) {
                return tm;
            }
        }
        return null;
    }

    @Override
    public TopicModel getItem(int position) {
        return bbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // An id of -1 marks the header entry rather than a real topic.
        TopicModel topic = getItem(position);
        if (topic.id == -1) {
            return TYPE_GROUP;
        } else {
            return TYPE_TOPIC;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView recycle a convertView only into rows of the same type, so a
        // header view is never rebound as a topic card or the reverse.
        return 2;
    }

    private View createViewByMessage(TopicModel topic, int position) {
        if (topic.id == -1) {
            return inflater.inflate(R.layout.item_circle_detial, null);
        } else {
            return inflater.inflate(R.layout.item_bbs, null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TopicModel b = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = createViewByMessage(b, position);
            viewHolder = new ViewHolder();
            // Both layouts are searched for every id; findViewById returns null for ids a layout
            // lacks, so each branch below must only touch views that exist in its own layout.
            viewHolder.icon = (AsyImageView) convertView.findViewById(R.id.bbs_icon);

            //for normaml topic
            viewHolder.store_status = (ImageView) convertView.findViewById(R.id.store_status);

            viewHolder.single_img = (AsyImageView) convertView.findViewById(R.id.single_img);
            viewHolder.name = (TextView) convertView.findViewById(R.id.bbs_name);

            //for header
            viewHolder.id = (TextView) convertView.findViewById(R.id.id);
            viewHolder.add = (ImageView) convertView.findViewById(R.id.add);
            viewHolder.info = (TextView) convertView.findViewById(R.id.info);
            viewHolder.owner = (TextView) convertView.findViewById(R.id.owner);
            viewHolder.member = (TextView) convertView.findViewById(R.id.member);
            viewHolder.more = (TextView) convertView.findViewById(R.id.more);

            //for normal topic
            viewHolder.time = (TextView) convertView.findViewById(R.id.bbs_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            viewHolder.showAll = (TextView) convertView.findViewById(R.id.show_all);
            viewHolder.images = (MyGridView) convertView.findViewById(R.id.images);
            viewHolder.t1 = convertView.findViewById(R.id.tool_1);
            viewHolder.t2 = convertView.findViewById(R.id.tool_2);
            viewHolder.t3 = convertView.findViewById(R.id.tool_3);
            viewHolder.t4 = convertView.findViewById(R.id.tool_4);
            viewHolder.fover = (TextView) convertView.findViewById(R.id.favar);
            viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
            viewHolder.share = (TextView) convertView.findViewById(R.id.share);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Header row: shows the circle's details and the join or quit button.
        if (b.id == -1) {
            //header of circle
            if (circle != null) {
                //查看主人
                viewHolder.icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent toUser = new Intent(activity, UserDetialPage.class);
                        toUser.putExtra("userid", circle.userId);
                        activity.startActivity(toUser);
                    }

                });

                // The listener below reads circle.joined when clicked rather than when bound, so
                // it follows a group replaced through setGroup even before the row is redrawn.
                if (circle.joined) {
                    viewHolder.add.setImageResource(R.drawable.btn_quit_circle);
                } else {
                    viewHolder.add.setImageResource(R.drawable.btn_join_circle);
                }
                viewHolder.add.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The casts require the hosting activity to be a CircleDetialPage; any
                        // other activity would throw ClassCastException on tap.
                        if (circle.joined) {
                            ProgressDialogUtil.showProgress(activity, "正在退出...");
                            ((CircleDetialPage) activity).quitAction();
                        } else {
                            ProgressDialogUtil.showProgress(activity, "正在加入...");
                            ((CircleDetialPage) activity).joinAction();
                        }
                    }

                });
                // The circle logo is used as a full URL, with only the 180 by 180 thumbnail suffix
                // appended.
                viewHolder.icon.setImageUrl(circle.logo + HttpProxy.getThumbImageUrl(180, 180));
                viewHolder.name.setText(circle.name + "");
                viewHolder.id.setText("ID:" + circle.id);
                viewHolder.owner.setText(circle.nickname + "");
                viewHolder.member.setText(circle.totelMemberNumber + "");
                viewHolder.info.setText(circle.brief);
            }
        } else {
            // Default image and round-corner filter are set on every bind because the holder's
            // views are reused across topics.
            viewHolder.icon.setDefaultImage(R.drawable.m);
            viewHolder.icon.setFilter(new ImageFilter() {

                @Override
                public Bitmap filter(Bitmap bitmap) {
                    return ImageUtils.toRoundCorner(activity, bitmap,
                            BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_head));
                }

                @Override
                public void onLoadSuccess() {
                }
            });
            // Unlike the circle logo, the avatar is a path prefixed with the image base URL.
            viewHolder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + b.avatar + HttpProxy.getThumbImageUrl(180, 180));
            viewHolder.icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent toUser = new Intent(activity, UserDetialPage.class);
                    toUser.putExtra("userid", b.userId);
                    activity.startActivity(toUser);
                }
            });
            viewHolder.name.setText(b.nickname);
            // Shows createTime without its last three characters; createTime must be non-null and
            // at least three characters long or substring throws.
            viewHolder.time.setText(b.createTime.substring(0, b.createTime.length() - 3));

            //设置表情文字
            Spannable span = SmileUtils.getSmiledText(activity, b.content);
            viewHolder.content.setText(span, TextView.BufferType.SPANNABLE);

            // Content longer than five lines gets a show-all link that opens the detail page for a
            // result with request code 1, passing both the topic and the circle.
            if (viewHolder.content.getLineCount() > 5) {
                viewHolder.showAll.setVisibility(View.VISIBLE);
                viewHolder.showAll.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, TopicDetialPage.class);
                        i.putExtra("model", b);
                        i.putExtra("group", circle);
                        activity.startActivityForResult(i, 1);
                    }
                });
            } else {
                viewHolder.showAll.setVisibility(View.GONE);
            }

            viewHolder.fover.setText(b.saveNumber + "");
            viewHolder.comment.setText(b.replyNumber + "");
            viewHolder.share.setText(b.shareNumber + "");

            // Null images hide both image views. Exactly one image uses the single view; any other
            // array, including an empty one, goes to the grid, where zero images yield zero rows
            // and a zero grid height.
            if (b.images == null) {
                viewHolder.single_img.setVisibility(View.GONE);
                viewHolder.images.setVisibility(View.GONE);
            } else if (b.images.length == 1) {
                viewHolder.single_img.setVisibility(View.VISIBLE);
                viewHolder.images.setVisibility(View.GONE);
                viewHolder.single_img.setImageUrl(b.images[0] + HttpProxy.getThumbImageUrl(colomWidth, colomWidth));

                viewHolder.single_img.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent show = new Intent(activity, ShowBigImage.class);
                        show.putExtra("remotepath", b.images[0]);
                        activity.startActivity(show);
                    }

                });
                // Layout params are forced to a colomWidth square on each bind so a recycled view
                // never keeps another topic's size.
                viewHolder.single_img.getLayoutParams().width = colomWidth;
                viewHolder.single_img.getLayoutParams().height = colomWidth;
                viewHolder.single_img.setAdjustViewBounds(true);
            } else {
                viewHolder.single_img.setVisibility(View.GONE);
                viewHolder.images.setVisibility(View.VISIBLE);
                setGridViewAdapter(viewHolder.images, b.images);
            }

            // Reflects the saved flag, which store() flips on success before the handler redraws
            // the list.
            if (b.saved) {
                viewHolder.store_status.setImageResource(R.drawable.btn_has_store);
            } else {
                viewHolder.store_status.setImageResource(R.drawable.btn_not_store);
            }

            // Toggles save state through store(); the server reply decides whether it became saved
            // or unsaved.
            viewHolder.t1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    store(b);
                }
            });

            // Opens the detail page with the topic only, not for a result, unlike the show-all
            // link and the row click.
            viewHolder.t2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, TopicDetialPage.class);
                    i.putExtra("model", b);
                    activity.startActivity(i);
                }
            });

            viewHolder.t3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // imgWidth is set on the model before it goes to the share window together
                    // with this adapter's handler.
                    b.imgWidth = colomWidth;
                    ShareActivity.showShareWindow(activity, String.format("%s，快来创业周一起参加！", b.groupname),
                            "http://app.example/app/topic?topicId=" + b.id, handler, b);
                }
            });

            viewHolder.t4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOther(v, b);
                }
            });

            // Tapping anywhere else on the card opens the detail page for a result, the same way
            // the show-all link does.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, TopicDetialPage.class);
                    i.putExtra("model", b);
                    i.putExtra("group", circle);
                    activity.startActivityForResult(i, 1);
                }
            });

        }
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row; fields for the layout a row did not
     * inflate stay null.
     */
    class ViewHolder {
        AsyImageView icon;
        TextView name;
        TextView time;
        TextView content;

        //for circle
        TextView id;
        ImageView add;
        TextView info;
        TextView owner;
        TextView member;
        TextView more;

        //for bbs
        AsyImageView single_img;
        MyGridView images;
        View t1, t2, t3, t4;
        TextView showAll;
        TextView fover;
        TextView comment;
        TextView share;
        ImageView store_status;
    }

    /**
     * Sizes the grid to fit every row of thumbnails. Example with five images, density 3 and
     * colomWidth 336: rowCount = ceil(5 / 3) = 2, SPACING = 15, height = round(2 * (336 + 15)) =
     * 702.
     */
    private void setGridViewAdapter(GridView grid, final String[] values) {

        float SPACING = 5 * density;
        // 总共行数
        int rowCount = (int) Math.ceil((values.length + 0.0) / 3);
        int GRID_HEIGHT = Math.round(rowCount * (colomWidth + SPACING));

        grid.getLayoutParams().height = GRID_HEIGHT;

        // Builds a new LinearLayout and image view on each call without reusing convertView, each
        // cell being a colomWidth square thumbnail of the URL at that position.
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_list_item_1, values) {
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout layout = new LinearLayout(activity);
                final AsyImageView asynew = new AsyImageView(activity);
                asynew.setImageUrl(getItem(position) + HttpProxy.getThumbImageUrl(colomWidth, colomWidth));
                layout.addView(asynew, colomWidth, colomWidth);
                return layout;
            }
        };
        grid.setAdapter(itemAdapter);
        // The clicked position indexes the same array the adapter was built from, so it opens that
        // image's full-size view.
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent show = new Intent(activity, ShowBigImage.class);
                show.putExtra("remotepath", values[position]);
                activity.startActivity(show);
            }
        });
    }

    private void showOther(View v, final TopicModel model) {
        // The callback's index selects the action: 1 runs delete, any other value runs report.
        new ActionSheetDialog(activity).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItems(new String[]{"删除", "举报"}, SheetItemColor.Blue, new OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                if (which == 1) {
                    delete(model);
                } else {
                    report(model.id);
                }
            }
        }).show();
    }

    /**
     * With no logged-in user it shows a toast and opens the login screen; otherwise a worker
     * thread asks the server to toggle the save and reports the outcome through the handler.
     */
    private void store(final TopicModel topic) {
        final User user = UserManager.getInstance().getCurrentUser();
        if (user == null) {
            ToastUtil.showToast(activity, "请先登录");
            Intent i = new Intent(activity, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } else {
            new Thread() {
                public void run() {
                    // Relative path passed to HttpProxy, carrying the user's token and the topic
                    // id as query parameters.
                    String URL = "/topic/saveTopic?token=" + user.getToken() + "&topicId=" + topic.id;
                    try {
                        HttpResponse response = new HttpProxy().get(URL);
                        if (response.getStatusLine().getStatusCode() == 200) {
                            String rev = EntityUtils.toString(response.getEntity());
                            JSONObject obj = new JSONObject(rev);
                            int status = obj.getInt("status");
                            // Success needs both HTTP 200 and a JSON status of 1; the type field
                            // then tells the new state, 1 meaning saved and anything else unsaved,
                            // and the count and flag are adjusted to match.
                            if (status == 1) {
                                int type = obj.optInt("type");
                                if (topic != null) {
                                    if (type == 1) {
                                        topic.saveNumber++;
                                        topic.saved = true;
                                        handler.sendEmptyMessage(1);
                                    } else {
                                        topic.saveNumber--;
                                        topic.saved = false;
                                        handler.sendEmptyMessage(10);
                                    }
                                }
                                // Returning here skips the failure message sent after the try
                                // block, which is reached on a non-200 status, a status other than
                                // 1 or any exception.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // a saved topic was being unsaved, an unsaved one was being saved
                    handler.sendEmptyMessage(topic.saved ? -10 : -1);
                }
            }.start();
        }
    }

    /**
     * Same login gate and request pattern as store(); success posts 4 and every other outcome
     * posts -4.
     */
    private void report(final long id) {
        final User user = UserManager.getInstance().getCurrentUser();
        if (user == null) {
            ToastUtil.showToast(activity, "请先登录");
            Intent i = new Intent(activity, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } else {
            new Thread() {
                public void run() {
                    String URL = "/topic/reportTopic?token=" + user.getToken() + "&topicId=" + id;
                    try {
                        HttpResponse response = new HttpProxy().get(URL);
                        if (response.getStatusLine().getStatusCode() == 200) {
                            String rev = EntityUtils.toString(response.getEntity());
                            JSONObject obj = new JSONObject(rev);
                            int status = obj.getInt("status");
                            if (status == 1) {
                                handler.sendEmptyMessage(4);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(-4);
                }
            }.start();
        }
    }

    private void delete(final TopicModel tm) {
        final User user = UserManager.getInstance().getCurrentUser();
        // Unlike store() and report(), a missing user only shows a toast here and does not open
        // the login screen.
        if (user == null) {
            ToastUtil.showToast(activity, "请先登录");
        } else {
            // Deleting is allowed only for the circle owner or the topic's author. Without a
            // circle only the author may delete.
            if ((circle == null || circle.userId != user.userid) && tm.userId != user.userid) {
                ToastUtil.showToast(activity, "您不是圈主无法删除帖子");
            } else {
                new Thread() {
                    public void run() {
                        String URL = "/topic/deleteTopic?token=" + user.getToken() + "&topicId=" + tm.id;
                        try {
                            HttpResponse response = new HttpProxy().get(URL);
                            if (response.getStatusLine().getStatusCode() == 200) {
                                String rev = EntityUtils.toString(response.getEntity());
                                JSONObject obj = new JSONObject(rev);
                                int status = obj.getInt("status");
                                if (status == 1) {
                                    // On success message 5 removes the row from the backing list
                                    // on the main thread, redraws the list and lets a
                                    // CircleDetialPage reset its list view.
                                    handler.obtainMessage(5, tm).sendToTarget();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(-5);
                    }
                }.start();
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the adapter; worker threads post result codes here so that toasts and list
     * redraws happen on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ToastUtil.showToast(activity, "收藏成功");
                notifyDataSetChanged();
            } else if (msg.what == 10) {
                ToastUtil.showToast(activity, "取消收藏成功");
                notifyDataSetChanged();
            } else if (msg.what == -1) {
                ToastUtil.showToast(activity, "收藏失败");
            } else if (msg.what == -10) {
                ToastUtil.showToast(activity, "取消收藏失败");
            } else if (msg.what == 2) {
                ToastUtil.showToast(activity, "收藏成功");
                notifyDataSetChanged();
            } else if (msg.what == -2) {
                ToastUtil.showToast(activity, "收藏失败");
            } else if (msg.what == 3) {
                notifyDataSetChanged();
            } else if (msg.what == -3) {

            } else if (msg.what == 4) {
                ToastUtil.showToast(activity, "举报成功");
            } else if (msg.what == -4) {
                ToastUtil.showToast(activity, "举报失败");
            } else if (msg.what == 5) {
                // Removes the instance carried in msg.obj through List.remove(Object), which
                // relies on TopicModel's equals.
                bbs.remove(msg.obj);
                notifyDataSetChanged();
                // Only a CircleDetialPage host is told to reset its list view; other hosts just
                // get the redraw.
                if (activity instanceof CircleDetialPage) {
                    ((CircleDetialPage) activity).reSetListview();
                }
                ToastUtil.showToast(activity, "删除成功");
            } else if (msg.what == -5) {
                ToastUtil.showToast(activity, "删除失败");
            }
        }

        ;
    };
}
