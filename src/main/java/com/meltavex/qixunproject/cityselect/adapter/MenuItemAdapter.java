/*
 * Adapter for a city-choice list that shows column 1 of each row of a string table as one TextView
 * per row, and highlights every row whose text equals the current selected text. A tap reads the
 * row position from the view tag, records the selection through setSelectedPosition (which redraws
 * the list), then passes the tap to the optional OnItemClickListener. When flag is 1 or 2, getView
 * copies the selected text into the public province or city field as it draws a highlighted row,
 * so those fields change only after a redraw.
 */
package com.meltavex.qixunproject.cityselect.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

public class MenuItemAdapter extends BaseAdapter
{
	private Context mContext;
	private String[][] mListData;	//每项的1列是显示的文本

	private View.OnClickListener onClickListener;

	/**
	 * Starts at -1, meaning no row is selected.
	 */
	private int selectedPos = -1;
	private String selectedText = "";
	private Drawable selectedDrawble;
	private int normalDrawbleId;
	private float textSize;
	private int flag;
	public String province;
	public String city;
	public String district;

	public MenuItemAdapter(Context context, String[][] listData,
			int selectedDrawbleId, int normalDrawbleId, int flag)
	{
		mContext = context;
		mListData = listData;
		selectedDrawble = mContext.getResources().getDrawable(
				selectedDrawbleId);
		this.normalDrawbleId = normalDrawbleId;
		this.flag = flag;
		init();
	}

	private void init()
	{
		onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag set in getView holds the row position, which is why this cast to Integer
				// is valid.
				selectedPos = (Integer) v.getTag();
				setSelectedPosition(selectedPos);
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(v, selectedPos);
			}
		};
	}

	public void setSelectedPosition(int pos)
	{
		// A position at or past the end is ignored, so the previous selection and text stay as
		// they were.
		if (mListData != null && pos < mListData.length)
		{
			selectedPos = pos;
			selectedText = mListData[pos][1];
			notifyDataSetChanged();
		}
	}

	//设置选中项但不刷新
	public void setSelectedPositionNoNotify(int pos, String[][] list)
	{
		// Unlike setSelectedPosition, this also swaps the data table and stores the position even
		// when it is out of range; nothing redraws until notifyDataSetChanged is called.
		selectedPos = pos;
		mListData = list;
		if (mListData != null && pos < mListData.length)
			selectedText = mListData[pos][1];
	}

	public int getSelectedPosition()
	{
		// Example: a stored position of 5 with a 3-row table reports -1.
		if (mListData != null && selectedPos < mListData.length)
			return selectedPos;
		else
			return -1;
	}

	public void setTextSize(float tSize)
	{
		// Used in sp by getView; it stays 0 until this is called.
		textSize = tSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view;
		// Rows are recycled, so every property set below must be set again on each call.
		if (convertView == null)
		{
			view = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.city_choose_item, parent, false);
		} else
		{
			view = (TextView) convertView;
		}
		view.setTag(position);

		String text = "";
		if (mListData != null && position < mListData.length)
		{
			text = mListData[position][1];
		}

		// Any text containing 不限 is shown as just 不限, but the highlight test below still compares
		// the full text.
		if (text.contains("不限"))
		{
			view.setText("不限");
		} else
		{
			view.setText(text);
		}

		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// Selection is matched by text, not by position, so each row with the same text as the
		// selection is highlighted.
		if (selectedText != null && selectedText.equals(text))
		{
			view.setBackgroundDrawable(selectedDrawble);
			// Only flags 1 and 2 record anything; other flag values just highlight.
			switch (flag)
			{
			case 1:
				System.err.println(1);
				province = selectedText;
				System.err.println("省份(province)=" + province);
				break;
			case 2:
				System.err.println(2);
				city = selectedText;
				System.err.println("city=" + city);
				break;
			}
		} else
		{
			// The normal background is reset explicitly because a recycled view may still carry
			// the highlight.
			view.setBackgroundDrawable(mContext.getResources().getDrawable(
					normalDrawbleId));

		}
		view.setPadding(20, 0, 0, 0);

		view.setOnClickListener(onClickListener);
		return view;
	}

	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener
	{
		public void onItemClick(View view, int index);
	}

	public void setOnItemClickListener(OnItemClickListener l)
	{
		mOnItemClickListener = l;
	}

	@Override
	public int getCount()
	{
		return mListData.length;
	}

	@Override
	public Object getItem(int position)
	{
		return mListData[position];
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
}
