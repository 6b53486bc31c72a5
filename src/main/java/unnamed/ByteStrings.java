package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Name: ByteStrings
 * Function: Bitmap font plus the table of texts by id. A text is a byte array of glyph codes ended
 * by 0; '|' in a text starts a new line. Coordinates are the top of the text.
 *
 * Files: the .def file is one line of UTF-8 text, the n-th character of it has glyph code n. The
 * .font file holds whitespace separated numbers: the line height, then the width of each glyph in
 * code order. The .png is one row of glyphs, line height tall, each as wide as its width.
 * A .dat file holds one text per line, "id text" in UTF-8; lines not starting with a digit are
 * skipped, and loading a file replaces only the ids it holds.
 */
public final class ByteStrings
{
    /**
     * Code 255 marks a line break, so a glyph with code 255 is never drawn as a glyph.
     */
    private static final byte LINE_BREAK = (byte) 0xFF;

    public int lineHeight;
    public int charWidth; //Width of the widest glyph
    public byte[] charCodes = new byte[256]; //Glyph code of each char, unknown chars give a space

    private Image glyphs;
    private int[] glyphX;
    private int[] glyphWidth;
    /**
     * 256 ids; each starts as the empty text, a lone 0.
     */
    private byte[][] texts = new byte[256][];
    private byte[] label;

    /* A resource that is missing or cannot be read gives a NullPointerException*/
    public ByteStrings(String png, String font, String def)
    {
        String chars = readText(def);
        String metrics = readText(font);

        int count = chars.length();
        // Trailing control characters are not glyphs and would shift no code, but they would count
        // toward the glyph total.
        while (count > 0 && chars.charAt(count - 1) < ' ')
        {
            count--; //Line end of the .def file
        }
        // One extra slot because codes start at 1: code 0 ends a text, and slot 0 stays at width
        // 0.
        glyphX = new int[count + 1];
        glyphWidth = new int[count + 1];
        int pos = 0;
        int value = 0;
        int field = 0;
        boolean inNumber = false;
        for (int i = 0; i <= metrics.length(); i++)
        {
            // A space after the end closes a number the file ends on.
            char c = i < metrics.length() ? metrics.charAt(i) : ' ';
            if (c >= '0' && c <= '9')
            {
                value = value * 10 + (c - '0');
                inNumber = true;
            }
            else if (inNumber)
            {
                // Field 0 is the line height and fields 1..count are widths in code order; extra
                // numbers are ignored. glyphX is the running sum: widths 5, 7, 4 give x 0, 5, 12.
                if (field == 0)
                {
                    lineHeight = value;
                }
                else if (field <= count)
                {
                    glyphX[field] = pos;
                    glyphWidth[field] = value;
                    pos += value;
                    if (value > charWidth)
                    {
                        charWidth = value;
                    }
                }
                field++;
                value = 0;
                inNumber = false;
            }
        }

        // " ABC" gives space code 1. With no space in the .def file this is 0, so unknown
        // characters end the text where they stand.
        byte space = (byte) (chars.indexOf(' ') + 1);
        for (int c = 0; c < charCodes.length; c++)
        {
            charCodes[c] = space;
        }
        for (int i = 0; i < count; i++)
        {
            char c = chars.charAt(i);
            // Characters of 256 or more in the .def file get no mapping and cannot be reached.
            if (c < charCodes.length && c >= ' ')
            {
                charCodes[c] = (byte) (i + 1);
            }
        }
        // Set last, so '|' is a line break even if the .def file lists it.
        charCodes['|'] = LINE_BREAK;

        // One shared array serves as every id's empty text.
        byte[] empty = new byte[1];
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = empty;
        }

