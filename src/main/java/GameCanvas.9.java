import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
    implements Runnable
{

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
        if(overlayPanel != null)
        {
            overlayPanel.paint(graphics, 0, 0, 0, 0);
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

    private static void loadPageData()
    {
        pageGraphic = null;
        battleDamage = 0;
        // Loading a page resets the selected rank to 0.
        pageGraphic = loadSprite("fs", 16, frameIndices, pageFlags[battleRound], true, true);
        pageGraphic.setFrame(0, true);
        // One palette slot per category (battleRound 0..7), allocated on first use.
        if(frameTable == null)
            frameTable = new int[8][];
        if(frameTable[battleRound] == null && frameTable[battleRound] == null)
        {
            // The palette is read from the sprite only the first time a category is loaded. Later
            // loads keep the edited colours in frameTable. Entries start at pixel index 1, so a
            // page has frameCount - 1 colours, and the alpha byte is dropped.
            pageSizes[battleRound] = pageGraphic.textRenderer.frameCount - 1;
            frameTable[battleRound] = new int[pageSizes[battleRound]];
            for(int i = 0; i < pageSizes[battleRound]; i++)
                frameTable[battleRound][i] = pageGraphic.textRenderer.pixels[7][i + 1] & 0xffffff;

        }
        computeColsPerRow();
        currentScreen = new Overlay(pageGraphic);
        currentScreen.init((short)0);
        layoutPanels();
    }

    private static void layoutPanels()
    {
        // A square screen counts as vertical.
        if(screenHeight < screenWidth)
            isVertical = false;
        else
            isVertical = true;
        if(isVertical)
            y_start = boardSprite.offsets[3] + boardSprite.offsets[1] + (lineHeight << 1) + 106;
        else
            y_start = (lineHeight << 1) + 106;
        currentScreen.setPosition(screenWidth >> 1, y_start);
        computeColsPerRow();
    }

    private static void setPageColors(Sprite sprite, int pageIndex, int frameBuffer[])
    {
        pageSizes[pageIndex] = sprite.textRenderer.frameCount - 1;
        // Alpha is forced to opaque when colours are written back. Frame 7's cached image is
        // dropped and cleared before being selected again, so setFrame rebuilds it from the new
        // colours.
        for(int i = 0; i < pageSizes[pageIndex]; i++)
            sprite.textRenderer.pixels[7][i + 1] = frameBuffer[i] | 0xff000000;

        sprite.textRenderer.frames[7] = null;
        sprite.textRenderer.clear(7);
        sprite.setFrame(7, true);
    }

    private static void computeColsPerRow()
    {
        // Swatches sit on a 15 px pitch with 30 px of margin. Example: width 240 gives (240 - 30)
        // / 15 = 14 columns.
        colsPerRow = (screenWidth - 30) / 15;
    }

    // Input handling for the customisation screen, one step of its state machine per call.
    private static void updateState()
    {
        // gridSize is the state. 0 picks the category, 1 picks the rank, 2 moves in the swatch
        // grid, and 3 edits RGB. 4 asks to confirm a purchase and 5 reports too little gold. 6
        // reloads after a category change, 7 applies the chosen rank, and 8 applies an edited
        // palette. 9 reloads and saves options, and 10 saves and leaves.
        switch(gridSize)
        {
        case 0:
            // Either row-change press moves focus to the rank row. Only the two side presses
            // change the category.
            if(!wasPressed(131076L, 131136L) && !wasPressed(262400L, 262160L))
            {
                if(wasPressed(32784L, 32772L))
                {
                    battleRound--;
                    battleDamage = 0;
                    // Categories wrap within 0..7; state 6 then reloads the page on the next
                    // update.
                    if(battleRound < 0)
                        battleRound = 7;
                    gridSize = 6;
                    battleDamage = 0;
                    break;
                }
                if(wasPressed(65600L, 65792L))
                {
                    battleRound++;
                    battleDamage = 0;
                    if(battleRound >= 8)
                        battleRound = 0;
                    gridSize = 6;
                    battleDamage = 0;
                    break;
                }
                setIconStates(0, 2);
                break;
            }
            gridSize = 1;
            if(board[battleRound][battleDamage] == 1)
                setIconStates(5, 2);
            break;

        case 1:
            if(wasPressed(131076L, 131136L))
            {
                setIconStates(0, 2);
                gridSize = 0;
                break;
            }
            if(wasPressed(262400L, 262160L))
            {
                // Only the last rank, once owned (cell 2), opens the swatch grid for colour
                // editing.
                if(battleDamage == 7 && board[battleRound][battleDamage] == 2)
                {
                    gridSize = 2;
                    battleTurn = 0;
                    setIconStates(5, 2);
                    break;
                }
                gridSize = 0;
                setIconStates(0, 2);
                break;
            }
            if(wasPressed(32784L, 32772L))
            {
                // Board cells of 0 are skipped when cycling ranks. Each category row must hold at
                // least one nonzero cell, or this loop never ends.
                do
                {
                    if(--battleDamage < 0)
                        battleDamage = 7;
                } while(board[battleRound][battleDamage] == 0);
                gridSize = 7;
                break;
            }
            if(wasPressed(65600L, 65792L))
            {
                do
                {
                    if(++battleDamage >= 8)
                        battleDamage = 0;
                } while(board[battleRound][battleDamage] == 0);
                gridSize = 7;
                break;
            }
            if(wasPressed(4096L, 4096L))
            {
                if(board[battleRound][battleDamage] == 1)
                {
                    // A locked cell (1) opens the purchase prompt if gold covers its price;
                    // otherwise it opens the shortage message.
                    if(gold >= scoreForLevel(battleDamage))
                    {
                        gridSize = 4;
                        popupTextCode = 720;
                        break;
                    }
                    gridSize = 5;
                    popupTextCode = 131;
                    setIconStates(0, 2);
                }
                break;
            }
            if(board[battleRound][battleDamage] == 1)
                setIconStates(5, 2);
            break;

        case 2:
            if(wasPressed(131076L, 131136L))
            {
                // From the first grid row, stepping a row back returns to the rank row.
                if(battleTurn < colsPerRow)
                {
                    gridSize = 1;
                    setIconStates(0, 2);
                    break;
                }
                battleTurn -= colsPerRow;
                break;
            }
            if(wasPressed(262400L, 262160L))
            {
                if(battleTurn + colsPerRow < pageSizes[battleRound])
                    battleTurn += colsPerRow;
                break;
            }
            if(wasPressed(32784L, 32772L))
            {
                // Moving left from column 0 wraps to the end of the same row, clamped to the last
                // swatch. Example: 14 columns and 20 swatches; from index 14 this gives 13 + 14 =
                // 27, clamped to 19.
                if(--battleTurn < 0)
                {
                    battleTurn = colsPerRow - 1;
                    break;
                }
                if((battleTurn + 1) % colsPerRow == 0)
                    battleTurn = battleTurn + colsPerRow <= pageSizes[battleRound] - 1 ? battleTurn + colsPerRow : pageSizes[battleRound] - 1;
                break;
            }
            if(wasPressed(65600L, 65792L))
            {
                // Moving right off a row's end wraps to that row's start. Passing the last swatch
                // on a short final row lands on its first cell. Example: 20 / 14 * 14 = 14.
                if(++battleTurn % colsPerRow == 0)
                {
                    battleTurn = battleTurn - colsPerRow >= 0 ? battleTurn - colsPerRow : 0;
                    break;
                }
                if(battleTurn >= pageSizes[battleRound])
                    battleTurn = (pageSizes[battleRound] / colsPerRow) * colsPerRow;
                break;
            }
            if(!wasPressed(20512L, 20512L) && !wasPressed(4096L, 4096L))
                break;
            gridSize = 3;
            // The editor starts from the swatch's stored colour, with the red channel (battleXp 0)
            // selected.
            redValue = frameTable[battleRound][battleTurn] >> 16 & 0xff;
            greenValue = frameTable[battleRound][battleTurn] >> 8 & 0xff;
            blueValue = frameTable[battleRound][battleTurn] & 0xff;
            battleXp = 0;
            break;

        case 3:
            if(wasPressed(131076L, 131136L))
            {
                if(--battleXp < 0)
                    battleXp = 2;
                break;
            }
            if(wasPressed(262400L, 262160L))
            {
                if(++battleXp >= 3)
                    battleXp = 0;
                break;
            }
            // This check uses isPressed rather than wasPressed, so holding the key keeps stepping
            // the channel by 10 on each update.
            if(isPressed(65600L, 65792L))
            {
                switch(battleXp)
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
                frameTable[battleRound][battleTurn] = (redValue << 16) + (greenValue << 8) + blueValue;
                break;
            }
            if(isPressed(32784L, 32772L))
            {
                switch(battleXp)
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
                frameTable[battleRound][battleTurn] = (redValue << 16) + (greenValue << 8) + blueValue;
                break;
            }
            if(!wasPressed(20512L, 20512L) && !wasPressed(4096L, 4096L))
                break;
            gridSize = 8;
            break;

        case 4:
            if(wasPressed(4096L, 4096L))
            {
                int getPrice = scoreForLevel(battleDamage);
                byte cell = board[battleRound][battleDamage];
                // Gold is checked again here. Only a locked cell (not 0, not 2) can be bought, and
                // buying marks it owned (2).
                if(cell != 0 && cell != 2)
                {
                    boolean bought;
                    if(getPrice > gold)
                    {
                        bought = false;
                    } else
                    {
                        gold -= getPrice;
                        bought = true;
                    }
                    if(bought)
                        setCell(battleRound, battleDamage, 2);
                }
                gridSize = 1;
                setIconStates(0, 2);
            }
            if(wasPressed(532480L, 532480L))
            {
                gridSize = 1;
                // Returning instead of breaking keeps the same press from also reaching the check
                // at the end, which would switch to state 10.
                return;
            }
            break;

        case 5:
            if(wasPressed(532480L, 532480L))
            {
                setIconStates(5, 2);
                gridSize = 1;
                return;
            }
            break;

        case 6:
            loadPageData();
            gridSize = 0;
            setIconStates(0, 2);
            break;

        case 7:
            // Rank 7 shows the custom palette; every other rank just selects its sprite frame.
            if(battleDamage == 7)
                computeColsPerRow();
            if(battleDamage != 7)
                pageGraphic.setFrame(battleDamage, true);
            else
                setPageColors(pageGraphic, battleRound, frameTable[battleRound]);
            gridSize = 1;
            if(board[battleRound][battleDamage] == 1)
            {
                setIconStates(5, 2);
                break;
            }
            setIconStates(0, 2);
            break;

        case 8:
            gridSize = 2;
            setPageColors(pageGraphic, battleRound, frameTable[battleRound]);
            break;

        case 9:
            loadPageData();
            if(hasSfx)
            {
                hasSfx = false;
                saveOptionsRecord();
            }
            gridSize = 0;
            break;

        case 10:
            // Returning here is required: currentScreen is now null, and the update below would
            // dereference it.
            saveProgressRecord();
            saveRecordZero();
            pageGraphic = null;
            currentScreen = null;
            System.gc();
            runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
            return;

        default:
            break;
        }

        // The overlay only animates while the selected rank is not locked.
        if(board[battleRound][battleDamage] != 1)
            currentScreen.update();
        if(wasPressed(532480L, 532480L))
            gridSize = 10;
    }

    private static void drawShopScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(isVertical)
            paintBackground(g, boardSprite.offsets[3] + boardSprite.offsets[1]);
        else
            paintBackground(g, 0);
        if(isVertical)
        {
            boardSprite.paint(g, 3, 0, 0, 0);
            boardSprite.paint(g, 1, 0, boardSprite.offsets[3], 0);
        }
        // While reloading (9) or leaving (10), only the background is drawn.
        if(gridSize == 9)
            return;
        if(gridSize == 10)
            return;
        selectFrame(1);
        int top = (boardSprite.getOffset(3) << 1) / 3;
        drawString(g, (new StringBuffer()).append(gold).append("G").toString(), screenWidth - 2, top, 10);
        int pul_y;
        if(isVertical)
            pul_y = boardSprite.getOffset(3) + boardSprite.getOffset(1) + lineHeight;
        else
            pul_y = lineHeight;
        int score_y = pul_y + lineHeight;
        restoreFont(0);
        currentScreen.paint(g);
        // The row that has focus is drawn with frame 1: category in states 0 and 6, rank in states
        // 1 and 7.
        selectFrame(gridSize != 0 && gridSize != 6 ? 0 : 1);
        drawString(g, (new StringBuffer()).append("< ").append(getPageText(TextTables.categoryTextIds[battleRound])).append(" >").toString(), screenWidth >> 1, pul_y, 33);
        selectFrame(gridSize != 1 && gridSize != 7 ? 0 : 1);
        drawString(g, (new StringBuffer()).append("< ").append(getPageText(rankTextIds[battleDamage])).append(" >").toString(), screenWidth >> 1, score_y, 33);
        selectFrame(0);
        // The price label for a locked rank shows for 3 of every 5 ticks.
        if(board[battleRound][battleDamage] == 1 && animTick % 5 < 3)
        {
            selectFrame(1);
            if(isVertical)
                drawRunAt(g, encodeText((new StringBuffer()).append(decodeText(getPageData(677))).append(" ").append(scoreForLevel(battleDamage)).append("G").toString()), screenWidth >> 2, boardSprite.getOffset(3) + boardSprite.getOffset(1) + (backgroundSprite2.getOffset(0) - lineHeight >> 1), screenWidth >> 1, lineHeight << 1, 3);
            else
                drawRunAt(g, encodeText((new StringBuffer()).append(decodeText(getPageData(677))).append(" ").append(scoreForLevel(battleDamage)).append("G").toString()), screenWidth >> 2, backgroundSprite2.getOffset(0) - lineHeight >> 1, screenWidth >> 1, lineHeight << 1, 3);
            selectFrame(0);
        }
        if(battleDamage == 7 && gridSize != 4 && gridSize != 5)
        {
            drawColorGrid(g);
            if(gridSize == 3)
            {
                int left = (screenWidth - colsPerRow * 15 + 2) / 2;
                int sliderShift = 0;
                int sliderLeft = left + measureText(">") + 3;
                // Channel values map onto a track a quarter of the screen wide. Example: width 240
                // gives a 60 px track, and a value of 128 puts the marker at 30 px.
                int redX = sliderLeft + redValue * (screenWidth >> 2) / 255;
                int greenX = sliderLeft + greenValue * (screenWidth >> 2) / 255;
                int blueX = sliderLeft + blueValue * (screenWidth >> 2) / 255;
                if(!isVertical)
                    sliderShift = boardSprite.getOffset(3) + boardSprite.getOffset(1) >> 1;
                g.setColor(0xff0000);
                g.fillRect(sliderLeft, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(redX - 1, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - 1 - sliderShift, 2, 18);
                g.setColor(0x00ff00);
                g.fillRect(sliderLeft, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(greenX - 1, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - 1 - sliderShift, 2, 18);
                g.setColor(0x0000ff);
                g.fillRect(sliderLeft, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - sliderShift, screenWidth >> 2, 16);
                g.setColor(0xffffff);
                g.fillRect(blueX - 1, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - 1 - sliderShift, 2, 18);
                selectFrame(1);
                // The bars are 16 px tall and 32 px apart, so battleXp << 5 moves the arrows to
                // the selected channel's bar.
                drawString(g, "<", sliderLeft - 3, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift + 8 + (battleXp << 5), 10);
                drawString(g, ">", sliderLeft + 3 + (screenWidth >> 2), (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - sliderShift + 8 + (battleXp << 5), 6);
                g.setColor(0);
                // The preview square mirrors the slider's left margin on the right-hand side.
                g.drawRect(screenWidth - sliderLeft - 32, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - sliderShift, 32, 32);
                g.setColor(frameTable[battleRound][battleTurn]);
                g.fillRect(screenWidth - sliderLeft - 32, (boardSprite.getOffset(3) + boardSprite.getOffset(1) + (lineHeight << 1) + (screenHeight - titleSprite.getOffset(0) - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - sliderShift, 32, 32);
            }
        }
        if(gridSize == 4 || gridSize == 5)
        {
            selectFrame(0);
            popupPadding = 2;
            // The box is one line taller than the wrapped text and 90% of the screen wide.
            // Example: width 240 gives 216 px, starting at x = 12.
            int boxHeight = (countItems(popupTextCode, screenWidth * 9 / 10) + 1) * (lineHeight + getLineSpacing());
            drawClipBackground(g, screenWidth - screenWidth * 9 / 10 >> 1, screenHeight - titleSprite.getOffset(0) - lineHeight - boxHeight, screenWidth * 9 / 10, boxHeight);
            g.setColor(16628992);
            drawGradientBox(g, screenWidth - screenWidth * 9 / 10 >> 1, screenHeight - titleSprite.getOffset(0) - lineHeight - boxHeight, screenWidth * 9 / 10, boxHeight, 3, 16628992, 16628992);
            drawLineAt(g, popupTextCode, (screenWidth - screenWidth * 9 / 10 >> 1) + 3, screenHeight - titleSprite.getOffset(0) - lineHeight - boxHeight + getLineSpacing(), screenWidth * 9 / 10 - 6, boxHeight, 0, 3);
        }
    }

    // Draws the palette swatches of the current page, padding the last row with empty cells.
    private static void drawColorGrid(Graphics graphics)
    {
        // top is a horizontal margin that centres colsPerRow cells. Example: width 240 and 14
        // columns give (240 - 210 + 2) / 2 = 16.
        int top = (screenWidth - colsPerRow * 15 + 2) / 2;
        // The grid's height is the rounded-up row count times 15, so the grid ends just above the
        // title sprite. Example: 20 swatches in 14 columns gives 2 rows.
        int bottom = screenHeight - titleSprite.offsets[0] - (pageSizes[battleRound] / colsPerRow + (pageSizes[battleRound] % colsPerRow == 0 ? 0 : 1)) * 15 - 2;
        int x = top;
        int y = bottom;
        for(int t = 0; t < pageSizes[battleRound]; t++)
        {
            graphics.setColor(frameTable[battleRound][t]);
            graphics.fillRect(x, y, 13, 13);
            graphics.setColor(0xffffff);
            graphics.drawRect(x, y, 13, 13);
            // The selected swatch blinks in editing states. On 2 of every 5 ticks it is filled
            // black, with 14 px covering the border; otherwise it gets a double outline.
            if(gridSize != 4 && gridSize != 5 && gridSize >= 2 && t == battleTurn)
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
            if(x >= screenWidth - top)
            {
                x = top;
                y += 15;
            }
        }

        // Pads the short last row with blank cells. Example: 20 swatches in 14 columns adds 8.
        if(pageSizes[battleRound] % colsPerRow != 0)
        {
            for(int t = pageSizes[battleRound]; t < pageSizes[battleRound] + colsPerRow - pageSizes[battleRound] % colsPerRow; t++)
            {
                graphics.setColor(0);
                graphics.fillRect(x, y, 13, 13);
                graphics.setColor(0xffffff);
                graphics.drawRect(x, y, 13, 13);
                x += 15;
            }

        }
    }

    private static int CHOICE_OFFSETS[] = {
        0, 3, 5
    };
    private static int MENU_ORDER[] = {
        0, 1, 2, 3, 4, 9, 11, 15, 16, 24
    };
    private static int frameIndices[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 12, 13, 14, 15, 16
    };
    private static int valueTable[];
    private static byte pendingByte;
    private static int bufferWidth;
    private static int bufferHeight;
    private static short glyphLinks[];
    private static int cheatFlags;
    private static int collisionMap[][];
    private static SpriteData spriteSheets[];
    private static long elapsedMillis;
    private static int popupPadding;
    private static boolean windowShown = false;
    private static int archiveOffsets[];
    private static Player musicPlayer;
    private static String labels[];
    private static int flags;
    private static int baseLine2;
    private static int lineSpacing;
    public static int screenWidth;
    private static int screenHeight;
    private static int animTick;
    private static boolean hasSfx;
    private static int enemyMoves[][];
    private static int columnWidths[];
    private static int currentMenu;
    private static int lineHeight;
    private static Sprite backgroundSprite2;
    private static Sprite titleSprite;
    private static Sprite boardSprite;
    private static Sprite overlayPanel;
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
    private static int pageSizes[];
    private static int frameTable[][];
    private static int colsPerRow;
    private static int popupTextCode;
    private static boolean isVertical;
    private static int y_start;
    private static int pageFlags[];
    private static short rankTextIds[];
    private static String labels2[][];
    private static int gold;
    private static byte board[][];
}
