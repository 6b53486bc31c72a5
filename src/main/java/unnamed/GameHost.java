package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's resources: the image library, the sound clips and the level layouts.
 *
 * Images: slots 1..59 are the tile kinds, cut from the strip /tiles.png (one 30x40 cell per kind,
 * kind k at x = (k - 1) * 30); every other slot s comes from /i<s>.png; slots 89.. hold the
 * animation strip last loaded by loadImage. Sounds: id i comes from /snd<i>.wav.
 * Layouts: /levels.dat holds levels 1..30 in order, each the whole board (15 x 11 x 6 bytes, one
 * per cell, in board[x][y][z] order): 0 empty, 45 a tile the deal fills, any other value that kind.
 */
public final class GameHost
{
    /**
     * The single images loadGraphics loads, each into the slot of its own number. Slots 60 and 61
     * are left out because initialize loads them first.
     */
    private static final byte[] SLOTS = {63, 64, 65, 66, 68, 73, 74, 76, 77, 78, 79, 87, 88};

    public ImageLibrary images = new ImageLibrary(95);
    public boolean ready;
    public int maxFrame;

    /* The splash pictures, shown before everything else is loaded */
    public final void initialize()
    {
        images.loadImage("/i60.png", 60);
        images.loadImage("/i61.png", 61);
    }

    public final void loadGraphics()
    {
        // Kind k is cut at x = (k - 1) * 30, so kind 59 starts at x = 1740 and the strip must be
        // at least 1770 wide.
        images.loadStrip("/tiles.png", 1, 59);
        for (int i = 0; i < SLOTS.length; i++)
        {
            images.loadImage("/i" + SLOTS[i] + ".png", SLOTS[i]);
        }
        // Set only after every load above, so prepare never loads twice and never skips a load
        // that is still missing.
        ready = true;
    }

    /* The game screen reads its images at once: load them if the loading screen has not */
    public final void prepare()
    {
        if (!ready)
        {
            loadGraphics();
        }
    }

    /* A new board: no animation strip to play yet */
    public final void reset()
    {
        maxFrame = 0;
    }

    public final void start()
    {
        prepare();
    }

    /* An animation strip of the given number of frames into slots 89.. */
    public final void loadImage(String filename, int frames)
    {
        images.loadStrip(filename, 89, frames);
        // A strip of n frames fills slots 89..88+n; 6 frames, for example, reach slot 94.
        maxFrame = frames;
    }

    public final void loadLayout(int level)
    {
        try
        {
            // Level n ends at byte 990 * n, since each board is 15 * 11 * 6 = 990 bytes. Level 0
            // reads nothing and leaves the board as it was.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels.dat"));
            // Every level up to the wanted one is read over the board, so the last one stays.
            for (int l = 0; l < level; l++)
            {
                for (int x = 0; x < 15; x++)
                {
                    for (int y = 0; y < 11; y++)
                    {
                        // readFully fills the whole z column, so each board[x][y] must be 6 long
                        // to match the file.
                        in.readFully(SolitaireBoard.board[x][y]);
                    }
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            // A short file ends in EOFException, leaving the board with the cells read before it.
            System.err.println("Error loading layout " + level);
        }
    }

    /* Drops the player's clips and loads them afresh, as the sound menu does when it turns sound on */
    public final void clearAllSounds()
    {
        GameCanvas.soundPlayer.clearAllSounds();
        // The old player drops its clips first; the new one replaces it for every later sound
        // call.
        GameCanvas.soundPlayer = createPlayer();
    }

    public final void stopPlayback()
    {
        GameCanvas.soundPlayer.stopPlayback();
    }

    /* A player with the 14 sound clips loaded */
    public static SoundPlayer createPlayer()
    {
        SoundPlayer player = new SoundPlayer();
        // The count is set before any loadSound, so ids 0..13 are all in range.
        player.setSoundCount(14);
        for (int i = 0; i < 14; i++)
        {
            player.loadSound(i, "/snd" + i);
        }
        return player;
    }
}
