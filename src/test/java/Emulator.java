import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator, headless and in-process, and presses its keys. */
abstract class Emulator
{
	static GameMIDlet midlet;
	static GameScreen screen;

	/** Starts the MIDlet and waits until the intro is on screen. */
	static void start()
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "Program.jad", "GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screen;
		waitFor(() -> screen.screenState == 2);
	}

	/** Starts the MIDlet and skips the intro to the main menu. */
	static void startToMenu()
	{
		start();
		press(-5);
		waitFor(() -> screen.screenState == 3);
	}

	static void press(int key)
	{
		screen.keyPressed(key);
		screen.keyReleased(key);
		pause(250);
	}

	static void hold(int key, long millis)
	{
		screen.keyPressed(key);
		pause(millis);
		screen.keyReleased(key);
		pause(250);
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end) pause(20);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A Player that only notes the names of the methods called on it. */
	static Player player(List<String> calls)
	{
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
			calls.add(method.getName());
			return method.getReturnType() == long.class ? Long.valueOf(0) : null;
		});
	}

	static void pause(long millis)
	{
		try { Thread.sleep(millis); } catch(InterruptedException ex) {}
	}
}
