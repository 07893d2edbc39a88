/** The saved world flags; a new game sets them to true, true and -2. */
public class MapState {

	public static boolean[] switchFlags = new boolean[16];
	public static boolean[] chestFlags = new boolean[16];
	public static short[][] varValues = new short[16][2];
}
