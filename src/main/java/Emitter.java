/**
 * A fixed pool of particles. The live ones fill slots 0..last. Positions are map pixels with 14
 * fraction bits, speeds are in the same units per second, and a particle dies when its life runs
 * out. Directions are angles in degrees as Game.angleFor gives them: 0 down, 90 right, 180 up,
 * 270 left.
 */
public final class Emitter {

	// Index of the last live particle, -1 when none.
	public int last = -1;
	public int[] xs;
	public int[] ys;
	// Life left per particle in ms; Game shades dust by it.
	public int[] values;
	private int[] speedXs;
	private int[] speedYs;

	private final int accelX;
	private final int accelY;
	private final int spreadX;
	private final int spreadY;
	private final int drag;
	private final boolean reuse;
	// The slot that a full pool overwrites next.
	private int next = 0;

	/**
	 * size: particles in the pool. accelX, accelY: pixels per second gained every 100 ms, so a
	 * positive accelY pulls down. spreadX, spreadY: emit and emitAngled start particles up to this
	 * many pixels off the point. drag: percent of speed lost every 100 ms. reuse: a full pool
	 * overwrites its slots in turn; otherwise new particles are dropped while it is full.
	 */
	public Emitter(int size, int accelX, int accelY, int spreadX, int spreadY, int drag, boolean reuse) {
		xs = new int[size];
		ys = new int[size];
		values = new int[size];
		speedXs = new int[size];
		speedYs = new int[size];
		this.accelX = accelX;
		this.accelY = accelY;
		this.spreadX = spreadX;
		this.spreadY = spreadY;
		this.drag = drag;
		this.reuse = reuse;
	}

	/**
	 * The last particle moves into the slot of a dead one; this downward loop has already moved it.
	 */
	public final void update(int dt) {
		for(int i = last; i >= 0; --i) {
			values[i] -= dt;
			if(values[i] <= 0) {
				xs[i] = xs[last];
				ys[i] = ys[last];
				values[i] = values[last];
				speedXs[i] = speedXs[last];
				speedYs[i] = speedYs[last];
				--last;
				continue;
			}
			speedXs[i] += (accelX << 14) / 100 * dt - speedXs[i] / 100 * drag * dt / 100;
			speedYs[i] += (accelY << 14) / 100 * dt - speedYs[i] / 100 * drag * dt / 100;
			xs[i] += speedXs[i] / 1000 * dt;
			ys[i] += speedYs[i] / 1000 * dt;
		}
	}

	/**
	 * count particles from x, y (pixels) in random directions, at speed to speed + speedRand
	 * pixels per second, living life to life + lifeRand ms.
	 */
	public final void emit(int count, int x, int y, int speed, int speedRand, int life, int lifeRand) {
		emitAngled(count, x, y, speed, speedRand, 180, 180, life, lifeRand);
	}

	/**
	 * As emit, in directions of angle - spread to angle + spread degrees.
	 */
	public final void emitAngled(int count, int x, int y, int speed, int speedRand, int angle, int spread, int life, int lifeRand) {
		for(int k = 0; k < count; ++k) {
			double radians = Math.toRadians(angle + Game.rand(-spread, spread));
			add(x + Game.rand(-spreadX, spreadX), y + Game.rand(-spreadY, spreadY), (int)(Math.sin(radians) * 1024), (int)(Math.cos(radians) * 1024), speed + Game.rand(0, speedRand), life + Game.rand(0, lifeRand));
		}
	}

	/**
	 * count particles started up to rangeX, rangeY pixels off x, y, each heading for targetX,
	 * targetY; speeds and lives as in emit.
	 */
	public final void emitTowards(int count, int x, int y, int rangeX, int rangeY, int targetX, int targetY, int speed, int speedRand, int life, int lifeRand) {
		for(int k = 0; k < count; ++k) {
			int startX = x + Game.rand(-rangeX, rangeX);
			int startY = y + Game.rand(-rangeY, rangeY);
			int dx = targetX - startX;
			int dy = targetY - startY;
			int distance = (int)Math.sqrt(dx * dx + dy * dy);
			if(distance > 0) {
				dx = (dx << 10) / distance;
				dy = (dy << 10) / distance;
			}
			add(startX, startY, dx, dy, speed + Game.rand(0, speedRand), life + Game.rand(0, lifeRand));
		}
	}

	/**
	 * dirX, dirY: the direction scaled to 1024.
	 */
	private void add(int x, int y, int dirX, int dirY, int speed, int life) {
		int i;
		if(last < xs.length - 1)
			i = ++last;
		else if(reuse) {
			i = next;
			next = (next + 1) % xs.length;
		} else
			return;
		xs[i] = x << 14;
		ys[i] = y << 14;
		// (speed << 14) * dir / 1024
		speedXs[i] = (speed * dirX) << 4;
		speedYs[i] = (speed * dirY) << 4;
		values[i] = life;
	}
}
