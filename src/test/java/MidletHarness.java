import java.lang.reflect.Method;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, in this JVM, and drives it with keys.
 */
public class MidletHarness
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int BACK = -7;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void start() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "MainMidlet"});
        waitFor("the game thread to reach the title", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.active && GameScreen.hasFocus && GameScreen.frameRendered;
            }
        });
    }

    // Starts the MIDlet and leaves the title for the main menu.
    public static void startToMenu() throws Exception
    {
        start();
        press(SELECT);
        waitFor("the main menu", new Condition()
        {
            public boolean holds()
            {
                return !GameScreen.hasFocus && GameScreen.hp == 0;
            }
        });
    }

    public static void press(int key) throws Exception
    {
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        // The game thread hands the queued key on within a frame or two.
        waitFor("the key to be handled", new Condition()
        {
            public boolean holds()
            {
                return GameScreen.keyQueueLength == 0;
            }
        });
        Thread.sleep(60);
    }

    public static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    // Moves the cursor of the current list menu onto the item with this id.
    public static void selectItem(int itemId) throws Exception
    {
        for (int i = 0; i < 10 && GameScreen.itemCounts[GameScreen.cursor] != itemId; i++)
            press(DOWN);
        if (GameScreen.itemCounts[GameScreen.cursor] != itemId)
            throw new AssertionError("item " + itemId + " is not in the menu");
        press(SELECT);
    }
}
