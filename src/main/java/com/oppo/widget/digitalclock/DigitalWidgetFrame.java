/*
 * Layout container that relays host commands to the DeskCallback most recently registered with it.
 * DigitalWidgetView registers itself when it is attached under a frame of this type.
 */
package com.oppo.widget.digitalclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DigitalWidgetFrame extends LinearLayout {

    private DeskCallback mDeskCallback = null;
    
    public DigitalWidgetFrame(Context context) {
        this(context,null);
    }

    public DigitalWidgetFrame(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public DigitalWidgetFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Returns the callback's result, or null while no callback has been set.
     */
    public Object onCommand(int what,int[] who,Object data){
        if(mDeskCallback!=null){
            return mDeskCallback.onCommand(what, who, data);
        }
        return null;
    }
    
    public void setDeskCallback(DeskCallback deskCallback) {
        this.mDeskCallback = deskCallback;
    }
}
