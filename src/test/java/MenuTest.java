/*
 * Runs the main menu in the emulator from its first entry through Sound, Help and About, and
 * checks MenuNavigator, SoundPlayer, the settings record and text wrapping on objects made or
 * called directly. The emulator starts once for the whole class, so @Before puts the cursor back
 * on New game.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends Emulator
{
	@BeforeClass
	public static void startGame()
	{
		startToMenu();
	}

	/** Each test begins on New game. */
	@Before
	public void selectFirstEntry()
	{
		screen.mainMenu.current = (MenuItem) screen.mainMenu.root.children.elementAt(0);
	}

	String label()
	{
		return screen.mainMenu.current.label;
	}

	@Test
	public void startEndsOnTheMainMenu()
	{
		assertEquals(3, screen.screenState);
		assertEquals("New game", label());
		assertNull(screen.tImage);
	}

	@Test
	public void menuMovesOpensAndGoesBack()
	{
		// Down moves from New game to the second entry.
		press(-2);
		assertEquals("Sound", label());
		press(-5);
		// Selecting Sound opens it, so current is now one of its children.
		assertSame(screen.mainMenu.root.children.elementAt(1), screen.mainMenu.current.parent);
		press(-7);
		assertEquals("Sound", label());
		press(-7); // no going back from the top level
		assertEquals("Sound", label());
	}

	@Test
	public void soundCyclesSavesAndPlaysMusicInMusicMode()
	{
		List<String> music = new ArrayList<String>();
		// A recording proxy with mask 2 shows when the music starts and stops.
		screen.sound.sounds[0] = player(music);
		screen.sound.soundMasks[0] = 2;
		press(-2);
		press(-5);
		assertEquals("Off", label());
		press(-5);
		assertEquals("Effects", label());
		assertFalse(music.contains("start"));
		RecordStore store = new RecordStore("Nightmare");
		assertTrue(store.openForRead() > 0);
		// The saved record begins with the marker byte 13 that restoreSettings checks, then the
		// mode, here 1 for Effects.
		assertEquals(13, store.read());
		assertEquals(1, store.read());
		press(-5);
		assertEquals("Music", label());
		assertTrue(music.contains("start"));
		press(-5);
		assertEquals("Off", label());
		assertEquals("stop", music.get(music.size() - 1));
		press(-5);
		// the next start restores the saved mode
		screen.sound.enabledMask = 0;
		screen.restoreSettings();
		assertEquals(1, screen.sound.enabledMask);
		press(-7);
	}

	@Test
	public void helpScrollsToItsEndAndBackAndCloses()
	{
		press(-2);
		press(-2);
		press(-5);
		assertEquals(5, screen.screenState);
		assertSame(screen.strings[20], screen.wrappedText);
		// held down, it stops at the last line; held up, at the first
		screen.keyPressed(-2);
		// Scrolling stops at 112 - 16 × lineIndexes[0]; with 10 lines that is -48.
		waitFor(() -> screen.scrollY == 112 - 16 * screen.lineIndexes[0]);
		pause(300);
		assertEquals(112 - 16 * screen.lineIndexes[0], screen.scrollY);
		screen.keyReleased(-2);
		screen.keyPressed(-1);
		waitFor(() -> screen.scrollY == 0);
		pause(300);
		assertEquals(0, screen.scrollY);
		screen.keyReleased(-1);
		press(53);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void aboutShowsTheJadVersion()
	{
		// One up from New game wraps to Exit, and two reach About.
		press(-1);
		press(-1);
		press(-5);
		assertEquals(6, screen.screenState);
		assertTrue(screen.strings[21].contains("Version 1.0.0"));
		press(-7);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void navigationWrapsAndActs()
	{
		// Here navigate takes 0 for up, 1 for down and 2 for select, wrapping at either end; on
		// select it returns action 10 as is, opens the submenu for 1, goes to the parent for -1
		// and stays put for -2.
		MenuNavigator menu = new MenuNavigator(screen);
		menu.root.addItem(1, 10, "a");
		menu.root.addItem(2, 1, "b");
		MenuItem b = (MenuItem) menu.root.children.elementAt(1);
		b.addItem(3, -2, "c");
		b.addItem(4, -1, "d");
		menu.current = (MenuItem) menu.root.children.elementAt(0);
		assertEquals(0, menu.navigate(1));
		assertSame(b, menu.current);
		menu.navigate(0);
		assertEquals("a", menu.current.label);
		assertEquals(10, menu.navigate(2));
		menu.navigate(0);
		assertEquals(0, menu.navigate(2));
		assertEquals("c", menu.current.label);
		assertEquals(0, menu.navigate(2));
		assertEquals("c", menu.current.label);
		menu.navigate(0);
		menu.navigate(2);
		assertSame(b, menu.current);
	}

	@Test
	public void soundPlaysOnlyWhenEveryMaskBitIsOnAndNothingIsPlaying()
	{
		List<String> music = new ArrayList<String>();
		List<String> effect = new ArrayList<String>();
		SoundPlayer sound = new SoundPlayer((byte)1, (byte)3);
		sound.sounds[0] = player(music);
		sound.soundMasks[0] = 2;
		sound.sounds[1] = player(effect);
		sound.soundMasks[1] = 1;
		// Playing a file that cannot be found must not throw.
		sound.sounds[2] = "/missing.amr";
		sound.playSound((byte)0, -1);
		assertFalse(music.contains("start"));
		sound.playSound((byte)2, 1);
		// Effect's mask 1 plays while music's mask 2 did not, so the enabled bits this player was
		// built with cover 1 but not 2.
		sound.playSound((byte)1, 1);
		assertTrue(effect.contains("start"));
		// While playing is set, no new sound is started.
		sound.playing = true;
		effect.clear();
		sound.playSound((byte)1, 1);
		assertTrue(effect.isEmpty());
	}

	@Test
	public void settingsRestoreOnlyBehindTheMarker()
	{
		// A store that was never written holds no records, so openForRead reports 0.
		assertEquals(0, new RecordStore("empty").openForRead());
		byte mask = screen.sound.enabledMask;
		screen.sound.enabledMask = 2;
		screen.saveSettings();
		screen.sound.enabledMask = 0;
		screen.restoreSettings();
		assertEquals(2, screen.sound.enabledMask);
		// A record that starts with 7 instead of the marker is ignored, which leaves the mask at
		// 2.
		screen.saveStore.openForWrite();
		screen.saveStore.write((byte)7);
		screen.saveStore.write((byte)1);
		screen.saveStore.close();
		screen.restoreSettings();
		assertEquals(2, screen.sound.enabledMask);
		// Puts the original mode back, both in memory and in the store, for later tests.
		screen.sound.enabledMask = mask;
		screen.saveSettings();
	}

	@Test
	public void textWrapsAtSpacesWithinTheClip()
	{
		// A ^ starts a new line, and the number before & becomes that line's third entry; the last
		// word is wider than the clip.
		String text = "33&Title^0&one two three four five six seven eight nine ten^Unbreakablewordwiderthantheclipinthisfont";
		Graphics g = Image.createImage(176, 208).getGraphics();
		g.setClip(5, 65, 166, 112);
		synchronized(screen)
		{
			// Each line takes three lineIndexes entries after the count: its start, its end and
			// that number. The reads stay inside the same lock on the screen as the call.
			screen.drawWrappedText(g, text, 0, 17, false, true);
			int[] lines = screen.lineIndexes;
			assertTrue(lines[0] >= 4);
			assertEquals("Title", text.substring(lines[1], lines[2]));
			assertEquals(33, lines[3]);
			assertEquals(0, lines[6]);
			for(int i = 0; i < lines[0] - 1; i++)
			{
				String line = text.substring(lines[i * 3 + 1], lines[i * 3 + 2]);
				assertTrue(line, screen.smallFont.stringWidth(line, 1) <= 158);
				assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
			}
			// A word wider than the clip is kept whole on a line of its own.
			assertEquals("Unbreakablewordwiderthantheclipinthisfont", text.substring(lines[lines[0] * 3 - 2], lines[lines[0] * 3 - 1]));
		}
	}
}
