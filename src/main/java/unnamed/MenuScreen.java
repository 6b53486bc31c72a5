package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Front-end menu state machine: update() reacts to keys for the current state, paint() draws it,
 * and setState() picks the option table and prompt for each state.
 */
public final class MenuScreen
{
  private int splashTimer;
  private int splashStep;
  /**
   * Starts in state 26, the language list shown before anything else.
   */
  public static int state = 26;

  private GameHost screen;

  public boolean fullRedraw;
  public static boolean repaint;

  private int scrollOffsetA;
  private int scrollOffsetB;

  private int introScroll;

  private boolean scrollAtTop;

  private boolean scrollDone;

  private boolean scrollUsingA;

  private int softKeyY;

  public static boolean pendingReset;

  private int[][] options;

  private int selectedIndex;

  private int promptId;

  private boolean showPrompt;

  /**
   * Name and pin buffers are static, so typed text lasts across MenuScreen instances until a
   * buffer is replaced.
   */
  private static StringBuffer pinBuffer;

  private static StringBuffer nameBuffer;
  private boolean cursorBlink = false;
  private int blinkCounter = 0;
  /**
   * -1 means no letter is being cycled, so the next letter key starts over at the first entry of
   * its group.
   */
  private static int charCycleIndex;
  private static int lastKeyMask;
  /**
   * Counts frames left before a cycled letter is taken as final; -1 means idle.
   */
  private static int charTimeout;
  private static boolean charCommitted;

  private byte[][] slotData;

  private boolean pendingSlotEdit;

  private int savedSelection;

  private int levelSelect = 0;

  private byte[] levelDigits;

  private int maxLevel = 0;
  private int pendingSlot = 0;

  public static ScoreTable highScores;

  /**
   * Y of the first high score row; every key press in state 25 sets it back to 93.
   */
  public int textY = 93;

  public boolean firstVisit = true;

  // Keypad letter groups, the digit of the key comes last
  private static final char[] letterSetA = { 'A', 'B', 'C', '2' };

  private static final char[] letterSetB = { 'D', 'E', 'F', '3' };

  private static final char[] letterSetC = { 'G', 'H', 'I', '4' };

  private static final char[] letterSetD = { 'J', 'K', 'L', '5' };

  private static final char[] letterSetE = { 'M', 'N', 'O', '6' };

  private static final char[] letterSetF = { 'P', 'Q', 'R', 'S', '7' };

  private static final char[] letterSetG = { 'T', 'U', 'V', '8' };

  private static final char[] letterSetH = { 'W', 'X', 'Y', 'Z', '9' };

  // Each entry: { text id, target state }
  private int[][] mainMenu = {
    { 54, 10 }, 
    { 0, 10 }, 
    { 2, 3 }, 
    { 49, 25 }, 
    { 4, 7 }, 
    { 6, 8 }, 
    { 7, 6 } };

  private int[][] mainMenuNoContinue = {
    { 0, 10 }, 
    { 2, 3 }, 
    { 49, 25 }, 
    { 4, 7 }, 
    { 6, 8 }, 
    { 7, 6 } };

  private int[][] soundMenu = {
    { 44, 4 }, 
    { 46, 4 }, 
    { 19, 2 } };

  private int[][] soundMenuWithLanguage = {
    { 44, 4 }, 
    { 46, 4 }, 
    { 92, 23 }, 
    { 19, 2 } };

  private int[][] confirmMenu = {
    { 53, 2 }, 
    { 52, 5 } };

  private int[][] backMenu = {
    { 19, 2 } };

  private int[][] helpMenu = {
    { 19, 2 } };

  /**
   * Rows 0 to 2 stand for the three save slots and row 3 goes back; moveSelection() wraps state 10
   * over these four rows.
   */
  private int[][] nameMenu = {
    { 58, 12 }, 
    { 58, 12 }, 
    { 58, 12 }, 
    { 19, 2 } };

  private int[][] replaceMenu = {
    { 53, 10 }, 
    { 52, 12 } };

  private int[][] gameMenu = {
    { 94, 24 }, 
    { 95, 24 }, 
    { 96, 24 }, 
    { 97, 24 }, 
    { 98, 24 }, 
    { 19, 4 } };

  private int[][] titleMenu = {
    { 94, 27 }, 
    { 95, 27 }, 
    { 96, 27 }, 
    { 97, 27 }, 
    { 98, 27 } };

  private int[][] slotMenu = {
    { 54, 29 }, 
    { 55, 30 }, 
    { 19, 2 } };

  public boolean leaving = false;

  /**
   * The sound menu labels are set from the stored settings here so the first draw shows the
   * current on/off text.
   */
  public MenuScreen(GameHost screen)
  {
    this.selectedIndex = 0;
    this.screen = screen;
    this.screen.initialize();
    this.screen.clearAllSounds();
    this.screen.stopPlayback();
    this.pendingSlotEdit = false;

    this.fullRedraw = true;
    repaint = true;
    this.showPrompt = false;
    this.scrollOffsetA = 0;
    this.scrollOffsetB = 0;
    this.scrollUsingA = true;
    this.introScroll = 0;
    this.savedSelection = 0;

    // soundMenu is pointed at the four-row table, so later label edits through soundMenu change
    // soundMenuWithLanguage.
    if (GameCanvas.languageChanged) {
      this.soundMenu = this.soundMenuWithLanguage;
    }
    this.slotData = RecordSaver.loadNameSlots();

    // Text 44 or 45 shows setting 0 as on or off, and 46 or 47 does the same for setting 1.
    if (RecordSaver.getOption(0) == 1)
    {
      this.soundMenu[0][0] = 44;
    }
    else
      this.soundMenu[0][0] = 45;
    if (RecordSaver.getOption(1) == 1)
    {
      this.soundMenu[1][0] = 46;
    }
    else {
      this.soundMenu[1][0] = 47;
    }
    repaint = true;
    this.scrollDone = false;
    this.scrollAtTop = true;
    highScores = new ScoreTable();
    levelDigits = new byte[3];
    // Soft-key labels sit one text line above the bottom of the screen.
    softKeyY = GameCanvas.screenHeight - GameCanvas.textFont.lineHeight + 1;
  }

