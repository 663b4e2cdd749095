/*
 * Shows a three-column picker of province, city and district, where each array row holds an id at
 * index 0 and a name at index 1. The province column is filled from the array passed in, while
 * cities and districts are fetched through the parent activity. requestSubItems hands the activity
 * a Handler and asks it to load by id, and the Handler later reads filter.cityData or
 * filter.districtData. Setup chains these loads, first the cities of the starting province and
 * then the districts of its first city, and only the district reply creates the third adapter.
 * Tapping a district sends a copy of its row, with the province and city names put in front of its
 * name, to the select listener.
 */
package com.meltavex.qixunproject.cityselect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.cityselect.adapter.MenuItemAdapter;
import com.meltavex.qixunproject.cityselect.interfaces.CascadingMenuViewOnSelectListener;
import com.meltavex.qixunproject.ui.filter_enterprise_activity;

public class CascadingMenuView extends LinearLayout{
	
	private static final String TAG = CascadingMenuView.class.getSimpleName();
	/**
	 * 省的位置
	 */
	private int firstPosition = 18;
	
	private String province;
	private String city;
	private String district;
	
	private MenuItemAdapter secondMenuListViewAdapter;
	
	private MenuItemAdapter firstMenuListViewAdapter;
	private MenuItemAdapter thirdMenuListViewAdapter;
	/**
	 * 市的位置
	 */
	private int secondPosition = 0;
	
	/**
	 * 区县的位置
	 */
	private int thirdPosition = 0;
	
	
	private ListView firstMenuListView;
	private ListView secondMenuListView;
	private ListView thirdMenuListView;
	
	private CascadingMenuViewOnSelectListener mOnSelectListener;
	private String[][] menuItem;
	

	  private String[][] secondItem;
	  private String[][] thirdItem;
	  private filter_enterprise_activity filter;
	  public CascadingMenuView(Context context, AttributeSet attrs){
		
		super(context, attrs);
		init(context);
	}

	public CascadingMenuView(Context context, String[][] provinces,filter_enterprise_activity parentActivity) {
		super(context);
		this.menuItem = provinces;
		this.filter = parentActivity;
		init(context);
	}

	private void init(final Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.city_select_view_region, this,true);
		
		firstMenuListView = (ListView) findViewById(R.id.listView);
		secondMenuListView = (ListView)findViewById(R.id.listView2);
		thirdMenuListView = (ListView)findViewById(R.id.listView3);
		
		firstMenuListViewAdapter = new MenuItemAdapter(context,   menuItem,R.drawable.choose_item_selected, R.drawable.choose_eara_item_selector,1);
		
		firstMenuListViewAdapter.setTextSize(17);

