/*
 * Launches one of several games bundled in one suite. With no game running, startApp shows a menu
 * of game names and icons, and choosing one loads that game's class by name on a new thread and
 * starts it as a Bundlet. While a game runs, the start, pause and destroy calls are passed on to
 * it. The menu position picks the class from the same position in the class list. If a launch
 * fails, the menu comes back.
 */
package unity;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BundleMIDlet extends MIDlet implements Runnable, CommandListener{
	private static final String OK_CMD = "Ok";
	private static final String EXIT_CMD = "Exit";

	/*
	 * MIDlet suite details
	 */
	private static final String MIDLET_NAMES = "JewelQ2, Mah Jong Quest";
	private static final String MIDLET_CLASSES = "com.iplay.jewelq2.JewelQuest2, unnamed.MahJongQuest";
	private static final String MIDLET_ICONS = "/icon48x48.png, /icon24.png";

	/**
	 * List of MIDlets available in this suite
	 */
	private List midletSuiteMenu;

	/**
	 * The class of the MIDlet to start
	 */
	String activeMidletClass;
	Bundlet activeMidlet;
	
	public void pausApp()
	{
		if(activeMidlet != null)
		{
			activeMidlet.pauseBundlet();
		}
	}
	public void startApp() throws MIDletStateChangeException{
		if(activeMidlet != null)
		{
			activeMidlet.startBundlet();
		}else{
			displaySuiteMenu();
		}
	}	
	public void pauseApp() {
		if(activeMidlet != null)
		{
			activeMidlet.pauseBundlet();
		}
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if(activeMidlet != null)
		{
			activeMidlet.destroyBundlet(unconditional);
		}
	}
	private String[] getMidletNames(){
		return getStringPair(MIDLET_NAMES);
	}
	/**
	 * Returns null when no icons are listed. An icon that fails to load is left as a null entry,
	 * so its menu row still shows its name.
	 */
	private Image[] getMidletIcons(){
		if (MIDLET_ICONS.length() == 0)
		{
			return null;
		}

		String icons[] = getStringPair(MIDLET_ICONS);
		Image imageIcons[] = new Image[icons.length];

		for(int i = 0; i < icons.length; i++)
		{
			try
			{
				imageIcons[i] = Image.createImage(icons[i]);
			}
			catch (IOException ioe)
			{
				imageIcons[i] = null;
			}
		}
		return imageIcons;
	}

	/**
	 * The menu index must match the order of MIDLET_CLASSES, because the names and classes are
	 * split the same way.
	 */
	private String getMidletClass(int index){
		String classes[] = getStringPair(MIDLET_CLASSES);
		return classes[index];
	}

	/**
	 * Splits only at the first comma, so at most two entries come back. "a, b, c" gives "a" and
	 * "b, c", and text with no comma gives one trimmed entry.
	 */
	private String[] getStringPair(String string){
		String pair[];
		int idx = string.indexOf(',');
		
		if (idx != -1){
			pair = new String[2];
			pair[0] = string.substring(0, idx).trim();
			pair[1] = string.substring(idx + 1).trim();
		}else{
			pair = new String[1];
			pair[0] = string.trim();
		}
	
		return pair;
	}

	private void displaySuiteMenu(){
		if (this.midletSuiteMenu == null)
		{
			// The menu is built once and reused. Choosing a game clears it so that a failed launch
			// rebuilds it from scratch.
			midletSuiteMenu = new List(getAppProperty("MIDlet-Name"), List.IMPLICIT, getMidletNames(), getMidletIcons());
			
			midletSuiteMenu.addCommand(new Command(OK_CMD, Command.SCREEN, 1));
			midletSuiteMenu.addCommand(new Command(EXIT_CMD, Command.EXIT, 2));
			midletSuiteMenu.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(midletSuiteMenu);
	}

	/**
	 * Any command that is not an EXIT command starts the selected game.
	 */
	public void commandAction(Command cmd, Displayable disp){
		if (cmd.getCommandType() == Command.EXIT){
			notifyDestroyed();
		}else if (midletSuiteMenu != null){
			activeMidletClass = getMidletClass(midletSuiteMenu.getSelectedIndex());
			// The menu is dropped here, on the event thread, so an Ok pressed again before the
			// launch ends starts nothing.
			midletSuiteMenu = null;
			new Thread(this).start();
		}
	}

	public void run(){
	
			runMidlet(activeMidletClass);

	}

	/**
	 * Run a MIDlet
	 * 
	 * @param className
	 *            The MIDlet class to start
	 */
	private void runMidlet(String className)
	{
		try
		{
			this.midletSuiteMenu = null;
			// Asks for a collection once the menu is dropped, before the game class is loaded.
			System.gc();
			Class gameClass = Class.forName(className);
			// The host MIDlet is registered before the game instance is built.
			Bundlet.setMidlet(this);
			activeMidlet = (Bundlet) gameClass.newInstance();
			activeMidlet.startBundlet();
		}
		catch (Exception e)
		{
			this.activeMidlet = null;
			this.activeMidletClass = null;
			displaySuiteMenu();
		}
	}



}
