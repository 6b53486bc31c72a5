package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Emulator;

/**
 * Test helper: starts the tile game from the suite menu, stops its render loop, then runs the
 * canvas's own frame (update, then render) by hand, so each key press is seen by exactly one frame.
 */
final class TileGame {
	/**
	 * Key codes are the characters of the keypad keys: 53 is '5', 50 is '2', 56 is '8', 52 is '4',
	 * 54 is '6', 42 is '*', 48 is '0'.
	 */
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, ZERO = 48;
	/** -6 sets the menu/back flag (131072), -7 the undo flag (262144). */
	static final int MENU_KEY = -6, UNDO_KEY = -7;
	static GameCanvas canvas;
	static Image screen;
	private static Method updateFrame;
	private static Method renderState;

	static GameCanvas start() throws Exception {
		Emulator.start();
		Emulator.choose(1);
		canvas = GameCanvas.instance;
		// run() clears the stop request as it starts, so shutdown waits for the loop's first frame.
		Field lastFpsTime = GameCanvas.class.getDeclaredField("lastFpsTime");
		lastFpsTime.setAccessible(true);
		// Waits at most 250 * 20 ms = 5 s for the loop's first frame.
		for (int i = 0; i < 250 && lastFpsTime.getLong(canvas) == 0; i++)
			Emulator.sleep(20);
		canvas.shutdown();
		updateFrame = GameCanvas.class.getDeclaredMethod("updateFrame", new Class[0]);
		updateFrame.setAccessible(true);
		renderState = GameCanvas.class.getDeclaredMethod("renderState", new Class[] { Graphics.class });
		renderState.setAccessible(true);
		screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		return canvas;
	}

	static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			updateFrame.invoke(canvas, new Object[0]);
			// renderState is static, hence the null target.
			renderState.invoke(null, new Object[] { screen.getGraphics() });
		}
	}

	/**
	 * The key is held during exactly one frame, then released.
	 */
	static void key(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
	}

	/** From the first-run language list (English), through splash and loading, to the main menu. */
	static void toMainMenu() throws Exception {
		key(FIRE);
		frames(2);
		// No limit: this waits until loading leaves state 0.
		while (MenuScreen.state == 0) {
			frames(1);
		}
		key(FIRE);
	}

	/** Tiles of the given kinds, all free, at cells (4 * (i % 4), 3 * (i / 4), 0); play state. */
	static void deal(int... kinds) {
		// Tiles sit 4 columns and 3 rows apart, so none touch. For example, i = 5 is at (4, 3, 0).
		byte[][][] tiles = new byte[15][11][6];
		for (int i = 0; i < kinds.length; i++)
			tiles[4 * (i % 4)][3 * (i / 4)][0] = (byte) kinds[i];
		// Scores, history and time are reset before the board is loaded, and play state is set
		// last.
		GameCanvas.switchToLevelMode();
		SolitaireBoard.historyLength = 0;
		SolitaireBoard.scoreStash = 0;
		SolitaireBoard.lastTileA = 0;
		SolitaireBoard.timeRemaining = 400;
		BoardListener.instance.reset();
		BoardListener.loadBoard(tiles);
		BoardListener.instance.setState(2);
	}

	static int kind(int i) {
		return SolitaireBoard.board[4 * (i % 4)][3 * (i / 4)][0];
	}

	static int[] kinds(int n) {
		int[] kinds = new int[n];
		for (int i = 0; i < n; i++)
			kinds[i] = kind(i);
		return kinds;
	}

	/** Fire on each tile in turn (the first selection, then the target), then let the move play out. */
	static void click(int... tiles) throws Exception {
		for (int i : tiles) {
			// The cursor is placed directly instead of being moved with keys.
			BoardListener.solitaire.cursorX = 4 * (i % 4);
			BoardListener.solitaire.cursorY = 3 * (i / 4);
			BoardListener.solitaire.cursorZ = 0;
			key(FIRE);
		}
		frames(12); // the move's animation, then the board's next tick
	}
}
