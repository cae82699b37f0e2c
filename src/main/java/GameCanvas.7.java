import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * All state is static and shared. Persistent data lives in records 0 to 4: board, options, stats,
 * progress and names.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] CHOICE_OFFSETS = {0, 3, 5};
    private static int[] MENU_ORDER = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static int[] archiveOffsets;
    private static int currentArchive;
    private static int archiveSize;
    private static InputStream dataStream;
    private static int cursor;
    private static byte pendingByte;
    private static int lastTick;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferDepth;
    private static byte[] buffer2;
    private static int wrapX;
    private static int wrapY;
    private static int currentMap = -1;
    private static Layer[] spriteSheets;
    private static int gameSpeed;
    private static int cacheCount = 0;
    private static short[][] tileMap;
    private static int lineSpacing;
    private static int[] entryIds;
    private static int[] packIds;
    private static int[] comboCounts;
    private static boolean vibrationOn;
    private static boolean audioReady;
    private static int currentTrack;
    private static Player musicPlayer;
    private static int playerType;
    private static boolean isPlaying;
    private static int holdFrames;
    private static int requestedTrack;
    private static int soundIndex;
    private static boolean dialogOpen;
    private static boolean audioRunning;
    private static int cameraX;
    private static int cameraY;
    private static int pendingSound;
    private static int frameCounter;
    private static boolean dirty;
    private static int blinkFrames;
    private static int comboCount;
    private static long[] highScores;
    private static int availableData;
    private static GameCanvas instance;
    private static boolean finished;
    public static int screenWidth;
    private static int screenHeight;
    private static Tekken2D game;
    private static Overlay activeMenu;
    private static int keyState;
    private static int animTick;
    private static boolean hasBgm;
    private static boolean hasSfx;
    private static boolean extraOption;
    private static Sprite cursorSprite;
    private static int[][] commandTable;
    private static int[][] commandActions;
    private static int pendingAction;
    private static int[] columnWidths;
    private static int currentMenu;
    private static int cursorIndex;
    private static int[] paramHistory;
    /**
     * A -1 in slot 0 means no earlier scene (see ensureCommandTable and popHistory).
     */
    private static int[] sceneHistory;
    private static int firstVisible;
    private static int frameDelay;
    private static int[][] cachedTiles;
    private static int audioMode;
    private static int difficulty;
    private static int columnIndex;
    private static int skinIndex;
    private static Sprite backgroundSprite;
    private static Sprite titleSprite;
    private static short[] overlayOffsets;
    private static Sprite panelSprite;
    private static Sprite mapSprite;
    private static int leftIcon;
    private static int rightIcon;
    private static boolean scrolledToEnd;
    private static int menuY;
    private static int menuBaseY;
    private static int baseLine;
    private static int bottomOffset;
    private static int footerY;
    private static int headerHeight;
    private static int enemyFrame;
    private static short[][] labelTable;
    private static boolean isInitialStage;
    private static int pauseTimer;
    private static int enemyTickX;
    private static int gridOffsetX;
    private static int gridStepX;
    private static int gridOffsetY;
    private static int gridEndX;
    private static int gridEndOffset;
    private static int gridStepY;
    private static int gridTempY;
    private static int shiftX;
    private static int shiftXStep;
    private static int hitboxWidth;
    private static int hitboxHeight;
    private static int shiftYStep;
    private static int leftBound;
    private static int rightPanelEndX;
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
    private static int mapHeight;
    private static int sideWidth;
    private static int flagA;
    private static int flagB;
    private static int flagC;
    private static int currentFrame;
    private static int flagD;
    private static boolean isNarrow;
    private static int gridSize;
    private static int[][] frameTable;
    private static int textBoxWidth;
    private static int[][] tableValues;
    private static String[][] tableLabels;
    private static int bestScore;
    private static int tableCursor;
    private static int cursorLimit;
    private static short[] priceTable;
    private static int[] defaultTimes;
    private static String[] entryNames;
    public static int healthBonus;
    public static int difficulty2;
    public static int pauseLevel;
    private static int currentOption;
    public static int comboCount3;
    private static int dodgeTime;
    private static byte[] actionTypes;
    private static int bonusCounter;
    private static boolean gameOver;
    private static boolean gcRequested;
    private static boolean animating;
    private static int levelIndex;
    public static int mode;
    private static int animationSpeed;
    private static int startKeys;
    private static int dataOffset2;
    private static int animationStep;
    private static int[] hitBoxes;
    private static int gold;
    private static byte[][] board;
    private static int awardedMask;

    private static void saveRecordZero() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        writeBoardState(outputstream);
        writeRecord(0, outputstream);
    }

    private static void saveOptionsRecord() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        // pendingAction is stored as one byte, so only its low 8 bits are kept.
        outputstream.write(pendingAction);
        writeIntLE(outputstream, Actor.skinId);
        writeIntLE(outputstream, difficulty);
        writeIntLE(outputstream, healthBonus);
        writeIntLE(outputstream, columnIndex);
        outputstream.write(audioMode);
        outputstream.write(hasBgm ? 1 : 0);
        outputstream.write(hasSfx ? 1 : 0);
        outputstream.write(vibrationOn ? 1 : 0);
        outputstream.write(extraOption ? 1 : 0);
        writeRecord(1, outputstream);
    }

    private static void saveStatsRecord() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        // All three names refer to one stream. Record 2 holds hitBoxes[0..7] then currentOption:
        // nine ints, 36 bytes.
        ByteArrayOutputStream s = outputstream;
        ByteArrayOutputStream stream = outputstream;
        writeIntLE(outputstream, hitBoxes[0]);
        writeIntLE(stream, hitBoxes[1]);
        writeIntLE(stream, hitBoxes[2]);
        writeIntLE(stream, hitBoxes[3]);
        writeIntLE(stream, hitBoxes[4]);
        writeIntLE(stream, hitBoxes[5]);
        writeIntLE(stream, hitBoxes[6]);
        writeIntLE(stream, hitBoxes[7]);
        writeIntLE(stream, currentOption);
        writeRecord(2, s);
    }

    private static void saveProgressRecord() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        saveFighters(outputstream);
        writeRecord(3, outputstream);
    }

    private static void saveRecordFour() {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream(512);
        saveNames(outputstream);
        writeRecord(4, outputstream);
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
        ByteArrayInputStream s = readRecord(0);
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
        ByteArrayInputStream s = readRecord(1);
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
        applyDifficulty();
        healthBonus = readIntLE(bytearrayinputstream);
        applyHealthBonus();
        columnIndex = readIntLE(bytearrayinputstream);
        applyColumnIndex();
        setAudioMode(bytearrayinputstream.read());
        hasBgm = bytearrayinputstream.read() == 1;
        hasSfx = bytearrayinputstream.read() == 1;
        setVibrateEnabled(bytearrayinputstream.read() == 1);
        extraOption = bytearrayinputstream.read() == 1;
        setSkinIndex(Actor.skinId);
    }

    private static void loadStatsRecord() {
        ByteArrayInputStream s = readRecord(2);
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
        ByteArrayInputStream s = readRecord(3);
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
        setSkinIndex(0);
        difficulty = 2;
        applyDifficulty();
        healthBonus = 1;
        applyHealthBonus();
        columnIndex = 1;
        applyColumnIndex();
        setAudioMode(0);
        hasBgm = true;
        hasSfx = true;
        setVibrateEnabled(false);
        extraOption = false;
    }

    private static void resetStats() {
        if (hitBoxes == null) {
            hitBoxes = new int[8];
        }
        // Requires actionTypes to be set and currentFrame to be a valid index into it.
        hitBoxes[0] = actionTypes[currentFrame];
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
    }

    private static void loadStageTables() {
        tableValues[0] = new int[10];
        tableLabels[0] = new String[10];
        tableValues[1] = new int[10];
        tableLabels[1] = new String[10];
        tableValues[2] = new int[10];
        tableLabels[2] = new String[10];
        tableValues[3] = new int[8];
        tableLabels[3] = new String[8];
        // Tables 0 to 2 copy the first 10 entries, so priceTable, defaultTimes and entryNames need
        // at least 10 each. tableValues and tableLabels need at least 4 rows.
        for (int i = 0; i < tableValues[0].length; i++) {
            tableValues[0][i] = priceTable[i];
            tableLabels[0][i] = entryNames[i].toUpperCase();
        }
        for (int j = 0; j < tableValues[1].length; j++) {
            tableValues[1][j] = priceTable[j];
            tableLabels[1][j] = entryNames[j].toUpperCase();
        }
        for (int k = 0; k < tableValues[2].length; k++) {
            tableValues[2][k] = defaultTimes[k];
            tableLabels[2][k] = entryNames[k].toUpperCase();
        }
        for (int l = 0; l < tableValues[3].length; l++) {
            tableValues[3][l] = 0;
            // Table 3 is labelled "0" to "7" with zero values.
            tableLabels[3][l] = new StringBuffer().append("").append(l).toString();
        }
        bestScore = 0;
        tableCursor = 0;
        cursorLimit = 0xfffffff;
    }

    /**
     * Low byte first: 0x01020304 is written as 04 03 02 01. write(int) keeps only the low 8 bits,
     * so the last call needs no cast.
     */
    private static void writeIntLE(ByteArrayOutputStream s, int i) {
        s.write((byte)i);
        s.write((byte)(i >> 8));
        s.write((byte)(i >> 16));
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
        labelTable = new short[entryIds.length][];
        // entryIds index into packIds. After the loop the last entry's pack stays selected.
        for (int i = 0; i < entryIds.length; i++) {
            unloadAllPacks();
            switchPack(packIds[entryIds[i]]);
            loadPack(2);
            labelTable[i] = getPageData(156);
        }
    }

    private static void loadSpriteOffsets() {
        baseLine = panelSprite.heights[3];
        bottomOffset = panelSprite.heights[1];
        footerY = cursorSprite.heights[0];
        headerHeight = titleSprite.heights[0];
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
                            i = commandActions[currentMenu][cursorIndex];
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
                    haltPlayback();
                    setNextState(70);
                    return;
                case 40:
                    // skinIndex alternates between 0 and 1.
                    if (++skinIndex > 1) {
                        skinIndex = 0;
                    }
                    refreshSkin();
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
                        switchPack(packIds[entryIds[pendingAction]]);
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
                        loadScoreTables();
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
            int i = entryIds.length;
            commandTable[0] = new int[i + 1 + 2];
            commandTable[0][0] = 156;
            commandActions[0] = new int[i + 1 + 2];
            commandActions[0][0] = 0;
            commandTable[0][i + 1] = 19;
            commandActions[0][i + 1] = 160;
            for (int j = 0; j < i; j++) {
                commandTable[0][j + 1] = 26;
                commandActions[0][j + 1] = 160;
            }
        }
        // Runs on every entry, not only the first build. The last slot becomes action 2 with label
        // 20 when there is an earlier scene, else action 0 with label 26.
        commandActions[0][commandActions[0].length - 1] = sceneHistory[0] != -1 ? 2 : 0;
        commandTable[0][commandActions[0].length - 1] = sceneHistory[0] != -1 ? 20 : 26;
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
            applyHealthBonus();
            applyDifficulty();
            applyColumnIndex();
            refreshSkin();
            break;

        case 1:
            resetTextScroll(0);
            layoutScreen();
            break;

        case 3:
            setupInfoPage(i);
            break;

        case 4:
            isNarrow = false;
            baseLine = panelSprite.heights[3];
            bottomOffset = panelSprite.heights[1];
            sideWidth = panelSprite.heights[2];
            cellHeight = mapSprite.heights[0];
            cellGapX = (cellWidth = mapSprite.widths[0]) >> 2;
            cellGapY = cellHeight >> 2;
            mapHeight = mapSprite.heights[8];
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
            gridEndOffset = 0;
            gridStepY = gridEndX / animSteps;
            gridTempY = 0;
            shiftXStep = (shiftX = -screenWidth) / animSteps;
            hitboxWidth = baseLine + bottomOffset;
            shiftYStep = (hitboxHeight = -screenHeight) / animSteps;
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
            initBoardTiles();
            break;

        case 5:
            gridSize = 9;
            loadProgressRecord();
            break;

        case 6:
            loadScoreTables();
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
            layoutLines(columnWidths[1], textBoxWidth);
            break;

        default:
            break;
        }
        // Type 4 scenes stop playback and queue 32769. Other scenes drop a request for that same
        // value.
        if (sceneType(currentMenu) == 4) {
            haltPlayback();
            queueTrack(32769, -1);
        } else {
            if (requestedTrack == 32769) {
                requestedTrack = -1;
            }
            if (!audioReady || isPlaying) {
                if (pendingSound != 32769) {
                    // wait until the pending sound has been handled
                    while (pendingSound >= 0) {
                        try {
                            Thread.sleep(1L);
                        }
                        catch (Exception e) { }
                    }
                    pendingSound = 32769;
                }
            }
        }
        // Each scene's difficulty2 and icon states are set after the state change. Scenes without
        // a case get icons (0, 0).
        setNextState(50);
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
            comboCount3 = 0;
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
            && (audioMode == 2 || audioMode == 1)) {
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
        if (leftIcon != i) {
            leftIcon = i;
        }
        if (rightIcon != j) {
            rightIcon = j;
        }
    }

    private static void paintIcons(Graphics g) {
        if (titleSprite == null) {
            return;
        }
        if (leftIcon > 1) {
            titleSprite.drawFrame(g, overlayOffsets[leftIcon], 0, screenHeight, 0);
        }
        // Icons 0 and 1 are never drawn. The right icon stays hidden on menu 0 until an entry has
        // been chosen, and its frames start 9 past the left icon's.
        if ((rightIcon > 1)
            && (currentMenu != 0 || (currentMenu == 0 && pendingAction != -1))) {
            titleSprite.drawFrame(g, overlayOffsets[rightIcon] + 9, screenWidth, screenHeight, 0);
        }
    }

    private static void paintBackground(Graphics g, int i) {
        // The clip is reset first so a clip left by earlier drawing cannot limit the clear.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        backgroundSprite.drawFrame(g, 0, 0, i, 0);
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
        applyHealthBonus();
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
        applyDifficulty();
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
        applyColumnIndex();
    }
}
