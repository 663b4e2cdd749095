/*
 * Lists card templates in a grid and lets the user pick one. onCreate shows a loading mask and
 * starts a server request tagged 6. The handler receives the reply, closes the mask, and has
 * decodeJSON turn it into card_data rows of id, name and picture URL. It attaches the adapter only
 * when decoding worked. Tapping a tile stores that row's id in the static template_id and opens
 * my_card_activity for a result; whatever comes back, this screen returns result 10010 and closes.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.lidroid.xutils.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class card_template_activity extends Activity {
	LoadMask loadTask;
	BitmapUtils bit;
	/**
	 * Static, so the value outlives this activity; it is set from column 0 of the tapped row
	 * before my_card_activity starts.
	 */
	public static String template_id;
	private GridView gridView;
	private Holder holder;
	/**
	 * Each row is {id, name, pic_url}. It stays null until a reply decodes, and is set back to
	 * null when decoding fails.
	 */
	private String card_data[][];
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The mask is stopped before the switch, so it closes on success, on error and on any
			// other message code.
			loadTask.stopLoad();
			switch(msg.what)
			{
			// 6 is the request code passed to startRequestServer in onCreate, and the reply body
			// arrives under "value".
			case 6:
				String result=msg.getData().getString("value");
				decodeJSON(result);
				// card_data is only assigned inside decodeJSON, and getCount reads
				// card_data.length, so the adapter is attached only after decoding, and not
				// when decoding failed.
				if(card_data!=null)
				{
					gridView.setAdapter(adapter);
				}
				break;
			case -1:
				// The error path carries its text under "err" and only shows a toast; the grid
				// stays without an adapter.
				String err=msg.getData().getString("err");
				MessageBox.paintToast(card_template_activity.this, err);
				break;
			}
		}
	};
	
	BaseAdapter adapter=new BaseAdapter(){

		@Override
		public int getCount() {
			return card_data.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
			{
				holder = new Holder();
				convertView=View.inflate(card_template_activity.this, R.layout.item_image_grid, null);
				holder.iv=(ImageView) convertView.findViewById(R.id.image);
				holder.selected=(ImageView) convertView.findViewById(R.id.isselected);
				holder.text=(TextView) convertView.findViewById(R.id.item_image_grid_text);
				holder.grid_position=(TextView)convertView.findViewById(R.id.grid_position);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			// optString gives "" for a missing pic_url, so only rows whose URL contains "http" get
			// an image loaded.
			if(card_data[position][2]!=null&&!card_data[position][2].equals("")&&card_data[position][2].contains("http"))
			{
				bit.display(holder.iv, card_data[position][2]);
			}
			holder.grid_position.setText(card_data[position][1]);
			return convertView;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_grid);
		bit=new BitmapUtils(this);
		loadTask=new LoadMask(this);
		TextView header_title = (TextView)findViewById(R.id.header_title);
		TextView header_back_btn = (TextView)findViewById(R.id.header_back_btn);
		gridView = (GridView) findViewById(R.id.gridview);
		header_title.setText("名片模板");
		header_back_btn.setOnClickListener(click_btn);
		gridView.setOnItemClickListener(itemClick);
		new serverRequest(card_template_activity.this, handler).startRequestServer("https://qx-api.example/api/card/list_template", 6);
		loadTask.startLoad("请稍后...");
	}
	
	View.OnClickListener click_btn = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.header_back_btn:
				finish();
				break;
			}
		}};
		
	AdapterView.OnItemClickListener itemClick=new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes card_data directly, because getCount returns card_data.length.
				template_id=card_data[position][0];
				Intent intent=new Intent();
				intent.setClass(getApplicationContext(), my_card_activity.class);
				startActivityForResult(intent, 10010);
			}
	};
	
	private void decodeJSON(String result) {
		try {
			JSONObject obj=new JSONObject(result);
			JSONArray jsonarray=obj.getJSONArray("list");
			System.err.println("只有\""+jsonarray.length()+"\"张名片模板");
			// The array is sized from the list. An empty "list" gives zero rows, a non-null
			// card_data and an empty grid.
			card_data=new String[jsonarray.length()][];
			for(int i=0;i<jsonarray.length();i++)
			{
				// A non-object element makes the cast throw; that exception, like a missing "list"
				// key, lands in the catch below.
				JSONObject jsonobj=(JSONObject)jsonarray.opt(i);
				card_data[i]=new String[3];
				card_data[i][0]=jsonobj.optString("id");
				card_data[i][1]=jsonobj.optString("name");
				card_data[i][2]=jsonobj.optString("pic_url");
			}
			System.err.println("解析名片模板JSON数据成功");
		} catch (Exception e) {
			System.err.println("解析JSON数据失败"+e.getMessage().toString());
			// Clearing card_data here is what makes the handler skip setAdapter after a failed
			// decode.
			card_data=null;
			MessageBox.paintToast(card_template_activity.this, "数据解析异常");
		}
	}
	
	class Holder{
		public TextView text;
		public ImageView iv,selected;
		public TextView grid_position;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(10010);
		finish();
	}
	
}
