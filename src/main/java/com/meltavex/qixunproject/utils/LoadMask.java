/*
 * Lays a full-screen loading overlay, inflated from loading_layout, over an Activity's content and
 * hides it again. The view is inflated and added on the first startLoad; later starts only make it
 * visible again. mbShow records whether it is showing, and stopLoad reports that. setClickable and
 * show_two_code look up children of mLoadView, so they need an earlier startLoad or they throw
 * NullPointerException.
 */
package com.meltavex.qixunproject.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.lidroid.xutils.BitmapUtils;

public class LoadMask {
	
	private Context mContext;
	private View mLoadView;
	private boolean mbShow = false;
	
	/**
	 * The context must be an Activity, because startLoad casts it to call addContentView.
	 */
	public LoadMask(Context context)
	{
		mContext = context;
		mLoadView = null;
	}
	//开始加载提示菊花
	public void startLoad()
	{
		// Both startLoad overloads share mLoadView, so whichever runs first adds the view and the
		// other only re-shows it.
		if(mLoadView == null)
		{
			//fix the screen width
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.topMargin = 0;
			lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
			mLoadView = LayoutInflater.from(mContext).inflate(R.layout.loading_layout, null);
			((Activity)mContext).addContentView(mLoadView, lp);
		}
		else 
		{
			mLoadView.setVisibility(View.VISIBLE);
		}
		mbShow = true;
	}
	//设置加载信息是否可点击
	public void setClickable(boolean bCheck)
	{
		LinearLayout layout = (LinearLayout)mLoadView.findViewById(R.id.load_lay);
		layout.setClickable(bCheck);
	}
	//开始加载提示菊花
	public void startLoad(String title)
	{
		if(mLoadView == null)
		{
			//fix the screen width
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.topMargin = 0;
			lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
			mLoadView = LayoutInflater.from(mContext).inflate(R.layout.loading_layout, null);
			// Only this overload makes the root clickable, so taps on the overlay are consumed
			// instead of reaching views beneath.
			mLoadView.setClickable(true);
			TextView titleTx = (TextView)mLoadView.findViewById(R.id.load_title);
			titleTx.setText(title);
			((Activity)mContext).addContentView(mLoadView, lp);
		}
		else 
		{
			mLoadView.setVisibility(View.VISIBLE);
			TextView titleTx = (TextView)mLoadView.findViewById(R.id.load_title);
			titleTx.setText(title);
		}

		mbShow = true;
	}
	
	/**
	 * Switches the overlay to an image mode: it hides the hide_load group and shows the
	 * show_two_code view. It loads url into that view only when the string contains "http". Clicks
	 * on load_lay go to the caller's listener.
	 */
	public void show_two_code(String url,View.OnClickListener click) {
		
		BitmapUtils bit = new BitmapUtils(mContext);

		LinearLayout hideLoad = (LinearLayout) mLoadView.findViewById(R.id.hide_load);
		hideLoad.setVisibility(View.GONE);
		
		TextView show_two_code = (TextView) mLoadView.findViewById(R.id.show_two_code);
		show_two_code.setVisibility(View.VISIBLE);
		
		if(url!=null && !url.equals("") && url.contains("http")){
			bit.display(show_two_code, url);
		}
		
		LinearLayout layout = (LinearLayout) mLoadView.findViewById(R.id.load_lay);
		layout.setOnClickListener(click);
	}

	//停止加载 (防止已还在加载 异常操作)
	public boolean stopLoad()
	{
		// Returns true only when the view exists and mbShow was set; mbShow ends false either way,
		// so a second call in a row returns false.
		boolean wasShown = true;
		
		if(mLoadView != null && mbShow == true)
		{
			mLoadView.setVisibility(View.GONE);
		}
		else
		{
			wasShown = false;
		}
		mbShow = false;
		
		return wasShown;
	}

}
