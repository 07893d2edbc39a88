/**
 * A unit in battle: the base of the heroes (Enemy) and the monsters (Inventory). Battle
 * positions, statuses and the animation being played live here.
 */
public class Unit {

	public int hp;
	public int maxHp;
	public short mp;
	public short maxMp;
	public short attack;
	public short defense;
	public short magic;
	public short spirit;
	public short speed;
	public short luck;
	public int experience;
	public int experienceNeeded;
	public byte level;
	public byte skillCount;
	/** Skill rows {skill id, learn level for a hero or percent weight for a monster}. */
	public short[][] skills;
	public short classRow;
	/** Map animation id of the figure. */
	public short mapAnimId;
	public short portrait;
	/** Battle animation id; its tracks are the actions set by setAction. */
	public int spriteSet;
	public int actionTrack;
	public int animTick;

	/** 0 the party, 2 the monsters. */
	public int side;
	public int x;
	public int y;
	public int aimX;
	public int aimY;
	public int queueIndex;
	public int initiative;
	public boolean alive;
	public boolean visible;
	public boolean acted;
	public boolean defending;
	public boolean statusCleared;
	/** The chosen command: 0 attack, 1 item, 2 flee, 3 defend, 4 skill. */
	public byte actionType;
	public short defaultStage;
	public int atkMod;
	public int defMod;
	public short pendingDamage;
	/** 0 none, 1 attack change, 2 defence change, 3 poison, 4 forced defend, 5 skip. */
	public int statusType;
	public int statusTurns;
	public int statusTick;

	/** Plays the battle animation track of this action from its first frame. */
	public void setAction(byte action) {
		actionTrack = action;
		animTick = 0;
	}

	/** Walks one step of at most 8 px on each axis towards (tx, ty); true once standing there. */
	public boolean stepToward(int tx, int ty) {
		x += Math.max(-8, Math.min(8, tx - x));
		y += Math.max(-8, Math.min(8, ty - y));
		return x == tx && y == ty;
	}
}
