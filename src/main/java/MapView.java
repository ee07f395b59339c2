import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view of the tile map, kept in an image of the view's size: center draws it whole, scroll moves
 * it and draws the cells that come into view, updateTile redraws one cell after Game changed it,
 * and draw copies it to the screen.
 */
public final class MapView {

	private final int viewWidth;
	private final int viewHeight;
	private final int tileWidth;
	private final int tileHeight;
	private final byte[] tiles;
	// null when the map has no second layer.
	private final byte[] overlay;
	private final int cols;
	private final int rows;

	private final Image view;
	// Map pixel at the view's top-left corner.
	private int left;
	private int top;

	/**
	 * tiles and overlay hold one tile id per cell, row by row, -1 for none. Game keeps an overlay
	 * array from an earlier map when the new one has none, so only hasOverlay tells.
	 */
	public MapView(int viewWidth, int viewHeight, int tileWidth, int tileHeight, byte[] tiles, byte[] overlay, int cols, int rows, boolean hasOverlay) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tiles = tiles;
		this.overlay = hasOverlay ? overlay : null;
		this.cols = cols;
		this.rows = rows;
		view = Image.createImage(viewWidth, viewHeight);
	}

	/**
	 * The map pixel camX, camY is the centre of the view.
	 */
	public final void center(int camX, int camY) {
		left = camX - (viewWidth >> 1);
		top = camY - (viewHeight >> 1);
		drawArea(0, 0, viewWidth, viewHeight);
	}

	public final void scroll(int oldX, int oldY, int newX, int newY) {
		int dx = newX - oldX;
		int dy = newY - oldY;
		if(Math.abs(dx) >= viewWidth || Math.abs(dy) >= viewHeight) {
			center(newX, newY);
			return;
		}
		left += dx;
		top += dy;
		Graphics g = view.getGraphics();
		g.copyArea(dx > 0 ? dx : 0, dy > 0 ? dy : 0, viewWidth - Math.abs(dx), viewHeight - Math.abs(dy), dx > 0 ? 0 : -dx, dy > 0 ? 0 : -dy, Graphics.TOP | Graphics.LEFT);
		if(dx != 0)
			drawArea(dx > 0 ? viewWidth - dx : 0, 0, Math.abs(dx), viewHeight);
		if(dy != 0)
			drawArea(0, dy > 0 ? viewHeight - dy : 0, viewWidth, Math.abs(dy));
	}

	public final void updateTile(int camX, int camY, int col, int row) {
		drawArea(col * tileWidth - left, row * tileHeight - top, tileWidth, tileHeight);
	}

	/**
	 * Copies the view with its top-left corner at x, y.
	 */
	public final void draw(Graphics g, int camX, int camY, int x, int y) {
		g.drawImage(view, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Redraws the cells under a rectangle of the view, both layers, clipped to it. Cells without a
	 * tile stay black.
	 */
	private void drawArea(int x, int y, int width, int height) {
		Graphics g = view.getGraphics();
		g.setClip(x, y, width, height);
		g.setColor(0);
		g.fillRect(x, y, width, height);
		int firstCol = (left + x) / tileWidth;
		int firstRow = (top + y) / tileHeight;
		int lastCol = (left + x + width - 1) / tileWidth;
		int lastRow = (top + y + height - 1) / tileHeight;
		for(int row = firstRow < 0 ? 0 : firstRow; row <= lastRow && row < rows; ++row)
			for(int col = firstCol < 0 ? 0 : firstCol; col <= lastCol && col < cols; ++col) {
				int cell = row * cols + col;
				if(tiles[cell] != -1)
					Resources.drawSprite(col * tileWidth - left, row * tileHeight - top, tiles[cell], g);
				if(overlay != null && overlay[cell] != -1)
					Resources.drawSprite(col * tileWidth - left, row * tileHeight - top, overlay[cell], g);
			}
	}
}
