package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

/**
 * Detail page for a timeline item that is no sport: an unlocked achievement (its badge, name and
 * description, looked up by the code in the item's summary slot) or an emotional-pulse reading
 * (its name and value). The item comes as the "item" extra. A tap on the page or a back press
 * returns to the move activity and finishes, as the sport detail does.
 */
public class ActivityNonSportDetailDialog extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timeline_non_sport_detail);
        findViewById(R.id.non_sport_layout).setOnClickListener(this);
        WifiWatchApp.setReady(true);
        RecentItemLayout.DataItem item = getIntent().getParcelableExtra("item");
        if (item != null) {
            bindItem(item);
        }
    }

    private void bindItem(RecentItemLayout.DataItem item) {
        ImageView imageView = (ImageView) findViewById(R.id.non_sport_image);
        TextView nameView = (TextView) findViewById(R.id.non_sport_name);
        TextView detailView = (TextView) findViewById(R.id.non_sport_detail);
        TextView timeView = (TextView) findViewById(R.id.non_sport_time);
        timeView.setText(DateTimeUtil.formatDateWithTime(this, item.timeStamp));

        String action = item.getLabel(RecentItemLayout.DataItem.ActionsIndex);
        if (getString(R.string.ahieve_unlock_medal).equals(action)) {
            Achievements.Achievement achievement = findAchievement(item.getLabel(RecentItemLayout.DataItem.Summery));
            if (achievement != null) {
                imageView.setImageResource(achievement.getBigImageRes());
                nameView.setText(achievement.getNameRes());
                detailView.setText(achievement.getDetailRes());
                return;
            }
            nameView.setText(action);
            detailView.setText("");
        } else {
            nameView.setText(action);
            detailView.setText(item.getLabel(RecentItemLayout.DataItem.Summery));
        }
    }

    /**
     * The achievement whose code text is the given one; null for none (ACH_NONE has no detail).
     */
    private static Achievements.Achievement findAchievement(String code) {
        for (Achievements.Achievement achievement : Achievements.Achievement.values()) {
            if (achievement.getNameRes() != 0 && achievement.getCodeText().equals(code)) {
                return achievement;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        WifiWatchApp.startMoveActivity(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        WifiWatchApp.startMoveActivity(this);
        super.onBackPressed();
    }
}
