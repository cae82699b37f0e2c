import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] stepTable = {0, 3, 5};
	private static int[] idTable = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
	private static int[] identityTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	private static int scrollX;
	private static int scrollY;
	private static int[] frameOffsets;
	private static int menuCount;
	private static byte languageId;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static byte[] resourceData;
	private static byte[] textData;
	private static short[] textOffsets;
	private static int clipHeight;
	private static int resourceCount;
	private static byte[][][] spriteFrames;
	private static ImageSet[] imageSets;
	private static short textCount;
	private static short[][] textTables;
	private static short[][] labelTables;
	private static int[] keyStates;
	private static int[] keyTimes;
	private static boolean packLoaded;
	private static byte screenState = 0; // 0:通常 1,2:終了確認
	private static int[] keyCodes;
	private static boolean fullMode;
	private static boolean halfMode;
	private static boolean paused2;
	private static boolean paused3;
	private static boolean loadingFlag;
	private static int currentTrack;
	private static int nextTrack;
	private static boolean busy2;
	private static int boardHeight;
	private static int loopCount;
	private static boolean musicOn;
	private static boolean effectsOn;
	private static boolean vibraOn;
	private static int cameraX;
	private static boolean saveRequested;
	private static int stateIndex; // 0:横長 1:縦長
	private static long frameTimeMs;
	private static long keysPressed;
	private static long keysHeldPrev;
	private static int comboCount;
	private static long[] highScores;
	private static long comboStep;
	private static long bestTime;
	private static long keysChanged;
	private static long lastKeyTime;
	private static int boxHeight; // キー入力を無視する残りフレーム数
	private static int inputMode;
	private static boolean redrawAll;
	private static final int[][] keyBindings;
	private static int cheatFlags;
	private static GameCanvas instance;
	private static boolean finished; // フレーム間隔を70msに制限する
	private static long frameStartTimeMs; // フレーム開始時間[ms]
	private static long lastFrameTimeMs; // 前フレームの開始時間[ms]

	private static int flags;

	public static int screenWidth; // 画面幅[px]
	private static int screenHeight; // 画面高さ[px]

	/**
	 * タイムアウト時間[ms]。
	 * 0より大きい場合、フレーム間隔がこれを超えると一時停止する。
	 */
	public static short configValue;

	/**
	 * 90°までの三角関数テーブル（2°刻み）。
	 */
	private static final short[] quarterSine;

	private static Tekken2D game; // メインクラス

	private static Sprite currentScreen2;
	private static Overlay activeMenu; // 現在表示中のメニュー
	private static int animTick; // フレームカウンタ
	private static int boxRight; // 現在のシーン
	private static int boxTop; // 次の遷移先のシーン

	private static boolean hasPlayer;

	private static boolean cheatsEnabled;

	private static boolean hasGoal;

	private static int blinkTimer;

	private static Sprite activeDialog;

	private static int enemyFrame;

	private static boolean bossAlive;

	private static int[][] enemyMoves;

	private static int pendingAction;

	private static int[] columnWidths;

	/**
	 * 選択中のメニュー。
	 */
	private static int currentMenu;

	private static int firstSelectable;

	private static int cursorIndex;

	private static int optionLabelId;

	private static int menuScroll;

	private static int menuLeft;

	private static int cameraLocked; // リストの行数

	private static int menuHeight; // リスト表示行数

	private static int lineIndex; // リストの表示開始行

	private static int cameraZ;

	private static int selectedSlot;

	private static int saveSlot;

	private static boolean dirty; // 再描画要求

	private static int resumeStep;

	private static int resumeRound;

	private static int[] pageSizes;

	private static int[][] frameTable;

	private static int optionColumn; // 列
	private static int rowCursor; // 行カーソル

	private static int visibleRows; // リスト表示行数
	private static int rowCount; // 行数

	private static int[][] nameKeys;

	private static String[][] labels2;

	private static boolean abortRequested;

	private static Actor[] actors;

	public static int difficulty2;

	public static int pauseLevel;

	public static int comboCount3;

	private static int frameDelta; // フレーム経過時間[ms]（65～133）

	public static Actor cursorItem;

	private static int bonusCounter;

	private static int bestRound;

	private static boolean gameOver;

	private static int savedComboCount;

	private static boolean keyLocked;

	private static int gold;

	/**
	 * 配置記録。[board_id][pos]
	 */
	private static byte[][] board;

	private static int awardedMask;

	private static String[] messageLines; // 表示するメッセージ列

	private static int messageCount; // 表示するメッセージの数

	private static int messageState; // 0:待機 1:表示開始 2:表示中 3:表示終了

	private static int messageTimer;

	private static boolean blinkPhase2;

	public final void run() {
		// stopGame sets flags to 0, which ends this loop after the current frame.
		while ((flags & 1) == 1) { // 終了要求待ち
			animTick++;
			try {
				// While paused, the loop still repaints every 100 ms but skips all timing.
				// lastFrameTimeMs therefore stays old until play resumes.
				if ((flags & 2) == 2) { // 一時停止中
					Thread.sleep(100L);
					repaint();
					serviceRepaints();

					continue;
				}
			} catch (Exception e) {
			}

			frameStartTimeMs = System.currentTimeMillis();

			// The first frame gets a zero delta.
			if (lastFrameTimeMs == 0L) { // 初回のみ
				lastFrameTimeMs = frameStartTimeMs;
			}

			long deltaTimeMs = frameStartTimeMs - lastFrameTimeMs;

			// フレーム間隔がタイムアウト時間を超えたら一時停止する
			if (configValue > 0 && (flags & 4) == 4 && deltaTimeMs > configValue) {
				pauseGame();
			}

			// This caps the rate at one frame per 70 ms. For example, a 30 ms frame sleeps 40 ms,
			// and deltaTimeMs is then recomputed from the new start time.
			if (finished && deltaTimeMs < 70L) {
				try {
					Thread.sleep(70L - deltaTimeMs);
				} catch (Exception e2) {
				}

				long newFrameStartTimeMs = System.currentTimeMillis();
				// If the sleep ran more than 1000 ms over, the pre-sleep time is kept, so a
				// suspended thread does not produce one huge delta.
				if (newFrameStartTimeMs - frameStartTimeMs < 1000L) {
					frameStartTimeMs = newFrameStartTimeMs;
				}

				deltaTimeMs = frameStartTimeMs - lastFrameTimeMs;
			}

			// A single long frame, such as the first one after a pause, advances the game by at
			// most 100 ms.
			if (deltaTimeMs > 100L) {
				deltaTimeMs = 100L;
			}

			// Key events are merged into keysChanged whenever keys were pressed, or at most once
			// every 300 ms otherwise.
			if (keysPressed != 0L || System.currentTimeMillis() - lastKeyTime > 300L) {
				keysChanged |= frameTimeMs;
				lastKeyTime = System.currentTimeMillis();
			}

			// While input is locked, every key field is cleared each frame, and key state is fully
			// reset on the last locked frame.
			if (boxHeight > 0) { // キー入力を無視する期間
				boxHeight--;

				frameTimeMs = keysPressed = bestTime = 0;
				if (boxHeight == 0) {
					resetKeyState();
				}
			}

			lastFrameTimeMs = frameStartTimeMs;

			// The presses gathered since the last frame become this frame's input, and collection
			// restarts from zero.
			keysHeldPrev = keysPressed;
			keysPressed = 0;

			// 15フレーム以内に同じキーが再び押されたら連打として記録する
			for (int i = 0; i < comboCount; i++) {
				if ((keysHeldPrev & 1 << i) != 0L) {
					if (animTick - highScores[i] < 15L) {
						comboStep |= (long) (1 << i);
						highScores[i] = 0L;
					} else {
						highScores[i] = animTick;
					}
				}
			}

			bestTime = 0;
			if (screenState != 0) {
				// State 1 lasts exactly one frame before the exit prompt starts reading keys.
				if (screenState == 1) {
					screenState = 2;
				}
				if (screenState == 2) {
					if (wasPressed(532480, 532480)) {
						exitApp(); // アプリ終了
					} else if (wasPressed(4096, 4096)) {
						screenState = 0;
					}
				}
			} else if ((flags & 2) != 2) { // 一時停止中ではない
				hasPlayer = false;

				frameDelta = (int) deltaTimeMs;
				if (frameDelta > 133) {
					frameDelta = 133;
				} else if (frameDelta < 65) {
					frameDelta = 65;
				}
				try {
					switch (boxRight) {
					case 0:
						setNextState(10);
						break;

					case 10:
						if (layersReady()) {
							if (pendingAction == -1) {
								loadSpriteOffsets();
								selectedSlot = 0;
								switchScene(0, true);
								break;
							}
							switchScene(1, true);
						}
						break;
					case 20: {
						long ms = deltaTimeMs;
						// Zero means not started. The first frame stores 1 instead of adding the
						// delta, so the start is not detected again.
						if (blinkTimer == 0) {
							blinkTimer = 1;
						} else {
							blinkTimer += ms;
						}

						boolean check = false;
						if (blinkTimer > 3000) { // 3秒経過で次へ
							setNextState(40);
							blinkTimer = 0;
							check = true;
						}
						if (check) {
							activeMenu = null;
							currentScreen2 = null;
						}
						break;
					}
					case 40:
						// Counts down from 10 to -9 and then wraps, giving a 20-frame cycle.
						if (--enemyFrame <= -10) {
							enemyFrame = 10;
						}

						if (bossAlive && wasPressed(524320, 524320)) {
							enemyFrame = -1;
							activeDialog = null;
							gameOver = false;
							setNextState(80);
						}
						break;
					case 50:
						if (hasGoal) {
							// Writing 0 clears every cheat bit, so when bits 2 and 4 are both set
							// only the score bonus runs.
							if (cheatsEnabled && (cheatFlags & 2) != 0) {
								cheatFlags = 0;
								addScore(5000);
							}
							if (cheatsEnabled && (cheatFlags & 4) != 0) {
								cheatFlags = 0;
								awardSlot(0, true);
								awardSlot(1, true);
								int i = 0;
								// Runs for i from 0 to 7, one pass per board row.
								do {
									awardById(i, false);
									placeInRow(i, false);
								} while (++i < 8);
							}
						}

						switch (sceneCategory(currentMenu)) {
						case 0:
							moveCursor();
							break;
						case 1: { // リスト
							if (isPressed(131076, 131136) || wasPressed(131076, 131136)) {
								if (lineIndex > 0)
									lineIndex--;
							} else if (isPressed(262400, 262160) || wasPressed(262400, 262160)) {
								// Keeps lineIndex within 0..cameraLocked-menuHeight.
								if (lineIndex < cameraLocked - menuHeight)
									lineIndex++;
							} else if (wasPressed(532480, 532480)) {
								// The last entry of the menu's command row is the confirm command
								// and the one before it is the cancel command. The row must have
								// at least columnWidths.length entries.
								runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
							}
							break;
						}
						case 3:
							if (wasPressed(4096, 4096)) {
								runCommand(enemyMoves[currentMenu][columnWidths.length - 2]);
							} else if (wasPressed(532480, 532480)) {
								runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
							}
							break;
						case 4: {
							pressAction();
							break;
						}
						case 5: {
							applyRowChange();
							break;
						}
						case 6: // 列と行の選択
							// optionColumn wraps within 0..3, and changing column returns the row
							// cursor to the top.
							if (wasPressed(65600, 65792)) {
								optionColumn++;
								rowCursor = 0;
								if (optionColumn > 3)
									optionColumn = 0;
							} else if (wasPressed(32784, 32772)) {
								optionColumn--;
								rowCursor = 0;
								if (optionColumn < 0)
									optionColumn = 3;
							} else if (wasPressed(262400, 262160) || isReleased(262400, 262160)) {
								// Keeps rowCursor within 0..rowCount-visibleRows so the visible
								// window stays full.
								if (rowCursor < rowCount - visibleRows) {
									rowCursor++;
								}
							} else if (wasPressed(131076, 131136) || isReleased(131076, 131136)) {
								if (rowCursor > 0) {
									rowCursor--;
								}
							} else if (wasPressed(532480, 532480)) {
								runCommand(enemyMoves[currentMenu][columnWidths.length - 1]);
							}
							computeListBounds();
							break;

						case 8:
							processInput();
							break;
						}

						messageTimer += frameDelta;

						blinkPhase2 = !blinkPhase2;

						// Messages take more than 200 ms of waiting, then 300 ms in, 1000 ms held
						// and 300 ms out. The next message is then copied from the end of the
						// array, so with three queued the order shown is [0], [2], [1].
						switch (messageState) {
						case 0:
							if (messageCount == 0) {
								break;
							}

							if (messageTimer > 200) {
								messageState = 1;
								messageTimer = 0;
							}

							break;

						case 1:
							dirty = true;

							if (messageTimer > 300) {
								messageState = 2;
								messageTimer = 0;
							}

							break;

						case 2:
							dirty = true;
							if (messageTimer > 1000) {
								messageState = 3;
								messageTimer = 0;
							}
							break;

						case 3:
							dirty = true;

							if (messageTimer > 300) {
								messageState = 0;
								messageTimer = 0;
								messageCount--;
								if (messageCount > 0)
									messageLines[0] = messageLines[messageCount];
							}
							break;
						}

						// Any input this frame requests a redraw.
						if ((keysHeldPrev | keysChanged | frameTimeMs) != 0) {
							dirty = true;
						}
						break;

					case 60:
						update();
						break;
					case 70:
						if (isTimerDone()) {
							setNextState(60);
						}
						break;

					case 80:
						if (actorsReady()) {
							switch (difficulty2) {
							case 1: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(18, true);
								if (gameOver) {
									resumeRound = bestRound;
									resumeStep = 4;
									hasPlayer = true;
								} else {
									bonusCounter = 0;
									pauseLevel = 0;
								}
								haltPlayback();
								queueTrack(32769, -1);
								break;
							}
							case 2: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(19, true);
								if (gameOver) {
									comboCount3 = savedComboCount;
									resumeRound = bestRound;
									resumeStep = 4;
									hasPlayer = true;
								}
								haltPlayback();
								queueTrack(32769, -1);
								break;
							}
							case 3: {
								switchScene(2, true);
								switchScene(15, true);
								switchScene(20, true);
								hasPlayer = true;
								haltPlayback();
								queueTrack(32769, -1);
								break;
							}
							default:
								haltPlayback();
								switchScene(2, true);
								break;
							}
						}

						break;

					case 100: {
						exitApp();
						break;
					}
					case 130: // データ初期化
						clearBoard();
						resetDefaultState();
						saveRecordZero();
						resetOptions();
						saveOptionsRecord();
						resetStats();
						saveStatsRecord();
						loadStageTables();
						saveRecordFour();
						frameTable = null;
						saveProgressRecord();
						setNextState(50);
						runCommand(2);
						break;
					}

					// シーン切り替え時の初期化
					if (boxTop != boxRight) {
						switch (boxRight = boxTop) {
						case 10: {
							setScene(10, 17);
							break;
						}
						case 20: {
							activeMenu.setCenter(screenWidth >> 1, screenHeight >> 1);
							break;
						}
						case 70: {
							selectFirstItem();
							setScene(70, 23);
							break;
						}
						case 80: {
							setScene(80, 6);
							break;
						}
						}
					}
				} catch (Exception e) {
				}
			}

			keysHeldPrev = keysChanged = comboStep = 0;

			for (int i = 0; i < 32; i++) {
				if (0L != 0L) {
					for (int j = 0; j < keyBindings[i].length; j++) {
						releaseKey(keyBindings[i][j]);
					}
				}
			}

			// While bit 8 is set, the loop spins in 1 ms sleeps until the pause bit 2 is set.
			if ((flags & 8) == 8) {
				while ((flags & 2) != 2) {
					try {
						Thread.sleep(1L);
					} catch (Exception eee) {
					}
				}
			}

			// 再描画処理
			if ((flags & 1) == 1) {
				repaint();
				serviceRepaints();
			}

		}
	}

	public final void hideNotify() {
		// With no timeout set, hiding the canvas pauses at once. With a positive timeout, the
		// frame-gap check in run handles pausing.
		if (configValue <= 0) {
			pauseGame();
		}
	}

	/** 一時停止処理 */
	public static void pauseGame() {
		resetKeyState();
		// A pause is taken only when bit 4 is set and the pack is loaded, and only while running,
		// not already paused and with bit 8 clear.
		if ((flags & 4) == 4 && packLoaded) {
			if ((flags & 1) == 1 && (flags & 2) != 2 && (flags & 8) != 8) {
				flags |= 2;

				// Loading must finish before audio is torn down.
				while (loadingFlag) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
				waitWhileBusy();

				// paused3 makes the audio teardown run once per pause.
				if (!paused3) {
					paused3 = true;
					waitForAudioThread();
					cameraX = -1;

					// boardHeight counts down while busy2 is set and drops to 0 otherwise. At 0
					// the current track is forgotten.
					if (busy2) {
						if (boardHeight > 0) {
							boardHeight--;
						}
					} else {
						boardHeight = 0;
					}

					if (boardHeight == 0) {
						currentTrack = -1;
					}
					releasePlayer();
				}
			}
			return;
		}
	}

	public static void stopGame() {
		if ((flags & 1) == 1) { // ゲーム実行中?
			// The save is written before flags are cleared.
			if (saveRequested) {
				writeSave();
			}
			flags = 0;
		}
	}

	private static void setViewport(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// A square screen counts as landscape, giving 0.
		stateIndex = (screenWidth - screenHeight >= 0) ? 0 : 1;

		resetKeyState();
		refreshView();
	}

	protected final void sizeChanged(int width, int height) {
		setViewport(width, height);
	}

	/**
	 * 角度の余弦を求める。
	 * quarterSine[]テーブルより求める。
	 *
	 * @param angle 角度[°]。
	 *
	 * @return 余弦
	 */
	private static int cosine(int angle) {
		int angle90;
		if ((angle90 = angle % 360) < 0) {
			angle90 += 360;
		}

		if (angle90 < 90) {
			return quarterSine[angle90 / 2];
		}

		if (angle90 < 180) {
			angle90 -= 90;
			return -quarterSine[(90 - angle90) / 2];
		}

		if (angle90 < 270) {
			angle90 -= 180;
			return -quarterSine[angle90 / 2];
		}

		angle90 -= 270;
		return quarterSine[(90 - angle90) / 2];
	}

	/**
	 * UIの配置を再設定する。
	 */
	private static void refreshView() {
		// Forces a full re-layout and redraw for the current scene.
		hasPlayer = true;
		abortRequested = true;
		switch (boxRight) {
		case 20:
			if (activeMenu != null) {
				activeMenu.setCenter(screenWidth >> 1, screenHeight >> 1);
				return;
			}
			break;
		case 50: {
			dirty = true;
			int id = currentMenu;
			switch (sceneCategory(id)) {
			case 0:
				layoutMenu(id);
				break;
			case 1: {
				layoutScreen();
				break;
			}
			case 3: {
				layoutCursorRow(id);
				break;
			}
			case 4: {
				refreshUnits();
				break;
			}

			case 5: {
				layoutPanels();
				break;
			}

			case 6: {
				computeListBounds();
				break;
			}

			case 8: {
				layoutBox(id);
				break;
			}
			}
			// Category 8 also gets onResize after its box is laid out.
			if (sceneCategory(currentMenu) == 8) {
				onResize();
			}
			switch (currentMenu) {
			case 33: {
				openDetailPage(9);
				break;
			}
			}
			return;
		}
		case 60: {
			onResize();
			return;
		}

		case 70:
			keyLocked = true;
			break;
		}
	}

	/**
	 * メニュー項目のラベルを返す。
	 */
	private static short[] getMenuLabel(int id) {
		String text = "";
		switch (id) {
		case 0:
			return getPageData(2);
		case 1:
			break;
		case 2:
			// The no-break space keeps the key digit attached to the slash.
			text = new StringBuffer().append("2\u00a0/ ").append(getPageText(11)).toString();
			break;
		case 3:
			text = new StringBuffer().append("8\u00a0/ ").append(getPageText(12)).toString();
			break;
		case 4:
			text = new StringBuffer().append("4\u00a0/ ").append(getPageText(13)).toString();
			break;
		case 5:
			text = new StringBuffer().append("6\u00a0/ ").append(getPageText(14)).toString();
			break;
		case 6:
			text = new StringBuffer().append("5\u00a0/ ").append(getPageText(84)).toString();
			break;
		case 7:
			text = "*";
			break;
		case 8:
			text = "#";
			break;
		case 9: { // バージョン表記
			String version = "";
			try {
				version = ((MIDlet) game).getAppProperty("MIDlet-Version").trim();
			} catch (Exception e) {
			}

			// getAppProperty returns null for a missing property, so trim throws and only the
			// plain version is shown.
			boolean check = true;
			String internalVersion = null;
			try {
				internalVersion = ((MIDlet) game).getAppProperty("Internal-Version").trim();
			} catch (Exception e) {
				check = false;
			}
			if (check && internalVersion.length() > 0) {
				text = new StringBuffer().append(version).append(", ").append(internalVersion).toString();
				break;
			}
			text = version;
			break;
		}
		case 11:
			text = new StringBuffer().append("6\u00a0/ ").append(getPageText(14)).toString();
			break;
		case 12:
			text = new StringBuffer().append("4\u00a0/ ").append(getPageText(13)).toString();
			break;
		case 13:
			text = new StringBuffer().append("8\u00a0/ ").append(getPageText(12)).toString();
			break;
		case 14:
			text = "3";
			break;
		case 15:
			text = "1";
			break;
		case 16:
			text = new StringBuffer().append("6-6\u00a0/ ").append(getPageText(14)).append("-").append(getPageText(14)).toString();
			break;
		case 17:
			text = new StringBuffer().append("4-4\u00a0/ ").append(getPageText(13)).append("-").append(getPageText(13)).toString();
			break;
		case 18:
			text = new StringBuffer().append("2\u00a0/ ").append(getPageText(11)).toString();
			break;
		case 20:
			text = "6-5";
			break;
		case 21:
			text = new StringBuffer().append("5\u00a0/ ").append(getPageText(84)).toString();
			break;
		case 22:
			text = "6-9";
			break;
		case 23:
			text = "9";
			break;
		case 24:
			text = "8-5\u00a0/ 8-9";
			break;
		case 25:
			text = "5\u00a0/ 9";
			break;
		case 26:
			text = "7";
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 35:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
			text = "";
			break;
		case 44:
			return getPageData(159);
		case 45:
			return getPageData(161);
		case 46:
			return getPageData(162);
		case 47:
			return getPageData(158);
		case 48:
			return getPageData(164);
		case 49:
			return getPageData(167);
		case 50:
			return getPageData(654);
		case 52:
			return getPageData(645);
		case 53:
			return getPageData(647);
		case 54:
			return getPageData(646);
		case 55:
			return getPageData(721);
		case 56:
			return getPageData(172);
		case 57:
			text = "\u00b6";
			break;
		case 58:
			return getPageData(163);
		default:
			text = "";
			break;
		}
		// Labels built as strings are encoded. Page labels are returned directly.
		return encodeText(text);
	}

	private static void setNextState(int state) {
		// A request for the current state is ignored, and the switch is applied at the end of the
		// frame in run.
		if (state != boxRight) {
			boxTop = state;
		}
	}

	private static void cycleOption(boolean forward) {
		if (forward) { // 次へ
			// Value 1 is skipped in both directions, so stepping only cycles between 0 and 2.
			// Value 1 is reachable only through setOption.
			if (++cameraZ == 1)
				cameraZ++;

			if (cameraZ > 2)
				cameraZ = 0;

		} else { // 前へ
			if (--cameraZ == 1)
				cameraZ--;

			if (cameraZ < 0)
				cameraZ = 2;

		}
		applyOption(true);
	}

	private static void setOption(int option) {
		cameraZ = option;
		applyOption(false);
	}

	private static void applyOption(boolean redraw) {
		int notice = -1;
		boolean fullScreen = cameraZ == 2;
		boolean half = cameraZ == 1;

		haltPlayback();

		fullMode = fullScreen;
		halfMode = half;

		if (cameraZ == 2) {
			notice = 32768;
			optionLabelId = 67;
		} else if (cameraZ == 1) {
			notice = -1;
			optionLabelId = 705;
		} else {
			optionLabelId = 680;
		}

		if (redraw) {
			haltPlayback();
			if (currentMenu != 39 && notice != -1) {
				queueTrack(32768, 1);
			}
		}

		// Outside menu 39, keys are ignored for at least 15 frames, and all held input is dropped.
		if (currentMenu != 39) {
			if (boxHeight < 15)
				boxHeight = 15;
			frameTimeMs = keysPressed = keysHeldPrev = bestTime = 0;
		}
	}

	private static void toggleMode() {
		setVibrateEnabled(!paused2);
		if (paused2) {
			vibrate();
		}
	}

	private static void saveGame(ByteArrayOutputStream os) {
		// Only the first 8×8 board entries are saved, one byte each, followed by awardedMask and
		// gold.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				os.write(board[i][j]);
			}
		}

		writeIntLE(os, awardedMask);
		writeIntLE(os, gold);
	}

	private static void saveFighters(ByteArrayOutputStream os) {
		for (int i = 0; i < 8; i++) {
			// Each fighter gets a 0 or 1 flag. A 1 is followed by the count from pageSizes and
			// that many values from frameTable. A 1 is written only when board[i][7] is 2 and the
			// row exists.
			if (board[i][7] != 2 || frameTable[i] == null) {
				os.write(0);
			} else {
				os.write(1);
				writeIntLE(os, pageSizes[i]);
				for (int j = 0; j < pageSizes[i]; j++) {
					writeIntLE(os, frameTable[i][j]);
				}
			}
		}
	}

	private static void saveNames(ByteArrayOutputStream os) {
		String row0 = "";
		String row1 = "";
		String row2 = "";
		String row3 = "";
		// Pairs are written as "key,label," and the four rows are joined with no separator. A
		// reader must already know each row's length. The bytes use the platform default encoding.
		for (int i = 0; i < nameKeys[0].length; i++) {
			row0 += nameKeys[0][i] + "," + labels2[0][i] + ",";
		}
		for (int i = 0; i < nameKeys[1].length; i++) {
			row1 += nameKeys[1][i] + "," + labels2[1][i] + ",";
		}
		for (int i = 0; i < nameKeys[2].length; i++) {
			row2 += nameKeys[2][i] + "," + labels2[2][i] + ",";
		}
		for (int i = 0; i < nameKeys[3].length; i++) {
			row3 += nameKeys[3][i] + "," + labels2[3][i] + ",";
		}
		byte[] buf = (row0 + row1 + row2 + row3).getBytes();
		for (int i = 0; i < buf.length; i++) {
			os.write(buf[i]);
		}
	}

}
