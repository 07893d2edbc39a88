/** The monsters waiting at a cell of the map; MapState.switchFlags[flag] turns false once beaten. */
public class Encounter {

	public int gridX;
	public int gridY;
	public int flag;
	public Inventory[] members;
}
