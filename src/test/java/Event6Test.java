/*
 * Plays event 6 of a campaign frame by frame, choosing each key from a snapshot of the twelve lane
 * token slots. Each slot is three ints: lane, state and special flag. After every frame the test
 * compares the snapshot with the new slots. A slot whose state left 0 for a negative value was
 * caught, and a positive one was let through, and the expected bonus and rating are updated to
 * match. modes records each distinct event6Mode in turn, so the final string proves the phases ran
 * in order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: event 6 in a campaign: select skips the scenes, the lane game catches normal tokens (+200), one a
// press, and lets special ones through (+400, and the rating rises), then the closing scenes and the
// rating card show and the event ends.
public class Event6Test
{
    private static String seen(String modes, int mode)
    {
        // Appends the mode only when it differs from the last one recorded; for example seen(",1",
        // 1) stays ",1" and seen(",1", 2) gives ",1,2".
        return modes.endsWith("," + mode) ? modes : modes + "," + mode;
    }

    @Test
    public void scenesLaneGameAndRating() throws Exception
    {
        // A new campaign whose first event misses its target goes on to event 6.
        MidletHarness.startCampaign();
        // Advances screens with CampaignTest.nextScreen(false) until screen 6 is up.
        while (GameScreen.screenId != 6)
            CampaignTest.nextScreen(false);
        int[] laneKeys = {MidletHarness.LEFT, MidletHarness.RIGHT, MidletHarness.UP};
        String modes = "";
        int expected = 0, caught = 0, rating = 0;
        boolean pair = false;
        for (int frame = 0; GameScreen.screenId == 6; frame++)
        {
            // Bounds the loop at 5000 frames in case screen 6 never ends.
            assertTrue("the event ends", frame < 5000);
            int before = GameScreen.event6Mode;
            // Once in play, two normal tokens side by side in the empty lane 0: one press catches only one.
            if (!pair && before == 6 && GameScreen.dialogState <= 0 && GameScreen.laneItemStates != null
                    && GameScreen.oldestLaneItem == -1)
            {
                // Two tokens are spawned in lane 0, and pair makes this happen once per run.
                for (int i = 0; i < 2; i++)
                    MidletHarness.call("spawnSlot", new Class<?>[] {int.class, boolean.class}, 0, false);
                pair = true;
            }
            // The copy is taken before the frame, so the checks afterwards can tell which tokens
            // changed during it.
            int[] slots = GameScreen.laneItemStates == null ? new int[36] : GameScreen.laneItemStates.clone();
            // Select closes the intro dialog and cuts the closing wait short; in play a lane key
            // catches the first normal token that reaches an idle lane.
            int key = GameScreen.dialogState > 0 || before != 6 ? MidletHarness.SELECT : 0;
            // Later qualifying slots overwrite key, so the highest-numbered normal unresolved
            // token in an idle lane decides which lane key is pressed.
            for (int slot = 0; before == 6 && GameScreen.dialogState <= 0 && slot < 12; slot++)
                if (slots[slot * 3] != -1 && slots[slot * 3 + 1] == 0 && slots[slot * 3 + 2] == 0
                        && GameScreen.laneStates[slots[slot * 3] * 4] <= 0)
                    key = laneKeys[slots[slot * 3]];
            MidletHarness.frame(key, 40);
            assertFalse("no key opens the in-game menu", GameScreen.menuUp);
            modes = seen(seen(modes, before), GameScreen.event6Mode);
            int[] caughtInLane = new int[3];
            for (int slot = 0; GameScreen.laneItemStates != null && slot < 12; slot++)
                if (slots[slot * 3] != -1 && slots[slot * 3 + 1] == 0 && GameScreen.laneItemStates[slot * 3 + 1] != 0)
                {
                    boolean won = GameScreen.laneItemStates[slot * 3 + 1] < 0, special = slots[slot * 3 + 2] != 0;
                    assertTrue("a normal token is caught, a special one let through", won != special);
                    expected += won ? 200 : 400;
                    caught += won ? 1 : 0;
                    assertEquals(expected, GameScreen.bonusScore);
                    // The short-circuit means only caught tokens bump caughtInLane; a second catch
                    // in the same lane in one frame would make the count 2 and fail.
                    assertTrue("one token a press", !won || ++caughtInLane[slots[slot * 3]] == 1);
                    // A special let through raises the rating bonus by 2, up to the rating's cap.
                    if (!won)
                        rating = Math.min(rating + 2,
                                GameScreen.ratingCap - GameScreen.baseRating - GameScreen.ratingChange);
                    assertEquals(rating, GameScreen.ratingBonus);
                }
        }
        // The expected sequence has no 8 and ends in mode 0.
        assertEquals(",1,2,3,4,5,6,7,9,10,11,12,0", modes);
        assertEquals("the run goes on to the next briefing", 7, GameScreen.screenId);
        // caught > 2 needs at least three catches beyond the forced pair setup.
        assertTrue(pair && caught > 2 && rating > 0);
        assertEquals(expected, GameScreen.bonusScore);
        assertNull("the lane game is disposed", GameScreen.laneStates);
    }
}
