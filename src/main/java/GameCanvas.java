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
   private static int[] fontArchiveOffsets = { 0, 3, 5 };

   /**
    * It holds ten ascending values from 0 to 24. Not every number in that range appears, so
    * position and value part ways after the fifth entry; position 5 holds 9.
    */
   private static int[] menuArchiveOffsets = { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24 };

   /**
    * It holds nine ascending values from 0 to 24. Position and value already differ at position 1,
    * which holds 2.
    */
   private static int[] gameArchiveOffsets = { 0, 2, 4, 6, 11, 13, 17, 19, 24 };

   /**
    * Each entry equals its own index, from 0 through 16, so a lookup returns the index unchanged.
    * The array is not final, so this holds only while no code writes into it.
    */
   private static int[] fighterArchiveOffsets = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

   private static int[] fighterDataOffsets = { 0, 8 };

   private static String archivePrefix;

   private static String archiveName;

   private static int[] archiveOffsets;

   private static int currentArchive;

   private static int archiveEntryCount;

   private static int[] entryOffsets;

   private static int[] entrySizes;

   /**
    * A stream kept in a static field stays reachable, and its underlying resource stays open,
    * until some code closes it. Replacing the reference does not close the previous stream.
    */
   private static DataInputStream dataStream;

   private static int archivePos;

   private static char[] textChars;

   /**
    * A byte holds -128 to 127. Reading it as 0 to 255 needs a mask with 0xFF, otherwise values
    * above 127 come back negative.
    */
   private static byte spaceWidth;

   /**
    * This field has the same signed byte range, so it needs the same 0xFF mask when read as
    * unsigned.
    */
   private static byte fontSpacing;

   private static int fontLineHeight;

   private static int maxCapHeight;

   private static int maxCapAscent;

   private static int maxLetterHeight;

   private static int maxLetterAscent;

   private static int simpleGlyphCount;

   private static int compositeGlyphCount;

   private static int fontDepth;

   private static byte[] glyphAdvances;

   private static byte[] glyphHeights;

   private static byte[] glyphAscents;

   private static byte[] glyphOriginX;

   private static byte[] glyphOriginY;

   private static short[] glyphLinks;

   private static short[] partGlyphs;

   private static byte[] partDx;

   private static byte[] partDy;

   private static Layer fontSheet;

   private static int baseLine;

   private static int letterSpacing;

   /**
    * It starts at -1 rather than the default 0, so before any assignment it cannot be mistaken for
    * index 0. Code comparing against it must handle -1 as its own case, because using it directly
    * as an array index throws.
    */
   private static int currentFont = -1;

   /**
    * Each level of a multi-dimensional array is allocated separately, so rows may differ in length
    * or be null. This declaration fixes no size.
    */
   private static byte[][][] fontGlyphTables;

   /**
    * The same applies here: every level is allocated on its own, and any row may be null or of any
    * length.
    */
   private static short[][][] fontPartGlyphs;

   /**
    * The same applies here: every level is allocated on its own, and any row may be null or of any
    * length.
    */
   private static byte[][][] fontGlyphOrigins;

   private static int[][] fontMetrics;

   private static short[][] fontGlyphLinks;

   private static Layer[] fontSheets;

   private static long typeTimer;

   private static int gameSpeed;

   private static boolean useStringLines;

   private static String currentText;

   /**
    * A short holds -32768 to 32767, so an int cast into it keeps only the low 16 bits.
    */
   private static short typedIndex;

   /**
    * This field has the same short range, and a cast from a larger int keeps only the low 16 bits.
    */
   private static short charDelay;

   private static boolean typing;

   private static short[][] runPages;

   private static short[][] expandedPages;

   private static short[] runPageIds;

   private static short[][] insertRuns;

   /**
    * The explicit 0 matches the default a static int already gets.
    */
   private static int runPageCount = 0;

   private static short[][] textPages;

   /**
    * This field has the same signed byte range, so it needs the same 0xFF mask when used as an
    * unsigned index.
    */
   private static byte currentPack;

   /**
    * The array has a fixed length of 21, so valid indexes run from 0 to 20. A larger index throws
    * ArrayIndexOutOfBoundsException.
    */
   private static short[] packBlocks = new short[21];

   /**
    * Only the outer array of five is allocated. Each row stays null until assigned, so a read must
    * check for null first.
    */
   private static short[][] lineCache = new short[5][];

   private static byte lruCursor;

   private static int lineSpacing;

   private static short[][] languageNames;

   private static int[] availableLanguages;

   private static int[] languagePackIds;

   private static boolean packLoaded;

   /**
    * Both initializers repeat the defaults for their types.
    */
   private static boolean storageFailed = false;

   private static byte saveErrorState = 0;

   private static int[] soundPriority;

   private static long lastSoundTime;

   private static boolean musicAllowed;

   private static boolean sfxAllowed;

   private static boolean vibrationEnabled;

   private static boolean audioSuspended;

   private static boolean audioBusy;

   private static boolean trackLoading;

   private static int currentTrack;

   private static Player musicPlayer;

   /**
    * This stream follows the same rule: it must be closed explicitly before the reference is
    * replaced or dropped.
    */
   private static InputStream resourceStream;

   private static int playerType;

   private static boolean musicLooping;

   private static int loopsLeft;

   private static String[] mimeTypes;

   private static int deferredSound;

   private static int deferredLoops;

   private static Sequencer sequencer;

   private static boolean audioIdle;

   private static boolean audioPauseRequested;

   private static boolean audioRunning;

   private static int requestedSound;

   private static int requestedLoops;

   private static int stopRequest;

   private static int finishRequest;

   private static boolean audioStarted;

   private static int portraitMode;

   private static long keysDown;

   private static long keysPressed;

   private static long framePresses;

   private static int bindingCount;

   /**
    * Each element is a 64-bit long, so values beyond the int range fit without overflow.
    */
   private static long[] keyPressTicks;

   private static long keysDoubleTapped;

   private static long keysReleased;

   private static long keysRepeated;

   private static long lastKeyTime;

   private static int inputLockFrames;

   private static int cheatInput;

   private static int inputModulus;

   private static boolean cheatInputEnabled;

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

   private static boolean frameCapOn;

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

   public static short pauseTimeoutMs;

   /**
    * This is a blank static final and gets its single assignment during class initialization. The
    * reference is fixed, but the entries are not.
    */
   private static final short[] quarterSine;

   private static Tekken2D game;

   private static Sprite splashSprite;

   private static Overlay splashOverlay;

   private static int animTick;

   private static int gameState;

   private static int nextState;

   private static boolean hasBgm;

   private static boolean hasSfx;

   private static boolean extraOptionFlag;

   private static boolean paintSuspended;

   private static boolean cheatsEnabled;

   private static boolean cheatsChecked;

   private static int splashTimer;

   private static Sprite titleArt;

   private static Sprite menuLogo;

   private static int blinkTimer;

   private static boolean promptShown;

   private static int[][] menuTextIds;

   private static int[][] menuCommands;

   private static int chosenPack;

   private static int[] currentMenuTexts;

   private static int currentMenu;

   private static int cursorIndex;

   private static int[] cursorHistory;

   private static int[] sceneHistory;

   private static int visibleItemCount;

   private static int firstSelectable;

   private static int pageSize;

   private static int firstVisible;

   private static int soundModeLabel;

   private static int healthBonusLabel;

   private static int roundTimeLabel;

   private static int roundsLabel;

   private static int skinLabel;

   private static int[] roundTimeLabels;

   private static int menuTextAnchor;

   private static int menuTextX;

   private static int selectedRowWidth;

   private static int textLineCount;

   private static int visibleLines;

   private static int scrollLine;

   private static int[][] textLines;

   private static int[] textQueue;

   private static int lineHeight;

   private static int font1LineHeight;

   private static int soundMode;

   private static int roundTimeOption;

   private static int roundsOption;

   private static int skinIndex;

   private static Sprite menuBackground;

   private static Sprite backdrop;

   private static Sprite softkeySprite;

   private static short[] softkeyFrames;

   private static Sprite boardSprite;

   private static Sprite portraitSprite;

   private static Sprite roundMarkSprite;

   private static Sprite cellSprite;

   private static Sprite fillPattern;

   private static Sprite arrowImages;

   private static Sprite frameImage;

   private static int leftSoftkeyIcon;

   private static int rightSoftkeyIcon;

   private static int contentTop;

   private static int contentBottom;

   private static int listTop;

   private static int boardTop;

   private static boolean revealDone;

   private static int revealOffset;

   private static int revealIndex;

   private static int headerHeight;

   private static int contentGap;

   private static int logoHeight;

   private static int bottomMargin;

   private static boolean compactLayout;

   private static boolean hasSavedScores;

   private static boolean dirty;

   private static int headerBottom;

   private static int sectionGap;

   private static short[][] packNames;

   private static boolean repickingPack;

   private static short[] cellLabelIds;

   private static int boardState;

   private static int playerSlideX;

   private static int playerSlideY;

   private static int playerSlideStepX;

   private static int playerSlideStepY;

   private static int playerPanelX;

   private static int playerPanelY;

   private static int opponentSlideX;

   private static int opponentSlideY;

   private static int opponentSlideStepX;

   private static int opponentSlideStepY;

   private static int opponentPanelX;

   private static int opponentPanelY;

   private static int titleBarX;

   private static int titleBarStep;

   private static int titleBarY;

   private static int emblemSlideY;

   private static int emblemStepY;

   private static int emblemStepExtra;

   private static int emblemX;

   private static int emblemY;

   private static int playerLabelX;

   private static int playerLabelY;

   private static int opponentLabelX;

   private static int opponentLabelY;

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

   private static int emblemHeight;

   private static int titleBarHeight;

   private static int sideMargin;

   private static int opponentCell;

   private static int opponentFighter;

   private static int playerCell;

   private static int playerFighter;

   private static int costumeCursor;

   private static int gridTop;

   private static int gridLeft;

   private static int gapHeight;

   private static int panelsTop;

   private static boolean isNarrow;

   private static int[] ownedCostumes;

   private static int optionCount;

   private static boolean playerLabelClipped;

   private static boolean opponentLabelClipped;

   private static int shopState;

   private static int swatchIndex;

   private static int redValue;

   private static int greenValue;

   private static int blueValue;

   private static int shopFighter;

   private static int shopRank;

   private static int colorChannel;

   private static Sprite shopSprite;

   private static Overlay shopPreview;

   private static int[] customColorCounts;

   private static int[][] customPalettes;

   private static int colsPerRow;

   private static int popupTextCode;

   private static boolean shopPortrait;

   private static int shopPreviewY;

   private static int[] fighterSpriteEntries;

   private static short[] rankTextIds;

   private static int textAreaHeight;

   private static int textAreaWidth;

   private static int popupHeight;

   private static int popupWidth;

   private static int scoreCategory;

   private static int contentPadding;

   private static int[] scoreTitleIds;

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

   private static int[][] scoreValues;

   private static String[][] scoreNames;

   private static int entryState;

   private static int cursorPos;

   private static int blinkTime;

   private static String enteredName;

   private static int entryTime;

   private static char[] alphabet;

   private static int bestArcadeScore;

   private static int bestStoryScore;

   private static int bestStageTime;

   private static short[] defaultScores;

   private static int[] defaultTimes;

   private static String[] defaultNames;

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

   private static int menuBoxHeight;

   private static int menuBoxWidth;

   private static int iconWidth;

   private static int detailWidth;

   private static int frameTop;

   private static int arrowSize;

   private static boolean repaintUnderBox;

   private static int loadStepIndex;

   private static int loadStepCount;

   private static int actorCount;

   private static Actor[] actors;

   /**
    * This field is public, so the array and any of its elements can be replaced from outside the
    * class.
    */
   public static Sprite[] fighterSprites;

   /**
    * This field is public, so any class can replace the array or its rows. Its nested levels are
    * allocated independently and may differ in length.
    */
   public static short[][][] actionMoves;

   /**
    * This field is public, so any class can replace the array or its rows. Its nested levels are
    * allocated independently and may differ in length.
    */
   public static short[][][] poseData;

   /**
    * This field is public and writable from anywhere, and each inner array may have its own length
    * or be null.
    */
   public static short[][] attackRows;

   /**
    * This field is public and writable from anywhere, and each inner array may have its own length
    * or be null.
    */
   public static byte[][] actionAnims;

   private static short[][] animRecords;

   public static Sprite footShadowSprite;

   public static Sprite pickupSprite;

   private static Overlay arenaLayer;

   private static Sprite arenaSprite;

   private static Sprite effectSprite;

   private static Sprite itemSprite;

   private static Sprite barSprite;

   private static Sprite digitFont;

   private static Sprite roundBannerSprite;

   private static Sprite resultBannerSprite;

   public static int healthBonus;

   public static int playerFighterId;

   private static int enemyFighterId;

   private static int roundsToWin;

   private static int roundTimeLimit;

   private static int arenaIndex;

   private static int playerCostume;

   private static int enemyCostume;

   public static int playMode;

   public static int modeState;

   private static int modeTime;

   public static int arcadeWins;

   private static int arcadeLength;

   private static int chosenCostume;

   private static int arcadeFighter;

   private static byte[] beatenFighters;

   public static int storyStep;

   private static int storyFighter;

   private static int arcadeScore;

   private static int stagePlayTime;

   private static int stageScore;

   private static int storyScore;

   private static byte[] cellFighters;

   /**
    * Without the private modifier this table is visible to every class in the same package. As a
    * blank static final it must be assigned exactly once during class initialization. Final fixes
    * only the reference, so its bytes stay writable.
    */
   static final byte[] fighterTypes;

   private static byte[] typeFighters;

   private static int frameDelta;

   public static int scaledDelta;

   private static int tickStep;

   private static int[] boundsBuffer;

   public static int fightTime;

   private static int countdown;

   private static boolean matchOver;

   private static boolean clockRunning;

   /**
    * This field is public, so any class can swap the referenced Actor.
    */
   public static Actor playerActor;

   /**
    * This field is public, so any class can swap the referenced Actor.
    */
   public static Actor enemyFighter;

   private static int playerRoundWins;

   private static int enemyRoundWins;

   private static int roundNumber;

   public static int phase;

   private static int phaseTimer;

   /**
    * Each element is a 64-bit long.
    */
   private static long[] historyEntries;

   private static int historyLength;

   private static int histPlayer;

   private static int histStance;

   private static int histRange;

   private static int histAction;

   private static short savedP1Stance;

   private static short savedP1Range;

   private static short savedP1Action;

   private static short savedP2Stance;

   private static short savedP2Range;

   private static short savedP2Action;

   private static int p1Push;

   private static int p1PushAcc;

   private static int p2Push;

   private static int p2PushAcc;

   private static int timeScale;

   public static boolean endingShown;

   private static boolean keepRunScores;

   private static int beatenCount;

   private static int savedPlayerPick;

   private static boolean nextFightPending;

   private static int savedStoryStep;

   private static boolean resizePending;

   private static boolean musicPending;

   public static int dummyAction;

   public static int dummyGuard;

   public static int dummyCounter;

   private static Actor[][] actorGrid;

   private static int[] unitCounts;

   private static int unitIndex;

   private static int unitGroup;

   private static int[] boxData;

   private static int otherBoxOffset;

   private static int ownBoxOffset;

   private static int[][] tweenDelay;

   private static int[][] tweenDuration;

   private static int[][] tweenTime;

   private static int[][] tweenDistX;

   private static int[][] tweenDistY;

   private static int[][] tweenEasing;

   private static int[][] baseX;

   private static int[][] baseY;

   private static int[] unitState;

   private static int[] otherState;

   private static int[] motionBuffer;

   private static byte[][] boundFlags;

   private static int[] contactData;

   private static int[] attackData;

   public static int boundMaxY;

   private static int boundMinY;

   private static int boundMinX;

   private static int boundMaxX;

   private static int hitQueueLength;

   private static int priorityHit;

   private static int[] hitQueue;

   public static int cameraTop;

   public static int cameraLeft;

   private static int cameraRight;

   private static int cameraBottom;

   private static int cameraWidth;

   private static int cameraHeight;

   private static int cameraPosX;

   private static int cameraPosY;

   private static int cameraTargetX;

   private static int cameraTargetY;

   private static int cameraFollowRate;

   private static int shakeTimerX;

   private static int shakeTimerY;

   private static int shakeOffsetX;

   private static int shakeOffsetY;

   private static byte[][] layerDepths;

   private static int backgroundStage;

   private static int skyLimit;

   private static int stageLeftLimit;

   private static int groundOffset;

   private static int stageRightLimit;

   private static int stageBottom;

   private static int stageMinX;

   private static int stageMaxX;

   /**
    * This is a blank static final, assigned once during class initialization, and its contents can
    * still be written.
    */
   private static final byte[] stateCodes;

   private static int[] gaugeRows;

   private static int[][] roundMarks;

   private static int playerHits;

   private static int opponentHits;

   private static int playerHitTimer;

   private static int opponentHitTimer;

   private static boolean blinkPhase;

   private static Overlay roundMarkAnim;

   private static int meterPosLeft;

   private static int meterPosRight;

   private static boolean startAnimActive;

   private static int startAnimTime;

   private static int[][] sparkRays;

   private static int[] effectData;

   private static Overlay[] overlays;

   private static int effectCount;

   /**
    * This is a blank static final, assigned once during class initialization, and its contents can
    * still be written.
    */
   private static final byte[] effectAnimIds;

   private static Overlay startAnim;

   private static int dialogPhase;

   private static int phaseTicks;

   private static int minBoxHeight;

   private static int barOpening;

   private static int portraitX;

   private static boolean playerSpeaking;

   private static int dialogLine;

   private static int dialogBoxHeight;

   private static int dialogSet;

   private static int panelTop;

   private static short fullBoxHeight;

   private static String[] introLines;

   private static String[] winLines;

   private static String[] loseLines;

   /**
    * This field is public, so any class can swap the referenced Actor.
    */
   public static Actor playerRef;

   private static Actor[] stageEnemies;

   public static int stageState;

   /**
    * This is a blank static final, assigned once during class initialization, and its contents can
    * still be written.
    */
   private static final byte[] bossSlots;

   private static int[] nextEnemySlot;

   private static boolean newStageGame;

   private static int stageFighter;

   public static int stageChapter;

   private static byte[][] chapterScript;

   private static int numStages;

   private static int stageNumber;

   private static int waveIndex;

   private static int waveOffset;

   private static int activeFighters;

   private static byte[] stageScript;

   private static int transitionTime;

   private static int letterboxHeight;

   private static boolean stagesCleared;

   private static boolean defeatFlag;

   private static int stageTicks;

   private static int continuesLeft;

   private static int[] stageRecord;

   private static int pickupTextTimer;

   private static boolean pickupActive;

   private static boolean pickupVisible;

   private static int pickupTime;

   private static boolean startFresh;

   private static boolean victoryScreen;

   private static int endFighter;

   private static int idleTimer;

   private static int poseAction;

   private static Actor activeFighter;

   private static int gold;

   private static byte[][] board;

   private static int awardedMask;

   private static String[] messageLines;

   private static int messageCount;

   private static int messageState;

   private static int messageTimer;

   private static boolean messageBlink;

   private static byte[] unlockOrder;

	static {
		int[] keyCodes = { 32768, 32769, 32770, 32771, 32772, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		soundPriority = new int[] { 1, 1, 1, 1, 1 };
		lastSoundTime = System.currentTimeMillis();
		musicAllowed = true;
		sfxAllowed = true;
		vibrationEnabled = false;
		audioSuspended = false;
		audioBusy = false;
		trackLoading = false;
		currentTrack = -1;
		musicLooping = false;
		mimeTypes = new String[] { "audio/midi", "audio/mpeg" };
		deferredSound = -1;
		audioIdle = false;
		audioPauseRequested = false;
		requestedSound = -1;
		requestedLoops = 0;
		stopRequest = -1;
		finishRequest = -1;
		audioStarted = false;
		keysDown = 0L;
		keysPressed = 0L;
		framePresses = 0L;
		keysDoubleTapped = 0L;
		keysReleased = 0L;
		keysRepeated = 0L;
		lastKeyTime = 0L;
		inputLockFrames = 0;
		cheatInputEnabled = true;
		// Each row lists the key codes accepted for one binding. Row lengths vary, and an empty
		// row accepts no key.
		keyBindings = new int[][] { { 48, 77, 109 }, { 49, 82, 114 }, { 50, 84, 116 }, { 51, 89, 121 }, { 52, 70, 102 }, { 53, 71, 103 },
				{ 54, 72, 104 }, { 55, 86, 118 }, { 56, 66, 98 }, { 57, 78, 110 }, { 35, 74, 106 }, { 42, 85, 117 }, { -6 }, { -7 },
				{ -5 }, { -3 }, { -4 }, { -1 }, { -2 }, new int[0], { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
		frameCapOn = true;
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
		extraOptionFlag = false;
		blinkTimer = 0;
		promptShown = false;
		menuTextIds = new int[][] { new int[0], { 26, 59, 60, 19, 26 }, { 706, 707, 69, 70, 58, 63, 19, 63 },
				{ 69, 59, 60, 156, 79, 78, 77, 75, 19, 20 }, { 58, 666, 667, 73, 76, 19, 20 }, { 76, 722, 26, 20 },
				new int[0], { 63, 65, 19, 20 }, { 88, 66, 19, 20 }, { 68, 57, 58, 69, 64, 19, 26 }, { 26, 19, 20 }, new int[0],
				new int[0], new int[0], new int[0], { 707, 50, 51, 665, 708, 709, 19, 20 }, new int[0],
				{ 667, 50, 51, 665, 708, 709, 19, 20 }, { 663, 26, 26, 26, 26, 19, 20 }, { 664, 26, 26, 26, 26, 19, 20 },
				{ 665, 26, 26, 26, 26, 19, 20 }, { 668, 26, 26, 26, 26, 19, 20 }, { 666, 40, 19, 20 }, { 73, 158, 19, 20 },
				{ 663, 649, 19, 20 }, { 664, 650, 19, 20 }, { 665, 651, 19, 20 }, new int[0], { 708, 652, 19, 20 },
				{ 709, 653, 19, 20 }, { 26, 26, 20 }, { 64, 66, 19, 20 }, { 64, 66, 19, 20 }, { 58, 113, 113, 20 }, { 26, 26, 20 },
				{ 75, 39, 19, 20 }, { 68, 57, 58, 69, 678, 704, 64, 19, 26 }, { 681, 686, 697, 700, 19, 20 },
				{ 708, 71, 72, 19, 20 }, { 69, 59, 60, 19, 20 } };
		menuCommands = new int[][] { new int[0], { 0, 5, 6, 1, 0 }, { 0, 20, 23, 25, 24, 10, 1, 0 },
				{ 0, 5, 6, 11, 62, 61, 60, 42, 1, 2 }, { 0, 110, 112, 111, 113, 1, 2 }, { 0, 0, 0, 2 }, new int[0],
				{ 0, 10, 3, 4 }, { 0, 13, 1, 2 }, { 0, 120, 121, 124, 122, 1, 0 }, { 0, 1, 2 }, { 0, 30, 31, 32, 1, 2 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 },
				{ 0, 50, 51, 52, 53, 54, 1, 2 }, new int[0], { 0, 90, 91, 92, 94, 95, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 },
				{ 0, 100, 101, 102, 103, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 }, { 0, 100, 101, 102, 103, 1, 2 },
				{ 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 }, { 0, 0, 0, 2 },
				{ 0, 0, 0, 2 }, { 0, 0, 2 }, { 0, 129, 1, 2 }, { 0, 13, 1, 2 }, { 0, 0, 0, 2 }, { 0, 1, 2 }, { 0, 0, 3, 4 },
				{ 0, 120, 121, 124, 140, 141, 122, 1, 0 }, { 0, 150, 151, 152, 1, 2 }, { 0, 26, 27, 1, 2 }, { 0, 5, 6, 1, 2 } };
		chosenPack = -1;
		currentMenu = -1;
		cursorIndex = -1;
		cursorHistory = new int[] { -1, -1, -1 };
		sceneHistory = new int[] { -1, -1, -1 };
		soundModeLabel = 680;
		healthBonusLabel = 80;
		roundTimeLabel = 108;
		roundsLabel = 99;
		skinLabel = 717;
		roundTimeLabels = new int[] { 108, 109, 110, 710 };
		textLines = new int[512][2];
		textQueue = new int[1];
		lineHeight = 0;
		font1LineHeight = 0;
		soundMode = 0;
		roundTimeOption = 2;
		roundsOption = 1;
		skinIndex = 0;
		softkeyFrames = new short[] { -1, -1, 1, 2, 3, 4, 5, 6, 7 };
		revealDone = false;
		compactLayout = true;
		hasSavedScores = false;
		cellLabelIds = new short[] { 637, 638, 639, 640, 641, 642, 643, 112, 644 };
		ownedCostumes = new int[8];
		playerLabelClipped = false;
		opponentLabelClipped = false;
		shopState = 0;
		swatchIndex = 0;
		redValue = 0;
		greenValue = 0;
		shopPreview = null;
		customColorCounts = new int[8];
		customPalettes = new int[8][];
		shopPortrait = true;
		shopPreviewY = 0;
		fighterSpriteEntries = new int[] { 2, 12, 0, 8, 10, 4, 14, 6 };
		// Eight text ids, one for each value of shopRank.
		rankTextIds = new short[] { 669, 670, 671, 672, 673, 674, 675, 676 };
		scoreTitleIds = new int[] { 50, 51, 708, 41 };
		labelInset = 10;
		// Indices 0-25 are letters, 26-35 the digits 0-9, and 36 is '-'.
		alphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
				'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };
		// Each group holds alphabet indices; {0, 1, 2, 28} is A, B, C and '2'.
		byte[][] letterGroups = { { 26 }, { 27 }, { 0, 1, 2, 28 }, { 3, 4, 5, 29 }, { 6, 7, 8, 30 }, { 9, 10, 11, 31 }, { 12, 13, 14, 32 },
				{ 15, 16, 17, 18, 33 }, { 19, 20, 21, 34 }, { 22, 23, 24, 25, 35 } };
		// Scores descend and times ascend, and both have 11 entries, the same as defaultNames.
		defaultScores = new short[] { 5000, 4200, 2600, 1200, 900, 700, 300, 140, 100, 50, 0 };
		defaultTimes = new int[] { 600000, 650000, 655000, 660000, 670000, 680000, 695000, 700000, 710000, 720000, 730000 };
		byte[] extraIds = { 9, 10, 11, 12 };
		defaultNames = new String[11];
		choiceNamesA = new short[] { 687, 688, 689, 690, 691, 692, 693, 694, 696, 695 };
		choiceNamesB = new short[] { 680, 698, 699 };
		choiceNamesC = new short[] { 680, 701, 702, 703, 62 };
		boxX = 0;
		boxY = 0;
		healthBonus = 1;
		playerFighterId = 0;
		roundsToWin = 1;
		roundTimeLimit = 0;
		beatenFighters = new byte[7];
		cellFighters = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		fighterTypes = new byte[] { 1, 6, 0, 4, 5, 2, 7, 3 };
		typeFighters = new byte[] { 2, 0, 5, 7, 3, 4, 1, 6 };
		timeScale = 256;
		nextFightPending = false;
		resizePending = true;
		dummyAction = 0;
		dummyGuard = 0;
		dummyCounter = 0;
		actorGrid = null;
		unitCounts = null;
		unitIndex = -1;
		unitGroup = 0;
		boxData = null;
		otherBoxOffset = 0;
		ownBoxOffset = 0;
		tweenDelay = null;
		tweenDuration = null;
		tweenTime = null;
		tweenDistX = null;
		tweenDistY = null;
		tweenEasing = null;
		baseX = null;
		baseY = null;
		unitState = null;
		otherState = null;
		motionBuffer = null;
		boundFlags = null;
		contactData = null;
		attackData = null;
		boundMaxY = 0;
		boundMinY = 0;
		boundMinX = 0;
		boundMaxX = 0;
		hitQueueLength = 0;
		priorityHit = -1;
		hitQueue = new int[800];
		cameraFollowRate = 1024;
		shakeTimerX = 0;
		shakeTimerY = 0;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
		layerDepths = null;
		stateCodes = new byte[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		byte[] followingCodes = { (byte) (stateCodes[stateCodes.length - 1] + 1), (byte) (stateCodes[stateCodes.length - 1] + 2),
				(byte) (stateCodes[stateCodes.length - 1] + 3), (byte) (stateCodes[stateCodes.length - 1] + 4), (byte) (stateCodes[stateCodes.length - 1] + 5),
				(byte) (stateCodes[stateCodes.length - 1] + 6), (byte) (stateCodes[stateCodes.length - 1] + 7), (byte) (stateCodes[stateCodes.length - 1] + 8) };
		gaugeRows = new int[] { 4456448, 4456448, 4456448, 1, 12303291, 12303291, 12303291, 1, 0, 0, 0, 1, 17459, 6684706,
				2105376, 1, 61132, 15597585, 5460819, 1, 11206655, 16742229, 6710886, 1, 8978414, 16724770, 5592405, 1,
				61132, 15597585, 5460819, 3, 43656, 10027042, 3289650, 1, 3351057, 3351057, 3351057, 1, 4456448,
				4456448, 4456448, 1 };
		effectData = new int[210];
		effectCount = 0;
		effectAnimIds = new byte[] { 0, 0, 2, 4, 5, 6, 4, 5, 6 };
		dialogPhase = 7;
		playerSpeaking = false;
		dialogLine = -1;
		bossSlots = new byte[] { 0, 3, 6, 9 };
		newStageGame = true;
		stageNumber = 1;
		continuesLeft = 3;
		stageRecord = null;
		unlockOrder = new byte[] { 2, 5, 0, 1, 3, 4, 6, 7 };
	}

	private static void setArchive(String archive, int[] offsets) {
		archivePrefix = archive;
		archiveOffsets = offsets;
		// -1 matches no archive, so the next readEntry opens a file under the new prefix and reads
		// its header again.
		currentArchive = -1;
	}

	private static void closeArchive() {
		entryOffsets = null;
		entrySizes = null;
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
				entryOffsets = new int[archiveEntryCount = archiveOffsets[entry + 1] - archiveOffsets[entry]];
				entrySizes = new int[archiveEntryCount];
				// The file name is the prefix followed by the archive number, e.g. prefix + "3"
				// for the fourth range.
				archiveName = new StringBuffer().append(archivePrefix).append(currentArchive).toString();
				if (dataStream != null) {
					dataStream.close();
					dataStream = null;
				}
				dataStream = openResource(archiveName);
				// The header ints were just read, so the stream now sits at byte 4 * count and the
				// cursor must match it before any skip is worked out.
				archivePos = 4 * archiveEntryCount;
				entryOffsets[0] = archivePos;
				for (int j = 0; j < archiveEntryCount; j++) {
					entrySizes[j] = readInt(dataStream);
				}
				// Prefix sums turn sizes into absolute file offsets; entry 0 starts right after
				// the header.
				for (int j = 1; j < archiveEntryCount; j++) {
					entryOffsets[j] = entryOffsets[j - 1] + entrySizes[j - 1];
				}
			}
			int offset = index - archiveOffsets[currentArchive];
			// The stream only moves forward, so reading entries in ascending order costs just
			// skips. Going back means reopening the file and skipping from its start.
			if (entryOffsets[offset] > archivePos) {
				dataStream.skipBytes(entryOffsets[offset] - archivePos);
			} else if (entryOffsets[offset] < archivePos) {
				dataStream.close();
				(dataStream = openResource(archiveName)).skipBytes(entryOffsets[offset]);
			}
			int size = entrySizes[offset];
			byte[] bytes = new byte[size];
			dataStream.readFully(bytes, 0, size);
			// The cursor always holds the stream position from the file start; every skip above
			// depends on it being kept exact.
			archivePos = entryOffsets[offset] + size;
			return bytes;
		} catch (Exception ex) {
			return null;
		}
	}

	private static byte readSignedByte(byte[] bytes, int pos) {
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

	private static void resetFontCache() {
		// Old map data is dropped before the new arrays are built, so both sets never sit in
		// memory at the same time.
		freeFontCache();
		// Two slots in each array.
		fontGlyphTables = new byte[2][5][];
		fontPartGlyphs = new short[2][1][];
		fontGlyphOrigins = new byte[2][2][];
		fontMetrics = new int[2][6];
		fontGlyphLinks = new short[2][];
		fontSheets = new Layer[2];
		// -1 matches no map number, so the next load cannot reuse the arrays just cleared.
		currentFont = -1;
	}

	private static final int
		CHAR_ENTER		= 0xFFFE,
		CHAR_CENTERED	= 0xFFFF;

		private static void loadFont( int id )
		{
			// A font is loaded once; later calls only keep the cached arrays, and restoreFont
			// makes them active.
			if( fontSheets[ id ] != null ) // utiliza cache
				return;

			setArchive( "fn", fontArchiveOffsets );

			int i, j, metricsEntry;
			// Entry 1 + 2*id holds metrics and the next entry the glyph image; entry 0 is the
			// character table.
			byte data[] = readEntry( metricsEntry = 1 + ( id << 1 ) );
			int offset = 3;
			byte fontHeight = data[0];
			byte fontBaseline = data[1];
			spaceWidth = data[2];

			int newFont = 0;

			// cabeçalho "FAC": formato novo, com caracteres compostos
			if( fontHeight == 'F' && fontBaseline == 'A' && spaceWidth == 'C' )
			{
				newFont = 1;
				fontHeight = data[3];
				fontBaseline = data[4];
				spaceWidth = data[5];
				offset = 6;
			}

			fontSpacing = data[ offset++ ];
			baseLine = fontBaseline;
			fontLineHeight = fontHeight;

			simpleGlyphCount = readBigEndianShort(data,offset);
			offset+=2;
			// An old-format font has no composite characters.
			compositeGlyphCount = 0;
			if( newFont==1 )	{
				// Position 9 equals offset here: six header bytes, one spacing byte, then the
				// two-byte simple count at 7 and 8.
				compositeGlyphCount = readBigEndianShort(data,9);
				offset+=2;
			}
			fontDepth = readBigEndianShort(data,offset);
			offset+=2;

			// buffer
			glyphAdvances = new byte[ i = textChars.length ];
			glyphHeights = new byte[ i ];
			glyphOriginX = new byte[ i ];
			glyphOriginY = new byte[ i ];
			glyphAscents = new byte[ i ];
			glyphLinks = new short[ i ];

			letterSpacing=fontSpacing;
			if(compositeGlyphCount>0){
				// Two part slots per composite; s walks them in pairs, so glyphLinks holds the
				// even index of the first part.
				partGlyphs = new short[ compositeGlyphCount << 1 ];
				partDx= new byte[ compositeGlyphCount << 1 ];
				partDy= new byte[ compositeGlyphCount << 1 ];
			}

			fontGlyphTables[ id ] = new byte[ 5 ][];
			fontPartGlyphs[ id ] = new short[ 1 ][];
			fontMetrics[ id ] = new int[ 6 ];
			fontGlyphOrigins[ id ] = new byte[ 2 ][];

			int partCursor = 0;

			// caracteres simples
			for( i = 0; i < simpleGlyphCount; i++ )
			{
				// Each simple record is 7 bytes: a 2-byte character index, then width, height, x
				// origin, y origin and vertical offset.
				offset+= 2;
				j=readBigEndianShort(data,offset-2);

				glyphAdvances[ j ] = data[ offset++ ];
				glyphHeights[ j ] = data[ offset++ ];
				glyphOriginX[ j ] = data[ offset++ ];
				glyphOriginY[ j ] = data[ offset++ ];
				glyphAscents[ j ] = data[ offset++ ];

				glyphLinks[ j ] = -1;
			}

			// The last slot is the marker character appended by loadText; it must read as simple,
			// since the default 0 would send it into part 0.
			glyphLinks[ textChars.length - 1 ] = -1;

			// caracteres compostos: duas partes cada
			for( i = 0; i < compositeGlyphCount; i++ )
			{
				// Each composite record is 13 bytes: index, width, height and vertical offset,
				// then two parts of 2-byte glyph, x byte and dy byte.
				offset+= 2;
				j=readBigEndianShort(data,offset-2);

				glyphAdvances[ j ] = data[ offset++ ];
				glyphHeights[ j ] = data[ offset++ ];
				glyphAscents[ j ] = data[ offset++ ];
				glyphLinks[ j ] = (short)partCursor;

				for( j = 0; j < 2; j++ )
				{
					offset+= 2;
					partGlyphs[ partCursor ] = (short)readBigEndianShort(data,offset-2);

					partDx[ partCursor ] = data[ offset++ ];
					partDy[ partCursor ] = data[ offset++ ];

					partCursor++;
				}
			}

			// Codes 0 and 1 are forced to simple glyphs of the font's space width, whatever the
			// file says for them.
			glyphAdvances[ 0 ] = spaceWidth;
			glyphLinks[ 0 ] = -1;
			glyphAdvances[ 1 ] = spaceWidth;
			glyphLinks[ 1 ] = -1;

			fontSheet = new Layer();
			fontSheet.load( readEntry( metricsEntry + 1 ), 0, false, false );
			fontSheet.setPalette( 0 );

			fontGlyphTables[ id ][ 0 ] = glyphHeights;
			fontGlyphTables[ id ][ 1 ] = glyphAdvances;

			fontGlyphTables[ id ][ 2 ] = glyphAscents;
			fontGlyphTables[ id ][ 3 ] = partDx;
			fontGlyphTables[ id ][ 4 ] = partDy;

			fontPartGlyphs[ id ][ 0 ] = partGlyphs;
			fontGlyphOrigins[ id ][ 0 ] = glyphOriginX;
			fontGlyphOrigins[ id ][ 1 ] = glyphOriginY;
			fontGlyphLinks[ id ] = glyphLinks;
			fontMetrics[ id ][ 0 ] = spaceWidth;
			fontMetrics[ id ][ 1 ] = fontSpacing;
			fontMetrics[ id ][ 2 ] = fontLineHeight;
			fontMetrics[ id ][ 3 ] = baseLine;
			fontMetrics[ id ][ 4 ] = compositeGlyphCount;
			fontMetrics[ id ][ 5 ] = fontDepth;

			fontSheets[ id ] = fontSheet;

			// Loading also makes this font the active one.
			currentFont = id;

			// calcula tamanhos do composer
			char c;

			int charCount = textChars.length;
			maxCapHeight = 0;
			maxCapAscent = 0;
			maxLetterHeight = 0;
			maxLetterAscent = 0;
			for( i = 0; i < charCount; i++ )
			{
				// Records the largest height and vertical offset among letters, and separately
				// among capitals only.
				if( ( ( ( c = textChars[i] ) >= 'a' ) && ( c <= 'z' ) ) || isUpperCase(c) )
				{
					if( glyphHeights[ i ] > maxLetterHeight )
						maxLetterHeight = glyphHeights[ i ];

					if( glyphAscents[ i ] > maxLetterAscent )
						maxLetterAscent = glyphAscents[ i ];

					if( isUpperCase(textChars[i]))
					{
						if( glyphHeights[ i ] > maxCapHeight )
							maxCapHeight = glyphHeights[ i ];

						if( glyphAscents[ i ] > maxCapAscent )
							maxCapAscent = glyphAscents[ i ];
					}
				}
			}

			closeArchive();

			System.gc();
		}

		private static void restoreFont( int id )
		{
			final int savedSpacing = fontMetrics[ id ][ 1 ];

			if( currentFont != id )
			{
				glyphHeights = fontGlyphTables[ id ][ 0 ];
				glyphAdvances = fontGlyphTables[ id ][ 1 ];

				glyphAscents = fontGlyphTables[ id ][ 2 ];
				partDx = fontGlyphTables[ id ][ 3 ];
				partDy = fontGlyphTables[ id ][ 4 ];

				partGlyphs = fontPartGlyphs[ id ][ 0 ];

				glyphOriginX = fontGlyphOrigins[ id ][ 0 ];
				glyphOriginY = fontGlyphOrigins[ id ][ 1 ];
				glyphLinks = fontGlyphLinks[ id ];
				spaceWidth = (byte)fontMetrics[ id ][ 0 ];
				fontSpacing = (byte)fontMetrics[ id ][ 1 ];
				fontLineHeight = fontMetrics[ id ][ 2 ];
				baseLine = fontMetrics[ id ][ 3 ];
				compositeGlyphCount = fontMetrics[ id ][ 4 ];

				fontDepth = fontMetrics[ id ][ 5 ];

				fontSheet = fontSheets[ id ];
			}

			currentFont = id;
			// Spacing is restored on every call, even when the font is already active.
			letterSpacing = savedSpacing;
		}

		private static void loadText()
		{
			// já carregado?
			if( textChars != null )
				return;

			setArchive( "fn", fontArchiveOffsets );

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
				y -= fontLineHeight;
			else if( ( flags & Graphics.VCENTER ) != 0 )
				y -= fontLineHeight >> 1;

			if( ( flags & Graphics.HCENTER ) != 0 )
				x -= measureRange( glyphs, startIdx, endIdx ) >> 1;
			else if( ( flags & Graphics.RIGHT ) != 0 )
				x -= measureRange( glyphs, startIdx, endIdx );

			// y now sits on the baseline; drawGlyph lifts each glyph by its own vertical offset.
			y += baseLine;

			// memoriza a área útil
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();

			int glyphCode;
			for( ; startIdx <= endIdx ; startIdx++ )
			{
				// Codes are read unsigned, since the two markers exceed the short range.
				if( ( glyphCode = glyphs[ startIdx ] & 0xFFFF ) == CHAR_CENTERED )
					continue;

				if( glyphCode == CHAR_ENTER )
					x += spaceWidth;
				else
				{
					drawGlyph( g, glyphCode, x, y );
					x += ( ( glyphCode & 0xFFFF ) == CHAR_ENTER ) ? spaceWidth : ( glyphAdvances[ glyphCode & 0xFFFF ] + letterSpacing );
				}
			}

			// restaura área útil
			g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
		}

		private static void drawGlyph( Graphics g, int ch, int x, int y )
		{
			int partSlot;

			// caractere composto: desenha as partes
			while( ( partSlot = glyphLinks[ ch ] ) != -1 )
			{
				int firstShift;
				byte secondShift;

				// A negative second byte means the first part is shifted right by its magnitude
				// and the second part gets no horizontal shift; otherwise the first part is
				// shifted by the first byte and the second starts that many pixels further right
				// by the second byte.
				if( partDx[ partSlot + 1 ] < 0 )
				{
					firstShift	= -partDx[ partSlot + 1 ];
					secondShift	= 0;
				}
				else
				{
					firstShift = partDx[ partSlot ];
					secondShift = partDx[ partSlot + 1 ];
				}

				// Draws the first part recursively, then loops on the second part as the new
				// character, so a chain of composites through the second part costs no extra
				// recursion.
				drawGlyph( g, partGlyphs[ partSlot ], x + firstShift, y + partDy[ partSlot ] );
				y += partDy[ partSlot + 1 ];
				x += secondShift;
				ch = partGlyphs[ partSlot + 1 ];
			}

			// calcula nova área útil
			y -= glyphAscents[ ch ];

			final byte w = glyphAdvances[ ch ];
			final byte h = glyphHeights[ ch ];

			// Origins are read as unsigned, 0 to 255.
			final int originX = glyphOriginX[ ch ] & 0xFF,	originY = glyphOriginY[ ch ] & 0xFF;

			// memoriza a área útil
			final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();

			// define a nova clip para o char atual
			int glyphClipX = x, glyphClipY = y, glyphClipW = 0, glyphClipH = 0;
			boolean dontDraw = false;

			// Intersects the glyph box with the caller's clip; a glyph wholly outside it is
			// skipped rather than drawn with an empty clip.
			if( ( oldClipX >= glyphClipX ) && ( oldClipX < ( glyphClipX + w ) ) )
				glyphClipX = oldClipX;
			else if( oldClipX >= glyphClipX + w )
				dontDraw = true;
			else
				dontDraw = false;

			if( ( oldClipY >= glyphClipY ) && ( oldClipY < ( glyphClipY + h ) ) )
				glyphClipY = oldClipY;
			else if( oldClipY >= glyphClipY + h )
				dontDraw = true;

			if( ( oldClipX + oldClipW < x ) || ( oldClipY + oldClipH < y ) )
				dontDraw = true;

			if( ( x + w ) <= ( oldClipX + oldClipW ) )
				glyphClipW = x + w - glyphClipX;
			else
				glyphClipW = ( oldClipX + oldClipW ) - glyphClipX;

			if( ( y + h ) <= ( oldClipY + oldClipH ) )
				glyphClipH = y + h - glyphClipY;
			else
				glyphClipH = ( oldClipY + oldClipH ) - glyphClipY;

			if( dontDraw )
				return;

			g.setClip( glyphClipX, glyphClipY, glyphClipW, glyphClipH );
			// The whole sheet image is drawn so that the glyph origin (originX, originY) lands on (x, y);
			// the clip set above exposes only the w by h cell of this glyph.
			g.drawImage( fontSheet.images[ fontSheet.currentPalette ], x - originX, y - originY, Graphics.LEFT | Graphics.TOP );

			// restaura área útil
			g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
		}

		private static int measureRun( short glyphs[] )
		{
			return measureRange( glyphs, 0, glyphs.length - 1 );
		}

		private static int measureRange( short glyphs[], int startIdx, int endIdx )
		{
			int glyphCode, maxLineW = 0, segmentW = 0;

			if( glyphs != null )
			{
				for( ; startIdx <= endIdx ; startIdx++ )
				{
					if( ( glyphCode = glyphs[ startIdx ] & 0xFFFF ) == CHAR_CENTERED )
					{
						continue;
					}
					else if( glyphCode == CHAR_ENTER )
					{
						// Result is the widest segment between line-break markers, not the total.
						if( segmentW > maxLineW )
							maxLineW = segmentW;
						segmentW = 0;
					}
					else
					{
						segmentW += ( glyphs[ startIdx ] & 0xFFFF ) == CHAR_ENTER ? spaceWidth : ( glyphAdvances[ glyphs[ startIdx ] & 0xFFFF ] + letterSpacing );
					}
				}
			}

			if( segmentW > maxLineW )
				maxLineW = segmentW;
			// Every glyph adds its width plus spacing, so one trailing spacing is taken off:
			// widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12.
			return maxLineW - letterSpacing;
		}

		private static int countLines( short glyphs[], int width )
		{
			// Four header shorts, then two per line.
			return ( wrapLines( glyphs, width ).length - 4) / 2;
		}

		private static void selectFontPalette( int paletteIndex )
		{
			fontSheet.setPalette( paletteIndex );
		}

		private static boolean isUpperCase( char c )
		{
			if( c >= 'A' && c <= 'Z' ){
				return true;
			}
			return false;
		}

		private static int findRunPage( int key )
		{
			for( int i = 0; i < runPageCount; i++ )
			{
				if( runPageIds[ i ] == key )
					return i;
			}
			return -1;
		}

		private static void clearCaches()
		{
			if( expandedPages != null )
			{
				for( int i = 0; i < 27; i++ )
					expandedPages[ i ] = null;
			}
			if( insertRuns != null )
			{
				for( int i = 0; i < 59; i++ )
					insertRuns[ i ] = null;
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
					ret[ i ] = (short)( ( ( is.readByte() & 0xFF ) << 8 ) + ( is.readByte() & 0xFF ) );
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
			if( lineCache[ slot ] == null || lineCache[ slot ][ 1 ] != width || lineCache[ slot ][ 2 ] != letterSpacing || lineCache[ slot ][ 3 ] != currentFont )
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
			lines[ 2 ] = letterSpacing;
			lines[ 3 ] = currentFont;

			int count = 4;
			int lineStart = 0;
			int lineW = 0;
			int breakIdx = 0;
			int breakW = 0;

			for( short s = 0; s < glyphs.length; s++ )
			{
				int glyphCode;
				if( ( glyphCode = glyphs[ s ] & 0xFFFF ) == CHAR_ENTER )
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
					if( glyphCode == 0 || glyphCode == textChars.length - 1 )
					{
						breakIdx = s;
						breakW = lineW;
					}

					// The limit adds one spacing because lineW still carries the spacing after its
					// last glyph.
					if( ( lineW += ( glyphs[ s ] & 0xFFFF ) == CHAR_ENTER ? spaceWidth : ( glyphAdvances[ glyphs[ s ] & 0xFFFF ] + letterSpacing ) ) > width + letterSpacing )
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

			textPages = new short[ 723 ][];

			// dicionário
			for( int i = 0; i < 7; i++ )
				packBlocks[ i ] = -1;

			expandedPages = new short[ 27 ][];

			runPages = new short[ 27 ][];
			runPageIds = new short[ 27 ];
			runPageCount = 0;

			// limpa
			for( int i = 0; i < 27; i++ )
				runPageIds[ i ] = -1;

			insertRuns = new short[ 59 ][];
		}

		private static void loadLanguageList()
		{
			try {

				DataInputStream is = openResource("I");

				// First pass counts available packs to size availableLanguages; the second stores, for
				// each, its position in the list.
				int languageCount=is.readByte();
				// The table is indexed by pack id, so the second byte must be the highest id.
				languageNames = new short[is.readByte()+1][];
				languagePackIds= new int[languageCount];
				int availableCount=0;
				for(int ix=0;ix<languageCount;ix++) {
					int packId=is.readByte();
					languagePackIds[ix]=packId;
					if(packExists(packId))
					{
						languageNames[packId] = encodeText(readString(is));
						availableCount++;
					}else{
						readString(is);
					}
				}
				is.close();

				availableLanguages = new int[availableCount];

				is = openResource("I");
				int secondPassCount=is.readByte();

				is.readByte();
				int availableSlot=0;
				for(int ix=0;ix<secondPassCount;ix++) {
					int packId=is.readByte();
					languagePackIds[ix]=packId;
					readString(is);
					if(packExists(packId))
					{
						availableLanguages[availableSlot]=ix;
						availableSlot++;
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
			runPageCount = 0;

			// The run cache is emptied before reloading, so loadPack rebuilds it for the new pack.
			for( int i = 0; i < 27; i++ ) runPageIds[ i ] = -1;
			// A block that already holds this pack is marked stale (-2), so it is read again too.
			for( int i = 0; i < 7; i++ )
				if( packBlocks[ i ] == currentPack ) packBlocks[ i ] = -2;
			// Only blocks that were in use are reloaded; they now differ from currentPack, so
			// loadPack reads them.
			for( int i = 0; i < 7; i++ )
				if( packBlocks[ i ] != -1 ) loadPack( i );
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

		private static void loadPack( int blockIndex )
		{
			// A block already holding the current pack is not read again.
			if( packBlocks[ blockIndex ] == currentPack ) return;

			try
			{
				DataInputStream is = openResource( "PACK" + currentPack + "_" + blockIndex );

				int start = 0, count = 0;
				try
				{
					// On a short header start and count stay 0 and nothing is loaded.
					start = is.readShort(); // frags iniciais
					count = is.readShort(); // qtd num files
				}
				catch ( Exception e ) {}

				packBlocks[ blockIndex + 7 ] = (short)start;	// início
				packBlocks[ blockIndex + 14 ] = (short)count;	// limite

				for( int j = 0, k; j < count; j++ )
				{
					k = start + j;
					textPages[ k ] = readShortArray( is );

					// verifica runs
					boolean hasRun = false;	// por default "não" é run
					for( int m = 0; m < textPages[ k ].length; m++ )
					{
						if( ( textPages[ k ][ m ] & 0xFFFF ) == CHAR_CENTERED )
						{
							hasRun = true;
							break;
						}
					}

					// move?
					if( hasRun )
					{
						int cachedPos = -1, d;

						for( d = 0; d < runPageCount; d++ )
						{
							if( runPageIds[ d ] == k )
							{
								cachedPos = d;
							}
						}

						if( cachedPos == -1 )
						{
							runPages[ runPageCount ] = textPages[ k ];
							runPageIds[ runPageCount++ ] = (short)k;
						}
						else
						{
							// substitui um já existente
							runPages[ cachedPos ] = textPages[ k ];
							runPageIds[ cachedPos ] = (short)k;
						}

						textPages[ k ] = null;
					}
				}

				is.close();
				System.gc();

				// Set only after a full read, so a failed load leaves the block marked with its
				// old pack.
				packBlocks[ blockIndex ] = (short)currentPack;		// define que o bloco atual corresponde ao correto

				if( !packLoaded )
					packLoaded=true;
			}
			catch ( Exception e ) {
			}
		}

		private static void unloadPack( int blockIndex )
		{
			if( packBlocks[ blockIndex ] == -1 )
				return;

			int k = packBlocks[ blockIndex + 7 ];
			short count = packBlocks[ blockIndex + 14 ];

			for( int j = 0; j < count; j++ )
			{
				// libera a runtime
				textPages[ k ] = null;

				// limpa o bloco associado
				int runSlot;
				if( ( runSlot = findRunPage( k ) ) >= 0 )
					expandedPages[ runSlot ] = null;

				// Wrapped lines cached under the same index are dropped with the entry.
				evictLine( findLineSlot( k, false ) );

				k++;
			}

			packBlocks[ blockIndex ] = -1;		// define que o bloco atual é inválido
		}

		private static void unloadAllPacks()
		{
			for( int i = 0; i < 7; i++ )
				unloadPack( i );
		}

		private static void drawGlyphLine( Graphics g, short line[], int sx, int sy, int flags )
		{
			drawAligned( g, line, line.length - 1, sx, sy, flags );
		}

		private static void drawPageLine( Graphics g, int textId, int sx, int sy, int flags )
		{
			final short line[] = getPageData( textId );
			drawAligned( g, line, line.length - 1, sx, sy, flags );
		}

		private static void drawAligned( Graphics g, short line[], int endIdx, int sx, int sy, int flags )
		{
			int startX = sx;
			int remainingFlags = flags;

			// Horizontal alignment is applied here to the whole run and the flag removed, so
			// drawGlyphs does not apply it again.
			if( ( flags & Graphics.HCENTER ) != 0 )
			{
				startX = sx - ( measureRange( line, 0, endIdx ) >> 1 );
				remainingFlags = flags & ~Graphics.HCENTER;
			}
			else if( ( flags & Graphics.RIGHT ) != 0 )
			{
				startX = sx - measureRange( line, 0, endIdx );
				remainingFlags = flags & ~Graphics.RIGHT;
			}

			drawGlyphs( g, line, startX, sy, 0, endIdx, remainingFlags | Graphics.TOP );
		}

		private static boolean drawTextBox( Graphics g, int textId, int sx, int sy, int maxW, int maxH, int firstLine, int textFlags )
		{
			return drawWrapped( g, getPageData( textId ), getCachedLines( textId, maxW ), sx, sy, maxW, maxH, firstLine, textFlags );
		}

		private static boolean drawRunAt( Graphics g, short glyphs[], int sx, int sy, int maxW, int maxH, int textFlags )
		{
			return drawWrapped( g, glyphs, wrapLines( glyphs, maxW ), sx, sy, maxW, maxH, 0, textFlags );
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
        int rowStep = fontLineHeight + lineSpacing;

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
        // Pages in textPages are returned as they are; only the others are built from cached runs.
        if (textPages[pageId] == null) {
            int idx = findRunPage(pageId);
            if (expandedPages[idx] == null) {
                short[] raw = runPages[idx];
                int flatLength = raw.length;

                // This first pass only sizes the result: each marker and its index (2 shorts) are
                // replaced by the referenced run. E.g. [5, 0xFFFF, 3, 7] with run 3 of length 4
                // gives 4 - 2 + 4 = 6 shorts.
                for (int k = 0; k < raw.length; k++) {
                    // The marker is compared unsigned because as a short it is -1. The short after
                    // it indexes insertRuns, so a marker may never be the last element.
                    if ((raw[k] & 0xFFFF) == CHAR_CENTERED) {
                        flatLength -= 2;
                        k++;
                        short ref = raw[k];
                        if (insertRuns[ref] == null) {
                            insertRuns[ref] = getMenuLabel(ref);
                        }
                        flatLength += insertRuns[ref].length;
                    }
                }

                int pos = 0;
                short[] flat = new short[flatLength];

                for (int rawIdx = 0; rawIdx < raw.length; rawIdx++) {
                    if ((raw[rawIdx] & 0xFFFF) == CHAR_CENTERED) {
                        rawIdx++;
                        for (int t = 0; t < insertRuns[raw[rawIdx]].length; t++) {
                            flat[pos++] = insertRuns[raw[rawIdx]][t];
                        }
                    } else {
                        flat[pos++] = raw[rawIdx];
                    }
                }

                // This fills the slot returned below, so the page is built only once.
                expandedPages[idx] = flat;
                int lineSlot = findLineSlot(runPageIds[idx], false);
                evictLine(lineSlot);
            }
            return expandedPages[idx];
        }
        return textPages[pageId];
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

    private static int countPageLines(int pageId, int wrapWidth) {
        return (getCachedLines(pageId, wrapWidth).length - 4) / 2;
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
        if (storageFailed) {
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
        if (storageFailed) {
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
        // saveErrorState reflects only this call.
        storageFailed |= !saved;
        saveErrorState = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    private static void resetMusic() {
        currentTrack = -1;
        playerType = -1;
        loopsLeft = 0;
        closePlayer();
        musicLooping = false;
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
            musicPlayer = Manager.createPlayer(resourceStream, mimeTypes[playerType]);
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
        loopsLeft = 0;
        deferredSound = -1;
    }

    // asks the audio loop to pause and waits until it is idle
    private static void waitForAudioIdle() {
        // The audio loop sets audioIdle before parking and stays parked while this flag is set, so
        // on return it is paused. The caller must clear audioPauseRequested to let it run again.
        // This never returns if the audio thread is not running.
        audioPauseRequested = true;
        while (!audioIdle) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
    }

    private static int loadTrack(int id) {
        // Returns -1 and changes nothing while audio is suspended, otherwise 0. Asking for the
        // current id again reloads nothing.
        trackLoading = true;
        waitWhileAudioBusy();
        if (audioSuspended) {
            trackLoading = false;
            return -1;
        }
        if (currentTrack == id) {
            trackLoading = false;
            return 0;
        }
        if (currentTrack > 0) {
            resetMusic();
        }
        currentTrack = id;
        preparePlayer();
        trackLoading = false;
        return 0;
    }

    // queues a sound for the audio loop; bit 0x8000 marks looping music
    private static void playSound(int id, int loops) {
        waitWhileAudioBusy();
        if (audioSuspended) {
            // While suspended, only looping music is remembered for replay on resume; effects are
            // lost.
            if ((id & 0x8000) != 0) {
                deferredSound = id;
                deferredLoops = loops;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Non-looping sounds within 100 ms of the last accepted one are dropped; looping music is
        // never throttled.
        if (now - lastSoundTime < 100L && (id & 0x8000) == 0) {
            return;
        }
        lastSoundTime = now;
        // This gives the audio loop one millisecond to take the previous request, then overwrites
        // it either way.
        if (requestedSound >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
        requestedSound = id;
        requestedLoops = loops;
    }

    private static void waitWhileAudioBusy() {
        while (audioBusy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
    }

    private static void stopAudio() {
        deferredSound = -1;
        waitWhileAudioBusy();
        if (audioSuspended) {
            return;
        }
        waitForAudioIdle();
        if (musicPlayer != null) {
            resetMusic();
        }
        musicLooping = false;
        audioPauseRequested = false;
        System.gc();
    }

    private static void stopCurrentSound() {
        if (!audioSuspended) {
            waitForAudioIdle();
            if (currentTrack >= 0) {
                if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                    stopPlayer();
                } else {
                    loopsLeft = 0;
                }
            }
            musicLooping = false;
            audioPauseRequested = false;
        }
    }

    // body of the audio thread: handles stop, finish and play requests
    public static void audioLoop() {
        audioRunning = true;
        do {
            // Stop and finish are handled before play, so a pending play of the same id is
            // cancelled rather than started.
            if (stopRequest >= 0) {
                int id = stopRequest;
                if (currentTrack == id) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        stopPlayer();
                    } else {
                        loopsLeft = 0;
                    }
                }
                if (stopRequest == requestedSound) {
                    requestedSound = -1;
                }
                stopRequest = -1;
            }
            if (finishRequest >= 0) {
                int id = finishRequest;
                if (currentTrack == id) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        // Finishing lets the current pass end instead of cutting it off: a
                        // loopsLeft of 1 is used up by the replay check without a restart.
                        loopsLeft = 1;
                    } else {
                        loopsLeft = 0;
                    }
                }
                if (finishRequest == requestedSound) {
                    requestedSound = -1;
                }
                finishRequest = -1;
            }
            handleRequest: {
                if (requestedSound >= 0) {
                    int id = requestedSound;
                    requestedSound = -1;
                    int loops = requestedLoops;
                    if (audioSuspended) {
                        if ((id & 0x8000) != 0) {
                            deferredSound = id;
                            deferredLoops = loops;
                        }
                    } else if ((id >> 13 & 3) < 2) {
                        if (musicPlayer != null && musicPlayer.getState() != Player.STARTED && loopsLeft == 0) {
                            resetMusic();
                        }
                        boolean loop = (id & 0x8000) != 0;
                        // Looping ids need musicAllowed; effects need sfxAllowed.
                        if ((!loop || musicAllowed) && (loop || sfxAllowed)) {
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
                                    if (soundPriority[playing & 0x1ff] >= soundPriority[id & 0x1ff]) {
                                        break handleRequest;
                                    }
                                }
                                if (currentTrack != id) {
                                    resetMusic();
                                }
                            }
                            musicLooping = loop;
                            if (currentTrack != id) {
                                loadTrack(id);
                            }
                            loopsLeft = loops;
                            startPlayer();
                        }
                    }
                }
            }
            if (musicPlayer != null) {
                // loopsLeft counts total passes: 3 plays the track three times, because each
                // finished pass decrements it and restarts only while it stays nonzero. 0 and 1
                // both play once, and a negative count practically never ends.
                if (loopsLeft != 0 && musicPlayer.getState() != Player.STARTED && --loopsLeft != 0) {
                    try {
                        musicPlayer.deallocate();
                        musicPlayer.setMediaTime(0L);
                    } catch (Throwable t) {}
                    startPlayer();
                }
                if (musicLooping) {
                    musicPlayer.getState();
                }
            }
            // audioIdle is true only during this sleep, which is what waitForAudioIdle waits for.
            // It is cleared before active is read, so a pause asked for meanwhile keeps the loop
            // parked.
            do {
                audioIdle = true;
                try {
                    Thread.sleep(20L);
                } catch (Exception ex) {}
                audioIdle = false;
            } while (audioPauseRequested);
        } while (audioRunning);
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            try {
                display.vibrate(500);
            } catch (Throwable t) {
            }
        }
    }

    private static void setVibration(boolean enabled) {
        vibrationEnabled = enabled;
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
        keysDown &= ~mask;
        keysReleased |= mask;
    }

    public final void keyPressed(int keyCode) {
        long mask;
        if (keyCode != 0 && (mask = keyMask(keyCode)) != 0L) {
            if ((flags & 2) == 2) {
                // paused: the resume keys restart audio and the game
                if ((mask & 0x80020L) != 0L) {
                    paintSuspended = true;
                    if ((flags & 2) == 2) {
                        clearKeys();
                        System.gc();
                        if (audioSuspended) {
                            // audioBusy holds other callers of waitWhileAudioBusy while the player
                            // is rebuilt.
                            audioBusy = true;
                            audioSuspended = false;
                            if (loopsLeft != 0) {
                                // Restarting from the beginning uses up one remaining pass.
                                loopsLeft--;
                                preparePlayer();
                                startPlayer();
                            }
                            audioPauseRequested = false;
                            // Cleared before replaying the deferred sound, because playSound spins
                            // while audioBusy is set and would never return on this thread.
                            audioBusy = false;
                            if (deferredSound >= 0) {
                                playSound(deferredSound, deferredLoops);
                                deferredSound = -1;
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
                if (cheatInputEnabled && mask >= 1L && mask <= 512L) {
                    // Game keys 0 to 9 (masks 1 to 512) add one digit. The remainder by
                    // inputModulus (10000) keeps the last four, so typing 1, 3, 1, 3 matches 1313
                    // and input restarts at 0.
                    cheatInput = (cheatInput * 10 + (keyIndex(mask) - keyIndex(1L))) % inputModulus;
                    switch (cheatInput) {
                        case 1313:
                            cheatFlags |= 1;
                            cheatInput = 0;
                            break;
                        case 1515:
                            cheatFlags |= 8;
                            cheatInput = 0;
                            break;
                        case 1717:
                            cheatFlags |= 2;
                            cheatInput = 0;
                            break;
                        case 1919:
                            cheatFlags |= 4;
                            cheatInput = 0;
                            break;
                        default:
                            break;
                    }
                }
                keysDown |= mask;
                keysPressed |= mask;
            }
        }
        if (gameState == 50) {
            dirty = true;
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
        if (gameState == 50) {
            dirty = true;
        }
    }

    private static void initKeyState() {
        keyPressTicks = new long[bindingCount = keyBindings.length];
        inputModulus = 1;
        cheatFlags = 0;
        cheatInput = 0;
        for (int i = 0; i < 4; i++) {
            inputModulus *= 10;
        }
    }

    private static void clearKeys() {
        keysPressed = 0L;
        framePresses = 0L;
        keysReleased = 0L;
        keysDown = 0L;
        keysRepeated = 0L;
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

    public static boolean wasKeyPressed(long keys, long altKeys) {
        if (portraitMode == 1) {
            return (framePresses & altKeys) != 0L;
        }
        return (framePresses & keys) != 0L;
    }

    public static boolean isKeyDown(long keys, long altKeys) {
        if (portraitMode == 1) {
            return (keysDown & altKeys) != 0L;
        }
        return (keysDown & keys) != 0L;
    }

    private static boolean isKeyRepeated(long keys, long altKeys) {
        if (portraitMode == 1) {
            return (keysRepeated & altKeys) != 0L;
        }
        return (keysRepeated & keys) != 0L;
    }

    protected GameCanvas() {
    }

    public GameCanvas(Tekken2D app, Display disp) {
        game = app;
        instance = this;
        display = disp;
        pauseTimeoutMs = -1;
        try {
            DataInputStream file = openResource("c.p");
            // The first three bytes of c.p are skipped. pauseTimeoutMs stays -1 when the file is
            // missing or unreadable, or when the short is 0.
            file.readByte();
            file.readByte();
            file.readByte();
            short pauseTimeout = file.readShort();
            if (pauseTimeout != 0) {
                pauseTimeoutMs = pauseTimeout;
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
        if (saveErrorState != 0) {
            setIconStates(5, 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            restoreFont(0);
            fillGradient(graphics, 0, 0, screenWidth, screenHeight >> 1, 9013641, 0);
            fillGradient(graphics, 0, screenHeight >> 1, screenWidth, screenHeight >> 1, 0, 9013641);
            int lines;
            // The box holds all wrapped lines plus 6 pixels of padding. For example, 3 lines with
            // font 12 and gap 2 give 48.
            int boxHeight = (lines = countPageLines(1, screenWidth - 10)) * (fontLineHeight + lineSpacing) + 6;
            int boxWidth = screenWidth - 10;
            // Shifts bind looser than minus, so this is (height - text height) / 2, which centres
            // the text. For example, 208 high with 3 lines of 14 gives 83.
            int boxY = screenHeight - lines * (fontLineHeight + lineSpacing) >> 1;
            drawClipBackground(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
            drawGradientBox(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
            drawTextBox(graphics, 10, 9, boxY, screenWidth - 18, boxHeight, 0, 3);
            paintIcons(graphics);
            return;
        }
        if ((flags & 2) == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            restoreFont(0);
            fontSheet.setPalette(0);
            fillGradient(graphics, 0, 0, screenWidth, screenHeight >> 1, 9013641, 0);
            // The lower half adds height % 2, so an odd screen height leaves no unfilled last row.
            fillGradient(graphics, 0, screenHeight >> 1, screenWidth, (screenHeight >> 1) + screenHeight % 2, 0,
                    9013641);
            int lines;
            int boxHeight = (lines = countPageLines(1, screenWidth - 10)) * (fontLineHeight + lineSpacing) + 6;
            int boxWidth = screenWidth - 10;
            int boxY = screenHeight - lines * (fontLineHeight + lineSpacing) >> 1;
            drawClipBackground(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
            drawGradientBox(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
            drawTextBox(graphics, 1, 9, boxY, screenWidth - 18, boxHeight, 0, 3);
            return;
        }
        try {
            // This check sits after the two overlays, so the message box and the flag box still
            // paint while suspended.
            if (paintSuspended) {
                return;
            }
            switch (gameState) {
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
                        if (gameState != 10) {
                            restoreFont(0);
                            fontSheet.setPalette(0);
                            drawPageLine(graphics, 130, screenWidth - 1, screenHeight - 8, 40);
                        }
                        // Rounds the usable width down to an even number, so the left and right
                        // margins match. Widths 176 and 177 both give 172.
                        int barWidth = (screenWidth - 4) / 2 << 1;
                        int dotX;
                        // loadStepCount must be non-zero, or the division throws and the catch below
                        // ends the frame after the black fill. The bar end scales from x=0, so it
                        // stays left of dotX and no dot shows until progress is large enough. For
                        // example, with width 176, progress 50 and total 100: (2 + 171) * 50 / 100
                        // = 86.
                        int barEnd = ((dotX = (screenWidth - barWidth) / 2) + barWidth - 1) * loadStepIndex / loadStepCount;
                        graphics.setColor(16777215);
                        for (; dotX <= barEnd; dotX += 6) {
                            graphics.fillRect(dotX, screenHeight - 8, 4, 4);
                        }
                        return;
                    }
                case 20:
                    if (splashOverlay != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        splashOverlay.draw(graphics);
                    }
                    return;
                case 40:
                    {
                        // Intro screen: logo on top, three figures below it
                        int logoY;
                        int figuresY;
                        if (menuLogo.frameHeights[0] + titleArt.frameWidths[3] > screenHeight) {
                            logoY = 0;
                            figuresY = menuLogo.frameHeights[0] + titleArt.frameHeights[3];
                        } else {
                            // Centres the logo and figure 3 together as one block in the screen
                            // height.
                            logoY = screenHeight - titleArt.frameHeights[3] - menuLogo.frameHeights[0] >> 1;
                            figuresY = screenHeight;
                        }
                        int leftX = (screenWidth >> 1) - titleArt.pivotX(3);
                        int rightX = (screenWidth >> 1) - titleArt.pivotX(3) + titleArt.frameWidths[3];
                        // If figure 1 would cross the left edge, leftX becomes the smaller of its
                        // width and a point near screen centre.
                        if (leftX - titleArt.frameWidths[1] < 0) {
                            leftX = titleArt.getFrameWidth(1) <= (screenWidth >> 1) + titleArt.getOffsetX()
                                    + (titleArt.getFrameWidth(1) >> 1) ? titleArt.getFrameWidth(1)
                                    : (screenWidth >> 1) + titleArt.getOffsetX() + (titleArt.getFrameWidth(1) >> 1);
                        }
                        // If figure 2 would cross the right edge, rightX becomes the larger of
                        // width minus its width and a point near centre.
                        if (rightX + titleArt.getFrameWidth(2) > screenWidth) {
                            rightX = screenWidth - titleArt.getFrameWidth(2) >= (screenWidth >> 1)
                                    + titleArt.getOffsetX() + titleArt.getFrameWidth(3)
                                    - (titleArt.getFrameWidth(2) >> 1)
                                    ? screenWidth - titleArt.getFrameWidth(2)
                                    : (screenWidth >> 1) + titleArt.getOffsetX() + titleArt.getFrameWidth(3)
                                            - (titleArt.getFrameWidth(2) >> 1);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(2885639);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        titleArt.drawFrame(graphics, 0, screenWidth >> 1, screenHeight, 0);
                        menuLogo.drawFrame(graphics, 0, screenWidth >> 1, logoY, 0);
                        // A figure at least as tall as the screen is skipped rather than drawn
                        // clipped.
                        if (titleArt.getFrameHeight(1) < screenHeight) {
                            titleArt.drawFrame(graphics, 1, leftX, figuresY, 0);
                        }
                        if (titleArt.getFrameHeight(2) < screenHeight) {
                            titleArt.drawFrame(graphics, 2, rightX, figuresY, 0);
                        }
                        if (titleArt.getFrameHeight(3) < screenHeight) {
                            titleArt.drawFrame(graphics, 3, screenWidth >> 1, figuresY, 0);
                        }
                        if (blinkTimer > 0) {
                            // Records that the prompt has been painted at least once.
                            promptShown = true;
                            restoreFont(0);
                            selectFontPalette(0);
                            drawTextBox(graphics, 0, 1, 0, screenWidth - 2, screenHeight, 0, 33);
                        }
                        return;
                    }
                case 50:
                    // State 50 repaints only while dirty is set. Layouts 1 and 3 clear it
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
                                        menuLogo.drawFrame(graphics, 0, screenWidth >> 1,
                                                headerHeight + contentGap + sectionGap, 0);
                                    }
                                    int itemY = listTop + 20;
                                    int itemWidth = textAreaWidth;
                                    int visible = visibleLines;
                                    drawClipBackground(graphics, 15, listTop, textAreaWidth + 2, textAreaHeight + 40);
                                    // The title baseline sits at two thirds of the header frame
                                    // height. For example, 30 gives 20.
                                    int titleY = (boardSprite.getFrameHeight(3) << 1) / 3;
                                    selectFontPalette(1);
                                    drawPageLine(graphics, currentMenuTexts[0], screenWidth - 2, titleY, 10);
                                    selectFontPalette(0);
                                    // Only the window from scrollLine to scrollLine + visible is
                                    // drawn. It is also capped at textLineCount, so a short list
                                    // never reads past its entries.
                                    for (int item = scrollLine; item < scrollLine + visible && item < textLineCount; item++) {
                                        // Rows whose second value is negative or whose text is
                                        // -100 are not drawn, but the row below still moves down.
                                        // Such entries leave a blank line in the list.
                                        if (textLines[item][1] >= 0 && textLines[item][0] != -100) {
                                            drawTextBox(graphics, textLines[item][0], 17, itemY, itemWidth,
                                                    lineHeight + getLineSpacing(), textLines[item][1], menuTextAnchor);
                                        }
                                        itemY += fontLineHeight + getLineSpacing();
                                    }
                                    graphics.setColor(16759552);
                                    // Three rectangles, each one pixel larger per side, form a
                                    // 3-pixel frame around the panel.
                                    for (int border = 0; border < 3; border++) {
                                        graphics.drawRect(15 - border, listTop - border, textAreaWidth + 2 + (border << 1),
                                                textAreaHeight + 40 + (border << 1));
                                    }
                                    // Scroll arrows
                                    if (scrollLine > 0) {
                                        arrowImages.drawFrame(graphics, 0, screenWidth >> 1, listTop + 3, 0);
                                    }
                                    // The down arrow shows only while entries remain below the
                                    // window. With fewer entries than visible rows the bound is
                                    // negative and no arrow is drawn.
                                    if (scrollLine < textLineCount - visibleLines) {
                                        arrowImages.drawFrame(graphics, 1, screenWidth >> 1, listTop + textAreaHeight + 40 - 3, 0);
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
                                    menuLogo.drawFrame(graphics, 0, screenWidth >> 1, headerBottom + sectionGap, 0);
                                    int titleY = (boardSprite.getFrameHeight(3) << 1) / 3;
                                    selectFontPalette(1);
                                    drawPageLine(graphics, currentMenuTexts[0], screenWidth - 2, titleY, 10);
                                    selectFontPalette(0);
                                    // Centres the dialog on its text height, then moves it down by
                                    // half of logoHeight.
                                    int boxY = (screenHeight - textLineCount * (fontLineHeight + getLineSpacing()) >> 1)
                                            + (logoHeight >> 1);
                                    drawClipBackground(graphics, (screenWidth >> 3) - 6, boxY, popupWidth, popupHeight);
                                    drawGradientBox(graphics, (screenWidth >> 3) - 6, boxY, popupWidth, popupHeight, 3,
                                            16478220, 16303620);
                                    // The text starts 3 pixels inside the panel. Its width leaves
                                    // equal margins plus 6. For example, width 176 gives x 19 and
                                    // width 138.
                                    drawTextBox(graphics, textQueue[0], (screenWidth >> 3) - 6 + 3, boxY,
                                            screenWidth - ((screenWidth >> 3) - 6 << 1) - 6, popupHeight, 0, 3);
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
				// lastFrame therefore stays old until play resumes.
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
			if (pauseTimeoutMs > 0 && (flags & 4) == 4 && deltaTimeMs > pauseTimeoutMs) {
				pauseGame();
			}

			// This caps the rate at one frame per 70 ms. For example, a 30 ms frame sleeps 40 ms,
			// and deltaTimeMs is then recomputed from the new start time.
			if (frameCapOn && deltaTimeMs < 70L) {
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

			// Key events are merged into keysRepeated whenever keys were pressed, or at most once
			// every 300 ms otherwise.
			if (keysPressed != 0L || System.currentTimeMillis() - lastKeyTime > 300L) {
				keysRepeated |= keysDown;
				lastKeyTime = System.currentTimeMillis();
			}

			// While input is locked, every key field is cleared each frame, and key state is fully
			// reset on the last locked frame.
			if (inputLockFrames > 0) { // キー入力を無視する期間
				inputLockFrames--;

				keysDown = keysPressed = keysReleased = 0;
				if (inputLockFrames == 0) {
					clearKeys();
				}
			}

			lastFrame = frameStart;

			// The presses gathered since the last frame become this frame's input, and collection
			// restarts from zero.
			framePresses = keysPressed;
			keysPressed = 0;

			// 15フレーム以内に同じキーが再び押されたら連打として記録する
			for (int i = 0; i < bindingCount; i++) {
				if ((framePresses & 1 << i) != 0L) {
					if (animTick - keyPressTicks[i] < 15L) {
						keysDoubleTapped |= 1 << i;
						keyPressTicks[i] = 0L;
					} else {
						keyPressTicks[i] = animTick;
					}
				}
			}

			keysReleased = 0;
			if (saveErrorState != 0) {
				// State 1 lasts exactly one frame before the exit prompt starts reading keys.
				if (saveErrorState == 1) {
					saveErrorState = 2;
				}
				if (saveErrorState == 2) {
					if (wasKeyPressed(532480, 532480)) {
						exitApp(); // アプリ終了
					} else if (wasKeyPressed(4096, 4096)) {
						saveErrorState = 0;
					}
				}
			} else if ((flags & 2) != 2) { // 一時停止中ではない
				paintSuspended = false;

				frameDelta = (int) deltaTimeMs;
				if (frameDelta > 133) {
					frameDelta = 133;
				} else if (frameDelta < 65) {
					frameDelta = 65;
				}
				try {
					switch (gameState) {
					case 0:
						setNextState(10);
						break;

					case 10:
						if (loadBootStep()) {
							if (chosenPack == -1) {
								readMenuSpriteHeights();
								roundTimeOption = 0;
								switchScene(0, true);
								break;
							}
							switchScene(1, true);
						}
						break;
					case 20: {
						// Zero means not started. The first frame stores 1 instead of adding the
						// delta, so the start is not detected again.
						if (splashTimer == 0) {
							splashTimer = 1;
						} else {
							splashTimer += deltaTimeMs;
						}

						boolean timedOut = false;
						if (splashTimer > 3000) { // 3秒経過で次へ
							setNextState(40);
							splashTimer = 0;
							timedOut = true;
						}
						if (timedOut) {
							splashOverlay = null;
							splashSprite = null;
						}
						break;
					}
					case 40:
						// Counts down from 10 to -9 and then wraps, giving a 20-frame cycle.
						if (--blinkTimer <= -10) {
							blinkTimer = 10;
						}

						if (promptShown && wasKeyPressed(524320, 524320)) {
							blinkTimer = -1;
							titleArt = null;
							nextFightPending = false;
							setNextState(80);
						}
						break;
					case 50:
						if (cheatsChecked) {
							// Writing 0 clears every cheat bit, so when bits 2 and 4 are both set
							// only the score bonus runs.
							if (cheatsEnabled && (cheatFlags & 2) != 0) {
								cheatFlags = 0;
								addGold(5000);
							}
							if (cheatsEnabled && (cheatFlags & 4) != 0) {
								cheatFlags = 0;
								awardSlot(0, true);
								awardSlot(1, true);
								int i = 0;
								// Runs for i from 0 to 7, one pass per board row.
								do {
									awardById(i, false);
									unlockNextCostume(i, false);
								} while (++i < 8);
							}
						}

						switch (sceneType(currentMenu)) {
						case 0:
							handleMenuKeys();
							break;
						case 1: { // リスト
							if (isKeyDown(131076, 131136) || wasKeyPressed(131076, 131136)) {
								if (scrollLine > 0)
									scrollLine--;
							} else if (isKeyDown(262400, 262160) || wasKeyPressed(262400, 262160)) {
								// Keeps scrollLine within 0..visibleLines-soundModeLabel.
								if (scrollLine < textLineCount - visibleLines)
									scrollLine++;
							} else if (wasKeyPressed(532480, 532480)) {
								// The last entry of the menu's command row is the confirm command
								// and the one before it is the cancel command. The row must have
								// at least currentMenuTexts.length entries.
								runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
							}
							break;
						}
						case 3:
							if (wasKeyPressed(4096, 4096)) {
								runCommand(menuCommands[currentMenu][currentMenuTexts.length - 2]);
							} else if (wasKeyPressed(532480, 532480)) {
								runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
							}
							break;
						case 4: {
							updateBoard();
							break;
						}
						case 5: {
							updateShopScreen();
							break;
						}
						case 6: // 列と行の選択
							// scoreCategory wraps within 0..3, and changing column returns the row
							// cursor to the top.
							if (wasKeyPressed(65600, 65792)) {
								scoreCategory++;
								rowCursor = 0;
								if (scoreCategory > 3)
									scoreCategory = 0;
							} else if (wasKeyPressed(32784, 32772)) {
								scoreCategory--;
								rowCursor = 0;
								if (scoreCategory < 0)
									scoreCategory = 3;
							} else if (wasKeyPressed(262400, 262160) || isKeyRepeated(262400, 262160)) {
								// Keeps rowCursor within 0..rowCount-visibleRows so the visible
								// window stays full.
								if (rowCursor < rowCount - visibleRows) {
									rowCursor++;
								}
							} else if (wasKeyPressed(131076, 131136) || isKeyRepeated(131076, 131136)) {
								if (rowCursor > 0) {
									rowCursor--;
								}
							} else if (wasKeyPressed(532480, 532480)) {
								runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
							}
							layoutScoreList();
							break;

						case 8:
							handleBoxKeys();
							break;
						}

						messageTimer += frameDelta;

						messageBlink = !messageBlink;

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
						if ((framePresses | keysRepeated | keysDown) != 0) {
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
						if (loadMenuStep()) {
							switch (playMode) {
							case 1: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(18, true);
								if (nextFightPending) {
									playerFighter = savedPlayerPick;
									boardState = 4;
									paintSuspended = true;
								} else {
									beatenCount = 0;
									arcadeWins = 0;
								}
								stopCurrentSound();
								playSound(32769, -1);
								break;
							}
							case 2: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(19, true);
								if (nextFightPending) {
									storyStep = savedStoryStep;
									playerFighter = savedPlayerPick;
									boardState = 4;
									paintSuspended = true;
								}
								stopCurrentSound();
								playSound(32769, -1);
								break;
							}
							case 3: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(20, true);
								paintSuspended = true;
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
						resetUnlocks();
						saveUnlocksRecord();
						resetOptions();
						saveOptionsRecord();
						resetStats();
						saveStatsRecord();
						resetScoreTables();
						saveScoresRecord();
						customPalettes = null;
						saveColorsRecord();
						setNextState(50);
						runCommand(2);
						break;
					}

					// シーン切り替え時の初期化
					if (nextState != gameState) {
						switch (gameState = nextState) {
						case 10: {
							startLoading(10, 17);
							break;
						}
						case 20: {
							splashOverlay.setPosition(screenWidth >> 1, screenHeight >> 1);
							break;
						}
						case 70: {
							applyMatchOptions();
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

			framePresses = keysRepeated = keysDoubleTapped = 0;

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
		if (pauseTimeoutMs <= 0) {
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
				while (trackLoading) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
				waitWhileAudioBusy();

				// audioSuspended makes the audio teardown run once per pause.
				if (!audioSuspended) {
					audioSuspended = true;
					waitForAudioIdle();
					requestedSound = -1;

					// loopsLeft counts down while musicLooping is set and drops to 0 otherwise. At 0
					// the current track is forgotten.
					if (musicLooping) {
						if (loopsLeft > 0) {
							loopsLeft--;
						}
					} else {
						loopsLeft = 0;
					}

					if (loopsLeft == 0) {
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
			if (audioStarted) {
				shutdownAudio();
			}
			flags = 0;
		}
	}

	private static void setViewport(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// A square screen counts as landscape, giving 0.
		portraitMode = (screenWidth - screenHeight >= 0) ? 0 : 1;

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
		int normAngle;
		if ((normAngle = angle % 360) < 0) {
			normAngle += 360;
		}

		if (normAngle < 90) {
			return quarterSine[normAngle / 2];
		}

		if (normAngle < 180) {
			normAngle -= 90;
			return -quarterSine[(90 - normAngle) / 2];
		}

		if (normAngle < 270) {
			normAngle -= 180;
			return -quarterSine[normAngle / 2];
		}

		normAngle -= 270;
		return quarterSine[(90 - normAngle) / 2];
	}

	/**
	 * UIの配置を再設定する。
	 */
	private static void refreshView() {
		// Forces a full re-layout and redraw for the current scene.
		paintSuspended = true;
		repaintUnderBox = true;
		switch (gameState) {
		case 20:
			if (splashOverlay != null) {
				splashOverlay.setPosition(screenWidth >> 1, screenHeight >> 1);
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
				layoutShopScreen();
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
			resizePending = true;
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
			boolean hasInternal = true;
			String internalVersion = null;
			try {
				internalVersion = ((MIDlet) game).getAppProperty("Internal-Version").trim();
			} catch (Exception e) {
				hasInternal = false;
			}
			if (hasInternal && internalVersion.length() > 0) {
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
		if (state != gameState) {
			nextState = state;
		}
	}

	private static void cycleSoundMode(boolean forward) {
		if (forward) { // 次へ
			// Value 1 is skipped in both directions, so stepping only cycles between 0 and 2.
			// Value 1 is reachable only through setSoundMode.
			if (++soundMode == 1)
				soundMode++;

			if (soundMode > 2)
				soundMode = 0;

		} else { // 前へ
			if (--soundMode == 1)
				soundMode--;

			if (soundMode < 0)
				soundMode = 2;

		}
		applySoundMode(true);
	}

	private static void setSoundMode(int option) {
		soundMode = option;
		applySoundMode(false);
	}

	private static void applySoundMode(boolean redraw) {
		int previewSound = -1;
		boolean musicOn = soundMode == 2;
		boolean sfxOn = soundMode == 1;

		stopCurrentSound();

		musicAllowed = musicOn;
		sfxAllowed = sfxOn;

		if (soundMode == 2) {
			previewSound = 32768;
			soundModeLabel = 67;
		} else if (soundMode == 1) {
			previewSound = -1;
			soundModeLabel = 705;
		} else {
			soundModeLabel = 680;
		}

		if (redraw) {
			stopCurrentSound();
			if (currentMenu != 39 && previewSound != -1) {
				playSound(32768, 1);
			}
		}

		// Outside menu 39, keys are ignored for at least 15 frames, and all held input is dropped.
		if (currentMenu != 39) {
			if (inputLockFrames < 15)
				inputLockFrames = 15;
			keysDown = keysPressed = framePresses = keysReleased = 0;
		}
	}

	private static void toggleVibration() {
		setVibration(!vibrationEnabled);
		if (vibrationEnabled) {
			vibrate();
		}
	}

	private static void writeUnlocks(ByteArrayOutputStream os) {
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

	private static void writeCustomPalettes(ByteArrayOutputStream os) {
		for (int i = 0; i < 8; i++) {
			// Each fighter gets a 0 or 1 flag. A 1 is followed by the count from customColorCounts and
			// that many values from customPalettes. A 1 is written only when board[i][7] is 2 and the
			// row exists.
			if (board[i][7] != 2 || customPalettes[i] == null) {
				os.write(0);
			} else {
				os.write(1);
				writeIntLE(os, customColorCounts[i]);
				for (int j = 0; j < customColorCounts[i]; j++) {
					writeIntLE(os, customPalettes[i][j]);
				}
			}
		}
	}

	private static void writeScoreTables(ByteArrayOutputStream os) {
		String row0 = "";
		String row1 = "";
		String row2 = "";
		String row3 = "";
		// Pairs are written as "key,label," and the four rows are joined with no separator. A
		// reader must already know each row's length. The bytes use the platform default encoding.
		for (int i = 0; i < scoreValues[0].length; i++) {
			row0 += scoreValues[0][i] + "," + scoreNames[0][i] + ",";
		}
		for (int i = 0; i < scoreValues[1].length; i++) {
			row1 += scoreValues[1][i] + "," + scoreNames[1][i] + ",";
		}
		for (int i = 0; i < scoreValues[2].length; i++) {
			row2 += scoreValues[2][i] + "," + scoreNames[2][i] + ",";
		}
		for (int i = 0; i < scoreValues[3].length; i++) {
			row3 += scoreValues[3][i] + "," + scoreNames[3][i] + ",";
		}
		byte[] buf = (row0 + row1 + row2 + row3).getBytes();
		for (int i = 0; i < buf.length; i++) {
			os.write(buf[i]);
		}
	}

    private static void saveUnlocksRecord() {
        ByteArrayOutputStream recordOut = new ByteArrayOutputStream(512);
        writeUnlocks(recordOut);
        saveRecord(0, recordOut);
    }

    private static void saveOptionsRecord() {
        ByteArrayOutputStream recordOut = new ByteArrayOutputStream(512);
        // chosenPack is stored as one byte, so only its low 8 bits are kept.
        recordOut.write(chosenPack);
        writeIntLE(recordOut, Actor.skinId);
        writeIntLE(recordOut, roundTimeOption);
        writeIntLE(recordOut, healthBonus);
        writeIntLE(recordOut, roundsOption);
        recordOut.write(soundMode);
        recordOut.write(hasBgm ? 1 : 0);
        recordOut.write(hasSfx ? 1 : 0);
        recordOut.write(vibrationEnabled ? 1 : 0);
        recordOut.write(extraOptionFlag ? 1 : 0);
        saveRecord(1, recordOut);
    }

    private static void saveStatsRecord() {
        ByteArrayOutputStream recordOut = new ByteArrayOutputStream(512);
        // Record 2 holds stageRecord[0..7] then chosenCostume: nine ints, 36 bytes.
        writeIntLE(recordOut, stageRecord[0]);
        writeIntLE(recordOut, stageRecord[1]);
        writeIntLE(recordOut, stageRecord[2]);
        writeIntLE(recordOut, stageRecord[3]);
        writeIntLE(recordOut, stageRecord[4]);
        writeIntLE(recordOut, stageRecord[5]);
        writeIntLE(recordOut, stageRecord[6]);
        writeIntLE(recordOut, stageRecord[7]);
        writeIntLE(recordOut, chosenCostume);
        saveRecord(2, recordOut);
    }

    private static void saveColorsRecord() {
        ByteArrayOutputStream recordOut = new ByteArrayOutputStream(512);
        writeCustomPalettes(recordOut);
        saveRecord(3, recordOut);
    }

    private static void saveScoresRecord() {
        ByteArrayOutputStream recordOut = new ByteArrayOutputStream(512);
        writeScoreTables(recordOut);
        saveRecord(4, recordOut);
    }

    private static String[] splitThreeFields(String s) {
        int firstComma = s.indexOf(",");
        int secondComma = s.indexOf(",", firstComma + 1);
        // Returns null when the first comma is missing or at index 0. With a first field present,
        // a second comma is required, or substring throws.
        if (firstComma > 0) {
            String firstField = s.substring(0, firstComma);
            String secondField = s.substring(firstComma + 1, secondComma);
            String remainder = s.substring(secondComma + 1);
            return new String[]{firstField, secondField, remainder};
        }
        return null;
    }

    private static void loadUnlocksRecord() {
        ByteArrayInputStream s = loadRecord(0);
        // A missing or empty record falls back to defaults instead of reading garbage.
        if (s == null || s.available() == 0) {
            resetUnlocks();
            return;
        }
        ByteArrayInputStream recordIn = s;
        // Record 0 layout: 64 board bytes row by row, then awardedMask, then gold. board must
        // already be 8 by 8, and writeUnlocks must produce the same order.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                board[i][j] = (byte)recordIn.read();
            }
        }
        awardedMask = readIntLE(recordIn);
        gold = readIntLE(recordIn);
    }

    private static void loadOptionsRecord() {
        ByteArrayInputStream s = loadRecord(1);
        if (s == null || s.available() == 0) {
            resetOptions();
            return;
        }
        ByteArrayInputStream recordIn = s;
        // Fields must be read in exactly the order saveOptionsRecord writes them: one byte, four
        // little-endian ints, then five bytes. Each apply call follows its field so derived state
        // matches what was loaded.
        chosenPack = recordIn.read();
        Actor.skinId = readIntLE(recordIn);
        roundTimeOption = readIntLE(recordIn);
        updateRoundTimeLabel();
        healthBonus = readIntLE(recordIn);
        updateHealthBonusLabel();
        roundsOption = readIntLE(recordIn);
        updateRoundsLabel();
        setSoundMode(recordIn.read());
        hasBgm = recordIn.read() == 1;
        hasSfx = recordIn.read() == 1;
        setVibration(recordIn.read() == 1);
        extraOptionFlag = recordIn.read() == 1;
        setSkinIndex(Actor.skinId);
    }

    private static void loadStatsRecord() {
        ByteArrayInputStream s = loadRecord(2);
        if (s == null || s.available() == 0) {
            resetStats();
            return;
        }
        ByteArrayInputStream recordIn = s;
        if (stageRecord == null) {
            stageRecord = new int[8];
        }
        stageRecord[0] = readIntLE(recordIn);
        stageRecord[1] = readIntLE(recordIn);
        stageRecord[2] = readIntLE(recordIn);
        stageRecord[3] = readIntLE(recordIn);
        stageRecord[4] = readIntLE(recordIn);
        stageRecord[5] = readIntLE(recordIn);
        stageRecord[6] = readIntLE(recordIn);
        stageRecord[7] = readIntLE(recordIn);
        chosenCostume = readIntLE(recordIn);
        // Fields are mirrored from the loaded slots; slot 1 has no mirror.
        stageFighter = stageRecord[0];
        stageChapter = stageRecord[2];
        stageNumber = stageRecord[3];
        waveIndex = stageRecord[4];
        waveOffset = stageRecord[5];
        continuesLeft = stageRecord[6];
        stagePlayTime = stageRecord[7];
    }

    private static void loadColorsRecord() {
        ByteArrayInputStream s = loadRecord(3);
        if (s == null || s.available() == 0) {
            customPalettes = null;
            return;
        }
        ByteArrayInputStream recordIn = s;
        if (customPalettes == null) {
            customPalettes = new int[8][];
        }
        // Each of the 8 rows is a flag byte, then on 1 a length and that many ints. Rows not
        // stored become null. The outer array is reused when it already exists.
        for (int i = 0; i < 8; i++) {
            // a leading 1 marks a stored row, anything else an empty one
            if (recordIn.read() == 1) {
                int rowLength = readIntLE(recordIn);
                customPalettes[i] = new int[rowLength];
                for (int k = 0; k < rowLength; k++) {
                    customPalettes[i][k] = readIntLE(recordIn);
                }
                continue;
            }
            customPalettes[i] = null;
        }
    }

    private static void resetUnlocks() {
        resetBoard();
        clearMessages();
        gold = 0;
    }

    /**
     * Defaults are followed by their apply calls so derived state matches, as in
     * loadOptionsRecord.
     */
    private static void resetOptions() {
        Actor.skinId = 0;
        setSkinIndex(0);
        roundTimeOption = 2;
        updateRoundTimeLabel();
        healthBonus = 1;
        updateHealthBonusLabel();
        roundsOption = 1;
        updateRoundsLabel();
        setSoundMode(0);
        hasBgm = true;
        hasSfx = true;
        setVibration(false);
        extraOptionFlag = false;
    }

    private static void resetStats() {
        if (stageRecord == null) {
            stageRecord = new int[8];
        }
        // Requires cellFighters to be set and playerFighter to be a valid index into it.
        stageRecord[0] = cellFighters[playerFighter];
        stageRecord[1] = 100;
        stageRecord[2] = 0;
        stageRecord[3] = 1;
        stageRecord[4] = 0;
        stageRecord[5] = 0;
        stageRecord[6] = 3;
        stageRecord[7] = 0;
        stageFighter = stageRecord[0];
        stageChapter = stageRecord[2];
        stageNumber = stageRecord[3];
        waveIndex = stageRecord[4];
        waveOffset = stageRecord[5];
        continuesLeft = stageRecord[6];
        stagePlayTime = stageRecord[7];
    }

    private static void resetScoreTables() {
        scoreValues[0] = new int[10];
        scoreNames[0] = new String[10];
        scoreValues[1] = new int[10];
        scoreNames[1] = new String[10];
        scoreValues[2] = new int[10];
        scoreNames[2] = new String[10];
        scoreValues[3] = new int[8];
        scoreNames[3] = new String[8];
        // Tables 0 to 2 copy the first 10 entries, so defaultScores, defaultTimes and defaultNames need
        // at least 10 each. scoreValues and scoreNames need at least 4 rows.
        for (int i = 0; i < scoreValues[0].length; i++) {
            scoreValues[0][i] = defaultScores[i];
            scoreNames[0][i] = defaultNames[i].toUpperCase();
        }
        for (int j = 0; j < scoreValues[1].length; j++) {
            scoreValues[1][j] = defaultScores[j];
            scoreNames[1][j] = defaultNames[j].toUpperCase();
        }
        for (int k = 0; k < scoreValues[2].length; k++) {
            scoreValues[2][k] = defaultTimes[k];
            scoreNames[2][k] = defaultNames[k].toUpperCase();
        }
        for (int l = 0; l < scoreValues[3].length; l++) {
            scoreValues[3][l] = 0;
            // Table 3 is labelled "0" to "7" with zero values.
            scoreNames[3][l] = new StringBuffer().append("").append(l).toString();
        }
        bestArcadeScore = 0;
        bestStoryScore = 0;
        bestStageTime = 0xfffffff;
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

    private static void loadPackTitles() {
        packNames = new short[availableLanguages.length][];
        // availableLanguages index into languagePackIds. After the loop the last entry's pack stays selected.
        for (int i = 0; i < availableLanguages.length; i++) {
            unloadAllPacks();
            switchPack(languagePackIds[availableLanguages[i]]);
            loadPack(2);
            packNames[i] = getPageData(156);
        }
    }

    private static void readMenuSpriteHeights() {
        headerHeight = boardSprite.frameHeights[3];
        contentGap = boardSprite.frameHeights[1];
        logoHeight = menuLogo.frameHeights[0];
        bottomMargin = softkeySprite.frameHeights[0];
    }

    // Runs a menu command; some commands resolve to another command and loop.
    private static void runCommand(int commandId) {
        while (true) {
            // On plain menus (scene type 0) no command runs until revealDone is set.
            if (sceneType(currentMenu) == 0 && !revealDone) {
                return;
            }
            switch (commandId) {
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
                            commandId = menuCommands[currentMenu][cursorIndex];
                            continue;
                    }
                case 2:
                    switch (currentMenu) {
                        case 3:
                        case 39:
                            saveOptionsRecord();
                            // Menus 3 and 39 persist options before going back. Both histories are
                            // popped together, so they must stay the same depth.
                            enterScene(popHistory(sceneHistory), popHistory(cursorHistory), false);
                            return;
                        default:
                            enterScene(popHistory(sceneHistory), popHistory(cursorHistory), false);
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
                    commandId = 2;
                    continue;
                case 5:
                    cycleSoundMode(true);
                    return;
                case 6:
                    toggleVibration();
                    return;
                case 10:
                    switchScene(7, true);
                    return;
                case 11:
                    // repickingPack is false only for the first pick, from menu 0 with nothing
                    // chosen yet. The cursor opens on chosenPack + 1, the current entry's slot;
                    // with -1 that is the header slot 0.
                    if (currentMenu == 0 && chosenPack == -1) {
                        repickingPack = false;
                    } else {
                        repickingPack = true;
                    }
                    ensureCommandTable();
                    enterScene(0, chosenPack + 1, true);
                    return;
                case 13:
                    playMode = -1;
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
                    newStageGame = true;
                    resetStats();
                    saveStatsRecord();
                    return;
                case 27:
                    newStageGame = false;
                    playerFighter = stageFighter;
                    stopCurrentSound();
                    setNextState(70);
                    return;
                case 40:
                    // skinIndex alternates between 0 and 1.
                    if (++skinIndex > 1) {
                        skinIndex = 0;
                    }
                    applySkin();
                    return;
                case 41:
                    switchScene(16, true);
                    return;
                case 42:
                    switchScene(35, true);
                    return;
                case 50:
                    beatenCount = 0;
                    arcadeWins = 0;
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
                        playMode = 4;
                        // Without award bit 0 nothing happens. Otherwise scene 38 is entered only
                        // under this condition; in every other case it starts exactly like command
                        // 26.
                        if ((stageChapter > 0 || stageNumber > 1) && continuesLeft >= 0) {
                            switchScene(38, true);
                        } else {
                            if (currentMenu == 38) {
                                switchScene(21, false);
                            } else {
                                switchScene(21, true);
                            }
                            newStageGame = true;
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
                    cycleHealthBonus(true);
                    return;
                case 61:
                    cycleRoundTime(true);
                    return;
                case 62:
                    cycleRoundsToWin(true);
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
                    textLines = null;
                    System.gc();
                    setNextState(60);
                    musicPending = true;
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
                    nextFightPending = false;
                    setNextState(80);
                    return;
                case 150:
                    cycleDummyAction(0);
                    return;
                case 151:
                    cycleDummyCounter(0);
                    return;
                case 152:
                    cycleDummyGuard(0);
                    break;
                case 160:
                    {
                        // The cursor is one past the entry index, because slot 0 of menu 0 is the
                        // header set up by ensureCommandTable.
                        int entryIndex = cursorIndex - 1;
                        updateFrameTime();
                        chosenPack = entryIndex;
                        unloadAllPacks();
                        switchPack(languagePackIds[availableLanguages[chosenPack]]);
                        loadPack(0);
                        loadPack(1);
                        loadPack(2);
                        loadPack(3);
                        loadPack(6);
                        loadPack(5);
                        loadPack(4);
                        // Saved here so the chosen chosenPack is in record 1 before the scene
                        // changes.
                        saveOptionsRecord();
                        loadScores();
                        // When the choice came from an already running stage, the loop
                        // re-dispatches as command 2 and returns to the previous scene.
                        if (!repickingPack) {
                            switchScene(1, true);
                            return;
                        }
                        commandId = 2;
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
        if (menuTextIds[0].length == 0) {
            int numEntries = availableLanguages.length;
            menuTextIds[0] = new int[numEntries + 1 + 2];
            menuTextIds[0][0] = 156;
            menuCommands[0] = new int[numEntries + 1 + 2];
            menuCommands[0][0] = 0;
            menuTextIds[0][numEntries + 1] = 19;
            menuCommands[0][numEntries + 1] = 160;
            for (int j = 0; j < numEntries; j++) {
                menuTextIds[0][j + 1] = 26;
                menuCommands[0][j + 1] = 160;
            }
        }
        // Runs on every entry, not only the first build. The last slot becomes action 2 with label
        // 20 when there is an earlier scene, else action 0 with label 26.
        menuCommands[0][menuCommands[0].length - 1] = sceneHistory[0] != -1 ? 2 : 0;
        menuTextIds[0][menuCommands[0].length - 1] = sceneHistory[0] != -1 ? 20 : 26;
    }

    /**
     * Menus (type 0) and type 8 scenes open with the cursor on slot 1. All other types open on
     * slot 0.
     */
    private static void switchScene(int sceneId, boolean addToHistory) {
        if (sceneType(sceneId) == 0 || sceneType(sceneId) == 8) {
            enterScene(sceneId, 1, addToHistory);
        } else {
            enterScene(sceneId, 0, addToHistory);
        }
    }

    private static void enterScene(int sceneId, int cursorSlot, boolean addToHistory) {
        switch (sceneType(sceneId)) {
        case 0:
            if (sceneId != 1 && (currentMenu != 0 || chosenPack != -1)) {
                revealIndex = firstVisible;
                revealOffset = screenWidth;
                revealDone = false;
            } else {
                revealDone = true;
            }
            // Whichever branch ran, revealDone ends true, so runCommand accepts commands at once. The
            // first branch still resets revealIndex and revealOffset.
            revealDone = true;
            switch (sceneId) {
            case 0:
                ensureCommandTable();
                break;

            case 2:
                playMode = -1;
                break;

            default:
                break;
            }
            layoutMenu(sceneId);
            updateHealthBonusLabel();
            updateRoundTimeLabel();
            updateRoundsLabel();
            applySkin();
            break;

        case 1:
            resetTextScroll(0);
            layoutTextScreen();
            break;

        case 3:
            layoutPopup(sceneId);
            break;

        case 4:
            isNarrow = false;
            headerHeight = boardSprite.frameHeights[3];
            contentGap = boardSprite.frameHeights[1];
            titleBarHeight = boardSprite.frameHeights[2];
            cellHeight = cellSprite.frameHeights[0];
            cellWidth = cellSprite.frameWidths[0];
            cellGapX = cellWidth >> 2;
            cellGapY = cellHeight >> 2;
            emblemHeight = cellSprite.frameHeights[8];
            playerLabelX = -screenWidth;
            opponentLabelX = -screenWidth;
            opponentCell = 0;
            playerCell = 0;
            playerFighter = 0;
            costumeCursor = 0;
            animStep = 0;
            animSteps = 1;
            playerSlideX = -screenWidth;
            playerSlideY = 0;
            playerSlideStepX = playerSlideX / animSteps;
            playerSlideStepY = 0;
            opponentSlideX = screenWidth;
            opponentSlideY = 0;
            opponentSlideStepX = opponentSlideX / animSteps;
            opponentSlideStepY = 0;
            titleBarX = -screenWidth;
            titleBarStep = titleBarX / animSteps;
            titleBarY = headerHeight + contentGap;
            emblemSlideY = -screenHeight;
            emblemStepY = emblemSlideY / animSteps;
            cellX = new int[9];
            cellY = new int[9];
            cellOffsetX = new int[9];
            cellStepX = new int[9];
            boardState = 0;
            // cells start off screen to the left, spread by row and column
            for (int k = 0; k < 9; k++) {
                // Offset is (column - row - 3) screen widths: cell 0 starts at -3w, cell 2 at -w,
                // cell 6 at -5w. With animSteps 1 each step covers the whole distance in one move.
                cellOffsetX[k] = -((k / 3 + 3) - k % 3) * screenWidth;
                cellStepX[k] = cellOffsetX[k] / animSteps;
            }
            opponentFighter = 0;
            layoutBoard();
            break;

        case 5:
            shopState = 9;
            loadColorsRecord();
            break;

        case 6:
            loadScores();
            break;

        case 8:
            openDetailPage(sceneId);
            break;

        default:
            break;
        }
        // Both pushes happen before currentMenu and cursorIndex are overwritten, so the histories
        // hold the scene and cursor being left.
        if (addToHistory) {
            pushHistory(currentMenu, sceneHistory);
        }
        currentMenu = sceneId;
        if (addToHistory) {
            pushHistory(cursorIndex, cursorHistory);
        }
        cursorIndex = cursorSlot;
        currentMenuTexts = menuTextIds[currentMenu];
        switch (sceneType(currentMenu)) {
        case 0:
            menuTextAnchor = 4;
            updateTextWidth();
            break;

        case 1:
            menuTextAnchor = 4;
            layoutText(currentMenuTexts[1], textAreaWidth);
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
            if (deferredSound == 32769) {
                deferredSound = -1;
            }
            if (!audioSuspended || musicLooping) {
                if (stopRequest != 32769) {
                    // wait until the pending sound has been handled
                    while (stopRequest >= 0) {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (Exception e) { }
                    }
                    stopRequest = 32769;
                }
            }
        }
        // Each scene's playMode and icon states are set after the state change. Scenes without
        // a case get icons (0, 0).
        setNextState(50);
        // the new menu is painted on the next frame, with or without a key
        dirty = true;
        switch (sceneId) {
        case 2:
            playMode = -1;
            break;

        case 11:
            playMode = 5;
            break;

        case 18:
            playMode = 1;
            break;

        case 19:
            playMode = 2;
            storyStep = 0;
            break;

        case 20:
            playMode = 3;
            break;

        case 21:
            playMode = 4;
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
        if (sceneId == 1
            && (musicPlayer == null || musicPlayer.getState() != 400 || 0x8000 != currentTrack)
            && (soundMode == 2 || soundMode == 1)) {
            applySoundMode(false);
        }
    }

    /**
     * Maps a scene id to its kind. Any id not listed, unknown ones included, counts as type 0, a
     * menu.
     */
    private static int sceneType(int sceneId) {
        switch (sceneId) {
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

    private static void pushHistory(int newEntry, int history[]) {
        // Shifts toward the end and drops the oldest entry, so the depth is capped by the array
        // length.
        for (int j = history.length - 1; j > 0; j--) {
            history[j] = history[j - 1];
        }
        history[0] = newEntry;
    }

    private static int popHistory(int history[]) {
        int popped = history[0];
        for (int j = 0; j < history.length - 1; j++) {
            history[j] = history[j + 1];
        }
        // A negative slot means no earlier entry, and 2 is returned instead. The last slot keeps
        // its old value after the shift.
        return popped >= 0 ? popped : 2;
    }

    private static void setIconStates(int leftIcon, int rightIcon) {
        if (leftSoftkeyIcon != leftIcon) {
            leftSoftkeyIcon = leftIcon;
        }
        if (rightSoftkeyIcon != rightIcon) {
            rightSoftkeyIcon = rightIcon;
        }
    }

    private static void paintIcons(Graphics g) {
        if (softkeySprite == null) {
            return;
        }
        if (leftSoftkeyIcon > 1) {
            softkeySprite.drawFrame(g, softkeyFrames[leftSoftkeyIcon], 0, screenHeight, 0);
        }
        // Icons 0 and 1 are never drawn. The right icon stays hidden on menu 0 until an entry has
        // been chosen, and its frames start 9 past the left icon's.
        if ((rightSoftkeyIcon > 1)
            && (currentMenu != 0 || (currentMenu == 0 && chosenPack != -1))) {
            softkeySprite.drawFrame(g, softkeyFrames[rightSoftkeyIcon] + 9, screenWidth, screenHeight, 0);
        }
    }

    private static void paintBackground(Graphics g, int imageY) {
        // The clip is reset first so a clip left by earlier drawing cannot limit the clear.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        menuBackground.drawFrame(g, 0, 0, imageY, 0);
    }

    /**
     * Steps healthBonus through 0..2, wrapping both ways. The value is persisted only when
     * saveOptionsRecord runs.
     */
    private static void cycleHealthBonus(boolean forwardStep) {
        if (forwardStep) {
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
        updateHealthBonusLabel();
    }

    /**
     * Steps roundTimeOption through 0..3, wrapping both ways.
     */
    private static void cycleRoundTime(boolean forwardStep) {
        if (forwardStep) {
            roundTimeOption++;
            if (roundTimeOption > 3) {
                roundTimeOption = 0;
            }
        } else {
            roundTimeOption--;
            if (roundTimeOption < 0) {
                roundTimeOption = 3;
            }
        }
        updateRoundTimeLabel();
    }

    /**
     * Steps roundsOption through 0..4, wrapping both ways.
     */
    private static void cycleRoundsToWin(boolean forwardStep) {
        if (forwardStep) {
            roundsOption++;
            if (roundsOption > 4) {
                roundsOption = 0;
            }
        } else {
            roundsOption--;
            if (roundsOption < 0) {
                roundsOption = 4;
            }
        }
        updateRoundsLabel();
    }

	private static void updateHealthBonusLabel()
	{
		// Text id offset. Example: healthBonus 2 gives id 82.
		healthBonusLabel = 80 + healthBonus;
	}

	private static void updateRoundTimeLabel()
	{
		roundTimeLabel = roundTimeLabels[roundTimeOption];
	}

	private static void updateRoundsLabel()
	{
		roundsLabel = 99 + roundsOption;
	}

	private static void applySkin()
	{
		Actor.skinId = skinIndex;
		// Example: skin 5 gives 722.
		skinLabel = 717 + skinIndex;
	}

	private static void setSkinIndex(int newSkin)
	{
		skinIndex = newSkin;
		Actor.skinId = newSkin;
		applySkin();
	}

	private static void layoutBoard()
	{
		// Switch to the narrow layout when the stacked panels, labels and grid do not fit
        if (headerHeight + contentGap + titleBarHeight +
		    portraitSprite.frameHeights[0] + 3 * (lineHeight >> 1) +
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
		panelHeight = portraitSprite.frameHeights[0];
		panelWidth = portraitSprite.frameWidths[0];
		boardTop = headerHeight + contentGap + titleBarHeight;
		playerPanelY = panelsTop;
		opponentPanelY = panelsTop;
		playerPanelX = sideMargin;
		opponentPanelX = screenWidth - sideMargin - panelWidth;
		emblemX = screenWidth >> 1;
		panelsTop = boardTop + gapHeight;
		// Centres the three columns and their two gaps; subtraction binds before the shift.
		// Example: width 176, cellWidth 40, cellGapX 4 gives (176 - 120 - 8) >> 1 = 24.
		gridLeft = screenWidth - (3 * cellWidth) - (cellGapX << 1) >> 1;

		if (!isNarrow)
		{
			emblemY = panelsTop + panelHeight - (emblemHeight >> 1);
			gridTop = boardTop + panelHeight + 3 * (lineHeight >> 1) + gapHeight;
			if (boardState != 6)
            {
                playerLabelY = gridTop - (lineHeight >> 1);
                opponentLabelY = gridTop - (lineHeight >> 1);
            }
			else
            {
                playerLabelY = playerPanelY + playerSlideY + (panelHeight >> 1) + (lineHeight >> 1);
                opponentLabelY = opponentPanelY + opponentSlideY + (panelHeight >> 1) + (lineHeight >> 1);
                playerLabelX = screenWidth - (playerPanelX + playerSlideX + (panelWidth >> 1));
                opponentLabelX = screenWidth - (opponentPanelX + opponentSlideX + (panelWidth >> 1));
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
            emblemY = boardTop + (emblemHeight >> 1);
              // Centres the grid vertically in the space left between the map and the bottom
              // sprite, then adds back the top offset.
              gridTop =
			           (screenHeight - boardTop - emblemHeight - softkeySprite.frameHeights[0] - (3 * cellHeight) -
			               (cellGapY << 1) >> 1) + boardTop + emblemHeight;
            if (boardState != 6)
			{
                playerLabelY = boardTop;
                opponentLabelY = boardTop;
            }
			else
			{
				playerLabelY = (playerPanelY + playerSlideY + (panelHeight >> 1) + (lineHeight >> 1)) - (panelHeight >> 2);
				opponentLabelY =
				    (opponentPanelY + opponentSlideY + (panelHeight >> 1) + (lineHeight >> 1)) + (panelHeight >> 2);
				playerLabelX = screenWidth - (playerPanelX + playerSlideX + (panelWidth >> 1));
				opponentLabelX = screenWidth - (opponentPanelX + opponentSlideX + (panelWidth >> 1));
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

		fontSheet.setPalette(1);
		drawString(
		    graphics,
		    decodeText(getPageData(662)),
		    screenWidth - 2,
		    boardSprite.frameHeights[3] / 3 << 1,
		    10);

		fontSheet.setPalette(0);
		if (!isNarrow)
		{
			boardSprite.drawFrame(
			    graphics,
			    2,
			    titleBarX,
			    titleBarY,
			    0);
			drawPageLine(
			    graphics,
			    currentMenuTexts[0],
			    titleBarX + (boardSprite.frameWidths[2] * 9 / 10 >> 1),
			    titleBarY + (titleBarHeight >> 1),
			    3);
		}
		else
		{
			boardSprite.drawFrame(graphics, 2, titleBarX, 0, 0);
			drawPageLine(
			    graphics,
			    currentMenuTexts[0],
			    titleBarX + (boardSprite.frameWidths[2] * 9 / 10 >> 1),
			    titleBarHeight >> 1,
			    3);
		}
        fillGradient(
            graphics,
			playerPanelX + playerSlideX,
			playerPanelY + playerSlideY,
			panelWidth,
			panelHeight,
			0xB4B4B4,
			0x504C48);
        fillGradient(
		    graphics,
			opponentPanelX + opponentSlideX,
            opponentPanelY + opponentSlideY,
			panelWidth,
			panelHeight,
			0xB4B4B4,
			0x504C48);
		drawShadowFrame(
		    graphics,
			playerPanelX + playerSlideX - 1, playerPanelY + playerSlideY - 1,
			panelWidth + 2,
			portraitSprite.frameHeights[0] + 2,
            3);
        // Same panel outline as the left one, placed at the right panel's offsets.
        drawShadowFrame(
            graphics,
			opponentPanelX + opponentSlideX - 1,
            opponentPanelY + opponentSlideY - 1,
			panelWidth + 2,
			portraitSprite.frameHeights[0] + 2,
            3);

        portraitSprite.drawFrame(
		    graphics,
            opponentFighter,
            opponentPanelX + opponentSlideX,
            opponentPanelY + opponentSlideY,
		    0);
        if (boardState != 0)
		{
            portraitSprite.drawFrame(
		        graphics,
                playerFighter,
                playerPanelX + playerSlideX,
                playerPanelY + playerSlideY,
			    0);
        }
        drawGradientBox(
            graphics,
			playerPanelX + playerSlideX - 1, playerPanelY + playerSlideY - 1,
			panelWidth + 2,
			portraitSprite.frameHeights[0] + 2,
			1,
            0xF8C604,
            0xFFFFFF);
        drawGradientBox(
		    graphics,
			opponentPanelX + opponentSlideX - 1, opponentPanelY + opponentSlideY - 1,
			panelWidth + 2,
			portraitSprite.frameHeights[0] + 2,
			1,
            0xF8C604,
            0xFFFFFF);

		// The lock shade and lock caption apply only while picking a cell (state 1), and never to
		// cell 7, which is handled by its own branch.
		if (!isAwarded(playerFighter) && playerCell != 7 && boardState == 1)
		{
			drawClipBackground(
		        graphics,
				playerPanelX + playerSlideX, playerPanelY + playerSlideY,
				panelWidth,
				panelHeight);
		}

         cellSprite.drawFrame(
		    graphics,
             8,
             emblemX,
             emblemY + emblemSlideY,
		    0);

		fontSheet.setPalette(1);

		int rightLabel;
		int leftLabel;
		// Label index: move 7 is labelled with cellLabelIds entry 8. While the opponent cell is
		// being chosen (state 4), or while the player is selecting (state 1), the cursor cell is
		// labelled instead.
		if (boardState == 4)
			rightLabel = opponentCell;
		else
			if (opponentFighter == 7)
				rightLabel = opponentFighter + 1;
			else
				rightLabel = opponentFighter;

		if (boardState == 1)
			leftLabel = playerCell;
		else
			if (playerFighter == 7)
				leftLabel = playerFighter + 1;
			else
				leftLabel = playerFighter;

		// Layout runs here, after the panels are drawn and before the label checks, so the label
		// positions use this frame's offsets.
		layoutBoard();

		int labelWidth;
		if (boardState != 0)
		{
			labelWidth = cellLabelIds[leftLabel];
			labelWidth = measureRun(getPageData(labelWidth));
			// If the label would spill past either screen edge, it is pinned to an edge instead of
			// centred. The flag is cleared after drawing so the check runs again on every paint.
			if (playerLabelX - labelWidth / 2 < 0
			    || playerLabelX + labelWidth / 2 > screenWidth && boardState != 5)
				playerLabelClipped = true;
			else
				playerLabelClipped = false;
		}
		else
			playerLabelClipped = false;

		labelWidth = cellLabelIds[rightLabel];
		labelWidth = measureRun(getPageData(labelWidth));
		if (opponentLabelX + labelWidth / 2 <= screenWidth
		    && (opponentLabelX - labelWidth / 2 >= 0 || boardState <= 3 || boardState == 5))
		{
			opponentLabelClipped = false;
		}
		else
		{
			opponentLabelClipped = true;
		}

		if (!isAwarded(playerFighter) && boardState == 1 && playerCell != 7)
		{
			drawPageLine(
		        graphics,
			         661, playerLabelX,
		        playerLabelY,
		        33);
		}
		else if (playerLabelClipped)
		{
			if (boardState != 6 && boardState != 7)
				drawPageLine(
			        graphics,
				         cellLabelIds[leftLabel], playerLabelX >= 0 ? 0 : -screenWidth,
			        playerLabelY,
			        36);
			else
				drawPageLine(
			        graphics,
				         cellLabelIds[leftLabel], screenWidth,
			        playerLabelY,
			        40);
			playerLabelClipped = false;
		}
		else
			drawPageLine(
		        graphics,
			         cellLabelIds[leftLabel], playerLabelX,
		        playerLabelY,
		        33);
		if (boardState != 7)
		{
			if (opponentLabelClipped)
			{
				if (boardState == 6)
					drawPageLine(
			        graphics,
					         cellLabelIds[rightLabel], 0,
			        opponentLabelY,
					         36);
				else
					drawPageLine(
			        graphics,
					         cellLabelIds[rightLabel], screenWidth,
			        opponentLabelY,
					         40);
				opponentLabelClipped = false;
			}
			else
				drawPageLine(
			        graphics,
			         cellLabelIds[rightLabel], opponentLabelX,
			        opponentLabelY,
			        33);
		}
		
		fontSheet.setPalette(0);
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
				cellSprite.drawFrame(
		        graphics,
		        cell,
				cellX[cell] + cellOffsetX[cell],
				cellY[cell],
				0);
				if (!isAwarded(cell) && boardState == 1)
				{
					drawClipBackground(
			        graphics,
					cellX[cell] + cellOffsetX[cell], cellY[cell],
					cellWidth + 1,
					cellHeight);
				}
				// Cross out moves that are not available in this mode
				if (currentMenu == 18 && !isUnfoughtOpponent(cell))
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
						cellSprite.drawFrame(
			        graphics,
			        cell - 1,
						cellX[cell] + cellOffsetX[cell],
						cellY[cell],
						0);
				if (!isAwarded(7) && boardState == 1)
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
		if (boardState == 1)
		{
			boardSprite.drawFrame(
		    graphics,
			    0,
		    cellX[playerCell],
		    cellY[playerCell],
				0);
		}
		else if (boardState == 3)
		{
			if (animTick % 2 == 0)
				boardSprite.drawFrame(
			        graphics,
			        0,
					cellX[playerCell],
					cellY[playerCell],
				0);
		}
		else if (boardState == 4)
		{
			boardSprite.drawFrame(
		    graphics,
			    0,
		    cellX[opponentCell],
		    cellY[opponentCell],
				0);
		}
		
		if (boardState == 2)
		{
             int widthMax = measureRun(getPageData(676));
			  int highlightWidth;
			   // The highlight width is the wider of the two captions plus one pixel. Example:
			   // widths 50 and 60 give highlightWidth = 61, and the black frame is 65 wide, leaving a 2-pixel
			   // border on each side.
			   if (widthMax > measureRun(getPageData(670)))
				highlightWidth = measureRun(getPageData(676)) + 1;
             else
			highlightWidth = measureRun(getPageData(670)) + 1;
            graphics.setColor(0x000000);
			// The box height uses lineHeight + 1 per option for centring, and the rows below use
			// the same origin, so the highlight and text stay aligned with the box.
			graphics.fillRect(screenWidth - (highlightWidth + 4) >> 1,
		    screenHeight - optionCount * (lineHeight + 1) >> 1,
				highlightWidth + 4,
		    optionCount * lineHeight + 3);
			graphics.setColor(0x444444);
			graphics.fillRect(screenWidth - highlightWidth >> 1,
				(screenHeight - optionCount * (lineHeight + 1) >> 1) +
				costumeCursor * lineHeight + 1,
				highlightWidth,
				lineHeight);

            for (int option = 0; option < optionCount; option++)
			{
				fontSheet.setPalette(0);
                if (option == costumeCursor)
				{
					fontSheet.setPalette(1);
				}

				drawString(
			        graphics,
					         decodeText(getPageData(669 + ownedCostumes[option])),
					         screenWidth - highlightWidth >> 1,
					         (screenHeight - optionCount * (lineHeight + 1) >> 1) +
                        option * lineHeight + 1,
					         20);   
			}
			setIconStates(5, 2);
		}

		if (boardState == 1)
		{
			if (!isAwarded(playerFighter) && playerCell != 7)
				setIconStates(0, 2);
			else
				setIconStates(5, 2);
		}
		if (boardState >= 3)
		{
			if (boardState == 4 && playMode == 3)
				setIconStates(5, 2);
			else setIconStates(0, 0);
		}

		switch (boardState)
		{
		case 3:
		default:
			break;

		case 4:
			if (opponentCell == 7 || playMode != 3)
			{
				dirty = true;
				break;
			}
			dirty = false;
			break;

		// When playerCell is not 7, this falls through to case 2 and clears dirty.
		case 1:
			if (playerCell == 7)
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
	 * handling and clearKeys at the end.
	 */
	private static void updateBoard()
	{
		layoutBoard();
		switch (boardState)
		{
		case 0:
			if (animStep < animSteps)
			{
				titleBarX -= titleBarStep;
				playerSlideX -= playerSlideStepX;
				for (int cell = 0; cell < 9; cell++)
					if (cellOffsetX[cell] - cellStepX[cell] < 0)
						cellOffsetX[cell] -= cellStepX[cell];
					else
						cellOffsetX[cell] = 0;

				animStep++;
				return;
			}
			animStep = 0;
			titleBarX = 0;
			playerSlideX = 0;
			boardState = 1; // mark state = selecting cell
			playerLabelX = (panelWidth >> 1) + sideMargin;
            dirty = true;
			return;

		case 1:
			playerLabelX = (panelWidth >> 1) + sideMargin;

			// up
			if (wasKeyPressed(131076L, 131136L) || isKeyRepeated(131076L, 131136L))
			{
				if (playerCell > 2)
                    playerCell -= 3;
			}
			// down
			else if (wasKeyPressed(262400L, 262160L) || isKeyRepeated(262400L, 262160L))
			{
				if (playerCell < 6)
				playerCell += 3;
			}
			// left
            else if (wasKeyPressed(32784L, 32772L) || isKeyRepeated(32784L, 32772L))
			{
                if (playerCell % 3 != 0)
                    playerCell--;
			
			}
			// right
            else if (wasKeyPressed(65600L, 65792L) || isKeyRepeated(65600L, 65792L))
			{
                if (playerCell % 3 != 2)
                    playerCell++;
			}
			// select
             else if (wasKeyPressed(20512L, 20512L) || wasKeyPressed(4096L, 4096L))
			{
                // Cells 0 to 6 are moves themselves, cell 8 stands for move 7, and cell 7 picks a
                // random unlocked move. Locked cells ignore the select key.
                if (playerCell < 7)
				{
                    if (isAwarded(playerCell))
					{
						boardState = 2;
						costumeCursor = 0;
                        optionCount = listOwnedCostumes(playerFighter = playerCell, ownedCostumes);
						return;
					}
				}
				else if (playerCell == 8)
				{
                    if (isAwarded(7))
					{
						boardState = 2;
						costumeCursor = 0;
                        optionCount =
					        listOwnedCostumes(playerFighter = playerCell - 1,
					            ownedCostumes);
						return;
					}
				}
				else
				{
					// Random cell: pick any unlocked move
					while (!isAwarded(playerFighter =
					    (random.nextInt() & 0x7fffffff) % 8))
					{
						;
					}
					boardState = 2;
					costumeCursor = 0;
                    optionCount =
				        listOwnedCostumes(playerFighter,
				            ownedCostumes);
				}
				return;
			}
            if (playerCell == 8)
			{
            playerFighter = playerCell - 1;
			}
            else if (playerCell == 7)
			{
                // While the random cell is highlighted, the preview cycles through moves 0 to 7
                // with animTick.
                playerFighter = animTick % 8;
			}
			else
			{
            playerFighter = playerCell;
			}
			break;

		case 2:
			if (wasKeyPressed(131076L, 131136L) || isKeyRepeated(131076L, 131136L))
			{
				if (--costumeCursor < 0)
					costumeCursor = optionCount - 1;
			}
			else if (wasKeyPressed(262400L, 262160L) || isKeyRepeated(262400L, 262160L))
			{
				if (++costumeCursor > optionCount - 1)
					costumeCursor = 0;

			}
			else if (wasKeyPressed(20512L, 20512L))
			{
                chosenCostume = ownedCostumes[costumeCursor];

                if (playMode == 4)
				{
                    boardState = 7;
					resetStats();
					loadStatsRecord();
                    chosenCostume = ownedCostumes[costumeCursor];
				}
				else
                boardState = 3;
			}
			break;

		case 3:
			if (animStep < animSteps)
			{
				opponentSlideX -= opponentSlideStepX;
				emblemSlideY -= emblemStepY;
				animStep++;
				return;
			}
			animStep = 0;
			opponentLabelX = screenWidth - (panelWidth >> 1) - sideMargin;
			opponentSlideX = 0;
			boardState = 4;
			return;
		case 4:
            opponentLabelX = screenWidth - (panelWidth >> 1) - sideMargin;
            // When playMode is not 3, the opponent cell is rolled once per tick for animSteps
            // ticks. When it is 3, the opponent cell is moved with the same keys as the player's.
            if (playMode != 3)
            {
                // All slide offsets are zeroed on every tick here, so the panels sit at rest while
                // the opponent is chosen.
                playerSlideX = 0;
				playerSlideY = 0;
                playerSlideStepX = 0;
				opponentSlideX = 0;
                opponentSlideY = 0;
				titleBarX = 0;
				emblemSlideY = 0;
				for (int cell = 0; cell < 9; cell++)
                cellOffsetX[cell] = 0;

				if (animStep >= animSteps)
				{
					animStep = 0;
					playerSlideY = 0;
					opponentSlideY = 0;
					emblemSlideY = 0;
					if (isNarrow)
					{
						// Per-tick steps that carry both panels toward mid-screen over animSteps
						// ticks. The targets differ between the narrow and wide layouts.
						playerSlideStepY =
					        ((screenHeight >> 1) - playerPanelY - panelHeight) / animSteps;
						opponentSlideStepY =
						    ((screenHeight >> 1) - opponentPanelY)
						        / animSteps;
					}
					else
					{
						playerSlideStepY =
						    ((screenHeight >> 1) - playerPanelY - panelHeight - (panelHeight >> 1)) / animSteps;
						opponentSlideStepY =
						    ((screenHeight >> 1) - opponentPanelY + (panelHeight >> 1))
                        / animSteps;
					}

					emblemStepY = ((screenHeight >> 1) - emblemY) / animSteps;
					emblemStepExtra = ((screenHeight >> 1) - emblemY) % animSteps / animSteps;
					boardState = 5;
					return;
				}
				// Roll the opponent's move
				do
				{
					// opponentFighter covers 0..8 and cell 8 maps to move 7. Rolls of 7, rolls equal to the
					// player's move and, in menu 18, moves rejected by isUnfoughtOpponent or isAllowedOpponent
					// are drawn again.
					if ((opponentCell = (random.nextInt() & 0x7fffffff) % 9) == 8)
						opponentFighter = opponentCell - 1;
					else if (opponentCell != 7)
						opponentFighter = opponentCell;

				} while (opponentCell == 7
				    || opponentFighter == playerFighter
                    || currentMenu == 18 && (!isUnfoughtOpponent(opponentFighter) || !isAllowedOpponent(opponentFighter)));
                animStep++;

                // In menu 19 the last roll is replaced by the MoveTable entry for this move's
                // profile and combo. A result of 7 is stored as cell 8 so it lands on the cell
                // that shows move 7.
                if (currentMenu == 19 && animStep == animSteps)
				{
                    opponentCell = AngleMath.storyLadders[cellFighters[playerFighter]][storyStep];
                    opponentFighter = AngleMath.storyLadders[cellFighters[playerFighter]][storyStep];
                    if (opponentCell == 7)
					{
                        opponentCell = 8;
						return;
					}
				}
			}
			else
			{
                if (wasKeyPressed(131076L, 131136L) || isKeyRepeated(131076L, 131136L))
                {
                    if (opponentCell > 2)
						opponentCell -= 3;

				}
                else if (wasKeyPressed(262400L, 262160L) || isKeyRepeated(262400L, 262160L))
				{
                    if (opponentCell < 6)
						opponentCell += 3;

				}
                else if (wasKeyPressed(32784L, 32772L) || isKeyRepeated(32784L, 32772L))
				{
                    if (opponentCell % 3 != 0)
                        --opponentCell;
                }
                else if (wasKeyPressed(65600L, 65792L) || isKeyRepeated(65600L, 65792L))
				{
                    if (opponentCell % 3 != 2)
                        opponentCell++;
                }
                else if (wasKeyPressed(20512L, 20512L) || wasKeyPressed(4096L, 4096L))
				{
                    animStep = 0;
					playerSlideY = 0;
					opponentSlideY = 0;
					emblemSlideY = 0;
					if (isNarrow)
					{
						playerSlideStepY =
					        ((screenHeight >> 1) - playerPanelY - panelHeight) / animSteps;
						opponentSlideStepY =
						    ((screenHeight >> 1) - opponentPanelY)
						        / animSteps;
					}
					else
					{
						playerSlideStepY =
						    ((screenHeight >> 1) - playerPanelY - panelHeight - (panelHeight >> 1)) / animSteps;
						opponentSlideStepY =
						    ((screenHeight >> 1) - opponentPanelY + (panelHeight >> 1))
                        / animSteps;
					}

					emblemStepY = ((screenHeight >> 1) - emblemY) / animSteps;
					emblemStepExtra = ((screenHeight >> 1) - emblemY) % animSteps / animSteps;
					boardState = 5;
				}
				else if (wasKeyPressed(532480L, 532480L))
				{
                    runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
				}
	            // The opponent's shown move follows the same cell-to-move mapping as the player's:
	            // 8 gives 7, and 7 cycles with animTick.
	            if (opponentCell == 8)
				{
	                   opponentFighter = opponentCell - 1;
	                   return;
	            }
	            if (opponentCell == 7)
				{
	                   opponentFighter = animTick % 8;
	                   return;
	            }
	            opponentFighter = opponentCell;
			}
			return;

		case 5:
			playerLabelX = -screenWidth;
			opponentLabelX = -screenWidth;
			if (animStep < animSteps)
			{
                playerSlideY += playerSlideStepY;
				opponentSlideY += opponentSlideStepY;
				emblemSlideY += emblemStepY;
				if (animStep % 2 == 0)
                    emblemSlideY += emblemStepExtra;
				for (int cell = 0; cell < 9; cell++)
                    cellOffsetX[cell] += cellStepX[cell];
				animStep++;
				return;
			}
			animStep = 0;
			// The hold state that follows lasts 10 ticks, whatever animSteps was before.
			animSteps = 10;
			boardState = 6;
			return;

		case 6:
            playerSlideStepY = 0;
			opponentSlideStepY = 0;
			emblemStepY = 0;
			if (isNarrow)
			{
				// Divide then multiply rounds down to a whole number of steps, so the final
				// offsets match where the stepped slide stopped. Example: 53 with 10 steps gives
				// 50.
				playerSlideY = ((screenHeight >> 1) - playerPanelY - panelHeight) / animSteps * animSteps;
				opponentSlideY = ((screenHeight >> 1) - opponentPanelY) / animSteps * animSteps;
			}
			else
			{
				playerSlideY =
				    ((screenHeight >> 1) - playerPanelY - panelHeight - (panelHeight >> 1)) / animSteps * animSteps;
				opponentSlideY =
				    ((screenHeight >> 1) - opponentPanelY + (panelHeight >> 1)) / animSteps * animSteps;
            }
			emblemSlideY = (screenHeight >> 1) - emblemY;
			if (animStep < animSteps)
			{
				animStep++;
				return;
			}
            resetBoardAnim();
			setNextState(70);
			return;
		case 7:
            resetBoardAnim();
            setNextState(70);
            return;
		default:
			break;
		}

		// Soft keys: leave the board, or close the option menu
		if (wasKeyPressed(4096L, 4096L))
		{
			runCommand(menuCommands[currentMenu][currentMenuTexts.length - 2]);
		}
		else
			if (wasKeyPressed(532480L, 532480L))
			{
				// Inside the option menu the back key returns to cell selection; elsewhere it
				// resets gameplay and runs the back command.
				if (boardState == 2)
				{
                    boardState = 1;
				}
				else
				{
					resetBoardAnim();
					runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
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
	    int thickness,
	    int bottomColor,
	    int topColor)
	{
		// A border of 0 draws nothing. Otherwise thickness is the frame thickness in pixels.
		if (thickness == 0)
        {
            return;
        }
		for (int ly = y; ly < y + height; ly++)
		{
			// Each colour channel is blended separately. The weight passed runs from height on the
			// top row down to 1 on the last row.
			int rowColor =
			    lerpChannel(bottomColor >>> 16 & 0xFF, topColor >>> 16 & 0xFF, y + height - ly, height) << 16 |
			        lerpChannel(
				        bottomColor >>> 8 & 0xFF,
			            topColor >>> 8 & 0xFF,
				        y + height - ly,
			            height) << 8 |
				lerpChannel(bottomColor & 0xFF, topColor & 0xFF, y + height - ly, height);
			graphics.setColor(rowColor);
			// Rows inside the top or bottom border band are filled across the full width. Rows
			// between them get only the left and right strips.
			if (ly < y + thickness || ly > y + height - thickness - 1)
            {
                graphics.fillRect(x, ly, width, 1);
            }
			else
			{
                graphics.fillRect(x, ly, thickness, 1);
                graphics.fillRect(x + width - thickness, ly, thickness, 1);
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
        if(fillPattern != null)
        {
            fillPattern.drawFrame(graphics, 0, 0, 0, 0);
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

    private static void loadShopFighter()
    {
        shopSprite = null;
        shopRank = 0;
        // Loading a page resets the selected rank to 0.
        shopSprite = loadSprite("fs", 16, fighterArchiveOffsets, fighterSpriteEntries[shopFighter], true, true);
        shopSprite.setPalette(0, true);
        // One palette slot per category (shopFighter 0..7), allocated on first use.
        if(customPalettes == null)
            customPalettes = new int[8][];
        if(customPalettes[shopFighter] == null && customPalettes[shopFighter] == null)
        {
            // The palette is read from the sprite only the first time a category is loaded. Later
            // loads keep the edited colours in customPalettes. Entries start at pixel index 1, so a
            // page has frameCount - 1 colours, and the alpha byte is dropped.
            customColorCounts[shopFighter] = shopSprite.layer.colorCount - 1;
            customPalettes[shopFighter] = new int[customColorCounts[shopFighter]];
            for(int i = 0; i < customColorCounts[shopFighter]; i++)
                customPalettes[shopFighter][i] = shopSprite.layer.palettes[7][i + 1] & 0xffffff;

        }
        computeColsPerRow();
        shopPreview = new Overlay(shopSprite);
        shopPreview.setAnimation((short)0);
        layoutShopScreen();
    }

    private static void layoutShopScreen()
    {
        // A square screen counts as vertical.
        if(screenHeight < screenWidth)
            shopPortrait = false;
        else
            shopPortrait = true;
        if(shopPortrait)
            shopPreviewY = boardSprite.frameHeights[3] + boardSprite.frameHeights[1] + (lineHeight << 1) + 106;
        else
            shopPreviewY = (lineHeight << 1) + 106;
        shopPreview.setPosition(screenWidth >> 1, shopPreviewY);
        computeColsPerRow();
    }

    private static void applyCustomPalette(Sprite sprite, int paletteOwner, int colors[])
    {
        customColorCounts[paletteOwner] = sprite.layer.colorCount - 1;
        // Alpha is forced to opaque when colours are written back. Frame 7's cached image is
        // dropped and cleared before being selected again, so setPalette rebuilds it from the new
        // colours.
        for(int i = 0; i < customColorCounts[paletteOwner]; i++)
            sprite.layer.palettes[7][i + 1] = colors[i] | 0xff000000;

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
    private static void updateShopScreen()
    {
        // shopState is the state. 0 picks the category, 1 picks the rank, 2 moves in the swatch
        // grid, and 3 edits RGB. 4 asks to confirm a purchase and 5 reports too little gold. 6
        // reloads after a category change, 7 applies the chosen rank, and 8 applies an edited
        // palette. 9 reloads and saves options, and 10 saves and leaves.
        switch(shopState)
        {
        case 0:
            // Either row-change press moves focus to the rank row. Only the two side presses
            // change the category.
            if(!wasKeyPressed(131076L, 131136L) && !wasKeyPressed(262400L, 262160L))
            {
                if(wasKeyPressed(32784L, 32772L))
                {
                    shopFighter--;
                    shopRank = 0;
                    // Categories wrap within 0..7; state 6 then reloads the page on the next
                    // update.
                    if(shopFighter < 0)
                        shopFighter = 7;
                    shopState = 6;
                    shopRank = 0;
                    break;
                }
                if(wasKeyPressed(65600L, 65792L))
                {
                    shopFighter++;
                    shopRank = 0;
                    if(shopFighter >= 8)
                        shopFighter = 0;
                    shopState = 6;
                    shopRank = 0;
                    break;
                }
                setIconStates(0, 2);
                break;
            }
            shopState = 1;
            if(board[shopFighter][shopRank] == 1)
                setIconStates(5, 2);
            break;

        case 1:
            if(wasKeyPressed(131076L, 131136L))
            {
                setIconStates(0, 2);
                shopState = 0;
                break;
            }
            if(wasKeyPressed(262400L, 262160L))
            {
                // Only the last rank, once owned (cell 2), opens the swatch grid for colour
                // editing.
                if(shopRank == 7 && board[shopFighter][shopRank] == 2)
                {
                    shopState = 2;
                    swatchIndex = 0;
                    setIconStates(5, 2);
                    break;
                }
                shopState = 0;
                setIconStates(0, 2);
                break;
            }
            if(wasKeyPressed(32784L, 32772L))
            {
                // Board cells of 0 are skipped when cycling ranks. Each category row must hold at
                // least one nonzero cell, or this loop never ends.
                do
                {
                    if(--shopRank < 0)
                        shopRank = 7;
                } while(board[shopFighter][shopRank] == 0);
                shopState = 7;
                break;
            }
            if(wasKeyPressed(65600L, 65792L))
            {
                do
                {
                    if(++shopRank >= 8)
                        shopRank = 0;
                } while(board[shopFighter][shopRank] == 0);
                shopState = 7;
                break;
            }
            if(wasKeyPressed(4096L, 4096L))
            {
                if(board[shopFighter][shopRank] == 1)
                {
                    // A locked cell (1) opens the purchase prompt if gold covers its price;
                    // otherwise it opens the shortage message.
                    if(gold >= costumePrice(shopRank))
                    {
                        shopState = 4;
                        popupTextCode = 720;
                        break;
                    }
                    shopState = 5;
                    popupTextCode = 131;
                    setIconStates(0, 2);
                }
                break;
            }
            if(board[shopFighter][shopRank] == 1)
                setIconStates(5, 2);
            break;

        case 2:
            if(wasKeyPressed(131076L, 131136L))
            {
                // From the first grid row, stepping a row back returns to the rank row.
                if(swatchIndex < colsPerRow)
                {
                    shopState = 1;
                    setIconStates(0, 2);
                    break;
                }
                swatchIndex -= colsPerRow;
                break;
            }
            if(wasKeyPressed(262400L, 262160L))
            {
                if(swatchIndex + colsPerRow < customColorCounts[shopFighter])
                    swatchIndex += colsPerRow;
                break;
            }
            if(wasKeyPressed(32784L, 32772L))
            {
                // Moving left from column 0 wraps to the end of the same row, clamped to the last
                // swatch. Example: 14 columns and 20 swatches; from index 14 this gives 13 + 14 =
                // 27, clamped to 19.
                if(--swatchIndex < 0)
                {
                    swatchIndex = colsPerRow <= customColorCounts[shopFighter] ? colsPerRow - 1 : customColorCounts[shopFighter] - 1;
                    break;
                }
                if((swatchIndex + 1) % colsPerRow == 0)
                    swatchIndex = swatchIndex + colsPerRow <= customColorCounts[shopFighter] - 1 ? swatchIndex + colsPerRow : customColorCounts[shopFighter] - 1;
                break;
            }
            if(wasKeyPressed(65600L, 65792L))
            {
                // Moving right off a row's end wraps to that row's start. Passing the last swatch
                // on a short final row lands on its first cell. Example: 20 / 14 * 14 = 14.
                if(++swatchIndex % colsPerRow == 0)
                {
                    swatchIndex = swatchIndex - colsPerRow >= 0 ? swatchIndex - colsPerRow : 0;
                    break;
                }
                if(swatchIndex >= customColorCounts[shopFighter])
                    swatchIndex = (customColorCounts[shopFighter] / colsPerRow) * colsPerRow;
                break;
            }
            if(!wasKeyPressed(20512L, 20512L) && !wasKeyPressed(4096L, 4096L))
                break;
            shopState = 3;
            // The editor starts from the swatch's stored colour, with the red channel (colorChannel 0)
            // selected.
            redValue = customPalettes[shopFighter][swatchIndex] >> 16 & 0xff;
            greenValue = customPalettes[shopFighter][swatchIndex] >> 8 & 0xff;
            blueValue = customPalettes[shopFighter][swatchIndex] & 0xff;
            colorChannel = 0;
            break;

        case 3:
            if(wasKeyPressed(131076L, 131136L))
            {
                if(--colorChannel < 0)
                    colorChannel = 2;
                break;
            }
            if(wasKeyPressed(262400L, 262160L))
            {
                if(++colorChannel >= 3)
                    colorChannel = 0;
                break;
            }
            // This check uses isKeyDown rather than wasKeyPressed, so holding the key keeps stepping
            // the channel by 10 on each update.
            if(isKeyDown(65600L, 65792L))
            {
                switch(colorChannel)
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
                customPalettes[shopFighter][swatchIndex] = (redValue << 16) + (greenValue << 8) + blueValue;
                break;
            }
            if(isKeyDown(32784L, 32772L))
            {
                switch(colorChannel)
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
                customPalettes[shopFighter][swatchIndex] = (redValue << 16) + (greenValue << 8) + blueValue;
                break;
            }
            if(!wasKeyPressed(20512L, 20512L) && !wasKeyPressed(4096L, 4096L))
                break;
            shopState = 8;
            break;

        case 4:
            if(wasKeyPressed(4096L, 4096L))
            {
                int price = costumePrice(shopRank);
                byte cell = board[shopFighter][shopRank];
                // Gold is checked again here. Only a locked cell (not 0, not 2) can be bought, and
                // buying marks it owned (2).
                if(cell != 0 && cell != 2)
                {
                    boolean bought;
                    if(price > gold)
                    {
                        bought = false;
                    } else
                    {
                        gold -= price;
                        bought = true;
                    }
                    if(bought)
                        setCell(shopFighter, shopRank, 2);
                }
                shopState = 1;
                setIconStates(0, 2);
            }
            if(wasKeyPressed(532480L, 532480L))
            {
                shopState = 1;
                // Returning instead of breaking keeps the same press from also reaching the check
                // at the end, which would switch to state 10.
                return;
            }
            break;

        case 5:
            if(wasKeyPressed(532480L, 532480L))
            {
                setIconStates(5, 2);
                shopState = 1;
                return;
            }
            break;

        case 6:
            loadShopFighter();
            shopState = 0;
            setIconStates(0, 2);
            break;

        case 7:
            // Rank 7 shows the custom palette; every other rank just selects its sprite frame.
            if(shopRank == 7)
                computeColsPerRow();
            if(shopRank != 7)
                shopSprite.setPalette(shopRank, true);
            else
                applyCustomPalette(shopSprite, shopFighter, customPalettes[shopFighter]);
            shopState = 1;
            if(board[shopFighter][shopRank] == 1)
            {
                setIconStates(5, 2);
                break;
            }
            setIconStates(0, 2);
            break;

        case 8:
            shopState = 2;
            applyCustomPalette(shopSprite, shopFighter, customPalettes[shopFighter]);
            break;

        case 9:
            loadShopFighter();
            if(hasSfx)
            {
                hasSfx = false;
                saveOptionsRecord();
            }
            shopState = 0;
            break;

        case 10:
            // Returning here is required: shopPreview is now null, and the update below would
            // dereference it.
            saveColorsRecord();
            saveUnlocksRecord();
            shopSprite = null;
            shopPreview = null;
            System.gc();
            runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
            return;

        default:
            break;
        }

        // The overlay only animates while the selected rank is not locked.
        if(board[shopFighter][shopRank] != 1)
            shopPreview.update();
        if(wasKeyPressed(532480L, 532480L))
            shopState = 10;
    }

    private static void drawShopScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(shopPortrait)
            paintBackground(g, boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);
        else
            paintBackground(g, 0);
        if(shopPortrait)
        {
            boardSprite.drawFrame(g, 3, 0, 0, 0);
            boardSprite.drawFrame(g, 1, 0, boardSprite.frameHeights[3], 0);
        }
        // While reloading (9) or leaving (10), only the background is drawn.
        if(shopState == 9)
            return;
        if(shopState == 10)
            return;
        selectFontPalette(1);
        int top = (boardSprite.getFrameHeight(3) << 1) / 3;
        drawString(g, (new StringBuffer()).append(gold).append("G").toString(), screenWidth - 2, top, 10);
        int categoryY;
        if(shopPortrait)
            categoryY = boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + lineHeight;
        else
            categoryY = lineHeight;
        int rankY = categoryY + lineHeight;
        restoreFont(0);
        shopPreview.draw(g);
        // The row that has focus is drawn with frame 1: category in states 0 and 6, rank in states
        // 1 and 7.
        selectFontPalette(shopState != 0 && shopState != 6 ? 0 : 1);
        drawString(g, (new StringBuffer()).append("< ").append(getPageText(AngleMath.fighterNameIds[shopFighter])).append(" >").toString(), screenWidth >> 1, categoryY, 33);
        selectFontPalette(shopState != 1 && shopState != 7 ? 0 : 1);
        drawString(g, (new StringBuffer()).append("< ").append(getPageText(rankTextIds[shopRank])).append(" >").toString(), screenWidth >> 1, rankY, 33);
        selectFontPalette(0);
        // The price label for a locked rank shows for 3 of every 5 ticks.
        if(board[shopFighter][shopRank] == 1 && animTick % 5 < 3)
        {
            selectFontPalette(1);
            if(shopPortrait)
                drawRunAt(g, encodeText((new StringBuffer()).append(decodeText(getPageData(677))).append(" ").append(costumePrice(shopRank)).append("G").toString()), screenWidth >> 2, boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (menuBackground.getFrameHeight(0) - lineHeight >> 1), screenWidth >> 1, lineHeight << 1, 3);
            else
                drawRunAt(g, encodeText((new StringBuffer()).append(decodeText(getPageData(677))).append(" ").append(costumePrice(shopRank)).append("G").toString()), screenWidth >> 2, menuBackground.getFrameHeight(0) - lineHeight >> 1, screenWidth >> 1, lineHeight << 1, 3);
            selectFontPalette(0);
        }
        if(shopRank == 7 && shopState != 4 && shopState != 5)
        {
            drawColorGrid(g);
            if(shopState == 3)
            {
                int left = (screenWidth - colsPerRow * 15 + 2) / 2;
                int sliderShift = 0;
                int sliderLeft = left + measureText(">") + 3;
                // Channel values map onto a track a quarter of the screen wide. Example: width 240
                // gives a 60 px track, and a value of 128 puts the marker at 30 px.
                int redX = sliderLeft + redValue * (screenWidth >> 2) / 255;
                int greenX = sliderLeft + greenValue * (screenWidth >> 2) / 255;
                int blueX = sliderLeft + blueValue * (screenWidth >> 2) / 255;
                if(!shopPortrait)
                    sliderShift = boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) >> 1;
                g.setColor(0xff0000);
                g.fillRect(sliderLeft, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(redX - 1, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - 1 - sliderShift, 2, 18);
                g.setColor(0x00ff00);
                g.fillRect(sliderLeft, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(greenX - 1, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - 1 - sliderShift, 2, 18);
                g.setColor(0x0000ff);
                g.fillRect(sliderLeft, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(blueX - 1, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - 1 - sliderShift, 2, 18);
                selectFontPalette(1);
                // The bars are 16 px tall and 32 px apart, so colorChannel << 5 moves the arrows to
                // the selected channel's bar.
                drawString(g, "<", sliderLeft - 3, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift + 8 + (colorChannel << 5), 10);
                drawString(g, ">", sliderLeft + 3 + (screenWidth >> 2), (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift + 8 + (colorChannel << 5), 6);
                g.setColor(0);
                // The preview square mirrors the slider's left margin on the right-hand side.
                g.drawRect(screenWidth - sliderLeft - 32, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - sliderShift, 32, 32);
                g.setColor(customPalettes[shopFighter][swatchIndex]);
                g.fillRect(screenWidth - sliderLeft - 32, (boardSprite.getFrameHeight(3) + boardSprite.getFrameHeight(1) + (lineHeight << 1) + (screenHeight - softkeySprite.getFrameHeight(0) - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - sliderShift, 32, 32);
            }
        }
        if(shopState == 4 || shopState == 5)
        {
            selectFontPalette(0);
            lineSpacing = 2;
            // The box is one line taller than the wrapped text and 90% of the screen wide.
            // Example: width 240 gives 216 px, starting at x = 12.
            int boxHeight = (countPageLines(popupTextCode, screenWidth * 9 / 10) + 1) * (lineHeight + getLineSpacing());
            drawClipBackground(g, screenWidth - screenWidth * 9 / 10 >> 1, screenHeight - softkeySprite.getFrameHeight(0) - lineHeight - boxHeight, screenWidth * 9 / 10, boxHeight);
            g.setColor(16628992);
            drawGradientBox(g, screenWidth - screenWidth * 9 / 10 >> 1, screenHeight - softkeySprite.getFrameHeight(0) - lineHeight - boxHeight, screenWidth * 9 / 10, boxHeight, 3, 16628992, 16628992);
            drawTextBox(g, popupTextCode, (screenWidth - screenWidth * 9 / 10 >> 1) + 3, screenHeight - softkeySprite.getFrameHeight(0) - lineHeight - boxHeight + getLineSpacing(), screenWidth * 9 / 10 - 6, boxHeight, 0, 3);
        }
    }

    // Draws the palette swatches of the current page, padding the last row with empty cells.
    private static void drawColorGrid(Graphics graphics)
    {
        // startX is a horizontal margin that centres colsPerRow cells. Example: width 240 and 14
        // columns give (240 - 210 + 2) / 2 = 16.
        int startX = (screenWidth - colsPerRow * 15 + 2) / 2;
        // The grid's height is the rounded-up row count times 15, so the grid ends just above the
        // title sprite. Example: 20 swatches in 14 columns gives 2 rows.
        int startY = screenHeight - softkeySprite.frameHeights[0] - (customColorCounts[shopFighter] / colsPerRow + (customColorCounts[shopFighter] % colsPerRow == 0 ? 0 : 1)) * 15 - 2;
        int x = startX;
        int y = startY;
        for(int t = 0; t < customColorCounts[shopFighter]; t++)
        {
            graphics.setColor(customPalettes[shopFighter][t]);
            graphics.fillRect(x, y, 13, 13);
            graphics.setColor(0xffffff);
            graphics.drawRect(x, y, 13, 13);
            // The selected swatch blinks in editing states. On 2 of every 5 ticks it is filled
            // black, with 14 px covering the border; otherwise it gets a double outline.
            if(shopState != 4 && shopState != 5 && shopState >= 2 && t == swatchIndex)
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
            if(x >= screenWidth - startX)
            {
                x = startX;
                y += 15;
            }
        }

        // Pads the short last row with blank cells. Example: 20 swatches in 14 columns adds 8.
        if(customColorCounts[shopFighter] % colsPerRow != 0)
        {
            for(int t = customColorCounts[shopFighter]; t < customColorCounts[shopFighter] + colsPerRow - customColorCounts[shopFighter] % colsPerRow; t++)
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
        textQueue[0] = textId;
        int[] sources = textQueue;
        restoreFont(0);
        scrollLine = 0;
        textLineCount = 0;
        for (int index = 0; index < sources.length; index++) {
            int lines;
            // An empty text still takes one line, so every queued id appears in the table.
            if ((lines = countPageLines(sources[index], width)) == 0) {
                lines = 1;
            }
            // The table is allocated once with 512 rows, so all queued texts together must stay
            // within 512 lines.
            if (textLines == null) {
                textLines = new int[512][2];
            }
            for (int line = 0; line < lines; line++) {
                textLines[textLineCount + line][0] = sources[index];
                textLines[textLineCount + line][1] = line;
            }
            textLineCount += lines;
        }
        // visibleLines is recomputed here from rowHeight, replacing whatever the caller set.
        visibleLines = textAreaHeight / (lineHeight + lineSpacing);
    }

    private static void layoutTextScreen() {
        textAreaWidth = screenWidth - 32;
        // A fixed 56 pixels (10 + 40 + 6) is taken on top of the named blocks. For example, a
        // 320-pixel screen whose blocks sum to 130 leaves 134 pixels, which fits 8 lines of 14 +
        // 2.
        visibleLines = (textAreaHeight = screenHeight - headerHeight - contentGap - logoHeight - sectionGap
                - bottomMargin - 10 - 40 - 6) / (fontLineHeight + lineSpacing);
        layoutText(currentMenuTexts[1], textAreaWidth);
        if (visibleLines < 3) {
            // Too few lines fit: give the extra block's space to the text.
            visibleLines = (textAreaHeight += logoHeight) / (fontLineHeight + lineSpacing);
            listTop = headerHeight + contentGap + 5 + sectionGap + 3;
            compactLayout = true;
            // The text is laid out again so that visibleLines, which layoutText recomputes,
            // reflects the enlarged area.
            layoutText(currentMenuTexts[1], textAreaWidth);
            return;
        }
        listTop = headerHeight + contentGap + logoHeight + 5 + sectionGap + 3;
        compactLayout = false;
    }

    private static void layoutPopup(int entry) {
        // The popup is inset on each side by one eighth of the width less 6; a 240-pixel width
        // gives 240 - 2 * 24 = 192. The text wraps 8 pixels narrower than the popup, and the popup
        // height adds 6 pixels to the lines.
        popupWidth = screenWidth - ((screenWidth >> 3) - 6 << 1);
        layoutText(menuTextIds[entry][1], popupWidth - 6 - 2);
        popupHeight = textLineCount * (fontLineHeight + lineSpacing) + 6;
    }

    private static void loadScores() {
        contentPadding = 5;
        marginX = 20;
        rowCursor = 0;
        if (!hasSavedScores) {
            scoreCategory = 0;
            hasSavedScores = false;
        }
        scoreValues = new int[4][];
        scoreNames = new String[4][];
        nameLetterIndex = new byte[4];
        defaultNames[0] = decodeText(getPageData(118));
        defaultNames[1] = decodeText(getPageData(119));
        defaultNames[2] = decodeText(getPageData(120));
        defaultNames[3] = decodeText(getPageData(121));
        defaultNames[4] = decodeText(getPageData(122));
        defaultNames[5] = decodeText(getPageData(123));
        defaultNames[6] = decodeText(getPageData(124));
        defaultNames[7] = decodeText(getPageData(125));
        defaultNames[8] = decodeText(getPageData(126));
        defaultNames[9] = decodeText(getPageData(127));
        defaultNames[10] = decodeText(getPageData(128));
        for (int index = 0; index < nameLetterIndex.length; index++) {
            // -1 marks an empty name slot, and all four slots start empty.
            nameLetterIndex[index] = -1;
        }
        ByteArrayInputStream stream;
        // Record 4 holds 38 entries in order: 10 easy scores, 10 normal scores, 10 times and 8
        // fighter totals. Each entry is split into a score, a name and the remaining text. A
        // malformed score makes Integer.parseInt throw NumberFormatException, and a missing or
        // empty record falls back to resetScoreTables.
        if ((stream = loadRecord(4)) != null && stream.available() != 0) {
            int available = stream.available();
            byte[] data = new byte[available];
            for (int index = 0; index < available; index++) {
                data[index] = (byte) stream.read();
            }
            // The bytes become a String in the platform's default encoding.
            String record = new String(data, 0, available);
            scoreValues[0] = new int[10];
            scoreNames[0] = new String[10];
            scoreValues[1] = new int[10];
            scoreNames[1] = new String[10];
            scoreValues[2] = new int[10];
            scoreNames[2] = new String[10];
            scoreValues[3] = new int[8];
            scoreNames[3] = new String[8];
            for (int index = 0; index < scoreValues[0].length; index++) {
                String[] fields = splitThreeFields(record);
                scoreValues[0][index] = Integer.parseInt(fields[0]);
                scoreNames[0][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < scoreValues[1].length; index++) {
                String[] fields = splitThreeFields(record);
                scoreValues[1][index] = Integer.parseInt(fields[0]);
                scoreNames[1][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < scoreValues[2].length; index++) {
                String[] fields = splitThreeFields(record);
                scoreValues[2][index] = Integer.parseInt(fields[0]);
                scoreNames[2][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < scoreValues[3].length; index++) {
                String[] fields = splitThreeFields(record);
                scoreValues[3][index] = Integer.parseInt(fields[0]);
                scoreNames[3][index] = fields[1];
                record = fields[2];
            }
        } else {
            resetScoreTables();
        }
        contentPadding = 5;
        marginX = 20;
        rowCursor = 0;
        scoreCategory = 0;
        layoutScoreList();
        layoutScoreList();
    }

    private static void setEntryState(int newState) {
        entryState = newState;
        switch (newState) {
            case 0:
                cursorPos = 0;
                setIconStates(0, 2);
                switch (playMode) {
                    case 1:
                        {
                            // Entering state 0 credits a tenth of the result as coins and saves at
                            // once, so it must be entered only once per result. For example, 1234
                            // points give 123 coins. Other modes and other states credit nothing.
                            addGold(arcadeScore / 10);
                            saveUnlocksRecord();
                            return;
                        }
                    case 2:
                        {
                            addGold(storyScore / 10);
                            saveUnlocksRecord();
                            return;
                        }
                    case 4:
                        {
                            addGold(stageScore / 10);
                            saveUnlocksRecord();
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
        switch (scoreCategory) {
            case 0:
                rowCount = scoreValues[0].length;
                break;
            case 1:
                rowCount = scoreValues[1].length;
                break;
            case 2:
                rowCount = scoreValues[2].length;
                break;
            case 3:
                rowCount = scoreValues[3].length;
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
        fontSheet.setPalette(1);
        // The title sits two thirds of the way down the header; a 30-pixel header gives 20.
        drawPageLine(graphics, scoreTitleIds[scoreCategory], screenWidth - 2, headerHeight / 3 << 1, 10);
        fontSheet.setPalette(0);
        graphics.setColor(3355443);
        graphics.fillRect(listLeft, listTopY, listWidth, listHeight);
        drawGradientBox(graphics, listLeft, listTopY, listWidth, listHeight, 3, 2236962, 16777215);
        arrowImages.drawFrame(graphics, 2, 1, screenHeight >> 1, 0);
        arrowImages.drawFrame(graphics, 3, screenWidth - 1, screenHeight >> 1, 0);
        switch (scoreCategory) {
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
        fontSheet.setPalette(0);
        // When there are more rows than entries, the count is clamped and no scroll arrows are
        // drawn.
        if (rows > scoreValues[table].length) {
            rows = scoreValues[table].length;
        } else {
            // Scroll arrows below and above the list when more rows exist.
            if (first != scoreValues[table].length - rows) {
                arrowImages.drawFrame(graphics, 1, screenWidth >> 1,
                        listTopY + listHeight + arrowImages.frameHeights[1] + 1, 0);
            }
            if (first != 0) {
                arrowImages.drawFrame(graphics, 0, screenWidth >> 1, listTopY - arrowImages.frameHeights[1] - 1, 0);
            }
        }
        for (int row = 0; row < rows && scoreValues[table] != null; row++) {
            // The row layout follows the global category, so the table passed in must match it.
            // Category 3 names are fighter indices that are turned into fighter names, and
            // category 2 scores are shown as times.
            if (scoreCategory == 3) {
                drawString(graphics,
                        new StringBuffer().append("").append(row + 1 + first).append(". ")
                        .append(decodeText(getPageData(AngleMath.fighterNameIds[Integer.parseInt(scoreNames[table][row + first])])))
                        .toString(), labelX, listTopY + contentPadding + row * lineHeight, 20);
            } else {
                drawString(graphics,
                        new StringBuffer().append("").append(row + 1 + first).append(". ")
                        .append(scoreNames[table][row + first]).toString(),
                        labelX, listTopY + contentPadding + row * lineHeight, 20);
            }
            if (scoreCategory == 2) {
                drawString(graphics, formatTime(scoreValues[table][row + first]), scoreX,
                        listTopY + contentPadding + row * lineHeight, 24);
            } else {
                drawString(graphics, String.valueOf(scoreValues[table][row + first]), scoreX,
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
        blinkTime += frameDelta;
        switch (entryState) {
            case 0:
                if (wasKeyPressed(32784L, 32772L)) {
                    if (--cursorPos < 0) {
                        cursorPos = 0;
                    }
                } else if (wasKeyPressed(65600L, 65792L)) {
                    // The cursor cannot move past an empty slot, so a name is typed from left to
                    // right.
                    if (nameLetterIndex[cursorPos] == -1) {
                        break;
                    }
                    if (++cursorPos > nameLetterIndex.length - 1) {
                        cursorPos = nameLetterIndex.length - 1;
                    }
                } else if (!wasKeyPressed(131076L, 131136L) && !isKeyRepeated(131076L, 131136L)) {
                    if (!wasKeyPressed(262400L, 262160L) && !isKeyRepeated(262400L, 262160L)) {
                        if (wasKeyPressed(16416L, 16416L) || wasKeyPressed(4096L, 4096L)) {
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
                                switch (playMode) {
                                    case 1:
                                        insertScore(arcadeScore, playMode, enteredName);
                                        break;
                                    case 2:
                                        insertScore(storyScore, playMode, enteredName);
                                        break;
                                    // Challenge mode ranks the elapsed time, not stageScore;
                                    // stageScore only feeds the coin award.
                                    case 4:
                                        insertScore(stagePlayTime, playMode, enteredName);
                                        break;
                                    default:
                                        break;
                                }
                                setEntryState(1);
                                resetNameEntry();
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
                entryTime += frameDelta;
                break;
            default:
                break;
        }
        // The exit keys work in any entry state and leave without storing a score. With modeState
        // set to -1, a later setEntryState(0) credits nothing.
        if (wasKeyPressed(532480L, 532480L)) {
            nextFightPending = false;
            playMode = -1;
            setNextState(80);
            resetNameEntry();
            clearKeys();
        }
    }

    private static void paintNameEntry(Graphics graphics) {
        // The box height is half the screen less one line, but at least five lines. A 320-pixel
        // screen with 16-pixel lines gives 144.
        int boxHeight = (screenHeight >> 1) - fontLineHeight >= fontLineHeight * 5 ? (screenHeight >> 1) - fontLineHeight : fontLineHeight * 5;
        // The box width is four fifths of the screen width, so 240 gives 192.
        int boxWidth = (screenWidth << 2) / 5;
        int third = boxHeight / 3;
        switch (entryState) {
            case 0:
                {
                    String modeName = "";
                    int score = 0;
                    int earnedCoins = 0;
                    switch (playMode) {
                        case 1:
                            modeName = decodeText(getPageData(50));
                            score = arcadeScore;
                            earnedCoins = arcadeScore / 10;
                            break;
                        case 2:
                            modeName = decodeText(getPageData(51));
                            score = storyScore;
                            earnedCoins = storyScore / 10;
                            break;
                        case 4:
                            modeName = decodeText(getPageData(708));
                            score = stageScore;
                            earnedCoins = stageScore / 10;
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    restoreFont(1);
                    fontSheet.setPalette(0);
                    int boxTop = 16;
                    int showMode = 1;
                    int textY = 16;
                    // Shrink the margins on short screens, then drop the mode line.
                    if (boxHeight + 16 + softkeySprite.frameHeights[0] + 2 * fontLineHeight + 32 > screenHeight) {
                        boxTop = 1;
                        if (boxHeight + 1 + softkeySprite.frameHeights[0] + 2 * fontLineHeight + 32 > screenHeight) {
                            showMode = 0;
                            boxHeight = 4 * fontLineHeight;
                        }
                    } else {
                        textY += 4;
                    }
                    graphics.setColor(3750201);
                    graphics.fillRect((screenWidth - boxWidth) / 2, boxTop, boxWidth, boxHeight);
                    drawString(graphics, decodeText(getPageData(659)), screenWidth >> 1, textY, 17);
                    if (showMode != 0) {
                        textY += fontLineHeight;
                        drawString(graphics, modeName, screenWidth >> 1, textY, 17);
                    }
                    int timeY = textY + fontLineHeight;
                    if (playMode == 4) {
                        drawString(graphics, formatTime(stagePlayTime), screenWidth >> 1, timeY, 17);
                    }
                    int resultY = timeY + fontLineHeight;
                    drawString(graphics, decodeText(getPageData(660)), 52, resultY + (boxHeight - resultY + boxTop >> 1), 6);
                    drawString(graphics, new StringBuffer().append(score).append(" ").append(getPageText(94)).toString(),
                            boxWidth + 20, resultY + (boxHeight - resultY + boxTop >> 1) - third / 4, 10);
                    frameImage.drawFrame(graphics, 1, boxWidth + 20 - frameImage.frameWidths[1],
                            resultY + (boxHeight - resultY + boxTop >> 1) + third / 4 - (frameImage.frameHeights[1] >> 1), 0);
                    drawString(graphics, new StringBuffer().append(earnedCoins).append(" ").toString(),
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
                        if (slot != cursorPos || slot == cursorPos && blinkTime / 200 % 2 == 0) {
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
        byte fighter = cellFighters[playerFighter];
        int position = 0;
        switch (mode) {
            case 1:
                // Ranks run highest first. The loop stops at the first score not above the new
                // one, so a tie goes above the older equal entry. A score past the last row is not
                // listed, but the best score still updates.
                for (; position < scoreValues[0].length && scoreValues[0][position] > score; position++) {}
                if (position < scoreValues[0].length) {
                    // Shifting from the bottom drops the last entry.
                    for (int index = scoreValues[0].length - 1; index > position; index--) {
                        scoreValues[0][index] = scoreValues[0][index - 1];
                        scoreNames[0][index] = scoreNames[0][index - 1];
                    }
                    scoreValues[0][position] = score;
                    scoreNames[0][position] = name;
                }
                if (score > bestArcadeScore) {
                    bestArcadeScore = score;
                }
                break;
            case 2:
                for (; position < scoreValues[1].length && scoreValues[1][position] > score; position++) {}
                if (position < scoreValues[1].length) {
                    for (int index = scoreValues[1].length - 1; index > position; index--) {
                        scoreValues[1][index] = scoreValues[1][index - 1];
                        scoreNames[1][index] = scoreNames[1][index - 1];
                    }
                    scoreValues[1][position] = score;
                    scoreNames[1][position] = name;
                }
                if (score > bestStoryScore) {
                    bestStoryScore = score;
                }
                break;
            case 4:
                // Times: the lowest ranks first.
                for (; position < scoreValues[2].length && scoreValues[2][position] < score; position++) {}
                if (position < scoreValues[2].length) {
                    for (int index = scoreValues[2].length - 1; index > position; index--) {
                        scoreValues[2][index] = scoreValues[2][index - 1];
                        scoreNames[2][index] = scoreNames[2][index - 1];
                    }
                    scoreValues[2][position] = score;
                    scoreNames[2][position] = name;
                }
                // keysReleased only ever goes down, so it must start above any real time.
                if (score < bestStageTime) {
                    bestStageTime = score;
                }
                break;
            default:
                break;
        }
        int entry;
        // Table 3 names hold fighter indices as decimal text, so each one must parse as an
        // integer. A fighter with no entry leaves every total unchanged.
        for (entry = 0; entry < scoreNames[3].length && Integer.parseInt(scoreNames[3][entry]) != fighter; entry++) {}
        if (entry != scoreNames[3].length) {
            switch (mode) {
                case 1:
                case 2:
                    // Easy and normal results add to the fighter's running total, while a
                    // challenge result adds nothing.
                    scoreValues[3][entry] += score;
                    break;
                case 4:
                    {
                        int[] totals = scoreValues[3];
                        totals[entry] = totals[entry];
                        break;
                    }
                default:
                    break;
            }
            // Move the fighter's total up while it beats the entry above.
            for (; entry > 0 && scoreValues[3][entry - 1] < scoreValues[3][entry]; entry--) {
                // A fighter only passes one with a strictly lower total, so ties keep their order.
                int total = scoreValues[3][entry - 1];
                String fighterId = scoreNames[3][entry - 1];
                scoreValues[3][entry - 1] = scoreValues[3][entry];
                scoreNames[3][entry - 1] = scoreNames[3][entry];
                scoreValues[3][entry] = total;
                scoreNames[3][entry] = fighterId;
            }
        }
        // The tables are saved after every insert, including one that did not place.
        saveScoresRecord();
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
    private static void handleMenuKeys()
    {
        if(revealDone)
        {
            if(wasKeyPressed(131076, 131136) || isKeyRepeated(131076, 131136))
            {
                // skip entries flagged as hidden (0x1000)
                do
                    if(--cursorIndex <= 0)
                        cursorIndex = currentMenuTexts.length - 3;
                while((currentMenuTexts[cursorIndex] & 0x1000) != 0);
                updateTextWidth();
                return;
            }
            if(wasKeyPressed(262400, 262160) || isKeyRepeated(262400, 262160))
            {
                do
                    if(++cursorIndex > currentMenuTexts.length - 3)
                        cursorIndex = 1;
                while((currentMenuTexts[cursorIndex] & 0x1000) != 0);
                updateTextWidth();
                return;
            }
            // Left and right only change values on menus 1, 3, 9, 16 and 36, left passing false
            // and right true; on every other menu they are swallowed.
            if(wasKeyPressed(32784, 32772))
            {
                switch(currentMenu)
                {
                case 1: // '\001'
                case 3: // '\003'
                case 9: // '\t'
                case 16: // '\020'
                case 36: // '$'
                    if(menuCommands[currentMenu][cursorIndex] == 60)
                        cycleHealthBonus(false);
                    if(menuCommands[currentMenu][cursorIndex] == 61)
                        cycleRoundTime(false);
                    if(menuCommands[currentMenu][cursorIndex] == 62)
                        cycleRoundsToWin(false);
                    if(menuCommands[currentMenu][cursorIndex] == 5)
                        cycleSoundMode(false);
                    if(menuCommands[currentMenu][cursorIndex] == 6)
                    {
                        toggleVibration();
                        return;
                    }
                    break;

                default:
                    return;
                }
            } else
            if(wasKeyPressed(65600, 65792))
            {
                switch(currentMenu)
                {
                case 1: // '\001'
                case 3: // '\003'
                case 9: // '\t'
                case 16: // '\020'
                case 36: // '$'
                    if(menuCommands[currentMenu][cursorIndex] == 60)
                        cycleHealthBonus(true);
                    if(menuCommands[currentMenu][cursorIndex] == 61)
                        cycleRoundTime(true);
                    if(menuCommands[currentMenu][cursorIndex] == 62)
                        cycleRoundsToWin(true);
                    if(menuCommands[currentMenu][cursorIndex] == 5)
                        cycleSoundMode(true);
                    if(menuCommands[currentMenu][cursorIndex] == 6)
                    {
                        toggleVibration();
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
                if(wasKeyPressed(4096, 4096))
                {
                    runCommand(menuCommands[currentMenu][currentMenuTexts.length - 2]);
                    return;
                }
                if(wasKeyPressed(532480, 532480))
                {
                    runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
                    return;
                }
                if(wasKeyPressed(20512, 20512))
                    runCommand(menuCommands[currentMenu][cursorIndex]);
            }
        }
    }

    private static void layoutMenu(int menuId)
    {
        int itemHeight = lineHeight;
        sectionGap = 10;
        arrowSize = arrowImages.frameHeights[1];
        // chromeHeight is the height of all fixed chrome; if that plus two rows won't fit, the layout goes
        // compact and drops logoHeight from the top offset.
        int chromeHeight = headerHeight + contentGap + logoHeight + bottomMargin + (sectionGap << 1) + (arrowSize << 1);
        // Menu 1 starts one row above mid-screen and keeps whatever compactLayout was set before.
        if(menuId == 1)
            contentTop = (screenHeight >> 1) - itemHeight;
        else
        if(screenHeight < chromeHeight + (itemHeight << 1))
        {
            compactLayout = true;
            contentTop = headerHeight + contentGap + (sectionGap << 1);
        } else
        {
            compactLayout = false;
            contentTop = headerHeight + contentGap + logoHeight + (sectionGap << 1);
        }
        headerBottom = headerHeight + contentGap;
        contentBottom = screenHeight - bottomMargin;
        visibleItemCount = 0;
        firstSelectable = -1;
        // Slot 0 is the header and the last two are command slots, so only 1..length-3 are items;
        // firstSelectable stays -1 when every item is hidden.
        for(int itemSlot = 1; itemSlot <= menuTextIds[menuId].length - 3; itemSlot++)
            if((menuTextIds[menuId][itemSlot] & 0x1000) == 0)
            {
                if(firstSelectable == -1)
                    firstSelectable = itemSlot;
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
        int frameOffset = logoHeight;
        if(compactLayout)
            frameOffset = 0;
        // Centres the title and background sprites in the height left under the header; compact
        // layout drops logoHeight from that sum.
        paintBackground(g, (screenHeight + headerHeight + contentGap + frameOffset - softkeySprite.frameHeights[0] - menuBackground.frameHeights[0]) >> 1);
        if(currentMenu == 0 && chosenPack == -1)
            boardSprite.drawFrame(g, 1, 0, headerHeight, 0);
        if(currentMenu != 1 && (currentMenu != 0 || chosenPack != -1))
        {
            backdrop.drawFrame(g, 0, screenWidth, screenHeight, 0);
            boardSprite.drawFrame(g, 3, 0, 0, 0);
            boardSprite.drawFrame(g, 1, 0, headerHeight, 0);
            if(!compactLayout)
                menuLogo.drawFrame(g, 0, screenWidth >> 1, headerBottom + sectionGap, 0);
        }
        restoreFont(0);
        int headerId;
        // Header 26 means no title glyph; menu 0 instead titles the page with the selected entry's
        // label from packNames.
        if((headerId = currentMenuTexts[0]) != 26)
        {
            fontSheet.setPalette(1);
            int headerY = (boardSprite.frameHeights[3] << 1) / 3;
            if(currentMenu == 0)
                drawGlyphLine(graphics, packNames[cursorIndex - 1], screenWidth - 2, headerY, 10);
            else
                drawPageLine(graphics, headerId, screenWidth - 2, headerY, 10);
        }
        fontSheet.setPalette(0);
        // Three or fewer slots means only the header and the two command slots, so there are no
        // rows.
        if(menuTextIds[currentMenu].length <= 3)
            return;
        menuTextX = boardSprite.frameWidths[6] << 1;
        int rowTop = contentTop;
        computeVisibleRange();
        byte rowsDrawn = 0;
        for(int menuSlot = firstVisible; menuSlot < currentMenuTexts.length - 2 && rowsDrawn < pageSize; menuSlot++)
        {
            if(!revealDone && menuSlot > revealIndex || (currentMenuTexts[menuSlot] & 0x1000) != 0)
                continue;
            // During the reveal nothing after revealIndex is drawn, so the shifted entry is always
            // the last row and the changed menuTextX is not reused.
            if(!revealDone && menuSlot == revealIndex)
                menuTextX -= revealOffset;
            rowsDrawn++;
            int rowX = menuTextX;
            fontSheet.setPalette(0);
            if(revealDone && menuSlot == cursorIndex)
            {
                int drawY = rowTop;
                graphics.setColor(0);
                graphics.fillRect(0, drawY, screenWidth, lineHeight);
                short markerX = boardSprite.frameWidths[6];
                boardSprite.drawFrame(graphics, 6, markerX, drawY + (lineHeight >> 1), 0);
                fontSheet.setPalette(1);
            }
            switch(currentMenuTexts[menuSlot])
            {
            // Deliberate fall-through: 22 is drawn like any plain label, only in style 2.
            case 22: // '\026'
                fontSheet.setPalette(2);
            default:
                drawPageLine(graphics, currentMenuTexts[menuSlot], rowX, rowTop, menuTextAnchor);
                break;

            // 26 is a slot filled from languageNames via languagePackIds; outside menu 0 it draws nothing.
            case 26: // '\032'
                if(currentMenu == 0)
                    drawGlyphLine(graphics, languageNames[languagePackIds[menuSlot - 1]], rowX, rowTop, menuTextAnchor);
                break;

            // Under header 58 this label stands alone; elsewhere it shows label: value like the
            // cases below.
            case 73: // 'I'
                if(currentMenuTexts[0] == 58)
                {
                    drawPageLine(graphics, currentMenuTexts[menuSlot], rowX, rowTop, menuTextAnchor);
                    break;
                }
                drawString(graphics, getPageText(currentMenuTexts[menuSlot]) + ": " + getPageText(skinLabel), rowX, rowTop, menuTextAnchor);
                break;

            case 77: // 'M'
                drawString(graphics, getPageText(currentMenuTexts[menuSlot]) + ": " + getPageText(healthBonusLabel), rowX, rowTop, menuTextAnchor);
                break;

            case 78: // 'N'
                drawString(graphics, getPageText(currentMenuTexts[menuSlot]) + ": " + getPageText(roundTimeLabel), rowX, rowTop, menuTextAnchor);
                break;

            case 79: // 'O'
                drawString(graphics, getPageText(currentMenuTexts[menuSlot]) + ": " + getPageText(roundsLabel), rowX, rowTop, menuTextAnchor);
                break;

            case 59: // ';'
                drawString(graphics, getPageText(currentMenuTexts[menuSlot]) + ": " + getPageText(soundModeLabel), rowX, rowTop, menuTextAnchor);
                break;

            case 60: // '<'
                drawString(graphics, getPageText(currentMenuTexts[menuSlot]) + ": " + getPageText(vibrationEnabled ? 679 : 680), rowX, rowTop, menuTextAnchor);
                break;
            }
            // Entries 708 and 709 get a right-edge marker: frame 4 while testAwarded(0 or 1) is
            // false, otherwise frame 5 when hasBgm or hasSfx is set; header 667 suppresses both.
            if(currentMenuTexts[menuSlot] == 708 && !testAwarded(0) || currentMenuTexts[menuSlot] == 709 && !testAwarded(1))
            {
                if(currentMenuTexts[0] != 667)
                    boardSprite.drawFrame(graphics, 4, screenWidth - rowX, rowTop + (lineHeight * 7) / 8, 0);
            } else
            if((currentMenuTexts[menuSlot] == 708 && hasBgm || currentMenuTexts[menuSlot] == 709 && hasSfx) && currentMenuTexts[0] != 667)
                boardSprite.drawFrame(graphics, 5, screenWidth - rowX, rowTop + (lineHeight * 7) / 8, 0);
            rowTop += lineHeight;
        }

        // Each frame the entry at revealIndex moves revealOffset back by a third of the screen width; at
        // 240 pixels wide it is drawn at offsets 240, 160 and 80, then the next visible entry
        // starts at 240. The reveal ends past the last item or once a full page was drawn this
        // frame.
        if(!revealDone)
        {
            // entries slide in one by one until the page is filled
            if(revealOffset - screenWidth / 3 <= 0)
            {
                do
                {
                    revealIndex++;
                    revealOffset = screenWidth;
                } while((currentMenuTexts[revealIndex] & 0x1000) != 0 && revealIndex < currentMenuTexts.length - 2);
                if(revealIndex >= currentMenuTexts.length - 2 || rowsDrawn >= pageSize)
                    revealDone = true;
            } else
            {
                revealOffset -= screenWidth / 3;
            }
        } else
        {
            if(firstVisible > 1)
                if(compactLayout)
                    arrowImages.drawFrame(graphics, 0, screenWidth >> 1, headerBottom + 2, 0);
                else
                    arrowImages.drawFrame(graphics, 0, screenWidth >> 1, headerBottom + sectionGap + logoHeight + 2, 0);
            int hiddenCount = 0;
            // Hidden items shorten the list, so the down arrow compares against the visible count.
            for(int scanSlot = 1; scanSlot <= currentMenuTexts.length - 3; scanSlot++)
                if((currentMenuTexts[scanSlot] & 0x1000) != 0)
                    hiddenCount++;

            if(firstVisible < currentMenuTexts.length - 2 - pageSize - hiddenCount)
                arrowImages.drawFrame(graphics, 1, screenWidth >> 1, screenHeight - bottomMargin - 2, 0);
        }
        if(currentMenu == 1 || currentMenu == 2)
            setIconStates(5, 0);
        else
        if(currentMenu == 15)
            if(menuCommands[15][cursorIndex] == 53)
            {
                if(!testAwarded(0))
                    setIconStates(0, 2);
                else
                    setIconStates(5, 2);
            } else
            if(menuCommands[15][cursorIndex] == 54)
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
        fontSheet.setPalette(0);
        dirty = false;
    }

    /**
     * Picks the first row so the cursor sits about half a page from the top, pinned to the top or
     * bottom near the ends. Needs cursorIndex on a visible entry at or after firstSelectable, as
     * layoutMenu and layoutBox leave it; with no visible entry up to the cursor, recentRows[rowsToCursor - 1] would
     * read index -1.
     */
    private static void computeVisibleRange()
    {
        firstVisible = 1;
        if(visibleItemCount > pageSize)
        {
            int halfPage = pageSize >> 1;
            int[] recentRows = new int[pageSize];
            int rowsToCursor = 0;
            int rowsAfterCursor = 0;
            // recentRows keeps the last pageSize visible indices up to the cursor, newest first, so recentRows[n] is
            // the entry n rows above the cursor; rowsToCursor counts visible entries up to the cursor, rowsAfterCursor
            // those after it.
            for(int menuSlot = firstSelectable; menuSlot < currentMenuTexts.length - 2; menuSlot++)
            {
                if((currentMenuTexts[menuSlot] & 0x1000) != 0)
                    continue;
                if(menuSlot <= cursorIndex)
                {
                    rowsToCursor++;
                    for(int shiftIdx = recentRows.length - 1; shiftIdx > 0; shiftIdx--)
                        recentRows[shiftIdx] = recentRows[shiftIdx - 1];

                    recentRows[0] = menuSlot;
                } else
                {
                    rowsAfterCursor++;
                }
                if(firstSelectable == -1)
                    firstSelectable = menuSlot;
            }

            // Example with pageSize 5 (halfPage = 2) and visible entries 1..10: cursor on 7 leaves rowsAfterCursor = 3
            // >= 2, so firstVisible = recentRows[2] = 5 and rows 5..9 show; cursor on 9 leaves rowsAfterCursor = 1, so
            // recentRows[3] = 6 and rows 6..10 fill the page. With fewer than halfPage entries above, the page
            // starts at the first one.
            if(rowsAfterCursor >= pageSize - halfPage - 1)
            {
                if(rowsToCursor > halfPage)
                    firstVisible = recentRows[halfPage];
                else
                    firstVisible = recentRows[rowsToCursor - 1];
            } else
            {
                firstVisible = recentRows[pageSize - rowsAfterCursor - 1];
            }
        } else
        {
            firstVisible = firstSelectable;
        }
    }

    /**
     * Width of the selected row as drawn: value text plus ": " for entries 59 and 60, then the
     * label. Menu 0 discards that and measures only its languageNames entry.
     */
    private static void updateTextWidth()
    {
        if(currentMenuTexts[cursorIndex] == 59)
            selectedRowWidth = measureRun(getPageData(soundModeLabel)) + measureRun(encodeText(": "));
        else
        if(currentMenuTexts[cursorIndex] == 60)
            selectedRowWidth = measureRun(getPageData(vibrationEnabled ? 679 : 680)) + measureRun(encodeText(": "));
        else
            selectedRowWidth = 0;
        if(currentMenu == 0)
        {
            selectedRowWidth = measureRun(languageNames[languagePackIds[cursorIndex - 1]]);
            return;
        } else
        {
            selectedRowWidth += measureRun(getPageData(currentMenuTexts[cursorIndex]));
            return;
        }
    }

    /**
     * Opens the scrolling text for playMode; values outside 1..4 leave text id 0.
     */
    private static void openDetailPage(int boxMenuId)
    {
        firstVisible = 1;
        // Makes paintBox redraw the whole screen under the box.
        repaintUnderBox = true;
        int detailTextId = 0;
        switch(playMode)
        {
        case 1: // '\001'
            detailTextId = 682;
            break;

        case 2: // '\002'
            detailTextId = 683;
            break;

        case 3: // '\003'
            detailTextId = 684;
            break;

        case 4: // '\004'
            detailTextId = 685;
            break;
        }
        detailWidth = (screenWidth - 24) - (boardSprite.frameWidths[6] << 1);
        // Font 1 is selected before counting so line breaks match the font paintBox uses on menu
        // 33.
        restoreFont(1);
        scrollLine = 0;
        textLineCount = 0;
        int wrappedLines;
        // A text that wraps to nothing still gets one row.
        if((wrappedLines = countPageLines(detailTextId, detailWidth)) == 0)
            wrappedLines = 1;
        // The line cache is allocated once with 512 rows and never grows; each row holds a text id
        // and a line number within that text, so a text longer than 512 lines runs past its end.
        if(textLines == null)
            textLines = new int[512][2];
        for(int lineNo = 0; lineNo < wrappedLines; lineNo++)
        {
            textLines[textLineCount + lineNo][0] = detailTextId;
            textLines[textLineCount + lineNo][1] = lineNo;
        }

        textLineCount += wrappedLines;
        layoutBox(boxMenuId);
        // Number of whole lines that fit in textAreaHeight at once.
        visibleLines = textAreaHeight / (font1LineHeight + lineSpacing);
        stopCurrentSound();
    }

    /**
     * Menu 33 scrolls scrollLine within 0..textLineCount - visibleLines; 31 and 32 only confirm or go
     * back; the option menus move the cursor like handleMenuKeys but leave selectedRowWidth
     * unchanged.
     */
    private static void handleBoxKeys()
    {
        switch(currentMenu)
        {
        case 33: // '!'
            if(isKeyDown(131076, 131136) || wasKeyPressed(131076, 131136))
            {
                if(scrollLine > 0)
                    scrollLine--;
                return;
            }
            if(isKeyDown(262400, 262160) || wasKeyPressed(262400, 262160))
            {
                if(scrollLine < textLineCount - visibleLines)
                    scrollLine++;
                return;
            }
            if(wasKeyPressed(532480, 532480))
            {
                runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
                return;
            }
            break;

        case 31: // '\037'
        case 32: // ' '
            if(wasKeyPressed(4096, 4096))
            {
                runCommand(menuCommands[currentMenu][cursorIndex]);
                return;
            }
            if(wasKeyPressed(532480, 532480))
            {
                runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
                return;
            }
            break;

        case 9: // '\t'
        case 36: // '$'
        case 37: // '%'
        case 39: // '\''
            if(wasKeyPressed(131076, 131136) || isKeyRepeated(131076, 131136))
            {
                do
                    if(--cursorIndex <= 0)
                        cursorIndex = currentMenuTexts.length - 3;
                while((currentMenuTexts[cursorIndex] & 0x1000) != 0);
                return;
            }
            if(wasKeyPressed(262400, 262160) || isKeyRepeated(262400, 262160))
            {
                do
                    if(++cursorIndex > currentMenuTexts.length - 3)
                        cursorIndex = 1;
                while((currentMenuTexts[cursorIndex] & 0x1000) != 0);
                return;
            }
            // Left calls cycleSoundMode(false) and cycleDummyAction/B/C(1), which step down; right steps
            // up.
            if(wasKeyPressed(32784, 32772))
            {
                if(menuCommands[currentMenu][cursorIndex] == 5)
                    cycleSoundMode(false);
                if(menuCommands[currentMenu][cursorIndex] == 6)
                    toggleVibration();
                if(menuCommands[currentMenu][cursorIndex] == 150)
                    cycleDummyAction(1);
                if(menuCommands[currentMenu][cursorIndex] == 151)
                    cycleDummyCounter(1);
                if(menuCommands[currentMenu][cursorIndex] == 152)
                {
                    cycleDummyGuard(1);
                    return;
                }
                break;
            }
            if(wasKeyPressed(65600, 65792))
            {
                if(menuCommands[currentMenu][cursorIndex] == 5)
                    cycleSoundMode(true);
                if(menuCommands[currentMenu][cursorIndex] == 6)
                    toggleVibration();
                if(menuCommands[currentMenu][cursorIndex] == 150)
                    cycleDummyAction(0);
                if(menuCommands[currentMenu][cursorIndex] == 151)
                    cycleDummyCounter(0);
                if(menuCommands[currentMenu][cursorIndex] == 152)
                {
                    cycleDummyGuard(0);
                    return;
                }
                break;
            }
            if(wasKeyPressed(20512, 20512) || wasKeyPressed(4096, 4096))
            {
                runCommand(menuCommands[currentMenu][cursorIndex]);
                if(menuCommands[currentMenu][cursorIndex] == 120)
                    return;
                break;
            }
            if(wasKeyPressed(532480, 532480))
            {
                runCommand(menuCommands[currentMenu][currentMenuTexts.length - 1]);
                return;
            }
            break;
        }
    }

    /**
     * Despite its name, menuId is a menu index into menuTextIds; the box height comes from menu
     * 36's item count while visibility and paging use menu menuId.
     */
    private static void layoutBox(int menuId)
    {
        frameTop = frameImage.frameHeights[0];
        arrowSize = 20;
        menuBoxWidth = screenWidth - 21;
        // + binds tighter than <<, so this is (frameTop + arrowSize) * 2: with frameTop 16 that
        // gives 72 pixels of frame and arrow room plus one lineHeight per item of menu 36.
        menuBoxHeight = (frameTop + arrowSize << 1) + (menuTextIds[36].length - 3) * lineHeight;
        // A box too tall for the screen is cut to the space between header and bottom margin.
        if(menuBoxHeight > screenHeight - (bottomMargin << 1))
            menuBoxHeight = screenHeight - headerHeight - bottomMargin - marginX;
        iconWidth = boardSprite.frameWidths[6];
        // Also (screenWidth - menuBoxWidth) / 2; with menuBoxWidth = screenWidth - 21 the box starts 10
        // pixels in.
        boxX = screenWidth - menuBoxWidth >> 1;
        boxY = screenHeight - menuBoxHeight >> 1;
        innerX = boxX + (iconWidth << 1);
        // Text area for menu 33's lines, 4 pixels short of the space between frame and arrows.
        textAreaHeight = menuBoxHeight - frameTop - (arrowSize << 1) - 4;
        visibleItemCount = 0;
        firstSelectable = -1;
        for(int i = 1; i <= menuTextIds[menuId].length - 3; i++)
            if((menuTextIds[menuId][i] & 0x1000) == 0)
            {
                if(firstSelectable == -1)
                    firstSelectable = i;
                visibleItemCount++;
            }

        pageSize = (menuBoxHeight - frameTop - (arrowSize << 1)) / lineHeight;
        if(pageSize == 0)
            pageSize = 1;
        if(cursorIndex < firstSelectable)
            cursorIndex = firstSelectable;
    }

    private static void paintBox(Graphics graphics)
    {
        // repaintUnderBox is not cleared here, so the backdrop is repainted every frame while it
        // stays set.
        if(repaintUnderBox)
        {
            drawScreen(graphics);
            drawClipBackground(graphics, 0, 0, screenWidth, screenHeight);
        }
        byte rowsDrawn = 0;
        int rowTop = boxY + frameTop + (lineHeight >> 1);
        restoreFont(0);
        fontSheet.setPalette(0);
        graphics.setColor(0x333333);
        graphics.fillRect(boxX, boxY, menuBoxWidth, menuBoxHeight);
        frameImage.drawFrame(graphics, 0, boxX, boxY, 0);
        // (frameTop - lineHeight) / 2 centres the title in the frame's top band.
        drawPageLine(graphics, currentMenuTexts[0], boxX + iconWidth, boxY + (frameTop - lineHeight >> 1), 20);
        switch(currentMenu)
        {
        case 33: // '!'
            restoreFont(1);
            fontSheet.setPalette(0);
            int detailY = boxY + frameTop + arrowSize + 2;
            for(int cacheRow = scrollLine; cacheRow < scrollLine + visibleLines && cacheRow < textLineCount; cacheRow++)
            {
                // Rows with a negative line number or text id -100 stay blank but still take up a
                // line.
                if(textLines[cacheRow][1] >= 0 && textLines[cacheRow][0] != -100)
                    drawTextBox(graphics, textLines[cacheRow][0], boxX + iconWidth, detailY, detailWidth, font1LineHeight + lineSpacing, textLines[cacheRow][1], menuTextAnchor);
                detailY += fontLineHeight + lineSpacing;
            }

            if(scrollLine > 0)
                arrowImages.drawFrame(graphics, 0, boxX + (menuBoxWidth >> 1), boxY + frameTop + 3 + 4, 0);
            if(scrollLine < textLineCount - visibleLines)
                arrowImages.drawFrame(graphics, 1, boxX + (menuBoxWidth >> 1), boxY + menuBoxHeight - 3 - 4, 0);
            setIconStates(0, 2);
            break;

        case 31: // '\037'
            drawTextBox(graphics, currentMenuTexts[1], boxX + iconWidth, boxY + frameTop, menuBoxWidth - (iconWidth << 1), menuBoxHeight - frameTop, 0, 3);
            setIconStates(5, 4);
            break;

        case 32: // ' '
            drawTextBox(graphics, currentMenuTexts[1], boxX + iconWidth, boxY + frameTop, menuBoxWidth - (iconWidth << 1), menuBoxHeight - frameTop, 0, 3);
            setIconStates(5, 4);
            break;

        case 9: // '\t'
        case 36: // '$'
        case 37: // '%'
        case 39: // '\''
            computeVisibleRange();
            for(int boxSlot = firstVisible; boxSlot < currentMenuTexts.length - 2 && rowsDrawn < pageSize; boxSlot++)
            {
                if(boxSlot == cursorIndex)
                {
                    graphics.setColor(0);
                    graphics.fillRect(boxX, rowTop, menuBoxWidth, lineHeight);
                    graphics.setColor(0x777777);
                    graphics.fillRect(boxX, rowTop + lineHeight, menuBoxWidth, 1);
                    boardSprite.drawFrame(graphics, 6, boxX + (3 * iconWidth >> 1) - 1, rowTop + (lineHeight >> 1), 0);
                    fontSheet.setPalette(1);
                } else
                {
                    fontSheet.setPalette(0);
                }
                switch(currentMenuTexts[boxSlot])
                {
                case 59: // ';'
                    drawString(graphics, getPageText(currentMenuTexts[boxSlot]) + ": " + getPageText(soundModeLabel), innerX, rowTop, menuTextAnchor);
                    break;

                case 60: // '<'
                    drawString(graphics, getPageText(currentMenuTexts[boxSlot]) + ": " + getPageText(vibrationEnabled ? 679 : 680), innerX, rowTop, menuTextAnchor);
                    break;

                case 686: // '\u02AE'
                    // The name arrays are indexed by the option values; the cycle methods keep
                    // dummyAction in 0..9, dummyGuard in 0..4 and dummyCounter in 0..2, so each
                    // array must be at least that long.
                    drawString(graphics, getPageText(currentMenuTexts[boxSlot]) + ": " + getPageText(choiceNamesA[dummyAction]), innerX, rowTop, menuTextAnchor);
                    break;

                case 700: // '\u02BC'
                    drawString(graphics, getPageText(currentMenuTexts[boxSlot]) + ": " + getPageText(choiceNamesC[dummyGuard]), innerX, rowTop, menuTextAnchor);
                    break;

                case 697: // '\u02B9'
                    drawString(graphics, getPageText(currentMenuTexts[boxSlot]) + ": " + getPageText(choiceNamesB[dummyCounter]), innerX, rowTop, menuTextAnchor);
                    break;

                default:
                    drawPageLine(graphics, currentMenuTexts[boxSlot], innerX, rowTop, menuTextAnchor);
                    break;
                }
                rowTop += lineHeight;
                rowsDrawn++;
            }

            fontSheet.setPalette(0);
            if(currentMenu == 37 || currentMenu == 39)
                setIconStates(5, 2);
            else
                setIconStates(5, 0);
            break;
        }
        if(firstVisible > 1)
            arrowImages.drawFrame(graphics, 0, screenWidth >> 1, boxY + frameTop + 2, 0);
        if(firstVisible < currentMenuTexts.length - 2 - pageSize)
            arrowImages.drawFrame(graphics, 1, screenWidth >> 1, boxY + menuBoxHeight - 5, 0);
        // The border is drawn last so it lies over row highlights that reach the box edges.
        drawGradientBox(graphics, boxX, boxY, menuBoxWidth, menuBoxHeight, 3, 0x222222, 0xffffff);
        dirty = false;
    }

    /**
     * dir 0 steps up and 1 steps down, wrapping across 0..9; any other value does nothing.
     */
    private static void cycleDummyAction(int dir)
    {
        if(dir == 0)
        {
            dummyAction++;
            if(dummyAction > 9)
                dummyAction = 0;
        } else
        if(dir == 1)
        {
            dummyAction--;
            if(dummyAction < 0)
                dummyAction = 9;
        }
    }

    /**
     * Same direction codes, wrapping dummyCounter across 0..2.
     */
    private static void cycleDummyCounter(int dir)
    {
        if(dir == 0)
        {
            dummyCounter++;
            if(dummyCounter > 2)
                dummyCounter = 0;
        } else
        if(dir == 1)
        {
            dummyCounter--;
            if(dummyCounter < 0)
                dummyCounter = 2;
        }
    }

    /**
     * Same direction codes, wrapping dummyGuard across 0..4.
     */
    private static void cycleDummyGuard(int dir)
    {
        if(dir == 0)
        {
            dummyGuard++;
            if(dummyGuard > 4)
                dummyGuard = 0;
        } else
        if(dir == 1)
        {
            dummyGuard--;
            if(dummyGuard < 0)
                dummyGuard = 4;
        }
    }

    private static void releaseSprites() {
        cellSprite = null;
        backdrop = null;
        // portraitSprite is kept when playMode is 2, because initBattle reads portraitSprite.sizes[0]
        // in that mode.
        if (playMode != 2) portraitSprite = null;
        menuLogo = null;
        // The sprite references are cleared before the packs are unloaded and System.gc runs, so
        // the collector can reclaim both.
        unloadPack(2); unloadPack(3); unloadPack(6); unloadPack(4);
        textLines = null;
        shopPreview = null;
        shopSprite = null;
        cellX = cellY = cellOffsetX = cellStepX = null;
        System.gc();
    }

    private static boolean loadMenuStep() {
        switch (loadStepIndex) {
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
                cellSprite = loadSprite("ms", 24, menuArchiveOffsets, 16, true, false); 
                break;
            case 2: 
                backdrop = loadSprite("ms", 24, menuArchiveOffsets, 6, false, false); 
                break;
            case 3: 
                portraitSprite = loadSprite("ms", 24, menuArchiveOffsets, 14, false, false); 
                break;
            case 5: 
                menuLogo = loadSprite("ms", 24, menuArchiveOffsets, 8, false, true); 
                break;
            case 6: 
                // Runs only after every menu sprite of this sequence has been loaded.
                readMenuSpriteHeights(); 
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

    private static boolean loadBootStep() {
        switch (loadStepIndex) {
            case 0:
                audioStarted = true;
                // The sequencer runs on its own thread from here on, so it is started before any
                // other scene data is loaded.
                sequencer = new Sequencer();
                new Thread(sequencer).start();
                break;
            case 1:
                resetFontCache();
                // loadFont sizes its tables by the character table
                loadText();
                // restoreFont sets fontLineHeight, and its value is copied right away. Loading the
                // next font overwrites it.
                loadFont(0);
                restoreFont(0);
                lineHeight = fontLineHeight;
                loadFont(1);
                restoreFont(1);
                font1LineHeight = fontLineHeight;
                break;
            case 2:
            case 4:
            case 13:
                break;
            case 3:
                initCaches();
                loadLanguageList();
                loadOptionsRecord();
                loadPackTitles();
                unloadAllPacks();
                // With no pending action pack 0 is used. Otherwise the pack is looked up through
                // availableLanguages and then languagePackIds.
                if (chosenPack != -1) {
                    switchPack(languagePackIds[availableLanguages[chosenPack]]);
                    loadPack(0); loadPack(1); loadPack(2); loadPack(3); loadPack(6);
                } else {
                    switchPack(0);
                    loadPack(0); loadPack(1); loadPack(2); loadPack(3); loadPack(6);
                }
                break;
            case 5:
                // Steps 5 to 11 share one open "ms" archive: this load opens it and the
                // arrowImages load at step 11 closes it.
                frameImage = loadSprite("ms", 24, menuArchiveOffsets, 22, true, false);
                break;
            case 6:
                softkeySprite = loadSprite("ms", 24, menuArchiveOffsets, 10, false, false);
                break;
            case 7:
                boardSprite = loadSprite("ms", 24, menuArchiveOffsets, 12, false, false);
                break;
            case 8:
                menuBackground = loadSprite("ms", 24, menuArchiveOffsets, 4, false, false);
                break;
            case 9:
                menuLogo = loadSprite("ms", 24, menuArchiveOffsets, 8, false, false);
                break;
            case 10:
                fillPattern = loadSprite("ms", 24, menuArchiveOffsets, 20, false, false);
                break;
            case 11:
                arrowImages = loadSprite("ms", 24, menuArchiveOffsets, 18, false, true);
                break;
            case 12:
                // This load opens and closes the archive in one call. The overlay starts at alpha
                // 0, centred on the screen.
                splashSprite = loadSprite("ms", 24, menuArchiveOffsets, 2, true, true);
                splashOverlay = new Overlay(splashSprite);
                splashOverlay.setAnimation((short) 0);
                splashOverlay.setPosition(screenWidth >> 1, screenHeight >> 1);
                break;
            case 14:
                titleArt = loadSprite("ms", 24, menuArchiveOffsets, 0, true, true);
                break;
            case 15:
                initMessages();
                resetBoard();
                loadUnlocksRecord();
                loadOptionsRecord();
                loadStatsRecord();
                loadColorsRecord();
                loadScores();
                if (chosenPack != -1) {
                    rebuildMenu();
                }
                // Setting -1 means the next releaseSprites also drops portraitSprite.
                playMode = -1;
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
        // loadStepIndex is reset before the state changes, so the new state's step method begins at
        // step 0.
        loadStepIndex = 0;
        loadStepCount = stepCount;
        setNextState(state);
    }

    // Advances to the next loading step; true once the last step has run.
    private static boolean nextStep() {
        // The step that was just run at loadStepCount returns true, so steps 0 through loadStepCount all
        // run. With loadStepCount 21, the call made after step 21 raises loadStepIndex to 22 and returns
        // true.
        if (++loadStepIndex > loadStepCount) return true;
        return false;
    }

    private static boolean loadGameStep() {
        switch (loadStepIndex) {
            case 0:
                stopCurrentSound();
                releaseSprites();
                stopAudio();
                System.gc();
                break;
            case 1:
                actors = new Actor[14];
                actorCount = 0;
                for (int actorSlot = 0; actorSlot < 14; ++actorSlot) {
                    actors[actorSlot] = new Actor();
                    actors[actorSlot].position = new int[5];
                    actors[actorSlot].stats = new int[8];
                    actors[actorSlot].resetState();
                    actors[actorSlot].slots = new int[15];
                    actors[actorSlot].action = 0;
                }
                fighterSprites = new Sprite[8];
                actionMoves = new short[8][][];
                poseData = new short[8][][];
                attackRows = new short[8][];
                actionAnims = new byte[8][];
                animRecords = new short[8][];
                // footShadowSprite opens the "gs" archive and pickupSprite closes it.
                footShadowSprite = loadSprite("gs", 24, gameArchiveOffsets, 8, true, false);
                pickupSprite = loadSprite("gs", 24, gameArchiveOffsets, 20, false, true);
                // Only modes 1, 2, 3 and 5 load a player fighter. Case 5 falls through to a break.
                switch (playMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        playerCostume = chosenCostume;
                        playerActor = loadActor(fighterTypes[playerFighterId], -64, 0, playerCostume);
                    default:
                        break;
                }
                break;
            case 2:
                switch (playMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        // When both fighters use the same fighterTypes entry and the same last
                        // argument, the enemy's argument flips between 0 and 1 so the two loads
                        // differ.
                        if (playerFighterId == enemyFighterId && playerCostume == enemyCostume) {
                            if (playerCostume == 0) {
                                enemyCostume = 1;
                            } else {
                                enemyCostume = 0;
                            }
                        }
                        enemyFighter = loadActor(fighterTypes[enemyFighterId], 64, 0, enemyCostume);
                    default:
                        break;
                }
                break;
            case 3:
                break;
            case 4:
                loadPack(3);
                if (playMode == 2) {
                    loadPack(4);
                    // Entry layout: [0] is the count of A labels, [1] is where the B labels end,
                    // and page ids start at index 2. Example: with {2, 5, p0..p6}, length 9, A
                    // gets 2 ids, B gets 3 and C gets 9 - 5 - 2 = 2.
                    short[] labelEntry = AngleMath.storyDialogues[playerFighterId][enemyFighterId];
                    introLines = new String[labelEntry[0]];
                    winLines = new String[labelEntry[1] - labelEntry[0]];
                    loseLines = new String[labelEntry.length - labelEntry[1] - 2];
                    for (int labelIdx = 0; labelIdx < introLines.length; labelIdx++) {
                        introLines[labelIdx] = decodeText(getPageData(labelEntry[2 + labelIdx]));
                    }
                    for (int labelIdx = 0; labelIdx < winLines.length; labelIdx++) {
                        winLines[labelIdx] = decodeText(getPageData(labelEntry[2 + labelIdx + labelEntry[0]]));
                    }
                    for (int labelIdx = 0; labelIdx < loseLines.length; labelIdx++) {
                        loseLines[labelIdx] = decodeText(getPageData(labelEntry[2 + labelIdx + labelEntry[1]]));
                    }
                    // Pack 4 is held only while the labels are decoded.
                    unloadPack(4);
                }
                loadPack(6);
                System.gc();
                break;
            case 5:
                if (arenaSprite == null) {
                    // arenaIndex is 0 to 2, so this picks the pair at entry 0, 2 or 4. This load
                    // opens the "gs" archive, steps 6 to 11 read from it, and the roundMarkSprite load
                    // at step 12 closes it.
                    arenaSprite = loadSprite("gs", 24, gameArchiveOffsets, 0 + (arenaIndex << 1), true, false);
                }
                arenaLayer = new Overlay(arenaSprite);
                break;
            case 6:
                if (effectSprite == null) {
                    effectSprite = loadSprite("gs", 24, gameArchiveOffsets, 6, false, false);
                }
                break;
            case 7:
                if (itemSprite == null) {
                    itemSprite = loadSprite("gs", 24, gameArchiveOffsets, 10, false, false);
                }
                startAnim = new Overlay(itemSprite);
                break;
            case 8:
                if (barSprite == null) {
                    barSprite = loadSprite("gs", 24, gameArchiveOffsets, 12, false, false);
                }
                break;
            case 9:
                if (digitFont == null) {
                    digitFont = loadSprite("gs", 24, gameArchiveOffsets, 14, false, false);
                }
                break;
            case 10:
                if (roundBannerSprite == null) {
                    roundBannerSprite = loadSprite("gs", 24, gameArchiveOffsets, 16, false, false);
                }
                break;
            case 11:
                if (resultBannerSprite == null) {
                    resultBannerSprite = loadSprite("gs", 24, gameArchiveOffsets, 18, false, false);
                }
                break;
            case 12:
                if (roundMarkSprite == null) {
                    roundMarkSprite = loadSprite("gs", 24, gameArchiveOffsets, 22, false, true);
                }
                break;
            case 13:
                modeState = 0;
                phase = 0;
                stageState = 0;
                switch (playMode) {
                    case 1:
                        arcadeFighter = -1;
                        // arcadeLength is 5, 6 or 7 for healthBonus 0, 1, or anything else.
                        switch (healthBonus) {
                            case 0: arcadeLength = 5; break;
                            case 1: arcadeLength = 6; break;
                            default: arcadeLength = 7; break;
                        }
                        // While keepRunScores is set the earlier scores are kept. It is cleared only
                        // after the mode has been entered.
                        if (!keepRunScores) {
                            arcadeScore = 0; arcadeWins = 0; beatenCount = 0;
                        }
                        enterMode(20);
                        break;
                    case 2:
                        if (!keepRunScores) {
                            storyScore = 0; storyFighter = -1; storyStep = 0;
                        }
                        enterMode(80);
                        break;
                    case 3:
                        enterMode(130);
                        break;
                    case 4:
                        stagePlayTime = 0;
                        // With no saved stageRecord, startFresh makes enterMode(150) call resetStats.
                        // Otherwise it loads the stats record.
                        if (stageRecord == null) {
                            startFresh = true;
                            enterMode(150);
                            break;
                        } 
                        startFresh = false;
                        enterMode(150);
                        break;
                    case 5:
                        enterMode(180);
                }
                keepRunScores = false;
                System.gc();
                break;
            case 14:
                if (playMode == 4) {
                    for (int actorSlot = 0; actorSlot < 3; actorSlot++) {
                        // These steps fill the effects array that enterMode(150) allocated at step
                        // 13, so they must run after it. Row 0 supplies its first element, and the
                        // later rows their last element.
                        stageEnemies[actorSlot] = loadActor(fighterTypes[chapterScript[0][0]], 0, 0, 0);
                        stageEnemies[actorSlot].active = false;
                        stageEnemies[actorSlot].cpuControlled = true;
                        stageEnemies[actorSlot].target = -1;
                        stageEnemies[actorSlot].health = 10;
                    }
                }
                break;
            case 15:
                if (playMode == 4) {
                    for (int actorSlot = 3; actorSlot < 6; actorSlot++) {
                        stageEnemies[actorSlot] = loadActor(fighterTypes[chapterScript[1][chapterScript[1].length - 1]], 0, 0, 0);
                        stageEnemies[actorSlot].active = false;
                        stageEnemies[actorSlot].cpuControlled = true;
                        stageEnemies[actorSlot].target = -1;
                        stageEnemies[actorSlot].health = 10;
                    }
                }
                break;
            case 16:
                if (playMode == 4) {
                    for (int actorSlot = 6; actorSlot < 9; actorSlot++) {
                        stageEnemies[actorSlot] = loadActor(fighterTypes[chapterScript[2][chapterScript[2].length - 1]], 0, 0, 0);
                        stageEnemies[actorSlot].active = false;
                        stageEnemies[actorSlot].cpuControlled = true;
                        stageEnemies[actorSlot].target = -1;
                        stageEnemies[actorSlot].health = 10;
                    }
                }
                break;
            case 17:
                if (playMode == 4) {
                    stageEnemies[bossSlots[numStages]] = loadActor(fighterTypes[chapterScript[numStages][chapterScript[numStages].length - 1]], 0, 0, 0);
                    stageEnemies[bossSlots[numStages]].active = false;
                    stageEnemies[bossSlots[numStages]].cpuControlled = true;
                    stageEnemies[bossSlots[numStages]].target = -1;
                    stageEnemies[bossSlots[numStages]].health = 10;
                }
                break;
            case 18:
                if (playMode == 4) {
                    playerRef = loadActor(fighterTypes[stageFighter], 0, 0, chosenCostume);
                    // stageRecord[1] holds the timer that enterMode(170) stores as 100.
                    playerRef.health = stageRecord[1];
                }
                break;
            case 19:
                if (playMode == 4) {
                    boundsBuffer = new int[4];
                    timeScale = 256;
                    setStageState(0);
                    stagesCleared = false;
                    defeatFlag = false;
                    stopCurrentSound();
                    musicPending = true;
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
     * Entries come in pairs: index is passed to parseFrames and index + 1 is loaded into a new
     * Layer, so callers pass even indices. Loads that share one open archive must begin with
     * openFirst and end with closeAfter, because calls in between read from whatever archive is
     * still open.
     */
    private static Sprite loadSprite(String archiveName, int offsetCount, int[] offsetData, int index, boolean openFirst, boolean closeAfter) {
        Sprite newSprite = new Sprite();
        if (openFirst) {
            setArchive(archiveName, offsetData);
        }
        newSprite.parseFrames(readEntry(index), 0);
        byte[] layerData = readEntry(index + 1);
        // Whatever layer parseFrames left is dropped and replaced by a new Layer built from the
        // second entry of the pair.
        newSprite.layer = null;
        newSprite.layer = new Layer();
        newSprite.layer.load(layerData, 0, true, false);
        if (closeAfter) {
            closeArchive();
        }
        return newSprite;
    }

    private static void applyMatchOptions() {
        int seconds;
        // The time limit is kept in milliseconds: option 1 gives 45 * 1000 = 45000. An unknown
        // option gives -1000.
        switch (roundTimeOption) {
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
        roundTimeLimit = seconds * 1000;
        roundsToWin = roundsOption + 1;
        switch (playMode) {
            case 1:
            case 2:
                // Masking with 0x7fffffff clears the sign bit, so % 3 always yields 0, 1 or 2.
                arenaIndex = 0 + (random.nextInt() & 0x7fffffff) % 3;
                playerFighterId = cellFighters[playerFighter];
                enemyFighterId = cellFighters[opponentFighter];
                return;
            case 3:
                // Mode 3 overrides the time limit with -1000 whatever the round-time option.
                roundTimeLimit = -1000;
                arenaIndex = 0 + (random.nextInt() & 0x7fffffff) % 3;
                playerFighterId = cellFighters[playerFighter];
                enemyFighterId = cellFighters[opponentFighter];
                return;
            case 4:
                playerFighterId = cellFighters[playerFighter];
                // This path writes stageRecord[0], so stageRecord must already exist. Other playMode
                // values leave arenaIndex and playerFighterId unchanged.
                if (newStageGame) {
                    hasBgm = true;
                    stageChapter = 0;
                    stageRecord[0] = stageFighter = playerFighterId;
                }
                arenaIndex = stageChapter;
                return;
        }
    }

    private static void enterMode(int newModeState) {
        switch (newModeState) {
            case 20:
                endingShown = false;
                arcadeFighter = playerFighterId;
                // The enemy's last loadActor argument depends on this value: 0 for mode 20, and 1
                // for modes 80 and 130.
                enemyCostume = 0;
                initBattle();
                break;
            case 40:
                showEndScreen(playerFighterId, false);
                break;
            case 50:
                setIconStates(5, 0);
                awardClearRewards(3);
                rebuildMenu();
                setEntryState(0);
                break;
            case 80:
                endingShown = false;
                storyFighter = playerFighterId;
                enemyCostume = 1;
                initBattle();
                break;
            case 100:
                showEndScreen(playerFighterId, false);
                break;
            case 110:
                setIconStates(5, 0);
                awardClearRewards(2);
                rebuildMenu();
                setEntryState(0);
                break;
            case 130:
                enemyCostume = 1;
                endingShown = false;
                initBattle();
                break;
            case 150:
                endingShown = false;
                if (newStageGame) {
                    startFresh = true; continuesLeft = 3; hasBgm = false; saveOptionsRecord();
                } else {
                    // stageRecord layout: [0] stageFighter, [1] player timer, [2] stageChapter, [3]
                    // stageNumber, [4] waveIndex, [5] waveOffset, [6] continuesLeft, [7]
                    // stagePlayTime.
                    if (stageRecord == null) stageRecord = new int[8];
                    if (startFresh) {
                        resetStats();
                    } else {
                        loadStatsRecord();
                    }
                    stageFighter = stageRecord[0];
                    stageChapter = stageRecord[2];
                    stageNumber = stageRecord[3];
                    waveIndex = stageRecord[4];
                    waveOffset = stageRecord[5];
                    continuesLeft = stageRecord[6];
                    stagePlayTime = stageRecord[7];
                }
                if (hasBgm) {
                    hasBgm = false; continuesLeft = 3; saveOptionsRecord();
                }
                if (newStageGame) {
                    // This must follow the stageRecord read above, so that the new stageFighter is not
                    // overwritten by the saved one.
                    stageRecord[0] = stageFighter = playerFighterId; newStageGame = false;
                }
                chapterScript = AngleMath.stageScripts[stageFighter][stageChapter];
                // numStages is the index of the last row, not the row count.
                numStages = chapterScript.length - 1;
                nextEnemySlot = new int[3];
                nextEnemySlot[0] = 0;
                // The values 0, 3 and 6 equal the first slot of each three-slot effects group
                // filled in loadGameStep.
                nextEnemySlot[1] = 3;
                nextEnemySlot[2] = 6;
                activeFighters = 0;
                initRoundMarks();
                allocateUnitTables();
                resetCameraState();
                initEffects();
                setUnitBounds(stageLeftLimit, 0, skyLimit, stageRightLimit);
                updateCamera();
                // A fresh array is made on every entry. It is left empty here, and loadGameStep
                // steps 14 to 17 fill it.
                stageEnemies = new Actor[10];
                break;
            case 160:
                showEndScreen(playerFighterId, false);
                break;
            case 170:
                setIconStates(5, 0);
                // stageChapter advances at most to 2: 0 becomes 1 and 1 becomes 2. The progress is saved
                // and the game reloads through state 70.
                if (stageChapter < 2) {
                    stagesCleared = false; ++stageChapter; stageNumber = 1; waveIndex = 0;
                    stageRecord[0] = playerFighterId; stageRecord[1] = 100; stageRecord[2] = stageChapter;
                    stageRecord[3] = stageNumber; stageRecord[4] = 0; stageRecord[5] = 0;
                    stageRecord[6] = 3; stageRecord[7] = stagePlayTime;
                    startFresh = false;
                    saveStatsRecord();
                    releaseResources();
                    setNextState(70);
                    // This early return skips the modeTime and modeState updates below.
                    return;
                } 
                awardClearRewards(1);
                rebuildMenu();
                setEntryState(0);
        }
        modeTime = 0;
        // This is set for every argument, including values that have no case.
        modeState = newModeState;
    }

    private static void initBattle() {
        cameraTargetX = 0;
        boundsBuffer = new int[4];
        fightTime = 0;
        initBackground(arenaIndex);
        // The camera is reset and updated first, so that the viewport reads current cameraLeft and
        // cameraRight values.
        resetCameraState();
        updateCamera();
        // The first argument takes the larger of cameraLeft and stageLeftLimit, and the last takes the
        // smaller of cameraRight and stageRightLimit.
        setUnitBounds(cameraLeft >= stageLeftLimit ? cameraLeft : stageLeftLimit, 0, skyLimit, cameraRight <= stageRightLimit ? cameraRight : stageRightLimit);
        allocateUnitTables();
        initRoundMarks();
        initEffects();
        // Both fighters must already exist. loadGameStep loads them in steps 1 and 2.
        playerActor.cpuControlled = false;
        playerActor.guarding = false;
        playerActor.side = 1;
        enemyFighter.cpuControlled = true;
        enemyFighter.side = -1;
        addUnit(playerActor, 0);
        addUnit(enemyFighter, 1);
        if (playMode == 2) {
            portraitX = -39; playerSpeaking = false; dialogLine = -1; minBoxHeight = portraitSprite.frameHeights[0]; setDialogPhase(7);
        } else {
            dialogPhase = 7;
        }
        // The fighters are reset before their bounds are read.
        resetFighterPositions();
        int xA = playerActor.position[0];
        int xB = enemyFighter.position[0];
        int yA = playerActor.position[1];
        int yB = enemyFighter.position[1];
        // This is the midpoint, rounded toward zero: xA 10 and xB 50 give 30. cameraPosY takes the
        // smaller y.
        cameraPosX = xA + (xB - xA) / 2;
        cameraPosY = yA <= yB ? yA : yB;
        matchOver = false;
        historyEntries = new long[30];
        meterPosLeft = 100; meterPosRight = 100;
        // Mode 3 starts at phase 4. Every other mode starts at phase 0.
        if (playMode != 3) {
            setPhase(0);
        } else {
            setPhase(4);
        }
        musicPending = true;
    }

    private static void updateBattle() {
        fightTime += scaledDelta;
        phaseTimer += scaledDelta;
        if (!isDialogDone() && playMode == 2) {
            phaseTimer = 0;
        } else {
            // Captured once, before any setPhase call this frame. The phase 7 and phase 16
            // handling use this value even if health changes later in the frame.
            Actor nextLeader = getLeader();
            // the fighter with less health, or null on a tie
            Actor weaker = null;
            if (playerActor != null && enemyFighter != null) {
                if (playerActor.health > enemyFighter.health) {
                    weaker = enemyFighter;
                } else if (enemyFighter.health > playerActor.health) {
                    weaker = playerActor;
                }
            }
            // In mode 5 the first switch runs only in phases 0 and 19. No case handles 19, so here
            // mode 5 only moves from phase 0 to 19.
            if (playMode == 5 && phase != 19 && phase != 0)
                ;
            else {
                switch (phase) {
                    case 0: {
                        if (playMode == 5)
                            setPhase(19);
                        else if (phaseTimer > 1500) {
                            if (playMode == 1 || playMode == 4) {
                                setPhase(1);
                            } else if (playMode == 2) {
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
                        if (startAnimActive)
                            phaseTimer = 0;
                        if (phaseTimer > requiredDuration)
                            setPhase(4);
                        break;
                    }
                    case 4: {
                        setIconStates(0, 8);
                        // Mode 3 never leaves phase 4 from here; a downed fighter is just refilled
                        // to 100 health.
                        if (playMode == 3) {
                            if (anyFighterDown()) {
                                playerActor.health = 100;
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
                                playerRoundWins++;
                                enemyRoundWins++;
                            } else if (weaker.stateTime > 2500 && weaker.isKnockedDown())
                                setPhase(7);
                        }
                        break;
                    }
                    case 6: {
                        setIconStates(0, 8);
                        if (phaseTimer > 2500) {
                            if (isTied()) {
                                setPhase(18);
                                playerRoundWins++;
                                enemyRoundWins++;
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
                            } else if (playerRoundWins == roundsToWin || enemyRoundWins == roundsToWin) {
                                if (playerRoundWins == roundsToWin && playMode != 5)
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
                            if (playMode == 5) {
                                setPhase(17);
                            } else {
                                if (playMode == 1 || playMode == 4) {
                                    if (enemyRoundWins == roundsToWin) {
                                        // Runs only while continuesLeft is 0. The decrement makes
                                        // it negative, so the next time phase 10 is entered it
                                        // raises matchOver instead.
                                        if (continuesLeft == 0 && playMode == 4) {
                                            continuesLeft--;
                                            saveState();
                                            playerActor.health = 0;
                                            setPhase(12);
                                        } else {
                                            setPhase(10);
                                        }
                                        playerActor.resetState();
                                        enemyFighter.resetState();
                                        playerActor.totalScore = 0;
                                        enemyFighter.totalScore = 0;
                                    } else if (playerRoundWins == roundsToWin) {
                                        // matchOver is raised without changing phase, so the game
                                        // stays in phase 8.
                                        matchOver = true;
                                    }
                                } else if (playMode == 2) {
                                    if (enemyRoundWins == roundsToWin)
                                        setPhase(15);
                                    else if (playerActor == nextLeader)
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
                        if (playMode == 4 && continuesLeft < 0) {
                            matchOver = true;
                        } else if (wasKeyPressed(4096L, 4096L))
                            setPhase(11);
                        else if (phaseTimer >= 10000 || wasKeyPressed(532480L, 532480L))
                            setPhase(12);
                        break;
                    }
                    case 11: {
                        // The pending move is discarded every frame. The game restarts at phase 0
                        // once playerActor's pause is over and its state has lasted more than 1000.
                        playerActor.score = 0;
                        setIconStates(0, 0);
                        if (playerActor.pauseTimer == 0) {
                            if (playerActor.stateTime > 1000)
                                setPhase(0);
                        }
                        break;
                    }
                    case 12: {
                        int requiredDuration = 3000;
                        setIconStates(0, 0);
                        if (phaseTimer > requiredDuration) {
                            matchOver = true;
                        }
                        break;
                    }
                    case 13: {
                        if (isDialogDone() || playMode != 2)
                            setPhase(1);
                        break;
                    }
                    case 14: {
                        if (isDialogDone() || playMode != 2)
                            matchOver = true;
                        break;
                    }
                    case 15: {
                        if (isDialogDone() || playMode != 2)
                            setPhase(10);
                        break;
                    }
                    case 18: {
                        int requiredDuration = 3000;
                        setIconStates(0, 8);
                        if (phaseTimer > requiredDuration) {
                            if (playerRoundWins == roundsToWin && enemyRoundWins == roundsToWin) {
                                setPhase(8);
                            } else if (playerRoundWins == roundsToWin || enemyRoundWins == roundsToWin) {
                                if (playerRoundWins != roundsToWin || playMode == 5)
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
                        playerActor.frozen = true;
                        enemyFighter.frozen = true;
                        playerActor.invincible = true;
                        enemyFighter.invincible = true;
                    }
                    if (phaseTimer > requiredDuration)
                        timeScale = 256;
                    break;
                }
                case 16: {
                    setIconStates(5, 8);
                    if (wasKeyPressed(4096L, 4096L)) {
                        setIconStates(0, 0);
                        nextLeader.totalScore += nextLeader.score;
                        nextLeader.score = 0;
                        if (playerRoundWins != roundsToWin && enemyRoundWins != roundsToWin)
                            setPhase(9);
                        else
                            setPhase(8);
                    }
                    break;
                }
            }
        }
        // Entering phase 5 sets timeScale to 76, so while it holds, the camera, history, facing
        // and actor updates below run only when animTick is a multiple of 3. The phase 5 block in
        // the second switch puts it back to 256 after 1000.
        if (timeScale == 76 && animTick % 3 != 0)
            return;
        // Clamps the x argument to at least stageLeftLimit and the last argument to at most stageRightLimit.
        setUnitBounds(cameraLeft >= stageLeftLimit ? cameraLeft : stageLeftLimit, 0, skyLimit, cameraRight <= stageRightLimit ? cameraRight : stageRightLimit);

        // In the result phases the camera follows the leader, in phases 10 and 12 it follows
        // playerActor, and otherwise it sits at the midpoint. At the reset positions of -16384 and
        // 16384 the midpoint is 0.
        if (getLeader() != null && (phase == 7 || phase == 8 || phase == 14 || phase == 15 || phase == 16))
            setCameraTarget(getLeader().position[0], getLeader().position[1]);
        else {
            if (phase == 10 || phase == 12)
                setCameraTarget(playerActor.position[0], playerActor.position[1]);
            else
                setCameraTarget(playerActor.position[0] + (enemyFighter.position[0] - playerActor.position[0]) / 2, playerActor.position[1] + (enemyFighter.position[1] - playerActor.position[1]) / 2);
        }


        if (playerActor != null && enemyFighter != null) {
            // Only entry 0 is checked. The history is emptied when playerActor is dead and entry 0
            // has owner 1, or when enemyFighter is dead and entry 0 has owner 0.
            loadHistory(0);
            if ((playerActor.isDead() && histPlayer == 1) || (enemyFighter.isDead() && histPlayer == 0))
                if (historyLength > 0)
                    historyLength = 0;
        }
        // A countdown of -1000 is never decremented. Otherwise it stops at 0, and phase 4 treats 0
        // as time up.
        if (clockRunning && countdown != -1000) {
            countdown -= scaledDelta;
            if (countdown < 0)
                countdown = 0;
        }
        // Facing is recomputed every frame. When both x values are equal, playerActor faces -1.
        if (playerActor.position[0] < enemyFighter.position[0]) {
            playerActor.facing = 1;
            enemyFighter.facing = -1;
        } else {
            playerActor.facing = -1;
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
        // frameDelta, not storyStep.
        if (playMode == 2 && !isDialogDone()) {
            phaseTicks += frameDelta;
            updateCamera();
            updateDialog();
        }
        // Only acts when rightSoftkeyIcon is nonzero. Outside mode 3, no scene switch is made in phase
        // 12.
        if (wasKeyPressed(532480L, 532480L) && rightSoftkeyIcon != 0) {
            stopCurrentSound();
            stopAudio();
            if (playMode == 3) {
                switchScene(36, true);
            } else if (phase != 12) {
                switchScene(9, true);
            }
            setIconStates(0, 0);
            repaintUnderBox = true;
        }
    }

    /**
     * Unpacks one history entry into the hist* statics, overwriting whatever they held. Bits 0-7
     * hold the state, 8-15 y, 16-23 face and 24-31 the owner. For example, 0x01020304 gives owner
     * 1, face 2, y 3 and state 4.
     */
    private static void loadHistory(int idx) {
        long packed = historyEntries[idx];
        histAction = (int) (packed & 255);
        histRange = (int) (packed >> 8 & 255);
        histStance = (int) (packed >> 16 & 255);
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
        int p1Excess = 0;
        int p2Excess = 0;
        if (p1Push != 0) {
            playerActor.getBounds(0, 0, boundsBuffer, 0);
            int hitboxLeft = boundsBuffer[1] << 8;
            int hitboxRight = boundsBuffer[2] << 8;
            if (p1Push > 0) {
                if (p1Push + hitboxRight > maxX) {
                    p1Excess = p1Push;
                }
            } else if (p1Push < 0 && p1Push + hitboxLeft < minX) {
                p1Excess = p1Push;
            }
        }
        if (p2Push != 0) {
            enemyFighter.getBounds(0, 0, boundsBuffer, 0);
            int hitboxLeft = boundsBuffer[1] << 8;
            int hitboxRight = boundsBuffer[2] << 8;
            if (p2Push > 0) {
                if (p2Push + hitboxRight > maxX) {
                    p2Excess = p2Push;
                }
            } else if (p2Push < 0 && p2Push + hitboxLeft < minX) {
                p2Excess = p2Push;
            }
        }
        int finalP1 = p1Push;
        int finalP2 = p2Push;
        if (p1Excess != 0) {
            finalP2 -= p1Excess;
        }
        if (p2Excess != 0) {
            finalP1 -= p2Excess;
        }
        if (finalP1 != 0 || finalP2 != 0) {
            nudgeUnit(playerActor, finalP1);
            nudgeUnit(enemyFighter, finalP2);
        }
        clearPushes();
    }

    private static void resetFighterPositions() {
        clearPushes();
        // x is stored shifted left by 8, so -64 << 8 = -16384 places playerActor 64 whole units
        // left of 0.
        playerActor.position[0] = -64 << 8;
        playerActor.position[1] = 0;
        playerActor.setAction(0);
        enemyFighter.position[0] = 64 << 8;
        enemyFighter.position[1] = 0;
        enemyFighter.setAction(0);
    }

    /**
     * The fighter with more health leads. On equal health, enemyFighter is tested first, so if
     * both have reached roundsToWin, enemyFighter leads. Returns null for an undecided tie or a
     * missing fighter.
     */
    private static Actor getLeader() {
        if (playerActor != null && enemyFighter != null) {
            if (playerActor.health > enemyFighter.health)
                return playerActor;
            if (enemyFighter.health > playerActor.health)
                return enemyFighter;
            if (enemyFighter.health == playerActor.health) {
                if (enemyRoundWins == roundsToWin)
                    return enemyFighter;
                if (playerRoundWins == roundsToWin)
                    return playerActor;
            }
        }
        return null;
    }

    private static boolean isTied() {
        if (playerActor != null && enemyFighter != null && playerActor.health == enemyFighter.health)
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
                playerActor.frozen = true;
                enemyFighter.frozen = true;
                playerActor.invincible = true;
                enemyFighter.invincible = true;
                playerActor.lockedDir = -1;
                enemyFighter.lockedDir = -1;
                roundNumber = 1;
                playerRoundWins = 0;
                enemyRoundWins = 0;
                playerActor.health = 100;
                enemyFighter.health = 100;
                playerActor.resetState();
                enemyFighter.resetState();
                countdown = roundTimeLimit;
                clockRunning = false;
                timeScale = 256;
                resetFighterPositions();
                break;
            }
            case 1: {
                playerActor.resetState();
                enemyFighter.resetState();
                resetFighterPositions();
                resetComboDisplay();
                // (playerRoundWins + enemyRoundWins + -1 != -1) just means at least one round has been
                // won. With roundsToWin 3, a track is queued for win totals 1 to 3, at index total
                // - 1.
                if (roundsToWin + (roundsToWin - 2) > playerRoundWins + enemyRoundWins && playerRoundWins + enemyRoundWins + -1 != -1)
                    playSound(playerRoundWins + enemyRoundWins + -1, 1);
                break;
            }
            case 2: {
                resetFighterPositions();
                break;
            }
            case 3: {
                startAnimActive = true;
                startAnimTime = 0;
                startAnim.setAnimation((short) 0);
                startAnim.restartAnimation();
                phaseTimer = 0;
                break;
            }
            case 4: {
                if (playMode == 5) {
                    playerActor.invincible = true;
                    enemyFighter.invincible = true;
                    playerActor.frozen = false;
                    enemyFighter.frozen = false;
                    playerActor.flipped = false;
                    enemyFighter.flipped = false;
                    playerActor.health = 100;
                    enemyFighter.health = 100;
                    playerActor.resetState();
                    enemyFighter.resetState();
                    countdown = roundTimeLimit;
                    clockRunning = true;
                    timeScale = 256;
                } else if (playMode == 3) {
                    playerActor.frozen = false;
                    enemyFighter.frozen = true;
                    playerActor.invincible = false;
                    enemyFighter.invincible = true;
                    enemyFighter.flipped = false;
                    playerActor.hidden = false;
                    enemyFighter.hidden = true;
                    playerActor.lockedDir = -1;
                    enemyFighter.lockedDir = -1;
                    roundNumber = 1;
                    playerRoundWins = 0;
                    enemyRoundWins = 0;
                    playerActor.health = 100;
                    enemyFighter.health = 100;
                    playerActor.resetState();
                    enemyFighter.resetState();
                    countdown = roundTimeLimit;
                    clockRunning = true;
                    timeScale = 256;
                } else {
                    playerActor.frozen = false;
                    enemyFighter.frozen = false;
                    playerActor.invincible = false;
                    enemyFighter.invincible = false;
                    clockRunning = true;
                }
                resetFighterPositions();
                break;
            }
            case 5: {
                timeScale = 76;
                clockRunning = false;
                // getLeader() returns null on an undecided tie, so awardPoints can receive null
                // here.
                awardPoints(getLeader());
                break;
            }
            case 6: {
                clockRunning = false;
                playerActor.frozen = true;
                enemyFighter.frozen = true;
                playerActor.invincible = true;
                enemyFighter.invincible = true;
                playerActor.setAction(0);
                enemyFighter.setAction(0);
                snapUnitToGround(playerActor);
                snapUnitToGround(enemyFighter);
                awardPoints(getLeader());
                break;
            }
            case 7: {
                playerActor.resetState();
                enemyFighter.resetState();
                resetComboDisplay();
                Actor winner = getLeader();
                if (winner != null) {
                    snapUnitToGround(winner);
                    winner.setAction(27);
                    if (winner == playerActor) {
                        // The marker index is the win count before this win, and the counter is
                        // raised afterwards.
                        roundMarks[0][playerRoundWins] = 1;
                        playerRoundWins++;
                    } else if (winner == enemyFighter) {
                        roundMarks[1][enemyRoundWins] = 1;
                        enemyRoundWins++;
                    }
                }
                break;
            }
            case 8: {
                playerActor.resetState();
                enemyFighter.resetState();
                // Only a win by playerActor adds to a score, and only in modes 1, 2 and 4.
                if (getLeader() == playerActor) {
                    switch (playMode) {
                        case 1:
                            arcadeScore += playerActor.totalScore;
                            break;
                        case 2:
                            storyScore += playerActor.totalScore;
                            break;
                        case 4:
                            stageScore += playerActor.totalScore;
                    }
                }
                break;
            }
            case 9: {
                timeScale = 256;
                playerActor.setAction(0);
                playerActor.health = 100;
                enemyFighter.setAction(0);
                enemyFighter.health = 100;
                resetFighterPositions();
                roundNumber++;
                countdown = roundTimeLimit;
                break;
            }
            case 10: {
                // Each entry in mode 4 spends one continuesLeft, saves state and drains
                // playerActor's health.
                if (playMode == 4 && continuesLeft >= 0) {
                    continuesLeft--;
                    setIconStates(5, 4);
                    saveState();
                    playerActor.health = 0;
                    break;
                }
                break;
            }
            case 11: {
                playerActor.setAction(0);
                enemyFighter.setAction(0);
                initRoundMarks();
                resetFighterPositions();
                break;
            }
            case 12: {
                snapUnitToGround(enemyFighter);
                enemyFighter.setAction(27);
                break;
            }
            case 13: {
                startDialog(0);
                break;
            }
            case 14: {
                startDialog(1);
                break;
            }
            case 15: {
                startDialog(2);
                break;
            }
            case 16: {
                awardClearRewards(0);
                resetComboDisplay();
                break;
            }
            case 18: {
                // Both rows are marked at the current counts, before the increments. The callers
                // raise playerRoundWins and enemyRoundWins only after setPhase(18) returns, so this order
                // has to stay.
                roundMarks[0][playerRoundWins] = 1;
                roundMarks[1][enemyRoundWins] = 1;
                playerActor.resetState();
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
        if (playerActor.health <= 0 || enemyFighter.health <= 0)
            return true;
        return false;
    }

    /**
     * Setting a push also clears its accumulator. Actors other than the two fighters are ignored.
     */
    public static void setPush(Actor actor, int pushValue) {
        if (actor == playerActor) {
            p1Push = pushValue;
            p1PushAcc = 0;
        } else if (actor == enemyFighter) {
            p2Push = pushValue;
            p2PushAcc = 0;
        }
    }

    /**
     * Any actor other than playerActor is saved into the P2 slots.
     */
    public static void saveMove(Actor fa) {
        if (playerActor == null || enemyFighter == null)
            return;
        if (fa == playerActor) {
            savedP1Stance = fa.moveStance;
            savedP1Range = fa.moveRange;
            savedP1Action = fa.moveAction;
        } else {
            savedP2Stance = fa.moveStance;
            savedP2Range = fa.moveRange;
            savedP2Action = fa.moveAction;
        }
    }

    public static boolean isInHistory(Actor fa) {
        if (playerActor == null || enemyFighter == null)
            return false;
        // If fa is neither fighter, the opponent is taken to be enemyFighter.
        Actor other = fa == enemyFighter ? playerActor : enemyFighter;
        int playerIdx = other == playerActor ? 0 : 1;
        short otherStance = other.moveStance;
        short otherRange = other.moveRange;
        short otherAction = other.moveAction;

        // Only the first 30 stored entries are scanned, however many were recorded. An opponent
        // moveStance of 255 matches any recorded face value.
        for (int i = 0; i < (historyLength <= 30 ? historyLength : 30); i++) {
            loadHistory(i);
            if (playerIdx == histPlayer && (otherStance == histStance || otherStance == 255) && otherRange == histRange
                    && otherAction == histAction) {
                return true;
            }
        }
        return false;
    }

    public static void recordHistory(Actor fa) {
        if (playerActor == null || enemyFighter == null)
            return;
        // Each entry stores the values saved for the opponent of fa, so owner 0 means playerActor's
        // data. isInHistory reads the opponent the same way.
        if (enemyFighter == fa) {
            histPlayer = 0;
            histStance = savedP1Stance;
            histRange = savedP1Range;
            histAction = savedP1Action;
        } else {
            histPlayer = 1;
            histStance = savedP2Stance;
            histRange = savedP2Range;
            histAction = savedP2Action;
        }
        // historyLength keeps counting after the array is full, so only the first historyEntries.length
        // moves are stored and later ones are dropped.
        if (historyLength < historyEntries.length)
            historyEntries[historyLength] = (histAction & 255) | (histRange & 255) << 8 | (histStance & 255) << 16 | (histPlayer & 255) << 24;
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

    public static String getFighterName(int fighterIndex) {
        return decodeText(getPageData(AngleMath.fighterNameIds[fighterIndex]));
    }

	private static void update() {
		int i;
		Actor entity;
		if (resizePending) {
			onResize();
			resizePending = false;
		}
		if (!cheatsChecked) {
			// cheats are switched on through an application property
			try {
				String cheatsProperty = ((MIDlet)game).getAppProperty("Cheats-Enabled");
				if (cheatsProperty.trim().compareTo("true") == 0) {
					cheatsEnabled = true;
				}
			} catch (Exception exception) {
			}
			cheatsChecked = true;
		} else if (cheatsEnabled && (cheatFlags & 1) != 0) {
			cheatFlags = 0;
			if (enemyFighter != null) {
				enemyFighter.health = 0;
				enemyFighter.setAction(20);
			} else if (playerActor != null) {
				playerActor.health = 100;
			}
			if (playerRef != null) {
				playerRef.health = 100;
			}
			if (stageEnemies != null) {
				for (i = 0; i < stageEnemies.length; i++) {
					if (stageEnemies[i] != null) {
						stageEnemies[i].health = 0;
						stageEnemies[i].setAction(20);
					}
				}

			}
		}
		// timeScale is a multiplier with 8 fractional bits, where 256 means 1.0. For example, a
		// frameDelta of 40 with a timeScale of 384 gives 60.
		scaledDelta = frameDelta * timeScale >> 8;
		tickStep = timeScale >> 8;
		modeTime += scaledDelta;
		// Transitions are handled first, so the per-mode update below already runs for the new
		// mode in the same tick.
		switch (modeState) {
			default:
				break;

			case 50:
				if (entryState != 0 && !endingShown) {
					showEndScreen(playerFighterId, true);
				}
				break;

			case 110:
				if (entryState != 0 && !endingShown) {
					showEndScreen(playerFighterId, true);
				}
				break;

			case 170:
				if (entryState != 0 && !endingShown) {
					showEndScreen(stageFighter, true);
				}
				break;

			case 190:
				if (modeTime > 5000 || wasKeyPressed(4096L, 4096L)) {
					switchScene(2, true);
				}
				break;

			case 20:
				if (matchOver) {
					if (playerActor == getLeader()) {
						// When the leader is chosen, the round count goes up. Reaching arcadeLength
						// ends the run. Otherwise the enemy colour is recorded so that isUnfoughtOpponent
						// can refuse it later.
						if (++arcadeWins == arcadeLength) {
							enterMode(50);
							beatenCount = 0;
						} else {
							savedPlayerPick = playerFighter;
							nextFightPending = true;
							setNextState(80);
							keepRunScores = true;
							beatenFighters[beatenCount] = (byte)enemyFighterId;
							beatenCount++;
						}
					} else {
						beatenCount = 0;
						enterMode(40);
					}
				}
				break;

			case 80:
				int sequenceLength = AngleMath.storyLadders[storyFighter].length;
				if (matchOver) {
					if (playerActor == getLeader()) {
						storyStep++;
						if (storyStep == sequenceLength) {
							enterMode(110);
						} else {
							savedStoryStep = storyStep;
							keepRunScores = true;
							savedPlayerPick = playerFighter;
							nextFightPending = true;
							setNextState(80);
						}
					} else {
						enterMode(100);
					}
				}
				break;
		}
		
		switch (modeState) {
		default:
			break;
		case 20:
			updateBattle();
			break;

		case 40:
			if(endingShown){updateEndScreen();}
			break;

		case 50:
			if (entryState == 0) {
				modeTime = 0;
				updateNameEntry();
			}
			if(endingShown){updateEndScreen();}
			break;

		case 110:
			if (entryState == 0) {
				modeTime = 0;
				updateNameEntry();
			}
			if(endingShown){updateEndScreen();}
			break;

		case 170:
			if (entryState == 0) {
				modeTime = 0;
				updateNameEntry();
			}
			if(endingShown){updateEndScreen();}
			break;

		case 80:
			updateBattle();
			break;

		case 100:
			if(endingShown){updateEndScreen();}
			break;

		case 160:
			if(endingShown){updateEndScreen();}
			break;

		case 130:
		case 180:
			updateBattle();
			break;

		case 150:
			if ((pickupTextTimer -= frameDelta) < 0) {
				pickupTextTimer = 0;
			}
			if (stageState != 6) {
				if (playerRef.health <= 0 && playerRef.grounded && playerRef.action != 20) {
					playerRef.setAction(20);
				}
				if (playerRef.health <= 0 && playerRef.grounded && playerRef.action == 20 && playerRef.isAnimationDone() && stageState != 8 && stageState != 11) {
					if (continuesLeft > 0) {
						setStageState(11);
					} else {
						// continuesLeft was 0 or less, so after this it is negative and resetStats
						// runs below.
						continuesLeft--;
						defeatFlag = true;
					}
				} else {
					int playerPosX = playerRef.position[0], playerPosY = playerRef.position[1];
					setCameraTarget(playerPosX, playerPosY);
					// This assumes effects holds 9 non-null actors.
					for (int enemyIdx = 0; enemyIdx < 9; enemyIdx++) {
						entity = stageEnemies[enemyIdx];
						if (entity.position[0] < playerRef.position[0]) {
							entity.facing = 1;
						} else {
							entity.facing = -1;
						}
					}

					if (pickupActive) {
						pickupTime += scaledDelta;
						if (pickupTime > 5000) {
							pickupVisible = false;
							pickupActive = false;
							pickupTime = 0;
						} else {
							// During the last 1000 of 5000 ticks the hint blinks, switching every
							// 200 ticks.
							if (pickupTime > 4000) {
								pickupVisible = pickupTime / 200 % 2 == 0;
							} else {
								pickupVisible = true;
							}
							playerPosX = playerRef.position[0] >> 8;
							playerPosY = playerRef.position[1] >> 8;
							// The player is within the pickup zone when, in whole units, x is
							// between -16 and 16 and y is between -32 and 0.
							if (playerPosX >= -16 && playerPosX <= 16 && playerPosY >= -32 && playerPosY <= 0) {
								pickupVisible = false;
								pickupActive = false;
								pickupTime = 0;
								// Health is capped at 100. For example, 80 + 30 + 1 * 10 = 120 is
								// stored as 100.
								playerRef.health = playerRef.health + 30 + healthBonus * 10 > 100 ? 100 : playerRef.health + 30 + healthBonus * 10;
								pickupTextTimer = 2000;
							}
						}
					}
					if (stageState == 6 || stageState == 2) {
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
				if (continuesLeft < 0) {
					resetStats();
					saveStatsRecord();
				}
				enterMode(160);
			}
			if (stagesCleared) {
				enterMode(170);
			}
			break;
		}
		if (soundMode == 2 && musicPending) {
			if (32770 + arenaIndex != -1) {
				playSound(32770 + arenaIndex, -1);
			}
			musicPending = false;
		}
	}

	private static Actor loadActor(int fighterType, int j, int tablesCached, int l) {
		// At most 14 actors are live. A call past that returns null, and callers must allow for
		// it.
		if (actorCount < 14) {
			Actor actor = actors[actorCount];
			if (fighterSprites[fighterType] == null) {
				// The bar sprite is loaded once per type and kept for later actors of that type.
				// Variant 7 also gets its page colours set.
				fighterSprites[fighterType] = loadSprite("fs", 16, fighterArchiveOffsets, 0 + (fighterType << 1), true, true);
				if (l == 7) {
					applyCustomPalette(fighterSprites[fighterType], typeFighters[fighterType], customPalettes[typeFighters[fighterType]]);
				}
				fighterSprites[fighterType].setVariant(l);
			}
			actor.setup(fighterType, j, 0, l);
			// The argument tablesCached is ignored and reused as a flag: 1 when all four tables for fighterType
			// are already built. Then they are reused and not parsed again, though the entry is
			// still read.
			tablesCached = poseData[fighterType] != null && attackRows[fighterType] != null && actionAnims[fighterType] != null && actionMoves[fighterType] != null ? 1 : 0;
			setArchive("gc", fighterDataOffsets);
			byte data[] = readEntry(fighterType);
			// j is now the read offset into the entry. The reads below must follow the entry's
			// byte layout exactly, since every field moves the offset.
			j = 0;
			if (tablesCached == 0) {
				j++;
				l = readUnsignedByte(data, 0);
				// Each frame takes four slots: a one-short header, 8 shorts per part, 5 extra
				// shorts, and a fourth slot left empty. For example, 3 frames give 12 slots.
				poseData[fighterType] = new short[l << 2][];
			} else {
				l = poseData[fighterType].length / 4;
			}
			// Four ints per frame: the smallest second field, the largest third field, the last
			// field of whichever part set one of them, and a value filled in at the end. -1 marks
			// a slot not yet set.
			actor.bounds = new int[l << 2];
			for (int boundsIndex = 0; boundsIndex < actor.bounds.length; boundsIndex++) {
				actor.bounds[boundsIndex] = -1;
			}

			for (int pose = 0; pose < l; pose++) {
				int frameSlot = pose << 2;
				int partCountOrSlot;
				if (tablesCached == 0) {
					poseData[fighterType][frameSlot] = new short[1];
					poseData[fighterType][frameSlot][0] = readUnsignedByte(data, j++);
					partCountOrSlot = readUnsignedByte(data, j++);
					poseData[fighterType][frameSlot + 1] = new short[partCountOrSlot << 3];
				} else {
					partCountOrSlot = poseData[fighterType][frameSlot + 1].length / 8;
				}
				for (int partNum = 0; partNum < partCountOrSlot; partNum++) {
					int partOffset = partNum << 3;
					int partsSlot = frameSlot + 1;
					if (tablesCached == 0) {
						poseData[fighterType][partsSlot][partOffset] = readUnsignedByte(data, j++);
						poseData[fighterType][partsSlot][partOffset + 1] = (short) readLittleEndianShort(data, j);
						j += 2;
						poseData[fighterType][partsSlot][partOffset + 2] = (short) readLittleEndianShort(data, j);
						j += 2;
						poseData[fighterType][partsSlot][partOffset + 3] = (short) ((readSignedByte(data, j++) << 5) / 32);
						poseData[fighterType][partsSlot][partOffset + 4] = (short) ((readSignedByte(data, j++) << 5) / 32);
						poseData[fighterType][partsSlot][partOffset + 5] = (short) ((readSignedByte(data, j++) << 5) / 32);
						poseData[fighterType][partsSlot][partOffset + 6] = (short) ((readSignedByte(data, j++) << 5) / 32);
						poseData[fighterType][partsSlot][partOffset + 7] = (short) readSignedByte(data, j++);
					}
					int poseBoundsBase;
					// Only parts whose first field is non-zero count toward the frame bounds.
					if (poseData[fighterType][partsSlot][partOffset] != 0) {
						poseBoundsBase = pose << 2;
						int partA = poseData[fighterType][partsSlot][partOffset + 1];
						int partB = poseData[fighterType][partsSlot][partOffset + 2];
						int partRef = poseData[fighterType][partsSlot][partOffset + 7];
						if (actor.bounds[poseBoundsBase] > partA || actor.bounds[poseBoundsBase] == -1) {
							actor.bounds[poseBoundsBase] = partA;
							actor.bounds[poseBoundsBase + 2] = partRef;
						}
						if (actor.bounds[poseBoundsBase + 1] < partB || actor.bounds[poseBoundsBase + 1] == -1) {
							actor.bounds[poseBoundsBase + 1] = partB;
							actor.bounds[poseBoundsBase + 2] = partRef;
						}
					}
				}
				if (tablesCached == 0) {
					poseData[fighterType][(pose << 2) + 2] = new short[5];
					int extraOffset = 0;
					// This loop runs exactly once and reads one 5-short record of 9 bytes.
					while (extraOffset <= 0) {
						partCountOrSlot = frameSlot + 2;
						poseData[fighterType][partCountOrSlot][extraOffset] = (short) readSignedByte(data, j++);
						poseData[fighterType][partCountOrSlot][extraOffset + 1] = readUnsignedShort(data, j);
						j += 2;
						poseData[fighterType][partCountOrSlot][extraOffset + 2] = readUnsignedShort(data, j);
						j += 2;
						poseData[fighterType][partCountOrSlot][extraOffset + 3] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						poseData[fighterType][partCountOrSlot][extraOffset + 4] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						extraOffset += 5;
					}
				}
			}

			if (tablesCached == 0) {
				l = readUnsignedByte(data, j++);
				attackRows[fighterType] = new short[l * 6];
				for (int attackRow = 0; attackRow < l; attackRow++) {
					int attackOffset = attackRow * 6;
					attackRows[fighterType][attackOffset] = (short) ((readUnsignedShort(data, j) << 5) / 32);
					j += 2;
					attackRows[fighterType][attackOffset + 1] = readUnsignedShort(data, j);
					j += 2;
					// Slots 3 and 2 are read in that order, so the stored order differs from the
					// byte order.
					attackRows[fighterType][attackOffset + 3] = (short) readLittleEndianShort(data, j);
					j += 2;
					attackRows[fighterType][attackOffset + 2] = (short) readLittleEndianShort(data, j);
					j += 2;
					attackRows[fighterType][attackOffset + 4] = (short) readLittleEndianShort(data, j);
					j += 2;
					attackRows[fighterType][attackOffset + 5] = readUnsignedByte(data, j++);
				}

			}
			if (tablesCached == 0) {
				actionAnims[fighterType] = new byte[68];
				actor.frameMask = 0L;
				for (int readAction = 0; readAction < 68; readAction++) {
					actionAnims[fighterType][readAction] = (byte) readUnsignedByte(data, j++);
					// Java uses only the low 6 bits of a long shift count, so values of 64 or
					// more, and negative bytes, wrap onto lower bits.
					actor.frameMask |= 1L << actionAnims[fighterType][readAction];
				}
				// This copy runs after the mask is built, so the mask holds the values as read.
				actionAnims[fighterType][45] = actionAnims[fighterType][56];
				actionAnims[fighterType][47] = actionAnims[fighterType][58];
			} else {
				actor.frameMask = 0L;
				for (int cachedAction = 0; cachedAction < 68; cachedAction++) {
					actor.frameMask |= 1L << actionAnims[fighterType][cachedAction];
				}

			}
			if (tablesCached == 0) {
				actionMoves[fighterType] = new short[28][];
				for (int movesAction = 0; movesAction < 28; movesAction++) {
					short entryCount = readUnsignedByte(data, j++);
					actionMoves[fighterType][movesAction] = new short[entryCount * 6];
					for (int moveIndex = 0; moveIndex < entryCount; moveIndex++) {
						int moveOffset = moveIndex * 6;
						actionMoves[fighterType][movesAction][moveOffset] = (short) readLittleEndianShort(data, j);
						j += 2;
						actionMoves[fighterType][movesAction][moveOffset + 1] = (short) readLittleEndianShort(data, j);
						j += 2;
						actionMoves[fighterType][movesAction][moveOffset + 2] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						actionMoves[fighterType][movesAction][moveOffset + 3] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						actionMoves[fighterType][movesAction][moveOffset + 4] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						actionMoves[fighterType][movesAction][moveOffset + 5] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
					}

				}
			}
			int animCount = 0;
			if (tablesCached == 0) {
				l = readUnsignedByte(data, j++);
				animRecords[fighterType] = new short[l << 3];
				int animIndex = -1;
				for (int recordIndex = 0; recordIndex < l; recordIndex++) {
					animRecords[fighterType][(recordIndex << 3) + 1] = readUnsignedByte(data, j++);
					animRecords[fighterType][(recordIndex << 3) + 2] = readUnsignedByte(data, j++);
					animRecords[fighterType][(recordIndex << 3) + 3] = (short) readLittleEndianShort(data, j);
					j += 2;
					animRecords[fighterType][(recordIndex << 3) + 4] = (short) readLittleEndianShort(data, j);
					j += 2;
					animRecords[fighterType][(recordIndex << 3) + 5] = readUnsignedByte(data, j++);
					animRecords[fighterType][(recordIndex << 3) + 6] = readUnsignedByte(data, j++);
					animRecords[fighterType][(recordIndex << 3) + 7] = (short) readLittleEndianShort(data, j);
					j += 2;
					// a zero in the second slot starts a new animation
					if (animRecords[fighterType][(recordIndex << 3) + 1] == 0) {
						animIndex++;
					}
					animRecords[fighterType][recordIndex << 3] = (short) animIndex;
				}

				animCount = animIndex + 1;
			} else {
				// Cached tables keep the animation index in slot 0 of each 8-short record, so the
				// last record's slot 0 plus one is the count. "-" binds before "<<", so 80 shorts
				// give (10 - 1) << 3 = 72, the start of the last record.
				animCount = animRecords[fighterType][(animRecords[fighterType].length / 8 - 1 << 3)] + 1;
			}
			closeArchive();
			actor.animations = new short[animCount][][];
			int lastAnim = -1;
			int animRows = -1;
			// Each animation needs one row more than it has records, because record n writes rows
			// n and n + 1. A group starts at 2 rows and adds one per further record, so 3 records
			// give 4 rows. Records must come grouped by rising index.
			for (int recordStart = 0; recordStart < animRecords[fighterType].length; recordStart += 8) {
				int groupAnim;
				if ((groupAnim = animRecords[fighterType][recordStart]) > lastAnim) {
					if (lastAnim >= 0) {
						actor.animations[lastAnim] = new short[animRows][6];
					}
					animRows = 2;
				} else {
					animRows++;
				}
				lastAnim = groupAnim;
			}

			actor.animations[lastAnim] = new short[animRows][6];
			int stepRow = 0;
			short boxes[] = animRecords[fighterType];
			// stepRow starts at 0, so the first group needs no reset even though lastAnim still holds the
			// last index from the sizing loop.
			for (int boxStart = 0; boxStart < boxes.length; boxStart += 8) {
				int boxAnim;
				if ((boxAnim = boxes[boxStart]) > lastAnim) {
					stepRow = 0;
				}
				short partId = boxes[boxStart + 2];
				short childId = boxes[boxStart + 6];
				short depth = boxes[boxStart + 7];
				short offsetX = boxes[boxStart + 3];
				short offsetY = boxes[boxStart + 4];
				short flags = boxes[boxStart + 5];
				byte layer = -1;
				if ((flags & 0x30) != 0) {
					layer = 6;
				}
				// When both bit groups are set, 0xc0 wins and the layer is 7.
				if ((flags & 0xc0) != 0) {
					layer = 7;
				}
				// Row stepRow + 1 gets the child data. The next record then overwrites its slot 0 with
				// that record's part id, so a child id stays in slot 0 only on a group's last row.
				int childRow = stepRow + 1;
				actor.animations[boxAnim][stepRow][0] = partId;
				actor.animations[boxAnim][childRow][0] = childId;
				actor.animations[boxAnim][childRow][1] = -1;
				actor.animations[boxAnim][childRow][2] = (short) layer;
				actor.animations[boxAnim][childRow][3] = offsetX;
				actor.animations[boxAnim][childRow][4] = offsetY;
				actor.animations[boxAnim][childRow][5] = depth;
				if (stepRow == 0) {
					actor.animations[boxAnim][stepRow][2] = actor.partIndex(partId);
					actor.animations[boxAnim][stepRow][3] = 0;
					actor.animations[boxAnim][stepRow][4] = 0;
					actor.animations[boxAnim][stepRow][5] = 0;
				}
				lastAnim = boxAnim;
				stepRow++;
			}

			for (int boundsBase = 0; boundsBase < actor.bounds.length; boundsBase += 4) {
				int tableRow;
				if ((tableRow = actor.bounds[boundsBase + 2]) != -1) {
					actor.bounds[boundsBase + 3] = attackRows[fighterType][tableRow * 6 + 4];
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

	private static void releaseActors() {
		actorGrid = null;
		fighterSprites = null;
		actors = null;
		playerRef = null;
		playerActor = null;
		enemyFighter = null;
		activeFighter = null;
		actionMoves = null;
		poseData = null;
		attackRows = null;
		actionAnims = null;
		animRecords = null;
		pickupSprite = null;
		footShadowSprite = null;
	
	}

	private static boolean isAllowedOpponent(int index) {
		byte opponentId = cellFighters[index];
		// On the last round, opponent 7 is allowed only when playerFighter is not 7, and opponent 2 only
		// when it is. On other rounds opponent 7 is never allowed, and opponent 2 is refused when
		// playerFighter is 7.
		if (arcadeWins == arcadeLength - 1) {
			if (opponentId == 7) {
				if (7 != playerFighter) {
					return true;
				} else {
					return false;
				}
			} else if (7 != playerFighter) {
				return false;
			} else if (opponentId == 2) {
				return true;
			} else {
				return false;
			}
		} else if (opponentId == 7 || opponentId == 2 && playerFighter == 7) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean isUnfoughtOpponent(int cellIndex) {
		byte opponentId = cellFighters[cellIndex];
		// Only the first beatenCount entries of beatenFighters count as used.
		for (int i = 0; i < beatenCount; i++) {
			if (opponentId == beatenFighters[i]) {
				return false;
			}
		}

		return true;
	}

	private static void onResize() {
		// For example, a height of 320 puts the ground at 120.
		barOpening = screenHeight * 3 / 8;
		resetCameraState();
		updateCamera();
		if (endingShown) {
			// "+" binds before "<<", so the centre is shifted into 8 fractional bits: a width of
			// 240 with cameraLeft at 0 gives 120 << 8 = 30720. activeFighter must be set whenever
			// music is enabled.
			activeFighter.position[0] = screenWidth / 2 + cameraLeft << 8;
			activeFighter.position[1] = screenHeight / 2 + 64 + cameraTop << 8;
		}
	}

	private static void resetGame() {
		// The per-actor tables go first. The scalars reset at the end.
		releaseActors();
		arenaSprite = null;
		arenaLayer = null;
		layerDepths = null;
		boundsBuffer = null;
		historyEntries = null;
		roundMarks = null;
		roundMarkSprite = null;
		overlays = null;
		effectSprite = null;
		itemSprite = null;
		startAnim = null;
		barSprite = null;
		roundBannerSprite = null;
		resultBannerSprite = null;
		digitFont = null;
		roundMarkAnim = null;
		fillPattern = null;
		clearCaches();
		nextEnemySlot = null;
		chapterScript = null;
		stageEnemies = null;
		stagesCleared = false;
		defeatFlag = false;
		stageState = 0;
		sparkRays = null;
		effectData = null;
		overlays = null;
		boundFlags = null;
		boxData = null;
		motionBuffer = null;
		contactData = null;
		unitCounts = null;
		tweenDelay = null;
		tweenDuration = null;
		tweenTime = null;
		tweenDistX = null;
		tweenDistY = null;
		tweenEasing = null;
		baseX = null;
		baseY = null;
		attackData = null;
		actorGrid = null;
		unitState = null;
		otherState = null;
		playerFighterId = 0;
		enemyFighterId = 0;
		playerCostume = 0;
		enemyCostume = 0;
		introLines = null;
		winLines = null;
		loseLines = null;
	}

   /**
    * Runs in four passes over both groups: motion, push-apart, hit tests, then hit delivery. Hits
    * are delivered only after every box pair has been tested, so nothing onHit changes can affect
    * this frame's tests.
    */
   private static void updateUnits() {
      unitGroup = 0;

      while(unitGroup < 2) {
         unitIndex = 0;

         while(unitIndex < unitCounts[unitGroup]) {
            // All four bound bits start set, so a frozen unit or one without state counts as
            // touching no bound.
            boundFlags[unitGroup][unitIndex] = 15;
            unitState = actorGrid[unitGroup][unitIndex].getState();
            // Frozen units skip gravity, moves, tweens and advancing, but the later passes do not
            // check isFrozen and still include them.
            if(!actorGrid[unitGroup][unitIndex].isFrozen() && unitState != null) {
               // With unitState[4] at 256 and scaledDelta at 50, the vertical speed gains 35840
               // * 256 >> 8 = 35840, times 50 / 1000 = 1792.
               if(unitState[1] < boundMaxY) {
                  // accelerate downward while airborne
                  unitState[3] = (int)(unitState[3] + (35840L * unitState[4] >> 8) * scaledDelta / 1000L);
               } else if(tweenEasing[unitGroup][unitIndex] == -1) {
                  // On the floor with no tween running, the unit stops dead.
                  unitState[2] = 0;
                  unitState[3] = 0;
               }

               // Ground moves apply only while y sits exactly on boundMaxY, checked before this
               // frame's advance.
               if(actorGrid[unitGroup][unitIndex].pollGroundMove(motionBuffer, 0) && unitState[1] == boundMaxY) {
                  unitState[2] = motionBuffer[0];
                  unitState[3] = motionBuffer[1];
               }

               if(actorGrid[unitGroup][unitIndex].pollImpulse(motionBuffer, 0)) {
                  // The impulse is divided by the weight: 512 << 8 / 256 gives 512, and a weight
                  // of 512 gives 256. unitState[4] must be nonzero.
                  unitState[2] = (int)(((long)motionBuffer[0] << 8) / (long)unitState[4]);
                  unitState[3] = (int)(((long)motionBuffer[1] << 8) / (long)unitState[4]);
                  // An impulse cancels any running tween.
                  tweenEasing[unitGroup][unitIndex] = -1;
               } else if(actorGrid[unitGroup][unitIndex].pollTween(motionBuffer, 0)) {
                  // Tween slots: tweenEasing is the easing kind, tweenDelay the delay, tweenDuration the
                  // duration, tweenDistX and tweenDistY the x and y distances. The base is the
                  // current position.
                  tweenTime[unitGroup][unitIndex] = 0;
                  tweenDelay[unitGroup][unitIndex] = motionBuffer[1];
                  tweenDuration[unitGroup][unitIndex] = motionBuffer[2];
                  tweenDistX[unitGroup][unitIndex] = motionBuffer[3];
                  tweenDistY[unitGroup][unitIndex] = motionBuffer[4];
                  tweenEasing[unitGroup][unitIndex] = motionBuffer[0];
                  baseX[unitGroup][unitIndex] = unitState[0];
                  baseY[unitGroup][unitIndex] = unitState[1];
               }

               // The position only advances in these modes; otherwise velocities change but the
               // unit does not move.
               if(playMode == 4 || phase == 4 || phase == 5) {
                  advanceUnit();
               }

               // clear one bit for each bound the unit is touching
               if(unitState[1] == boundMaxY) {
                  // Bit 1 is the floor, 2 is boundMinY, 4 is boundMinX and 8 is boundMaxX. A bit
                  // left set means the unit is clear of that bound, which computePushApart
                  // reads.
                  boundFlags[unitGroup][unitIndex] ^= 1;
               }

               if(unitState[1] == boundMinY) {
                  boundFlags[unitGroup][unitIndex] ^= 2;
               }

               if(unitState[0] == boundMinX) {
                  boundFlags[unitGroup][unitIndex] ^= 4;
               }

               if(unitState[0] == boundMaxX) {
                  boundFlags[unitGroup][unitIndex] ^= 8;
               }
            }

            ++unitIndex;
         }

         ++unitGroup;
      }

      // push apart overlapping type 0 boxes of units in different groups
      unitGroup = 0;

      while(unitGroup < 2) {
         unitIndex = 0;

         while(unitIndex < unitCounts[unitGroup]) {
            if((unitState = actorGrid[unitGroup][unitIndex].getState()) != null) {
               for(int boxIdx = 0; boxIdx < actorGrid[unitGroup][unitIndex].getBoxCount(0); ++boxIdx) {
                  if(actorGrid[unitGroup][unitIndex].getBox(0, boxIdx, boxData, otherBoxOffset)) {
                     // ownBoxOffset keeps this unit's box, and the other unit's box is written 5
                     // ints further on so it cannot overwrite it. boxData must hold at least two
                     // 5-int boxes from otherBoxOffset.
                     ownBoxOffset = otherBoxOffset;
                     otherBoxOffset += 5;

                     // Only group 0 is tested against group 1, so each pair is handled once and
                     // units in the same group never push each other.
                     for(int otherGroup = unitGroup + 1; otherGroup < 2; ++otherGroup) {
                        for(int otherIdx = 0; otherIdx < unitCounts[otherGroup]; ++otherIdx) {
                           otherState = actorGrid[otherGroup][otherIdx].getState();

                           for(int otherBox = 0; otherBox < actorGrid[otherGroup][otherIdx].getBoxCount(0); ++otherBox) {
                              if(actorGrid[otherGroup][otherIdx].getBox(0, otherBox, boxData, otherBoxOffset) && computePushApart(classifyCollision(boxData[otherBoxOffset + 1], boxData[otherBoxOffset + 3], boxData[otherBoxOffset + 2], boxData[otherBoxOffset]), contactData, otherGroup, otherIdx)) {
                                 // Box offsets are whole units and positions are in 1/256 units,
                                 // so a push of 3 becomes 768.
                                 unitState[0] += contactData[0] << 8;
                                 unitState[1] += contactData[1] << 8;
                                 // The tween base moves with the unit; otherwise the running tween
                                 // would pull it back.
                                 if(tweenEasing[unitGroup][unitIndex] != -1) {
                                    baseX[unitGroup][unitIndex] += contactData[0] << 8;
                                    baseY[unitGroup][unitIndex] += contactData[1] << 8;
                                 }

                                 if(tweenEasing[otherGroup][otherIdx] != -1) {
                                    baseX[otherGroup][otherIdx] += contactData[2] << 8;
                                    baseY[otherGroup][otherIdx] += contactData[3] << 8;
                                 }

                                 // onBoundary codes: 8 is the floor, 1 is boundMinY, 2 is
                                 // boundMinX and 4 is boundMaxX.
                                 if(unitState[1] > boundMaxY) {
                                    actorGrid[unitGroup][unitIndex].onBoundary(8);
                                    unitState[1] = boundMaxY;
                                    unitState[2] = 0;
                                    unitState[3] = 0;
                                 } else if(unitState[1] < boundMinY) {
                                    actorGrid[unitGroup][unitIndex].onBoundary(1);
                                    unitState[1] = boundMinY;
                                    unitState[3] = 0;
                                 }

                                 if(unitState[0] < boundMinX) {
                                    actorGrid[unitGroup][unitIndex].onBoundary(2);
                                    unitState[0] = boundMinX;
                                    unitState[2] = 0;
                                 } else if(unitState[0] > boundMaxX) {
                                    actorGrid[unitGroup][unitIndex].onBoundary(4);
                                    unitState[0] = boundMaxX;
                                    unitState[2] = 0;
                                 }

                                 // The pushed unit is clamped too, but it gets no onBoundary call.
                                 otherState[0] += contactData[2] << 8;
                                 otherState[1] += contactData[3] << 8;
                                 if(otherState[1] > boundMaxY) {
                                    otherState[1] = boundMaxY;
                                    otherState[2] = 0;
                                    otherState[3] = 0;
                                 } else if(otherState[1] < boundMinY) {
                                    otherState[1] = boundMinY;
                                    otherState[3] = 0;
                                 }

                                 if(otherState[0] < boundMinX) {
                                    otherState[0] = boundMinX;
                                    otherState[2] = 0;
                                 } else if(otherState[0] > boundMaxX) {
                                    otherState[0] = boundMaxX;
                                    otherState[2] = 0;
                                 }
                              }
                           }
                        }
                     }

                     // Restores otherBoxOffset for the next box of the same unit.
                     otherBoxOffset -= 5;
                  }
               }
            }

            ++unitIndex;
         }

         ++unitGroup;
      }

      // test type 1 boxes against the other group's boxes and queue the hits
      priorityHit = -1;
      // priorityHit stays -1 unless queueHit marks an entry.
      unitGroup = 0;

      while(unitGroup < 2) {
         unitIndex = 0;

         while(unitIndex < unitCounts[unitGroup]) {
            for(int boxIdx = 0; boxIdx < actorGrid[unitGroup][unitIndex].getBoxCount(1); ++boxIdx) {
               if(actorGrid[unitGroup][unitIndex].getBox(1, boxIdx, boxData, otherBoxOffset)) {
                  ownBoxOffset = otherBoxOffset;
                  otherBoxOffset += 5;
                  // handleCollisions reads the shared cursors unitGroup, unitIndex, ownBoxOffset
                  // and otherBoxOffset set here.
                  handleCollisions();
                  otherBoxOffset -= 5;
               }
            }

            ++unitIndex;
         }

         ++unitGroup;
      }

      // With no marked entry, every queued hit is delivered in queue order; otherwise only the
      // marked one is.
      if(priorityHit == -1) {
         for(int queued = 0; queued < hitQueueLength; queued += 16) {
            attackData[0] = hitQueue[queued];
            attackData[1] = hitQueue[queued + 1];
            attackData[2] = hitQueue[queued + 2];
            attackData[3] = hitQueue[queued + 3];
            attackData[4] = hitQueue[queued + 4];
            attackData[5] = hitQueue[queued + 5];
            attackData[6] = hitQueue[queued + 6];
            attackData[7] = hitQueue[queued + 7];
            contactData[0] = hitQueue[queued + 8];
            contactData[1] = hitQueue[queued + 9];
            contactData[2] = hitQueue[queued + 10];
            contactData[3] = hitQueue[queued + 11];
            actorGrid[hitQueue[queued + 12]][hitQueue[queued + 13]].onHit(actorGrid[hitQueue[queued + 14]][hitQueue[queued + 15]], attackData, contactData);
         }

         // Delivery empties the queue either way.
         hitQueueLength = 0;
         return;
      }

      attackData[0] = hitQueue[priorityHit];
      attackData[1] = hitQueue[priorityHit + 1];
      attackData[2] = hitQueue[priorityHit + 2];
      attackData[3] = hitQueue[priorityHit + 3];
      attackData[4] = hitQueue[priorityHit + 4];
      attackData[5] = hitQueue[priorityHit + 5];
      attackData[6] = hitQueue[priorityHit + 6];
      attackData[7] = hitQueue[priorityHit + 7];
      contactData[0] = hitQueue[priorityHit + 8];
      contactData[1] = hitQueue[priorityHit + 9];
      contactData[2] = hitQueue[priorityHit + 10];
      contactData[3] = hitQueue[priorityHit + 11];
      actorGrid[hitQueue[priorityHit + 12]][hitQueue[priorityHit + 13]].onHit(actorGrid[hitQueue[priorityHit + 14]][hitQueue[priorityHit + 15]], attackData, contactData);
      hitQueueLength = 0;
   }

   // each queued hit takes 16 ints: 8 of attack data, 4 of contact box, then target and attacker indices
   private static void queueHit(int[] attackInfo, int[] contactBox, int targetGroup, int targetIndex, int attackerGroup, int attackerIndex) {
      // The third and fourth arguments are the struck unit's group and index, and the last two are
      // the attacker's. gaugeRows must hold 16 ints for every hit queued in a frame.
      hitQueue[hitQueueLength + 0] = attackInfo[0];
      hitQueue[hitQueueLength + 1] = attackInfo[1];
      hitQueue[hitQueueLength + 2] = attackInfo[2];
      hitQueue[hitQueueLength + 3] = attackInfo[3];
      hitQueue[hitQueueLength + 4] = attackInfo[4];
      hitQueue[hitQueueLength + 5] = attackInfo[5];
      hitQueue[hitQueueLength + 6] = attackInfo[6];
      hitQueue[hitQueueLength + 7] = attackInfo[7];
      hitQueue[hitQueueLength + 8] = contactBox[0];
      hitQueue[hitQueueLength + 9] = contactBox[1];
      hitQueue[hitQueueLength + 10] = contactBox[2];
      hitQueue[hitQueueLength + 11] = contactBox[3];
      hitQueue[hitQueueLength + 12] = targetGroup;
      hitQueue[hitQueueLength + 13] = targetIndex;
      hitQueue[hitQueueLength + 14] = attackerGroup;
      hitQueue[hitQueueLength + 15] = attackerIndex;
      if((hitQueue[hitQueueLength + 4] & 512) != 0) {
         priorityHit = hitQueueLength;
      }

      hitQueueLength += 16;
   }

   /**
    * Tests the attacking box at ownBoxOffset against both box types of every unit in the other
    * group.
    */
   private static void handleCollisions() {
      boolean hitQueued = false;

      for(int struckGroup = 0; struckGroup < 2; ++struckGroup) {
         if(struckGroup != unitGroup) {
            for(int struckIdx = 0; struckIdx < unitCounts[struckGroup]; ++struckIdx) {
               otherState = actorGrid[struckGroup][struckIdx].getState();

               for(int struckBox = 0; struckBox < actorGrid[struckGroup][struckIdx].getBoxCount(0); ++struckBox) {
                  if(actorGrid[struckGroup][struckIdx].getBox(0, struckBox, boxData, otherBoxOffset) && classifyCollision(boxData[otherBoxOffset + 1], boxData[otherBoxOffset + 3], boxData[otherBoxOffset + 2], boxData[otherBoxOffset]) != 0) {
                     // The fifth slot of the attacking box selects the attack data.
                     actorGrid[unitGroup][unitIndex].getAttackData(attackData, boxData[ownBoxOffset + 4]);
                     computeContactBox(boxData[otherBoxOffset + 1], boxData[otherBoxOffset + 3], boxData[otherBoxOffset + 2], boxData[otherBoxOffset], contactData);
                     // Each call queues at most one hit per attacking box, for the first overlap
                     // found.
                     if(!hitQueued) {
                        queueHit(attackData, contactData, struckGroup, struckIdx, unitGroup, unitIndex);
                        hitQueued = true;
                     }
                  }
               }

               for(int struckBox = 0; struckBox < actorGrid[struckGroup][struckIdx].getBoxCount(1); ++struckBox) {
                  if(actorGrid[struckGroup][struckIdx].getBox(1, struckBox, boxData, otherBoxOffset) && classifyCollision(boxData[otherBoxOffset + 1], boxData[otherBoxOffset + 3], boxData[otherBoxOffset + 2], boxData[otherBoxOffset]) != 0) {
                     actorGrid[unitGroup][unitIndex].getAttackData(attackData, boxData[ownBoxOffset + 4]);
                     computeContactBox(boxData[otherBoxOffset + 1], boxData[otherBoxOffset + 3], boxData[otherBoxOffset + 2], boxData[otherBoxOffset], contactData);
                     if(!hitQueued) {
                        queueHit(attackData, contactData, struckGroup, struckIdx, unitGroup, unitIndex);
                        hitQueued = true;
                     }
                  }
               }
            }
         }
      }

   }

   private static void advanceUnit() {
      // A speed of 2560 with storyStep at 50 moves 2560 * 50 / 1000 = 128.
      unitState[0] += unitState[2] * scaledDelta / 1000;
      unitState[1] += unitState[3] * scaledDelta / 1000;
      long tweenProgress;
      if(tweenEasing[unitGroup][unitIndex] != -1) {
         // The delay runs out before any tween progress is made.
         if(tweenDelay[unitGroup][unitIndex] > 0) {
            tweenDelay[unitGroup][unitIndex] -= tickStep;
         } else {
            tweenTime[unitGroup][unitIndex] += tickStep;
            // Elapsed time is clamped to the duration, so the final frame lands exactly on the
            // end.
            if(tweenTime[unitGroup][unitIndex] > tweenDuration[unitGroup][unitIndex]) {
               tweenTime[unitGroup][unitIndex] = tweenDuration[unitGroup][unitIndex];
            }

            tweenProgress = 0L;
            // t is progress in 1/256 steps. Kinds other than 0 to 3 leave it 0, which holds the
            // unit at its base.
            switch(tweenEasing[unitGroup][unitIndex]) {
            case 0:
               tweenProgress = Easing.easeIn(tweenTime[unitGroup][unitIndex] << 8, tweenDuration[unitGroup][unitIndex] << 8);
               break;
            case 1:
               tweenProgress = Easing.easeOut(tweenTime[unitGroup][unitIndex] << 8, tweenDuration[unitGroup][unitIndex] << 8);
               break;
            case 2:
               tweenProgress = Easing.easeInOut(tweenTime[unitGroup][unitIndex] << 8, tweenDuration[unitGroup][unitIndex] << 8);
               break;
            case 3:
               if(tweenDuration[unitGroup][unitIndex] != 0) {
                  // Linear: 300 of 600 gives 300 << 8 / 600 = 128, that is half way. A zero
                  // duration leaves t at 0.
                  tweenProgress = (tweenTime[unitGroup][unitIndex] << 8) / tweenDuration[unitGroup][unitIndex];
               }
            }

            // The tween ends here, but this frame still applies the final t.
            if(tweenTime[unitGroup][unitIndex] == tweenDuration[unitGroup][unitIndex]) {
               tweenEasing[unitGroup][unitIndex] = -1;
            }

            // The tween overwrites the position from velocity set above.
            unitState[0] = baseX[unitGroup][unitIndex] + (int)(tweenProgress * tweenDistX[unitGroup][unitIndex] >> 8);
            // The y distance is subtracted, and y is left alone when it is 0, so gravity still
            // acts.
            if(tweenDistY[unitGroup][unitIndex] != 0) {
               unitState[1] = baseY[unitGroup][unitIndex] - (int)(tweenProgress * tweenDistY[unitGroup][unitIndex] >> 8);
            }
         }
      }

      // The floor stops both velocities, boundMinY stops only vertical speed, and the side bounds
      // stop only horizontal speed.
      if(unitState[1] > boundMaxY) {
         actorGrid[unitGroup][unitIndex].onBoundary(8);
         unitState[1] = boundMaxY;
         unitState[2] = 0;
         unitState[3] = 0;
      } else if(unitState[1] < boundMinY) {
         actorGrid[unitGroup][unitIndex].onBoundary(1);
         unitState[1] = boundMinY;
         unitState[3] = 0;
      }

      if(unitState[0] < boundMinX) {
         actorGrid[unitGroup][unitIndex].onBoundary(2);
         unitState[0] = boundMinX;
         unitState[2] = 0;
      } else if(unitState[0] > boundMaxX) {
         actorGrid[unitGroup][unitIndex].onBoundary(4);
         unitState[0] = boundMaxX;
         unitState[2] = 0;
      }

   }

   /**
    * Writes into shifts the shift for the unit at ownBoxOffset ([0], [1]) and for the other unit
    * ([2], [3]). Returns false only for class 0 or unknown classes, leaving all four at 0.
    */
   private static boolean computePushApart(int overlapClass, int[] shifts, int otherUnitGroup, int otherUnitIdx) {
      boolean handled = false;
      shifts[0] = 0;
      shifts[1] = 0;
      shifts[2] = 0;
      shifts[3] = 0;
      switch(overlapClass) {
      case 1:
         shifts[0] = boxData[otherBoxOffset + 1] - boxData[ownBoxOffset + 2] - 1;
         if((boundFlags[otherUnitGroup][otherUnitIdx] & 1) == 1) {
            shifts[1] = boxData[otherBoxOffset] - boxData[ownBoxOffset + 3];
         }

         handled = true;
         break;
      case 2:
         shifts[0] = boxData[otherBoxOffset + 2] - boxData[ownBoxOffset + 1] + 1;
         if((boundFlags[otherUnitGroup][otherUnitIdx] & 1) == 1) {
            shifts[1] = boxData[otherBoxOffset] - boxData[ownBoxOffset + 3];
         }

         handled = true;
         break;
      // When neither side is pinned, each moves half: with a gap of -10, this unit moves -6 and
      // the other +6. A unit pinned at a side bound never moves.
      case 3:
         if((boundFlags[unitGroup][unitIndex] & 4) == 4 && (boundFlags[otherUnitGroup][otherUnitIdx] & 8) == 8) {
            shifts[0] = (boxData[otherBoxOffset + 1] - boxData[ownBoxOffset + 2] >> 1) - 1;
            shifts[2] = (boxData[ownBoxOffset + 2] - boxData[otherBoxOffset + 1] >> 1) + 1;
         } else if((boundFlags[unitGroup][unitIndex] & 4) == 4) {
            shifts[0] = boxData[otherBoxOffset + 1] - boxData[ownBoxOffset + 2] - 1;
         } else if((boundFlags[otherUnitGroup][otherUnitIdx] & 8) == 8) {
            shifts[2] = boxData[ownBoxOffset + 2] - boxData[otherBoxOffset + 1] + 1;
         }

         handled = true;
         break;
      case 4:
         if((boundFlags[unitGroup][unitIndex] & 8) == 8 && (boundFlags[otherUnitGroup][otherUnitIdx] & 4) == 4) {
            shifts[0] = (boxData[otherBoxOffset + 2] - boxData[ownBoxOffset + 1] >> 1) + 1;
            shifts[2] = (boxData[ownBoxOffset + 1] - boxData[otherBoxOffset + 2] >> 1) - 1;
         } else if((boundFlags[unitGroup][unitIndex] & 8) == 8) {
            shifts[0] = boxData[otherBoxOffset + 2] - boxData[ownBoxOffset + 1] + 1;
         } else if((boundFlags[otherUnitGroup][otherUnitIdx] & 4) == 4) {
            shifts[2] = boxData[ownBoxOffset + 1] - boxData[otherBoxOffset + 2] - 1;
         }

         handled = true;
         break;
      // Classes 5 and 6 move only the other unit.
      case 5:
         shifts[2] = boxData[ownBoxOffset + 2] - boxData[otherBoxOffset + 1] + 1;
         if((boundFlags[unitGroup][unitIndex] & 1) == 1) {
            shifts[3] = boxData[ownBoxOffset] - boxData[otherBoxOffset + 3];
         }

         handled = true;
         break;
      case 6:
         shifts[2] = boxData[ownBoxOffset + 1] - boxData[otherBoxOffset + 2] - 1;
         if((boundFlags[unitGroup][unitIndex] & 1) == 1) {
            shifts[3] = boxData[ownBoxOffset] - boxData[otherBoxOffset + 3];
         }

         handled = true;
      }

      return handled;
   }

   // 0: no overlap; 1-6: side and height band of the overlap
   private static int classifyCollision(int otherLeft, int otherBottom, int otherRight, int otherTop) {
      // The overlap test is strict, so touching edges do not count. It accepts either corner
      // order, as long as both boxes use the same one.
      if((boxData[ownBoxOffset + 1] < otherRight && boxData[ownBoxOffset + 2] > otherLeft || boxData[ownBoxOffset + 1] > otherRight && boxData[ownBoxOffset + 2] < otherLeft) && (boxData[ownBoxOffset] < otherBottom && boxData[ownBoxOffset + 3] > otherTop || boxData[ownBoxOffset] > otherBottom && boxData[ownBoxOffset + 3] < otherTop)) {
         // If the other box spans 0 to 40, a box ending before 10 falls in band 1/2, and one
         // starting after 30 in band 5/6.
         if(boxData[ownBoxOffset + 3] < otherTop + (otherBottom - otherTop >> 2)) {
            // The even code means this box's centre lies beyond the other's along the first axis.
            return boxData[ownBoxOffset + 2] + boxData[ownBoxOffset + 1] > otherRight + otherLeft?2:1;
         } else if(boxData[ownBoxOffset] < otherBottom && boxData[ownBoxOffset] > otherBottom - (otherBottom - otherTop >> 2)) {
            return boxData[ownBoxOffset + 2] + boxData[ownBoxOffset + 1] > otherRight + otherLeft?6:5;
         } else {
            return boxData[ownBoxOffset + 2] + boxData[ownBoxOffset + 1] > otherRight + otherLeft?4:3;
         }
      } else {
         return 0;
      }
   }

   /**
    * out[1] and out[2] bound the contact along the first axis, and out[0] and out[3] along the
    * second. overlapX and overlapY are overlap widths capped at each box's size.
    */
   private static void computeContactBox(int x1, int y1, int x2, int y2, int[] out) {
      int overlapX = 0;
      int overlapY = 0;
      if(boxData[ownBoxOffset + 2] > x1 && boxData[ownBoxOffset + 1] < x1) {
         overlapX = boxData[ownBoxOffset + 2] - x1 <= x2 - x1?boxData[ownBoxOffset + 2] - x1:x2 - x1;
      } else if(boxData[ownBoxOffset + 1] < x2) {
         overlapX = x2 - boxData[ownBoxOffset + 1] <= boxData[ownBoxOffset + 2] - boxData[ownBoxOffset + 1]?x2 - boxData[ownBoxOffset + 1]:boxData[ownBoxOffset + 2] - boxData[ownBoxOffset + 1];
      }

      if(boxData[ownBoxOffset] < y1) {
         overlapY = y1 - boxData[ownBoxOffset] <= y1 - y2?y1 - boxData[ownBoxOffset]:y1 - y2;
      } else if(boxData[ownBoxOffset + 3] < y2) {
         overlapY = y2 - boxData[ownBoxOffset + 3] <= boxData[ownBoxOffset] - boxData[ownBoxOffset + 3]?y2 - boxData[ownBoxOffset + 3]:boxData[ownBoxOffset] - boxData[ownBoxOffset + 3];
      }

      int left = x1 <= boxData[ownBoxOffset + 2]?x1:boxData[ownBoxOffset + 2];
      int right = x2 <= boxData[ownBoxOffset + 1]?x2:boxData[ownBoxOffset + 1];
      int bottom = y2 >= boxData[ownBoxOffset + 3]?y2:boxData[ownBoxOffset + 3];
      int top = y1 >= boxData[ownBoxOffset]?y1:boxData[ownBoxOffset];
      if(right > left) {
         left = right;
      }

      if(top < bottom) {
         bottom = top;
      }

      out[0] = bottom;
      out[3] = bottom + overlapY;
      out[1] = left;
      out[2] = left + overlapX;
   }

   /**
    * This reuses the shared cursors unitGroup, unitIndex and unitState, so it overwrites
    * whatever an enclosing loop left in them.
    */
   private static void nudgeUnit(Actor pushedActor, int dx) {
      boolean found = false;
      unitState = pushedActor.getState();
      unitState[0] += dx;
      unitState[1] += 0;
      unitGroup = 0;

      while(unitGroup < 2) {
         unitIndex = 0;

         while(unitIndex < unitCounts[unitGroup]) {
            // If the caller is not registered, the shift still applies, but there is no base shift
            // or clamp.
            if(actorGrid[unitGroup][unitIndex].equals(pushedActor)) {
               found = true;
               break;
            }

            ++unitIndex;
         }

         if(found) {
            break;
         }

         ++unitGroup;
      }

      if(found) {
         if(tweenEasing[unitGroup][unitIndex] != -1) {
            baseX[unitGroup][unitIndex] += dx;
            baseY[unitGroup][unitIndex] += 0;
         }

         // Clamping here leaves the velocities unchanged.
         if(unitState[1] > boundMaxY) {
            actorGrid[unitGroup][unitIndex].onBoundary(8);
            unitState[1] = boundMaxY;
         } else if(unitState[1] < boundMinY) {
            actorGrid[unitGroup][unitIndex].onBoundary(1);
            unitState[1] = boundMinY;
         }

         if(unitState[0] < boundMinX) {
            actorGrid[unitGroup][unitIndex].onBoundary(2);
            unitState[0] = boundMinX;
         } else if(unitState[0] > boundMaxX) {
            actorGrid[unitGroup][unitIndex].onBoundary(4);
            unitState[0] = boundMaxX;
         }

      }
   }

   private static void addUnit(Actor addedActor, int groupIdx) {
      // A group takes up to 11 units, and a new unit starts with no tween.
      if(unitCounts[groupIdx] <= 10) {
         tweenEasing[groupIdx][unitCounts[groupIdx]] = -1;
         actorGrid[groupIdx][unitCounts[groupIdx]++] = addedActor;
      }

   }

   /**
    * Removal swaps in the last unit, so group order is not kept.
    */
   private static void removeUnit(Actor removedActor, int groupIdx) {
      for(int slotIdx = 0; slotIdx < unitCounts[groupIdx]; ++slotIdx) {
         if(actorGrid[groupIdx][slotIdx].equals(removedActor)) {
            --unitCounts[groupIdx];
            // fill the gap with the last unit of the group and its tween slots
            if(slotIdx < unitCounts[groupIdx]) {
               actorGrid[groupIdx][slotIdx] = actorGrid[groupIdx][unitCounts[groupIdx]];
               tweenEasing[groupIdx][slotIdx] = tweenEasing[groupIdx][unitCounts[groupIdx]];
               tweenDelay[groupIdx][slotIdx] = tweenDelay[groupIdx][unitCounts[groupIdx]];
               tweenDuration[groupIdx][slotIdx] = tweenDuration[groupIdx][unitCounts[groupIdx]];
               tweenTime[groupIdx][slotIdx] = tweenTime[groupIdx][unitCounts[groupIdx]];
               tweenDistX[groupIdx][slotIdx] = tweenDistX[groupIdx][unitCounts[groupIdx]];
               tweenDistY[groupIdx][slotIdx] = tweenDistY[groupIdx][unitCounts[groupIdx]];
               baseX[groupIdx][slotIdx] = baseX[groupIdx][unitCounts[groupIdx]];
               baseY[groupIdx][slotIdx] = baseY[groupIdx][unitCounts[groupIdx]];
            }
         }
      }

   }

   /**
    * Only y is set; the velocities are kept.
    */
   private static void snapUnitToGround(Actor groundedActor) {
      unitState = groundedActor.getState();
      unitState[1] = boundMaxY;
   }

   private static void resetCameraState() {
      cameraWidth = screenWidth;
      cameraHeight = screenHeight;
      shakeTimerY = 0;
   }

   private static void setCameraTarget(int focusX, int focusY) {
      cameraTargetX = focusX;
      cameraTargetY = focusY;
   }

  private static void updateCamera() {
    // Ease the camera toward its target in 8.8 fixed point; mode 2 moves at half speed
    if (!isDialogDone() && playMode == 2) {
      // Positions are 8.8 fixed point. The step factor cameraFollowRate*scaledDelta/1000 is the fraction
      // of the remaining gap covered this frame, in 1/256 units. It is capped at 256 so the camera
      // never overshoots its target. For example, speed 512 at 50 ms gives 25, so the camera moves
      // 25/256 (about 10%) of the gap. Mode 2 halves the speed unless isDialogDone() holds.
      cameraPosX += (cameraTargetX - cameraPosX) * (256 <= (cameraFollowRate >> 1) * scaledDelta / 1000 ? 256 : (cameraFollowRate >> 1) * scaledDelta / 1000) >> 8;
      cameraPosY += (cameraTargetY - cameraPosY) * (256 <= (cameraFollowRate >> 1) * scaledDelta / 1000 ? 256 : (cameraFollowRate >> 1) * scaledDelta / 1000) >> 8;
    } else {
      cameraPosX += (cameraTargetX - cameraPosX) * (256 <= cameraFollowRate * scaledDelta / 1000 ? 256 : cameraFollowRate * scaledDelta / 1000) >> 8;
      cameraPosY += (cameraTargetY - cameraPosY) * (256 <= cameraFollowRate * scaledDelta / 1000 ? 256 : cameraFollowRate * scaledDelta / 1000) >> 8;
    }
    // Drop the 8 fractional bits to get whole pixels.
    int viewX = cameraPosX >> 8;
    int viewY = cameraPosY >> 8;
    if (shakeTimerX > 0) {
      if (--shakeTimerX > 0) {
        int posX;
        if ((posX = cameraPosX >> 8) <= 0) {
          if (shakeTimerX % 2 != 0) {}
          shakeOffsetX = 0;
        } else if (posX > 0) {
          shakeOffsetX = 0;
        }
      }
      viewX = 0;
    } else {
      shakeOffsetX = 0;
    }
    if (shakeTimerY > 0) {
      if (--shakeTimerY > 0) {
        if (shakeTimerY % 2 == 0) {
          shakeOffsetY = -1;
        } else {
          shakeOffsetY = -42;
        }
      }
      viewY = shakeOffsetY;
    } else {
      shakeOffsetY = 0;
    }
    // The focus point sits three quarters of the way down the view. With cameraHeight 320, the top
    // is y-240 and the bottom is y+80.
    cameraTop = viewY - cameraHeight * 3 / 4;
    cameraLeft = viewX - cameraWidth / 2;
    cameraRight = viewX + cameraWidth / 2;
    cameraBottom = viewY + cameraHeight / 4;
    int left = stageMinX;
    int right = stageMaxX;
    // Keep the view inside the stage horizontally
    if (cameraLeft < left) {
      int shift = left - cameraLeft;
      cameraRight += shift;
      cameraLeft += shift;
    } else if (cameraRight > right) {
      int shift = cameraRight - right;
      cameraLeft -= shift;
      cameraRight -= shift;
    }
    int bottomLimit = groundOffset - 1;
    int topLimit = 0 - screenHeight;
    // The bottom clamp runs after the top clamp, so the bottom limit wins when both cannot be met.
    if (cameraTop < topLimit) {
      int shift = topLimit - cameraTop;
      cameraTop += shift;
      cameraBottom += shift;
    }
    // The bottom edge may go no lower than one pixel above the ground offset.
    if (cameraBottom > bottomLimit) {
      int shift = cameraBottom - bottomLimit;
      cameraTop -= shift;
      cameraBottom -= shift;
    }
  }

  /**
   * The vertical shake lasts while updateCamera counts shakeTimerY down from 6.
   */
  public static void shakeScreen() {
    shakeTimerY = 6;
  }

  /**
   * Builds one row per background frame. Column 0 holds the parallax depth and is the only column
   * written here.
   */
  private static void initBackground(int stage) {
    backgroundStage = stage;
    groundOffset = 0;
    short layerCount = arenaSprite.frameCount;
    layerDepths = new byte[layerCount][3];
    for (byte layer = 0; layer < layerCount; layer++) {
      // The last layer is the foreground that defines the stage bounds
      if (layer == layerCount - 1) {
        layerDepths[layer][0] = 2;
      } else {
        layerDepths[layer][0] = layer;
      }
      byte depth;
      // Every depth-2 layer overwrites the bounds. The last layer is always depth 2 and is
      // processed last, so its frame defines stageMinX, stageMaxX and stageBottom.
      if ((depth = layerDepths[layer][0]) != 0 && depth == 2) {
        stageMinX = -arenaSprite.pivotX(layer);
        stageMaxX = arenaSprite.frameWidths[layer] - arenaSprite.pivotX(layer);
        stageBottom = arenaSprite.frameHeights[layer] - arenaSprite.pivotY(layer);
      }
    }
    resetStageBounds();
  }

  private static void resetStageBounds() {
    // The 48-pixel inset keeps the limits inside the visible stage edges.
    stageLeftLimit = 0 + stageMinX + 48;
    stageRightLimit = 0 + stageMaxX - 48;
    skyLimit = -320;
    groundOffset = 0 + stageBottom;
  }

  private static void drawBackground(Graphics graphics) {
    // centerX is the middle of the view. centerY is how far the view bottom lies below the ground
    // offset.
    int centerX = (cameraRight - cameraLeft) / 2 + cameraLeft;
    int centerY = cameraBottom - groundOffset;
    for (byte layer = 0; layer < layerDepths.length; layer++) {
      byte depth = layerDepths[layer][0];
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
      int drawX = 0 - cameraLeft + centerX + offsetX;
      int drawY = 0 - cameraTop + centerY + offsetY;
      // A solid sky colour per stage is filled above the ground line, behind the farthest layer or
      // behind a lone layer. Unknown stages keep the current colour.
      if (depth == 0 || layerDepths.length == 1) {
        switch (backgroundStage) {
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
        graphics.fillRect(0, 0, screenWidth, screenHeight - (cameraBottom - groundOffset));
      }
      arenaLayer.setAnimation(layer);
      arenaLayer.setPosition(drawX, drawY);
      arenaLayer.draw(graphics);
    }
    graphics.setColor(0);
    // Black strip under the ground line. When the view bottom is above the ground the height is
    // zero or negative, and fillRect then draws nothing.
    graphics.fillRect(0, screenHeight - (cameraBottom - groundOffset), screenWidth, cameraBottom - groundOffset);
  }

  private static void initRoundMarks() {
    roundMarks = new int[2][5];
    for (int side = 0; side < 2; side++) {
      for (int mark = 0; mark < 5; mark++) {
        roundMarks[side][mark] = 0;
      }
    }
    roundMarkAnim = new Overlay(roundMarkSprite);
    roundMarkAnim.setAnimation((short) 0);
    resetComboDisplay();
  }

  private static void updateRoundMarks() {
    // Mark states: 0 empty, 1 animating, 2 won
    for (int side = 0; side < 2; side++) {
      // A mark in state 1 advances the shared animation and becomes state 2 once it finishes.
      for (int mark = 0; mark < roundsToWin; mark++) {
        int state;
        if ((state = roundMarks[side][mark]) == 1) {
          roundMarkAnim.update();
          if (roundMarkAnim.finished) {
            state = 2;
          }
        }
        roundMarks[side][mark] = state;
      }
    }
    if (playMode != 4) {
      // The left combo text shows the right fighter's hit count. It is held at 1000 ms while the
      // combo runs, then counts down by frameTime and clears once below zero.
      if (enemyFighter.comboHits > 1) {
        playerHits = enemyFighter.comboHits;
        playerHitTimer = 1000;
      } else if ((playerHitTimer -= scaledDelta) < 0) {
        playerHitTimer = 0;
        playerHits = 0;
      }
      if (playerActor.comboHits > 1) {
        opponentHits = playerActor.comboHits;
        opponentHitTimer = 1000;
        // Returning here skips the right countdown, which was just reset to 1000 anyway.
        return;
      }
      if ((opponentHitTimer -= scaledDelta) < 0) {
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
      graphics.setColor(gaugeRows[2]);
      graphics.drawRect(1, 7, screenWidth / 3 + 1, 13);
      drawGauge(graphics, 2, health, meterPosLeft, left);
      // This frame's health becomes next frame's trail value.
      meterPosLeft = health;
      return;
    }
    barSprite.drawFrame(graphics, 1, screenWidth, 0, 0);
    graphics.setColor(gaugeRows[2]);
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
    for (int i = 0; i < gaugeRows.length; i += 4) {
      int valueColor = gaugeRows[i];
      int trailColor = gaugeRows[i + 1];
      int backColor = gaugeRows[i + 2];
      int rowHeight = gaugeRows[i + 3];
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
    fontSheet.setPalette(0);
    drawHealthBar(graphics, playerActor.health, true);
    drawHealthBar(graphics, enemyFighter.health, false);
    drawComboText(graphics);
    int time = countdown;
    // countdown is in milliseconds. For example, 45300 shows "4" and "5".
    if (time < 0) {
      // Frame 10 is shown when there is no time limit
      digitFont.drawFrame(graphics, 10, screenWidth >> 1, digitFont.frameHeights[10] + 1, 0);
    } else {
      int tens = time / 10000 % 10;
      int ones = time / 1000 % 10;
      digitFont.drawFrame(graphics, tens, (screenWidth >> 1) - (digitFont.frameWidths[0] >> 1), digitFont.frameHeights[10] + 1, 0);
      digitFont.drawFrame(graphics, ones, (screenWidth >> 1) + (digitFont.frameWidths[0] >> 1), digitFont.frameHeights[10] + 1, 0);
    }
    if (playMode != 3) {
      for (int side = 0; side < 2; side++) {
        for (int mark = 0; mark < roundsToWin; mark++) {
          int dir = side == 0 ? 1 : -1;
          switch (roundMarks[side][mark]) {
            case 0:
              // Marks step 8 px toward the screen edge. Side 1 mirrors side 0 from screenWidth:
              // with width 240, mark 0 sits at x 79 on the left and x 161 on the right.
              roundMarkSprite.drawFrame(graphics, 5, screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28, 0);
              break;
            case 1:
              roundMarkAnim.setPosition(screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28);
              roundMarkAnim.draw(graphics);
              break;
            case 2:
              roundMarkSprite.drawFrame(graphics, 6, screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28, 0);
              break;
            default:
              break;
          }
        }
      }
    }
    fontSheet.setPalette(0);
    String leftName = getFighterName(playerFighterId);
    String rightName = getFighterName(enemyFighterId);
    int nameY = 25;
    // Pushes the scores below the round marks when the mark frame is tall enough to overlap y 25.
    if (25 < 28 + roundMarkSprite.frameHeights[6] / 2) {
      nameY = 28 + roundMarkSprite.frameHeights[6] / 2 + 1;
    }
    if (phase != 16) {
      drawString(graphics, leftName, 5, nameY, 20);
      drawString(graphics, rightName, screenWidth - 5, nameY, 24);
    }
  }

  private static void drawSingleHud(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, 40);
    graphics.fillRect(0, screenHeight - -1, screenWidth, -1);
    drawComboText(graphics);
    drawHealthBar(graphics, playerRef.health, true);
    String status = formatTime(stagePlayTime);
    restoreFont(0);
    fontSheet.setPalette(0);
    drawString(graphics, status, screenWidth / 2 + 32, 40, 33);
  }

  private static void drawComboText(Graphics graphics) {
    // The blink toggles on every call, so its rate follows the frame rate.
    blinkPhase = !blinkPhase;
    int textY = 25 + lineHeight + lineSpacing;
    if (playMode != 4 && (phase == 4 || phase == 6 || phase == 5)) {
      fontSheet.setPalette(0);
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
    effectCount = 0;
    sparkRays = new int[30][];
    // 30 effects times seven ints each.
    effectData = new int[210];
    overlays = new Overlay[30];
  }

  private static void updateEffects() {
    if (startAnimActive && startAnim != null) {
      startAnimTime += frameDelta;
      startAnim.update();
      if (startAnim.finished) {
        startAnimActive = false;
      }
    }
    // Walks backwards because removeEffect moves the last effect into the freed slot, and that
    // effect has already been updated.
    for (int i = effectCount - 1; i >= 0; i--) {
      if (effectData[i * 7 + 3] != 3) {
        overlays[i].update();
        if (overlays[i] != null && overlays[i].finished) {
          removeEffect(i);
        }
      } else {
        effectData[i * 7 + 2] -= scaledDelta;
        overlays[i].update();
        if (effectData[i * 7 + 2] < 0) {
          removeEffect(i);
        }
      }
    }
  }

  public static void addEffect(int type, int[] position, int[] params, int direction) {
    // When all 30 slots are full, new effects are dropped.
    if (effectCount == 30) {
      return;
    }
    int offsetY = 0;
    // Bit 2 of params[4] raises the effect by 48 px. position[0] is y and position[1] is x.
    if (params != null && (params[4] & 2) != 0) {
      offsetY = -48;
    }
    effectData[effectCount * 7 + 1] = position[1];
    effectData[effectCount * 7] = position[0] + offsetY;
    effectData[effectCount * 7 + 3] = type;
    overlays[effectCount] = new Overlay(effectSprite);
    overlays[effectCount].setAnimation((short) effectAnimIds[type]);
    if (type != 3) {
      // Non-spark effects end when their animation finishes, not through the timer.
      effectData[effectCount * 7 + 2] = 1;
    } else {
      // Spark burst: 16 rays with three values each; the timer starts at the latest ray start
      effectData[effectCount * 7 + 2] = 0;
      if (params != null) {
        // Converts the 4096-per-turn angle to degrees and mirrors it around 180.
        int angle = 180 - FixedMath.atan2(params[0] >> 8, params[1] >> 8) * 360 / 4096 % 360;
        effectData[effectCount * 7 + 4] = angle;
        effectData[effectCount * 7 + 5] = direction;
        // Distance offset 16..32. Each ray then gets three values: [0] in 3..5, [1] a length step
        // in 0..3 (1..4 without params), and [2] a start time in 400..700 ms.
        effectData[effectCount * 7 + 6] = 16 + (random.nextInt() & 0x7fffffff) % 17;
        sparkRays[effectCount] = new int[48];
        for (int i = 0; i < 48; i += 3) {
          sparkRays[effectCount][i] = 3 + (random.nextInt() & 0x7fffffff) % 3;
          sparkRays[effectCount][i + 1] = 0 + (random.nextInt() & 0x7fffffff) % 4;
          sparkRays[effectCount][i + 2] = 700 - (0 + (random.nextInt() & 0x7fffffff) % 301);
          // The timer starts at the largest ray start time. A ray appears once the countdown
          // reaches its own start, and the burst ends when the timer drops below zero.
          effectData[effectCount * 7 + 2] = effectData[effectCount * 7 + 2] >= sparkRays[effectCount][i + 2] ? effectData[effectCount * 7 + 2] : sparkRays[effectCount][i + 2];
        }
      } else {
        effectData[effectCount * 7 + 4] = 0;
        effectData[effectCount * 7 + 5] = direction;
        effectData[effectCount * 7 + 6] = 0 + (random.nextInt() & 0x7fffffff) % 33;
        sparkRays[effectCount] = new int[48];
        for (int i = 0; i < 48; i += 3) {
          sparkRays[effectCount][i] = 3 + (random.nextInt() & 0x7fffffff) % 3;
          sparkRays[effectCount][i + 1] = 1 + (random.nextInt() & 0x7fffffff) % 4;
          sparkRays[effectCount][i + 2] = 700 - (0 + (random.nextInt() & 0x7fffffff) % 301);
          effectData[effectCount * 7 + 2] = effectData[effectCount * 7 + 2] >= sparkRays[effectCount][i + 2] ? effectData[effectCount * 7 + 2] : sparkRays[effectCount][i + 2];
        }
      }
    }
    effectCount++;
  }

  private static void removeEffect(int index) {
    // Move the last effect into the freed slot
    effectCount--;
    if (index != effectCount) {
      Overlay target = overlays[index];
      Overlay last = overlays[effectCount];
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
      overlays[effectCount] = null;
    }
    effectData[index * 7 + 1] = effectData[effectCount * 7 + 1];
    effectData[index * 7] = effectData[effectCount * 7];
    effectData[index * 7 + 2] = effectData[effectCount * 7 + 2];
    effectData[index * 7 + 3] = effectData[effectCount * 7 + 3];
    effectData[index * 7 + 4] = effectData[effectCount * 7 + 4];
    effectData[index * 7 + 5] = effectData[effectCount * 7 + 5];
    effectData[index * 7 + 6] = effectData[effectCount * 7 + 6];
    sparkRays[index] = sparkRays[effectCount];
  }

  private static void drawEffects(Graphics graphics) {
    if (startAnimActive) {
      startAnim.setPosition(screenWidth >> 1, screenHeight - 32 >> 1);
      startAnim.draw(graphics);
    }
    for (int i = 0; i < effectCount; i++) {
      if (effectData[i * 7 + 3] != 3) {
        overlays[i].setPosition(effectData[i * 7 + 1] - cameraLeft, effectData[i * 7] - cameraTop);
        overlays[i].draw(graphics);
      } else {
        int centerX = effectData[i * 7 + 1] - cameraLeft;
        int centerY = effectData[i * 7] - cameraTop;
        // The burst core is drawn only while more than 466 ms remain. A burst whose latest start
        // is 466 or less never shows it.
        if (effectData[i * 7 + 2] > 466) {
          overlays[i].setPosition(centerX, centerY);
          overlays[i].draw(graphics);
        }
        for (int ray = 0; ray < 16; ray++) {
          if (effectData[i * 7 + 2] <= sparkRays[i][ray * 3 + 2]) {
            // Ray length is the offset minus 32 per length step. With step 2 and offset 20 it is
            // -44.
            int distance = -32 * sparkRays[i][ray * 3 + 1] + effectData[i * 7 + 6];
            // The 16 rays fan across 90 degrees, from 45 above the base angle downward in steps of
            // ray*90/16.
            int rayAngle = effectData[i * 7 + 4] + 45 - ray * 90 / 16;
            int endX;
            int endY;
            if (rayAngle > 0) {
              endX = centerX + (effectData[i * 7 + 5] * distance * 65 * cosine(rayAngle) >> 16);
              endY = centerY + (distance * 65 * cosine(90 - rayAngle) >> 16);
            } else {
              endX = centerX + (effectData[i * 7 + 5] * distance * 65 * cosine(-1 * rayAngle) >> 16);
              endY = centerY + -distance * (65 * cosine(90 - -1 * rayAngle) >> 16);
            }
            graphics.setColor(16777215);
            graphics.drawLine(centerX, centerY, endX, endY);
            // The spark sprite sits on the same ray, at a distance derived from the ray's length
            // step, the remaining time and the ray's start time.
            int travel = -1 * (FixedMath.interpolate(32 * sparkRays[i][ray * 3 + 1], effectData[i * 7 + 2], sparkRays[i][ray * 3 + 2]) >> 8);
            if (rayAngle > 0) {
              overlays[i].setPosition(centerX + (effectData[i * 7 + 5] * travel * 65 * cosine(rayAngle) >> 16),
                  centerY + (travel * 65 * cosine(90 - rayAngle) >> 16));
              overlays[i].draw(graphics);
            } else {
              overlays[i].setPosition(centerX + (effectData[i * 7 + 5] * travel * 65 * cosine(-1 * rayAngle)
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

    private static final int DIALOG_NEXT_LINE = 2;

    private static final int DIALOG_TYPING = 3;

    private static final int DIALOG_LINE_SHOWN = 4;

    private static final int DIALOG_PORTRAIT_OUT = 5;

    /**
     * Enters the given dialogue phase and prepares its state.
     */
    private static void setDialogPhase(int newPhase) {
        dialogPhase = newPhase;
        phaseTicks = 0;
        switch (dialogPhase) {
            case DIALOG_OPEN:
                barOpening = 0;
                portraitX = -39;
                dialogBoxHeight = 0;
                break;
            case DIALOG_SHOW:
                // layoutDialog also sets dialogBoxHeight; it is zeroed after it so the box grows
                // from 0 in DIALOG_SHOW.
                layoutDialog();
                dialogBoxHeight = 0;
                break;
            case DIALOG_NEXT_LINE: {
                // Later lines skip phase 0, so the bars stay open at 3/8.
                barOpening = screenHeight * 3 / 8;
                // Flips the speaker portrait on every line, and dialogLine moves to the next text.
                // After the last text, or with an unknown language (numPrompts -1), the box closes
                // through phase 6.
                playerSpeaking = !playerSpeaking;
                dialogLine++;
                portraitX = -39;
                int numPrompts;
                switch (dialogSet) {
                    case 0:
                        numPrompts = introLines.length;
                        break;
                    case 1:
                        numPrompts = winLines.length;
                        break;
                    case 2:
                        numPrompts = loseLines.length;
                        break;
                    default:
                        numPrompts = -1;
                        break;
                }
                if (dialogLine >= numPrompts) {
                    setDialogPhase(6);
                } else {
                    // The box is resized at once to the new text's height, without animating.
                    layoutDialog();
                }
                break;
            }
            case DIALOG_TYPING:
                currentText = getDialogText(dialogLine);
                typedIndex = 0;
                typeTimer = 0;
                gameSpeed = 0;
                charDelay = 65;
                useStringLines = true;
                typing = true;
                break;
            case DIALOG_LINE_SHOWN:
                currentText = null;
                break;
            case DIALOG_PORTRAIT_OUT:
                portraitX = 39;
                break;
            case 6:
                playerSpeaking = false;
                break;
        }
    }

    /**
     * Selects the dialogue text set and restarts the dialogue.
     */
    private static void startDialog(int textSet) {
        dialogSet = (byte) textSet;
        playerSpeaking = false;
        switch (textSet) {
            case 0:
                // Text set 0 starts by closing in the black bars. Sets 1 and 2 start directly with
                // the box.
                setDialogPhase(DIALOG_OPEN);
                break;
            case 1:
                setDialogPhase(DIALOG_SHOW);
                break;
            case 2:
                setDialogPhase(DIALOG_SHOW);
                break;
        }
    }

    /**
     * Advances the current dialogue phase.
     */
    private static void updateDialog() {
        boolean finished = true;
        switch (dialogPhase) {
            case DIALOG_OPEN:
                setIconStates(0, 8);
                // Each phase animates from phaseTicks, which setDialogPhase zeroes, and ends only
                // when lerpChannel returns the exact target value. Here the bars open to 3/8 of
                // the screen over 1000 ms.
                if ((barOpening = lerpChannel(0, screenHeight * 3 / 8, phaseTicks, 1000)) != screenHeight * 3 / 8) {
                    finished = false;
                }
                if (finished) {
                    setDialogPhase(DIALOG_SHOW);
                }
                break;
            case DIALOG_SHOW:
                if ((dialogBoxHeight = lerpChannel(0, fullBoxHeight, phaseTicks, 800)) != fullBoxHeight) {
                    finished = false;
                }
                if (finished) {
                    setDialogPhase(DIALOG_NEXT_LINE);
                }
                break;
            case DIALOG_NEXT_LINE:
                setIconStates(0, 8);
                if ((portraitX = lerpChannel(-39, 39, phaseTicks, 200)) != 39) {
                    finished = false;
                }
                if (finished) {
                    setDialogPhase(DIALOG_TYPING);
                }
                break;
            case DIALOG_TYPING: {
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
                    typeTimer += msDeltaTime;
                    // A long frame can reveal several letters at once; the remainder stays in
                    // typeTimer for the next frame. typedIndex is the index of the last shown
                    // character, so typing ends on index length - 1. A text with no characters
                    // never ends on its own and needs the key.
                    while (typeTimer > (long) charDelay) {
                        typeTimer -= charDelay;
                        typedIndex++;
                        if (typedIndex == curTextLen - 1) {
                            typing = false;
                            finished = true;
                            break;
                        }
                    }
                } else if (typedIndex != curTextLen - 1) {
                    finished = false;
                }
                // The key skips the rest of the typing and shows the whole line in DIALOG_LINE_SHOWN.
                if (finished || wasKeyPressed(4096L, 4096L)) {
                    setDialogPhase(DIALOG_LINE_SHOWN);
                }
                break;
            }
            case DIALOG_LINE_SHOWN:
                setIconStates(3, 8);
                // Waits for the key or 2000 ms before the portrait slides out.
                if (wasKeyPressed(4096L, 4096L) || phaseTicks > 2000) {
                    setDialogPhase(DIALOG_PORTRAIT_OUT);
                }
                break;
            case DIALOG_PORTRAIT_OUT:
                setIconStates(0, 8);
                if ((portraitX = lerpChannel(39, -39, phaseTicks, 200)) != -39) {
                    finished = false;
                }
                if (finished) {
                    // Returning to DIALOG_NEXT_LINE loads the next text, so phases 2 to 5 repeat once
                    // per line.
                    setDialogPhase(DIALOG_NEXT_LINE);
                }
                break;
            case 6:
                setIconStates(0, 8);
                // Reset every frame so the next dialogue starts from -1. getDialogText clamps it to 0,
                // so layout before the first increment measures text 0.
                dialogLine = -1;
                if ((dialogBoxHeight = lerpChannel(fullBoxHeight, 0, phaseTicks, 800)) != 0) {
                    finished = false;
                }
                if (finished) {
                    setDialogPhase(7);
                }
                break;
        }
    }

    /**
     * Draws the dialogue box, the speaker portrait, the letterbox bars
     * and the dialogue text.
     */
    private static void paintDialog(Graphics g) {
        if (isDialogDone()) {
            return;
        }

        fontSheet.setPalette(0);
        panelTop = screenHeight / 8;

        // MIDP setColor ignores the high byte, so this draws opaque black.
        g.setColor(0x99000000);
        g.fillRect(0, panelTop, screenWidth, dialogBoxHeight);
        // The portrait is drawn only in phases 2 to 5. portraitX is its horizontal centre,
        // sliding from -39 (off screen) to 39.
        if (dialogPhase > 1 && dialogPhase < 6) {
            portraitSprite.drawFrame(g,
                    0 + (playerSpeaking ? playerFighterId : enemyFighterId),
                    portraitX - portraitSprite.frameWidths[0] / 2,
                    panelTop + dialogBoxHeight / 2 - portraitSprite.frameHeights[0] / 2, 0);
        }

        g.setColor(0x88222222);
        for (int i = 0; i < 5; i++) {
            g.drawRect(i, panelTop + i, screenWidth - (i << 1), dialogBoxHeight - (i << 1));
        }

        g.setColor(0);
        // The top bar ends at screenHeight / 2 - barOpening and the bottom bar starts at
        // screenHeight / 2 + barOpening. E.g. height 320 and barOpening 120 leave 40-pixel
        // bars, whose inner edge matches panelTop.
        g.fillRect(0, -barOpening, screenWidth, screenHeight / 2);
        g.fillRect(0, screenHeight / 2 + barOpening, screenWidth, screenHeight / 2);

        Graphics g2 = g;
        int boxX = getPanelX();
        int boxY = panelTop;
        int boxW = screenWidth - boxX - 5;
        int boxH = dialogBoxHeight;
        restoreFont(1);
        fontSheet.setPalette(0);
        int textTop = boxY;
        int textAnchor = 20;
        switch (dialogPhase) {
            case DIALOG_OPEN:
                return;
            case DIALOG_NEXT_LINE:
                return;
            case DIALOG_TYPING: {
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
                int lineTotal = (lines.length - 4) / 2;
                if (lineTotal > 0) {
                    int lineStepY = fontLineHeight + lineSpacing;
                    int lineStartIdx = 0;
                    int textBlockHeight = lineTotal * lineStepY;
                    int drawY = (boxH - textBlockHeight) / 2;
                    if (drawY > 0) {
                        drawY = textTop + drawY;
                    } else {
                        drawY = textTop + boxH % lineStepY / 2;
                    }
                    int maxY = drawY + boxH - lineStepY;
                    for (int lineIndex = 0; lineIndex < lineTotal; ++lineIndex) {
                        int lineEnd = lines[(lineIndex << 1) + 4];
                        // Stops at the line that holds the typing cursor, drawing it only up to
                        // typedIndex.
                        if (lineEnd >= typedIndex && typedIndex != textChars.length - 1) {
                            drawGlyphs(g2, textChars, boxX, drawY, lineStartIdx, typedIndex, textAnchor);
                            return;
                        }
                        drawGlyphs(g2, textChars, boxX, drawY, lineStartIdx, lines[(lineIndex << 1) + 4], textAnchor);
                        drawY += lineStepY;
                        // Lines that would pass the bottom of the box are not drawn.
                        if (drawY > maxY && lineIndex < lineTotal - 1) {
                            return;
                        }
                        lineStartIdx = lines[(lineIndex << 1) + 4] + 1;
                    }
                }
                break;
            }
            case DIALOG_LINE_SHOWN: {
                drawRunAt(g2, encodeText(getDialogText(dialogLine)), boxX, boxY, boxW, boxH, 2);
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
        return 46 + portraitSprite.frameWidths[0] / 2;
    }

    /**
     * Returns whether the dialogue has completed.
     */
    private static boolean isDialogDone() {
        if (dialogPhase == 7) {
            return true;
        }
        return false;
    }

    /**
     * Returns the dialogue text for the given index from the active text set.
     */
    private static String getDialogText(int index) {
        if (index < 0) {
            index = 0;
        }
        switch (dialogSet) {
            case 0:
                return introLines[index];
            case 1:
                return winLines[index];
            case 2:
                return loseLines[index];
        }
        return null;
    }

    /**
     * Measures the current dialogue text and sizes the dialogue box to fit it.
     */
    private static void layoutDialog() {
        restoreFont(1);
        int boxX = getPanelX();
        int lineAdvance = fontLineHeight + lineSpacing;
        int boxW = screenWidth - boxX - 5;
        int dialogLines = countLines(encodeText(getDialogText(dialogLine)), boxW);
        // Height is the larger of the minimum and lines × line height, plus 10. E.g. 3 lines of 14
        // with minimum 30 give 52.
        int textHeight = minBoxHeight >= dialogLines * lineAdvance ? minBoxHeight : dialogLines * lineAdvance;
        dialogBoxHeight = fullBoxHeight = (short) (textHeight + 10);
    }

    /**
     * Copies the current progress into the save data and stores it.
     */
    private static void saveState() {
        // A dead player is stored with full health, so a save never holds hp 0.
        if (playerRef.health <= 0) {
            playerRef.health = 100;
        }
        stageRecord[0] = stageFighter;
        stageRecord[1] = playerRef.health;
        stageRecord[2] = stageChapter;
        stageRecord[3] = stageNumber;
        stageRecord[4] = 0;
        stageRecord[5] = 0;
        stageRecord[6] = continuesLeft;
        stageRecord[7] = stagePlayTime;
        saveStatsRecord();
    }

    /**
     * Switches the stage flow to the given state and sets it up.
     */
    private static void setStageState(int nextStageState) {
        // The loop lets case 1 redirect to case 5 with continue instead of recursing. stageState
        // is rewritten on every pass and stageTicks restarts on every entry.
        while (true) {
            stageState = nextStageState;
            switch (nextStageState) {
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
                    stagesCleared = false;
                    defeatFlag = false;
                    // Resuming keeps the wave script and position. Otherwise the script is chosen
                    // by the stage number (1 to 3), waves restart at the first wave, and progress
                    // is saved.
                    if (stageRecord[4] != 0 && stageNumber == stageRecord[3] && stageScript != null) {
                        initBackground(stageChapter);
                    } else {
                        switch (stageNumber) {
                            case 1:
                                stageScript = chapterScript[1];
                                break;
                            case 2:
                                stageScript = chapterScript[2];
                                break;
                            case 3:
                                stageScript = chapterScript[3];
                                break;
                            default:
                                break;
                        }
                        initBackground(stageChapter);
                        waveIndex = 0;
                        waveOffset = 1;
                        saveState();
                    }
                    setUnitBounds(stageLeftLimit, 0, skyLimit, stageRightLimit);
                    // transitionTime 2000 with half-screen bars means the screen starts fully covered;
                    // updateStage case 0 opens it.
                    transitionTime = 2000;
                    letterboxHeight = screenHeight / 2;
                    setIconStates(0, 0);
                    break;
                case 1:
                    // A script with no waves left goes straight to the boss setup.
                    if (waveIndex >= stageScript[0]) {
                        nextStageState = 5;
                        continue;
                    }
                    waveOffset = waveOffset > 0 ? waveOffset : 1;
                    // each wave entry is a pair: spawn side, enemy type
                    for (int i = 0; i < stageScript[waveOffset] << 1; i += 2) {
                        // Slots are grouped by enemy type: the counters restart at 0, 3 and 6, so
                        // type 0 uses slots 0 to 2, type 1 uses 3 to 5 and type 2 uses 6 to 8. A
                        // wave may hold at most three enemies of one type, or it spills into the
                        // next type's slots.
                        int slot = nextEnemySlot[stageScript[waveOffset + i + 1 + 1]]++;
                        byte side = stageScript[waveOffset + i + 1];
                        byte type = stageScript[waveOffset + i + 1 + 1];
                        activeFighters++;
                        switch (type) {
                            case 0:
                                stageEnemies[slot].health = 10;
                                break;
                            case 1:
                                stageEnemies[slot].health = 20;
                                break;
                            case 2:
                                stageEnemies[slot].health = 30;
                                break;
                            default:
                                break;
                        }
                        stageEnemies[slot].active = true;
                        stageEnemies[slot].invincible = false;
                        addUnit(stageEnemies[slot], 1);
                        // Addition binds tighter than the shift, so this is (r % 4) << 5: a spawn
                        // spread of 0, 32, 64 or 96.
                        int offset = 0 + (random.nextInt() & 0x7fffffff) % 4 << 5;
                        switch (side) {
                            case 0:
                                stageEnemies[slot].position[0] = boundMinX + offset;
                                stageEnemies[slot].position[1] = boundMinY;
                                stageEnemies[slot].setAction(7);
                                break;
                            case 1:
                                stageEnemies[slot].position[0] = boundMinX + offset;
                                stageEnemies[slot].position[1] = boundMaxY;
                                stageEnemies[slot].setAction(0);
                                break;
                            case 2:
                                stageEnemies[slot].position[0] = boundMaxX - offset;
                                stageEnemies[slot].position[1] = boundMinY;
                                stageEnemies[slot].setAction(7);
                                break;
                            case 3:
                                stageEnemies[slot].position[0] = boundMaxX - offset;
                                stageEnemies[slot].position[1] = boundMaxY;
                                stageEnemies[slot].setAction(0);
                                break;
                            default:
                                break;
                        }
                    }
                    // The event table is jagged, so each level is bounds-checked. A missing entry
                    // means no event for this wave, and stageNumber is 1-based here.
                    if (StageData.eventFlags.length > stageFighter
                            && StageData.eventFlags[stageFighter].length > stageChapter
                            && StageData.eventFlags[stageFighter][stageChapter].length > stageNumber - 1
                            && StageData.eventFlags[stageFighter][stageChapter][stageNumber - 1].length > waveIndex
                            && StageData.eventFlags[stageFighter][stageChapter][stageNumber - 1][waveIndex]) {
                        pickupVisible = true;
                        pickupActive = true;
                    }
                    setStageState(2);
                    break;
                case 3: {
                    // Slot counters go back to each type's first slot before the next wave spawns.
                    nextEnemySlot[0] = 0;
                    nextEnemySlot[1] = 3;
                    nextEnemySlot[2] = 6;
                    boolean moreWaves;
                    if (++waveIndex < stageScript[0]) {
                        // Skips the count byte and the n pairs, e.g. offset 1 with n = 2 gives the
                        // next offset 1 + 4 + 1 = 6.
                        waveOffset += (stageScript[waveOffset] << 1) + 1;
                        moreWaves = true;
                    } else {
                        // After the last wave, enemies are cleared and progress saved before the
                        // fade to the boss.
                        deactivateEnemies();
                        saveState();
                        moreWaves = false;
                    }
                    if (moreWaves) {
                        setStageState(1);
                        break;
                    }
                    setStageState(4);
                    break;
                }
                case 4:
                    letterboxHeight = 0;
                    transitionTime = 0;
                    setIconStates(0, 0);
                    stageState = 4;
                    break;
                case 5:
                    removeUnit(playerRef, 0);
                    roundNumber = 1;
                    playerFighterId = stageFighter;
                    // The boss portrait is the last byte of the wave script.
                    enemyFighterId = stageScript[stageScript.length - 1];
                    roundsToWin = 1;
                    playerRoundWins = 0;
                    enemyRoundWins = 0;
                    roundTimeLimit = -1000;
                    fightTime = 0;
                    matchOver = false;
                    playerActor = playerRef;
                    playerActor.cpuControlled = false;
                    playerActor.guarding = false;
                    playerActor.side = 1;
                    playerActor.setAction(0);
                    addUnit(playerActor, 0);
                    enemyFighter = stageEnemies[bossSlots[stageNumber]];
                    enemyFighter.facing = -1;
                    enemyFighter.position[0] = boundMaxX;
                    enemyFighter.active = true;
                    enemyFighter.cpuControlled = true;
                    enemyFighter.invincible = true;
                    enemyFighter.side = -1;
                    enemyFighter.health = 100;
                    addUnit(enemyFighter, 1);
                    countdown = roundTimeLimit;
                    clockRunning = false;
                    historyEntries = new long[30];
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
                    continuesLeft--;
                    setIconStates(5, 4);
                    saveState();
                    break;
                case 9:
                    // Clears the field and restores the player, then fades back in via case 12 to
                    // replay the current wave.
                    if (phase != 10) {
                        keepRunScores = true;
                    }
                    deactivateEnemies();
                    activeFighters = 0;
                    nextEnemySlot[0] = 0;
                    nextEnemySlot[1] = 3;
                    nextEnemySlot[2] = 6;
                    playerRef.health = 100;
                    playerRef.setAction(0);
                    playerRef.position[0] = 0;
                    playerRef.position[1] = 0;
                    saveState();
                    setIconStates(0, 8);
                    setStageState(12);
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
            stageTicks = 0;
            return;
        }
    }

    /**
     * Advances the current stage state by one frame.
     */
    private static void updateStage() {
        // stageTicks counts real milliseconds; fightTime and transitionTime follow scaledDelta.
        stageTicks += frameDelta;
        switch (stageState) {
            case 0:
                if (transitionTime < 0) {
                    setStageState(1);
                }
                fightTime += scaledDelta;
                transitionTime -= scaledDelta;
                // The extra screenHeight % 2 covers odd heights, e.g. 321 gives two bars of 161
                // that overlap by one pixel. transitionTime 2000 means fully covered and 0 means open.
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 2:
                setIconStates(0, 8);
                fightTime += scaledDelta;
                stagePlayTime += scaledDelta;
                for (int i = 0; i < 9; i++) {
                    // A dead enemy leaves the count and the field 1500 ms after its animation ends.
                    // Once off screen it is unloaded earlier but still counted until then.
                    if (stageEnemies[i].active && stageEnemies[i].health <= 0 && stageEnemies[i].action == 20 && stageEnemies[i].animDone
                            && stageEnemies[i].stateTime > 1500) {
                        activeFighters--;
                        stageEnemies[i].active = false;
                        removeUnit(stageEnemies[i], 1);
                    } else if (stageEnemies[i].active && stageEnemies[i].health <= 0 && stageEnemies[i].action == 20 && stageEnemies[i].animDone
                            && stageEnemies[i].isOffScreen()) {
                        removeUnit(stageEnemies[i], 1);
                    }
                }
                if (activeFighters <= 0) {
                    activeFighters = 0;
                    setStageState(3);
                }
                if (playerRef.health > 0) {
                    if (wasKeyPressed(32784L, 32772L)) {
                        playerRef.facing = -1;
                        break;
                    }
                    if (wasKeyPressed(65600L, 65792L)) {
                        playerRef.facing = 1;
                    }
                }
                break;
            case 3:
                setIconStates(0, 0);
                break;
            case 4:
                if (transitionTime > 2000) {
                    setStageState(5);
                }
                fightTime += scaledDelta;
                transitionTime += scaledDelta;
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
                    setStageState(6);
                }
                transitionTime -= scaledDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 6:
                updateBattle();
                if (matchOver) {
                    if (enemyFighter.health <= 0) {
                        // stageNumber is the stage number: a win moves to the next stage until
                        // numStages is passed.
                        if (++stageNumber <= numStages) {
                            setStageState(7);
                            break;
                        }
                        stagesCleared = true;
                        break;
                    }
                    defeatFlag = true;
                }
                break;
            case 7:
                enemyFighter.invincible = true;
                if (transitionTime > 2000) {
                    removeUnit(playerActor, 0);
                    removeUnit(enemyFighter, 1);
                    enemyFighter.active = false;
                    enemyFighter = null;
                    setStageState(0);
                }
                transitionTime += scaledDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 8:
                // The continue prompt lasts 9999 ms. The key goes to continue; the timeout or the
                // other key ends the game.
                if (9999 - stageTicks >= 0 && !wasKeyPressed(532480L, 532480L)) {
                    if (wasKeyPressed(4096L, 4096L)) {
                        setStageState(9);
                    }
                    break;
                }
                setStageState(10);
                return;
            case 11:
                if (transitionTime > 2000) {
                    setStageState(8);
                }
                fightTime += scaledDelta;
                transitionTime += scaledDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                break;
            case 12:
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, transitionTime, 2000);
                if (transitionTime < 0) {
                    setStageState(1);
                }
                fightTime += scaledDelta;
                transitionTime -= scaledDelta;
                break;
            default:
                break;
        }
        // Pause is allowed only in states that are not fades, intros, fights or the continue
        // prompt.
        if (wasKeyPressed(532480L, 532480L) && stageState != 0 && stageState != 4 && stageState != 5 && stageState != 7
                && stageState != 11 && stageState != 8 && stageState != 12 && stageState != 6) {
            setIconStates(0, 0);
            repaintUnderBox = true;
            stopCurrentSound();
            switchScene(9, true);
        }
    }

    private static void deactivateEnemies() {
        for (int i = 0; i < 9; i++) {
            stageEnemies[i].active = false;
            removeUnit(stageEnemies[i], 1);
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
        g.fillRect(0, cameraHeight - 10 - softkeySprite.frameHeights[0] - 2, screenWidth, 10);
        g.setColor(8421504);
        // Fill = finished stages plus the fraction of waves cleared, e.g. width 240, 3 stages,
        // stage 2 and wave 1 of 4 give 80 + 20 = 100. stageScript[0] must not be 0.
        g.fillRect(0, cameraHeight - 10 - softkeySprite.frameHeights[0] - 2,
                (stageNumber - 1) * screenWidth / numStages + waveIndex * (screenWidth / numStages) / stageScript[0], 10);
        // One marker at each stage start, plus one at the right edge below.
        for (int i = 0; i < numStages; i++) {
            g.setColor(16777215);
            g.fillRect(screenWidth / numStages * i, cameraHeight - 10 - softkeySprite.frameHeights[0] - 2, 3, 10);
        }
        g.setColor(16777215);
        g.fillRect(screenWidth - 3, cameraHeight - 10 - softkeySprite.frameHeights[0] - 2, 3, 10);
    }

    private static void releaseResources() {
        releaseArena();
        releaseActors();
        boundsBuffer = null;
        arenaSprite = null;
        arenaLayer = null;
        overlays = null;
        startAnim = null;
    }

    private static void showEndScreen(int fighterIdx, boolean victory) {
        victoryScreen = victory;
        endFighter = fighterIdx;
        stopCurrentSound();
        // With playMode 4 the menu animates playerRef; otherwise it animates the fighter in
        // playerActor.
        if (playMode == 4) {
            activeFighter = playerRef;
        } else {
            activeFighter = playerActor;
        }
        endingShown = true;
        idleTimer = 0;
        poseAction = 0;
        activeFighter.setAction(poseAction);
    }

	private static void updateEndScreen() {
		// 让菜单图标与方块背景循环动画
		setIconStates(7, 0);

		// 顶部阶段动画周期计时
		idleTimer += frameDelta;

		updateActors();

		restoreFont(1);

		if(victoryScreen) {
			// 空闲一段时间后播放演示动作
			if (idleTimer > 1500 && poseAction == 0 && modeTime < 1500) {
				poseAction = 28;
				// Masking with 0x7fffffff makes the value non-negative before the modulo, giving a
				// variant from 0 to 4.
				activeFighter.variant = (short)(0 + ((random.nextInt() & 0x7fffffff) % 5));
				activeFighter.setAction(poseAction);
			}
			else if (idleTimer > 1500 && poseAction == 0) {
				// 0x1B is 27, the value tested when the animation finishes.
				poseAction = 0x1B;
				activeFighter.setAction(poseAction);
			}
			else if (activeFighter.isAnimationDone()) {
				if (poseAction == 28) {
					poseAction = 0;
					idleTimer = 0;
					activeFighter.setAction(poseAction);
				}
				else if (poseAction == 27) {
					poseAction = 0;
					modeTime = 0;
					activeFighter.setAction(poseAction);
				}
			}
		}
		else {
			// 空闲一段时间后播放演示动作
			if (idleTimer > 1500 && poseAction == 0) {
				activeFighter.resetPose();
				// The hex values here (0x0F, 0x14, 0x16) are 15, 20 and 22, matching the checks
				// below. The sequence runs 15, then 20, then 22 (only once idleTimer passes 1500
				// again), then back to 0.
				poseAction = 0x0F;
				activeFighter.setAction(poseAction);
			}
			// 当前动作播放结束后切换到下一动作
			else if (activeFighter.isAnimationDone()) {
				if (poseAction == 15) {
					idleTimer = 0;
					poseAction = 0x14;
					activeFighter.setAction(poseAction);
				}
				else if (poseAction == 20  && idleTimer > 1500) {
					poseAction = 0x16;
					activeFighter.setAction(poseAction);
				}
				else if (poseAction == 22) {
					poseAction = 0;
					idleTimer = 0;
					activeFighter.setAction(poseAction);
					modeTime = 0;
				}
			}
		}

		if (wasKeyPressed(20512L, 20512L)) {
			nextFightPending = false;
			if (modeState == 170 && victoryScreen) {
				resetStats();
				saveStatsRecord();
				stageChapter = 0x00;
				stageNumber = 1;
				releaseResources();
			}
			// The play mode is cleared before moving to state 80.
			playMode = -1;
			stopCurrentSound();
			setNextState(80);
		}
	}

	private static void drawEndScreen(Graphics graphics) {
		// 位置计算
		short barHeight = fighterSprites[fighterTypes[endFighter]].frameHeights[0];
		// The vertical space left over after the text, bar, title and board frames is split into
		// three equal gaps.
		final int gap = (screenHeight - lineHeight - barHeight - softkeySprite.frameHeights[0] - boardSprite.frameHeights[3] - boardSprite.frameHeights[1]) / 3;
		paintBackground(graphics, boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);

		restoreFont(0);
		fontSheet.setPalette(0x000);
		if (victoryScreen) {
			drawString(graphics, decodeText(getPageData(133)), screenWidth / 2, gap + boardSprite.frameHeights[3] + boardSprite.frameHeights[1], 17);
		}
		else {
			drawString(graphics, decodeText(getPageData(55)), screenWidth / 2, gap + boardSprite.frameHeights[3] + boardSprite.frameHeights[1], 17);
		}

		boardSprite.drawFrame(graphics, 1, 0, headerHeight, 0);

		boardSprite.drawFrame(graphics, 3, 0, 0, 0);

		// 角色坐标为 8 位定点数
		activeFighter.position[0] = (screenWidth / 2 + cameraLeft) << 8;
		// Shifting by 8 stores pixels in 8-bit fixed point, so x = 120 becomes 30720.
		activeFighter.position[1] = (headerHeight + contentGap + ((gap << 1) + lineHeight + barHeight + cameraTop)) << 8;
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

		// Same offset as in awardSlot. An id missing from unlockOrder gives -1, so bit 1 is tested.
		return testAwarded(indexOfSlot(id) + 2);

	}

	private static void clearBoard() {

		board = null;

		awardedMask = 0;

	}

	private static boolean addGold(int value) {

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
	private static int listOwnedCostumes(int fighterColumn, int[] out) {

		int count = 0;



		for (int y = 0; y < 8; y++) {

			if (board[fighterColumn][y] == 2) {

				out[count++] = y;

			}

		}



		return count;

	}

	private static int costumePrice(int costumeIdx) {

		int costumeCost = 0;



		// Levels outside 0 to 8 score 0.
		switch (costumeIdx) {

			case 0:

				costumeCost = 500;

				break;

			case 1:

				costumeCost = 1000;

				break;

			case 2:

				costumeCost = 2000;

				break;

			case 3:

				costumeCost = 2500;

				break;

			case 4:

				costumeCost = 3000;

				break;

			case 5:

				costumeCost = 4000;

				break;

			case 6:

				costumeCost = 5000;

				break;

			case 7:

				costumeCost = 7000;

				break;

			case 8:

				costumeCost = 10000;

				break;



		}



		return costumeCost;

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

	private static boolean unlockNextCostume(int fighterIndex, boolean notify) {

		for (int i = 0; i < 8; i++) {

			// Fills the first empty cell of this column with tile 1. Returns false when the column
			// has no 0 left.
			if (board[fighterIndex][i] == 0) {

				setCell(fighterIndex, i, 1);

				if (notify) {

					String line = decodeText(getPageData(715)) + " " + getFighterName(fighterIndex);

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

				String modeSuffix = "" + " " + decodeText(getPageData(712));

				String fighterSuffix = "" + " " + decodeText(getPageData(713));



				String messageText;

				switch (id) {

					case 0:

						messageText = decodeText(getPageData(708)) + modeSuffix;

						break;

					case 1:

						messageText = decodeText(getPageData(709)) + modeSuffix;

						break;

					case 2:

					case 3:

					case 4:

					case 5:

					case 6:

					case 7:

					case 8:

					case 9:

						// Bits 2 to 9 of the mask map to unlockOrder positions 0 to 7, so bit 5
						// names the stage at unlockOrder[3].
						int index = unlockOrder[id - 2];

						messageText = getFighterName(index) + fighterSuffix;

						break;

					default:

						messageText = decodeText(getPageData(714));

						break;

				}



				addMessage(messageText);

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

			// Height is the wrapped line count times fontLineHeight, plus a 2-pixel border on each
			// side, plus lineSpacing. For example, 3 lines × 12 + 4 + 2 = 42.
			int height = lineCount * fontLineHeight + 4 + lineSpacing;



			restoreFont(0);

			fontSheet.setPalette(0);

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

	private static void awardClearRewards(int id) {

		// Ids 0 and 1 award nothing. Id 3 uses arcadeFighter, and id 2 uses storyFighter.
		if (id != 0 && id != 1) {

			if (id == 3) {

				awardSlot(0, true);

				awardById(arcadeFighter, true);

				unlockNextCostume(arcadeFighter, true);

			} else if (id == 2) {

				awardSlot(1, true);

				awardById(storyFighter, true);

				unlockNextCostume(storyFighter, true);

			}

		}

	}

	private static void awardById(int id, boolean notify) {

		// slot is -1 when id does not appear in unlockOrder.
		int slot = indexOfSlot(id);

		if (slot + 2 < unlockOrder.length) {

			awardSlot(slot + 4, notify);

		}

	}

	private static int indexOfSlot(int id) {

		for (int i = 0; i < unlockOrder.length; i++) {

			if (unlockOrder[i] == id) {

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
        Actor leadFighter;
        // Resets the clip to the full screen so that clipping left over from earlier drawing
        // cannot cut off this frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        restoreFont(0);
        fontSheet.setPalette(0);
        leadFighter = getLeader();
        // With phase 10 and a timer of 0 nothing at all is drawn, so the previous frame stays on
        // screen.
        if (phase == 10 && phaseTimer == 0) {
            return;
        }
        // These phases paint black and return early, which also skips the paintDialog call at the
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
        // When playMode is 2 this HUD is drawn only once finished, and paintDialog at the bottom
        // is drawn instead.
        if (isDialogDone() || playMode != 2) {
            drawHud(graphics);
        }
        // The banner row sits three text rows below y = 25. For example, lineHeight 12 and
        // lineSpacing 2 give 25 + 14 * 3 = 67.
        int panelY = 25 + (lineHeight + lineSpacing) * 3;
        switch (phase) {
            default:
                break;

            case 1:
                roundBannerSprite.drawFrame(graphics, 2, (screenWidth >> 1) - (roundBannerSprite.frameWidths[3] >> 1), panelY, 0);
                roundBannerSprite.drawFrame(graphics, 2 + roundNumber + 1, (screenWidth >> 1) + (roundBannerSprite.frameWidths[2] >> 1), panelY, 0);
                break;

            case 2:
                roundBannerSprite.drawFrame(graphics, 1, screenWidth >> 1, panelY, 0);
                break;

            case 3:
                if (startAnimActive) {
                    resultBannerSprite.drawFrame(graphics, 2, screenWidth >> 1, panelY, 0);
                }
                break;

            case 16:
                // result panel: title bar, score breakdown, then total
                int msgBoxWidth = (screenWidth << 2) / 5;
                // The box is the larger of half the screen and 5.5 text lines. A 320 px screen
                // with fontLineHeight 16 gives max(160, 88) = 160.
                int msgBoxHeight = screenHeight >> 1 >= fontLineHeight * 5 + fontLineHeight / 2 ? screenHeight >> 1 : fontLineHeight * 5 + fontLineHeight / 2;
                int msgBoxTop = 80;
                // If a box starting at y = 80 would reach the title sprite strip, it is centred
                // between y = 13 and the top of that strip instead. For example, screen 176, strip
                // 16 and box 88 give 13 + 73 - 44 = 42.
                if (msgBoxHeight + 80 > screenHeight - softkeySprite.frameHeights[0]) {
                    msgBoxTop = 13 + (screenHeight - softkeySprite.frameHeights[0] - 13) / 2 - msgBoxHeight / 2;
                }
                int bandTop = msgBoxTop;
                int msgBoxLeft = (screenWidth - msgBoxWidth) / 2;
                restoreFont(0);
                fontSheet.setPalette(0);
                graphics.setColor(0x252525);
                graphics.fillRect(msgBoxLeft, bandTop, msgBoxWidth, fontLineHeight << 1);
                drawString(graphics, getFighterName(playerFighterId), msgBoxLeft + (msgBoxWidth >> 1), bandTop, 1);
                bandTop += fontLineHeight;
                // The middle band is what remains after the 1.5-line title overlap and the bottom
                // third.
                int subBoxHeight = msgBoxHeight - fontLineHeight * 3 / 2 - msgBoxHeight / 3;
                graphics.setColor(0x393939);
                graphics.fillRect(msgBoxLeft, bandTop, msgBoxWidth, subBoxHeight);
                // The middle band is split in thirds, and the rows sit at 1, 2 and 3 times this
                // spacing below its top.
                int bandSpacing = (msgBoxHeight - (fontLineHeight << 1) - msgBoxHeight / 3) / 3;
                restoreFont(1);
                drawString(graphics, getPageText(91), msgBoxLeft + 8, bandTop + bandSpacing, 6);
                int healthScore;
                if (leadFighter.health >= 100) {
                    healthScore = 500;
                } else {
                    healthScore = 1 * leadFighter.health;
                }
                drawString(graphics, (new StringBuffer()).append("").append(healthScore).toString(), msgBoxLeft + msgBoxWidth - 8, bandTop + bandSpacing, 10);
                wrapLines(encodeText((new StringBuffer()).append(getPageText(92)).append(healthScore).toString()), msgBoxWidth);
                // A roundTimeLimit of -1000 drops the time-bonus row, so the last row is the score
                // minus the level points only.
                if (roundTimeLimit != -1000) {
                    drawString(graphics, getPageText(92), msgBoxLeft + 8, bandTop + (bandSpacing << 1), 6);
                    drawString(graphics, (new StringBuffer()).append("").append(countdown * 10 / 1000).toString(), msgBoxLeft + msgBoxWidth - 8, bandTop + (bandSpacing << 1), 10);
                    drawString(graphics, getPageText(93), msgBoxLeft + 8, bandTop + bandSpacing * 3, 6);
                    // This row is the total minus the time bonus and the level points, so the
                    // three rows sum to playerActor.score.
                    drawString(graphics, (new StringBuffer()).append("").append(playerActor.score - countdown * 10 / 1000 - healthScore).toString(), msgBoxLeft + msgBoxWidth - 8, bandTop + bandSpacing * 3, 10);
                } else {
                    drawString(graphics, getPageText(93), msgBoxLeft + 8, bandTop + bandSpacing * 3, 6);
                    drawString(graphics, (new StringBuffer()).append("").append(playerActor.score - healthScore).toString(), msgBoxLeft + msgBoxWidth - 8, bandTop + bandSpacing * 3, 10);
                }
                restoreFont(0);
                fontSheet.setPalette(0);
                // Moves bandTop to the top of the bottom band, which is the bottom third of the
                // box.
                bandTop += msgBoxHeight - fontLineHeight * 3 / 2 - msgBoxHeight / 3;
                int rowHeight = msgBoxHeight / 3 - 4;
                graphics.setColor(0x252525);
                // This height runs from bandTop down to msgBoxTop + msgBoxHeight, the bottom
                // edge of the box.
                graphics.fillRect(msgBoxLeft, bandTop, msgBoxWidth, msgBoxHeight - bandTop + msgBoxTop);
                // The width of " " plus text 94 is measured so that both numbers right-align just
                // left of that text.
                int rankingLineWidth = measureRun(encodeText((new StringBuffer()).append(" ").append(getPageText(94)).toString()));
                drawString(graphics, getPageText(660), msgBoxLeft + 16, bandTop + (msgBoxHeight - bandTop + msgBoxTop >> 1), 6);
                // The two numbers sit a quarter row above and below the band's centre line.
                drawString(graphics, (new StringBuffer()).append("").append(playerActor.score).toString(), msgBoxLeft - rankingLineWidth + msgBoxWidth - 8, bandTop + (msgBoxHeight - bandTop + msgBoxTop >> 1) - rowHeight / 4, 10);
                drawString(graphics, getPageText(94), msgBoxLeft + msgBoxWidth - 8, bandTop + (msgBoxHeight - bandTop + msgBoxTop >> 1) - rowHeight / 4, 10);
                drawString(graphics, (new StringBuffer()).append("").append(playerActor.score / 10).toString(), msgBoxLeft - rankingLineWidth + msgBoxWidth - 8, bandTop + (msgBoxHeight - bandTop + msgBoxTop >> 1) + rowHeight / 4, 10);
                frameImage.drawFrame(graphics, 1, msgBoxLeft + msgBoxWidth - 8 - frameImage.frameWidths[1], bandTop + (msgBoxHeight - bandTop + msgBoxTop >> 1) + rowHeight / 4 - (frameImage.frameHeights[1] >> 1), 0);
                // The border is drawn last so that it lies over the edges of the filled bands.
                drawGradientBox(graphics, (screenWidth - msgBoxWidth) / 2, msgBoxTop, msgBoxWidth, msgBoxHeight, 3, 0x222222, 0xffffff);
                break;

            // Frame 5 is for level exactly 100 and frame 3 is for levels below 10, both only when
            // not guarding. Frame 4 covers everything else, including a null leadFighter.
            case 5:
                int leaderFrame = 4;
                if (leadFighter != null && leadFighter.health == 100 && !leadFighter.guarding) {
                    leaderFrame = 5;
                } else if (leadFighter != null && leadFighter.health < 10 && !leadFighter.guarding) {
                    leaderFrame = 3;
                }
                resultBannerSprite.drawFrame(graphics, leaderFrame, screenWidth >> 1, panelY, 0);
                break;

            case 18:
                resultBannerSprite.drawFrame(graphics, 1, screenWidth >> 1, panelY, 0);
                break;

            case 6:
                roundBannerSprite.drawFrame(graphics, 13, screenWidth >> 1, panelY, 0);
                break;

            case 7:
                Actor roundLeader = getLeader();
                if (playMode == 5) {
                    fontSheet.setPalette(1);
                    drawString(graphics, (new StringBuffer()).append(roundLeader.toString()).append(" ").append(getPageText(90)).toString(), screenWidth >> 1, panelY, 17);
                } else if (playerActor == roundLeader) {
                    resultBannerSprite.drawFrame(graphics, 7, screenWidth >> 1, panelY, 0);
                } else {
                    roundBannerSprite.drawFrame(graphics, 14, screenWidth >> 1, panelY, 0);
                }
                break;

            case 8:
                // playerActor announces only when playerRoundWins equals roundsToWin and enemyRoundWins is
                // still below it. Otherwise enemyFighter announces.
                Actor announcer = playerRoundWins == roundsToWin && enemyRoundWins < roundsToWin ? playerActor : enemyFighter;
                if (playMode == 5) {
                    // In play mode 5 the text appears only after phaseTimer passes 500.
                    if (phaseTimer > 500) {
                        fontSheet.setPalette(1);
                        drawString(graphics, getPageText(90), screenWidth >> 1, panelY, 17);
                    }
                } else if (playerActor == announcer) {
                    resultBannerSprite.drawFrame(graphics, 7, screenWidth >> 1, panelY, 0);
                } else {
                    roundBannerSprite.drawFrame(graphics, 14, screenWidth >> 1, panelY, 0);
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
                roundBannerSprite.drawFrame(graphics, 0, screenWidth >> 1, panelY, 0);
                roundBannerSprite.drawFrame(graphics, countdownValue + 3, screenWidth >> 1, panelY + roundBannerSprite.frameHeights[0] * 3 / 2, 0);
                if (playMode == 4) {
                    fontSheet.setPalette(0);
                    drawString(graphics, (new StringBuffer()).append(getPageText(115)).append(" ").append(continuesLeft + 1).toString(), screenWidth >> 1, screenHeight - softkeySprite.frameHeights[0], 33);
                }
                break;
        }
        if (playMode == 2) {
            paintDialog(graphics);
        }
    }

    private static void drawScreen(Graphics graphics) {
        switch (modeState) {
            default:
                break;

            // In these modes endingShown picks name entry over the top panel. Modes 40, 100 and
            // 160 below draw nothing when it is off.
            case 50:
            case 110:
            case 170:
                if (endingShown) {
                    drawEndScreen(graphics);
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
                if (endingShown) {
                    drawEndScreen(graphics);
                }
                break;

            case 150:
                switch (stageState) {
                    default:
                        break;

                    case 1:
                    case 2:
                    case 3:
                        drawBackground(graphics);
                        // The shadow is drawn before the health bars, so the bars overlap it.
                        if (pickupActive && pickupVisible) {
                            pickupSprite.drawFrame(graphics, 0, 0 - cameraLeft, (boundMaxY >> 8) - cameraTop, 0);
                        }
                        // health bars above the effects, wider for higher slots
                        if (activeFighters != 0 && stageEnemies != null) {
                            for (int enemySlot = 0; enemySlot < stageEnemies.length; enemySlot++) {
                                if (stageEnemies[enemySlot] == null || stageEnemies[enemySlot].health <= 0 || !stageEnemies[enemySlot].active) {
                                    continue;
                                }
                                // Positions are fixed point with 8 fraction bits, so >> 8 gives
                                // pixels before the camera offset is removed.
                                int barX = (stageEnemies[enemySlot].position[0] >> 8) - cameraLeft;
                                int barLift = screenHeight >> 3;
                                Sprite sprite;
                                // The bar is lifted by screenHeight / 8 plus the height of the
                                // first frame of the bar sprite chosen by fighterTypes[stageFighter].
                                short barSpriteHeight = (sprite = fighterSprites[fighterTypes[stageFighter]]).frameHeights[sprite.animTable[0][0]];
                                int barY = ((stageEnemies[enemySlot].position[1] >> 8) - cameraTop) - barLift;
                                barY -= barSpriteHeight;
                                graphics.setColor(0xffffff);
                                // Slots 0 to 2 get 32 px frames, 3 to 5 get 62 px and 6 to 8 get
                                // 92 px. Slots 9 and above get no bar. Each white frame is 1 px
                                // larger on every side than its red track.
                                if (enemySlot == 0 || enemySlot == 1 || enemySlot == 2) {
                                    graphics.fillRect((barX - 1) - 16, barY - 1, 32, 8);
                                }
                                if (enemySlot == 3 || enemySlot == 4 || enemySlot == 5) {
                                    graphics.fillRect((barX - 1) - 31, barY - 1, 62, 8);
                                }
                                if (enemySlot == 6 || enemySlot == 7 || enemySlot == 8) {
                                    graphics.fillRect((barX - 1) - 46, barY - 1, 92, 8);
                                }
                                graphics.setColor(0xff0000);
                                if (enemySlot == 0 || enemySlot == 1 || enemySlot == 2) {
                                    graphics.fillRect(barX - 16, barY, 30, 6);
                                }
                                if (enemySlot == 3 || enemySlot == 4 || enemySlot == 5) {
                                    graphics.fillRect(barX - 31, barY, 60, 6);
                                }
                                if (enemySlot == 6 || enemySlot == 7 || enemySlot == 8) {
                                    graphics.fillRect(barX - 46, barY, 90, 6);
                                }
                                graphics.setColor(0x3bf6ff);
                                if (enemySlot == 0 || enemySlot == 1 || enemySlot == 2) {
                                    // (level * 3 << 5) / 32 equals level * 3, so the tracks fill
                                    // completely at levels 10, 20 and 30 respectively. Nothing
                                    // caps a higher level to its track.
                                    graphics.fillRect(barX - 16, barY, (stageEnemies[enemySlot].health * 3 << 5) / 32, 6);
                                }
                                if (enemySlot == 3 || enemySlot == 4 || enemySlot == 5) {
                                    graphics.fillRect(barX - 31, barY, (stageEnemies[enemySlot].health * 3 << 5) / 32, 6);
                                }
                                if (enemySlot == 6 || enemySlot == 7 || enemySlot == 8) {
                                    graphics.fillRect(barX - 46, barY, (stageEnemies[enemySlot].health * 3 << 5) / 32, 6);
                                }
                            }

                        }
                        drawActors(graphics);
                        drawEffects(graphics);
                        if (pickupTextTimer != 0) {
                            String bonusText = (new StringBuffer()).append("+30 ").append(getPageText(96)).toString();
                            int bonusX = 0 - cameraLeft;
                            int bonusY = 0 - cameraTop;
                            // The text rises by up to 32 px as pickupTextTimer falls from 2000 to 0. At
                            // 1000 it is 16 px up.
                            int bonusRise = (2000 - pickupTextTimer << 5) / 2000;
                            fontSheet.setPalette(1);
                            drawString(graphics, bonusText, bonusX, bonusY - bonusRise, 33);
                        }
                        drawSingleHud(graphics);
                        paintStageProgress(graphics);
                        restoreFont(0);
                        fontSheet.setPalette(0);
                        // stageChapter is shown counting from 1.
                        drawString(graphics, (new StringBuffer()).append(getPageText(716)).append(" ").append(stageChapter + 1).toString(), screenWidth / 2 + 32, 0, 17);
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
                        // by stageTicks.
                        int remaining = 9999 - stageTicks;
                        int countdownValue = remaining / 1000;
                        if (countdownValue < 0) {
                            countdownValue = 0;
                        }
                        roundBannerSprite.drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                        roundBannerSprite.drawFrame(graphics, countdownValue + 3, screenWidth >> 1, (screenHeight >> 1) + roundBannerSprite.frameHeights[0] * 3 / 2, 0);
                        fontSheet.setPalette(0);
                        drawString(graphics, (new StringBuffer()).append(getPageText(115)).append(" ").append(continuesLeft + 1).toString(), screenWidth >> 1, screenHeight / 2 + roundBannerSprite.frameHeights[0] * 3, 17);
                        break;
                }
                break;
        }
        // Icons are drawn after every mode, so they sit on top of everything.
        if (gameState == 60) {
            paintIcons(graphics);
        }
    }

    private static void drawActors(Graphics graphics) {
        // three passes: backgrounds, special kinds in front, then the rest with labels
        for (int drawPass = 0; drawPass < 3; drawPass++) {
            for (int actorIdx = 0; actorIdx < actors.length; actorIdx++) {
                // Every entry of actors must be non-null. Dead actors are skipped in all three
                // passes.
                if (!actors[actorIdx].active) {
                    continue;
                }
                // The front sides of kinds 9, 10 and 19 are drawn in pass 1, before all other
                // actors, so ordinary actors overlap them.
                boolean drawnEarly = actors[actorIdx].action == 9 || actors[actorIdx].action == 10 || actors[actorIdx].action == 19;
                if (drawPass == 0) {
                    actors[actorIdx].drawBack(graphics);
                } else if (drawPass == 1 && drawnEarly || drawPass == 2 && !drawnEarly) {
                    actors[actorIdx].drawFront(graphics);
                }
                // A label is drawn for any live actor that has one, special kinds included. It is
                // placed on the boundMaxY line, not at the actor's own height.
                if (drawPass == 2 && actors[actorIdx].hasLabel) {
                    int labelScreenX = (actors[actorIdx].position[0] >> 8) - cameraLeft;
                    int labelScreenY = (boundMaxY >> 8) - cameraTop;
                    actors[actorIdx].label.draw(graphics, labelScreenX, labelScreenY, 0);
                }
            }

        }

    }

    /**
     * The bounds are stored as pixels << 8 to match actor positions. boundMaxY is reset to 0, and
     * that line is where drawActors places labels and the shadow is drawn.
     */
    private static void setUnitBounds(int boundLeft, int floorY, int boundTop, int boundRight) {
        boundMinX = boundLeft << 8;
        boundMaxY = 0;
        boundMinY = boundTop << 8;
        boundMaxX = boundRight << 8;
    }

    /**
     * Sized for two sides with 10 slots each. unitGroup restarts at 0 whenever the tables are
     * rebuilt.
     */
    private static void allocateUnitTables() {
        actorGrid = new Actor[2][10];
        boundFlags = new byte[2][10];
        boxData = new int[20];
        motionBuffer = new int[20];
        contactData = new int[4];
        unitCounts = new int[2];
        tweenDelay = new int[2][10];
        tweenDuration = new int[2][10];
        tweenTime = new int[2][10];
        tweenDistX = new int[2][10];
        tweenDistY = new int[2][10];
        tweenEasing = new int[2][10];
        baseX = new int[2][10];
        baseY = new int[2][10];
        attackData = new int[8];
        unitGroup = 0;
    }

    // drops the font caches that resetFontCache builds anew
    private static void freeFontCache() {
        fontGlyphTables = null;
        fontPartGlyphs = null;
        fontGlyphOrigins = null;
        fontMetrics = null;
        fontGlyphLinks = null;
        fontSheets = null;
        System.gc();
    }

    // records are written when their data changes; what is left on exit is the audio thread
    private static void shutdownAudio() {
        if (!audioSuspended) {
            stopAudio();
        } else {
            closePlayer();
        }
        audioRunning = false;
        audioPauseRequested = false;
        audioStarted = false;
    }

    // empties the queue of unlock messages
    private static void clearMessages() {
        messageCount = 0;
        messageState = 0;
        messageTimer = 0;
    }

    private static void resetTextScroll(int line) {
        scrollLine = line;
    }

    // the board screen's slide-in starts again on the next visit
    private static void resetBoardAnim() {
        boardState = 0;
        animStep = 0;
        animSteps = 1;
        titleBarX = playerSlideX = playerSlideY = playerSlideStepY = opponentSlideX = opponentSlideY = emblemStepExtra = 0;
        for (int i = 0; cellOffsetX != null && i < cellOffsetX.length; i++) {
            cellOffsetX[i] = 0;
        }
    }

    // closes name entry: the next entry starts blank
    private static void resetNameEntry() {
        cursorPos = 0;
        blinkTime = 0;
        entryTime = 0;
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
        playerActor.cpuControlled = false;
        playerActor.guarding = false;
        playerActor.side = 1;
        enemyFighter.cpuControlled = true;
        enemyFighter.side = -1;
        playerActor.frozen = true;
        enemyFighter.frozen = true;
    }

    // the stage background is reloaded by loadGameStep step 5 for the next section
    private static void releaseArena() {
        arenaSprite = null;
        arenaLayer = null;
        layerDepths = null;
    }
}
