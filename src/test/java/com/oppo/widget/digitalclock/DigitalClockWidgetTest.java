/*
 * Robolectric tests that place the clock widget through the test launcher activity, then drive it
 * with numeric command codes, system broadcasts and taps, and check the result. Most checks read
 * state that DigitalWidgetView exposes: whether its tick runnable is posted, its static
 * refreshInterval and measuredSize, and what its draw pass records on a Screen. The @Before method
 * sets the default time zone and the refresh interval before the activity is built, so the widget
 * starts under those values. The @After method puts the zone back because the default is global to
 * the JVM.
 */
package com.oppo.widget.digitalclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DigitalClockWidgetTest {

    private final TimeZone zone = TimeZone.getDefault();
    private LauncherExample.Launcher launcher;
    private DigitalWidgetFrame frame;
    private DigitalWidgetView clock;

    /** A screen that notes the turns and the images drawn on it. */
    private static class Screen extends Canvas {
        final List<Float> turns = new ArrayList<>();
        final List<Bitmap> images = new ArrayList<>();

        Screen() {
            super(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            turns.add(degrees);
            super.rotate(degrees);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            images.add(bitmap);
            super.drawBitmap(bitmap, left, top, paint);
        }
    }

    @Before
    public void placeWidget() {
        // local time half past the hour, so that neither hand stands at 0 degrees
        long now = System.currentTimeMillis();
        // The offset cancels the current minutes and seconds within the hour, so local time is
        // exactly half past at setup; e.g. 10 minutes past in UTC gives an offset of +20 minutes.
        // The offset ranges from minus to plus 30 minutes.
        TimeZone.setDefault(new SimpleTimeZone((int) (1_800_000 - now % 3_600_000), "half past"));
        DigitalWidgetView.refreshInterval = 5000;
        launcher = Robolectric.buildActivity(LauncherExample.Launcher.class).setup().get();
        frame = launcher.widget;
        clock = (DigitalWidgetView) frame.getChildAt(0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private boolean ticking() {
        // Ticking means the view is still attached and its tick runnable is waiting in the
        // handler.
        return !clock.detached && clock.tickHandler.hasCallbacks(clock.tickRunnable);
    }

    private static void idle(int millis) {
        // Advances the main looper's clock and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling is what delivers the broadcast before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placesTheWidgetFromTheProviderInfo() {
        assertEquals(DigitalClockWidgetProvider.class.getName(), launcher.provider.name);
        assertSame(clock.clockFrame, clock.findViewById(R.id.digital_clock_main_frame));
        // The cell is 300 wide and 200 high, and the clock measures as a 200-pixel square.
        assertEquals(200, DigitalWidgetView.measuredSize);
        assertEquals(200, clock.getMeasuredWidth());
        assertEquals(200, clock.getMeasuredHeight());
    }

    @Test
    public void sweepsThenRestsAtTheTimeAndTicksEveryFiveSeconds() throws Exception {
        // Resuming starts the sweep animation, which redraws every 30 ms until it reaches the
        // current time.
        frame.onCommand(16, new int[] {0}, null);
        assertEquals(30, DigitalWidgetView.refreshInterval);
        clock.clockFrame.draw(new Screen());
        assertEquals(30, DigitalWidgetView.refreshInterval);
        idle(100);
        assertTrue(ticking());

        // The pause lets the sweep run out before the next draw.
        Thread.sleep(500);
        Screen rest = new Screen();
        clock.clockFrame.draw(rest);
        Calendar time = Calendar.getInstance();
        assertEquals(5000, DigitalWidgetView.refreshInterval);
        // The first rotation is the hour hand: 30 degrees per hour plus 15 for the half hour, e.g.
        // 3:30 gives 105.
        assertEquals(time.get(Calendar.HOUR) * 30 + 15, rest.turns.get(0), 0.01);
        // At half past, the minute hand stands at 180 degrees and gains 0.1 degree per second, so
        // 12 seconds gives 181.2.
        assertTrue(rest.turns.toString(), rest.turns.stream().anyMatch(turn -> Math.abs(turn - 180 - time.get(Calendar.SECOND) / 10f) < 0.2));
        assertEquals(4, new HashSet<>(rest.images).size());

        idle(100);
        long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // After the 100 ms idle, the next tick must still be close to the full 5000 ms interval.
        assertTrue("next tick in " + wait, wait > 4800 && wait <= 5000);
    }

    @Test
    public void freezeCodesStopTheClockAndResumeCodesStartIt() {
        Object data = new Object();
        for (int resume : new int[] {9, 12, 14, 16}) {
            DigitalWidgetView.refreshInterval = 5000;
            assertSame(data, frame.onCommand(resume, new int[] {0, 1}, data));
            assertEquals(30, DigitalWidgetView.refreshInterval);
            assertTrue(ticking());
            for (int freeze : new int[] {1, 8, 10, 11, 13, 15, 17}) {
                // Resumes again before each freeze, so each freeze code is tested against a
                // running clock.
                frame.onCommand(resume, new int[] {0, 1}, null);
                // onCommand hands back the data object it was given.
                assertSame(data, frame.onCommand(freeze, new int[] {0}, data));
                assertFalse(clock.showing);
                idle(100);
                assertFalse(ticking());
            }
        }
    }

    @Test
    public void codes4And5And18ResumeOnlyWhileActive() {
        // With a first value of 0, codes 4, 5 and 18 leave a stopped clock stopped.
        frame.onCommand(4, new int[] {0}, null);
        frame.onCommand(5, new int[] {0}, null);
        frame.onCommand(18, new int[] {0}, null);
        idle(100);
        assertFalse(ticking());
        frame.onCommand(4, new int[] {1}, null);
        assertTrue(ticking());
        frame.onCommand(6, new int[] {0}, null);
        idle(100);
        assertFalse(ticking());
        // After code 6, codes 5 and 18 still do not restart the clock.
        frame.onCommand(5, new int[] {0}, null);
        frame.onCommand(18, new int[] {0}, null);
        assertFalse(ticking());
        frame.onCommand(7, new int[] {0}, null);
        assertTrue(ticking());
        // After code 7 has run, code 18 restarts the clock even though code 1 has just frozen it.
        frame.onCommand(1, new int[] {0}, null);
        frame.onCommand(18, new int[] {0}, null);
        assertTrue(ticking());
    }

    @Test
    public void resumeCodesWaitForThePageToBeInView() {
        // Scrolling by the cell's full 300-pixel width moves the widget out of view.
        launcher.workspace.scrollTo(300, 0);
        for (int resume : new int[] {4, 7, 9, 12, 14, 16}) {
            frame.onCommand(resume, new int[] {1, 1}, null);
            idle(100);
            assertFalse(ticking());
        }
        launcher.workspace.scrollTo(0, 0);
        frame.onCommand(16, new int[] {0}, null);
        assertTrue(ticking());
    }

    @Test
    public void followsTimeBroadcastsWhileAttached() {
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(clock.showing);
        assertFalse(clock.dateStale);
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertFalse(clock.dateStale);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(clock.showing);
        broadcast(Intent.ACTION_TIME_TICK);
        // A time tick while the screen is off only marks the date as stale.
        assertTrue(clock.dateStale);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(clock.showing);
        assertFalse(clock.dateStale);

        ((ViewGroup) frame.getParent()).removeView(frame);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Once the frame is detached, the widget no longer reacts to the broadcasts.
        assertTrue(clock.showing);
    }

    @Test
    public void tapOpensTheAlarmClockAndRecordsIt() {
        clock.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.oppo.alarmclock.AlarmClock", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("onEvent goto_clock_app", ShadowLog.getLogsForTag("NearMeStatistics").get(0).msg);
    }

    @Test
    public void tapWithNoAlarmClockAppIsIgnored() {
        // Unresolvable intents now fail to start, yet the tap still logs its event exactly once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clock.performClick();
        assertEquals(1, ShadowLog.getLogsForTag("NearMeStatistics").size());
    }
}
