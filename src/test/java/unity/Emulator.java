package unity;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the suite in MicroEmulator without a display, in this JVM, and drives its
 * menu. Surefire gives each test class a JVM of its own, so each starts from the suite menu.
 */
public final class Emulator {
	private static BundleMIDlet suite;
	/** The suite's properties; a test may point them at a JAD of its own before the first start. */
	public static String jad = "suite.jad";

	/**
	 * Synchronized so two callers can never start Headless twice.
	 */
	public static synchronized BundleMIDlet start() {
		if (suite == null) {
			// Memory RMS and a 240x320 resizable screen. The jad field is read only here.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240",
					"320", "unity.BundleMIDlet", "--propertiesjad", jad });
			suite = (BundleMIDlet) MIDletBridge.getCurrentMIDlet();
			// Gives the first screen up to 200 * 50 ms = 10 s to appear.
			for (int i = 0; i < 200 && Display.getDisplay(suite).getCurrent() == null; i++) {
				sleep(50);
			}
		}
		return suite;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static Displayable current() {
		return Display.getDisplay(start()).getCurrent();
	}

	/** Waits until the display shows something other than before, and returns it. */
	public static Displayable awaitChange(Displayable before) {
		// Waits up to 100 * 50 ms = 5 s, then returns whatever is shown, changed or not.
		for (int i = 0; i < 100 && current() == before; i++) {
			sleep(50);
		}
		return current();
	}

	/** Chooses entry index of the suite menu with Ok, as a user would, and waits for the launch. */
	public static void choose(int index) {
		List menu = (List) current();
		menu.setSelectedIndex(index, true);
		// Sends Ok to the suite the way the list's command listener would receive it.
		start().commandAction(new Command("Ok", Command.SCREEN, 1), menu);
		awaitChange(menu);
	}
}
