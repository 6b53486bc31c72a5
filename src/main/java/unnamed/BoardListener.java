/*
 * Runs the game screen layered over a SolitaireBoard. A state number selects what paint draws over
 * the board each frame and which keys update acts on. startMove, showAnimation and selectTile
 * record tile kinds and positions and switch to an animation state. Each paint then advances
 * animStep until it passes 8, and control returns to state 2 or to the state saved in resumeState.
 * Special-tile effects rewrite SolitaireBoard.board and push entries onto
 * SolitaireBoard.moveHistory, which restoreHistory reads back for the undo animation. The
 * constructor must run first, because it sets instance and solitaire, which the static helpers
 * use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class BoardListener
{
  /**
   * Copied from solitaire.levelLoaded at the start of every update call, whatever the state.
   */
  public boolean boardReady;
  private GameHost host;
  /**
   * Current screen state, read by the switches in paint and update; only change it through
   * setState, which saves menuReturnState and resumeState and requests HUD redraws.
   */
  public int state;
  /**
   * State that pause option 0 returns to; setState(1) stores the current state here unless the
   * game is already paused, so pausing twice does not lose it.
   */
  public static int menuReturnState;
  /**
   * State restored when the pair animation (6) or the effect animation (8) ends; setState records
   * it only when entering 6 or 8 from a state other than 6, 8 or 1.
   */
  public static int resumeState;
  /**
   * Selected pause-menu row, 0 to 4; update wraps it at both ends and drawPauseMenu highlights it.
   */
  private int pauseOption;
  /**
   * Digit buffers filled by formatNumber; pointsText holds the HUD points and totalText the score
   * plus scoreStash shown on the pause and level-clear screens.
   */
  private static byte[] pointsText;
  private static byte[] totalText; 
  private static byte[] livesText;
  private static byte[] specialText;
  private static byte[] dragonText;
    private byte[] levelText;
    /**
     * Static so that the static helpers loadBoard, countPairs and countSpecials can reach the
     * board; the constructor creates it.
     */
    public static SolitaireBoard solitaire;
  /**
   * Consumed by paint, which redraws the top bar and sets backgroundDirty so that drawHud draws
   * solitaire.target again.
   */
  public static boolean redrawBackground;
  /**
   * Consumed by paint, which redraws the bottom bar and marks level, points and icons dirty so
   * drawHud repaints all three.
   */
  public static boolean redrawHud;
  private static boolean redrawScore;
  public boolean introPending;
  public boolean levelEndPending;
  /**
   * Scroll position of the story text in state 12; update changes it in steps of 14 and drawTitle
   * passes it negated to drawItem.
   */
  private int scrollOffset;
  private boolean scrollAtEnd;
  private boolean scrollAtTop;
  /**
   * Per-part dirty marks for drawHud; each is cleared as soon as its part is redrawn.
   */
  private boolean levelDirty;
  private boolean backgroundDirty;
  private boolean hudDirty;
  /**
   * Widths of the points and level texts last drawn; drawHud clips to the wider of old and new, so
   * a shorter new number still wipes every pixel of the old one.
   */
  private int pointsWidth;
  private int levelWidth;
  /**
   * Size of image 10, used as the footprint of one tile for every dirty rectangle passed to
   * solitaire.markRegionDirty.
   */
  int cellWidth;
  int cellHeight;
  /**
   * Images shown in the two HUD slots at leftX and rightY; 0 means the slot is empty and drawHud
   * skips it.
   */
  public static int topIcon;
  public static int bottomIcon;
    /**
     * Parallel arrays of 36 entries (144 >> 2) for the tiles a special effect or an undo touches;
     * animCount says how many are filled, and nothing here checks it against the capacity.
     */
    public static int[] animXs;
    public static int[] animYs;
 public static int[] animXs2;
    public static int[] animYs2;
    public int[] animKinds;
    public int[] animKinds2;
    public int[] animBoardX;
    public int[] animBoardY;
    public int[] animBoardZ;
    public int animCount;
  /**
   * Public and never assigned in this class; state 7 compares it with animKinds[0] to decide which
   * of the two stored kinds flies to which slot.
   */
  public int pendingKind;
  /**
   * Board coordinates (column, row, layer) of the source, destination and third tile of the move
   * given to startMove; pushMove packs srcX..srcZ into history.
   */
  public int srcX;
  public int srcY;
  public int srcZ;
  public int dstX;
  public int dstY;
  public int dstZ;
  public int extraX;
  public int extraY;
  public int extraZ;
  /**
   * Kind and screen position of up to three tiles in the current animation; drawMove interpolates
   * each from its position toward a slot or another tile.
   */
  private int kindA;
  private int posAX;
  private int posAY;
  private int kindB;
  private int posBX;
  private int posBY;
  private int kindC;
  private int posCX;
  private int posCY;
  /**
   * Six-byte digit buffer for the floating score number in states 3, 6 and 11.
   */
  private byte[] numberBuf;
    /**
     * Start of the floating score number in state 6; hasBridge says whether to draw it and
     * bridgeDouble appends label 88 after the digits.
     */
    private int bridgeX;
    private int bridgeY;
    private boolean hasBridge;
    private boolean bridgeDouble;
    /**
     * leftX/leftY and rightX/rightY are the two HUD icon slots that pair tiles fly to;
     * centerX/centerY is where the floating score ends, set to the centre of the HUD points text.
     */
    private int leftX;
    private int leftY;
    private int rightX;
    private int rightY;
    private int centerX;
    private int centerY;
    /**
     * Frame counter of the running animation; positions are computed as from + (to - from) *
     * animStep / 8, so step 8 is the end point.
     */
    private int animStep;
    /**
     * Scratch values that restoreHistory unpacks history shorts into.
     */
    private int packedKind;
    private int packedPos;
    /**
     * True while state 3/11 is flying a pair; the constructor sets it to false before any frame is
     * drawn.
     */
    private boolean animating = true;
    private int scoreGain;
    /**
     * Flipped on every board frame; when fewer than 30 time units remain, the timer bar alternates
     * between two colours with it.
     */
    private boolean blinkOn = false;
    /**
     * Baselines that put one line of each font at the bottom edge of the screen.
     */
    private int numberRowY;
  private int softKeyRowY;
  /**
   * Marker positions on the level map in state 13, 30 entries each, indexed by level - 1 and
   * shifted by (32, 56) when drawn, so levels must stay within 1..30.
   */
  public int[] iconXs = {4, 15, 7, 20, 15, 60, 70, 80, 91, 101, 142, 150, 142, 150, 142, 149, 138, 132, 123, 115, 45, 47, 35, 37, 25, 41, 43, 56, 59, 72};
  public int[] iconYs = {134, 138, 150, 152, 163, 173, 182, 174, 182, 174, 143, 135, 127, 119, 111, 50, 53, 42, 48, 38, 32, 42, 44, 55, 55, 111, 123, 119, 131, 128};
  /**
   * Cycles 0..6 on the map screen; the current level's marker shows on phases 4, 5 and 6, which is
   * three frames out of every seven.
   */
  public int blinkPhase = 0;
  public static boolean allLevelsDone;
  /**
   * Set by a key press during the level-clear sequence; paint's do-while then clears all remaining
   * pairs in one frame instead of animating each.
   */
  public boolean animationDone = false;
  /**
   * True once the level-clear sequence has shown the final total; the next key press in update
   * then leaves the level instead of skipping ahead.
   */
  private boolean waitingForInput = false;
  public boolean scoreSaved = false;
  public static BoardListener instance;
  // Flags the canvas and the menus set on the board; solved and outOfTime tell how the last level ended.
  public boolean ready, exitRequested, pendingSave, fromSlotMenu, menuOpened, resetPending, solved, outOfTime;
  public static boolean boardDone;
   
    /**
     * Calls host.prepare before any image size is read. setState(2) runs while state is still 0,
     * so both saved states start as 2. The board area is the screen minus the two bar images. For
     * example, a 240x320 screen with a 20 px top bar and a 30 px bottom bar gives a 270 px tall
     * board starting at y = 20.
     */
    public BoardListener(GameHost host)
  {
    this.host = host;
    instance = this;
    host.prepare();
    setState(2);
    menuReturnState = resumeState = state;
    pauseOption = 0;
    pointsText = new byte[10];
    totalText = new byte[20];
    livesText = new byte[10];
    levelText = new byte[10];
    numberBuf = new byte[6];
        dragonText = new byte[6];
        specialText = new byte[6];
    levelDirty = true;
    introPending = false;
    animXs = new int[144 >> 2];
    animYs = new int[144 >> 2];
    animXs2 = new int[144 >> 2];
    animYs2 = new int[144 >> 2];
    animBoardX = new int[144 >> 2];
    animBoardY = new int[144 >> 2];
    animBoardZ = new int[144 >> 2];
    animKinds = new int[144 >> 2];
    animKinds2 = new int[144 >> 2];
    animating = false;
        resetFlags();
    int topBarHeight = host.images.getImageHeight(65);
    int bottomBarHeight = host.images.getImageHeight(66);
    int boardHeight = GameCanvas.screenHeight - topBarHeight - bottomBarHeight;
        solitaire = new SolitaireBoard(host, this, 0, topBarHeight, GameCanvas.screenWidth, boardHeight);
        cellWidth = host.images.getImageWidth(10);
        cellHeight = host.images.getImageHeight(10);
        // Worked example for a 240 px wide screen and 24 px cells: leftX = 120 - 5 - 24 = 91 and
        // rightX = 125, so the two slots sit 10 px apart around the centre. centerX = 201 is where
        // drawHud centres the points text.
        leftX = (GameCanvas.screenWidth >> 1) - 5 - cellWidth;
        rightX = (GameCanvas.screenWidth >> 1) + 5;
        leftY = GameCanvas.screenHeight - 5 - cellHeight;
        rightY = leftY;
        centerX = (GameCanvas.screenWidth >> 1) + 81;
        centerY = GameCanvas.screenHeight - 23;
        scrollOffset = 0;
        scrollAtEnd = false;
        scrollAtTop = true;
        levelEndPending = false;
        allLevelsDone = false;
        softKeyRowY = GameCanvas.screenHeight - GameCanvas.textFont.lineHeight + 1;
        numberRowY = GameCanvas.screenHeight - GameCanvas.numberFont.lineHeight + 1;
    }
    
  /**
   * Draws one frame. The board, bars, HUD and timer bar come first, then the overlay for the
   * current state. Animation states advance animStep here, so paint also drives their timing and
   * ends them through setState.
   */
  public final void paint(Graphics graphics)
      {
          int barFill;
          // State 12 and a pending story page cover the whole screen, so the board and HUD are
          // skipped entirely.
          if (state != 12 && !levelEndPending)
      {
          solitaire.paint(graphics);
          if (redrawBackground)
          {
              redrawBackground = false;
              backgroundDirty = true;
              host.images.drawImage(graphics, 65, 0, 0);
          }
          if (redrawHud)
          {
              redrawHud = false;
              levelDirty = true;
              redrawScore = true;
              hudDirty = true;
              int barHeight = host.images.getImageHeight(66);
              host.images.drawImage(graphics, 66, 0, GameCanvas.screenHeight - barHeight);
              GameCanvas.numberFont.drawLabel(graphics, 22, numberRowY - 22, 149);
              GameCanvas.numberFont.drawLabel(graphics, GameCanvas.screenWidth - GameCanvas.numberFont.measureId(148) - 9 - 16, numberRowY - 22, 148);
          }
          drawHud(graphics);
          // Checks blinkOn before it flips, so under 30 remaining time units the colour changes
          // every frame; while paused (state 1) the bar stays steady.
          if (blinkOn && SolitaireBoard.timeRemaining < 30 && state != 1)
          {
              graphics.setColor(5131854);
          } else
          {
              graphics.setColor(13444903);
          }
          blinkOn = !blinkOn;
          // Clips to the 153x4 timer strip and redraws the top bar image there, which wipes the
          // old bar before the new fill.
          graphics.setClip(44, 16, 153, 4);
          host.images.drawImageClipped(graphics, 65, 0, 0);
          // Integer division can round a small remainder to zero. For example, with timeLimit 300
          // and 1 unit left, 153 * 1 / 300 = 0, so the width is forced to 1 to keep the bar
          // visible until time actually runs out.
          if ((barFill = 153 * SolitaireBoard.timeRemaining / solitaire.timeLimit) == 0 && SolitaireBoard.timeRemaining > 0)
          {
              barFill = 1;
          }
          if (state != 5)
          {
              graphics.fillRect(44, 16, barFill, 4);
          }
      }

      int j;
      int textWidth;
          switch (state)
          {
              // Pause screen: total points (score + scoreStash) always, lives only when
              // SolitaireBoard.disabled is false; it returns, so no soft-key labels from the end
              // of the switch are drawn.
              case 1:
                  drawButtons(graphics, -1, -1, -1, true, false);
                  GameCanvas.numberFont.drawLabel(graphics, 2, host.images.getImageHeight(65) + 2, 79);
                  if (!SolitaireBoard.disabled)
                      GameCanvas.numberFont.drawLabel(graphics, 2, GameCanvas.numberFont.lineHeight + host.images.getImageHeight(65) + 2, 76);
                  int pointsLabelWidth = GameCanvas.numberFont.measureId(79);
                  textWidth = GameCanvas.numberFont.measureId(76);
                  if (!SolitaireBoard.disabled)
                  {
                      GameCanvas.numberFont.formatNumber(SolitaireBoard.lives, livesText, 0);
                      GameCanvas.numberFont.drawText(graphics, textWidth + 5, GameCanvas.numberFont.lineHeight + host.images.getImageHeight(65) + 2, livesText);
                  }
                  GameCanvas.numberFont.formatNumber(SolitaireBoard.score + SolitaireBoard.scoreStash, totalText, 0);
                  GameCanvas.numberFont.drawText(graphics, pointsLabelWidth + 5, host.images.getImageHeight(65) + 2, totalText);
                  GameCanvas.numberFont.setLabel("Dragon Pairs Left:");
                  GameCanvas.numberFont.setLabel("Special Tiles Left:");

                  // Refresh dragonText and specialText from a full scan of the board on every
                  // pause frame.
                  countPairs();
                  countSpecials();
                  drawPauseMenu(graphics);
                  return;

              // The right soft-key label 73 appears only while there is move history; with an
              // empty history and a story page pending, no label is drawn at all.
              case 2:
                  if (SolitaireBoard.historyLength > 0)
                  {
                      drawButtons(graphics, 65, 73, -1, false, false);
                  } else if (!levelEndPending)
                  {
                      drawButtons(graphics, 65, -1, -1, false, false);
                  }
                  break;

              // Level-clear sequence. Each frame either flies the current hint pair toward the
              // slots, finds the next pair, or shows the final total and waits. The loop body runs
              // again in the same frame only while animationDone is set, which empties the rest of
              // the board at once.
              case 3:
              case 11:
                  do
                  {
                      if (animating)
                      {
                          redrawHud = true;
                          // The bounds test guards the 15x11x6 board array against hint
                          // coordinates outside it, for example when no hint is set.
                          int sx = solitaire.hintX, sy = solitaire.hintY, sz = solitaire.hintZ;
                          if (sx >= 0 && sx < 15 && sy >= 0 && sy < 11 && sz >= 0 && sz < 6)
                              SolitaireBoard.board[sx][sy][sz] = 0;
                          sx = solitaire.matchX;
                          sy = solitaire.matchY;
                          sz = solitaire.matchZ;
                          if (sx >= 0 && sx < 15 && sy >= 0 && sy < 11 && sz >= 0 && sz < 6)
                              SolitaireBoard.board[sx][sy][sz] = 0;
                          // Screen position of a tile: each layer shifts it 2 px right and 2 px
                          // up. Example: originX 10, stepX 16, x 3, layer 2 gives 10 + 48 + 4 =
                          // 62.
                          j = solitaire.originX + solitaire.hintX * solitaire.stepX + (solitaire.hintZ << 1);
                          int y1 = solitaire.originY + solitaire.hintY * solitaire.stepY - (solitaire.hintZ << 1);
                          int x2 = solitaire.originX + solitaire.matchX * solitaire.stepX + (solitaire.matchZ << 1);
                          int by2 = solitaire.originY + solitaire.matchY * solitaire.stepY - (solitaire.matchZ << 1);
                          // The floating number moves from the hint tile toward centerX/centerY in
                          // eighths; at animStep 4 it is halfway there.
                          int bx1 = j + ((centerX - j) * animStep >> 3);
                          int by1 = y1 + ((centerY - y1) * animStep >> 3);
                          GameCanvas.textFont.formatNumber(scoreGain, numberBuf, 0);
                          textWidth = GameCanvas.textFont.measureText(numberBuf);
                          solitaire.markRegionDirty(j, y1, j + cellWidth, y1 + cellHeight);
                          solitaire.markRegionDirty(x2, by2, x2 + cellWidth, by2 + cellHeight);
                          drawMove(graphics, x2, by2, rightX, rightY, animStep, solitaire.matchKind);
                          drawMove(graphics, j, y1, leftX, leftY, animStep, solitaire.hintKind);
                          int halfWidth = textWidth >> 1;
                          GameCanvas.textFont.drawText(graphics, bx1 - halfWidth, (by1), numberBuf);
                          solitaire.markRegionDirty(bx1 - halfWidth, (by1), bx1 + halfWidth, (by1) + GameCanvas.textFont.lineHeight);
                          drawButtons(graphics, 74, -1, -1, false, false);
                      } else if (solitaire.findMatchingHint())
                      {
                          // Scoring order matters: kind 0 scores 0, and any special 46..59 scores
                          // 250 whatever its partner. Two tiles both in 35..38, or both in 39..42,
                          // score 50, and so does 43 or 44. Both in 28..30 score 1000, and any
                          // other identical pair scores 50. Example: 28 with 30 gives 1000; an
                          // unmatched mix keeps scoreGain at 0 from the last reset.
                          animating = true;
                          // The pair animation that led here leaves animStep past 8.
                          animStep = 0;
                          if (solitaire.hintKind == 0)
                          {
                              scoreGain = 0;
                          } else if (solitaire.hintKind >= 46 && solitaire.hintKind <= 59)
                          {
                              scoreGain = 250;
                          } else if (solitaire.hintKind >= 35 && solitaire.hintKind <= 38 && solitaire.matchKind >= 35 && solitaire.matchKind <= 38)
                          {
                              scoreGain = 50;
                          } else if (solitaire.hintKind >= 39 && solitaire.hintKind <= 42 && solitaire.matchKind >= 39 && solitaire.matchKind <= 42)
                          {
                              scoreGain = 50;
                          } else if (solitaire.hintKind == 43 || solitaire.hintKind == 44)
                          {
                              scoreGain = 50;
                          } else if (solitaire.hintKind >= 28 && solitaire.hintKind <= 30 && solitaire.matchKind >= 28 && solitaire.matchKind <= 30)
                          {
                              scoreGain = 1000;
                          } else if (solitaire.hintKind == solitaire.matchKind)
                          {
                              scoreGain = 50;
                          }
                          drawButtons(graphics, 74, -1, -1, false, false);
                      } else
                      {
                          // No pair left: the whole board is redrawn with the final total, and
                          // waitingForInput tells update that the next key leaves the level.
                          animationDone = false;
                          waitingForInput = true;
                          solitaire.drawBoard(graphics, 0, 14, 0, 10);

                          redrawBackground = true;
                          redrawHud = true;
                          drawButtons(graphics, 74, -1, 75, true, true);
                          GameCanvas.numberFont.drawId(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 25 + GameCanvas.numberFont.lineHeight, 79);
                          GameCanvas.numberFont.formatNumber(SolitaireBoard.score + SolitaireBoard.scoreStash, totalText, 0);
                          GameCanvas.numberFont.drawTextCentered(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 25 + GameCanvas.numberFont.lineHeight * 2, totalText);
                      }

                      // Skipping ahead: the pair is removed and its score is added at once instead
                      // of over the remaining frames.
                      if (animationDone)
                      {
                          animating = false;
                          int sx = solitaire.hintX, sy = solitaire.hintY, sz = solitaire.hintZ;
                          if (sx >= 0 && sx < 15 && sy >= 0 && sy < 11 && sz >= 0 && sz < 6)
                              SolitaireBoard.board[sx][sy][sz] = 0;
                          sx = solitaire.matchX;
                          sy = solitaire.matchY;
                          sz = solitaire.matchZ;
                          if (sx >= 0 && sx < 15 && sy >= 0 && sy < 11 && sz >= 0 && sz < 6)
                              SolitaireBoard.board[sx][sy][sz] = 0;

                          SolitaireBoard.scoreStash += scoreGain;
                          setPoints(SolitaireBoard.scoreStash);
                          scoreGain = 0;
                      } else
                      {
                          // Steps of 2 mean frames at 0, 2, 4, 6 and 8, then 10 ends the pair, so
                          // each pair takes five frames.
                          animStep += 2;
                          if (animStep > 8)
                          {
                              SolitaireBoard.scoreStash += scoreGain;
                              animating = false;
                              setPoints(SolitaireBoard.scoreStash);
                              scoreGain = 0;
                              animStep = 0;
                          }
                      }
                  } while (animationDone);
                  return;
              case 4:
                  drawButtons(graphics, 68, 73, 69, true, false);
                  break;

              // With lives left, the screen shows the lives count, or only title 70 when
              // SolitaireBoard.disabled is set. With none left, it shows drawTitleNumber's frame
              // and item 71.
              case 5:
                  if (SolitaireBoard.lives > 0)
                  {
                      if (SolitaireBoard.disabled)
                      {
                          int titleY = (GameCanvas.screenHeight >> 1) - 15 - 6;
                          drawButtons(graphics, 68, 9, -1, true, true);
                          GameCanvas.textFont.drawId(graphics, GameCanvas.screenWidth >> 1, titleY, 70);
                      } else
                      {
                          drawButtons(graphics, 68, 9, 70, true, true);
                          GameCanvas.textFont.formatNumber(SolitaireBoard.lives, livesText, 0);
                          GameCanvas.textFont.drawTextCentered(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 3, livesText);
                      }
                  } else
                  {
                      drawTitleNumber(graphics, -1, -1);
                      drawButtons(graphics, 68, 9, 11, false, true);
                      GameCanvas.numberFont.drawItem(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - GameCanvas.numberFont.lineHeight * 1 - 8, 0, 4, 71, 0, true, GameCanvas.numberFont.lineHeight);
                  }
                  return;
              // Plain pair animation: both tiles fly to the HUD slots and the optional score
              // number flies to the points display. After nine frames (steps 0..8) the slots take
              // the two kinds and resumeState is restored.
              case 6:
                  redrawHud = true;
                  drawMove(graphics, posBX, posBY, rightX, rightY, animStep, kindB);
                  drawMove(graphics, posAX, posAY, leftX, leftY, animStep, kindA);
                  if (hasBridge)
                  {
                      int bridgeDrawX = bridgeX + ((centerX - bridgeX) * animStep >> 3);
                      int bridgeDrawY = bridgeY + ((centerY - bridgeY) * animStep >> 3);
                      int bridgeW = GameCanvas.textFont.measureText(numberBuf);
                      int iw;
                      iw = bridgeW;
                      // With the extra label the centring uses the combined width, so number plus
                      // label stay centred on the moving point.
                      if (bridgeDouble)
                          iw += GameCanvas.textFont.measureId(88);
                      int halfBridge = iw >> 1;
                      GameCanvas.textFont.drawText(graphics, bridgeDrawX - halfBridge, bridgeDrawY, numberBuf);
                      if (bridgeDouble)
                          GameCanvas.textFont.drawLabel(graphics, bridgeDrawX - halfBridge + bridgeW, bridgeDrawY, 88);
                      solitaire.markRegionDirty(bridgeDrawX - halfBridge, bridgeDrawY, bridgeDrawX + halfBridge, bridgeDrawY + GameCanvas.textFont.lineHeight);
                  }
                  animStep++;
                  if (animStep > 8)
                  {
                      topIcon = kindA;
                      bottomIcon = kindB;
                      setState(resumeState);
                  }
                  if (SolitaireBoard.historyLength > 0)
                  {
                      drawButtons(graphics, 65, 73, -1, false, false);
                  } else
                  {
                      drawButtons(graphics, 65, -1, -1, false, false);
                  }
                  return;

              // Undo animation set up by showAnimation: tiles fly from the HUD slots back to the
              // board. For the effect kinds listed, drawSlide moves every restored tile back, and
              // the board cells are written only when the animation ends.
              case 7:
                  redrawHud = true;
                  if (kindA == 51 || kindA == 50 || kindA == 48 || kindA == 47 || kindA == 58 || kindA == 55)
                  {
                      drawSlide(graphics);
                  } else
                  {
                      // Reached only with kindB 55, since kindA 55 is taken by the branch above;
                      // animKinds[0] and animKinds2[0] are swapped when pendingKind does not match
                      // the first.
                      if (kindA == 55 || kindB == 55)
                      {
                          if (pendingKind == animKinds[0])
                          {
                              drawMove(graphics, leftX, leftY, animXs[0], animYs[0], animStep, animKinds[0]);
                              drawMove(graphics, rightX, rightY, animXs2[0], animYs2[0], animStep, animKinds2[0]);
                          } else
                          {
                              drawMove(graphics, leftX, leftY, animXs[0], animYs[0], animStep, animKinds2[0]);
                              drawMove(graphics, rightX, rightY, animXs2[0], animYs2[0], animStep, animKinds[0]);
                          }
                      } else
                      {
                          drawMove(graphics, rightX, rightY, posBX, posBY, animStep, kindB);
                          drawMove(graphics, leftX, leftY, posAX, posAY, animStep, kindA);
                      }
                  }
                  animStep++;
                  if (animStep > 8)
                  {
                      setState(2);
                      if (kindA == 51 || kindA == 50 || kindA == 48 || kindA == 47 || kindA == 58 || kindA == 55)
                      {
                          for (j = 0; j < animCount; ++j)
                          {
                              SolitaireBoard.board[animBoardX[j]][animBoardY[j]][animBoardZ[j]] = (byte) animKinds[j];
                          }

                      }
                      animCount = 0;
                  }
                  if (SolitaireBoard.historyLength > 0)
                  {
                      drawButtons(graphics, 65, 73, -1, false, false);
                  } else
                  {
                      drawButtons(graphics, 65, -1, -1, false, false);
                  }
                  return;

              // Effect animation after startMove. Kinds 49 and 59 draw a sprite and, for 59, move
              // one tile onto the other. Kind 55 in the third slot swaps the first two tiles and
              // sends the third to the left slot. Each draw method below acts only when its own
              // kind is present.
              case 8:
                  if ((kindA == 49 || kindB == 59))
                  {
                      redrawHud = true;
                      drawSprite(graphics, posBX, posBY, animStep);
                  } else if (kindB == 49 || kindA == 59)
                  {
                      redrawHud = true;
                      drawSprite(graphics, posAX, posAY, animStep);
                  }
                  if (kindB == 59)
                  {
                      redrawHud = true;
                      drawMove(graphics, posAX, posAY, posBX, posBY, animStep, kindA);
                  } else if (kindA == 59)
                  {
                      redrawHud = true;
                      drawMove(graphics, posBX, posBY, posAX, posAY, animStep, kindB);
                  }
                  if (kindC == 55)
                  {
                      redrawHud = true;
                      drawMove(graphics, posAX, posAY, posBX, posBY, animStep, kindA);
                      drawMove(graphics, posBX, posBY, posAX, posAY, animStep, kindB);
                      drawMove(graphics, posCX, posCY, leftX, leftY, animStep, kindC);
                  }
                  drawCollect(graphics);
                  drawConvert(graphics);
                  drawSwap(graphics);
                  drawReplace(graphics);
                  animStep++;
                  // The end sets the HUD icons by effect. Kinds 49, 50 and the rest recount free
                  // pairs. With no pairs and no moves the game enters state 4; otherwise
                  // resumeState is restored. animCount is reset so the next collectTiles starts at
                  // entry 0.
                  if (animStep > 8)
                  {
                      if (kindB == 59)
                      {
                          topIcon = kindB;
                          bottomIcon = 0;
                      } else if (kindB == 49)
                      {
                          topIcon = kindB;
                          bottomIcon = 0;
                          solitaire.recountAndPublish();
                      } else if (kindC == 55)
                      {
                          topIcon = 55;
                          bottomIcon = 0;
                      } else if (kindC == 50)
                      {
                          solitaire.recountAndPublish();
                      } else
                      {
                          solitaire.recountAndPublish();
                      }
                      if (solitaire.pairCount == 0 && !solitaire.hasMovesLeft())
                      {
                          setState(4);
                          animCount = 0;
                      } else
                      {
                          animCount = 0;
                          setState(resumeState);
                      }
                  }
                  hudDirty = true;
                  if (SolitaireBoard.historyLength > 0)
                  {
                      drawButtons(graphics, 65, 73, -1, false, false);
                  } else
                  {
                      drawButtons(graphics, 65, -1, -1, false, false);
                  }
                  return;

              // Tile introduction shown when reaching a new level; the levels listed match those
              // for which hasTileIntro returns true. Other levels draw only the soft-key label.
              case 9:
                  drawButtons(graphics, 89, -1, -1, false, false);
                  redrawHud = true;
                  switch (SolitaireBoard.level)
                  {
                      case 1:
                          drawTitleNumber(graphics, 43, 150);

                          break;
                      case 2:
                          drawTitleNumber(graphics, -1, 106);

                          return;
                      case 3:
                          drawTitleNumber(graphics, 46, 102);
                          break;
                      case 5:
                          drawTitleNumber(graphics, 49, 101);
                          break;
                      case 6:
                          drawTitleNumber(graphics, 59, 103);
                          break;
                      case 9:
                          drawTitleNumber(graphics, 51, 105);
                          break;
                      case 12:
                          drawTitleNumber(graphics, 50, 109);
                          break;
                      case 15:
                          drawTitleNumber(graphics, 55, 104);
                          break;
                      case 18:
                          drawTitleNumber(graphics, 47, 107);
                          break;
                      case 19:
                          drawTitleNumber(graphics, 58, 108);
                          break;
                      default:

                  }
                  return;

              case 10:
                  if (SolitaireBoard.historyLength > 0)
                  {
                      drawButtons(graphics, 65, 73, -1, false, false);
                  } else
                  {
                      drawButtons(graphics, 65, -1, -1, false, false);
                  }
                  // flashStep alternates between 0 and 8, and the tiles are moved between pos - 1
                  // and pos + 1, so each tile jumps 2 px diagonally every frame. With animStep
                  // 0..4, five frames are drawn before play resumes.
                  int flashStep = (animStep & 1) << 3;
                  drawMove(graphics, (posAX - 1), (posAY - 1), posAX + 1, posAY + 1, flashStep, kindA);
                  drawMove(graphics, (posBX - 1), (posBY - 1), posBX + 1, posBY + 1, flashStep, kindB);
                  animStep++;
                  if (animStep > 4)
                  {
                      setState(2);
                      animStep = 0;
                  }
                  return;
              // Story text: with allLevelsDone the text depends on short time mode, otherwise on
              // the level. The levels listed match those for which hasStoryPage returns true
              // outside short time mode.
              case 12:
                  if (allLevelsDone)
                  {
                      if (!GameCanvas.isShortTimeMode())
                      {
                          drawTitle(graphics, 146);
                      } else
                      {
                          drawTitle(graphics, 147);
                      }
                  } else
                  {
                      switch (SolitaireBoard.level)
                      {
                          case 1:
                              drawTitle(graphics, 140);
                              break;
                          case 6:
                              drawTitle(graphics, 141);
                              break;
                          case 11:
                              drawTitle(graphics, 142);
                              break;
                          case 16:
                              drawTitle(graphics, 143);
                              break;
                          case 21:
                              drawTitle(graphics, 144);
                              break;
                          case 26:
                              drawTitle(graphics, 145);
                              break;
                          default:
                              return;
                      }
                  }

                  return;
              // Level map: every level before the current one gets a steady marker, and the
              // current level's marker blinks through blinkPhase.
              case 13:
                  host.images.drawImage(graphics, 79, 0, 0);
                  for (j = 0; j < SolitaireBoard.level - 1; ++j)
                  {
                      graphics.setColor(7562054);

                      graphics.fillRect(iconXs[j] - 3 + 32, iconYs[j] - 3 + 56, 6, 6);
                  }
                  if (blinkPhase > 3)
                  {
                      graphics.setColor(13374722);
                      graphics.fillRect(iconXs[SolitaireBoard.level - 1] - 3 + 32, iconYs[SolitaireBoard.level - 1] - 3 + 56, 6, 6);
                  }
                  blinkPhase++;
                  if (blinkPhase > 6)
                  {
                      blinkPhase = 0;
                  }
                  drawButtons(graphics, 89, -1, -1, false, false);
                  return;
              default:
                  break;
          }
  }

  /**
   * Handles keys for the current state, then steps the board logic, but only when the state was 2
   * or 6 at entry. A state change made here therefore does not stop the board update for this
   * call.
   */
  public final void update()
  {
    boolean updateBoard = false;
   boardReady =solitaire.levelLoaded;
    if (state == 2 || state == 6)
    {
      updateBoard = true;
    }
    switch (state)
    {
      case 3:
      case 11:
        // The first key press during the clear sequence only skips the animation; a later press,
        // after the final total is shown, leaves the level.
        if (KeyInput.testHeld(131088) != 0)
        {
          if (waitingForInput)
          {
            waitingForInput = false;
            // With SolitaireBoard.disabled set the game returns to menu state 2 instead of
            // advancing a level.
            if (SolitaireBoard.disabled)
            {
              SolitaireBoard.disabled = false;
              setState(2);
              pauseOption = 0;
              GameCanvas.setShortTimeMode(false);
              GameCanvas.switchToMenuMode();
              BoardListener.resetFlags();
              setState(2);
              MenuScreen.state = 2;
              MenuScreen.repaint = true;
            } else
            {
              // The map state is set before the level is incremented, but it is drawn on later
              // frames, so the blinking marker is on the new level. Past level 30 the level stays
              // at 30, and allLevelsDone with levelEndPending leads to the closing text in state
              // 12.
              if (SolitaireBoard.level < 30)
                setState(13);
              else
                setState(2);
              if (SolitaireBoard.level + 1 <= 30)
              {
                SolitaireBoard.level++;
                // hasStoryPage and hasTileIntro read the incremented level. So after the map,
                // state 2 leads to the story page first and then to the intro.
                levelEndPending = hasStoryPage();
                introPending = hasTileIntro();
              } else
              {
                allLevelsDone = true;
                levelEndPending = true;
              }

              solitaire.startNewLevel();
              resetFlags();
            }
          } else
          {
            animationDone = true;
          }
        }
        break;
      case 2:
      case 6:
      case 7:
      case 8:
        if (introPending)
        {
          setState(9);
          introPending = false;
        }
        // A pending level-end text takes priority over the level-intro screen set just above.
        // introPending is then set again so the intro still appears after the text.
        if (levelEndPending)
        {
          if (state == 9)
          {
            introPending = true;
          }
          setState(12);
          scrollOffset = 0;
          levelEndPending = false;
        }
       
        // Pausing asks the board to drop any pending input through clearPending and forces a full
        // redraw of both bars on return.
        if (KeyInput.testHeld(131072) != 0)
        {
          setState(1);
          redrawBackground = true;
          redrawHud = true;
          solitaire.clearPending = true;
        }
        break;

      case 1:
        if (KeyInput.testHeld(131088) != 0)
        {
          // Pause actions: 0 resumes, 1 toggles sound option 0 and plays sound 7 when turning it
          // on, 2 opens menu state 7 with a pending reset, 3 undoes all moves, and 4 leaves to
          // menu state 2, writing stats unless SolitaireBoard.disabled is set.
          if (pauseOption == 0)
          {
            setState(menuReturnState);
            solitaire.needsFullRender = true;
            redrawBackground = true;
            redrawHud = true;
          } else if (pauseOption == 1)
          {
            if (RecordSaver.getOption(0) == 1)
            {
              GameCanvas.soundPlayer.setEnabled(false);
              RecordSaver.setOption(0, 0);
            } else
            {
              GameCanvas.soundPlayer.setEnabled(true);
              GameCanvas.soundPlayer.playOnce(7);
              RecordSaver.setOption(0, 1);
            }
          } else if (pauseOption == 2)
          {
            GameCanvas.switchToMenuMode();
            MenuScreen.state = 7;
            MenuScreen.repaint = true;
            MenuScreen.pendingReset = true;
          } else if (pauseOption == 3)
          {
            pauseOption = 0;
            solitaire.undoAllMoves();
            setState(2);
          } else if (pauseOption == 4)
          {
            if (!SolitaireBoard.disabled)
            {
              SolitaireBoard.flushStats();
            }
            SolitaireBoard.disabled = false;
            pauseOption = 0;
            GameCanvas.setShortTimeMode(false);
            GameCanvas.switchToMenuMode();
            resetFlags();
            setState(2);
            MenuScreen.state = 2;
            MenuScreen.repaint = true;
          }
        } else if (KeyInput.testHeld(2) != 0)
        {
          // Key mask 2 moves the selection to the next row and key mask 1 to the previous; both
          // wrap across the five rows.
          if (++pauseOption >= 5)
          {
            pauseOption = 0;
          }
        } else if (KeyInput.testHeld(1) != 0)
        {
          if (--pauseOption < 0)
          {
            pauseOption = 4;
          }
        }
        break;
      case 9:
      case 13:
        if (KeyInput.testHeld(131120) != 0)
        {
          // If the board was showing another level temporarily, the saved level and short time
          // mode are put back before play resumes.
          if (solitaire.changingLevel)
          {
            SolitaireBoard.level = solitaire.savedLevel;
            solitaire.changingLevel = false;
            GameCanvas.setShortTimeMode(solitaire.wasShortTimeMode);
          }

          redrawBackground = true;
          redrawHud = true;
          solitaire.needsFullRender = true;
          setState(2);
        }
        break;
      case 12:
        if (KeyInput.testHeld(131088) != 0)
        {
          if (allLevelsDone)
          {
            // The score is read before startNewLevel and written back after it, so flushStats gets
            // the finished run's score whatever the new deal leaves there. The high-score entry
            // uses the total score + scoreStash under the current profile's name slot.
            int savedPoints = SolitaireBoard.score;

            if (GameCanvas.isShortTimeMode())
            {
              GameCanvas.gameCompleted = true;
              GameCanvas.setShortTimeMode(false);
            } else
            {
              GameCanvas.setShortTimeMode(true);
            }

            MenuScreen.highScores.addScore(RecordSaver.loadNameSlots()[RecordSaver.getProfile()],
                    SolitaireBoard.score + SolitaireBoard.scoreStash);
            MenuScreen.highScores.save();

            SolitaireBoard.level = 1;
            solitaire.startNewLevel();

            SolitaireBoard.score = savedPoints;
            SolitaireBoard.flushStats();
            GameCanvas.setShortTimeMode(false);
            GameCanvas.gameCompleted = false;
            pauseOption = 0;
            GameCanvas.switchToMenuMode();
            resetFlags();
            setState(2);
            MenuScreen.state = 2;
            MenuScreen.repaint = true;
            allLevelsDone = false;
          } else
          {
            setState(2);
            redrawBackground = true;
            redrawHud = true;
            solitaire.clearPending = true;
            solitaire.needsFullRender = true;
          }
        }
        // Scrolling stops at either end through scrollAtTop and scrollAtEnd, which drawTitle sets
        // from the offset and from drawItem's result.
        if (KeyInput.testHeld(1) != 0)
        {
          if (!scrollAtTop)
          {
            scrollOffset += 14;
          }
          scrollAtEnd = false;
        }
        if (KeyInput.testHeld(2) != 0)
        {
          if (!scrollAtEnd)
          {
            scrollOffset -= 14;
          }
          scrollAtTop = false;
        }
        break;
      case 4:
        // Leaves this state by itself once the board reports free pairs again.
        if (solitaire.pairCount > 0)
        {
          setState(2);
        }
        if (KeyInput.testHeld(131072) != 0)
        {
          setState(2);
          // Restarting the level keeps the time left, since it is saved before undoAllMoves and
          // restored after the recount.
          int savedTime = SolitaireBoard.timeRemaining;
          solitaire.undoAllMoves();
          solitaire.recountAndPublish();
          SolitaireBoard.timeRemaining = savedTime;
        }
        if (KeyInput.testHeld(262144) != 0)
        {
          setState(2);
          solitaire.undoMove();
          solitaire.needsFullRender = true;
          redrawHud = true;
        }
        break;

      case 5:
        // Out of lives, only key mask 131072 continues; otherwise 131088 does. The high score is
        // added once per game over unless scoreSaved is already set.
        int key = SolitaireBoard.lives <= 0 ? 131072 : 131088;

        if (KeyInput.testHeld(key) != 0)
        {
          if (SolitaireBoard.lives <= 0)
          {
            if (!scoreSaved)
            {
              MenuScreen.highScores.addScore(RecordSaver.loadNameSlots()[RecordSaver.getProfile()], SolitaireBoard.score + SolitaireBoard.scoreStash);
              MenuScreen.highScores.save();
            }
            SolitaireBoard.score = 0;
            SolitaireBoard.lives = 5;
          }
          scoreSaved = false;
          // Either way the level is dealt again with scoreStash cleared; out of lives, score also
          // goes to 0 and lives back to 5.
          SolitaireBoard.scoreStash = 0;
          setState(2);
          solitaire.startNewLevel();
          resetFlags();
        }
        if (KeyInput.testHeld(262144) != 0)
        {
          if (SolitaireBoard.lives <= 0)
          {
            if (!scoreSaved)
            {
              MenuScreen.highScores.addScore(RecordSaver.loadNameSlots()[RecordSaver.getProfile()], SolitaireBoard.score + SolitaireBoard.scoreStash);
              MenuScreen.highScores.save();
            }
          }
          if (!SolitaireBoard.disabled)
          {
            SolitaireBoard.flushStats();
          }
          SolitaireBoard.disabled = false;
          pauseOption = 0;
          GameCanvas.setShortTimeMode(false);
          GameCanvas.switchToMenuMode();
          resetFlags();
          setState(2);
          MenuScreen.state = 2;
          MenuScreen.repaint = true;
        }
        break;
    }
    if (updateBoard)
    {
      solitaire.update();
    }
  }

  /**
   * Side effects by target state: entering 1 saves the return state, entering 3, 4 or 5 asks for a
   * HUD redraw, and entering 6 or 8 saves resumeState. That last save is skipped when coming from
   * 6, 8 or 1, so chained animations and pauses keep the original state to resume.
   */
  public final void setState(int newState)
  {
    switch (newState)
    {
      case 1:
        if (state != 1)
        {
          menuReturnState = state;
        }
        break;
      case 3:
      case 4:
      case 5:
        redrawHud = true;
        break;
      case 6:
      case 8:
        if (state != 8 && state != 6 && state != 1)
        {
          resumeState = state;
        }
        break;
    }
    state = newState;
  }

  /**
   * Takes a board restored from a profile: the selections and cursor start afresh, and the free
   * pairs and points are counted from it.
   */
  public static void loadBoard(byte[][][] savedBoard)
  {
    SolitaireBoard.board = savedBoard;
    solitaire.resetState();
    solitaire.recountAndPublish();
    setPoints(SolitaireBoard.scoreStash);
  }

  /**
   * Clears what a finished or interrupted level left behind; the HUD icons stay, since a loaded
   * profile has just set them.
   */
  public final void reset()
  {
    pauseOption = 0;
    animStep = 0;
    animCount = 0;
    animating = false;
    levelEndPending = false;
    introPending = false;
    allLevelsDone = false;
    scoreSaved = false;
    redrawBackground = true;
    redrawHud = true;
  }

  /** Goes on with the loaded level: its name and the whole board are drawn again. */
  public final void resume()
  {
    // The target text id is 109 + level, for example 112 on level 3; drawHud draws it when
    // backgroundDirty is set.
    solitaire.target = 109 + SolitaireBoard.level;
    solitaire.needsFullRender = true;
    setState(2);
  }

  /** Deals the level in SolitaireBoard.level, with its story page and intro as on reaching it. */
  public final void newGame()
  {
    // The story and intro flags are taken from the level before dealing; resetFlags then empties
    // the HUD slots and requests full redraws.
    reset();
    SolitaireBoard.score = 0;
    SolitaireBoard.scoreStash = 0;
    SolitaireBoard.lives = 5;
    setState(2);
    levelEndPending = hasStoryPage();
    introPending = hasTileIntro();
    solitaire.startNewLevel();
    resetFlags();
  }

  /**
   * Static so menu and board code can request a full redraw; it also empties both HUD icon slots.
   */
  public static void resetFlags()
  {
    redrawBackground = true;
    redrawHud = true;
    topIcon = 0; bottomIcon = 0;
  }

  /**
   * Only formats into levelText and marks it dirty; drawHud draws it on the next frame with a
   * board.
   */
  public final void setLevelText(int value)
  {
    GameCanvas.numberFont.formatNumber(value, this.levelText, 0);
    this.levelDirty = true;
  }

  /**
   * Only formats the value into pointsText; drawHud draws it on the next board frame.
   */
  public static void setPoints(int value)
  {
    GameCanvas.numberFont.formatNumber(value, pointsText, 0);
    redrawScore = true;
  }

  /**
   * Repaints only the HUD parts marked dirty. Each part first redraws its piece of the bottom bar
   * inside a clip, then draws the new text, so old digits never show through.
   */
  private void drawHud(Graphics g)
  {
    if (backgroundDirty)
    {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.numberFont.drawId(g, GameCanvas.screenWidth >> 1, 1, solitaire.target);
      backgroundDirty = false;
    }

    int barHeight = host.images.getImageHeight(66);

    if (levelDirty)
    {
      levelDirty = false;
      // The first clip is replaced at once by the second, which covers the wider of the old text
      // and the new one, so the old is wiped and the new is drawn whole.
      g.setClip((GameCanvas.screenWidth - levelWidth >> 1) - 81, GameCanvas.screenHeight - 23, 30, 10);
      // With no free pairs but special tiles left, text 99 replaces the level number, and its
      // width takes part in the clip.
      int width = Math.max(levelWidth, solitaire.pairCount == 0 && solitaire.availableSpecials > 0 ? GameCanvas.numberFont.measureId(99) : GameCanvas.numberFont.measureText(this.levelText));
      g.setClip((GameCanvas.screenWidth >> 1) - 81 - (width >> 1), GameCanvas.screenHeight - 23, width, 10);
      host.images.drawImageClipped(g, 66, 0, GameCanvas.screenHeight - barHeight);
      if (solitaire.pairCount == 0 && solitaire.availableSpecials > 0)
      {
        GameCanvas.numberFont.drawId(g, (GameCanvas.screenWidth >> 1) - 81, GameCanvas.screenHeight - 23, 99);
        levelWidth = GameCanvas.numberFont.measureId(99);
      } else
      {
        GameCanvas.numberFont.drawTextCentered(g, (GameCanvas.screenWidth >> 1) - 81, GameCanvas.screenHeight - 23, this.levelText);
        levelWidth = GameCanvas.numberFont.measureText(this.levelText);
      }
    }

    if (redrawScore)
    {
      redrawScore = false;
      int width = Math.max(pointsWidth, GameCanvas.numberFont.measureText(pointsText));
      g.setClip((GameCanvas.screenWidth >> 1) + 81 - (width >> 1), GameCanvas.screenHeight - 23, width, 10);
      host.images.drawImageClipped(g, 66, 0, GameCanvas.screenHeight - barHeight);
      GameCanvas.numberFont.drawTextCentered(g, (GameCanvas.screenWidth >> 1) + 81, GameCanvas.screenHeight - 23, pointsText);
      pointsWidth = GameCanvas.numberFont.measureText(pointsText);
    }

    if (hudDirty)
    {
      hudDirty = false;
      // Icons are drawn in the slots first. Then kinds 55 and 59 are kept only in the left slot: a
      // 55 or 59 in the right slot moves to the left and the right is emptied.
      if (topIcon != 0)
      {
        host.images.drawImage(g, topIcon, leftX, leftY);
      }
      if (bottomIcon != 0)
      {
        host.images.drawImage(g, bottomIcon, rightX, rightY);
      }
      if (topIcon == 55 || topIcon == 59)
      {
        bottomIcon = 0;
      } else if(bottomIcon==55 || bottomIcon==59)
      {
        topIcon = bottomIcon;
        bottomIcon = 0;
      }
    }
  }

  /**
   * Draws the five pause rows at offsets 0, 18, 36, 54 and 72 from optionsTop. The selected row
   * gets a 15 px bar the width of its own text behind it, so the bar matches the row drawn over
   * it.
   */
  private void drawPauseMenu(Graphics g)
  {

    int optionWidth = 0;
    int optionsTop = (GameCanvas.screenHeight >> 1) - 39 + 0;
    int selectedOffset = 0;

    switch (pauseOption)
    {
      case 0:
        optionWidth = GameCanvas.textFont.measureId(54);//resume
        break;
      case 1:
        if (RecordSaver.getOption(0) == 1)
        {
          optionWidth = GameCanvas.textFont.measureId(44);//audio on
        } else
        {
          optionWidth = GameCanvas.textFont.measureId(45);//audio off
        }
        selectedOffset = 18;
        break;
      case 2:
        optionWidth = GameCanvas.textFont.measureId(4);//highScores
        selectedOffset = 36;
        break;
      case 3:
        optionWidth = GameCanvas.textFont.measureId(67);//restart
        selectedOffset = 54;
        break;
      case 4:
        optionWidth = GameCanvas.textFont.measureId(8);//exit
        selectedOffset = 72;
        break;
    }

    g.setColor(11312834);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.fillRect((GameCanvas.screenWidth >> 1) - (optionWidth >> 1), optionsTop + selectedOffset, optionWidth, 15);
    GameCanvas.gameScreen.drawButtons(g, 89, -1, -1, false, false);
    GameCanvas.textFont.drawId(g, GameCanvas.screenWidth >> 1, optionsTop, 54);
    if (RecordSaver.getOption(0) == 1)
    {
      GameCanvas.textFont.drawId(g, GameCanvas.screenWidth >> 1, (optionsTop + 20 - 2 + 0), 44);//audioON
    } else
    {
      GameCanvas.textFont.drawId(g, GameCanvas.screenWidth >> 1, (optionsTop + 20 - 2 + 0), 45);//OFF
    }
    GameCanvas.textFont.drawId(g, GameCanvas.screenWidth >> 1, optionsTop + 36 + 0, 4);//highScores
    GameCanvas.textFont.drawId(g, GameCanvas.screenWidth >> 1, optionsTop + 54 + 0, 67);
    GameCanvas.textFont.drawId(g, GameCanvas.screenWidth >> 1, optionsTop + 72 + 0, 8);
  }

  /**
   * Label value -1 means no label. When GameCanvas.swapSoftKeys is set the left and right labels
   * trade places. The centre label is drawn at 30 px above the middle, in numberFont or, with
   * centerSmallFont, in textFont 5 px higher.
   */
  private void drawButtons(Graphics g, int leftLabel, int rightLabel, int centerLabel, boolean showButtonFrame, boolean centerSmallFont)
  {
    int buttonW = this.host.images.getImageWidth(68);
    int buttonH = this.host.images.getImageHeight(68);
    int centerTop = (GameCanvas.screenHeight >> 1) - 30;

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    int left = leftLabel;
    int right = rightLabel;
    if (GameCanvas.swapSoftKeys)
    {
      left = rightLabel;
      right = leftLabel;
    }

    if (left != -1)
    {
      GameCanvas.textFont.drawLabel(g, 2, softKeyRowY - 1, left);
    }
    if (right != -1)
    {
      GameCanvas.textFont.drawLabel(g, (GameCanvas.screenWidth - GameCanvas.textFont.measureId(right)) - 2, softKeyRowY - 1, right);
    }
    if (showButtonFrame)
    {
      this.host.images.drawImage(g, 68, (GameCanvas.screenWidth >> 1) - (buttonW >> 1), (GameCanvas.screenHeight >> 1) - (buttonH >> 1) - 5);
    }
    if (centerLabel != -1)
    {
      if (!centerSmallFont)
      {
        GameCanvas.numberFont.drawItem(g, GameCanvas.screenWidth >> 1, centerTop, 0, 2, centerLabel, 0, true, GameCanvas.numberFont.lineHeight);
      } else
      {
        GameCanvas.textFont.drawItem(g, GameCanvas.screenWidth >> 1, centerTop - 5, 0, 2, centerLabel, 0, true, GameCanvas.numberFont.lineHeight);
      }
    }
  }

  /**
   * Records a two- or three-tile move and picks its animation. Kinds 46..59 go to state 8, where
   * the matching effect draw method runs; any other kind goes to the plain pair animation in state
   * 6. earnedScore > 0 shows that number floating up from the source or the destination
   * tile.
   */
  public final void startMove(int itemKindA, int aX, int aY, int sX, int sY, int sZ, int itemKindB, int bX, int bY, int dX, int dY, int dZ, int itemKindC, int cX, int cY, int eX, int eY, int eZ, int earnedScore, boolean matchBonus, boolean pointsAtSource)
  {
    // The number is centred over the tile it starts from: half a cell plus the source position, or
    // the destination's when pointsAtSource is false.
    if (earnedScore > 0)
    {
      hasBridge = true;
      GameCanvas.textFont.formatNumber(earnedScore, numberBuf, 0);
      bridgeX = cellWidth >> 1;
      if (pointsAtSource)
      {
        bridgeX += aX;
        this.bridgeY = aY;
      } else
      {
        bridgeX += bX;
        this.bridgeY = bY;
      }
    } else
    {
      hasBridge = false;
    }
    this.bridgeDouble = matchBonus;
    kindA = itemKindA;
    kindB = itemKindB;
    kindC = itemKindC;
    this.srcX = sX;
    this.srcY = sY;
    srcZ = sZ;
    this.dstX = dX;
    this.dstY = dY;
    this.dstZ = dZ;
    extraX = eX;
    this.extraY = eY;
    this.extraZ = eZ;
    this.posAX = aX;
    this.posAY = aY;
    this.posBX = bX;
    this.posBY = bY;
    this.posCX = cX;
    this.posCY = cY;
    animStep = 0;
    // The checks below are tried in order, so kindB 49 or 59 only loads an animation strip even
    // when other kinds are special. Kinds 51, 50, 48, 47 and 58 collect tiles and record history,
    // and 55 in the third slot records one moved tile.
    if ((kindA >= 46 && kindA <= 59) || (kindB >= 46 && kindB <= 59) || (kindC >= 46 && kindC <= 59))
    {
      if (kindB == 49)
      {
        host.loadImage("/explo_anim.png", 6);
      } else if (kindB == 59)
      {
        host.loadImage("/magnet_anim.png", 5);
      } else if (kindC == 55)
      {
        animKinds[0] = kindB;
        animBoardX[0] = dstX;
        animBoardY[0] = dstY;
        animBoardZ[0] = dstZ;
        animCount = 1;
        pushMoveSlide(kindC, extraX, extraY, extraZ);
      } else if (kindB == 51)
      {
        // Kind 51 collects every tile of kindA and empties those cells at once; removeCollected
        // then records them in history.
        collectTiles(kindA);
        removeCollected();
      } else if (kindC == 50)
      {
        collectTiles(kindA);
        pushMove(kindC, extraX, extraY, extraZ);
      } else if (kindB == 48)
      {
        collectTiles(kindA);
        pushMove(kindB, dstX, dstY, dstZ);
      } else if (kindB == 47)
      {
        collectTiles(kindA);
        pushMove(kindB, dstX, dstY, dstZ);
      } else if (kindB == 58)
      {
        // Kind 58 collects the two kinds 9 and 18 away within 1..27. For example, kindA 4 collects
        // 13 and 22 and kindA 14 collects 5 and 23. A kindA outside 1..27 collects nothing.
        if (kindA >= 1 && kindA <= 9)
        {
          collectTiles(kindA + 9);
          collectTiles(kindA + 18);
        } else if (kindA >= 10 && kindA <= 18)
        {
          collectTiles(kindA - 9);
          collectTiles(kindA + 9);
        } else if (kindA >= 19 && kindA <= 27)
        {
          collectTiles(kindA - 9);
          collectTiles(kindA - 18);
        }
        pushMoveSlide(kindB, dstX, dstY, dstZ);
      }
      setState(8);
    } else
    {
      setState(6);
    }
  }

  /**
   * Sets up state 7 to fly two tiles from the HUD slots back to the board. If an effect kind is
   * involved, restoreHistory reloads the tiles that effect touched, along with the slot icons from
   * history.
   */
  public final void showAnimation(int aX, int aY, int bX, int bY, int kindA, int kindB, int topIcon, int bottomIcon)
  {
    this.kindA = kindA;
    this.kindB = kindB;
    this.posAX = aX;
    this.posAY = aY;
    this.posBX = bX;
    this.posBY = bY;
    this.topIcon = topIcon;
    this.bottomIcon = bottomIcon;
    animStep = 0;
    if (kindA == 51 || kindB == 51)
    {
      restoreHistory();
    }
    if (this.kindA == 50 || this.kindA == 48 || this.kindA == 47 || this.kindA == 58 || this.kindA == 55)
    {
      restoreHistory();
    }
    setState(7);
  }

  /**
   * Draws one tile between two points at step/8 of the way and marks its cell dirty. A kind of 0
   * or less draws nothing, so empty entries can be passed freely.
   */
  private void drawMove(Graphics g, int fromX, int fromY, int toX, int toY, int step, int itemKind)
  {
    if (itemKind <= 0)
    {
      return;
    }
    int drawX = fromX + (((toX - fromX) * step) >> 3);
    int drawY = fromY + (((toY - fromY) * step) >> 3);
    host.images.drawImage(g, itemKind, drawX, drawY);
    solitaire.markRegionDirty(drawX, drawY, drawX + cellWidth, drawY + cellHeight);
  }

  /**
   * Draws frame 89 + animStep of the loaded effect strip while the step is below host.maxFrame.
   */
  private void drawSprite(Graphics g, int posX, int posY, int step)
  {
    if (step < host.maxFrame)
    {
      host.images.drawImage(g, 89 + animStep, posX, posY);
      solitaire.markRegionDirty(posX, posY, posX + cellWidth, posY + cellHeight);
    }
  }

  /**
   * Appends every tile of the given kind to the animation arrays, starting at the current
   * animCount. Kinds 39..42 all count as one group, and so do 35..38. Screen positions use the
   * same layer shift as the board.
   */
  private void collectTiles(int kind)
  {
    for (int x = 0; x < 15; ++x)
    {
      for (int y = 0; y < 11; ++y)
      {
        for (int z = 5; z >= 0; --z)
        {
          if (SolitaireBoard.board[x][y][z] == kind
                  || (kind >= 39 && kind <= 42 && SolitaireBoard.board[x][y][z] >= 39 && SolitaireBoard.board[x][y][z] <= 42)
                  || (kind >= 35 && kind <= 38 && SolitaireBoard.board[x][y][z] >= 35 && SolitaireBoard.board[x][y][z] <= 38))
          {
            animXs[animCount] = solitaire.originX + x * solitaire.stepX + (z << 1);
            animYs[animCount] = solitaire.originY + y * solitaire.stepY - (z << 1);
            animBoardX[animCount] = x;
            animBoardY[animCount] = y;
            animBoardZ[animCount] = z;
            animKinds[animCount] = SolitaireBoard.board[x][y][z];
            ++animCount;
          }
        }
      }
    }
  }

  /**
   * Empties each collected cell before the history entry is written, so that entry holds the board
   * positions to restore on undo.
   */
  private void removeCollected()
  {
    for (int i = 0; i < animCount; ++i)
    {
      SolitaireBoard.board[animBoardX[i]][animBoardY[i]][animBoardZ[i]] = 0;
    }
    pushMove(kindB, dstX, dstY, dstZ);
  }

  /**
   * Reads the last history record back into the animation arrays. Its final short is the collected
   * count n, so n + 2 entries are read: the special, the n collected tiles, then the source. The
   * position decodes as x = p >> 8, y = (p >> 4) & 15, z = p & 15. Example: p = 3187 gives 12, 7,
   * 3.
   */
  public final void restoreHistory()
  {
    animCount = SolitaireBoard.moveHistory[SolitaireBoard.historyLength - 1] + 2;
    for (int i = 0; i < animCount; ++i)
    {
      // packedKind and packedPos are read from the same two offsets on every pass while historyLength drops
      // by 4 each time, so each iteration reads one entry further back in the history.
      packedKind = BoardListener.solitaire.moveHistory[(BoardListener.solitaire.historyLength - 2)];
      packedPos = BoardListener.solitaire.moveHistory[(BoardListener.solitaire.historyLength - 4)];
      animKinds[i] = (byte) (packedKind >> 8);
      animBoardX[i] = packedPos >> 8;
      animBoardY[i] = packedPos >> 4 & 0xF;
      animBoardZ[i] = packedPos & 0xF;
      animXs[i] = solitaire.originX + animBoardX[i] * solitaire.stepX + (animBoardZ[i] << 1);
      animYs[i] = solitaire.originY + animBoardY[i] * solitaire.stepY - (animBoardZ[i] << 1);
      BoardListener.solitaire.historyLength -= 4;
    }
    // The loop removed 4 * (n + 2) shorts; adding 4 back leaves the entry that the push overwrote
    // in place, so the history ends just as before the effect.
    BoardListener.solitaire.historyLength += 4;
    // The slot icons come from the third short of the entry before the last: high byte for the top
    // icon, low byte for the bottom. Fewer than six shorts leaves both slots empty.
    if (BoardListener.solitaire.historyLength >= 6)
    {

      topIcon = (byte) (BoardListener.solitaire.moveHistory[(BoardListener.solitaire.historyLength - 6)] >> 8);
      bottomIcon = (byte) (BoardListener.solitaire.moveHistory[(BoardListener.solitaire.historyLength - 6)] & 0xFF);

    } else
    {
      topIcon = 0;
      bottomIcon = 0;
    }
  }

  /**
   * For kind 51 the source, the special and every collected tile fly to the left slot; the cells
   * were already emptied by removeCollected.
   */
  private void drawCollect(Graphics g)
  {
    if (kindB == 51)
    {
      redrawHud = true;
      drawMove(g, posAX, posAY, leftX, leftY, animStep, kindA);
      drawMove(g, posBX, posBY, leftX, leftY, animStep, kindB);
      for (int i = 0; i < animCount; ++i)
      {
        drawMove(g, animXs[i], animYs[i], leftX, leftY, animStep, animKinds[i]);
      }
      if (animStep == 8)
      {
        topIcon = 51;
        bottomIcon = 0;
      }
    }
  }

  /**
   * Every frame of kind 58 writes kindA into the collected cells and empties the special's cell;
   * repeating it is harmless because the values never change.
   */
  private void drawReplace(Graphics g)
  {
    if (kindB == 58)
    {
      redrawHud = true;
      drawMove(g, posBX, posBY, leftX, leftY, animStep, kindB);
      for (int i = 0; i < animCount; ++i)
      {
        drawMove(g, posBX, posBY, animXs[i], animYs[i], animStep, kindA);
      }
      for (int i = 0; i < animCount; ++i)
      {
        SolitaireBoard.board[animBoardX[i]][animBoardY[i]][animBoardZ[i]] = (byte) kindA;
      }
      SolitaireBoard.board[dstX][dstY][dstZ] = 0;
      if (animStep == 8)
      {
        topIcon = 58;
        bottomIcon = 0;
      }
    }
  }

  /**
   * Kind 48 raises the kind by one and 47 lowers it. Example: kindA 12 with 48 makes the source
   * and all collected tiles 13, while the special's cell is emptied.
   */
  private void drawSwap(Graphics g)
  {
    int sign = 0;
    int delta;
    if (kindB == 48)
    {
      sign = 1;
    }
    if (kindB == 48 || kindB == 47)
    {
      redrawHud = true;
      delta = sign != 0 ? 1 : -1;
      drawMove(g, posBX, posBY, leftX, leftY, animStep, kindB);
      for (int i = 0; i < animCount; ++i)
      {
        drawMove(g, posBX, posBY, animXs[i], animYs[i], animStep, kindA + delta);
      }
      SolitaireBoard.board[srcX][srcY][srcZ] = (byte) (kindA + delta);
      SolitaireBoard.board[dstX][dstY][dstZ] = 0;
      for (int i = 0; i < animCount; ++i)
      {
        SolitaireBoard.board[animBoardX[i]][animBoardY[i]][animBoardZ[i]] = (byte) (kindA + delta);
      }
      if (animStep == 8)
      {
        topIcon = sign != 0 ? 48 : 47;
        bottomIcon = 0;
      }
    }
  }

  /**
   * For kind 50 the source and every collected tile take kindB, while the third tile flies to the
   * left slot.
   */
  private void drawConvert(Graphics g)
  {
    if (kindC == 50)
    {
      redrawHud = true;
      drawMove(g, posCX, posCY, leftX, leftY, animStep, kindC);
      drawMove(g, posBX, posBY, posAX, posAY, animStep, kindB);
      for (int i = 0; i < animCount; ++i)
      {
        drawMove(g, posBX, posBY, animXs[i], animYs[i], animStep, kindB);
      }
      SolitaireBoard.board[srcX][srcY][srcZ] = (byte) kindB;
      for (int i = 0; i < animCount; ++i)
      {
        SolitaireBoard.board[animBoardX[i]][animBoardY[i]][animBoardZ[i]] = (byte) kindB;
      }
      if (animStep == 8)
      {
        topIcon = 50;
        bottomIcon = 0;
      }
    }
  }

  /**
   * Sends every stored tile from the left slot back to its board position, the reverse of the
   * collect animations.
   */
  private void drawSlide(Graphics g)
  {
    redrawHud = true;
    for (int i = 0; i < animCount; ++i)
    {
      drawMove(g, leftX, leftY, animXs[i], animYs[i], animStep, animKinds[i]);
    }
  }

  // History entries are four shorts: packed position (x << 8, y << 4, z), 0, kind << 8, and a count in the last entry
  private void pushMove(int specialKind, int bottomX, int bottomY, int bottomZ)
  {
        // Both push methods start by stepping back one four-short entry, so the new record
        // overwrites the last entry in history. The count written last lets restoreHistory find
        // the start of the record.
        SolitaireBoard.historyLength -= 4;
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((srcX << 8) + (srcY << 4) + srcZ);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (0);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((kindA << 8) | (0));
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) 0;
        // Every collected tile is recorded with kindA rather than its own kind.
        for (int i = 0; i < animCount; ++i)
        {
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((animBoardX[i] << 8) + (animBoardY[i] << 4) + animBoardZ[i]);
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = 0;
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((kindA << 8) | 0);
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = 0;
        }
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((bottomX << 8) + (bottomY << 4) + bottomZ);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) 0;
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((specialKind << 8) | 0);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) animCount;
    }

    /**
     * Like pushMove, but each collected tile keeps its own kind from animKinds, so undo restores
     * the exact tiles.
     */
    private void pushMoveSlide(int sourceKind, int dstCol, int dstRow, int dstLayer)
  {
        SolitaireBoard.historyLength -= 4;
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((srcX << 8) + (srcY << 4) + srcZ);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (0);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((kindA << 8) | 0);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (0);
        for (int i = 0; i < animCount; ++i)
        {
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((animBoardX[i] << 8) + (animBoardY[i] << 4) + animBoardZ[i]);
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (0);
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (animKinds[i] << 8 | 0);
            SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (0);
        }
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((dstCol << 8) + (dstRow << 4) + dstLayer);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (0);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) ((sourceKind << 8) | 0);
        SolitaireBoard.moveHistory[SolitaireBoard.historyLength++] = (short) (animCount);
    }

    /**
     * Levels with a tile introduction; none of them show it in short time mode.
     */
    private static boolean hasTileIntro()
  {
    switch (SolitaireBoard.level)
    {
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 9:
      case 12:
      case 15:
      case 18:
      case 19:
        if (GameCanvas.isShortTimeMode())
        {
          return false;
        }
        return true;
      case 4:
      case 7:
      case 8:
      case 10:
      case 11:
      case 13:
      case 14:
      case 16:
      case 17:
      default:
        return false;

    }
  }

  /**
   * Levels with a story page outside short time mode; level 31 returns true in every mode.
   */
  private static boolean hasStoryPage()
  {
    switch (SolitaireBoard.level)
    {
      case 1:
      case 6:
      case 11:
      case 16:
      case 21:
      case 26:
        if (GameCanvas.isShortTimeMode())
        {
          return false;
        }
        return true;
      case 31:
        return true;
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
      case 19:
      case 20:
      case 22:
      case 23:
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
      case 30:
      default:
        return false;

    }
  }

  public final void selectTile(int x1, int y1, int z1, int x2, int y2, int z2)
  {
    int screenX1 = solitaire.originX + x1 * solitaire.stepX + (z1 << 1);
    int screenY1 = solitaire.originY + y1 * solitaire.stepY - (z1 << 1);
    int screenX2 = solitaire.originX + x2 * solitaire.stepX + (z2 << 1);
    int screenY2 = solitaire.originY + y2 * solitaire.stepY - (z2 << 1);
    // The parameters are given in x, row, layer order; the board
    // array is indexed [x][row][layer]. A negative x2 means there is no second tile.
    this.kindA = SolitaireBoard.board[x1][y1][z1];
    if (x2 < 0)
    {
      this.kindB = 0;
    } else
    {
      this.kindB = SolitaireBoard.board[x2][y2][z2];
    }
    posAX = screenX1;
    posAY = screenY1;
    posBX = screenX2;
    posBY = screenY2;
    setState(10);
  }

  /**
   * Draws frame image 76 centred 13 px above the middle, then the optional image and text. Kinds
   * 43 and 47 are drawn with their next image: the first copy ends half an image width left of
   * centre and the second starts half a width right of it.
   */
  private void drawTitleNumber(Graphics g, int imageId, int textId)
  {
    int titleW = this.host.images.getImageWidth(76);
    int titleH = this.host.images.getImageHeight(76);
    int titleY = (GameCanvas.screenHeight >> 1) - 40;

    this.host.images.drawImage(g, 76, (GameCanvas.screenWidth >> 1) - (titleW >> 1), (GameCanvas.screenHeight >> 1) - (titleH >> 1) - 13);
    if (imageId != -1)
    {
      // these two kinds are drawn as a pair of images side by side
      if (imageId == 43 || imageId == 47)
      {
        this.host.images.drawImage(g, imageId + 1, (GameCanvas.screenWidth >> 1) - (this.host.images.getImageWidth(imageId) >> 1)+this.host.images.getImageWidth(imageId), (GameCanvas.screenHeight >> 1) + 6 + 0);
                this.host.images.drawImage(g, imageId, (GameCanvas.screenWidth >> 1) - (this.host.images.getImageWidth(imageId) >> 1)-this.host.images.getImageWidth(imageId), (GameCanvas.screenHeight >> 1) + 6 + 0);
            }
        else
      this.host.images.drawImage(g, imageId, (GameCanvas.screenWidth >> 1) - (this.host.images.getImageWidth(imageId) >> 1), (GameCanvas.screenHeight >> 1) + 6 + 0);
    }
    if (textId != -1)
    {
      GameCanvas.numberFont.drawItem(g, GameCanvas.screenWidth >> 1, titleY, 0, 6, textId, 0, true, GameCanvas.numberFont.lineHeight);
    }
  }

  /**
   * Clears everything below y = 73 to black and draws the text shifted by scrollOffset. A nonzero
   * result from drawItem shows image 74 and allows scrolling further; a zero result marks the end.
   * A nonzero offset shows image 73 at the top.
   */
  private void drawTitle(Graphics g, int textId)
  {
    g.setColor(6577265);
    this.host.images.drawImage(g, 78, 0, 0);

    g.setColor(0);
    g.setClip(0, 73, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int scrollHeight = GameCanvas.textFont.drawItem(g, 4, 80, 0 - scrollOffset, 14 - scrollOffset, textId, 0, false, GameCanvas.textFont.lineHeight);
    GameCanvas.gameScreen.drawButtons(g, 89, -1, -1, false, false);
    int barWidth = this.host.images.getImageWidth(74);
    if (scrollHeight != 0)
    {
      this.host.images.drawImage(g, 74, (GameCanvas.screenWidth - barWidth) >> 1, 279);
    }
    if (scrollOffset != 0)
    {
      this.host.images.drawImage(g, 73,  (GameCanvas.screenWidth - barWidth) >> 1, 74);
    }
    if ((0 - scrollOffset) == 0)
    {
      scrollAtTop = true;
      scrollAtEnd = false;
    }
    if (scrollHeight == 0)
    {
      scrollAtEnd = true;
    }
  }

  /**
   * Only play and animation states can be paused; map, text, menu and end screens ignore the call.
   * Pausing also empties the HUD slots through resetFlags.
   */
  public final void pauseGame()
  {
    if (state == 2 || state == 6 || state == 7 || state == 8 || state == 10 || state == 3)
    {
      setState(1);
      resetFlags();
      solitaire.clearPending = true;
    }
  }

  /**
   * Counts cells holding kinds 46..59 over the whole 15x11x6 board and formats the count into
   * specialText.
   */
  private static void countSpecials()
  {
    int count = 0;
    for (int x = 0; x < 15; ++x)
    {
      for (int y = 0; y < 11; ++y)
      {
        for (int z = 5; z >= 0; --z)
        {
          if (SolitaireBoard.board[x][y][z] >= 46 && SolitaireBoard.board[x][y][z] <= 59)
          {
            ++count;
          }
        }

      }
    }
    GameCanvas.numberFont.formatNumber(count, specialText, 0);
  }

  /**
   * Counts kinds 28, 29 and 30 separately and adds a pair on every second tile of the same kind.
   * Example: three 28 tiles and two 29 tiles give 1 + 1 = 2 pairs.
   */
  private static void countPairs()
  {
    byte[] counts = new byte[3];
    int pairs = 0;
    for (int x = 0; x < 15; ++x)
    {
      for (int y = 0; y < 11; ++y)
      {
        for (int z = 5; z >= 0; --z)
        {
          byte kind = SolitaireBoard.board[x][y][z];
          if (kind >= 28 && kind <= 30)
          {
            byte cnt = ++counts[kind - 28];
            if ((cnt & 1) == 0)
            {
              ++pairs;
            }
          }
        }
      }
    }
    GameCanvas.numberFont.formatNumber(pairs, dragonText, 0);
  }
}
