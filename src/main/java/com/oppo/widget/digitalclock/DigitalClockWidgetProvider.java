/*
 * Empty app widget provider; all of its behaviour comes from the inherited base class.
 */
package com.oppo.widget.digitalclock;

import android.appwidget.AppWidgetProvider;

public class DigitalClockWidgetProvider extends AppWidgetProvider {
}
