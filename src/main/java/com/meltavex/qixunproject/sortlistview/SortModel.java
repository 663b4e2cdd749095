/*
 * Pairs a card's fields, kept as a public string array, with the group letter that
 * PinyinComparator sorts by.
 */
package com.meltavex.qixunproject.sortlistview;

/**
 * 名片夹列表的一行：名片数据和它所在的字母分组
 */
public class SortModel {

	/**
	 * 名片数据：[0] id [1] 姓名 [2] 公司 [3] 职位 [4] 头像地址 [5] 状态 [6] 二维码地址
	 */
	public String[] ArrayData;
	private String sortLetters; // 分组字母 A-Z 或 #

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
