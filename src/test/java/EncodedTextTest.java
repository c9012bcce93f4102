/*
 * Checks EncodedText through its public calls on plain ASCII strings, comparing each result's
 * toString and its encoding code. Encoding 0 is the wide form in these cases, and the tests cover
 * how templates, concat and append settle on a result's encoding.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** EncodedText's templates, joins and writable texts, with characters below 128 only. */
public class EncodedTextTest {
	/**
	 * Builds a fixed text of the given encoding; as the append test shows, such a text does not
	 * take appends.
	 */
	private static EncodedText t(String s, int encoding) {
		return EncodedText.fromString(s, encoding);
	}

	@Test
	public void formatTemplateFillsPlaceholdersAndKeepsOtherEscapes() {
		EncodedText[] names = {t("Ann", 1), t("Bob", 1)};
		// A backslash and a digit pick a replacement by index, so "\1 met \0" puts Bob first; a
		// doubled backslash becomes one, and "\x", with no digit, stays as written.
		EncodedText out = t("\\1 met \\0: a\\\\b \\x", 1).formatTemplate(names);
		assertEquals("Bob met Ann: a\\b \\x", out.toString());
		assertEquals(1, out.getEncoding());
		// a wide replacement makes the narrow template and the narrow replacement wide
		out = t("\\0-\\1", 1).formatTemplate(new EncodedText[] {t("ab", 0), t("cd", 1)});
		assertEquals(0, out.getEncoding());
		assertEquals("ab-cd", out.toString());
		// writable replacements keep their encodings
		EncodedText[] writable = {EncodedText.allocate(2, 0).append(t("ab", 0)),
				EncodedText.allocate(2, 1).append(t("cd", 1))};
		assertEquals("ab!", t("\\0!", 0).formatTemplate(writable).toString());
		out = t("\\1!", 1).formatTemplate(writable);
		assertEquals(1, out.getEncoding());
		assertEquals("cd!", out.toString());
	}

	@Test
	public void concatKeepsTheLeftEncodingOnlyForANarrowRight() {
		// A right text of encoding 1 leaves the left's 2 in place, while a right text of 2 after a
		// left of 1 turns the result to 0.
		EncodedText out = t("ab", 2).concat(t("cd", 1));
		assertEquals(2, out.getEncoding());
		assertEquals("abcd", out.toString());
		out = t("ab", 1).concat(t("cd", 2));
		assertEquals(0, out.getEncoding());
		assertEquals("abcd", out.toString());
	}

	@Test
	public void onlyAllocatedTextsTakeAppendsAndNeverWideIntoNarrow() {
		EncodedText text = EncodedText.allocate(8, 1).append(t("ab", 1)).append(t("cd", 2));
		assertEquals("abcd", text.append(t("ef", 0)).toString());
		EncodedText fixed = t("xy", 1);
		assertEquals("xy", fixed.append(t("z", 1)).toString());
	}

	@Test
	public void aSubstringSharesItsTextAndIsReadOnly() {
		EncodedText text = EncodedText.allocate(5, 1).append(t("hello", 1));
		EncodedText sub = text.substring(1, 4);
		// Index 1 of "hello" is the substring's index 0, so the write through the parent shows in
		// it, while the write through the substring is dropped.
		text.setCharAt(1, 'a');
		sub.setCharAt(0, 'x');
		assertEquals("all", sub.toString());
		assertEquals("hallo", text.toString());
	}
}
