/*
 * Holds the state and helper code that every state-driven view shares, and subclasses add input
 * handling, updating and rendering through the abstract hooks. The static state covers the party
 * units, the item inventory, text and image caches, sound players and save-slot summaries. Views
 * switch states through setState, which calls changeState before it records the new state.
 * Inventory helpers rebuild the static shopList from the items vector, and the row drawers then
 * read shopList together with scrollOffset and the rowCount, colOffset and rowOffset that
 * setLayout sets. Equipment and socket helpers move Table objects between units and the inventory
 * and keep the stat totals in step. writeRecord and readRecord store the whole game in one record,
 * in a field order both must share, and all drawing goes through the static graphics field on a
 * 320×240 area.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Static members are shared by every subclass instance, so a change made through one view is seen
 * by all of them. Instance fields such as state, cursor, scrollOffset and layout belong only to
 * the view that owns them.
 */
abstract class BaseCanvas {

	/**
	 * Host used for the frame counter, scene, settings, mode and midlet; it must be assigned
	 * before any draw, save or sound method that reads it runs.
	 */
	static AppHost game;
	/**
	 * Target of every draw helper. Helpers change its clip and color freely, so a caller cannot
	 * assume either value survives a helper call.
	 */
	static Graphics graphics;

	public abstract void setHost(AppHost host);

	public abstract void loadImages();

	public abstract void changeState(byte subState, byte state);

	/**
	 * Returns null when the resource cannot be read, so image arrays filled through it may hold
	 * null slots.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Drops the referenced images so they can be collected; negative refs mark unused positions
	 * and are skipped.
	 */
	public void clearImages(Image[] images, int[] refs) {
		for (int i = 0; i < refs.length; ++i) {
			if (refs[i] >= 0)
				images[refs[i]] = null;
		}
	}

	/**
	 * Loads each referenced image from "/<directory>/<ref>.png", but only into an empty slot, so a
	 * second call after a partial clearImages reloads just the cleared entries. Example: refs {3,
	 * -1} with directory "ui" loads "/ui/3.png" into images[3] and ignores -1.
	 */
	public void loadImagesFor(Image[] images, int[] refs, String directory) {
		for (int i = 0; i < refs.length; ++i) {
			if (refs[i] >= 0 && images[refs[i]] == null)
				images[refs[i]] = loadImage("/" + directory + "/"
						+ refs[i] + ".png");
		}
	}

	/**
	 * setState sets this back to false on every state change.
	 */
	static boolean dirty;
	static boolean loaded;

	static SpriteSet sprites;

	byte state;
	byte subState;
	byte subMode;
	byte phase;

	int tick;
	int blinkTick;
	int tempo;

	static Image[] hudImages;
	static Image[] iconImages;
	static Image[] bannerImages;
	static Image[] panelImages;
	static Image[] stageImages;
	static Image[] extraImages;

	/**
	 * Indexed as frameSets[set][entry], and each entry is line data for sprites.drawLine. The code
	 * uses set 4 by item id, set 2 by skill id, set 7 by dialog name index, set 11 by the indices
	 * given to drawShortRows, and set 20 for fixed labels.
	 */
	static int[][][][] frameSets;
	/**
	 * Built by buildPartyFrames with one slot per entry of the vector it was given; a slot stays
	 * null when that item has no filled socket.
	 */
	static int[][][] partyFrames;

	/**
	 * textLines, textRows and textOffsets are parallel arrays indexed by text slot, holding the
	 * wrapped lines, the visible row count and the first line shown. allocateTextLines sizes all
	 * three, and setTextLines fills one slot.
	 */
	static int[][][][] textLines;
	static int[] textRows;
	static int[] textOffsets;

	int scrollY;

	static long gameTime;

	public static boolean soundEnabled;
	static byte soundCode = -1;
	static byte soundVolume;

	public byte group;
	public byte[] dirs = { -1, 0, 1, 0 };

	/**
	 * Summaries for the three save slots: the saved level, or -1 for an empty slot, the play time
	 * counter and the chapter. readRecordSlots fills them and writeRecord updates one slot when it
	 * saves.
	 */
	public static byte[] recordSlots = new byte[3];
	public static long[] recordTimes = new long[3];
	public static short[] recordScores = new short[3];

	public static byte selectedRow;

	public static boolean busy;
	public static boolean paused;

	public short cursor;
	public short scrollOffset;
	public byte layout;
	public short extraA;
	public short extraB;
	public byte extraC;

	/**
	 * Sized from GameData.counts when the class is initialized, so GameData must be ready before
	 * BaseCanvas is first touched. Entries are created on first use by loadSound.
	 */
	public static Player[] sounds = new Player[GameData.counts[13]];
	/**
	 * Index of the player that playSound last started, or -1. playSound closes that player and
	 * clears its entry before it starts another.
	 */
	public static int currentSound = -1;
	public static int currentLoops = 0;

	/**
	 * Every unit, indexed by unit id. partyIndices holds unit ids, and only its first partySize
	 * entries form the active party.
	 */
	public static Unit[] units = new Unit[GameData.counts[5]];
	public static short[] partyIndices = new short[GameData.counts[6]];
	public static int partySize;
	public static int lives;
	public static short selectedUnit;

	public static Table selectedItem;

	/**
	 * The inventory of Table objects, where equal ids may share one entry with a count (see
	 * addItemById). shopList is a scratch list that the fill and addCategory methods rebuild or
	 * extend and that the row drawers read.
	 */
	public static Vector items = new Vector();
	public static Vector shopList = new Vector();
	/**
	 * itemEnumerator and currentItem are shared scratch variables for the static inventory
	 * methods, and each method sets currentItem back to null on exit. None of these methods may
	 * run while another is still iterating.
	 */
	public static Enumeration itemEnumerator;
	public static Table currentItem;
	public static Table tempItem;
	public static Table focusItem;

	public byte flagB = 0;
	public int selectedIndex = -1;

	public static Image background;

	public int buttonA;
	public int buttonB;
	public int buttonC;
	public int buttonD;

	int rowCount;
	int colOffset;
	int rowOffset;
	static int counter;

	public abstract void handleKey(int keyCode);

	public abstract void onEvent(int scale);

	/**
	 * changeState runs before this.state is overwritten, so a subclass can still read the outgoing
	 * state inside it. Entering state 0 of group 0 also clears the scene highlight by passing -1.
	 */
	public void setState(byte subState, byte state) {
		changeState(subState, state);
		this.state = state;
		dirty = false;
		if (group == 0 && state == 0)
			game.scene.setHighlight(-1);
	}

	public abstract void render();

	public abstract void update();

	/**
	 * Moves the cursor through itemCount entries with wraparound and returns the new cursor, which
	 * the caller must store. It also changes the scrollOffset field as a side effect. Codes -1 and
	 * -3 step back, codes -2 and -4 step forward, and any other code or an empty list leaves both
	 * values as they are. Example with 5 items and rowLimit 3: stepping back from 0 lands on 4
	 * with scrollOffset 2, and stepping forward from 4 lands on 0 with scrollOffset 0.
	 */
	public short wrapCursor(int keyCode, int itemCount, int rowLimit, short cursor) {
		switch (keyCode) {
		case -1:
		case -3:
			if (itemCount > 0) {
				// Adding itemCount before subtracting 1 keeps the value non-negative, so cursor 0
				// wraps to itemCount - 1 rather than becoming -1.
				cursor = (short) ((cursor + itemCount - 1) % itemCount);
				if (cursor == 0) {
					scrollOffset = 0;
				} else if (cursor == itemCount - 1) {
					// Reaching the last item shows the final rowLimit rows. A list shorter than
					// rowLimit has nothing to scroll, so the offset falls back to 0. Example: 5
					// items with rowLimit 3 gives scrollOffset 2.
					scrollOffset = (short) (itemCount - rowLimit);
					if (itemCount < rowLimit)
						scrollOffset = 0;
				} else if (cursor == (rowLimit < 3 ? scrollOffset - 1
						: scrollOffset)) {
					if (scrollOffset > 0)
						scrollOffset--;
				}
			}
			break;
		case -2:
		case -4:
			if (itemCount > 0) {
				cursor = (short) ((cursor + 1) % itemCount);
				if (cursor == itemCount - 1) {
					scrollOffset = (short) (itemCount - rowLimit);
					if (itemCount < rowLimit)
						scrollOffset = 0;
				} else if (cursor == 0) {
					scrollOffset = 0;
				} else if (cursor - scrollOffset > rowLimit - 2) {
					if (scrollOffset < itemCount - rowLimit)
						scrollOffset++;
				}
			}
			break;
		}
		return cursor;
	}

	/**
	 * Adds one copy of an item id to the inventory. It looks for the first entry with the same id
	 * and either raises that entry's count or appends a fresh Table loaded from the id. The kind
	 * of the stored entry decides whether copies stack.
	 */
	public static void addItemById(short itemId) {
		boolean add = true;
		if (items.size() != 0) {
			itemEnumerator = items.elements();
			while (itemEnumerator.hasMoreElements()) {
				currentItem = (Table) itemEnumerator.nextElement();
				if (itemId == currentItem.id) {
					boolean unique = true;
					// Kinds 0 to 7 are the kinds the fillSlot methods list. Such an id stacks only
					// when it is some unit's default piece; otherwise each copy keeps its own
					// entry, because its bonuses and sockets can be changed separately. Every
					// other kind always stacks. The flag named unique ends up false exactly when
					// the copy should stack.
					if (currentItem.kind == 0 || currentItem.kind == 1
							|| currentItem.kind == 2 || currentItem.kind == 3
							|| currentItem.kind == 4 || currentItem.kind == 5
							|| currentItem.kind == 6 || currentItem.kind == 7) {
						for (int i = 0; i < units.length; i++) {
							if (currentItem.id == units[i].defaultWeaponId
									|| currentItem.id == units[i].defaultArmorId
									|| currentItem.id == units[i].defaultAccessoryId
									|| currentItem.id == units[i].defaultCharmId) {
								unique = false;
								break;
							}
						}
					} else {
						unique = false;
					}
					if (!unique) {
						add = false;
						// Counts stop at 99. A copy added at the cap is dropped; it is not turned
						// into a new entry.
						if (currentItem.count < 99) {
							currentItem.count++;
						}
					}
					break;
				}
			}
			// add is still true when no entry had this id, or when the matching entry was a
			// non-default equipment piece. In both cases a new Table loaded from the id is
			// appended.
			if (add) {
				currentItem = new Table();
				currentItem.load(itemId);
				items.addElement(currentItem);
			}
		} else {
			currentItem = new Table();
			currentItem.load(itemId);
			items.addElement(currentItem);
		}
		currentItem = null;
	}

	/**
	 * Same stacking rule as addItemById, but it tests the incoming item's kind. When the item does
	 * not stack, the given object itself is appended. When it stacks, only the existing entry's
	 * count changes and the passed object is not kept.
	 */
	public static void addItem(Table item) {
		boolean add = true;
		if (items.size() != 0) {
			itemEnumerator = items.elements();
			while (itemEnumerator.hasMoreElements()) {
				currentItem = (Table) itemEnumerator.nextElement();
				if (item.id == currentItem.id) {
					boolean unique = true;
					if (item.kind == 0 || item.kind == 1 || item.kind == 2
							|| item.kind == 3 || item.kind == 4 || item.kind == 5
							|| item.kind == 6 || item.kind == 7) {
						for (int i = 0; i < units.length; i++) {
							if (item.id == units[i].defaultWeaponId
									|| item.id == units[i].defaultArmorId
									|| item.id == units[i].defaultAccessoryId
									|| item.id == units[i].defaultCharmId) {
								unique = false;
								break;
							}
						}
					} else {
						unique = false;
					}
					if (!unique) {
						add = false;
						if (currentItem.count < 99) {
							currentItem.count++;
						}
					}
					break;
				}
			}
			if (add) {
				items.addElement(item);
			}
		} else {
			items.addElement(item);
		}
		currentItem = null;
	}

