/*
 * Bridges two screens: enter releases the old screen, queues the new one and, when leaving a
 * battle for anything but the main menu, rebuilds the map's monster images. After that, each tick
 * runs one loading chunk chosen by next.mode (0 map, 2 battle, 1 menu) and render draws a progress
 * bar from step. When runStep has no chunk left, control passes to next and its music starts. Most
 * state is shared with other classes through statics: Monster's image arrays, Animator.core,
 * BattleCanvas.background and GameMain.currentScreen. enter must succeed before tick or render,
 * since both read next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends GameScreen {

	GameScreen previous;
	GameScreen next;
	/**
	 * Number of chunks already run for the current load, 0 before the first tick; drawProgress
	 * scales the bar by it.
	 */
	public int step;
	
	public LoadingScreen() {
		// Mode 3 is the value finishLoading treats as the loading screen.
		mode = 3;
	}
	
	public void attachCanvas(GameMain aCanvas) {
		mainCanvas = aCanvas;
	}
	
	public boolean enter(GameScreen aPrev, GameScreen aNext, byte nextState) {
		// A null target is rejected before any state changes, so the caller stays on its current
		// screen.
		if(aNext == null) return false;
		
		previous = aPrev;
		next = aNext;
		next.screenState = nextState;
		
		if(previous != null) {
			previous.release();
			if(previous.mode == 2 && next.mode != 1) {
				// The .ff record starts with two bytes and a short that are skipped, then a count
				// of sheet ids with one short each, then a count of frames, each a byte length
				// followed by that many shorts that are read but not kept; the cut rectangles come
				// from Monster.spriteRects instead.
				DataInputStream fin = new DataInputStream(getClass().getResourceAsStream("/man/" + GameLogic.mapView.mapId + ".ff"));
				try {
					fin.readByte();
					fin.readByte();
					fin.readShort();
					short size = fin.readShort();
					Monster.spriteSheets = null;
					Monster.spriteSheets = new Image[size];
					for(int i = 0; i < size; i++) {
						short index = fin.readShort();
						Monster.spriteSheets[i] = loadImage("/mg/" + index + ".png");
					}
					size = fin.readShort();
					Monster.spriteImages = null;
					Monster.spriteImages = new Image[size];
					for(int i = 0; i < size; i++) {
						byte frameSize = fin.readByte();
						for(int j = 0; j < frameSize; j++) fin.readShort();
						// Only rects on the SpriteIndex.sheet are cut out. That sheet is
						// then released, leaving only the cut images.
						if(Monster.spriteRects[i][0] == SpriteIndex.sheet) {
							Monster.spriteImages[i] = Image.createImage(Monster.spriteRects[i][3], Monster.spriteRects[i][4]);
							// The rectangle is copied to the new image's top-left corner; frames
							// with fewer than 6 entries are drawn untransformed, the rest use
							// spriteRects[i][5] as the transform.
							Monster.spriteImages[i].getGraphics().drawRegion(Monster.spriteSheets[Monster.spriteRects[i][0]], Monster.spriteRects[i][1], Monster.spriteRects[i][2], Monster.spriteRects[i][3], Monster.spriteRects[i][4], frameSize < 6 ? 0 : Monster.spriteRects[i][5], 0, 0, 0);
						}
					}
					Monster.spriteSheets[SpriteIndex.sheet] = null;
					fin.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Panel image 1 is the moving marker and image 0 the frame piece that drawProgress draws
		// twice; tick frees both once loading ends.
		int[] indices = {0, 1};
		loadImages(panelImages, indices, "l");
		
		// Becoming the current screen routes the following ticks and renders here until
		// finishLoading swaps in next.
		GameMain.currentScreen = this;
		needsRedraw = false;
		tickCount = 0;
		
		return true;
	}
	
	private boolean runStep() {
		// step is raised before the checks, so the first tick runs chunk 1. A false return means
		// the mode's last chunk is done, or the mode has no chunks at all.
		step++;
		if(next.mode == 0) { //0: map screen
			if(step == 1) {
				for(int i = 0; i < unitSlots.length; i++) {
					// The selected slot's animation is loaded even when that slot is inactive.
					if(unitSlots[i].active || i == selectedUnitIndex) {
						Animator.core.load("/s/" + unitSlots[i].mapAnimId + ".otr", unitSlots[i].mapAnimId);
					}
				}
				return true;
			}
			if(step == 2) {
				GameLogic.mapView.update();
				// Column 1 of the map's info row picks one of UI images 47 to 50; any other value
				// loads none.
				switch(GameData.mapInfo[GameLogic.mapView.infoRow][1]) {
					case 1: {
						int[] indices = {47};
						loadImages(uiImages, indices, "n");
						break;
					}
					case 2: {
						int[] indices = {48};
						loadImages(uiImages, indices, "n");
						break;
					}
					case 3: {
						int[] indices = {49};
						loadImages(uiImages, indices, "n");
						break;
					}
					case 4: {
						int[] indices = {50};
						loadImages(uiImages, indices, "n");
						break;
					}
				}
				return true;
			}
			if(step == 3) {
				if(GameLogic.mapView.encounter != null) {
					for(int i = 0; i < GameLogic.mapView.encounter.members.length; i++) {
						Animator.core.load("/s/" + GameLogic.mapView.encounter.members[i].mapAnimId + ".otr", GameLogic.mapView.encounter.members[i].mapAnimId);
					}
				}
				return true;
			}
			if(step == 4) {
				Animator.core.load("/s/399.otr", 399);
				Animator.core.load("/s/350.otr", 350);
				Animator.core.load("/s/351.otr", 351);
				Animator.core.load("/s/352.otr", 352);
				Animator.core.load("/s/353.otr", 353);
				int[] indices = {51, 52};
				loadImages(uiImages, indices, "n");
				return true;
			}
			// Reached on the map's fifth call, which then returns false.
			System.gc();
		} else if(next.mode == 2) { //2: battle
			if(step == 1) {
				for(int i = 0; i < Monster.spriteSheets.length; i++) Monster.spriteSheets[i] = null;
				for(int i = 0; i < Monster.spriteImages.length; i++) Monster.spriteImages[i] = null;
				return true;
			}
			if(step == 2) {
				loadMonsters(mainCanvas.battle.enemies);
				return true;
			}
			if(step == 3) {
				loadBattleAnimations();
				return true;
			}
			if(step == 4) {
				int[] labels = {2, 3, 4, 5, 6, 7};
				for(int i = 0; i < labels.length; i++) {
					// Only labels still null are loaded, so images kept from an earlier battle are
					// reused.
					if(labelImages[labels[i]] == null) labelImages[labels[i]] = loadImage("/b/" + labels[i] + ".png");
				}
				return true;
			}
			if(step == 5) {
				int[] icons = {0, 4, 5, 13, 15, 16, 17, 26, 30, 34, 45, 46};
				for(int i = 0; i < icons.length; i++) {
					if(uiImages[icons[i]] == null) uiImages[icons[i]] = loadImage("/n/" + icons[i] + ".png");
				}
				return true;
			}
			if(step == 6) {
				Animator.core.load("/s/398.otr", 398);
				Animator.core.load("/s/300.otr", 300);
				loadAllyEffects();
				return true;
			}
			if(step == 7) {
				// Column 0 of the same map info row names the background, loaded only if none is
				// held.
				if(BattleCanvas.background == null) BattleCanvas.background = loadImage("/bg/" + GameData.mapInfo[GameLogic.mapView.infoRow][0] + ".png");
				return true;
			}
		} else if(next.mode == 1) { //1: main menu
			if(step == 1) {
				if(Monster.spriteSheets != null) for(int i = 0; i < Monster.spriteSheets.length; i++) Monster.spriteSheets[i] = null;
				if(Monster.spriteImages != null) for(int i = 0; i < Monster.spriteImages.length; i++) Monster.spriteImages[i] = null;
				return true;
			}
			if(step == 2) {
				int[] icons = {0, 6, 3, 4};
				for(int i = 0; i < icons.length; i++) {
					if(barImages[icons[i]] == null) barImages[icons[i]] = loadImage("/sm/" + icons[i] + ".png");
				}
			
				return true;
			}
			if(step == 3) {
				Animator.core.load("/s/397.otr", 397);
				int[] icons = {6, 12};
				loadImages(uiImages, icons, "n");
				return true;
			}
		}
		return false;
	}
	
	private void loadMonsters(Inventory[] monsters) {
		// Indices are bubble-sorted by slot so that monster.bin can be read in a single forward
		// pass.
		int[] slotMap = new int[monsters.length];
		for(int i = 0; i < monsters.length; i++) slotMap[i] = i;
		for(int i = 0; i < monsters.length - 1; i++) { //sorting...
			for(int j = 0; j < monsters.length - 1 - i; j++) {
				if(monsters[slotMap[j]].slot > monsters[slotMap[j + 1]].slot) {
					int temp = slotMap[j];
					slotMap[j] = slotMap[j + 1];
					slotMap[j + 1] = temp;
				}
			}
		}
		
		DataInputStream fin = new DataInputStream(getClass().getResourceAsStream("/bin/monster.bin"));
		try {
			fin.readShort();
			short elementSize = fin.readShort();
			
			short prevSlot = 0;
			byte[] data = new byte[elementSize];
			for(int i = 0; i < slotMap.length; i++) {
				if(i == 0) {
					// Offsets count from just past the 4-byte header. For slots 5, 2, 2 the order
					// is 2, 2, 5: skip 2 records and read record 2; the second 2 has a difference
					// of 0, so the same bytes are parsed again; for 5 skip 5-2-1 = 2 records and
					// read record 5.
					fin.skip(monsters[slotMap[0]].slot * elementSize);
					fin.read(data);
				} else if(monsters[slotMap[i]].slot - prevSlot > 0) {
					fin.skip((monsters[slotMap[i]].slot - prevSlot - 1) * elementSize);
					fin.read(data);
				}
				parseMonster(data, monsters[slotMap[i]]);
				prevSlot = monsters[slotMap[i]].slot;
			}
			fin.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void parseMonster(byte[] data, Inventory unit) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream fin = new DataInputStream(bin);
		
		// The slot is copied to prevSlot before the record's own slot id is skipped.
		unit.prevSlot = unit.slot;
		fin.readShort(); //slot id
		unit.spriteSet = fin.readShort();
		unit.portrait = fin.readShort();
		unit.element = fin.readByte();
		unit.tier = fin.readByte();
		unit.goldDrop = fin.readByte();
		unit.hp = unit.maxHp = fin.readInt();
		unit.mp = unit.maxMp = fin.readShort();
		unit.attack = fin.readShort();
		unit.defense = fin.readShort();
		unit.magic = fin.readShort();
		unit.spirit = fin.readShort();
		unit.speed = fin.readShort();
		unit.luck = fin.readShort();
		unit.hitRate = fin.readShort();
		unit.evade = fin.readShort();
		// Each skill takes two shorts, so a record holds counts[9] * 2 shorts of skills.
		unit.skillCount = (byte) GameData.counts[9]; //skills per monster
		// Each monster gets counts[9] skills, so the record length must agree with that count and
		// with the size of the unit's drops array.
		unit.skills = new short[unit.skillCount][2];
		for(int i = 0; i < unit.skills.length; i++) {
			for(int j = 0; j < unit.skills[i].length; j++) unit.skills[i][j] = fin.readShort();
		}
		// The drop table is filled into the unit's existing array, so its shape sets how many
		// shorts are read.
		for(int i = 0; i < unit.drops.length; i++) {
			for(int j = 0; j < unit.drops[i].length; j++) unit.drops[i][j] = fin.readShort();
		}
		
		fin.close();
		bin.close();
	}
	
	public void loadBattleAnimations() {
		// Each animation is loaded under its sprite set id, so allies and enemies that share a set
		// use the same id.
		for(int i = 0; i < mainCanvas.battle.allies.length; i++) Animator.core.load("/s/" + mainCanvas.battle.allies[i].spriteSet + ".otr", mainCanvas.battle.allies[i].spriteSet);
		for(int i = 0; i < mainCanvas.battle.enemies.length; i++) Animator.core.load("/s/" + mainCanvas.battle.enemies[i].spriteSet + ".otr", mainCanvas.battle.enemies[i].spriteSet);
		System.gc();
	}
	
	public void loadAllyEffects() {
		for(int i = 0; i < mainCanvas.battle.allies.length; i++) {
			if(mainCanvas.battle.allies[i].spriteId == -1) {
				// -1 marks an ally with no spriteId yet. The id becomes jobIndex + 302, e.g.
				// jobIndex 5 gives 307.
				mainCanvas.battle.allies[i].spriteId = (short) (mainCanvas.battle.allies[i].jobIndex + 301 + 1);
				Animator.core.load("/s/" + mainCanvas.battle.allies[i].spriteId + ".otr", mainCanvas.battle.allies[i].spriteId);
			}
		}
		System.gc();
	}
	
	public void render() {
		drawProgress();
	}
	
	public void tick() {
		// Each tick advances one step. After the last step, step is reset so the next load starts
		// again from the first chunk.
		if(!runStep()) {
			step = 0;
			finishLoading();
			// The panel images loaded in enter are freed once the next screen has taken over.
			int[] indices = {0, 1};
			clearImages(panelImages, indices);
		}
	}
	
	public void release() {
	}
	
	public void enterState(byte prevState, byte state) {
	}
	
	public void handleAction(int actionId) {
	}
	
	public void handleRelease(int actionId) {
	}

	private void drawProgress() {
		// fullSteps must match the last chunk of each mode in runStep. The bar width uses integer
		// division: in battle 178/7 = 25 per step, so step 7 fills 175 pixels and shows 14*7 =
		// 98%; a map load fills 44*4 = 176 and shows 100%.
		fillBox(0, 0, 0, 240, 320, 0x000000);
		int fullSteps = 0;
		if(next.mode == 0) fullSteps = 4; //0: map screen
		else if(next.mode == 2) fullSteps = 7; //2: battle
		else if(next.mode == 1) fullSteps = 3; //1: home screen
		// The marker's x is the bar's start plus its filled width, so it rides the end of the
		// fill.
		graphics.drawImage(panelImages[1], 31 + (178 / fullSteps) * step, 168, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawImage(panelImages[0], 110, 160, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(panelImages[0], 130, 160, Graphics.TOP | Graphics.RIGHT);
			
		drawText((100 / fullSteps) * step + "%", 0xDEA86F, GameData.font, 120, 220 - GameData.fontHeight, 1);
		
		fillRoundedBox(0x000000, 31, 170, 178, 10, 10, 10);
		fillRoundedBox(0x986631, 31, 170, (178 / fullSteps) * step, 10, 10, 10);
	}
	
	private void finishLoading() {	
		if(next != null) {
			// next gets the canvas only now, after all its resources are loaded.
			next.attachCanvas(mainCanvas);
			GameMain.currentScreen = next;
			needsRedraw = false;
		}
		if(soundEnabled) {
			// GameMain.currentScreen is next by this point, so these branches follow the target
			// screen's mode. Battle and loading screens replay the stored musicIndex unless it is
			// -1.
			if(GameMain.currentScreen.mode == 3) { //3: loading
				if(musicIndex != -1) {
					musicTrack = musicIndex;
					playSound(musicTrack, -1);
				}
			} else if(GameMain.currentScreen.mode == 2) { //2: battle
				if(musicIndex != -1) {
					musicTrack = musicIndex;
					playSound(musicTrack, -1);
				}
			} else if(GameMain.currentScreen.mode == 0) { //0: map screen
				// For the map, selectMapMusic is given the map's info row, and the track is
				// restarted only when musicTrack differs from the recorded musicIndex.
				selectMapMusic(GameLogic.mapView.infoRow);
				if(musicIndex != musicTrack) {
					musicIndex = musicTrack;
					playSound(musicTrack, -1);
				}
			} else if(GameMain.currentScreen.mode == 1) { //1: home screen
				// The home screen always uses track 0, restarted only when another track was
				// recorded.
				musicTrack = 0;
				if(musicIndex != musicTrack) {
					musicIndex = musicTrack;
					playSound(musicTrack, -1);
				}
			}
		}
	}
}
