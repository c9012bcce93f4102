/*
 * Each test starts a friendly from the main menu and waits for the match state, and most then
 * drive the loop through Emulator.frames, which pauses the loop thread and calls tick directly, so
 * that positions can be set between frames by writing GameCanvas's static fields. The goal lines
 * lie at y 0 and 1600, with the goal centred on x 480. Side 0 kicks off in the half nearer 1600
 * and scores at y 0. Owner values count the players of both sides together, so owner / 11 is the
 * side and owner % 11 the place, with place 0 the goalkeeper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The match, from a friendly's kick-off, driven through the game loop frame by frame. */
public class MatchTest {
	/**
	 * GameCanvas.state while a match is being played, as waited for after kick-off.
	 */
	private static final int MATCH = 5;
	private Emulator e;

	@Before
	public void kickOff() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		// friendly, choose teams, the two teams as they stand, kick-off
		e.press(Emulator.FIRE, 4);
		e.waitFor("GameCanvas", "state", MATCH);
	}

	@After
	public void stop() throws Exception {
		e.stop();
	}

	private int[] score() throws Exception {
		return (int[]) e.get("GameCanvas", "score");
	}

	/** Puts the loose ball at a point with a speed, last touched by a side, and plays one frame. */
	private void ballAt(int x, int y, int vx, int vy, int side) throws Exception {
		// With owner -1 no player holds the ball, so the frame moves it by vx and vy from x and y,
		// and lastTouch decides which side gets any restart.
		e.set("GameCanvas", "waitFrames", 0);
		e.set("GameCanvas", "owner", -1);
		e.set("GameCanvas", "lastTouch", side);
		e.set("GameCanvas", "ballVX", vx);
		e.set("GameCanvas", "ballVY", vy);
		e.set("GameCanvas", "ballX", x);
		e.set("GameCanvas", "ballY", y);
		// the goalkeepers stand aside
		int[][] px = (int[][]) e.get("GameCanvas", "px");
		px[0][0] = px[1][0] = 0;
		e.frames(1);
	}

	@Test
	public void aGoalCountsForTheSideWhoseGoalItIsNot() throws Exception {
		// Pauses the loop and runs 30 frames from kick-off before any field is overwritten.
		e.frames(30);
		// The ball lies 3 past the line at y 0, between the posts, with side 0 last on it, so it
		// counts for side 0; index 8 of that side's match stats rises to 1 as well.
		ballAt(480, -3, 0, 0, 0);
		assertEquals("[1, 0]", java.util.Arrays.toString(score()));
		assertEquals(1, ((int[][]) e.get("GameCanvas", "matchStats"))[0][8]);
		// The same at the other end, 3 past y 1600, counts for side 1 and leaves one goal each.
		ballAt(480, 1603, 0, 0, 1);
		assertEquals("[1, 1]", java.util.Arrays.toString(score()));
		assertEquals(1, ((int[][]) e.get("GameCanvas", "matchStats"))[1][8]);
	}

	@Test
	public void onlyBetweenThePostsIsAGoal() throws Exception {
		e.frames(30);
		// 75 either side of 480 is not between the posts, so neither of these is a goal, and
		// neither is a ball out over the side line at x -3.
		ballAt(480 + 75, -3, 0, 0, 0);
		ballAt(480 - 75, 1603, 0, 0, 1);
		ballAt(-3, 800, 0, 0, 0);
		// wide of the post it crossed the line, though it ends behind the goal
		ballAt(480 + 100, 10, -40, -20, 0);
		assertEquals("[0, 0]", java.util.Arrays.toString(score()));
		// the goal kick and the throw-in give the ball to the side that did not put it out
		assertEquals(1, e.getInt("GameCanvas", "lastTouch"));
	}

	@Test
	public void aPlayerInTheWayOfTheOtherSidesBallCutsItWithinAFrame() throws Exception {
		e.frames(30);
		int[][] px = (int[][]) e.get("GameCanvas", "px");
		int[][] py = (int[][]) e.get("GameCanvas", "py");
		// Every outfield player of side 0 goes to the corner at 0, 0, and ballAt moves the
		// goalkeepers aside, so only place 5, set next, is near the ball's path.
		for (int place = 1; place < 11; place++) {
			px[0][place] = 0;
			py[0][place] = 0;
		}
		// the user's player stands (no key is held) halfway along the ball's step, 24 from either end
		px[0][5] = 480;
		py[0][5] = 800;
		ballAt(480, 776, 0, 48, 1);
		// Owner 5 is side 0's place 5, since 5 / 11 is 0: the user's player took the ball within
		// that one frame.
		assertEquals(5, e.getInt("GameCanvas", "owner"));
	}

	@Test
	public void aGoalkeeperPassesOnABallItHolds() throws Exception {
		e.frames(30);
		// Owner 11 is side 1's goalkeeper, since 11 / 11 is 1 and 11 % 11 is 0; after one frame
		// some other player holds the ball, or none does.
		e.set("GameCanvas", "owner", 11);
		e.frames(1);
		assertTrue(e.getInt("GameCanvas", "owner") != 11);
	}

	@Test
	public void theClockReachesFullTimeAndHandsTheResultOn() throws Exception {
		int length = e.getInt("GameCanvas", "matchLength");
		// Half of length * 60 * 20 frames, plus one, carries the clock into the second half; a
		// length of 2 would make this 1201 frames.
		e.frames(length * 60 * 20 / 2 + 1);
		assertEquals(1, e.getInt("GameCanvas", "half"));
		// Another half plus 61 frames ends the match: screenMode 1 belongs to the menus,
		// selectedIndex is cleared to -1, and bits 8 to 15 of stats[20] hold 1.
		e.frames(length * 60 * 20 / 2 + 61);
		assertEquals(1, e.getInt("MatchScreen", "screenMode"));
		assertEquals(-1, e.getInt("GameCanvas", "selectedIndex"));
		int[] stats = (int[]) e.get("MatchScreen", "stats");
		assertEquals(1, stats[20] >> 8 & 0xff);
		// Ten more frames move the menu on to page 2.
		e.frames(10);
		assertEquals(2, e.getInt("MatchScreen", "pageId"));
	}

	@Test
	public void aSoftKeyPausesAndTheInMatchMenuResumesOrQuits() throws Exception {
		e.press(Emulator.SOFT_RIGHT);
		// Screen mode 3 on page 0 is the in-match menu, and the frame counter holding still over
		// 300 ms shows the match standing behind it.
		assertEquals(3, e.getInt("MatchScreen", "screenMode"));
		assertEquals(0, e.getInt("MatchScreen", "pageId"));
		int frames = e.getInt("GameCanvas", "frames");
		Thread.sleep(300);
		assertEquals(frames, e.getInt("GameCanvas", "frames"));
		e.press(Emulator.FIRE);
		// Fire on the menu's first item resumes the match; after that, pauseApp and startApp from
		// the host bring back state 2 on page 0, the same menu.
		e.waitFor("GameCanvas", "state", MATCH);
		// the host's interruption pauses it too
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(e.midlet);
		access.pauseApp();
		access.startApp();
		e.waitFor("GameCanvas", "state", 2);
		assertEquals(0, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.FIRE);
		e.waitFor("GameCanvas", "state", MATCH);
		// The left soft key opens the menu as well, and its fifth item, four steps down, leaves
		// for the main menu with matchInProgress cleared.
		e.press(Emulator.SOFT_LEFT);
		e.press(Emulator.DOWN, 4);
		e.press(Emulator.FIRE);
		e.waitFor("MatchScreen", "screenMode", 1);
		e.waitFor("GameCanvas", "state", 2);
		assertFalse(((Boolean) e.get("GameCanvas", "matchInProgress")).booleanValue());
	}

	@Test
	public void aSubstitutionMidMatchPlaysOnWithTheNewPlayer() throws Exception {
		// frames leaves the paused flag set, so it is cleared by hand further down; the loop
		// thread must run again to take the keys pressed next.
		e.frames(100);
		int frames = e.getInt("GameCanvas", "frames");
		// Sets a score by hand, so that leaving the match for the team pages and coming back can
		// be shown to keep it.
		e.set("GameCanvas", "score", new int[] {2, 1});
		e.frames(1);
		e.midlet.getClass().getField("screen");
		Object canvas = e.get("EURO2008", "screen");
		canvas.getClass().getField("paused").setBoolean(canvas, false);
		e.press(Emulator.SOFT_RIGHT);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		e.waitFor("MatchScreen", "screenMode", 1);
		e.waitFor("GameCanvas", "state", 2);
		assertEquals(5, e.getInt("MatchScreen", "pageId"));
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals(1, e.getInt("MatchScreen", "pageId"));
		// Read here, before the swap is chosen, this is the player id expected in side 0's slot 10
		// once the substitution is made.
		int bench = ((int[]) e.get("MatchScreen", "vars"))[221];
		e.press(Emulator.DOWN, 10);
		e.press(Emulator.FIRE);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals(1, e.getInt("MatchScreen", "substitutions"));
		e.press(Emulator.SOFT_RIGHT);
		e.press(Emulator.FIRE);
		e.waitFor("GameCanvas", "state", MATCH);
		// Back in the match, slot 10 holds that player, the score is still as set, and the frame
		// counter was not reset.
		assertEquals(bench, ((byte[][]) e.get("GameCanvas", "playerIds"))[0][10]);
		assertEquals("[2, 1]", java.util.Arrays.toString(score()));
		assertTrue(e.getInt("GameCanvas", "frames") >= frames);
	}

	@Test
	public void soundOffInTheMatchMenuSilencesTheMatch() throws Exception {
		e.press(Emulator.SOFT_RIGHT);
		// On the third item of the in-match menu, LEFT switches the setting and fire leaves the
		// menu, which turns SoundPlayer's sound off.
		e.press(Emulator.DOWN, 2);
		e.press(Emulator.LEFT);
		e.press(Emulator.FIRE);
		assertFalse(((Boolean) e.get("SoundPlayer", "soundEnabled")).booleanValue());
	}

	@Test
	public void aTackleWinsTheBallFromTheCarrier() throws Exception {
		e.frames(30);
		int changes = 0;
		// Runs up to 200 single frames, each time first putting the opposing side's place 5 on the
		// ball's spot; owner 16, for example, gives side 1 and so moves px[0][5] and py[0][5].
		// Stops once the owner changes side between two frames.
		for (int i = 0; i < 200 && changes == 0; i++) {
			int owner = e.getInt("GameCanvas", "owner");
			if (owner >= 0) {
				int side = owner / 11;
				int[][] px = (int[][]) e.get("GameCanvas", "px");
				int[][] py = (int[][]) e.get("GameCanvas", "py");
				int near = 5;
				px[1 - side][near] = e.getInt("GameCanvas", "ballX");
				py[1 - side][near] = e.getInt("GameCanvas", "ballY");
			}
			e.frames(1);
			int now = e.getInt("GameCanvas", "owner");
			if (owner >= 0 && now >= 0 && now / 11 != owner / 11) {
				changes++;
			}
		}
		assertTrue(changes > 0);
	}

	@Test
	public void theTeamsKickOffFromTheirFormationsInTheirOwnHalves() throws Exception {
		// Reads the kick-off positions without running a frame. For places 0 to 9, the top 16 bits
		// of a slot's second value, times 10, give a distance: a value of 30 gives 300, so side 0
		// stands at 1600 - 150 = 1450 and side 1 at 150.
		int[][] py = (int[][]) e.get("GameCanvas", "py");
		int[][][] slots = (int[][][]) e.get("GameCanvas", "formationSlots");
		for (int place = 0; place < 10; place++) {
			int along = (slots[0][place][1] >> 16) * 10;
			assertEquals(1600 - along / 2, py[0][place]);
			assertEquals((slots[1][place][1] >> 16) * 10 / 2, py[1][place]);
		}
	}
}
