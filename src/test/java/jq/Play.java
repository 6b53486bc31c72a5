package jq;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import unity.Emulator;

/** Test helper: starts the second game headless and presses its keys as a player would. */
final class Play {
    interface Check {
        boolean ok();
    }

    static GameDisplay display;

    static GameDisplay start() {
        Emulator.start();
        Emulator.choose(0);
        display = (GameDisplay) Emulator.current();
        until(() -> GameView.screenState == 4);
        return display;
    }

    static void until(Check check) {
        for (int i = 0; i < 500 && !check.ok(); i++) {
            Emulator.sleep(10);
        }
        assertTrue(check.ok());
    }

    /** Presses a key and gives the game two frames to take it. */
    static void key(int keyCode) {
        display.keyPressed(keyCode);
        Emulator.sleep(120);
    }

    static void key(char c) {
        key((int) c);
    }

    static int action(int gameAction) {
        return display.getKeyCode(gameAction);
    }

    static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    /** Chooses entry index of the menu shown. */
    static void choose(int index) {
        while (GameDisplay.selectedIndex != index) {
            key(action(Canvas.DOWN));
        }
        key(action(Canvas.FIRE));
    }

    /** New game from the main menu, played to its end: the result dialog. */
    static void playLevel() {
        choose(0);
        until(() -> GameView.screenState == 2);
        for (int i = 0; i < 10; i++) {
            key(action(Canvas.FIRE));
        }
        until(() -> GameView.screenState == 81);
    }

    static boolean lobbyListening() {
        try (Socket s = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The lobby stand-in on the JAD's port. */
    static Process startLobby() throws Exception {
        assertTrue("port 8765 is taken by another lobby", !lobbyListening());
        Process lobby = new ProcessBuilder("python3", "stubs/lobby.py", "8765").start();
        until(Play::lobbyListening);
        return lobby;
    }
}
