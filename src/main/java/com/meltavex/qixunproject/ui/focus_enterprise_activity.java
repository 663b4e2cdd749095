/*
 * Shows the groups the user follows, opens a chosen group and leads to the screen for adding more.
 * onCreate asks for the first 20 followed groups. The success callback posts the raw JSON to
 * mHandler as what 1. The handler replaces the local FollowCompany table with the parsed list,
 * rebuilds adapterData through decodeJSON and attaches the adapter. A tap on a row writes the
 * row's values into static fields of this and other classes before opening Main01Activity.
 * Pull-to-refresh redraws the data already held and fetches nothing.
 */
package com.meltavex.qixunproject.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.bean.Basic;
import com.meltavex.qixunproject.bean.database.FollowCompany;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.JsonUtil;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.meltavex.qixunproject.view.XListView;
import com.meltavex.qixunproject.view.XListViewHeader;
import com.lidroid.xutils.BitmapUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class focus_enterprise_activity extends Activity implements URLs, XListView.IXListViewListener {

    private static int refreshCnt = 0;
    /**
     * Points at the most recently created instance, set in onCreate.
     */
    public static focus_enterprise_activity instance = null;
    /**
     * Rows of five strings (id, name, icon, detail link, QR link), replaced by each successful or
     * failed decode. Other screens see the same list because it is static.
     */
    public static List<String[]> adapterData;
    private mHandler handler;
    private XListView mListView;
    /**
     * Used only as a view holder: each instance carries one row's image and name views and is
     * stored in the row view's tag.
     */
    private focus_enterprise_activity fea;
    private TextView enterprise_name, image;
    private LoadMask loadView;
    BitmapUtils bit;
    /**
     * Id of the last tapped group, also copied into card_setting_activity.enterprise_id.
     */
    public static String group_id = "";

    @Override
    protected void onCreate(Bundle bundel) {
        super.onCreate(bundel);
        XListViewHeader.LayoutParams_WRAP_CONTENT = 0;
        setContentView(R.layout.activity_main_tab1);
        loadView = new LoadMask(this);
        instance = this;
        bit = new BitmapUtils(this);
        // Any icon that fails to load shows logo01 instead.
        bit.configDefaultLoadFailedImage(R.drawable.logo01);
        TextView header_title = (TextView) findViewById(R.id.header_title);
        TextView back_btn = (TextView) findViewById(R.id.header_back_btn);
        TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
        handler = new mHandler();
        mListView = (XListView) findViewById(R.id.xListView);

        header_next_btn.setVisibility(View.VISIBLE);
        header_next_btn.setText("添加");
        header_next_btn.setOnClickListener(btn_click);
        back_btn.setOnClickListener(btn_click);
        header_title.setText("关注");

        // Only pull-down refresh is active; onLoadMore is never triggered by pulling up.
        mListView.setPullLoadEnable(false);
        mListView.setOnItemClickListener(item_click);
        mListView.setXListViewListener(this);
        // The first load starts at "0" with a page size of "20", both as strings.
        startRequestServer("0", 20 + "");

        // The search bar sits inside the list's own view tree, so it is looked up through
        // mListView and hidden.
        LinearLayout ll_search = (LinearLayout) mListView.findViewById(R.id.ll_search);
        ll_search.setVisibility(View.GONE);

    }

    private int start = 10;

    private void startRequestServer(String start, String page_size) {
        // The mask stays up until the handler receives any message, whether success or error.
        loadView.startLoad();
        RequestServer rs = new RequestServer(new IHttpURLs() {

            @Override
            public void handleErrorInfo(String err) {
                Message msg = new Message();
                msg.getData().putString("err", err);
                msg.what = -1;
                handler.sendMessage(msg);
            }

            @Override
            public void despatch(Object data, Object extra) {

            }

            public void despatch(Object data) {
                Message msg = new Message();
                // The raw JSON goes to the handler as a string under "key" and is parsed there, on
                // the main thread.
                msg.getData().putString("key", (String) data);
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void despatch(Object data, Object extra, Object extra2) {

            }

        }, this, "https://service.example/api/group/my_follows", 1);
        // The result is delivered through the callbacks above, never as a return value.
        rs.requestFollowedGroups(start, page_size);
    }

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // adapterData is never null here because the adapter is attached only after decodeJSON
            // has assigned a list.
            return adapterData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row view is inflated only when none is recycled; a recycled view reuses the
            // holder in its tag.
            if (convertView == null) {
                fea = new focus_enterprise_activity();
                convertView = LayoutInflater.from(focus_enterprise_activity.this).inflate(R.layout.add_card_search_atv, null);
                fea.image = (TextView) convertView.findViewById(R.id.image);
                fea.enterprise_name = (TextView) convertView.findViewById(R.id.add_card_search_atv_name);
                convertView.setTag(fea);
            } else {
                fea = (focus_enterprise_activity) convertView.getTag();
            }
            fea.enterprise_name.setText(adapterData.get(position)[1]);

            // The icon is loaded only when its URL is non-empty and contains "http". For example,
            // "" or "/img/a.png" is skipped.
            if (adapterData.get(position)[2] != null && !adapterData.get(position)[2].equals("")
                    && adapterData.get(position)[2].contains("http")) {
                bit.display(fea.image, adapterData.get(position)[2]);
            }

            return convertView;
        }
    };

    public static int position;
    AdapterView.OnItemClickListener item_click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            System.err.println("position=" + position);
            // the list header occupies position 0
            group_id = adapterData.get(position - 1)[0];
            // Shares the chosen id with card_setting_activity through its static field.
            card_setting_activity.enterprise_id = group_id;

            String[] temp = adapterData.get(position - 1);
            // Prefills the share dialog's static fields: icon, detail link as title URL, a text
            // built from the name, and the name as title.
            DpShareDialog.image = temp[2];
            DpShareDialog.defaultTitleUrl = temp[3];
            DpShareDialog.defaultText = "我分享了 " + temp[1] + " 的名片";
            DpShareDialog.defaultTitle = temp[1];
            focus_enterprise_activity.position = position - 1;

            // Main01Activity receives the detail link as "data", the name, flag 3, and the QR link
            // as "two_code".
            Intent intent = new Intent();
            intent.putExtra("focus_enterprise", true);
            intent.putExtra("data", temp[3]);
            intent.putExtra("name", temp[1]);
            intent.putExtra("flag", 3);
            intent.putExtra("two_code", temp[4]);
            intent.setClass(getApplicationContext(), Main01Activity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener btn_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_back_btn:
                    finish();
                    break;
                case R.id.header_next_btn:
                    // Clears the join-request mode of enterprise_details_activity before the add
                    // screen opens.
                    enterprise_details_activity.is_from_apply_join = false;
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), add_focus_enterprise.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private class mHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, so both success and error take the mask down.
            loadView.stopLoad();
            switch (msg.what) {
                case -1:
                    String errString = msg.getData().getString("err");
                    MessageBox.paintToast(focus_enterprise_activity.this, errString);
                    break;
                case 1:
                    String tempData = msg.getData().getString("key");
                    // The table is emptied before parsing, so it ends up holding only the newest
                    // list.
                    DataSupport.deleteAll(FollowCompany.class);

                    Type type = new TypeReference<Basic<List<FollowCompany>>>() {
                    }.getType();
                    Basic<List<FollowCompany>> parseObject = JsonUtil.fromJson(tempData, type);
                    List<FollowCompany> list = parseObject.getList();
                    DataSupport.saveAll(list);

                    // The same JSON is parsed a second time, this time into the string rows the
                    // adapter shows.
                    decodeJSON(tempData);
                    mListView.setAdapter(adapter);

                    break;
            }

        }
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // Label shown as the last refresh time.
        mListView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // After a 2-second delay the existing list is re-attached and the spinners are stopped; no
        // request is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = ++refreshCnt;
                mListView.setAdapter(adapter);
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only redraws after a 2-second delay, since pull-up loading is disabled in
                // onCreate.
                adapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }

    /**
     * A new list replaces adapterData, each row holding indexes 0 to 4. If "list" is missing or a
     * row cannot be read, the list is left empty and the error shown.
     */
    private void decodeJSON(String json) {
        System.err.println("开始解析成功返回JSON数据");
        try {
            JSONArray list = new JSONObject(json).getJSONArray("list");
            adapterData = new ArrayList<String[]>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = (JSONObject) list.opt(i);
                // Other code reads these indexes directly: 1 for the name, 2 for the icon, 3 for
                // the detail link and 4 for the QR link. For example, {"id":"9","name":"A"}
                // becomes ["9","A","","",""].
                String[] temp = new String[5];
                temp[0] = item.optString("id");
                temp[1] = item.optString("name");
                temp[2] = item.optString("icon_url");
                temp[3] = item.optString("detail_url");
                temp[4] = item.optString("qr_code_url");
                adapterData.add(temp);
            }
        } catch (Exception e) {
            System.err.println("解析返回JSON数据出错!");
            adapterData = new ArrayList<String[]>();
            MessageBox.paintToast(focus_enterprise_activity.this, "服务器异常，返回数据错误");
        }
    }

    public void onRestart() {
        super.onRestart();
        // Redraws on return from another screen, so changes made to the static adapterData
        // meanwhile are shown.
        adapter.notifyDataSetChanged();
    }
}
