/*
 * Shows a row of column tabs above a swipeable pager whose pages are whole activities hosted
 * through a LocalActivityManager. onCreate asks the server for the column list, and the handler's
 * what-0 reply fills columnData and type. iniVariable then starts one page activity per column,
 * builds the tabs and selects the first. Tabs and pager drive each other: checking a tab moves the
 * pager and the sliding indicator, and selecting a page clicks its tab and, for column types above
 * 1, requests that column's list. List replies are decoded into the static list array and
 * announced to the page by broadcast.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class home_opened_enterprise extends Activity{
	
	LocalActivityManager manager = null; 		//管理多Activity  
	private RadioButton firstButton;
	/**
	 * Tab radio ids are firstRadioId plus the column index, so checked id minus firstRadioId gives
	 * the pager page. For example, column 2 gets id 1002.
	 */
	private int firstRadioId = 1000;
	/**
	 * Index of the column whose list was last requested. The list broadcast reads
	 * columnData[position][0], so this must match the page whose reply arrives. It starts at 0,
	 * matching the request for type[0] made after setup.
	 */
	private int position = 0;
	private serverRequest sr;
	/**
	 * Built during field initialisation, on the thread that creates the activity, so serverRequest
	 * replies are handled on that thread's looper.
	 */
	private mHandler handler = new mHandler();
	
	/**
	 * Filled by a what-1 reply; iniVariable hands its value at that moment to each page as the
	 * "data" extra.
	 */
	private  String url="";
	/**
	 * Request address taken from the column reply and reused for every later list request.
	 */
	private String allURL="";
	private long exitTime=0;
	/**
	 * Kept as a field because touch_click swaps its right-hand icon.
	 */
	private TextView header_next_btn;
	
	/**
	 * 道具栏
	 */

	private RadioGroup myRadioGroup;// 单选框
	private ImageView mImageView;   //小三角
	/**
	 * Start x of the next indicator animation, updated after each tab change so the triangle
	 * slides on from the old tab.
	 */
	private float mCurrentCheckedRadioLeft;//当前单选框距离左边的距离
	private HorizontalScrollView mHorizontalScrollView;//上面的水平滚动条

	/**
	 * Static, so it is reachable through the class; each onCreate reassigns it.
	 */
	public static MyViewPager pager; //可以左右滑动的容器
	/**
	 * ViewPage页面内容
	 */
	private ArrayList<View> mViews; 
	/**
	 * 服务器返回数组
	 */
	//栏目数据
	public static String[][] columnData = null;
	/**
	 * Parallel to columnData: type[i] is column i's class_type, which picks the page class and
	 * decides whether a list request is made.
	 */
	private int[] type;
	//列表数据
	public static String[][] list = null;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_opened_enterprise);
		TextView header_title = (TextView)findViewById(R.id.header_title);
		TextView header_back_btn = (TextView)findViewById(R.id.header_back_btn);
		header_next_btn = (TextView)findViewById(R.id.header_next_btn);
		header_next_btn.setVisibility(View.VISIBLE);
		header_next_btn.setText("");
		// The title is the second entry of LoginActivity.community1, which must already be filled
		// when this screen opens.
		header_title.setText(LoginActivity.community1[1]);
		//返回
		header_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		//右上角按钮，进入个人名片设置
		Drawable drawable = getResources().getDrawable(R.drawable.ico_more_default);
		// setCompoundDrawables needs explicit bounds; using the minimum width and height shows the
		// icon at its natural size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		header_next_btn.setCompoundDrawables(null,null,drawable, null);
        header_next_btn.setOnTouchListener(touch_click);
        header_next_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//设置点击进入个人名片
				Intent intent = new Intent();
				intent.putExtra("from_home_opened", true);
				intent.setClass(home_opened_enterprise.this,card_setting_activity.class);
				startActivity(intent);
			}
		});
		// True selects single mode for the children; dispatchCreate restores their saved state
		// before any page is started.
		manager = new LocalActivityManager(this,true);
		manager.dispatchCreate(savedInstanceState);
		
		
		pager = (MyViewPager)findViewById(R.id.ViewPager);
		sr = new serverRequest(this,handler);
		// Setup continues in the handler: no tab or page is built until the what-0 column reply
		// arrives.
		sr.RequestColumn();
		
		
		}
		
	/**
	 * 初始化主导航条
	 */
	private void initGroup(){
		//myRadioGroup从xml拖上来的控件，服务器返回多少栏目或者子栏目，由系统自动添加
		myRadioGroup = (RadioGroup) findViewById(R.id.lay);
		mImageView = (ImageView) findViewById(R.id.img1);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		LinearLayout llayout = (LinearLayout) findViewById(R.id.llayout);
		System.err.println("总有类型栏目有"+columnData.length+"个");
		// With five or more columns the strip wraps its content, so it can grow past the screen
		// and be scrolled.
		if (columnData.length > 4) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llayout.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		for (int i = 0; i < columnData.length; i++) {
			String[] column = columnData[i];
			RadioButton radio = new RadioButton(this);
			//去除点击效果
			radio.setButtonDrawable(android.R.color.transparent);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
					RadioGroup.LayoutParams.FILL_PARENT, 1.0f);
			radio.setLayoutParams(params);
			radio.setGravity(Gravity.CENTER);
			radio.setPadding(20, 15, 20, 15);
			radio.setId(firstRadioId + i);
			radio.setText(column[1]);
			ColorStateList csl=getResources().getColorStateList(R.drawable.main_bottom_text_color);
			radio.setTextColor(csl);
			if(i == 0)
			{
				firstButton = radio;
			}
			// Column 1 starts checked. The change listener is attached only after the loop, so
			// this does not move the pager.
			if(i == 1)
			{
				radio.setChecked(true);
			}
			myRadioGroup.addView(radio);
		}

		myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				AnimationSet animationSet = new AnimationSet(true);
				TranslateAnimation translateAnimation;
				// Slides the indicator from the previous tab's left edge to the new one's over 300
				// ms; fill after keeps it at the end position once the animation stops.
				translateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft, rb.getLeft(), 0f, 0f);
				animationSet.addAnimation(translateAnimation);
				animationSet.setFillBefore(true);
				animationSet.setFillAfter(true);
				animationSet.setDuration(300);
				mImageView.startAnimation(animationSet);
				pager.setCurrentItem(radioButtonId-firstRadioId);// ViewPager也跟着变化
				mCurrentCheckedRadioLeft = rb.getLeft();
				// Scrolls the strip so the chosen tab sits the rdo2 dimension in from the left
				// edge. For example, if rdo2 resolves to 100 px, a tab at x 300 scrolls the strip
				// to 200.
				mHorizontalScrollView.smoothScrollTo(
						((int) mCurrentCheckedRadioLeft)- (int) getResources().getDimension(R.dimen.rdo2),0); 
					// The indicator width follows the tab width, at a fixed height of 4 px.
					mImageView.setLayoutParams(new LinearLayout.LayoutParams(rb
							.getRight() - rb.getLeft(), 4));
			}
		});
	}
	
	private View getView(String id , Intent intent){
		// Starts the child activity under id and returns its window's root view for use as a pager
		// page.
		return manager.startActivity(id,intent).getDecorView();
	}
	
	
	private void iniVariable(){
		mViews = new ArrayList<View>();
		List<Class<?>> pageClasses = new ArrayList<Class<?>>();
		pageClasses.add(Main01MainActivity.class);
		pageClasses.add(Main03Activity.class);
		pageClasses.add(Main04Activity.class);
		
		for(int i = 0;i<type.length;i++)
		{
			// type[i] must be 1 to 3: 1 picks Main01MainActivity, 2 picks Main03Activity and 3
			// picks Main04Activity.
			Intent  intent = new Intent(this,pageClasses.get(type[i]-1)); // 按栏目类型选择页面
			intent.putExtra("data", url);
			intent.putExtra("id", columnData[i][0]);
			// Page ids run "View0", "View1" and so on. The mViews index equals the column index,
			// which the adapter relies on.
			mViews.add(getView("View" + i, intent));
		}
		// The tabs are built before the adapter and listener are attached, and the click below
		// comes last, so the first selection finds both the pager and the tabs ready.
		initGroup();
		pager.setAdapter(new TabPageIndicatorAdapter());
		pager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
		// 初始化主界面导航条
		System.err.println("----->"+firstButton.getMeasuredWidth());
		RadioButton radioButton = (RadioButton) findViewById(firstRadioId + position);
		myRadioGroup.invalidate();
		// Clicking tab 0 moves the check away from tab 1, which fires the change listener and
		// brings the pager and indicator to page 0.
		radioButton.performClick();
	}
	
	class mHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what -1 carries an error text, 0 the column list, 1 a reply holding a url, and 2 to
			// 5 a column's list.
			switch (msg.what) {
			case -1:
				String err = msg.getData().getString("err");
				MessageBox.paintToast(home_opened_enterprise.this, err);
				break;
			case 0:
				String columnJson = msg.getData().getString("value");
				decodeJSON(columnJson,0);
				if (columnData == null) {
					break;
				}
				
				// Each class_type must parse as an integer, or Integer.valueOf throws here.
				type = new int[columnData.length];
				for(int i = 0;i<columnData.length;i++)
				{
					type[i] = Integer.valueOf((columnData[i][3]));
				}
				allURL = msg.getData().getString("url");
				iniVariable();
				// Only now is the first column's data requested, with its type as the request
				// flag.
				sr.startRequestServer(allURL, type[0]);
				
				break;
				
			case 1:
				String introJson = msg.getData().getString("value");
				decodeJSON(introJson,1);
				System.err.println("url="+url);
				Main01MainActivity.handlerURL(url);
				break;
				
			case 2:
			case 3:
			case 4:
			case 5:
				String listJson = msg.getData().getString("value");
				// Flag 3 shares the list branch with flags 2, 4 and 5, so every list reply decodes
				// the same way.
				decodeJSON(listJson,3);
				if (list == null) {
					break;
				}
				System.err.println("----------------------");
				System.err.println("msg.what="+msg.what);
				System.err.println("list.lenght="+list.length);
				// The action is the what value plus one followed by the current column id. For
				// example, what 2 (a Main03Activity page) and id "7" give "37", which that page listens for.
				Intent intent = new Intent((msg.what+1)+columnData[position][0]);
				home_opened_enterprise.this.sendBroadcast(intent);
				break;

			default:
				break;
			}
		}
		
		/**
		 * Flag 0 replaces columnData, flag 1 sets url, and flags 2 to 5 replace list. A row is
		 * sized by its object's key count, so a column object needs at least 4 keys and a list
		 * object at least 7. Otherwise the write throws and, like any parse error of columns or
		 * a list, is printed and leaves columnData or list null, so nothing is built or sent.
		 */
		public void decodeJSON(String json,int flag) {
			switch(flag)
			{
			case 0:
			try{
			JSONObject reply=new JSONObject(json);
			JSONArray columns=reply.getJSONArray("list");
			columnData=new String[columns.length()][];
			
			for(int i=0;i<columns.length();i++)
			{
				JSONObject column= (JSONObject) columns.opt(i);
	    		
	    		columnData[i]=new String[column.length()];
	    	
	    		columnData[i][0]=column.optString("id");
	    		columnData[i][1]=column.optString("name");
	    		columnData[i][2]=column.optString("time");
	    		columnData[i][3]=column.optString("class_type");
			}
			} catch (Exception e) {
				System.err.println("解析返回JSON数据出错!");
				columnData = null;
			}
			break;
			case 1:
				try{
					JSONObject reply=new JSONObject(json);
					JSONObject data=reply.getJSONObject("data");
					// On a parse error url keeps its previous value, unlike columnData and list,
					// which are reset to null.
					url=data.optString("url");
					
					} catch (Exception e) {
						System.err.println("解析返回JSON数据出错!");
					}
				break;
				
			case 2:
			case 3:
			case 4:
			case 5:
				try
				{
					JSONObject reply=new JSONObject(json);
					JSONArray jsonlist=reply.getJSONArray("list");
					list=new String[jsonlist.length()][];
					
					for(int i=0;i<jsonlist.length();i++)
					{
						JSONObject item= (JSONObject) jsonlist.opt(i);
			    		
			    		list[i]=new String[item.length()];
			    		
			    		list[i][0]=item.optString("id");
			    		list[i][1]=item.optString("time");
			    		list[i][2]=item.optString("title");
			    		list[i][3]=item.optString("summary");
			    		list[i][4]=item.optString("cover_url");
			    		list[i][5]=item.optString("user_id");
			    		list[i][6]=item.optString("detail_url");
			    		
					}
				}catch(Exception e)
				{
					System.err.println("解析返回JSON数据出错!");
					list = null;
				}
				break;
			}
		}
	}
	
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			
			RadioButton radioButton = (RadioButton) findViewById(firstRadioId + position);
			// Clicking an already checked radio changes nothing, so this listener and the tab
			// listener do not keep calling each other.
			radioButton.performClick();
			System.err.println("position="+position);
			// The request object learns the page index before any request is made for it.
			sr.position=position;
			// Only columns with a type above 1 request a list. position is updated only for them,
			// so the broadcast goes to the column just requested.
			if(type[position]>1)
			{	
				home_opened_enterprise.this.position=position;
				sr.startRequestServer(allURL, type[position]);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}
	
	class TabPageIndicatorAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// Equal to the size of mViews, since one page was built per column.
			return columnData.length;
		}
		
		@Override
		public void destroyItem(View v, int position, Object obj) {
			((ViewPager)v).removeView(mViews.get(position));
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager)v).addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return v == obj;
		}
	}
	
	View.OnTouchListener touch_click = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				Drawable drawable = getResources().getDrawable(R.drawable.ico_more_enter);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				header_next_btn.setCompoundDrawables(null,null,drawable, null);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				Drawable drawable = getResources().getDrawable(R.drawable.ico_more_default);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				header_next_btn.setCompoundDrawables(null,null,drawable, null);
			}
			// Returning false leaves the event unconsumed, so the click listener still opens the
			// card settings.
			return false;
		}
	};

	// The embedded pages follow this screen's lifecycle, as in an ActivityGroup.
	@Override
	protected void onResume() {
		super.onResume();
		manager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the children whether they are being finished for good or only paused.
		manager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		manager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.dispatchDestroy(isFinishing());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.err.println("到home_onKeyDown");
		// Back closes the screen directly and is consumed, so the default back handling does not
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			finish();
	        return true;  
	    } 
		return super.onKeyDown(keyCode, event);
	}

}
