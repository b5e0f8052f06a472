/*
 * Plays level 0 in the emulator from New game, and drives Levels built by hand through update and
 * handleKey to check attack reach, contact damage, lost lives and the win after the last level.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameplayTest extends Emulator
{
	@BeforeClass
	public static void startGame()
	{
		startToMenu();
	}

	/** Selects New game and waits until level 0 is played. */
	static Level newGame()
	{
		screen.mainMenu.current = (MenuItem) screen.mainMenu.root.children.elementAt(0);
		press(-5);
		waitFor(() -> screen.screenState == 4 && screen.subState == 2);
		return screen.level;
	}

	@After
	public void backToMenu()
	{
		// Left soft first pauses play, and right soft then returns to the main menu, as the pause
		// test below shows.
		if(screen.screenState == 4 && screen.subState == 2) press(-6);
		if(screen.screenState == 4) press(-7);
	}

	@Test
	public void clearingALevelLoadsTheNextWithScoreAndLivesCarriedOver()
	{
		Level first = newGame();
		assertEquals(0, screen.levelIndex);
		// Two lives rather than the starting three show that the count is carried over, not reset.
		synchronized(screen) { first.player.status.lives = 2; }
		// the enemies walk to the player, who strikes until both are down
		waitFor(() -> { press(-5); return screen.levelIndex == 1 && screen.subState == 2; });
		assertNotSame(first, screen.level);
		// Level 0 has two enemies, and each one downed adds a point.
		assertEquals(2, screen.level.player.score);
		assertEquals(2, screen.level.player.status.lives);
		assertEquals(3, screen.level.enemyType.length);
	}

	@Test
	public void leftSoftPausesAndResumesRightSoftQuits()
	{
		Level level = newGame();
		press(-6);
		assertEquals(3, screen.subState);
		int x = level.enemyX[0];
		pause(300);
		assertEquals(x, level.enemyX[0]);
		press(-6);
		assertEquals(2, screen.subState);
		press(-6);
		press(-7);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void theLastLifeLostEndsTheGameAndSelectCloses()
	{
		Level level = newGame();
		synchronized(screen)
		{
			level.player.status.lives = 1;
			level.player.status.health = 1;
			level.enemyX[0] = level.player.x;
			level.enemyY[0] = level.player.y;
		}
		waitFor(() -> screen.subState == 5);
		assertEquals(0, level.player.status.lives);
		press(-5);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void contactCostsHealthThenALife()
	{
		// 6553 is about 0.1 s in 16.16, and update is called directly, outside the game loop.
		Level level = new Level(screen);
		level.load("/lvl0");
		// 15 px is inside the 16 px contact range, so health falls by 25 × 6553 and the enemy does
		// not move.
		level.enemyX[0] = level.player.x + (15 << 16);
		level.enemyY[0] = level.player.y;
		level.update(6553);
		assertEquals((100 << 16) - 25 * 6553, level.player.status.health);
		level.player.status.health = 1;
		level.update(6553);
		assertEquals(2, level.player.status.lives);
		assertEquals(100 << 16, level.player.status.health);
		assertEquals(level.startX, level.player.x);
	}

	@Test
	public void anAttackDownsOnlyTheEnemiesInReach()
	{
		Level level = new Level(screen);
		level.load("/lvl0");
		// 31 and 19 px are inside the 32 by 20 px reach; exactly 32 px across is outside, because
		// reach is tested with >=.
		level.enemyX[0] = level.player.x - (31 << 16);
		level.enemyY[0] = level.player.y + (19 << 16);
		level.enemyX[1] = level.player.x + (32 << 16);
		level.enemyY[1] = level.player.y;
		level.player.handleKey(-5);
		assertTrue(level.enemyDown[0]);
		assertFalse(level.enemyDown[1]);
		assertEquals(1, level.player.score);
		assertEquals(1, level.enemiesLeft);
		// 53 is KEY_NUM5; attackTime is still 19660 because nothing has called update since the
		// first attack.
		level.player.handleKey(53); // the first attack is still on
		assertFalse(level.enemyDown[1]);
	}

	@Test
	public void clearingTheLastLevelWinsTheGame()
	{
		Level level = new Level(screen);
		level.load("/lvl1");
		// Clearing this level finds no further level file, so it sets state 6 and levelIndex stays
		// at 1.
		screen.levelIndex = 1;
		for(int i = 0; i < level.enemyType.length; i++)
		{
			level.enemyX[i] = level.player.x;
			level.enemyY[i] = level.player.y;
		}
		level.player.handleKey(-5);
		level.update(6553);
		assertEquals(6, screen.subState);
		assertEquals(1, screen.levelIndex);
	}
}
