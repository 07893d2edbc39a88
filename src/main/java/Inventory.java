/**
 * A monster in battle. Its record comes from /bin/monster.bin; the statics hold one battle's
 * drops, gold and experience.
 */
public class Inventory extends Unit {

	/** The items dropped in this battle. */
	public static Item[] items;
	public static int gold;
	public static short battleExperience;

	/** Record index in /bin/monster.bin. */
	public short slot;
	public short prevSlot;
	public byte element;
	public byte tier;
	public short hitRate;
	public short evade;
	/** Drop rows {item id, chance in percent}. */
	public short[][] drops = new short[GameData.counts[10]][2];
	/** Gold this monster gives, from its record. */
	public int goldDrop;
	public int scrollPos;
}
