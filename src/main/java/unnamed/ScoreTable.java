package unnamed;

/**
 * The high score table, best first, kept in the record store "scores": a count byte, then for
 * each entry a 4-byte big-endian score and a 16-byte name of glyph codes ended by 0.
 */
public final class ScoreTable
{
    private static final int MAX_ENTRIES = 10;
    private static final int NAME_LENGTH = 16;
    private static final int ENTRY_LENGTH = 4 + NAME_LENGTH;

    public int count;
    public int[] scores = new int[MAX_ENTRIES];
    public byte[][] names = new byte[MAX_ENTRIES][NAME_LENGTH];

    /* Starts from the stored table, so a score added before the table is shown keeps the others */
    public ScoreTable()
    {
        load();
    }

    public final void load()
    {
        // Sized for a full table, 1 + 10 * 20 = 201 bytes, so any shorter saved record fits.
        byte[] data = new byte[1 + MAX_ENTRIES * ENTRY_LENGTH];
        count = 0;
        if (!RecordSaver.loadRecord("scores", data))
        {
            return;
        }
        // The stored count is used as it stands; the loop below relies on it being 0..10.
        count = data[0];
        for (int i = 0; i < count; i++)
        {
            int offset = 1 + i * ENTRY_LENGTH;
            // The & 0xff stops a byte's sign spreading into the upper bits. Bytes 00 00 01 2C give
            // 300.
            scores[i] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
            System.arraycopy(data, offset + 4, names[i], 0, NAME_LENGTH);
        }
    }

    public final void save()
    {
        // Only the kept entries are written: 3 entries give 1 + 3 * 20 = 61 bytes.
        byte[] data = new byte[1 + count * ENTRY_LENGTH];
        data[0] = (byte) count;
        for (int i = 0; i < count; i++)
        {
            int offset = 1 + i * ENTRY_LENGTH;
            data[offset] = (byte) (scores[i] >> 24);
            data[offset + 1] = (byte) (scores[i] >> 16);
            data[offset + 2] = (byte) (scores[i] >> 8);
            data[offset + 3] = (byte) scores[i];
            System.arraycopy(names[i], 0, data, offset + 4, NAME_LENGTH);
        }
        RecordSaver.saveRecord("scores", data, data.length);
    }

    /** Puts the score in its place, best first; one lower than a full table's last is dropped. */
    public final void addScore(byte[] name, int score)
    {
        int place = 0;
        // Using >= places a new score after the equal ones, so on a tie the older entry stays
        // higher.
        while (place < count && scores[place] >= score)
        {
            place++;
        }
        // This holds only for a full table whose every score is at least the new one.
        if (place == MAX_ENTRIES)
        {
            return;
        }
        // On a full table the count stays at 10 and the shift below pushes the last entry out.
        if (count < MAX_ENTRIES)
        {
            count++;
        }
        for (int i = count - 1; i > place; i--)
        {
            scores[i] = scores[i - 1];
            System.arraycopy(names[i - 1], 0, names[i], 0, NAME_LENGTH);
        }
        scores[place] = score;
        // A fresh, zeroed array, so a name shorter than 16 is ended by 0. A name of 16 or more is
        // cut to 16 with no end byte.
        names[place] = new byte[NAME_LENGTH];
        System.arraycopy(name, 0, names[place], 0, Math.min(name.length, NAME_LENGTH));
    }
}
