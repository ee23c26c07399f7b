import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 2 (shelf game), entered through the menu's single-event command and played
// through the real frame loop.
public class Event2Test
{
    // A key, then frames for the given time; the event keeps running and no in-game menu comes up.
    private static void play(int key, int millis) throws Exception
    {
        for (int t = 0; t < millis; t += 20)
        {
            MidletHarness.frame(t == 0 ? key : 0, 20);
            assertEquals(2, GameScreen.screenId);
            assertFalse("no in-game menu", GameScreen.active);
        }
    }

    @Test
    public void throwCollectRefillAndTimeUp() throws Exception
    {
        MidletHarness.startSingleEvent(2);
        assertEquals("intro dialog", 1, GameScreen.dialogState);
        // A single event has no target dialog: select on the intro starts the round.
        play(MidletHarness.SELECT, 100);
        assertEquals(-1, GameScreen.dialogState);
        assertEquals(90000, GameScreen.timers[1]);
        assertTrue("the clock runs", GameScreen.timers[0] > 0 && GameScreen.timers[0] < 1000);

        // Board of 5x4 cells; the player starts in row 1, walks down the left aisle beside the shelf.
        assertEquals(5, GameScreen.gameStats[0]);
        play(MidletHarness.DOWN, 500);
        assertEquals(10, GameScreen.gameStats[0]);
        // Fire throws kind 1, then kind 2, at the requests on the item beside the player.
        play(MidletHarness.SELECT, 40);
        assertEquals(14, GameScreen.gameStats[3]);
        play(MidletHarness.SELECT, 40);
        assertEquals(14, GameScreen.gameStats[5]);
        // Step away; both hits drop rewards that walk to the aisle cell; stepping back on it collects them.
        play(MidletHarness.DOWN, 2000);
        assertEquals(15, GameScreen.gameStats[0]);
        assertEquals(0, GameScreen.gameStats[7]);
        play(MidletHarness.UP, 500);
        assertEquals("550 for kind 1 and 275 for kind 2", 825, GameScreen.gameStats[7]);

        // Out of ammo: fire opens the gates; walking up into a gate refills both kinds.
        GameScreen.gameStats[3] = 0;
        GameScreen.gameStats[5] = 0;
        play(MidletHarness.SELECT, 100);
        assertTrue("gates active", GameScreen.gameStats[14] != 0);
        play(MidletHarness.UP, 500);
        play(MidletHarness.UP, 500);
        assertEquals(0, GameScreen.gameStats[0]);
        assertEquals(15, GameScreen.gameStats[3]);
        assertEquals(15, GameScreen.gameStats[5]);

        // Time up: the end dialog shows, then the event ends and the summary shows its result.
        while (GameScreen.timers[0] < GameScreen.timers[1])
            play(0, 100);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);
        assertEquals(825, GameScreen.gameStats[7]);
        for (int i = 0; i < 40 && GameScreen.screenId == 2; i++)
            MidletHarness.frame(0, 100);
        assertEquals("the summary", 9, GameScreen.screenId);
        assertEquals(825, GameScreen.score);
    }
}
