/*
 * Shows a single achievement as a title-less popup with its large medal image, name, description
 * and the time it was earned, and offers a button that hands the same badge to
 * AchievementShareActivity. onCreate reads the badge index, the earned time and a flag telling
 * whether the popup was opened from the user's achievement list. bindViews uses that flag to pick
 * the heading and to decide whether it is passed on. Tapping the backdrop or the card closes the
 * popup, and sharing closes it after starting the share screen.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.achievement.Achievements.Achievement;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.DateTimeUtil;

public class AchievementPopupActivity extends BaseActivity {

    private RelativeLayout achievementLayout;
    private RelativeLayout background;

    private ImageView medalImage;
    private TextView medalName;
    private TextView medalDetail;
    private TextView gotTime;
    private TextView title;
    private TextView shareButton;

    private int position;
    private long getTime;
    private boolean fromMyAchievements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_achievement_pop_up);

        Intent intent = getIntent();
        position = intent.getIntExtra("badges_position", -1);
        getTime = intent.getLongExtra("badges_get_time", 0);
        // A missing extra means false, so the popup treats the launch as a fresh unlock and uses
        // the unlock heading.
        fromMyAchievements = intent.getBooleanExtra("badges_string_control", false);
        bindViews();
    }

    private void bindViews() {

        title = (TextView)findViewById(R.id.title);
        medalImage = (ImageView)findViewById(R.id.medal_imageView);
        medalName = (TextView)findViewById(R.id.medal_name);
        medalDetail = (TextView)findViewById(R.id.medal_detail);
        gotTime = (TextView)findViewById(R.id.medal_gotTime);
        shareButton = (TextView)findViewById(R.id.achievement_share);
        achievementLayout = (RelativeLayout) findViewById(R.id.achievement_layout);
        background = (RelativeLayout) findViewById(R.id.background);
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

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches send the badge index and time, but only the my-achievements branch
                // adds the flag, so in the other case the share screen falls back to its own
                // default of false.
                if (!fromMyAchievements) {
                    Intent intentBadge = new Intent(AchievementPopupActivity.this, AchievementShareActivity.class);
                    intentBadge.putExtra("badges_position", position);
                    intentBadge.putExtra("badges_get_time", getTime);
                    intentBadge.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentBadge);
                } else {
                    Intent intentBadge = new Intent(AchievementPopupActivity.this, AchievementShareActivity.class);
                    intentBadge.putExtra("badges_position", position);
                    intentBadge.putExtra("badges_get_time", getTime);
                    intentBadge.putExtra("badges_string_control", fromMyAchievements);
                    intentBadge.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentBadge);
                }
                // The popup finishes right after starting the share screen, so going back from
                // sharing does not return to it.
                finish();
            }
        });

        if (!fromMyAchievements) {
            title.setText(getResources().getString(R.string.ahieve_unlock_medal));
        } else {
            title.setText(getResources().getString(R.string.string_my_achievement_menu));
        }
        // position indexes Achievement.values(), so the intent must carry a valid ordinal.
        medalImage.setImageResource(Achievement.values()[position].getBigImageRes());
        medalName.setText(Achievement.values()[position].getNameRes());
        medalDetail.setText(Achievement.values()[position].getDetailRes());
        // getTime defaults to 0 when the extra is absent, and that 0 is formatted like any other
        // time.
        gotTime.setText(DateTimeUtil.formatDateTimeLocalized(this, getTime));
    }
}
