/*
 * Orders SortModel rows by their group letter. # is special-cased because its character code is
 * smaller than A's, so plain string order would put it first.
 */
package com.meltavex.qixunproject.sortlistview;

import java.util.Comparator;

/**
 * 按分组字母 A-Z 排序，# 排在所有字母之后；同一字母内保持原来的顺序
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		if (l1.equals(l2)) {
			return 0;
		}
		if (l1.equals("#")) {
			return 1;
		}
		if (l2.equals("#")) {
			return -1;
		}
		return l1.compareTo(l2);
	}
}
