/*
 * Each test starts the MIDlet afresh through Emulator and walks its menus with key presses,
 * reading MatchScreen's screenMode and pageId to see where it stands and BitmapFont's texts to see
 * the language. Tests that call static methods directly first run frames(0), which pauses the loop
 * without a tick, so the calls never overlap a frame. One test restarts with the first run's
 * record store to see what was saved, and the After method stops whichever emulator the test left
 * in e.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start menu and the main menu's jobs, run from the JAD in MicroEmulator. */
public class MenuTest {
	// text id 8 is the start menu's "back" label
	private static final int BACK_TEXT = 8;
	/**
	 * Set by each test, since some start from a written JAD or a kept store; stop skips it when it
	 * was never set.
	 */
	private Emulator e;

	@After
	public void stop() throws Exception {
		if (e != null) {
			e.stop();
		}
	}

	/** From the start menu (language first, as Force-Locale: menu asks) to the main menu. */
	private void toMainMenu(int language, boolean sound) throws Exception {
		// Page 1 is the language page, and each RIGHT steps to the next language, so 1 picks
		// German in these tests.
		if (e.getInt("MatchScreen", "pageId") == 1) {
			for (int i = 0; i < language; i++) {
				e.press(Emulator.RIGHT);
			}
			e.press(Emulator.FIRE);
		}
		// The sound page starts on sound on; LEFT switches it off before fire goes on.
		if (!sound) {
			e.press(Emulator.LEFT);
		}
		e.press(Emulator.FIRE);
		e.waitFor("MatchScreen", "screenMode", 1);
		e.waitFor("GameCanvas", "state", 2);
	}

	@Test
	public void startReachesTheStartMenusLanguagePage() throws Exception {
		e = Emulator.start();
		// With no stored language, a fresh start opens screen mode 2 on page 1, in English.
		assertEquals(2, e.getInt("MatchScreen", "screenMode"));
		assertEquals(1, e.getInt("MatchScreen", "pageId"));
		assertEquals("Back", e.text(BACK_TEXT));
	}

	@Test
	public void aLanguageChoiceChangesTheTexts() throws Exception {
		e = Emulator.start();
		toMainMenu(1, true);
		assertEquals(1, e.call("BitmapFont", "getCurrentLocale", new Class[0], new Object[0]));
		assertEquals("Zurück", e.text(BACK_TEXT));
		// the main menu's language page switches back
		e.press(Emulator.DOWN, 3);
		e.press(Emulator.FIRE);
		assertEquals(8, e.getInt("MatchScreen", "pageId"));
		// Fire on the language page picks English again, and the texts change at once.
		e.press(Emulator.FIRE);
		assertEquals("Back", e.text(BACK_TEXT));
	}

	@Test
	public void settingsAndLanguageAreReadBackAfterARestart() throws Exception {
		e = Emulator.start();
		toMainMenu(1, false);
		// vars[0] follows the sound choice: 0 after switching it off here, 1 after leaving it on
		// further below.
		assertEquals(0, ((int[]) e.get("MatchScreen", "vars"))[0]);
		e.press(Emulator.DOWN, 2);
		e.press(Emulator.FIRE);
		// Page 21 holds the settings; two of them are changed with RIGHT and LEFT on the next two
		// rows, and the right soft key leaves the page before the MIDlet stops.
		assertEquals(21, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.DOWN);
		e.press(Emulator.RIGHT);
		e.press(Emulator.DOWN);
		e.press(Emulator.LEFT);
		e.press(Emulator.SOFT_RIGHT);
		e.stop();
		// The same JAD with the first run's record store, so whatever was saved is loaded at
		// start.
		e = Emulator.start("target/Football.jad", e.store());
		// the language is known now: the start menu opens on its sound page, in German
		assertEquals(2, e.getInt("MatchScreen", "pageId"));
		assertEquals("Zurück", e.text(BACK_TEXT));
		toMainMenu(0, true);
		int[] vars = (int[]) e.get("MatchScreen", "vars");
		// The two changed settings read back as 2 and 0.
		assertEquals(2, vars[3]);
		assertEquals(0, vars[4]);
		assertEquals(1, vars[0]);
	}

