package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TileGame.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 3, jobs 8, 10 and 11: play, saving and pausing, cheat codes, in the running game. */
public class PlayJobsTest {
	private static BoardListener game;
	private static SolitaireBoard board;

	/** New game in slot 0 named "P", through level 1's story page and intro to play. */
	@BeforeClass
	public static void newGame() throws Exception {
		start();
		toMainMenu();
		key(FIRE); // New game
		key(FIRE); // slot 0, empty: name entry
		// Key 7, whose first letter is P.
		key(55); // 'P'
		key(-2); // down to Continue
		key(FIRE);
		game = BoardListener.instance;
		board = BoardListener.solitaire;
		frames(2);
		key(FIRE); // story page
		frames(1);
		key(FIRE); // intro
		assertEquals(2, game.state);
	}

	/** A cheat code: '#', then its four digits. */
	private static void type(int code) throws Exception {
		// 35 is the key code of '#'.
		key(35);
		for (char c : String.valueOf(code).toCharArray())
			key(c);
	}

	private static byte[] record(String name) {
		// Size of a game record. Byte 3320 is its last.
		byte[] data = new byte[3321];
		assertTrue(RecordSaver.loadRecord(name, data));
		return data;
	}

	private static int count(int kind) {
		int n = 0;
		for (byte[][] column : SolitaireBoard.board)
			for (byte[] cell : column)
				for (byte tile : cell)
					n += tile == kind ? 1 : 0;
		return n;
	}

	private static void sleep() throws InterruptedException {
		Thread.sleep(1100); // the clock ticks once a second
	}

