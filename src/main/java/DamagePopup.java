/** A rising number over a unit in battle. */
public class DamagePopup {

	public int x;
	public int y;
	public boolean critical;
	public int style;
	/** The amount, or -1 for a miss. */
	public int value;
	public int age;
}
