package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.galratro.dupe.action.midp1.FreezeMonitor;

/* Name: GameCanvas
 * Function: This is the main game worker, it processes and draws game states as well as incidently resource loading
 */

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{
	//Game game modes top level (Menu or Game)
    public static final byte GAME_MODE_GAME = 1;
    public static final byte GAME_MODE_MENU = 0;

    public static byte gameMode;
	
	/* Our graphics object that we will render our 2D frames to*/
    private Graphics backBuffer;


    public static long frameStartTime;

    //Determines if soft keys need to be swapped
    public static boolean swapSoftKeys = false;
    
    //Record store options
    private static final int OPTION_MUSIC = 0;
    
    /**
     * Target frame time in milliseconds, about 12 frames per second.
     */
    private static final int FRAME_MS = 83;
	
	public static boolean debugMode; //Shows the frame counter
    
    private static boolean shortTimeMode;
    public static boolean gameCompleted; //Set when the 300-second set is finished; unlocks all levels
	
    public static MahJongQuest midlet; //Midlet reference

    public static ByteStrings textFont; //Byte font used at start to get text rendered
    public static ByteStrings numberFont; //Byte font used for numbers 
    
	public static BoardListener gameScreen; //Game screen
    public static MenuScreen menuScreen; //Menu screen
    
    public static KeyInput inputHandler; //Handles key input
    public static GameCanvas instance; //An instance of the game canvas
	public static SoundPlayer soundPlayer; //Plays a sound fx
    
	public static boolean languageChanged;
    public static boolean firstRun;
    public static boolean resultPending;
    public static boolean winPending;

    public static boolean clearLevelRequested;
    public static boolean clockStopped;
    public static boolean cheatU;
	
	private boolean visible; //Check if the game is visible on screen
    private boolean paused; //Check if the game is paused
    private volatile boolean stopRequested; //Flag asking the render loop to stop
    private boolean exiting; //Flag determining if the game canvas is exiting

    
	public static boolean showFpsAndMemory = false; //Set when paused on the first menu screens
    public static boolean paintEnabled = true;
     
    public static int screenWidth;
    public static int screenHeight;

    public Thread renderThread; //Thread that is used for rendering
   
	Thread freezeMonitorThread;
	private static Image frameBuffer;
	
	private static boolean skipLevelRequested = false; //Skip to the next level on the next update
    
    private static GameHost gameData; //Contains methods and variables for game data
    
	private boolean pauseRequested; //Flag determining if a pause request is pending

    private volatile boolean stopped = true; //Flag determining if the game has stopped

    /* FPS counter variables*/
    private long lastFpsTime; //Time of last hit
    private int frameCount; //Total amount of frames so far
    private int fps; //FPS var
    private int lastDrawFps; 
    private byte[] fpsBuffer = new byte[4];
	
	/* Cheat Code Logic
	 * sequence - Our cheat code counter collects the digits pressed
	 * inSequence - Is the cheat code active?
	 * showMemory - Determines if we should be showing memory */
    private boolean inSequence;
    private int sequence;
    private boolean showMemory;
    private byte[] memBuffer = new byte[20];
	
	/* Game Canvas Constructor, this will get the game ready to start rendering etc*/
    public GameCanvas (MahJongQuest m)
    {       
        //Set Screen Width To screen with and height to height
    	screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        
        gameData = new GameHost();
        instance = this;
        resultPending = false;
		
        // Create frame buffer
        frameBuffer = Image.createImage(screenWidth, screenHeight);
        //Set our back buffer for later use
        backBuffer = frameBuffer.getGraphics();
        //Set clip for our current buffer
        backBuffer.setClip(0, 0, screenWidth, screenHeight);
      
        midlet = m; //Set our instance to midlet
        
        int changeFont = 0;

        /* Check RMS to see if it is first run of the game if not we load in the defult language*/
        byte[] languagestorage = new byte[1];
        // The stored value defaults to -1 (none) so that no language branch matches on the stored
        // value when no record exists.
        languagestorage[0] = (byte) -1;
        firstRun = !RecordSaver.loadRecord("firstTime", languagestorage);

        /* Check if we should replace the softkeys for some reason*/
        swapSoftKeys = m.getAppProperty("SOFTKEY_SWAP") != null ? true : false;

        /* Load our game text font*/
        textFont = new ByteStrings("/fnt1.png", "/fnt1.font", "/fnt1.def");
        /* Get the language from the AppProperties here*/
        StringBuffer language = new StringBuffer();
        language.append(m.getAppProperty("UNITYLANGUAGE"));

        /* Set languageChanged to be false*/
        languageChanged=false;
        // The UNITYLANGUAGE property is tested before the stored choice in each branch. A missing
        // property appends "null", which matches no code. A language the property names takes the
        // stored choice's place, so it wins in every branch.
        String[] codes = { "EN", "FR", "IT", "DE", "ES" };
        for (int i = 0; i < codes.length; i++)
            if (language.toString().equals(codes[i])) languagestorage[0] = (byte) i;
        if(language.toString().equals("EN") ||languagestorage[0]==0)
        {
        	/* Load language file for English User*/
            textFont.loadFile("/en.dat");
        	textFont.loadFile("/text.dat"); //Load our global font
        	// The chosen index is saved so the next launch picks the same language even without
        	// the property.
        	languagestorage[0]=0;
        	/* Save this into the record store*/
        	RecordSaver.saveRecord("firstTime", languagestorage, languagestorage.length);
        	changeFont=1;
        }
        else if(language.toString().equals("FR") ||languagestorage[0]==1){
        	textFont.loadFile("/fr.dat");
        	textFont.loadFile("/text.dat"); //Load global font
        	languagestorage[0]=1;
        	/* Save this into the record store*/
        	RecordSaver.saveRecord("firstTime", languagestorage, languagestorage.length);
        	changeFont=1;
        }
        else if(language.toString().equals("IT") ||languagestorage[0]==2){
        	textFont.loadFile("/it.dat");
        	textFont.loadFile("/text.dat"); //Load global font
        	languagestorage[0]=2;
        	/* Save this into the record store*/
        	RecordSaver.saveRecord("firstTime", languagestorage, languagestorage.length);
        	changeFont=1;
        }
        else if(language.toString().equals("DE") ||languagestorage[0]==3){
        	textFont.loadFile("/ge.dat");
        	textFont.loadFile("/text.dat"); //Load global font
        	languagestorage[0]=3;
        	/* Save this into the record store*/
        	RecordSaver.saveRecord("firstTime", languagestorage, languagestorage.length);
        	changeFont=1;
        }else if(language.toString().equals("ES") ||languagestorage[0]==4){
        	textFont.loadFile("/sp.dat");
        	textFont.loadFile("/text.dat"); //Load global font
        	languagestorage[0]=4;
        	/* Save this into the record store*/
        	RecordSaver.saveRecord("firstTime", languagestorage, languagestorage.length);
        	changeFont=1;
        }else
        {
        	// No language came from the property or from storage, so English is loaded and a
        	// language choice is still flagged as pending.
        	languageChanged=true;
        	textFont.loadFile("/en.dat"); //Language
        	textFont.loadFile("/text.dat"); //Global text font
        }
        
        /* A stored language on a later run also counts as a language change */
        if(!firstRun && changeFont==1){
        	languageChanged=true;
        }
        // If the number font cannot be built, the text font stands in for it.
        try
        {
            /* Load our number font*/
            numberFont = new ByteStrings("/numbers.png", "/numbers.font", "/fnt1.def");
            numberFont.setFallback(textFont);
        }
        catch (NullPointerException e)
        {
            numberFont = textFont;
        }
        
		/* Start up our sound system */
		soundPlayer = GameHost.createPlayer();


		menuScreen = new MenuScreen(gameData);
        soundPlayer.setEnabled(RecordSaver.getOption(GameCanvas.OPTION_MUSIC) == 1);

        /* This checks if GameCanvas is the first run of the application of if no language has been choosen*/
        if(firstRun && languageChanged==true){
        	menuScreen.showFirstTimeMenu();
        }else
        {
        	menuScreen.showSplash();
        }
        

        /* Pass this to our menu and tell rendering to switch to menu mode*/
        GameCanvas.switchToMenuMode();
        
		renderThread = new Thread(this);

        inputHandler = new KeyInput(this);

		if (this.freezeMonitorThread == null) {

            FreezeMonitor freezeCheck = new FreezeMonitor(this);
            this.freezeMonitorThread = new Thread(freezeCheck);
            this.freezeMonitorThread.start();

        }
    }
	
	/* Is the 300-second time limit on*/
    public static boolean isShortTimeMode()
    {
        return shortTimeMode;
    }


	/* Switch the 300-second time limit on or off*/
    public static void setShortTimeMode(boolean b)
    {
        shortTimeMode = b;
        // In short time mode the limit is 300; otherwise it is 420.
        BoardListener.solitaire.timeLimit = (shortTimeMode ? 300 : 420);
    }
	
	/* Start the Game*/
    public static void startGame()
    {
        //If game screen doesn't exist create a game screen
    	if(gameScreen == null)
        {
            gameScreen = new BoardListener(gameData);
        }
        /* Game screen already exists, toggle states*/
    	else
        {
        	gameData.reset();
        	gameData.start();
        }
    }
	
    public final void run()
    {
        this.stopRequested = false;
        try
        {
            while(!this.stopRequested)
            {
                if (!paused)
                {
                    updateFrame();
                    renderState(backBuffer);
                    // paused is checked again because hideNotify may set it on another thread
                    // during the update or render.
                    if(!paused)
                    {
	                    repaint(); // Requests the FIFO queue in system to call paint().
	                    serviceRepaints(); // graphics are drawn to the screen
                    }
                }
                // Handle a pending pause request
                if(pauseRequested == true)
                {
                	
                    pauseRequested = false;
                    if (GameCanvas.gameMode == GameCanvas.GAME_MODE_GAME)
                    {  
                    	// Pause the board or let it exit
                        if (gameScreen.state != 3 && !gameScreen.allLevelsDone)
                        {
                            gameScreen.pauseGame();
                        }
                        else
                        {
                            gameScreen.exitRequested = true;
                        }
                        
                        SolitaireBoard.flushStats();
                    }
                    if (GameCanvas.gameMode == GameCanvas.GAME_MODE_MENU)
                    {
                        if(MenuScreen.state==0 || MenuScreen.state==1){
                        	showFpsAndMemory=true;
                        }
                    }
                    KeyInput.clearHeldKeys(); // Clear keys.
                }
                // Sleeps for whatever remains of the 83 ms frame measured from frameStartTime, or
                // not at all if the frame overran.
                sleepFrame(GameCanvas.FRAME_MS);
                // Sleep
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Stop any playing sound
        soundPlayer.stopPlayback();

        // flush the stats when in game, and only conditionally call notifyDestroyed()
        if(GameCanvas.gameMode == GameCanvas.GAME_MODE_GAME)
        {
            SolitaireBoard.flushStats();
        }
        // When shutdown triggered the stop, the MIDlet is already being destroyed, so
        // notifyDestroyed is skipped.
        if (!exiting)
        {
            midlet.notifyDestroyed();
        }
        
        // Setting stopped releases the busy-wait in shutdown.
        stopped=true;
    }
    
	/* Call paint on our current game mode*/
    protected final void paint(Graphics g)
    {
        if(!GameCanvas.paintEnabled)
		{
            return;
		}

        /* Draw our current buffer*/
        if(!paused)
        {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(frameBuffer, 0, 0, 0);
		}
		
		if (GameCanvas.debugMode) {
			drawFrameCounter(g); //Draw on screen counter if enabled
        }
		
		if(showMemory)
        {
            drawMemory(g);
        }

    }
	
	/* Called when the canvas is no longer visible*/
    protected final void hideNotify()
    {
        pauseGame();
    }
	
    /* Called when the canvas is visible again*/
    protected final void showNotify()
    {
        //Reset frame time for frame timing
        GameCanvas.frameStartTime = System.currentTimeMillis();

        //We are visible so we can deactive hiding etc to make sure they are refreshed
        visible = true;
        paused = false;
   
        if ( gameMode == GameCanvas.GAME_MODE_GAME)
        {
            if (gameScreen != null)
            {        
                BoardListener.solitaire.halted = false;
                BoardListener.solitaire.needsFullRender = true;
                BoardListener.redrawBackground = true;
                BoardListener.redrawHud = true;
            }
        }
		else {
			menuScreen.repaint = true;
			menuScreen.fullRedraw = true;
		}
        System.gc(); // Force running the garbage collector
    }
	
    /* Called when a key has been pressed*/
	protected final void keyPressed(int keyCode) {
		inputHandler.onKey(keyCode);
	}
	
	/* Called when a key has been rteleased*/
	protected final void keyReleased(int code) {
		KeyInput.clearPressedKeys();
	}
	
	/* Resume the game, starting the render thread if the canvas was never shown*/
    public final void resumeGame()
    {
        stopped = false;
        KeyInput.clearHeldKeys();
        // The render thread is started only before the canvas has first become visible, because a
        // Thread can be started only once.
        if(!paused && !visible)
        {
			renderThread.start();
		}
    }
	
    /* Pause the game when it loses visibilty*/
    public final void pauseGame()
    {
		// The pause request is raised only once, and the render loop handles it on its next pass.
		if (!paused) {
            paused = true;
			pauseRequested = true;
        }
		if (soundPlayer != null) {
            soundPlayer.stopPlayback();
        }
    }
	
    /* Stop the render loop and wait for it to finish*/
    protected final void shutdown()
    {
        //Specify that we are exiting so we don't exit the midlet here
        exiting = true;
        stopRequested = true;
        
		// Waits for run() to finish its cleanup before the canvas reference is dropped.
		while (!stopped) {
            Thread.yield();
        }
        renderThread = null;
    }
	
	public static void wakeGame() {
        instance.pauseRequested = true;
        instance.stopRequested = true;
    }
	
	private void updateFrame() {
        processCheatCode();
		frameStartTime = System.currentTimeMillis();
		switch (gameMode) {
			case GAME_MODE_MENU:
				menuScreen.update();
				if (menuScreen.leaving) {
					soundPlayer.stopPlayback();
					menuScreen.leaving = false;
					switchToLevelMode();
				}
				break;
			case GAME_MODE_GAME:
				gameScreen.update();
				if (gameScreen.ready) {
					gameScreen.ready = false;
					switchToMenuMode();
					if (winPending) {
						winPending = false;
						// State 3 is used after a win; every other outcome goes to state 2.
						menuScreen.setState(3);
					}
					else if (resultPending) {
						resultPending = false;
						menuScreen.setState(2);
					} else {
						menuScreen.setState(2);
					}
				}
				break;
		}
        updateFps();
        KeyInput.clearHeldKeys();
	}
	
	/* Sleep the frame counter for timing*/
	private static void sleepFrame(int msPerFrame) {
		try {
			int sleepTime = (int) (msPerFrame - (System.currentTimeMillis() - frameStartTime));//Check if we exceeded our frame limit
			if (sleepTime <= 0) {
            return;
        }
			Thread.sleep(sleepTime);//Sleep for the rest of the frame
		}catch (InterruptedException e) {
			System.err.println(e);
		}
	}
	
	/* Update the FPS var incrementing it*/
    private void updateFps()
	{
        // fps holds the number of frames counted in the previous full second.
        if (System.currentTimeMillis() - lastFpsTime > 1000) //HAS 1 SECOND Elapsed since last hit
		{
            lastFpsTime = System.currentTimeMillis();
            // This frame ends the second, so it is counted in it.
            fps = frameCount + 1;
            frameCount = 0;
        }
		else
		{
            frameCount++;
        }
    }
	
	// Perform painting of the current gameMode and state
	private static void renderState(Graphics g) {
		switch(gameMode)
		{
		  //Check if we are in the menu
		  case GAME_MODE_MENU:
				menuScreen.paint(g);
				return;
		   case GAME_MODE_GAME:
				gameScreen.paint(g);
				break;
        }
		}
	
	public static void switchToLevelMode() {
        gameMode = GameCanvas.GAME_MODE_GAME;

        soundPlayer.setEnabled(RecordSaver.getOption(GameCanvas.OPTION_MUSIC) == 1);
	}
	
	public static void switchToMenuMode() {
        gameMode = GAME_MODE_MENU;
		menuScreen.setState(MenuScreen.state);
    }
	
	/* Draw the value of FPS in the top left corner*/
	private void drawFrameCounter(Graphics g) {
		if (fps != lastDrawFps)
		{
        	lastDrawFps = fps;
			numberFont.formatNumber(fps, fpsBuffer, 0);
    	}
		numberFont.drawText(g, 0, 0, fpsBuffer);
	}
	
	private void drawMemory(Graphics g)
    {
        numberFont.formatNumber((int) Runtime.getRuntime().freeMemory(), memBuffer,
                0);
		int posX = screenWidth - numberFont.measureText(memBuffer);
        numberFont.drawText(g, posX, 0, memBuffer);
    }
	
	/* Is a skip to the next level requested*/
    public static boolean isSkipLevelRequested()
    {
        return skipLevelRequested;
    }
	
    /* Is a level clear requested*/
    public static boolean isClearLevelRequested()
    {
        return clearLevelRequested;
    }
	
	/* Set or clear the request to skip to the next level*/
    public static void setSkipLevelRequested(boolean b)
    {
        skipLevelRequested = b;
    }
	
    /* Set or clear the level clear request*/
    public static void setClearLevelRequested(boolean b)
    {
        clearLevelRequested = b;
    }

	private void processCheatCode() {
            int keyState;
            // Key # starts a new sequence, further digits are collected
            if ((keyState = KeyInput.testHeld(128)) != 0) {
                inSequence = true;
                sequence = 0;
            } else if (inSequence && (keyState = KeyInput.testHeld(130880)) != 0) {
                sequence *= 10;
                if ((keyState & 0x100) != 0) {
                    sequence += 1;
                } else if ((keyState & 0x200) != 0) {
                    sequence += 2;
                } else if ((keyState & 0x400) != 0) {
                    sequence += 3;
                } else if ((keyState & 0x800) != 0) {
                    sequence += 4;
                } else if ((keyState & 0x1000) != 0) {
                    sequence += 5;
                } else if ((keyState & 0x2000) != 0) {
                    sequence += 6;
                } else if ((keyState & 0x4000) != 0) {
                    sequence += 7;
                } else if ((keyState & 0x8000) != 0) {
                    sequence += 8;
                } else if ((keyState & 0x10000) != 0) {
                    sequence += 9;
                }

                // Four digits are always collected, for example 2, 0, 0, 5 gives 2005, which
                // toggles debugMode.
                if (sequence >= 1000) {
                    inSequence = false;
                    
                    if (sequence == 2005) {
                        GameCanvas.debugMode = !GameCanvas.debugMode;
                    }

                    if (sequence == 2006) {
                        this.showMemory = !this.showMemory;
                    }

                    if (sequence == 2007) {
                        System.gc();
                    }

                    if (sequence == 2008) {
                        GameCanvas.setSkipLevelRequested(true);
                    }

                    if (sequence == 2009) {
                        GameCanvas.clockStopped = !GameCanvas.clockStopped;
                    }
                    if (sequence == 2010) {
                        GameCanvas.cheatU = !GameCanvas.cheatU;
                    }
                    if (sequence == 2011) {
                        GameCanvas.setShortTimeMode(!GameCanvas.isShortTimeMode());
                    }
                    if (sequence == 2012) {
                        GameCanvas.setClearLevelRequested(true);
                    }
                    if (sequence == 2013 && gameScreen != null && BoardListener.solitaire != null) {
                        SolitaireBoard.timeRemaining = 5;
					}
				}
			}
            }

    public final void commandAction(Command command, Displayable displayable)
    {
    }
	
	public static void switchLanguage(int language){
		System.out.println(new StringBuffer().append("Switching to lang ").append(language).toString());
		// Index values match the ones stored under "firstTime": 0 English, 1 French, 2 Italian, 3
		// German, 4 Spanish. Other values change no text.
		switch(language){
		case 0:
			textFont.loadFile("/en.dat");
			break;
		case 1:
			textFont.loadFile("/fr.dat");
			break;
		case 2:
			textFont.loadFile("/it.dat");
			break;
		case 3:
			textFont.loadFile("/ge.dat");
			break;
		case 4:
			textFont.loadFile("/sp.dat");
			break;
		}
		// The number font is rebuilt so its fallback points at the reloaded text font.
		try
        {
            /* Load our number font again*/
            numberFont = new ByteStrings("/numbers.png", "/numbers.font", "/fnt1.def");
            numberFont.setFallback(textFont);
        }
        catch (NullPointerException e)
        {
            numberFont = textFont;
        }
	}

	public final void onHide() {
		hideNotify();
	}

	public final void onShow() {
		showNotify();
	}

	public final long getIdleTimeout() {
		return 2000;
	}
}
