/*
 * Searches locally stored contacts as the user types and shows the matches in an expandable list,
 * grouped as business-card friends, followed companies and internal directory members. Each text
 * change is debounced through a Handler. A posted runnable sends message 8, which runs LitePal
 * LIKE queries on three tables and rebuilds the group and child data the adapter reads. On
 * creation, if the shared enterprise_framework_activity.last_update_time is null or empty, the
 * organisation structure is fetched. Its reply arrives as message 1, is decoded into LitePal
 * tables and shared static arrays, counted per department, saved to a private file and read back
 * into enterprise_framework_activity.map. Tapping a result fills static fields on other screens
 * and the share dialog, then starts the matching activity.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.bean.database.All_Business_Card;
import com.meltavex.qixunproject.bean.database.CompanyGroup;
import com.meltavex.qixunproject.bean.database.CompanyMember;
import com.meltavex.qixunproject.bean.database.FollowCompany;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.JsonUtil;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Registers itself as the SearchView listener, so onQueryTextChange drives every search.
 */
public class home_search_activity extends Activity implements SearchView.OnQueryTextListener {

	private SearchView search_view;
	private ExpandableListView el_view;
	private ImageView search_back;

	private MyAdapter myAdapter;
	/**
	 * group_data holds group titles in display order. child_data maps each title to its rows. The
	 * adapter finds a group by position in group_data and then looks it up in child_data, so the
	 * two must change together.
	 */
	private List<String> group_data;
	private Map<String, List> child_data;

	/**
	 * These result lists are the same instances stored in child_data, so clearing them also
	 * empties the rows the adapter reads.
	 */
	private List<All_Business_Card> mAll_Business_Card;
	private List<FollowCompany> mFollowCompany;
	private List<CompanyMember> mCompanyMember;

