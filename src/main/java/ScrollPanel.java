/*
 * Draws a modal text panel over a back screen and lets it scroll. The constructor measures the
 * items, caps the height so two title lines still fit, and, when the text overflows, reserves room
 * for up and down arrow icons and derives maxScroll. Keys move scrollOffset by one small-font line
 * or return to the back screen. paintPanel paints the back screen once, then a black box with a
 * tiled frame, then the items clipped and shifted by scrollOffset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends Screen {

	private final int upIcon = Menu.upArrow;
	private final int downIcon = Menu.downArrow;

	private TextItem[] items;

	private Screen backScreen = null;
	private boolean backDrawn = false;

	public final int viewHeight;
	public final int itemWidth;

	private int topOffset;
	private int visibleHeight;

	private int scrollOffset = 0;
	private final int maxScroll;

	private boolean hasTitle = false;

	public static final int getLineHeight() {
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
	}

	public ScrollPanel(TextItem[] newItems, int newHeight, Screen newBackScreen, String newTitle) {
		int itemsHeight;
		int maxWidth = 0;
		for(int i = 0; i < newItems.length; ++i)
			if(maxWidth < newItems[i].width)
				maxWidth = newItems[i].width;
		itemsHeight = 0;
		// Items are stacked with a 1 px gap and the trailing gap is removed; heights 10 and 12
		// give 23.
		for(int i = 0; i < newItems.length; ++i)
			itemsHeight += newItems[i].height + 1;
		itemsHeight--;
		int titleHeight = getLineHeight();

		// On a 320 px screen with 15 px lines the panel is capped at 320 - 30 - 4 = 286.
		if(newHeight + 4 > screenHeight - titleHeight * 2)
			newHeight = screenHeight - titleHeight * 2 - 4;
		backScreen = newBackScreen;
		items = newItems;
		viewHeight = newHeight;
		itemWidth = maxWidth;
		topOffset = 0;
		visibleHeight = viewHeight;

		// Table column 3 is used as the icon height; each icon gets one spare pixel.
		int upIconHeight = upIcon != -1 ? Resources.spriteTable[upIcon][3] + 1 : 0;
		int downIconHeight = downIcon != -1 ? Resources.spriteTable[downIcon][3] + 1 : 0;

		// When overflowing, items start below the up arrow and maxScroll is the overflow measured
		// against the reduced area.
		if(itemsHeight > visibleHeight) {
			topOffset += upIconHeight;
			visibleHeight -= upIconHeight + downIconHeight;
			maxScroll = itemsHeight - visibleHeight;
		} else {
			maxScroll = 0;
		}

		if(newTitle != null) {
			setTitle(newTitle, 0);
			hasTitle = true;
		}
	}

	public final void scrollDown() {
		int lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// Both scroll directions clamp to 0..maxScroll.
		if(scrollOffset + lineHeight > maxScroll)
			scrollOffset = maxScroll;
		else
			scrollOffset += lineHeight;
	}

	public final void scrollUp() {
		int lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		if(scrollOffset - lineHeight < 0)
			scrollOffset = 0;
		else
			scrollOffset -= lineHeight;
	}

	public final void handleKey(int key) {
		switch(key) {
		case 1:
			scrollUp();
			return;
		case 2:
			scrollDown();
			return;
		case 5:
		case 6:
		case 7:
		case 15:
			// Key 6 closes the panel only when it has a title; closing resets scrollOffset.
			if(key == 6 && !hasTitle)
				return;
			if(backScreen != null) {
				scrollOffset = 0;
				Navigator.show(backScreen);
			}
			break;
		}
	}

	/**
	 * Forces the back screen to be repainted on the next paintPanel.
	 */
	public final void resetBackDrawn() {
		if(backScreen != null)
			backDrawn = false;
	}

	public final void paintItems(Graphics graphics, int x, int y) {
		graphics.setClip(x, y, itemWidth, viewHeight);
		if(maxScroll > 0) {
			// Arrows appear only when more text lies in that direction, centred with column 2 as
			// width.
			if(upIcon != -1 && scrollOffset > 0)
				Resources.drawSprite(x + (itemWidth >> 1) + Resources.spriteTable[upIcon][4] - (Resources.spriteTable[upIcon][2] >> 1), y + Resources.spriteTable[upIcon][5], upIcon, graphics);

			if(downIcon != -1 && scrollOffset < maxScroll)
				Resources.drawSprite(x + (itemWidth >> 1) + Resources.spriteTable[downIcon][4] - (Resources.spriteTable[downIcon][2] >> 1), y + viewHeight - Resources.spriteTable[downIcon][5] - Resources.spriteTable[downIcon][3], downIcon, graphics);
		}

		// Items are clipped to the area between the arrows.
		graphics.setClip(x, y + topOffset, itemWidth, visibleHeight);
		int itemY = y + topOffset;

		for(int i = 0; i < items.length; ++i) {
			int itemX;
			// flag 2 centers the item horizontally
			if((items[i].flags & 2) != 0)
				itemX = x + (itemWidth - items[i].width >> 1);
			else
				itemX = x;

			items[i].draw(graphics, itemX, itemY - scrollOffset);
			itemY += items[i].height + 1;
		}

	}

	public final void paintPanel(Graphics graphics) {
		if(backScreen != null && !backDrawn) {
			backScreen.paintPanel(graphics);
			backDrawn = true;
		}

		// The box adds 2 px padding on each side and is centred on screen.
		int left = (screenWidth - itemWidth >> 1) - 2;
		int top = (screenHeight - viewHeight >> 1) - 2;
		int width = itemWidth + 4;
		int height = viewHeight + 4;
		graphics.setClip(left, top, width, height);
		graphics.setColor(0);
		graphics.fillRect(left, top, width, height);
		drawFrame(left, top, width - 1, height - 1, graphics);
		graphics.setColor(0xFFFFFF);
		paintItems(graphics, left + 2, top + 2);

	}

	private static void drawFrame(int x, int y, int width, int height, Graphics graphics) {
		// Sprite 317's width sets the tile step; edges tile from one step in, and corners are
		// drawn last with the full-screen clip.
		short tile = Resources.spriteTable[317][2];
		graphics.setClip(x - tile, y - tile, width + (tile >> 1), height + (tile >> 1));

		int i;
		for(i = 1; i < width / tile + 1; ++i) {
			Resources.drawSprite(x + tile * i, y, 321, graphics);
		}

		// Widened horizontally so the right-edge tiles at x + width are not clipped.
		graphics.setClip(x - tile, y - tile, width + (tile << 1), height + (tile >> 1));

		for(i = 1; i < height / tile + 1; ++i) {
			Resources.drawSprite(x, y + tile * i, 323, graphics);
			Resources.drawSprite(x + width, y + tile * i, 324, graphics);
		}

		graphics.setClip(x - tile, y - tile, width + (tile >> 1), height + (tile << 1));

		for(i = 1; i < width / tile + 1; ++i) {
			Resources.drawSprite(x + tile * i, y + height, 322, graphics);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		Resources.drawSprite(x, y, 317, graphics);
		Resources.drawSprite(x + width, y, 318, graphics);
		Resources.drawSprite(x, y + height, 320, graphics);
		Resources.drawSprite(x + width, y + height, 319, graphics);
	}
}
