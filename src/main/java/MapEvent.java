/** A map event: its picture in stageImages, -1 for none. */
public class MapEvent {

	public int imageIndex;

	public MapEvent(int imageIndex) {
		this.imageIndex = imageIndex;
	}
}
