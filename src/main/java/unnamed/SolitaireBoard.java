/*
 * Runs one stacked-tile matching board on a 15×11×6 byte grid. Each tile is anchored at one cell
 * and covers two cells each way, so neighbours are checked at offsets of one and two.
 * startNewLevel fills a loaded layout with pairs; update then reads keys each frame and drives the
 * gameRunning state machine through selection, makeMove, undo and restore steps. paint redraws
 * only the grid rectangle that markDirty has collected since the previous frame. The grid, score,
 * level, lives, timer and move history are static and shared with listener, canvas and saver code.
 * Every makeMove pushes a four-short record that undoMove and popMove read back newest first.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SolitaireBoard {

    /**
     * Random source used only while building a layout; every call masks off the sign bit and takes
     * a remainder to get an index.
     */
    private Random rng = new Random();

    /**
     * Anchor cell of the tile the cursor is on. It can differ from cursorCellX/Y, because a tile
     * anchored one cell left or up also covers the raw cell.
     */
    public int cursorX;
    public int cursorY;
    public int cursorZ;

    /**
     * First selected tile, -1 in all three coordinates when nothing is selected; drawBoard gives
     * it the orange double frame.
     */
    public int firstSelX;
    public int firstSelY;
    public int firstSelZ;

    /**
     * Second selection; update only ever passes tiles of kind 50 or 55 to selectSecondTile, so it
     * holds one of those or -1.
     */
    public int secondSelX;
    public int secondSelY;
    public int secondSelZ;

    /**
     * Copy of the second selection taken in makeMove before the selection is cleared, so the third
     * tile's animation can start from its screen position.
     */
    public int prevSelX;
    public int prevSelY;
    public int prevSelZ;

    /**
     * First-selection cell of the last move, where update states 5 and 6 write lastTileA back.
     */
    public int restoreX;
    public int restoreY;
    public int restoreZ;

    /**
     * Cursor cell of the last move, where update state 6 writes lastTileB back.
     */
    public int restore2X;
    public int restore2Y;
    public int restore2Z;

    /**
     * Pending repaint area in grid cells as {minX, maxX, minY, maxY}; -1 in slot 0 means nothing
     * is pending. Bytes suffice because markDirty clamps to 0..14 and 0..10.
     */
    private byte[] dirtyRect;

    /**
     * While set, saveGameState and flushStats return at once and running out of time costs no
     * life.
     */
    public static boolean disabled;

    /**
     * Updates left before the cursor may step again; update sets it to 3 - cycle after a step and
     * counts it down once per call.
     */
    public static int cooldown;

    /**
     * prevKeyState holds the key bits seen on the last update. cycle counts, up to 3, the updates
     * in a row with the same non-zero keys, so a held key reaches a repeat delay of zero.
     */
    public static int prevKeyState;
    public static int cycle;

    /**
     * Set only inside undoAllMoves, so undoMove restores quietly, with no score change, selection
     * clearing or animation, and popMove skips marking the grid stale.
     */
    public boolean replaying = false;
    /**
     * The next paint turns this into a full background clear plus a full-grid redraw.
     */
    public boolean needsFullRender;
    public boolean clearPending;
    public boolean strokePending;

    private GameHost game;
    private BoardListener listener;

    /**
     * Indexed [x 0..14][y 0..10][z 0..5]. Values: 0 is empty, positive is a tile kind, 45 is a
     * layout slot still to be dealt. Negative values exist only while tryLayoutBoard is running.
     */
    public static byte[][][] board;
    // 1 idle, 2 first tile selected, 3 undo pending, 5/6 special tiles to restore
    public int gameRunning;
    /**
     * score is the banked total. scoreStash holds the points of the current level; startNewLevel
     * adds it to score, and undo subtracts from it.
     */
    public static int score;
    public static int scoreStash;
    /**
     * Number of free pairs found by the last recomputeTileCounts; availableSpecials is the number
     * of free special tiles it recorded, at most 6.
     */
    public int available;
    public int availableSpecials;
    /**
     * Always 109 + level; recomputed whenever the level starts or ends.
     */
    public int target;
    public int timeLimit;
    public static int lives;
    public static int level;
    /**
     * Seconds left on the level clock; update takes one off per elapsed second once the clock is
     * running.
     */
    public static int timeRemaining;
    /**
     * Four shorts per move: packed first position, packed second position, both kinds, points.
     * tryLayoutBoard also reuses this array as scratch, which is why historyLength is reset only
     * after laying out.
     */
    public static short[] moveHistory;
    public static int historyLength;
    /**
     * Wall-clock time of the last one-second clock tick.
     */
    private long prevTime;

    public int hintKind;
    public int matchKind;
    public int hintX;
    public int hintY;
    public int hintZ;
    public int matchX;
    public int matchY;
    public int matchZ;
    public boolean halted;

    /**
     * Pixel size of one grid cell, half a tile; layer z shifts a tile 2z pixels right and 2z
     * pixels up.
     */
    public int stepX;
    public int stepY;
    /**
     * Screen position of cell (0,0) on layer 0.
     */
    public int originX;
    public int originY;
    /**
     * Set by enterSpecialLevel: the level it left and the short time mode it switched off.
     */
    public int savedLevel;
    public boolean changingLevel;
    public boolean wasShortTimeMode;

    /**
     * Counters indexed by kind, used two ways: tiles still to deal per kind during layout, and
     * free tiles per folded kind in recomputeTileCounts.
     */
    private byte[] tileCounts;
    /**
     * Indexed by kind - 46, one slot for each kind 46..59.
     */
    private byte[] specialCounts;
    /**
     * Up to six free special tiles, stored only at even indexes 0, 2, …, 10.
     */
    private byte[] specialXs;
    private byte[] specialYs;
    private byte[] specialZs;
    private byte[] specialKinds;
    private byte specialCount;
    /**
     * Number of recorded hint pairs, at most 6; pair i uses slots 2i and 2i + 1 of the pair
     * arrays.
     */
    byte pairCount;
    private byte[] pairXs;
    private byte[] pairYs;
    private byte[] pairZs;
    private byte[] pairKinds;
    /**
     * Index of the next pair or special that showHint will show; it wraps to 0.
     */
    private int pairCursor;
    private int specialCursor;
    /**
     * Position of the latest free tile seen for each folded kind; it becomes the partner when that
     * kind's count turns even.
     */
    private byte[] lastXs;
    private byte[] lastYs;
    private byte[] lastZs;
    /**
     * Raw grid cell under the cursor before it is snapped to a tile anchor.
     */
    private int cursorCellX;
    private int cursorCellY;
    private int cursorCellZ;

    /**
     * Work area in pixels; drawBoard widens its clip to these bounds when a redraw touches a grid
     * edge.
     */
    private int workX;
    private int workY;
    private int workW;
    private int workH;

    /**
     * Kinds removed by the latest move. A next move whose kind matches lastTileA earns 25 extra;
     * states 5 and 6 write these kinds back onto the grid.
     */
    public static byte lastTileA;
    public static byte lastTileB;

    /**
     * Set by makeMove and popMove; the next update saves the game and clears it.
     */
    private boolean boardStale;
    /**
     * Set by the first fire press of a level; until then the clock does not start.
     */
    private boolean levelStarted;
    // Nothing sets it; BoardListener copies it into boardReady each frame.
    public boolean levelLoaded;
    // Set by the menus when a level is picked or its intro is due.
    public static int introDelay;
    public static int introTimer;
    public static boolean levelChosen;

    /**
     * Builds an empty grid and resets the host and score; startNewLevel loads the layout later.
     * stepX = (width of image 1 − 2) / 2. The board, 16 steps wide and 12 high plus 12 pixels, is
     * centred in the work area, with 10 extra pixels on top. Example: a 26-pixel image gives stepX
     * 12, a 204-pixel board, and originX 18 in a 240-wide area at x 0.
     */
    public SolitaireBoard(GameHost game, BoardListener listener, int workX, int workY, int workW, int workH) {
        this.game = game;
        this.listener = listener;
        dirtyRect = new byte[4];
        dirtyRect[0] = -1;
        tileCounts = new byte[43];
        specialCounts = new byte[14];
        lastXs = new byte[43];
        lastYs = new byte[43];
        lastZs = new byte[43];
        specialKinds = new byte[12];
        specialXs = new byte[12];
        specialYs = new byte[12];
        specialZs = new byte[12];
        pairKinds = new byte[12];
        pairXs = new byte[12];
        pairYs = new byte[12];
        pairZs = new byte[12];
        // 1152 shorts hold 288 four-short move records.
        moveHistory = new short[1152];
        historyLength = 0;
        firstSelZ = -1;
        firstSelY = -1;
        firstSelX = -1;
        secondSelZ = -1;
        secondSelY = -1;
        secondSelX = -1;
        board = new byte[15][11][6];
        this.game.reset();
        score = 0;
        scoreStash = 0;
        gameRunning = 1;
        halted = false;
        stepX = (game.images.getImageWidth(1) - 2) >> 1;
        stepY = (game.images.getImageHeight(1) - 2) >> 1;
        int roomX = stepX * 16 + 12;
        int roomY = stepY * 12 + 12;
        originX = workX + ((workW - roomX) >> 1);
        originY = workY + 10 + ((workH - roomY) >> 1);
        this.workX = workX;
        this.workY = workY;
        this.workW = workW;
        this.workH = workH;
        level = 1;
        // Gives 110 on level 1.
        target = 109 + level;
        timeLimit = 420;
        lives = 5;
        levelStarted = false;
        disabled = false;
        boardStale = true;
    }


    /**
     * Paints in passes controlled by flags: an optional background clear, an optional full-grid
     * redraw, the collected dirty rectangle, then the cursor image on top. Each pass clears its
     * own flag, so a later call draws only what was marked since.
     */
    public final void paint(Graphics g) {
        if (needsFullRender) {
            needsFullRender = false;
            clearPending = true;
            strokePending = true;
        }

        // Fills the whole screen and redraws the centred image 77 that drawBoard also paints
        // behind every region.
        if (clearPending) {
            g.setColor(0x5c5682);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imgX = (GameCanvas.screenWidth - game.images.getImageWidth(77)) >> 1;
            int imgY = (GameCanvas.screenHeight - game.images.getImageHeight(77)) >> 1;
            game.images.drawImageClipped(g, 77, imgX, imgY);
        }

        if (strokePending) {
            strokePending = false;
            redrawHighlights = true;
            // A full redraw also forces the cursor to be drawn again afterwards.
            drawBoard(g, 0, 14, 0, 10);
        }

        if (dirtyRect[0] != -1) {
            // The dirty rectangle is drawn only when no clear happened this frame; it is discarded
            // either way. When needsFullRender caused the clear, the full redraw above already
            // covered it.
            if (!clearPending) {
                drawBoard(g, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
            }
            dirtyRect[0] = -1;
        }

        if (redrawHighlights) {
            redrawHighlights = false;
            // Drawn last so the cursor image stays above the tiles just redrawn.
            drawCursor(g);
        }

        clearPending = false;
    }

    /**
     * Set by markDirty and full redraws; paint clears it once the cursor image has been drawn.
     */
    public boolean redrawHighlights;

    /**
     * Places cursor image 63. When the tile at the cursor anchor is uncovered, the image goes one
     * cell into that tile, shifted by its layer. Otherwise it goes 4 pixels into the raw cursor
     * cell.
     */
    private void drawCursor(Graphics g) {
        if (!game.ready) {
            return;
        }

        int cx = 0;
        int cy = 0;
        if (!isCovered(cursorX, cursorY, cursorZ)) {
            cx = originX + (cursorX + 1) * stepX + (cursorZ << 1);
        } else {
            cx = originX + cursorCellX * stepX + (cursorCellZ << 1) + 4;
        }

        if (isCovered(cursorX, cursorY, cursorZ)) {
            cy = originY + cursorCellY * stepY - (cursorCellZ << 1) + 4;
        } else {
            if (board[cursorX][cursorY][cursorZ] == 0) {

                cy = originY + cursorCellY * stepY - (cursorCellZ << 1) + 4;
            } else {

                cy = originY + (cursorY + 1) * stepY - (cursorZ << 1);
            }
        }
        game.images.drawImage(g, 63, cx, cy);
    }


    /**
     * Decides whether kind i may be matched with kind k, testing the rules in order and ending
     * with "same kind, outside 46..59". Examples: (36, 38) true, (43, 44) true, (49, 46) true but
     * (46, 49) false, (48, 9) false, (47, 9) true, (50, 50) false.
     */
    private static boolean canPair(int i, int k) {
        if (i >= 35 && i <= 38 && k >= 35 && k <= 38) {
            return true;
        }
        if (i >= 39 && i <= 42 && k >= 39 && k <= 42) {
            return true;
        }
        if ((i == 43 || i == 44) && (k == 43 || k == 44)) {
            return true;
        }
        if (i == 49 && k == 46) {
            return true;
        }
        // Kind 59 pairs with any positive kind outside 46..59 except 43 and 44; the tests on i are
        // always true here, since i is 59.
        if (i == 59 && ((k < 46 || k > 59) && i != 43 && i != 44 && k != 43 && k != 44 && k > 0 && i > 0)) {
            return true;
        }
        // Kind 51 follows the same rule without the k > 0 test.
        if (i == 51 && ((k < 46 || k > 59) && i != 43 && i != 44 && k != 43 && k != 44)) {
            return true;
        }
        // Kinds 48, 47 and 58 refuse 28..42, 46..59 and 43/44. Kind 48 also refuses 9, 18 and 27,
        // and kind 47 refuses 1, 10 and 19.
        if (i == 48 && ((k < 39 || k > 42) && (k < 46 || k > 59) && (k < 31 || k > 34) && (k < 35 || k > 38) && (k < 28 || k > 30) && k != 9 && k != 18 && k != 27 && i != 43 && i != 44 && k != 43 && k != 44)) {
            return true;
        }
        if (i == 47 && ((k < 39 || k > 42) && (k < 46 || k > 59) && (k < 31 || k > 34) && (k < 35 || k > 38) && (k < 28 || k > 30) && k != 1 && k != 10 && k != 19 && i != 43 && i != 44 && k != 43 && k != 44)) {
            return true;
        }
        if (i == 58 && ((k < 39 || k > 42) && (k < 46 || k > 59) && (k < 31 || k > 34) && (k < 35 || k > 38) && (k < 28 || k > 30) && i != 43 && i != 44 && k != 43 && k != 44)) {
            return true;
        }
        return i == k && (i < 46 || i > 59) ? true : false;
    }

    /**
     * Puts the raw cell at (7,7), then picks the layer and snaps to a tile anchor.
     */
    private void resetCursor() {
        cursorX = 7;
        cursorCellX = 7;
        cursorY = 7;
        cursorCellY = 7;
        adjustCursorZ();
        fixCursorXY();
    }

    /**
     * Searches layers from the cursor's height upward for a tile whose two-cell footprint contains
     * the cursor point. The last hit wins, so the highest such tile is chosen. Only probeOnly == 0
     * moves the cursor.
     */
    private boolean findTileUnderCursor(int probeOnly) {
        int y = 0;
        int x = 0;
        int z = 0;
        boolean result = false;
        // The loop names are swapped: y runs over the first grid index (15 columns) and x over the
        // second (11 rows).
        for (z = cursorZ; z < 6; z++) {
            for (y = 0; y < 15; y++) {
                for (x = 0; x < 11; x++) {
                    if (board[y][x][z] > 0) {
                        // The probe point is 8 pixels right and 4 down from the raw cell at the
                        // cursor layer. A tile matches when the point lies inside its square,
                        // which is two steps wide and two high.
                        int tx = originX + cursorCellX * stepX + (cursorCellZ << 1) + 8;
                        int ty = originY + cursorCellY * stepY - (cursorCellZ << 1) + 4;
                        int ox = originX + y * stepX + (z << 1);
                        int oy = originY + x * stepY - (z << 1);
                        if (ox <= tx && ox + stepX * 2 >= tx && oy <= ty && oy + stepY * 2 >= ty) {
                            if (probeOnly == 0) {
                                cursorX = y;
                                cursorY = x;
                                cursorZ = z;
                            }
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Handles one direction key: bits 1, 2, 4 and 8 move the raw cell up, down, left and right,
     * wrapping at the grid edges. It keeps stepping until the snapped tile anchor differs from
     * where it started. Both the old area and the new one are marked dirty, so the old frame is
     * erased and the new one drawn.
     */
    private void moveCursor() {

        markDirty(cursorCellX - 1, cursorCellX + 1, cursorCellY - 1, cursorCellY + 1);

        markDirty(cursorX, cursorX + 1, cursorY, cursorY + 1);
        int savedX = cursorX;
        int savedY = cursorY;
        int savedZ = cursorZ;

        if (KeyInput.testPressed(1) != 0) {
            // Empty cells are crossed one by one. Each pass re-picks the layer and anchor, then
            // lets findTileUnderCursor prefer a higher tile whose drawn square covers the probe
            // point.
            while ((cursorX == savedX) && (cursorY == savedY) && (cursorZ == savedZ)) {
                cursorCellY--;
                if (cursorCellY < 0) {
                    cursorCellY = 10;
                }
                adjustCursorZ();

                fixCursorXY();

                findTileUnderCursor(0);
            }
        }
        if (KeyInput.testPressed(2) != 0) {

            while ((cursorX == savedX) && (cursorY == savedY) && (cursorZ == savedZ)) {
                cursorCellY++;
                if (cursorCellY > 10) {
                    cursorCellY = 0;
                }

                adjustCursorZ();

                fixCursorXY();

                findTileUnderCursor(0);
            }
        }
        if (KeyInput.testPressed(4) != 0) {

            while ((cursorX == savedX) && (cursorY == savedY) && (cursorZ == savedZ)) {
                cursorCellX--;
                if (cursorCellX < 0) {
                    cursorCellX = 14;
                }

                adjustCursorZ();

                fixCursorXY();
                findTileUnderCursor(0);
            }
        }
        if (KeyInput.testPressed(8) != 0) {

            while ((cursorX == savedX) && (cursorY == savedY) && (cursorZ == savedZ)) {
                cursorCellX++;
                if (cursorCellX > 14) {
                    cursorCellX = 0;
                }

                adjustCursorZ();

                fixCursorXY();

                findTileUnderCursor(0);
            }
        }

        // The new area reaches two cells right of the raw cell, one more than the old area.
        markDirty(cursorCellX - 1, cursorCellX + 2, cursorCellY - 1, cursorCellY + 1);
        markDirty(cursorX, cursorX + 1, cursorY, cursorY + 1);
    }

    /**
     * Snaps the cursor anchor on its current layer. If the raw cell is empty there, a tile
     * anchored left, above or up-left of it spans the cell and is taken, tried in that order.
     * Otherwise the anchor is the raw cell. Example: cell (5,3) empty on layer 1 with a tile at
     * (4,3,1) gives anchor (4,3).
     */
    private void fixCursorXY() {
        boolean foundNeighbour = false;
        if (board[cursorCellX][cursorCellY][cursorZ] == 0) {
            if ((cursorCellX - 1 >= 0) &&
                    (board[cursorCellX - 1][cursorCellY][cursorZ] > 0)) {
                cursorX = cursorCellX - 1;
                cursorY = cursorCellY;
                foundNeighbour = true;
            }
            if ((cursorCellY - 1 >= 0) && (!foundNeighbour) &&
                    (board[cursorCellX][cursorCellY - 1][cursorZ] > 0)) {
                cursorX = cursorCellX;
                cursorY = cursorCellY - 1;
                foundNeighbour = true;
            }
            if (((cursorCellY - 1 >= 0) && (cursorCellX - 1 >= 0)) &&
                    (!foundNeighbour) &&
                    (board[cursorCellX - 1][cursorCellY - 1][cursorZ] > 0)) {
                cursorX = cursorCellX - 1;
                cursorY = cursorCellY - 1;
                foundNeighbour = true;
            }
            if (!foundNeighbour) {

                cursorX = cursorCellX;
                cursorY = cursorCellY;
            }
        } else {

            cursorX = cursorCellX;
            cursorY = cursorCellY;
        }
    }

    /**
     * Sets the cursor layer to the highest occupied layer among the raw cell and the cells left,
     * above and up-left of it, whose tiles reach over it. Example: cell empty at every layer, left
     * top at 2, up-left top at 3 → layer 3. An all-empty neighbourhood leaves layer 0.
     */
    private void adjustCursorZ() {
        cursorZ = 5;
        cursorCellZ = 5;
        for (int i = 5; i >= 0; i--) {
            cursorZ = i;
            cursorCellZ = i;
            if (board[cursorCellX][cursorCellY][cursorZ] > 0) {
                break;
            }
        }

        for (int i = 5; i >= 0; i--) {
            if ((cursorCellX - 1 >= 0) &&
                    (board[cursorCellX - 1][cursorCellY][i] > 0)) {
                if (i > cursorZ) {
                    cursorZ = i;
                    cursorCellZ = i;
                }
                break;
            }
        }

        for (int i = 5; i >= 0; i--) {
            if ((cursorCellY - 1 >= 0) &&
                    (board[cursorCellX][cursorCellY - 1][i] > 0)) {
                if (i > cursorZ) {
                    cursorZ = i;
                    cursorCellZ = i;
                }
                break;
            }
        }

        for (int i = 5; i >= 0; i--) {
            if ((cursorCellY - 1 >= 0) &&
                    (cursorCellX - 1 >= 0) &&
                    (board[cursorCellX - 1][cursorCellY - 1][i] > 0)) {
                if (i > cursorZ) {
                    cursorZ = i;
                    cursorCellZ = i;
                }
                break;
            }
        }
    }

    /**
     * A tile is free when it exists, nothing above overlaps it, and one long side is open. Columns
     * 0, 1, 13 and 14 are open by position, which also keeps the x ± 2 lookups inside the array.
     * Otherwise column x + 2 or x − 2 must hold no tile in rows y − 1..y + 1 on the same layer.
     */
    private boolean isTileFree(int x, int y, int z) {
        if (board[x][y][z] == 0) {
            return false;
        }
        if (isCovered(x, y, z)) {
            return false;
        }
        if ((x == 14) || (x == 13)) {
            return true;
        }
        if ((x == 0) || (x == 1)) {
            return true;
        }
        // Tests use <= 0, so tiles that tryLayoutBoard has negated count as already gone.
        if ((board[x + 2][y][z] <= 0) && (y == 10 || board[x + 2][y + 1][z] <= 0) && (y == 0 || board[x + 2][y - 1][z] <= 0)) {
            return true;
        }
        if ((board[x - 2][y][z] <= 0) && (y == 10 || board[x - 2][y + 1][z] <= 0) && (y == 0 || board[x - 2][y - 1][z] <= 0)) {
            return true;
        }
        return false;
    }

    /**
     * An empty cell counts as covered, so callers use !isCovered to mean "present and uncovered".
     * Layer 5 is never covered. Otherwise any positive value in the 3×3 cells around it one layer
     * up covers it, since a tile anchored one cell away overlaps its two-by-two square. Negative
     * values never cover.
     */
    private static boolean isCovered(int x, int y, int z) {
        if (board[x][y][z] == 0) {
            return true;
        }
        if (z >= 5) {
            return false;
        }
        if (board[x][y][z + 1] > 0) {
            return true;
        }

        if (y > 0) {
            if (board[x][y - 1][z + 1] > 0) {
                return true;
            }
        }
        if (y < 10) {
            if (board[x][y + 1][z + 1] > 0) {
                return true;
            }
        }
        if (x > 0) {
            if (board[x - 1][y][z + 1] > 0) {
                return true;
            }

            if (y > 0) {
                if (board[x - 1][y - 1][z + 1] > 0) {
                    return true;
                }
            }
            if (y < 10) {
                if (board[x - 1][y + 1][z + 1] > 0) {
                    return true;
                }
            }
        }
        if (x < 14) {
            if (board[x + 1][y][z + 1] > 0) {
                return true;
            }

            if (y > 0) {
                if (board[x + 1][y - 1][z + 1] > 0) {
                    return true;
                }
            }
            if (y < 10) {
                if (board[x + 1][y + 1][z + 1] > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clamps a cell rectangle to the grid and merges it into the pending rectangle, growing the
     * existing bounds. Every call also asks for the cursor to be redrawn.
     */
    private void markDirty(int minX, int maxX, int minY, int maxY) {
        redrawHighlights = true;
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX > 14) {
            maxX = 14;
        }
        if (maxY > 10) {
            maxY = 10;
        }
        if (dirtyRect[0] != -1) {
            if (dirtyRect[0] > minX) {
                dirtyRect[0] = (byte) minX;
            }
            if (dirtyRect[1] < maxX) {
                dirtyRect[1] = (byte) maxX;
            }
            if (dirtyRect[2] > minY) {
                dirtyRect[2] = (byte) minY;
            }
            if (dirtyRect[3] < maxY) {
                dirtyRect[3] = (byte) maxY;
            }
        } else {
            dirtyRect[0] = (byte) minX;
            dirtyRect[1] = (byte) maxX;
            dirtyRect[2] = (byte) minY;
            dirtyRect[3] = (byte) maxY;
        }
    }

    /**
     * Repaints grid cells minX..maxX × minY..maxY. It clips to them, redraws the background there,
     * and repaints tiles from a region widened by four cells each way, so overlapping neighbours
     * come back. Layers go bottom to top. Within a layer, diagonals start at the highest column
     * and step one column right and one row down, so tiles further left or lower are drawn later,
     * on top.
     */
    public final void drawBoard(Graphics g, int minX, int maxX, int minY, int maxY) {
        if (!game.ready) {
            return;
        }

        // lowWall/highWall bound the scanned columns and borderWall/borderWall2 the scanned rows.
        int lowWall = minX - 4;
        int highWall = maxX + 4;
        int borderWall = minY - 4;
        int borderWall2 = maxY + 4;

        if (lowWall < 0) {
            lowWall = 0;
        }
        if (borderWall < 0) {
            borderWall = 0;
        }
        if (highWall > 14) {
            highWall = 14;
        }
        if (borderWall2 > 10) {
            borderWall2 = 10;
        }

        int startX = originX + minX * stepX;
        int startY = originY + (minY * stepY) - 10;
        // Example: minX 3, maxX 5, stepX 12 gives a clip 12 × 5 + 10 = 70 pixels wide, covering
        // the second cell of the last tile plus slack.
        int totalWidth = stepX * (maxX - minX + 3) + 10;
        int totalHeight = stepY * (maxY - minY + 2) + 12;

        // At any grid edge the clip stretches to the work area, so the margin is repainted too.
        if (minX == 0) {
            startX = workX;
            totalWidth += originX - workX;
        }

        if (minY == 0) {
            startY = workY;
            totalHeight += originY - workY;
        }

        if (maxX == 14) {
            totalWidth = workX + workW - startX;
        }

        if (maxY == 10) {
            totalHeight = workY + workH - startY;
        }

        g.setClip(startX, startY, totalWidth, totalHeight);

        int imgX = (GameCanvas.screenWidth - game.images.getImageWidth(77)) >> 1;
        int imgY = (GameCanvas.screenHeight - game.images.getImageHeight(77)) >> 1;
        game.images.drawImageClipped(g, 77, imgX, imgY);

        // Count of diagonals crossing the widened box, columns + rows − 1; the full grid gives 15
        // + 11 − 1 = 25.
        int drawPrio = 1 + (highWall - lowWall) + (borderWall2 - borderWall);
        for (int pz = 0; pz < 6; pz++) {
            for (int px = 0; px <= drawPrio; px++) {
                int y = highWall - px;
                int x = borderWall;
                // A diagonal that would start left of the box is slid down along itself until it
                // enters the box.
                if (y < lowWall) {
                    x += lowWall - y;
                    y = lowWall;
                }
                int ox = originX + (y * stepX) + (pz << 1);
                int oy = originY + (x * stepY) - (pz << 1);
                while ((y <= highWall) && (x <= borderWall2)) {
                    int tile = board[y][x][pz];
                    if (tile > 0) {
                        // hl means a tile sits two columns left, hr a tile two rows down, ht a
                        // tile on the layer above, each also set by a pair of tiles on the two
                        // neighbouring rows or columns. A tile is skipped when all three hold, or
                        // when the four diagonal cells one layer up are all occupied.
                        boolean hl = false;
                        boolean hr = false;
                        boolean ht = false;
                        if (y >= 2) {
                            if (board[y - 2][x][pz] != 0) {
                                hl = true;
                            }
                            if ((x >= 1) && (x < 10) && (board[y - 2][x - 1][pz] != 0) && (board[y - 2][x + 1][pz] != 0)) {
                                hl = true;
                            }
                        }
                        if (x < 9) {
                            if (board[y][x + 2][pz] != 0) {
                                hr = true;
                            }
                            if ((y >= 1) && (y < 14) && (board[y - 1][x + 2][pz] != 0) && (board[y + 1][x + 2][pz] != 0)) {
                                hr = true;
                            }
                        }
                        if (pz < 5) {
                            if (board[y][x][pz + 1] != 0) {
                                ht = true;
                            }
                            if ((y >= 1) && (y < 14) && (board[y - 1][x][pz + 1] != 0) && (board[y + 1][x][pz + 1] != 0)) {
                                ht = true;
                            }
                            if ((x >= 1) && (x < 10) && (board[y][x - 1][pz + 1] != 0) && (board[y][x + 1][pz + 1] != 0)) {
                                ht = true;
                            }
                        }

                        if ((hl != true) || (hr != true) || (ht != true)) {

                            if ((y >= 1) && (y < 14) && (x >= 1) && (x < 10) && (pz < 5) && (board[y - 1][x - 1][pz + 1] != 0) && (board[y - 1][x + 1][pz + 1] != 0) && (board[y + 1][x - 1][pz + 1] != 0) && (board[y + 1][x + 1][pz + 1] != 0)) {
                            } else {

                                // Kind 45 slots get no image, but can still get selection frames
                                // below.
                                if (board[y][x][pz] != 45) {
                                    g.setClip(startX, startY, totalWidth, totalHeight);
                                    game.images.drawImageClipped(g, board[y][x][pz], ox, oy);
                                }
                                // Frames are drawn right after their tile, so later tiles overlap
                                // them like the tiles themselves.
                                if ((y == firstSelX) && (x == firstSelY) && (pz == firstSelZ)) {
                                    g.setClip(startX, startY, totalWidth, totalHeight);
                                    drawSelection(g, ox, oy, 1);
                                } else if ((y == secondSelX) && (x == secondSelY) && (pz == secondSelZ)) {
                                    g.setClip(startX, startY, totalWidth, totalHeight);
                                    drawSelection(g, ox, oy, 0);
                                } else if ((y == cursorX) && (x == cursorY) && (pz == cursorZ) &&
                                        ((isTileFree(y, x, pz)) ||
                                                ((secondSelX != -1) && !isCovered(y, x, pz) &&
                                                        ((board[secondSelX][secondSelY][secondSelZ] == 55) || (board[secondSelX][secondSelY][secondSelZ] == 50)))) &&
                                        (board[cursorX][cursorY][cursorZ] != 43) && (board[cursorX][cursorY][cursorZ] != 44)) {
                                    // Green frame when the cursor tile is free, or is uncovered
                                    // while a 50 or 55 is the second selection; never on 43 or 44.
                                    drawSelection(g, ox, oy, 2);
                                } else if ((firstSelX != -1) && (board[firstSelX][firstSelY][firstSelZ] == 49) &&
                                        (y == cursorX) && (x == cursorY) && (pz == cursorZ) &&
                                        (board[y][x][pz] == 46)) {
                                    drawSelection(g, ox, oy, 2);
                                } else if ((y == cursorX) && (x == cursorY) && (pz == cursorZ) &&
                                        (secondSelX != -1) && board[secondSelX][secondSelY][secondSelZ] == 55 &&
                                        (board[cursorX][cursorY][cursorZ] != 43) && (board[cursorX][cursorY][cursorZ] != 44)) {
                                    drawSelection(g, ox, oy, 2);
                                } else if ((y == cursorX) && (x == cursorY) && (pz == cursorZ) &&
                                        (firstSelX != -1) && (board[firstSelX][firstSelY][firstSelZ] == 59) &&
                                        (board[cursorX][cursorY][cursorZ] != 43) && (board[cursorX][cursorY][cursorZ] != 44)) {
                                    drawSelection(g, ox, oy, 2);
                                } else if ((y == cursorX) && (x == cursorY) && (pz == cursorZ) &&
                                        (firstSelX != -1) &&
                                        ((board[firstSelX][firstSelY][firstSelZ] == 48) || (board[firstSelX][firstSelY][firstSelZ] == 47) ||
                                                (board[firstSelX][firstSelY][firstSelZ] == 58)) &&
                                        !isCovered(cursorX, cursorY, cursorZ)) {
                                    drawSelection(g, ox, oy, 2);
                                } else if ((y == cursorX) && (x == cursorY) && (pz == cursorZ) &&
                                        (!isTileFree(y, x, pz))) {
                                    // Blue frame when the cursor sits on a tile that is not free
                                    // and no green case applied.
                                    drawSelection(g, ox, oy, 3);
                                }
                            }
                        }
                    }

                    y++;
                    x++;
                    ox += stepX;
                    oy += stepY;
                }
            }
        }
    }

    /**
     * selType 1 draws the orange frame and 0 the darker orange frame, both double, and only while
     * that selection exists. 2 draws a single green frame and 3 a single blue one, each inset 2
     * pixels from the tile edge.
     */
    private void drawSelection(Graphics g, int ox, int oy, int selType) {
        if ((firstSelX != -1) && (selType == 1)) {
            g.setColor(0xff7f00);
            g.drawRect(ox + 2, oy, (stepX << 1) - 1, (stepY << 1) - 1);
            g.drawRect(ox + 3, oy + 1, (stepX << 1) - 3, (stepY << 1) - 3);
        } else if ((secondSelX != -1) && (selType == 0)) {
            g.setColor(0xff5400);
            g.drawRect(ox + 2, oy, (stepX << 1) - 1, (stepY << 1) - 1);
            g.drawRect(ox + 3, oy + 1, (stepX << 1) - 3, (stepY << 1) - 3);
        } else if (selType == 2) {
            g.setColor(0x00ff00);
            g.drawRect(ox + 2, oy, (stepX << 1) - 1, (stepY << 1) - 1);
        } else if (selType == 3) {
            g.setColor(0x0036ff);
            g.drawRect(ox + 2, oy, (stepX << 1) - 1, (stepY << 1) - 1);
        }
    }

    /**
     * Re-picks the cursor layer and anchor after the grid under the cursor has changed.
     */
    private void refreshCursor() {
        adjustCursorZ();

        fixCursorXY();
    }

    /**
     * Sets up the current level: lays out tiles, banks the stash, clears history and previous-move
     * kinds, restarts the clock, re-centres the cursor, recounts hints and saves. The clock stays
     * still until the first fire press, because levelStarted is cleared.
     */
    public final void startNewLevel() {
        gameRunning = 1;
        firstSelZ = -1;
        firstSelY = -1;
        firstSelX = -1;
        secondSelZ = -1;
        secondSelY = -1;
        secondSelX = -1;
        needsFullRender = true;
        // loadLayout runs again before every attempt, so each try starts from a fresh set of 45
        // slots.
        do {
            game.loadLayout(level);
        } while (!tryLayoutBoard());
        // The time limit is shorter while short time mode is set.
        timeLimit = !GameCanvas.isShortTimeMode() ? 420 : 300;
        target = 109 + level;
        // The level's points move into score; the display is then set to the stash, now 0.
        score += scoreStash;
        scoreStash = 0;
        BoardListener.setPoints(scoreStash);
        // Must come after the layout, because tryLayoutBoard used moveHistory as scratch space.
        historyLength = 0;
        lastTileA = 0;
        lastTileB = 0;
        levelStarted = false;
        GameCanvas.setSkipLevelRequested(false);
        gameRunning = 1;
        timeRemaining = timeLimit;
        resetCursor();
        BoardListener.resetFlags();
        recomputeTileCounts();
        saveGameState();
        flushStats();
        listener.outOfTime = false;
    }

    /**
     * Runs once per frame: saves after changes, handles clear and skip requests, runs the
     * gameRunning state, ticks the clock, updates key repeat and handles time running out.
     */
    public final void update() {
        // makeMove and popMove only mark the grid stale; the save happens here on the next frame.
        if (boardStale) {
            saveGameState();
            boardStale = false;
        }
        if (GameCanvas.isClearLevelRequested()) {
            listener.setState(3);
            GameCanvas.setClearLevelRequested(false);
        }

        if (GameCanvas.isSkipLevelRequested()) {
            level++;

            // Level is capped at 30; reaching the cap sets the all-done flag and listener state
            // 12, and level 30 is still started.
            if (level > 30) {
                level = 30;
                BoardListener.allLevelsDone = true;
                listener.setState(12);
            }
            GameCanvas.setSkipLevelRequested(false);

            startNewLevel();
        }

        switch (gameRunning) {
            case 1:
            case 4:
                // States 1 and 4, no first selection. A free 50 or 55 becomes the second
                // selection, and any other free tile the first.
                if (KeyInput.testHeld(16) != 0) {
                    if (!levelStarted) {
                        levelStarted = true;
                    }
                    if (isTileFree(cursorX, cursorY, cursorZ)) {
                        if ((board[cursorX][cursorY][cursorZ] == 50) ||
                                (board[cursorX][cursorY][cursorZ] == 55)) {
                            selectSecondTile(cursorX, cursorY, cursorZ);
                        } else {
                            selectFirstTile(cursorX, cursorY, cursorZ);
                        }
                    } else if (isTileFree(cursorX, cursorY, cursorZ)) {
                        selectFirstTile(cursorX, cursorY, cursorZ);
                    } else if ((secondSelX != -1) &&
                            ((board[secondSelX][secondSelY][secondSelZ] == 50) ||
                                    (board[secondSelX][secondSelY][secondSelZ] == 55)) &&
                            !isCovered(cursorX, cursorY, cursorZ) && (board[cursorX][cursorY][cursorZ] > 0)) {
                        selectFirstTile(cursorX, cursorY, cursorZ);
                    } else if ((secondSelX != -1) &&
                            (board[secondSelX][secondSelY][secondSelZ] == 55)) {
                        selectFirstTile(cursorX, cursorY, cursorZ);
                    }
                }
                if ((KeyInput.testPressed(15) != 0) && (cooldown == 0)) {
                    moveCursor();
                    // Example: the first step sets cooldown 3. After three held updates cycle is
                    // 3, so the delay drops to 0 and the cursor steps every update.
                    cooldown = 3 - cycle;
                }
                // In this state a hint is only given while the listener is in state 2.
                if ((KeyInput.testHeld(32) != 0) && listener.state == 2) {

                    showHint();
                }
                if (KeyInput.testHeld(262144) != 0) {
                    undoMove();
                }
                if (KeyInput.testHeld(64) != 0) {
                    enterSpecialLevel();
                }
                break;
            case 2:
                // State 2, first tile selected. A fire press either completes a move with the
                // cursor tile or changes a selection.
                if (KeyInput.testHeld(16) != 0) {
                    // A 43 or 44 under the cursor is ignored while a 50 or 55 is the second
                    // selection. The return also skips the clock tick and key-repeat bookkeeping
                    // for this frame.
                    if ((secondSelX != -1) &&
                            ((board[cursorX][cursorY][cursorZ] == 43) ||
                                    (board[cursorX][cursorY][cursorZ] == 44)) &&
                            ((board[secondSelX][secondSelY][secondSelZ] == 50) ||
                                    (board[secondSelX][secondSelY][secondSelZ] == 55))) {
                        return;
                    }
                    if (isTileFree(cursorX, cursorY, cursorZ)) {
                        if ((cursorX == firstSelX) && (cursorY == firstSelY) &&
                                (cursorZ == firstSelZ)) {
                            selectFirstTile(cursorX, cursorY, cursorZ);

                        } else if ((cursorX == secondSelX) && (cursorY == secondSelY) &&
                                (cursorZ == secondSelZ)) {
                            selectSecondTile(cursorX, cursorY, cursorZ);
                            // The first selection is cleared before it is selected again, so it
                            // stays selected instead of toggling off.
                            int firstX = firstSelX;
                            firstSelX = -1;
                            selectFirstTile(firstX, firstSelY, firstSelZ);

                        } else if (canPair(board[firstSelX][firstSelY][firstSelZ], board[cursorX][cursorY][cursorZ])) {
                            makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                        } else if ((board[cursorX][cursorY][cursorZ] == 50) ||
                                (board[cursorX][cursorY][cursorZ] == 55)) {
                            selectSecondTile(cursorX, cursorY, cursorZ);
                            if (firstSelX != -1) {
                                int firstX = firstSelX;
                                firstSelX = -1;
                                selectFirstTile(firstX, firstSelY, firstSelZ);
                            }
                        } else if ((secondSelX != -1) &&
                                (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59)) {
                            makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                        } else {
                            selectFirstTile(cursorX, cursorY, cursorZ);
                        }
                    } else if ((secondSelX != -1) &&
                            (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59) &&
                            ((board[secondSelX][secondSelY][secondSelZ] == 50) ||
                                    (board[secondSelX][secondSelY][secondSelZ] == 55)) &&
                            !isCovered(cursorX, cursorY, cursorZ) && (board[cursorX][cursorY][cursorZ] > 0)) {
                        makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                    } else if ((secondSelX != -1) &&
                            (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59) &&
                            (board[secondSelX][secondSelY][secondSelZ] == 55) &&
                            ((firstSelX != cursorX) ||
                                    (firstSelY != cursorY) ||
                                    (firstSelZ != cursorZ)) &&
                            (board[cursorX][cursorY][cursorZ] > 0)) {
                        makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                    } else if (!isCovered(cursorX, cursorY, cursorZ) && canPair(board[firstSelX][firstSelY][firstSelZ], board[cursorX][cursorY][cursorZ]) &&
                            board[firstSelX][firstSelY][firstSelZ] >= 46 && board[firstSelX][firstSelY][firstSelZ] <= 59) {
                        if (board[firstSelX][firstSelY][firstSelZ] == 51) {
                            if (isTileFree(cursorX, cursorY, cursorZ)) {
                                makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                            }
                        } else {
                            makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                        }
                    } else if ((board[firstSelX][firstSelY][firstSelZ] == 59) &&
                            (board[cursorX][cursorY][cursorZ] < 46 || board[cursorX][cursorY][cursorZ] > 59) &&
                            (board[cursorX][cursorY][cursorZ] != 43) &&
                            (board[cursorX][cursorY][cursorZ] != 44) &&
                            board[cursorX][cursorY][cursorZ] > 0) {
                        makeMove(cursorX, cursorY, cursorZ, firstSelX, firstSelY, firstSelZ, secondSelX, secondSelY, secondSelZ);
                    }
                }

                if ((KeyInput.testPressed(15) != 0) && (cooldown == 0)) {
                    moveCursor();
                    cooldown = 3 - cycle;
                }

                if (KeyInput.testHeld(262144) != 0) {
                    undoMove();
                }

                if (KeyInput.testHeld(32) != 0) {
                    showHint();
                }

                if (KeyInput.testHeld(64) != 0) {
                    enterSpecialLevel();
                }
                break;
            // State 3 follows undoMove: pops the record, restores both tiles and recounts. If the
            // restored tiles now cover the cursor tile, the cursor is re-snapped.
            case 3:
                popMove();
                gameRunning = 1;
                recomputeTileCounts();
                if (isCovered(cursorX, cursorY, cursorZ)) {
                    markDirty(cursorX, cursorX + 1, cursorY, cursorY + 1);
                    refreshCursor();
                }
                break;
            case 5:
                // State 5 follows a move against a 59 and writes lastTileA into the
                // first-selection cell.
                board[restoreX][restoreY][restoreZ] = lastTileA;
                recountAndPublish();
                if ((available == 0) && !hasMovesLeft()) {
                    listener.setState(4);
                }
                gameRunning = 1;
                break;
            case 6:
                // State 6 follows a move with a 55. The cursor tile's kind goes to the first
                // selection's cell and the first tile's kind to the cursor cell, as makeMove left
                // them in lastTileA and lastTileB.
                board[restoreX][restoreY][restoreZ] = lastTileA;
                board[restore2X][restore2Y][restore2Z] = lastTileB;
                recountAndPublish();
                if ((available == 0) && !hasMovesLeft()) {
                    listener.setState(4);
                }
                gameRunning = 1;
                break;
            default:
                System.err.println("Unknown Tick State!");
        }

        if (System.currentTimeMillis() - prevTime > 1000L) {
            prevTime = System.currentTimeMillis();
            // The test groups as (levelStarted && full time) || time already taken. So a full
            // clock waits for the first fire press, and once a second has gone it keeps ticking;
            // it pauses while clockStopped is set.
            if (!GameCanvas.clockStopped &&
                    (levelStarted &&
                            (timeRemaining == timeLimit) ||
                            (timeRemaining != timeLimit))) {
                timeRemaining--;
            }
        }

        if (cooldown > 0) {
            cooldown--;
        }
        // Same non-zero keys as last update raise cycle up to 3; any change resets it.
        if ((KeyInput.keysPressedNow == prevKeyState) && (prevKeyState != 0)) {
            if (cycle < 3) {
                cycle++;
            }
        } else {
            cycle = 0;
        }
        prevKeyState = KeyInput.keysPressedNow;
        // Runs every frame while no time is left, costing a life unless disabled, and sends the
        // listener to state 5.
        if (timeRemaining <= 0) {
            if (!disabled) {
                lives--;
            }
            listener.setState(5);
        }
    }

    /**
     * Makes a tile the first selection and enters state 2; the sound plays even when the cell is
     * empty. Picking the same tile again clears the selection and returns to state 1. A kind in
     * 46..59, or 43/44 while a second selection exists, drops the second selection.
     */
    private void selectFirstTile(int x, int y, int z) {
        GameCanvas.soundPlayer.playOnce(13);
        if (board[x][y][z] <= 0) {
            return;
        }
        if ((firstSelX == x) && (firstSelY == y) && (firstSelZ == z)) {
            firstSelZ = -1;
            firstSelY = -1;
            firstSelX = -1;
            markDirty(x, x, y, y);
            gameRunning = 1;
            return;
        }
        if ((board[x][y][z] >= 46) && (board[x][y][z] <= 59) ||
                (((board[x][y][z] == 43) || (board[x][y][z] == 44)) && (secondSelX != -1))) {
            int tmpX = secondSelX;
            int tmpY = secondSelY;
            secondSelZ = -1;
            secondSelY = -1;
            secondSelX = -1;
            markDirty(tmpX, tmpX, tmpY, tmpY);
        }
        if (firstSelX != -1) {
            markDirty(firstSelX, firstSelX, firstSelY, firstSelY);
        }

        firstSelX = x;
        firstSelY = y;
        firstSelZ = z;
        markDirty(firstSelX, firstSelX, firstSelY, firstSelY);
        gameRunning = 2;
    }

    /**
     * Makes a tile the second selection while staying in state 1, so the next fire press goes
     * through state 1's checks. Picking it again, or picking a 43 or 44, clears the second
     * selection's row and column and returns to state 1.
     */
    private void selectSecondTile(int x, int y, int z) {
        if (board[x][y][z] <= 0) {
            return;
        }
        if ((secondSelX == x) && (secondSelY == y) && (secondSelZ == z)) {
            secondSelY = -1;
            secondSelY = -1;
            secondSelX = -1;
            markDirty(x, x, y, y);
            gameRunning = 1;
            return;
        }
        if ((board[x][y][z] == 43) || (board[x][y][z] == 44)) {
            secondSelY = -1;
            secondSelY = -1;
            secondSelX = -1;
            markDirty(x, x, y, y);
            gameRunning = 1;
            return;
        }
        GameCanvas.soundPlayer.playOnce(13);
        if (secondSelX != -1) {
            markDirty(secondSelX, secondSelX, secondSelY, secondSelY);
        }

        secondSelX = x;
        secondSelY = y;
        secondSelZ = z;
        markDirty(secondSelX, secondSelX, secondSelY, secondSelY);
        gameRunning = 1;
    }

    /**
     * Completes a move. The first triple is the tile just picked, the second is the first
     * selection, and the third is the second selection when one exists. It removes tiles, scores,
     * records history, picks the next state, recounts, checks for end or dead end, and starts the
     * move animation.
     */
    private void makeMove(int fsx, int fsy, int fsz, int sx, int sy, int sz, int s2x, int s2y, int s2z) {

        boardStale = true;
        byte lastA = board[fsx][fsy][fsz];
        byte lastB = board[sx][sy][sz];
        byte lastC = -1;
        boolean morph = false;
        // The second selection leaves the grid straight away.
        if (secondSelX != -1) {
            morph = true;
            lastC = board[s2x][s2y][s2z];
            board[secondSelX][secondSelY][secondSelZ] = 0;
        }
        // Both main tiles are cleared here unless the second selection was 50 or 55, or the first
        // selection is 48, 47 or 58; in those cases both stay on the grid.
        if ((lastC != 50) && (lastC != 55) &&
                (lastB != 48) && (lastB != 47) && (lastB != 58)) {

            board[fsx][fsy][fsz] = 0;
            board[sx][sy][sz] = 0;

            markDirty(fsx, fsx, fsy, fsy);

            markDirty(sx, sx, sy, sy);
        }

        // Saved for update states 5 and 6, which write kinds back into these two cells.
        restoreX = firstSelX;
        restoreY = firstSelY;
        restoreZ = firstSelZ;

        restore2X = cursorX;
        restore2Y = cursorY;
        restore2Z = cursorZ;

        prevSelX = secondSelX;
        prevSelY = secondSelY;
        prevSelZ = secondSelZ;

        int oldX = secondSelX;
        int oldY = secondSelY;
        // 2 for a 59 and 1 for a 55; either keeps gameRunning at 5 or 6 instead of returning to 1.
        int restorePending = 0;
        boolean specialMove = true;
        if (morph) {
            if (lastC == 50) {
                GameCanvas.soundPlayer.playOnce(1);
            } else if (lastC == 55) {
                GameCanvas.soundPlayer.playOnce(10);
                gameRunning = 6;
                restorePending = 1;
            }
        } else {
            if ((lastB >= 46) && (lastB <= 59)) {
                if (lastB == 49) {
                    GameCanvas.soundPlayer.playOnce(3);
                } else if (lastB == 59) {
                    GameCanvas.soundPlayer.playOnce(5);
                    gameRunning = 5;
                    restorePending = 2;
                } else if (lastB == 51) {
                    GameCanvas.soundPlayer.playOnce(11);
                } else if (lastB == 58) {
                    GameCanvas.soundPlayer.playOnce(4);
                } else if (lastB == 48) {
                    GameCanvas.soundPlayer.playOnce(12);
                } else if (lastB == 47) {
                    GameCanvas.soundPlayer.playOnce(2);
                }
            } else {
                specialMove = false;
            }
        }

        // Points only for moves involving no kind from 46..59, based on the picked tile's kind.
        // Examples: 7 → 7, 23 → 5, 14 → 5, 31 or 29 → 10, 37 or 40 → 15, 43 → 0.
        int earnedScore = 0;
        if ((lastB < 46 || lastB > 59) && (lastC < 46 || lastC > 59)) {
            if ((lastA >= 1) && (lastA <= 9)) {
                earnedScore = 1 + (lastA - 1);
            } else if ((lastA >= 19) && (lastA <= 27)) {
                earnedScore = 1 + (lastA - 19);
            } else if ((lastA >= 10) && (lastA <= 18)) {
                earnedScore = 1 + (lastA - 10);
            } else if (((lastA >= 31) && (lastA <= 34)) || ((lastA >= 28) && (lastA <= 30))) {
                earnedScore = 10;
            } else if (((lastA >= 39) && (lastA <= 42)) || ((lastA >= 35) && (lastA <= 38))) {
                earnedScore = 15;
            }
        }

        // Chain bonus: the picked kind equals the previous move's kind, or both are in 35..38, or
        // both in 39..42. It is never given when the previous kind is in 46..59.
        boolean matchedPrev = false;

        if ((lastB < 46 || lastB > 59) && (lastC < 46 || lastC > 59)) {

            if ((lastA == lastTileA) && ((lastTileA < 46) || (lastTileA > 59))) {
                matchedPrev = true;
            } else if ((lastA >= 35) && (lastA <= 38) && (lastTileA >= 35) && (lastTileA <= 38)) {
                matchedPrev = true;
            } else if ((lastA >= 39) && (lastA <= 42) && (lastTileA >= 39) && (lastTileA <= 42)) {
                matchedPrev = true;
            }
        }
        lastTileA = lastA;
        lastTileB = lastB;

        // After a 50 move the stored kind is 50, so the next move cannot earn the chain bonus.
        if ((morph) && (lastC == 50)) {
            lastTileA = lastC;
            lastTileB = 0;
        }
        scoreStash += earnedScore;
        if (matchedPrev) {
            scoreStash += 25;
            GameCanvas.soundPlayer.playOnce(8);
        } else if (specialMove == false) {
            GameCanvas.soundPlayer.playOnce(7);
        }

        // history record: first position, second position, both tile kinds, points earned
        moveHistory[historyLength++] = (short) ((fsx << 8) + (fsy << 4) + fsz);
        // Positions pack as x << 8 | y << 4 | z, which fits since y ≤ 10 and z ≤ 5; (12, 7, 3)
        // packs to 3187.
        moveHistory[historyLength++] = (short) ((sx << 8) + (sy << 4) + sz);
        // Kind word: picked tile in the high byte, first selection in the low byte.
        moveHistory[historyLength++] = (short) ((lastA << 8) | lastB);
        // Points stored include the bonus, so undo can subtract the full amount.
        moveHistory[historyLength++] = (short) ((matchedPrev) ? earnedScore + 25 : earnedScore);

        secondSelZ = -1;
        secondSelY = -1;
        secondSelX = -1;
        firstSelZ = -1;
        firstSelY = -1;
        firstSelX = -1;

        if (restorePending == 0) {
            gameRunning = 1;
        }

        markDirty(oldX, oldX, oldY, oldY);

        // A 50 move skips the recount.
        if (lastC != 50) {
            recomputeTileCounts();
        }

        // Any 43 or 44 removed sends the listener to state 3; otherwise no free pair and no usable
        // special sends it to state 4.
        if ((lastA == 43) || (lastA == 44) || (lastB == 43) || (lastB == 44)) {
            GameCanvas.soundPlayer.playOnce(0);
            listener.setState(3);
        } else if ((available == 0) && !hasMovesLeft()) {
            listener.setState(4);
        }
        BoardListener.setPoints(scoreStash);
        refreshCursor();

        // For kind 44 the two tiles swap roles, so the animation starts from the other tile.
        if (lastA == 44) {
            byte tmp1 = lastA;
            int tmp2 = fsx;
            int tmp3 = fsy;
            int tmp4 = fsz;
            lastA = lastB;
            fsx = sx;
            fsy = sy;
            fsz = sz;
            lastB = tmp1;
            sx = tmp2;
            sy = tmp3;
            sz = tmp4;
        }

        // Screen position of a cell: origin plus cell × step, shifted 2 pixels right and 2 up per
        // layer.
        int srcX = originX + fsx * stepX + (fsz << 1);
        int srcY = originY + fsy * stepY - (fsz << 1);
        int dstX = originX + sx * stepX + (sz << 1);
        int dstY = originY + sy * stepY - (sz << 1);

        int s2ScrX = 0;
        int s2ScrY = 0;
        if (morph) {
            s2ScrX = originX + prevSelX * stepX + (prevSelZ << 1);
            s2ScrY = originY + prevSelY * stepY - (prevSelZ << 1);
        }
        listener.startMove(lastA, srcX, srcY, fsx, fsy, fsz, lastB, dstX, dstY, sx, sy, sz, lastC, s2ScrX, s2ScrY, s2x, s2y, s2z, earnedScore, matchedPrev, true);
    }

    /**
     * Starts undoing the newest move without popping it. In normal play it clears selections,
     * takes back points and starts the animation, then state 3 makes the next update pop and
     * restore. While replaying, the caller pops right after.
     */
    public final void undoMove() {
        if (historyLength == 0) {
            return;
        }
        // Reads the newest four-short record from the top.
        short points = moveHistory[historyLength - 1];
        // Each record is, from the top, points, kinds, second position, first position.
        short kinds = moveHistory[historyLength - 2];
        short posB = moveHistory[historyLength - 3];
        short posA = moveHistory[historyLength - 4];
        byte kindA = (byte) (kinds >> 8);
        byte kindB = (byte) (kinds & 0xff);
        int ax = posA >> 8;
        int ay = (posA >> 4) & 15;
        int az = posA & 15;
        int bx = posB >> 8;
        int by = (posB >> 4) & 15;
        int bz = posB & 15;

        // The previous record's kind word lies six shorts below the top; with historyLength 8 it
        // is index 2. With one record left there is no previous move, so both kinds become 0.
        if (historyLength >= 6) {
            lastTileA = (byte) (moveHistory[historyLength - 6] >> 8);
            lastTileB = (byte) (moveHistory[historyLength - 6] & 0xff);
        } else {
            lastTileA = 0;
            lastTileB = 0;
        }

        restoreX = ax;
        restoreY = ay;
        restoreZ = az;

        if (replaying == false) {

            if (firstSelX != -1) {
                markDirty(firstSelX, firstSelX, firstSelY, firstSelY);
                firstSelZ = -1;
                firstSelY = -1;
                firstSelX = -1;
            }

            if (secondSelX != -1) {
                markDirty(secondSelX, secondSelX, secondSelY, secondSelY);
                secondSelZ = -1;
                secondSelY = -1;
                secondSelX = -1;
            }
            // Points come back only when neither recorded kind is in 46..59.
            if (((kindA < 46) || (kindA > 59)) &&
                    ((kindB < 46) || (kindB > 59))) {

                scoreStash -= points;

                BoardListener.setPoints(scoreStash);
            }
        }

        int aScrX = originX + ax * stepX + (az << 1);
        int aScrY = originY + ay * stepY - (az << 1);

        int bScrX = originX + bx * stepX + (bz << 1);
        int bScrY = originY + by * stepY - (bz << 1);

        if (replaying == false) {
            listener.showAnimation(aScrX, aScrY, bScrX, bScrY, kindA, kindB, lastTileA, lastTileB);
            gameRunning = 3;
        } else {

            // While replaying, moves with these kinds copy the listener's restored animation tiles
            // back into the grid.
            if ((kindA == 51) || (kindA == 50) || (kindA == 48) || (kindA == 47) || (kindA == 58) || (kindA == 55)) {
                listener.restoreHistory();

                for (int i = 0; i < listener.animCount; i++) {
                    board[listener.animBoardX[i]][listener.animBoardY[i]][listener.animBoardZ[i]] = (byte) listener.animKinds[i];
                }
            }
            listener.animCount = 0;
        }
    }

    /**
     * Rebuilds hint data from the top tile of every cell that is free. It counts free tiles per
     * folded kind, records up to six pairs and six specials for showHint, sets available to the
     * number of pairs, and reports it to the listener.
     */
    private void recomputeTileCounts() {
        pairCursor = 0;
        specialCursor = 0;
        specialCount = 0;
        pairCount = 0;
        // Marks the first pair slot unused until a pair is recorded.
        pairKinds[0] = -1;

        for (int i = tileCounts.length - 1; i >= 0; i--) {
            tileCounts[i] = 0;
        }

        for (int i = specialCounts.length - 1; i >= 0; i--) {
            specialCounts[i] = 0;
        }

        int nOfFreePairs = 0;

        // A 49 only counts as a usable special when some cell's top tile is an uncovered 46.
        boolean canRemove49 = false;
        for (int x = 0; (x < 15) && !canRemove49; x++) {
            for (int y = 0; (y < 11) && !canRemove49; y++) {
                int highZ;
                // Finds the topmost occupied layer of this cell, or -1 when it is empty.
                for (highZ = 5; (highZ >= 0) && (board[x][y][highZ] == 0); highZ--) {
                }
                if (highZ < 0) {
                    continue;
                }
                int tile = board[x][y][highZ];
                if ((tile == 46) && !isCovered(x, y, highZ)) {
                    canRemove49 = true;
                }
            }
        }
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 11; y++) {
                int highZ;
                for (highZ = 5; (highZ >= 0) && (board[x][y][highZ] == 0); highZ--) {
                }
                if (highZ < 0) {
                    continue;
                }
                int tile = board[x][y][highZ];
                if (!isTileFree(x, y, highZ)) {
                    continue;
                }
                // Free specials other than 46 are counted, and the first six are stored for hints.
                if ((tile >= 46) && (tile <= 59) && (tile != 46) &&
                        ((tile != 49) || canRemove49)) {
                    specialCounts[tile - 46]++;
                    if (specialCount < 6) {
                        specialKinds[(specialCount << 1)] = (byte) tile;
                        specialXs[(specialCount << 1)] = (byte) x;
                        specialYs[(specialCount << 1)] = (byte) y;
                        specialZs[(specialCount << 1)] = (byte) highZ;
                        specialCount++;
                    }
                }
                // Folds groups so any two of them pair: 35..38 → 35, 39..42 → 36, 43/44 → 37.
                // Kinds still 38 or more (45 and 46..59) are not paired.
                if ((tile >= 35) && (tile <= 38)) {
                    tile = 35;
                }
                if ((tile >= 39) && (tile <= 42)) {
                    tile = 36;
                }
                if ((tile == 43) || (tile == 44)) {
                    tile = 37;
                }
                if (tile >= 38) {
                    continue;
                }
                tileCounts[tile]++;
                // A pair forms each time a kind's count turns even, with the previous tile of that
                // kind. Example: four free 5s give two pairs, the 2nd with the 1st and the 4th
                // with the 3rd; three give one.
                if ((tileCounts[tile] & 1) == 0) {
                    if (pairCount < 6) {
                        int i = pairCount << 1;
                        pairKinds[i] = (byte) tile;
                        pairXs[i] = (byte) x;
                        pairYs[i] = (byte) y;
                        pairZs[i] = (byte) highZ;
                        i++;
                        pairKinds[i] = (byte) tile;
                        pairXs[i] = lastXs[tile];
                        pairYs[i] = lastYs[tile];
                        pairZs[i] = lastZs[tile];
                        pairCount++;
                    }
                    nOfFreePairs++;
                }
                lastXs[tile] = (byte) x;
                lastYs[tile] = (byte) y;
                lastZs[tile] = (byte) highZ;
            }
        }
        available = nOfFreePairs;
        availableSpecials = specialCount;
        listener.setLevelText(available);
    }

    /**
     * Reports whether a special move exists without ordinary pairs. That is any free top tile in
     * 47..59 other than 49, or a free 49 together with an uncovered top 46 in either scan order. A
     * 46 alone never counts.
     */
    public final boolean hasMovesLeft() {
        boolean seen49 = false;
        boolean seen46 = false;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 11; y++) {
                int highZ;
                for (highZ = 5; (highZ >= 0) && (board[x][y][highZ] == 0); highZ--) {
                }
                if (highZ >= 0) {
                    int tile = board[x][y][highZ];

                    if ((tile == 46) && !isCovered(x, y, highZ)) {
                        if (seen49) {
                            return true;
                        }
                        seen46 = true;
                    }

                    if ((tile >= 46) && (tile <= 59) && isTileFree(x, y, highZ)) {
                        if (tile == 49) {
                            if (seen46) {
                                return true;
                            }
                            seen49 = true;
                        } else {
                            if (tile != 46) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Turns a pixel rectangle into grid cells by dividing by the step and marks it dirty. Values
     * past the grid become 15 or 11, which markDirty clamps back to the last cell. Example: origin
     * 18, step 12, x 54 → column 3.
     */
    public final void markRegionDirty(int screenX1, int screenY1, int screenX2, int screenY2) {
        int tileX1 = (screenX1 - originX) / stepX;
        int tileX2 = (screenX2 - originX) / stepX;
        int tileY1 = (screenY1 - originY) / stepY;
        int tileY2 = (screenY2 - originY) / stepY;

        if (tileX1 < 0) {
            tileX1 = 0;
        }
        if (tileX1 > 14) {
            tileX1 = 15;
        }

        if (tileX2 < 0) {
            tileX2 = 0;
        }
        if (tileX2 > 14) {
            tileX2 = 15;
        }

        if (tileY1 < 0) {
            tileY1 = 0;
        }
        if (tileY1 > 10) {
            tileY1 = 11;
        }

        if (tileY2 < 0) {
            tileY2 = 0;
        }
        if (tileY2 > 10) {
            tileY2 = 11;
        }
        markDirty(tileX1, tileX2, tileY1, tileY2);
    }

    /**
     * Deals pairs into the 45 slots by simulating play. Each round gathers the slots that are free
     * when every tile dealt so far (kept negative) counts as removed, and deals a matching pair
     * into two of them. So pairs, taken in dealing order, are free when their turn comes. Returns
     * false when slots remain but none can be freed.
     */
    private boolean tryLayoutBoard() {
        int x;
        int y;
        int z;

        int count = 0;
        for (x = 0; x < 15; x++) {
            for (y = 0; y < 11; y++) {
                for (z = 0; z < 6; z++) {
                    if (board[x][y][z] == 45) {
                        count++;
                    }
                }
            }
        }

        // Counts per kind to deal are filled into tileCounts.
        fillTileCounts(count, tileCounts);
        // Free slots are packed like history positions into moveHistory, used here as scratch.
        short[] freeSpots = moveHistory;
        while (true) {
            int nOfFreeSpots = 0;
            int nOfTiles = 0;
            int n49Tiles = 0;
            int n46Tiles = 0;

            for (x = 0; x < 15; x++) {
                for (y = 0; y < 11; y++) {
                    for (z = 0; z < 6; z++) {
                        // Along with free slots, it counts free 49s, uncovered 46s and other free
                        // specials; flagging them as removed can free more slots.
                        if ((board[x][y][z] == 45) && isTileFree(x, y, z)) {

                            freeSpots[nOfFreeSpots++] = (short) ((x << 8) + (y << 4) + z);
                        } else if ((board[x][y][z] == 49) && isTileFree(x, y, z)) {
                            n49Tiles++;
                        } else if ((board[x][y][z] == 46) && !isCovered(x, y, z)) {
                            n46Tiles++;
                        } else if ((board[x][y][z] >= 46) && (board[x][y][z] <= 59) && isTileFree(x, y, z)) {
                            nOfTiles++;
                        }
                    }
                }
            }

            // With fewer than two free slots, specials are flagged to open more. If slots remain
            // and nothing can be flagged, the attempt fails. If no slots remain, the layout is
            // done.
            if ((nOfFreeSpots == 0) || (nOfFreeSpots == 1)) {
                if ((count != 0) && ((n49Tiles != 0) || (nOfTiles != 0))) {
                    if (n49Tiles > 0) {
                        flagRandomPairs(n49Tiles, n46Tiles);
                    } else if (nOfTiles > 0) {
                        flagRandomTiles(nOfTiles);
                    }
                } else if (count != 0) {
                    return false;
                } else {
                    // placed tiles are kept negative until the layout is complete
                    for (x = 0; x < 15; x++) {
                        for (y = 0; y < 11; y++) {
                            for (z = 0; z < 6; z++) {
                                if (board[x][y][z] < 0) {
                                    // Every negated tile or special is turned back to its positive
                                    // kind.
                                    board[x][y][z] = (byte) (0 - board[x][y][z]);
                                }
                            }
                        }
                    }
                    return true;
                }
            } else if (((n49Tiles > 0) && (n46Tiles > 0)) &&
                    (((rng.nextInt() & 0x7FFFFFFF) % 7 == 0))) {
                flagRandomPairs(n49Tiles, n46Tiles);
            } else if ((nOfTiles > 0) &&
                    ((((rng.nextInt() & 0x7FFFFFFF) % 7 == 0)))) {
                flagRandomTiles(nOfTiles);
            } else {
                // Two different random free slots; at least two exist in this branch, so the loop
                // ends.
                int pos1 = (rng.nextInt() & 0x7FFFFFFF) % nOfFreeSpots;
                int pos2 = pos1;
                while (pos1 == pos2) {
                    pos2 = (rng.nextInt() & 0x7FFFFFFF) % nOfFreeSpots;
                }
                int x1 = 0;
                int y1 = 0;
                int z1 = 0;
                int x2 = 0;
                int y2 = 0;
                int z2 = 0;
                int spot1 = freeSpots[pos1];
                int spot2 = freeSpots[pos2];
                x1 = spot1 >> 8;
                y1 = (spot1 >> 4) & 15;
                z1 = spot1 & 15;
                x2 = spot2 >> 8;
                y2 = (spot2 >> 4) & 15;
                z2 = spot2 & 15;
                // The first kind is drawn weighted by remaining counts, and its partner from the
                // same kind or group.
                int lastA = pickWeightedKind(tileCounts);
                int lastB = pickKindInSuit(lastA, tileCounts);
                board[x1][y1][z1] = (byte) (0 - lastA);
                board[x2][y2][z2] = (byte) (0 - lastB);
                count -= 2;
            }
        }
    }

    /**
     * Draws a kind weighted by its remaining count and takes one away. It needs at least one tile
     * left in kinds 1..41, since the remainder divides by their sum. Example: counts[1] = 4,
     * counts[2] = 4 and r = 5 give 5 − 4 = 1, then 1 − 4 < 0 → kind 2.
     */
    private int pickWeightedKind(byte[] counts) {
        int sum = 0;
        for (int i = 1; i < 42; i++) {
            sum += counts[i];
        }
        int nTiles = sum;
        int lastA = (rng.nextInt() & 0x7FFFFFFF) % nTiles;
        int tile = 0;
        while (lastA >= 0) {
            tile++;
            lastA -= counts[tile];
        }
        counts[tile]--;
        return tile;
    }

    /**
     * For kinds 35..38 or 39..42, draws a partner from the same group of four, weighted by
     * remaining counts. Any other kind is its own partner. Either way one tile is taken off the
     * chosen count.
     */
    private int pickKindInSuit(int lastA, byte[] counts) {
        int min;
        int max;

        if ((lastA >= 35) && (lastA <= 42)) {
            if ((lastA >= 35) && (lastA <= 38)) {
                min = 35;
                max = 38;
            } else {
                min = 39;
                max = 42;
            }

            int sum = 0;
            for (int i = min; i <= max; i++) {
                sum += counts[i];
            }
            int nTiles = sum;
            int lastB = (rng.nextInt() & 0x7FFFFFFF) % nTiles;
            int partner = min - 1;
            while (lastB >= 0) {
                partner++;
                lastB -= counts[partner];
            }
            counts[partner]--;
            return partner;
        }

        counts[lastA]--;
        return lastA;
    }

    /**
     * Marks one random free 49 and one random uncovered 46 as removed by negating them. Indexes
     * count down as matches are found, so the first match scanned has index n − 1. With no 46,
     * only the 49 is marked.
     */
    private void flagRandomPairs(int n49Tiles, int n46Tiles) {
        int x;
        int y;
        int z;

        if (n46Tiles == 0) {
            System.err.println("Eee!  No bricks to blow up!");
        }

        int random49 = (rng.nextInt() & 0x7FFFFFFF) % n49Tiles;
        int random46 = 0;
        if (n46Tiles > 0) {
            random46 = (rng.nextInt() & 0x7FFFFFFF) % n46Tiles;
        }

        for (x = 0; x < 15; x++) {
            for (y = 0; y < 11; y++) {
                for (z = 0; z < 6; z++) {
                    if ((board[x][y][z] == 49) && isTileFree(x, y, z)) {
                        n49Tiles--;
                        if (n49Tiles == random49) {
                            board[x][y][z] = -49;
                        }
                    }
                    if ((board[x][y][z] == 46) && !isCovered(x, y, z)) {
                        n46Tiles--;
                        if (n46Tiles == random46) {
                            board[x][y][z] = -46;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks one random free special, other than 46 and 49, as removed by negating it, counting
     * down the same way as flagRandomPairs.
     */
    private void flagRandomTiles(int nOfSpecials) {
        int random = (rng.nextInt() & 0x7FFFFFFF) % nOfSpecials;

        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 11; y++) {
                for (int z = 0; z < 6; z++) {
                    int tile = board[x][y][z];

                    if ((tile >= 46) && (tile <= 59) && (tile != 49) && (tile != 46) &&
                            isTileFree(x, y, z)) {
                        nOfSpecials--;
                        if (nOfSpecials == random) {
                            board[x][y][z] = (byte) (0 - tile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets how many tiles of each kind to deal for nOfTiles slots. Each 36 slots is one suit of 9
     * kinds × 4, given in the order 19..27, 1..9, 10..18, at most three suits. The remainder picks
     * extra groups: 8 → 35..42 once each, 12 → 28..30 × 4, 16 → 31..34 × 4, or their sums 20, 24
     * and 28.
     */
    private static void fillTileCounts(int nOfTiles, byte[] counts) {
        int i;

        int nOfSets = nOfTiles / 36;
        int nOfExtras = nOfTiles % 36;

        for (i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }

        boolean winds = false;
        boolean dragons = false;
        boolean seasonsAndFlowers = false;

        switch (nOfExtras) {
            case 0:
                // A remainder of 0 gives up one suit for all three extra groups, 16 + 12 + 8 = 36.
                // Example: 144 slots → three suits plus every extra.
                nOfSets--;
                winds = true;
                dragons = true;
                seasonsAndFlowers = true;
                break;
            case 8:
                seasonsAndFlowers = true;
                break;
            case 12:
                dragons = true;
                break;
            case 16:
                winds = true;
                break;
            case 20:
                seasonsAndFlowers = true;
                dragons = true;
                break;
            case 24:
                seasonsAndFlowers = true;
                winds = true;
                break;
            case 28:
                dragons = true;
                winds = true;
                break;
            // Any other remainder only prints a message, so just the suits are dealt.
            default:
                System.err.println(new StringBuffer().append("Bad number of generic tiles.  Extras: ").append(nOfExtras).toString());
        }

        if (nOfSets >= 1) {
            for (i = 19; i <= 27; i++) {
                counts[i] = 4;
            }
        }
        if (nOfSets >= 2) {
            for (i = 1; i <= 9; i++) {
                counts[i] = 4;
            }
        }
        if (nOfSets >= 3) {
            for (i = 10; i <= 18; i++) {
                counts[i] = 4;
            }
        }
        if (winds) {
            for (i = 31; i <= 34; i++) {
                counts[i] = 4;
            }
        }
        if (dragons) {
            for (i = 28; i <= 30; i++) {
                counts[i] = 4;
            }
        }
        if (seasonsAndFlowers) {
            for (i = 35; i <= 42; i++) {
                counts[i] = 1;
            }
        }
    }

    /**
     * Jumps to a fixed level chosen by the kind under the cursor, saving the current level and the
     * short time mode. Kinds with no case restore the short time mode.
     */
    private void enterSpecialLevel() {
        if (((board[cursorX][cursorY][cursorZ] >= 46) && (board[cursorX][cursorY][cursorZ] <= 59)) ||
                (board[cursorX][cursorY][cursorZ] == 43) || (board[cursorX][cursorY][cursorZ] == 44)) {
            boolean okay = false;
            changingLevel = true;
            savedLevel = level;
            wasShortTimeMode = GameCanvas.isShortTimeMode();
            GameCanvas.setShortTimeMode(false);
            // Kinds 52, 53, 54, 56 and 57 match no case, so the level stays and the flags are
            // restored.
            switch (board[cursorX][cursorY][cursorZ]) {
                case 44:
                case 43:
                    level = 1;
                    okay = true;
                    break;
                case 46:
                    level = 3;
                    okay = true;
                    break;
                case 48:
                case 47:
                    level = 18;
                    okay = true;
                    break;
                case 49:
                    level = 5;
                    okay = true;
                    break;
                case 50:
                    level = 12;
                    okay = true;
                    break;
                case 51:
                    level = 9;
                    okay = true;
                    break;
                case 55:
                    level = 15;
                    okay = true;
                    break;
                case 58:
                    level = 19;
                    okay = true;
                    break;
                case 59:
                    level = 6;
                    okay = true;
            }
            if (okay) {
                // Listener state 9 takes over the level change.
                listener.setState(9);
            } else {
                GameCanvas.setShortTimeMode(wasShortTimeMode);
                changingLevel = false;
            }
        }
    }

    /**
     * With 1..20 pairs available, shows the next recorded pair, cycling through at most six. With
     * no pairs but free specials, shows the next recorded special alone, passing -1 for the second
     * tile.
     */
    private void showHint() {
        if ((available <= 20) && (available > 0)) {
            int p = pairCursor << 1;
            pairCursor++;
            if (pairCursor >= pairCount) {
                pairCursor = 0;
            }
            listener.selectTile(pairXs[p], pairYs[p], pairZs[p], pairXs[p + 1], pairYs[p + 1], pairZs[p + 1]);
            return;
        }
        if ((available != 0) || (availableSpecials <= 0)) {
            return;
        }
        int s = specialCursor << 1;
        specialCursor++;
        if (specialCursor >= specialCount) {
            specialCursor = 0;
        }
        listener.selectTile(specialXs[s], specialYs[s], specialZs[s], -1, -1, -1);
    }

    /**
     * Scans columns, rows, then layers from the top, without checking freeness. The first tile
     * found becomes the hint, and a hint in 46..59 returns at once. Otherwise the next tile of the
     * same kind, or the same 39..42, 35..38 or 28..30 group, becomes the match. Returns true
     * whenever any tile exists, even with matchKind still 0.
     */
    public final boolean findMatchingHint() {
        matchKind = 0;
        hintKind = 0;
        hintZ = 0;
        hintY = 0;
        hintX = 0;
        matchZ = 0;
        matchY = 0;
        matchX = 0;

        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 11; y++) {
                for (int z = 5; z >= 0; z--) {
                    if (hintKind > 0) {

                        if (((board[x][y][z] >= 39) && (board[x][y][z] <= 42) && (hintKind >= 39) && (hintKind <= 42)) || ((board[x][y][z] >= 35) && (board[x][y][z] <= 38) && (hintKind >= 35) && (hintKind <= 38)) || ((board[x][y][z] >= 28) && (board[x][y][z] <= 30) && (hintKind >= 28) && (hintKind <= 30)) || (hintKind == board[x][y][z])) {

                            matchKind = board[x][y][z];
                            matchX = x;
                            matchY = y;
                            matchZ = z;
                            return true;
                        }
                    }

                    if ((hintKind == 0) && (board[x][y][z] > 0)) {

                        hintKind = board[x][y][z];
                        hintX = x;
                        hintY = y;
                        hintZ = z;

                        if ((hintKind >= 46) && (hintKind <= 59)) {
                            return true;
                        }
                    }
                }
            }
        }

        if (hintKind != 0) {
            return true;
        }
        return false;
    }


    /**
     * Writes the full game to storage unless disabled. When the last move's second kind is in
     * 46..59, the listener's two icons are saved as the extra pair instead of the last kinds.
     */
    private void saveGameState() {
        if (disabled) {
            return;
        }

        int extraA = lastTileA;
        int extraB = lastTileB;
        if ((lastTileB >= 46) && (lastTileB <= 59)) {
            extraA = BoardListener.topIcon;
            extraB = BoardListener.bottomIcon;
        }

        RecordSaver.saveGameState(lives, scoreStash, score, level, board, moveHistory, timeRemaining, historyLength, lastTileA, lastTileB, extraA, extraB, GameCanvas.isShortTimeMode(), GameCanvas.gameCompleted);
    }

    /**
     * Stores the remaining time and saves the profile, unless disabled.
     */
    public static void flushStats() {
        if (disabled) {
            return;
        }
        RecordSaver.setTimeRemaining(timeRemaining);
        RecordSaver.saveProfile();
    }

    /**
     * Clears both selections, returns to state 1 and re-centres the cursor.
     */
    public final void resetState() {
        secondSelZ = -1;
        secondSelY = -1;
        secondSelX = -1;
        firstSelZ = -1;
        firstSelY = -1;
        firstSelX = -1;
        gameRunning = 1;
        resetCursor();
    }

    public final void recountAndPublish() {
        recomputeTileCounts();
        listener.setLevelText(available);
    }

    /**
     * Settles the level after the listener finishes. With no kind 43 left it is solved (listener
     * state 3). Else, when time is out, a life is lost (state 5). Else a dead end with no pairs or
     * usable specials gives state 4.
     */
    public final void checkLevelEnd() {
        BoardListener.boardDone = true;
        resetCursor();
        recomputeTileCounts();
        boolean kind43Left = false;
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 11; y++) {
                for (int z = 5; z >= 0; z--) {
                    // The break leaves only the layer loop; the scan still visits every cell.
                    if (board[x][y][z] == 43) {
                        kind43Left = true;
                        break;
                    }
                }
            }
        }
        if (!kind43Left) {
            listener.setState(3);
            listener.solved = true;
        } else if (timeRemaining <= 0) {
            if (!disabled) {
                lives--;
            }
            listener.setState(5);
            listener.outOfTime = true;
        } else if ((available == 0) && !hasMovesLeft()) {
            listener.setState(4);
        }
        gameRunning = 1;
        target = 109 + level;
    }

    /**
     * Undoes every move with replaying set, so each record is restored and popped without
     * animation or score changes. Then it zeroes the stash, recounts, forces a full redraw and
     * saves.
     */
    public final void undoAllMoves() {
        while (historyLength > 0) {
            replaying = true;
            undoMove();

            popMove();
        }
        scoreStash = 0;
        BoardListener.setPoints(scoreStash);
        replaying = false;
        recountAndPublish();
        needsFullRender = true;
        BoardListener.resetFlags();
        saveGameState();
        flushStats();
    }

    /**
     * Removes the newest record and writes both recorded kinds back to their positions, marking
     * them dirty outside replay. It expects historyLength to be a multiple of four.
     */
    private void popMove() {
        if (!replaying) {
            boardStale = true;
        }
        if (historyLength > 0) {
            // The first decrement drops the points word, which is not needed to restore tiles.
            historyLength--;
            short kinds = moveHistory[--historyLength];
            short posB = moveHistory[--historyLength];
            short posA = moveHistory[--historyLength];
            int kindA = kinds >> 8;
            int kindB = kinds & 255;
            int sx = posA >> 8;
            int sy = (posA >> 4) & 15;
            int sz = posA & 15;
            int s2x = posB >> 8;
            int s2y = (posB >> 4) & 15;
            int s2z = posB & 15;
            // A record whose second kind and position are all zero leaves the grid unchanged.
            if ((kindB != 0) || (s2x != 0) ||
                    (s2y != 0) || (s2z != 0)) {
                board[sx][sy][sz] = (byte) kindA;
                board[s2x][s2y][s2z] = (byte) kindB;
            }

            if (!replaying) {

                markDirty(sx, sx, sy, sy);

                markDirty(s2x, s2x, s2y, s2y);
            }
        }

        return;
    }
}