  /**
   * Two splash images are shown for 30 frames each before loading starts.
   */
  public final void showSplash()
  {
    setState(0);
    splashStep = 0;
    splashTimer = 30;
  }

  public final void showFirstTimeMenu() {
    setState(26);
    this.options = this.titleMenu;
  }

  /**
   * state is assigned first, so every check of state below sees the new value, and selectedIndex
   * is reset to 0 at the end for every state.
   */
  public final void setState(int newState) {
    state = newState;
    switch (newState) {
    case 2:
      // The menu tune plays only on the first visit to the main menu, and not while the debug
      // overlay is on.
      if ((this.firstVisit) && (!GameCanvas.debugMode))
      {
        GameCanvas.soundPlayer.setEnabled(RecordSaver.getOption(1) == 1);
        GameCanvas.soundPlayer.playOnce(6);
        this.firstVisit = false;
      }
      // The list with the extra first entry (text 54) is used only when a save exists.
      if (RecordSaver.hasSavedNames())
        this.options = this.mainMenu;
      else {
        this.options = this.mainMenuNoContinue;
      }
      this.showPrompt = false;
      break;
    case 3:
    case 4:
      this.options = this.soundMenu;
      this.promptId = 2;
      this.showPrompt = true;
      break;
    case 5:
      GameCanvas.wakeGame();
      this.showPrompt = false;
      break;
    case 6:
      this.options = this.confirmMenu;
      this.promptId = 51;
      this.showPrompt = true;
      break;
    case 7:
      this.options = this.helpMenu;
      this.promptId = 4;
      this.showPrompt = true;
      break;
    case 8:
      this.options = this.backMenu;
      this.promptId = 6;
      this.showPrompt = false;
      break;
    case 9:
      // State 9 marks the menu as leaving and shows the main menu again, so the same screen is
      // there on return.
      this.leaving = true;
      BoardListener.instance.menuOpened = true;
      setState(2);
      break;
    case 10:
      this.options = this.nameMenu;
      this.promptId = 56;
      this.showPrompt = false;
      break;
    case 11:
      this.options = this.replaceMenu;
      this.promptId = 57;
      this.showPrompt = true;
      break;
    case 12:
      this.options = this.nameMenu;
      this.promptId = 30;
      this.showPrompt = true;
      break;
    // Since state already holds newState, the test below keeps the title list for 27 and uses
    // gameMenu for 23 and 24.
    case 23:
    case 24:
    case 27:
      if (state != 27) {
        promptId = 92;
        this.options = this.gameMenu;
        this.showPrompt = true;
      }
      // The chosen row is kept before selectedIndex is reset below; update() in 24 and 27 uses it
      // as the language index.
      this.savedSelection = this.selectedIndex;
      break;
    case 25:
      this.options = this.backMenu;
      highScores.load();
      break;
    case 26:
      promptId = 93;
      // The title list stays when it is current, so the first run keeps its own layout.
      if (this.options != this.titleMenu) {
        this.options = this.gameMenu;
      }
      this.showPrompt = true;
      this.savedSelection = this.selectedIndex;
      break;
    case 28:
      this.options = this.slotMenu;
      this.showPrompt = false;
      break;
    // Loads the chosen slot and its saved board, resumes play, then leaves through state 9.
    case 29:
      RecordSaver.setProfile(pendingSlot);
      RecordSaver.loadGameState();
      BoardListener.loadBoard(SolitaireBoard.board);
      GameCanvas.gameScreen.setState(2);
      BoardListener.instance.reset();

      GameCanvas.gameScreen.pendingSave = false;

      BoardListener.instance.resume();

      setState(9);
      break;
    case 30:
      levelSelect = 1;
      this.options = this.replaceMenu;
      this.showPrompt = false;
      RecordSaver.setProfile(pendingSlot);
      RecordSaver.loadGameState();
      BoardListener.instance.reset();
      SolitaireBoard.introDelay = 5;
      SolitaireBoard.introTimer = 0;
      // maxLevel is the unlocked level, plus 30 with extra levels, or 60 when all are unlocked;
      // for example, unlocked 12 with extra levels gives 42.
      this.maxLevel = RecordSaver.getCurrentLevel();
      if (RecordSaver.isShortTimeModeSaved())
        this.maxLevel += 30;
      if (RecordSaver.isGameCompletedSaved()) {
        this.maxLevel = 60;
      }
      break;
    default:
      break;
    }

    this.selectedIndex = 0;
    repaint = true;
  }

