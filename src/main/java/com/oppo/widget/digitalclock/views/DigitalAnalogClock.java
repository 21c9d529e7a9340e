/*
 * Draws an analog clock's hour and minute hands as drawables, each with a shadow that is shifted
 * and tilted according to which half of the dial the hand points at. invalidateClock asks for a
 * new time reading, and it shortens the refresh interval shared through DigitalWidgetView. The
 * next onDraw then sweeps the hands from their last drawn angles to the current time over
 * animDuration ms on an ease-out curve. When the sweep ends, onDraw restores the long interval and
 * draws straight from the clock. lastHourAngle and lastMinuteAngle carry each drawn position
 * forward, and setStaticDisplay(true) freezes the hands there.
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

public class DigitalAnalogClock extends View {

    private int centerX;
    private int centerY;
    /**
     * When true, onDraw ignores the clock and animation state entirely.
     */
    private boolean staticDisplay;
    private Drawable hourPointerShadow;
    private Drawable hourPointer;
    private Drawable minutePointerShadow;
    private Drawable minutePointer;
    /**
     * Shadow offset scales in pixels, read from dimension resources and multiplied in drawHand by
     * the quadrant factor.
     */
    private float translateX;
    private float translateY;
    /**
     * Set by onSizeChanged and cleared by each onDraw branch; nothing else reads it.
     */
    private boolean pendingLayout;
    /**
     * Kept as float so hours / 12 and minutes / 60 divide without truncating; as ints, 3 / 12
     * would be 0.
     */
    private float hours;
    private float minutes;
    private float seconds;
    private boolean animating;
    private int animDuration;
    private long animStartTime;
    private float fromHourAngle;
    private float fromMinuteAngle;
    private float hourAngle;
    private float minuteAngle;
    private float hourDelta;
    private float minuteDelta;
    private float hourAccel;
    private float minuteAccel;
    private boolean needsUpdate;
    /**
     * Angles of the frame last drawn; the saved pair below is the start of the next sweep, copied
     * over by saveCurrentAngles.
     */
    private float lastHourAngle;
    private float savedLastHourAngle;
    private float lastMinuteAngle;
    private float savedLastMinuteAngle;

    public DigitalAnalogClock(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.centerX = 0;
        this.centerY = 0;
        this.pendingLayout = false;
        this.translateX = 0;
        this.translateY = 0;
        // Starting as animating with animStartTime 0 means the first onDraw finds the sweep
        // already expired and falls straight to drawing the live time.
        this.animating = true;
        this.animDuration = 500;
        this.animStartTime = 0;
        this.fromHourAngle = 0;
        this.fromMinuteAngle = 0;
        this.hourAngle = 0;
        this.minuteAngle = 0;
        this.hourDelta = 0;
        this.minuteDelta = 0;
        this.hourAccel = 0;
        this.minuteAccel = 0;
        this.needsUpdate = false;
        this.staticDisplay = false;
        // -1 marks that no angle has been recorded yet; onDraw then starts a sweep at its own
        // target.
        this.lastHourAngle = -1;
        this.savedLastHourAngle = -1;
        this.lastMinuteAngle = -1;
        this.savedLastMinuteAngle = -1;
        final Resources resources = context.getResources();
        this.translateX = resources.getDimension(R.dimen.translate_x);
        this.translateY = resources.getDimension(R.dimen.translate_y);
        Resources res = this.getResources();
        this.hourPointer = res.getDrawable(R.drawable.hour_pointer);
        this.minutePointer = res.getDrawable(R.drawable.minute_pointer);
        this.hourPointerShadow = res.getDrawable(R.drawable.hour_pointer_sd);
        this.minutePointerShadow = res.getDrawable(R.drawable.minute_pointer_sd);
    }

    // Shadow offset factor for a hand angle: constant "a" near the top, linear falloff past it
    private static double calcTrans(final double angle, final double a, final double ratio) {
        // drawHand passes a = 1 and ratio = 1, so the threshold is 89: angle 45 returns 1, 89.5
        // returns 0.5 and 90 returns 0.
        if (Double.compare(angle, 0) < 0 || Double.compare(angle, -a / ratio + 90) >= 0) {
            return -ratio * (angle - 90);
        } else {
            return a;
        }
    }

    private void setLastAngles(final float a, final float b) {
        this.lastHourAngle = a;
        this.lastMinuteAngle = b;
    }

    /**
     * Rotates the canvas to angle about the center, draws the hand, then offsets and tilts the
     * canvas further to draw the shadow; isMinute picks the shadow scale, heightFromHand picks
     * which drawable's height sizes both bounds.
     */
    private void drawHand(final Canvas canvas, final Drawable hand, final Drawable shadow, final float angle, final boolean isMinute, final boolean heightFromHand) {
        double A = 1;
        double R = 1;
        double diff = angle - 90;
        A = Math.abs(A);
        R = Math.abs(R);
        // diff becomes a factor in [-1, 1] chosen by quadrant: angle 45 gives 1, 179.5 gives 0.5,
        // 180 gives 0 and 225 gives -1, so the shadow leans one way on the right half of the dial
        // and the other way on the left.
        if (Double.compare(diff, -90) >= 0 && Double.compare(diff, 0) < 0) {
            diff += 90;
            diff = calcTrans(diff, A, R);
        } else if (Double.compare(diff, 0) >= 0 && Double.compare(diff, 90) < 0) {
            diff = calcTrans(diff, A, R);
        } else if (Double.compare(diff, 90) >= 0 && Double.compare(diff, 180) < 0) {
            diff = 180 - diff;
            diff = -calcTrans(diff, A, R);
        } else {
            diff -= 180;
            diff = -calcTrans(diff, A, R);
        }

        hand.setFilterBitmap(true);
        shadow.setFilterBitmap(true);
        // save/restore keeps this hand's rotation and shadow offsets from carrying over to the
        // next hand drawn.
        canvas.save();
        canvas.rotate(angle, this.centerX, this.centerY);
        final int handleWidth = hand.getIntrinsicWidth();
        final int handleHeight = (heightFromHand ? hand : shadow).getIntrinsicHeight();
        // 131 * handleHeight is computed before dividing by 161; with a 161-pixel image the hand
        // spans centerY - 131 to centerY + 30, so it pivots 30/161 of its height above its bottom
        // edge.
        hand.setBounds(this.centerX - handleWidth / 2, this.centerY - 131 * handleHeight / 161, this.centerX + handleWidth / 2, this.centerY + 30 * handleHeight / 161);
        shadow.setBounds(this.centerX - handleWidth / 2, this.centerY - 131 * handleHeight / 161, this.centerX + handleWidth / 2, this.centerY + 30 * handleHeight / 161);
        hand.draw(canvas);
        // At factor 1 the hour shadow moves translateX and turns 1.5 degrees, the minute shadow
        // 0.8 * translateX and 1 degree; this happens after hand.draw, so only the shadow is
        // moved.
        double a = 1.0;
        double ratio = 1.5;
        if (isMinute) {
            a = 0.8;
            ratio = 1.0;
        }
        canvas.translate((float) (a * this.translateX * diff), 0.0f);
        canvas.rotate((float) (ratio * diff), this.centerX, this.centerY);
        // Near straight down the factor is close to 0, so the shadow gets an extra shift of
        // translateY along the rotated hand axis.
        if (Double.compare(Math.abs(angle - 180), 0.5) <= 0) {
            canvas.translate(0.0f, -this.translateY);
        }
        shadow.draw(canvas);
        canvas.restore();
    }

    public final void invalidateClock() {
        // While a sweep runs, the angles drawn so far become the new start, so a request mid-sweep
        // continues from where the hands are; otherwise the start is whatever saveCurrentAngles
        // last stored.
        if (!this.animating) {
            this.needsUpdate = true;
        } else {
            this.saveCurrentAngles();
            this.needsUpdate = true;
        }
        // onDraw sets this back to 5000 once animDuration has passed.
        DigitalWidgetView.refreshInterval = 30;
    }

    public final void setStaticDisplay(final boolean isStatic) {
        this.staticDisplay = isStatic;
    }

    /**
     * Public; invalidateClock calls it only while a sweep is running.
     */
    public final void saveCurrentAngles() {
        this.savedLastHourAngle = this.lastHourAngle;
        this.savedLastMinuteAngle = this.lastMinuteAngle;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.staticDisplay) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            if (this.pendingLayout) {
                this.pendingLayout = false;
            }
            // Static mode reads no clock and uses the last recorded angles, so the hands stay
            // where the last frame left them.
            this.drawHand(canvas, this.hourPointer, this.hourPointerShadow, this.lastHourAngle, false, false);
            this.drawHand(canvas, this.minutePointer, this.minutePointerShadow, this.lastMinuteAngle, true, false);
            canvas.setDrawFilter(null);
        } else {
            if (this.needsUpdate) {
                final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                this.hours = cal.get(Calendar.HOUR);
                this.minutes = cal.get(Calendar.MINUTE);
                this.seconds = cal.get(Calendar.SECOND);
                // HOUR runs from 0 to 11; at 3:30:00 the hour hand is at 90 + 15 = 105° and the
                // minute hand at 180°.
                this.hourAngle = 360.0f * (this.hours / 12) + 360.0f * (this.minutes / 60) / 12;
                this.minuteAngle = 360.0f * (this.minutes / 60) + 360.0f * (this.seconds / 60) / 60;
                // With no saved start (-1), the start equals the target, both deltas are 0 and the
                // hands simply appear at the time.
                this.fromHourAngle = ((this.savedLastHourAngle < 0) ? this.hourAngle : this.savedLastHourAngle);
                this.fromMinuteAngle = ((this.savedLastMinuteAngle < 0) ? this.minuteAngle : this.savedLastMinuteAngle);
                this.hourDelta = this.hourAngle - this.fromHourAngle;
                this.minuteDelta = this.minuteAngle - this.fromMinuteAngle;
                // Deltas are wrapped into [0, 360) so the hands always sweep clockwise: going from
                // 350 to 10 gives -340 + 360 = 20 degrees.
                if (this.hourDelta < 0) {
                    this.hourDelta += 360.0f;
                }
                if (this.minuteDelta < 0) {
                    this.minuteDelta += 360.0f;
                }
                // Decelerating sweep: the hands cover the delta in animDuration ms
                final float timeSquared = (float) Math.pow(this.animDuration, 2.0);
                // Stored as 2 * delta / T², so accel * T² / 2 equals delta; with delta 20 and T
                // 500 this is 0.00016.
                this.hourAccel = 2.0f * this.hourDelta / timeSquared;
                this.minuteAccel = 2.0f * this.minuteDelta / timeSquared;
                this.animStartTime = System.currentTimeMillis();
                this.animating = true;
                this.needsUpdate = false;
            }

            // The end test runs before drawing, so the frame that passes animDuration is drawn
            // from the live time instead of from the curve.
            if (this.animating && System.currentTimeMillis() - this.animStartTime >= this.animDuration) {
                this.animating = false;
                DigitalWidgetView.refreshInterval = 5000;
            }
            if (this.animating) {
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                // The center is taken from the laid-out size only while centerX is still 0 or
                // less.
                if (this.centerX <= 0) {
                    this.centerX = (this.getRight() - this.getLeft()) / 2;
                    this.centerY = (this.getBottom() - this.getTop()) / 2;
                }
                if (this.pendingLayout) {
                    this.pendingLayout = false;
                }
                final long elapsedTime = System.currentTimeMillis() - this.animStartTime;
                // The offset drawn is delta - delta * ((T - t) / T)²: 0 at t = 0, delta at t = T,
                // and 15 of 20 degrees at t = 250.
                final float timeLeftSquared = (float) Math.pow(this.animDuration - elapsedTime, 2.0);
                final float currHourVel = this.hourAccel * timeLeftSquared;
                final float currHourDelta = this.hourDelta - currHourVel / 2.0f;
                final float currMinuteVel = this.minuteAccel * timeLeftSquared;
                final float currMinuteDelta = this.minuteDelta - currMinuteVel / 2.0f;
                float currentHourAngle = this.fromHourAngle + currHourDelta;
                float currentMinuteAngle = this.fromMinuteAngle + currMinuteDelta;
                // start + delta stays below 720, so one subtraction is enough: 350 + 15 = 365
                // wraps to 5.
                if (currentHourAngle > 360.0f) {
                    currentHourAngle -= 360.0f;
                }
                if (currentMinuteAngle > 360.0f) {
                    currentMinuteAngle -= 360.0f;
                }
                // Recording the drawn angles lets a later invalidateClock or static display resume
                // from this exact position.
                this.setLastAngles(currentHourAngle, currentMinuteAngle);
                this.drawHand(canvas, this.hourPointer, this.hourPointerShadow, currentHourAngle, false, false);
                this.drawHand(canvas, this.minutePointer, this.minutePointerShadow, currentMinuteAngle, true, false);
                canvas.setDrawFilter(null);
            } else {
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                if (this.centerX <= 0) {
                    this.centerX = (this.getRight() - this.getLeft()) / 2;
                    this.centerY = (this.getBottom() - this.getTop()) / 2;
                }
                final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                this.hours = cal.get(Calendar.HOUR);
                this.minutes = cal.get(Calendar.MINUTE);
                this.seconds = cal.get(Calendar.SECOND);
                this.setLastAngles(360.0f * (this.hours / 12) + 360.0f * (this.minutes / 60) / 12, 360.0f * (this.minutes / 60) + 360.0f * (this.seconds / 60) / 60);
                if (this.pendingLayout) {
                    this.pendingLayout = false;
                }
                // Here bounds use each hand's own height, where the sweep and static paths size
                // both drawables from the shadow's height.
                this.drawHand(canvas, this.hourPointer, this.hourPointerShadow, 360.0f * (this.hours / 12) + 360.0f * (this.minutes / 60) / 12, false, true);
                this.drawHand(canvas, this.minutePointer, this.minutePointerShadow, 360.0f * (this.minutes / 60) + 360.0f * (this.seconds / 60) / 60, true, true);
                canvas.setDrawFilter(null);
            }
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Only raises the flag; the center is computed in onDraw.
        this.pendingLayout = true;
    }

}
