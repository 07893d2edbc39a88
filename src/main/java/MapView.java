/**
 * The current map and the view on it: mapId names /man/<mapId>.ff, infoRow its row in
 * GameData.mapInfo, entryCell the cell it was entered at.
 */
public class MapView {

	public short mapId;
	public short entryCell;
	public int infoRow;
	public TileMap map = new TileMap();
	public Encounter encounter;
	public int scrollX;
	public int scrollY;

	/** Centres the view on the leader, kept within the map. */
	public void update() {
		Enemy leader = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		scrollX = Math.max(Math.min(leader.gridX * 16 + 8 - 120, map.width * 16 - 240), 0);
		scrollY = Math.max(Math.min(leader.gridY * 16 + 8 - 160, map.height * 16 - 320), 0);
	}
}
