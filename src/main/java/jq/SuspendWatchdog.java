package jq;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Monitor the game for suspension events
public final class SuspendWatchdog extends Canvas implements Runnable {

    private static long pausedTotal = 0;
    /**
     * -1 means no call yet, which skips both the wait and the pause accounting on the first call.
     */
    private static long lastTimestamp = -1;
    public static Object stateLock = new Object();
    private static Object waitLock = new Object();

    private static boolean suspected = false;
    public static volatile int pauseState = 0;

    public SuspendWatchdog(GameDisplay canvas) {
        game = canvas;
    }

    // Current time with any time spent suspended subtracted.
    public static long elapsedMillis() {
        long now = System.currentTimeMillis();

        // Callers other than the watchdog thread wait for the watchdog when the
        // gap since the last call exceeds the idle timeout
        if (Thread.currentThread() != watchThread && !suspected && game != null && lastTimestamp != -1 &&
                now - lastTimestamp > game.getIdleTimeout()) {
            synchronized (waitLock) {
                try {
                    waitLock.wait();
                } catch (Exception e) {
                }
            }
        }

        // If suspended add the difference between now and last time to the paused total
        if (suspected) {
            // The whole gap since the last call counts as paused. Example: last call at 10000, now
            // 15000, so 5000 is added and the returned time does not move forward.
            pausedTotal += now - lastTimestamp;
            suspected = false;
        }

        lastTimestamp = System.currentTimeMillis();

        // Return the current time minus the time spent suspended
        return now - pausedTotal;
    }

    // Thread running the watchdog loop
    private static Thread watchThread;

    public final void run() {
        watchThread = Thread.currentThread();

        while (true) {
            try {
                long startTime = System.currentTimeMillis();

                Thread.sleep(200);
                long endTime = System.currentTimeMillis();

                synchronized (stateLock) {
                    // A sleep that overran the idle timeout is treated as a suspension
                    if (pauseState == 0 && (endTime - startTime) > game.getIdleTimeout()) {
                        // Suspected is set before waiters are woken so elapsedMillis absorbs the
                        // gap as they resume.
                        suspected = true;
                        synchronized (waitLock) {
                            waitLock.notifyAll();
                        }

                        // Sleeping while holding stateLock makes others that need stateLock wait
                        // until the hide and show cycle has finished.
                        Thread.sleep(200);

                        try {
                            game.onHide();
                        } catch (Throwable t) {
                        }

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }

                        try {
                            game.onShow();
                        } catch (Throwable t) {
                        }
                    } else {
                        if (pauseState == 2) {
                            pauseState = 0;
                        }
                        synchronized (waitLock) {
                            waitLock.notifyAll();
                        }
                    }
                }
            } catch (Throwable t) {
                // ignore and keep watching
            }
        }
    }

    // Nothing is painted by this canvas
    public final void paint(Graphics g) {
    }
    private static GameDisplay game;
}
