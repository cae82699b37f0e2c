import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one set of state, and a second GameCanvas would
 * read and overwrite the same values as the first. As a Runnable, its run method can serve as a
 * thread body. Any field used both there and in Canvas event callbacks is then reached from more
 * than one thread, and these declarations do no locking.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * The offsets ascend from 0, with gaps of 3 and 2 between neighbours. Like the other tables
    * here it is static but not final, so any code in the class can reassign or edit it.
    */
   private static int[] CHOICE_OFFSETS = { 0, 3, 5 };

   /**
    * It holds ten ascending values from 0 to 24. Not every number in that range appears, so
    * position and value part ways after the fifth entry; position 5 holds 9.
    */
   private static int[] MENU_ORDER = { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24 };

   /**
    * It holds nine ascending values from 0 to 24. Position and value already differ at position 1,
    * which holds 2.
    */
   private static int[] objectTypes = { 0, 2, 4, 6, 11, 13, 17, 19, 24 };

   /**
    * Each entry equals its own index, from 0 through 16, so a lookup returns the index unchanged.
    * The array is not final, so this holds only while no code writes into it.
    */
   private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

   private static int[] pairIndices = { 0, 8 };

   private static String statusText;

   private static String archiveName;

   private static int[] archiveOffsets;

   private static int currentArchive;

   private static int lastTick;

   private static int[] directionTable;

   private static int[] bankIds;

   /**
    * A stream kept in a static field stays reachable, and its underlying resource stays open,
    * until some code closes it. Replacing the reference does not close the previous stream.
    */
   private static DataInputStream dataStream;

   private static int cursor;

   private static char[] textChars;

   /**
    * A byte holds -128 to 127. Reading it as 0 to 255 needs a mask with 0xFF, otherwise values
    * above 127 come back negative.
    */
   private static byte flags2;

   /**
    * This field has the same signed byte range, so it needs the same 0xFF mask when read as
    * unsigned.
    */
   private static byte pendingByte;

   private static int lineHeight2;

   private static int cursorX;

   private static int cursorX2;

   private static int maxWidth;

   private static int cursorIndex2;

   private static int bufferWidth;

   private static int bufferHeight;

   private static int bufferDepth;

   private static byte[] buffer;

   private static byte[] dataBuffer1;

   private static byte[] buffer2;

   private static byte[] glyphOriginX;

   private static byte[] frameData2;

   private static short[] glyphLinks;

   private static short[] glyphBuffer;

   private static byte[] packData;

   private static byte[] partDy;

   private static Layer textRenderer;

   private static int baseLine;

   private static int pendingTime;

   /**
    * It starts at -1 rather than the default 0, so before any assignment it cannot be mistaken for
    * index 0. Code comparing against it must handle -1 as its own case, because using it directly
    * as an array index throws.
    */
   private static int currentMap = -1;

   /**
    * Each level of a multi-dimensional array is allocated separately, so rows may differ in length
    * or be null. This declaration fixes no size.
    */
   private static byte[][][] mapTiles;

   /**
    * The same applies here: every level is allocated on its own, and any row may be null or of any
    * length.
    */
   private static short[][][] frameData;

   /**
    * The same applies here: every level is allocated on its own, and any row may be null or of any
    * length.
    */
   private static byte[][][] mapLayers;

   private static int[][] collisionMap;

   private static short[][] savedLinks;

   private static Layer[] spriteSheets;

   private static long elapsedMillis;

   private static int gameSpeed;

   private static boolean useStringLines;

   private static String currentText;

   /**
    * A short holds -32768 to 32767, so an int cast into it keeps only the low 16 bits.
    */
   private static short lastKeyCode;

   /**
    * This field has the same short range, and a cast from a larger int keeps only the low 16 bits.
    */
   private static short charDelay;

   private static boolean typing;

   private static short[][] cachedRuns;

   private static short[][] cachedRunsByChar;

   private static short[] cachedKeys;

   private static short[][] cachedLineRuns;

   /**
    * The explicit 0 matches the default a static int already gets.
    */
   private static int cacheCount = 0;

   private static short[][] tileMap;

   /**
    * This field has the same signed byte range, so it needs the same 0xFF mask when used as an
    * unsigned index.
    */
   private static byte currentPack;

   /**
    * The array has a fixed length of 21, so valid indexes run from 0 to 20. A larger index throws
    * ArrayIndexOutOfBoundsException.
    */
   private static short[] glyphWidths = new short[21];

   /**
    * Only the outer array of five is allocated. Each row stays null until assigned, so a read must
    * check for null first.
    */
   private static short[][] lineCache = new short[5][];

   private static byte lruCursor;

   private static int lineSpacing;

   private static short[][] stringTable;

   private static int[] comboCounts;

   private static int[] entryIds;

   private static boolean packLoaded;

   /**
    * Both initializers repeat the defaults for their types.
    */
   private static boolean paused = false;

   private static byte screenState = 0;

   private static int[] cursorY3;

   private static long lastInputTime;

   private static boolean fullMode;

   private static boolean halfMode;

   private static boolean paused2;

   private static boolean paused3;

   private static boolean busy;

   private static boolean loadingFlag;

   private static int currentTrack;

   private static Player musicPlayer;

   /**
    * This stream follows the same rule: it must be closed explicitly before the reference is
    * replaced or dropped.
    */
   private static InputStream resourceStream;

   private static int playerType;

   private static boolean busy2;

   private static int boardHeight;

   private static String[] labels;

   private static int holdFrames;

   private static int pendingVolume;

   private static Sequencer sequencer;

   private static boolean dialogOpen;

   private static boolean active;

   private static boolean audioRunning;

   private static int cameraX;

   private static int cameraY;

   private static int keyHeld;

   private static int keyReleased;

   private static boolean dirty2;

   private static int hitPoints;

   private static long frameTimeMs;

   private static long keysPressed;

   private static long keysHeldPrev;

   private static int comboCount;

   /**
    * Each element is a 64-bit long, so values beyond the int range fit without overflow.
    */
   private static long[] highScores;

   private static long elapsedMs;

   private static long bestTime;

   private static long lastUpdateTime;

   private static long lastKeyTime;

   private static int boxHeight;

   private static int boxWidth;

   private static int inputModulus;

   private static boolean canvasReady;

   /**
    * This is a blank static final, so the compiler requires exactly one assignment during class
    * initialization. After that the reference cannot change, but the inner arrays can still be
    * modified in place.
    */
   private static final int[][] keyBindings;

   private static int cheatFlags;

   /**
    * Because this field is static, a reference stored here keeps that canvas reachable for as long
    * as the class is loaded.
    */
   private static GameCanvas instance;

   /**
    * Because this field is static, the stored reference lasts for the life of the loaded class.
    */
   private static Display display;

   private static boolean finished;

   private static long frameStart;

   private static long lastFrame;

   private static int flags;

   /**
    * This generator is public and static, so any class can read or replace it, and all users share
    * one sequence.
    */
   public static Random random;

   /**
    * This field is public and writable from any class, unlike screenHeight, which is private.
    */
   public static int screenWidth;

   private static int screenHeight;

   public static short configValue;

   /**
    * This is a blank static final and gets its single assignment during class initialization. The
    * reference is fixed, but the entries are not.
    */
   private static final short[] quarterSine;

   private static Tekken2D game;

   private static Sprite currentScreen2;

   private static Overlay activeMenu;

   private static int animTick;

   private static int boxRight;

   private static int boxTop;

   private static boolean hasBgm;

   private static boolean hasSfx;

   private static boolean vibrate;

   private static boolean hasPlayer;

   private static boolean cheatsEnabled;

   private static boolean hasGoal;

   private static int boxBottom;

   private static Sprite activeDialog;

   private static Sprite cursorSprite;

   private static int blinkTimer;

   private static boolean bossAlive;

   private static int[][] commandTable;

   private static int[][] enemyMoves;

   private static int pendingAction;

   private static int[] columnWidths;

   private static int currentMenu;

   private static int cursorIndex;

   private static int[] paramHistory;

   private static int[] sceneHistory;

   private static int visibleItemCount;

   private static int firstSelectable;

   private static int pageSize;

   private static int firstVisible;

   private static int menuHeight;

   private static int helpTextId;

   private static int moveTicks;

   private static int cancelTextId;

   private static int hudVisible;

   private static int[] optionTextIds;

   private static int frameDelay;

   private static int hintTimer;

   private static int fadeLevel;

   private static int entryCount;

   private static int cameraLocked;

   private static int lineIndex;

   private static int[][] cachedTiles;

   private static int[] columnIndices;

   private static int lineHeight;

   private static int cameraX2;

   private static int cameraZ;

   private static int difficulty;

   private static int columnIndex;

   private static int coins;

   private static Sprite backgroundSprite2;

   private static Sprite backdrop;

   private static Sprite titleSprite;

   private static short[] overlayOffsets;

   private static Sprite boardSprite;

   private static Sprite heroSprite;

   private static Sprite bossSprite;

   private static Sprite mapSprite;

   private static Sprite overlayPanel;

   private static Sprite arrowImages;

   private static Sprite frameImage;

   private static int cooldownD;

   private static int cooldownE;

   private static int contentTop;

   private static int contentBottom;

   private static int listTop;

   private static int comboBonus;

   private static boolean scrolledToEnd;

   private static int menuY;

   private static int menuBaseY;

   private static int headerHeight;

   private static int contentGap;

   private static int enemyFrame;

   private static int bottomMargin;

   private static boolean compactLayout;

   private static boolean hasSavedScores;

   private static boolean dirty;

   private static int footerY;

   private static int footerGap;

   private static short[][] labelTable;

   private static boolean isInitialStage;

   private static short[] itemTextIds;

   private static int pauseTimer;

   private static int enemyTickX;

   private static int gridOffsetX;

   private static int gridStepX;

   private static int gridOffsetY;

   private static int leftEdge;

   private static int topEdge;

   private static int gridEndX;

   private static int bottomOffset;

   private static int gridStepY;

   private static int gridTempY;

   private static int rightPanelX;

   private static int rightPanelY;

   private static int shiftX;

   private static int shiftXStep;

   private static int hitboxWidth;

   private static int hitboxHeight;

   private static int shiftYStep;

   private static int shiftYRemainder;

   private static int centerX;

   private static int centerY;

   private static int leftBound;

   private static int leftPanelY;

   private static int rightPanelEndX;

   private static int rightPanelEndY;

   private static int[] cellX;

   private static int[] cellY;

   private static int[] cellOffsetX;

   private static int[] cellStepX;

   private static int cellWidth;

   private static int cellHeight;

   private static int cellGapX;

   private static int cellGapY;

   private static int animSteps;

   private static int animStep;

   private static int panelWidth;

   private static int panelHeight;

   private static int mapHeight;

   private static int playerFrameX;

   private static int sideMargin;

   private static int flagA;

   private static int flagB;

   private static int flagC;

   private static int currentFrame;

   private static int flagD;

   private static int gridTop;

   private static int gridLeft;

   private static int gapHeight;

   private static int bottomEdge;

   private static boolean isNarrow;

   private static int[] itemCounts;

   private static int optionCount;

   private static boolean inShop;

   private static boolean inBattle;

   private static int gridSize;

   private static int battleTurn;

   private static int redValue;

   private static int greenValue;

   private static int blueValue;

   private static int battleRound;

   private static int battleDamage;

   private static int battleXp;

   private static Sprite pageGraphic;

   private static Overlay currentScreen;

   private static int[] pageSizes;

   private static int[][] frameTable;

   private static int colsPerRow;

   private static int popupTextCode;

   private static boolean compactLayout2;

   private static int contentTop2;

   private static int[] pageFlags;

   private static short[] rankTextIds;

   private static int boxHeight2;

   private static int boxWidth2;

   private static int cursorY;

   private static int infoWidth;

   private static int optionColumn;

   private static int contentPadding;

   private static int[] menuItemIds;

   private static int listLeft;

   private static int listTopY;

   private static int listWidth;

   private static int listHeight;

   private static int marginX;

   private static int labelInset;

   private static int labelX;

   private static int scoreX;

   private static int rowCursor;

   private static int visibleRows;

   private static int rowCount;

   private static byte[] nameLetterIndex;

   private static int[][] nameKeys;

   private static String[][] labels2;

   private static int pendingActions;

   private static int cursorPos;

   private static int frameCounter;

   private static String enteredName;

   private static int animFrames;

   private static char[] alphabet;

   private static int bestScore;

   private static int cursorY2;

   private static int cursorLimit;

   private static short[] priceTable;

   private static int[] defaultTimes;

   private static String[] labels3;

   /**
    * The three choice-name tables are blank static finals, each assigned once during class
    * initialization, and their entries remain mutable.
    */
   private static final short[] choiceNamesA;

   private static final short[] choiceNamesB;

   private static final short[] choiceNamesC;

   private static int boxX;

   private static int boxY;

   private static int innerX;

   private static int boxHeight3;

   private static int boxWidth3;

   private static int iconWidth;

   private static int detailWidth;

   private static int frameTop;

   private static int arrowSize;

   private static boolean abortRequested;

   private static int scaleNumerator;

   private static int scaleDenominator;

   private static int actorCount;

   private static Actor[] actors;

   /**
    * This field is public, so the array and any of its elements can be replaced from outside the
    * class.
    */
   public static Sprite[] bars;

   /**
    * This field is public, so any class can replace the array or its rows. Its nested levels are
    * allocated independently and may differ in length.
    */
   public static short[][][] sheetA;

   /**
    * This field is public, so any class can replace the array or its rows. Its nested levels are
    * allocated independently and may differ in length.
    */
   public static short[][][] sheetB;

   /**
    * This field is public and writable from anywhere, and each inner array may have its own length
    * or be null.
    */
   public static short[][] frameTables;

   /**
    * This field is public and writable from anywhere, and each inner array may have its own length
    * or be null.
    */
   public static byte[][] sheetD;

   private static short[][] hitBoxes2;

   public static Sprite backgroundSprite;

   public static Sprite shadowSprite;

   private static Overlay fighterLayer;

   private static Sprite logoSprite;

   private static Sprite bulletSprite;

   private static Sprite itemSprite;

   private static Sprite barSprite;

   private static Sprite digitFont;

   private static Sprite enemySprite;

   private static Sprite bossShotSprite;

   public static int healthBonus;

   public static int musicVolume;

   private static int enemyColor;

   private static int bonusTarget;

   private static int bonusFlag;

   private static int inputHold;

   private static int inputLatch;

   private static int inputRepeat;

   public static int difficulty2;

   public static int gameMode;

   private static int idleTicks;

   public static int pauseLevel;

   private static int shotLimit;

   private static int currentOption;

   private static int leftSlot;

   private static byte[] saveBuffer;

   public static int frameDelta2;

   private static int comboLevel;

   private static int easyScore;

   private static int dodgeTime;

   private static int scoreMode4;

   private static int normalScore;

   private static byte[] packBytes;

   /**
    * Without the private modifier this table is visible to every class in the same package. As a
    * blank static final it must be assigned exactly once during class initialization. Final fixes
    * only the reference, so its bytes stay writable.
    */
   static final byte[] codeTable;

   private static byte[] stateBytes;

   private static int frameDelta;

   public static int elapsedFrames;

   private static int elapsedShift;

   private static int[] pathData;

   public static int comboCount3;

   private static int countdown;

   private static boolean fireHeld;

   private static boolean resetPending;

   /**
    * This field is public, so any class can swap the referenced Actor.
    */
   public static Actor cursorItem;

   /**
    * This field is public, so any class can swap the referenced Actor.
    */
   public static Actor enemyFighter;

   private static int comboCount2;

   private static int comboTimer;

   private static int lineGap;

   public static int phase;

   private static int phaseTimer;

   /**
    * Each element is a 64-bit long.
    */
   private static long[] flagBits;

   private static int historyLength;

   private static int histPlayer;

   private static int histFace;

   private static int histY;

   private static int histState;

   private static short savedP1Pos;

   private static short savedP1Vel;

   private static short savedP1Anim;

   private static short savedP2Pos;

   private static short savedP2Vel;

   private static short savedP2Anim;

   private static int p1Push;

   private static int p1PushAcc;

   private static int p2Push;

   private static int p2PushAcc;

   private static int bufferSize;

   public static boolean musicEnabled;

   private static boolean shotPending;

   private static int bonusCounter;

   private static int bestRound;

   private static boolean gameOver;

   private static int comboStep;

   private static boolean keyLocked;

   private static boolean gcRequested;

   public static int scoreMultiplier;

   public static int comboCount4;

   public static int deathCount;

   private static Actor[][] actorGrid;

   private static int[] slotIds;

   private static int targetObject;

   private static int moveSteps;

   private static int[] boxData;

   private static int dataOffset;

   private static int pathCursor;

   private static int[][] collisionGrid;

   private static int[][] atkGrid;

   private static int[][] attackTable;

   private static int[][] hitTable;

   private static int[][] guardTable;

   private static int[][] costGrid;

   private static int[][] baseX;

   private static int[][] baseY;

   private static int[] stateTable;

   private static int[] heightTable;

   private static int[] anchorX;

   private static byte[][] animData;

   private static int[] anchorY;

   private static int[] calcBuffer;

   public static int boundMaxY;

   private static int boundMinY;

   private static int boundMinX;

   private static int boundMaxX;

   private static int fadeDirection;

   private static int fadeLevel2;

   private static int[] colorTable;

   public static int cameraY3;

   public static int cameraX3;

   private static int cameraY2;

   private static int targetBottom;

   private static int boxWidth4;

   private static int boxHeight4;

   private static int velX;

   private static int velY;

   private static int targetVelX;

   private static int targetVelY;

   private static int bufferLength;

   private static int bounceCount;

   private static int cameraTick;

   private static int bounceX;

   private static int clipH;

   private static byte[][] levelBytes;

   private static int trackMode;

   private static int introX;

   private static int introY;

   private static int trackLength;

   private static int introSpeed;

   private static int trackOffsetY;

   private static int trackMinX;

   private static int trackMaxX;

   /**
    * This is a blank static final, assigned once during class initialization, and its contents can
    * still be written.
    */
   private static final byte[] stateCodes;

   private static int[] queuedMoves;

   private static int[][] hitMarkers;

   private static int playerHits;

   private static int opponentHits;

   private static int playerHitTimer;

   private static int opponentHitTimer;

   private static boolean blinkPhase;

   private static Overlay bonusStage;

   private static int meterPosLeft;

   private static int meterPosRight;

   private static boolean effectActive;

   private static int effectTimer;

   private static int[][] bonusTable;

   private static int[] bonusIndex;

   private static Overlay[] overlays;

   private static int activeColor;

   /**
    * This is a blank static final, assigned once during class initialization, and its contents can
    * still be written.
    */
   private static final byte[] moveCodes;

   private static Overlay backLayer;

   private static int maxFrames;

   private static int phaseTicks;

   private static int minBarWidth;

   private static int groundY;

   private static int textY;

   private static boolean flipFlag;

   private static int lastDirection;

   private static int barWidth;

   private static int languageIndex;

   private static int panelTop;

   private static short fullBarWidth;

   private static String[] labelsA;

   private static String[] labelsB;

   private static String[] labelsC;

   /**
    * This field is public, so any class can swap the referenced Actor.
    */
   public static Actor playerRef;

   private static Actor[] effects;

   public static int battleMode;

   /**
    * This is a blank static final, assigned once during class initialization, and its contents can
    * still be written.
    */
   private static final byte[] directionSteps;

   private static int[] scoreTable;

   private static boolean animating;

   private static int levelIndex;

   public static int mode;

   private static byte[][] levelData;

   private static int levelCount;

   private static int animationSpeed;

   private static int startKeys;

   private static int dataOffset2;

   private static int activeFighters;

   private static byte[] currentLevel;

   private static int transitionTime;

   private static int letterboxHeight;

   private static boolean attackQueued;

   private static boolean defeatFlag;

   private static int countdown2;

   private static int animationStep;

   private static int[] hitBoxes;

   private static int bonusTimer;

   private static boolean rageMode;

   private static boolean hintReady;

   private static int rageTimer;

   private static boolean fadingOut;

   private static boolean hasNetwork;

   private static int stageIndex;

   private static int idleTimer;

   private static int menuStep;

   private static Actor activeFighter;

   private static int gold;

   private static byte[][] board;

   private static int awardedMask;

   private static String[] messageLines;

   private static int messageCount;

   private static int messageState;

   private static int messageTimer;

   private static boolean blinkPhase2;

   private static byte[] cellOrder;

	static {
		int[] keyCodes = { 32768, 32769, 32770, 32771, 32772, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		cursorY3 = new int[] { 1, 1, 1, 1, 1 };
		lastInputTime = System.currentTimeMillis();
		fullMode = true;
		halfMode = true;
		paused2 = false;
		paused3 = false;
		busy = false;
		loadingFlag = false;
		currentTrack = -1;
		busy2 = false;
		labels = new String[] { "audio/midi", "audio/mpeg" };
		holdFrames = -1;
		dialogOpen = false;
		active = false;
		cameraX = -1;
		cameraY = 0;
		keyHeld = -1;
		keyReleased = -1;
		dirty2 = false;
		frameTimeMs = 0L;
		keysPressed = 0L;
		keysHeldPrev = 0L;
		elapsedMs = 0L;
		bestTime = 0L;
		lastUpdateTime = 0L;
		lastKeyTime = 0L;
		boxHeight = 0;
		canvasReady = true;
		// Each row lists the key codes accepted for one binding. Row lengths vary, and an empty
		// row accepts no key.
		keyBindings = new int[][] { { 48, 77, 109 }, { 49, 82, 114 }, { 50, 84, 116 }, { 51, 89, 121 }, { 52, 70, 102 }, { 53, 71, 103 },
				{ 54, 72, 104 }, { 55, 86, 118 }, { 56, 66, 98 }, { 57, 78, 110 }, { 35, 74, 106 }, { 42, 85, 117 }, { -6 }, { -7 },
				{ -5 }, { -3 }, { -4 }, { -1 }, { -2 }, new int[0], { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
		finished = true;
		frameStart = 0L;
		flags = 1;
		screenWidth = 320;
		screenHeight = 240;
		// Entry i is 1000 * cos(2i degrees), which is the sine of (90 - 2i) degrees. The 46
		// entries run from 0 to 90 degrees; index 30 is 500, for 60 degrees.
		quarterSine = new short[] { 1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
				809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
				207, 173, 139, 104, 69, 34, 0 };
		hasBgm = false;
		hasSfx = false;
		vibrate = false;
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
		enemyMoves = new int[][] { new int[0], { 0, 5, 6, 1, 0 }, { 0, 20, 23, 25, 24, 10, 1, 0 },
				{ 0, 5, 6, 11, 62, 61, 60, 42, 1, 2 }, { 0, 110, 112, 111, 113, 1, 2 }, { 0, 0, 0, 2 }, new int[0],
				{ 0, 10, 3, 4 }, { 0, 13, 1, 2 }, { 0, 120, 121, 124, 122, 1, 0 }, { 0, 1, 2 }, { 0, 30, 31, 32, 1, 2 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 },
				{ 0, 50, 51, 52, 53, 54, 1, 2 }, new int[0], { 0, 90, 91, 92, 94, 95, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 },
				{ 0, 100, 101, 102, 103, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 },
				{ 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 },
				{ 0, 0, 0, 2 }, { 0, 0, 2 }, { 0, 129, 1, 2 }, { 0, 13, 1, 2 }, { 0, 0, 0, 2 }, { 0, 1, 2 }, { 0, 0, 3, 4 },
				{ 0, 120, 121, 124, 140, 141, 122, 1, 0 }, { 0, 150, 151, 152, 1, 2 }, { 0, 26, 27, 1, 2 }, { 0, 5, 6, 1, 2 } };
		pendingAction = -1;
		currentMenu = -1;
		cursorIndex = -1;
		paramHistory = new int[] { -1, -1, -1 };
		sceneHistory = new int[] { -1, -1, -1 };
		menuHeight = 680;
		helpTextId = 80;
		moveTicks = 108;
		cancelTextId = 99;
		hudVisible = 717;
		optionTextIds = new int[] { 108, 109, 110, 710 };
		cachedTiles = new int[512][2];
		columnIndices = new int[1];
		lineHeight = 0;
		cameraX2 = 0;
		cameraZ = 0;
		difficulty = 2;
		columnIndex = 1;
		coins = 0;
		overlayOffsets = new short[] { -1, -1, 1, 2, 3, 4, 5, 6, 7 };
		scrolledToEnd = false;
		compactLayout = true;
		hasSavedScores = false;
		itemTextIds = new short[] { 637, 638, 639, 640, 641, 642, 643, 112, 644 };
		itemCounts = new int[8];
		inShop = false;
		inBattle = false;
		gridSize = 0;
		battleTurn = 0;
		redValue = 0;
		greenValue = 0;
		currentScreen = null;
		pageSizes = new int[8];
		frameTable = new int[8][];
		compactLayout2 = true;
		contentTop2 = 0;
		pageFlags = new int[] { 2, 12, 0, 8, 10, 4, 14, 6 };
		// Eight text ids, one for each entry of directionOrder.
		rankTextIds = new short[] { 669, 670, 671, 672, 673, 674, 675, 676 };
		menuItemIds = new int[] { 50, 51, 708, 41 };
		labelInset = 10;
		// Indices 0-25 are letters, 26-35 the digits 0-9, and 36 is '-'.
		alphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
				'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };
		// Each group holds alphabet indices; {0, 1, 2, 28} is A, B, C and '2'.
		byte[][] letterGroups = { { 26 }, { 27 }, { 0, 1, 2, 28 }, { 3, 4, 5, 29 }, { 6, 7, 8, 30 }, { 9, 10, 11, 31 }, { 12, 13, 14, 32 },
				{ 15, 16, 17, 18, 33 }, { 19, 20, 21, 34 }, { 22, 23, 24, 25, 35 } };
		// Scores descend and times ascend, and both have 11 entries, the same as labels3.
		priceTable = new short[] { 5000, 4200, 2600, 1200, 900, 700, 300, 140, 100, 50, 0 };
		defaultTimes = new int[] { 600000, 650000, 655000, 660000, 670000, 680000, 695000, 700000, 710000, 720000, 730000 };
		byte[] extraIds = { 9, 10, 11, 12 };
		labels3 = new String[11];
		choiceNamesA = new short[] { 687, 688, 689, 690, 691, 692, 693, 694, 696, 695 };
		choiceNamesB = new short[] { 680, 698, 699 };
		choiceNamesC = new short[] { 680, 701, 702, 703, 62 };
		boxX = 0;
		boxY = 0;
		healthBonus = 1;
		musicVolume = 0;
		bonusTarget = 1;
		bonusFlag = 0;
		saveBuffer = new byte[7];
		packBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		codeTable = new byte[] { 1, 6, 0, 4, 5, 2, 7, 3 };
		stateBytes = new byte[] { 2, 0, 5, 7, 3, 4, 1, 6 };
		bufferSize = 256;
		gameOver = false;
		keyLocked = true;
		scoreMultiplier = 0;
		comboCount4 = 0;
		deathCount = 0;
		actorGrid = null;
		slotIds = null;
		targetObject = -1;
		moveSteps = 0;
		boxData = null;
		dataOffset = 0;
		pathCursor = 0;
		collisionGrid = null;
		atkGrid = null;
		attackTable = null;
		hitTable = null;
		guardTable = null;
		costGrid = null;
		baseX = null;
		baseY = null;
		stateTable = null;
		heightTable = null;
		anchorX = null;
		animData = null;
		anchorY = null;
		calcBuffer = null;
		boundMaxY = 0;
		boundMinY = 0;
		boundMinX = 0;
		boundMaxX = 0;
		fadeDirection = 0;
		fadeLevel2 = -1;
		colorTable = new int[800];
		bufferLength = 1024;
		bounceCount = 0;
		cameraTick = 0;
		bounceX = 0;
		clipH = 0;
		levelBytes = null;
		stateCodes = new byte[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		byte[] followingCodes = { (byte) (stateCodes[stateCodes.length - 1] + 1), (byte) (stateCodes[stateCodes.length - 1] + 2),
				(byte) (stateCodes[stateCodes.length - 1] + 3), (byte) (stateCodes[stateCodes.length - 1] + 4), (byte) (stateCodes[stateCodes.length - 1] + 5),
				(byte) (stateCodes[stateCodes.length - 1] + 6), (byte) (stateCodes[stateCodes.length - 1] + 7), (byte) (stateCodes[stateCodes.length - 1] + 8) };
		queuedMoves = new int[] { 4456448, 4456448, 4456448, 1, 12303291, 12303291, 12303291, 1, 0, 0, 0, 1, 17459, 6684706,
				2105376, 1, 61132, 15597585, 5460819, 1, 11206655, 16742229, 6710886, 1, 8978414, 16724770, 5592405, 1,
				61132, 15597585, 5460819, 3, 43656, 10027042, 3289650, 1, 3351057, 3351057, 3351057, 1, 4456448,
				4456448, 4456448, 1 };
		bonusIndex = new int[210];
		activeColor = 0;
		moveCodes = new byte[] { 0, 0, 2, 4, 5, 6, 4, 5, 6 };
		maxFrames = 7;
		flipFlag = false;
		lastDirection = -1;
		directionSteps = new byte[] { 0, 3, 6, 9 };
		animating = true;
		animationSpeed = 1;
		animationStep = 3;
		hitBoxes = null;
		cellOrder = new byte[] { 2, 5, 0, 1, 3, 4, 6, 7 };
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
				dataStream.skipBytes(directionTable[offset] - cursor);
			} else if (directionTable[offset] < cursor) {
				dataStream.close();
				(dataStream = openResource(archiveName)).skipBytes(directionTable[offset]);
			}
			int size = bankIds[offset];
			byte[] bytes = new byte[size];
			dataStream.readFully(bytes, 0, size);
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
		frameData = new short[2][1][];
		mapLayers = new byte[2][2][];
		collisionMap = new int[2][6];
		savedLinks = new short[2][];
		spriteSheets = new Layer[2];
		// -1 matches no map number, so the next load cannot reuse the arrays just cleared.
		currentMap = -1;
	}

	private static final int
		CHAR_ENTER		= 0xFFFE,
		CHAR_CENTERED	= 0xFFFF;

		private static void loadFont( int id )
		{
			// A font is loaded once; later calls only keep the cached arrays, and restoreFont
			// makes them active.
			if( spriteSheets[ id ] != null ) // utiliza cache
				return;

			setArchive( "fn", CHOICE_OFFSETS );

			int i, j, pos;
			// Entry 1 + 2*id holds metrics and the next entry the glyph image; entry 0 is the
			// character table.
			byte data[] = readEntry( pos = 1 + ( id << 1 ) );
			int offset = 3;
			byte mode = data[0];
			byte pos2 = data[1];
			flags2 = data[2];

			int newFont = 0;

			// cabeçalho "FAC": formato novo, com caracteres compostos
			if( mode == 'F' && pos2 == 'A' && flags2 == 'C' )
			{
				newFont = 1;
				mode = data[3];
				pos2 = data[4];
				flags2 = data[5];
				offset = 6;
			}

			pendingByte = data[ offset++ ];
			baseLine = pos2;
			lineHeight2 = mode;

			bufferWidth = readBigEndianShort(data,offset);
			offset+=2;
			// An old-format font has no composite characters.
			bufferHeight = 0;
			if( newFont==1 )	{
				// Position 9 equals offset here: six header bytes, one spacing byte, then the
				// two-byte simple count at 7 and 8.
				bufferHeight = readBigEndianShort(data,9);
				offset+=2;
			}
			bufferDepth = readBigEndianShort(data,offset);
			offset+=2;

			// buffer
			buffer = new byte[ i = textChars.length ];
			dataBuffer1 = new byte[ i ];
			glyphOriginX = new byte[ i ];
			frameData2 = new byte[ i ];
			buffer2 = new byte[ i ];
			glyphLinks = new short[ i ];

			pendingTime=pendingByte;
			if(bufferHeight>0){
				// Two part slots per composite; s walks them in pairs, so glyphLinks holds the
				// even index of the first part.
				glyphBuffer = new short[ bufferHeight << 1 ];
				packData= new byte[ bufferHeight << 1 ];
				partDy= new byte[ bufferHeight << 1 ];
			}

			mapTiles[ id ] = new byte[ 5 ][];
			frameData[ id ] = new short[ 1 ][];
			collisionMap[ id ] = new int[ 6 ];
			mapLayers[ id ] = new byte[ 2 ][];

			int s = 0;

			// caracteres simples
			for( i = 0; i < bufferWidth; i++ )
			{
				// Each simple record is 7 bytes: a 2-byte character index, then width, height, x
				// origin, y origin and vertical offset.
				offset+= 2;
				j=readBigEndianShort(data,offset-2);

				buffer[ j ] = data[ offset++ ];
				dataBuffer1[ j ] = data[ offset++ ];
				glyphOriginX[ j ] = data[ offset++ ];
				frameData2[ j ] = data[ offset++ ];
				buffer2[ j ] = data[ offset++ ];

				glyphLinks[ j ] = -1;
			}

			// The last slot is the marker character appended by loadText; it must read as simple,
			// since the default 0 would send it into part 0.
			glyphLinks[ textChars.length - 1 ] = -1;

			// caracteres compostos: duas partes cada
			for( i = 0; i < bufferHeight; i++ )
			{
				// Each composite record is 13 bytes: index, width, height and vertical offset,
				// then two parts of 2-byte glyph, x byte and dy byte.
				offset+= 2;
				j=readBigEndianShort(data,offset-2);

				buffer[ j ] = data[ offset++ ];
				dataBuffer1[ j ] = data[ offset++ ];
				buffer2[ j ] = data[ offset++ ];
				glyphLinks[ j ] = (short)s;

				for( j = 0; j < 2; j++ )
				{
					offset+= 2;
					glyphBuffer[ s ] = (short)readBigEndianShort(data,offset-2);

					packData[ s ] = data[ offset++ ];
					partDy[ s ] = data[ offset++ ];

					s++;
				}
			}

			// Codes 0 and 1 are forced to simple glyphs of the font's space width, whatever the
			// file says for them.
			buffer[ 0 ] = flags2;
			glyphLinks[ 0 ] = -1;
			buffer[ 1 ] = flags2;
			glyphLinks[ 1 ] = -1;

			textRenderer = new Layer();
			textRenderer.load( readEntry( pos + 1 ), 0, false, false );
			textRenderer.setPalette( 0 );

			mapTiles[ id ][ 0 ] = dataBuffer1;
			mapTiles[ id ][ 1 ] = buffer;

			mapTiles[ id ][ 2 ] = buffer2;
			mapTiles[ id ][ 3 ] = packData;
			mapTiles[ id ][ 4 ] = partDy;

			frameData[ id ][ 0 ] = glyphBuffer;
			mapLayers[ id ][ 0 ] = glyphOriginX;
			mapLayers[ id ][ 1 ] = frameData2;
			savedLinks[ id ] = glyphLinks;
			collisionMap[ id ][ 0 ] = flags2;
			collisionMap[ id ][ 1 ] = pendingByte;
			collisionMap[ id ][ 2 ] = lineHeight2;
			collisionMap[ id ][ 3 ] = baseLine;
			collisionMap[ id ][ 4 ] = bufferHeight;
			collisionMap[ id ][ 5 ] = bufferDepth;

			spriteSheets[ id ] = textRenderer;

			// Loading also makes this font the active one.
			currentMap = id;

			// calcula tamanhos do composer
			char c;

			int i2 = textChars.length;
			cursorX = 0;
			cursorX2 = 0;
			maxWidth = 0;
			cursorIndex2 = 0;
			for( i = 0; i < i2; i++ )
			{
				// Records the largest height and vertical offset among letters, and separately
				// among capitals only.
				if( ( ( ( c = textChars[i] ) >= 'a' ) && ( c <= 'z' ) ) || isUpperCase(c) )
				{
					if( dataBuffer1[ i ] > maxWidth )
						maxWidth = dataBuffer1[ i ];

					if( buffer2[ i ] > cursorIndex2 )
						cursorIndex2 = buffer2[ i ];

					if( isUpperCase(textChars[i]))
					{
						if( dataBuffer1[ i ] > cursorX )
							cursorX = dataBuffer1[ i ];

						if( buffer2[ i ] > cursorX2 )
							cursorX2 = buffer2[ i ];
					}
				}
			}

			closeArchive();

			System.gc();
		}

		private static void restoreFont( int id )
		{
			final int saveTime = collisionMap[ id ][ 1 ];

			if( currentMap != id )
			{
				dataBuffer1 = mapTiles[ id ][ 0 ];
				buffer = mapTiles[ id ][ 1 ];

				buffer2 = mapTiles[ id ][ 2 ];
				packData = mapTiles[ id ][ 3 ];
				partDy = mapTiles[ id ][ 4 ];

				glyphBuffer = frameData[ id ][ 0 ];

				glyphOriginX = mapLayers[ id ][ 0 ];
				frameData2 = mapLayers[ id ][ 1 ];
				glyphLinks = savedLinks[ id ];
				flags2 = (byte)collisionMap[ id ][ 0 ];
				pendingByte = (byte)collisionMap[ id ][ 1 ];
				lineHeight2 = collisionMap[ id ][ 2 ];
				baseLine = collisionMap[ id ][ 3 ];
				bufferHeight = collisionMap[ id ][ 4 ];

				bufferDepth = collisionMap[ id ][ 5 ];

				textRenderer = spriteSheets[ id ];
			}

			currentMap = id;
			// Spacing is restored on every call, even when the font is already active.
			pendingTime = saveTime;
		}

		private static void loadText()
		{
			// já carregado?
			if( textChars != null )
				return;

			setArchive( "fn", CHOICE_OFFSETS );

			byte data[] = readEntry( 0 );
			int offset = 0, i, len = readBigEndianShort( data, 0 );
			offset += 2;

			textChars = new char[ len + 1 ];

			// One extra character is appended after the table, so every index from 0 to len is
			// valid.
			textChars[ len ] = '\u00b6';
			for( i = 0; i < len; i++ )
			{
				textChars[ i ] = (char)readBigEndianShort( data, offset );
				offset += 2;
			}

			closeArchive();
		}

		private static void drawString( Graphics g, String text, int x, int y, int flags )
		{
			// string buffer
			short glyphs[] = encodeText( text );
			drawGlyphs( g, glyphs, x, y, 0, glyphs.length - 1, flags );
		}

		// função base
		private static void drawGlyphs( Graphics g, short glyphs[], int x, int y, int startIdx, int endIdx, int flags )
		{
			if( startIdx >= glyphs.length )
				return;
			if( endIdx >= glyphs.length )
				return;

			if( ( flags & Graphics.BASELINE ) != 0 )
				y -= baseLine;
			else if( ( flags & Graphics.BOTTOM ) != 0 )
				y -= lineHeight2;
			else if( ( flags & Graphics.VCENTER ) != 0 )
				y -= lineHeight2 >> 1;

			if( ( flags & Graphics.HCENTER ) != 0 )
				x -= measureRange( glyphs, startIdx, endIdx ) >> 1;
			else if( ( flags & Graphics.RIGHT ) != 0 )
				x -= measureRange( glyphs, startIdx, endIdx );

			// y now sits on the baseline; drawGlyph lifts each glyph by its own vertical offset.
			y += baseLine;

			// memoriza a área útil
			int a = g.getClipX();
			int b = g.getClipY();
			int c = g.getClipWidth();
			int d = g.getClipHeight();

			int t;
			for( ; startIdx <= endIdx ; startIdx++ )
			{
				// Codes are read unsigned, since the two markers exceed the short range.
				if( ( t = glyphs[ startIdx ] & 0xFFFF ) == CHAR_CENTERED )
					continue;

				if( t == CHAR_ENTER )
					x += flags2;
				else
				{
					drawGlyph( g, t, x, y );
					x += ( ( t & 0xFFFF ) == CHAR_ENTER ) ? flags2 : ( buffer[ t & 0xFFFF ] + pendingTime );
				}
			}

			// restaura área útil
			g.setClip( a, b, c, d );
		}

		private static void drawGlyph( Graphics g, int ch, int x, int y )
		{
			int idx;

			// caractere composto: desenha as partes
			while( ( idx = glyphLinks[ ch ] ) != -1 )
			{
				int xn;
				byte yn;

				// A negative second byte means the first part is shifted right by its magnitude
				// and the second part gets no horizontal shift; otherwise the first part is
				// shifted by the first byte and the second starts that many pixels further right
				// by the second byte.
				if( packData[ idx + 1 ] < 0 )
				{
					xn	= -packData[ idx + 1 ];
					yn	= 0;
				}
				else
				{
					xn = packData[ idx ];
					yn = packData[ idx + 1 ];
				}

				// Draws the first part recursively, then loops on the second part as the new
				// character, so a chain of composites through the second part costs no extra
				// recursion.
				drawGlyph( g, glyphBuffer[ idx ], x + xn, y + partDy[ idx ] );
				y += partDy[ idx + 1 ];
				x += yn;
				ch = glyphBuffer[ idx + 1 ];
			}

			// calcula nova área útil
			y -= buffer2[ ch ];

			final byte w = buffer[ ch ];
			final byte h = dataBuffer1[ ch ];

			// Origins are read as unsigned, 0 to 255.
			final int ax = glyphOriginX[ ch ] & 0xFF,	ay = frameData2[ ch ] & 0xFF;

			// memoriza a área útil
			final int a = g.getClipX(), b = g.getClipY(), c = g.getClipWidth(), d = g.getClipHeight();

			// define a nova clip para o char atual
			int ah = x, bh = y, cw = 0, dch = 0;
			boolean dontDraw = false;

			// Intersects the glyph box with the caller's clip; a glyph wholly outside it is
			// skipped rather than drawn with an empty clip.
			if( ( a >= ah ) && ( a < ( ah + w ) ) )
				ah = a;
			else if( a >= ah + w )
				dontDraw = true;
			else
				dontDraw = false;

			if( ( b >= bh ) && ( b < ( bh + h ) ) )
				bh = b;
			else if( b >= bh + h )
				dontDraw = true;

			if( ( a + c < x ) || ( b + d < y ) )
				dontDraw = true;

			if( ( x + w ) <= ( a + c ) )
				cw = x + w - ah;
			else
				cw = ( a + c ) - ah;

			if( ( y + h ) <= ( b + d ) )
				dch = y + h - bh;
			else
				dch = ( b + d ) - bh;

			if( dontDraw )
				return;

			g.setClip( ah, bh, cw, dch );
			// The whole sheet image is drawn so that the glyph origin (ax, ay) lands on (x, y);
			// the clip set above exposes only the w by h cell of this glyph.
			g.drawImage( textRenderer.images[ textRenderer.currentPalette ], x - ax, y - ay, Graphics.LEFT | Graphics.TOP );

			// restaura área útil
			g.setClip( a, b, c, d );
		}

		private static int measureRun( short glyphs[] )
		{
			return measureRange( glyphs, 0, glyphs.length - 1 );
		}

		private static int measureRange( short glyphs[], int startIdx, int endIdx )
		{
			int t, ret = 0, totalW = 0;

			if( glyphs != null )
			{
				for( ; startIdx <= endIdx ; startIdx++ )
				{
					if( ( t = glyphs[ startIdx ] & 0xFFFF ) == CHAR_CENTERED )
					{
						continue;
					}
					else if( t == CHAR_ENTER )
					{
						// Result is the widest segment between line-break markers, not the total.
						if( totalW > ret )
							ret = totalW;
						totalW = 0;
					}
					else
					{
						totalW += ( glyphs[ startIdx ] & 0xFFFF ) == CHAR_ENTER ? flags2 : ( buffer[ glyphs[ startIdx ] & 0xFFFF ] + pendingTime );
					}
				}
			}

			if( totalW > ret )
				ret = totalW;
			// Every glyph adds its width plus spacing, so one trailing spacing is taken off:
			// widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12.
			return ret - pendingTime;
		}

		private static int countLines( short glyphs[], int width )
		{
			// Four header shorts, then two per line.
			return ( wrapLines( glyphs, width ).length - 4) / 2;
		}

		private static void selectFrame( int f )
		{
			textRenderer.setPalette( f );
		}

		private static boolean isUpperCase( char c )
		{
			if( c >= 'A' && c <= 'Z' ){
				return true;
			}
			return false;
		}

		private static int findCached( int key )
		{
			for( int i = 0; i < cacheCount; i++ )
			{
				if( cachedKeys[ i ] == key )
					return i;
			}
			return -1;
		}

		private static void clearCaches()
		{
			if( cachedRunsByChar != null )
			{
				for( int i = 0; i < 27; i++ )
					cachedRunsByChar[ i ] = null;
			}
			if( cachedLineRuns != null )
			{
				for( int i = 0; i < 59; i++ )
					cachedLineRuns[ i ] = null;
			}
		}

		private static short[] readShortArray( DataInputStream is )
		{
			short ret[] = null;
			try
			{
				short len;
				// Length-prefixed big-endian shorts; on a read failure the result is null if the
				// length was not read, else the array with unread entries left 0.
				ret = new short[ len = is.readShort() ];
				for( int i = 0; i < len; i++ )
					ret[ i ] = (short)( ( ( is.readByte() & 0xFF ) << 8 ) + (short)( is.readByte() & 0xFF ) );
			}
			catch( Exception e ) {}
			return ret;
		}

		private static String readString( DataInputStream is )
		{
			String s = null;
			try
			{
				// Null on any read failure.
				s = is.readUTF();
			}
			catch( Exception e ) {}
			return s;
		}

		private static short[] getCachedLines( int textId, int width )
		{
			int slot = findLineSlot( textId, true );
			// A cached wrap is reused only if width, spacing and font match the header written by
			// wrapLines.
			if( lineCache[ slot ] == null || lineCache[ slot ][ 1 ] != width || lineCache[ slot ][ 2 ] != pendingTime || lineCache[ slot ][ 3 ] != currentMap )
			{
				lineCache[ slot ] = wrapLines( getPageData( textId ), width );
				lineCache[ slot ][ 0 ] = (short)textId;
			}
			return lineCache[ slot ];
		}

		// cabeçalho: -1, largura, espaçamento, fonte; depois pares (índice final, largura) por linha
		private static short[] wrapLines( short glyphs[], int width )
		{
			int lines[];
			( lines = new int[ ( glyphs.length << 1 ) + 4 ] )[ 0 ] = -1;
			lines[ 1 ] = width;
			lines[ 2 ] = pendingTime;
			lines[ 3 ] = currentMap;

			int count = 4;
			int lineStart = 0;
			int lineW = 0;
			int breakIdx = 0;
			int breakW = 0;

			for( short s = 0; s < glyphs.length; s++ )
			{
				int t;
				if( ( t = glyphs[ s ] & 0xFFFF ) == CHAR_ENTER )
				{
					lines[ count ] = s;
					count++;
					lines[ count ] = lineW;
					count++;
					lineStart = s + 1;
					lineW = 0;
					breakIdx = s;
					breakW = 0;
				}
				else
				{
					// ponto de quebra possível
					if( t == 0 || t == textChars.length - 1 )
					{
						breakIdx = s;
						breakW = lineW;
					}

					// The limit adds one spacing because lineW still carries the spacing after its
					// last glyph.
					if( ( lineW += ( glyphs[ s ] & 0xFFFF ) == CHAR_ENTER ? flags2 : ( buffer[ glyphs[ s ] & 0xFFFF ] + pendingTime ) ) > width + pendingTime )
					{
						// sem ponto de quebra: corta no caractere anterior
						if( breakIdx == 0 || count > 4 && breakIdx == lines[ count - 2 ] )
						{
							breakIdx = s - 1;
							breakW = measureRange( glyphs, lineStart, s - 1 );
						}
						lines[ count ] = breakIdx;
						count++;
						lines[ count ] = breakW;
						count++;
						lineStart = breakIdx + 1;
						lineW = measureRange( glyphs, lineStart, s );
					}
				}
			}

			if( glyphs.length > 0 && lineStart != glyphs.length )
			{
				lines[ count ] = glyphs.length - 1;
				count++;
				lines[ count ] = lineW;
				count++;
			}

			// Indexes and widths are narrowed to short, so they must stay within 32767.
			short ret[] = new short[ count ];
			for( int i = 0; i < count; i++ )
				ret[ i ] = (short)lines[ i ];
			return ret;
		}

		private static int findLineSlot( int textId, boolean alloc )
		{
			int free = -1;
			for( int i = 0; i < 5; i++ )
			{
				if( lineCache[ i ] == null )
				{
					if( alloc && free < 0 )
						free = i;
				}
				else if( lineCache[ i ][ 0 ] == textId )
					return i;
			}

			if( free >= 0 )
				return free;

			// When full, the slot under lruCursor is dropped; evictLine then advances the cursor,
			// giving round-robin replacement over the 5 slots.
			if( alloc )
			{
				byte slot = lruCursor;
				evictLine( lruCursor );
				return slot;
			}
			// Without alloc a miss returns -1, which evictLine ignores.
			return -1;
		}

		private static void evictLine( int slot )
		{
			if( slot >= 0 && slot < 5 && lineCache[ slot ] != null )
			{
				if( lruCursor == slot )
					lruCursor = (byte)( ( lruCursor + 1 ) % 5 );
				lineCache[ slot ] = null;
			}
		}

		private static void initCaches()
		{
			loadText();

			tileMap = new short[ 723 ][];

			// dicionário
			for( int i = 0; i < 7; i++ )
				glyphWidths[ i ] = -1;

			cachedRunsByChar = new short[ 27 ][];

			cachedRuns = new short[ 27 ][];
			cachedKeys = new short[ 27 ];
			cacheCount = 0;

			// limpa
			for( int i = 0; i < 27; i++ )
				cachedKeys[ i ] = -1;

			cachedLineRuns = new short[ 59 ][];
		}

		private static void loadIndexes()
		{
			try {

				DataInputStream is = openResource("I");

				// First pass counts available packs to size comboCounts; the second stores, for
				// each, its position in the list.
				int numLan=is.readByte();
				// The table is indexed by pack id, so the second byte must be the highest id.
				stringTable = new short[is.readByte()+1][];
				entryIds= new int[numLan];
				int indexCount=0;
				for(int ix=0;ix<numLan;ix++) {
					int idx=is.readByte();
					entryIds[ix]=idx;
					if(packExists(idx))
					{
						stringTable[idx] = encodeText(readString(is));
						indexCount++;
					}else{
						readString(is);
					}
				}
				is.close();

				comboCounts = new int[indexCount];

				is = openResource("I");
				int numLan2=is.readByte();

				is.readByte();
				int comboCount=0;
				for(int ix=0;ix<numLan2;ix++) {
					int idx=is.readByte();
					entryIds[ix]=idx;
					readString(is);
					if(packExists(idx))
					{
						comboCounts[comboCount]=ix;
						comboCount++;
					}
				}

				is.close();
			}
			catch (Exception ex){
			}
		}

		private static void switchPack( int pack )
		{
			currentPack = (byte)pack;

			// limpa linhas + char caches
			cacheCount = 0;

			// The run cache is emptied before reloading, so loadPack rebuilds it for the new pack.
			for( int i = 0; i < 27; i++ ) cachedKeys[ i ] = -1;
			// A block that already holds this pack is marked stale (-2), so it is read again too.
			for( int i = 0; i < 7; i++ )
				if( glyphWidths[ i ] == currentPack ) glyphWidths[ i ] = -2;
			// Only blocks that were in use are reloaded; they now differ from currentPack, so
			// loadPack reads them.
			for( int i = 0; i < 7; i++ )
				if( glyphWidths[ i ] != -1 ) loadPack( i );
			for( int i = 0; i < 5; i++ ) lineCache[ i ] = null;
			clearCaches();
		}

		private static boolean packExists(int pack)
		{
			DataInputStream is = null;
			boolean ok=false;
			try{
				// A pack counts as present when its block 0 resource opens.
				if( ( is = openResource( "PACK" + pack +"_" + 0  ) ) != null )
				{
					ok=true;
					is.close();
				}
			}
			catch ( Exception e ) { ok=false; }
			return ok;
		}

		private static void loadPack( int i )
		{
			// A block already holding the current pack is not read again.
			if( glyphWidths[ i ] == currentPack ) return;

			try
			{
				DataInputStream is = openResource( "PACK" + currentPack + "_" + i );

				int start = 0, count = 0;
				try
				{
					// On a short header start and count stay 0 and nothing is loaded.
					start = is.readShort(); // frags iniciais
					count = is.readShort(); // qtd num files
				}
				catch ( Exception e ) {}

				glyphWidths[ i + 7 ] = (short)start;	// início
				glyphWidths[ i + 14 ] = (short)count;	// limite

				for( int j = 0, k; j < count; j++ )
				{
					k = start + j;
					tileMap[ k ] = readShortArray( is );

					// verifica runs
					boolean hasRun = false;	// por default "não" é run
					for( int m = 0; m < tileMap[ k ].length; m++ )
					{
						if( ( tileMap[ k ][ m ] & 0xFFFF ) == CHAR_CENTERED )
						{
							hasRun = true;
							break;
						}
					}

					// move?
					if( hasRun )
					{
						int cachedPos = -1, d;

						for( d = 0; d < cacheCount; d++ )
						{
							if( cachedKeys[ d ] == k )
							{
								cachedPos = d;
							}
						}

						if( cachedPos == -1 )
						{
							cachedRuns[ cacheCount ] = tileMap[ k ];
							cachedKeys[ cacheCount++ ] = (short)k;
						}
						else
						{
							// substitui um já existente
							cachedRuns[ cachedPos ] = tileMap[ k ];
							cachedKeys[ cachedPos ] = (short)k;
						}

						tileMap[ k ] = null;
					}
				}

				is.close();
				System.gc();

				// Set only after a full read, so a failed load leaves the block marked with its
				// old pack.
				glyphWidths[ i ] = (short)currentPack;		// define que o bloco atual corresponde ao correto

				if( !packLoaded )
					packLoaded=true;
			}
			catch ( Exception e ) {
			}
		}

		private static void unloadPack( int i )
		{
			if( glyphWidths[ i ] == -1 )
				return;

			int k = glyphWidths[ i + 7 ];
			short count = glyphWidths[ i + 14 ];

			for( int j = 0; j < count; j++ )
			{
				// libera a runtime
				tileMap[ k ] = null;

				// limpa o bloco associado
				int n;
				if( ( n = findCached( k ) ) >= 0 )
					cachedRunsByChar[ n ] = null;

				// Wrapped lines cached under the same index are dropped with the entry.
				evictLine( findLineSlot( k, false ) );

				k++;
			}

			glyphWidths[ i ] = -1;		// define que o bloco atual é inválido
		}

		private static void unloadAllPacks()
		{
			for( int i = 0; i < 7; i++ )
				unloadPack( i );
		}

		private static void drawWrapped( Graphics g, short line[], int sx, int sy, int flags )
		{
			drawAligned( g, line, line.length - 1, sx, sy, flags );
		}

		private static void drawWrappedAt( Graphics g, int textId, int sx, int sy, int flags )
		{
			final short line[] = getPageData( textId );
			drawAligned( g, line, line.length - 1, sx, sy, flags );
		}

		private static void drawAligned( Graphics g, short line[], int endIdx, int sx, int sy, int flags )
		{
			int oldX = sx;
			int oldAlign = flags;

			// Horizontal alignment is applied here to the whole run and the flag removed, so
			// drawGlyphs does not apply it again.
			if( ( flags & Graphics.HCENTER ) != 0 )
			{
				oldX = sx - ( measureRange( line, 0, endIdx ) >> 1 );
				oldAlign = flags & ~Graphics.HCENTER;
			}
			else if( ( flags & Graphics.RIGHT ) != 0 )
			{
				oldX = sx - measureRange( line, 0, endIdx );
				oldAlign = flags & ~Graphics.RIGHT;
			}

			drawGlyphs( g, line, oldX, sy, 0, endIdx, oldAlign | Graphics.TOP );
		}

		private static boolean drawTextBox( Graphics g, int textId, int sx, int sy, int maxW, int flags1, int segLen, int flags2 )
		{
			return drawWrapped( g, getPageData( textId ), getCachedLines( textId, maxW ), sx, sy, maxW, flags1, segLen, flags2 );
		}

		private static boolean drawRunAt( Graphics g, short glyphs[], int sx, int sy, int maxW, int flags1, int flags2 )
		{
			return drawWrapped( g, glyphs, wrapLines( glyphs, maxW ), sx, sy, maxW, flags1, 0, flags2 );
		}

    // draws the lines of a wrapped text, returns false when not all lines fit
    private static boolean drawWrapped(Graphics graphics, short[] glyphs, short[] lines, int x, int y0, int width, int height, int startLine, int flags) {
        // Four header shorts come first, then one pair per line: the glyph index that ends the
        // line and the line's pixel width. A 10-short array holds 3 lines.
        int lineCount = (lines.length - 4) / 2;
        if (startLine >= lineCount) {
            return true;
        }

        int drawX = x;
        int y = y0;
        int rowStep = lineHeight2 + lineSpacing;

        // adjust vertically centered
        if ((flags & 2) != 0) {
            // E.g. height 100, rowStep 12 and 3 lines give (100 - 36) / 2 = 32 pixels of top
            // margin. When the text is taller, only height % rowStep (here 4) is split, giving 2.
            int excess = (height - lineCount * rowStep) / 2;
            if (excess > 0) {
                y += excess;
            } else {
                y += (height % rowStep) / 2;
            }
        }

        // adjust vertically anchored at bottom
        if ((flags & 32) != 0) {
            int excess = height - lineCount * rowStep;
            if (excess > 0) {
                y += excess;
            } else {
                startLine = lineCount - (height / rowStep);
                if (startLine < 0) {
                    startLine = 0;
                }
            }
        }

        boolean center = false;
        boolean right = false;
        // adjust horizontally centered
        if ((flags & 1) != 0) {
            drawX = x + (width >> 1);
            center = true;
        } else if ((flags & 8) != 0) {
            drawX = x + width;
            right = true;
        }

        // This is the last y at which a whole row still fits; e.g. y 10, height 100 and rowStep 12
        // give 98.
        int bottom = y - rowStep + height;
        int startIndex = 0;
        if (startLine != 0) {
            // A line's glyphs start one past the previous line's end index, so the separator glyph
            // at that index is never drawn.
            startIndex = lines[2 * (startLine - 1) + 4] + 1;
        }

        for (int i = startLine; i < lineCount; i++) {
            int drawOffset = 0;
            int indexPos = (i << 1) + 4;

            if (center) {
                drawOffset = lines[indexPos + 1] / 2;
            }
            if (right) {
                drawOffset = lines[indexPos + 1];
            }

            // 20 is the value of Graphics.TOP | Graphics.LEFT; horizontal alignment is already
            // applied through drawOffset.
            drawGlyphs(graphics, glyphs, drawX - drawOffset, y, startIndex, lines[indexPos], 20);
            y += rowStep;
            // The last line never causes false, even when it runs past bottom.
            if (y > bottom && i < lineCount - 1) {
                return false;
            }
            startIndex = lines[indexPos] + 1;
        }

        return true;
    }

    // builds the text of a page, expanding 0xFFFF references to shared runs
    private static short[] getPageData(int pageId) {
        // Pages in tileMap are returned as they are; only the others are built from cached runs.
        if (tileMap[pageId] == null) {
            int idx = findCached(pageId);
            if (cachedRunsByChar[idx] == null) {
                short[] raw = cachedRuns[idx];
                int sum = raw.length;

                // This first pass only sizes the result: each marker and its index (2 shorts) are
                // replaced by the referenced run. E.g. [5, 0xFFFF, 3, 7] with run 3 of length 4
                // gives 4 - 2 + 4 = 6 shorts.
                for (int k = 0; k < raw.length; k++) {
                    // The marker is compared unsigned because as a short it is -1. The short after
                    // it indexes cachedLineRuns, so a marker may never be the last element.
                    if ((raw[k] & 0xFFFF) == CHAR_CENTERED) {
                        sum -= 2;
                        k++;
                        short ref = raw[k];
                        if (cachedLineRuns[ref] == null) {
                            cachedLineRuns[ref] = getMenuLabel(ref);
                        }
                        sum += cachedLineRuns[ref].length;
                    }
                }

                int pos = 0;
                short[] flat = new short[sum];

                for (int k2 = 0; k2 < raw.length; k2++) {
                    if ((raw[k2] & 0xFFFF) == CHAR_CENTERED) {
                        k2++;
                        for (int t = 0; t < cachedLineRuns[raw[k2]].length; t++) {
                            flat[pos++] = cachedLineRuns[raw[k2]][t];
                        }
                    } else {
                        flat[pos++] = raw[k2];
                    }
                }

                // This fills the slot returned below, so the page is built only once.
                cachedRunsByChar[idx] = flat;
                int lastCached = findLineSlot(cachedKeys[idx], false);
                evictLine(lastCached);
            }
            return cachedRunsByChar[idx];
        }
        return tileMap[pageId];
    }

    private static short[] encodeText(String s) {
        int len = s.length();
        char[] chars = s.toCharArray();
        short[] codes = new short[len];

        for (int i = 0; i < len; i++) {
            char c = chars[i];
            if (c == '\n') {
                // A newline has no glyph. It becomes 0xFFFE, which decodeText turns back into
                // '\n'.
                codes[i] = (short) CHAR_ENTER;
                continue;
            }
            int j;
            for (j = 0; j < textChars.length; j++) {
                if (c == textChars[j]) {
                    codes[i] = (short) j;
                    break;
                }
            }
            // Any character missing from textChars makes the whole result null, not a partial one.
            if (j == textChars.length) {
                return null;
            }
        }
        return codes;
    }

    private static String decodeText(short[] seq) {
        if (seq == null) {
            return "";
        }
        int len = seq.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Masked so the newline code, negative as a short, compares correctly; every other
            // value must index textChars.
            int c = seq[i] & 0xFFFF;
            if (c == CHAR_ENTER) {
                sb.append('\n');
            } else {
                sb.append(textChars[c]);
            }
        }
        return sb.toString();
    }

    private static int countItems(int pageId, int encId) {
        return (getCachedLines(pageId, encId).length - 4) / 2;
    }

    private static String getPageText(int id) {
        return decodeText(getPageData(id));
    }

    private static int measureText(String word) {
        return measureRun(encodeText(word));
    }

    private static int getLineSpacing() {
        return lineSpacing;
    }

    // opens the record store, creating it with five empty records when new
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception ex) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    // An existing store is opened without the create flag; creation is used only
                    // when the name is unlisted or listing failed.
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception ex) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception ex) {}
        }
        try {
            // A store whose next ID is 1 has never held a record, so it is seeded with five empty
            // records that setRecord on IDs 1 to 5 can then overwrite.
            if (store.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i < 5; i++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception ex) {}
            }
        } catch (Exception ex) {}
        // This may be null if every open failed; the seeding check then throws inside its own try.
        return store;
    }

    private static ByteArrayInputStream loadRecord(int index) {
        // Record IDs start at 1, so slots 0 to 4 map to records 1 to 5.
        index++;
        ByteArrayInputStream stream = null;
        if (paused) {
            return null;
        }
        RecordStore store = openStore("Tekken2DRMS");
        try {
            byte[] record = store.getRecord(index);
            // getRecord gives null for an empty record, so a freshly seeded slot yields a null
            // stream, as does any storage exception.
            if (record != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        return stream;
    }

    private static boolean saveRecord(int index, ByteArrayOutputStream stream) {
        if (paused) {
            return false;
        }
        boolean saved = false;
        index++;
        try {
            byte[] data = stream.toByteArray();
            RecordStore store = openStore("Tekken2DRMS");
            store.setRecord(index, data, 0, data.length);
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
            saved = true;
        } catch (Exception ex) {}
        // One failed save turns off all later loads and saves for the rest of the run, while
        // storageError reflects only this call.
        paused |= !saved;
        screenState = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    private static void resetMusic() {
        currentTrack = -1;
        playerType = -1;
        boardHeight = 0;
        closePlayer();
        busy2 = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Throwable t) {
        }
    }

    private static void startPlayer() {
        try {
            musicPlayer.start();
        } catch (Throwable t) {
        }
    }

    // sound id: low 9 bits select resource "a<n>", bits 13-14 the MIME type
    private static void preparePlayer() {
        try {
            resourceStream = openResource("a" + (currentTrack & 0x1ff));
            // E.g. id 0x8005 opens "a5" with MIME index (0x8005 >> 13) & 3 = 0. Bit 15, the
            // looping flag, does not change the type.
            playerType = currentTrack >> 13 & 3;
            // If any step throws, musicPlayer can stay null, which is why callers check it.
            musicPlayer = Manager.createPlayer(resourceStream, labels[playerType]);
            musicPlayer.prefetch();
        } catch (Throwable t) {
        }
    }

    private static void stopPlayer() {
        try {
            musicPlayer.stop();
        } catch (Throwable t) {}
        // Clearing both keeps the replay counter and a deferred track from restarting what was
        // just stopped.
        boardHeight = 0;
        holdFrames = -1;
    }

    // asks the audio loop to pause and waits until it is idle
    private static void waitForAudioIdle() {
        // The audio loop sets audioIdle before parking and stays parked while this flag is set, so
        // on return it is paused. The caller must clear audioPauseRequested to let it run again.
        // This never returns if the audio thread is not running.
        active = true;
        while (!dialogOpen) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
    }

    private static int loadTrack(int id) {
        // Returns -1 and changes nothing while audio is suspended, otherwise 0. Asking for the
        // current id again reloads nothing.
        loadingFlag = true;
        waitWhileAudioBusy();
        if (paused3) {
            loadingFlag = false;
            return -1;
        }
        if (currentTrack == id) {
            loadingFlag = false;
            return 0;
        }
        if (currentTrack > 0) {
            resetMusic();
        }
        currentTrack = id;
        preparePlayer();
        loadingFlag = false;
        return 0;
    }

    // queues a sound for the audio loop; bit 0x8000 marks looping music
    private static void playSound(int id, int loops) {
        waitWhileAudioBusy();
        if (paused3) {
            // While suspended, only looping music is remembered for replay on resume; effects are
            // lost.
            if ((id & 0x8000) != 0) {
                holdFrames = id;
                pendingVolume = loops;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Non-looping sounds within 100 ms of the last accepted one are dropped; looping music is
        // never throttled.
        if (now - lastInputTime < 100L && (id & 0x8000) == 0) {
            return;
        }
        lastInputTime = now;
        // This gives the audio loop one millisecond to take the previous request, then overwrites
        // it either way.
        if (cameraX >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
        cameraX = id;
        cameraY = loops;
    }

    private static void waitWhileAudioBusy() {
        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
    }

    private static void stopAudio() {
        holdFrames = -1;
        waitWhileAudioBusy();
        if (paused3) {
            return;
        }
        waitForAudioIdle();
        if (musicPlayer != null) {
            resetMusic();
        }
        busy2 = false;
        active = false;
        System.gc();
    }

    private static void stopCurrentSound() {
        if (!paused3) {
            waitForAudioIdle();
            if (currentTrack >= 0) {
                if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                    stopPlayer();
                } else {
                    boardHeight = 0;
                }
            }
            busy2 = false;
            active = false;
        }
    }

    // body of the audio thread: handles stop, finish and play requests
    public static void audioLoop() {
        audioRunning = true;
        do {
            // Stop and finish are handled before play, so a pending play of the same id is
            // cancelled rather than started.
            if (keyHeld >= 0) {
                int id = keyHeld;
                if (currentTrack == id) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        stopPlayer();
                    } else {
                        boardHeight = 0;
                    }
                }
                if (keyHeld == cameraX) {
                    cameraX = -1;
                }
                keyHeld = -1;
            }
            if (keyReleased >= 0) {
                int id = keyReleased;
                if (currentTrack == id) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        // Finishing lets the current pass end instead of cutting it off: a
                        // loopsLeft of 1 is used up by the replay check without a restart.
                        boardHeight = 1;
                    } else {
                        boardHeight = 0;
                    }
                }
                if (keyReleased == cameraX) {
                    cameraX = -1;
                }
                keyReleased = -1;
            }
            handleRequest: {
                if (cameraX >= 0) {
                    int id = cameraX;
                    cameraX = -1;
                    int loops = cameraY;
                    if (paused3) {
                        if ((id & 0x8000) != 0) {
                            holdFrames = id;
                            pendingVolume = loops;
                        }
                    } else if ((id >> 13 & 3) < 2) {
                        if (musicPlayer != null && musicPlayer.getState() != Player.STARTED && boardHeight == 0) {
                            resetMusic();
                        }
                        boolean loop = (id & 0x8000) != 0;
                        // Looping ids need musicEnabled; effects need sfxEnabled.
                        if ((!loop || fullMode) && (loop || halfMode)) {
                            if (musicPlayer != null) {
                                // When a player exists, an effect only restarts the current track
                                // if it has the same id; any other effect is ignored.
                                if (!loop) {
                                    if (currentTrack == id) {
                                        try {
                                            musicPlayer.stop();
                                            musicPlayer.deallocate();
                                            musicPlayer.setMediaTime(0L);
                                            musicPlayer.prefetch();
                                            startPlayer();
                                        } catch (Throwable t) {}
                                    }
                                    break handleRequest;
                                }
                                if (musicPlayer.getState() == Player.STARTED) {
                                    int playing = currentTrack;
                                    // A playing looping track of equal or higher priority keeps
                                    // playing, and the request is dropped.
                                    if (cursorY3[playing & 0x1ff] >= cursorY3[id & 0x1ff]) {
                                        break handleRequest;
                                    }
                                }
                                if (currentTrack != id) {
                                    resetMusic();
                                }
                            }
                            busy2 = loop;
                            if (currentTrack != id) {
                                loadTrack(id);
                            }
                            boardHeight = loops;
                            startPlayer();
                        }
                    }
                }
            }
            if (musicPlayer != null) {
                // loopsLeft counts total passes: 3 plays the track three times, because each
                // finished pass decrements it and restarts only while it stays nonzero. 0 and 1
                // both play once, and a negative count practically never ends.
                if (boardHeight != 0 && musicPlayer.getState() != Player.STARTED && --boardHeight != 0) {
                    try {
                        musicPlayer.deallocate();
                        musicPlayer.setMediaTime(0L);
                    } catch (Throwable t) {}
                    startPlayer();
                }
                if (busy2) {
                    musicPlayer.getState();
                }
            }
            // audioIdle is true only during this sleep, which is what waitForAudioIdle waits for.
            // It is cleared before active is read, so a pause asked for meanwhile keeps the loop
            // parked.
            do {
                dialogOpen = true;
                try {
                    Thread.sleep(20L);
                } catch (Exception ex) {}
                dialogOpen = false;
            } while (active);
        } while (audioRunning);
    }

    public static void vibrate() {
        if (paused2) {
            try {
                display.vibrate(500);
            } catch (Throwable t) {
            }
        }
    }

    private static void setVibration(boolean enabled) {
        paused2 = enabled;
        if (!enabled) {
            display.vibrate(0);
        }
    }

    // bit mask of all game keys bound to the given key code
    private static long keyMask(int keyCode) {
        // One key code may be bound to several game keys. Bit i stands for row i of keyBindings,
        // so at most 64 rows fit.
        long mask = 0L;
        for (int i = 0; i < keyBindings.length; i++) {
            for (int j = 0; j < keyBindings[i].length; j++) {
                if (keyBindings[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private static void releaseKey(int keyCode) {
        long mask = keyMask(keyCode);
        if (mask == 0L) {
            return;
        }
        frameTimeMs &= ~mask;
        bestTime |= mask;
    }

    public final void keyPressed(int keyCode) {
        long mask;
        if (keyCode != 0 && (mask = keyMask(keyCode)) != 0L) {
            if ((flags & 2) == 2) {
                // paused: the resume keys restart audio and the game
                if ((mask & 0x80020L) != 0L) {
                    hasPlayer = true;
                    if ((flags & 2) == 2) {
                        clearKeys();
                        System.gc();
                        if (paused3) {
                            // audioBusy holds other callers of waitWhileAudioBusy while the player
                            // is rebuilt.
                            busy = true;
                            paused3 = false;
                            if (boardHeight != 0) {
                                // Restarting from the beginning uses up one remaining pass.
                                boardHeight--;
                                preparePlayer();
                                startPlayer();
                            }
                            active = false;
                            // Cleared before replaying the deferred sound, because playSound spins
                            // while audioBusy is set and would never return on this thread.
                            busy = false;
                            if (holdFrames >= 0) {
                                playSound(holdFrames, pendingVolume);
                                holdFrames = -1;
                            }
                        }
                        System.gc();
                        refreshView();
                        flags = 1;
                        flags = 5;
                        updateFrameTime();
                    }
                }
            } else {
                // digit keys feed the cheat code input
                if (canvasReady && mask >= 1L && mask <= 512L) {
                    // Game keys 0 to 9 (masks 1 to 512) add one digit. The remainder by
                    // inputModulus (10000) keeps the last four, so typing 1, 3, 1, 3 matches 1313
                    // and input restarts at 0.
                    boxWidth = (boxWidth * 10 + (keyIndex(mask) - keyIndex(1L))) % inputModulus;
                    switch (boxWidth) {
                        case 1313:
                            cheatFlags |= 1;
                            boxWidth = 0;
                            break;
                        case 1515:
                            cheatFlags |= 8;
                            boxWidth = 0;
                            break;
                        case 1717:
                            cheatFlags |= 2;
                            boxWidth = 0;
                            break;
                        case 1919:
                            cheatFlags |= 4;
                            boxWidth = 0;
                            break;
                        default:
                            break;
                    }
                }
                frameTimeMs |= mask;
                keysPressed |= mask;
            }
        }
        if (boxRight == 50) {
            dirty = true;
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
        if (boxRight == 50) {
            dirty = true;
        }
    }

    private static void initKeyState() {
        highScores = new long[comboCount = keyBindings.length];
        inputModulus = 1;
        cheatFlags = 0;
        boxWidth = 0;
        for (int i = 0; i < 4; i++) {
            inputModulus *= 10;
        }
    }

    private static void clearKeys() {
        keysPressed = 0L;
        keysHeldPrev = 0L;
        bestTime = 0L;
        frameTimeMs = 0L;
        lastUpdateTime = 0L;
        lastKeyTime = System.currentTimeMillis();
    }

    private static int keyIndex(long mask) {
        for (int i = 0; i < keyBindings.length; i++) {
            // Only a single-bit mask matches; anything else yields Integer.MIN_VALUE.
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    public static boolean wasKeyDown(long keys, long altKeys) {
        if (hitPoints == 1) {
            return (keysHeldPrev & altKeys) != 0L;
        }
        return (keysHeldPrev & keys) != 0L;
    }

    public static boolean isKeyDown(long keys, long altKeys) {
        if (hitPoints == 1) {
            return (frameTimeMs & altKeys) != 0L;
        }
        return (frameTimeMs & keys) != 0L;
    }

    private static boolean isKeyTapped(long keys, long altKeys) {
        if (hitPoints == 1) {
            return (lastUpdateTime & altKeys) != 0L;
        }
        return (lastUpdateTime & keys) != 0L;
    }

    protected GameCanvas() {
    }

    public GameCanvas(Tekken2D app, Display disp) {
        game = app;
        instance = this;
        display = disp;
        configValue = -1;
        try {
            DataInputStream file = openResource("c.p");
            // The first three bytes of c.p are skipped. configValue stays -1 when the file is
            // missing or unreadable, or when the short is 0.
            file.readByte();
            file.readByte();
            file.readByte();
            short sound = file.readShort();
            if (sound != 0) {
                configValue = sound;
            }
            file.close();
        } catch (Throwable t) {
        }

        random = new Random();

        // Full-screen mode is set before reading the size, so width and height cover the whole
        // screen.
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();

        setViewport(screenWidth, screenHeight);

        initKeyState();
        updateFrameTime();
        flags |= 4;
    }

    private static long updateFrameTime() {
        frameStart = System.currentTimeMillis();
        // Milliseconds since the previous call. The first call measures from 0 and returns the
        // full current time.
        long delta = frameStart - lastFrame;
        lastFrame = frameStart;
        return delta;
    }

    private static void exitApp() {
        try {
            stopGame();
            ((MIDlet) game).notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    // opens a resource bundled with the MIDlet
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        // The leading slash makes the name absolute within the JAR rather than relative to a
        // package.
        String resourceName = "/" + name;
        InputStream is = Class.forName("Tekken2D").getResourceAsStream(resourceName);
        if (is == null) {
            throw new IOException("File not found: " + resourceName);
        }
        return new DataInputStream(is);
    }

    /**
     * The message box takes priority over the status flag box, which takes priority over the
     * per-state screens. Each overlay returns before anything beneath it is drawn.
     */
    public final void paint(Graphics graphics) {
        // Message box over a gradient background
        if (screenState != 0) {
            setIconStates(5, 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            restoreFont(0);
            fillGradient(graphics, 0, 0, screenWidth, screenHeight >> 1, 9013641, 0);
            fillGradient(graphics, 0, screenHeight >> 1, screenWidth, screenHeight >> 1, 0, 9013641);
            int lines;
            // The box holds all wrapped lines plus 6 pixels of padding. For example, 3 lines with
            // font 12 and gap 2 give 48.
            int boxHeight = (lines = countItems(1, screenWidth - 10)) * (lineHeight2 + lineSpacing) + 6;
            int boxWidth = screenWidth - 10;
            // Shifts bind looser than minus, so this is (height - text height) / 2, which centres
            // the text. For example, 208 high with 3 lines of 14 gives 83.
            int boxY = screenHeight - lines * (lineHeight2 + lineSpacing) >> 1;
            drawClipBackground(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
            drawGradientBox(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
            drawTextBox(graphics, 10, 9, boxY, screenWidth - 18, boxHeight, 0, 3);
            paintIcons(graphics);
            return;
        }
        if ((flags & 2) == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            restoreFont(0);
            textRenderer.setPalette(0);
            fillGradient(graphics, 0, 0, screenWidth, screenHeight >> 1, 9013641, 0);
            // The lower half adds height % 2, so an odd screen height leaves no unfilled last row.
            fillGradient(graphics, 0, screenHeight >> 1, screenWidth, (screenHeight >> 1) + screenHeight % 2, 0,
                    9013641);
            int lines;
            int boxHeight = (lines = countItems(1, screenWidth - 10)) * (lineHeight2 + lineSpacing) + 6;
            int boxWidth = screenWidth - 10;
            int boxY = screenHeight - lines * (lineHeight2 + lineSpacing) >> 1;
            drawClipBackground(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
            drawGradientBox(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
            drawTextBox(graphics, 1, 9, boxY, screenWidth - 18, boxHeight, 0, 3);
            return;
        }
        try {
            // This check sits after the two overlays, so the message box and the flag box still
            // paint while suspended.
            if (hasPlayer) {
                return;
            }
            switch (boxRight) {
                case 0:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                case 10:
                case 70:
                case 80:
                    {
                        // Loading screen with a dotted progress bar
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The loading state 10 has no caption; states 70 and 80 draw text 130
                        // above the bar.
                        if (boxRight != 10) {
                            restoreFont(0);
                            textRenderer.setPalette(0);
                            drawWrappedAt(graphics, 130, screenWidth - 1, screenHeight - 8, 40);
                        }
                        // Rounds the usable width down to an even number, so the left and right
                        // margins match. Widths 176 and 177 both give 172.
                        int barWidth = (screenWidth - 4) / 2 << 1;
                        int dotX;
                        // loadTotal must be non-zero, or the division throws and the catch below
                        // ends the frame after the black fill. The bar end scales from x=0, so it
                        // stays left of dotX and no dot shows until progress is large enough. For
                        // example, with width 176, progress 50 and total 100: (2 + 171) * 50 / 100
                        // = 86.
                        int barEnd = ((dotX = (screenWidth - barWidth) / 2) + barWidth - 1) * scaleNumerator / scaleDenominator;
                        graphics.setColor(16777215);
                        for (; dotX <= barEnd; dotX += 6) {
                            graphics.fillRect(dotX, screenHeight - 8, 4, 4);
                        }
                        return;
                    }
                case 20:
                    if (activeMenu != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        activeMenu.draw(graphics);
                    }
                    return;
                case 40:
                    {
                        // Intro screen: logo on top, three figures below it
                        int logoY;
                        int figuresY;
                        if (cursorSprite.frameHeights[0] + activeDialog.frameWidths[3] > screenHeight) {
                            logoY = 0;
                            figuresY = cursorSprite.frameHeights[0] + activeDialog.frameHeights[3];
                        } else {
                            // Centres the logo and figure 3 together as one block in the screen
                            // height.
                            logoY = screenHeight - activeDialog.frameHeights[3] - cursorSprite.frameHeights[0] >> 1;
                            figuresY = screenHeight;
                        }
                        int leftX = (screenWidth >> 1) - activeDialog.pivotX(3);
                        int rightX = (screenWidth >> 1) - activeDialog.pivotX(3) + activeDialog.frameWidths[3];
                        // If figure 1 would cross the left edge, leftX becomes the smaller of its
                        // width and a point near screen centre.
                        if (leftX - activeDialog.frameWidths[1] < 0) {
                            leftX = activeDialog.getFrameWidth(1) <= (screenWidth >> 1) + activeDialog.getOffsetX()
                                    + (activeDialog.getFrameWidth(1) >> 1) ? activeDialog.getFrameWidth(1)
                                    : (screenWidth >> 1) + activeDialog.getOffsetX() + (activeDialog.getFrameWidth(1) >> 1);
                        }
                        // If figure 2 would cross the right edge, rightX becomes the larger of
                        // width minus its width and a point near centre.
                        if (rightX + activeDialog.getFrameWidth(2) > screenWidth) {
                            rightX = screenWidth - activeDialog.getFrameWidth(2) >= (screenWidth >> 1)
                                    + activeDialog.getOffsetX() + activeDialog.getFrameWidth(3)
                                    - (activeDialog.getFrameWidth(2) >> 1)
                                    ? screenWidth - activeDialog.getFrameWidth(2)
                                    : (screenWidth >> 1) + activeDialog.getOffsetX() + activeDialog.getFrameWidth(3)
                                            - (activeDialog.getFrameWidth(2) >> 1);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(2885639);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        activeDialog.drawFrame(graphics, 0, screenWidth >> 1, screenHeight, 0);
                        cursorSprite.drawFrame(graphics, 0, screenWidth >> 1, logoY, 0);
                        // A figure at least as tall as the screen is skipped rather than drawn
                        // clipped.
                        if (activeDialog.getFrameHeight(1) < screenHeight) {
                            activeDialog.drawFrame(graphics, 1, leftX, figuresY, 0);
                        }
                        if (activeDialog.getFrameHeight(2) < screenHeight) {
                            activeDialog.drawFrame(graphics, 2, rightX, figuresY, 0);
                        }
                        if (activeDialog.getFrameHeight(3) < screenHeight) {
                            activeDialog.drawFrame(graphics, 3, screenWidth >> 1, figuresY, 0);
                        }
                        if (blinkTimer > 0) {
                            // Records that the prompt has been painted at least once.
                            bossAlive = true;
                            restoreFont(0);
                            selectFrame(0);
                            drawTextBox(graphics, 0, 1, 0, screenWidth - 2, screenHeight, 0, 33);
                        }
                        return;
                    }
                case 50:
                    // State 50 repaints only while menuDirty is set. Layouts 1 and 3 clear it
                    // after drawing, so menu changes must set it again to be seen.
                    if (dirty) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        switch (sceneType(currentMenu)) {
                            case 0:
                                paintMenu(graphics);
                                break;
                            case 1:
                                {
                                    // Scrolling list of menu entries
                                    paintBackground(graphics, headerHeight + contentGap);
                                    backdrop.drawFrame(graphics, 0, screenWidth, screenHeight, 0);
                                    boardSprite.drawFrame(graphics, 3, 0, 0, 0);
                                    boardSprite.drawFrame(graphics, 1, 0, headerHeight, 0);
                                    if (!compactLayout) {
                                        cursorSprite.drawFrame(graphics, 0, screenWidth >> 1,
                                                headerHeight + contentGap + footerGap, 0);
                                    }
                                    int itemY = listTop + 20;
                                    int itemWidth = boxWidth2;
                                    int visible = cameraLocked;
                                    drawClipBackground(graphics, 15, listTop, boxWidth2 + 2, boxHeight2 + 40);
                                    // The title baseline sits at two thirds of the header frame
                                    // height. For example, 30 gives 20.
                                    int titleY = (boardSprite.getFrameHeight(3) << 1) / 3;
                                    selectFrame(1);
                                    drawWrappedAt(graphics, columnWidths[0], screenWidth - 2, titleY, 10);
                                    selectFrame(0);
                                    // Only the window from menuScroll to menuScroll + visible is
                                    // drawn. It is also capped at menuItemCount, so a short list
                                    // never reads past its entries.
                                    for (int item = lineIndex; item < lineIndex + visible && item < entryCount; item++) {
                                        // Rows whose second value is negative or whose text is
                                        // -100 are not drawn, but the row below still moves down.
                                        // Such entries leave a blank line in the list.
                                        if (cachedTiles[item][1] >= 0 && cachedTiles[item][0] != -100) {
                                            drawTextBox(graphics, cachedTiles[item][0], 17, itemY, itemWidth,
                                                    lineHeight + getLineSpacing(), cachedTiles[item][1], frameDelay);
                                        }
                                        itemY += lineHeight2 + getLineSpacing();
                                    }
                                    graphics.setColor(16759552);
                                    // Three rectangles, each one pixel larger per side, form a
                                    // 3-pixel frame around the panel.
                                    for (int border = 0; border < 3; border++) {
                                        graphics.drawRect(15 - border, listTop - border, boxWidth2 + 2 + (border << 1),
                                                boxHeight2 + 40 + (border << 1));
                                    }
                                    // Scroll arrows
                                    if (lineIndex > 0) {
                                        arrowImages.drawFrame(graphics, 0, screenWidth >> 1, listTop + 3, 0);
                                    }
                                    // The down arrow shows only while entries remain below the
                                    // window. With fewer entries than visible rows the bound is
                                    // negative and no arrow is drawn.
                                    if (lineIndex < entryCount - cameraLocked) {
                                        arrowImages.drawFrame(graphics, 1, screenWidth >> 1, listTop + boxHeight2 + 40 - 3, 0);
                                    }
                                    setIconStates(0, 2);
                                    dirty = false;
                                    break;
                                }
                            case 3:
                                {
                                    // Text dialog under the logo
                                    paintBackground(graphics, headerHeight + contentGap);
                                    backdrop.drawFrame(graphics, 0, screenWidth, screenHeight, 0);
                                    boardSprite.drawFrame(graphics, 3, 0, 0, 0);
                                    boardSprite.drawFrame(graphics, 1, 0, headerHeight, 0);
                                    cursorSprite.drawFrame(graphics, 0, screenWidth >> 1, footerY + footerGap, 0);
                                    int titleY = (boardSprite.getFrameHeight(3) << 1) / 3;
                                    selectFrame(1);
                                    drawWrappedAt(graphics, columnWidths[0], screenWidth - 2, titleY, 10);
                                    selectFrame(0);
                                    // Centres the dialog on its text height, then moves it down by
                                    // half of dialogOffset.
                                    int boxY = (screenHeight - entryCount * (lineHeight2 + getLineSpacing()) >> 1)
                                            + (enemyFrame >> 1);
                                    drawClipBackground(graphics, (screenWidth >> 3) - 6, boxY, infoWidth, cursorY);
                                    drawGradientBox(graphics, (screenWidth >> 3) - 6, boxY, infoWidth, cursorY, 3,
                                            16478220, 16303620);
                                    // The text starts 3 pixels inside the panel. Its width leaves
                                    // equal margins plus 6. For example, width 176 gives x 19 and
                                    // width 138.
                                    drawTextBox(graphics, columnIndices[0], (screenWidth >> 3) - 6 + 3, boxY,
                                            screenWidth - ((screenWidth >> 3) - 6 << 1) - 6, cursorY, 0, 3);
                                    setIconStates(5, 4);
                                    dirty = false;
                                    break;
                                }
                            case 4:
                                paintBoard(graphics);
                                break;
                            case 5:
                                drawShopScreen(graphics);
                                break;
                            case 6:
                                paintScores(graphics);
                                break;
                            case 8:
                                paintBox(graphics);
                                break;
                            default:
                                break;
                        }
                        // The popup is painted over whatever layout was drawn. The soft keys come
                        // last so they stay on top.
                        if (currentMenu == 2) {
                            drawMessageBox(graphics);
                        }
                        paintIcons(graphics);
                    }
                    return;
                case 60:
                    drawScreen(graphics);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

	public final void run() {
		// stopGame sets flags to 0, which ends this loop after the current frame.
		while ((flags & 1) == 1) { // 終了要求待ち
			animTick++;
			try {
				// While paused, the loop still repaints every 100 ms but skips all timing.
				// lastFrameTimeMs therefore stays old until play resumes.
				if ((flags & 2) == 2) { // 一時停止中
					Thread.sleep(100L);
					repaint();
					serviceRepaints();

					continue;
				}
			} catch (Exception e) {
			}

			frameStart = System.currentTimeMillis();

			// The first frame gets a zero delta.
			if (lastFrame == 0L) { // 初回のみ
				lastFrame = frameStart;
			}

			long deltaTimeMs = frameStart - lastFrame;

			// フレーム間隔がタイムアウト時間を超えたら一時停止する
			if (configValue > 0 && (flags & 4) == 4 && deltaTimeMs > configValue) {
				pauseGame();
			}

			// This caps the rate at one frame per 70 ms. For example, a 30 ms frame sleeps 40 ms,
			// and deltaTimeMs is then recomputed from the new start time.
			if (finished && deltaTimeMs < 70L) {
				try {
					Thread.sleep(70L - deltaTimeMs);
				} catch (Exception e2) {
				}

				long newFrameStartTimeMs = System.currentTimeMillis();
				// If the sleep ran more than 1000 ms over, the pre-sleep time is kept, so a
				// suspended thread does not produce one huge delta.
				if (newFrameStartTimeMs - frameStart < 1000L) {
					frameStart = newFrameStartTimeMs;
				}

				deltaTimeMs = frameStart - lastFrame;
			}

			// A single long frame, such as the first one after a pause, advances the game by at
			// most 100 ms.
			if (deltaTimeMs > 100L) {
				deltaTimeMs = 100L;
			}

			// Key events are merged into keysChanged whenever keys were pressed, or at most once
			// every 300 ms otherwise.
			if (keysPressed != 0L || System.currentTimeMillis() - lastKeyTime > 300L) {
				lastUpdateTime |= frameTimeMs;
				lastKeyTime = System.currentTimeMillis();
			}

			// While input is locked, every key field is cleared each frame, and key state is fully
			// reset on the last locked frame.
			if (boxHeight > 0) { // キー入力を無視する期間
				boxHeight--;

				frameTimeMs = keysPressed = bestTime = 0;
				if (boxHeight == 0) {
					clearKeys();
				}
			}

			lastFrame = frameStart;

			// The presses gathered since the last frame become this frame's input, and collection
			// restarts from zero.
			keysHeldPrev = keysPressed;
			keysPressed = 0;

			// 15フレーム以内に同じキーが再び押されたら連打として記録する
			for (int i = 0; i < comboCount; i++) {
				if ((keysHeldPrev & 1 << i) != 0L) {
					if (animTick - highScores[i] < 15L) {
						elapsedMs |= (long) (1 << i);
						highScores[i] = 0L;
					} else {
						highScores[i] = animTick;
					}
				}
			}

			bestTime = 0;
			if (screenState != 0) {
				// State 1 lasts exactly one frame before the exit prompt starts reading keys.
				if (screenState == 1) {
					screenState = 2;
				}
				if (screenState == 2) {
					if (wasKeyDown(532480, 532480)) {
						exitApp(); // アプリ終了
					} else if (wasKeyDown(4096, 4096)) {
						screenState = 0;
					}
				}
			} else if ((flags & 2) != 2) { // 一時停止中ではない
				hasPlayer = false;

				frameDelta = (int) deltaTimeMs;
				if (frameDelta > 133) {
					frameDelta = 133;
				} else if (frameDelta < 65) {
					frameDelta = 65;
				}
				try {
					switch (boxRight) {
					case 0:
						setNextState(10);
						break;

					case 10:
						if (loadSceneStep()) {
							if (pendingAction == -1) {
								loadSpriteOffsets();
								difficulty = 0;
								switchScene(0, true);
								break;
							}
							switchScene(1, true);
						}
						break;
					case 20: {
						// Zero means not started. The first frame stores 1 instead of adding the
						// delta, so the start is not detected again.
						if (boxBottom == 0) {
							boxBottom = 1;
						} else {
							boxBottom += deltaTimeMs;
						}

						boolean check = false;
						if (boxBottom > 3000) { // 3秒経過で次へ
							setNextState(40);
							boxBottom = 0;
							check = true;
						}
						if (check) {
							activeMenu = null;
							currentScreen2 = null;
						}
						break;
					}
					case 40:
						// Counts down from 10 to -9 and then wraps, giving a 20-frame cycle.
						if (--blinkTimer <= -10) {
							blinkTimer = 10;
						}

						if (bossAlive && wasKeyDown(524320, 524320)) {
							blinkTimer = -1;
							activeDialog = null;
							gameOver = false;
							setNextState(80);
						}
						break;
					case 50:
						if (hasGoal) {
							// Writing 0 clears every cheat bit, so when bits 2 and 4 are both set
							// only the score bonus runs.
							if (cheatsEnabled && (cheatFlags & 2) != 0) {
								cheatFlags = 0;
								addScore(5000);
							}
							if (cheatsEnabled && (cheatFlags & 4) != 0) {
								cheatFlags = 0;
								awardSlot(0, true);
								awardSlot(1, true);
								int i = 0;
								// Runs for i from 0 to 7, one pass per board row.
								do {
									awardById(i, false);
									placeInRow(i, false);
								} while (++i < 8);
							}
						}

						switch (sceneType(currentMenu)) {
						case 0:
							moveCursor();
							break;
						case 1: { // リスト
							if (isKeyDown(131076, 131136) || wasKeyDown(131076, 131136)) {
								if (lineIndex > 0)
									lineIndex--;
							} else if (isKeyDown(262400, 262160) || wasKeyDown(262400, 262160)) {
								// Keeps lineIndex within 0..cameraLocked-menuHeight.
								if (lineIndex < entryCount - cameraLocked)
									lineIndex++;
							} else if (wasKeyDown(532480, 532480)) {
								// The last entry of the menu's command row is the confirm command
								// and the one before it is the cancel command. The row must have
								// at least columnWidths.length entries.
								_run(enemyMoves[currentMenu][columnWidths.length - 1]);
							}
							break;
						}
						case 3:
							if (wasKeyDown(4096, 4096)) {
								_run(enemyMoves[currentMenu][columnWidths.length - 2]);
							} else if (wasKeyDown(532480, 532480)) {
								_run(enemyMoves[currentMenu][columnWidths.length - 1]);
							}
							break;
						case 4: {
							updateBoard();
							break;
						}
						case 5: {
							updateState();
							break;
						}
						case 6: // 列と行の選択
							// optionColumn wraps within 0..3, and changing column returns the row
							// cursor to the top.
							if (wasKeyDown(65600, 65792)) {
								optionColumn++;
								rowCursor = 0;
								if (optionColumn > 3)
									optionColumn = 0;
							} else if (wasKeyDown(32784, 32772)) {
								optionColumn--;
								rowCursor = 0;
								if (optionColumn < 0)
									optionColumn = 3;
							} else if (wasKeyDown(262400, 262160) || isKeyTapped(262400, 262160)) {
								// Keeps rowCursor within 0..rowCount-visibleRows so the visible
								// window stays full.
								if (rowCursor < rowCount - visibleRows) {
									rowCursor++;
								}
							} else if (wasKeyDown(131076, 131136) || isKeyTapped(131076, 131136)) {
								if (rowCursor > 0) {
									rowCursor--;
								}
							} else if (wasKeyDown(532480, 532480)) {
								_run(enemyMoves[currentMenu][columnWidths.length - 1]);
							}
							layoutScoreList();
							break;

						case 8:
							processInput();
							break;
						}

						messageTimer += frameDelta;

						blinkPhase2 = !blinkPhase2;

						// Messages take more than 200 ms of waiting, then 300 ms in, 1000 ms held
						// and 300 ms out. The next message is then copied from the end of the
						// array, so with three queued the order shown is [0], [2], [1].
						switch (messageState) {
						case 0:
							if (messageCount == 0) {
								break;
							}

							if (messageTimer > 200) {
								messageState = 1;
								messageTimer = 0;
							}

							break;

						case 1:
							dirty = true;

							if (messageTimer > 300) {
								messageState = 2;
								messageTimer = 0;
							}

							break;

						case 2:
							dirty = true;
							if (messageTimer > 1000) {
								messageState = 3;
								messageTimer = 0;
							}
							break;

						case 3:
							dirty = true;

							if (messageTimer > 300) {
								messageState = 0;
								messageTimer = 0;
								messageCount--;
								if (messageCount > 0)
									messageLines[0] = messageLines[messageCount];
							}
							break;
						}

						// Any input this frame requests a redraw.
						if ((keysHeldPrev | lastUpdateTime | frameTimeMs) != 0) {
							dirty = true;
						}
						break;

					case 60:
						update();
						break;
					case 70:
						if (loadGameStep()) {
							setNextState(60);
						}
						break;

					case 80:
						if (loadCoreStep()) {
							switch (difficulty2) {
							case 1: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(18, true);
								if (gameOver) {
									currentFrame = bestRound;
									pauseTimer = 4;
									hasPlayer = true;
								} else {
									bonusCounter = 0;
									pauseLevel = 0;
								}
								stopCurrentSound();
								playSound(32769, -1);
								break;
							}
							case 2: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(19, true);
								if (gameOver) {
									frameDelta2 = comboStep;
									currentFrame = bestRound;
									pauseTimer = 4;
									hasPlayer = true;
								}
								stopCurrentSound();
								playSound(32769, -1);
								break;
							}
							case 3: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(20, true);
								hasPlayer = true;
								stopCurrentSound();
								playSound(32769, -1);
								break;
							}
							default:
								stopCurrentSound();
								switchScene(2, true);
								break;
							}
						}

						break;

					case 100: {
						exitApp();
						break;
					}
					case 130: // データ初期化
						clearBoard();
						resetDefaultState();
						saveRecordZero();
						resetOptions();
						saveOptionsRecord();
						resetStats();
						saveStatsRecord();
						loadStageTables();
						saveRecordFour();
						frameTable = null;
						saveProgressRecord();
						setNextState(50);
						_run(2);
						break;
					}

					// シーン切り替え時の初期化
					if (boxTop != boxRight) {
						switch (boxRight = boxTop) {
						case 10: {
							startLoading(10, 17);
							break;
						}
						case 20: {
							activeMenu.setPosition(screenWidth >> 1, screenHeight >> 1);
							break;
						}
						case 70: {
							applyDifficulty();
							startLoading(70, 23);
							break;
						}
						case 80: {
							startLoading(80, 6);
							break;
						}
						}
					}
				} catch (Exception e) {
				}
			}

			keysHeldPrev = lastUpdateTime = elapsedMs = 0;

			for (int i = 0; i < 32; i++) {
				if (0L != 0L) {
					for (int j = 0; j < keyBindings[i].length; j++) {
						releaseKey(keyBindings[i][j]);
					}
				}
			}

			// While bit 8 is set, the loop spins in 1 ms sleeps until the pause bit 2 is set.
			if ((flags & 8) == 8) {
				while ((flags & 2) != 2) {
					try {
						Thread.sleep(1L);
					} catch (Exception eee) {
					}
				}
			}

			// 再描画処理
			if ((flags & 1) == 1) {
				repaint();
				serviceRepaints();
			}

		}
	}

	public final void hideNotify() {
		// With no timeout set, hiding the canvas pauses at once. With a positive timeout, the
		// frame-gap check in run handles pausing.
		if (configValue <= 0) {
			pauseGame();
		}
	}

	/** 一時停止処理 */
	public static void pauseGame() {
		clearKeys();
		// A pause is taken only when bit 4 is set and the pack is loaded, and only while running,
		// not already paused and with bit 8 clear.
		if ((flags & 4) == 4 && packLoaded) {
			if ((flags & 1) == 1 && (flags & 2) != 2 && (flags & 8) != 8) {
				flags |= 2;

				// Loading must finish before audio is torn down.
				while (loadingFlag) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
				waitWhileAudioBusy();

				// paused3 makes the audio teardown run once per pause.
				if (!paused3) {
					paused3 = true;
					waitForAudioIdle();
					cameraX = -1;

					// boardHeight counts down while busy2 is set and drops to 0 otherwise. At 0
					// the current track is forgotten.
					if (busy2) {
						if (boardHeight > 0) {
							boardHeight--;
						}
					} else {
						boardHeight = 0;
					}

					if (boardHeight == 0) {
						currentTrack = -1;
					}
					closePlayer();
				}
			}
			return;
		}
	}

	public static void stopGame() {
		if ((flags & 1) == 1) { // ゲーム実行中?
			// The save is written before flags are cleared.
			if (dirty2) {
				writeSave();
			}
			flags = 0;
		}
	}

	private static void setViewport(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// A square screen counts as landscape, giving 0.
		hitPoints = (screenWidth - screenHeight >= 0) ? 0 : 1;

		clearKeys();
		refreshView();
	}

	protected final void sizeChanged(int width, int height) {
		setViewport(width, height);
	}

	/**
	 * 角度の余弦を求める。
	 * quarterSine[]テーブルより求める。
	 *
	 * @param angle 角度[°]。
	 *
	 * @return 余弦
	 */
	private static int cosine(int angle) {
		int angle90;
		if ((angle90 = angle % 360) < 0) {
			angle90 += 360;
		}

		if (angle90 < 90) {
			return quarterSine[angle90 / 2];
		}

		if (angle90 < 180) {
			angle90 -= 90;
			return -quarterSine[(90 - angle90) / 2];
		}

		if (angle90 < 270) {
			angle90 -= 180;
			return -quarterSine[angle90 / 2];
		}

		angle90 -= 270;
		return quarterSine[(90 - angle90) / 2];
	}

	/**
	 * UIの配置を再設定する。
	 */
	private static void refreshView() {
		// Forces a full re-layout and redraw for the current scene.
		hasPlayer = true;
		abortRequested = true;
		switch (boxRight) {
		case 20:
			if (activeMenu != null) {
				activeMenu.setPosition(screenWidth >> 1, screenHeight >> 1);
				return;
			}
			break;
		case 50: {
			dirty = true;
			int id = currentMenu;
			switch (sceneType(id)) {
			case 0:
				layoutMenu(id);
				break;
			case 1: {
				layoutTextScreen();
				break;
			}
			case 3: {
				layoutPopup(id);
				break;
			}
			case 4: {
				layoutBoard();
				break;
			}

			case 5: {
				layoutPanels();
				break;
			}

			case 6: {
				layoutScoreList();
				break;
			}

			case 8: {
				layoutBox(id);
				break;
			}
			}
			// Category 8 also gets onResize after its box is laid out.
			if (sceneType(currentMenu) == 8) {
				onResize();
			}
			switch (currentMenu) {
			case 33: {
				openDetailPage(9);
				break;
			}
			}
			return;
		}
		case 60: {
			onResize();
			return;
		}

		case 70:
			keyLocked = true;
			break;
		}
	}

	/**
	 * メニュー項目のラベルを返す。
	 */
	private static short[] getMenuLabel(int id) {
		String text = "";
		switch (id) {
		case 0:
			return getPageData(2);
		case 1:
			break;
		case 2:
			// The no-break space keeps the key digit attached to the slash.
			text = new StringBuffer().append("2\u00a0/ ").append(getPageText(11)).toString();
			break;
		case 3:
			text = new StringBuffer().append("8\u00a0/ ").append(getPageText(12)).toString();
			break;
		case 4:
			text = new StringBuffer().append("4\u00a0/ ").append(getPageText(13)).toString();
			break;
		case 5:
			text = new StringBuffer().append("6\u00a0/ ").append(getPageText(14)).toString();
			break;
		case 6:
			text = new StringBuffer().append("5\u00a0/ ").append(getPageText(84)).toString();
			break;
		case 7:
			text = "*";
			break;
		case 8:
			text = "#";
			break;
		case 9: { // バージョン表記
			String version = "";
			try {
				version = ((MIDlet) game).getAppProperty("MIDlet-Version").trim();
			} catch (Exception e) {
			}

			// getAppProperty returns null for a missing property, so trim throws and only the
			// plain version is shown.
			boolean check = true;
			String internalVersion = null;
			try {
				internalVersion = ((MIDlet) game).getAppProperty("Internal-Version").trim();
			} catch (Exception e) {
				check = false;
			}
			if (check && internalVersion.length() > 0) {
				text = new StringBuffer().append(version).append(", ").append(internalVersion).toString();
				break;
			}
			text = version;
			break;
		}
		case 11:
			text = new StringBuffer().append("6\u00a0/ ").append(getPageText(14)).toString();
			break;
		case 12:
			text = new StringBuffer().append("4\u00a0/ ").append(getPageText(13)).toString();
			break;
		case 13:
			text = new StringBuffer().append("8\u00a0/ ").append(getPageText(12)).toString();
			break;
		case 14:
			text = "3";
			break;
		case 15:
			text = "1";
			break;
		case 16:
			text = new StringBuffer().append("6-6\u00a0/ ").append(getPageText(14)).append("-").append(getPageText(14)).toString();
			break;
		case 17:
			text = new StringBuffer().append("4-4\u00a0/ ").append(getPageText(13)).append("-").append(getPageText(13)).toString();
			break;
		case 18:
			text = new StringBuffer().append("2\u00a0/ ").append(getPageText(11)).toString();
			break;
		case 20:
			text = "6-5";
			break;
		case 21:
			text = new StringBuffer().append("5\u00a0/ ").append(getPageText(84)).toString();
			break;
		case 22:
			text = "6-9";
			break;
		case 23:
			text = "9";
			break;
		case 24:
			text = "8-5\u00a0/ 8-9";
			break;
		case 25:
			text = "5\u00a0/ 9";
			break;
		case 26:
			text = "7";
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 35:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
			text = "";
			break;
		case 44:
			return getPageData(159);
		case 45:
			return getPageData(161);
		case 46:
			return getPageData(162);
		case 47:
			return getPageData(158);
		case 48:
			return getPageData(164);
		case 49:
			return getPageData(167);
		case 50:
			return getPageData(654);
		case 52:
			return getPageData(645);
		case 53:
			return getPageData(647);
		case 54:
			return getPageData(646);
		case 55:
			return getPageData(721);
		case 56:
			return getPageData(172);
		case 57:
			text = "\u00b6";
			break;
		case 58:
			return getPageData(163);
		default:
			text = "";
			break;
		}
		// Labels built as strings are encoded. Page labels are returned directly.
		return encodeText(text);
	}

	private static void setNextState(int state) {
		// A request for the current state is ignored, and the switch is applied at the end of the
		// frame in run.
		if (state != boxRight) {
			boxTop = state;
		}
	}

	private static void cycleOption(boolean forward) {
		if (forward) { // 次へ
			// Value 1 is skipped in both directions, so stepping only cycles between 0 and 2.
			// Value 1 is reachable only through setOption.
			if (++cameraZ == 1)
				cameraZ++;

			if (cameraZ > 2)
				cameraZ = 0;

		} else { // 前へ
			if (--cameraZ == 1)
				cameraZ--;

			if (cameraZ < 0)
				cameraZ = 2;

		}
		applyOption(true);
	}

	private static void setOption(int option) {
		cameraZ = option;
		applyOption(false);
	}

	private static void applyOption(boolean redraw) {
		int notice = -1;
		boolean fullScreen = cameraZ == 2;
		boolean half = cameraZ == 1;

		stopCurrentSound();

		fullMode = fullScreen;
		halfMode = half;

		if (cameraZ == 2) {
			notice = 32768;
			menuHeight = 67;
		} else if (cameraZ == 1) {
			notice = -1;
			menuHeight = 705;
		} else {
			menuHeight = 680;
		}

		if (redraw) {
			stopCurrentSound();
			if (currentMenu != 39 && notice != -1) {
				playSound(32768, 1);
			}
		}

		// Outside menu 39, keys are ignored for at least 15 frames, and all held input is dropped.
		if (currentMenu != 39) {
			if (boxHeight < 15)
				boxHeight = 15;
			frameTimeMs = keysPressed = keysHeldPrev = bestTime = 0;
		}
	}

	private static void toggleMode() {
		setVibration(!paused2);
		if (paused2) {
			vibrate();
		}
	}

	private static void saveGame(ByteArrayOutputStream os) {
		// Only the first 8×8 board entries are saved, one byte each, followed by awardedMask and
		// gold.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				os.write(board[i][j]);
			}
		}

		writeIntLE(os, awardedMask);
		writeIntLE(os, gold);
	}

	private static void saveFighters(ByteArrayOutputStream os) {
		for (int i = 0; i < 8; i++) {
			// Each fighter gets a 0 or 1 flag. A 1 is followed by the count from pageSizes and
			// that many values from frameTable. A 1 is written only when board[i][7] is 2 and the
			// row exists.
			if (board[i][7] != 2 || frameTable[i] == null) {
				os.write(0);
			} else {
				os.write(1);
				writeIntLE(os, pageSizes[i]);
				for (int j = 0; j < pageSizes[i]; j++) {
					writeIntLE(os, frameTable[i][j]);
				}
			}
		}
	}

	private static void saveNames(ByteArrayOutputStream os) {
		String row0 = "";
		String row1 = "";
		String row2 = "";
		String row3 = "";
		// Pairs are written as "key,label," and the four rows are joined with no separator. A
		// reader must already know each row's length. The bytes use the platform default encoding.
		for (int i = 0; i < nameKeys[0].length; i++) {
			row0 += nameKeys[0][i] + "," + labels2[0][i] + ",";
		}
		for (int i = 0; i < nameKeys[1].length; i++) {
			row1 += nameKeys[1][i] + "," + labels2[1][i] + ",";
		}
		for (int i = 0; i < nameKeys[2].length; i++) {
			row2 += nameKeys[2][i] + "," + labels2[2][i] + ",";
		}
		for (int i = 0; i < nameKeys[3].length; i++) {
			row3 += nameKeys[3][i] + "," + labels2[3][i] + ",";
		}
		byte[] buf = (row0 + row1 + row2 + row3).getBytes();
		for (int i = 0; i < buf.length; i++) {
			os.write(buf[i]);
		}
	}

    private static void saveRecordZero() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        saveGame(outputstream);
        saveRecord(0, outputstream);
    }

    private static void saveOptionsRecord() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        // pendingAction is stored as one byte, so only its low 8 bits are kept.
        outputstream.write(pendingAction);
        writeIntLE(outputstream, Actor.skinId);
        writeIntLE(outputstream, difficulty);
        writeIntLE(outputstream, healthBonus);
        writeIntLE(outputstream, columnIndex);
        outputstream.write(cameraZ);
        outputstream.write(hasBgm ? 1 : 0);
        outputstream.write(hasSfx ? 1 : 0);
        outputstream.write(paused2 ? 1 : 0);
        outputstream.write(vibrate ? 1 : 0);
        saveRecord(1, outputstream);
    }

    private static void saveStatsRecord() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        // Record 2 holds hitBoxes[0..7] then currentOption: nine ints, 36 bytes.
        writeIntLE(outputstream, hitBoxes[0]);
        writeIntLE(outputstream, hitBoxes[1]);
        writeIntLE(outputstream, hitBoxes[2]);
        writeIntLE(outputstream, hitBoxes[3]);
        writeIntLE(outputstream, hitBoxes[4]);
        writeIntLE(outputstream, hitBoxes[5]);
        writeIntLE(outputstream, hitBoxes[6]);
        writeIntLE(outputstream, hitBoxes[7]);
        writeIntLE(outputstream, currentOption);
        saveRecord(2, outputstream);
    }

    private static void saveProgressRecord() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        saveFighters(outputstream);
        saveRecord(3, outputstream);
    }

    private static void saveRecordFour() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        saveNames(outputstream);
        saveRecord(4, outputstream);
    }

    private static String[] splitThreeFields(String s) {
        int i = s.indexOf(",");
        int j = s.indexOf(",", i + 1);
        // Returns null when the first comma is missing or at index 0. With a first field present,
        // a second comma is required, or substring throws.
        if (i > 0) {
            String substr = s.substring(0, i);
            String s2 = s.substring(i + 1, j);
            String s3 = s.substring(j + 1);
            return new String[]{substr, s2, s3};
        }
        return null;
    }

    private static void loadRecordZero() {
        ByteArrayInputStream s = loadRecord(0);
        // A missing or empty record falls back to defaults instead of reading garbage.
        if (s == null || s.available() == 0) {
            resetDefaultState();
            return;
        }
        ByteArrayInputStream bytearrayinputstream = s;
        // Record 0 layout: 64 board bytes row by row, then awardedMask, then gold. board must
        // already be 8 by 8, and writeBoardState must produce the same order.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                board[i][j] = (byte)bytearrayinputstream.read();
            }
        }
        awardedMask = readIntLE(bytearrayinputstream);
        gold = readIntLE(bytearrayinputstream);
    }

    private static void loadOptionsRecord() {
        ByteArrayInputStream s = loadRecord(1);
        if (s == null || s.available() == 0) {
            resetOptions();
            return;
        }
        ByteArrayInputStream bytearrayinputstream = s;
        // Fields must be read in exactly the order saveOptionsRecord writes them: one byte, four
        // little-endian ints, then five bytes. Each apply call follows its field so derived state
        // matches what was loaded.
        pendingAction = bytearrayinputstream.read();
        Actor.skinId = readIntLE(bytearrayinputstream);
        difficulty = readIntLE(bytearrayinputstream);
        updateMoveTicks();
        healthBonus = readIntLE(bytearrayinputstream);
        updateHelpText();
        columnIndex = readIntLE(bytearrayinputstream);
        updateCancelText();
        setOption(bytearrayinputstream.read());
        hasBgm = bytearrayinputstream.read() == 1;
        hasSfx = bytearrayinputstream.read() == 1;
        setVibration(bytearrayinputstream.read() == 1);
        vibrate = bytearrayinputstream.read() == 1;
        setCoins(Actor.skinId);
    }

    private static void loadStatsRecord() {
        ByteArrayInputStream s = loadRecord(2);
        if (s == null || s.available() == 0) {
            resetStats();
            return;
        }
        ByteArrayInputStream s1 = s;
        if (hitBoxes == null) {
            hitBoxes = new int[8];
        }
        hitBoxes[0] = readIntLE(s1);
        hitBoxes[1] = readIntLE(s1);
        hitBoxes[2] = readIntLE(s1);
        hitBoxes[3] = readIntLE(s1);
        hitBoxes[4] = readIntLE(s1);
        hitBoxes[5] = readIntLE(s1);
        hitBoxes[6] = readIntLE(s1);
        hitBoxes[7] = readIntLE(s1);
        currentOption = readIntLE(s1);
        // Fields are mirrored from the loaded slots; slot 1 has no mirror.
        levelIndex = hitBoxes[0];
        mode = hitBoxes[2];
        animationSpeed = hitBoxes[3];
        startKeys = hitBoxes[4];
        dataOffset2 = hitBoxes[5];
        animationStep = hitBoxes[6];
        dodgeTime = hitBoxes[7];
    }

    private static void loadProgressRecord() {
        ByteArrayInputStream s = loadRecord(3);
        if (s == null || s.available() == 0) {
            frameTable = null;
            return;
        }
        ByteArrayInputStream s1 = s;
        if (frameTable == null) {
            frameTable = new int[8][];
        }
        // Each of the 8 rows is a flag byte, then on 1 a length and that many ints. Rows not
        // stored become null. The outer array is reused when it already exists.
        for (int i = 0; i < 8; i++) {
            // a leading 1 marks a stored row, anything else an empty one
            if (s1.read() == 1) {
                int j = readIntLE(s1);
                frameTable[i] = new int[j];
                for (int k = 0; k < j; k++) {
                    frameTable[i][k] = readIntLE(s1);
                }
                continue;
            }
            frameTable[i] = null;
        }
    }

    private static void resetDefaultState() {
        resetBoard();
        resetAwards();
        gold = 0;
    }

    /**
     * Defaults are followed by their apply calls so derived state matches, as in
     * loadOptionsRecord.
     */
    private static void resetOptions() {
        Actor.skinId = 0;
        setCoins(0);
        difficulty = 2;
        updateMoveTicks();
        healthBonus = 1;
        updateHelpText();
        columnIndex = 1;
        updateCancelText();
        setOption(0);
        hasBgm = true;
        hasSfx = true;
        setVibration(false);
        vibrate = false;
    }

    private static void resetStats() {
        if (hitBoxes == null) {
            hitBoxes = new int[8];
        }
        // Requires actionTypes to be set and currentFrame to be a valid index into it.
        hitBoxes[0] = packBytes[currentFrame];
        hitBoxes[1] = 100;
        hitBoxes[2] = 0;
        hitBoxes[3] = 1;
        hitBoxes[4] = 0;
        hitBoxes[5] = 0;
        hitBoxes[6] = 3;
        hitBoxes[7] = 0;
        levelIndex = hitBoxes[0];
        mode = hitBoxes[2];
        animationSpeed = hitBoxes[3];
        startKeys = hitBoxes[4];
        dataOffset2 = hitBoxes[5];
        animationStep = hitBoxes[6];
        dodgeTime = hitBoxes[7];
    }

    private static void loadStageTables() {
        nameKeys[0] = new int[10];
        labels2[0] = new String[10];
        nameKeys[1] = new int[10];
        labels2[1] = new String[10];
        nameKeys[2] = new int[10];
        labels2[2] = new String[10];
        nameKeys[3] = new int[8];
        labels2[3] = new String[8];
        // Tables 0 to 2 copy the first 10 entries, so priceTable, defaultTimes and entryNames need
        // at least 10 each. tableValues and tableLabels need at least 4 rows.
        for (int i = 0; i < nameKeys[0].length; i++) {
            nameKeys[0][i] = priceTable[i];
            labels2[0][i] = labels3[i].toUpperCase();
        }
        for (int j = 0; j < nameKeys[1].length; j++) {
            nameKeys[1][j] = priceTable[j];
            labels2[1][j] = labels3[j].toUpperCase();
        }
        for (int k = 0; k < nameKeys[2].length; k++) {
            nameKeys[2][k] = defaultTimes[k];
            labels2[2][k] = labels3[k].toUpperCase();
        }
        for (int l = 0; l < nameKeys[3].length; l++) {
            nameKeys[3][l] = 0;
            // Table 3 is labelled "0" to "7" with zero values.
            labels2[3][l] = new StringBuffer().append("").append(l).toString();
        }
        bestScore = 0;
        cursorY2 = 0;
        cursorLimit = 0xfffffff;
    }

    /**
     * Low byte first: 0x01020304 is written as 04 03 02 01. write(int) keeps only the low 8 bits,
     * so no call needs a cast.
     */
    private static void writeIntLE(ByteArrayOutputStream s, int i) {
        s.write(i);
        s.write(i >> 8);
        s.write(i >> 16);
        s.write(i >> 24);
    }

    /**
     * Little-endian, matching writeIntLE. Bytes 2C 01 00 00 give 300. At end of stream read()
     * returns -1, and the mask turns that byte into 0xFF.
     */
    private static int readIntLE(ByteArrayInputStream s) {
        return
            s.read() & 0xff |
            (s.read() & 0xff) << 8 |
            (s.read() & 0xff) << 16 |
            (s.read() & 0xff) << 24;
    }

    private static void buildStageTiles() {
        labelTable = new short[comboCounts.length][];
        // entryIds index into packIds. After the loop the last entry's pack stays selected.
        for (int i = 0; i < comboCounts.length; i++) {
            unloadAllPacks();
            switchPack(entryIds[comboCounts[i]]);
            loadPack(2);
            labelTable[i] = getPageData(156);
        }
    }

    private static void loadSpriteOffsets() {
        headerHeight = boardSprite.frameHeights[3];
        contentGap = boardSprite.frameHeights[1];
        enemyFrame = cursorSprite.frameHeights[0];
        bottomMargin = titleSprite.frameHeights[0];
    }

    // Runs a menu command; some commands resolve to another command and loop.
    private static void _run(int i) {
        while (true) {
            // On plain menus (scene type 0) no command runs until scrolledToEnd is set.
            if (sceneType(currentMenu) == 0 && !scrolledToEnd) {
                return;
            }
            switch (i) {
                case 0:
                    return;
                case 1:
                    switch (currentMenu) {
                        case 1:
                            saveOptionsRecord();
                            setNextState(20);
                            return;
                        default:
                            // Command 1 outside menu 1 means "run the action under the cursor":
                            // the loop restarts with that action.
                            i = enemyMoves[currentMenu][cursorIndex];
                            continue;
                    }
                case 2:
                    switch (currentMenu) {
                        case 3:
                        case 39:
                            saveOptionsRecord();
                            // Menus 3 and 39 persist options before going back. Both histories are
                            // popped together, so they must stay the same depth.
                            enterScene(popHistory(sceneHistory), popHistory(paramHistory), false);
                            return;
                        default:
                            enterScene(popHistory(sceneHistory), popHistory(paramHistory), false);
                            return;
                    }
                case 3:
                    switch (currentMenu) {
                        case 7:
                            setNextState(100);
                            return;
                        case 35:
                            setNextState(130);
                            return;
                        default:
                            return;
                    }
                case 4:
                    // Same as command 2: the loop re-dispatches as going back.
                    i = 2;
                    continue;
                case 5:
                    cycleOption(true);
                    return;
                case 6:
                    toggleMode();
                    return;
                case 10:
                    switchScene(7, true);
                    return;
                case 11:
                    // isInitialStage is false only for the first pick, from menu 0 with nothing
                    // chosen yet. The cursor opens on pendingAction + 1, the current entry's slot;
                    // with -1 that is the header slot 0.
                    if (currentMenu == 0 && pendingAction == -1) {
                        isInitialStage = false;
                    } else {
                        isInitialStage = true;
                    }
                    ensureCommandTable();
                    enterScene(0, pendingAction + 1, true);
                    return;
                case 13:
                    difficulty2 = -1;
                    setNextState(80);
                    return;
                case 20:
                    switchScene(15, true);
                    return;
                case 21:
                    switchScene(11, true);
                    return;
                case 23:
                    switchScene(3, true);
                    return;
                case 24:
                    switchScene(4, true);
                    return;
                case 25:
                    switchScene(30, true);
                    return;
                case 26:
                    // Leaving menu 38 does not record it in the history, so going back skips it.
                    if (currentMenu == 38) {
                        switchScene(21, false);
                    } else {
                        switchScene(21, true);
                    }
                    animating = true;
                    resetStats();
                    saveStatsRecord();
                    return;
                case 27:
                    animating = false;
                    currentFrame = levelIndex;
                    stopCurrentSound();
                    setNextState(70);
                    return;
                case 40:
                    // skinIndex alternates between 0 and 1.
                    if (++coins > 1) {
                        coins = 0;
                    }
                    updateHud();
                    return;
                case 41:
                    switchScene(16, true);
                    return;
                case 42:
                    switchScene(35, true);
                    return;
                case 50:
                    bonusCounter = 0;
                    pauseLevel = 0;
                    switchScene(18, true);
                    return;
                case 51:
                    switchScene(19, true);
                    return;
                case 52:
                    switchScene(20, true);
                    return;
                case 53:
                    if (testAwarded(0)) {
                        difficulty2 = 4;
                        // Without award bit 0 nothing happens. Otherwise scene 38 is entered only
                        // under this condition; in every other case it starts exactly like command
                        // 26.
                        if ((mode > 0 || animationSpeed > 1) && animationStep >= 0) {
                            switchScene(38, true);
                        } else {
                            if (currentMenu == 38) {
                                switchScene(21, false);
                            } else {
                                switchScene(21, true);
                            }
                            animating = true;
                            resetStats();
                            saveStatsRecord();
                        }
                        return;
                    }
                    break;
                case 54:
                    if (testAwarded(1)) {
                        switchScene(34, true);
                        return;
                    }
                    break;
                case 60:
                    cycleMusicVolume(true);
                    return;
                case 61:
                    cycleDifficulty(true);
                    return;
                case 62:
                    cycleStage(true);
                    return;
                case 70:
                    switchScene(30, true);
                    return;
                case 90:
                    switchScene(24, true);
                    return;
                case 91:
                    switchScene(25, true);
                    return;
                case 92:
                    switchScene(26, true);
                    return;
                case 93:
                    switchScene(27, true);
                    return;
                case 94:
                    switchScene(28, true);
                    return;
                case 95:
                    switchScene(29, true);
                    return;
                case 110:
                    switchScene(22, true);
                    return;
                case 111:
                    switchScene(23, true);
                    return;
                case 112:
                    switchScene(17, true);
                    return;
                case 113:
                    switchScene(5, true);
                    return;
                case 120:
                    // The reference is dropped before System.gc() so the old tiles can be
                    // collected.
                    cachedTiles = null;
                    System.gc();
                    setNextState(60);
                    gcRequested = true;
                    return;
                case 121:
                    switchScene(33, true);
                    return;
                case 122:
                    switchScene(32, true);
                    return;
                case 123:
                    switchScene(31, true);
                    return;
                case 124:
                    switchScene(39, true);
                    return;
                case 129:
                    setNextState(100);
                    return;
                case 140:
                    switchScene(37, true);
                    return;
                case 141:
                    gameOver = false;
                    setNextState(80);
                    return;
                case 150:
                    cycleOptionA(0);
                    return;
                case 151:
                    cycleOptionB(0);
                    return;
                case 152:
                    cycleOptionC(0);
                    break;
                case 160:
                    {
                        // The cursor is one past the entry index, because slot 0 of menu 0 is the
                        // header set up by ensureCommandTable.
                        int j = cursorIndex - 1;
                        updateFrameTime();
                        pendingAction = j;
                        unloadAllPacks();
                        switchPack(entryIds[comboCounts[pendingAction]]);
                        loadPack(0);
                        loadPack(1);
                        loadPack(2);
                        loadPack(3);
                        loadPack(6);
                        loadPack(5);
                        loadPack(4);
                        // Saved here so the chosen pendingAction is in record 1 before the scene
                        // changes.
                        saveOptionsRecord();
                        loadScores();
                        // When the choice came from an already running stage, the loop
                        // re-dispatches as command 2 and returns to the previous scene.
                        if (!isInitialStage) {
                            switchScene(1, true);
                            return;
                        }
                        i = 2;
                        continue;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private static void ensureCommandTable() {
        // Built once, when row 0 is still empty. With n entries there are n + 3 slots: slot 0 is
        // label 156 with no action, slots 1..n are the entries, slot n + 1 is label 19, and slot n
        // + 2 is the closing slot. With 4 entries that gives 7 slots, the closing slot being index
        // 6.
        if (commandTable[0].length == 0) {
            int i = comboCounts.length;
            commandTable[0] = new int[i + 1 + 2];
            commandTable[0][0] = 156;
            enemyMoves[0] = new int[i + 1 + 2];
            enemyMoves[0][0] = 0;
            commandTable[0][i + 1] = 19;
            enemyMoves[0][i + 1] = 160;
            for (int j = 0; j < i; j++) {
                commandTable[0][j + 1] = 26;
                enemyMoves[0][j + 1] = 160;
            }
        }
        // Runs on every entry, not only the first build. The last slot becomes action 2 with label
        // 20 when there is an earlier scene, else action 0 with label 26.
        enemyMoves[0][enemyMoves[0].length - 1] = sceneHistory[0] != -1 ? 2 : 0;
        commandTable[0][enemyMoves[0].length - 1] = sceneHistory[0] != -1 ? 20 : 26;
    }

    /**
     * Menus (type 0) and type 8 scenes open with the cursor on slot 1. All other types open on
     * slot 0.
     */
    private static void switchScene(int i, boolean flag) {
        if (sceneType(i) == 0 || sceneType(i) == 8) {
            enterScene(i, 1, flag);
        } else {
            enterScene(i, 0, flag);
        }
    }

    private static void enterScene(int i, int j, boolean flag) {
        switch (sceneType(i)) {
        case 0:
            if (i != 1 && (currentMenu != 0 || pendingAction != -1)) {
                menuBaseY = firstVisible;
                menuY = screenWidth;
                scrolledToEnd = false;
            } else {
                scrolledToEnd = true;
            }
            // Whichever branch ran, scrolledToEnd ends true, so _run accepts commands at once. The
            // first branch still resets menuBaseY and menuY.
            scrolledToEnd = true;
            switch (i) {
            case 0:
                ensureCommandTable();
                break;

            case 2:
                difficulty2 = -1;
                break;

            default:
                break;
            }
            layoutMenu(i);
            updateHelpText();
            updateMoveTicks();
            updateCancelText();
            updateHud();
            break;

        case 1:
            resetTextScroll(0);
            layoutTextScreen();
            break;

        case 3:
            layoutPopup(i);
            break;

        case 4:
            isNarrow = false;
            headerHeight = boardSprite.frameHeights[3];
            contentGap = boardSprite.frameHeights[1];
            playerFrameX = boardSprite.frameHeights[2];
            cellHeight = mapSprite.frameHeights[0];
            cellWidth = mapSprite.frameWidths[0];
            cellGapX = cellWidth >> 2;
            cellGapY = cellHeight >> 2;
            mapHeight = mapSprite.frameHeights[8];
            leftBound = -screenWidth;
            rightPanelEndX = -screenWidth;
            flagA = 0;
            flagC = 0;
            currentFrame = 0;
            flagD = 0;
            animStep = 0;
            animSteps = 1;
            enemyTickX = -screenWidth;
            gridOffsetX = 0;
            gridStepX = enemyTickX / animSteps;
            gridOffsetY = 0;
            gridEndX = screenWidth;
            bottomOffset = 0;
            gridStepY = gridEndX / animSteps;
            gridTempY = 0;
            shiftX = -screenWidth;
            shiftXStep = shiftX / animSteps;
            hitboxWidth = headerHeight + contentGap;
            hitboxHeight = -screenHeight;
            shiftYStep = hitboxHeight / animSteps;
            cellX = new int[9];
            cellY = new int[9];
            cellOffsetX = new int[9];
            cellStepX = new int[9];
            pauseTimer = 0;
            // cells start off screen to the left, spread by row and column
            for (int k = 0; k < 9; k++) {
                // Offset is (column - row - 3) screen widths: cell 0 starts at -3w, cell 2 at -w,
                // cell 6 at -5w. With animSteps 1 each step covers the whole distance in one move.
                cellOffsetX[k] = -((k / 3 + 3) - k % 3) * screenWidth;
                cellStepX[k] = cellOffsetX[k] / animSteps;
            }
            flagB = 0;
            layoutBoard();
            break;

        case 5:
            gridSize = 9;
            loadProgressRecord();
            break;

        case 6:
            loadScores();
            break;

        case 8:
            openDetailPage(i);
            break;

        default:
            break;
        }
        // Both pushes happen before currentMenu and cursorIndex are overwritten, so the histories
        // hold the scene and cursor being left.
        if (flag) {
            pushHistory(currentMenu, sceneHistory);
        }
        currentMenu = i;
        if (flag) {
            pushHistory(cursorIndex, paramHistory);
        }
        cursorIndex = j;
        columnWidths = commandTable[currentMenu];
        switch (sceneType(currentMenu)) {
        case 0:
            frameDelay = 4;
            updateTextWidth();
            break;

        case 1:
            frameDelay = 4;
            layoutText(columnWidths[1], boxWidth2);
            break;

        default:
            break;
        }
        // Type 4 scenes stop playback and queue 32769. Other scenes drop a request for that same
        // value.
        if (sceneType(currentMenu) == 4) {
            stopCurrentSound();
            playSound(32769, -1);
        } else {
            if (holdFrames == 32769) {
                holdFrames = -1;
            }
            if (!paused3 || busy2) {
                if (keyHeld != 32769) {
                    // wait until the pending sound has been handled
                    while (keyHeld >= 0) {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (Exception e) { }
                    }
                    keyHeld = 32769;
                }
            }
        }
        // Each scene's difficulty2 and icon states are set after the state change. Scenes without
        // a case get icons (0, 0).
        setNextState(50);
        // the new menu is painted on the next frame, with or without a key
        dirty = true;
        switch (i) {
        case 2:
            difficulty2 = -1;
            break;

        case 11:
            difficulty2 = 5;
            break;

        case 18:
            difficulty2 = 1;
            break;

        case 19:
            difficulty2 = 2;
            frameDelta2 = 0;
            break;

        case 20:
            difficulty2 = 3;
            break;

        case 21:
            difficulty2 = 4;
            break;

        case 34:
            setIconStates(0, 2);
            break;

        default:
            setIconStates(0, 0);
            break;
        }
        // 400 is Player.STARTED. Music options are re-applied on scene 1 unless track 0x8000 is
        // already started, and only for audio modes 1 and 2.
        if (i == 1
            && (musicPlayer == null || musicPlayer.getState() != 400 || 0x8000 != currentTrack)
            && (cameraZ == 2 || cameraZ == 1)) {
            applyOption(false);
        }
    }

    /**
     * Maps a scene id to its kind. Any id not listed, unknown ones included, counts as type 0, a
     * menu.
     */
    private static int sceneType(int i) {
        switch (i) {
        case 5:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
            return 1;

        case 6:
        case 7:
        case 35:
            return 3;

        case 9:
        case 31:
        case 32:
        case 33:
        case 36:
        case 37:
        case 39:
            return 8;

        case 18:
        case 19:
        case 20:
        case 21:
            return 4;

        case 30:
            return 6;

        case 34:
            return 5;

        default:
            return 0;
        }
    }

    private static void pushHistory(int i, int ai[]) {
        // Shifts toward the end and drops the oldest entry, so the depth is capped by the array
        // length.
        for (int j = ai.length - 1; j > 0; j--) {
            ai[j] = ai[j - 1];
        }
        ai[0] = i;
    }

    private static int popHistory(int ai[]) {
        int i = ai[0];
        for (int j = 0; j < ai.length - 1; j++) {
            ai[j] = ai[j + 1];
        }
        // A negative slot means no earlier entry, and 2 is returned instead. The last slot keeps
        // its old value after the shift.
        return i >= 0 ? i : 2;
    }

    private static void setIconStates(int i, int j) {
        if (cooldownD != i) {
            cooldownD = i;
        }
        if (cooldownE != j) {
            cooldownE = j;
        }
    }

    private static void paintIcons(Graphics g) {
        if (titleSprite == null) {
            return;
        }
        if (cooldownD > 1) {
            titleSprite.drawFrame(g, overlayOffsets[cooldownD], 0, screenHeight, 0);
        }
        // Icons 0 and 1 are never drawn. The right icon stays hidden on menu 0 until an entry has
        // been chosen, and its frames start 9 past the left icon's.
        if ((cooldownE > 1)
            && (currentMenu != 0 || (currentMenu == 0 && pendingAction != -1))) {
            titleSprite.drawFrame(g, overlayOffsets[cooldownE] + 9, screenWidth, screenHeight, 0);
        }
    }

    private static void paintBackground(Graphics g, int i) {
        // The clip is reset first so a clip left by earlier drawing cannot limit the clear.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        backgroundSprite2.drawFrame(g, 0, 0, i, 0);
    }

    /**
     * Steps healthBonus through 0..2, wrapping both ways. The value is persisted only when
     * saveOptionsRecord runs.
     */
    private static void cycleMusicVolume(boolean flag) {
        if (flag) {
            healthBonus++;
            if (healthBonus > 2) {
                healthBonus = 0;
            }
        } else {
            healthBonus--;
            if (healthBonus < 0) {
                healthBonus = 2;
            }
        }
        updateHelpText();
    }

    /**
     * Steps difficulty through 0..3, wrapping both ways.
     */
    private static void cycleDifficulty(boolean flag) {
        if (flag) {
            difficulty++;
            if (difficulty > 3) {
                difficulty = 0;
            }
        } else {
            difficulty--;
            if (difficulty < 0) {
                difficulty = 3;
            }
        }
        updateMoveTicks();
    }

    /**
     * Steps columnIndex through 0..4, wrapping both ways.
     */
    private static void cycleStage(boolean flag) {
        if (flag) {
            columnIndex++;
            if (columnIndex > 4) {
                columnIndex = 0;
            }
        } else {
            columnIndex--;
            if (columnIndex < 0) {
                columnIndex = 4;
            }
        }
        updateCancelText();
    }

	private static void updateHelpText()
	{
		// Text id offset. Example: healthBonus 2 gives id 82.
		helpTextId = 80 + healthBonus;
	}

	private static void updateMoveTicks()
	{
		moveTicks = optionTextIds[difficulty];
	}

	private static void updateCancelText()
	{
		cancelTextId = 99 + columnIndex;
	}

	private static void updateHud()
	{
		Actor.skinId = coins;
		// Example: 5 coins gives 722.
		hudVisible = 717 + coins;
	}

	private static void setCoins(int newCoins)
	{
		coins = newCoins;
		Actor.skinId = newCoins;
		updateHud();
	}

	private static void layoutBoard()
	{
		// Switch to the narrow layout when the stacked panels, labels and grid do not fit
        if (headerHeight + contentGap + playerFrameX +
		    heroSprite.frameHeights[0] + 3 * (lineHeight >> 1) +
		    gapHeight +
		    10 +
		    4 * cellHeight >= screenHeight)
        {
            isNarrow = true;
        }
        else
        {
            isNarrow = false;
        }
		if (!isNarrow)
        {
            gapHeight = 2;
        }
		else
        {
            gapHeight = 4;
        }
		sideMargin = 16;
		panelHeight = heroSprite.frameHeights[0];
		panelWidth = heroSprite.frameWidths[0];
		comboBonus = headerHeight + contentGap + playerFrameX;
		topEdge = bottomEdge;
		rightPanelY = bottomEdge;
		leftEdge = sideMargin;
		rightPanelX = screenWidth - sideMargin - panelWidth;
		centerX = screenWidth >> 1;
		bottomEdge = comboBonus + gapHeight;
		// Centres the three columns and their two gaps; subtraction binds before the shift.
		// Example: width 176, cellWidth 40, cellGapX 4 gives (176 - 120 - 8) >> 1 = 24.
		gridLeft = screenWidth - (3 * cellWidth) - (cellGapX << 1) >> 1;

		if (!isNarrow)
		{
			centerY = bottomEdge + panelHeight - (mapHeight >> 1);
			gridTop = comboBonus + panelHeight + 3 * (lineHeight >> 1) + gapHeight;
			if (pauseTimer != 6)
            {
                leftPanelY = gridTop - (lineHeight >> 1);
                rightPanelEndY = gridTop - (lineHeight >> 1);
            }
			else
            {
                leftPanelY = topEdge + gridOffsetX + (panelHeight >> 1) + (lineHeight >> 1);
                rightPanelEndY = rightPanelY + bottomOffset + (panelHeight >> 1) + (lineHeight >> 1);
                leftBound = screenWidth - (leftEdge + enemyTickX + (panelWidth >> 1));
                rightPanelEndX = screenWidth - (rightPanelX + gridEndX + (panelWidth >> 1));
            }
			// Cells run row-major from 0 to 8: row = cell / 3, column = cell % 3, so cell 5 sits
			// in row 1, column 2.
			for (int cell = 0; cell < 9; cell++)
            {
                cellY[cell] = gridTop + (cell / 3 * (cellHeight + cellGapY));
                cellX[cell] = gridLeft + (cell % 3 * (cellWidth + cellGapX));
            }
		}
		else
		{
            centerY = comboBonus + (mapHeight >> 1);
              // Centres the grid vertically in the space left between the map and the bottom
              // sprite, then adds back the top offset.
              gridTop =
			           (screenHeight - comboBonus - mapHeight - titleSprite.frameHeights[0] - (3 * cellHeight) -
			               (cellGapY << 1) >> 1) + comboBonus + mapHeight;
            if (pauseTimer != 6)
			{
                leftPanelY = comboBonus;
                rightPanelEndY = comboBonus;
            }
			else
			{
				leftPanelY = (topEdge + gridOffsetX + (panelHeight >> 1) + (lineHeight >> 1)) - (panelHeight >> 2);
				rightPanelEndY =
				    (rightPanelY + bottomOffset + (panelHeight >> 1) + (lineHeight >> 1)) + (panelHeight >> 2);
				leftBound = screenWidth - (leftEdge + enemyTickX + (panelWidth >> 1));
				rightPanelEndX = screenWidth - (rightPanelX + gridEndX + (panelWidth >> 1));
			}
			for (int cell = 0; cell < 9; cell++)
			{
				cellX[cell] = gridLeft + (cell % 3) * (cellWidth + cellGapX);
				cellY[cell] = gridTop + (cell / 3) * (cellHeight + cellGapY);
			}
		}
	}

	private static void paintBoard(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		paintBackground(
		    graphics,
		    boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);

		boardSprite.drawFrame(graphics, 3, 0, 0, 0);
		boardSprite.drawFrame(
		    graphics,
		    1,
		    0,
		    boardSprite.frameHeights[3],
		    0);

		textRenderer.setPalette(1);
		drawString(
		    graphics,
		    decodeText(getPageData(662)),
		    screenWidth - 2,
		    boardSprite.frameHeights[3] / 3 << 1,
		    10);

		textRenderer.setPalette(0);
		if (!isNarrow)
		{
			boardSprite.drawFrame(
			    graphics,
			    2,
			    shiftX,
			    hitboxWidth,
			    0);
			drawWrappedAt(
			    graphics,
			    columnWidths[0],
			    shiftX + (boardSprite.frameWidths[2] * 9 / 10 >> 1),
			    hitboxWidth + (playerFrameX >> 1),
			    3);
		}
		else
		{
			boardSprite.drawFrame(graphics, 2, shiftX, 0, 0);
			drawWrappedAt(
			    graphics,
			    columnWidths[0],
			    shiftX + (boardSprite.frameWidths[2] * 9 / 10 >> 1),
			    playerFrameX >> 1,
			    3);
		}
        fillGradient(
            graphics,
			leftEdge + enemyTickX,
			topEdge + gridOffsetX,
			panelWidth,
			panelHeight,
			0xB4B4B4,
			0x504C48);
        fillGradient(
		    graphics,
			rightPanelX + gridEndX,
            rightPanelY + bottomOffset,
			panelWidth,
			panelHeight,
			0xB4B4B4,
			0x504C48);
		drawShadowFrame(
		    graphics,
			leftEdge + enemyTickX - 1, topEdge + gridOffsetX - 1,
			panelWidth + 2,
			heroSprite.frameHeights[0] + 2,
            3);
        // Same panel outline as the left one, placed at the right panel's offsets.
        drawShadowFrame(
            graphics,
			rightPanelX + gridEndX - 1,
            rightPanelY + bottomOffset - 1,
			panelWidth + 2,
			heroSprite.frameHeights[0] + 2,
            3);

        heroSprite.drawFrame(
		    graphics,
            flagB,
            rightPanelX + gridEndX,
            rightPanelY + bottomOffset,
		    0);
        if (pauseTimer != 0)
		{
            heroSprite.drawFrame(
		        graphics,
                currentFrame,
                leftEdge + enemyTickX,
                topEdge + gridOffsetX,
			    0);
        }
        drawGradientBox(
            graphics,
			leftEdge + enemyTickX - 1, topEdge + gridOffsetX - 1,
			panelWidth + 2,
			heroSprite.frameHeights[0] + 2,
			1,
            0xF8C604,
            0xFFFFFF);
        drawGradientBox(
		    graphics,
			rightPanelX + gridEndX - 1, rightPanelY + bottomOffset - 1,
			panelWidth + 2,
			heroSprite.frameHeights[0] + 2,
			1,
            0xF8C604,
            0xFFFFFF);

		// The lock shade and lock caption apply only while picking a cell (state 1), and never to
		// cell 7, which is handled by its own branch.
		if (!isAwarded(currentFrame) && flagC != 7 && pauseTimer == 1)
		{
			drawClipBackground(
		        graphics,
				leftEdge + enemyTickX, topEdge + gridOffsetX,
				panelWidth,
				panelHeight);
		}

         mapSprite.drawFrame(
		    graphics,
             8,
             centerX,
             centerY + hitboxHeight,
		    0);

		textRenderer.setPalette(1);

		int flagC_M;
		int flagB_M;
		// Label index: move 7 is labelled with itemTextIds entry 8. While the opponent cell is
		// being chosen (state 4), or while the player is selecting (state 1), the cursor cell is
		// labelled instead.
		if (pauseTimer == 4)
			flagC_M = flagA;
		else
			if (flagB == 7)
				flagC_M = flagB + 1;
			else
				flagC_M = flagB;

		if (pauseTimer == 1)
			flagB_M = flagC;
		else
			if (currentFrame == 7)
				flagB_M = currentFrame + 1;
			else
				flagB_M = currentFrame;

		// Layout runs here, after the panels are drawn and before the label checks, so the label
		// positions use this frame's offsets.
		layoutBoard();

		int wi;
		if (pauseTimer != 0)
		{
			wi = itemTextIds[flagB_M];
			wi = measureRun(getPageData(wi));
			// If the label would spill past either screen edge, it is pinned to an edge instead of
			// centred. The flag is cleared after drawing so the check runs again on every paint.
			if (leftBound - wi / 2 < 0
			    || leftBound + wi / 2 > screenWidth && pauseTimer != 5)
				inShop = true;
			else
				inShop = false;
		}
		else
			inShop = false;

		wi = itemTextIds[flagC_M];
		wi = measureRun(getPageData(wi));
		if (rightPanelEndX + wi / 2 <= screenWidth
		    && (rightPanelEndX - wi / 2 >= 0 || pauseTimer <= 3 || pauseTimer == 5))
		{
			inBattle = false;
		}
		else
		{
			inBattle = true;
		}

		if (!isAwarded(currentFrame) && pauseTimer == 1 && flagC != 7)
		{
			drawWrappedAt(
		        graphics,
			         661, leftBound,
		        leftPanelY,
		        33);
		}
		else if (inShop)
		{
			if (pauseTimer != 6 && pauseTimer != 7)
				drawWrappedAt(
			        graphics,
				         itemTextIds[flagB_M], leftBound >= 0 ? 0 : -screenWidth,
			        leftPanelY,
			        36);
			else
				drawWrappedAt(
			        graphics,
				         itemTextIds[flagB_M], screenWidth,
			        leftPanelY,
			        40);
			inShop = false;
		}
		else
			drawWrappedAt(
		        graphics,
			         itemTextIds[flagB_M], leftBound,
		        leftPanelY,
		        33);
		if (pauseTimer != 7)
		{
			if (inBattle)
			{
				if (pauseTimer == 6)
					drawWrappedAt(
			        graphics,
					         itemTextIds[flagC_M], 0,
			        rightPanelEndY,
					         36);
				else
					drawWrappedAt(
			        graphics,
					         itemTextIds[flagC_M], screenWidth,
			        rightPanelEndY,
					         40);
				inBattle = false;
			}
			else
				drawWrappedAt(
			        graphics,
			         itemTextIds[flagC_M], rightPanelEndX,
			        rightPanelEndY,
			        33);
		}
		
		textRenderer.setPalette(0);
		for (int cell = 0; cell < 9; cell++)
		{
			fillGradient(
		        graphics,
				cellX[cell] + cellOffsetX[cell],
				cellY[cell],
				cellWidth,
				cellHeight,
				0xB4B4B4,
				0x504C48);

			// Cells 0 to 6 show their own map frame. Cell 7 uses board frame 7, and cell 8 shows
			// map frame 7, sharing move 7's lock state.
			if (cell < 7)
			{
				mapSprite.drawFrame(
		        graphics,
		        cell,
				cellX[cell] + cellOffsetX[cell],
				cellY[cell],
				0);
				if (!isAwarded(cell) && pauseTimer == 1)
				{
					drawClipBackground(
			        graphics,
					cellX[cell] + cellOffsetX[cell], cellY[cell],
					cellWidth + 1,
					cellHeight);
				}
				// Cross out moves that are not available in this mode
				if (currentMenu == 18 && !isNewKey(cell))
				{
					int crossX = cellX[cell] + cellOffsetX[cell];
					int crossY = cellY[cell];
					int crossWidth = cellWidth - 1;
					int crossHeight = cellHeight - 2;
					graphics.setColor(0xFF0000);
					// Three parallel one-pixel diagonals form a three-pixel-thick cross.
					graphics.drawLine(crossX, crossY + crossHeight, crossX + crossWidth, crossY);
					graphics.drawLine(crossX, crossY + crossHeight - 1, crossX + crossWidth - 1, crossY);
					graphics.drawLine(crossX + 1, crossY + crossHeight, crossX + crossWidth, crossY + 1);
				}
			}
			else
			{
				if (cell == 7)
					boardSprite.drawFrame(
			        graphics,
			        7,
					cellX[cell] + cellOffsetX[cell],
					cellY[cell],
					0);
				else
					if (cell == 8)
					{
						mapSprite.drawFrame(
			        graphics,
			        cell - 1,
						cellX[cell] + cellOffsetX[cell],
						cellY[cell],
						0);
				if (!isAwarded(7) && pauseTimer == 1)
				{
						drawClipBackground(
				        graphics,
						cellX[cell] + cellOffsetX[cell],
						cellY[cell],
						cellWidth + 1,
						cellHeight);
				}
				
			}
			}
			drawGradientBox(
		        graphics,
				cellX[cell] + cellOffsetX[cell] - 1,
				cellY[cell] - 1,
				cellWidth + 2,
				cellHeight + 2,
				1, 0xF8C604, 0xFFFFFF);
			drawShadowFrame(
		        graphics,
				cellX[cell] + cellOffsetX[cell] - 1,
				cellY[cell] - 1,
				cellWidth + 2,
				cellHeight + 2,
				2);
		}
		if (pauseTimer == 1)
		{
			boardSprite.drawFrame(
		    graphics,
			    0,
		    cellX[flagC],
		    cellY[flagC],
				0);
		}
		else if (pauseTimer == 3)
		{
			if (animTick % 2 == 0)
				boardSprite.drawFrame(
			        graphics,
			        0,
					cellX[flagC],
					cellY[flagC],
				0);
		}
		else if (pauseTimer == 4)
		{
			boardSprite.drawFrame(
		    graphics,
			    0,
		    cellX[flagA],
		    cellY[flagA],
				0);
		}
		
		if (pauseTimer == 2)
		{
             int widthMax = measureRun(getPageData(676));
			  int w_o;
			   // The highlight width is the wider of the two captions plus one pixel. Example:
			   // widths 50 and 60 give w_o = 61, and the black frame is 65 wide, leaving a 2-pixel
			   // border on each side.
			   if (widthMax > measureRun(getPageData(670)))
				w_o = measureRun(getPageData(676)) + 1;
             else
			w_o = measureRun(getPageData(670)) + 1;
            graphics.setColor(0x000000);
			// The box height uses lineHeight + 1 per option for centring, and the rows below use
			// the same origin, so the highlight and text stay aligned with the box.
			graphics.fillRect(screenWidth - (w_o + 4) >> 1,
		    screenHeight - optionCount * (lineHeight + 1) >> 1,
				w_o + 4,
		    optionCount * lineHeight + 3);
			graphics.setColor(0x444444);
			graphics.fillRect(screenWidth - w_o >> 1,
				(screenHeight - optionCount * (lineHeight + 1) >> 1) +
				flagD * lineHeight + 1,
				w_o,
				lineHeight);

            for (int option = 0; option < optionCount; option++)
			{
				textRenderer.setPalette(0);
                if (option == flagD)
				{
					textRenderer.setPalette(1);
				}

				drawString(
			        graphics,
					         decodeText(getPageData(669 + itemCounts[option])),
					         screenWidth - w_o >> 1,
					         (screenHeight - optionCount * (lineHeight + 1) >> 1) +
                        option * lineHeight + 1,
					         20);   
			}
			setIconStates(5, 2);
		}

		if (pauseTimer == 1)
		{
			if (!isAwarded(currentFrame) && flagC != 7)
				setIconStates(0, 2);
			else
				setIconStates(5, 2);
		}
		if (pauseTimer >= 3)
		{
			if (pauseTimer == 4 && difficulty2 == 3)
				setIconStates(5, 2);
			else setIconStates(0, 0);
		}

		switch (pauseTimer)
		{
		case 3:
		default:
			break;

		case 4:
			if (flagA == 7 || difficulty2 != 3)
			{
				dirty = true;
				break;
			}
			dirty = false;
			break;

		// When flagC is not 7, this falls through to case 2 and clears dirty.
		case 1:
			if (flagC == 7)
			{
				dirty = true;
				break;
			}
		case 2:
			dirty = false;
			break;
		}
	}

	/**
	 * Board state machine, driven by pauseTimer. 0 slides the board in, 1 picks the player's cell,
	 * 2 runs the option menu, 3 and 4 animate and pick the opponent's cell, 5 slides the panels
	 * out, 6 holds, 7 leaves at once. States 0 and 3 to 7 return early and skip the soft-key
	 * handling and resetKeyState at the end.
	 */
	private static void updateBoard()
	{
		layoutBoard();
		switch (pauseTimer)
		{
		case 0:
			if (animStep < animSteps)
			{
				shiftX -= shiftXStep;
				enemyTickX -= gridStepX;
				for (int cell = 0; cell < 9; cell++)
					if (cellOffsetX[cell] - cellStepX[cell] < 0)
						cellOffsetX[cell] -= cellStepX[cell];
					else
						cellOffsetX[cell] = 0;

				animStep++;
				return;
			}
			animStep = 0;
			shiftX = 0;
			enemyTickX = 0;
			pauseTimer = 1; // mark state = selecting cell
			leftBound = (panelWidth >> 1) + sideMargin;
            dirty = true;
			return;

		case 1:
			leftBound = (panelWidth >> 1) + sideMargin;

			// up
			if (wasKeyDown(131076L, 131136L) || isKeyTapped(131076L, 131136L))
			{
				if (flagC > 2)
                    flagC -= 3;
			}
			// down
			else if (wasKeyDown(262400L, 262160L) || isKeyTapped(262400L, 262160L))
			{
				if (flagC < 6)
				flagC += 3;
			}
			// left
            else if (wasKeyDown(32784L, 32772L) || isKeyTapped(32784L, 32772L))
			{
                if (flagC % 3 != 0)
                    flagC--;
			
			}
			// right
            else if (wasKeyDown(65600L, 65792L) || isKeyTapped(65600L, 65792L))
			{
                if (flagC % 3 != 2)
                    flagC++;
			}
			// select
             else if (wasKeyDown(20512L, 20512L) || wasKeyDown(4096L, 4096L))
			{
                // Cells 0 to 6 are moves themselves, cell 8 stands for move 7, and cell 7 picks a
                // random unlocked move. Locked cells ignore the select key.
                if (flagC < 7)
				{
                    if (isAwarded(flagC))
					{
						pauseTimer = 2;
						flagD = 0;
                        optionCount = findMarked(currentFrame = flagC, itemCounts);
						return;
					}
				}
				else if (flagC == 8)
				{
                    if (isAwarded(7))
					{
						pauseTimer = 2;
						flagD = 0;
                        optionCount =
					        findMarked(currentFrame = flagC - 1,
					            itemCounts);
						return;
					}
				}
				else
				{
					// Random cell: pick any unlocked move
					while (!isAwarded(currentFrame =
					    (random.nextInt() & 0x7fffffff) % 8))
					{
						;
					}
					pauseTimer = 2;
					flagD = 0;
                    optionCount =
				        findMarked(currentFrame,
				            itemCounts);
				}
				return;
			}
            if (flagC == 8)
			{
            currentFrame = flagC - 1;
			}
            else if (flagC == 7)
			{
                // While the random cell is highlighted, the preview cycles through moves 0 to 7
                // with animTick.
                currentFrame = animTick % 8;
			}
			else
			{
            currentFrame = flagC;
			}
			break;

		case 2:
			if (wasKeyDown(131076L, 131136L) || isKeyTapped(131076L, 131136L))
			{
				if (--flagD < 0)
					flagD = optionCount - 1;
			}
			else if (wasKeyDown(262400L, 262160L) || isKeyTapped(262400L, 262160L))
			{
				if (++flagD > optionCount - 1)
					flagD = 0;

			}
			else if (wasKeyDown(20512L, 20512L))
			{
                currentOption = itemCounts[flagD];

                if (difficulty2 == 4)
				{
                    pauseTimer = 7;
					resetStats();
					loadStatsRecord();
                    currentOption = itemCounts[flagD];
				}
				else
                pauseTimer = 3;
			}
			break;

		case 3:
			if (animStep < animSteps)
			{
				gridEndX -= gridStepY;
				hitboxHeight -= shiftYStep;
				animStep++;
				return;
			}
			animStep = 0;
			rightPanelEndX = screenWidth - (panelWidth >> 1) - sideMargin;
			gridEndX = 0;
			pauseTimer = 4;
			return;
		case 4:
            rightPanelEndX = screenWidth - (panelWidth >> 1) - sideMargin;
            // When difficulty2 is not 3, the opponent cell is rolled once per tick for animSteps
            // ticks. When it is 3, the opponent cell is moved with the same keys as the player's.
            if (difficulty2 != 3)
            {
                // All slide offsets are zeroed on every tick here, so the panels sit at rest while
                // the opponent is chosen.
                enemyTickX = 0;
				gridOffsetX = 0;
                gridStepX = 0;
				gridEndX = 0;
                bottomOffset = 0;
				shiftX = 0;
				hitboxHeight = 0;
				for (int cell = 0; cell < 9; cell++)
                cellOffsetX[cell] = 0;

				if (animStep >= animSteps)
				{
					animStep = 0;
					gridOffsetX = 0;
					bottomOffset = 0;
					hitboxHeight = 0;
					if (isNarrow)
					{
						// Per-tick steps that carry both panels toward mid-screen over animSteps
						// ticks. The targets differ between the narrow and wide layouts.
						gridOffsetY =
					        ((screenHeight >> 1) - topEdge - panelHeight) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY)
						        / animSteps;
					}
					else
					{
						gridOffsetY =
						    ((screenHeight >> 1) - topEdge - panelHeight - (panelHeight >> 1)) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY + (panelHeight >> 1))
                        / animSteps;
					}

					shiftYStep = ((screenHeight >> 1) - centerY) / animSteps;
					shiftYRemainder = ((screenHeight >> 1) - centerY) % animSteps / animSteps;
					pauseTimer = 5;
					return;
				}
				// Roll the opponent's move
				do
				{
					// flagB covers 0..8 and cell 8 maps to move 7. Rolls of 7, rolls equal to the
					// player's move and, in menu 18, moves rejected by isNewKey or isSelectable
					// are drawn again.
					if ((flagA = (random.nextInt() & 0x7fffffff) % 9) == 8)
						flagB = flagA - 1;
					else if (flagA != 7)
						flagB = flagA;

				} while (flagA == 7
				    || flagB == currentFrame
                    || currentMenu == 18 && (!isNewKey(flagB) || !canStepOn(flagB)));
                animStep++;

                // In menu 19 the last roll is replaced by the MoveTable entry for this move's
                // profile and combo. A result of 7 is stored as cell 8 so it lands on the cell
                // that shows move 7.
                if (currentMenu == 19 && animStep == animSteps)
				{
                    flagA = AngleMath.sequences[packBytes[currentFrame]][frameDelta2];
                    flagB = AngleMath.sequences[packBytes[currentFrame]][frameDelta2];
                    if (flagA == 7)
					{
                        flagA = 8;
						return;
					}
				}
			}
			else
			{
                if (wasKeyDown(131076L, 131136L) || isKeyTapped(131076L, 131136L))
                {
                    if (flagA > 2)
						flagA -= 3;

				}
                else if (wasKeyDown(262400L, 262160L) || isKeyTapped(262400L, 262160L))
				{
                    if (flagA < 6)
						flagA += 3;

				}
                else if (wasKeyDown(32784L, 32772L) || isKeyTapped(32784L, 32772L))
				{
                    if (flagA % 3 != 0)
                        --flagA;
                }
                else if (wasKeyDown(65600L, 65792L) || isKeyTapped(65600L, 65792L))
				{
                    if (flagA % 3 != 2)
                        flagA++;
                }
                else if (wasKeyDown(20512L, 20512L) || wasKeyDown(4096L, 4096L))
				{
                    animStep = 0;
					gridOffsetX = 0;
					bottomOffset = 0;
					hitboxHeight = 0;
					if (isNarrow)
					{
						gridOffsetY =
					        ((screenHeight >> 1) - topEdge - panelHeight) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY)
						        / animSteps;
					}
					else
					{
						gridOffsetY =
						    ((screenHeight >> 1) - topEdge - panelHeight - (panelHeight >> 1)) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY + (panelHeight >> 1))
                        / animSteps;
					}

					shiftYStep = ((screenHeight >> 1) - centerY) / animSteps;
					shiftYRemainder = ((screenHeight >> 1) - centerY) % animSteps / animSteps;
					pauseTimer = 5;
				}
				else if (wasKeyDown(532480L, 532480L))
				{
                    _run(enemyMoves[currentMenu][columnWidths.length - 1]);
				}
	            // The opponent's shown move follows the same cell-to-move mapping as the player's:
	            // 8 gives 7, and 7 cycles with animTick.
	            if (flagA == 8)
				{
	                   flagB = flagA - 1;
	                   return;
	            }
	            if (flagA == 7)
				{
	                   flagB = animTick % 8;
	                   return;
	            }
	            flagB = flagA;
			}
			return;

		case 5:
			leftBound = -screenWidth;
			rightPanelEndX = -screenWidth;
			if (animStep < animSteps)
			{
                gridOffsetX += gridOffsetY;
				bottomOffset += gridTempY;
				hitboxHeight += shiftYStep;
				if (animStep % 2 == 0)
                    hitboxHeight += shiftYRemainder;
				for (int cell = 0; cell < 9; cell++)
                    cellOffsetX[cell] += cellStepX[cell];
				animStep++;
				return;
			}
			animStep = 0;
			// The hold state that follows lasts 10 ticks, whatever animSteps was before.
			animSteps = 10;
			pauseTimer = 6;
			return;

		case 6:
            gridOffsetY = 0;
			gridTempY = 0;
			shiftYStep = 0;
			if (isNarrow)
			{
				// Divide then multiply rounds down to a whole number of steps, so the final
				// offsets match where the stepped slide stopped. Example: 53 with 10 steps gives
				// 50.
				gridOffsetX = ((screenHeight >> 1) - topEdge - panelHeight) / animSteps * animSteps;
				bottomOffset = ((screenHeight >> 1) - rightPanelY) / animSteps * animSteps;
			}
			else
			{
				gridOffsetX =
				    ((screenHeight >> 1) - topEdge - panelHeight - (panelHeight >> 1)) / animSteps * animSteps;
				bottomOffset =
				    ((screenHeight >> 1) - rightPanelY + (panelHeight >> 1)) / animSteps * animSteps;
            }
			hitboxHeight = (screenHeight >> 1) - centerY;
			if (animStep < animSteps)
			{
				animStep++;
				return;
			}
            resetGameplayState();
			setNextState(70);
			return;
		case 7:
            resetGameplayState();
            setNextState(70);
            return;
		default:
			break;
		}

		// Soft keys: leave the board, or close the option menu
		if (wasKeyDown(4096L, 4096L))
		{
			_run(enemyMoves[currentMenu][columnWidths.length - 2]);
		}
		else
			if (wasKeyDown(532480L, 532480L))
			{
				// Inside the option menu the back key returns to cell selection; elsewhere it
				// resets gameplay and runs the back command.
				if (pauseTimer == 2)
				{
                    pauseTimer = 1;
				}
				else
				{
					resetGameplayState();
					_run(enemyMoves[currentMenu][columnWidths.length - 1]);
				}
			}

		clearKeys();
	}

	private static void drawGradientBox(
	    Graphics graphics,
	    int x,
	    int y,
	    int width,
	    int height,
	    int borderStyle,
	    int clrTL,
	    int clrBR)
	{
		// A border of 0 draws nothing. Otherwise borderStyle is the frame thickness in pixels.
		if (borderStyle == 0)
        {
            return;
        }
		for (int ly = y; ly < y + height; ly++)
		{
			// Each colour channel is blended separately. The weight passed runs from height on the
			// top row down to 1 on the last row.
			int clr =
			    lerpChannel(clrTL >>> 16 & 0xFF, clrBR >>> 16 & 0xFF, y + height - ly, height) << 16 |
			        lerpChannel(
				        clrTL >>> 8 & 0xFF,
			            clrBR >>> 8 & 0xFF,
				        y + height - ly,
			            height) << 8 |
				lerpChannel(clrTL & 0xFF, clrBR & 0xFF, y + height - ly, height);
			graphics.setColor(clr);
			// Rows inside the top or bottom border band are filled across the full width. Rows
			// between them get only the left and right strips.
			if (ly < y + borderStyle || ly > y + height - borderStyle - 1)
            {
                graphics.fillRect(x, ly, width, 1);
            }
			else
			{
                graphics.fillRect(x, ly, borderStyle, 1);
                graphics.fillRect(x + width - borderStyle, ly, borderStyle, 1);
            }
		}
	}

    // Vertical gradient from fromColor (bottom row) to toColor (top row).
    private static void fillGradient(Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor)
    {
        // The gradient runs bottom to top. At row end the position is 0 and the row gets
        // fromColor; at row start it is span (h - 1) and the row gets toColor. Example: with h = 3
        // the middle row is the channel-wise average of the two colours.
        int start = y;
        int end = y + h - 1;
        int span = end - start;
        for(int row = start; row <= end; row++)
        {
            int r0 = fromColor >>> 16 & 0xff;
            int r1 = toColor >>> 16 & 0xff;
            int red = lerpChannel(r0, r1, end - row, span);
            int g0 = fromColor >>> 8 & 0xff;
            int g1 = toColor >>> 8 & 0xff;
            int green = lerpChannel(g0, g1, end - row, span);
            int b0 = fromColor & 0xff;
            int b1 = toColor & 0xff;
            int blue = lerpChannel(b0, b1, end - row, span);
            graphics.setColor(red << 16 | green << 8 | blue);
            graphics.fillRect(x, row, w, 1);
        }
    }

    /**
     * Steps the bottom and right edges one pixel further out for each level of depth, which makes
     * a black diagonal drop shadow.
     */
    private static void drawShadowFrame(Graphics graphics, int x, int y, int w, int h, int depth)
    {
        graphics.setColor(0);
        for(int i = 0; i < depth; i++)
            graphics.fillRect(x + 1 + i, y + h + i, w, 1);

        for(int i = 0; i < depth; i++)
            graphics.fillRect(x + w + i, y + 1 + i, 1, h);

    }

    /**
     * Linear blend with clamping: positions above span give to, and negative positions give from.
     * Example: from 0, to 255, pos 1, span 4 gives (0*3 + 255*1) / 4 = 63.
     */
    private static int lerpChannel(int from, int to, int pos, int span)
    {
        if(pos > span)
            return to;
        if(pos < 0)
            return from;
        return (from * (span - pos) + to * pos) / span;
    }

    // Fills the area with the overlay panel, or with a dark grid pattern if none is loaded.
    private static void drawClipBackground(Graphics graphics, int x, int y, int w, int h)
    {
        // The clip is reset to the full screen on exit, so callers draw unclipped afterwards.
        graphics.setClip(x, y, w, h);
        if(overlayPanel != null)
        {
            overlayPanel.drawFrame(graphics, 0, 0, 0, 0);
        } else
        {
            graphics.setColor(0);
            // Lines every second pixel both ways leave one-pixel holes, so the screen behind still
            // shows through.
            for(int col = x; col < x + w; col += 2)
                graphics.fillRect(col, y, 1, h);

            for(int row = y; row < y + h; row += 2)
                graphics.fillRect(x, row, w, 1);

        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void loadPageData()
    {
        pageGraphic = null;
        battleDamage = 0;
        // Loading a page resets the selected rank to 0.
        pageGraphic = loadSprite("fs", 16, frameIndices, pageFlags[battleRound], true, true);
        pageGraphic.setPalette(0, true);
        // One palette slot per category (battleRound 0..7), allocated on first use.
        if(frameTable == null)
            frameTable = new int[8][];
        if(frameTable[battleRound] == null && frameTable[battleRound] == null)
        {
            // The palette is read from the sprite only the first time a category is loaded. Later
            // loads keep the edited colours in frameTable. Entries start at pixel index 1, so a
            // page has frameCount - 1 colours, and the alpha byte is dropped.
            pageSizes[battleRound] = pageGraphic.layer.colorCount - 1;
            frameTable[battleRound] = new int[pageSizes[battleRound]];
            for(int i = 0; i < pageSizes[battleRound]; i++)
                frameTable[battleRound][i] = pageGraphic.layer.palettes[7][i + 1] & 0xffffff;

        }
        computeColsPerRow();
        currentScreen = new Overlay(pageGraphic);
        currentScreen.setAnimation((short)0);
        layoutPanels();
    }

    private static void layoutPanels()
    {
        // A square screen counts as vertical.
        if(screenHeight < screenWidth)
            compactLayout2 = false;
        else
            compactLayout2 = true;
        if(compactLayout2)
            contentTop2 = boardSprite.frameHeights[3] + boardSprite.frameHeights[1] + (lineHeight << 1) + 106;
        else
            contentTop2 = (lineHeight << 1) + 106;
        currentScreen.setPosition(screenWidth >> 1, contentTop2);
        computeColsPerRow();
    }

    private static void setPageColors(Sprite sprite, int pageIndex, int frameBuffer[])
    {
        pageSizes[pageIndex] = sprite.layer.colorCount - 1;
        // Alpha is forced to opaque when colours are written back. Frame 7's cached image is
        // dropped and cleared before being selected again, so setFrame rebuilds it from the new
        // colours.
        for(int i = 0; i < pageSizes[pageIndex]; i++)
            sprite.layer.palettes[7][i + 1] = frameBuffer[i] | 0xff000000;

        sprite.layer.images[7] = null;
        sprite.layer.clear(7);
        sprite.setPalette(7, true);
    }

    private static void computeColsPerRow()
    {
        // Swatches sit on a 15 px pitch with 30 px of margin. Example: width 240 gives (240 - 30)
        // / 15 = 14 columns.
        colsPerRow = (screenWidth - 30) / 15;
    }

    // Input handling for the customisation screen, one step of its state machine per call.
    private static void updateState()
    {
        // gridSize is the state. 0 picks the category, 1 picks the rank, 2 moves in the swatch
        // grid, and 3 edits RGB. 4 asks to confirm a purchase and 5 reports too little gold. 6
        // reloads after a category change, 7 applies the chosen rank, and 8 applies an edited
        // palette. 9 reloads and saves options, and 10 saves and leaves.
        switch(gridSize)
        {
        case 0:
            // Either row-change press moves focus to the rank row. Only the two side presses
            // change the category.
            if(!wasKeyDown(131076L, 131136L) && !wasKeyDown(262400L, 262160L))
            {
                if(wasKeyDown(32784L, 32772L))
                {
                    battleRound--;
                    battleDamage = 0;
                    // Categories wrap within 0..7; state 6 then reloads the page on the next
                    // update.
                    if(battleRound < 0)
                        battleRound = 7;
                    gridSize = 6;
                    battleDamage = 0;
                    break;
                }
                if(wasKeyDown(65600L, 65792L))
                {
                    battleRound++;
                    battleDamage = 0;
                    if(battleRound >= 8)
                        battleRound = 0;
                    gridSize = 6;
                    battleDamage = 0;
                    break;
                }
                setIconStates(0, 2);
                break;
            }
            gridSize = 1;
            if(board[battleRound][battleDamage] == 1)
                setIconStates(5, 2);
            break;

        case 1:
            if(wasKeyDown(131076L, 131136L))
            {
                setIconStates(0, 2);
                gridSize = 0;
                break;
            }
            if(wasKeyDown(262400L, 262160L))
            {
                // Only the last rank, once owned (cell 2), opens the swatch grid for colour
                // editing.
                if(battleDamage == 7 && board[battleRound][battleDamage] == 2)
                {
                    gridSize = 2;
                    battleTurn = 0;
                    setIconStates(5, 2);
                    break;
                }
                gridSize = 0;
                setIconStates(0, 2);
                break;
            }
            if(wasKeyDown(32784L, 32772L))
            {
                // Board cells of 0 are skipped when cycling ranks. Each category row must hold at
                // least one nonzero cell, or this loop never ends.
                do
                {
                    if(--battleDamage < 0)
                        battleDamage = 7;
                } while(board[battleRound][battleDamage] == 0);
                gridSize = 7;
                break;
            }
            if(wasKeyDown(65600L, 65792L))
            {
                do
                {
                    if(++battleDamage >= 8)
                        battleDamage = 0;
                } while(board[battleRound][battleDamage] == 0);
                gridSize = 7;
                break;
            }
            if(wasKeyDown(4096L, 4096L))
            {
                if(board[battleRound][battleDamage] == 1)
                {
                    // A locked cell (1) opens the purchase prompt if gold covers its price;
                    // otherwise it opens the shortage message.
                    if(gold >= scoreForLevel(battleDamage))
                    {
                        gridSize = 4;
                        popupTextCode = 720;
                        break;
                    }
                    gridSize = 5;
                    popupTextCode = 131;
                    setIconStates(0, 2);
                }
                break;
            }
            if(board[battleRound][battleDamage] == 1)
                setIconStates(5, 2);
            break;

        case 2:
            if(wasKeyDown(131076L, 131136L))
            {
                // From the first grid row, stepping a row back returns to the rank row.
                if(battleTurn < colsPerRow)
                {
                    gridSize = 1;
                    setIconStates(0, 2);
                    break;
                }
                battleTurn -= colsPerRow;
                break;
            }
            if(wasKeyDown(262400L, 262160L))
            {
                if(battleTurn + colsPerRow < pageSizes[battleRound])
                    battleTurn += colsPerRow;
                break;
            }
            if(wasKeyDown(32784L, 32772L))
            {
                // Moving left from column 0 wraps to the end of the same row, clamped to the last
                // swatch. Example: 14 columns and 20 swatches; from index 14 this gives 13 + 14 =
                // 27, clamped to 19.
                if(--battleTurn < 0)
                {
                    battleTurn = colsPerRow <= pageSizes[battleRound] ? colsPerRow - 1 : pageSizes[battleRound] - 1;
                    break;
                }
                if((battleTurn + 1) % colsPerRow == 0)
                    battleTurn = battleTurn + colsPerRow <= pageSizes[battleRound] - 1 ? battleTurn + colsPerRow : pageSizes[battleRound] - 1;
                break;
            }
            if(wasKeyDown(65600L, 65792L))
            {
                // Moving right off a row's end wraps to that row's start. Passing the last swatch
                // on a short final row lands on its first cell. Example: 20 / 14 * 14 = 14.
                if(++battleTurn % colsPerRow == 0)
                {
                    battleTurn = battleTurn - colsPerRow >= 0 ? battleTurn - colsPerRow : 0;
                    break;
                }
                if(battleTurn >= pageSizes[battleRound])
                    battleTurn = (pageSizes[battleRound] / colsPerRow) * colsPerRow;
                break;
            }
            if(!wasKeyDown(20512L, 20512L) && !wasKeyDown(4096L, 4096L))
                break;
            gridSize = 3;
            // The editor starts from the swatch's stored colour, with the red channel (battleXp 0)
            // selected.
            redValue = frameTable[battleRound][battleTurn] >> 16 & 0xff;
            greenValue = frameTable[battleRound][battleTurn] >> 8 & 0xff;
            blueValue = frameTable[battleRound][battleTurn] & 0xff;
            battleXp = 0;
            break;

        case 3:
            if(wasKeyDown(131076L, 131136L))
            {
                if(--battleXp < 0)
                    battleXp = 2;
                break;
            }
            if(wasKeyDown(262400L, 262160L))
            {
                if(++battleXp >= 3)
                    battleXp = 0;
                break;
            }
            // This check uses isPressed rather than wasPressed, so holding the key keeps stepping
            // the channel by 10 on each update.
            if(isKeyDown(65600L, 65792L))
            {
                switch(battleXp)
                {
                case 0:
                    // Wraps rather than clamps. Example: 250 + 10 = 260 becomes 0, and 5 - 10 = -5
                    // becomes 254, so channels stay in 0..254 after a step.
                    if((redValue += 10) >= 255)
                        redValue = 0;
                    break;

                case 1:
                    if((greenValue += 10) >= 255)
                        greenValue = 0;
                    break;

                case 2:
                    if((blueValue += 10) >= 255)
                        blueValue = 0;
                    break;

                default:
                    break;
                }
                // The edit is stored at once; it reaches the sprite only in state 8, after
                // confirming.
                frameTable[battleRound][battleTurn] = (redValue << 16) + (greenValue << 8) + blueValue;
                break;
            }
            if(isKeyDown(32784L, 32772L))
            {
                switch(battleXp)
                {
                case 0:
                    if((redValue -= 10) < 0)
                        redValue = 254;
                    break;

                case 1:
                    if((greenValue -= 10) < 0)
                        greenValue = 254;
                    break;

                case 2:
                    if((blueValue -= 10) < 0)
                        blueValue = 254;
                    break;

                default:
                    break;
                }
                frameTable[battleRound][battleTurn] = (redValue << 16) + (greenValue << 8) + blueValue;
                break;
            }
            if(!wasKeyDown(20512L, 20512L) && !wasKeyDown(4096L, 4096L))
                break;
            gridSize = 8;
            break;

        case 4:
            if(wasKeyDown(4096L, 4096L))
            {
                int getPrice = scoreForLevel(battleDamage);
                byte cell = board[battleRound][battleDamage];
                // Gold is checked again here. Only a locked cell (not 0, not 2) can be bought, and
                // buying marks it owned (2).
                if(cell != 0 && cell != 2)
                {
                    boolean bought;
                    if(getPrice > gold)
                    {
                        bought = false;
                    } else
                    {
                        gold -= getPrice;
                        bought = true;
                    }
                    if(bought)
                        setCell(battleRound, battleDamage, 2);
                }
                gridSize = 1;
                setIconStates(0, 2);
            }
            if(wasKeyDown(532480L, 532480L))
            {
                gridSize = 1;
                // Returning instead of breaking keeps the same press from also reaching the check
                // at the end, which would switch to state 10.
                return;
            }
            break;

        case 5:
            if(wasKeyDown(532480L, 532480L))
            {
                setIconStates(5, 2);
                gridSize = 1;
                return;
            }
            break;

        case 6:
            loadPageData();
            gridSize = 0;
            setIconStates(0, 2);
            break;

        case 7:
            // Rank 7 shows the custom palette; every other rank just selects its sprite frame.
            if(battleDamage == 7)
                computeColsPerRow();
            if(battleDamage != 7)
                pageGraphic.setPalette(battleDamage, true);
            else
                setPageColors(pageGraphic, battleRound, frameTable[battleRound]);
            gridSize = 1;
            if(board[battleRound][battleDamage] == 1)
            {
                setIconStates(5, 2);
                break;
            }
            setIconStates(0, 2);
            break;

        case 8:
            gridSize = 2;
            setPageColors(pageGraphic, battleRound, frameTable[battleRound]);
            break;

        case 9:
            loadPageData();
            if(hasSfx)
            {
                hasSfx = false;
                saveOptionsRecord();
            }
            gridSize = 0;
            break;

        case 10:
            // Returning here is required: currentScreen is now null, and the update below would
            // dereference it.
            saveProgressRecord();
            saveRecordZero();
            pageGraphic = null;
            currentScreen = null;
            System.gc();
            _run(enemyMoves[currentMenu][columnWidths.length - 1]);
            return;

        default:
            break;
        }

        // The overlay only animates while the selected rank is not locked.
        if(board[battleRound][battleDamage] != 1)
            currentScreen.update();
        if(wasKeyDown(532480L, 532480L))
            gridSize = 10;
    }

    private static void drawShopScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(compactLayout2)
            paintBackground(g, boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);
        else
            paintBackground(g, 0);
        if(compactLayout2)
        {
            boardSprite.drawFrame(g, 3, 0, 0, 0);
            boardSprite.drawFrame(g, 1, 0, boardSprite.frameHeights[3], 0);
        }
        // While reloading (9) or leaving (10), only the background is drawn.
        if(gridSize == 9)
            return;
        if(gridSize == 10)
            return;
        selectFrame(1);
        int top = (boardSprite.getFrameHeight(3) << 1) / 3;
        drawString(g, (new StringBuffer()).append(gold).append("G").toString(), screenWidth - 2, top, 10);
        int pul_y;
        if(compactLayout2)
            pul_y = boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + lineHeight;
        else
            pul_y = lineHeight;
        int score_y = pul_y + lineHeight;
        restoreFont(0);
        currentScreen.draw(g);
        // The row that has focus is drawn with frame 1: category in states 0 and 6, rank in states
        // 1 and 7.
        selectFrame(gridSize != 0 && gridSize != 6 ? 0 : 1);
        drawString(g, (new StringBuffer()).append("< ").append(getPageText(AngleMath.pageIndex[battleRound])).append(" >").toString(), screenWidth >> 1, pul_y, 33);
        selectFrame(gridSize != 1 && gridSize != 7 ? 0 : 1);
        drawString(g, (new StringBuffer()).append("< ").append(getPageText(rankTextIds[battleDamage])).append(" >").toString(), screenWidth >> 1, score_y, 33);
        selectFrame(0);
        // The price label for a locked rank shows for 3 of every 5 ticks.
        if(board[battleRound][battleDamage] == 1 && animTick % 5 < 3)
        {
            selectFrame(1);
            if(compactLayout2)
                drawRunAt(g, encodeText((new StringBuffer()).append(decodeText(getPageData(677))).append(" ").append(scoreForLevel(battleDamage)).append("G").toString()), screenWidth >> 2, boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (backgroundSprite2.getFrameHeight(0) - lineHeight >> 1), screenWidth >> 1, lineHeight << 1, 3);
            else
                drawRunAt(g, encodeText((new StringBuffer()).append(decodeText(getPageData(677))).append(" ").append(scoreForLevel(battleDamage)).append("G").toString()), screenWidth >> 2, backgroundSprite2.getFrameHeight(0) - lineHeight >> 1, screenWidth >> 1, lineHeight << 1, 3);
            selectFrame(0);
        }
        if(battleDamage == 7 && gridSize != 4 && gridSize != 5)
        {
            drawColorGrid(g);
            if(gridSize == 3)
            {
                int left = (screenWidth - colsPerRow * 15 + 2) / 2;
                int sliderShift = 0;
                int sliderLeft = left + measureText(">") + 3;
                // Channel values map onto a track a quarter of the screen wide. Example: width 240
                // gives a 60 px track, and a value of 128 puts the marker at 30 px.
                int redX = sliderLeft + redValue * (screenWidth >> 2) / 255;
                int greenX = sliderLeft + greenValue * (screenWidth >> 2) / 255;
                int blueX = sliderLeft + blueValue * (screenWidth >> 2) / 255;
                if(!compactLayout2)
                    sliderShift = boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) >> 1;
                g.setColor(0xff0000);
                g.fillRect(sliderLeft, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(redX - 1, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - 1 - sliderShift, 2, 18);
                g.setColor(0x00ff00);
                g.fillRect(sliderLeft, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(greenX - 1, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - 1 - sliderShift, 2, 18);
                g.setColor(0x0000ff);
                g.fillRect(sliderLeft, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(blueX - 1, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - 1 - sliderShift, 2, 18);
                selectFrame(1);
                // The bars are 16 px tall and 32 px apart, so battleXp << 5 moves the arrows to
                // the selected channel's bar.
                drawString(g, "<", sliderLeft - 3, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift + 8 + (battleXp << 5), 10);
                drawString(g, ">", sliderLeft + 3 + (screenWidth >> 2), (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift + 8 + (battleXp << 5), 6);
                g.setColor(0);
                // The preview square mirrors the slider's left margin on the right-hand side.
                g.drawRect(screenWidth - sliderLeft - 32, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - sliderShift, 32, 32);
                g.setColor(frameTable[battleRound][battleTurn]);
                g.fillRect(screenWidth - sliderLeft - 32, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - titleSprite.getFrameHeight(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - sliderShift, 32, 32);
            }
        }
        if(gridSize == 4 || gridSize == 5)
        {
            selectFrame(0);
            lineSpacing = 2;
            // The box is one line taller than the wrapped text and 90% of the screen wide.
            // Example: width 240 gives 216 px, starting at x = 12.
            int boxHeight = (countItems(popupTextCode, screenWidth * 9 / 10) + 1) * (lineHeight + getLineSpacing());
            drawClipBackground(g, screenWidth - screenWidth * 9 / 10 >> 1, screenHeight - titleSprite.getFrameHeight(0) - lineHeight - boxHeight, screenWidth * 9 / 10, boxHeight);
            g.setColor(16628992);
            drawGradientBox(g, screenWidth - screenWidth * 9 / 10 >> 1, screenHeight - titleSprite.getFrameHeight(0) - lineHeight - boxHeight, screenWidth * 9 / 10, boxHeight, 3, 16628992, 16628992);
            drawTextBox(g, popupTextCode, (screenWidth - screenWidth * 9 / 10 >> 1) + 3, screenHeight - titleSprite.getFrameHeight(0) - lineHeight - boxHeight + getLineSpacing(), screenWidth * 9 / 10 - 6, boxHeight, 0, 3);
        }
    }

    // Draws the palette swatches of the current page, padding the last row with empty cells.
    private static void drawColorGrid(Graphics graphics)
    {
        // top is a horizontal margin that centres colsPerRow cells. Example: width 240 and 14
        // columns give (240 - 210 + 2) / 2 = 16.
        int top = (screenWidth - colsPerRow * 15 + 2) / 2;
        // The grid's height is the rounded-up row count times 15, so the grid ends just above the
        // title sprite. Example: 20 swatches in 14 columns gives 2 rows.
        int bottom = screenHeight - titleSprite.frameHeights[0] - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2;
        int x = top;
        int y = bottom;
        for(int t = 0; t < pageSizes[battleRound]; t++)
        {
            graphics.setColor(frameTable[battleRound][t]);
            graphics.fillRect(x, y, 13, 13);
            graphics.setColor(0xffffff);
            graphics.drawRect(x, y, 13, 13);
            // The selected swatch blinks in editing states. On 2 of every 5 ticks it is filled
            // black, with 14 px covering the border; otherwise it gets a double outline.
            if(gridSize != 4 && gridSize != 5 && gridSize >= 2 && t == battleTurn)
                if(animTick % 5 > 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(x, y, 14, 14);
                } else
                {
                    graphics.setColor(16628992);
                    graphics.drawRect(x, y, 13, 13);
                    graphics.drawRect(x + 1, y + 1, 11, 11);
                }
            x += 15;
            // Wraps once x reaches the mirrored right margin. Example: 16 + 14 * 15 = 226 is at
            // least 240 - 16, so the row ends after 14 cells.
            if(x >= screenWidth - top)
            {
                x = top;
                y += 15;
            }
        }

        // Pads the short last row with blank cells. Example: 20 swatches in 14 columns adds 8.
        if(pageSizes[battleRound] % colsPerRow != 0)
        {
            for(int t = pageSizes[battleRound]; t < pageSizes[battleRound] + colsPerRow - pageSizes[battleRound] % colsPerRow; t++)
            {
                graphics.setColor(0);
                graphics.fillRect(x, y, 13, 13);
                graphics.setColor(0xffffff);
                graphics.drawRect(x, y, 13, 13);
                x += 15;
            }

        }
    }

    // Splits the queued texts into lines and records (text id, line index) per line.
    private static void layoutText(int textId, int width) {
        // Slot 0 of the queue is replaced, and any other queued ids are laid out after it, in
        // order.
        columnIndices[0] = textId;
        int[] sources = columnIndices;
        restoreFont(0);
        lineIndex = 0;
        entryCount = 0;
        for (int index = 0; index < sources.length; index++) {
            int lines;
            // An empty text still takes one line, so every queued id appears in the table.
            if ((lines = countItems(sources[index], width)) == 0) {
                lines = 1;
            }
            // The table is allocated once with 512 rows, so all queued texts together must stay
            // within 512 lines.
            if (cachedTiles == null) {
                cachedTiles = new int[512][2];
            }
            for (int line = 0; line < lines; line++) {
                cachedTiles[entryCount + line][0] = sources[index];
                cachedTiles[entryCount + line][1] = line;
            }
            entryCount += lines;
        }
        // visibleLines is recomputed here from rowHeight, replacing whatever the caller set.
        cameraLocked = boxHeight2 / (lineHeight + lineSpacing);
    }

    private static void layoutTextScreen() {
        boxWidth2 = screenWidth - 32;
        // A fixed 56 pixels (10 + 40 + 6) is taken on top of the named blocks. For example, a
        // 320-pixel screen whose blocks sum to 130 leaves 134 pixels, which fits 8 lines of 14 +
        // 2.
        cameraLocked = (boxHeight2 = screenHeight - headerHeight - contentGap - enemyFrame - footerGap
                - bottomMargin - 10 - 40 - 6) / (lineHeight2 + lineSpacing);
        layoutText(columnWidths[1], boxWidth2);
        if (cameraLocked < 3) {
            // Too few lines fit: give the extra block's space to the text.
            cameraLocked = (boxHeight2 += enemyFrame) / (lineHeight2 + lineSpacing);
            listTop = headerHeight + contentGap + 5 + footerGap + 3;
            compactLayout = true;
            // The text is laid out again so that visibleLines, which layoutText recomputes,
            // reflects the enlarged area.
            layoutText(columnWidths[1], boxWidth2);
            return;
        }
        listTop = headerHeight + contentGap + enemyFrame + 5 + footerGap + 3;
        compactLayout = false;
    }

    private static void layoutPopup(int entry) {
        // The popup is inset on each side by one eighth of the width less 6; a 240-pixel width
        // gives 240 - 2 * 24 = 192. The text wraps 8 pixels narrower than the popup, and the popup
        // height adds 6 pixels to the lines.
        infoWidth = screenWidth - ((screenWidth >> 3) - 6 << 1);
        layoutText(commandTable[entry][1], infoWidth - 6 - 2);
        cursorY = entryCount * (lineHeight2 + lineSpacing) + 6;
    }

    private static void loadScores() {
        contentPadding = 5;
        marginX = 20;
        rowCursor = 0;
        if (!hasSavedScores) {
            optionColumn = 0;
            hasSavedScores = false;
        }
        nameKeys = new int[4][];
        labels2 = new String[4][];
        nameLetterIndex = new byte[4];
        labels3[0] = decodeText(getPageData(118));
        labels3[1] = decodeText(getPageData(119));
        labels3[2] = decodeText(getPageData(120));
        labels3[3] = decodeText(getPageData(121));
        labels3[4] = decodeText(getPageData(122));
        labels3[5] = decodeText(getPageData(123));
        labels3[6] = decodeText(getPageData(124));
        labels3[7] = decodeText(getPageData(125));
        labels3[8] = decodeText(getPageData(126));
        labels3[9] = decodeText(getPageData(127));
        labels3[10] = decodeText(getPageData(128));
        for (int index = 0; index < nameLetterIndex.length; index++) {
            // -1 marks an empty name slot, and all four slots start empty.
            nameLetterIndex[index] = -1;
        }
        ByteArrayInputStream stream;
        // Record 4 holds 38 entries in order: 10 easy scores, 10 normal scores, 10 times and 8
        // fighter totals. Each entry is split into a score, a name and the remaining text. A
        // malformed score makes Integer.parseInt throw NumberFormatException, and a missing or
        // empty record falls back to resetScores.
        if ((stream = loadRecord(4)) != null && stream.available() != 0) {
            int available = stream.available();
            byte[] data = new byte[available];
            for (int index = 0; index < available; index++) {
                data[index] = (byte) stream.read();
            }
            // The bytes become a String in the platform's default encoding.
            String record = new String(data, 0, available);
            nameKeys[0] = new int[10];
            labels2[0] = new String[10];
            nameKeys[1] = new int[10];
            labels2[1] = new String[10];
            nameKeys[2] = new int[10];
            labels2[2] = new String[10];
            nameKeys[3] = new int[8];
            labels2[3] = new String[8];
            for (int index = 0; index < nameKeys[0].length; index++) {
                String[] fields = splitThreeFields(record);
                nameKeys[0][index] = Integer.parseInt(fields[0]);
                labels2[0][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < nameKeys[1].length; index++) {
                String[] fields = splitThreeFields(record);
                nameKeys[1][index] = Integer.parseInt(fields[0]);
                labels2[1][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < nameKeys[2].length; index++) {
                String[] fields = splitThreeFields(record);
                nameKeys[2][index] = Integer.parseInt(fields[0]);
                labels2[2][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < nameKeys[3].length; index++) {
                String[] fields = splitThreeFields(record);
                nameKeys[3][index] = Integer.parseInt(fields[0]);
                labels2[3][index] = fields[1];
                record = fields[2];
            }
        } else {
            loadStageTables();
        }
        contentPadding = 5;
        marginX = 20;
        rowCursor = 0;
        optionColumn = 0;
        layoutScoreList();
        layoutScoreList();
    }

    private static void setEntryState(int newState) {
        pendingActions = newState;
        switch (newState) {
            case 0:
                cursorPos = 0;
                setIconStates(0, 2);
                switch (difficulty2) {
                    case 1:
                        {
                            // Entering state 0 credits a tenth of the result as coins and saves at
                            // once, so it must be entered only once per result. For example, 1234
                            // points give 123 coins. Other modes and other states credit nothing.
                            addScore(easyScore / 10);
                            saveRecordZero();
                            return;
                        }
                    case 2:
                        {
                            addScore(normalScore / 10);
                            saveRecordZero();
                            return;
                        }
                    case 4:
                        {
                            addScore(scoreMode4 / 10);
                            saveRecordZero();
                            return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void layoutScoreList() {
        listWidth = screenWidth - 20;
        listHeight = screenHeight - headerHeight - bottomMargin - marginX;
        // A category outside 0 to 3 keeps the previous rowCount.
        switch (optionColumn) {
            case 0:
                rowCount = nameKeys[0].length;
                break;
            case 1:
                rowCount = nameKeys[1].length;
                break;
            case 2:
                rowCount = nameKeys[2].length;
                break;
            case 3:
                rowCount = nameKeys[3].length;
                break;
            default:
                break;
        }
        // If every row fits, the list shrinks to them and scrolling resets; otherwise only whole
        // rows show. With rowHeight 16 and padding 5, ten rows need 170 pixels. If only 120 are
        // available, (120 - 10) / 16 = 6 rows show in a 106-pixel list.
        if (listHeight > rowCount * lineHeight + (contentPadding << 1)) {
            rowCursor = 0;
            visibleRows = rowCount;
            listHeight = rowCount * lineHeight + (contentPadding << 1);
        } else {
            visibleRows = (listHeight - (contentPadding << 1)) / lineHeight;
        }
        listHeight = visibleRows * lineHeight + (contentPadding << 1);
        // The list is centred horizontally and between the header and the footer.
        listLeft = screenWidth - listWidth >> 1;
        listTopY = headerHeight + (screenHeight - headerHeight - bottomMargin - listHeight >> 1);
        labelX = listLeft + labelInset;
        scoreX = listLeft + listWidth - labelInset;
    }

    private static void paintScores(Graphics graphics) {
        paintBackground(graphics, headerHeight + contentGap);
        boardSprite.drawFrame(graphics, 3, 0, 0, 0);
        boardSprite.drawFrame(graphics, 1, 0, headerHeight, 0);
        backdrop.drawFrame(graphics, 0, screenWidth, screenHeight, 0);
        textRenderer.setPalette(1);
        // The title sits two thirds of the way down the header; a 30-pixel header gives 20.
        drawWrappedAt(graphics, menuItemIds[optionColumn], screenWidth - 2, headerHeight / 3 << 1, 10);
        textRenderer.setPalette(0);
        graphics.setColor(3355443);
        graphics.fillRect(listLeft, listTopY, listWidth, listHeight);
        drawGradientBox(graphics, listLeft, listTopY, listWidth, listHeight, 3, 2236962, 16777215);
        arrowImages.drawFrame(graphics, 2, 1, screenHeight >> 1, 0);
        arrowImages.drawFrame(graphics, 3, screenWidth - 1, screenHeight >> 1, 0);
        switch (optionColumn) {
            case 0:
                paintScoreRows(graphics, visibleRows, rowCursor, 0);
                break;
            case 1:
                paintScoreRows(graphics, visibleRows, rowCursor, 1);
                break;
            case 2:
                paintScoreRows(graphics, visibleRows, rowCursor, 2);
                break;
            case 3:
                paintScoreRows(graphics, visibleRows, rowCursor, 3);
                break;
            default:
                break;
        }
        setIconStates(0, 2);
        dirty = false;
    }

    private static void paintScoreRows(Graphics graphics, int rows, int first, int table) {
        textRenderer.setPalette(0);
        // When there are more rows than entries, the count is clamped and no scroll arrows are
        // drawn.
        if (rows > nameKeys[table].length) {
            rows = nameKeys[table].length;
        } else {
            // Scroll arrows below and above the list when more rows exist.
            if (first != nameKeys[table].length - rows) {
                arrowImages.drawFrame(graphics, 1, screenWidth >> 1,
                        listTopY + listHeight + arrowImages.frameHeights[1] + 1, 0);
            }
            if (first != 0) {
                arrowImages.drawFrame(graphics, 0, screenWidth >> 1, listTopY - arrowImages.frameHeights[1] - 1, 0);
            }
        }
        for (int row = 0; row < rows && nameKeys[table] != null; row++) {
            // The row layout follows the global category, so the table passed in must match it.
            // Category 3 names are fighter indices that are turned into fighter names, and
            // category 2 scores are shown as times.
            if (optionColumn == 3) {
                drawString(graphics,
                        new StringBuffer().append("").append(row + 1 + first).append(". ")
                        .append(decodeText(getPageData(AngleMath.pageIndex[Integer.parseInt(labels2[table][row + first])])))
                        .toString(), labelX, listTopY + contentPadding + row * lineHeight, 20);
            } else {
                drawString(graphics,
                        new StringBuffer().append("").append(row + 1 + first).append(". ")
                        .append(labels2[table][row + first]).toString(),
                        labelX, listTopY + contentPadding + row * lineHeight, 20);
            }
            if (optionColumn == 2) {
                drawString(graphics, formatTime(nameKeys[table][row + first]), scoreX,
                        listTopY + contentPadding + row * lineHeight, 24);
            } else {
                drawString(graphics, String.valueOf(nameKeys[table][row + first]), scoreX,
                        listTopY + contentPadding + row * lineHeight, 24);
            }
            // Every row but the last gets a two-pixel rule: a 0x555555 line over a black one.
            if (row != rows - 1) {
                graphics.setColor(5592405);
                graphics.fillRect(labelX, listTopY + contentPadding + row * lineHeight + lineHeight, scoreX - labelX + 1, 1);
                graphics.setColor(0);
                graphics.fillRect(labelX, listTopY + contentPadding + row * lineHeight + lineHeight + 1,
                        scoreX - labelX + 1, 1);
            }
        }
    }

    private static void updateNameEntry() {
        frameCounter += frameDelta;
        switch (pendingActions) {
            case 0:
                if (wasKeyDown(32784L, 32772L)) {
                    if (--cursorPos < 0) {
                        cursorPos = 0;
                    }
                } else if (wasKeyDown(65600L, 65792L)) {
                    // The cursor cannot move past an empty slot, so a name is typed from left to
                    // right.
                    if (nameLetterIndex[cursorPos] == -1) {
                        break;
                    }
                    if (++cursorPos > nameLetterIndex.length - 1) {
                        cursorPos = nameLetterIndex.length - 1;
                    }
                } else if (!wasKeyDown(131076L, 131136L) && !isKeyTapped(131076L, 131136L)) {
                    if (!wasKeyDown(262400L, 262160L) && !isKeyTapped(262400L, 262160L)) {
                        if (wasKeyDown(16416L, 16416L) || wasKeyDown(4096L, 4096L)) {
                            // The name is accepted only when it holds a real letter and starts with one.
                            int empty = 1;
                            for (int index = 0; index < nameLetterIndex.length; index++) {
                                if (nameLetterIndex[index] >= 0 && nameLetterIndex[index] < alphabet.length - 1) {
                                    empty = 0;
                                    break;
                                }
                            }
                            // The alphabet's last character never counts as a letter, here or in
                            // the softkey checks below.
                            if (nameLetterIndex[0] < 0 || nameLetterIndex[0] == alphabet.length - 1) {
                                empty = 1;
                            }
                            if (empty == 0) {
                                enteredName = "";
                                // Empty slots inside the name become '.', and trailing empty slots
                                // are dropped. For example, slots A, empty, B, empty give "A.B".
                                for (int index = 0; index < nameLetterIndex.length; index++) {
                                    int restEmpty = 1;
                                    for (int rest = index; rest < nameLetterIndex.length; rest++) {
                                        if (nameLetterIndex[rest] >= 0) {
                                            restEmpty = 0;
                                        }
                                    }
                                    if (restEmpty != 0) {
                                        break;
                                    }
                                    enteredName = new StringBuffer().append(enteredName)
                                            .append(nameLetterIndex[index] >= 0
                                            ? new StringBuffer().append("").append(alphabet[nameLetterIndex[index]]).toString()
                                            : ".")
                                            .toString();
                                }
                                switch (difficulty2) {
                                    case 1:
                                        insertScore(easyScore, difficulty2, enteredName);
                                        break;
                                    case 2:
                                        insertScore(normalScore, difficulty2, enteredName);
                                        break;
                                    // Challenge mode ranks the elapsed time, not challengeScore;
                                    // challengeScore only feeds the coin award.
                                    case 4:
                                        insertScore(dodgeTime, difficulty2, enteredName);
                                        break;
                                    default:
                                        break;
                                }
                                setEntryState(1);
                                closeDialog();
                                clearKeys();
                            }
                        }
                    } else {
                        // Down wraps through the empty state. A slot at -1 steps to the
                        // last-but-one character, and a slot at 0 steps to -1 and then to the last
                        // character. With 27 characters, -1 becomes 25 and 0 becomes 26.
                        nameLetterIndex[cursorPos]--;
                        if (nameLetterIndex[cursorPos] < -1) {
                            nameLetterIndex[cursorPos] = (byte) (alphabet.length - 2);
                        }
                        if (nameLetterIndex[cursorPos] < 0) {
                            nameLetterIndex[cursorPos] = (byte) (alphabet.length - 1);
                            // When the last character is '-', landing on it clears this slot and
                            // every slot after it. The name gets shorter instead of holding a
                            // dash.
                            if (alphabet[nameLetterIndex[cursorPos]] == '-') {
                                for (int slot = cursorPos; slot < nameLetterIndex.length; slot++) {
                                    nameLetterIndex[slot] = -1;
                                }
                            }
                        }
                        // The first softkey depends on whether slot 0 holds a real letter, which
                        // is the same test the accept path uses.
                        if (nameLetterIndex[0] >= 0 && nameLetterIndex[0] < alphabet.length - 1) {
                            setIconStates(5, 2);
                        } else {
                            setIconStates(1, 2);
                        }
                    }
                } else {
                    // Up wraps from the last character back to 0, and an empty slot at -1 goes to
                    // the first character. Landing on '-' clears everything from the cursor to the
                    // end.
                    nameLetterIndex[cursorPos] = (byte) ((nameLetterIndex[cursorPos] + 1) % alphabet.length);
                    if (alphabet[nameLetterIndex[cursorPos]] == '-') {
                        for (int slot = cursorPos; slot < nameLetterIndex.length; slot++) {
                            nameLetterIndex[slot] = -1;
                        }
                    }
                    if (nameLetterIndex[0] >= 0 && nameLetterIndex[0] < alphabet.length - 1) {
                        setIconStates(5, 2);
                    } else {
                        setIconStates(1, 2);
                    }
                }
                // Only the open entry state adds to entryTime, while blinkTime runs in every
                // state.
                animFrames += frameDelta;
                break;
            default:
                break;
        }
        // The exit keys work in any entry state and leave without storing a score. With gameMode
        // set to -1, a later setEntryState(0) credits nothing.
        if (wasKeyDown(532480L, 532480L)) {
            gameOver = false;
            difficulty2 = -1;
            setNextState(80);
            closeDialog();
            clearKeys();
        }
    }

    private static void paintNameEntry(Graphics graphics) {
        // The box height is half the screen less one line, but at least five lines. A 320-pixel
        // screen with 16-pixel lines gives 144.
        int boxHeight = (screenHeight >> 1) - lineHeight2 >= lineHeight2 * 5 ? (screenHeight >> 1) - lineHeight2 : lineHeight2 * 5;
        // The box width is four fifths of the screen width, so 240 gives 192.
        int boxWidth = (screenWidth << 2) / 5;
        int third = boxHeight / 3;
        switch (pendingActions) {
            case 0:
                {
                    String modeName = "";
                    int score = 0;
                    int coins = 0;
                    switch (difficulty2) {
                        case 1:
                            modeName = decodeText(getPageData(50));
                            score = easyScore;
                            coins = easyScore / 10;
                            break;
                        case 2:
                            modeName = decodeText(getPageData(51));
                            score = normalScore;
                            coins = normalScore / 10;
                            break;
                        case 4:
                            modeName = decodeText(getPageData(708));
                            score = scoreMode4;
                            coins = scoreMode4 / 10;
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    restoreFont(1);
                    textRenderer.setPalette(0);
                    int boxTop = 16;
                    int showMode = 1;
                    int textY = 16;
                    // Shrink the margins on short screens, then drop the mode line.
                    if (boxHeight + 16 + titleSprite.frameHeights[0] + 2 * lineHeight2 + 32 > screenHeight) {
                        boxTop = 1;
                        if (boxHeight + 1 + titleSprite.frameHeights[0] + 2 * lineHeight2 + 32 > screenHeight) {
                            showMode = 0;
                            boxHeight = 4 * lineHeight2;
                        }
                    } else {
                        textY += 4;
                    }
                    graphics.setColor(3750201);
                    graphics.fillRect((screenWidth - boxWidth) / 2, boxTop, boxWidth, boxHeight);
                    drawString(graphics, decodeText(getPageData(659)), screenWidth >> 1, textY, 17);
                    if (showMode != 0) {
                        textY += lineHeight2;
                        drawString(graphics, modeName, screenWidth >> 1, textY, 17);
                    }
                    int timeY = textY + lineHeight2;
                    if (difficulty2 == 4) {
                        drawString(graphics, formatTime(dodgeTime), screenWidth >> 1, timeY, 17);
                    }
                    int resultY = timeY + lineHeight2;
                    drawString(graphics, decodeText(getPageData(660)), 52, resultY + (boxHeight - resultY + boxTop >> 1), 6);
                    drawString(graphics, new StringBuffer().append(score).append(" ").append(getPageText(94)).toString(),
                            boxWidth + 20, resultY + (boxHeight - resultY + boxTop >> 1) - third / 4, 10);
                    frameImage.drawFrame(graphics, 1, boxWidth + 20 - frameImage.frameWidths[1],
                            resultY + (boxHeight - resultY + boxTop >> 1) + third / 4 - (frameImage.frameHeights[1] >> 1), 0);
                    drawString(graphics, new StringBuffer().append(coins).append(" ").toString(),
                            boxWidth + 20 - frameImage.frameWidths[1],
                            resultY + (boxHeight - resultY + boxTop >> 1) + third / 4, 10);
                    drawString(graphics, getPageText(53), screenWidth >> 1, boxTop + boxHeight + 32, 33);
                    // The name row spans four underscore widths plus three gaps of (screenWidth -
                    // 128) / 4; a 240-pixel width gives 28-pixel gaps. Below 128 pixels wide, the
                    // gap turns negative and the slots overlap.
                    int nameWidth = measureText("_") * nameLetterIndex.length
                            + (screenWidth - 128) / nameLetterIndex.length * (nameLetterIndex.length - 1);
                    int nameX = (screenWidth >> 1) - nameWidth / 2;
                    int charGap = (screenWidth - 128) / nameLetterIndex.length;
                    for (int slot = 0; slot < nameLetterIndex.length; slot++) {
                        // The slot under the cursor blinks.
                        if (slot != cursorPos || slot == cursorPos && frameCounter / 200 % 2 == 0) {
                            if (nameLetterIndex[slot] != -1) {
                                drawString(graphics,
                                        new StringBuffer().append("").append(alphabet[nameLetterIndex[slot]]).toString(),
                                        nameX + (charGap + measureText("_")) * slot, boxTop + boxHeight + 48 + 4, 36);
                            } else {
                                drawString(graphics, "_", nameX + (charGap + measureText("_")) * slot,
                                        boxTop + boxHeight + 48 + 4, 36);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void insertScore(int score, int mode, String name) {
        byte fighter = packBytes[currentFrame];
        int position = 0;
        switch (mode) {
            case 1:
                // Ranks run highest first. The loop stops at the first score not above the new
                // one, so a tie goes above the older equal entry. A score past the last row is not
                // listed, but the best score still updates.
                for (; position < nameKeys[0].length && nameKeys[0][position] > score; position++) {}
                if (position < nameKeys[0].length) {
                    // Shifting from the bottom drops the last entry.
                    for (int index = nameKeys[0].length - 1; index > position; index--) {
                        nameKeys[0][index] = nameKeys[0][index - 1];
                        labels2[0][index] = labels2[0][index - 1];
                    }
                    nameKeys[0][position] = score;
                    labels2[0][position] = name;
                }
                if (score > bestScore) {
                    bestScore = score;
                }
                break;
            case 2:
                for (; position < nameKeys[1].length && nameKeys[1][position] > score; position++) {}
                if (position < nameKeys[1].length) {
                    for (int index = nameKeys[1].length - 1; index > position; index--) {
                        nameKeys[1][index] = nameKeys[1][index - 1];
                        labels2[1][index] = labels2[1][index - 1];
                    }
                    nameKeys[1][position] = score;
                    labels2[1][position] = name;
                }
                if (score > cursorY2) {
                    cursorY2 = score;
                }
                break;
            case 4:
                // Times: the lowest ranks first.
                for (; position < nameKeys[2].length && nameKeys[2][position] < score; position++) {}
                if (position < nameKeys[2].length) {
                    for (int index = nameKeys[2].length - 1; index > position; index--) {
                        nameKeys[2][index] = nameKeys[2][index - 1];
                        labels2[2][index] = labels2[2][index - 1];
                    }
                    nameKeys[2][position] = score;
                    labels2[2][position] = name;
                }
                // bestTime only ever goes down, so it must start above any real time.
                if (score < cursorLimit) {
                    cursorLimit = score;
                }
                break;
            default:
                break;
        }
        int entry;
        // Table 3 names hold fighter indices as decimal text, so each one must parse as an
        // integer. A fighter with no entry leaves every total unchanged.
        for (entry = 0; entry < labels2[3].length && Integer.parseInt(labels2[3][entry]) != fighter; entry++) {}
        if (entry != labels2[3].length) {
            switch (mode) {
                case 1:
                case 2:
                    // Easy and normal results add to the fighter's running total, while a
                    // challenge result adds nothing.
                    nameKeys[3][entry] += score;
                    break;
                case 4:
                    {
                        int[] totals = nameKeys[3];
                        totals[entry] = totals[entry];
                        break;
                    }
                default:
                    break;
            }
            // Move the fighter's total up while it beats the entry above.
            for (; entry > 0 && nameKeys[3][entry - 1] < nameKeys[3][entry]; entry--) {
                // A fighter only passes one with a strictly lower total, so ties keep their order.
                int total = nameKeys[3][entry - 1];
                String fighterId = labels2[3][entry - 1];
                nameKeys[3][entry - 1] = nameKeys[3][entry];
                labels2[3][entry - 1] = labels2[3][entry];
                nameKeys[3][entry] = total;
                labels2[3][entry] = fighterId;
            }
        }
        // The tables are saved after every insert, including one that did not place.
        saveRecordFour();
    }

    // Formats milliseconds as h:mm:ss.
    private static String formatTime(int millis) {
        // Hours are not padded, while minutes and seconds get a leading zero below 10. For
        // example, 3725000 gives 1:02:05.
        String hours = new StringBuffer().append("").append(millis / 3600000).append(":").toString();
        String minutes;
        if (millis % 3600000 / 60000 < 10) {
            minutes = new StringBuffer().append(hours).append("0").append(millis % 3600000 / 60000).append(":").toString();
        } else {
            minutes = new StringBuffer().append(hours).append(millis % 3600000 / 60000).append(":").toString();
        }
        String seconds;
        if (millis % 60000 / 1000 < 10) {
            seconds = new StringBuffer().append(minutes).append("0").append(millis % 60000 / 1000).toString();
        } else {
            seconds = new StringBuffer().append(minutes).append(millis % 60000 / 1000).toString();
        }
        return seconds;
    }

    /**
     * Input is ignored until the entries have finished sliding in. Up and down wrap across items
     * 1..length-3; at least one item must be visible or the skip loops never end.
     */
    private static void moveCursor()
    {
        if(scrolledToEnd)
        {
            if(wasKeyDown(131076, 131136) || isKeyTapped(131076, 131136))
            {
                // skip entries flagged as hidden (0x1000)
                do
                    if(--cursorIndex <= 0)
                        cursorIndex = columnWidths.length - 3;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                updateTextWidth();
                return;
            }
            if(wasKeyDown(262400, 262160) || isKeyTapped(262400, 262160))
            {
                do
                    if(++cursorIndex > columnWidths.length - 3)
                        cursorIndex = 1;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                updateTextWidth();
                return;
            }
            // Left and right only change values on menus 1, 3, 9, 16 and 36, left passing false
            // and right true; on every other menu they are swallowed.
            if(wasKeyDown(32784, 32772))
            {
                switch(currentMenu)
                {
                case 1: // '\001'
                case 3: // '\003'
                case 9: // '\t'
                case 16: // '\020'
                case 36: // '$'
                    if(enemyMoves[currentMenu][cursorIndex] == 60)
                        cycleMusicVolume(false);
                    if(enemyMoves[currentMenu][cursorIndex] == 61)
                        cycleDifficulty(false);
                    if(enemyMoves[currentMenu][cursorIndex] == 62)
                        cycleStage(false);
                    if(enemyMoves[currentMenu][cursorIndex] == 5)
                        cycleOption(false);
                    if(enemyMoves[currentMenu][cursorIndex] == 6)
                    {
                        toggleMode();
                        return;
                    }
                    break;

                default:
                    return;
                }
            } else
            if(wasKeyDown(65600, 65792))
            {
                switch(currentMenu)
                {
                case 1: // '\001'
                case 3: // '\003'
                case 9: // '\t'
                case 16: // '\020'
                case 36: // '$'
                    if(enemyMoves[currentMenu][cursorIndex] == 60)
                        cycleMusicVolume(true);
                    if(enemyMoves[currentMenu][cursorIndex] == 61)
                        cycleDifficulty(true);
                    if(enemyMoves[currentMenu][cursorIndex] == 62)
                        cycleStage(true);
                    if(enemyMoves[currentMenu][cursorIndex] == 5)
                        cycleOption(true);
                    if(enemyMoves[currentMenu][cursorIndex] == 6)
                    {
                        toggleMode();
                        return;
                    }
                    break;

                default:
                    return;
                }
            } else
            {
                // These two keys fire the commands in the second-to-last and last slots, whatever
                // the cursor is on.
                if(wasKeyDown(4096, 4096))
                {
                    _run(enemyMoves[currentMenu][columnWidths.length - 2]);
                    return;
                }
                if(wasKeyDown(532480, 532480))
                {
                    _run(enemyMoves[currentMenu][columnWidths.length - 1]);
                    return;
                }
                if(wasKeyDown(20512, 20512))
                    _run(enemyMoves[currentMenu][cursorIndex]);
            }
        }
    }

    private static void layoutMenu(int i)
    {
        int j = lineHeight;
        footerGap = 10;
        arrowSize = arrowImages.frameHeights[1];
        // k is the height of all fixed chrome; if that plus two rows won't fit, the layout goes
        // compact and drops enemyFrame from the top offset.
        int k = headerHeight + contentGap + enemyFrame + bottomMargin + (footerGap << 1) + (arrowSize << 1);
        // Menu 1 starts one row above mid-screen and keeps whatever compactLayout was set before.
        if(i == 1)
            contentTop = (screenHeight >> 1) - j;
        else
        if(screenHeight < k + (j << 1))
        {
            compactLayout = true;
            contentTop = headerHeight + contentGap + (footerGap << 1);
        } else
        {
            compactLayout = false;
            contentTop = headerHeight + contentGap + enemyFrame + (footerGap << 1);
        }
        footerY = headerHeight + contentGap;
        contentBottom = screenHeight - bottomMargin;
        visibleItemCount = 0;
        firstSelectable = -1;
        // Slot 0 is the header and the last two are command slots, so only 1..length-3 are items;
        // firstSelectable stays -1 when every item is hidden.
        for(int l = 1; l <= commandTable[i].length - 3; l++)
            if((commandTable[i][l] & 0x1000) == 0)
            {
                if(firstSelectable == -1)
                    firstSelectable = l;
                visibleItemCount++;
            }

        // Rows left between the two scroll arrows; e.g. 200 pixels of content, 10-pixel arrows and
        // 18-pixel lines give (200 - 20) / 18 = 10. Clamped to 1 so the window array in
        // computeVisibleRange is never empty.
        pageSize = (contentBottom - contentTop - (arrowSize << 1)) / lineHeight;
        if(pageSize == 0)
            pageSize = 1;
        // Keeps the cursor off the header slot and any leading hidden items.
        if(cursorIndex < firstSelectable)
            cursorIndex = firstSelectable;
    }

    private static void paintMenu(Graphics graphics)
    {
        Graphics g = graphics;
        int i = enemyFrame;
        if(compactLayout)
            i = 0;
        // Centres the title and background sprites in the height left under the header; compact
        // layout drops enemyFrame from that sum.
        paintBackground(g, (screenHeight + headerHeight + contentGap + i - titleSprite.frameHeights[0] - backgroundSprite2.frameHeights[0]) >> 1);
        if(currentMenu == 0 && pendingAction == -1)
            boardSprite.drawFrame(g, 1, 0, headerHeight, 0);
        if(currentMenu != 1 && (currentMenu != 0 || pendingAction != -1))
        {
            backdrop.drawFrame(g, 0, screenWidth, screenHeight, 0);
            boardSprite.drawFrame(g, 3, 0, 0, 0);
            boardSprite.drawFrame(g, 1, 0, headerHeight, 0);
            if(!compactLayout)
                cursorSprite.drawFrame(g, 0, screenWidth >> 1, footerY + footerGap, 0);
        }
        restoreFont(0);
        int k;
        // Header 26 means no title glyph; menu 0 instead titles the page with the selected entry's
        // label from labelTable.
        if((k = columnWidths[0]) != 26)
        {
            textRenderer.setPalette(1);
            int l = (boardSprite.frameHeights[3] << 1) / 3;
            if(currentMenu == 0)
                drawWrapped(graphics, labelTable[cursorIndex - 1], screenWidth - 2, l, 10);
            else
                drawWrappedAt(graphics, k, screenWidth - 2, l, 10);
        }
        textRenderer.setPalette(0);
        // Three or fewer slots means only the header and the two command slots, so there are no
        // rows.
        if(commandTable[currentMenu].length <= 3)
            return;
        hintTimer = boardSprite.frameWidths[6] << 1;
        int k1 = contentTop;
        computeVisibleRange();
        byte j1 = 0;
        for(int l1 = firstVisible; l1 < columnWidths.length - 2 && j1 < pageSize; l1++)
        {
            if(!scrolledToEnd && l1 > menuBaseY || (columnWidths[l1] & 0x1000) != 0)
                continue;
            // During the reveal nothing after menuBaseY is drawn, so the shifted entry is always
            // the last row and the changed hintTimer is not reused.
            if(!scrolledToEnd && l1 == menuBaseY)
                hintTimer -= menuY;
            j1++;
            int i2 = hintTimer;
            textRenderer.setPalette(0);
            if(scrolledToEnd && l1 == cursorIndex)
            {
                int drawY = k1;
                graphics.setColor(0);
                graphics.fillRect(0, drawY, screenWidth, lineHeight);
                short yy = boardSprite.frameWidths[6];
                boardSprite.drawFrame(graphics, 6, yy, drawY + (lineHeight >> 1), 0);
                textRenderer.setPalette(1);
            }
            switch(columnWidths[l1])
            {
            // Deliberate fall-through: 22 is drawn like any plain label, only in style 2.
            case 22: // '\026'
                textRenderer.setPalette(2);
            default:
                drawWrappedAt(graphics, columnWidths[l1], i2, k1, frameDelay);
                break;

            // 26 is a slot filled from stringTable via entryIds; outside menu 0 it draws nothing.
            case 26: // '\032'
                if(currentMenu == 0)
                    drawWrapped(graphics, stringTable[entryIds[l1 - 1]], i2, k1, frameDelay);
                break;

            // Under header 58 this label stands alone; elsewhere it shows label: value like the
            // cases below.
            case 73: // 'I'
                if(columnWidths[0] == 58)
                {
                    drawWrappedAt(graphics, columnWidths[l1], i2, k1, frameDelay);
                    break;
                }
                drawString(graphics, getPageText(columnWidths[l1]) + ": " + getPageText(hudVisible), i2, k1, frameDelay);
                break;

            case 77: // 'M'
                drawString(graphics, getPageText(columnWidths[l1]) + ": " + getPageText(helpTextId), i2, k1, frameDelay);
                break;

            case 78: // 'N'
                drawString(graphics, getPageText(columnWidths[l1]) + ": " + getPageText(moveTicks), i2, k1, frameDelay);
                break;

            case 79: // 'O'
                drawString(graphics, getPageText(columnWidths[l1]) + ": " + getPageText(cancelTextId), i2, k1, frameDelay);
                break;

            case 59: // ';'
                drawString(graphics, getPageText(columnWidths[l1]) + ": " + getPageText(menuHeight), i2, k1, frameDelay);
                break;

            case 60: // '<'
                drawString(graphics, getPageText(columnWidths[l1]) + ": " + getPageText(paused2 ? 679 : 680), i2, k1, frameDelay);
                break;
            }
            // Entries 708 and 709 get a right-edge marker: frame 4 while testAwarded(0 or 1) is
            // false, otherwise frame 5 when hasBgm or hasSfx is set; header 667 suppresses both.
            if(columnWidths[l1] == 708 && !testAwarded(0) || columnWidths[l1] == 709 && !testAwarded(1))
            {
                if(columnWidths[0] != 667)
                    boardSprite.drawFrame(graphics, 4, screenWidth - i2, k1 + (lineHeight * 7) / 8, 0);
            } else
            if((columnWidths[l1] == 708 && hasBgm || columnWidths[l1] == 709 && hasSfx) && columnWidths[0] != 667)
                boardSprite.drawFrame(graphics, 5, screenWidth - i2, k1 + (lineHeight * 7) / 8, 0);
            k1 += lineHeight;
        }

        // Each frame the entry at menuBaseY moves menuY back by a third of the screen width; at
        // 240 pixels wide it is drawn at offsets 240, 160 and 80, then the next visible entry
        // starts at 240. The reveal ends past the last item or once a full page was drawn this
        // frame.
        if(!scrolledToEnd)
        {
            // entries slide in one by one until the page is filled
            if(menuY - screenWidth / 3 <= 0)
            {
                do
                {
                    menuBaseY++;
                    menuY = screenWidth;
                } while((columnWidths[menuBaseY] & 0x1000) != 0 && menuBaseY < columnWidths.length - 2);
                if(menuBaseY >= columnWidths.length - 2 || j1 >= pageSize)
                    scrolledToEnd = true;
            } else
            {
                menuY -= screenWidth / 3;
            }
        } else
        {
            if(firstVisible > 1)
                if(compactLayout)
                    arrowImages.drawFrame(graphics, 0, screenWidth >> 1, footerY + 2, 0);
                else
                    arrowImages.drawFrame(graphics, 0, screenWidth >> 1, footerY + footerGap + enemyFrame + 2, 0);
            int l2 = 0;
            // Hidden items shorten the list, so the down arrow compares against the visible count.
            for(int j3 = 1; j3 <= columnWidths.length - 3; j3++)
                if((columnWidths[j3] & 0x1000) != 0)
                    l2++;

            if(firstVisible < columnWidths.length - 2 - pageSize - l2)
                arrowImages.drawFrame(graphics, 1, screenWidth >> 1, screenHeight - bottomMargin - 2, 0);
        }
        if(currentMenu == 1 || currentMenu == 2)
            setIconStates(5, 0);
        else
        if(currentMenu == 15)
            if(enemyMoves[15][cursorIndex] == 53)
            {
                if(!testAwarded(0))
                    setIconStates(0, 2);
                else
                    setIconStates(5, 2);
            } else
            if(enemyMoves[15][cursorIndex] == 54)
            {
                if(!testAwarded(1))
                    setIconStates(0, 2);
                else
                    setIconStates(5, 2);
            } else
            {
                setIconStates(5, 2);
            }
        else
            setIconStates(5, 2);
        textRenderer.setPalette(0);
        dirty = false;
    }

    /**
     * Picks the first row so the cursor sits about half a page from the top, pinned to the top or
     * bottom near the ends. Needs cursorIndex on a visible entry at or after firstSelectable, as
     * layoutMenu and layoutBox leave it; with no visible entry up to the cursor, k[l - 1] would
     * read index -1.
     */
    private static void computeVisibleRange()
    {
        firstVisible = 1;
        if(visibleItemCount > pageSize)
        {
            int i = pageSize >> 1;
            int[] k = new int[pageSize];
            int l = 0;
            int i1 = 0;
            // k keeps the last pageSize visible indices up to the cursor, newest first, so k[n] is
            // the entry n rows above the cursor; l counts visible entries up to the cursor, i1
            // those after it.
            for(int j1 = firstSelectable; j1 < columnWidths.length - 2; j1++)
            {
                if((columnWidths[j1] & 0x1000) != 0)
                    continue;
                if(j1 <= cursorIndex)
                {
                    l++;
                    for(int k1 = k.length - 1; k1 > 0; k1--)
                        k[k1] = k[k1 - 1];

                    k[0] = j1;
                } else
                {
                    i1++;
                }
                if(firstSelectable == -1)
                    firstSelectable = j1;
            }

            // Example with pageSize 5 (i = 2) and visible entries 1..10: cursor on 7 leaves i1 = 3
            // >= 2, so firstVisible = k[2] = 5 and rows 5..9 show; cursor on 9 leaves i1 = 1, so
            // k[3] = 6 and rows 6..10 fill the page. With fewer than i entries above, the page
            // starts at the first one.
            if(i1 >= pageSize - i - 1)
            {
                if(l > i)
                    firstVisible = k[i];
                else
                    firstVisible = k[l - 1];
            } else
            {
                firstVisible = k[pageSize - i1 - 1];
            }
        } else
        {
            firstVisible = firstSelectable;
        }
    }

    /**
     * Width of the selected row as drawn: value text plus ": " for entries 59 and 60, then the
     * label. Menu 0 discards that and measures only its stringTable entry.
     */
    private static void updateTextWidth()
    {
        if(columnWidths[cursorIndex] == 59)
            fadeLevel = measureRun(getPageData(menuHeight)) + measureRun(encodeText(": "));
        else
        if(columnWidths[cursorIndex] == 60)
            fadeLevel = measureRun(getPageData(paused2 ? 679 : 680)) + measureRun(encodeText(": "));
        else
            fadeLevel = 0;
        if(currentMenu == 0)
        {
            fadeLevel = measureRun(stringTable[entryIds[cursorIndex - 1]]);
            return;
        } else
        {
            fadeLevel += measureRun(getPageData(columnWidths[cursorIndex]));
            return;
        }
    }

    /**
     * Opens the scrolling text for difficulty2; values outside 1..4 leave text id 0.
     */
    private static void openDetailPage(int id)
    {
        firstVisible = 1;
        // Makes paintBox redraw the whole screen under the box.
        abortRequested = true;
        int textId2 = 0;
        switch(difficulty2)
        {
        case 1: // '\001'
            textId2 = 682;
            break;

        case 2: // '\002'
            textId2 = 683;
            break;

        case 3: // '\003'
            textId2 = 684;
            break;

        case 4: // '\004'
            textId2 = 685;
            break;
        }
        detailWidth = (screenWidth - 24) - (boardSprite.frameWidths[6] << 1);
        // Font 1 is selected before counting so line breaks match the font paintBox uses on menu
        // 33.
        restoreFont(1);
        lineIndex = 0;
        entryCount = 0;
        int k;
        // A text that wraps to nothing still gets one row.
        if((k = countItems(textId2, detailWidth)) == 0)
            k = 1;
        // The line cache is allocated once with 512 rows and never grows; each row holds a text id
        // and a line number within that text, so a text longer than 512 lines runs past its end.
        if(cachedTiles == null)
            cachedTiles = new int[512][2];
        for(int textId1 = 0; textId1 < k; textId1++)
        {
            cachedTiles[entryCount + textId1][0] = textId2;
            cachedTiles[entryCount + textId1][1] = textId1;
        }

        entryCount += k;
        layoutBox(id);
        // Number of whole lines that fit in boxHeight2 at once.
        cameraLocked = boxHeight2 / (cameraX2 + lineSpacing);
        stopCurrentSound();
    }

    /**
     * Menu 33 scrolls lineIndex within 0..entryCount - cameraLocked; 31 and 32 only confirm or go
     * back; the option menus move the cursor like moveCursor but leave selectedTextWidth
     * unchanged.
     */
    private static void processInput()
    {
        switch(currentMenu)
        {
        case 33: // '!'
            if(isKeyDown(131076, 131136) || wasKeyDown(131076, 131136))
            {
                if(lineIndex > 0)
                    lineIndex--;
                return;
            }
            if(isKeyDown(262400, 262160) || wasKeyDown(262400, 262160))
            {
                if(lineIndex < entryCount - cameraLocked)
                    lineIndex++;
                return;
            }
            if(wasKeyDown(532480, 532480))
            {
                _run(enemyMoves[currentMenu][columnWidths.length - 1]);
                return;
            }
            break;

        case 31: // '\037'
        case 32: // ' '
            if(wasKeyDown(4096, 4096))
            {
                _run(enemyMoves[currentMenu][cursorIndex]);
                return;
            }
            if(wasKeyDown(532480, 532480))
            {
                _run(enemyMoves[currentMenu][columnWidths.length - 1]);
                return;
            }
            break;

        case 9: // '\t'
        case 36: // '$'
        case 37: // '%'
        case 39: // '\''
            if(wasKeyDown(131076, 131136) || isKeyTapped(131076, 131136))
            {
                do
                    if(--cursorIndex <= 0)
                        cursorIndex = columnWidths.length - 3;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                return;
            }
            if(wasKeyDown(262400, 262160) || isKeyTapped(262400, 262160))
            {
                do
                    if(++cursorIndex > columnWidths.length - 3)
                        cursorIndex = 1;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                return;
            }
            // Left calls cycleOption(false) and cycleOptionA/B/C(1), which step down; right steps
            // up.
            if(wasKeyDown(32784, 32772))
            {
                if(enemyMoves[currentMenu][cursorIndex] == 5)
                    cycleOption(false);
                if(enemyMoves[currentMenu][cursorIndex] == 6)
                    toggleMode();
                if(enemyMoves[currentMenu][cursorIndex] == 150)
                    cycleOptionA(1);
                if(enemyMoves[currentMenu][cursorIndex] == 151)
                    cycleOptionB(1);
                if(enemyMoves[currentMenu][cursorIndex] == 152)
                {
                    cycleOptionC(1);
                    return;
                }
                break;
            }
            if(wasKeyDown(65600, 65792))
            {
                if(enemyMoves[currentMenu][cursorIndex] == 5)
                    cycleOption(true);
                if(enemyMoves[currentMenu][cursorIndex] == 6)
                    toggleMode();
                if(enemyMoves[currentMenu][cursorIndex] == 150)
                    cycleOptionA(0);
                if(enemyMoves[currentMenu][cursorIndex] == 151)
                    cycleOptionB(0);
                if(enemyMoves[currentMenu][cursorIndex] == 152)
                {
                    cycleOptionC(0);
                    return;
                }
                break;
            }
            if(wasKeyDown(20512, 20512) || wasKeyDown(4096, 4096))
            {
                _run(enemyMoves[currentMenu][cursorIndex]);
                if(enemyMoves[currentMenu][cursorIndex] == 120)
                    return;
                break;
            }
            if(wasKeyDown(532480, 532480))
            {
                _run(enemyMoves[currentMenu][columnWidths.length - 1]);
                return;
            }
            break;
        }
    }

    /**
     * Despite its name, textId is a menu index into commandTable; the box height comes from menu
     * 36's item count while visibility and paging use menu textId.
     */
    private static void layoutBox(int textId)
    {
        frameTop = frameImage.frameHeights[0];
        arrowSize = 20;
        boxWidth3 = screenWidth - 21;
        // + binds tighter than <<, so this is (frameTop + arrowSize) * 2: with frameTop 16 that
        // gives 72 pixels of frame and arrow room plus one lineHeight per item of menu 36.
        boxHeight3 = (frameTop + arrowSize << 1) + (commandTable[36].length - 3) * lineHeight;
        // A box too tall for the screen is cut to the space between header and bottom margin.
        if(boxHeight3 > screenHeight - (bottomMargin << 1))
            boxHeight3 = screenHeight - headerHeight - bottomMargin - marginX;
        iconWidth = boardSprite.frameWidths[6];
        // Also (screenWidth - boxWidth3) / 2; with boxWidth3 = screenWidth - 21 the box starts 10
        // pixels in.
        boxX = screenWidth - boxWidth3 >> 1;
        boxY = screenHeight - boxHeight3 >> 1;
        innerX = boxX + (iconWidth << 1);
        // Text area for menu 33's lines, 4 pixels short of the space between frame and arrows.
        boxHeight2 = boxHeight3 - frameTop - (arrowSize << 1) - 4;
        visibleItemCount = 0;
        firstSelectable = -1;
        for(int i = 1; i <= commandTable[textId].length - 3; i++)
            if((commandTable[textId][i] & 0x1000) == 0)
            {
                if(firstSelectable == -1)
                    firstSelectable = i;
                visibleItemCount++;
            }

        pageSize = (boxHeight3 - frameTop - (arrowSize << 1)) / lineHeight;
        if(pageSize == 0)
            pageSize = 1;
        if(cursorIndex < firstSelectable)
            cursorIndex = firstSelectable;
    }

    private static void paintBox(Graphics graphics)
    {
        // abortRequested is not cleared here, so the backdrop is repainted every frame while it
        // stays set.
        if(abortRequested)
        {
            drawScreen(graphics);
            drawClipBackground(graphics, 0, 0, screenWidth, screenHeight);
        }
        byte i = 0;
        int yyyy = boxY + frameTop + (lineHeight >> 1);
        restoreFont(0);
        textRenderer.setPalette(0);
        graphics.setColor(0x333333);
        graphics.fillRect(boxX, boxY, boxWidth3, boxHeight3);
        frameImage.drawFrame(graphics, 0, boxX, boxY, 0);
        // (frameTop - lineHeight) / 2 centres the title in the frame's top band.
        drawWrappedAt(graphics, columnWidths[0], boxX + iconWidth, boxY + (frameTop - lineHeight >> 1), 20);
        switch(currentMenu)
        {
        case 33: // '!'
            restoreFont(1);
            textRenderer.setPalette(0);
            int xx = boxY + frameTop + arrowSize + 2;
            for(int textId1 = lineIndex; textId1 < lineIndex + cameraLocked && textId1 < entryCount; textId1++)
            {
                // Rows with a negative line number or text id -100 stay blank but still take up a
                // line.
                if(cachedTiles[textId1][1] >= 0 && cachedTiles[textId1][0] != -100)
                    drawTextBox(graphics, cachedTiles[textId1][0], boxX + iconWidth, xx, detailWidth, cameraX2 + lineSpacing, cachedTiles[textId1][1], frameDelay);
                xx += lineHeight2 + lineSpacing;
            }

            if(lineIndex > 0)
                arrowImages.drawFrame(graphics, 0, boxX + (boxWidth3 >> 1), boxY + frameTop + 3 + 4, 0);
            if(lineIndex < entryCount - cameraLocked)
                arrowImages.drawFrame(graphics, 1, boxX + (boxWidth3 >> 1), boxY + boxHeight3 - 3 - 4, 0);
            setIconStates(0, 2);
            break;

        case 31: // '\037'
            drawTextBox(graphics, columnWidths[1], boxX + iconWidth, boxY + frameTop, boxWidth3 - (iconWidth << 1), boxHeight3 - frameTop, 0, 3);
            setIconStates(5, 4);
            break;

        case 32: // ' '
            drawTextBox(graphics, columnWidths[1], boxX + iconWidth, boxY + frameTop, boxWidth3 - (iconWidth << 1), boxHeight3 - frameTop, 0, 3);
            setIconStates(5, 4);
            break;

        case 9: // '\t'
        case 36: // '$'
        case 37: // '%'
        case 39: // '\''
            computeVisibleRange();
            for(int l = firstVisible; l < columnWidths.length - 2 && i < pageSize; l++)
            {
                if(l == cursorIndex)
                {
                    graphics.setColor(0);
                    graphics.fillRect(boxX, yyyy, boxWidth3, lineHeight);
                    graphics.setColor(0x777777);
                    graphics.fillRect(boxX, yyyy + lineHeight, boxWidth3, 1);
                    boardSprite.drawFrame(graphics, 6, boxX + (3 * iconWidth >> 1) - 1, yyyy + (lineHeight >> 1), 0);
                    textRenderer.setPalette(1);
                } else
                {
                    textRenderer.setPalette(0);
                }
                switch(columnWidths[l])
                {
                case 59: // ';'
                    drawString(graphics, getPageText(columnWidths[l]) + ": " + getPageText(menuHeight), innerX, yyyy, frameDelay);
                    break;

                case 60: // '<'
                    drawString(graphics, getPageText(columnWidths[l]) + ": " + getPageText(paused2 ? 679 : 680), innerX, yyyy, frameDelay);
                    break;

                case 686: // '\u02AE'
                    // The name arrays are indexed by the option values; the cycle methods keep
                    // scoreMultiplier in 0..9, comboCount4 in 0..4 and deathCount in 0..2, so each
                    // array must be at least that long.
                    drawString(graphics, getPageText(columnWidths[l]) + ": " + getPageText(choiceNamesA[scoreMultiplier]), innerX, yyyy, frameDelay);
                    break;

                case 700: // '\u02BC'
                    drawString(graphics, getPageText(columnWidths[l]) + ": " + getPageText(choiceNamesC[comboCount4]), innerX, yyyy, frameDelay);
                    break;

                case 697: // '\u02B9'
                    drawString(graphics, getPageText(columnWidths[l]) + ": " + getPageText(choiceNamesB[deathCount]), innerX, yyyy, frameDelay);
                    break;

                default:
                    drawWrappedAt(graphics, columnWidths[l], innerX, yyyy, frameDelay);
                    break;
                }
                yyyy += lineHeight;
                i++;
            }

            textRenderer.setPalette(0);
            if(currentMenu == 37 || currentMenu == 39)
                setIconStates(5, 2);
            else
                setIconStates(5, 0);
            break;
        }
        if(firstVisible > 1)
            arrowImages.drawFrame(graphics, 0, screenWidth >> 1, boxY + frameTop + 2, 0);
        if(firstVisible < columnWidths.length - 2 - pageSize)
            arrowImages.drawFrame(graphics, 1, screenWidth >> 1, boxY + boxHeight3 - 5, 0);
        // The border is drawn last so it lies over row highlights that reach the box edges.
        drawGradientBox(graphics, boxX, boxY, boxWidth3, boxHeight3, 3, 0x222222, 0xffffff);
        dirty = false;
    }

    /**
     * dir 0 steps up and 1 steps down, wrapping across 0..9; any other value does nothing.
     */
    private static void cycleOptionA(int dir)
    {
        if(dir == 0)
        {
            scoreMultiplier++;
            if(scoreMultiplier > 9)
                scoreMultiplier = 0;
        } else
        if(dir == 1)
        {
            scoreMultiplier--;
            if(scoreMultiplier < 0)
                scoreMultiplier = 9;
        }
    }

    /**
     * Same direction codes, wrapping deathCount across 0..2.
     */
    private static void cycleOptionB(int dir)
    {
        if(dir == 0)
        {
            deathCount++;
            if(deathCount > 2)
                deathCount = 0;
        } else
        if(dir == 1)
        {
            deathCount--;
            if(deathCount < 0)
                deathCount = 2;
        }
    }

    /**
     * Same direction codes, wrapping comboCount4 across 0..4.
     */
    private static void cycleOptionC(int dir)
    {
        if(dir == 0)
        {
            comboCount4++;
            if(comboCount4 > 4)
                comboCount4 = 0;
        } else
        if(dir == 1)
        {
            comboCount4--;
            if(comboCount4 < 0)
                comboCount4 = 4;
        }
    }

    private static void releaseSprites() {
        mapSprite = null;
        backdrop = null;
        // heroSprite is kept when difficulty2 is 2, because initBattle reads heroSprite.sizes[0]
        // in that mode.
        if (difficulty2 != 2) heroSprite = null;
        cursorSprite = null;
        // The sprite references are cleared before the packs are unloaded and System.gc runs, so
        // the collector can reclaim both.
        unloadPack(2); unloadPack(3); unloadPack(6); unloadPack(4);
        cachedTiles = null;
        currentScreen = null;
        pageGraphic = null;
        cellX = cellY = cellOffsetX = cellStepX = null;
        System.gc();
    }

    private static boolean loadCoreStep() {
        switch (scaleNumerator) {
            case 0:
                // Playback and audio stop before the release, and packs 2, 3 and 6 are loaded
                // again right after releaseSprites has unloaded them.
                stopCurrentSound();
                stopAudio();
                releaseSprites();
                loadPack(0);
                loadPack(1);
                loadPack(2);
                loadPack(3);
                loadPack(6);
                resetGame();
                break; 
            case 1 : 
                // This opens the "ms" archive, steps 2 and 3 read from it while it is still open,
                // and step 5 closes it. Step 4 has no case and only sleeps.
                mapSprite = loadSprite("ms", 24, MENU_ORDER, 16, true, false); 
                break;
            case 2: 
                backdrop = loadSprite("ms", 24, MENU_ORDER, 6, false, false); 
                break;
            case 3: 
                heroSprite = loadSprite("ms", 24, MENU_ORDER, 14, false, false); 
                break;
            case 5: 
                cursorSprite = loadSprite("ms", 24, MENU_ORDER, 8, false, true); 
                break;
            case 6: 
                // Runs only after every menu sprite of this sequence has been loaded.
                loadSpriteOffsets(); 
                System.gc(); 
                clearKeys(); 
                break;
            default:
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {

                }
                break;
        }
        return nextStep();
    }

    private static boolean loadSceneStep() {
        switch (scaleNumerator) {
            case 0:
                dirty2 = true;
                // The sequencer runs on its own thread from here on, so it is started before any
                // other scene data is loaded.
                sequencer = new Sequencer();
                new Thread(sequencer).start();
                break;
            case 1:
                resetMapData();
                // loadFont sizes its tables by the character table
                loadText();
                // restoreFont sets lineHeight2, and its value is copied right away. Loading the
                // next font overwrites it.
                loadFont(0);
                restoreFont(0);
                lineHeight = lineHeight2;
                loadFont(1);
                restoreFont(1);
                cameraX2 = lineHeight2;
                break;
            case 2:
            case 4:
            case 13:
                break;
            case 3:
                initCaches();
                loadIndexes();
                loadOptionsRecord();
                buildStageTiles();
                unloadAllPacks();
                // With no pending action pack 0 is used. Otherwise the pack is looked up through
                // slotOrder and then slotPacks.
                if (pendingAction != -1) {
                    switchPack(entryIds[comboCounts[pendingAction]]);
                    loadPack(0); loadPack(1); loadPack(2); loadPack(3); loadPack(6);
                } else {
                    switchPack(0);
                    loadPack(0); loadPack(1); loadPack(2); loadPack(3); loadPack(6);
                }
                break;
            case 5:
                // Steps 5 to 11 share one open "ms" archive: this load opens it and the
                // arrowImages load at step 11 closes it.
                frameImage = loadSprite("ms", 24, MENU_ORDER, 22, true, false);
                break;
            case 6:
                titleSprite = loadSprite("ms", 24, MENU_ORDER, 10, false, false);
                break;
            case 7:
                boardSprite = loadSprite("ms", 24, MENU_ORDER, 12, false, false);
                break;
            case 8:
                backgroundSprite2 = loadSprite("ms", 24, MENU_ORDER, 4, false, false);
                break;
            case 9:
                cursorSprite = loadSprite("ms", 24, MENU_ORDER, 8, false, false);
                break;
            case 10:
                overlayPanel = loadSprite("ms", 24, MENU_ORDER, 20, false, false);
                break;
            case 11:
                arrowImages = loadSprite("ms", 24, MENU_ORDER, 18, false, true);
                break;
            case 12:
                // This load opens and closes the archive in one call. The overlay starts at alpha
                // 0, centred on the screen.
                currentScreen2 = loadSprite("ms", 24, MENU_ORDER, 2, true, true);
                activeMenu = new Overlay(currentScreen2);
                activeMenu.setAnimation((short) 0);
                activeMenu.setPosition(screenWidth >> 1, screenHeight >> 1);
                break;
            case 14:
                activeDialog = loadSprite("ms", 24, MENU_ORDER, 0, true, true);
                break;
            case 15:
                initMessages();
                resetBoard();
                loadRecordZero();
                loadOptionsRecord();
                loadStatsRecord();
                loadProgressRecord();
                loadScores();
                if (pendingAction != -1) {
                    rebuildMenu();
                }
                // Setting -1 means the next releaseSprites also drops heroSprite.
                difficulty2 = -1;
                break;
            case 16:
                System.gc();
                clearKeys();
                break;
            default:
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {

                }
                break;
        }
        return nextStep();
    }

    private static void startLoading(int state, int stepCount) {
        // stepIndex is reset before the state changes, so the new state's step method begins at
        // step 0.
        scaleNumerator = 0;
        scaleDenominator = stepCount;
        setNextState(state);
    }

    // Advances to the next loading step; true once the last step has run.
    private static boolean nextStep() {
        // The step that was just run at stepLimit returns true, so steps 0 through stepLimit all
        // run. With stepLimit 21, the call made after step 21 raises stepIndex to 22 and returns
        // true.
        if (++scaleNumerator > scaleDenominator) return true;
        return false;
    }

    private static boolean loadGameStep() {
        switch (scaleNumerator) {
            case 0:
                stopCurrentSound();
                releaseSprites();
                stopAudio();
                System.gc();
                break;
            case 1:
                actors = new Actor[14];
                actorCount = 0;
                for (int _idx = 0; _idx < 14; ++_idx) {
                    actors[_idx] = new Actor();
                    actors[_idx].position = new int[5];
                    actors[_idx].stats = new int[8];
                    actors[_idx].resetState();
                    actors[_idx].slots = new int[15];
                    actors[_idx].action = 0;
                }
                bars = new Sprite[8];
                sheetA = new short[8][][];
                sheetB = new short[8][][];
                frameTables = new short[8][];
                sheetD = new byte[8][];
                hitBoxes2 = new short[8][];
                // backgroundSprite opens the "gs" archive and shadowSprite closes it.
                backgroundSprite = loadSprite("gs", 24, objectTypes, 8, true, false);
                shadowSprite = loadSprite("gs", 24, objectTypes, 20, false, true);
                // Only modes 1, 2, 3 and 5 load a player fighter. Case 5 falls through to a break.
                switch (difficulty2) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        inputLatch = currentOption;
                        cursorItem = loadActor(codeTable[musicVolume], -64, 0, inputLatch);
                    default:
                        break;
                }
                break;
            case 2:
                switch (difficulty2) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        // When both fighters use the same codeTable entry and the same last
                        // argument, the enemy's argument flips between 0 and 1 so the two loads
                        // differ.
                        if (musicVolume == enemyColor && inputLatch == inputRepeat) {
                            if (inputLatch == 0) {
                                inputRepeat = 1;
                            } else {
                                inputRepeat = 0;
                            }
                        }
                        enemyFighter = loadActor(codeTable[enemyColor], 64, 0, inputRepeat);
                    default:
                        break;
                }
                break;
            case 3:
                break;
            case 4:
                loadPack(3);
                if (difficulty2 == 2) {
                    loadPack(4);
                    // Entry layout: [0] is the count of A labels, [1] is where the B labels end,
                    // and page ids start at index 2. Example: with {2, 5, p0..p6}, length 9, A
                    // gets 2 ids, B gets 3 and C gets 9 - 5 - 2 = 2.
                    short[] _entry = AngleMath.labelIndex[musicVolume][enemyColor];
                    labelsA = new String[_entry[0]];
                    labelsB = new String[_entry[1] - _entry[0]];
                    labelsC = new String[_entry.length - _entry[1] - 2];
                    for (int _k = 0; _k < labelsA.length; _k++) {
                        labelsA[_k] = decodeText(getPageData(_entry[2 + _k]));
                    }
                    for (int _k = 0; _k < labelsB.length; _k++) {
                        labelsB[_k] = decodeText(getPageData(_entry[2 + _k + _entry[0]]));
                    }
                    for (int _k = 0; _k < labelsC.length; _k++) {
                        labelsC[_k] = decodeText(getPageData(_entry[2 + _k + _entry[1]]));
                    }
                    // Pack 4 is held only while the labels are decoded.
                    unloadPack(4);
                }
                loadPack(6);
                System.gc();
                break;
            case 5:
                if (logoSprite == null) {
                    // inputHold is 0 to 2, so this picks the pair at entry 0, 2 or 4. This load
                    // opens the "gs" archive, steps 6 to 11 read from it, and the bossSprite load
                    // at step 12 closes it.
                    logoSprite = loadSprite("gs", 24, objectTypes, 0 + (inputHold << 1), true, false);
                }
                fighterLayer = new Overlay(logoSprite);
                break;
            case 6:
                if (bulletSprite == null) {
                    bulletSprite = loadSprite("gs", 24, objectTypes, 6, false, false);
                }
                break;
            case 7:
                if (itemSprite == null) {
                    itemSprite = loadSprite("gs", 24, objectTypes, 10, false, false);
                }
                backLayer = new Overlay(itemSprite);
                break;
            case 8:
                if (barSprite == null) {
                    barSprite = loadSprite("gs", 24, objectTypes, 12, false, false);
                }
                break;
            case 9:
                if (digitFont == null) {
                    digitFont = loadSprite("gs", 24, objectTypes, 14, false, false);
                }
                break;
            case 10:
                if (enemySprite == null) {
                    enemySprite = loadSprite("gs", 24, objectTypes, 16, false, false);
                }
                break;
            case 11:
                if (bossShotSprite == null) {
                    bossShotSprite = loadSprite("gs", 24, objectTypes, 18, false, false);
                }
                break;
            case 12:
                if (bossSprite == null) {
                    bossSprite = loadSprite("gs", 24, objectTypes, 22, false, true);
                }
                break;
            case 13:
                gameMode = 0;
                phase = 0;
                battleMode = 0;
                switch (difficulty2) {
                    case 1:
                        leftSlot = -1;
                        // shotLimit is 5, 6 or 7 for healthBonus 0, 1, or anything else.
                        switch (healthBonus) {
                            case 0: shotLimit = 5; break;
                            case 1: shotLimit = 6; break;
                            default: shotLimit = 7; break;
                        }
                        // While shotPending is set the earlier scores are kept. It is cleared only
                        // after the mode has been entered.
                        if (!shotPending) {
                            easyScore = 0; pauseLevel = 0; bonusCounter = 0;
                        }
                        enterMode(20);
                        break;
                    case 2:
                        if (!shotPending) {
                            normalScore = 0; comboLevel = -1; frameDelta2 = 0;
                        }
                        enterMode(80);
                        break;
                    case 3:
                        enterMode(130);
                        break;
                    case 4:
                        dodgeTime = 0;
                        // With no saved hitBoxes, resumeFlag makes enterMode(150) call resetStats.
                        // Otherwise it loads the stats record.
                        if (hitBoxes == null) {
                            fadingOut = true;
                            enterMode(150);
                            break;
                        } 
                        fadingOut = false;
                        enterMode(150);
                        break;
                    case 5:
                        enterMode(180);
                }
                shotPending = false;
                System.gc();
                break;
            case 14:
                if (difficulty2 == 4) {
                    for (int _idx = 0; _idx < 3; _idx++) {
                        // These steps fill the effects array that enterMode(150) allocated at step
                        // 13, so they must run after it. Row 0 supplies its first element, and the
                        // later rows their last element.
                        effects[_idx] = loadActor(codeTable[levelData[0][0]], 0, 0, 0);
                        effects[_idx].active = false;
                        effects[_idx].cpuControlled = true;
                        effects[_idx].target = -1;
                        effects[_idx].health = 10;
                    }
                }
                break;
            case 15:
                if (difficulty2 == 4) {
                    for (int _idx = 3; _idx < 6; _idx++) {
                        effects[_idx] = loadActor(codeTable[levelData[1][levelData[1].length - 1]], 0, 0, 0);
                        effects[_idx].active = false;
                        effects[_idx].cpuControlled = true;
                        effects[_idx].target = -1;
                        effects[_idx].health = 10;
                    }
                }
                break;
            case 16:
                if (difficulty2 == 4) {
                    for (int _idx = 6; _idx < 9; _idx++) {
                        effects[_idx] = loadActor(codeTable[levelData[2][levelData[2].length - 1]], 0, 0, 0);
                        effects[_idx].active = false;
                        effects[_idx].cpuControlled = true;
                        effects[_idx].target = -1;
                        effects[_idx].health = 10;
                    }
                }
                break;
            case 17:
                if (difficulty2 == 4) {
                    effects[directionSteps[levelCount]] = loadActor(codeTable[levelData[levelCount][levelData[levelCount].length - 1]], 0, 0, 0);
                    effects[directionSteps[levelCount]].active = false;
                    effects[directionSteps[levelCount]].cpuControlled = true;
                    effects[directionSteps[levelCount]].target = -1;
                    effects[directionSteps[levelCount]].health = 10;
                }
                break;
            case 18:
                if (difficulty2 == 4) {
                    playerRef = loadActor(codeTable[levelIndex], 0, 0, currentOption);
                    // hitBoxes[1] holds the timer that enterMode(170) stores as 100.
                    playerRef.health = hitBoxes[1];
                }
                break;
            case 19:
                if (difficulty2 == 4) {
                    pathData = new int[4];
                    bufferSize = 256;
                    setStage(0);
                    attackQueued = false;
                    defeatFlag = false;
                    stopCurrentSound();
                    gcRequested = true;
                }
                break;
            case 20:
                System.gc();
                break;
            case 21:
                clearKeys();
                break;
            default:
                try {
                    // Unused steps wait only 1 ms here, not 50 ms as in the other loaders.
                    Thread.sleep(1L);
                } catch (Exception ignored) {

                }
                break;
        }
        return nextStep();
    }

    /**
     * Entries come in pairs: index is passed to setLayerData and index + 1 is loaded into a new
     * Layer, so callers pass even indices. Loads that share one open archive must begin with
     * openFirst and end with closeAfter, because calls in between read from whatever archive is
     * still open.
     */
    private static Sprite loadSprite(String archiveName, int offsetCount, int[] offsetData, int index, boolean openFirst, boolean closeAfter) {
        Sprite _sprite = new Sprite();
        if (openFirst) {
            setArchive(archiveName, offsetData);
        }
        _sprite.setLayerData(readEntry(index), 0);
        byte[] _altData = readEntry(index + 1);
        // Whatever layer setLayerData left is dropped and replaced by a new Layer built from the
        // second entry of the pair.
        _sprite.layer = null;
        _sprite.layer = new Layer();
        _sprite.layer.load(_altData, 0, true, false);
        if (closeAfter) {
            closeArchive();
        }
        return _sprite;
    }

    private static void applyDifficulty() {
        int seconds;
        // The time limit is kept in milliseconds: difficulty 1 gives 45 * 1000 = 45000. An unknown
        // difficulty gives -1000.
        switch (difficulty) {
            case 0:
                seconds = 30;
                break;
            case 1:
                seconds = 45;
                break;
            case 2:
                seconds = 60;
                break;
            default:
                seconds = -1;
                break;
        }
        bonusFlag = seconds * 1000;
        bonusTarget = columnIndex + 1;
        switch (difficulty2) {
            case 1:
            case 2:
                // Masking with 0x7fffffff clears the sign bit, so % 3 always yields 0, 1 or 2.
                inputHold = 0 + (random.nextInt() & 0x7fffffff) % 3;
                musicVolume = packBytes[currentFrame];
                enemyColor = packBytes[flagB];
                return;
            case 3:
                // Mode 3 overrides the time limit with -1000 whatever the difficulty.
                bonusFlag = -1000;
                inputHold = 0 + (random.nextInt() & 0x7fffffff) % 3;
                musicVolume = packBytes[currentFrame];
                enemyColor = packBytes[flagB];
                return;
            case 4:
                musicVolume = packBytes[currentFrame];
                // This path writes hitBoxes[0], so hitBoxes must already exist. Other difficulty2
                // values leave inputHold and musicVolume unchanged.
                if (animating) {
                    hasBgm = true;
                    mode = 0;
                    hitBoxes[0] = levelIndex = musicVolume;
                }
                inputHold = mode;
                return;
        }
    }

    private static void enterMode(int gamemode) {
        switch (gamemode) {
            case 20:
                musicEnabled = false;
                leftSlot = musicVolume;
                // The enemy's last loadActor argument depends on this value: 0 for mode 20, and 1
                // for modes 80 and 130.
                inputRepeat = 0;
                initBattle();
                break;
            case 40:
                switchScreen(musicVolume, false);
                break;
            case 50:
                setIconStates(5, 0);
                triggerSlot(3);
                rebuildMenu();
                setEntryState(0);
                break;
            case 80:
                musicEnabled = false;
                comboLevel = musicVolume;
                inputRepeat = 1;
                initBattle();
                break;
            case 100:
                switchScreen(musicVolume, false);
                break;
            case 110:
                setIconStates(5, 0);
                triggerSlot(2);
                rebuildMenu();
                setEntryState(0);
                break;
            case 130:
                inputRepeat = 1;
                musicEnabled = false;
                initBattle();
                break;
            case 150:
                musicEnabled = false;
                if (animating) {
                    fadingOut = true; animationStep = 3; hasBgm = false; saveOptionsRecord();
                } else {
                    // hitBoxes layout: [0] levelIndex, [1] player timer, [2] mode, [3]
                    // animationSpeed, [4] startKeys, [5] dataOffset2, [6] animationStep, [7]
                    // dodgeTime.
                    if (hitBoxes == null) hitBoxes = new int[8];
                    if (fadingOut) {
                        resetStats();
                    } else {
                        loadStatsRecord();
                    }
                    levelIndex = hitBoxes[0];
                    mode = hitBoxes[2];
                    animationSpeed = hitBoxes[3];
                    startKeys = hitBoxes[4];
                    dataOffset2 = hitBoxes[5];
                    animationStep = hitBoxes[6];
                    dodgeTime = hitBoxes[7];
                }
                if (hasBgm) {
                    hasBgm = false; animationStep = 3; saveOptionsRecord();
                }
                if (animating) {
                    // This must follow the hitBoxes read above, so that the new levelIndex is not
                    // overwritten by the saved one.
                    hitBoxes[0] = levelIndex = musicVolume; animating = false;
                }
                levelData = AngleMath.levelBlocks[levelIndex][mode];
                // levelCount is the index of the last row, not the row count.
                levelCount = levelData.length - 1;
                scoreTable = new int[3];
                scoreTable[0] = 0;
                // The values 0, 3 and 6 equal the first slot of each three-slot effects group
                // filled in loadGameStep.
                scoreTable[1] = 3;
                scoreTable[2] = 6;
                activeFighters = 0;
                initRoundMarks();
                allocateArrays();
                resetCameraState();
                initEffects();
                setViewport(introY, 0, introX, introSpeed);
                updateCamera();
                // A fresh array is made on every entry. It is left empty here, and loadGameStep
                // steps 14 to 17 fill it.
                effects = new Actor[10];
                break;
            case 160:
                switchScreen(musicVolume, false);
                break;
            case 170:
                setIconStates(5, 0);
                // mode advances at most to 2: 0 becomes 1 and 1 becomes 2. The progress is saved
                // and the game reloads through state 70.
                if (mode < 2) {
                    attackQueued = false; ++mode; animationSpeed = 1; startKeys = 0;
                    hitBoxes[0] = musicVolume; hitBoxes[1] = 100; hitBoxes[2] = mode;
                    hitBoxes[3] = animationSpeed; hitBoxes[4] = 0; hitBoxes[5] = 0;
                    hitBoxes[6] = 3; hitBoxes[7] = dodgeTime;
                    fadingOut = false;
                    saveStatsRecord();
                    releaseResources();
                    setNextState(70);
                    // This early return skips the idleTicks and gameMode updates below.
                    return;
                } 
                triggerSlot(1);
                rebuildMenu();
                setEntryState(0);
        }
        idleTicks = 0;
        // This is set for every argument, including values that have no case.
        gameMode = gamemode;
    }

    private static void initBattle() {
        targetVelX = 0;
        pathData = new int[4];
        comboCount3 = 0;
        initBackground(inputHold);
        // The camera is reset and updated first, so that the viewport reads current cameraX3 and
        // cameraY2 values.
        resetCameraState();
        updateCamera();
        // The first argument takes the larger of cameraX3 and introY, and the last takes the
        // smaller of cameraY2 and introSpeed.
        setViewport(cameraX3 >= introY ? cameraX3 : introY, 0, introX, cameraY2 <= introSpeed ? cameraY2 : introSpeed);
        allocateArrays();
        initRoundMarks();
        initEffects();
        // Both fighters must already exist. loadGameStep loads them in steps 1 and 2.
        cursorItem.cpuControlled = false;
        cursorItem.guarding = false;
        cursorItem.side = 1;
        enemyFighter.cpuControlled = true;
        enemyFighter.side = -1;
        addUnit(cursorItem, 0);
        addUnit(enemyFighter, 1);
        if (difficulty2 == 2) {
            textY = -39; flipFlag = false; lastDirection = -1; minBarWidth = heroSprite.frameHeights[0]; setPhase2(7);
        } else {
            maxFrames = 7;
        }
        // The fighters are reset before their bounds are read.
        resetFighters2();
        int xA = cursorItem.position[0];
        int xB = enemyFighter.position[0];
        int yA = cursorItem.position[1];
        int yB = enemyFighter.position[1];
        // This is the midpoint, rounded toward zero: xA 10 and xB 50 give 30. velY takes the
        // smaller y.
        velX = xA + (xB - xA) / 2;
        velY = yA <= yB ? yA : yB;
        fireHeld = false;
        flagBits = new long[30];
        meterPosLeft = 100; meterPosRight = 100;
        // Mode 3 starts at phase 4. Every other mode starts at phase 0.
        if (difficulty2 != 3) {
            setPhase(0);
        } else {
            setPhase(4);
        }
        gcRequested = true;
    }

    private static void updateBattle() {
        comboCount3 += elapsedFrames;
        phaseTimer += elapsedFrames;
        if (!isFinished() && difficulty2 == 2) {
            phaseTimer = 0;
        } else {
            // Captured once, before any setPhase call this frame. The phase 7 and phase 16
            // handling use this value even if health changes later in the frame.
            Actor nextLeader = getLeader();
            // the fighter with less health, or null on a tie
            Actor p1 = null;
            if (cursorItem != null && enemyFighter != null) {
                if (cursorItem.health > enemyFighter.health) {
                    p1 = enemyFighter;
                } else if (enemyFighter.health > cursorItem.health) {
                    p1 = cursorItem;
                }
            }
            // In mode 5 the first switch runs only in phases 0 and 19. No case handles 19, so here
            // mode 5 only moves from phase 0 to 19.
            if (difficulty2 == 5 && phase != 19 && phase != 0)
                ;
            else {
                switch (phase) {
                    case 0: {
                        if (difficulty2 == 5)
                            setPhase(19);
                        else if (phaseTimer > 1500) {
                            if (difficulty2 == 1 || difficulty2 == 4) {
                                setPhase(1);
                            } else if (difficulty2 == 2) {
                                setPhase(13);
                            }
                        }
                        break;
                    }
                    case 1: {
                        setIconStates(0, 8);
                        if (phaseTimer > 1500)
                            setPhase(2);
                        break;
                    }
                    case 2: {
                        setIconStates(0, 8);
                        if (phaseTimer > 1500)
                            setPhase(3);
                        break;
                    }
                    case 3: {
                        int requiredDuration = 1000;
                        setIconStates(0, 8);
                        // While the effect runs, the timer is held at 0, so the 1000 wait counts
                        // only from the end of the effect.
                        if (effectActive)
                            phaseTimer = 0;
                        if (phaseTimer > requiredDuration)
                            setPhase(4);
                        break;
                    }
                    case 4: {
                        setIconStates(0, 8);
                        // Mode 3 never leaves phase 4 from here; a downed fighter is just refilled
                        // to 100 health.
                        if (difficulty2 == 3) {
                            if (anyFighterDown()) {
                                cursorItem.health = 100;
                                enemyFighter.health = 100;
                            }
                        } else if (countdown == 0)
                            setPhase(6);
                        else if (anyFighterDown())
                            setPhase(5);
                        break;
                    }
                    case 5: {
                        setIconStates(0, 8);
                        if (phaseTimer > 2500) {
                            if (isTied()) {
                                setPhase(18);
                                // A tie counts as a win for both sides.
                                comboCount2++;
                                comboTimer++;
                            } else if (p1.stateTime > 2500 && p1.isKnockedDown())
                                setPhase(7);
                        }
                        break;
                    }
                    case 6: {
                        setIconStates(0, 8);
                        if (phaseTimer > 2500) {
                            if (isTied()) {
                                setPhase(18);
                                comboCount2++;
                                comboTimer++;
                            } else {
                                setPhase(7);
                            }
                        }
                        break;
                    }
                    case 7: {
                        setIconStates(0, 8);
                        if (phaseTimer > 3000) {
                            if (nextLeader == null) {
                                setPhase(9);
                            } else if (comboCount2 == bonusTarget || comboTimer == bonusTarget) {
                                if (comboCount2 == bonusTarget && difficulty2 != 5)
                                    setPhase(16);
                                else {
                                    setPhase(8);
                                }
                            } else {
                                setPhase(9);
                            }
                        }
                        break;
                    }
                    case 8: {
                        int requiredDuration = 1000;
                        if (phaseTimer > requiredDuration) {
                            if (difficulty2 == 5) {
                                setPhase(17);
                            } else {
                                if (difficulty2 == 1 || difficulty2 == 4) {
                                    if (comboTimer == bonusTarget) {
                                        // Runs only while animationStep is 0. The decrement makes
                                        // it negative, so the next time phase 10 is entered it
                                        // raises fireHeld instead.
                                        if (animationStep == 0 && difficulty2 == 4) {
                                            animationStep--;
                                            saveState();
                                            cursorItem.health = 0;
                                            setPhase(12);
                                        } else {
                                            setPhase(10);
                                        }
                                        cursorItem.resetState();
                                        enemyFighter.resetState();
                                        cursorItem.totalScore = 0;
                                        enemyFighter.totalScore = 0;
                                    } else if (comboCount2 == bonusTarget) {
                                        // fireHeld is raised without changing phase, so the game
                                        // stays in phase 8.
                                        fireHeld = true;
                                    }
                                } else if (difficulty2 == 2) {
                                    if (comboTimer == bonusTarget)
                                        setPhase(15);
                                    else if (cursorItem == nextLeader)
                                        setPhase(14);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        int requiredDuration = 1000;
                        setIconStates(0, 8);
                        if (phaseTimer > requiredDuration)
                            setPhase(1);
                        break;
                    }
                    case 10: {
                        setIconStates(5, 4);
                        if (difficulty2 == 4 && animationStep < 0) {
                            fireHeld = true;
                        } else if (wasKeyDown(4096L, 4096L))
                            setPhase(11);
                        else if (phaseTimer >= 10000 || wasKeyDown(532480L, 532480L))
                            setPhase(12);
                        break;
                    }
                    case 11: {
                        // The pending move is discarded every frame. The game restarts at phase 0
                        // once cursorItem's pause is over and its state has lasted more than 1000.
                        cursorItem.score = 0;
                        setIconStates(0, 0);
                        if (cursorItem.pauseTimer == 0) {
                            if (cursorItem.stateTime > 1000)
                                setPhase(0);
                        }
                        break;
                    }
                    case 12: {
                        int requiredDuration = 3000;
                        setIconStates(0, 0);
                        if (phaseTimer > requiredDuration) {
                            fireHeld = true;
                        }
                        break;
                    }
                    case 13: {
                        if (isFinished() || difficulty2 != 2)
                            setPhase(1);
                        break;
                    }
                    case 14: {
                        if (isFinished() || difficulty2 != 2)
                            fireHeld = true;
                        break;
                    }
                    case 15: {
                        if (isFinished() || difficulty2 != 2)
                            setPhase(10);
                        break;
                    }
                    case 18: {
                        int requiredDuration = 3000;
                        setIconStates(0, 8);
                        if (phaseTimer > requiredDuration) {
                            if (comboCount2 == bonusTarget && comboTimer == bonusTarget) {
                                setPhase(8);
                            } else if (comboCount2 == bonusTarget || comboTimer == bonusTarget) {
                                if (comboCount2 != bonusTarget || difficulty2 == 5)
                                    setPhase(8);
                                else {
                                    setPhase(16);
                                }
                            } else {
                                setPhase(9);
                            }
                        }
                        break;
                    }
                }
            }
            // This switch runs even when the mode 5 guard skipped the first one. It also sees a
            // phase that was set earlier in this same frame.
            switch (phase) {
                case 5: {
                    int requiredDuration = 1000;
                    if (phaseTimer > requiredDuration) {
                        cursorItem.frozen = true;
                        enemyFighter.frozen = true;
                        cursorItem.invincible = true;
                        enemyFighter.invincible = true;
                    }
                    if (phaseTimer > requiredDuration)
                        bufferSize = 256;
                    break;
                }
                case 16: {
                    setIconStates(5, 8);
                    if (wasKeyDown(4096L, 4096L)) {
                        setIconStates(0, 0);
                        nextLeader.totalScore += nextLeader.score;
                        nextLeader.score = 0;
                        if (comboCount2 != bonusTarget && comboTimer != bonusTarget)
                            setPhase(9);
                        else
                            setPhase(8);
                    }
                    break;
                }
            }
        }
        // Entering phase 5 sets bufferSize to 76, so while it holds, the camera, history, facing
        // and actor updates below run only when animTick is a multiple of 3. The phase 5 block in
        // the second switch puts it back to 256 after 1000.
        if (bufferSize == 76 && animTick % 3 != 0)
            return;
        // Clamps the x argument to at least introY and the last argument to at most introSpeed.
        setViewport(cameraX3 >= introY ? cameraX3 : introY, 0, introX, cameraY2 <= introSpeed ? cameraY2 : introSpeed);

        // In the result phases the camera follows the leader, in phases 10 and 12 it follows
        // cursorItem, and otherwise it sits at the midpoint. At the reset positions of -16384 and
        // 16384 the midpoint is 0.
        if (getLeader() != null && (phase == 7 || phase == 8 || phase == 14 || phase == 15 || phase == 16))
            setViewport2(getLeader().position[0], getLeader().position[1]);
        else {
            if (phase == 10 || phase == 12)
                setViewport2(cursorItem.position[0], cursorItem.position[1]);
            else
                setViewport2(cursorItem.position[0] + (enemyFighter.position[0] - cursorItem.position[0]) / 2, cursorItem.position[1] + (enemyFighter.position[1] - cursorItem.position[1]) / 2);
        }


        if (cursorItem != null && enemyFighter != null) {
            // Only entry 0 is checked. The history is emptied when cursorItem is dead and entry 0
            // has owner 1, or when enemyFighter is dead and entry 0 has owner 0.
            loadHistory(0);
            if ((cursorItem.isDead() && histPlayer == 1) || (enemyFighter.isDead() && histPlayer == 0))
                if (historyLength > 0)
                    historyLength = 0;
        }
        // A countdown of -1000 is never decremented. Otherwise it stops at 0, and phase 4 treats 0
        // as time up.
        if (resetPending && countdown != -1000) {
            countdown -= elapsedFrames;
            if (countdown < 0)
                countdown = 0;
        }
        // Facing is recomputed every frame. When both x values are equal, cursorItem faces -1.
        if (cursorItem.position[0] < enemyFighter.position[0]) {
            cursorItem.facing = 1;
            enemyFighter.facing = -1;
        } else {
            cursorItem.facing = -1;
            enemyFighter.facing = 1;
        }
        updateActors();
        resetStageBounds();


        updateUnits();
        updatePushes();
        updateCamera();
        updateRoundMarks();
        updateEffects();
        // In mode 2 before the end, updateCamera runs twice in one frame. phaseTicks grows by
        // frameDelta, not frameDelta2.
        if (difficulty2 == 2 && !isFinished()) {
            phaseTicks += frameDelta;
            updateCamera();
            updatePhase();
        }
        // Only acts when cooldownE is nonzero. Outside mode 3, no scene switch is made in phase
        // 12.
        if (wasKeyDown(532480L, 532480L) && cooldownE != 0) {
            stopCurrentSound();
            stopAudio();
            if (difficulty2 == 3) {
                switchScene(36, true);
            } else if (phase != 12) {
                switchScene(9, true);
            }
            setIconStates(0, 0);
            abortRequested = true;
        }
    }

    /**
     * Unpacks one history entry into the hist* statics, overwriting whatever they held. Bits 0-7
     * hold the state, 8-15 y, 16-23 face and 24-31 the owner. For example, 0x01020304 gives owner
     * 1, face 2, y 3 and state 4.
     */
    private static void loadHistory(int idx) {
        long packed = flagBits[idx];
        histState = (int) (packed & 255);
        histY = (int) (packed >> 8 & 255);
        histFace = (int) (packed >> 16 & 255);
        histPlayer = (int) (packed >> 24 & 255);
    }

    /**
     * Pushes are in the same shifted units as positions, which is why the hitbox edges are shifted
     * left by 8. A push that would carry a fighter's box past a bound is subtracted from the other
     * fighter instead. For example, p1Push 512 past maxX moves enemyFighter by p2Push - 512.
     * Pushes last only one frame and are cleared at the end.
     */
    private static void updatePushes() {
        int minX = boundMinX;
        int maxX = boundMaxX;
        int adjust1 = 0;
        int adjust2 = 0;
        if (p1Push != 0) {
            cursorItem.getBounds(0, 0, pathData, 0);
            int hitboxLeft = pathData[1] << 8;
            int hitboxRight = pathData[2] << 8;
            if (p1Push > 0) {
                if (p1Push + hitboxRight > maxX) {
                    adjust1 = p1Push;
                }
            } else if (p1Push < 0 && p1Push + hitboxLeft < minX) {
                adjust1 = p1Push;
            }
        }
        if (p2Push != 0) {
            enemyFighter.getBounds(0, 0, pathData, 0);
            int hitboxLeft = pathData[1] << 8;
            int hitboxRight = pathData[2] << 8;
            if (p2Push > 0) {
                if (p2Push + hitboxRight > maxX) {
                    adjust2 = p2Push;
                }
            } else if (p2Push < 0 && p2Push + hitboxLeft < minX) {
                adjust2 = p2Push;
            }
        }
        int finalP1 = p1Push;
        int finalP2 = p2Push;
        if (adjust1 != 0) {
            finalP2 -= adjust1;
        }
        if (adjust2 != 0) {
            finalP1 -= adjust2;
        }
        if (finalP1 != 0 || finalP2 != 0) {
            nudgeUnit(cursorItem, finalP1);
            nudgeUnit(enemyFighter, finalP2);
        }
        clearPushes();
    }

    private static void resetFighters2() {
        clearPushes();
        // x is stored shifted left by 8, so -64 << 8 = -16384 places cursorItem 64 whole units
        // left of 0.
        cursorItem.position[0] = -64 << 8;
        cursorItem.position[1] = 0;
        cursorItem.setAction(0);
        enemyFighter.position[0] = 64 << 8;
        enemyFighter.position[1] = 0;
        enemyFighter.setAction(0);
    }

    /**
     * The fighter with more health leads. On equal health, enemyFighter is tested first, so if
     * both have reached bonusTarget, enemyFighter leads. Returns null for an undecided tie or a
     * missing fighter.
     */
    private static Actor getLeader() {
        if (cursorItem != null && enemyFighter != null) {
            if (cursorItem.health > enemyFighter.health)
                return cursorItem;
            if (enemyFighter.health > cursorItem.health)
                return enemyFighter;
            if (enemyFighter.health == cursorItem.health) {
                if (comboTimer == bonusTarget)
                    return enemyFighter;
                if (comboCount2 == bonusTarget)
                    return cursorItem;
            }
        }
        return null;
    }

    private static boolean isTied() {
        if (cursorItem != null && enemyFighter != null && cursorItem.health == enemyFighter.health)
            return true;
        return false;
    }

    /**
     * Runs the entry actions for the new phase, then stores it and zeroes phaseTimer. The entry
     * actions still see the old phase value, and phases 17 and 19 have none.
     */
    private static void setPhase(int phaseIdx) {
        switch (phaseIdx) {
            case 0: {
                setIconStates(0, 0);
                cursorItem.frozen = true;
                enemyFighter.frozen = true;
                cursorItem.invincible = true;
                enemyFighter.invincible = true;
                cursorItem.lockedDir = -1;
                enemyFighter.lockedDir = -1;
                lineGap = 1;
                comboCount2 = 0;
                comboTimer = 0;
                cursorItem.health = 100;
                enemyFighter.health = 100;
                cursorItem.resetState();
                enemyFighter.resetState();
                countdown = bonusFlag;
                resetPending = false;
                bufferSize = 256;
                resetFighters2();
                break;
            }
            case 1: {
                cursorItem.resetState();
                enemyFighter.resetState();
                resetFighters2();
                resetComboDisplay();
                // (comboCount2 + comboTimer + -1 != -1) just means at least one round has been
                // won. With bonusTarget 3, a track is queued for win totals 1 to 3, at index total
                // - 1.
                if (bonusTarget + (bonusTarget - 2) > comboCount2 + comboTimer && comboCount2 + comboTimer + -1 != -1)
                    playSound(comboCount2 + comboTimer + -1, 1);
                break;
            }
            case 2: {
                resetFighters2();
                break;
            }
            case 3: {
                effectActive = true;
                effectTimer = 0;
                backLayer.setAnimation((short) 0);
                backLayer.flush();
                phaseTimer = 0;
                break;
            }
            case 4: {
                if (difficulty2 == 5) {
                    cursorItem.invincible = true;
                    enemyFighter.invincible = true;
                    cursorItem.frozen = false;
                    enemyFighter.frozen = false;
                    cursorItem.flipped = false;
                    enemyFighter.flipped = false;
                    cursorItem.health = 100;
                    enemyFighter.health = 100;
                    cursorItem.resetState();
                    enemyFighter.resetState();
                    countdown = bonusFlag;
                    resetPending = true;
                    bufferSize = 256;
                } else if (difficulty2 == 3) {
                    cursorItem.frozen = false;
                    enemyFighter.frozen = true;
                    cursorItem.invincible = false;
                    enemyFighter.invincible = true;
                    enemyFighter.flipped = false;
                    cursorItem.hidden = false;
                    enemyFighter.hidden = true;
                    cursorItem.lockedDir = -1;
                    enemyFighter.lockedDir = -1;
                    lineGap = 1;
                    comboCount2 = 0;
                    comboTimer = 0;
                    cursorItem.health = 100;
                    enemyFighter.health = 100;
                    cursorItem.resetState();
                    enemyFighter.resetState();
                    countdown = bonusFlag;
                    resetPending = true;
                    bufferSize = 256;
                } else {
                    cursorItem.frozen = false;
                    enemyFighter.frozen = false;
                    cursorItem.invincible = false;
                    enemyFighter.invincible = false;
                    resetPending = true;
                }
                resetFighters2();
                break;
            }
            case 5: {
                bufferSize = 76;
                resetPending = false;
                // getLeader() returns null on an undecided tie, so awardPoints can receive null
                // here.
                awardPoints(getLeader());
                break;
            }
            case 6: {
                resetPending = false;
                cursorItem.frozen = true;
                enemyFighter.frozen = true;
                cursorItem.invincible = true;
                enemyFighter.invincible = true;
                cursorItem.setAction(0);
                enemyFighter.setAction(0);
                snapUnitToGround(cursorItem);
                snapUnitToGround(enemyFighter);
                awardPoints(getLeader());
                break;
            }
            case 7: {
                cursorItem.resetState();
                enemyFighter.resetState();
                resetComboDisplay();
                Actor winner = getLeader();
                if (winner != null) {
                    snapUnitToGround(winner);
                    winner.setAction(27);
                    if (winner == cursorItem) {
                        // The marker index is the win count before this win, and the counter is
                        // raised afterwards.
                        hitMarkers[0][comboCount2] = 1;
                        comboCount2++;
                    } else if (winner == enemyFighter) {
                        hitMarkers[1][comboTimer] = 1;
                        comboTimer++;
                    }
                }
                break;
            }
            case 8: {
                cursorItem.resetState();
                enemyFighter.resetState();
                // Only a win by cursorItem adds to a score, and only in modes 1, 2 and 4.
                if (getLeader() == cursorItem) {
                    switch (difficulty2) {
                        case 1:
                            easyScore += cursorItem.totalScore;
                            break;
                        case 2:
                            normalScore += cursorItem.totalScore;
                            break;
                        case 4:
                            scoreMode4 += cursorItem.totalScore;
                    }
                }
                break;
            }
            case 9: {
                bufferSize = 256;
                cursorItem.setAction(0);
                cursorItem.health = 100;
                enemyFighter.setAction(0);
                enemyFighter.health = 100;
                resetFighters2();
                lineGap++;
                countdown = bonusFlag;
                break;
            }
            case 10: {
                // Each entry in mode 4 spends one animationStep, saves state and drains
                // cursorItem's health.
                if (difficulty2 == 4 && animationStep >= 0) {
                    animationStep--;
                    setIconStates(5, 4);
                    saveState();
                    cursorItem.health = 0;
                    break;
                }
                break;
            }
            case 11: {
                cursorItem.setAction(0);
                enemyFighter.setAction(0);
                initRoundMarks();
                resetFighters2();
                break;
            }
            case 12: {
                snapUnitToGround(enemyFighter);
                enemyFighter.setAction(27);
                break;
            }
            case 13: {
                setLanguage(0);
                break;
            }
            case 14: {
                setLanguage(1);
                break;
            }
            case 15: {
                setLanguage(2);
                break;
            }
            case 16: {
                triggerSlot(0);
                resetComboDisplay();
                break;
            }
            case 18: {
                // Both rows are marked at the current counts, before the increments. The callers
                // raise comboCount2 and comboTimer only after setPhase(18) returns, so this order
                // has to stay.
                hitMarkers[0][comboCount2] = 1;
                hitMarkers[1][comboTimer] = 1;
                cursorItem.resetState();
                enemyFighter.resetState();
                break;
            }
        }
        phase = phaseIdx;
        phaseTimer = 0;
    }

    private static void clearPushes() {
        p1Push = 0;
        p1PushAcc = 0;
        p2Push = 0;
        p2PushAcc = 0;
    }

    /**
     * Health at or below 0 counts as down.
     */
    private static boolean anyFighterDown() {
        if (cursorItem.health <= 0 || enemyFighter.health <= 0)
            return true;
        return false;
    }

    /**
     * Setting a push also clears its accumulator. Actors other than the two fighters are ignored.
     */
    public static void setPush(Actor actor, int pushValue) {
        if (actor == cursorItem) {
            p1Push = pushValue;
            p1PushAcc = 0;
        } else if (actor == enemyFighter) {
            p2Push = pushValue;
            p2PushAcc = 0;
        }
    }

    /**
     * Any actor other than cursorItem is saved into the P2 slots.
     */
    public static void saveFighter(Actor fa) {
        if (cursorItem == null || enemyFighter == null)
            return;
        if (fa == cursorItem) {
            savedP1Pos = fa.posX;
            savedP1Vel = fa.velX;
            savedP1Anim = fa.animFrame;
        } else {
            savedP2Pos = fa.posX;
            savedP2Vel = fa.velX;
            savedP2Anim = fa.animFrame;
        }
    }

    public static boolean isInHistory(Actor fa) {
        if (cursorItem == null || enemyFighter == null)
            return false;
        // If fa is neither fighter, the opponent is taken to be enemyFighter.
        Actor other = fa == enemyFighter ? cursorItem : enemyFighter;
        int playerIdx = other == cursorItem ? 0 : 1;
        short targetX = other.posX;
        short targetY = other.velX;
        short targetF = other.animFrame;

        // Only the first 30 stored entries are scanned, however many were recorded. An opponent
        // posX of 255 matches any recorded face value.
        for (int i = 0; i < (historyLength <= 30 ? historyLength : 30); i++) {
            loadHistory(i);
            if (playerIdx == histPlayer && (targetX == histFace || targetX == 255) && targetY == histY
                    && targetF == histState) {
                return true;
            }
        }
        return false;
    }

    public static void recordHistory(Actor fa) {
        if (cursorItem == null || enemyFighter == null)
            return;
        // Each entry stores the values saved for the opponent of fa, so owner 0 means cursorItem's
        // data. isInHistory reads the opponent the same way.
        if (enemyFighter == fa) {
            histPlayer = 0;
            histFace = savedP1Pos;
            histY = savedP1Vel;
            histState = savedP1Anim;
        } else {
            histPlayer = 1;
            histFace = savedP2Pos;
            histY = savedP2Vel;
            histState = savedP2Anim;
        }
        // historyLength keeps counting after the array is full, so only the first flagBits.length
        // moves are stored and later ones are dropped.
        if (historyLength < flagBits.length)
            flagBits[historyLength] = (histState & 255) | (histY & 255) << 8 | (histFace & 255) << 16 | (histPlayer & 255) << 24;
        historyLength++;
    }

    /**
     * Returns the index of a set bit chosen at random, or -1 when value is 0. For 0b1010 the count
     * is 2, so it returns 1 or 3. Masking with 2147483647 clears the sign, which keeps the modulo
     * non-negative.
     */
    public static int pickRandomBit(long value) {
        int bitCount = 0;
        for (int i = 0; i < 64; i++) {
            if ((value & 1L << i) != 0L)
                bitCount++;
        }
        if (bitCount > 0) {
            int target = (random.nextInt() & 2147483647) % bitCount + 1;
            int count = 0;
            for (int i = 0; i < 64; i++) {
                if ((value & 1L << i) != 0L) {
                    count++;
                    if (count == target)
                        return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public static String getStageText(int stage) {
        return decodeText(getPageData(AngleMath.pageIndex[stage]));
    }

	private static void update() {
		int i;
		Actor entity;
		if (keyLocked) {
			onResize();
			keyLocked = false;
		}
		if (!hasGoal) {
			// cheats are switched on through an application property
			try {
				String s = ((MIDlet)game).getAppProperty("Cheats-Enabled");
				if (s.trim().compareTo("true") == 0) {
					cheatsEnabled = true;
				}
			} catch (Exception exception) {
			}
			hasGoal = true;
		} else if (cheatsEnabled && (cheatFlags & 1) != 0) {
			cheatFlags = 0;
			if (enemyFighter != null) {
				enemyFighter.health = 0;
				enemyFighter.setAction(20);
			} else if (cursorItem != null) {
				cursorItem.health = 100;
			}
			if (playerRef != null) {
				playerRef.health = 100;
			}
			if (effects != null) {
				for (i = 0; i < effects.length; i++) {
					if (effects[i] != null) {
						effects[i].health = 0;
						effects[i].setAction(20);
					}
				}

			}
		}
		// bufferSize is a multiplier with 8 fractional bits, where 256 means 1.0. For example, a
		// frameDelta of 40 with a bufferSize of 384 gives 60.
		elapsedFrames = frameDelta * bufferSize >> 8;
		elapsedShift = bufferSize >> 8;
		idleTicks += elapsedFrames;
		// Transitions are handled first, so the per-mode update below already runs for the new
		// mode in the same tick.
		switch (gameMode) {
			default:
				break;

			case 50:
				if (pendingActions != 0 && !musicEnabled) {
					switchScreen(musicVolume, true);
				}
				break;

			case 110:
				if (pendingActions != 0 && !musicEnabled) {
					switchScreen(musicVolume, true);
				}
				break;

			case 170:
				if (pendingActions != 0 && !musicEnabled) {
					switchScreen(levelIndex, true);
				}
				break;

			case 190:
				if (idleTicks > 5000 || wasKeyDown(4096L, 4096L)) {
					switchScene(2, true);
				}
				break;

			case 20:
				if (fireHeld) {
					if (cursorItem == getLeader()) {
						// When the leader is chosen, the round count goes up. Reaching shotLimit
						// ends the run. Otherwise the enemy colour is recorded so that isNewKey
						// can refuse it later.
						if (++pauseLevel == shotLimit) {
							enterMode(50);
							bonusCounter = 0;
						} else {
							bestRound = currentFrame;
							gameOver = true;
							setNextState(80);
							shotPending = true;
							saveBuffer[bonusCounter] = (byte)enemyColor;
							bonusCounter++;
						}
					} else {
						bonusCounter = 0;
						enterMode(40);
					}
				}
				break;

			case 80:
				int j = AngleMath.sequences[comboLevel].length;
				if (fireHeld) {
					if (cursorItem == getLeader()) {
						frameDelta2++;
						if (frameDelta2 == j) {
							enterMode(110);
						} else {
							comboStep = frameDelta2;
							shotPending = true;
							bestRound = currentFrame;
							gameOver = true;
							setNextState(80);
						}
					} else {
						enterMode(100);
					}
				}
				break;
		}
		
		switch (gameMode) {
		default:
			break;
		case 20:
			updateBattle();
			break;

		case 40:
			if(musicEnabled){updateTitle();}
			break;

		case 50:
			if (pendingActions == 0) {
				idleTicks = 0;
				updateNameEntry();
			}
			if(musicEnabled){updateTitle();}
			break;

		case 110:
			if (pendingActions == 0) {
				idleTicks = 0;
				updateNameEntry();
			}
			if(musicEnabled){updateTitle();}
			break;

		case 170:
			if (pendingActions == 0) {
				idleTicks = 0;
				updateNameEntry();
			}
			if(musicEnabled){updateTitle();}
			break;

		case 80:
			updateBattle();
			break;

		case 100:
			if(musicEnabled){updateTitle();}
			break;

		case 160:
			if(musicEnabled){updateTitle();}
			break;

		case 130:
		case 180:
			updateBattle();
			break;

		case 150:
			if ((bonusTimer -= frameDelta) < 0) {
				bonusTimer = 0;
			}
			if (battleMode != 6) {
				if (playerRef.health <= 0 && playerRef.grounded && playerRef.action != 20) {
					playerRef.setAction(20);
				}
				if (playerRef.health <= 0 && playerRef.grounded && playerRef.action == 20 && playerRef.isAnimationDone() && battleMode != 8 && battleMode != 11) {
					if (animationStep > 0) {
						setStage(11);
					} else {
						// animationStep was 0 or less, so after this it is negative and resetStats
						// runs below.
						animationStep--;
						defeatFlag = true;
					}
				} else {
					int k2 = playerRef.position[0], j1 = playerRef.position[1];
					setViewport2(k2, j1);
					// This assumes effects holds 9 non-null actors.
					for (int l2 = 0; l2 < 9; l2++) {
						entity = effects[l2];
						if (entity.position[0] < playerRef.position[0]) {
							entity.facing = 1;
						} else {
							entity.facing = -1;
						}
					}

					if (rageMode) {
						rageTimer += elapsedFrames;
						if (rageTimer > 5000) {
							hintReady = false;
							rageMode = false;
							rageTimer = 0;
						} else {
							// During the last 1000 of 5000 ticks the hint blinks, switching every
							// 200 ticks.
							if (rageTimer > 4000) {
								hintReady = rageTimer / 200 % 2 == 0;
							} else {
								hintReady = true;
							}
							k2 = playerRef.position[0] >> 8;
							j1 = playerRef.position[1] >> 8;
							// The player is within the pickup zone when, in whole units, x is
							// between -16 and 16 and y is between -32 and 0.
							if (k2 >= -16 && k2 <= 16 && j1 >= -32 && j1 <= 0) {
								hintReady = false;
								rageMode = false;
								rageTimer = 0;
								// Health is capped at 100. For example, 80 + 30 + 1 * 10 = 120 is
								// stored as 100.
								playerRef.health = playerRef.health + 30 + healthBonus * 10 > 100 ? 100 : playerRef.health + 30 + healthBonus * 10;
								bonusTimer = 2000;
							}
						}
					}
					if (battleMode == 6 || battleMode == 2) {
						updateUnits();
						updateActors();
						playerRef.frozen = false;
					} else {
						playerRef.frozen = true;
					}
					updateCamera();
					resetStageBounds();
					updateRoundMarks();
					updateEffects();
					updateStage();
				}
			} else {
				updateStage();
			}
			if (defeatFlag) {
				if (animationStep < 0) {
					resetStats();
					saveStatsRecord();
				}
				enterMode(160);
			}
			if (attackQueued) {
				enterMode(170);
			}
			break;
		}
		if (cameraZ == 2 && gcRequested) {
			if (32770 + inputHold != -1) {
				playSound(32770 + inputHold, -1);
			}
			gcRequested = false;
		}
	}

	private static Actor loadActor(int i, int j, int k, int l) {
		// At most 14 actors are live. A call past that returns null, and callers must allow for
		// it.
		if (actorCount < 14) {
			Actor actor = actors[actorCount];
			if (bars[i] == null) {
				// The bar sprite is loaded once per type and kept for later actors of that type.
				// Variant 7 also gets its page colours set.
				bars[i] = loadSprite("fs", 16, frameIndices, 0 + (i << 1), true, true);
				if (l == 7) {
					setPageColors(bars[i], stateBytes[i], frameTable[stateBytes[i]]);
				}
				bars[i].setVariant(l);
			}
			actor.setup(i, j, 0, l);
			// The argument k is ignored and reused as a flag: 1 when all four tables for type i
			// are already built. Then they are reused and not parsed again, though the entry is
			// still read.
			k = sheetB[i] != null && frameTables[i] != null && sheetD[i] != null && sheetA[i] != null ? 1 : 0;
			setArchive("gc", pairIndices);
			byte data[] = readEntry(i);
			// j is now the read offset into the entry. The reads below must follow the entry's
			// byte layout exactly, since every field moves the offset.
			j = 0;
			if (k == 0) {
				j++;
				l = readUnsignedByte(data, 0);
				// Each frame takes four slots: a one-short header, 8 shorts per part, 5 extra
				// shorts, and a fourth slot left empty. For example, 3 frames give 12 slots.
				sheetB[i] = new short[l << 2][];
			} else {
				l = sheetB[i].length / 4;
			}
			// Four ints per frame: the smallest second field, the largest third field, the last
			// field of whichever part set one of them, and a value filled in at the end. -1 marks
			// a slot not yet set.
			actor.bounds = new int[l << 2];
			for (int j1 = 0; j1 < actor.bounds.length; j1++) {
				actor.bounds[j1] = -1;
			}

			for (int k1 = 0; k1 < l; k1++) {
				int i3 = k1 << 2;
				int l1;
				if (k == 0) {
					sheetB[i][i3] = new short[1];
					sheetB[i][i3][0] = readUnsignedByte(data, j++);
					l1 = readUnsignedByte(data, j++);
					sheetB[i][i3 + 1] = new short[l1 << 3];
				} else {
					l1 = sheetB[i][i3 + 1].length / 8;
				}
				for (int j2 = 0; j2 < l1; j2++) {
					int k3 = j2 << 3;
					int i2 = i3 + 1;
					if (k == 0) {
						sheetB[i][i2][k3] = readUnsignedByte(data, j++);
						sheetB[i][i2][k3 + 1] = (short) readLittleEndianShort(data, j);
						j += 2;
						sheetB[i][i2][k3 + 2] = (short) readLittleEndianShort(data, j);
						j += 2;
						sheetB[i][i2][k3 + 3] = (short) ((readByte2(data, j++) << 5) / 32);
						sheetB[i][i2][k3 + 4] = (short) ((readByte2(data, j++) << 5) / 32);
						sheetB[i][i2][k3 + 5] = (short) ((readByte2(data, j++) << 5) / 32);
						sheetB[i][i2][k3 + 6] = (short) ((readByte2(data, j++) << 5) / 32);
						sheetB[i][i2][k3 + 7] = (short) readByte2(data, j++);
					}
					int l3;
					// Only parts whose first field is non-zero count toward the frame bounds.
					if (sheetB[i][i2][k3] != 0) {
						l3 = k1 << 2;
						int k2 = sheetB[i][i2][k3 + 1];
						int l2 = sheetB[i][i2][k3 + 2];
						int j3 = sheetB[i][i2][k3 + 7];
						if (actor.bounds[l3] > k2 || actor.bounds[l3] == -1) {
							actor.bounds[l3] = k2;
							actor.bounds[l3 + 2] = j3;
						}
						if (actor.bounds[l3 + 1] < l2 || actor.bounds[l3 + 1] == -1) {
							actor.bounds[l3 + 1] = l2;
							actor.bounds[l3 + 2] = j3;
						}
					}
				}
				if (k == 0) {
					sheetB[i][(k1 << 2) + 2] = new short[5];
					int i4 = 0;
					// This loop runs exactly once and reads one 5-short record of 9 bytes.
					while (i4 <= 0) {
						l1 = i3 + 2;
						sheetB[i][l1][i4] = (short) readByte2(data, j++);
						sheetB[i][l1][i4 + 1] = readUnsignedShort(data, j);
						j += 2;
						sheetB[i][l1][i4 + 2] = readUnsignedShort(data, j);
						j += 2;
						sheetB[i][l1][i4 + 3] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetB[i][l1][i4 + 4] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						i4 += 5;
					}
				}
			}

			if (k == 0) {
				l = readUnsignedByte(data, j++);
				frameTables[i] = new short[l * 6];
				for (int j1 = 0; j1 < l; j1++) {
					int l1 = j1 * 6;
					frameTables[i][l1] = (short) ((readUnsignedShort(data, j) << 5) / 32);
					j += 2;
					frameTables[i][l1 + 1] = readUnsignedShort(data, j);
					j += 2;
					// Slots 3 and 2 are read in that order, so the stored order differs from the
					// byte order.
					frameTables[i][l1 + 3] = (short) readLittleEndianShort(data, j);
					j += 2;
					frameTables[i][l1 + 2] = (short) readLittleEndianShort(data, j);
					j += 2;
					frameTables[i][l1 + 4] = (short) readLittleEndianShort(data, j);
					j += 2;
					frameTables[i][l1 + 5] = readUnsignedByte(data, j++);
				}

			}
			if (k == 0) {
				sheetD[i] = new byte[68];
				actor.frameMask = 0L;
				for (int k1 = 0; k1 < 68; k1++) {
					sheetD[i][k1] = (byte) readUnsignedByte(data, j++);
					// Java uses only the low 6 bits of a long shift count, so values of 64 or
					// more, and negative bytes, wrap onto lower bits.
					actor.frameMask |= 1L << sheetD[i][k1];
				}
				// This copy runs after the mask is built, so the mask holds the values as read.
				sheetD[i][45] = sheetD[i][56];
				sheetD[i][47] = sheetD[i][58];
			} else {
				actor.frameMask = 0L;
				for (int l1 = 0; l1 < 68; l1++) {
					actor.frameMask |= 1L << sheetD[i][l1];
				}

			}
			if (k == 0) {
				sheetA[i] = new short[28][];
				for (int l1 = 0; l1 < 28; l1++) {
					short entryCount = readUnsignedByte(data, j++);
					sheetA[i][l1] = new short[entryCount * 6];
					for (int i2 = 0; i2 < entryCount; i2++) {
						int l2 = i2 * 6;
						sheetA[i][l1][l2] = (short) readLittleEndianShort(data, j);
						j += 2;
						sheetA[i][l1][l2 + 1] = (short) readLittleEndianShort(data, j);
						j += 2;
						sheetA[i][l1][l2 + 2] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetA[i][l1][l2 + 3] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetA[i][l1][l2 + 4] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetA[i][l1][l2 + 5] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
					}

				}
			}
			int animCount = 0;
			if (k == 0) {
				l = readUnsignedByte(data, j++);
				hitBoxes2[i] = new short[l << 3];
				int i2 = -1;
				for (int j3 = 0; j3 < l; j3++) {
					hitBoxes2[i][(j3 << 3) + 1] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 2] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 3] = (short) readLittleEndianShort(data, j);
					j += 2;
					hitBoxes2[i][(j3 << 3) + 4] = (short) readLittleEndianShort(data, j);
					j += 2;
					hitBoxes2[i][(j3 << 3) + 5] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 6] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 7] = (short) readLittleEndianShort(data, j);
					j += 2;
					// a zero in the second slot starts a new animation
					if (hitBoxes2[i][(j3 << 3) + 1] == 0) {
						i2++;
					}
					hitBoxes2[i][j3 << 3] = (short) i2;
				}

				animCount = i2 + 1;
			} else {
				// Cached tables keep the animation index in slot 0 of each 8-short record, so the
				// last record's slot 0 plus one is the count. "-" binds before "<<", so 80 shorts
				// give (10 - 1) << 3 = 72, the start of the last record.
				animCount = hitBoxes2[i][(hitBoxes2[i].length / 8 - 1 << 3)] + 1;
			}
			closeArchive();
			actor.animations = new short[animCount][][];
			int i2 = -1;
			int j2 = -1;
			// Each animation needs one row more than it has records, because record n writes rows
			// n and n + 1. A group starts at 2 rows and adds one per further record, so 3 records
			// give 4 rows. Records must come grouped by rising index.
			for (int k2 = 0; k2 < hitBoxes2[i].length; k2 += 8) {
				int j3;
				if ((j3 = hitBoxes2[i][k2]) > i2) {
					if (i2 >= 0) {
						actor.animations[i2] = new short[j2][6];
					}
					j2 = 2;
				} else {
					j2++;
				}
				i2 = j3;
			}

			actor.animations[i2] = new short[j2][6];
			int k3 = 0;
			short boxes[] = hitBoxes2[i];
			// k3 starts at 0, so the first group needs no reset even though i2 still holds the
			// last index from the sizing loop.
			for (int l3 = 0; l3 < boxes.length; l3 += 8) {
				int i4;
				if ((i4 = boxes[l3]) > i2) {
					k3 = 0;
				}
				short partId = boxes[l3 + 2];
				short childId = boxes[l3 + 6];
				short depth = boxes[l3 + 7];
				short offsetX = boxes[l3 + 3];
				short offsetY = boxes[l3 + 4];
				short flags = boxes[l3 + 5];
				byte layer = -1;
				if ((flags & 0x30) != 0) {
					layer = 6;
				}
				// When both bit groups are set, 0xc0 wins and the layer is 7.
				if ((flags & 0xc0) != 0) {
					layer = 7;
				}
				// Row k3 + 1 gets the child data. The next record then overwrites its slot 0 with
				// that record's part id, so a child id stays in slot 0 only on a group's last row.
				int j4 = k3 + 1;
				actor.animations[i4][k3][0] = partId;
				actor.animations[i4][j4][0] = childId;
				actor.animations[i4][j4][1] = -1;
				actor.animations[i4][j4][2] = (short) layer;
				actor.animations[i4][j4][3] = offsetX;
				actor.animations[i4][j4][4] = offsetY;
				actor.animations[i4][j4][5] = depth;
				if (k3 == 0) {
					actor.animations[i4][k3][2] = actor.partIndex(partId);
					actor.animations[i4][k3][3] = 0;
					actor.animations[i4][k3][4] = 0;
					actor.animations[i4][k3][5] = 0;
				}
				i2 = i4;
				k3++;
			}

			for (int l5 = 0; l5 < actor.bounds.length; l5 += 4) {
				int i6;
				if ((i6 = actor.bounds[l5 + 2]) != -1) {
					actor.bounds[l5 + 3] = frameTables[i][i6 * 6 + 4];
				}
			}

			// This is set after all the tables are filled, just before finishSetup.
			actor.position[4] = 1792;
			actor.finishSetup();
			actorCount++;
			return actor;
		} else {
			return null;
		}
	}

	private static void updateActors() {
		// Every slot in actors must be non-null, and only active actors are updated.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].active) {
				actors[i].update();
			}
		}

	}

	private static void releaseResources2() {
		actorGrid = null;
		bars = null;
		actors = null;
		playerRef = null;
		cursorItem = null;
		enemyFighter = null;
		activeFighter = null;
		sheetA = null;
		sheetB = null;
		frameTables = null;
		sheetD = null;
		hitBoxes2 = null;
		shadowSprite = null;
		backgroundSprite = null;
	
	}

	private static boolean canStepOn(int index) {
		byte lane = packBytes[index];
		// On the last round, lane 7 is allowed only when currentFrame is not 7, and lane 2 only
		// when it is. On other rounds lane 7 is never allowed, and lane 2 is refused when
		// currentFrame is 7.
		if (pauseLevel == shotLimit - 1) {
			if (lane == 7) {
				if (7 != currentFrame) {
					return true;
				} else {
					return false;
				}
			} else if (7 != currentFrame) {
				return false;
			} else if (lane == 2) {
				return true;
			} else {
				return false;
			}
		} else if (lane == 7 || lane == 2 && currentFrame == 7) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean isNewKey(int v) {
		byte lane = packBytes[v];
		// Only the first bonusCounter entries of saveBuffer count as used.
		for (int i = 0; i < bonusCounter; i++) {
			if (lane == saveBuffer[i]) {
				return false;
			}
		}

		return true;
	}

	private static void onResize() {
		// For example, a height of 320 puts the ground at 120.
		groundY = screenHeight * 3 / 8;
		resetCameraState();
		updateCamera();
		if (musicEnabled) {
			// "+" binds before "<<", so the centre is shifted into 8 fractional bits: a width of
			// 240 with cameraX3 at 0 gives 120 << 8 = 30720. activeFighter must be set whenever
			// music is enabled.
			activeFighter.position[0] = screenWidth / 2 + cameraX3 << 8;
			activeFighter.position[1] = screenHeight / 2 + 64 + cameraY3 << 8;
		}
	}

	private static void resetGame() {
		// The per-actor tables go first. The scalars reset at the end.
		releaseResources2();
		logoSprite = null;
		fighterLayer = null;
		levelBytes = null;
		pathData = null;
		flagBits = null;
		hitMarkers = null;
		bossSprite = null;
		overlays = null;
		bulletSprite = null;
		itemSprite = null;
		backLayer = null;
		barSprite = null;
		enemySprite = null;
		bossShotSprite = null;
		digitFont = null;
		bonusStage = null;
		overlayPanel = null;
		clearCaches();
		scoreTable = null;
		levelData = null;
		effects = null;
		attackQueued = false;
		defeatFlag = false;
		battleMode = 0;
		bonusTable = null;
		bonusIndex = null;
		overlays = null;
		animData = null;
		boxData = null;
		anchorX = null;
		anchorY = null;
		slotIds = null;
		collisionGrid = null;
		atkGrid = null;
		attackTable = null;
		hitTable = null;
		guardTable = null;
		costGrid = null;
		baseX = null;
		baseY = null;
		calcBuffer = null;
		actorGrid = null;
		stateTable = null;
		heightTable = null;
		musicVolume = 0;
		enemyColor = 0;
		inputLatch = 0;
		inputRepeat = 0;
		labelsA = null;
		labelsB = null;
		labelsC = null;
	}

   /**
    * Runs in four passes over both groups: motion, push-apart, hit tests, then hit delivery. Hits
    * are delivered only after every box pair has been tested, so nothing onHit changes can affect
    * this frame's tests.
    */
   private static void updateUnits() {
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < slotIds[moveSteps]) {
            // All four bound bits start set, so a frozen unit or one without state counts as
            // touching no bound.
            animData[moveSteps][targetObject] = 15;
            stateTable = actorGrid[moveSteps][targetObject].getState();
            // Frozen units skip gravity, moves, tweens and advancing, but the later passes do not
            // check isFrozen and still include them.
            if(!actorGrid[moveSteps][targetObject].isFrozen() && stateTable != null) {
               // With currentState[4] at 256 and frameDelta2 at 50, the vertical speed gains 35840
               // * 256 >> 8 = 35840, times 50 / 1000 = 1792.
               if(stateTable[1] < boundMaxY) {
                  // accelerate downward while airborne
                  stateTable[3] = (int)(stateTable[3] + (35840L * stateTable[4] >> 8) * elapsedFrames / 1000L);
               } else if(costGrid[moveSteps][targetObject] == -1) {
                  // On the floor with no tween running, the unit stops dead.
                  stateTable[2] = 0;
                  stateTable[3] = 0;
               }

               // Ground moves apply only while y sits exactly on boundMaxY, checked before this
               // frame's advance.
               if(actorGrid[moveSteps][targetObject].pollGroundMove(anchorX, 0) && stateTable[1] == boundMaxY) {
                  stateTable[2] = anchorX[0];
                  stateTable[3] = anchorX[1];
               }

               if(actorGrid[moveSteps][targetObject].pollImpulse(anchorX, 0)) {
                  // The impulse is divided by the weight: 512 << 8 / 256 gives 512, and a weight
                  // of 512 gives 256. currentState[4] must be nonzero.
                  stateTable[2] = (int)(((long)anchorX[0] << 8) / (long)stateTable[4]);
                  stateTable[3] = (int)(((long)anchorX[1] << 8) / (long)stateTable[4]);
                  // An impulse cancels any running tween.
                  costGrid[moveSteps][targetObject] = -1;
               } else if(actorGrid[moveSteps][targetObject].pollTween(anchorX, 0)) {
                  // Tween slots: costGrid is the easing kind, collisionGrid the delay, atkGrid the
                  // duration, hitTable and guardTable the x and y distances. The base is the
                  // current position.
                  attackTable[moveSteps][targetObject] = 0;
                  collisionGrid[moveSteps][targetObject] = anchorX[1];
                  atkGrid[moveSteps][targetObject] = anchorX[2];
                  hitTable[moveSteps][targetObject] = anchorX[3];
                  guardTable[moveSteps][targetObject] = anchorX[4];
                  costGrid[moveSteps][targetObject] = anchorX[0];
                  baseX[moveSteps][targetObject] = stateTable[0];
                  baseY[moveSteps][targetObject] = stateTable[1];
               }

               // The position only advances in these modes; otherwise velocities change but the
               // unit does not move.
               if(difficulty2 == 4 || phase == 4 || phase == 5) {
                  advanceUnit();
               }

               // clear one bit for each bound the unit is touching
               if(stateTable[1] == boundMaxY) {
                  // Bit 1 is the floor, 2 is boundMinY, 4 is boundMinX and 8 is boundMaxX. A bit
                  // left set means the unit is clear of that bound, which computeContactOffsets
                  // reads.
                  animData[moveSteps][targetObject] ^= 1;
               }

               if(stateTable[1] == boundMinY) {
                  animData[moveSteps][targetObject] ^= 2;
               }

               if(stateTable[0] == boundMinX) {
                  animData[moveSteps][targetObject] ^= 4;
               }

               if(stateTable[0] == boundMaxX) {
                  animData[moveSteps][targetObject] ^= 8;
               }
            }

            ++targetObject;
         }

         ++moveSteps;
      }

      // push apart overlapping type 0 boxes of units in different groups
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < slotIds[moveSteps]) {
            if((stateTable = actorGrid[moveSteps][targetObject].getState()) != null) {
               for(int boxIdx = 0; boxIdx < actorGrid[moveSteps][targetObject].getBoxCount(0); ++boxIdx) {
                  if(actorGrid[moveSteps][targetObject].getBox(0, boxIdx, boxData, dataOffset)) {
                     // pathCursor keeps this unit's box, and the other unit's box is written 5
                     // ints further on so it cannot overwrite it. boxData must hold at least two
                     // 5-int boxes from dataOffset.
                     pathCursor = dataOffset;
                     dataOffset += 5;

                     // Only group 0 is tested against group 1, so each pair is handled once and
                     // units in the same group never push each other.
                     for(int otherGroup = moveSteps + 1; otherGroup < 2; ++otherGroup) {
                        for(int otherIdx = 0; otherIdx < slotIds[otherGroup]; ++otherIdx) {
                           heightTable = actorGrid[otherGroup][otherIdx].getState();

                           for(int otherBox = 0; otherBox < actorGrid[otherGroup][otherIdx].getBoxCount(0); ++otherBox) {
                              if(actorGrid[otherGroup][otherIdx].getBox(0, otherBox, boxData, dataOffset) && computeContactOffsets(classifyCollision(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset]), anchorY, otherGroup, otherIdx)) {
                                 // Box offsets are whole units and positions are in 1/256 units,
                                 // so a push of 3 becomes 768.
                                 stateTable[0] += anchorY[0] << 8;
                                 stateTable[1] += anchorY[1] << 8;
                                 // The tween base moves with the unit; otherwise the running tween
                                 // would pull it back.
                                 if(costGrid[moveSteps][targetObject] != -1) {
                                    baseX[moveSteps][targetObject] += anchorY[0] << 8;
                                    baseY[moveSteps][targetObject] += anchorY[1] << 8;
                                 }

                                 if(costGrid[otherGroup][otherIdx] != -1) {
                                    baseX[otherGroup][otherIdx] += anchorY[2] << 8;
                                    baseY[otherGroup][otherIdx] += anchorY[3] << 8;
                                 }

                                 // onBoundary codes: 8 is the floor, 1 is boundMinY, 2 is
                                 // boundMinX and 4 is boundMaxX.
                                 if(stateTable[1] > boundMaxY) {
                                    actorGrid[moveSteps][targetObject].onBoundary(8);
                                    stateTable[1] = boundMaxY;
                                    stateTable[2] = 0;
                                    stateTable[3] = 0;
                                 } else if(stateTable[1] < boundMinY) {
                                    actorGrid[moveSteps][targetObject].onBoundary(1);
                                    stateTable[1] = boundMinY;
                                    stateTable[3] = 0;
                                 }

                                 if(stateTable[0] < boundMinX) {
                                    actorGrid[moveSteps][targetObject].onBoundary(2);
                                    stateTable[0] = boundMinX;
                                    stateTable[2] = 0;
                                 } else if(stateTable[0] > boundMaxX) {
                                    actorGrid[moveSteps][targetObject].onBoundary(4);
                                    stateTable[0] = boundMaxX;
                                    stateTable[2] = 0;
                                 }

                                 // The pushed unit is clamped too, but it gets no onBoundary call.
                                 heightTable[0] += anchorY[2] << 8;
                                 heightTable[1] += anchorY[3] << 8;
                                 if(heightTable[1] > boundMaxY) {
                                    heightTable[1] = boundMaxY;
                                    heightTable[2] = 0;
                                    heightTable[3] = 0;
                                 } else if(heightTable[1] < boundMinY) {
                                    heightTable[1] = boundMinY;
                                    heightTable[3] = 0;
                                 }

                                 if(heightTable[0] < boundMinX) {
                                    heightTable[0] = boundMinX;
                                    heightTable[2] = 0;
                                 } else if(heightTable[0] > boundMaxX) {
                                    heightTable[0] = boundMaxX;
                                    heightTable[2] = 0;
                                 }
                              }
                           }
                        }
                     }

                     // Restores dataOffset for the next box of the same unit.
                     dataOffset -= 5;
                  }
               }
            }

            ++targetObject;
         }

         ++moveSteps;
      }

      // test type 1 boxes against the other group's boxes and queue the hits
      fadeLevel2 = -1;
      // fadeLevel2 stays -1 unless queueMove marks an entry.
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < slotIds[moveSteps]) {
            for(int boxIdx = 0; boxIdx < actorGrid[moveSteps][targetObject].getBoxCount(1); ++boxIdx) {
               if(actorGrid[moveSteps][targetObject].getBox(1, boxIdx, boxData, dataOffset)) {
                  pathCursor = dataOffset;
                  dataOffset += 5;
                  // handleCollisions reads the shared cursors moveSteps, targetObject, pathCursor
                  // and dataOffset set here.
                  handleCollisions();
                  dataOffset -= 5;
               }
            }

            ++targetObject;
         }

         ++moveSteps;
      }

      // With no marked entry, every queued hit is delivered in queue order; otherwise only the
      // marked one is.
      if(fadeLevel2 == -1) {
         for(int queued = 0; queued < fadeDirection; queued += 16) {
            calcBuffer[0] = colorTable[queued];
            calcBuffer[1] = colorTable[queued + 1];
            calcBuffer[2] = colorTable[queued + 2];
            calcBuffer[3] = colorTable[queued + 3];
            calcBuffer[4] = colorTable[queued + 4];
            calcBuffer[5] = colorTable[queued + 5];
            calcBuffer[6] = colorTable[queued + 6];
            calcBuffer[7] = colorTable[queued + 7];
            anchorY[0] = colorTable[queued + 8];
            anchorY[1] = colorTable[queued + 9];
            anchorY[2] = colorTable[queued + 10];
            anchorY[3] = colorTable[queued + 11];
            actorGrid[colorTable[queued + 12]][colorTable[queued + 13]].onHit(actorGrid[colorTable[queued + 14]][colorTable[queued + 15]], calcBuffer, anchorY);
         }

         // Delivery empties the queue either way.
         fadeDirection = 0;
         return;
      }

      calcBuffer[0] = colorTable[fadeLevel2];
      calcBuffer[1] = colorTable[fadeLevel2 + 1];
      calcBuffer[2] = colorTable[fadeLevel2 + 2];
      calcBuffer[3] = colorTable[fadeLevel2 + 3];
      calcBuffer[4] = colorTable[fadeLevel2 + 4];
      calcBuffer[5] = colorTable[fadeLevel2 + 5];
      calcBuffer[6] = colorTable[fadeLevel2 + 6];
      calcBuffer[7] = colorTable[fadeLevel2 + 7];
      anchorY[0] = colorTable[fadeLevel2 + 8];
      anchorY[1] = colorTable[fadeLevel2 + 9];
      anchorY[2] = colorTable[fadeLevel2 + 10];
      anchorY[3] = colorTable[fadeLevel2 + 11];
      actorGrid[colorTable[fadeLevel2 + 12]][colorTable[fadeLevel2 + 13]].onHit(actorGrid[colorTable[fadeLevel2 + 14]][colorTable[fadeLevel2 + 15]], calcBuffer, anchorY);
      fadeDirection = 0;
   }

   // each queued hit takes 16 ints: 8 of attack data, 4 of contact box, then target and attacker indices
   private static void queueMove(int[] fighterState, int[] boxData, int dataOffset, int targetIndex, int attackerGroup, int attackerIndex) {
      // The third and fourth arguments are the struck unit's group and index, and the last two are
      // the attacker's. queuedMoves must hold 16 ints for every hit queued in a frame.
      colorTable[fadeDirection + 0] = fighterState[0];
      colorTable[fadeDirection + 1] = fighterState[1];
      colorTable[fadeDirection + 2] = fighterState[2];
      colorTable[fadeDirection + 3] = fighterState[3];
      colorTable[fadeDirection + 4] = fighterState[4];
      colorTable[fadeDirection + 5] = fighterState[5];
      colorTable[fadeDirection + 6] = fighterState[6];
      colorTable[fadeDirection + 7] = fighterState[7];
      colorTable[fadeDirection + 8] = boxData[0];
      colorTable[fadeDirection + 9] = boxData[1];
      colorTable[fadeDirection + 10] = boxData[2];
      colorTable[fadeDirection + 11] = boxData[3];
      colorTable[fadeDirection + 12] = dataOffset;
      colorTable[fadeDirection + 13] = targetIndex;
      colorTable[fadeDirection + 14] = attackerGroup;
      colorTable[fadeDirection + 15] = attackerIndex;
      if((colorTable[fadeDirection + 4] & 512) != 0) {
         fadeLevel2 = fadeDirection;
      }

      fadeDirection += 16;
   }

   /**
    * Tests the attacking box at pathCursor against both box types of every unit in the other
    * group.
    */
   private static void handleCollisions() {
      boolean hasValidContacts0 = false;

      for(int worldOffset0 = 0; worldOffset0 < 2; ++worldOffset0) {
         if(worldOffset0 != moveSteps) {
            for(int type1Idx = 0; type1Idx < slotIds[worldOffset0]; ++type1Idx) {
               heightTable = actorGrid[worldOffset0][type1Idx].getState();

               for(int hitBoxIdx0 = 0; hitBoxIdx0 < actorGrid[worldOffset0][type1Idx].getBoxCount(0); ++hitBoxIdx0) {
                  if(actorGrid[worldOffset0][type1Idx].getBox(0, hitBoxIdx0, boxData, dataOffset) && classifyCollision(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset]) != 0) {
                     // The fifth slot of the attacking box selects the attack data.
                     actorGrid[moveSteps][targetObject].getAttackData(calcBuffer, boxData[pathCursor + 4]);
                     computePushOut(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset], anchorY);
                     // Each call queues at most one hit per attacking box, for the first overlap
                     // found.
                     if(!hasValidContacts0) {
                        queueMove(calcBuffer, anchorY, worldOffset0, type1Idx, moveSteps, targetObject);
                        hasValidContacts0 = true;
                     }
                  }
               }

               for(int hitBoxIdx0 = 0; hitBoxIdx0 < actorGrid[worldOffset0][type1Idx].getBoxCount(1); ++hitBoxIdx0) {
                  if(actorGrid[worldOffset0][type1Idx].getBox(1, hitBoxIdx0, boxData, dataOffset) && classifyCollision(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset]) != 0) {
                     actorGrid[moveSteps][targetObject].getAttackData(calcBuffer, boxData[pathCursor + 4]);
                     computePushOut(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset], anchorY);
                     if(!hasValidContacts0) {
                        queueMove(calcBuffer, anchorY, worldOffset0, type1Idx, moveSteps, targetObject);
                        hasValidContacts0 = true;
                     }
                  }
               }
            }
         }
      }

   }

   private static void advanceUnit() {
      // A speed of 2560 with frameDelta2 at 50 moves 2560 * 50 / 1000 = 128.
      stateTable[0] += stateTable[2] * elapsedFrames / 1000;
      stateTable[1] += stateTable[3] * elapsedFrames / 1000;
      long t;
      if(costGrid[moveSteps][targetObject] != -1) {
         // The delay runs out before any tween progress is made.
         if(collisionGrid[moveSteps][targetObject] > 0) {
            collisionGrid[moveSteps][targetObject] -= elapsedShift;
         } else {
            attackTable[moveSteps][targetObject] += elapsedShift;
            // Elapsed time is clamped to the duration, so the final frame lands exactly on the
            // end.
            if(attackTable[moveSteps][targetObject] > atkGrid[moveSteps][targetObject]) {
               attackTable[moveSteps][targetObject] = atkGrid[moveSteps][targetObject];
            }

            t = 0L;
            // t is progress in 1/256 steps. Kinds other than 0 to 3 leave it 0, which holds the
            // unit at its base.
            switch(costGrid[moveSteps][targetObject]) {
            case 0:
               t = Easing.easeIn(attackTable[moveSteps][targetObject] << 8, atkGrid[moveSteps][targetObject] << 8);
               break;
            case 1:
               t = Easing.easeOut(attackTable[moveSteps][targetObject] << 8, atkGrid[moveSteps][targetObject] << 8);
               break;
            case 2:
               t = Easing.easeInOut(attackTable[moveSteps][targetObject] << 8, atkGrid[moveSteps][targetObject] << 8);
               break;
            case 3:
               if(atkGrid[moveSteps][targetObject] != 0) {
                  // Linear: 300 of 600 gives 300 << 8 / 600 = 128, that is half way. A zero
                  // duration leaves t at 0.
                  t = (attackTable[moveSteps][targetObject] << 8) / atkGrid[moveSteps][targetObject];
               }
            }

            // The tween ends here, but this frame still applies the final t.
            if(attackTable[moveSteps][targetObject] == atkGrid[moveSteps][targetObject]) {
               costGrid[moveSteps][targetObject] = -1;
            }

            // The tween overwrites the position from velocity set above.
            stateTable[0] = baseX[moveSteps][targetObject] + (int)(t * hitTable[moveSteps][targetObject] >> 8);
            // The y distance is subtracted, and y is left alone when it is 0, so gravity still
            // acts.
            if(guardTable[moveSteps][targetObject] != 0) {
               stateTable[1] = baseY[moveSteps][targetObject] - (int)(t * guardTable[moveSteps][targetObject] >> 8);
            }
         }
      }

      // The floor stops both velocities, boundMinY stops only vertical speed, and the side bounds
      // stop only horizontal speed.
      if(stateTable[1] > boundMaxY) {
         actorGrid[moveSteps][targetObject].onBoundary(8);
         stateTable[1] = boundMaxY;
         stateTable[2] = 0;
         stateTable[3] = 0;
      } else if(stateTable[1] < boundMinY) {
         actorGrid[moveSteps][targetObject].onBoundary(1);
         stateTable[1] = boundMinY;
         stateTable[3] = 0;
      }

      if(stateTable[0] < boundMinX) {
         actorGrid[moveSteps][targetObject].onBoundary(2);
         stateTable[0] = boundMinX;
         stateTable[2] = 0;
      } else if(stateTable[0] > boundMaxX) {
         actorGrid[moveSteps][targetObject].onBoundary(4);
         stateTable[0] = boundMaxX;
         stateTable[2] = 0;
      }

   }

   /**
    * Writes into direction the shift for the unit at pathCursor ([0], [1]) and for the other unit
    * ([2], [3]). Returns false only for class 0 or unknown classes, leaving all four at 0.
    */
   private static boolean computeContactOffsets(int hitBoxOffset, int[] direction, int type1, int worldOffset) {
      boolean handled = false;
      direction[0] = 0;
      direction[1] = 0;
      direction[2] = 0;
      direction[3] = 0;
      switch(hitBoxOffset) {
      case 1:
         direction[0] = boxData[dataOffset + 1] - boxData[pathCursor + 2] - 1;
         if((animData[type1][worldOffset] & 1) == 1) {
            direction[1] = boxData[dataOffset] - boxData[pathCursor + 3];
         }

         handled = true;
         break;
      case 2:
         direction[0] = boxData[dataOffset + 2] - boxData[pathCursor + 1] + 1;
         if((animData[type1][worldOffset] & 1) == 1) {
            direction[1] = boxData[dataOffset] - boxData[pathCursor + 3];
         }

         handled = true;
         break;
      // When neither side is pinned, each moves half: with a gap of -10, this unit moves -6 and
      // the other +6. A unit pinned at a side bound never moves.
      case 3:
         if((animData[moveSteps][targetObject] & 4) == 4 && (animData[type1][worldOffset] & 8) == 8) {
            direction[0] = (boxData[dataOffset + 1] - boxData[pathCursor + 2] >> 1) - 1;
            direction[2] = (boxData[pathCursor + 2] - boxData[dataOffset + 1] >> 1) + 1;
         } else if((animData[moveSteps][targetObject] & 4) == 4) {
            direction[0] = boxData[dataOffset + 1] - boxData[pathCursor + 2] - 1;
         } else if((animData[type1][worldOffset] & 8) == 8) {
            direction[2] = boxData[pathCursor + 2] - boxData[dataOffset + 1] + 1;
         }

         handled = true;
         break;
      case 4:
         if((animData[moveSteps][targetObject] & 8) == 8 && (animData[type1][worldOffset] & 4) == 4) {
            direction[0] = (boxData[dataOffset + 2] - boxData[pathCursor + 1] >> 1) + 1;
            direction[2] = (boxData[pathCursor + 1] - boxData[dataOffset + 2] >> 1) - 1;
         } else if((animData[moveSteps][targetObject] & 8) == 8) {
            direction[0] = boxData[dataOffset + 2] - boxData[pathCursor + 1] + 1;
         } else if((animData[type1][worldOffset] & 4) == 4) {
            direction[2] = boxData[pathCursor + 1] - boxData[dataOffset + 2] - 1;
         }

         handled = true;
         break;
      // Classes 5 and 6 move only the other unit.
      case 5:
         direction[2] = boxData[pathCursor + 2] - boxData[dataOffset + 1] + 1;
         if((animData[moveSteps][targetObject] & 1) == 1) {
            direction[3] = boxData[pathCursor] - boxData[dataOffset + 3];
         }

         handled = true;
         break;
      case 6:
         direction[2] = boxData[pathCursor + 1] - boxData[dataOffset + 2] - 1;
         if((animData[moveSteps][targetObject] & 1) == 1) {
            direction[3] = boxData[pathCursor] - boxData[dataOffset + 3];
         }

         handled = true;
      }

      return handled;
   }

   // 0: no overlap; 1-6: side and height band of the overlap
   private static int classifyCollision(int hy2, int hx1, int hy1, int hx2) {
      // The overlap test is strict, so touching edges do not count. It accepts either corner
      // order, as long as both boxes use the same one.
      if((boxData[pathCursor + 1] < hy1 && boxData[pathCursor + 2] > hy2 || boxData[pathCursor + 1] > hy1 && boxData[pathCursor + 2] < hy2) && (boxData[pathCursor] < hx1 && boxData[pathCursor + 3] > hx2 || boxData[pathCursor] > hx1 && boxData[pathCursor + 3] < hx2)) {
         // If the other box spans 0 to 40, a box ending before 10 falls in band 1/2, and one
         // starting after 30 in band 5/6.
         if(boxData[pathCursor + 3] < hx2 + (hx1 - hx2 >> 2)) {
            // The even code means this box's centre lies beyond the other's along the first axis.
            return boxData[pathCursor + 2] + boxData[pathCursor + 1] > hy1 + hy2?2:1;
         } else if(boxData[pathCursor] < hx1 && boxData[pathCursor] > hx1 - (hx1 - hx2 >> 2)) {
            return boxData[pathCursor + 2] + boxData[pathCursor + 1] > hy1 + hy2?6:5;
         } else {
            return boxData[pathCursor + 2] + boxData[pathCursor + 1] > hy1 + hy2?4:3;
         }
      } else {
         return 0;
      }
   }

   /**
    * out[1] and out[2] bound the contact along the first axis, and out[0] and out[3] along the
    * second. dx1 and dy1 are overlap widths capped at each box's size.
    */
   private static void computePushOut(int x1, int y1, int x2, int y2, int[] out) {
      int dx1 = 0;
      int dy1 = 0;
      if(boxData[pathCursor + 2] > x1 && boxData[pathCursor + 1] < x1) {
         dx1 = boxData[pathCursor + 2] - x1 <= x2 - x1?boxData[pathCursor + 2] - x1:x2 - x1;
      } else if(boxData[pathCursor + 1] < x2) {
         dx1 = x2 - boxData[pathCursor + 1] <= boxData[pathCursor + 2] - boxData[pathCursor + 1]?x2 - boxData[pathCursor + 1]:boxData[pathCursor + 2] - boxData[pathCursor + 1];
      }

      if(boxData[pathCursor] < y1) {
         dy1 = y1 - boxData[pathCursor] <= y1 - y2?y1 - boxData[pathCursor]:y1 - y2;
      } else if(boxData[pathCursor + 3] < y2) {
         dy1 = y2 - boxData[pathCursor + 3] <= boxData[pathCursor] - boxData[pathCursor + 3]?y2 - boxData[pathCursor + 3]:boxData[pathCursor] - boxData[pathCursor + 3];
      }

      int left = x1 <= boxData[pathCursor + 2]?x1:boxData[pathCursor + 2];
      int right = x2 <= boxData[pathCursor + 1]?x2:boxData[pathCursor + 1];
      int bottom = y2 >= boxData[pathCursor + 3]?y2:boxData[pathCursor + 3];
      int top = y1 >= boxData[pathCursor]?y1:boxData[pathCursor];
      if(right > left) {
         left = right;
      }

      if(top < bottom) {
         bottom = top;
      }

      out[0] = bottom;
      out[3] = bottom + dy1;
      out[1] = left;
      out[2] = left + dx1;
   }

   /**
    * This reuses the shared cursors moveSteps, targetObject and currentState, so it overwrites
    * whatever an enclosing loop left in them.
    */
   private static void nudgeUnit(Actor caller, int dx) {
      boolean found = false;
      stateTable = caller.getState();
      stateTable[0] += dx;
      stateTable[1] += 0;
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < slotIds[moveSteps]) {
            // If the caller is not registered, the shift still applies, but there is no base shift
            // or clamp.
            if(actorGrid[moveSteps][targetObject].equals(caller)) {
               found = true;
               break;
            }

            ++targetObject;
         }

         if(found) {
            break;
         }

         ++moveSteps;
      }

      if(found) {
         if(costGrid[moveSteps][targetObject] != -1) {
            baseX[moveSteps][targetObject] += dx;
            baseY[moveSteps][targetObject] += 0;
         }

         // Clamping here leaves the velocities unchanged.
         if(stateTable[1] > boundMaxY) {
            actorGrid[moveSteps][targetObject].onBoundary(8);
            stateTable[1] = boundMaxY;
         } else if(stateTable[1] < boundMinY) {
            actorGrid[moveSteps][targetObject].onBoundary(1);
            stateTable[1] = boundMinY;
         }

         if(stateTable[0] < boundMinX) {
            actorGrid[moveSteps][targetObject].onBoundary(2);
            stateTable[0] = boundMinX;
         } else if(stateTable[0] > boundMaxX) {
            actorGrid[moveSteps][targetObject].onBoundary(4);
            stateTable[0] = boundMaxX;
         }

      }
   }

   private static void addUnit(Actor caller, int actorGrouping) {
      // A group takes up to 11 units, and a new unit starts with no tween.
      if(slotIds[actorGrouping] <= 10) {
         costGrid[actorGrouping][slotIds[actorGrouping]] = -1;
         actorGrid[actorGrouping][slotIds[actorGrouping]++] = caller;
      }

   }

   /**
    * Removal swaps in the last unit, so group order is not kept.
    */
   private static void removeUnit(Actor caller, int actorGrouping) {
      for(int actorGroup = 0; actorGroup < slotIds[actorGrouping]; ++actorGroup) {
         if(actorGrid[actorGrouping][actorGroup].equals(caller)) {
            --slotIds[actorGrouping];
            // fill the gap with the last unit of the group and its tween slots
            if(actorGroup < slotIds[actorGrouping]) {
               actorGrid[actorGrouping][actorGroup] = actorGrid[actorGrouping][slotIds[actorGrouping]];
               costGrid[actorGrouping][actorGroup] = costGrid[actorGrouping][slotIds[actorGrouping]];
               collisionGrid[actorGrouping][actorGroup] = collisionGrid[actorGrouping][slotIds[actorGrouping]];
               atkGrid[actorGrouping][actorGroup] = atkGrid[actorGrouping][slotIds[actorGrouping]];
               attackTable[actorGrouping][actorGroup] = attackTable[actorGrouping][slotIds[actorGrouping]];
               hitTable[actorGrouping][actorGroup] = hitTable[actorGrouping][slotIds[actorGrouping]];
               guardTable[actorGrouping][actorGroup] = guardTable[actorGrouping][slotIds[actorGrouping]];
               baseX[actorGrouping][actorGroup] = baseX[actorGrouping][slotIds[actorGrouping]];
               baseY[actorGrouping][actorGroup] = baseY[actorGrouping][slotIds[actorGrouping]];
            }
         }
      }

   }

   /**
    * Only y is set; the velocities are kept.
    */
   private static void snapUnitToGround(Actor caller) {
      stateTable = caller.getState();
      stateTable[1] = boundMaxY;
   }

   private static void resetCameraState() {
      boxWidth4 = screenWidth;
      boxHeight4 = screenHeight;
      cameraTick = 0;
   }

   private static void setViewport2(int width, int height) {
      targetVelX = width;
      targetVelY = height;
   }

  private static void updateCamera() {
    // Ease the camera toward its target in 8.8 fixed point; mode 2 moves at half speed
    if (!isFinished() && difficulty2 == 2) {
      // Positions are 8.8 fixed point. The step factor cameraSpeed*frameTime/1000 is the fraction
      // of the remaining gap covered this frame, in 1/256 units. It is capped at 256 so the camera
      // never overshoots its target. For example, speed 512 at 50 ms gives 25, so the camera moves
      // 25/256 (about 10%) of the gap. Mode 2 halves the speed unless isFastCamera() holds.
      velX += (targetVelX - velX) * (256 <= (bufferLength >> 1) * elapsedFrames / 1000 ? 256 : (bufferLength >> 1) * elapsedFrames / 1000) >> 8;
      velY += (targetVelY - velY) * (256 <= (bufferLength >> 1) * elapsedFrames / 1000 ? 256 : (bufferLength >> 1) * elapsedFrames / 1000) >> 8;
    } else {
      velX += (targetVelX - velX) * (256 <= bufferLength * elapsedFrames / 1000 ? 256 : bufferLength * elapsedFrames / 1000) >> 8;
      velY += (targetVelY - velY) * (256 <= bufferLength * elapsedFrames / 1000 ? 256 : bufferLength * elapsedFrames / 1000) >> 8;
    }
    // Drop the 8 fractional bits to get whole pixels.
    int viewX = velX >> 8;
    int viewY = velY >> 8;
    if (bounceCount > 0) {
      if (--bounceCount > 0) {
        int posX;
        if ((posX = velX >> 8) <= 0) {
          if (bounceCount % 2 != 0) {}
          bounceX = 0;
        } else if (posX > 0) {
          bounceX = 0;
        }
      }
      viewX = 0;
    } else {
      bounceX = 0;
    }
    if (cameraTick > 0) {
      if (--cameraTick > 0) {
        if (cameraTick % 2 == 0) {
          clipH = -1;
        } else {
          clipH = -42;
        }
      }
      viewY = clipH;
    } else {
      clipH = 0;
    }
    // The focus point sits three quarters of the way down the view. With viewHeight 320, the top
    // is y-240 and the bottom is y+80.
    cameraY3 = viewY - boxHeight4 * 3 / 4;
    cameraX3 = viewX - boxWidth4 / 2;
    cameraY2 = viewX + boxWidth4 / 2;
    targetBottom = viewY + boxHeight4 / 4;
    int left = trackMinX;
    int right = trackMaxX;
    // Keep the view inside the stage horizontally
    if (cameraX3 < left) {
      int shift = left - cameraX3;
      cameraY2 += shift;
      cameraX3 += shift;
    } else if (cameraY2 > right) {
      int shift = cameraY2 - right;
      cameraX3 -= shift;
      cameraY2 -= shift;
    }
    int bottomLimit = trackLength - 1;
    int topLimit = 0 - screenHeight;
    // The bottom clamp runs after the top clamp, so the bottom limit wins when both cannot be met.
    if (cameraY3 < topLimit) {
      int shift = topLimit - cameraY3;
      cameraY3 += shift;
      targetBottom += shift;
    }
    // The bottom edge may go no lower than one pixel above the ground offset.
    if (targetBottom > bottomLimit) {
      int shift = targetBottom - bottomLimit;
      cameraY3 -= shift;
      targetBottom -= shift;
    }
  }

  /**
   * The vertical shake lasts while updateCamera counts shakeTimeY down from 6.
   */
  public static void shakeScreen() {
    cameraTick = 6;
  }

  /**
   * Builds one row per background frame. Column 0 holds the parallax depth and is the only column
   * written here.
   */
  private static void initBackground(int stage) {
    trackMode = stage;
    trackLength = 0;
    short layerCount = logoSprite.frameCount;
    levelBytes = new byte[layerCount][3];
    for (byte layer = 0; layer < layerCount; layer++) {
      // The last layer is the foreground that defines the stage bounds
      if (layer == layerCount - 1) {
        levelBytes[layer][0] = 2;
      } else {
        levelBytes[layer][0] = layer;
      }
      byte depth;
      // Every depth-2 layer overwrites the bounds. The last layer is always depth 2 and is
      // processed last, so its frame defines stageLeft, stageRight and groundHeight.
      if ((depth = levelBytes[layer][0]) != 0 && depth == 2) {
        trackMinX = -logoSprite.pivotX(layer);
        trackMaxX = logoSprite.frameWidths[layer] - logoSprite.pivotX(layer);
        trackOffsetY = logoSprite.frameHeights[layer] - logoSprite.pivotY(layer);
      }
    }
    resetStageBounds();
  }

  private static void resetStageBounds() {
    // The 48-pixel inset keeps the limits inside the visible stage edges.
    introY = 0 + trackMinX + 48;
    introSpeed = 0 + trackMaxX - 48;
    introX = -320;
    trackLength = 0 + trackOffsetY;
  }

  private static void drawBackground(Graphics graphics) {
    // centerX is the middle of the view. centerY is how far the view bottom lies below the ground
    // offset.
    int centerX = (cameraY2 - cameraX3) / 2 + cameraX3;
    int centerY = targetBottom - trackLength;
    for (byte layer = 0; layer < levelBytes.length; layer++) {
      byte depth = levelBytes[layer][0];
      int offsetX = -centerX;
      int offsetY = -centerY;
      // Farther layers scroll slower for parallax
      switch (depth) {
        case 0:
          offsetX /= 4;
          offsetY /= 4;
          break;
        case 1:
          offsetX /= 2;
          offsetY /= 2;
          break;
        default:
          break;
      }
      int drawX = 0 - cameraX3 + centerX + offsetX;
      int drawY = 0 - cameraY3 + centerY + offsetY;
      // A solid sky colour per stage is filled above the ground line, behind the farthest layer or
      // behind a lone layer. Unknown stages keep the current colour.
      if (depth == 0 || levelBytes.length == 1) {
        switch (trackMode) {
          case 0:
            graphics.setColor(3368703);
            break;
          case 1:
            graphics.setColor(9996408);
            break;
          case 2:
            graphics.setColor(795439);
            break;
          default:
            break;
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight - (targetBottom - trackLength));
      }
      fighterLayer.setAnimation(layer);
      fighterLayer.setPosition(drawX, drawY);
      fighterLayer.draw(graphics);
    }
    graphics.setColor(0);
    // Black strip under the ground line. When the view bottom is above the ground the height is
    // zero or negative, and fillRect then draws nothing.
    graphics.fillRect(0, screenHeight - (targetBottom - trackLength), screenWidth, targetBottom - trackLength);
  }

  private static void initRoundMarks() {
    hitMarkers = new int[2][5];
    for (int side = 0; side < 2; side++) {
      for (int mark = 0; mark < 5; mark++) {
        hitMarkers[side][mark] = 0;
      }
    }
    bonusStage = new Overlay(bossSprite);
    bonusStage.setAnimation((short) 0);
    resetComboDisplay();
  }

  private static void updateRoundMarks() {
    // Mark states: 0 empty, 1 animating, 2 won
    for (int side = 0; side < 2; side++) {
      // A mark in state 1 advances the shared animation and becomes state 2 once it finishes.
      for (int mark = 0; mark < bonusTarget; mark++) {
        int state;
        if ((state = hitMarkers[side][mark]) == 1) {
          bonusStage.update();
          if (bonusStage.finished) {
            state = 2;
          }
        }
        hitMarkers[side][mark] = state;
      }
    }
    if (difficulty2 != 4) {
      // The left combo text shows the right fighter's hit count. It is held at 1000 ms while the
      // combo runs, then counts down by frameTime and clears once below zero.
      if (enemyFighter.comboHits > 1) {
        playerHits = enemyFighter.comboHits;
        playerHitTimer = 1000;
      } else if ((playerHitTimer -= elapsedFrames) < 0) {
        playerHitTimer = 0;
        playerHits = 0;
      }
      if (cursorItem.comboHits > 1) {
        opponentHits = cursorItem.comboHits;
        opponentHitTimer = 1000;
        // Returning here skips the right countdown, which was just reset to 1000 anyway.
        return;
      }
      if ((opponentHitTimer -= elapsedFrames) < 0) {
        opponentHitTimer = 0;
        opponentHits = 0;
      }
    }
  }

  private static void resetComboDisplay() {
    playerHits = 0;
    playerHitTimer = 0;
    opponentHits = 0;
    opponentHitTimer = 0;
  }

  private static void drawHealthBar(Graphics graphics, int health, boolean left) {
    if (left) {
      barSprite.drawFrame(graphics, 0, 0, 0, 0);
      graphics.setColor(queuedMoves[2]);
      graphics.drawRect(1, 7, screenWidth / 3 + 1, 13);
      drawGauge(graphics, 2, health, meterPosLeft, left);
      // This frame's health becomes next frame's trail value.
      meterPosLeft = health;
      return;
    }
    barSprite.drawFrame(graphics, 1, screenWidth, 0, 0);
    graphics.setColor(queuedMoves[2]);
    graphics.drawRect(screenWidth - screenWidth / 3 - 2 - 1, 7, screenWidth / 3 + 1, 13);
    drawGauge(graphics, screenWidth - screenWidth / 3 - 2, health, meterPosRight, left);
    meterPosRight = health;
  }

  private static void drawGauge(Graphics graphics, int x, int value, int trailValue, boolean fromRight) {
    // The full gauge is a third of the screen width. With screenWidth 240 it is 80 px, so health
    // 50 gives 40 px. A non-zero value never drops below 3 px, so a sliver stays visible.
    int valueWidth = value * (screenWidth / 3) / 100;
    int trailWidth = trailValue * (screenWidth / 3) / 100;
    int rowY = 0;
    if (valueWidth < 3 && value > 0) {
      valueWidth = 3;
    }
    if (trailWidth < 3 && trailValue > 0) {
      trailWidth = 3;
    }
    // Each row uses four entries: value color, trail color, back color, row height
    for (int i = 0; i < queuedMoves.length; i += 4) {
      int valueColor = queuedMoves[i];
      int trailColor = queuedMoves[i + 1];
      int backColor = queuedMoves[i + 2];
      int rowHeight = queuedMoves[i + 3];
      graphics.setColor(backColor);
      graphics.fillRect(x, rowY + 7, screenWidth / 3, rowHeight);
      graphics.setColor(trailColor);
      // The left bar passes fromRight true, so both bars are anchored at their inner edge next to
      // the timer.
      graphics.fillRect(x + (fromRight ? screenWidth / 3 - trailWidth : 0), rowY + 7, trailWidth, rowHeight);
      graphics.setColor(valueColor);
      graphics.fillRect(x + (fromRight ? screenWidth / 3 - valueWidth : 0), rowY + 7, valueWidth, rowHeight);
      rowY += rowHeight;
    }
  }

  private static void drawHud(Graphics graphics) {
    restoreFont(0);
    textRenderer.setPalette(0);
    drawHealthBar(graphics, cursorItem.health, true);
    drawHealthBar(graphics, enemyFighter.health, false);
    drawComboText(graphics);
    int time = countdown;
    // timeLeft is in milliseconds. For example, 45300 shows "4" and "5".
    if (time < 0) {
      // Frame 10 is shown when there is no time limit
      digitFont.drawFrame(graphics, 10, screenWidth >> 1, digitFont.frameHeights[10] + 1, 0);
    } else {
      int tens = time / 10000 % 10;
      int ones = time / 1000 % 10;
      digitFont.drawFrame(graphics, tens, (screenWidth >> 1) - (digitFont.frameWidths[0] >> 1), digitFont.frameHeights[10] + 1, 0);
      digitFont.drawFrame(graphics, ones, (screenWidth >> 1) + (digitFont.frameWidths[0] >> 1), digitFont.frameHeights[10] + 1, 0);
    }
    if (difficulty2 != 3) {
      for (int side = 0; side < 2; side++) {
        for (int mark = 0; mark < bonusTarget; mark++) {
          int dir = side == 0 ? 1 : -1;
          switch (hitMarkers[side][mark]) {
            case 0:
              // Marks step 8 px toward the screen edge. Side 1 mirrors side 0 from screenWidth:
              // with width 240, mark 0 sits at x 79 on the left and x 161 on the right.
              bossSprite.drawFrame(graphics, 5, screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28, 0);
              break;
            case 1:
              bonusStage.setPosition(screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28);
              bonusStage.draw(graphics);
              break;
            case 2:
              bossSprite.drawFrame(graphics, 6, screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28, 0);
              break;
            default:
              break;
          }
        }
      }
    }
    textRenderer.setPalette(0);
    String leftScore = getStageText(musicVolume);
    String rightScore = getStageText(enemyColor);
    int scoreY = 25;
    // Pushes the scores below the round marks when the mark frame is tall enough to overlap y 25.
    if (25 < 28 + bossSprite.frameHeights[6] / 2) {
      scoreY = 28 + bossSprite.frameHeights[6] / 2 + 1;
    }
    if (phase != 16) {
      drawString(graphics, leftScore, 5, scoreY, 20);
      drawString(graphics, rightScore, screenWidth - 5, scoreY, 24);
    }
  }

  private static void drawSingleHud(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, 40);
    graphics.fillRect(0, screenHeight - -1, screenWidth, -1);
    drawComboText(graphics);
    drawHealthBar(graphics, playerRef.health, true);
    String status = formatTime(dodgeTime);
    restoreFont(0);
    textRenderer.setPalette(0);
    drawString(graphics, status, screenWidth / 2 + 32, 40, 33);
  }

  private static void drawComboText(Graphics graphics) {
    // The blink toggles on every call, so its rate follows the frame rate.
    blinkPhase = !blinkPhase;
    int textY = 25 + lineHeight + lineSpacing;
    if (difficulty2 != 4 && (phase == 4 || phase == 6 || phase == 5)) {
      textRenderer.setPalette(0);
      // Shown steadily right after a hit, then blinking until the timer runs out
      if (playerHitTimer == 1000 || playerHitTimer > 0 && blinkPhase) {
        drawString(graphics, new StringBuffer().append("").append(playerHits).append(" ").append(getPageText(114)).toString(), 8, textY, 20);
      }
      if (opponentHitTimer == 1000 || opponentHitTimer > 0 && blinkPhase) {
        drawString(graphics, new StringBuffer().append("").append(opponentHits).append(" ").append(getPageText(114)).toString(), screenWidth - 8,
            textY, 24);
      }
    }
  }

  private static void initEffects() {
    activeColor = 0;
    bonusTable = new int[30][];
    // 30 effects times seven ints each.
    bonusIndex = new int[210];
    overlays = new Overlay[30];
  }

  private static void updateEffects() {
    if (effectActive && backLayer != null) {
      effectTimer += frameDelta;
      backLayer.update();
      if (backLayer.finished) {
        effectActive = false;
      }
    }
    // Walks backwards because removeEffect moves the last effect into the freed slot, and that
    // effect has already been updated.
    for (int i = activeColor - 1; i >= 0; i--) {
      if (bonusIndex[i * 7 + 3] != 3) {
        overlays[i].update();
        if (overlays[i] != null && overlays[i].finished) {
          removeEffect(i);
        }
      } else {
        bonusIndex[i * 7 + 2] -= elapsedFrames;
        overlays[i].update();
        if (bonusIndex[i * 7 + 2] < 0) {
          removeEffect(i);
        }
      }
    }
  }

  public static void addEffect(int type, int[] position, int[] params, int direction) {
    // When all 30 slots are full, new effects are dropped.
    if (activeColor == 30) {
      return;
    }
    int offsetY = 0;
    // Bit 2 of params[4] raises the effect by 48 px. position[0] is y and position[1] is x.
    if (params != null && (params[4] & 2) != 0) {
      offsetY = -48;
    }
    bonusIndex[activeColor * 7 + 1] = position[1];
    bonusIndex[activeColor * 7] = position[0] + offsetY;
    bonusIndex[activeColor * 7 + 3] = type;
    overlays[activeColor] = new Overlay(bulletSprite);
    overlays[activeColor].setAnimation((short) moveCodes[type]);
    if (type != 3) {
      // Non-spark effects end when their animation finishes, not through the timer.
      bonusIndex[activeColor * 7 + 2] = 1;
    } else {
      // Spark burst: 16 rays with three values each; the timer starts at the latest ray start
      bonusIndex[activeColor * 7 + 2] = 0;
      if (params != null) {
        // Converts the 4096-per-turn angle to degrees and mirrors it around 180.
        int angle = 180 - FixedMath.atan2(params[0] >> 8, params[1] >> 8) * 360 / 4096 % 360;
        bonusIndex[activeColor * 7 + 4] = angle;
        bonusIndex[activeColor * 7 + 5] = direction;
        // Distance offset 16..32. Each ray then gets three values: [0] in 3..5, [1] a length step
        // in 0..3 (1..4 without params), and [2] a start time in 400..700 ms.
        bonusIndex[activeColor * 7 + 6] = 16 + (random.nextInt() & 0x7fffffff) % 17;
        bonusTable[activeColor] = new int[48];
        for (int i = 0; i < 48; i += 3) {
          bonusTable[activeColor][i] = 3 + (random.nextInt() & 0x7fffffff) % 3;
          bonusTable[activeColor][i + 1] = 0 + (random.nextInt() & 0x7fffffff) % 4;
          bonusTable[activeColor][i + 2] = 700 - (0 + (random.nextInt() & 0x7fffffff) % 301);
          // The timer starts at the largest ray start time. A ray appears once the countdown
          // reaches its own start, and the burst ends when the timer drops below zero.
          bonusIndex[activeColor * 7 + 2] = bonusIndex[activeColor * 7 + 2] >= bonusTable[activeColor][i + 2] ? bonusIndex[activeColor * 7 + 2] : bonusTable[activeColor][i + 2];
        }
      } else {
        bonusIndex[activeColor * 7 + 4] = 0;
        bonusIndex[activeColor * 7 + 5] = direction;
        bonusIndex[activeColor * 7 + 6] = 0 + (random.nextInt() & 0x7fffffff) % 33;
        bonusTable[activeColor] = new int[48];
        for (int i = 0; i < 48; i += 3) {
          bonusTable[activeColor][i] = 3 + (random.nextInt() & 0x7fffffff) % 3;
          bonusTable[activeColor][i + 1] = 1 + (random.nextInt() & 0x7fffffff) % 4;
          bonusTable[activeColor][i + 2] = 700 - (0 + (random.nextInt() & 0x7fffffff) % 301);
          bonusIndex[activeColor * 7 + 2] = bonusIndex[activeColor * 7 + 2] >= bonusTable[activeColor][i + 2] ? bonusIndex[activeColor * 7 + 2] : bonusTable[activeColor][i + 2];
        }
      }
    }
    activeColor++;
  }

  private static void removeEffect(int index) {
    // Move the last effect into the freed slot
    activeColor--;
    if (index != activeColor) {
      Overlay target = overlays[index];
      Overlay last = overlays[activeColor];
      // Fields are copied into the existing Animation object instead of swapping references.
      target.sheet = last.sheet;
      target.sequence = last.sequence;
      target.frame = last.frame;
      target.frameTime = last.frameTime;
      target.x = last.x;
      target.y = last.y;
      target.flags = last.flags;
      target.firstFrame = last.firstFrame;
      target.lastFrame = last.lastFrame;
      target.delay = last.delay;
      target.elapsed = last.elapsed;
      target.loopCount = last.loopCount;
      target.finished = last.finished;
      target.visible = last.visible;
      overlays[activeColor] = null;
    }
    bonusIndex[index * 7 + 1] = bonusIndex[activeColor * 7 + 1];
    bonusIndex[index * 7] = bonusIndex[activeColor * 7];
    bonusIndex[index * 7 + 2] = bonusIndex[activeColor * 7 + 2];
    bonusIndex[index * 7 + 3] = bonusIndex[activeColor * 7 + 3];
    bonusIndex[index * 7 + 4] = bonusIndex[activeColor * 7 + 4];
    bonusIndex[index * 7 + 5] = bonusIndex[activeColor * 7 + 5];
    bonusIndex[index * 7 + 6] = bonusIndex[activeColor * 7 + 6];
    bonusTable[index] = bonusTable[activeColor];
  }

  private static void drawEffects(Graphics graphics) {
    if (effectActive) {
      backLayer.setPosition(screenWidth >> 1, screenHeight - 32 >> 1);
      backLayer.draw(graphics);
    }
    for (int i = 0; i < activeColor; i++) {
      if (bonusIndex[i * 7 + 3] != 3) {
        overlays[i].setPosition(bonusIndex[i * 7 + 1] - cameraX3, bonusIndex[i * 7] - cameraY3);
        overlays[i].draw(graphics);
      } else {
        int centerX = bonusIndex[i * 7 + 1] - cameraX3;
        int centerY = bonusIndex[i * 7] - cameraY3;
        // The burst core is drawn only while more than 466 ms remain. A burst whose latest start
        // is 466 or less never shows it.
        if (bonusIndex[i * 7 + 2] > 466) {
          overlays[i].setPosition(centerX, centerY);
          overlays[i].draw(graphics);
        }
        for (int ray = 0; ray < 16; ray++) {
          if (bonusIndex[i * 7 + 2] <= bonusTable[i][ray * 3 + 2]) {
            // Ray length is the offset minus 32 per length step. With step 2 and offset 20 it is
            // -44.
            int distance = -32 * bonusTable[i][ray * 3 + 1] + bonusIndex[i * 7 + 6];
            // The 16 rays fan across 90 degrees, from 45 above the base angle downward in steps of
            // ray*90/16.
            int rayAngle = bonusIndex[i * 7 + 4] + 45 - ray * 90 / 16;
            int endX;
            int endY;
            if (rayAngle > 0) {
              endX = centerX + (bonusIndex[i * 7 + 5] * distance * 65 * cosine(rayAngle) >> 16);
              endY = centerY + (distance * 65 * cosine(90 - rayAngle) >> 16);
            } else {
              endX = centerX + (bonusIndex[i * 7 + 5] * distance * 65 * cosine(-1 * rayAngle) >> 16);
              endY = centerY + -distance * (65 * cosine(90 - -1 * rayAngle) >> 16);
            }
            graphics.setColor(16777215);
            graphics.drawLine(centerX, centerY, endX, endY);
            // The spark sprite sits on the same ray, at a distance derived from the ray's length
            // step, the remaining time and the ray's start time.
            int travel = -1 * (FixedMath.interpolate(32 * bonusTable[i][ray * 3 + 1], bonusIndex[i * 7 + 2], bonusTable[i][ray * 3 + 2]) >> 8);
            if (rayAngle > 0) {
              overlays[i].setPosition(centerX + (bonusIndex[i * 7 + 5] * travel * 65 * cosine(rayAngle) >> 16),
                  centerY + (travel * 65 * cosine(90 - rayAngle) >> 16));
              overlays[i].draw(graphics);
            } else {
              overlays[i].setPosition(centerX + (bonusIndex[i * 7 + 5] * travel * 65 * cosine(-1 * rayAngle)
                  >> 16),
                  centerY + -travel * (65 * cosine(90 - -1 * rayAngle) >> 16));
              overlays[i].draw(graphics);
            }
          }
        }
      }
    }
  }

    // dialogue state machine phases
    private static final int DIALOG_OPEN = 0;

    private static final int DIALOG_SHOW = 1;

    private static final int DIALOG_TYPE = 2;

    private static final int DIALOG_WAIT = 3;

    private static final int DIALOG_CLOSE = 4;

    private static final int PROMPT_SHOW = 5;

    /**
     * Enters the given dialogue phase and prepares its state.
     */
    private static void setPhase2(int phase) {
        maxFrames = phase;
        phaseTicks = 0;
        switch (maxFrames) {
            case DIALOG_OPEN:
                groundY = 0;
                textY = -39;
                barWidth = 0;
                break;
            case DIALOG_SHOW:
                // layoutDialog also sets progressWidth; it is zeroed after it so the box grows
                // from 0 in DIALOG_SHOW.
                layoutDialog();
                barWidth = 0;
                break;
            case DIALOG_TYPE: {
                // Later lines skip phase 0, so the bars stay open at 3/8.
                groundY = screenHeight * 3 / 8;
                // Flips the speaker portrait on every line, and loadTotal moves to the next text.
                // After the last text, or with an unknown language (numPrompts -1), the box closes
                // through phase 6.
                flipFlag = !flipFlag;
                lastDirection++;
                textY = -39;
                int numPrompts;
                switch (languageIndex) {
                    case 0:
                        numPrompts = labelsA.length;
                        break;
                    case 1:
                        numPrompts = labelsB.length;
                        break;
                    case 2:
                        numPrompts = labelsC.length;
                        break;
                    default:
                        numPrompts = -1;
                        break;
                }
                if (lastDirection >= numPrompts) {
                    setPhase2(6);
                } else {
                    // The box is resized at once to the new text's height, without animating.
                    layoutDialog();
                }
                break;
            }
            case DIALOG_WAIT:
                currentText = getText(lastDirection);
                lastKeyCode = 0;
                elapsedMillis = 0;
                gameSpeed = 0;
                charDelay = 65;
                useStringLines = true;
                typing = true;
                break;
            case DIALOG_CLOSE:
                currentText = null;
                break;
            case PROMPT_SHOW:
                textY = 39;
                break;
            case 6:
                flipFlag = false;
                break;
        }
    }

    /**
     * Selects the dialogue text set and restarts the dialogue.
     */
    private static void setLanguage(int language) {
        languageIndex = (byte) language;
        flipFlag = false;
        switch (language) {
            case 0:
                // Text set 0 starts by closing in the black bars. Sets 1 and 2 start directly with
                // the box.
                setPhase2(DIALOG_OPEN);
                break;
            case 1:
                setPhase2(DIALOG_SHOW);
                break;
            case 2:
                setPhase2(DIALOG_SHOW);
                break;
        }
    }

    /**
     * Advances the current dialogue phase.
     */
    private static void updatePhase() {
        boolean finished = true;
        switch (maxFrames) {
            case DIALOG_OPEN:
                setIconStates(0, 8);
                // Each phase animates from viewportOffset, which setPhase2 zeroes, and ends only
                // when lerpChannel returns the exact target value. Here the bars open to 3/8 of
                // the screen over 1000 ms.
                if ((groundY = lerpChannel(0, screenHeight * 3 / 8, phaseTicks, 1000)) != screenHeight * 3 / 8) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(DIALOG_SHOW);
                }
                break;
            case DIALOG_SHOW:
                if ((barWidth = lerpChannel(0, fullBarWidth, phaseTicks, 800)) != fullBarWidth) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(DIALOG_TYPE);
                }
                break;
            case DIALOG_TYPE:
                setIconStates(0, 8);
                if ((textY = lerpChannel(-39, 39, phaseTicks, 200)) != 39) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(DIALOG_WAIT);
                }
                break;
            case DIALOG_WAIT: {
                setIconStates(3, 8);
                long msDeltaTime = frameDelta;
                int curTextLen;
                if (useStringLines) {
                    curTextLen = currentText.length();
                } else {
                    curTextLen = getPageData(0).length;
                }
                if (typing) {
                    finished = false;
                    elapsedMillis += msDeltaTime;
                    // A long frame can reveal several letters at once; the remainder stays in
                    // typeDelay for the next frame. linePosX is the index of the last shown
                    // character, so typing ends on index length - 1. A text with no characters
                    // never ends on its own and needs the key.
                    while (elapsedMillis > (long) charDelay) {
                        elapsedMillis -= charDelay;
                        lastKeyCode++;
                        if (lastKeyCode == curTextLen - 1) {
                            typing = false;
                            finished = true;
                            break;
                        }
                    }
                } else if (lastKeyCode != curTextLen - 1) {
                    finished = false;
                }
                // The key skips the rest of the typing and shows the whole line in DIALOG_CLOSE.
                if (finished || wasKeyDown(4096L, 4096L)) {
                    setPhase2(DIALOG_CLOSE);
                }
                break;
            }
            case DIALOG_CLOSE:
                setIconStates(3, 8);
                // Waits for the key or 2000 ms before the portrait slides out.
                if (wasKeyDown(4096L, 4096L) || phaseTicks > 2000) {
                    setPhase2(PROMPT_SHOW);
                }
                break;
            case PROMPT_SHOW:
                setIconStates(0, 8);
                if ((textY = lerpChannel(39, -39, phaseTicks, 200)) != -39) {
                    finished = false;
                }
                if (finished) {
                    // Returning to DIALOG_TYPE loads the next text, so phases 2 to 5 repeat once
                    // per line.
                    setPhase2(DIALOG_TYPE);
                }
                break;
            case 6:
                setIconStates(0, 8);
                // Reset every frame so the next dialogue starts from -1. getText clamps it to 0,
                // so layout before the first increment measures text 0.
                lastDirection = -1;
                if ((barWidth = lerpChannel(fullBarWidth, 0, phaseTicks, 800)) != 0) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(7);
                }
                break;
        }
    }

    /**
     * Draws the dialogue box, the speaker portrait, the letterbox bars
     * and the dialogue text.
     */
    private static void paintHud(Graphics g) {
        if (isFinished()) {
            return;
        }

        textRenderer.setPalette(0);
        panelTop = screenHeight / 8;

        // MIDP setColor ignores the high byte, so this draws opaque black.
        g.setColor(0x99000000);
        g.fillRect(0, panelTop, screenWidth, barWidth);
        // The portrait is drawn only in phases 2 to 5. dialogTextY is its horizontal centre,
        // sliding from -39 (off screen) to 39.
        if (maxFrames > 1 && maxFrames < 6) {
            heroSprite.drawFrame(g,
                    0 + (flipFlag ? musicVolume : enemyColor),
                    textY - heroSprite.frameWidths[0] / 2,
                    panelTop + barWidth / 2 - heroSprite.frameHeights[0] / 2, 0);
        }

        g.setColor(0x88222222);
        for (int i = 0; i < 5; i++) {
            g.drawRect(i, panelTop + i, screenWidth - (i << 1), barWidth - (i << 1));
        }

        g.setColor(0);
        // The top bar ends at screenHeight / 2 - dialogHeight and the bottom bar starts at
        // screenHeight / 2 + dialogHeight. E.g. height 320 and dialogHeight 120 leave 40-pixel
        // bars, whose inner edge matches dialogTop.
        g.fillRect(0, -groundY, screenWidth, screenHeight / 2);
        g.fillRect(0, screenHeight / 2 + groundY, screenWidth, screenHeight / 2);

        Graphics g2 = g;
        int boxX = getPanelX();
        int boxY = panelTop;
        int boxW = screenWidth - boxX - 5;
        int boxH = barWidth;
        restoreFont(1);
        textRenderer.setPalette(0);
        int textY = boxY;
        int my_align = 20;
        switch (maxFrames) {
            case DIALOG_OPEN:
                return;
            case DIALOG_TYPE:
                return;
            case DIALOG_WAIT: {
                short[] textChars = null;
                short[] lines = null;
                if (useStringLines) {
                    textChars = encodeText(currentText);
                    lines = wrapLines(textChars, boxW);
                } else {
                    textChars = getPageData(0);
                    lines = getCachedLines(0, boxW);
                }
                // The line table has a 4-entry header, then one pair per line whose first value is
                // the line's last character index.
                int lineNum = (lines.length - 4) / 2;
                if (lineNum > 0) {
                    int lineY = lineHeight2 + lineSpacing;
                    int chatLastIndex = 0;
                    int totalY = lineNum * lineY;
                    int drawY = (boxH - totalY) / 2;
                    if (drawY > 0) {
                        drawY = textY + drawY;
                    } else {
                        drawY = textY + boxH % lineY / 2;
                    }
                    int maxY = drawY + boxH - lineY;
                    for (int lineIndex = 0; lineIndex < lineNum; ++lineIndex) {
                        int curIdx = lines[(lineIndex << 1) + 4];
                        // Stops at the line that holds the typing cursor, drawing it only up to
                        // linePosX.
                        if (curIdx >= lastKeyCode && lastKeyCode != textChars.length - 1) {
                            drawGlyphs(g2, textChars, boxX, drawY, chatLastIndex, lastKeyCode, my_align);
                            return;
                        }
                        drawGlyphs(g2, textChars, boxX, drawY, chatLastIndex, lines[(lineIndex << 1) + 4], my_align);
                        drawY += lineY;
                        // Lines that would pass the bottom of the box are not drawn.
                        if (drawY > maxY && lineIndex < lineNum - 1) {
                            return;
                        }
                        chatLastIndex = lines[(lineIndex << 1) + 4] + 1;
                    }
                }
                break;
            }
            case DIALOG_CLOSE: {
                drawRunAt(g2, encodeText(getText(lastDirection)), boxX, boxY, boxW, boxH, 2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the horizontal content offset following the character artwork.
     */
    private static int getPanelX() {
        // At rest the portrait's right edge is 39 + w / 2, so the text starts 7 pixels to its
        // right.
        return 46 + heroSprite.frameWidths[0] / 2;
    }

    /**
     * Returns whether the dialogue has completed.
     */
    private static boolean isFinished() {
        if (maxFrames == 7) {
            return true;
        }
        return false;
    }

    /**
     * Returns the dialogue text for the given index from the active text set.
     */
    private static String getText(int index) {
        if (index < 0) {
            index = 0;
        }
        switch (languageIndex) {
            case 0:
                return labelsA[index];
            case 1:
                return labelsB[index];
            case 2:
                return labelsC[index];
        }
        return null;
    }

    /**
     * Measures the current dialogue text and sizes the dialogue box to fit it.
     */
    private static void layoutDialog() {
        restoreFont(1);
        int boxX = getPanelX();
        int boxY = lineHeight2 + lineSpacing;
        int boxW = screenWidth - boxX - 5;
        int countLineNum = countLines(encodeText(getText(lastDirection)), boxW);
        // Height is the larger of the minimum and lines × line height, plus 10. E.g. 3 lines of 14
        // with minimum 30 give 52.
        int cLineTotalHeight = minBarWidth >= countLineNum * boxY ? minBarWidth : countLineNum * boxY;
        barWidth = fullBarWidth = (short) (cLineTotalHeight + 10);
    }

    /**
     * Copies the current progress into the save data and stores it.
     */
    private static void saveState() {
        // A dead player is stored with full health, so a save never holds hp 0.
        if (playerRef.health <= 0) {
            playerRef.health = 100;
        }
        hitBoxes[0] = levelIndex;
        hitBoxes[1] = playerRef.health;
        hitBoxes[2] = mode;
        hitBoxes[3] = animationSpeed;
        hitBoxes[4] = 0;
        hitBoxes[5] = 0;
        hitBoxes[6] = animationStep;
        hitBoxes[7] = dodgeTime;
        saveStatsRecord();
    }

    /**
     * Switches the stage flow to the given state and sets it up.
     */
    private static void setStage(int stage) {
        // The loop lets case 1 redirect to case 5 with continue instead of recursing. battleMode
        // is rewritten on every pass and stageTime restarts on every entry.
        while (true) {
            battleMode = stage;
            switch (stage) {
                case 0:
                    addUnit(playerRef, 0);
                    playerRef.active = true;
                    playerRef.cpuControlled = false;
                    playerRef.guarding = false;
                    // a boss fight ends with both fighters invincible (phase 5)
                    playerRef.invincible = false;
                    playerRef.visible = true;
                    playerRef.facing = 1;
                    playerRef.setAction(0);
                    attackQueued = false;
                    defeatFlag = false;
                    // Resuming keeps the wave script and position. Otherwise the script is chosen
                    // by the stage number (1 to 3), waves restart at the first wave, and progress
                    // is saved.
                    if (hitBoxes[4] != 0 && animationSpeed == hitBoxes[3] && currentLevel != null) {
                        initBackground(mode);
                    } else {
                        switch (animationSpeed) {
                            case 1:
                                currentLevel = levelData[1];
                                break;
                            case 2:
                                currentLevel = levelData[2];
                                break;
                            case 3:
                                currentLevel = levelData[3];
                                break;
                            default:
                                break;
                        }
                        initBackground(mode);
                        startKeys = 0;
                        dataOffset2 = 1;
                        saveState();
                    }
                    setViewport(introY, 0, introX, introSpeed);
                    // fadeTime 2000 with half-screen bars means the screen starts fully covered;
                    // updateStage case 0 opens it.
                    transitionTime = 2000;
                    letterboxHeight = screenHeight / 2;
                    setIconStates(0, 0);
                    break;
                case 1:
                    // A script with no waves left goes straight to the boss setup.
                    if (startKeys >= currentLevel[0]) {
                        stage = 5;
                        continue;
                    }
                    dataOffset2 = dataOffset2 > 0 ? dataOffset2 : 1;
                    // each wave entry is a pair: spawn side, enemy type
                    for (int i = 0; i < currentLevel[dataOffset2] << 1; i += 2) {
                        // Slots are grouped by enemy type: the counters restart at 0, 3 and 6, so
                        // type 0 uses slots 0 to 2, type 1 uses 3 to 5 and type 2 uses 6 to 8. A
                        // wave may hold at most three enemies of one type, or it spills into the
                        // next type's slots.
                        int slot = scoreTable[currentLevel[dataOffset2 + i + 1 + 1]]++;
                        byte side = currentLevel[dataOffset2 + i + 1];
                        byte type = currentLevel[dataOffset2 + i + 1 + 1];
                        activeFighters++;
                        switch (type) {
                            case 0:
                                effects[slot].health = 10;
                                break;
                            case 1:
                                effects[slot].health = 20;
                                break;
                            case 2:
                                effects[slot].health = 30;
                                break;
                            default:
                                break;
                        }
                        effects[slot].active = true;
                        effects[slot].invincible = false;
                        addUnit(effects[slot], 1);
                        // Addition binds tighter than the shift, so this is (r % 4) << 5: a spawn
                        // spread of 0, 32, 64 or 96.
                        int offset = 0 + (random.nextInt() & 0x7fffffff) % 4 << 5;
                        switch (side) {
                            case 0:
                                effects[slot].position[0] = boundMinX + offset;
                                effects[slot].position[1] = boundMinY;
                                effects[slot].setAction(7);
                                break;
                            case 1:
                                effects[slot].position[0] = boundMinX + offset;
                                effects[slot].position[1] = boundMaxY;
                                effects[slot].setAction(0);
                                break;
                            case 2:
                                effects[slot].position[0] = boundMaxX - offset;
                                effects[slot].position[1] = boundMinY;
                                effects[slot].setAction(7);
                                break;
                            case 3:
                                effects[slot].position[0] = boundMaxX - offset;
                                effects[slot].position[1] = boundMaxY;
                                effects[slot].setAction(0);
                                break;
                            default:
                                break;
                        }
                    }
                    // The event table is jagged, so each level is bounds-checked. A missing entry
                    // means no event for this wave, and animationSpeed is 1-based here.
                    if (StageData.eventFlags.length > levelIndex
                            && StageData.eventFlags[levelIndex].length > mode
                            && StageData.eventFlags[levelIndex][mode].length > animationSpeed - 1
                            && StageData.eventFlags[levelIndex][mode][animationSpeed - 1].length > startKeys
                            && StageData.eventFlags[levelIndex][mode][animationSpeed - 1][startKeys]) {
                        hintReady = true;
                        rageMode = true;
                    }
                    setStage(2);
                    break;
                case 3: {
                    // Slot counters go back to each type's first slot before the next wave spawns.
                    scoreTable[0] = 0;
                    scoreTable[1] = 3;
                    scoreTable[2] = 6;
                    boolean moreWaves;
                    if (++startKeys < currentLevel[0]) {
                        // Skips the count byte and the n pairs, e.g. offset 1 with n = 2 gives the
                        // next offset 1 + 4 + 1 = 6.
                        dataOffset2 += (currentLevel[dataOffset2] << 1) + 1;
                        moreWaves = true;
                    } else {
                        // After the last wave, enemies are cleared and progress saved before the
                        // fade to the boss.
                        deactivateEnemies();
                        saveState();
                        moreWaves = false;
                    }
                    if (moreWaves) {
                        setStage(1);
                        break;
                    }
                    setStage(4);
                    break;
                }
                case 4:
                    letterboxHeight = 0;
                    transitionTime = 0;
                    setIconStates(0, 0);
                    battleMode = 4;
                    break;
                case 5:
                    removeUnit(playerRef, 0);
                    lineGap = 1;
                    musicVolume = levelIndex;
                    // The boss portrait is the last byte of the wave script.
                    enemyColor = currentLevel[currentLevel.length - 1];
                    bonusTarget = 1;
                    comboCount2 = 0;
                    comboTimer = 0;
                    bonusFlag = -1000;
                    comboCount3 = 0;
                    fireHeld = false;
                    cursorItem = playerRef;
                    cursorItem.cpuControlled = false;
                    cursorItem.guarding = false;
                    cursorItem.side = 1;
                    cursorItem.setAction(0);
                    addUnit(cursorItem, 0);
                    enemyFighter = effects[directionSteps[animationSpeed]];
                    enemyFighter.facing = -1;
                    enemyFighter.position[0] = boundMaxX;
                    enemyFighter.active = true;
                    enemyFighter.cpuControlled = true;
                    enemyFighter.invincible = true;
                    enemyFighter.side = -1;
                    enemyFighter.health = 100;
                    addUnit(enemyFighter, 1);
                    countdown = bonusFlag;
                    resetPending = false;
                    flagBits = new long[30];
                    resetCameraState();
                    initFight();
                    setPhase(1);
                    setIconStates(0, 0);
                    break;
                case 7:
                    setIconStates(0, 0);
                    break;
                case 8:
                    stopCurrentSound();
                    // Saved together with the decrement, so leaving from this screen keeps the
                    // lower count.
                    animationStep--;
                    setIconStates(5, 4);
                    saveState();
                    break;
                case 9:
                    // Clears the field and restores the player, then fades back in via case 12 to
                    // replay the current wave.
                    if (phase != 10) {
                        shotPending = true;
                    }
                    deactivateEnemies();
                    activeFighters = 0;
                    scoreTable[0] = 0;
                    scoreTable[1] = 3;
                    scoreTable[2] = 6;
                    playerRef.health = 100;
                    playerRef.setAction(0);
                    playerRef.position[0] = 0;
                    playerRef.position[1] = 0;
                    saveState();
                    setIconStates(0, 8);
                    setStage(12);
                    break;
                case 10:
                    defeatFlag = true;
                    break;
                case 11:
                    letterboxHeight = 0;
                    transitionTime = 0;
                    setIconStates(0, 0);
                    break;
                case 12:
                    setIconStates(0, 0);
                    break;
                default:
                    break;
            }
            countdown2 = 0;
            return;
        }
    }

    /**
     * Advances the current stage state by one frame.
     */
    private static void updateStage() {
        // stageTime counts real milliseconds; sceneTime and fadeTime follow frameDelta.
        countdown2 += frameDelta;
        switch (battleMode) {
            case 0:
                if (transitionTime < 0) {
                    setStage(1);
                }
                comboCount3 += elapsedFrames;
                transitionTime -= elapsedFrames;
                // The extra screenHeight % 2 covers odd heights, e.g. 321 gives two bars of 161
                // that overlap by one pixel. fadeTime 2000 means fully covered and 0 means open.
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 2:
                setIconStates(0, 8);
                comboCount3 += elapsedFrames;
                dodgeTime += elapsedFrames;
                for (int i = 0; i < 9; i++) {
                    // A dead enemy leaves the count and the field 1500 ms after its animation ends.
                    // Once off screen it is unloaded earlier but still counted until then.
                    if (effects[i].active && effects[i].health <= 0 && effects[i].action == 20 && effects[i].animDone
                            && effects[i].stateTime > 1500) {
                        activeFighters--;
                        effects[i].active = false;
                        removeUnit(effects[i], 1);
                    } else if (effects[i].active && effects[i].health <= 0 && effects[i].action == 20 && effects[i].animDone
                            && effects[i].isOffScreen()) {
                        removeUnit(effects[i], 1);
                    }
                }
                if (activeFighters <= 0) {
                    activeFighters = 0;
                    setStage(3);
                }
                if (playerRef.health > 0) {
                    if (wasKeyDown(32784L, 32772L)) {
                        playerRef.facing = -1;
                        break;
                    }
                    if (wasKeyDown(65600L, 65792L)) {
                        playerRef.facing = 1;
                    }
                }
                break;
            case 3:
                setIconStates(0, 0);
                break;
            case 4:
                if (transitionTime > 2000) {
                    setStage(5);
                }
                comboCount3 += elapsedFrames;
                transitionTime += elapsedFrames;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 5:
                // After the fade-in the boss walks left until it reaches that x, then idles and
                // the fight begins.
                if (transitionTime < 0 && enemyFighter.position[0] > 16384) {
                    enemyFighter.facing = -1;
                    enemyFighter.setAction(1);
                } else if (transitionTime < 0) {
                    enemyFighter.setAction(0);
                    setStage(6);
                }
                transitionTime -= elapsedFrames;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 6:
                updateBattle();
                if (fireHeld) {
                    if (enemyFighter.health <= 0) {
                        // animationSpeed is the stage number: a win moves to the next stage until
                        // stageCount is passed.
                        if (++animationSpeed <= levelCount) {
                            setStage(7);
                            break;
                        }
                        attackQueued = true;
                        break;
                    }
                    defeatFlag = true;
                }
                break;
            case 7:
                enemyFighter.invincible = true;
                if (transitionTime > 2000) {
                    removeUnit(cursorItem, 0);
                    removeUnit(enemyFighter, 1);
                    enemyFighter.active = false;
                    enemyFighter = null;
                    setStage(0);
                }
                transitionTime += elapsedFrames;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 8:
                // The continue prompt lasts 9999 ms. The key goes to continue; the timeout or the
                // other key ends the game.
                if (9999 - countdown2 >= 0 && !wasKeyDown(532480L, 532480L)) {
                    if (wasKeyDown(4096L, 4096L)) {
                        setStage(9);
                    }
                    break;
                }
                setStage(10);
                return;
            case 11:
                if (transitionTime > 2000) {
                    setStage(8);
                }
                comboCount3 += elapsedFrames;
                transitionTime += elapsedFrames;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 12:
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                if (transitionTime < 0) {
                    setStage(1);
                }
                comboCount3 += elapsedFrames;
                transitionTime -= elapsedFrames;
                break;
            default:
                break;
        }
        // Pause is allowed only in states that are not fades, intros, fights or the continue
        // prompt.
        if (wasKeyDown(532480L, 532480L) && battleMode != 0 && battleMode != 4 && battleMode != 5 && battleMode != 7
                && battleMode != 11 && battleMode != 8 && battleMode != 12 && battleMode != 6) {
            setIconStates(0, 0);
            abortRequested = true;
            stopCurrentSound();
            switchScene(9, true);
        }
    }

    private static void deactivateEnemies() {
        for (int i = 0; i < 9; i++) {
            effects[i].active = false;
            removeUnit(effects[i], 1);
        }
    }

    private static void paintLetterbox(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, letterboxHeight);
        g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
    }

    /**
     * Draws the stage progress bar with a marker at the start of each stage.
     */
    private static void paintStageProgress(Graphics g) {
        g.setColor(3287851);
        g.fillRect(0, boxHeight4 - 10 - titleSprite.frameHeights[0] - 2, screenWidth, 10);
        g.setColor(8421504);
        // Fill = finished stages plus the fraction of waves cleared, e.g. width 240, 3 stages,
        // stage 2 and wave 1 of 4 give 80 + 20 = 100. waveScript[0] must not be 0.
        g.fillRect(0, boxHeight4 - 10 - titleSprite.frameHeights[0] - 2,
                (animationSpeed - 1) * screenWidth / levelCount + startKeys * (screenWidth / levelCount) / currentLevel[0], 10);
        // One marker at each stage start, plus one at the right edge below.
        for (int i = 0; i < levelCount; i++) {
            g.setColor(16777215);
            g.fillRect(screenWidth / levelCount * i, boxHeight4 - 10 - titleSprite.frameHeights[0] - 2, 3, 10);
        }
        g.setColor(16777215);
        g.fillRect(screenWidth - 3, boxHeight4 - 10 - titleSprite.frameHeights[0] - 2, 3, 10);
    }

    private static void releaseResources() {
        releaseArena();
        releaseResources2();
        pathData = null;
        logoSprite = null;
        fighterLayer = null;
        overlays = null;
        backLayer = null;
    }

    private static void switchScreen(int screen, boolean flag) {
        hasNetwork = flag;
        stageIndex = screen;
        stopCurrentSound();
        // With difficulty2 4 the menu animates playerRef; otherwise it animates the fighter in
        // cursorItem.
        if (difficulty2 == 4) {
            activeFighter = playerRef;
        } else {
            activeFighter = cursorItem;
        }
        musicEnabled = true;
        idleTimer = 0;
        menuStep = 0;
        activeFighter.setAction(menuStep);
    }

	private static void updateTitle() {
		// 让菜单图标与方块背景循环动画
		setIconStates(7, 0);

		// 顶部阶段动画周期计时
		idleTimer += frameDelta;

		updateActors();

		restoreFont(1);

		if(hasNetwork) {
			// 空闲一段时间后播放演示动作
			if (idleTimer > 1500 && menuStep == 0 && idleTicks < 1500) {
				menuStep = 28;
				// Masking with 0x7fffffff makes the value non-negative before the modulo, giving a
				// variant from 0 to 4.
				activeFighter.variant = (short)(0 + ((random.nextInt() & 0x7fffffff) % 5));
				activeFighter.setAction(menuStep);
			}
			else if (idleTimer > 1500 && menuStep == 0) {
				// 0x1B is 27, the value tested when the animation finishes.
				menuStep = 0x1B;
				activeFighter.setAction(menuStep);
			}
			else if (activeFighter.isAnimationDone()) {
				if (menuStep == 28) {
					menuStep = 0;
					idleTimer = 0;
					activeFighter.setAction(menuStep);
				}
				else if (menuStep == 27) {
					menuStep = 0;
					idleTicks = 0;
					activeFighter.setAction(menuStep);
				}
			}
		}
		else {
			// 空闲一段时间后播放演示动作
			if (idleTimer > 1500 && menuStep == 0) {
				activeFighter.resetPose();
				// The hex values here (0x0F, 0x14, 0x16) are 15, 20 and 22, matching the checks
				// below. The sequence runs 15, then 20, then 22 (only once idleTimer passes 1500
				// again), then back to 0.
				menuStep = 0x0F;
				activeFighter.setAction(menuStep);
			}
			// 当前动作播放结束后切换到下一动作
			else if (activeFighter.isAnimationDone()) {
				if (menuStep == 15) {
					idleTimer = 0;
					menuStep = 0x14;
					activeFighter.setAction(menuStep);
				}
				else if (menuStep == 20  && idleTimer > 1500) {
					menuStep = 0x16;
					activeFighter.setAction(menuStep);
				}
				else if (menuStep == 22) {
					menuStep = 0;
					idleTimer = 0;
					activeFighter.setAction(menuStep);
					idleTicks = 0;
				}
			}
		}

		if (wasKeyDown(20512L, 20512L)) {
			gameOver = false;
			if (gameMode == 170 && hasNetwork) {
				resetStats();
				saveStatsRecord();
				mode = 0x00;
				animationSpeed = 1;
				releaseResources();
			}
			// The difficulty is cleared before moving to state 80.
			difficulty2 = -1;
			stopCurrentSound();
			setNextState(80);
		}
	}

	private static void drawTopPanel(Graphics graphics) {
		// 位置计算
		short barHeight = bars[codeTable[stageIndex]].frameHeights[0];
		// The vertical space left over after the text, bar, title and board frames is split into
		// three equal gaps.
		final int gap = (screenHeight - lineHeight - barHeight - titleSprite.frameHeights[0] - boardSprite.frameHeights[3] - boardSprite.frameHeights[1]) / 3;
		paintBackground(graphics, boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);

		restoreFont(0);
		textRenderer.setPalette(0x000);
		if (hasNetwork) {
			drawString(graphics, decodeText(getPageData(133)), screenWidth / 2, gap + boardSprite.frameHeights[3] + boardSprite.frameHeights[1], 17);
		}
		else {
			drawString(graphics, decodeText(getPageData(55)), screenWidth / 2, gap + boardSprite.frameHeights[3] + boardSprite.frameHeights[1], 17);
		}

		boardSprite.drawFrame(graphics, 1, 0, headerHeight, 0);

		boardSprite.drawFrame(graphics, 3, 0, 0, 0);

		// 角色坐标为 8 位定点数
		activeFighter.position[0] = (screenWidth / 2 + cameraX3) << 8;
		// Shifting by 8 stores pixels in 8-bit fixed point, so x = 120 becomes 30720.
		activeFighter.position[1] = (headerHeight + contentGap + ((gap << 1) + lineHeight + barHeight + cameraY3)) << 8;
		activeFighter.draw(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void resetBoard() {

		// clearBoard nulls the board first, so the null check below always passes and every call
		// rebuilds the board.
		clearBoard();

		if (board == null) {

			board = new byte[8][8];



			// Initial board state

			for (int x = 0; x < 8; x++) {

				for (int y = 0; y < 8; y++) {

					int tile;

					// The board is indexed [x][y]: y 0 and 1 start as tile 2, y 2 as tile 1, and
					// the rest as empty 0.
					switch (y) {

						case 0:

						case 1:

							tile = 2;

							break;

						case 2:

							tile = 1;

							break;

						default:

							tile = 0;

							break;

					}

					setCell(x, y, tile);

				}

			}



			awardedMask = 0;

			// Slots 2 and 3 start awarded with no message.
			for (int x = 0; x < 2; x++) {

				awardSlot(x + 2, false);

			}

		}

	}

	private static boolean isAwarded(int id) {

		// Same offset as in awardSlot. An id missing from cellOrder gives -1, so bit 1 is tested.
		return testAwarded(indexOfSlot(id) + 2);

	}

	private static void clearBoard() {

		board = null;

		awardedMask = 0;

	}

	private static boolean addScore(int value) {

		// Negative values are rejected and leave gold unchanged.
		if (value < 0) {

			return false;

		} else {

			gold += value;

			return true;

		}

	}

	private static boolean setCell(int x, int y, int tile) {

		// Only the upper bound is checked, so a negative x or y throws instead of returning false.
		if (x < 8 && y < 8) {

			board[x][y] = (byte) tile;

			return true;

		} else {

			return false;

		}

	}

	/**
	 * out needs room for 8 entries. Matching y values are written in ascending order.
	 */
	private static int findMarked(int x, int[] out) {

		int count = 0;



		for (int y = 0; y < 8; y++) {

			if (board[x][y] == 2) {

				out[count++] = y;

			}

		}



		return count;

	}

	private static int scoreForLevel(int lv) {

		int score = 0;



		// Levels outside 0 to 8 score 0.
		switch (lv) {

			case 0:

				score = 500;

				break;

			case 1:

				score = 1000;

				break;

			case 2:

				score = 2000;

				break;

			case 3:

				score = 2500;

				break;

			case 4:

				score = 3000;

				break;

			case 5:

				score = 4000;

				break;

			case 6:

				score = 5000;

				break;

			case 7:

				score = 7000;

				break;

			case 8:

				score = 10000;

				break;



		}



		return score;

	}

	private static boolean testAwarded(int id) {

		if (id >= 0 && id < 10) {

			if ((awardedMask & 1 << id) != 0) {

				return true;

			} else {

				return false;

			}

		} else {

			return false;

		}

	}

	private static boolean placeInRow(int row, boolean notify) {

		for (int i = 0; i < 8; i++) {

			// Fills the first empty cell of this column with tile 1. Returns false when the column
			// has no 0 left.
			if (board[row][i] == 0) {

				setCell(row, i, 1);

				if (notify) {

					String line = decodeText(getPageData(715)) + " " + getStageText(row);

					addMessage(line);

				}



				return true;

			}

		}



		return false;

	}

	private static boolean awardSlot(int id, boolean notify) {

		// Ids outside 0 to 9 are rejected. An id already in the mask returns false before
		// notifying, so each award message is queued at most once.
		if (id >= 0 && id < 10) {

			if (testAwarded(id)) {

				return false;

			}

			awardedMask |= (1 << id);

			if (notify) {

				String name = "" + " " + decodeText(getPageData(712));

				String tail = "" + " " + decodeText(getPageData(713));



				String source;

				switch (id) {

					case 0:

						source = decodeText(getPageData(708)) + name;

						break;

					case 1:

						source = decodeText(getPageData(709)) + name;

						break;

					case 2:

					case 3:

					case 4:

					case 5:

					case 6:

					case 7:

					case 8:

					case 9:

						// Bits 2 to 9 of the mask map to cellOrder positions 0 to 7, so bit 5
						// names the stage at cellOrder[3].
						int index = cellOrder[id - 2];

						source = getStageText(index) + tail;

						break;

					default:

						source = decodeText(getPageData(714));

						break;

				}



				addMessage(source);

			}



			return true;

		} else {

			return false;

		}

	}

	private static void initMessages() {

		// Queued lines survive a re-init; only the display state is reset.
		if (messageLines == null) {

			messageLines = new String[16];

			messageCount = 0;

		}



		messageState = 0;

	}

	private static boolean drawMessageBox(Graphics graphics) {

		if (messageCount != 0 && messageState != 0) {

			int width = screenWidth - 16;

			int y = screenHeight / 6;

			int lineCount = countLines(encodeText(messageLines[0]), width - 6);

			// Height is the wrapped line count times lineHeight2, plus a 2-pixel border on each
			// side, plus lineSpacing. For example, 3 lines × 12 + 4 + 2 = 42.
			int height = lineCount * lineHeight2 + 4 + lineSpacing;



			restoreFont(0);

			textRenderer.setPalette(0);

			graphics.setClip(8, y, width, height);

			fillGradient(graphics, 8, y, 8 + width, y + height, 0x070707, 0xFFFFFF);

			graphics.setColor(0x393939);

			graphics.fillRect(10, y + 2, width - 4, height - 4);

			graphics.setClip(10, y + 2 + 1, width - 4, height - 4);

			drawRunAt(graphics, encodeText(messageLines[0]), 10, y + 2, width - 6, height - 4, 3);

			// Undoing the translation makes the clip cover the whole screen again.
			graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth, screenHeight);

			return true;

		}



		return false;

	}

	private static void addMessage(String msg) {

		// Once 16 messages are queued, further ones are dropped silently.
		if (messageCount == 16) {

			return;

		}



		messageLines[messageCount++] = msg;

	}

	private static void triggerSlot(int id) {

		// Ids 0 and 1 award nothing. Id 3 uses leftSlot, and id 2 uses comboLevel.
		if (id != 0 && id != 1) {

			if (id == 3) {

				awardSlot(0, true);

				awardById(leftSlot, true);

				placeInRow(leftSlot, true);

			} else if (id == 2) {

				awardSlot(1, true);

				awardById(comboLevel, true);

				placeInRow(comboLevel, true);

			}

		}

	}

	private static void awardById(int id, boolean notify) {

		// slot is -1 when id does not appear in cellOrder.
		int slot = indexOfSlot(id);

		if (slot + 2 < cellOrder.length) {

			awardSlot(slot + 4, notify);

		}

	}

	private static int indexOfSlot(int id) {

		for (int i = 0; i < cellOrder.length; i++) {

			if (cellOrder[i] == id) {

				return i;

			}

		}



		return -1;

	}

    /**
     * Adds the end-of-round points to actor.score and does nothing for null. Below level 100 the
     * actor gains its level in points. A positive countdown adds countdown * 10 / 1000, so 2500
     * gives 25 and anything below 100 gives 0.
     */
    private static void awardPoints(Actor actor) {
        if (actor == null) {
            return;
        }
        // level 100 and above earns a flat bonus
        if (actor.health >= 100) {
            actor.score += 500;
        } else {
            actor.score += 1 * actor.health;
        }
        if (countdown > 0) {
            // Keep this formula the same as the time-bonus and remainder rows in the phase 16
            // panel of drawGame, or the rows shown there stop adding up to the score.
            actor.score += countdown * 10 / 1000;
        }
    }

    private static void drawGame(Graphics graphics) {
        Actor cursor;
        // Resets the clip to the full screen so that clipping left over from earlier drawing
        // cannot cut off this frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        restoreFont(0);
        textRenderer.setPalette(0);
        cursor = getLeader();
        // With phase 10 and a timer of 0 nothing at all is drawn, so the previous frame stays on
        // screen.
        if (phase == 10 && phaseTimer == 0) {
            return;
        }
        // These phases paint black and return early, which also skips the paintHud call at the
        // end.
        if (phase == 9 || phase == 11 || phase == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        // While phaseTimer is below 1000 a white fill replaces the track, but actors and effects
        // are still drawn on top of it.
        if (phase == 5 && phaseTimer < 1000) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            drawBackground(graphics);
        }
        drawActors(graphics);
        drawEffects(graphics);
        // When difficulty2 is 2 this HUD is drawn only once finished, and paintHud at the bottom
        // is drawn instead.
        if (isFinished() || difficulty2 != 2) {
            drawHud(graphics);
        }
        // The banner row sits three text rows below y = 25. For example, lineHeight 12 and
        // lineSpacing 2 give 25 + 14 * 3 = 67.
        int panelY = 25 + (lineHeight + lineSpacing) * 3;
        switch (phase) {
            default:
                break;

            case 1:
                enemySprite.drawFrame(graphics, 2, (screenWidth >> 1) - (enemySprite.frameWidths[3] >> 1), panelY, 0);
                enemySprite.drawFrame(graphics, 2 + lineGap + 1, (screenWidth >> 1) + (enemySprite.frameWidths[2] >> 1), panelY, 0);
                break;

            case 2:
                enemySprite.drawFrame(graphics, 1, screenWidth >> 1, panelY, 0);
                break;

            case 3:
                if (effectActive) {
                    bossShotSprite.drawFrame(graphics, 2, screenWidth >> 1, panelY, 0);
                }
                break;

            case 16:
                // result panel: title bar, score breakdown, then total
                int msgBoxWidth = (screenWidth << 2) / 5;
                // The box is the larger of half the screen and 5.5 text lines. A 320 px screen
                // with lineHeight2 16 gives max(160, 88) = 160.
                int msgBoxHeight = screenHeight >> 1 >= lineHeight2 * 5 + lineHeight2 / 2 ? screenHeight >> 1 : lineHeight2 * 5 + lineHeight2 / 2;
                int msgBoxTop = 80;
                // If a box starting at y = 80 would reach the title sprite strip, it is centred
                // between y = 13 and the top of that strip instead. For example, screen 176, strip
                // 16 and box 88 give 13 + 73 - 44 = 42.
                if (msgBoxHeight + 80 > screenHeight - titleSprite.frameHeights[0]) {
                    msgBoxTop = 13 + (screenHeight - titleSprite.frameHeights[0] - 13) / 2 - msgBoxHeight / 2;
                }
                int lineOffset = msgBoxTop;
                int msgBoxLeft = (screenWidth - msgBoxWidth) / 2;
                restoreFont(0);
                textRenderer.setPalette(0);
                graphics.setColor(0x252525);
                graphics.fillRect(msgBoxLeft, lineOffset, msgBoxWidth, lineHeight2 << 1);
                drawString(graphics, getStageText(musicVolume), msgBoxLeft + (msgBoxWidth >> 1), lineOffset, 1);
                lineOffset += lineHeight2;
                // The middle band is what remains after the 1.5-line title overlap and the bottom
                // third.
                int subBoxHeight = msgBoxHeight - lineHeight2 * 3 / 2 - msgBoxHeight / 3;
                graphics.setColor(0x393939);
                graphics.fillRect(msgBoxLeft, lineOffset, msgBoxWidth, subBoxHeight);
                // The middle band is split in thirds, and the rows sit at 1, 2 and 3 times this
                // spacing below its top.
                int lineSpacing3 = (msgBoxHeight - (lineHeight2 << 1) - msgBoxHeight / 3) / 3;
                restoreFont(1);
                drawString(graphics, getPageText(91), msgBoxLeft + 8, lineOffset + lineSpacing3, 6);
                int scoreDisplay;
                if (cursor.health >= 100) {
                    scoreDisplay = 500;
                } else {
                    scoreDisplay = 1 * cursor.health;
                }
                drawString(graphics, (new StringBuffer()).append("").append(scoreDisplay).toString(), msgBoxLeft + msgBoxWidth - 8, lineOffset + lineSpacing3, 10);
                wrapLines(encodeText((new StringBuffer()).append(getPageText(92)).append(scoreDisplay).toString()), msgBoxWidth);
                // A bonusFlag of -1000 drops the time-bonus row, so the last row is the score
                // minus the level points only.
                if (bonusFlag != -1000) {
                    drawString(graphics, getPageText(92), msgBoxLeft + 8, lineOffset + (lineSpacing3 << 1), 6);
                    drawString(graphics, (new StringBuffer()).append("").append(countdown * 10 / 1000).toString(), msgBoxLeft + msgBoxWidth - 8, lineOffset + (lineSpacing3 << 1), 10);
                    drawString(graphics, getPageText(93), msgBoxLeft + 8, lineOffset + lineSpacing3 * 3, 6);
                    // This row is the total minus the time bonus and the level points, so the
                    // three rows sum to cursorItem.score.
                    drawString(graphics, (new StringBuffer()).append("").append(cursorItem.score - countdown * 10 / 1000 - scoreDisplay).toString(), msgBoxLeft + msgBoxWidth - 8, lineOffset + lineSpacing3 * 3, 10);
                } else {
                    drawString(graphics, getPageText(93), msgBoxLeft + 8, lineOffset + lineSpacing3 * 3, 6);
                    drawString(graphics, (new StringBuffer()).append("").append(cursorItem.score - scoreDisplay).toString(), msgBoxLeft + msgBoxWidth - 8, lineOffset + lineSpacing3 * 3, 10);
                }
                restoreFont(0);
                textRenderer.setPalette(0);
                // Moves lineOffset to the top of the bottom band, which is the bottom third of the
                // box.
                lineOffset += msgBoxHeight - lineHeight2 * 3 / 2 - msgBoxHeight / 3;
                int rowHeight = msgBoxHeight / 3 - 4;
                graphics.setColor(0x252525);
                // This height runs from lineOffset down to msgBoxTop + msgBoxHeight, the bottom
                // edge of the box.
                graphics.fillRect(msgBoxLeft, lineOffset, msgBoxWidth, msgBoxHeight - lineOffset + msgBoxTop);
                // The width of " " plus text 94 is measured so that both numbers right-align just
                // left of that text.
                int rankingLineWidth = measureRun(encodeText((new StringBuffer()).append(" ").append(getPageText(94)).toString()));
                drawString(graphics, getPageText(660), msgBoxLeft + 16, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1), 6);
                // The two numbers sit a quarter row above and below the band's centre line.
                drawString(graphics, (new StringBuffer()).append("").append(cursorItem.score).toString(), msgBoxLeft - rankingLineWidth + msgBoxWidth - 8, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) - rowHeight / 4, 10);
                drawString(graphics, getPageText(94), msgBoxLeft + msgBoxWidth - 8, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) - rowHeight / 4, 10);
                drawString(graphics, (new StringBuffer()).append("").append(cursorItem.score / 10).toString(), msgBoxLeft - rankingLineWidth + msgBoxWidth - 8, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) + rowHeight / 4, 10);
                frameImage.drawFrame(graphics, 1, msgBoxLeft + msgBoxWidth - 8 - frameImage.frameWidths[1], lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) + rowHeight / 4 - (frameImage.frameHeights[1] >> 1), 0);
                // The border is drawn last so that it lies over the edges of the filled bands.
                drawGradientBox(graphics, (screenWidth - msgBoxWidth) / 2, msgBoxTop, msgBoxWidth, msgBoxHeight, 3, 0x222222, 0xffffff);
                break;

            // Frame 5 is for level exactly 100 and frame 3 is for levels below 10, both only when
            // not guarding. Frame 4 covers everything else, including a null cursor.
            case 5:
                int cursorAnim = 4;
                if (cursor != null && cursor.health == 100 && !cursor.guarding) {
                    cursorAnim = 5;
                } else if (cursor != null && cursor.health < 10 && !cursor.guarding) {
                    cursorAnim = 3;
                }
                bossShotSprite.drawFrame(graphics, cursorAnim, screenWidth >> 1, panelY, 0);
                break;

            case 18:
                bossShotSprite.drawFrame(graphics, 1, screenWidth >> 1, panelY, 0);
                break;

            case 6:
                enemySprite.drawFrame(graphics, 13, screenWidth >> 1, panelY, 0);
                break;

            case 7:
                Actor mainChar = getLeader();
                if (difficulty2 == 5) {
                    textRenderer.setPalette(1);
                    drawString(graphics, (new StringBuffer()).append(mainChar.toString()).append(" ").append(getPageText(90)).toString(), screenWidth >> 1, panelY, 17);
                } else if (cursorItem == mainChar) {
                    bossShotSprite.drawFrame(graphics, 7, screenWidth >> 1, panelY, 0);
                } else {
                    enemySprite.drawFrame(graphics, 14, screenWidth >> 1, panelY, 0);
                }
                break;

            case 8:
                // cursorItem announces only when comboCount2 equals bonusTarget and comboTimer is
                // still below it. Otherwise enemyFighter announces.
                Actor announcer = comboCount2 == bonusTarget && comboTimer < bonusTarget ? cursorItem : enemyFighter;
                if (difficulty2 == 5) {
                    // In difficulty 5 the text appears only after phaseTimer passes 500.
                    if (phaseTimer > 500) {
                        textRenderer.setPalette(1);
                        drawString(graphics, getPageText(90), screenWidth >> 1, panelY, 17);
                    }
                } else if (cursorItem == announcer) {
                    bossShotSprite.drawFrame(graphics, 7, screenWidth >> 1, panelY, 0);
                } else {
                    enemySprite.drawFrame(graphics, 14, screenWidth >> 1, panelY, 0);
                }
                break;

            case 10:
                // Counts from 9 down to 0 and is clamped there, so frames 3 to 12 are used. For
                // example, phaseTimer 2500 gives 7499 / 1000 = 7, which is frame 10.
                int remaining = 9999 - phaseTimer;
                int countdownValue = remaining / 1000;
                if (countdownValue < 0) {
                    countdownValue = 0;
                }
                enemySprite.drawFrame(graphics, 0, screenWidth >> 1, panelY, 0);
                enemySprite.drawFrame(graphics, countdownValue + 3, screenWidth >> 1, panelY + enemySprite.frameHeights[0] * 3 / 2, 0);
                if (difficulty2 == 4) {
                    textRenderer.setPalette(0);
                    drawString(graphics, (new StringBuffer()).append(getPageText(115)).append(" ").append(animationStep + 1).toString(), screenWidth >> 1, screenHeight - titleSprite.frameHeights[0], 33);
                }
                break;
        }
        if (difficulty2 == 2) {
            paintHud(graphics);
        }
    }

    private static void drawScreen(Graphics graphics) {
        switch (gameMode) {
            default:
                break;

            // In these modes musicEnabled picks name entry over the top panel. Modes 40, 100 and
            // 160 below draw nothing when it is off.
            case 50:
            case 110:
            case 170:
                if (musicEnabled) {
                    drawTopPanel(graphics);
                } else {
                    paintNameEntry(graphics);
                }
                break;

            case 20:
            case 80:
            case 130:
            case 180:
                drawGame(graphics);
                break;

            case 40:
            case 100:
            case 160:
                if (musicEnabled) {
                    drawTopPanel(graphics);
                }
                break;

            case 150:
                switch (battleMode) {
                    default:
                        break;

                    case 1:
                    case 2:
                    case 3:
                        drawBackground(graphics);
                        // The shadow is drawn before the health bars, so the bars overlap it.
                        if (rageMode && hintReady) {
                            shadowSprite.drawFrame(graphics, 0, 0 - cameraX3, (boundMaxY >> 8) - cameraY3, 0);
                        }
                        // health bars above the effects, wider for higher slots
                        if (activeFighters != 0 && effects != null) {
                            for (int i1 = 0; i1 < effects.length; i1++) {
                                if (effects[i1] == null || effects[i1].health <= 0 || !effects[i1].active) {
                                    continue;
                                }
                                // Positions are fixed point with 8 fraction bits, so >> 8 gives
                                // pixels before the camera offset is removed.
                                int i2 = (effects[i1].position[0] >> 8) - cameraX3;
                                int i3 = screenHeight >> 3;
                                Sprite sprite;
                                // The bar is lifted by screenHeight / 8 plus the height of the
                                // first frame of the bar sprite chosen by codeTable[levelIndex].
                                short i4 = (sprite = bars[codeTable[levelIndex]]).frameHeights[sprite.frames[0][0]];
                                int i5 = ((effects[i1].position[1] >> 8) - cameraY3) - i3;
                                i5 -= i4;
                                graphics.setColor(0xffffff);
                                // Slots 0 to 2 get 32 px frames, 3 to 5 get 62 px and 6 to 8 get
                                // 92 px. Slots 9 and above get no bar. Each white frame is 1 px
                                // larger on every side than its red track.
                                if (i1 == 0 || i1 == 1 || i1 == 2) {
                                    graphics.fillRect((i2 - 1) - 16, i5 - 1, 32, 8);
                                }
                                if (i1 == 3 || i1 == 4 || i1 == 5) {
                                    graphics.fillRect((i2 - 1) - 31, i5 - 1, 62, 8);
                                }
                                if (i1 == 6 || i1 == 7 || i1 == 8) {
                                    graphics.fillRect((i2 - 1) - 46, i5 - 1, 92, 8);
                                }
                                graphics.setColor(0xff0000);
                                if (i1 == 0 || i1 == 1 || i1 == 2) {
                                    graphics.fillRect(i2 - 16, i5, 30, 6);
                                }
                                if (i1 == 3 || i1 == 4 || i1 == 5) {
                                    graphics.fillRect(i2 - 31, i5, 60, 6);
                                }
                                if (i1 == 6 || i1 == 7 || i1 == 8) {
                                    graphics.fillRect(i2 - 46, i5, 90, 6);
                                }
                                graphics.setColor(0x3bf6ff);
                                if (i1 == 0 || i1 == 1 || i1 == 2) {
                                    // (level * 3 << 5) / 32 equals level * 3, so the tracks fill
                                    // completely at levels 10, 20 and 30 respectively. Nothing
                                    // caps a higher level to its track.
                                    graphics.fillRect(i2 - 16, i5, (effects[i1].health * 3 << 5) / 32, 6);
                                }
                                if (i1 == 3 || i1 == 4 || i1 == 5) {
                                    graphics.fillRect(i2 - 31, i5, (effects[i1].health * 3 << 5) / 32, 6);
                                }
                                if (i1 == 6 || i1 == 7 || i1 == 8) {
                                    graphics.fillRect(i2 - 46, i5, (effects[i1].health * 3 << 5) / 32, 6);
                                }
                            }

                        }
                        drawActors(graphics);
                        drawEffects(graphics);
                        if (bonusTimer != 0) {
                            String string = (new StringBuffer()).append("+30 ").append(getPageText(96)).toString();
                            int i1 = 0 - cameraX3;
                            int i2 = 0 - cameraY3;
                            // The text rises by up to 32 px as bonusTimer falls from 2000 to 0. At
                            // 1000 it is 16 px up.
                            int i3 = (2000 - bonusTimer << 5) / 2000;
                            textRenderer.setPalette(1);
                            drawString(graphics, string, i1, i2 - i3, 33);
                        }
                        drawSingleHud(graphics);
                        paintStageProgress(graphics);
                        restoreFont(0);
                        textRenderer.setPalette(0);
                        // mode is shown counting from 1.
                        drawString(graphics, (new StringBuffer()).append(getPageText(716)).append(" ").append(mode + 1).toString(), screenWidth / 2 + 32, 0, 17);
                        break;

                    case 0:
                    case 4:
                    case 11:
                    case 12:
                        drawBackground(graphics);
                        drawActors(graphics);
                        drawEffects(graphics);
                        drawSingleHud(graphics);
                        paintLetterbox(graphics);
                        break;

                    case 5:
                        drawBackground(graphics);
                        drawActors(graphics);
                        drawHud(graphics);
                        paintLetterbox(graphics);
                        break;

                    case 6:
                        drawGame(graphics);
                        break;

                    case 7:
                        drawGame(graphics);
                        paintLetterbox(graphics);
                        break;

                    case 8:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // This uses the same 9-to-0 digit rule as phase 10 in drawGame, but driven
                        // by countdown2.
                        int remaining = 9999 - countdown2;
                        int countdownValue = remaining / 1000;
                        if (countdownValue < 0) {
                            countdownValue = 0;
                        }
                        enemySprite.drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                        enemySprite.drawFrame(graphics, countdownValue + 3, screenWidth >> 1, (screenHeight >> 1) + enemySprite.frameHeights[0] * 3 / 2, 0);
                        textRenderer.setPalette(0);
                        drawString(graphics, (new StringBuffer()).append(getPageText(115)).append(" ").append(animationStep + 1).toString(), screenWidth >> 1, screenHeight / 2 + enemySprite.frameHeights[0] * 3, 17);
                        break;
                }
                break;
        }
        // Icons are drawn after every mode, so they sit on top of everything.
        if (boxRight == 60) {
            paintIcons(graphics);
        }
    }

    private static void drawActors(Graphics graphics) {
        // three passes: backgrounds, special kinds in front, then the rest with labels
        for (int i1 = 0; i1 < 3; i1++) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                // Every entry of actors must be non-null. Dead actors are skipped in all three
                // passes.
                if (!actors[i2].active) {
                    continue;
                }
                // The front sides of kinds 9, 10 and 19 are drawn in pass 1, before all other
                // actors, so ordinary actors overlap them.
                boolean flag = actors[i2].action == 9 || actors[i2].action == 10 || actors[i2].action == 19;
                if (i1 == 0) {
                    actors[i2].drawBack(graphics);
                } else if (i1 == 1 && flag || i1 == 2 && !flag) {
                    actors[i2].drawFront(graphics);
                }
                // A label is drawn for any live actor that has one, special kinds included. It is
                // placed on the boundMaxY line, not at the actor's own height.
                if (i1 == 2 && actors[i2].hasLabel) {
                    int i3 = (actors[i2].position[0] >> 8) - cameraX3;
                    int i4 = (boundMaxY >> 8) - cameraY3;
                    actors[i2].label.draw(graphics, i3, i4, 0);
                }
            }

        }

    }

    /**
     * The bounds are stored as pixels << 8 to match actor positions. boundMaxY is reset to 0, and
     * that line is where drawActors places labels and the shadow is drawn.
     */
    private static void setViewport(int i1, int i2, int i3, int i4) {
        boundMinX = i1 << 8;
        boundMaxY = 0;
        boundMinY = i3 << 8;
        boundMaxX = i4 << 8;
    }

    /**
     * Sized for two sides with 10 slots each. moveSteps restarts at 0 whenever the tables are
     * rebuilt.
     */
    private static void allocateArrays() {
        actorGrid = new Actor[2][10];
        animData = new byte[2][10];
        boxData = new int[20];
        anchorX = new int[20];
        anchorY = new int[4];
        slotIds = new int[2];
        collisionGrid = new int[2][10];
        atkGrid = new int[2][10];
        attackTable = new int[2][10];
        hitTable = new int[2][10];
        guardTable = new int[2][10];
        costGrid = new int[2][10];
        baseX = new int[2][10];
        baseY = new int[2][10];
        calcBuffer = new int[8];
        moveSteps = 0;
    }

    // drops the font caches that resetMapData builds anew
    private static void freeMapData() {
        mapTiles = null;
        frameData = null;
        mapLayers = null;
        collisionMap = null;
        savedLinks = null;
        spriteSheets = null;
        System.gc();
    }

    // records are written when their data changes; what is left on exit is the audio thread
    private static void writeSave() {
        if (!paused3) {
            stopAudio();
        } else {
            closePlayer();
        }
        audioRunning = false;
        active = false;
        dirty2 = false;
    }

    // empties the queue of unlock messages
    private static void resetAwards() {
        messageCount = 0;
        messageState = 0;
        messageTimer = 0;
    }

    private static void resetTextScroll(int line) {
        lineIndex = line;
    }

    // the board screen's slide-in starts again on the next visit
    private static void resetGameplayState() {
        pauseTimer = 0;
        animStep = 0;
        animSteps = 1;
        shiftX = enemyTickX = gridOffsetX = gridOffsetY = gridEndX = bottomOffset = shiftYRemainder = 0;
        for (int i = 0; cellOffsetX != null && i < cellOffsetX.length; i++) {
            cellOffsetX[i] = 0;
        }
    }

    // closes name entry: the next entry starts blank
    private static void closeDialog() {
        cursorPos = 0;
        frameCounter = 0;
        animFrames = 0;
        for (int i = 0; i < nameLetterIndex.length; i++) {
            nameLetterIndex[i] = -1;
        }
        dirty = true;
    }

    private static void rebuildMenu() {
    }

    // the versus set-up that initBattle does, for the stage-mode boss fight; both wait frozen until
    // phase 4, as initBattle's setPhase(0) makes them
    private static void initFight() {
        initRoundMarks();
        clearPushes();
        historyLength = 0;
        meterPosLeft = 100;
        meterPosRight = 100;
        cursorItem.cpuControlled = false;
        cursorItem.guarding = false;
        cursorItem.side = 1;
        enemyFighter.cpuControlled = true;
        enemyFighter.side = -1;
        cursorItem.frozen = true;
        enemyFighter.frozen = true;
    }

    // the stage background is reloaded by loadGameStep step 5 for the next section
    private static void releaseArena() {
        logoSprite = null;
        fighterLayer = null;
        levelBytes = null;
    }
}
