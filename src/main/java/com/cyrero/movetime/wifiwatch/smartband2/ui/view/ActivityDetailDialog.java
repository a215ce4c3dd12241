/*
 * Shows the detail screen for one recent-activity entry that arrives as the "item" extra of the
 * launching Intent, and fills it from that entry's labels plus heart-rate and workout rows queried
 * by its start and end time. bindItem picks a layout branch from the action name: running, walking
 * and climbing; workout; sleep; or heart rate. The loader methods write the shared heartRatePoints
 * list and the min, max and average fields, which bindItem reads afterwards, so each loader must
 * run before its values are displayed. Any tap on the screen reopens the move activity and closes
 * this one.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.CloudWorkoutData;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.workout.WorkoutDataOperations;
import com.cyrero.movetime.wifiwatch.smartband2.activity.WorkoutState;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen detail view. Its click handler, the tap-detecting touch listeners and the back key
 * all route the user to the move activity before finishing.
 */
public class ActivityDetailDialog extends BaseActivity implements View.OnClickListener {
    private ImageView bitmapView;
    private TextView nameView;
    private TextView timestampView;
    private TextView detailText;
    private TextView speedText;
    private TextView distanceText;
    private TextView calText;
    private TextView speedUnitText;
    private TextView distanceUnitText;
    private TextView calUnitText;
    private WorkOutHeartRateMapXlabels heartRateMapXlabels;
    private SportHeartRateLayout sportHeartRateLayout;
    private SportHeartRateLayout beatHeartRateShowLayout;
    private LapsLinearLayout lapsLayout;
    private TextView stepText;
    private TextView stepUnitText;
    private TextView heartRateUnitText;
    private TextView workOutLapsText;
    private TextView workOutDetailText;
    private LinearLayout titleLayout;
    private LinearLayout heartRateSummaryLayout;
    private LinearLayout summaryLayout;
    private LinearLayout contentLayout;
    private LinearLayout itemTitleLayout;
    private LinearLayout nameLayout;
    private LinearLayout timeLineTitleLayout;
    private LinearLayout allLayout;
    private LinearLayout workOutHeartRateLayout;
    private LinearLayout beatHeartRateLayout;
    private ListView heartRateList;
    private ScrollView scrollView;
    private TextView rateMinText;
    private TextView rateMaxText;
    private TextView rateAvgText;
    private TextView workOutRateMinText;
    private TextView workOutRateMaxText;
    private TextView beatRateMinText;
    private TextView beatRateMaxText;
    private TextView beatRateAvgText;
    /**
     * Start and end of the entry in the same units as item.timeStamp and item.timeEnd. The
     * database queries below use the item fields directly rather than these copies.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Extra key/value data carried by the entry; only the "Actions" key is read here, and it is
     * the name that drives every branch of bindItem.
     */
    private HashMap<String, String> itemDetails;
    /**
     * Static so the metrics are fetched once by dpToPx and reused by every later conversion,
     * across instances of this activity.
     */
    private static DisplayMetrics displayMetrics;
    private String summaryText;
    private String actionName;
    private UnitSystem unitSystem;
    /**
     * Heart-rate samples of type "heartbeat" written by loadSportHeartRates and left null if no
     * record is found. Its size decides whether the sport branch shows a chart (more than one
     * point) or a single value.
     */
    private List<HeartRatePoint> heartRatePoints;
    /**
     * Chooses lap time formatting with hundredths (true) or whole seconds (false). It changes only
     * when the first workout row reports watch type 0 or 2; any other type keeps the previous
     * value.
     */
    private boolean isGoWatch = true;
    /**
     * Zero doubles as "not yet set" for the minimum, so the first sample replaces it instead of
     * being compared. The loaders update these fields without resetting them, so the values keep
     * whatever earlier calls left.
     */
    private int minHeartRate = 0;
    private int maxHeartRate = 0;
    private int avgHeartRate = 0;

    /**
     * Binds the header views and the outer layout before bindItem, which writes into them. A click
     * on the outer layout goes to onClick, which closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timeline_detail);
        bitmapView = (ImageView) findViewById(R.id.item_bitmap);
        nameView = (TextView) findViewById(R.id.item_name);
        timestampView = (TextView) findViewById(R.id.item_timestamp);
        allLayout = (LinearLayout) findViewById(R.id.layout_all);
        allLayout.setOnClickListener(this);
        WifiWatchApp.setReady(true);
        bindItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Launches the move activity first, then lets the default handling finish this one.
     */
    @Override
    public void onBackPressed() {
        WifiWatchApp.startMoveActivity(this);
        super.onBackPressed();
    }

