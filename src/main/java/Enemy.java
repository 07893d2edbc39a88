/**
 * A hero of the party. Besides the battle unit it holds the equipment, the map position and what
 * the save record keeps.
 */
public class Enemy extends Unit {

	/** The party's gold. */
	public static int gold;
	public static byte lastMenuSlot;

	public Item weapon;
	public Item armor;
	public Item helmet;
	public Item accessory;
	public short weaponId;
	public short armorId;
	public short helmetId;
	public short accessoryId;
	public short defaultWeaponId;
	public short defaultArmorId;
	public short defaultHelmetId;
	public short defaultAccessoryId;
	public byte weaponCategory;
	public byte armorCategory;
	public byte helmetCategory;
	public byte accessoryCategory;
	public byte equipSlot;
	public byte tierBonus;
	public short aiType;
	/** The hero's slot; it indexes GameData.statGrowth. */
	public short jobIndex;
	public short gridX;
	public short gridY;
	/** 0 up, 1 right, 2 down, 3 left. */
	public byte facing;
	public boolean dead;
	public boolean active;
	public boolean leader;
	/** Battle effect animation, -1 while none is loaded. */
	public short spriteId = -1;

	/**
	 * Wears the four pieces and adds their bonuses to the stats, as equipItem does for one piece.
	 */
	public void setEquipment(Item weapon, Item armor, Item helmet, Item accessory) {
		this.weapon = weapon;
		this.armor = armor;
		this.helmet = helmet;
		this.accessory = accessory;
		Item[] worn = {weapon, armor, helmet, accessory};
		for (int i = 0; i < worn.length; i++) {
			maxHp += worn[i].hpBonus;
			maxMp += worn[i].mpBonus;
			attack += worn[i].attackBonus;
			defense += worn[i].defenseBonus;
			magic += worn[i].magicBonus;
			spirit += worn[i].spiritBonus;
			speed += worn[i].speedBonus;
			luck += worn[i].luckBonus;
		}
		equipSlot = accessory.equipSlot;
		tierBonus += accessory.tierBonus;
		recalcStats();
	}

	/** Keeps hp and mp within their maxima and marks a hero without hp as dead. */
	public void recalcStats() {
		hp = Math.min(hp, maxHp);
		mp = (short) Math.min(mp, maxMp);
		dead = hp <= 0;
	}

	public void placeAt(short gridX, short gridY, byte facing) {
		this.gridX = gridX;
		this.gridY = gridY;
		this.facing = facing;
	}

	/** Drops what a battle left on the hero. */
	public void clearFlags() {
		defending = false;
		acted = false;
		statusCleared = false;
		dead = hp <= 0;
	}

	public void resetAnim() {
		animTick = 0;
	}

	/** Like setAction; restart false keeps the frame already reached when the track is the same. */
	public void setAction(byte action, boolean restart) {
		if (restart || actionTrack != action) {
			setAction(action);
		}
	}
}
