import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   /**
    * PLTE, tRNS, IEND and IDAT are PNG chunk type tags, matched byte for byte against chunk
    * headers in the stream.
    */
   public static int[] pngPalette;
   public static int pngWidth;
   public static int pngHeight;
   public static final byte[] paletteChunkType = "PLTE".getBytes();
   public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
   public static final byte[] iendChunkType = "IEND".getBytes();
   public static final byte[] idatChunkType = "IDAT".getBytes();
   public static byte[] inputBuffer = new byte[65788];
   public static int zlibInputFilePos;
   public static byte[] outputBuffer = new byte[65788];
   public static int filteredBufferIndex;
   public static int currentScreen = -1;
   public static int nextScreen = -1;
   public static int screenStep = 0;
   public static int frameCount;
   public static int keyState;
   public static int keyPressed;
   public static int keyReleased;
   public static boolean paused;
   public static int lastTick;
   public static byte[] saveData;
   public static boolean soundOn;
   public static boolean vibrationOn;
   public static String[] texts = new String[138];
   public static DataInputStream dataStream;
   public static int scrollX;
   public static int scrollY;
   public static int scrollTargetX;
   public static int scrollTargetY;
   public static boolean scrolling;
   public static int levelNumber;
   public static int[] timers;
   public static int alertStartTime;
   /**
    * Indices used here: [1] and [2] hold the cell in each hand or -1 when empty, [3] is the time
    * the column-3 marker starts, [5] counts free slots, [7] is the next spawn time, [8] is the
    * candidate action and [9] the queued one, with 0 meaning none.
    */
   public static int[] gameState;
   public static int[] itemTypes;
   /**
    * Five ints per cell: [0] item type, [1] serve time, [2] zeroed when an attack interval ends,
    * [3] start of the current interval, [4] reward, with the high bit set for a fast serve.
    */
   public static int[] cellFlags;
   public static int[] enemyTypes;
   public static int[] sortedOrder;
   /**
    * Eight ints per unit: [0] type or -1 when empty, [1] animation state, [2] -2 while waiting for
    * a slot, [3] timer code, [4] linked slot or -1, [5] index in sortedOrder, [6] step countdown,
    * [7] overlay frame offset.
    */
   public static int[] enemies;
   /**
    * Three ints per slot: [0] unit or -1, [1] -1 free, -2 approaching, -3 departing, or the time
    * the unit sat down, [2] delivered cell or -1.
    */
   public static int[] slots;
   public static int[] dragOffsets;
   public static Sprite cursor2;
   public static Sprite[] enemySprites;
   public static int cursorX;
   public static int cursorY;
   public static int cursorStep;
   public static int hintX;
   public static int hintY;
   public static boolean hintShown;
   public static int[] walkFrames;
   public static int[] attackFrames;
   public static int[] deathFrames;
   public static int[] cellXs;

   // The high bits of the action select its kind, the low 16 bits hold a column or slot.
   private static boolean isPlacementValid(int type) {

      switch (type & 0xFFFF0000) {

         case 65536: {
            int row = (30 + (type & 0xFFFF) * 60) / 60;
            int gy = max(0, min(row, 3));

            switch (gy) {
               case 3: {
                  boolean unitGUnplaced = (gameState[1] == -1 && gameState[2] == -1);

                  return !unitGUnplaced;
               }

               default: {
                  if (gameState[1] != -1 && gameState[2] != -1) {
                     return false;
                  }

                  int count = countUnitsOfType(gy);

                  return (count > 1 || (count == 1 && findLinkedSlot(gy) == -1));
               }
            }
         }

         case 131072: {
            int slot = type & 0xFFFF;
            boolean slotHasChildSlot = (slots[(slot * 3) + 2] != -1);
            int parentUnitSlot = slots[(slot * 3)];
            boolean isParentOnAttackCooldown = parentUnitSlot != -1 && isUnitAttackReady(parentUnitSlot);

            if (isParentOnAttackCooldown || (slotHasChildSlot && (gameState[1] == -1 || gameState[2] == -1)))
               return true;

            return false;
         }

         case 262144:
         case 524288: {
            return true;
         }

         default: {
            return false;
         }
      }
   }

   private static void queuePending() {
      gameState[9] = gameState[8];
   }

   private static int takePending() {
      if (gameState[9] == 0)
         return 0;
      int p = gameState[9];
      gameState[9] = 0;
      return p;
   }

   private static void applyPending() {
      int p;
      if ((p = takePending()) != 0) {
         if (!isPlacementValid(p)) {
            checkPairedSelection();
            return;
         }
      } else {
         return;
      }
      switch (p & 0xFFFF0000) {
         case 65536: {
            int i = (30 + (p & 0xFFFF) * 60) / 60;
            int gy = max(0, min(i, 3));

            switch (gy) {
               case 3:
                  releaseSelectedSlots();
                  break;

               default:
                  queueSelection(gy);
            }
            break;
         }

         case 131072: {
            int slot = p & 0xFFFF;
            int parentUnitSlot = slots[(slot * 3)];
            if (parentUnitSlot != -1)
               unlinkUnitSlot(parentUnitSlot);
            collectAttackReward(slot);
            break;
         }
      }
   }

   private static void linkEnemy(int numUnitIdx, int slot) {
      enemies[(numUnitIdx * 8) + 4] = slot;
      slots[slot * 3] = numUnitIdx;
      slots[(slot * 3) + 1] = -2;
      gameState[5] -= 1;
   }

   private static void resetCooldown(int slot) {
      int numUnitIdx = slots[slot * 3];

      slots[(slot * 3) + 1] = timers[0];
      enemies[(numUnitIdx * 8) + 3] = -timers[0];
   }

   private static void markDeparting(int slot) {
      if (slots[(slot * 3) + 1] < 0)
         return;
      slots[(slot * 3) + 1] = -3;
   }

   private static void clearDeparting(int slot) {
      if (slots[(slot * 3) + 1] != -3)
         return;
      int numUnitIdx = slots[(slot * 3)];

      slots[(slot * 3)] = -1;
      slots[(slot * 3) + 1] = -1;
      gameState[5] += 1;
      enemies[(numUnitIdx * 8) + 4] = -1;
      enemies[(numUnitIdx * 8) + 2] = -1;
   }

   private static void spawnEnemy(int numUnitIdx, int slot) {
      int uiAttackTimeDepletedPercentageValue = 0;

      if (enemies[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -enemies[(numUnitIdx * 8) + 3])
         uiAttackTimeDepletedPercentageValue = min(100, (timers[0] - -enemies[(numUnitIdx * 8) + 3]) * 100 / enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 1]);

      // Worked example: a 20% depleted wait with a bonus of 50 gives 100 + 80*50/100 = 140, and an
      // item value of 30 gives 140*30/100 = 42.
      int reward = (100 + (100 - uiAttackTimeDepletedPercentageValue) * enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 3] / 100) * itemTypes[(cellFlags[(slot * 5)] * 2) + 1] / 100;
      // Serves made before 36% of the wait has passed carry the high bit, which drawUnits reads to
      // show the tag for 1000 time units.
      cellFlags[(slot * 5) + 4] = (uiAttackTimeDepletedPercentageValue <= 35) ? (0x80000000 | reward) : reward;
      // From here the unit counts as served at this cell, so updateTimer switches to the
      // attack-interval branch.
      enemies[(numUnitIdx * 8) + 3] = slot + 1;
      cellFlags[(slot * 5) + 1] = timers[0];
      cellFlags[(slot * 5) + 3] = timers[0];
      playSoundEffect(16, 1);
   }

   private static int updateTimer(int numUnitIdx) {
      int slot;

      // enemies[+3] encodes three states: positive is served at cell value-1 (the +1 keeps cell 0
      // apart from idle), negative is minus the time waiting begins, and 0 is idle.
      if ((slot = (enemies[(numUnitIdx * 8) + 3] > 0) ? enemies[(numUnitIdx * 8) + 3] - 1 : -1) != -1) {
         int attackInterval = enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 2];
         int elapsed;

         if ((elapsed = timers[0] - cellFlags[(slot * 5) + 3]) >= attackInterval) {
            // Advancing by the interval rather than setting the time to now keeps later intervals
            // on the same schedule when a frame runs late.
            cellFlags[(slot * 5) + 3] += attackInterval;
            cellFlags[(slot * 5) + 2] = 0;
            if (enemies[(numUnitIdx * 8) + 4] != -1)
               slots[(enemies[(numUnitIdx * 8) + 4] * 3) + 2] = slot;
            if (randomUpTo(100) <= enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 4]) {
               enemies[(numUnitIdx * 8) + 3] = -(timers[0] + randomInRange(enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 5], enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 6]));
            } else {
               enemies[(numUnitIdx * 8) + 3] = 0;
            }
         }

      } else if (enemies[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -enemies[(numUnitIdx * 8) + 3]) {
         int attackStart = -enemies[(numUnitIdx * 8) + 3];

         int attackElapsed;
         if ((attackElapsed = timers[0] - attackStart) >= enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 1]) {
            enemies[(numUnitIdx * 8) + 3] = 0;
            playSoundEffect(20, 1);
         } else if (attackStart >= alertStartTime) {
            playSoundEffect(19, 1);
         }
      }
      return enemies[(numUnitIdx * 8) + 3];
   }

   private static int findFreeSlot() {
      if (gameState[5] <= 0)
         return -1;

      for (int i = randomUpTo(3), validated = 0; validated < 4;) {
         if (slots[i * 3] == -1)
            return i;
         if (++i >= 4)
            i = 0;

         validated++;
      }

      return -1;
   }

   // The high bit marks a state change whose animation has not been applied yet.
   private static boolean setUnitState2(int numUnitIdx, int nextState) {
      // Returns false only when the state is already settled, so callers act only after any
      // pending change has been applied. Returns true while a change is pending or has just
      // started.
      if (enemies[(numUnitIdx * 8) + 1] == nextState)
         return false;
      if ((enemies[(numUnitIdx * 8) + 1] & 0x80000000) == Integer.MIN_VALUE)
         return true;

      enemies[(numUnitIdx * 8) + 1] = (0x80000000 | nextState);
      switch (nextState) {
         case 1:
            seekTweenLabel(enemySprites[numUnitIdx], 5);
            break;

         case 2:
            seekTweenLabel(enemySprites[numUnitIdx], 6);
            break;

         case 3:
            seekTweenLabel(enemySprites[numUnitIdx], 7);
            break;

         case 4:
            seekTweenLabel(enemySprites[numUnitIdx], 4);
         // Case 4 falls through to default, which does nothing.
         default:
            break;
      }

      return true;
   }

   private static void playUnitAnim(int numUnitIdx) {
      if ((enemies[(numUnitIdx * 8) + 1] & 0x80000000) != Integer.MIN_VALUE)
         return;

      // Clears the pending bit before switching, so the switch sees the plain state number.
      enemies[(numUnitIdx * 8) + 1] &= 0x7fffffff;
      switch (enemies[(numUnitIdx * 8) + 1]) {
         case 1:
            setTweenTrack(enemySprites[numUnitIdx], walkFrames);
            break;

         case 2:
            setTweenTrack(enemySprites[numUnitIdx], cellXs);
            break;

         case 3:
            setTweenTrack(enemySprites[numUnitIdx], attackFrames);
            break;

         case 4:
            setTweenTrack(enemySprites[numUnitIdx], deathFrames);
         default:
            break;
      }
   }

   private static void advanceUnit2(int numUnitIdx, int isDirectionReversed) {
      enemies[(numUnitIdx * 8) + 6] += isDirectionReversed;
      seekTweenLabel(enemySprites[numUnitIdx], 3);
   }

   private static boolean countdownExpired(Sprite unit) {
      int numUnitIdx = unit.index;

      enemies[(numUnitIdx * 8) + 6] -= 1;
      return (enemies[(numUnitIdx * 8) + 6] <= 0);
   }

   private static void updateUnitMovement(int numUnitIdx) {
      // The unit only decides its next move when its sprite is not busy: the 0x10000000 flag is
      // clear, and either the 0x40000000 flag is clear or the current track value is 1.
      if ((enemySprites[numUnitIdx].flags & 0x10000000) != 0x10000000 && ((enemySprites[numUnitIdx].flags & 0x40000000) != 0x40000000 || enemySprites[numUnitIdx].trackValues[enemySprites[numUnitIdx].flags & 0xFFFF] == 1)) {

         if (enemies[(numUnitIdx * 8) + 4] != -1) {
            int slot = enemies[(numUnitIdx * 8) + 4];

            switch (slots[(slot * 3) + 1]) {
               case -3: {
                  if (!setUnitState2(numUnitIdx, 1)) {
                     clearDeparting(slot);
                     seekTweenLabel(enemySprites[numUnitIdx], 9);
                  }
                  break;
               }

               case -2: {
                  int cuidSlotHeight;

                  // Slot columns are 60 wide with centres at 30, 90, 150 and 210. A unit at x 210
                  // heading for slot 1 steps (90-210)/60 = -2 columns.
                  if ((cuidSlotHeight = (30 + slot * 60)) != enemySprites[numUnitIdx].x) {
                     if (!setUnitState2(numUnitIdx, 2)) {
                        advanceUnit2(numUnitIdx, (cuidSlotHeight - enemySprites[numUnitIdx].x) / 60);
                     }
                  } else {
                     if (215 == enemySprites[numUnitIdx].y) {
                        if (!setUnitState2(numUnitIdx, 1)) {
                           seekTweenLabel(enemySprites[numUnitIdx], 8);
                        }
                     } else {
                        // Arriving at the slot with y off 215 stores the seat time, which moves
                        // slot state out of -2 and starts the unit's wait.
                        resetCooldown(slot);
                        return;
                     }
                  }
                  break;
               }

               default: {
                  // A seated unit leaves only once its timer code is 0, meaning it is neither
                  // served nor waiting.
                  if (enemies[(numUnitIdx * 8) + 3] != 0)
                     return;
                  markDeparting(slot);
                  break;
               }
            }
         } else {
            if (enemies[(numUnitIdx * 8) + 2] == -2) {
               if (!setUnitState2(numUnitIdx, 1)) {
                  int freeSlot;

                  // With no free slot the unit is removed right away and no slot count changes.
                  if ((freeSlot = findFreeSlot()) == -1) {
                     releaseUnitSlot(numUnitIdx);
                     return;
                  }
                  enemies[(numUnitIdx * 8) + 2] = timers[0];
                  linkEnemy(numUnitIdx, freeSlot);
                  advanceUnit2(numUnitIdx, (enemySprites[numUnitIdx].y - 215) / 60);
               }
            } else {
               if (enemySprites[numUnitIdx].y == 215) {
                  if (enemySprites[numUnitIdx].x != 210) {
                     if (!setUnitState2(numUnitIdx, 2)) {
                        advanceUnit2(numUnitIdx, (210 - enemySprites[numUnitIdx].x) / 60);
                     }
                  } else {
                     if (!setUnitState2(numUnitIdx, 3)) {
                        // From y 215 to the exit row at 455 is (455-215)/60 = 4 steps.
                        advanceUnit2(numUnitIdx, (455 - enemySprites[numUnitIdx].y) / 60);
                     }
                  }
               } else {
                  if (enemySprites[numUnitIdx].y == 455) {
                     releaseUnitSlot(numUnitIdx);
                     return;
                  }
                  return;
               }
            }
         }
      }
      // After stepping the tween, a newly idle sprite applies its pending animation and decides
      // again. The call repeats until the sprite is busy or a branch returns.
      runTweenTrack(enemySprites[numUnitIdx], 4);
      if ((enemySprites[numUnitIdx].flags & 0x10000000) != 0x10000000 && ((enemySprites[numUnitIdx].flags & 0x40000000) != 0x40000000 || enemySprites[numUnitIdx].trackValues[enemySprites[numUnitIdx].flags & 0xFFFF] == 1)) {
         if ((enemies[(numUnitIdx * 8) + 1] & 0x80000000) == Integer.MIN_VALUE) {
            playUnitAnim(numUnitIdx);
         }
         updateUnitMovement(numUnitIdx);
      }
   }

   private static void reorderUnit2(int numUnitIdx, int previousHeightBlock) {
      int unitHeightBlock;

      // sortedOrder stays sorted by ascending y with -1 entries only at the end, and enemies[+5]
      // mirrors each unit's index. Both must be updated together on every swap.
      if ((unitHeightBlock = enemySprites[numUnitIdx].y) < previousHeightBlock) {

         for (int heightBlockIdx = enemies[(numUnitIdx * 8) + 5] - 1; heightBlockIdx >= 0 && enemySprites[sortedOrder[heightBlockIdx]].y > unitHeightBlock; heightBlockIdx--) {
            int temp;

            temp = sortedOrder[heightBlockIdx];
            sortedOrder[heightBlockIdx] = sortedOrder[heightBlockIdx + 1];
            sortedOrder[heightBlockIdx + 1] = temp;

            enemies[(sortedOrder[heightBlockIdx] * 8) + 5] = heightBlockIdx;
            enemies[(sortedOrder[heightBlockIdx + 1] * 8) + 5] = heightBlockIdx + 1;
         }
      } else {

         for (int heightBlockIdx = enemies[(numUnitIdx * 8) + 5] + 1; heightBlockIdx < 4; heightBlockIdx++) {

            if (sortedOrder[heightBlockIdx] == -1)
               break;
            if (enemySprites[sortedOrder[heightBlockIdx]].y >= unitHeightBlock)
               break;
            int temp;

            temp = sortedOrder[heightBlockIdx];
            sortedOrder[heightBlockIdx] = sortedOrder[heightBlockIdx - 1];
            sortedOrder[heightBlockIdx - 1] = temp;

            enemies[(sortedOrder[heightBlockIdx] * 8) + 5] = heightBlockIdx;
            enemies[(sortedOrder[heightBlockIdx - 1] * 8) + 5] = heightBlockIdx - 1;
         }
      }
   }

   private static void updateUnits() {
      // Once gameState[6] is no longer positive, the next spawn time becomes -1.
      if (timers[0] >= gameState[7]) {
         spawnNextUnit();
         gameState[7] = (gameState[6] > 0) ? (timers[0] + randomInRange(500, 5500)) : -1;
      }

      for (int numUnitIdx = 0; numUnitIdx < 4; numUnitIdx++) {

         if (enemies[numUnitIdx * 8] != -1) {
            updateTimer(numUnitIdx);

            int prevHeightBlock;

            prevHeightBlock = enemySprites[numUnitIdx].y;
            updateUnitMovement(numUnitIdx);

            // The unit may have been released during movement, so it is checked again before
            // reordering.
            if (enemies[(numUnitIdx * 8)] != -1 && prevHeightBlock != enemySprites[numUnitIdx].y)
               reorderUnit2(numUnitIdx, prevHeightBlock);
         }
      }
   }

   private static void drawLabel(int x, int y, int width, int label) {

      int centerX = x + (width >> 1);

      drawFrame(384, centerX, y, 33, 0);
      drawFrame(label, centerX, y - 15, 3, 0);
   }

   private static void drawGrid(int x, int y, int width, int height, int spriteId) {

      tileSprite(387, x + 1, y + ((height >> 1) - 12), width - 2, 25);
      int w = getFrameWidth(spriteId);
      int h = getFrameHeight(spriteId);
      // Fits as many frames as possible with a 1 px gap. Example: height 28 with h 13 gives 29/14
      // = 2 rows.
      int rows = max(1, (height + 1) / (h + 1));
      int cols = max(1, (width + 1) / (w + 1));
      // Shift binds looser than addition, so this halves the whole block height (rows*h + rows-1).
      int rowY = y + (height - (rows * h + (rows - 1) >> 1));

      for (int iy = 0; iy < rows; iy++) {

         // Centres the row horizontally. Example: width 60 and w 11 give 5 columns using 59 px, so
         // the offset is (60-59)>>1 = 0.
         int cellX = x + (width - (cols * w) - (cols - 1) >> 1);

         for (int ix = 0; ix < cols; ix++) {
            drawFrame(spriteId, cellX, rowY, 36, 0);
            cellX += w + 1;
         }
         rowY += h + 1;
      }
   }

   private static void drawBackground2() {
      tileSprite(383, 0, 0, 240, 40);
   }

   private static void drawScreen2() {
      drawBackground2();

      int x = 0;
      int start = 381;

      // alternate between frames 381 and 382
      do {
         drawFrame(start, x, 0, 17, 0);
         int next = 0;
         if (start == 381) {
            next = 1;
         }
         start = next + 381;
         x += 36;
      } while ((x + 7) < 240);

      tileSprite(385, 0, 40, 240, 28);

      int labelX = 0;
      drawFrame(388, 210, 68, 33, 0);

      for (int castle = 0; castle < 3; castle++) {
         drawLabel(labelX, 40, 60, itemTypes[castle * 2] + 1);
         drawGrid(labelX, 40, 60, 28, itemTypes[castle * 2]);
         labelX += 60;
      }

      tileSprite(386, 0, 68, 240, 40);
      tileSprite(411, 0, 108, 240, 35);
      tileSprite(412, 0, 143, 240, min(51, 143));

      for (int slot = 0; slot < 4; slot++) {

         int slotX;

         slotX = 30 + slot * 60;
         if (slots[(slot * 3) + 2] != -1) {
            int cell = slots[(slot * 3) + 2];

            if (cellFlags[(cell * 5) + 4] != 0)
               drawFrame(410, slotX, 138, 33, 0);
            drawFrame((cellFlags[(cell * 5) + 2] <= 0) ? 390 : itemTypes[cellFlags[(cell * 5)] * 2], slotX, 113, 17, 0);
         }
         drawFrame(413, slotX, 153, 17, 0);
         drawFrame(414, slotX, 170, 17, 0);
      }

      tileSprite(380, 0, 194, 240, 92);
   }

   private static int getDragFrame() {

      int currentFrame = cursor2.frame;

      switch (currentFrame) {

         case 417:
            return 7;
         case 418:
            return 4;
         case 420:
            return 6;
         case 421:
            return 5;
         default:
            // Cursor frames 417, 418, 420 and 421 pick fixed rows of dragOffsets. Any other frame
            // uses gameState[0].
            return gameState[0];
      }
   }

   private static void drawSlotOverlay(int x, int y, int frame) {

      // Frame 390 replaces the item art whenever the cell's [2] value is zero or below.
      int firstItem = (gameState[1] != -1) ? ((cellFlags[(gameState[1] * 5) + 2] <= 0) ? 390 : itemTypes[cellFlags[gameState[1] * 5] * 2]) : -1;
      int secondItem = (gameState[2] != -1) ? ((cellFlags[(gameState[2] * 5) + 2] <= 0) ? 390 : itemTypes[cellFlags[gameState[2] * 5] * 2]) : -1;

      // Each dragOffsets row has six ints: [0..1] first item offset, [2..3] second item offset,
      // [4] nonzero draws the items behind the cursor, [5] nonzero draws the first item beneath
      // the second.
      if (dragOffsets[(frame * 6) + 5] != 0) {
         if (firstItem != -1)
            drawFrame(firstItem, x + dragOffsets[frame * 6], y + dragOffsets[(frame * 6) + 1], 33, 0);
         if (secondItem != -1)
            drawFrame(secondItem, x + dragOffsets[(frame * 6) + 2], y + dragOffsets[(frame * 6) + 3], 33, 0);
      } else {
         if (secondItem != -1)
            drawFrame(secondItem, x + dragOffsets[(frame * 6) + 2], y + dragOffsets[(frame * 6) + 3], 33, 0);
         if (firstItem != -1)
            drawFrame(firstItem, x + dragOffsets[frame * 6], y + dragOffsets[(frame * 6) + 1], 33, 0);
      }
   }

   private static void drawDragUnit() {

      int frame = getDragFrame();
      int x = cursor2.x;
      int y = cursor2.y;
      boolean bool = (dragOffsets[(frame * 6) + 4] != 0);

      if (bool)
         drawSlotOverlay(x, y, frame);

      drawFrame(cursor2.frame, x, y, 33, 0);

      if (!bool)
         drawSlotOverlay(x, y, frame);

      if (gameState[3] != -1) {
         if (gameState[1] != -1 && gameState[2] != -1) {
            int elapsed = timers[0] - gameState[3];

            if (elapsed <= 1000) {
               // This clamp always yields 3, so the marker sits over the last column at x 210, the
               // column that accepts an action only while a hand is full.
               int gy = max(0, min(3, 3));
               int markerX = 30 + gy * 60;

               drawFrame(415, markerX, 35, 33, 0);
            }
         }
      }
   }

   private static void drawUnitLabel(int labelSprite, int xPos, int yPos) {
      drawFrame(labelSprite, xPos + 18, yPos - 21, 3, 0);
   }

   private static void drawEnemyHealth(int numUnitIdx, int xPos, int yPos, int slotSprite) {
      int w = getFrameWidth(slotSprite);
      // The bar sits 20% of the frame width right of its left edge. Example: w 50 at centre 100
      // gives 100-25+10 = 85.
      int hl = (w * 20) / 100;
      int xPosInc = xPos - (w >> 1);

      xPos = xPosInc + hl;
      int j = 0;

      if (enemies[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -enemies[(numUnitIdx * 8) + 3])
         j = min(100, (timers[0] - -enemies[(numUnitIdx * 8) + 3]) * 100 / enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1 + 1]);

      // Example: 40% depleted leaves (60*35)/100 = 21 px filled and 14 px emptied.
      int remainingHeight = (100 - j) * 35 / 100;
      int depletedHeight = 35 - remainingHeight;
      int t = yPos - 35;

      drawAnchoredFrame(407, xPos, t, 20, 37, remainingHeight, 0, 0);
      drawAnchoredFrame(408, xPos, t + remainingHeight, 20, 37, depletedHeight, 0, remainingHeight);

      int slotId = -1;
      // This caller runs only while the unit is waiting, so slotId is the wanted item type and
      // never -1 here.
      if (enemies[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -enemies[(numUnitIdx * 8) + 3])
         slotId = enemyTypes[(enemies[(numUnitIdx * 8)] * 7) + 1];

      drawUnitLabel(itemTypes[slotId * 2] + 1, xPos, yPos);
   }

   private static void drawEnemyTag(int xPos, int yPos, int slotSprite) {
      int w = getFrameWidth(slotSprite);

      int l = (w * 20) / 100;
      int xPosInc = xPos - (w >> 1);

      xPos = xPosInc + l;
      drawFrame(407, xPos, yPos, 36, 0);
      drawUnitLabel(409, xPos, yPos);
   }

   private static void drawUnits() {
      for (int heightBlockIdx = 0; heightBlockIdx < 4; heightBlockIdx++) {
         int numUnitIdx;

         // Entries after the first -1 are all empty, so drawing stops there. Drawing in ascending
         // y lets lower units overlap higher ones.
         if ((numUnitIdx = sortedOrder[heightBlockIdx]) == -1) {
            return;
         }

         // Draw slot first
         if (enemies[(numUnitIdx * 8) + 3] > 0 && enemies[(numUnitIdx * 8) + 4] != -1) {
            int uiSlotY = 30 + enemies[(numUnitIdx * 8) + 4] * 60;

            drawFrame((cellFlags[((enemies[(numUnitIdx * 8) + 3] > 0) ? enemies[(numUnitIdx * 8) + 3] - 1 : -1) * 5 + 2] <= 0) ? 390 : itemTypes[cellFlags[(((enemies[(numUnitIdx * 8) + 3] > 0) ? enemies[(numUnitIdx * 8) + 3] - 1 : -1) * 5)] * 2], uiSlotY, 113, 17, 0);
         }

         int uiUnitX = enemySprites[numUnitIdx].x;
         int uiUnitY = enemySprites[numUnitIdx].y;
         int svfActiveSlotFrame;
         int frameId;

         if ((svfActiveSlotFrame = enemySprites[numUnitIdx].frame) != -1) {
            if (uiUnitY >= 215) {
               drawFrame(406, uiUnitX, uiUnitY - 5, 3, 0);
            }
            drawFrame(svfActiveSlotFrame, uiUnitX, uiUnitY, 33, 0);
            uiUnitY = uiUnitY - getFrameHeight(svfActiveSlotFrame) + 19;
            frameId = svfActiveSlotFrame + enemies[(numUnitIdx * 8) + 7];
         } else {
            switch (enemies[(numUnitIdx * 8) + 7]) {
               case 0x50: {
                  frameId = 404;
                  break;
               }
               case 0x70: {
                  frameId = 405;
                  break;
               }
               default: {
                  frameId = 403;
               }
            }
         }
         drawFrame(frameId, uiUnitX, uiUnitY, 33, 0);
         if (enemies[(numUnitIdx * 8) + 3] < 0 && timers[0] >= -enemies[(numUnitIdx * 8) + 3]) {
            drawEnemyHealth(numUnitIdx, uiUnitX, uiUnitY - getFrameHeight(frameId), frameId);
         } else {
            int uiAttackShowTime = 0;

            if (enemies[(numUnitIdx * 8) + 3] > 0 && enemies[(numUnitIdx * 8) + 3] > 0 && (cellFlags[(((enemies[(numUnitIdx * 8) + 3] > 0) ? enemies[(numUnitIdx * 8) + 3] - 1 : -1) * 5 + 4)] & 0x80000000) == Integer.MIN_VALUE && ((uiAttackShowTime = timers[0] - ((enemies[(numUnitIdx * 8) + 3] > 0) ? cellFlags[(((enemies[(numUnitIdx * 8) + 3] > 0) ? enemies[(numUnitIdx * 8) + 3] - 1 : -1) * 5) + 1] : -1)) <= 1000)) {
               drawEnemyTag(uiUnitX, uiUnitY - getFrameHeight(frameId), frameId);
            }
         }
      }

   }

   private static void drawSideBar() {
      tileSprite(233, 0, 286, 7, 34);
      drawFrame(402, 7, 320, 36, 0);
      // gameState[2] is drawn on the left (x 31) and gameState[1] on the right (x 86).
      if (gameState[2] != -1) {
         int itemFrame;
         drawFrame(itemFrame = ((cellFlags[(gameState[2] * 5) + 2] <= 0) ? 389 : itemTypes[cellFlags[gameState[2] * 5] * 2] + 2), 31, 297, 3, 0);
      } else {
         drawFrame(401, 31, 320, 33, 0);
      }
      tileSprite(233, 55, 286, 7, 34);
      drawFrame(402, 62, 320, 36, 0);
      if (gameState[1] != -1) {
         int itemFrame;
         drawFrame(itemFrame = ((cellFlags[(gameState[1] * 5) + 2] <= 0) ? 389 : itemTypes[cellFlags[gameState[1] * 5] * 2] + 2), 86, 297, 3, 0);
      } else {
         drawFrame(400, 86, 320, 33, 0);
      }
      drawHud(110, gameState[4], 1);
   }

   private static void initSaveData() {
      openDialog(1, texts[125], -1);
      // saveData[5] marks first-time setup, so the save slots and flags are refreshed only once.
      if (saveData[5] == 0) {
         saveData[5] = (byte) 1;
         refreshSaveSlots();
         updateFlagsB();
      }
   }

   private static void initGame5() {
      loadSprite(12);
      loadFontSet(10);
      loadSprite(15);
      loadSoundGroup(5);
      loadSprite(11);
      // Ten entries, covering indices 0 to 9 used by the queue and spawn logic.
      gameState = new int[10];
      loadLayouts(60);
      resetCursorState();
      initMapScreen();
      initWaveTable();
      initSlotTable();
      initUnitsAndSlots();
      initAttackSlots();
      allocTweens(4);
      hintShown = true;
      hintX = 400;
      hintY = 150;
      timers[1] = 90000;
   }

}
