/*
 * Tests that a first start shows a Menu with no saved language record. They also check that
 * saveData output is read back by the private loadSaveData.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartAsksForTheLanguage() throws Exception {
		Phone.start();
		assertTrue(Navigator.current() instanceof Menu);
		try {
			Navigator.loadRecord("lang");
			fail("no language is saved yet");
		} catch(Exception e) {}
	}

	@Test
	public void saveRecordRoundTrip() throws Exception {
		Phone.start();
		Launcher.saveData[0] = 5;
		Launcher.saveData[1] = 6;
		Launcher.saveData[24] = 1;
		Launcher.instance.saveData();
		// Slots 0, 1 and 24 feed progress, checkpoint and difficulty, as asserted below.
		Launcher.saveData[0] = 0;
		Method load = Launcher.class.getDeclaredMethod("loadSaveData", new Class[0]);
		load.setAccessible(true);
		load.invoke(Launcher.instance, new Object[0]);
		assertEquals(5, Launcher.instance.progress);
		assertEquals(6, Launcher.checkpoint);
		assertEquals(1, Launcher.difficulty);
	}
}
