import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 2 (shelf game) through its entry points, in the dispatcher's order.
public class Event2Test
{
    private static final Class<?>[] INT = {int.class};
    private static final Class<?>[] NONE = {};

    // One frame as the dispatcher runs it: keys (to the dialog while one takes input), clock, update, paint.
    private static boolean frame(int key, int millis) throws Exception
    {
        boolean dialog = GameScreen.dialogState != -1 && GameScreen.dialogState != 4;
        int flags = key == 0 ? 0 : MidletHarness.flags(key);
        if ((flags & 0xFF000000) != 0)
            MidletHarness.call(dialog ? "handleSelectKey" : "checkFlagSet", INT, flags & 0xFF000000);
        if ((flags & 0xFF0000) != 0)
            MidletHarness.call(dialog ? "forwardDialogInput" : "tryAutoAdvance", INT, flags & 0xFF0000);
        MidletHarness.advance(millis);
        boolean running = (Boolean) MidletHarness.call("updateState3", NONE);
        MidletHarness.call("paintEvent2", NONE);
        MidletHarness.call("drawDialog", NONE);
        return running;
    }

    // A key, then frames for the given time.
    private static void play(int key, int millis) throws Exception
    {
        frame(key, 20);
        for (int t = 20; t < millis; t += 20)
            assertTrue(frame(0, 20));
    }

    @Test
    public void throwCollectRefillAndTimeUp() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.stopGameThread();
        MidletHarness.call("initGame3", NONE);
        MidletHarness.call("showIntro", NONE);
        assertEquals("intro dialog", 1, GameScreen.dialogState);
        play(MidletHarness.SELECT, 100);
        assertTrue("target dialog", GameScreen.dialogState == 2 || GameScreen.dialogState == 3);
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

        // Time up: the end dialog shows, then the event reports that it has ended.
        while (GameScreen.timers[0] < GameScreen.timers[1])
            assertTrue(frame(0, 100));
        frame(0, 100);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);
        boolean running = true;
        for (int i = 0; i < 40 && running; i++)
            running = frame(0, 100);
        assertFalse(running);
        assertEquals(825, GameScreen.gameStats[7]);
        MidletHarness.call("releaseGame", NONE);
    }
}
