/*
 * Shows an enterprise home screen with an ad carousel above a three-cell grid of shortcuts.
 * onCreate builds the load mask, image loader and presenter, reads the launching intent's extras,
 * asks the presenter for the ad list, and then binds the header and grid. The presenter answers
 * through the Result_View callbacks. succeedMsg keeps the returned list, turns each entry into an
 * ImageInfo in viewList, and only then calls banner, so the carousel is configured after the data
 * arrives. Carousel taps index back into that same list by position. The header's more button and
 * grid cell 0 hand values to other screens through static fields of other classes as well as
 * intent extras.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.adapter.Enterprise_Home_Adapter;
import com.meltavex.qixunproject.bean.Basic;
import com.meltavex.qixunproject.bean.Enterprise_Home_Entity;
import com.meltavex.qixunproject.mvp.interfaces.presenter_impl.Enterprise_Home_Presenter;
import com.meltavex.qixunproject.mvp.interfaces.view_impl.Result_View;
import com.meltavex.qixunproject.mvp.presenter.Enterprise_Home_Presenter_impl;
import com.meltavex.qixunproject.utils.AppManager;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView.ImageInfo;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView.LoadImageCallBack;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView.OnPageClickListener;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *   企业技信首页Activity
 */
public class Enterprise_Home_Activity extends Activity implements OnClickListener, Result_View {

