import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field is static, so all screens here share one layout and score state, whichever instance
 * draws.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] tierOffsets = {0, 3, 5};
    private static int[] menuItems = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] slotOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static int[] resourceTable;
    private static InputStream resourceStream;
    private static byte readByte;
    private static int lineHeight;
    private static int counter;
    private static int timer;
    private static short[] textBuffer;
    private static FontRenderer font;
    private static int phase;
    private static short[][][] animations;
    private static FontRenderer[] fonts;
    private static long lastTick;
    private static short[][] frames;
    private static int lineSpacing;
    private static int[] params;
    private static Player musicPlayer;
    private static int selection;
    private static String[] texts;
    private static int level;
    private static boolean paused;
    private static boolean soundOn;
    private static long[] timers;
    public static int screenWidth;
    private static int screenHeight;
    private static Tekken2D midlet;
    private static int offsetX;
    private static int offsetY;
    private static int state;
    private static int stateTimer;
    private static int[][] menuEntries;
    private static int[] pageIds;
    private static int lineCount;
    private static int visibleLines;
    private static int scrollLine;
    private static int[][] lineTable;
    private static int[] textQueue;
    private static int rowHeight;
    private static SpriteSheet cornerSprite;
    private static SpriteSheet headerSprite;
    private static SpriteSheet barSprite;
    private static SpriteSheet arrowSprite;
    private static SpriteSheet iconSprite;
    private static int textTop;
    private static int headerHeight;
    private static int titleHeight;
    private static int extraHeight;
    private static int footerHeight;
    private static boolean compactLayout;
    private static boolean keepCategory;
    private static boolean needsRepaint;
    private static int gapHeight;
    private static int selectedFighter;
    private static int textAreaHeight;
    private static int textWidth;
    private static int popupHeight;
    private static int popupWidth;
    private static int category;
    private static int listPadding;
    private static int[] categoryTitleIds;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int listMargin;
    private static int listInset;
    private static int textLeft;
    private static int textRight;
    private static int firstRow;
    private static int visibleRows;
    private static int rowCount;
    private static byte[] nameChars;
    private static int[][] scores;
    private static String[][] scoreNames;
    private static int entryState;
    private static int cursor;
    private static int blinkTime;
    private static String enteredName;
    private static int entryTime;
    private static char[] alphabet;
    private static int bestEasyScore;
    private static int bestNormalScore;
    private static int bestTime;
    private static String[] labels;
    public static int gameMode;
    private static int easyScore;
    private static int challengeTime;
    private static int challengeScore;
    private static int normalScore;
    private static byte[] fighterSlots;
    private static int frameTime;
    private static boolean entryActive;

    // Splits the queued texts into lines and records (text id, line index) per line.
    private static void layoutText(int textId, int width) {
        // Slot 0 of the queue is replaced, and any other queued ids are laid out after it, in
        // order.
        textQueue[0] = textId;
        int[] sources = textQueue;
        setFont(0);
        scrollLine = 0;
        lineCount = 0;
        for (int index = 0; index < sources.length; index++) {
            int lines;
            // An empty text still takes one line, so every queued id appears in the table.
            if ((lines = countLines(sources[index], width)) == 0) {
                lines = 1;
            }
            // The table is allocated once with 512 rows, so all queued texts together must stay
            // within 512 lines.
            if (lineTable == null) {
                lineTable = new int[512][2];
            }
            for (int line = 0; line < lines; line++) {
                lineTable[lineCount + line][0] = sources[index];
                lineTable[lineCount + line][1] = line;
            }
            lineCount += lines;
        }
        // visibleLines is recomputed here from rowHeight, replacing whatever the caller set.
        visibleLines = textAreaHeight / (rowHeight + lineSpacing);
    }

    private static void layoutTextScreen() {
        textWidth = screenWidth - 32;
        // A fixed 56 pixels (10 + 40 + 6) is taken on top of the named blocks. For example, a
        // 320-pixel screen whose blocks sum to 130 leaves 134 pixels, which fits 8 lines of 14 +
        // 2.
        visibleLines = (textAreaHeight = screenHeight - headerHeight - titleHeight - extraHeight - gapHeight
                - footerHeight - 10 - 40 - 6) / (lineHeight + lineSpacing);
        layoutText(pageIds[1], textWidth);
        if (visibleLines < 3) {
            // Too few lines fit: give the extra block's space to the text.
            visibleLines = (textAreaHeight += extraHeight) / (lineHeight + lineSpacing);
            textTop = headerHeight + titleHeight + 5 + gapHeight + 3;
            compactLayout = true;
            // The text is laid out again so that visibleLines, which layoutText recomputes,
            // reflects the enlarged area.
            layoutText(pageIds[1], textWidth);
            return;
        }
        textTop = headerHeight + titleHeight + extraHeight + 5 + gapHeight + 3;
        compactLayout = false;
    }

    private static void layoutPopup(int entry) {
        // The popup is inset on each side by one eighth of the width less 6; a 240-pixel width
        // gives 240 - 2 * 24 = 192. The text wraps 8 pixels narrower than the popup, and the popup
        // height adds 6 pixels to the lines.
        popupWidth = screenWidth - ((screenWidth >> 3) - 6 << 1);
        layoutText(menuEntries[entry][1], popupWidth - 6 - 2);
        popupHeight = lineCount * (lineHeight + lineSpacing) + 6;
    }

    private static void loadScores() {
        listPadding = 5;
        listMargin = 20;
        firstRow = 0;
        if (!keepCategory) {
            category = 0;
            keepCategory = false;
        }
        scores = new int[4][];
        scoreNames = new String[4][];
        nameChars = new byte[4];
        labels[0] = decodeText(getText(118));
        labels[1] = decodeText(getText(119));
        labels[2] = decodeText(getText(120));
        labels[3] = decodeText(getText(121));
        labels[4] = decodeText(getText(122));
        labels[5] = decodeText(getText(123));
        labels[6] = decodeText(getText(124));
        labels[7] = decodeText(getText(125));
        labels[8] = decodeText(getText(126));
        labels[9] = decodeText(getText(127));
        labels[10] = decodeText(getText(128));
        for (int index = 0; index < nameChars.length; index++) {
            // -1 marks an empty name slot, and all four slots start empty.
            nameChars[index] = -1;
        }
        ByteArrayInputStream stream;
        // Record 4 holds 38 entries in order: 10 easy scores, 10 normal scores, 10 times and 8
        // fighter totals. Each entry is split into a score, a name and the remaining text. A
        // malformed score makes Integer.parseInt throw NumberFormatException, and a missing or
        // empty record falls back to resetScores.
        if ((stream = openRecord(4)) != null && stream.available() != 0) {
            int available;
            byte[] data = new byte[available = stream.available()];
            for (int index = 0; index < available; index++) {
                data[index] = (byte) stream.read();
            }
            // The bytes become a String in the platform's default encoding.
            String record = new String(data, 0, available);
            scores[0] = new int[10];
            scoreNames[0] = new String[10];
            scores[1] = new int[10];
            scoreNames[1] = new String[10];
            scores[2] = new int[10];
            scoreNames[2] = new String[10];
            scores[3] = new int[8];
            scoreNames[3] = new String[8];
            for (int index = 0; index < scores[0].length; index++) {
                String[] fields = splitThreeFields(record);
                scores[0][index] = Integer.parseInt(fields[0]);
                scoreNames[0][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < scores[1].length; index++) {
                String[] fields = splitThreeFields(record);
                scores[1][index] = Integer.parseInt(fields[0]);
                scoreNames[1][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < scores[2].length; index++) {
                String[] fields = splitThreeFields(record);
                scores[2][index] = Integer.parseInt(fields[0]);
                scoreNames[2][index] = fields[1];
                record = fields[2];
            }
            for (int index = 0; index < scores[3].length; index++) {
                String[] fields = splitThreeFields(record);
                scores[3][index] = Integer.parseInt(fields[0]);
                scoreNames[3][index] = fields[1];
                record = fields[2];
            }
        } else {
            resetScores();
        }
        listPadding = 5;
        listMargin = 20;
        firstRow = 0;
        category = 0;
        layoutScoreList();
        layoutScoreList();
    }

    private static void setEntryState(int newState) {
        entryState = newState;
        switch (newState) {
            case 0:
                cursor = 0;
                setSoftkeys(0, 2);
                switch (gameMode) {
                    case 1:
                        {
                            // Entering state 0 credits a tenth of the result as coins and saves at
                            // once, so it must be entered only once per result. For example, 1234
                            // points give 123 coins. Other modes and other states credit nothing.
                            addCoins(easyScore / 10);
                            saveProgress();
                            return;
                        }
                    case 2:
                        {
                            addCoins(normalScore / 10);
                            saveProgress();
                            return;
                        }
                    case 4:
                        {
                            addCoins(challengeScore / 10);
                            saveProgress();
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
        listHeight = screenHeight - headerHeight - footerHeight - listMargin;
        // A category outside 0 to 3 keeps the previous rowCount.
        switch (category) {
            case 0:
                rowCount = scores[0].length;
                break;
            case 1:
                rowCount = scores[1].length;
                break;
            case 2:
                rowCount = scores[2].length;
                break;
            case 3:
                rowCount = scores[3].length;
                break;
            default:
                break;
        }
        // If every row fits, the list shrinks to them and scrolling resets; otherwise only whole
        // rows show. With rowHeight 16 and padding 5, ten rows need 170 pixels. If only 120 are
        // available, (120 - 10) / 16 = 6 rows show in a 106-pixel list.
        if (listHeight > rowCount * rowHeight + (listPadding << 1)) {
            firstRow = 0;
            visibleRows = rowCount;
            listHeight = rowCount * rowHeight + (listPadding << 1);
        } else {
            visibleRows = (listHeight - (listPadding << 1)) / rowHeight;
        }
        listHeight = visibleRows * rowHeight + (listPadding << 1);
        // The list is centred horizontally and between the header and the footer.
        listX = screenWidth - listWidth >> 1;
        listY = headerHeight + (screenHeight - headerHeight - footerHeight - listHeight >> 1);
        textLeft = listX + listInset;
        textRight = listX + listWidth - listInset;
    }

    private static void paintScores(Graphics graphics) {
        paintBackground(graphics, headerHeight + titleHeight);
        barSprite.drawFrame(graphics, 3, 0, 0, 0);
        barSprite.drawFrame(graphics, 1, 0, headerHeight, 0);
        cornerSprite.drawFrame(graphics, 0, screenWidth, screenHeight, 0);
        font.setStyle(1);
        // The title sits two thirds of the way down the header; a 30-pixel header gives 20.
        drawText(graphics, categoryTitleIds[category], screenWidth - 2, headerHeight / 3 << 1, 10);
        font.setStyle(0);
        graphics.setColor(3355443);
        graphics.fillRect(listX, listY, listWidth, listHeight);
        drawGradientBox(graphics, listX, listY, listWidth, listHeight, 3, 2236962, 16777215);
        arrowSprite.drawFrame(graphics, 2, 1, screenHeight >> 1, 0);
        arrowSprite.drawFrame(graphics, 3, screenWidth - 1, screenHeight >> 1, 0);
        switch (category) {
            case 0:
                paintScoreRows(graphics, visibleRows, firstRow, 0);
                break;
            case 1:
                paintScoreRows(graphics, visibleRows, firstRow, 1);
                break;
            case 2:
                paintScoreRows(graphics, visibleRows, firstRow, 2);
                break;
            case 3:
                paintScoreRows(graphics, visibleRows, firstRow, 3);
                break;
            default:
                break;
        }
        setSoftkeys(0, 2);
        needsRepaint = false;
    }

    private static void paintScoreRows(Graphics graphics, int rows, int first, int table) {
        font.setStyle(0);
        // When there are more rows than entries, the count is clamped and no scroll arrows are
        // drawn.
        if (rows > scores[table].length) {
            rows = scores[table].length;
        } else {
            // Scroll arrows below and above the list when more rows exist.
            if (first != scores[table].length - rows) {
                arrowSprite.drawFrame(graphics, 1, screenWidth >> 1,
                        listY + listHeight + arrowSprite.frameHeights[1] + 1, 0);
            }
            if (first != 0) {
                arrowSprite.drawFrame(graphics, 0, screenWidth >> 1, listY - arrowSprite.frameHeights[1] - 1, 0);
            }
        }
        for (int row = 0; row < rows && scores[table] != null; row++) {
            // The row layout follows the global category, so the table passed in must match it.
            // Category 3 names are fighter indices that are turned into fighter names, and
            // category 2 scores are shown as times.
            if (category == 3) {
                drawString(graphics,
                        new StringBuffer().append("").append(row + 1 + first).append(". ")
                        .append(decodeText(getText(Fighters.nameTextIds[Integer.parseInt(scoreNames[table][row + first])])))
                        .toString(), textLeft, listY + listPadding + row * rowHeight, 20);
            } else {
                drawString(graphics,
                        new StringBuffer().append("").append(row + 1 + first).append(". ")
                        .append(scoreNames[table][row + first]).toString(),
                        textLeft, listY + listPadding + row * rowHeight, 20);
            }
            if (category == 2) {
                drawString(graphics, formatTime(scores[table][row + first]), textRight,
                        listY + listPadding + row * rowHeight, 24);
            } else {
                drawString(graphics, String.valueOf(scores[table][row + first]), textRight,
                        listY + listPadding + row * rowHeight, 24);
            }
            // Every row but the last gets a two-pixel rule: a 0x555555 line over a black one.
            if (row != rows - 1) {
                graphics.setColor(5592405);
                graphics.fillRect(textLeft, listY + listPadding + row * rowHeight + rowHeight, textRight - textLeft + 1, 1);
                graphics.setColor(0);
                graphics.fillRect(textLeft, listY + listPadding + row * rowHeight + rowHeight + 1,
                        textRight - textLeft + 1, 1);
            }
        }
    }

    private static void updateNameEntry() {
        blinkTime += frameTime;
        switch (entryState) {
            case 0:
                if (wasPressed(32784L, 32772L)) {
                    if (--cursor < 0) {
                        cursor = 0;
                    }
                } else if (wasPressed(65600L, 65792L)) {
                    // The cursor cannot move past an empty slot, so a name is typed from left to
                    // right.
                    if (nameChars[cursor] == -1) {
                        break;
                    }
                    if (++cursor > nameChars.length - 1) {
                        cursor = nameChars.length - 1;
                    }
                } else if (!wasPressed(131076L, 131136L) && !isRepeated(131076L, 131136L)) {
                    if (!wasPressed(262400L, 262160L) && !isRepeated(262400L, 262160L)) {
                        if (wasPressed(16416L, 16416L) || wasPressed(4096L, 4096L)) {
                            // The name is accepted only when it holds a real letter and starts with one.
                            int empty = 1;
                            for (int index = 0; index < nameChars.length; index++) {
                                if (nameChars[index] >= 0 && nameChars[index] < alphabet.length - 1) {
                                    empty = 0;
                                    break;
                                }
                            }
                            // The alphabet's last character never counts as a letter, here or in
                            // the softkey checks below.
                            if (nameChars[0] < 0 || nameChars[0] == alphabet.length - 1) {
                                empty = 1;
                            }
                            if (empty == 0) {
                                enteredName = "";
                                // Empty slots inside the name become '.', and trailing empty slots
                                // are dropped. For example, slots A, empty, B, empty give "A.B".
                                for (int index = 0; index < nameChars.length; index++) {
                                    int restEmpty = 1;
                                    for (int rest = index; rest < nameChars.length; rest++) {
                                        if (nameChars[rest] >= 0) {
                                            restEmpty = 0;
                                        }
                                    }
                                    if (restEmpty != 0) {
                                        break;
                                    }
                                    enteredName = new StringBuffer().append(enteredName)
                                            .append(nameChars[index] >= 0
                                            ? new StringBuffer().append("").append(alphabet[nameChars[index]]).toString()
                                            : ".")
                                            .toString();
                                }
                                switch (gameMode) {
                                    case 1:
                                        insertScore(easyScore, gameMode, enteredName);
                                        break;
                                    case 2:
                                        insertScore(normalScore, gameMode, enteredName);
                                        break;
                                    // Challenge mode ranks the elapsed time, not challengeScore;
                                    // challengeScore only feeds the coin award.
                                    case 4:
                                        insertScore(challengeTime, gameMode, enteredName);
                                        break;
                                    default:
                                        break;
                                }
                                setEntryState(1);
                                closeDialog();
                                resetKeys();
                            }
                        }
                    } else {
                        // Down wraps through the empty state. A slot at -1 steps to the
                        // last-but-one character, and a slot at 0 steps to -1 and then to the last
                        // character. With 27 characters, -1 becomes 25 and 0 becomes 26.
                        nameChars[cursor]--;
                        if (nameChars[cursor] < -1) {
                            nameChars[cursor] = (byte) (alphabet.length - 2);
                        }
                        if (nameChars[cursor] < 0) {
                            nameChars[cursor] = (byte) (alphabet.length - 1);
                            // When the last character is '-', landing on it clears this slot and
                            // every slot after it. The name gets shorter instead of holding a
                            // dash.
                            if (alphabet[nameChars[cursor]] == '-') {
                                for (int slot = cursor; slot < nameChars.length; slot++) {
                                    nameChars[slot] = -1;
                                }
                            }
                        }
                        // The first softkey depends on whether slot 0 holds a real letter, which
                        // is the same test the accept path uses.
                        if (nameChars[0] >= 0 && nameChars[0] < alphabet.length - 1) {
                            setSoftkeys(5, 2);
                        } else {
                            setSoftkeys(1, 2);
                        }
                    }
                } else {
                    // Up wraps from the last character back to 0, and an empty slot at -1 goes to
                    // the first character. Landing on '-' clears everything from the cursor to the
                    // end.
                    nameChars[cursor] = (byte) ((nameChars[cursor] + 1) % alphabet.length);
                    if (alphabet[nameChars[cursor]] == '-') {
                        for (int slot = cursor; slot < nameChars.length; slot++) {
                            nameChars[slot] = -1;
                        }
                    }
                    if (nameChars[0] >= 0 && nameChars[0] < alphabet.length - 1) {
                        setSoftkeys(5, 2);
                    } else {
                        setSoftkeys(1, 2);
                    }
                }
                // Only the open entry state adds to entryTime, while blinkTime runs in every
                // state.
                entryTime += frameTime;
                break;
            default:
                break;
        }
        // The exit keys work in any entry state and leave without storing a score. With gameMode
        // set to -1, a later setEntryState(0) credits nothing.
        if (wasPressed(532480L, 532480L)) {
            entryActive = false;
            gameMode = -1;
            setNextState(80);
            closeDialog();
            resetKeys();
        }
    }

    private static void paintNameEntry(Graphics graphics) {
        // The box height is half the screen less one line, but at least five lines. A 320-pixel
        // screen with 16-pixel lines gives 144.
        int boxHeight = (screenHeight >> 1) - lineHeight >= lineHeight * 5 ? (screenHeight >> 1) - lineHeight : lineHeight * 5;
        // The box width is four fifths of the screen width, so 240 gives 192.
        int boxWidth = (screenWidth << 2) / 5;
        int third = boxHeight / 3;
        switch (entryState) {
            case 0:
                {
                    String modeName = "";
                    int score = 0;
                    int coins = 0;
                    switch (gameMode) {
                        case 1:
                            modeName = decodeText(getText(50));
                            score = easyScore;
                            coins = easyScore / 10;
                            break;
                        case 2:
                            modeName = decodeText(getText(51));
                            score = normalScore;
                            coins = normalScore / 10;
                            break;
                        case 4:
                            modeName = decodeText(getText(708));
                            score = challengeScore;
                            coins = challengeScore / 10;
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    setFont(1);
                    font.setStyle(0);
                    int boxTop = 16;
                    int showMode = 1;
                    int textY = 16;
                    // Shrink the margins on short screens, then drop the mode line.
                    if (boxHeight + 16 + headerSprite.frameHeights[0] + 2 * lineHeight + 32 > screenHeight) {
                        boxTop = 1;
                        if (boxHeight + 1 + headerSprite.frameHeights[0] + 2 * lineHeight + 32 > screenHeight) {
                            showMode = 0;
                            boxHeight = 4 * lineHeight;
                        }
                    } else {
                        textY += 4;
                    }
                    graphics.setColor(3750201);
                    graphics.fillRect((screenWidth - boxWidth) / 2, boxTop, boxWidth, boxHeight);
                    drawString(graphics, decodeText(getText(659)), screenWidth >> 1, textY, 17);
                    if (showMode != 0) {
                        textY += lineHeight;
                        drawString(graphics, modeName, screenWidth >> 1, textY, 17);
                    }
                    int timeY = textY + lineHeight;
                    if (gameMode == 4) {
                        drawString(graphics, formatTime(challengeTime), screenWidth >> 1, timeY, 17);
                    }
                    int resultY = timeY + lineHeight;
                    drawString(graphics, decodeText(getText(660)), 52, resultY + (boxHeight - resultY + boxTop >> 1), 6);
                    drawString(graphics, new StringBuffer().append(score).append(" ").append(loadString(94)).toString(),
                            boxWidth + 20, resultY + (boxHeight - resultY + boxTop >> 1) - third / 4, 10);
                    iconSprite.drawFrame(graphics, 1, boxWidth + 20 - iconSprite.frameWidths[1],
                            resultY + (boxHeight - resultY + boxTop >> 1) + third / 4 - (iconSprite.frameHeights[1] >> 1), 0);
                    drawString(graphics, new StringBuffer().append(coins).append(" ").toString(),
                            boxWidth + 20 - iconSprite.frameWidths[1],
                            resultY + (boxHeight - resultY + boxTop >> 1) + third / 4, 10);
                    drawString(graphics, loadString(53), screenWidth >> 1, boxTop + boxHeight + 32, 33);
                    // The name row spans four underscore widths plus three gaps of (screenWidth -
                    // 128) / 4; a 240-pixel width gives 28-pixel gaps. Below 128 pixels wide, the
                    // gap turns negative and the slots overlap.
                    int nameWidth = measureText("_") * nameChars.length
                            + (screenWidth - 128) / nameChars.length * (nameChars.length - 1);
                    int nameX = (screenWidth >> 1) - nameWidth / 2;
                    int charGap = (screenWidth - 128) / nameChars.length;
                    for (int slot = 0; slot < nameChars.length; slot++) {
                        // The slot under the cursor blinks.
                        if (slot != cursor || slot == cursor && blinkTime / 200 % 2 == 0) {
                            if (nameChars[slot] != -1) {
                                drawString(graphics,
                                        new StringBuffer().append("").append(alphabet[nameChars[slot]]).toString(),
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
        byte fighter = fighterSlots[selectedFighter];
        int position = 0;
        switch (mode) {
            case 1:
                // Ranks run highest first. The loop stops at the first score not above the new
                // one, so a tie goes above the older equal entry. A score past the last row is not
                // listed, but the best score still updates.
                for (; position < scores[0].length && scores[0][position] > score; position++) {}
                if (position < scores[0].length) {
                    // Shifting from the bottom drops the last entry.
                    for (int index = scores[0].length - 1; index > position; index--) {
                        scores[0][index] = scores[0][index - 1];
                        scoreNames[0][index] = scoreNames[0][index - 1];
                    }
                    scores[0][position] = score;
                    scoreNames[0][position] = name;
                }
                if (score > bestEasyScore) {
                    bestEasyScore = score;
                }
                break;
            case 2:
                for (; position < scores[1].length && scores[1][position] > score; position++) {}
                if (position < scores[1].length) {
                    for (int index = scores[1].length - 1; index > position; index--) {
                        scores[1][index] = scores[1][index - 1];
                        scoreNames[1][index] = scoreNames[1][index - 1];
                    }
                    scores[1][position] = score;
                    scoreNames[1][position] = name;
                }
                if (score > bestNormalScore) {
                    bestNormalScore = score;
                }
                break;
            case 4:
                // Times: the lowest ranks first.
                for (; position < scores[2].length && scores[2][position] < score; position++) {}
                if (position < scores[2].length) {
                    for (int index = scores[2].length - 1; index > position; index--) {
                        scores[2][index] = scores[2][index - 1];
                        scoreNames[2][index] = scoreNames[2][index - 1];
                    }
                    scores[2][position] = score;
                    scoreNames[2][position] = name;
                }
                // bestTime only ever goes down, so it must start above any real time.
                if (score < bestTime) {
                    bestTime = score;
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
                    scores[3][entry] += score;
                    break;
                case 4:
                    {
                        int[] totals = scores[3];
                        totals[entry] = totals[entry];
                        break;
                    }
                default:
                    break;
            }
            // Move the fighter's total up while it beats the entry above.
            for (; entry > 0 && scores[3][entry - 1] < scores[3][entry]; entry--) {
                // A fighter only passes one with a strictly lower total, so ties keep their order.
                int total = scores[3][entry - 1];
                String fighterId = scoreNames[3][entry - 1];
                scores[3][entry - 1] = scores[3][entry];
                scoreNames[3][entry - 1] = scoreNames[3][entry];
                scores[3][entry] = total;
                scoreNames[3][entry] = fighterId;
            }
        }
        // The tables are saved after every insert, including one that did not place.
        saveScores();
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
}
