/*
 * Walks the user through using the watch as a swipeable series of pages, with an animated GIF and
 * an explanation above them. The pager's selection listener drives everything: it moves the
 * indicator dot, cancels pending animation messages, picks the GIF or the static image, and calls
 * showText for the caption. playMovie starts a GIF and posts a delayed message, and handler later
 * freezes that GIF on its last frame. The "previous_tag" extra decides which title bar, status bar
 * colour, back behaviour and last-page content the user sees.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.files.StatusBarUtil;
import com.cyrero.movetime.wifiwatch.navigation.ActivityNavigator;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.chooseApplicationActivity;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseFragmentActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.GifView;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import java.io.IOException;
import java.io.InputStream;

public class HowUseWatchActivity extends BaseFragmentActivity {
    private ViewPager pager;
    private PagerAdapter adapter;
    private int currentDot = 0;
    private static final int[] indicatorIds = new int[]{R.id.indicator_0, R.id.indicator_1, R.id.indicator_2, R.id.indicator_3, R.id.indicator_4};
    /**
     * Read by getCount, so it must hold its final value (5 for band mode 1, otherwise 4) before
     * the adapter is attached.
     */
    private int pageCount = 5;
    private int bandMode;
    /**
     * One row per step: column 0 is the caption string, column 1 the raw GIF played by playMovie,
     * and column 2 the static drawable shown when bandMode is not 1.
     */
    private static int[][] stepResources = {
            {R.string.how_to_user_des1, R.raw.go_watch_01, R.drawable.go_watch_01},
            {R.string.how_to_user_des2, R.raw.go_watch_02, R.drawable.go_watch_02},
            {R.string.how_to_user_des3, R.raw.go_watch_03, R.drawable.go_watch_03},
            {R.string.how_to_user_des4, R.raw.go_watch_04, R.drawable.go_watch_04},
            {R.string.string_watch_to_dashboard, R.raw.go_watch_09, R.drawable.go_watch_09}
    };
    private GifView gifView;
    private ImageView gifImage;
    /**
     * Last selected page; handler message 1 reads it to know which GIF to restart.
     */
    private int currentPage = 0;
    private TextView explainText, titleText;
    private Button dashboardButton;
    /**
     * Length of the current GIF in milliseconds, stored so message 0 can jump to the final frame.
     */
    private int movieDuration;
    private Movie movie;
    private String previousTag;
    private String body;
    private RelativeLayout titleLayout;
    private ImageView backButton;

    @Override
    public void onBackPressed() {
        // When opened from the help options, back returns normally; from anywhere else it opens
        // MoveActivity as a fresh task, clearing the activities below.
        if ("HelpOptionsActivity".equals(previousTag)) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, MoveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ActivityNavigator.startWithZoomAnimation(this, MoveActivity.class, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_watch);

        bandMode = Tracker.getWatchType(HowUseWatchActivity.this);
        LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        LinearLayout gifExplainLayout = (LinearLayout) findViewById(R.id.gif_explain_layout);
        explainText = (TextView) findViewById(R.id.text_explain);
        dashboardButton = (Button) findViewById(R.id.dashboard_button);
        titleText = (TextView) findViewById(R.id.use_watch_title);
        gifView = (GifView) findViewById(R.id.gif_view);
        gifImage = (ImageView) findViewById(R.id.gif_img);

        previousTag = getIntent().getStringExtra("previous_tag");
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);

        // The help-options entry shows a title bar with a coloured status bar; other entries hide
        // the title bar and use an opaque white status bar.
        if ("HelpOptionsActivity".equals(previousTag)) {
            titleLayout.setVisibility(View.VISIBLE);
            StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.settings_item_head_background));
        } else {
            titleLayout.setVisibility(View.GONE);
            StatusBarUtil.setStatusBarColor(this, Color.argb(0xff, 0xff, 0xff, 0xff));
        }

        // Band mode 1 uses five pages and, on page 0, a band fragment with the GIF area hidden.
        // Other modes drop the fifth dot and show the GIF area with step 0 playing straight away.
        if (bandMode == 1) {
            pageCount = 5;
        } else {
            pageCount = 4;
            ((ImageView) findViewById(indicatorIds[4])).setVisibility(View.GONE);
            gifExplainLayout.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.VISIBLE);
            showText(0);
            // handler is a field initializer, so it already exists here even though it is declared
            // further down.
            playMovie(0);
        }
        pager = (ViewPager) findViewById(R.id.pages);
        adapter = new UseWatchPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPage = position;
                // Keeps indicatorIds[currentDot] within the dots that are in use for this mode.
                if (currentPage < pageCount) {
                    ((ImageView) findViewById(indicatorIds[currentDot])).setImageResource(R.drawable.dot_unchoosen);
                    currentDot = currentPage;
                    ((ImageView) findViewById(indicatorIds[currentDot])).setImageResource(R.drawable.dot_choosen);

                    // Drops a pending freeze or restart from the previous page so it cannot pause
                    // or replay the GIF of the new page.
                    if (handler != null) {
                        handler.removeMessages(0);
                        handler.removeMessages(1);
                    }

                    // Page 0 in band mode 1 is the band fragment, so the whole GIF and caption
                    // area is hidden and any playback is cleared.
                    if (bandMode == 1 && currentPage == 0) {
                        explainText.setVisibility(View.GONE);
                        dashboardButton.setVisibility(View.GONE);
                        gifExplainLayout.setVisibility(View.GONE);
                        gifView.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        stopMovie();
                    } else {
                        gifExplainLayout.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);

                        if (bandMode == 1) {
                            gifView.setVisibility(View.VISIBLE);
                            playMovie(currentPage);
                            gifImage.setVisibility(View.GONE);
                        } else {
                            // Shows the step's static drawable at the GIF view's size until the
                            // queued message 1 reaches playMovie, which switches back to the
                            // animated view.
                            gifImage.setImageResource(stepResources[position][2]);
                            gifImage.setVisibility(View.VISIBLE);
                            gifView.setMovie(null);
                            gifImage.setLayoutParams(gifView.getLayoutParams());
                            gifView.setVisibility(View.GONE);
                            handler.sendEmptyMessage(1);
                        }
                        showText(currentPage);
                    }
                }
            }
        });

        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is closed first, then either the app chooser or MoveActivity opens,
                // depending on the GIF setting in WatchSettings.
                finish();
                if (WatchSettings.getInstance(HowUseWatchActivity.this).isGifEnabled()) {
                    Intent intent = new Intent(HowUseWatchActivity.this, chooseApplicationActivity.class);
                    startActivity(intent);
                } else {
                    WifiWatchApp.startMoveActivity(HowUseWatchActivity.this);
                }
            }
        });

        body = getIntent().getStringExtra("body");

        // Re-entry from this same screen jumps straight to the last page and hides the dots.
        if ("HowUseWatchActivity".equals(previousTag)) {
            pager.setCurrentItem(pageCount - 1);
            indicatorLayout.setVisibility(View.INVISIBLE);
        } else if ("HelpOptionsActivity".equals(previousTag)) {
            dashboardButton.setVisibility(View.GONE);
        }

        backButton = (ImageView) findViewById(R.id.how_to_use_watch_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets the caption for a page. Pages before the last show their step text under the usage
     * title. The last page depends on the entry point. Example with pageCount 4: positions 0 to 2
     * show des1 to des3; position 3 shows des4 only for the help-options entry, and otherwise
     * shows the dashboard button with the connect title and hides the caption.
     */
    private void showText(int position) {
        if (position < pageCount - 1) {
            explainText.setText(getResources().getString(stepResources[position][0]));
            dashboardButton.setVisibility(View.GONE);
            explainText.setVisibility(View.VISIBLE);
            titleText.setText(getResources().getString(R.string.string_using_watch_tip_title));
        } else if (position == pageCount - 1) {
            // The help-options entry never gets the dashboard button, so its last page is shown
            // like an ordinary step.
            if ("HelpOptionsActivity".equals(previousTag)) {
                dashboardButton.setVisibility(View.GONE);
                explainText.setText(getResources().getString(stepResources[position][0]));
                dashboardButton.setVisibility(View.GONE);
                explainText.setVisibility(View.VISIBLE);
                titleText.setText(getResources().getString(R.string.string_using_watch_tip_title));
            } else {
                dashboardButton.setVisibility(View.VISIBLE);
                explainText.setVisibility(View.GONE);
                titleText.setText(getResources().getString(R.string.string_go_watch_tip_connect_watch));

            }
        }
    }


    /**
     * GifView plays the raw resource from time 0. The same resource is also decoded here into a
     * Movie only to read its duration. Message 0 is posted 100 ms before the end: for a 3000 ms
     * GIF it arrives after 2900 ms and pins the view to 3000, its last frame.
     */
    private void playMovie(int position) {
        gifView.setMovieResource(stepResources[position][1]);
        gifView.setMovieTime(0);
        // The stream is closed in the finally block whether or not decoding throws; a close
        // failure is ignored.
        InputStream movieStream = getResources().openRawResource(stepResources[position][1]);
        try {
            movie = Movie.decodeStream(movieStream);
        } finally {
            try {
                movieStream.close();
            } catch (IOException ignored) {
            }
        }
        gifView.setVisibility(View.VISIBLE);
        gifImage.setVisibility(View.GONE);
        movieDuration = movie.duration();
        handler.sendEmptyMessageDelayed(0, movieDuration - 100);
        gifView.setPaused(false);
    }

    /**
     * Clears the GIF and cancels only the pending freeze; a pending restart (message 1) is not
     * removed here.
     */
    private void stopMovie() {
        if (gifView != null) {
            gifView.setMovie(null);
        }
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    /**
     * Runs on the thread that created the activity. Message 0 freezes the current GIF on its final
     * frame; message 1 restarts playback for currentPage.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    gifView.setMovieTime(movieDuration);
                    gifView.setPaused(true);
                    break;
                case 1:
                    playMovie(currentPage);
                    break;
                default:
                    break;
            }
        }
    };

    private class UseWatchPagerAdapter extends FragmentPagerAdapter {

        public UseWatchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns the fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // In band mode 1, page 0 is the band fragment and later pages are usage steps that
            // keep their pager position; other modes use usage steps for every page.
            if (bandMode == 1) {
                if (position == 0) {
                    return new TipsBandFragment();
                } else {
                    return UseWatchFragment.newInstance(position);
                }
            } else {
                return UseWatchFragment.newInstance(position);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

    }
}
