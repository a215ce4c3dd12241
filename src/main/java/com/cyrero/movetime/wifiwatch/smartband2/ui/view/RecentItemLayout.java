/*
 * Renders one row of a recent-activity timeline as a custom ViewGroup, and carries the row's data
 * in the nested Parcelable DataItem. A caller gets a row from obtain, which reuses a pooled
 * instance or inflates the recent_item layout, and then calls setItem. setItem finds the inflated
 * children by id, fills their texts and generated bitmaps, and hides whatever the item kind (heart
 * rate, achievement or emotional entry, sleep, other activity) does not use. onMeasure sums the
 * sizes of the children it recognises and derives a center point; onLayout centres the action
 * image there and places the time labels, distance bubble and connector line relative to it.
 * recycle and clearForReuse reset the row and push it onto a static pool capped at 200, and
 * DataItem keeps its own pool of the same size.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements;
import com.cyrero.movetime.wifiwatch.smartband2.activity.MetricType;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudHealthDao;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.health.CloudUserHealthInfo;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.bitmaps.BitmapCache;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Placement is decided entirely by child id. onMeasure and onLayout handle only the ids they test
 * for, so a child added to the recent_item layout needs a branch in both methods to get a proper
 * size and position.
 */
public class RecentItemLayout extends ViewGroup {


    private static final String TAG = RecentItemLayout.class.getSimpleName() + "Tag";
    /**
     * Bound by setItem and set to null by clearForReuse; getTimeStamp, getTimeEnd and
     * formatDuration dereference it, so they need a bound item.
     */
    protected DataItem item;

    private final Context context;
    /**
     * Running totals that onMeasure rebuilds from leftInset and the gaps on every pass, then
     * reports through setMeasuredDimension.
     */
    private int accWidth = 0;
    private int accHeight = 0;
    /**
     * Dimension fields are converted once per instance through dpToPx and truncated to whole
     * pixels, so 12 dp at density 1.5 becomes 18 px. Field initializers run after the ViewGroup
     * constructor, so getResources is already usable here.
     */
    private final int iconGap = (int) dpToPx(12);
    private final int actionSize = (int) dpToPx(32);
    private final int itemGap = (int) dpToPx(10);
    private final int lineWidth = (int) dpToPx(5);
    /**
     * Two dp plus half the action image width. It is both the starting width in onMeasure and the
     * gap between the action image and the title in onLayout; at density 2 it is 4 + 32 = 36 px.
     */
    private final int leftInset = (int) dpToPx(2)+(actionSize/2);
    /**
     * The cast applies before the halving, so this is half of the whole-pixel value: at density 2
     * it is 10 / 2 = 5, and at density 1.5 it is 7 / 2 = 3.
     */
    private final int topGap = (int) dpToPx(5)/2;
    private final int bottomGap = (int) dpToPx(5)/2;
    /**
     * Length of the short gray connector bitmap that setItem puts into action_line.
     */
    private final int lineHeight = (int) dpToPx(20);
    /**
     * Diameter of the distance background circle; half of it is also the downward shift for
     * cross-day rows.
     */
    private final int circleSize = (int) dpToPx(38);
    private final int minBarHeight = (int) dpToPx(105);
    private final int shortBarHeight = (int) dpToPx(63);
    /**
     * With maxBarHeight, this bounds the linear bar height that createActionBitmap uses for
     * activities of 20 to 120 minutes.
     */
    private final int baseBarHeight = (int) dpToPx(90);
    private final int maxBarHeight = (int) dpToPx(136);
    private final int dotSize = (int) dpToPx(21);
    /**
     * Written by onMeasure and read through getCenterPosX/getCenterPosY in onLayout. Only
     * clearForReuse resets them to zero; onMeasure itself does not.
     */
    private int centerX = 0;
    private int centerY = 0;
    /**
     * centerY is always accHeight times this ratio, so the action image sits at the vertical
     * middle of the measured row.
     */
    private final float centerRatio = 0.5f;
    private DisplayMetrics metrics;
    /**
     * Static and shared by all rows: the first instance that calls dpToPx fixes the metrics used
     * for every later conversion.
     */
    private static DisplayMetrics sDisplayMetrics;
    /**
     * Offset from the view's top edge; getShowPos adds getTop(), so the default -1 gives one pixel
     * above the row.
     */
    private int showPos = -1;

    /**
     * Set when a cross-day item with a distance has its distance views shifted down. It adds 30 dp
     * to the measured height, moves the time labels in onLayout, and stops recycle from pooling
     * this view.
     */
    private boolean shiftedDown = false;
    /**
     * Count of "heartbeat" records in the item's time range. countHealthRecords resets and fills
     * it as a side effect, and setItem reads it immediately after that call.
     */
    private int heartRateCount;
    /**
     * Original pixel size of action_name, captured on the first bind and reapplied on every bind,
     * because the single heart-rate branch switches that text to 20 sp.
     */
    private float actionNameTextSize = 0;

    /**
     * Every constructor only keeps the context; the children come from the inflated recent_item
     * layout.
     */
    public RecentItemLayout(Context context) {
        super(context);
        this.context = context;

    }

