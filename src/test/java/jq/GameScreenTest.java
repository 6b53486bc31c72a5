package jq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unity.Emulator;

/** The second game's jobs, played in order in one emulator with the lobby stand-in running. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {
    /**
     * Started before the first test and destroyed after the last, though h destroys it early to
     * check the unreachable case.
     */
    static Process lobby;

    @BeforeClass
    public static void startLobby() throws Exception {
        lobby = Play.startLobby();
    }

    @AfterClass
    public static void stopLobby() {
        lobby.destroy();
    }

    @Test
    public void a_choosingTheGameShowsItsMenu() throws Exception {
        // Play.start launches entry 0 of the suite menu and waits for screen state 4; the width of
        // 240 checked below is the one Emulator.start asks the device for.
        GameDisplay display = Play.start();
        assertTrue(GameDisplay.currentScreen instanceof GameScreen);
        assertEquals(23, GameView.menu);
        assertEquals(240, GameDisplay.width);
        // Pause and resume go through the suite, which hands them on to the game; the resume is
        // polled for rather than asserted at once.
        Emulator.start().pauseApp();
        assertTrue(display.paused);
        Emulator.start().startApp();
        Play.until(() -> !display.paused);
    }

    @Test
    public void b_levelEndsInResultDialogThenNameEntry() {
        Play.playLevel(0);
        assertTrue(GameDisplay.dialogOpen);
        assertEquals("Level over! Score: " + ScoreScreen.finalScore, GameView.messageBuffer.toString());
        Play.key(-6);
        Play.until(() -> GameView.screenState == 83);
        Play.key(-6); // no name: submit refused
        assertEquals(83, GameView.screenState);
        assertEquals(-1, KeyInput.getSoftKeyLabel(0));
        Play.key(-7); // Back
        Play.until(() -> GameView.screenState == 4);

        Play.playLevel(0);
        Play.key(-6);
        Play.until(() -> GameView.screenState == 83);
        // Typing Anx, then Clear, then n leaves Ann: with text in the field, this key takes off
        // one letter, while on the empty field above it went back to state 4.
        Play.type("Anx");
        Play.key(-7); // Clear
        Play.type("n");
        assertEquals(3, KeyInput.getSoftKeyLabel(0));
        // DOWN moves typing to the second name, so Bob goes into opponentName and Ann stays as
        // typed.
        Play.key(Play.action(Canvas.DOWN));
        Play.type("Bob");
        assertEquals("Ann", GameView.playerName.toString());
        assertEquals("Bob", GameView.opponentName.toString());
    }

    @Test
    public void c_submitShowsWaitThenScoreTableFromLobby() {
        // Pressed straight on the display rather than through Play.key, whose 120 ms sleep could
        // pass over the short wait state 45.
        Play.display.keyPressed(-6);
        Play.until(() -> GameView.screenState == 45);
        assertEquals("Please wait...", GameView.messageBuffer.toString());
        Play.until(() -> GameView.screenState == 46);
        assertEquals(1, ActionThread.results.count);
        assertEquals("Ann", ActionThread.results.names[0]);
        assertEquals(ScoreScreen.finalScore, ActionThread.results.scores[0]);
        assertEquals("1", ActionThread.playerResult.rank);
        assertEquals("Ann", ActionThread.playerResult.names[ActionThread.playerResult.index]);
        Play.key(-6);
        Play.until(() -> GameView.screenState == 4);
    }

    @Test
    public void d_scoreTableCommand() {
        // Results are cleared first so the table checked below must come from this request;
        // playerResult.index is -1 because no score was sent with it.
        ActionThread.clearResults();
        Play.choose(2);
        Play.until(() -> GameView.screenState == 46);
        assertEquals(1, ActionThread.results.count);
        assertEquals(-1, ActionThread.playerResult.index);
        Play.key(-6);
        Play.until(() -> GameView.screenState == 4);
    }

    @Test
    public void e_lobbyLinkReachesPlatformRequest() {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        StringBuffer urls = new StringBuffer();
        // The host is wrapped in a proxy that records each platformRequest URL and answers false
        // instead of opening it, and passes every other call on to the real one; finally restores
        // the real host even when an assert fails.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        urls.append(args[0]);
                        return false;
                    }
                    return method.invoke(host, args);
                }));
        try {
            Play.choose(3);
            assertEquals(24, GameView.menu);
            Play.choose(2);
            // The expected link is the lobby URI that Play.startLobby wrote into the test JAD,
            // followed by jewelq2.
            assertEquals(Play.lobbyUri + "jewelq2", urls.toString());
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
        Play.key(-6); // Back
        assertEquals(23, GameView.menu);
    }

    @Test
    public void f_lastLobbyMessageShowsTheStatusKept() {
        Play.choose(3);
        Play.choose(1);
        Play.until(() -> GameView.screenState == 43);
        assertEquals("1 scores kept", ActionThread.statusText.toString());
        Play.key(-7); // Back
        Play.until(() -> GameView.screenState == 4);
        assertEquals(24, GameView.menu);
    }

    @Test
    public void g_lobbyNewsAsksTheLobby() {
        // Emptied first, so the text checked below must be fetched again rather than left over
        // from f.
        ActionThread.statusText.setLength(0);
        Play.choose(0);
        Play.until(() -> GameView.screenState == 43);
        assertEquals("1 scores kept", ActionThread.statusText.toString());
        Play.key(-7);
    }

    @Test
    public void h_statusScreenSaysTheLobbyIsDown() throws Exception {
        lobby.destroy();
        // waitFor makes sure the process has exited before the game tries to reach the lobby.
        lobby.waitFor();
        Play.choose(0);
        Play.until(() -> GameView.screenState == 43);
        assertEquals("Lobby not reached", ActionThread.statusText.toString());
        Play.key(-7);
        Play.key(-6); // Back to the main menu
        assertEquals(23, GameView.menu);
    }

    @Test
    public void i_playLevelIsPlayedWithoutTheLobby() {
        // Entry 1 plays a level to its result dialog with the lobby already stopped by h.
        Play.playLevel(1);
        assertEquals("Level over! Score: " + ScoreScreen.finalScore, GameView.messageBuffer.toString());
        assertEquals(-1, GameView.stackTop);
    }

    @Test
    public void j_soundPlayerLoadsEachClip() {
        // The capacity is set to the number of clips before loading; when a clip fails to load,
        // its name becomes the assert message.
        SoundPlayer sound = new SoundPlayer();
        sound.setCapacity(SoundPlayer.clipNames.length);
        for (int i = 0; i < SoundPlayer.clipNames.length; i++) {
            assertTrue(SoundPlayer.clipNames[i], sound.loadClip(i, SoundPlayer.clipNames[i]));
        }
    }
}
