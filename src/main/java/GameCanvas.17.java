import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // dialogue state machine phases
    private static final int DIALOG_OPEN = 0;
    private static final int DIALOG_SHOW = 1;
    private static final int DIALOG_TYPE = 2;
    private static final int DIALOG_WAIT = 3;
    private static final int DIALOG_CLOSE = 4;
    private static final int PROMPT_SHOW = 5;

    private static int[] rowOffsets = {0, 3, 5};
    private static int[] indexTable = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] sequenceTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static int loopCount;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static byte streamByte;
    private static int fontHeight;
    private static int fontWidth;
    private static int fontBaseline;
    private static int fontColumns;
    private static int fontRows;
    private static int glyphCount;
    private static int glyphStride;
    private static byte[] glyphData;
    private static MFont font;
    private static int[][] glyphMap;
    private static MFont[] fonts;
    private static long typeDelay;
    private static int textScroll;
    private static boolean typingDone;
    private static String textBuffer;
    private static short linePosX;
    private static short letterSize;
    private static boolean typingInProgress;
    private static short[] charBuffer = new short[21];
    private static int lineSpacing;
    private static boolean soundOn;
    private static boolean vibrationOn;
    public static Random random;
    public static int screenWidth;
    private static int screenHeight;
    private static GameImage titleImage;
    private static int fightFrame;
    private static int fightTick;
    private static int comboCount;
    private static int comboTimer;
    private static int hitStop;
    private static Sprite hudSprite;
    private static Sprite characterSprite;
    private static int cameraX;
    private static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int shakeTime;
    private static int shakeAmount;
    private static boolean pauseRequested;
    public static Sprite effectSprite;
    private static GameImage arenaImage;
    private static Sprite arenaSprite;
    public static int playerPortrait;
    private static int opponentPortrait;
    private static int roundNumber;
    private static int roundTimer;
    public static int difficulty2;
    private static int gameplayDT;
    private static int realDeltaTime;
    public static int frameDelta;
    private static int[] arenaData;
    public static int sceneTime;
    private static int roundStartTime;
    private static boolean fightOver;
    private static boolean roundStarted;
    public static Fighter cursorItem;
    public static Fighter opponent;
    private static int playerRoundsWon;
    private static int opponentRoundsWon;
    private static int fightPhase;
    public static int fightState;
    private static long[] inputHistory;
    public static boolean watching;
    private static boolean continueUsed;
    public static int spawnBottomY;
    private static int spawnTopY;
    private static int spawnLeftX;
    private static int spawnRightX;
    private static int hudBottom;
    private static int arenaLeft;
    private static int arenaId;
    private static int arenaRight;
    private static GameImage[] arenaLayers;
    private static GameImage arenaOverlay;
    private static int loadCount;
    private static int viewportOffset;
    private static int const_DialogRectMinHeight;
    private static int dialogHeight;
    private static int dialogTextY;
    private static boolean characterXLoc;
    private static int loadTotal;
    private static int progressWidth;
    private static int currentLanguage;
    private static int dialogTop;
    private static short progressBarWidth;
    private static String[] language000;
    private static String[] language001;
    private static String[] language002;
    public static Fighter playerRef;
    private static Fighter[] enemies;
    public static int battleMode;
    private static final byte[] bossSlots;
    private static int[] enemySlotNext;
    private static int levelIndex;
    public static int mode;
    private static byte[][] waveScripts;
    private static int stageCount;
    private static int animationSpeed;
    private static int waveIndex;
    private static int waveOffset;
    private static int enemiesAlive;
    private static byte[] waveScript;
    private static int fadeTime;
    private static int letterboxHeight;
    private static boolean stageCleared;
    private static boolean gameOver;
    private static int stageTime;
    private static int animationStep;
    private static int[] saveData;
    private static boolean eventPending;
    private static boolean eventTriggered;
    private static boolean withKey;
    private static int lift;
    private static int menuZone;
    private static int menuItem;
    private static Fighter activeFighter;

    /**
     * Enters the given dialogue phase and prepares its state.
     */
    private static void setPhase2(int phase) {
        loadCount = phase;
        viewportOffset = 0;
        switch (loadCount) {
            case DIALOG_OPEN:
                dialogHeight = 0;
                dialogTextY = -39;
                progressWidth = 0;
                break;
            case DIALOG_SHOW:
                // layoutDialog also sets progressWidth; it is zeroed after it so the box grows
                // from 0 in DIALOG_SHOW.
                layoutDialog();
                progressWidth = 0;
                break;
            case DIALOG_TYPE: {
                // Later lines skip phase 0, so the bars stay open at 3/8.
                dialogHeight = screenHeight * 3 / 8;
                // Flips the speaker portrait on every line, and loadTotal moves to the next text.
                // After the last text, or with an unknown language (numPrompts -1), the box closes
                // through phase 6.
                characterXLoc = !characterXLoc;
                loadTotal++;
                dialogTextY = -39;
                int numPrompts;
                switch (currentLanguage) {
                    case 0:
                        numPrompts = language000.length;
                        break;
                    case 1:
                        numPrompts = language001.length;
                        break;
                    case 2:
                        numPrompts = language002.length;
                        break;
                    default:
                        numPrompts = -1;
                        break;
                }
                if (loadTotal >= numPrompts) {
                    setPhase2(6);
                } else {
                    // The box is resized at once to the new text's height, without animating.
                    layoutDialog();
                }
                break;
            }
            case DIALOG_WAIT:
                textBuffer = getText(loadTotal);
                linePosX = 0;
                typeDelay = 0;
                textScroll = 0;
                letterSize = 65;
                boolean bool2 = true;
                typingDone = bool2;
                typingInProgress = bool2;
                break;
            case DIALOG_CLOSE:
                textBuffer = null;
                break;
            case PROMPT_SHOW:
                dialogTextY = 39;
                break;
            case 6:
                characterXLoc = false;
                break;
        }
    }

    /**
     * Selects the dialogue text set and restarts the dialogue.
     */
    private static void setLanguage(int language) {
        currentLanguage = (byte) language;
        characterXLoc = false;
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
        switch (loadCount) {
            case DIALOG_OPEN:
                setScreen(0, 8);
                // Each phase animates from viewportOffset, which setPhase2 zeroes, and ends only
                // when lerpChannel returns the exact target value. Here the bars open to 3/8 of
                // the screen over 1000 ms.
                if ((dialogHeight = lerpChannel(0, screenHeight * 3 / 8, viewportOffset, 1000)) != screenHeight * 3 / 8) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(DIALOG_SHOW);
                }
                break;
            case DIALOG_SHOW:
                if ((progressWidth = lerpChannel(0, progressBarWidth, viewportOffset, 800)) != progressBarWidth) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(DIALOG_TYPE);
                }
                break;
            case DIALOG_TYPE:
                setScreen(0, 8);
                if ((dialogTextY = lerpChannel(-39, 39, viewportOffset, 200)) != 39) {
                    finished = false;
                }
                if (finished) {
                    setPhase2(DIALOG_WAIT);
                }
                break;
            case DIALOG_WAIT: {
                setScreen(3, 8);
                long msDeltaTime = realDeltaTime;
                int curTextLen;
                if (typingDone) {
                    curTextLen = textBuffer.length();
                } else {
                    curTextLen = getCachedText(0).length;
                }
                if (typingInProgress) {
                    finished = false;
                    typeDelay += msDeltaTime;
                    // A long frame can reveal several letters at once; the remainder stays in
                    // typeDelay for the next frame. linePosX is the index of the last shown
                    // character, so typing ends on index length - 1. A text with no characters
                    // never ends on its own and needs the key.
                    while (typeDelay > (long) letterSize) {
                        typeDelay -= letterSize;
                        linePosX++;
                        if (linePosX == curTextLen - 1) {
                            typingInProgress = false;
                            finished = true;
                            break;
                        }
                    }
                } else if (linePosX != curTextLen - 1) {
                    finished = false;
                }
                // The key skips the rest of the typing and shows the whole line in DIALOG_CLOSE.
                if (finished || isKeyPressed(4096L, 4096L)) {
                    setPhase2(DIALOG_CLOSE);
                }
                break;
            }
            case DIALOG_CLOSE:
                setScreen(3, 8);
                // Waits for the key or 2000 ms before the portrait slides out.
                if (isKeyPressed(4096L, 4096L) || viewportOffset > 2000) {
                    setPhase2(PROMPT_SHOW);
                }
                break;
            case PROMPT_SHOW:
                setScreen(0, 8);
                if ((dialogTextY = lerpChannel(39, -39, viewportOffset, 200)) != -39) {
                    finished = false;
                }
                if (finished) {
                    // Returning to DIALOG_TYPE loads the next text, so phases 2 to 5 repeat once
                    // per line.
                    setPhase2(DIALOG_TYPE);
                }
                break;
            case 6:
                setScreen(0, 8);
                // Reset every frame so the next dialogue starts from -1. getText clamps it to 0,
                // so layout before the first increment measures text 0.
                loadTotal = -1;
                if ((progressWidth = lerpChannel(progressBarWidth, 0, viewportOffset, 800)) != 0) {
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

        font.setLetterSpacing(0);
        dialogTop = screenHeight / 8;

        // MIDP setColor ignores the high byte, so this draws opaque black.
        g.setColor(0x99000000);
        g.fillRect(0, dialogTop, screenWidth, progressWidth);
        // The portrait is drawn only in phases 2 to 5. dialogTextY is its horizontal centre,
        // sliding from -39 (off screen) to 39.
        if (loadCount > 1 && loadCount < 6) {
            characterSprite.draw(g,
                    0 + (characterXLoc ? playerPortrait : opponentPortrait),
                    dialogTextY - characterSprite.frameWidths[0] / 2,
                    dialogTop + progressWidth / 2 - characterSprite.frameHeights[0] / 2, 0);
        }

        g.setColor(0x88222222);
        for (int i = 0; i < 5; i++) {
            g.drawRect(i, dialogTop + i, screenWidth - (i << 1), progressWidth - (i << 1));
        }

        g.setColor(0);
        // The top bar ends at screenHeight / 2 - dialogHeight and the bottom bar starts at
        // screenHeight / 2 + dialogHeight. E.g. height 320 and dialogHeight 120 leave 40-pixel
        // bars, whose inner edge matches dialogTop.
        g.fillRect(0, -dialogHeight, screenWidth, screenHeight / 2);
        g.fillRect(0, screenHeight / 2 + dialogHeight, screenWidth, screenHeight / 2);

        Graphics g2 = g;
        int boxX = getPanelX();
        int boxY = dialogTop;
        int boxW = screenWidth - boxX - 5;
        int boxH = progressWidth;
        setTheme(1);
        font.setLetterSpacing(0);
        int textY = boxY;
        int my_align = 20;
        switch (loadCount) {
            case DIALOG_OPEN:
                return;
            case DIALOG_TYPE:
                return;
            case DIALOG_WAIT: {
                short[] textChars = null;
                short[] lines = null;
                if (typingDone) {
                    textChars = encodeText(textBuffer);
                    lines = wrapLines(textChars, boxW);
                } else {
                    textChars = getCachedText(0);
                    lines = getCachedLine(0, boxW);
                }
                // The line table has a 4-entry header, then one pair per line whose first value is
                // the line's last character index.
                int lineNum = (lines.length - 4) / 2;
                if (lineNum > 0) {
                    int lineY = fontHeight + lineSpacing;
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
                        if (curIdx >= linePosX && linePosX != textChars.length - 1) {
                            drawGlyphs(g2, textChars, boxX, drawY, chatLastIndex, linePosX, my_align);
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
                drawRunAt(g2, encodeText(getText(loadTotal)), boxX, boxY, boxW, boxH, 2);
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
        return 46 + characterSprite.frameWidths[0] / 2;
    }

    /**
     * Returns whether the dialogue has completed.
     */
    private static boolean isFinished() {
        if (loadCount == 7) {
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
        switch (currentLanguage) {
            case 0:
                return language000[index];
            case 1:
                return language001[index];
            case 2:
                return language002[index];
        }
        return null;
    }

    /**
     * Measures the current dialogue text and sizes the dialogue box to fit it.
     */
    private static void layoutDialog() {
        setTheme(1);
        int boxX = getPanelX();
        int boxY = fontHeight + lineSpacing;
        int boxW = screenWidth - boxX - 5;
        int countLineNum = countLines(encodeText(getText(loadTotal)), boxW);
        // Height is the larger of the minimum and lines × line height, plus 10. E.g. 3 lines of 14
        // with minimum 30 give 52.
        int cLineTotalHeight = const_DialogRectMinHeight >= countLineNum * boxY ? const_DialogRectMinHeight : countLineNum * boxY;
        progressWidth = progressBarWidth = (short) (cLineTotalHeight + 10);
    }

    /**
     * Copies the current progress into the save data and stores it.
     */
    private static void saveState() {
        // A dead player is stored with full health, so a save never holds hp 0.
        if (playerRef.hp <= 0) {
            playerRef.hp = 100;
        }
        saveData[0] = levelIndex;
        saveData[1] = playerRef.hp;
        saveData[2] = mode;
        saveData[3] = animationSpeed;
        saveData[4] = 0;
        saveData[5] = 0;
        saveData[6] = animationStep;
        saveData[7] = gameplayDT;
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
                    loadFighter(playerRef, 0);
                    playerRef.active = true;
                    playerRef.cpuControlled = false;
                    playerRef.blocking = false;
                    playerRef.visible = true;
                    playerRef.facing = 1;
                    playerRef.setAnim(0);
                    stageCleared = false;
                    gameOver = false;
                    // Resuming keeps the wave script and position. Otherwise the script is chosen
                    // by the stage number (1 to 3), waves restart at the first wave, and progress
                    // is saved.
                    if (saveData[4] != 0 && animationSpeed == saveData[3] && waveScript != null) {
                        prepareStage(mode);
                    } else {
                        int currentStage;
                        switch (currentStage = animationSpeed) {
                            case 1:
                                waveScript = waveScripts[1];
                                break;
                            case 2:
                                waveScript = waveScripts[2];
                                break;
                            case 3:
                                waveScript = waveScripts[3];
                                break;
                            default:
                                break;
                        }
                        animationSpeed = currentStage;
                        prepareStage(mode);
                        waveIndex = 0;
                        waveOffset = 1;
                        saveState();
                    }
                    loadArena(arenaId, 0, arenaLeft, arenaRight);
                    // fadeTime 2000 with half-screen bars means the screen starts fully covered;
                    // updateStage case 0 opens it.
                    fadeTime = 2000;
                    letterboxHeight = screenHeight / 2;
                    setScreen(0, 0);
                    break;
                case 1:
                    // A script with no waves left goes straight to the boss setup.
                    if (waveIndex >= waveScript[0]) {
                        stage = 5;
                        continue;
                    }
                    waveOffset = waveOffset > 0 ? waveOffset : 1;
                    // each wave entry is a pair: spawn side, enemy type
                    for (int i = 0; i < waveScript[waveOffset] << 1; i += 2) {
                        // Slots are grouped by enemy type: the counters restart at 0, 3 and 6, so
                        // type 0 uses slots 0 to 2, type 1 uses 3 to 5 and type 2 uses 6 to 8. A
                        // wave may hold at most three enemies of one type, or it spills into the
                        // next type's slots.
                        int slot = enemySlotNext[waveScript[waveOffset + i + 1 + 1]]++;
                        byte side = waveScript[waveOffset + i + 1];
                        byte type = waveScript[waveOffset + i + 1 + 1];
                        enemiesAlive++;
                        switch (type) {
                            case 0:
                                enemies[slot].hp = 10;
                                break;
                            case 1:
                                enemies[slot].hp = 20;
                                break;
                            case 2:
                                enemies[slot].hp = 30;
                                break;
                            default:
                                break;
                        }
                        enemies[slot].active = true;
                        enemies[slot].invincible = false;
                        loadFighter(enemies[slot], 1);
                        // Addition binds tighter than the shift, so this is (r % 4) << 5: a spawn
                        // spread of 0, 32, 64 or 96.
                        int offset = 0 + (random.nextInt() & 0x7fffffff) % 4 << 5;
                        switch (side) {
                            case 0:
                                enemies[slot].pos[0] = spawnLeftX + offset;
                                enemies[slot].pos[1] = spawnTopY;
                                enemies[slot].setAnim(7);
                                break;
                            case 1:
                                enemies[slot].pos[0] = spawnLeftX + offset;
                                enemies[slot].pos[1] = spawnBottomY;
                                enemies[slot].setAnim(0);
                                break;
                            case 2:
                                enemies[slot].pos[0] = spawnRightX - offset;
                                enemies[slot].pos[1] = spawnTopY;
                                enemies[slot].setAnim(7);
                                break;
                            case 3:
                                enemies[slot].pos[0] = spawnRightX - offset;
                                enemies[slot].pos[1] = spawnBottomY;
                                enemies[slot].setAnim(0);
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
                            && StageData.eventFlags[levelIndex][mode][animationSpeed - 1].length > waveIndex
                            && StageData.eventFlags[levelIndex][mode][animationSpeed - 1][waveIndex]) {
                        eventTriggered = true;
                        eventPending = true;
                    }
                    setStage(2);
                    break;
                case 3: {
                    // Slot counters go back to each type's first slot before the next wave spawns.
                    enemySlotNext[0] = 0;
                    enemySlotNext[1] = 3;
                    enemySlotNext[2] = 6;
                    boolean moreWaves;
                    if (++waveIndex < waveScript[0]) {
                        // Skips the count byte and the n pairs, e.g. offset 1 with n = 2 gives the
                        // next offset 1 + 4 + 1 = 6.
                        waveOffset += (waveScript[waveOffset] << 1) + 1;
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
                    fadeTime = 0;
                    setScreen(0, 0);
                    battleMode = 4;
                    break;
                case 5:
                    unloadFighter(playerRef, 0);
                    fightPhase = 1;
                    playerPortrait = levelIndex;
                    // The boss portrait is the last byte of the wave script.
                    opponentPortrait = waveScript[waveScript.length - 1];
                    roundNumber = 1;
                    playerRoundsWon = 0;
                    opponentRoundsWon = 0;
                    roundTimer = -1000;
                    sceneTime = 0;
                    fightOver = false;
                    cursorItem = playerRef;
                    cursorItem.cpuControlled = false;
                    cursorItem.blocking = false;
                    cursorItem.side = 1;
                    cursorItem.setAnim(0);
                    loadFighter(cursorItem, 0);
                    opponent = enemies[bossSlots[animationSpeed]];
                    opponent.facing = -1;
                    opponent.pos[0] = spawnRightX;
                    opponent.active = true;
                    opponent.cpuControlled = true;
                    opponent.invincible = true;
                    opponent.side = -1;
                    opponent.hp = 100;
                    loadFighter(opponent, 1);
                    roundStartTime = roundTimer;
                    roundStarted = false;
                    inputHistory = new long[30];
                    resetCamera();
                    initFight();
                    setFightState(1);
                    setScreen(0, 0);
                    break;
                case 7:
                    setScreen(0, 0);
                    break;
                case 8:
                    haltPlayback();
                    // Saved together with the decrement, so leaving from this screen keeps the
                    // lower count.
                    animationStep--;
                    setScreen(5, 4);
                    saveState();
                    break;
                case 9:
                    // Clears the field and restores the player, then fades back in via case 12 to
                    // replay the current wave.
                    if (fightState != 10) {
                        continueUsed = true;
                    }
                    deactivateEnemies();
                    enemiesAlive = 0;
                    enemySlotNext[0] = 0;
                    enemySlotNext[1] = 3;
                    enemySlotNext[2] = 6;
                    playerRef.hp = 100;
                    playerRef.setAnim(0);
                    playerRef.pos[0] = 0;
                    playerRef.pos[1] = 0;
                    saveState();
                    setScreen(0, 8);
                    setStage(12);
                    break;
                case 10:
                    gameOver = true;
                    break;
                case 11:
                    letterboxHeight = 0;
                    fadeTime = 0;
                    setScreen(0, 0);
                    break;
                case 12:
                    setScreen(0, 0);
                    break;
                default:
                    break;
            }
            stageTime = 0;
            return;
        }
    }

    /**
     * Advances the current stage state by one frame.
     */
    private static void updateStage() {
        // stageTime counts real milliseconds; sceneTime and fadeTime follow frameDelta.
        stageTime += realDeltaTime;
        switch (battleMode) {
            case 0:
                if (fadeTime < 0) {
                    setStage(1);
                }
                sceneTime += frameDelta;
                fadeTime -= frameDelta;
                // The extra screenHeight % 2 covers odd heights, e.g. 321 gives two bars of 161
                // that overlap by one pixel. fadeTime 2000 means fully covered and 0 means open.
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, fadeTime, 2000);
                break;
            case 2:
                setScreen(0, 8);
                sceneTime += frameDelta;
                gameplayDT += frameDelta;
                for (int i = 0; i < 9; i++) {
                    // A dead enemy leaves the count only 1500 ms after its animation ends. Once
                    // off screen it is unloaded earlier but still counted until then.
                    if (enemies[i].active && enemies[i].hp <= 0 && enemies[i].anim == 20 && enemies[i].animFinished
                            && enemies[i].animTime > 1500) {
                        enemiesAlive--;
                        enemies[i].active = false;
                    } else if (enemies[i].active && enemies[i].hp <= 0 && enemies[i].anim == 20 && enemies[i].animFinished
                            && enemies[i].isOffScreen()) {
                        unloadFighter(enemies[i], 1);
                    }
                }
                if (enemiesAlive <= 0) {
                    enemiesAlive = 0;
                    setStage(3);
                }
                if (playerRef.hp > 0) {
                    if (isKeyPressed(32784L, 32772L)) {
                        playerRef.facing = -1;
                        break;
                    }
                    if (isKeyPressed(65600L, 65792L)) {
                        playerRef.facing = 1;
                    }
                }
                break;
            case 3:
                setScreen(0, 0);
                break;
            case 4:
                if (fadeTime > 2000) {
                    setStage(5);
                }
                sceneTime += frameDelta;
                fadeTime += frameDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, fadeTime, 2000);
                break;
            case 5:
                // After the fade-in the boss walks left until it reaches that x, then idles and
                // the fight begins.
                if (fadeTime < 0 && opponent.pos[0] > 16384) {
                    opponent.facing = -1;
                    opponent.setAnim(1);
                } else if (fadeTime < 0) {
                    opponent.setAnim(0);
                    setStage(6);
                }
                fadeTime -= frameDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, fadeTime, 2000);
                break;
            case 6:
                updateFight();
                if (fightOver) {
                    if (opponent.hp <= 0) {
                        // animationSpeed is the stage number: a win moves to the next stage until
                        // stageCount is passed.
                        if (++animationSpeed <= stageCount) {
                            setStage(7);
                            break;
                        }
                        stageCleared = true;
                        break;
                    }
                    gameOver = true;
                }
                break;
            case 7:
                opponent.invincible = true;
                if (fadeTime > 2000) {
                    unloadFighter(cursorItem, 0);
                    unloadFighter(opponent, 1);
                    opponent.active = false;
                    opponent = null;
                    setStage(0);
                }
                fadeTime += frameDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, fadeTime, 2000);
                break;
            case 8:
                // The continue prompt lasts 9999 ms. The key goes to continue; the timeout or the
                // other key ends the game.
                if (9999 - stageTime >= 0 && !isKeyPressed(532480L, 532480L)) {
                    if (isKeyPressed(4096L, 4096L)) {
                        setStage(9);
                    }
                    break;
                }
                setStage(10);
                return;
            case 11:
                if (fadeTime > 2000) {
                    setStage(8);
                }
                sceneTime += frameDelta;
                fadeTime += frameDelta;
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, fadeTime, 2000);
                break;
            case 12:
                letterboxHeight = lerpChannel(0, screenHeight / 2 + screenHeight % 2, fadeTime, 2000);
                if (fadeTime < 0) {
                    setStage(1);
                }
                sceneTime += frameDelta;
                fadeTime -= frameDelta;
                break;
            default:
                break;
        }
        // Pause is allowed only in states that are not fades, intros, fights or the continue
        // prompt.
        if (isKeyPressed(532480L, 532480L) && battleMode != 0 && battleMode != 4 && battleMode != 5 && battleMode != 7
                && battleMode != 11 && battleMode != 8 && battleMode != 12 && battleMode != 6) {
            setScreen(0, 0);
            pauseRequested = true;
            haltPlayback();
            openMenu(9, true);
        }
    }

    private static void deactivateEnemies() {
        for (int i = 0; i < 9; i++) {
            enemies[i].active = false;
            unloadFighter(enemies[i], 1);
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
        g.fillRect(0, hudBottom - 10 - hudSprite.frameHeights[0] - 2, screenWidth, 10);
        g.setColor(8421504);
        // Fill = finished stages plus the fraction of waves cleared, e.g. width 240, 3 stages,
        // stage 2 and wave 1 of 4 give 80 + 20 = 100. waveScript[0] must not be 0.
        g.fillRect(0, hudBottom - 10 - hudSprite.frameHeights[0] - 2,
                (animationSpeed - 1) * screenWidth / stageCount + waveIndex * (screenWidth / stageCount) / waveScript[0], 10);
        // One marker at each stage start, plus one at the right edge below.
        for (int i = 0; i < stageCount; i++) {
            g.setColor(16777215);
            g.fillRect(screenWidth / stageCount * i, hudBottom - 10 - hudSprite.frameHeights[0] - 2, 3, 10);
        }
        g.setColor(16777215);
        g.fillRect(screenWidth - 3, hudBottom - 10 - hudSprite.frameHeights[0] - 2, 3, 10);
    }

    private static void releaseResources() {
        releaseArena();
        releaseFighters();
        arenaData = null;
        arenaSprite = null;
        arenaImage = null;
        arenaLayers = null;
        arenaOverlay = null;
    }

    private static void switchScreen(int screen, boolean flag) {
        withKey = flag;
        lift = screen;
        haltPlayback();
        // With difficulty2 4 the menu animates playerRef; otherwise it animates the fighter in
        // cursorItem.
        if (difficulty2 == 4) {
            activeFighter = playerRef;
        } else {
            activeFighter = cursorItem;
        }
        watching = true;
        menuZone = 0;
        menuItem = 0;
        activeFighter.setAnim(menuItem);
    }

}
