/*
 * Checks BitmapFont against the built small font in target/classes. Before each test, load decodes
 * the font's table without an image and installs that state, so measuring, line breaking and glyph
 * mapping run without drawing. The helper width recomputes expected advances straight from the
 * file's bytes instead of asking BitmapFont. Only the drawing test starts the Emulator, and it
 * stops it in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Measuring and line breaking with the generated small font. */
public class BitmapFontTest {
	private byte[] font;
	private byte[] header;

	private static byte[] read(String name) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream("target/classes/" + name));
		byte[] data = new byte[in.available()];
		in.readFully(data);
		in.close();
		return data;
	}

	@Before
	public void load() throws Exception {
		font = read("smallfontea.rff");
		Object state = BitmapFont.decodeTable(null, font);
		// Element 1 of the decoded state is the header these tests read: [4] is the advance of a
		// code the font lacks, and [5] is the spacing added after every character.
		header = (byte[]) ((Object[]) state)[1];
		BitmapFont.restoreState(state);
	}

	private int u16(int at) {
		return (font[at] & 0xff) << 8 | font[at + 1] & 0xff;
	}

	/** The advance of c from the file: codes from byte 13, then record offsets, then records. */
	private int width(String s) {
		// The code count is the big-endian short at byte 9. With count = 3, the offsets start at
		// byte 19 and the records at byte 25.
		int count = u16(9);
		int sum = 0;
		for (int k = 0; k < s.length(); k++) {
			int w = header[4];
			for (int i = 0; i < count; i++) {
				if (u16(13 + 2 * i) == s.charAt(k)) {
					// The last matching code wins, and a record's first byte is its advance.
					w = font[13 + 4 * count + u16(13 + 2 * count + 2 * i)] & 0xff;
				}
			}
			sum += header[5] + w;
		}
		return sum;
	}

	private static int measure(String s, int start, int len) {
		return BitmapFont.measureText(EncodedText.fromString(s, 0), start, len);
	}

	@Test
	public void measureTextAddsTheFontsWidthsAndTheMissingGlyphAdvance() {
		assertEquals(width("Hello, World!"), measure("Hello, World!", 0, 13));
		assertEquals(width("World"), measure("Hello, World!", 7, 5));
		// a tab is below the font's codes, \u00c0 falls between two of them
		assertEquals(2 * (header[5] + header[4]), measure("\t\u00c0", 0, 2));
	}

	@Test
	public void linesBreakAfterTheLastSpaceThatFitsOrAtABackslash() {
		EncodedText text = EncodedText.fromString("one two six ten", 0);
		short[] lines = BitmapFont.computeLineBreaks(text, 0, text.length, null, width("one two"), (short) 92);
		// The result holds the line count, each line's start, the end of the range and the passed
		// short, in that order. The break falls after the space at index 7, so the second line
		// starts at 8.
		assertArrayEquals(new short[] {2, 0, 8, 15, 92}, lines);
		text = EncodedText.fromString("one\\two", 0);
		lines = BitmapFont.computeLineBreaks(text, 0, text.length, null, 1000, (short) 92);
		// The backslash at index 3 ends the first line and is skipped, so the second line starts
		// at 4.
		assertArrayEquals(new short[] {2, 0, 4, 7, 92}, lines);
		// a range from an offset
		text = EncodedText.fromString("one two six ten", 0);
		lines = BitmapFont.computeLineBreaks(text, 4, 11, null, width("two six"), (short) 92);
		assertArrayEquals(new short[] {2, 4, 12, 15, 92}, lines);
	}

	@Test
	public void aTableDecodedWithItsImageDrawsText() throws Exception {
		Emulator e = Emulator.start();
		try {
			byte[] png = read("font_small.png");
			Image target = Image.createImage(60, 20);
			Graphics g = target.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 60, 20);
			BitmapFont.setGraphics(g);
			BitmapFont.restoreState(BitmapFont.decodeTable(Image.createImage(png, 0, png.length), font));
			BitmapFont.drawText(EncodedText.fromString("Hi", 0), 0, 2, 0, 0, 0);
			int[] pixels = new int[60 * 20];
			target.getRGB(pixels, 0, 60, 0, 0, 60, 20);
			int lit = 0;
			for (int i = 0; i < pixels.length; i++) {
				// The target was filled black, so any pixel with a nonzero colour was drawn by
				// drawText.
				lit += (pixels[i] & 0xffffff) != 0 ? 1 : 0;
			}
			assertTrue(lit > 0);
		} finally {
			e.stop();
		}
	}

	@Test
	public void glyphsMapBetweenLocalesAndACodeWithoutOneGivesMinusOne() {
		// the font again with a code table for locale 2: each code below 128 to its own glyph key
		int count = u16(9);
		byte[] withTable = Arrays.copyOf(font, font.length + 512);
		withTable[3] |= 4;
		for (int c = 0; c < 256; c++) {
			// Codes without a glyph, and every code from 128 up, get count, one past the last key,
			// which mapGlyph must report as -1.
			int key = count;
			for (int i = 0; i < count && c < 128; i++) {
				key = u16(13 + 2 * i) == c ? i : key;
			}
			withTable[font.length + 2 * c] = (byte) (key >> 8);
			withTable[font.length + 2 * c + 1] = (byte) key;
		}
		BitmapFont.restoreState(BitmapFont.decodeTable(null, withTable));
		assertEquals('A', BitmapFont.mapGlyph((short) 'A', 0, 2));
		assertEquals('A', BitmapFont.mapGlyph((short) 'A', 2, 0));
		assertEquals(-1, BitmapFont.mapGlyph((short) 0x2603, 0, 0));
		assertEquals(-1, BitmapFont.mapGlyph((short) 0xff, 2, 0));
	}
}
