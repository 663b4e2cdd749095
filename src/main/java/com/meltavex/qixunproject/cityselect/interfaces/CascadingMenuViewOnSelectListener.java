/*
 * Callback that receives an array of strings for display.
 */
package com.meltavex.qixunproject.cityselect.interfaces;

public interface CascadingMenuViewOnSelectListener
{
	public void getValue(String[] showStr);
}
