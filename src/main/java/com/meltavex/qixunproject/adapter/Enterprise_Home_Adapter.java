/*
 * Binds a fixed set of grid cells, each showing an icon resource and a caption taken from two
 * parallel arrays at the same position. Each cell view is inflated once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package com.meltavex.qixunproject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

/**
 * 企业主页的功能格子：每格一个图标和一段文字，icon 与 describe 按位置一一对应
 */
public class Enterprise_Home_Adapter extends BaseAdapter {

	private Context mContext;
	private int[] icon;
	private String[] describe;

	public Enterprise_Home_Adapter(Context context, int[] icon, String[] describe) {
		this.mContext = context;
		this.icon = icon;
		this.describe = describe;
	}

	@Override
	public int getCount() {
		// The count comes from icon alone, so describe must be at least as long, or positions past
		// its end throw in getItem and getView.
		return icon.length;
	}

	@Override
	public Object getItem(int position) {
		return describe[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_enterprise_home_adapter, parent, false);
			holder = new ViewHolder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_describe = (TextView) convertView.findViewById(R.id.tv_describe);
			// The holder is stored in the tag, so a recycled view skips the findViewById lookups
			// and only needs its image and text set.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.iv_icon.setImageResource(icon[position]);
		holder.tv_describe.setText(describe[position]);
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_icon;
		TextView tv_describe;
	}
}
