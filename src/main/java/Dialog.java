import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An entry field of up to length letters: up and down change the last letter, right or select
 * adds the next one, and back takes the last one away.
 */
final class Dialog
{
	GameScreen screen;
	int length;
	StringBuffer text = new StringBuffer("A");

	Dialog(GameScreen s_class, int i_length)
	{
		screen = s_class;
		length = i_length;
	}

	final void handleKey(int key)
	{
		int last = text.length() - 1;
		char c = text.charAt(last);
		if(key==-1 || key==Canvas.KEY_NUM2) text.setCharAt(last, c=='Z' ? 'A' : (char)(c + 1));
		if(key==-2 || key==Canvas.KEY_NUM8) text.setCharAt(last, c=='A' ? 'Z' : (char)(c - 1));
		if((key==-4 || key==Canvas.KEY_NUM6 || key==-5 || key==Canvas.KEY_NUM5) && text.length() < length) text.append('A');
	}

	final void back()
	{
		if(text.length() > 1) text.setLength(text.length() - 1);
	}

	final void paint(Graphics g, int x, int y)
	{
		screen.drawTextUpper(g, text.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
	}
}
