/*
 * Plays one session through the menus as a series of tests run in name order. All the tests share
 * one emulator and the game's static state, so each test begins on the screen and with the records
 * that the one before it left. Keys are fed through TileGame, and each key press is seen by
 * exactly one hand-run frame. Menu screens are identified by MenuScreen.state and by the text ids
 * of the rows on screen. Stored results are read back with RecordSaver, and screen output is
 * checked pixel by pixel against text drawn by the font alone.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileGame.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unity.Emulator;

/** Issue 3, jobs 1-7 and 9: one user's session through the menus, in order (one emulator per class). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	/**
	 * Arrow key codes, not keypad digits; on the name screen they move off the keypad, down to the
	 * confirm row or up to the back row.
	 */
	private static final int ARROW_UP = -1, ARROW_DOWN = -2;

	private static int[] ids() throws Exception {
		// The private options table is read by reflection; the first value of each row is the text
		// id shown for that row.
		Field f = MenuScreen.class.getDeclaredField("options");
		f.setAccessible(true);
		int[][] options = (int[][]) f.get(GameCanvas.menuScreen);
		int[] ids = new int[options.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = options[i][0];
		return ids;
	}

	/**
	 * Counts rows from the cursor's current place, so callers rely on each menu opening with its
	 * cursor on the first row.
	 */
	private static void choose(int row) throws Exception {
		for (int i = 0; i < row; i++)
			key(DOWN);
		key(FIRE);
	}

	private static void assertText(String expected, int id) {
		// Compares widths as ByteStringsTest does, with the expected string as the failure
		// message.
		assertEquals(expected, GameCanvas.textFont.measureText(GameCanvas.textFont.toBytes(expected)), GameCanvas.textFont.measureId(id));
	}

	private static int[] shot(int y, int h) {
		int[] p = new int[GameCanvas.screenWidth * h];
		// Reads h rows from y of the offscreen image that frames() renders into.
		screen.getRGB(p, 0, GameCanvas.screenWidth, 0, y, GameCanvas.screenWidth, h);
		return p;
	}

	/** The screen row at y shows text centred on black, as the about page draws it. */
	private static void assertRow(String text, int y) {
		// The expected row is drawn alone on black with drawString centred at half the width, so
		// any other lit pixel on the screen row makes the arrays differ.
		int w = GameCanvas.screenWidth, h = GameCanvas.textFont.lineHeight;
		Image row = Image.createImage(w, h);
		Graphics g = row.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		GameCanvas.textFont.drawString(g, w >> 1, 0, text);
		int[] p = new int[w * h];
		row.getRGB(p, 0, w, 0, 0, w, h);
		assertArrayEquals(text, p, shot(y, h));
	}

	private static byte[] record(String name, int length) {
		byte[] b = new byte[length];
		// Fails the test if the record is missing; only the first length bytes are read.
		assertTrue(name, RecordSaver.loadRecord(name, b));
		return b;
	}

	private static byte[] name(String s) {
		// Pads with zeros to the 16 bytes of a stored name record.
		return Arrays.copyOf(GameCanvas.textFont.toBytes(s), 16);
	}

	/** Past the level's story and intro pages to the board. */
	private static void toBoard() throws Exception {
		frames(1);
		// Presses FIRE at most 10 times, each followed by a frame, until the board reaches play
		// state 2; if it never does, the caller's later assertions fail.
		for (int i = 0; i < 10 && BoardListener.instance.state != 2; i++) {
			key(FIRE);
			frames(1);
		}
	}

	/** Pause menu, up to its last entry (exit), back to the main menu. */
	private static void exitGame() throws Exception {
		toBoard();
		key(MENU_KEY);
		// From the pause menu's first row, UP wraps round to the last row.
		key(UP);
		key(FIRE);
		assertEquals(GameCanvas.GAME_MODE_MENU, GameCanvas.gameMode);
		assertEquals(2, MenuScreen.state);
	}

	/** Stores a game in slot 0 as the board saves it, then empties the in-memory copy as a restart would. */
	private static byte[][][] saveGame(int level, boolean timedMode, boolean finished) {
		byte[][][] board = new byte[15][11][6];
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 11; y++)
				board[x][y] = SolitaireBoard.board[x][y].clone();
		// One tile is removed so the saved board differs from the live one; the continue test then
		// proves that the saved copy is what comes back.
		board[7][5][0] = 0;
		// Read back by the continue test as 3 lives, a stash of 56, a score of 1234, 200 seconds
		// left and icons 47 and 48.
		RecordSaver.saveGameState(3, 56, 1234, level, board, SolitaireBoard.moveHistory, 200, 0, 0, 0, 47, 48, timedMode, finished);
		RecordSaver.saveProfile();
		// Emptying the in-memory copy forces continue to read the stored record.
		Arrays.fill(RecordSaver.saveData, (byte) 0);
		return board;
	}

	/** Continue, slot 0, then the slot's entry row (0 continue, 1 level select). */
	private static void continueSlot(int row) throws Exception {
		choose(0);
		// State 10 is the slot list and state 28 is the entry menu of a used slot.
		assertEquals(10, MenuScreen.state);
		key(FIRE);
		assertEquals(28, MenuScreen.state);
		choose(row);
	}

	private static void pickLevel(int rightPresses) throws Exception {
		continueSlot(1);
		// Level select is state 30; each RIGHT press steps one entry.
		assertEquals(30, MenuScreen.state);
		for (int i = 0; i < rightPresses; i++)
			key(RIGHT);
		key(FIRE);
		assertEquals(GameCanvas.GAME_MODE_GAME, GameCanvas.gameMode);
	}

	@Test
	public void a_firstStartListsFiveLanguagesAndLoadsTheStoredChoice() throws Exception {
		start();
		// State 26 is the first-run language list, and no firstTime record exists yet.
		assertEquals(26, MenuScreen.state);
		assertFalse(RecordSaver.loadRecord("firstTime", new byte[1]));
		assertArrayEquals(new int[] { 94, 95, 96, 97, 98 }, ids());
		key(DOWN);
		key(FIRE);
		frames(1);
		// The row chosen (1 here, the second row) is stored as the language, and the texts switch
		// to French.
		assertEquals(1, record("firstTime", 1)[0]);
		assertText("Nouvelle partie", 0);
		assertEquals(0, MenuScreen.state);
	}

	@Test
	public void b_splashShowsTwoImagesThenLoadingThenMenuWithTune() throws Exception {
		// Index of the centre pixel in a full-screen capture; on a 240×320 screen that is 240 ×
		// 160 + 120 = 38520.
		int centre = GameCanvas.screenWidth * (GameCanvas.screenHeight / 2) + GameCanvas.screenWidth / 2;
		frames(1);
		assertEquals(0xC03030, shot(0, GameCanvas.screenHeight)[centre] & 0xFFFFFF); // i60.png
		// Waits at most 40 frames for the first image to give way.
		for (int i = 0; i < 40 && (shot(0, GameCanvas.screenHeight)[centre] & 0xFFFFFF) == 0xC03030; i++)
			frames(1);
		assertEquals(0x3050C0, shot(0, GameCanvas.screenHeight)[centre] & 0xFFFFFF); // i61.png
		// State 0 lasts while loading; state 1 is reached only when loading ends.
		for (int i = 0; i < 40 && MenuScreen.state == 0; i++)
			frames(1);
		assertEquals(1, MenuScreen.state);
		// With no key pressed, five more frames must leave the state unchanged.
		frames(5);
		assertEquals(1, MenuScreen.state);
		// Both options are set before FIRE, so entering the main menu should start the tune.
		RecordSaver.setOption(0, 1); // sound and music on, as a player left them last time
		RecordSaver.setOption(1, 1);
		boolean shown = false;
		try {
			key(FIRE);
			shown = true;
		} finally {
			if (!shown) { // leave the menu usable for the next jobs
				KeyInput.clearHeldKeys();
				GameCanvas.menuScreen.firstVisit = false;
				GameCanvas.menuScreen.setState(2);
			}
		}
		assertEquals(2, MenuScreen.state);
		assertTrue(GameCanvas.soundPlayer.enabled);
		// A host without sound output (CI) cannot start it; the tune must then fail quietly.
		if (AudioSystem.isLineSupported(new Line.Info(Clip.class)))
			assertTrue(GameCanvas.soundPlayer.playing);
	}

	@Test
	public void c_mainMenuWithoutProfileHasNoContinueAndExitAsksFirst() throws Exception {
		// Without a profile the main menu has six rows; id 54 appears only after a game has been
		// saved.
		assertArrayEquals(new int[] { 0, 2, 49, 4, 6, 7 }, ids());
		// UP wraps round to exit, which opens confirmation state 6; FIRE on its first row answers
		// No.
		key(UP);
		key(FIRE);
		assertEquals(6, MenuScreen.state);
		key(FIRE); // No
		assertEquals(2, MenuScreen.state);
	}

	@Test
	public void d_soundMenuTogglesStoredOptionsAndLabels() throws Exception {
		choose(1);
		// The two presses toggle the first two rows, so their labels move from 44 and 46 to 45 and
		// 47, and both stored options fall from 1 to 0.
		assertEquals(3, MenuScreen.state);
		assertArrayEquals(new int[] { 44, 46, 92, 19 }, ids());
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals(3, MenuScreen.state);
		assertArrayEquals(new int[] { 45, 47, 92, 19 }, ids());
		assertArrayEquals(new byte[] { 0, 0 }, record("gameoptions", 2));
	}

	@Test
	public void e_soundMenuLanguageRowSwitchesLanguage() throws Exception {
		// The cursor is still on row 1 from the previous test, so one DOWN reaches row 2 (id 92),
		// the language list, state 23.
		key(DOWN);
		key(FIRE);
		assertEquals(23, MenuScreen.state);
		choose(2); // Italiano
		frames(1);
		// Italiano is row 2, and that row index is what firstTime stores.
		assertEquals(2, record("firstTime", 1)[0]);
		assertText("Nuova partita", 0);
		key(UP);
		key(FIRE);
		assertEquals(4, MenuScreen.state);
		key(UP);
		key(FIRE);
		assertEquals(2, MenuScreen.state);
	}

	@Test
	public void f_aboutShowsJadNameVersionVendorThenTextWithUpDown() throws Exception {
		choose(4);
		// About is state 8; the name, version and vendor rows sit at y = 98, 98 + 3 lines and 98 +
		// 5 lines.
		assertEquals(8, MenuScreen.state);
		int lh = GameCanvas.textFont.lineHeight;
		// suite.jad
		assertRow("Game Bundle", 98);
		assertRow("v1.0.0", 98 + lh * 3);
		assertRow("Unity Games", 98 + lh * 5);
		int[] info = shot(0, GameCanvas.screenHeight);
		key(DOWN);
		// DOWN must change the screen and UP must restore it exactly.
		assertFalse(Arrays.equals(info, shot(0, GameCanvas.screenHeight)));
		key(UP);
		assertArrayEquals(info, shot(0, GameCanvas.screenHeight));
		key(FIRE);
		assertEquals(2, MenuScreen.state);
	}

	@Test
	public void g_helpDownShowsSecondPageAndUpTheFirstAgain() throws Exception {
		choose(3);
		assertEquals(7, MenuScreen.state);
		// The finally block returns to the main menu even on failure, so the next tests start from
		// state 2.
		try {
			int[] first = shot(0, GameCanvas.screenHeight);
			key(DOWN);
			assertFalse(Arrays.equals(first, shot(0, GameCanvas.screenHeight)));
			key(UP);
			assertArrayEquals("up from help page 2", first, shot(0, GameCanvas.screenHeight));
		} finally {
			key(FIRE);
			assertEquals(2, MenuScreen.state);
		}
	}

	@Test
	public void h_aboutOpensOnItsInfoPageAfterHelpWasScrolled() throws Exception {
		// Help is left while on its second page; about must still open on its first page.
		choose(3);
		key(DOWN);
		key(FIRE);
		choose(4);
		try {
			assertRow("Game Bundle", 98);
		} finally {
			key(FIRE);
			assertEquals(2, MenuScreen.state);
		}
	}

	@Test
	public void i_newGameNamesAnEmptySlotOnTheKeypadAndStartsLevelOne() throws Exception {
		choose(0);
		// Slot list, then name entry, state 12, for an empty slot.
		assertEquals(10, MenuScreen.state);
		key(FIRE); // empty slot 0
		assertEquals(12, MenuScreen.state);
		key(ARROW_DOWN);
		key(FIRE); // an empty name is refused
		assertEquals(12, MenuScreen.state);
		assertFalse(RecordSaver.loadRecord("name0", new byte[16]));
		key(UP);
		key(UP); // key 2 twice: B
		frames(12);
		key(UP); // 2 again after a pause: A
		// UNDO removes the A just entered, so with key 8 added the name becomes "BT".
		key(UNDO_KEY); // clear
		key(DOWN); // key 8: T
		key(ARROW_DOWN);
		key(FIRE);
		assertArrayEquals(name("BT"), record("name0", 16));
		assertEquals(GameCanvas.GAME_MODE_GAME, GameCanvas.gameMode);
		// A new game starts at level 1 with 5 lives and a score of 0.
		assertEquals(1, SolitaireBoard.level);
		assertEquals(5, SolitaireBoard.lives);
		assertEquals(0, SolitaireBoard.score);
	}

	@Test
	public void j_menuOffersContinueAndUsedSlotAsksBeforeItIsOverwritten() throws Exception {
		exitGame();
		// Once a profile exists, continue (54) heads the list and pushes New game down to row 1.
		assertArrayEquals(new int[] { 54, 0, 2, 49, 4, 6, 7 }, ids());
		choose(1);
		key(FIRE); // used slot 0
		// A used slot asks first in state 11; No returns to the list, and Yes goes on to name
		// entry.
		assertEquals(11, MenuScreen.state);
		key(FIRE); // No
		assertEquals(10, MenuScreen.state);
		key(FIRE);
		choose(1); // Yes
		assertEquals(12, MenuScreen.state);
		// Backing out of name entry returns to the slot list and leaves the stored name "BT" as it
		// was.
		key(ARROW_UP); // back row
		key(FIRE);
		assertEquals(10, MenuScreen.state);
		key(UP);
		key(FIRE);
		assertEquals(2, MenuScreen.state);
		assertArrayEquals(name("BT"), record("name0", 16));
	}

	@Test
	public void k_continueBringsBackTheSavedGame() throws Exception {
		byte[][][] board = saveGame(4, false, false);
		continueSlot(0);
		assertEquals(GameCanvas.GAME_MODE_GAME, GameCanvas.gameMode);
		assertEquals(2, BoardListener.instance.state);
		assertEquals(4, SolitaireBoard.level);
		assertEquals(1234, SolitaireBoard.score);
		assertEquals(56, SolitaireBoard.scoreStash);
		assertEquals(200, SolitaireBoard.timeRemaining);
		assertEquals(3, SolitaireBoard.lives);
		// The two icons are set only when the HUD is drawn, so two frames must pass first.
		frames(2); // the HUD is drawn with them
		assertEquals(47, BoardListener.topIcon);
		assertEquals(48, BoardListener.bottomIcon);
		assertTrue(Arrays.deepEquals(board, SolitaireBoard.board));
	}

	@Test
	public void l_levelSelectReachesUnlockedLevelPlus30InTimedMode() throws Exception {
		exitGame();
		saveGame(4, true, false);
		// Timed mode unlocked at level 4 offers entries up to 34, and 40 presses end there, which
		// is level 4 of the 300-second set.
		pickLevel(40);
		assertEquals(4, SolitaireBoard.level); // 34: level 4 of the 300-second set
		assertTrue(GameCanvas.isShortTimeMode());
		assertEquals(300, SolitaireBoard.timeRemaining);
	}

	@Test
	public void m_levelSelectOffersAllSixtyOnceFinished() throws Exception {
		exitGame();
		saveGame(2, true, true);
		// A finished game offers all 60 entries, and 70 presses end on entry 60.
		pickLevel(70);
		assertEquals(30, SolitaireBoard.level); // 60: level 30 of the 300-second set
		assertTrue(GameCanvas.isShortTimeMode());
	}

	@Test
	public void n_gameOverPutsScoreAndNameInHighScores() throws Exception {
		toBoard();
		// With one life left and no time, the next frame ends the game: state 5 with 0 lives.
		SolitaireBoard.lives = 1;
		SolitaireBoard.score = 4321;
		SolitaireBoard.scoreStash = 0;
		SolitaireBoard.timeRemaining = 0;
		frames(1);
		assertEquals(5, BoardListener.instance.state);
		assertEquals(0, SolitaireBoard.lives);
		key(UNDO_KEY);
		assertEquals(GameCanvas.GAME_MODE_MENU, GameCanvas.gameMode);
		// Row 3 of the menu with continue is id 49, the high scores, state 25, which must list
		// this one score under "BT".
		choose(3);
		assertEquals(25, MenuScreen.state);
		assertEquals(1, MenuScreen.highScores.count);
		assertEquals(4321, MenuScreen.highScores.scores[0]);
		assertArrayEquals(name("BT"), MenuScreen.highScores.names[0]);
		key(FIRE);
		assertEquals(2, MenuScreen.state);
	}

	@Test
	public void o_anEmptySlotStartsAfreshAfterAnotherProfilePlayed() throws Exception {
		// The current level still comes from slot 0's game and must reset to 1 when an empty slot
		// is chosen.
		assertTrue(RecordSaver.getCurrentLevel() > 1);
		choose(1);
		key(DOWN);
		key(FIRE); // empty slot 1
		assertEquals(12, MenuScreen.state);
		assertEquals(1, RecordSaver.getCurrentLevel());
		key(UP); // A
		key(ARROW_DOWN);
		key(FIRE);
		assertEquals(GameCanvas.GAME_MODE_GAME, GameCanvas.gameMode);
		assertFalse(GameCanvas.gameCompleted); // slot 0 finished the game, slot 1 has not
		exitGame();
	}

	@Test
	public void x_laterStartSkipsTheListAndLoadsTheStoredLanguage() {
		// A new canvas acts as a later start: the firstTime record exists, so the language list is
		// skipped and the stored Italian texts load.
		new GameCanvas(GameCanvas.midlet);
		assertFalse(GameCanvas.firstRun);
		assertEquals(0, MenuScreen.state);
		assertText("Nuova partita", 0);
	}

	@Test
	public void y_gameOverInALaterSessionKeepsEarlierHighScores() throws Exception {
		// Waits for loading to end, then FIRE enters the main menu as in the splash test.
		for (int i = 0; i < 100 && MenuScreen.state == 0; i++)
			frames(1);
		key(FIRE);
		continueSlot(0);
		toBoard();
		SolitaireBoard.lives = 1;
		SolitaireBoard.timeRemaining = 0;
		frames(1);
		key(UNDO_KEY);
		assertEquals(2, MenuScreen.state);
		ScoreTable table = new ScoreTable();
		table.load();
		// Two entries prove that the score stored in the earlier session was kept across the new
		// canvas.
		assertEquals(2, table.count);
	}

	@Test
	public void z_exitYesEndsTheSuiteThroughNotifyDestroyed() throws Exception {
		// Row 6 is exit; DOWN moves to Yes.
		choose(6);
		assertEquals(6, MenuScreen.state);
		key(DOWN); // Yes
		GameCanvas running = GameCanvas.instance;
		running.resumeGame(); // starts the render loop, as the suite does
		// The live render loop reads the keys, so each press is held for 100 ms, up to 50 times,
		// until the state leaves 6.
		for (int i = 0; i < 50 && MenuScreen.state == 6; i++) {
			running.keyPressed(FIRE);
			Thread.sleep(100);
			running.keyReleased(FIRE);
		}
		// Ending the suite must stop the render thread within 5 seconds.
		running.renderThread.join(5000);
		assertFalse(running.renderThread.isAlive());
		assertNotSame(Emulator.start(), MIDletBridge.getCurrentMIDlet());
	}
}
