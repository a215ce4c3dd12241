/*
 * Shows the current user's achievement medals as a grid. Each cell has a name and a progress bar,
 * and tapping a cell opens a detail screen or a popup. onCreate reads the user's rows from the
 * achievement content provider into medals and derives a count and an earned status for each
 * medal. It then attaches MedalAdapter and MedalItemClickListener to the grid. Both translate a
 * grid position through medalPositions into a medals index and pair medals index k with
 * Achievements.Achievement entry k + 1. Test buttons that broadcast achievement events or start
 * cloud sync are wired up only when DEBUG is true.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.AchievementSync;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.provider.CloudContract;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AchievementActivity extends BaseActivity {
    private static final String LOG_TAG = "AchievementActivity";

    private ImageView backButton;

    /**
     * One entry per medal slot, filled by initMedalValue in enum order from the second
     * Achievements.Achievement entry on; the adapter and click listener read it by the index taken
     * from medalPositions.
     */
    private List<AchievementRecord2> medals = new ArrayList<AchievementRecord2>();

    /**
     * True while medalViews holds a view for grid position 0 that getView returns without
     * rebinding; set false again when that view is recycled for another medal.
     */
    private boolean viewCreated;
    private ContentResolver contentResolver;

    /**
     * Only key 0 is ever stored: the view last bound for the first medal.
     */
    private HashMap<Integer, View> medalViews = new HashMap<Integer, View>();

    private Button debugButton;

    private Button workout10Button;
    private Button workout45Button;
    private Button workout90Button;

    private Button faceButton;
    private Button socialButton;
    private Button loveButton;

    private Button downloadButton;
    private Button uploadButton;

    /**
     * Being false, it makes onCreate skip the whole test-button block, so the button fields above
     * stay null.
     */
    private final static Boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);
        // Kept in a field because the medal query and the test sync buttons both use it.
        contentResolver = this.getContentResolver();

        if(DEBUG){
            debugButton = (Button)findViewById(R.id.bt);
            debugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_DAILY_GOAL_ACTION);
                    sendBroadcast(intent);
                }
            });

            workout10Button = (Button) findViewById(R.id.workout10);
            workout10Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
                    // The duration is put as a decimal string, not as a long extra.
                    intent.putExtra("workout_duration", String
                            .valueOf(600L));
                    sendBroadcast(intent);
                }
            });

            workout45Button = (Button) findViewById(R.id.workout45);
            workout45Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
                    intent.putExtra("workout_duration", String
                            .valueOf(2701L));
                    sendBroadcast(intent);
                }
            });

            workout90Button = (Button) findViewById(R.id.workout90);
            workout90Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_WORKOUT_ACTION);
                    intent.putExtra("workout_duration", String
                            .valueOf(1000000L));
                    sendBroadcast(intent);
                }
            });

            faceButton = (Button) findViewById(R.id.face);
            faceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(intent);
                }
            });

            socialButton = (Button) findViewById(R.id.social);
            socialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION);
                    sendBroadcast(intent);
                }
            });

            loveButton = (Button) findViewById(R.id.love);
            loveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntentActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION);
                    sendBroadcast(intent);
                }
            });

            downloadButton = (Button)findViewById(R.id.download);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(LOG_TAG, "download onClick");
                    AchievementSync.uploadAchievements(contentResolver, AchievementActivity.this);
                }
            });

            uploadButton = (Button)findViewById(R.id.upload);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(LOG_TAG, "upload onClick");
                    // The stored records are loaded through AchievementUtil at click time, so each
                    // click uploads the current provider contents.
                    AchievementSync.uploadPendingAchievements(
                            null,
                            AchievementUtil.loadRecords(contentResolver, AchievementActivity.this),
                            contentResolver,
                            AchievementActivity.this);
                }
            });
        }
        // The back arrow only finishes this activity.
        backButton = (ImageView) findViewById(R.id.achievements_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AchievementActivity.this.finish();
            }
        });

        // initMedalValue has to run first, because the adapter reads medals by index as soon as
        // the grid lays out its cells.
        initMedalValue();
        initMedalGrid();
    }

    /**
     * Medals are loaded only in onCreate, so returning to this screen shows the values read when
     * it was created.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initMedalGrid() {
        GridView medalGrid = (GridView) findViewById(R.id.medal_grid_view);

        medalGrid.setAdapter(new MedalAdapter(this));
        medalGrid.setOnItemClickListener(new MedalItemClickListener());
    }

    /**
     * Rebuilds medals in three passes: it matches provider rows to medal slots, gives the day
     * medals a shared count and derives each medal's status, then scales create times to 13
     * digits.
     */
    private void initMedalValue() {
        Logger.debug(LOG_TAG, "initMedalValue ------1");
        // Holds every row in cursor order before the rows are matched to slots.
        List<AchievementRecord2> recordList = new ArrayList<AchievementRecord2>();

        // Clearing first keeps a repeated call from appending a second set of slots.
        if(null != medals){
            medals.clear();
        }

        SyncPreferences syncPreferences = SyncPreferences.getInstance(
                getApplicationContext());

        // Only the current user's rows are read, with the user id from SyncPreferences as the
        // selection argument.
        Cursor cr = contentResolver.query(CloudContract.AchievementDataColumns.contentUri,
                new String[]{"badge_id",
                        "value",
                        "update_time",
                        "status"},
                "user_id=?",
                new String[]{syncPreferences.getUserId()},
                null);
        Logger.debug(LOG_TAG,
                                "cr.getCount = "+cr.getCount());
        // An empty cursor takes the else branch, which fills every slot with a placeholder.
        if(cr.moveToFirst()) {
            while (!cr.isAfterLast()) {
                AchievementRecord2 record = new AchievementRecord2();
                long updateTime = cr.getLong(cr.getColumnIndex("update_time"));
                int value = cr.getInt(cr.getColumnIndex("value"));
                int badgeId = cr.getInt(cr.getColumnIndex("badge_id"));
                int status = cr.getInt(cr.getColumnIndex("status"));

                Logger.debug(LOG_TAG,
                        "[getMedalValue] time = " + updateTime);
                Logger.debug(LOG_TAG,
                        "[getMedalValue] value = " + value);
                Logger.debug(LOG_TAG,
                        "[getMedalValue] type = " + badgeId);
                Logger.debug(LOG_TAG,
                        "[getMedalValue] status = " + status);

                record.setCreateTime(updateTime);
                // The badge id field gets the value column and the value field gets the badge_id
                // column. All later code here reads getValue() as the badge id and getBadgeId() as
                // the count.
                record.setBadgeId(value);
                record.setValue(badgeId);
                record.setStatus(status);

                recordList.add(record);
                cr.moveToNext();
            }

            // Makes one slot per enum entry after the first, so medals ends with values().length -
            // 1 entries in both branches.
            for (int i = 1; i < Achievements.Achievement.values().length; i++) {
                Boolean contain = false;
                for (AchievementRecord2 record : recordList) {
                    // A row fills slot i when its badge id equals i + 30, so slot 1 takes badge
                    // 31. If two rows share a badge id, the first in cursor order wins.
                    if ((i) == (record.getValue() - 30)) {
                        medals.add(record);
                        contain = true;
                        break;
                    }
                }
                if (!contain) {
                    // Unearned placeholder with count 0, status 0 and create time -1; its value
                    // field is not set here.
                    AchievementRecord2 record = new AchievementRecord2();
                    record.setCreateTime(-1);
                    record.setBadgeId(0);
                    record.setStatus(0);
                    medals.add(record);
                }
            }
            Logger.debug(LOG_TAG,
                        "Medals.size() = "+medals.size());
        } else {
            Logger.debug(LOG_TAG,
                        "[else]");

            // Same slot count as the matching loop, so the adapter sees the same list size whether
            // or not rows exist.
            for (int i = 1; i < Achievements.Achievement.values().length; i++) {
                AchievementRecord2 record = new AchievementRecord2();
                record.setCreateTime(-1);
                record.setBadgeId(0);
                record.setStatus(0);
                medals.add(record);
            }
        }

        // Closed after both branches, once every needed column has been copied out.
        cr.close();

        // badges
        int maxDay = 0;
        // Takes the largest count among the six day medals, and the next loop gives that count to
        // all six, so they share one streak. For example, counts 3 and 35 give maxDay 35.
        for (AchievementRecord2 record : medals) {
            if (record.getValue() == Achievements.Achievement.DAY_1.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_7.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_30.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_90.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_180.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_365.getCode()) {

                if (record.getBadgeId() >= maxDay)
                    maxDay = record.getBadgeId();

            }
        }

        for (AchievementRecord2 record : medals) {
            if (record.getValue() == Achievements.Achievement.DAY_1.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_7.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_30.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_90.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_180.getCode()
                    || record.getValue() == Achievements.Achievement.DAY_365.getCode()) {

                record.setBadgeId(maxDay);

            }

            // A medal is earned (status 1) when its count reaches the threshold paired with its
            // code. With a shared day count of 35, DAY_1, DAY_7 and DAY_30 become earned while
            // DAY_90 gets 0.
            if ((record.getValue() == Achievements.Achievement.DAY_1.getCode() && record
                    .getBadgeId() >= 1)
                    ||
                    (record.getValue() == Achievements.Achievement.DAY_7.getCode() && record
                    .getBadgeId() >= 7)
                    ||
                    (record.getValue() == Achievements.Achievement.DAY_30.getCode() && record
                    .getBadgeId() >= 30)
                    ||
                    (record.getValue() == Achievements.Achievement.DAY_90.getCode() && record
                    .getBadgeId() >= 90)
                    ||
                    (record.getValue() == Achievements.Achievement.DAY_180.getCode() && record
                    .getBadgeId() >= 180)
                    ||
                    (record.getValue() == Achievements.Achievement.DAY_365.getCode() && record
                    .getBadgeId() >= 365)
                    ||
                    (record.getValue() == Achievements.Achievement.OTHERS_SOCIAL_SHARE_30_TIMES
                            .getCode() && record.getBadgeId() >= 30)
                    ||
                    (record.getValue() == Achievements.Achievement.OTHERS_POST_COMMENTS_50_TIMES
                            .getCode() && record.getBadgeId() >= 50)
                    ||
                    (record.getValue() == Achievements.Achievement.OTHERS_FALL_IN_LOVE.getCode() && record
                            .getBadgeId() >= 1) ||
                    (record.getValue() == Achievements.Achievement.OTHERS_WATCH_FACE_CHANGE_40_TIMES
                            .getCode() && record.getBadgeId() >= 40)) {
                record.setStatus(1);
            } else if (((record.getValue() == Achievements.Achievement.WORKOUT_10MIN.getCode())
                    || (record.getValue() == Achievements.Achievement.WORKOUT_45MIN.getCode())
                            || (record.getValue() == Achievements.Achievement.WORKOUT_90MIN
                                    .getCode()))) {
                // workout medals keep their stored status
            } else {
                // Every medal that matches neither test above is set to not earned, whatever
                // status was stored.
                record.setStatus(0);
            }
        }

        // Scales create times toward 13 decimal digits by one factor of 1000 per check. A 10-digit
        // 1,500,000,000 becomes 1,500,000,000,000, and a placeholder's -1 becomes -1000 because
        // its string has two characters.
        for (AchievementRecord2 record : medals) {
            if ((String.valueOf(record.getCreateTime())).length() > 13)
                record.setCreateTime(record.getCreateTime() / 1000);
            if ((String.valueOf(record.getCreateTime())).length() < 13)
                record.setCreateTime(record.getCreateTime() * 1000);
        }

    }

    /**
     * Opens the detail screen for a medal not yet earned, sending the one-based slot number and
     * the medal's count.
     */
    private void openMedalInfo(int position) {
        int value = medals.get(position).getBadgeId();
        Intent intent = new Intent(this, AchievementInfoActivity.class);
        intent.putExtra("badges_position", position + 1);
        intent.putExtra("badges_value", value);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the popup for an earned medal with the one-based slot number and its scaled create
     * time.
     */
    private void openMedalPopup(int position, long time) {

        Intent intent = new Intent(this, AchievementPopupActivity.class);
        intent.putExtra("badges_position", position + 1);
        intent.putExtra("badges_get_time", time);
        intent.putExtra("badges_string_control", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Routes a tap by the medal's status: 0 opens the detail screen, and any other value opens the
     * popup.
     */
    class MedalItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Logger.debug("AchievementActivity", "ItemClickListener position is " + position);

            // Converts the grid cell to a medals index. From cell 10 on, the index is one higher,
            // because medalPositions skips 10.
            position = medalPositions[position];

            Logger.info("AchievementActivity", "Medal Status = " + medals.get(position).getStatus());
            if (medals.get(position).getStatus() == 0)
                openMedalInfo(position);
            else
                openMedalPopup(position, medals.get(position).getCreateTime());
        }
    }

    public class MedalAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        @SuppressWarnings("unused")
        private Context context;

        public MedalAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Two fewer cells than enum entries. This count must not exceed the 12 entries of
            // medalPositions, and medals must reach index 12; otherwise getView and the click
            // listener index past their arrays.
            return Achievements.Achievement.values().length -2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.debug(LOG_TAG, "position is " + position);

            // The view for position 0 is returned as stored, ignoring convertView, until it is
            // reused for another position. Repeated requests for it neither inflate nor rebind.
            if (position == 0) {
                if (viewCreated) {
                    return medalViews.get(position);
                } else {
                    viewCreated = true;
                }
            }

            ViewHolder holder;
            View v = null;

            // check convertView to avoid recreate the view
            int pos = medalPositions[position];
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.medal_list_item, null);

                holder.progressBar = (ProgressBar) v.findViewById(R.id.medal_progressbar);
                holder.nameText = (TextView) v.findViewById(R.id.name);

                // Storing the holder as the tag lets a recycled view be rebound without looking up
                // its children again.
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            // When the cached first-medal view comes back recycled for another medal, the cache is
            // dropped. Otherwise a later request for position 0 would return a view now showing a
            // different medal.
            if (pos != 0 && v == medalViews.get(0)) {
                medalViews.remove(0);
                viewCreated = false;
            }



            // values()[pos + 1] pairs with medals.get(pos) because initMedalValue filled slot k
            // for enum index k + 1.
            holder.nameText.setText(Achievements.Achievement.values()[pos + 1].getNameRes());
            holder.progressBar.setProgressDrawable(getResources().getDrawable(
                    Achievements.Achievement.values()[pos + 1].getProgressBarRes()));

            // Uses the count, which initMedalValue stored in the badge id field.
            int value = medals.get(pos).getBadgeId();

            Logger.verbose("AchievementActivity" , "value = " + value );
            Logger.verbose("AchievementActivity" , "percent = " + value/Achievements.Achievement.values()[pos + 1].getTargetCount() );

            holder.progressBar.setProgress(0);
            // Integer division fills the bar once the count reaches the target; otherwise it shows
            // count * 100 / target rounded down. For example, 20 of 30 gives 2000 / 30 = 66.
            holder.progressBar.setProgress(
                    value/(Achievements.Achievement.values()[pos + 1].getTargetCount()) >= 1 ? 100
                            : (value * 100 / (Achievements.Achievement.values()[pos + 1]
                                    .getTargetCount())));
            Log.i(LOG_TAG, "position= " + position + "progress:"
                    + (value/(Achievements.Achievement.values()[pos + 1].getTargetCount()) < 1 ? (value * 100 / (Achievements.Achievement.values()[pos + 1]
                    .getTargetCount()))
                    : 100));
            // Caches the first medal's view so later requests for position 0 return it directly.
            if (pos == 0) {
                medalViews.put(pos, v);
            }

            return v;
        }
    }

    /**
     * Holds the two child views found once per inflated cell.
     */
    public class ViewHolder {
        private TextView nameText;
        private ProgressBar progressBar;
    }

    // grid position -> medal index
    private final static int[] medalPositions = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12};
}
