/** A loaded map: width x height cells of 16 px, a tile byte per cell (0 walkable), its objects. */
public class TileMap {

	public int width;
	public int height;
	public byte[] tiles;
	public MapActor[] objects;
}
