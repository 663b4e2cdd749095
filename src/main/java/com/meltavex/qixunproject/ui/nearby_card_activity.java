/*
 * Shows a list of business cards near the device's current position. onCreate sets up the header
 * and list, starts the location helper, shows a loading mask and waits for a location broadcast.
 * The first broadcast stores latitude and longitude in static fields, unregisters the receiver and
 * requests the first 20 cards. The request callbacks pass results to mHandler as Messages, where
 * what -1 shows the error and what 1 parses the JSON into adapterData and binds the adapter.
 * Tapping a row opens the card detail page, handing data over through Intent extras and static
 * fields of other classes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.BaiduLocation;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 附近名片
 */
public class nearby_card_activity extends Activity implements URLs {

    private ListView lv;
    private mHandler handler = new mHandler();

    /**
     * These view fields are filled only on the holder objects created in getView, not on the
     * running activity.
     */
    private TextView item_title;
    private TextView item_image;
    private TextView item_content;
    private TextView item_status;
    private TextView distance;

    /**
     * Each row is a String[11] in the order decodeJSON writes it: 0 id, 2 name, 3 organisation, 5
     * avatar URL, 6 distance, 8 QR code URL, 9 status, 10 own exchange card id.
     */
    private List<String[]> adapterData = new ArrayList<String[]>();
    BroadcastReceiver broadcastReceiver;
    private BaiduLocation baiduLocation;
    /**
     * These are static, so all instances share them. They stay empty until the location broadcast
     * arrives, and the request is only sent after that.
     */
    private static String Latitude = ""; //纬度
    private static String Longitude = "";  //经度
    /**
     * Holds the position of the last tapped row.
     */
    private int position_card = 0;
    /**
     * Points to the holder of whichever row getView is binding at the moment, and is reassigned on
     * every call.
     */
    private nearby_card_activity holderView;
    BitmapUtils bit;
    LoadMask loadMask;

    @Override
    protected void onCreate(Bundle bundel) {
        super.onCreate(bundel);
        setContentView(R.layout.activity_nearby_card);

        bit = new BitmapUtils(this);
        loadMask = new LoadMask(this); //加载界面
        TextView header_title = (TextView) findViewById(R.id.header_title);
        TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);

        lv = (ListView) findViewById(R.id.nearby_card_lv);

        header_title.setText("附近名片");
        lv.setOnItemClickListener(itemClick);
        header_back_btn.setOnClickListener(click_btn);

