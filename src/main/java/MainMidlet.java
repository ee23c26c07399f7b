/*
 * Connects the device's MIDlet lifecycle to GameScreen through static fields: the constructor gets
 * the Display, builds the canvas and starts its thread, startApp shows it, pauseApp hides it and
 * sets the paused flag, and destroyApp tears it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    public static GameScreen canvas;
    public static Display display;

    public void startApp()
    {
        // Depends on the constructor having set both static fields.
        display.setCurrent(canvas);
        GameScreen.appPaused = false;
    }

    public void pauseApp()
    {
        if(canvas != null)
            canvas.hideNotify();
        notifyPaused();
        GameScreen.appPaused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        // Players are cleared only if a canvas was built.
        if(canvas != null)
            GameScreen.clearPlayers();
        canvas = null;
        if(display != null)
        {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit()
    {
        // The argument is unused, so teardown always runs in full.
        destroyApp(false);
    }

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        // A failure here is printed and thrown on, so the MIDlet does not start without its screen.
        try
        {
            canvas = new GameScreen(this);
            GameScreen.gameThread.start();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new RuntimeException(exception.toString());
        }
    }
}
