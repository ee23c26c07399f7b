/*
 * Saves a run by playing one round, then imitates a restart through reflective calls. It checks
 * that Continue appears and that it restores the screen, round index, rating and event order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a run saved after a round resumes at its saved screen after a restart; Continue is hidden
// while no run is saved.
public class ContinueTest
{
    @Test
    public void savedRunResumesAfterRestart() throws Exception
    {
        MidletHarness.startToMenu();
        assertEquals("no run saved: Continue hidden", 1, GameScreen.menuItemIds[0]);
        MidletHarness.stopLoop();
        MidletHarness.frame(MidletHarness.SELECT, 20);
        MidletHarness.frame(MidletHarness.UP, 20);
        MidletHarness.frame(MidletHarness.SELECT, 20);
        while (GameScreen.screenId != 8)
        {
            CampaignTest.playWell();
            CampaignTest.nextScreen(true);
        }
        // One more screen past the outcome reaches the next briefing, by which point the round has
        // been saved.
        CampaignTest.nextScreen(true);
        assertEquals("the next briefing", 7, GameScreen.screenId);
        assertEquals(1, GameScreen.saveData[2]);
        int rating = GameScreen.baseRating;
        // The order is cloned so it is later compared with a copy rather than with the array the
        // game may change.
        int[] order = (int[]) GameScreen.eventOrder.clone();

        // Closed and started again: the tables, settings and menus load anew.
        MidletHarness.call("stopSession", new Class<?>[0]);
        // These are zeroed so the values asserted after resuming can only come from the saved run.
        GameScreen.roundIndex = 0;
        GameScreen.baseRating = 0;
        MidletHarness.call("loadTables", new Class<?>[0]);
        MidletHarness.call("initMenus", new Class<?>[0]);
        // The main menu is opened directly so the next select picks its first item, Continue.
        GameScreen.menuUp = true;
        assertEquals("Continue shown first", 0, GameScreen.menuItemIds[0]);
        MidletHarness.frame(MidletHarness.SELECT, 20);
        MidletHarness.frame(0, 20);
        assertFalse(GameScreen.menuUp);
        assertEquals(7, GameScreen.screenId);
        assertTrue(GameScreen.screenActive);
        assertEquals(1, GameScreen.roundIndex);
        assertEquals(rating, GameScreen.baseRating);
        assertArrayEquals(order, GameScreen.eventOrder);
    }
}
