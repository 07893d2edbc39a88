/**
 * A skill (GameData.skills). actions holds one row per hit: {move id in GameData.moves, power,
 * formula 0 attack, 1 attack with power, 2 heal, 3 magic, caster action}.
 */
public class Skill {

	public int cost;
	/** 0 targets the other side, 1 the caster's side. */
	public byte range;
	/** 1 targets every living unit of that side. */
	public byte type;
	public short[][] actions;
	public int hitCount;
	/** Status given: 1 attack, 2 defence, 3 poison, 4 forced defend, 5 skip, 6 none. */
	public int effect;
	public int effectChance;
	public int effectTurns;
	public int effectPower;

	public Skill(int cost, int range, int type, short[][] actions, int effect, int effectChance, int effectTurns, int effectPower) {
		this.cost = cost;
		this.range = (byte) range;
		this.type = (byte) type;
		this.actions = actions;
		this.hitCount = actions.length;
		this.effect = effect;
		this.effectChance = effectChance;
		this.effectTurns = effectTurns;
		this.effectPower = effectPower;
	}
}
