import javax.microedition.lcdui.Graphics;

/** SKELETON */
public final class TextItem {
	public int width;
	public int height;
	public int flags;
	public TextItem(String text, int width, int flags) { this.width = width; this.flags = flags; height = 12; }
	public TextItem(String text, int width, int flags, int icon) { this(text, width, flags); }
	public final void draw(Graphics g, int x, int y) {}
}