		this.firstMenuListViewAdapter.setSelectedPositionNoNotify(firstPosition,menuItem);
		this.province = menuItem[0][1];
		firstMenuListView.setAdapter(firstMenuListViewAdapter);
		firstMenuListViewAdapter.setOnItemClickListener(new MenuItemAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Until the first city and district replies have built those lists, a tap keeps
				// the province they are loading for.
				if (thirdMenuListViewAdapter == null) {
					firstMenuListViewAdapter.setSelectedPosition(firstPosition);
					return;
				}
				province = menuItem[position][1];
				// A province tap reuses the existing city and district adapters. It loads the
				// cities of that province and resets the city column to row 0, then loads the
				// districts of that first city, so each column ends on its first row.
				requestSubItems(3,menuItem[position][0],new Handler(){
					public void handleMessage(Message msg){
						secondItem = filter.cityData;
						city = secondItem[0][1];
						secondMenuListViewAdapter.setSelectedPositionNoNotify(0,secondItem);
						secondMenuListViewAdapter.notifyDataSetChanged();
						requestSubItems(4,secondItem[0][0],new Handler(){
							public void handleMessage(Message msg){
								thirdItem = filter.districtData;
								district = thirdItem[0][1];
								thirdMenuListViewAdapter.setSelectedPositionNoNotify(0,thirdItem);
								thirdMenuListViewAdapter.notifyDataSetChanged();
							}
						});
					}
				});

			}
		});
		
		// Setup loads the cities of menuItem[firstPosition], which is index 18, so the province
		// array needs at least 19 rows. This handler creates the city adapter, so
		// secondMenuListViewAdapter stays null until it runs.
		requestSubItems(3,menuItem[firstPosition][0],new Handler(){
			public void handleMessage(Message msg){
				secondItem = filter.cityData;
				district = secondItem[0][1];
				// 初始化市
				secondMenuListViewAdapter = new MenuItemAdapter(context,   secondItem, R.drawable.choose_item_selected, R.drawable.choose_eara_item_selector,2);
				secondMenuListViewAdapter.setTextSize(15);
				secondMenuListViewAdapter.setSelectedPositionNoNotify(secondPosition,secondItem);
				secondMenuListView.setAdapter(secondMenuListViewAdapter);
				secondMenuListViewAdapter.setOnItemClickListener(new MenuItemAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(View view, int position) {
						// Likewise a city tap waits for the first district reply.
						if (thirdMenuListViewAdapter == null) {
							secondMenuListViewAdapter.setSelectedPosition(secondPosition);
							return;
						}
						requestSubItems(4,secondItem[position][0],new Handler(){
							public void handleMessage(Message msg){
								thirdItem = filter.districtData;
								city = thirdItem[0][1];
								thirdMenuListViewAdapter.setSelectedPositionNoNotify(0,thirdItem);
								thirdMenuListViewAdapter.notifyDataSetChanged();
							}
						});
					
					}
				});

				// 初始化区县
				requestSubItems(4, secondItem[secondPosition][0],new Handler(){
					public void handleMessage(Message msg){
						thirdItem = filter.districtData;
						// The district adapter is created only here, after the city reply has
						// arrived, so its creation marks the end of the setup chain that the tap
						// guards above wait for.
						thirdMenuListViewAdapter = new MenuItemAdapter(context,   thirdItem, R.drawable.choose_item_right, R.drawable.choose_plate_item_selector,3);
						thirdMenuListViewAdapter.setTextSize(13);
						thirdMenuListViewAdapter.setSelectedPositionNoNotify(thirdPosition,thirdItem);
						thirdMenuListView.setAdapter(thirdMenuListViewAdapter);
						thirdMenuListViewAdapter.setOnItemClickListener(new MenuItemAdapter.OnItemClickListener() {

							@Override
							public void onItemClick(View view, int position) {				
								// Cloning keeps the name change below from altering thirdItem, so
								// a second tap on the same row does not add the prefix again.
								String[] itemValue = thirdItem[position].clone();
								System.err.println("position=" + position);
			
								// The names come from the first and second adapters, not from this
								// view's own province and city fields. With province A, city B and
								// district C, the listener gets C's id and the name ABC.
								String province = firstMenuListViewAdapter.province;
								String city = secondMenuListViewAdapter.city;
								province = province + city;

								if (mOnSelectListener != null) {
									itemValue[1] = province + itemValue[1];
									mOnSelectListener.getValue(itemValue);
								}
							}
						});
					}
				});
			}
		});
		
		
		setDefaultSelect();

	}
    /**
     * Only flags 3 and 4 send a request. Any other flag still passes the handler to the activity
     * but loads nothing.
     */
    public void requestSubItems(int flag,String CityId,Handler handler){
    	filter.setHandler(handler);
    	switch(flag){
    	  case 3:filter.RequestData(3, CityId);break;
    	  case 4:filter.RequestData(4, CityId);break;
    	  
    	}
    	
    }
	/**
	 * 设置默认选择
	 */
	public void setDefaultSelect(){
		
		// Scrolls each list to its starting index: province 18, city 0 and district 0.
		this.firstMenuListView.setSelection(firstPosition);
		this.secondMenuListView.setSelection(secondPosition);
		this.thirdMenuListView.setSelection(thirdPosition);
	}
	
	public void setCascadingMenuViewOnSelectListener(CascadingMenuViewOnSelectListener onSelectListener){
		mOnSelectListener = onSelectListener;
	}
}
