package jq;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stalls this whole JVM, as a phone suspends the game, and watches the watchdog's answer. */
public class SuspendWatchdogTest {

    @BeforeClass
    public static void startGame() {
        Play.start();
    }

    /** Stops this JVM for two seconds, once the watchdog has done with any earlier stall. */
    static void stall() throws Exception {
        long pid = ProcessHandle.current().pid();
        // The 1 s sleep lets the watchdog finish any earlier stall. STOP freezes every thread of
        // this JVM for 2 s, and waitFor returns after CONT.
        new ProcessBuilder("sh", "-c", "sleep 1; kill -STOP " + pid + "; sleep 2; kill -CONT " + pid).start().waitFor();
    }

    @Test
    public void stallPausesAndResumesTheDisplay() throws Exception {
        stall();
        Play.until(() -> Play.display.paused);
        Play.until(() -> !Play.display.paused);
    }

    @Test
    public void elapsedMillisLeavesOutASuspension() throws Exception {
        long elapsed = SuspendWatchdog.elapsedMillis();
        long wall = System.currentTimeMillis();
        stall();
        elapsed = SuspendWatchdog.elapsedMillis() - elapsed;
        wall = System.currentTimeMillis() - wall;
        // A 2 s stall should leave out about 2000 ms; requiring more than 1500 leaves 500 ms of
        // slack.
        assertTrue(wall + " ms passed, " + elapsed + " counted", wall - elapsed > 1500);
    }
}
