/**
 * The battle rules. Every roll goes through GameMain.randomRange.
 */
public class Combat {

	/** A basic attack: twice the attack against the defence, at least 1, doubled on a critical. */
	public static int calcAttack(Unit attacker, Unit target, boolean critical) {
		int damage = Math.max(1, (attacker.attack + attacker.atkMod) * 2 - (target.defense + target.defMod));
		damage = damage * GameMain.randomRange(90, 110) / 100;
		if (critical) {
			damage *= 2;
		}
		if (target.defending) {
			damage /= 2;
		}
		return Math.max(1, damage);
	}

	/** An attack skill: the basic attack plus the action's power. */
	public static int calcAttackEx(Unit attacker, Unit target, short power, boolean critical) {
		return calcAttack(attacker, target, critical) + power;
	}

	/** A heal: the action's power plus the caster's magic. */
	public static int calcHeal(Unit caster, short power) {
		return power + caster.magic;
	}

	/** A spell: power plus twice the magic against the spirit, at least 1. */
	public static int calcMagic(Unit caster, Unit target, short power, boolean critical) {
		int damage = Math.max(1, power + caster.magic * 2 - target.spirit);
		damage = damage * GameMain.randomRange(90, 110) / 100;
		if (critical) {
			damage = damage * 3 / 2;
		}
		return Math.max(1, damage);
	}

	/** Poison taken each turn: power percent of the target's maximum hp, at least 1. */
	public static int calcPoison(int power, Unit target) {
		return Math.max(1, target.maxHp * power / 100);
	}

	/** A critical comes with a chance of 5 percent plus half the luck. */
	public static boolean canCrit(Unit attacker) {
		return GameMain.randomRange(0, 99) < 5 + attacker.luck / 2;
	}

	/**
	 * True when the target avoids the blow: 5 percent, plus 3 for each point of speed it has over
	 * the attacker.
	 */
	public static boolean evades(Unit attacker, Unit target) {
		return GameMain.randomRange(0, 99) < 5 + Math.max(0, target.speed - attacker.speed) * 3;
	}

	/**
	 * The flee roll: 50 percent, plus 5 for each point the party's fastest living hero has over
	 * the fastest living monster.
	 */
	public static boolean canFlee(Enemy[] allies, Inventory[] enemies) {
		int party = 0;
		for (int i = 0; i < allies.length; i++) {
			if (allies[i].alive) {
				party = Math.max(party, allies[i].speed);
			}
		}
		int monsters = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].alive) {
				monsters = Math.max(monsters, enemies[i].speed);
			}
		}
		return GameMain.randomRange(0, 99) < 50 + (party - monsters) * 5;
	}

	/**
	 * Levels the hero up while its experience reaches the next level: each level adds the hero's
	 * statGrowth row and learns the skills of that level. Returns the number of levels gained.
	 */
	public static int levelUp(Enemy hero) {
		int levels = 0;
		while (hero.experience >= hero.experienceNeeded && hero.level < 99) {
			hero.experience -= hero.experienceNeeded;
			hero.level++;
			levels++;
			int[] growth = GameData.statGrowth[hero.jobIndex];
			hero.maxHp += growth[0];
			hero.hp += growth[0];
			hero.maxMp += growth[1];
			hero.mp += growth[1];
			hero.attack += growth[2];
			hero.defense += growth[3];
			hero.magic += growth[4];
			hero.spirit += growth[5];
			hero.speed += growth[6];
			hero.luck += growth[7];
			hero.experienceNeeded = (hero.jobIndex == 0 ? 100 : 110) + 20 * hero.level;
			while (hero.skillCount < hero.skills.length && hero.skills[hero.skillCount][1] <= hero.level) {
				hero.skillCount++;
			}
		}
		return levels;
	}

	/**
	 * The experience a battle gives each hero: the monsters' hp plus twice their attack, shared
	 * out by the strongest hero's level.
	 */
	public static int calcExperience(Inventory[] enemies, Unit strongest) {
		int total = 0;
		for (int i = 0; i < enemies.length; i++) {
			total += enemies[i].maxHp + enemies[i].attack * 2;
		}
		return Math.max(1, total / (strongest.level + 1));
	}
}
