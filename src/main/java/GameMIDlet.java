/*
 * Creates, shows and starts one GameScreen thread, on the first startApp only; running is set
 * before that thread starts and is cleared by destroyApp, which quit calls before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	boolean running;
	GameScreen screen;

	public final void startApp()
	{
		if(screen==null)
		{
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			running = true;
			new Thread(screen).start();
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional)
	{
		running = false;
	}

	final void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
