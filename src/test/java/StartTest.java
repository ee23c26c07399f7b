/*
 * Starts the MIDlet and checks that the labels are loaded and sound is on by default. It waits for
 * the splash band to rise, then presses select. After the key the title is gone, the splash has
 * ended and the top-level list menu is up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: the start loads the tables and labels, the title splash animates, a key brings the main menu.
public class StartTest
{
    @Test
    public void titleSplashThenMainMenu() throws Exception
    {
        MidletHarness.start();
        assertNotNull(GameScreen.labels[18]);
        assertEquals(1, GameScreen.saveData[0]);
        MidletHarness.waitFor("the splash band to rise", new MidletHarness.Condition()
        {
            public boolean holds()
            {
                // splashStage at least 1 and a band above 320, the screen height, show the
                // animation has moved.
                return GameScreen.splashStage >= 1 && GameScreen.splashBandY < 320;
            }
        });
        MidletHarness.press(MidletHarness.SELECT);
        assertFalse(GameScreen.titleShown);
        assertTrue(GameScreen.splashEnded);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(0, GameScreen.menuType);
        // Continue is hidden without a saved run; the grey single-events item is listed.
        assertEquals(7, GameScreen.menuEntryCount);
        assertEquals(1, GameScreen.menuItemIds[GameScreen.cursor]);
    }
}
