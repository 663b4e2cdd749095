/*
 * Shows the user's business-card folder as a letter-indexed list with a side bar for jumping
 * between letters. RequestServer callbacks become handler messages; decodeJSON replaces the stored
 * All_Business_Card rows and appends raw rows to the static card_data buffer, and SortData then
 * moves those rows into the adapter's list. When showErrorMsg is true the handler sorts and
 * refreshes at once; otherwise it broadcasts "main_tab2", and the receiver registered in onCreate
 * (only if the buffer was empty) does the sorting. Static flags that other screens can set are
 * read and reset in onRestart to add new cards or drop a deleted one.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.TypeReference;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.bean.Basic;
import com.meltavex.qixunproject.bean.database.All_Business_Card;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.sortlistview.CharacterParser;
import com.meltavex.qixunproject.sortlistview.PinyinComparator;
import com.meltavex.qixunproject.sortlistview.SideBar;
import com.meltavex.qixunproject.sortlistview.SortModel;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.JsonUtil;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.meltavex.qixunproject.view.XListView;
import com.meltavex.qixunproject.view.XListViewHeader;
import com.lidroid.xutils.BitmapUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class main_tab2_activity extends Activity implements URLs, XListView.IXListViewListener
{
	/**
	 * Time of the last unhandled back press; a second press within 2000 ms of it sends the user to
	 * the home screen.
	 */
	private long exitTime = 0;
	private XListView mListView;
	/**
	 * Offset for the next page request; it starts at 20, so the first onLoadMore asks for offset
	 * "20" and the next for "40", each with page size "20".
	 */
	private int start = 20;
	private static int refreshCnt = 0;
	/**
	 * When true at onCreate, new_card gets the msg_alert icon; it is reset to false right after.
	 */
	public static boolean is_show_red = false;// 默认显示的是箭头图标
	/**
	 * Decides in the handler whether to stop the list spinners, toast errors and sort directly, or
	 * to hand the data on by broadcast.
	 */
	public static boolean showErrorMsg = true;
	/**
	 * Raw rows of seven fields (id, name, org, position, avatar url, status, qr code url) filled
	 * by decodeJSON and drained by SortData.
	 */
	public static List<String[]> card_data = new ArrayList<String[]>();
	public static boolean isHidePullDown = true;
	public static String htmlData = "";
	public static main_tab2_activity instance = null;
	private BitmapUtils bit;
	private mHandler handler = new mHandler();
	public TextView new_card;
	View organization;
	public SortAdapter adapter;
	private SideBar sideBar;
	private TextView dialog;
	private CharacterParser characterParser;
	/**
	 * Sorted rows backing the adapter; item clicks and onRestart index into it directly.
	 */
	private List<SortModel> list = new ArrayList<SortModel>();
	private PinyinComparator pinyinComparator;
	BroadcastReceiver broadcastReceiver;
	public static Context mContext = null;
	public static boolean from_new_card = false;
	public static boolean is_delete_card = false;
	/**
	 * List index of the last clicked card, which onRestart removes when is_delete_card is set.
	 */
	public int position_card;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isHidePullDown = false;
		XListViewHeader.LayoutParams_WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
		setContentView(R.layout.activity_main_tab2);
		bit = new BitmapUtils(this);
		bit.configDefaultLoadFailedImage(R.drawable.ico_face);
		instance = this;
		handler = new mHandler();
		mContext = this;
		mListView = (XListView) findViewById(R.id.xListView_tab2);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText("名片夹");
		LinearLayout add_card_search = (LinearLayout) this.findViewById(R.id.add_card_search);
		add_card_search.setOnClickListener(btn_click);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_back_btn.setVisibility(View.INVISIBLE);// 不可见，但原来的位置被占用
		TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		header_next_btn.setOnClickListener(btn_click);
		header_next_btn.setVisibility(View.VISIBLE);
		header_next_btn.setText("添加");
		TextView focus = (TextView) this.findViewById(R.id.focus);
		focus.setOnClickListener(btn_click);
		TextView enterprise_framework = (TextView) this.findViewById(R.id.enterprise_framework);
		enterprise_framework.setOnClickListener(btn_click);
		/**
		 * 如果还没有获取到数据，则注册广播接受者，等待数据到来后的广播；
		 * 如果已经获取到数据，则不注册广播接受者，并将当前状态设置为已收到数据。
		 */
		if (card_data.size() == 0)
		{
			// Without data yet, this receiver is what later sorts the rows when the "main_tab2"
			// broadcast arrives; it is unregistered in onDestroy.
			registerBroadCastReceiver();// 广播接受者在此进行注册
		}
		else
		{
			showErrorMsg = true;
		}
		new_card = (TextView) this.findViewById(R.id.new_card);
		new_card.setOnClickListener(btn_click);
		if (is_show_red)
		{
			cancelRedMsg(false);
		}
		is_show_red = false;
		// Both pull gestures are switched off, and refresh in onRefresh does nothing.
		mListView.is_update_header_height = false;
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(ItemClick);
		initViews();
		isHidePullDown = true;
		XListViewHeader.LayoutParams_WRAP_CONTENT = 0;
	}

	/**
	 * Ends the refresh and load-more spinners; the handler calls it only when showErrorMsg is
	 * true.
	 */
	private void onLoad()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh()
	{
	}

	/**
	 * Requests the page at the current offset, then advances the offset by 20 for the next call.
	 */
	@Override
	public void onLoadMore()
	{
		startRequestServer("https://cards.example/api/card", 1, start + "", "20");
		start += 20;
	}

	/**
	 * Wires the side bar, builds the sort helpers, sorts any buffered rows and attaches the
	 * adapter; the helpers must exist before SortData runs.
	 */
	private void initViews()
	{
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{

			@Override
			public void onTouchingLetterChanged(String s)
			{
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// The adapter returns -1 when no row starts with the touched letter, so the list
				// is left where it is.
				if (position != -1)
				{
					// Header views come before the data rows, so with one header and 'C' first
					// found at list index 5 the selection is 6.
					mListView.setSelection(position + mListView.getHeaderViewsCount());
				}

			}
		});

		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		// With an empty buffer the list stays empty until the broadcast receiver or onRestart
		// sorts the rows in.
		if (card_data.size() != 0)
		{
			SortData();
		}
		adapter = new SortAdapter();
		mListView.setAdapter(adapter);
	}

	/**
	 * Opens the details page for a tapped card after setting static fields on the share dialog,
	 * serverRequest and card_setting_activity that those screens read.
	 */
	AdapterView.OnItemClickListener ItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{

			System.err.println("i=" + position);
			// Position 0 is the list header, so list index is position - 1; tapping position 3
			// opens list.get(2).
			if (position > 0)
			{
				position_card = position - 1;
				SortModel sortModel = list.get(position - 1);
				String card_id = sortModel.ArrayData[0];
				// The details URL carries the card id and Constant.hash, while the share link
				// carries only the id.
				String url = "https://cards.example/api/card/htminf/?id=" + card_id + "&hash=" + Constant.hash;// 传递参数
				System.err.println("url=" + url);
				serverRequest.card_id = sortModel.ArrayData[0];
				card_setting_activity.qr_code_url = sortModel.ArrayData[6];
				Intent intent = new Intent();
				intent.setClass(main_tab2_activity.this.getApplicationContext(), enterprise_details_html_activity.class);
				intent.putExtra("key", 5);
				DpShareDialog.image = sortModel.ArrayData[4];
				DpShareDialog.defaultTitleUrl = "https://cards.example/api/card/htminf/?id=" + card_id;
				DpShareDialog.defaultText = sortModel.ArrayData[3] + "\n" + sortModel.ArrayData[2];
				DpShareDialog.defaultTitle = sortModel.ArrayData[1] + " 的名片";
				intent.putExtra("result", url);
				startActivity(intent);
			}
		}
	};

	/**
	 * One listener for all header and toolbar buttons, dispatched on view id; the intent field is
	 * reused across clicks.
	 */
	View.OnClickListener btn_click = new View.OnClickListener()
	{
		Intent intent;

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.add_card_search:
				startActivity(new Intent(main_tab2_activity.this, home_search_activity.class));
				break;
			case R.id.header_next_btn:
				intent = new Intent();
				intent.setClass(main_tab2_activity.this.getApplicationContext(), add_card_activity.class);
				startActivity(intent);
				intent = null;
				break;
			case R.id.new_card:
				intent = new Intent();
				intent.setClass(main_tab2_activity.this.getApplicationContext(), NewCardActivity.class);
				// Started with request code 10010, though onActivityResult only calls super; new
				// cards reach this list through from_new_card in onRestart.
				startActivityForResult(intent, 10010);
				break;
			case R.id.focus:
				intent = new Intent();
				intent.setClass(main_tab2_activity.this.getApplicationContext(), focus_enterprise_activity.class);
				startActivity(intent);
				intent = null;
				break;
			case R.id.enterprise_framework:
				intent = new Intent();
				intent.setClass(main_tab2_activity.this.getApplicationContext(), enterprise_framework_activity.class);
				startActivity(intent);
				intent = null;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Section numbers are the character codes of each row's sort letter; getSections returns null,
	 * so there are no section labels.
	 */
	class SortAdapter extends BaseAdapter implements SectionIndexer
	{
		@Override
		public int getCount()
		{
			return list.size() != 0 ? list.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			SortModel mContent = list.get(position);
			ViewHolder viewHolder = null;
			if (view == null)
			{
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(main_tab2_activity.this).inflate(R.layout.main_tab2_item, null);
				viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
				viewHolder.item_image = (TextView) view.findViewById(R.id.item_image);
				viewHolder.title = (TextView) view.findViewById(R.id.item_title);
				viewHolder.content = (TextView) view.findViewById(R.id.item_content);
				viewHolder.update_time = (TextView) view.findViewById(R.id.update_time);
				viewHolder.update_time.setGravity(Gravity.LEFT);
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}

			// 根据position获取首字母的Char ascii值
			if (list.size() != 0)
			{
				// A row shows its letter header only at the first index whose letter matches,
				// found by the linear scan in getPositionForSection.
				int section = getSectionForPosition(position);

				// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
				if (position == getPositionForSection(section))
				{
					viewHolder.tvLetter.setVisibility(View.VISIBLE);
					viewHolder.tvLetter.setText(mContent.getSortLetters());
				}
				else
				{
					viewHolder.tvLetter.setVisibility(View.GONE);
				}
				String url = mContent.ArrayData[4];
				// Avatars are loaded through BitmapUtils only when the URL contains "http"; any
				// other value shows the logo01 background.
				if (url != null && !url.equals("") && url.contains("http"))
				{
					bit.display(viewHolder.item_image, mContent.ArrayData[4]);
				}
				else
				{
					viewHolder.item_image.setBackgroundResource(R.drawable.logo01);
				}
				viewHolder.update_time.setText(mContent.ArrayData[3]);
				viewHolder.title.setText(mContent.ArrayData[1]);
				viewHolder.content.setText(mContent.ArrayData[2]);
			}
			return view;

		}

		@Override
		public int getSectionForPosition(int position)
		{
			// Returns the code of the first sort letter, so a row filed under "B" gives 66 and one
			// under "#" gives 35.
			return list.get(position).getSortLetters().charAt(0);
		}

		@Override
		public int getPositionForSection(int section)
		{
			// Linear scan in list order that upper-cases each first letter before comparing; -1
			// means no row matches.
			for (int i = 0; i < getCount(); i++)
			{
				String sortStr = list.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section)
				{
					return i;
				}
			}

			return -1;
		}

		@Override
		public Object[] getSections()
		{
			return null;
		}

		@SuppressWarnings("unused")
		private String getAlpha(String str)
		{
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			if (sortStr.matches("[A-Z]"))
			{
				return sortStr;
			}
			else
			{
				return "#";
			}
		}
	}

	static final class ViewHolder
	{
		TextView title;
		TextView content;
		TextView item_image;
		TextView update_time;
		TextView tvLetter;
	}

	/**
	 * Created on the UI thread, so messages from the request callbacks are handled there and may
	 * update views.
	 */
	private class mHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (showErrorMsg)
				onLoad();
			switch (msg.what)
			{
			case -1:
				String errString = msg.getData().getString("err");
				if (showErrorMsg)
					MessageBox.paintToast(main_tab2_activity.this, errString);
				break;
			case 1:

				// A parse must come first because SortData reads the card_data rows that
				// decodeJSON appends.
				decodeJSON(msg.getData().getString("key"));
				if (showErrorMsg)
				{
					SortData();
					adapter.notifyDataSetChanged();
				}
				else
				{
					sendBroadCast(mContext);
				}
				break;
			}
		}
	}

	/**
	 * Turns request callbacks into messages: what -1 carries the error under "err", what 1 the
	 * JSON under "key". Only the one-argument despatch is used. The type argument is not passed
	 * on; 1 is always sent.
	 */
	public void startRequestServer(String url, int type, String start, String page_size)
	{
		RequestServer rs = new RequestServer(new IHttpURLs()
		{

			@Override
			public void handleErrorInfo(String err)
			{
				Message msg = new Message();
				msg.getData().putString("err", err);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object param1)
			{
				Message msg = new Message();
				msg.getData().putString("key", (String) param1);
				msg.what = 1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object param1, Object param2, Object param3)
			{
			}

			@Override
			public void despatch(Object param1, Object param2)
			{
			}

		}, this, url, 1);
		rs.requestCardFolder(page_size, start);
	}

	private void sendBroadCast(Context mContext)
	{
		Intent intent = new Intent("main_tab2");
		mContext.sendBroadcast(intent);
	}

	/**
	 * 解析服务器返回的JSON数据
	 * 
	 * @param json
	 */
	private void decodeJSON(String json)
	{
		System.err.println("名片夹开始解析成功返回JSON数据");
		// Each call clears the whole stored card table before saving this response's list, so
		// after a load-more only the latest page stays stored.
		DataSupport.deleteAll(All_Business_Card.class);
		Type type = new TypeReference<Basic<List<All_Business_Card>>>()
		{
		}.getType();
		Basic<List<All_Business_Card>> parseObject = JsonUtil.fromJson(json, type);
		List<All_Business_Card> cards = parseObject.getList();
		DataSupport.saveAll(cards);

		try
		{
			// A second pass with org.json builds the display rows; optString turns missing keys
			// into empty strings, and rows added before a JSONException stay in card_data.
			JSONObject resultObj = new JSONObject(json);

			JSONArray dataArray = resultObj.getJSONArray("list");

			for (int i = 0; i < dataArray.length(); i++)
			{
				JSONObject item = (JSONObject) dataArray.opt(i);
				String[] row = new String[7];
				row[0] = item.optString("id");
				row[1] = item.optString("true_name");
				row[2] = item.optString("org_name");
				row[3] = item.optString("position");
				row[4] = item.optString("avatar_url");
				row[5] = item.optString("status");
				row[6] = item.optString("qr_code_url");
				card_data.add(row);
			}
			System.err.println("解析名片夹JSON数据完毕!");
		}
		catch (JSONException e)
		{
			System.err.println("解析返回JSON数据出错!");
		}
	}

	/**
	 * True shows the arrow icon on new_card, false shows the alert icon, with the card icon kept
	 * on the left in both cases.
	 */
	public void cancelRedMsg(boolean show_arrow)
	{
		if (show_arrow)
		{
			new_card.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_card, 0, R.drawable.reg_ico_arrows, 0);
		}
		else
		{
			new_card.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_card, 0, R.drawable.msg_alert, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ------------------------------------------------------------------------

	private void registerBroadCastReceiver()
	{
		broadcastReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				SortData();
				adapter.notifyDataSetChanged();
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("main_tab2");
		this.registerReceiver(broadcastReceiver, intentToReceiveFilter);
	}

	/**
	 * Appends buffered rows to list rather than replacing it, skips any whose name yields empty
	 * pinyin, and files non-letter initials under "#". A name whose pinyin starts with "z" is
	 * filed under "Z". Clearing card_data afterwards keeps a later call from adding the same rows
	 * twice.
	 */
	private void SortData()
	{
		for (int i = 0; i < card_data.size(); i++)
		{
			SortModel sortModel = new SortModel();
			sortModel.ArrayData = card_data.get(i);

			String pinyin = characterParser.getSelling(sortModel.ArrayData[1]);
			if (pinyin.isEmpty())
			{
				continue;
			}
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]"))
			{
				sortModel.setSortLetters(sortString.toUpperCase());
			}
			else
			{
				sortModel.setSortLetters("#");
			}

			list.add(sortModel);
		}
		card_data.clear();
		Collections.sort(list, pinyinComparator);
	}

	@Override
	protected void onRestart()
	{
		System.err.println("main_tab2_activity----->onRestart()");
		// Rows another screen put in card_data are sorted into the list here; the flags are
		// cleared so this runs once per return.
		if (from_new_card == true)
		{
			SortData();
			adapter.notifyDataSetChanged();
		}
		if (is_delete_card == true)
		{
			// Removes by the stored index, which matches only if the list has not been re-sorted
			// since the tap.
			list.remove(position_card);
			adapter.notifyDataSetChanged();
		}
		from_new_card = false;
		is_delete_card = false;
		super.onRestart();
	}

	/**
	 * 取消广播接收者
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	protected void onStop()
	{
		System.err.println("main_tab2_activity----->onStop()");
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		// Push delivery is resumed each time this screen returns if it had been stopped.
		if (JPushInterface.isPushStopped(getApplicationContext()))
		{
			JPushInterface.resumePush(getApplicationContext());
		}
		super.onResume();
	}

	// ------------------------------------------------------------------------
	/**
	 * 按2次屏幕back按钮退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		System.err.println("到onKeyDown");
		// Returns true for back in both branches, so the default back action never finishes this
		// activity; the second press within 2000 ms opens the home screen instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			System.err.println("到KeyEvent.KEYCODE_BACK");
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				Intent home_intent = new Intent(Intent.ACTION_MAIN);
				home_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				home_intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(home_intent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
