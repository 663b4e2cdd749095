/*
 * A ViewPager subclass that adds no behavior: both constructors only pass their arguments on, and
 * the second one lets it be inflated from XML.
 */
package com.meltavex.qixunproject.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of home_opened_enterprise's columns.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
