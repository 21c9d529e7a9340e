/*
 * Hosts the analog clock face, listens for time and screen broadcasts, and drives a repeating
 * redraw loop whose period the face itself shortens during a hand animation. Host commands arrive
 * through onCommand. Each either freezes the face and saves the hand angles, or resumes and
 * restarts the tick loop when the widget's page lines up with its scrolled container. The
 * package-level flags detached, showing, dateStale and measured carry state between this view,
 * TickRunnable, TimeHandler and TimeReceiver. Attaching registers the receiver and the command
 * callback; detaching unregisters the receiver and saves the angles.
 */
package com.oppo.widget.digitalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oppo.widget.digitalclock.views.DigitalClockMainFrame;

public class DigitalWidgetView extends RelativeLayout implements DeskCallback {
    
    /**
     * Side length of the last square measurement, which the face reads when sizing its hands.
     * Being static, one value is shared by every instance.
     */
    public static int measuredSize = 0;

    /**
     * How often, in milliseconds, that the clock should check
     * for updates
     */
    public static int refreshInterval = 5000;
    /**
     * Parent captured on attach; its chain of ancestors decides whether the page is aligned.
     */
    private View parentFrame;

    /**
     * When true, the tick loop stops at its next run. It is set on detach, by freezing commands,
     * and by startTicking when the page is not aligned.
     */
    boolean detached;

    /**
     * False after screen off or a freezing command; while it is false, TimeHandler defers date
     * refreshes.
     */
    boolean showing = true;

    /**
     * Records a date refresh that was skipped while hidden, so that resumeClock performs it later.
     */
    boolean dateStale = true;

    /**
     * Keeps the receiver from being registered or unregistered twice.
     */
    private boolean receiverRegistered = false;

    Handler tickHandler = new TimeHandler(this);

    private BroadcastReceiver timeReceiver = new TimeReceiver(this);


    /**
     * Set by the first onMeasure; the tick loop invalidates the face only once this is true.
     */
    boolean measured = false;

    /**
     * Runnable that redraws the clock when it's attached.
     */
    Runnable tickRunnable = new TickRunnable(this);

    /**
     * Starts true, so commands 4, 5 and 18 resume nothing until command 7, or command 4 with
     * who[0] equal to 1, clears it. Command 6 sets it again.
     */
    private boolean inactive = true;

    DigitalClockMainFrame clockFrame;
    
    public DigitalWidgetView(Context context) {
        this(context, null);
    }

    public DigitalWidgetView(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }

