package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Emulator;

/**
 * Test helper: starts the tile game from the suite menu, stops its render loop, then runs the
 * canvas's own frame (update, then render) by hand, so each key press is seen by exactly one frame.
 */
final class TileGame {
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
			renderState.invoke(null, new Object[] { screen.getGraphics() });
		}
	}

	static void key(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
	}

	/** From the first-run language list (English), through splash and loading, to the main menu. */
	static void toMainMenu() throws Exception {
		key(FIRE);
		frames(2);
		while (MenuScreen.state == 0) {
			frames(1);
		}
		key(FIRE);
	}
}
