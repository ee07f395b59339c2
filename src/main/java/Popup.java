import javax.microedition.lcdui.Graphics;

/** SKELETON */
public final class Popup extends Screen {
	public int doneMessage = -1;
	public boolean autoClose = false;
	public static final Popup loading(int image) { return new Popup(); }
	public static final Popup logo(int image, int colour) { return new Popup(); }
	public static final Popup splash(int image, int colour) { return new Popup(); }
	public final void setDuration(int ms) {}
	public final void paint(Graphics g) {}
}
