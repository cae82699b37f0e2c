import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] CHOICE_OFFSETS = {0, 3, 5};

	private static int[] MENU_ORDER = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};

	private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	private static String archiveName;

	private static int lastTick;

	private static InputStream dataStream;

	private static int cursor;

	private static byte pendingByte;

	private static int lineHeight2;

	private static int bufferDepth;

	private static byte[] buffer;

	private static byte[] glyphOriginX;

	private static Layer textRenderer;

	private static int[][] collisionMap;

	private static Layer[] spriteSheets;

	private static long elapsedMillis;

	private static short lastKeyCode;

	private static short[][] cachedLineRuns;

	private static short[][] tileMap;

	private static byte lruCursor;

	private static int lineSpacing;

	private static int[] comboCounts;

	private static boolean paused = false;

	private static boolean fullMode;

	private static int boardHeight;

	public static Random random;

	public static int screenWidth;

	// 画布高度（像素）
	private static int screenHeight;

	private static int hudVisible;

	private static int lineHeight;

	private static Sprite titleSprite;

	private static Sprite boardSprite;

	private static int headerHeight;

	private static int contentGap;

	private static int enemyFrame;

	private static int bottomMargin;

	private static int footerY;

	public static Sprite[] bars;

	public static short[][] frameTables;

	public static int difficulty2;

	public static int gameMode;

	private static int idleTicks;

	private static int leftSlot;

	private static int comboLevel;

	static final byte[] codeTable;

	private static int frameDelta;

	public static Actor cursorItem;

	public static boolean musicEnabled;

	private static boolean gameOver;

	private static Actor[][] actorGrid;

	public static int cameraY3;

	public static int cameraX3;

	public static int mode;

	private static int animationSpeed;

	private static boolean hasNetwork;

	private static int stageIndex;

	private static int idleTimer;

	private static int menuStep;

	private static Actor activeFighter;

	private static int gold;

	private static byte[][] board;

	private static int awardedMask;

	private static String[] messageLines;

	private static int messageCount;

	private static int messageState;

	private static byte[] cellOrder;

	private static void updateTitle() {
		// 让菜单图标与方块背景循环动画
		setIconStates(7, 0);

		// 顶部阶段动画周期计时
		idleTimer += frameDelta;

		updateActors();

		restoreFont(1);

		if(hasNetwork) {
			// 空闲一段时间后播放演示动作
			if (idleTimer > 1500 && menuStep == 0 && idleTicks < 1500) {
				menuStep = 28;
				// Masking with 0x7fffffff makes the value non-negative before the modulo, giving a
				// variant from 0 to 4.
				activeFighter.variant = (short)(0 + ((random.nextInt() & 0x7fffffff) % 5));
				activeFighter.setAnimation(menuStep);
			}
			else if (idleTimer > 1500 && menuStep == 0) {
				// 0x1B is 27, the value tested when the animation finishes.
				menuStep = 0x1B;
				activeFighter.setAnimation(menuStep);
			}
			else if (activeFighter.isAnimationDone()) {
				if (menuStep == 28) {
					menuStep = 0;
					idleTimer = 0;
					activeFighter.setAnimation(menuStep);
				}
				else if (menuStep == 27) {
					menuStep = 0;
					idleTicks = 0;
					activeFighter.setAnimation(menuStep);
				}
			}
		}
		else {
			// 空闲一段时间后播放演示动作
			if (idleTimer > 1500 && menuStep == 0) {
				activeFighter.resetPose();
				// The hex values here (0x0F, 0x14, 0x16) are 15, 20 and 22, matching the checks
				// below. The sequence runs 15, then 20, then 22 (only once idleTimer passes 1500
				// again), then back to 0.
				menuStep = 0x0F;
				activeFighter.setAnimation(menuStep);
			}
			// 当前动作播放结束后切换到下一动作
			else if (activeFighter.isAnimationDone()) {
				if (menuStep == 15) {
					idleTimer = 0;
					menuStep = 0x14;
					activeFighter.setAnimation(menuStep);
				}
				else if (menuStep == 20  && idleTimer > 1500) {
					menuStep = 0x16;
					activeFighter.setAnimation(menuStep);
				}
				else if (menuStep == 22) {
					menuStep = 0;
					idleTimer = 0;
					activeFighter.setAnimation(menuStep);
					idleTicks = 0;
				}
			}
		}

		if (wasPressed(20512L, 20512L)) {
			gameOver = false;
			if (gameMode == 170 && hasNetwork) {
				resetStats();
				mode = 0x00;
				animationSpeed = 1;
				releaseResources();
			}
			// The difficulty is cleared before moving to state 80.
			difficulty2 = -1;
			haltPlayback();
			setNextState(80);
		}
	}

	private static void drawTopPanel(Graphics graphics) {
		// 位置计算
		short barHeight = bars[codeTable[stageIndex]].frameHeights[0];
		// The vertical space left over after the text, bar, title and board frames is split into
		// three equal gaps.
		final int gap = (screenHeight - lineHeight - barHeight - titleSprite.frameHeights[0] - boardSprite.frameHeights[3] - boardSprite.frameHeights[1]) / 3;
		drawBackground(graphics, boardSprite.frameHeights[3] + boardSprite.frameHeights[1]);

		restoreFont(0);
		textRenderer.setPalette(0x000);
		if (hasNetwork) {
			drawString(graphics, decodeText(getPageData(133)), screenWidth / 2, gap + boardSprite.frameHeights[3] + boardSprite.frameHeights[1], 17);
		}
		else {
			drawString(graphics, decodeText(getPageData(55)), screenWidth / 2, gap + boardSprite.frameHeights[3] + boardSprite.frameHeights[1], 17);
		}

		boardSprite.drawFrame(graphics, 1, 0, headerHeight, 0);

		boardSprite.drawFrame(graphics, 3, 0, 0, 0);

		// 角色坐标为 8 位定点数
		activeFighter.position[0] = (screenWidth / 2 + cameraX3) << 8;
		// Shifting by 8 stores pixels in 8-bit fixed point, so x = 120 becomes 30720.
		activeFighter.position[1] = (headerHeight + contentGap + ((gap << 1) + lineHeight + barHeight + cameraY3)) << 8;
		activeFighter.draw(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void resetBoard() {

		// clearBoard nulls the board first, so the null check below always passes and every call
		// rebuilds the board.
		clearBoard();

		if (board == null) {

			board = new byte[8][8];



			// Initial board state

			for (int x = 0; x < 8; x++) {

				for (int y = 0; y < 8; y++) {

					int tile;

					// The board is indexed [x][y]: y 0 and 1 start as tile 2, y 2 as tile 1, and
					// the rest as empty 0.
					switch (y) {

						case 0:

						case 1:

							tile = 2;

							break;

						case 2:

							tile = 1;

							break;

						default:

							tile = 0;

							break;

					}

					setCell(x, y, tile);

				}

			}



			awardedMask = 0;

			// Slots 2 and 3 start awarded with no message.
			for (int x = 0; x < 2; x++) {

				awardSlot(x + 2, false);

			}

		}

	}



	private static boolean isAwarded(int id) {

		// Same offset as in awardSlot. An id missing from cellOrder gives -1, so bit 1 is tested.
		return testAwarded(indexOfSlot(id) + 2);

	}



	private static void clearBoard() {

		board = null;

		awardedMask = 0;

	}



	private static boolean addScore(int value) {

		// Negative values are rejected and leave gold unchanged.
		if (value < 0) {

			return false;

		} else {

			gold += value;

			return true;

		}

	}



	private static boolean setCell(int x, int y, int tile) {

		// Only the upper bound is checked, so a negative x or y throws instead of returning false.
		if (x < 8 && y < 8) {

			board[x][y] = (byte) tile;

			return true;

		} else {

			return false;

		}

	}



	/**
	 * out needs room for 8 entries. Matching y values are written in ascending order.
	 */
	private static int findMarked(int x, int[] out) {

		int count = 0;



		for (int y = 0; y < 8; y++) {

			if (board[x][y] == 2) {

				out[count++] = y;

			}

		}



		return count;

	}



	private static int scoreForLevel(int lv) {

		int score = 0;



		// Levels outside 0 to 8 score 0.
		switch (lv) {

			case 0:

				score = 500;

				break;

			case 1:

				score = 1000;

				break;

			case 2:

				score = 2000;

				break;

			case 3:

				score = 2500;

				break;

			case 4:

				score = 3000;

				break;

			case 5:

				score = 4000;

				break;

			case 6:

				score = 5000;

				break;

			case 7:

				score = 7000;

				break;

			case 8:

				score = 10000;

				break;



		}



		return score;

	}



	private static boolean testAwarded(int id) {

		if (id >= 0 && id < 10) {

			if ((awardedMask & 1 << id) != 0) {

				return true;

			} else {

				return false;

			}

		} else {

			return false;

		}

	}



	private static boolean placeInRow(int row, boolean notify) {

		for (int i = 0; i < 8; i++) {

			// Fills the first empty cell of this column with tile 1. Returns false when the column
			// has no 0 left.
			if (board[row][i] == 0) {

				setCell(row, i, 1);

				if (notify) {

					String line = decodeText(getPageData(715)) + " " + getStageText(row);

					addMessage(line);

				}



				return true;

			}

		}



		return false;

	}



	private static boolean awardSlot(int id, boolean notify) {

		// Ids outside 0 to 9 are rejected. An id already in the mask returns false before
		// notifying, so each award message is queued at most once.
		if (id >= 0 && id < 10) {

			if (testAwarded(id)) {

				return false;

			}

			awardedMask |= (1 << id);

			if (notify) {

				String name = "" + " " + decodeText(getPageData(712));

				String tail = "" + " " + decodeText(getPageData(713));



				String source;

				switch (id) {

					case 0:

						source = decodeText(getPageData(708)) + name;

						break;

					case 1:

						source = decodeText(getPageData(709)) + name;

						break;

					case 2:

					case 3:

					case 4:

					case 5:

					case 6:

					case 7:

					case 8:

					case 9:

						// Bits 2 to 9 of the mask map to cellOrder positions 0 to 7, so bit 5
						// names the stage at cellOrder[3].
						int index = cellOrder[id - 2];

						source = getStageText(index) + tail;

						break;

					default:

						source = decodeText(getPageData(714));

						break;

				}



				addMessage(source);

			}



			return true;

		} else {

			return false;

		}

	}



	private static void initMessages() {

		// Queued lines survive a re-init; only the display state is reset.
		if (messageLines == null) {

			messageLines = new String[16];

			messageCount = 0;

		}



		messageState = 0;

	}



	private static boolean drawMessageBox(Graphics graphics) {

		if (messageCount != 0 && messageState != 0) {

			int width = screenWidth - 16;

			int y = screenHeight / 6;

			int lineCount = countLines(encodeText(messageLines[0]), width - 6);

			// Height is the wrapped line count times lineHeight2, plus a 2-pixel border on each
			// side, plus lineSpacing. For example, 3 lines × 12 + 4 + 2 = 42.
			int height = lineCount * lineHeight2 + 4 + lineSpacing;



			restoreFont(0);

			textRenderer.setPalette(0);

			graphics.setClip(8, y, width, height);

			fillGradient(graphics, 8, y, 8 + width, y + height, 0x070707, 0xFFFFFF);

			graphics.setColor(0x393939);

			graphics.fillRect(10, y + 2, width - 4, height - 4);

			graphics.setClip(10, y + 2 + 1, width - 4, height - 4);

			drawRunAt(graphics, encodeText(messageLines[0]), 10, y + 2, width - 6, height - 4, 3);

			// Undoing the translation makes the clip cover the whole screen again.
			graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth, screenHeight);

			return true;

		}



		return false;

	}



	private static void addMessage(String msg) {

		// Once 16 messages are queued, further ones are dropped silently.
		if (messageCount == 16) {

			return;

		}



		messageLines[messageCount++] = msg;

	}



	private static void triggerSlot(int id) {

		// Ids 0 and 1 award nothing. Id 3 uses leftSlot, and id 2 uses comboLevel.
		if (id != 0 && id != 1) {

			if (id == 3) {

				awardSlot(0, true);

				awardById(leftSlot, true);

				placeInRow(leftSlot, true);

			} else if (id == 2) {

				awardSlot(1, true);

				awardById(comboLevel, true);

				placeInRow(comboLevel, true);

			}

		}

	}



	private static void awardById(int id, boolean notify) {

		// slot is -1 when id does not appear in cellOrder.
		int slot = indexOfSlot(id);

		if (slot + 2 < cellOrder.length) {

			awardSlot(slot + 4, notify);

		}

	}



	private static int indexOfSlot(int id) {

		for (int i = 0; i < cellOrder.length; i++) {

			if (cellOrder[i] == id) {

				return i;

			}

		}



		return -1;

	}

}
