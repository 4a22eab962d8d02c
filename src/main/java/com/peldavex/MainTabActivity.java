/*
 * Hosts six tab pages in the pager container as fragments tagged "tab_" plus the tab index.
 * Clicks, intent extras and selectActivity all go through selectTab. selectTab hides every page
 * already added, adds or shows the chosen one, runs the transaction at once, records currentTab
 * and repaints the six tab items. onMessageNotify and onLogin find the message and me pages by the
 * same tags, so they reach a page only after its tab has been opened once. The unread badge is
 * recounted from the chat SDK's conversations on resume, on new messages and on login.
 */
package com.peldavex;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.ActivityPage;
import com.peldavex.ui.HomePage;
import com.peldavex.ui.MessagePage;
import com.peldavex.ui.PersonPage;
import com.peldavex.ui.RelationShipPage;

/**
 * The launcher: six tabs (home, events, circles, contacts, messages, me), each a fragment in the
 * pager container. A page is added the first time its tab is chosen and is then only shown or
 * hidden, so it keeps its state.
 */
public class MainTabActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These indices are also the suffix of each page's tag and the cases of newPage. TAB_COUNT
	 * must stay one above the highest index, or the hide loop in selectTab misses a page.
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_ACTIVITY = 1;
	public static final int TAB_CIRCLE = 2;
	public static final int TAB_RELATIONSHIP = 3;
	public static final int TAB_MESSAGE = 4;
	public static final int TAB_PERSONAL = 5;
	private static final int TAB_COUNT = 6;

	private View tabHome;
	private ImageView tabHomeImage;
	private TextView tabHomeText;
	private View tabActivity;
	private ImageView tabActivityImage;
	private TextView tabActivityText;
	private View tabCircle;
	private ImageView tabCircleImage;
	private TextView tabCircleText;
	private View tabRelationship;
	private ImageView tabRelationshipImage;
	private TextView tabRelationshipText;
	private View tabPersonal;
	private ImageView tabPersonalImage;
	private TextView tabPersonalText;
	private View tabMessage;
	private ImageView tabMessageImage;
	private TextView tabMessageText;
	// 未读消息数
	private TextView msgTip;

	// -1 until the first tab is chosen
	private int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		initView();
		// "tags" = "personPage" opens the me tab, anything else the home tab.
		if ("personPage".equals(getIntent().getStringExtra("tags"))) {
			selectTab(TAB_PERSONAL);
		} else {
			selectTab(TAB_HOME);
		}
		// onLogin runs after selectTab has executed its transaction, so a me page added just above
		// can already be found by its tag.
		if (getIntent().getBooleanExtra("login", false)) {
			onLogin();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the newest intent so that later getIntent calls read its extras rather than the
		// launch intent's.
		setIntent(intent);
		// Unlike onCreate, an intent without the "personPage" tag leaves the current tab as it is
		// instead of going home.
		if ("personPage".equals(intent.getStringExtra("tags"))) {
			selectTab(TAB_PERSONAL);
		}
		if (intent.getBooleanExtra("login", false)) {
			onLogin();
		}
	}

	private void initView() {
		tabHome = findViewById(R.id.tab_home);
		tabHomeImage = (ImageView) findViewById(R.id.tab_home_image);
		tabHomeText = (TextView) findViewById(R.id.tab_home_text);
		tabActivity = findViewById(R.id.tab_activity);
		tabActivityImage = (ImageView) findViewById(R.id.tab_activity_image);
		tabActivityText = (TextView) findViewById(R.id.tab_activity_text);
		tabCircle = findViewById(R.id.tab_circle);
		// The circle item's image and text have no ids: they are its first two children.
		tabCircleImage = (ImageView) ((ViewGroup) tabCircle).getChildAt(0);
		tabCircleText = (TextView) ((ViewGroup) tabCircle).getChildAt(1);
		tabRelationship = findViewById(R.id.tab_relationship);
		tabRelationshipImage = (ImageView) findViewById(R.id.tab_relationship_image);
		tabRelationshipText = (TextView) findViewById(R.id.tab_relationship_text);
		tabPersonalImage = (ImageView) findViewById(R.id.tab_personal_image);
		tabPersonalText = (TextView) findViewById(R.id.tab_personal_text);
		// The me item has no id of its own: it is the parent of its image.
		tabPersonal = (View) tabPersonalImage.getParent();
		tabMessage = findViewById(R.id.tab_message);
		tabMessageImage = (ImageView) findViewById(R.id.tab_message_image);
		tabMessageText = (TextView) findViewById(R.id.tab_message_text);
		msgTip = (TextView) findViewById(R.id.msgTip);

		tabHome.setOnClickListener(this);
		tabActivity.setOnClickListener(this);
		tabCircle.setOnClickListener(this);
		tabRelationship.setOnClickListener(this);
		tabPersonal.setOnClickListener(this);
		tabMessage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The views are compared by identity with the fields set in initView, so a view other than
		// the six tab items selects nothing.
		if (v == tabHome) {
			selectTab(TAB_HOME);
		} else if (v == tabActivity) {
			selectTab(TAB_ACTIVITY);
		} else if (v == tabCircle) {
			selectTab(TAB_CIRCLE);
		} else if (v == tabRelationship) {
			selectTab(TAB_RELATIONSHIP);
		} else if (v == tabPersonal) {
			selectTab(TAB_PERSONAL);
		} else if (v == tabMessage) {
			selectTab(TAB_MESSAGE);
		}
	}

	/**
	 * Switches to the events tab (HomePage's "all" and "tuijian").
	 */
	public void selectActivity() {
		selectTab(TAB_ACTIVITY);
	}

	/**
	 * Shows the page of the given tab and hides the others; the page is created and added the
	 * first time.
	 */
	private void selectTab(int index) {
		// Choosing the visible tab again does nothing: there is no transaction and no repaint.
		// Because currentTab starts at -1, the first call always goes through.
		if (index == currentTab) {
			return;
		}
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Example: home and message pages are added and index is 2. Both pages are hidden, then
		// the circle page is created and added because no "tab_2" exists yet.
		for (int i = 0; i < TAB_COUNT; i++) {
			Fragment page = fm.findFragmentByTag(pageTag(i));
			if (page != null && i != index) {
				ft.hide(page);
			}
		}
		Fragment page = fm.findFragmentByTag(pageTag(index));
		if (page == null) {
			ft.add(R.id.pager, newPage(index), pageTag(index));
		} else {
			ft.show(page);
		}
		// A tab may be chosen from onNewIntent, after the state was saved.
		ft.commitAllowingStateLoss();
		// Run it now, so the next lookup by tag finds the page.
		fm.executePendingTransactions();
		// currentTab is updated only after the transaction, and setTabState reads it to choose the
		// selected icons.
		currentTab = index;
		setTabState();
	}

	private String pageTag(int index) {
		// For example, TAB_MESSAGE gives "tab_4".
		return "tab_" + index;
	}

	private Fragment newPage(int index) {
		switch (index) {
		case TAB_ACTIVITY:
			return new ActivityPage();
		case TAB_CIRCLE:
			return new CirclePage();
		case TAB_RELATIONSHIP:
			return new RelationShipPage();
		case TAB_MESSAGE:
			return new MessagePage();
		case TAB_PERSONAL:
			return new PersonPage();
		default:
			// The default branch serves TAB_HOME and any index outside 1 to 5.
			return new HomePage();
		}
	}

	/**
	 * The chosen tab shows its selected icon and text colour, the others the normal ones.
	 */
	private void setTabState() {
		setTabState(tabHomeImage, tabHomeText, currentTab == TAB_HOME,
				R.drawable.tab_home, R.drawable.tab_home_select);
		setTabState(tabActivityImage, tabActivityText, currentTab == TAB_ACTIVITY,
				R.drawable.tab_activity, R.drawable.tab_activity_select);
		setTabState(tabCircleImage, tabCircleText, currentTab == TAB_CIRCLE,
				R.drawable.tab_circle, R.drawable.tab_circle_select);
		setTabState(tabRelationshipImage, tabRelationshipText, currentTab == TAB_RELATIONSHIP,
				R.drawable.tab_relationship, R.drawable.tab_relationship_select);
		setTabState(tabMessageImage, tabMessageText, currentTab == TAB_MESSAGE,
				R.drawable.tab_message, R.drawable.tab_message_select);
		setTabState(tabPersonalImage, tabPersonalText, currentTab == TAB_PERSONAL,
				R.drawable.tab_personal, R.drawable.tab_personal_select);
	}

	private void setTabState(ImageView image, TextView text, boolean selected,
			int normalIcon, int selectIcon) {
		image.setSelected(selected);
		text.setSelected(selected);
		image.setImageResource(selected ? selectIcon : normalIcon);
		// The colour is chosen from the same selected flag as the icon, so icon, text and selected
		// state always change together.
		text.setTextColor(getResources().getColor(
				selected ? R.color.tab_text_select : R.color.tab_text_unselect));
	}

	/**
	 * msgTip shows the unread total of all conversations, and is hidden at 0 or when logged out.
	 */
	private void refreshMsgTip() {
		int count = 0;
		if (UserManager.getInstance().getCurrentUser() != null) {
			for (EMConversation conversation : EMChatManager.getInstance()
					.getAllConversations().values()) {
				// Example: two conversations with 3 and 2 unread messages give a badge of "5".
				count += conversation.getUnreadMsgCount();
			}
		}
		if (count > 0) {
			// Appending "" makes a String; TextView.setText(int) would treat the number as a
			// resource id.
			msgTip.setText(count + "");
			msgTip.setVisibility(View.VISIBLE);
		} else {
			msgTip.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Chats read elsewhere change the unread total.
		refreshMsgTip();
	}

	@Override
	protected void onMessageNotify() {
		// The cast holds because newPage only ever creates a MessagePage under the tag "tab_4".
		MessagePage messagePage = (MessagePage) getFragmentManager()
				.findFragmentByTag(pageTag(TAB_MESSAGE));
		// The page reads its list view, so only once its view exists.
		if (messagePage != null && messagePage.getView() != null) {
			messagePage.onMessageNotify();
		}
		refreshMsgTip();
	}

	@Override
	protected void onLogin() {
		PersonPage personPage = (PersonPage) getFragmentManager()
				.findFragmentByTag(pageTag(TAB_PERSONAL));
		// This is null if the me tab has never been opened, and then no login is forwarded.
		if (personPage != null) {
			personPage.loginSuccess();
		}
		refreshMsgTip();
	}
}
