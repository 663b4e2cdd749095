/*
 * Hosts the app's main screen: a TabHost with three tabs whose contents are separate activities,
 * switched by a RadioGroup. onCreate first sends the user to LoginActivity if Constant.hash is
 * empty. It then builds the tab intents and tabs, and registers a receiver for the
 * "MainTabActivity" action that rebuilds every tab while keeping the last selected one. Last, it
 * starts NotifyingSockectService and shows an update dialog when LoginActivity holds update info.
 * last_time_Tab, written by the radio handler, is the state shared with that rebuild path, and the
 * options menu stops the service and exits the process.
 */
package com.meltavex.qixunproject.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.UpdateManager;

/**
 * 主程序 包含了整个应用的主界面 以及界面的Tab的切换处理等工作
 */
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public  static MainTabActivity instance = null;
	private TabHost	mTabHost;
	private static final String TAB_TAG_HOME = "tab_tag_home";
	private static final String TAB_TAG_NEWS = "tab_tag_news";
	private static final String TAB_TAG_INFO = "tab_tag_info";
	private static final String TAB_TAG_SEARCH = "tab_tag_search";

	private Intent mHomeIntent;
	private Intent mNewsIntent;
	private Intent mInfoIntent;
	private Intent mSearchIntent;
	private RadioButton radio3;


	/**
	 * Tag reselected after a rebuild. It starts as TAB_TAG_HOME, which setupIntent never adds,
	 * until the radio handler records a real tab.
	 */
	private String last_time_Tab = TAB_TAG_HOME;
	private RadioGroup mainTab;
	BroadcastReceiver broadcastReceiver;
	Intent serviceIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		instance = this;
		RadioButton rb = (RadioButton) findViewById(R.id.radio_button1);
		radio3=(RadioButton)findViewById(R.id.radio_button3);
		mainTab=(RadioGroup)findViewById(R.id.main_tab);

		// With no login data the login screen is started and this activity finishes; finish() does
		// not return early, so the rest of onCreate still runs.
		if (Constant.hash.isEmpty()) {
			System.err.println("奔溃到MainTabActivity");
			Intent intent = new Intent();
			intent.setClass(MainTabActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		// This runs before the listener is attached, so it does not reach onCheckedChanged.
		rb.setChecked(true);
		if (LoginActivity.community1 != null && LoginActivity.community1[3].equals("1")) {
            mainTab.setOnCheckedChangeListener(this);
		} 
		mainTab.setOnCheckedChangeListener(this);
		// The intents must exist before setupIntent uses them as tab contents.
		prepareIntent();
		setupIntent();
		// The socket service sends "MainTabActivity" when the user's enterprise changed: the tabs are rebuilt.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onRestartTabHost(last_time_Tab);
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter("MainTabActivity"));
		serviceIntent = new Intent(this, NotifyingSockectService.class);
		// Kept in serviceIntent so the exit menu item can stop the same service.
		startService(serviceIntent);
//		 检查软件更新
		if ( LoginActivity.update_info != null) {
			// The update info from LoginActivity is handed to the manager before its notice dialog
			// is shown.
			UpdateManager manager = new UpdateManager(this);
			manager.updata_info=LoginActivity.update_info;
			manager.showNoticeDialog();
		}

	}

	private void prepareIntent() {
		mHomeIntent = new Intent(this, main_tab1_activity.class);
		mNewsIntent = new Intent(this, main_tab2_activity.class);
		mInfoIntent = new Intent(this, main_tab3_activity.class);
		mSearchIntent = new Intent(this, main_tab4_home_activity.class);
	}

	private void setupIntent() {
		mTabHost = getTabHost();
		// Tabs are added in the order news, info, search, so the news tab is index 0.
		mTabHost.addTab(buildTabSpec(TAB_TAG_NEWS, R.string.main_news, mNewsIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_INFO, R.string.main_my_info, mInfoIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_SEARCH, R.string.menu_search, mSearchIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, final Intent content) {
		// Each tab gets a text label with no icon and launches its intent as content.
		return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel), null).setContent(content);
	}
	
     
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each radio button to one tab tag and records it in last_time_Tab for
		// onRestartTabHost; other ids change nothing.
		switch (checkedId) {
		case R.id.radio_button1:
			mTabHost.setCurrentTabByTag(TAB_TAG_NEWS);
			last_time_Tab = TAB_TAG_NEWS;
			break;
		case R.id.radio_button2:
			mTabHost.setCurrentTabByTag(TAB_TAG_INFO);
			last_time_Tab = TAB_TAG_INFO;
			break;
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_SEARCH);
			last_time_Tab = TAB_TAG_SEARCH;
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.NONE, 1, "退出");
		return true;

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The only item was added with order 1 and id Menu.NONE, so it is matched by its order.
		switch (item.getOrder()) {
		case 1:
			stopService(serviceIntent);
			unregisterReceiver(broadcastReceiver);
			// System.exit ends the process, so the super call below is reached only for other
			// items.
			System.exit(0);
			break;
		}
		

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		System.err.println("MainTabActivity--->onRestart()");
		// Same login check as onCreate, run when the activity comes back after being stopped.
		if (Constant.hash.isEmpty()) {
			System.err.println("MainTabActivity没有数据");
			Intent intent = new Intent();
			intent.setClass(MainTabActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		super.onRestart();
	}

	private void onRestartTabHost(String CurrentTab) {
		// Selects tab 0, clears all tabs and recreates the intents and tabs in the same order as
		// onCreate, then reselects CurrentTab; e.g. TAB_TAG_SEARCH returns the user to the third
		// tab.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		mHomeIntent = null;
		mNewsIntent = null;
		mInfoIntent = null;
		mSearchIntent = null;
		prepareIntent();
		setupIntent();
		mTabHost.setCurrentTabByTag(CurrentTab);

	}

	@Override
	protected void onResume() {
		super.onResume();
		System.err.println("MainTabActivity---->onResume()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.err.println("MainTabActivity---->onNewIntent()");
		// An "open_tab2" extra of true clicks the first button (news tab), otherwise the third
		// (search tab). The click reaches onCheckedChanged only if that button was not already
		// checked.
		boolean openTab2=intent.getBooleanExtra("open_tab2", false);
		if(openTab2){
			findViewById(R.id.radio_button1).performClick();
		}else{
			findViewById(R.id.radio_button3).performClick();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.err.println("MainTabActivity---->onStop()");
	}

}
