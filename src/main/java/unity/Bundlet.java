package unity;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game of the suite. BundleMIDlet is the one real MIDlet: it hands itself to setMidlet before
 * it creates the Bundlet, and everything a Bundlet asks of the platform goes to that MIDlet.
 */
public abstract class Bundlet {
	/**
	 * One host shared by every Bundlet; setMidlet must run before any method below.
	 */
	private static MIDlet midlet;

	public static void setMidlet(MIDlet host) {
		midlet = host;
	}

	/**
	 * The argument is not used: the display is always the host's.
	 */
	public static Display getDisplay(Bundlet bundlet) {
		return Display.getDisplay(midlet);
	}

	public String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	public void notifyDestroyed() {
		midlet.notifyDestroyed();
	}

	/**
	 * A Bundlet failure becomes the host's own exception with the same message, so the host can
	 * report it as a MIDlet.
	 */
	public void startBundlet() throws MIDletStateChangeException {
		try {
			startApp();
		} catch (BundletStateChangeException e) {
			throw new MIDletStateChangeException(e.getMessage());
		}
	}

	public void pauseBundlet() {
		pauseApp();
	}

	/**
	 * Wrapped the same way as a failed start.
	 */
	public void destroyBundlet(boolean unconditional) throws MIDletStateChangeException {
		try {
			destroyApp(unconditional);
		} catch (BundletStateChangeException e) {
			throw new MIDletStateChangeException(e.getMessage());
		}
	}

	protected abstract void startApp() throws BundletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws BundletStateChangeException;
}
