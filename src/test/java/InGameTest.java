import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game jobs on levels 0 and 1, played through keys from a first launch; each test goes on
 * from where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {

	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

	static int x() {
		return Phone.num("playerTileX");
	}

	static int y() {
		return Phone.num("playerTileY");
	}

	static boolean showing(Class type) {
		return type.isInstance(Navigator.current());
	}

	/**
	 * Closes message panels until the game has shown for 250 ms with no message queued.
	 */
	static void play() {
		for(int i = 0, calm = 0; i < 200 && calm < 5; ++i) {
			calm = showing(Game.class) && Game.messageCount == 0 ? calm + 1 : 0;
			if(showing(ScrollPanel.class))
				Phone.fire();
			else
				Phone.sleep(50);
		}
	}

	/**
	 * From a first launch: language, no sound, new game, easy, the intro title, level 0.
	 */
	static void begin() {
		if(Launcher.game != null)
			return;
		Phone.start();
		Phone.fire();
		Phone.waitFor(Menu.class);
		Phone.sleep(300);
		Phone.press(Phone.action(DOWN));
		Phone.fire();
		for(int i = 0; i < 500 && !(showing(Menu.class) && ((Menu)Navigator.current()).selected == 1); ++i)
			Phone.sleep(20);
		Phone.fire();
		Phone.sleep(300);
		Phone.fire();
		Phone.waitFor(TitleScreen.class);
		Phone.sleep(300);
		Phone.fire();
		Phone.waitFor(Game.class);
		play();
	}

	static void hold(int keyCode, int ms) {
		Navigator.instance.keyPressed(keyCode);
		Phone.sleep(ms);
		Navigator.instance.keyReleased(keyCode);
		Phone.sleep(80);
	}

	/**
	 * Holds an arrow until the player's centre passes the pixel on that axis, closing panels on the
	 * way; gives up after 8 s.
	 */
	static void walk(int action, int target) {
		int key = Phone.action(action);
		boolean across = action == LEFT || action == RIGHT;
		int sign = action == RIGHT || action == DOWN ? 1 : -1;
		boolean down = false;
		for(int i = 0; i < 800 && sign * ((across ? x() : y()) - target) < 0; ++i) {
			if(showing(ScrollPanel.class)) {
				down = false;
				Phone.fire();
			} else if(!down && showing(Game.class)) {
				Navigator.instance.keyPressed(key);
				down = true;
			}
			Phone.sleep(10);
		}
		Navigator.instance.keyReleased(key);
		Phone.sleep(80);
		play();
	}

	/**
	 * Starts the current level afresh, as the title after a death does.
	 */
	static void restart() {
		Navigator.post(18, null);
		Phone.waitFor(Popup.class);
		Phone.waitFor(Game.class);
		play();
	}

	static boolean waitUntil(String field, Object value, int ms) {
		for(int i = 0; i < ms / 20 && !value.toString().equals(Phone.get(field).toString()); ++i)
			Phone.sleep(20);
		return value.toString().equals(Phone.get(field).toString());
	}

	/**
	 * Paints the game once into an image, with the frame loop held.
	 */
	static Image frame() {
		Navigator.show(null);
		Phone.sleep(150);
		Image image = Image.createImage(Screen.screenWidth, Screen.screenHeight);
		Game.hudDirty = true;
		Launcher.game.paint(image.getGraphics());
		Navigator.show(Launcher.game);
		Phone.sleep(150);
		return image;
	}

	static int colour(int image) {
		return pixel((Image)Resources.get(image), 0, 0);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void a_movesInEightDirectionsStopsAtWallsAndTheViewFollows() {
		begin();
		assertEquals(0, Game.levelIndex);
		int[] keys = {Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
		int[][] signs = {{1, 1}, {-1, -1}, {1, -1}, {-1, 1}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
		for(int k = 0; k < keys.length; ++k) {
			int x = x(), y = y();
			hold(keys[k], 300);
			assertEquals("key " + k, signs[k][0], Integer.signum(x() - x));
			assertEquals("key " + k, signs[k][1], Integer.signum(y() - y));
		}
		// The room's left wall is column 0: the player's left side stops at x 12.
		hold(Phone.action(LEFT), 1500);
		assertEquals(15, x());
		int[] camera = (int[])Phone.get("camera");
		assertEquals(Game.halfWidth, camera[0]);
		walk(DOWN, 40);
		walk(RIGHT, 130);
		assertEquals(x(), camera[0]);
		assertEquals(Game.halfHeight, camera[1]);
		Game.health = 50;
		Image frame = frame();
		// The map view, 42 pixels scrolled: wall cell (6, 1), floor cell (7, 1).
		assertEquals(colour(4), pixel(frame, 6 * 12 + 5 - 42, 17));
		assertEquals(colour(1), pixel(frame, 7 * 12 + 5 - 42, 17));
		// The HUD bars: health on top, energy below, filled to their share of the span.
		int fill = colour(6), span = 176 - 26 - 26;
		assertEquals(fill, pixel(frame, 26 + span / 4, 186));
		assertTrue(fill != pixel(frame, 26 + span * 3 / 4, 186));
		assertEquals(colour(15), pixel(frame, 26 + span * 3 / 4, 193));
		Game.health = 100;
		// An explosion is drawn over the player after a background effect in an earlier slot.
		int[] fxX = (int[])Phone.get("fxX"), fxY = (int[])Phone.get("fxY");
		Navigator.show(null);
		Phone.sleep(150);
		java.util.Arrays.fill(fxX, -1);
		for(int i = 0; i < 2; ++i) {
			fxX[i] = x() * i << 16;
			fxY[i] = y() * i << 16;
			((byte[])Phone.get("fxKind"))[i] = (byte)(i == 0 ? 4 : 0);
			((short[])Phone.get("fxDuration"))[i] = 500;
			((short[])Phone.get("fxDelay"))[i] = 0;
			((short[])Phone.get("fxAge"))[i] = 0;
		}
		assertEquals(colour(13), pixel(frame(), x() - camera[0] + Game.halfWidth, y() - camera[1] + Game.halfHeight));
	}

	static boolean spawned(int type) {
		byte[] types = (byte[])Phone.get("itemType");
		boolean[] active = (boolean[])Phone.get("itemActive");
		for(int i = 0; i < types.length; ++i)
			if(types[i] == type && active[i])
				return true;
		return false;
	}

	@Test
	public void b_starChangesWeaponPoundChangesItemAndZeroUsesIt() {
		Game.weaponOwned = new byte[]{1, 1, 0, 1};
		Game.weapon = 0;
		hold(Canvas.KEY_STAR, 100);
		assertEquals(1, Game.weapon);
		hold(Canvas.KEY_STAR, 100);
		assertEquals(3, Game.weapon);
		hold(Canvas.KEY_STAR, 100);
		assertEquals(0, Game.weapon);
		// The overview (slot 7) opens without using a charge; on level 0 it adds a hint.
		Game.itemCount = new byte[]{1, 1, 1, 1, 1, 1, 1, 99};
		assertEquals(7, Phone.num("selectedItem"));
		hold(Canvas.KEY_NUM0, 100);
		assertTrue(waitUntil("activeEffect", "7", 1000));
		play();
		assertEquals(7, Phone.num("activeEffect"));
		hold(Canvas.KEY_NUM0, 100);
		assertTrue(waitUntil("activeEffect", "99", 1000));
		assertEquals(99, Game.itemCount[7]);
		Game.health = 50;
		hold(Canvas.KEY_POUND, 100);
		assertEquals(0, Phone.num("selectedItem"));
		int[] effects = {-1, -1, -1, 3, 4, 5, -1};
		int[] spawns = {-1, 12, 14, -1, -1, -1, 13};
		for(int slot = 0; slot < 7; ++slot) {
			assertEquals(slot, Phone.num("selectedItem"));
			hold(Canvas.KEY_NUM0, 100);
			assertEquals(0, Game.itemCount[slot]);
			if(effects[slot] != -1)
				assertEquals(effects[slot], Phone.num("activeEffect"));
			if(spawns[slot] != -1 && slot != 2)
				assertTrue(spawned(spawns[slot]));
			// An empty slot passes the selection on.
			Phone.sleep(100);
		}
		assertEquals(80, Game.health);
		// The grenade flew right and set a fire where it met the wall.
		byte[] states = (byte[])Phone.get("structState");
		assertTrue(states[states.length - 1] == 1 || states[states.length - 1] == 2);
		assertEquals(7, Phone.num("selectedItem"));
	}

	@Test
	public void c_triggerShowsItsMessagesAndAPickupAddsToTheCount() {
		Navigator.post(18, null);
		ScrollPanel panel = (ScrollPanel)Phone.waitFor(ScrollPanel.class);
		assertSame(panel, Game.currentScreen);
		assertEquals(1, Game.messageCount);
		assertEquals(31, Game.messageIds[0]);
		Phone.fire();
		assertNotSame(panel, Phone.waitFor(ScrollPanel.class));
		Phone.fire();
		Phone.waitFor(Game.class);
		assertEquals(0, Game.messageCount);
		int count = Game.itemCount[0];
		walk(RIGHT, 54);
		walk(DOWN, 54);
		assertEquals(count + 1, Game.itemCount[0]);
	}

	@Test
	public void d_pauseKeyLeavesToTheMenuAndContinueReturns() {
		int x = x(), y = y(), health = Game.health;
		Phone.press(-7);
		Phone.waitFor(Menu.class);
		assertEquals(0, ((Menu)Navigator.current()).selected);
		Phone.fire();
		Phone.waitFor(Game.class);
		play();
		assertEquals(x, x());
		assertEquals(y, y());
		assertEquals(health, Game.health);
		assertEquals(0, Game.levelIndex);
		walk(LEFT, 40);
		assertTrue(x() <= 40);
	}

	@Test
	public void e_deathFadesToTheGameOverTitleThenTheLevelRestarts() {
		restart();
		walk(DOWN, 42);
		walk(RIGHT, 42);
		walk(DOWN, 138);
		walk(RIGHT, 174);
		// The hazard strip of level 0 is on row 7.
		Game.health = 1;
		walk(UP, 90);
		Phone.waitFor(TitleScreen.class);
		assertEquals(1, Game.pendingState);
		assertEquals(1, Launcher.phase);
		assertTrue(Game.curtainWidth > Screen.screenHeight + 12);
		Phone.sleep(300);
		Phone.fire();
		Phone.waitFor(Game.class);
		play();
		assertEquals(0, Game.levelIndex);
		assertEquals(100, Game.health);
		assertEquals(30, x());
		assertEquals(30, y());
	}

	@Test
	public void f_exitFadesSavesShowsTheIntroThenTheNextLevel() throws Exception {
		walk(DOWN, 42);
		walk(RIGHT, 42);
		walk(DOWN, 138);
		walk(RIGHT, 162);
		walk(DOWN, 210);
		walk(RIGHT, 230);
		Phone.waitFor(TitleScreen.class);
		assertEquals(7, Launcher.phase);
		assertEquals(1, Launcher.instance.progress);
		assertEquals(1, Launcher.checkpoint);
		assertEquals(1, Launcher.saveData[0]);
		Phone.sleep(300);
		Phone.fire();
		Phone.waitFor(Game.class);
		play();
		assertEquals(1, Game.levelIndex);
		assertEquals(1, Navigator.loadRecord("sm")[0]);
		assertEquals(30, x());
	}

	@Test
	public void g_fireTogglesAutoAimUnitsChaseShootBackAndDieHazardsHurt() {
		Phone.fire();
		assertEquals(Boolean.TRUE, Phone.get("autoAim"));
		Phone.fire();
		assertEquals(Boolean.FALSE, Phone.get("autoAim"));
		walk(RIGHT, 42);
		walk(DOWN, 102);
		byte[] states = (byte[])Phone.get("unitState");
		for(int i = 0; i < 1000 && Game.health == 100; ++i)
			Phone.sleep(20);
		assertTrue(Game.health < 100);
		assertEquals(1, ((byte[])Phone.get("unitMode"))[1]);
		Phone.fire();
		// Auto aim sees only ahead, so the player turns to the unit as a person would; health is
		// kept up so that the fight's rolls cannot end it.
		for(int i = 0; i < 1000 && states[1] == 1; ++i) {
			Game.health = 100;
			int dx = Integer.signum(((byte[])Phone.get("unitCol"))[1] - Phone.num("playerCol"));
			int dy = Integer.signum(((byte[])Phone.get("unitRow"))[1] - Phone.num("playerRow"));
			if(Phone.num("targetUnit") == 99 && dx * dx + dy * dy > 0)
				hold(Canvas.KEY_NUM5 + dx + 3 * dy, 50);
			Phone.sleep(20);
		}
		assertTrue(states[1] != 1);
		// A structure in front is set off by hand, and its fire hurts the player beside it.
		walk(DOWN, 138);
		walk(RIGHT, 126);
		Phone.fire();
		assertBurns();
		// So does a hazard tile, once that burning is over.
		assertTrue(waitUntil("burning", Boolean.FALSE, 8000));
		walk(UP, 126);
		walk(RIGHT, 150);
		walk(UP, 114);
		assertBurns();
		Game.health = 100;
	}

	/**
	 * The player is burning, and while it lasts every third 100 ms step costs 1 health.
	 */
	static void assertBurns() {
		Game.health = 100;
		assertTrue(waitUntil("burning", Boolean.TRUE, 3000));
		int health = Game.health;
		Phone.sleep(1500);
		assertTrue(Phone.num("burnFrame") >= 9);
		assertTrue(Game.health <= health - 3);
	}

	@Test
	public void h_switchTogglesItsAreaAndShowsItOnTheOverview() {
		restart();
		walk(DOWN, 54);
		walk(RIGHT, 198);
		walk(UP, 18);
		hold(Phone.action(RIGHT), 300);
		assertEquals(7, Phone.num("activeEffect"));
		assertEquals(Boolean.TRUE, Phone.get("flashing"));
		hold(Canvas.KEY_NUM0, 100);
		walk(DOWN, 42);
		walk(RIGHT, 215);
		assertTrue(x() >= 215);
	}

	@Test
	public void i_midletPauseInALevelResumesToTheMenuWithTheGameKept() {
		int x = x(), y = y();
		Launcher.instance.handleLifecycle(2);
		Phone.sleep(200);
		assertNull(Navigator.current());
		Launcher.instance.handleLifecycle(3);
		Phone.waitFor(Menu.class);
		Phone.sleep(300);
		Phone.fire();
		Phone.waitFor(Game.class);
		play();
		assertEquals(1, Game.levelIndex);
		assertEquals(x, x());
		assertEquals(y, y());
	}

	static int find(int type, int subtype) {
		byte[] types = (byte[])Phone.get("itemType"), subtypes = (byte[])Phone.get("itemSubtype");
		int i = 0;
		while(types[i] != type || subtype != -1 && subtypes[i] != subtype)
			++i;
		return i;
	}

	@Test
	public void j_switchDelaysAndTheEnergyPickupFollowTheirRules() {
		Navigator.show(null);
		Phone.sleep(150);
		byte[] tiles = (byte[])Phone.get("tiles"), delays = (byte[])Phone.get("itemDelay"), counters = (byte[])Phone.get("itemCounter");
		boolean[] active = (boolean[])Phone.get("itemActive");
		int on = find(7, -1), area = ((byte[][])Phone.get("itemData"))[on][0];
		int cell = ((byte[])Phone.get("itemRow"))[area] * Phone.num("mapCols") + ((byte[])Phone.get("itemCol"))[area];
		int open = tiles[cell];
		// Each use of the switch swaps its area between the off and on tiles.
		Game.activateItem(on, -1);
		assertTrue(tiles[cell] != open);
		Game.activateItem(on, -1);
		assertEquals(open, tiles[cell]);
		// A delay of 2 makes the first call only count down.
		delays[on] = 2;
		Game.activateItem(on, -1);
		assertEquals(open, tiles[cell]);
		Game.activateItem(on, -1);
		assertTrue(tiles[cell] != open);
		// An energy pickup is not spent at full energy; otherwise it gives 15..25 and runs out.
		int pickup = find(6, 14);
		active[pickup] = true;
		counters[pickup] = 1;
		Game.energy = 100;
		Game.activateItem(pickup, -1);
		assertTrue(active[pickup]);
		Game.energy = 50;
		Game.activateItem(pickup, -1);
		assertFalse(active[pickup]);
		assertTrue(Game.energy >= 65 && Game.energy <= 75);
		Navigator.show(Launcher.game);
		Phone.waitFor(Game.class);
		hold(Canvas.KEY_NUM0, 100);
	}

	static void keys(int[] digits) {
		for(int i = 0; i < digits.length; ++i)
			Phone.press(Canvas.KEY_NUM0 + digits[i]);
	}

	@Test
	public void k_cheatsRestoreHealthGiveEverythingAndSkipTheLevel() {
		Game.health = 50;
		Game.energy = 50;
		keys(new int[]{6, 6, 7, 8, 2, 5});
		assertEquals(100, Game.health);
		assertEquals(100, Game.energy);
		Game.itemCount = new byte[8];
		Game.weaponOwned = new byte[4];
		keys(new int[]{4, 8, 6, 7});
		for(int i = 0; i < 8; ++i)
			assertEquals(50, Game.itemCount[i]);
		assertArrayEquals(new byte[]{1, 1, 1, 1}, Game.weaponOwned);
		play();
		keys(new int[]{2, 5, 6, 6, 3});
		assertEquals(2, Game.levelIndex);
		Phone.waitFor(TitleScreen.class);
		assertEquals(7, Launcher.phase);
		assertEquals(2, Launcher.instance.progress);
		assertEquals(2, Launcher.saveData[0]);
	}

	@Test
	public void l_emitterParticlesFlyTheirWayAndDie() {
		Emitter emitter = new Emitter(3, 0, 0, 0, 0, 0, false);
		emitter.emitAngled(5, 10, 20, 100, 0, 90, 0, 500, 0);
		assertEquals(2, emitter.last);
		emitter.update(100);
		assertEquals(20, Math.round(emitter.xs[2] / 16384f));
		assertEquals(20, Math.round(emitter.ys[2] / 16384f));
		emitter.update(400);
		assertEquals(-1, emitter.last);
		emitter.emitTowards(1, 0, 0, 0, 0, 30, 40, 50, 0, 1500, 0);
		emitter.update(1000);
		assertEquals(30, Math.round(emitter.xs[0] / 16384f));
		assertEquals(40, Math.round(emitter.ys[0] / 16384f));
		assertEquals(500, emitter.values[0]);
		// A pool that reuses its slots takes new particles when full; gravity pulls down.
		emitter = new Emitter(1, 0, 10, 0, 0, 0, true);
		emitter.emit(2, 0, 0, 0, 0, 900, 0);
		assertEquals(0, emitter.last);
		emitter.update(500);
		assertTrue(emitter.ys[0] > 0);
		assertEquals(0, emitter.xs[0]);
	}
}
