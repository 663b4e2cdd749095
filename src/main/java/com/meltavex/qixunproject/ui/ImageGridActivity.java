/*
 * Shows the user's cards in a grid, with the list fetched by a server request, in one of three
 * modes picked from intent extras: setting mode (default card and startup toggle), "Two_code"
 * selection mode, or plain browsing with a create button. onCreate sends request code 6, and
 * mHandler passes the reply to decodeJSON, which fills the static list_data before the adapter is
 * attached. Every grid image, header button and the toggle share the click_btn listener, which
 * finds the tapped row from an index stored in the view's tag. Static fields carry state to and
 * from other screens, and onRestart and onActivityResult resend the same request to refresh.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.core.BitmapCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGridActivity extends Activity {
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	BitmapUtils bit;
	GridView gridView;
	public static List<String[]> list_data;
	ImageGridAdapter adapter;
	private LoadMask loadMask;
	private Holder holder;
	/**
	 * Starts at a value no grid index reaches, so no cell is checked until decodeJSON finds a
	 * default or a cell is tapped.
	 */
	public int position = 1000000000;
	private boolean isSelected = true;
	private TextView tvtemp;
	private ImageView temp;
	private serverRequest sr;
	
	private boolean from_app_setting;
	public static int card_count;                       //知道一共有多少张名片了.
	boolean set_default_card = false;//是否设置默认名片.
	public static String my_card_id;
	public static boolean is_run_onRestart = false;       //onRestart方法是否需要执行.
	/**
	 * Stored by setInterface and called only when the screen was opened with the card_search
	 * extra.
	 */
	public static ServerRequester cardListCallback;      //接口回调.
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_grid);
		initView();
		bit = new BitmapUtils(this);
		sr = new serverRequest(this, mHandler);
		loadMask = new LoadMask(this);
		loadMask.startLoad("请稍后...");
		// Code 6 selects the decoding case in mHandler, and that handler closes the mask started
		// just above.
		sr.startRequestServer("https://cards.example/api/card/mine", 6);
	}

	private void initView() {
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);       //新建名片按钮.
		header_title.setText("我的所有名片");
		// Read here, before any reply arrives, because decodeJSON records the default card only
		// when this flag is set.
		from_app_setting = getIntent().getBooleanExtra("app_setting_activity", false);         
		if (from_app_setting) {             
			header_title.setText("启动和默认名片设置");            
		    View v = findViewById(R.id.start_image_ll);           //点击启动名片的布局.                 
		    v.setVisibility(View.VISIBLE);                 
		    TextView start_image_btn = (TextView) findViewById(R.id.start_image_btn);                 
		    start_image_btn.setOnClickListener(click_btn);
		    // Runs the start_image_btn case of click_btn once, flipping
		    // app_setting_activity.is_open and setting the matching icon.
		    start_image_btn.performClick();                 
		}else if (getIntent().getBooleanExtra("Two_code", false)) {
			header_title.setText("选择一张名片");
		}else{
			header_next_btn.setVisibility(View.VISIBLE);
			header_next_btn.setText("创建");
		}
		header_next_btn.setOnClickListener(click_btn);
		header_back_btn.setOnClickListener(click_btn);
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Attached to the grid only after the first reply is decoded, since getCount reads
		// list_data.
		adapter = new ImageGridAdapter(ImageGridActivity.this);
	}
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Closed before the switch so the mask goes away for error, data and unknown codes
			// alike.
			loadMask.stopLoad();
			switch (msg.what) {
			case -1:
				String err = msg.getData().getString("err");
				MessageBox.paintToast(ImageGridActivity.this, err);
				break;
			case 6:
				String data = msg.getData().getString("value");
				decodeJSON(data);
				// Setting the adapter again after each reply makes the grid redraw from the new
				// list_data.
				gridView.setAdapter(adapter);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 解析名片列表数据.
	 * @param json
	 */
	private void decodeJSON(String json) {
		try {
			// A new list first, so a reply that cannot be read leaves an empty grid, not a missing list.
			list_data = new ArrayList<String[]>();
			JSONObject reply = new JSONObject(json);
			JSONArray cards = reply.getJSONArray("list");
			System.err.println("只有\""+cards.length()+"\"张名片");
			for (int i = 0; i < cards.length(); i++) {
				JSONObject card = (JSONObject) cards.opt(i);
				// One slot for each of the eight fields written below.
				String[] card_data = new String[8];
				// Slot layout read elsewhere in this class: 0 id, 1 image URL, 3 page URL, 4 QR
				// URL, 6 permission, 7 group visibility.
				card_data[0] = card.optString("id");
				card_data[1] = card.optString("pic_url");
				card_data[2] = card.optString("position");
				card_data[3] = card.optString("card_html_url");
				card_data[4] = card.optString("qr_code_url");
				card_data[5] = card.optString("true_name");
				card_data[6] = card.optString("permission");
				card_data[7] = card.optString("is_public_to_group");
				list_data.add(card_data);
				String is_default = card.optString("is_default");
				// Only in setting mode; if several cards carry "1", the last one wins.
				if (!is_default.isEmpty() && is_default.equals("1") && from_app_setting) {    //如果是1,就是默认了.
					position = i;
				}
			}
			// Returns for the usual case. Only with Two_code set and at most one card does it
			// auto-pick the first card and close; with zero cards get(0) throws and the catch
			// below only logs it.
			if ( cards.length() >1 || !getIntent().getBooleanExtra("Two_code", false) ) {
				// card_count is updated only on this return path.
				card_count = cards.length();
				return;
			}
			System.err.println("从二维码或搜索卡片进来的");
			my_card_id = list_data.get(0)[0];
			System.err.println("my_card_id="+my_card_id);
			if ( getIntent().getBooleanExtra("card_search", false) ) { //从卡片搜索页面进入单位主页.
				cardListCallback.RequServer();
			}else{
				enterprise_details_html_activity.exchange_on_resume = true;//从二维码进入单位主页.
			}
			finish();
		} catch (Exception e) {
			System.err.println("解析JSON数据失败" + e.getMessage());
		}
	}

	@Override
	protected void onRestart() {
		// Other screens set this static flag to ask for a refresh; it is cleared either way, so
		// each setting causes one request.
		if (is_run_onRestart) {//如果要刷新界面的话.
			list_data.clear();
			sr.startRequestServer("https://cards.example/api/card/mine", 6);
		}
		is_run_onRestart = false;
		super.onRestart();
	}
	View.OnClickListener click_btn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.start_image_btn://启动名片
				if (app_setting_activity.is_open) 
				{
					v.setBackgroundResource(R.drawable.ico_open);
					app_setting_activity.is_open = false;
				}else {
					v.setBackgroundResource(R.drawable.ico_off);
					app_setting_activity.is_open = true;
				}
				break;
			case R.id.header_back_btn:
				// The chosen default is sent only when leaving by the back button after the dialog
				// was confirmed; code 9 has no case in mHandler besides closing the mask.
				if (from_app_setting && set_default_card) {
					sr.startRequestServer("https://cards.example/api/card/set_default",9);
				}
				
				finish();
				break;
			case R.id.header_next_btn:
				Intent template_intent = new Intent();
				template_intent.setClass(getApplicationContext(), card_template_activity.class);
				// 10010 is also the result code onActivityResult expects before refreshing.
				startActivityForResult(template_intent, 10010);
				break;
			case R.id.image:
				// The index comes from the tag set in getView; storing it in position also moves
				// the check mark at the next redraw.
				position = (Integer) v.getTag(R.id.L1);//这个position是选中的条目的位置..
				System.err.println("您点击了:"+position);
				String share_url = list_data.get(position)[4];
				my_card_id = list_data.get(position)[0];
				// The QR URL is stored for card_setting_activity before any branch runs.
				card_setting_activity.qr_code_url = share_url;
				// In selection or search mode the tapped card becomes my_card_id and the screen
				// closes, the same path decodeJSON takes for a single card.
				if (getIntent().getBooleanExtra("Two_code", false) || getIntent().getBooleanExtra("card_search", false)) {
					System.err.println("my_card_id="+my_card_id);
					if ( getIntent().getBooleanExtra("card_search", false) ) { //从卡片搜索页面进入单位主页.
						cardListCallback.RequServer();
					}else{
						enterprise_details_html_activity.exchange_on_resume = true;//从二维码进入单位主页.
					}
					finish();
				}else if (from_app_setting)//设置默认界面.
				{
					setDefaultDialog();
				} 
				else                              //点击查看名片
				{
					// Privacy values reach AppPrivacyActivity through its static fields.
					AppPrivacyActivity.is_public_to_group = list_data.get(position)[7];
					AppPrivacyActivity.permission = list_data.get(position)[6];
					intent.setClass(getApplicationContext(),enterprise_details_html_activity.class);
					// Example: page URL "u" becomes "u?hash=" followed by Constant.hash.
					intent.putExtra("url", list_data.get(position)[3]+ "?hash=" + Constant.hash);
					intent.putExtra("key", 9);
					intent.putExtra("my_card_id", my_card_id);
					startActivity(intent);
				}
				
				break;

			default:
				break;
			}
		}
	};

	class ImageGridAdapter extends BaseAdapter {//我的所有名片GridView适配器
		final String TAG = getClass().getSimpleName();
		Activity act;
		BitmapCache cache;

		public ImageGridAdapter(Activity act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			// Rows are recycled; the shared holder field is overwritten on each call and used only
			// within it.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(act, R.layout.item_image_grid, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.image);
				holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
				holder.text = (TextView) convertView.findViewById(R.id.item_image_grid_text);
				holder.position = (TextView) convertView.findViewById(R.id.grid_position);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The image loads only for a non-empty URL containing "http"; otherwise no image call
			// is made for this cell.
			if (list_data.get(i)[1] != null && !list_data.get(i)[1].equals("") && list_data.get(i)[1].contains("http")) {
				bit.display(holder.iv, list_data.get(i)[1]);
			}
			// Both branches set the cell because recycled views keep old state; with position 2,
			// only the third cell shows the check.
			if (position == i) 
			{
				holder.selected.setImageResource(R.drawable.ico_check);
				holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
			}else{
				holder.selected.setImageResource(-1);
				holder.text.setBackgroundColor(Color.TRANSPARENT);
			}
			// The key R.id.L1 holds the row index that click_btn reads back.
			holder.iv.setTag(R.id.L1, i);
			holder.iv.setOnClickListener(click_btn);
			return convertView;
		}

	}

	class Holder {
		public TextView position;
		public ImageView iv;
		public ImageView selected;
		public TextView text;
	}

	/**
	 * 弹出设置默认名片对话框.
	 */
	private void setDefaultDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle("系统提示:");
		dialog.setMessage("设置为默认名片?");
		// Confirming only marks set_default_card and redraws so the tapped cell shows the check;
		// the server call waits for the back button.
		dialog.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						set_default_card = true;
						adapter.notifyDataSetChanged();
					}
				});
		dialog.setPositiveButton("取消", null);
		dialog.show();
	}
	public static void setInterface(ServerRequester request){
		cardListCallback = request;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes only when card_template_activity returns result code 10010; the list is
		// cleared before the new request.
		if (requestCode == 10010 && resultCode == 10010) 
		{
			if (list_data != null) 
				list_data.clear();
			loadMask.startLoad("刷新中...");
			sr.startRequestServer("https://cards.example/api/card/mine", 6);
		}		
	}
	
}
