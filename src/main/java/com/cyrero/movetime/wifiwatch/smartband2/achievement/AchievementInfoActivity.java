/*
 * Shows one achievement's name, description and a progress bar for how close a given count is to
 * that achievement's target, as a screen without a title bar that closes when tapped. onCreate
 * reads the badge index and the current value from the launching intent. populate then binds the
 * views, wires the close taps and fills the views from the Achievement enum entry at that index.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements.Achievement;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class AchievementInfoActivity extends BaseActivity {

    private RelativeLayout background;
    private RelativeLayout achievementLayout;

    private TextView titleView;
    private TextView detailView;
    private ProgressBar progressBar;
    private int position;
    private int value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_achievement_info);

        Intent intent = getIntent();
        position = intent.getIntExtra("badges_position", -1);
        value = intent.getIntExtra("badges_value", 0);

        populate();
    }

    private void populate() {
        titleView = (TextView)findViewById(R.id.title);
        detailView = (TextView)findViewById(R.id.medal_detail);
        progressBar = (ProgressBar)findViewById(R.id.medal_progressbar);
        achievementLayout = (RelativeLayout) findViewById(R.id.achievement_layout);
        background = (RelativeLayout) findViewById(R.id.background);
        // Taps on either the backdrop or the achievement card close the screen.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        achievementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // badges_position must be a valid index into Achievement.values(); callers pass the enum
        // ordinal, so reordering the enum changes which badge every stored position shows.
        titleView.setText(Achievement.values()[position].getNameRes());
        detailView.setText(Achievement.values()[position].getDetailRes());
        progressBar.setProgressDrawable(getResources().getDrawable(Achievement.values()[position].getProgressBarRes()));

        Logger.i("AchievementInfoActivity", "value = "+value);
        // This uses integer division, so it logs 0 until value reaches the target and whole
        // multiples after that.
        Logger.i("AchievementInfoActivity", "percent = "+value/Achievement.values()[position].getTargetCount());
        // Below the target the bar gets value*100/target; otherwise it is pinned at 100. For
        // example, value 30 with target 50 gives 30/50 = 0, so the bar gets 3000/50 = 60, while
        // value 120 with target 100 gives 1, so the bar gets 100.
        progressBar.setProgress(value/Achievement.values()[position].getTargetCount() < 1 ? value*100/Achievement.values()[position].getTargetCount() : 100);
    }
}
