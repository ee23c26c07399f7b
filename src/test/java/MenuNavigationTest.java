/*
 * Uses the live game thread to check cursor wrapping and grey-item skipping in the main menu. It
 * then opens help (item 7), a text page of menuType 1 with room to scroll, and scrolls it. Back
 * returns to depth 0 with the cursor restored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: up/down move the cursor (wrapping, skipping grey items), select opens a sub-menu or a text
// page that scrolls, back returns.
public class MenuNavigationTest
{
    private static int item()
    {
        return GameScreen.menuItemIds[GameScreen.cursor];
    }

    @Test
    public void cursorSubMenusAndTextPages() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.press(MidletHarness.DOWN);
        // Down from the first item lands on item 3 because the grey item between them is passed
        // over.
        assertEquals("the grey single-events item is skipped", 3, item());
        MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.UP);
        assertEquals("up from the first item wraps to exit", 5, item());

        MidletHarness.selectItem(7);
        assertEquals(1, GameScreen.menuDepth);
        assertEquals(1, GameScreen.menuType);
        assertTrue(GameScreen.maxScroll > 0);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.UP);
        // Down twice and up once leave the scroll at 1, so each key moves the text one step.
        assertEquals(1, GameScreen.menuTextScroll);
        MidletHarness.press(MidletHarness.BACK);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals("the cursor comes back on help", 7, item());
    }
}
