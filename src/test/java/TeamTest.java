/*
 * Each test starts the MIDlet, goes to the main menu and opens the friendly menu, page 9, then
 * either walks the team pages with keys or calls MatchScreen's static methods directly. Team
 * choices are kept in MatchScreen.vars and pass to GameCanvas fields at kick-off, where several
 * tests compare them. Team names are texts 222 onwards, 13 to a group, so the team at group g and
 * index i has text id 222 + g * 13 + i.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The friendly's set-up pages and the team data rules beneath them, in MicroEmulator. */
public class TeamTest {
	private Emulator e;

	@Before
	public void toTheFriendlyMenu() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.press(Emulator.FIRE);
		assertEquals(9, e.getInt("MatchScreen", "pageId"));
	}

	@After
	public void stop() throws Exception {
		e.stop();
	}

	private int[] vars() throws Exception {
		return (int[]) e.get("MatchScreen", "vars");
	}

	/** From the friendly menu through the team pick to the team menu (page 16). */
	private void pickTeams() throws Exception {
		e.press(Emulator.FIRE);
		assertEquals(15, e.getInt("MatchScreen", "pageId"));
		// RIGHT on the third and on the fourth row each changes a pick before fire goes on to page
		// 16.
		e.press(Emulator.DOWN, 2);
		e.press(Emulator.RIGHT);
		e.press(Emulator.DOWN);
		e.press(Emulator.RIGHT);
		e.press(Emulator.FIRE);
		assertEquals(16, e.getInt("MatchScreen", "pageId"));
	}

	@Test
	public void aFriendlyPickReachesTheCanvasWithNamesKitsAndLineups() throws Exception {
		pickTeams();
		int[] v = vars();
		// vars 230 and 200 give the home team's group and index, and 232 and 201 the away team's;
		// group 2, index 6 is text 254.
		String home = e.text(222 + v[230] * 13 + v[200]);
		String away = e.text(222 + v[232] * 13 + v[201]);
		assertFalse(home.equals(away));
		// Fire on the team menu kicks off, passing the names, team info, player names and ids to
		// the canvas.
		e.press(Emulator.FIRE);
		Object[] names = (Object[]) e.get("GameCanvas", "teamNames");
		assertEquals(home, String.valueOf(names[0]));
		assertEquals(away, String.valueOf(names[1]));
		int[][] info = (int[][]) e.get("GameCanvas", "teamInfo");
		assertEquals(1, info[0][0]);
		assertEquals(0, info[1][0]);
		// Entries 5 to 9 of the two sides' team info must differ.
		assertFalse(Arrays.equals(Arrays.copyOfRange(info[0], 5, 10), Arrays.copyOfRange(info[1], 5, 10)));
		char[][][] players = (char[][][]) e.get("GameCanvas", "playerNameChars");
		assertTrue(players[0][0][0] != 0 && players[1][0][0] != 0);
		byte[][] ids = (byte[][]) e.get("GameCanvas", "playerIds");
		// Side 0's line-up on the canvas must equal vars 210 to 220, slot by slot.
		for (int slot = 0; slot < 11; slot++) {
			assertEquals(v[210 + slot], ids[0][slot]);
		}
	}

	@Test
	public void aRandomFriendlyPicksTwoDifferentTeams() throws Exception {
		e.press(Emulator.DOWN, 2);
		// The third item of the friendly menu starts a match at once, state 5, with both teams
		// drawn at random.
		e.press(Emulator.FIRE);
		e.waitFor("GameCanvas", "state", 5);
		Object[] names = (Object[]) e.get("GameCanvas", "teamNames");
		assertFalse(String.valueOf(names[0]).equals(String.valueOf(names[1])));
	}

	@Test
	public void aLineupSwapMovesThePlayers() throws Exception {
		pickTeams();
		// Opens the line-up page, the team menu's second item, and reads row 0's text lines before
		// and after a swap.
		e.press(Emulator.DOWN, 1);
		e.press(Emulator.FIRE);
		Object[][] lines = (Object[][]) e.get("MatchScreen", "textLines");
		String first = String.valueOf(lines[0][0]);
		String third = String.valueOf(lines[0][2]);
		// Fire marks slot 0, two downs and fire swap it with slot 2, so vars 210 and 212 exchange
		// 0 and 2 and the two lines change places.
		e.press(Emulator.FIRE);
		e.press(Emulator.DOWN, 2);
		e.press(Emulator.FIRE);
		assertEquals(2, vars()[210]);
		assertEquals(0, vars()[212]);
		lines = (Object[][]) e.get("MatchScreen", "textLines");
		assertEquals(third, String.valueOf(lines[0][0]));
		assertEquals(first, String.valueOf(lines[0][2]));
	}

	@Test
	public void aFormationChangeMovesTheMarkers() throws Exception {
		pickTeams();
		e.press(Emulator.DOWN, 2);
		e.press(Emulator.FIRE);
		assertEquals(19, e.getInt("MatchScreen", "pageId"));
		// Copies the rows by value, since the page may rewrite the same arrays in place and a kept
		// reference would then always equal the new state.
		int[][] before = copy((int[][]) e.get("MatchScreen", "formationSlots"));
		e.press(Emulator.RIGHT);
		int[][] after = copy((int[][]) e.get("MatchScreen", "formationSlots"));
		assertFalse(Arrays.deepEquals(before, after));
		e.press(Emulator.DOWN);
		e.press(Emulator.RIGHT);
		assertFalse(Arrays.deepEquals(after, (int[][]) e.get("MatchScreen", "formationSlots")));
	}

	/**
	 * Clones each row, one level deep, which is enough for int rows.
	 */
	private static int[][] copy(int[][] a) {
		int[][] c = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			c[i] = a[i].clone();
		}
		return c;
	}

	@Test
	public void teamSettingsReachTheCanvas() throws Exception {
		pickTeams();
		e.press(Emulator.DOWN, 4);
		e.press(Emulator.FIRE);
		assertEquals(24, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.RIGHT);
		e.press(Emulator.DOWN);
		e.press(Emulator.LEFT);
		// After RIGHT and LEFT on the first two rows, the right soft key goes back to the team
		// menu and fire kicks off; the canvas's teamSettings end as 3, 1, 2.
		e.press(Emulator.SOFT_RIGHT);
		e.press(Emulator.FIRE);
		byte[] settings = (byte[]) e.get("GameCanvas", "teamSettings");
		assertEquals("[3, 1, 2]", Arrays.toString(settings));
	}

	private Object call(String name, Object[] args) throws Exception {
		// the loop stands still while the test calls into the menus
		e.frames(0);
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// getDeclaredMethod needs the exact parameter types, and the boxed arguments would
			// give Integer and Boolean, so they are mapped to the primitives.
			types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
		}
		return e.call("MatchScreen", name, types, args);
	}

	@Test
	public void clashingKitsAreAvoided() throws Exception {
		// Every ordered pair of the 52 teams, as group home / 13 and index home % 13, so team 27
		// is group 2, index 1; colour 3 of the two kits that are chosen must differ.
		for (int home = 0; home < 52; home++) {
			for (int away = 0; away < 52; away++) {
				if (home != away) {
					call("chooseKits", new Object[] {home / 13, home % 13, away / 13, away % 13, Boolean.TRUE, Boolean.FALSE});
					int[][] colours = (int[][]) e.get("MatchScreen", "teamColors");
					assertTrue(home + " v " + away, colours[0][3] != colours[1][3]);
				}
			}
		}
	}

	@Test
	public void ratingsComeFromTheDigit() throws Exception {
		// Italy (strength 9), Norway (5), San Marino (0) in teams.txt
		assertEquals(20, call("getRating", new Object[] {1, 5}));
		assertEquals(10, call("getRating", new Object[] {0, 2}));
		assertEquals(0, call("getRating", new Object[] {1, 8}));
	}

	@Test
	public void skillsAreScaledToTenToAHundred() throws Exception {
		int[] v = vars();
		// Germany, whose goalkeeper has the highest keeping (63)
		v[230] = 2;
		v[200] = 6;
		// loadSquad reads the team chosen in vars 230 and 200; the top keeping becomes 100 at
		// regs[141], and every value from 81 to 160 must stay within 10 to 100.
		call("loadSquad", new Object[] {Boolean.FALSE});
		int[] regs = (int[]) e.get("MatchScreen", "regs");
		assertEquals(100, regs[141]);
		for (int i = 81; i < 161; i++) {
			assertTrue(i + ": " + regs[i], regs[i] >= 10 && regs[i] <= 100);
		}
	}

	@Test
	public void theSortedListIsInOrderAndLabelledByItsLetters() throws Exception {
		// The sorted list holds team numbers whose group and index come from teamTable, and no
		// name may come before the one ahead of it.
		call("sortTeamNames", new Object[] {Boolean.TRUE});
		byte[] sorted = (byte[]) e.get("MatchScreen", "sortedTeams");
		byte[][] table = (byte[][]) e.get("MatchScreen", "teamTable");
		String[] names = new String[52];
		for (int i = 0; i < 52; i++) {
			names[i] = e.text(222 + table[sorted[i]][0] * 13 + table[sorted[i]][1]);
			assertTrue(i == 0 || names[i - 1].compareTo(names[i]) <= 0);
		}
		Object[] ranges = (Object[]) e.get("MatchScreen", "letterRanges");
		// Four pages of 13 names each carry a "first - last" letter label; a page's first and last
		// names must start with its two ends, and the next page's first name must not start with
		// this page's last end.
		for (int page = 0; page < 4; page++) {
			String range = String.valueOf(ranges[page]);
			String[] ends = range.split(" - ");
			assertTrue(range, names[page * 13].startsWith(ends[0]) && names[page * 13 + 12].startsWith(ends[1]));
			assertTrue(range, page == 3 || !names[page * 13 + 13].startsWith(ends[1]));
		}
	}
}
