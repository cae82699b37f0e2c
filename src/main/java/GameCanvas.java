import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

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
   private static InputStream dataStream;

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
}
