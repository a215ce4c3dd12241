/*
 * Renders a list of map-backed rows, each with a text label and a radio-style image, where one
 * position is drawn as checked. Each row takes its text from the "item_text" key. Inside a parent
 * whose id is language_list, two specific labels get fonts loaded from bundled assets, and every
 * other row gets sans-serif. The checked row is whichever index setCheckedPosition last stored.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;

import java.util.List;
import java.util.Map;

public class CheckListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * Index drawn with the checked icon; it is 0 until set, so the first row starts out checked.
	 */
	private int checkedPosition;
	private Context context;
	private List<Map<String, Object>> items;

	public CheckListAdapter(Context context,List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Only stores the index; the icons change once the list redraws its rows, for example after
	 * notifyDataSetChanged.
	 */
	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the holder kept in a recycled row's tag, so findViewById runs only when a new row
		// is inflated.
		CheckItemViewHolder vh = null;
		if(convertView == null) {
			vh = new CheckItemViewHolder();
			convertView = inflater.inflate(R.layout.list_check_item, null);
			vh.textView = (TextView)convertView.findViewById(R.id.item_text);
			vh.imageView = (ImageView)convertView.findViewById(R.id.item_image);

			convertView.setTag(vh);
		}else {
			vh = (CheckItemViewHolder)convertView.getTag();
		}
		// A typeface is set on every branch because a recycled row keeps the font of the item it
		// showed before.
		if(parent.getId() == R.id.language_list && items.get(position).get("item_text").toString().equals(context.getResources().getString(R.string.language_typeface_lohit))){  
			Typeface mFont = Typeface.createFromAsset(context.getAssets(),"fonts/Lohit-Tamil.ttf");
			vh.textView.setTypeface(mFont);
		} else if (parent.getId() == R.id.language_list && items.get(position).get("item_text").toString().equals(context.getResources().getString(R.string.language_typeface_padauk))) {
			Typeface mFont = Typeface.createFromAsset(context.getAssets(),"fonts/Padauk.ttf");
			// Style 0 is Typeface.NORMAL.
			vh.textView.setTypeface(mFont, 0);
		} else {
			Typeface mTypeface = Typeface.create("sans-serif", 0);  
			vh.textView.setTypeface(mTypeface);  
		}

		// For this one label the row shows LocaleUtil.getKhmerName() instead of the stored text;
		// every item needs a non-null "item_text" or toString() throws.
		if(items.get(position).get("item_text").toString().equals(context.getResources().getString(R.string.language_typeface_support))) {
			vh.textView.setText(LocaleUtil.getKhmerName());
		} else {
			vh.textView.setText((String)items.get(position).get("item_text"));
		}

		if(checkedPosition == position){
			vh.imageView.setImageResource(R.drawable.radio_button_check);
		}else{
			vh.imageView.setImageResource(R.drawable.radio_button_uncheck);
		}

		return convertView;
	}

	public final class CheckItemViewHolder{
		public TextView textView;
		public ImageView imageView;
	}

}