    public RecentItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;


    }

    public RecentItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setShowPos(int showPos) {
        this.showPos = showPos;
    }

    /**
     * Absolute y within the parent: getTop() plus the stored offset.
     */
    public int getShowPos() {
        return (getTop() + showPos);
    }

    public long getTimeStamp() {
        return item.timeStamp;
    }

    public long getTimeEnd() {
        return item.timeEnd;
    }

    /**
     * Inclusive at both edges, so y equal to getBottom() still counts as inside.
     */
    public boolean isVisibleAt(int y) {
        return (y >= getTop()) && (y <= getBottom());
    }

    /**
     * Binds one DataItem to the children found by id, so the view must contain the recent_item
     * children. The branch is chosen by the action label: heart rate, achievement or emotional
     * pulse, or a regular activity, where sleep gets its own detail rows. Most views are only
     * hidden here, so a reused row depends on setChildNull in clearForReuse to make them visible
     * again first.
     */
    public void setItem(final DataItem dataItem) {
        item = dataItem;
        TextView timestampTextView = (TextView) findViewById(R.id.timestamp_text_view);
        TextView timesendTextView = (TextView) findViewById(R.id.timesend_text_view);

        // An unset system setting (null) or the value "12" selects 12-hour time; any other value,
        // such as "24", selects 24-hour time.
        String flag = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        boolean is12Hour;

        if (flag == null || (flag != null && flag.equals("12"))) {
            is12Hour = true;
        } else {
            is12Hour = false;
        }
        timestampTextView.setText(DateTimeUtil.formatTime(is12Hour, item.timeStamp));
        timesendTextView.setText(DateTimeUtil.formatTime(is12Hour, item.timeEnd));
        ImageView actionImage = (ImageView) findViewById(R.id.action_image);
        // createActionBitmap returns null on any failure, which leaves the image empty.
        actionImage.setImageBitmap(createActionBitmap(item));
        final LinearLayout type_type_layout = (LinearLayout) findViewById(R.id.action_type_layout);
        LinearLayout action_title_layout = (LinearLayout) findViewById(R.id.action_title);
        // The title block is always shown and the type block always hidden, whichever branch runs
        // below.
        action_title_layout.setVisibility(View.VISIBLE);
        type_type_layout.setVisibility(View.GONE);

        // The item travels to the dialog as a Parcelable. writeToParcel writes only the two times
        // and the extras map, so the pool flags and showType do not arrive.
        actionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Medal and emotional-pulse entries open the non-sport dialog, and all other items
                // open ActivityDetailDialog. The test compares against localized resource strings,
                // so the action label must hold that same localized text.
                if (dataItem.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.ahieve_unlock_medal)) ||
                        dataItem.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.emotional_pulse_menu))) {
                    Intent intent = new Intent(context, ActivityNonSportDetailDialog.class);
                    intent.putExtra("item", dataItem);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ActivityDetailDialog.class);
                    intent.putExtra("item", dataItem);
                    context.startActivity(intent);
                }
            }
        });


        final LinearLayout heart_detail_layout = (LinearLayout) findViewById(R.id.heart_detail_layout);
        LinearLayout distance_detail_layout = (LinearLayout) findViewById(R.id.distance_detail_layout);
        LinearLayout step_detail_layout = (LinearLayout) findViewById(R.id.step_detail_layout);
        LinearLayout cal_detail_layout = (LinearLayout) findViewById(R.id.cal_detail_layout);
        LinearLayout action_time_tag_layout = (LinearLayout) findViewById(R.id.action_time_tag_layout);
        LinearLayout action_name_layout = (LinearLayout) findViewById(R.id.action_name_layout);
        RelativeLayout heartRateTitle = (RelativeLayout) findViewById(R.id.heart_rate_title);
        RelativeLayout summaryDistance = (RelativeLayout) findViewById(R.id.distance_layout);
        TextView action_text_view = (TextView) findViewById(R.id.action_text_view);
        TextView action_name = (TextView) findViewById(R.id.action_name);
        // Captured once, before any branch has changed the size, so the restore on the next line
        // always returns to the layout's own size.
        if (actionNameTextSize == 0) {
            actionNameTextSize = action_name.getTextSize();
        }
        action_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionNameTextSize);
        TextView action_time = (TextView) findViewById(R.id.action_time);
        TextView distance_text_view = (TextView) findViewById(R.id.distance_text_view);
        TextView time_detail_view = (TextView) findViewById(R.id.time_detail_view);
        TextView distance_detail_view = (TextView) findViewById(R.id.distance_detail_view);
        TextView step_detail_view = (TextView) findViewById(R.id.step_detail_view);
        TextView action_unit = (TextView) findViewById(R.id.action_unit);
        ImageView action_line = (ImageView) findViewById(R.id.action_line);
        action_line.setImageBitmap(createLineBitmap(lineHeight));
        ImageView time_detail_img = (ImageView) findViewById(R.id.time_detail_img);
        ImageView distance_detail_img = (ImageView) findViewById(R.id.distance_detail_img);
        ImageView step_detail_img = (ImageView) findViewById(R.id.step_detail_img);

        ImageView distance_circle_image = (ImageView) findViewById(R.id.distance_circle_image);
        LinearLayout sportWall = (LinearLayout) findViewById(R.id.action_layout);
        // These params are edited only in the regular-activity branch and applied to sportWall at
        // the end of that branch.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sportWall.getLayoutParams();
        ImageView sport_heart = (ImageView) findViewById(R.id.sport_heart);
        String actionName = item.getLabel(DataItem.ActionsIndex);
        // Heart-rate items reuse other label slots: for a range, max comes from
        // DistanceValueIndex, average from KcalValueIndex and min from Summery.
        if(item.isHealthRate(context)) {
            // A start strictly before the end is treated as a range and shows the max/avg/min
            // title. Equal times are treated as a single reading and show one value.
            if (item.timeStamp < item.timeEnd) {
                heartRateTitle.setVisibility(View.VISIBLE);
                action_name_layout.setVisibility(View.GONE);
                TextView rate_max = (TextView) findViewById(R.id.rate_max);
                TextView rate_min = (TextView) findViewById(R.id.rate_min);
                TextView rate_avg = (TextView) findViewById(R.id.rate_avg);
                TextView rate_unit = (TextView) findViewById(R.id.rate_unit);
                rate_unit.setText(getResources().getString(R.string.string_timeline_heartrate_avg));
                // The average unit is hidden when the average label is null or empty, so an empty
                // average leaves no dangling unit text.
                if (TextUtils.isEmpty(item.getLabel(DataItem.KcalValueIndex))) {
                    rate_unit.setVisibility(View.GONE);
                } else {
                    rate_unit.setVisibility(View.VISIBLE);
                }
                rate_max.setText(item.getLabel(DataItem.DistanceValueIndex));
                rate_avg.setText(item.getLabel(DataItem.KcalValueIndex));
                rate_min.setText(item.getLabel(DataItem.Summery));
            } else {
                // A single reading shows its Summery value in the item colour at 20 sp, followed
                // by the heart-rate unit. The end time and the line are hidden because there is no
                // second time to show.
                if (item.getLabel(DataItem.Summery) != "") {
                    action_name.setTextColor(item.getDotColor());
                    action_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    action_name.setText(item.getLabel(DataItem.Summery));
                    action_unit.setText(getResources().getString(R.string.heart_rate_unit));
                    action_unit.setVisibility(View.VISIBLE);
                } else {
                    action_name.setText(item.getLabel(DataItem.Summery));
                    action_unit.setVisibility(View.GONE);
                }
                action_line.setVisibility(View.GONE);
                timesendTextView.setVisibility(View.GONE);
                heartRateTitle.setVisibility(View.GONE);
                action_name_layout.setVisibility(View.VISIBLE);
            }
            // The duration text and the distance bubble are hidden for both heart-rate cases.
            action_time.setVisibility(View.GONE);
            summaryDistance.setVisibility(View.GONE);
        } else {
            if (actionName.equals(getResources().getString(R.string.ahieve_unlock_medal)) ||
                    actionName.equals(getResources().getString(R.string.emotional_pulse_menu))) {
                if (actionName.equals(getResources().getString(R.string.ahieve_unlock_medal))) {
                    // For medals the Summery label holds the achievement code, and
                    // getAchievementValue turns it into the string resource for the displayed
                    // name.
                    String nameStringKey = item.getLabel(DataItem.Summery);
                    action_name.setText(getResources().getString(getAchievementValue(nameStringKey)));
                    String nameString = getResources().getString(getAchievementValue(nameStringKey));
                    if (nameString == null) {
                        nameString = " ";
                    }
                    TextPaint paint = action_name.getPaint();
                    float txtLength = paint.measureText(nameString);
                    // Width available to the name: half the screen minus the action image and the
                    // inset. For example, 540 - 64 - 36 = 440 px on a 1080 px screen at density 2.
                    int maxWidth =  getResources().getDisplayMetrics().widthPixels / 2 - actionSize - leftInset;
                    // Only one break is ever inserted. If no prefix before a space fits, the text
                    // stays on one line.
                    if (txtLength >= maxWidth) {
                        // break the text at the last space that still fits in the available width
                        char[] chs = nameString.trim().toCharArray();
                        // Scans spaces from the end, so the break lands at the last space whose
                        // prefix is narrower than maxWidth. For example, with "Early Bird
                        // Champion" at 500 px, the prefix "Early Bird" at 300 px fits, so the text
                        // becomes "Early Bird\nChampion".
                        for (int i = chs.length - 1; i >= 0; i--) {
                            if (chs[i] == ' ') {

                                float ntxt = paint.measureText(nameString.substring(0, i));
                                Log.d(TAG, "------leave text width: " + ntxt + "; limit width:" + maxWidth);
                                if (ntxt >= maxWidth) {
                                    continue;
                                }
                                Log.d(TAG, "---------black location at: " + i);
                                chs[i] = '\n';
                                action_name.setText(String.valueOf(chs));

                                break;
                            }
                        }
                    }
                } else {

                    // Emotional-pulse entries show the Summery label directly and go through the
                    // same single-break wrapping.
                    action_name.setText(item.getLabel(DataItem.Summery));

                    String nameString = item.getLabel(DataItem.Summery);
                    // The space substitute is used only for measuring; setText above has already
                    // received the raw label.
                    if (nameString == null) {
                        nameString = " ";
                    }
                    TextPaint paint = action_name.getPaint();
                    float txtLength = paint.measureText(nameString);
                    int maxWidth =  getResources().getDisplayMetrics().widthPixels / 2- actionSize - leftInset;

                    if (txtLength >= maxWidth) {
                        char[] chs = nameString.trim().toCharArray();
                        for (int i = chs.length - 1; i >= 0; i--) {
                            if (chs[i] == ' ') {

                                float ntxt = paint.measureText(nameString.substring(0, i));
                                Log.d(TAG, "------leave text width: " + ntxt + "; limit width:" + maxWidth);
                                if (ntxt >= maxWidth) {
                                    continue;
                                }
                                Log.d(TAG, "---------black location at: " + i);
                                chs[i] = '\n';
                                action_name.setText(String.valueOf(chs));

                                break;
                            }
                        }
                    }

                }
                // Achievement and emotional rows show only the coloured name: the times, duration,
                // distance, line and heart title are all hidden.
                action_name.setTextColor(item.getDotColor());
                timestampTextView.setVisibility(View.GONE);
                timesendTextView.setVisibility(View.GONE);
                action_time.setVisibility(View.GONE);
                summaryDistance.setVisibility(View.GONE);
                action_line.setVisibility(View.GONE);
                heartRateTitle.setVisibility(View.GONE);
                action_name_layout.setVisibility(View.VISIBLE);
            } else {
                heartRateTitle.setVisibility(View.GONE);
                action_name_layout.setVisibility(View.VISIBLE);
                // Returns the total number of health records in the item's range and, as a side
                // effect, sets heartRateCount to the number of heartbeat records among them.
                int count = countHealthRecords(item.timeStamp, item.timeEnd);

                // For workouts, records other than heartbeats (count above heartRateCount) select
                // the three-heart icon. Otherwise more than one record selects two hearts, and
                // exactly one keeps the small heart; for example, 3 records with 2 heartbeats give
                // heart_3_little. For other activities, two or more heartbeats select two hearts,
                // none hides the icon, and exactly one keeps the small heart.
                if (count > 0) {
                    sport_heart.setVisibility(View.VISIBLE);
                    sport_heart.setImageResource(R.drawable.heart_small);
                    if(actionName.equals(getResources().getString(R.string.string_recent_workout))) {
                        if (count > heartRateCount) {
                            sport_heart.setImageResource(R.drawable.heart_3_little);
                        } else if (count > 1) {
                            sport_heart.setImageResource(R.drawable.heart_2_little);
                        }
                    } else {
                        if (heartRateCount > 1) {
                            sport_heart.setImageResource(R.drawable.heart_2_little);
                        } else if (heartRateCount < 1) {
                            sport_heart.setVisibility(View.GONE);
                        }
                    }
                } else {
                    sport_heart.setVisibility(View.GONE);
                }

                // For sleep, formatDuration returns a single space; the sleep branch writes its
                // own total into action_time.
                String durationText = formatDuration(item.getLabel(DataItem.DurationValueIndex));
                action_name.setTextColor(item.getDotColor());
                action_text_view.setTextColor(item.getDotColor());
                action_text_view.setText(item.getLabel(DataItem.ActionsIndex));
                action_name.setText(item.getLabel(DataItem.ActionsIndex));
                action_time.setText(durationText);
                UserPreferences pre = UserPreferences.getInstance(context);
                UnitSystem unit = pre.getUnitSystem();
                Paint mPaint = new Paint();

                // The font of the detail rows defines one text row height, which sizes sportWall
                // below.
                mPaint.setTextSize(time_detail_view.getTextSize());

                Paint.FontMetrics fm = mPaint.getFontMetrics();
                metrics = new DisplayMetrics();
                metrics = context.getApplicationContext().getResources().getDisplayMetrics();
                // One row is the ceiling of descent minus top plus 4 dp. For example, 30 px of
                // font at density 2 gives 38 px, so a sleep wall is 114 px and other walls are 190
                // px, or 152 px without heart rate.
                float textHeight = (float) Math.ceil(fm.descent - fm.top) + ((metrics.density) * 4);
                Log.d("TAG", "textHeight = " + textHeight + "metric.density = " + metrics.density);
                // An item whose start and end fall on different days gets a date tag above it,
                // reading today, yesterday or a formatted start date.
                if (!DateTimeUtil.isSameDay(item.timeEnd, item.timeStamp)) {
                    action_time_tag_layout.setVisibility(View.VISIBLE);
                    TextView action_date_text_view = (TextView) findViewById(R.id.action_date_text_view);
                    ImageView action_time_tag_line = (ImageView) findViewById(R.id.action_time_tag_line);
                    String reportDate = DateTimeUtil.formatDateSimple(context, item.timeStamp);
                    String formatDate = DateTimeUtil.formatIsoDate(item.timeStamp);
                    String todayDate = DateTimeUtil.formatIsoDate(System.currentTimeMillis());
                    // Yesterday is now minus 86,400,000 ms, compared as ISO date strings, so a
                    // start dated one calendar day before today reads "yesterday".
                    String yesterdayDate = DateTimeUtil.formatIsoDate(System.currentTimeMillis() - (1000 * 60 * 60 * 24));
                    WindowManager wm = (WindowManager) this.getContext()
                            .getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    // The tag's separator line spans the full display width.
                    action_time_tag_line.setImageBitmap(createLineBitmap(dm.widthPixels));
                    if (formatDate.equals(todayDate)) {
                        action_date_text_view.setText(getContext().getString(R.string.today));
                    } else if (formatDate.equals(yesterdayDate)) {
                        action_date_text_view.setText(getContext().getString(R.string.yesterday));
                    } else {
                        action_date_text_view.setText(reportDate);
                    }
                }

                if (actionName.equals(getResources().getString(R.string.string_goals_sleep))) {
                    // These labels must hold integer seconds, because Integer.valueOf throws on
                    // empty or non-numeric text and nothing here catches it. Dividing by 60.0
                    // gives minutes, and awakeMinutes is divided by 60 in the same way.
                    double totalSleep = Integer.valueOf(item.getLabel(DataItem.DurationValueIndex)) / 60.0;
                    double lightSleep = Integer.valueOf(item.getLabel(DataItem.DistanceValueIndex)) / 60.0;
                    double deepSleep = Integer.valueOf(item.getLabel(DataItem.StepValueIndex)) / 60.0;
                    int awakeMinutes = Integer.valueOf(item.getLabel(DataItem.Summery));
                    totalSleep = NumberUtil.roundTo(totalSleep, 0);
                    lightSleep = NumberUtil.roundTo(lightSleep, 0);
                    deepSleep = NumberUtil.roundTo(deepSleep, 0);

                    double awakeSleep = NumberUtil.roundTo(awakeMinutes / 60.0, 0);
                    // keep light + deep equal to the rounded total
                    if (totalSleep != (lightSleep + deepSleep)) {
                        if (lightSleep >= deepSleep) {
                            deepSleep = totalSleep - lightSleep;
                        } else {
                            lightSleep = totalSleep - deepSleep;
                        }
                    }
                    durationText = formatDuration(item.getLabel(DataItem.DurationValueIndex));
                    timesendTextView.setVisibility(View.VISIBLE);
                    // In sleep mode the three detail rows are reused: the time row shows light
                    // sleep, the distance row deep sleep and the step row awake time, each with a
                    // sleep icon.
                    action_time.setText(formatMinutes(totalSleep));
                    time_detail_img.setImageResource(R.drawable.icon_108_31);
                    distance_detail_img.setImageResource(R.drawable.icon_110);
                    step_detail_img.setImageResource(R.drawable.icon_108);
                    time_detail_view.setText(formatMinutes(lightSleep));
                    distance_detail_view.setText(formatMinutes(deepSleep));
                    step_detail_view.setText(formatMinutes(awakeSleep));

                    summaryDistance.setVisibility(View.GONE);
                    action_line.setVisibility(View.GONE);
                    // Sleep shows three text rows, so the wall is three row heights tall.
                    params.height = ((int) (textHeight)) * 3;
                } else {
                    time_detail_img.setImageResource(R.drawable.recent_time);
                    distance_detail_img.setImageResource(R.drawable.recent_distance_image);
                    step_detail_img.setImageResource(R.drawable.recent_step);
                    action_text_view.setTextColor(item.getDotColor());
                    action_name.setTextColor(item.getDotColor());

                    time_detail_view.setText(durationText);
                    // Five row heights by default, reduced by one row further down when the item
                    // has no heart-rate data.
                    params.height = ((int) (textHeight)) * 5;
                    if (!TextUtils.isEmpty(item.getLabel(DataItem.DistanceValueIndex))) {
                        // The distance label is rounded to whole metres before any conversion; a
                        // non-numeric label throws from Float.valueOf.
                        int distanceValue = Math.round(Float.valueOf(item.getLabel(DataItem.DistanceValueIndex)));
                        DecimalFormat df = new DecimalFormat("0.00");
                        String distanceText;
                        if (UnitSystem.british == unit) {
                            int distanceInt;
                            // Feet use a factor of 3.28, rounded half up by adding 0.5 and
                            // truncating: 100 m gives 328 ft.
                            float distanceFloat = distanceValue * 3.28f;
                            distanceInt = (int) (distanceFloat + 0.5);
                            distanceText = Integer.toString(distanceInt) + " " + getResources().getString(R.string.str_foot);
                            // The second assignment wins, so the value and unit always appear on
                            // two lines inside the circle.
                            distanceText = Integer.toString(distanceInt) + "\n" + getResources().getString(R.string.str_foot);
                            // Above 5280 ft the value switches to miles with two decimals: 2000 m
                            // gives 6560 ft, and 6560 / 5280 gives "1.24".
                            if (distanceFloat > 5280) {
                                distanceFloat = distanceFloat / 5280;
                                Log.d(TAG, "distanceFloat: " + distanceFloat);
                                String distanceMile = df.format(distanceFloat);
                                distanceText = distanceMile + " " + getResources().getString(R.string.length_units_mi);
                                distanceText = distanceMile + "\n" + getResources().getString(R.string.length_units_mi);
                            }
                        } else {
                            distanceText = Integer.toString(distanceValue) + " " + getResources().getString(R.string.length_units_m);
                            distanceText = Integer.toString(distanceValue) + "\n" + getResources().getString(R.string.length_units_m);
                            // Strictly above 1000 m switches to km with two decimals, so 2500
                            // becomes "2.50" while exactly 1000 stays "1000" in metres.
                            if (distanceValue > 1000) {
                                float distanceFloat = ((float) (distanceValue)) / 1000;
                                Log.d(TAG, "distanceFloat: " + distanceFloat);
                                String distanceKM = df.format(distanceFloat);
                                distanceText = distanceKM + " " + getResources().getString(R.string.length_units);
                                distanceText = distanceKM + "\n" + getResources().getString(R.string.length_units);
                            }
                        }

                        // Speed needs the duration label (seconds). Without it, the speed row is
                        // hidden.
                        if (!"".equals(item.getLabel(DataItem.DurationValueIndex))) {
                            int duration = (Integer.valueOf(item.getLabel(DataItem.DurationValueIndex)));
                            String speedKilometer = "";
                            String speedMile = "";
                            DecimalFormat decimalFormat = new DecimalFormat("0.0");
                            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                            if (UnitSystem.british == unit) {
                                // Metres times 3.6 divided by seconds gives km/h, and dividing by
                                // 1.609 gives mph. For example, 5000 m in 1800 s gives 10.0 km/h,
                                // or 6.2 mph with HALF_UP to one decimal.
                                float distanceFloat = distanceValue * 3.6f / duration;
                                float speedFloat = distanceFloat / 1.609f;
                                speedMile = decimalFormat.format(speedFloat) + " " + getResources().getString(R.string.string_recent_speed_unit_mph);
                                distance_detail_view.setText(speedMile);
                            } else {
                                float distanceFloat = distanceValue * 3.6f / duration;
                                speedKilometer = decimalFormat.format(distanceFloat) + " " + getResources().getString(R.string.speed_units_km_pre_hour);
                                distance_detail_view.setText(speedKilometer);
                            }
                        } else {
                            distance_detail_layout.setVisibility(View.GONE);
                        }
                        distance_circle_image.setImageDrawable(createCircleDrawable(item));
                        distance_text_view.setText(distanceText);
                        // Cross-day rows move the distance bubble and the line down by half a
                        // circle to clear the date tag. shiftedDown makes onMeasure add height and
                        // onLayout move the time labels, and requestLayout triggers that new pass.
                        if (!DateTimeUtil.isSameDay(item.timeEnd, item.timeStamp)) {
                            summaryDistance.setTranslationY(circleSize / 2);
                            action_line.setTranslationY(circleSize / 2);
                            shiftedDown = true;
                            requestLayout();
                        }
                    } else {
                        // Without a distance there is no bubble to connect, so the line and the
                        // speed row are both hidden.
                        action_line.setVisibility(View.GONE);
                        distance_detail_layout.setVisibility(View.GONE);
                    }
                    if (item.getLabel(DataItem.StepValueIndex) != "") {
                        step_detail_view.setText(item.getLabel(DataItem.StepValueIndex)
                                + " " + getResources().getString(R.string.steps));
                    } else {
                        step_detail_layout.setVisibility(View.GONE);
                    }

                    // The minimum heart-rate label is the value shown in the heart row.
                    if (item.hasHeartRateData()) {
                        Log.d(TAG, "item.hasHeartRates():" + item.getLabel(DataItem.HealthRateMinValueIndex));
                        heart_detail_layout.setVisibility(View.VISIBLE);
                        TextView heartRateTextView = (TextView) heart_detail_layout.findViewById(R.id.heart_text_view);
                        heartRateTextView.setText(item.getLabel(DataItem.HealthRateMinValueIndex));
                    } else {
                        heart_detail_layout.setVisibility(View.GONE);

                        // Removes the heart row's height from the wall so no empty space is left
                        // where that row would be.
                        params.height = (int) (params.height - textHeight);

                    }
                }


                TextView kcal_text_view = (TextView) findViewById(R.id.kcal_text_view);
                String kcalValue = item.getLabel(DataItem.KcalValueIndex);
                if (kcalValue != null && !kcalValue.equals("")) {
                    // The calorie unit is appended with no separating space.
                    kcal_text_view.setText(kcalValue + getResources().getString(R.string.string_unit_calories_Cal));
                } else {
                    cal_detail_layout.setVisibility(View.GONE);
                }
                // Applies the row-based height computed above; only the regular-activity branch
                // reaches this line.
                sportWall.setLayoutParams(params);
            }
        }
    }

    /**
     * Queries health records between the two times through CloudHealthDao and returns how many
     * there are. Any exception is logged and the count reached so far is returned. Because count
     * is set before the loop, a failure inside the loop still returns the full size but leaves
     * heartRateCount partly counted.
     */
    private int countHealthRecords(long timeStamp, long timeEnd) {
        int count = 0;
        heartRateCount=0;
        try {
            List<CloudUserHealthInfo> cloudUserHealthInfos = CloudHealthDao
                    .selectHealthInfo(context.getContentResolver(), timeStamp, timeEnd);
            Logger.debug(TAG, "cloudUserHealthInfos.size :" + (cloudUserHealthInfos != null ? cloudUserHealthInfos.size() : null));
            if (cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
                count = cloudUserHealthInfos.size();
                for (CloudUserHealthInfo c : cloudUserHealthInfos) {
                    Log.d(TAG, "c.getType(): " + c.getType());
                    // The type match ignores case, so "HeartBeat" counts as well.
                    if (c.getType().equalsIgnoreCase("heartbeat")) {
                        heartRateCount++;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception:" + e);
        }
        return count;
    }

    /**
     * Linear search over the Achievement values for a matching code text; the result is 0 when no
     * code matches.
     */
    private int getAchievementValue(String nameStringKey) {
        Achievements.Achievement[] stateValues = Achievements.Achievement.values();
        int nameString = 0;
        for (Achievements.Achievement v : stateValues) {
            if (v.getCodeText().equals(nameStringKey)) {
                nameString = v.getNameRes();
                break;
            }
        }
        return nameString;
    }

    /**
     * Returns 0 while no item is bound, for example after clearForReuse.
     */
    public int getShowType() {
        return item != null ? item.getShowType() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width starts at leftInset and height at the two gaps; a shifted row reserves 30 dp more
        // height for the moved distance bubble.
        accWidth = leftInset;
        accHeight = topGap + bottomGap;
        if (shiftedDown) {
            accHeight = topGap + bottomGap + (int) dpToPx(30);
        }
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Every child is measured UNSPECIFIED, so it reports its natural size whatever mode the
        // parent passes.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

        final int count = getChildCount();
        if (count == 0) {
            super.onMeasure(childWidthSpec, childHeightSpec);
            return;
        }

        // The totals depend on child order, because some branches assign values and others add to
        // them.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            final int childId = child.getId();
            // The start-time label adds its width plus itemGap to both the width and centerX, and
            // stacks its height.
            if (childId == R.id.timestamp_text_view) {

                // This test is false only after action_time_tag_layout has set accWidth to the
                // spec value, so later children stop adding width.
                if (accWidth != widthMeasureSpec) {
                    accWidth += child.getMeasuredWidth() + itemGap;
                    centerX += child.getMeasuredWidth() + itemGap;
                }
                accHeight += child.getMeasuredHeight();
            } else if (childId == R.id.action_image) {
                accHeight += child.getMeasuredHeight();
                // centerX is replaced by half the image width, discarding anything earlier
                // children added. Children after it, such as the distance bubble and the line,
                // still add to it.
                if (accWidth != widthMeasureSpec) {
                    accWidth += child.getMeasuredWidth();
                    centerX = child.getMeasuredWidth() / 2;
                }
            } else if (childId == R.id.action_title) {
                // The title replaces the running height, plus both gaps, only when it is taller
                // than everything accumulated so far.
                if (accHeight < child.getMeasuredHeight()) {
                    accHeight = child.getMeasuredHeight() + this.topGap + this.bottomGap;
                }
                if (accWidth != widthMeasureSpec) {
                    accWidth += child.getMeasuredWidth();
                }
            } else if (childId == R.id.distance_layout) {
                if (accWidth != widthMeasureSpec) {
                    accWidth += child.getMeasuredWidth();
                    centerX += child.getMeasuredWidth();
                }
            } else if (childId == R.id.action_line) {
                if (accWidth != widthMeasureSpec) {
                    accWidth += lineWidth;
                    centerX += lineWidth;
                }
            } else if (childId == R.id.action_type_layout) {
                if (accHeight < child.getMeasuredHeight()) {
                    accHeight = child.getMeasuredHeight() + this.topGap + this.bottomGap;
                }
                if (accWidth != widthMeasureSpec) {
                    accWidth += child.getMeasuredWidth();
                }
            } else if (childId == R.id.action_time_tag_layout) {
                // The date tag sets the width to the spec value and puts centerX at half of it.
                accWidth = widthMeasureSpec;
                centerX = widthMeasureSpec / 2;
            }
        }
        // For example, an accumulated height of 200 px puts the center at y = 100.
        centerY = (int) (accHeight * centerRatio);
        // resolveSize keeps the desired size under UNSPECIFIED, caps it under AT_MOST and uses the
        // spec size under EXACTLY.
        setMeasuredDimension(
                resolveSize(accWidth, widthMeasureSpec),
                resolveSize(accHeight, heightMeasureSpec));
    }

    public int getCenterPosY() {
        return centerY;
    }

    public int getCenterPosX() {
        return centerX;
    }

    /**
     * Children are placed in order, and several use edges recorded by earlier children. The start
     * and end time labels need action_image placed first, and the distance bubble needs
     * action_line placed first; before that they read zeros.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();
        if (count == 0) {
            return;
        }
        int accBottom = 0;
        int actionRectTop = 0;
        int actionRectRight = 0;
        int actionRectLeft = 0;
        int lineSpan = 0;
        int outerWidth = 0;
        int childL = 0;
        int childT = 0;


        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            final int childW = child.getMeasuredWidth();
            final int childH = child.getMeasuredHeight();
            final int childId = child.getId();
            // The start time is centred on the image's bottom edge, right-aligned itemGap to the
            // left of the image. A shifted row raises it by 4 dp. Its width is recorded so the
            // line can reach it.
            if (childId == R.id.timestamp_text_view) {
                childT = accBottom - child.getMeasuredHeight() / 2;
                if (shiftedDown) {
                    childT = accBottom - child.getMeasuredHeight() / 2 - (int) dpToPx(4);
                }
                childL = actionRectLeft - itemGap - child.getMeasuredWidth();
                outerWidth = child.getMeasuredWidth();
            } else if (childId == R.id.timesend_text_view) {
                // The end time is centred on the image's top edge; in a shifted row it sits
                // entirely above that edge.
                childT = actionRectTop - child.getMeasuredHeight() / 2;
                if (shiftedDown) {
                    childT = actionRectTop - child.getMeasuredHeight();
                }
                childL = actionRectLeft - itemGap - child.getMeasuredWidth();
            } else if (childId == R.id.action_image) {
                // The image is centred on the measured center point, and its left, right, top and
                // bottom edges are recorded for the children that follow.
                childT = getCenterPosY() - child.getMeasuredHeight() / 2;
                childL = getCenterPosX() - child.getMeasuredWidth() / 2;
                actionRectRight = getCenterPosX() + child.getMeasuredWidth() / 2;
                accBottom = getCenterPosY() + child.getMeasuredHeight() / 2;
                actionRectTop = getCenterPosY() - child.getMeasuredHeight() / 2;
                actionRectLeft = childL;
            } else if (childId == R.id.action_title) {
                childT = getCenterPosY() - child.getMeasuredHeight() / 2;
                childL = actionRectRight + leftInset;
            } else if (childId == R.id.distance_layout) {
                childT = getCenterPosY() - child.getMeasuredHeight() / 2;
                // The bubble sits just left of the line's start, so lineSpan must already be set
                // by action_line.
                childL = actionRectLeft - lineSpan - child.getMeasuredWidth();
            } else if (childId == R.id.action_line) {
                childT = getCenterPosY() - child.getMeasuredHeight() / 2;
                // the line spans from the time label column to the action image
                int lineOffset = itemGap + outerWidth;
                lineSpan = lineWidth + lineOffset;
                childL = actionRectLeft - lineSpan;
            } else if (childId == R.id.action_type_layout) {
                childT = bottomGap;
                childL = actionRectRight + leftInset;
            } else if (childId == R.id.action_time_tag_layout) {
                // The date tag's bottom edge sits on the center line, starting at the left border.
                childT = getCenterPosY() - child.getMeasuredHeight();
                childL = 0;
            }

            // The line is laid out lineSpan wide rather than at its measured width, so it
            // stretches from the time label column to the image.
            if (child.getId() == R.id.action_line) {
                child.layout(childL, childT, childL + lineSpan, childT + childH);
            } else {
                child.layout(childL, childT, childL + childW, childT + childH);
            }

            // Only children matched by no id branch keep this value, so such a child is stacked
            // below the previous one at the same left edge.
            childT += childH + topGap;


        }
    }


    /**
     * Converts dp to pixels with the shared static metrics; for example, 12 dp at density 2
     * returns 24.0.
     */
    public float dpToPx(int dp) {

        if (sDisplayMetrics == null) {
            sDisplayMetrics = getResources().getDisplayMetrics();
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, sDisplayMetrics);
    }

    /**
     * Builds the timeline marker for an item. Heart rate uses a heart icon, a medal uses its small
     * image, and an activity uses a coloured circle or a rounded bar whose height grows with the
     * duration. Any exception is logged and null is returned.
     */
    public Bitmap createActionBitmap(DataItem item) {
        int width = actionSize;
        int height = actionSize;

        try {
            if(item.isHealthRate(context)) {
                // A heart-rate range uses the fixed heart resource, and a single reading uses the
                // icon cached under its action label, both scaled to 30 by 27 dp.
                if (item.timeStamp < item.timeEnd) {
                    return scaleBitmap(BitmapCache.loadResourceBitmap(R.drawable.recent_heart_2), (int) dpToPx(30), (int) dpToPx(27));
                } else {
                    return scaleBitmap(item.getActionBitmap(), (int) dpToPx(30), (int) dpToPx(27));
                }
            } else if (item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.ahieve_unlock_medal))) {
                // An unknown medal code makes loadAchievementBitmap return null; scaleBitmap then
                // throws, and the catch below returns null.
                return scaleBitmap(loadAchievementBitmap(item.getLabel(DataItem.Summery)), (int) dpToPx(40), (int) dpToPx(40));
            } else {
                // Integer minutes from a duration label in seconds: 4500 s gives 75.
                int duration = (Integer.valueOf(item.getLabel(DataItem.DurationValueIndex))) / 60;
                Log.d(TAG, "timeduration: " + duration);
                // Under 20 minutes the marker is a circle the size of the action image instead of
                // a bar.
                boolean isRound = duration < 20;
                Bitmap iconBitmap = item.getActionIcon(context);
                if (isRound) {
                    int barHeight = height;
                    // The last argument passed to getShapeBitmap combines the label hash with an
                    // offset that differs per shape (+1 circle, +2 tall bar, +3 or +4 medium bar).
                    Bitmap bitmap = BitmapCache.getShapeBitmap(iconBitmap, width, barHeight, item.getLabel(DataItem.ActionsIndex).hashCode() + 1);

                    float roundPx = barHeight;
                    float roundPy = width;
                    RectF rect = new RectF(0f, 0f, roundPy, roundPx);

                    Canvas canvas = new Canvas(bitmap);

                    Paint porterDuffPaint = new Paint();
                    porterDuffPaint.setColor(item.getDotColor());
                    porterDuffPaint.setStyle(Paint.Style.FILL);
                    porterDuffPaint.setAntiAlias(true);
                    canvas.drawCircle(width / 2, barHeight / 2, barHeight / 2, porterDuffPaint);
                    canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, (barHeight - iconBitmap.getHeight()) / 2, porterDuffPaint);
                    canvas.save();
                    canvas.restore();

                    return bitmap;
                } else if (duration > 120) {
                    int barHeight = maxBarHeight;
                    Bitmap bitmap = BitmapCache.getShapeBitmap(iconBitmap, width, barHeight, item.getLabel(DataItem.ActionsIndex).hashCode() + 2);

                    float roundPx = barHeight;
                    float roundPy = width;
                    RectF rect = new RectF(0f, 0f, roundPy, roundPx);

                    Canvas canvas = new Canvas(bitmap);

                    Paint porterDuffPaint = new Paint();
                    porterDuffPaint.setColor(item.getDotColor());
                    // getDotColor returns 0 (transparent) for a missing or unparsable colour, so
                    // tall bars fall back to green.
                    if(item.getDotColor() == 0){
                        porterDuffPaint.setColor(Color.GREEN);
                    }
                    porterDuffPaint.setStyle(Paint.Style.FILL);
                    porterDuffPaint.setAntiAlias(true);
                    canvas.drawRoundRect(rect, (int) dpToPx(30), (int) dpToPx(25), porterDuffPaint);
                    Paint paint = new Paint();

                    // Sleep that crosses midnight gets a white diagonal across the bar, from lower
                    // left to upper right over a 20 dp rise. The icon also moves to 15 dp from the
                    // top so the line does not cover it.
                    if (item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.string_goals_sleep)) && !DateTimeUtil.isSameDay(item.timeEnd, item.timeStamp)) {
                        paint.setColor(Color.WHITE);
                        paint.setStrokeWidth(8);
                        canvas.drawLine((int) dpToPx(-1), barHeight / 2 + (int) dpToPx(10), width + 1, barHeight / 2 - (int) dpToPx(10), paint);
                        canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, (int) dpToPx(15), paint);
                    } else {
                        canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, (barHeight - iconBitmap.getHeight()) / 2, paint);
                    }
                    canvas.save();
                    canvas.restore();


                    return bitmap;

                } else {
                    // Linear interpolation from baseBarHeight at 20 minutes to maxBarHeight at
                    // 120; in dp-equivalent terms, 70 minutes gives 90 + 46 * 50 / 100 = 113.
                    int barHeight = baseBarHeight + (maxBarHeight - baseBarHeight) * (duration - 20) / 100;
                    // A same-day bar and a cross-day bar get different values here, because the
                    // cross-day one also has the diagonal drawn on it.
                    int szHash = DateTimeUtil.isSameDay(item.timeEnd, item.timeStamp) ? 3 : 4;
                    Bitmap bitmap = BitmapCache.getShapeBitmap(RecentItemLayout.class, width, barHeight, szHash + item.getLabel(DataItem.ActionsIndex).hashCode());

                    float roundPx = barHeight;
                    float roundPy = width;
                    RectF rect = new RectF(0f, 0f, roundPy, roundPx);

                    Canvas canvas = new Canvas(bitmap);
                    Paint porterDuffPaint = new Paint();
                    porterDuffPaint.setColor(item.getDotColor());

                    porterDuffPaint.setStyle(Paint.Style.FILL);
                    porterDuffPaint.setAntiAlias(true);
                    canvas.drawRoundRect(rect, (int) dpToPx(30), (int) dpToPx(25), porterDuffPaint);


                    if (item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.string_goals_sleep)) && !DateTimeUtil.isSameDay(item.timeEnd, item.timeStamp)) {
                        porterDuffPaint.setColor(Color.WHITE);
                        porterDuffPaint.setStrokeWidth(8f);
                        canvas.drawLine((int) dpToPx(-1), barHeight / 2 + (int) dpToPx(10), width + 1, barHeight / 2 - (int) dpToPx(10), porterDuffPaint);
                        canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, (int) dpToPx(15), porterDuffPaint);
                    } else {
                        canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, (barHeight - iconBitmap.getHeight()) / 2, porterDuffPaint);
                    }
                    canvas.save();
                    canvas.restore();

                    return bitmap;
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "get line action bitmap error!" + e);
        }
        return null;
    }

    /**
     * Returns the small image of the achievement whose code text matches, or null when no code
     * matches.
     */
    private Bitmap loadAchievementBitmap(String nameStringKey) {
        Achievements.Achievement[] stateValues = Achievements.Achievement.values();
        for (Achievements.Achievement v : stateValues) {
            if (v.getCodeText().equals(nameStringKey)) {
                return BitmapCache.loadResourceBitmap(v.getSmallImageRes());
            }
        }
        return null;
    }

    /**
     * Draws a gray horizontal line along the top row of a len by 2 dp bitmap; it is used both for
     * the short connector and for the full-width date separator.
     */
    public Bitmap createLineBitmap(int len) {
        try {
            Bitmap bitmap = BitmapCache.getShapeBitmap(RecentItemLayout.class, len, (int) dpToPx(2), 0);

            Canvas canvas = new Canvas(bitmap);

            Paint porterDuffPaint = new Paint();
            porterDuffPaint.setColor(Color.GRAY);
            porterDuffPaint.setStyle(Paint.Style.FILL);
            porterDuffPaint.setAntiAlias(true);
            canvas.drawLine(0, 0, len, 0, porterDuffPaint);
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "get line bitmap error!" + e);
        }
        return null;
    }

    /**
     * Draws an opaque light grey filled circle of circleSize as the background behind the distance
     * text.
     */
    public Drawable createCircleDrawable(DataItem item) {
        int width = circleSize;
        int height = circleSize;

        try {
            int argb = Color.argb(255, 238, 243, 244);

            Bitmap bitmap = BitmapCache.getShapeBitmap(RecentItemLayout.class, width, height, 0);

            Canvas canvas = new Canvas(bitmap);
            Paint porterDuffPaint = new Paint();
            porterDuffPaint.setColor(argb);
            porterDuffPaint.setStyle(Paint.Style.FILL);
            porterDuffPaint.setAntiAlias(true);
            canvas.drawCircle(height / 2, width / 2, height / 2, porterDuffPaint);
            return new BitmapDrawable(getResources(), bitmap);
        } catch (Exception e) {
            Log.w(TAG, "get drawable error!" + e);
        }
        return null;
    }

    /**
     * Returns a single space when the label is empty, and also for sleep, which matches neither
     * branch.
     */
    private String formatDuration(String durationLabel) {
        String durationText = " ";
        Log.d(TAG, "distance: " + durationLabel);
        if (!"".equals(durationLabel)) {
            if (item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.string_recent_workout))) {
                int duration = Integer.valueOf(durationLabel);
                // A workout label in seconds is shown as hours:minutes:seconds: 3725 becomes
                // "01:02:05".
                durationText = String.format("%02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60);
            }else if (!item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.string_goals_sleep))) {
                // Other activities ignore the label's value and use the whole minutes between
                // start and end plus one. For example, 90 minutes shows one hour and 30 minutes,
                // while exactly 60 stays in minutes because the test is strictly greater.
                long duration = DateTimeUtil.getMinute(getTimeEnd() - getTimeStamp()) + 1;
                if (duration > 60) {
                    long hour = duration / 60;
                    long minute = duration % 60;
                    durationText = hour + " " + getResources().getString(R.string.smartband_recent_hour)
                            + " " + minute + getResources().getString(R.string.smartband_recent_min);
                } else {
                    durationText = Long.toString(duration) + " " + getResources().getString(R.string.smartband_recent_min);
                }
            }
        }
        return durationText;
    }

    /**
     * Splits minutes into whole hours and the rest, each printed without decimals. For example,
     * 121 shows 2 hours and 1 minute, and 45 shows minutes only.
     */
    private String formatMinutes(double min) {
        int value = (int) min / 60;
        String minutes;
        if (value > 0) {
            minutes = value + "" + " " + getResources().getString(R.string.smartband_recent_hour) + " "
                    + String.format("%.0f ", min - value * 60) + " " + getResources().getString(R.string.smartband_recent_min);
        } else {
            minutes = String.format("%.0f ", min) + " " + getResources().getString(R.string.smartband_recent_min);
        }

        return minutes;
    }


    /**
     * Draws the whole source bitmap into a new one of the requested size with bitmap filtering; a
     * size of 0 keeps that dimension of the source.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();

        int height = origin.getHeight();
        if (newHeight == 0) {
            newHeight = height;
        }
        if (newWidth == 0) {
            newWidth = width;
        }

        Bitmap bitmap = BitmapCache.getShapeBitmap(origin, newWidth, newHeight, 0);
        Canvas canvas = new Canvas(bitmap);
        Paint mPaint = new Paint();
        mPaint.setDither(false);
        mPaint.setFilterBitmap(true);
        Rect mRect = new Rect();
        Rect mSrcRect = new Rect();
        mRect.set(0, 0, newWidth, newHeight);
        mSrcRect.set(0, 0, width, height);
        canvas.drawBitmap(origin, mSrcRect, mRect, mPaint);

        return bitmap;
    }


    /**
     * A static singly linked pool of rows, threaded through nextInPool and guarded by sPoolLock,
     * holding at most 200 entries.
     */
    static RecentItemLayout sPool;
    private static boolean sRecycleDebug = true;
    private static Object sPoolLock = new Object();
    private static int sPoolSize = 0;
    RecentItemLayout nextInPool;
    int poolFlags;

    /**
     * Pops a pooled row and clears its in-pool flag; when the pool is empty, it inflates
     * recent_item. The parent supplies layout params, but the new row is not attached to it.
     */
    public static RecentItemLayout obtain(Context context, ViewGroup parent) {
        synchronized (sPoolLock) {
            if (sPool != null) {
                RecentItemLayout m = sPool;
                sPool = m.nextInPool;
                m.nextInPool = null;
                m.poolFlags = 0;
                sPoolSize--;
                return m;
            }
        }
        // The cast holds only while recent_item's root is a RecentItemLayout.
        return (RecentItemLayout) LayoutInflater.from(context).inflate(R.layout.recent_item, parent, false);
    }

    /**
     * @return True if this view is in use. This state is set when the view
     * is recycled and is reset when the view is obtained again.
     */
    boolean isInUse() {
        // Bit 0x01 is set by clearForReuse and cleared by obtain, so true means the view is
        // currently sitting in the pool.
        return ((poolFlags & 0x01) == 1);
    }

    /**
     * Shifted rows are silently skipped and never pooled. Recycling a row that is already pooled
     * is logged and, because sRecycleDebug is true, throws IllegalStateException.
     */
    public void recycle() {
        if (shiftedDown) {
            return;
        }
        if (isInUse()) {
            Logger.warn(TAG,"This Object cannot be recycled because it "
                    + "is still in use." + sPoolSize + " " + this);

            if (sRecycleDebug) {
                throw new IllegalStateException(
                        "This message cannot be recycled because it "
                                + "is still in use.");
            }
            return;
        }

        clearForReuse();

    }

    /**
     * Resets the layout state, unbinds the item and returns the children to their default look.
     * The row is pushed only while the pool holds fewer than 200 entries; otherwise it is dropped
     * but stays flagged as pooled.
     */
    void clearForReuse() {
        poolFlags = 0x01;
        accWidth = 0;
        accHeight = 0;
        centerX = 0;
        centerY = 0;
        showPos = -1;
        if (item != null) {
            item = null;
        }
        heartRateCount=0;
        shiftedDown = false;
        setOnClickListener(null);
        // setItem mostly hides views, so a reused row must first get every child back to visible
        // and the optional ones back to hidden.
        setChildNull(this);
        synchronized (sPoolLock) {
            if (sPoolSize < 200) {
                nextInPool = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /**
     * Walks the tree recursively. Optional views that setItem turns on when needed are hidden;
     * every other view is made visible and has its text or bitmap cleared. Click listeners are
     * removed from all children.
     */
    private static void setChildNull(ViewGroup view) {
        int count = view.getChildCount();

        for (int i = 0; i < count; i++) {
            View childView = view.getChildAt(i);
            childView.setOnClickListener(null);
            // These are the views that setItem shows only for certain item kinds, so their default
            // is hidden.
            if (childView.getId() == R.id.heart_rate_title || childView.getId() == R.id.sport_heart
                    || childView.getId() == R.id.heart_detail_layout || childView.getId() == R.id.action_time_tag_layout
                    || childView.getId() == R.id.action_unit || childView.getId() == R.id.action_type_layout) {
                childView.setVisibility(View.GONE);
            } else {
                childView.setVisibility(View.VISIBLE);
                if (childView instanceof TextView) {
                    ((TextView) childView).setText(null);
                }

                // ImageView is tested before ViewGroup, so recursion only goes into container
                // children.
                if (childView instanceof ImageView) {
                    ((ImageView) childView).setImageBitmap(null);
                } else if (childView instanceof ViewGroup) {
                    setChildNull((ViewGroup) childView);
                }

            }
        }
    }

    /**
     * The data of one timeline row: start and end times plus string values stored in extras under
     * the fixed names in labels. The class is Parcelable for the detail dialogs, sorts newest
     * first, and is pooled the same way as the view.
     */
    public static class DataItem implements Parcelable , Comparable{

        @Override
        public int compareTo(Object o) {
            // The argument must be a DataItem; any other type throws ClassCastException.
            return compareByTime((DataItem)o);
        }

        public long timeStamp;
        public long timeEnd;

        /**
         * Indices into labels. getLabel and setLabel translate them to map keys, and several are
         * reused for different meanings by item kind, such as heart-rate max stored at
         * DistanceValueIndex.
         */
        public final static int ActionsIndex = 0;
        public final static int Summery = 1;
        public final static int KcalValueIndex = 2;
        public final static int ActionColor = 3;
        public final static int HealthRateMinValueIndex = 4;
        public final static int HealthRateMAXValueIndex = 5;
        public final static int DistanceValueIndex = 6;
        public final static int StepValueIndex = 7;
        public final static int DurationValueIndex = 8;
        public final static int OtherInfoIndex = 9;

        /**
         * Holds every label value. It is the only label storage written to a Parcel, and readItem
         * replaces it outright.
         */
        public HashMap<String, String> extras;
        /**
         * Fixed key names built in the constructor; they are never cleared, so a pooled item keeps
         * them.
         */
        public final String[] labels;
        private int heartRateCount;
        private int durationCache;
        private int showType;
        private int extraCount;
        DataItem() {
            labels = new String[10];
            labels[ActionsIndex] = "Actions";
            labels[Summery] = "Summery";
            labels[KcalValueIndex] = "KcalValue";
            labels[ActionColor] = "ActionColor";
            labels[HealthRateMinValueIndex] = "HealthRateMinValueIndex";
            labels[HealthRateMAXValueIndex] = "HealthRateMAXValueIndex";
            labels[DistanceValueIndex] = "DistanceValueIndex";
            labels[StepValueIndex] = "StepValueIndex";
            labels[DurationValueIndex] = "DurationValueIndex";
            labels[OtherInfoIndex] = "OtherInfoIndex";
            extras = new HashMap<>();
            heartRateCount = 0;
            durationCache = 0;
            showType = 0;
            extraCount = 0;

        }

        /**
         * Pops a pooled item and clears its flag, or creates a new one when the pool is empty; the
         * same lock guards resetToPool.
         */
        public static DataItem obtain() {
            synchronized (sPoolLock) {
                if (sPool != null) {
                    DataItem m = sPool;
                    sPool = m.nextInPool;
                    m.nextInPool = null;
                    m.poolFlags = 0;
                    sPoolSize--;
                    return m;
                }
            }
            return new DataItem();
        }

        /**
         * @return True if this item is in use. This state is set when the item
         * is recycled and is reset when the item is obtained again.
         */
        boolean isInUse() {
            // True while the item sits in the pool, as set by resetToPool and cleared by obtain.
            return ((poolFlags & 0x01) == 1);
        }

        /**
         * Recycling an item that is already pooled throws IllegalStateException, since
         * sRecycleDebug is true.
         */
        public void recycle() {
            if (isInUse()) {
                if (sRecycleDebug) {
                    throw new IllegalStateException(
                            "This message cannot be recycled because it "
                                    + "is still in use.");
                }
                return;
            }
            resetToPool();
        }

        /**
         * Clears the values and counters but keeps the labels array. The item is pushed only while
         * the pool holds fewer than 200 entries.
         */
        void resetToPool() {
            poolFlags = 0x01;
            if (extras != null) {
                extras.clear();
            }
            timeStamp = 0;
            timeEnd = 0;
            heartRateCount = 0;
            durationCache = 0;
            showType = 0;
            extraCount = 0;
            synchronized (sPoolLock) {
                if (sPoolSize < 200) {
                    nextInPool = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }

        DataItem nextInPool;
        int poolFlags;
        static DataItem sPool;
        private static boolean sRecycleDebug = true;
        private static Object sPoolLock = new Object();
        private static int sPoolSize = 0;


        public static final Parcelable.Creator<DataItem> CREATOR = new Parcelable.Creator<DataItem>() {
            public DataItem createFromParcel(Parcel in) {
                return readItem(in);
            }

            public DataItem[] newArray(int size) {
                return new DataItem[size];
            }

            // Reads the values in the order writeToParcel wrote them, start then end then the map,
            // into a pooled item.
            public DataItem readItem(Parcel parcel) {
                final DataItem item = DataItem.obtain();
                item.setTimeRange(parcel.readLong(), parcel.readLong());
                item.extras = parcel.readHashMap(HashMap.class.getClassLoader());
                return item;
            }
        };

        @Override
        public void writeToParcel(Parcel out, int i) {
            out.writeLong(timeStamp);
            out.writeLong(timeEnd);
            out.writeMap(extras);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Resets durationCache along with the times and returns this, so calls can be chained.
         */
        public DataItem setTimeRange(long timeStamp, long timeEnd) {
            this.timeStamp = timeStamp;
            this.timeEnd = timeEnd;
            durationCache = 0;
            return this;
        }

        /**
         * @param index index of labels
         * @return the value stored under the label at index, or "" if the index is out of range
         */
        public String getLabel(int index) {
            // Returns null for a label that was never set, and "" for an index of 10 or more; a
            // negative index throws.
            return index < labels.length ? extras.get(labels[index]) : "";
        }

        /**
         * An index of 10 or more is ignored silently.
         */
        public void setLabel(int index, String data) {
            if (index < labels.length) {
                extras.put(labels[index], data);
            }
        }

        public void setShowType(int showType) {
            this.showType = showType;
        }

        public int getShowType() {
            return showType;
        }

        /**
         * Newer items sort first: a start time of 200 against 100 returns -1; equal start times
         * return 0 and end times are not compared.
         */
        public int compareByTime(DataItem other) {
            if (timeStamp > other.timeStamp) {
                return -1;
            } else if (timeStamp < other.timeStamp) {
                return 1;
            }
            return 0;
        }

        /**
         * Accepts either the enum constant's name or its localized display name as the action
         * label.
         */
        public boolean isHealthRate(Context context) {
            String action = getLabel(ActionsIndex);
            return MetricType.HEALTH_RATE.name().equals(action) ||
                    MetricType.HEALTH_RATE.getDisplayName(context).equals(action);
        }

        /**
         * True only when the minimum heart-rate label is present and non-empty.
         */
        public boolean hasHeartRateData() {
            String s = getLabel(HealthRateMinValueIndex);
            return s != null && !"".equals(s);
        }

        /**
         * Also needs the item's own heartRateCount to be positive; resetToPool sets it back to 0.
         */
        public boolean hasHeartRates() {
            return heartRateCount > 0 && hasHeartRateData();
        }

        /**
         * The colour label must be a decimal int, for example "-1" for opaque white. A missing or
         * non-numeric label falls back to Color.TRANSPARENT (0).
         */
        public int getDotColor() {
            try {
                return Integer.valueOf(getLabel(ActionColor));
            } catch (NullPointerException | NumberFormatException ex) {
                Log.w(TAG, "not define dot color ", ex);
                return Color.TRANSPARENT;
            }
        }

        public Bitmap getActionBitmap() {
            return BitmapCache.getIconBitmap(getLabel(ActionsIndex));
        }



        /**
         * Maps the localized action label to a white icon resource and loads it through
         * BitmapCache. Any exception while loading returns null.
         */
        public Bitmap getActionIcon(Context context) {
            int drawid = R.drawable.running_person_white;
            Bitmap iconBmp = null;
            Log.d(TAG, "getItemString(ActionsIndex): " + getLabel(ActionsIndex));
            if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_goals_sleep))) {
                drawid = R.drawable.sleep_white;
            } else if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_recent_runing))) {
                drawid = R.drawable.running_person_white;
            } else if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_recent_workout))) {
                Log.d(TAG, "getItemString(OtherInfoIndex) ==  " + getLabel(OtherInfoIndex));
                // Workouts pick their icon from the OtherInfo subtype "RUN", "WALK" or "CLIMBING";
                // any other subtype keeps the running figure.
                if (getLabel(OtherInfoIndex) != null && "RUN".equals(getLabel(OtherInfoIndex))) {
                    drawid = R.drawable.running_person_white;
                } else if (getLabel(OtherInfoIndex) != null && "WALK".equals(getLabel(OtherInfoIndex))) {
                    drawid = R.drawable.walking_person_white;
                } else if (getLabel(OtherInfoIndex) != null && "CLIMBING".equals(getLabel(OtherInfoIndex))) {
                    drawid = R.drawable.climb_person_white;
                }
            } else if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_recent_walking))) {
                drawid = R.drawable.walking_person_white;
            } else if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_climbing))) {
                drawid = R.drawable.climb_person_white;
            } else {
                // An action matching none of the labels falls back to resource id 0.
                drawid = 0;
            }
            try {
                Log.d(TAG, "drawid: " + drawid);
                iconBmp = BitmapCache.loadResourceBitmap(drawid);
            } catch (Exception e) {
                Log.e(TAG, "get action image error!");
            }
            return iconBmp;
        }
    }
}
