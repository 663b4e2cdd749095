/*
 * Lists one column's items, with a title, summary and date per row; tapping a row opens
 * Main01Activity and passes that row's seventh field. The rows arrive through a broadcast whose
 * action is "4" plus the intent's "id" extra. On that broadcast the receiver copies
 * home_opened_enterprise.list into adapterData, attaches the adapter and nulls the shared list.
 * onDestroy unregisters the receiver registered in onCreate.
 */
package com.meltavex.qixunproject.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

import java.text.SimpleDateFormat;
import java.util.Date;

//信息列表界面ListActivity
public class Main04Activity extends ListActivity {
	private ListView mListView;
	/**
	 * Row holder: one instance per inflated row, stored in the row's tag and fetched again when
	 * the row is recycled.
	 */
	Main04Activity holderView;
	private TextView lay3_title;
	private TextView lay3_summary;
	private TextView lay3_time;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Row layout: [1] epoch seconds, [2] title, [3] summary, [6] the value sent as "data" on a
	 * tap.
	 */
	public String[][] adapterData;
	private String columnId;

	// 点击ListView的某一个项时的事件处理类
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
			System.err.println("i=" + i);
			Intent intent = new Intent();
			// The tapped row's column 6 becomes the "data" extra; flag 1 is sent with it.
			intent.putExtra("data", adapterData[i][6]);
			intent.putExtra("flag", 1);
			intent.setClass(getApplicationContext(), Main01Activity.class);
			startActivity(intent);

		}
	};

	// 为了要显示每个项，需要定义ListView的适配类，这里写的很简单
	BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			// The count reads adapterData directly, so the adapter is set only after that array
			// has been filled.
			return adapterData.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int i, View view, ViewGroup viewgroup) {

			// The TextViews are looked up only for a freshly inflated row; a reused row gets its
			// holder back from the tag.
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_3_item, null);
				holderView = new Main04Activity();
				holderView.lay3_title = (TextView) view.findViewById(R.id.lay3_title);
				holderView.lay3_summary = (TextView) view.findViewById(R.id.lay3_summary);
				holderView.lay3_time = (TextView) view.findViewById(R.id.lay3_time);
				view.setTag(holderView);
			} else {
				holderView = (Main04Activity) view.getTag(); // Get the ViewCache from the view
			}
				if (adapterData != null) {
					holderView.lay3_title.setText(adapterData[i][2]);
					holderView.lay3_summary.setText(adapterData[i][3]);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Seconds times 1000 gives milliseconds for Date; e.g. "60" gives 60,000 ms. A
					// non-numeric column 1 makes parseLong throw.
					String sd =sdf.format(new Date(Long.parseLong(adapterData[i][1])*1000));
					holderView.lay3_time.setText("示例公司\n" + sd);
				}
			return view;
		}
	};
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = getListView();
		mListView.setOnItemClickListener(itemClick);
		System.err.println("------------>Main04Activity");
		// This id completes the action string the receiver is registered for.
		columnId = getIntent().getStringExtra("id");
		System.err.println("position=" + columnId);
		if (adapterData != null) {
			mListView.setAdapter(adapter);
		}else {
			/* 到广播 */
			registerBroadCastReceiver();
		}
	}

	private void registerBroadCastReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Copies the shared list, then sets it to null so the same array is not handed out
				// again by a later broadcast.
				adapterData = home_opened_enterprise.list;
				mListView.setAdapter(adapter);
				home_opened_enterprise.list = null;
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		// The prefix "4" plus the id, e.g. "4" and "7" give "47", keeps this screen's action apart
		// from Main03Activity's "3" prefix.
		intentToReceiveFilter.addAction("4" + columnId);
		registerReceiver(broadcastReceiver, intentToReceiveFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.err.println("到onKeyDown");
		// Only a back key-down finishes the screen and consumes the key; everything else goes to
		// the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
