/*
 * Shows the user's ads as a pull-to-refresh image list and returns the tapped ad's banner and
 * address ids to the calling activity. onCreate builds the views, then calls loadAD. loadAD passes
 * Constant.hash to ListUserAD with a listener that turns the one-argument despatch and errors into
 * Messages for MainHandler. MainHandler replaces the entry list, refreshes NewsAdapter, and shows
 * either the list or the "no data" panel. A pull calls loadAD again. Tapping an item sets
 * RESULT_OK with both ids as string extras and finishes.
 */
package com.meltavex.qixunproject.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.bean.UserADEntity;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.utils.u8425u9500.ListUserAD;
import com.lidroid.xutils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GgListChangedActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private PullToRefreshListView listv_gg_list;
	private String titlestring;
	private String titlestringchange;
	private String srcid;
	private String src_id;
	private String srcidchange;
	/**
	 * Banner id of the last tapped entry, copied into the result bundle.
	 */
	private int bannllist_id;
	private String defaultaddressid;

	private BitmapUtils bitmapUtils = null;
	/**
	 * Counts load replies: the toast check runs before the increment, so the first reply (start 0)
	 * is silent and later ones (1, 2, …) toast completion.
	 */
	private int start = 0;
	private NewsAdapter myAdapter = null;
	private LinearLayout lay_loading;
	private TextView txt_comment, txt_loading;
	private ImageView img_comment;
	private LoadMask loadMask = null;
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * and messages are handled there.
	 */
	private MainHandler mainHandler = new MainHandler();
	private ProgressBar pb_loading;
	/**
	 * The list NewsAdapter reads; setUserADEntities refills it in place so the adapter never needs
	 * a new reference.
	 */
	private List<UserADEntity> userADEntities = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wf_gg_list);
		initView();
		loadAD();
	}

	public List<UserADEntity> getUserADEntities() {
		return userADEntities;
	}

	public void setUserADEntities(List<UserADEntity> userADEntities) {
		this.userADEntities.clear();
		this.userADEntities.addAll(userADEntities);
	}

	/**
	 * The listener never touches views: it posts Messages to mainHandler, so view updates happen
	 * in handleMessage.
	 */
	private void loadAD() {

		String hash = Constant.hash;
		ListUserAD listUserAD = new ListUserAD(new IHttpURLs() {
			@Override
			public void handleErrorInfo(String err) {
				// what -1 carries the error text under the key "err".
				Message msg = new Message();
				msg.what = -1;
				msg.getData().putString("err", err);
				mainHandler.sendMessage(msg);
			}

			@Override
			public void despatch(Object o, Object ob, Object oob) {
			}

			@Override
			public void despatch(Object o, Object ob) {

			}

			@Override
			public void despatch(Object o) {
				// what 1 carries the result under "list"; the cast needs the object ListUserAD
				// passes to be Serializable, or it throws ClassCastException here.
				Message msg = new Message();
				msg.what = 1;
				msg.getData().putSerializable("list", (Serializable) o);
				mainHandler.sendMessage(msg);
			}
		}, this);

		listUserAD.requestUserAds(hash);

	}

	private void initView() {
		loadMask = new LoadMask(this);
		bitmapUtils = new BitmapUtils(this);

		getIntent();

		txt_comment = (TextView) findViewById(R.id.txt_comment);
		img_comment = (ImageView) findViewById(R.id.img_comment);
		txt_loading = (TextView) findViewById(R.id.txt_loading);
		lay_loading = (LinearLayout) findViewById(R.id.lay_loading);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		txt_comment.setText("    广告列表");
		img_comment.setOnClickListener(this);

		listv_gg_list = (PullToRefreshListView) findViewById(R.id.listv_gg_list);

		myAdapter = new NewsAdapter();
		listv_gg_list.setAdapter(myAdapter);

		listv_gg_list.setOnItemClickListener(this);
		// Each pull reissues loadAD; the refresh header stays until MainHandler calls
		// onRefreshComplete.
		listv_gg_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("正在刷新");
				loadAD();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the pull-to-refresh header occupies position 0
		bannllist_id =userADEntities.get(position-1).getBanner_id();
		defaultaddressid=userADEntities.get(position-1).getAddress_id()+ "";
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Both ids go out as strings, so banner id 12 becomes "12"; defaultaddressid is already a
		// string, so + "" leaves it unchanged.
		bundle.putString("bannllist_id", bannllist_id + "");
		bundle.putString("defaultaddressid", defaultaddressid + "");
		intent.putExtras(bundle);
		
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_comment:
			finish();
			break;
		}

	}

	/**
	 * Its background step returns null and its only effect is ending the refresh indicator in
	 * onPostExecute.
	 */
	class GetDataTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			listv_gg_list.onRefreshComplete();
		}

	}

	/**
	 * Sizes itself from userADEntities and reuses recycled row views; getItem and getItemId both
	 * return the position, not the entity.
	 */
	class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userADEntities.size();
		}

		@Override
		public Object getItem(int postion) {
			return postion;
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.wf_gg_list_item,
						null);
			}
			ImageView image = (ImageView) view
					.findViewById(R.id.img_gg_list_item);
			userADEntities.get(postion).getImg();
			// The entry's image URL is handed to BitmapUtils, which loads it into the reused
			// ImageView.
			bitmapUtils.display(image, userADEntities.get(postion).getImg());

			return view;
		}
	}

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// stopLoad only hides an overlay that is showing, so calling it on every message is
			// harmless when no load mask was started.
			loadMask.stopLoad();

			switch (msg.what) {
			case 1:
				List<UserADEntity> infoEntity = (List<UserADEntity>) msg
						.getData().getSerializable("list");
				// A null or empty result keeps the entries already shown, so the "no data" panel
				// appears only when nothing was loaded before.
				if (infoEntity != null && infoEntity.size() > 0) {
					setUserADEntities(infoEntity);
					myAdapter.notifyDataSetChanged();
				}
				if (getUserADEntities() != null && getUserADEntities().size() > 0) {
					lay_loading.setVisibility(View.GONE);
					listv_gg_list.setVisibility(View.VISIBLE);
				} else {
					lay_loading.setVisibility(View.VISIBLE);
					pb_loading.setVisibility(View.GONE);
					txt_loading.setText("没有相关数据");
					listv_gg_list.setVisibility(View.GONE);
				}
				// Ends the refresh 2000 ms after the reply; the delay callback also advances start
				// and toasts from the second reply onward.
				Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (start != 0) {
							MessageBox.paintToast(GgListChangedActivity.this,
									"获取数据完成");
						}
						start++;
						listv_gg_list.onRefreshComplete();
						return false;
					}
				});
				handler.sendEmptyMessageDelayed(0, 2000);

				break;
			case -1:
				MessageBox.paintToast(GgListChangedActivity.this, msg.getData().getString("err"));
				listv_gg_list.onRefreshComplete();
				// On error "no data" is shown only when no entries were loaded earlier; loaded
				// entries stay in the list, which can be pulled again.
				if (getUserADEntities().size() == 0) {
					lay_loading.setVisibility(View.VISIBLE);
					pb_loading.setVisibility(View.GONE);
					txt_loading.setText("没有相关数据");
					listv_gg_list.setVisibility(View.GONE);
				}
				break;
			}

		}
	}

}
