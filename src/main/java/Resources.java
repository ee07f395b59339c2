import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads resources by id from the packs under /0, /1 and /2 of the jar: resource 0 is the string
 * table of the chosen language, 2 the sprite table, PNG files become images and anything else
 * stays bytes. An entry of an open pack is also loaded when it is asked for.
 */
public final class Resources {

	// The ids each pack holds.
	private static final short[][] packs = {
		{0, 2, 3, 112, 148},
		{1, 4, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54},
		{26, 27, 28, 29, 30, 31}
	};
	private static boolean[] packOpen = new boolean[packs.length];

	// The sprite ids of each effect animation, by kind.
	private static final short[][] frameParts = {
		{128, 129, 130, 131},
		{132, 133},
		{134, 143},
		{144, 145},
		{111, 112, 113, 114, 115}
	};

	private static Object[] loaded = new Object[256];
	private static String[] strings = new String[0];
	private static int language = 0;

	/**
	 * Per sprite: [0] image id, [1] top of the sprite in its image, [2] width, [3] height, [4] and
	 * [5] the anchor, which drawSprite puts at its x, y.
	 */
	public static short[][] spriteTable = new short[0][];

	public static final void openPack(int pack) {
		packOpen[pack] = true;
	}

	public static final void closePack(int pack) {
		packOpen[pack] = false;
	}

	public static final short[] getPackIds(int pack) {
		return packs[pack];
	}

	private static int packOf(int id) {
		for(int p = 0; p < packs.length; ++p)
			for(int i = 0; i < packs[p].length; ++i)
				if(packs[p][i] == id)
					return p;
		return -1;
	}

	/**
	 * Reads a whole file of the jar; null when it is missing.
	 */
	private static byte[] read(String name) {
		InputStream in = Resources.class.getResourceAsStream(name);
		if(in == null)
			return null;
		try {
			byte[] buffer = new byte[1024];
			int length = 0;
			int n;
			while((n = in.read(buffer, length, buffer.length - length)) > 0) {
				length += n;
				if(length == buffer.length) {
					byte[] bigger = new byte[length << 1];
					System.arraycopy(buffer, 0, bigger, 0, length);
					buffer = bigger;
				}
			}
			in.close();
			byte[] data = new byte[length];
			System.arraycopy(buffer, 0, data, 0, length);
			return data;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Lines of a UTF-8 text file; "\n" in a line stands for a line break.
	 */
	private static String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			String text = new String(read(name), "UTF-8");
			int start = 0;
			while(start < text.length()) {
				int end = text.indexOf('\n', start);
				if(end == -1)
					end = text.length();
				StringBuffer line = new StringBuffer(text.substring(start, end));
				for(int i = line.length() - 2; i >= 0; --i)
					if(line.charAt(i) == '\\' && line.charAt(i + 1) == 'n') {
						line.deleteCharAt(i + 1);
						line.setCharAt(i, '\n');
					}
				lines.addElement(line.toString());
				start = end + 1;
			}
		} catch(Exception e) {}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final void load(int id) {
		if(loaded[id] != null)
			return;
		String name = "/" + packOf(id) + "/" + id;
		if(id == 0) {
			strings = readLines(name + "." + language);
			loaded[id] = strings;
		} else if(id == 2) {
			String[] lines = readLines(name);
			short[][] table = new short[lines.length][6];
			for(int i = 0; i < lines.length; ++i) {
				String line = lines[i].trim();
				for(int k = 0; k < 6 && line.length() > 0; ++k) {
					int space = line.indexOf(' ');
					if(space == -1)
						space = line.length();
					table[i][k] = Short.parseShort(line.substring(0, space));
					line = line.substring(space).trim();
				}
			}
			spriteTable = table;
			loaded[id] = table;
		} else {
			byte[] data = read(name);
			if(data != null && data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
				loaded[id] = Image.createImage(data, 0, data.length);
			else
				loaded[id] = data;
		}
	}

	public static final void unload(int id) {
		loaded[id] = null;
	}

	/**
	 * An entry of an open pack is loaded when it is asked for.
	 */
	public static final Object get(int id) {
		int pack = packOf(id);
		if(loaded[id] == null && pack != -1 && packOpen[pack])
			load(id);
		return loaded[id];
	}

	public static final String getString(int id) {
		return id < strings.length ? strings[id] : "";
	}

	/**
	 * Replaces {0}, {1}.. with the arguments.
	 */
	public static final String formatString(int id, String[] args) {
		String text = getString(id);
		for(int i = 0; i < args.length; ++i) {
			String mark = "{" + i + "}";
			int at;
			while(args[i] != null && (at = text.indexOf(mark)) != -1)
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
		}
		return text;
	}

	/**
	 * Entries "Name;locale".
	 */
	public static final String[] getLanguages() {
		return readLines("/0/languages");
	}

	/**
	 * The string table is read in this language at its next load.
	 */
	public static final void setLanguage(int index) {
		language = index;
	}

	/**
	 * Draws nothing while the sprite's image is not loaded.
	 */
	public static final void drawSprite(int x, int y, int id, Graphics g) {
		short[] sprite = spriteTable[id];
		Object image = loaded[sprite[0]];
		if(image instanceof Image)
			g.drawRegion((Image)image, 0, sprite[1], sprite[2], sprite[3], 0, x - sprite[4], y - sprite[5], Graphics.TOP | Graphics.LEFT);
	}

	public static final short[] getFrameParts(int kind) {
		return frameParts[kind];
	}

	public static final void drawFrame(int x, int y, int frame, int kind, Graphics g) {
		drawSprite(x, y, frameParts[kind][frame], g);
	}
}
