/*
 * Searches cards as the user types and lists them with add, accept and refuse buttons, and also
 * handles replies for enterprise-screen requests made through the same methods. startRequestServer
 * stores the request flag in last_flag and gives RequestServer a callback. The callback turns each
 * reply or error into a Message whose what is the flag, or -1 for an error. mHandler then acts on
 * it: it decodes search results into adapterData, rewrites a row's status string, or works on the
 * enterprise screens. Rows are found through the position tag on the clicked button, kept in
 * clicked_add_btn or clicked_say_no until the reply arrives.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class add_card_search_activity extends Activity implements
		OnQueryTextListener, URLs {

	/**
	 * getInstance builds this object with new, so onCreate never runs on it and it does not set up
	 * the views or the loadMask that onCreate creates.
	 */
	private static add_card_search_activity single = null;

	ListView listView;

	/**
	 * One row per card, eight strings in the order decodeJSON writes them; index 5 is a status
	 * string from "0" to "3" that getView turns into button states and the handler rewrites after
	 * each exchange reply. It is null after a failed decode.
	 */
	private String[][] adapterData;

	String[] flag;
	SearchView searchView;
	ArrayList<String> mAllList = new ArrayList<String>();
	/**
	 * Reassigned in every getView call, so after layout these point at the views of the last row
	 * drawn, not at any fixed row.
	 */
	TextView card_occupation, title, item_enterprise, card_item_image;

	BitmapUtils bit;
	private mHandler handler = new mHandler();

	/**
	 * Picks the branch for a flag-2 reply, where false marks a confirm request; getView sets it
	 * back to true each time a row is drawn.
	 */
	private boolean click_type = true;

	private LoadMask loadMask = null;
	/**
	 * Flag of the most recently started request; the error branch reads it, so with two requests
	 * in flight an error is judged by the later one.
	 */
	private int last_flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card_search_activity);

		loadMask = new LoadMask(add_card_search_activity.this);
		bit = new BitmapUtils(this);

		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(adapterListener);
		searchView = (SearchView) findViewById(R.id.search_view);

		ImageView search_back = (ImageView) findViewById(R.id.search_back);
		search_back.setOnClickListener(btn_click);
		TextView card_search_text = (TextView) findViewById(R.id.card_search_text);
		card_search_text.setText("\t相关名片");

		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
	}

	public static add_card_search_activity getInstance() {
		if (single == null) {
			single = new add_card_search_activity();
		}
		return single;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Clearing the text removes the list and reopens searching even while a request is
		// pending, so the next typed text is sent at once.
		if (newText.isEmpty()) {

			listView.setAdapter(null);
			is_search = true;

		} else {

			// Only one search runs at a time: is_search turns false once a query is sent and back
			// to true when results or an error arrive or the text is cleared. Text typed meanwhile
			// is searched when that search ends.
			if (is_search) {

				search_key = newText;
				// Flag 1 passes the text, page_size "1" and start "0" to requestSearchCards; the
				// reply comes back as handler case 1.
				startRequestServer("https://cards.example/api/card/search", newText, "1", "0", 1, "", "");
			}

			is_search = false;
		}

		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	private boolean is_search = true;

	/** The text of the last search sent. */
	private String search_key;

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Submitting does nothing; only text changes start searches.
		return false;
	}

	public void startRequestServer(String url, String key, String page_size,
			String start, final int flag, final String card_id,
			String group_id) {

		// Stored before the request starts, so the error branch can tell which screen should
		// report a failure.
		last_flag = flag;

		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void despatch(Object obj) {
				// Only flags 1 and 6 pass the response body on, under "key"; every other flag
				// reports success by the message number alone.
				if (flag == 1 || flag == 6) {

					Message msg = new Message();
					msg.getData().putString("key", (String) obj);
					msg.what = flag;
					handler.sendMessage(msg);
				} else if (flag == 2) {

					handler.sendEmptyMessage(2);

				} else {

					handler.sendEmptyMessage(flag);
				}

			}

			@Override
			public void despatch(Object obj1, Object obj2) {
			}

			@Override
			public void despatch(Object obj1, Object obj2, Object obj3) {
			}

			@Override
			public void handleErrorInfo(String info) {

				// Any request failure comes back as what = -1, with its text under "err".
				Message msg = new Message();
				msg.getData().putString("err", info);
				msg.what = -1;
				handler.sendMessage(msg);
			}
		}, add_card_search_activity.this, url, 1);

		// The flag picks the request: 1 searches by key, 2 and 5 go by card id, and all others go
		// by group id; arguments the chosen request does not take are ignored.
		if (flag == 1) {

			rs.requestSearchCards(key, page_size, start);
		} else if (flag == 2 || flag == 5) {

			rs.requestWithCardId(card_id);
		} else {

			rs.requestWithGroupId(group_id);
		}
	}

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {

			// The handler attaches this adapter only while adapterData is non-null, and detaches
			// it when a decode fails.
			return adapterData.length;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			click_type = true;
			Log.i("---position---", position + "");
			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(add_card_search_activity.this)
					.inflate(R.layout.search_card_item, null);

			card_occupation = (TextView) view.findViewById(R.id.card_occupation);
			card_item_image = (TextView) view.findViewById(R.id.card_item_image);
			title = (TextView) view.findViewById(R.id.card_item_title);
			item_enterprise = (TextView) view.findViewById(R.id.item_enterprise);

			TextView add_btn = (TextView) view.findViewById(R.id.item_add_btn);
			TextView say_no = (TextView) view.findViewById(R.id.say_no);
			add_btn.setOnClickListener(btn_click);
			say_no.setOnClickListener(btn_click);

			// Tagging both buttons with the row position lets btn_click find the row in
			// adapterData.
			say_no.setTag(position);
			add_btn.setTag(position);

			if (adapterData[position][4] != null
					&& !adapterData[position][4].equals("")) {

				// Avatars are loaded only for values that contain "http"; otherwise the image view
				// keeps its layout default.
				if (adapterData[position][4].contains("http")) {

					bit.display(card_item_image, adapterData[position][4]);
				}
			}

			card_occupation.setText(adapterData[position][3]);
			title.setText((adapterData[position][1]));
			item_enterprise.setText(adapterData[position][2]);
			// Status 0 allows an exchange request (tag true). Status 1 is a pending request, with
			// the button disabled. Status 2 means the other side asked: the button becomes accept
			// (tag false) and refuse is shown. Status 3 is already added, with the button
			// disabled. Other values leave the layout's default button.
			int status = Integer.valueOf(adapterData[position][5]);
			switch (status) {
			case 0:
				add_btn.setTag(R.id.item_add_btn, true);
				break;
			case 1:
				add_btn.setText(" 等待验证   ");
				add_btn.setEnabled(false);
				add_btn.setBackgroundResource(R.drawable.btn_testing);
				break;
			case 2:
				add_btn.setText("同意");
				add_btn.setTag(R.id.item_add_btn, false);
				add_btn.setBackgroundResource(R.drawable.btn_sure);
				say_no.setVisibility(View.VISIBLE);
				break;
			case 3:
				add_btn.setText("已添加");
				add_btn.setEnabled(false);
				add_btn.setBackgroundDrawable(null);
				add_btn.setTextColor(getResources().getColor(R.color.huise));
				break;
			}
			return view;
		}
	};

	private TextView clicked_add_btn, clicked_say_no;
	OnClickListener btn_click = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.search_back:

				finish();
				break;

			case R.id.say_no:

				// Refusing sets ImageGridActivity.my_card_id from column 6 and sends flag 5;
				// handler case 5 then resets the row's status to "0".
				int refuse_position = (Integer) v.getTag();
				final String refuse_card_id = adapterData[refuse_position][0];
				clicked_say_no = (TextView) v;
				loadMask.startLoad("请稍后...");
				ImageGridActivity.my_card_id = adapterData[refuse_position][6];

				startRequestServer("https://cards.example/api/card/refuse_exchange", "", "", "", 5,
						refuse_card_id, "");
				break;

			case R.id.item_add_btn:
				final int add_position = (Integer) v.getTag();
				final String add_card_id = adapterData[add_position][0];

				// With tag true (status 0) nothing is sent here: ImageGridActivity opens and later
				// calls the stored RequServer, which starts the flag-2 exchange request. With tag
				// false (status 2) the confirm request is sent at once.
				if ((Boolean) v.getTag(R.id.item_add_btn)) {
					ImageGridActivity.setInterface(new ServerRequester() {

						@Override
						public void RequServer() {
							System.err.println("到new A()");
							loadMask.startLoad("请稍后...");
							startRequestServer("https://cards.example/api/card/request_exchange", "", "", "", 2,
									add_card_id, "");
						}
					});
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							ImageGridActivity.class);
					intent.putExtra("Two_code", true);
					intent.putExtra("card_search", true);
					startActivity(intent);

				} else {
					click_type = false;
					loadMask.startLoad("请稍后...");
					ImageGridActivity.my_card_id = adapterData[add_position][6];
					startRequestServer("https://cards.example/api/card/confirm_exchange", "", "", "", 2,
							add_card_id, "");
				}

				// Kept so that the flag-2 reply can update this button and its row.
				clicked_add_btn = (TextView) v;
				break;
			}
		}
	};

	/**
	 * Fills adapterData rows as [id, true_name, org_name, position, avatar_url, status,
	 * my_exchange_card_id, qr_code_url]; a missing key gives "". On any exception adapterData is
	 * left null and the failure is shown.
	 */
	private void decodeJSON(String str) {
		System.err.println("开始解析成功返回JSON数据");
		JSONArray list;

		try {
			JSONObject json = new JSONObject(str);
			list = json.getJSONArray("list");
			System.err.println("json1的长度是:" + list.length());
			// An empty "list" gives a zero-length array, so the adapter is attached with no rows.
			adapterData = new String[list.length()][];

			for (int i = 0; i < list.length(); i++) {

				// An entry that is not an object fails the cast, and the catch then discards the
				// whole list.
				JSONObject item = (JSONObject) list.opt(i);
				adapterData[i] = new String[8];

				adapterData[i][0] = item.optString("id");

				adapterData[i][1] = item.optString("true_name");
				adapterData[i][2] = item.optString("org_name");
				adapterData[i][3] = item.optString("position");
				adapterData[i][4] = item.optString("avatar_url");
				adapterData[i][5] = item.optString("status");
				adapterData[i][6] = item.optString("my_exchange_card_id");
				adapterData[i][7] = item.optString("qr_code_url");
			}

		} catch (Exception e) {

			System.err.println("解析返回JSON数据出错!");
			adapterData = null;
			MessageBox.paintToast(add_card_search_activity.this, "数据解析异常");
		}
	}

	private class mHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case -1: // 请求服务器有问题

				String errString = msg.getData().getString("err");

				// Errors from search, exchange and refusal calls (flags 1, 2 and 5) go to this
				// screen, except for the end-of-data message. Flags 3 and 6 restore the enterprise
				// screen's button text and report the error there.
				if ((last_flag < 3 || last_flag == 5) && not_enterprise_detailsRequest) {

					loadMask.stopLoad();
					is_search = true;
					if (!errString.equals("已加载完所有数据")) {
						MessageBox.paintToast(add_card_search_activity.this,
								errString);
					}
					// If the text changed while the failed search was out, the newer text is
					// searched now.
					if (!searchView.getQuery().toString().equals(search_key)) {
						onQueryTextChange(searchView.getQuery().toString());
					}
				} else {
					switch (last_flag) {
					case 3:
						enterprise_details_activity.focus_enterprise
								.setText(ButtonMsg);
						MessageBox.paintToast(
								enterprise_details_activity.instance, errString);
						break;
					case 6:
						enterprise_details_activity.focus_enterprise
								.setText(ButtonMsg);
						MessageBox.paintToast(
								enterprise_details_activity.instance, errString);
						break;
					}
				}
				break;

			case 1:

				decodeJSON((String) msg.getData().get("key"));

				listView.setAdapter(adapterData == null ? null : adapter);
				is_search = true;
				// Example: "a" was sent and "ab", typed meanwhile, was skipped; now the query "ab"
				// differs from search_key "a", so onQueryTextChange sends "ab".
				if (!searchView.getQuery().toString().equals(search_key)) {
					onQueryTextChange(searchView.getQuery().toString());
				}
				break;

			case 2:

				// When not_enterprise_detailsRequest is false, the reply is ignored on this
				// screen.
				if (not_enterprise_detailsRequest) {
					loadMask.stopLoad();
					NewCardActivity.from_add_card = true;
					// With click_type true, the status becomes "1" (pending). With false, it
					// becomes "3" and the row is appended to main_tab2_activity.card_data as seven
					// fields, columns 0 to 5 and 7, leaving out my_exchange_card_id.
					if (click_type) {
						MessageBox.paintToast(add_card_search_activity.this,
								"添加成功");
						clicked_add_btn.setText(" 等待验证   ");
						clicked_add_btn.setBackgroundResource(R.drawable.btn_testing);
						adapterData[(Integer) clicked_add_btn.getTag()][5] = "1";
					} else {
						adapterData[(Integer) clicked_add_btn.getTag()][5] = "3";
						main_tab2_activity.from_new_card = true;
						String[] row = adapterData[(Integer) clicked_add_btn.getTag()];
						main_tab2_activity.card_data.add(new String[] {row[0], row[1], row[2], row[3], row[4], row[5], row[7]});
						adapterData[(Integer) clicked_add_btn.getTag()][5] = "3";
					}
					adapter.notifyDataSetChanged();
				}
				break;
			case 3:

				// A flag-3 success shows a toast on the details screen, and backActivity then
				// closes the enterprise screens.
				Toast.makeText(enterprise_details_activity.instance, "成功",
						Toast.LENGTH_SHORT).show();
				backActivity();
				break;

			case 5:

				loadMask.stopLoad();
				MessageBox.paintToast(add_card_search_activity.this, "已拒绝");
				// Status "0" makes the row draw as one that can send a new request.
				adapterData[(Integer) clicked_say_no.getTag()][5] = "0";
				adapter.notifyDataSetChanged();
				break;

			case 6:
				// The application is accepted: community1 now holds the pending enterprise.
				LoginActivity.community1[0] = enterprise_details_activity.instance.group_id;
				LoginActivity.community1[1] = enterprise_details_activity.instance.enterprise_name + "";
				LoginActivity.community1[3] = "2";
				try {
					// If the body is not JSON, the catch leaves community1[4] as it was.
					LoginActivity.community1[4] = new JSONObject(msg.getData().getString("key")).optString("web_site");
				} catch (Exception e) {
					System.err.println("解析返回JSON数据出错!");
				}
				MessageBox.paintToast(enterprise_details_activity.instance,
						"成功,等待审核...");
				enterprise_search_activity.instance.finish();
				main_tab4_activity.isRun_onRestart = true;
				enterprise_details_activity.instance.finish();
				break;

			}
		}
	}

	/**
	 * When false, errors for flags 1, 2 and 5 take the enterprise branch and flag-2 replies are
	 * dropped.
	 */
	public boolean not_enterprise_detailsRequest = true;

	/**
	 * Needs the details, search and add screens' static instances to be non-null; the list of
	 * followed enterprises is finished only if it was opened. A new focus_enterprise_activity is
	 * started from the details screen before that screen is finished.
	 */
	private void backActivity() {

		if (focus_enterprise_activity.instance != null) {
			focus_enterprise_activity.instance.finish();
		}

		Intent intent = new Intent();
		intent.setClass(enterprise_details_activity.instance,
				focus_enterprise_activity.class);
		enterprise_details_activity.instance.startActivity(intent);
		enterprise_details_activity.instance.finish();

		enterprise_search_activity.instance.finish();
		add_focus_enterprise.instance.finish();
	}

	OnItemClickListener adapterListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens the card's web detail page, whose URL joins the row id and Constant.hash as
			// query parameters.
			String card_id = adapterData[position][0];
			String url = "https://cards.example/api/card/htminf/?" + "id="
					+ card_id + "&hash=" + Constant.hash;

			Intent intent = new Intent();
			intent.setClass(getApplicationContext(),
					enterprise_details_html_activity.class);
			intent.putExtra("from_tab4", 1);
			intent.putExtra("key", 5);
			intent.putExtra("card_id", card_id);
			intent.putExtra("result", url);
			startActivity(intent);
		}
	};

	/**
	 * Text restored on enterprise_details_activity.focus_enterprise when a flag 3 or 6 request
	 * fails.
	 */
	public String ButtonMsg = "关注企业";

}
