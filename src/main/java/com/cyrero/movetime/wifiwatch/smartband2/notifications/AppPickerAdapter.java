/*
 * Shows a list of AppInfo entries as rows with an icon, label, package name and checkbox. Each
 * row's tick comes from the selected-app key set stored in WatchSettings, and a missing set makes
 * every row show ticked. Drawing a ticked row of type 7 also switches the SNS reminder setting on,
 * so that setting can change as a side effect of list rendering.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AppPickerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AppInfo> apps;

    /**
     * Leaves the list, context and inflater unset, so only the two-argument constructor gives an
     * adapter that can report a count or draw rows.
     */
    public AppPickerAdapter() {
    }

    private LayoutInflater inflater = null;

    public AppPickerAdapter(ArrayList<AppInfo> apps, Context context) {
        this.context = context;
        this.apps = apps;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row carries its ViewHolder as its tag, so lookups by id happen only when a
        // row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.app_picker_list_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.app_picker_list_item_icon);
            holder.label = (TextView) convertView.findViewById(R.id.app_picker_list_item_label);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.app_picker_list_item_checkbox);
            holder.description = (TextView) convertView.findViewById(R.id.app_picker_list_item_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(apps.get(position).toString());
        holder.icon.setBackground(apps.get(position).getIcon());
        holder.description.setText(apps.get(position).getPackageName());
        boolean checked = isSelected(buildKey(apps.get(position).getPackageName(),
                apps.get(position).getPackageName()));

        holder.checkbox.setChecked(checked);
        // Runs on every draw of such a row, not only when the user ticks it.
        if (apps.get(position).getType() == 7 && checked) {
            WatchSettings.getInstance(context).setSnsReminder(true);
        }
        return convertView;
    }

    public static class ViewHolder {
        ImageView icon;
        TextView label;
        CheckBox checkbox;
        TextView description;
    }

    /**
     * Returns true for every key when no set has been stored yet, so all apps start out shown as
     * selected. Otherwise it returns true only for keys in the stored set.
     */
    private boolean isSelected(String key) {
        WatchSettings setting = WatchSettings.getInstance(context);
        Set<String> preferedNotiSet = (HashSet<String>) setting.getNotificationApplicationIds();

        if (preferedNotiSet == null) {
            preferedNotiSet = new HashSet<String>();
            return true;
        }
        if (preferedNotiSet.contains(key)) {
            return true;
        }

        return false;
    }

    /**
     * Both parts are trimmed, so surrounding spaces do not change the key.
     */
    private String buildKey(String name, String number) {
        return "@name_" + name.trim() + "@number_" + number.trim();
    }
}
