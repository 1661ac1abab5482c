import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helper for GameCanvas. Colours are 0xRRGGBB; higher bits are ignored.
 */
public class Drawer
{
	static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	public static void drawImage(Graphics g, int x, int y, Image img)
	{
		g.drawImage(img, x, y, TOP_LEFT);
	}

	/**
	 * Draws the w x h part of img whose top-left is (srcX, srcY) with its top-left at (x, y), by
	 * clipping to that rectangle. The clip is restored afterwards.
	 */
	public static void drawClipImage(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY)
	{
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, TOP_LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void drawFillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color & 0xFFFFFF);
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color & 0xFFFFFF);
		g.drawRect(x, y, w, h);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color)
	{
		g.setColor(color & 0xFFFFFF);
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawString(Graphics g, int x, int y, String s)
	{
		g.setColor(0);
		g.drawString(s, x, y, TOP_LEFT);
	}

	/**
	 * Draws s in shadowColor one pixel right and down, then in color at (x, y).
	 */
	public static void drawString(Graphics g, int x, int y, int color, int shadowColor, String s)
	{
		g.setColor(shadowColor & 0xFFFFFF);
		g.drawString(s, x + 1, y + 1, TOP_LEFT);
		g.setColor(color & 0xFFFFFF);
		g.drawString(s, x, y, TOP_LEFT);
	}

	public static void clearScreen(Graphics g)
	{
		drawFillRect(g, 0, 0, GameCanvas.LCD_WIDTH, GameCanvas.LCD_HEIGHT, 0xFFFFFF);
	}

	public static int rgbPixel(int r, int g, int b)
	{
		return (r << 16) | (g << 8) | b;
	}
}
