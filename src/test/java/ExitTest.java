/*
 * Opens menu item 5 on the live game thread and polls until MainMidlet has cleared both canvas and
 * display, which counts as the MIDlet being destroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job: exit leaves the MIDlet.
public class ExitTest
{
    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.selectItem(5);
        MidletHarness.waitFor("the MIDlet to be destroyed", new MidletHarness.Condition()
        {
            public boolean holds()
            {
                return MainMidlet.canvas == null && MainMidlet.display == null;
            }
        });
    }
}
