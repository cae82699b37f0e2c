import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] CHOICE_OFFSETS = { 0, 3, 5 };
    private static int[] MENU_ORDER = { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24 };
    private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    private static int[] archiveOffsets;
    private static int currentArchive;
    private static int lastTick;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static InputStream dataStream;
    private static int streamOffset;
    private static byte lastByte;
    private static int textLineHeight;
    private static int cursorIndex2;
    private static BitmapFont textRenderer;
    private static BitmapFont[] fonts;
    private static short[][] tileMap;
    private static int lineSpacing;
    private static short[][] stringTable;
    private static int[] entryIds;
    private static int[] entryFlags;
    private static boolean paused2;
    private static Player musicPlayer;
    private static boolean audioRunning;
    private static boolean dirty2;
    private static boolean canvasReady;
    private static boolean finished;
    public static int screenWidth;
    private static int screenHeight;
    private static boolean hasBgm;
    private static boolean hasSfx;
    private static SpriteSheet cursorSprite;
    private static int blinkTimer;
    private static int[][] commandTable;
    private static int[][] enemyMoves;
    private static int pendingAction;
    private static int[] columnWidths;
    private static int currentMenu;
    private static int cursorIndex;
    private static int visibleItemCount;
    private static int firstSelectable;
    private static int pageSize;
    private static int firstVisible;
    private static int menuHeight;
    private static int helpTextId;
    private static int moveTicks;
    private static int cancelTextId;
    private static int hudVisible;
    private static int frameDelay;
    private static int hintTimer;
    private static int selectedTextWidth;
    private static int entryCount;
    private static int cameraLocked;
    private static int lineIndex;
    private static int[][] cachedTiles;
    private static int lineHeight;
    private static int lineHeight2;
    private static SpriteSheet backgroundSprite2;
    private static SpriteSheet backdrop;
    private static SpriteSheet titleSprite;
    private static SpriteSheet boardSprite;
    private static SpriteSheet arrowImages;
    private static SpriteSheet frameImage;
    private static int contentTop;
    private static int contentBottom;
    private static boolean scrolledToEnd;
    private static int menuY;
    private static int menuBaseY;
    private static int headerHeight;
    private static int contentGap;
    private static int enemyFrame;
    private static int bottomMargin;
    private static boolean compactLayout;
    private static boolean dirty;
    private static int footerY;
    private static int footerGap;
    private static short[][] labelTable;
    private static int boxHeight2;
    private static int marginX;
    private static String[][] labels2;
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
    public static int difficulty2;
    public static int scoreMultiplier;
    public static int comboCount4;
    public static int deathCount;

    /**
     * Input is ignored until the entries have finished sliding in. Up and down wrap across items
     * 1..length-3; at least one item must be visible or the skip loops never end.
     */
    private static void moveCursor()
    {
        if(scrolledToEnd)
        {
            if(wasPressed(131076, 131136) || isReleased(131076, 131136))
            {
                // skip entries flagged as hidden (0x1000)
                do
                    if(--cursorIndex <= 0)
                        cursorIndex = columnWidths.length - 3;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                updateTextWidth();
                return;
            }
            if(wasPressed(262400, 262160) || isReleased(262400, 262160))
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
            if(wasPressed(32784, 32772))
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
            if(wasPressed(65600, 65792))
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
                if(wasPressed(4096, 4096))
                {
                    runCommand(enemyMoves[currentMenu][columnWidths.length - 2]);
                    return;
                }
                if(wasPressed(532480, 532480))
                {
                    runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
                    return;
                }
                if(wasPressed(20512, 20512))
                    runCommand(enemyMoves[currentMenu][cursorIndex]);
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
            textRenderer.setStyle(1);
            int l = (boardSprite.frameHeights[3] << 1) / 3;
            if(currentMenu == 0)
                drawWrapped(graphics, labelTable[cursorIndex - 1], screenWidth - 2, l, 10);
            else
                drawGlyph(graphics, k, screenWidth - 2, l, 10);
        }
        textRenderer.setStyle(0);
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
            textRenderer.setStyle(0);
            if(scrolledToEnd && l1 == cursorIndex)
            {
                int drawY = k1;
                graphics.setColor(0);
                graphics.fillRect(0, drawY, screenWidth, lineHeight);
                short yy = boardSprite.frameWidths[6];
                boardSprite.drawFrame(graphics, 6, yy, drawY + (lineHeight >> 1), 0);
                textRenderer.setStyle(1);
            }
            switch(columnWidths[l1])
            {
            // Deliberate fall-through: 22 is drawn like any plain label, only in style 2.
            case 22: // '\026'
                textRenderer.setStyle(2);
            default:
                drawGlyph(graphics, columnWidths[l1], i2, k1, frameDelay);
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
                    drawGlyph(graphics, columnWidths[l1], i2, k1, frameDelay);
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
            for(int j3 = 1; j3 < columnWidths.length - 3; j3++)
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
        textRenderer.setStyle(0);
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
            selectedTextWidth = measureRun(getPageData(menuHeight)) + measureRun(encodeText(": "));
        else
        if(columnWidths[cursorIndex] == 60)
            selectedTextWidth = measureRun(getPageData(paused2 ? 679 : 680)) + measureRun(encodeText(": "));
        else
            selectedTextWidth = 0;
        if(currentMenu == 0)
        {
            selectedTextWidth = measureRun(stringTable[entryIds[cursorIndex - 1]]);
            return;
        } else
        {
            selectedTextWidth += measureRun(getPageData(columnWidths[cursorIndex]));
            return;
        }
    }

    /**
     * Opens the scrolling text for difficulty2; values outside 1..4 leave text id 0.
     */
    private static void openDetailPage(int id)
    {
        int count = id;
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
        // Number of whole lines that fit in boxHeight2 at once.
        cameraLocked = boxHeight2 / (lineHeight2 + lineSpacing);
        layoutBox(count);
        haltPlayback();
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
            if(isPressed(131076, 131136) || wasPressed(131076, 131136))
            {
                if(lineIndex > 0)
                    lineIndex--;
                return;
            }
            if(isPressed(262400, 262160) || wasPressed(262400, 262160))
            {
                if(lineIndex < entryCount - cameraLocked)
                    lineIndex++;
                return;
            }
            if(wasPressed(532480, 532480))
            {
                runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
                return;
            }
            break;

        case 31: // '\037'
        case 32: // ' '
            if(wasPressed(4096, 4096))
            {
                runCommand(enemyMoves[currentMenu][cursorIndex]);
                return;
            }
            if(wasPressed(532480, 532480))
            {
                runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
                return;
            }
            break;

        case 9: // '\t'
        case 36: // '$'
        case 37: // '%'
        case 39: // '\''
            if(wasPressed(131076, 131136) || isReleased(131076, 131136))
            {
                do
                    if(--cursorIndex <= 0)
                        cursorIndex = columnWidths.length - 3;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                return;
            }
            if(wasPressed(262400, 262160) || isReleased(262400, 262160))
            {
                do
                    if(++cursorIndex > columnWidths.length - 3)
                        cursorIndex = 1;
                while((columnWidths[cursorIndex] & 0x1000) != 0);
                return;
            }
            // Left calls cycleOption(false) and cycleOptionA/B/C(1), which step down; right steps
            // up.
            if(wasPressed(32784, 32772))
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
            if(wasPressed(65600, 65792))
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
            if(wasPressed(20512, 20512) || wasPressed(4096, 4096))
            {
                runCommand(enemyMoves[currentMenu][cursorIndex]);
                if(enemyMoves[currentMenu][cursorIndex] == 120)
                    return;
                break;
            }
            if(wasPressed(532480, 532480))
            {
                runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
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
        textRenderer.setStyle(0);
        graphics.setColor(0x333333);
        graphics.fillRect(boxX, boxY, boxWidth3, boxHeight3);
        frameImage.drawFrame(graphics, 0, boxX, boxY, 0);
        // (frameTop - lineHeight) / 2 centres the title in the frame's top band.
        drawGlyph(graphics, columnWidths[0], boxX + iconWidth, boxY + (frameTop - lineHeight >> 1), 20);
        switch(currentMenu)
        {
        case 33: // '!'
            restoreFont(1);
            textRenderer.setStyle(0);
            int xx = boxY + frameTop + arrowSize + 2;
            for(int textId1 = lineIndex; textId1 < lineIndex + cameraLocked && textId1 < entryCount; textId1++)
            {
                // Rows with a negative line number or text id -100 stay blank but still take up a
                // line.
                if(cachedTiles[textId1][1] >= 0 && cachedTiles[textId1][0] != -100)
                    drawLineAt(graphics, cachedTiles[textId1][0], boxX + iconWidth, xx, detailWidth, lineHeight2 + lineSpacing, cachedTiles[textId1][1], frameDelay);
                xx += textLineHeight + lineSpacing;
            }

            if(lineIndex > 0)
                arrowImages.drawFrame(graphics, 0, boxX + (boxWidth3 >> 1), boxY + frameTop + 3 + 4, 0);
            if(lineIndex < entryCount - cameraLocked)
                arrowImages.drawFrame(graphics, 1, boxX + (boxWidth3 >> 1), boxY + boxHeight3 - 3 - 4, 0);
            setIconStates(0, 2);
            break;

        case 31: // '\037'
            drawLineAt(graphics, columnWidths[1], boxX + iconWidth, boxY + frameTop, boxWidth3 - (iconWidth << 1), boxHeight3 - frameTop, 0, 3);
            setIconStates(5, 4);
            break;

        case 32: // ' '
            drawLineAt(graphics, columnWidths[1], boxX + iconWidth, boxY + frameTop, boxWidth3 - (iconWidth << 1), boxHeight3 - frameTop, 0, 3);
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
                    textRenderer.setStyle(1);
                } else
                {
                    textRenderer.setStyle(0);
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
                    drawGlyph(graphics, columnWidths[l], innerX, yyyy, frameDelay);
                    break;
                }
                yyyy += lineHeight;
                i++;
            }

            textRenderer.setStyle(0);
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
}
