import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen that Navigator shows. Navigator's frame loop calls update and paint on the
 * current screen and hands it logical keys: 1 up, 2 down, 3 left, 4 right, 5 right soft key,
 * 6 left soft key, 7 fire, 10 key 0, 11..19 keys 1..9, 20 '*', 21 '#'.
 */
public class Screen {

	public static int screenWidth;
	public static int screenHeight;

	// Frames run since the last reset.
	public static int tickCount = 0;
	// True while a key is down.
	public static boolean keyHeld = false;
	public static boolean dirty = false;
	public static boolean fullRedraw = false;
	// The frame loop neither updates nor paints while paused.
	public static boolean paused = false;
	// Frame length in ms.
	public static int baseDelay = 40;
	// Time in ms that the frame loop holds the current screen before its next update.
	public static int delay = 0;

	// Line drawn centred at the bottom of the screen, or null.
	protected String title = null;
	protected int titleColor = 0;

	public Screen() {
	}

	/**
	 * Paints the panel, then the title line.
	 */
	public void paint(Graphics g) {
		paintPanel(g);
		if(title != null) {
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, screenHeight - font.getHeight(), screenWidth, font.getHeight());
			g.setColor(0xFFFFFF ^ titleColor);
			g.setFont(font);
			g.drawString(title, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Paints the screen itself; a panel over it calls this to draw it behind.
	 */
	public void paintPanel(Graphics g) {
		paint(g);
	}

	public void update(int dt) {
	}

	public void keyPressed(int key) {
		handleKey(key);
	}

	public void keyReleased(int key) {
	}

	public void handleKey(int key) {
	}

	/**
	 * Called by Navigator when the screen becomes current.
	 */
	public void enter() {
	}

	/**
	 * colour is xored with white, so 0 draws white text.
	 */
	public void setTitle(String text, int colour) {
		title = text;
		titleColor = colour;
	}
}
