import java.io.DataInputStream;
import java.io.IOException;

/**
 * Plays the /s/<id>.otr animations. A file holds a short track count; per track a short length
 * and that many shorts, the track's layout row: four reserved entries, the stride at [4] (0 for
 * one entry a tick, otherwise two) and the frame ids from [5]; then a short frame count and per
 * frame its stats row: colour (int), hit flag, x and y offset, width and height (shorts). A frame
 * is drawn as a box of its colour; a frame whose hit flag is above 0 lands a hit.
 */
public class Animator {

	public static Animator core = new Animator();

	public short[][][] layouts = new short[512][][];
	public int[][][] stats = new int[512][][];
	/** Per id and track, the number of hit frames. */
	public int[][] counts = new int[512][];

	/** Loads the animation under id, unless it is loaded already. */
	public void load(String path, int id) {
		if (layouts[id] != null) {
			return;
		}
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			short[][] tracks = new short[in.readShort()][];
			for (int t = 0; t < tracks.length; t++) {
				tracks[t] = new short[in.readShort()];
				for (int i = 0; i < tracks[t].length; i++) {
					tracks[t][i] = in.readShort();
				}
			}
			int[][] frames = new int[in.readShort()][];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = new int[] {in.readInt(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort()};
			}
			in.close();
			layouts[id] = tracks;
			stats[id] = frames;
			counts[id] = new int[tracks.length];
			for (int t = 0; t < tracks.length; t++) {
				for (int tick = 0; tick < getLength(id, t); tick++) {
					if (frames[frameAt(id, t, tick)][1] > 0) {
						counts[id][t]++;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release(int id) {
		layouts[id] = null;
		stats[id] = null;
		counts[id] = null;
	}

	/** The track's length in ticks; 0 when the animation or the track is not loaded. */
	public int getLength(int id, int track) {
		if (layouts[id] == null || track >= layouts[id].length) {
			return 0;
		}
		return (layouts[id][track].length - 5) / (layouts[id][track][4] == 0 ? 1 : 2);
	}

	private int frameAt(int id, int track, int tick) {
		return layouts[id][track][5 + tick * (layouts[id][track][4] == 0 ? 1 : 2)];
	}

	/** The tick after this one, going back to 0 after the last. */
	public int read(int id, int track, int tick) {
		int length = getLength(id, track);
		return length == 0 ? 0 : (tick + 1) % length;
	}

	/**
	 * Draws the frame of the track at this tick with its origin at (x, y), mirrored when flip is
	 * set, and returns the next tick.
	 */
	public int animate(int x, int y, int id, int track, int tick, boolean flip) {
		int length = getLength(id, track);
		if (length == 0) {
			return 0;
		}
		int[] frame = stats[id][frameAt(id, track, tick % length)];
		GameScreen.graphics.setClip(0, 0, 240, 320);
		GameScreen.graphics.setColor(frame[0]);
		GameScreen.graphics.fillRect(flip ? x - frame[2] - frame[4] : x + frame[2], y + frame[3], frame[4], frame[5]);
		return read(id, track, tick);
	}
}
