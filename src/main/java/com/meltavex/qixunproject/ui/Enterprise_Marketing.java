/*
 * Shows the marketing-tools screen: a carousel of three bundled banner drawables and a search box.
 * onCreate builds the mask and bitmap loader, then binds the views, wires the focus and click
 * listeners, and builds the carousel inside initView; initData does nothing. Each banner page
 * holds a drawable resource id in ImageInfo.image, which is turned back into an int when the page
 * is drawn. A non-blank search is passed as the trimmed "wenzhang" extra to ADfinshActivity.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView.ImageInfo;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView.LoadImageCallBack;
import com.meltavex.qixunproject.view.viewpage.ImageCycleView.OnPageClickListener;
import com.lidroid.xutils.BitmapUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;

/**
 *  营销工具
 */
public class Enterprise_Marketing extends Activity implements OnClickListener {

	TextView header_back_btn;
	TextView header_next_btn;
	ImageCycleView vp_home;
	Button btn_search;
	BitmapUtils mBitmapUtils;
	LoadMask mLoadMask;
	EditText edit_search;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterprise_marketing_activity);
		initNew();
		initData();
		initView();
	}

	public void initNew() {
		mLoadMask = new LoadMask(this);
		mBitmapUtils = new BitmapUtils(this);
	}

	private void initData() {
		
	}

	public void initView() {
		((TextView) findViewById(R.id.header_title)).setText("营销工具");
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		btn_search = (Button) findViewById(R.id.btn_search);
		vp_home = (ImageCycleView) findViewById(R.id.vp_home);
		btn_search.setOnClickListener(this);
		header_back_btn.setOnClickListener(this);
		
		edit_search	= (EditText) findViewById(R.id.edit_search);
		
		edit_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus clears the hint, removes the drawables, sets the 5 px left
				// padding and requests the soft keyboard.
				EditText editText = (EditText) v;
				if(hasFocus){
					editText.setHint("");
					edit_search.setCompoundDrawables(null, null, null, null);
					edit_search.setPadding(5, 0, 0, 0);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Asks the input method to show the keyboard for the search box, with no
					// flags.
					imm.showSoftInput(edit_search, 0);
				}
				
			}
		});

		banner();
	}
	 
	
	
	/**
	 * 轮播
	 */
	// 设置轮播图
	public void banner() {
		ArrayList<ImageInfo> viewList = new ArrayList<ImageInfo>(); // 轮播数据
		// The image slot holds a resource id, not a URL; loadAndDisplay parses it back with
		// Integer.parseInt, so only integer ids belong in these entries.
		viewList.add(new ImageInfo(R.drawable.ad_banner_one, "", ""));
		viewList.add(new ImageInfo(R.drawable.ad_banner_two, "", ""));
		viewList.add(new ImageInfo(R.drawable.ad_banner_three, "", ""));
		int[] _resources = new int[] {R.drawable.ad_banner_one,R.drawable.ad_banner_two,R.drawable.ad_banner_three};
		
		// 轮播控件的其它参数
		vp_home.init(this);
		vp_home.hintText();
		vp_home.setCycleDelayed(4500);
		// The click listener is empty, so tapping a banner page does nothing.
		vp_home.setOnPageClickListener(new OnPageClickListener() {

			@Override
			public void onClick(View imageView, ImageInfo imageInfo, int position) {
			}
		});
		
		vp_home.loadData(viewList, new LoadImageCallBack() {
			@Override
			public ImageView loadAndDisplay(ImageInfo imageInfo) {
				ImageView imageView = new ImageView(Enterprise_Marketing.this);
				// image.toString() gives the decimal form of the stored id, and parseInt turns it
				// back into the int that setImageResource needs.
				imageView.setImageResource(Integer.parseInt(imageInfo.image.toString()));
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
		case R.id.btn_search:
			// Text is trimmed before the length check, so input such as "   " trims to "" with
			// length 0 and shows the toast instead of opening the article screen.
			if(edit_search.getText().toString().trim().length()!=0){
			Intent intent = new Intent();
			// The same trimmed text is sent, so leading and trailing spaces never reach
			// ADfinshActivity.
			intent.putExtra("wenzhang", edit_search.getText().toString().trim());
			intent.setClass(this, ADfinshActivity.class);
			startActivity(intent);//开启文章界面。
			}else ToastUtil.showToast(this,"文章地址不能为空！");
			break;

		default:
			break;
		}
	}


}
