package jq;

import javax.microedition.lcdui.Graphics;

// Base of the game's screens: the state GameScreen reads, and the states GameScreen hands here:
// the menus (4, chosen by goTo, with the stack to go back), the score table asked for (1), the
// status screen (43), the wait state (45) and text typed into the buffer setActiveText names.
//
// The gem board is not in this code. The level state (2) is a plain stand-in for it: each fire
// press counts as a match of 100 points; the level's clock runs on
// SuspendWatchdog.elapsedMillis(), and when it runs out, or after TARGET matches (10 points for
// each second left), the level ends through GameScreen.showLevelResult with the score.
public class GameView {

    public static int screenState;
    public boolean initialized;
    // Nothing in this code locks input
    public static boolean inputLocked;
    public static int hintCountdown = -1;
    public static int hintState = -1;
    // textLimit: the length limit of the text being typed (GameScreen: 15 for the name, 10 for the
    // opponent); menuSubMode is set by GameScreen and not read here: keys give their characters
    public static int textLimit;
    public static int menuSubMode;
    public static StringBuffer playerName = new StringBuffer();
    public static StringBuffer opponentName = new StringBuffer();
    // Stays false: only the board, not in this code, would draw the wait state itself
    public static boolean busy;
    /**
     * Holds at most 8 menus; stackTop is -1 while it is empty.
     */
    public static int[] stack = new int[8];
    public static int stackTop = -1;
    // 0: the menu a game returns to; from 7, four entries for each world, the first being its
    // first level. There is one world.
    public static int[] levelTable = { 23, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
    public static int currentLevel = 1;
    public static int worldIndex;
    public static StringBuffer messageBuffer = new StringBuffer();

    // The menu shown in state 4
    static int menu;
    // Menus 23 and 24: the title's text, then text, command and param of each entry; command
    // 16 opens the menu param over this one
    private static final int[] MAIN_MENU = { 207, 200, 11, 0, 201, 12, 0, 202, 15, 0, 203, 16, 24 };
    /**
     * Three entries: 10 values are the title plus 3 × 3.
     */
    private static final int[] LOBBY_MENU = { 203, 204, 19, 0, 205, 17, 43, 206, 10, 0 };

    private static final int LEVEL_TIME = 60000;
    private static final int TARGET = 10;
    private static long levelStart;
    private static int score;
    private static int matches;
    private static int timeLeft;

    /**
     * Every state change clears the screen, removes the left soft key label, and shows Back (0) on
     * the right only in state 43, which update checks for.
     */
    public void enterState(int st) {
        screenState = st;
        GameDisplay.needsClear = true;
        GameDisplay.repaint = true;
        KeyInput.setSoftKeyLabel(-1, 0);
        KeyInput.setSoftKeyLabel(st == 43 ? 0 : -1, 1);
    }

    /**
     * Only command 16 is acted on here.
     */
    public void handleCommand(int command, int param) {
        if (command == 16) {
            // The menu being left is pushed so it can be returned to.
            stack[++stackTop] = menu;
            goTo(param);
        }
    }

    public static void goTo(int id) {
        menu = id;
        // Every menu opens with its first entry selected.
        GameDisplay.selectedIndex = 0;
        GameDisplay.repaint = true;
    }

    public void initScreen() {
        enterState(4);
        goTo(23);
    }

    public void update() {
        if (screenState == 1) {
            // Command 18 is passed on every frame while in state 1.
            handleCommand(18, 0);
        } else if (screenState == 2) {
            updateLevel();
        } else if (screenState == 4) {
            updateMenu();
        } else if (screenState == 43) {
            // Only the right soft key showing Back (0), as state 43 sets it, leaves the status
            // screen.
            if (KeyInput.isKeyHeld(0x40000) != 0 && KeyInput.getSoftKeyLabel(1) == 0) {
                enterState(4);
            }
        } else if (screenState == 45 && !ActionThread.running) {
            int command = ActionThread.command;
            if (command == 11 || command == 12) {
                // The level is played whether the lobby answered or not
                enterState(2);
                // Timed on the same clock updateLevel reads.
                levelStart = SuspendWatchdog.elapsedMillis();
                score = 0;
                matches = 0;
            } else if (command == 19 || ActionThread.failed) {
                enterState(43);
            } else {
                // The score table returns to this menu; with no scores its dialog shows the
                // lobby's status
                GameScreen.returnState = menu;
                messageBuffer.setLength(0);
                messageBuffer.append(ActionThread.statusText);
                enterState(46);
            }
        }
    }

    private static int[] menuEntries() {
        return menu == 24 ? LOBBY_MENU : MAIN_MENU;
    }

    private void updateMenu() {
        int[] entries = menuEntries();
        // Integer division drops the title: 13 / 3 gives 4 entries, and 10 / 3 gives 3.
        int count = entries.length / 3;
        // Back while there is a menu to go back to
        int back = stackTop >= 0 ? 0 : -1;
        // Set only on a change, so a repaint is not asked for every frame.
        if (KeyInput.getSoftKeyLabel(0) != back) {
            KeyInput.setSoftKeyLabel(back, 0);
            GameDisplay.repaint = true;
        }
        if (KeyInput.isKeyHeld(0x1) != 0) {
            // Adding count keeps the value non-negative before %: up from 0 with 4 entries gives
            // 3.
            GameDisplay.selectedIndex = (GameDisplay.selectedIndex + count - 1) % count;
            GameDisplay.repaint = true;
        }
        if (KeyInput.isKeyHeld(0x2) != 0) {
            GameDisplay.selectedIndex = (GameDisplay.selectedIndex + 1) % count;
            GameDisplay.repaint = true;
        }
        if (KeyInput.isKeyHeld(0x10) != 0) {
            // An entry's text is at 1 + 3i, its command next and its param after; entry 3 of menu
            // 23 gives command 16, param 24, which opens the lobby menu.
            int i = 1 + GameDisplay.selectedIndex * 3;
            handleCommand(entries[i + 1], entries[i + 2]);
        }
    }

    private void updateLevel() {
        long played = SuspendWatchdog.elapsedMillis() - levelStart;
        // Rounded up to whole seconds: 59001 ms left shows 60, and 1 ms shows 1. Once time has run
        // out it is 0 or below.
        timeLeft = (int) ((LEVEL_TIME - played + 999) / 1000);
        if (KeyInput.isKeyHeld(0x10) != 0) {
            matches++;
            score += 100;
            GameDisplay.sound.playSound(3);
        }
        // A press in the frame the time runs out still counts. Ten matches with 42 s left give
        // 1000 + 420 = 1420.
        if (matches == TARGET || played >= LEVEL_TIME) {
            if (timeLeft > 0) {
                score += timeLeft * 10;
            }
            ScoreScreen.finalScore = score;
            messageBuffer.setLength(0);
            messageBuffer.append(GameDisplay.font.getString(77)).append(' ').append(score);
            GameDisplay.sound.playSound(0);
            // The game ends: the stack goes back to its bottom and name entry follows
            GameScreen.showLevelResult(77, 31, stackTop + 1);
        }
        // Painted every frame so the clock updates.
        GameDisplay.repaint = true;
    }

    public void paintScreen(Graphics g) {
        drawBackground(g);
        GameFont font = GameDisplay.font;
        if (screenState == 4) {
            int[] entries = menuEntries();
            // Subtraction binds tighter than the shift, so this is (width - textWidth) / 2, the
            // centred left edge.
            font.drawId(g, GameDisplay.width - font.idWidth(entries[0]) >> 1, 60, entries[0]);
            for (int i = 0; i < entries.length / 3; i++) {
                int id = entries[1 + i * 3];
                // Entries are 26 px apart from y = 100; the highlight bar runs 30 px in from each
                // side and 4 px above and below the text.
                int y = 100 + i * 26;
                if (i == GameDisplay.selectedIndex) {
                    g.setColor(0x8A0000);
                    g.fillRect(30, y - 4, GameDisplay.width - 60, font.lineHeight + 8);
                }
                font.drawId(g, GameDisplay.width - font.idWidth(id) >> 1, y, id);
            }
        } else if (screenState == 2) {
            drawHud(g);
            font.drawId(g, GameDisplay.width - font.idWidth(84) >> 1, GameDisplay.height >> 1, 84);
        }
    }

    public void drawBackground(Graphics g) {
        g.setColor(0x2A1A4A);
        g.fillRect(0, 0, GameDisplay.width, GameDisplay.height);
    }

    // Level, score and seconds left
    public void drawHud(Graphics g) {
        GameFont font = GameDisplay.font;
        StringBuffer hud = new StringBuffer();
        hud.append(font.getString(83)).append(' ').append(currentLevel).append("   ");
        hud.append(font.getString(80)).append(' ').append(score).append("   ");
        hud.append(font.getString(82)).append(' ').append(timeLeft);
        font.drawText(g, 4, 4, hud);
    }

    // Takes this frame's typed characters into text, up to textLimit of them; the right soft key
    // shows Clear (219) and takes the last one off while there is text, and Back (0) without.
    // Text entry is painted every frame: its cursor blinks.
    public final void setActiveText(StringBuffer text) {
        // Clear acts only when label 219 is shown, that is, when there was text last frame, and
        // takes one character per press before this frame's typing is added.
        if (KeyInput.isKeyHeld(0x40000) != 0 && KeyInput.getSoftKeyLabel(1) == 219 && text.length() > 0) {
            text.setLength(text.length() - 1);
        }
        // Characters past the limit in the same frame are dropped.
        for (int i = 0; i < KeyInput.typed.length() && text.length() < textLimit; i++) {
            text.append(KeyInput.typed.charAt(i));
        }
        KeyInput.setSoftKeyLabel(text.length() > 0 ? 219 : 0, 1);
        GameDisplay.repaint = true;
    }

    // The text, cut at the end and given the ending when it is wider than width
    public static StringBuffer truncateText(StringBuffer text, int width, String ending) {
        // Text that fits comes back as the same buffer; otherwise a new buffer is made, and text
        // is left unchanged.
        if (GameDisplay.font.textWidth(text) <= width) {
            return text;
        }
        StringBuffer cut = new StringBuffer();
        cut.append(text.toString());
        // Takes off at least one character. At an empty cut it stops, giving the ending alone even
        // if the ending is wider than width.
        do {
            cut.setLength(cut.length() - 1);
        } while (cut.length() > 0 && GameDisplay.font.stringWidth(cut.toString() + ending) > width);
        return cut.append(ending);
    }
}
