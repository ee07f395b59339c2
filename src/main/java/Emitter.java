/** SKELETON */
public final class Emitter {
	public int last = -1;
	public int[] xs;
	public int[] ys;
	public int[] values;
	public Emitter(int a, int b, int c, int d, int e, int f, boolean g) { xs = new int[a]; ys = new int[a]; values = new int[a]; }
	public final void update(int dt) {}
	public final void emit(int a, int b, int c, int d, int e, int f, int g) {}
	public final void emitAngled(int a, int b, int c, int d, int e, int f, int g, int h, int i) {}
	public final void emitTowards(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k) {}
}
