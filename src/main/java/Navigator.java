import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas. Its frame loop switches screens, hands keys on, and updates and paints
 * the current screen into the canvas buffer. Messages for Launcher.handleMessage run one at a time
 * on a thread of their own, since their handlers wait for the frame loop.
 */
public final class Navigator extends GameCanvas implements Runnable {

	static Navigator instance;
	private static GameMIDlet midlet;

	private static Screen current = null;
	private static Screen next = null;
	private static boolean switching = false;
	private static boolean running = false;

	// Pressed keys as logical keys, released keys as their negatives.
	private static Vector keys = new Vector();
	// Pairs of message and sender.
	private static Vector messages = new Vector();

	public Navigator(GameMIDlet newMidlet) {
		super(false);
		setFullScreenMode(true);
		instance = this;
		midlet = newMidlet;
		running = true;
		new Thread(this).start();
		new Thread(new Runnable() {
			public void run() {
				runMessages();
			}
		}).start();
	}

	/**
	 * The frame loop.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while(running) {
			long now = System.currentTimeMillis();
			int dt = (int)(now - last);
			last = now;
			if(switching) {
				synchronized(keys) {
					current = next;
					switching = false;
				}
				if(current != null)
					current.enter();
			}
			Screen screen = current;
			if(screen != null && !Screen.paused) {
				boolean pressed = false;
				while(keys.size() > 0) {
					int key = ((Integer)keys.elementAt(0)).intValue();
					// A release after a press waits for the next frame, so update sees a short tap.
					if(key < 0 && pressed)
						break;
					keys.removeElementAt(0);
					if(key > 0) {
						pressed = true;
						screen.keyPressed(key);
					} else
						screen.keyReleased(-key);
				}
				++Screen.tickCount;
				if(Screen.delay > 0)
					Screen.delay -= dt;
				else
					screen.update(dt);
				Graphics g = getGraphics();
				screen.paint(g);
				flushGraphics();
			}
			int spent = (int)(System.currentTimeMillis() - now);
			try {
				Thread.sleep(spent < Screen.baseDelay ? Screen.baseDelay - spent : 1);
			} catch(InterruptedException e) {}
		}
	}

	private static void runMessages() {
		while(running) {
			int message;
			Object sender;
			synchronized(messages) {
				while(messages.size() == 0)
					try {
						messages.wait();
					} catch(InterruptedException e) {}
				message = ((Integer)messages.elementAt(0)).intValue();
				sender = messages.elementAt(1);
				messages.removeElementAt(0);
				messages.removeElementAt(0);
			}
			Launcher.instance.handleMessage(message, sender);
		}
	}

	/**
	 * Queues Launcher.handleMessage(message, sender) for the message thread.
	 */
	public static final void post(int message, Object sender) {
		synchronized(messages) {
			messages.addElement(new Integer(message));
			messages.addElement(sender);
			messages.notify();
		}
	}

	/**
	 * The screen becomes current at the next frame; null shows nothing and pauses the loop.
	 */
	public static final void show(Screen screen) {
		synchronized(keys) {
			next = screen;
			switching = true;
			keys.removeAllElements();
			Screen.paused = screen == null;
		}
	}

	public static final Screen current() {
		return current;
	}

	public static final void exit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Throws when the store is missing or empty.
	 */
	public static final byte[] loadRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	public static final void saveRecord(byte[] data, String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	protected void keyPressed(int keyCode) {
		int key = logicalKey(keyCode);
		Screen.keyHeld = true;
		if(key > 0)
			keys.addElement(new Integer(key));
	}

	protected void keyReleased(int keyCode) {
		int key = logicalKey(keyCode);
		Screen.keyHeld = false;
		if(key > 0)
			keys.addElement(new Integer(-key));
	}

	/**
	 * Digits come before game actions, since keys 2, 4, 6 and 8 are game actions too.
	 */
	private int logicalKey(int keyCode) {
		if(keyCode == KEY_NUM0)
			return 10;
		if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
			return 11 + keyCode - KEY_NUM1;
		if(keyCode == KEY_STAR)
			return 20;
		if(keyCode == KEY_POUND)
			return 21;
		if(keyCode == -6)
			return 6;
		if(keyCode == -7)
			return 5;
		switch(getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 7;
		}
		return 0;
	}
}
