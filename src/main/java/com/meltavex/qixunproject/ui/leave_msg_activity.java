/*
 * Shows a message board list and lets the user post to it. Every request goes through
 * RequestListData, which shows the load mask and sends one serverRequest. The handler always hides
 * the mask and stops the list spinners before looking at the reply. Reply 25 fills adapterData,
 * clearing it first on refresh, and reply 17 confirms a post and adds the user's own message
 * locally without reloading. Rows are six-field string arrays shared by the decoder, the local add
 * and the adapter.
 */
package com.meltavex.qixunproject.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.XListView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class leave_msg_activity extends Activity implements XListView.IXListViewListener{
	private BitmapUtils bit;
	private LoadMask loadMask;
	private XListView mListView;
	private boolean is_Refresh;// 是否是刷新操作
	private boolean is_onLoadMore; // 是否是刷新时的加载更多操作
	/**
	 * Offset sent as the request's only argument: it is reset to 0 on refresh and advanced by 20
	 * on each load-more, giving 0, 20, 40 and so on.
	 */
	private int start = 0; // 加载起始位置
	/**
	 * Text of the last submitted message, kept so the what-17 reply can show it in the new row.
	 */
	private String leave_msg = "";
	/**
	 * Each row is {id, name, position, avatar url, time, content}; the adapter reads indexes 1 to
	 * 5.
	 */
	private List<String[]> adapterData = new ArrayList<String[]>();//存储列表信息
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadMask.stopLoad();
			onLoad();
			switch(msg.what)
			{
			case -1:
				String err = msg.getData().getString("err");
				MessageBox.paintToast(leave_msg_activity.this, err);
				break;
			// For a confirmed post the row is built from person_info_data entries 0, 2 and 4, with
			// an empty id and a fixed time label. person_info_activity.person_info_data must
			// therefore already be filled.
			case 17:
				MessageBox.paintToast(leave_msg_activity.this, "OK");
				//把自己的留言加入列表中
				String[] temp = {"",
								 person_info_activity.person_info_data[0],
								 person_info_activity.person_info_data[2],
								 person_info_activity.person_info_data[4],
								 "刚刚",
								 leave_msg,
				};
				adapterData.add(temp);
				adapter.notifyDataSetChanged();
				break;
			case 25:
				String Data = msg.getData().getString("value");
				if(is_Refresh){//判断是否下拉列表时执行刷新
					adapterData.clear();
				}
				decodeJSON(Data);
				if(is_onLoadMore){//判断是否下拉列表时执行加载更多
					adapter.notifyDataSetChanged();
				}else{
					// The first load sets the adapter. A refresh also takes this path, because
					// is_onLoadMore is false then.
					mListView.setAdapter(adapter);
				}
				// Both flags are cleared after any list reply, so the next reply is treated as a
				// plain load.
				is_Refresh = false;
				is_onLoadMore = false;
				break;
			}
		};
	};
	
	BaseAdapter adapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return adapterData.size() != 0 ? adapterData.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup arg2) {
			HolderView holder = null;
			// Rows are recycled: a new row inflates main_tab1_item and caches its children in a
			// HolderView tag, and a reused row reads them back.
			if(convertView == null){
				holder = new HolderView();
				convertView = LayoutInflater.from(leave_msg_activity.this).inflate(R.layout.main_tab1_item, null);
				holder.title = (TextView)convertView.findViewById(R.id.item_title);
				holder.content = (TextView)convertView.findViewById(R.id.item_content);
				holder.update_time = (TextView)convertView.findViewById(R.id.update_time);
				holder.item_image = (TextView)convertView.findViewById(R.id.item_image);
				convertView.setTag(holder);
			}
			else{
				holder = (HolderView)convertView.getTag();
			}

			if(adapterData.size() != 0){
				String[] Data = adapterData.get(i);
				// Only values containing "http" are loaded as images; anything else shows the
				// default face icon.
				if(Data[3] != null && !Data[3].equals("") && Data[3].contains("http"))
					bit.display(holder.item_image, Data[3]);
				else
					holder.item_image.setBackgroundResource(R.drawable.ico_face);
				//设置标题文字和字体颜色
				String temp = Data[1] + "\t<small style='text-color:#aaaaaa'>" + Data[2] + "</small>";
				Spanned text = Html.fromHtml(temp);
				holder.title.setText(text);
				holder.update_time.setText(Data[4]);
				holder.content.setText(Data[5]);
			}
			
			return convertView;
		}
		
	};
	
	View.OnClickListener btn_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.header_back_btn:
				finish();
				break;
				
			case R.id.add_leave_msg:
				ReportDialog();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_main_tab1);
		bit = new BitmapUtils(this);
		loadMask = new LoadMask(this);
		mListView = (XListView)findViewById(R.id.xListView);
		
		Button add_leave_msg = (Button)findViewById(R.id.add_leave_msg);
		TextView header_title = (TextView)findViewById(R.id.header_title);
		TextView back_btn = (TextView)findViewById(R.id.header_back_btn);
		header_title.setText("留言板");
		back_btn.setOnClickListener(btn_click);
		add_leave_msg.setOnClickListener(btn_click);
		
		add_leave_msg.setVisibility(View.VISIBLE);
		
		//取消加载更多
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		
		//加载留言列表
		RequestListData(start + "","https://app-server.example/api/leave_msg",25);
	}
	
	/**
	 * @Description 停止加载及刷新缓冲
	 */
	private void onLoad() {
		// Called on every reply, success or error, to end both spinners and stamp the refresh
		// time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	//刷新列表
	@Override
	public void onRefresh() {
		start = 0;
		is_Refresh = true;
		RequestListData(start + "","https://app-server.example/api/leave_msg",25);
	}

	//加载更多
	@Override
	public void onLoadMore() {
		// Advances the offset by one page of 20 before requesting.
		start = start + 20;
		is_onLoadMore = true;
		RequestListData(start + "","https://app-server.example/api/leave_msg",25);
	}
	
	/**
	 * @Description 请求列表数据
	 */
	private void RequestListData(String content, String url, int flag){
		// Each call makes its own serverRequest bound to the shared handler, and the mask stays up
		// until a reply reaches that handler.
		loadMask.startLoad("请稍后...");
		serverRequest sr = new serverRequest(this,handler);
		sr.setRequestArgs(new String[]{content});
		sr.startRequestServer(url,flag);
	}
	
	/**
	 * @explain 解析JSON格式数据存入
	 */
	private void decodeJSON(String json){
		System.err.println("开始解析留言列表JSON数据");
		// Each list entry becomes a six-field row appended to adapterData. On a parse error, rows
		// decoded before the failure stay in the list.
		try {
			JSONObject reply = new JSONObject(json);
			JSONArray list = reply.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = (JSONObject) list.opt(i);
				String[] temp = new String[6];
				temp[0] = item.optString("id");
				temp[1] = item.optString("true_name");
				temp[2] = item.optString("position");
				temp[3] = item.optString("avatar");
				temp[4] = item.optString("show_time");
				temp[5] = item.optString("content");
				adapterData.add(temp);
			}
			System.err.println("解析留言列表JSON数据完成");
		} catch (Exception e) {
			System.err.println("解析留言列表数据出错!");
		}
	}
	
	/**
	 * @explain 自定义留言对话框
	 */
	private void ReportDialog(){
		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_edittext,null);
		final EditText report_content = (EditText)v.findViewById(R.id.help_and_feedback_ed);
		AlertDialog.Builder dialog1 = new AlertDialog.Builder(this);
		dialog1.setIcon(android.R.drawable.ic_menu_edit);
		dialog1.setTitle("填写留言");
        dialog1.setView(v);
        dialog1.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input sends nothing. Otherwise the text is saved in leave_msg before the
				// request, so the reply can add it to the list.
				if(!(report_content.getText().toString()).isEmpty()){
					leave_msg = report_content.getText().toString();
					RequestListData(leave_msg,"https://app-server.example/api/leave_msg/add",17);
					dialog.dismiss();
				}
			}
		});
        dialog1.setNegativeButton("取消", null);
        dialog1.create().show();
	}
	
	/**
	 * Holds one row's views so that recycled rows skip findViewById.
	 */
	class HolderView{
		TextView title;
		TextView content;
		TextView update_time;
		/**
		 * @explain 用来代表Image id
		 */
		TextView item_image;
	}

}
