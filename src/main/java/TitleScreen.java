import javax.microedition.lcdui.Graphics;

/** SKELETON */
public final class TitleScreen extends Screen {
	public TitleScreen() {}
	public final void setPhase(int phase) {}
	public final void paint(Graphics g) {}
}
