import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] CHOICE_OFFSETS = {0, 3, 5};
    private static int[] MENU_ORDER = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] GS_OFFSETS = {0, 2, 4, 6, 11, 13, 17, 19, 24};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static int[] keyMap;
    private static int lastTick;
    private static int[] lineWidths;
    private static InputStream dataStream;
    private static int streamPos;
    private static char[] textChars;
    private static int lineHeight2;
    private static int textWidth;
    private static int textLength;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int loadedPack = -1;
    private static byte[][][] packData;
    private static Layer[] layers;
    private static long startTime;
    private static int frameCounter;
    private static String statusText;
    private static short[][] pageTable;
    private static int pageCount = 0;
    private static int pageIndex;
    private static int[] slotOrder;
    private static int[] slotPacks;
    private static int[] packSizes;
    private static boolean paused;
    private static int keyState;
    private static int keyPressed;
    private static Sequencer sequencer;
    private static boolean running;
    private static int tickCount;
    private static boolean dirty2;
    public static Random random;
    public static int screenWidth;
    private static int screenHeight;
    private static Sprite currentScreen2;
    private static Overlay activeMenu;
    private static int menuState;
    private static boolean hasBgm;
    private static Sprite activeDialog;
    private static Sprite cursorSprite;
    private static int pendingAction;
    private static int selectedItem;
    private static int scrollOffset;
    private static int optionIndex;
    private static int soundLevel;
    private static int volume;
    private static int menuPage;
    private static int[][] menuLayout;
    private static int lineHeight;
    private static int smallLineHeight;
    private static int itemSpacing;
    private static int difficulty;
    private static int columnIndex;
    private static Sprite backgroundSprite2;
    private static Sprite backdrop;
    private static Sprite titleSprite;
    private static Sprite boardSprite;
    private static Sprite heroSprite;
    private static Sprite bossSprite;
    private static Sprite cursorItem;
    private static Sprite overlayPanel;
    private static Sprite arrowImages;
    private static Sprite menuBackground;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int[] sheetIndexesQ;
    private static int[] sheetIndexesR;
    private static int[] sheetIndexesS;
    private static int[] sheetIndexesT;
    private static int flagB;
    private static int currentFrame;
    private static Sprite pageGraphic;
    private static Overlay currentScreen;
    private static int stepIndex;
    private static int stepLimit;
    private static int actorCount;
    private static Actor[] actors;
    public static Sprite[] bars;
    public static short[][][] sheetA;
    public static short[][][] sheetB;
    public static short[][] frameTables;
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
    public static int comboCount3;
    private static int comboLevel;
    private static int easyScore;
    private static int dodgeTime;
    private static int normalScore;
    private static byte[] actionTypes;
    static final byte[] codeTable;
    private static int[] pathData;
    public static int hitCount;
    private static boolean fireHeld;
    public static Actor playerFighter;
    public static Actor enemyFighter;
    public static int elapsedFrames;
    private static long[] flagBits;
    private static int bufferSize;
    public static boolean musicEnabled;
    private static boolean shotPending;
    private static int bonusCounter;
    private static boolean gcRequested;
    public static int cameraX3;
    private static int cameraY2;
    private static int velX;
    private static int velY;
    private static int comboTimer;
    private static int introX;
    private static int introY;
    private static int introSpeed;
    private static int meterPosLeft;
    private static int meterPosRight;
    private static Overlay backLayer;
    private static int maxFrames;
    private static int minBarWidth;
    private static int textY;
    private static boolean flipFlag;
    private static int lastDirection;
    private static String[] labelsA;
    private static String[] labelsB;
    private static String[] labelsC;
    public static Actor playerRef;
    private static Actor[] effects;
    public static int battleMode;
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
    private static boolean attackQueued;
    private static boolean defeatFlag;
    private static int animationStep;
    private static int[] hitBoxes;
    private static boolean resumeFlag;
    
    private static void releaseSprites() {
        cursorItem = null;
        backdrop = null;
        // heroSprite is kept when difficulty2 is 2, because initBattle reads heroSprite.sizes[0]
        // in that mode.
        if (difficulty2 != 2) heroSprite = null;
        cursorSprite = null;
        // The sprite references are cleared before the packs are unloaded and System.gc runs, so
        // the collector can reclaim both.
        unloadPack(2); unloadPack(3); unloadPack(6); unloadPack(4);
        menuLayout = null;
        currentScreen = null;
        pageGraphic = null;
        sheetIndexesQ = sheetIndexesR = sheetIndexesS = sheetIndexesT = null;
        System.gc();
    }

    private static boolean loadCoreStep() {
        switch (stepIndex) {
            case 0:
                // Playback and audio stop before the release, and packs 2, 3 and 6 are loaded
                // again right after releaseSprites has unloaded them.
                haltPlayback();
                stopAllAudio();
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
                cursorItem = loadSprite("ms", 24, MENU_ORDER, 16, true, false); 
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
                resetKeyState(); 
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
        switch (stepIndex) {
            case 0:
                dirty2 = true;
                // The sequencer runs on its own thread from here on, so it is started before any
                // other scene data is loaded.
                sequencer = new Sequencer();
                new Thread(sequencer).start();
                break;
            case 1:
                initTables();
                // restoreFont sets lineHeight2, and its value is copied right away. Loading the
                // next font overwrites it.
                loadFont(0);
                restoreFont(0);
                lineHeight = lineHeight2;
                loadFont(1);
                restoreFont(1);
                smallLineHeight = lineHeight2;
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
                    switchPack(slotPacks[slotOrder[pendingAction]]);
                    loadPack(0); loadPack(1); loadPack(2); loadPack(3); loadPack(6);
                } else {
                    switchPack(0);
                    loadPack(0); loadPack(1); loadPack(2); loadPack(3); loadPack(6);
                }
                break;
            case 5:
                // Steps 5 to 11 share one open "ms" archive: this load opens it and the
                // arrowImages load at step 11 closes it.
                menuBackground = loadSprite("ms", 24, MENU_ORDER, 22, true, false);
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
                activeMenu.setAlpha((short) 0);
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
                loadScoreTables();
                if (pendingAction != -1) {
                    rebuildMenu();
                }
                // Setting -1 means the next releaseSprites also drops heroSprite.
                difficulty2 = -1;
                break;
            case 16:
                System.gc();
                resetKeyState();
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
        stepIndex = 0;
        stepLimit = stepCount;
        setNextState(state);
    }

    // Advances to the next loading step; true once the last step has run.
    private static boolean nextStep() {
        int _stepIndex = ++stepIndex;
        int _stepCount = stepLimit;
        // The step that was just run at stepLimit returns true, so steps 0 through stepLimit all
        // run. With stepLimit 21, the call made after step 21 raises stepIndex to 22 and returns
        // true.
        if (_stepIndex > _stepCount) return true;
        return false;
    }

    private static boolean loadGameStep() {
        switch (stepIndex) {
            case 0:
                haltPlayback();
                releaseSprites();
                stopAllAudio();
                System.gc();
                break;
            case 1:
                actors = new Actor[14];
                actorCount = 0;
                for (int _idx = 0; _idx < 14; ++_idx) {
                    actors[_idx] = new Actor();
                    actors[_idx].bounds = new int[5];
                    actors[_idx].stats = new int[8];
                    actors[_idx].resetState();
                    actors[_idx].slots = new int[15];
                    actors[_idx].kind = 0;
                }
                bars = new Sprite[8];
                sheetA = new short[8][][];
                sheetB = new short[8][][];
                frameTables = new short[8][];
                sheetD = new byte[8][];
                hitBoxes2 = new short[8][];
                // backgroundSprite opens the "gs" archive and shadowSprite closes it.
                backgroundSprite = loadSprite("gs", 24, GS_OFFSETS, 8, true, false);
                shadowSprite = loadSprite("gs", 24, GS_OFFSETS, 20, false, true);
                // Only modes 1, 2, 3 and 5 load a player fighter. Case 5 falls through to a break.
                switch (difficulty2) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        inputLatch = currentOption;
                        playerFighter = loadActor(codeTable[musicVolume], -64, 0, inputLatch);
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
                    logoSprite = loadSprite("gs", 24, GS_OFFSETS, 0 + (inputHold << 1), true, false);
                }
                fighterLayer = new Overlay(logoSprite);
                break;
            case 6:
                if (bulletSprite == null) {
                    bulletSprite = loadSprite("gs", 24, GS_OFFSETS, 6, false, false);
                }
                break;
            case 7:
                if (itemSprite == null) {
                    itemSprite = loadSprite("gs", 24, GS_OFFSETS, 10, false, false);
                }
                backLayer = new Overlay(itemSprite);
                break;
            case 8:
                if (barSprite == null) {
                    barSprite = loadSprite("gs", 24, GS_OFFSETS, 12, false, false);
                }
                break;
            case 9:
                if (digitFont == null) {
                    digitFont = loadSprite("gs", 24, GS_OFFSETS, 14, false, false);
                }
                break;
            case 10:
                if (enemySprite == null) {
                    enemySprite = loadSprite("gs", 24, GS_OFFSETS, 16, false, false);
                }
                break;
            case 11:
                if (bossShotSprite == null) {
                    bossShotSprite = loadSprite("gs", 24, GS_OFFSETS, 18, false, false);
                }
                break;
            case 12:
                if (bossSprite == null) {
                    bossSprite = loadSprite("gs", 24, GS_OFFSETS, 22, false, true);
                }
                break;
            case 13:
                gameMode = 0;
                elapsedFrames = 0;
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
                            normalScore = 0; comboLevel = -1; comboCount3 = 0;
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
                            resumeFlag = true;
                            enterMode(150);
                            break;
                        } 
                        resumeFlag = false;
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
                        effects[_idx].visible = false;
                        effects[_idx].solid = true;
                        effects[_idx].target = -1;
                        effects[_idx].timer = 10;
                    }
                }
                break;
            case 15:
                if (difficulty2 == 4) {
                    for (int _idx = 3; _idx < 6; _idx++) {
                        effects[_idx] = loadActor(codeTable[levelData[1][levelData[1].length - 1]], 0, 0, 0);
                        effects[_idx].visible = false;
                        effects[_idx].solid = true;
                        effects[_idx].target = -1;
                        effects[_idx].timer = 10;
                    }
                }
                break;
            case 16:
                if (difficulty2 == 4) {
                    for (int _idx = 6; _idx < 9; _idx++) {
                        effects[_idx] = loadActor(codeTable[levelData[2][levelData[2].length - 1]], 0, 0, 0);
                        effects[_idx].visible = false;
                        effects[_idx].solid = true;
                        effects[_idx].target = -1;
                        effects[_idx].timer = 10;
                    }
                }
                break;
            case 17:
                if (difficulty2 == 4) {
                    effects[directionSteps[levelCount]] = loadActor(codeTable[levelData[levelCount][levelData[levelCount].length - 1]], 0, 0, 0);
                    effects[directionSteps[levelCount]].visible = false;
                    effects[directionSteps[levelCount]].solid = true;
                    effects[directionSteps[levelCount]].target = -1;
                    effects[directionSteps[levelCount]].timer = 10;
                }
                break;
            case 18:
                if (difficulty2 == 4) {
                    playerRef = loadActor(codeTable[levelIndex], 0, 0, currentOption);
                    // hitBoxes[1] holds the timer that enterMode(170) stores as 100.
                    playerRef.timer = hitBoxes[1];
                }
                break;
            case 19:
                if (difficulty2 == 4) {
                    pathData = new int[4];
                    bufferSize = 256;
                    setStage(0);
                    attackQueued = false;
                    defeatFlag = false;
                    haltPlayback();
                    gcRequested = true;
                }
                break;
            case 20:
                System.gc();
                break;
            case 21:
                resetKeyState();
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
            openArchive(archiveName, offsetData);
        }
        _sprite.setLayerData(readEntry(index), 0);
        byte[] _altData = readEntry(index + 1);
        Sprite _target = _sprite;
        // Whatever layer setLayerData left is dropped and replaced by a new Layer built from the
        // second entry of the pair.
        _sprite.layer = null;
        _target.layer = new Layer();
        _target.layer.load(_altData, 0, true, false);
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
                musicVolume = actionTypes[currentFrame];
                enemyColor = actionTypes[flagB];
                return;
            case 3:
                // Mode 3 overrides the time limit with -1000 whatever the difficulty.
                bonusFlag = -1000;
                inputHold = 0 + (random.nextInt() & 0x7fffffff) % 3;
                musicVolume = actionTypes[currentFrame];
                enemyColor = actionTypes[flagB];
                return;
            case 4:
                musicVolume = actionTypes[currentFrame];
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
                setState(0);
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
                setState(0);
                break;
            case 130:
                inputRepeat = 1;
                musicEnabled = false;
                initBattle();
                break;
            case 150:
                musicEnabled = false;
                if (animating) {
                    resumeFlag = true; animationStep = 3; hasBgm = false; saveOptionsRecord();
                } else {
                    // hitBoxes layout: [0] levelIndex, [1] player timer, [2] mode, [3]
                    // animationSpeed, [4] startKeys, [5] dataOffset2, [6] animationStep, [7]
                    // dodgeTime.
                    if (hitBoxes == null) hitBoxes = new int[8];
                    if (resumeFlag) {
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
                initMeters();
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
                    resumeFlag = false;
                    saveStatsRecord();
                    releaseResources();
                    setNextState(70);
                    // This early return skips the idleTicks and gameMode updates below.
                    return;
                } 
                triggerSlot(1);
                rebuildMenu();
                setState(0);
        }
        idleTicks = 0;
        // This is set for every argument, including values that have no case.
        gameMode = gamemode;
    }

    private static void initBattle() {
        comboTimer = 0;
        pathData = new int[4];
        hitCount = 0;
        loadTrack(inputHold);
        // The camera is reset and updated first, so that the viewport reads current cameraX3 and
        // cameraY2 values.
        resetCameraState();
        updateCamera();
        // The first argument takes the larger of cameraX3 and introY, and the last takes the
        // smaller of cameraY2 and introSpeed.
        setViewport(cameraX3 >= introY ? cameraX3 : introY, 0, introX, cameraY2 <= introSpeed ? cameraY2 : introSpeed);
        allocateArrays();
        initMeters();
        initEffects();
        // Both fighters must already exist. loadGameStep loads them in steps 1 and 2.
        playerFighter.solid = false;
        playerFighter.frozen = false;
        playerFighter.priority = 1;
        enemyFighter.solid = true;
        enemyFighter.priority = -1;
        addUnit(playerFighter, 0);
        addUnit(enemyFighter, 1);
        if (difficulty2 == 2) {
            textY = -39; flipFlag = false; lastDirection = -1; minBarWidth = heroSprite.sizes[0]; setPhase2(7);
        } else {
            maxFrames = 7;
        }
        // The fighters are reset before their bounds are read.
        resetFighters();
        int xA = playerFighter.bounds[0];
        int xB = enemyFighter.bounds[0];
        int yA = playerFighter.bounds[1];
        int yB = enemyFighter.bounds[1];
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
}
