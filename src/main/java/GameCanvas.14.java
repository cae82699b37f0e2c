import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] CHOICE_OFFSETS = { 0, 3, 5 };

	private static int[] MENU_ORDER = {
		0, 1, 2, 3, 4, 9, 11, 15, 16, 24 
	};

	private static int[] frameIndices = new int[]{
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
	};
	private static int[] pairIndices = new int[]{ 0, 8 };

	private static String statusText;

	private static String archiveName;

	private static int[] archiveOffsets;

	private static int[] directionTable;

	private static InputStream dataStream;
	
	private static int cursor;

	private static int bufferHeight;
	
	private static byte[] buffer;

	private static byte[] buffer2;

	private static byte[] decodeTable;

	private static short[][][] glyphRuns;
	private static int[][] collisionMap;

	private static short[][] glyphTables;

	private static short charDelay;

	private static short[][] cachedRunsByChar;

	private static short[] glyphWidths = new short[21];

	private static int[] comboCounts;

	private static int boardHeight;

	private static int cheatFlags;

	private static GameCanvas instance;
	public static int screenWidth;
	private static int screenHeight;
	private static Tekken2D game;
	
	private static Overlay activeMenu;
	private static boolean cheatsEnabled;

	private static boolean hasGoal;

	private static int boxBottom;

	private static int firstVisible;

	private static int cancelTextId;
	
	private static int hudVisible;
	
	private static int frameDelay;
	
	private static int hintTimer;
	
	private static int fadeLevel;
	
	private static int cameraLocked;

	private static int cameraX2;

	private static int cameraZ;

	private static int difficulty;

	private static int coins;

	private static Sprite bossSprite;

	private static Sprite bossIconSprite;

	private static int contentTop;

	private static int menuY;

	private static int contentGap;

	private static int currentFrame;

	private static int[][] frameTable;

	private static int pendingActions;

	private static int actorCount;

	private static Actor[] actors;
	public static Sprite[] bars;
	public static short[][][] sheetA;
	public static short[][][] frameData;
	public static short[][] frameTables;
	public static byte[][] sheetD;
	private static short[][] hitBoxes2;
	public static Sprite backgroundSprite;
	public static Sprite shadowSprite;
	private static Overlay fighterLayer;
	private static Sprite logoSprite;
	private static Sprite bulletSprite;
	private static Sprite itemSprite;
	private static Sprite barSprite;
	private static Sprite digitFont;
	private static Sprite enemySprite;
	private static Sprite bossShotSprite;
	public static int healthBonus;
	public static int musicVolume;
	private static int enemyColor;
	private static int inputHold;
	private static int inputLatch;
	private static int inputRepeat;
	public static int gameMode;
	private static int idleTicks;
	public static int pauseLevel;
	private static int shotLimit;
	private static byte[] saveBuffer;
	public static int comboCount3;
	private static int comboLevel;
	private static byte[] actionTypes;
	private static byte[] frameOwners;
	private static int frameDelta;
	public static int frameDelta2;
	private static int elapsedShift;
	private static int[] pathData;
	private static boolean fireHeld;
	public static Actor cursorItem;
	public static Actor enemyFighter;
	private static long[] flagBits;
	private static int bufferSize;
	public static boolean musicEnabled;
	private static boolean shotPending;
	private static int bonusCounter;
	private static int bestRound;
	private static boolean gameOver;
	private static int comboStep;
	private static boolean keyLocked;
	private static boolean gcRequested;
	private static Actor[][] actorGrid;
	private static int[] calcBuffer;
	private static int[] boxData;
	private static int[][] collisionGrid;
	private static int[][] atkGrid;
	private static int[][] attackTable;
	private static int[][] hitTable;
	private static int[][] guardTable;
	private static int[][] costGrid;
	private static int[][] baseX;
	private static int[][] baseY;
	private static int[] currentState;
	private static int[] heightTable;
	private static int[] anchorX;
	private static byte[][] animData;
	private static int[] anchorY;
	private static int[] scratchBuffer;
	public static int cameraY3;
	public static int cameraX3;
	private static byte[][] levelBytes;
	private static int[][] hitMarkers;
	private static Overlay bonusStage;
	private static int[][] bonusTable;
	private static int[] bonusIndex;
	private static Overlay[] effectAnims;
	private static Overlay backLayer;
	private static int groundY;
	private static String[] labelsA;
	private static String[] labelsB;
	private static String[] labelsC;
	public static Actor playerRef;
	private static Actor[] effects;
	public static int battleMode;
	private static int[] scoreTable;
	private static int levelIndex;
	private static byte[][] levelData;
	private static boolean attackQueued;
	private static boolean defeatFlag;
	private static int animationStep;
	private static int bonusTimer;
	private static boolean rageMode;
	private static boolean hintReady;
	private static int rageTimer;
	private static Actor activeFighter;

	private static void update() {
		int i;
		Actor entity;
		if (keyLocked) {
			onResize();
			keyLocked = false;
		}
		if (!hasGoal) {
			// cheats are switched on through an application property
			try {
				String s = ((MIDlet)game).getAppProperty("Cheats-Enabled");
				if (s.trim().compareTo("true") == 0) {
					cheatsEnabled = true;
				}
			} catch (Exception exception) {
			}
			hasGoal = true;
		} else if (cheatsEnabled && (cheatFlags & 1) != 0) {
			cheatFlags = 0;
			if (enemyFighter != null) {
				enemyFighter.health = 0;
				enemyFighter.setAction(20);
			} else if (cursorItem != null) {
				cursorItem.health = 100;
			}
			if (playerRef != null) {
				playerRef.health = 100;
			}
			if (effects != null) {
				for (i = 0; i < effects.length; i++) {
					if (effects[i] != null) {
						effects[i].health = 0;
						effects[i].setAction(20);
					}
				}

			}
		}
		// bufferSize is a multiplier with 8 fractional bits, where 256 means 1.0. For example, a
		// frameDelta of 40 with a bufferSize of 384 gives 60.
		frameDelta2 = (int)((long)(frameDelta * bufferSize) >> 8);
		elapsedShift = bufferSize >> 8;
		idleTicks += frameDelta2;
		// Transitions are handled first, so the per-mode update below already runs for the new
		// mode in the same tick.
		switch (gameMode) {
			default:
				break;

			case 50:
				if (pendingActions != 0 && !musicEnabled) {
					switchScreen(musicVolume, true);
				}
				break;

			case 110:
				if (pendingActions != 0 && !musicEnabled) {
					switchScreen(musicVolume, true);
				}
				break;

			case 170:
				if (pendingActions != 0 && !musicEnabled) {
					switchScreen(levelIndex, true);
				}
				break;

			case 190:
				if (idleTicks > 5000 || wasPressed(4096L, 4096L)) {
					switchScene(2, true);
				}
				break;

			case 20:
				if (fireHeld) {
					if (cursorItem == getLeader()) {
						// When the leader is chosen, the round count goes up. Reaching shotLimit
						// ends the run. Otherwise the enemy colour is recorded so that isNewKey
						// can refuse it later.
						if (++pauseLevel == shotLimit) {
							changeState(50);
							bonusCounter = 0;
						} else {
							bestRound = currentFrame;
							gameOver = true;
							setNextState(80);
							shotPending = true;
							saveBuffer[bonusCounter] = (byte)enemyColor;
							bonusCounter++;
						}
					} else {
						bonusCounter = 0;
						changeState(40);
					}
				}
				break;

			case 80:
				int j = AngleMath.sequences[comboLevel].length;
				if (fireHeld) {
					if (cursorItem == getLeader()) {
						comboCount3++;
						if (comboCount3 == j) {
							changeState(110);
						} else {
							comboStep = comboCount3;
							shotPending = true;
							bestRound = currentFrame;
							gameOver = true;
							setNextState(80);
						}
					} else {
						changeState(100);
					}
				}
				break;
		}
		
		switch (gameMode) {
		default:
			break;
		case 20:
			updateBattle();
			break;

		case 40:
			if(musicEnabled){updateTitle();}
			break;

		case 50:
			if (pendingActions == 0) {
				idleTicks = 0;
				handleKeys();
			}
			if(musicEnabled){updateTitle();}
			break;

		case 110:
			if (pendingActions == 0) {
				idleTicks = 0;
				handleKeys();
			}
			if(musicEnabled){updateTitle();}
			break;

		case 170:
			if (pendingActions == 0) {
				idleTicks = 0;
				handleKeys();
			}
			if(musicEnabled){updateTitle();}
			break;

		case 80:
			updateBattle();
			break;

		case 100:
			if(musicEnabled){updateTitle();}
			break;

		case 160:
			if(musicEnabled){updateTitle();}
			break;

		case 130:
		case 180:
			updateBattle();
			break;

		case 150:
			if ((bonusTimer -= frameDelta) < 0) {
				bonusTimer = 0;
			}
			if (battleMode != 6) {
				if (playerRef.health <= 0 && playerRef.grounded && playerRef.action != 20) {
					playerRef.setAction(20);
				}
				if (playerRef.health <= 0 && playerRef.grounded && playerRef.action == 20 && playerRef.isAnimationDone() && battleMode != 8 && battleMode != 11) {
					if (animationStep > 0) {
						setStage(11);
					} else {
						// animationStep was 0 or less, so after this it is negative and resetStats
						// runs below.
						animationStep--;
						defeatFlag = true;
					}
				} else {
					int k2 = playerRef.position[0], j1 = playerRef.position[1];
					setViewport2(k2, j1);
					// This assumes effects holds 9 non-null actors.
					for (int l2 = 0; l2 < 9; l2++) {
						entity = effects[l2];
						if (entity.position[0] < playerRef.position[0]) {
							entity.facing = 1;
						} else {
							entity.facing = -1;
						}
					}

					if (rageMode) {
						rageTimer += frameDelta2;
						if (rageTimer > 5000) {
							hintReady = false;
							rageMode = false;
							rageTimer = 0;
						} else {
							// During the last 1000 of 5000 ticks the hint blinks, switching every
							// 200 ticks.
							if (rageTimer > 4000) {
								hintReady = rageTimer / 200 % 2 == 0;
							} else {
								hintReady = true;
							}
							k2 = playerRef.position[0] >> 8;
							j1 = playerRef.position[1] >> 8;
							// The player is within the pickup zone when, in whole units, x is
							// between -16 and 16 and y is between -32 and 0.
							if (k2 >= -16 && k2 <= 16 && j1 >= -32 && j1 <= 0) {
								hintReady = false;
								rageMode = false;
								rageTimer = 0;
								// Health is capped at 100. For example, 80 + 30 + 1 * 10 = 120 is
								// stored as 100.
								playerRef.health = playerRef.health + 30 + healthBonus * 10 > 100 ? 100 : playerRef.health + 30 + healthBonus * 10;
								bonusTimer = 2000;
							}
						}
					}
					if (battleMode == 6 || battleMode == 2) {
						updateUnits();
						updateActors();
						playerRef.playerControlled = false;
					} else {
						playerRef.playerControlled = true;
					}
					updateCamera();
					resetTrackState();
					updateMeters();
					updateEffects();
					updateGame();
				}
			} else {
				updateGame();
			}
			if (defeatFlag) {
				if (animationStep < 0) {
					resetStats();
				}
				changeState(160);
			}
			if (attackQueued) {
				changeState(170);
			}
			break;
		}
		if (cameraZ == 2 && gcRequested) {
			if (32770 + inputHold != -1) {
				queueTrack(32770 + inputHold, -1);
			}
			gcRequested = false;
		}
	}

	private static Actor loadActor(int i, int j, int k, int l) {
		// At most 14 actors are live. A call past that returns null, and callers must allow for
		// it.
		if (actorCount < 14) {
			int i1 = actorCount;
			Actor actor = actors[i1];
			if (bars[i] == null) {
				// The bar sprite is loaded once per type and kept for later actors of that type.
				// Variant 7 also gets its page colours set.
				bars[i] = loadSprite("fs", 16, frameIndices, 0 + (i << 1), true, true);
				if (l == 7) {
					setPageColors(bars[i], frameOwners[i], frameTable[frameOwners[i]]);
				}
				bars[i].setVariant(l);
			}
			actor.setup(i, j, 0, l);
			// The argument k is ignored and reused as a flag: 1 when all four tables for type i
			// are already built. Then they are reused and not parsed again, though the entry is
			// still read.
			k = frameData[i] != null && frameTables[i] != null && sheetD[i] != null && sheetA[i] != null ? 1 : 0;
			setArchive("gc", pairIndices);
			byte data[] = readEntry(i);
			// j is now the read offset into the entry. The reads below must follow the entry's
			// byte layout exactly, since every field moves the offset.
			j = 0;
			if (k == 0) {
				j++;
				l = readUnsignedByte(data, 0);
				// Each frame takes four slots: a one-short header, 8 shorts per part, 5 extra
				// shorts, and a fourth slot left empty. For example, 3 frames give 12 slots.
				frameData[i] = new short[l << 2][];
			} else {
				l = frameData[i].length / 4;
			}
			// Four ints per frame: the smallest second field, the largest third field, the last
			// field of whichever part set one of them, and a value filled in at the end. -1 marks
			// a slot not yet set.
			actor.bounds = new int[l << 2];
			for (int j1 = 0; j1 < actor.bounds.length; j1++) {
				actor.bounds[j1] = -1;
			}

			for (int k1 = 0; k1 < l; k1++) {
				int i3 = k1 << 2;
				int l1;
				if (k == 0) {
					frameData[i][i3] = new short[1];
					frameData[i][i3][0] = readUnsignedByte(data, j++);
					l1 = readUnsignedByte(data, j++);
					frameData[i][i3 + 1] = new short[l1 << 3];
				} else {
					l1 = frameData[i][i3 + 1].length / 8;
				}
				for (int j2 = 0; j2 < l1; j2++) {
					int k3 = j2 << 3;
					int i2 = i3 + 1;
					if (k == 0) {
						frameData[i][i2][k3] = readUnsignedByte(data, j++);
						frameData[i][i2][k3 + 1] = (short) readLittleEndianShort(data, j);
						j += 2;
						frameData[i][i2][k3 + 2] = (short) readLittleEndianShort(data, j);
						j += 2;
						frameData[i][i2][k3 + 3] = (short) ((readByte2(data, j++) << 5) / 32);
						frameData[i][i2][k3 + 4] = (short) ((readByte2(data, j++) << 5) / 32);
						frameData[i][i2][k3 + 5] = (short) ((readByte2(data, j++) << 5) / 32);
						frameData[i][i2][k3 + 6] = (short) ((readByte2(data, j++) << 5) / 32);
						frameData[i][i2][k3 + 7] = (short) readByte2(data, j++);
					}
					int l3;
					// Only parts whose first field is non-zero count toward the frame bounds.
					if (frameData[i][i2][k3] != 0) {
						l3 = k1 << 2;
						int k2 = frameData[i][i2][k3 + 1];
						int l2 = frameData[i][i2][k3 + 2];
						int j3 = frameData[i][i2][k3 + 7];
						if (actor.bounds[l3] > k2 || actor.bounds[l3] == -1) {
							actor.bounds[l3] = k2;
							actor.bounds[l3 + 2] = j3;
						}
						if (actor.bounds[l3 + 1] < l2 || actor.bounds[l3 + 1] == -1) {
							actor.bounds[l3 + 1] = l2;
							actor.bounds[l3 + 2] = j3;
						}
					}
				}
				if (k == 0) {
					frameData[i][(k1 << 2) + 2] = new short[5];
					int i4 = 0;
					// This loop runs exactly once and reads one 5-short record of 9 bytes.
					while (i4 <= 0) {
						l1 = i3 + 2;
						frameData[i][l1][i4] = (short) readByte2(data, j++);
						frameData[i][l1][i4 + 1] = readUnsignedShort(data, j);
						j += 2;
						frameData[i][l1][i4 + 2] = readUnsignedShort(data, j);
						j += 2;
						frameData[i][l1][i4 + 3] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						frameData[i][l1][i4 + 4] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						i4 += 5;
					}
				}
			}

			if (k == 0) {
				l = readUnsignedByte(data, j++);
				frameTables[i] = new short[l * 6];
				for (int j1 = 0; j1 < l; j1++) {
					int l1 = j1 * 6;
					frameTables[i][l1] = (short) ((readUnsignedShort(data, j) << 5) / 32);
					j += 2;
					frameTables[i][l1 + 1] = readUnsignedShort(data, j);
					j += 2;
					// Slots 3 and 2 are read in that order, so the stored order differs from the
					// byte order.
					frameTables[i][l1 + 3] = (short) readLittleEndianShort(data, j);
					j += 2;
					frameTables[i][l1 + 2] = (short) readLittleEndianShort(data, j);
					j += 2;
					frameTables[i][l1 + 4] = (short) readLittleEndianShort(data, j);
					j += 2;
					frameTables[i][l1 + 5] = readUnsignedByte(data, j++);
				}

			}
			if (k == 0) {
				sheetD[i] = new byte[68];
				actor.frameMask = 0L;
				for (int k1 = 0; k1 < 68; k1++) {
					sheetD[i][k1] = (byte) readUnsignedByte(data, j++);
					// Java uses only the low 6 bits of a long shift count, so values of 64 or
					// more, and negative bytes, wrap onto lower bits.
					actor.frameMask |= 1L << sheetD[i][k1];
				}
				// This copy runs after the mask is built, so the mask holds the values as read.
				sheetD[i][45] = sheetD[i][56];
				sheetD[i][47] = sheetD[i][58];
			} else {
				actor.frameMask = 0L;
				for (int l1 = 0; l1 < 68; l1++) {
					actor.frameMask |= 1L << sheetD[i][l1];
				}

			}
			if (k == 0) {
				sheetA[i] = new short[28][];
				for (int l1 = 0; l1 < 28; l1++) {
					short entryCount = readUnsignedByte(data, j++);
					sheetA[i][l1] = new short[entryCount * 6];
					for (int i2 = 0; i2 < entryCount; i2++) {
						int l2 = i2 * 6;
						sheetA[i][l1][l2] = (short) readLittleEndianShort(data, j);
						j += 2;
						sheetA[i][l1][l2 + 1] = (short) readLittleEndianShort(data, j);
						j += 2;
						sheetA[i][l1][l2 + 2] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetA[i][l1][l2 + 3] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetA[i][l1][l2 + 4] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
						sheetA[i][l1][l2 + 5] = (short) ((readUnsignedShort(data, j) << 5) / 32);
						j += 2;
					}

				}
			}
			int animCount = 0;
			if (k == 0) {
				l = readUnsignedByte(data, j++);
				hitBoxes2[i] = new short[l << 3];
				int i2 = -1;
				for (int j3 = 0; j3 < l; j3++) {
					hitBoxes2[i][(j3 << 3) + 1] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 2] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 3] = (short) readLittleEndianShort(data, j);
					j += 2;
					hitBoxes2[i][(j3 << 3) + 4] = (short) readLittleEndianShort(data, j);
					j += 2;
					hitBoxes2[i][(j3 << 3) + 5] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 6] = readUnsignedByte(data, j++);
					hitBoxes2[i][(j3 << 3) + 7] = (short) readLittleEndianShort(data, j);
					j += 2;
					// a zero in the second slot starts a new animation
					if (hitBoxes2[i][(j3 << 3) + 1] == 0) {
						i2++;
					}
					hitBoxes2[i][j3 << 3] = (short) i2;
				}

				animCount = i2 + 1;
			} else {
				// Cached tables keep the animation index in slot 0 of each 8-short record, so the
				// last record's slot 0 plus one is the count. "-" binds before "<<", so 80 shorts
				// give (10 - 1) << 3 = 72, the start of the last record.
				animCount = hitBoxes2[i][(hitBoxes2[i].length / 8 - 1 << 3)] + 1;
			}
			closeArchive();
			actor.animations = new short[animCount][][];
			int i2 = -1;
			int j2 = -1;
			// Each animation needs one row more than it has records, because record n writes rows
			// n and n + 1. A group starts at 2 rows and adds one per further record, so 3 records
			// give 4 rows. Records must come grouped by rising index.
			for (int k2 = 0; k2 < hitBoxes2[i].length; k2 += 8) {
				int j3;
				if ((j3 = hitBoxes2[i][k2]) > i2) {
					if (i2 >= 0) {
						actor.animations[i2] = new short[j2][6];
					}
					j2 = 2;
				} else {
					j2++;
				}
				i2 = j3;
			}

			actor.animations[i2] = new short[j2][6];
			int k3 = 0;
			short boxes[] = hitBoxes2[i];
			// k3 starts at 0, so the first group needs no reset even though i2 still holds the
			// last index from the sizing loop.
			for (int l3 = 0; l3 < boxes.length; l3 += 8) {
				int i4;
				if ((i4 = boxes[l3]) > i2) {
					k3 = 0;
				}
				short partId = boxes[l3 + 2];
				short childId = boxes[l3 + 6];
				short depth = boxes[l3 + 7];
				short offsetX = boxes[l3 + 3];
				short offsetY = boxes[l3 + 4];
				short flags = boxes[l3 + 5];
				byte layer = -1;
				if ((flags & 0x30) != 0) {
					layer = 6;
				}
				// When both bit groups are set, 0xc0 wins and the layer is 7.
				if ((flags & 0xc0) != 0) {
					layer = 7;
				}
				// Row k3 + 1 gets the child data. The next record then overwrites its slot 0 with
				// that record's part id, so a child id stays in slot 0 only on a group's last row.
				int j4 = k3 + 1;
				actor.animations[i4][k3][0] = (short) partId;
				actor.animations[i4][j4][0] = childId;
				actor.animations[i4][j4][1] = -1;
				actor.animations[i4][j4][2] = (short) layer;
				actor.animations[i4][j4][3] = offsetX;
				actor.animations[i4][j4][4] = offsetY;
				actor.animations[i4][j4][5] = depth;
				if (k3 == 0) {
					actor.animations[i4][k3][2] = actor.partIndex(partId);
					actor.animations[i4][k3][3] = 0;
					actor.animations[i4][k3][4] = 0;
					actor.animations[i4][k3][5] = 0;
				}
				i2 = i4;
				k3++;
			}

			for (int l5 = 0; l5 < actor.bounds.length; l5 += 4) {
				int i6;
				if ((i6 = actor.bounds[l5 + 2]) != -1) {
					actor.bounds[l5 + 3] = frameTables[i][i6 * 6 + 4];
				}
			}

			// This is set after all the tables are filled, just before finishSetup.
			actor.position[4] = 1792;
			actor.finishSetup();
			actorCount++;
			return actor;
		} else {
			return null;
		}
	}

	private static void updateActors() {
		// Every slot in actors must be non-null, and only active actors are updated.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].active) {
				actors[i].update();
			}
		}

	}

	private static void releaseResources2() {
		actorGrid = (Actor[][])null;
		bars = null;
		actors = (Actor[])null;
		playerRef = null;
		cursorItem = null;
		enemyFighter = null;
		activeFighter = null;
		sheetA = (short[][][])null;
		frameData = (short[][][])null;
		frameTables = (short[][])null;
		sheetD = (byte[][])null;
		hitBoxes2 = (short[][])null;
		shadowSprite = null;
		backgroundSprite = null;
	
	}

	private static boolean canStepOn(int index) {
		byte lane = actionTypes[index];
		// On the last round, lane 7 is allowed only when currentFrame is not 7, and lane 2 only
		// when it is. On other rounds lane 7 is never allowed, and lane 2 is refused when
		// currentFrame is 7.
		if (pauseLevel == shotLimit - 1) {
			if (lane == 7) {
				if (7 != currentFrame) {
					return true;
				} else {
					return false;
				}
			} else if (7 != currentFrame) {
				return false;
			} else if (lane == 2) {
				return true;
			} else {
				return false;
			}
		} else if (lane == 7 || lane == 2 && currentFrame == 7) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean isNewKey(int v) {
		byte lane = actionTypes[v];
		// Only the first bonusCounter entries of saveBuffer count as used.
		for (int i = 0; i < bonusCounter; i++) {
			if (lane == saveBuffer[i]) {
				return false;
			}
		}

		return true;
	}

	private static void onResize() {
		// For example, a height of 320 puts the ground at 120.
		groundY = screenHeight * 3 / 8;
		resetCameraState();
		updateCamera();
		if (musicEnabled) {
			// "+" binds before "<<", so the centre is shifted into 8 fractional bits: a width of
			// 240 with cameraX3 at 0 gives 120 << 8 = 30720. activeFighter must be set whenever
			// music is enabled.
			activeFighter.position[0] = screenWidth / 2 + cameraX3 << 8;
			activeFighter.position[1] = screenHeight / 2 + 64 + cameraY3 << 8;
		}
	}

	private static void resetGame() {
		// The per-actor tables go first. The scalars reset at the end.
		releaseResources2();
		logoSprite = null;
		fighterLayer = null;
		levelBytes = (byte[][])null;
		pathData = null;
		flagBits = (long[])null;
		hitMarkers = (int[][])null;
		bossSprite = null;
		effectAnims = null;
		bulletSprite = null;
		itemSprite = null;
		backLayer = null;
		barSprite = null;
		enemySprite = null;
		bossShotSprite = null;
		digitFont = null;
		bonusStage = null;
		bossIconSprite = null;
		clearCaches();
		scoreTable = null;
		levelData = null;
		effects = (Actor[])null;
		attackQueued = false;
		defeatFlag = false;
		battleMode = 0;
		bonusTable = (int[][])null;
		bonusIndex = null;
		effectAnims = (Overlay[])null;
		animData = (byte[][])null;
		boxData = null;
		anchorX = null;
		anchorY = null;
		calcBuffer = null;
		collisionGrid = (int[][])null;
		atkGrid = (int[][])null;
		attackTable = (int[][])null;
		hitTable = (int[][])null;
		guardTable = (int[][])null;
		costGrid = (int[][])null;
		baseX = (int[][])null;
		baseY = (int[][])null;
		scratchBuffer = null;
		actorGrid = (Actor[][])null;
		currentState = null;
		heightTable = null;
		musicVolume = 0;
		enemyColor = 0;
		inputLatch = 0;
		inputRepeat = 0;
		labelsA = null;
		labelsB = null;
		labelsC = null;
	}

}
