/*
 * Loads each level's layout from 1 to 30 and counts cells in the static 15×11×6 board to check
 * that each listed special kind appears from its intro level onward and not before. It then calls
 * the private deal step by reflection, reloading the layout after each failed attempt. The deal
 * must succeed within 30 tries, leave no kind-45 cells and hold exactly one tile of kind 43 and
 * one of kind 44.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class LayoutTest {
	// kind, level whose intro shows it (BoardListener's level intros, SolitaireBoard.enterSpecialLevel)
	private static final int[][] INTROS = { { 43, 1 }, { 44, 1 }, { 46, 3 }, { 49, 5 }, { 59, 6 }, { 51, 9 },
			{ 50, 12 }, { 55, 15 }, { 47, 18 }, { 48, 18 }, { 58, 19 } };

	private static int count(int kind) {
		int n = 0;
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 11; y++)
				for (int z = 0; z < 6; z++)
					if (SolitaireBoard.board[x][y][z] == kind)
						n++;
		return n;
	}

	@Test
	public void everyLevelDealsWithItsPairAndItsSpecials() throws Exception {
		GameHost host = new GameHost();
		SolitaireBoard solitaire = new SolitaireBoard(host, null, 0, 24, 240, 248);
		Method deal = SolitaireBoard.class.getDeclaredMethod("tryLayoutBoard");
		deal.setAccessible(true);
		for (int level = 1; level <= 30; level++) {
			host.loadLayout(level);
			for (int[] intro : INTROS)
				assertEquals("level " + level + " kind " + intro[0], level >= intro[1], count(intro[0]) > 0);
			int tries = 1;
			while (!((Boolean) deal.invoke(solitaire)).booleanValue() && tries < 30) {
				host.loadLayout(level);
				tries++;
			}
			assertTrue("level " + level + " dealt in " + tries + " tries", tries < 30);
			assertEquals("placeholders left in level " + level, 0, count(45));
			assertEquals(1, count(43));
			assertEquals(1, count(44));
		}
	}
}
