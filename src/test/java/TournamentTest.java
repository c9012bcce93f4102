/*
 * Drives the game's tournament through an emulator, checking rounds, points, schedules, table
 * order, finals progress, substitutions and saving across a restart. Each test calls start to boot
 * the game and choose league or finals by key presses, then reads and writes MatchScreen and
 * GameCanvas fields by name and calls their methods through call. playRounds stands in for played
 * matches by writing each side's goals into matchStats and queueing a round. Index 185 of vars is
 * read as the current round. The packed ints of teamRecords carry the games, wins, losses, points,
 * groups and opponents that the asserts check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The tournament's jobs and the rules of its rounds and tables, in MicroEmulator. */
public class TournamentTest {
	/**
	 * Set by start and stopped after each test; a test that restarts replaces it, so the later
	 * emulator is the one stopped.
	 */
	private Emulator e;

	@After
	public void stop() throws Exception {
		e.stop();
	}

	/** From a start (or a restart with a store) to the tournament menu, then league or finals. */
	private void start(Object store, boolean finals) throws Exception {
		// The restart test passes the store of the stopped emulator here so its saved tournament
		// is loaded again.
		e = Emulator.start("target/Football.jad", (org.microemu.RecordStoreManager) store);
		e.toMainMenu();
		// Down then Fire takes the second main-menu entry; the extra Down chooses finals rather
		// than league.
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		if (finals) {
			e.press(Emulator.DOWN);
		}
		e.press(Emulator.FIRE);
	}

	private int[] vars() throws Exception {
		return (int[]) e.get("MatchScreen", "vars");
	}

	private int[][] records() throws Exception {
		return (int[][]) e.get("MatchScreen", "teamRecords");
	}

