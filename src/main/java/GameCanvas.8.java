import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] CHOICE_OFFSETS = {
			0, 3, 5
	};
	private static int[] MENU_ORDER = {
			0, 1, 2, 3, 4, 9, 11, 15, 16, 24
	};
	private static int[] valueTable;
	private static InputStream dataStream;
	private static int cursor;
	private static byte pendingByte;
	private static int streamCount;
	private static Layer textRenderer;
	private static short[][] savedLinks;
	private static Layer[] spriteSheets;
	private static long elapsedMillis;
	private static short charDelay;
	private static int cacheCount = 0;
	private static byte lruCursor;
	private static int[] comboCounts;
	private static int[] cursorY3;
	private static boolean readyToPlay;
	private static int boardHeight;
	private static int keyHeld;
	private static int rowsLeft;
	private static int hitPoints;
	private static int boxHeight;
	private static int boxWidth;
	private static int tickCount;
	public static Random random;
	public static int screenWidth;
	private static int screenHeight;
	private static int animTick;
	private static int[][] menuCommands;
	private static int[] menuItems;
	private static int currentMenu;
	private static int helpTextId;
	private static int moveTicks;
	private static int cancelTextId;
	private static int hudVisible;
	private static int[] optionTar;
	private static int lineHeight;
	private static int difficulty;
	private static int columnIndex;
	private static int coins;
	private static Sprite titleSprite;
	private static Sprite boardSprite;
	private static Sprite heroSprite;
	private static Sprite mapSprite;
	private static int comboBonus;
	private static int headerHeight;
	private static int contentGap;
	private static boolean dirty;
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
	private static int gridEndStep;
	private static int gridTempY;
	private static int rightPanelX;
	private static int rightPanelY;
	private static int shiftX;
	private static int shiftXStep;
	private static int bannerY;
	private static int shiftYRemainder;
	private static int shiftYStep;
	private static int shiftYExtra;
	private static int centerX;
	private static int centerY;
	private static int leftBound;
	private static int leftPanelY;
	private static int rightPanelEndX;
	private static int rightPanelEndY;
	private static int cellX[];
	private static int cellY[];
	private static int cellOffsetX[];
	private static int cellStepX[];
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
	private static int flagB;
	private static int flagB_C;
	private static int flagC;
	private static int currentFrame;
	private static int flagD;
	private static int gridTop;
	private static int gridLeft;
	private static int gapHeight;
	private static int bottomEdge;
	private static boolean isNarrow;
	private static int optionTar4[];
	private static int menuOptionCount;
	private static boolean inShop;
	private static boolean inBattle;
	private static String previewFrames[][];
	public static int healthBonus;
	public static int difficulty2;
	private static int currentOption;
	public static int combo;
	private static byte enemyProfiles[];
	static final byte codeTable[];

	private static void updateHelpText()
	{
		// Text id offset. Example: healthBonus 2 gives id 82.
		helpTextId = 80 + healthBonus;
	}

	private static void updateMoveTicks()
	{
		moveTicks = optionTar[difficulty];
	}

	private static void updateCancelText()
	{
		cancelTextId = 99 + columnIndex;
	}

	private static void updateHud()
	{
		GameData.coins = coins;
		// Example: 5 coins gives 722.
		hudVisible = 717 + coins;
	}

	private static void setCoins(int newCoins)
	{
		coins = newCoins;
		GameData.coins = newCoins;
		updateHud();
	}

	private static void layoutBoard()
	{
		// Switch to the narrow layout when the stacked panels, labels and grid do not fit
        if (headerHeight + contentGap + playerFrameX +
		    heroSprite.frameHeights[0] + 3 * (lineHeight >> 1) +
		    gapHeight +
		    10 +
		    4 * cellHeight >= screenHeight)
        {
            isNarrow = true;
        }
        else
        {
            isNarrow = false;
        }
		if (!isNarrow)
        {
            gapHeight = 2;
        }
		else
        {
            gapHeight = 4;
        }
		sideMargin = 16;
		panelHeight = heroSprite.frameHeights[0];
		panelWidth = heroSprite.frameWidths[0];
		comboBonus = headerHeight + contentGap + playerFrameX;
		topEdge = bottomEdge;
		rightPanelY = bottomEdge;
		leftEdge = sideMargin;
		rightPanelX = screenWidth - sideMargin - panelWidth;
		centerX = screenWidth >> 1;
		bottomEdge = comboBonus + gapHeight;
		// Centres the three columns and their two gaps; subtraction binds before the shift.
		// Example: width 176, cellWidth 40, cellGapX 4 gives (176 - 120 - 8) >> 1 = 24.
		gridLeft = screenWidth - (3 * cellWidth) - (cellGapX << 1) >> 1;

		if (!isNarrow)
		{
			centerY = bottomEdge + panelHeight - (mapHeight >> 1);
			gridTop = comboBonus + panelHeight + 3 * (lineHeight >> 1) + gapHeight;
			if (pauseTimer != 6)
            {
                leftPanelY = gridTop - (lineHeight >> 1);
                rightPanelEndY = gridTop - (lineHeight >> 1);
            }
			else
            {
                leftPanelY = topEdge + gridOffsetX + (panelHeight >> 1) + (lineHeight >> 1);
                rightPanelEndY = rightPanelY + bottomOffset + (panelHeight >> 1) + (lineHeight >> 1);
                leftBound = screenWidth - (leftEdge + enemyTickX + (panelWidth >> 1));
                rightPanelEndX = screenWidth - (rightPanelX + gridEndX + (panelWidth >> 1));
            }
			// Cells run row-major from 0 to 8: row = cell / 3, column = cell % 3, so cell 5 sits
			// in row 1, column 2.
			for (int cell = 0; cell < 9; cell++)
            {
                cellY[cell] = gridTop + (cell / 3 * (cellHeight + cellGapY));
                cellX[cell] = gridLeft + (cell % 3 * (cellWidth + cellGapX));
            }
		}
		else
		{
            centerY = comboBonus + (mapHeight >> 1);
              // Centres the grid vertically in the space left between the map and the bottom
              // sprite, then adds back the top offset.
              gridTop =
			           (screenHeight - comboBonus - mapHeight - titleSprite.frameHeights[0] - (3 * cellHeight) -
			               (cellGapY << 1) >> 1) + comboBonus + mapHeight;
            if (pauseTimer != 6)
			{
                leftPanelY = comboBonus;
                rightPanelEndY = comboBonus;
            }
			else
			{
				leftPanelY = (topEdge + gridOffsetX + (panelHeight >> 1) + (lineHeight >> 1)) - (panelHeight >> 2);
				rightPanelEndY =
				    (rightPanelY + bottomOffset + (panelHeight >> 1) + (lineHeight >> 1)) + (panelHeight >> 2);
				leftBound = screenWidth - (leftEdge + enemyTickX + (panelWidth >> 1));
				rightPanelEndX = screenWidth - (rightPanelX + gridEndX + (panelWidth >> 1));
			}
			for (int cell = 0; cell < 9; cell++)
			{
				cellX[cell] = gridLeft + (cell % 3) * (cellWidth + cellGapX);
				cellY[cell] = gridTop + (cell / 3) * (cellHeight + cellGapY);
			}
		}
	}


	private static void paintBoard(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawHud(
		    graphics,
		    boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);

		boardSprite.draw(graphics, 3, 0, 0, 0);
		boardSprite.draw(
		    graphics,
		    1,
		    0,
		    boardSprite.frameHeights[3],
		    0);

		textRenderer.setStyle(1);
		drawText(
		    graphics,
		    decodeText(getPageData(662)),
		    screenWidth - 2,
		    boardSprite.frameHeights[3] / 3 << 1,
		    10);

		textRenderer.setStyle(0);
		if (!isNarrow)
		{
			boardSprite.draw(
			    graphics,
			    2,
			    shiftX,
			    bannerY,
			    0);
			drawTextId(
			    graphics,
			    menuItems[0],
			    shiftX + (boardSprite.frameWidths[2] * 9 / 10 >> 1),
			    bannerY + (playerFrameX >> 1),
			    3);
		}
		else
		{
			boardSprite.draw(graphics, 2, shiftX, 0, 0);
			drawTextId(
			    graphics,
			    menuItems[0],
			    shiftX + (boardSprite.frameWidths[2] * 9 / 10 >> 1),
			    playerFrameX >> 1,
			    3);
		}
        fillPanel(
            graphics,
			leftEdge + enemyTickX,
			topEdge + gridOffsetX,
			panelWidth,
			panelHeight,
			0xB4B4B4,
			0x504C48);
        fillPanel(
		    graphics,
			rightPanelX + gridEndX,
            rightPanelY + bottomOffset,
			panelWidth,
			panelHeight,
			0xB4B4B4,
			0x504C48);
		drawFlashingOverlay(
		    graphics,
			leftEdge + enemyTickX - 1, topEdge + gridOffsetX - 1,
			panelWidth + 2,
			heroSprite.frameHeights[0] + 2,
            3);
        // Same panel outline as the left one, placed at the right panel's offsets.
        drawFlashingOverlay(
            graphics,
			rightPanelX + gridEndX - 1,
            rightPanelY + bottomOffset - 1,
			panelHeight + 2,
			heroSprite.frameHeights[0] + 2,
            3);

        heroSprite.draw(
		    graphics,
            flagB_C,
            rightPanelX + gridEndX,
            rightPanelY + bottomOffset,
		    0);
        if (pauseTimer != 0)
		{
            heroSprite.draw(
		        graphics,
                currentFrame,
                leftEdge + enemyTickX,
                topEdge + gridOffsetX,
			    0);
        }
        drawGradientBox(
            graphics,
			leftEdge + enemyTickX - 1, topEdge + gridOffsetX - 1,
			panelWidth + 2,
			heroSprite.frameHeights[0] + 2,
			1,
            0xF8C604,
            0xFFFFFF);
        drawGradientBox(
		    graphics,
			rightPanelX + gridEndX - 1, rightPanelY + bottomOffset - 1,
			panelHeight + 2,
			heroSprite.frameHeights[0] + 2,
			1,
            0xF8C604,
            0xFFFFFF);

		// The lock shade and lock caption apply only while picking a cell (state 1), and never to
		// cell 7, which is handled by its own branch.
		if (!isUnlocked(currentFrame) && flagC != 7 && pauseTimer == 1)
		{
			drawClipBackground(
		        graphics,
				leftEdge + enemyTickX, topEdge + gridOffsetX,
				panelWidth,
				panelHeight);
		}

         mapSprite.draw(
		    graphics,
             8,
             centerX,
             centerY + shiftYRemainder,
		    0);

		textRenderer.setStyle(1);

		int flagC_M;
		int flagB_M;
		// Label index: move 7 is labelled with itemTextIds entry 8. While the opponent cell is
		// being chosen (state 4), or while the player is selecting (state 1), the cursor cell is
		// labelled instead.
		if (pauseTimer == 4)
			flagC_M = flagB;
		else
			if (flagB_C == 7)
				flagC_M = flagB_C + 1;
			else
				flagC_M = flagB_C;

		if (pauseTimer == 1)
			flagB_M = flagC;
		else
			if (currentFrame == 7)
				flagB_M = currentFrame + 1;
			else
				flagB_M = currentFrame;

		// Layout runs here, after the panels are drawn and before the label checks, so the label
		// positions use this frame's offsets.
		layoutBoard();

		int wi;
		if (pauseTimer != 0)
		{
			wi = itemTextIds[flagB_M];
			wi = measureRun(getPageData(wi));
			// If the label would spill past either screen edge, it is pinned to an edge instead of
			// centred. The flag is cleared after drawing so the check runs again on every paint.
			if (leftBound - wi / 2 < 0
			    || leftBound + wi / 2 > screenWidth && pauseTimer != 5)
				inShop = true;
			else
				inShop = false;
		}
		else
			inShop = false;

		wi = itemTextIds[flagC_M];
		wi = measureRun(getPageData(wi));
		if (rightPanelEndX + wi / 2 <= screenWidth
		    && (rightPanelEndX - wi / 2 >= 0 || pauseTimer <= 3 || pauseTimer == 5))
		{
			inBattle = false;
		}
		else
		{
			inBattle = true;
		}

		if (!isUnlocked(currentFrame) && pauseTimer == 1 && flagC != 7)
		{
			drawTextId(
		        graphics,
			         661, leftBound,
		        leftPanelY,
		        33);
		}
		else if (inShop)
		{
			if (pauseTimer != 6 && pauseTimer != 7)
				drawTextId(
			        graphics,
				         itemTextIds[flagB_M], leftBound >= 0 ? 0 : -screenWidth,
			        leftPanelY,
			        36);
			else
				drawTextId(
			        graphics,
				         itemTextIds[flagB_M], screenWidth,
			        leftPanelY,
			        40);
			inShop = false;
		}
		else
			drawTextId(
		        graphics,
			         itemTextIds[flagB_M], leftBound,
		        leftPanelY,
		        33);
		if (pauseTimer != 7)
		{
			if (inBattle)
			{
				if (pauseTimer == 6)
					drawTextId(
			        graphics,
					         itemTextIds[flagC_M], 0,
			        rightPanelEndY,
					         36);
				else
					drawTextId(
			        graphics,
					         itemTextIds[flagC_M], screenWidth,
			        rightPanelEndY,
					         40);
				inBattle = false;
			}
			else
				drawTextId(
			        graphics,
			         itemTextIds[flagC_M], rightPanelEndX,
			        rightPanelEndY,
			        33);
		}
		
		textRenderer.setStyle(0);
		for (int cell = 0; cell < 9; cell++)
		{
			fillPanel(
		        graphics,
				cellX[cell] + cellOffsetX[cell],
				cellY[cell],
				cellWidth,
				cellHeight,
				0xB4B4B4,
				0x504C48);

			// Cells 0 to 6 show their own map frame. Cell 7 uses board frame 7, and cell 8 shows
			// map frame 7, sharing move 7's lock state.
			if (cell < 7)
			{
				mapSprite.draw(
		        graphics,
		        cell,
				cellX[cell] + cellOffsetX[cell],
				cellY[cell],
				0);
				if (!isUnlocked(cell) && pauseTimer == 1)
				{
					drawClipBackground(
			        graphics,
					cellX[cell] + cellOffsetX[cell], cellY[cell],
					cellWidth + 1,
					cellHeight);
				}
				// Cross out moves that are not available in this mode
				if (currentMenu == 18 && !isNewKey(cell))
				{
					int crossX = cellX[cell] + cellOffsetX[cell];
					int crossY = cellY[cell];
					int crossWidth = cellWidth - 1;
					int crossHeight = cellHeight - 2;
					graphics.setColor(0xFF0000);
					// Three parallel one-pixel diagonals form a three-pixel-thick cross.
					graphics.drawLine(crossX, crossY + crossHeight, crossX + crossWidth, crossY);
					graphics.drawLine(crossX, crossY + crossHeight - 1, crossX + crossWidth - 1, crossY);
					graphics.drawLine(crossX + 1, crossY + crossHeight, crossX + crossWidth, crossY + 1);
				}
			}
			else
			{
				if (cell == 7)
					boardSprite.draw(
			        graphics,
			        7,
					cellX[cell] + cellOffsetX[cell],
					cellY[cell],
					0);
				else
					if (cell == 8)
					{
						mapSprite.draw(
			        graphics,
			        cell - 1,
						cellX[cell] + cellOffsetX[cell],
						cellY[cell],
						0);
				if (!isUnlocked(7) && pauseTimer == 1)
				{
						drawClipBackground(
				        graphics,
						cellX[cell] + cellOffsetX[cell],
						cellY[cell],
						cellWidth + 1,
						cellHeight);
				}
				
			}
			}
			drawGradientBox(
		        graphics,
				cellX[cell] + cellOffsetX[cell] - 1,
				cellY[cell] - 1,
				cellWidth + 2,
				cellHeight + 2,
				1, 0xF8C604, 0xFFFFFF);
			drawFlashingOverlay(
		        graphics,
				cellX[cell] + cellOffsetX[cell] - 1,
				cellY[cell] - 1,
				cellWidth + 2,
				cellHeight + 2,
				2);
		}
		if (pauseTimer == 1)
		{
			boardSprite.draw(
		    graphics,
			    0,
		    cellX[flagC],
		    cellY[flagC],
				0);
		}
		else if (pauseTimer == 3)
		{
			if (animTick % 2 == 0)
				boardSprite.draw(
			        graphics,
			        0,
					cellX[flagC],
					cellY[flagC],
				0);
		}
		else if (pauseTimer == 4)
		{
			boardSprite.draw(
		    graphics,
			    0,
		    cellX[flagB],
		    cellY[flagB],
				0);
		}
		
		if (pauseTimer == 2)
		{
             int widthMax = measureRun(getPageData(676));
			  int w_o;
			   // The highlight width is the wider of the two captions plus one pixel. Example:
			   // widths 50 and 60 give w_o = 61, and the black frame is 65 wide, leaving a 2-pixel
			   // border on each side.
			   if (widthMax > measureRun(getPageData(670)))
				w_o = measureRun(getPageData(676)) + 1;
             else
			w_o = measureRun(getPageData(670)) + 1;
            graphics.setColor(0x000000);
			// The box height uses lineHeight + 1 per option for centring, and the rows below use
			// the same origin, so the highlight and text stay aligned with the box.
			graphics.fillRect(screenWidth - (w_o + 4) >> 1,
		    screenHeight - menuOptionCount * (lineHeight + 1) >> 1,
				w_o + 4,
		    menuOptionCount * lineHeight + 3);
			graphics.setColor(0x444444);
			graphics.fillRect(screenWidth - w_o >> 1,
				(screenHeight - menuOptionCount * (lineHeight + 1) >> 1) +
				flagD * lineHeight + 1,
				w_o,
				lineHeight);

            for (int option = 0; option < menuOptionCount; option++)
			{
				textRenderer.setStyle(0);
                if (option == flagD)
				{
					textRenderer.setStyle(1);
				}

				drawText(
			        graphics,
					         decodeText(getPageData(669 + optionTar4[option])),
					         screenWidth - w_o >> 1,
					         (screenHeight - menuOptionCount * (lineHeight + 1) >> 1) +
                        option * lineHeight + 1,
					         20);   
			}
			setIconStates(5, 2);
		}

		if (pauseTimer == 1)
		{
			if (!isUnlocked(currentFrame) && flagC != 7)
				setIconStates(0, 2);
			else
				setIconStates(5, 2);
		}
		if (pauseTimer >= 3)
		{
			if (pauseTimer == 4 && difficulty2 == 3)
				setIconStates(5, 2);
			else setIconStates(0, 0);
		}

		switch (pauseTimer)
		{
		case 3:
		default:
			break;

		case 4:
			if (flagB == 7 || difficulty2 != 3)
			{
				dirty = true;
				break;
			}
			dirty = false;
			break;

		// When flagC is not 7, this falls through to case 2 and clears dirty.
		case 1:
			if (flagC == 7)
			{
				dirty = true;
				break;
			}
		case 2:
			dirty = false;
			break;
		}
	}


	/**
	 * Board state machine, driven by pauseTimer. 0 slides the board in, 1 picks the player's cell,
	 * 2 runs the option menu, 3 and 4 animate and pick the opponent's cell, 5 slides the panels
	 * out, 6 holds, 7 leaves at once. States 0 and 3 to 7 return early and skip the soft-key
	 * handling and resetKeyState at the end.
	 */
	private static void updateBoard()
	{
		layoutBoard();
		switch (pauseTimer)
		{
		case 0:
			if (animStep < animSteps)
			{
				shiftX -= shiftXStep;
				enemyTickX -= gridStepX;
				for (int cell = 0; cell < 9; cell++)
					if (cellOffsetX[cell] - cellStepX[cell] < 0)
						cellOffsetX[cell] -= cellStepX[cell];
					else
						cellOffsetX[cell] = 0;

				animStep++;
				return;
			}
			animStep = 0;
			shiftX = 0;
			enemyTickX = 0;
			pauseTimer = 1; // mark state = selecting cell
			leftBound = (panelWidth >> 1) + sideMargin;
            dirty = true;
			return;

		case 1:
			leftBound = (panelWidth >> 1) + sideMargin;

			// up
			if (isKeyPressed(131076L, 131136L) || isKeyRepeated(131076L, 131136L))
			{
				if (flagC > 2)
                    flagC -= 3;
			}
			// down
			else if (isKeyPressed(262400L, 262160L) || isKeyRepeated(262400L, 262160L))
			{
				if (flagC < 6)
				flagC += 3;
			}
			// left
            else if (isKeyPressed(32784L, 32772L) || isKeyRepeated(32784L, 32772L))
			{
                if (flagC % 3 != 0)
                    flagC--;
			
			}
			// right
            else if (isKeyPressed(65600L, 65792L) || isKeyRepeated(65600L, 65792L))
			{
                if (flagC % 3 != 2)
                    flagC++;
			}
			// select
             else if (isKeyPressed(20512L, 20512L) || isKeyPressed(4096L, 4096L))
			{
                // Cells 0 to 6 are moves themselves, cell 8 stands for move 7, and cell 7 picks a
                // random unlocked move. Locked cells ignore the select key.
                if (flagC < 7)
				{
                    if (isUnlocked(flagC))
					{
						pauseTimer = 2;
						flagD = 0;
                        menuOptionCount = findMarked(currentFrame = flagC, optionTar4);
						return;
					}
				}
				else if (flagC == 8)
				{
                    if (isUnlocked(7))
					{
						pauseTimer = 2;
						flagD = 0;
                        menuOptionCount =
					        findMarked(currentFrame = flagC - 1,
					            optionTar4);
						return;
					}
				}
				else
				{
					// Random cell: pick any unlocked move
					while (!isUnlocked(currentFrame =
					    (random.nextInt() & 0x7fffffff) % 8))
					{
						;
					}
					pauseTimer = 2;
					flagD = 0;
                    menuOptionCount =
				        findMarked(currentFrame,
				            optionTar4);
				}
				return;
			}
            if (flagC == 8)
			{
            currentFrame = flagC - 1;
			}
            else if (flagC == 7)
			{
                // While the random cell is highlighted, the preview cycles through moves 0 to 7
                // with animTick.
                currentFrame = animTick % 8;
			}
			else
			{
            currentFrame = flagC;
			}
			break;

		case 2:
			if (isKeyPressed(131076L, 131136L) || isKeyRepeated(131076L, 131136L))
			{
				if (--flagD < 0)
					flagD = menuOptionCount - 1;
			}
			else if (isKeyPressed(262400L, 262160L) || isKeyRepeated(262400L, 262160L))
			{
				if (++flagD > menuOptionCount - 1)
					flagD = 0;

			}
			else if (isKeyPressed(20512L, 20512L))
			{
                currentOption = optionTar4[flagD];

                if (difficulty2 == 4)
				{
                    pauseTimer = 7;
					resetStats();
					loadStatsRecord();
                    currentOption = optionTar4[flagD];
				}
				else
                pauseTimer = 3;
			}
			break;

		case 3:
			if (animStep < animSteps)
			{
				gridEndX -= gridEndStep;
				shiftYRemainder -= shiftYStep;
				animStep++;
				return;
			}
			animStep = 0;
			rightPanelEndX = screenWidth - (panelWidth >> 1) - sideMargin;
			gridEndX = 0;
			pauseTimer = 4;
			return;
		case 4:
            rightPanelEndX = screenWidth - (panelWidth >> 1) - sideMargin;
            // When difficulty2 is not 3, the opponent cell is rolled once per tick for animSteps
            // ticks. When it is 3, the opponent cell is moved with the same keys as the player's.
            if (difficulty2 != 3)
            {
                // All slide offsets are zeroed on every tick here, so the panels sit at rest while
                // the opponent is chosen.
                enemyTickX = 0;
				gridOffsetX = 0;
                gridStepX = 0;
				gridEndX = 0;
                bottomOffset = 0;
				shiftX = 0;
				shiftYRemainder = 0;
				for (int cell = 0; cell < 9; cell++)
                cellOffsetX[cell] = 0;

				if (animStep >= animSteps)
				{
					animStep = 0;
					gridOffsetX = 0;
					bottomOffset = 0;
					shiftYRemainder = 0;
					if (isNarrow)
					{
						// Per-tick steps that carry both panels toward mid-screen over animSteps
						// ticks. The targets differ between the narrow and wide layouts.
						gridOffsetY =
					        ((screenHeight >> 1) - topEdge - panelHeight) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY)
						        / animSteps;
					}
					else
					{
						gridOffsetY =
						    ((screenHeight >> 1) - topEdge - panelHeight - (panelHeight >> 1)) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY + (panelHeight >> 1))
                        / animSteps;
					}

					shiftYStep = ((screenHeight >> 1) - centerY) / animSteps;
					shiftYExtra = ((screenHeight >> 1) - centerY) % animSteps / animSteps;
					pauseTimer = 5;
					return;
				}
				// Roll the opponent's move
				do
				{
					// flagB covers 0..8 and cell 8 maps to move 7. Rolls of 7, rolls equal to the
					// player's move and, in menu 18, moves rejected by isNewKey or isSelectable
					// are drawn again.
					if ((flagB = (random.nextInt() & 0x7fffffff) % 9) == 8)
						flagB_C = flagB - 1;
					else if (flagB != 7)
						flagB_C = flagB;

				} while (flagB == 7
				    || flagB == currentFrame
                    || currentMenu == 18 && (!isNewKey(flagB_C) || !isSelectable(flagB_C)));
                animStep++;

                // In menu 19 the last roll is replaced by the MoveTable entry for this move's
                // profile and combo. A result of 7 is stored as cell 8 so it lands on the cell
                // that shows move 7.
                if (currentMenu == 19 && animStep == animSteps)
				{
                    flagB = MoveTable.results[enemyProfiles[currentFrame]][combo];
                    flagB_C = MoveTable.results[enemyProfiles[currentFrame]][combo];
                    if (flagB == 7)
					{
                        flagB = 8;
						return;
					}
				}
			}
			else
			{
                if (isKeyPressed(131076L, 131136L) || isKeyRepeated(131076L, 131136L))
                {
                    if (flagB > 2)
						flagB -= 3;

				}
                else if (isKeyPressed(262400L, 262160L) || isKeyRepeated(262400L, 262160L))
				{
                    if (flagB < 6)
						flagB += 3;

				}
                else if (isKeyPressed(32784L, 32772L) || isKeyRepeated(32784L, 32772L))
				{
                    if (flagB % 3 != 0)
                        --flagB;
                }
                else if (isKeyPressed(65600L, 65792L) || isKeyRepeated(65600L, 65792L))
				{
                    if (flagB % 3 != 2)
                        flagB++;
                }
                else if (isKeyPressed(20512L, 20512L) || isKeyPressed(4096L, 4096L))
				{
                    animStep = 0;
					gridOffsetX = 0;
					bottomOffset = 0;
					shiftYRemainder = 0;
					if (isNarrow)
					{
						gridOffsetY =
					        ((screenHeight >> 1) - topEdge - panelHeight) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY)
						        / animSteps;
					}
					else
					{
						gridOffsetY =
						    ((screenHeight >> 1) - topEdge - panelHeight - (panelHeight >> 1)) / animSteps;
						gridTempY =
						    ((screenHeight >> 1) - rightPanelY + (panelHeight >> 1))
                        / animSteps;
					}

					shiftYStep = ((screenHeight >> 1) - centerY) / animSteps;
					shiftYExtra = ((screenHeight >> 1) - centerY) % animSteps / animSteps;
					pauseTimer = 5;
				}
				else if (isKeyPressed(532480L, 532480L))
				{
                    runCommand(menuCommands[currentMenu][menuItems.length - 1]);
				}
	            // The opponent's shown move follows the same cell-to-move mapping as the player's:
	            // 8 gives 7, and 7 cycles with animTick.
	            if (flagB == 8)
				{
	                   flagB_C = flagB - 1;
	                   return;
	            }
	            if (flagB == 7)
				{
	                   flagB_C = animTick % 8;
	                   return;
	            }
	            flagB_C = flagB;
			}
			return;

		case 5:
			leftBound = -screenWidth;
			rightPanelEndX = -screenWidth;
			if (animStep < animSteps)
			{
                gridOffsetX += gridOffsetY;
				bottomOffset += gridTempY;
				shiftYRemainder += shiftYStep;
				if (animStep % 2 == 0)
                    shiftYRemainder += shiftYExtra;
				for (int cell = 0; cell < 9; cell++)
                    cellOffsetX[cell] += cellStepX[cell];
				animStep++;
				return;
			}
			animStep = 0;
			// The hold state that follows lasts 10 ticks, whatever animSteps was before.
			animSteps = 10;
			pauseTimer = 6;
			return;

		case 6:
            gridOffsetY = 0;
			gridTempY = 0;
			shiftYStep = 0;
			if (isNarrow)
			{
				// Divide then multiply rounds down to a whole number of steps, so the final
				// offsets match where the stepped slide stopped. Example: 53 with 10 steps gives
				// 50.
				gridOffsetX = ((screenHeight >> 1) - topEdge - panelHeight) / animSteps * animSteps;
				bottomOffset = ((screenHeight >> 1) - rightPanelY) / animSteps * animSteps;
			}
			else
			{
				gridOffsetX =
				    ((screenHeight >> 1) - topEdge - panelHeight - (panelHeight >> 1)) / animSteps * animSteps;
				bottomOffset =
				    ((screenHeight >> 1) - rightPanelY + (panelHeight >> 1)) / animSteps * animSteps;
            }
			shiftYRemainder = (screenHeight >> 1) - centerY;
			if (animStep < animSteps)
			{
				animStep++;
				return;
			}
            resetGameplayState();
			setNextState(70);
			return;
		case 7:
            resetGameplayState();
            setNextState(70);
            return;
		default:
			break;
		}

		// Soft keys: leave the board, or close the option menu
		if (isKeyPressed(4096L, 4096L))
		{
			runCommand(menuCommands[currentMenu][menuItems.length - 2]);
		}
		else
			if (isKeyPressed(532480L, 532480L))
			{
				// Inside the option menu the back key returns to cell selection; elsewhere it
				// resets gameplay and runs the back command.
				if (pauseTimer == 2)
				{
                    pauseTimer = 1;
				}
				else
				{
					resetGameplayState();
					runCommand(menuCommands[currentMenu][menuItems.length - 1]);
				}
			}

		resetKeyState();
	}
	
	private static void drawGradientBox(
	    Graphics graphics,
	    int x,
	    int y,
	    int width,
	    int height,
	    int borderStyle,
	    int clrTL,
	    int clrBR)
	{
		// A border of 0 draws nothing. Otherwise borderStyle is the frame thickness in pixels.
		if (borderStyle == 0)
        {
            return;
        }
		for (int ly = y; ly < y + height; ly++)
		{
			// Each colour channel is blended separately. The weight passed runs from height on the
			// top row down to 1 on the last row.
			int clr =
			    lerpChannel(clrTL >>> 16 & 0xFF, clrBR >>> 16 & 0xFF, y + height - ly, height) << 16 |
			        lerpChannel(
				        clrTL >>> 8 & 0xFF,
			            clrBR >>> 8 & 0xFF,
				        y + height - ly,
			            height) << 8 |
				lerpChannel(clrTL & 0xFF, clrBR & 0xFF, y + height - ly, height);
			graphics.setColor(clr);
			// Rows inside the top or bottom border band are filled across the full width. Rows
			// between them get only the left and right strips.
			if (ly < y + borderStyle || ly > y + height - borderStyle - 1)
            {
                graphics.fillRect(x, ly, width, 1);
            }
			else
			{
                graphics.fillRect(x, ly, borderStyle, 1);
                graphics.fillRect(x + width - borderStyle, ly, borderStyle, 1);
            }
		}
	}
	
}
