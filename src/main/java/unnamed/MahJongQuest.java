package unnamed;

import javax.microedition.lcdui.Display;

import unity.Bundlet;
import unity.BundletStateChangeException;

/*
 * Name: MahJongQuest
 * Function: This is the main start point for the game, a midlet that it renders a canvas and interracts with a record store
 */
public class MahJongQuest extends Bundlet{
        public static boolean unityEnabled;
        private Display  display;
        private GameCanvas gameCanvas; //The games canvas
		
	/* MIDLET Constructor
	 * Checks for the unity game lobby
	 */
    public MahJongQuest()
    {
        // Unity mode is on whenever the PCS-Game-Lobby-URI property is present, whatever its
        // value.
        unityEnabled = getAppProperty("PCS-Game-Lobby-URI") != null;
        getAppProperty("Cheats");
  
        //Get Display Instance
        display = Bundlet.getDisplay(this);
    }

    /* This method will start the midlet*/
    public final void startApp() throws BundletStateChangeException
    {
        try
        {
        	// The canvas and its render thread are created only on the first start. Later starts
        	// just show the existing canvas again.
        	if(gameCanvas == null){
        		gameCanvas = new GameCanvas(this); 
        		gameCanvas.resumeGame();
        	}
        	display.setCurrent(gameCanvas);
        	gameCanvas.showNotify();
        }catch(Throwable exception)
        {
            exception.printStackTrace();
        }
    }

	
    /* Tell the game to pause*/
    public final void pauseApp()
    {
		if (gameCanvas != null) {
			gameCanvas.pauseGame();
		}
    }

    /* Tell the game to destroy itself*/
    public final void destroyApp(boolean unconditional)
    {
		// The canvas is cleared after shutdown, so a later startApp creates a fresh one.
		if (gameCanvas != null) {
			gameCanvas.shutdown();
			gameCanvas = null;
		}
    }
}
