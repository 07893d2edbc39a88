/*
 * Calls the rule helpers directly on hand-built units, after Game.boot has started the MIDlet once
 * for all tests. Combat's damage, level-up and experience rules are covered, along with
 * Animator.core's track data and the text renderer's wrapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle formulas, the level-up rule and the animation and text helpers they rest on. */
public class RulesTest {

	@BeforeClass
	public static void start() {
		Game.boot();
	}

	static Unit unit(int attack, int defense) {
		Unit unit = new Unit();
		unit.attack = (short) attack;
		unit.defense = (short) defense;
		return unit;
	}

	@Test
	public void attackDamageVariesByTenPercentAndHalvesOnDefence() {
		Unit attacker = unit(20, 0);
		Unit target = unit(0, 10);
		for (int i = 0; i < 50; i++) {
			int damage = Combat.calcAttack(attacker, target, false);
			// Attack 20 against defence 10 stays between 27 and 33 over 50 tries, which is 30 ±
			// 10%. The true flag gives at least 54, a defending target takes at most 16, and even
			// a hopeless hit deals 1.
			assertTrue(damage >= 27 && damage <= 33);
			assertTrue(Combat.calcAttack(attacker, target, true) >= 54);
		}
		target.defending = true;
		assertTrue(Combat.calcAttack(attacker, target, false) <= 16);
		assertEquals(1, Combat.calcAttack(unit(1, 0), unit(0, 50), false));
	}

	@Test
	public void levelsFollowExperienceAndTeachSkills() {
		Enemy hero = new Enemy();
		hero.jobIndex = 1;
		hero.level = 1;
		hero.experienceNeeded = 50;
		hero.experience = 50 + 150;
		hero.skills = new short[][] {{1, 1}, {3, 3}, {0, 99}};
		hero.skillCount = 1;
		// 200 experience pays 50 for level 2 and then 110 + 20 × 2 = 150 for level 3. That is 2
		// levels with 0 left over, and the next need is 110 + 20 × 3 = 170. Max hp grows by
		// statGrowth[1][0] for each level from 0. The skill learned at level 3 is added, and the
		// one at 99 is not.
		assertEquals(2, Combat.levelUp(hero));
		assertEquals(3, hero.level);
		assertEquals(0, hero.experience);
		assertEquals(110 + 20 * 3, hero.experienceNeeded);
		assertEquals(2 * GameData.statGrowth[1][0], hero.maxHp);
		assertEquals(2, hero.skillCount);
	}

	@Test
	public void experienceIsSharedOutByTheStrongestLevel() {
		Inventory a = new Inventory();
		a.maxHp = 30;
		a.attack = 5;
		Inventory b = new Inventory();
		b.maxHp = 10;
		b.attack = 0;
		Unit strongest = new Unit();
		strongest.level = 1;
		// Two monsters and a strongest unit at level 1 are expected to give 25.
		assertEquals((30 + 10 + 10) / 2, Combat.calcExperience(new Inventory[] {a, b}, strongest));
	}

	@Test
	public void animationTicksWrapAtTheTrackLength() {
		Animator.core.load("/s/301.otr", 301);
		// Track 0 of animation 301 is 8 ticks long, and after release its length reads 0.
		assertEquals(8, Animator.core.getLength(301, 0));
		assertEquals(0, Animator.core.read(301, 0, 7));
		assertEquals(3, Animator.core.animate(0, 0, 301, 0, 2, false));
		Animator.core.release(301);
		assertEquals(0, Animator.core.getLength(301, 0));
	}

	@Test
	public void eachHitOfAMoveHasATickOfItsOwnAndAnItemHitsOnce() {
		for (int m = 0; m < GameData.moves.length; m++) {
			int id = GameData.moves[m].rightId;
			Animator.core.load("/s/" + id + ".otr", id);
			for (int tick = 0; tick < 8; tick++) {
				int hits = 0;
				for (int t = 0; t < 2; t++) {
					short[] track = Animator.core.layouts[id][t];
					// A track's frame list starts at index 5, with one entry per tick, or two when
					// track[4] is non-zero. A frame whose stats column 1 is positive counts as a
					// hit, and no tick may hit on both tracks at once.
					if (tick < Animator.core.getLength(id, t) && Animator.core.stats[id][track[5 + tick * (track[4] == 0 ? 1 : 2)]][1] > 0) {
						hits++;
					}
				}
				assertTrue("move " + m + " tick " + tick, hits < 2);
			}
		}
		int item = GameData.moves[GameData.skills[GameData.itemSkillIds[12]].actions[0][0]].rightId;
		// The move of the item skill counts one hit over both tracks together.
		assertEquals(1, Animator.core.counts[item][0] + Animator.core.counts[item][1]);
	}

	@Test
	public void textWrapsIntoRowsOfTheWidth() {
		int[][] text = new int[30][];
		for (int i = 0; i < text.length; i++) {
			text[i] = new int[] {i};
		}
		int[][][] rows = GameScreen.textRenderer.splitRows(text, 120);
		// Thirty one-cell words at width 120 wrap ten to a row, giving three rows, and the third
		// row starts with word 20.
		assertEquals(3, rows.length);
		assertEquals(10, rows[2].length);
		assertEquals(20, rows[2][0][0]);
		assertEquals(8, GameScreen.textRenderer.countRows(130));
	}
}
