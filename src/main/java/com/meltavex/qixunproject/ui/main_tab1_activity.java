/*
 * Shows a pull-to-refresh list of group feed entries. onRefresh and onLoadMore call
 * startRequestServer, whose callback posts the server reply or error to mHandler. The handler
 * clears the static adapterData on a refresh, fills it through decodeJSON, and then either updates
 * the list or sends the tab1Data broadcast. Each row is a nine-string array: the adapter renders
 * it, and an item click passes it on to Main01Activity. Pressing back twice within two seconds
 * sends the user to the home screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.XListView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class main_tab1_activity extends Activity implements URLs,XListView.IXListViewListener{

	private XListView mListView;
	private TextView item_image,title,content,update_time;
	/**
	 * Static, so rows outlive any one instance of this activity. Each entry is a nine-element row
	 * in the order decodeJSON fills it: index 2 is the name, 3 the icon URL, 4 the time, 5 the
	 * title, 6 the content and 8 the jump URL.
	 */
	public static List<String[]> adapterData=new ArrayList<String[]>();
	/**
	 * Set by onRefresh so the next successful reply replaces the list instead of appending to it.
	 * It is reset after each successful reply.
	 */
	private boolean is_Refresh;
	/**
	 * Offset for the next onLoadMore request. The first page is fetched at offset 0, so paging
	 * starts at 20.
	 */
	private int start=20;
	private mHandler handler = new mHandler();
	/**
	 * When false, a successful reply only sends the tab1Data broadcast instead of updating the
	 * list, and errors are not toasted.
	 */
	public boolean showErrorMsg = true;
	TextView emptyView;
	/**
	 * Used as a view holder: getView stores one per row view with setTag and reads its four
	 * TextView fields back.
	 */
	private main_tab1_activity holder;
	BitmapUtils bitmapUtils;

	 BaseAdapter adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated only when no recycled view is given. Recycled views carry
				// their holder in the tag, so findViewById runs once per row view.
				if (convertView == null) {
					holder = new main_tab1_activity();
					convertView = LayoutInflater.from(main_tab1_activity.this).inflate(
							R.layout.main_tab1_item, null);
					holder.title = (TextView) convertView.findViewById(R.id.item_title);				
					holder.content = (TextView) convertView.findViewById(R.id.item_content);	
					
					holder.update_time= (TextView) convertView.findViewById(R.id.update_time);	
					holder.item_image= (TextView) convertView.findViewById(R.id.item_image);		
		
					convertView.setTag(holder);
				} else {
					holder = (main_tab1_activity) convertView.getTag();
				}
				if(adapterData!=null){
					// Uses the logo01 background when the icon URL at index 3 is null, empty or
					// lacks "http". Otherwise BitmapUtils loads the URL and shows logo01 if the
					// load fails.
					if(adapterData.get(position)[3]==null||adapterData.get(position)[3].equals("")||!adapterData.get(position)[3].contains("http")){
							holder.item_image.setBackgroundResource(R.drawable.logo01);
						}else{
							
							bitmapUtils.display(holder.item_image, adapterData.get(position)[3]);
						}
					
					holder.title.setText(adapterData.get(position)[2]);
					
					holder.update_time.setText(adapterData.get(position)[4]);
					String titleLine =	adapterData.get(position)[5]+"<br>";
					   String	feedContent=adapterData.get(position)[6];
						// Puts the title on the first line and the feed content below it in small
						// text.
						Spanned span = Html.fromHtml(titleLine+ "<small style='text-color:#aaaaaa'>" +feedContent+"</small>");
					holder.content.setText(span);
				
					
					
					
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public int getCount() {
				return adapterData==null?0:adapterData.size();
			}
		};
	
		/**
		 * Handles header clicks; the only matched id is header_next_btn, which opens
		 * filter_enterprise_activity.
		 */
		View.OnClickListener btn_click = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
						case R.id.header_next_btn:
						{
						Intent intent=new Intent();
						intent.setClass(getApplicationContext(), filter_enterprise_activity.class);
						startActivity(intent);
						}
					break;

			
			
				}
			}
		};
		
		
		AdapterView.OnItemClickListener itemClick=new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> parent, View view,  
                    int i, long id) {  

            	System.err.println("i="+i);
            	
            		Intent intent=new Intent();
                	
                	// Passes flag 1, the row's jump URL (index 8) as data and the group name
                	// (index 2) as name.
                	intent.putExtra("flag", 1);
                	// the list header occupies position 0
                	intent.putExtra("data", adapterData.get(i-1)[8]);
                	intent.putExtra("name", adapterData.get(i-1)[2]);
                	
                	
                	intent.setClass(getApplicationContext(),Main01Activity.class);
                	
                	startActivity(intent);
            	
            	
            	
                
                
            }  
            
        };  
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main_tab1);
			 // BitmapUtils must exist before the adapter shows any row whose icon URL contains
			 // http.
			 bitmapUtils=new BitmapUtils(this);
			 bitmapUtils.configDefaultLoadFailedImage(R.drawable.logo01);
			mContext=this;
			mListView = (XListView) findViewById(R.id.xListView);
			
			TextView header_title=(TextView)findViewById(R.id.header_title);
			TextView back_btn=(TextView) findViewById(R.id.header_back_btn);
			TextView header_next_btn =(TextView) findViewById(R.id.header_next_btn);
			
			header_next_btn.setVisibility(View.VISIBLE);
			header_next_btn.setText("");
		
			header_title.setText("动态");
			back_btn.setVisibility(View.INVISIBLE);
			// Pull-to-load stays off until a reply leaves at least 20 rows in adapterData.
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(itemClick);
			showErrorMsg=true;
			mListView.setAdapter(adapter);
			emptyView = new TextView(this);
			// The empty-state text and the broadcast receiver are set up only when the static list
			// holds no rows yet. If rows remain from an earlier instance, neither is created.
			if(adapterData.size()==0){
				
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			emptyView.setEnabled(false);
			emptyView.setBackgroundColor(Color.TRANSPARENT);
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setText("没有相关动态数据");
			addContentView(emptyView, params);	
			registerBroadCastReceiver();
			}
			
			
			
		}
		
		
		/**
		 * Ends whichever refresh or load-more animation is running and stamps the refresh time.
		 */
		private void onLoad() {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime("刚刚");
		}
		@Override
		public void onRefresh() {
			// A refresh reloads from offset 0 and resets paging, so the next load-more asks for
			// 20.
			start=20;
		  is_Refresh=true;
		
			startRequestServer("0");
		}
		@Override
		public void onLoadMore() {
			// Requests the current offset, then advances it by 20. After a refresh the first call
			// asks for "20" and the next for "40".
			startRequestServer(start+"");
				
				start=start+20;
		}
		
		
		public void startRequestServer(String start){
			
			 // Results are not handled here; they are posted to mHandler as messages. What 1
			 // carries the reply under "key", and what -1 carries the error text under "err".
			 IHttpURLs iCallBack = new IHttpURLs() {

		            @Override
		            public void despatch(Object object, Object other,Object obj) {

		            }

		            @Override
		            public void despatch(Object object, Object other) {	 }	            

					@Override
		            public void despatch(Object object) {
								Message msg=new Message();
								msg.getData().putString("key",(String)object);
								
								msg.what=1;
								handler.sendMessage(msg);	            	 
		            }

		          
					@Override
					public void handleErrorInfo(String msg) {
						Message message=new Message();
						
						message.getData().putString("err", msg);
						message.what=-1;
						handler.sendMessage(message);
					}

		        };

		        RequestServer  rs=new RequestServer(iCallBack,this,"https://api.example/api/group_feeds",1);
		      	   // The offset is sent as a string, for example "0" on a refresh.
		      	   rs.requestFeeds(start);
			
		}
		/**
		 * Appends one row per element of the list array. optString yields an empty string for a
		 * missing key, so every row holds nine non-null strings. A parse error is only logged, and
		 * any rows added before it remain.
		 */
		private void decodeJSON(String json){
		

			System.err.println("开始解析列表动态JSON数据");
			 
			 try{
		          JSONObject jsonObj=new JSONObject(json);
		          JSONArray jsonArray=jsonObj.getJSONArray("list");
		          
		          for(int i=0;i<jsonArray.length();i++){
		        	  JSONObject item=(JSONObject)jsonArray.opt(i);
		              String []row={"","","","","","","","",""};
		        	  
		       row[0]=item.optString("id");//id
		       row[1]=item.optString("group_id");
		       row[2]=item.optString("group_name");
		       row[3]=item.optString("group_icon_url");
		       row[4]=item.optString("show_time");
		       row[5]=item.optString("title");
		       row[6]=item.optString("feed_content");
		       row[7]=item.optString("attach");
		       row[8]=item.optString("jump_url");//url
		     
		        	  
		        	  adapterData.add(row);
		    
		        	 
		          }
		       
		          System.err.println("解析解析列表动态JSON数据完成");
		          
		         
		          
		          
		       }catch(Exception e){
		    	   
		    	   System.err.println("解析列表动态数据出错!");
		       }
				 
		}
		
		/**
		 * A no-argument Handler binds to the looper of the thread that builds it. This one is
		 * built as a field while the activity is constructed, so its messages are handled on that
		 * thread.
		 */
		private  class mHandler extends Handler  {
			@Override
			public void handleMessage(Message msg) {
				 super.handleMessage(msg);
				 switch (msg.what) {
					 case 1:
						 String reply=(String)msg.getData().get("key");	
						
						 // Clearing before decoding makes a refresh replace the rows, while
						 // load-more replies append to them.
						 if(is_Refresh==true){	
								 adapterData.clear();	
								
							 }
						 is_Refresh=false;
						 decodeJSON(reply);	 
						if(showErrorMsg == false){
							sendBroadCast(mContext);
						   }else{
								emptyView.setVisibility(View.GONE);
								 onLoad();					 					 
								 // Once 20 or more rows are held, pull-to-load is switched on;
								 // nothing here switches it back off.
								 if(adapterData.size()>=20){
									 mListView.setPullLoadEnable(true);
								 }
								 adapter.notifyDataSetChanged();
								
							   }
						 break;
					case -1:
						final	String  errString=msg.getData().getString("err");
						 // The error is toasted and the animation stopped only when showErrorMsg
						 // is true.
						 if(showErrorMsg==true){
							 MessageBox.paintToast(main_tab1_activity.this, errString);
							 onLoad();
							
						 } 
					break;
					 default:
					 break;
				 }
				 
			 }
		}

		
		 BroadcastReceiver broadcastReceiver;
		/**
		 * 注册广播接收者，收到广播后隐藏空数据提示并重新设置列表适配器
		 */
		private void registerBroadCastReceiver() {
			// Fires once: on tab1Data it hides the empty text, rebinds the adapter and unregisters
			// itself.
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
				
					
						 emptyView.setVisibility(View.GONE);
					mListView.setAdapter(adapter);;
					context.unregisterReceiver(broadcastReceiver);
				}
			};
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction("tab1Data");
			registerReceiver(broadcastReceiver, intentToReceiveFilter);
		}
		/**
		 * Set to this activity in onCreate; the handler sends the tab1Data broadcast through it.
		 */
		public static Context mContext;

		/**
		 * 发一个广播出去
		 * 
		 * @param mContext
		 */
		private void sendBroadCast(Context mContext) {
			Intent intent = new Intent("tab1Data");
			mContext.sendBroadcast(intent);
		}

		//双击退出
		private long exitTime = 0;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			System.err.println("到onKeyDown");
			
			if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)) {
				System.err.println("到KeyEvent.KEYCODE_BACK");
				// exitTime starts at 0, so the first press always shows the toast. A second press
				// 1500 ms later goes home, while one 2500 ms later shows the toast again and
				// restarts the two-second window.
				if ((System.currentTimeMillis() - exitTime) > 2000) 
				{
		
					 Toast.makeText(getApplicationContext(), "再按一次退出程序",
							 Toast.LENGTH_SHORT).show();	
					 exitTime = System.currentTimeMillis();
					
				} 
				else
				{
					// Goes to the home screen instead of calling finish.
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					startActivity(homeIntent);
					
				}
					
				
				// Consumes the back key so the default back handling does not also run.
				return true; 
			}
			else{
				
				return super.onKeyDown(keyCode, event);
			}
			
		}
}
