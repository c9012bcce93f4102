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

	// loading screen: loadStep of homeScore image slots
	public static int loadStep;
	public static int homeScore;
	private static int loadMode;
	private static int loadIndex = -1;
	private static int loadPage;
	private static int state;
	private static int nextState;
	public static int selectedIndex;
	public static int transition;
	private static int keys;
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
	public static byte[] animFrames2 = new byte[20];
	public static byte[][] playerIds = new byte[2][11];
	public static int[][][] formations = new int[2][11][52];
	public static char[][][] playerNameChars = new char[2][60][17];
	public static EncodedText[] teamLabels = new EncodedText[2];
	public static EncodedText[] teamNames = new EncodedText[2];
	public static EncodedText[] teams = new EncodedText[2];
	public static EncodedText clockText;
	public static int[][] matchStats = new int[2][9];
	public static int[][] teamInfo = new int[2][12];
	public static int[][][] playerAttributes = new int[2][11][12];
	private static int[][][] formationSlots = new int[2][11][2];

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
		interrupted = false;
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
		SoundPlayer.stop();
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

	/** One step of the loop: a load step, or a frame of the menu. */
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
			if (loadIndex >= homeScore + 1) {
				MatchScreen.paint(frame.getGraphics());
				state = MENU;
				if (loadMode == 1) {
					SoundPlayer.playMusic(0, true);
				}
			}
		} else if (state == MENU) {
			MatchScreen.handleInput(pressed);
			if (nextState == 0 && MatchScreen.redrawFlag > 0) {
				MatchScreen.paint(frame.getGraphics());
			}
		}
	}

	private static void startLoading(int mode, int page) {
		loadMode = mode;
		loadPage = page;
		loadIndex = -1;
		homeScore = 0;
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
			case 9:
				midlet.quit();
				break;
			default:
				break;
		}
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
	}

	/** info: 0 human or CPU, 1 formation, 2 style, 3 side, 5-9 kit colours, 10 rating. */
	public static void setTeamInfo(int side, int[] info) {
		System.arraycopy(info, 0, teamInfo[side], 0, 12);
		computeFormationSlots(info[2], info[1], formationSlots[side]);
		for (int slot = 0; slot < 11; slot++) {
			formations[side][slot][51] = slot;
		}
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
			g.fillRect(42, 152, homeScore > 0 ? 157 * loadStep / homeScore : 0, 9);
		} else {
			g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = 0;
		if (keyCode == -6) {
			bit = 0x40;
		} else if (keyCode == -7) {
			bit = 0x20;
		} else {
			switch (getGameAction(keyCode)) {
				case LEFT:
					bit = 1;
					break;
				case RIGHT:
					bit = 2;
					break;
				case UP:
					bit = 4;
					break;
				case DOWN:
					bit = 8;
					break;
				case FIRE:
					bit = 0x10;
					break;
				default:
					break;
			}
		}
		synchronized (this) {
			keys |= bit;
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
}
