package jq;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's canvas: each frame runs the current screen's update and, when asked to, its paint;
// hands keys to KeyInput; draws the message dialog and the soft key labels.
public final class GameDisplay extends Canvas implements Runnable {

    public static int width;
    public static int height;
    // 58: the dialog's frame
    public static Image[] images = new Image[59];
    public static GameFont font;
    public static boolean needsClear;
    // The screen has changed and is painted in this frame
    public static boolean repaint;
    // The whole screen is painted, then once more in the next frame
    public static boolean forceRedraw;
    public static boolean dialogOpen;
    public static GameView currentScreen;
    // The entry chosen in the menu shown
    public static int selectedIndex;
    public static SoundPlayer sound;

    private static int dialogX, dialogY, dialogWidth, dialogHeight;
    private static StringBuffer dialogText;

    private volatile boolean running;
    volatile boolean paused;

    public GameDisplay() throws IOException {
        // Set before reading the size, so width and height are those of the full screen.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        images[58] = Image.createImage("/dialog.png");
        // Built after width is set, because GameFont copies GameDisplay.width.
        font = new GameFont();
    }

    // Starts the frame loop
    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // While paused the loop keeps ticking but takes no keys and runs no update.
            if (!paused) {
                // Keys are taken before update, so the screen sees this frame's presses.
                KeyInput.nextFrame();
                currentScreen.update();
                if (repaint || forceRedraw) {
                    // Cleared before painting, because paint sets it again after a forced redraw;
                    // that gives the one extra frame.
                    repaint = false;
                    repaint();
                    // Blocks until paint has run, so update and paint never touch the shared
                    // static state at once.
                    serviceRepaints();
                }
            }
            // Frames are 50 ms apart: a frame that took 20 ms sleeps 30, and one that took 45 or
            // more sleeps the 10 ms floor.
            long wait = 50 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (needsClear || forceRedraw) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            needsClear = false;
        }
        currentScreen.paintScreen(g);
        // Key 0's label sits 2 px from the left edge and key 1's is right-aligned 2 px from the
        // right, both 2 px above the bottom.
        for (int key = 0; key < 2; key++) {
            int label = KeyInput.getSoftKeyLabel(key);
            if (label >= 0) {
                font.drawId(g, key == 0 ? 2 : width - 2 - font.idWidth(label), height - font.lineHeight - 2, label);
            }
        }
        if (forceRedraw) {
            forceRedraw = false;
            repaint = true;
        }
    }

    protected void keyPressed(int keyCode) {
        // Soft keys get no game action: some devices give them one
        KeyInput.onKey(keyCode, keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode));
    }

    // Milliseconds a frame may take before SuspendWatchdog takes the gap for a suspension
    public int getIdleTimeout() {
        return 1000;
    }

    // Pauses the loop and the sound
    public void onHide() {
        paused = true;
        // onShow does not restart the sound.
        sound.stopPlayback();
    }

    // Runs the loop again and paints the whole screen
    public void onShow() {
        paused = false;
        forceRedraw = true;
    }

    // Back from the lobby link: the dialog is closed and the whole screen painted again
    public static void resetScreen() {
        dialogOpen = false;
        forceRedraw = true;
    }

    // Opens the dialog with text in the box at x, y of width w and height h; image 58, its
    // frame, is centred on the screen. The three flags are false at every call in this code and
    // change nothing here.
    public static void showDialog(int x, int y, int w, int h, StringBuffer text, boolean flag1, boolean flag2, boolean flag3) {
        dialogX = x;
        dialogY = y;
        dialogWidth = w;
        dialogHeight = h;
        // The buffer is kept, not copied, so changes to it show at the next paint.
        dialogText = text;
        dialogOpen = true;
        repaint = true;
    }

    // The dialog's text is laid out as it is drawn: this asks for it to be drawn again, with a
    // cleared screen and a whole-screen paint if asked for
    public static void refreshLayout(boolean clear, boolean redraw) {
        repaint = true;
        needsClear |= clear;
        forceRedraw |= redraw;
    }

    // Draws the open dialog: its frame, and its text broken at spaces into centred lines
    public static void drawOverlay(Graphics g) {
        if (!dialogOpen) {
            return;
        }
        if (images[58] != null) {
            g.drawImage(images[58], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        String text = dialogText.toString();
        int y = dialogY;
        int start = 0;
        // Lines stop once the next one would pass the box's bottom; the rest of the text is not
        // drawn.
        while (start < text.length() && y + font.lineHeight <= dialogY + dialogHeight) {
            // The line takes words while they fit, and at least one
            int end = text.indexOf(' ', start + 1);
            if (end < 0) {
                end = text.length();
            }
            while (end < text.length()) {
                int next = text.indexOf(' ', end + 1);
                if (next < 0) {
                    next = text.length();
                }
                if (font.stringWidth(text.substring(start, next)) > dialogWidth) {
                    break;
                }
                end = next;
            }
            String line = text.substring(start, end);
            font.drawString(g, dialogX + ((dialogWidth - font.stringWidth(line)) >> 1), y, line);
            y += font.lineHeight;
            // Skips the space the line ended at.
            start = end + 1;
        }
    }
}