  public final void update()
  {
    switch (state) {
    case 0:
      // Each splash step lasts 30 frames; after step 1 the graphics are loaded and the loading
      // screen follows.
      this.splashTimer -= 1;
      if (this.splashTimer < 0) {
        this.splashStep += 1;
        if (this.splashStep < 2) {
          this.splashTimer = 30;
          return;
        }
        this.screen.loadGraphics();
        GameCanvas.startGame();
        setState(1);

        if (GameCanvas.soundPlayer.enabled)
          return;
      }
      break;
    case 1:
      // The loading screen waits for key mask 16 before the main menu.
      if (KeyInput.testHeld(16) != 0) {
        setState(2);
        return;
      }
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 11:
    case 23:
    case 25:
    case 26:
    case 28:
      if (KeyInput.testHeld(1) != 0) {
        moveSelection(1);
        repaint = true;
        // In help, up scrolls back by 8 and switches from page B to page A when page B is at its
        // top.
        if (state == 7) {
          if (!this.scrollAtTop) {
            if (this.scrollUsingA)
              this.scrollOffsetA += 8;
            else
              this.scrollOffsetB += 8;
          }
          else if (!this.scrollUsingA) {
            this.scrollUsingA = true;
            this.scrollAtTop = false;
          }

          this.scrollDone = false;
        } else if (state == 8) {
          this.fullRedraw = true;
          if (!this.scrollAtTop) {
            if (this.introScroll == 0)
              this.scrollAtTop = true;
            else {
              this.introScroll += 8;
            }
          }
          this.scrollDone = false;
        }
        if (state == 25) {
          textY = 93; } 
      }
      if (KeyInput.testHeld(2) != 0) {
        moveSelection(2);
        repaint = true;
        if (state == 7) {
          if (!this.scrollDone) {
            if (this.scrollUsingA)
              this.scrollOffsetA -= 8;
            else
              this.scrollOffsetB -= 8;
          }
          else if (this.scrollUsingA) {
            this.scrollUsingA = false;
            this.scrollDone = false;
          }
          this.scrollAtTop = false;
        } else if (state == 8) {
          this.fullRedraw = true;
          if ((!this.scrollDone) && (!this.scrollAtTop)) {
            this.introScroll -= 8;
          }
          this.scrollAtTop = false;
        }

        if (state == 25) {
          textY = 93; } 
      }
      // Select: mask 131088 covers more than one key.
      if (KeyInput.testHeld(131088) != 0)
      {
        // Rows 0 and 1 of the sound menu toggle settings in place, and the check below keeps the
        // screen from changing state for them.
        if ((state == 3) || (state == 4)) {
          try {
            if (this.selectedIndex == 0)
            {
              if (RecordSaver.getOption(0) == 1) {
                this.soundMenu[0][0] = 45;
                RecordSaver.setOption(0, 0);
              }
              else
              {
                // Turning this on stops and replaces the player, then plays sound 7 so the change
                // is heard.
                this.soundMenu[0][0] = 44;
                GameCanvas.soundPlayer.stopPlayback();
                GameCanvas.soundPlayer.clearAllSounds();
                GameCanvas.soundPlayer = GameHost.createPlayer();
                GameCanvas.soundPlayer.setEnabled(true);

                GameCanvas.soundPlayer.playOnce(7);
                RecordSaver.setOption(0, 1);
              }
            }
            else if (this.selectedIndex == 1)
            {
              if (RecordSaver.getOption(1) == 1) {
                this.soundMenu[1][0] = 47;
                RecordSaver.setOption(1, 0);
                GameCanvas.soundPlayer.stopPlayback();
                GameCanvas.soundPlayer.setEnabled(false);
              }
              else {
                this.soundMenu[1][0] = 46;
                RecordSaver.setOption(1, 1);

                GameCanvas.soundPlayer.clearAllSounds();
                GameCanvas.soundPlayer = GameHost.createPlayer();
                GameCanvas.soundPlayer.setEnabled(true);
                GameCanvas.soundPlayer.playOnce(6);
              }
            }
          }
          catch (IllegalStateException ex) {
          }
        }
        // Text 53 on the replace prompt, or text 0 on the main menu, marks the next slot choice as one
        // that edits a slot.
        if ((state == 11) && (this.options[this.selectedIndex][0] == 53)) {
          this.pendingSlotEdit = true;
        }
        if ((state == 2) && (this.options[this.selectedIndex][0] == 0))
        {
          this.pendingSlotEdit = true;
        }
        // Leaving help or about resets their scroll so they open at the top next time.
        if (state == 7) {
          this.scrollOffsetA = 0;
          this.scrollOffsetB = 0;
          this.scrollUsingA = true;
          this.scrollAtTop = true;
        } else if (state == 8) {
          this.introScroll = 0;
          this.scrollAtTop = true;
        }
        if (state == 25) {
          textY = 93;
        }
        // Only rows above 1 in the sound menu, and every row in other states, change the state.
        if (((state != 3) && (state != 4)) || (this.selectedIndex > 1)) {
          // A pending reset goes back to the main menu, switches to level mode and asks the board
          // to reset and redraw fully.
          if (pendingReset)
          {
            setState(2);
            GameCanvas.switchToLevelMode();
            BoardListener.instance.resetPending = true;
            BoardListener.redrawBackground = BoardListener.redrawHud = true;
            BoardListener.solitaire.needsFullRender = true;

            pendingReset = false;
            // Set back to true just below, so the menu is still redrawn.
            repaint = false;
          }
          else {
            setState(this.options[this.selectedIndex][1]); } 
        }
        repaint = true;

        // Labels are set again from the stored settings after any select, so they match even when
        // the toggle above failed part way.
        if (RecordSaver.getOption(0) == 1)
          this.soundMenu[0][0] = 44;
        else
          this.soundMenu[0][0] = 45;
        if (RecordSaver.getOption(1) == 1)
          this.soundMenu[1][0] = 46;
        else {
          this.soundMenu[1][0] = 47;
        }
        return;
      }
      break;
    case 10:
      if (KeyInput.testHeld(1) != 0) {
        moveSelection(1);
      } else if (KeyInput.testHeld(2) != 0) {
        moveSelection(2);
      } else if (KeyInput.testHeld(131088) != 0) {
        // Rows 0 to 2 are slots and row 3 goes back.
        if (this.selectedIndex < 3) {
          if (this.pendingSlotEdit) {
            GameCanvas.gameScreen.fromSlotMenu = true;
            RecordSaver.setProfile(this.selectedIndex);
            // A first byte that is not 0 means the slot holds a name; used slots go to the replace
            // prompt and empty ones to name entry.
            if (this.slotData[this.selectedIndex][0] != 0) {
              nameBuffer = new StringBuffer(3);
              setState(11);
              SolitaireBoard.introDelay = 5;
              SolitaireBoard.introTimer = 0;
              GameCanvas.gameScreen.pendingSave = true;
            } else {
              nameBuffer = new StringBuffer(3);
              setState(12);
              SolitaireBoard.introDelay = 5;
              SolitaireBoard.introTimer = 0;
              GameCanvas.gameScreen.pendingSave = true;
            }
          } else if (this.slotData[this.selectedIndex][0] != 0) {
            this.pendingSlot = this.selectedIndex;
            setState(28);
          }
          this.pendingSlotEdit = false;
        } else {
          setState(2);
          this.pendingSlotEdit = false;
        }
      }
      repaint = true;
      return;
    case 12:
      // The name screen moves its selection with masks 2097152 and 1048576, leaving the number
      // keys for typing.
      if (KeyInput.testHeld(2097152) != 0) {
        moveSelection(2);
      } else if (KeyInput.testHeld(1048576) != 0) {
        moveSelection(1);
      } else if (this.selectedIndex == 0) {
        // When the timer runs out the cycled letter is committed, so the next press of the same
        // key adds a new letter.
        if (charTimeout >= 0) {
          charTimeout -= 1;
          if (charTimeout < 0) {
            charCommitted = true;
            charCycleIndex = -1;
          }
        }

        handleTextInput(nameBuffer);

      }
      else if (this.selectedIndex == 1) {
        if (KeyInput.testHeld(131088) != 0) {
          // An empty name is not saved; the selection goes back to the text row.
          if (!nameBuffer.toString().equals("")) {
            RecordSaver.saveName(GameCanvas.textFont
              .toBytes(nameBuffer.toString()));
            SolitaireBoard.level = 1;
            // A new profile has not finished the game, whichever profile was loaded before.
            GameCanvas.gameCompleted = false;
            BoardListener.instance.newGame();
            GameCanvas.gameScreen.pendingSave = true;
            setState(9);
          } else {
            this.selectedIndex = 0;
          }
        }
      } else if ((this.selectedIndex == 2) && 
        (KeyInput.testHeld(131088) != 0)) {
        setState(10);
        this.pendingSlotEdit = true;
      }

      // The cursor toggles every five frames.
      blinkCounter -= 1;
      if (blinkCounter < 0) {
        blinkCounter = 4;
        cursorBlink = (!cursorBlink);
      }
      repaint = true;
      return;
    case 24:
    {
      // savedSelection is the row picked in the language list and is stored as one byte in the
      // "firstTime" record.
      GameCanvas.switchLanguage(savedSelection);
      byte[] bytes = new byte[1];
      bytes[0] = ((byte)savedSelection);
      RecordSaver.saveRecord("firstTime", bytes, bytes.length);
      setState(23);
      return;
    }
    case 27:
    {
      GameCanvas.switchLanguage(savedSelection);
      byte[] bytes = new byte[1];
      bytes[0] = ((byte)savedSelection);
      RecordSaver.saveRecord("firstTime", bytes, bytes.length);
      showSplash();
      break;
    }
    case 30:
      if (KeyInput.testHeld(1) != 0) {
        moveSelection(1);
        return;
      }
      if (KeyInput.testHeld(2) != 0) {
        moveSelection(2);
        return;
      }

      // Left and right change the level only while row 0 is selected, clamped to 1 through
      // maxLevel.
      if ((KeyInput.testHeld(4) != 0) && (this.selectedIndex == 0)) {
        this.levelSelect -= 1;
        if (this.levelSelect <= 0) {
          this.levelSelect = 1;
          return;
        }
        break;
      }
      if ((KeyInput.testHeld(8) != 0) && (this.selectedIndex == 0)) {
        this.levelSelect += 1;
        if (this.levelSelect > this.maxLevel) {
          this.levelSelect = this.maxLevel;
          return;
        }
        break;
      }

      if (KeyInput.testHeld(131088) != 0)
      {
        if (this.selectedIndex == 1) {
          setState(10);
          return;
        }
        // Values above 30 pick from the extra set: 35 starts level 5 with setShortTimeMode(true).
        if (this.levelSelect > 30) {
          SolitaireBoard.level = (this.levelSelect - 30);
          GameCanvas.setShortTimeMode(true);
        }
        else {
          SolitaireBoard.level = this.levelSelect;
          GameCanvas.setShortTimeMode(false);
        }

        SolitaireBoard.levelChosen = true;
        BoardListener.instance.newGame();
        setState(9);
        GameCanvas.gameScreen.pendingSave = false; return;
      }

      break;
    default:
      break;
    }
  }

