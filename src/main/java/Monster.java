import javax.microedition.lcdui.Image;

/**
 * The current map's sprite sheets (/mg/) and the images cut from them; spriteRects holds one row
 * {sheet, x, y, width, height, transform} per image.
 */
public class Monster {

	public static Image[] spriteSheets = new Image[0];
	public static Image[] spriteImages = new Image[0];
	public static int[][] spriteRects;
}
