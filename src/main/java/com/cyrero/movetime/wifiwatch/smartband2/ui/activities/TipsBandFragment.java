/*
 * Plays a timed sequence of four GIF clips showing band adjustment, beside three numbered
 * captions. The clips are decoded once in onCreateView. A Handler then drives the sequence through
 * message codes, each code either starting the next clip after a delay or freezing the current
 * clip on its end. The sequence starts when the page becomes visible, through setUserVisibleHint
 * or onResume. It is reset to a paused first clip when the page is hidden, paused, stopped or
 * destroyed. clearPendingMessages must cover every code the handler posts, so that a restart never
 * overlaps a leftover timeline.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Fragment;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.GifView;

public class TipsBandFragment extends Fragment{
	private GifView gifView;
	private TextView explainText1, explainText2,explainText3;
	private Movie movie1, movie2,movie3, movie4;
	private int gif1Duration, gif2Duration, gif3Duration, gif4Duration;
	
	/**
	 * Delays in ms between starting one clip and the next. Clip 2 starts 3000 ms after clip 1,
	 * clip 3 starts 2360 ms later (5360 ms in), and clip 4 starts 3120 ms after that (8480 ms in).
	 */
	private int firstGifDelay = 3000,  secondGifDelay = 2360, thirdGifDelay = 3120, pauseDelay = 700;
	/**
	 * Delays for the chained codes 1 to 4, which fire 1500, then 2360, then 3120 ms apart.
	 */
	private int firstHandoffDelay = 1500, secondHandoffDelay = 2360, thirdHandoffDelay = 3120, fourthHandoffDelay = 2200;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_tip_adjust_band, container, false);
        
        gifView = (GifView) view.findViewById(R.id.gif1);
        explainText1 = (TextView) view.findViewById(R.id.text_explain1);
        explainText1.setText("1. " + getResources().getString(R.string.string_band_tip_unbuckle));
        explainText2 = (TextView) view.findViewById(R.id.text_explain2);
        explainText2.setText("2. " + getResources().getString(R.string.string_band_tip_move_clasp));
        explainText3 = (TextView) view.findViewById(R.id.text_explain3);
        explainText3.setText("3. " + getResources().getString(R.string.string_band_tip_close_clasp));

        movie1 = decodeMovie(R.raw.adjust01);
        movie2 = decodeMovie(R.raw.adjust02);
        movie3 = decodeMovie(R.raw.adjust03);
        movie4 = decodeMovie(R.raw.adjust04);
        // Loads the first clip paused, so the view shows its opening frame until the animation
        // starts.
        gifView.setMovieResource(R.raw.adjust01);
        gifView.setPaused(true);
        
        return view;
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    Log.d("TipsBandFragment", "isVisibleToUser:" + isVisibleToUser);
	    Log.d("TipsBandFragment", "gif1.:" + (gifView == null ? null : gifView.isPaused()));
	    if (isVisibleToUser) {
	        startAnimation();
	    } else {
	        stopAnimation();
	    }
	}
	
	/**
	 * Clearing first makes a repeated start begin again from clip 1 instead of running two
	 * timelines at once. Code 5 starts the clips and code 1 starts the parallel handoff chain.
	 */
	private void startAnimation(){
        clearPendingMessages();
        handler.sendEmptyMessage(5);
	    handler.sendEmptyMessage(1);
	}
	
	private void stopAnimation() {
	    // gifView is null until onCreateView runs, and setUserVisibleHint can reach this method
	    // before that.
	    if (gifView != null) {
	        gifView.setPaused(true);
	        gifView.setMovieResource(R.raw.adjust01);
	        gifView.setMovieTime(0);
	    }
	    clearPendingMessages();
	}

	
	@Override
    public void onDestroy() {
        super.onDestroy();
        stopAnimation();
    }
	
	@Override
    public void onPause() {
        super.onPause();
        stopAnimation();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Restarts only when this page is the one the user sees, matching the check in
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            startAnimation();
        }
    }

	private Movie decodeMovie(int resId) {
	    // Closing in finally releases the raw resource stream whether decoding succeeds or throws;
	    // a failure on close is ignored.
	    InputStream is = getResources().openRawResource(resId);
	    try {
	        return Movie.decodeStream(is);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	        }
	    }
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    stopAnimation();
	}

	private void clearPendingMessages(){
	    handler.removeMessages(1);
	    handler.removeMessages(2);
	    handler.removeMessages(3);
	    handler.removeMessages(4);
	    handler.removeMessages(5);
	    handler.removeMessages(6);
	    handler.removeMessages(7);
	    handler.removeMessages(8);
	    handler.removeMessages(9);
	    
	    handler.removeMessages(10);
	    handler.removeMessages(11);
	    handler.removeMessages(12);
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so each case runs on that
	 * thread and can touch gifView directly.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case 1:
				handler.sendEmptyMessageDelayed(2,firstHandoffDelay);
				break;
			case 2:
				handler.sendEmptyMessageDelayed(3,secondHandoffDelay);
				break;
			case 3:
				handler.sendEmptyMessageDelayed(4,thirdHandoffDelay);
				break;
			case 5:
			    // Pausing, rewinding to time 0 and then unpausing makes clip 1 play from its first
			    // frame on every run.
			    gifView.setMovie(movie1);
                gif1Duration = movie1.duration();
                gifView.setPaused(true);
                Log.i("gifdebug", "gif1_duration = "+gif1Duration);
                gifView.setMovieTime(0);
                gifView.setPaused(false);
                handler.sendEmptyMessageDelayed(6, firstGifDelay);
			    break;
			case 6:
				gifView.setMovie(movie2);
                gif2Duration = movie2.duration();
                Log.i("gifdebug", "gif2_duration = "+gif2Duration);
                // Fires 80 ms before clip 2 would end; code 10 then sets the time to the full
                // duration and pauses. For example, a 2000 ms clip is frozen 1920 ms after it
                // starts.
                handler.sendEmptyMessageDelayed(10, gif2Duration-80);
                gifView.setMovieTime(0);
                gifView.setPaused(false);
                handler.sendEmptyMessageDelayed(7, secondGifDelay);
				break;
			case 7:
				gifView.setMovie(movie3);
                gif3Duration = movie3.duration();
                Log.i("gifdebug", "gif3_duration = "+gif3Duration);
                handler.sendEmptyMessageDelayed(11, gif3Duration-80);
                gifView.setMovieTime(0);
                gifView.setPaused(false);
                handler.sendEmptyMessageDelayed(8, thirdGifDelay);
				break;
			case 8:
				gifView.setMovie(movie4);
                gif4Duration = movie4.duration();
                Log.i("gifdebug", "gif4_duration = "+gif4Duration);
                // Clip 4 is frozen 60 ms before its end, and no further clip follows it.
                handler.sendEmptyMessageDelayed(12, gif4Duration-60);
                gifView.setMovieTime(0);
                gifView.setPaused(false);
				break;
			case 10:
                gifView.setMovieTime(gif2Duration);
                gifView.setPaused(true);
				break;
			case 11:
                gifView.setMovieTime(gif3Duration);
                gifView.setPaused(true);
				break;
			case 12:
                gifView.setMovieTime(gif4Duration);
                gifView.setPaused(true);
                // Last step of the timeline. It drops any codes still queued, so clip 4 stays on
                // its final frame until startAnimation runs again.
                clearPendingMessages();
				break;
			default:
				break;
			}
        }
	};
}
