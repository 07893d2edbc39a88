/** The saved world flags; a new game sets them to true, true and -2. */
public class MapState {

	public static boolean[] switchFlags = new boolean[GameData.counts[12]];
	public static boolean[] chestFlags = new boolean[GameData.counts[12]];
	public static short[][] varValues = new short[GameData.counts[12]][2];
}
