import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The map screen (mode 0). Its statics hold the current map and the in-game menu's cursors; an
 * instance holds the triggers, events and label tables the other screens read.
 */
public class GameLogic extends GameScreen {

	static MapView mapView = new MapView();
	static ChannelData[] channels = new ChannelData[8];
	static int[] usedBits = new int[(channels.length + 30) / 31];
	static Enemy selectedHero;
	static int selectedHeroIndex;
	static int skillIndex;
	static int tierLevel;
	static int optionIndex;
	static int viewMode;
	static int multiplier;
	static int totalCost;
	static int eventIndex;
	static int triggerIndex;

	Trigger[] triggers = new Trigger[0];
	Vector activeTriggers = new Vector();
	Vector finishedTriggers = new Vector();
	int currentTrigger = -1;
	short[] shopItems = new short[0];
	short[] shopSkills = new short[0];
	MapEvent[] events = new MapEvent[0];
	Dialog worldMap = new Dialog();
	int letterboxHeight;
	int fadeLevel;
	/** Label rows of the sound panel, the help topics and the battle item page. */
	int[] panelValues = {0, 1};
	int[] shopOptions = {0, 1, 2, 3, 4, 5};
	int[] inventory = {0, 1, 2, 3, 4, 5, 6};

	int leaderTick;

