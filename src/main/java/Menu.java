import javax.microedition.lcdui.Graphics;

/**
 * A heading over a column of text items, and up to two soft keys. Up and down move the selection
 * past disabled and text items, and scroll by a line where nothing more is to be selected; left
 * and right change an item with values, fire chooses. Choosing posts the item's message with the
 * menu as sender and opens the item's menu; an item with neither does what the left soft key
 * does. Mode -1 draws nothing behind the menu, 0 the listener's overlay, 1 the overlay with no
 * right soft key (a screen left only through its left soft key).
 */
public class Menu extends Screen {

	public static int upArrow = -1;
	public static int downArrow = -1;
	private static Launcher listener;

	/**
	 * Per menu 0..6: heading string, then string, message and menu of each item. An item with
	 * neither message nor menu is text.
	 */
	private static final short[][] contents = {
		{22, 3, 15, -1, 1, 12, -1, 4, -1, 1, 5, 9, -1, 6, -1, 6, 7, 10, -1},
		{4, 10, 2, -1},
		{12, 13, -1, 3, 14, -1, 0},
		{15, 16, 20, -1, 17, 21, -1},
		{19, 13, 6, -1, 14, 7, -1},
		{5},
		{6, 18, -1, -1, 21, -1, -1}
	};

	public int selected = 0;
	public int itemWidth = 140;
	public int scrollOffset = 0;

	private int mode;
	private TextItem heading;

	// Room for 16 items.
	private int count = 0;
	TextItem[] items = new TextItem[16];
	private int[] messages = new int[16];
	private int[] menus = new int[16];
	boolean[] disabled = new boolean[16];
	private boolean[] text = new boolean[16];
	// Labels of an item with values, by value; null for other items.
	private String[][] labels = new String[16][];
	private int[] values = new int[16];

	// Per soft key, 0 left and 1 right: label (null none), message, menu.
	private String[] keyLabels = new String[2];
	private int[] keyMessages = new int[2];
	private int[] keyMenus = new int[2];

	// A line between the soft keys and its time left in ms, -1 for as long as the menu shows.
	private String note = "";
	private int noteTime = 0;

	public Menu(String title, int mode) {
		setTitle(title, 0);
		this.mode = mode;
	}

	/**
	 * Loads the menu art on the first call, and has the listener fill the menu.
	 */
	public static final Menu create(int id) {
		Resources.load(3);
		short[] content = contents[id];
		Menu menu = new Menu(Resources.getString(content[0]), id == 4 ? -1 : 0);
		for(int i = 1; i < content.length; i += 3)
			if(content[i + 1] == -1 && content[i + 2] == -1)
				menu.appendItem(new TextItem(Resources.getString(content[i]), menu.itemWidth, 3));
			else {
				menu.addItem(new TextItem(Resources.getString(content[i]), menu.itemWidth, 3), content[i + 1]);
				menu.menus[menu.count - 1] = content[i + 2];
			}
		if(id == 1)
			menu.labels[0] = new String[]{Resources.getString(10), Resources.getString(11)};
		// Every menu but the main menu and the startup question goes back to the main menu.
		if(id != 0 && id != 4)
			menu.setSoftKey(1, Resources.getString(2), -1, 0);
		listener.fillMenu(menu, id);
		return menu;
	}

	public static final void setListener(Launcher l) {
		listener = l;
	}

	public final void addItem(TextItem item, int message) {
		items[count] = item;
		messages[count] = message;
		menus[count++] = -1;
	}

	/**
	 * Adds text that cannot be selected.
	 */
	public final void appendItem(TextItem item) {
		addItem(item, -1);
		text[count - 1] = true;
	}

	/**
	 * Selects the item and scrolls it into view.
	 */
	public final void select(int i) {
		selected = i;
		int y = itemY(i);
		if(y < scrollOffset)
			scrollOffset = y;
		else if(y + items[i].height > scrollOffset + bottom() - top())
			scrollOffset = y + items[i].height - bottom() + top();
	}

	public final void disable(int i) {
		disabled[i] = true;
	}

	public final int getValue(int i) {
		return values[i];
	}

	public final void setValue(int i, int v) {
		values[i] = v;
		setText(i, labels[i][v]);
	}

	public final void setText(int i, String s) {
		items[i] = new TextItem(s, items[i].width, items[i].flags);
	}

	public final void setTitle(String text, int colour) {
		super.setTitle(text, colour);
		heading = new TextItem(text, screenWidth - 8, 1);
	}

