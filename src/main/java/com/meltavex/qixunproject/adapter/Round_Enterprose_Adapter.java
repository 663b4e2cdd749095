/*
 * Binds nearby enterprises into list rows, each showing a remote icon, the name, the detailed
 * address and the distance. One BitmapUtils, created with the adapter, loads every row's icon.
 * Rows reuse their child views through a ViewHolder stored in the view's tag.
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
import com.meltavex.qixunproject.bean.Round_Enterprise_Entity;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 附近企业列表：图标、名称、地址、距离。直接使用调用方的 list，调用方追加数据后 notifyDataSetChanged 即可
 */
public class Round_Enterprose_Adapter extends BaseAdapter {

	private Context mContext;
	private List<Round_Enterprise_Entity> list;
	private BitmapUtils bitmapUtils;

	public Round_Enterprose_Adapter(Context context, List<Round_Enterprise_Entity> list) {
		this.mContext = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view asks for no positions even though
		// getItem and getView read the list without a null check.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
					R.layout.item_round_enterprise_adapter, parent, false);
			holder = new ViewHolder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_describe = (TextView) convertView.findViewById(R.id.tv_describe);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Round_Enterprise_Entity bean = list.get(position);
		// The launcher icon is set before the remote load starts, so a recycled row doesn't show
		// the previous enterprise's picture while the new one arrives.
		holder.iv_icon.setImageResource(R.drawable.ic_launcher);
		bitmapUtils.display(holder.iv_icon, bean.getIcon_url());
		holder.tv_name.setText(bean.getName());
		// The view named tv_describe shows the detailed address, not a description.
		holder.tv_describe.setText(bean.getDetail_address());
		holder.tv_distance.setText(bean.getDistance());
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
		TextView tv_describe;
		TextView tv_distance;
	}
}
