package jq;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;

import com.iplay.jewelq2.JewelQuest2;

// The keys of one frame as bit flags, the characters typed in it, and the label (a text id, -1
// for none) shown on each soft key: 0 left, 1 right.
// Bits: 0x1 up, 0x2 down, 0x10 fire (also '5'), 0x1000 '5', 0x20000 left soft key, 0x40000 right
// soft key; 0x100000 up, 0x200000 down and 0x10000000 fire from other keys than '2', '8', '5'.
public final class KeyInput {

    /**
     * onKey fills pending on the event thread and the frame loop takes it; the class lock keeps
     * the two apart.
     */
    private static int pending;
    private static int held;
    private static StringBuffer pendingTyped = new StringBuffer();
    // The characters typed in this frame
    static String typed = "";
    private static int[] labels = { -1, -1 };

    static synchronized void onKey(int keyCode, int gameAction) {
        if (keyCode == -6) {
            pending |= 0x20000;
        } else if (keyCode == -7) {
            pending |= 0x40000;
        } else if (keyCode == '5') {
            // '5' gives fire (0x10) whatever game action the device maps to it.
            pending |= 0x1010;
        }
        if (gameAction == Canvas.UP) {
            // Both kinds carry 0x1, so isKeyHeld(0x1) sees either; 0x100000 tells a key other than
            // '2' apart.
            pending |= keyCode == '2' ? 0x1 : 0x100001;
        } else if (gameAction == Canvas.DOWN) {
            pending |= keyCode == '8' ? 0x2 : 0x200002;
        } else if (gameAction == Canvas.FIRE) {
            pending |= keyCode == '5' ? 0x10 : 0x10000010;
        }
        // Printable ASCII codes are typed, so a digit key both types its digit and sets its game
        // action bits.
        if (keyCode >= 32 && keyCode < 127) {
            pendingTyped.append((char) keyCode);
        }
    }

    // Takes the keys pressed since the last frame as this frame's
    static synchronized void nextFrame() {
        // A key pressed several times within one frame counts once.
        held = pending;
        pending = 0;
        typed = pendingTyped.toString();
        pendingTyped.setLength(0);
    }

    // Drops this frame's keys and both soft key labels
    public static synchronized void clearKeys() {
        held = 0;
        pending = 0;
        typed = "";
        pendingTyped.setLength(0);
        labels[0] = -1;
        labels[1] = -1;
    }

    public static void setSoftKeyLabel(int label, int softKey) {
        labels[softKey] = label;
    }

    public static int getSoftKeyLabel(int softKey) {
        return labels[softKey];
    }

    public static int isKeyHeld(int mask) {
        return held & mask;
    }

    public static void openLink(String url) {
        try {
            // With no handler for the link nothing happens, and the returned flag is not read.
            JewelQuest2.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
