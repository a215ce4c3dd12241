/*
 * Shows heart-rate readings for a time span passed in the startTime and endTime extras. Records
 * from CloudHealthDao are copied into time/value maps for HeartRateChartPanel, and their average
 * and maximum are shown as text. If either extra is 0 or missing, or the query returns no records,
 * the values and chart are left as the layout defines them.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.HeartRateChartPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeartRateActivity extends BaseActivity {
    private final String tag = "HeartRateTag";
    private List<Map<String, Long>> heartRateRecords;
    private long startTime = 0;
    private long endTime = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_heart_rate);

        HeartRateChartPanel heartRateChartPanel = (HeartRateChartPanel) findViewById(R.id.heart_rate_chart);

        TextView heartRateAvgTxt = (TextView) findViewById(R.id.heart_rate_avg_text);
        heartRateAvgTxt.setText(getString(R.string.average) + ":");
        TextView heartRateAvgValue = (TextView) findViewById(R.id.heart_rate_avg_value);

        TextView heartRateMaxTxt = (TextView) findViewById(R.id.heart_rate_max_text);
        heartRateMaxTxt.setText(getString(R.string.maximum) + ":");
        TextView heartRateMaxValue = (TextView) findViewById(R.id.heart_rate_max_value);

        Intent intent = getIntent();
        startTime = intent.getLongExtra("startTime", 0);
        endTime = intent.getLongExtra("endTime", 0);

        if (startTime != 0 && endTime != 0) {

            List<CloudUserHealthInfo> list = CloudHealthDao.selectHealthInfo(this.getContentResolver(), startTime, endTime);

            heartRateRecords = new ArrayList<Map<String, Long>>();
            if (list.size() > 0) {
                // avg is a running int sum, then divided by the record count with truncation: 70,
                // 75 and 81 sum to 226 and show 75. max starts at 0, so readings of 0 or less
                // leave it at 0.
                int avg = 0;
                int max = 0;
                for (CloudUserHealthInfo record : list) {
                    int value = record.getValue();
                    if (max < value) {
                        max = value;
                    }
                    avg += value;
                    // Each record becomes a map with keys "time" (its check time) and "value" (the
                    // reading widened to long), the form setValue receives.
                    Map<String, Long> record2 = new HashMap<String, Long>();
                    record2.put("time", record.getCheckTime());
                    record2.put("value", (long) value);
                    heartRateRecords.add(record2);
                }
                avg = avg / list.size();

                heartRateAvgValue.setText(String.valueOf(avg));
                heartRateMaxValue.setText(String.valueOf(max));
                heartRateChartPanel.setValue(heartRateRecords);
            }

        }

    }

    /**
     * Closes the screen; its View parameter lets it serve as a layout click handler.
     */
    public void backPressed(View view) {
        this.finish();
    }
}
