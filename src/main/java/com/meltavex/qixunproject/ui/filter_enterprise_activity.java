/*
 * Lets the user pick an area, an industry class and an audit status for the enterprise search, and
 * keeps each pick in the static strings that the search reads. Each request passes its kind (1
 * top-level areas, 2 industry classes, 3 cities, 4 districts) to startRequestServer. The success
 * callback fills the matching array through decodeJSON, then posts a message whose what equals
 * that kind. The handler, built on the main thread in onCreate, then opens this screen's dialog
 * (kind 2) or hands area lists to open_enterprise_activity when from_enterprise is set. Request
 * errors arrive as what -1 and are shown as a toast.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class filter_enterprise_activity extends Activity implements URLs {
    /**
     * Static arrays of [id, name] rows, so they outlive this activity: adapterData holds the
     * top-level areas and industryData the industry classes. Once loaded, later openings reuse
     * them without a new request.
     */
    public static String[][] adapterData, industryData;
    /** The chosen area id, industry id and audit choice ("1" / "0", "" for all), sent with each enterprise search. */
    public static String district = "", industry_category = "", authentication = "";
    /**
     * Receives every request result; setHandler can swap it, and results then go to the new
     * handler instead of mHandler.
     */
    private Handler handler;
    /**
     * Kind of the most recent request, overwritten by each startRequestServer call; the callbacks
     * use their own final copy instead.
     */
    public int flag = 0;
    /**
     * Per-instance city and district lists, filled only by kind 3 and 4 requests through
     * RequestData.
     */
    public String[][] cityData, districtData;
    public Activity instance = null;
    /**
     * Only the handler reads this; while it is false, results of kinds 1, 3 and 4 are stored but
     * not forwarded.
     */
    public boolean from_enterprise = false;
    TextView area, industry_class;

    protected void onCreate(Bundle bundel) {
        super.onCreate(bundel);
        setContentView(R.layout.activity_filter_enterprise);
        instance = this;
        // Created in onCreate on the main thread, so handleMessage and the dialogs it opens run
        // there.
        handler = new mHandler();
        // The screen opens blank: so do the choices the search sends.
        district = industry_category = authentication = "";

        TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
        TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
        TextView header_title = (TextView) findViewById(R.id.header_title);

        header_next_btn.setVisibility(View.VISIBLE);
        header_next_btn.setText("完成");
        header_title.setText("筛选企业");

        area = (TextView) findViewById(R.id.area);
        industry_class = (TextView) findViewById(R.id.industry_class);
        industry_class.setOnClickListener(btn_click);
        area.setOnClickListener(btn_click);
        header_next_btn.setOnClickListener(btn_click);
        header_back_btn.setOnClickListener(btn_click);

        audited = (TextView) findViewById(R.id.audited);
        not_audit = (TextView) findViewById(R.id.not_audit);
        all = (TextView) findViewById(R.id.all);
        audited.setOnClickListener(btn_click);
        not_audit.setOnClickListener(btn_click);
        all.setOnClickListener(btn_click);

        // Skipped when a previous opening already loaded the static top-level areas; otherwise it
        // asks for country "86", parent "0", as kind 1.
        if (adapterData == null) {
            startRequestServer("https://service.example/api/Enterprise/list_area", "86", "0", 1);
        }
    }
    /**
     * Declared after onCreate but assigned there before any click can reach btn_click.
     */
    private TextView audited,not_audit,all;
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The flag parameter is final so the callback decodes with this call's kind even if another
     * request changes the field in the meantime.
     */
    public void startRequestServer(String url, String country_code, String pid, final int flag) {
        this.flag = flag;
        RequestServer rs = new RequestServer(new IHttpURLs() {

            @Override
            public void handleErrorInfo(String err) {
                Message msg = new Message();
                msg.getData().putString("err", err);
                msg.what = -1;
                // The message carries the error text under "err", which case -1 reads back.
                handler.sendMessage(msg);
            }

            @Override
            public void despatch(Object data, Object extra, Object extra2) {

            }

            @Override
            public void despatch(Object data, Object extra) {

            }

            @Override
            public void despatch(Object json) {
                // The message is sent even when decoding fails, and the handler then reads
                // whatever the array held before (possibly null).
                decodeJSON((String) json, flag);
                handler.sendEmptyMessage(flag);
            }

        }, this, url, 1);
        // Kinds 1, 3 and 4 request areas under pid, and kind 2 requests the dictionary for one
        // category. The url only goes to the RequestServer constructor, and any other kind builds
        // it without sending a request.
        switch (flag) {
            case 1:
            case 3:
            case 4:
                rs.requestAreas(country_code, pid);
                break;
            case 2:
                rs.requestDictionary("行业分类");
                break;
            default:
                break;
        }
    }

    private class mHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (from_enterprise) {
                        // Forwards the whole top-level area list; case 3 and case 4 below do the
                        // same for cities and districts.
                        open_enterprise_activity.list_choice(adapterData);
                    }
                    break;
                case 2:
                    // Reached after the first industry tap has loaded the list, so the dialog
                    // opens without a second tap.
                    list_choice(industryData, 2);
                    break;
                case 3:
                    if (from_enterprise) {
                        open_enterprise_activity.list_choice(cityData);
                    }
                    break;
                case 4:
                    if (from_enterprise) {
                        open_enterprise_activity.list_choice(districtData);
                    }
                    break;
                case -1:
                    String err = msg.getData().getString("err");
                    MessageBox.paintToast(instance, err);
                    break;
            }
        }
    }

    /**
     * Expects {"list":[{"id":..,"name":..},...]}; only the array chosen by flag is replaced. Each
     * row holds index 0 (id) and 1 (name), with "" for a missing key. A three-entry list with
     * flag 3 gives cityData of length 3. Exceptions are logged and swallowed.
     */
    private void decodeJSON(String json, int flag) {
        System.err.println("子线程开始解析企业筛选JSON数据");
        try {
            // getJSONArray throws when "list" is missing; the catch then leaves every array as it
            // was.
            JSONArray json1 = new JSONObject(json).getJSONArray("list");
            System.err.println("json1的长度是:" + json1.length());
            if (flag == 1) {
                // The new array replaces the old one before the rows are read.
                adapterData = new String[json1.length()][];
                for (int i = 0; i < json1.length(); i++) {
                    JSONObject json2 = (JSONObject) json1.opt(i);
                    adapterData[i] = new String[2];
                    adapterData[i][0] = json2.optString("id");
                    adapterData[i][1] = json2.optString("name");
                }
            } else if (flag == 2) {
                industryData = new String[json1.length()][];
                for (int i = 0; i < json1.length(); i++) {
                    JSONObject json2 = (JSONObject) json1.opt(i);
                    industryData[i] = new String[2];
                    industryData[i][0] = json2.optString("id");
                    industryData[i][1] = json2.optString("name");
                }
            } else if (flag == 3) {
                cityData = new String[json1.length()][];
                for (int i = 0; i < json1.length(); i++) {
                    JSONObject json2 = (JSONObject) json1.opt(i);
                    cityData[i] = new String[2];
                    cityData[i][0] = json2.optString("id");
                    cityData[i][1] = json2.optString("name");
                }
            } else if (flag == 4) {
                districtData = new String[json1.length()][];
                for (int i = 0; i < json1.length(); i++) {
                    JSONObject json2 = (JSONObject) json1.opt(i);
                    districtData[i] = new String[2];
                    districtData[i][0] = json2.optString("id");
                    districtData[i][1] = json2.optString("name");
                }
            }
        } catch (Exception e) {
            System.err.println("解析企业筛选json数据出错!");
        }
    }

    /**
     * Public entry for loading the children of an area: kind 3 fetches cities and kind 4 districts
     * under the parent CityId. Any other flag is ignored.
     */
    public void RequestData(int flag, String CityId) {
        switch (flag) {
            case 3:
                startRequestServer("https://service.example/api/Enterprise/list_area", "86", CityId, 3);
                break;
            case 4:
                startRequestServer("https://service.example/api/Enterprise/list_area", "86", CityId, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Back and the 完成 button both just close the screen; the choices are kept as they are made.
     */
    View.OnClickListener btn_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_back_btn:
                    finish();
                    break;
                case R.id.header_next_btn:
                    finish();
                    break;
                // The three audit buttons act as one choice. The tapped one sets authentication
                // and gets the bg_text_enter background with white text, and the other two go back
                // to white with black text.
                case R.id.all:
                    authentication = "";
                    audited.setBackgroundColor(Color.WHITE);
                    audited.setTextColor(Color.BLACK);
                    not_audit.setBackgroundColor(Color.WHITE);
                    not_audit.setTextColor(Color.BLACK);
                    all.setBackgroundResource(R.drawable.bg_text_enter);
                    all.setTextColor(Color.WHITE);
                    break;
                case R.id.audited:
                    authentication = "1";
                    all.setBackgroundColor(Color.WHITE);
                    all.setTextColor(Color.BLACK);
                    not_audit.setBackgroundColor(Color.WHITE);
                    not_audit.setTextColor(Color.BLACK);
                    audited.setBackgroundResource(R.drawable.bg_text_enter);
                    audited.setTextColor(Color.WHITE);
                    break;
                case R.id.not_audit:
                    authentication = "0";
                    audited.setBackgroundColor(Color.WHITE);
                    audited.setTextColor(Color.BLACK);
                    all.setBackgroundColor(Color.WHITE);
                    all.setTextColor(Color.BLACK);
                    not_audit.setBackgroundResource(R.drawable.bg_text_enter);
                    not_audit.setTextColor(Color.WHITE);
                    break;
                // Area opens from adapterData loaded in onCreate (nothing until it is there).
                // Industry classes load on the first tap, and the dialog then opens from the
                // handler's case 2.
                case R.id.area:
                    list_choice(adapterData, 1);
                    break;
                case R.id.industry_class:
                    if (industryData == null) {
                        startRequestServer("https://service.example/api/Enterprise/Industry_Class", "86", "0", 2);
                    } else {
                        list_choice(industryData, 2);
                    }
                    break;
            }
        }
    };

    /**
     * Lists column 1 (names) in a dialog and writes the chosen name into area (flag 1) or
     * industry_class (flag 2), and keeps its id in district or industry_category. Other flags
     * show the dialog but ignore the choice. The "取消" button only dismisses. A null list (not
     * loaded yet, or not parsed) shows nothing.
     */
    private void list_choice(String[][] items, final int flag) {
        // list not loaded yet or failed to parse
        if (items == null)
            return;
        // Takes column 1 of each row, so the dialog shows names only.
        String[] temp = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            temp[i] = items[i][1];
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle("请选择:");
        // which indexes temp and items alike, since temp is built in item order. For example, with
        // items {{"5","A"},{"7","B"}} and flag 1, tapping the second entry sets area to "B" and
        // district to "7".
        dialog.setItems(temp, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (flag == 1) {
                    area.setText(temp[which]);
                    district = items[which][0];
                } else if (flag == 2) {
                    industry_class.setText(temp[which]);
                    industry_category = items[which][0];
                }

            }

        });
        dialog.setPositiveButton("取消", null);
        dialog.show();
    }
}