  private void drawBackground(Graphics graphics)
  {
    this.screen.images.drawImage(graphics, 78, 0, 0);
  }

  /**
   * Keys 0 and 1 add their digit straight away; other number keys cycle through letter groups, and
   * pressing a different key first commits the letter being cycled.
   */
  private void handleTextInput(StringBuffer buffer)
  {
    // The clear mask deletes the last character and commits, so cycling does not change the
    // character before it.
    if (KeyInput.testHeld(4456448) != 0) {
      if (buffer.length() > 0) {
        buffer.setLength(buffer.length() - 1);
        charCommitted = true;
        charCycleIndex = -1;
      }
    } else if (KeyInput.testHeld(64) != 0) {
      // The pin holds up to 10 characters and the name buffer up to 3.
      if (((buffer == pinBuffer) && (buffer.length() < 10)) || 
        ((buffer == nameBuffer) && (buffer.length() < 3)))
      {
        buffer.append('0');
      }
      lastKeyMask = 64;
      charCommitted = true;
    } else if (KeyInput.testHeld(256) != 0) {
      if (((buffer == pinBuffer) && (buffer.length() < 10)) || 
        ((buffer == nameBuffer) && (buffer.length() < 3)))
      {
        buffer.append('1');
      }
      lastKeyMask = 256;
      charCommitted = true;
    } else if (KeyInput.testHeld(512) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 512)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetA, buffer);
      lastKeyMask = 512;
    } else if (KeyInput.testHeld(1024) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 1024)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetB, buffer);
      lastKeyMask = 1024;
    } else if (KeyInput.testHeld(2048) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 2048)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetC, buffer);
      lastKeyMask = 2048;
    } else if (KeyInput.testHeld(4096) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 4096)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetD, buffer);
      lastKeyMask = 4096;
    } else if (KeyInput.testHeld(8192) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 8192)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetE, buffer);
      lastKeyMask = 8192;
    } else if (KeyInput.testHeld(16384) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 16384)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetF, buffer);
      lastKeyMask = 16384;
    } else if (KeyInput.testHeld(32768) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 32768)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetG, buffer);
      lastKeyMask = 32768;
    } else if (KeyInput.testHeld(65536) != 0) {
      if ((charCycleIndex != -1) && (lastKeyMask != 65536)) {
        charCommitted = true;
        charCycleIndex = -1;
      }
      cycleLetter(letterSetH, buffer);
      lastKeyMask = 65536;
    }
  }

  /**
   * For the name buffer, repeat presses replace the last character: the 2 key pressed four times
   * gives A, B, C and then 2, and a fifth press gives A again.
   */
  private static void cycleLetter(char[] letters, StringBuffer buffer)
  {
    charCycleIndex += 1;
    if (charCycleIndex >= letters.length) {
      charCycleIndex = 0;
    }

    // For pinBuffer only the last group entry, the key's digit, is added, and no cycle is left
    // open.
    if (buffer == pinBuffer) {
      if (pinBuffer.length() < 10) {
        pinBuffer.append(letters[(letters.length - 1)]);
      }
      charCycleIndex = -1;
      return;
    }
    // A new character is added when the last one is committed or the buffer is empty; otherwise
    // the last one is replaced.
    if ((charCommitted) || (nameBuffer.length() == 0)) {
      if (buffer.length() < 3) {
        buffer.append(letters[charCycleIndex]);
      }
    } else
      buffer.setCharAt(nameBuffer.length() - 1, letters[charCycleIndex]);
    // About ten frames without a press commit the letter.
    charTimeout = 10;
    charCommitted = false;
  }

  private static void drawSelectionBar(Graphics graphics, int width, int y) {
    graphics.setColor(16742144);
    // Shift binds looser than minus, so this is (screenWidth - width) / 2 less 10; a width of 40
    // on a 176 wide screen gives x 58 and a bar 60 wide.
    graphics.fillRect((GameCanvas.screenWidth - width >> 1) - 10, y, width + 20, GameCanvas.textFont.lineHeight);
  }

  private void drawSplash(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1);

    // Image 60 plus splashStep centres the current splash picture.
    int left = GameCanvas.screenWidth - this.screen.images.getImageWidth(60 + this.splashStep) >> 1;
    int top = GameCanvas.screenHeight - this.screen.images.getImageHeight(60 + this.splashStep) >> 1;
    this.screen.images.drawImage(graphics, 60 + this.splashStep, left, top);
  }

  private void drawLoading(Graphics graphics)
  {
    graphics.setColor(16742144);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    this.screen.images.drawImage(graphics, 64, 0, 0);

    GameCanvas.textFont.drawItem(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.textFont.lineHeight << 1), 0, 2, 
      14, 0, true, 
      GameCanvas.textFont.lineHeight);
  }

  /**
   * Rows are 16 pixels apart; with a prompt the list starts at 93 below the prompt at 68, or at 58
   * below 33 on the title list.
   */
  private void drawMenu(Graphics graphics) {
    if (this.options == this.titleMenu) {
      if (this.showPrompt) {
        GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 33 + (GameCanvas.textFont.lineHeight >> 1), this.promptId);
      }
      for (int index = 0; index < this.options.length; index++) {
        if (this.showPrompt) {
          GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 58 + (index << 4) + (GameCanvas.textFont.lineHeight >> 1), 
            this.options[index][0]);
        } else {
          GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 33 + (index << 4) + (GameCanvas.textFont.lineHeight >> 1), 
            this.options[index][0]);
        }
      }
    } else {
      if (this.showPrompt) {
        if (this.options == this.confirmMenu)
          GameCanvas.textFont.drawId(graphics, (GameCanvas.screenWidth >> 1) + 0, 68 + (GameCanvas.textFont.lineHeight >> 1), this.promptId);
        else
          GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 68 + (GameCanvas.textFont.lineHeight >> 1), this.promptId);
      }
      for (int index = 0; index < this.options.length; index++) {
        if (this.showPrompt) {
          GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 93 + (index << 4) + (GameCanvas.textFont.lineHeight >> 1), 
            this.options[index][0]);
        } else {
          GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 68 + (index << 4) + (GameCanvas.textFont.lineHeight >> 1), 
            this.options[index][0]);
        }
      }
    }
    drawSoftKeys(graphics, 89, -1);
  }

  /**
   * Must use the same row positions as drawMenu(), and be drawn before it so the text is on top.
   */
  private void drawHighlight(Graphics graphics)
  {
    graphics.setColor(16742144);
    int textWidth = GameCanvas.textFont.measureId(this.options[this.selectedIndex][0]);
    if (this.options == this.titleMenu) {
      if (this.showPrompt)
        graphics.fillRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), 58 + (this.selectedIndex << 4) + (GameCanvas.textFont.lineHeight >> 1), textWidth, 15);
      else
        graphics.fillRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), 33 + (this.selectedIndex << 4) + (GameCanvas.textFont.lineHeight >> 1), textWidth, 15);
    }
    else if (this.showPrompt)
      graphics.fillRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), 93 + (this.selectedIndex << 4) + (GameCanvas.textFont.lineHeight >> 1), textWidth, 15);
    else
      graphics.fillRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), 68 + (this.selectedIndex << 4) + (GameCanvas.textFont.lineHeight >> 1), textWidth, 15); }

  /**
   * Direction 1 moves up and 2 moves down; the list wraps at both ends.
   */
  private void moveSelection(int direction)
  {
    if (direction == 1) {
      this.selectedIndex -= 1;
    } else if (direction == 2) {
      this.selectedIndex += 1;
    }
    // States 10 and 12 wrap over fixed row counts instead of the option table: four rows for slots
    // and three for name entry.
    if ((state != 10) && (state != 12)) {
      if (this.selectedIndex >= this.options.length) {
        this.selectedIndex = 0;
      } else if (this.selectedIndex < 0) {
        this.selectedIndex = (this.options.length - 1);
      }
    } else if (state == 10) {
      if (this.selectedIndex >= 4)
        this.selectedIndex = 0;
      else if (this.selectedIndex < 0)
        this.selectedIndex = 3;
    }
    else if (this.selectedIndex > 2) {
      this.selectedIndex = 0;
    } else if (this.selectedIndex < 0)
      this.selectedIndex = 2;
  }

  private void drawHelp(Graphics graphics)
  {
    int scrollResult = 0;
    if (this.scrollUsingA) {
      scrollResult = GameCanvas.textFont.drawItem(graphics, 4, 98, 
        0 - this.scrollOffsetA, 
        7 - this.scrollOffsetA + 1, 
        15, 0, false, 
        GameCanvas.textFont.lineHeight);
    }
    else {
      scrollResult = GameCanvas.textFont.drawItem(graphics, 4, 98, 
        0 - this.scrollOffsetB, 
        7 - this.scrollOffsetB + 1, 
        16, 0, false, 
        GameCanvas.textFont.lineHeight);
    }
    drawSoftKeys(graphics, 20, -1);
    int arrowWidth = this.screen.images.getImageWidth(74);
    // The down arrow stays while text remains or page A is shown, because page B follows it.
    if ((scrollResult != 0) || (this.scrollUsingA))
      this.screen.images.drawImage(graphics, 74, GameCanvas.screenWidth - arrowWidth >> 1, 248);
    if ((this.scrollOffsetA != 0) || (!this.scrollUsingA))
      this.screen.images.drawImage(graphics, 73, GameCanvas.screenWidth - arrowWidth >> 1, 93);
    // A result of 0 means the end of the page was drawn, which stops further scrolling down.
    if (scrollResult == 0) {
      this.scrollDone = true;
    }
    else if (((this.scrollUsingA) && (0 - this.scrollOffsetA == 0)) || (
      (!this.scrollUsingA) && (0 - this.scrollOffsetB == 0)))
    {
      this.scrollAtTop = true;
      this.scrollDone = false;
    }
  }

  private void drawSlots(Graphics graphics) {
    graphics.setColor(16742144);

    // The highlight sits under the selected slot name; the back row has none because its index is
    // past the slot table.
    if (this.selectedIndex < this.slotData.length) {
      int textWidth = GameCanvas.textFont.measureText(this.slotData[this.selectedIndex]);
      graphics.fillRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), 68 + (this.selectedIndex << 4) + (GameCanvas.textFont.lineHeight >> 1), textWidth, 15);
    }

    for (int slot = 0; slot < 3; slot++) {
      if (this.slotData[slot][0] != 0)
        GameCanvas.textFont.drawTextCentered(graphics, GameCanvas.screenWidth >> 1, 68 + (slot << 4) + (GameCanvas.textFont.lineHeight >> 1), this.slotData[slot]);
      else {
        GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 68 + (slot << 4) + (GameCanvas.textFont.lineHeight >> 1), 58);
      }
    }
    GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 116 + (GameCanvas.textFont.lineHeight >> 1), 19);

    // An empty slot hides the select label unless a slot edit is pending.
    if ((this.selectedIndex < 3) && (this.slotData[this.selectedIndex][0] == 0) && (!this.pendingSlotEdit)) {
      return;
    }
    drawSoftKeys(graphics, 89, -1);
  }

  private void drawNameEntry(Graphics graphics)
  {
    drawBackground(graphics);
    GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 68 + (GameCanvas.textFont.lineHeight >> 1), 30);
    int textWidth = GameCanvas.textFont.bufferWidth(nameBuffer);

    if (0 == this.selectedIndex)
      drawSelectionBar(graphics, textWidth, 84 + (GameCanvas.textFont.lineHeight >> 1));
    if (1 == this.selectedIndex)
      drawSelectionBar(graphics, GameCanvas.textFont.measureId(54), 100 + (GameCanvas.textFont.lineHeight >> 1));
    if (2 == this.selectedIndex) {
      drawSelectionBar(graphics, GameCanvas.textFont.measureId(19), 116 + (GameCanvas.textFont.lineHeight >> 1));
    }
    GameCanvas.textFont.drawString(graphics, GameCanvas.screenWidth >> 1, 84 + (GameCanvas.textFont.lineHeight >> 1), nameBuffer.toString());
    GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 100 + (GameCanvas.textFont.lineHeight >> 1), 54);
    GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 116 + (GameCanvas.textFont.lineHeight >> 1), 19);

    if ((2 == this.selectedIndex) || ((nameBuffer.length() > 0) && (1 == this.selectedIndex))) {
      drawSoftKeys(graphics, 89, -1);
    }
    if ((0 == this.selectedIndex) && (nameBuffer.length() > 0))
      drawSoftKeys(graphics, -1, 21);
    // The underline is drawn only on the visible half of the blink.
    if (!this.cursorBlink)
      return;
    if (this.selectedIndex == 0) {
      // Cursor underline below the last character
      StringBuffer copy = new StringBuffer();
      copy.append(nameBuffer.toString());
      int offsetX = 0;

      // Only the last character is kept so its width sets the underline; an empty buffer uses a
      // space moved half a character right.
      if (copy.length() > 0)
        copy.delete(0, copy.length() - 1);
      else {
        copy.append(" ");
        offsetX += (GameCanvas.textFont.charWidth >> 1);
      }
      int cursorWidth = GameCanvas.textFont.bufferWidth(copy);
      graphics.setColor(16777215);
      graphics.fillRect((GameCanvas.screenWidth >> 1) + (textWidth >> 1) + offsetX - cursorWidth, 84 + (GameCanvas.textFont.lineHeight >> 1) + GameCanvas.textFont.lineHeight, cursorWidth, 2);
    }
  }

  private void drawAbout(Graphics graphics)
  {
    int scrollResult = 1;

    // At the top, the page shows name, version and vendor from the application properties;
    // scrolling moves to text block 13.
    if ((this.introScroll == 0) && (this.scrollAtTop)) {
      GameCanvas.textFont.drawString(graphics, GameCanvas.screenWidth >> 1, 98, GameCanvas.midlet.getAppProperty("MIDlet-Name"));
      GameCanvas.textFont.drawString(graphics, GameCanvas.screenWidth >> 1, 98 + GameCanvas.textFont.lineHeight * 3, new StringBuffer().append("v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).toString());
      GameCanvas.textFont.drawString(graphics, GameCanvas.screenWidth >> 1, 98 + GameCanvas.textFont.lineHeight * 5, GameCanvas.midlet.getAppProperty("MIDlet-Vendor"));
    } else {
      this.screen.images.drawImage(graphics, 73, GameCanvas.screenWidth - this.screen.images.getImageWidth(73) >> 1, 92);
      scrollResult = GameCanvas.textFont.drawItem(graphics, 4, 98, 
        0 - this.introScroll, 
        7 - this.introScroll + 1, 
        13, 0, false, 
        GameCanvas.textFont.lineHeight);
    }

    drawSoftKeys(graphics, 20, -1);
    if (scrollResult != 0)
      this.screen.images.drawImage(graphics, 74, GameCanvas.screenWidth - this.screen.images.getImageWidth(74) >> 1, 248);
    // A result of 0 means the text has ended, and update() then stops scrolling down.
    this.scrollDone = (scrollResult == 0);
  }

  public final void paint(Graphics graphics)
  {
    switch (state) {
    case 0:
      drawSplash(graphics);
      return;
    case 1:
      drawLoading(graphics);
      return;
    case 2:
    case 3:
    case 4:
    case 6:
    case 11:
    case 23:
    case 26:
    case 28:
      // The background is drawn again for a full redraw or a menu change; the menu is drawn only
      // when repaint is set.
      if ((this.fullRedraw) || (repaint)) {
        if (state == 26) {
          graphics.setColor(6577265);
          graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
          drawBackground(graphics);
        }
        this.fullRedraw = false;
      }
      if (repaint) {
        drawHighlight(graphics);
        drawMenu(graphics);
        repaint = false;
        return;
      }
      break;
    case 7:
      if ((this.fullRedraw) || (repaint)) {
        drawBackground(graphics);
        graphics.setColor(0);
        // The clip starts at y 73, so the black fill keeps the header of the background.
        graphics.setClip(0, 73, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.fullRedraw = false;
      }
      if (repaint) {
        drawHelp(graphics);
        repaint = false;
        return;
      }
      break;
    case 8:
      if ((this.fullRedraw) || (repaint)) {
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.setClip(0, 73, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.fullRedraw = false;
      }
      if (repaint) {
        drawAbout(graphics);
        repaint = false;
        return;
      }
      break;
    case 10:
      if ((this.fullRedraw) || (repaint)) {
        drawBackground(graphics);
        this.fullRedraw = false;
      }
      if (repaint) {
        drawHighlight(graphics);
        drawSlots(graphics);
        repaint = false;
        return;
      }
      break;
    case 12:
      drawBackground(graphics);
      drawNameEntry(graphics);
      return;
    case 25:
    {
      drawBackground(graphics);
      // Rows are one pixel closer than a text line.
      int lineStep = GameCanvas.textFont.lineHeight - 1;

      graphics.setColor(16777215);
      for (int row = 0; row < highScores.count; row++) {
        // Each line is the formatted number, then " : ", then the entry name, ended by a 0 byte in
        // a 50 byte buffer.
        byte[] scoreBytes = new byte[15];
        GameCanvas.textFont.formatNumber(highScores.scores[row], scoreBytes, 0);
        byte[] separator = new byte[4];
        separator[0] = GameCanvas.textFont.charCodes[32];
        separator[1] = GameCanvas.textFont.charCodes[58];
        separator[2] = GameCanvas.textFont.charCodes[32];
        separator[3] = 0;
        int scoreLen = ByteStrings.length(scoreBytes);
        int sepLen = ByteStrings.length(separator);
        int nameLen = ByteStrings.length(highScores.names[row]);
        byte[] line = new byte[50];
        System.arraycopy(scoreBytes, 0, line, 0, scoreLen);
        System.arraycopy(separator, 0, line, scoreLen, sepLen);
        System.arraycopy(highScores.names[row], 0, line, scoreLen + sepLen, nameLen);
        line[(scoreLen + sepLen + nameLen)] = 0;
        GameCanvas.textFont.drawTextCentered(graphics, GameCanvas.screenWidth >> 1, textY + lineStep * row, line);
      }

      // The header and the soft-key band are drawn again over the rows, so rows moved by textY
      // cannot cover them.
      graphics.setClip(0, 0, GameCanvas.screenWidth, 65 + lineStep * 2);
      this.screen.images.drawImageClipped(graphics, 78, 0, 0);
      GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 65 + (lineStep >> 1) + 0, 49);

      graphics.setClip(0, GameCanvas.screenHeight - lineStep, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.screen.images.drawImageClipped(graphics, 78, 0, 0);
      drawSoftKeys(graphics, 20, -1);
      return;
    }
    case 30:
    {
      drawBackground(graphics);
      graphics.setColor(16777215);

      int highlightWidth;
      // Row 0 is the level number and row 1 is back; each has its own highlight width.
      if (this.selectedIndex == 0) {
        highlightWidth = 25;
      }
      else {
        highlightWidth = 52;
      }

      GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 75, 90);

      graphics.setColor(16742144);
      graphics.fillRect((GameCanvas.screenWidth >> 1) - (highlightWidth >> 1), 85 + (this.selectedIndex << 4) + (GameCanvas.textFont.lineHeight >> 1), highlightWidth, 15);

      GameCanvas.textFont.formatNumber(this.levelSelect, this.levelDigits, 0);
      GameCanvas.textFont.drawTextCentered(graphics, GameCanvas.screenWidth >> 1, 85 + (GameCanvas.textFont.lineHeight >> 1), this.levelDigits);

      int arrowWidth = this.screen.images.getImageWidth(88);

      // Arrows show only where the level can still move.
      if (this.levelSelect > 1) {
        this.screen.images.drawImage(graphics, 87, (GameCanvas.screenWidth - arrowWidth >> 1) - 20, 85 + (GameCanvas.textFont.lineHeight >> 1));
      }
      if (this.levelSelect < this.maxLevel) {
        this.screen.images.drawImage(graphics, 88, (GameCanvas.screenWidth - arrowWidth >> 1) + 20, 85 + (GameCanvas.textFont.lineHeight >> 1));
      }
      GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, 101 + (GameCanvas.textFont.lineHeight >> 1), 19);

      drawSoftKeys(graphics, 89, -1);
      return;
    }
    default:
      break;
    }
  }

  /**
   * -1 means no label on that side; when the soft keys are swapped the labels change sides.
   */
  private void drawSoftKeys(Graphics graphics, int leftKey, int rightKey)
  {
    // The clip is reset so labels draw even after a state set a narrower clip.
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    if (GameCanvas.swapSoftKeys) {
      int swap = leftKey;
      leftKey = rightKey;
      rightKey = swap;
    }
    if (leftKey != -1) {
      GameCanvas.textFont.drawLabel(graphics, 2, this.softKeyY - 1, leftKey);
    }
    if (rightKey != -1)
      GameCanvas.textFont.drawLabel(graphics, GameCanvas.screenWidth - GameCanvas.textFont.measureId(rightKey) - 2, this.softKeyY - 1, rightKey);
  }

  static
  {
    pendingReset = false;

    pinBuffer = new StringBuffer(10);

    nameBuffer = new StringBuffer(3);

    charCycleIndex = -1;
    lastKeyMask = -1;
    charTimeout = -1;
    charCommitted = true;
  }
}
