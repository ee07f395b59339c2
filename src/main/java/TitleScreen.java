import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The picture and text (string 100 + phase) shown between levels. Phases: 1 after a death, 0 and
 * 2..5 story, 3..5 after a level's exit, 6 a new game (no picture), 7 the next level. Any key goes
 * on, the right soft key goes back to the main menu (16), which leaves titleShown set so that
 * Continue shows this screen again.
 */
public final class TitleScreen extends Screen {

	// Picture of each phase, loaded by Launcher.loadPhaseAssets; -1 none.
	private static final int[] images = {18, 19, 20, 23, 21, 22, -1, 25};

	private int phase;
	private TextItem text;

	public final void setPhase(int phase) {
		this.phase = phase;
		text = new TextItem(Resources.getString(100 + phase), screenWidth - 16, 1);
	}

	/**
	 * titleShown is cleared by the first key, so a second key in the same frame posts nothing.
	 */
	public final void handleKey(int key) {
		if(key == 5) {
			Navigator.post(16, this);
			return;
		}
		if(!Launcher.titleShown)
			return;
		Launcher.titleShown = false;
		if(phase == 6)
			Navigator.post(14, this);
		else if(phase == 7) {
			// 15 loads the level saved in progress only when no game is started; after a level's
			// exit the finished level is still marked started.
			Launcher.instance.gameStarted = false;
			Navigator.post(15, this);
		} else if(phase == 1)
			Navigator.post(18, this);
		else
			Launcher.game.saveAndExit();
	}

	/**
	 * The text is centred in the room under the picture, above the soft key line.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int top = 0;
		if(images[phase] != -1) {
			Image image = (Image)Resources.get(images[phase]);
			g.drawImage(image, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			top = image.getHeight();
		}
		g.setColor(0xFFFFFF);
		text.draw(g, 8, top + (screenHeight - TextItem.font.getHeight() - top - text.height >> 1));
		g.drawString(Resources.getString(25), screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
