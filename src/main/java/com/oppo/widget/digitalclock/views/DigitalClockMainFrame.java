/*
 * Draws two clock hands with offset shadows, rotating each hand drawable about the view centre.
 * onDraw has three modes: frozen redraws the last angles, an animation eases the hands from the
 * saved angles to the current time over 500 ms after refresh, and otherwise the current time is
 * drawn directly. The widget view supplies the start angles through refresh and saveAngles; the
 * end of an animation restores DigitalWidgetView.refreshInterval to 5000 after refresh lowered it
 * to 30. computeAngle derives a shadow tilt from a hand's angle and also resets shared scale
 * fields, so it must run before bounds are set.
 */
package com.oppo.widget.digitalclock.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.oppo.widget.digitalclock.DigitalWidgetView;
import com.oppo.widget.digitalclock.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DigitalClockMainFrame extends View {

    /**
     * Hour on the 12-hour clock, 0 to 11, as read from Calendar.HOUR.
     */
    private float hours;

    private float minutes;

    private float seconds;

    /**
     * Zero means the centre is unknown; the next draw computes it from the view bounds, and
     * onSizeChanged resets it.
     */
    private int centerX = 0;

    private int centerY = 0;

    private boolean sizeChanged = false;
    
    /**
     * Sideways shadow shift per unit of computed tilt, further scaled by shadowFactor; loaded from
     * resources.
     */
    private float translateX = 0;
    
    /**
     * Upward shadow shift, applied only when a hand is within half a degree of 180.
     */
    private float translateY = 0;
    
    /**
     * Copy of DigitalWidgetView.measuredSize taken at each draw; hand lengths are fractions of it.
     */
    private int viewSize = 0;
    
    /**
     * Pointer length as a fraction of viewSize: with viewSize 300, the pointer reaches 90 px above
     * the centre.
     */
    private float pointerScale = 0;
    
    /**
     * Shadow length fraction; computeAngle resets it to 0.300 or 0.292, and the hour hand then
     * adds 0.005.
     */
    private float shadowScale = 0;
    
    private int pointerOffsetY = 0;
    
    /**
     * Multiplier on the sideways shadow shift: 0.6 for draw angles from 0 up to 270, and 0.4 from
     * 270 on.
     */
    private float shadowFactor = 0;


    /**
     * Starts true with animStartTime 0, so the first unfrozen draw finds the animation already
     * over, ends it and resets the interval.
     */
    private boolean animating = true;

    /**
     * The animation duration in milliseconds
     */
    private int animDuration = 500;

    /**
     * The time (System.currentTimeMillis) that the hand started animating
     */
    private long animStartTime = 0;

    /**
     * Angle where the current animation began: the saved angle, or the target when nothing was
     * saved.
     */
    private float startHourAngle = 0;

    private float startMinuteAngle = 0;

    private float targetHourAngle = 0;

    private float targetMinuteAngle = 0;

    /**
     * Clockwise distance to travel, kept between 0 and 360 by adding a full turn when negative.
     */
    private float deltaHourAngle = 0;

    private float deltaMinuteAngle = 0;

    /**
     * Example: 90 degrees over 500 ms gives 2*90/250000 = 0.00072 degrees per ms squared.
     */
    private float hourAccel = 0;

    private float minuteAccel = 0;

    /**
     * Set by refresh; the next unfrozen draw consumes it to start an animation.
     */
    private boolean timeChanged = false;

    /**
     * While true, onDraw redraws the stored angles without reading the clock.
     */
    private boolean frozen = false;

    /**
     * Angles drawn last; -1 until the first unfrozen draw, so a face frozen before that draws its
     * hands at -1 degrees.
     */
    private float hourAngle = -1;

    private float minuteAngle = -1;

    /**
     * Start angles for the next animation. A negative value means none was saved, so the animation
     * starts at its target and has zero distance.
     */
    private float savedHourAngle = -1;

    private float savedMinuteAngle = -1;

    private Drawable hourPointer;

    private Drawable minutePointer;

    private Drawable hourShadow;

    private Drawable minuteShadow;

    public DigitalClockMainFrame(Context context, AttributeSet attrs) {
        // Loads the drawables and dimensions once; the scales and shadowFactor start at the
        // defaults that computeAngle restores.
        super(context, attrs);
        translateX = context.getResources().getDimension(R.dimen.translate_x);
        translateY = context.getResources().getDimension(R.dimen.translate_y);
        Resources res = getResources();
        hourPointer = res.getDrawable(R.drawable.hour_pointer);
        minutePointer = res.getDrawable(R.drawable.minute_pointer);
        hourShadow = res.getDrawable(R.drawable.hour_pointer_sd);
        minuteShadow = res.getDrawable(R.drawable.minute_pointer_sd);
        
        pointerOffsetY = (int)res.getDimension(R.dimen.pointer_offset_y);
        
        pointerScale = 0.300f;
        shadowScale = 0.300f;
        shadowFactor = 0.6f;
    }
    
    
    /**
     * Piecewise tilt: returns plateau for x from 0 up to 90 - plateau/slope, and otherwise the
     * line -slope*(x-90). With plateau 1 and slope 1, x 30 gives 1, x 89.5 gives 0.5 and x -10
     * gives 100.
     */
    private static double computeRotation(double x, double plateau, double slope) {
        if (Double.compare(x, 0.0D) < 0 || Double.compare(x, (-plateau)/slope + 90) >= 0) {
            return -slope * (x - 90D);
        } else {
            return plateau;
        }
    }
    
    
    private void setAngles(float hourAngle,float minuteAngle){
        this.hourAngle = hourAngle;
        this.minuteAngle = minuteAngle;
    }

    /**
     * Draws one hand and its shadow on a canvas rotated to drawAngle. The save and restore pair
     * keeps these rotations from carrying over to the next hand. Pointer and shadow share
     * horizontal bounds and differ only in how far above the centre they reach.
     */
    private void drawHand(Canvas canvas, Drawable pointer,Drawable shadow,float drawAngle,boolean isMinute) {
        if (centerX <= 0) {
            // Lazy centre at half the view's width and height, for example 150,150 for a 300 px
            // square.
            centerX = (this.getRight() - this.getLeft()) / 2;
            centerY = (this.getBottom() - this.getTop()) / 2;
        }
        
        // Must run before the bounds are set, because it resets the shadowScale and shadowFactor
        // that the following lines read.
        double x = computeAngle(drawAngle, 1.0D, 1.0D);
        
        pointer.setFilterBitmap(true);
        shadow.setFilterBitmap(true);
        
        canvas.save();
        // rotate to the hand's angle
        canvas.rotate(drawAngle, centerX, centerY);
        
        
        viewSize = DigitalWidgetView.measuredSize;
        
        if(!isMinute){
            // Makes the hour shadow 0.005 longer than the value computeAngle just set, for example
            // 0.305 instead of 0.300.
            shadowScale+=0.005f;
        }
        
        int intrinsicWidth = pointer.getIntrinsicWidth();
 
        
        
        // The pointer spans from viewSize*pointerScale above the centre to pointerOffsetY below
        // it, centred on its intrinsic width.
        pointer.setBounds(centerX - intrinsicWidth / 2, centerY - (int)(viewSize*pointerScale), centerX + intrinsicWidth / 2, centerY + pointerOffsetY);
        
        int left = centerX - intrinsicWidth / 2;
        int top = centerY - (int)(viewSize*shadowScale);
        int right = centerX + intrinsicWidth / 2;
        int bottom = centerY + pointerOffsetY;
        
        shadow.setBounds(left, top, right, bottom);
        // The pointer is drawn before the extra translate and rotate, so only the shadow is
        // displaced.
        pointer.draw(canvas);

        // Hour shadows tilt 1.5 times as far as minute shadows for the same computed value.
        double turnFactor = isMinute? 1D:1.5D;
        //offset the shadow sideways
        canvas.translate((float)(shadowFactor * translateX * x), 1.0F);
        //rotate around the clock center
        canvas.rotate((float)(turnFactor * x), centerX, centerY);
        //shift the shadow vertically near the 180 degree position
        if (Double.compare(Math.abs(drawAngle - 180D), 0.5D) <= 0)
        {
            canvas.translate(0, -(translateY));
        }
        // draw the shadow
        shadow.draw(canvas);
        canvas.restore();

    }
    
    // also resets the shadow scale and offset factor for the given angle
    private double computeAngle(double angle,double plateau,double slope){
        // Shifts the angle so that 0 means 3 o'clock, folds it into the range computeRotation
        // handles, and flips the sign in some ranges. Draw angle 60 gives x -30, folded to 60,
        // which yields the plateau 1. Draw angle 180 gives x 90, folded to 90, which yields -0, so
        // there is no tilt. Draw angle 270 gives x 180, then 0, then -1, with the narrower 0.292
        // scale and 0.4 factor.
        double x = angle - 90D;
        double absPlateau = Math.abs(1.0D);
        double absSlope = Math.abs(1.0D);
        // Defaults are restored on every call, so the narrower values below apply only to the last
        // two ranges.
        shadowScale = 0.300f;
        shadowFactor = 0.6f;
        
        if (Double.compare(x, -90D) >= 0 && Double.compare(x, 0D) < 0) {
            x += 90D;
            x = computeRotation(x, absPlateau, absSlope);
         } else if (Double.compare(x, 0D) >= 0 && Double.compare(x, 45D) < 0) {
            x = computeRotation(x, absPlateau, absSlope);
         } else if (Double.compare(x, 45D) >= 0 && Double.compare(x, 90D) < 0) {
            x = computeRotation(x, absPlateau, absSlope);
            x = -x;
         } else if (Double.compare(x, 90D) >= 0 && Double.compare(x, 180D) < 0) {
            x = 180 - x;
            x = computeRotation(x, absPlateau, absSlope);
            x = -x;
         } else if (Double.compare(x, 180D) >= 0 && Double.compare(x, 225D) < 0) {
            x = computeRotation(x - 180D, absPlateau, absSlope);
            x = -x;
            shadowScale = 0.292000f;
            shadowFactor = 0.4f;
         } else {
             // Covers x from 225 up, and also any draw angle below 0, where x is under -90.
             x = computeRotation(x - 180D, absPlateau, absSlope);
            shadowScale = 0.292000f;
            shadowFactor = 0.4f;
        }
        
        return x;
    }

    /**
     * Indicate that the time changed, so the view animates to the new time. Set
     * the rate at which the minute and hour hands will move.
     */
    public final void refresh() {
        // keep the current angles as the animation start
        saveAngles();
        timeChanged = true;
        // Thirty-millisecond ticks let the 500 ms animation be drawn in many frames; onDraw
        // restores 5000 when the animation ends.
        DigitalWidgetView.refreshInterval = 30;
    }

    public final void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * Save clock current angle.
     */
    public final void saveAngles() {

        // Before any unfrozen draw these copy -1, which onDraw reads as nothing saved.
        savedHourAngle = hourAngle;
        savedMinuteAngle = minuteAngle;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Frozen mode reuses the stored angles and never reads the clock.
        if (frozen) {

            canvas
                    .setDrawFilter(new PaintFlagsDrawFilter(0,
                            Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            if (sizeChanged) {
                sizeChanged = false;
            }

            // draw the hands at their last angles
            drawHand(canvas, hourPointer, hourShadow, hourAngle,false);
            drawHand(canvas, minutePointer, minuteShadow, minuteAngle,true);

            canvas.setDrawFilter(null);
        } else {
            // update hour and minute hand angle
            if (timeChanged) {
                // Angles are measured clockwise from 12. At 3:30:00 the hour target is 3/12*360 +
                // 30/60*360/12 = 105 and the minute target is 180.
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                hours = calendar.get(Calendar.HOUR);
                minutes = calendar.get(Calendar.MINUTE);
                seconds = calendar.get(Calendar.SECOND);

                targetHourAngle = hours / 12F * 360
                        + (minutes / 60F * 360 / 12);
                targetMinuteAngle = minutes / 60F * 360
                        + (seconds / 60F * 360 / 60);

                // start a new animation at the saved angle, if any
                startHourAngle = (savedHourAngle < 0) ? targetHourAngle
                        : savedHourAngle;
                startMinuteAngle = (savedMinuteAngle < 0) ? targetMinuteAngle
                        : savedMinuteAngle;
                deltaHourAngle = targetHourAngle - startHourAngle;
                deltaMinuteAngle = targetMinuteAngle - startMinuteAngle;
                // constant acceleration is chosen to make the hand come to rest
                // after a predetermined amount of time:
                // A = 2d/T^2 where d is the change in distance
                if (deltaHourAngle < 0f) {
                    // Keeps the motion clockwise: going from 350 to 10, the delta -340 becomes 20.
                    deltaHourAngle += 360f;
                }
                if (deltaMinuteAngle < 0f) {
                    deltaMinuteAngle += 360f;
                }

                // The duration is in ms, so the accelerations are in degrees per ms squared.
                float durationSquared = (float) Math.pow(animDuration, 2);
                hourAccel = 2f * deltaHourAngle / durationSquared;
                minuteAccel = 2f * deltaMinuteAngle / durationSquared;

                animStartTime = System.currentTimeMillis();

                animating = true;
                timeChanged = false;
            }

            // stop the animation if it is over
            if (animating
                    && System.currentTimeMillis() - animStartTime >= animDuration) {
                // Ending restores the 5 second tick interval that refresh lowered.
                animating = false;
                DigitalWidgetView.refreshInterval = 5000;

            }

            if (animating) {
                // we are still animating
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));

                if (centerX <= 0) {
                    centerX = (this.getRight() - this.getLeft()) / 2;
                    centerY = (this.getBottom() - this.getTop()) / 2;
                }
                if (sizeChanged) {
                    sizeChanged = false;
                }

                // Position is d - A(T-t)^2/2, fast at first and slowing to rest at T. With delta
                // 90 and 250 ms remaining: 90 - 0.00072*62500/2 = 67.5 degrees past the start.
                long timeElapsed = System.currentTimeMillis() - animStartTime;
                float remainingSquared = (float) Math.pow(animDuration - timeElapsed, 2);
                float hourOffset = deltaHourAngle - hourAccel
                        * remainingSquared / 2;
                float minuteOffset = deltaMinuteAngle - remainingSquared
                        * minuteAccel / 2;

                hourOffset += startHourAngle;
                minuteOffset += startMinuteAngle;

                // Start plus delta stays below 720, so one subtraction brings the angle back into
                // range.
                if (hourOffset > 360f) {
                    hourOffset -= 360f;
                }
                if (minuteOffset > 360f) {
                    minuteOffset -= 360f;
                }
                setAngles(hourOffset,minuteOffset);
                drawHand(canvas, hourPointer, hourShadow, hourOffset, false);
                drawHand(canvas, minutePointer, minuteShadow, minuteOffset, true);

                canvas.setDrawFilter(null);

            } else {
                // we are not animating, so just draw the clock
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                if (centerX <= 0) {
                    centerX = (this.getRight() - this.getLeft()) / 2;
                    centerY = (this.getBottom() - this.getTop()) / 2;
                }
                // Computes the current angles in the same way as the animation target, then draws
                // both hands inline, step for step as drawHand does.
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                hours = calendar.get(Calendar.HOUR);
                minutes = calendar.get(Calendar.MINUTE);
                seconds = calendar.get(Calendar.SECOND);
               
                float hourDrawAngle = hours / 12F * 360
                        + (minutes / 60F * 360 / 12);
                float minuteDrawAngle = minutes / 60F * 360
                        + (seconds / 60F * 360 / 60);

                setAngles(hourDrawAngle,minuteDrawAngle);

                if (sizeChanged) {
                    sizeChanged = false;
                }

                // hour hand, its shadow rotated by 1.5 times the computed angle, as in drawHand
                double hourRotation = computeAngle(hourDrawAngle, 1.0D, 1.0D);
                hourPointer.setFilterBitmap(true);
                hourShadow.setFilterBitmap(true);
                canvas.save();
                canvas.rotate(hourDrawAngle, centerX, centerY);
                viewSize = DigitalWidgetView.measuredSize;
                shadowScale += 0.005f;
                int hourWidth = hourPointer.getIntrinsicWidth();
                hourPointer.setBounds(centerX - hourWidth / 2, centerY - (int)(viewSize*pointerScale), centerX + hourWidth / 2, centerY + pointerOffsetY);
                int hourLeft = centerX - hourWidth / 2;
                int hourTop = centerY - (int)(viewSize*shadowScale);
                int hourRight = centerX + hourWidth / 2;
                int hourBottom = centerY + pointerOffsetY;
                hourShadow.setBounds(hourLeft, hourTop, hourRight, hourBottom);
                hourPointer.draw(canvas);
                canvas.translate((float)(shadowFactor * translateX * hourRotation), 1.0F);
                canvas.rotate((float)(hourRotation * 1.5D), centerX, centerY);
                if (Double.compare(Math.abs(hourDrawAngle - 180D), 0.5D) <= 0) {
                    canvas.translate(0, -(translateY));
                }
                hourShadow.draw(canvas);
                canvas.restore();

                // minute hand
                double minuteRotation = computeAngle(minuteDrawAngle, 1.0D, 1.0D);
                minutePointer.setFilterBitmap(true);
                minuteShadow.setFilterBitmap(true);
                canvas.save();
                canvas.rotate(minuteDrawAngle, centerX, centerY);
                // The minute hand gets no 0.005 increase, so its shadow uses exactly the scale
                // that computeAngle just set.
                viewSize = DigitalWidgetView.measuredSize;
                int minuteWidth = minutePointer.getIntrinsicWidth();
                minutePointer.setBounds(centerX - minuteWidth / 2, centerY - (int)(viewSize*pointerScale), centerX + minuteWidth / 2, centerY + pointerOffsetY);
                int minuteLeft = centerX - minuteWidth / 2;
                int minuteTop = centerY - (int)(viewSize*shadowScale);
                int minuteRight = centerX + minuteWidth / 2;
                int minuteBottom = centerY + pointerOffsetY;
                minuteShadow.setBounds(minuteLeft, minuteTop, minuteRight, minuteBottom);
                minutePointer.draw(canvas);
                canvas.translate((float)(shadowFactor * translateX * minuteRotation), 1.0F);
                canvas.rotate((float)(minuteRotation * 1.0D), centerX, centerY);
                if (Double.compare(Math.abs(minuteDrawAngle - 180D), 0.5D) <= 0) {
                    canvas.translate(0, -(translateY));
                }
                minuteShadow.draw(canvas);
                canvas.restore();

                canvas.setDrawFilter(null);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only onDraw clears this flag again.
        sizeChanged = true;
        // the next draw works the centre out again
        centerX = 0;
    }

}
