/*
 * Turns map rows into title and reading views, and passes a long-pressed row from a plain adapter
 * to the multi-choice adapter built after it. The row travels through the static pendingSelection
 * slot, which the constructor takes up and clears. The selection itself lives in
 * HeartHistoryFragment's static selectedItems, which every adapter shares, and each bind redraws
 * the checkboxes from it.
 */
package com.cyrero.movetime.wifiwatch.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.HeartRateActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the heart-rate history list: hour titles (KEY_DATE_TITLE non-zero) and readings, either
 * single values (KEY_IS_SINGLE "true") or summaries with min, max and average. A long press on a
 * reading sends message 1088 so the host enters multi-choice; the pressed row starts selected in
 * the multi-choice adapter the host then builds. In multi-choice a tap toggles the row in
 * HeartHistoryFragment.selectedItems and sends message 1089; outside it a tap on a summary opens
 * HeartRateActivity over the summary's span.
 */
public class HeartHistoryAdapter extends BaseAdapter {
    /**
     * View type ids must run from 0 to getViewTypeCount() - 1. ListView only passes getView a
     * convertView of the same type, which is why getView reuses convertView without checking its
     * layout.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_READING = 1;

    /**
     * The row long-pressed to enter multi-choice, waiting for the multi-choice adapter.
     */
    private static HashMap<String, Object> pendingSelection;

    private final Handler handler;
    private final Activity activity;
    /**
     * The caller's list is held, not copied. getCount and getView read it live, so after changing
     * it the host must call notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, Object>> rows;
    private final boolean multiChoice;

    public HeartHistoryAdapter(Handler handler, Activity activity, ArrayList<HashMap<String, Object>> rows,
                               boolean multiChoice) {
        this.handler = handler;
        this.activity = activity;
        this.rows = rows;
        this.multiChoice = multiChoice;
        // This runs only for a multi-choice adapter. contains compares maps by their entries, so
        // an equal row in the new list counts, and a row already selected is not added twice. The
        // slot is cleared even when the row is absent, so a stale press never reaches a later
        // adapter.
        if (multiChoice && pendingSelection != null) {
            if (rows.contains(pendingSelection) && !HeartHistoryFragment.selectedItems.contains(pendingSelection)) {
                HeartHistoryFragment.selectedItems.add(pendingSelection);
            }
            pendingSelection = null;
        }
    }

    /**
     * Forgets a pending long press, for when the rows are replaced.
     */
    public static void resetState() {
        pendingSelection = null;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isTitle(rows.get(position)) ? TYPE_TITLE : TYPE_READING;
    }

    private static boolean isTitle(HashMap<String, Object> row) {
        // Every row must hold a Long under KEY_DATE_TITLE. A value of 0 marks a reading, and any
        // other value is the title's time. A missing key fails on unboxing with a
        // NullPointerException.
        return ((Long) row.get("KEY_DATE_TITLE")) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> row = rows.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (isTitle(row)) {
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.heart_history_title_item, parent, false);
            ((TextView) view.findViewById(R.id.heart_history_title_text))
                    .setText(DateTimeUtil.formatDateWithTime(activity, (Long) row.get("KEY_DATE_TITLE")));
            return view;
        }
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.heart_history_item, parent, false);
        TextView timeText = (TextView) view.findViewById(R.id.heart_history_item_time);
        TextView valueText = (TextView) view.findViewById(R.id.heart_history_item_value);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.heart_history_item_check);

        long start = (Long) row.get("KEY_DATE");
        // Only the String "true" picks the single form. Any other value, or none, takes the
        // summary form, which then needs a Long under KEY_DATE_END.
        if ("true".equals(row.get("KEY_IS_SINGLE"))) {
            timeText.setText(DateTimeUtil.formatHourMinute(start));
            valueText.setText(activity.getString(R.string.heart_history_single_value, row.get("KEY_VALUE")));
        } else {
            long end = (Long) row.get("KEY_DATE_END");
            timeText.setText(DateTimeUtil.formatHourMinute(start) + " - " + DateTimeUtil.formatHourMinute(end));
            valueText.setText(activity.getString(R.string.heart_history_range_value, row.get("KEY_VALUE_MIN"),
                    row.get("KEY_VALUE_MAX"), row.get("KEY_VALUE_AVG")));
        }

        // The checkbox is set on every bind from the shared selection rather than kept in the
        // view, so a recycled row shows the state of the row it now holds. It is not clickable, so
        // taps go to the row's listener.
        checkBox.setVisibility(multiChoice ? View.VISIBLE : View.GONE);
        checkBox.setChecked(multiChoice && HeartHistoryFragment.selectedItems.contains(row));
        checkBox.setClickable(false);

        // Listeners are reset on every bind because views are recycled. A single reading outside
        // multi-choice gets null, which drops the listener a recycled summary row may still carry.
        view.setOnClickListener(multiChoice ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HeartHistoryFragment.selectedItems.contains(row)) {
                    HeartHistoryFragment.selectedItems.remove(row);
                } else {
                    HeartHistoryFragment.selectedItems.add(row);
                }
                // This redraws all rows so the checkbox follows the changed selection, and 1089
                // then tells the host that the selection changed.
                notifyDataSetChanged();
                handler.sendEmptyMessage(1089);
            }
        } : "true".equals(row.get("KEY_IS_SINGLE")) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A continuous measurement opens its detail: the readings over its span.
                activity.startActivity(new Intent(activity, HeartRateActivity.class)
                        .putExtra("startTime", (Long) row.get("KEY_DATE"))
                        .putExtra("endTime", (Long) row.get("KEY_DATE_END")));
            }
        });
        // Returning true consumes the long press, so the row's click listener does not run as
        // well. In multi-choice, the long-press listener is cleared.
        view.setOnLongClickListener(multiChoice ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pendingSelection = row;
                handler.sendEmptyMessage(1088);
                return true;
            }
        });
        return view;
    }
}
