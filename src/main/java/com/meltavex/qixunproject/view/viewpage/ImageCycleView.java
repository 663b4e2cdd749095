/*
 * Shows a set of images as a banner that turns its own pages. init must run first: it inflates the
 * layout and places a ViewPager behind the caption and dots. loadData asks the callback for one
 * ImageView per item, adds a dot per item and restarts the timer; after that, each page selection
 * updates the dots and caption through showPage. A Handler runnable moves one page per delay and
 * posts itself again. Touch stops and restarts it, and detaching the view stops it.
 */
package com.meltavex.qixunproject.view.viewpage;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

import java.util.ArrayList;

/**
 * Banner carousel: a ViewPager whose pages come from LoadImageCallBack, a dot per page, the page's
 * text as caption, and a move to the next page every cycle delay.
 */
public class ImageCycleView extends FrameLayout {

	private Context mContext;
	private ViewPager mViewPager;
	private LinearLayout mIndicationGroup;
	private TextView mText;
	private ArrayList<ImageInfo> mData = new ArrayList<ImageInfo>();
	private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	private OnPageClickListener mOnPageClickListener;
	/**
	 * Milliseconds between page moves; a call to setCycleDelayed takes effect at the next post.
	 */
	private long mCycleDelayed = 5000;
	private Handler mHandler = new Handler();

	private Runnable mCycleRunnable = new Runnable() {
		@Override
		public void run() {
			// With zero or one page the runnable stops posting itself, so cycling ends until
			// startCycle runs again.
			if (mImageViews.size() > 1) {
				// Wraps to the first page: with 3 pages, item 2 moves to (2+1)%3 = 0.
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mImageViews.size());
				mHandler.postDelayed(this, mCycleDelayed);
			}
		}
	};

	public ImageCycleView(Context context) {
		super(context);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_image_cycle, this, true);
		mIndicationGroup = (LinearLayout) findViewById(R.id.ll_indication_group);
		mText = (TextView) findViewById(R.id.tv_text);
		// The pager is created in code and added at index 0, so the later children of
		// fl_image_cycle draw over it.
		mViewPager = new ViewPager(context);
		((FrameLayout) findViewById(R.id.fl_image_cycle)).addView(mViewPager, 0,
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
	}

	/** Hides the caption. */
	public void hintText() {
		mText.setVisibility(View.GONE);
	}

	public void setCycleDelayed(long delayed) {
		mCycleDelayed = delayed;
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		mOnPageClickListener = listener;
	}

	public void loadData(ArrayList<ImageInfo> list, LoadImageCallBack callBack) {
		// Stops the old timer before the lists are replaced, so it cannot move a pager whose pages
		// are changing.
		stopCycle();
		// The list is kept as given, and the click handlers read it by index later.
		mData = list;
		mImageViews.clear();
		mIndicationGroup.removeAllViews();
		// Dot size is 8 dp in pixels; at density 2 that is 16 pixels, with an 8-pixel left margin.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < list.size(); i++) {
			// Captured for each loop pass, so every click reports its own index.
			final int position = i;
			final ImageView imageView = callBack.loadAndDisplay(list.get(i));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnPageClickListener != null) {
						mOnPageClickListener.onClick(imageView, mData.get(position), position);
					}
				}
			});
			mImageViews.add(imageView);

			View dot = new View(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.leftMargin = size / 2;
			mIndicationGroup.addView(dot, lp);
		}
		mViewPager.setAdapter(new ImageCycleAdapter());
		// Page 0 shows without a page-selected event, so the dots and caption are set here.
		showPage(0);
		startCycle();
	}

	private void showPage(int position) {
		for (int i = 0; i < mIndicationGroup.getChildCount(); i++) {
			mIndicationGroup.getChildAt(i).setBackgroundResource(i == position ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
		// An index beyond the data gives an empty caption; a null text is passed on as it is.
		mText.setText(position < mData.size() ? mData.get(position).text : "");
	}

	private void startCycle() {
		// Removing first leaves only one pending post even when startCycle runs twice.
		mHandler.removeCallbacks(mCycleRunnable);
		mHandler.postDelayed(mCycleRunnable, mCycleDelayed);
	}

	private void stopCycle() {
		mHandler.removeCallbacks(mCycleRunnable);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// no page change while a finger is on the banner
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			stopCycle();
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Restarts with a full delay after the finger lifts.
			startCycle();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopCycle();
		super.onDetachedFromWindow();
	}

	private class ImageCycleAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is the ImageView itself, so identity decides the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = mImageViews.get(position);
			// Each ImageView has one parent at a time; destroyItem removes it from the container
			// before it can be added again.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public static class ImageInfo {
		public Object image; // 图片：网址或图片资源id
		public String text; // 说明文字
		/**
		 * Passed through untouched; this class never reads it.
		 */
		public String value;

		public ImageInfo(Object image, String text, String value) {
			this.image = image;
			this.text = text;
			this.value = value;
		}
	}

	public interface LoadImageCallBack {
		public ImageView loadAndDisplay(ImageInfo imageInfo);
	}

	public interface OnPageClickListener {
		public void onClick(View imageView, ImageInfo imageInfo, int position);
	}
}
