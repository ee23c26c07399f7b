import static org.junit.Assert.*;

import org.junit.Test;

// Job: event 6 in a campaign: select skips the scenes, the lane game catches normal tokens (+200) and
// lets special ones through (+400), then the closing scenes and the rating card show and the event ends.
public class Event6Test
{
    private static Object call(String name, Object... args) throws Exception
    {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, int.class);
        return MidletHarness.call(name, types, args);
    }

    private static String seen(String modes, int mode)
    {
        return modes.endsWith("," + mode) ? modes : modes + "," + mode;
    }

    @Test
    public void scenesLaneGameAndRating() throws Exception
    {
        MidletHarness.startToMenu();
        MidletHarness.stopGameThread();
        // A campaign at level 1 (as resetGame leaves it) with a line-up of the 7 actors.
        GameScreen.level = 1;
        GameScreen.baseRating = 50;
        GameScreen.eventRecords = new int[] {1, 0x80000001, 2, 0x80000002, 3, 0x80000003, 0x80000004};
        int select = MidletHarness.flags(MidletHarness.SELECT) & 0xFF000000;
        int[] laneKeys = {MidletHarness.LEFT, MidletHarness.RIGHT, MidletHarness.UP};
        call("initLevel");
        call("showMenu");
        String modes = "";
        int expected = 0, caught = 0;
        boolean running = true;
        for (int frame = 0; running && frame < 5000; frame++)
        {
            int before = GameScreen.gemCount;
            int[] slots = GameScreen.trackYs == null ? new int[36] : GameScreen.trackYs.clone();
            int press = 0;
            for (int slot = 0; GameScreen.gemCount == 6 && slot < 12; slot++)
                if (slots[slot * 3] != -1 && slots[slot * 3 + 1] == 0 && slots[slot * 3 + 2] == 0
                        && GameScreen.trackXs[slots[slot * 3] * 4] <= 0)
                    press = MidletHarness.flags(laneKeys[slots[slot * 3]]) & 0xFF0000;
            call("handleKey", press);
            // While the lane game's intro dialog is open it takes the keys, as in GameScreen.15.
            call(GameScreen.dialogState > 0 ? "handleSelectKey" : "handleInput", GameScreen.gemCount == 6 && GameScreen.dialogState <= 0 ? 0 : select);
            MidletHarness.advance(40);
            running = (Boolean) call("updateMode");
            call("paintMode");
            modes = seen(seen(modes, before), GameScreen.gemCount);
            for (int slot = 0; GameScreen.trackYs != null && slot < 12; slot++)
                if (slots[slot * 3] != -1 && slots[slot * 3 + 1] == 0 && GameScreen.trackYs[slot * 3 + 1] != 0)
                {
                    boolean won = GameScreen.trackYs[slot * 3 + 1] < 0, special = slots[slot * 3 + 2] != 0;
                    assertTrue("a normal token is caught, a special one let through", won != special);
                    expected += won ? 200 : 400;
                    caught += won ? 1 : 0;
                    assertEquals(expected, GameScreen.bonusScore);
                }
        }
        assertFalse("the event ends", running);
        assertEquals(",1,2,3,4,5,6,7,9,10,11,12,0", modes);
        assertTrue(caught > 0);
        assertEquals(expected, GameScreen.bonusScore);
        assertTrue("specials let through raise the rating", GameScreen.ratingBonus >= 0);
        call("prepareBoard");
        assertNull(GameScreen.trackXs);
    }
}
