/*
 * Computes scroll positions over time for two kinds of motion: startScroll sets a fixed-distance
 * move eased by the given interpolator or by viscousFluid, and fling sets a decelerating move
 * whose distance and duration follow from the start velocity and whose progress comes from the
 * SPLINE_POSITION table built once in the static block. Both only record start values, target and
 * start time. Callers then poll computeScrollOffset, typically each animation frame, and read
 * getCurrX and getCurrY. The mode field picks the formula computeScrollOffset uses, and finished
 * stops polling once the target is reached or the duration has passed.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
    /**
     * 0 after startScroll, 1 after fling; computeScrollOffset switches on it.
     */
    private int mode;
    private int startX;
    private int startY;
    private int finalX;
    private int finalY;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    private boolean flywheel;
    private boolean finished = true;
    /**
     * Start speed of the last fling, the length of the (velX, velY) vector; only fling sets it.
     */
    private float currVelocity;
    private float deceleration;
    private final float pixelsPerInch;
    private Interpolator interpolator;

    /**
     * About 2.7305 (ln 0.75 / ln 0.9); fling uses it in the exponents for both duration and
     * distance.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.75) / Math.log(0.9));
    private static float START_TENSION = 0.4f;
    private static float END_TENSION = 1.0f - START_TENSION;
    private static final int NB_SAMPLES = 100;
    /**
     * Position fraction of the fling curve at each hundredth of its duration, filled once by the
     * static block; entry 100 is 1.
     */
    private static final float[] SPLINE_POSITION = new float[NB_SAMPLES + 1];
    private static float viscosity = 8F;
    /**
     * Milliseconds since the last startScroll or fling, on the same animation clock the rest of
     * the class uses.
     */
    public int timePassed(){
        return (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);                
    }
    
    public FlingScroller(Context context, Interpolator interpolator){
        this(context, interpolator, true);
    }
    
    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel){
        this.interpolator = interpolator;
        // 160 times the display density, which Android defines as the screen dpi divided by 160.
        pixelsPerInch = 160F * context.getResources().getDisplayMetrics().density;
        // Scales the system scroll friction by pixelsPerInch and a fixed factor; only
        // getCurrVelocity reads the result.
        deceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
    }
    
    private float computeDeceleration(float friction){
        return 386.0878F * pixelsPerInch * friction;
    }
    
    public final boolean isFinished(){
        return finished;
    }
    
    public final void setFinished(boolean finished){
        this.finished = finished;
    }
    public final int getCurrX(){
        return currX;
    }
    
    /**
     * Falls linearly from the fling start speed, each elapsed millisecond subtracting deceleration
     * / 2000; nothing clamps it at zero.
     */
    public float getCurrVelocity(){
        return currVelocity - (deceleration * timePassed() / 2000F);
    }
    
    public final int getCurrY(){
        return currY;
    }
    public final int getFinalX(){
        return finalX;
    }
    /**
     * Returns true whenever a move was running at the start of the call, including the call that
     * ends it, so the caller applies currX and currY once more; false only once finished is
     * already set.
     */
    public boolean computeScrollOffset(){   
        if(finished){
            return false;
        }
        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
        // Past the duration both modes snap to the final point, so rounding never leaves the view
        // short of its target.
        if(timePassed < duration){
            switch (mode){
                case 0 :
                    // Fraction of the duration elapsed, from 0 up to below 1, using the reciprocal
                    // cached by startScroll instead of a division each frame.
                    float elapsedFraction = (float)timePassed * durationReciprocal;
                    float progress;
                    if(interpolator == null)
                        progress = viscousFluid(elapsedFraction);
                    else
                        progress = interpolator.getInterpolation(elapsedFraction);
                    currX = startX + Math.round(progress * deltaX);
                    currY = startY + Math.round(progress * deltaY);
                    break;
                case 1 :
                    // Linear interpolation between the two nearest table samples: at pos 0.255,
                    // index is 25 and the result lies halfway between SPLINE_POSITION[25] and
                    // [26]. pos stays below 1 here, so index + 1 is at most 100.
                    float pos = (float)timePassed / (float)(duration);
                    int index = (int)(NB_SAMPLES * pos);
                    float sampleTime = (float)index / NB_SAMPLES;
                    float nextSampleTime = (float)(index + 1) / NB_SAMPLES;
                    float samplePosition = SPLINE_POSITION[index];
                    float nextSamplePosition = SPLINE_POSITION[index + 1];
                    float distanceFraction = samplePosition + (pos - sampleTime) / (nextSampleTime - sampleTime) * (nextSamplePosition - samplePosition);
                    currX = startX + Math.round(distanceFraction * (float)(finalX - startX));
                    // Clamping to the fling bounds can hold the position at the target before time
                    // runs out, which then ends the fling early.
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);
                    currY = startY + Math.round(distanceFraction * (float)(finalY - startY));
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);
                    if(currX == finalX && currY == finalY)
                        finished = true;
                    break;
            }
        } else {
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }
    
    /**
     * Duration is in milliseconds; its reciprocal is cached so each frame only multiplies.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration){
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        durationReciprocal = 1.0F / (float)this.duration;
    }
    
    public void fling(int startX, int startY, int velX, int velY, int minX, int maxX, int minY, int maxY){
        // With flywheel on and a move still running, the current speed is projected onto the
        // direction from the last start to its target and added only when both components keep
        // their signs, so a repeated fling the same way speeds up.
        if(flywheel && !finished){
            // split the remaining velocity along the current scroll direction
            float oldVelocity = getCurrVelocity();
            float dx = finalX - this.startX;
            float dy = finalY - this.startY;
            float hyp = (float)Math.sqrt(dx * dx + dy * dy);
            float oldVelocityX = dx / hyp * oldVelocity;
            float oldVelocityY = dy / hyp * oldVelocity;
            if(Math.signum(velX) == Math.signum(oldVelocityX) && Math.signum(velY) == Math.signum(oldVelocityY)){
                velX += oldVelocityX;
                velY += oldVelocityY;
            }
        }
        mode = 1;
        finished = false;
        float velocity = (float)Math.sqrt(velX * velX + velY * velY);
        currVelocity = velocity;
        // Worked case: a speed of 2000 gives log(0.4 * 2000 / 800) = 0, so duration is 1000 ms and
        // totalDistance is 800; a speed of 4000 gives about 1492 ms and 2388 pixels.
        double viscos = Math.log(START_TENSION * velocity / maxVelocity);
        duration = (int)(1000D * Math.exp(viscos / (DECELERATION_RATE - 1D)));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        // The unit direction vector splits totalDistance between the axes; with zero speed both
        // coefficients fall back to 1.
        float coeffX = velocity != 0.0F ? (float)velX / velocity : 1.0F;
        float coeffY = velocity != 0.0F ? (float)velY / velocity : 1.0F;
        int totalDistance = (int)(maxVelocity * Math.exp(DECELERATION_RATE  / (DECELERATION_RATE - 1D) * viscos));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // The target is clamped to the given bounds, and computeScrollOffset clamps every frame to
        // the same bounds.
        finalX = startX + Math.round(coeffX * totalDistance);
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);
        finalY = startY + Math.round(coeffY * totalDistance);
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    /**
     * Easing for startScroll when no interpolator is given: input is scaled by viscosity (8), the
     * first branch rises slowly, and past 1 the curve nears its limit exponentially, starting at
     * 0.36787945, the value the first branch reaches at x = 1. Multiplying by splineNormalization
     * makes an input of 1 return exactly 1.
     */
    static float viscousFluid(float x)
    {
        x *= viscosity;
        float f;
        if(x < 1.0F)
            f = x - (1.0F - (float)Math.exp(-x));
        else
            f = 0.36787945F + (1.0F - (float)Math.exp(1.0F - x)) * 0.63212055F;
        return f * splineNormalization;
    }

    private static float maxVelocity = 800F;
    private static float splineNormalization = 1.0F;

    /**
     * Runs after the field initializers above, so splineNormalization is still 1 when
     * viscousFluid(1) is called to compute it. For each time fraction alpha, bisection finds the
     * curve parameter x whose time coordinate is within 1e-5 of alpha; x_min carries over because
     * the solution grows with alpha, which shortens each search.
     */
    static
    {
        float x_min = 0.0F;
        for(int i = 0; i <= NB_SAMPLES; i++)
        {
            float alpha = (float)i / NB_SAMPLES;
            float x_max = 1.0F;
            float x;
            float tx;
            float coef;
            do
            {
                x = x_min + (x_max - x_min) / 2.0F;
                coef = 3F * x * (1.0F - x);
                // Time coordinate of a cubic curve with inner weights START_TENSION and
                // END_TENSION; the stored position uses the same form with both inner weights at
                // 1, which reduces to coef + x cubed.
                tx = coef * ((1.0F - x) * START_TENSION + x * END_TENSION) + x * x * x;
                if((double)Math.abs(tx - alpha) < 1.0000000000000001E-005D)
                    break;
                if(tx > alpha)
                    x_max = x;
                else
                    x_min = x;
            } while(true);
            SPLINE_POSITION[i] = coef + x * x * x;
        }

        // Forces the last sample to exactly 1 so a fling covers its full distance despite the
        // bisection tolerance.
        SPLINE_POSITION[NB_SAMPLES] = 1.0F;

        splineNormalization = 1.0F / viscousFluid(1.0F);
    }
}