        // The loading mask stays up until mHandler receives the first reply or error.
        baiduLocation = new BaiduLocation(this); //激活百度SDK获取位置信息
        loadMask.startLoad("请稍后....");
        // The card request is started only from this receiver, so nothing loads until a location
        // broadcast arrives.
        registerBroadCastReceiver();
    }

    /**
     * Takes the offset and page size as strings but passes them to requestNearbyCards in the order
     * longitude, latitude, page size, offset. Both callbacks turn the result into a Message so
     * that mHandler handles it on the thread that created the handler.
     */
    public void startRequestServer(String start, String page_size) {

        RequestServer rs = new RequestServer(new IHttpURLs() {
            @Override
            public void handleErrorInfo(String err) {
                Message msg = new Message();
                msg.getData().putString("err", err);
                msg.what = -1;
                handler.sendMessage(msg);
            }

            @Override
            public void despatch(Object data) {
                Message msg = new Message();
                msg.getData().putString("key", (String) data);
                msg.what = 1;
                handler.sendMessage(msg);
            }

            // This request uses neither of the multi-argument despatch variants, so their bodies
            // are empty.
            @Override
            public void despatch(Object data, Object extra) {
            }

            @Override
            public void despatch(Object data, Object extra, Object extra2) {
            }
        }, this, "https://cardapp.example/api/card/list_nearby", 1);
        rs.requestNearbyCards(Longitude, Latitude, page_size, start);
    }

    /**
     * Expects an object with a "list" array and appends one row per element, so calling it again
     * adds rows rather than replacing them. optString returns "" for a missing key. If parsing
     * throws, the rows added before the failure remain.
     */
    private void decodeJSON(String json) {
        try {
            JSONObject j = new JSONObject(json);
            JSONArray list = j.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                j = (JSONObject) list.opt(i);
                String[] row = new String[11];
                row[0] = j.optString("id");
                row[1] = j.optString("user_id");
                row[2] = j.optString("true_name");
                row[3] = j.optString("org_name");
                row[4] = j.optString("position");
                row[5] = j.optString("avatar_url");
                row[6] = j.optString("distance");
                row[7] = j.optString("longitude");
                row[8] = j.optString("qr_code_url");
                row[9] = j.optString("status");
                row[10] = j.optString("my_exchange_card_id");
                adapterData.add(row);
            }
        } catch (Exception e) {
            System.err.println("解析JSON数据失败" + e.getMessage().toString());
        }
    }

    BaseAdapter adapter = new BaseAdapter() {

        // Uses the view-holder pattern: a new row view is inflated once and its holder is stored
        // in the tag, and a recycled view gets its holder back from getTag.
        @Override
        public View getView(int i, View convertview, ViewGroup parent) {
            String[] temp = adapterData.get(i);
            if (convertview == null) {
                convertview = LayoutInflater.from(nearby_card_activity.this).inflate(R.layout.main_tab1_item,
                        null);
                holderView = new nearby_card_activity();
                holderView.item_title = (TextView) convertview.findViewById(R.id.item_title);
                holderView.item_image = (TextView) convertview.findViewById(R.id.item_image);
                holderView.item_content = (TextView) convertview.findViewById(R.id.item_content);
                holderView.distance = (TextView) convertview.findViewById(R.id.update_time); //使用现有的XML文件
                holderView.item_status = (TextView) convertview.findViewById(R.id.item_status);
                holderView.item_status.setVisibility(View.VISIBLE);
                convertview.setTag(holderView);
            } else {
                holderView = (nearby_card_activity) convertview.getTag();
            }

            // For example, a row whose status is "2" shows "等待我验证".
            String status_text = "";
            // Status 1 means waiting for the other side, 2 waiting for me, 3 added; any other
            // value, an empty one too, leaves the status text empty.
            switch (temp[9]) {
                case "1":
                    status_text = "等待对方验证";
                    break;
                case "2":
                    status_text = "等待我验证";
                    break;
                case "3":
                    status_text = "已添加";
                    break;

                default:
                    break;
            }
            holderView.item_status.setText(status_text);
            holderView.item_title.setText(temp[2]);
            holderView.item_content.setText(temp[3]);
            // The avatar is loaded only when the URL contains "http". For example, "" or
            // "/img/a.png" shows the logo01 background instead.
            if (temp[5] != null && !temp[5].equals("") && temp[5].contains("http"))
                bit.display(holderView.item_image, temp[5]);
            else
                holderView.item_image.setBackgroundResource(R.drawable.logo01);

            // A distance of "350m" is shown as "距离350m".
            holderView.distance.setText("距离" + temp[6]);

            return convertview;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        // The count follows adapterData, so every parsed row shows once the adapter is set.
        @Override
        public int getCount() {
            return adapterData.size();
        }
    };

    /**
     * Reads the row straight from adapterData by position, without going through getItem, which
     * returns null. The static fields on other classes are set before startActivity so the next
     * screen can read them.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
            position_card = position;
            String[] temp = adapterData.get(position);
            String card_id = temp[0];
            // The detail URL carries Constant.hash, while the share link built below leaves it
            // out.
            String url = "https://cardapp.example/api/card/htminf/?id=" + card_id + "&hash=" + Constant.hash;
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), enterprise_details_html_activity.class);
            card_setting_activity.qr_code_url = temp[8];
            serverRequest.card_id = temp[0];
            ImageGridActivity.my_card_id = temp[10];
            intent.putExtra("status", temp[9]);//添加附近名片状态
            intent.putExtra("key", 5);
            intent.putExtra("nearby_card", true);
            intent.putExtra("card_id", temp[0]);
            intent.putExtra("result", url);
            //分享内容   图片 连接 内容
            DpShareDialog.image = temp[5];
            DpShareDialog.defaultTitleUrl = "https://cardapp.example/api/card/htminf/?id=" + card_id;
            DpShareDialog.defaultText = "我分享了 " + temp[2] + " 的名片";
            DpShareDialog.defaultTitle = temp[2];
            startActivity(intent);
        }
    };

    View.OnClickListener click_btn = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.header_back_btn:
                    nearby_card_activity.this.finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Stops the loading mask for every message, including ones whose what code is not recognised.
     */
    private class mHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadMask.stopLoad();
            switch (msg.what) {
                case -1: //网络异常
                    String errString = msg.getData().getString("err");
                    MessageBox.paintToast(nearby_card_activity.this, errString);
                    break;
                case 1: //JSON解析
                    decodeJSON(msg.getData().getString("key"));
                    // Sets the adapter again after each successful parse, which rebinds the list
                    // to the rows gathered so far.
                    lv.setAdapter(adapter);
                    break;
            }
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerBroadCastReceiver() {
        // Runs only once, because it unregisters itself on the first broadcast and then requests
        // the first page with offset "0" and page size "20".
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Latitude = intent.getStringExtra("Latitude"); //纬度
                Longitude = intent.getStringExtra("Longitude");  //经度
                context.unregisterReceiver(broadcastReceiver); //解除注册广播
                System.err.println("经度=" + Longitude);
                System.err.println("纬度=" + Latitude);
                startRequestServer("0", "20");
            }
        };

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(BaiduLocation.LOCATION_BCR);
        registerReceiver(broadcastReceiver, intentToReceiveFilter);
    }
}
