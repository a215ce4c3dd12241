/*
 * Lays out one child per adapter item, rebuilding every child on each refresh instead of recycling
 * views.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SportHeartRateLayout extends LinearLayout {
	private HeartRateAdapter adapter;
	public SportHeartRateLayout(Context context) {
		super(context);
	}
	public SportHeartRateLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public SportHeartRateLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public void setAdapter(HeartRateAdapter adapter){
		this.adapter = adapter;
		refreshViews();
	}
	
	/**
	 * Requires setAdapter to have run first; views are requested with no convertView or parent, so
	 * each row is freshly inflated.
	 */
	public void refreshViews(){
		int viewCount = adapter.getCount();
		removeAllViews();
		for(int i=0;i<viewCount;i++){
			this.addView(adapter.getView(i,null,null), i);
		}
	}
}
