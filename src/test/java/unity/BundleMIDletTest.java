/*
 * Checks the suite host that lists the games and starts one: its menu, a launch of a class that
 * does not exist, the lifecycle calls it hands on to a running game, and a repeated Ok. The tests
 * share one emulator and run in letter order, and d runs last because it leaves the tile game on
 * screen.
 */
package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BundleMIDletTest {
	/** Records the lifecycle calls the host hands on. */
	public static class RecordingBundlet extends Bundlet {
		/**
		 * Static because the suite creates the game itself from the class name, so the test reads
		 * the calls through the class.
		 */
		static StringBuffer calls = new StringBuffer();

		protected void startApp() {
			calls.append("start ");
		}

		protected void pauseApp() {
			calls.append("pause ");
		}

		protected void destroyApp(boolean unconditional) {
			calls.append("destroy ");
		}
	}

	@Test
	public void a_menuListsBothGamesUnderTheSuiteName() {
		List menu = (List) Emulator.current();
		assertEquals("Game Bundle", menu.getTitle());
		assertEquals("JewelQ2", menu.getString(0));
		assertEquals("Mah Jong Quest", menu.getString(1));
	}

	@Test
	public void b_failedLaunchReturnsToARebuiltMenu() {
		BundleMIDlet suite = Emulator.start();
		Displayable before = Emulator.current();
		// No class exists with this name, so the launch fails, no game is kept and a new menu list
		// replaces the old one.
		suite.activeMidletClass = "unnamed.NoSuchGame";
		suite.run();
		assertNull(suite.activeMidlet);
		assertTrue(Emulator.awaitChange(before) instanceof List);
		assertNotSame(before, Emulator.current());
	}

	@Test
	public void c_hostLifecycleReachesTheRunningBundlet() throws Exception {
		BundleMIDlet suite = Emulator.start();
		suite.activeMidletClass = RecordingBundlet.class.getName();
		suite.run();
		suite.pauseApp();
		suite.startApp();
		suite.destroyApp(true);
		// run starts the game once; pause and start are then handed on, followed by destroy.
		assertEquals("start pause start destroy ", RecordingBundlet.calls.toString());
		// With the game dropped, startApp falls back to the suite menu; awaitChange waits until
		// the screen differs from before.
		suite.activeMidlet = null;
		Displayable before = Emulator.current();
		suite.startApp(); // no game running: the suite menu, built anew
		Displayable menu = Emulator.awaitChange(before);
		assertTrue(menu instanceof List);
		assertNotSame(before, menu);
	}

	@Test
	public void d_choosingTheTileGameStartsItThroughBundlet() {
		// The menu is kept so that a late Ok can still be sent to it after the game has taken the
		// screen.
		List menu = (List) Emulator.current();
		Emulator.choose(1);
		BundleMIDlet suite = Emulator.start();
		Bundlet game = suite.activeMidlet;
		assertTrue(game instanceof unnamed.MahJongQuest);
		assertTrue(Emulator.current() instanceof unnamed.GameCanvas);
		suite.commandAction(new Command("Ok", Command.SCREEN, 1), menu); // Ok again, queued before the game showed
		assertSame(game, suite.activeMidlet);
	}
}
