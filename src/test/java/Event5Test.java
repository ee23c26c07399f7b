/*
 * Drives event 5 frame by frame with the game thread stopped, and checks each move by reading
 * GameScreen's static arrays. The helpers build on one another: frame sends one key through
 * MidletHarness.frame and fails if the in-game menu opened, place cycles the tray and then selects
 * twice, and swapWithRight chains five frames. startSingleEvent must run first, because every
 * helper turns the frame loop itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a round of event 5 (pipe puzzle): after the intro, take tray pieces, place, lift, swap and send
// pieces back to the queue; a link is active only where the touching quarters match, and the round
// ends once every link is active.
public class Event5Test
{
    // One turn of the real frame loop; no key may open the in-game menu.
    private static void frame(int key) throws Exception
    {
        // 50 ms of game clock per call is enough for the key to be handled. The menu check runs
        // after every key, so a stray key fails at the move that caused it.
        MidletHarness.frame(key, 50);
        assertFalse("in-game menu", GameScreen.menuUp);
    }

    // The piece at the tray's front (Sprite is private to GameScreen).
    private static int trayFront() throws Exception
    {
        // Reflection reads element 0 of the public static units array and then its type field;
        // getDeclaredField is needed because the element's class is private.
        Object unit = ((Object[]) GameScreen.class.getField("units").get(null))[0];
        return unit.getClass().getDeclaredField("type").getInt(unit);
    }

    // The left soft key sends the tray's front piece back to the queue until the wanted one is in front;
    // select takes it and places it on the empty pipe under the cursor.
    private static void place(int piece) throws Exception
    {
        for (int i = 0; trayFront() != piece; i++)
        {
            // The bound stops the loop after nine pieces have been sent back, so a piece that
            // never reaches the front fails the test instead of looping forever.
            assertTrue("piece " + piece + " comes round", i < 9);
            frame(-6);
        }
        // The first select puts the front piece in the hand (gameStats[10]). The second drops it,
        // and spareTable then holds it at index cursor*2+1, where the cursor pipe is
        // gameStats[12]; for pipe 1 that is index 3.
        frame(MidletHarness.SELECT);
        assertEquals(piece, GameScreen.gameStats[10]);
        frame(MidletHarness.SELECT);
        assertEquals(piece, GameScreen.spareTable[GameScreen.gameStats[12] * 2 + 1]);
    }

    // Lifts the piece under the cursor, swaps it with the one to the right and puts that one here.
    private static void swapWithRight() throws Exception
    {
        // The order is lift, move right, select to swap, move back, select to put down; if any
        // step is dropped, the final check finds a piece still in the hand.
        frame(MidletHarness.SELECT);
        frame(MidletHarness.RIGHT);
        frame(MidletHarness.SELECT);
        frame(MidletHarness.LEFT);
        frame(MidletHarness.SELECT);
        assertEquals("the hand is empty", -1, GameScreen.gameStats[10]);
    }

    private static int call(String name) throws Exception
    {
        // Suits only no-argument methods that return an int; the cast unboxes the result of the
        // reflective call.
        return (Integer) MidletHarness.call(name, new Class<?>[0]);
    }

    @Test
    public void placePiecesUntilAllLinksAreActive() throws Exception
    {
        MidletHarness.startSingleEvent(5);
        assertEquals("intro", 1, GameScreen.dialogState);
        frame(MidletHarness.SELECT);
        assertEquals("intro closed", -1, GameScreen.dialogState);
        assertEquals("links between the four pipes", 16, GameScreen.gameStats[2]);

        // Pieces 1 and 0 side by side meet with quarters of other types: no link is active.
        place(1);
        frame(MidletHarness.RIGHT);
        assertEquals("cursor on the second pipe", 1, GameScreen.gameStats[12]);
        place(0);
        assertEquals(0, GameScreen.gameStats[3]);
        frame(MidletHarness.LEFT);
        swapWithRight();
        // The swap alone turns 0 active links into 4 without placing any new piece.
        assertEquals("swapped, both rows of the pair match", 4, GameScreen.gameStats[3]);

        // The lower row with its two pieces the wrong way round misses the target.
        frame(MidletHarness.DOWN);
        assertEquals(2, GameScreen.gameStats[12]);
        place(3);
        frame(MidletHarness.RIGHT);
        place(2);
        // With pieces 3 and 2 the wrong way round the result is 50, below the target, so the round
        // goes on.
        assertEquals(50, call("getEventResult"));
        assertTrue(call("getEventResult") < call("getTargetResult"));

        frame(MidletHarness.LEFT);
        swapWithRight();
        assertEquals(16, GameScreen.gameStats[3]);
        assertTrue("end dialog", GameScreen.dialogState == 5 || GameScreen.dialogState == 6);
        // Each frame(0) only advances the clock and the end dialog; 80 frames bound the wait if
        // screen 5 never closes.
        for (int i = 0; i < 80 && GameScreen.screenId == 5; i++)
            frame(0);
        assertEquals("the event ends after the end dialog: summary", 9, GameScreen.screenId);
        assertEquals("all links active", 100, GameScreen.score);
        assertNull("the event was disposed", GameScreen.gameStats);
    }
}
