import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] crcTable;
	public static int crcValue;
	public static int pngWidth;
	public static int pngHeight;

	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int frameTick;
	public static boolean paused;
	public static byte[] saveData;
	public static byte[] auxBytes;

	public static short[] glyphWidths;
	public static int[] colorTable;

	public static boolean needsRedraw;
	public static boolean inDialog;
	
	public static String[] labels = new String[138];
	public static Image backBuffer;
	public static Graphics graphics;
	public static DataInputStream file;
	public static boolean needsRedraw2;
	public static boolean cursorDirty;
	public static MainMidlet currentScreen;
	public static boolean inMenu;
	public static boolean confirmPending;
	public static boolean canContinue;
	public static int firstVisibleItem;
	public static int dirX;
	public static int bulletCount;
	public static int bombCount;
	public static int pageIndex;
	public static int coinCount3;
	public static int slotCount;
	public static int maxScroll;
	public static boolean soundEnabled;
	public static int clipX;
	public static String boxTitle;
	public static byte[] saveData2;
	public static int[] timers;
	public static int lastTick;
	public static int[] playerState;
	public static int[] cellTypes;
	public static int[] cellFlags;
	public static int[] edgeData;
	public static int[] sortedOrder;
	public static int[] bulletData;
	public static int[] attackSlots;
	public static int[] cellLinks;
	public static int[] bulletX;
	public static int[] bulletTable;
	public static int[] buildingSlots;
	public static int[] bulletVy;
	public static Sprite cursor2;
	public static Sprite[] units;
	public static int currentView;
	public static int itemTimer;
	public static int blockCount;
	public static boolean initialized;
	public static boolean bossActive;
	public static int[] cellXs;
	public static int dragOffsetY;
	public static int colCount;
	public static int hudHeight;
	public static int scrollY;
	public static int healthBarH;
	public static int ammoCount;
	public static int hudTimer;
	public static int ammo;
	public static int maxAmmo;
	public static int menuScroll;
	public static int dialogState;
	public static int aimAngle;
	public static int aimX;
	public static int gameState;
	public static int dialogDeadline;
	public static int dialogHeight;
	public static int rowStart;
	public static int coinY;
	public static int coinsCollected;
	public static int coinValue;
	public static int bgOffset;
	public static int bgIndex;
	public static int barX;
	public static int barY;
	public static int bannerWidth;
	public static int bannerHeight;
	public static int[] viewport;
	public static int difficulty;

	/**
	 * Chunk PLTE
	 *
	 * <p>Contem a paleta de cores.
	 *
	 * <p>Ordem dos Bytes: RGB
	 */
	public static final byte[] paletteChunkType = "PLTE".getBytes();
	/**
	 * Chunk tRNS
	 *
	 * <p>Contem as cores como transparentes.
	 *
	 * <p>Ordem dos Bytes: Cor da paleta onde (0x00 = transparente,; 0xFF = opaco).
	 */
	public static final byte[] chunkTrns = "tRNS".getBytes();
	/**
	 * Chunk IEND
	 *
	 * <p>Indica que o PNG finalizou.
	 *
	 * <p>Esse chunk deve aparecer por ultimo. O tamanho dele sempre eh "00 00 00
	 * 00", e nao ha dados.
	 */
	public static final byte[] iendChunkType = "IEND".getBytes();
	/**
	 * Chunk IDAT
	 *
	 * <p>Possui um ou mais pedacos. Estes contem a imagem "real".
	 */
	public static final byte[] idatChunkType = "IDAT".getBytes();
	public static byte[] buffer = new byte[4096];
	public static byte[] header = new byte[65788];
	public static int headerSize;
	public static int offset;
	public static int lastKey = -1;

	private static void drawCursor(int n) {
		int textWidth = measureAmount(16, n, 0, 28);

		// The text is centred on the cursor, clamped to the 240 px screen width, and placed at the
		// top of the cursor's frame.
		spawnEffect(n, maxInt(0, minInt(viewport[0] + cursor2.x - viewport[4] - (textWidth >> 1), 240 - textWidth)),
				viewport[1] + cursor2.y - viewport[5] - getFrameHeight(cursor2.frame));

		playSoundEffect(41, 1);
	}

	private static void drawSlotsOfType(int type) {
		int g = 0;

		for (int i = 0; i < 30; ++i)
			if (buildingSlots[(i * 3) + 0] != 0)
				if (type == buildingSlots[(i * 3) + 1])
					g += collectReward(i);

		if (g > 0)
			drawCursor(g);
	}
	
	private static void updateSlots() {
		int u = (cursor2.y - 1) / 34;
		// The cursor is anchored at the bottom centre of its 34 px cell (x = col*34+17, y =
		// row*34+34), so 1 is subtracted first to keep the bottom edge in its own row. Example:
		// row 2 has y = 102, and 101/34 = 2. Cells are numbered row by row, playerState[9] per
		// row.
		int v = (cursor2.x - 1) / 34 + u * playerState[9];
		int g = 0;

		for (int i = 0; i < 30; ++i)
			if (buildingSlots[i * 3] != 0) {
				// Each slot is three ints: active flag, current cell, time of the last step. Steps
				// fall every 200 ms after that time, and the loop runs every step missed since
				// then, so a slow frame doesn't slow the slots down.
				for (int j = buildingSlots[i * 3 + 2] + 200; timers[0] >= j; j += 200) {
					int w = findNextTarget(i, v);

					if (w == v) {
						g += collectReward(i);
						break;
					} else if (w == buildingSlots[i * 3 + 1]) {
						// When the next target is the slot's own cell, the slot is released once
						// it has gone 15000 ms (not selected and difficulty 1 or less) or else
						// 10000 ms without a step. drawWarnings blinks over the last 2500 ms of
						// this same window, so the two limits must match.
						if (timers[0] - buildingSlots[i * 3 + 2] >= (!isSelected()
								&& difficulty <= 1 ? 15000 : 10000)) {
							setUnitCell(i, -1);
							buildingSlots[i * 3] = 0;
						}
						break;
					} else {
						setUnitCell(i, w);
						buildingSlots[i * 3 + 2] = j;
					}
				}
			}

		if (g > 0)
			drawCursor(g);
	}

	private static void drawWarnings() {
		for (int i = 0; i < 30; ++i)
			if (buildingSlots[i * 3] != 0
					&& isInView(buildingSlots[i * 3 + 1])
					&& (cellFlags[buildingSlots[i * 3 + 1] * 2 + 1] & 0x80000000) != 0x80000000) {
				// s is negative until 2500 ms before the limit, and the marker is drawn all that
				// time. After that it shows on odd 250 ms periods. Example: limit 10000 and 8000
				// ms elapsed gives s = 500, and 500/250 = 2 is even, so it is hidden.
				int s = timers[0] - buildingSlots[i * 3 + 2]
						- ((!isSelected() && difficulty <= 1 ? 15000 : 10000) - 2500);

				// pisca durante os ultimos 2,5 s
				if (s < 0 || s / 250 % 2 == 1)
					drawFrame(310, viewport[0] + (colOf(buildingSlots[i * 3 + 1]) * 34 + 17) - viewport[4],
							viewport[1] + (rowOf(buildingSlots[i * 3 + 1]) * 34 + 34) - viewport[5], 33, 0);
			}
	}

	private static void drawEnemyStatus(int idx, int a, int b) {
		int s = 0;
		int v = 0;
		int t = -1;

		// A negative value at +1 or +2 holds a start time stored as -time. It is active through
		// the same 15000/10000 ms window and expired after it. The last 2000 ms of the window set
		// t, which blinks the icon with a 500 ms period.
		if (edgeData[idx * 3 + 1] < 0 && -edgeData[idx * 3 + 1] <= timers[0]
				&& timers[0] <= -edgeData[idx * 3 + 1] + (!isSelected()
						&& difficulty <= 1 ? 15000 : 10000)) {
			s = 1;
			t = timers[0] - -edgeData[idx * 3 + 1]
					- ((!isSelected() && 1 >= difficulty ? 15000 : 10000) - 2000);
		} else if (edgeData[idx * 3 + 1] < 0 && timers[0] > -edgeData[idx * 3 + 1]
						+ (!isSelected() && 1 >= difficulty ? 15000 : 10000))
			v = 1;

		if (edgeData[idx * 3 + 2] < 0 && -edgeData[idx * 3 + 2] <= timers[0]
				&& timers[0] <= -edgeData[idx * 3 + 2] + (!isSelected()
						&& 1 >= difficulty ? 15000 : 10000)) {
			s |= 2;
			t = maxInt(t,
					timers[0] - -edgeData[idx * 3 + 2]
							- ((!isSelected() && 1 >= difficulty ? 15000 : 10000) - 2000));
		} else if (edgeData[idx * 3 + 2] < 0 && timers[0] > -edgeData[idx * 3 + 2]
						+ (!isSelected() && difficulty <= 1 ? 15000 : 10000))
			v = 1;

		if (s != 0 || v != 0) {
			int easingEffect = a + 17;
			int easingEffect1 = b - 29;

			if (s != 0) {
				int e = 303;
				int zoomEffect = 0;

				if (bulletVy[4] != edgeData[idx * 3 + 0]
						&& bulletVy[5] != edgeData[idx * 3 + 0]) {
					if (bulletVy[10] == edgeData[idx * 3 + 0]
							|| bulletVy[11] == edgeData[idx * 3 + 0])
						zoomEffect = bulletVy[7];
				} else
					zoomEffect = bulletVy[1];

				switch (zoomEffect) {
					case 16:
						e = 306;
						break;
					case 32:
						e = 304;
						break;
					case 128:
						e = 305;
						break;
				}

				if (e != 303)
					easingEffect1 -= playerState[12];

				drawFrame(e, easingEffect, easingEffect1, 17, 0);

				if (t < 0 || t / 500 % 2 == 1) {
					int blurEffect = easingEffect1 + 2;

					switch (s) {
						case 1:
							drawFrame(307, easingEffect, blurEffect, 17, 0);
							break;
						case 2:
							drawFrame(308, easingEffect, blurEffect, 17, 0);
							break;
						case 3:
							// Both effects are active, so two icons are drawn side by side, 12 px
							// left of centre and 1 px left of centre.
							int relativeLuminanceEffect = easingEffect - 12;
							drawFrame(308, relativeLuminanceEffect, blurEffect, 20, 0);
							relativeLuminanceEffect += 11;
							drawFrame(307, relativeLuminanceEffect, blurEffect, 20, 0);
							break;
					}
				}
			} else if (v != 0) {
				drawFrame(303, easingEffect, easingEffect1, 17, 0);
				drawFrame(309, easingEffect, easingEffect1 + 2, 17, 0);
			}
		}
	}

	private static void drawEnemyIcons(int idx, int a, int b) {
		int mode = 0;
		int highBits = 0;
		int lowBits = 0;

		// The first int of each cell pair packs two frame offsets: the high 16 bits for base 311
		// and the low 16 bits for base 314.
		highBits = (cellFlags[edgeData[idx * 3 + 0] * 2 + 0] & 0xFFFF0000) >> 16;
		drawFrame(311 + highBits, a, b, 20, mode);
		drawEnemyBadge(edgeData[idx * 3], a, b);

		lowBits = cellFlags[edgeData[idx * 3 + 0] * 2 + 0] & 0x0000FFFF;
		drawFrame(314 + lowBits, a + 4, b - 16, 20, mode);
		drawEnemyStatus(idx, a, b);
	}

	private static void drawEnemyBadge(int u, int a, int b) {
		// This reads the cell one row above u. The badge shows only when both top flag bits of
		// that cell are set.
		int t = (cellFlags[(u - playerState[9]) * 2 + 1] & 0xC0000000);

		if (t != 0xC0000000)
			return;

		drawFrame(255, a, b, 20, 0);
	}

	private static void drawLetterbox() {
		int e = 0;
		int v = 320;
		int w;
		int a;
		int b;

		graphics.setColor(0);

		// The screen is 240x320. Everything outside the map area is painted black. e and v bound
		// the band between the top and bottom bars, so the side bars only cover that band.
		if ((w = 17 + playerState[10] * 34 + 34) < 320) {
			if ((b = viewport[1] - viewport[5] - 17) > 0) {
				e = b;
				graphics.fillRect(0, 0, 240, b);
			}

			if ((a = b + w) < 320) {
				v = a;
				graphics.fillRect(0, a, 240, 320 - a);
			}
		}

		if (playerState[9] * 34 < 240) {
			if ((b = viewport[0] - viewport[4]) > 0)
				graphics.fillRect(0, e, b, v - e);

			if ((a = b + playerState[9] * 34) < 240)
				graphics.fillRect(a, e, 240 - a, v - e);
		}
	}

	private static void drawMapRow() {
		int u = 0 + coinY;
		int v = viewport[1] + rowOf(u) * 34 - viewport[5];
		int a;
		int b;
		int t;

		if (v > 0) {
			a = viewport[0] + colOf(u) * 34 - viewport[4];

			for (b = coinY; b <= coinsCollected; a += 34, ++b, ++u) {
				t = cellFlags[u * 2 + 0];

				if (t == 253)
					t = 252;

				drawAnchoredFrame(t, a, v, 36, 34, 17, 0, 0);
			}
		}
	}

	private static void drawMap(boolean shouldDrawGems) {
		int u = 0 + coinY;
		int a = viewport[0] + colOf(u) * 34 - viewport[4];
		int b = viewport[1] + rowOf(u) * 34 - viewport[5];
		// v is the number of columns skipped in each row. Adding it after a row moves u to the
		// first drawn column of the next row. Example: 10 columns with 2..6 drawn gives v = 5, and
		// 5 steps plus 5 comes to the next row, same column.
		int v = playerState[9] - (coinsCollected - coinY + 1);
		int w = b;
		int t;
		byte s;

		for (int i = 0; i <= playerState[10] - 1; ++i) {
			int c = a;

			for (int j = coinY; j <= coinsCollected; c += 34, ++j, ++u)
				if ((cellFlags[u * 2 + 1] & 0x80000000) == 0x80000000) {
					if (shouldDrawGems) {
						int y1 = w - 17;

						// When both top bits are set, the low 27 bits hold the index passed to
						// drawEnemyIcons.
						t = (cellFlags[u * 2 + 1] & 0xC0000000) == 0xC0000000 ? 1 : 0;
						s = (byte) t;

						if ((cellFlags[(u - playerState[9]) * 2 + 1] & 0x80000000) != 0x80000000)
							drawFrame(249, c, y1, 36, 0);

						if (s != 0)
							drawEnemyIcons(cellFlags[u * 2 + 1] & 0x7FFFFFF, c, y1);
						else {
							drawFrame(cellFlags[u * 2 + 0], c, y1, 20, 0);
							drawEnemyBadge(u, c, y1);
						}

						if ((cellFlags[(u + playerState[9]) * 2 + 1] & 0x80000000) != 0x80000000)
							drawFrame(246 + s, c, y1 + 34, 20, 0);

						// Bits 29, 28 and 27 each add their own marker on top of the cell.
						if ((cellFlags[u * 2 + 1] & 0x20000000) == 536870912)
							drawFrame(302, c + 17, y1 - 16, 3, 0);
						if ((cellFlags[u * 2 + 1] & 0x10000000) == 268435456)
							drawFrame(301, c + 17, y1 + 17, 33, 0);
						if ((cellFlags[u * 2 + 1] & 0x08000000) == 134217728)
							drawFrame(310, c + 17, y1 + 17, 3, 0);
					}
				} else if (!shouldDrawGems)
					drawFrame(cellFlags[u * 2 + 0], c, w, 20, 0);

			w += 34;
			u += v;
		}
	}

	private static void drawCursorSprite() {
		// The cursor is hidden only while playerState[8] is negative and the cursor sits exactly
		// on the player's cell anchor.
		if (playerState[8] >= 0 || colOf(playerState[0]) * 34 + 17 != cursor2.x
				|| rowOf(playerState[0]) * 34 + 34 != cursor2.y)
			drawFrame(cursor2.frame, viewport[0] + cursor2.x - viewport[4], viewport[1] + cursor2.y - viewport[5],
					33, 0);
	}

	private static void drawHud() {
		drawFrame(319, 0, 320, 36, 0);
		drawNumber(3, playerState[5], 0, 57, 298, 24);
		drawNumber(3, playerState[3], 0, 117, 298, 24);
		drawCounter(127, playerState[7], 1);
	}

	private static void showIntro() {
		openDialog(1, labels[115], -1);

		if (saveData[3] == 0) {
			saveData[3] = 1;

			saveSettings();
			updateFlagsB();
		}
	}

	private static void loadEnemyData() {
		sortedOrder = readIntArray(0, 2546, 420, (int[]) null);
		// 0 when enemy data is present, -1 when it is empty.
		playerState[13] = (sortedOrder.length > 0 ? 1 : 0) - 1;
	}

	private static void initGame3() {
		loadSprite(12);
		loadImages(8);
		loadSprite(13);
		loadSoundGroup(3);

		playerState = new int[15];
		playerState[14] = 0;

		loadMapLayout();
		initHudLayout();
		loadResources();
		initUnitSlots();
		initUnitStatus();
		allocTweens(5);
		loadEnemyData();
		computeVisibleRange();

		initialized = true;
		itemTimer = 400;
		blockCount = 175;
		timers[1] = 90000;
	}

	private static void releaseGame() {
		playerState[13] = -1;
		sortedOrder = null;

		freeTweens();

		buildingSlots = bulletTable = bulletVy = (int[]) null;
		resetTween(cursor2);
		cursor2 = null;

		bulletX = cellLinks = attackSlots = (int[]) null;
		bulletData = viewport = edgeData = (int[]) null;
		cellFlags = cellTypes = (int[]) null;
		playerState = (int[]) null;

		stopSoundGroupSafe(3);
	}

	private static void tryAutoAdvance(int cell) {
		if (timers[3] == 0 && timers[0] < timers[1] && playerState[8] >= 0 && !canUseItem(cell) && hasTargetInDirection())
			resolveTargets();
	}

	private static boolean checkFlagSet(int r) {
		// This returns true whenever bit 27 is set, whether or not resolveTargets ran.
		if ((r & 0x08000000) == 134217728) {
			if (timers[3] == 0 && timers[0] < timers[1] && playerState[8] >= 0)
				resolveTargets();
			return true;
		}

		return false;
	}
	
	private static boolean updateState3() {
		boolean t = true;
		int penalty;

		if (gameState == 1) {
			if (!checkDialogTimeout()) {
				if (!isSelected()) {
					penalty = 0;

					if (randomUpTo(1) == 1)
						penalty = 1;

					openDialog(3 - penalty, substituteArgument(labels[116], formatCount(roundToHundreds(computeScaledSize()))), -1);
				} else
					initSlotDefaults(timers);
			}
		} else if (gameState == 2 || gameState == 3) {
			if (!checkDialogTimeout()) {
				initSlotDefaults(timers);
			}
		} else {
			updateDayCycle();
			updateCursorMove();

			if (stepViewScroll(viewport)) {
				computeVisibleRange();
			}

			runScriptUntilTick();
			updateTargets();
			advanceAllBullets();
			updateSlots();
			updateAllTweens();

			needsRedraw2 = true;

			if (gameState == 5 || gameState == 6) {
				t = checkDialogTimeout();
			} else {
				checkDialogTimeout();

				if (timers[0] >= timers[1]) {
					penalty = 0;

					if (randomUpTo(1) == 1)
						penalty = 1;

					openDialog(6 - penalty, labels[120], 3000);
				} else if (timers[1] - timers[0] <= 10000
						&& timers[1] - timers[0] + (timers[0] - lastTick) > 10000)
					playSoundEffect(40, 1);
			}
		}

		// This is false only in states 5 and 6 when checkDialogTimeout returns false.
		return t;
	}

	private static void drawScene() {
		drawLetterbox();
		drawMapRow();
		drawMap(false);

		int v = 0;
		int u = (cursor2.y - 1) / 34 * playerState[9] + (cursor2.x - 1) / 34;
		int w = rowOf(u);

		// nas duas primeiras linhas o cursor fica atras dos objetos do mapa
		if (w < 2)
			v = 1;

		if (v != 0)
			drawCursorSprite();

		drawMap(true);
		drawWarnings();

		if (v == 0)
			drawCursorSprite();

		drawAllTweens();
		drawHud();
		drawSoftKeys(-1, -1);
	}
	
	/**
	 * Converte uma coordenada em pixels no indice da faixa de 32 px.
	 *
	 * @param j Coordenada (px)
	 *
	 * @return Indice da faixa.
	 */
	private static int tileToIndex(int j) {
		// This holds for j >= -96. From -96 to -1 it gives bands 0..2, and from 0 up it gives 3
		// onward. Example: -40 gives 56/32 = 1, and 40 gives 3 + 1 = 4.
		return (j < 0 ? (j - -96) / 32 : 3 + j / 32);
	}
	
	private static void setPlayerCell(int u) {
		if (playerState[0] == u)
			return;

		playerState[0] = u;
		playerState[1] = timers[0];

		needsRedraw2 = true;
		cursorDirty = true;
	}

	private static void assignSlot(int i, int kind) {
		// The kind is cleared first, so an early return when stock runs out leaves the slot empty
		// instead of keeping its old kind.
		if (cellLinks[(i * 4) + 0] != -1)
			cellLinks[(i * 4) + 0] = -1;

		switch (kind) {
			case 1:
				if (playerState[18] <= 0)
					return;

				--playerState[18];
				++playerState[6];

				cellLinks[(i * 4) + 3] = randomUpTo(2);
				break;
			case 2:
				if (playerState[19] <= 0)
					return;

				--playerState[19];
				++playerState[7];

				cellLinks[(i * 4) + 3] = randomUpTo(2);
				break;
		}

		cellLinks[(i * 4) + 0] = kind;
		++playerState[5];
	}

	private static boolean spawnEnemy() {
		if (playerState[2] <= 0)
			return false;

		for (int i = 0; i < 10; ++i) {
			if (edgeData[i * 6] == 0) {
				initTween(units[i], -144, 167, i);

				units[i].frame = 111;
				units[i].flags |= (int) 0x80000000;
				edgeData[i * 6] = 2;

				switch (randomUpTo(2)) {
					case 1:
						edgeData[i * 6 + 5] = 80;
						break;
					case 2:
						edgeData[i * 6 + 5] = 112;
						break;
					default:
						edgeData[i * 6 + 5] = 40;
						break;
				}

				edgeData[i * 6 + 4] = 0;
				setTweenTrack(units[i], cellXs);
				// The value is always 1 or 2, which is above 0, so removeEnemy accepts every
				// spawned enemy.
				edgeData[i * 6 + 1] = (randomUpTo(100) <= 30 ? 1 : 0) + 1;
				edgeData[i * 6 + 2] = randomInRange(6000, 15000);
				--playerState[2];

				// insere o novo inimigo no inicio da ordem e desloca os demais
				int k = i;
				// edgeData[k*6+3] stores each enemy's position in sortedOrder, and it is rewritten
				// for every entry that moves. The list stays packed, with -1 after the last entry.
				int cur = sortedOrder[0];

				sortedOrder[0] = k;
				edgeData[k * 6 + 3] = 0;
				k = 1;

				while (k < 10 && cur != -1) {
					int tmp = sortedOrder[k];

					sortedOrder[k] = cur;
					cur = tmp;
					edgeData[sortedOrder[k] * 6 + 3] = k;
					++k;
				}

				return true;
			}
		}

		return false;
	}

	private static void removeEnemy(int idx) {
		if (edgeData[idx * 6] == 0)
			return;
		if (edgeData[idx * 6 + 1] <= 0)
			return;

		edgeData[idx * 6] = 0;

		resetTween(units[idx]);

		++playerState[2];

		int a;
		
		// Later entries move one place left to close the gap, and their stored positions follow.
		// The freed last place becomes -1.
		for (a = edgeData[idx * 6 + 3]; a < 9 && sortedOrder[a + 1] != -1; ++a) {
			sortedOrder[a] = sortedOrder[a + 1];
			edgeData[sortedOrder[a] * 6 + 3] = a;
		}

		sortedOrder[a] = -1;

		// When the first enemy comes back to the pool, the next spawn is set 500 to 4500 ms from
		// now.
		if (playerState[2] == 1)
			playerState[3] = (playerState[2] > 0 ? timers[0] + randomInRange(500, 4500) : -1);
	}

	/**
	 * A point on the two-leg path becomes one distance along it. The spawn point (-144, 167) gives
	 * 0, and anything below y = 199 is off the path (-1).
	 */
	private static int computeTrackPosition(int x, int y) {
		if (y > 199)
			return -1;

		int k = x + 144;

		if (x < 80)
			k += y - 167;
		else
			k += 32 + (199 - y);

		return k;
	}

	/**
	 * The track is blocked when another active unit lies within half a frame width either side of
	 * k - offset.
	 */
	private static boolean isTrackFree(int slot, int x, int y, int offset) {
		int k = computeTrackPosition(x, y);
		int hw = getFrameWidth(units[slot].frame);
		int lo = k - offset - hw;
		int hi = k - offset + hw;

		for (int i = 0; i < 10; ++i) {
			if (i != slot && edgeData[i * 6] != 0) {
				int e = computeTrackPosition(units[i].x, units[i].y);

				if (e != -1 && lo <= e && e <= hi)
					return false;
			}
		}

		return true;
	}

	private static boolean isSlotReady(int i) {
		int t = cellLinks[(i * 4) + 1];

		// Field +1 of a slot holds an enemy index and +2 a start time. The slot is ready once that
		// enemy's delay (6000 to 15000 ms, set at spawn) has passed since the start.
		return !(timers[0] < cellLinks[(i * 4) + 2] + edgeData[(t * 6) + 2]);
	}

	private static void loadLevelData() {
		cellTypes = readIntArray(0, 5534, 336, (int[]) null);
		cellFlags = readIntArray(0, 5870, 336, (int[]) null);
		cursor2 = new Sprite();

		initTween(cursor2, -80, 286, 0);

		cursor2.frame = 93;
		cursor2.flags |= (int) 0x80000000;
		currentView = 1;

		setTweenTrack(cursor2, cellFlags);

		playerState[18] = 25;
		playerState[19] = 10;
		playerState[20] = 0;
	}

	private static void initEnemies() {
		units = new Sprite[10];
		edgeData = new int[60];
		sortedOrder = new int[10];

		for (int i = 0; i < 10; ++i) {
			units[i] = new Sprite();
			edgeData[i * 6] = 0;
			sortedOrder[i] = -1;
		}

		playerState[2] = 10;
		playerState[3] = (playerState[2] > 0 ? timers[0] + randomInRange(500, 4500) : -1);
		playerState[4] = -1;
	}

	/**
	 * blob[0] is the record count. Each record is a length n followed by 2n ints. A random number
	 * of records is skipped, and the index of the next record's length is returned. Example: {3,
	 * 1, a, b, ...} with one record skipped returns 4.
	 */
	private static int skipDataBlock(int[] blob) {
		int idx = 0;

		++idx;

		int count = randomUpTo(blob[0] - 1);

		for (int i = 0; i < count; ++i) {
			int len = (int) blob[idx++] << 1;
			idx += len;// skip
		}

		return idx;
	}

	private static void initSlots() {
		playerState[5] = 0;
		playerState[6] = 0;
		playerState[7] = 0;
		playerState[8] = 0;
		// There are 6 slots of 4 ints each: kind, enemy index, start time, random variant.
		cellLinks = new int[24];

		int c = 0;

		// The first three slots take kind 2 and the next three kind 1. All fields are reset to -1
		// first, because assignSlot may return early and leave them as they are.
		for (c = 0; c < 3; ++c) {
			cellLinks[c * 4 + 1] = -1;
			cellLinks[c * 4 + 2] = -1;
			cellLinks[c * 4 + 0] = -1;

			assignSlot(c, 2);
		}

		int k = 0;
		c = 3;

		while (k < 3) {
			cellLinks[c * 4 + 1] = -1;
			cellLinks[c * 4 + 2] = -1;
			cellLinks[c * 4 + 0] = -1;

			assignSlot(c, 1);
			++k;
			++c;
		}
	}

	private static void setView(int view) {
		// Returning early here keeps the cursor's animation track from restarting when the view is
		// unchanged.
		if (currentView == view)
			return;

		currentView = view;

		switch (currentView) {
			case 1:
				setTweenTrack(cursor2, cellFlags);
				break;
			case 2:
				setTweenTrack(cursor2, cellTypes);
				break;
		}
	}

	/** Objeto animado: posicao (px), quadro atual e trilha de animacao */
	static final class Sprite {
		public int x;
		public int y;
		public int frame;
		public int flags;
		public int trackIndex;
		public int trackStep;
		public int trackTime;
		public int[] track;
	}

}
