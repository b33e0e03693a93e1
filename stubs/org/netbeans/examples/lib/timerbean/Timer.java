/*
 * Stand-in for the NetBeans example timer bean, which no registry serves. Only the members that
 * VideoThen calls are here; the ticking is handed on to javax.swing.Timer, which calls the
 * listeners on the Swing event thread and starts no new tick while one is still running.
 */
package org.netbeans.examples.lib.timerbean;

public class Timer {
    private final javax.swing.Timer timer = new javax.swing.Timer(0, null);

    public void setDelay(int delay) {
        timer.setInitialDelay(delay);
        timer.setDelay(delay);
    }

    public void addTimerListener(TimerListener listener) {
        timer.addActionListener(listener::onTime);
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }
}