        try
        {
            glyphs = Image.createImage(png);
        }
        catch (IOException e)
        {
            // Reported as a NullPointerException naming the resource, like readText's failures.
            throw new NullPointerException(png);
        }
    }

    private static String readText(String name)
    {
        InputStream in = ByteStrings.class.getResourceAsStream(name);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded only once the whole file is read, so multi-byte characters are never split.
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (IOException e)
        {
            throw new NullPointerException(name);
        }
    }

    /* Load texts by id; ids not in the file keep their text*/
    public final void loadFile(String name)
    {
        String data = readText(name);
        int start = 0;
        while (start < data.length())
        {
            int end = data.indexOf('\n', start);
            if (end < 0)
            {
                end = data.length();
            }
            int stop = end;
            // Drops the '\r' of a CRLF line end.
            if (stop > start && data.charAt(stop - 1) == '\r')
            {
                stop--;
            }
            int id = 0;
            int i = start;
            // Leading digits are the id, and it must be below 256: "12 Hello" gives id 12 and text
            // "Hello", while "12" alone gives an empty text.
            while (i < stop && data.charAt(i) >= '0' && data.charAt(i) <= '9')
            {
                id = id * 10 + (data.charAt(i) - '0');
                i++;
            }
            if (i > start)
            {
                // The one character after the id is skipped as the separator, whatever it is.
                texts[id] = toBytes(data.substring(i < stop ? i + 1 : stop, stop));
            }
            start = end + 1;
        }
    }

    /* The number font draws the texts of the text font*/
    public final void setFallback(ByteStrings font)
    {
        // The array itself is shared, so a later loadFile on either font changes both; texts are
        // coded with the loading font's charCodes.
        texts = font.texts;
    }

    public final void setLabel(String text)
    {
        label = toBytes(text);
    }

    /* Glyph codes of a string, ended by 0*/
    public final byte[] toBytes(String s)
    {
        // The extra last byte stays 0 as the end marker.
        byte[] b = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Characters of 256 or more get the space code.
            b[i] = c < charCodes.length ? charCodes[c] : charCodes[' '];
        }
        return b;
    }

    /* Number of codes before the ending 0*/
    public static int length(byte[] text)
    {
        int n = 0;
        // Also stops at the array's end for an array with no 0.
        while (n < text.length && text[n] != 0)
        {
            n++;
        }
        return n;
    }

    /* Write value as digit codes into buf from offset, ended by 0*/
    public final void formatNumber(int value, byte[] buf, int offset)
    {
        // buf needs room for the sign, the digits and the ending 0: -305 takes 5 bytes.
        if (value < 0)
        {
            buf[offset++] = charCodes['-'];
            value = -value;
        }
        int digits = 1;
        // Digits are counted first because they are written from the last: 305 has 3, so
        // buf[offset + 3] gets the 0.
        for (int v = value / 10; v != 0; v /= 10)
        {
            digits++;
        }
        buf[offset + digits] = 0;
        do
        {
            buf[offset + --digits] = charCodes['0' + value % 10];
            value /= 10;
        }
        while (digits > 0);
    }

    /* Width of a text up to its end or first line break*/
    private int lineWidth(byte[] text, int start)
    {
        int w = 0;
        for (int i = start; i < text.length && text[i] != 0 && text[i] != LINE_BREAK; i++)
        {
            // Masked because codes from 128 up are negative as bytes.
            w += glyphWidth[text[i] & 0xFF];
        }
        return w;
    }

    public final int measureId(int id)
    {
        return lineWidth(texts[id], 0);
    }

    public final int measureText(byte[] text)
    {
        return lineWidth(text, 0);
    }

    public final int bufferWidth(StringBuffer text)
    {
        return lineWidth(toBytes(text.toString()), 0);
    }

    /* Draw one line with its left edge at x; returns the index after it. Like ImageLibrary.drawImage
     * each glyph sets its own clip, so text shows whatever clip the caller left (the about page
     * draws its text right after an arrow image); the caller's clip is set back afterwards.*/
    private int drawLine(Graphics g, int x, int y, byte[] text, int start)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int i = start;
        for (; i < text.length && text[i] != 0 && text[i] != LINE_BREAK; i++)
        {
            int code = text[i] & 0xFF;
            // Clipped to one glyph cell, and the strip is shifted left by the glyph's x, so only
            // that glyph shows.
            g.setClip(x, y, glyphWidth[code], lineHeight);
            g.drawImage(glyphs, x - glyphX[code], y, Graphics.TOP | Graphics.LEFT);
            x += glyphWidth[code];
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Index of the 0 or the break, so a caller can step past it.
        return i;
    }

    /* Text id, centred on x*/
    public final void drawId(Graphics g, int x, int y, int id)
    {
        drawTextCentered(g, x, y, texts[id]);
    }

    /* Text id, left edge at x*/
    public final void drawLabel(Graphics g, int x, int y, int id)
    {
        drawLine(g, x, y, texts[id], 0);
    }

    /* Codes, left edge at x*/
    public final void drawText(Graphics g, int x, int y, byte[] text)
    {
        drawLine(g, x, y, text, 0);
    }

    /* Codes, centred on x*/
    public final void drawTextCentered(Graphics g, int x, int y, byte[] text)
    {
        // Centres and draws only the first line, since lineWidth and drawLine stop at a break.
        drawLine(g, x - (lineWidth(text, 0) >> 1), y, text, 0);
    }

    /* String, centred on x*/
    public final void drawString(Graphics g, int x, int y, String text)
    {
        drawTextCentered(g, x, y, toBytes(text));
    }

    /* Draw lines from..to-1 of a text, line 'from' at y, each centred on x or with its left edge
     * at x. unused is 0 at every call. Returns how many lines follow 'to', 0 once the last line
     * has been drawn.*/
    public final int drawItem(Graphics g, int x, int y, int from, int to, int id, int unused, boolean centred, int step)
    {
        byte[] text = texts[id];
        int line = 0;
        int i = 0;
        // For "a|b|c" with from 1 and to 2, only "b" is drawn, at y, and 1 is returned for "c";
        // lines outside the range are scanned past.
        while (true)
        {
            if (line >= from && line < to)
            {
                int left = centred ? x - (lineWidth(text, i) >> 1) : x;
                i = drawLine(g, left, y + (line - from) * step, text, i);
            }
            else
            {
                while (i < text.length && text[i] != 0 && text[i] != LINE_BREAK)
                {
                    i++;
                }
            }
            line++;
            if (i >= text.length || text[i] != LINE_BREAK)
            {
                break;
            }
            i++;
        }
        return line > to ? line - to : 0;
    }
}
