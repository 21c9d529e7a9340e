/*
 * Builds a small launcher activity with a workspace, a page and a cell. It finds this package's
 * app widget provider through the package manager and inflates the layout named by the
 * initialLayout attribute in the provider's metadata into the cell. The single test walks the
 * widget through a resume, a draw during the sweep, a draw after it, a freeze and a tap, printing
 * what each step leaves behind.
 */
package com.oppo.widget.digitalclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Stand-in for the launcher that hosts this widget, which no registry serves: it places the
 * widget from the provider's info, sends it commands and taps it, and nothing more.
 * Run it with {@code mvn -B test -Dtest=LauncherExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    /** A workspace holding a page holding a cell, with the widget inflated into the cell. */
    public static class Launcher extends Activity {
        FrameLayout workspace;
        ActivityInfo provider;
        DigitalWidgetFrame widget;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            workspace = new FrameLayout(this);
            FrameLayout page = new FrameLayout(this);
            FrameLayout cell = new FrameLayout(this);
            // The cell is fixed at 300 by 200 pixels, so the widget is measured within known
            // bounds.
            page.addView(cell, new FrameLayout.LayoutParams(300, 200));
            workspace.addView(page);
            setContentView(workspace);
            // Inflating without attaching gives the widget layout params from the cell, and adding
            // it afterward places it.
            widget = (DigitalWidgetFrame) getLayoutInflater().inflate(initialLayout(), cell, false);
            cell.addView(widget);
        }

        /** Finds the widget provider and reads its initial layout, as a launcher does. */
        private int initialLayout() {
            PackageManager pm = getPackageManager();
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(getPackageName());
            // Takes the first receiver in this package that answers widget updates; if there is
            // none, get(0) throws before the try.
            provider = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
            try (XmlResourceParser info = provider.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                // Skips to the first start tag, the root element of the provider metadata.
                while (info.next() != XmlResourceParser.START_TAG) {
                }
                // Returns 0 when the attribute is absent.
                return info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            } catch (Exception e) {
                // A failure to read the metadata becomes IllegalStateException, with the cause
                // kept.
                throw new IllegalStateException("no widget provider info", e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        DigitalWidgetView clock = (DigitalWidgetView) launcher.widget.getChildAt(0);
        System.out.println("placed " + launcher.provider.name + ", measured " + DigitalWidgetView.measuredSize + " px square");

        launcher.widget.onCommand(7, new int[] {0}, null);
        Canvas screen = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        clock.draw(screen);
        System.out.println("resumed, sweep drawn: refresh every " + DigitalWidgetView.refreshInterval + " ms");
        // Runs three seconds of looper time so the sweep's scheduled redraws are processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        clock.draw(screen);
        System.out.println("drawn after the sweep: refresh every " + DigitalWidgetView.refreshInterval + " ms");

        launcher.widget.onCommand(1, new int[] {0}, null);
        // Six seconds exceeds a 5000 ms tick, so a tick that was still pending would run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("frozen: ticking " + clock.tickHandler.hasCallbacks(clock.tickRunnable)
                + ", refresh every " + DigitalWidgetView.refreshInterval + " ms");

        clock.performClick();
        System.out.println("tap started " + shadowOf(launcher).getNextStartedActivity().getAction());
        System.out.println("statistics logged: " + ShadowLog.getLogsForTag("NearMeStatistics").get(0).msg);
    }
}
