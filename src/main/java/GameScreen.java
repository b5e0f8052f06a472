/*
 * Full-screen canvas that runs the game's screens, input and frame loop on one thread. Key
 * callbacks box each key into a queued message, and run() drains the queue every frame,
 * dispatching repaints, updates, key presses, key releases and the quit request. At the end of
 * each pass it queues the next update and repaint, then sleeps to pad the frame to 100 ms.
 * screenState chooses what paint, update and handleKeyPress do, and subState picks the phase while
 * a level is played. Only the strings and loading image load at construction. The first paint
 * clears starting, which lets the next update call loadFonts to build fonts, menus, sounds and
 * images before moving to the intro. The sound mode is kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {
	final GameMIDlet midlet;
	Random random;
	/**
	 * Background fill colours, indexed by the level's colorIndex in drawBackground, so that index
	 * must be 0 to 2.
	 */
	int[] palette;
	/**
	 * Briefly holds the previous timestamp, then the time this frame's work took, which run uses
	 * to size its sleep.
	 */
	long frameDelta;
	long frameTimestamp;
	Message currentMessage;
	/**
	 * Filled by the key callbacks, setState and the menu handler, and drained and refilled by run
	 * each frame.
	 */
	Vector messageQueue;
	/**
	 * Width available for wrapping at the last layout rebuild, reduced by 8 when a scroll bar is
	 * drawn.
	 */
	int clipWidth;
	/**
	 * Clip height seen by the last drawWrappedText call; update uses it with the line count to
	 * bound scrolling.
	 */
	int clipHeight;
	/**
	 * Vertical text offset for screens 5 and 6: 0 shows the top, and more negative values scroll
	 * down. changeScreen resets it to 0.
	 */
	int scrollY;
	FontRenderer smallFont;
	FontRenderer largeFont;
	Level level;
	MenuNavigator mainMenu;
	MenuNavigator optionsMenu;
	RecordStore saveStore;
	SoundPlayer sound;
	Dialog dialog;
	Image[][] pageImages;
	Image[] hudImages;
	Sprite background;
	Image[][] digitImages;
	Image smallFontImage;
	Image largeFontImage;
	Image msImage;
	Image tImage;
	Image tdtImage;
	Image tdlImage;
	Image[] titleImages;
	Image fImage;
	Image loadingImage;
	byte[][] shadowOffsets;
	Sprite[][] sprites;
	// [0] holds the line count, followed by (start, end, style) triples per line
	int[] lineIndexes;
	/**
	 * Entries 0 and 1 fill and outline a framed text block, a style colour nibble n selects entry
	 * n + 1, and entry 4 is the default text colour.
	 */
	static final int[] highlightColors = new int[] {0x000000, 0x89A5AA, 0xFFFF00, 0xFFFF7F, 0xFACD8A};
	String[] strings;
	String message;
	/**
	 * Counted down by 100 on each updateLevel call; while it stays positive, messageVisible
	 * remains set.
	 */
	int messageTimer;
	boolean messageVisible;
	long introStart;
	/**
	 * The String whose layout is in lineIndexes; it is compared by reference, so only a different
	 * String object triggers re-wrapping.
	 */
	String wrappedText;
	String leftLabel;
	String rightLabel;
	byte screenState;
	byte subState;
	long screenTime;
	long stageTimer;
	/**
	 * Set until the first paint of the loading screen; update does nothing while it is set.
	 */
	boolean starting;
	/**
	 * Appended to "/lvl" to name the level resource; values above 0 also restore the saved player
	 * fields.
	 */
	byte levelIndex;
	/**
	 * Counts down once per intro paint after the text phase; its parity decides whether the title
	 * image or a solid fill is shown.
	 */
	int blinkCount;
	boolean leftHeld;
	boolean rightHeld;
	boolean upHeld;
	boolean downHeld;
	byte savedLives;
	byte savedScore;
	boolean savedContinue;
	boolean savedFlag;
	Sprite rootSprite;
	Sprite rfSprite;
	Sprite rdSprite;
	Sprite meSprite;
	Sprite trailSprite;
	Sprite statSprite;
	Sprite friendSprite;
	Sprite blinkSprite;
	int hbBarScale;
	int hstBarScale;

	/**
	 * Reads the string table and the loading image and seeds the random generator from the clock;
	 * fonts, menus, sounds and sprites wait for loadFonts.
	 */
	GameScreen(final GameMIDlet midlet) {
		strings = new String[0];
		messageQueue = new Vector(10, 2);
		leftLabel = "";
		rightLabel = "";
		screenState = 1;
		screenTime = 0L;
		starting = true;
		subState = 0;
		stageTimer = 0L;
		Font.getDefaultFont();
		level = null;
		shadowOffsets = new byte[][] {
				{ 0, -9 },
				{ 6, -3 },
				{ 10, 5 },
				{ 0, 0 },
				{ 0, -6 }
		};
		palette = new int[] { 1188671, 65793, 65793 };
		levelIndex = 0;
		blinkCount = 6;
		// 361 slots hold the count plus 120 triples, so at most 120 laid-out lines fit.
		lineIndexes = new int[361];
		this.midlet = midlet;
		// Must run before loadFonts, because the menu labels are taken from strings.
		loadStrings(new DataInputStream(this.getClass().getResourceAsStream("/str")));
		try {
			// A failed load is ignored and leaves loadingImage null.
			loadingImage = Image.createImage("/l");
		}
		catch (Exception ex) {}
		starting = true;
		levelIndex = 0;
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Called once from update while screenState is 1. The order matters: the sound player must
	 * exist before restoreSettings writes its mode, and the mode must be restored before the sound
	 * submenu picks which label to add.
	 */
	final void loadFonts() {
		try {
			smallFontImage = Image.createImage("/font1");
		}
		catch (IOException ex) {}
		smallFont = new FontRenderer(smallFontImage, "/font1" + ".dat", "\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefhijklmnopqrstuvwxyz{|}~\u0099\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e9g!", (byte) 8);
		try {
			largeFontImage = Image.createImage("/font2");
		}
		catch (IOException ex) {}
		largeFont = new FontRenderer(largeFontImage, "/font2" + ".dat", "ABCDEFGHIKLMNOPQRSTUVWXYZ\u00dc\u00c4\u00d60123456789:J", (byte) 8);
		(sound = new SoundPlayer((byte) (-1), (byte) 9)).enabledMask = 0;
		dialog = new Dialog(this, 8);
		saveStore = new RecordStore("Nightmare");
		restoreSettings();
		mainMenu = new MenuNavigator(this);
		final MenuItem mainRoot;
		(mainRoot = mainMenu.root).label = strings[0];
		// The second argument of each item matches the values handleKeyPress acts on after
		// navigate: 10 starts level 0, 16 and 18 open screens 5 and 6, 2 queues quit, and 100
		// cycles the sound mode.
		mainRoot.addItem(1, 10, strings[1]);
		mainRoot.addItem(2, 1, strings[2]);
		mainRoot.addItem(4, 16, strings[4]);
		mainRoot.addItem(5, 18, strings[5]);
		mainRoot.addItem(6, 1, strings[6]);
		mainMenu.current = (MenuItem) mainRoot.children.elementAt(0);
		// Child 1 is the item added with id 2; it gets the one label that matches the restored
		// sound mode.
		final MenuItem soundItem = (MenuItem) mainRoot.children.elementAt(1);
		if (sound.enabledMask == 0) {
			soundItem.addItem(21, 100, strings[7]);
		}
		if (sound.enabledMask == 1) {
			soundItem.addItem(22, 100, strings[8]);
		}
		if (sound.enabledMask == 2) {
			soundItem.addItem(23, 100, strings[9]);
		}
		final MenuItem exitItem;
		(exitItem = (MenuItem) mainRoot.children.elementAt(4)).addItem(61, 2, strings[10]);
		exitItem.addItem(62, -1, strings[11]);
		optionsMenu = new MenuNavigator(this);
		final MenuItem optionsRoot;
		(optionsRoot = optionsMenu.root).label = strings[12];
		optionsRoot.addItem(10, 20, strings[14]);
		optionsRoot.addItem(11, 21, strings[15]);
		optionsMenu.current = (MenuItem) optionsRoot.children.elementAt(0);
		// Groups 0 to 3 load in order: sounds, the title image, the menu backdrop images, then all
		// game sprites and HUD images.
		loadResources(0);
		loadResources(1);
		loadResources(2);
		loadResources(3);
	}

	/**
	 * Each group runs inside a single try, so the first failing resource silently ends that group.
	 * For example, if "/rf" fails to load, rdSprite and every sprite, HUD and digit image after it
	 * stay null.
	 */
	public final void loadResources(final int resId) {
		try {
			switch (resId) {
				case 0: {
					sound.loadSound((byte)0, "/music.mid", "audio/midi", (byte)2);
					sound.loadSound((byte)1, "/h.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)2, "/p.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)3, "/s.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)4, "/f.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)5, "/l.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)6, "/w.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)7, "/t.amr", "audio/amr", (byte)1);
					sound.loadSound((byte)8, "/g.amr", "audio/amr", (byte)1);
					break;
				}
				case 1: {
					tImage = Image.createImage("/t");
					break;
				}
				case 2: {
					tdtImage = Image.createImage("/tdt");
					tdlImage = Image.createImage("/tdl");
					msImage = Image.createImage("/ms");
					break;
				}
				case 3: {
					titleImages = new Image[3];
					titleImages[0] = Image.createImage("/p");
					titleImages[1] = Image.createImage("/cr");
					titleImages[2] = Image.createImage("/k");
					(rootSprite = new Sprite(Image.createImage("/r"), 5, 2)).setBounds(0, 0, 176, 208);
					(rfSprite = new Sprite(Image.createImage("/rf"), 2, 2)).setBounds(0, 0, 176, 208);
					(rdSprite = new Sprite(Image.createImage("/rd"), 3, 2)).setBounds(0, 0, 176, 208);
					(blinkSprite = new Sprite(Image.createImage("/bl"), 2, 1)).setBounds(0, 0, 176, 208);
					(meSprite = new Sprite(Image.createImage("/me"), 5, 1)).setBounds(0, 0, 176, 208);
					(friendSprite = new Sprite(Image.createImage("/fri"), 3, 1)).setBounds(0, 0, 176, 208);
					(sprites = new Sprite[5][])[0] = new Sprite[2];
					(sprites[0][0] = new Sprite(Image.createImage("/sk"), 4, 2)).setBounds(0, 0, 176, 208);
					(sprites[0][1] = new Sprite(Image.createImage("/skf"), 2, 2)).setBounds(0, 0, 176, 208);
					sprites[1] = new Sprite[2];
					(sprites[1][0] = new Sprite(Image.createImage("/mm"), 3, 2)).setBounds(0, 0, 176, 208);
					(sprites[1][1] = new Sprite(Image.createImage("/mmf"), 2, 2)).setBounds(0, 0, 176, 208);
					sprites[2] = new Sprite[1];
					(sprites[2][0] = new Sprite(Image.createImage("/b"), 3, 2)).setBounds(0, 0, 176, 208);
					sprites[3] = new Sprite[1];
					(sprites[3][0] = new Sprite(Image.createImage("/sp"), 4, 2)).setBounds(0, 0, 176, 208);
					sprites[4] = new Sprite[3];
					(sprites[4][0] = new Sprite(Image.createImage("/fr"), 4, 2)).setBounds(0, 0, 176, 208);
					(sprites[4][1] = new Sprite(Image.createImage("/frf"), 2, 2)).setBounds(0, 0, 176, 208);
					(sprites[4][2] = new Sprite(Image.createImage("/frd"), 5, 1)).setBounds(0, 0, 176, 208);
					hudImages = new Image[3];
					hudImages[0] = Image.createImage("/hud");
					hudImages[1] = Image.createImage("/hb");
					hudImages[2] = Image.createImage("/hst");
					digitImages = new Image[3][];
					pageImages = new Image[2][];
					(background = new Sprite(Image.createImage("/fb"), 3, 1)).setBounds(0, 0, 176, 208);
					(trailSprite = new Sprite(Image.createImage("/trl"), 2, 1)).setBounds(0, 0, 176, 208);
					(statSprite = new Sprite(Image.createImage("/st"), 2, 1)).setBounds(0, 0, 176, 208);
					fImage = Image.createImage("/f");
					digitImages[0] = new Image[11];
					digitImages[0][0] = Image.createImage("/d00");
					digitImages[0][1] = Image.createImage("/d01");
					digitImages[0][2] = Image.createImage("/d02");
					digitImages[0][3] = Image.createImage("/d03");
					digitImages[0][4] = Image.createImage("/d04");
					digitImages[0][5] = Image.createImage("/d05");
					digitImages[0][6] = Image.createImage("/d06");
					digitImages[0][7] = Image.createImage("/d07");
					digitImages[0][8] = Image.createImage("/d08");
					digitImages[0][9] = Image.createImage("/d09");
					digitImages[0][10] = Image.createImage("/d010");
					digitImages[1] = new Image[6];
					digitImages[1][0] = Image.createImage("/d10");
					digitImages[1][1] = Image.createImage("/d11");
					digitImages[1][2] = Image.createImage("/d12");
					digitImages[1][3] = Image.createImage("/d13");
					digitImages[1][4] = Image.createImage("/d14");
					digitImages[1][5] = Image.createImage("/d15");
					digitImages[2] = new Image[6];
					digitImages[2][0] = Image.createImage("/d20");
					digitImages[2][1] = Image.createImage("/d21");
					digitImages[2][2] = Image.createImage("/d22");
					digitImages[2][3] = Image.createImage("/d23");
					digitImages[2][4] = Image.createImage("/d24");
					digitImages[2][5] = Image.createImage("/d25");
					pageImages[0] = new Image[3];
					pageImages[0][0] = Image.createImage("/d0c");
					pageImages[0][1] = Image.createImage("/d0o");
					pageImages[0][2] = Image.createImage("/d0ol");
					pageImages[1] = new Image[3];
					pageImages[1][0] = Image.createImage("/d1c");
					pageImages[1][1] = Image.createImage("/d1o");
					pageImages[1][2] = Image.createImage("/d1ol");
					// 16.16 fixed-point scale factors for the HUD bars
					hbBarScale = FixedMath.div(hudImages[1].getWidth() << 16, 100 << 16);
					hstBarScale = FixedMath.div(hudImages[2].getWidth() << 16, 10000 << 16);
					break;
				}
				default: {
					break;
				}
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Entering phase 1 queues a repaint, so the loading image can be shown before update loads the
	 * level. stageTimer restarts for every phase.
	 */
	final void setState(final byte subState) {
		switch (subState) {
			case 1: {
				messageQueue.addElement(new Message(16, null));
				break;
			}
			default: {
				break;
			}
		}
		this.subState = subState;
		stageTimer = 0L;
	}

	/**
	 * Entering the menu starts the music only in sound mode 2 and only when not returning from
	 * screen 5, 6 or 8, so music already playing is not restarted. Entering screen 4 begins at
	 * load phase 1.
	 */
	final void changeScreen(final byte screenState) {
		switch (screenState) {
			case 3: {
				if (this.screenState != 8 && this.screenState != 5 && this.screenState != 6 && sound.enabledMask == 2) {
					this.playEffect((byte)0);
				}
				break;
			}
			case 4: {
				setState((byte)1);
				break;
			}
			case 5:
			case 6: {
				scrollY = 0;
				break;
			}
			default: {
				break;
			}
		}
		this.screenState = screenState;
		screenTime = 0L;
	}

	/**
	 * The duration is counted down by updateLevel in steps of 100.
	 */
	public final void showMessage(final String text, final int duration) {
		message = new String(text);
		messageTimer = duration;
		messageVisible = true;
	}

	/**
	 * Anchor 3 is HCENTER|VCENTER, so the text is centred on (88, 104), the middle of the 176 by
	 * 208 screen.
	 */
	public final void drawMessage(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		drawMessageBox(graphics, message);
		drawText(graphics, message, 88, 104, 3);
	}

	public final boolean drawWrappedText(final Graphics graphics, final String text, final int offsetY, int anchor, final boolean framed, final boolean scrollBar) {
		boolean drawn = false;
		// Lines are separated by '^'; a leading "number&" gives the line's colour, alignment and shadow bits
		if (wrappedText != text) {
			// lineIndexes[0] serves as the write cursor, starting after itself, while the triples
			// are built.
			lineIndexes[0] = 1;
			clipWidth = graphics.getClipWidth() - (scrollBar ? 8 : 0);
			int lineStart = 0;
			int charIndex;
			int color;
			int wrapStart;
			int wordEnd;
			int lineEnd;
			if ((lineEnd = text.indexOf('^', lineStart)) < 0) {
				lineEnd = text.length();
			}
			// The loop ends after the last segment: for "ab^cd" it stores [0,2) and then [3,5),
			// after which lineStart becomes 6, which is past lineEnd 5.
			while (lineStart <= lineEnd) {
				final int delimiter;
				// A line prefix is any '&' after the line's first character and before its
				// end. The text before it must parse as an int, or parseInt throws. Search starts
				// at lineStart + 1, so a line that begins with '&' gets no prefix.
				if ((delimiter = text.indexOf('&', lineStart + 1)) >= 0 && delimiter <= lineEnd) {
					color = Integer.parseInt(text.substring(lineStart, delimiter));
					lineStart = delimiter + 1;
				}
				else {
					color = -1;
				}
				// Wrapping happens only when the whole line is too wide. Breaks fall at spaces,
				// so a single word wider than the clip stays on one over-long line.
				if (smallFont.stringWidth(text.substring(lineStart, lineEnd), 1) > clipWidth) {
					// Each pass takes one word, ending at the next space or the line end. When the
					// text from wrapStart through this word overflows, the stored line stops just
					// before the space preceding the word, and the word starts a new line.
					for (charIndex = lineStart, wrapStart = lineStart; charIndex <= lineEnd; charIndex = wordEnd + 1) {
						if ((wordEnd = text.indexOf(' ', charIndex)) < 0 || wordEnd > lineEnd) {
							wordEnd = lineEnd;
						}
						if (charIndex > wrapStart && smallFont.stringWidth(text.substring(wrapStart, wordEnd), 1) > clipWidth) {
							lineIndexes[lineIndexes[0]++] = wrapStart;
							lineIndexes[lineIndexes[0]++] = charIndex - 1;
							lineIndexes[lineIndexes[0]++] = color;
							wrapStart = charIndex;
						}
					}
					// Stores whatever remains after the last break as the final piece of this
					// source line.
					lineIndexes[lineIndexes[0]++] = wrapStart;
					lineIndexes[lineIndexes[0]++] = lineEnd;
					lineIndexes[lineIndexes[0]++] = color;
				}
				else if (lineStart != lineEnd) {
					lineIndexes[lineIndexes[0]++] = lineStart;
					lineIndexes[lineIndexes[0]++] = lineEnd;
					lineIndexes[lineIndexes[0]++] = color;
				}
				lineStart = lineEnd + 1;
				if ((lineEnd = text.indexOf('^', lineStart)) >= 0) {
					continue;
				}
				lineEnd = text.length();
			}
			// The cursor 1 + 3n becomes the line count n; for example, four triples leave the
			// cursor at 13, giving (13 - 1) / 3 = 4.
			lineIndexes[0] = (lineIndexes[0] - 1) / 3;
			wrappedText = text;
			System.gc();
		}
		int x = graphics.getClipX();
		// The vertical anchor bits are applied by shifting y and then cleared, and TOP is forced,
		// because each line is drawn top-anchored.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x = graphics.getClipX() + graphics.getClipWidth() - (scrollBar ? 8 : 0);
		}
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			final int width = graphics.getClipWidth() - (scrollBar ? 8 : 0);
			int half;
			// Odd widths round the centre to the right: a 167-pixel clip gives a half of 84.
			if ((width & 0x1) == 0x1) {
				half = (width + 1) >> 1;
			}
			else {
				half = width >> 1;
			}
			x = graphics.getClipX() + half;
		}
		int y = offsetY + graphics.getClipY();
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			// Places the block so its last 16-pixel line ends at the clip bottom.
			y += graphics.getClipHeight() - 16 * lineIndexes[0];
			anchor &= ~Graphics.BOTTOM;
		}
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y += (graphics.getClipHeight() >> 1) - (16 * lineIndexes[0] >> 1);
			anchor &= ~Graphics.VCENTER;
		}
		final int baseAnchor = anchor | Graphics.TOP;
		final int savedColor = graphics.getColor();
		if (framed) {
			graphics.setColor(GameScreen.highlightColors[0]);
			graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
			graphics.setColor(GameScreen.highlightColors[1]);
			graphics.drawRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
			graphics.setColor(savedColor);
		}
		// Stored for update, which compares it with 16 × the line count to decide whether
		// scrolling is possible.
		clipHeight = graphics.getClipHeight();
		if (scrollBar) {
			graphics.setColor(16232721);
			graphics.drawRect(graphics.getClipX() + graphics.getClipWidth() - 5, graphics.getClipY(), 4, graphics.getClipHeight() - 1);
			// Thumb size and position scale the clip to the full text height. For example, a
			// 112-pixel clip with 14 lines (224 px) gives a 56-pixel thumb, and offsetY -112 moves
			// it down 56 pixels.
			final int thumbHeight = graphics.getClipHeight() * graphics.getClipHeight() / (16 * lineIndexes[0]);
			final int thumbOffset = -offsetY * graphics.getClipHeight() / (lineIndexes[0] * 16);
			graphics.fillRect(graphics.getClipX() + graphics.getClipWidth() - 5, graphics.getClipY() + thumbOffset, 4, Math.max(3, thumbHeight + 1));
		}
		// Alignment, x and shadow carry over between lines, so a negative style, such as -1 from a
		// line without a prefix, keeps the previous line's look.
		int lineAnchor = baseAnchor;
		int shadow = 0;
		for (int i = 0; i < lineIndexes[0]; ++i) {
			final int style;
			if ((style = lineIndexes[i * 3 + 3]) > 0) {
				// Example: the prefix "35&" is 0x23. Colour nibble 3 selects highlightColors[4],
				// alignment 2 centres the line, and bit 0x40 is clear, so there is no shadow.
				if ((style & 0xF) > 0) {
					graphics.setColor(GameScreen.highlightColors[(style & 0xF) + 1]);
				}
				if ((style & 0x40) == 0x40) {
					shadow = 1;
				}
				else {
					shadow = 0;
				}
				// Alignment bits 1, 2 and 3 anchor TOP|LEFT, TOP|HCENTER and TOP|RIGHT, and 0
				// leaves the previous alignment unchanged.
				switch ((style & 0x30) >> 4) {
					case 1: {
						lineAnchor = 20;
						x = graphics.getClipX();
						break;
					}
					case 2: {
						final int width = graphics.getClipWidth() - (scrollBar ? 8 : 0);
						int half;
						if ((width & 0x1) == 0x1) {
							half = (width + 1) >> 1;
						}
						else {
							half = width >> 1;
						}
						x = graphics.getClipX() + half;
						lineAnchor = 17;
						break;
					}
					case 3: {
						lineAnchor = 24;
						x = graphics.getClipX() + graphics.getClipWidth() - (scrollBar ? 8 : 0);
						break;
					}
				}
			}
			else if (style == 0) {
				// Style 0 resets colour, shadow, anchor and x to the values the caller passed in.
				graphics.setColor(savedColor);
				shadow = 0;
				lineAnchor = baseAnchor;
				x = graphics.getClipX();
				if ((baseAnchor & Graphics.RIGHT) == Graphics.RIGHT) {
					x = graphics.getClipX() + graphics.getClipWidth() - (scrollBar ? 8 : 0);
				}
				else if ((baseAnchor & Graphics.HCENTER) == Graphics.HCENTER) {
					final int width = graphics.getClipWidth() - (scrollBar ? 8 : 0);
					int half;
					if ((width & 0x1) == 0x1) {
						half = (width + 1) >> 1;
					}
					else {
						half = width >> 1;
					}
					x = graphics.getClipX() + half;
				}
			}
			// Lines lying wholly outside the clip, allowing one line of margin above, are skipped,
			// but y still advances.
			if (y >= graphics.getClipY() - 16 && y <= graphics.getClipY() + graphics.getClipHeight()) {
				if (shadow != 0) {
					this.drawShadowText(graphics, this.wrappedText.substring(lineIndexes[i * 3 + 1], lineIndexes[i * 3 + 2]), x, y, lineAnchor);
				}
				else {
					this.drawText(graphics, this.wrappedText.substring(lineIndexes[i * 3 + 1], lineIndexes[i * 3 + 2]), x, y, lineAnchor);
				}
				drawn = true;
			}
			y += 16;
		}
		graphics.setColor(savedColor);
		return drawn;
	}

	final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
		smallFont.drawString(graphics, text, x, y, anchor, 1);
	}

	/**
	 * Uppercases first because the large font's character list holds no lowercase letters.
	 */
	final void drawTextUpper(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
		largeFont.drawString(graphics, text.toUpperCase(), x, y, anchor, 1);
	}

	/**
	 * Fills and then outlines one rectangle around the text centred at (88, 104), padded 3 pixels
	 * horizontally and 2 pixels vertically on each side.
	 */
	private void drawMessageBox(final Graphics graphics, final String text) {
		graphics.setColor(65793);
		graphics.fillRect(88 - (smallFont.stringWidth(text, 1) >> 1) - 3, 104 - (smallFont.getHeight((byte)0) >> 1) - 2, smallFont.stringWidth(text, 1) + 6, smallFont.getHeight((byte)0) + 4);
		graphics.setColor(16646401);
		graphics.drawRect(88 - (smallFont.stringWidth(text, 1) >> 1) - 3, 104 - (smallFont.getHeight((byte)0) >> 1) - 2, smallFont.stringWidth(text, 1) + 6, smallFont.getHeight((byte)0) + 4);
	}

	/**
	 * Passing " " for a side omits both that side's backing box and its label prefix. Anchors 36
	 * and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, pinning the texts to the bottom corners.
	 */
	final void drawBottomBar(final Graphics graphics, final String leftText, final String rightText) {
		String leftPrefix = "";
		String rightPrefix = "";
		graphics.setClip(0, 0, 176, 208);
		if (!leftText.equals(" ")) {
			graphics.setColor(65793);
			graphics.fillRect(0, 208 - smallFont.getHeight((byte)0), smallFont.stringWidth(leftText, 1), smallFont.getHeight((byte)0));
			leftPrefix = leftLabel;
		}
		if (!rightText.equals(" ")) {
			graphics.setColor(65793);
			graphics.fillRect(176 - smallFont.stringWidth(rightText, 1), 208 - smallFont.getHeight((byte)0), smallFont.stringWidth(rightText, 1), smallFont.getHeight((byte)0));
			rightPrefix = rightLabel;
		}
		graphics.setColor(highlightColors[4]);
		this.drawText(graphics, new StringBuffer().append(leftPrefix).append(leftText).toString(), 0, 208, 36);
		this.drawText(graphics, new StringBuffer().append(rightPrefix).append(rightText).toString(), 176, 208, 40);
	}

	/**
	 * Draws a black copy one pixel down and right, then the text in the caller's colour on top,
	 * and leaves that colour set.
	 */
	final void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
		final int color = graphics.getColor();
		graphics.setColor(0);
		this.drawText(graphics, text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		this.drawText(graphics, text, x, y, anchor);
	}

	/**
	 * Runs on the game thread when run dispatches a queued key message, so it never overlaps
	 * update. It acts on the key according to screenState, then updates the held-direction flags
	 * for every state.
	 */
	public final void handleKeyPress(final int key) {
		int selection = 0;
		switch (this.screenState) {
			case 2: {
				switch (key) {
					case -5:
					case -6:
					case -7:
					case KEY_NUM5: {
						this.changeScreen((byte)3);
						// The title image is released because nothing in this class re-enters
						// screen 2.
						tImage = null;
						break;
					}
				}
				break;
			}
			case 3: {
				switch (key) {
					case -7: {
						// Back only goes up when the current item is at least two levels deep;
						// paint shows the back label under the same condition.
						if (mainMenu.current.parent.parent != null) {
							mainMenu.current = mainMenu.current.parent;
						}
						break;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						// selection stays 0 unless navigate returns one of the action values
						// handled below.
						selection = mainMenu.navigate(2);
						break;
					}
					case -2:
					case KEY_NUM8: {
						selection = mainMenu.navigate(0);
						break;
					}
					case -1:
					case KEY_NUM2: {
						selection = mainMenu.navigate(1);
						break;
					}
					default: {
						break;
					}
				}
				switch (selection) {
					case 2: {
						// Queues the quit message; run stops sound and returns when it reaches it.
						messageQueue.addElement(new Message(80, null));
						break;
					}
					case 10: {
						// A new game always starts at level 0, so the saved player fields are not
						// copied into the new player.
						levelIndex = 0;
						changeScreen((byte)4);
						break;
					}
					case 14: {
						changeScreen((byte)8);
						break;
					}
					case 16: {
						changeScreen((byte)5);
						break;
					}
					case 18: {
						changeScreen((byte)6);
						break;
					}
					case 100: {
						// cycle the sound mode through its three settings
						sound.enabledMask++;
						sound.enabledMask %= 3;
						if (sound.enabledMask == 0) {
							mainMenu.current.label = strings[7];
							sound.stopAll();
						}
						if (sound.enabledMask == 1) {
							mainMenu.current.label = strings[8];
							sound.stopAll();
						}
						if (sound.enabledMask == 2) {
							mainMenu.current.label = strings[9];
							this.playEffect((byte)0);
						}
						saveSettings();
						break;
					}
				}
				break;
			}
			case 4: {
				switch (this.subState) {
					// While playing, key -6 pauses and every other key goes to the player.
					case 2: {
						if (key == -6) {
							this.setState((byte)3);
							break;
						}
						level.player.handleKey(key);
						break;
					}
					case 3: {
						if (key == -6) {
							this.setState((byte)2);
						}
						// Quitting from the pause screen resets the game phase to 0 before
						// returning to the menu.
						if (key == -7) {
							messageQueue.addElement(new Message(16, null));
							this.setState((byte)0);
							this.changeScreen((byte)3);
						}
						break;
					}
					case 5:
					case 6: {
						if (key != -6 && key != -5 && key != -7) {
							break;
						}
						messageQueue.addElement(new Message(16, null));
						this.setState((byte)0);
						this.changeScreen((byte)3);
						break;
					}
				}
				break;
			}
			case 5: {
				switch (key) {
					case KEY_NUM5: {
						changeScreen((byte)3);
						break;
					}
					case -5:
					case -7: {
						changeScreen((byte)3);
						break;
					}
				}
				break;
			}
			case 6: {
				switch (key) {
					case KEY_NUM5: {
						changeScreen((byte)3);
						break;
					}
					case -5:
					case -7: {
						changeScreen((byte)3);
						break;
					}
				}
				break;
			}
			case 7: {
				// On this screen, -7 steps the dialog back, -6 saves settings, and every other key
				// goes to the dialog.
				if (key == -7) {
					dialog.back();
					break;
				}
				if (key == -6) {
					saveSettings();
					break;
				}
				dialog.handleKey(key);
				break;
			}
			case 8: {
				switch (key) {
					case KEY_NUM5: {
						changeScreen((byte)3);
						break;
					}
					case -5:
					case -7: {
						changeScreen((byte)3);
						break;
					}
				}
				break;
			}
		}
		// Left and right are exclusive: pressing one clears the other. Up and down are tracked
		// independently.
		if (key == -3 || key == KEY_NUM4) {
			this.leftHeld = true;
			this.rightHeld = false;
		}
		if (key == -4 || key == KEY_NUM6) {
			this.leftHeld = false;
			this.rightHeld = true;
		}
		if (key == -1 || key == KEY_NUM2) {
			this.upHeld = true;
		}
		if (key == -2 || key == KEY_NUM8) {
			this.downHeld = true;
		}
	}

	/**
	 * Clears only the matching flag, so releasing left does not cancel a right press made
	 * afterwards.
	 */
	public final void handleKeyRelease(final int key) {
		if (key == -3 || key == KEY_NUM4) {
			this.leftHeld = false;
		}
		if (key == -4 || key == KEY_NUM6) {
			this.rightHeld = false;
		}
		if (key == -1 || key == KEY_NUM2) {
			this.upHeld = false;
		}
		if (key == -2 || key == KEY_NUM8) {
			this.downHeld = false;
		}
	}

	public final void hideNotify() {
		sound.stopAll();
	}

	/**
	 * Keys are ignored while loading. Otherwise they are queued so they are handled on the game
	 * thread between updates and repaints rather than on the event thread.
	 */
	public final void keyPressed(final int key) {
		if (screenState == 1) return;
		messageQueue.addElement(new Message(48, new Integer(key)));
	}

	public final void keyReleased(final int key) {
		if (screenState == 1) return;
		messageQueue.addElement(new Message(64, new Integer(key)));
	}

	/**
	 * Reads the same two values saveSettings writes: the marker 13, then the sound mode.
	 */
	final void restoreSettings() {
		if (saveStore.openForRead() > 0) {
			// 13 marks a valid settings record
			if (13 != saveStore.read()) return;
			sound.enabledMask = saveStore.read();
		}
		saveStore.close();
	}

	/**
	 * Reads the stream as an int count, an int highest index, and then count pairs of int index
	 * and UTF string. The array grows to the highest index + 1 and keeps the earlier entries; read
	 * errors are swallowed.
	 */
	final void loadStrings(final DataInputStream dataInputStream) {
		try {
			final int count = dataInputStream.readInt();
			final int maxIndex;
			if ((maxIndex = dataInputStream.readInt()) > strings.length - 1) {
				final String[] strings = this.strings;
				this.strings = new String[maxIndex + 1];
				System.arraycopy(strings, 0, this.strings, 0, strings.length);
			}
			for (int i = 0; i < count; ++i) {
				final int index = dataInputStream.readInt();
				strings[index] = dataInputStream.readUTF();
				System.gc();
			}
			dataInputStream.close();
		}
		catch (Exception ex) {}
		// Replaces the five-character "$VER$" in string 21 with the MIDlet-Version property; for
		// example, "v$VER$ x" with version 1.0 becomes "v1.0 x".
		final int index = strings[21].indexOf("$VER$");
		strings[21] = new StringBuffer().append(strings[21].substring(0, index)).append(midlet.getAppProperty("MIDlet-Version")).append(strings[21].substring(index + 5)).toString();
	}

	/**
	 * Synchronized with update, so a frame never shows a half-updated state.
	 */
	public final synchronized void paint(final Graphics graphics) {
		if (screenState == 1) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(65793);
			graphics.fillRect(0, 0, 176, 208);
			graphics.drawImage(loadingImage, 88, 104, 3);
			// Clearing starting here lets the next update begin loading, so the loading image is
			// on screen before the slow load starts.
			starting = false;
			return;
		}
		if (screenState != 4) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(65793);
			graphics.fillRect(0, 0, 176, 208);
			// Text is drawn in the Graphics' colour, so it must not stay the fill colour.
			graphics.setColor(highlightColors[4]);
		}
		switch (screenState) {
			// The right bar label appears only when back can go up a level, matching the -7
			// handling in handleKeyPress.
			case 3: {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(tdtImage, 88, 0, 17);
				graphics.drawImage(tdlImage, 88, 208, 33);
				mainMenu.paint(graphics);
				if (mainMenu.current.parent.parent != null) {
					drawBottomBar(graphics, strings[19], strings[13]);
					break;
				}
				drawBottomBar(graphics, strings[19], " ");
				break;
			}
			case 4: {
				// Phase 1 shows the loading image while the level loads. Phase 2 draws the level
				// with one bar label. Phases 5 and 6 overlay strings 24 and 27, and phase 3
				// overlays the pause text with two bar labels.
				switch (this.subState) {
					case 1: {
						graphics.setClip(0, 0, 176, 208);
						graphics.setColor(65793);
						graphics.fillRect(0, 0, 176, 208);
						graphics.drawImage(loadingImage, 88, 104, 3);
						break;
					}
					case 2: {
						drawBackground(graphics, 0, 0);
						drawBottomBar(graphics, strings[12], " ");
						break;
					}
					case 5: {
						drawBackground(graphics, 0, 0);
						drawMessageBox(graphics, strings[24]);
						drawText(graphics, strings[24], 88, 104, 3);
						drawBottomBar(graphics, strings[19], " ");
						break;
					}
					case 6: {
						drawBackground(graphics, 0, 0);
						graphics.setClip(0, 0, 176, 208);
						drawMessageBox(graphics, strings[27]);
						drawText(graphics, strings[27], 88, 104, 3);
						drawBottomBar(graphics, strings[19], " ");
						break;
					}
					case 3: {
						drawBackground(graphics, 0, 0);
						graphics.setClip(0, 0, 176, 208);
						drawMessageBox(graphics, strings[12]);
						drawText(graphics, strings[12], 88, 104, 3);
						drawBottomBar(graphics, strings[25], strings[26]);
						break;
					}
				}
				break;
			}
			case 2: {
				graphics.setClip(0, 0, 176, 208);
				// For the first 5000 ms the intro shows string 29 with anchor 6, which is
				// VCENTER|LEFT.
				if (System.currentTimeMillis() - introStart < 5000L) {
					graphics.setColor(65793);
					graphics.fillRect(0, 0, 176, 208);
					this.drawWrappedText(graphics, strings[29], 0, 6, false, false);
					break;
				}
				// With blinkCount starting at 6, paints alternate fill, image, fill, image, fill,
				// image, fill, and from -1 onward the image stays.
				if (blinkCount < 0 || blinkCount % 2 != 0) {
					graphics.drawImage(tImage, 88, 104, 3);
				}
				else {
					graphics.setColor(267382782);
					graphics.fillRect(0, 0, 176, 208);
				}
				--blinkCount;
				break;
			}
			case 8: {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(tdtImage, 88, 0, 17);
				graphics.drawImage(tdlImage, 88, 208, 33);
				drawBottomBar(graphics, " ", strings[13]);
				break;
			}
			case 5: {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(tdtImage, 88, 0, 17);
				graphics.drawImage(tdlImage, 88, 208, 33);
				drawTextUpper(graphics, strings[4], 88, 40, 17);
				// Text is clipped to a 166 by 112 box, which leaves 158 pixels for wrapping once
				// the scroll bar's 8 are reserved.
				graphics.setClip(5, 65, 166, 112);
				drawWrappedText(graphics, strings[20], scrollY, 17, false, true);
				drawBottomBar(graphics, " ", strings[13]);
				break;
			}
			case 6: {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(tdtImage, 88, 0, 17);
				graphics.drawImage(tdlImage, 88, 208, 33);
				drawTextUpper(graphics, strings[5], 88, 40, 17);
				graphics.setClip(5, 65, 166, 112);
				drawWrappedText(graphics, strings[21], scrollY, 17, false, true);
				drawBottomBar(graphics, " ", strings[13]);
				break;
			}
			case 7: {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(tdtImage, 88, 0, 17);
				graphics.drawImage(tdlImage, 88, 208, 33);
				drawText(graphics, strings[18], 88, 99, 33);
				dialog.paint(graphics, 88, 109);
				drawBottomBar(graphics, strings[19], strings[22]);
				break;
			}
		}
	}

	/**
	 * The fill colour comes from the level, the level paints over it, and any visible message box
	 * is drawn last, on top.
	 */
	final void drawBackground(final Graphics graphics, final int x, final int y) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(palette[level.colorIndex]);
		graphics.fillRect(0, 0, 176, 208);
		level.paint(graphics);
		if (messageVisible) {
			drawMessage(graphics);
		}
	}

	/**
	 * Sound mode 0 silences everything. Effect 0 plays slot 0 with -1 while the others pass 1, and
	 * effects 1 and 2 use slots 2 and 1 respectively.
	 */
	public final void playEffect(final byte effect) {
		if (sound.enabledMask == 0) {
			return;
		}
		switch (effect) {
			case 0: {
				sound.playSound((byte)0, -1);
				return;
			}
			case 1: {
				sound.playSound((byte)2, 1);
				return;
			}
			case 2: {
				sound.playSound((byte)1, 1);
				return;
			}
			case 3: {
				sound.playSound((byte)3, 1);
				return;
			}
			case 4: {
				sound.playSound((byte)4, 1);
				return;
			}
			case 5: {
				sound.playSound((byte)5, 1);
				return;
			}
			case 6: {
				sound.playSound((byte)6, 1);
				return;
			}
			case 7: {
				sound.playSound((byte)7, 1);
				return;
			}
			case 8: {
				sound.playSound((byte)8, 1);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Each pass dispatches every queued message in order; key messages queued during the pass are
	 * handled after the update and repaint.
	 */
	public final void run() {
		while (midlet.running) {
			this.frameDelta = this.frameTimestamp;
			this.frameTimestamp = System.currentTimeMillis();
			final Enumeration elements = messageQueue.elements();
			while (true) {
				if (!elements.hasMoreElements()) {
					// queue the next frame's update and repaint, then hold the frame to 100 ms
					messageQueue.removeAllElements();
					messageQueue.addElement(new Message(32, null));
					messageQueue.addElement(new Message(16, null));
					try {
						this.frameDelta = System.currentTimeMillis() - this.frameTimestamp;
						// Pads each frame to 100 ms. For example, 30 ms of work sleeps 70 ms,
						// while 100 ms or more, or a negative difference, skips the sleep.
						if (this.frameDelta >= 0L && this.frameDelta < 100L) {
							Thread.sleep(100L - this.frameDelta);
						}
					}
					catch (Exception ex) {}
					break;
				}
				this.currentMessage = (Message) elements.nextElement();
				switch (this.currentMessage.type) {
					case 16: {
						repaint();
						this.serviceRepaints();
						continue;
					}
					case 32: {
						// Each update gets the same elapsed value, whatever time the frame really
						// took.
						this.update(6553);
						continue;
					}
					case 48: {
						this.handleKeyPress(((Integer) this.currentMessage.data).intValue());
						continue;
					}
					case 64: {
						this.handleKeyRelease(((Integer) this.currentMessage.data).intValue());
						continue;
					}
					case 80: {
						sound.stopAll();
						midlet.quit();
						// Returns at once, skipping the notifyDestroyed and destroyApp calls after
						// the loop.
						return;
					}
					default: {
						continue;
					}
				}
			}
		}
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}

	final void saveSettings() {
		saveStore.openForWrite();
		saveStore.write((byte)13);
		saveStore.write(sound.enabledMask);
		saveStore.close();
	}

	/**
	 * Advances the current screen by one step. Loading, the intro timeout, level loading and play,
	 * and text scrolling all happen here.
	 */
	public final synchronized void update(final int elapsed) {
		if (starting) {
			return;
		}
		screenTime += elapsed;
		try {
			// If loadFonts throws, changeScreen is not reached and the state stays 1, so loading
			// runs again on the next update.
			if (screenState == 1) {
				loadFonts();
				changeScreen((byte)2);
				introStart = System.currentTimeMillis();
			}
		}
		catch (Exception ex) {}
		switch (screenState) {
			case 2: {
				// The title blink runs from 5000 ms until this 9000 ms cutoff moves on to the
				// menu.
				if (System.currentTimeMillis() - introStart > 9000L) {
					changeScreen((byte)3);
					tImage = null;
					return;
				}
				break;
			}
			case 3: {
				return;
			}
			case 4: {
				switch (this.subState) {
					case 1: {
						// Loads "/lvl0" for levelIndex 0. Switching to phase 2 afterwards means
						// the level is built only once.
						level = new Level(this);
						level.load("/lvl" + levelIndex);
						messageTimer = 0;
						if (levelIndex > 0) {
							level.player.score = savedScore;
							level.player.status.lives = savedLives;
							level.player.continued = savedContinue;
							level.player.flag = savedFlag;
						}
						this.setState((byte)2);
						break;
					}
					case 2: {
						updateLevel(elapsed);
						break;
					}
				}
				return;
			}
			case 5:
			case 6: {
				// Scrolls only when the text is taller than the clip. For example, 20 lines (320
				// px) in a 112-pixel clip allow offsets from 0 down to -208, in 8-pixel steps
				// clamped at both ends.
				if (clipHeight < 16 * lineIndexes[0]) {
					if (upHeld) {
						if (scrollY < 0) {
							scrollY += 8;
						}
						if (scrollY > 0) {
							scrollY = 0;
						}
					}
					if (downHeld) {
						final int minScroll = clipHeight - 16 * lineIndexes[0];
						if (scrollY > minScroll) {
							scrollY += -8;
						}
						if (scrollY < minScroll) {
							scrollY = minScroll;
						}
					}
				}
				break;
			}
			case 8: {
				return;
			}
		}
	}

	/**
	 * messageTimer drops by 100 per call, whatever the elapsed value. A duration of 1000 takes ten
	 * calls to reach 0, and the eleventh call hides the message.
	 */
	final void updateLevel(final int elapsed) {
		level.update(elapsed);
		stageTimer += elapsed;
		if (messageTimer > 0) {
			messageTimer -= 100;
			return;
		}
		messageVisible = false;
		messageTimer = 0;
	}
}
