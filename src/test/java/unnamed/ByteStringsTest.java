/*
 * Checks a bitmap font and text-table class against fixed resources, using one instance loaded
 * once for the whole class from a glyph image, metrics and definition files plus two text files. A
 * stored text id is tied to its words by comparing its width with the width of the same literal
 * measured glyph by glyph, so no pixels need to be read for that. Drawing tests paint white glyphs
 * onto a black image and find the lit columns with litColumns. The language-switch test reloads
 * the English file in its finally block so that the other tests still see English texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unity.Emulator;

public class ByteStringsTest {
	/**
	 * Shared by every test; only the language-switch test changes its loaded texts, and it puts
	 * them back.
	 */
	private static ByteStrings font;

	@BeforeClass
	public static void load() {
		Emulator.start(); // images need the emulator's device
		font = new ByteStrings("/fnt1.png", "/fnt1.font", "/fnt1.def");
		font.loadFile("/en.dat");
		font.loadFile("/text.dat");
	}

	@Test
	public void languageSwitchChangesTextsButNotSharedOnes() {
		ByteStrings numbers = new ByteStrings("/numbers.png", "/numbers.font", "/fnt1.def");
		// numbers has its own glyph files but takes its texts from font, so after font loads the
		// French file numbers must measure the French text too.
		numbers.setFallback(font);
		assertEquals(font.measureText(font.toBytes("New Game")), font.measureId(0));
		// Taken before the switch, so the later check proves that loading /fr.dat leaves id 95
		// unchanged.
		int shared = font.measureId(95);
		font.loadFile("/fr.dat");
		try {
			assertEquals(font.measureText(font.toBytes("Nouvelle partie")), font.measureId(0));
			assertEquals(numbers.measureText(numbers.toBytes("Nouvelle partie")), numbers.measureId(0));
			assertEquals(shared, font.measureId(95));
		} finally {
			font.loadFile("/en.dat");
		}
	}

	@Test(expected = NullPointerException.class)
	public void missingResourceThrowsNullPointer() {
		// The constructor is expected to fail with a NullPointerException when a resource is
		// missing.
		new ByteStrings("/numbers.png", "/none.font", "/fnt1.def");
	}

	@Test
	public void formatNumberWritesEndedDigitsAtOffset() {
		byte[] buf = new byte[8];
		// The digits go in from index 2, so buf[2..5] must hold the codes for "2005".
		font.formatNumber(2005, buf, 2);
		byte[] digits = font.toBytes("2005");
		for (int i = 0; i < digits.length; i++) {
			assertEquals(digits[i], buf[2 + i]);
		}
		// Zero still writes one digit: buf[0] gets the code for '0' and buf[1] gets the 0 byte
		// that ends the digits.
		font.formatNumber(0, buf, 0);
		assertEquals(font.charCodes['0'], buf[0]);
		assertEquals(0, buf[1]);
	}

	@Test
	public void toBytesAndLengthRoundTripThroughCharTable() {
		String name = "Café 42";
		byte[] codes = font.toBytes(name);
		// length stops at the end of the codes, so "Café 42" counts 7 whatever size the array from
		// toBytes has.
		assertEquals(name.length(), ByteStrings.length(codes));
		char[] back = new char[256];
		// Built from 255 down to ' ' so that, where two characters share a code, the lowest
		// character wins; the decoded string must still equal the name.
		for (char c = 255; c >= ' '; c--) {
			back[font.charCodes[c] & 0xFF] = c;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ByteStrings.length(codes); i++) {
			sb.append(back[codes[i] & 0xFF]);
		}
		assertEquals(name, sb.toString());
	}

	@Test
	public void pagedDrawingReturnsZeroOnlyAtLastLine() {
		Graphics g = Image.createImage(240, 60).getGraphics();
		// text 70 has two lines
		assertTrue(font.drawItem(g, 120, 0, 0, 1, 70, 0, true, font.lineHeight) != 0);
		// Asking for one line of the two-line text 70 leaves more to draw, so the result is
		// nonzero; asking for two reaches the last line and returns 0.
		assertEquals(0, font.drawItem(g, 120, 0, 0, 2, 70, 0, true, font.lineHeight));
		Image image = blank();
		assertEquals(0, font.drawItem(image.getGraphics(), 4, 0, 1, 2, 70, 0, false, font.lineHeight));
		// line 1 is drawn at the given y, nothing below it
		assertTrue(litColumns(image, 0, font.lineHeight)[0] >= 4);
		// -1 means no lit pixel was found in any row below the first line.
		assertEquals(-1, litColumns(image, font.lineHeight, 60)[0]);
	}

	@Test
	public void idsDrawCentredAndLabelsFromLeftEdge() {
		Image image = blank();
		// drawId centres the text on x = 120, and drawLabel starts it at x = 10 on the row below.
		font.drawId(image.getGraphics(), 120, 0, 52);
		font.drawLabel(image.getGraphics(), 10, 20, 52);
		int width = font.measureId(52);
		int[] centred = litColumns(image, 0, 20);
		int[] left = litColumns(image, 20, 40);
		// For a width of 40, the centred span must lie within columns 100 to 140; the label may
		// start up to 2 columns to the right of x = 10, leaving room for glyph spacing.
		assertTrue(centred[0] >= 120 - width / 2 && centred[1] < 120 + width / 2 + 1);
		assertTrue(left[0] >= 10 && left[0] < 13 && left[1] < 10 + width);
	}

	@Test
	public void textIgnoresCallersClipAndKeepsIt() {
		Image image = blank();
		Graphics g = image.getGraphics();
		g.setClip(112, 0, 16, 8); // an arrow image drawn just before sets such a clip
		// The label lies wholly outside the clip, yet it must appear, and the caller's clip must
		// be the same afterwards.
		font.drawLabel(g, 4, 20, 52);
		assertTrue(litColumns(image, 20, 40)[0] >= 4);
		assertEquals(112, g.getClipX());
		assertEquals(8, g.getClipHeight());
	}

	private static Image blank() {
		Image image = Image.createImage(240, 60);
		image.getGraphics().fillRect(0, 0, 240, 60); // black: the glyphs are white
		return image;
	}

	/** First and last column with a lit pixel between rows top and bottom, -1 if none. */
	private static int[] litColumns(Image image, int top, int bottom) {
		// One row of the 240-pixel-wide test image is read at a time.
		int[] rgb = new int[240];
		int[] span = { -1, -1 };
		for (int y = top; y < bottom; y++) {
			image.getRGB(rgb, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++) {
				// Only the blue byte is tested; because the glyphs are white and the background is
				// black, that byte is enough.
				if ((rgb[x] & 0xFF) < 0x80) {
					continue;
				}
				// The -1 check is needed because -1 is smaller than every x and would otherwise
				// never be replaced.
				if (span[0] == -1 || x < span[0]) {
					span[0] = x;
				}
				span[1] = Math.max(span[1], x);
			}
		}
		return span;
	}
}
