import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] CHOICE_OFFSETS = {0, 3, 5};

    private static int[] MENU_ORDER = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static int[] archiveOffsets;
    private static int lastTick;
    private static int cursor;
    private static int lineHeight2;
    private static int cursorX;
    private static int bufferWidth;
    private static int bufferDepth;
    private static byte[] frameData2;
    private static byte[] packData;
    private static Layer[] spriteSheets;
    private static long elapsedMillis;
    private static GameCanvas instance;
    public static Random random;

    private static Overlay activeMenu;
    private static int animTick;

    private static int firstVisible;
    private static int menuHeight;
    private static int helpTextId;


    private static int moveTicks;
    private static int hudVisible;
    private static int cameraLocked;
    private static int cameraZ;

    private static int difficulty;
    private static int columnIndex;
    private static int coins;
    private static int cooldownD;
    private static int cooldownE;
    private static int selectionRow;

    private static int contentTop;
    private static int contentBottom;
    private static boolean abortRequested;

    public static Sprite[] bars;
    public static short[][][] sheetA;
    public static short[][] frameTables;
    public static Sprite backgroundSprite;
    private static int bonusTarget;
    private static int bonusFlag;
    public static int difficulty2;
    private static int easyScore;
    private static int scoreMode4;
    private static int normalScore;
    private static int frameDelta;
    public static int frameDelta2;
    private static int[] pathData;
    public static int elapsedFrames;
    private static int countdown;
    private static boolean fireHeld;
    private static boolean resetPending;
    public static Actor cursorItem;
    public static Actor enemyFighter;
    private static int comboCount2;
    private static int comboTimer;
    private static int lineGap;


    public static int phase;
    private static int phaseTimer;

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
    private static int boundMinX;
    private static int boundMaxX;
    public static int cameraX3;
    private static int cameraY2;
    private static int introX;
    private static int introY;
    private static int introSpeed;
    private static int[][] hitMarkers;
    private static boolean effectActive;
    private static int effectTimer;
    private static Overlay backLayer;
    private static int phaseTicks;
    private static int animationStep;

    private static void updateBattle() {
        elapsedFrames += frameDelta2;
        phaseTimer += frameDelta2;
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
                                        cursorItem.moveOffset = 0;
                                        enemyFighter.moveOffset = 0;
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
                        } else if (wasPressed(4096L, 4096L))
                            setPhase(11);
                        else if (phaseTimer >= 10000 || wasPressed(532480L, 532480L))
                            setPhase(12);
                        break;
                    }
                    case 11: {
                        int duration2 = 1000;
                        // The pending move is discarded every frame. The game restarts at phase 0
                        // once cursorItem's pause is over and its state has lasted more than 1000.
                        cursorItem.pendingMove = 0;
                        setIconStates(0, 0);
                        if (cursorItem.pauseTimer == 0) {
                            if (cursorItem.stateTime > duration2)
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
                        cursorItem.active = true;
                        enemyFighter.active = true;
                        cursorItem.ready = true;
                        enemyFighter.ready = true;
                    }
                    if (phaseTimer > requiredDuration)
                        bufferSize = 256;
                    break;
                }
                case 16: {
                    setIconStates(5, 8);
                    if (wasPressed(4096L, 4096L)) {
                        setIconStates(0, 0);
                        nextLeader.moveOffset += nextLeader.pendingMove;
                        nextLeader.pendingMove = 0;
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
            countdown -= frameDelta2;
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
        resetTrackState();


        updateUnits();
        updatePushes();
        updateCamera();
        updateMeters();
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
        if (wasPressed(532480L, 532480L) && cooldownE != 0) {
            haltPlayback();
            stopAllAudio();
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
        cursorItem.setAnimation(0);
        enemyFighter.position[0] = 64 << 8;
        enemyFighter.position[1] = 0;
        enemyFighter.setAnimation(0);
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
                cursorItem.active = true;
                enemyFighter.active = true;
                cursorItem.ready = true;
                enemyFighter.ready = true;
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
                resetMeters();
                // (comboCount2 + comboTimer + -1 != -1) just means at least one round has been
                // won. With bonusTarget 3, a track is queued for win totals 1 to 3, at index total
                // - 1.
                if (bonusTarget + (bonusTarget - 2) > comboCount2 + comboTimer && comboCount2 + comboTimer + -1 != -1)
                    queueTrack(comboCount2 + comboTimer + -1, 1);
                break;
            }
            case 2: {
                resetFighters2();
                break;
            }
            case 3: {
                effectActive = true;
                effectTimer = 0;
                backLayer.fill((short) 0);
                backLayer.flush();
                phaseTimer = 0;
                break;
            }
            case 4: {
                if (difficulty2 == 5) {
                    cursorItem.ready = true;
                    enemyFighter.ready = true;
                    cursorItem.active = false;
                    enemyFighter.active = false;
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
                    cursorItem.active = false;
                    enemyFighter.active = true;
                    cursorItem.ready = false;
                    enemyFighter.ready = true;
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
                    cursorItem.active = false;
                    enemyFighter.active = false;
                    cursorItem.ready = false;
                    enemyFighter.ready = false;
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
                cursorItem.active = true;
                enemyFighter.active = true;
                cursorItem.ready = true;
                enemyFighter.ready = true;
                cursorItem.setAnimation(0);
                enemyFighter.setAnimation(0);
                snapUnitToGround(cursorItem);
                snapUnitToGround(enemyFighter);
                awardPoints(getLeader());
                break;
            }
            case 7: {
                cursorItem.resetState();
                enemyFighter.resetState();
                resetMeters();
                Actor winner = getLeader();
                if (winner != null) {
                    snapUnitToGround(winner);
                    winner.setAnimation(27);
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
                            easyScore += cursorItem.moveOffset;
                            break;
                        case 2:
                            normalScore += cursorItem.moveOffset;
                            break;
                        case 4:
                            scoreMode4 += cursorItem.moveOffset;
                    }
                }
                break;
            }
            case 9: {
                bufferSize = 256;
                cursorItem.setAnimation(0);
                cursorItem.health = 100;
                enemyFighter.setAnimation(0);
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
                cursorItem.setAnimation(0);
                enemyFighter.setAnimation(0);
                initMeters();
                resetFighters2();
                break;
            }
            case 12: {
                snapUnitToGround(enemyFighter);
                enemyFighter.setAnimation(27);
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
                resetMeters();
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
            flagBits[historyLength] = (long) ((histState & 255) | (histY & 255) << 8 | (histFace & 255) << 16 | (histPlayer & 255) << 24);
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


}
