/**
 * One quest-log channel: the rows it keeps are {trigger id, priority, progress, 0, 0};
 * repeatCount is the number of times the channel repeats. A set channel is marked in
 * GameLogic.usedBits.
 */
public class ChannelData {

	public int repeatCount;
	public short[][] data = new short[0][5];

	public void setup(int channel, int repeat, short triggerId, byte priority) {
		repeatCount = repeat;
		data = new short[][] {{triggerId, priority, 0, 0, 0}};
		GameLogic.usedBits[channel / 31] |= 1073741824 >>> (channel % 31);
	}
}
