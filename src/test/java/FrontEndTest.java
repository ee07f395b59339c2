/*
 * Drives the front end by key presses through Phone and checks what Navigator shows. The tests run
 * in name order on one MIDlet that Phone starts once, so each one begins on the main menu where
 * the last one left it. The helpers poll rather than wait on events: menu and waitPlaying sleep 20
 * ms between checks and give up after a fixed count, while choose steps the selection one press at
 * a time before firing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, popups and title screens, driven by keys from a first launch on; each test starts
 * where the one before it ended (the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	/**
	 * Waits for a menu with the heading.
	 */
	static Menu menu(String heading) {
		// Tries 500 times at 20 ms, about 10 s, comparing the current screen's title with the
		// heading text.
		for(int i = 0; i < 500; ++i) {
			Screen screen = Navigator.current();
			if(screen instanceof Menu && heading.equals(screen.title))
				return (Menu)screen;
			Phone.sleep(20);
		}
		// Naming the shown screen in the message tells a stuck test apart from a wrong turn.
		throw new AssertionError("expected menu " + heading + " but showing " + Navigator.current());
	}

	/**
	 * The heading is a string id, looked up in the current language, so the test does not depend
	 * on the chosen language.
	 */
	static Menu menu(int heading) {
		return menu(Resources.getString(heading));
	}

	/**
	 * The loop ends only when the selection equals the item, so the item must be reachable by
	 * single Up or Down steps.
	 */
	static void choose(Menu menu, int item) {
		while(menu.selected != item)
			Phone.press(Phone.action(menu.selected < item ? Canvas.DOWN : Canvas.UP));
		Phone.fire();
	}

	/**
	 * TextItem drops the space or break where it cuts a line, so joining with single spaces
	 * restores text wrapped only at spaces, as "a b" and "c" give "a b c". TextItem always adds a
	 * line for the end of the text, so lines[0] exists.
	 */
	static String text(TextItem item) {
		String text = item.lines[0];
		for(int i = 1; i < item.lines.length; ++i)
			text += " " + item.lines[i];
		return text;
	}

	/**
	 * Waits up to 250 tries of 20 ms, then asserts, so a timeout reports both the expected and the
	 * playing id.
	 */
	static void waitPlaying(int id) {
		for(int i = 0; i < 250 && Sound.playing != id; ++i)
			Phone.sleep(20);
		assertEquals(id, Sound.playing);
	}

	/**
	 * Tests that need level data are skipped through Assume when this resource is absent.
	 */
	static boolean levelData() {
		return Resources.class.getResourceAsStream("/1/39") != null;
	}

	@Test
	public void a_firstLaunchAsksLanguageThenSoundThenSplashes() throws Exception {
		Phone.start();
		menu("Language");
		Phone.fire();
		menu(19);
		Phone.fire();
		Vector seen = new Vector();
		// Records each popup image once, in the order first seen, until the main menu heading
		// shows.
		for(int i = 0; i < 500 && !Resources.getString(22).equals(Navigator.current().title); ++i) {
			if(Navigator.current() instanceof Popup) {
				Integer image = new Integer(((Popup)Navigator.current()).image);
				if(!seen.contains(image))
					seen.addElement(image);
			}
			Phone.sleep(20);
		}
		// indexOf gives -1 for an image never seen, so this holds only if 112 was shown, 148 was
		// shown, and 112 came first.
		assertTrue(seen.toString(), seen.indexOf(new Integer(112)) != -1 && seen.indexOf(new Integer(112)) < seen.indexOf(new Integer(148)));
		menu(22);
		assertEquals(0, Navigator.loadRecord("lang")[0]);
		assertTrue(Sound.isEnabled());
		waitPlaying(26);
	}

	@Test
	public void b_optionsToggleSoundAndOpenLanguage() {
		Menu main = menu(22);
		assertTrue(main.disabled[0]);
		assertEquals(1, main.selected);
		choose(main, 2);
		Menu options = menu(4);
		assertEquals(1, options.getValue(0));
		Phone.fire();
		waitPlaying(-1);
		assertFalse(Sound.isEnabled());
		Phone.press(Phone.action(Canvas.RIGHT));
		waitPlaying(26);
		menu(4);
		choose(options, 1);
		menu(9);
		// -7 is the right soft key, which leaves each submenu for the one before.
		Phone.press(-7);
		menu(4);
		Phone.press(-7);
		menu(22);
	}

	@Test
	public void c_helpAndAbout() {
		choose(menu(22), 3);
		Menu help = menu(5);
		assertEquals(Resources.formatString(23, new String[]{Resources.getString(113)}), text(help.items[0]));
		assertTrue(text(help.items[0]).indexOf("{0}") == -1);
		Phone.press(-7);
		choose(menu(22), 4);
		assertTrue(text(menu(6).items[0]).indexOf("v1.43") != -1);
		Phone.press(-7);
		menu(22);
	}

	@Test
	public void d_newGameOverASaveAsksFirst() {
		// A nonzero progress makes New Game ask first; it is set back to 0 so the later tests
		// start clean.
		Launcher.instance.progress = 1;
		choose(menu(22), 1);
		choose(menu(12), 1);
		Launcher.instance.progress = 0;
		choose(menu(22), 1);
		menu(15);
		Phone.press(-7);
		menu(22);
	}

	@Test
	public void e_scrollPanelScrollsAndCloses() throws Exception {
		Menu main = menu(22);
		TextItem item = new TextItem(Resources.getString(23) + "\n\n" + Resources.getString(23) + "\n\n" + Resources.getString(23), 140, 2);
		ScrollPanel panel = new ScrollPanel(new TextItem[]{item}, item.height, main, Resources.getString(3));
		Navigator.show(panel);
		Phone.waitFor(ScrollPanel.class);
		Field offset = ScrollPanel.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		Phone.press(Phone.action(Canvas.DOWN));
		Phone.press(Phone.action(Canvas.DOWN));
		// Each Down press scrolls one font height, so two Downs then one Up leave the offset at
		// one height.
		assertEquals(2 * TextItem.font.getHeight(), offset.getInt(panel));
		Phone.press(Phone.action(Canvas.UP));
		assertEquals(TextItem.font.getHeight(), offset.getInt(panel));
		Phone.fire();
		assertSame(main, Navigator.current());
	}

	/**
	 * Continue after a restart: no game yet and a level saved in progress show title phase 7.
	 */
	@Test
	public void f_continueAfterRestartShowsNextLevelTitle() {
		Assume.assumeTrue(levelData());
		Launcher.instance.progress = 1;
		// With progress 1 and no game started, request 15 shows the title at phase 7.
		Navigator.post(15, menu(22));
		Phone.waitFor(TitleScreen.class);
		assertEquals(7, Launcher.phase);
		Phone.press(-7);
		menu(22);
		Launcher.instance.progress = 0;
	}

	@Test
	public void g_newGameAsksDifficultyThenShowsIntro() throws Exception {
		Assume.assumeTrue(levelData());
		choose(menu(22), 1);
		choose(menu(15), 1);
		Phone.waitFor(TitleScreen.class);
		assertEquals(6, Launcher.phase);
		assertEquals(1, Launcher.difficulty);
		assertEquals(1, Navigator.loadRecord("sm")[24]);
	}
}
