/**
 * A quest trigger: stepIds are its quest-log rows (text entries of textTables[18]), state 0
 * waiting, 1 active, 2 done; channel is its quest-log channel, -1 for none.
 */
public class Trigger {

	public int[] stepIds;
	public byte state;
	public int progress;
	public int channel;
	public int channelRepeat;
	public int channelPriority;

	public Trigger(int[] stepIds, int channel, int channelRepeat, int channelPriority) {
		this.stepIds = stepIds;
		this.channel = channel;
		this.channelRepeat = channelRepeat;
		this.channelPriority = channelPriority;
	}
}
