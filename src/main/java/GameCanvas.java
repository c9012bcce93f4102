import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that starts the parts, runs the game loop, loads and drives the menus through
 * MatchScreen and holds what the menus hand to the match. All shared state is static, as
 * MatchScreen reads it.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static EURO2008 midlet;
	private static GameCanvas canvas;
	private static Thread thread;
	private static boolean running;
	public boolean paused;
	public boolean interrupted;

	// loading screen: loadStep of imageSlotCount image slots
	public static int loadStep;
	public static int imageSlotCount;
	private static int loadMode;
	private static int loadIndex = -1;
	private static int loadPage;
	private static int state;
	private static int nextState;
	public static int selectedIndex;
	public static int transition;
	private static int keys;
	private static int held;
	private static Image frame;

	// what the menus hand to the match
	public static int gameMode;
	public static int levelIndex;
	public static int opponentLevel;
	public static int matchLength = 3;
	public static int difficulty;
	public static boolean matchInProgress;
	public static boolean playerIsAway;
	public static byte[] teamSettings = {1, 1, 1};
	public static byte[] lineup = new byte[20];
	public static byte[][] playerIds = new byte[2][11];
	public static int[][][] formations = new int[2][11][52];
	public static char[][][] playerNameChars = new char[2][60][17];
	public static EncodedText[] teamLabels = new EncodedText[2];
	public static EncodedText[] teamNames = new EncodedText[2];
	public static EncodedText[] scoreTexts = new EncodedText[2];
	public static EncodedText clockText;
	public static int[][] matchStats = new int[2][9];
	public static int[][] teamInfo = new int[2][12];
	public static int[][][] playerAttributes = new int[2][11][12];
	private static int[][][] formationSlots = new int[2][11][2];

	// the match: the pitch is 960 across by 1600 along; side 0, the user's team, defends y = 1600
	private static final int WIDTH = 960;
	private static final int LENGTH = 1600;
	private static final int POST = 70;
	private static final int FPS = 20;
	// the in-match text bank's first id: the main menu's table always ends at id 325
	private static final int MATCH_TEXT = 326;
	private static boolean tournament;
	private static boolean ended;
	private static int[][] px = new int[2][11];
	private static int[][] py = new int[2][11];
	private static int ballX;
	private static int ballY;
	private static int ballVX;
	private static int ballVY;
	private static int owner = -1;
	private static int lastTouch;
	private static int kicker;
	private static boolean beaten;
	private static int controlled;
	private static int facingX;
	private static int facingY = -1;
	private static int frames;
	private static int half;
	private static int message = -1;
	private static int messageFrames;
	private static int waitFrames;
	private static int[] score = new int[2];
	private static int[][] counted = new int[11][3];
	private static EncodedText text = new EncodedText();

	// states of the loop
	private static final int LOADING = 1;
	private static final int MENU = 2;
	private static final int MATCH = 5;

	public GameCanvas(MIDlet kernel) {
		midlet = (EURO2008) kernel;
		canvas = this;
		setFullScreenMode(true);
		ResourceIndex.init(kernel);
		new GameUtils(kernel);
		GameUtils.seedRandom();
		new SoundPlayer(kernel);
		SoundPlayer.setTrackCounts(null, 8, null, 4);
		new MatchScreen(this);
		updateExtras();
		frame = Image.createImage(240, 320);
		startLoading(2, selectedIndex);
	}

	/** Runs at each startApp: starts the loop, or resumes it after a pause. */
	public void show() {
		paused = false;
		// an interruption outside the match leaves nothing to pause
		if (state != MATCH) {
			interrupted = false;
		}
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		MatchScreen.redrawFlag = 1;
	}

	public static void release() {
		running = false;
		thread = null;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
				repaint();
				serviceRepaints();
			}
			long wait = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One step of the loop: a load step, a frame of the menu or a frame of the match. */
	static void tick() {
		if (nextState != 0) {
			int n = nextState;
			nextState = 0;
			enterState(n);
		}
		int pressed;
		synchronized (canvas) {
			pressed = keys;
			keys = 0;
		}
		if (state == LOADING) {
			// keys pressed while a menu loads are dropped
			MatchScreen.load(loadMode, ++loadIndex, loadPage, true);
			if (loadIndex >= imageSlotCount + 1) {
				if (loadMode == 3) {
					if (!matchInProgress) {
						newMatch();
					}
					state = MATCH;
					drawMatch(frame.getGraphics());
				} else {
					MatchScreen.paint(frame.getGraphics());
					state = MENU;
				}
				if (loadMode == 1 && transition != 4) {
					SoundPlayer.playMusic(0, true);
				}
			}
		} else if (state == MENU) {
			MatchScreen.handleInput(pressed);
			if (nextState == 0 && MatchScreen.redrawFlag > 0) {
				MatchScreen.paint(frame.getGraphics());
			}
		} else if (state == MATCH) {
			if ((pressed & 0x60) != 0 || canvas.interrupted) {
				pause();
			} else {
				playFrame(pressed);
				if (state == MATCH) {
					drawMatch(frame.getGraphics());
				}
			}
		}
		// the tournament's end page comes with its jingle, once
		if (state == MENU && MatchScreen.screenMode == 1 && MatchScreen.pageId == 27) {
			if (!ended) {
				ended = true;
				SoundPlayer.playMusic(MatchScreen.regs[0] == 0 ? 3 : 2, false);
			}
		} else {
			ended = false;
		}
	}

	private static void startLoading(int mode, int page) {
		loadMode = mode;
		loadPage = page;
		loadIndex = -1;
		imageSlotCount = 0;
		loadStep = 0;
		state = LOADING;
	}

	/** Asks the loop for another state; it changes after the current menu call returns. */
	public static void setState(int n) {
		nextState = n;
	}

	private static void enterState(int n) {
		switch (n) {
			case 2:
			case 3:
				MatchScreen.unload(true);
				startLoading(1, selectedIndex);
				break;
			case 5:
				// the match runs with the in-match menu loaded: its fonts draw the score and clock
				if (!matchInProgress) {
					tournament = MatchScreen.vars[194] == 2;
				}
				MatchScreen.unload(true);
				startLoading(3, 0);
				break;
			case 6:
				state = MATCH;
				break;
			case 9:
				midlet.quit();
				break;
			default:
				break;
		}
	}

	/** Sets up a fresh match from what the menus handed over: texts, clock, score, kick-off. */
	static void newMatch() {
		for (int side = 0; side < 2; side++) {
			scoreTexts[side] = EncodedText.allocate(5, 0).append(teamLabels[side].substring(0, 3)).append(EncodedText.fromString(" 0", 0));
			score[side] = 0;
		}
		clockText = EncodedText.allocate(6, 0).append(EncodedText.fromString(" 00:00", 0));
		for (int slot = 0; slot < 11; slot++) {
			formations[0][slot][51] = slot;
			formations[1][slot][51] = slot;
			counted[slot][0] = counted[slot][1] = counted[slot][2] = 0;
		}
		frames = 0;
		half = 0;
		matchInProgress = true;
		kickOff(0);
		showMessage(9 + levelIndex, 50);
	}

	/** Places both teams in their halves from their formations; side gets the ball. */
	private static void kickOff(int side) {
		for (int s = 0; s < 2; s++) {
			for (int slot = 0; slot < 11; slot++) {
				px[s][slot] = homeX(s, slot);
				py[s][slot] = s == 0 ? LENGTH - (LENGTH - homeY(s, slot)) / 2 : homeY(s, slot) / 2;
			}
		}
		ballX = WIDTH / 2;
		ballY = LENGTH / 2;
		ballVX = ballVY = 0;
		px[side][10] = ballX;
		py[side][10] = ballY + (side == 0 ? 12 : -12);
		owner = side * 11 + 10;
		lastTouch = side;
		waitFrames = FPS;
		SoundPlayer.playSfx(0, false);
	}

	private static int homeX(int side, int slot) {
		int across = (formationSlots[side][slot][0] >> 16) * WIDTH / 96;
		return side == 0 ? across : WIDTH - across;
	}

	private static int homeY(int side, int slot) {
		int along = (formationSlots[side][slot][1] >> 16) * LENGTH / 160;
		return side == 0 ? LENGTH - along : along;
	}

	/**
	 * The lineup slot that plays at a place of the formation: formations[side][slot][51] is the
	 * place of a slot, and follows a starter when two starters swap.
	 */
	private static int player(int side, int place) {
		for (int slot = 0; slot < 11; slot++) {
			if (formations[side][slot][51] == place) {
				return slot;
			}
		}
		return place;
	}

	/** A skill of the player at a place, as loadPlayers scales it (0 shooting, 5 speed, 8 keeping). */
	private static int skill(int side, int place, int attribute) {
		return playerAttributes[side][player(side, place)][attribute];
	}

	/** Stops the match and opens the in-match menu; the host's interruption does the same. */
	private static void pause() {
		canvas.interrupted = false;
		MatchScreen.showPage(0);
		MatchScreen.paint(frame.getGraphics());
		state = MENU;
	}

	private static void showMessage(int id, int length) {
		message = id;
		messageFrames = length;
	}

	/** One frame of play: the clock, the user's player, the other 21, the ball, goals and lines. */
	static void playFrame(int pressed) {
		if (messageFrames > 0 && --messageFrames == 0) {
			message = -1;
		}
		if (half == 2) {
			if (messageFrames == 0) {
				endMatch();
			}
			return;
		}
		frames++;
		int seconds = frames * 5400 / (matchLength * 60 * FPS);
		if (half == 0 && seconds >= 2700) {
			half = 1;
			SoundPlayer.playSfx(1, false);
			showMessage(2, 40);
			kickOff(1);
		} else if (seconds >= 5400) {
			seconds = 5400;
			half = 2;
			fullTime();
		}
		int home = playerIsAway ? 1 : 0;
		int[] shown = {score[home], score[1 - home]};
		MatchScreen.setMatchTexts(seconds / 60, seconds % 60, shown, home, 1 - home);
		if (half == 2 || waitFrames > 0 && --waitFrames > 0) {
			return;
		}
		// the user runs the carrier, or the player nearest the ball; a keeper passes on by itself
		if (owner < 1 || owner >= 11) {
			controlled = nearest(0, ballX, ballY);
		} else {
			controlled = owner;
		}
		for (int side = 0; side < 2; side++) {
			int chaser = nearest(side, ballX, ballY);
			for (int slot = 0; slot < 11; slot++) {
				if (side == 0 && slot == controlled) {
					moveUser(slot);
				} else {
					moveOther(side, slot, slot == chaser);
				}
			}
		}
		moveBall();
		if ((pressed & 0x10) != 0 && owner == controlled) {
			if (LENGTH - py[0][controlled] > 1100 && distance(ballX - WIDTH / 2, ballY) < 480) {
				shoot(0, controlled);
			} else {
				pass(0, controlled);
			}
		}
	}

	private static int distance(int dx, int dy) {
		return GameUtils.isqrt(dx * dx + dy * dy);
	}

	/** How near a point comes to the ball on its way this frame, from where it is by its speed. */
	private static int reach(int x, int y) {
		int length = ballVX * ballVX + ballVY * ballVY + 1;
		int along = Math.max(0, Math.min(length, (x - ballX) * ballVX + (y - ballY) * ballVY));
		return distance(x - ballX - ballVX * along / length, y - ballY - ballVY * along / length);
	}

	private static int nearest(int side, int x, int y) {
		int best = 1;
		int bestDistance = Integer.MAX_VALUE;
		for (int slot = 1; slot < 11; slot++) {
			int d = (px[side][slot] - x) * (px[side][slot] - x) + (py[side][slot] - y) * (py[side][slot] - y);
			if (d < bestDistance) {
				bestDistance = d;
				best = slot;
			}
		}
		return best;
	}

	/** Speed in units a frame: the player's speed, and for the other side the level it plays at. */
	private static int speed(int side, int slot) {
		int speed = 8 + skill(side, slot, 5) / 35;
		if (side == 1) {
			speed += ((4 - difficulty) + opponentLevel + (teamInfo[1][10] - teamInfo[0][10]) / 10) / 3;
		}
		return speed < 4 ? 4 : speed;
	}

	private static void step(int side, int slot, int tx, int ty, int speed) {
		int dx = tx - px[side][slot];
		int dy = ty - py[side][slot];
		int d = distance(dx, dy);
		if (d > speed) {
			dx = dx * speed / d;
			dy = dy * speed / d;
		}
		px[side][slot] = Math.max(0, Math.min(WIDTH, px[side][slot] + dx));
		py[side][slot] = Math.max(-20, Math.min(LENGTH + 20, py[side][slot] + dy));
	}

	private static void moveUser(int slot) {
		int dx = ((held & 2) != 0 ? 1 : 0) - ((held & 1) != 0 ? 1 : 0);
		int dy = ((held & 8) != 0 ? 1 : 0) - ((held & 4) != 0 ? 1 : 0);
		if (dx != 0 || dy != 0) {
			facingX = dx;
			facingY = dy;
			int speed = speed(0, slot);
			step(0, slot, px[0][slot] + dx * speed * 4, py[0][slot] + dy * speed * 4, speed);
		}
	}

	/**
	 * The others hold their places, pulled toward the ball as far as the team's pressing setting
	 * says; the one nearest the ball runs to it, and a goalkeeper keeps to its goal.
	 */
	private static void moveOther(int side, int slot, boolean chaser) {
		int speed = speed(side, slot);
		int goalY = side == 0 ? LENGTH : 0;
		if (slot == 0) {
			int keepY = goalY + (side == 0 ? -30 : 30);
			int keepX = WIDTH / 2 + (ballX - WIDTH / 2) / 4;
			// a ball on its way to the goal: the keeper goes to where it will cross its line
			if (owner < 0 && ballVY * (keepY - ballY) > 0) {
				keepX = Math.max(WIDTH / 2 - POST, Math.min(WIDTH / 2 + POST, ballX + ballVX * (keepY - ballY) / ballVY));
			}
			step(side, 0, keepX, keepY, speed);
			// a goalkeeper passes on a ball it holds, and goes for the other side's carrier
			if (owner == side * 11) {
				pass(side, 0);
			} else if (owner >= 0 && owner / 11 != side) {
				keep(side);
			}
			return;
		}
		if (owner == side * 11 + slot) {
			carry(side, slot, speed);
			return;
		}
		if (chaser && (owner < 0 || owner / 11 != side)) {
			step(side, slot, ballX, ballY, speed);
			return;
		}
		int pressing = side == 0 ? teamSettings[0] : 2;
		step(side, slot, homeX(side, slot) + (ballX - WIDTH / 2) / 3, homeY(side, slot) + (ballY - LENGTH / 2) * pressing / 5, speed * 3 / 4);
	}

	/** A computer player with the ball runs at goal, passes when pressed and shoots when near. */
	private static void carry(int side, int slot, int speed) {
		int goalY = side == 0 ? 0 : LENGTH;
		step(side, slot, WIDTH / 2, goalY, speed * 3 / 4);
		if (side == 0) {
			return;
		}
		int toGoal = distance(px[side][slot] - WIDTH / 2, py[side][slot] - goalY);
		int tempo = 2;
		if (toGoal < 300 && (GameUtils.nextRandom() & 255) < 3 + skill(side, slot, 0) / 64) {
			shoot(side, slot);
		} else if (closest(1 - side, px[side][slot], py[side][slot]) < 70 && (GameUtils.nextRandom() & 15) < 3 + tempo * 2) {
			pass(side, slot);
		}
	}

	/**
	 * A goalkeeper's try at the ball in its reach, as good as its keeping: at each frame for the
	 * other side's carrier, once for each ball that the other side kicks; its own side's it takes.
	 */
	private static void keep(int side) {
		if (!beaten && reach(px[side][0], py[side][0]) < 32 + skill(side, 0, 8) / 16) {
			if (lastTouch == side ? kicker != 0 : (GameUtils.nextRandom() & 255) < 112 + skill(side, 0, 8) / 2) {
				take(side, 0);
			} else {
				beaten = owner < 0 && lastTouch != side;
			}
		}
	}

	private static int closest(int side, int x, int y) {
		int slot = nearest(side, x, y);
		return Math.min(distance(px[side][slot] - x, py[side][slot] - y), distance(px[side][0] - x, py[side][0] - y));
	}

	private static void take(int side, int slot) {
		beaten = false;
		owner = side * 11 + slot;
		lastTouch = side;
		ballVX = ballVY = 0;
	}

	/** The ball: carried by its owner, or rolling; tackles, pick-ups, saves, goals and lines. */
	private static void moveBall() {
		if (owner >= 0) {
			int side = owner / 11;
			int slot = owner % 11;
			int dir = side == 0 ? -1 : 1;
			ballX = px[side][slot] + (side == 0 ? facingX * 10 : 0);
			ballY = py[side][slot] + (side == 0 ? facingY * 10 : dir * 10);
			tackle(side, slot);
		} else {
			// the other side cuts the ball's path; the own side takes it where it slows near a player
			for (int side = 0; side < 2 && owner < 0; side++) {
				keep(side);
				for (int slot = 1; slot < 11 && owner < 0; slot++) {
					if (side != lastTouch ? reach(px[side][slot], py[side][slot]) < 22
							: distance(ballX + ballVX - px[side][slot], ballY + ballVY - py[side][slot]) < 22 && Math.abs(ballVX) + Math.abs(ballVY) < 30) {
						take(side, slot);
					}
				}
			}
			ballX += ballVX;
			ballY += ballVY;
			ballVX = ballVX * 15 / 16;
			ballVY = ballVY * 15 / 16;
		}
		if (ballY < 0 || ballY > LENGTH) {
			int side = ballY < 0 ? 0 : 1;
			// a goal where the ball crossed the line between the posts, back along its way
			if (Math.abs(ballX - (ballVY == 0 ? 0 : ballVX * (ballY - side * LENGTH) / ballVY) - WIDTH / 2) < POST) {
				goal(side);
			} else {
				// over the line: a goal kick for the defending side
				int keeperSide = 1 - side;
				ballX = WIDTH / 2;
				ballY = keeperSide == 0 ? LENGTH - 40 : 40;
				px[keeperSide][0] = ballX;
				py[keeperSide][0] = ballY;
				take(keeperSide, 0);
				pass(keeperSide, 0);
			}
		} else if (ballX < 0 || ballX > WIDTH) {
			// a throw-in for the side that did not touch it last
			ballX = ballX < 0 ? 0 : WIDTH;
			int side = 1 - lastTouch;
			int slot = nearest(side, ballX, ballY);
			px[side][slot] = ballX;
			py[side][slot] = ballY;
			take(side, slot);
		}
	}

	/** An opponent next to the ball wins it by tackling against the carrier's control. */
	private static void tackle(int side, int slot) {
		int other = 1 - side;
		int near = nearest(other, ballX, ballY);
		if (distance(px[other][near] - ballX, py[other][near] - ballY) < 24) {
			int chance = skill(other, near, 7) / 16 - skill(side, slot, 2) / 24;
			chance += other == 0 ? teamSettings[1] * 2 : 4 - difficulty + opponentLevel;
			if ((GameUtils.nextRandom() & 63) < 6 + chance) {
				take(other, near);
			}
		}
	}

	private static void kick(int side, int slot, int tx, int ty, int power) {
		int d = distance(tx - ballX, ty - ballY);
		if (d == 0) {
			d = 1;
		}
		ballVX = (tx - ballX) * power / d;
		ballVY = (ty - ballY) * power / d;
		owner = -1;
		lastTouch = side;
		kicker = slot;
		// the other side's keeper may get to its first step; the ball leaves the kicker's feet
		// so that it is not taken back at once
		keep(1 - side);
		ballX += ballVX;
		ballY += ballVY;
	}

	/** A shot at the far goal: harder and straighter the better the shooter. */
	private static void shoot(int side, int slot) {
		int spread = (300 - skill(side, slot, 0)) / 2;
		int aim = WIDTH / 2 + (GameUtils.nextRandom() % (POST + spread));
		kick(side, slot, aim, side == 0 ? -40 : LENGTH + 40, 34 + skill(side, slot, 0) / 16);
		if (side == 0) {
			counted[player(0, slot)][2]++;
		}
	}

	/** A pass to the team-mate most ahead within reach, short or long with the passer's skill. */
	private static void pass(int side, int slot) {
		int dir = side == 0 ? -1 : 1;
		int best = -1;
		int bestGain = Integer.MIN_VALUE;
		// a goalkeeper kicks long
		int reach = slot == 0 ? LENGTH / 2 : 300 + skill(side, slot, 1);
		for (int mate = 1; mate < 11; mate++) {
			int d = distance(px[side][mate] - px[side][slot], py[side][mate] - py[side][slot]);
			int gain = (py[side][mate] - py[side][slot]) * dir - closest(1 - side, px[side][mate], py[side][mate]) / 2;
			if (mate != slot && d < reach && gain > bestGain) {
				bestGain = gain;
				best = mate;
			}
		}
		if (best < 0) {
			best = nearest(side, px[side][slot], py[side][slot] + dir * 200);
		}
		int d = distance(px[side][best] - ballX, py[side][best] - ballY);
		kick(side, slot, px[side][best], py[side][best], Math.min(40, 12 + d / 14));
	}

	private static void goal(int side) {
		score[side]++;
		matchStats[side][8] = score[side];
		if (side == 0 && lastTouch == 0) {
			counted[player(0, kicker)][0]++;
		}
		SoundPlayer.playSfx(side == 0 ? 3 : 7, false);
		showMessage(0, 40);
		kickOff(1 - side);
	}

	private static void fullTime() {
		SoundPlayer.playSfx(2, false);
		showMessage(score[0] > score[1] ? 3 : score[0] == score[1] ? 4 : 5, 60);
	}

	/**
	 * After the result has shown: the jingle, the counters of the user's players (stats[20 +
	 * slot]: goals, games, shots a byte each), a tournament's records, then the main menu or the
	 * tournament's next page.
	 */
	private static void endMatch() {
		SoundPlayer.playMusic(score[0] > score[1] ? 1 : 2, false);
		int[] stats = MatchScreen.stats;
		for (int slot = 0; slot < 11; slot++) {
			int value = stats[20 + slot];
			value += Math.min(counted[slot][0], 255 - (value & 0xff));
			value += 1 << 8;
			value += Math.min(counted[slot][2], 255 - (value >> 16 & 0xff)) << 16;
			stats[20 + slot] = value;
		}
		if (tournament) {
			int diff = score[0] - score[1];
			if (score[0] > stats[40]) {
				stats[40] = score[0];
				stats[41] = stats[60];
			}
			if (score[1] > stats[42]) {
				stats[42] = score[1];
				stats[43] = stats[60];
			}
			if (diff > 0 && (stats[44] < -100 || diff > stats[44])) {
				stats[44] = diff;
				stats[45] = score[0];
				stats[46] = score[1];
				stats[47] = stats[60];
			}
			if (diff < 0 && (stats[48] < -100 || diff < stats[48])) {
				stats[48] = diff;
				stats[49] = score[0];
				stats[50] = score[1];
				stats[51] = stats[60];
			}
		}
		MatchScreen.saveStats(true, MatchScreen.useSecondSave);
		MatchScreen.leaveSpecialMode();
		MatchScreen.isTeamMode = false;
		matchInProgress = false;
		selectedIndex = tournament ? MatchScreen.queueRound() : -1;
		transition = 4;
		enterState(3);
	}

	/** The pitch in plain shapes, both teams in their colours, the ball, score, clock, messages. */
	static void drawMatch(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x1f7a32);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawRect(sx(0), sy(0), sx(WIDTH) - sx(0), sy(LENGTH) - sy(0));
		g.drawLine(sx(0), sy(LENGTH / 2), sx(WIDTH), sy(LENGTH / 2));
		g.drawArc(sx(WIDTH / 2) - 18, sy(LENGTH / 2) - 18, 36, 36, 0, 360);
		g.drawRect(sx(WIDTH / 2 - 200), sy(0), sx(WIDTH / 2 + 200) - sx(WIDTH / 2 - 200), sy(250) - sy(0));
		g.drawRect(sx(WIDTH / 2 - 200), sy(LENGTH - 250), sx(WIDTH / 2 + 200) - sx(WIDTH / 2 - 200), sy(LENGTH) - sy(LENGTH - 250));
		g.fillRect(sx(WIDTH / 2 - POST), sy(0) - 3, sx(WIDTH / 2 + POST) - sx(WIDTH / 2 - POST), 3);
		g.fillRect(sx(WIDTH / 2 - POST), sy(LENGTH), sx(WIDTH / 2 + POST) - sx(WIDTH / 2 - POST), 3);
		for (int side = 0; side < 2; side++) {
			for (int slot = 0; slot < 11; slot++) {
				int x = sx(px[side][slot]);
				int y = sy(py[side][slot]);
				g.setColor(teamInfo[side][slot == 0 ? 9 : 6]);
				g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
				g.setColor(side == 0 && slot == controlled ? 0xffdc00 : teamInfo[side][7]);
				g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
			}
		}
		g.setColor(0xffffff);
		g.fillArc(sx(ballX) - 2, sy(ballY) - 2, 5, 5, 0, 360);
		g.setColor(0);
		g.fillRect(0, 0, 240, 18);
		int home = playerIsAway ? 1 : 0;
		MatchScreen.drawMessage(g, 4, 4, 1, scoreTexts[home], scoreTexts[home].length, 0, Graphics.LEFT | Graphics.TOP);
		MatchScreen.drawMessage(g, 120, 4, 1, clockText, clockText.length, 1, Graphics.HCENTER | Graphics.TOP);
		MatchScreen.drawMessage(g, 236, 4, 1, scoreTexts[1 - home], scoreTexts[1 - home].length, 0, Graphics.RIGHT | Graphics.TOP);
		if (message >= 0) {
			MatchScreen.getText(text, MATCH_TEXT + message, 0);
			MatchScreen.drawMessage(g, 120, 150, 0, text, text.length, 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static int sx(int x) {
		return 30 + x * 180 / WIDTH;
	}

	private static int sy(int y) {
		return 26 + y * 280 / LENGTH;
	}

	/** Applies the start menu's sound choice, held in vars[0], before the main menu loads. */
	public static void applySettings() {
		SoundPlayer.setSoundEnabled(MatchScreen.vars[0] != 0);
	}

	/**
	 * Reads the links of each category in MatchScreen.linkCategories from the application
	 * properties "Link-<category>-1" and "Link-<category>-2". extraMode is -1 with no link, else 1,
	 * so that the links pages look at both links of a category.
	 */
	public static void updateExtras() {
		MatchScreen.linkIndices = new int[] {-1, -1, -1};
		MatchScreen.linkUrls = new String[3][2];
		MatchScreen.linkCount = 0;
		MatchScreen.extraMode = -1;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				MatchScreen.linkUrls[i][j] = midlet.getAppProperty("Link-" + MatchScreen.linkCategories[i] + "-" + (j + 1));
			}
			if (MatchScreen.linkUrls[i][0] != null || MatchScreen.linkUrls[i][1] != null) {
				MatchScreen.linkIndices[MatchScreen.linkCount++] = i;
				MatchScreen.extraMode = 1;
			}
		}
	}

	/** Resets score, clock and counters; runs before the teams are set. */
	public static void startMatch() {
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < matchStats[side].length; i++) {
				matchStats[side][i] = 0;
			}
		}
		matchInProgress = false;
	}

	/** info: 0 human or CPU, 1 formation, 2 style, 3 side, 5-9 kit colours, 10 rating. */
	public static void setTeamInfo(int side, int[] info) {
		System.arraycopy(info, 0, teamInfo[side], 0, 12);
		computeFormationSlots(info[2], info[1], formationSlots[side]);
	}

	public static void setPlayerAttributes(int side, int slot, int[] attributes) {
		System.arraycopy(attributes, 0, playerAttributes[side][slot], 0, 12);
	}

	public static void setDifficulty(int level, int unused) {
		difficulty = level;
	}

	/**
	 * Fills the 11 positions of a formation as 16.16 values: [0] across the pitch (0-96), [1]
	 * along it from the own goal (0-160). Roles (MatchScreen.formationRoles): 0 goalkeeper, 1-5
	 * the back line, 6-10 midfield, 11-13 attacking midfield, 14-16 forwards, each line from one
	 * touch line to the other. Style 0 (counter) keeps the back line deep and the forwards up, 1
	 * pulls the team back, 2 pushes it up, 3 is the plain formation, 4 plays wide.
	 */
	public static void computeFormationSlots(int style, int formation, int[][] slots) {
		for (int i = 0; i < 11; i++) {
			int role = MatchScreen.formationRoles[formation][i];
			int across = 48;
			int along = 8;
			if (role >= 1 && role <= 10) {
				across = 16 * ((role - 1) % 5 + 1);
				along = role <= 5 ? 36 : 76;
			} else if (role >= 11) {
				across = 24 * ((role - 11) % 3 + 1);
				along = role <= 13 ? 106 : 132;
			}
			if (role > 0) {
				if (style == 0) {
					along += role <= 5 ? -8 : role >= 14 ? 8 : 0;
				} else if (style == 1) {
					along -= 12;
				} else if (style == 2) {
					along += 12;
				} else if (style == 4) {
					across = 48 + (across - 48) * 3 / 2;
				}
			}
			slots[i][0] = across << 16;
			slots[i][1] = along << 16;
		}
	}

	/** The shirt image with palette entries 1 to 5 set to the five team colours. */
	public static Image createShirtImage(byte[] png, int length, int[] colours, boolean flag) {
		byte[] bytes = new byte[length];
		System.arraycopy(png, 0, bytes, 0, length);
		int at = 8;
		while (at + 8 < length && !(bytes[at + 4] == 'P' && bytes[at + 5] == 'L' && bytes[at + 6] == 'T' && bytes[at + 7] == 'E')) {
			at += 12 + ((bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff);
		}
		int size = (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff;
		for (int i = 0; i < 5; i++) {
			bytes[at + 11 + i * 3] = (byte) (colours[i] >> 16);
			bytes[at + 12 + i * 3] = (byte) (colours[i] >> 8);
			bytes[at + 13 + i * 3] = (byte) colours[i];
		}
		int crc = -1;
		for (int i = at + 4; i < at + 8 + size; i++) {
			crc ^= bytes[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
			}
		}
		crc = ~crc;
		for (int i = 0; i < 4; i++) {
			bytes[at + 8 + size + i] = (byte) (crc >> (24 - 8 * i));
		}
		return Image.createImage(bytes, 0, length);
	}

	public static EncodedText charsToFont(char[] chars, int offset, int length) {
		return EncodedText.fromString(new String(chars, offset, length), 0);
	}

	protected void paint(Graphics g) {
		if (state == LOADING) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.drawRect(40, 150, 160, 12);
			g.fillRect(42, 152, imageSlotCount > 0 ? 157 * loadStep / imageSlotCount : 0, 9);
		} else {
			g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (this) {
			keys |= bit;
			held |= bit;
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (this) {
			held &= ~bit;
		}
	}

	/** The key bits as MatchScreen.handleInput reads them; 0x40 and 0x20 the soft keys. */
	private int keyBit(int keyCode) {
		if (keyCode == -6) {
			return 0x40;
		} else if (keyCode == -7) {
			return 0x20;
		}
		switch (getGameAction(keyCode)) {
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case UP:
				return 4;
			case DOWN:
				return 8;
			case FIRE:
				return 0x10;
			default:
				return 0;
		}
	}
}
