/*
 * Loads levels straight through Game's static loaders and checks the result through Game's private
 * fields, read with Phone.get and reflection. load calls loadMap, loadLevel, startLevel and
 * buildLevel in that order on a Game it creates if absent. exitReachable floods the map from the
 * player's cell over tileBlocked, uses each switch it reaches once, and floods again until nothing
 * new opens.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The level data (maps 32..38, records 39..53, tile classes 54) read through Game as Launcher
 * joins it, and the branches of Game that only data reaches.
 */
public class LevelsTest {

	/**
	 * Phone.start does nothing after its first call, so every test may call load.
	 */
	static void load(int level) throws Exception {
		Phone.start();
		if(Launcher.game == null)
			Launcher.game = new Game();
		Game.loadMap(level);
		Game.loadLevel(level);
		Game.startLevel((byte)level);
		Game.buildLevel();
	}

	/**
	 * Searches only the first itemCapacity - 10 slots and returns -1 when no item of the type is
	 * found.
	 */
	static int find(int type) throws Exception {
		byte[] types = (byte[])Phone.get("itemType");
		for(int i = 0; i < Phone.num("itemCapacity") - 10; ++i)
			if(types[i] == type)
				return i;
		return -1;
	}

	static boolean blocked(int c, int r) throws Exception {
		// tileBlocked is private, so it is called through reflection, always with false as its
		// third argument.
		Method m = Game.class.getDeclaredMethod("tileBlocked", new Class[]{int.class, int.class, boolean.class});
		m.setAccessible(true);
		return ((Boolean)m.invoke(null, new Object[]{new Integer(c), new Integer(r), Boolean.FALSE})).booleanValue();
	}

	/** Flood fill over Game.tileBlocked from the start; a reached switch is used once. */
	static boolean exitReachable() throws Exception {
		int cols = Phone.num("mapCols"), rows = Phone.num("mapRows"), n = Phone.num("itemCapacity") - 10;
		byte[] type = (byte[])Phone.get("itemType"), col = (byte[])Phone.get("itemCol"), row = (byte[])Phone.get("itemRow");
		boolean[] seen = null, used = new boolean[n];
		// Each switch is used at most once, so the fill is repeated at most once per switch plus a
		// final pass that finds nothing new.
		for(boolean grew = true; grew; ) {
			grew = false;
			seen = new boolean[cols * rows];
			int[] stack = new int[cols * rows];
			int top = 0;
			stack[top++] = Phone.num("playerRow") * cols + Phone.num("playerCol");
			seen[stack[0]] = true;
			while(top > 0) {
				int cell = stack[--top];
				for(int d = 0; d < 4; ++d) {
					// d 0 to 3 step right, left, down and up; with cols 10, cell 23 is column 3,
					// row 2, and d 0 gives (4, 2).
					int c = cell % cols + (d == 0 ? 1 : d == 1 ? -1 : 0), r = cell / cols + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if(!blocked(c, r) && !seen[r * cols + c]) {
						seen[r * cols + c] = true;
						stack[top++] = r * cols + c;
					}
				}
			}
			for(int i = 0; i < n; ++i) {
				int c = col[i], r = row[i];
				// A switch counts as reached when any of its four neighbours was reached.
				if(type[i] == 7 && !used[i] && (seen[r * cols + c - 1] || seen[r * cols + c + 1] || seen[(r - 1) * cols + c] || seen[(r + 1) * cols + c])) {
					used[i] = true;
					Game.activateItem(i, -1);
					grew = true;
				}
			}
		}
		// Items of type 2 or 3 count as exits.
		for(int i = 0; i < n; ++i)
			if((type[i] == 2 || type[i] == 3) && seen[row[i] * cols + col[i]])
				return true;
		return false;
	}

	@Test
	public void everyLevelLoadsWithAnExitReachableFromItsStart() throws Exception {
		for(int level = 0; level < Launcher.levelIds.length; ++level) {
			load(level);
			assertTrue("level " + level, exitReachable());
		}
	}

	@Test
	public void level7Item15StartsTheTimedRun() throws Exception {
		load(7);
		assertFalse(Game.timedMode);
		Game.activateItem(15, -1);
		assertTrue(Game.timedMode);
	}

	@Test
	public void endSequenceExitLandsOnTheEntryOfTheNextLevel() throws Exception {
		load(13);
		// Using the first type 3 item sets endSequence and changes levelIndex; the next level is
		// then loaded by hand, and the player must stand on its first type 9 item.
		Game.activateItem(find(3), -1);
		assertTrue(Game.endSequence);
		int next = Game.levelIndex;
		Game.loadMap(next);
		Game.loadLevel(next);
		Game.endSequence = false;
		int entry = find(9);
		assertTrue(entry >= 0);
		assertEquals(((byte[])Phone.get("itemCol"))[entry], Phone.num("playerCol"));
		assertEquals(((byte[])Phone.get("itemRow"))[entry], Phone.num("playerRow"));
	}

	@Test
	public void switchOpensAndClosesItsArea() throws Exception {
		load(1);
		int s = find(7);
		int area = ((byte[][])Phone.get("itemData"))[s][0];
		int c = ((byte[])Phone.get("itemCol"))[area], r = ((byte[])Phone.get("itemRow"))[area];
		// The area's cell changes from blocked to open with one use of the switch, and back with a
		// second.
		assertTrue(blocked(c, r));
		Game.activateItem(s, -1);
		assertFalse(blocked(c, r));
		Game.activateItem(s, -1);
		assertTrue(blocked(c, r));
	}
}
