package com.iplay.jewelq2;

import java.io.IOException;

import jq.GameDisplay;
import jq.GameScreen;
import jq.SoundPlayer;
import jq.SuspendWatchdog;
import unity.Bundlet;
import unity.BundletStateChangeException;

// The second game's Bundlet. The first start makes its display with the game screen, loads the
// sound clips and starts the display's loop and a SuspendWatchdog on it; later starts resume.
public class JewelQuest2 extends Bundlet {

    /**
     * Set by the constructor; ActionThread and KeyInput reach the platform through it, so they
     * need a constructed instance.
     */
    public static JewelQuest2 midlet;
    private GameDisplay display;

    public JewelQuest2() {
        midlet = this;
    }

    protected void startApp() throws BundletStateChangeException {
        // The display is null on the first start and again after destroyApp, so a start after a
        // destroy builds everything anew.
        if (display == null) {
            try {
                display = new GameDisplay();
            } catch (IOException e) {
                // A failure to build the display, such as the dialog image or strings not loading,
                // fails the start before anything else is set up.
                throw new BundletStateChangeException(e.toString());
            }
            GameDisplay.currentScreen = new GameScreen();
            GameDisplay.sound = new SoundPlayer();
            // The capacity is set before loading, with one slot for each index of clipNames.
            GameDisplay.sound.setCapacity(SoundPlayer.clipNames.length);
            for (int i = 0; i < SoundPlayer.clipNames.length; i++) {
                GameDisplay.sound.loadClip(i, SoundPlayer.clipNames[i]);
            }
            display.start();
            new Thread(new SuspendWatchdog(display)).start();
        } else {
            // The watchdog skips its next check
            SuspendWatchdog.pauseState = 2;
            display.onShow();
        }
        // Made current on every start, first or resumed.
        getDisplay(this).setCurrent(display);
    }

    // The watchdog stops watching; the loop and the sound stop
    protected void pauseApp() {
        SuspendWatchdog.pauseState = 1;
        if (display != null) {
            display.onHide();
        }
    }

    // The watchdog's thread cannot be ended: it stops watching as on a pause
    protected void destroyApp(boolean unconditional) {
        SuspendWatchdog.pauseState = 1;
        if (display != null) {
            display.stop();
            GameDisplay.sound.stopPlayback();
            // Clearing it sends the next startApp down the first-start path.
            display = null;
        }
    }
}
