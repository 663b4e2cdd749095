/*
 * Shows the list of pending card exchanges. It fetches the list from the server, decodes it into
 * the adapterData rows and renders them through the list adapter. Each server call goes through
 * startRequestServer, whose callback posts a message to mHandler: what 1 decodes the reply and
 * attaches the list, what 2 and 3 rewrite the status column of the row at the shared position
 * field and refresh, and -1 shows the error text. Row buttons carry their row index as a tag, and
 * btn_click copies it into position and card_id before a request reads them. The list is fetched
 * again on any "new_card" broadcast, and on restart when from_add_card is set.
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
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.lidroid.xutils.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新的名片
 */
public class NewCardActivity extends Activity implements URLs{

    /**
     * Read and cleared in onRestart; only a true value there triggers a reload of the list without
     * the load mask.
     */
    public static boolean from_add_card = false; //---------- 该值为true 表示刚刚从添加名片或修改名片页面来
    /**
     * Set true in onCreate and set back to false on both exit paths, the header back button and
     * onBackPressed.
     */
    public static boolean current_UI = false;    //---------- 该值表示当前是否在新名片界面
    /**
     * getView reassigns it for every row it binds, so after a layout pass it points only to the
     * views of the last row bound.
     */
    private NewCardActivity Holder; //---------- 另建的实例只用作列表项的视图持有者
    /**
     * One row per card: 0 id, 1 true_name, 2 org_name, 3 position, 4 avatar_url, 5 status, 6
     * card_html_url, 7 my_exchange_card_id, 8 qr_code_url. It stays null until the first list
     * response is decoded, and is null again after a response that does not decode.
     */
    public String [][] adapterData;
    TextView card_occupation;
    TextView  card_item_image;
    TextView title;
    TextView item_enterprise;
    TextView say_no;
    TextView add_btn;
    BitmapUtils bit;
    BroadcastReceiver broadcastReceiver;
    String card_id;
    private LoadMask loadView;
    private ListView lv;
    /**
     * Index of the row whose button was tapped last; the success cases in mHandler write to this
     * row, so it must still name the tapped row when the reply arrives.
     */
    private int position;
    private mHandler handler = new mHandler();
    /**
     * getView sets it false whenever it binds a status 2 row, but btn_click overwrites it from the
     * button's keyed tag before any request, and mHandler's what 2 case reads it to choose status
     * 3 or 1.
     */
    private boolean click_type = true; //---------------- 该值为true 表示 点击  同意  按钮    false 表示点击添加按钮
    /**
     * Callers that refresh in the background set it false just before calling startRequestServer.
     */
    private boolean is_showload = true;//------------- 为true 时请求服务器显示进度条
    /**
     * Renders adapterData rows; it is attached only after a decode that left adapterData non-null,
     * because getCount reads the array's length.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {return adapterData.length;}
        @Override
        public Object getItem(int position) {return null;}
        @Override
        public long getItemId(int position) {return 0;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] row = adapterData[position];
            // A row view is inflated only when the list has none to recycle; its child views are
            // cached on a holder object stored in the view's tag, so recycled rows skip
            // findViewById.
            if (null == convertView){
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_card_item, null);
                Holder = new NewCardActivity();
                Holder.card_occupation = (TextView)convertView.findViewById(R.id.card_occupation);
                Holder.card_item_image = (TextView)convertView.findViewById(R.id.card_item_image);
                Holder.title = (TextView)convertView.findViewById(R.id.card_item_title);
                Holder.item_enterprise = (TextView)convertView.findViewById(R.id.item_enterprise);
                Holder.add_btn = (TextView) convertView.findViewById(R.id.item_add_btn);
                Holder.add_btn.setOnClickListener(btn_click);
                Holder.say_no = (TextView)convertView.findViewById(R.id.say_no);
                convertView.setTag(Holder);
            }else {
                Holder = (NewCardActivity)convertView.getTag();
            }
            // Both buttons carry the row index as their plain tag, which btn_click reads to find
            // the row; the keyed tag on add_btn separately marks agree versus add.
            Holder.add_btn.setTag(position);
            Holder.say_no.setTag(position);
            // Only avatar values that contain "http" are loaded through BitmapUtils; empty or
            // other values fall back to the logo background.
            if (row[4]!=null &&  !row[4].equals("") && row[4].contains("http")){
                bit.display(Holder.card_item_image, row[4]);
            }else {
                Holder.card_item_image.setBackgroundResource(R.drawable.logo01);
            }
            Holder.card_occupation.setText(row[3]);
            Holder.title.setTextColor(Color.BLACK);
            Holder.title.setText(row[1]);
            Holder.item_enterprise.setTextColor(Color.BLACK);
            Holder.item_enterprise.setText(row[2]);
            // Integer.valueOf throws NumberFormatException when the status string is empty or not
            // numeric, for example when the key was missing and optString returned "".
            int status = Integer.valueOf(row[5]);
            System.err.println("status="+status);
            // A status outside 0 to 3 matches no case, so a recycled row keeps whatever button
            // state it was last given.
            switch (status) {
                case 0: // 未添加
                    Holder.add_btn.setText(" 添加 ");
                    Holder.add_btn.setEnabled(true);
                    // false in the keyed tag sends btn_click down the add path.
                    Holder.add_btn.setTag(R.id.item_add_btn, false);
                    Holder.say_no.setVisibility(View.GONE);
                    Holder.add_btn.setTextColor(Color.WHITE);
                    Holder.add_btn.setBackgroundResource(R.drawable.btn_add);
                    break;
                case 1://等待对方验证
                    Holder.say_no.setVisibility(View.GONE);
                    Holder.add_btn.setText(" 等待验证   ");
                    Holder.add_btn.setTextColor(Color.WHITE);
                    Holder.add_btn.setEnabled(false);
                    Holder.add_btn.setBackgroundResource(R.drawable.btn_testing);
                    break;
                case 2://对方请求发起交换名片
                    // true in the keyed tag makes btn_click send the agree request; this is the
                    // only status that shows the refuse button and wires it to btn_click.
                    click_type = false;
                    Holder.add_btn.setTag(R.id.item_add_btn, true);
                    Holder.add_btn.setOnClickListener(btn_click);
                    Holder.say_no.setOnClickListener(btn_click);
                    Holder.add_btn.setText(" 同意  ");
                    Holder.add_btn.setEnabled(true);
                    Holder.add_btn.setBackgroundResource(R.drawable.btn_sure);
                    Holder.add_btn.setTextColor(Color.WHITE);
                    Holder.say_no.setVisibility(View.VISIBLE);
                    break;
                case 3://已添加
                    Holder.add_btn.setText(" 已添加 ");
                    Holder.add_btn.setEnabled(false);  //------------ 设置不可用
                    Holder.add_btn.setBackgroundDrawable(null); //----去掉背景
                    Holder.add_btn.setTextColor(NewCardActivity.this.getResources().getColor(R.color.huise)); //----设置字体灰色
                    Holder.say_no.setVisibility(View.GONE);
                    break;
            }
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_card);
        loadView = new LoadMask(this);
        bit = new BitmapUtils(this);
        current_UI = true;
        TextView header_back = (TextView)findViewById(R.id.header_back_btn);
        TextView header_next_btn = (TextView)findViewById(R.id.header_next_btn);
        TextView header_title = (TextView)findViewById(R.id.header_title);
        header_back.setOnClickListener(btn_click);
        header_next_btn.setOnClickListener(btn_click);
        header_next_btn.setText("添加");
        header_title.setText("新的名片");
        header_next_btn.setVisibility(View.VISIBLE);
        lv = (ListView) findViewById(R.id.new_card_lv);
        lv.setOnItemClickListener(item_click);
        registerBroadCastReceiver(); //--------- 注册广播
        startRequestServer("https://cardapp.example/api/card/list_exchange", 1, "20", "0"); //--请求新的名片列表
    }

    /**
     * Shared by the header buttons and the row buttons; the row cases read the row index from the
     * plain tag of the tapped view.
     */
    View.OnClickListener btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_back_btn: //-------------------------- 返回按钮
                    // Unregisters the receiver registered in onCreate; onBackPressed does the same
                    // on the other exit path.
                    unregisterReceiver(broadcastReceiver);  //--------注销广播接收者
                    current_UI = false;
                    main_tab2_activity.instance.cancelRedMsg(true);
                    finish();
                    break;
                case R.id.header_next_btn : {  //------------------------ 添加按钮
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), add_card_activity.class);
                    startActivity(intent);
                    break;
                }
                case  R.id.item_add_btn: //------------------------------放置  添加  或  同意 按钮
                    position = (Integer)v.getTag();
                    card_id = adapterData[(Integer)v.getTag()][0]; // ------------- 卡片ID
                    // Reads the keyed tag set in getView: true for a status 2 row (agree), false
                    // for a status 0 row (add).
                    click_type = (Boolean)v.getTag(R.id.item_add_btn);
                    if (click_type){
                        // The agree path sends the confirm request at once, and before the server
                        // answers it adds the row's fields 0 to 5 plus the QR code URL at index 8
                        // to main_tab2_activity.card_data.
                        ImageGridActivity.my_card_id = adapterData[position][7];
                        //--------------------------- 同意
                        startRequestServer("https://cardapp.example/api/card/confirm_exchange", 2,"20", "0");
                        main_tab2_activity.card_data.add(new String[]{adapterData[position][0], adapterData[position][1], adapterData[position][2], adapterData[position][3], adapterData[position][4], adapterData[position][5], adapterData[position][8]});
                        main_tab2_activity.from_new_card = true;
                    }else {
                        // The add path sends nothing yet; it registers a callback on
                        // ImageGridActivity that sends the request with the card_id set above,
                        // then opens that activity.
                        ImageGridActivity.setInterface(new ServerRequester() {
                            @Override
                            public void RequServer() { // --------------  获取名片ID 并请求服务器
                                startRequestServer("https://cardapp.example/api/card/request_exchange", 2,"20", "0");
                            }
                        });
                        //--------------------------- 添加
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), ImageGridActivity.class);
                        intent.putExtra("Two_code", true);
                        intent.putExtra("card_search", true);
                        startActivity(intent);
                    }
                    break;
                case R.id.say_no: //--------------------------------拒绝
                    // Refusing uses flag 3, so on success mHandler sets the row's status to 0.
                    position = (Integer)v.getTag();
                    ImageGridActivity.my_card_id = adapterData[position][7];
                    card_id = adapterData[(Integer)v.getTag()][0]; // ----------------卡片ID
                    say_no = (TextView)v;
                    // requestWithCardId takes only card_id, so the paging arguments are left empty.
                    startRequestServer("https://cardapp.example/api/card/refuse_exchange", 3, "", "");
                    break;

            }
        }
    };

    AdapterView.OnItemClickListener item_click = new AdapterView.OnItemClickListener() {

        // Passes the tapped row to the detail screen both as intent extras and through static
        // fields of other classes, including the share dialog's image, title, text and link, which
        // are built from the card id and name.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
            card_setting_activity.qr_code_url = adapterData[i][8];
            serverRequest.card_id = adapterData[i][0];
            ImageGridActivity.my_card_id = adapterData[i][7];
            Intent intent = new Intent();
            intent.setClass(NewCardActivity.this.getApplicationContext(), enterprise_details_html_activity.class);
            intent.putExtra("nearby_card", true);
            intent.putExtra("status", adapterData[i][5]);
            intent.putExtra("key", 5);
            intent.putExtra("card_id", adapterData[i][0]);
            intent.putExtra("result", adapterData[i][6]);
            DpShareDialog.image = adapterData[i][4];//用于分享
            DpShareDialog.defaultTitleUrl = "https://cardapp.example/api/card/htminf/?id="+adapterData[i][0];
            DpShareDialog.defaultText = "我分享了 "+adapterData[i][1]+" 的名片";
            DpShareDialog.defaultTitle = adapterData[i][1];
            startActivity(intent);
        }
    };
    /**
     * flag selects both the request and how its reply is handled: 1 fetches a page of the list
     * with page_size and start, while any value of 2 or more sends card_id alone and reports back
     * with that flag as the message code. Replies reach mHandler as messages, so decoding and list
     * updates run on the thread that created the activity.
     */
    private void startRequestServer(String url, final  int flag, final String page_size, final String start ) {
        if (is_showload){
            loadView.startLoad("请稍后...");
        }
        // Reset after the check, so a caller's false suppresses the mask for this one request
        // only.
        is_showload = true;
        RequestServer rs = new RequestServer(new IHttpURLs() {
            @Override
            public void despatch(Object data, Object str1, Object str2) {

            }

            @Override
            public void despatch(Object data, Object data2) {
            }

            @Override
            public void handleErrorInfo(String data) {
                // An error travels as what -1 with its text under "err", and the toast is shown
                // from mHandler.
                Message msg = new Message();
                msg.getData().putString("err", data);
                msg.what = -1;
                handler.sendMessage(msg);
            }

            @Override
            public void despatch(Object data) {
                // For the list request the raw reply string goes under "key" for mHandler's case 1
                // to decode; the other flags need no body and send only their code.
                if (flag == 1) {
                    Message msg = new Message();
                    msg.getData().putString("key", (String) data);
                    msg.what = 1;
                    handler.sendMessage(msg);
                } else if (flag >= 2) {
                    handler.sendEmptyMessage(flag);
                }
            }
        }, this, url, 1); // -------------- 发送请求
        if (flag == 1) {
            rs.requestExchangeList(page_size, start); // ----------新的名片
        } else if (flag >= 2) {
            rs.requestWithCardId(card_id);
        }
    }

    /**
     * Expects {"list": [...]}. Each row holds the nine values at indices 0 to 8. optString gives ""
     * for a missing key. On any exception adapterData is left null and the failure is shown.
     */
    private void decodeJSON(String json) {
        System.err.println("开始解析成功返回JSON数据");
        try {
            JSONObject item;
            JSONArray list = new JSONObject(json).getJSONArray("list");
            System.err.println("json1的长度是:"+list.length());
            // An empty list gives a zero-length array, so the adapter is still attached and simply
            // shows no rows.
            adapterData = new String[list.length()][];
            for (int i = 0; i < list.length(); i++) {
                // opt returns the element unchanged; an element that is not an object makes the
                // cast fail, which lands in the catch and discards the whole list.
                item = (JSONObject)list.opt(i);
                adapterData[i] = new String[9];
                adapterData[i][0] = item.optString("id");
                adapterData[i][1] = item.optString("true_name");
                adapterData[i][2] = item.optString("org_name");
                adapterData[i][3] = item.optString("position");
                adapterData[i][4] = item.optString("avatar_url");
                adapterData[i][5] = item.optString("status");
                adapterData[i][6] = item.optString("card_html_url");
                adapterData[i][7] = item.optString("my_exchange_card_id");
                adapterData[i][8] = item.optString("qr_code_url");
            }
        } catch (Exception e) {
            System.err.println("解析返回JSON数据出错!");
            adapterData = null;
            MessageBox.paintToast(NewCardActivity.this, "数据解析异常");
        }
    }
    /**
     * Handles each server outcome; the load mask is stopped first for every message, including
     * replies to requests that never started it.
     */
    class mHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadView.stopLoad();
            switch(msg.what) {
                case -1:
                    String error_msg = msg.getData().getString("err");
                    MessageBox.paintToast(NewCardActivity.this, error_msg);
                    break;
                case 1:
                    decodeJSON(msg.getData().getString("key"));
                    // A failed decode removes the adapter instead of attaching one whose getCount
                    // would read a null array.
                    lv.setAdapter(adapterData == null ? null : adapter);
                    break;
                case 2:  //----------  添加或同意成功 更新该名片的状态
                    MessageBox.paintToast(NewCardActivity.this, "成功");
                    // Agree (click_type true) sets status 3, added; add sets status 1, waiting for
                    // verification.
                    if (click_type) {
                        adapterData[position][5] = "3";
                    }else {
                        adapterData[position][5] = "1";
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 3: // ----------------- 拒绝回调
                    MessageBox.paintToast(NewCardActivity.this, "已拒绝");
                    // Status 0 redraws the refused row with the add button.
                    adapterData[position][5] = "0";
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    protected void onRestart() { //-----------------------从添加名片返回的
        // Only a return from the add or edit card screen triggers a reload, without the load mask;
        // the flag is then cleared so later restarts do not fetch again.
        if (from_add_card) {
            System.err.println("NewCardActivity----->onRestart()");
            is_showload = false;
            startRequestServer("https://cardapp.example/api/card/list_exchange", 1, "20", "0");
            from_add_card = false;

        }
        super.onRestart();
    }
    private void registerBroadCastReceiver(){

        // Any "new_card" broadcast fetches the first page again without the mask, for as long as
        // the receiver stays registered, that is from onCreate until one of the two exit paths
        // unregisters it.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.err.println("NewCardActivity收到广播");
                is_showload = false;
                startRequestServer("https://cardapp.example/api/card/list_exchange", 1, "20", "0");
            }
        };
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("new_card");    //指定BroadcastReceiver监听的Action
        registerReceiver(broadcastReceiver, intentToReceiveFilter);  //注册哦
    }

    @Override
    public void onBackPressed() {
        // Mirrors the header back button, so both exits clear current_UI, call
        // main_tab2_activity.instance.cancelRedMsg(true) and unregister the receiver.
        current_UI = false;
        main_tab2_activity.instance.cancelRedMsg(true);
        unregisterReceiver(broadcastReceiver);  //--------注销广播接收者
        super.onBackPressed();
    }
}
