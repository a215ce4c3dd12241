/*
 * Holds a name with a separate sort key and orders instances by the upper-case pinyin of their
 * sort keys; compared with any other type it returns 0, meaning equal.
 */
package com.cyrero.movetime.wifiwatch.smartband2.call;

import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinUtil;

public class PinyinSortable implements Comparable {
	private String name;
	private String sortKey;

	public PinyinSortable() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public int compareTo(Object another) {
		if (another instanceof PinyinSortable) {
			PinyinSortable pinyinSortable = (PinyinSortable) another;
			return PinyinUtil.toPinyinUpperCase(sortKey).
            		compareTo(PinyinUtil.toPinyinUpperCase(pinyinSortable.sortKey));
		}
		return 0;
    }
}