	private Object call(String name, Object[] args) throws Exception {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// A Boolean becomes a primitive boolean parameter and anything else an int, so only
			// methods taking ints and booleans can be reached this way.
			types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
		}
		return e.call("MatchScreen", name, types, args);
	}

	/** Plays the rounds that page 17 has due, with the user's match ending as given. */
	private void playRounds(int rounds, int goals, int against) throws Exception {
		e.frames(0);
		int[][] stats = (int[][]) e.get("GameCanvas", "matchStats");
		for (int i = 0; i < rounds; i++) {
			// Row 0 takes the user's goals and row 1 the opponent's, written afresh before each
			// queued round.
			stats[0][8] = goals;
			stats[1][8] = against;
			call("queueRound", new Object[0]);
			call("showPage", new Object[] {17});
		}
	}

	@Test
	public void aLeagueMatchAdvancesTheRoundAndTheStandings() throws Exception {
		start(null, false);
		assertEquals(13, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.FIRE);
		assertEquals(17, e.getInt("MatchScreen", "pageId"));
		// a free round first is played at once
		int round = vars()[185];
		int team = e.getInt("MatchScreen", "selectedTeam");
		// The top byte of column 1 is games played and the low byte points; bits 8 to 15 hold wins
		// and 16 to 23 losses.
		int played = records()[team][1] >>> 24;
		e.press(Emulator.FIRE);
		assertEquals(26, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.FIRE);
		e.waitFor("GameCanvas", "state", 5);
		// For a matchLength of 2 this runs 2480 frames.
		e.frames(e.getInt("GameCanvas", "matchLength") * 1200 + 80);
		assertEquals(17, e.getInt("MatchScreen", "pageId"));
		assertTrue(vars()[185] > round);
		int[] record = records()[team];
		assertEquals(played + 1, record[1] >>> 24);
		int[] score = (int[]) e.get("GameCanvas", "score");
		// A win gives 3 points, a draw 1 and a loss 0.
		int points = score[0] > score[1] ? 3 : score[0] == score[1] ? 1 : 0;
		assertEquals(points, record[1] & 0xff);
	}

	@Test
	public void theFinalsReachTheQuarterFinalsWithTheUsersTeamPlaced() throws Exception {
		start(null, true);
		assertEquals(14, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.FIRE);
		assertEquals(14, vars()[185]);
		int team = e.getInt("MatchScreen", "selectedTeam");
		int[][] groups = (int[][]) e.get("MatchScreen", "groups");
		// The top byte of column 4 is a 1-based group number, hence the minus one.
		int group = (records()[team][4] >>> 24) - 1;
		// The word boundaries stop team 1 from matching inside 12 or 21.
		assertTrue(java.util.Arrays.toString(groups[group]).matches(".*\\b" + team + "\\b.*"));
		// Three 3-0 group wins are expected to take the round from 14 to 17.
		playRounds(3, 3, 0);
		assertEquals(17, vars()[185]);
		int[] quarter = (int[]) e.get("MatchScreen", "quarterFinalists");
		boolean placed = false;
		for (int i = 0; i < 8; i++) {
			placed |= quarter[i] == team;
		}
		assertTrue(placed);
		assertEquals(17, e.getInt("MatchScreen", "pageId"));
	}

	@Test
	public void aSavedTournamentContinuesAfterARestart() throws Exception {
		start(null, false);
		e.press(Emulator.FIRE);
		int team = e.getInt("MatchScreen", "selectedTeam");
		playRounds(2, 1, 0);
		int round = vars()[185];
		int played = records()[team][1];
		e.stop();
		start(e.store(), false);
		assertEquals(10, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.FIRE);
		assertEquals(17, e.getInt("MatchScreen", "pageId"));
		assertEquals(team, e.getInt("MatchScreen", "selectedTeam"));
		assertEquals(round, vars()[185]);
		assertEquals(played, records()[team][1]);
	}

	@Test
	public void anUnavailableStarterGivesWayToTheFirstAvailableSubstitute() throws Exception {
		start(null, true);
		e.press(Emulator.FIRE);
		e.frames(0);
		int[] vars = vars();
		int[] stats = (int[]) e.get("MatchScreen", "stats");
		int starter = vars[15];
		int[] bench = {vars[21], vars[22]};
		// Bit 8 of a stats entry marks a player unavailable, here the starter in slot 15 and the
		// first bench player in slot 21.
		stats[starter] |= 8;
		stats[bench[0]] |= 8;
		call("saveStats", new Object[] {true, e.get("MatchScreen", "useSecondSave")});
		call("showPage", new Object[] {17});
		// With slot 21 unavailable, the slot 22 player starts and the starter moves to slot 22.
		assertEquals(bench[1], vars[15]);
		assertEquals(starter, vars[22]);
		assertEquals(bench[0], vars[21]);
	}

	@Test
	public void theEndPageComesWhenTheUsersTeamIsOut() throws Exception {
		start(null, true);
		e.press(Emulator.FIRE);
		// Three 0-4 defeats should put the user out, which shows page 27 with regs[0] set to 1.
		playRounds(3, 0, 4);
		assertEquals(27, e.getInt("MatchScreen", "pageId"));
		assertEquals(1, ((int[]) e.get("MatchScreen", "regs"))[0]);
	}

	@Test
	public void roundRobinPairsEveryTeamTwiceWithFreeRounds() throws Exception {
		start(null, false);
		e.press(Emulator.FIRE);
		e.frames(0);
		// Rows are teams and columns opponents, with column 53 counting free rounds; 14 rounds for
		// seven teams give each 12 games and 2 byes.
		int[][] meetings = new int[52][54];
		for (int round = 0; round < 14; round++) {
			call("scheduleRound", new Object[] {round, 1});
			for (int member = 1; member <= 7; member++) {
				int team = ((int[][]) e.get("MatchScreen", "leagueGroups"))[1][member];
				// The low byte of column 6 holds the opponent scheduled for this round.
				meetings[team][records()[team][6] & 0xff]++;
			}
		}
		int[] group = ((int[][]) e.get("MatchScreen", "leagueGroups"))[1];
		for (int a = 1; a <= 7; a++) {
			// two free rounds (opponent 53) and two games against each of the other six
			assertEquals(2, meetings[group[a]][53]);
			for (int b = 1; b <= 7; b++) {
				assertEquals(a == b ? 0 : 2, meetings[group[a]][group[b]]);
			}
		}
	}

	@Test
	public void resultsGivePointsAndTheTableOrdersByThem() throws Exception {
		start(null, false);
		e.press(Emulator.FIRE);
		int team = e.getInt("MatchScreen", "selectedTeam");
		playRounds(1, 2, 0);
		int[][] records = records();
		int opponent = records[team][5] & 0xff;
		// One game, one win, no losses and 3 points, packed as in column 1.
		assertEquals(1 << 24 | 1 << 8 | 3, records[team][1]);
		// the opponent lost to the user; a free round of the user's plays the next round at once
		int column = records[opponent][1];
		int wins = column >> 8 & 0xff;
		int losses = column >> 16 & 0xff;
		assertTrue(losses >= 1);
		// Draws are played minus wins minus losses; for 2 played, 0 wins and 1 loss, the points
		// must be 1.
		assertEquals(3 * wins + (column >>> 24) - wins - losses, column & 0xff);
		// Bits 8 to 15 of column 4 give the league group.
		int group = records[team][4] >> 8 & 0xff;
		call("fillGroupTable", new Object[] {group, 0});
		int[] regs = (int[]) e.get("MatchScreen", "regs");
		for (int row = 1; row < 4; row++) {
			// Table rows are 6 regs apart from index 11, so this checks the four rows are in
			// non-rising order.
			assertTrue(regs[11 + 6 * (row - 1)] >= regs[11 + 6 * row]);
		}
	}

	@Test
	public void theLeaguesBestTwoGoThroughAndKnockoutsGoOnGoals() throws Exception {
		start(null, false);
		e.press(Emulator.FIRE);
		int team = e.getInt("MatchScreen", "selectedTeam");
		while (vars()[185] < 14) {
			playRounds(1, 5, 0);
		}
		assertEquals(14, vars()[185]);
		int[][] records = records();
		int[][] groups = (int[][]) e.get("MatchScreen", "groups");
		int[][] league = (int[][]) e.get("MatchScreen", "leagueGroups");
		// every team in the groups beats on points all but one of its league group
		for (int g = 0; g < 4; g++) {
			for (int m = 0; m < 4; m++) {
				int qualified = groups[g][m];
				int lg = records[qualified][4] >> 8 & 0xff;
				int better = 0;
				// A league group index of 7 or more is skipped; element 0 of a league group holds
				// its member count.
				for (int k = 1; lg < 7 && k <= league[lg][0]; k++) {
					better += (records[league[lg][k]][1] & 0xff) > (records[qualified][1] & 0xff) ? 1 : 0;
				}
				assertTrue(better <= 1);
			}
		}
		// three group wins, then a quarter-final won on goals and a semi-final drawn: out
		playRounds(4, 5, 0);
		assertEquals(18, vars()[185]);
		int[] semi = (int[]) e.get("MatchScreen", "semiFinalists");
		assertTrue(java.util.Arrays.toString(semi).indexOf(String.valueOf(team)) >= 0);
		playRounds(1, 1, 1);
		int[] finals = (int[]) e.get("MatchScreen", "finalists");
		for (int i = 0; i < 2; i++) {
			// Finalist i comes from the semi-final that starts at slot 2i, so after a drawn semi
			// the user cannot hold both places.
			assertTrue(finals[i] != team || semi[i * 2] != team);
		}
	}
}
