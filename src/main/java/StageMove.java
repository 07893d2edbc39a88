/**
 * One hit's animation (GameData.moves): the caster-side animation leftId (0 for none) and the
 * target-side animation rightId, each with track 0 under and track 1 over the units.
 */
public class StageMove {

	public int leftId;
	public int rightId;
	public boolean hasLeft;
	/** Where the caster walks: 0 stays home, 1 to the target, 2 to the centre, 3 to the target's row. */
	public int moveType;
	/** 0 one target, 1 every unit of the side, 2 the same drawn once at the side's centre. */
	public int mode;
	/** 0 harms, any other heals. */
	public int side;
	/** 2 draws the caster animation at the side's centre. */
	public int casterMode;
	/** Screen flash 1-4 and shake 5. */
	public int screenEffect;

	public StageMove(int leftId, int rightId, int moveType, int mode, int side, int casterMode, int screenEffect) {
		this.leftId = leftId;
		this.rightId = rightId;
		this.hasLeft = leftId > 0;
		this.moveType = moveType;
		this.mode = mode;
		this.side = side;
		this.casterMode = casterMode;
		this.screenEffect = screenEffect;
	}
}
