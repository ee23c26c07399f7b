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
