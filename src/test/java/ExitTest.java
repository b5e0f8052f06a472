/*
 * Checks from the main menu that Exit asks before leaving: its No answer returns to the menu, and
 * its Yes clears running and unloads the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest extends Emulator
{
	@Test
	public void exitNoGoesBackAndYesEndsTheMidlet()
	{
		startToMenu();
		press(-1); // wraps from New game to Exit
		press(-5);
		assertEquals(screen.strings[10], screen.mainMenu.current.label);
		press(-2);
		press(-5); // No
		assertEquals(screen.strings[6], screen.mainMenu.current.label);
		press(-5);
		press(-5); // Yes
		assertFalse(midlet.running);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
	}
}
