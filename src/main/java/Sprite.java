import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into cols x rows frames of equal size, numbered row by row, drawn inside its bounds. */
final class Sprite
{
	Image image;
	int cols;
	int frameWidth;
	int frameHeight;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;

	Sprite(Image i_image, int i_cols, int i_rows)
	{
		image = i_image;
		cols = i_cols;
		frameWidth = image.getWidth() / i_cols;
		frameHeight = image.getHeight() / i_rows;
	}

	final void setBounds(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/** Draws the frame with its top left corner at x, y. */
	final void paint(Graphics g, int frame, int x, int y)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawRegion(image, (frame % cols) * frameWidth, (frame / cols) * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