	TextView header_back_btn;
	TextView header_next_btn;
	ImageCycleView vp_home;
	GridView rl_home;
	BitmapUtils mBitmapUtils;
	LoadMask mLoadMask;
	Enterprise_Home_Presenter enterprise_Home_Presenter_impl;
	/**
	 * Entries from the last successful reply; carousel clicks read href and title from here by
	 * position, so it must line up index for index with viewList.
	 */
	List<Enterprise_Home_Entity> list;
	/**
	 * Only appended to in succeedMsg; nothing in this class clears it.
	 */
	ArrayList<ImageInfo> viewList = new ArrayList<ImageInfo>(); // 轮播数据
	boolean focus_enterprise;//企业是否被关注
	/**
	 * Copied from the launching intent in initData; strings stay null and flag stays 0 when an
	 * extra is absent. All four are passed on when grid cell 0 opens Main01Activity.
	 */
	String data,name;int flag;String two_code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_home);
		// Registers with AppManager; onDestroy later calls clearAllActivity on the same manager.
		AppManager.getAppManager().addActivity(this);
		// Order matters: initData calls the presenter made in initNew, and initView sets the title
		// from the name that initData read.
		initNew();
		initData();
		initView();
	}

	public void initNew() {
		mLoadMask = new LoadMask(this);
		mBitmapUtils = new BitmapUtils(this);
		// The presenter is given this activity as its Result_View, so its outcomes come back
		// through hideDialog, errorMsg and succeedMsg.
		enterprise_Home_Presenter_impl = new Enterprise_Home_Presenter_impl(this);
	}

	private void initData() {
		focus_enterprise	= getIntent().getBooleanExtra("focus_enterprise", false); 
		data	= getIntent().getStringExtra("data");
		name	= getIntent().getStringExtra("name");
		flag	= getIntent().getIntExtra("flag",0);
		two_code = getIntent().getStringExtra("two_code");//企业名片二维码
		// Starts the ad-list request with the shared Constant.hash; the carousel is set up only
		// once succeedMsg receives the reply.
		enterprise_Home_Presenter_impl.list_app_adv("https://ads-host.example/adv/index/list_app_adv", Constant.hash,"广告");
	}

	public void initView() {
		((TextView) findViewById(R.id.header_title)).setText(name);
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		vp_home = (ImageCycleView) findViewById(R.id.vp_home);
		rl_home = (GridView) findViewById(R.id.rl_home);
		header_back_btn.setOnClickListener(this);

		Drawable more_icon = getResources().getDrawable(R.drawable.ico_more_enter);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
        // minimum size first; without them the icon would not appear.
        more_icon.setBounds(0, 0, more_icon.getMinimumWidth(), more_icon.getMinimumHeight());
		// The text is cleared so that the button shows only the right-hand icon.
		header_next_btn.setText("");
		header_next_btn.setVisibility(View.VISIBLE);
		header_next_btn.setCompoundDrawables(null, null, more_icon, null);
		header_next_btn.setOnClickListener(this);
		
		useList();
	}
	public void useList(){
		
		// icon and describe are parallel arrays: grid position 0, 1 and 2 picks one entry from
		// each and matches the switch cases below.
		int[] icon={R.drawable.iv_qyhy,R.drawable.iv_zzjg,R.drawable.iv_yxgj};
		String[] describe={"企业黄页","组织架构","营销工具"}; 
		Enterprise_Home_Adapter enterprise_Home_Adapter=new Enterprise_Home_Adapter(this, icon, describe);
		rl_home.setAdapter(enterprise_Home_Adapter);
		rl_home.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0://分享
					// Position 0 fills the static share-dialog fields from
					// LoginActivity.community1 (index 6 image, 4 title URL, 1 title) and the settings'
					// enterprise_id (index 0). It then opens Main01Activity with this screen's
					// extras, with focus_enterprise forced to true.
					DpShareDialog.image =LoginActivity.community1[6];
					DpShareDialog.defaultTitleUrl =LoginActivity.community1[4];
					DpShareDialog.defaultText ="我分享了 "+LoginActivity.community1[1]+" 的名片";
					DpShareDialog.defaultTitle =LoginActivity.community1[1];
					card_setting_activity.enterprise_id = LoginActivity.community1[0];
					
					Intent pageIntent	= new Intent();
					pageIntent.putExtra("focus_enterprise", true); 
					pageIntent.putExtra("data", data);
					pageIntent.putExtra("name", name);
					pageIntent.putExtra("flag", flag);
					pageIntent.putExtra("two_code", two_code);
					pageIntent.setClass(getApplicationContext(), Main01Activity.class);
					startActivity(pageIntent);
					
					break;
				// Cells 1 and 2 start their screens with no extras.
				case 1://组织架构
					Intent frameworkIntent	= new Intent();
					frameworkIntent.setClass(getApplicationContext(),enterprise_framework_activity.class);
					startActivity(frameworkIntent);
					break;
				case 2://营销工具
					Intent marketingIntent	= new Intent();
					marketingIntent.setClass(getApplicationContext(),Enterprise_Marketing.class);
					startActivity(marketingIntent);
					
					break;

				default:
					break;
				}
			}
		});
	 
	}
	/**
	 * 轮播
	 */
	// 设置轮播图
	public void banner() {
		// 轮播控件的其它参数
		vp_home.init(this);
		vp_home.setCycleDelayed(4500);
		vp_home.setOnPageClickListener(new OnPageClickListener() {

			@Override
			public void onClick(View imageView, ImageInfo imageInfo, int position) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ShowWebView.class);
				// position indexes list directly. This relies on viewList having been built from
				// list in the same order, entry i becoming page i.
				intent.putExtra("url", list.get(position).getHref());
				intent.putExtra("title_name", list.get(position).getTitle());
				startActivity(intent);
			}
		});
		
		vp_home.loadData(viewList, new LoadImageCallBack() {
			@Override
			public ImageView loadAndDisplay(ImageInfo imageInfo) {
				ImageView imageView = new ImageView(Enterprise_Home_Activity.this);
				// Each page gets a new ImageView, and BitmapUtils loads into it the image URL that
				// succeedMsg stored as the ImageInfo image.
				mBitmapUtils.display(imageView, imageInfo.image.toString());
				return imageView;
			}
		});
	}
	
	
	@Override   
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back_btn:
 			finish();
			break;
		case R.id.header_next_btn:
			Intent intent = new Intent();
			intent.putExtra("from_home_opened", true);
			// The QR value is handed over through a static field of card_setting_activity rather
			// than an extra, so it is set before the screen starts.
			card_setting_activity.qr_code_url = two_code;
			intent.setClass(this, card_setting_activity.class);
			startActivity(intent); 
			break;

		default:
			break;
		}
	}

	 

	@Override
	public void showDialog() { 
		
	}

	@Override
	public void hideDialog() {
		// Each presenter outcome, success or error, stops the mask.
		mLoadMask.stopLoad();
	}

	@Override
	public void errorMsg(String errorMsg, Exception e, String errorCode) {
		// On error only the mask is stopped; no message is shown and the carousel is never set up.
		mLoadMask.stopLoad();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void succeedMsg(Object result, String succeedCode) {
		mLoadMask.stopLoad();
		// The result must be a Basic holding a List of Enterprise_Home_Entity; any other type
		// throws ClassCastException here.
		Basic<List<Enterprise_Home_Entity>> reply = (Basic<List<Enterprise_Home_Entity>>) result;
		list = reply.getList();
		for(int i = 0; i<list.size(); i++){
			Enterprise_Home_Entity enterprise_Home = list.get(i);
			// Example: the third entry, i = 2, becomes ImageInfo(its img_url, its title, "2").
			viewList.add(new ImageInfo(enterprise_Home.getImg_url(),enterprise_Home.getTitle(),i+""));
		}
		banner();
	}



	@Override
	protected void onDestroy() {
		// Clears every activity that AppManager tracks, not only this one.
		AppManager.getAppManager().clearAllActivity();
		super.onDestroy();
	}
	
}
