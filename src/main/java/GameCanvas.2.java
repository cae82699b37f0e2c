import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] choiceOffsets = { 0, 3, 5 };
	private static int[] menuOrder = { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24 };
	private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	// ---- Archive cache ----
	private static String statusText;
	private static String archiveName;
	private static int[] archiveOffsets;
	/**
	 * Number of the open archive file, or -1 when none is loaded.
	 */
	private static int currentArchive;
	private static int lastTick;
	/**
	 * Absolute byte offset of each entry in the open archive file, despite the name.
	 */
	private static int[] directionTable;
	/**
	 * Byte size of each entry in the open archive file, read from its header.
	 */
	private static int[] bankIds;
	private static InputStream dataStream;
	/**
	 * Current byte position of dataStream from the file start.
	 */
	private static int cursor;

	// ---- Map data ----
	private static int currentMap = -1;
	private static byte[][][] mapTiles;
	private static short[][][] tileAttributes;
	private static byte[][][] tileFlags;
	private static int[][] collisionMap;
	private static short[][] savedLinks;
	private static Layer[] spriteSheets;
	private static int[] cursorY3;
	private static long lastInputTime;
	private static boolean musicEnabled;
	private static boolean fxEnabled;
	private static boolean active;
	private static boolean busy;
	private static boolean loadingFlag;
	private static boolean playing;

	// ---- Audio ----
	private static int currentTrack;
	private static boolean audioBusy;
	private static String[] labels;
	private static int currentSong;
	private static boolean dialogOpen;
	private static boolean running;
	private static int holdFrames;
	private static int selectedAction;
	private static int pendingIndex;
	private static int queuedKey;
	private static boolean repaintPending;
	private static long lastMusicTick;
	private static long bestTime;
	private static long keysPressed;
	private static long keysHeldPrev;
	private static long elapsedMs;
	private static long frameTimeMs;
	private static long keysChanged;
	private static int keyHeld;
	private static boolean canvasReady;
	private static final int[][] keyBindings;
	private static boolean firstRun;
	private static long lastFrameTime;
	private static int scanDirection;

	// ---- Screen geometry ----
	public static int screenWidth;
	private static int screenHeight;
	public static short statusCode;
	private static final short[] quarterSine;
	private static boolean actorMoving;
	private static boolean hasGoal;
	private static boolean goalReached;
	private static int blinkTimer;
	private static boolean bossAlive;
	private static int[][] commandTable;
	private static int[][] targetLists;
	private static int cursorEvent;
	private static int previousEvent;
	private static int currentEvent;
	private static int[] sceneHistory;
	private static int[] paramHistory;
	private static int menuHeight;
	private static int helpTextId;
	private static int titleTextId;
	private static int cancelTextId;
	private static int hudVisible;
	private static int[] optionTextIds;
	private static int[][] cachedTiles;
	private static int[] columnIndices;
	private static int ticksPerFrame;
	private static int columnCount;
	private static int lineHeight;
	private static int animationSpeed;
	private static int directionStep;
	private static int step;
	private static short[] overlayOffsets;
	private static boolean musicOn;
	private static boolean sfxOn;
	private static boolean showTimer;
	private static short[] menuTextIds;
	private static int[] queuedMoves;
	private static boolean linkMode;
	private static boolean needsSave;

	// ---- Scroll state ----
	private static int contentTop;
	private static int contentTop2;
	private static int scrollMax;
	private static int scrollPos;
	private static Overlay currentOverlay;
	private static int[] menuItemIds;
	private static int[][] handlerTable;
	private static boolean showHud;
	private static int hudPad;
	private static int[] directionOrder;
	private static short[] directionTextIds;
	private static int[] bonusIndex;
	private static int maxTextLinesPerPage;
	private static char[] alphabet;
	private static short[] scoreThresholds;
	private static int[] timeThresholds;
	private static String[] labels3;
	private static final short[] choiceNamesA;
	private static final short[] choiceNamesB;
	private static final short[] choiceNamesC;
	private static int difficulty;
	private static int coins;
	public static int currentLevel;
	public static int currentScore;
	private static int levelStep;
	private static int bestDifficulty;
	private static byte[] saveBuffer;
	private static byte[] actionTypes;
	static final byte[] actionOrder;
	private static byte[] shuffledActions;
	private static int pathCapacity;
	private static boolean pathFound;
	private static boolean gridDirty;
	public static int cameraX;
	public static int cameraY;
	public static int cameraOffset;
	private static Actor[][] actorGrid;
	private static int[] actorOrder;
	private static int selectedActor;
	private static int actorCount;
	private static int[] actorIds;
	private static int gridWidth;
	private static int gridHeight;
	private static int[][] floorGrid;
	private static int[][] wallGrid;
	private static int[][] objectGrid;
	private static int[][] itemGrid;
	private static int[][] triggerGrid;
	private static int[][] costGrid;
	private static int[][] visitGrid;
	private static int[][] parentGrid;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathDir;
	private static byte[][] levelBytes;
	private static int[] openList;
	private static int[] closedList;
	public static int pathLength;
	private static int pathStartX;
	private static int pathStartY;
	private static int pathEndX;
	private static int pathEndY;
	private static int pathTarget;
	private static int[] pathNodes;
	private static int bufferLength;
	private static int nodeCount;
	private static int nodeIndex;
	private static int bufferStart;
	private static int bufferEnd;
	private static byte[][] levelRows;
	private static final byte[] stateCodes;
	private static int[] paletteColors;
	private static int[] scratch;
	private static int scratchCount;
	private static final byte[] stateFrames;
	private static int frameCount;
	private static boolean frameLocked;
	private static int lastFrame;
	private static final byte[] rowOffsets;
	private static boolean autoAdvance;
	private static int advanceStep;
	private static int repeatCount;
	private static int[] overlayIds;
	private static byte[] actionSequence;

	static {
		int[] keyCodes = { 32768, 32769, 32770, 32771, 32772, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		cursorY3 = new int[] { 1, 1, 1, 1, 1 };
		lastInputTime = System.currentTimeMillis();
		musicEnabled = true;
		fxEnabled = true;
		active = false;
		busy = false;
		loadingFlag = false;
		playing = false;
		currentTrack = -1;
		audioBusy = false;
		labels = new String[] { "audio/midi", "audio/mpeg" };
		currentSong = -1;
		dialogOpen = false;
		running = false;
		holdFrames = -1;
		selectedAction = 0;
		pendingIndex = -1;
		queuedKey = -1;
		repaintPending = false;
		lastMusicTick = 0L;
		bestTime = 0L;
		keysPressed = 0L;
		keysHeldPrev = 0L;
		elapsedMs = 0L;
		frameTimeMs = 0L;
		keysChanged = 0L;
		keyHeld = 0;
		canvasReady = true;
		// Each row lists the key codes accepted for one binding. Row lengths vary, and an empty
		// row accepts no key.
		keyBindings = new int[][] { { 48, 77, 109 }, { 49, 82, 114 }, { 50, 84, 116 }, { 51, 89, 121 }, { 52, 70, 102 }, { 53, 71, 103 },
				{ 54, 72, 104 }, { 55, 86, 118 }, { 56, 66, 98 }, { 57, 78, 110 }, { 35, 74, 106 }, { 42, 85, 117 }, { -6 }, { -7 },
				{ -5 }, { -3 }, { -4 }, { -1 }, { -2 }, new int[0], { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
		firstRun = true;
		lastFrameTime = 0L;
		scanDirection = 1;
		screenWidth = 320;
		screenHeight = 240;
		// Entry i is 1000 * cos(2i degrees), which is the sine of (90 - 2i) degrees. The 46
		// entries run from 0 to 90 degrees; index 30 is 500, for 60 degrees.
		quarterSine = new short[] { 1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
				809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
				207, 173, 139, 104, 69, 34, 0 };
		actorMoving = false;
		hasGoal = false;
		goalReached = false;
		blinkTimer = 0;
		bossAlive = false;
		commandTable = new int[][] { new int[0], { 26, 59, 60, 19, 26 }, { 706, 707, 69, 70, 58, 63, 19, 63 },
				{ 69, 59, 60, 156, 79, 78, 77, 75, 19, 20 }, { 58, 666, 667, 73, 76, 19, 20 }, { 76, 722, 26, 20 },
				new int[0], { 63, 65, 19, 20 }, { 88, 66, 19, 20 }, { 68, 57, 58, 69, 64, 19, 26 }, { 26, 19, 20 }, new int[0],
				new int[0], new int[0], new int[0], { 707, 50, 51, 665, 708, 709, 19, 20 }, new int[0],
				{ 667, 50, 51, 665, 708, 709, 19, 20 }, { 663, 26, 26, 26, 26, 19, 20 }, { 664, 26, 26, 26, 26, 19, 20 },
				{ 665, 26, 26, 26, 26, 19, 20 }, { 668, 26, 26, 26, 26, 19, 20 }, { 666, 40, 19, 20 }, { 73, 158, 19, 20 },
				{ 663, 649, 19, 20 }, { 664, 650, 19, 20 }, { 665, 651, 19, 20 }, new int[0], { 708, 652, 19, 20 },
				{ 709, 653, 19, 20 }, { 26, 26, 20 }, { 64, 66, 19, 20 }, { 64, 66, 19, 20 }, { 58, 113, 113, 20 }, { 26, 26, 20 },
				{ 75, 39, 19, 20 }, { 68, 57, 58, 69, 678, 704, 64, 19, 26 }, { 681, 686, 697, 700, 19, 20 },
				{ 708, 71, 72, 19, 20 }, { 69, 59, 60, 19, 20 } };
		targetLists = new int[][] { new int[0], { 0, 5, 6, 1, 0 }, { 0, 20, 23, 25, 24, 10, 1, 0 },
				{ 0, 5, 6, 11, 62, 61, 60, 42, 1, 2 }, { 0, 110, 112, 111, 113, 1, 2 }, { 0, 0, 0, 2 }, new int[0],
				{ 0, 10, 3, 4 }, { 0, 13, 1, 2 }, { 0, 120, 121, 124, 122, 1, 0 }, { 0, 1, 2 }, { 0, 30, 31, 32, 1, 2 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 },
				{ 0, 50, 51, 52, 53, 54, 1, 2 }, new int[0], { 0, 90, 91, 92, 94, 95, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 },
				{ 0, 100, 101, 102, 103, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 },
				{ 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 },
				{ 0, 0, 0, 2 }, { 0, 0, 2 }, { 0, 129, 1, 2 }, { 0, 13, 1, 2 }, { 0, 0, 0, 2 }, { 0, 1, 2 }, { 0, 0, 3, 4 },
				{ 0, 120, 121, 124, 140, 141, 122, 1, 0 }, { 0, 150, 151, 152, 1, 2 }, { 0, 26, 27, 1, 2 }, { 0, 5, 6, 1, 2 } };
		cursorEvent = -1;
		previousEvent = -1;
		currentEvent = -1;
		sceneHistory = new int[] { -1, -1, -1 };
		paramHistory = new int[] { -1, -1, -1 };
		menuHeight = 680;
		helpTextId = 80;
		titleTextId = 108;
		cancelTextId = 99;
		hudVisible = 717;
		optionTextIds = new int[] { 108, 109, 110, 710 };
		cachedTiles = new int[512][2];
		columnIndices = new int[1];
		ticksPerFrame = 0;
		columnCount = 0;
		lineHeight = 0;
		animationSpeed = 2;
		directionStep = 1;
		step = 0;
		overlayOffsets = new short[] { -1, -1, 1, 2, 3, 4, 5, 6, 7 };
		musicOn = false;
		sfxOn = true;
		showTimer = false;
		menuTextIds = new short[] { 637, 638, 639, 640, 641, 642, 643, 112, 644 };
		queuedMoves = new int[8];
		linkMode = false;
		needsSave = false;
		contentTop = 0;
		contentTop2 = 0;
		scrollMax = 0;
		scrollPos = 0;
		currentOverlay = null;
		menuItemIds = new int[8];
		handlerTable = new int[8][];
		showHud = true;
		hudPad = 0;
		directionOrder = new int[] { 2, 12, 0, 8, 10, 4, 14, 6 };
		// Eight text ids, one for each entry of directionOrder.
		directionTextIds = new short[] { 669, 670, 671, 672, 673, 674, 675, 676 };
		bonusIndex = new int[] { 50, 51, 708, 41 };
		maxTextLinesPerPage = 10;
		// Indices 0-25 are letters, 26-35 the digits 0-9, and 36 is '-'.
		alphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
				'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };
		// Each group holds alphabet indices; {0, 1, 2, 28} is A, B, C and '2'.
		byte[][] letterGroups = { { 26 }, { 27 }, { 0, 1, 2, 28 }, { 3, 4, 5, 29 }, { 6, 7, 8, 30 }, { 9, 10, 11, 31 }, { 12, 13, 14, 32 },
				{ 15, 16, 17, 18, 33 }, { 19, 20, 21, 34 }, { 22, 23, 24, 25, 35 } };
		// Scores descend and times ascend, and both have 11 entries, the same as labels3.
		scoreThresholds = new short[] { 5000, 4200, 2600, 1200, 900, 700, 300, 140, 100, 50, 0 };
		timeThresholds = new int[] { 600000, 650000, 655000, 660000, 670000, 680000, 695000, 700000, 710000, 720000, 730000 };
		byte[] extraIds = { 9, 10, 11, 12 };
		labels3 = new String[11];
		choiceNamesA = new short[] { 687, 688, 689, 690, 691, 692, 693, 694, 696, 695 };
		choiceNamesB = new short[] { 680, 698, 699 };
		choiceNamesC = new short[] { 680, 701, 702, 703, 62 };
		difficulty = 0;
		coins = 0;
		currentLevel = 1;
		currentScore = 0;
		levelStep = 1;
		bestDifficulty = 0;
		saveBuffer = new byte[7];
		actionTypes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		actionOrder = new byte[] { 1, 6, 0, 4, 5, 2, 7, 3 };
		shuffledActions = new byte[] { 2, 0, 5, 7, 3, 4, 1, 6 };
		pathCapacity = 256;
		pathFound = false;
		gridDirty = true;
		cameraX = 0;
		cameraY = 0;
		cameraOffset = 0;
		actorGrid = null;
		actorOrder = null;
		selectedActor = -1;
		actorCount = 0;
		actorIds = null;
		gridWidth = 0;
		gridHeight = 0;
		floorGrid = null;
		wallGrid = null;
		objectGrid = null;
		itemGrid = null;
		triggerGrid = null;
		costGrid = null;
		visitGrid = null;
		parentGrid = null;
		pathX = null;
		pathY = null;
		pathDir = null;
		levelBytes = null;
		openList = null;
		closedList = null;
		pathLength = 0;
		pathStartX = 0;
		pathStartY = 0;
		pathEndX = 0;
		pathEndY = 0;
		pathTarget = -1;
		pathNodes = new int[800];
		bufferLength = 1024;
		nodeCount = 0;
		nodeIndex = 0;
		bufferStart = 0;
		bufferEnd = 0;
		levelRows = null;
		stateCodes = new byte[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		byte[] followingCodes = { (byte) (stateCodes[stateCodes.length - 1] + 1), (byte) (stateCodes[stateCodes.length - 1] + 2),
				(byte) (stateCodes[stateCodes.length - 1] + 3), (byte) (stateCodes[stateCodes.length - 1] + 4), (byte) (stateCodes[stateCodes.length - 1] + 5),
				(byte) (stateCodes[stateCodes.length - 1] + 6), (byte) (stateCodes[stateCodes.length - 1] + 7), (byte) (stateCodes[stateCodes.length - 1] + 8) };
		paletteColors = new int[] { 4456448, 4456448, 4456448, 1, 12303291, 12303291, 12303291, 1, 0, 0, 0, 1, 17459, 6684706,
				2105376, 1, 61132, 15597585, 5460819, 1, 11206655, 16742229, 6710886, 1, 8978414, 16724770, 5592405, 1,
				61132, 15597585, 5460819, 3, 43656, 10027042, 3289650, 1, 3351057, 3351057, 3351057, 1, 4456448,
				4456448, 4456448, 1 };
		scratch = new int[210];
		scratchCount = 0;
		stateFrames = new byte[] { 0, 0, 2, 4, 5, 6, 4, 5, 6 };
		frameCount = 7;
		frameLocked = false;
		lastFrame = -1;
		rowOffsets = new byte[] { 0, 3, 6, 9 };
		autoAdvance = true;
		advanceStep = 1;
		repeatCount = 3;
		overlayIds = null;
		actionSequence = new byte[] { 2, 5, 0, 1, 3, 4, 6, 7 };
	}

	private static void setArchive(String archive, int[] offsets) {
		statusText = archive;
		archiveOffsets = offsets;
		// -1 matches no archive, so the next readEntry opens a file under the new prefix and reads
		// its header again.
		currentArchive = -1;
	}

	private static void closeArchive() {
		directionTable = null;
		bankIds = null;
		// If no stream is open, close throws and the exception is swallowed, so calling this twice
		// does no harm.
		try {
			dataStream.close();
		} catch (Exception ex) {
		}
		dataStream = null;
		System.gc();
		// The offset tables are gone, so the next read must reload the header; -1 makes sure it
		// does.
		currentArchive = -1;
	}

	// Reads one entry of the packed archives; each archive file starts with a table of entry sizes.
	private static byte[] readEntry(int index) {
		try {
			int entry = -1;
			// archiveOffsets must ascend, and its last element is an exclusive upper bound. An
			// index outside every range leaves entry at -1, the array lookups throw, and the catch
			// returns null.
			for (int j = 0; j < archiveOffsets.length - 1; j++) {
				if (index >= archiveOffsets[j] && index < archiveOffsets[j + 1]) {
					entry = j;
					break;
				}
			}
			// The header is reread only when the wanted entry lies in a different archive file;
			// reads within one file reuse the tables.
			if (currentArchive != entry) {
				currentArchive = entry;
				// Entry count of the archive. Its header holds one 4-byte size per entry, so data
				// starts at 4 * count; with sizes 10 and 20 the offsets become 8 and 18.
				directionTable = new int[lastTick = archiveOffsets[entry + 1] - archiveOffsets[entry]];
				bankIds = new int[lastTick];
				// The file name is the prefix followed by the archive number, e.g. prefix + "3"
				// for the fourth range.
				archiveName = new StringBuffer().append(statusText).append(currentArchive).toString();
				if (dataStream != null) {
					dataStream.close();
					dataStream = null;
				}
				dataStream = openResource(archiveName);
				// The header ints were just read, so the stream now sits at byte 4 * count and the
				// cursor must match it before any skip is worked out.
				cursor = 4 * lastTick;
				directionTable[0] = cursor;
				for (int j = 0; j < lastTick; j++) {
					bankIds[j] = readInt(dataStream);
				}
				// Prefix sums turn sizes into absolute file offsets; entry 0 starts right after
				// the header.
				for (int j = 1; j < lastTick; j++) {
					directionTable[j] = directionTable[j - 1] + bankIds[j - 1];
				}
			}
			int offset = index - archiveOffsets[currentArchive];
			// The stream only moves forward, so reading entries in ascending order costs just
			// skips. Going back means reopening the file and skipping from its start.
			if (directionTable[offset] > cursor) {
				dataStream.skip(directionTable[offset] - cursor);
			} else if (directionTable[offset] < cursor) {
				dataStream.close();
				(dataStream = openResource(archiveName)).skip(directionTable[offset]);
			}
			int size;
			byte[] bytes = new byte[size = bankIds[offset]];
			dataStream.read(bytes, 0, size);
			// The cursor always holds the stream position from the file start; every skip above
			// depends on it being kept exact.
			cursor = directionTable[offset] + size;
			return bytes;
		} catch (Exception ex) {
			return null;
		}
	}

	private static byte readByte2(byte[] bytes, int pos) {
		return bytes[pos];
	}

	static short readUnsignedByte(byte[] bytes, int pos) {
		return (short) (bytes[pos] & 0xFF);
	}

	static short readUnsignedShort(byte[] bytes, int pos) {
		// Little-endian. The short cast makes values of 0x8000 and above negative: bytes FF FF
		// give -1.
		return (short) ((bytes[pos] & 0xFF) + ((bytes[pos + 1] & 0xFF) << 8));
	}

	private static int readBigEndianShort(byte[] bytes, int pos) {
		// The mask applies to the whole sum because + binds tighter than &. Big-endian: bytes 12
		// 34 give 0x1234.
		return (bytes[pos + 1] & 0xFF) + ((bytes[pos] & 0xFF) << 8) & 0xFFFF;
	}

	private static int readLittleEndianShort(byte[] bytes, int pos) {
		// Little-endian, result 0..65535 with no sign: bytes 34 12 give 0x1234.
		return (bytes[pos] & 0xFF) + ((bytes[pos + 1] & 0xFF) << 8);
	}

	private static int readInt(InputStream stream) {
		try {
			// Little-endian 32-bit: bytes 01 00 00 00 give 1. An IOException yields 0.
			return (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 24);
		} catch (IOException ex) {
			return 0;
		}
	}

	private static void resetMapData() {
		// Old map data is dropped before the new arrays are built, so both sets never sit in
		// memory at the same time.
		freeMapData();
		// Two slots in each array.
		mapTiles = new byte[2][5][];
		tileAttributes = new short[2][1][];
		tileFlags = new byte[2][2][];
		collisionMap = new int[2][6];
		savedLinks = new short[2][];
		spriteSheets = new Layer[2];
		// -1 matches no map number, so the next load cannot reuse the arrays just cleared.
		currentMap = -1;
	}
}
