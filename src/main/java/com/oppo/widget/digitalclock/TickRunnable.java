/*
 * Repeating redraw step for the widget view. While the view is not detached, it invalidates the
 * face once measured and reposts itself after refreshInterval. Once the view is detached, it saves
 * the hand angles and stops rescheduling.
 */
package com.oppo.widget.digitalclock;

final class TickRunnable implements Runnable{
    private  DigitalWidgetView view;
    TickRunnable(DigitalWidgetView view) {
        super();
        this.view = view;
    }
    @Override
    public final void run() {
        
        if (view.detached) {
            view.clockFrame.saveAngles();
            return;
        }
        
        if(view.measured){
            view.clockFrame.invalidate();
        }
        // Removing before posting keeps at most one pending tick, even when startTicking runs it
        // while a post is queued.
        view.tickHandler.removeCallbacks(view.tickRunnable);
        view.tickHandler.postDelayed(view.tickRunnable, DigitalWidgetView.refreshInterval);
    }

}
