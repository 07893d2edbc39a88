import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The main canvas. It creates the screens and runs one loop at 25 ticks a second: queued keys go
 * to the current screen, then its tick() advances it and render() paints it into a 240x320
 * off-screen image, which paint copies to the display. The loop ends once exitRequested is set.
 */
public class GameMain extends Canvas implements Runnable {

	static GameScreen currentScreen;
	/** Compared with prevScreenId by drawUnitDetail; both stay in the default mode here. */
	static int screenId;
	static Random random = new Random();

	MIDlet midlet;
	LoadingScreen navigator;
	MenuData menu;
	GameLogic mapScreen;
	BattleCanvas battle;
	int frameTick;
	int prevScreenId;
	boolean exitRequested;
	boolean blackout;
	Image buffer;
	/** Key events waiting for the loop: {key code, 1 for a press or 0 for a release}. */
	Vector keys = new Vector();

	public GameMain(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		buffer = Image.createImage(240, 320);
		GameScreen.graphics = buffer.getGraphics();
		GameScreen.uiImages = new Image[53];
		GameScreen.panelImages = new Image[2];
		GameScreen.barImages = new Image[7];
		GameScreen.labelImages = new Image[8];
		GameScreen.extraImages = new Image[17];
		GameScreen.stageImages = new Image[GameData.events.length];
		GameScreen.textRenderer = new TextRenderer();
		GameScreen.textTables = TextRenderer.loadTables("/bin/text.bin");
		GameScreen.mainCanvas = this;
		navigator = new LoadingScreen();
		menu = new MenuData();
		mapScreen = new GameLogic();
		battle = new BattleCanvas();
		menu.attachCanvas(this);
		currentScreen = menu;
		menu.changeState((byte) 0, (byte) 8);
	}

	/** A whole number from lo to hi, both included. */
	public static int randomRange(int lo, int hi) {
		return lo + Math.abs(random.nextInt() % (hi - lo + 1));
	}

	public void run() {
		while (!exitRequested) {
			long start = System.currentTimeMillis();
			tick();
			long wait = 40 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
		midlet.notifyDestroyed();
	}

	/** One frame: keys, then the current screen's tick and paint, then the flush to the display. */
	public void tick() {
		while (!keys.isEmpty()) {
			int[] key = (int[]) keys.elementAt(0);
			keys.removeElementAt(0);
			if (key[1] == 1) {
				currentScreen.handleAction(key[0]);
			} else {
				currentScreen.handleRelease(key[0]);
			}
		}
		currentScreen.tick();
		currentScreen.render();
		repaint();
		serviceRepaints();
		frameTick++;
		if (currentScreen.mode == 0 || currentScreen.mode == 2) {
			GameScreen.playTime++;
		}
	}

	protected void keyPressed(int keyCode) {
		keys.addElement(new int[] {keyCode, 1});
	}

	protected void keyReleased(int keyCode) {
		keys.addElement(new int[] {keyCode, 0});
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws lines from first on with the system font, centred on the box (x, y, width, height).
	 */
	public void drawMessage(String[] lines, int first, int color, int x, int y, int width, int height, int anchor) {
		Graphics g = GameScreen.graphics;
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.setFont(GameData.font);
		int top = y + (height - (lines.length - first) * GameData.fontHeight) / 2;
		for (int i = first; i < lines.length; i++) {
			g.drawString(lines[i], x + width / 2, top + (i - first) * GameData.fontHeight, anchor);
		}
	}
}
