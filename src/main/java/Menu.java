import javax.microedition.lcdui.Graphics;

/** SKELETON */
public class Menu extends Screen {
	public static int upArrow = -1;
	public static int downArrow = -1;
	public int selected = 0;
	public int itemWidth = 140;
	public int scrollOffset = 0;
	public Menu(String title, int mode) {}
	public void paint(Graphics g) {}
	public static final Menu create(int id) { return new Menu("", id); }
	public static final void setListener(Launcher l) {}
	public final void addItem(TextItem item, int message) {}
	public final void appendItem(TextItem item) {}
	public final void select(int i) {}
	public final void disable(int i) {}
	public final int getValue(int i) { return 0; }
	public final void setValue(int i, int v) {}
	public final void setText(int i, String s) {}
	public final void setMessage(String s, int m) {}
	public final void setMode(int m) {}
	public final void setSoftKey(int index, String label, int message, int menuId) {}
}
