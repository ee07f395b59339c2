/*
 * JUnit tests that start the phone and check two things: string formatting after a language is
 * chosen, and which music player runs for each level with sound on and then off. Each test calls
 * Phone.start() itself before using Resources, Sound or Launcher.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class ResourcesTest {

	@Test
	public void stringTableAfterSetLanguage() {
		Phone.start();
		String[] languages = Resources.getLanguages();
		assertEquals("English;en", languages[0]);
		// Selects the first listed language, then unloads and reloads table 0 before any lookup.
		Resources.setLanguage(0);
		Resources.unload(0);
		Resources.load(0);
		String about = Resources.formatString(18, new String[]{"v1.43"});
		assertTrue(about, about.indexOf("v1.43") >= 0 && about.indexOf("{0}") < 0);
		String help = Resources.formatString(23, new String[]{Resources.getString(113)});
		assertTrue(help.indexOf(Resources.getString(113)) >= 0 && help.indexOf("{0}") < 0);
		// The stored string still holds its placeholder, so formatString leaves the table text
		// unchanged.
		assertTrue(Resources.getString(23).indexOf("{0}") >= 0);
	}

	@Test
	public void musicPerLevelWithSoundOnAndOff() {
		Phone.start();
		Phone.fire();
		FrontEndTest.menu(19);
		Phone.fire();
		FrontEndTest.menu(22);
		for(int id = 26; id <= 31; ++id)
			assertNotNull("player " + id, Sound.players[id]);
		FrontEndTest.waitPlaying(26);
		assertEquals(Player.STARTED, Sound.players[26].getState());
		// Expected player id per level index; for example, level 2 expects player 28 and level 9
		// expects 29.
		int[] music = {29, 27, 28, 28, 27, 30, 30, 30, 30, 29};
		for(int level = 0; level < music.length; ++level) {
			Launcher.instance.playLevelMusic((byte)level);
			assertEquals("level " + level, music[level], Sound.playing);
			assertEquals("level " + level, Player.STARTED, Sound.players[music[level]].getState());
		}
		// With sound off, Sound.playing becomes -1 and the last level's player drops back to
		// PREFETCHED.
		Sound.setEnabled(false);
		assertEquals(-1, Sound.playing);
		assertEquals(Player.PREFETCHED, Sound.players[29].getState());
		Launcher.instance.playLevelMusic((byte)1);
		assertEquals(-1, Sound.playing);
	}
}
