/*
 * Unlocks events through saveData 3 to 5 with the loop stopped, then opens event 3 from the Single
 * events menu (menu 2). No key is pressed after the intro, so the round ends with score 0. A score
 * that does not rank goes from the summary, screen 9, back to the main menu and clears singleEvent
 * to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: a single event, once unlocked, runs from the menu; a result that does not rank goes from the
// summary straight back to the menu.
public class SingleEventTest
{
    @Test
    public void singleEventFromTheMenuAndBack() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.stopLoop();
        GameScreen.saveData[3] = 1;
        GameScreen.saveData[4] = 1;
        GameScreen.saveData[5] = 1;
        MidletHarness.call("saveFlags", new Class<?>[0]);
        MidletHarness.call("initMenus", new Class<?>[0]);
        MidletHarness.selectItemInFrames(26);
        assertEquals(2, GameScreen.menuStack[GameScreen.menuDepth]);
        // saveData 7 was not set, so the lock flag read from shortTable stays 1.
        assertEquals("event 5 stays locked", 1, GameScreen.shortTable[729 + 24 * 4 + 2]);
        // Item 22 is 19 + 3, event 3.
        MidletHarness.selectItemInFrames(22);
        assertEquals(3, GameScreen.screenId);
        assertEquals(3, GameScreen.singleEvent);

        // Select closes the intro; nobody sells, and the summary shows nothing sold.
        MidletHarness.frame(MidletHarness.SELECT, 100);
        // Up to 1000 frames of 100 ms with no key pressed, until the summary screen 9.
        for (int i = 0; i < 1000 && GameScreen.screenId != 9; i++)
            MidletHarness.frame(0, 100);
        assertEquals(9, GameScreen.screenId);
        assertEquals(0, GameScreen.score);
        MidletHarness.frame(MidletHarness.SELECT, 100);
        // One more frame after select is needed before the main menu is up.
        MidletHarness.frame(0, 100);
        assertTrue("back in the main menu", GameScreen.menuUp);
        assertEquals(0, GameScreen.menuStack[GameScreen.menuDepth]);
        assertEquals(-1, GameScreen.singleEvent);
    }
}
