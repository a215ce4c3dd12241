/*
 * Binds heart-rate points to rows of the given layout, showing each point's value and its time
 * formatted to the system 12/24-hour setting.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

import java.util.List;

public class HeartRateAdapter extends ArrayAdapter<HeartRatePoint> {

	protected LayoutInflater inflater;
	private int layoutResId = R.layout.timeline_heartrate;
	private Context context;

	public HeartRateAdapter(Context context, List<HeartRatePoint> objects,
			int res) {
		super(context, res, objects);
		this.context = context;
		layoutResId = res;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row keeps its previous view; inflating without a parent means the layout
			// root's own layout parameters are not applied.
			convertView = inflater.inflate(layoutResId, null);
		}
		TextView value = (TextView) convertView
				.findViewById(R.id.heartrate_value);
		value.setText(Integer.toString(getItem(position).getValue()));
		TextView time = (TextView) convertView
				.findViewById(R.id.heartrate_time);
		// Read on every row bind, so a change to the system setting shows on the next redraw; an
		// unset value is treated as 12-hour.
		String timeSet = Settings.System.getString(context.getContentResolver(),
				Settings.System.TIME_12_24);
		if (timeSet == null || (timeSet != null && timeSet.equals("12"))) {
			time.setText(DateTimeUtil.formatTime(true, getItem(position)
					.getTime()));
		} else {
			time.setText(DateTimeUtil.formatTime(false, getItem(position)
					.getTime()));
		}
		return convertView;
	}

}
