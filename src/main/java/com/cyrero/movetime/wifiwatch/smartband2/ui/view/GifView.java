package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF through android.graphics.Movie. While paused it shows the frame at the movie time
 * last set; while playing it advances with the clock and loops.
 */
public class GifView extends View {
    private Movie movie;
    private int movieTime;
    private long playStart;
    private boolean paused;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing needs the software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int rawId) {
        try (InputStream stream = getResources().openRawResource(rawId)) {
            setMovie(Movie.decodeStream(stream));
        } catch (IOException ignored) {
        }
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
        invalidate();
    }

    /** Sets the shown position in milliseconds; playing goes on from there. */
    public void setMovieTime(int time) {
        movieTime = time;
        playStart = SystemClock.uptimeMillis() - time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        if (this.paused && !paused) {
            // resume from the frame shown while paused
            playStart = SystemClock.uptimeMillis() - movieTime;
        }
        this.paused = paused;
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        if (!paused) {
            int duration = movie.duration();
            long elapsed = SystemClock.uptimeMillis() - playStart;
            movieTime = duration > 0 ? (int) (elapsed % duration) : 0;
        }
        movie.setTime(movieTime);
        float left = (getWidth() - movie.width()) / 2f;
        float top = (getHeight() - movie.height()) / 2f;
        movie.draw(canvas, left, top);
        if (!paused) {
            postInvalidateOnAnimation();
        }
    }
}