    public DigitalWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_view, this, true);
        setOnClickListener(new ClockClickListener(this));
        // The inflated layout must contain a DigitalClockMainFrame with this id, because later
        // code uses clockFrame directly.
        clockFrame = this.findViewById(R.id.digital_clock_main_frame);
    }
    
    /**
     * Formats the current date; the result is not used.
     */
    final void refreshDate() {
        
        DateFormat.getDateFormat(this.getContext());
    }
    
    /**
     * True when the view two levels above the parent frame starts exactly at its own parent's
     * scroll offset, meaning its page is scrolled fully into view. Example: a page at left 1440 in
     * a container scrolled to 1440 gives true, while scrolled to 1400 it gives false. Any missing
     * ancestor gives false.
     */
    private boolean isPageAligned(){
        boolean result = false;
        
        ViewGroup parentView = null;
        ViewGroup grandParentView = null;
        
        if(parentFrame!=null && parentFrame.getParent()!=null){
            parentView = (ViewGroup) parentFrame.getParent().getParent();
        
            if(parentView!=null){
                grandParentView = (ViewGroup) parentView.getParent();
            }
        }
       
        if(parentView!=null && grandParentView!=null){
            if(parentView.getLeft() == grandParentView.getScrollX()){
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Recomputes detached from the page alignment. When aligned, it arms a hand animation and runs
     * one tick at once; that tick then keeps reposting itself.
     */
    private void startTicking() {
        detached = !isPageAligned();
        if(!detached){
            // refresh saves the current angles as the animation start and lowers the tick interval
            // to 30 ms, so the animation is drawn in many frames.
            clockFrame.refresh();
            tickRunnable.run();
        }
    }

    /**
     * Marks the clock visible and performs any date refresh that was deferred while it was hidden.
     */
    final void resumeClock(){
      showing = true;
      if (dateStale) {
          refreshDate();
          
          dateStale = false;
      }
    }
    
    // commands from the launcher: some freeze the hands, others resume ticking when the page is in view
    @Override
    public final Object onCommand(int what, int[] who, Object data) {
        // Commands 1, 6, 8, 10, 11, 13, 15 and 17 freeze the face, mark it hidden and detached,
        // and save its angles; 6 also marks it inactive and 8 also drops pending handler messages.
        // The other listed codes unfreeze the face and resume only under their own conditions.
        // Unknown codes are ignored, and data is returned unchanged on every path.
        switch (what) {
            case 1:
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 4:
                clockFrame.setFrozen(false);
                // For this command who needs at least one element; a 1 in its first slot activates
                // the clock.
                if(1==who[0]){
                    inactive = false;
                }
                if(!inactive && isPageAligned()){
                    resumeClock();
                    startTicking();
                }
                break;
            case 5:
                clockFrame.setFrozen(false);

                if(!inactive && isPageAligned()){
                    resumeClock();
                    startTicking();
                }
               
                break;
            case 6:
                clockFrame.setFrozen(true);
                inactive = true;
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 7:
                clockFrame.setFrozen(false);
                inactive = false;
                if (tickHandler != null) {
                    // Cancels any pending what 1 message so that repeated commands do not stack
                    // them.
                    tickHandler.removeMessages(1);
                }
                // Unlike 4, 5 and 18, this command ignores the inactive flag it just cleared, and
                // it also queues what 1 after 100 ms when aligned.
                if(isPageAligned()){
                    tickHandler.sendEmptyMessageDelayed(1,100);
                
                    resumeClock();
                    startTicking();
                }
                break;
            case 8:
                if (tickHandler != null) {
                    tickHandler.removeMessages(1);
                }
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 9:
                clockFrame.setFrozen(false);
                if (tickHandler != null) {
                    tickHandler.removeMessages(1);
                }
                // For this command who needs at least two elements; what 1 is queued only when the
                // two differ. Resuming is unconditional here, but startTicking still checks
                // alignment.
                if(who[0] != who[1]){
                    tickHandler.sendEmptyMessageDelayed(1,100);
                }
                
                resumeClock();
                startTicking();
                break;
            case 10:
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 11:
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 12:
                // Commands 12 and 14 behave as 7 but leave the inactive flag untouched.
                clockFrame.setFrozen(false);
                if (tickHandler!=null) {
                    tickHandler.removeMessages(1);
                }
                if(isPageAligned()){
                    tickHandler.sendEmptyMessageDelayed(1,100);
                    resumeClock();
                    startTicking();
                }
                break;
            case 13:
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 14:
                clockFrame.setFrozen(false);
                if (tickHandler!=null) {
                    tickHandler.removeMessages(1);
                }
                if(isPageAligned()){
                    tickHandler.sendEmptyMessageDelayed(1,100);
                    resumeClock();
                    startTicking();
                }
                break;
            case 15:
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 16:
                // Resumes on alignment alone, ignoring the inactive flag.
                clockFrame.setFrozen(false);
                if(isPageAligned()){
                    resumeClock();
                    startTicking();
                }
                break;
            case 17:
                clockFrame.setFrozen(true);
                showing = false;
                detached = true;
                clockFrame.saveAngles();
                break;
            case 18:
                clockFrame.setFrozen(false);
                if(!inactive && isPageAligned()){
                    resumeClock();
                    startTicking();
                }
                break;
            default:
                break;
        }
        return data;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers once per attach; the flag keeps a repeated attach from registering a second
        // time.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction("android.settings.DATEFORMAT_CHANGED");
            filter.addAction("update_alarmicon");
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            getContext().registerReceiver(timeReceiver, filter);
            receiverRegistered = true;
        }
        
        // Only a DigitalWidgetFrame parent receives this view as its callback; under any other
        // parent, no commands reach onCommand.
        parentFrame = (View) getParent();
        if(parentFrame!=null && parentFrame instanceof DigitalWidgetFrame){
            ((DigitalWidgetFrame)parentFrame).setDeskCallback(this);
        }

        DateFormat.getDateFormat(this.getContext());
        
        // Attaching does not start ticking by itself; a resuming command has to reach
        // startTicking.
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (receiverRegistered) {
            getContext().unregisterReceiver(timeReceiver);
            receiverRegistered = false;
        }
        // Saving and then arming refresh lets the next unfrozen draw animate from the last angles
        // rather than jump.
        clockFrame.saveAngles();
        clockFrame.refresh();
        detached = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures a square on the smaller side. For 400 by 300, both specs become the height spec
        // and measuredSize is 300; a tie uses the width spec.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // measure as a square using the smaller side
        if(sizeWidth > sizeHeight){
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            measuredSize = MeasureSpec.getSize(heightMeasureSpec);
            
        }
        else{
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            measuredSize = MeasureSpec.getSize(widthMeasureSpec);
            
        }
        measured = true;
    }
}