	/**
	 * Takes one copy from the first entry with this id: a count above 1 drops by one, otherwise
	 * the entry leaves the list. An id that is not present changes nothing. The loop breaks right
	 * after the Vector changes, so the enumeration is never advanced over a modified list.
	 */
	public static void removeItemById(short itemId) {
		itemEnumerator = items.elements();
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			if (itemId == currentItem.id) {
				if (currentItem.count > 1) {
					currentItem.count--;
				} else {
					items.removeElement(currentItem);
				}
				break;
			}
		}
		currentItem = null;
	}

	/**
	 * Same as removeItemById but matches by reference. Among several entries with one id, only the
	 * given object is affected; equipItem and attachItem rely on this to take the exact piece the
	 * player chose.
	 */
	public static void removeItem(Table item) {
		itemEnumerator = items.elements();
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			if (item == currentItem) {
				if (currentItem.count > 1) {
					currentItem.count--;
				} else {
					items.removeElement(currentItem);
				}
				break;
			}
		}
		currentItem = null;
	}

	/**
	 * A reference test, not an id test, so a newly loaded Table with an equal id is not found.
	 */
	public static boolean containsItem(Table item) {
		itemEnumerator = items.elements();
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			if (item == currentItem) {
				currentItem = null;
				return true;
			}
		}
		currentItem = null;
		return false;
	}

	/**
	 * Rebuilds shopList for the weapon slot, and index selects the view. Below units.length it
	 * lists one unit's choices; units.length lists party-held weapons and then spare ones;
	 * units.length + 1 lists only spare ones; units.length + 2 lists weapons with a free socket;
	 * units.length + 3 lists weapons with a filled socket. Example with 4 units: index 4 is the
	 * party view and index 7 is the filled-socket view.
	 */
	public static void fillSlotA(int index) {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		itemEnumerator = items.elements();
		// A unit's list starts with a fresh copy of its default weapon when something else is
		// equipped, followed by the equipped piece. drawVectorRows relies on this order in state
		// 14 to mark the row holding the current piece.
		if (index < units.length) {
			if (units[index] == null || units[index].weapon == null)
				;
			else {
				if (units[index].weaponId != units[index].defaultWeaponId) {
					currentItem = new Table();
					currentItem.load(units[index].defaultWeaponId);
					shopList.addElement(currentItem);
				}
				shopList.addElement(units[index].weapon);
			}
		} else if (index == units.length) {
			for (int i = 0; i < partySize; i++) {
				if (units[partyIndices[i]] == null)
					;
				else {
					if (units[partyIndices[i]].weaponId != units[partyIndices[i]].defaultWeaponId) {
						shopList.addElement(units[partyIndices[i]].weapon);
					}
				}
			}
		}
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			// For a single unit, only inventory entries of that unit's weapon kind qualify, and
			// its default weapon id is skipped.
			if (index < units.length) {
				if (currentItem.kind == units[index].weaponKind
						&& currentItem.id != units[index].defaultWeaponId) {
					shopList.addElement(currentItem);
				}
			} else if (index <= units.length + 1) {
				if (currentItem.kind == 0 || currentItem.kind == 1
						|| currentItem.kind == 2) {
					boolean unique = false;
					for (int i = 0; i < units.length; i++) {
						if (currentItem.id == units[i].defaultWeaponId) {
							unique = true;
							break;
						}
					}
					if (!unique) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 2) {
				if ((currentItem.kind == 0 || currentItem.kind == 1 || currentItem.kind == 2)
						&& currentItem.socketCount > 0) {
					if (currentItem.socketsUsed < currentItem.socketCount) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 3) {
				if ((currentItem.kind == 0 || currentItem.kind == 1 || currentItem.kind == 2)
						&& currentItem.socketsUsed > 0) {
					shopList.addElement(currentItem);
				}
			}
		}
		currentItem = null;
	}

	/**
	 * Same structure and index meanings as fillSlotA, applied to the armor slot: kinds 3 and 4,
	 * armorKind, armorId and defaultArmorId.
	 */
	public static void fillSlotB(int index) {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		itemEnumerator = items.elements();
		if (index < units.length) {
			if (units[index] == null || units[index].armor == null)
				;
			else {
				if (units[index].armorId != units[index].defaultArmorId) {
					currentItem = new Table();
					currentItem.load(units[index].defaultArmorId);
					shopList.addElement(currentItem);
				}
				shopList.addElement(units[index].armor);
			}
		} else if (index == units.length) {
			for (int i = 0; i < partySize; i++) {
				if (units[partyIndices[i]] == null)
					;
				else {
					if (units[partyIndices[i]].armorId != units[partyIndices[i]].defaultArmorId) {
						shopList.addElement(units[partyIndices[i]].armor);
					}
				}
			}
		}
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			if (index < units.length) {
				if (currentItem.kind == units[index].armorKind
						&& currentItem.id != units[index].defaultArmorId) {
					shopList.addElement(currentItem);
				}
			} else if (index <= units.length + 1) {
				if (currentItem.kind == 3 || currentItem.kind == 4) {
					boolean unique = false;
					for (int i = 0; i < units.length; i++) {
						if (currentItem.id == units[i].defaultArmorId) {
							unique = true;
							break;
						}
					}
					if (!unique) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 2) {
				if ((currentItem.kind == 3 || currentItem.kind == 4)
						&& currentItem.socketCount > 0) {
					if (currentItem.socketsUsed < currentItem.socketCount) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 3) {
				if ((currentItem.kind == 3 || currentItem.kind == 4)
						&& currentItem.socketsUsed > 0) {
					shopList.addElement(currentItem);
				}
			}
		}
		currentItem = null;
	}

	/**
	 * Same structure and index meanings as fillSlotA, applied to the accessory slot: kinds 5 and
	 * 6, accessoryKind, accessoryId and defaultAccessoryId.
	 */
	public static void fillSlotC(int index) {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		itemEnumerator = items.elements();
		if (index < units.length) {
			if (units[index] == null || units[index].accessory == null)
				;
			else {
				if (units[index].accessoryId != units[index].defaultAccessoryId) {
					currentItem = new Table();
					currentItem.load(units[index].defaultAccessoryId);
					shopList.addElement(currentItem);
				}
				shopList.addElement(units[index].accessory);
			}
		} else if (index == units.length) {
			for (int i = 0; i < partySize; i++) {
				if (units[partyIndices[i]] == null)
					;
				else {
					if (units[partyIndices[i]].accessoryId != units[partyIndices[i]].defaultAccessoryId) {
						shopList.addElement(units[partyIndices[i]].accessory);
					}
				}
			}
		}
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			if (index < units.length) {
				if (currentItem.kind == units[index].accessoryKind
						&& currentItem.id != units[index].defaultAccessoryId) {
					shopList.addElement(currentItem);
				}
			} else if (index <= units.length + 1) {
				if (currentItem.kind == 5 || currentItem.kind == 6) {
					boolean unique = false;
					for (int i = 0; i < units.length; i++) {
						if (currentItem.id == units[i].defaultAccessoryId) {
							unique = true;
							break;
						}
					}
					if (!unique) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 2) {
				if ((currentItem.kind == 5 || currentItem.kind == 6)
						&& currentItem.socketCount > 0) {
					if (currentItem.socketsUsed < currentItem.socketCount) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 3) {
				if ((currentItem.kind == 5 || currentItem.kind == 6)
						&& currentItem.socketsUsed > 0) {
					shopList.addElement(currentItem);
				}
			}
		}
		currentItem = null;
	}

	/**
	 * Same structure and index meanings as fillSlotA, applied to the charm slot: kind 7 only,
	 * charmKind, charmId and defaultCharmId.
	 */
	public static void fillSlotD(int index) {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		itemEnumerator = items.elements();
		if (index < units.length) {
			if (units[index] == null || units[index].charm == null)
				;
			else {
				if (units[index].charmId != units[index].defaultCharmId) {
					currentItem = new Table();
					currentItem.load(units[index].defaultCharmId);
					shopList.addElement(currentItem);
				}
				shopList.addElement(units[index].charm);
			}
		} else if (index == units.length) {
			for (int i = 0; i < partySize; i++) {
				if (units[partyIndices[i]] == null)
					;
				else {
					if (units[partyIndices[i]].charmId != units[partyIndices[i]].defaultCharmId) {
						shopList.addElement(units[partyIndices[i]].charm);
					}
				}
			}
		}
		while (itemEnumerator.hasMoreElements()) {
			currentItem = (Table) itemEnumerator.nextElement();
			if (index < units.length) {
				if (currentItem.kind == units[index].charmKind
						&& currentItem.id != units[index].defaultCharmId) {
					shopList.addElement(currentItem);
				}
			} else if (index <= units.length + 1) {
				if (currentItem.kind == 7) {
					boolean unique = false;
					for (int i = 0; i < units.length; i++) {
						if (currentItem.id == units[i].defaultCharmId) {
							unique = true;
							break;
						}
					}
					if (!unique) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 2) {
				if (currentItem.kind == 7 && currentItem.socketCount > 0) {
					if (currentItem.socketsUsed < currentItem.socketCount) {
						shopList.addElement(currentItem);
					}
				}
			} else if (index == units.length + 3) {
				if (currentItem.kind == 7 && currentItem.socketsUsed > 0) {
					shopList.addElement(currentItem);
				}
			}
		}
		currentItem = null;
	}

	/**
	 * Rebuilds shopList from the inventory. kindGroup 0 takes every kind from 13 to 16, and groups
	 * 1 to 4 take exactly one of those kinds each, in order. Any other value leaves the list
	 * empty.
	 */
	public static void fillKindGroup(int kindGroup) {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		for (int i = 0; i < items.size(); i++) {
			currentItem = (Table) items.elementAt(i);
			switch (kindGroup) {
			case 0:
				if (currentItem.kind == 13 || currentItem.kind == 14
						|| currentItem.kind == 15 || currentItem.kind == 16) {
					shopList.addElement(currentItem);
				}
				break;
			case 1:
				if (currentItem.kind == 13) {
					shopList.addElement(currentItem);
				}
				break;
			case 2:
				if (currentItem.kind == 14) {
					shopList.addElement(currentItem);
				}
				break;
			case 3:
				if (currentItem.kind == 15) {
					shopList.addElement(currentItem);
				}
				break;
			case 4:
				if (currentItem.kind == 16) {
					shopList.addElement(currentItem);
				}
				break;
			}
		}
		currentItem = null;
	}

	/**
	 * Rebuilds shopList with only kind 12 entries, keeping inventory order.
	 */
	public static void fillKind12() {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		for (int i = 0; i < items.size(); i++) {
			currentItem = (Table) items.elementAt(i);
			switch (currentItem.kind) {
			case 12:
				shopList.addElement(currentItem);
				break;
			}
		}
		currentItem = null;
	}

	/**
	 * Rebuilds shopList with only kind 17 entries, keeping inventory order.
	 */
	public static void fillKind17() {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		for (int i = 0; i < items.size(); i++) {
			currentItem = (Table) items.elementAt(i);
			switch (currentItem.kind) {
			case 17:
				shopList.addElement(currentItem);
				break;
			}
		}
		currentItem = null;
	}

	/**
	 * Rebuilds shopList with kinds 8 to 11, keeping inventory order.
	 */
	public static void fillKinds8to11() {
		if (!shopList.isEmpty()) {
			shopList.removeAllElements();
		}
		for (int i = 0; i < items.size(); i++) {
			currentItem = (Table) items.elementAt(i);
			switch (currentItem.kind) {
			case 8:
			case 9:
			case 10:
			case 11:
				shopList.addElement(currentItem);
				break;
			}
		}
		currentItem = null;
	}

	/**
	 * Appends to shopList without clearing it. ref[0] is an item id and ref[1] its kind, and a
	 * fresh Table is loaded only for kinds 0 to 2. The sibling methods differ only in the kinds
	 * they accept: B takes 3 and 4, C takes 5 and 6, D takes 7, E takes 8 to 11, F takes 13 to 16
	 * and G takes 12.
	 */
	public static void addCategoryA(short[] ref) {
		if (ref[1] == 0 || ref[1] == 1 || ref[1] == 2) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	public static void addCategoryB(short[] ref) {
		if (ref[1] == 3 || ref[1] == 4) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	public static void addCategoryC(short[] ref) {
		if (ref[1] == 5 || ref[1] == 6) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	public static void addCategoryD(short[] ref) {
		if (ref[1] == 7) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	public static void addCategoryE(short[] ref) {
		if (ref[1] == 8 || ref[1] == 9 || ref[1] == 10 || ref[1] == 11) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	public static void addCategoryF(short[] ref) {
		if (ref[1] == 13 || ref[1] == 14 || ref[1] == 15 || ref[1] == 16) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	public static void addCategoryG(short[] ref) {
		if (ref[1] == 12) {
			currentItem = new Table();
			currentItem.load(ref[0]);
			shopList.addElement(currentItem);
		}
		currentItem = null;
	}

	/**
	 * Puts item on SlotPool.activeUnit and returns the piece it replaces to the inventory, moving
	 * the stat bonuses with both pieces.
	 */
	public static void equipItem(Table item) {
		Table replacedItem = null;
		// The slot is chosen by comparing item.kind with the unit's four slot kinds in the order
		// weapon, armor, accessory, charm, and the first match wins.
		if (item.kind == SlotPool.activeUnit.weaponKind) {
			replacedItem = SlotPool.activeUnit.weapon;
			SlotPool.activeUnit.weapon = item;
			SlotPool.activeUnit.weaponId = item.id;
		} else if (item.kind == SlotPool.activeUnit.armorKind) {
			replacedItem = SlotPool.activeUnit.armor;
			SlotPool.activeUnit.armor = item;
			SlotPool.activeUnit.armorId = item.id;
		} else if (item.kind == SlotPool.activeUnit.accessoryKind) {
			replacedItem = SlotPool.activeUnit.accessory;
			SlotPool.activeUnit.accessory = item;
			SlotPool.activeUnit.accessoryId = item.id;
		} else if (item.kind == SlotPool.activeUnit.charmKind) {
			replacedItem = SlotPool.activeUnit.charm;
			SlotPool.activeUnit.charm = item;
			SlotPool.activeUnit.charmId = item.id;
		}
		// The replaced piece goes back through addItem, so it follows the stacking rule, and then
		// its bonuses are subtracted. Only a kind 7 piece carries an element, so taking one off
		// resets the unit's element to 0.
		if (replacedItem != null) {
			addItem(replacedItem);
			SlotPool.activeUnit.maxHp -= replacedItem.hpBonus;
			SlotPool.activeUnit.maxMp -= replacedItem.mpBonus;
			SlotPool.activeUnit.power -= replacedItem.powerBonus;
			SlotPool.activeUnit.guard -= replacedItem.guardBonus;
			SlotPool.activeUnit.skill -= replacedItem.skillBonus;
			SlotPool.activeUnit.speed -= replacedItem.speedBonus;
			SlotPool.activeUnit.focus -= replacedItem.focusBonus;
			SlotPool.activeUnit.luck -= replacedItem.luckBonus;
			if (replacedItem.kind == 7) {
				SlotPool.activeUnit.element = 0;
				SlotPool.activeUnit.elementPower -= replacedItem.elementPower;
			}
		}
		// The new piece leaves the inventory by reference, which takes one from a stacked count,
		// and its bonuses are added.
		removeItem(item);
		SlotPool.activeUnit.maxHp += item.hpBonus;
		SlotPool.activeUnit.maxMp += item.mpBonus;
		SlotPool.activeUnit.power += item.powerBonus;
		SlotPool.activeUnit.guard += item.guardBonus;
		SlotPool.activeUnit.skill += item.skillBonus;
		SlotPool.activeUnit.speed += item.speedBonus;
		SlotPool.activeUnit.focus += item.focusBonus;
		SlotPool.activeUnit.luck += item.luckBonus;
		if (item.kind == 7) {
			SlotPool.activeUnit.element = item.element;
			SlotPool.activeUnit.elementPower += item.elementPower;
		}
		// After recalc, hp and mp are clamped into 0..max, because a lower maxHp or maxMp can
		// leave the current value above it. Example: with hp 150 and maxHp 150, swapping a weapon
		// with hpBonus 30 for one with 0 drops maxHp to 120, and hp is cut to 120.
		SlotPool.activeUnit.recalc();
		SlotPool.activeUnit.hp = Math.max(0,
				Math.min(SlotPool.activeUnit.hp, SlotPool.activeUnit.maxHp));
		SlotPool.activeUnit.mp = (short) Math.max(0, Math.min(SlotPool.activeUnit.mp,
				SlotPool.activeUnit.maxMp));
	}

	/**
	 * Uses one item on every Actor in party. Kind 11 sets statusFlag, kind 10 permanently raises
	 * stats, and every kind then moves hp and mp by the item's bonuses.
	 */
	public static void applyEffects(Vector party, Table item) {
		for (int i = 0; i < party.size(); i++) {
			Actor subject = (Actor) party.elementAt(i);
			if (item.kind == 11) {
				subject.statusFlag = true;
			}
			// Only nonzero bonuses are applied. Actors on side 0 are units, so they are cast to
			// Unit and recalculated.
			if (item.kind == 10) {
				if (item.hpBonus != 0) {
					subject.maxHp += item.hpBonus;
				}
				if (item.mpBonus != 0) {
					subject.maxMp += item.mpBonus;
				}
				if (item.powerBonus != 0) {
					subject.power += item.powerBonus;
				}
				if (item.guardBonus != 0) {
					subject.guard += item.guardBonus;
				}
				if (item.skillBonus != 0) {
					subject.skill += item.skillBonus;
				}
				if (item.speedBonus != 0) {
					subject.speed += item.speedBonus;
				}
				if (item.focusBonus != 0) {
					subject.focus += item.focusBonus;
				}
				if (item.luckBonus != 0) {
					subject.luck += item.luckBonus;
				}
				if (subject.side == 0) {
					((Unit) subject).recalc();
				}
			}
			// Kind 12 subtracts the bonuses and every other kind adds them, and both values are
			// then clamped to 0..max. Example: a kind 12 item with hpBonus 40 used on an actor
			// with 30 hp gives -10, which becomes 0.
			subject.hp += item.kind == 12 ? -item.hpBonus : item.hpBonus;
			subject.mp += item.kind == 12 ? -item.mpBonus : item.mpBonus;
			subject.hp = Math.max(0, Math.min(subject.hp, subject.maxHp));
			subject.mp = (short) Math.max(0, Math.min(subject.mp, subject.maxMp));
		}
		// One copy is taken for the whole group, however many actors were affected.
		removeItemById(item.id);
	}

	/**
	 * Fills sockets[index] of item with addition and adds the socket's bonuses to the host.
	 * Nothing happens when every socket is already used.
	 */
	public static void attachItem(Table item, int index, Table addition) {
		if (item.socketsUsed < item.socketCount) {
			item.socketsUsed++;
			Table brace = new Table();
			brace.load(addition.id);
			// A fresh Table is loaded from the addition's id so the socket holds its own object.
			// The inventory entry passed as addition then loses one copy through removeItem.
			item.sockets[index] = brace;
			item.hpBonus += item.sockets[index].hpBonus;
			item.mpBonus += item.sockets[index].mpBonus;
			item.powerBonus += item.sockets[index].powerBonus;
			item.guardBonus += item.sockets[index].guardBonus;
			item.skillBonus += item.sockets[index].skillBonus;
			item.speedBonus += item.sockets[index].speedBonus;
			item.focusBonus += item.sockets[index].focusBonus;
			item.luckBonus += item.sockets[index].luckBonus;
			// The socket's element replaces the host's element, while element power adds up.
			item.element = item.sockets[index].element;
			item.elementPower += item.sockets[index].elementPower;
			removeItem(addition);
		}
	}

	/**
	 * Takes the piece in sockets[index] off the host and subtracts its bonuses, never letting a
	 * bonus fall below 0. sockets[index] must be filled, since its fields are read. Example: a
	 * host powerBonus of 5, made of 3 of its own plus 2 from the socket, returns to 3.
	 */
	public static void detachItem(Table item, int index) {
		if (item.socketsUsed > 0) {
			item.socketsUsed--;
			item.hpBonus = (short) Math.max(0, item.hpBonus - item.sockets[index].hpBonus);
			item.mpBonus = (short) Math.max(0, item.mpBonus - item.sockets[index].mpBonus);
			item.powerBonus = (short) Math.max(0, item.powerBonus - item.sockets[index].powerBonus);
			item.guardBonus = (short) Math.max(0, item.guardBonus - item.sockets[index].guardBonus);
			item.skillBonus = (short) Math.max(0, item.skillBonus - item.sockets[index].skillBonus);
			item.speedBonus = (short) Math.max(0, item.speedBonus - item.sockets[index].speedBonus);
			item.focusBonus = (short) Math.max(0, item.focusBonus - item.sockets[index].focusBonus);
			item.luckBonus = (short) Math.max(0, item.luckBonus - item.sockets[index].luckBonus);
			// The element is cleared only when the last filled socket goes; while other sockets
			// stay filled it keeps its current value.
			if (item.socketsUsed == 0) {
				item.element = 0;
			}
			item.elementPower = (byte) Math.max(0, item.elementPower - item.sockets[index].elementPower);
			item.sockets[index] = null;
		}
	}

	/**
	 * Adds up Effects.compute for every effect of the skill whose referenced item has kind 1, and
	 * heals target by that sum up to maxHp. The skill's cost is then taken from the caster's mp,
	 * never going below 0. Effects whose item has any other kind add nothing here.
	 */
	public void applyEffect(Actor caster, Actor target, int effectId) {
		int intensity = 0;
		for (int i = 0; i < GameData.skills[effectId].effectCount; i++) {
			if (GameData.items[GameData.skills[effectId].effects[i][0]].kind == 1) {
				intensity += Effects.compute(caster,
						GameData.skills[effectId].effects[i][1]);
			}
		}
		target.hp = Math.min(target.maxHp, target.hp + intensity);
		caster.mp = (short) Math.max(0, caster.mp
				- GameData.skills[effectId].cost);
	}

	/**
	 * Returns how many pages slotCount entries need when the first page holds 3 and each later
	 * page holds 2 more. So up to 3 entries take 1 page, up to 8 take 2, and up to 15 take 3.
	 * Example for 10: the loop takes 9 - 3 = 6, then 6 - 5 = 1, then 1 - 7 = -6, so the result is
	 * 3. Zero or a negative count gives 0.
	 */
	public static int pagesFor(int slotCount) {
		int page = 0;
		int groupSize = 3;
		slotCount--;
		while (slotCount >= 0) {
			slotCount -= groupSize;
			groupSize += 2;
			page++;
		}
		return page;
	}

	/**
	 * Draws one w×h cell of a sprite sheet. The clip is set to the target rectangle and the whole
	 * image is shifted so that point (offsetX, offsetY) lands on (x, y). The clip stays set
	 * afterwards, which is why the other helpers reset it to the full screen before they draw.
	 */
	public static void drawClipped(Image image, int x, int y, int w, int h,
			int offsetX, int offsetY) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - offsetX, y - offsetY, 0);
	}

	// Draws the two ends of a bouncing arrow pair; flags select which ends.
	public static void drawBlink(Image image, int direction, int x, int y,
			int length, int flags) {
		int iw = image.getWidth();
		int ih = image.getHeight();
		// frameCount / 3 % 5 gives 0 to 4, and the two abs steps map those to 0, 1, 2, 1, 0. The
		// arrows therefore move up to 2 pixels out and back over each 15 frames.
		int offset = Math.abs(Math.abs(2 - game.frameCount / 3 % 5) - 2);
		int[] corners = new int[] { 0, 2, 2, 0, 5, 6, 7, 4 };
		graphics.setClip(0, 0, 320, 240);
		// direction / 2 is 0 for directions 0 and 1, which move along x, and 1 for directions 2
		// and 3, which move along y. The near end sits offset pixels before the start, and the far
		// end sits at length - size + offset past it, so the two ends move apart and back
		// together. corners supplies the drawRegion transform for each end.
		if ((flags & 4) != 0 || (flags & 0x10) != 0)
			graphics.drawRegion(image, 0, 0, iw, ih, corners[direction * 2], x
					- offset * (1 - direction / 2), y - offset * (direction / 2),
					0);
		if ((flags & 8) != 0 || (flags & 0x20) != 0)
			graphics.drawRegion(image, 0, 0, iw, ih, corners[direction * 2 + 1],
					x + (length - iw + offset) * (1 - direction / 2), y
							+ (length - ih + offset) * (direction / 2), 0);
	}

	/**
	 * Alignment 0 draws with anchor 0, which the platform treats as top-left. Any other value uses
	 * 17, which is HCENTER | TOP, centering the text on x.
	 */
	public static void drawText(String text, int color, Font font, int x, int y,
			int alignment) {
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(color);
		graphics.setFont(font);
		if (alignment == 0)
			graphics.drawString(text, x, y, 0);
		else
			graphics.drawString(text, x, y, 17);
	}

	/**
	 * Draws one wrapped text slot inside an area of width w and height h. Alignment 0 starts at x,
	 * and any other value centers on x + w / 2. The text is centered vertically on the visible row
	 * count: the smaller of its line count and textRows, or 1 for a single line. Example: h 58
	 * with 5 lines and 3 rows gives y + (58 - 48) / 2 + 2 = y + 7.
	 */
	public static void drawTextList(int x, int y, int w, int h, int slot,
			int alignment, int highlight, int shade, int color, boolean full) {
		sprites.drawLines(textLines[slot], textRows[slot],
				textOffsets[slot], alignment == 0 ? x : x + w / 2,
				y
						+ (h - (textLines[slot].length > 1 ? (textLines[slot].length < textRows[slot]
								? textLines[slot].length
								: textRows[slot]) : 1) * 16) / 2 + 2,
				alignment, highlight, shade, color, full);
	}

	/**
	 * Resets the clip to the full screen first, so a clip left by drawClipped cannot cut the
	 * shape.
	 */
	public static void fillRoundRectColor(int color, int x, int y, int w,
			int h, int arcWidth, int arcHeight) {
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	/**
	 * Alignment 0 puts the rectangle's left edge at x, and any other value centers it on x.
	 * Example: width 108 centered on 160 starts at 106.
	 */
	public static void fillRectColor(int color, int x, int y, int w, int h,
			int alignment) {
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(color);
		if (alignment == 0)
			graphics.fillRect(x, y, w, h);
		else
			graphics.fillRect(x - w / 2, y, w, h);
	}

	/**
	 * Draws the empty bar from the sheet row at offset 33, then overdraws percent pixels of the
	 * filled row chosen by 11 * statIndex. The bar is 100 pixels wide, so one percent is one
	 * pixel. Example: hp 45 of 60 gives 75 pixels. The maximum used must not be 0, or the division
	 * throws. The numbers are drawn 50 pixels to the right.
	 */
	public void drawStatRow(int x, int y, Actor actor, int statIndex) {
		drawClipped(hudImages[0], x, y, 100, 11, 0, 33);
		int percent = 0;
		switch (statIndex) {
		case 0:
			percent = 100 * actor.hp / actor.maxHp;
			break;
		case 1:
			percent = 100 * actor.mp / actor.maxMp;
			break;
		case 2:
			percent = 100 * actor.exp / actor.maxExp;
			break;
		}
		drawClipped(hudImages[0], x, y, percent, 11, 0, 11 * statIndex);
		drawStatValue(x + 50, y, actor, statIndex);
	}

	/**
	 * unit holds four symbols side by side, and iconFrame picks one, which is drawn at x. In mode
	 * 1 only valueL is drawn: alignment 0 ends it at x, and any other value starts it after the
	 * symbol. Otherwise valueL ends at x and valueR starts after the symbol.
	 */
	public void drawPair(int x, int y, Image numbers, Image unit, int mode,
			int alignment, int iconFrame, int valueL, int valueR) {
		int symbolWidth = unit.getWidth() / 4;
		drawClipped(unit, x, y, symbolWidth, unit.getHeight(), iconFrame
				* symbolWidth, 0);
		if (mode == 1) {
			if (alignment == 0)
				drawNumberRight(valueL, x, y, 0, numbers);
			else
				drawNumberAt(valueL, x + symbolWidth, y, 0, numbers);
		} else {
			drawNumberRight(valueL, x, y, 0, numbers);
			drawNumberAt(valueR, x + symbolWidth, y, 0, numbers);
		}
	}

	/**
	 * Shows current and maximum for hp, mp or experience with symbol 3 between them, using the
	 * same statIndex numbering as drawStatRow.
	 */
	public void drawStatValue(int x, int y, Actor actor, int statIndex) {
		switch (statIndex) {
		case 0:
			drawPair(x, y, hudImages[16], hudImages[5], 2, -1, 3, actor.hp, actor.maxHp);
			break;
		case 1:
			drawPair(x, y, hudImages[16], hudImages[5], 2, -1, 3, actor.mp, actor.maxMp);
			break;
		case 2:
			drawPair(x, y, hudImages[16], hudImages[5], 2, -1, 3, actor.exp, actor.maxExp);
			break;
		}
	}

	/**
	 * Draws the 36-pixel message band at y 102 over the background, with a dark and a light border
	 * one pixel apart, and centers content on x 160.
	 */
	public void drawDirtyBox(int[][] content) {
		graphics.setClip(0, 102, 320, 36);
		graphics.drawImage(background, 0, 102, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, 102, 319, 35);
		graphics.setColor(0xae7638);
		graphics.drawRect(1, 103, 317, 33);

		sprites.drawLine(content, 160, 114, 2, 1, 1,
				0xf8dc00, false);
		// In group 0, state 41 also shows focusItem's sell price. State 46 passes the outer test
		// but draws nothing extra.
		if (group == 0 && (state == 41 || state == 46)) {
			if (state == 41) {
				drawNumberAt(focusItem.sellPrice, 88, 115, 0, hudImages[16]);
			}
		}
	}

	/**
	 * Draws a centered message box sized to the lines: height lines × 16 + 20, top (240 - height)
	 * / 2. Example: 3 lines give height 68 and top 86, and the lines start at (240 - 48) / 2 + 2 =
	 * 98 and step down 16 pixels each.
	 */
	public void drawBox(int[][][] lines) {
		graphics.setClip(0, (240 - lines.length * 16 - 20) / 2, 320,
				lines.length * 16 + 20);
		graphics.drawImage(background, 0, (240 - lines.length * 16 - 20) / 2, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, (240 - lines.length * 16 - 20) / 2, 319,
				lines.length * 16 + 20 - 1);
		graphics.setColor(0xae7638);
		graphics.drawRect(1, (240 - lines.length * 16 - 20) / 2 + 1, 317,
				lines.length * 16 + 20 - 3);

		for (int i = 0; i < lines.length; i++) {
			sprites.drawLine(lines[i], 160, (240 - lines.length * 16) / 2
					+ 2 + i * 16, 2, 1, 1, 0xf8dc00, true);
		}
	}

	/**
	 * Draws the coin icon and Unit.gold, starting 34 pixels to its right.
	 */
	public void drawCoin(int x, int y) {
		drawClipped(hudImages[34], x, y, 32, 13, 0, 0);
		drawNumberAt(Unit.gold, x + 34, y + 2, 0, hudImages[16]);
	}

	/**
	 * Units (side 0) show a 55×19 portrait cell chosen by portrait. Other actors show the label
	 * from frameSets[1] at that index.
	 */
	public void drawSlotCard(int x, int y, Actor actor) {
		if (actor.side == 0) {
			drawClipped(hudImages[26], x, y, 55, 19, 0, actor.portrait * 19);
		} else {
			sprites.drawLine(frameSets[1][actor.portrait], x + 20, y, 2, 1, 0,
					0xffffff, true);
		}
	}

	public void drawSlotIcon(int value, int x, int y) {
		drawNumberAt(value, x, y, 0, hudImages[16]);
	}

	/**
	 * When not animated, shows the actor's face cell from a strip of 29-pixel rows. When animated,
	 * units draw their battleSprite, and an Npc stores the frame returned by draw so its animation
	 * moves on between calls.
	 */
	public void drawActorIcon(int x, int y, Actor actor, boolean animated) {
		if (!animated) {
			drawClipped(hudImages[1], x, y, 67, 29, 0, 29 * actor.face);
		} else {
			if (actor.side == 0) {
				Platform.sprites.draw(x, y, ((Unit) actor).battleSprite,
						0, 0, true);
			} else {
				((Npc) actor).frame = Platform.sprites.draw(x, y,
						((Npc) actor).sprite, 0, ((Npc) actor).frame, false);
			}
		}
	}

	/**
	 * Draws a 145-wide frame centered on x. Outside the host's default mode it adds a pair of
	 * horizontal arrows (flags 12 set both ends) and the actor's figure. In the default mode it
	 * shows only the face at x 126.
	 */
	public void drawDetail(int x, int y, Actor actor) {
		drawClipped(hudImages[24], x
				- 72, y, 145, 51, 0, 0);
		graphics.setClip(0, 0, 320, 240);
		if (AppHost.defaultMode != game.mode) {
			drawBlink(hudImages[13], 1, x - 60,
					y + 12, 120, 12);
			Platform.sprites.draw(x, y + 43, actor.figure, 2,
					4, false);
		} else {
			drawActorIcon(126, y + 10, actor, false);
		}
	}

	/**
	 * Draws the two labels from rows 0 and 19 of hudImages[4], then the hp and mp bars to their
	 * right.
	 */
	public void drawCard(int x, int y, Actor actor) {
		drawClipped(hudImages[4], x + 2, y + 7, 42, 19, 0, 0);
		drawClipped(hudImages[4], x + 2, y + 27, 42, 19, 0,
				19);
		drawStatRow(x + 44, y + 14, actor, 0);
		drawStatRow(x + 44, y + 31, actor, 1);
	}

	/**
	 * Sets the fields the row drawers read. rowCount is the number of whole rows that fit,
	 * colOffset centers the content but never goes negative, and rowOffset centers the leftover
	 * height. Example: width 160, height 100, content 144 and row 32 give rowCount 3, colOffset 8
	 * and rowOffset 2.
	 */
	public void setLayout(int width, int height, int contentWidth,
			int rowHeight) {
		rowCount = height / rowHeight;
		colOffset = (width - contentWidth) / 2 < 0 ? 0
				: (width - contentWidth) / 2;
		rowOffset = height % rowHeight / 2;
	}

	/**
	 * allocateTextLines must have created at least slot + 1 slots. The scroll position of the slot
	 * starts again at its first line.
	 */
	public void setTextLines(int[][] text, int width, int height, int slot) {
		textLines[slot] = sprites.wrap(text, width);
		textRows[slot] = sprites.rowsFor(height);
		textOffsets[slot] = 0;
	}

	/**
	 * Replaces all text slots at once, so text set earlier through setTextLines is lost.
	 */
	public void allocateTextLines(int count) {
		textLines = new int[count][][][];
		textRows = new int[count];
		textOffsets = new int[count];
	}

	/**
	 * Draws text slots top to top + count - 1 as rows 32 pixels high. The row for selected gets a
	 * dark bar and color 0, and the other rows are white. Each row's text is centered vertically
	 * like the static drawTextList.
	 */
	public void drawTextRows(int x, int y, int count, int selected, int top) {
		for (int i = 0; i < count; i++) {
			if (i == selected - top) {
				fillRectColor(0x4c1818, x + colOffset,
						y + rowOffset + i * 2 * 16, 144, 32, 0);
				sprites.drawLines(textLines[i + top], textRows[i
						+ top], textOffsets[i + top],
						x + colOffset + 72, y + rowOffset
								+ i * 2 * 16
								+ (32 - (textLines[i + top].length > 1
										? textRows[i + top] : 1) * 16) / 2
								+ 2,
						2, -1, 0, 0, true);
			} else {
				sprites.drawLines(textLines[i + top], textRows[i
						+ top], textOffsets[i + top],
						x + colOffset + 72, y + rowOffset
								+ i * 2 * 16
								+ (32 - (textLines[i + top].length > 1
										? textRows[i + top] : 1) * 16) / 2
								+ 2,
						2, -1, 0, 0xffffff, true);
			}
			// Stops after rowCount rows even when count is larger, so setLayout must have run for
			// the current area.
			if (i == rowCount - 1)
				break;
		}
	}

	/**
	 * Draws labels from frameSets[11] for indices[top..], step pixels apart, stopping after
	 * rowCount rows.
	 */
	public void drawShortRows(int x, int y, int count, int top,
			short[] indices, int step) {
		for (int i = 0; i < count; i++) {
			short index = indices[top + i];
			sprites.drawLine(frameSets[11][index], x, y
					+ i * step, 2, -1, 0, 0xffffff, true);
			if (i == rowCount - 1)
				break;
		}
	}

	/**
	 * Draws 16-pixel rows of item names from frameSets[4] with each item's stock, highlighting the
	 * selected row with a dark bar behind it.
	 */
	public void drawItemRows(int x, int y, int count, int selected, int top,
			Table[] itemTable) {
		for (int i = 0; i < count; i++) {
			if (i == selected - top) {
				fillRectColor(0x4c1818, x + colOffset - 1, y
						+ rowOffset + i * 16, 78, 16, 0);
			}
			sprites.drawLine(frameSets[4][itemTable[i + top].id],
					x + colOffset, y + rowOffset + i * 16
							+ 2,
					0, -1, 0, 0xffffff, true);
			drawPair(x + colOffset + 63, y + rowOffset + i
					* 16 + 3, hudImages[16], hudImages[5], 1, 1, 2,
					itemTable[i + top].stock, -1);
			if (i == rowCount - 1)
				break;
		}
	}

	/**
	 * Draws skill names from frameSets[2] by skill id, with each skill's cost ending at x + 105.
	 * When paired is set the names use color 0x00ff00 and the last drawLine flag is off.
	 */
	public void drawShopRows(int x, int y, int count, int top,
			short[][] indices, boolean paired, int step) {
		for (int i = 0; i < count; i++) {
			sprites.drawLine(frameSets[2][indices[i + top][0]], x,
					y + i * step, 0, -1, 0,
					paired ? 0xff00 : 0xffffff, !paired);
			drawNumberRight(GameData.skills[indices[i + top][0]].cost,
					x + 105, y + i * step, 0, hudImages[16]);
			if (i == rowCount - 1)
				break;
		}
	}

	/**
	 * Draws rows from a Vector of Table items starting at index top. The right-hand column depends
	 * on group, state and layout. count must not exceed list.size() - top, and rowCount still
	 * limits how many rows are drawn.
	 */
	public void drawVectorRows(int x, int y, int count, int top,
			Vector list, int step, int alignment) {
		if (count == 0)
			return;
		for (int i = 0; i < count; i++) {
			Table item = (Table) list.elementAt(top + i);
			// An item whose socket at SlotPool.socketIndex is filled uses its joined label from
			// partyFrames at the same list index, so buildPartyFrames must have run on this same
			// list.
			if (item.sockets == null || item.sockets[SlotPool.socketIndex] == null) {
				sprites.drawLine(frameSets[4][item.id],
						x - 10, y + i * step, alignment, -1, 0, 0xffffff,
						true);
			} else {
				sprites.drawLine(partyFrames[top + i], x
						- 10, y + i * step, alignment, -1, 0, 0xffffff, true);
			}
			// State 14 shows a single unit's list from the fillSlot methods. compare is 0 when the
			// unit holds its default piece and 1 otherwise, which is the row where the fill method
			// placed the equipped piece. That row gets a marker, later rows show counts, and the
			// default copy before it shows nothing.
			if (group == 0 && state == 14) {
				switch (SlotPool.equipSlot) {
				case 0:
					if (SlotPool.activeUnit.weaponId == SlotPool.activeUnit.defaultWeaponId) {
						drawSlotLine(i, top, x, y, item.count, 0, step);
					} else {
						drawSlotLine(i, top, x, y, item.count, 1, step);
					}
					break;
				case 1:
					if (SlotPool.activeUnit.armorId == SlotPool.activeUnit.defaultArmorId) {
						drawSlotLine(i, top, x, y, item.count, 0, step);
					} else {
						drawSlotLine(i, top, x, y, item.count, 1, step);
					}
					break;
				case 2:
					if (SlotPool.activeUnit.accessoryId == SlotPool.activeUnit.defaultAccessoryId) {
						drawSlotLine(i, top, x, y, item.count, 0, step);
					} else {
						drawSlotLine(i, top, x, y, item.count, 1, step);
					}
					break;
				case 3:
					if (SlotPool.activeUnit.charmId == SlotPool.activeUnit.defaultCharmId) {
						drawSlotLine(i, top, x, y, item.count, 0, step);
					} else {
						drawSlotLine(i, top, x, y, item.count, 1, step);
					}
					break;
				}
			} else {
				// In these states, layouts 0 to 3 are the four equipment slots. States 79, 27 and
				// 30 show counts, states 78 and 26 show prices, states 28 and 29 show nothing, and
				// the remaining state, 15, uses the party marker layout.
				if (group == 0
						&& (state == 15 || state == 79 || state == 27
								|| state == 30 || state == 78 || state == 28
								|| state == 26 || state == 29)) {
					switch (layout) {
					case 0:
						if (state == 79 || state == 78 || state == 28
								|| state == 26 || state == 27 || state == 29
								|| state == 30) {
							if (state != 78 && state != 28 && state != 26
									&& state != 29) {
								drawPair(x + 70, y + i * step,
										hudImages[16], hudImages[5], 1, 1, 2,
										item.count, -1);
							} else if (state == 78 || state == 26) {
								drawNumberAt(item.price,
										x + 70, y + i * step, 0,
										hudImages[16]);
							}
						} else {
							// Counts party members with a non-default weapon. fillSlotA with index
							// units.length lists those pieces first, so exactly that many leading
							// rows get the marker.
							int equippedCount = 0;
							for (int j = 0; j < partySize; j++) {
								if (units[partyIndices[j]].weaponId != units[partyIndices[j]].defaultWeaponId)
									equippedCount++;
							}
							drawSlotLine(i, top, x + 18, y, item.count,
									equippedCount);
						}
						break;
					case 1:
						if (state == 79 || state == 78 || state == 28
								|| state == 26 || state == 27 || state == 29
								|| state == 30) {
							if (state != 78 && state != 28 && state != 26
									&& state != 29) {
								drawPair(x + 70, y + i * step,
										hudImages[16], hudImages[5], 1, 1, 2,
										item.count, -1);
							} else if (state == 78 || state == 26) {
								drawNumberAt(item.price,
										x + 70, y + i * step, 0,
										hudImages[16]);
							}
						} else {
							int equippedCount = 0;
							for (int j = 0; j < partySize; j++) {
								if (units[partyIndices[j]].armorId != units[partyIndices[j]].defaultArmorId)
									equippedCount++;
							}
							drawSlotLine(i, top, x + 18, y, item.count,
									equippedCount);
						}
						break;
					case 2:
						if (state == 79 || state == 78 || state == 28
								|| state == 26 || state == 27 || state == 29
								|| state == 30) {
							if (state != 78 && state != 28 && state != 26
									&& state != 29) {
								drawPair(x + 70, y + i * step,
										hudImages[16], hudImages[5], 1, 1, 2,
										item.count, -1);
							} else if (state == 78 || state == 26) {
								drawNumberAt(item.price,
										x + 70, y + i * step, 0,
										hudImages[16]);
							}
						} else {
							int equippedCount = 0;
							for (int j = 0; j < partySize; j++) {
								if (units[partyIndices[j]].accessoryId != units[partyIndices[j]].defaultAccessoryId)
									equippedCount++;
							}
							drawSlotLine(i, top, x + 18, y, item.count,
									equippedCount);
						}
						break;
					case 3:
						if (state == 79 || state == 78 || state == 28
								|| state == 26 || state == 27 || state == 29
								|| state == 30) {
							if (state != 78 && state != 28 && state != 26
									&& state != 29) {
								drawPair(x + 70, y + i * step,
										hudImages[16], hudImages[5], 1, 1, 2,
										item.count, -1);
							} else if (state == 78 || state == 26) {
								drawNumberAt(item.price,
										x + 70, y + i * step, 0,
										hudImages[16]);
							}
						} else {
							int equippedCount = 0;
							for (int j = 0; j < partySize; j++) {
								if (units[partyIndices[j]].charmId != units[partyIndices[j]].defaultCharmId)
									equippedCount++;
							}
							drawSlotLine(i, top, x + 18, y, item.count,
									equippedCount);
						}
						break;
					// Layouts 4 to 7 have no party rows: states 78 and 26 show the price, states
					// 28 and 29 show nothing, and every other state shows the count.
					case 4:
					case 5:
					case 6:
					case 7:
						if (state != 78 && state != 28 && state != 26
								&& state != 29) {
							drawPair(x + 70, y + i * step, hudImages[16],
									hudImages[5], 1, 1, 2, item.count, -1);
						} else if (state == 78 || state == 26) {
							drawNumberAt(item.price, x + 70, y + i * step,
									0, hudImages[16]);
						}
						break;
					}
				} else {
					drawPair(x + 70, y + i * step, hudImages[16],
							hudImages[5], 1, 1, 2, item.count, -1);
				}
			}
			if (i == rowCount - 1)
				break;
		}
	}

	/**
	 * row + top equal to compare gets the marker cell, later rows get the count, and earlier rows
	 * get nothing.
	 */
	private void drawSlotLine(int row, int top, int x, int y, byte count,
			int compare, int step) {
		if (row + top == compare) {
			drawClipped(hudImages[23],
					x + colOffset + 55 - 20,
					y + rowOffset + row * step, 11, 11, 0, 0);
		} else if (row + top > compare) {
			drawPair(x + colOffset + 55 - 20, y + rowOffset
					+ row * 25, hudImages[16], hudImages[5], 1, 1,
					2, count, -1);
		}
	}

	/**
	 * Rows before equipped get the marker, and every other row gets the item count.
	 */
	private void drawSlotLine(int row, int top, int x, int y, byte count,
			int equipped) {
		if (row + top < equipped) {
			drawClipped(hudImages[23], x
					+ colOffset + 100, y + rowOffset + row
					* 16 + 2, 11, 11, 0, 0);
		} else {
			drawPair(x + colOffset + 100, y + rowOffset
					+ row * 16 + 3, hudImages[16], hudImages[5], 1,
					1, 2, count, -1);
		}
	}

	/**
	 * Draws the item view from selectedItem; target only decides whether the bonus body and text
	 * area are drawn, which happens when it is a Table. selectedItem must not be null, because its
	 * id is read before the later null test.
	 */
	public void drawItemCard(int x, int y, Object target) {
		drawCharacters(x, y, 0x33ebff);
		drawClipped(hudImages[6], 83, y + 8, 153, 24, 0, 0);
		sprites.drawLine(frameSets[4][selectedItem.id], x + 88,
				y + 14, 2, -1, 0, 0, true);
		if (target instanceof Table) {
			fillRectColor(0x226d6e, x
					+ 13, y + 35, 150, 75, 0);
			fillRectColor(0x226d6e, x
					+ 13, y + 35, 150, 75, 0);

			if (selectedItem != null)
				drawItemBody(selectedItem, x
						+ 20, y + 36);

			drawClipped(hudImages[6], 83, y + 35
					+ 78, 153, 24, 0, 0);
			fillRectColor(0x226d6e, x + 20, y + 35
					+ 82 + 22, 136, 58, 0);

			fillRectColor(0x226d6e, x + 20, y + 35
					+ 82 + 22, 136, 58, 0);
			drawTextList(x + 20 + 6, y + 35
					+ 82 + 22, 124, 58, 0, 0, -1, 0, 0xffffff, true);
		}
	}

	/**
	 * Same drawing as drawItemCard with a typed parameter. The instanceof test is true for any
	 * non-null item, so the body is drawn unless item is null, and the contents still come from
	 * selectedItem.
	 */
	public void drawItemCardT(int x, int y, Table item) {
		drawCharacters(x, y, 0x33ebff);
		drawClipped(hudImages[6], 83, y + 8, 153, 24, 0, 0);
		sprites.drawLine(frameSets[4][selectedItem.id], x + 88,
				y + 14, 2, -1, 0, 0, true);
		if (item instanceof Table) {
			fillRectColor(0x226d6e, x
					+ 13, y + 35, 150, 75, 0);
			fillRectColor(0x226d6e, x
					+ 13, y + 35, 150, 75, 0);

			if (selectedItem != null)
				drawItemBody(selectedItem, x
						+ 20, y + 36);

			drawClipped(hudImages[6], 83, y + 35
					+ 78, 153, 24, 0, 0);
			fillRectColor(0x226d6e, x + 20, y + 35
					+ 82 + 22, 136, 58, 0);

			fillRectColor(0x226d6e, x + 20, y + 35
					+ 82 + 22, 136, 58, 0);
			drawTextList(x + 20 + 6, y + 35
					+ 82 + 22, 124, 58, 0, 0, -1, 0, 0xffffff, true);
		}
	}

	/**
	 * Shows up to four positive bonuses in two columns 73 pixels apart and rows 15 pixels apart,
	 * in the order hp, mp, power, guard, focus, skill, speed, luck. icons maps position to icon
	 * cell one to one. Example: hp 10, power 3 and luck 2 fill positions 0, 1 and 2, at (x, y), (x
	 * + 73, y) and (x, y + 15).
	 */
	public void drawItemBody(Table item, int x, int y) {
		int[] values = new int[] { item.hpBonus, item.mpBonus, item.powerBonus, item.guardBonus,
				item.focusBonus, item.skillBonus, item.speedBonus, item.luckBonus };
		int[] icons = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		int index = 0;
		int shown = 0;
		for (int i = 0; i < 8; i++) {
			if (values[i] > 0 && shown < 4) {
				drawClipped(hudImages[33], x + 73
						* (index % 2), y + 15 * (index
						/ 2), 25, 13, 0, icons[i] * 13 * 1);
				drawClipped(hudImages[5], x + 34 + 73
						* (index % 2) - 7, y + 2 + 15 * (index
						/ 2), 7, 10, 0, 0);
				drawNumberAt(values[i], x + 34 + 73
						* (index % 2), y + 3 + 15 * (index
						/ 2), 0, hudImages[16]);
				index++;
				shown++;
			}
		}
	}

	/**
	 * Badges are 64-pixel-wide cells side by side, selected by index.
	 */
	public void drawBadge(int x, int y, int index) {
		drawClipped(hudImages[3], x, y, 64, 26,
				index * 64 * 1, 0);
	}

	/**
	 * Draws the four corner sprites 350 to 353 and keeps each returned frame in its button field,
	 * so every call continues their animation.
	 */
	public void loadButtons() {
		buttonA = Platform.sprites.draw(5, 5, 350, 0, buttonA, false);
		buttonB = Platform.sprites.draw(280, 5, 351, 0, buttonB,
				false);
		buttonC = Platform.sprites.draw(287, 212, 352, 0, buttonC,
				false);
		buttonD = Platform.sprites.draw(5, 212, 353, 0, buttonD, false);
	}

	/**
	 * Draws one 104×153 region four times around the point (x + 88, y + 102). The transforms are
	 * mirror-rot180, none, rot180 and mirror, and the anchors are bottom-right, top-right,
	 * bottom-left and top-left, so the copies form a symmetric panel centered on that point.
	 * Badges 0 and 1 then go in the bottom corners.
	 */
	public void drawCharacters(int x, int y, int color) {
		graphics.setClip(0, 0, 320, 240);
		graphics.drawRegion(hudImages[18], 0, 0, 104, 153,
				1, x + 88, y + 102, 56 - 16);
		graphics.drawRegion(hudImages[18], 0, 0, 104, 153, 0,
				x + 88, y + 102, 40 - 16);
		graphics.drawRegion(hudImages[18], 0, 0, 104, 153,
				3, x + 88, y + 102,
				52 - 16);
		graphics.drawRegion(hudImages[18], 0, 0, 104, 153,
				2, x + 88, y + 102, 36 - 16);
		drawBadge(0, 214, 0);
		drawBadge(256, 214, 1);
	}

	/**
	 * Shows a unit's skills. The framed list and drawShopRows share cursor and scrollOffset,
	 * vertical arrows (flags 48 set both ends) mark the scroll, and text slot 0 fills the
	 * description box.
	 */
	public void drawUnitPanel(Actor actor, int x, int y, boolean highlighted) {
		drawCharacters(x, y, 0x33a4d3);
		drawDetail(160, y, actor);
		drawTextList(160, y + 150 - 9, 25, 3, 110,
				20, null, cursor, scrollOffset, null,
				hudImages[7], hudImages[6]);

		drawShopRows(110, y + 86 - 9, actor.skillCount, scrollOffset,
				actor.skills, highlighted, 25);

		drawBlink(hudImages[13], 3, 145, y
				+ 65 - 9, 115, 48);
		fillRectColor(0x226d6e, x + 19, y + 159
				+ 15 - 9, 138, 35, 0);
		drawTextList(x + 20, y + 160 + 15 - 9, 136,
				33, 0, 0, -1, 0, 0xffffff, true);
	}

	/**
	 * Shows the active unit's four equipped pieces, one row each, with the equipment slot list
	 * driven by SlotPool.equipSlot. spread is never changed, so every row is placed from y alone.
	 */
	public void drawPartyPanel(int x, int y, int index, int selected) {
		drawCharacters(x, y, 0x33a4d3);
		drawDetail(160, y, units[partyIndices[index]]);

		drawTextList(x + 108, y + 166 - 17, 24, 4,
				77, 20, null, SlotPool.equipSlot, scrollOffset, null,
				hudImages[8], hudImages[9]);

		drawBar(x + 13, y + 75 - 17);
		int spread = 0;
		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				drawEquipRow(x + 14, y
						- spread, i, SlotPool.activeUnit.weapon);
				break;
			case 1:
				drawEquipRow(x + 14, y
						- spread, i, SlotPool.activeUnit.armor);
				break;
			case 2:
				drawEquipRow(x + 14, y
						- spread, i, SlotPool.activeUnit.accessory);
				break;
			case 3:
				drawEquipRow(x + 14, y
						- spread, i, SlotPool.activeUnit.charm);
			}
		}
		fillRectColor(0x226d6e, x + 19, y + 159
				+ 15 - 17, 138, 35, 0);
		// Indexed by selected, which must be 0 to 3 in the order weapon, armor, accessory, charm.
		// selectedItem is only tested for null; the bonuses shown are the active unit's piece.
		Table[] array = new Table[] { SlotPool.activeUnit.weapon,
				SlotPool.activeUnit.armor, SlotPool.activeUnit.accessory,
				SlotPool.activeUnit.charm };
		if (selectedItem != null)
			drawItemBody(array[selected], x + 19,
					y + 159 + 15 - 16);
	}

	private void drawBar(int x, int y) {
		drawClipped(hudImages[36], x, y, 31, 92, 0, 0);
	}

	/**
	 * Items with a filled socket at SlotPool.socketIndex use the joined label from partyFrames,
	 * picked by slot category instead of list position.
	 */
	private void drawEquipRow(int x, int y, int index, Table item) {
		if (item.sockets == null || item.sockets[SlotPool.socketIndex] == null) {
			sprites.drawLine(frameSets[4][item.id], x + 95,
					y + 80 - 17 + index * 24, 2, -1, 0,
					index == SlotPool.equipSlot ? 0xffffff : 0xffffff,
					index != SlotPool.equipSlot);
		} else {
			// Maps item kind to slot category: 0 to 2 give 0, 3 and 4 give 1, 5 and 6 give 2, and
			// 7 gives 3. partyFrames must therefore have been built from a four-entry list in
			// weapon, armor, accessory, charm order.
			int id = 0;
			switch (item.kind) {
			case 0:
			case 1:
			case 2:
				id = 0;
				break;
			case 3:
			case 4:
				id = 1;
				break;
			case 5:
			case 6:
				id = 2;
				break;
			case 7:
				id = 3;
				break;
			}
			sprites.drawLine(partyFrames[id], x + 95,
					y + 80 - 17 + index * 24, 2, -1, 0,
					index == SlotPool.equipSlot ? 0xffffff : 0xffffff,
					index != SlotPool.equipSlot);
		}
	}

	/**
	 * Lists shopList with labels centered on 160 (alignment 2) and shows selectedItem's bonuses in
	 * the box below.
	 */
	public void drawSkillPanel(int x, int y, int slot, boolean highlighted) {
		drawCharacters(x, y, 0x33a4d3);

		drawTextList(160, y + 145 - 22, 25, 5, 99,
				20, null, cursor, scrollOffset, null,
				hudImages[7], hudImages[6]);
		drawVectorRows(160, y + 30 - 22, shopList.size(),
				scrollOffset, shopList, 25, 2);
		fillRectColor(0x226d6e, x + 18, y + 160 - 22, 140,
				37, 0);
		fillRectColor(0x226d6e, x + 19, y + 161 - 22, 138,
				35, 0);
		if (selectedItem != null)
			drawItemBody(selectedItem, x + 20, y
					+ 160 - 21);
		drawClipped(hudImages[14], 108, y + 210
				- 22, 103, 13, 0, 0);
	}

	/**
	 * subMode 73 shows 3 rows raised by 45 pixels instead of 7, and the list then reads labels
	 * shifted by four entries. The gold amount is drawn below the list.
	 */
	public void drawListPanel(int x, int y, int[] slotIds, int cursor,
			int scrollOffset) {
		drawCharacters(x, y, 0x33a4d3);
		if (subMode != 73) {
			drawTextList(160, y + 160 + 2 + 11, 25, 7,
					77, 20, slotIds, cursor, scrollOffset,
					hudImages[30], hudImages[7], hudImages[6]);
		} else {
			drawTextList(160, y + 160 + 2 + 11 - 45, 25,
					3, 77, 20, slotIds, cursor,
					scrollOffset, hudImages[30], hudImages[7], hudImages[6]);
		}
		fillRectColor(0x226c6e, 160, y + 204 - 22, 108, 18,
				2);
		fillRectColor(0x226c6e, 160, y + 204 + 1 - 22,
				106, 16, 2);
		drawCoin(x + 47, y + 204 + 3 - 22);
	}

	public void drawScrollPanel(int x, int y, int[] slotIds, int cursor,
			int scrollOffset) {
		drawCharacters(x, y, 0x33a4d3);
		drawTextList(160, y + 160, 30, 4, 77, 20, slotIds,
				cursor, scrollOffset, hudImages[30], hudImages[7],
				hudImages[6]);
	}

	/**
	 * For layout 4 and above the box shows text slot 0, and for lower layouts it shows the
	 * selected item's bonuses.
	 */
	public void drawCountPanel(int x, int y, int selected, int top) {
		drawCharacters(x, y, 0x33a4d3);

		drawTextList(160, y + 145 - 22, 25, 5, 99,
				20, null, selected, top, null,
				hudImages[7], hudImages[6]);
		drawVectorRows(115, y + 30 - 22, shopList.size(),
				scrollOffset, shopList, 25, 0);
		fillRectColor(0x226d6e, x + 15, y + 160 - 22, 145,
				37, 0);
		fillRectColor(0x226d6e, x + 15, y + 161 - 22, 145,
				35, 0);

		if (selectedItem != null) {
			if (layout >= 4) {
				drawTextList(x + 20, y + 160 - 21, 136,
						33, 0, 0, -1, 0, 0xffffff, true);
			} else {
				drawItemBody(selectedItem, x + 20, y
						+ 160 - 21);
			}
		}

		drawClipped(hudImages[14], 108, y + 210
				- 22, 103, 13, 0, 0);
	}

	/**
	 * Same as drawCountPanel, but subMode 73 also switches the box to text, and the gold amount is
	 * added below.
	 */
	public void drawStageList(int x, int y, int selected, int top) {
		drawCharacters(x, y, 0x33a4d3);
		drawTextList(160, y + 145 - 22, 25, 5, 99,
				20, null, selected, top, null,
				hudImages[7], hudImages[6]);
		drawVectorRows(115, y + 30 - 22, shopList.size(),
				scrollOffset, shopList, 25, 0);
		fillRectColor(0x226d6e, x + 18, y + 160 - 22, 140,
				37, 0);
		fillRectColor(0x226d6e, x + 19, y + 161 - 22, 138,
				35, 0);
		if (selectedItem != null) {
			if (subMode == 73) {
				drawTextList(x + 20, y + 160 - 21, 136,
						33, 0, 0, -1, 0, 0xffffff, true);
			} else if (layout >= 4) {
				drawTextList(x + 20, y + 160 - 21, 136,
						33, 0, 0, -1, 0, 0xffffff, true);
			} else {
				drawItemBody(selectedItem, x + 20, y
						+ 160 - 21);
			}
		}
		fillRectColor(0x226c6e, 160, y + 204 - 22, 108, 18,
				2);
		fillRectColor(0x226c6e, 160, y + 204 + 1 - 22,
				106, 16, 2);
		drawCoin(x + 47, y + 204 + 3 - 22);
	}

	/**
	 * Draws the quantity band: SlotPool.amount ends at x + 112 inside a dark cell framed by
	 * horizontal arrows, and SlotPool.price starts at x + width - 65.
	 */
	public void drawAmountBar(int x, int y, int width, int height) {
		graphics.setClip(0, 102, 320, 36);
		graphics.drawImage(background, 0, 102, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, 102, 319, 35);
		graphics.setColor(0xae7638);
		graphics.drawRect(1, 103, 317, 33);

		sprites.drawLine(frameSets[20][23], x + 45, y + (height - 12) / 2,
				0, 1, 0, 0xffffff, true);
		fillRectColor(0x4c1818, x + 95, y + (height - 16) / 2, 20, 16, 0);
		drawBlink(hudImages[12], 1, x + 80, y + 15, 48, 12);
		drawNumberRight(SlotPool.amount, x + 112, y + 15, 0, hudImages[16]);
		sprites.drawLine(frameSets[20][22], x + width - 95,
				y + (height - 12) / 2, 0, 1, 0, 0xf7cc28, true);
		drawNumberAt(SlotPool.price, x + width - 65, y + 15, 0,
				hudImages[16]);
	}

	/**
	 * Lists shopList and shows text slot 0 when an item is selected.
	 */
	public void drawOptionsPanel(int x, int y, int selected, int top) {
		drawCharacters(x, y, 0x33a4d3);

		drawTextList(160, y + 145, 25, 5, 99, 20, null,
				selected, top, null, hudImages[7], hudImages[6]);
		drawVectorRows(115, y + 30, shopList.size(),
				scrollOffset, shopList, 25, 0);
		fillRectColor(0x226d6e, x + 18, y + 161, 140,
				37, 0);
		fillRectColor(0x226d6e, x + 19, y + 162, 138,
				35, 0);
		if (selectedItem != null)
			drawTextList(x + 20, y + 160, 136,
					33, 0, 0, -1, 0, 0xffffff, true);
	}

	/**
	 * Draws a 140-pixel band with two counters from Npc and, when Help.rewards exists, its rows
	 * driven by cursor and scrollOffset.
	 */
	public void drawHeader(int x, int y, int width, int height) {
		graphics.setClip(0, y, 320, 140);
		graphics.drawImage(background, 0, y, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, y, 319, 139);
		graphics.setColor(0xae7638);
		graphics.drawRect(1, y + 1, 317, 137);

		sprites.drawLine(frameSets[20][25], x + width / 2,
				y + 5, 2, 1, 0, 0xffffff, true);
		sprites.drawLine(frameSets[20][24], x + 13,
				y + 22, 0, 1, 0, 0xffffff, true);
		drawNumberAt(Npc.winCount, x + 45, y
				+ 23, 0, hudImages[16]);
		sprites.drawLine(frameSets[20][20], x + 13,
				y + 40, 0, 1, 0, 0xffffff, true);
		drawNumberAt(Npc.rewardCount, x + 45, y + 41, 0,
				hudImages[16]);
		if (Help.rewards != null) {
			drawItemRows(x + 12, y + 58, Help.rewards.length,
					cursor, scrollOffset, Help.rewards);
		}
	}

	/**
	 * For each stat, shows to the left of the symbol how far the unit's value is above its row in
	 * GameData.baseStats, and the base value to the right. A negative difference draws no digits,
	 * because drawNumberRight only loops over positive values.
	 */
	public void drawUnitStats(int x, int y, Unit unit) {
		graphics.setClip(0, y, 320, 140);
		graphics.drawImage(background, 0, y, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, y, 319, 139);
		graphics.setColor(0xae7638);
		graphics.drawRect(1, y + 1, 317, 137);

		drawSlotCard(x + 5, y + 6, unit);
		drawClipped(hudImages[4], x + 5, y + 27,
				42, 19, 0, 0);
		drawClipped(hudImages[4], x + 5, y + 47,
				42, 19, 0, 19);
		drawNumberRight(unit.maxHp - GameData.baseStats[unit.baseIndex][0], x + 75,
				y + 34, 0, hudImages[16]);
		drawNumberRight(unit.maxMp - GameData.baseStats[unit.baseIndex][1], x + 75,
				y + 54, 0, hudImages[16]);
		drawPair(x + 76, y + 34, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][0],
				-1);
		drawPair(x + 76, y + 54, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][1],
				-1);

		for (int i = 0; i < 3; i++) {
			fillRectColor(0x4c1818, x + 46,
					y + 138 - 70 + i * 20, 29, 13, 0);
			fillRectColor(0x4c1818, x + 132,
					y + 138 - 70 + i * 20, 29, 13, 0);
			drawClipped(hudImages[4], x + 95,
					y + 134 - 70 + 20 * i, 42, 19, 0,
					19 * (6 + i));
			drawClipped(hudImages[4], x + 5,
					y + 134 - 70 + 20 * i, 42, 19, 0,
					19 * (3 + i));
		}

		drawNumberRight(unit.power - GameData.baseStats[unit.baseIndex][2], x + 74,
				y + 160 - 70, 0, hudImages[16]);
		drawNumberRight(unit.guard - GameData.baseStats[unit.baseIndex][3], x + 74,
				y + 140 - 70, 0, hudImages[16]);
		drawNumberRight(unit.skill - GameData.baseStats[unit.baseIndex][4], x + 160,
				y + 160 - 70, 0, hudImages[16]);
		drawNumberRight(unit.speed - GameData.baseStats[unit.baseIndex][5], x + 160,
				y + 140 - 70, 0, hudImages[16]);
		drawNumberRight(unit.focus - GameData.baseStats[unit.baseIndex][6], x + 74,
				y + 180 - 70, 0, hudImages[16]);
		drawNumberRight(unit.luck - GameData.baseStats[unit.baseIndex][7], x + 160,
				y + 180 - 70, 0, hudImages[16]);
		drawPair(x + 161, y + 180 - 70, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][7],
				-1);
		drawPair(x + 75, y + 180 - 70, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][6],
				-1);
		drawPair(x + 161, y + 140 - 70, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][5],
				-1);
		drawPair(x + 161, y + 160 - 70, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][4],
				-1);
		drawPair(x + 75, y + 140 - 70, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][3],
				-1);
		drawPair(x + 75, y + 160 - 70, hudImages[16],
				hudImages[5], 1, 1, 0, GameData.baseStats[unit.baseIndex][2],
				-1);
	}

	/**
	 * Shows the fixed label and the name of the unit's most recently added skill, so skillCount
	 * must be at least 1.
	 */
	public void drawBannerUnit(int x, int y, int width, int height,
			Unit unit) {
		graphics.setClip(0, 102, 320, 36);
		graphics.drawImage(background, 0, 102, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, 102, 319, 35);
		graphics.setColor(0xae7638);
		graphics.drawRect(1, 103, 317, 33);

		sprites.drawLine(frameSets[20][25], x + width / 2,
				y + (height - 32) / 2 + 2, 2, 1, 0, 0xffffff, true);
		sprites.drawLine(frameSets[2][unit.skills[unit.skillCount - 1][0]],
				x + width / 2, y + height / 2 + 2, 2, 1,
				0, 0xf4c72c, true);
	}

	/**
	 * Shows a party member's portrait, level, six raw stats and bars for hp, mp and experience.
	 * slot indexes partyIndices, not units.
	 */
	public void drawUnitDetail(int x, int y, byte slot, int id,
			boolean flag) {
		drawCharacters(x, y, 0x33a4d3);
		drawDetail(160, y, units[partyIndices[slot]]);
		drawClipped(hudImages[26], x + 16, y + 52,
				55, 19, 0, units[partyIndices[slot]].portrait * 19);
		drawClipped(hudImages[4], x + 103, y + 52,
				42, 19, 0, 171);
		drawSlotIcon((int) units[partyIndices[slot]].level, x
				+ 148, y + 60);
		fillRectColor(0x572620, x + 16, y + 71, 142,
				125, 0);
		fillRectColor(0x8e5c42, x + 17, y + 72, 140,
				123, 0);
		for (int i = 0; i < 3; i++) {
			fillRectColor(0x4c1818, x + 58,
					y + 138 + i * 20, 29, 13, 0);
			fillRectColor(0x4c1818, x + 124,
					y + 138 + i * 20, 29, 13, 0);
			drawClipped(hudImages[4], x + 17,
					y + 73 + 20 * i, 42, 19, 0, 19 * i);
			drawClipped(hudImages[4], x + 87,
					y + 134 + 20 * i, 42, 19, 0, 19 * (6 + i));
			drawClipped(hudImages[4], x + 17,
					y + 134 + 20 * i, 42, 19, 0, 19 * (3 + i));
		}
		drawNumberRight(units[partyIndices[slot]].power, x + 86, y
				+ 160, 0, hudImages[16]);
		drawNumberRight(units[partyIndices[slot]].guard, x + 86, y
				+ 140, 0, hudImages[16]);
		drawNumberRight(units[partyIndices[slot]].skill, x + 152, y
				+ 160, 0, hudImages[16]);
		drawNumberRight(units[partyIndices[slot]].speed, x + 152, y
				+ 140, 0, hudImages[16]);
		drawNumberRight(units[partyIndices[slot]].focus, x + 86, y
				+ 180, 0, hudImages[16]);
		drawNumberRight(units[partyIndices[slot]].luck, x + 152, y
				+ 180, 0, hudImages[16]);
		drawStatRow(x + 55, y + 77, units[partyIndices[slot]], 0);
		drawStatRow(x + 55, y + 97, units[partyIndices[slot]], 1);
		drawStatRow(x + 55, y + 117, units[partyIndices[slot]], 2);
	}

	/**
	 * SlotPool.tab selects the scene's first list (0) or second list (1). The rows and text slot 0
	 * appear only when that list is not empty.
	 */
	public void drawTitleBar(int x, int y, boolean clip) {
		drawCharacters(x, y, 0x33a4d3);
		drawClipped(hudImages[39], 142, y + 25 - 4,
				36, 17, 0, SlotPool.tab * 17);
		drawBlink(hudImages[13], 1, x + 50,
				y + 17, 76, 12);
		drawTextList(160, y + 118, 25, 3, 110,
				20, null, cursor, scrollOffset, null,
				hudImages[7], hudImages[6]);
		fillRectColor(0x226d6e, x + 18, y + 138, 140,
				57, 0);
		fillRectColor(0x226d6e, x + 19, y + 139, 138,
				55, 0);
		if ((SlotPool.tab == 0 && game.scene.firstList.length > 0)
				|| (SlotPool.tab == 1 && game.scene.secondList.length > 0)) {
			drawShortRows(160, y + 53, SlotPool.tab == 0 ? game.scene.firstList.length : game.scene.secondList.length, scrollOffset, SlotPool.tab == 0 ? game.scene.firstList : game.scene.secondList, 25);
			drawTextList(x + 20, y + 140, 136, 53, 0, 0,
					-1, 0, 0xffffff, true);
		}
	}

	public void drawPlainList(int x, int y, int[] options, int cursor,
			int scrollOffset) {
		drawCharacters(x, y, 0);
		drawTextList(160, y + 140, 25, 4, 77, 19, options,
				cursor, hudImages[21], hudImages[7], hudImages[6]);
	}

	/**
	 * Shows the framed list with the page label cell chosen by SlotPool.page.
	 */
	public void drawMenuList(int x, int y, int[] slotIds, int cursor,
			int offset) {
		drawCharacters(x, y, 0);
		drawTextList(160, y + 160 + 2 + 11, 25, 7,
				77, 20, slotIds, cursor, offset,
				hudImages[10], hudImages[7], hudImages[6]);

		fillRectColor(0x216c6e, 96, y + 179, 127,
				18, 0);

		drawClipped(hudImages[31], 123, y
				+ 181, 73, 13, 0, SlotPool.page * 13);
	}

	/**
	 * The footer label cell follows cursor directly, one 13-pixel cell per position.
	 */
	public void drawSelectPanel(int x, int y, int[] labels, int cursor,
			int scrollOffset) {
		drawCharacters(x, y, 0x36e8ff);
		drawTextList(160, y + 204 - 80, 40, 2,
				77, 20, labels, cursor, scrollOffset,
				hudImages[40], hudImages[7], hudImages[6]);
		drawBlink(hudImages[13], 3, 145, y + 37,
				125, 48);
		fillRectColor(0x216c6e, 96, y + 160, 127,
				18, 0);
		drawClipped(hudImages[43], 123, y
				+ 162, 73, 13, 0, cursor * 13);
	}

	/**
	 * The footer label cell is SlotPool.page + 2 in the same sheet that drawPointsPanel and
	 * drawRankPanel use.
	 */
	public void drawFramedList(int x, int y, int[] lowIds,
			int position, int topIndex) {
		drawCharacters(x, y, 0x36e8ff);
		drawTextList(160, y + 204 - 80, 40, 2,
				77, 20, lowIds, position, topIndex,
				hudImages[38], hudImages[7], hudImages[6]);
		drawBlink(hudImages[13], 3, 145, y
				+ 40, 120, 48);
		fillRectColor(0x216c6e, 96, y + 160,
				127, 18, 0);
		drawClipped(hudImages[42], 123, y
				+ 162, 73, 13, 0, (SlotPool.page + 2) * 13);
	}

	/**
	 * select picks the 19-pixel title cell, and text is the text slot shown in the body. A second,
	 * vertical arrow pair (flags 32, far end only) appears only for settings variants 0 and 1.
	 */
	public void drawItemPanel(int x, int y,
			byte text, int select) {
		drawCharacters(x, y, 0x36e8ff);
		drawClipped(hudImages[44], 124, y + 8,
				72, 19, 0, select * 19 * 1);
		fillRectColor(0xffb274, x + 8, y
				+ 30, 160, 140, 0);
		fillRectColor(0x916043, x + 9, y
				+ 31, 158, 138, 0);

		drawTextList(x + 6 + 6, y + 34,
				152, 130, text, 0, -1, 0, 0xffffff, true);

		drawBlink(hudImages[13], 1, 97, y + 5,
				125, 48);
		if (game.settings.variant == 0
				|| game.settings.variant == 1) {
			drawBlink(hudImages[13], 3, 147,
					y + 73, 125, 32);
		}
	}

	public void drawShopList(int x, int y, int selected,
			int[] labels) {
		drawCharacters(x, y, 0x36e8ff);
		drawTextList(160, y + 160 + 2 + 11, 25, 6,
				77, 20, labels, selected, hudImages[44],
				hudImages[7], hudImages[6]);
	}

	/**
	 * Stacks count rows upward so the last row sits at y - lift: row i is at y - lift - (count - 1
	 * - i) × spacing. Example: count 3, spacing 25, y 141 and lift 20 put rows at 71, 96 and 121.
	 * The cursor goes on row selected - top, and label cells 17 pixels high are taken from
	 * labels[i + top].
	 */
	public void drawTextList(int x, int y, int spacing, int count,
			int width, int lift, int[] labels, int selected, int top,
			Image labelImage, Image cursorImage, Image rowImage) {
		int cursorRow = selected - top;
		for (int i = 0; i < count; i++) {
			drawClipped(rowImage, x - rowImage.getWidth() / 2, y - lift
					- (count - 1 - i) * spacing, rowImage.getWidth(),
					rowImage.getHeight(), 0, 0);
			if (i == cursorRow) {
				drawTextEntry(x - cursorImage.getWidth() / 2, y - lift
						- (count - 1 - i) * spacing, width, cursorImage);
			}
			if (labelImage != null) {
				// In subMode 73 the labels are read four entries further on, so labels must hold
				// at least top + count + 4 entries.
				if (subMode != 73) {
					drawClipped(labelImage, x - labelImage.getWidth() / 2, y
							- lift + 3 - (count - 1 - i) * spacing,
							labelImage.getWidth(), 17, 0,
							labels[i + top] * 17);
				} else {
					drawClipped(labelImage, x - labelImage.getWidth() / 2, y
							- lift + 3 - (count - 1 - i) * spacing,
							labelImage.getWidth(), 17, 0,
							labels[i + 4 + top] * 17);
				}
			}
		}
	}

	/**
	 * Same row layout without scrolling: the cursor row is selected itself, and labels use
	 * 19-pixel cells from labels[i].
	 */
	public void drawTextList(int x, int y, int spacing, int count,
			int width, int lift, int[] labels, int selected, Image labelImage,
			Image cursorImage, Image rowImage) {
		for (int i = 0; i < count; i++) {
			drawClipped(rowImage, x - rowImage.getWidth() / 2, y
					- lift - (count - 1 - i) * spacing, rowImage.getWidth(),
					rowImage.getHeight(), 0, 0);

			if (i == selected) {
				drawTextEntry(x - cursorImage.getWidth() / 2, y
						- lift - (count - 1 - i) * spacing, width, cursorImage);
			}
			if (labelImage != null) {
				drawClipped(labelImage, x - labelImage.getWidth() / 2, y
						- lift + 3 - (count - 1 - i) * spacing,
						labelImage.getWidth(), 19, 0, labels[i] * 19);
			}
		}
	}

	/**
	 * Draws the cursor image at (x, y) once at the start, once for each full 20 pixels of width -
	 * 6, once more for any remainder, and once at the end.
	 */
	public void drawTextEntry(int x, int y, int width, Image image) {
		drawClipped(image, x, y, image.getWidth(),
				image.getHeight(), 0, 0);
		int inner = width - 6;
		for (int i = 0; i < inner / 20; i++) {
			drawClipped(image, x, y, image.getWidth(),
					image.getHeight(), 0, 0);
		}
		if (inner % 20 > 0) {
			drawClipped(image, x, y, image.getWidth(),
					image.getHeight(), 0, 0);
		}
		drawClipped(image, x, y, image.getWidth(),
				image.getHeight(), 0, 0);
	}

	/**
	 * Draws the three save-slot rows 57 pixels apart from the recordSlots summaries. A used slot
	 * shows the chapter's picture cell, column 3 of its levelInfo row, and its level; an empty
	 * slot shows cell i of the empty-slot strip.
	 */
	public void drawBackdropPanel(int x, int y) {
		drawCharacters(x, y, 0x33a4d3);
		graphics.setClip(0, 0, 320, 240);
		for (int i = 0; i < 3; i++) {
			drawClipped(hudImages[24], 88, y + 13 + i
					* 57 * 1, 145, 51, 0, 0);
			if (recordSlots[i] > 0) {
				drawClipped(hudImages[29], 88, y + 13
						+ i * 57 * 1, 145, 51, 0,
						GameData.levelInfo[recordScores[i]][3] * 51);
				sprites.drawLine(frameSets[20][0], x + 28, y
						+ 33 + i * 57 * 1, 0, -1, 0,
						0xffffff, false);
				drawSlotIcon((int) recordSlots[i], x + 28 + 26, y
						+ 35 + i * 57 * 1);
			} else {
				drawClipped(hudImages[20], x + 28, y
						+ 32 + i * 57 * 1, 40, 14, 0,
						14 * i);
			}

			drawClipped(hudImages[22], x + 100
					+ 6, y + 34 + i * 57 * 1, 4, 9, 0, 0);
			drawClipped(hudImages[22], x + 125
					+ 6, y + 34 + i * 57 * 1, 4, 9, 0, 0);
			// The divisors count gameTime at 25 ticks per second: 1500 = 25 × 60 and 90000 = 1500
			// × 60. Example: 100000 gives 4000 % 60 = 40 seconds, 66 % 60 = 6 minutes and 1 hour,
			// shown as 1:06:40.
			drawNumber((int) (recordTimes[i] / 25 % 60), x + 147
					+ 6, y + 34 + i * 57 * 1, 1, hudImages[16]);
			drawNumber((int) (recordTimes[i] / 1500 % 60), x + 122
					+ 6, y + 34 + i * 57 * 1, 1, hudImages[16]);
			drawNumber((int) (recordTimes[i] / 90000), x + 97
					+ 6, y + 34 + i * 57 * 1, 1, hudImages[16]);
		}
		// Markers on both sides of the row at selectedRow show the chosen save slot.
		drawClipped(hudImages[25], 76, y + 34
				+ selectedRow * 57 * 1, 10, 10, 0, 0);
		drawClipped(hudImages[25], 235, y + 34
				+ selectedRow * 57 * 1, 10, 10, 0, 0);
	}

	public void clear() {
		fillRectColor(0, 0, 0, 320, 240, 0);
	}

	/**
	 * When darkened, or outside state 6 of group 0, the screen is filled black. In that state it
	 * is filled red on even blinkTick values, and odd values fill nothing here.
	 */
	public void drawBackdrop() {
		if (game.darkened) {
			fillRectColor(0, 0, 0, 320, 240, 0);
		} else {
			if (group == 0 && state == 6) {
				if (blinkTick % 2 == 0) {
					fillRectColor(0xff0000, 0, 0, 320, 240, 0);
				}
			} else {
				fillRectColor(0, 0, 0, 320, 240, 0);
			}
		}
	}

	/**
	 * Draws digits ending at x = offset at height spacing, with width extra pixels between digits,
	 * and pads to two digits. The sheet has ten equal cells, digits 1 to 9 in cells 0 to 8 and
	 * zero in cell 9. Values 0 to 9 first get a zero two cells left of offset, so 0 shows as 00
	 * and 5 as 05.
	 */
	public void drawNumber(int digits, int offset, int spacing, int width,
			Image fontImage) {
		int size = fontImage.getWidth() / 10;
		int height = fontImage.getHeight();
		if (digits / 10 == 0) {
			drawClipped(fontImage, offset - size - size, spacing, size,
					height, 9 * size, 0);
		}
		if (digits == 0) {
			drawClipped(fontImage, offset - size, spacing, size, height,
					9 * size, 0);
		} else {
			int d = 0;
			while (digits > 0) {
				int t = digits % 10;
				digits /= 10;
				offset -= size + width;
				if (t != 0) {
					drawClipped(fontImage, offset, spacing, size, height, (t - 1)
							* size, 0);
				} else {
					drawClipped(fontImage, offset, spacing, size, height, 9 * size, 0);
				}
				d++;
			}
		}
	}

	/**
	 * Draws digits right-aligned so the last one ends width pixels before offset. Zero draws one
	 * zero cell, and negative values draw nothing.
	 */
	public void drawNumberRight(int digits, int offset, int spacing, int width,
			Image fontImage) {
		int size = fontImage.getWidth() / 10;
		int height = fontImage.getHeight();
		if (digits == 0) {
			drawClipped(fontImage, offset - size, spacing, size, height, 9 * size, 0);
		} else {
			int d = 0;
			while (digits > 0) {
				int t = digits % 10;
				digits /= 10;
				offset -= size + width;
				if (t != 0) {
					drawClipped(fontImage, offset, spacing, size, height, (t - 1)
							* size, 0);
				} else {
					drawClipped(fontImage, offset, spacing, size, height, 9 * size, 0);
				}
				d++;
			}
		}
	}

	/**
	 * Draws digits left-aligned from offset. It starts at offset + (count + width) × size and
	 * steps back one cell per digit. Example: 3 digits in 8-pixel cells with width 0 land at
	 * offset + 16, + 8 and + 0.
	 */
	public void drawNumberAt(int digits, int offset, int spacing, int width,
			Image fontImage) {
		int size = fontImage.getWidth() / 10;
		int height = fontImage.getHeight();
		int count = digitCount(digits);
		if (digits == 0) {
			drawClipped(fontImage, offset, spacing, size, height, 9 * size, 0);
		} else {
			int position = offset + (count + width) * size;
			while (digits > 0) {
				int t = digits % 10;
				digits /= 10;
				position -= size + width;
				if (t != 0) {
					drawClipped(fontImage, position, spacing, size, height, (t - 1)
							* size, 0);
					continue;
				}
				drawClipped(fontImage, position, spacing, size, height, 9 * size, 0);
			}
		}
	}

	/**
	 * Zero and negative values count as one digit.
	 */
	public int digitCount(int v) {
		int count = 0;
		while (v > 0) {
			v /= 10;
			count++;
		}
		if (count == 0) {
			count++;
		}
		return count;
	}

	public void drawCountdown() {
		fillRectColor(0, 0, 0, 320, 240, 0);
		int index = tick % SpriteSet.blinkColors.length;
		for (int i = 0; i <= (tick < frameSets[17].length * 12 ? tick
				/ 12 : frameSets[17].length - 1); i++) {
			sprites.drawLine(frameSets[17][i], 160, (240 - frameSets[17].length
					* 16) / 2 + 2 + i * 16, 2, -1, 0,
					i == tick / 12 && tick < frameSets[17].length * 12
							? SpriteSet.blinkColors[index]
							: 0xffffff, true);
		}
		tick++;
	}

	/**
	 * Shows the current speaker's image centered at y 16 with the dialog step's lines centered in
	 * the space below it. Without an image the lines are centered on the whole screen.
	 */
	public void drawPanelSelect() {
		fillRectColor(0, 0, 0, 320, 240, 0);
		if (game.scene.speakers[SlotPool.speaker].imageId >= 0) {
			drawClipped(
					stageImages[game.scene.speakers[SlotPool.speaker].imageId],
					(320 - stageImages[game.scene.speakers[SlotPool.speaker].imageId]
							.getWidth()) / 2,
					16,
					stageImages[game.scene.speakers[SlotPool.speaker].imageId].getWidth(),
					stageImages[game.scene.speakers[SlotPool.speaker].imageId].getHeight(), 0,
					0);
			// The space below the image is 224 minus its height. Example: a 100-pixel image with 3
			// lines puts the first line at 16 + 100 + (224 - 100 - 48) / 2 = 154.
			int i = game.scene.dialog.lines[game.scene.dialog.step].length;
			for (int j = 0; j < i; j++)
				sprites.drawLine(game.scene.dialog.lines[game.scene.dialog.step][j],
						160,
						16
								+ stageImages[game.scene.speakers[SlotPool.speaker].imageId]
										.getHeight()
								+ (224
										- stageImages[game.scene.speakers[SlotPool.speaker].imageId]
												.getHeight() - i * 16) / 2
								+ j * 16, 2, -1, 0, 0xffffff, true);
		} else {
			int i = game.scene.dialog.lines[game.scene.dialog.step].length;
			for (int j = 0; j < i; j++)
				sprites.drawLine(game.scene.dialog.lines[game.scene.dialog.step][j],
						160, (240 - i * 16) / 2 + j * 16, 2, -1, 0,
						0xffffff, true);
		}
	}

	/**
	 * Slides black bars in from the top and bottom as barProgress goes from 0 to 10, each edged
	 * with a 120-pixel strip repeated three times across the width. At 10 the top bar reaches y
	 * -15 and the bottom bar starts at 255 - barHeight. The lower strip is drawn rotated 180
	 * degrees.
	 */
	public void drawWaves() {
		fillRectColor(0, 0, -game.scene.barHeight
				+ game.scene.barHeight * game.scene.barProgress / 10 - 15, 320,
				game.scene.barHeight, 0);
		fillRectColor(0, 0,
				240 - game.scene.barHeight * game.scene.barProgress / 10 + 15,
				320, game.scene.barHeight, 0);
		int times = 3;
		for (int i = 0; i < times; i++) {
			drawClipped(hudImages[35], i * 120, game.scene.barHeight
					- game.scene.barHeight + game.scene.barHeight * game.scene.barProgress / 10 - 15, 120,
					45, 0, 0);
			graphics.setClip(0, 0, 320, 240);
			graphics.drawRegion(hudImages[35], 0, 0, 120, 45,
					3, i * 120, -game.scene.barHeight + 240
							- game.scene.barHeight * game.scene.barProgress / 10 + 15, 0);
		}
	}

	/**
	 * The footer cell is selected + 4 in the shared label sheet, after the cells drawFramedList
	 * uses.
	 */
	public void drawPointsPanel(int x, int y, int[] stringIds, int selected,
			int top) {
		drawCharacters(x, y, 0);
		drawTextList(160, y + 204 - 80, 40, 2,
				77, 20, stringIds, selected, top, hudImages[41],
				hudImages[7], hudImages[6]);

		drawBlink(hudImages[13], 3, 145, y + 37,
				125, 48);

		fillRectColor(0x216c6e, 96, y + 160, 127,
				18, 0);
		drawClipped(hudImages[42], 123, y
				+ 162, 73, 13, 0, (selected + 4) * 13);
	}

	/**
	 * The footer cell follows SlotPool.option.
	 */
	public void drawRankPanel(int x, int y, int[] stringIds, int selected,
			int top) {
		drawCharacters(x, y, 0);
		drawTextList(160, y + 204 - 80, 40, 2,
				77, 20, stringIds, selected, top, hudImages[37],
				hudImages[7], hudImages[6]);

		drawBlink(hudImages[13], 3, 145, y + 40,
				120, 48);

		fillRectColor(0x216c6e, 96, y + 160, 127,
				18, 0);
		drawClipped(hudImages[42], 123, y
				+ 162, 73, 13, 0, SlotPool.option * 13);
	}

	/**
	 * Draws the dialog actor at the left edge for side 0 or mirrored at the right edge for side 1,
	 * with y measured up from the bottom of the screen. Column 2 of the current step is the sprite
	 * argument.
	 */
	public void drawStageItem(short side, int x, int y) {
		switch (side) {
		case 0:
			Platform.sprites.draw(0, 240 - y, game.scene.dialog.actorId,
					game.scene.dialog.steps[game.scene.dialog.step][2], 0, false);
			break;
		case 1:
			Platform.sprites.draw(320, 240 - y, game.scene.dialog.actorId,
					game.scene.dialog.steps[game.scene.dialog.step][2], 0, true);
			break;
		}
	}

	/**
	 * Column 1 of the current step picks the name line from frameSets[7], and 0 means no name.
	 * When an actor is present on side 0, the name moves right by 86 pixels to clear the portrait.
	 */
	public void drawStageFrame(short side, int x, int y) {
		if (game.scene.dialog.steps[game.scene.dialog.step][1] == 0)
			return;
		if (game.scene.dialog.actorId != -1) {
			sprites.drawLine(frameSets[7][game.scene.dialog.steps[game.scene.dialog.step][1]],
					x + (side == 0 ? 86 : 0), y, 0, 1, 0, 0xffb400,
					true);
		} else {
			sprites.drawLine(frameSets[7][game.scene.dialog.steps[game.scene.dialog.step][1]],
					x, y, 0, 1, 0, 0xffb400, true);
		}
	}

	/**
	 * Draws text slot 0 as the dialog body. It moves up 8 pixels when the step has no name line,
	 * and right by 86 when an actor stands on side 0.
	 */
	public void drawStageInfo() {
		int yOffset = 0;
		if (game.scene.dialog.steps[game.scene.dialog.step][1] == 0) {
			yOffset = 8;
		}
		if (game.scene.dialog.actorId != -1) {
			sprites.drawLines(textLines[0], textRows[0],
					textOffsets[0], 8 + (game.scene.dialog.steps[game.scene.dialog.step][3] == 0
							? 86 : 0), 202 - yOffset, 0, 0, 0, 0xffffff, true);
		} else {
			sprites.drawLines(textLines[0], textRows[0],
					textOffsets[0], 8, 202 - yOffset, 0, 0, 0, 0xffffff, true);
		}
	}

	/**
	 * Draws the 64-pixel dialog panel at the bottom, then the actor, name and body in that order
	 * so the text lies on top. It ends with a single arrow (flags 16, direction 2) near the bottom
	 * edge.
	 */
	public void drawBottomPanel() {
		graphics.setClip(0, 176, 320, 64);
		graphics.drawImage(background, 0, 176, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, 176, 320, 64);

		graphics.setColor(0xae7638);
		graphics.drawRect(1, 177, 318, 62);

		if (game.scene.dialog.actorId != -1) {
			drawStageItem(game.scene.dialog.steps[game.scene.dialog.step][3],
					86, 130);
		}

		drawStageFrame(game.scene.dialog.steps[game.scene.dialog.step][3],
				8, 186);
		drawStageInfo();

		drawBlink(hudImages[12], 2, 155, 233, 0,
				16);
	}

	/**
	 * Draws a 100-pixel band with the current quest's entries as text rows driven by cursor and
	 * scrollOffset. The text slots must be indexed to match those entries.
	 */
	public void drawHeaderBar(int x, int y, int width, int height) {
		graphics.setClip(0, y + 10, 320, 100);
		graphics.drawImage(background, 0, y + 10, 0);

		graphics.setColor(0x5b1400);
		graphics.drawRect(0, y + 10, 319, 99);

		graphics.setColor(0xae7638);
		graphics.drawRect(1, y + 10 + 1, 317, 97);
		drawTextRows(x + 11, y + 27,
				game.scene.quests[SlotPool.questIndex].entries.length, cursor,
				scrollOffset);
	}

	// Each of the three save records starts with the saved level, or -1 when empty.
	public void readRecordSlots() {
		// Marking every slot empty first means any failure below leaves all three slots reading as
		// empty.
		for (int i = 0; i < recordSlots.length; i++) {
			recordSlots[i] = -1;
		}
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SRMSE62", true);
			// A new or empty store is seeded with three one-byte records holding -1. The platform
			// numbers the first records of a new store from 1, so they become ids 1 to 3, the ids
			// writeRecord later overwrites.
			if (rs.getNumRecords() == 0) {
				for (int i = 0; i < 3; i++) {
					byte[] b = new byte[1];
					b[0] = -1;
					rs.addRecord(b, 0, b.length);
				}
				rs.closeRecordStore();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			for (int i = 0; i < 3; i++) {
				// Save slot i lives in record i + 1.
				byte[] b = rs.getRecord(i + 1);
				recordSlots[i] = b[0];
				// A one-byte record is an empty slot. Longer records carry the header written by
				// writeRecord: a level byte, a long play time and a short chapter.
				if (b.length == 1) {
					continue;
				}
				bais = new ByteArrayInputStream(b);
				dis = new DataInputStream(bais);
				dis.skipBytes(1);
				recordTimes[i] = dis.readLong();
				recordScores[i] = dis.readShort();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Saves the whole game into record slot + 1. readRecord must read exactly this sequence, so
	 * any field added, removed or reordered here needs the same change there.
	 */
	public void writeRecord(int slot) {
		byte[] datas = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The header fields come first so readRecordSlots can show a slot summary without
			// reading the rest.
			recordSlots[slot] = units[selectedUnit].level;
			recordTimes[slot] = gameTime;
			recordScores[slot] = SlotPool.world.chapter;
			dos.writeByte(recordSlots[slot]);
			dos.writeLong(recordTimes[slot]);
			dos.writeShort(recordScores[slot]);
			// The leading unit's id, tile position and facing follow, then gold and the world
			// area, which readRecord later passes to game.scene.load.
			dos.writeShort(selectedUnit);
			dos.writeShort(units[selectedUnit].tileX);
			dos.writeShort(units[selectedUnit].tileY);
			dos.writeByte(units[selectedUnit].facing);
			dos.writeInt(Unit.gold);
			dos.writeShort(SlotPool.world.area);
			for (int i = 0; i < GameData.flags.length; i++) {
				dos.writeBoolean(GameData.flags[i]);
			}
			dos.writeByte(partySize);
			dos.writeByte(lives);
			for (int i = 0; i < partyIndices.length; i++) {
				dos.writeShort(partyIndices[i]);
			}
			for (int j = 0; j < units.length; j++) {
				dos.writeShort(units[j].face);
				dos.writeShort(units[j].figure);
				dos.writeShort(units[j].mapSprite);
				dos.writeShort(units[j].mapFrame);
				dos.writeByte(units[j].level);
				// Writes every row of the skills table, so its shape must equal the counts[8] × 2
				// array that readRecord allocates.
				for (int i = 0; i < units[j].skills.length; i++) {
					for (int k = 0; k < units[j].skills[i].length; k++) {
						dos.writeShort(units[j].skills[i][k]);
					}
				}
				dos.writeByte(units[j].skillCount);
				// Each equipped piece stores its id plus its current bonuses, element, element
				// power and used socket count, because attachItem changes these away from the
				// values loaded by id.
				dos.writeShort(units[j].weaponId);
				dos.writeShort(units[j].weapon.hpBonus);
				dos.writeShort(units[j].weapon.mpBonus);
				dos.writeShort(units[j].weapon.powerBonus);
				dos.writeShort(units[j].weapon.guardBonus);
				dos.writeShort(units[j].weapon.skillBonus);
				dos.writeShort(units[j].weapon.speedBonus);
				dos.writeShort(units[j].weapon.focusBonus);
				dos.writeShort(units[j].weapon.luckBonus);
				dos.writeByte(units[j].weapon.element);
				dos.writeByte(units[j].weapon.elementPower);
				dos.writeByte(units[j].weapon.socketsUsed);
				// The socket array length is not written; readRecord reads as many ids as the
				// array created by loading the same item id has. An empty socket is written as -1.
				if (units[j].weapon.sockets != null) {
					for (int i = 0; i < units[j].weapon.sockets.length; i++) {
						if (units[j].weapon.sockets[i] != null) {
							dos.writeShort(units[j].weapon.sockets[i].id);
						} else {
							dos.writeShort(-1);
						}
					}
				}
				dos.writeShort(units[j].armorId);
				dos.writeShort(units[j].armor.hpBonus);
				dos.writeShort(units[j].armor.mpBonus);
				dos.writeShort(units[j].armor.powerBonus);
				dos.writeShort(units[j].armor.guardBonus);
				dos.writeShort(units[j].armor.skillBonus);
				dos.writeShort(units[j].armor.speedBonus);
				dos.writeShort(units[j].armor.focusBonus);
				dos.writeShort(units[j].armor.luckBonus);
				dos.writeByte(units[j].armor.element);
				dos.writeByte(units[j].armor.elementPower);
				dos.writeByte(units[j].armor.socketsUsed);
				if (units[j].armor.sockets != null) {
					for (int i = 0; i < units[j].armor.sockets.length; i++) {
						if (units[j].armor.sockets[i] != null) {
							dos.writeShort(units[j].armor.sockets[i].id);
						} else {
							dos.writeShort(-1);
						}
					}
				}
				dos.writeShort(units[j].accessoryId);
				dos.writeShort(units[j].accessory.hpBonus);
				dos.writeShort(units[j].accessory.mpBonus);
				dos.writeShort(units[j].accessory.powerBonus);
				dos.writeShort(units[j].accessory.guardBonus);
				dos.writeShort(units[j].accessory.skillBonus);
				dos.writeShort(units[j].accessory.speedBonus);
				dos.writeShort(units[j].accessory.focusBonus);
				dos.writeShort(units[j].accessory.luckBonus);
				dos.writeByte(units[j].accessory.element);
				dos.writeByte(units[j].accessory.elementPower);
				dos.writeByte(units[j].accessory.socketsUsed);
				if (units[j].accessory.sockets != null) {
					for (int i = 0; i < units[j].accessory.sockets.length; i++) {
						if (units[j].accessory.sockets[i] != null) {
							dos.writeShort(units[j].accessory.sockets[i].id);
						} else {
							dos.writeShort(-1);
						}
					}
				}
				dos.writeShort(units[j].charmId);
				dos.writeShort(units[j].charm.hpBonus);
				dos.writeShort(units[j].charm.mpBonus);
				dos.writeShort(units[j].charm.powerBonus);
				dos.writeShort(units[j].charm.guardBonus);
				dos.writeShort(units[j].charm.skillBonus);
				dos.writeShort(units[j].charm.speedBonus);
				dos.writeShort(units[j].charm.focusBonus);
				dos.writeShort(units[j].charm.luckBonus);
				dos.writeByte(units[j].charm.element);
				dos.writeByte(units[j].charm.elementPower);
				dos.writeByte(units[j].charm.socketsUsed);
				if (units[j].charm.sockets != null) {
					for (int i = 0; i < units[j].charm.sockets.length; i++) {
						if (units[j].charm.sockets[i] != null) {
							dos.writeShort(units[j].charm.sockets[i].id);
						} else {
							dos.writeShort(-1);
						}
					}
				}
				dos.writeByte(units[j].weaponKind);
				dos.writeByte(units[j].armorKind);
				dos.writeByte(units[j].accessoryKind);
				dos.writeByte(units[j].charmKind);
				dos.writeShort(units[j].defaultWeaponId);
				dos.writeShort(units[j].defaultArmorId);
				dos.writeShort(units[j].defaultAccessoryId);
				dos.writeShort(units[j].defaultCharmId);
				dos.writeInt(units[j].hp);
				dos.writeShort(units[j].mp);
				dos.writeInt(units[j].maxHp);
				dos.writeShort(units[j].maxMp);
				dos.writeByte(units[j].element);
				dos.writeByte(units[j].elementPower);
				dos.writeShort(units[j].power);
				dos.writeShort(units[j].guard);
				dos.writeShort(units[j].skill);
				dos.writeShort(units[j].speed);
				dos.writeShort(units[j].focus);
				dos.writeShort(units[j].luck);
				dos.writeInt(units[j].exp);
				dos.writeInt(units[j].maxExp);
				dos.writeBoolean(units[j].joined);
				// The formation byte is written once per unit, so readRecord also reads it inside
				// the unit loop and keeps the last value.
				dos.writeByte(Unit.formation);
			}
			short slotAmt = (short) items.size();
			dos.writeShort(slotAmt);
			for (int i = 0; i < slotAmt; i++) {
				Table taTable = (Table) items.elementAt(i);
				dos.writeShort(taTable.id);
				// Only equipment kinds 0 to 7 carry bonus and socket data; every other entry is
				// just its id and count.
				switch (taTable.kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					dos.writeShort(taTable.hpBonus);
					dos.writeShort(taTable.mpBonus);
					dos.writeShort(taTable.powerBonus);
					dos.writeShort(taTable.guardBonus);
					dos.writeShort(taTable.skillBonus);
					dos.writeShort(taTable.speedBonus);
					dos.writeShort(taTable.focusBonus);
					dos.writeShort(taTable.luckBonus);
					dos.writeByte(taTable.element);
					dos.writeByte(taTable.elementPower);
					dos.writeByte(taTable.socketsUsed);
					if (taTable.sockets != null) {
						for (int j = 0; j < taTable.sockets.length; j++) {
							if (taTable.sockets[j] != null) {
								dos.writeShort(taTable.sockets[j].id);
							} else {
								dos.writeShort(-1);
							}
						}
					}
					break;
				}
				dos.writeByte(taTable.count);
			}
			for (int i = 0; i < Flags.events.length; i++) {
				dos.writeBoolean(Flags.events[i]);
			}
			for (int i = 0; i < Flags.opened.length; i++) {
				dos.writeBoolean(Flags.opened[i]);
			}
			for (int j = 0; j < Flags.values.length; j++) {
				for (int i = 0; i < Flags.values[j].length; i++) {
					dos.writeShort(Flags.values[j][i]);
				}
			}
			// The scene records are written with a count so readRecord can replay them through
			// addRecord.
			dos.writeShort(game.scene.records.size());
			for (int i = 0; i < game.scene.records.size(); i++) {
				dos.writeInt(((Integer) game.scene.records.elementAt(i)).intValue());
			}
			for (int i = 0; i < game.scene.quests.length; i++) {
				dos.writeByte(game.scene.quests[i].state);
			}
			// The slot mask is written first, and each masked slot then writes its map id, its
			// cell count and every cell value.
			for (int i = 0; i < SlotPool.slotMask.length; i++) {
				dos.writeInt(SlotPool.slotMask[i]);
			}
			for (int i = 0; i < SlotPool.slots.length; i++) {
				int tempInt1 = i / 31;
				int tempInt2 = i % 31;
				// Slot i uses word i / 31 and bit 30 - i % 31, because 1073741824 is 2 to the
				// 30th. Example: slot 33 tests word 1 against bit 28. Using only 31 bits per word
				// keeps the sign bit clear, so the > 0 test works.
				if ((SlotPool.slotMask[tempInt1] & (1073741824 >>> tempInt2)) > 0) {
					dos.writeInt(SlotPool.slots[i].mapId);
					dos.writeInt(SlotPool.slots[i].cells.length);
					for (int j = 0; j < SlotPool.slots[i].cells.length; j++) {
						for (int k = 0; k < SlotPool.slots[i].cells[j].length; k++) {
							dos.writeShort(SlotPool.slots[i].cells[j][k]);
						}
					}
				}
			}
			// NPC positions come last because readRecord applies them only after game.scene.load
			// has run.
			for (int i = 0; i < SlotPool.world.map.npcs.length; i++) {
				dos.writeShort(SlotPool.world.map.npcs[i].posX);
				dos.writeShort(SlotPool.world.map.npcs[i].posY);
			}
			datas = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecordStore rs = null;
		try {
			// setRecord only replaces an existing record, so readRecordSlots must already have
			// created the three slot records.
			rs = RecordStore.openRecordStore("SRMSE62", true);
			rs.setRecord(slot + 1, datas, 0, datas.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			// The slot summary already shows this save, so it is read back from the store.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
			readRecordSlots();
			return;
		}
	}

	/**
	 * Restores the game from record slot + 1. It returns false when the store or record cannot be
	 * opened, the store is empty or the record cannot be parsed, and true once it is read. A parse
	 * failure is printed and leaves the fields read up to that point.
	 */
	public boolean readRecord(int slot) {
		RecordStore recordStore = null;
		byte recordSet[];
		try {
			// Opened without create, so a missing store ends in the RecordStoreException branch
			// and returns false.
			recordStore = RecordStore.openRecordStore("SRMSE62", false);
			if (recordStore.getNumRecords() == 0) {
				return false;
			}
			recordSet = recordStore.getRecord(slot + 1);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordSet);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

		// Every unit is rebuilt from scratch, so nothing from the session being replaced survives.
		for (int i = 0; i < units.length; i++) {
			units[i] = new Unit();
		}
		try {
			// The header level byte is skipped, because each unit's level is read later with the
			// rest of that unit's data.
			dataInputStream.readByte();
			gameTime = dataInputStream.readLong();
			// The chapter saved in the header is read back as savedLevel, and the area read below
			// becomes levelBar; both go to game.scene.load near the end.
			short savedLevel = dataInputStream.readShort();
			selectedUnit = dataInputStream.readShort();
			units[selectedUnit].tileX = dataInputStream.readShort();
			units[selectedUnit].tileY = dataInputStream.readShort();
			units[selectedUnit].facing = dataInputStream.readByte();
			Unit.gold = dataInputStream.readInt();
			short levelBar = dataInputStream.readShort();
			for (int i = 0; i < GameData.flags.length; i++) {
				GameData.flags[i] = dataInputStream.readBoolean();
			}
			partySize = dataInputStream.readByte();
			lives = dataInputStream.readByte();
			for (int i = 0; i < partyIndices.length; i++) {
				partyIndices[i] = dataInputStream.readShort();
			}
			for (int j = 0; j < units.length; j++) {
				// baseIndex and portrait are not stored and come from the unit's position in the
				// array.
				units[j].baseIndex = units[j].portrait = (short) j;
				units[j].face = dataInputStream.readShort();
				units[j].figure = dataInputStream.readShort();
				units[j].mapSprite = dataInputStream.readShort();
				units[j].mapFrame = dataInputStream.readShort();
				units[j].level = dataInputStream.readByte();
				units[j].skills = new short[GameData.counts[8]][2];
				for (int i = 0; i < units[j].skills.length; i++) {
					for (int k = 0; k < units[j].skills[i].length; k++) {
						units[j].skills[i][k] = dataInputStream.readShort();
					}
				}
				units[j].skillCount = dataInputStream.readByte();
				units[j].weaponId = dataInputStream.readShort();
				units[j].weapon = new Table();
				// Loading by id first creates the piece and its socket array, then the saved
				// bonuses overwrite the loaded ones so socket gains made earlier survive.
				units[j].weapon.load(units[j].weaponId);
				units[j].weapon.hpBonus = dataInputStream.readShort();
				units[j].weapon.mpBonus = dataInputStream.readShort();
				units[j].weapon.powerBonus = dataInputStream.readShort();
				units[j].weapon.guardBonus = dataInputStream.readShort();
				units[j].weapon.skillBonus = dataInputStream.readShort();
				units[j].weapon.speedBonus = dataInputStream.readShort();
				units[j].weapon.focusBonus = dataInputStream.readShort();
				units[j].weapon.luckBonus = dataInputStream.readShort();
				units[j].weapon.element = dataInputStream.readByte();
				units[j].weapon.elementPower = dataInputStream.readByte();
				units[j].weapon.socketsUsed = dataInputStream.readByte();

				// The socket array comes from load, so its length matches the one writeRecord
				// iterated over for the same id. Only ids of 0 or more fill a socket.
				if (units[j].weapon.sockets != null) {
					for (int i = 0; i < units[j].weapon.sockets.length; i++) {
						short tempInt = dataInputStream.readShort();
						if (tempInt >= 0) {
							units[j].weapon.sockets[i] = new Table();
							units[j].weapon.sockets[i].id = tempInt;
							units[j].weapon.sockets[i].load(units[j].weapon.sockets[i].id);
						}
					}
				}

				units[j].armorId = dataInputStream.readShort();
				units[j].armor = new Table();
				units[j].armor.load(units[j].armorId);
				units[j].armor.hpBonus = dataInputStream.readShort();
				units[j].armor.mpBonus = dataInputStream.readShort();
				units[j].armor.powerBonus = dataInputStream.readShort();
				units[j].armor.guardBonus = dataInputStream.readShort();
				units[j].armor.skillBonus = dataInputStream.readShort();
				units[j].armor.speedBonus = dataInputStream.readShort();
				units[j].armor.focusBonus = dataInputStream.readShort();
				units[j].armor.luckBonus = dataInputStream.readShort();
				units[j].armor.element = dataInputStream.readByte();
				units[j].armor.elementPower = dataInputStream.readByte();
				units[j].armor.socketsUsed = dataInputStream.readByte();

				if (units[j].armor.sockets != null) {
					for (int i = 0; i < units[j].armor.sockets.length; i++) {
						short tempInt = dataInputStream.readShort();
						if (tempInt >= 0) {
							units[j].armor.sockets[i] = new Table();
							units[j].armor.sockets[i].id = tempInt;
							units[j].armor.sockets[i].load(units[j].armor.sockets[i].id);
						}
					}
				}

				units[j].accessoryId = dataInputStream.readShort();
				units[j].accessory = new Table();
				units[j].accessory.load(units[j].accessoryId);
				units[j].accessory.hpBonus = dataInputStream.readShort();
				units[j].accessory.mpBonus = dataInputStream.readShort();
				units[j].accessory.powerBonus = dataInputStream.readShort();
				units[j].accessory.guardBonus = dataInputStream.readShort();
				units[j].accessory.skillBonus = dataInputStream.readShort();
				units[j].accessory.speedBonus = dataInputStream.readShort();
				units[j].accessory.focusBonus = dataInputStream.readShort();
				units[j].accessory.luckBonus = dataInputStream.readShort();
				units[j].accessory.element = dataInputStream.readByte();
				units[j].accessory.elementPower = dataInputStream.readByte();
				units[j].accessory.socketsUsed = dataInputStream.readByte();

				if (units[j].accessory.sockets != null) {
					for (int i = 0; i < units[j].accessory.sockets.length; i++) {
						short tempInt = dataInputStream.readShort();
						if (tempInt >= 0) {
							units[j].accessory.sockets[i] = new Table();
							units[j].accessory.sockets[i].id = tempInt;
							units[j].accessory.sockets[i].load(units[j].accessory.sockets[i].id);
						}
					}
				}

				units[j].charmId = dataInputStream.readShort();
				units[j].charm = new Table();
				units[j].charm.load(units[j].charmId);
				units[j].charm.hpBonus = dataInputStream.readShort();
				units[j].charm.mpBonus = dataInputStream.readShort();
				units[j].charm.powerBonus = dataInputStream.readShort();
				units[j].charm.guardBonus = dataInputStream.readShort();
				units[j].charm.skillBonus = dataInputStream.readShort();
				units[j].charm.speedBonus = dataInputStream.readShort();
				units[j].charm.focusBonus = dataInputStream.readShort();
				units[j].charm.luckBonus = dataInputStream.readShort();
				units[j].charm.element = dataInputStream.readByte();
				units[j].charm.elementPower = dataInputStream.readByte();
				units[j].charm.socketsUsed = dataInputStream.readByte();

				if (units[j].charm.sockets != null) {
					for (int i = 0; i < units[j].charm.sockets.length; i++) {
						short tempInt = dataInputStream.readShort();
						if (tempInt >= 0) {
							units[j].charm.sockets[i] = new Table();
							units[j].charm.sockets[i].id = tempInt;
							units[j].charm.sockets[i].load(units[j].charm.sockets[i].id);
						}
					}
				}

				units[j].weaponKind = dataInputStream.readByte();
				units[j].armorKind = dataInputStream.readByte();
				units[j].accessoryKind = dataInputStream.readByte();
				units[j].charmKind = dataInputStream.readByte();
				units[j].defaultWeaponId = dataInputStream.readShort();
				units[j].defaultArmorId = dataInputStream.readShort();
				units[j].defaultAccessoryId = dataInputStream.readShort();
				units[j].defaultCharmId = dataInputStream.readShort();
				// equipAll runs before hp and the stats are read, so whatever it computes is
				// replaced by the saved totals that follow.
				units[j].equipAll(units[j].weapon, units[j].armor, units[j].accessory, units[j].charm);
				units[j].hp = dataInputStream.readInt();
				units[j].mp = dataInputStream.readShort();
				units[j].maxHp = dataInputStream.readInt();
				units[j].maxMp = dataInputStream.readShort();
				units[j].element = dataInputStream.readByte();
				units[j].elementPower = dataInputStream.readByte();
				units[j].power = dataInputStream.readShort();
				units[j].guard = dataInputStream.readShort();
				units[j].skill = dataInputStream.readShort();
				units[j].speed = dataInputStream.readShort();
				units[j].focus = dataInputStream.readShort();
				units[j].luck = dataInputStream.readShort();
				units[j].exp = dataInputStream.readInt();
				units[j].maxExp = dataInputStream.readInt();
				units[j].joined = dataInputStream.readBoolean();
				Unit.formation = dataInputStream.readByte();
			}
			// The old inventory is cleared and every entry is read back as its own Table, with
			// counts restored directly, not through addItem.
			items.removeAllElements();
			short slotAmt = dataInputStream.readShort();
			for (int i = 0; i < slotAmt; i++) {
				Table item = new Table();
				item.id = dataInputStream.readShort();
				item.load(item.id);
				switch (item.kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					item.hpBonus = dataInputStream.readShort();
					item.mpBonus = dataInputStream.readShort();
					item.powerBonus = dataInputStream.readShort();
					item.guardBonus = dataInputStream.readShort();
					item.skillBonus = dataInputStream.readShort();
					item.speedBonus = dataInputStream.readShort();
					item.focusBonus = dataInputStream.readShort();
					item.luckBonus = dataInputStream.readShort();
					item.element = dataInputStream.readByte();
					item.elementPower = dataInputStream.readByte();
					item.socketsUsed = dataInputStream.readByte();
					if (item.sockets != null) {
						for (int j = 0; j < item.sockets.length; j++) {
							short tempInt = dataInputStream.readShort();
							if (tempInt >= 0) {
								item.sockets[j] = new Table();
								item.sockets[j].id = tempInt;
								item.sockets[j].load(item.sockets[j].id);
							}
						}
					}
					break;
				}
				item.count = dataInputStream.readByte();
				items.addElement(item);
			}
			for (int i = 0; i < Flags.events.length; i++) {
				Flags.events[i] = dataInputStream.readBoolean();
			}
			for (int i = 0; i < Flags.opened.length; i++) {
				Flags.opened[i] = dataInputStream.readBoolean();
			}
			for (int j = 0; j < Flags.values.length; j++) {
				for (int i = 0; i < Flags.values[j].length; i++) {
					Flags.values[j][i] = dataInputStream.readShort();
				}
			}
			// Quest progress is reset and the saved records are replayed through addRecord into
			// empty record and pending lists, so the scene rebuilds its own derived state.
			for (int i = 0; i < game.scene.quests.length; i++) {
				game.scene.quests[i].progress = 0;
			}
			game.scene.records.removeAllElements();
			game.scene.pending.removeAllElements();
			game.scene.current = -1;
			short recordCount = dataInputStream.readShort();
			for (int i = 0; i < recordCount; i++) {
				int savedRecord = dataInputStream.readInt();
				game.scene.addRecord(savedRecord);
			}
			for (int i = 0; i < game.scene.quests.length; i++) {
				game.scene.quests[i].state = dataInputStream.readByte();
			}
			for (int i = 0; i < SlotPool.slotMask.length; i++) {
				SlotPool.slotMask[i] = dataInputStream.readInt();
			}
			// Every slot is replaced with a fresh Slot, and only slots flagged in the mask read
			// data, so unflagged slots come back empty.
			for (int i = 0; i < SlotPool.slots.length; i++) {
				SlotPool.slots[i] = new Slot();
				int tempInt1 = i / 31;
				int tempInt2 = i % 31;
				if ((SlotPool.slotMask[tempInt1] & (1073741824 >>> tempInt2)) > 0) {
					SlotPool.slots[i].mapId = dataInputStream.readInt();
					int tempInt3 = dataInputStream.readInt();
					// Cell rows are rebuilt with five columns, so the saved rows must have been
					// five values long.
					SlotPool.slots[i].cells = new short[tempInt3][5];
					for (int j = 0; j < tempInt3; j++) {
						for (int k = 0; k < SlotPool.slots[i].cells[j].length; k++) {
							SlotPool.slots[i].cells[j][k] = dataInputStream.readShort();
						}
					}
				}
			}
			// The scene is loaded before the leading unit is placed and before the NPC positions
			// are read, so both apply to the loaded map.
			game.scene.load(levelBar, savedLevel);
			units[selectedUnit].active = true;
			units[selectedUnit].placeAt(units[selectedUnit].tileX,
					units[selectedUnit].tileY, units[selectedUnit].facing);
			// Tile coordinates are derived from pixel positions at 16 pixels per tile. Example:
			// posX 100 gives tileX 6.
			for (int i = 0; i < SlotPool.world.map.npcs.length; i++) {
				SlotPool.world.map.npcs[i].posX = dataInputStream.readShort();
				SlotPool.world.map.npcs[i].posY = dataInputStream.readShort();
				SlotPool.world.map.npcs[i].tileX = (short) (SlotPool.world.map.npcs[i].posX / 16);
				SlotPool.world.map.npcs[i].tileY = (short) (SlotPool.world.map.npcs[i].posY / 16);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stops every started player but keeps it, so it can start again. Errors are ignored.
	 */
	public void stopSounds() {
		try {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null && sounds[i].getState() == Player.STARTED) {
					sounds[i].stop();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing while sound is off. Otherwise it stops every player and closes the one it last
	 * started, then loads the requested player if needed, prepares it, applies loopCount and
	 * starts it. Any failure, such as a player that could not be created, is ignored and the sound
	 * stays silent.
	 */
	public void playSound(int soundId, int loopCount) {
		if (!soundEnabled) {
			return;
		}
		stopSounds();
		if (currentSound >= 0) {
			if (sounds[currentSound] != null) {
				sounds[currentSound].close();
			}
			sounds[currentSound] = null;
			currentSound = -1;
			currentLoops = loopCount;
		}
		try {
			if (sounds[soundId] == null)
				loadSound(soundId);
			sounds[soundId].realize();
			sounds[soundId].prefetch();
			currentSound = soundId;
			if (sounds[soundId] != null) {
				sounds[soundId].setLoopCount(loopCount);
				sounds[soundId].start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sound files are MIDI resources named by sound id under /sound.
	 */
	private void loadSound(int soundId) {
		sounds[soundId] = createPlayer("/sound/" + soundId + ".mid",
				"audio/midi");
	}

	/**
	 * Returns null when the stream or the player cannot be created; playSound treats that as a
	 * silent sound.
	 */
	private Player createPlayer(String path, String contentType) {
		InputStream inputStream = getClass().getResourceAsStream(path);
		Player player = null;
		try {
			player = Manager.createPlayer(inputStream, contentType);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * Only records column 2 of the levelInfo row for level; nothing in this class applies it to
	 * the players.
	 */
	public void setSoundVolume(int level) {
		soundVolume = GameData.levelInfo[level][2];
	}

	/**
	 * Asks the platform to open a fixed web address through the midlet; a missing handler is
	 * printed and ignored.
	 */
	public void openLink() {
		try {
			game.midlet
					.platformRequest("http://games.example/gamecms/go/game");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a 320×180 image filled with one ARGB color and processes alpha, so a translucent
	 * color lets what is underneath show through. The box and panel drawers draw it at different
	 * heights and clip it to their own size.
	 */
	public static void makeBackground(int argb) {
		int[] rgb = new int[320 * 180];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = argb;
		background = Image.createRGBImage(rgb, 320, 180, true);
	}

	/**
	 * Builds one joined label per list entry: an item with any filled socket gets its name
	 * followed by frameSets[20][26], and other entries stay null. Indexes line up with the list,
	 * so drawVectorRows must draw this same list.
	 */
	public void buildPartyFrames(Vector party) {
		partyFrames = new int[party.size()][][];
		for (int i = 0; i < party.size(); i++) {
			Table item = (Table) party.elementAt(i);
			if (item.sockets != null) {
				for (int j = 0; j < item.sockets.length; j++) {
					if (item.sockets[j] != null) {
						partyFrames[i] = sprites.join(
								frameSets[4][item.id],
								frameSets[20][26]);
						break;
					}
				}
			}
		}
	}

	public BaseCanvas() {
	}

}
