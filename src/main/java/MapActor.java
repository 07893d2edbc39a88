/**
 * An object on the map, drawn with Monster.spriteImages[frame] at (posX, posY) and standing on
 * cell (gridX, gridY). kind 0 is scenery, 1 a shop, 2 an event, 3 a door to map param at cell
 * param2.
 */
public class MapActor {

	public short posX;
	public short posY;
	public short gridX;
	public short gridY;
	public int frame;
	public int kind;
	public int param;
	public int param2;
}
