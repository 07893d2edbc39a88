/**
 * A quest trigger: stepIds are its quest-log rows (text entries of spriteFrames[18]), state 0
 * waiting, 1 active, 2 done; soundChannel is its quest-log channel, -1 for none.
 */
public class Trigger {

	public int[] stepIds;
	public byte state;
	public int progress;
	public int soundChannel;
	public int soundRepeat;
	public int soundPriority;

	public Trigger(int[] stepIds, int soundChannel, int soundRepeat, int soundPriority) {
		this.stepIds = stepIds;
		this.soundChannel = soundChannel;
		this.soundRepeat = soundRepeat;
		this.soundPriority = soundPriority;
	}
}
