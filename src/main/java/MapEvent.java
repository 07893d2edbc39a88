/**
 * A map event: its picture in stageImages, -1 for none, and the hero who joins the party at its
 * end, -1 for none.
 */
public class MapEvent {

	public int imageIndex;
	public int hero;

	public MapEvent(int imageIndex, int hero) {
		this.imageIndex = imageIndex;
		this.hero = hero;
	}
}
