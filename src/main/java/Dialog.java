/**
 * The dialog pages being shown: pages[page] are glyph lines, pageInfo[page] is {event, speaker
 * name (0 none), portrait track, portrait side}; portraitId is the portrait animation, -1 none.
 */
public class Dialog {

	public int[][][][] pages;
	public short[][] pageInfo;
	public int pageIndex;
	public int portraitId = -1;
}
