import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: the glyphs of chars stand side by side in one image, in that order, white on
 * black, and are drawn in the Graphics' current colour with their brightness as its opacity: a
 * copy of the image in each colour is made once. The metrics file holds the glyph
 * height, then one width a glyph, each a byte. A char not in the font is drawn as a gap of
 * spaceWidth.
 */
final class FontRenderer
{
	String chars;
	int height;
	int[] widths;
	int[] offsets;
	int[] pixels;
	int imageWidth;
	int spaceWidth;
	Hashtable strips = new Hashtable();

	FontRenderer(Image image, String s_metrics, String s_chars, byte b_spaceWidth)
	{
		chars = s_chars;
		spaceWidth = b_spaceWidth;
		widths = new int[chars.length()];
		offsets = new int[chars.length()];
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(s_metrics));
			height = in.readByte();
			for(int i = 0, x = 0; i < widths.length; i++)
			{
				offsets[i] = x;
				widths[i] = in.readByte();
				x += widths[i];
			}
			in.close();
		}
		catch(Exception ex) {}
		imageWidth = image.getWidth();
		pixels = new int[imageWidth * height];
		image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, height);
	}

	final int getHeight(byte spacing)
	{
		return height + spacing;
	}

	final int stringWidth(String s, int spacing)
	{
		int w = 0;
		for(int i = 0; i < s.length(); i++)
		{
			int c = chars.indexOf(s.charAt(i));
			w += (c < 0 ? spaceWidth : widths[c]) + spacing;
		}
		return w;
	}

	/** anchor takes Graphics' bits: 8 RIGHT or 1 HCENTER, else left; 32 BOTTOM or 2 VCENTER, else top. */
	final void drawString(Graphics g, String s, int x, int y, int anchor, int spacing)
	{
		if((anchor & Graphics.RIGHT) != 0) x -= stringWidth(s, spacing);
		else if((anchor & Graphics.HCENTER) != 0) x -= stringWidth(s, spacing) >> 1;
		if((anchor & Graphics.BOTTOM) != 0) y -= height;
		else if((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
		Integer color = new Integer(g.getColor());
		Image strip = (Image)strips.get(color);
		if(strip == null)
		{
			int[] rgb = new int[pixels.length];
			for(int i = 0; i < rgb.length; i++) rgb[i] = (pixels[i] << 24) | color.intValue();
			strips.put(color, strip = Image.createRGBImage(rgb, imageWidth, height, true));
		}
		for(int i = 0; i < s.length(); i++)
		{
			int c = chars.indexOf(s.charAt(i));
			if(c < 0) { x += spaceWidth + spacing; continue; }
			g.drawRegion(strip, offsets[c], 0, widths[c], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += widths[c] + spacing;
		}
	}
}
