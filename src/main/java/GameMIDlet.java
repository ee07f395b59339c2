import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the canvas, takes the screen size from it, creates the
 * Launcher and runs its startup on a thread of its own; later starts resume.
 */
public final class GameMIDlet extends MIDlet {

	private Navigator canvas = null;

	protected void startApp() {
		if(canvas != null) {
			Launcher.instance.handleLifecycle(3);
			return;
		}
		canvas = new Navigator(this);
		Screen.screenWidth = canvas.getWidth();
		Screen.screenHeight = canvas.getHeight();
		Display.getDisplay(this).setCurrent(canvas);
		new Launcher();
		new Thread() {
			public void run() {
				Launcher.instance.handleLifecycle(1);
			}
		}.start();
	}

	protected void pauseApp() {
		Launcher.instance.handleLifecycle(2);
	}

	protected void destroyApp(boolean unconditional) {
		Launcher.instance.handleLifecycle(4);
	}
}
