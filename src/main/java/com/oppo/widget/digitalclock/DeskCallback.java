/*
 * Single-method contract through which a host passes numbered commands to the clock view.
 */
package com.oppo.widget.digitalclock;

public interface DeskCallback {

    public Object onCommand(int what,int[] who,Object data);
}