	@Test
	public void playMatchesPairsClearsLevelThenMapStoryIntroAndNextDeal() throws Exception {
		deal(23, 23, 43, 44);
		// Clearing level 5 leads to level 6, which opens with a story page.
		SolitaireBoard.level = 5;
		int score = SolitaireBoard.score;
		click(0, 1);
		assertEquals(0, kind(0) | kind(1));
		assertEquals(5, SolitaireBoard.scoreStash); // kind 23: rank 5
		click(2, 3);
		assertEquals(3, game.state);
		frames(2);
		key(FIRE);
		assertEquals(13, game.state);
		assertEquals(6, SolitaireBoard.level);
		// The level's stash of 5 is added to the score.
		assertEquals(score + 5, SolitaireBoard.score);
		assertEquals(6, record("game0")[0]); // job 10: saved at the level's end
		byte[][][] dealt = SolitaireBoard.board;
		// An empty board is swapped in to load level 6's bare layout for comparison, then the
		// dealt board is put back.
		SolitaireBoard.board = new byte[15][11][6];
		new GameHost().loadLayout(6);
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 11; y++)
				for (int z = 0; z < 6; z++) {
					int cell = SolitaireBoard.board[x][y][z], tile = dealt[x][y][z];
					// Placeholder cells must hold a dealt kind from 1 to 42. All other cells must
					// match the layout.
					assertTrue(cell == 45 ? tile >= 1 && tile <= 42 : tile == cell);
				}
		SolitaireBoard.board = dealt;
		key(FIRE);
		frames(1);
		assertEquals(12, game.state); // level 6 opens a story page
		key(FIRE);
		frames(1);
		assertEquals(9, game.state); // then the intro of its new tile
		key(FIRE);
		assertEquals(2, game.state);
		int x = board.cursorX, y = board.cursorY;
		key(RIGHT);
		assertTrue(board.cursorX != x || board.cursorY != y);
		assertTrue(SolitaireBoard.board[board.cursorX][board.cursorY][board.cursorZ] > 0);
		sleep();
		frames(1);
		assertEquals(board.timeLimit, SolitaireBoard.timeRemaining); // not before the first selection
		key(FIRE);
		sleep();
		frames(1);
		assertEquals(board.timeLimit - 1, SolitaireBoard.timeRemaining);
	}

	@Test
	public void pairsLeftAfterClearAreEachCountedOnce() throws Exception {
		// Matching 43 with 44 clears the level. The remaining 5 and 9 pairs are cleared
		// automatically at 50 each: 2 * 50 = 100.
		deal(43, 44, 5, 5, 9, 9);
		click(0, 1);
		frames(12);
		assertEquals(0, kind(2) | kind(3) | kind(4) | kind(5));
		assertEquals(100, SolitaireBoard.scoreStash); // 50 a pair
	}

	@Test
	public void hintShowsAFreePairElseAFreeSpecial() throws Exception {
		// The two 7s are the only pair.
		deal(7, 5, 7, 9);
		key(STAR);
		assertEquals(10, game.state);
		assertEquals(7, field("kindA"));
		assertEquals(7, field("kindB"));
		frames(5);
		assertEquals(2, game.state);
		// With no pair, the hint falls back to the free special 59, and kindB stays 0.
		deal(7, 5, 59, 9);
		key(STAR);
		assertEquals(59, field("kindA"));
		assertEquals(0, field("kindB"));
	}

	private static int field(String name) throws Exception {
		Field f = BoardListener.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(game);
	}

	@Test
	public void pauseMenuResumesTogglesAudioShowsHelpRestartsAndExits() throws Exception {
		deal(23, 23, 5, 5);
		click(0, 1);
		key(MENU_KEY);
		assertEquals(1, game.state);
		key(FIRE); // resume
		assertEquals(2, game.state);
		key(MENU_KEY);
		key(DOWN);
		// Sound is toggled off and back on, so later tests find it as it was.
		int audio = RecordSaver.getOption(0);
		key(FIRE);
		assertEquals(1 - audio, RecordSaver.getOption(0));
		key(FIRE);
		assertEquals(audio, RecordSaver.getOption(0));
		key(DOWN);
		key(FIRE); // help
		assertEquals(GameCanvas.GAME_MODE_MENU, GameCanvas.gameMode);
		assertEquals(7, MenuScreen.state);
		key(FIRE); // back from help, to the paused game
		assertEquals(GameCanvas.GAME_MODE_GAME, GameCanvas.gameMode);
		assertEquals(1, game.state);
		key(DOWN);
		key(FIRE); // restart
		assertEquals(2, game.state);
		assertEquals(23, kind(0));
		assertEquals(23, kind(1));
		assertEquals(0, SolitaireBoard.scoreStash);
		assertEquals(0, SolitaireBoard.historyLength);
		key(MENU_KEY);
		key(UP); // wraps round to the last option
		key(FIRE); // exit
		assertEquals(GameCanvas.GAME_MODE_MENU, GameCanvas.gameMode);
		assertEquals(2, MenuScreen.state);
	}

	@Test
	public void outOfTimeCostsOneLifeAndDealsTheLevelAgain() throws Exception {
		deal(23, 23);
		SolitaireBoard.level = 2;
		int lives = SolitaireBoard.lives;
		// Zero time left: the next frames take a life and show state 5. FIRE deals the same level
		// again with its full time.
		SolitaireBoard.timeRemaining = 0;
		frames(3);
		assertEquals(5, game.state);
		assertEquals(lives - 1, SolitaireBoard.lives);
		key(FIRE);
		assertEquals(2, game.state);
		assertEquals(lives - 1, SolitaireBoard.lives);
		assertEquals(board.timeLimit, SolitaireBoard.timeRemaining);
		assertEquals(2, SolitaireBoard.level);
		assertEquals(1, count(43)); // level 2's layout
	}

	@Test
	public void noMovesLeftOffersUndoAndRestart() throws Exception {
		// After the 1s are matched, only 2 and 3 remain, so no move is left (state 4).
		deal(1, 1, 2, 3);
		click(0, 1);
		assertEquals(4, game.state);
		key(UNDO_KEY);
		frames(12);
		assertEquals(2, game.state);
		assertEquals(1, kind(0));
		assertEquals(1, kind(1));
		// The same pair, picked in reverse order.
		click(1, 0);
		assertEquals(4, game.state);
		SolitaireBoard.timeRemaining = 123;
		key(MENU_KEY); // restart, keeping the time left
		assertEquals(2, game.state);
		assertEquals(1, kind(0));
		assertEquals(1, kind(1));
		assertEquals(0, SolitaireBoard.scoreStash);
		assertEquals(123, SolitaireBoard.timeRemaining);
	}

	@Test
	public void afterLevel30ClosingTextThenThe300SecondModeIsSaved() throws Exception {
		deal(43, 44);
		SolitaireBoard.level = 30;
		// The stash is added to the score once the level is done.
		int total = SolitaireBoard.score + 77;
		SolitaireBoard.scoreStash = 77;
		click(0, 1);
		frames(2);
		key(FIRE);
		frames(1);
		assertEquals(12, game.state);
		assertTrue(BoardListener.allLevelsDone);
		key(FIRE);
		assertEquals(GameCanvas.GAME_MODE_MENU, GameCanvas.gameMode);
		assertEquals(2, MenuScreen.state);
		byte[] saved = record("game0");
		assertEquals(1, saved[0]);
		assertEquals(1, saved[3320]); // the 300-second mode reached
		ScoreTable scores = new ScoreTable();
		scores.load();
		assertEquals(total, scores.scores[0]);
		// The high score's name starts with slot 0's name.
		assertEquals(RecordSaver.loadNameSlots()[0][0], scores.names[0][0]);
	}

	@Test
	public void movesAreKeptInSaveDataHidingPausesAndSavesShowingRepaintsAll() throws Exception {
		deal(23, 23, 5, 5);
		click(0, 1);
		byte[] data = RecordSaver.saveData; // board layer by layer from 7: (x, y, 0) at 7 + 15 * y + x
		// (0,0,0) is byte 7 and (4,0,0) is byte 11, both emptied by the match. (8,0,0) is byte 15.
		assertEquals(0, data[7] | data[11]);
		assertEquals(5, data[15]);
		assertEquals(4, data[3303]); // history length
		assertEquals(5, data[3311]); // points of the level
		canvas.onHide(); // as the MIDlet's hideNotify or FreezeMonitor on a stall
		Thread loop = new Thread(canvas); // the render loop, which acts on the pause request
		loop.start();
		for (int i = 0; i < 100 && game.state != 1; i++)
			Thread.sleep(20);
		// Stops the loop started above, so frames run only by hand again.
		canvas.shutdown();
		loop.join(5000);
		assertEquals(1, game.state);
		byte[] saved = record("game0");
		assertEquals(0, saved[7] | saved[11]);
		assertEquals(5, saved[15]);
		assertEquals(4, saved[3303]);
		int time = SolitaireBoard.timeRemaining;
		sleep();
		frames(1);
		assertEquals(time, SolitaireBoard.timeRemaining); // the clock stands while paused
		canvas.onShow();
		// Showing the canvas again asks for a full repaint. One frame clears the three flags.
		assertTrue(board.needsFullRender && BoardListener.redrawBackground && BoardListener.redrawHud);
		frames(1);
		assertFalse(board.needsFullRender || BoardListener.redrawBackground || BoardListener.redrawHud);
	}

	/** The codes start with '#' (mask 128): '0' is a digit of the codes and would restart them. */
	@Test
	public void cheatCodesTogglesAndJumps() throws Exception {
		deal(23, 23, 5, 5, 9, 9, 1, 1);
		type(2005);
		assertTrue(GameCanvas.debugMode); // frame counter
		GameCanvas.debugMode = false;
		Field memory = GameCanvas.class.getDeclaredField("showMemory");
		memory.setAccessible(true);
		type(2006);
		assertTrue(memory.getBoolean(canvas));
		memory.setBoolean(canvas, false);
		SolitaireBoard.timeRemaining = 100;
		type(2009);
		sleep();
		frames(1);
		assertEquals(100, SolitaireBoard.timeRemaining); // clock stopped
		// These flags are static. Each cheat's effect is undone so the next code and the later
		// tests start clean.
		GameCanvas.clockStopped = false;
		type(2011);
		assertTrue(GameCanvas.isShortTimeMode()); // the 300-second mode
		assertEquals(300, board.timeLimit);
		GameCanvas.setShortTimeMode(false);
		// 2013 sets the time left to 5 seconds. 2012 ends the level (state 3).
		type(2013);
		assertEquals(5, SolitaireBoard.timeRemaining);
		type(2012);
		assertEquals(3, game.state);
		deal(23, 23);
		SolitaireBoard.level = 3;
		// 2008 skips to the next level and deals it, with play resuming.
		type(2008);
		assertEquals(4, SolitaireBoard.level);
		assertEquals(1, count(43));
		assertEquals(2, game.state);
	}
}
