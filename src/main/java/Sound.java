/*
 * MIDI music through javax.microedition.media. load turns bytes into a realized player kept under
 * an id; play stops and rewinds the current music, records the new id and starts its player with a
 * loop count. stop rewinds, while pause only halts. Turning sound off stops every loaded player,
 * and playback errors are caught so the game goes on.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through javax.microedition.media. A device that cannot play goes on silently.
 */
public final class Sound {

	private static boolean enabled = false;
	/**
	 * One player per music id, so ids must be below 64.
	 */
	static Player[] players = new Player[64];
	// Id of the music playing, -1 for none.
	static int playing = -1;

	public static final void setEnabled(boolean on) {
		enabled = on;
		if(!on)
			stopAll();
	}

	public static final boolean isEnabled() {
		return enabled;
	}

	public static final void load(byte[] data, int id) {
		// A second load of the same id keeps the first player.
		if(players[id] != null || data == null)
			return;
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			players[id] = player;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * loops -1 repeats for ever. Nothing plays while sound is off.
	 */
	public static final void play(int id, int loops) {
		if(!enabled)
			return;
		// Only one music plays at a time.
		stop();
		playing = id;
		if(players[id] == null)
			return;
		try {
			players[id].setLoopCount(loops);
			players[id].start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static final void stop() {
		if(playing == -1)
			return;
		try {
			players[playing].stop();
			// Rewinding here makes the next play of this id start from the beginning, which pause
			// skips.
			players[playing].setMediaTime(0);
		} catch(Exception e) {}
		playing = -1;
	}

	public static final void stopAll() {
		stop();
		for(int i = 0; i < players.length; ++i)
			if(players[i] != null)
				try {
					players[i].stop();
				} catch(Exception e) {}
	}

	/**
	 * Stops without rewinding.
	 */
	public static final void pause() {
		if(playing == -1)
			return;
		try {
			players[playing].stop();
		} catch(Exception e) {}
	}
}
