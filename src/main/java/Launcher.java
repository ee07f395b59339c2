/*
 * Runs the application's lifecycle and menu flow. handleLifecycle reacts to numbered states (1
 * start, 2 pause, 3 resume, 4 exit). handleMessage dispatches numbered messages from menus, popups
 * and the title screen. During startup, state 1 blocks on lock until handleMessage has raised
 * stage through the language choice, the sound choice and the splash sequence, so lock, stage,
 * loadState and splashStep are shared between the two paths. Starting and leaving a game go
 * through newGame, startGame, unloadGame and unloadAssets, which load and free matching sets of
 * numbered resources. A drifting starfield is painted behind menus, and progress and the language
 * choice are stored as records.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Launcher {

	/**
	 * -1 means no language is known yet; otherwise it holds the first byte of the "lang" record or
	 * the index picked in the language menu.
	 */
	private static int langIndex = -1;

	// Loading screen state
	private static int loadState = 1;

	// Stage counter
	private static int stage = 1;

	// Synchronization lock
	private static Object lock = new Object();

	// Step of the splash sequence
	private static int splashStep = -1;

	// Flags
	private boolean resumePending = false;
	/**
	 * False between pause and resume; sound is then recorded in soundId instead of played.
	 */
	private boolean active = true;

	/**
	 * Sound replayed on resume, -1 for none.
	 */
	private int soundId = -1;

	/**
	 * Screen that restoreScreen shows again after a pause; null means main menu 0.
	 */
	private Screen returnScreen = null;

	/**
	 * 1 while a menu action is being handled, 2 with menus shown, 3 in game, 4 on the title
	 * screen; pause and resume branch on it.
	 */
	public int mode = 1;
	public boolean gameStarted = false;
	public static Game game = null;
	private static TitleScreen titleScreen = null;
	/**
	 * Picks the resource loaded by loadPhaseAssets and the title screen phase; 6 loads nothing.
	 */
	public static byte phase;
	public static boolean titleShown = false;
	public static Launcher instance;
	public static byte difficulty = 0;
	/**
	 * Persisted under "sm": byte 0 is progress, byte 1 the checkpoint, byte 24 the difficulty.
	 */
	public static byte[] saveData = new byte[25];
	/**
	 * Set by message 19 so the next fillMenu for tag 6 completes the save reset once.
	 */
	private boolean pendingRestart;

	// Star animation data
	private static int lastFrameTime = 0;
	/**
	 * Both counts are fixed when the class initializes, so Screen.screenHeight must already hold
	 * its value; a height of 208 gives 52 + 52 = 104 stars.
	 */
	private static final int starBandA = Screen.screenHeight >> 2;
	private static final int starBandB = Screen.screenHeight >> 2;
	private static int[][] stars = new int[starBandA + starBandB][3];
	private static boolean starToggle = true;

	// Audio/asset flag
	private boolean assetsLoaded = false;

	public byte progress = 0; // Current progress
	public static byte checkpoint = 0; // Checkpoint within progress

	public static final short[] levelIds = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53};
	public static final short[] mapIds = {32, 33, 34, 35, 34, 36, 37, 38, 37, 36, 34, 35, 34, 33, 32};

	/** Launcher Constructor */
	public Launcher() {
		instance = this;
		// Seeding from the clock gives a different starfield on each launch.
		Random random = new Random(System.currentTimeMillis());

		for(int i = 0; i < stars.length; ++i) {
			// The unsigned shift clears the sign bit so the modulo below is never negative.
			int value = random.nextInt() >>> 1;
			stars[i][0] = value % Screen.screenWidth;
			value = random.nextInt() >>> 1;
			stars[i][1] = value % Screen.screenHeight;
			value = random.nextInt() >>> 1;
			// Brightness 0..254; stars in the second band are halved to 0..127 and also move at
			// half speed.
			value %= 255;
			if(i >= starBandA)
				value >>= 1;

			stars[i][2] = value;
		}

	}

	/**
	 * With forcedIndex -1 (no language loaded yet), labels are literal English and the entry whose
	 * text after ';' starts with the device locale's first two letters is preselected; for
	 * example, entry "Name;xx" matches locale "xx-YY". Setting forcedIndex to the match makes the
	 * first match win. A non-negative index selects that entry and adds a second soft key.
	 */
	private Menu buildLanguageMenu(int forcedIndex) {
		int separator = 0;
		Menu menu = new Menu(forcedIndex == -1 ? "Language" : Resources.getString(9), -1);
		menu.setSoftKey(0, forcedIndex == -1 ? "OK" : Resources.getString(0), 4, -1);

		if(forcedIndex >= 0)
			menu.setSoftKey(1, Resources.getString(2), 1, 1);

		String[] languages = Resources.getLanguages();
		String locale;
		if((locale = System.getProperty("microedition.locale")) != null)
			locale = locale.substring(0, 2);

		for(int i = 0; i < languages.length; ++i) {
			if((separator = languages[i].indexOf(';')) == -1)
				separator = languages[i].length();
			menu.addItem(new TextItem(languages[i].substring(0, separator), menu.itemWidth, 3), -1);
			if(i == forcedIndex || separator < languages[i].length() && forcedIndex == -1 && locale != null && languages[i].substring(separator + 1).startsWith(locale)) {
				menu.select(i);
				forcedIndex = i;
			}
		}

		return menu;
	}

	public final void handleLifecycle(int state) {
		switch(state) {
		case 1:
			// Sound stays off until the user picks a setting.
			Sound.setEnabled(false);
			try {
				langIndex = Navigator.loadRecord("lang")[0];
			} catch(Exception e) {
				langIndex = -1;
			}
			// Message 3 opens the language menu; message 5 applies the saved language directly.
			Navigator.post(langIndex == -1 ? 3 : 5, this);
			Resources.openPack(0);
			synchronized(lock) {
				loadState = 4;
				// If the sound choice already arrived (stage 5), message 8 starts the splash
				// sequence that case 6/7 could not begin at step 1.
				if(stage == 5)
					Navigator.post(8, this);
			}
			Resources.load(2);
			Menu.setListener(this);
			Menu.upArrow = 98;
			Menu.downArrow = 99;
			loadSaveData();
			beginLoad();
			// Blocks until the sound message has set stage 5 and notified.
			synchronized(lock) {
				while(stage <= 4)
					try {
						lock.wait();
					} catch(InterruptedException e) {}
			}
			if(Sound.isEnabled())
				loadAssets();
			synchronized(lock) {
				// loadState is set inside the lock before waiting, because the splash code
				// notifies only when loadState is 5.
				loadState = 5;
				while(stage < 7)
					try {
						lock.wait();
					} catch(InterruptedException e) {}
				restoreScreen();
				// Pack 0 stays open until a Menu is actually current, checked every 50 ms.
				while(!(Navigator.current() instanceof Menu))
					try {
						Thread.sleep(50L);
					} catch(InterruptedException e) {}
				Resources.closePack(0);
			}
			break;
		case 2:
			active = false;
			// In mode 1 a pause only marks resumePending; in other modes the screen to come back
			// to is stored and the display cleared.
			if(mode == 1) {
				resumePending = true;
			} else {
				resumePending = false;
				if(mode == 3) {
					// Stores the current level as progress before pausing the game.
					progress = Game.levelIndex;
					game.pause();
					returnScreen = null;
				} else if(mode == 4)
					returnScreen = null;
				else
					returnScreen = Navigator.current();
				Navigator.show(null);
				Sound.pause();
			}
			break;
		case 3:
			active = true;
			// Replays the sound that restoreScreen recorded while inactive.
			if(soundId != -1) {
				Sound.play(soundId, -1);
			}
			if(resumePending) {
				resumePending = false;
			} else if(mode == 3) {
				Navigator.post(11, this);
			} else if(mode == 4)
				Navigator.post(16, this);
			else
				restoreScreen();
			break;
		case 4:
			saveData();
			Sound.stop();
		}

	}

	/**
	 * Messages 6, 7 and 8 leave the switch and run the splash code after it; all others return.
	 * menu is null when the sender is not a Menu, so cases 2 and 4 need a Menu sender.
	 */
	public final void handleMessage(int message, Object sender) {
		Menu menu = sender instanceof Menu ? (Menu)sender : null;
		switch(message) {

			case 2: // sound setting chosen
				Sound.setEnabled(menu.getValue(menu.selected) == 1);
				if(Sound.isEnabled()) {
					waitForMenu();
					loadAssets();
					Sound.play(26, -1);
					Navigator.show(menu);
				}
				return;

			case 3: // language menu
				Navigator.show(buildLanguageMenu(langIndex));
				return;

			case 4: // apply language selection
				langIndex = menu.selected;
				try {
					// Save language pref
					Navigator.saveRecord(new byte[]{(byte)langIndex}, "lang");
				} catch(Exception e) {}
				// fall through
			case 5: // language known
				waitForMenu();
				Resources.setLanguage(langIndex);
				Resources.unload(0);
				Resources.load(0);
				// After startup the language change returns to menu 1; during startup it sets
				// stage 4 and shows menu 4.
				if(loadState == 5) {
					Navigator.show(Menu.create(1));
					return;
				}
				synchronized(lock) {
					stage = 4;
					Navigator.show(Menu.create(4));
				}
				return;

			case 6: // sound on at startup
			case 7: // sound off at startup
				synchronized(lock) {
					Sound.setEnabled(message == 6);
					stage = 5;
					// Wakes the startup thread waiting for stage above 4.
					lock.notify();
					// With loading already at 4, the pass below shows step 1 directly; otherwise
					// it shows step 0, and the message 8 posted by handleLifecycle later brings
					// step 1.
					splashStep = loadState == 4 ? 0 : -1;
					// This break leaves the switch, not only the synchronized block.
					break;
				}
			case 8: // next splash screen
				break;

			case 9:
				this.mode = 1;
				Navigator.show(Popup.loading(-1));
				Navigator.show(Menu.create(5));
				this.mode = 2;
				return;

			case 10:
				Navigator.exit();
				return;

			case 11: // leave game to menu
				this.mode = 1;
				Sound.stop();
				waitForMenu();
				game.pause();
				unloadGame();
				beginLoad();
				restoreScreen();
				return;

			case 12:
			case 13:
				this.mode = 1;
				// 12 opens menu 2 or 3 depending on saved progress; 13 wipes the save and shows
				// the title screen at phase 6.
				if(message == 12) {
					if(progress > 0)
						Navigator.show(Menu.create(2));
					else
						Navigator.show(Menu.create(3));
				} else {
					resetSave();
					waitForMenu();
					phase = 6;
					Navigator.post(17, this);
				}
				return;

			case 14: // new game confirmed
				this.mode = 1;
				waitForMenu();
				newGame((byte)0);
				startGame((byte)0);
				return;

			case 15: // resume game
				this.mode = 1;
				waitForMenu();
				// No running game but saved progress: title screen at phase 7. A title already
				// seen: show it again. Otherwise start at the saved progress.
				if(game == null && progress > 0) {
					phase = 7;
					Navigator.post(17, this);
				} else if(titleShown)
					Navigator.post(17, this);
				else {
					if(sender != null)
						unloadAssets();
					newGame(progress);
					startGame(progress);
				}
				return;

			case 16: // back to main menu
				this.mode = 1;
				waitForMenu();
				Sound.stop();
				unloadAssets();
				unloadGame();
				beginLoad();
				restoreScreen();
				return;

			case 17: // show title screen
				this.mode = 1;
				waitForMenu();
				endLoad();
				// The title screen is built once; a Game is created first when none exists, so its
				// level index can be set from the checkpoint.
				if(titleScreen == null) {
					if(game == null) {
						newGame((byte)0);
						Game.levelIndex = checkpoint;
					}
					titleScreen = new TitleScreen();
				}

				// Music 30 starts unless the title screen itself sent this message.
				if(!(sender instanceof TitleScreen))
					Sound.play(30, -1);

				if(game != null)
					unloadGame();

				loadPhaseAssets();
				titleScreen.setPhase(phase);
				Navigator.show(titleScreen);
				this.mode = 4;
				titleShown = true;
				return;

			case 18: // restart level
				this.mode = 1;
				gameStarted = false;
				waitForMenu();
				unloadAssets();
				if(progress > 0)
					saveData();
				Sound.stop();
				unloadGame();
				game.resume();
				// Rebuilds the game at the saved progress; gameStarted was cleared above so
				// startGame takes the first-start path.
				newGame(progress);
				startGame(progress);
				return;

			case 19: // delete save
				progress = 0;
				pendingRestart = true;
				Navigator.show(Menu.create(6));
			// Case 19 falls through to this return.
			default:
				return;

			case 21:
				difficulty = 1;
			// 21 sets difficulty 1 and falls into 20, which sets 0 only for 20; both then post 13.
			case 20:
				if(message == 20)
					difficulty = 0;
				Navigator.post(13, this);
				return;

			case 22:
				return;
		}

		// Each pass advances one step: step 0 is a logo with image -1 and no auto-close; step 1 a
		// splash with 112 for 2000 ms; step 2 a logo with 148 for 3000 ms. Auto-closing popups
		// send 8 back, which drives the next pass.
		if(splashStep < 2) {
			stage = 6;
			++splashStep;
			int[] imageIds = new int[]{-1, 112, 148};
			int[] colors = new int[]{0xFFFFFF, 0xFFFFFF, 0};
			int[] durations = new int[]{0, 2000, 3000};
			Popup popup;
			if(splashStep == 1)
				popup = Popup.splash(imageIds[splashStep], colors[splashStep]);
			else
				popup = Popup.logo(imageIds[splashStep], colors[splashStep]);
			if(splashStep > 0) {
				popup.doneMessage = 8;
				popup.autoClose = true;
				popup.setDuration(durations[splashStep]);
			}
			Navigator.show(popup);
		} else {
			// Past step 2 the current popup's done message is cleared so it does not re-enter
			// here.
			if(Navigator.current() instanceof Popup)
				((Popup)Navigator.current()).doneMessage = -1;
			synchronized(lock) {
				stage = 7;
				// Notifies only when startup is waiting (loadState 5); otherwise startup sees
				// stage 7 before it waits.
				if(loadState == 5)
					lock.notify();
			}
		}
	}

	/**
	 * Shows a loading popup and polls every 10 ms until a Popup is current, so heavy work that
	 * follows runs while it is displayed.
	 */
	public static final void waitForMenu() {
		Navigator.show(Popup.loading(-1));
		while(!(Navigator.current() instanceof Popup)) {
			try {
				Thread.sleep(10L);
			} catch(InterruptedException e) {}
		}
	}

	public static final void showMessage(int messageId, String[] resourceArgs) {
		// Messages 31 and 32 always format with string 113, ignoring the given arguments.
		if(messageId == 31 || messageId == 32)
			resourceArgs = new String[]{Resources.getString(113)};
		String resourceText;
		if(resourceArgs == null)
			resourceText = Resources.getString(messageId);
		else
			resourceText = Resources.formatString(messageId, resourceArgs);

		TextItem[] textItem = new TextItem[1];
		// Text wraps at 80% of screen width, for example 192 px on a 240 px screen, with an icon
		// when one is set.
		if(Game.messageIcons[0] > 0)
			textItem[0] = new TextItem(resourceText, 80 * Screen.screenWidth / 100, 2, Game.messageIcons[0]);
		else
			textItem[0] = new TextItem(resourceText, 80 * Screen.screenWidth / 100, 2);

		Game.currentScreen = new ScrollPanel(textItem, textItem[0].height, game, Resources.getString(3));
		Navigator.show(Game.currentScreen);
		// Resets game input and redraw state so the panel is painted fresh and a held key is not
		// replayed.
		Game.tickCount = 0;
		Game.keyHeld = false;
		Game.dirty = true;
		Game.fullRedraw = true;
	}

	public final void fillMenu(Menu menu, int itemTag) {
		menu.setMessage("", -1);
		menu.scrollOffset = 0;
		if(itemTag == 0) {
			// Before any play the first item is disabled and the selection moves down; otherwise a
			// selection on item 1 moves back to item 0.
			if(!gameStarted && progress == 0 && checkpoint == 0) {
				menu.select(menu.selected + 1);
				menu.disable(0);
			} else if(menu.selected == 1)
				menu.select(0);
		}

		if(itemTag == 1) {
			menu.addItem(new TextItem(Resources.getString(9), menu.itemWidth, 3), 3);
			menu.setValue(0, Sound.isEnabled() ? 1 : 0);
		}

		if(itemTag == 5)
			menu.appendItem(new TextItem(Resources.formatString(23, new String[]{Resources.getString(113)}), menu.itemWidth, 2));

		if(itemTag == 6) {
			// Finishes the delete started by message 19: swaps the soft key and title, then wipes
			// the save once.
			if(pendingRestart) {
				menu.setSoftKey(0, Resources.getString(3), 11, -1);
				menu.setTitle(Resources.getString(3), 0);
				menu.setMode(1);
				pendingRestart = false;
				resetSave();
			}

			menu.setText(0, Resources.formatString(18, new String[]{"v1.43"}));
		}

	}

	public final void paintOverlay(Graphics g, int frame) {
		// Drawn only when frame is not -1 and the splash sequence or loading has finished.
		if(frame != -1 && (stage >= 7 || loadState >= 5)) {
			Resources.drawSprite(Screen.screenWidth >> 1, 0, 100, g);
			paintStars(g);
		}
	}

	public static final void paintStars(Graphics g) {
		// Stars move at most once per 60 ms; the first band moves every step and the second only
		// every other step, at half speed.
		if(Math.abs((int)(System.currentTimeMillis() - lastFrameTime)) > 60) {
			int count = starBandA;
			if(starToggle) {
				count += starBandB;
				starToggle = false;
			} else
				starToggle = true;

			for(int i = 0; i < count; ++i) {
				// A star at x 0 wraps to the right edge.
				if(stars[i][0] <= 0)
					stars[i][0] = Screen.screenWidth;
				else
					stars[i][0]--;
			}

			lastFrameTime = (int)System.currentTimeMillis();
		}

		for(int i = 0; i < stars.length; ++i) {
			// Repeats the brightness byte in red, green and blue, so 128 gives grey 0x808080.
			g.setColor(stars[i][2] ^ stars[i][2] << 8 ^ stars[i][2] << 16);
			g.fillRect(stars[i][0], stars[i][1], 1, 1);
		}
	}

	public final boolean allowCommand(Menu menu, int commandParam) {
		return true;
	}

	private void loadAssets() {
		// The flag keeps sound loading to a single run.
		if(this.assetsLoaded)
			return;
		this.assetsLoaded = true;
		Resources.openPack(2);
		Resources.load(31);
		Sound.load((byte[])Resources.get(31), 31);
		Resources.unload(31);

		short[] ids = Resources.getPackIds(2);
		for(int i = 0; i < ids.length; ++i)
			Sound.load((byte[])Resources.get(ids[i]), ids[i]);

		Resources.closePack(2);
	}

	private void loadSaveData() {
		try {
			byte[] data = Navigator.loadRecord("sm");

			// A missing or short record throws and falls back to defaults.
			for(byte i = 0; i < saveData.length; ++i)
				saveData[i] = data[i];

			this.progress = saveData[0];
			difficulty = saveData[24];
			checkpoint = saveData[1];
		} catch(Exception e) {
			initDefaultSave();
			difficulty = 0;
		}

	}

	/**
	 * Leaves bytes 0, 1 and 24 untouched; bytes 4 to 23 are zeroed, then bytes 11, 19 and 20 get
	 * their defaults.
	 */
	private static void initDefaultSave() {
		saveData[2] = 100;
		saveData[3] = 100;

		for(byte i = 0; i < 8; ++i) {
			saveData[4 + i] = 0;
			saveData[12 + i] = 0;
		}

		for(byte i = 0; i < 4; ++i)
			saveData[20 + i] = 0;

		saveData[20] = 1;
		saveData[11] = 1;
		saveData[19] = 99;
	}

	public final void saveData() {
		try {
			Navigator.saveRecord(saveData, "sm");
		} catch(Exception e) {}

	}

	/**
	 * Clears progress, checkpoint and all 25 bytes, keeps the current difficulty, and writes the
	 * record at once.
	 */
	private void resetSave() {
		this.progress = checkpoint = 0;
		if(game != null)
			Game.levelIndex = 0;
		// A new game leaves the end sequence of the last one.
		Game.endSequence = false;

		for(byte i = 0; i < saveData.length; ++i)
			saveData[i] = 0;

		initDefaultSave();
		saveData[24] = difficulty;
		gameStarted = false;
		saveData();
	}

	private void restoreScreen() {
		// When active, sound 26 plays only when returning to the main menu or a Menu; when
		// inactive it is saved for resume.
		if(active) {
			if(returnScreen == null)
				Sound.play(26, -1);
			else if(returnScreen instanceof Menu)
				Sound.play(26, -1);
			soundId = -1;
		} else
			soundId = 26;

		if(returnScreen == null)
			Navigator.show(Menu.create(0));
		else {
			Navigator.show(returnScreen);
			returnScreen = null;
		}

		mode = 2;
		resumePending = false;
	}

	private void startGame(byte level) {
		// A pause during loading makes the start return to the menu instead.
		if(resumePending) {
			Navigator.post(11, this);
		} else {
			if(!gameStarted) {
				// First start saves when level is above 0 and starts the level; a later call only
				// rebuilds it and doubles the delay.
				if(level > 0)
					saveData();
				Game.startLevel(level);
				Game.buildLevel();
				gameStarted = true;
			} else {
				Game.buildLevel();
				Game.delay = Game.baseDelay << 1;
			}

			Game.paused = false;
			Game.tickCount = 0;
			Navigator.show(Game.currentScreen);
			Game.dirty = true;
			playLevelMusic(level);
			Game.tickCount = 0;
			Game.keyHeld = false;
			Game.fullRedraw = true;
			this.mode = 3;
			game.resume();
		}
	}

	private void beginLoad() {
		Resources.openPack(1);
	}

	private void endLoad() {
		Resources.closePack(1);
	}

	private void restoreGame(int level) {
		// Map and level data load only before the first start.
		if(!gameStarted) {
			Game.loadMap(level);
			Game.loadLevel(level);
		}
	}

	/**
	 * Loads the same fourteen resources that unloadGame frees.
	 */
	private void loadAssetGroup(int group) {
		Resources.load(1);
		Resources.load(6);
		Resources.load(8);
		Resources.load(16);
		Resources.load(24);
		Resources.load(4);
		Resources.load(9);
		Resources.load(17);
		Resources.load(10);
		Resources.load(11);
		Resources.load(12);
		Resources.load(13);
		Resources.load(14);
		Resources.load(15);
	}

	private void loadPhaseAssets() {
		// Phases 0 to 5 and 7 each load one resource, all freed by unloadAssets; phase 6 loads
		// nothing.
		switch(phase) {
		case 0:
			Resources.load(18);
			return;
		case 1:
			Resources.load(19);
			return;
		case 2:
			Resources.load(20);
			return;
		case 3:
			Resources.load(23);
			return;
		case 4:
			Resources.load(21);
			return;
		case 5:
			Resources.load(22);
			return;
		case 6:
		default:
			return;
		case 7:
			Resources.load(25);
		}
	}

	private void unloadAssets() {
		Resources.unload(19);
		Resources.unload(20);
		Resources.unload(23);
		Resources.unload(21);
		Resources.unload(22);
		Resources.unload(18);
		Resources.unload(25);
	}

	private void unloadGame() {
		Game.releaseViews();
		Resources.unload(1);
		Resources.unload(6);
		Resources.unload(8);
		Resources.unload(16);
		Resources.unload(15);
		Resources.unload(4);
		Resources.unload(9);
		Resources.unload(17);
		Resources.unload(24);
		Resources.unload(10);
		Resources.unload(11);
		Resources.unload(12);
		Resources.unload(13);
		Resources.unload(14);
	}

	private void newGame(byte level) {
		// Order matters: sound stops and phase assets and pack 1 are released before game
		// resources load; Game is created only once.
		Sound.stop();
		unloadAssets();
		endLoad();
		loadAssetGroup(level);
		if(game == null)
			game = new Game();

		restoreGame(level);
	}

	public final void playLevelMusic(byte level) {
		if(active) {
			Sound.stop();
			// In a running bonus stage, music follows the bonus level instead of the given one.
			if(Game.bonusStage)
				if(Game.bonusRunning)
					level = Game.bonusLevel;

			// Levels 1 and 4 play 27, 2 and 3 play 28, 5 to 8 play 31 or 30 by theme, all others
			// 29.
			switch(level) {
			case 1:
			case 4:
				Sound.play(27, -1);
				return;
			case 2:
			case 3:
				Sound.play(28, -1);
				return;
			case 5:
			case 6:
			case 7:
			case 8:
				if(Game.alternateTheme) {
					Sound.play(31, -1);
					return;
				} else {
					Sound.play(30, -1);
					return;
				}
			default:
				Sound.play(29, -1);
			}
		}

	}
}
