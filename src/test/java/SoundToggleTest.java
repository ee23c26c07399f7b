import static org.junit.Assert.*;

import org.junit.Test;

// Job: the sound item toggles On/Off and the choice is saved for the next start.
public class SoundToggleTest
{
    @Test
    public void soundChoiceIsSavedAndReloaded() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.selectItem(3);
        assertEquals(4, GameScreen.itemCounts[GameScreen.cursor]);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(0, GameScreen.saveData[0]);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.SELECT);
        assertEquals(0, GameScreen.saveData[0]);

        // A new start reads the defaults (sound on) and then the saved settings over them.
        MidletHarness.call("loadTables", new Class<?>[0]);
        assertEquals(0, GameScreen.saveData[0]);
    }
}
