/*
 * Draws a vertical index of the letters A-Z plus "#" and reports which one the finger is over. The
 * view height is split into one equal slot per letter. A touch maps its y position to a slot,
 * highlights that letter, shows it in an optional overlay TextView and calls the listener. Release
 * or cancel clears all of it.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

public class SideBar1 extends View {
    /**
     * selected letter listener
     * 
     * 
     */
    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }

    /**
     * exhibition letters
     */
    public static String[] letters = { "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    private int currentIndex = -1;
    private OnTouchingLetterChangedListener listener;
    private Paint paint = new Paint();

    private TextView textView;

    public void setTextView(TextView mTextView) {
        this.textView = mTextView;
    }

    public SideBar1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SideBar1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar1(Context context) {
        super(context);
    }

    /**
     * draw fixed letters
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // The slot height is an integer, e.g. 540 px / 27 letters = 20 px. Each letter's baseline
        // sits at the bottom of its slot, centred horizontally.
        int singleHeight = height / letters.length;

        for (int i = 0; i < letters.length; i++) {
            // Paint settings are applied for each letter and cleared by reset() at the end of the
            // loop, so the selected letter's highlight colour and fake bold do not carry over to
            // the next letter.
            paint.setColor(getResources().getColor(R.color.blue_two));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(20);

            if (i == currentIndex) {
                paint.setColor(getResources().getColor(R.color.colorAccent));
                paint.setFakeBoldText(true);
            }
            float xPosition = width / 2 - paint.measureText(letters[i]) / 2;
            float yPosition = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPosition, yPosition, paint);
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = currentIndex;
        // Maps the touch y to a slot. For example, height 540 and y 130 give 130/540*27 = 6.5,
        // truncated to 6, which is "G". Values outside 0-26 are ignored below.
        final int newIndex = (int) (y / getHeight() * letters.length);

        switch (action) {
        // Release and cancel clear the highlight and hide the overlay. All other actions go to the
        // default branch.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A transparent background and currentIndex -1 remove the highlight on the next draw.
            setBackgroundDrawable(new ColorDrawable(0));
            currentIndex = -1;
            invalidate();
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            break;

        default:
            setBackgroundResource(R.drawable.sortlistview_sidebar_background1);
            // The listener and overlay update only when the slot changes, so moving within one
            // letter fires once. After release the index is -1, so touching the same letter again
            // fires again.
            if (oldIndex != newIndex) {
                if (newIndex >= 0 && newIndex < letters.length) {
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letters[newIndex]);
                    }

                    if (textView != null) {
                        textView.setText(letters[newIndex]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    currentIndex = newIndex;
                    invalidate();
                }
            }
            break;
        }
        // Always consumes the event, so this view receives the whole gesture, including move and
        // up.
        return true;
    }

    /**
     * set the letter change listener
     */
    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }
}
