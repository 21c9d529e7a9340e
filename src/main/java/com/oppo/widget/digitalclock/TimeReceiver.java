/*
 * Turns system broadcasts into clock state. Time, tick, timezone and date format changes post what
 * 2 to the view's handler. User present resumes the clock, and screen off marks it hidden so that
 * date refreshes are deferred. The alarm icon action is received but changes nothing.
 */
package com.oppo.widget.digitalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TimeReceiver extends BroadcastReceiver{
    private DigitalWidgetView view;
    TimeReceiver(DigitalWidgetView view) {
        super();
        this.view = view;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals(Intent.ACTION_TIME_TICK)
                || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                || action.equals("android.settings.DATEFORMAT_CHANGED")) {
            
            if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            }
            
            // What 2 makes TimeHandler either refresh the date now or mark it stale, depending on
            // the showing flag.
            view.tickHandler.sendEmptyMessage(2);
        }
        else if(action.equals("update_alarmicon")){

        }
        else if(action.equals(Intent.ACTION_USER_PRESENT)){
            // Only performs a deferred date refresh; ticking is not restarted here.
            view.resumeClock();
        }
        else if(action.equals(Intent.ACTION_SCREEN_OFF)){
            view.showing = false;
        }

    }
    
}
