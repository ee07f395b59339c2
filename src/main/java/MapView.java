import javax.microedition.lcdui.Graphics;

/** SKELETON */
public final class MapView {
	public MapView(int viewWidth, int viewHeight, int tileWidth, int tileHeight, byte[] tiles, byte[] overlay, int cols, int rows, boolean hasOverlay) {}
	public final void center(int camX, int camY) {}
	public final void scroll(int oldX, int oldY, int newX, int newY) {}
	public final void updateTile(int camX, int camY, int col, int row) {}
	public final void draw(Graphics g, int camX, int camY, int x, int y) {}
}
