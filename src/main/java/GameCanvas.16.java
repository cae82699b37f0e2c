import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int[] CHOICE_OFFSETS = { 0, 3, 5 };
  private static int[] MENU_ORDER = { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24 };
  private static InputStream is;
  private static byte streamByte;
  private static int screenX;
  private static int screenY;
  private static byte[] buf1;
  private static byte[] dataBytes;
  private static byte[] extraBytes;
  private static BitmapFont font;
  private static short[][][] imageData;
  private static int fontOffsetY;
  private static boolean paused;
  private static boolean keyLocked;
  private static boolean repaintAll;
  private static boolean loading;
  private static boolean running;
  public static Random random;
  public static int screenWidth;
  private static int screenHeight;
  private static int topMargin;
  private static int menuIndex;
  private static int menuTop;
  private static int menuCount;
  private static int menuScroll;
  private static SpriteSheet hudSprites;
  private static int frameCounter;
  private static int keyState;
  private static int keyPressed;
  public static short[][] objVal;
  private static Animation backgroundAnim;
  private static SpriteSheet backgroundSprites;
  private static SpriteSheet effectSprites;
  private static SpriteSheet gaugeSprites;
  private static SpriteSheet digitSprites;
  public static int scorePlayer;
  private static int scoreEnemy;
  private static int roundsToWin;
  public static int gameMode;
  private static int statusTextId;
  private static int bannerSpeed;
  public static int frameTime;
  private static int timeLeft;
  public static Fighter leftFighter;
  public static Fighter rightFighter;
  public static int gameState;
  public static int cameraTop;
  public static int cameraLeft;
  private static int cameraRight;
  private static int cameraBottom;
  private static int viewWidth;
  private static int viewHeight;
  private static int cameraPosX;
  private static int cameraPosY;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int cameraSpeed;
  private static int shakeTimeX;
  private static int shakeTimeY;
  private static int shakeOffsetX;
  private static int shakeOffsetY;
  private static byte[][] layerTable;
  private static int stageIndex;
  private static int skyLimit;
  private static int stageLeftLimit;
  private static int groundOffset;
  private static int stageRightLimit;
  private static int groundHeight;
  private static int stageLeft;
  private static int stageRight;
  private static int[] gaugeColors;
  private static int[][] roundMarks;
  private static int leftComboHits;
  private static int rightComboHits;
  private static int leftComboTimer;
  private static int rightComboTimer;
  private static boolean blinkOn;
  private static Animation roundMarkAnim;
  private static int leftPrevHealth;
  private static int rightPrevHealth;
  private static boolean bannerActive;
  private static int bannerScroll;
  private static int[][] sparkData;
  // Seven ints per effect: y, x, timer, type, angle, direction, distance offset
  private static int[] effectData;
  private static Animation[] effectAnims;
  private static int effectCount;
  private static final byte[] effectAnimIds;
  private static Animation bannerAnim;
  public static Fighter singleFighter;

  private static void updateCamera() {
    // Ease the camera toward its target in 8.8 fixed point; mode 2 moves at half speed
    if (!isFastCamera() && gameMode == 2) {
      // Positions are 8.8 fixed point. The step factor cameraSpeed*frameTime/1000 is the fraction
      // of the remaining gap covered this frame, in 1/256 units. It is capped at 256 so the camera
      // never overshoots its target. For example, speed 512 at 50 ms gives 25, so the camera moves
      // 25/256 (about 10%) of the gap. Mode 2 halves the speed unless isFastCamera() holds.
      cameraPosX += (int) ((long) ((cameraTargetX - cameraPosX) * (256 <= (cameraSpeed >> 1) * frameTime / 1000 ? 256 : (cameraSpeed >> 1) * frameTime / 1000)) >> 8);
      cameraPosY += (int) ((long) ((cameraTargetY - cameraPosY) * (256 <= (cameraSpeed >> 1) * frameTime / 1000 ? 256 : (cameraSpeed >> 1) * frameTime / 1000)) >> 8);
    } else {
      cameraPosX += (int) ((long) ((cameraTargetX - cameraPosX) * (256 <= cameraSpeed * frameTime / 1000 ? 256 : cameraSpeed * frameTime / 1000)) >> 8);
      cameraPosY += (int) ((long) ((cameraTargetY - cameraPosY) * (256 <= cameraSpeed * frameTime / 1000 ? 256 : cameraSpeed * frameTime / 1000)) >> 8);
    }
    // Drop the 8 fractional bits to get whole pixels.
    int viewX = cameraPosX >> 8;
    int viewY = cameraPosY >> 8;
    if (shakeTimeX > 0) {
      if (--shakeTimeX > 0) {
        int posX;
        if ((posX = cameraPosX >> 8) <= 0) {
          if (shakeTimeX % 2 != 0) {}
          shakeOffsetX = 0;
        } else if (posX > 0) {
          shakeOffsetX = 0;
        }
      }
      viewX = 0;
    } else {
      shakeOffsetX = 0;
    }
    if (shakeTimeY > 0) {
      if (--shakeTimeY > 0) {
        if (shakeTimeY % 2 == 0) {
          shakeOffsetY = -1;
        } else {
          shakeOffsetY = -42;
        }
      }
      viewY = shakeOffsetY;
    } else {
      shakeOffsetY = 0;
    }
    // The focus point sits three quarters of the way down the view. With viewHeight 320, the top
    // is y-240 and the bottom is y+80.
    cameraTop = viewY - viewHeight * 3 / 4;
    cameraLeft = viewX - viewWidth / 2;
    cameraRight = viewX + viewWidth / 2;
    cameraBottom = viewY + viewHeight / 4;
    int left = stageLeft;
    int right = stageRight;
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
   * The vertical shake lasts while updateCamera counts shakeTimeY down from 6.
   */
  public static void shakeScreen() {
    shakeTimeY = 6;
  }

  /**
   * Builds one row per background frame. Column 0 holds the parallax depth and is the only column
   * written here.
   */
  private static void initBackground(int stage) {
    stageIndex = stage;
    groundOffset = 0;
    short layerCount;
    layerTable = new byte[layerCount = backgroundSprites.frameCount][3];
    for (byte layer = 0; layer < layerCount; layer++) {
      // The last layer is the foreground that defines the stage bounds
      if (layer == layerCount - 1) {
        layerTable[layer][0] = 2;
      } else {
        layerTable[layer][0] = layer;
      }
      byte depth;
      // Every depth-2 layer overwrites the bounds. The last layer is always depth 2 and is
      // processed last, so its frame defines stageLeft, stageRight and groundHeight.
      if ((depth = layerTable[layer][0]) != 0 && depth == 2) {
        stageLeft = -backgroundSprites.pivotX(layer);
        stageRight = backgroundSprites.frameWidths[layer] - backgroundSprites.pivotX(layer);
        groundHeight = backgroundSprites.frameHeights[layer] - backgroundSprites.pivotY(layer);
      }
    }
    resetStageBounds();
  }

  private static void resetStageBounds() {
    // The 48-pixel inset keeps the limits inside the visible stage edges.
    stageLeftLimit = 0 + stageLeft + 48;
    stageRightLimit = 0 + stageRight - 48;
    skyLimit = -320;
    groundOffset = 0 + groundHeight;
  }

  private static void drawBackground(Graphics graphics) {
    // centerX is the middle of the view. centerY is how far the view bottom lies below the ground
    // offset.
    int centerX = (cameraRight - cameraLeft) / 2 + cameraLeft;
    int centerY = cameraBottom - groundOffset;
    for (byte layer = 0; layer < layerTable.length; layer++) {
      byte depth = layerTable[layer][0];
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
      if (depth == 0 || layerTable.length == 1) {
        switch (stageIndex) {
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
      backgroundAnim.setAnimation((short) layer);
      backgroundAnim.setPosition(drawX, drawY);
      backgroundAnim.draw(graphics);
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
    roundMarkAnim = new Animation(hudSprites);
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
    if (gameMode != 4) {
      // The left combo text shows the right fighter's hit count. It is held at 1000 ms while the
      // combo runs, then counts down by frameTime and clears once below zero.
      if (rightFighter.comboHits > 1) {
        leftComboHits = rightFighter.comboHits;
        leftComboTimer = 1000;
      } else if ((leftComboTimer -= frameTime) < 0) {
        leftComboTimer = 0;
        leftComboHits = 0;
      }
      if (leftFighter.comboHits > 1) {
        rightComboHits = leftFighter.comboHits;
        rightComboTimer = 1000;
        // Returning here skips the right countdown, which was just reset to 1000 anyway.
        return;
      }
      if ((rightComboTimer -= frameTime) < 0) {
        rightComboTimer = 0;
        rightComboHits = 0;
      }
    }
  }

  private static void resetComboDisplay() {
    leftComboHits = 0;
    leftComboTimer = 0;
    rightComboHits = 0;
    rightComboTimer = 0;
  }

  private static void drawHealthBar(Graphics graphics, int health, boolean left) {
    if (left) {
      gaugeSprites.drawFrame(graphics, 0, 0, 0, 0);
      graphics.setColor(gaugeColors[2]);
      graphics.drawRect(1, 7, screenWidth / 3 + 1, 13);
      drawGauge(graphics, 2, health, leftPrevHealth, left);
      // This frame's health becomes next frame's trail value.
      leftPrevHealth = health;
      return;
    }
    gaugeSprites.drawFrame(graphics, 1, screenWidth, 0, 0);
    graphics.setColor(gaugeColors[2]);
    graphics.drawRect(screenWidth - screenWidth / 3 - 2 - 1, 7, screenWidth / 3 + 1, 13);
    drawGauge(graphics, screenWidth - screenWidth / 3 - 2, health, rightPrevHealth, left);
    rightPrevHealth = health;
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
    for (int i = 0; i < gaugeColors.length; i += 4) {
      int valueColor = gaugeColors[i];
      int trailColor = gaugeColors[i + 1];
      int backColor = gaugeColors[i + 2];
      int rowHeight = gaugeColors[i + 3];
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
    setTextStyle(0);
    font.select(0);
    drawHealthBar(graphics, leftFighter.health, true);
    drawHealthBar(graphics, rightFighter.health, false);
    drawComboText(graphics);
    int time;
    // timeLeft is in milliseconds. For example, 45300 shows "4" and "5".
    if ((time = timeLeft) < 0) {
      // Frame 10 is shown when there is no time limit
      digitSprites.drawFrame(graphics, 10, screenWidth >> 1, digitSprites.frameHeights[10] + 1, 0);
    } else {
      int tens = time / 10000 % 10;
      int ones = time / 1000 % 10;
      digitSprites.drawFrame(graphics, tens, (screenWidth >> 1) - (digitSprites.frameWidths[0] >> 1), digitSprites.frameHeights[10] + 1, 0);
      digitSprites.drawFrame(graphics, ones, (screenWidth >> 1) + (digitSprites.frameWidths[0] >> 1), digitSprites.frameHeights[10] + 1, 0);
    }
    if (gameMode != 3) {
      for (int side = 0; side < 2; side++) {
        for (int mark = 0; mark < roundsToWin; mark++) {
          int dir = side == 0 ? 1 : -1;
          switch (roundMarks[side][mark]) {
            case 0:
              // Marks step 8 px toward the screen edge. Side 1 mirrors side 0 from screenWidth:
              // with width 240, mark 0 sits at x 79 on the left and x 161 on the right.
              hudSprites.drawFrame(graphics, 5, screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28, 0);
              break;
            case 1:
              roundMarkAnim.setPosition(screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28);
              roundMarkAnim.draw(graphics);
              break;
            case 2:
              hudSprites.drawFrame(graphics, 6, screenWidth * side + dir * (2 + screenWidth / 3 - (mark << 3) - 3), 28, 0);
              break;
            default:
              break;
          }
        }
      }
    }
    font.select(0);
    String leftScore = formatScore(scorePlayer);
    String rightScore = formatScore(scoreEnemy);
    int scoreY = 25;
    // Pushes the scores below the round marks when the mark frame is tall enough to overlap y 25.
    if (25 < 28 + hudSprites.frameHeights[6] / 2) {
      scoreY = 28 + hudSprites.frameHeights[6] / 2 + 1;
    }
    if (gameState != 16) {
      drawText(graphics, leftScore, 5, scoreY, 20);
      drawText(graphics, rightScore, screenWidth - 5, scoreY, 24);
    }
  }

  private static void drawSingleHud(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, 40);
    graphics.fillRect(0, screenHeight - -1, screenWidth, -1);
    drawComboText(graphics);
    drawHealthBar(graphics, singleFighter.health, true);
    String status = getStatusText(statusTextId);
    setTextStyle(0);
    font.select(0);
    drawText(graphics, status, screenWidth / 2 + 32, 40, 33);
  }

  private static void drawComboText(Graphics graphics) {
    // The blink toggles on every call, so its rate follows the frame rate.
    blinkOn = !blinkOn;
    int textY = 25 + topMargin + fontOffsetY;
    if (gameMode != 4 && (gameState == 4 || gameState == 6 || gameState == 5)) {
      font.select(0);
      // Shown steadily right after a hit, then blinking until the timer runs out
      if (leftComboTimer == 1000 || leftComboTimer > 0 && blinkOn) {
        drawText(graphics, new StringBuffer().append("").append(leftComboHits).append(" ").append(getText(114)).toString(), 8, textY, 20);
      }
      if (rightComboTimer == 1000 || rightComboTimer > 0 && blinkOn) {
        drawText(graphics, new StringBuffer().append("").append(rightComboHits).append(" ").append(getText(114)).toString(), screenWidth - 8,
            textY, 24);
      }
    }
  }

  private static void initEffects() {
    effectCount = 0;
    sparkData = new int[30][];
    // 30 effects times seven ints each.
    effectData = new int[210];
    effectAnims = new Animation[30];
  }

  private static void updateEffects() {
    if (bannerActive && bannerAnim != null) {
      bannerScroll += bannerSpeed;
      bannerAnim.update();
      if (bannerAnim.finished) {
        bannerActive = false;
      }
    }
    // Walks backwards because removeEffect moves the last effect into the freed slot, and that
    // effect has already been updated.
    for (int i = effectCount - 1; i >= 0; i--) {
      if (effectData[i * 7 + 3] != 3) {
        effectAnims[i].update();
        if (effectAnims[i] != null && effectAnims[i].finished) {
          removeEffect(i);
        }
      } else {
        effectData[i * 7 + 2] -= frameTime;
        effectAnims[i].update();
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
    effectAnims[effectCount] = new Animation(effectSprites);
    effectAnims[effectCount].setAnimation((short) effectAnimIds[type]);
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
        sparkData[effectCount] = new int[48];
        for (int i = 0; i < 48; i += 3) {
          sparkData[effectCount][i] = 3 + (random.nextInt() & 0x7fffffff) % 3;
          sparkData[effectCount][i + 1] = 0 + (random.nextInt() & 0x7fffffff) % 4;
          sparkData[effectCount][i + 2] = 700 - (0 + (random.nextInt() & 0x7fffffff) % 301);
          // The timer starts at the largest ray start time. A ray appears once the countdown
          // reaches its own start, and the burst ends when the timer drops below zero.
          effectData[effectCount * 7 + 2] = effectData[effectCount * 7 + 2] >= sparkData[effectCount][i + 2] ? effectData[effectCount * 7 + 2] : sparkData[effectCount][i + 2];
        }
      } else {
        effectData[effectCount * 7 + 4] = 0;
        effectData[effectCount * 7 + 5] = direction;
        effectData[effectCount * 7 + 6] = 0 + (random.nextInt() & 0x7fffffff) % 33;
        sparkData[effectCount] = new int[48];
        for (int i = 0; i < 48; i += 3) {
          sparkData[effectCount][i] = 3 + (random.nextInt() & 0x7fffffff) % 3;
          sparkData[effectCount][i + 1] = 1 + (random.nextInt() & 0x7fffffff) % 4;
          sparkData[effectCount][i + 2] = 700 - (0 + (random.nextInt() & 0x7fffffff) % 301);
          effectData[effectCount * 7 + 2] = effectData[effectCount * 7 + 2] >= sparkData[effectCount][i + 2] ? effectData[effectCount * 7 + 2] : sparkData[effectCount][i + 2];
        }
      }
    }
    effectCount++;
  }

  private static void removeEffect(int index) {
    // Move the last effect into the freed slot
    effectCount--;
    if (index != effectCount) {
      Animation target = effectAnims[index];
      Animation last = effectAnims[effectCount];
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
      effectAnims[effectCount] = null;
    }
    effectData[index * 7 + 1] = effectData[effectCount * 7 + 1];
    effectData[index * 7] = effectData[effectCount * 7];
    effectData[index * 7 + 2] = effectData[effectCount * 7 + 2];
    effectData[index * 7 + 3] = effectData[effectCount * 7 + 3];
    effectData[index * 7 + 4] = effectData[effectCount * 7 + 4];
    effectData[index * 7 + 5] = effectData[effectCount * 7 + 5];
    effectData[index * 7 + 6] = effectData[effectCount * 7 + 6];
    sparkData[index] = sparkData[effectCount];
  }

  private static void drawEffects(Graphics graphics) {
    if (bannerActive) {
      bannerAnim.setPosition(screenWidth >> 1, screenHeight - 32 >> 1);
      bannerAnim.draw(graphics);
    }
    for (int i = 0; i < effectCount; i++) {
      if (effectData[i * 7 + 3] != 3) {
        effectAnims[i].setPosition(effectData[i * 7 + 1] - cameraLeft, effectData[i * 7] - cameraTop);
        effectAnims[i].draw(graphics);
      } else {
        int centerX = effectData[i * 7 + 1] - cameraLeft;
        int centerY = effectData[i * 7] - cameraTop;
        // The burst core is drawn only while more than 466 ms remain. A burst whose latest start
        // is 466 or less never shows it.
        if (effectData[i * 7 + 2] > 466) {
          effectAnims[i].setPosition(centerX, centerY);
          effectAnims[i].draw(graphics);
        }
        for (int ray = 0; ray < 16; ray++) {
          if (effectData[i * 7 + 2] <= sparkData[i][ray * 3 + 2]) {
            // Ray length is the offset minus 32 per length step. With step 2 and offset 20 it is
            // -44.
            int distance = -32 * sparkData[i][ray * 3 + 1] + effectData[i * 7 + 6];
            // The 16 rays fan across 90 degrees, from 45 above the base angle downward in steps of
            // ray*90/16.
            int rayAngle = effectData[i * 7 + 4] + 45 - ray * 90 / 16;
            int endX;
            int endY;
            if (rayAngle > 0) {
              endX = centerX + (effectData[i * 7 + 5] * distance * 65 * sine(rayAngle) >> 16);
              endY = centerY + (distance * 65 * sine(90 - rayAngle) >> 16);
            } else {
              endX = centerX + (effectData[i * 7 + 5] * distance * 65 * sine(-1 * rayAngle) >> 16);
              endY = centerY + -distance * (65 * sine(90 - -1 * rayAngle) >> 16);
            }
            graphics.setColor(16777215);
            graphics.drawLine(centerX, centerY, endX, endY);
            // The spark sprite sits on the same ray, at a distance derived from the ray's length
            // step, the remaining time and the ray's start time.
            int travel = -1 * (FixedMath.interpolate(32 * sparkData[i][ray * 3 + 1], effectData[i * 7 + 2], sparkData[i][ray * 3 + 2]) >> 8);
            if (rayAngle > 0) {
              effectAnims[i].setPosition(centerX + (effectData[i * 7 + 5] * travel * 65 * sine(rayAngle) >> 16),
                  centerY + (travel * 65 * sine(90 - rayAngle) >> 16));
              effectAnims[i].draw(graphics);
            } else {
              effectAnims[i].setPosition(centerX + (effectData[i * 7 + 5] * travel * 65 * sine(-1 * rayAngle)
                  >> 16),
                  centerY + -travel * (65 * sine(90 - -1 * rayAngle) >> 16));
              effectAnims[i].draw(graphics);
            }
          }
        }
      }
    }
  }
}
