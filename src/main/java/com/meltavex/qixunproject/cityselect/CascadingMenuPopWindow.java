/*
 * Wraps a CascadingMenuView in a full-screen popup and relays its final selection to one outside
 * listener. The constructor stores the context, area array and activity, then init builds the view
 * from them and registers an inner listener on it. When the view reports a value, the popup
 * forwards it and closes itself.
 */
package com.meltavex.qixunproject.cityselect;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.meltavex.qixunproject.cityselect.interfaces.CascadingMenuViewOnSelectListener;
import com.meltavex.qixunproject.ui.filter_enterprise_activity;

public class CascadingMenuPopWindow extends PopupWindow{
	
	private Context context;
	private String[][] areas = null;
	private CascadingMenuViewOnSelectListener menuViewOnSelectListener;
	
	private CascadingMenuView cascadingMenuView;
	private filter_enterprise_activity filter;
	public CascadingMenuPopWindow(Context context, String[][]  area,filter_enterprise_activity parentActivity){
		super(context);
		this.context = context;
		this.areas = area;
		this.filter = parentActivity;
		init();
	}
	
	/**
	 * Only replaces the stored array. init has already built the view from the constructor's
	 * array, so a later call does not change the lists on screen.
	 */
	public void setMenuItems(String[][] areas){
		this.areas = areas;
	}
	
	public void setMenuViewOnSelectListener(CascadingMenuViewOnSelectListener menuViewOnSelectListener){
		this.menuViewOnSelectListener = menuViewOnSelectListener;
		
		
	}
	
	public void init(){
		
		cascadingMenuView = new CascadingMenuView(context, areas,filter);

		this.setContentView(cascadingMenuView);

		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);

		// 从子View接收的选择结果
		cascadingMenuView.setCascadingMenuViewOnSelectListener(new MCascadingMenuViewOnSelectListener());
		
	}
	
	
	class MCascadingMenuViewOnSelectListener implements CascadingMenuViewOnSelectListener{

		@Override
		public void getValue(String[] values) {
			
			// If no outside listener is set, a selection is ignored and the popup stays open.
			if(menuViewOnSelectListener != null){
				
				menuViewOnSelectListener.getValue(values);
				CascadingMenuPopWindow.this.dismiss();
			}
		
			
		}

	}
}
