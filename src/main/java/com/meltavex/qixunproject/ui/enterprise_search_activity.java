/*
 * Searches enterprise groups as the user types and lists the matches by name and icon. Tapping a
 * row opens the group's detail screen with that row's fields. Each non-empty change to the query
 * sends a request that also carries the filter screen's static choices. The reply is posted to
 * mHandler together with the query it answers, and it is decoded into adapterData and bound to the
 * list only if that query is still in the search box.
 */
package com.meltavex.qixunproject.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;
import com.lidroid.xutils.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** 搜索企群页面
 *
 */
@SuppressLint("HandlerLeak")
public class enterprise_search_activity extends Activity implements URLs,SearchView.OnQueryTextListener
{

    private mHandler handler;
    private ListView listView;
    /**
     * One row per group with eight text columns, filled by decodeJSON.
     */
    private String[][] adapterData;
    private SearchView searchView;
    private BitmapUtils bit;
    /**
     * Used as a row view holder: getView creates a separate instance of this class to carry one
     * row's two TextViews and tags the row view with it.
     */
    private enterprise_search_activity enterprise_search;
    private TextView image;
    private TextView add_card_search_atv_name;
    /**
     * Set in onCreate to the most recently created search screen.
     */
    public static enterprise_search_activity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_card_search_activity);
        instance = this;

        bit=new BitmapUtils(this);
        bit.configDefaultLoadFailedImage(R.drawable.logo01);

        handler = new mHandler();
        listView = (ListView) findViewById(R.id.list);
        searchView = (SearchView) findViewById(R.id.search_view);

        ImageView search_back = (ImageView) findViewById(R.id.search_back);
        search_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterprise_search_activity.this.finish();
            }
        });
        // 设置事件监听器
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);

        listView.setOnItemClickListener(adapterListener);
    }


    /**
     * 正在搜索时调用
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the box removes the list without sending a request.
        if (newText.isEmpty()) {
            listView.setAdapter(null);
        }
        else
        {
            // Asks for the first page of 20 results, starting at 0, with the filter screen's choices.
            startRequestServer(newText, "0", "20", filter_enterprise_activity.district,
                    filter_enterprise_activity.industry_category, filter_enterprise_activity.authentication);
        }
        // Returning false leaves SearchView to apply its default handling.
        return false;
    }

    /**
     * 提交时调用，适配器是有提交按钮
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // The submit button is disabled, so searching is driven by onQueryTextChange, and submit
        // does nothing more.
        return false;
    }


    // 发送请求服务器
    private void startRequestServer(String key, String start, String page_size,
                                    String district, String industry_category, String authentication)
    {
        RequestServer rs = new RequestServer(new IHttpURLs() {

            @Override
            public void handleErrorInfo(String err)
            {
                Message msg = new Message();
                msg.getData().putString("err", err);
                msg.what = -1;
                handler.sendMessage(msg);
            }

            @Override
            public void despatch(Object json) {
                Message msg = new Message();
                msg.getData().putString("key", (String) json);
                // The query is sent along with the reply so the handler can tell whether the reply
                // is stale.
                msg.getData().putString("query", key);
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

        }, this, "https://chatgroup.example/api/group/search", 1);
        rs.requestSearchGroups(key, start, page_size, district,
                industry_category, authentication);
    }

    //创建选项菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds "退出" with order 1, the value onOptionsItemSelected switches on.
		menu.add(0, 0, 1, "退出");
		return true;
	}

    //实现菜单事件
	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		switch(mi.getOrder())
		{
		   case 1:
			  // Ends the whole process, not just this screen.
			  System.exit(0);
			  break;			
		}
		return super.onOptionsItemSelected(mi);
		
	}

    /**
     * 接口回调，接收数据
     *
     */
    private class mHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case -1:
                    // Shows the server or network error text as a toast.
                    String errString = msg.getData().getString("err");
                    MessageBox.paintToast(
                            enterprise_search_activity.this,
                            errString);

                    break;
                case 1:
                    // A reply to a query no longer in the box (typed over or cleared) is dropped.
                    if (!searchView.getQuery().toString().equals(msg.getData().getString("query")))
                    {
                        break;
                    }
                    String temp = (String) msg.getData().get("key");
                    decodeJSON(temp);
                    // Setting the adapter again makes the list redraw from the new adapterData.
                    listView.setAdapter(adapter);
                    break;

            }

        }
    }

    //解析返回JSON数据
    private void decodeJSON(String json)
    {
        System.err.println("开始解析成功返回JSON数据");
        try
        {
            // If "list" is missing or a row cannot be read, the catch below empties the list and
            // shows the error.
            JSONArray list = new JSONObject(json).getJSONArray("list");
            adapterData = new String[list.length()][];
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject item = (JSONObject) list.opt(i);
                // Eight columns, 0–7, one per field read below.
                adapterData[i] = new String[8];
                adapterData[i][0] = item.optString("id");//企群ID
                adapterData[i][1] = item.optString("name");//企群名称
                adapterData[i][2] = item.optString("icon_url");//企群头像
                adapterData[i][3] = item.optString("is_follow");//是否关注
                adapterData[i][4] = item.optString("join_status");//是否已加入企群
                adapterData[i][5] = item.optString("description");//企群简介
                adapterData[i][6] = item.optString("detail_address");//企群地址
                adapterData[i][7] = item.optString("qr_code_url");//企群二维码URL
            }
            System.err.println("解析JSON数据完毕!");
        } catch (Exception e)
        {
            System.err.println("解析返回JSON数据出错!");
            adapterData = new String[0][];
            MessageBox.paintToast(enterprise_search_activity.this, "服务器异常，返回数据错误");
        }
    }

    /**
     * 设置适配器
     */
    BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            // Never called with a null array, because the adapter is attached only after
            // decodeJSON has assigned adapterData.
            return adapterData.length;
        }
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row reuses the holder tagged on it, so the views are looked up only once
            // per row view.
            if (convertView == null)
            {
                enterprise_search = new enterprise_search_activity();
                convertView = LayoutInflater.from(enterprise_search_activity.this).inflate(R.layout.add_card_search_atv, null);
                enterprise_search.image = (TextView) convertView.findViewById(R.id.image);
                enterprise_search.add_card_search_atv_name = (TextView) convertView.findViewById(R.id.add_card_search_atv_name);

                convertView.setTag(enterprise_search);
            } else
            {
                enterprise_search = (enterprise_search_activity) convertView.getTag();
            }

            enterprise_search.add_card_search_atv_name.setText(adapterData[position][1]);


            // Only values containing "http" are passed to BitmapUtils. If loading fails, the image
            // configured in onCreate is shown.
            if(adapterData[position][2] != null && !adapterData[position][2].equals("") && adapterData[position][2].contains("http"))
            {
                bit.display(enterprise_search.image,  adapterData[position][2]);
            }

            return convertView;
        }
    };

    //条目点击事件
    AdapterView.OnItemClickListener adapterListener = new AdapterView.OnItemClickListener()
    {

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            Intent intent = new Intent();
            intent.putExtra("key",adapterData[position][1]);
            intent.putExtra("group_id", adapterData[position][0]);      //企群id
            // The "status" extra carries column 3, the is_follow value.
            intent.putExtra("status", adapterData[position][3]);      //企群状态
            intent.putExtra("is_join", adapterData[position][4]);     //是否加入
            intent.putExtra("description", adapterData[position][5]);//企群简介
            intent.putExtra("detail_address", adapterData[position][6]);//详细地址
            // optString yields "" for a missing field. An empty icon value is sent as the literal
            // "123", so icon_url is always present in the intent.
            if (!adapterData[position][2].isEmpty())
            {
                intent.putExtra("icon_url", adapterData[position][2]);    //企群头像
            }
            else
            {
                intent.putExtra("icon_url", "123");
            }

            intent.setClass(getApplicationContext(),enterprise_details_activity.class);
            startActivity(intent);

        }


    };
}
