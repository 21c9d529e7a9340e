/*
 * Handles taps on the clock widget. It asks the system to open an alarm clock activity by action
 * string in a new task. It then records a statistics event, whether or not the launch succeeded.
 */
package com.oppo.widget.digitalclock;

import android.content.Intent;
import android.view.View;

import com.oppo.statistics.NearMeStatistics;

final class ClockClickListener implements View.OnClickListener {

    private DigitalWidgetView view;

    ClockClickListener(DigitalWidgetView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction("com.oppo.alarmclock.AlarmClock");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            // ignored when the clock app cannot be started
        }
        NearMeStatistics.onEvent(view.getContext(), "goto_clock_app");
    }
}
