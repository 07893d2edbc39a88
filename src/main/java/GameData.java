import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's data tables. GameScreen sizes its static arrays from counts, so this class is
 * initialised first.
 */
public class GameData {

	/**
	 * Size constants: [0] start cell and [1] map of a new game, [5] hero slots, [6] length of the
	 * party order, [8] skill rows per hero, [9] skill rows per monster, [10] drop rows per monster,
	 * [13] music tracks, [14] help topics.
	 */
	public static int[] counts = {21, 0, 0, 0, 0, 3, 3, 0, 4, 2, 2, 0, 0, 15, 6};

	/**
	 * One row per item id: category, bonuses to hp, mp, attack, defense, magic, spirit, speed and
	 * luck, equipSlot, tierBonus, sockets, price, target range (0 the other side), target type (1
	 * all), status effect (6 none), its chance, turns and power.
	 */
	public static int[][] itemData = {
			{0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 6, 0, 0, 0},
			{1, 0, 0, 2, 0, 5, 0, 0, 0, 0, 0, 0, 60, 0, 0, 6, 0, 0, 0},
			{2, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 0, 70, 0, 0, 6, 0, 0, 0},
			{3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 6, 0, 0, 0},
			{4, 0, 0, 0, 2, 0, 3, 0, 0, 0, 0, 0, 45, 0, 0, 6, 0, 0, 0},
			{5, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 6, 0, 0, 0},
			{6, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 35, 0, 0, 6, 0, 0, 0},
			{7, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 2, 100, 0, 0, 6, 0, 0, 0},
			{8, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 1, 0, 6, 0, 0, 0},
			{9, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 1, 0, 6, 0, 0, 0},
			{10, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 200, 1, 0, 6, 0, 0, 0},
			{11, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 1, 0, 6, 0, 0, 0},
			{12, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 1, 3, 50, 3, 5},
			{13, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 6, 0, 0, 0},
			{14, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 6, 0, 0, 0},
			{15, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 80, 0, 0, 6, 0, 0, 0},
			{16, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 80, 0, 0, 6, 0, 0, 0},
			{17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0},
			{0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 0, 120, 0, 0, 6, 0, 0, 0},
			{1, 0, 0, 3, 0, 8, 0, 0, 0, 0, 0, 0, 130, 0, 0, 6, 0, 0, 0},
			{3, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 90, 0, 0, 6, 0, 0, 0},
			{7, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 2, 100, 0, 0, 6, 0, 0, 0}
	};

	/** Skills by id. 0 is the basic attack, 6 and 7 play item use and thrown items. */
	public static Skill[] skills = {
			new Skill(0, 0, 0, new short[][] {{0, 0, 0, 4}}, 6, 0, 0, 0),
			new Skill(5, 1, 0, new short[][] {{1, 20, 2, 4}}, 6, 0, 0, 0),
			new Skill(4, 0, 0, new short[][] {{2, 6, 3, 4}}, 3, 100, 3, 10),
			new Skill(6, 0, 1, new short[][] {{3, 10, 3, 4}}, 6, 0, 0, 0),
			new Skill(3, 0, 0, new short[][] {{0, 4, 1, 4}, {0, 4, 1, 4}}, 6, 0, 0, 0),
			new Skill(3, 0, 0, new short[][] {{2, 2, 3, 4}}, 4, 100, 2, 0),
			new Skill(0, 1, 0, new short[][] {{4, 0, 2, 4}}, 6, 0, 0, 0),
			new Skill(0, 0, 1, new short[][] {{5, 0, 0, 4}}, 6, 0, 0, 0),
			new Skill(2, 0, 0, new short[][] {{2, 1, 3, 4}}, 5, 100, 1, 0)
	};

	public static StageMove[] moves = {
			new StageMove(0, 310, 1, 0, 0, 0, 1),
			new StageMove(313, 312, 0, 0, 1, 0, 0),
			new StageMove(313, 314, 2, 0, 0, 0, 2),
			new StageMove(313, 315, 2, 1, 0, 2, 4),
			new StageMove(0, 312, 0, 0, 1, 0, 0),
			new StageMove(0, 315, 0, 0, 0, 0, 3)
	};

	/** [11] is the skill played for items, [12] the one for thrown items. */
	public static short[] itemSkillIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7};

	/** One row per map: battle background, map type 1-4, music track, save picture row. */
	public static byte[][] mapInfo = {{0, 1, 1, 0}, {1, 2, 2, 1}};

	/** Per hero, what a level adds: hp, mp, attack, defense, magic, spirit, speed, luck. */
	public static int[][] statGrowth = {{12, 3, 3, 2, 1, 1, 2, 1}, {8, 6, 1, 1, 3, 3, 1, 2}, {10, 4, 2, 2, 2, 2, 3, 1}};

	public static boolean[] flags = new boolean[8];

	/**
	 * The quest triggers: their quest-log steps (entries of textTables[18]), quest-log channel,
	 * repeat count and priority.
	 */
	public static Trigger[] triggers = {new Trigger(new int[] {0, 1}, 0, 1, 1)};

	/** Triggers registered when a new game starts. */
	public static Vector eventList = new Vector();

	static {
		eventList.addElement(new Integer(0));
	}

	/**
	 * The map events: each one's picture in stageImages (/e/<index>.png) and the hero who joins the
	 * party at its end, -1 for none.
	 */
	public static MapEvent[] events = {new MapEvent(0, 1)};

	/**
	 * Per event, its pages: the lines of each page (entries of textTables[21]) and its info row
	 * {event, speaker name, portrait track, portrait side}. The first page goes with the
	 * picture, the others into the dialog box; dialogPortraits holds each event's portrait
	 * animation.
	 */
	public static int[][][] dialogLines = {{{0, 1, 2}, {3}, {4}, {5}}};
	public static short[][][] dialogInfo = {{{0, 0, 0, 0}, {0, 1, 2, 0}, {0, 2, 2, 1}, {0, 1, 2, 0}}};
	public static int[] dialogPortraits = {100};

	/** The shop's stock {item id, category}, the item groups it sells (the addIf methods) and its skills. */
	public static short[][] shopStock = {{18, 0}, {19, 1}, {20, 3}, {21, 7}, {8, 8}, {9, 9}, {11, 11}, {12, 12}, {13, 13}, {14, 14}};
	public static short[] shopGroups = {0, 1, 3, 4, 5, 6};
	public static short[] shopSkills = {1, 3};

	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();

	/** Flash colours of the battle background. */
	public static int[] backdrops = {0xffffff, 0xff4020, 0xfff080};
}