	public final void setMessage(String s, int ms) {
		note = s;
		noteTime = ms;
	}

	public final void setMode(int m) {
		mode = m;
	}

	public final void setSoftKey(int index, String label, int message, int menuId) {
		keyLabels[index] = label;
		keyMessages[index] = message;
		keyMenus[index] = menuId;
	}

	private int top() {
		return (mode == -1 ? 4 : 32) + heading.height + 6;
	}

	private int bottom() {
		return screenHeight - TextItem.font.getHeight() - 7;
	}

	// Items are 4 pixels apart.
	private int itemY(int i) {
		int y = 0;
		for(int k = 0; k < i; ++k)
			y += items[k].height + 4;
		return y;
	}

	private boolean choosable(int i) {
		return i < count && !disabled[i] && !text[i];
	}

	private void move(int step) {
		for(int i = selected + step; i >= 0 && i < count; i += step)
			if(choosable(i)) {
				select(i);
				return;
			}
		scrollOffset += step * TextItem.font.getHeight();
		int max = itemY(count) - 4 - bottom() + top();
		if(scrollOffset > max)
			scrollOffset = max;
		if(scrollOffset < 0)
			scrollOffset = 0;
	}

	/**
	 * Asks the listener first; opens the menu, then posts the message.
	 */
	private void command(int message, int menuId) {
		if(!listener.allowCommand(this, message))
			return;
		if(menuId != -1)
			Navigator.show(create(menuId));
		if(message != -1)
			Navigator.post(message, this);
	}

	public final void handleKey(int key) {
		switch(key) {
		case 1:
		case 2:
			move(key == 1 ? -1 : 1);
			return;
		case 3:
		case 4:
		case 7:
			if(!choosable(selected))
				return;
			// Left steps back through the values, right and fire forward.
			if(labels[selected] != null) {
				setValue(selected, (values[selected] + (key == 3 ? labels[selected].length - 1 : 1)) % labels[selected].length);
				command(messages[selected], -1);
			} else if(key == 7) {
				if(messages[selected] == -1 && menus[selected] == -1)
					handleKey(6);
				else
					command(messages[selected], menus[selected]);
			}
			return;
		case 6:
			if(keyLabels[0] != null)
				command(keyMessages[0], keyMenus[0]);
			return;
		case 5:
			if(keyLabels[1] != null && mode != 1)
				command(keyMessages[1], keyMenus[1]);
		}
	}

	public final void update(int dt) {
		if(noteTime > 0 && (noteTime -= dt) <= 0)
			noteTime = 0;
	}

	/**
	 * Black, the overlay, the heading, the items (the selected one on a blue bar, disabled ones
	 * grey), arrows where more items lie above or below, and the soft keys.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The language menu of the first launch can show before Launcher becomes the listener.
		if(mode != -1)
			listener.paintOverlay(g, tickCount);
		g.setColor(0xFFFFFF ^ titleColor);
		heading.draw(g, 4, mode == -1 ? 4 : 32);
		int top = top();
		int bottom = bottom();
		int x = screenWidth - itemWidth >> 1;
		if(upArrow != -1 && scrollOffset > 0)
			Resources.drawSprite((screenWidth >> 1) + Resources.spriteTable[upArrow][4] - (Resources.spriteTable[upArrow][2] >> 1), top - 6 + Resources.spriteTable[upArrow][5], upArrow, g);
		if(downArrow != -1 && scrollOffset < itemY(count) - 4 - bottom + top)
			Resources.drawSprite((screenWidth >> 1) + Resources.spriteTable[downArrow][4] - (Resources.spriteTable[downArrow][2] >> 1), bottom + 1 + Resources.spriteTable[downArrow][5], downArrow, g);
		g.setClip(0, top, screenWidth, bottom - top);
		int y = top - scrollOffset;
		for(int i = 0; i < count; ++i) {
			if(i == selected && choosable(i)) {
				g.setColor(0x304890);
				g.fillRect(x - 2, y - 2, itemWidth + 4, items[i].height + 3);
			}
			g.setColor(disabled[i] ? 0x808080 : 0xFFFFFF);
			items[i].draw(g, (items[i].flags & 2) != 0 ? x + (itemWidth - items[i].width >> 1) : x, y);
			y += items[i].height + 4;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.setFont(TextItem.font);
		if(keyLabels[0] != null)
			g.drawString(keyLabels[0], 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		if(keyLabels[1] != null && mode != 1)
			g.drawString(keyLabels[1], screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		if(noteTime != 0)
			g.drawString(note, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
