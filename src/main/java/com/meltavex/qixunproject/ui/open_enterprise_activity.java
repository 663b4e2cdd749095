/*
 * Lets the user apply to open an enterprise by entering a name, phone number, email and area, and
 * then moves on to the enterprise detail screen with the group_id the server returns. The phone
 * and email fields are prefilled from person_info_activity.person_info_data, indexes 9 and 7. The
 * area list lives in filter_enterprise_activity's static adapterData: it is loaded on the first
 * tap, and handler message 1 then opens the cascading menu. The "open" and "next" buttons both
 * submit and both lead to message 2, so flag records which one was pressed.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.cityselect.CascadingMenuPopWindow;
import com.meltavex.qixunproject.cityselect.interfaces.CascadingMenuViewOnSelectListener;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;

import org.json.JSONObject;

/**
 * 开通企业
 */
public class open_enterprise_activity extends Activity implements URLs {

    /**
     * Set in onCreate so other classes can reach the current instance.
     */
    public static open_enterprise_activity instance = null;
    /**
     * The order here matches tempArray and message[] in sendParam: 0 name, 1 phone, 2 email.
     */
    int[] edIds = {
            R.id.enterprise_name, R.id.enterprise_phone, R.id.enterprise_email};
    TextView header_title;
    EditText[] edittext = new EditText[edIds.length];
    private TextView enterprise_address;
    /**
     * Set from area[0] when an area is picked in the menu, and stays null until then.
     */
    private String CityId;
    private mHandler handler;
    private int flag;   //用于标识为哪个点击事件，解决"开通企业"与”下一步" 都需要访问服务器，但发送Handler事件一样的冲突问题
    /**
     * Stays empty until an apply reply contains group_id, and decides whether "next" submits again
     * or goes straight to the detail screen.
     */
    private String group_id = "";

