package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TileGame.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules issue 3's play jobs rest on: pairing, freedom, points, specials, undo, scores. */
public class BoardRulesTest {
	private static BoardListener game;
	private static SolitaireBoard board;

	@BeforeClass
	public static void toBoard() throws Exception {
		start();
		toMainMenu();
		game = BoardListener.instance;
		board = BoardListener.solitaire;
		GameCanvas.switchToLevelMode(); // no profile: nothing is written to a slot
	}

	private static void undo() throws Exception {
		key(UNDO_KEY);
		// Undo gets 12 frames to finish before anything is checked.
		frames(12);
	}

	/**
	 * Reaches SolitaireBoard's private int-argument methods by reflection; target is null for the
	 * static ones.
	 */
	private static boolean call(String name, Object target, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = args[i];
		}
		Method m = SolitaireBoard.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return (Boolean) m.invoke(target, values);
	}

	@Test
	public void canPairTakesKindsGroupsAndWhatEachSpecialActsOn() throws Exception {
		// canPair depends on order: {49, 46} pairs while {46, 49} does not, and {40, 39} pairs
		// while {35, 39} does not.
		int[][] yes = { { 5, 5 }, { 35, 38 }, { 40, 39 }, { 43, 44 }, { 49, 46 }, { 59, 5 }, { 51, 31 }, { 48, 8 },
				{ 47, 9 }, { 58, 1 }, { 58, 27 } };
		int[][] no = { { 5, 6 }, { 14, 5 }, { 35, 39 }, { 46, 46 }, { 50, 50 }, { 49, 5 }, { 46, 49 }, { 59, 43 },
				{ 59, 50 }, { 59, 0 }, { 51, 44 }, { 48, 9 }, { 48, 30 }, { 47, 1 }, { 47, 35 }, { 58, 31 }, { 58, 40 } };
		for (int[] p : yes)
			assertTrue(p[0] + " with " + p[1], call("canPair", null, p));
		for (int[] p : no)
			assertFalse(p[0] + " with " + p[1], call("canPair", null, p));
	}

	@Test
	public void aTileIsFreeWithNothingOnItAndOneSideOpen() throws Exception {
		deal();
		byte[][][] b = SolitaireBoard.board;
		b[4][4][0] = 5;
		assertTrue(call("isTileFree", board, 4, 4, 0));
		b[2][4][0] = 5;
		assertTrue(call("isTileFree", board, 4, 4, 0));
		b[6][5][0] = 5; // half a row lower still closes the right side
		assertFalse(call("isTileFree", board, 4, 4, 0));
		b[6][5][0] = -5; // placed while dealing: still a gap
		assertTrue(call("isTileFree", board, 4, 4, 0));
		b[0][4][0] = 5;
		b[1][6][0] = 5;
		b[3][6][0] = 5;
		assertTrue(call("isTileFree", board, 1, 6, 0)); // next to the edge
		b[5][3][1] = 7; // on top, half a tile up and right
		assertTrue(call("isCovered", null, 4, 4, 0));
		assertFalse(call("isTileFree", board, 4, 4, 0));
		assertFalse(call("isCovered", null, 2, 4, 0));
		assertTrue(call("isCovered", null, 9, 9, 0)); // an empty cell counts as covered
		assertFalse(call("isTileFree", board, 9, 9, 0));
		// A tile in the top layer, 5, cannot be covered; the one below it in layer 4 is.
		b[9][9][5] = 5;
		b[9][9][4] = 5;
		assertFalse(call("isCovered", null, 9, 9, 5));
		assertTrue(call("isCovered", null, 9, 9, 4));
	}

	@Test
	public void pairsScoreByKindSameKindTwiceAddsTwentyFiveAndUndoGivesBothBack() throws Exception {
		deal(23, 23, 23, 23, 31, 31, 36, 38, 35, 37, 3, 3, 12, 12);
		// Each step's points: 5, 30, 10, 15, 40, 3, 3.
		int[] stash = { 5, 35, 45, 60, 100, 103, 106 }; // rank 5, +25, wind 10, flower 15, +25 group, ranks 3
		for (int move = 0; move < 7; move++) {
			click(2 * move, 2 * move + 1);
			assertEquals("move " + move, stash[move], SolitaireBoard.scoreStash);
		}
		// The three undos take back the two rank-3 pairs and the group pair, restoring positions
		// 8..13 and returning the stash to 60.
		undo();
		undo();
		undo();
		assertArrayEquals(new int[] { 35, 37, 3, 3, 12, 12 }, Arrays.copyOfRange(kinds(14), 8, 14));
		assertEquals(60, SolitaireBoard.scoreStash);
		click(8, 9); // the streak is back as it was
		assertEquals(100, SolitaireBoard.scoreStash);
	}

	@Test
	public void specialsChangeTheBoardAsCodedScoreNothingAndUndoPutsItBack() throws Exception {
		int[][][] cases = { // kinds, clicks, kinds after
				{ { 49, 46, 5, 5 }, { 0, 1 }, { 0, 0, 5, 5 } }, // bomb blows up the brick
				{ { 59, 7, 5, 5 }, { 0, 1 }, { 7, 0, 5, 5 } }, // magnet pulls the tile to its place
				{ { 51, 7, 7, 7, 5, 5 }, { 0, 1 }, { 0, 0, 0, 0, 5, 5 } }, // takes all of the kind
				{ { 50, 3, 7, 7, 5 }, { 0, 1, 2 }, { 0, 3, 3, 3, 5 } }, // turns the target's kind into the first
				{ { 55, 3, 7, 5, 5 }, { 0, 1, 2 }, { 0, 7, 3, 5, 5 } }, // swaps the two
				{ { 48, 3, 3, 5, 5 }, { 0, 1 }, { 0, 4, 4, 5, 5 } }, // one rank up
				{ { 47, 3, 3, 5, 5 }, { 0, 1 }, { 0, 2, 2, 5, 5 } }, // one rank down
				{ { 58, 3, 12, 21, 12 }, { 0, 1 }, { 0, 3, 3, 3, 3 } } }; // the rank in the other suits
		for (int[][] c : cases) {
			String special = "special " + c[0][0];
			deal(c[0]);
			// Three clicks for specials that need a second tile.
			click(c[1]);
			assertArrayEquals(special, c[2], kinds(c[0].length));
			// Specials never add to the score.
			assertEquals(special, 0, SolitaireBoard.scoreStash);
			undo();
			assertArrayEquals(special + " undone", c[0], kinds(c[0].length));
			// Undo removes the special's entry, leaving the history empty.
			assertEquals(special + " undone", 0, SolitaireBoard.historyLength);
		}
	}

	@Test
	public void bombReachesABlockedBrickButCollectNeedsAFreeTarget() throws Exception {
		deal(49, 46, 5, 5);
		// With these two cells filled the target is blocked, yet the bomb still removes it.
		SolitaireBoard.board[2][0][0] = 9;
		SolitaireBoard.board[6][0][0] = 9;
		click(0, 1);
		assertArrayEquals(new int[] { 0, 0, 5, 5 }, kinds(4));
		deal(51, 7, 7, 5);
		SolitaireBoard.board[2][0][0] = 9;
		SolitaireBoard.board[6][0][0] = 9;
		// With the target blocked, 51 changes nothing.
		click(0, 1);
		assertArrayEquals(new int[] { 51, 7, 7, 5 }, kinds(4));
	}

	@Test
	public void scoreTableKeepsTheTenBestFirstAndReloadsThem() {
		ScoreTable table = new ScoreTable();
		for (int i = 1; i <= 10; i++)
			table.addScore(new byte[] { (byte) i }, i * 10);
		table.addScore(new byte[] { 55 }, 55);
		table.addScore(new byte[] { 5 }, 5); // lower than a full table's last
		table.addScore(new byte[] { 66 }, 60); // a tie goes after the older score
		// A new table loads in its constructor; load() below reads the same record again.
		table.save();
		ScoreTable loaded = new ScoreTable();
		loaded.load();
		assertEquals(10, loaded.count);
		assertArrayEquals(new int[] { 100, 90, 80, 70, 60, 60, 55, 50, 40, 30 }, loaded.scores);
		// 55 pushed out 10 and the later 60 pushed out 20. The old 60, name 6, stays ahead of the
		// new 60, name 66.
		assertEquals(6, loaded.names[4][0]);
		assertEquals(66, loaded.names[5][0]);
		assertEquals(55, loaded.names[6][0]);
	}

	@Test
	public void restartUndoesSpecialAndPlainMovesAtOnce() throws Exception {
		int[] dealt = { 51, 7, 7, 7, 48, 3, 3, 5, 5, 59, 9, 55, 12, 50, 14, 21 };
		deal(dealt);
		click(0, 1);
		click(4, 5);
		click(7, 8);
		click(9, 10);
		click(11, 12, 14);
		click(13, 6, 15);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 4, 4, 0, 0, 9, 0, 0, 14, 0, 12, 4 }, kinds(16));
		// The menu key, then three Downs, reach restart in the pause menu.
		key(MENU_KEY);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE); // restart, from the pause menu
		frames(2);
		// Restart restores the dealt kinds and empties the history in one step.
		assertArrayEquals(dealt, kinds(16));
		assertEquals(0, SolitaireBoard.historyLength);
	}
}
