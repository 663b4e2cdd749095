/*
 * Lists an organization's top-level departments, each with a member count, and opens a department
 * detail screen when a row is tapped. onCreate first restores a serialized map from the private
 * file "quxunInfo.dat" into static fields, but only when the cached user id matches
 * LoginActivity.user_id. It then asks the server for changes since last_update_time. The reply
 * reaches mHandler, which decodes groups and users into static arrays and the LitePal tables,
 * recounts members per department, rebinds the list and writes the cache back. The data lives in
 * static fields, so it persists across instances of this activity within the same process.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.TypeReference;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.bean.database.CompanyGroup;
import com.meltavex.qixunproject.bean.database.CompanyMember;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.JsonUtil;
import com.meltavex.qixunproject.utils.LoadMask;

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

/** 组织架构页面
 */
public class enterprise_framework_activity extends Activity implements
		URLs {

	private TextView header_title;
	private TextView back_btn;
	private ListView lv;
	
	/**
	 * Sent to the server as the change marker. Each decoded reply overwrites it with that reply's
	 * "last_update_time", or "" when the key is absent.
	 */
	public static String last_update_time = "";
	
	/**
	 * Indices into total_department of rows whose pid is not "0".
	 */
	public static List<Integer> next_department;
    /**
     * Rows with pid "0". These are the same String[] objects held in total_department, and they
     * are the rows the list shows.
     */
    public static List<String[]> local_adapterData;
	public static List<String[]> total_department;
	/**
	 * One row per member. Column 1, the group id, is what StatisticsCount matches against
	 * department ids.
	 */
	public static String[][] user_list;
	/**
	 * Parallel to total_department. Row m holds {department id, member count as text}, and both
	 * entries stay null when no member belongs to that department.
	 */
	private static String[][] person_count;
	private LoadMask loadMask;
	private enterprise_framework_activity holder;
	private mHandler handler = new mHandler();
	/**
	 * The last map read from "quxunInfo.dat". Its keys are the ones the handler puts into the
	 * cache.
	 */
	public static HashMap<String,Object> map = null;
	/**
	 * Element 0 is the user id and element 1 the reply's update time. It is stored under the
	 * "hash" key and checked on the next start.
	 */
	private String[] last_time = new String[3];


	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_framework);// 找对应的xml
		loadMask = new LoadMask(this);
		header_title = (TextView) findViewById(R.id.header_title);
		back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_title.setText("组织架构");
		back_btn.setOnClickListener(btn_click);
		lv = (ListView) findViewById(R.id.main_tab1_lv);
		lv.setOnItemClickListener(itemClick);
       
		// Must run before the checks below, which read map.
		readObjectFile();

		
		// The cache is used only when nothing is in memory yet, so static data left by an earlier
		// instance in the same process takes precedence over the file.
		if(map != null && local_adapterData == null)
		{
			System.err.println("LoginActivity.user_id=" + LoginActivity.user_id);
			System.err.println("map.get(hash)[0]=" + ((String[]) map.get("hash"))[0]);
			// A cache written while another user was logged in is ignored, so that user's
			// departments are not shown.
			if(LoginActivity.user_id.equals(((String[]) map.get("hash"))[0]))
			{
				person_count = (String[][]) map.get("person_count");
				
				local_adapterData = new ArrayList<String[]>();
				total_department = new ArrayList<String[]>();
				
				local_adapterData = (List<String[]>) map.get("local_adapterData");
				total_department = (List<String[]>) map.get("total_department");
				user_list = (String[][]) map.get("user_list");
				next_department = (List<Integer>) map.get("next_department");
				
				last_update_time = ((String[]) map.get("hash"))[1];
				
				System.err.println("local_adapterData.size()=" + local_adapterData.size());
				System.err.println("total_department.size()=" + total_department.size());
				System.err.println("user_list.length=" + user_list.length);
				System.err.println("person_count.length=" + person_count.length);
			}
		}
        if(local_adapterData != null)
        {        	
        	lv.setAdapter(adapter);
        	// Resending the cached time lets the server reply with only what changed since then.
        	last_update_time = ((String[]) map.get("hash"))[1];
        }
        
		// The request runs on every start, even when cached data is already shown. The group id
		// comes from LoginActivity.community1[0].
		startRequestServer(LoginActivity.community1[0], last_update_time);
        
	}

	// 发送请求服务器
	public void startRequestServer(String group_id, String last_update_time) {
		loadMask.startLoad("请稍后...");
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err) {
				Message msg = new Message();
				msg.getData().putString("err", err);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object json) {
				Message msg = new Message();
				msg.getData().putString("key", (String) json);
				msg.what = 1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object json, Object secondhandler) {
			}

			@Override
			public void despatch(Object what_search, Object json,
					Object senbond_json) {

			}

		}, this, "https://chatgroup.example/api/group/address_book", 1);
		rs.requestGroupStructure(group_id, last_update_time);
	}

	public enterprise_framework_activity()
    {

	}

	/**
	 * Every message hides the load mask. Only what 1 is handled, so an error reply just ends the
	 * loading state.
	 */
	private class mHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadMask.stopLoad();
			switch (msg.what) {
			case 1:
				String json = msg.getData().getString("key");
			    // Groups are decoded before users, and both before StatisticsCount, which joins
			    // total_department with user_list. A reply without both lists (unchanged since
			    // last_update_time) or that fails to decode stops here: the lists shown stay.
			    if (!decodeJSON(json,"group_list",1) || !decodeJSON(json,"user_list",2)) {
			    	break;
			    }
				
				StatisticsCount();
				lv.setAdapter(adapter);
				// These keys must match the ones onCreate reads back from map.
				Map<String, Object> cache = new HashMap<>();
				cache.put("local_adapterData", local_adapterData);
				cache.put("total_department", total_department);
				cache.put("user_list", user_list);
				cache.put("next_department", next_department);
				// The same three-element array is reused for every save.
				last_time[0] = LoginActivity.user_id;
				last_time[1] = last_update_time;
				cache.put("person_count", person_count);
				cache.put("hash",last_time);
		    	
				fileSave(cache);
				// Rereads the file so that map holds what was just written, which is what onCreate
				// later reads "hash" from.
				readObjectFile();
			}

		}
        //解析JSON数据
		private boolean decodeJSON(String json,String decodeArr,int decodeFLAG)
        {
			try {
				last_update_time = new JSONObject(json).optString("last_update_time");
				JSONArray list = new JSONObject(json).getJSONArray(decodeArr);
				ArrayList<CompanyGroup> companyGroups;
				ArrayList<CompanyMember> companyMembers;
				if(decodeFLAG == 1)
				{
					// The table is cleared before the new list is saved, so it mirrors the latest
					// reply instead of accumulating rows.
					DataSupport.deleteAll(CompanyGroup.class);
					Type listType = new TypeReference<List<CompanyGroup>>() {}.getType();
					companyGroups = (ArrayList<CompanyGroup>) JsonUtil.fromJson(list.toString(), listType);
					DataSupport.saveAll(companyGroups);
					
					//总部门信息[0]=id,[1]=pid,[2]=cur_level,[3]=name
					total_department = new ArrayList<>();
					next_department = new ArrayList<>();
					local_adapterData = new ArrayList<String[]>();
					for (int i = 0; i < list.length(); i++) 
					{
						JSONObject item = (JSONObject) list.opt(i);
						
						// Four columns, whatever keys the object has.
						String[] department = new String[4];
						department[0] = item.optString("id");
						department[1] = item.optString("pid");
						department[2] = item.optString("cur_level");
						department[3] = item.optString("name");
						total_department.add(department);
						
						// pid "0" marks a top-level department. For example, a row with pid "0" is
						// shown in the list, while a row with pid "5" at index 3 adds 3 to
						// next_department.
						if(!item.optString("pid").equals("0"))
						{
							next_department.add(i);
						} 
						else 
						{
							local_adapterData.add(department);
						}
					}
				}
				else
				{
					DataSupport.deleteAll(CompanyMember.class);
					Type listType = new TypeReference<List<CompanyMember>>() {}.getType();
					companyMembers = (ArrayList<CompanyMember>) JsonUtil.fromJson(list.toString(), listType);
					DataSupport.saveAll(companyMembers);
					
					// Eleven columns 0–10 per member, whatever keys the object has.
					user_list = new String[list.length()][];
					for (int i = 0; i < list.length(); i++) 
					{
						JSONObject item = (JSONObject) list.opt(i);
						user_list[i] = new String[11];
						user_list[i][0] = item.optString("user_id");
						user_list[i][1] = item.optString("group_id");
						user_list[i][2] = item.optString("true_name");
						user_list[i][3] = item.optString("avatar");
						user_list[i][4] = item.optString("signature");
						user_list[i][5] = item.optString("position");
						user_list[i][6] = item.optString("mobile_phone");
						user_list[i][7] = item.optString("address");
						user_list[i][8] = item.optString("marry");
						user_list[i][9] = item.optString("email");
						user_list[i][10] = item.optString("card_html_url");
					}
				}
				
			} catch (Exception e) {
				return false;
			}
			return true;
        }
		
	}
	
	//统计各个组织下人数
	private void StatisticsCount()
	{
		int count = 0;
		person_count = new String[total_department.size()][2];
		
		for(int m = 0;m < total_department.size();m ++)
		{
			for(int n = 0;n < user_list.length;n ++)
			{
				if(total_department.get(m)[0].equals(user_list[n][1]))
				{
					person_count[m][0] = total_department.get(m)[0];
					person_count[m][1] = (++count) + "";			}
			}
			count = 0;
		}
	}

	// ListView的适配器
	BaseAdapter adapter = new BaseAdapter()
    {
		@Override
		public int getCount() 
		{
			return local_adapterData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
        {

			holder = new enterprise_framework_activity();
			// A new row is inflated on every call. The recycled view convertView is not reused.
			View v = LayoutInflater.from(enterprise_framework_activity.this).inflate(R.layout.enterprise_framework_item, null);
			TextView name = (TextView) v.findViewById(R.id.department_name);
			TextView people_count = (TextView) v.findViewById(R.id.department_people_count);
			v.setTag(holder);
			
			// Column 3 is the department name.
			name.setText(local_adapterData.get(position)[3]);
			
			// Linear scan over the counts. A department without members leaves people_count empty.
			for(int i = 0;i < person_count.length;i ++)
			{
				if(person_count[i][0] != null && person_count[i][0].equals(local_adapterData.get(position)[0]))
				{
					people_count.setText(person_count[i][1]);
				}
			}

			return v;
		}

	};

	/**
	 * Passes the tapped top-level department's name and id to department_detailed_information.
	 */
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
		   Intent intent = new Intent();
		   // position indexes local_adapterData directly, because the list has no header rows.
		   intent.putExtra("key", local_adapterData.get(position)[3]);//总组织架构名称
		   intent.putExtra("id", local_adapterData.get(position)[0]);//组织架构ID
		   intent.setClass(getApplicationContext(), department_detailed_information.class);
		   startActivity(intent);
		}
	};

	/**
	 * Only the header back button is wired to this listener, and it closes the screen.
	 */
	View.OnClickListener btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_back_btn:
				finish();

				break;
			

			default:
				break;
			}

		}
	};
	
	/**
	 * Serializes key as an object into "logcat.txt" at the external storage root, overwriting that
	 * file. This happens only when storage is mounted, and a toast reports success.
	 */
	private void saveFileToSD(String key)
    {
			// 判断sd卡是否存在
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File sdCardDir = Environment.getExternalStorageDirectory();// 获取sdcard的目录
				File sdFile = new File(sdCardDir, "logcat.txt");// 新建文件
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(sdFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(key);
					fos.close();
					
					Toast.makeText(this, "成功保存到sd卡", Toast.LENGTH_LONG).show();
				} 
				
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}

         
	}
	
	// 存文件
	public void fileSave(Object user)
	{
		try {
			//获取保存文件对象
			FileOutputStream fos = openFileOutput("quxunInfo.dat", MODE_PRIVATE);
			File f = new File("quxunInfo.dat");
			if (f.exists()) 
			{
				f.delete();
			}
			//序列化对象
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(user);
			fos.close();
			System.err.println("保存对象成功");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("保存对象失败="+ e.getMessage().toString());
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("保存对象失败="+ e.getMessage().toString());
		}
		
	}
	
	public void readObjectFile() {
		try {
			FileInputStream fis = openFileInput("quxunInfo.dat");
			ObjectInputStream ois = new ObjectInputStream(fis);
			map = new HashMap<String, Object>(); 
			map = (HashMap<String, Object>) ois.readObject();
			System.err.println("读取文件对象成功!");
			
			} 	catch (StreamCorruptedException e) {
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

}
