/*
 * Stand-in for the NetBeans example timer bean's listener, which no registry serves: the one
 * method that VideoThen implements, called on each tick of Timer.
 */
package org.netbeans.examples.lib.timerbean;

import java.awt.event.ActionEvent;

public interface TimerListener extends java.util.EventListener {
    void onTime(ActionEvent evt);
}