	public GameLogic() {
		mode = 0;
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new ChannelData();
		}
	}

	public void attachCanvas(GameMain gameMain) {
		mainCanvas = gameMain;
	}

	/** Teardown when the map is left: the map's animations and images. */
	public void update() {
		for (int i = 0; i < unitSlots.length; i++) {
			if (unitSlots[i] != null) {
				Animator.core.release(unitSlots[i].nameId);
			}
		}
		if (mapView.encounter != null) {
			for (int i = 0; i < mapView.encounter.members.length; i++) {
				Animator.core.release(mapView.encounter.members[i].nameId);
			}
		}
		for (int id = 350; id <= 353; id++) {
			Animator.core.release(id);
		}
		Animator.core.release(399);
		int[] mapImageIds = {47, 48, 49, 50, 51, 52};
		clearImages(uiImages, mapImageIds);
	}

	public void handleInput(byte prevState, byte state) {
	}

	public void handleRelease(int key) {
	}

	public void handleAction(int key) {
		switch (screenState) {
			case 0:
				switch (key) {
					case -1:
						walk((byte) 0, 0, -1);
						break;
					case -4:
						walk((byte) 1, 1, 0);
						break;
					case -2:
						walk((byte) 2, 0, 1);
						break;
					case -3:
						walk((byte) 3, -1, 0);
						break;
				}
				break;
		}
	}

	/**
	 * Turns the leader to facing and moves it one cell, unless that cell is outside the map, a
	 * wall or taken by scenery. A door takes the party to its map.
	 */
	void walk(byte facing, int dx, int dy) {
		Enemy leader = unitSlots[selectedUnitIndex];
		int x = leader.gridX + dx;
		int y = leader.gridY + dy;
		leader.facing = facing;
		if (x < 0 || y < 0 || x >= mapView.map.width || y >= mapView.map.height || mapView.map.tiles[y * mapView.map.width + x] != 0) {
			return;
		}
		MapActor actor = actorAt(x, y);
		if (actor != null && actor.kind == 0) {
			return;
		}
		leader.placeAt((short) x, (short) y, facing);
		mapView.update();
		Encounter encounter = mapView.encounter;
		if (encounter != null && MapState.switchFlags[encounter.flag] && encounter.gridX == x && encounter.gridY == y) {
			changeState(screenState, (byte) 6);
		}
		if (actor != null && actor.kind == 3) {
			enterMap((short) actor.param2, (short) actor.param);
			mainCanvas.navigator.enter(this, this, (byte) 61);
		}
	}

	MapActor actorAt(int x, int y) {
		for (int i = 0; i < mapView.map.objects.length; i++) {
			if (mapView.map.objects[i].gridX == x && mapView.map.objects[i].gridY == y) {
				return mapView.map.objects[i];
			}
		}
		return null;
	}

	public void onHide() {
		switch (screenState) {
			case 61:
				// A new game or a door: the leader starts on the entry cell, facing down.
				unitSlots[selectedUnitIndex].placeAt((short) (mapView.cameraPos % mapView.map.width), (short) (mapView.cameraPos / mapView.map.width), (byte) 2);
				mapView.update();
				changeState(screenState, (byte) 0);
				break;
			case 59:
				// Back from a battle: a beaten encounter stays gone.
				if (mainCanvas.battle.enemyCount <= 0) {
					MapState.switchFlags[mapView.encounter.flag] = false;
				}
				changeState(screenState, (byte) 0);
				break;
			case 62:
				changeState(screenState, (byte) 0);
				break;
			case 6:
				// The screen flashes red for 12 frames before the battle.
				if (++frameCounter > 11) {
					frameCounter = 0;
					startBattle();
				}
				break;
		}
	}

	/**
	 * Hands the living party and the encounter's monsters to the battle in their formation, sides
	 * and turn order, with the battle track, and enters it.
	 */
	void startBattle() {
		BattleCanvas battle = mainCanvas.battle;
		Vector living = new Vector();
		for (int i = 0; i < unitCount; i++) {
			if (unitSlots[unitOrder[i]].hp > 0) {
				living.addElement(unitSlots[unitOrder[i]]);
			}
		}
		battle.allies = new Enemy[living.size()];
		living.copyInto(battle.allies);
		battle.enemies = mapView.encounter.members;
		for (int i = 0; i < battle.allies.length; i++) {
			prepare(battle.allies[i], 0, BattleCanvas.rightLayout[battle.allies.length - 1][i], i);
		}
		for (int i = 0; i < battle.enemies.length; i++) {
			prepare(battle.enemies[i], 2, BattleCanvas.leftLayout[battle.enemies.length - 1][i], i);
		}
		BattleCanvas.battleWon = true;
		musicIndex = 3;
		mainCanvas.navigator.enter(this, battle, (byte) 0);
	}

	void prepare(Unit unit, int side, short[] place, int slot) {
		unit.side = side;
		unit.x = unit.aimX = place[0];
		unit.y = unit.aimY = place[1];
		unit.queueIndex = slot;
		unit.initiative = GameMain.randomRange(0, 9);
		unit.alive = true;
		unit.visible = true;
		unit.defending = false;
		unit.statusType = 0;
		unit.statusTurns = 0;
		unit.atkMod = 0;
		unit.defMod = 0;
		unit.pendingDamage = 0;
		unit.defaultStage = 0;
	}

	public void onShow() {
		switch (screenState) {
			case 0:
				drawMap();
				layoutButtons();
				break;
			case 6:
				drawMap();
				drawFadeOverlay();
				break;
		}
	}

	/** The tiles, the objects, a waiting encounter and the leader, seen from mapView's scroll. */
	void drawMap() {
		fillBox(0, 0, 0, 240, 320, 0);
		TileMap map = mapView.map;
		Image tiles = uiImages[46 + GameData.slotIcons[mapView.stageIndex][1]];
		for (int y = mapView.scrollY / 16; y < map.height && y * 16 < mapView.scrollY + 320; y++) {
			for (int x = mapView.scrollX / 16; x < map.width && x * 16 < mapView.scrollX + 240; x++) {
				drawImageClipped(tiles, x * 16 - mapView.scrollX, y * 16 - mapView.scrollY, 16, 16, map.tiles[y * map.width + x] * 16, 0);
			}
		}
		for (int i = 0; i < map.objects.length; i++) {
			Image image = Monster.spriteImages[map.objects[i].frame];
			drawImageClipped(image, map.objects[i].posX - mapView.scrollX, map.objects[i].posY - mapView.scrollY, image.getWidth(), image.getHeight(), 0, 0);
		}
		if (mapView.encounter != null && MapState.switchFlags[mapView.encounter.flag]) {
			Animator.core.animate(mapView.encounter.gridX * 16 + 8 - mapView.scrollX, mapView.encounter.gridY * 16 + 16 - mapView.scrollY,
					mapView.encounter.members[0].nameId, 2, 0, false);
		}
		Enemy leader = unitSlots[selectedUnitIndex];
		leaderTick = Animator.core.animate(leader.gridX * 16 + 8 - mapView.scrollX, leader.gridY * 16 + 16 - mapView.scrollY, leader.nameId, leader.facing,
				leaderTick, false);
	}

	/** No event is running from now on, or event id is. */
	public void setEventState(int id) {
		currentTrigger = id;
	}

	/** Makes the trigger active, once. */
	public void addTrigger(int id) {
		Integer key = new Integer(id);
		if (!activeTriggers.contains(key)) {
			activeTriggers.addElement(key);
		}
		triggers[id].state = 1;
	}

	/**
	 * Loads /man/<mapId>.ff; cameraPos is the cell a party entering the map starts on. The file starts
	 * with two bytes and a short that are skipped, the sprite sheets (a short count of /mg/ png
	 * ids) and the images cut from them (a short count, then per image a byte n and n shorts:
	 * sheet, x, y, width, height and, when n is 6, a transform). Then come the row in
	 * GameData.slotIcons, the width and height, a tile byte per cell, the objects (a short count,
	 * then per object its image, x and y in px, a kind byte and two parameters) and the
	 * encounter: its cell, its flag, a byte count of monsters and per monster its monster.bin
	 * record and map animation.
	 */
	public void enterMap(short cameraPos, short mapId) {
		mapView.mapId = mapId;
		mapView.cameraPos = cameraPos;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/man/" + mapId + ".ff"));
		try {
			in.readByte();
			in.readByte();
			in.readShort();
			Monster.spriteSheets = new Image[in.readShort()];
			for (int i = 0; i < Monster.spriteSheets.length; i++) {
				Monster.spriteSheets[i] = loadImage("/mg/" + in.readShort() + ".png");
			}
			Monster.spriteImages = new Image[in.readShort()];
			Monster.spriteRects = new int[Monster.spriteImages.length][6];
			for (int i = 0; i < Monster.spriteImages.length; i++) {
				int n = in.readByte();
				for (int j = 0; j < n; j++) {
					Monster.spriteRects[i][j] = in.readShort();
				}
				int[] rect = Monster.spriteRects[i];
				Monster.spriteImages[i] = Image.createImage(rect[3], rect[4]);
				Monster.spriteImages[i].getGraphics().drawRegion(Monster.spriteSheets[rect[0]], rect[1], rect[2], rect[3], rect[4], rect[5], 0, 0, 0);
			}
			Monster.spriteSheets[SpriteIndex.frame] = null;
			mapView.stageIndex = in.readShort();
			TileMap map = mapView.map;
			map.width = in.readShort();
			map.height = in.readShort();
			map.tiles = new byte[map.width * map.height];
			in.readFully(map.tiles);
			map.objects = new MapActor[in.readShort()];
			for (int i = 0; i < map.objects.length; i++) {
				MapActor actor = new MapActor();
				actor.frame = in.readShort();
				actor.posX = in.readShort();
				actor.posY = in.readShort();
				actor.gridX = (short) (actor.posX / 16);
				actor.gridY = (short) (actor.posY / 16);
				actor.kind = in.readByte();
				actor.param = in.readShort();
				actor.param2 = in.readShort();
				map.objects[i] = actor;
			}
			Encounter encounter = new Encounter();
			encounter.gridX = in.readShort();
			encounter.gridY = in.readShort();
			encounter.flag = in.readByte();
			encounter.members = new Inventory[in.readByte()];
			for (int i = 0; i < encounter.members.length; i++) {
				encounter.members[i] = new Inventory();
				encounter.members[i].slot = in.readShort();
				encounter.members[i].nameId = in.readShort();
			}
			mapView.encounter = encounter.members.length > 0 ? encounter : null;
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Undoes a game's party counters before the home screen starts another. */
	public void reset() {
		unitCount = 0;
		partySize = 0;
		selectedUnitIndex = 0;
	}

	/** Empties the inventory, the gold and the quest state a game left. */
	public void clear() {
		GameScreen.inventory.removeAllElements();
		Enemy.runCount = 0;
		activeTriggers.removeAllElements();
		finishedTriggers.removeAllElements();
		currentTrigger = -1;
	}
}
