import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuJobsTest extends Emulator
{
	@BeforeClass
	public static void startGame()
	{
		startToMenu();
	}

	@Test
	public void startShowsTheMenu()
	{
		assertEquals(screen.strings[1], screen.mainMenu.current.label);
		assertNotNull(screen.tdtImage);
	}
}
