package jq;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import unity.Emulator;

/** Test helper: starts the second game headless and presses its keys as a player would. */
final class Play {
    interface Check {
        boolean ok();
    }

    static GameDisplay display;
    static String lobbyUri;

    static GameDisplay start() {
        Emulator.start();
        Emulator.choose(0);
        display = (GameDisplay) Emulator.current();
        // Returns once the game is in state 4, where the jobs begin and end.
        until(() -> GameView.screenState == 4);
        return display;
    }

    static void until(Check check) {
        // Tries up to 500 times, 10 ms apart, about 5 s in all. The final check makes a timeout
        // fail the test.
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
        // A typed character is sent with its char code as the key code.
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
        // There is no try limit: the menu must reach index by moving down.
        while (GameDisplay.selectedIndex != index) {
            key(action(Canvas.DOWN));
        }
        key(action(Canvas.FIRE));
    }

    /**
     * New game (0) or Play level (1) from the main menu, played to its end: the result dialog.
     * Fire is pressed until then: presses that reach the game within one frame are one match.
     */
    static void playLevel(int entry) {
        choose(entry);
        until(() -> GameView.screenState == 2);
        // At most 30 presses, stopping as soon as the state leaves 2.
        for (int i = 0; i < 30 && GameView.screenState == 2; i++) {
            key(action(Canvas.FIRE));
        }
        until(() -> GameView.screenState == 81);
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The lobby stand-in on a free loopback port, whether or not the user's own lobby runs, and
     * a copy of suite.jad whose PCS-Game-Lobby-URI points the game at it.
     */
    static Process startLobby() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        lobbyUri = "http://localhost:" + port + "/";
        String jad = new String(Files.readAllBytes(Paths.get("suite.jad")), StandardCharsets.UTF_8);
        Path testJad = Paths.get("target", "lobby-test.jad");
        // The .* stops at the line end, so only this property's value changes. suite.jad must
        // contain the key.
        Files.write(testJad, jad.replaceAll("PCS-Game-Lobby-URI: .*", "PCS-Game-Lobby-URI: " + lobbyUri).getBytes(StandardCharsets.UTF_8));
        // Set before the first Emulator.start, which is the only point the JAD is read.
        Emulator.jad = testJad.toString();
        Process lobby = new ProcessBuilder("python3", "stubs/lobby.py", String.valueOf(port)).start();
        until(() -> listening(port));
        return lobby;
    }
}
