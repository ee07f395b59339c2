import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the MIDlet headless in MicroEmulator, in this JVM, with its record stores in memory, and
 * presses its keys through Navigator as the phone does.
 */
public final class Phone {

	private static boolean started = false;

	/**
	 * Starts the MIDlet once per JVM and returns when it shows the first menu.
	 */
	public static synchronized void start() {
		if(started)
			return;
		started = true;
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		waitFor(Menu.class);
	}

	/**
	 * Presses and releases a key code of the phone (Canvas.KEY_NUM5, -6 left soft, -7 right soft,
	 * or a game action's key code), then lets two frames pass.
	 */
	public static void press(int keyCode) {
		Navigator.instance.keyPressed(keyCode);
		Navigator.instance.keyReleased(keyCode);
		sleep(3 * Screen.baseDelay);
	}

	public static int action(int gameAction) {
		return Navigator.instance.getKeyCode(gameAction);
	}

	public static void fire() {
		press(action(Canvas.FIRE));
	}

	/**
	 * Waits up to 10 s for the current screen to be of the class, and returns it.
	 */
	public static Screen waitFor(Class type) {
		for(int i = 0; i < 500; ++i) {
			Screen screen = Navigator.current();
			if(type.isInstance(screen))
				return screen;
			sleep(20);
		}
		throw new AssertionError("expected " + type.getName() + " but showing " + Navigator.current());
	}

	/**
	 * A static field of Game, private ones too.
	 */
	public static Object get(String name) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int num(String name) {
		return ((Number)get(name)).intValue();
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {}
	}
}
