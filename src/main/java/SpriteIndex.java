/** The sheet whose images are cut out and kept while the map runs. */
public class SpriteIndex {

	public static int sheet;
}
