/*
 * Keeps game data in MIDP record stores, each holding one record. There are three 16-byte name
 * slots ("name0".."name2"), three 3321-byte game slots ("game0".."game2") and a 2-byte options
 * store. setProfile picks a slot and loads its record into the shared saveData buffer.
 * saveGameState packs live values into saveData, and loadGameState unpacks them into static fields
 * of SolitaireBoard, BoardListener and GameCanvas. Only saveProfile writes saveData back to
 * storage. Names and options are read lazily on first use and cached in static arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordSaver
{

    private static byte nameSlots[][];
    private static int profile = -1;
    /**
     * Layout: byte 0 is the level and bytes 3..6 the time. Bytes 7..996 hold the board (6*11*15 =
     * 990), and 997..2276 hold 640 history shorts. Bytes 3302..3320 hold the counters, scores and
     * flags written by saveGameState.
     */
    public static byte saveData[] = new byte[3321];
    private static byte gameOptions[];

    /**
     * Copies the store's first record into buffer and returns true only if a record existed. A
     * shorter record leaves the buffer's trailing bytes unchanged; a longer one is cut to
     * buffer.length. A missing store returns false without logging.
     */
    public static boolean loadRecord(String s, byte buffer[])
    {
        RecordStore store = null;
        boolean found = false;
        try {
            RecordEnumeration enumeration;
            // Opening with createIfNecessary false makes a missing store throw
            // RecordStoreNotFoundException instead of creating an empty one.
            if((enumeration = (store = RecordStore.openRecordStore(s, false)).enumerateRecords(null, null, false)).hasNextElement())
            {
                ByteArrayInputStream stream;
                (stream = new ByteArrayInputStream(enumeration.nextRecord())).read(buffer, 0, buffer.length);
                stream.close();
                found = true;
            }
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch(RecordStoreNotFoundException notFound)
        {

        }
        catch(Exception exception)
        {
            System.err.println(exception);
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception ignored) { }
        }
        return found;
    }

    public static void saveRecord(String s, byte data[], int length)
    {
        RecordStore store = null;
        try
        {
            // Deleting first, and ignoring a missing store, leaves exactly one record after
            // addRecord, so loadRecord's first record is always the newest.
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception) { }
        try
        {
            store = RecordStore.openRecordStore(s, true);
            store.addRecord(data, 0, length);
        }
        catch(Exception exception)
        {
            System.err.println(exception);
        }
        finally
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception ignored) { }
        }
        System.gc();
    }

    /**
     * Slots start zero-filled, so a slot with no stored record stays all zero.
     */
    public static byte[][] loadNameSlots() {
        if(nameSlots == null)
        {
            nameSlots = new byte[3][];
            for(int i = 0; i < 3; i++)
                nameSlots[i] = new byte[16];

            loadRecord("name0", nameSlots[0]);
            loadRecord("name1", nameSlots[1]);
            loadRecord("name2", nameSlots[2]);
        }
        return nameSlots;
    }

    public static boolean hasSavedNames()
    {
        loadNameSlots();
        byte names[][] = loadNameSlots();
        // A zero first byte marks an empty slot; one non-empty slot is enough to return true.
        if(names[0][0] == 0 && names[1][0] == 0 && names[2][0] == 0)
            return false;
        return true;
    }

    /**
     * Values outside -1..2 are forced to -1. saveData is cleared before the slot's record is
     * loaded, so a fresh slot starts empty.
     */
    public static void setProfile(int i)
    {
        profile = i;
        for(int n = 0; n < saveData.length; n++)
            saveData[n] = 0;
        switch(i) {
        case 0: // '\0'
            loadRecord("game0", saveData);
            break;

        case 1: // '\001'
            loadRecord("game1", saveData);
            break;

        case 2: // '\002'
            loadRecord("game2", saveData);
            break;

        case -1:
            break;
        default:
            profile = -1;
            break;
        }
        // An empty or missing slot, and profile -1, start at level 1.
        if(saveData[0] == 0)
            saveData[0] = 1;
    }

    /**
     * index must be 0 or 1. A missing options record reads as 0.
     */
    public static int getOption(int index)
    {
        if(gameOptions == null)
        {
            gameOptions = new byte[2];
            loadRecord("gameoptions", gameOptions);
        }
        return gameOptions[index];
    }

    public static int getCurrentLevel()
    {
        return saveData[0];
    }

    public static boolean isShortTimeModeSaved()
    {
        if(saveData[3320] == 1)
            return true;
        return false;
    }

    public static boolean isGameCompletedSaved()
    {
        if(saveData[3319] == 1)
            return true;
        return false;
    }

    /**
     * gameOptions must already be allocated by getOption, or this throws NullPointerException.
     * Both bytes are rewritten on every call.
     */
    public static void setOption(int index, int value)
    {
        gameOptions[index] = (byte)value;
        saveRecord("gameoptions", gameOptions, 2);
    }

    /**
     * Stored big-endian: 300 (0x12C) becomes bytes 0, 0, 1, 0x2C. It changes only the buffer until
     * saveProfile runs.
     */
    public static void setTimeRemaining(int timeRemaining)
    {
        saveData[3] = (byte)(timeRemaining >> 24);
        saveData[4] = (byte)(timeRemaining >> 16 & 0xff);
        saveData[5] = (byte)(timeRemaining >> 8 & 0xff);
        saveData[6] = (byte)(timeRemaining & 0xff);
    }

    /**
     * board is indexed [col][row][layer] and written layer by layer, so a cell sits at 7 +
     * layer*165 + row*15 + col. For example, layer 1, row 0, col 0 lands at 172. lives, level and
     * the tile and counter values keep only their low byte. moveHistory needs at least 640
     * entries.
     */
    public static void saveGameState(int lives, int pendingPoints, int totalPoints, int level, byte board[][][], short moveHistory[], int timeRemaining, int historyLength, int lastTileA, int lastTileB, int counterA, int counterB, boolean shortTimeMode, boolean gameCompleted)
    {
        saveData[0] = (byte)level;
        setTimeRemaining(timeRemaining);
        saveData[3308] = (byte)(pendingPoints >> 24);
        saveData[3309] = (byte)(pendingPoints >> 16 & 0xff);
        saveData[3310] = (byte)(pendingPoints >> 8 & 0xff);
        saveData[3311] = (byte)(pendingPoints & 0xff);
        saveData[3314] = (byte)(totalPoints >> 24);
        saveData[3315] = (byte)(totalPoints >> 16 & 0xff);
        saveData[3316] = (byte)(totalPoints >> 8 & 0xff);
        saveData[3317] = (byte)(totalPoints & 0xff);
        saveData[3302] = (byte)(historyLength >> 8);
        saveData[3303] = (byte)(historyLength & 0xff);
        saveData[3304] = (byte)lastTileA;
        saveData[3305] = (byte)lastTileB;
        saveData[3306] = (byte)counterA;
        saveData[3307] = (byte)counterB;
        saveData[3313] = (byte)lives;
        saveData[3320] = shortTimeMode ? (byte)1 : (byte)0;
        saveData[3319] = gameCompleted ? (byte)1 : (byte)0;
        int offset = 7;
        for(int layer = 0; layer < 6; layer++)
        {
            for(int row = 0; row < 11; row++)
                for(int col = 0; col < 15; col++)
                    saveData[offset++] = board[col][row][layer];
        }

        int historyOffset = 997;
        for(int n = 0; n < 640; n++)
        {
            saveData[historyOffset] = (byte)(moveHistory[n] >> 8);
            saveData[historyOffset + 1] = (byte)(moveHistory[n] & 0xff);
            historyOffset += 2;
        }
    }

    /**
     * Multi-byte fields are masked with 0xff to avoid sign extension. Single-byte fields are not
     * masked, so a saved 200 reads back as -56.
     */
    public static void loadGameState()
    {
        SolitaireBoard.historyLength = (saveData[3302] & 0xff) << 8;
        SolitaireBoard.historyLength |= saveData[3303] & 0xff;
        SolitaireBoard.lastTileA = saveData[3304];
        SolitaireBoard.lastTileB = saveData[3305];
        BoardListener.topIcon = saveData[3306];
        BoardListener.bottomIcon = saveData[3307];
        SolitaireBoard.level = saveData[0];
        SolitaireBoard.timeRemaining = (saveData[3] & 0xff) << 24;
        SolitaireBoard.timeRemaining |= (saveData[4] & 0xff) << 16;
        SolitaireBoard.timeRemaining |= (saveData[5] & 0xff) << 8;
        SolitaireBoard.timeRemaining |= saveData[6] & 0xff;
        SolitaireBoard.scoreStash = (saveData[3308] & 0xff) << 24;
        SolitaireBoard.scoreStash |= (saveData[3309] & 0xff) << 16;
        SolitaireBoard.scoreStash |= (saveData[3310] & 0xff) << 8;
        SolitaireBoard.scoreStash |= saveData[3311] & 0xff;
        SolitaireBoard.score = (saveData[3314] & 0xff) << 24;
        SolitaireBoard.score |= (saveData[3315] & 0xff) << 16;
        SolitaireBoard.score |= (saveData[3316] & 0xff) << 8;
        SolitaireBoard.score |= saveData[3317] & 0xff;
        SolitaireBoard.lives = saveData[3313];
        if(saveData[3320] == 1)
            GameCanvas.setShortTimeMode(true);
        else
            GameCanvas.setShortTimeMode(false);
        if(saveData[3319] == 1)
            GameCanvas.gameCompleted = true;
        else
            GameCanvas.gameCompleted = false;
        int offset = 7;
        for(int layer = 0; layer < 6; layer++)
        {
            for(int row = 0; row < 11; row++)
                for(int col = 0; col < 15; col++)
                    SolitaireBoard.board[col][row][layer] = saveData[offset++];

        }

        int historyOffset = 997;
        for(int n = 0; n < 640; n++)
        {
            // The high byte is shifted into place first, then the low byte is ORed in unsigned.
            SolitaireBoard.moveHistory[n] = (short)((saveData[historyOffset] & 0xff) << 8);
            SolitaireBoard.moveHistory[n] |= saveData[historyOffset + 1] & 0xff;
            historyOffset += 2;
        }

    }

    public static int getProfile()
    {
        return profile;
    }

    /**
     * Does nothing for profile -1. Otherwise nameSlots must be loaded, and name may be at most 16
     * bytes; a shorter name leaves the slot's remaining bytes unchanged.
     */
    public static void saveName(byte name[])
    {
        if(profile != -1)
        {
            System.arraycopy(name, 0, nameSlots[profile], 0, name.length);
            switch(profile) {
            case 0: // '\0'
                saveRecord("name0", nameSlots[0], 16);
                break;

            case 1: // '\001'
                saveRecord("name1", nameSlots[1], 16);
                break;

            case 2: // '\002'
                saveRecord("name2", nameSlots[2], 16);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Writes all 3321 bytes to the selected slot's store; profile -1 writes nothing.
     */
    public static void saveProfile()
    {
        switch(profile) {
        case 0: // '\0'
            saveRecord("game0", saveData, 3321);
            break;

        case 1: // '\001'
            saveRecord("game1", saveData, 3321);
            break;

        case 2: // '\002'
            saveRecord("game2", saveData, 3321);
            break;
        default:
            break;
        }
    }

}
