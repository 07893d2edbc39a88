/**
 * An item; init fills it from its row in GameData.itemData. Categories: 0-2 weapons, 3-4 armor,
 * 5-6 helmets, 7 accessories, 8-11 battle items, 12 thrown items, 13-16 socket gems, 17 key items.
 */
public class Item {

	public short id;
	public int category;
	public byte quantity = 1;
	/** Copies of this item in one battle's loot. */
	public int count;
	/** How many were received, for the item-received message. */
	public int amount = 1;
	public short hpBonus;
	public short mpBonus;
	public short attackBonus;
	public short defenseBonus;
	public short magicBonus;
	public short spiritBonus;
	public short speedBonus;
	public short luckBonus;
	public byte equipSlot;
	public byte tierBonus;
	public byte subItemCount;
	public int maxSubItems;
	public Item[] subItems;
	public int price;
	public byte targetRange;
	public byte targetType;
	public int effectType;
	public int effectChance;
	public int effectTurns;
	public int effectPower;

	public void init(short id) {
		this.id = id;
		int[] row = GameData.itemData[id];
		category = row[0];
		hpBonus = (short) row[1];
		mpBonus = (short) row[2];
		attackBonus = (short) row[3];
		defenseBonus = (short) row[4];
		magicBonus = (short) row[5];
		spiritBonus = (short) row[6];
		speedBonus = (short) row[7];
		luckBonus = (short) row[8];
		equipSlot = (byte) row[9];
		tierBonus = (byte) row[10];
		maxSubItems = row[11];
		subItems = maxSubItems > 0 ? new Item[maxSubItems] : null;
		price = row[12];
		targetRange = (byte) row[13];
		targetType = (byte) row[14];
		effectType = row[15];
		effectChance = row[16];
		effectTurns = row[17];
		effectPower = row[18];
	}
}
