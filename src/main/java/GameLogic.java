import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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
	static int socketIndex;
	static int equipSlotIndex;
	static int shopTab;
	static int optionIndex;
	static int socketMode;
	static int buyCount;
	static int totalCost;
	static int eventIndex;
	static int triggerIndex;

	Trigger[] triggers = GameData.triggers;
	Vector activeTriggers = new Vector();
	Vector finishedTriggers = new Vector();
	int currentTrigger = -1;
	short[] shopItems = GameData.shopGroups;
	short[] shopSkills = GameData.shopSkills;
	MapEvent[] events = GameData.events;
	Dialog dialog = new Dialog();
	int letterboxHeight;
	int fadeLevel;
	/** Label rows of the sound panel, the help topics and the battle item page. */
	int[] soundLabels = {0, 1};
	int[] helpTopicLabels = {0, 1, 2, 3, 4, 5};
	int[] itemPageLabels = {0, 1, 2, 3, 4, 5, 6};

	int leaderTick;
	/** The party member, or in the quest log the quest, under the cursor. */
	short member;
	/** The party member an item or a field skill goes to. */
	short targetMember;
	/**
	 * The shop's message: 0 bought, 1 not enough money, 2 learned, 3 known already, 4 no skill row
	 * left, 5 no room for more.
	 */
	int messageRow;

	static final int[] MENU_IMAGES = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 16, 18, 20, 21, 22, 23, 24, 25, 26, 29, 31, 33, 34, 36, 37, 42};
	static final int[] SHOP_IMAGES = {35, 39};
	/** Label rows of the menu's entries. */
	static final int[] MENU_LABELS = {0, 1, 2, 3, 4, 5, 6};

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
	public void release() {
		for (int i = 0; i < unitSlots.length; i++) {
			if (unitSlots[i] != null) {
				Animator.core.release(unitSlots[i].mapAnimId);
			}
		}
		if (mapView.encounter != null) {
			for (int i = 0; i < mapView.encounter.members.length; i++) {
				Animator.core.release(mapView.encounter.members[i].mapAnimId);
			}
		}
		for (int id = 350; id <= 353; id++) {
			Animator.core.release(id);
		}
		Animator.core.release(399);
		int[] mapImageIds = {47, 48, 49, 50, 51, 52};
		clearImages(uiImages, mapImageIds);
	}

	/** Loads the in-game menu's images when it opens and fills each list screen's list. */
	public void enterState(byte prevState, byte state) {
		switch (state) {
			case 1:
				loadImages(uiImages, MENU_IMAGES, "n");
				break;
			case 15:
			case 16:
				setListLayout(153, 125, 153, 25);
				allocateRows(1);
				listItems();
				break;
			case 14:
				setListLayout(153, 125, 153, 25);
				allocateRows(1);
				listEquipment();
				break;
			case 7:
			case 8:
				setListLayout(153, 125, 153, 25);
				allocateRows(1);
				listSockets(state);
				break;
			case 9:
				setListLayout(153, 75, 153, 25);
				allocateRows(1);
				showSkill();
				break;
			case 28:
				loadImages(uiImages, MENU_IMAGES, "n");
				loadImages(uiImages, SHOP_IMAGES, "n");
				setListLayout(153, 75, 153, 25);
				allocateRows(1);
				showShopRow();
				break;
			case 26:
				if (prevState == 28) {
					setListLayout(153, 125, 153, 25);
					focus();
				}
				break;
		}
	}

	public void handleRelease(int key) {
	}

	public void handleAction(int key) {
		switch (screenState) {
			case 0:
				switch (key) {
					case -6:
						optionIndex = 0;
						changeState(screenState, (byte) 1);
						break;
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
			case 1:
				handleMenu(key);
				break;
			case 2:
				if (key == -7) {
					changeState(screenState, (byte) 1);
				} else if (key == -3 || key == -4) {
					member = moveCursor(key, unitCount, unitCount, member);
				}
				break;
			case 3:
				handleItemTypes(key);
				break;
			case 15:
				handleItems(key);
				break;
			case 16:
				if (key == -7 || key == -6 || key == -5) {
					changeState(screenState, (byte) 15);
				}
				break;
			case 17:
				handleTarget(key);
				break;
			case 4:
				handleEquipment(key);
				break;
			case 14:
				handleEquipChoice(key);
				break;
			case 5:
				handleSockets(key);
				break;
			case 7:
			case 8:
				handleSocketList(key);
				break;
			case 9:
				handleSkills(key);
				break;
			case 10:
				handleSave(key);
				break;
			case 28:
				handleShop(key);
				break;
			case 26:
				handleShopList(key);
				break;
			case 27:
			case 29:
				handleQuantity(key);
				break;
			case 41:
			case 46:
				if (key == -7 || key == -6 || key == -5) {
					changeState(screenState, phase);
				}
				break;
			case 31:
			case 32:
			case 33:
				handleEvent(key);
				break;
			case 34:
				handleQuestLog(key);
				break;
		}
	}

	/** The shop's front: left and right switch between items and skills. */
	void handleShop(int key) {
		short[] rows = shopTab == 0 ? shopItems : shopSkills;
		switch (key) {
			case -7:
				changeState(screenState, (byte) 0);
				break;
			case -3:
			case -4:
				shopTab = 1 - shopTab;
				firstRow();
				showShopRow();
				break;
			case -1:
			case -2:
				listCursor = moveCursor(key, rows.length, visibleRows, listCursor);
				showShopRow();
				break;
			case -6:
			case -5:
				buyCount = 1;
				if (shopTab == 1) {
					// A skill is sold for 30 gold per point of its MP cost.
					totalCost = GameData.skills[shopSkills[listCursor]].cost * 30;
					changeState(screenState, (byte) 29);
					break;
				}
				// The chosen group's stock, built with the addIf method of that group.
				listItems.removeAllElements();
				for (int i = 0; i < GameData.shopStock.length; i++) {
					switch (shopItems[listCursor]) {
						case 0:
							addIfWeapon(GameData.shopStock[i]);
							break;
						case 1:
							addIfArmor(GameData.shopStock[i]);
							break;
						case 2:
							addIfHelmet(GameData.shopStock[i]);
							break;
						case 3:
							addIfAccessory(GameData.shopStock[i]);
							break;
						case 4:
							addIfBattleItem(GameData.shopStock[i]);
							break;
						case 5:
							addIfGem(GameData.shopStock[i]);
							break;
						case 6:
							addIfThrownItem(GameData.shopStock[i]);
							break;
					}
				}
				itemCategory = (byte) (shopItems[listCursor] < 4 ? shopItems[listCursor] : 4);
				selectedIndex = listCursor;
				firstRow();
				changeState(screenState, (byte) 26);
				break;
		}
	}

	void showShopRow() {
		short[] rows = shopTab == 0 ? shopItems : shopSkills;
		setRowData(textTables[shopTab == 0 ? 11 : 3][rows[listCursor]], 136, 53, 0);
	}

	/** One group's stock with prices; confirm asks how many. */
	void handleShopList(int key) {
		switch (key) {
			case -7:
				listCursor = (short) selectedIndex;
				// The front shows three rows; the window ends on the cursor's row.
				listOffset = (short) Math.max(0, listCursor - 2);
				changeState(screenState, (byte) 28);
				break;
			case -1:
			case -2:
				scrollList(key);
				break;
			case -6:
			case -5:
				buyCount = 1;
				totalCost = focusedItem.price;
				changeState(screenState, (byte) 27);
				break;
		}
	}

	/**
	 * How many to buy (27, left and right, up to what the stack still takes) or whether to learn the
	 * skill (29); confirm pays totalCost, or is refused without the money or the room.
	 */
	void handleQuantity(int key) {
		switch (key) {
			case -7:
				changeState(screenState, screenState == 27 ? (byte) 26 : (byte) 28);
				break;
			case -3:
			case -4:
				if (screenState == 27) {
					buyCount = Math.max(1, Math.min(room(), buyCount + (key == -4 ? 1 : -1)));
					totalCost = buyCount * focusedItem.price;
				}
				break;
			case -6:
			case -5:
				// A refusal goes back to choose again, a purchase back to the list.
				phase = screenState;
				if (Enemy.gold < totalCost) {
					messageRow = 1;
					changeState(screenState, (byte) 46);
				} else if (screenState == 27 && room() < buyCount) {
					messageRow = 5;
					changeState(screenState, (byte) 46);
				} else if (screenState == 27) {
					phase = 26;
					Enemy.gold -= totalCost;
					for (int i = 0; i < buyCount; i++) {
						addItemById(focusedItem.id);
					}
					rewardItem = focusedItem;
					rewardItem.amount = buyCount;
					messageRow = 0;
					changeState(screenState, (byte) 41);
				} else {
					phase = 28;
					learn(shopSkills[listCursor]);
				}
				break;
		}
	}

	/** How many more of the focused item the inventory takes: a stack holds 99 at most. */
	int room() {
		for (int i = 0; i < GameScreen.inventory.size(); i++) {
			Item held = (Item) GameScreen.inventory.elementAt(i);
			if (held.id == focusedItem.id) {
				return 99 - held.quantity;
			}
		}
		return 99;
	}

	/**
	 * The leader learns the skill, unless it knows it already. It goes in after the known rows, and
	 * the rows still to be learned at later levels move down one; the last row must be free (skill
	 * 0, the basic attack, that no hero learns).
	 */
	void learn(short skill) {
		Enemy leader = unitSlots[selectedUnitIndex];
		messageRow = 3;
		for (int i = 0; i < leader.skillCount; i++) {
			if (leader.skills[i][0] == skill) {
				changeState(screenState, (byte) 46);
				return;
			}
		}
		int last = leader.skills.length - 1;
		messageRow = 4;
		if (leader.skillCount <= last && leader.skills[last][0] == 0) {
			Enemy.gold -= totalCost;
			for (int i = last; i > leader.skillCount; i--) {
				leader.skills[i] = leader.skills[i - 1];
			}
			leader.skills[leader.skillCount] = new short[] {skill, leader.level};
			leader.skillCount++;
			messageRow = 2;
		}
		changeState(screenState, (byte) 46);
	}

	/**
	 * Runs event index for its trigger: the picture page, the scrolling text, then the dialog
	 * pages over the map in a letterbox.
	 */
	void startEvent(int index, int trigger) {
		eventIndex = index;
		setEventState(trigger);
		dialog.pages = new int[GameData.dialogLines[index].length][][][];
		for (int p = 0; p < dialog.pages.length; p++) {
			dialog.pages[p] = new int[GameData.dialogLines[index][p].length][][];
			for (int i = 0; i < dialog.pages[p].length; i++) {
				dialog.pages[p][i] = textTables[21][GameData.dialogLines[index][p][i]];
			}
		}
		dialog.pageInfo = GameData.dialogInfo[index];
		dialog.pageIndex = 0;
		dialog.portraitId = GameData.dialogPortraits[index];
		int[] picture = {events[index].imageIndex};
		loadImages(stageImages, picture, "e");
		loadImages(uiImages, MENU_IMAGES, "n");
		letterboxHeight = 60;
		fadeLevel = 0;
		changeState(screenState, (byte) 31);
	}

	void handleEvent(int key) {
		if (key != -6 && key != -5) {
			return;
		}
		switch (screenState) {
			case 31:
				tickCount = 0;
				changeState(screenState, (byte) 32);
				break;
			case 32:
				// The text must have come out in full first.
				if (tickCount >= textTables[17].length * 12) {
					nextPage();
				}
				break;
			case 33:
				nextPage();
				break;
		}
	}

	/** The next dialog page, or the end of the event: its trigger moves on a step. */
	void nextPage() {
		if (++dialog.pageIndex < dialog.pages.length) {
			allocateRows(1);
			setRowData(dialog.pages[dialog.pageIndex][0], 136, 32, 0);
			changeState(screenState, (byte) 33);
			return;
		}
		Trigger trigger = triggers[currentTrigger];
		trigger.progress++;
		GameLogic.channels[trigger.channel].data[0][2] = (short) trigger.progress;
		if (trigger.progress >= trigger.stepIds.length) {
			trigger.state = 2;
			activeTriggers.removeElement(new Integer(currentTrigger));
			finishedTriggers.addElement(new Integer(currentTrigger));
		}
		join(events[eventIndex].hero);
		int[] picture = {events[eventIndex].imageIndex};
		clearImages(stageImages, picture);
		changeState(screenState, (byte) 0);
	}

	/** The hero (-1 none) joins the party, unless it is in it already. */
	void join(int hero) {
		for (int i = 0; i < unitCount; i++) {
			if (unitOrder[i] == hero) {
				return;
			}
		}
		if (hero >= 0) {
			unitOrder[unitCount++] = (short) hero;
			partySize++;
			activate(hero);
		}
	}

	/** Loads the party member's map animation, now and, being active, whenever the map loads. */
	void activate(int hero) {
		unitSlots[hero].active = true;
		Animator.core.load("/s/" + unitSlots[hero].mapAnimId + ".otr", unitSlots[hero].mapAnimId);
	}

	/** The quest log: the steps of each active trigger, left and right for the next one. */
	void handleQuestLog(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 1);
				break;
			case -3:
			case -4:
				member = moveCursor(key, activeTriggers.size(), activeTriggers.size(), member);
				firstRow();
				showQuest();
				break;
			case -1:
			case -2:
				listCursor = moveCursor(key, triggers[triggerIndex].stepIds.length, visibleRows, listCursor);
				break;
		}
	}

	void showQuest() {
		triggerIndex = ((Integer) activeTriggers.elementAt(member)).intValue();
		int[] steps = triggers[triggerIndex].stepIds;
		allocateRows(steps.length);
		for (int i = 0; i < steps.length; i++) {
			setRowData(textTables[18][steps[i]], 144, 32, i);
		}
	}

	/** The in-game menu: party, items, equipment, sockets, skills, save and the quest log. */
	void handleMenu(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 0);
				break;
			case -1:
			case -2:
				optionIndex = moveCursor(key, 7, 7, (short) optionIndex);
				break;
			case -6:
			case -5:
				member = 0;
				firstRow();
				switch (optionIndex) {
					case 0:
						changeState(screenState, (byte) 2);
						break;
					case 1:
						changeState(screenState, (byte) 3);
						break;
					case 2:
						equipSlotIndex = 0;
						selectHero();
						changeState(screenState, (byte) 4);
						break;
					case 3:
						socketMode = 0;
						changeState(screenState, (byte) 5);
						break;
					case 4:
						selectHero();
						changeState(screenState, (byte) 9);
						break;
					case 5:
						loadSaveSlots();
						selectedSlot = 0;
						changeState(screenState, (byte) 10);
						break;
					case 6:
						if (!activeTriggers.isEmpty()) {
							setListLayout(144, 96, 144, 32);
							showQuest();
							changeState(screenState, (byte) 34);
						}
						break;
				}
				break;
		}
	}

	/** The hero shown is the party member under the cursor. */
	void selectHero() {
		selectedHero = unitSlots[unitOrder[member]];
	}

	/** Items by type: 0 battle items, 1 thrown items, 2 gems, 3 key items. */
	void handleItemTypes(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 1);
				break;
			case -1:
			case -2:
				listCursor = moveCursor(key, 4, 4, listCursor);
				break;
			case -6:
			case -5:
				itemCategory = (byte) (4 + listCursor);
				firstRow();
				changeState(screenState, (byte) 15);
				break;
		}
	}

	/** Fills listItems with the chosen type and focuses the row under the cursor. */
	void listItems() {
		switch (itemCategory) {
			case 4:
				filterBattleItems();
				break;
			case 5:
				filterThrownItems();
				break;
			case 6:
				filterGems(0);
				break;
			case 7:
				filterKeyItems();
				break;
		}
		focus();
		buildItemIcons(listItems);
	}

	/** Puts a list's cursor and view back on its first row. */
	void firstRow() {
		listCursor = 0;
		listOffset = 0;
	}

	/** Moves the cursor over listItems. */
	void scrollList(int key) {
		listCursor = moveCursor(key, listItems.size(), visibleRows, listCursor);
		focus();
	}

	/** Keeps the cursor within listItems and shows the focused item's description. */
	void focus() {
		listCursor = (short) Math.max(0, Math.min(listCursor, listItems.size() - 1));
		listOffset = (short) Math.max(0, Math.min(listOffset, listItems.size() - visibleRows));
		focusedItem = listItems.isEmpty() ? null : (Item) listItems.elementAt(listCursor);
		if (focusedItem != null) {
			setRowData(textTables[5][focusedItem.id], 136, 33, 0);
		}
	}

	void handleItems(int key) {
		switch (key) {
			case -7:
				listCursor = (short) (itemCategory - 4);
				changeState(screenState, (byte) 3);
				break;
			case -1:
			case -2:
				scrollList(key);
				break;
			case Canvas.KEY_NUM3:
				if (focusedItem != null) {
					changeState(screenState, (byte) 16);
				}
				break;
			case -6:
			case -5:
				// Only battle items 8 to 11 are used on the party here.
				if (focusedItem != null && itemCategory == 4) {
					targetMember = 0;
					selectedIndex = -1;
					changeState(screenState, (byte) 17);
				}
				break;
		}
	}

	/**
	 * The hero an item (selectedIndex -1) or a field skill (selectedIndex its id) goes to; an item
	 * for all targets goes to the whole party.
	 */
	void handleTarget(int key) {
		switch (key) {
			case -7:
				changeState(screenState, selectedIndex < 0 ? (byte) 15 : (byte) 9);
				break;
			case -3:
			case -4:
				targetMember = moveCursor(key, unitCount, unitCount, targetMember);
				break;
			case -6:
			case -5:
				Enemy target = unitSlots[unitOrder[targetMember]];
				if (selectedIndex < 0) {
					Vector units = new Vector();
					for (int i = 0; i < unitCount; i++) {
						if (focusedItem.targetType == 1 || i == targetMember) {
							units.addElement(unitSlots[unitOrder[i]]);
						}
					}
					applyItemToUnits(units, focusedItem);
					changeState(screenState, (byte) 15);
				} else if (selectedHero.mp >= GameData.skills[selectedIndex].cost) {
					applyEffect(selectedHero, target, selectedIndex);
					changeState(screenState, (byte) 9);
				}
				break;
		}
	}

	/** A hero's four equipment slots: left and right change the hero, confirm lists the choices. */
	void handleEquipment(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 1);
				break;
			case -3:
			case -4:
				member = moveCursor(key, unitCount, unitCount, member);
				selectHero();
				break;
			case -1:
			case -2:
				equipSlotIndex = moveCursor(key, 4, 4, (short) equipSlotIndex);
				break;
			case -6:
			case -5:
				firstRow();
				changeState(screenState, (byte) 14);
				break;
		}
	}

	/** The slot's choices: the default piece, the worn one and the hero's fitting unworn ones. */
	void listEquipment() {
		switch (equipSlotIndex) {
			case 0:
				filterWeapons(unitOrder[member]);
				break;
			case 1:
				filterArmor(unitOrder[member]);
				break;
			case 2:
				filterHelmets(unitOrder[member]);
				break;
			case 3:
				filterAccessories(unitOrder[member]);
				break;
		}
		focus();
		buildItemIcons(listItems);
	}

	void handleEquipChoice(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 4);
				break;
			case -1:
			case -2:
				scrollList(key);
				break;
			case -6:
			case -5:
				if (focusedItem != null) {
					equipItem(focusedItem);
					changeState(screenState, (byte) 4);
				}
				break;
		}
	}

	/** Sockets: socketMode 0 attaches a gem, 1 takes one out. */
	void handleSockets(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 1);
				break;
			case -1:
			case -2:
				socketMode = moveCursor(key, 2, 2, (short) socketMode);
				break;
			case -6:
			case -5:
				firstRow();
				changeState(screenState, (byte) 7);
				break;
		}
	}

	/**
	 * State 7 lists the accessories with a free socket (attach) or a filled one (detach); state 8
	 * the gems to attach to compareItem.
	 */
	void listSockets(byte state) {
		if (state == 8) {
			filterGems(0);
		} else {
			filterAccessories(unitSlots.length + 2 + socketMode);
		}
		focus();
		buildItemIcons(listItems);
	}

	void handleSocketList(int key) {
		switch (key) {
			case -7:
				firstRow();
				changeState(screenState, screenState == 8 ? (byte) 7 : (byte) 5);
				break;
			case -1:
			case -2:
				scrollList(key);
				break;
			case -6:
			case -5:
				if (focusedItem == null) {
					break;
				}
				if (screenState == 8) {
					attachSubItem(compareItem, socketIndex, focusedItem);
					changeState(screenState, (byte) 7);
					break;
				}
				// The first free socket takes a gem, the first filled one gives its gem up.
				socketIndex = 0;
				while ((focusedItem.subItems[socketIndex] == null) == (socketMode == 1)) {
					socketIndex++;
				}
				if (socketMode == 1) {
					detachSubItem(focusedItem, socketIndex);
					listSockets(screenState);
				} else {
					compareItem = focusedItem;
					firstRow();
					changeState(screenState, (byte) 8);
				}
				break;
		}
	}

	/** A hero's skills; confirm casts a healing skill on a party member, paid in MP. */
	void handleSkills(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 1);
				break;
			case -3:
			case -4:
				member = moveCursor(key, unitCount, unitCount, member);
				selectHero();
				firstRow();
				showSkill();
				break;
			case -1:
			case -2:
				listCursor = moveCursor(key, selectedHero.skillCount, visibleRows, listCursor);
				showSkill();
				break;
			case -6:
			case -5:
				int skill = selectedHero.skills[listCursor][0];
				if (GameData.moves[GameData.skills[skill].actions[0][0]].side == 1 && selectedHero.mp >= GameData.skills[skill].cost) {
					selectedIndex = skill;
					targetMember = member;
					changeState(screenState, (byte) 17);
				}
				break;
		}
	}

	void showSkill() {
		setRowData(textTables[3][selectedHero.skills[listCursor][0]], 136, 33, 0);
	}

	/** The three save slots: confirm writes the game into the one under the cursor. */
	void handleSave(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) 1);
				break;
			case -1:
				selectedSlot = (byte) ((selectedSlot + 2) % 3);
				break;
			case -2:
				selectedSlot = (byte) ((selectedSlot + 1) % 3);
				break;
			case -6:
			case -5:
				saveGame(selectedSlot);
				loadSaveSlots();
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
		if (actor != null && actor.kind == 1) {
			shopTab = 0;
			firstRow();
			changeState(screenState, (byte) 28);
		}
		if (actor != null && actor.kind == 2 && triggers[actor.param2].state == 1) {
			startEvent(actor.param, actor.param2);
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

	public void tick() {
		switch (screenState) {
			case 61:
				// A new game or a door: the leader starts on the entry cell, facing down.
				unitSlots[selectedUnitIndex].placeAt((short) (mapView.entryCell % mapView.map.width), (short) (mapView.entryCell / mapView.map.width), (byte) 2);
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
				// A loaded game's party, which the save does not mark active.
				for (int i = 0; i < unitCount; i++) {
					activate(unitOrder[i]);
				}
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
		BattleCanvas.fleeAllowed = true;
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

	public void render() {
		switch (screenState) {
			case 0:
				drawMap();
				layoutButtons();
				break;
			case 6:
				drawMap();
				drawFadeOverlay();
				break;
			case 1:
				drawMap();
				drawSettingsMenu(32, 58, MENU_LABELS, optionIndex, 0);
				break;
			case 2:
				drawMemberDetail(32, 58, (byte) member, 0, false);
				break;
			case 3:
				drawOptionMenu(32, 58, MENU_LABELS, listCursor, 0);
				break;
			case 15:
			case 7:
			case 8:
				drawPagedList(32, 58, listCursor, listOffset);
				break;
			case 16:
				drawItemDetail(32, 58, focusedItem);
				break;
			case 17:
				drawMemberDetail(32, 58, (byte) targetMember, 0, false);
				break;
			case 4:
				drawPartyDetail(32, 58, member, equipSlotIndex);
				break;
			case 14:
				drawEquipList(32, 58, 0, false);
				break;
			case 5:
				drawMenuPageB(32, 58, MENU_LABELS, socketMode, 0);
				break;
			case 9:
				drawSkillList(selectedHero, 32, 58, false);
				break;
			case 10:
				drawSaveSlots(32, 58);
				break;
			case 28:
				drawMap();
				drawShopStock(32, 58, false);
				break;
			case 26:
			case 27:
				drawMap();
				drawPagedListB(32, 58, listCursor, listOffset);
				if (screenState == 27) {
					drawPurchaseQuantity(0, 142, 240, 36);
				}
				break;
			case 29:
				drawMap();
				drawShopStock(32, 58, false);
				drawPurchaseQuantity(0, 142, 240, 36);
				break;
			case 41:
			case 46:
				drawMap();
				drawRowsBackdrop(textTables[12][messageRow]);
				break;
			case 31:
				drawStageIntro();
				break;
			case 32:
				drawScrollingText();
				break;
			case 33:
				drawMap();
				if (fadeLevel < 10) {
					fadeLevel++;
				}
				drawLetterbox();
				drawDialogBox();
				break;
			case 34:
				drawMap();
				drawQuestLog(0, 100, 240, 100);
				break;
		}
	}

	/** The tiles, the objects, a waiting encounter and the leader, seen from mapView's scroll. */
	void drawMap() {
		fillBox(0, 0, 0, 240, 320, 0);
		TileMap map = mapView.map;
		Image tiles = uiImages[46 + GameData.mapInfo[mapView.infoRow][1]];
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
					mapView.encounter.members[0].mapAnimId, 2, 0, false);
		}
		Enemy leader = unitSlots[selectedUnitIndex];
		leaderTick = Animator.core.animate(leader.gridX * 16 + 8 - mapView.scrollX, leader.gridY * 16 + 16 - mapView.scrollY, leader.mapAnimId, leader.facing,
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
	 * Loads /man/<mapId>.ff; entryCell is the cell a party entering the map starts on. The file starts
	 * with two bytes and a short that are skipped, the sprite sheets (a short count of /mg/ png
	 * ids) and the images cut from them (a short count, then per image a byte n and n shorts:
	 * sheet, x, y, width, height and, when n is 6, a transform). Then come the row in
	 * GameData.mapInfo, the width and height, a tile byte per cell, the objects (a short count,
	 * then per object its image, x and y in px, a kind byte and two parameters) and the
	 * encounter: its cell, its flag, a byte count of monsters and per monster its monster.bin
	 * record and map animation.
	 */
	public void enterMap(short entryCell, short mapId) {
		mapView.mapId = mapId;
		mapView.entryCell = entryCell;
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
			Monster.spriteSheets[SpriteIndex.sheet] = null;
			mapView.infoRow = in.readShort();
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
				encounter.members[i].mapAnimId = in.readShort();
			}
			mapView.encounter = encounter.members.length > 0 ? encounter : null;
			in.close();
			// A trigger's progress is kept in its quest-log channel, which a loaded game restores.
			for (int i = 0; i < triggers.length; i++) {
				if (triggers[i].channel >= 0 && channels[triggers[i].channel].data.length > 0) {
					triggers[i].progress = channels[triggers[i].channel].data[0][2];
				}
			}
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
		Enemy.gold = 0;
		activeTriggers.removeAllElements();
		finishedTriggers.removeAllElements();
		currentTrigger = -1;
	}
}
