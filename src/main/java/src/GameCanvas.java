import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int CHOICE_OFFSETS[] = { 0, 3, 5 };
    private static int MENU_ORDER[] = { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24 };
    private static int[] archiveOffsets;
    private static int currentArchive;
    private static int lastTick;
    private static InputStream dataStream;

    private static char textChars[];
    private static byte pendingByte;
    private static int lineHeight2;
    private static byte buffer[];

    private static byte packData[];
    private static Layer textRenderer;
    private static byte mapTiles[][][];
    private static short[][][] frameData;
    private static byte mapLayers[][][];
    private static int lineSpacing;
    private static int comboCounts[];
    private static int entryIds[];
    private static int cursorY3[];
    private static boolean paused3;
    private static boolean busy2;
    private static boolean dialogOpen;
    private static boolean active;
    private static boolean dirty2;
    private static boolean canvasReady;
    private static boolean finished;
    public static int screenWidth;
    private static int screenHeight;
    private static int boxRight;
    private static int entryCount;
    private static int lineHeight;
    private static Sprite titleSprite;
    private static Sprite frameImage;
    private static String labels2[][];
    private static Actor[] actors;
    public static Sprite bars[];
    public static short[][] frameTables;
    public static Sprite backgroundSprite;
    public static Sprite shadowSprite;
    private static Sprite enemySprite;
    private static Sprite bossShotSprite;
    public static int musicVolume;
    private static int bonusTarget;
    private static int bonusFlag;
    public static int difficulty2;
    public static int gameMode;
    static final byte codeTable[];
    private static int countdown;

    public static Actor cursorItem;
    public static Actor enemyFighter;
    private static int comboCount2;
    private static int comboTimer;
    private static int lineGap;
    public static int phase;
    private static int phaseTimer;
    public static boolean musicEnabled;
    private static Actor actorGrid[][];
    private static int objectTypes[];
    private static int moveSteps;
    private static int boxData[];
    private static int collisionGrid[][];
    private static int atkGrid[][];
    private static int attackTable[][];
    private static int hitTable[][];
    private static int guardTable[][];
    private static int costGrid[][];
    private static int baseX[][];
    private static int baseY[][];
    private static int anchorX[];
    private static byte animData[][];
    private static int anchorY[];
    private static int calcBuffer[];
    public static int boundMaxY;
    private static int boundMinY;
    private static int boundMinX;
    private static int boundMaxX;
    public static int cameraY3;
    public static int cameraX3;
    private static boolean effectActive;
    private static Actor[] effects;
    public static int battleMode;
    private static int levelIndex;
    public static int mode;
    private static int activeFighters;
    private static int countdown2;
    private static int animationStep;
    private static int bonusTimer;
    private static boolean rageMode;
    private static boolean hintReady;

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
        if (actor.level >= 100) {
            actor.score += 500;
        } else {
            actor.score += 1 * actor.level;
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
        textRenderer.setStyle(0);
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
            drawTrack(graphics);
        }
        drawActors(graphics);
        drawEffects(graphics);
        // When difficulty2 is 2 this HUD is drawn only once finished, and paintHud at the bottom
        // is drawn instead.
        if (isFinished() || difficulty2 != 2) {
            drawGameHud(graphics);
        }
        // The banner row sits three text rows below y = 25. For example, lineHeight 12 and
        // lineSpacing 2 give 25 + 14 * 3 = 67.
        int panelY = 25 + (lineHeight + lineSpacing) * 3;
        switch (phase) {
            default:
                break;

            case 1:
                enemySprite.draw(graphics, 2, (screenWidth >> 1) - (enemySprite.widths[3] >> 1), panelY, 0);
                enemySprite.draw(graphics, 2 + lineGap + 1, (screenWidth >> 1) + (enemySprite.widths[2] >> 1), panelY, 0);
                break;

            case 2:
                enemySprite.draw(graphics, 1, screenWidth >> 1, panelY, 0);
                break;

            case 3:
                if (effectActive) {
                    bossShotSprite.draw(graphics, 2, screenWidth >> 1, panelY, 0);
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
                if (msgBoxHeight + 80 > screenHeight - titleSprite.heights[0]) {
                    msgBoxTop = 13 + (screenHeight - titleSprite.heights[0] - 13) / 2 - msgBoxHeight / 2;
                }
                int lineOffset = msgBoxTop;
                int msgBoxLeft = (screenWidth - msgBoxWidth) / 2;
                restoreFont(0);
                textRenderer.setStyle(0);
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
                if (cursor.level == 100) {
                    scoreDisplay = 500;
                } else {
                    scoreDisplay = 1 * cursor.level;
                }
                drawString(graphics, (new StringBuffer()).append("").append(scoreDisplay).toString(), msgBoxLeft + msgBoxWidth - 8, lineOffset + lineSpacing3, 10);
                getCachedLine(encodeText((new StringBuffer()).append(getPageText(92)).append(scoreDisplay).toString()), msgBoxWidth);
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
                textRenderer.setStyle(0);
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
                int rankingLineWidth = readEntry(encodeText((new StringBuffer()).append(" ").append(getPageText(94)).toString()));
                drawString(graphics, getPageText(660), msgBoxLeft + 16, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1), 6);
                // The two numbers sit a quarter row above and below the band's centre line.
                drawString(graphics, (new StringBuffer()).append("").append(cursorItem.score).toString(), msgBoxLeft - rankingLineWidth + msgBoxWidth - 8, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) - rowHeight / 4, 10);
                drawString(graphics, getPageText(94), msgBoxLeft + msgBoxWidth - 8, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) - rowHeight / 4, 10);
                drawString(graphics, (new StringBuffer()).append("").append(cursorItem.score / 10).toString(), msgBoxLeft - rankingLineWidth + msgBoxWidth - 8, lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) + rowHeight / 4, 10);
                frameImage.draw(graphics, 1, msgBoxLeft + msgBoxWidth - 8 - frameImage.widths[1], lineOffset + (msgBoxHeight - lineOffset + msgBoxTop >> 1) + rowHeight / 4 - (frameImage.heights[1] >> 1), 0);
                // The border is drawn last so that it lies over the edges of the filled bands.
                drawGradientBox(graphics, (screenWidth - msgBoxWidth) / 2, msgBoxTop, msgBoxWidth, msgBoxHeight, 3, 0x222222, 0xffffff);
                break;

            // Frame 5 is for level exactly 100 and frame 3 is for levels below 10, both only when
            // not guarding. Frame 4 covers everything else, including a null cursor.
            case 5:
                int cursorAnim = 4;
                if (cursor != null && cursor.level == 100 && !cursor.guarding) {
                    cursorAnim = 5;
                } else if (cursor != null && cursor.level < 10 && !cursor.guarding) {
                    cursorAnim = 3;
                }
                bossShotSprite.draw(graphics, cursorAnim, screenWidth >> 1, panelY, 0);
                break;

            case 18:
                bossShotSprite.draw(graphics, 1, screenWidth >> 1, panelY, 0);
                break;

            case 6:
                enemySprite.draw(graphics, 13, screenWidth >> 1, panelY, 0);
                break;

            case 7:
                Actor mainChar = getLeader();
                if (difficulty2 == 5) {
                    textRenderer.setStyle(1);
                    drawString(graphics, (new StringBuffer()).append(mainChar.toString()).append(" ").append(getPageText(90)).toString(), screenWidth >> 1, panelY, 17);
                } else if (cursorItem == mainChar) {
                    bossShotSprite.draw(graphics, 7, screenWidth >> 1, panelY, 0);
                } else {
                    enemySprite.draw(graphics, 14, screenWidth >> 1, panelY, 0);
                }
                break;

            case 8:
                // cursorItem announces only when comboCount2 equals bonusTarget and comboTimer is
                // still below it. Otherwise enemyFighter announces.
                Actor announcer = comboCount2 == bonusTarget && comboTimer < bonusTarget ? cursorItem : enemyFighter;
                if (difficulty2 == 5) {
                    // In difficulty 5 the text appears only after phaseTimer passes 500.
                    if (phaseTimer > 500) {
                        textRenderer.setStyle(1);
                        drawString(graphics, getPageText(90), screenWidth >> 1, panelY, 17);
                    }
                } else if (cursorItem == announcer) {
                    bossShotSprite.draw(graphics, 7, screenWidth >> 1, panelY, 0);
                } else {
                    enemySprite.draw(graphics, 14, screenWidth >> 1, panelY, 0);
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
                enemySprite.draw(graphics, 0, screenWidth >> 1, panelY, 0);
                enemySprite.draw(graphics, countdownValue + 3, screenWidth >> 1, panelY + enemySprite.heights[0] * 3 / 2, 0);
                if (difficulty2 == 4) {
                    textRenderer.setStyle(0);
                    drawString(graphics, (new StringBuffer()).append(getPageText(115)).append(" ").append(animationStep + 1).toString(), screenWidth >> 1, screenHeight - titleSprite.heights[0], 33);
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
                    drawNameEntry(graphics);
                } else {
                    drawTopPanel(graphics);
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
                    drawNameEntry(graphics);
                }
                break;

            case 150:
                switch (battleMode) {
                    default:
                        break;

                    case 1:
                    case 2:
                    case 3:
                        drawTrack(graphics);
                        // The shadow is drawn before the health bars, so the bars overlap it.
                        if (rageMode && hintReady) {
                            shadowSprite.draw(graphics, 0, 0 - cameraX3, (boundMaxY >> 8) - cameraY3, 0);
                        }
                        // health bars above the effects, wider for higher slots
                        if (activeFighters != 0 && effects != null) {
                            for (int i1 = 0; i1 < effects.length; i1++) {
                                if (effects[i1] == null || effects[i1].level <= 0 || !effects[i1].alive) {
                                    continue;
                                }
                                // Positions are fixed point with 8 fraction bits, so >> 8 gives
                                // pixels before the camera offset is removed.
                                int i2 = (effects[i1].position[0] >> 8) - cameraX3;
                                int i3 = screenHeight >> 3;
                                Sprite sprite;
                                // The bar is lifted by screenHeight / 8 plus the height of the
                                // first frame of the bar sprite chosen by codeTable[levelIndex].
                                short i4 = (sprite = bars[codeTable[levelIndex]]).heights[sprite.frames[0][0]];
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
                                    graphics.fillRect(i2 - 16, i5, (effects[i1].level * 3 << 5) / 32, 6);
                                }
                                if (i1 == 3 || i1 == 4 || i1 == 5) {
                                    graphics.fillRect(i2 - 31, i5, (effects[i1].level * 3 << 5) / 32, 6);
                                }
                                if (i1 == 6 || i1 == 7 || i1 == 8) {
                                    graphics.fillRect(i2 - 46, i5, (effects[i1].level * 3 << 5) / 32, 6);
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
                            textRenderer.setStyle(1);
                            drawString(graphics, string, i1, i2 - i3, 33);
                        }
                        drawResultHud(graphics);
                        paintProgressBar(graphics);
                        restoreFont(0);
                        textRenderer.setStyle(0);
                        // mode is shown counting from 1.
                        drawString(graphics, (new StringBuffer()).append(getPageText(716)).append(" ").append(mode + 1).toString(), screenWidth / 2 + 32, 0, 17);
                        break;

                    case 0:
                    case 4:
                    case 11:
                    case 12:
                        drawTrack(graphics);
                        drawActors(graphics);
                        drawEffects(graphics);
                        drawResultHud(graphics);
                        paintLetterbox(graphics);
                        break;

                    case 5:
                        drawTrack(graphics);
                        drawActors(graphics);
                        drawGameHud(graphics);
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
                        enemySprite.draw(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                        enemySprite.draw(graphics, countdownValue + 3, screenWidth >> 1, (screenHeight >> 1) + enemySprite.heights[0] * 3 / 2, 0);
                        textRenderer.setStyle(0);
                        drawString(graphics, (new StringBuffer()).append(getPageText(115)).append(" ").append(animationStep + 1).toString(), screenWidth >> 1, screenHeight / 2 + enemySprite.heights[0] * 3, 17);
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
                if (!actors[i2].alive) {
                    continue;
                }
                // The front sides of kinds 9, 10 and 19 are drawn in pass 1, before all other
                // actors, so ordinary actors overlap them.
                boolean flag = actors[i2].kind == 9 || actors[i2].kind == 10 || actors[i2].kind == 19;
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
        objectTypes = new int[2];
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
}