	private BitmapUtils mBitmapUtils;
	/**
	 * Static rows of [department id, member count], one per entry of total_department, rebuilt by
	 * StatisticsCount and saved in the file map.
	 */
	private static String[][] person_count;
	private LoadMask mLoadMask;
	/**
	 * Latest query text. The debounced search reads it when message 8 runs, so it always searches
	 * the newest text rather than the text at posting time.
	 */
	private String text;
	/**
	 * input_time and first_input are the debounce state that onQueryTextChange uses to decide
	 * whether a pending search must be cancelled.
	 */
	private long input_time = 0;
	private boolean first_input = true;
	private mHandler handler = new mHandler();
	/**
	 * Three slots, but only indexes 0 and 1 are filled before the array is saved under "hash".
	 */
	private String[] hash = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_search_activity);
		initview();
	}

	private void initview() {
		mLoadMask = new LoadMask(this);
		mBitmapUtils = new BitmapUtils(this);

		search_back = (ImageView) findViewById(R.id.search_back);
		search_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		search_view = (SearchView) findViewById(R.id.search_view);
		el_view = (ExpandableListView) findViewById(R.id.el_view);

		search_view.setOnQueryTextListener(this);
		search_view.setSubmitButtonEnabled(false);
		// Returning true consumes group clicks, so a tap cannot collapse a group and every group
		// stays expanded.
		el_view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		el_view.setOnChildClickListener(mOnChildClickListener);

		// Must run before any search, because findDataBase and the adapter use the containers
		// created here.
		initData();
		// 如果企业架构排序日期为空或为空字符串说明数据库没初始化到单利上
		if (enterprise_framework_activity.last_update_time == null
				|| enterprise_framework_activity.last_update_time.isEmpty()) {
			// Reached only when last_update_time is null or empty, so that null or empty value is
			// what is sent with community1[0].
			startRequestServer(LoginActivity.community1[0],
					enterprise_framework_activity.last_update_time);
		}
	}

	/**
	 * Creates empty containers and the adapter. The adapter is not attached to the list until the
	 * first search.
	 */
	public void initData() {
		group_data = new ArrayList<String>();
		child_data = new HashMap<String, List>();

		mAll_Business_Card = new ArrayList<>();
		mFollowCompany = new ArrayList<>();
		mCompanyMember = new ArrayList<>();
		myAdapter = new MyAdapter();
	}

	// 数据库查询
	private void findDataBase(String scan) {
		// Clearing first keeps repeated searches from piling up. For example, scan "li" becomes
		// the pattern "%li%" on each column.
		clearAll();
		mAll_Business_Card
				.addAll(DataSupport
						.where("true_name like ? or org_name like ? or position like ?",
								"%" + scan + "%", "%" + scan + "%", "%" + scan + "%")
						.find(All_Business_Card.class));
		mFollowCompany.addAll(DataSupport.where("name like ?", "%" + scan + "%")
				.find(FollowCompany.class));

		mCompanyMember.addAll(DataSupport
				.where("true_name like ? or signature like ? or position like ?",
						"%" + scan + "%", "%" + scan + "%", "%" + scan + "%")
				.find(CompanyMember.class));

		// A group is added only when it has matches, in a fixed order. Its position therefore
		// shifts: with no card matches, followed companies become group 0.
		if (mAll_Business_Card != null && mAll_Business_Card.size() > 0) {
			group_data.add("名片好友");
			child_data.put("名片好友", mAll_Business_Card);
		}
		if (mFollowCompany != null && mFollowCompany.size() > 0) {
			group_data.add("关注的企业");
			child_data.put("关注的企业", mFollowCompany);
		}
		if (mCompanyMember != null && mCompanyMember.size() > 0) {
			group_data.add("内部通讯录");
			child_data.put("内部通讯录", mCompanyMember);
		}
		// Setting the adapter again makes the list rebuild from the new data. The loop below then
		// expands every group, starting from 0.
		el_view.setAdapter(myAdapter);
		// 展开
		for (int i = 0; i < group_data.size(); i++) {
			el_view.expandGroup(i);
		}

	}

	/**
	 * Because child_data holds these same list objects, the lists and both containers are emptied
	 * together.
	 */
	public void clearAll() {
		this.mAll_Business_Card.clear();
		this.mFollowCompany.clear();
		this.mCompanyMember.clear();
		this.group_data.clear();
		this.child_data.clear();
	}

	/**
	 * Reads group_data and child_data directly, so it always reflects the last findDataBase call.
	 */
	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String key = group_data.get(groupPosition);
			// Throws if the title at groupPosition has no entry in child_data. findDataBase always
			// adds both together.
			return child_data.get(key).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			childViewHolder holder;
			// View holder pattern: a new row is inflated only when there is none to recycle, and
			// its views are cached in the tag.
			if (convertView == null) {
				holder = new childViewHolder();
				convertView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.expandablelistview_children, null);
				holder.tv_head = (TextView) convertView
						.findViewById(R.id.tv_head);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_post = (TextView) convertView
						.findViewById(R.id.tv_post);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else {
				holder = (childViewHolder) convertView.getTag();
			}
			String key = group_data.get(groupPosition);
			Object obj = getChild(groupPosition, childPosition);

			String head_url = null;
			String name = null;
			String post = null;
			String content = null;
			// The cases must match the literal titles used in findDataBase and onChildClick. An
			// unmatched title leaves all four values null.
			switch (key) {
			case "名片好友":
				All_Business_Card mAll_Business_Card = (All_Business_Card) obj;
				head_url = mAll_Business_Card.getAvatar_url();
				name = mAll_Business_Card.getTrue_name();
				post = mAll_Business_Card.getPosition();
				content = mAll_Business_Card.getOrg_name();
				break;
			case "关注的企业":
				FollowCompany mFollowCompany = (FollowCompany) obj;
				head_url = mFollowCompany.getIcon_url();
				name = mFollowCompany.getName();
				// Empty strings here clear whatever text a recycled row showed for an earlier
				// person.
				post = "";
				content = "";
				break;
			case "内部通讯录":
				CompanyMember mCompanyMember = (CompanyMember) obj;
				head_url = mCompanyMember.getAvatar();
				name = mCompanyMember.getTrue_name();
				post = mCompanyMember.getPosition();
				content = mCompanyMember.getSignature();
				break;
			}
			// The avatar URL is passed to xUtils BitmapUtils.display together with the tv_head
			// view.
			mBitmapUtils.display(holder.tv_head, head_url);
			holder.tv_name.setText(name);
			holder.tv_post.setText(post);
			holder.tv_content.setText(content);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String key = group_data.get(groupPosition);
			int size = child_data.get(key).size();
			return size;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group_data.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group_data.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.expandablelistview_parent, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.parent_textview);
			tv.setText(group_data.get(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class childViewHolder {
		private TextView tv_head;
		private TextView tv_name;
		private TextView tv_post;
		private TextView tv_content;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView. Searches come only from text changes.
		return false;
	}

	/**
	 * Example: "a" at 0 ms posts a search for 300 ms. "ab" at 200 ms is under 1000 ms, so that
	 * post is removed and a new one set for 500 ms. The search then runs once, with "ab". Empty
	 * text posts nothing, so the list keeps its last results.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		text = newText;
		if (first_input) {
			first_input = false;
			input_time = System.currentTimeMillis();
			if (!TextUtils.isEmpty(newText)) {
				handler.postDelayed(mRunnable, 300);
			}
		} else {
			if ((System.currentTimeMillis() - input_time) < 1000) {
				handler.removeCallbacks(mRunnable);
				input_time = System.currentTimeMillis();
				if (!TextUtils.isEmpty(newText)) {
					handler.postDelayed(mRunnable, 300);
				}
			} else {
				input_time = System.currentTimeMillis();
				if (!TextUtils.isEmpty(newText)) {
					handler.postDelayed(mRunnable, 300);
				}
			}
		}
		// Returning false lets SearchView carry on with its default handling.
		return false;
	}

	/**
	 * Sends message 8 on the same Handler, so the database query and list update run in
	 * handleMessage on that Handler's thread.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 8;
			handler.sendMessage(message);
		}
	};

	ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// The group title chosen at this position decides how the row object is cast and which
			// screen opens.
			String key = group_data.get(groupPosition);
			Object obj = null;
			Intent intent = new Intent();
			switch (key) {
			case "名片好友":
				obj = child_data.get(key).get(childPosition);
				All_Business_Card card = (All_Business_Card) obj;

				// The card id and the share dialog's image, link, text and title are all static
				// fields, set before startActivity.
				serverRequest.card_id = card.getMid() + "";
				String personal_url = "https://cardapp.example/api/card/htminf/?id="
						+ serverRequest.card_id + "&hash=" + Constant.hash;
				card_setting_activity.qr_code_url = card.getQr_code_url();
				intent.setClass(getApplicationContext(),
						enterprise_details_html_activity.class);
				intent.putExtra("key", 5);
				intent.putExtra("result", personal_url);
				DpShareDialog.image = card.getAvatar_url();
				DpShareDialog.defaultTitleUrl = "https://cardapp.example/api/card/htminf/?id="
						+ serverRequest.card_id;
				DpShareDialog.defaultText = "我分享了 " + card.getTrue_name()
						+ " 的名片";
				DpShareDialog.defaultTitle = card.getTrue_name();
				startActivity(intent);
				break;
			case "关注的企业":
				obj = child_data.get(key).get(childPosition);
				FollowCompany company = (FollowCompany) obj;
				// Followed companies open Main01Activity with flag 1 and the company's detail URL,
				// name and QR code URL as extras.
				card_setting_activity.enterprise_id = company.getMid() + "";
				DpShareDialog.image = company.getIcon_url();
				DpShareDialog.defaultTitleUrl = company.getDetail_url();
				DpShareDialog.defaultText = "我分享了 " + company.getName() + " 的名片";
				DpShareDialog.defaultTitle = company.getName();
				intent.putExtra("focus_enterprise", true);
				intent.putExtra("data", company.getDetail_url());
				intent.putExtra("name", company.getName());
				intent.putExtra("flag", 1);
				intent.putExtra("two_code", company.getQr_code_url());
				intent.setClass(getApplicationContext(), Main01Activity.class);
				startActivity(intent);
				break;
			case "内部通讯录":
				obj = child_data.get(key).get(childPosition);
				CompanyMember member = (CompanyMember) obj;
				// Appends every directory user whose column 1 (group_id) equals the member's group
				// to department_detailed_information.user_list.
				for (int i = 0; i < enterprise_framework_activity.user_list.length; i++) {
					if (enterprise_framework_activity.user_list[i][1]
							.equals(member.getGroup_id()))
						department_detailed_information.user_list
								.add(enterprise_framework_activity.user_list[i]);
				}
				// When the member is not the user stored in person_info_data[10], a row in the
				// same 11-column order as decodeJSON is put first and position 0 is passed. For
				// that user, no extras are added.
				if (!member.getUser_id().equals(
						person_info_activity.person_info_data[10])) {
					String[] userinfo = { member.getUser_id(),
							member.getGroup_id(), member.getTrue_name(),
							member.getAvatar(), member.getSignature(),
							member.getPosition(), member.getMobile_phone(),
							member.getAddress(), member.getMarry(),
							member.getEmail(), member.getCard_html_url() };
					department_detailed_information.user_list.add(0,
							userinfo);
					intent.putExtra("from_department", true);
					intent.putExtra("position", 0);
				}
				intent.setClass(getApplicationContext(),
						person_info_activity.class);
				startActivity(intent);

				break;

			}
			// Returning false leaves the click unconsumed after the new screen is started.
			return false;
		}
	};

	/**
	 * Handles both the server reply (1) and the debounced search (8) in one place.
	 */
	private class mHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // 组织通讯录
				mLoadMask.stopLoad();
				String temp = msg.getData().getString("key");
				// A reply that fails to decode stops here, before the count and the file.
				if (!decodeJSON(temp, "group_list", 1) || !decodeJSON(temp, "user_list", 2)) {
					break;
				}
				// Needs both total_department and user_list, which is why it runs only after both
				// decodes succeed.
				StatisticsCount();
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("local_adapterData",
						enterprise_framework_activity.local_adapterData);
				map1.put("total_department",
						enterprise_framework_activity.total_department);
				map1.put("user_list", enterprise_framework_activity.user_list);
				map1.put("next_department",
						enterprise_framework_activity.next_department);
				hash[0] = LoginActivity.user_id;
				hash[1] = "123456";
				map1.put("person_count", person_count);
				map1.put("hash", hash);
				// The map is written and then read straight back, so
				// enterprise_framework_activity.map holds the deserialised copy.
				fileSave(map1);
				readObjectFile();
				break;
			case 8: // 搜索框
				findDataBase(text);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Integer.valueOf throws NumberFormatException if community1[3] is not numeric. When it is
		// 1, the shared structures are dropped as the screen closes.
		if (Integer.valueOf(LoginActivity.community1[3]) == 1) {
			enterprise_framework_activity.total_department.clear();
			enterprise_framework_activity.local_adapterData = null;
			enterprise_framework_activity.next_department.clear();
			enterprise_framework_activity.map = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows the load mask. A reply string becomes message 1 with the text under "key". An error
	 * only stops the mask, and the two- and three-argument despatch overloads do nothing.
	 */
	public void startRequestServer(String key, String key1) {
		mLoadMask.startLoad("请稍后...");
		RequestServer rs = new RequestServer(new IHttpURLs() {
			@Override
			public void despatch(Object data) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("key", (String) data);
				msg.setData(b);
				msg.what = 1;
				handler.sendMessage(msg);
			}

			@Override
			public void handleErrorInfo(String msg) {
				mLoadMask.stopLoad();
			}

			@Override
			public void despatch(Object data, Object data2) {
			}

			@Override
			public void despatch(Object data, Object data1, Object data2) {
			}
		}, this, "https://cardapp.example/api/group/address_book", 1);
		rs.requestGroupStructure(key, key1);
	}

	/**
	 * FLAG 1 reads arr as departments; any other value reads it as users. Each call replaces the
	 * matching LitePal table (deleteAll, then saveAll) and rebuilds the shared static structures.
	 * Any exception is logged and false returned, so the handler goes no further; those structures
	 * may be left partly built.
	 */
	private boolean decodeJSON(String str, String arr, int FLAG) {
		String temp = "";
		System.err.println("企业架构开始解析成功返回JSON数据");
		try {
			// Both decode calls set this from the reply. optString gives an empty string when the
			// key is absent.
			enterprise_framework_activity.last_update_time = new JSONObject(str)
					.optString("last_update_time");
			// getJSONArray throws when the array is missing, which ends up as a false return.
			JSONArray json = new JSONObject(str).getJSONArray(arr);
			if (FLAG == 1) {
				DataSupport.deleteAll(CompanyGroup.class);
				Type type = new TypeReference<List<CompanyGroup>>() {
				}.getType();
				ArrayList<CompanyGroup> companyGroups = (ArrayList<CompanyGroup>) JsonUtil
						.fromJson(json.toString(), type);
				DataSupport.saveAll(companyGroups);
				enterprise_framework_activity.total_department = new ArrayList<String[]>();
				enterprise_framework_activity.next_department = new ArrayList<Integer>();
				enterprise_framework_activity.local_adapterData = new ArrayList<String[]>();
				for (int i = 0; i < json.length(); i++) {
					JSONObject dp_info = (JSONObject) json.opt(i);
					// Indexes 0 to 3 are id, pid, cur_level and name, whatever keys the object has.
					String[] department_Info = new String[4];
					department_Info[0] = dp_info.optString("id");
					department_Info[1] = dp_info.optString("pid");
					department_Info[2] = dp_info.optString("cur_level");
					department_Info[3] = dp_info.optString("name");
					enterprise_framework_activity.total_department
							.add(department_Info);
					// pid "0" marks a top-level department, stored in local_adapterData. Other
					// departments have their index in total_department stored in next_department.
					// Example: departments {id 1, pid 0} and {id 2, pid 1} give local_adapterData
					// = [dept 1] and next_department = [1].
					if (!dp_info.optString("pid").equals("0"))
						enterprise_framework_activity.next_department.add(i);
					else
						enterprise_framework_activity.local_adapterData
								.add(department_Info);
				}
				System.err.println("部门数据解析成功!");
				temp = "部门数据";
			} else {
				DataSupport.deleteAll(CompanyMember.class);
				Type type = new TypeReference<List<CompanyMember>>() {
				}.getType();
				ArrayList<CompanyMember> companyMembers = (ArrayList<CompanyMember>) JsonUtil
						.fromJson(json.toString(), type);
				DataSupport.saveAll(companyMembers);

				// Sized to the array length, so every row is filled and no null rows remain.
				enterprise_framework_activity.user_list = new String[json
						.length()][];
				for (int i = 0; i < json.length(); i++) {
					JSONObject juser_info = (JSONObject) json.opt(i);
					// Columns 0 to 10, whatever keys the user has. Column 1, group_id, is what
					// departments and searches match against.
					enterprise_framework_activity.user_list[i] = new String[11];
					enterprise_framework_activity.user_list[i][0] = juser_info
							.optString("user_id");
					enterprise_framework_activity.user_list[i][1] = juser_info
							.optString("group_id");
					enterprise_framework_activity.user_list[i][2] = juser_info
							.optString("true_name");
					enterprise_framework_activity.user_list[i][3] = juser_info
							.optString("avatar");
					enterprise_framework_activity.user_list[i][4] = juser_info
							.optString("signature");
					enterprise_framework_activity.user_list[i][5] = juser_info
							.optString("position");
					enterprise_framework_activity.user_list[i][6] = juser_info
							.optString("mobile_phone");
					enterprise_framework_activity.user_list[i][7] = juser_info
							.optString("address");
					enterprise_framework_activity.user_list[i][8] = juser_info
							.optString("marry");
					enterprise_framework_activity.user_list[i][9] = juser_info
							.optString("email");
					enterprise_framework_activity.user_list[i][10] = juser_info
							.optString("card_html_url");
				}
				System.err.println("用户数据解析成功");
				temp = "用户数据";
			}
			System.err.println("解析JSON数据完毕!");
		} catch (Exception e) {
			System.err.println("解析返回企业架构+" + temp + "JSON数据出错!");
			return false;
		}
		return true;
	}

	/**
	 * For each department i, counts the users whose column 1 equals the department id. The counter
	 * restarts per department, and the last increment is the final count. Example: department "5"
	 * with three users gives {"5", "3"}. A department with no users keeps {null, null}.
	 */
	private void StatisticsCount() {
		person_count = new String[enterprise_framework_activity.total_department
				.size()][2];
		int count = 0;
		for (int i = 0; i < enterprise_framework_activity.total_department
				.size(); i++) {
			for (int j = 0; j < enterprise_framework_activity.user_list.length; j++) {
				if (enterprise_framework_activity.total_department.get(i)[0]
						.equals(enterprise_framework_activity.user_list[j][1])) {
					System.err.println("StatisticsCount=" + i + "=" + i);
					person_count[i][0] = enterprise_framework_activity.total_department
							.get(i)[0];
					person_count[i][1] = (++count) + "";
				}
			}
			count = 0;
		}
		System.err.println("person_count.length=" + person_count.length);
	}

	/**
	 * Uses Java serialisation, so every value in the map must be Serializable. Opening in
	 * MODE_PRIVATE overwrites the previous file. Failures are only logged, so the caller still
	 * goes on to readObjectFile.
	 */
	public void fileSave(Object s) {
		try {
			FileOutputStream fos = openFileOutput("quxunInfo.dat",
					Context.MODE_PRIVATE);
			File file = new File("quxunInfo.dat");
			if (file.exists()) {
				file.delete();
			}
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(s);
			fos.close();
			System.err.println("保存对象成功");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("保存对象失败=" + e.getMessage().toString());
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("保存对象失败=" + e.getMessage().toString());
		}
	}

	/**
	 * Replaces enterprise_framework_activity.map with the stored map. If reading fails after the
	 * new HashMap is assigned, map is left empty. If the file cannot be opened, map keeps its old
	 * value.
	 */
	public void readObjectFile() {
		try {
			FileInputStream fis = openFileInput("quxunInfo.dat");
			ObjectInputStream ois = new ObjectInputStream(fis);
			enterprise_framework_activity.map = new HashMap<String, Object>();
			enterprise_framework_activity.map = (HashMap<String, Object>) ois
					.readObject();
			System.err.println("读取文件对象成功!");
		} catch (StreamCorruptedException e) {
			System.err.println("读取文件异常3");
			e.printStackTrace();
		} catch (OptionalDataException e) {
			System.err.println("读取文件异常4");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.err.println("读取文件异常5");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			System.err.println("读取文件异常6");
			e.printStackTrace();
		}
	}

	/**
	 * Opening the file for output in MODE_PRIVATE cuts quxunInfo.dat to zero bytes. A later
	 * readObjectFile then fails with an IOException and only logs it.
	 */
	public void dele() {
		try {
			openFileOutput("quxunInfo.dat", Context.MODE_PRIVATE);
			File file = new File("quxunInfo.dat");
			if (file.exists()) {
				file.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("保存对象失败=" + e.getMessage().toString());
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("保存对象失败=" + e.getMessage().toString());
		}
	}
}
