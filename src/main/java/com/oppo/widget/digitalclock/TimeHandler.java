/*
 * Handles messages posted by the receiver and by host commands. What 2 refreshes the date while
 * the clock is showing; otherwise it marks the date stale so that resumeClock refreshes it later.
 * What 1 changes nothing.
 */
package com.oppo.widget.digitalclock;

import android.os.Handler;
import android.os.Message;

final class TimeHandler extends Handler {
    private DigitalWidgetView view;
    TimeHandler(DigitalWidgetView view) {
        super();
        this.view = view;
    }
    @Override
    public final void handleMessage(Message m){
        switch (m.what) {
            case 1: // time change
                if (view.isShown()) {
                }
                break;
                
            case 2: // date change
                if (view.showing) {
                    view.refreshDate();
                } else {
                    view.dateStale = true;
                }
                
            default:
                break;
        }
    }
}