    /**
     * The lifecycle calls onResume right after onCreate, so bindItem runs twice on first display.
     * Each content branch calls removeAllViews before adding its view, so the second pass replaces
     * the first instead of stacking a copy.
     */
    @Override
    protected void onResume() {
        bindItem();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads the entry from the Intent, colors the header, builds the summary line and then fills
     * the content area for the entry's kind. Label indices carry different data per kind: for
     * sleep, 6, 7, 8 and 1 are second counts, while for sports 6 is distance and 7 is steps. Index
     * 8 is always read as a duration in seconds.
     */
    private void bindItem() {
        // A missing "item" extra leaves this null and the next line throws, so the screen can only
        // be opened with an entry attached.
        final RecentItemLayout.DataItem item = getIntent().getParcelableExtra("item");

        startTime = item.timeStamp;
        endTime = item.timeEnd;
        itemDetails = item.extras;

        // The action name is compared against localized string resources throughout, so an entry
        // recorded under another locale's name matches no branch and gets only the header.
        actionName = itemDetails.get("Actions");
        nameView.setText(actionName);
        timestampView.setText(DateTimeUtil.formatDateTimeLocalized(this, startTime));

        // Sets a default icon first; the workout sub-type check below may replace it with a walk,
        // run or climb drawable.
        Bitmap bitmap = loadActionBitmap(actionName);
        bitmapView.setImageBitmap(bitmap);
        titleLayout = (LinearLayout) findViewById(R.id.detail_title);
        heartRateSummaryLayout = (LinearLayout) findViewById(R.id.heartrate_summary);
        summaryLayout = (LinearLayout) findViewById(R.id.detail_summary);
        contentLayout = (LinearLayout) findViewById(R.id.detail_content);
        itemTitleLayout = (LinearLayout) findViewById(R.id.item_title);
        timeLineTitleLayout = (LinearLayout) findViewById(R.id.time_line_title_layout);
        detailText = (TextView) findViewById(R.id.detail_text);
        heartRateUnitText = (TextView) findViewById(R.id.heart_rate_unit);
        nameLayout = (LinearLayout) findViewById(R.id.detail_name_layout);

        // Label 3 must hold a decimal integer color value; a non-numeric label throws
        // NumberFormatException here.
        int actionColor = Integer.parseInt(item.getLabel(3));
        String runningName = getResources().getString(R.string.string_recent_runing);
        // Running entries ignore the stored color and use a fixed opaque color for the whole
        // header.
        if (runningName.equals(actionName)) {
            actionColor = Color.argb(255, 34, 189, 230);
        }
        titleLayout.setBackgroundColor(actionColor);
        bitmapView.setBackgroundColor(actionColor);
        nameView.setBackgroundColor(actionColor);
        itemTitleLayout.setBackgroundColor(actionColor);
        timestampView.setBackgroundColor(actionColor);
        heartRateUnitText.setBackgroundColor(actionColor);
        nameLayout.setBackgroundColor(actionColor);
        // Read before any branch so bindMetrics can choose between imperial and metric units.
        unitSystem = UserPreferences.getInstance(this).getUnitSystem();

        // Heart-rate entries show the min/max/avg summary block in place of the text summary line.
        if (item.isHealthRate(this)) {
            heartRateSummaryLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.GONE);
        } else {
            heartRateSummaryLayout.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.VISIBLE);
            if (actionName.equals(getResources().getString(R.string.string_recent_workout))) {
                // Label 9 holds the workout sub-type; without it the summary is only the duration.
                if(item.getLabel(9) == null){
                    summaryText = formatDuration(item.getLabel(8));
                }else {
                    Log.d("ActivityDetailDialog", "item.getItemString(DataItem.OtherInfoIndex): " + item.getLabel(9));
                    int actionTypeId = 0;
                    // Only "WALK", "RUN" and "CLIMBING" are recognized; any other value leaves
                    // actionTypeId at 0, so the text is just the duration and the default workout
                    // icon stays.
                    if (item.getLabel(9).equals("WALK")) {
                        actionTypeId = R.string.string_recent_walking;
                        bitmapView.setImageResource(R.drawable.workout_walk);
                    } else if (item.getLabel(9).equals("RUN")) {
                        actionTypeId = R.string.string_recent_runing;
                        bitmapView.setImageResource(R.drawable.workout_run);
                    } else if (item.getLabel(9).equals("CLIMBING")) {
                        actionTypeId = R.string.string_climbing;
                        bitmapView.setImageResource(R.drawable.workout_climb);
                    }
                    if (actionTypeId == 0) {
                        summaryText = formatDuration(item.getLabel(8));
                    } else {
                        // For example, RUN with label 8 = "3725" gives the running name followed
                        // by "01:02:05".
                        summaryText = getResources().getString(actionTypeId) + " " + formatDuration(item.getLabel(8));
                    }
                }
            } else {
                if (actionName.equals(getResources().getString(R.string.string_goals_sleep))) {
                    // Sleep stores seconds in label 8, so 27000 becomes 450.0 minutes and
                    // formatMinutes shows "7 hour 30  min" (using the localized unit strings).
                    double sleep_time = Integer.valueOf(item.getLabel(8)) / 60d;
                    summaryText = item.getLabel(0) + " " + formatMinutes(sleep_time);
                } else {
                    // Prefixes label 0 to the rounded-up minute text from formatDuration.
                    summaryText = item.getLabel(0) + " " + formatDuration(item.getLabel(8));
                }
            }
            detailText.setText(summaryText);
            detailText.setTextColor(getActionColor(actionName));
        }
        LayoutInflater mInflater = LayoutInflater.from(this);
        // The workout layout carries its own header content, so the timeline title is hidden only
        // for workouts.
        if (actionName.equals(getResources().getString(R.string.string_recent_workout))) {
            timeLineTitleLayout.setVisibility(View.GONE);
        } else {
            timeLineTitleLayout.setVisibility(View.VISIBLE);
        }
        // Running, walking and climbing share one layout path; which variant is used depends on
        // how many heartbeat samples loadSportHeartRates finds.
        if (actionName.equals(getResources().getString(R.string.string_recent_runing))
                || actionName.equals(getResources().getString(R.string.string_recent_walking))
                || actionName.equals(getResources().getString(R.string.string_climbing))) {
            // Must run before the size check below, because it is what fills heartRatePoints and
            // the min/max/avg fields.
            loadSportHeartRates(item);

            if (heartRatePoints != null && heartRatePoints.size() > 1) {
                // Replaces whatever the static layout or an earlier bindItem pass put in the
                // content area with the chart-based sport layout.
                contentLayout.removeAllViews();
                View runDetail = mInflater.inflate(R.layout.sport_with_heartrate_detail, null);
                timeLineTitleLayout.setVisibility(View.GONE);
                speedText = (TextView) runDetail.findViewById(R.id.sport_speed_text);
                distanceText = (TextView) runDetail.findViewById(R.id.sport_distance_text);
                calText = (TextView) runDetail.findViewById(R.id.sport_cal_text);
                stepText = (TextView) runDetail.findViewById(R.id.sport_step_text);
                speedUnitText = (TextView) runDetail.findViewById(R.id.sport_speed_unit);
                distanceUnitText = (TextView) runDetail.findViewById(R.id.sport_distance_unit);
                calUnitText = (TextView) runDetail.findViewById(R.id.sport_cal_unit);
                stepUnitText = (TextView) runDetail.findViewById(R.id.sport_step_unit);
                scrollView = (ScrollView) runDetail.findViewById(R.id.sport_heart_rate_scroll);
                // Treats a press and release less than 20 pixels apart vertically as a tap that
                // closes the screen. Returning false leaves the event to the ScrollView, so
                // dragging still scrolls.
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    float downY;
                    float upY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                upY = event.getY();
                                // For example, down at y=300 and up at y=310 is a 10-pixel move
                                // and closes the screen; up at y=340 is a scroll and does not.
                                if (Math.abs(upY - downY) < 20) {
                                    WifiWatchApp.startMoveActivity(ActivityDetailDialog.this);
                                    finish();
                                }
                        }
                        return false;
                    }
                });
                workOutDetailText = (TextView) runDetail.findViewById(R.id.sport_detail_text);
                workOutDetailText.setText(summaryText);
                workOutDetailText.setTextColor(getActionColor(actionName));
                sportHeartRateLayout = (SportHeartRateLayout) runDetail.findViewById(R.id.sport_heart_rate_layout);
                rateMinText = (TextView) runDetail.findViewById(R.id.rate_min);
                rateMaxText = (TextView) runDetail.findViewById(R.id.rate_max);
                rateAvgText = (TextView) runDetail.findViewById(R.id.rate_avg);
                // Min, max and average were computed over the heartbeat samples only, in
                // loadSportHeartRates.
                rateMaxText.setText(Integer.toString(maxHeartRate));
                rateMinText.setText(Integer.toString(minHeartRate));
                rateAvgText.setText(Integer.toString(avgHeartRate));
                // Must follow the lookups above, since bindMetrics writes into the speed,
                // distance, step and calorie views assigned in this branch.
                bindMetrics(item);
                // Hands the heartbeat list to the chart; this list has more than one point in this
                // branch.
                bindSportHeartRateAdapter();
                contentLayout.addView(runDetail);
            } else {
                // With zero or one heartbeat samples, the views already in the activity layout are
                // used instead of an inflated one.
                LinearLayout runningLayout = (LinearLayout) findViewById(R.id.layout_speed);
                LinearLayout distanceLayout = (LinearLayout) findViewById(R.id.layout_distance);
                LinearLayout calLayout = (LinearLayout) findViewById(R.id.layout_cal);
                LinearLayout stepLayout = (LinearLayout) findViewById(R.id.layout_step);
                LinearLayout heartRateLayout = (LinearLayout) findViewById(R.id.layout_heart_rate);
                speedText = (TextView) findViewById(R.id.run_speed_text);
                distanceText = (TextView) findViewById(R.id.run_distance_text);
                calText = (TextView) findViewById(R.id.run_cal_text);
                stepText = (TextView) findViewById(R.id.run_step_text);
                speedUnitText = (TextView) findViewById(R.id.run_speed_unit);
                distanceUnitText = (TextView) findViewById(R.id.run_distance_unit);
                calUnitText = (TextView) findViewById(R.id.run_cal_unit);
                stepUnitText = (TextView) findViewById(R.id.run_step_unit);

                // Reaching this branch with a non-empty list means exactly one sample, shown as
                // the average (equal to its value) with its time.
                if (heartRatePoints != null && heartRatePoints.size() != 0) {
                    heartRateLayout.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams paramsRunnung = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Offsets the metric blocks to make room for the extra heart-rate block.
                    // dpToPx turns 104 dp into pixels for the current density, so 104 dp is 312 px
                    // at density 3.0.
                    paramsRunnung.setMargins((int) dpToPx(104), (int) dpToPx(20), 0, 0);
                    runningLayout.setLayoutParams(paramsRunnung);

                    LinearLayout.LayoutParams paramsDistanceLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // One LayoutParams object is shared by the distance, calorie, step and
                    // heart-rate blocks, so all four get the same 42 dp top margin.
                    paramsDistanceLayout.setMargins((int) dpToPx(104), (int) dpToPx(42), 0, 0);
                    distanceLayout.setLayoutParams(paramsDistanceLayout);
                    calLayout.setLayoutParams(paramsDistanceLayout);
                    stepLayout.setLayoutParams(paramsDistanceLayout);
                    heartRateLayout.setLayoutParams(paramsDistanceLayout);
                    // Pushes each unit label 5 dp down from its value.
                    LinearLayout.LayoutParams paramsUnit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsUnit.setMargins(0, (int) dpToPx(5), 0, 0);
                    speedUnitText.setLayoutParams(paramsUnit);
                    distanceUnitText.setLayoutParams(paramsUnit);
                    calUnitText.setLayoutParams(paramsUnit);
                    stepUnitText.setLayoutParams(paramsUnit);

                    TextView heartRateText = (TextView) findViewById(R.id.heart_rate_text);
                    TextView heartRateTime = (TextView) findViewById(R.id.heart_rate_time);
                    heartRateText.setText(Integer.toString(avgHeartRate));
                    String strTimeFormat = android.provider.Settings.System.getString(this.getContentResolver(),
                            android.provider.Settings.System.TIME_12_24);
                    // A missing system setting counts as 12-hour, so only an explicit "24" gives
                    // 24-hour time.
                    boolean is12Hour = (strTimeFormat == null || strTimeFormat.equals("12")) ? true : false;
                    heartRateTime.setText(DateTimeUtil.formatTime(is12Hour, heartRatePoints.get(0).getTime()));
                } else {
                    // Without heartbeat samples the heart-rate block is hidden, and the metric
                    // blocks keep their layout-defined positions.
                    heartRateLayout.setVisibility(View.GONE);
                }

                bindMetrics(item);
            }
        } else if (actionName.equals(getResources().getString(R.string.string_recent_workout))) {
            // Workout entries swap in the workout layout with laps and two heart-rate displays;
            // every view field used by the three bind calls below is looked up from this inflated
            // view first.
            contentLayout.removeAllViews();
            View workOutDetail = mInflater.inflate(R.layout.timeline_detail_workout, null);
            speedText = (TextView) workOutDetail.findViewById(R.id.workout_speed_text);
            distanceText = (TextView) workOutDetail.findViewById(R.id.workout_distance_text);
            calText = (TextView) workOutDetail.findViewById(R.id.workout_cal_text);
            stepText = (TextView) workOutDetail.findViewById(R.id.workout_step_text);
            speedUnitText = (TextView) workOutDetail.findViewById(R.id.workout_speed_unit);
            distanceUnitText = (TextView) workOutDetail.findViewById(R.id.workout_distance_unit);
            calUnitText = (TextView) workOutDetail.findViewById(R.id.workout_cal_unit);
            stepUnitText = (TextView) workOutDetail.findViewById(R.id.workout_step_unit);
            workOutLapsText = (TextView) workOutDetail.findViewById(R.id.workout_laps_text);
            scrollView = (ScrollView) workOutDetail.findViewById(R.id.timeline_detail_scroll);
            // Same tap detection as the sport chart: under 20 pixels of vertical travel closes the
            // screen, and false keeps scrolling working.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                float downY;
                float upY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            upY = event.getY();
                            if (Math.abs(upY - downY) < 20) {
                                WifiWatchApp.startMoveActivity(ActivityDetailDialog.this);
                                finish();
                            }
                    }
                    return false;
                }
            });
            heartRateMapXlabels = (WorkOutHeartRateMapXlabels) workOutDetail.findViewById(R.id.heart_reat_map_xlabels);
            workOutDetailText = (TextView) workOutDetail.findViewById(R.id.work_out_detail_text);
            workOutDetailText.setText(summaryText);
            workOutDetailText.setTextColor(getActionColor(actionName));
            lapsLayout = (LapsLinearLayout) workOutDetail.findViewById(R.id.work_out_laps_layout);
            workOutHeartRateLayout = (LinearLayout) workOutDetail.findViewById(R.id.work_out_heart_rate_layout);
            beatHeartRateLayout = (LinearLayout) workOutDetail.findViewById(R.id.beat_heart_rate_layout);
            beatHeartRateShowLayout = (SportHeartRateLayout) workOutDetail.findViewById(R.id.beat_heart_rate_show_layout);
            workOutRateMinText = (TextView) workOutDetail.findViewById(R.id.work_out_rate_min);
            workOutRateMaxText = (TextView) workOutDetail.findViewById(R.id.work_out_rate_max);
            beatRateMaxText = (TextView) workOutDetail.findViewById(R.id.beat_heart_rate_max);
            beatRateMinText = (TextView) workOutDetail.findViewById(R.id.beat_heart_rate_min);
            beatRateAvgText = (TextView) workOutDetail.findViewById(R.id.beat_heart_rate_avg);
            // Order matters: bindWorkoutHeartRate fills the heart-rate views, bindMetrics the
            // distance, speed, step and calorie views, and bindWorkoutLaps the lap list, each
            // using views assigned just above.
            bindWorkoutHeartRate(item);
            bindMetrics(item);
            bindWorkoutLaps(item);
            contentLayout.addView(workOutDetail);
        } else if (actionName.equals(getResources().getString(R.string.string_goals_sleep))) {
            // Sleep entries get a stage breakdown and, when samples exist, a single heart-rate
            // value or a heart-rate chart.
            contentLayout.removeAllViews();
            View sleepDetail = mInflater.inflate(R.layout.timeline_detail_sleep, null);
            TextView deepText = (TextView) sleepDetail.findViewById(R.id.sleep_deep_value);
            TextView lightText = (TextView) sleepDetail.findViewById(R.id.sleep_light_value);
            TextView awakeText = (TextView) sleepDetail.findViewById(R.id.sleep_awake_value);
            ScrollView sleepScrollView = (ScrollView) sleepDetail.findViewById(R.id.sleep_detail_scroll);
            // Same tap-to-close rule as the other scrollable layouts.
            sleepScrollView.setOnTouchListener(new View.OnTouchListener() {
                float downY;
                float upY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            upY = event.getY();
                            if (Math.abs(upY - downY) < 20) {
                                WifiWatchApp.startMoveActivity(ActivityDetailDialog.this);
                                finish();
                            }
                    }
                    return false;
                }
            });
            LinearLayout sleepHeartRateLayout = (LinearLayout) sleepDetail.findViewById(R.id.sleep_heart_rate_layout);
            SportHeartRateLayout sportHeartRateLayout = (SportHeartRateLayout) sleepDetail.findViewById(R.id.sleep_heart_rate_show_layout);
            TextView rateMinText = (TextView) sleepDetail.findViewById(R.id.sleep_rate_min);
            TextView rateMaxText = (TextView) sleepDetail.findViewById(R.id.sleep_rate_max);
            TextView rateAvgText = (TextView) sleepDetail.findViewById(R.id.sleep_rate_avg);

            // Used only when there is exactly one sample; the chart layout below is used for two
            // or more.
            LinearLayout onlyOneHeartRateLayout = (LinearLayout) sleepDetail.findViewById(R.id.only_one_heart_rate_layout);
            TextView heartRateText = (TextView) sleepDetail.findViewById(R.id.one_heart_rate_text);
            TextView heartRateTime = (TextView) sleepDetail.findViewById(R.id.one_heart_rate_time);

            // Loads only "heartbeat" samples; with none, heartRatePoints may stay null and both
            // heart-rate blocks stay in their layout-defined state.
            loadSportHeartRates(item);
            if (heartRatePoints != null && heartRatePoints.size() == 1) {
                onlyOneHeartRateLayout.setVisibility(View.VISIBLE);
                // With one sample, max equals that sample's value, so showing max shows the single
                // reading.
                heartRateText.setText(Integer.toString(maxHeartRate));

                String strTimeFormat = android.provider.Settings.System.getString(this.getContentResolver(),
                        android.provider.Settings.System.TIME_12_24);
                // Unset setting means 12-hour, as in the sport branch.
                boolean is12Hour = (strTimeFormat == null || strTimeFormat.equals("12")) ? true : false;
                heartRateTime.setText(DateTimeUtil.formatTime(is12Hour, heartRatePoints.get(0).getTime()));
            }
            // Two or more samples get the chart plus min, max and average.
            if (heartRatePoints != null && heartRatePoints.size() > 1) {
                sleepHeartRateLayout.setVisibility(View.VISIBLE);
                sportHeartRateLayout.setAdapter(new HeartRateAdapter(this, heartRatePoints, R.layout.sport_heartrate));
                rateMinText.setText(Integer.toString(minHeartRate));
                rateMaxText.setText(Integer.toString(maxHeartRate));
                rateAvgText.setText(Integer.toString(avgHeartRate));
            }

            // Labels 8, 7, 6 and 1 are second counts for total, deep, light and awake sleep; each
            // is divided by 60 to get minutes. A non-numeric label throws here.
            double ss_tmp = Integer.parseInt(item.getLabel(8));
            double sleepTime = ss_tmp / 60;
            double dp_tmp = Integer.parseInt(item.getLabel(7));
            double deep_sleep = dp_tmp / 60;
            double lp_tmp = Integer.parseInt(item.getLabel(6));
            double light_sleep = lp_tmp / 60;
            double ap_tmp = Integer.parseInt(item.getLabel(1));
            double awake_sleep = ap_tmp / 60;

            // Rounds each value to whole minutes through NumberUtil.roundTo before the totals are
            // compared.
            double sleep_time = NumberUtil.roundTo(sleepTime, 0);
            deep_sleep = NumberUtil.roundTo(deep_sleep, 0);
            light_sleep = NumberUtil.roundTo(light_sleep, 0);
            awake_sleep = NumberUtil.roundTo(awake_sleep, 0);
            // Forces deep + light to equal the total by adjusting the smaller stage. For example,
            // total 420, deep 150, light 268: deep is smaller, so it becomes 420 - 268 = 152.
            // Awake time is left out of this balance.
            if (sleep_time != deep_sleep + light_sleep) {
                if (deep_sleep >= light_sleep) {
                    light_sleep = sleep_time - deep_sleep;
                } else {
                    deep_sleep = sleep_time - light_sleep;
                }
            }

            // formatMinutes splits each value into hours and minutes, such as 152 into "2 hour 32
            // min".
            deepText.setText(formatMinutes(deep_sleep));
            lightText.setText(formatMinutes(light_sleep));
            awakeText.setText(formatMinutes(awake_sleep));

            contentLayout.addView(sleepDetail);
        } else if (item.isHealthRate(this)) {
            // Heart-rate entries show every sample type in a list; bindHeartRateList must run
            // first, because it sets the min, max and average written just below.
            contentLayout.removeAllViews();
            View heartRateDetail = mInflater.inflate(R.layout.timeline_detail_heartrate, null);
            heartRateList = (ListView) heartRateDetail.findViewById(R.id.heartrate_list);
            bindHeartRateList(item);
            contentLayout.addView(heartRateDetail);

            // These summary views sit in the activity layout (the heart-rate summary block made
            // visible earlier), not in the inflated list view, so they are looked up from the
            // activity.
            rateMaxText = (TextView) findViewById(R.id.rate_max);
            rateMinText = (TextView) findViewById(R.id.rate_min);
            rateAvgText = (TextView) findViewById(R.id.rate_avg);
            rateMaxText.setText(Integer.toString(maxHeartRate));
            rateMinText.setText(Integer.toString(minHeartRate));
            rateAvgText.setText(Integer.toString(avgHeartRate));
            heartRateUnitText.setVisibility(View.VISIBLE);
            // Tapping any list row closes the screen the same way a tap elsewhere does.
            heartRateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    WifiWatchApp.startMoveActivity(ActivityDetailDialog.this);
                    finish();
                }
            });
        }
    }

    /**
     * Maps the localized action name to a drawable. Names with no match keep id 0, and any
     * exception during decoding is logged with null returned, so the header image may be empty.
     */
    private Bitmap loadActionBitmap(String actionName) {
        Log.d("ActivityDetailDialog", "ActionName: " + actionName);

        int drawId = 0;
        if (actionName.equals(getResources().getString(R.string.string_goals_sleep))) {
            drawId = R.drawable.sleeping;
        } else if (actionName.equals(getResources().getString(R.string.string_recent_runing))) {
            drawId = R.drawable.running;
        } else if (actionName.equals(getResources().getString(R.string.string_recent_walking))) {
            drawId = R.drawable.walking;
        } else if (actionName.equals(getResources().getString(R.string.string_climbing))) {
            drawId = R.drawable.climbing;
        } else if (actionName.equals(getResources().getString(R.string.string_recent_workout))) {
            drawId = R.drawable.workout;
        } else if (actionName.equals(getResources().getString(R.string.heart_rate_name))) {
            drawId = R.drawable.heart_rate;
        }

        // Null stays the result whenever decodeResource fails or throws.
        Bitmap bitmap = null;
        try {
            Log.d("ActivityDetailDialog", "drawid: " + drawId);
            bitmap = BitmapFactory.decodeResource(this.getResources(), drawId);
        } catch (Exception e) {
            Log.e("ActivityDetailDialog", "get action image error!");
        }
        return bitmap;
    }

    /**
     * Text color for the summary line, chosen by action name; unmatched names, including heart
     * rate, get the gray default. Running and walking share one color.
     */
    private int getActionColor(String actionName) {
        int color = Color.rgb(102, 102, 102);
        if (actionName.equals(getResources().getString(R.string.string_goals_sleep))) {
            color = Color.rgb(203, 112, 241);
        } else if (actionName.equals(getResources().getString(R.string.string_recent_runing))) {
            color = Color.rgb(35, 187, 232);
        } else if (actionName.equals(getResources().getString(R.string.string_recent_walking))) {
            color = Color.rgb(35, 187, 232);
        } else if (actionName.equals(getResources().getString(R.string.string_climbing))) {
            color = Color.rgb(170, 231, 248);
        } else if (actionName.equals(getResources().getString(R.string.string_recent_workout))) {
            color = Color.rgb(248, 151, 26);
        }

        return color;
    }

    /**
     * Turns a second count into display text. Workouts get "HH:MM:SS"; other kinds get rounded-up
     * whole minutes, with hours when there are 60 or more. An empty string gives a single space,
     * and a null argument reaches parseInt and throws.
     */
    private String formatDuration(String duration) {
        String ret = " ";
        long timeMinute = 0;
        long timeHour = 0;
        Log.d("ActivityDetailDialog", "distance: " + duration);
        if (!"".equals(duration)) {
            // The workout format truncates into fields, for example 3725 s gives 3725/3600 = 1
            // hour, (3725/60) % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05".
            if (actionName.equals(getResources().getString(R.string.string_recent_workout))) {
                int time = Integer.parseInt(duration);
                int totalMinutes = time / 60;
                return String.format("%02d:%02d:%02d", time / 3600, totalMinutes % 60, time % 60);
            }
            // Integer division truncates first; for example 90 s gives 1 minute here.
            timeMinute = Integer.parseInt(duration) / 60;
            // Any positive value adds one minute, so 90 s becomes 2 min, and an exact 120 s also
            // becomes 3 min.
            if (Float.valueOf(duration) / 60 > 0) {
                timeMinute++;
            }
            // Hours come from the already-incremented minute count, so 3600 s yields 61 minutes
            // and 1 hour.
            timeHour = timeMinute / 60;
            // Zero seconds stays 0 min for sleep; every other kind shows at least 1 min.
            if (!actionName.equals(getResources().getString(R.string.string_goals_sleep)) && timeMinute == 0) {
                timeMinute = 1;
            }
            ret = Long.toString(timeMinute) + " " + getResources().getString(R.string.smartband_recent_min);
            // For 3600 s the minutes wrap to 61 % 60 = 1, giving "1 hour 1 min".
            if (timeHour > 0) {
                timeMinute = timeMinute % 60;
                ret = Long.toString(timeHour) + " " + getResources().getString(R.string.smartband_recent_hour) + " " +
                        Long.toString(timeMinute) + " " + getResources().getString(R.string.smartband_recent_min);
            }
        }
        return ret;
    }

    /**
     * Writes distance, speed, steps and calories into whichever set of views the caller assigned.
     * Speed is computed only when both distance (label 6) and duration (label 8) are non-empty.
     */
    private void bindMetrics(RecentItemLayout.DataItem item) {

        if (!"".equals(item.getLabel(6))) {
            // Label 6 is parsed as meters and rounded to a whole number before any conversion, so
            // 1499.6 becomes 1500.
            int distance = Math.round(Float.valueOf(item.getLabel(6)));

            String distanceValue = "";
            String distanceUnit = "";

            // Uses the default locale's symbols, so the decimal separator follows the device
            // language.
            DecimalFormat df = new DecimalFormat("0.00");
            if (UnitSystem.british == unitSystem) {
                // Converts meters to feet at 3.28 per meter and rounds half up. For example, 2000
                // m gives 6560 ft.
                float distanceFloat = distance * 3.28f;
                distanceValue = Integer.toString((int) (distanceFloat + 0.5));
                distanceUnit = " " + getResources().getString(R.string.str_foot);
                // Beyond 5280 feet the value switches to miles with two decimals: 6560 / 5280 =
                // 1.2424 shows as 1.24.
                if (distanceFloat > 5280.0f) {
                    distanceFloat = distanceFloat / 5280.0f;
                    Log.d("ActivityDetailDialog", "distanceFloat: " + distanceFloat);
                    distanceValue = df.format(distanceFloat);
                    distanceUnit = " " + getResources().getString(R.string.length_units_mi);
                }
            } else {
                distanceValue = Integer.toString(distance);
                distanceUnit = " " + getResources().getString(R.string.length_units_m);
                // Above 1000 m the value switches to kilometers with two decimals: 1500 m shows as
                // 1.50. Exactly 1000 stays as "1000" meters.
                if (distance > 1000) {
                    float distanceFloat = ((float) distance) / 1000.0f;
                    Log.d("ActivityDetailDialog", "distanceFloat: " + distanceFloat);
                    distanceValue = df.format(distanceFloat);
                    distanceUnit = " " + getResources().getString(R.string.length_units);
                }
            }
            distanceText.setText(distanceValue);
            distanceUnitText.setText(distanceUnit);

            if (!"".equals(item.getLabel(8))) {
                int time = Integer.parseInt(item.getLabel(8));
                Locale locale = LocaleUtil.getDefaultLocale();
                // Uses the app's chosen default locale and rounds half up to one decimal.
                DecimalFormat df1 = new DecimalFormat("0.0", new DecimalFormatSymbols(locale));
                df1.setRoundingMode(RoundingMode.HALF_UP);
                String speedValue = "";
                String speedUnit = "";
                if (UnitSystem.british == unitSystem) {
                    // m/s times 3.6 is km/h, then divided by 1.609 for mph. For example, 1500 m in
                    // 600 s is 9.0 km/h, which is about 5.6 mph.
                    float speedMph = distance * 3.6f / time / 1.609f;

                    // Zero distance over zero time gives NaN in float arithmetic; that case is
                    // shown as 0.0.
                    if (Float.isNaN(speedMph)) {
                        speedMph = 0.0f;
                    }
                    speedValue = df1.format(speedMph);
                    speedUnit = " " + getResources().getString(R.string.string_recent_speed_unit_mph);
                } else {
                    float speedKm = distance * 3.6f / time;
                    if (Float.isNaN(speedKm)) {
                        speedKm = 0.0f;
                    }
                    speedValue = df1.format(speedKm);
                    speedUnit = " " + getResources().getString(R.string.speed_units_km_pre_hour);
                }
                speedText.setText(speedValue);
                speedUnitText.setText(speedUnit);
            }
        }

        // Label 7 is shown as the step count without parsing.
        if (item.getLabel(7) != "") {
            String stepsValue = item.getLabel(7);
            String stepUnit = " " + getResources().getString(R.string.steps);
            stepText.setText(stepsValue);
            stepUnitText.setText(stepUnit);
        }
        // Calories from label 2 are written only when the label is neither null nor empty.
        if (item.getLabel(2) != "") {
            String calValue = item.getLabel(2);
            if (calValue != null && !calValue.equals("")) {
                String calUnit = " " + getResources().getString(R.string.string_unit_calories_Cal);
                calText.setText(calValue);
                calUnitText.setText(calUnit);
            }

        }
    }

    /**
     * Rebuilds lap durations from the workout status rows saved between the entry's start and end.
     * It keeps running totals of paused time and sums the lap durations into a total shown in the
     * laps heading. Rows before the first begin state are ignored, because lastTime is still zero.
     */
    private void bindWorkoutLaps(RecentItemLayout.DataItem item) {
        // Times are in milliseconds, as shown by the divisions by 1000 for seconds and the
        // remainder for hundredths below.
        List<CloudWorkoutData> cloudWorkoutDatas = WorkoutDataOperations.queryWorkoutData(getContentResolver(), item.timeStamp, item.timeEnd);
        if (cloudWorkoutDatas != null && cloudWorkoutDatas.size() > 0) {
            List<String> laps = new ArrayList<String>();
            // lastTime is the start of the current lap, pauseTime the start of an open pause, and
            // totalTime the paused time in the current lap. isStart marks that a lap ended on this
            // row and must be listed.
            long lastTime = 0;
            long pauseTime = 0;
            long totalTime = 0;
            long lapTime = 0;
            long duration = 0;
            boolean isStart = false;
            int lapsNum = 0;
            Logger.debug("ActivityDetailDialog", "cloudWorkoutDatas.size :" + cloudWorkoutDatas.size());
            // Only the first row's watch type is checked; it decides the time format for every
            // lap.
            if (cloudWorkoutDatas.get(0).getWatchType() == 0) {
                isGoWatch = false;
            } else if (cloudWorkoutDatas.get(0).getWatchType() == 2) {
                isGoWatch = true;
            }
            Log.d("ActivityDetailDialog", "watchType:" + (isGoWatch ? "go watch" : "smart band 2"));
            Logger.info("ActivityDetailDialog", "watchType:" + (isGoWatch ? "go watch" : "smart band 2"));
            // Each lap's duration excludes the time spent paused
            for (CloudWorkoutData cwd : cloudWorkoutDatas) {
                // Any begin state, whatever the sport, starts timing afresh and clears pause
                // tracking. lapsNum and lapTime carry on, so a second begin keeps numbering after
                // the earlier laps.
                if (cwd.getStatusEnum() == WorkoutState.WORKOUT_BEGINNING.getCode()
                        || cwd.getStatusEnum() == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()
                        || cwd.getStatusEnum() == WorkoutState.WORKOUT_BEGINNING_WALK.getCode()
                        || cwd.getStatusEnum() == WorkoutState.WORKOUT_BEGINNING_CLIMB.getCode()) {

                    lastTime = cwd.getSaveTime();
                    duration = 0;
                    pauseTime = 0;
                    totalTime = 0;
                    isStart = false;
                } else if (lastTime > 0) {
                    // A suspend starts a pause and records the active time so far as a provisional
                    // duration, but it does not add a lap.
                    if (cwd.getStatusEnum() == WorkoutState.WORKOUT_SUSPEND.getCode()) {
                        pauseTime = cwd.getSaveTime();
                        duration = cwd.getSaveTime() - lastTime - totalTime;

                    } else if (cwd.getStatusEnum() == WorkoutState.WORKOUT_RESUME.getCode()) {
                        // A resume adds the length of the open pause. It is ignored when no pause
                        // is open or the time is not later than the pause start.
                        if (pauseTime > 0 && cwd.getSaveTime() > pauseTime) {
                            totalTime += cwd.getSaveTime() - pauseTime;
                            pauseTime = 0;
                        }
                    } else if (cwd.getStatusEnum() == WorkoutState.WORKOUT_LAP.getCode()) {
                        // A lap ends the current lap at this row's time minus its paused time, and
                        // the next lap starts here. For example, begin at 0, suspend at 60000,
                        // resume at 90000 and lap at 150000 give 150000 - 0 - 30000 = 120000 ms.
                        duration = cwd.getSaveTime() - lastTime - totalTime;
                        lastTime = cwd.getSaveTime();
                        totalTime = 0;
                        pauseTime = 0;
                        isStart = true;
                    } else if (cwd.getStatusEnum() == WorkoutState.WORKOUT_FINISHED.getCode()) {
                        // Finishing while paused first counts the pause up to the finish time, so
                        // the last lap excludes it too.
                        if (pauseTime > 0 && cwd.getSaveTime() > pauseTime) {
                            totalTime += cwd.getSaveTime() - pauseTime;
                            pauseTime = 0;
                        }
                        duration = cwd.getSaveTime() - lastTime - totalTime;
                        isStart = true;
                    }
                }
                Logger.info("ActivityDetailDialog", "CloudWorkoutData:" + lastTime + " " + cwd.getStatusEnum() + " " + cwd.getSaveTime() + " duration=" + duration);
                if (isStart) {
                    // Formats the lap as hours, minutes and seconds. Hundredths (ms % 1000 / 10)
                    // are added only for the watch type that sets isGoWatch: 120000 ms gives "00 :
                    // 02 : 00 . 00" there and "00 : 02 : 00" otherwise.
                    long durationS = duration / 1000;
                    lapTime += duration;
                    lapsNum++;
                    // Each entry is prefixed with its 1-based lap number, such as "1.    00 : 02 :
                    // 00".
                    if (isGoWatch) {
                        String timeStr = String.format("%02d : %02d : %02d . %02d", durationS / 3600, durationS / 60 % 60, durationS % 60, duration % 1000 / 10);
                        laps.add(Integer.toString(lapsNum) + ".    " + timeStr);
                    } else {
                        String timeStr = String.format("%02d : %02d : %02d", durationS / 3600, durationS / 60 % 60, durationS % 60);
                        laps.add(Integer.toString(lapsNum) + ".    " + timeStr);
                    }
                    isStart = false;
                }
            }
            // The heading and list appear only when at least one lap ended; otherwise the layout
            // keeps its defaults.
            if (laps != null && laps.size() > 0) {
                // The total uses the same format as the laps, built from the sum of the listed
                // durations.
                long lapTimeS = lapTime / 1000;
                if (isGoWatch) {
                    String lapTimeStr = String.format("%02d : %02d : %02d . %02d", lapTimeS / 3600, lapTimeS / 60 % 60, lapTimeS % 60, lapTime % 1000 / 10);
                    String labelTime = getResources().getString(R.string.string_timeline_workout_laps, lapsNum) + "  " + lapTimeStr;
                    workOutLapsText.setText(labelTime);
                } else {
                    String lapTimeStr = String.format("%02d : %02d : %02d", lapTimeS / 3600, lapTimeS / 60 % 60, lapTimeS % 60);
                    String labelTime = getResources().getString(R.string.string_timeline_workout_laps, lapsNum) + "  " + lapTimeStr;
                    workOutLapsText.setText(labelTime);
                }

                // The laps view is filled through a plain ArrayAdapter with one text row per lap.
                ArrayAdapter adapter = new ArrayAdapter(this, R.layout.workout_laps_text, laps);
                lapsLayout.setAdapter(adapter);
            }
        }
    }


    /**
     * Formats a minute count as "H hour M min" when it is 60 or more, else "M min". Fractions are
     * rounded by %.0f, and the output keeps the doubled space between the number and the unit.
     */
    private String formatMinutes(double minutes) {
        String ret = "";
        int timeHour = 0;
        // The cast applies before dividing, so 135.7 gives (int) 135.7 / 60 = 2 hours.
        timeHour = (int) minutes / 60;
        if (timeHour > 0) {
            // For 135.7 the remainder is 15.7, which %.0f shows as 16.
            double timeMinute = minutes - (timeHour * 60);
            ret = Long.toString(timeHour) + " " + getResources().getString(R.string.smartband_recent_hour) + " " +
                    String.format("%.0f ", timeMinute) + " " + getResources().getString(R.string.smartband_recent_min);
        } else {
            ret = String.format("%.0f ", minutes) + " " + getResources().getString(R.string.smartband_recent_min);
        }
        return ret;
    }

    /**
     * Loads all heart samples and the summary rows for the entry's window into the workout
     * heart-rate displays. Samples are split into continuous and single-beat lists, and the beat
     * list is charted only when no continuous samples exist. Any exception is printed and leaves
     * the fields with whatever values they had reached.
     */
    private void loadHeartRateSummary(RecentItemLayout.DataItem item) {
        List<CloudUserHealthInfo> cloudUserHealthInfos = null;
        List<CloudUserHealthSummaryInfo> cloudUserHealthSummaryInfos = null;
        List<HeartRatePoint> allHeartRatePoints = null;
        List<HeartRatePoint> continuity_heart = null;
        List<HeartRatePoint> beat_heart = null;
        try {
            // The summary query runs first, but its values are applied only after the detailed
            // samples, and only if samples exist.
            cloudUserHealthSummaryInfos = CloudHealthDao.selectHealthSummaryInfo(getContentResolver(), item.timeStamp, item.timeEnd);
            cloudUserHealthInfos = CloudHealthDao.selectHealthInfo(getContentResolver(), item.timeStamp, item.timeEnd);
            if (cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
                allHeartRatePoints = new ArrayList<HeartRatePoint>();
                continuity_heart = new ArrayList<HeartRatePoint>();
                beat_heart = new ArrayList<HeartRatePoint>();
                int heartRateTotal = 0;
                HeartRatePoint heartRatePoint;
                for (CloudUserHealthInfo cloudUserHealthInfo : cloudUserHealthInfos) {
                    heartRatePoint = new HeartRatePoint(cloudUserHealthInfo.getValue(), cloudUserHealthInfo.getCheckTime());
                    allHeartRatePoints.add(heartRatePoint);
                    // Types other than "heart_continuity" and "heartbeat" still count toward the
                    // overall list, min, max and total, but go into neither split list.
                    if (cloudUserHealthInfo.getType().equalsIgnoreCase("heart_continuity")) {
                        continuity_heart.add(heartRatePoint);
                    } else if (cloudUserHealthInfo.getType().equalsIgnoreCase("heartbeat")) {
                        beat_heart.add(heartRatePoint);
                    }
                    // A zero minimum means unset, so the first sample becomes the minimum.
                    if (minHeartRate == 0) {
                        minHeartRate = cloudUserHealthInfo.getValue();
                    } else {
                        minHeartRate = minHeartRate < cloudUserHealthInfo.getValue() ? minHeartRate : cloudUserHealthInfo.getValue();
                    }
                    maxHeartRate = maxHeartRate > cloudUserHealthInfo.getValue() ? maxHeartRate : cloudUserHealthInfo.getValue();
                    heartRateTotal += cloudUserHealthInfo.getValue();
                }
                int continuity_heart_size = continuity_heart.size();
                int beat_heart_size = beat_heart.size();
                Logger.info("ActivityDetailDialog", "continuity heart size: " + continuity_heart_size);
                Logger.info("ActivityDetailDialog", "beat heart size: " + beat_heart_size);
                Log.d("ActivityDetailDialog", "continuity heart size: " + continuity_heart_size);
                Log.d("ActivityDetailDialog", "beat heart size: " + beat_heart_size);
                // With only single beats, those get the chart and their own min, max and average
                // texts, written before the summary rows can change min and max.
                if (continuity_heart_size == 0 && beat_heart_size > 0) {
                    beatHeartRateLayout.setVisibility(View.VISIBLE);
                    HeartRateAdapter adapter = new HeartRateAdapter(this, beat_heart, R.layout.sport_heartrate);
                    beatHeartRateShowLayout.setAdapter(adapter);
                    beatRateMaxText.setText(Integer.toString(maxHeartRate));
                    beatRateMinText.setText(Integer.toString(minHeartRate));
                    // The total covers every sample but is divided by the beat count.
                    avgHeartRate = heartRateTotal / beat_heart_size;
                    beatRateAvgText.setText(Integer.toString(avgHeartRate));
                } else if (continuity_heart_size > 0) {
                    // Continuous data wins over beats: the x-label view gets every sample,
                    // including beats.
                    workOutHeartRateLayout.setVisibility(View.VISIBLE);
                    heartRateMapXlabels.setData(allHeartRatePoints);
                }
                // Only the first summary row is used. Its min and max replace the computed values,
                // and bindWorkoutHeartRate shows them afterwards.
                if (cloudUserHealthSummaryInfos != null && cloudUserHealthSummaryInfos.size() != 0) {
                    minHeartRate = cloudUserHealthSummaryInfos.get(0).getMinValue();
                    maxHeartRate = cloudUserHealthSummaryInfos.get(0).getMaxValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depends on loadHeartRateSummary running first: the texts show min and max as left after the
     * summary rows, or 0 when no sample was found.
     */
    private void bindWorkoutHeartRate(RecentItemLayout.DataItem item) {
        loadHeartRateSummary(item);
        workOutRateMaxText.setText(Integer.toString(maxHeartRate));
        workOutRateMinText.setText(Integer.toString(minHeartRate));
    }

    /**
     * Lists every heart sample of any type for the entry's window and sets min, max and average.
     * The list here is local, so the heartRatePoints field is not changed.
     */
    private void bindHeartRateList(RecentItemLayout.DataItem item) {
        List<CloudUserHealthInfo> cloudUserHealthInfos = null;
        try {
            cloudUserHealthInfos = CloudHealthDao.selectHealthInfo(getContentResolver(), item.timeStamp, item.timeEnd);
            Logger.debug("ActivityDetailDialog", "cloudUserHealthInfos.size :" + (cloudUserHealthInfos != null ? cloudUserHealthInfos.size() : null));
            if (cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
                // Shadows the field, so the sport and sleep views never see this list.
                List<HeartRatePoint> heartRatePoints = new ArrayList<HeartRatePoint>();
                int heartRateTotal = 0;
                HeartRatePoint heartRatePoint;
                for (CloudUserHealthInfo healthItem : cloudUserHealthInfos) {
                    Log.d("ActivityDetailDialog", "healthItem.getValue(): " + healthItem.getValue() + " healthItem.getCheck_time(): " + healthItem.getCheckTime());
                    heartRatePoint = new HeartRatePoint(healthItem.getValue(), healthItem.getCheckTime());
                    heartRatePoints.add(heartRatePoint);
                    if (minHeartRate == 0) {
                        minHeartRate = healthItem.getValue();
                    } else {
                        minHeartRate = minHeartRate < healthItem.getValue() ? minHeartRate : healthItem.getValue();
                    }
                    maxHeartRate = maxHeartRate > healthItem.getValue() ? maxHeartRate : healthItem.getValue();
                    heartRateTotal += healthItem.getValue();
                }
                // Always true once the loop has run on a non-empty result; the average is the
                // integer mean, e.g. 70, 72, 75 give 217 / 3 = 72.
                if (heartRatePoints.size() > 0) {
                    HeartRateAdapter adapter = new HeartRateAdapter(this, heartRatePoints, R.layout.timeline_heartrate);
                    heartRateList.setAdapter(adapter);
                    avgHeartRate = heartRateTotal / heartRatePoints.size();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects only "heartbeat" samples into the heartRatePoints field and folds their values into
     * min, max and average. The field is replaced only when the query returns rows, so with no
     * rows it keeps its earlier value, null on first use.
     */
    private void loadSportHeartRates(RecentItemLayout.DataItem item) {
        List<CloudUserHealthInfo> cloudUserHealthInfos = null;
        try {
            cloudUserHealthInfos = CloudHealthDao.selectHealthInfo(getContentResolver(), item.timeStamp, item.timeEnd);
            Logger.debug("ActivityDetailDialog", "cloudUserHealthInfos.size :" + (cloudUserHealthInfos != null ? cloudUserHealthInfos.size() : null));
            if (cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
                heartRatePoints = new ArrayList<HeartRatePoint>();
                int heartRateTotal = 0;

                HeartRatePoint heartRatePoint;
                for (CloudUserHealthInfo healthItem : cloudUserHealthInfos) {
                    Log.d("ActivityDetailDialog", "healthItem.getValue(): " + healthItem.getValue() + " healthItem.getCheck_time(): " + healthItem.getCheckTime());

                    // Other sample types are skipped entirely and affect neither the list nor the
                    // statistics.
                    if (healthItem.getType().equalsIgnoreCase("heartbeat")) {

                        heartRatePoint = new HeartRatePoint(healthItem.getValue(), healthItem.getCheckTime());
                        heartRatePoints.add(heartRatePoint);
                        if (minHeartRate == 0) {
                            minHeartRate = healthItem.getValue();
                        } else {
                            minHeartRate = minHeartRate < healthItem.getValue() ? minHeartRate : healthItem.getValue();
                        }
                        maxHeartRate = maxHeartRate > healthItem.getValue() ? maxHeartRate : healthItem.getValue();
                        heartRateTotal += healthItem.getValue();
                    }
                }
                // A zero total means no heartbeat rows matched, so the list is empty and the
                // division is skipped. For example, 80 and 90 give 170 / 2 = 85.
                if (heartRateTotal > 0) {
                    avgHeartRate = heartRateTotal / heartRatePoints.size();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes loadSportHeartRates has already filled heartRatePoints and that sportHeartRateLayout
     * was looked up from the inflated sport view.
     */
    private void bindSportHeartRateAdapter() {

        HeartRateAdapter adapter = new HeartRateAdapter(this, heartRatePoints, R.layout.sport_heartrate);
        sportHeartRateLayout.setAdapter(adapter);
    }

    /**
     * Converts density-independent pixels to pixels; unit 1 is TypedValue.COMPLEX_UNIT_DIP. The
     * result is a float, and callers cast it to int, which truncates.
     */
    public float dpToPx(int dp) {
        if (displayMetrics == null) {
            displayMetrics = this.getResources().getDisplayMetrics();
        }
        return TypedValue.applyDimension(1, dp, displayMetrics);
    }

    /**
     * Fired by a click on the outer layout, registered in onCreate; it closes the screen the same
     * way as the back key.
     */
    @Override
    public void onClick(View v) {
        Log.d("ActivityDetailDialog", "onclick!");
        WifiWatchApp.startMoveActivity(this);
        finish();
    }
}
