import javax.microedition.lcdui.Graphics;

/**
 * A view of the tile map. It draws the visible cells afresh on every frame from the tile arrays,
 * which Game changes in place, so center, scroll and updateTile have nothing to keep up to date.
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
	}

	public final void center(int camX, int camY) {
	}

	public final void scroll(int oldX, int oldY, int newX, int newY) {
	}

	public final void updateTile(int camX, int camY, int col, int row) {
	}

	/**
	 * Draws the view with its top-left corner at x, y; the map pixel camX, camY is its centre.
	 * Cells without a tile stay black.
	 */
	public final void draw(Graphics g, int camX, int camY, int x, int y) {
		int left = camX - (viewWidth >> 1);
		int top = camY - (viewHeight >> 1);
		g.setColor(0);
		g.fillRect(x, y, viewWidth, viewHeight);
		drawLayer(g, tiles, left, top, x, y);
		if(overlay != null)
			drawLayer(g, overlay, left, top, x, y);
	}

	private void drawLayer(Graphics g, byte[] layer, int left, int top, int x, int y) {
		int firstCol = left < 0 ? 0 : left / tileWidth;
		int firstRow = top < 0 ? 0 : top / tileHeight;
		int lastCol = (left + viewWidth - 1) / tileWidth;
		int lastRow = (top + viewHeight - 1) / tileHeight;
		if(lastCol >= cols)
			lastCol = cols - 1;
		if(lastRow >= rows)
			lastRow = rows - 1;
		for(int row = firstRow; row <= lastRow; ++row)
			for(int col = firstCol; col <= lastCol; ++col) {
				int tile = layer[row * cols + col];
				if(tile != -1)
					Resources.drawSprite(x + col * tileWidth - left, y + row * tileHeight - top, tile, g);
			}
	}
}
