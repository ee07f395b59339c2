import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen card: an image centred on a background colour, or the loading line. An autoClose
 * popup posts doneMessage once, when its duration has passed.
 */
public final class Popup extends Screen {

	public int doneMessage = -1;
	public boolean autoClose = false;

	// Image id, -1 none.
	final int image;
	private final int colour;
	// Time left in ms.
	private int time = 0;

	private Popup(int image, int colour) {
		this.image = image;
		this.colour = colour;
		if(image != -1)
			Resources.load(image);
	}

	/**
	 * Black, with string 24 at the bottom.
	 */
	public static final Popup loading(int image) {
		Popup popup = new Popup(image, 0);
		popup.setTitle(Resources.getString(24), 0);
		return popup;
	}

	public static final Popup logo(int image, int colour) {
		return new Popup(image, colour);
	}

	public static final Popup splash(int image, int colour) {
		return new Popup(image, colour);
	}

	public final void setDuration(int ms) {
		time = ms;
	}

	public final void update(int dt) {
		if(autoClose && time > 0 && (time -= dt) <= 0 && doneMessage != -1)
			Navigator.post(doneMessage, this);
	}

	public final void paintPanel(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colour);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(image != -1)
			g.drawImage((Image)Resources.get(image), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
}