    private filter_enterprise_activity filter;
    private CascadingMenuPopWindow cascadingMenuPopWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_enterprise);
        instance = this;

        handler = new mHandler();
        TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);

        String email = person_info_activity.person_info_data[7];
        String phone = person_info_activity.person_info_data[9];
        EditText ed = (EditText) findViewById(R.id.enterprise_phone);
        ed.setText(phone);
        ed = (EditText) findViewById(R.id.enterprise_email);
        ed.setText(email);

        header_title = (TextView) findViewById(R.id.header_title);

        Button open_enterprise = (Button) findViewById(R.id.open_enterprise);
        header_title.setText("开通企业");
        TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
        enterprise_address = (TextView) findViewById(R.id.enterprise_address);

        header_next_btn.setVisibility(View.VISIBLE);
        open_enterprise.setOnClickListener(btn_click);
        header_next_btn.setOnClickListener(btn_click);
        header_back_btn.setOnClickListener(btn_click);
        enterprise_address.setOnClickListener(btn_click);

    }

    /**
     * Builds the menu from the shared area data on the first call and shows it below the header
     * title at offset 5,5. Later calls close it if it is showing and show it again if it is not.
     */
    private void showPopMenu() {
        if (cascadingMenuPopWindow == null) {
            cascadingMenuPopWindow = new CascadingMenuPopWindow(this.getApplicationContext(),

                    filter_enterprise_activity.adapterData, filter);
            cascadingMenuPopWindow.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener()); //实现接口
            cascadingMenuPopWindow.showAsDropDown(header_title, 5, 5);
        } else if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
            cascadingMenuPopWindow.dismiss();
        } else {
            cascadingMenuPopWindow.showAsDropDown(header_title, 5, 5);
        }
    }

    /**
     * super.onBackPressed runs in both branches. The shared area data is cleared only when the
     * menu was not showing.
     */
    @Override
    public void onBackPressed() {
        if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
            cascadingMenuPopWindow.dismiss();
        } else {
            filter_enterprise_activity.adapterData = null;
        }
        super.onBackPressed();
    }

    View.OnClickListener btn_click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.header_back_btn:
                    if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
                        cascadingMenuPopWindow.dismiss();
                    } else {
                        filter_enterprise_activity.adapterData = null;
                        finish();
                    }
                    break;
                case R.id.header_next_btn: //如果已经创建过企业了，那么点击‘下一步’
                    flag = 2;
                    if (group_id.isEmpty()) {
                        sendParam();
                    } else {
                        goto_enterprise_detailed_data();
                    }
                    break;
                case R.id.open_enterprise:
                    flag = 1;
                    sendParam();
                    break;
                case R.id.enterprise_address:
                    // Creates a new filter on every tap. When no area data is loaded yet, it asks
                    // the filter to fetch the list and post to this handler, and message 1 then
                    // opens the menu.
                    filter = new filter_enterprise_activity();
                    if (filter_enterprise_activity.adapterData == null) {
                        enterprise_address.setText("数据加载中请稍后....");
                        filter.setHandler(handler);
                        filter.startRequestServer("https://cardapp.example/api/Enterprise/list_area", "86", "0", 1);

                    } else {
                        showPopMenu();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Checks the fields in order and stops at the first empty one. For example, with a name filled
     * in but no phone, it shows "电话不能为空!", focuses the phone field and never checks the email.
     */
    private void sendParam() {//发送信息
        String[] tempArray = new String[]
                {"企业名称不能为空!", "电话不能为空!", "邮箱不能为空!"};

        String[] message = new String[edIds.length];
        for (int i = 0; i < edIds.length; i++) {
            edittext[i] = ((EditText) findViewById(edIds[i]));
            String temp = edittext[i].getText().toString();
            if (editTextSetFousable(edittext[i], temp, tempArray[i]))
                return;
            else
                message[i] = temp;
        }

        startRequestServer(message[0], CityId, message[1], message[2]);

    }

    /**
     * Returns true when the text is empty, meaning the caller should stop, and moves the focus to
     * that field.
     */
    private boolean editTextSetFousable(EditText ed, String text, String hint) {
        boolean result = true;//是否返回
        if (text.isEmpty()) {
            MessageBox.paintToast(open_enterprise_activity.this,
                    hint);
            //请求获得焦点
            ed.setFocusable(true); //可以获取焦点
            ed.setFocusableInTouchMode(true);
            ed.requestFocus(); //获取焦点，光标出现
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Clears the address label on every message, which removes the "loading" text and also any
     * area name already shown.
     */
    private class mHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            enterprise_address.setText("");
            switch (msg.what) {
                case -1: //网络异常
                    String errString = msg.getData().getString("err");
                    MessageBox.paintToast(open_enterprise_activity.this, errString);
                    break;
                case 1: //显示列表
                    showPopMenu();
                    break;
                // Both branches open the detail screen, and only a press of "open" shows the
                // success toast first.
                case 2: //申请开通企业完成后的动作
                    if (flag == 1) {
                        MessageBox.paintToast(open_enterprise_activity.this, "开通成功,请填写企业详细资料");
                        goto_enterprise_detailed_data();
                    } else {//点击了’下一步‘
                        goto_enterprise_detailed_data();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    //network
    private void startRequestServer(String name, String district, String tel,
                                    String email) {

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
                // The reply is parsed before message 2 is posted, so group_id is already set when
                // goto_enterprise_detailed_data reads it.
                decodeJSON((String) data);
                handler.sendEmptyMessage(2);//发送空消息
            }

            @Override
            public void despatch(Object data, Object extra) {
            }

            @Override
            public void despatch(Object data, Object extra, Object extra2) {
            }
        }, this, "https://cardapp.example/api/group/apply", 1);
        rs.requestOpenEnterprise(name, district, tel, email);
    }

    //解析JSON数据
    private void decodeJSON(String json) {
        System.err.println("开始解析开通企业返回JSON数据");
        try {
            JSONObject reply = new JSONObject(json);
            group_id = reply.optString("group_id");


        } catch (Exception e) {
            System.err.println("解析录成功返回JSON数据出错!");
        }
    }

    private void goto_enterprise_detailed_data() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), open_enterprise_detailed_data_activity.class);
        intent.putExtra("group_id", group_id);
        startActivity(intent);
    }

    /**
     * Gets the chosen area as an array: index 0 is the id that is sent to the server and index 1
     * is the name shown in the label.
     */
    class NMCascadingMenuViewOnSelectListener implements
            CascadingMenuViewOnSelectListener {

        public void getValue(String[] area) {
            CityId = area[0];
            enterprise_address.setText(area[1]);
        }

    }

    public static void list_choice(String[][] items) {
    }
}
