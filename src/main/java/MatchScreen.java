/*
 * Runs the game's data-driven menus and the tournament behind them. The menu file for screenMode
 * is loaded in ordered steps by load. showPage then selects a page, clears the per-page regs and
 * seeds them from the page's register table and the persistent vars. paint walks the page's node
 * tree through drawNode, which patches a working copy of the element block (decodeBuffer) and
 * draws with the bitmap fonts and image slots. handleInput runs the current segment's key script
 * and the screen's action code, which may change pages, start matches through runAction, or edit
 * squads and fixtures from the team data in romData. All state is static, so the constructor must
 * run before load, and load's steps must finish before input or painting; vars, stats and
 * tournament tables share one stored record split into 1 KB blocks.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class MatchScreen {
	/**
	 * Set by runAction action 8. While it is true, entering screen 3 stashes vars[18] in
	 * savedValue and zeroes it, and leaveSpecialMode puts the value back.
	 */
	public static boolean inSpecialMode = false;
	private static int savedValue = 0;
	/**
	 * A page above 0 here replaces the requested page in the last load step and is then reset to
	 * -1.
	 */
	private static int pendingPage;
	/**
	 * When set, drawFontText and drawWrappedText swap axes and drawRotatedText draws at all; every
	 * load step clears it.
	 */
	public static boolean rotated = false;
	/**
	 * -1 means no extra entry. Otherwise showPage sends screen 1's page 2 to page 3 and copies
	 * this value into vars[198]. The value 1 also makes updateLinkPage require a second URL.
	 */
	public static byte extraMode = 0;
	/**
	 * With exactly one link, regs 251 and 252 are cleared and regs[10] is pinned to 6.
	 */
	public static byte linkCount = 0;
	private static String linkUrl;
	public static String[] linkCategories = {"tet", "pro", "scs"};
	/**
	 * Three entries; a negative entry is an empty slot that linkSelection skips, and other values
	 * index linkUrls.
	 */
	public static int[] linkIndices;
	/**
	 * Two URLs per link; which of them are null decides which of pages 30 to 33 updateLinkPage
	 * shows.
	 */
	public static String[][] linkUrls;
	private static int linkSelection;
	private static GameCanvas gameCanvas;
	private static Random random;
	public static int currentLanguage = -1;
	private static int pendingLanguage = -1;
	/**
	 * paint draws only while this is above 0, and it decrements it once per call.
	 */
	public static int redrawFlag;
	/**
	 * Picks the menu file number and the 1 KB save block. accessSlot and loadSave change it
	 * temporarily, so save code restores it afterwards.
	 */
	public static int screenMode;
	private static StringBuffer pathBuffer;
	private static StringBuffer nameBuffer;
	/**
	 * The current menu file. Its little-endian header words are: 2-3 page table, 4-5 sub-layout
	 * table, 6-7 element block start, 8-9 font table (and element block end), 12-13 image list.
	 * Byte 16 is the default page.
	 */
	private static byte[] data;
	/**
	 * Cursor for readByte, shared by the image list in load, the page walk in paint and drawNode,
	 * and loadState, which saves and restores it.
	 */
	private static int readPos;
	/**
	 * Separate cursor for page headers in showPage and key scripts in handleInput, so reading a
	 * script leaves readPos where it was.
	 */
	private static int scriptPos;
	private static int tableOffset;
	private static int blockStart;
	private static int fontTableOffset;
	/**
	 * Start of the current page record, or -1 when pageId is not below the page count; paint and
	 * loadState then do nothing.
	 */
	private static int subOffset;
	/**
	 * Working copy of the element block between blockStart and fontTableOffset. It begins with a
	 * 2-byte offset per element id; decodeTable patches bytes in it and copyBlock restores the
	 * original.
	 */
	private static byte[] decodeBuffer;
	/**
	 * Boxes of nodes whose frame element is drawn after their children; nesting deeper than 8
	 * drops the frame.
	 */
	private static short[][] stackBuffer = new short[8][4];
	private static int stackDepth;
	private static Graphics graphics;
	public static int imageSlotCount;
	/**
	 * Frames per image slot; a slot without a frame table holds one whole image.
	 */
	private static Image[][] images;
	/**
	 * Region table per slot, in entries of frameStride bytes: width, height, source x, source y,
	 * plus two signed offsets in 6-byte entries.
	 */
	private static byte[][] imageData;
	private static byte[] frameStride;
	private static EncodedText digitText;
	private static byte[] digitBuffer;
	/**
	 * Font and font image last set in BitmapFont; -1 forces drawFontText to set them again.
	 */
	private static int loadedSet = -1;
	private static int loadedIndex = -1;
	private static boolean showVersion = false;
	/**
	 * false for the knockout mode (stats slot 5, tournament slots 7 and 8), true for the league
	 * (stats slot 6, slots 9 and 10).
	 */
	public static boolean useSecondSave = false;
	/**
	 * Shared scratch for numbers and byte strings. Each caller turns it into an EncodedText before
	 * it is reused.
	 */
	private static StringBuffer scoreBuffer = new StringBuffer(200);
	/**
	 * Row 0 holds 20 lines used as template arguments, squad names or team lists, and row 1 holds
	 * the title. fillTeamList writes whichever row it is given.
	 */
	public static EncodedText[][] textLines;
	private static EncodedText numberText;
	private static EncodedText titleText;
	/**
	 * Entry 0 is the line count and later entries the break positions, as filled by layoutText.
	 */
	private static short[] lineBreaks;
	private static int lineCount;
	/**
	 * First visible wrapped line. It is reset to 0 on each page and moves in steps of scrollStep.
	 */
	private static int scrollOffset;
	private static int scrollStep;
	/**
	 * 256 persistent values of the current screen mode, read and written as one 1 KB block.
	 */
	public static int[] vars;
	/**
	 * Per-page registers: cleared by showPage, seeded by loadState, and read by decodeTable, key
	 * scripts and action code.
	 */
	public static int[] regs;
	/**
	 * Per-register bits. The low 6 bits count the values for script steps, 0x80 makes steps wrap
	 * instead of clamp, and 0x40 binds the register to vars.
	 */
	private static byte[] attrs;
	/**
	 * Saved through saveStats. Bits 0x1f8 of stats[player] block a player from being brought on,
	 * and entries from 40 hold tournament results.
	 */
	public static int[] stats;
	/**
	 * Index of the highlighted segment, counted in drawNode's order; key scripts move it by the
	 * deltas in the segment header.
	 */
	public static int selectedSegment;
	/**
	 * Segment count from byte 6 of the page record; 0 means every segment reads as current.
	 */
	private static int segmentCount;
	/**
	 * True while drawNode draws the current segment, so its alternate element and sub-layout
	 * patches apply.
	 */
	private static boolean inSegment;
	/**
	 * Position of the current segment's key script, set during paint; it is -1 after showPage
	 * until the next paint.
	 */
	private static int savedPos;
	/**
	 * Page that script commands 2 and 3 go back to.
	 */
	private static int returnPage;
	public static int pageId;
	// two scroll lists of five values each: position, offset, last position, unused, table start
	private static int[] scrollState = new int[10];
	/**
	 * Node box: x, y, width and height at 0-3, and the unadjusted copy at 4-7 used for slot
	 * placement.
	 */
	private static short[] pointBuffer = new short[8];
	private static Object[] fonts;
	public static EncodedText textCache = new EncodedText();
	/**
	 * Team data. Byte 0 counts the 2-byte country offsets that follow from byte 1, and a palette
	 * of 4-byte colours comes after them. A country record starts with its team count and 2-byte
	 * team offsets. A team record holds kit bytes at 19-26, formation nibbles at 27-28, a rating
	 * digit at 29 and players from 30.
	 */
	private static byte[] romData;
	private static byte[] mshirtData;
	/**
	 * Two sides of colours; entries 0-4 are filled by chooseKits and passed to shirt images and
	 * team info.
	 */
	private static int[][] teamColors;
	/**
	 * Eleven pitch positions in 16.16 fixed point from GameCanvas.computeFormationSlots; drawNode
	 * scales index 0 for y and index 1 for x.
	 */
	private static int[][] formationSlots;
	public static boolean isTeamMode;
	/**
	 * -1 means not yet known. These carry vars 0, 79 and 1 of screen 1, and vars 0 and 16 of
	 * screen 3, across screen changes.
	 */
	private static byte savedFlagA = -1;
	private static byte savedFlagB = -1;
	private static byte savedFlagC = -1;
	private static int[] appVer = {0, 0, 0};
	/**
	 * Per squad slot values in team mode. The swap rules compare them against 1 and 2, and bit 4
	 * is set on a player taken off.
	 */
	public static byte[] positions;
	/**
	 * Swaps made in team mode; a fourth is refused.
	 */
	private static int substitutions;
	public static int savedVar237;
	/**
	 * Row 0 gives a value per formation line. Row f+1 gives how many of the 20 squad slots belong
	 * to each line for formation f. For example, {1, 4, 4, 2, 9} puts 11 on the pitch and 9 more.
	 */
	private static int[][] formationLayout = {{2263605, 2263605, 2263605, 2263605, 4566360}, {1, 4, 4, 2, 9}, {1, 4, 5, 1, 9},
			{1, 5, 4, 1, 9}, {1, 3, 4, 3, 9}, {1, 3, 5, 2, 9}, {1, 4, 3, 3, 9}, {1, 4, 5, 1, 9}, {1, 4, 5, 1, 9},
			{1, 4, 4, 2, 9}, {1, 5, 3, 2, 9}};
	/**
	 * Eleven role ids per formation, copied into regs 30 to 40.
	 */
	public static byte[][] formationRoles = {{0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15},
			{0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15}, {0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16},
			{0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16},
			{0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15}, {0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15},
			{0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16}, {0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16}};
	/**
	 * Every skill is 6 bits wide, so raw values run from 0 to 63.
	 */
	private static byte[] bitWidths = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
	/**
	 * Percent applied to each skill for the match: a skill of 100 with scale 40 becomes 40.
	 */
	private static int[] attributeScale = {255, 255, 255, 40, 50, 210, 40, 255, 255, 100};
	/**
	 * Indexed by vars[3].
	 */
	private static byte[] matchLengths = {3, 5, 7};
	/**
	 * Per team: 0 id; 1 league table and 2 group table, each packed as played<<24 | losses<<16 |
	 * wins<<8 | points; 3 knockout goals; 4 placement (league group<<8 | member, group stage
	 * (group+1)<<24 | slot<<16); 5 last result goals<<8 | opponent; 6 next fixture 0x10000 when
	 * away | round<<8 | opponent.
	 */
	private static int[][] teamRecords;
	private static int[][] groups;
	private static int[] quarterFinalists;
	private static int[] semiFinalists;
	private static int[] finalists;
	/**
	 * Two lists of 14 round rotations from shuffleSeeds. scheduleRound reads list 0, and a
	 * negative entry -(r+1) means rotation r with sides swapped.
	 */
	private static int[][] drawSeeds;
	/**
	 * Set by queueRound and consumed by page 17, which plays one round first.
	 */
	private static boolean roundPending = false;
	private static boolean isKnockout = false;
	private static boolean isLeague = false;
	/**
	 * When this is above vars[185], page 17 simulates rounds up to it, with the player's side
	 * leading 1-0.
	 */
	private static int eliminationRound = 0;
	/**
	 * Index into teamOrder of the player's team.
	 */
	private static int selectedTeam = 2;
	/**
	 * Team indices ordered by name. The four pages of 13 are addressed as page*13 + row.
	 */
	private static byte[] sortedTeams;
	private static EncodedText[] letterRanges;
	/**
	 * Country, team and side byte per tournament team; saveTournament keeps only the first two.
	 */
	private static byte[][] teamOrder;
	/**
	 * 52 entries of country, team and a side value of -1, 0 or 1. The side value is matched
	 * against a random bit when a seed is replaced.
	 */
	private static byte[][] teamTable = {{1, 0, -1}, {1, 1, -1}, {2, 1, -1}, {3, 4, -1}, {1, 7, -1}, {0, 7, 0}, {1, 10, 1},
			{0, 9, -1}, {3, 3, -1}, {2, 3, 1}, {1, 4, -1}, {2, 4, 0}, {3, 9, -1}, {2, 10, -1}, {0, 12, -1}, {0, 2, -1},
			{1, 5, 0}, {0, 5, -1}, {1, 9, -1}, {0, 6, -1}, {3, 10, -1}, {1, 12, 1}, {1, 3, -1}, {0, 4, 0}, {3, 5, 1},
			{2, 8, -1}, {2, 9, -1}, {0, 10, -1}, {2, 12, -1}, {2, 0, -1}, {0, 3, 0}, {2, 2, -1}, {3, 2, -1}, {1, 6, -1},
			{1, 8, -1}, {3, 11, 1}, {3, 1, -1}, {1, 11, 0}, {3, 6, -1}, {3, 7, -1}, {3, 8, -1}, {2, 7, -1}, {3, 12, 1},
			{0, 0, -1}, {0, 1, -1}, {1, 2, -1}, {2, 6, 1}, {2, 5, -1}, {0, 8, 0}, {0, 11, -1}, {3, 0, -1}, {2, 11, -1}};
	/**
	 * Teams placed into the four groups of four, four per group, when rounds are skipped in
	 * knockout mode.
	 */
	private static int[] seededTeams = {51, 23, 6, 21, 50, 30, 24, 5, 46, 11, 48, 9, 16, 42, 37, 35};
	/**
	 * Each row starts with its member count and lists team indices, padded with -1. Together they
	 * cover teams 0 to 49.
	 */
	private static int[][] leagueGroups = {{8, 0, 1, 2, 3, 4, 5, 6, 7}, {7, 8, 9, 10, 11, 12, 13, 14, -1},
			{7, 15, 16, 17, 18, 19, 20, 21, -1}, {7, 22, 23, 24, 25, 26, 27, 28, -1},
			{7, 29, 30, 31, 32, 33, 34, 35, -1}, {7, 36, 37, 38, 39, 40, 41, 42, -1},
			{7, 43, 44, 45, 46, 47, 48, 49, -1}};

	/**
	 * Orders by code unit, then by length. "ab" against "ac" returns 'b' - 'c' = -1, and "ab"
	 * against "abc" returns -1 because the shorter one comes first.
	 */
	private static int compare(EncodedText first, EncodedText second) {
		int firstLength = first.length;
		int secondLength = second.length;
		int count = firstLength;
		if (secondLength < firstLength) {
			count = secondLength;
		}
		for (int index = 0; index < count; index++) {
			short firstChar = first.charAt(index);
			short secondChar = second.charAt(index);
			if (firstChar != secondChar) {
				return firstChar - secondChar;
			}
		}
		if (firstLength < secondLength) {
			return -1;
		}
		if (firstLength > secondLength) {
			return 1;
		}
		return 0;
	}

	public MatchScreen(GameCanvas canvas) {
		pendingPage = -1;
		currentLanguage = -1;
		pendingLanguage = -1;
		gameCanvas = canvas;
		random = new Random();
		pathBuffer = new StringBuffer(32);
		nameBuffer = new StringBuffer(32);
		try {
			BitmapFont.loadHeader(ResourceIndex.readEntry("/hdr"));
			BitmapFont.setMidlet(GameCanvas.midlet);
			vars = new int[256];
			screenMode = 2;
			int preferred;
			// A readable save supplies the preferred language from vars[2]; otherwise -1 lets
			// selectLocale choose.
			if (loadSave() == 0) {
				preferred = vars[2];
			} else {
				preferred = -1;
			}
			// loadSave switches mode 2 to 1 to read the main block and leaves it at 1, so the mode
			// is set back here.
			screenMode = 2;
			int language;
			// A negative result encodes the locale as -1 - value, so -3 gives locale 2, and it
			// also sets the selected index to 1.
			if ((language = BitmapFont.selectLocale(preferred)) < 0) {
				currentLanguage = language = -1 - language;
				GameCanvas.selectedIndex = 1;
			}
			currentLanguage = language;
			pendingLanguage = language;
			BitmapFont.setLocale(language);
			BitmapFont.loadLocale(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Both fonts are decoded once here and swapped in with restoreState; font 0 is active
		// afterwards.
		fonts = new Object[2];
		byte[] bigFont = ResourceIndex.readEntry("/font_bigea.rff");
		fonts[0] = BitmapFont.decodeTable(null, bigFont);
		byte[] smallFont = ResourceIndex.readEntry("/smallfontea.rff");
		fonts[1] = BitmapFont.decodeTable(null, smallFont);
		BitmapFont.restoreState(fonts[0]);
		// -1 forces the next text draw to set its font again.
		loadedSet = -1;
		loadedIndex = -1;
		(numberText = EncodedText.allocate(3, 1)).append(EncodedText.fromString("000", 1));
		(titleText = EncodedText.allocate(20, 0)).append(EncodedText.fromString("                    ", 0));
		positions = new byte[20];
		stats = new int[256];
	}

	/**
	 * Loads a menu screen in steps. Step 0 opens the file and sizes the image slots. Steps 1 to
	 * imageSlotCount load one slot each, in file order. Step imageSlotCount + 1 (or step 1 when there
	 * are no images) builds the decode buffer and shows the first page. readPos walks the image
	 * list, so steps must come in order. An error ends the step without a report.
	 */
	public static void load(int screen, int step, int page, boolean reset) {
		try {
			rotated = false;
			// Step 0 resets the fonts and every per-screen buffer, so state from an earlier screen
			// cannot reach page drawing.
			if (step == 0) {
				loadedSet = -1;
				loadedIndex = -1;
				screenMode = screen;
				// Screens 1 and 3 load their extra locale text parts.
				if (screen == 1) {
					BitmapFont.loadLocale(2);
				}
				if (screen == 3) {
					BitmapFont.loadLocale(3);
				}
				for (int font = 0; font < 2; font++) {
					BitmapFont.restoreState(fonts[font]);
					BitmapFont.setAnchor(0);
					loadedSet = -1;
				}
				digitBuffer = new byte[128];
				lineBreaks = new short[200];
				regs = new int[256];
				vars = new int[256];
				attrs = new byte[256];
				textLines = new EncodedText[2][20];
				for (int line = 0; line < 20; line++) {
					textLines[0][line] = new EncodedText();
				}
				pathBuffer.setLength(0);
				pathBuffer.insert(0, "/menu00.bin");
				// Writes the two-digit screen number, so screen 3 opens /menu03.bin.
				pathBuffer.setCharAt(5, (char) (48 + screenMode / 10));
				pathBuffer.setCharAt(6, (char) (48 + screenMode % 10));
				// Header bytes 12-13 point at the image list, whose first byte is the slot count.
				readPos = (data = ResourceIndex.readEntry(pathBuffer.toString()))[12] & 0xff | (data[13] & 0xff) << 8;
				int imageCount;
				images = new Image[imageCount = readByte()][];
				imageData = new byte[imageCount][];
				frameStride = new byte[imageCount];
				imageSlotCount = imageCount;
				GameCanvas.imageSlotCount = imageCount;
				System.gc();
				// Screen 1 also needs the team data for kits, ratings and squads.
				if (screen == 1) {
					romData = ResourceIndex.readEntry("/teamdata.bin");
					return;
				}
			} else if (imageSlotCount > 0 && step > 0 && step < 1 + imageSlotCount) {
				int slot;
				GameCanvas.loadStep = slot = step - 1;
				int width = -1;
				int height = -1;
				readString(pathBuffer);
				readString(nameBuffer);
				if (pathBuffer.length() > 0) {
					if (nameBuffer.length() > 0) {
						byte[] imageBytes = ResourceIndex.readEntry(pathBuffer.toString());
						byte[] frameTable;
						// Frame table bytes 4-5 give the frame size after an 8-byte header, so 88
						// bytes with size 20 yield (88 - 8) / 20 = 4 frames.
						int frameSize = (frameTable = ResourceIndex.readEntry(nameBuffer.toString()))[4] & 0xff
								| (frameTable[5] & 0xff) << 8;
						int frameCount = (frameTable.length - 8) / frameSize;
						images[slot] = new Image[frameCount];
						for (int frame = 0; frame < frameCount; frame++) {
							images[slot][frame] = GameUtils.sameImage(GameUtils.extractFrame(imageBytes, frameTable, imageBytes.length, frame));
						}
						System.gc();
					} else {
						images[slot] = new Image[1];
						images[slot][0] = ResourceIndex.loadImage(pathBuffer.toString());
					}
					// Frame 0's size bounds the 4-byte test below. Without an image the size stays
					// -1, so that test fails and the 6-byte reading wins.
					width = images[slot][0].getWidth();
					height = images[slot][0].getHeight();
				}
				readString(pathBuffer);
				if (pathBuffer.length() > 0) {
					imageData[slot] = ResourceIndex.readEntry(pathBuffer.toString());
					byte[] regions = imageData[slot];
					int length = regions.length;
					// A length that is a multiple of both, such as 24 bytes, is ambiguous, so the
					// 4-byte reading is checked against the image size.
					int quads = length / 4;
					int sixes = length / 6;
					int stride;
					if (quads << 2 == length && sixes * 6 == length) {
						// both layouts fit the length: 4-byte entries must stay inside the image
						int fits = 1;
						for (int entry = 0; entry < length / 4; entry++) {
							int regionWidth = regions[entry << 2] & 0xff;
							int regionHeight = regions[(entry << 2) + 1] & 0xff;
							int regionX = regions[(entry << 2) + 2] & 0xff;
							int regionY = regions[(entry << 2) + 3] & 0xff;
							if (regionWidth <= 0 || regionHeight <= 0 || regionX + regionWidth > width
									|| regionY + regionHeight > height) {
								fits = 0;
								break;
							}
						}
						if (fits == 0) {
							stride = 6;
						} else {
							stride = 4;
						}
					} else if (quads << 2 != length && sixes * 6 == length) {
						stride = 6;
					} else {
						stride = 4;
					}
					frameStride[slot] = (byte) stride;
					return;
				}
			} else if (imageSlotCount == 0 && step == 1 || imageSlotCount > 0 && step == 1 + imageSlotCount) {
				// Sized to the element block, so copyBlock fits exactly.
				decodeBuffer = new byte[(data[8] & 0xff | (data[9] & 0xff) << 8) - (data[6] & 0xff | (data[7] & 0xff) << 8)];
				for (int index = 0; index < 256; index++) {
					vars[index] = 0;
				}
				try {
					switch (screenMode) {
						case 1: {
							try {
								String version;
								// Splits an "a.b.c" version at code 46, the '.' character. A
								// missing or malformed value leaves the numbers parsed before the
								// failure.
								if ((version = GameCanvas.midlet.getAppProperty("MIDlet-Version")) != null) {
									int dot;
									appVer[0] = Integer.parseInt(version.substring(0, dot = version.indexOf(46, 0)));
									dot++;
									int nextDot;
									appVer[1] = Integer.parseInt(version.substring(dot, nextDot = version.indexOf(46, dot)));
									nextDot++;
									appVer[2] = Integer.parseInt(version.substring(nextDot, version.length()));
								}
							} catch (Exception ex) {}
							// Slot 0 becomes two shirt frames for setupFixture and the team
							// pickers, and the kit and pitch tables for screen 1 are created here.
							try {
								mshirtData = ResourceIndex.readEntry("/mshirt.png");
								images[0] = null;
								images[0] = new Image[2];
								teamColors = new int[2][10];
								formationSlots = new int[11][2];
							} catch (Exception ex) {}
							// These defaults remain only if loadSave fails, since a readable block
							// replaces all 256 vars; the flags saved by unload then override vars
							// 0, 1 and 79.
							vars[0] = 1;
							vars[1] = 1;
							vars[3] = 1;
							vars[236] = 1;
							vars[237] = 1;
							vars[79] = 1;
							loadSave();
							// savedFlagB still at -1 means unload has not yet stored vars[79].
							if (savedFlagB == -1) {
								vars[79] = 1;
								savedFlagB = 1;
							}
							if (savedFlagA == 1) {
								vars[0] = 1;
							} else if (savedFlagA == 0) {
								vars[0] = 0;
							}
							if (savedFlagC == 1) {
								vars[1] = 1;
							} else if (savedFlagC == 0) {
								vars[1] = 0;
							}
							// Sound follows vars[0], and the merged values are written back at
							// once.
							SoundPlayer.setSoundEnabled(vars[0] != 0);
							writeSave();
							break;
						}
						case 2:
							vars[0] = 1;
							break;
						case 3: {
							// Screen 3 reads its own block, then takes sound and vars[16] from the
							// flags last stored by unload.
							loadSave();
							if (savedFlagA == 1) {
								vars[0] = 1;
							} else if (savedFlagA == 0) {
								vars[0] = 0;
							}
							if (savedFlagC == 1) {
								vars[16] = 1;
							} else if (savedFlagC == 0) {
								vars[16] = 0;
							}
							if (inSpecialMode) {
								savedValue = vars[18];
								vars[18] = 0;
							}
							break;
						}
						default:
							break;
					}
				} catch (Exception ex) {}
				// A page of 0 or below uses the file's default page from header byte 16.
				if (page <= 0) {
					page = data[16] & 0xff;
				}
				if (pendingPage > 0) {
					page = pendingPage;
					pendingPage = -1;
				}
				showPage(page);
				// Outside team mode the lineup comes from GameCanvas; it is kept in vars 210-229
				// and mirrored into vars 10-29.
				if (!isTeamMode && screenMode == 1) {
					for (int index = 0; index < 20; index++) {
						vars[index + 210] = GameCanvas.lineup[index];
						vars[index + 10] = vars[index + 210];
					}
				}
				redrawFlag = 1;
				System.gc();
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static void unload(boolean save) {
		// Saving copies screen 1's flags out before writeSave so the next screens can merge them;
		// screen 3 saves its block and its two flags.
		if (save) {
			try {
				switch (screenMode) {
					case 1:
						if (vars != null) {
							savedFlagB = (byte) vars[79];
							savedFlagA = (byte) vars[0];
							savedFlagC = (byte) vars[1];
						}
						SoundPlayer.stop();
						if (vars != null) {
							writeSave();
							if (currentLanguage >= 0) {
								writeSave();
							}
						}
						// Team data, shirt image bytes and kit tables belong to screen 1 only.
						romData = null;
						mshirtData = null;
						if (teamColors != null) {
							teamColors[0] = null;
							teamColors[1] = null;
						}
						teamColors = null;
						formationSlots = null;
						if (vars != null) {
							savedVar237 = vars[237];
						}
						System.gc();
						break;
					case 3:
						if (vars != null) {
							writeSave();
							savedFlagA = (byte) vars[0];
							savedFlagC = (byte) vars[16];
						}
						break;
					default:
						break;
				}
			} catch (Exception ex) {}
		}
		// Every frame and region table is released before the arrays that hold them, then the
		// collector runs.
		if (images != null) {
			for (int slot = 0; slot < images.length; slot++) {
				if (images[slot] != null) {
					for (int frame = 0; frame < images[slot].length; frame++) {
						images[slot][frame] = null;
					}
				}
				images[slot] = null;
				if (imageData != null) {
					imageData[slot] = null;
				}
			}
		}
		images = null;
		imageData = null;
		frameStride = null;
		data = null;
		decodeBuffer = null;
		digitBuffer = null;
		lineBreaks = null;
		regs = null;
		vars = null;
		attrs = null;
		System.gc();
	}

	public static void handleInput(int keys) {
		// Each call advances the shared generator, so later random picks depend on how many inputs
		// came before.
		random.nextInt();
		// Key bit 0x10 also raises 0x40, so script entries and action tests on either bit see it.
		if ((keys & 0x10) != 0) {
			keys |= 0x40;
		}
		int pressed = keys;
		// Only the segment that the last paint found current has a script; savedPos is -1 right
		// after showPage.
		if (savedPos > 0) {
			scriptPos = savedPos;
			int nextPage = -1;
			int handled = 0;
			// Segment header: four signed 6-bit movement steps in the low 24 bits and an action
			// code in the top byte, with 255 meaning none.
			int header = data[scriptPos] & 0xff | (data[scriptPos + 1] & 0xff) << 8 | (data[scriptPos + 2] & 0xff) << 16
					| (data[scriptPos + 3] & 0xff) << 24;
			scriptPos += 4;
			int moveDeltas = header;
			int action = header >>> 24;
			// The count byte is the script length in bytes. Each entry takes opcode and operand (2
			// bytes), adds a condition register and alternate operand when bit 0x80 is set (2
			// more), and adds a target var for commands 7-9 (1 more).
			for (int remaining = readScriptByte(); remaining > 0; remaining -= 2) {
				int opcode = readScriptByte();
				int operand = readScriptByte();
				int target = 0;
				// A conditional entry swaps in the alternate byte when its register is 0. Opcode
				// 0x91, for example, is conditional command 1 on key bit 1 (value 2).
				if ((opcode & 0x80) != 0) {
					int condition = readScriptByte();
					target = readScriptByte();
					remaining -= 2;
					if (regs[condition] == 0) {
						operand = target;
					}
				}
				int command = opcode & 0xf;
				int key = opcode >> 4 & 7;
				if (command == 7 || command == 9 || command == 8) {
					target = readScriptByte();
					remaining--;
				}
				if ((pressed & 1 << key) != 0) {
					switch (command) {
						// Commands 0 and 2 first store the bound registers back into vars.
						case 0:
							loadState(true);
							// falls through
						case 1:
							// Command 1 remembers this page so that commands 2 and 3 can return to
							// it.
							returnPage = pageId;
							nextPage = operand;
							break;
						case 2:
							loadState(true);
							// falls through
						case 3:
							nextPage = returnPage;
							break;
						case 4:
							// Steps up within attrs' low 6 bits. With a limit of 5, 4 becomes 5,
							// which then wraps to 0 when bit 0x80 is set or stays at 4 otherwise.
							regs[operand]++;
							if (regs[operand] >= (attrs[operand] & 0x3f)) {
								if ((attrs[operand] & 0x80) == 0) {
									regs[operand] = (attrs[operand] & 0x3f) - 1;
									break;
								}
								regs[operand] -= attrs[operand] & 0x3f;
							}
							break;
						case 5:
							// Steps down: below 0 the value wraps to limit - 1 or clamps to 0.
							regs[operand]--;
							if (regs[operand] < 0) {
								if ((attrs[operand] & 0x80) == 0) {
									regs[operand] = 0;
									break;
								}
								regs[operand] = (attrs[operand] & 0x3f) - 1;
							}
							break;
						case 6:
							// Bound registers are saved before the action, so it sees the current
							// choices in vars.
							loadState(true);
							runAction(screenMode, operand);
							break;
						case 7:
						case 8:
						case 9:
							// Commands 7 to 9 store the operand into vars[target].
							vars[target] = operand;
							break;
						default:
							break;
					}
					// Keys used by the script are removed before segment movement and list
					// scrolling.
					handled |= 1 << key;
				}
			}
			if (action != 255) {
				// The link actions may clear bits 1 and 2 from input, so the lists below do not
				// also move.
				int input = pressed;
				switch (screenMode) {
					case 1:
						switch (action) {
							case 2:
								// Quick match: the home team's formation and setting nibbles from
								// bytes 27-28 go to vars 202 and 5 to 7, and the lineup is reset
								// to the slots in order.
								if ((input & 0x50) != 0) {
									vars[194] = 1;
									GameCanvas.gameMode = 1;
									GameCanvas.levelIndex = 2;
									// Country offsets sit at 1 + 2*country; team offsets follow
									// the country's first byte at 1 + 2*team.
									int countryOffset = readShort((vars[230] << 1) + 1);
									int teamOffset = readShort(countryOffset + 1 + (vars[200] << 1));
									vars[202] = romData[teamOffset + 27] >> 4 & 0xf;
									vars[203] = 3;
									vars[5] = romData[teamOffset + 28] & 0xf;
									vars[6] = romData[teamOffset + 28] >> 4 & 0xf;
									vars[7] = romData[teamOffset + 27] & 0xf;
									for (int slot = 0; slot < 20; slot++) {
										vars[slot + 210] = slot;
									}
								}
								break;
							case 27:
								if ((input & 0x50) != 0) {
									vars[194] = 0;
									GameCanvas.gameMode = 3;
								}
								break;
							case 64:
								// Shows the seeded team chosen by vars[77], and rebuilds its kit
								// preview when keys 1 or 2 move the choice.
								vars[191] = teamOrder[seededTeams[vars[77]]][0];
								vars[192] = teamOrder[seededTeams[vars[77]]][1];
								if ((input & 3) != 0) {
									setupSeededTeam();
								}
								// falls through
							case 28:
							case 65:
							case 66:
								// Action 28 changes the home team on keys 1 or 2.
								if (action == 28 && (input & 3) != 0) {
									changeTeam(1, false);
								}
								// Confirming starts a new tournament. vars 193 gets the country's
								// team count, and resetTournament rebuilds teamOrder before
								// findSelectedTeam reads it. The club's formation and setting
								// nibbles then go to vars 186-190, and stats are cleared.
								if ((input & 0x50) != 0) {
									int countryOffset = readShort((vars[191] << 1) + 1);
									vars[193] = romData[countryOffset];
									resetTournament();
									selectedTeam = findSelectedTeam();
									vars[185] = 0;
									int teamOffset = readShort(countryOffset + 1 + (vars[192] << 1));
									vars[189] = romData[teamOffset + 27] >> 4 & 0xf;
									vars[190] = 3;
									vars[186] = romData[teamOffset + 28] & 0xf;
									vars[187] = romData[teamOffset + 28] >> 4 & 0xf;
									vars[188] = romData[teamOffset + 27] & 0xf;
									for (int slot = 0; slot < 20; slot++) {
										vars[slot + 10] = slot;
									}
									for (int index = 0; index < 256; index++) {
										stats[index] = 0;
									}
									stats[40] = 0;
									stats[42] = 0;
									// Values below -100 hide the third and fourth result rows on
									// page 18.
									stats[44] = -101;
									stats[48] = -101;
									// The cleared stats block, slot 5 or 6, is written at once.
									saveStats(true, useSecondSave);
								}
								break;
							case 29:
								if ((input & 3) != 0) {
									changeTeam(2, true);
								}
								break;
							case 31:
							case 32:
								if ((input & 3) != 0) {
									// Formation slots follow regs 1 and 2, and the icon registers
									// are refreshed on every key.
									GameCanvas.computeFormationSlots(regs[1], regs[2], formationSlots);
								}
								updateFormationIcons();
								break;
							case 33:
								if ((input & 3) != 0) {
									// Sound follows regs[0], starting the music or stopping
									// playback.
									SoundPlayer.setSoundEnabled(regs[0] != 0);
									if (regs[0] != 0) {
										SoundPlayer.playMusic(0, true);
										break;
									}
									SoundPlayer.stop();
								}
								break;
							case 39:
								if ((input & 0x50) != 0) {
									// Up to round 16 the group tables on page 22 apply; later
									// rounds use page 36.
									if (vars[185] <= 16) {
										showPage(22);
										break;
									}
									showPage(36);
								}
								break;
							case 40: {
								// vars[75] is the shown group and vars[76] the first shown row. In
								// league rounds a group of 8 can scroll over rows 0 to 4 and the
								// last group index is 6; later only groups 0 to 3 of four teams
								// exist.
								int lastGroup;
								if (vars[185] <= 13) {
									if ((input & 4) != 0 && vars[76] > 0) {
										vars[76]--;
									}
									if ((input & 8) != 0 && vars[76] < leagueGroups[vars[75]][0] - 4) {
										vars[76]++;
									}
									lastGroup = 6;
									if (vars[76] == 0) {
										regs[253] = 0;
										regs[254] = 1;
									} else if (vars[76] == leagueGroups[vars[75]][0] - 4) {
										regs[253] = 1;
										regs[254] = 0;
									} else {
										regs[253] = 1;
										regs[254] = 1;
									}
								} else {
									lastGroup = 3;
									vars[76] = 0;
								}
								// Keys 1 and 2 change group with wrap-around and go back to the
								// top row.
								if ((input & 1) != 0) {
									vars[75]--;
									if (vars[75] < 0) {
										vars[75] = lastGroup;
									}
									vars[76] = 0;
									fillGroupTable(vars[75], vars[76]);
								}
								if ((input & 2) != 0) {
									vars[75]++;
									if (vars[75] > lastGroup) {
										vars[75] = 0;
									}
									vars[76] = 0;
									fillGroupTable(vars[75], vars[76]);
								}
								// Any key other than bit 0x20 refreshes the table and asks for a
								// redraw.
								if (input != 0 && (input & 0x20) == 0) {
									fillGroupTable(vars[75], vars[76]);
									redrawFlag = 1;
								}
								break;
							}
							case 55:
								// Outside page 33, action 55 also advances the segment.
								if (pageId != 33) {
									selectedSegment++;
								}
								// falls through
							case 53:
							case 54:
								redrawFlag = 1;
								// regs 251/252 are shown only with more than one link. In that
								// case regs[10] counts 0 to 5 across calls; otherwise it stays at
								// 6.
								if (linkCount == 1) {
									regs[251] = 0;
									regs[252] = 0;
								} else {
									regs[251] = 1;
									regs[252] = 1;
								}
								if (linkCount > 1) {
									if (++regs[10] >= 6) {
										regs[10] = 0;
									}
								} else {
									regs[10] = 6;
								}
								// Key 1 moves back, wrapping to the last non-negative slot. Key 2
								// moves on and restarts at 0 past the end or at an empty slot.
								if ((input & 1) != 0) {
									if (--linkSelection < 0) {
										linkSelection = 2;
										while (linkIndices[linkSelection] < 0) {
											linkSelection--;
										}
									}
									input &= ~1;
								}
								if ((input & 2) != 0) {
									if (++linkSelection >= 3 || linkIndices[linkSelection] < 0) {
										linkSelection = 0;
									}
									input &= ~2;
								}
								regs[11] = linkIndices[linkSelection];
								// Action 53 uses the link's first URL, 54 the second and 55 none;
								// regs[12] tells the page whether one is set.
								if (action == 53) {
									linkUrl = linkUrls[regs[11]][0];
								} else if (action == 54) {
									linkUrl = linkUrls[regs[11]][1];
								} else {
									linkUrl = null;
								}
								if (linkUrl != null) {
									regs[12] = 1;
								} else {
									regs[12] = 0;
								}
								// This may switch to another of pages 30 to 33.
								updateLinkPage(pageId);
								break;
							case 61:
								if ((input & 0x50) != 0) {
									startTournament(true);
								}
								break;
							case 62:
								if ((input & 0x50) != 0) {
									startTournament(false);
								}
								break;
							case 67:
								if ((input & 0x50) != 0) {
									// Sets the continue flag: vars[80] in the league, vars[81] in
									// knockout mode.
									if (isLeague) {
										vars[80] = 1;
										break;
									}
									if (isKnockout) {
										vars[81] = 1;
									}
								}
								break;
							case 70:
								if ((input & 0x50) != 0) {
									runAction(screenMode, 0);
								}
								break;
							case 71:
								showVersion = true;
								break;
							case 72:
								showVersion = false;
								break;
							case 138:
							case 139:
								if ((input & 0x50) != 0) {
									int slot;
									if (action == 138) {
										slot = 208;
									} else {
										slot = 209;
									}
									// Entries 208 and 209 lead to page 30 when they hold 196, the
									// value showPage stores in vars[208] when extraMode is set.
									if (vars[slot] == 196) {
										showPage(30);
									}
								}
								break;
							default:
								break;
						}
						// codes 5..24 select two squad slots and swap them
						if (action >= 5 && action <= 24 && (input & 0x50) != 0) {
							// The first press marks the slot in regs[9] and recolours it; the
							// second press swaps. The two slots are then ordered so that first <
							// second.
							int first = action - 5;
							if (regs[9] == 255) {
								regs[9] = first;
								regs[first + 10] = 13306112;
								regs[first + 220] = 3;
								break;
							}
							int second = regs[9];
							regs[first + 220] = 4;
							regs[second + 220] = 4;
							if (second != first) {
								if (second < first) {
									int temp = second;
									second = first;
									first = temp;
								}
								// Bits 0x1f8 in stats for the player in the higher slot block
								// bringing him into the lower one.
								int unavailable = stats[0 + vars[second + 210]] & 0x1f8;
								int allowed = 1;
								// In team mode, a pitch-to-bench swap needs: a pitch player whose
								// value is not 2, a bench player whose value is at most 1, fewer
								// than 3 earlier swaps, and no blocking stats bits. Slot 0 may not
								// take a player whose value is above 1.
								if (isTeamMode) {
									if (first < 11 && second >= 11) {
										if (positions[first] != 2 && positions[second] <= 1 && substitutions <= 2
												&& unavailable <= 0) {
											substitutions++;
										} else {
											allowed = 0;
										}
									} else if (first == 0 && positions[second] > 1) {
										allowed = 0;
									}
								} else if (unavailable > 0) {
									allowed = 0;
								}
								if (allowed != 0) {
									int player = vars[first + 210];
									vars[first + 210] = vars[second + 210];
									vars[second + 210] = player;
									byte position = positions[first];
									positions[first] = positions[second];
									positions[second] = position;
									// Bit 4 on the player taken off lifts his value above 1, so he
									// fails the bench test and cannot come back on.
									if (isTeamMode && first < 11 && second >= 11) {
										positions[second] |= 4;
									}
									int firstPosition = -1;
									int secondPosition = -1;
									// playerIds maps match positions to squad slots, so the two
									// slots are exchanged there as well.
									for (int index = 0; index < 11; index++) {
										if (GameCanvas.playerIds[0][index] == first) {
											System.out.println(new StringBuffer().append("our player was at pos: ")
													.append(index).toString());
											firstPosition = index;
										}
										if (GameCanvas.playerIds[0][index] == second) {
											System.out.println(new StringBuffer()
													.append("our second player was at pos: ").append(index).toString());
											secondPosition = index;
										}
									}
									if (firstPosition >= 0) {
										GameCanvas.playerIds[0][firstPosition] = (byte) second;
									}
									if (secondPosition >= 0) {
										GameCanvas.playerIds[0][secondPosition] = (byte) first;
									}
									// Two pitch players also trade byte 51 of their formation
									// records.
									if (first < 11 && second < 11) {
										int value = GameCanvas.formations[0][first][51];
										GameCanvas.formations[0][first][51] = GameCanvas.formations[0][second][51];
										GameCanvas.formations[0][second][51] = value;
									}
								}
								// Names and skills are reloaded in the new order.
								loadSquad(false);
							}
							// 255 clears the pending selection whether or not the swap was
							// allowed.
							regs[9] = 255;
							updateFormationColors();
						}
						break;
					case 2:
						switch (action) {
							case 7:
								// Screen 2 confirms with bit 0x40 and runs the action chosen in
								// vars[0].
								if ((input & 0x40) != 0) {
									loadState(true);
									runAction(screenMode, vars[0]);
								}
								break;
							default:
								break;
						}
						break;
					case 3:
						if (action == 1 && (input & 0x40) != 0) {
							// Screen 3's sound toggle follows regs[0].
							SoundPlayer.setSoundEnabled(regs[0] != 0);
							if (regs[0] == 0) {
								SoundPlayer.stop();
							}
						}
						break;
					default:
						break;
				}
				pressed = input;
			}
			// pressed keeps only the keys no script entry used.
			pressed &= ~handled;
			if (nextPage >= 0) {
				showPage(nextPage);
			}
			if (segmentCount != 0) {
				// header packs a signed 6-bit step for each direction
				if ((pressed & 1) != 0) {
					// Bits 12-17 give the step for key 1, bits 18-23 for key 2, bits 0-5 for key 4
					// and bits 6-11 for key 8. A field of 0x3f moves back by one.
					selectedSegment += moveDeltas << 14 >> 26;
				}
				if ((pressed & 2) != 0) {
					selectedSegment += moveDeltas << 8 >> 26;
				}
				if ((pressed & 4) != 0) {
					selectedSegment += moveDeltas << 26 >> 26;
				}
				if ((pressed & 8) != 0) {
					selectedSegment += moveDeltas << 20 >> 26;
				}
				// With a second list, its window follows the segment. scrollState[5] is stepped
				// until the segment's table position lies between scrollState[6] and
				// scrollState[6] + scrollState[8].
				if (scrollState[7] > 0) {
					int position = data[scrollState[9] + (selectedSegment << 1)] & 0xff
							| (data[scrollState[9] + (selectedSegment << 1) + 1] & 0xff) << 8;
					while (position < scrollState[6] && scrollState[5] > 0) {
						scrollState[5]--;
						scrollState[6] = data[scrollState[9] + (scrollState[5] << 1)] & 0xff
								| (data[scrollState[9] + (scrollState[5] << 1) + 1] & 0xff) << 8;
					}
					while (position > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7]) {
						scrollState[5]++;
						scrollState[6] = data[scrollState[9] + (scrollState[5] << 1)] & 0xff
								| (data[scrollState[9] + (scrollState[5] << 1) + 1] & 0xff) << 8;
					}
				}
			}
		}
		// Without a second list, key bits 2 and 3 page through wrapped text by scrollStep lines,
		// staying between 0 and lineCount.
		if (scrollState[7] < 0) {
			if ((pressed & 4) != 0 && (scrollOffset -= scrollStep) < 0) {
				scrollOffset = 0;
			}
			if ((pressed & 8) != 0 && scrollOffset + scrollStep < lineCount) {
				scrollOffset += scrollStep;
			}
		}
		// List 1 moves on keys 1 and 2; list 2 moves on keys 4 and 8, but only on pages without
		// segments.
		stepScrollList(pressed, 1, 0);
		if (segmentCount == 0) {
			stepScrollList(pressed, 4, 5);
		}
		updateScrollFlags();
		// Any key asks for a redraw, even one that nothing used.
		if (keys != 0) {
			redrawFlag = 1;
		}
	}

	public static void paint(Graphics g) {
		try {
			graphics = g;
			BitmapFont.setGraphics(g);
			// Each call consumes one redraw request.
			if (redrawFlag > 0) {
				redrawFlag--;
				if (subOffset >= 0) {
					// Page record: font, font image, left and right footer text ids, background
					// element (255 for none), margins (low nibble x, high nibble up from the
					// bottom), segment count and register table size. The register table, two
					// bytes and both scroll-list records are then skipped to reach the node tree.
					readPos = subOffset;
					int font = readByte();
					int fontType = readByte();
					int leftText = readByte();
					int rightText = readByte();
					int background = readByte();
					int margins = readByte();
					readByte();
					int skip = readByte();
					readPos = (readPos += skip) + 2;
					int tableSize = readByte();
					readPos += tableSize;
					int extraSize = readByte();
					readPos += extraSize;
					// Starts from an unpatched element block and walks the tree from the root at
					// segment 0.
					copyBlock();
					drawNode(0, 0, 0, 0);
					if (background != 255) {
						copyBlock();
						// The background spans the full 240-pixel width and sits on the bottom
						// edge, so a height of 40 starts at y 280.
						int element;
						int height = elementHeight(element = decodeBuffer[background << 1] & 0xff
								| (decodeBuffer[(background << 1) + 1] & 0xff) << 8);
						drawElement(element, true, 0, 320 - height, 240, height, 0);
					}
					graphics.setClip(0, 0, 240, 320);
					// Footer texts sit at the bottom corners, inset by the margin nibbles: margins
					// 0x35 puts them 5 pixels in and 3 up.
					if (leftText != 0) {
						int length = getText(textCache, leftText, 0);
						drawFontText(margins & 0xf, 320 - (margins >> 4), font, textCache, 0, length, fontType,
								Graphics.LEFT | Graphics.BOTTOM);
					}
					if (rightText != 0) {
						int length = getText(textCache, rightText, 0);
						drawFontText(240 - (margins & 0xf), 320 - (margins >> 4), font, textCache, 0, length, fontType,
								Graphics.RIGHT | Graphics.BOTTOM);
					}
				}
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Reads bytes up to a zero byte into buffer, one char per byte.
	 */
	private static String readString(StringBuffer buffer) {
		buffer.setLength(0);
		int index = 0;
		char character;
		while ((character = (char) readByte()) != '\0') {
			buffer.insert(index, character);
			index++;
		}
		return buffer.toString();
	}

	private static int readScriptByte() {
		int value = data[scriptPos] & 0xff;
		scriptPos++;
		return value;
	}

	private static int readByte() {
		int value = data[readPos] & 0xff;
		readPos++;
		return value;
	}

	private static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	private static int getImageWidth(int index) {
		return images[index][0].getWidth();
	}

	private static int getImageHeight(int index) {
		return images[index][0].getHeight();
	}

	private static void drawImageFrame(int x, int y, int slot, int frame, int anchor) {
		graphics.drawImage(images[slot][frame], x, y, Graphics.TOP | anchor);
	}

	/**
	 * Ids 56 to 60 read entries 3, 2, 0, 1 and 4 of text part 2 through getTextSource; other ids
	 * read the char source. Returns the filled length.
	 */
	public static int getText(EncodedText piece, int textId, int offset) {
		if (textId + offset >= 56 && textId + offset <= 60) {
			switch (textId + offset - 56) {
				case 0:
					BitmapFont.getTextSource(2, 3, piece);
					break;
				case 1:
					BitmapFont.getTextSource(2, 2, piece);
					break;
				case 2:
					BitmapFont.getTextSource(textId + offset - 56, 0, piece);
					break;
				case 3:
					BitmapFont.getTextSource(2, 1, piece);
					break;
				case 4:
					BitmapFont.getTextSource(2, 4, piece);
					break;
				default:
					break;
			}
		} else {
			BitmapFont.getCharSource(textId + offset, piece);
		}
		return piece.length;
	}

	/**
	 * Page 1's text 13 is picked by the selected segment, and a size of 255 means text 10. An
	 * index with bit 0x8000 returns a copy of textLines[index & 0x7fff][size]. Other ids fill
	 * piece as in getText, except that 57 and 59 use each other's entries, and then get their
	 * placeholders filled from textLines[0].
	 */
	private static EncodedText loadText(EncodedText piece, int index, int size) {
		if (pageId == 1 && index == 13) {
			BitmapFont.getTextSource(selectedSegment, 6, piece);
			return piece;
		}
		if (size == 255) {
			size = 0;
			index = 10;
		}
		EncodedText result;
		if ((index & 0x8000) != 0) {
			int line = index & 0x7fff;
			int length = textLines[line][size].length;
			result = textLines[line][size].substring(0, length);
		} else {
			if (index + size >= 56 && index + size <= 60) {
				switch (index + size - 56) {
					case 0:
						BitmapFont.getTextSource(2, 3, piece);
						break;
					case 1:
						BitmapFont.getTextSource(2, 1, piece);
						break;
					case 2:
						BitmapFont.getTextSource(index + size - 56, 0, piece);
						break;
					case 3:
						BitmapFont.getTextSource(2, 2, piece);
						break;
					case 4:
						BitmapFont.getTextSource(2, 4, piece);
						break;
					default:
						break;
				}
			} else {
				BitmapFont.getCharSource(index + size, piece);
			}
			result = piece.formatTemplate(textLines[0]);
		}
		return result;
	}

	/**
	 * Switches BitmapFont to the font and clears loadedSet, so the next draw sets the font image
	 * again.
	 */
	public static int measureText(int font, EncodedText piece, int start, int length) {
		BitmapFont.restoreState(fonts[font]);
		loadedSet = -1;
		return BitmapFont.measureText(piece, 0, length);
	}

	/**
	 * Lets other screens draw text with these fonts onto their own Graphics.
	 */
	public static void drawMessage(Graphics g, int x, int y, int font, EncodedText piece, int length, int fontType, int anchor) {
		graphics = g;
		BitmapFont.setGraphics(g);
		drawFontText(x, y, font, piece, 0, length, fontType, anchor);
	}

	public static void drawRotatedText(int x, int y, EncodedText piece, int length) {
		if (!rotated) {
			return;
		}
		drawFontText(x, y, 1, piece, 0, length, 0, 0);
	}

	/**
	 * In rotated mode, a point (x, y) is drawn at screen x = 240 - y and screen y =
	 * x; otherwise it is unchanged. The font and its image are set again only when they differ
	 * from the cached pair, so any code that switches font clears loadedSet.
	 */
	private static void drawFontText(int x, int y, int font, EncodedText piece, int start, int length, int fontType, int anchor) {
		int drawX;
		if (rotated) {
			drawX = 240 - y;
		} else {
			drawX = x;
			x = y;
		}
		if (loadedSet != font || loadedIndex != fontType) {
			BitmapFont.restoreState(fonts[font]);
			// The font's image slot sits in the table at fontTableOffset, 6 bytes per font.
			BitmapFont.saveState(images[data[fontTableOffset + font * 6] & 0xff][fontType]);
			loadedIndex = fontType;
			loadedSet = font;
		}
		// Font 1 is drawn one pixel higher.
		if (font == 1) {
			BitmapFont.drawText(piece, 0, length, drawX, x - 1, anchor);
			return;
		}
		BitmapFont.drawText(piece, 0, length, drawX, x, anchor);
	}

	/**
	 * Wraps text into lineBreaks, whose first entry is used as the line count and the rest as
	 * line positions. scrollStep is the number of lines that fit: height 60 with 14-pixel lines
	 * gives 4. Also sets regs 253 and 254 for the up and down indicators. Returns the height of
	 * all lines.
	 */
	public static int layoutText(int font, EncodedText piece, int length, int width, int height) {
		BitmapFont.restoreState(fonts[font]);
		loadedSet = -1;
		BitmapFont.computeLineBreaks(piece, 0, length, lineBreaks, width, (short) 92);
		int lineHeight = BitmapFont.getLineHeight();
		scrollStep = height / lineHeight;
		lineCount = lineBreaks[0];
		// The flags reflect the current scrollOffset: an offset of 0 clears 253, and reaching
		// lineCount with offset + step clears 254.
		if (scrollOffset <= 0) {
			regs[253] = 0;
		} else {
			regs[253] = 1;
		}
		if (scrollOffset + scrollStep >= lineCount) {
			regs[254] = 0;
		} else {
			regs[254] = 1;
		}
		return lineCount * lineHeight;
	}

	public static int textHeight(int font) {
		BitmapFont.restoreState(fonts[font]);
		loadedSet = -1;
		return BitmapFont.getLineHeight();
	}

	public static void drawWrappedText(Graphics g, int firstLine, int x, int y, int font, EncodedText piece, int start,
			int fontType, int lines, int anchor) {
		BitmapFont.setGraphics(g);
		if (loadedSet != font || loadedIndex != fontType) {
			BitmapFont.restoreState(fonts[font]);
			BitmapFont.saveState(images[data[fontTableOffset + font * 6] & 0xff][fontType]);
			loadedIndex = fontType;
			loadedSet = font;
		}
		// At most scrollStep lines are drawn. With 10 lines, a step of 4 and firstLine 0, four
		// lines show, firstLine becomes 1, and since 9 ≥ 4 an ellipsis follows.
		int visible = scrollStep;
		if (lineCount - firstLine <= visible) {
			visible = lineCount - firstLine;
		}
		// Entry 0 of lineBreaks is the count, so drawing starts at index 1, and a scrolled start
		// moves one index further.
		if (firstLine < 1) {
			firstLine = 1;
		}
		if (firstLine != 1) {
			firstLine++;
		}
		int drawX;
		if (rotated) {
			drawX = 240 - y;
		} else {
			drawX = x;
			x = y;
		}
		// Centred text is nudged 2 pixels right.
		if ((anchor & Graphics.HCENTER) != 0) {
			drawX += 2;
		}
		BitmapFont.drawLines(piece, lineBreaks, firstLine, visible, drawX, x, anchor);
		if (lineCount - firstLine >= scrollStep && pageId != 7) {
			// more lines follow: append an ellipsis to the last visible line
			char[] ellipsis = {' ', '.', '.', '.'};
			int offset;
			if ((anchor & Graphics.HCENTER) != 0) {
				// The ellipsis starts at the end of the last visible line, or at half that width
				// for centred text. It is pulled left to stay on the 240-pixel screen, then moved
				// 5 pixels right.
				offset = measureText(font, piece, 0, lineBreaks[firstLine + visible] - lineBreaks[firstLine + visible - 1] - 1) / 2;
			} else {
				offset = measureText(font, piece, 0, lineBreaks[firstLine + visible] - lineBreaks[firstLine + visible - 1] - 1);
			}
			EncodedText dots = GameCanvas.charsToFont(ellipsis, 0, ellipsis.length);
			int dotsWidth = measureText(font, dots, 0, ellipsis.length);
			int dotsX = drawX + offset;
			int dotsY = x + textHeight(font) * (visible - 1);
			if (dotsX + dotsWidth > 240) {
				dotsX = 240 - dotsWidth;
				dotsX += 5;
			}
			graphics.setClip(0, 0, 240, 320);
			drawFontText(dotsX, dotsY, font, dots, 0, ellipsis.length, fontType, anchor);
			return;
		}
		// When the text fits, page 7 of screen 1 may instead append the version numbers after the
		// last line, if showVersion is set.
		if (lineCount - firstLine < scrollStep && showVersion && screenMode == 1 && pageId == 7) {
			int offset;
			if ((anchor & Graphics.HCENTER) != 0) {
				offset = measureText(font, piece, 0, lineBreaks[firstLine + visible] - lineBreaks[firstLine + visible - 1] - 1) / 2;
			} else {
				offset = measureText(font, piece, 0, lineBreaks[firstLine + visible] - lineBreaks[firstLine + visible - 1] - 1);
			}
			scoreBuffer.setLength(0);
			scoreBuffer.append(appVer[0]);
			scoreBuffer.append('.');
			scoreBuffer.append(appVer[1]);
			scoreBuffer.append('.');
			scoreBuffer.append(appVer[2]);
			EncodedText versionText = EncodedText.fromString(scoreBuffer.toString(), 0);
			int versionX = drawX + offset;
			int versionY = x + textHeight(font) * (visible - 1);
			graphics.setClip(0, 0, 240, 320);
			drawFontText(versionX, versionY, font, versionText, 0, versionText.length, fontType, anchor);
		}
	}

	/**
	 * Draws a grid of child elements that follow a 2-byte header in row-major order. Sizes come
	 * from row 0's widths and column 0's heights, and the middle column and row repeat to fill the
	 * box. With width 105 and columns 10, 20, 10, the middle repeats 85/20 + 1 = 5 times at x 10
	 * to 90, the last 5 wide, and the right column lands at 95.
	 */
	private static void drawGrid(int element, int x, int y, int width, int height, int columns, int rows) {
		int[] widths = {0, 0, 0};
		int[] heights = {0, 0, 0};
		element += 2;
		int first = element;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				if (row == 0) {
					widths[column] = elementWidth(element);
				}
				if (column == 0) {
					heights[row] = elementHeight(element);
				}
				element += elementSize(element);
			}
		}
		int cell = first;
		int cellY = y;
		for (int row = 0; row < rows; row++) {
			int repeat = 1;
			if (row == 1) {
				// After the repeated middle row, the bottom row is placed at y + height minus its
				// height, drawn after and over any overflow.
				repeat = (height - (heights[0] + heights[2])) / heights[1] + 1;
			}
			int rowStart = cell;
			for (; repeat > 0; repeat--) {
				int cellX = x;
				cell = rowStart;
				for (int column = 0; column < columns; column++) {
					int count = 1;
					if (column == 1) {
						count = (width - (widths[0] + widths[2])) / widths[1] + 1;
					}
					for (; count > 0; count--) {
						int cellWidth = widths[column];
						if (column == 1 && count == 1) {
							cellWidth = x + width - widths[2] - cellX;
						}
						drawElement(cell, false, cellX, cellY, cellWidth, heights[row], 0);
						cellX += cellWidth;
					}
					cell += elementSize(cell);
				}
				cellY += heights[row];
			}
			if (row == 1) {
				cellY = y + height - heights[2];
			}
		}
	}

	/**
	 * Element layout: byte 0 type, byte 1 visibility, parameters from byte 2. Type 1 is an image
	 * region, 3 a whole image, 4 a 3x3 grid, 5 a filled box, 6 a repeated image, 7 text, 8 wrapped
	 * text, 10 a row of three, 11 a column of three and 12 a number.
	 */
	private static int elementWidth(int offset) {
		int width = 0;
		switch (decodeBuffer[offset] & 0xff) {
			case 1: {
				int image = decodeBuffer[offset + 2] & 0xff;
				int frame = decodeBuffer[offset + 3] & 0xff;
				// A region's width is byte 0 of the frame's entry in the slot's region table.
				width = imageData[image][frameStride[image] * frame] & 0xff;
				break;
			}
			case 3:
				width = getImageWidth(decodeBuffer[offset + 2] & 0xff);
				break;
			// A grid or row is as wide as its first three parts, which in row-major order form the
			// top row.
			case 4:
			case 10:
				offset += 2;
				for (int part = 0; part < 3; part++) {
					width += elementWidth(offset);
					offset += elementSize(offset);
				}
				break;
			case 5:
				width = decodeBuffer[offset + 2] & 0xff;
				break;
			case 6:
				width = getImageWidth(decodeBuffer[offset + 2] & 0xff) * (decodeBuffer[offset + 3] & 0xff);
				break;
			case 7:
			case 8:
			case 12:
				width = decodeBuffer[offset + 2] & 0xff;
				break;
			// A column is as wide as its first part.
			case 11:
				offset += 2;
				width = 0 + elementWidth(offset);
				break;
			default:
				break;
		}
		return width;
	}

	private static int elementHeight(int offset) {
		int height = 0;
		switch (decodeBuffer[offset] & 0xff) {
			case 1: {
				int image = decodeBuffer[offset + 2] & 0xff;
				int frame = decodeBuffer[offset + 3] & 0xff;
				height = imageData[image][frameStride[image] * frame + 1] & 0xff;
				break;
			}
			case 3:
				height = getImageHeight(decodeBuffer[offset + 2] & 0xff);
				break;
			// A grid's height adds the first part of each row, skipping three parts per row.
			case 4:
				offset += 2;
				for (int row = 0; row < 3; row++) {
					height += elementHeight(offset);
					for (int column = 0; column < 3; column++) {
						offset += elementSize(offset);
					}
				}
				break;
			case 5:
				height = decodeBuffer[offset + 3] & 0xff;
				break;
			case 6:
				height = getImageHeight(decodeBuffer[offset + 2] & 0xff);
				break;
			case 7:
			case 8:
			case 12:
				height = decodeBuffer[offset + 3] & 0xff;
				break;
			// A row is as tall as its first part.
			case 10:
				offset += 2;
				height = 0 + elementHeight(offset);
				break;
			case 11:
				offset += 2;
				for (int part = 0; part < 3; part++) {
					height += elementHeight(offset);
					offset += elementSize(offset);
				}
				break;
			default:
				break;
		}
		return height;
	}

	/**
	 * Clips to the box and anchors left, right (align 1) or centre (align 2). Each type draws only
	 * when its byte 1 is non-zero.
	 */
	private static void drawElement(int offset, boolean stretch, int x, int y, int width, int height, int align) {
		graphics.setClip(x, y, width, height);
		int anchor;
		if (align == 1) {
			x += width;
			anchor = Graphics.RIGHT;
		} else if (align == 2) {
			x += width / 2;
			anchor = Graphics.HCENTER;
		} else {
			anchor = Graphics.LEFT;
		}
		switch (decodeBuffer[offset] & 0xff) {
			case 1:
				if (decodeBuffer[offset + 1] != 0) {
					int image = decodeBuffer[offset + 2] & 0xff;
					int frame = decodeBuffer[offset + 3] & 0xff;
					int sheet = decodeBuffer[offset + 4] & 0xff;
					int drawY = y;
					int drawX = x;
					// Regions come from the sheet image named by byte 4. Right and centre anchors
					// are applied by hand because drawRegion is called with anchor 0, which MIDP
					// treats as top-left.
					byte[] regions = imageData[image];
					int base = frameStride[image] * frame;
					if (anchor == Graphics.HCENTER) {
						drawX -= (regions[base] & 0xff) / 2;
					} else if (anchor == Graphics.RIGHT) {
						drawX -= regions[base] & 0xff;
					}
					// 6-byte entries carry signed x and y offsets that shift both the clip and the
					// draw position.
					if (frameStride[image] == 6) {
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						graphics.setClip(clipX - regions[base + 4], clipY - regions[base + 5], clipWidth, clipHeight);
						drawX -= regions[base + 4];
						drawY -= regions[base + 5];
					}
					graphics.drawRegion(images[image][sheet], regions[base + 2] & 0xff, regions[base + 3] & 0xff,
							regions[base] & 0xff, regions[base + 1] & 0xff, 0, drawX, drawY, 0);
					return;
				}
				break;
			case 3:
				if (decodeBuffer[offset + 1] != 0) {
					drawImageFrame(x, y, decodeBuffer[offset + 2] & 0xff, decodeBuffer[offset + 3] & 0xff, anchor);
					return;
				}
				break;
			case 4:
				if (decodeBuffer[offset + 1] != 0) {
					drawGrid(offset, x, y, width, height, 3, 3);
					return;
				}
				break;
			case 5:
				if (decodeBuffer[offset + 1] != 0) {
					if (!stretch) {
						width = decodeBuffer[offset + 2] & 0xff;
						height = decodeBuffer[offset + 3] & 0xff;
					}
					graphics.setClip(0, 0, 240, 320);
					// A negative byte 13 adds a shadow in colour 10-12, one pixel down and right.
					// Colour 4-6 then fills the box, and colour 7-9 covers all but its last row
					// and column.
					if (decodeBuffer[offset + 13] < 0) {
						graphics.setColor(decodeBuffer[offset + 10] & 0xff, decodeBuffer[offset + 11] & 0xff,
								decodeBuffer[offset + 12] & 0xff);
						fillRect(graphics, x + 1, y + 1, width, height);
					}
					graphics.setColor(decodeBuffer[offset + 4] & 0xff, decodeBuffer[offset + 5] & 0xff, decodeBuffer[offset + 6] & 0xff);
					fillRect(graphics, x, y, width, height);
					graphics.setColor(decodeBuffer[offset + 7] & 0xff, decodeBuffer[offset + 8] & 0xff, decodeBuffer[offset + 9] & 0xff);
					graphics.fillRect(x, y, width - 1, height - 1);
					return;
				}
				break;
			case 6:
				if (decodeBuffer[offset + 1] != 0) {
					// A 4-byte big-endian value below the byte-4 limit shortens the width
					// proportionally: value 3 of 4 over 80 pixels leaves 60. The image then
					// repeats byte-3 times inside that clip.
					int value;
					if ((value = (decodeBuffer[offset + 5] & 0xff) << 24 | (decodeBuffer[offset + 6] & 0xff) << 16
							| (decodeBuffer[offset + 7] & 0xff) << 8 | decodeBuffer[offset + 8] & 0xff) < decodeBuffer[offset + 4]) {
						width = value * width / decodeBuffer[offset + 4];
					}
					graphics.setClip(x, y, width, height);
					for (int count = decodeBuffer[offset + 3] & 0xff; count > 0; count--) {
						drawImageFrame(x, y, decodeBuffer[offset + 2] & 0xff, decodeBuffer[offset + 9] & 0xff, anchor);
						x += getImageWidth(decodeBuffer[offset + 2] & 0xff);
					}
				}
				break;
			case 7:
				if (decodeBuffer[offset + 1] != 0) {
					// Text ids here are big-endian, unlike the little-endian offsets elsewhere;
					// byte 6 selects the part, byte 7 the font and byte 8 the font image.
					int textId = (decodeBuffer[offset + 4] & 0xff) << 8 | decodeBuffer[offset + 5] & 0xff;
					int part = decodeBuffer[offset + 6] & 0xff;
					// Text 159 in locale 0 shifts parts 5 and 6 by 4 pixels and widens the clip
					// for part 5.
					if (textId == 159 && BitmapFont.getCurrentLocale() == 0) {
						if (part == 5) {
							x -= 4;
							graphics.setClip(x, y, width + 7, height);
						}
						if (part == 6) {
							x += 4;
						}
					}
					textCache = loadText(textCache, textId, part);
					drawFontText(x, y, decodeBuffer[offset + 7] & 0xff, textCache, 0, textCache.length,
							decodeBuffer[offset + 8] & 0xff, Graphics.TOP | anchor);
					return;
				}
				break;
			case 8:
				if (decodeBuffer[offset + 1] != 0) {
					textCache = loadText(textCache, (decodeBuffer[offset + 4] & 0xff) << 8 | decodeBuffer[offset + 5] & 0xff,
							decodeBuffer[offset + 6] & 0xff);
					// With byte 9 at 0, a text shorter than the box is centred vertically and
					// backed by colour 10-12, unless that colour packs to 16777214.
					int wrappedHeight = layoutText(decodeBuffer[offset + 7] & 0xff, textCache, textCache.length, width, height);
					if (decodeBuffer[offset + 9] == 0) {
						if (wrappedHeight < height) {
							y += (height - wrappedHeight) / 2;
							height = wrappedHeight;
						}
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(decodeBuffer[offset + 10] & 0xff, decodeBuffer[offset + 11] & 0xff,
								decodeBuffer[offset + 12] & 0xff);
						if (((decodeBuffer[offset + 10] & 0xff) << 16 | (decodeBuffer[offset + 11] & 0xff) << 8
								| decodeBuffer[offset + 12] & 0xff) != 16777214) {
							fillRect(graphics, x - 1, y, width + 4, height);
						}
					}
					// Wrapped text is centred horizontally and scrolled by scrollOffset.
					int centerX = x + width / 2;
					drawWrappedText(graphics, scrollOffset, centerX, y, decodeBuffer[offset + 7] & 0xff, textCache, 0,
							decodeBuffer[offset + 8] & 0xff, 255, Graphics.TOP | Graphics.HCENTER);
					return;
				}
				break;
			case 10:
				if (decodeBuffer[offset + 1] != 0) {
					drawGrid(offset, x, y, width, height, 3, 1);
					return;
				}
				break;
			case 11:
				if (decodeBuffer[offset + 1] != 0) {
					drawGrid(offset, x, y, width, height, 1, 3);
					return;
				}
				break;
			case 12:
				if (decodeBuffer[offset + 1] != 0) {
					int value;
					// Values from 0 to 999 reuse the 3-character numberText. Others print byte 2
					// digits after a minus sign if negative, keeping leading zeros when byte 3 is
					// nonzero: 12345 with 6 digits and byte 3 zero prints "12345".
					if ((value = (decodeBuffer[offset + 6] & 0xff) << 24 | (decodeBuffer[offset + 7] & 0xff) << 16
							| (decodeBuffer[offset + 8] & 0xff) << 8 | decodeBuffer[offset + 9] & 0xff) < 1000 && value >= 0) {
						// Three digits: 205 becomes '2', '0', '5'.
						int digits;
						if (value < 10) {
							digits = 1;
							numberText.setCharAt(0, (char) (value + 48));
						} else if (value < 100) {
							digits = 2;
							numberText.setCharAt(0, (char) (value / 10 + 48));
							numberText.setCharAt(1, (char) (value % 10 + 48));
						} else {
							digits = 3;
							int rest = value % 100;
							numberText.setCharAt(0, (char) (value / 100 + 48));
							numberText.setCharAt(1, (char) (rest / 10 + 48));
							numberText.setCharAt(2, (char) (value % 10 + 48));
						}
						drawFontText(x, y, decodeBuffer[offset + 4] & 0xff, numberText, 0, digits, decodeBuffer[offset + 5] & 0xff,
								Graphics.TOP | anchor);
						return;
					}
					byte digitCount = decodeBuffer[offset + 2];
					byte showDigits = decodeBuffer[offset + 3];
					int number = value;
					int length = 0;
					if (number < 0) {
						digitBuffer[0] = 45;
						number = -number;
						length = 1;
					}
					// divisor starts at 10^(digits-1). With 6 digits, 12345 begins at divisor
					// 100000, whose leading 0 is skipped while byte 3 is 0.
					int divisor = 1;
					for (int position = digitCount - 1; position > 0; position--) {
						divisor *= 10;
					}
					for (int position = digitCount; position > 0; position--) {
						int digit = number / divisor % 10;
						if (position == 1 || showDigits != 0 || digit != 0) {
							digitBuffer[length] = (byte) (digit + 48);
							showDigits = 1;
							length++;
						}
						divisor /= 10;
					}
					digitText = pieceFromBytes(digitBuffer, 0, length);
					drawFontText(x, y, decodeBuffer[offset + 4] & 0xff, digitText, 0, length, decodeBuffer[offset + 5] & 0xff,
							Graphics.TOP | anchor);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Byte length of an element, used to step over siblings. Nested grids, rows and columns add
	 * their parts after the 2-byte header.
	 */
	private static int elementSize(int offset) {
		int size = 0;
		switch (decodeBuffer[offset] & 0xff) {
			case 1:
				size = 5;
				break;
			case 3:
				size = 4;
				break;
			case 4:
				size += 2;
				for (int part = 0; part < 9; part++) {
					size += elementSize(offset + size);
				}
				break;
			case 5:
				size = 15;
				break;
			case 6:
				size = 10;
				break;
			case 7:
				size = 9;
				break;
			case 8:
				size = 13;
				break;
			case 10:
			case 11:
				size += 2;
				for (int part = 0; part < 3; part++) {
					size += elementSize(offset + size);
				}
				break;
			default:
				break;
		}
		return size;
	}

	/**
	 * Restores decodeBuffer from the file, undoing decodeTable patches. paint and each sub-layout
	 * call it, so patches last only while one node is drawn.
	 */
	private static void copyBlock() {
		int length = fontTableOffset - blockStart;
		System.arraycopy(data, blockStart, decodeBuffer, 0, length);
	}

	/**
	 * Reads a patch table: a count, then per entry an element id, a start byte (+1, so 0 addresses
	 * the visibility byte), flags whose low 3 bits give the byte count, and a register when 0x80
	 * or 0x40 is set. With apply false, literal bytes are still consumed so readPos stays aligned.
	 */
	private static void decodeTable(boolean apply) {
		int count = readByte();
		for (int entry = 0; entry < count; entry++) {
			int element = readByte();
			int start = readByte() + 1;
			int target = start + (decodeBuffer[element << 1] & 0xff | (decodeBuffer[(element << 1) + 1] & 0xff) << 8);
			int flags = readByte();
			int registerIndex = 0;
			if ((flags & 0xc0) != 0) {
				registerIndex = readByte();
			}
			int index = 0;
			while (index < (flags & 7)) {
				int value;
				// Flag 0x40 writes 1 when list 2 can scroll or the wrapped text has more lines
				// than fit.
				if ((flags & 0x40) != 0) {
					value = 0;
					if (scrollState[7] > 0 || lineCount > scrollStep) {
						value = 1;
					}
				} else if ((flags & 0x80) != 0) {
					// Flag 0x80 writes the register's low bytes big-endian, so 2 bytes of 0x1234
					// write 0x12 then 0x34.
					value = regs[registerIndex] >> ((flags & 7) - 1 - index << 3) & 0xff;
				} else {
					value = readByte();
				}
				if (apply) {
					decodeBuffer[target] = (byte) value;
				}
				index++;
				target++;
			}
		}
	}

	/**
	 * Node: a flag byte and four 2-byte box values relative to the parent. Returns the segment
	 * count after this subtree, so numbering continues across siblings.
	 */
	private static int drawNode(int segment, int flags, int offsetX, int offsetY) {
		int frameElement = 255;
		short[] box = pointBuffer;
		int nodeFlags = readByte();
		for (int index = 0; index < 4; index++) {
			int value = data[readPos] & 0xff | (data[readPos + 1] & 0xff) << 8;
			readPos += 2;
			box[index] = (short) value;
		}
		// Inside a scrolled list the box moves by list 1's offset and list 2's position. A row
		// outside 0 to scrollState[8] gets flags 2, which hides this node and its children.
		if ((flags & 1) != 0) {
			flags = 0;
			box[0] -= scrollState[1];
			box[1] -= scrollState[6];
			if (box[1] < 0 || box[1] >= scrollState[8]) {
				flags = 2;
			}
		}
		box[0] += offsetX;
		box[1] += offsetY;
		int baseX = box[0];
		short baseY = box[1];
		int element;
		int children;
		int layout;
		// Types 0 and 1 are containers, read as: child count, an optional element (0x80), and an
		// alternate element for the current segment (0x40). 0x20 puts the children in the scrolled
		// list, 0x10 shifts by list 1's offset, and 0x08 adds a frame drawn after the children.
		if ((nodeFlags & 3) < 2) {
			int alternate = 255;
			element = 255;
			children = readByte();
			if ((nodeFlags & 0x80) != 0) {
				element = readByte();
			}
			if ((nodeFlags & 0x40) != 0) {
				alternate = readByte();
			}
			if (inSegment && alternate != 255) {
				element = alternate;
			}
			if ((nodeFlags & 0x20) != 0) {
				readByte();
				flags = 1;
			}
			if ((nodeFlags & 0x10) != 0) {
				baseX -= scrollState[1];
			}
			if ((nodeFlags & 8) != 0) {
				frameElement = readByte();
			}
			// Keeps the unshifted box for slot placement.
			System.arraycopy(box, 0, box, 4, 4);
			layout = 0;
		} else {
			// Type 3 applies its patches, handles the segment header, and draws the referenced
			// sub-layout at this node's base. It then restores readPos and the element block.
			if ((nodeFlags & 3) == 3) {
				// reference to a shared sub-layout
				int subTable = readByte();
				copyBlock();
				decodeTable(true);
				// Bit 0x80 marks a selectable segment. The segment matching selectedSegment, or every
				// segment on a page without segments, becomes current, and its key-script position
				// is stored for handleInput. The 4 header bytes and the script are skipped.
				if ((nodeFlags & 0x80) != 0) {
					if (segmentCount == 0 || selectedSegment == segment) {
						inSegment = true;
						savedPos = readPos;
					}
					readPos += 4;
					int skip = readByte();
					readPos += skip;
					segment++;
				}
				int returnPos = readPos;
				readPos = data[tableOffset + (subTable << 1)] & 0xff | (data[tableOffset + (subTable << 1) + 1] & 0xff) << 8;
				readByte();
				// The sub-layout's own patches apply only while it is the current segment.
				decodeTable(inSegment);
				drawNode(segment, flags, baseX, baseY);
				inSegment = false;
				copyBlock();
				readPos = returnPos;
				return segment;
			}
			// Type 2 is a leaf with an element and a layout byte. The low 2 bits set the
			// alignment, layout 2 keeps the element's own size, and layout >> 2 is a placement
			// slot used on screen 1.
			element = readByte();
			layout = readByte();
			children = 0;
		}
		if ((flags & 2) != 0) {
			element = 255;
			frameElement = 255;
		}
		if (element != 255) {
			int elementOffset = decodeBuffer[element << 1] & 0xff | (decodeBuffer[(element << 1) + 1] & 0xff) << 8;
			int slot = layout >> 2;
			switch (screenMode) {
				case 1:
					// Slot 1 centres the element vertically in the original box. Slots 2-11 place
					// it on the pitch from formationSlots, scaling 160 and 96 units to the room
					// left after the element's size, and slots 30-32 shift with regs[1].
					if (slot == 1) {
						box[0] = box[4];
						box[1] = (short) (box[5] + box[7] / 2 - box[3] / 2);
					}
					if (slot >= 2 && slot <= 11) {
						box[0] = (short) (box[4] + (formationSlots[slot - 1][1] >> 16) * (box[6] - box[2]) / 160);
						box[1] = (short) (box[5] + (formationSlots[slot - 1][0] >> 16) * (box[7] - box[3]) / 96);
					}
					if (slot == 30) {
						box[0] = (short) (box[4] + (box[6] - box[2]) / 2);
						box[1] = (short) (box[5] + (box[7] - box[3]) / 4);
						if (regs[1] == 4) {
							box[1] -= (short) ((box[7] - box[3]) / 6);
						}
						if (regs[1] == 3) {
							box[1] -= (short) ((box[7] - box[3]) / 8);
						}
					} else if (slot == 31) {
						box[0] = (short) (box[4] + (box[6] - box[2]) / 2);
						box[1] = (short) (box[5] + (box[7] - box[3]) * 3 / 4);
						if (regs[1] == 4) {
							box[1] += (short) ((box[7] - box[3]) / 4);
						}
						if (regs[1] == 3) {
							box[1] += (short) ((box[7] - box[3]) / 8);
						}
					} else if (slot == 32) {
						box[0] = (short) (box[4] + (box[6] - box[2]) * 3 / 4);
						box[1] = (short) (box[5] + (box[7] - box[3]) / 2);
						if (regs[1] == 3) {
							box[0] -= (short) ((box[6] - box[2]) / 8);
						}
					}
					if (regs[1] == 1 && slot >= 30 && slot <= 32) {
						box[0] -= (short) ((box[6] - box[2]) / 8);
					}
					break;
				default:
					break;
			}
			drawElement(elementOffset, layout != 2, box[0], box[1], box[2], box[3], layout & 3);
		}
		// Frames are pushed because nested nodes reuse pointBuffer; beyond 8 levels the frame is
		// skipped.
		if (frameElement != 255 && stackDepth < 8) {
			System.arraycopy(box, 0, stackBuffer[stackDepth++], 0, 4);
		} else {
			frameElement = 255;
		}
		for (int child = 0; child < children; child++) {
			segment = drawNode(segment, flags, baseX, baseY);
		}
		if (frameElement != 255) {
			short[] saved = stackBuffer[--stackDepth];
			drawElement(decodeBuffer[frameElement << 1] & 0xff | (decodeBuffer[(frameElement << 1) + 1] & 0xff) << 8,
					layout != 2, saved[0], saved[1], saved[2], saved[3], layout & 3);
		}
		return segment;
	}

	/**
	 * Register table at byte 7 of the page record: a length, then 6-byte entries of register,
	 * attribute and 4-byte value, so 12 bytes give 2 entries. With bit 0x40 the value is a vars
	 * index: save copies the register there and load reads it back. Otherwise load sets the value
	 * as a start value and save does nothing.
	 */
	private static void loadState(boolean save) {
		if (subOffset >= 0) {
			int returnPos = readPos;
			readPos = subOffset + 7;
			int count = readByte() / 6;
			for (int entry = 0; entry < count; entry++) {
				int registerIndex = readByte();
				int attributes = readByte();
				attrs[registerIndex] = (byte) attributes;
				int value = data[readPos] & 0xff | (data[readPos + 1] & 0xff) << 8 | (data[readPos + 2] & 0xff) << 16
						| (data[readPos + 3] & 0xff) << 24;
				readPos += 4;
				if ((attributes & 0x40) != 0) {
					if (save) {
						vars[value] = regs[registerIndex];
					} else {
						regs[registerIndex] = vars[value];
					}
				} else if (!save) {
					regs[registerIndex] = value;
				}
			}
			readPos = returnPos;
		}
	}

	/**
	 * Effects of leaving the old page run first, keyed by previousPage. Then the new page header
	 * is read, the registers are rebuilt, and page-specific setup runs.
	 */
	public static void showPage(int page) {
		int previousPage = pageId;
		switch (screenMode) {
			case 1:
				switch (previousPage) {
					case 1:
						// When vars[194] is 2, as startTournament sets it, page 1's edits in vars
						// 210-229 are copied to vars 10-29.
						if (vars[194] == 2) {
							for (int slot = 0; slot < 20; slot++) {
								vars[slot + 10] = vars[slot + 210];
							}
						}
						break;
					case 8: {
						writeSave();
						// A changed language is applied and saved again.
						if (currentLanguage != vars[2]) {
							BitmapFont.setLocale(BitmapFont.selectLocale(currentLanguage = vars[2]));
							writeSave();
						}
						break;
					}
					case 13:
					case 15: {
						// The pick is packed as row << 2 | name page, so page 2 and row 5 give 22;
						// pages 13 and 15 unpack it on entry.
						vars[82] = (regs[1] & 0xf) << 2 | regs[0] & 3;
						byte team = sortedTeams[regs[0] * 13 + regs[1]];
						if (previousPage == 15) {
							byte homeCountry = teamTable[team][0];
							byte homeTeam = teamTable[team][1];
							byte away = sortedTeams[regs[2] * 13 + regs[3]];
							byte awayCountry = teamTable[away][0];
							byte awayTeam = teamTable[away][1];
							vars[230] = homeCountry;
							vars[232] = awayCountry;
							vars[200] = homeTeam;
							vars[201] = awayTeam;
							// In gameMode 3 the friendly starts at once unless page 9 follows.
							if (GameCanvas.gameMode == 3 && page != 9) {
								regs[0] = homeCountry;
								regs[1] = homeTeam;
								regs[2] = awayCountry;
								regs[3] = awayTeam;
								loadState(true);
								runAction(screenMode, 0);
							}
							break;
						}
						byte country = teamOrder[team][0];
						byte club = teamOrder[team][1];
						vars[191] = country;
						vars[192] = club;
						selectedTeam = findSelectedTeam();
						break;
					}
					case 19:
						if (vars[194] == 2) {
							// Tournament mode copies the edited formation and settings into the
							// tournament's own vars.
							vars[189] = vars[202];
							vars[190] = vars[203];
						}
						break;
					case 20:
						if (vars[194] == 2) {
							vars[186] = vars[5];
							vars[187] = vars[6];
							vars[188] = vars[7];
						}
						// GameCanvas stores each setting one higher than vars does.
						if (page == 24) {
							GameCanvas.teamSettings[0] = (byte) (vars[5] + 1);
							GameCanvas.teamSettings[1] = (byte) (vars[6] + 1);
							GameCanvas.teamSettings[2] = (byte) (vars[7] + 1);
						}
						break;
					case 21: {
						writeSave();
						break;
					}
					default:
						break;
				}
				break;
			case 2:
				switch (previousPage) {
					case 1: {
						// writeSave stores the mode-2 block; loadSave then switches to mode 1 and
						// reads the main block, whose vars[2] is set and written back. screenMode
						// is restored last.
						pendingLanguage = currentLanguage = vars[2];
						int savedMode = screenMode;
						writeSave();
						loadSave();
						vars[2] = pendingLanguage;
						writeSave();
						screenMode = savedMode;
						saveStats(false, false);
						GameCanvas.selectedIndex = 2;
						BitmapFont.setLocale(BitmapFont.selectLocale(currentLanguage));
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
		// With extraMode set, option becomes 6 and page 2 is replaced by page 3.
		if (screenMode == 1 && page == 2) {
			int option = 5;
			if (extraMode != -1) {
				vars[208] = 196;
				option++;
				GameCanvas.updateExtras();
				vars[198] = extraMode;
			}
			switch (option) {
				case 6:
				case 7:
					page = 3;
					break;
				default:
					break;
			}
		}
		// Per-page reset: savedPos stays -1 until paint finds the current segment.
		scrollOffset = 0;
		scrollStep = -1;
		selectedSegment = 0;
		inSegment = false;
		savedPos = -1;
		pageId = page;
		tableOffset = data[4] & 0xff | (data[5] & 0xff) << 8;
		blockStart = data[6] & 0xff | (data[7] & 0xff) << 8;
		fontTableOffset = data[8] & 0xff | (data[9] & 0xff) << 8;
		scriptPos = data[2] & 0xff | (data[3] & 0xff) << 8;
		// Page table: a count byte, then 2-byte offsets; a page past the count gets subOffset -1.
		if (pageId < (data[scriptPos] & 0xff)) {
			scriptPos++;
			int pageOffset = data[scriptPos + (pageId << 1)] & 0xff | (data[scriptPos + (pageId << 1) + 1] & 0xff) << 8;
			subOffset = pageOffset;
			// Page record bytes 6 and 7 hold the segment count and the register table length.
			// After the table come two bytes, then two scroll-list records, each a size byte, last
			// index, 2-byte span and 2-byte positions filling the rest.
			scriptPos = pageOffset + 6;
			segmentCount = readScriptByte();
			int skip = readScriptByte();
			scriptPos += skip;
			readScriptByte();
			readScriptByte();
			int list = 0;
			int base = 0;
			while (list < 2) {
				scrollState[base] = 0;
				scrollState[base + 1] = 0;
				scrollState[base + 2] = -1;
				int size;
				if ((size = readScriptByte()) > 0) {
					scrollState[base + 2] = readScriptByte();
					int value = data[scriptPos] & 0xff | (data[scriptPos + 1] & 0xff) << 8;
					scriptPos += 2;
					scrollState[base + 3] = value;
					scrollState[base + 4] = scriptPos;
					scriptPos += size - 3;
				}
				list++;
				base += 5;
			}
		} else {
			subOffset = -1;
		}
		// Registers start at 0 before loadState fills them, so values from the last page do not
		// carry over.
		for (int index = 0; index < 256; index++) {
			regs[index] = 0;
			attrs[index] = 0;
		}
		loadState(false);
		// A language chosen at start-up is copied into the fresh vars of screen 1.
		if (pendingLanguage >= 0 && screenMode == 1) {
			vars[2] = currentLanguage = pendingLanguage;
			pendingLanguage = -1;
		}
		updateScrollFlags();
		screens: switch (screenMode) {
			case 1: {
				pickOpponent: {
					switch (pageId) {
						case 0:
							GameCanvas.computeFormationSlots(vars[203], vars[202], formationSlots);
							updateFormationColors();
							loadSquad(false);
							// Stored per-player values from stats 20-39 override the three skill
							// registers loadSquad just set.
							for (int player = 0; player < 20; player++) {
								regs[player + 81] = stats[player + 20] & 0xff;
								regs[player + 101] = stats[player + 20] >> 8 & 0xff;
								regs[player + 121] = stats[player + 20] >> 16 & 0xff;
							}
							if (scrollState[2] > 0) {
								regs[251] = 1;
								regs[252] = 1;
							} else {
								regs[251] = 0;
								regs[252] = 0;
							}
							regs[253] = 0;
							regs[254] = 1;
							break screens;
						case 1:
							if (scrollState[2] > 0) {
								regs[251] = 1;
								regs[252] = 1;
							} else {
								regs[251] = 0;
								regs[252] = 0;
							}
							regs[253] = 0;
							regs[254] = 1;
							GameCanvas.computeFormationSlots(vars[203], vars[202], formationSlots);
							updateFormationColors();
							loadSquad(false);
							break screens;
						case 7: {
							scoreBuffer.setLength(0);
							scoreBuffer.append(appVer[0]);
							scoreBuffer.append('.');
							scoreBuffer.append(appVer[1]);
							scoreBuffer.append('.');
							scoreBuffer.append(appVer[2]);
							textLines[0][0] = EncodedText.fromString(scoreBuffer.toString(), 0);
							break screens;
						}
						case 8:
							vars[2] = currentLanguage;
							vars[0] = savedFlagA;
							break screens;
						case 9:
							regs[1] = 0;
							break screens;
						case 12:
							if (isLeague) {
								regs[0] = 1;
							}
							break screens;
						case 13:
							resetTournament();
							break pickOpponent;
						case 14:
							resetTournament();
							setupSeededTeam();
							break screens;
						case 15:
							break pickOpponent;
						case 17:
							// vars[78] at 1 makes the run skip ahead to round 13.
							if (vars[78] == 1) {
								eliminationRound = 13;
							}
							GameCanvas.gameMode = 1;
							// Rounds before eliminationRound are simulated, with the player's side
							// winning 1-0.
							if (eliminationRound > vars[185]) {
								int lastRound = eliminationRound + 1;
								while (vars[185] < lastRound) {
									GameCanvas.matchStats[0][8] = 1;
									GameCanvas.matchStats[1][8] = 0;
									playRound();
									GameCanvas.matchStats[0][8] = 0;
									GameCanvas.matchStats[1][8] = 0;
								}
								// Knockout mode rebuilds the four groups from seededTeams, along
								// with their fixtures. If the player's team is not seeded, it
								// replaces a team of its league group whose side value equals a
								// random bit.
								if (isKnockout || vars[79] != 0) {
									int found = 0;
									int side = GameUtils.nextRandom() & 1;
									scheduleGroupRound(0);
									for (int seed = 0; seed < 16; seed++) {
										groups[seed >> 2][seed & 3] = seededTeams[seed];
										if (seededTeams[seed] == selectedTeam) {
											found = 1;
										}
										teamRecords[groups[seed >> 2][seed & 3]][4] = (seed >> 2) + 1 << 24 | (seed & 3) << 16;
									}
									if (found == 0) {
										// replace a seeded team of the player's league group
										int group = 0;
										int replaced;
										// Cumulative member counts find the player's league group:
										// team 10 passes group 0's 8 teams and stops in group 1.
										for (replaced = 0; replaced + leagueGroups[group][0] - 1 < selectedTeam;
												replaced += leagueGroups[group][0], group++) {}
										for (int member = 0; member < leagueGroups[group][0]; member++) {
											if (teamTable[leagueGroups[group][member + 1]][2] == side) {
												replaced = leagueGroups[group][member + 1];
											}
										}
										for (int seed = 0; seed < 16; seed++) {
											if (groups[seed >> 2][seed & 3] == replaced) {
												groups[seed >> 2][seed & 3] = selectedTeam;
												teamRecords[groups[seed >> 2][seed & 3]][4] = (seed >> 2) + 1 << 24
														| (seed & 3) << 16;
											}
										}
									}
									scheduleGroupRound(13);
								}
							}
							if (isLeague) {
								vars[80] = 1;
							} else if (isKnockout) {
								vars[81] = 1;
							}
							// A round queued by queueRound is played before looking for the next
							// match.
							if (roundPending) {
								roundPending = false;
								playRound();
							}
							findNextMatch();
							// When a match remains, the fixture teams go to regs 0-3 and bench
							// players replace blocked starters. Formation and settings then come
							// from the tournament vars, and everything is saved.
							if (vars[233] >= 0 && vars[234] >= 0) {
								regs[0] = teamOrder[vars[233]][0];
								regs[1] = teamOrder[vars[233]][1];
								regs[2] = teamOrder[vars[234]][0];
								regs[3] = teamOrder[vars[234]][1];
								vars[230] = vars[191];
								vars[232] = vars[191];
								vars[200] = vars[192];
								vars[201] = vars[192];
								if (useSecondSave) {
									vars[80] = 1;
								} else {
									vars[81] = 1;
								}
								saveStats(false, useSecondSave);
								for (int slot = 0; slot < 20; slot++) {
									vars[slot + 210] = vars[slot + 10];
									// The candidate starts at slot 11 and moves on while it
									// repeats another slot's player or is blocked itself, stopping
									// at slot 19.
									if (slot < 11 && (stats[vars[slot + 210]] & 0x1f8) > 0) {
										int candidate = 11;
										int taken = 0;
										while (true) {
											taken = 0;
											for (int other = 0; other < 20; other++) {
												if (other != candidate && vars[other + 210] == vars[candidate + 210]
														|| (stats[vars[candidate + 210]] & 0x1f8) > 0) {
													taken = 1;
													candidate++;
													break;
												}
											}
											if (taken == 0 || candidate >= 19) {
												int player = vars[slot + 210];
												vars[slot + 210] = vars[candidate + 210];
												vars[candidate + 210] = player;
												vars[slot + 10] = vars[slot + 210];
												vars[candidate + 10] = vars[candidate + 210];
												break;
											}
										}
									}
								}
								vars[202] = vars[189];
								vars[203] = vars[190];
								vars[5] = vars[186];
								vars[6] = vars[187];
								vars[7] = vars[188];
								saveTournament(true, useSecondSave);
								// regs[6] marks the stage: 0 in the league, 1 in the groups, later
								// 4 + round - 16, for example 6 at round 18.
								if (vars[185] <= 13) {
									regs[6] = 0;
								} else if (vars[185] <= 16) {
									regs[6] = 1;
								} else {
									regs[6] = 4 + vars[185] - 16;
								}
								writeSave();
								break screens;
							}
							// With no match left, the continue flag is cleared and page 27 ends
							// the run.
							if (useSecondSave) {
								vars[80] = 0;
							} else {
								vars[81] = 0;
							}
							showPage(27);
							break screens;
						case 18: {
							// Four finishers are stored as country << 8 | team in stats 41, 43, 47
							// and 51, and their names fill textLines rows 0 to 3.
							int first = stats[41];
							int second = stats[43];
							int third = stats[47];
							int fourth = stats[51];
							addTeamName(0, fourth >> 8, fourth & 0xff,
									addTeamName(0, third >> 8, third & 0xff,
									addTeamName(0, second >> 8, second & 0xff, addTeamName(0, first >> 8, first & 0xff, 0))));
							regs[0] = stats[40];
							regs[1] = 0;
							regs[2] = stats[42];
							regs[3] = 1;
							regs[4] = stats[44];
							regs[5] = stats[45];
							regs[6] = stats[46];
							regs[7] = 2;
							regs[8] = stats[48];
							regs[9] = stats[49];
							regs[10] = stats[50];
							regs[11] = 3;
							// regs 12 to 15 flag which rows have results; values below -100 hide
							// rows 3 and 4.
							if (regs[2] <= 0) {
								regs[13] = 0;
							} else {
								regs[13] = 1;
							}
							if (regs[0] <= 0) {
								regs[12] = 0;
							} else {
								regs[12] = 1;
							}
							if (regs[4] < -100) {
								regs[14] = 0;
							} else {
								regs[14] = 1;
							}
							if (regs[8] < -100) {
								regs[15] = 0;
								break screens;
							}
							regs[15] = 1;
							break screens;
						}
						case 19:
							fillTeamList(0, vars[230], true, false);
							GameCanvas.computeFormationSlots(regs[1], vars[202], formationSlots);
							updateFormationIcons();
							break screens;
						case 20:
							loadSquad(true);
							break screens;
						case 22:
							// The last index of list 2 drops by 22 minus the team count held in
							// vars[193].
							scrollState[7] -= 22 - vars[193];
							// League rounds show the player's league group; group rounds show the
							// stage group from the top byte of record[4], minus 1.
							if (vars[185] <= 13) {
								vars[75] = teamRecords[selectedTeam][4] >> 8 & 0xff;
								regs[253] = 0;
								regs[254] = 1;
								break;
							}
							vars[75] = (teamRecords[selectedTeam][4] >>> 24) - 1;
							regs[253] = 0;
							regs[254] = 0;
							break;
						case 24:
							vars[5] = GameCanvas.teamSettings[0] - 1;
							vars[6] = GameCanvas.teamSettings[1] - 1;
							vars[7] = GameCanvas.teamSettings[2] - 1;
							break screens;
						case 26:
						case 28: {
							findNextMatch();
							vars[76] = 0;
							int group;
							if (vars[185] <= 13) {
								group = teamRecords[selectedTeam][4] >> 8 & 0xff;
							} else {
								group = (teamRecords[selectedTeam][4] >>> 24) - 1;
							}
							regs[0] = teamOrder[vars[233]][0];
							regs[1] = teamOrder[vars[233]][1];
							regs[2] = teamOrder[vars[234]][0];
							regs[3] = teamOrder[vars[234]][1];
							setupFixture(false, false);
							regs[100] = vars[185] + 1;
							// regs[101] is twice the group size less one. In league rounds
							// regs[100] shows the round less the free rounds counted in vars[83].
							regs[101] = leagueGroups[group][0] - 1 << 1;
							regs[15] = teamOrder[vars[233]][0] * 13 + teamOrder[vars[233]][1];
							regs[16] = teamOrder[vars[234]][0] * 13 + teamOrder[vars[234]][1];
							if (vars[185] <= 13) {
								GameCanvas.levelIndex = 5;
								regs[0] = 0;
								regs[2] = 0;
								regs[1] = teamRecords[vars[233]][4] & 0xff;
								regs[3] = teamRecords[vars[234]][4] & 0xff;
								regs[6] = 0;
								regs[5] = 4;
								regs[100] = vars[185] + 1 - vars[83];
								setRoundText(regs[100]);
								break screens;
							}
							regs[0] = 0;
							regs[2] = 0;
							// Group-stage placement becomes (group - 1) * 4 + slot.
							regs[1] = (((teamRecords[vars[233]][4] >> 24) - 1 & 0xff) << 2)
									+ (teamRecords[vars[233]][4] >> 16 & 0xff);
							regs[3] = (((teamRecords[vars[234]][4] >> 24) - 1 & 0xff) << 2)
									+ (teamRecords[vars[234]][4] >> 16 & 0xff);
							if (vars[185] <= 16) {
								GameCanvas.levelIndex = 4;
								regs[6] = 1;
								regs[5] = 4;
								regs[100] = vars[185] - 13;
								setRoundText(regs[100]);
							} else {
								regs[6] = 2;
								regs[5] = 4 + vars[185] - 16;
							}
							if (vars[185] == 19) {
								GameCanvas.levelIndex = 8;
							}
							break screens;
						}
						case 27: {
							writeSave();
							if (vars[185] < 19) {
								regs[0] = 1;
								break screens;
							}
							// After the last round, regs[0] is 0 only when side 0 of matchStats
							// scored more.
							if (GameCanvas.matchStats[0][8] > GameCanvas.matchStats[1][8]) {
								regs[0] = 0;
								break screens;
							}
							regs[0] = 1;
							break screens;
						}
						case 30:
						case 31:
						case 32:
						case 33:
							// Empty link slots are skipped, falling back to slot 0.
							while (linkIndices[linkSelection] < 0) {
								if (++linkSelection >= 3) {
									linkSelection = 0;
									break;
								}
							}
							regs[11] = linkIndices[linkSelection];
							updateLinkPage(pageId);
							break screens;
						// Pages 22 and 36 leave the switch this way to fill the group table below.
						case 36:
							break;
						default:
							break screens;
					}
					vars[76] = 0;
					fillGroupTable(vars[75], vars[76]);
					break;
				}
				// pages 13 and 15: start from the stored team and pick a random opponent
				regs[0] = vars[82] & 3;
				regs[1] = vars[82] >> 2;
				// Random opponent: country (roll >> 2 & 0xff) % 4 and team (roll >> 6 & 0xff) %
				// 12. A clash with the stored team moves on to the next team.
				int roll = random.nextInt();
				regs[2] = (roll >> 2 & 0xff) % 4;
				regs[3] = (roll >> 6 & 0xff) % 12;
				if (regs[0] == regs[2] && regs[1] == regs[3]) {
					regs[3]++;
				}
				try {
					// Page 15 resolves teams through teamTable, page 13 through teamOrder.
					setupFixture(pageId == 15, true);
					break;
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
			case 2:
				if (pageId == 1) {
					vars[2] = currentLanguage;
				}
				break;
			case 3:
				switch (pageId) {
					case 4:
						// A random value from 0 to 6.
						regs[0] = (random.nextInt() & 0xffff) % 7;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		redrawFlag = 1;
	}

	/**
	 * Moves list base's index back on key mask and forward on mask * 2, clamped to 0..last, then
	 * loads the matching offset from the list's table. A last index of 0 or less leaves the list
	 * still.
	 */
	private static void stepScrollList(int keys, int mask, int base) {
		if (scrollState[base + 2] > 0) {
			if ((keys & mask) != 0) {
				scrollState[base]--;
				if (scrollState[base] < 0) {
					scrollState[base] = 0;
				}
			}
			if ((keys & mask + mask) != 0) {
				scrollState[base]++;
				if (scrollState[base] > scrollState[base + 2]) {
					scrollState[base] = scrollState[base + 2];
				}
			}
			scrollState[base + 1] = data[scrollState[base + 4] + (scrollState[base] << 1)] & 0xff
					| (data[scrollState[base + 4] + (scrollState[base] << 1) + 1] & 0xff) << 8;
		}
	}

	/**
	 * Reads the 10 KB record and unpacks the block for screenMode as 256 big-endian ints: block 1
	 * starts at byte 0 and block 7 at 6144. Returns 0; 1 when the record cannot be read, in which
	 * case screen 1 writes defaults; or 2 when closing fails. Mode 2 reads mode 1's block and
	 * leaves screenMode at 1.
	 */
	private static int loadSave() {
		RecordStore store = null;
		int result = 0;
		try {
			if (screenMode == 2) {
				screenMode = 1;
			}
			// With false, a missing store throws and the default path runs.
			store = RecordStore.openRecordStore("fifa08rms", false);
			byte[] record = new byte[10240];
			System.gc();
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			store.getRecord(records.nextRecordId(), record, 0);
			// each screen mode owns a 1 KB block of the record
			int offset = 0 + (screenMode - 1 << 10);
			int index = 0;
			while (index < 256) {
				vars[index] = (record[offset] & 0xff) << 24 | (record[offset + 1] & 0xff) << 16
						| (record[offset + 2] & 0xff) << 8 | record[offset + 3] & 0xff;
				index++;
				offset += 4;
			}
		} catch (Exception ex) {
			result = 1;
			if (screenMode == 1) {
				vars[4] = 1;
				vars[1] = 1;
				vars[3] = 1;
				vars[236] = 1;
				vars[237] = 1;
				vars[0] = 1;
				writeSave();
			}
		}
		System.gc();
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				result = 2;
			}
		}
		return result;
	}

	/**
	 * Read-modify-write: the whole record is read (zeros if there is none) and this block
	 * overwritten. The store is then deleted and recreated with one record, so the other blocks
	 * survive. Returns 0, 2 when adding fails or 3 when closing fails.
	 */
	private static int writeSave() {
		RecordStore store = null;
		byte[] record = new byte[10240];
		int offset = 0 + (screenMode - 1 << 10);
		try {
			store = RecordStore.openRecordStore("fifa08rms", false);
			System.gc();
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			store.getRecord(records.nextRecordId(), record, 0);
			store.closeRecordStore();
		} catch (Exception ex) {}
		int result = 0;
		System.gc();
		int index = 0;
		while (index < 256) {
			record[offset] = (byte) (vars[index] >> 24);
			record[offset + 1] = (byte) (vars[index] >> 16);
			record[offset + 2] = (byte) (vars[index] >> 8);
			record[offset + 3] = (byte) vars[index];
			index++;
			offset += 4;
		}
		try {
			RecordStore.deleteRecordStore("fifa08rms");
		} catch (Exception ex) {}
		try {
			(store = RecordStore.openRecordStore("fifa08rms", true)).addRecord(record, 0, 10240);
		} catch (Exception ex) {
			result = 2;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Knockout uses slots 7-8 and the league 9-10. The saved tournament is loaded first; without
	 * the mode's continue flag (vars[81] or vars[80]) the team pick page follows, otherwise page
	 * 10.
	 */
	private static void startTournament(boolean knockout) {
		if (knockout) {
			GameCanvas.gameMode = 1;
			vars[194] = 2;
			isLeague = false;
			eliminationRound = 13;
			isKnockout = true;
			useSecondSave = false;
			saveTournament(false, useSecondSave);
			selectedTeam = findSelectedTeam();
			if (vars[81] == 0) {
				showPage(14);
				return;
			}
			showPage(10);
			return;
		}
		GameCanvas.gameMode = 1;
		vars[194] = 2;
		eliminationRound = 0;
		isLeague = true;
		isKnockout = false;
		useSecondSave = true;
		saveTournament(false, useSecondSave);
		selectedTeam = findSelectedTeam();
		if (vars[80] == 0) {
			showPage(13);
			return;
		}
		showPage(10);
	}

	private static void runAction(int mode, int action) {
		boolean resume = true;
		switch (mode) {
			case 1: {
				switch (action) {
					case 8:
						// Random quick match: countries 0-3, home team 0-7, away team 0-9; equal
						// teams move the home team on by one.
						vars[230] = random.nextInt() & 3;
						vars[232] = random.nextInt() & 3;
						vars[200] = random.nextInt() & 7;
						vars[201] = (vars[200] + (random.nextInt() & 7)) % 10;
						if (vars[201] == vars[200]) {
							vars[200]++;
						}
						vars[194] = 1;
						inSpecialMode = true;
						GameCanvas.gameMode = 1;
						GameCanvas.levelIndex = 2;
						// falls through
					case 0:
						// Starting a match clears team-mode values and swaps, then sets the
						// opponent level: 0 up to round 16 of a tournament, 3 after that, vars[9]
						// outside one. Finally it copies the lineup to GameCanvas.
						for (int slot = 0; slot < 20; slot++) {
							positions[slot] = 0;
						}
						substitutions = 0;
						isTeamMode = false;
						if (vars[194] == 2) {
							if (vars[185] <= 16) {
								GameCanvas.opponentLevel = 0;
							} else {
								GameCanvas.opponentLevel = 3;
							}
						} else {
							GameCanvas.opponentLevel = vars[9];
						}
						for (int slot = 0; slot < 20; slot++) {
							GameCanvas.lineup[slot] = (byte) vars[slot + 210];
						}
						// A new match is not a resumed one, so matchInProgress ends false.
						resume = false;
						GameCanvas.startMatch();
						break;
					case 1:
						if (vars != null) {
							writeSave();
							writeSave();
						}
						GameCanvas.setState(9);
						return;
					case 2:
						break;
					case 3:
						inSpecialMode = false;
						isTeamMode = false;
						GameCanvas.selectedIndex = 2;
						GameCanvas.transition = 4;
						saveStats(false, useSecondSave);
						GameCanvas.setState(3);
						showPage(2);
						return;
					case 4:
						if (isTeamMode) {
							runAction(mode, 2);
							return;
						}
						showPage(2);
						// falls through
					default:
						return;
					case 5:
						if (vars != null) {
							writeSave();
							writeSave();
						}
						// The app is destroyed before the platform request opens linkUrl.
						GameCanvas.midlet.destroyApp(true);
						try {
							GameCanvas.midlet.platformRequest(linkUrl);
						} catch (Exception ex) {}
						GameCanvas.midlet.notifyDestroyed();
						return;
				}
				// Actions 0, 2 and 8 reach the match setup below.
				SoundPlayer.stop();
				int homeCountry = vars[230];
				int awayCountry = vars[232];
				int homeTeam = vars[200];
				int awayTeam = vars[201];
				// Teams are compared as team | country << 8.
				int playerTeam = homeTeam | homeCountry << 8;
				// In a tournament the fixture comes from findNextMatch. The level is 1 up to round
				// 16, then 6 + round - 17.
				if (vars[194] == 2) {
					findNextMatch();
					homeCountry = teamOrder[vars[233]][0];
					homeTeam = teamOrder[vars[233]][1];
					awayCountry = teamOrder[vars[234]][0];
					awayTeam = teamOrder[vars[234]][1];
					playerTeam = teamOrder[selectedTeam][1] | teamOrder[selectedTeam][0] << 8;
					if (vars[185] <= 16) {
						GameCanvas.levelIndex = 1;
					} else {
						GameCanvas.levelIndex = 6 + vars[185] - 17;
					}
					fillGroupTable(vars[75], 0);
					// stats[60] keeps the opponent as team | country << 8.
					if (vars[192] == homeTeam) {
						stats[60] = awayTeam | awayCountry << 8;
					} else {
						stats[60] = homeTeam | homeCountry << 8;
					}
				}
				GameCanvas.matchLength = matchLengths[vars[3]];
				// The difficulty is 4 - vars[4].
				GameCanvas.setDifficulty(GameCanvas.difficulty = 4 - vars[4], -1);
				// Side 0 plays the squad slots in vars 210-220 in order; side 1 uses its first 11
				// players.
				for (int slot = 0; slot < 11; slot++) {
					GameCanvas.playerIds[0][slot] = (byte) vars[slot + 210];
					GameCanvas.playerIds[1][slot] = (byte) slot;
				}
				int[] info = new int[12];
				// Kits avoid clashes without copying colour 3 into colour 2.
				chooseKits(homeCountry, homeTeam, awayCountry, awayTeam, true, false);
				if ((homeTeam | homeCountry << 8) == playerTeam) {
					GameCanvas.playerIsAway = false;
				} else {
					GameCanvas.playerIsAway = true;
				}
				int teamOffset;
				int country;
				int team;
				// The player's team is set up as side 0 with info[0] 1, its formation from vars
				// 202-203, and colour set 1 when playing away.
				if ((homeTeam | homeCountry << 8) == playerTeam) {
					teamOffset = readShort((homeTeam << 1) + readShort((homeCountry << 1) + 1) + 1);
					country = homeCountry;
					team = homeTeam;
				} else {
					teamOffset = readShort((awayTeam << 1) + readShort((awayCountry << 1) + 1) + 1);
					country = awayCountry;
					team = awayTeam;
				}
				GameCanvas.teamLabels[0] = new EncodedText();
				getText(GameCanvas.teamLabels[0], 274, country * 13 + team);
				GameCanvas.teamNames[0] = new EncodedText();
				getText(GameCanvas.teamNames[0], 222, country * 13 + team);
				info[0] = 1;
				info[1] = (byte) vars[202];
				info[2] = (byte) vars[203];
				info[3] = 0;
				info[4] = 0;
				int colorSet = 0;
				if (GameCanvas.playerIsAway) {
					colorSet = 1;
				}
				for (int color = 0; color < 5; color++) {
					info[color + 5] = teamColors[colorSet][color];
				}
				info[10] = getRating(country, team);
				GameCanvas.setTeamInfo(0, info);
				// Player records start 30 bytes into the team record.
				teamOffset += 30;
				loadPlayers(0, teamOffset, info);
				int opponentOffset;
				int opponentCountry;
				int opponentTeam;
				if ((homeTeam | homeCountry << 8) == playerTeam) {
					opponentOffset = readShort((awayTeam << 1) + readShort((awayCountry << 1) + 1) + 1);
					opponentCountry = awayCountry;
					opponentTeam = awayTeam;
				} else {
					opponentOffset = readShort((homeTeam << 1) + readShort((homeCountry << 1) + 1) + 1);
					opponentCountry = homeCountry;
					opponentTeam = homeTeam;
				}
				GameCanvas.teamLabels[1] = new EncodedText();
				getText(GameCanvas.teamLabels[1], 274, opponentCountry * 13 + opponentTeam);
				GameCanvas.teamNames[1] = new EncodedText();
				getText(GameCanvas.teamNames[1], 222, opponentCountry * 13 + opponentTeam);
				// The opponent uses its own formation nibble, 3 in info[2] and the other colour
				// set.
				info[0] = 0;
				info[1] = romData[opponentOffset + 27] >> 4 & 0xf;
				info[2] = 3;
				info[3] = 1;
				info[4] = 0;
				int opponentColorSet = 1;
				if (GameCanvas.playerIsAway) {
					opponentColorSet = 0;
				}
				for (int color = 0; color < 5; color++) {
					info[color + 5] = teamColors[opponentColorSet][color];
				}
				info[10] = getRating(opponentCountry, opponentTeam);
				GameCanvas.setTeamInfo(1, info);
				opponentOffset += 30;
				loadPlayers(1, opponentOffset, info);
				GameCanvas.transition = 6;
				GameCanvas.setState(5);
				GameCanvas.matchInProgress = resume;
				GameCanvas.teamSettings[0] = (byte) (vars[5] + 1);
				GameCanvas.teamSettings[1] = (byte) (vars[6] + 1);
				GameCanvas.teamSettings[2] = (byte) (vars[7] + 1);
				return;
			}
			case 2:
				switch (action) {
					case 0:
					case 1:
						GameCanvas.selectedIndex = -1;
						// Screen 2 stores the choice as savedFlagA, which screen 1 later copies
						// into vars[0] for sound.
						savedFlagA = (byte) action;
						GameCanvas.applySettings();
						GameCanvas.setState(2);
						return;
					default:
						return;
				}
			case 3:
				switch (action) {
					case 0:
						GameCanvas.matchInProgress = false;
						GameCanvas.setState(6);
						return;
					case 1:
						// Action 1 leaves the match: special mode ends, stats are saved, and state
						// 3 follows.
						leaveSpecialMode();
						rotated = false;
						isTeamMode = false;
						saveStats(false, useSecondSave);
						GameCanvas.selectedIndex = -1;
						GameCanvas.transition = 4;
						GameCanvas.setState(3);
						GameCanvas.matchInProgress = false;
						return;
					case 2:
					case 3:
						if (inSpecialMode) {
							leaveSpecialMode();
						}
						// Actions 2 and 3 open team mode with selected index 24 or 5.
						if (action == 2) {
							GameCanvas.selectedIndex = 24;
						} else {
							GameCanvas.selectedIndex = 5;
						}
						rotated = false;
						isTeamMode = true;
						GameCanvas.transition = 4;
						GameCanvas.setState(3);
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Scores go into characters 3-4 of each score text; a single digit touches only character 4.
	 * The clock uses characters 0-2 for minutes and 4-5 for seconds: 12:05 puts '1' and '2' at 1-2
	 * and '0' and '5' at 4-5.
	 */
	public static void setMatchTexts(int minutes, int seconds, int[] score, int homeSlot, int awaySlot) {
		if (score[0] >= 10) {
			GameCanvas.scoreTexts[homeSlot].setCharAt(3, (char) (score[0] / 10 + 48));
			GameCanvas.scoreTexts[homeSlot].setCharAt(4, (char) (score[0] % 10 + 48));
		} else {
			GameCanvas.scoreTexts[homeSlot].setCharAt(4, (char) (score[0] + 48));
		}
		if (score[1] >= 10) {
			GameCanvas.scoreTexts[awaySlot].setCharAt(3, (char) (score[1] / 10 + 48));
			GameCanvas.scoreTexts[awaySlot].setCharAt(4, (char) (score[1] % 10 + 48));
		} else {
			GameCanvas.scoreTexts[awaySlot].setCharAt(4, (char) (score[1] + 48));
		}
		textLines[0][16] = GameCanvas.scoreTexts[homeSlot];
		textLines[0][19] = GameCanvas.scoreTexts[awaySlot];
		// Minutes from 100 use character 0 for hundreds, so 105 writes '1', '0', '5' at 0-2.
		if (minutes >= 100) {
			GameCanvas.clockText.setCharAt(0, (char) (minutes / 100 + 48));
			GameCanvas.clockText.setCharAt(1, (char) ((minutes - 100) / 10 + 48));
		} else {
			GameCanvas.clockText.setCharAt(1, (char) (minutes / 10 + 48));
		}
		GameCanvas.clockText.setCharAt(2, (char) (minutes % 10 + 48));
		GameCanvas.clockText.setCharAt(4, (char) (seconds / 10 + 48));
		GameCanvas.clockText.setCharAt(5, (char) (seconds % 10 + 48));
		textLines[0][18] = GameCanvas.clockText;
	}

	private static void setRoundText(int value) {
		scoreBuffer.setLength(0);
		scoreBuffer.insert(0, value);
		textLines[0][19] = EncodedText.fromString(scoreBuffer.toString(), 0);
	}

	/**
	 * Writes a decimal number as textLines[0][index].
	 */
	public static void setText(int index, int value) {
		scoreBuffer.setLength(0);
		scoreBuffer.insert(0, value);
		textLines[0][index] = EncodedText.fromString(scoreBuffer.toString(), 0);
	}

	/**
	 * Copies up to 20 chars into the title, using a space for NUL or past the array's end. A null
	 * or empty array blanks the title and sets regs 51 and 52 to 18 and 0.
	 */
	public static void setTitle(int highlight, char[] chars, int cursor) {
		regs[51] = highlight;
		regs[52] = cursor;
		if (chars != null && chars.length > 0) {
			for (int index = 0; index < 20; index++) {
				if (index < chars.length && chars[index] != '\0') {
					titleText.setCharAt(index, chars[index]);
				} else {
					titleText.setCharAt(index, ' ');
				}
			}
		} else {
			for (int index = 0; index < 20; index++) {
				titleText.setCharAt(index, ' ');
			}
			regs[51] = 18;
			regs[52] = 0;
		}
		textLines[1][0] = titleText;
	}

	/**
	 * With sorted, regs hold a name page and row per side, looked up through sortedTeams in
	 * teamTable (original) or teamOrder; otherwise regs 0-3 are country and team directly.
	 * Ratings, team-list limits and shirt previews follow.
	 */
	private static void setupFixture(boolean original, boolean sorted) {
		sortTeamNames(original);
		fillTeamList(0, regs[0], original, sorted);
		fillTeamList(1, regs[2], original, sorted);
		int homeCountry;
		int homeTeam;
		int awayCountry;
		int awayTeam;
		if (sorted) {
			if (original) {
				byte home = sortedTeams[regs[0] * 13 + regs[1]];
				homeCountry = teamTable[home][0];
				homeTeam = teamTable[home][1];
				byte away = sortedTeams[regs[2] * 13 + regs[3]];
				awayCountry = teamTable[away][0];
				awayTeam = teamTable[away][1];
			} else {
				byte home = sortedTeams[regs[0] * 13 + regs[1]];
				homeCountry = teamOrder[home][0];
				homeTeam = teamOrder[home][1];
				byte away = sortedTeams[regs[2] * 13 + regs[3]];
				awayCountry = teamOrder[away][0];
				awayTeam = teamOrder[away][1];
			}
		} else {
			homeCountry = regs[0];
			homeTeam = regs[1];
			awayCountry = regs[2];
			awayTeam = regs[3];
		}
		regs[10] = getRating(homeCountry, homeTeam);
		regs[11] = getRating(awayCountry, awayTeam);
		// Team registers 1 and 3 get the country's team count, with wrap bit 0x80.
		attrs[1] = (byte) (romData[readShort((homeCountry << 1) + 1)] | 0x80);
		attrs[3] = (byte) (romData[readShort((awayCountry << 1) + 1)] | 0x80);
		chooseKits(homeCountry, homeTeam, awayCountry, awayTeam, true, true);
		images[0][0] = GameCanvas.createShirtImage(mshirtData, mshirtData.length, teamColors[0], false);
		images[0][1] = GameCanvas.createShirtImage(mshirtData, mshirtData.length, teamColors[1], false);
		regs[15] = homeCountry * 13 + homeTeam;
		regs[16] = awayCountry * 13 + awayTeam;
		regs[17] = regs[0] + 13;
		regs[18] = regs[2] + 13;
	}

	/**
	 * Previews the seeded team at regs[1] with its rating and both kits; the away side passed in
	 * is country 0, team 0.
	 */
	private static void setupSeededTeam() {
		byte country = teamOrder[seededTeams[regs[1]]][0];
		byte team = teamOrder[seededTeams[regs[1]]][1];
		regs[10] = getRating(country, team);
		chooseKits(country, team, 0, 0, true, true);
		images[0][0] = GameCanvas.createShirtImage(mshirtData, mshirtData.length, teamColors[0], false);
		images[0][1] = GameCanvas.createShirtImage(mshirtData, mshirtData.length, teamColors[1], false);
		regs[15] = country * 13 + team;
	}

	private static void changeTeam(int count, boolean original) {
		byte[][] table;
		if (original) {
			table = teamTable;
		} else {
			table = teamOrder;
		}
		// selectedSegment pairs rows: even rows pick a country, odd rows a team. slot is the team
		// register, 1 for home and 3 for away (selectedSegment 2 or 3 gives 3). A country change
		// resets the team to 0 and refills its list.
		int slot = (selectedSegment / 2 << 1) + 1;
		byte teamCount = romData[readShort((regs[slot - 1] << 1) + 1)];
		if ((selectedSegment & 1) == 0) {
			regs[slot] = 0;
			attrs[slot] = (byte) (teamCount | 0x80);
			fillTeamList(selectedSegment / 2, regs[slot - 1], original, true);
		}
		byte home = sortedTeams[regs[0] * 13 + regs[1]];
		byte homeCountry = table[home][0];
		byte homeTeam = table[home][1];
		byte away = sortedTeams[regs[2] * 13 + regs[3]];
		byte awayCountry = table[away][0];
		byte awayTeam = table[away][1];
		// Clash checks run only when both sides change.
		chooseKits(homeCountry, homeTeam, awayCountry, awayTeam, count == 2, true);
		images[0][0] = GameCanvas.createShirtImage(mshirtData, mshirtData.length, teamColors[0], false);
		regs[15] = homeCountry * 13 + homeTeam;
		regs[10] = getRating(homeCountry, homeTeam);
		if (count == 2) {
			images[0][1] = GameCanvas.createShirtImage(mshirtData, mshirtData.length, teamColors[1], false);
			regs[16] = awayCountry * 13 + awayTeam;
			regs[11] = getRating(awayCountry, awayTeam);
		}
		regs[17] = regs[0] + 13;
		regs[18] = regs[2] + 13;
	}

	/**
	 * Fills teamColors for both sides. Kit 0 is read from team bytes 19-22 and the second kit 4
	 * bytes later. When avoidClash is set and the first colors match, other combinations are
	 * tried, ending with the home side on kit 4 and the away side on kit 0 if every one
	 * clashes. Byte 20 holds the pattern in
	 * its top two bits and a palette index in the low six.
	 */
	private static void chooseKits(int homeCountry, int homeTeam, int awayCountry, int awayTeam, boolean avoidClash,
			boolean matchShorts) {
		int[] teamOffsets = {0, 0};
		int[] kits = {0, 4};
		teamOffsets[0] = readShort((homeTeam << 1) + readShort((homeCountry << 1) + 1) + 1);
		teamOffsets[1] = readShort((awayTeam << 1) + readShort((awayCountry << 1) + 1) + 1);
		if (avoidClash && kitsClash(teamOffsets[0], teamOffsets[1], kits[0], kits[1])) {
			kits[1] = 0;
			if (kitsClash(teamOffsets[0], teamOffsets[1], kits[0], kits[1])) {
				kits[0] = 4;
				kits[1] = 4;
				if (kitsClash(teamOffsets[0], teamOffsets[1], kits[0], kits[1])) {
					kits[1] = 0;
				}
			}
		}
		// Palette entries are 4 bytes long and start right after the country offsets; colours use
		// their low 24 bits.
		int palette = (romData[0] << 1) + 1;
		for (int side = 0; side < 2; side++) {
			int pattern = romData[teamOffsets[side] + 20 + kits[side]] >> 6 & 3;
			teamColors[side][1] = readInt(palette + ((romData[teamOffsets[side] + 20 + kits[side]] & 0x3f) << 2)) & 0xffffff;
			teamColors[side][2] = readInt(palette + (romData[teamOffsets[side] + 19 + kits[side]] << 2)) & 0xffffff;
			teamColors[side][4] = readInt(palette + (romData[teamOffsets[side] + 22 + kits[side]] << 2)) & 0xffffff;
			switch (pattern) {
				case 0:
					teamColors[side][3] = readInt(palette + ((romData[teamOffsets[side] + 20 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					teamColors[side][0] = readInt(palette + ((romData[teamOffsets[side] + 20 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					break;
				case 1:
					teamColors[side][3] = readInt(palette + ((romData[teamOffsets[side] + 20 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					teamColors[side][0] = readInt(palette + ((romData[teamOffsets[side] + 21 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					break;
				case 2:
					teamColors[side][3] = readInt(palette + ((romData[teamOffsets[side] + 20 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					teamColors[side][0] = readInt(palette + ((romData[teamOffsets[side] + 21 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					teamColors[side][1] = readInt(palette + ((romData[teamOffsets[side] + 21 + kits[side]] & 0x3f) << 2)) & 0xffffff;
					break;
				default:
					break;
			}
			// matchShorts replaces colour 2 with colour 3.
			if (matchShorts) {
				teamColors[side][2] = teamColors[side][3];
			}
		}
	}

	private static void updateFormationColors() {
		int slot = 0;
		int registerIndex = 10;
		int formation = vars[202] + 1;
		for (int line = 0; line < 5; line++) {
			for (int count = formationLayout[formation][line]; count > 0; count--) {
				regs[slot + 220] = 4;
				regs[registerIndex] = formationLayout[0][line];
				if ((stats[0 + vars[210 + (registerIndex - 10)]] & 0x1f8) != 0) {
					regs[registerIndex] = 12040119;
				}
				registerIndex++;
				slot++;
			}
		}
		int target = 30;
		for (int player = 0; player < 11; player++) {
			regs[target] = formationRoles[vars[202]][player];
			target++;
		}
	}

	/**
	 * Unpacks table records into vars 30 + 5*team (points, wins, draws, losses), with draws being
	 * played minus wins and losses, and played in vars 162 + team. The source column is the league
	 * table up to round 13 and the group table up to 16.
	 */
	private static void fillGroupTable(int group, int first) {
		int teamCount = 4;
		byte[] order = new byte[22];
		int[] record = null;
		if (vars[185] <= 13) {
			teamCount = leagueGroups[group][0];
		} else if (vars[185] <= 16) {
			teamCount = 4;
		}
		for (int team = 0; team < teamCount; team++) {
			if (vars[185] <= 13) {
				record = teamRecords[leagueGroups[group][team + 1]];
			} else if (vars[185] <= 16) {
				record = teamRecords[groups[group][team]];
			}
			if (vars[185] <= 13) {
				vars[30 + team * 5] = record[1] & 0xff;
				vars[31 + team * 5] = record[1] >> 8 & 0xff;
				vars[33 + team * 5] = record[1] >> 16 & 0xff;
				vars[team + 162] = record[1] >>> 24;
				vars[32 + team * 5] = vars[team + 162] - (vars[33 + team * 5] + vars[31 + team * 5]);
			} else if (vars[185] <= 16) {
				vars[30 + team * 5] = record[2] & 0xff;
				vars[31 + team * 5] = record[2] >> 8 & 0xff;
				vars[33 + team * 5] = record[2] >> 16 & 0xff;
				vars[team + 162] = record[2] >>> 24;
				vars[32 + team * 5] = vars[team + 162] - (vars[33 + team * 5] + vars[31 + team * 5]);
			}
		}
		if (vars[185] <= 16) {
			for (int team = 0; team < teamCount; team++) {
				order[team] = (byte) team;
			}
			// Bubble sort by points, highest first; equal points fall back to vars[34 + 5*team].
			int swapped = 1;
			while (swapped != 0) {
				swapped = 0;
				for (int index = 0; index < teamCount - 1; index++) {
					byte upper = order[index];
					byte lower = order[index + 1];
					if (vars[30 + upper * 5] < vars[30 + lower * 5]
							|| vars[30 + upper * 5] == vars[30 + lower * 5] && vars[34 + upper * 5] < vars[34 + lower * 5]) {
						order[index] = lower;
						order[index + 1] = upper;
						swapped = 1;
					}
				}
			}
			// Four rows from first fill regs 10 + 6*row onward. League rows hold the member index
			// and group rows group * 4 + member, and regs 230 + row get the name id country * 13 +
			// team.
			for (int row = 0; row < 4; row++) {
				int team = order[row + first];
				if (vars[185] <= 13) {
					regs[10 + row * 6] = team;
				} else {
					regs[10 + row * 6] = (group << 2) + team;
				}
				regs[11 + row * 6] = vars[30 + team * 5];
				regs[12 + row * 6] = vars[31 + team * 5];
				regs[13 + row * 6] = vars[32 + team * 5];
				regs[14 + row * 6] = vars[33 + team * 5];
				regs[15 + row * 6] = vars[34 + team * 5];
				regs[row + 162] = vars[team + 162];
				regs[row + 34] = row + 1 + first;
				if (vars[185] <= 13) {
					team = leagueGroups[group][team + 1];
				} else if (vars[185] <= 16) {
					team = groups[group][team];
				}
				regs[row + 230] = teamOrder[team][0] * 13 + teamOrder[team][1];
			}
		} else if (vars[185] == 17) {
			for (int index = 0; index < 8; index++) {
				regs[index + 230] = teamOrder[quarterFinalists[index]][0] * 13 + teamOrder[quarterFinalists[index]][1];
			}
			for (int index = 0; index < 4; index++) {
				regs[index + 53] = 1;
			}
			regs[10] = 0;
			regs[16] = 2;
			regs[22] = 4;
			regs[28] = 6;
			regs[34] = 3;
			regs[40] = 1;
			regs[46] = 7;
			regs[52] = 5;
			for (int index = 1; index < 6; index += 4) {
				int team = regs[index + 230];
				regs[index + 230] = regs[230 + (index + 2)];
				regs[230 + (index + 2)] = team;
			}
		} else if (vars[185] == 18) {
			for (int index = 0; index < 4; index++) {
				regs[index + 232] = teamOrder[semiFinalists[index]][0] * 13 + teamOrder[semiFinalists[index]][1];
			}
			regs[53] = 0;
			regs[54] = 1;
			regs[55] = 1;
			regs[56] = 0;
			regs[16] = 0;
			regs[40] = 1;
			regs[22] = 2;
			regs[46] = 3;
		} else {
			for (int index = 0; index < 2; index++) {
				regs[index + 230] = teamOrder[finalists[index]][0] * 13 + teamOrder[finalists[index]][1];
			}
			regs[53] = 1;
			for (int index = 0; index < 3; index++) {
				regs[index + 54] = 0;
			}
			regs[10] = 0;
			regs[34] = 1;
		}
		if (vars[185] <= 16) {
			regs[225] = vars[75];
			return;
		}
		// regs[5] marks the knockout stage, as in showPage.
		regs[5] = 4 + vars[185] - 16;
	}

	/**
	 * Little-endian reads from romData.
	 */
	private static int readShort(int offset) {
		return romData[offset] & 0xff | (romData[offset + 1] & 0xff) << 8;
	}

	private static int readInt(int offset) {
		return romData[offset] & 0xff | (romData[offset + 1] & 0xff) << 8 | (romData[offset + 2] & 0xff) << 16
				| (romData[offset + 3] & 0xff) << 24;
	}

	/**
	 * Byte 29 is an ASCII digit scaled by 75/256 and then by 10: '9' gives 675 >> 8 = 2, so 20.
	 */
	private static int getRating(int country, int team) {
		return ((romData[readShort(readShort((country << 1) + 1) + (team << 1) + 1) + 29] - 48) * 75 >> 8) * 10;
	}

	/**
	 * Fills 13 team names for a name page (sorted) or for one country (unsorted), then the four
	 * letter-range labels in slots 13 to 16.
	 */
	private static void fillTeamList(int list, int country, boolean original, boolean sorted) {
		sortTeamNames(original);
		byte[][] table;
		if (original) {
			table = teamTable;
		} else {
			table = teamOrder;
		}
		int slot = 0;
		for (int index = 0; index < 13; index++) {
			int teamCountry;
			int team;
			if (sorted) {
				byte entry = sortedTeams[country * 13 + index];
				teamCountry = table[entry][0];
				team = table[entry][1];
			} else {
				teamCountry = country;
				team = index;
			}
			slot = addTeamName(list, teamCountry, team, slot);
		}
		for (int range = 0; range < 4; range++) {
			textLines[list][slot] = letterRanges[range];
			slot++;
		}
	}

	/**
	 * Text 222 + country * 13 + team is the team name; returns the next slot.
	 */
	private static int addTeamName(int list, int country, int team, int slot) {
		int length = getText(textCache, 222, team + country * 13);
		textLines[list][slot] = textCache.substring(0, length);
		return slot + 1;
	}

	/**
	 * Player record: the low nibble of byte 0 is the name length (0 means 16) and the high nibble
	 * a value for regs 41 onward. The name follows, then 9 bytes holding two little-endian words
	 * of five 6-bit skills each. A slot's player number in vars tells how many records to skip,
	 * each name + 10 bytes long.
	 */
	private static void loadSquad(boolean substitutesOnly) {
		int[] skills = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		regs[240] = vars[230] * 13 + vars[200];
		int countryOffset = readShort((vars[230] << 1) + 1);
		int playersOffset = readShort((vars[200] << 1) + countryOffset + 1) + 30;
		int count;
		int firstVar;
		// With substitutesOnly, the 19 entries from vars 211 fill rows 0 to 18, and only names and
		// skill registers are set.
		if (substitutesOnly) {
			count = 19;
			firstVar = 211;
		} else {
			count = 20;
			firstVar = 210;
		}
		for (int player = 0; player < count; player++) {
			if (isTeamMode && !substitutesOnly) {
				regs[player + 61] = positions[player] & 3;
			}
			int offset = playersOffset;
			for (int skip = 0; skip < vars[firstVar + player]; skip++) {
				int nameLength;
				if ((nameLength = romData[offset] & 0xf) == 0) {
					nameLength = 16;
				}
				offset += nameLength + 1 + 9;
			}
			if (!substitutesOnly) {
				regs[player + 41] = romData[offset] >> 4 & 0xf;
			}
			int nameLength;
			if ((nameLength = romData[offset++] & 0xf) == 0) {
				nameLength = 16;
			}
			textLines[0][player] = pieceFromBytes(romData, offset, nameLength);
			int bitsOffset = offset + nameLength;
			int bits = 0;
			int shift = nameLength;
			for (int skill = 0; skill < 10; skill++) {
				if (skill == 0 || skill == 5) {
					bits = readInt(bitsOffset);
					bitsOffset += 4;
					shift = 0;
				}
				skills[skill] = bits >> shift & (1 << bitWidths[skill]) - 1;
				// Raw values 0-63 map to 10-100: 63 gives (5670 + 32) / 63 + 10 = 100, and 0 gives
				// 10.
				skills[skill] = (skills[skill] * 90 + (1 << bitWidths[skill]) / 2) / ((1 << bitWidths[skill]) - 1) + 10;
				shift += bitWidths[skill];
			}
			// Skills 5, 0, 7 and 8 feed regs 81, 101, 121 and 141 per player, and regs 180 onward
			// number the rows from 1.
			regs[player + 81] = skills[5];
			regs[player + 101] = skills[0];
			regs[player + 121] = skills[7];
			regs[player + 141] = skills[8];
			regs[player + 180] = player + 1;
		}
	}

	/**
	 * The first pass writes each of 20 names into playerNameChars row 3p, NUL-padded to 17, and
	 * the shirt number from the low 7 bits of the record's last byte into row 3p+1. The second
	 * pass scales the 11 starters' skills by attributeScale and hands them, with two more values,
	 * to setPlayerAttributes.
	 */
	private static void loadPlayers(int side, int offset, int[] attributes) {
		int playersOffset = offset;
		for (int player = 0; player < 20; player++) {
			int nameLength;
			if ((nameLength = romData[offset++] & 0xf) == 0) {
				nameLength = 16;
			}
			for (int index = 0; index < nameLength; index++) {
				GameCanvas.playerNameChars[side][player * 3][index] = (char) (romData[offset++] & 0xff);
			}
			for (int index = nameLength; index < 17; index++) {
				GameCanvas.playerNameChars[side][player * 3][index] = '\0';
			}
			int number;
			if ((number = romData[offset + 8] & 0x7f) < 10) {
				GameCanvas.playerNameChars[side][player * 3 + 1][0] = (char) (48 + number % 10);
				GameCanvas.playerNameChars[side][player * 3 + 1][1] = '\0';
			} else {
				GameCanvas.playerNameChars[side][player * 3 + 1][0] = (char) (48 + number / 10);
				GameCanvas.playerNameChars[side][player * 3 + 1][1] = (char) (48 + number % 10);
				GameCanvas.playerNameChars[side][player * 3 + 1][2] = '\0';
			}
			offset += 9;
		}
		for (int slot = 0; slot < 11; slot++) {
			int position = playersOffset;
			for (int skip = 0; skip < vars[slot + 210]; skip++) {
				int nameLength;
				if ((nameLength = romData[position] & 0xf) == 0) {
					nameLength = 16;
				}
				position += nameLength + 1 + 9;
			}
			int shift;
			if ((shift = romData[position] & 0xf) == 0) {
				shift = 16;
			}
			int bitsOffset = position + (shift + 1);
			int bits = 0;
			for (int skill = 0; skill < 10; skill++) {
				if (skill == 0 || skill == 5) {
					bits = readInt(bitsOffset);
					bitsOffset += 4;
					shift = 0;
				}
				attributes[skill] = bits >> shift & (1 << bitWidths[skill]) - 1;
				attributes[skill] = ((attributes[skill] * 90 + (1 << bitWidths[skill]) / 2) / ((1 << bitWidths[skill]) - 1) + 10)
						* attributeScale[skill] / 100;
				shift += bitWidths[skill];
			}
			// attributes[10] combines bits 30-31 of the second word with bit 7 of the last byte;
			// attributes[11] is that byte's low 7 bits.
			attributes[10] = (bits >> shift & 3) << 1 | romData[bitsOffset] >> 7 & 1;
			attributes[11] = romData[bitsOffset] & 0x7f;
			GameCanvas.setPlayerAttributes(side, slot, attributes);
		}
	}

	/**
	 * Compares the fourth byte of the two palette entries, the byte chooseKits masks off, for each
	 * side's first colour index.
	 */
	private static boolean kitsClash(int firstOffset, int secondOffset, int firstKit, int secondKit) {
		int palette = (romData[0] << 1) + 1 + 3;
		if (romData[palette + ((romData[firstOffset + 20 + firstKit] & 0x3f) << 2)] == romData[palette
				+ ((romData[secondOffset + 20 + secondKit] & 0x3f) << 2)]) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the player's fixture from record[6]: the home side (bit 16 clear) goes to vars[233]
	 * and the other to vars[234]. A fixture from an earlier round means no match, -1 in both.
	 * Opponent 53 counts a free round in vars[83].
	 */
	private static void findNextMatch() {
		for (int team = 0; team < 52; team++) {
			if (team == selectedTeam) {
				if ((teamRecords[team][6] & 0xff) != 53) {
					if ((teamRecords[team][6] >> 16 & 0xff) == 0) {
						vars[233] = team;
						vars[234] = teamRecords[team][6] & 0xff;
					} else {
						vars[233] = teamRecords[team][6] & 0xff;
						vars[234] = team;
					}
				} else {
					vars[233] = 53;
					vars[234] = 53;
					vars[83]++;
				}
				if ((teamRecords[team][6] >> 8 & 0xff) < vars[185]) {
					vars[233] = -1;
					vars[234] = -1;
				}
			}
		}
		// 53 marks a free round: play it and look again
		if (vars[234] == 53 || vars[233] == 53) {
			playRound();
			findNextMatch();
		}
	}

	/**
	 * Turns bytes 0-255 into chars one to one, through scoreBuffer.
	 */
	private static EncodedText pieceFromBytes(byte[] bytes, int start, int length) {
		scoreBuffer.setLength(length);
		for (int index = 0; index < length; index++) {
			scoreBuffer.setCharAt(index, (char) (bytes[index + start] & 0xff));
		}
		return EncodedText.fromString(scoreBuffer.toString(), 0);
	}

	/**
	 * Sets regs 30-32 for regs[1] values 0 to 4; other values leave them as they were.
	 */
	private static void updateFormationIcons() {
		switch (regs[1]) {
			case 0:
				regs[30] = 3;
				regs[31] = 3;
				regs[32] = 1;
				return;
			case 1:
				regs[30] = 0;
				regs[31] = 0;
				regs[32] = 0;
				return;
			case 2:
				regs[30] = 1;
				regs[31] = 1;
				regs[32] = 1;
				return;
			case 3:
				regs[30] = 3;
				regs[31] = 3;
				regs[32] = 3;
				return;
			case 4:
				regs[30] = 2;
				regs[31] = 2;
				regs[32] = 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Splits the tournament over two blocks of 256 ints. The first holds fields 0-3 of 52 records
	 * (208), the groups (16), the 14 knockout teams and vars 191, 192, 185 and 83: 242 ints. The
	 * second holds fields 4-6 (156), 52 packed country << 8 | team pairs and both seed lists (28):
	 * 236 ints. Loading allocates every table fresh; teamOrder's side byte is not stored.
	 */
	private static void saveTournament(boolean save, boolean second) {
		int[] buffer = new int[256];
		int first = 0;
		int next = 0;
		int slot = 0;
		if (second) {
			slot = 1;
		}
		if (save) {
			for (int team = 0; team < 52; team++) {
				for (int field = 0; field < 4; field++) {
					buffer[first++] = teamRecords[team][field];
				}
			}
			for (int group = 0; group < 4; group++) {
				for (int member = 0; member < 4; member++) {
					buffer[first++] = groups[group][member];
				}
			}
			for (int index = 0; index < 8; index++) {
				buffer[first++] = quarterFinalists[index];
			}
			for (int index = 0; index < 4; index++) {
				buffer[first++] = semiFinalists[index];
			}
			for (int index = 0; index < 2; index++) {
				buffer[first++] = finalists[index];
			}
			buffer[first++] = vars[191];
			buffer[first++] = vars[192];
			buffer[first++] = vars[185];
			buffer[first] = vars[83];
			// Slots 7 and 8 normally, 9 and 10 with second.
			accessSlot(buffer, 7 + (slot << 1), true);
			for (int team = 0; team < 52; team++) {
				for (int field = 4; field < 7; field++) {
					buffer[next++] = teamRecords[team][field];
				}
			}
			for (int team = 0; team < 52; team++) {
				buffer[next++] = teamOrder[team][0] << 8 | teamOrder[team][1];
			}
			for (int list = 0; list < 2; list++) {
				for (int index = 0; index < 14; index++) {
					buffer[next++] = drawSeeds[list][index];
				}
			}
			accessSlot(buffer, 8 + (slot << 1), true);
			return;
		}
		teamRecords = new int[52][7];
		groups = new int[4][4];
		quarterFinalists = new int[8];
		semiFinalists = new int[4];
		finalists = new int[2];
		teamOrder = new byte[52][3];
		drawSeeds = new int[2][14];
		int read = 0;
		int readNext = 0;
		accessSlot(buffer, 7 + (slot << 1), false);
		for (int team = 0; team < 52; team++) {
			for (int field = 0; field < 4; field++) {
				teamRecords[team][field] = buffer[read++];
			}
		}
		for (int group = 0; group < 4; group++) {
			for (int member = 0; member < 4; member++) {
				groups[group][member] = buffer[read++];
			}
		}
		for (int index = 0; index < 8; index++) {
			quarterFinalists[index] = buffer[read++];
		}
		for (int index = 0; index < 4; index++) {
			semiFinalists[index] = buffer[read++];
		}
		for (int index = 0; index < 2; index++) {
			finalists[index] = buffer[read++];
		}
		vars[191] = buffer[read++];
		vars[192] = buffer[read++];
		vars[185] = buffer[read++];
		vars[83] = buffer[read];
		accessSlot(buffer, 8 + (slot << 1), false);
		for (int team = 0; team < 52; team++) {
			for (int field = 4; field < 7; field++) {
				teamRecords[team][field] = buffer[readNext++];
			}
		}
		for (int team = 0; team < 52; team++) {
			teamOrder[team][0] = (byte) (buffer[readNext] >> 8);
			teamOrder[team][1] = (byte) buffer[readNext++];
		}
		for (int list = 0; list < 2; list++) {
			for (int index = 0; index < 14; index++) {
				drawSeeds[list][index] = buffer[readNext++];
			}
		}
	}

	public static void saveStats(boolean save, boolean second) {
		if (!second) {
			accessSlot(stats, 5, save);
			return;
		}
		accessSlot(stats, 6, save);
	}

	// reuses the save block of another screen mode as extra storage
	private static void accessSlot(int[] values, int slot, boolean save) {
		int[] previousVars = vars;
		int previousMode = screenMode;
		// loadSave and writeSave work on vars and screenMode, so both are swapped in and restored
		// afterwards; slot 7 lands at byte 6144.
		vars = values;
		screenMode = slot;
		if (save) {
			writeSave();
		} else {
			loadSave();
		}
		vars = previousVars;
		screenMode = previousMode;
	}

	/**
	 * Page 30 when both needed URLs exist, 32 when only the second is missing, 31 when only the
	 * first is missing, 33 when both are. Without extraMode 1, the second URL counts as present.
	 */
	private static void updateLinkPage(int page) {
		int noFirst = 0;
		int noSecond = 0;
		if (linkUrls[regs[11]][0] == null) {
			noFirst = 1;
		}
		if (extraMode == 1 && linkUrls[regs[11]][1] == null) {
			noSecond = 1;
		}
		int target;
		if (noFirst == 0 && noSecond == 0) {
			target = 30;
		} else if (noFirst == 0) {
			target = 32;
		} else if (noSecond != 0) {
			target = 33;
		} else {
			target = 31;
		}
		if (linkCount < 2) {
			regs[10] = 6;
		}
		if (target != page) {
			showPage(target);
		}
	}

	private static void resetTournament() {
		teamRecords = null;
		teamRecords = new int[52][7];
		groups = null;
		groups = new int[4][4];
		quarterFinalists = null;
		quarterFinalists = new int[8];
		semiFinalists = null;
		semiFinalists = new int[4];
		finalists = null;
		finalists = new int[2];
		teamOrder = new byte[52][3];
		// League mode shuffles teams 0-49 by probing from a random start to the next unused
		// teamTable entry, while 50 and 51 keep their own. Knockout mode copies teamTable as is,
		// side byte included.
		if (!isKnockout && vars[79] == 0) {
			byte[] used = new byte[52];
			for (int team = 0; team < 52; team++) {
				int pick;
				if (team < 50) {
					for (pick = (random.nextInt() & 0xff) % 50; used[pick] != 0; pick = (pick + 1) % 50) {}
				} else {
					pick = team;
				}
				used[pick]++;
				teamOrder[team][0] = teamTable[pick][0];
				teamOrder[team][1] = teamTable[pick][1];
			}
		}
		for (int team = 0; team < 52; team++) {
			if (isKnockout || vars[79] != 0) {
				teamOrder[team][0] = teamTable[team][0];
				teamOrder[team][1] = teamTable[team][1];
				teamOrder[team][2] = teamTable[team][2];
			}
			teamRecords[team][0] = team;
			teamRecords[team][1] = 0;
			teamRecords[team][2] = 0;
			teamRecords[team][3] = 0;
			teamRecords[team][5] = 0;
			// Teams 50 and 51 keep group 7, which leagueGroups lacks. playRound ranks eight
			// groups, so they always fill the eighth pair of qualifiers.
			teamRecords[team][4] = 0x700 | team % 2;
			teamRecords[team][6] = 3637;
		}
		sortTeamNames(false);
		drawSeeds = new int[2][];
		// Both seed lists are drawn, then round 0 of each league group is scheduled and group << 8
		// | member placed in record[4].
		shuffleSeeds(14, true);
		shuffleSeeds(14, false);
		for (int group = 0; group < 7; group++) {
			for (int member = 0; member < 8; member++) {
				if (leagueGroups[group][member + 1] >= 0) {
					teamRecords[leagueGroups[group][member + 1]][4] = group << 8 | member;
				}
			}
			scheduleRound(0, group);
		}
		vars[185] = 0;
		vars[83] = 0;
	}

	/**
	 * Returns the last index whose country and team match vars 191 and 192, or 0 when none does.
	 */
	private static int findSelectedTeam() {
		int found = 0;
		for (int team = 0; team < 52; team++) {
			if (teamOrder[team][0] == vars[191] && teamOrder[team][1] == vars[192]) {
				found = team;
			}
		}
		return found;
	}

	/**
	 * Fills 14 picks from 0-6 so that each value appears once as itself and once as -(v+1): a
	 * second 3 becomes -4, and a third 3 is drawn again.
	 */
	private static void shuffleSeeds(int count, boolean first) {
		int[] seeds;
		if (first) {
			drawSeeds[0] = new int[14];
			seeds = drawSeeds[0];
		} else {
			drawSeeds[1] = new int[14];
			seeds = drawSeeds[1];
		}
		int index = 0;
		while (index < 14) {
			while (true) {
				seeds[index] = (random.nextInt() & 0xff) % 7;
				int repeated = 0;
				int repeatedTwice = 0;
				for (int other = 0; other < index; other++) {
					if (seeds[other] == seeds[index]) {
						repeated = 1;
						seeds[index] = -(seeds[index] + 1);
						break;
					}
				}
				if (repeated != 0) {
					for (int other = 0; other < index; other++) {
						if (seeds[other] == seeds[index]) {
							repeatedTwice = 1;
							break;
						}
					}
				}
				if (repeated == 0 || repeatedTwice == 0) {
					index++;
					break;
				}
			}
		}
	}

	/**
	 * Circle method over an even number of slots: slot slots-1 stays fixed and meets the rotating
	 * start. With 8 teams and rotation 0 the pairs are 0-7, 1-6, 2-5 and 3-4; odd rotations start
	 * halfway and swap the fixed pair's sides. With 7 teams slot 7 is a bye, and a negative seed
	 * swaps home and away.
	 */
	private static void scheduleRound(int round, int group) {
		int slots;
		int teamCount = slots = leagueGroups[group][0];
		if ((slots & 1) != 0) {
			slots++;
		}
		int seed;
		int rotation;
		if ((seed = drawSeeds[0][round]) < 0) {
			rotation = -seed - 1;
		} else {
			rotation = seed;
		}
		int start;
		if ((rotation & 1) == 0) {
			start = rotation / 2;
		} else {
			start = (slots - 1) / 2 + rotation / 2 + 1;
		}
		for (int pair = 0; pair < slots / 2; pair++) {
			int home = (start + pair) % (slots - 1);
			int away;
			if (pair == 0) {
				if ((rotation & 1) != 0) {
					away = home;
					home = slots - 1;
				} else {
					away = slots - 1;
				}
			} else {
				away = (slots - 1 - pair + start) % (slots - 1);
			}
			if (away >= teamCount) {
				away = -1;
			}
			if (home >= teamCount) {
				home = -1;
			}
			if (seed == -100) {
				home = 0;
				away = -1;
			}
			if (away >= 0 && home >= 0) {
				if (seed < 0) {
					// record[6] becomes 0x10000 for the away side | round << 8 | opponent, as
					// findNextMatch and playRound read it.
					teamRecords[leagueGroups[group][away + 1]][6] = round << 8 | leagueGroups[group][home + 1];
					teamRecords[leagueGroups[group][home + 1]][6] = 0x10000 | round << 8 | leagueGroups[group][away + 1];
				} else {
					teamRecords[leagueGroups[group][away + 1]][6] = 0x10000 | round << 8 | leagueGroups[group][home + 1];
					teamRecords[leagueGroups[group][home + 1]][6] = round << 8 | leagueGroups[group][away + 1];
				}
			} else if (home < 0) {
				teamRecords[leagueGroups[group][away + 1]][6] = 12853;
			} else {
				teamRecords[leagueGroups[group][home + 1]][6] = 12853;
			}
		}
	}

	private static void playRound() {
		// The player's side gets matchStats[0][8] and its opponent matchStats[1][8].
		int result = GameCanvas.matchStats[0][8] | GameCanvas.matchStats[1][8] << 16;
		for (int team = 0; team < 52; team++) {
			int[] record = teamRecords[team];
			// Other matches get fixed scores: team index mod 4, or mod 7 from round 6.
			int goals = team % 4;
			if (vars[185] >= 6) {
				goals = team % 7;
			}
			if ((record[6] >> 8 & 0xff) == vars[185]) {
				int[] opponent = teamRecords[record[6] & 0xff];
				if ((record[6] & 0xff) != selectedTeam && team != selectedTeam) {
					record[5] = goals << 8 | record[6] & 0xff;
				} else if (team == selectedTeam) {
					record[5] = (result & 0xff) << 8 | record[6] & 0xff;
					opponent[5] = result >> 16 << 8 | opponent[6] & 0xff;
				} else {
					opponent[5] = (result & 0xff) << 8 | opponent[6] & 0xff;
					record[5] = result >> 16 << 8 | record[6] & 0xff;
				}
			}
		}
		// Tables update for rounds up to 16: a draw adds 1 point, a win 3 points and a win, a loss
		// a loss. One win and one draw give played 2, wins 1 and points 4.
		for (int team = 0; team < 52; team++) {
			int[] record = teamRecords[team];
			int[] opponent = teamRecords[record[5] & 0xff];
			if ((record[6] >> 8 & 0xff) == vars[185] && vars[185] <= 16) {
				int column;
				if (vars[185] <= 13) {
					column = 1;
				} else {
					column = 2;
				}
				int points = record[column] & 0xff;
				int wins = record[column] >> 8 & 0xff;
				int losses = record[column] >> 16 & 0xff;
				int played = record[column] >>> 24;
				played++;
				int difference;
				if ((difference = (record[5] >> 8 & 0xff) - (opponent[5] >> 8 & 0xff)) == 0) {
					points++;
				} else if (difference > 0) {
					wins++;
					points += 3;
				} else {
					losses++;
				}
				record[column] = played << 24 | losses << 16 | wins << 8 | points;
			}
		}
		// Rounds before 13 schedule the next league round.
		if (vars[185] < 13) {
			for (int group = 0; group < 7; group++) {
				scheduleRound(vars[185] + 1, group);
			}
		}
		if (vars[185] == 13) {
			// best two of each league group go through to four groups of four
			int[][] leaders = new int[8][2];
			for (int group = 0; group < 8; group++) {
				leaders[group][0] = -1;
				leaders[group][1] = -1;
			}
			for (int team = 0; team < 52; team++) {
				int[] record;
				int group = (record = teamRecords[team])[4] >> 8 & 0xff;
				int points = record[1] & 0xff;
				// A team above the leader, or the first one seen, takes first place and moves the
				// old leader to second; otherwise it takes second only with strictly more points
				// than the current second.
				if (leaders[group][1] < 0 || points >= (teamRecords[leaders[group][1]][1] & 0xff)) {
					if (leaders[group][0] >= 0 && points <= (teamRecords[leaders[group][0]][1] & 0xff)) {
						if (leaders[group][1] < 0 || points > (teamRecords[leaders[group][1]][1] & 0xff)) {
							leaders[group][1] = team;
						}
					} else {
						leaders[group][1] = leaders[group][0];
						leaders[group][0] = team;
					}
				}
			}
			int[] qualified = new int[16];
			int count = 0;
			// Qualifiers are listed from group 7 down. The first four head groups 0-3, and the
			// rest spread from (index - 4 + shift) % 4, with shift taken from the clock's low 3
			// bits, moving on past full groups.
			for (int group = 7; group >= 0; group--) {
				if (leaders[group][0] >= 0) {
					qualified[count++] = leaders[group][0];
				}
				if (leaders[group][1] >= 0) {
					qualified[count++] = leaders[group][1];
				}
			}
			int shift = (int) (System.currentTimeMillis() & 7L);
			int[] filled = new int[4];
			for (int index = 0; index < 16; index++) {
				if (index < 4) {
					teamRecords[qualified[index]][4] |= index + 1 << 24;
					groups[index][filled[index]++] = qualified[index];
				} else {
					int target;
					for (target = (index - 4 + shift) % 4; filled[target] >= 4; target = (target + 1) % 4) {}
					teamRecords[qualified[index]][4] |= target + 1 << 24 | filled[target] << 16;
					groups[target][filled[target]] = qualified[index];
					filled[target]++;
				}
			}
			for (int team = 0; team < 52; team++) {
				teamRecords[team][6] = 0;
			}
		}
		// scheduleGroupRound(r) writes the fixtures for round r + 1, the value vars[185] holds
		// after the increment below.
		if (vars[185] >= 13 && vars[185] < 16) {
			scheduleGroupRound(vars[185]);
		}
		if (vars[185] == 16) {
			// Each group is sorted by group points, highest first, keeping order on ties; the top
			// two go on as quarter-finalists.
			int[] points = new int[5];
			int[][] ranking = new int[4][4];
			int count = 0;
			for (int group = 0; group < 4; group++) {
				for (int member = 0; member < 4; member++) {
					points[member + 1] = teamRecords[groups[group][member]][2] & 0xff;
					ranking[group][member] = groups[group][member];
				}
				int[] order = ranking[group];
				for (int index = 2; index < 5; index++) {
					int score = points[index];
					int team = order[index - 1];
					int position;
					for (position = index - 1; position > 0 && points[position] < score; position--) {
						points[position + 1] = points[position];
						order[position] = order[position - 1];
					}
					points[position + 1] = score;
					order[position] = team;
				}
				quarterFinalists[count++] = ranking[group][0];
				quarterFinalists[count++] = ranking[group][1];
			}
			// Quarter-finals for round 17: group 0's winner meets group 1's runner-up, and group
			// 0's runner-up meets group 1's winner; groups 2 and 3 are paired likewise.
			teamRecords[quarterFinalists[0]][6] = 0x1100 | quarterFinalists[3];
			teamRecords[quarterFinalists[1]][6] = 0x11100 | quarterFinalists[2];
			teamRecords[quarterFinalists[2]][6] = 0x1100 | quarterFinalists[1];
			teamRecords[quarterFinalists[3]][6] = 0x11100 | quarterFinalists[0];
			teamRecords[quarterFinalists[4]][6] = 0x1100 | quarterFinalists[7];
			teamRecords[quarterFinalists[5]][6] = 0x11100 | quarterFinalists[6];
			teamRecords[quarterFinalists[6]][6] = 0x1100 | quarterFinalists[5];
			teamRecords[quarterFinalists[7]][6] = 0x11100 | quarterFinalists[4];
		} else if (vars[185] > 16) {
			switch (vars[185]) {
				case 17:
					for (int match = 0; match < 4; match++) {
						GameCanvas.levelIndex = 6;
						int[] record = teamRecords[quarterFinalists[match << 1]];
						int[] opponent = teamRecords[record[5] & 0xff];
						int goals = record[5] >> 8 & 0xff;
						int opponentGoals = opponent[5] >> 8 & 0xff;
						// Knockout goals go into record[3], quarter-finals at bits 16-23 and
						// semi-finals at bits 8-15. A draw sends the second team through.
						record[3] = goals << 16;
						opponent[3] = opponentGoals << 16;
						if (goals > opponentGoals) {
							semiFinalists[match] = quarterFinalists[match << 1];
						} else {
							semiFinalists[match] = record[5] & 0xff;
						}
					}
					teamRecords[semiFinalists[0]][6] = 0x1200 | semiFinalists[1];
					teamRecords[semiFinalists[1]][6] = 0x11200 | semiFinalists[0];
					teamRecords[semiFinalists[2]][6] = 0x1200 | semiFinalists[3];
					teamRecords[semiFinalists[3]][6] = 0x11200 | semiFinalists[2];
					break;
				case 18:
					for (int match = 0; match < 2; match++) {
						int[] record = teamRecords[semiFinalists[match << 1]];
						int[] opponent = teamRecords[record[5] & 0xff];
						int goals = record[5] >> 8 & 0xff;
						int opponentGoals = opponent[5] >> 8 & 0xff;
						record[3] |= goals << 8;
						opponent[3] |= opponentGoals << 8;
						if (goals > opponentGoals) {
							finalists[match] = semiFinalists[match << 1];
						} else {
							finalists[match] = record[5] & 0xff;
						}
					}
					GameCanvas.levelIndex = 7;
					teamRecords[finalists[0]][6] = 0x1300 | finalists[1];
					teamRecords[finalists[1]][6] = 0x11300 | finalists[0];
					break;
				default:
					break;
			}
		}
		vars[185]++;
	}

	/**
	 * Round 0 pairs members 0-2 and 1-3. Call 13 writes round 14 as 0-1 and 2-3, 14 writes round
	 * 15 as 0-3 and 1-2, and 15 writes round 16 as 0-2 and 1-3.
	 */
	private static void scheduleGroupRound(int round) {
		for (int group = 0; group < 4; group++) {
			switch (round) {
				case 0:
					teamRecords[groups[group][0]][6] = 0 | groups[group][2];
					teamRecords[groups[group][1]][6] = 0x10000 | groups[group][3];
					teamRecords[groups[group][2]][6] = 0 | groups[group][0];
					teamRecords[groups[group][3]][6] = 0x10000 | groups[group][1];
					break;
				case 13:
					teamRecords[groups[group][0]][6] = 0xe00 | groups[group][1];
					teamRecords[groups[group][1]][6] = 0x10e00 | groups[group][0];
					teamRecords[groups[group][2]][6] = 0xe00 | groups[group][3];
					teamRecords[groups[group][3]][6] = 0x10e00 | groups[group][2];
					break;
				case 14:
					teamRecords[groups[group][0]][6] = 0xf00 | groups[group][3];
					teamRecords[groups[group][1]][6] = 0x10f00 | groups[group][2];
					teamRecords[groups[group][2]][6] = 0xf00 | groups[group][1];
					teamRecords[groups[group][3]][6] = 0x10f00 | groups[group][0];
					break;
				case 15:
					teamRecords[groups[group][0]][6] = 0x1000 | groups[group][2];
					teamRecords[groups[group][1]][6] = 0x11000 | groups[group][3];
					teamRecords[groups[group][2]][6] = 0x1000 | groups[group][0];
					teamRecords[groups[group][3]][6] = 0x11000 | groups[group][1];
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Marks a round to be played when page 17 is next set up, and returns 17.
	 */
	public static int queueRound() {
		roundPending = true;
		return 17;
	}

	/**
	 * Bubble-sorts the 52 names of teamTable or teamOrder into sortedTeams with compare.
	 */
	private static void sortTeamNames(boolean original) {
		EncodedText[] names = new EncodedText[52];
		byte[][] table;
		if (original) {
			table = teamTable;
		} else {
			table = teamOrder;
		}
		sortedTeams = null;
		sortedTeams = new byte[52];
		letterRanges = null;
		letterRanges = new EncodedText[4];
		for (int team = 0; team < 52; team++) {
			sortedTeams[team] = (byte) team;
			byte country = table[team][0];
			byte club = table[team][1];
			int length = getText(textCache, 222, country * 13 + club);
			names[team] = textCache.substring(0, length);
		}
		for (int last = 51; last >= 0; last--) {
			for (int index = 1; index <= last; index++) {
				if (compare(names[sortedTeams[index - 1]], names[sortedTeams[index]]) > 0) {
					byte team = sortedTeams[index - 1];
					sortedTeams[index - 1] = sortedTeams[index];
					sortedTeams[index] = team;
				}
			}
		}
		// four pages of 13 names, labelled with the prefixes of their first and last names
		int prefix = 2;
		for (int range = 0; range < 4; range++) {
			// Each label starts with the prefix length left from the previous boundary. So when a
			// page ending in "Ar" is followed by one starting with "Ar", both sides of that
			// boundary show three letters.
			letterRanges[range] = names[sortedTeams[range * 13]].substring(0, prefix);
			letterRanges[range] = letterRanges[range].concat(EncodedText.fromString(" - ", 1));
			for (prefix = 2; (range + 1) * 13 < 52
					&& compare(names[sortedTeams[(range + 1) * 13]].substring(0, prefix),
							names[sortedTeams[(range + 1) * 13 - 1]].substring(0, prefix)) == 0; prefix++) {}
			letterRanges[range] = letterRanges[range].concat(names[sortedTeams[(range + 1) * 13 - 1]].substring(0, prefix));
		}
	}

	public static void leaveSpecialMode() {
		if (inSpecialMode) {
			vars[18] = savedValue;
			inSpecialMode = false;
			GameCanvas.selectedIndex = 5;
			GameCanvas.matchInProgress = false;
		}
	}

	/**
	 * Pages 22 and 30-33 of screen 1 keep their own flags. regs 253/254 follow the segments when
	 * there are any, otherwise list 2, and regs 251/252 follow list 1; a list that is off clears
	 * both of its flags.
	 */
	private static void updateScrollFlags() {
		if (screenMode != 1 || pageId != 22 && pageId != 30 && pageId != 33 && pageId != 31 && pageId != 32) {
			if (segmentCount == 0) {
				if (scrollState[7] < 0) {
					regs[253] = 0;
					regs[254] = 0;
				} else if (scrollState[5] == 0) {
					regs[253] = 0;
					regs[254] = 1;
				} else if (scrollState[5] >= scrollState[7]) {
					regs[253] = 1;
					regs[254] = 0;
				} else {
					regs[253] = 1;
					regs[254] = 1;
				}
			} else if (selectedSegment == 0) {
				regs[253] = 0;
				regs[254] = 1;
			} else if (selectedSegment == segmentCount - 1) {
				regs[253] = 1;
				regs[254] = 0;
			} else {
				regs[253] = 1;
				regs[254] = 1;
			}
			if (scrollState[2] < 0) {
				regs[251] = 0;
				regs[252] = 0;
				return;
			}
			if (scrollState[1] == 0) {
				regs[251] = 0;
				regs[252] = 1;
				return;
			}
			if (scrollState[1] >= scrollState[2]) {
				regs[251] = 1;
				regs[252] = 0;
				return;
			}
			regs[251] = 1;
			regs[252] = 1;
		}
	}
}
