/*
 * Steps a campaign to one of screens 2 to 4 with the loop stopped, then uses BACK to open and
 * close the in-game menu. It checks that the round's clock in timers[0] stands still while the
 * menu is up. Finally it takes the return-to-menu item, which leaves gameState 1 and the main menu
 * (menu 0).
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: during play a key no screen takes opens the in-game menu; resume returns to the round;
// return-to-menu ends the run.
public class InGameMenuTest
{
    @Test
    public void resumeAndReturnToMenu() throws Exception
    {
        MidletHarness.startCampaign();
        while (GameScreen.screenId < 2 || GameScreen.screenId > 4)
            CampaignTest.nextScreen(false);
        int event = GameScreen.screenId;

        // BACK is a key no screen takes in play, so it opens menu 1.
        MidletHarness.frame(MidletHarness.BACK, 100);
        assertTrue(GameScreen.menuUp);
        assertEquals(1, GameScreen.menuStack[GameScreen.menuDepth]);
        int clock = GameScreen.timers[0];
        // 5000 ms of game clock pass under the menu; the next check allows under 1000 ms of
        // movement.
        MidletHarness.frame(0, 5000);
        MidletHarness.frame(MidletHarness.BACK, 100);
        assertFalse("resumed", GameScreen.menuUp);
        assertEquals(event, GameScreen.screenId);
        assertTrue(GameScreen.screenActive);
        assertTrue("the round's clock stood still under the menu", GameScreen.timers[0] - clock < 1000);

        MidletHarness.frame(MidletHarness.BACK, 100);
        // Item 11 in the in-game menu ends the run and shows the main menu.
        MidletHarness.selectItemInFrames(11);
        assertTrue(GameScreen.menuUp);
        assertFalse(GameScreen.screenActive);
        assertEquals(1, GameScreen.gameState);
        assertEquals(0, GameScreen.menuStack[GameScreen.menuDepth]);
    }
}
