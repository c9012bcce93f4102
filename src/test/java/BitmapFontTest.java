import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;

/** Measuring and line breaking with the generated small font. */
public class BitmapFontTest {
	private byte[] font;
	private byte[] header;

	@Before
	public void load() throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream("target/classes/smallfontea.rff"));
		font = new byte[in.available()];
		in.readFully(font);
		in.close();
		Object state = BitmapFont.decodeTable(null, font);
		header = (byte[]) ((Object[]) state)[1];
		BitmapFont.restoreState(state);
	}

	private int u16(int at) {
		return (font[at] & 0xff) << 8 | font[at + 1] & 0xff;
	}

	/** The advance of c from the file: codes from byte 13, then record offsets, then records. */
	private int width(String s) {
		int count = u16(9);
		int sum = 0;
		for (int k = 0; k < s.length(); k++) {
			int w = header[4];
			for (int i = 0; i < count; i++) {
				if (u16(13 + 2 * i) == s.charAt(k)) {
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
		assertArrayEquals(new short[] {2, 0, 8, 15, 92}, lines);
		text = EncodedText.fromString("one\\two", 0);
		lines = BitmapFont.computeLineBreaks(text, 0, text.length, null, 1000, (short) 92);
		assertArrayEquals(new short[] {2, 0, 4, 7, 92}, lines);
	}
}
