/*
 * Screen for posting a topic into the circle passed as the intent extra "group", with text,
 * optional gallery images, a topic type and emoji. Picked image paths sit in items ahead of a
 * trailing "add" marker; the grid adapter turns each into a thumbnail, and a tap either adds or
 * replaces an entry. Topic types load on a background thread at start-up and arrive through the
 * handler, which also gets the outcome of the publish thread. Publishing uploads multipart when
 * any listed file exists and sends a plain GET otherwise.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.adapter.ExpressionAdapter;
import com.peldavex.bean.FormFile;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicType;
import com.peldavex.chat.UserManager;
import com.peldavex.task.SocketHttpRequester;
import com.peldavex.util.BitmapUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageCache;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.SmileUtils;
import com.peldavex.util.ToastUtil;
import com.peldavex.util.URIUtil;
import com.peldavex.view.ExpandGridView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateTopicPage extends Activity implements View.OnClickListener {

	
	/**
	 * Image paths in display order, ending with the "add" sentinel added in onCreate. New picks
	 * are inserted at index 0, so the sentinel always stays last.
	 */
	private List<String> items = new ArrayList<String>();
	private GridView topicImages;
	private ArrayAdapter<String> imagesAdapter;
	private Group group;
	/**
	 * Runs on the main thread. Codes: 0 means publish succeeded, 1 means types finished loading,
	 * -1 means loading types failed (only the dialog is dismissed) and -2 means publish failed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			ProgressDialogUtil.dismiss();
			if (msg.what == 0) {
				ToastUtil.showToast(CreateTopicPage.this, "发布成功");
				setResult(100);
				finish();
			} else if (msg.what == 1) {
				// loadTypes leaves types null when the server sends no rows, so an empty list is
				// made here and the default entry can still be offered.
				if(types == null){
					types = new ArrayList<TopicType>();
				 }
				// A type with id 0 is always put first and preselected, which gives publish a
				// valid index even when the server list was empty.
				TopicType defaultType = new TopicType(0, "无") ;
				types.add(0,defaultType) ; 
				type.setText(types.get(0).name) ;
				typeIndex = 0 ; 
			} else if (msg.what == -1) {
 
			} else if (msg.what == -2) {
				ToastUtil.showToast(CreateTopicPage.this, "发布失败");
			}

		};
	};

	
	private PopupWindow tools;
	private List<TopicType> types;
	ImageCache imageCache;
	int colomWidth;
	private int width;
	private float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_topic);
		group = (Group) getIntent().getSerializableExtra("group");
		findViewById(R.id.select_type).setOnClickListener(this);
		findViewById(R.id.show_).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.create).setOnClickListener(this);
		
		type = (TextView) findViewById(R.id.type);
		content = (EditText) findViewById(R.id.content);
		topicImages = (GridView) findViewById(R.id.topic_images);
		
		width = getResources().getDisplayMetrics().widthPixels;
		density = getResources().getDisplayMetrics().density;
		// Width of one grid cell: the screen width less five 5dp gaps, split over four columns.
		// For example, 1080 px at density 3 gives (1080 - 75) / 4 = 251 px.
		colomWidth = (int) ((width - 5 * 5 * density) / 4.0f);

		items.add("add");
		
		setGridViewAdapter();//初始化data
		loadTypes();
	}

	private void setWH() {

		float SPACING = 5 * density;
		// Height is rows × (cell width + 5dp gap), counting three cells per row. With 4 items and
		// a 251 px cell at density 3, that is ceil(4/3) = 2 rows, and 2 × (251 + 15) = 532 px.
		int h = (int) Math.ceil((items.size() + 0.0) / 3);
		int GRID_HEIGHT = Math.round(h * (colomWidth + SPACING));
		topicImages.getLayoutParams().height = GRID_HEIGHT;
	}

	
	private void setGridViewAdapter() {
		
		imageCache = new ImageCache();

		setWH();
		imagesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			 LinearLayout layout = new LinearLayout(getContext());
				ImageView asynew = new ImageView(CreateTopicPage.this);
				String path = getItem(position);
				if ("add".equals(path)) {
					 
					asynew.setPadding(20, 20, 20, 20);
					asynew.setImageResource(R.drawable.add_default_icon);

					// The height is recomputed whenever the "add" cell is drawn, so the grid grows
					// as entries are added to items.
					setWH();

				} else {

					 
						// Each thumbnail is decoded once at 60×60 and kept in imageCache by path.
						// If decoding fails, the cell stays empty and nothing is cached.
						Bitmap bitmap = imageCache.getImage(path);
						if (bitmap != null) {
							asynew.setImageBitmap(bitmap);
						} else {
							bitmap = BitmapUtil.getSmallBitmap(path, 60,60);
							if (bitmap != null) {
								imageCache.putImage(path, bitmap);
								asynew.setImageBitmap(bitmap);
							}
						}
					 
					 
				}
				
				layout.addView(asynew, colomWidth, colomWidth);

				return layout;
			}
		};
		topicImages.setAdapter(imagesAdapter);
		topicImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String path = imagesAdapter.getItem(position);
				if ("add".equals(path)) {
					
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					startActivityForResult(intent, 1);
					// currentIndex tells onActivityResult whether to insert (-1) or replace the
					// tapped position. It is set in time because the picker's result only arrives
					// after this callback returns.
					currentIndex = -1;
				
				} else {
					currentIndex = position;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					startActivityForResult(intent, 1);
				}
			}
		});
	}
	
	
	
	private void showTools(View v) {
		View toolsLayout = LayoutInflater.from(this).inflate(R.layout.activity_face_pop, null);
		if (reslist == null)
			reslist = getExpressionRes(35);
		ExpandGridView emotion = (ExpandGridView ) toolsLayout.findViewById(R.id.gridview);
		getGridChildView(emotion); //设置表情网格
		
		
		tools = new PopupWindow(toolsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		tools.setBackgroundDrawable(new ColorDrawable(0));
		tools.setOutsideTouchable(false);
		tools.showAsDropDown(v, 0, 0);
		tools.update();
		
	}

	
	ExpressionAdapter expressionAdapter;
	 
	
	
	/** 返回表情名列表 ee_1 到 ee_getSum */
		public List<String> getExpressionRes(int getSum) {
			List<String> reslist = new ArrayList<String>();
			String filename = "";
			for (int x = 1; x <= getSum; x++) {
				filename = "ee_" + x;
				reslist.add(filename);
	
			}
			return reslist;
		}
		
		/**
		 * expressionAdapter is built once from reslist, so reslist must already be filled, as
		 * showTools ensures before calling this.
		 */
		private void getGridChildView(ExpandGridView gv) {
			
			if(expressionAdapter==null){
				expressionAdapter = new ExpressionAdapter(this, 1, reslist);
			}
			gv.setAdapter(expressionAdapter);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					String filename = expressionAdapter.getItem(position);

					try {
						if (content.getVisibility() == View.VISIBLE && (filename != "delete_expression")
								&& (filename != "send_expression")) {
							// The tapped name is looked up by reflection as a public static field
							// of SmileUtils, and its String value is turned into styled text. A
							// name with no such field throws and is ignored.
							Class clz = Class.forName("com.peldavex.util.SmileUtils");
							Field field = clz.getField(filename);
							content.append(SmileUtils.getSmiledText(CreateTopicPage.this, (String) field.get(null)));
						}
					} catch (Exception e) {
					}
					// Any tap closes the popup, whether or not text was appended.
					if (tools != null && tools.isShowing()) {
						tools.dismiss();
					} 


				}
			});
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null || resultCode != RESULT_OK) {
			return;
		}

		String imageFilePath = URIUtil.uriToPath(CreateTopicPage.this,
				data.getData());
		// A URI that cannot be turned into a path is dropped without feedback.
		if (TextUtils.isEmpty(imageFilePath)) {
			return;
		}
		if (currentIndex == -1) {
			items.add(0,imageFilePath);
			imagesAdapter.notifyDataSetChanged();
		} else {
			items.remove(currentIndex);
			items.add(currentIndex,imageFilePath);
			imagesAdapter.notifyDataSetChanged();
		}
	}

	private void publish() {
		final String contentStr = content.getText().toString().trim();
		if (TextUtils.isEmpty(contentStr)) {
			ToastUtil.showToast(this, "内容不能为空");
			return;
		}
		ProgressDialogUtil.showProgress(this, "正在发布...");
		
		new Thread() {

			public void run() {
				try {
					String URL = com.peldavex.chat.WebRequest.IMG_URL + "/topic/createTopic";
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", UserManager.getInstance().getCurrentUser().getToken());
					params.put("groupId", String.valueOf(group.id));
					params.put("content", contentStr);
					// Once types have loaded, typeIndex holds the chosen type or the default with
					// id 0.
					params.put("type", String.valueOf(types.get(typeIndex).id));
					List<FormFile> files = new ArrayList<FormFile>();
					// Every entry, including the "add" sentinel, goes through the same
					// file-existence check. "filename" is overwritten on each match, so it ends up
					// holding the name of the last attached file.
					for (String path : items) {

						File f = new File(path);
						if (f.exists()) {

							FormFile formfile = new FormFile(f.getName(), f,
									"image", "application/octet-stream");
							files.add(formfile);
							params.put("filename", f.getName());
						}
					}
					// Multipart sends every found file to the image host. With no files, the
					// request is a GET with the content encoded, and success needs HTTP 200 and
					// JSON status 1.
					if (files.size() > 0) {
						FormFile[] ff = new FormFile[files.size()];
						files.toArray(ff);
						boolean r = SocketHttpRequester.post(URL, params, ff);
						if (r) {
							handler.sendEmptyMessage(0);
							return;
						}
					} else {

						HttpProxy proxy = new HttpProxy();
						HttpResponse response = proxy.get("/topic/createTopic?token="
								+ params.get("token") + "&groupId=" + params.get("groupId") + "&content=" + HttpProxy.encode(contentStr) + "&type=" + String.valueOf(types.get(typeIndex).id) );

						StatusLine sl = response.getStatusLine();
						int code = sl.getStatusCode();
						if (code == 200) {
							String rev = EntityUtils.toString(response.getEntity());

							JSONObject jsonObject = new JSONObject(rev);

							int status = jsonObject.getInt("status");
							if (status == 1) {
								handler.sendEmptyMessage(0);
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
					return;
				}
				handler.sendEmptyMessage(-2);
			}
		}.start();
	}

	private void loadTypes(){
		new Thread(){
			public void run(){
				try {

					HttpProxy proxy = new HttpProxy();
					HttpResponse response = proxy.get("/topic/selectTopicTypes");

					StatusLine sl = response.getStatusLine();
					int code = sl.getStatusCode();
					if (code == 200) {
						String rev = EntityUtils.toString(response.getEntity());

						JSONObject jsonObject = new JSONObject(rev);
						// Each row becomes a TopicType from its "id" and "name". Any HTTP 200
						// reply reports code 1, even when rows is empty, and in that case types is
						// left as it was.
						JSONArray typeArray = jsonObject.getJSONArray("rows");
						if (typeArray != null && typeArray.length() > 0) {
							types = new ArrayList<TopicType>() ;
							int len = typeArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = typeArray.getJSONObject(i);
								long id = obj.getLong("id");
								String name = obj.getString("name");
								types.add(new TopicType(id, name)) ; 
							}

						}
						
						handler.sendEmptyMessage(1);
						return;
					}

				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
				}
				handler.sendEmptyMessage(-1);
			}
			
			
			
		}.start() ; 
		}
	
	private TextView type ; 
	private int typeIndex = -1 ; 
	
	private int pageIndex = 0 ;
	private EditText content;
	private void showTypes(){
		// Nothing to choose until the types have loaded.
		if (types == null)
			return;
		int size = types.size() ; 
		String[] ts = new String[size] ;
		for(int i=0;i<size;i++){
			ts[i] = types.get(i).name ; 
		}
	
		
		new AlertDialog.Builder(this).setTitle("选择类别").setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(ts, typeIndex, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
		   typeIndex = arg1 ;
		   type.setText(types.get(arg1).name) ;
		    arg0.dismiss();
		}
		}).show();  
	}
	
	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.show_:
			showTools(v) ;
			break;
		case R.id.select_type:
			showTypes() ;
			break;
		case R.id.create:
			publish();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}

	}
	
	
	
	
	private int currentIndex = -1 ; 
	
	
	private List<String> reslist;

}