	@Test
	public void aTableKeptInTheFirstLocalesFileLoadsFromItUnderAnotherLocale() throws Exception {
		e = Emulator.start();
		toMainMenu(0, true);
		// Pauses the loop without a tick so that the static calls below cannot run beside a frame.
		e.frames(0);
		// table 3, the in-match menu's, in English
		e.call("BitmapFont", "loadLocale", new Class[] {int.class}, new Object[] {3});
		short[] counts = (short[]) e.get("BitmapFont", "stringCounts");
		// The counts of tables 0 to 2 add up to the first global id of table 3; counts of 10, 20
		// and 30 would make it 60.
		int first = counts[0] + counts[1] + counts[2];
		StringBuffer english = new StringBuffer();
		for (int id = first; id < first + counts[3]; id++) {
			english.append(e.text(id)).append('|');
		}
		// the header again, with table 3 flagged as kept in the first locale's file only
		byte[] header = (byte[]) e.call("ResourceIndex", "readEntry", new Class[] {String.class}, new Object[] {"/hdr"});
		header[header.length - 7] |= 64;
		e.call("BitmapFont", "loadHeader", new Class[] {byte[].class}, new Object[] {header});
		// In locale 1, table 3 must now load from the first locale's file, so every text must
		// match the English list.
		e.call("BitmapFont", "setLocale", new Class[] {int.class}, new Object[] {1});
		e.call("BitmapFont", "loadLocale", new Class[] {int.class}, new Object[] {3});
		StringBuffer loaded = new StringBuffer();
		for (int id = first; id < first + counts[3]; id++) {
			loaded.append(e.text(id)).append('|');
		}
		assertEquals(english.toString(), loaded.toString());
	}

	@Test
	public void aGridStepsOverCellsOfEachSize() throws Exception {
		e = Emulator.start();
		e.frames(0);
		// a row of three cells: a region image (5 bytes), a shirt (4) and a text (10)
		byte[] grid = {10, 1, 1, 1, 0, 0, 0, 3, 1, 0, 0, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0};
		e.set("MatchScreen", "decodeBuffer", grid);
		// elementSize from offset 0 must cover all 21 bytes of the row, stepping over each cell by
		// its own size.
		assertEquals(grid.length, e.call("MatchScreen", "elementSize", new Class[] {int.class}, new Object[] {0}));
	}

	@Test
	public void theAboutPageShowsTheJadsVersion() throws Exception {
		e = Emulator.start();
		toMainMenu(0, true);
		e.press(Emulator.DOWN, 4);
		e.press(Emulator.FIRE);
		assertEquals(7, e.getInt("MatchScreen", "pageId"));
		// A MIDlet-Version of 1.2.3 must show as appVer {1, 2, 3} on page 7, which is four items
		// down the main menu.
		String[] version = e.midlet.getAppProperty("MIDlet-Version").split("\\.");
		int[] shown = (int[]) e.get("MatchScreen", "appVer");
		for (int i = 0; i < 3; i++) {
			assertEquals(Integer.parseInt(version[i]), shown[i]);
		}
		assertTrue(((Boolean) e.get("MatchScreen", "showVersion")).booleanValue());
	}

	@Test
	public void aLinkReachesPlatformRequestAndEndsTheGame() throws Exception {
		// The written JAD carries one Link-pro-1 property, which puts a links item in the main
		// menu and makes the menu page 3 instead of 2.
		e = Emulator.start(Emulator.jad("links", "Football.jar", new String[] {"Link-pro-1", "http://localhost/more"}), null);
		toMainMenu(0, true);
		assertEquals(3, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.DOWN, 5);
		e.press(Emulator.FIRE);
		// Fire on page 32 passes the URL to platformRequest, where Emulator records it and returns
		// false; EURO2008.screen null shows that the MIDlet was closed after it.
		assertEquals(32, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.FIRE);
		assertEquals("[http://localhost/more]", e.requests.toString());
		assertNull(e.get("EURO2008", "screen"));
	}

	@Test
	public void withoutLinksTheMainMenuHasNoLinksItem() throws Exception {
		e = Emulator.start();
		toMainMenu(0, true);
		// With no link property, extraMode stays -1 and the main menu is page 2.
		assertEquals(-1, e.getInt("MatchScreen", "extraMode"));
		assertEquals(2, e.getInt("MatchScreen", "pageId"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		e = Emulator.start();
		toMainMenu(0, true);
		// Without links, the sixth item is exit: it clears EURO2008.screen and the loop's running
		// flag.
		e.press(Emulator.DOWN, 5);
		e.press(Emulator.FIRE);
		assertNull(e.get("EURO2008", "screen"));
		assertFalse(((Boolean) e.get("GameCanvas", "running")).booleanValue());
	}

	@Test
	public void thePausedLoopTakesNoKeysUntilStartAppResumesIt() throws Exception {
		e = Emulator.start();
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(e.midlet);
		// While paused, the loop does not take the FIRE; press returns once it sees the paused
		// flag, and the page stays 1.
		access.pauseApp();
		e.press(Emulator.FIRE);
		assertEquals(1, e.getInt("MatchScreen", "pageId"));
		// resumed, the loop takes the key kept while it was paused
		access.startApp();
		// settle waits until the loop has taken the held key and finished the step it started,
		// which reaches page 2.
		e.settle();
		assertEquals(2, e.getInt("MatchScreen", "pageId"));
	}
}
