package jq;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's text: the strings of /strings.txt ("<id> <text>" a line), drawn in white in a
// system font with the left edge at x and the top at y.
public final class GameFont {

    // Width the caller lays its text out in; the system font needs nothing more from it.
    public int viewWidth;
    public int lineHeight;

    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Ids run below 256
    private final String[] strings = new String[256];

    public GameFont() throws IOException {
        // Lines are as tall as the system font.
        lineHeight = font.getHeight();
        viewWidth = GameDisplay.width;
        InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/strings.txt"), "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = in.read();
            // A line ends at '\n' or at the end of the stream, so a last line without a newline is
            // still read; trim removes a '\r' and surrounding spaces.
            if (c == '\n' || c == -1) {
                String s = line.toString().trim();
                int space = s.indexOf(' ');
                // Lines without a space after the id are skipped; an id that is not a number, or
                // one of 256 or more, throws out of the constructor.
                if (space > 0) {
                    strings[Integer.parseInt(s.substring(0, space))] = s.substring(space + 1);
                }
                line.setLength(0);
            } else {
                // Each UTF-16 unit read is appended as it comes.
                line.append((char) c);
            }
        } while (c != -1);
        in.close();
    }

    public String getString(int id) {
        // null for an id the file did not define.
        return strings[id];
    }

    public int idWidth(int id) {
        return font.stringWidth(strings[id]);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int textWidth(StringBuffer text) {
        return font.stringWidth(text.toString());
    }

    public void drawId(Graphics g, int x, int y, int id) {
        drawString(g, x, y, strings[id]);
    }

    public void drawText(Graphics g, int x, int y, StringBuffer text) {
        drawString(g, x, y, text.toString());
    }

    void drawString(Graphics g, int x, int y, String s) {
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // Anchored at the top-left, as the class comment gives the coordinates.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
