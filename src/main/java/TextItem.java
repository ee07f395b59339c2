import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the small proportional font, wrapped to the width at spaces and at line breaks, with an
 * optional icon (a sprite id) at its left. Flags: 1 centres each line, 2 centres the item in its
 * panel. A word wider than the width stays on a line of its own.
 */
public final class TextItem {

	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int width;
	public int height;
	public int flags;

	private final int icon;
	String[] lines;

	public TextItem(String text, int width, int flags) {
		this(text, width, flags, -1);
	}

	public TextItem(String text, int width, int flags, int icon) {
		this.width = width;
		this.flags = flags;
		this.icon = icon;
		// The text starts after the icon and a 2-pixel gap.
		int room = width - (icon == -1 ? 0 : Resources.spriteTable[icon][2] + 2);
		Vector wrapped = new Vector();
		int start = 0;
		// The last space or break seen; the line is cut there once the next word does not fit.
		int fit = -1;
		for(int i = 0; i <= text.length(); ++i) {
			char c = i == text.length() ? '\n' : text.charAt(i);
			if(c != ' ' && c != '\n')
				continue;
			if(fit >= start && font.substringWidth(text, start, i - start) > room) {
				wrapped.addElement(text.substring(start, fit));
				start = fit + 1;
			}
			if(c == '\n') {
				wrapped.addElement(text.substring(start, i));
				start = i + 1;
			}
			fit = i;
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		height = lines.length * font.getHeight();
		if(icon != -1 && height < Resources.spriteTable[icon][3])
			height = Resources.spriteTable[icon][3];
	}

	/**
	 * Draws in the colour set on g.
	 */
	public final void draw(Graphics g, int x, int y) {
		int left = 0;
		if(icon != -1) {
			short[] sprite = Resources.spriteTable[icon];
			Resources.drawSprite(x + sprite[4], y + sprite[5], icon, g);
			left = sprite[2] + 2;
		}
		g.setFont(font);
		for(int i = 0; i < lines.length; ++i)
			if((flags & 1) != 0)
				g.drawString(lines[i], x + left + (width - left >> 1), y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			else
				g.drawString(lines[i], x + left, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}
