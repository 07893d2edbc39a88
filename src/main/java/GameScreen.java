/*
 * Provides the shared base for the game's screens. It holds the static state every screen reads:
 * the canvas, Graphics, image sheets, text tables, unit slots and inventory. It stacks and filters
 * inventory into listItems, does the stat arithmetic for equipment and sockets, draws onto a
 * 240x320 screen, saves and loads three RecordStore slots, and plays MIDI. Concrete screens
 * implement the abstract hooks and switch state through changeState, so enterState runs before
 * screenState changes. The inventory helpers share inventoryEnum and scratchItem, so calls must
 * not be interleaved, and each helper resets scratchItem to null before it returns.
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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The static fields are shared by every screen instance, so the inventory, unit slots and loaded
 * sheets survive screen switches. The instance fields hold each screen's own state, cursor and
 * list layout.
 */
abstract class GameScreen {
    /**
     * Supplies frameTick, mapScreen, menu and the MIDlet to the helpers, so it must be set before
     * any of them runs.
     */
    static GameMain mainCanvas;
    /**
     * Most helpers reset the clip to the full 240x320 screen before drawing, because
     * drawImageClipped leaves the clip narrowed to the last cell it drew.
     */
    static Graphics graphics;
    static boolean needsRedraw = false;
    static boolean pendingRefresh = false;
    static TextRenderer textRenderer;
    /**
     * Set by changeState after enterState has run. drawVectorList and drawFadeOverlay choose their
     * layout from it when mode is 0.
     */
    byte screenState;
    byte subState;
    byte stage;
    byte phase;
    /**
     * drawScrollingText advances this by one per call and reveals one text line every 12 ticks.
     */
    int tickCount;
    /**
     * drawFadeOverlay fills only on even values, so in mode 0 state 6 the overlay shows every
     * other frame.
     */
    int frameCounter;
    int titleHoldTicks;
    /**
     * Image sheets indexed by file number. loadImages fills entries from "/dir/n.png" and
     * clearImages sets them back to null.
     */
    static Image[] uiImages;
    static Image[] panelImages;
    static Image[] barImages;
    static Image[] labelImages;
    static Image[] stageImages;
    static Image[] extraImages;
    /**
     * Glyph data addressed as textTables[table][entry]. In this class table 4 is indexed by item
     * id, table 2 by skill id, table 7 by speaker index, table 11 by shop entry id, and table 20
     * holds fixed labels.
     */
    static int[][][][] textTables;
    /**
     * Filled by buildItemIcons with one glyph frame per row of the list it was given, or null for
     * rows with no filled socket. drawVectorList reads it by list position and drawPartyRow by
     * equipment group 0-3.
     */
    static int[][][] itemFrames;
    /**
     * rowCells, linesPerPage and rowOffsets are parallel arrays sized by allocateRows. For each
     * row they hold the wrapped lines, how many lines show at once, and the first line to show.
     */
    static int[][][][] rowCells;
    static int[] linesPerPage;
    static int[] rowOffsets;
    int cursorRow;
    /**
     * Counted at 25 units per second, as drawSaveSlots shows: dividing by 25 gives seconds, by
     * 1500 minutes and by 90000 hours.
     */
    static long playTime;
    public static boolean soundEnabled;
    static byte musicIndex = -1;
    static byte musicTrack;
    public byte mode;
    public byte[] bobOffsets = {-1, 0, 1, 0};
    /**
     * Summary of the three save slots, read by loadSaveSlots and updated by saveGame. slotStatus
     * holds the saved unit level, or -1 for an empty slot. playTimes and slotMapIds feed the slot
     * display.
     */
    public static byte[] slotStatus = new byte[3];
    public static long[] playTimes = new long[3];
    public static short[] slotMapIds = new short[3];
    public static byte selectedSlot;
    public static boolean stateFlag;
    public static boolean altStateFlag;
    public short listCursor;
    public short listOffset;
    public byte itemCategory;
    public short selectionIndex;
    public short selectionOffset;
    public byte selectionMode;
    /**
     * One player per sound index. playSound creates entry i on first use from "/sound/i.mid".
     */
    public static Player[] musicPlayers = new Player[GameData.counts[13]];
    /**
     * -1 means no player is current. playSound closes and clears the current player before it
     * starts another.
     */
    public static int currentSoundIndex = -1;
    public static int currentLoopCount = 0;
    /**
     * unitSlots holds every unit the save format covers. unitOrder lists slot indices in party
     * order, and the party loops read only its first unitCount entries.
     */
    public static Enemy[] unitSlots = new Enemy[GameData.counts[5]];
    public static short[] unitOrder = new short[GameData.counts[6]];
    public static int unitCount;
    public static int partySize;
    public static short selectedUnitIndex;
    public static Item focusedItem;
    /**
     * Each Item is one entry carrying its own quantity. Equipment that is no unit's default gear
     * gets a separate entry per copy, so its bonuses and sockets stay individual.
     */
    public static Vector inventory = new Vector();
    /**
     * Shared output of the filter and addIf methods. The list drawers read it by position.
     */
    public static Vector listItems = new Vector();
    public static Enumeration inventoryEnum;
    /**
     * Scratch reference shared by the static inventory helpers. Each one clears it on exit so no
     * stale Item is held.
     */
    public static Item scratchItem;
    public static Item compareItem;
    public static Item rewardItem;
    public byte pageIndex = 0;
    public int selectedIndex = -1;
    public static Image panelBackground;
    /**
     * Each field holds the value Animator.core.animate returned last frame and passes it back in,
     * so each corner button's animation continues from where it stopped.
     */
    public int topLeftButtonId;
    public int topRightButtonId;
    public int bottomRightButtonId;
    public int bottomLeftButtonId;
    /**
     * Set by setListLayout. Every list drawer stops after visibleRows rows and shifts its rows by
     * listOffsetX and listOffsetY.
     */
    int visibleRows;
    int listOffsetX;
    int listOffsetY;
    static int globalCounter;

    public GameScreen() {
    }

    public abstract void attachCanvas(GameMain gameMain);

    public abstract void release();

    public abstract void enterState(byte prevState, byte state);

    /**
     * Returns null when the resource cannot be read, so callers must tolerate null entries in the
     * sheets.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Negative indices are placeholders and are skipped.
     */
    public void clearImages(Image[] images, int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] >= 0) {
                images[indices[i]] = null;
            }
        }
    }

    /**
     * Only null entries are loaded, so a repeated call does not reload a sheet, and an entry whose
     * load failed (still null) is tried again. Example: directory "ui" and index 7 give the path
     * "/ui/7.png".
     */
    public void loadImages(Image[] images, int[] indices, String directory) {
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] >= 0 && images[indices[i]] == null) {
                images[indices[i]] = loadImage(new StringBuffer().append("/").append(directory).append("/").append(indices[i]).append(".png").toString());
            }
        }
    }

    public abstract void handleAction(int i);

    public abstract void handleRelease(int i);

    public abstract void render();

    public abstract void tick();

    /**
     * enterState runs before screenState is updated, so it still sees the previous state.
     */
    public void changeState(byte prevState, byte state) {
        enterState(prevState, state);
        screenState = state;
        // The redraw flag is cleared on every change. Entering state 0 in mode 0 also resets the
        // map screen's event state to -1.
        needsRedraw = false;
        if (mode == 0 && state == 0) {
            mainCanvas.mapScreen.setEventState(-1);
        }
    }

    /**
     * Moves a list cursor with wrap-around and returns the new cursor; as a side effect it keeps
     * listOffset, the first visible row, in step. Codes -2 and -4 step forward and -1 and -3 step
     * back; other codes, or count 0, change nothing. Example: count 10, visible 5, listOffset 0,
     * offset 3, forward gives offset 4, and since 4 - 0 > 3, listOffset becomes 1, keeping one row
     * of margin below the cursor.
     */
    public short moveCursor(int direction, int count, int visible, short offset) {
        switch (direction) {
            case -4:
            case -2:
                if (count > 0) {
                    offset = (short) ((offset + 1) % count);
                    // Stepping forward onto the last row shows the final page (count - visible, or
                    // 0 when the list is shorter than the window). Wrapping round to row 0 rewinds
                    // the window to the top.
                    if (offset == count - 1) {
                        listOffset = (short) (count - visible);
                        if (count < visible) {
                            listOffset = 0;
                        }
                    } else if (offset == 0) {
                        listOffset = 0;
                    } else if (offset - listOffset > visible - 2 && listOffset < count - visible) {
                        listOffset = (short) (listOffset + 1);
                    }
                    break;
                }
                break;
            case -3:
            case -1:
                if (count > 0) {
                    offset = (short) (((offset + count) - 1) % count);
                    if (offset == 0) {
                        listOffset = 0;
                    } else if (offset == count - 1) {
                        listOffset = (short) (count - visible);
                        if (count < visible) {
                            listOffset = 0;
                            break;
                        }
                    } else {
                        // Stepping back scrolls up one row when the cursor reaches the top visible
                        // row; with fewer than three visible rows it waits until the cursor is
                        // above the window. Example: visible 5, listOffset 3, offset 4, back gives
                        // offset 3, so listOffset becomes 2.
                        if (offset == (visible < 3 ? listOffset - 1 : listOffset) && listOffset > 0) {
                            listOffset = (short) (listOffset - 1);
                            break;
                        }
                    }
                }
                break;
        }
        return offset;
    }

    /**
     * Adds one copy of an item id to the inventory; the first entry with that id decides how.
     * Non-equipment, and equipment that is some unit's default gear, stacks by raising quantity,
     * capped at 99, so a copy past 99 is dropped. Any other equipment is appended as a new entry.
     * An empty inventory or a new id also appends. Every unitSlots entry must be non-null, because
     * the default-gear check reads all of them.
     */
    public static void addItemById(short id) {
        boolean append = true;
        if (inventory.size() != 0) {
            inventoryEnum = inventory.elements();
            while (inventoryEnum.hasMoreElements()) {
                scratchItem = (Item) inventoryEnum.nextElement();
                if (id != scratchItem.id) {
                    continue;
                }
                // Equipment that is nobody's default gear gets its own entry
                boolean separate = true;
                // Categories 0-7 are the equipment groups the filters use, and only these can be
                // kept as separate entries.
                if (scratchItem.category == 0 || scratchItem.category == 1 || scratchItem.category == 2 || scratchItem.category == 3 || scratchItem.category == 4 || scratchItem.category == 5 || scratchItem.category == 6 || scratchItem.category == 7) {
                    for (int i = 0; i < unitSlots.length; i++) {
                        if (scratchItem.id == unitSlots[i].defaultWeaponId || scratchItem.id == unitSlots[i].defaultArmorId || scratchItem.id == unitSlots[i].defaultHelmetId || scratchItem.id == unitSlots[i].defaultAccessoryId) {
                            separate = false;
                            break;
                        }
                    }
                } else {
                    separate = false;
                }
                if (!separate) {
                    append = false;
                    if (scratchItem.quantity < 99) {
                        scratchItem.quantity++;
                    }
                }
                break;
            }
            if (append) {
                // The new entry is built from the id alone, so it starts with whatever Item.init
                // sets for that id.
                scratchItem = new Item();
                scratchItem.init(id);
                inventory.addElement(scratchItem);
            }
        } else {
            scratchItem = new Item();
            scratchItem.init(id);
            inventory.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Same stacking rules as addItemById, but for an existing object. When it stacks, only the
     * matching entry's quantity rises and the passed object is not kept. When it is appended, the
     * object itself goes into the inventory with its own bonuses and sockets. equipItem uses this
     * to return the item it takes off.
     */
    public static void addItem(Item item) {
        boolean append = true;
        if (inventory.size() != 0) {
            inventoryEnum = inventory.elements();
            while (inventoryEnum.hasMoreElements()) {
                scratchItem = (Item) inventoryEnum.nextElement();
                if (item.id != scratchItem.id) {
                    continue;
                }
                boolean separate = true;
                if (item.category == 0 || item.category == 1 || item.category == 2 || item.category == 3 || item.category == 4 || item.category == 5 || item.category == 6 || item.category == 7) {
                    for (int i = 0; i < unitSlots.length; i++) {
                        if (item.id == unitSlots[i].defaultWeaponId || item.id == unitSlots[i].defaultArmorId || item.id == unitSlots[i].defaultHelmetId || item.id == unitSlots[i].defaultAccessoryId) {
                            separate = false;
                            break;
                        }
                    }
                } else {
                    separate = false;
                }
                if (!separate) {
                    append = false;
                    if (scratchItem.quantity < 99) {
                        scratchItem.quantity++;
                    }
                }
                break;
            }
            if (append) {
                inventory.addElement(item);
            }
        } else {
            inventory.addElement(item);
        }
        scratchItem = null;
    }

    /**
     * Takes one copy from the first entry with this id: quantity drops by one, or the entry is
     * removed at quantity 1. Removing during the enumeration does no harm because the loop breaks
     * right after. If no entry matches, the inventory is unchanged.
     */
    public static void removeItemById(short id) {
        inventoryEnum = inventory.elements();
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (id != scratchItem.id) {
                continue;
            }
            if (scratchItem.quantity > 1) {
                scratchItem.quantity--;
            } else {
                inventory.removeElement(scratchItem);
            }
            break;
        }
        scratchItem = null;
    }

    /**
     * Like removeItemById but matches by identity, so another entry with the same id is never
     * touched. An object that is not in the inventory, such as a fresh default copy built by a
     * filter, leaves the inventory unchanged.
     */
    public static void removeItem(Item target) {
        inventoryEnum = inventory.elements();
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (target != scratchItem) {
                continue;
            }
            if (scratchItem.quantity > 1) {
                scratchItem.quantity--;
            } else {
                inventory.removeElement(scratchItem);
            }
            break;
        }
        scratchItem = null;
    }

    /**
     * Tests identity, not id equality.
     */
    public static boolean containsItem(Item target) {
        inventoryEnum = inventory.elements();
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (target == scratchItem) {
                scratchItem = null;
                return true;
            }
        }
        scratchItem = null;
        return false;
    }

    /**
     * Rebuilds listItems from weapons (categories 0-2), with the mode chosen by unitIndex; L is
     * unitSlots.length. Below L: one unit's list. L: the non-default weapons the party wears, in
     * unitOrder, then the unworn inventory weapons that are nobody's default. L+1: only that
     * inventory part. L+2: weapons with a free socket. L+3: weapons with at least one filled
     * socket. Larger values give an empty list. Example: with L = 4, index 5 lists inventory
     * weapons only.
     */
    public static void filterWeapons(int unitIndex) {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        inventoryEnum = inventory.elements();
        if (unitIndex < unitSlots.length) {
            // For a single unit wearing non-default gear, row 0 is a fresh default-weapon copy,
            // then comes the worn weapon, then the matching inventory items. drawVectorList relies
            // on this order to place the equipped mark.
            if (unitSlots[unitIndex] != null && unitSlots[unitIndex].weapon != null) {
                if (unitSlots[unitIndex].weaponId != unitSlots[unitIndex].defaultWeaponId) {
                    scratchItem = new Item();
                    scratchItem.init(unitSlots[unitIndex].defaultWeaponId);
                    listItems.addElement(scratchItem);
                }
                listItems.addElement(unitSlots[unitIndex].weapon);
            }
        } else if (unitIndex == unitSlots.length) {
            for (int i = 0; i < unitCount; i++) {
                if (unitSlots[unitOrder[i]] != null && unitSlots[unitOrder[i]].weaponId != unitSlots[unitOrder[i]].defaultWeaponId) {
                    listItems.addElement(unitSlots[unitOrder[i]].weapon);
                }
            }
        }
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (unitIndex < unitSlots.length) {
                // Inventory items in the unit's own weapon category, skipping its default id
                // because that weapon is already offered at row 0.
                if (scratchItem.category == unitSlots[unitIndex].weaponCategory && scratchItem.id != unitSlots[unitIndex].defaultWeaponId) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex <= unitSlots.length + 1) {
                if (scratchItem.category == 0 || scratchItem.category == 1 || scratchItem.category == 2) {
                    boolean found = false;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= unitSlots.length) {
                            break;
                        } else if (scratchItem.id == unitSlots[i2].defaultWeaponId) {
                            found = true;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (!found) {
                        listItems.addElement(scratchItem);
                    }
                }
            } else if (unitIndex == unitSlots.length + 2) {
                // An item counts as socketable when it has at least one socket and not all are
                // filled. Example: maxSubItems 2 with subItemCount 1 qualifies; with subItemCount
                // 2 it does not.
                if ((scratchItem.category == 0 || scratchItem.category == 1 || scratchItem.category == 2) && scratchItem.maxSubItems > 0 && scratchItem.subItemCount < scratchItem.maxSubItems) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex == unitSlots.length + 3 && (scratchItem.category == 0 || scratchItem.category == 1 || scratchItem.category == 2) && scratchItem.subItemCount > 0) {
                listItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Armor counterpart of filterWeapons, covering categories 3-4 with the same unitIndex
     * ranges and row order.
     */
    public static void filterArmor(int unitIndex) {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        inventoryEnum = inventory.elements();
        if (unitIndex < unitSlots.length) {
            if (unitSlots[unitIndex] != null && unitSlots[unitIndex].armor != null) {
                if (unitSlots[unitIndex].armorId != unitSlots[unitIndex].defaultArmorId) {
                    scratchItem = new Item();
                    scratchItem.init(unitSlots[unitIndex].defaultArmorId);
                    listItems.addElement(scratchItem);
                }
                listItems.addElement(unitSlots[unitIndex].armor);
            }
        } else if (unitIndex == unitSlots.length) {
            for (int i = 0; i < unitCount; i++) {
                if (unitSlots[unitOrder[i]] != null && unitSlots[unitOrder[i]].armorId != unitSlots[unitOrder[i]].defaultArmorId) {
                    listItems.addElement(unitSlots[unitOrder[i]].armor);
                }
            }
        }
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (unitIndex < unitSlots.length) {
                if (scratchItem.category == unitSlots[unitIndex].armorCategory && scratchItem.id != unitSlots[unitIndex].defaultArmorId) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex <= unitSlots.length + 1) {
                if (scratchItem.category == 3 || scratchItem.category == 4) {
                    boolean found = false;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= unitSlots.length) {
                            break;
                        } else if (scratchItem.id == unitSlots[i2].defaultArmorId) {
                            found = true;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (!found) {
                        listItems.addElement(scratchItem);
                    }
                }
            } else if (unitIndex == unitSlots.length + 2) {
                if ((scratchItem.category == 3 || scratchItem.category == 4) && scratchItem.maxSubItems > 0 && scratchItem.subItemCount < scratchItem.maxSubItems) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex == unitSlots.length + 3 && (scratchItem.category == 3 || scratchItem.category == 4) && scratchItem.subItemCount > 0) {
                listItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Helmet counterpart of filterWeapons, covering categories 5-6 with the same unitIndex
     * ranges and row order.
     */
    public static void filterHelmets(int unitIndex) {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        inventoryEnum = inventory.elements();
        if (unitIndex < unitSlots.length) {
            if (unitSlots[unitIndex] != null && unitSlots[unitIndex].helmet != null) {
                if (unitSlots[unitIndex].helmetId != unitSlots[unitIndex].defaultHelmetId) {
                    scratchItem = new Item();
                    scratchItem.init(unitSlots[unitIndex].defaultHelmetId);
                    listItems.addElement(scratchItem);
                }
                listItems.addElement(unitSlots[unitIndex].helmet);
            }
        } else if (unitIndex == unitSlots.length) {
            for (int i = 0; i < unitCount; i++) {
                if (unitSlots[unitOrder[i]] != null && unitSlots[unitOrder[i]].helmetId != unitSlots[unitOrder[i]].defaultHelmetId) {
                    listItems.addElement(unitSlots[unitOrder[i]].helmet);
                }
            }
        }
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (unitIndex < unitSlots.length) {
                if (scratchItem.category == unitSlots[unitIndex].helmetCategory && scratchItem.id != unitSlots[unitIndex].defaultHelmetId) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex <= unitSlots.length + 1) {
                if (scratchItem.category == 5 || scratchItem.category == 6) {
                    boolean found = false;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= unitSlots.length) {
                            break;
                        } else if (scratchItem.id == unitSlots[i2].defaultHelmetId) {
                            found = true;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (!found) {
                        listItems.addElement(scratchItem);
                    }
                }
            } else if (unitIndex == unitSlots.length + 2) {
                if ((scratchItem.category == 5 || scratchItem.category == 6) && scratchItem.maxSubItems > 0 && scratchItem.subItemCount < scratchItem.maxSubItems) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex == unitSlots.length + 3 && (scratchItem.category == 5 || scratchItem.category == 6) && scratchItem.subItemCount > 0) {
                listItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Accessory counterpart of filterWeapons, covering category 7 with the same unitIndex
     * ranges and row order.
     */
    public static void filterAccessories(int unitIndex) {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        inventoryEnum = inventory.elements();
        if (unitIndex < unitSlots.length) {
            if (unitSlots[unitIndex] != null && unitSlots[unitIndex].accessory != null) {
                if (unitSlots[unitIndex].accessoryId != unitSlots[unitIndex].defaultAccessoryId) {
                    scratchItem = new Item();
                    scratchItem.init(unitSlots[unitIndex].defaultAccessoryId);
                    listItems.addElement(scratchItem);
                }
                listItems.addElement(unitSlots[unitIndex].accessory);
            }
        } else if (unitIndex == unitSlots.length) {
            for (int i = 0; i < unitCount; i++) {
                if (unitSlots[unitOrder[i]] != null && unitSlots[unitOrder[i]].accessoryId != unitSlots[unitOrder[i]].defaultAccessoryId) {
                    listItems.addElement(unitSlots[unitOrder[i]].accessory);
                }
            }
        }
        while (inventoryEnum.hasMoreElements()) {
            scratchItem = (Item) inventoryEnum.nextElement();
            if (unitIndex < unitSlots.length) {
                if (scratchItem.category == unitSlots[unitIndex].accessoryCategory && scratchItem.id != unitSlots[unitIndex].defaultAccessoryId) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex <= unitSlots.length + 1) {
                if (scratchItem.category == 7) {
                    boolean found = false;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= unitSlots.length) {
                            break;
                        } else if (scratchItem.id == unitSlots[i2].defaultAccessoryId) {
                            found = true;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (!found) {
                        listItems.addElement(scratchItem);
                    }
                }
            } else if (unitIndex == unitSlots.length + 2) {
                if (scratchItem.category == 7 && scratchItem.maxSubItems > 0 && scratchItem.subItemCount < scratchItem.maxSubItems) {
                    listItems.addElement(scratchItem);
                }
            } else if (unitIndex == unitSlots.length + 3 && scratchItem.category == 7 && scratchItem.subItemCount > 0) {
                listItems.addElement(scratchItem);
            }
        }
        scratchItem = null;
    }

    /**
     * Type 0 collects every entry in categories 13-16. Types 1-4 collect only category 12 + type,
     * so type 3 keeps category 15. Any other type leaves the list empty. Unlike the equipment
     * filters, this walks the inventory by index and never touches inventoryEnum.
     */
    public static void filterGems(int type) {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (type) {
                case 0:
                    if (scratchItem.category == 13 || scratchItem.category == 14 || scratchItem.category == 15 || scratchItem.category == 16) {
                        listItems.addElement(scratchItem);
                        break;
                    } else {
                        break;
                    }
                case 1:
                    if (scratchItem.category == 13) {
                        listItems.addElement(scratchItem);
                        break;
                    } else {
                        break;
                    }
                case 2:
                    if (scratchItem.category == 14) {
                        listItems.addElement(scratchItem);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (scratchItem.category == 15) {
                        listItems.addElement(scratchItem);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (scratchItem.category == 16) {
                        listItems.addElement(scratchItem);
                        break;
                    } else {
                        break;
                    }
            }
        }
        scratchItem = null;
    }

    /**
     * Collects the category 12 entries. applyItemToUnits applies these as hp and mp loss rather
     * than gain.
     */
    public static void filterThrownItems() {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (scratchItem.category) {
                case 12:
                    listItems.addElement(scratchItem);
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * Collects the category 17 entries only.
     */
    public static void filterKeyItems() {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (scratchItem.category) {
                case 17:
                    listItems.addElement(scratchItem);
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * Collects categories 8-11, the set applyItemToUnits handles specially: category 10 raises
     * stats, category 11 sets statusCleared, and every one also changes hp and mp by its bonuses.
     */
    public static void filterBattleItems() {
        if (!listItems.isEmpty()) {
            listItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            scratchItem = (Item) inventory.elementAt(i);
            switch (scratchItem.category) {
                case 8:
                case 9:
                case 10:
                case 11:
                    listItems.addElement(scratchItem);
                    break;
            }
        }
        scratchItem = null;
    }

    /**
     * data[0] is the item id and data[1] its category. Unlike the filters, the addIf methods do
     * not clear listItems, so callers build a list by calling them repeatedly. Each group matches
     * the category set of the corresponding filter.
     */
    public static void addIfWeapon(short[] data) {
        if (data[1] == 0 || data[1] == 1 || data[1] == 2) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    public static void addIfArmor(short[] data) {
        if (data[1] == 3 || data[1] == 4) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    public static void addIfHelmet(short[] data) {
        if (data[1] == 5 || data[1] == 6) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    public static void addIfAccessory(short[] data) {
        if (data[1] == 7) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    public static void addIfBattleItem(short[] data) {
        if (data[1] == 8 || data[1] == 9 || data[1] == 10 || data[1] == 11) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    public static void addIfGem(short[] data) {
        if (data[1] == 13 || data[1] == 14 || data[1] == 15 || data[1] == 16) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    public static void addIfThrownItem(short[] data) {
        if (data[1] == 12) {
            scratchItem = new Item();
            scratchItem.init(data[0]);
            listItems.addElement(scratchItem);
        }
        scratchItem = null;
    }

    /**
     * Equips an item on GameLogic.selectedHero in the first slot whose category matches, checked
     * in the order weapon, armor, helmet, accessory. The worn item goes back to the inventory
     * through addItem and its bonuses come off; then one copy of the new item leaves the inventory
     * and its bonuses go on. Example: attack 30 with a +5 weapon becomes 30 - 5 + 8 = 33 after
     * equipping a +8 weapon, before recalcStats. Category 7 items also carry equipSlot and
     * tierBonus.
     */
    public static void equipItem(Item item) {
        Item previous = null;
        if (item.category == GameLogic.selectedHero.weaponCategory) {
            previous = GameLogic.selectedHero.weapon;
            GameLogic.selectedHero.weapon = item;
            GameLogic.selectedHero.weaponId = item.id;
        } else if (item.category == GameLogic.selectedHero.armorCategory) {
            previous = GameLogic.selectedHero.armor;
            GameLogic.selectedHero.armor = item;
            GameLogic.selectedHero.armorId = item.id;
        } else if (item.category == GameLogic.selectedHero.helmetCategory) {
            previous = GameLogic.selectedHero.helmet;
            GameLogic.selectedHero.helmet = item;
            GameLogic.selectedHero.helmetId = item.id;
        } else if (item.category == GameLogic.selectedHero.accessoryCategory) {
            previous = GameLogic.selectedHero.accessory;
            GameLogic.selectedHero.accessory = item;
            GameLogic.selectedHero.accessoryId = item.id;
        }
        if (previous != null) {
            addItem(previous);
            GameLogic.selectedHero.maxHp -= previous.hpBonus;
            GameLogic.selectedHero.maxMp -= previous.mpBonus;
            GameLogic.selectedHero.attack -= previous.attackBonus;
            GameLogic.selectedHero.defense -= previous.defenseBonus;
            GameLogic.selectedHero.magic -= previous.magicBonus;
            GameLogic.selectedHero.spirit -= previous.spiritBonus;
            GameLogic.selectedHero.speed -= previous.speedBonus;
            GameLogic.selectedHero.luck -= previous.luckBonus;
            if (previous.category == 7) {
                GameLogic.selectedHero.equipSlot = 0;
                GameLogic.selectedHero.tierBonus -= previous.tierBonus;
            }
        }
        // removeItem matches by identity, so equipping the fresh default copy a filter puts at row
        // 0 changes the slot without touching the inventory.
        removeItem(item);
        GameLogic.selectedHero.maxHp += item.hpBonus;
        GameLogic.selectedHero.maxMp += item.mpBonus;
        GameLogic.selectedHero.attack += item.attackBonus;
        GameLogic.selectedHero.defense += item.defenseBonus;
        GameLogic.selectedHero.magic += item.magicBonus;
        GameLogic.selectedHero.spirit += item.spiritBonus;
        GameLogic.selectedHero.speed += item.speedBonus;
        GameLogic.selectedHero.luck += item.luckBonus;
        if (item.category == 7) {
            GameLogic.selectedHero.equipSlot = item.equipSlot;
            GameLogic.selectedHero.tierBonus += item.tierBonus;
        }
        // hp and mp are clamped after recalcStats, so a lower maximum cuts the current value.
        // Example: hp 120 becomes 100 when maxHp falls to 100.
        GameLogic.selectedHero.recalcStats();
        GameLogic.selectedHero.hp = Math.max(0, Math.min(GameLogic.selectedHero.hp, GameLogic.selectedHero.maxHp));
        GameLogic.selectedHero.mp = (short) Math.max(0, Math.min(GameLogic.selectedHero.mp, GameLogic.selectedHero.maxMp));
    }

    /**
     * Uses one item on every unit in the vector, then removes a single copy by id, so a
     * multi-target use costs one item. Category 11 sets statusCleared. Category 10 adds each
     * non-zero bonus to the unit's stats. Every category then changes hp and mp by hpBonus and
     * mpBonus, negated for category 12. Example: hpBonus 50 on a unit at 80/100 gives 130, clamped
     * to 100; category 12 with hpBonus 30 on hp 20 gives 0.
     */
    public static void applyItemToUnits(Vector units, Item item) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (item.category == 11) {
                unit.statusCleared = true;
            }
            if (item.category == 10) {
                if (item.hpBonus != 0) {
                    unit.maxHp += item.hpBonus;
                }
                if (item.mpBonus != 0) {
                    unit.maxMp += item.mpBonus;
                }
                if (item.attackBonus != 0) {
                    unit.attack += item.attackBonus;
                }
                if (item.defenseBonus != 0) {
                    unit.defense += item.defenseBonus;
                }
                if (item.magicBonus != 0) {
                    unit.magic += item.magicBonus;
                }
                if (item.spiritBonus != 0) {
                    unit.spirit += item.spiritBonus;
                }
                if (item.speedBonus != 0) {
                    unit.speed += item.speedBonus;
                }
                if (item.luckBonus != 0) {
                    unit.luck += item.luckBonus;
                }
                // Only side-0 units are recalculated, which is why the cast to Enemy is limited to
                // them.
                if (unit.side == 0) {
                    ((Enemy) unit).recalcStats();
                }
            }
            unit.hp += item.category == 12 ? -item.hpBonus : item.hpBonus;
            unit.mp += item.category == 12 ? -item.mpBonus : item.mpBonus;
            unit.hp = Math.max(0, Math.min(unit.hp, unit.maxHp));
            unit.mp = (short) Math.max(0, Math.min(unit.mp, unit.maxMp));
        }
        removeItemById(item.id);
    }

    /**
     * Fills socket slotIndex of the parent when a socket is free. It stores a fresh copy built
     * from the sub-item's id, adds the copy's bonuses and tierBonus to the parent, replaces the
     * parent's equipSlot with the copy's, and then removes one copy of subItem from the inventory
     * by identity. Example: a parent with attack 10 and a +4 sub-item ends at 14, and subItemCount
     * goes from 0 to 1. A full parent is left untouched and nothing leaves the inventory.
     */
    public static void attachSubItem(Item parent, int slotIndex, Item subItem) {
        if (parent.subItemCount < parent.maxSubItems) {
            parent.subItemCount++;
            Item copy = new Item();
            copy.init(subItem.id);
            parent.subItems[slotIndex] = copy;
            parent.hpBonus += parent.subItems[slotIndex].hpBonus;
            parent.mpBonus += parent.subItems[slotIndex].mpBonus;
            parent.attackBonus += parent.subItems[slotIndex].attackBonus;
            parent.defenseBonus += parent.subItems[slotIndex].defenseBonus;
            parent.magicBonus += parent.subItems[slotIndex].magicBonus;
            parent.spiritBonus += parent.subItems[slotIndex].spiritBonus;
            parent.speedBonus += parent.subItems[slotIndex].speedBonus;
            parent.luckBonus += parent.subItems[slotIndex].luckBonus;
            parent.equipSlot = parent.subItems[slotIndex].equipSlot;
            parent.tierBonus += parent.subItems[slotIndex].tierBonus;
            removeItem(subItem);
        }
    }

    /**
     * Empties socket slotIndex and subtracts its bonuses, flooring each result at 0. Example:
     * attack 14 minus 4 gives 10, and 3 minus 4 gives 0. equipSlot resets to 0 only when the last
     * socket empties. The removed sub-item is not put back into the inventory here.
     * subItems[slotIndex] must be non-null whenever subItemCount is positive.
     */
    public static void detachSubItem(Item parent, int slotIndex) {
        if (parent.subItemCount > 0) {
            parent.subItemCount--;
            parent.hpBonus = (short) Math.max(0, parent.hpBonus - parent.subItems[slotIndex].hpBonus);
            parent.mpBonus = (short) Math.max(0, parent.mpBonus - parent.subItems[slotIndex].mpBonus);
            parent.attackBonus = (short) Math.max(0, parent.attackBonus - parent.subItems[slotIndex].attackBonus);
            parent.defenseBonus = (short) Math.max(0, parent.defenseBonus - parent.subItems[slotIndex].defenseBonus);
            parent.magicBonus = (short) Math.max(0, parent.magicBonus - parent.subItems[slotIndex].magicBonus);
            parent.spiritBonus = (short) Math.max(0, parent.spiritBonus - parent.subItems[slotIndex].spiritBonus);
            parent.speedBonus = (short) Math.max(0, parent.speedBonus - parent.subItems[slotIndex].speedBonus);
            parent.luckBonus = (short) Math.max(0, parent.luckBonus - parent.subItems[slotIndex].luckBonus);
            if (parent.subItemCount == 0) {
                parent.equipSlot = 0;
            }
            parent.tierBonus = (byte) Math.max(0, parent.tierBonus - parent.subItems[slotIndex].tierBonus);
            parent.subItems[slotIndex] = null;
        }
    }

    /**
     * Sums calcHeal over the skill's actions whose move heals (side 1) and adds the total to
     * target hp, capped at maxHp. The caster then pays the skill's cost in mp, floored at 0.
     */
    public void applyEffect(Unit caster, Unit target, int skillId) {
        int gain = 0;
        for (int i = 0; i < GameData.skills[skillId].hitCount; i++) {
            if (GameData.moves[GameData.skills[skillId].actions[i][0]].side == 1) {
                gain += Combat.calcHeal(caster, GameData.skills[skillId].actions[i][1]);
            }
        }
        target.hp = Math.min(target.maxHp, target.hp + gain);
        caster.mp = (short) Math.max(0, caster.mp - GameData.skills[skillId].cost);
    }

    /**
     * Counts the rows of a widening layout whose rows hold 3, 5, 7, ... items, so the running
     * capacities are 3, 8, 15, 24. Example: 8 items give 2 rows, 9 give 3, and 0 give 0.
     */
    public static int rowsForCount(int itemCount) {
        int rows = 0;
        int width = 3;
        int needed = itemCount - 1;
        while (needed >= 0) {
            needed -= width;
            width += 2;
            rows++;
        }
        return rows;
    }

    /**
     * Draws the w x h cell at (sx, sy) of a sheet at (x, y). The clip limits drawing to the target
     * rectangle and the whole image is shifted so that cell lands there. The clip is left
     * narrowed, so later full-screen drawing must reset it. Example: cell 2 of a strip of 16-px
     * cells uses sx 32.
     */
    public static void drawImageClipped(Image image, int x, int y, int w, int h, int sx, int sy) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - sx, y - sy, 0);
    }

    public static void drawArrows(Image image, int direction, int x, int y, int length, int flags) {
        int width = image.getWidth();
        int height = image.getHeight();
        // bounce offset driven by the global tick
        int bounce = Math.abs(Math.abs(2 - mainCanvas.frameTick / 3 % 5) - 2);
        // Pairs of Sprite transforms, two per direction. Directions 0-1 draw horizontally and 2-3
        // vertically (direction / 2 selects the axis).
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE,
                Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270};
        graphics.setClip(0, 0, 240, 320);
        // bounce cycles 0, 1, 2, 1, 0, changing every 3 frameTicks and repeating every 15. Flags 4
        // or 16 draw the near arrow, moved back by bounce. Flags 8 or 32 draw the far arrow at
        // length minus the image size along the axis, moved forward by bounce, so the pair pulses
        // apart.
        if ((flags & 4) != 0 || (flags & 16) != 0) {
            graphics.drawRegion(image, 0, 0, width, height, transforms[direction * 2], x - bounce * (1 - direction / 2), y - bounce * (direction / 2), 0);
        }
        if ((flags & 8) != 0 || (flags & 32) != 0) {
            graphics.drawRegion(image, 0, 0, width, height, transforms[direction * 2 + 1], x + (length - width + bounce) * (1 - direction / 2),
                    y + (length - height + bounce) * (direction / 2), 0);
        }
    }

    public static void drawText(String text, int color, Font font, int dx, int dy, int anchor) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(font);
        if (anchor == 0) {
            graphics.drawString(text, dx, dy, 0);
        } else {
            // dx becomes the text's centre.
            graphics.drawString(text, dx, dy, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void drawRow(int x, int y, int w, int h, int row, int anchor, int spacing, int style, int color, boolean shadow) {
        // Text is centred vertically on the lines actually used: the smaller of cell rows and
        // linesPerPage, or 1 for single-row text, times 16 px. Example: h 58 with 2 lines gives y +
        // 13 + 2.
        textRenderer.draw(rowCells[row], linesPerPage[row], rowOffsets[row], anchor == 0 ? x : x + w / 2,
                y + (h - (rowCells[row].length > 1 ? rowCells[row].length < linesPerPage[row] ? rowCells[row].length : linesPerPage[row] : 1) * 16) / 2
                + 2, anchor, spacing, style, color, shadow);
    }

    public static void fillRoundedBox(int color, int x, int y, int w, int h, int arcW, int arcH) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * A non-zero anchor centres the box on x. Example: x 120 with w 108 fills columns 66 to 173.
     */
    public static void fillBox(int color, int x, int y, int w, int h, int anchor) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (anchor == 0) {
            graphics.fillRect(x, y, w, h);
        } else {
            graphics.fillRect(x - (w / 2), y, w, h);
        }
    }

    /**
     * Draws a 100-px bar. The empty background cell sits at source y 33, and the filled part comes
     * from source y 11 * stat (0 hp, 1 mp, 2 experience), clipped to value * 100 / max px; hp 45
     * of 60 gives 75. Any other stat value draws only the background and no text. The value/max
     * text is then drawn over the bar at dx + 50.
     */
    public void drawStatBar(int dx, int dy, Unit unit, int stat) {
        drawImageClipped(uiImages[0], dx, dy, 100, 11, 0, 33);
        int width = 0;
        switch (stat) {
            case 0: {
                width = 100 * unit.hp / unit.maxHp;
                break;
            }
            case 1: {
                width = 100 * unit.mp / unit.maxMp;
                break;
            }
            case 2: {
                width = 100 * unit.experience / unit.experienceNeeded;
                break;
            }
            default:
                break;
        }
        drawImageClipped(uiImages[0], dx, dy, width, 11, 0, 11 * stat);
        drawStatText(dx + 50, dy, unit, stat);
    }

    /**
     * frame is a strip of four cells, and frameIndex picks one. With layout 1 a single number is
     * drawn: right-aligned to end at dx when side is 0, otherwise left-aligned after the cell. Any
     * other layout draws value ending at dx and max after the cell, so the cell separates the
     * pair. Example: 45 and 60 show as "45", the cell, then "60".
     */
    public void drawSlider(int dx, int dy, Image digits, Image frame, int layout, int side, int frameIndex, int value, int max) {
        int cellW = frame.getWidth() / 4;
        drawImageClipped(frame, dx, dy, cellW, frame.getHeight(), frameIndex * cellW, 0);
        if (layout == 1) {
            if (side == 0) {
                drawNumberRightAligned(value, dx, dy, 0, digits);
            } else {
                drawNumberLeftAligned(value, dx + cellW, dy, 0, digits);
            }
        } else {
            drawNumberRightAligned(value, dx, dy, 0, digits);
            drawNumberLeftAligned(max, dx + cellW, dy, 0, digits);
        }
    }

    /**
     * Stat 0, 1 and 2 show hp, mp and experience against their maximums using frame cell 3. Any
     * other value draws nothing.
     */
    public void drawStatText(int x, int y, Unit unit, int stat) {
        switch (stat) {
            case 0:
                drawSlider(x, y, uiImages[16], uiImages[5], 2, -1, 3, unit.hp, unit.maxHp);
                break;
            case 1:
                drawSlider(x, y, uiImages[16], uiImages[5], 2, -1, 3, unit.mp, unit.maxMp);
                break;
            case 2:
                drawSlider(x, y, uiImages[16], uiImages[5], 2, -1, 3, unit.experience, unit.experienceNeeded);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 36-px band at y 142 over panelBackground with two outline rectangles, and centres
     * the row at x 120. The reward amount is added only in mode 0, screen state 41.
     */
    public void drawRowsBackdrop(int[][] row) {
        graphics.setClip(0, 142, 240, 36);
        graphics.drawImage(panelBackground, 0, 142, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, 142, 239, 35);
        graphics.setColor(11433528);
        graphics.drawRect(1, 143, 237, 33);
        textRenderer.draw(row, 120, 154, 2, 1, 1, 16309248, false);
        if (mode == 0 && (screenState == 41 || screenState == 46) && screenState == 41) {
            drawNumberLeftAligned(rewardItem.amount, 88, 155, 0, uiImages[16]);
        }
    }

    /**
     * The frame is rows * 16 + 20 px tall and centred vertically, with text rows 16 px apart.
     * Example: 3 rows give a 68-px frame at y 126, with text at y 138, 154 and 170.
     */
    public void drawPanelFrame(int[][][] rows) {
        graphics.setClip(0, (320 - rows.length * 16 - 20) / 2, 240, rows.length * 16 + 20);
        graphics.drawImage(panelBackground, 0, (320 - rows.length * 16 - 20) / 2, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, (320 - rows.length * 16 - 20) / 2, 239, rows.length * 16 + 20 - 1);
        graphics.setColor(11433528);
        graphics.drawRect(1, (320 - rows.length * 16 - 20) / 2 + 1, 237, rows.length * 16 + 20 - 3);
        for (int i = 0; i < rows.length; i++) {
            textRenderer.draw(rows[i], 120, (320 - rows.length * 16) / 2 + 2 + i * 16, 2, 1, 1, 16309248, true);
        }
    }

    /**
     * Draws a 32x13 label cell, then Enemy.gold left-aligned 34 px to its right.
     */
    public void drawGold(int x, int y) {
        drawImageClipped(uiImages[34], x, y, 32, 13, 0, 0);
        drawNumberLeftAligned(Enemy.gold, x + 34, y + 2, 0, uiImages[16]);
    }

    /**
     * Side-0 units show a 55x19 portrait cell chosen by portrait. Other units show the text entry
     * textTables[1][portrait] instead.
     */
    public void drawUnitIconAt(int x, int y, Unit unit) {
        if (unit.side == 0) {
            drawImageClipped(uiImages[26], x, y, 55, 19, 0, unit.portrait * 19);
        } else {
            textRenderer.draw(textTables[1][unit.portrait], x + 20, y, 2, 1, 0, 16777215, true);
        }
    }

    public void drawNumber(int value, int x, int y) {
        drawNumberLeftAligned(value, x, y, 0, uiImages[16]);
    }

    /**
     * The collapsed form draws a class cell chosen by classRow. The expanded form animates; for
     * units not on side 0, the value animate returns is kept in scrollPos so the next frame
     * continues the animation.
     */
    public void drawUnitPanel(int x, int y, Unit unit, boolean expanded) {
        if (!expanded) {
            drawImageClipped(uiImages[1], x, y, 67, 29, 0, 29 * unit.classRow);
        } else if (unit.side == 0) {
            Animator.core.animate(x, y, ((Enemy) unit).spriteId, 0, 0, true);
        } else {
            ((Inventory) unit).scrollPos = Animator.core.animate(x, y, unit.spriteSet, 0, ((Inventory) unit).scrollPos, false);
        }
    }

    public void drawUnitDetail(int x, int y, Unit unit) {
        drawImageClipped(uiImages[24], x - 72, y, 145, 51, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        // The animated view is used only when GameMain.screenId differs from the canvas's
        // prevScreenId. Otherwise the static class cell is drawn at fixed x 86, whatever x is.
        if (GameMain.screenId != mainCanvas.prevScreenId) {
            drawArrows(uiImages[13], 1, x - 60, y + 12, 120, 12);
            Animator.core.animate(x, y + 43, unit.mapAnimId, 2, 4, false);
        } else {
            drawUnitPanel(86, y + 10, unit, false);
        }
    }

    public void drawHpMpBars(int x, int y, Unit unit) {
        drawImageClipped(uiImages[4], x + 2, y + 7, 42, 19, 0, 0);
        drawImageClipped(uiImages[4], x + 2, y + 27, 42, 19, 0, 19);
        drawStatBar(x + 44, y + 14, unit, 0);
        drawStatBar(x + 44, y + 31, unit, 1);
    }

    /**
     * Works out how many whole rows fit and the leftover margins. Example: listHeight 100 with
     * rowHeight 32 gives 3 rows and a 2-px top margin (4 px left over, halved). listWidth 160 with
     * contentWidth 144 gives an 8-px side margin; a negative margin is clamped to 0.
     */
    public void setListLayout(int listWidth, int listHeight, int contentWidth, int rowHeight) {
        visibleRows = listHeight / rowHeight;
        listOffsetX = (listWidth - contentWidth) / 2 < 0 ? 0 : (listWidth - contentWidth) / 2;
        listOffsetY = listHeight % rowHeight / 2;
    }

    /**
     * Wraps the glyphs to width, counts how many lines fit in height, and rewinds the row to its
     * first line. index must be below the count given to allocateRows.
     */
    public void setRowData(int[][] glyphs, int width, int height, int index) {
        rowCells[index] = textRenderer.splitRows(glyphs, width);
        linesPerPage[index] = textRenderer.countRows(height);
        rowOffsets[index] = 0;
    }

    /**
     * Replaces all rows, so earlier setRowData results are lost. Call this before filling the
     * rows.
     */
    public void allocateRows(int count) {
        rowCells = new int[count][][][];
        linesPerPage = new int[count];
        rowOffsets = new int[count];
    }

    /**
     * Each entry takes a 32-px slot of two 16-px lines. The entry at cursor - top gets a 144x32
     * fill and a different text colour. A single-line entry is placed (32 - 16) / 2 + 2 = 10 px
     * down; wrapped entries use linesPerPage. Drawing stops after visibleRows entries even when
     * count is larger.
     */
    public void drawRowList(int x, int y, int count, int cursor, int top) {
        for (int i = 0; i < count; i++) {
            if (i == cursor - top) {
                fillBox(4986904, x + listOffsetX, y + listOffsetY + i * 2 * 16, 144, 32, 0);
                textRenderer.draw(rowCells[i + top], linesPerPage[i + top], rowOffsets[i + top], x + listOffsetX + 72,
                        y + listOffsetY + i * 2 * 16 + (32 - (rowCells[i + top].length > 1 ? linesPerPage[i + top] : 1) * 16) / 2 + 2, 2, -1,
                        0, 0, true);
            } else {
                textRenderer.draw(rowCells[i + top], linesPerPage[i + top], rowOffsets[i + top], x + listOffsetX + 72,
                        y + listOffsetY + i * 2 * 16 + (32 - (rowCells[i + top].length > 1 ? linesPerPage[i + top] : 1) * 16) / 2 + 2, 2, -1,
                        0, 16777215, true);
            }
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * Draws the ids from items[start] onward as textTables[11] text, one per itemHeight px and
     * centred on dx, with at most visibleRows rows.
     */
    public void drawShortList(int dx, int dy, int count, int start, short[] items, int itemHeight) {
        for (int i = 0; i < count; i++) {
            short id = items[start + i];
            textRenderer.draw(textTables[11][id], dx, dy + i * itemHeight, 2, -1, 0, 16777215, true);
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * Rows are 16 px apart, and the row at cursor - top gets a 78x16 fill behind it. Each row
     * shows the text for items[i + top].id and its count after frame cell 2, at dx + 63.
     */
    public void drawItemList(int dx, int dy, int count, int cursor, int top, Item[] items) {
        for (int i = 0; i < count; i++) {
            if (i == cursor - top) {
                fillBox(4986904, dx + listOffsetX - 1, dy + listOffsetY + i * 16, 78, 16, 0);
            }
            textRenderer.draw(textTables[4][items[i + top].id], dx + listOffsetX, dy + listOffsetY + i * 16 + 2, 0, -1, 0, 16777215, true);
            drawSlider(dx + listOffsetX + 63, dy + listOffsetY + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, items[i + top].count, -1);
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * Each row's skills[start + i][0] is a skill id, used both for the text and for the cost taken
     * from GameData.skills. Locked rows use another colour and no shadow.
     */
    public void drawPairList(int dx, int dy, int count, int start, short[][] items, boolean locked, int itemHeight) {
        for (int i = 0; i < count; i++) {
            textRenderer.draw(textTables[2][items[i + start][0]], dx, dy + i * itemHeight, 0, -1, 0, locked ? 65280 : 16777215, !locked);
            drawNumberRightAligned(GameData.skills[items[i + start][0]].cost, dx + 105, dy + i * itemHeight, 0, uiImages[16]);
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * Draws rows from start onward and stops after visibleRows. A row whose item has a filled
     * socket at GameLogic.socketIndex uses itemFrames[start + i], so buildItemIcons must have been
     * run on the same vector. What the right-hand column shows depends on mode, screenState and
     * itemCategory.
     */
    public void drawVectorList(int dx, int dy, int count, int start, Vector items, int itemHeight, int anchor) {
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Item item = (Item) items.elementAt(start + i);
            if (item.subItems != null && item.subItems[GameLogic.socketIndex] != null) {
                textRenderer.draw(itemFrames[start + i], dx - 10, dy + i * itemHeight, anchor, -1, 0, 16777215, true);
            } else {
                textRenderer.draw(textTables[4][item.id], dx - 10, dy + i * itemHeight, anchor, -1, 0, 16777215, true);
            }
            // In state 14 the list comes from a filterWeapons variant for one hero. The worn
            // item is row 1 when non-default gear is worn, because a default copy sits at row 0,
            // and row 0 otherwise.
            if (mode == 0 && screenState == 14) {
                switch (GameLogic.equipSlotIndex) {
                    case 0:
                        if (GameLogic.selectedHero.weaponId == GameLogic.selectedHero.defaultWeaponId) {
                            drawEquippedMark(i, start, dx, dy, item.quantity, 0, itemHeight);
                            break;
                        }
                        drawEquippedMark(i, start, dx, dy, item.quantity, 1, itemHeight);
                        break;
                    case 1:
                        if (GameLogic.selectedHero.armorId == GameLogic.selectedHero.defaultArmorId) {
                            drawEquippedMark(i, start, dx, dy, item.quantity, 0, itemHeight);
                            break;
                        }
                        drawEquippedMark(i, start, dx, dy, item.quantity, 1, itemHeight);
                        break;
                    case 2:
                        if (GameLogic.selectedHero.helmetId == GameLogic.selectedHero.defaultHelmetId) {
                            drawEquippedMark(i, start, dx, dy, item.quantity, 0, itemHeight);
                            break;
                        }
                        drawEquippedMark(i, start, dx, dy, item.quantity, 1, itemHeight);
                        break;
                    case 3:
                        if (GameLogic.selectedHero.accessoryId == GameLogic.selectedHero.defaultAccessoryId) {
                            drawEquippedMark(i, start, dx, dy, item.quantity, 0, itemHeight);
                            break;
                        }
                        drawEquippedMark(i, start, dx, dy, item.quantity, 1, itemHeight);
                        break;
                    default:
                        break;
                }
            } else if (mode == 0 && (screenState == 15 || screenState == 79 || screenState == 27 || screenState == 30 || screenState == 78 || screenState == 28
                    || screenState == 26 || screenState == 29)) {
                // For itemCategory 0-3: state 15 marks the first rows, one per party member
                // wearing non-default gear of that group (the filters called with index L list
                // those first), and shows quantity for the rest. States 79, 27 and 30 show
                // quantity, states 78 and 26 show price, and states 28 and 29 show nothing.
                // Categories 4-7 follow the same states without marks. Other values show nothing.
                switch (itemCategory) {
                    case 0:
                        if (screenState != 79 && screenState != 78 && screenState != 28 && screenState != 26 && screenState != 27 && screenState != 29 && screenState != 30) {
                            int equipped = 0;
                            for (int j = 0; j < unitCount; j++) {
                                if (unitSlots[unitOrder[j]].weaponId != unitSlots[unitOrder[j]].defaultWeaponId) {
                                    equipped++;
                                }
                            }
                            drawAssignedMark(i, start, dx + 18, dy, item.quantity, equipped);
                            break;
                        }
                        if (screenState != 78 && screenState != 28 && screenState != 26 && screenState != 29) {
                            drawSlider(dx + 70, dy + i * itemHeight, uiImages[16], uiImages[5], 1, 1, 2, item.quantity, -1);
                            break;
                        }
                        if (screenState != 78 && screenState != 26) {
                            break;
                        }
                        drawNumberLeftAligned(item.price, dx + 70, dy + i * itemHeight, 0, uiImages[16]);
                        break;
                    case 1:
                        if (screenState != 79 && screenState != 78 && screenState != 28 && screenState != 26 && screenState != 27 && screenState != 29 && screenState != 30) {
                            int equipped = 0;
                            for (int j = 0; j < unitCount; j++) {
                                if (unitSlots[unitOrder[j]].armorId != unitSlots[unitOrder[j]].defaultArmorId) {
                                    equipped++;
                                }
                            }
                            drawAssignedMark(i, start, dx + 18, dy, item.quantity, equipped);
                            break;
                        }
                        if (screenState != 78 && screenState != 28 && screenState != 26 && screenState != 29) {
                            drawSlider(dx + 70, dy + i * itemHeight, uiImages[16], uiImages[5], 1, 1, 2, item.quantity, -1);
                            break;
                        }
                        if (screenState != 78 && screenState != 26) {
                            break;
                        }
                        drawNumberLeftAligned(item.price, dx + 70, dy + i * itemHeight, 0, uiImages[16]);
                        break;
                    case 2:
                        if (screenState != 79 && screenState != 78 && screenState != 28 && screenState != 26 && screenState != 27 && screenState != 29 && screenState != 30) {
                            int equipped = 0;
                            for (int j = 0; j < unitCount; j++) {
                                if (unitSlots[unitOrder[j]].helmetId != unitSlots[unitOrder[j]].defaultHelmetId) {
                                    equipped++;
                                }
                            }
                            drawAssignedMark(i, start, dx + 18, dy, item.quantity, equipped);
                            break;
                        }
                        if (screenState != 78 && screenState != 28 && screenState != 26 && screenState != 29) {
                            drawSlider(dx + 70, dy + i * itemHeight, uiImages[16], uiImages[5], 1, 1, 2, item.quantity, -1);
                            break;
                        }
                        if (screenState != 78 && screenState != 26) {
                            break;
                        }
                        drawNumberLeftAligned(item.price, dx + 70, dy + i * itemHeight, 0, uiImages[16]);
                        break;
                    case 3:
                        if (screenState != 79 && screenState != 78 && screenState != 28 && screenState != 26 && screenState != 27 && screenState != 29 && screenState != 30) {
                            int equipped = 0;
                            for (int j = 0; j < unitCount; j++) {
                                if (unitSlots[unitOrder[j]].accessoryId != unitSlots[unitOrder[j]].defaultAccessoryId) {
                                    equipped++;
                                }
                            }
                            drawAssignedMark(i, start, dx + 18, dy, item.quantity, equipped);
                            break;
                        }
                        if (screenState != 78 && screenState != 28 && screenState != 26 && screenState != 29) {
                            drawSlider(dx + 70, dy + i * itemHeight, uiImages[16], uiImages[5], 1, 1, 2, item.quantity, -1);
                            break;
                        }
                        if (screenState != 78 && screenState != 26) {
                            break;
                        }
                        drawNumberLeftAligned(item.price, dx + 70, dy + i * itemHeight, 0, uiImages[16]);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (screenState != 78 && screenState != 28 && screenState != 26 && screenState != 29) {
                            drawSlider(dx + 70, dy + i * itemHeight, uiImages[16], uiImages[5], 1, 1, 2, item.quantity, -1);
                            break;
                        }
                        if (screenState != 78 && screenState != 26) {
                            break;
                        }
                        drawNumberLeftAligned(item.price, dx + 70, dy + i * itemHeight, 0, uiImages[16]);
                        break;
                    default:
                        break;
                }
            } else {
                drawSlider(dx + 70, dy + i * itemHeight, uiImages[16], uiImages[5], 1, 1, 2, item.quantity, -1);
            }
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * The row at equippedRows is the worn item and gets the mark, later rows show quantity, and
     * earlier rows (the default copy at row 0) show nothing.
     */
    private void drawEquippedMark(int rowIndex, int top, int x, int y, byte quantity, int equippedRows, int rowHeight) {
        if (rowIndex + top == equippedRows) {
            drawImageClipped(uiImages[23], x + listOffsetX + 55 - 20, y + listOffsetY + rowIndex * rowHeight, 11, 11, 0, 0);
        } else if (rowIndex + top > equippedRows) {
            drawSlider(x + listOffsetX + 55 - 20, y + listOffsetY + rowIndex * 25, uiImages[16], uiImages[5], 1, 1, 2, quantity, -1);
        }
    }

    /**
     * Rows before assigned hold items worn by party members and get the mark; the rest show
     * quantity.
     */
    private void drawAssignedMark(int rowIndex, int top, int x, int y, byte quantity, int assigned) {
        if (rowIndex + top < assigned) {
            drawImageClipped(uiImages[23], x + listOffsetX + 100, y + listOffsetY + rowIndex * 16 + 2, 11, 11, 0, 0);
        } else {
            drawSlider(x + listOffsetX + 100, y + listOffsetY + rowIndex * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, quantity, -1);
        }
    }

    /**
     * The title always comes from focusedItem, which must be non-null. The stat box and the row-0
     * description are added only when obj is an Item.
     */
    public void drawItemDetail(int x, int y, Object obj) {
        drawBackdrop(x, y, 3402751);
        drawImageClipped(uiImages[6], 43, y + 8, 153, 24, 0, 0);
        textRenderer.draw(textTables[4][focusedItem.id], x + 88, y + 14, 2, -1, 0, 0, true);
        if (obj instanceof Item) {
            fillBox(2256238, x + 13, y + 35, 150, 75, 0);
            fillBox(2256238, x + 13, y + 35, 150, 75, 0);
            if (focusedItem != null) {
                drawItemStats(focusedItem, x + 20, y + 36);
            }
            drawImageClipped(uiImages[6], 43, y + 35 + 78, 153, 24, 0, 0);
            fillBox(2256238, x + 20, y + 35 + 82 + 22, 136, 58, 0);
            fillBox(2256238, x + 20, y + 35 + 82 + 22, 136, 58, 0);
            drawRow(x + 20 + 6, y + 35 + 82 + 22, 124, 58, 0, 0, -1, 0, 16777215, true);
        }
    }

    /**
     * Same layout as drawItemDetail; the body is skipped only when targetItem is null.
     */
    public void drawItemDetailForItem(int x, int y, Item targetItem) {
        drawBackdrop(x, y, 3402751);
        drawImageClipped(uiImages[6], 43, y + 8, 153, 24, 0, 0);
        textRenderer.draw(textTables[4][focusedItem.id], x + 88, y + 14, 2, -1, 0, 0, true);
        if (targetItem instanceof Item) {
            fillBox(2256238, x + 13, y + 35, 150, 75, 0);
            fillBox(2256238, x + 13, y + 35, 150, 75, 0);
            if (focusedItem != null) {
                drawItemStats(focusedItem, x + 20, y + 36);
            }
            drawImageClipped(uiImages[6], 43, y + 35 + 78, 153, 24, 0, 0);
            fillBox(2256238, x + 20, y + 35 + 82 + 22, 136, 58, 0);
            fillBox(2256238, x + 20, y + 35 + 82 + 22, 136, 58, 0);
            drawRow(x + 20 + 6, y + 35 + 82 + 22, 124, 58, 0, 0, -1, 0, 16777215, true);
        }
    }

    /**
     * Shows up to four positive bonuses in a 2x2 grid, 73 px across and 15 px down, skipping zero
     * and negative ones. Bonus i also selects label row i of uiImages[33], in the order hp, mp,
     * attack, defense, speed, magic, spirit, luck. Example: attack 5 and luck 2 put attack at (x,
     * y) and luck at (x + 73, y).
     */
    public void drawItemStats(Item item, int x, int y) {
        int[] bonuses = {item.hpBonus, item.mpBonus, item.attackBonus, item.defenseBonus, item.speedBonus, item.magicBonus, item.spiritBonus, item.luckBonus};
        int drawn = 0;
        for (int i = 0; i < 8; i++) {
            if (bonuses[i] > 0 && drawn < 4) {
                drawImageClipped(uiImages[33], x + 73 * (drawn % 2), y + 15 * (drawn / 2), 25, 13, 0, i * 13);
                drawImageClipped(uiImages[5], x + 34 + 73 * (drawn % 2) - 7, y + 2 + 15 * (drawn / 2), 7, 10, 0, 0);
                drawNumberLeftAligned(bonuses[i], x + 34 + 73 * (drawn % 2), y + 3 + 15 * (drawn / 2), 0, uiImages[16]);
                drawn++;
            }
        }
    }

    /**
     * Cells run horizontally: index 1 uses source x 64.
     */
    public void drawNumberBlock(int x, int y, int index) {
        drawImageClipped(uiImages[3], x, y, 64, 26, index * 64, 0);
    }

    /**
     * Animates sprite ids 350-353 at the four corners, feeding each its previous return value.
     */
    public void layoutButtons() {
        topLeftButtonId = Animator.core.animate(5, 5, 350, 0, topLeftButtonId, false);
        topRightButtonId = Animator.core.animate(200, 5, 351, 0, topRightButtonId, false);
        bottomRightButtonId = Animator.core.animate(207, 292, 352, 0, bottomRightButtonId, false);
        bottomLeftButtonId = Animator.core.animate(5, 292, 353, 0, bottomLeftButtonId, false);
    }

    /**
     * Draws one 104x153 quarter image four times, rotated or mirrored and anchored at the centre
     * (x + 88, y + 102), to form a symmetric 208x306 panel. Two 64x26 blocks, cells 0 and 1, then
     * go at the bottom corners at y 294.
     */
    public void drawBackdrop(int x, int y, int style) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRegion(uiImages[18], 0, 0, 104, 153, Sprite.TRANS_MIRROR_ROT180, x + 88, y + 102, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawRegion(uiImages[18], 0, 0, 104, 153, Sprite.TRANS_NONE, x + 88, y + 102, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(uiImages[18], 0, 0, 104, 153, Sprite.TRANS_ROT180, x + 88, y + 102, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(uiImages[18], 0, 0, 104, 153, Sprite.TRANS_MIRROR, x + 88, y + 102, Graphics.TOP | Graphics.LEFT);
        drawNumberBlock(0, 294, 0);
        drawNumberBlock(176, 294, 1);
    }

    /**
     * Shows three 25-px rows from listOffset with the cursor at listCursor; the description in row
     * 0 fills the box below.
     */
    public void drawSkillList(Unit unit, int x, int y, boolean locked) {
        drawBackdrop(x, y, 3384531);
        drawUnitDetail(120, y, unit);
        drawIconColumnB(120, y + 150 - 9, 25, 3, 110, 20, null, listCursor, listOffset, null, uiImages[7], uiImages[6]);
        drawPairList(70, y + 86 - 9, unit.skillCount, listOffset, unit.skills, locked, 25);
        drawArrows(uiImages[13], 3, 105, y + 65 - 9, 115, 48);
        fillBox(2256238, x + 19, y + 159 + 15 - 9, 138, 35, 0);
        drawRow(x + 20, y + 160 + 15 - 9, 136, 33, 0, 0, -1, 0, 16777215, true);
    }

    /**
     * The header shows unitSlots[unitOrder[slot]], but the four equipment rows and the stat grid
     * read GameLogic.selectedHero, so callers must keep the two in step. selected indexes the worn
     * items 0-3: weapon, armor, helmet, accessory.
     */
    public void drawPartyDetail(int x, int y, int slot, int selected) {
        drawBackdrop(x, y, 3384531);
        drawUnitDetail(120, y, unitSlots[unitOrder[slot]]);
        drawIconColumnB(x + 108, y + 166 - 17, 24, 4, 77, 20, null, GameLogic.equipSlotIndex, listOffset, null, uiImages[8], uiImages[9]);
        drawPartyStatBlock(x + 13, y + 75 - 17);
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    drawPartyRow(x + 14, y, i, GameLogic.selectedHero.weapon);
                    break;
                case 1:
                    drawPartyRow(x + 14, y, i, GameLogic.selectedHero.armor);
                    break;
                case 2:
                    drawPartyRow(x + 14, y, i, GameLogic.selectedHero.helmet);
                    break;
                case 3:
                    drawPartyRow(x + 14, y, i, GameLogic.selectedHero.accessory);
                    break;
                default:
                    break;
            }
        }
        fillBox(2256238, x + 19, y + 159 + 15 - 17, 138, 35, 0);
        Item[] equipped = {GameLogic.selectedHero.weapon, GameLogic.selectedHero.armor, GameLogic.selectedHero.helmet, GameLogic.selectedHero.accessory};
        if (focusedItem != null) {
            drawItemStats(equipped[selected], x + 19, y + 159 + 15 - 16);
        }
    }

    private void drawPartyStatBlock(int x, int y) {
        drawImageClipped(uiImages[36], x, y, 31, 92, 0, 0);
    }

    /**
     * A socketed item uses itemFrames[type], where type groups the category: 0-2 give 0, 3-4 give
     * 1, 5-6 give 2 and 7 gives 3. The slot at GameLogic.equipSlotIndex is drawn without shadow.
     */
    private void drawPartyRow(int x, int y, int slot, Item itemData) {
        if (itemData.subItems != null && itemData.subItems[GameLogic.socketIndex] != null) {
            int type = 0;
            switch (itemData.category) {
                case 0:
                case 1:
                case 2:
                    type = 0;
                    break;
                case 3:
                case 4:
                    type = 1;
                    break;
                case 5:
                case 6:
                    type = 2;
                    break;
                case 7:
                    type = 3;
                    break;
                default:
                    break;
            }
            textRenderer.draw(itemFrames[type], x + 95, y + 80 - 17 + slot * 24, 2, -1, 0, 16777215, slot != GameLogic.equipSlotIndex);
        } else {
            textRenderer.draw(textTables[4][itemData.id], x + 95, y + 80 - 17 + slot * 24, 2, -1, 0, 16777215, slot != GameLogic.equipSlotIndex);
        }
    }

    public void drawEquipList(int x, int y, int width, boolean animate) {
        drawBackdrop(x, y, 3384531);
        drawIconColumnB(120, y + 145 - 22, 25, 5, 99, 20, null, listCursor, listOffset, null, uiImages[7], uiImages[6]);
        drawVectorList(120, y + 30 - 22, listItems.size(), listOffset, listItems, 25, 2);
        fillBox(2256238, x + 18, y + 160 - 22, 140, 37, 0);
        fillBox(2256238, x + 19, y + 161 - 22, 138, 35, 0);
        if (focusedItem != null) {
            drawItemStats(focusedItem, x + 20, y + 160 - 21);
        }
        drawImageClipped(uiImages[14], 68, y + 210 - 22, 103, 13, 0, 0);
    }

    /**
     * In stage 73 only three rows are drawn, 45 px higher, and drawIconColumnB offsets the labels
     * by 4.
     */
    public void drawEquipPage(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 3384531);
        if (stage != 73) {
            drawIconColumnB(120, y + 160 + 2 + 11, 25, 7, 77, 20, icons, selected, top, uiImages[30], uiImages[7], uiImages[6]);
        } else {
            drawIconColumnB(120, y + 160 + 2 + 11 - 45, 25, 3, 77, 20, icons, selected, top, uiImages[30], uiImages[7], uiImages[6]);
        }
        fillBox(2255982, 120, y + 204 - 22, 108, 18, 2);
        fillBox(2255982, 120, y + 204 + 1 - 22, 106, 16, 2);
        drawGold(x + 47, y + 204 + 3 - 22);
    }

    public void drawMagicPageB(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 3384531);
        drawIconColumnB(120, y + 160, 30, 4, 77, 20, icons, selected, top, uiImages[30], uiImages[7], uiImages[6]);
    }

    /**
     * Below the five-row list, itemCategory 4 and above shows the row-0 description, while lower
     * categories show the stat grid.
     */
    public void drawPagedList(int x, int y, int selected, int top) {
        drawBackdrop(x, y, 3384531);
        drawIconColumnB(120, y + 145 - 22, 25, 5, 99, 20, null, selected, top, null, uiImages[7], uiImages[6]);
        drawVectorList(75, y + 30 - 22, listItems.size(), listOffset, listItems, 25, 0);
        fillBox(2256238, x + 15, y + 160 - 22, 145, 37, 0);
        fillBox(2256238, x + 15, y + 161 - 22, 145, 35, 0);
        if (focusedItem != null) {
            if (itemCategory >= 4) {
                drawRow(x + 20, y + 160 - 21, 136, 33, 0, 0, -1, 0, 16777215, true);
            } else {
                drawItemStats(focusedItem, x + 20, y + 160 - 21);
            }
        }
        drawImageClipped(uiImages[14], 68, y + 210 - 22, 103, 13, 0, 0);
    }

    /**
     * Same as drawPagedList, except stage 73 always shows the description, and gold is drawn at
     * the foot.
     */
    public void drawPagedListB(int x, int y, int selected, int top) {
        drawBackdrop(x, y, 3384531);
        drawIconColumnB(120, y + 145 - 22, 25, 5, 99, 20, null, selected, top, null, uiImages[7], uiImages[6]);
        drawVectorList(75, y + 30 - 22, listItems.size(), listOffset, listItems, 25, 0);
        fillBox(2256238, x + 18, y + 160 - 22, 140, 37, 0);
        fillBox(2256238, x + 19, y + 161 - 22, 138, 35, 0);
        if (focusedItem != null) {
            if (stage == 73) {
                drawRow(x + 20, y + 160 - 21, 136, 33, 0, 0, -1, 0, 16777215, true);
            } else if (itemCategory >= 4) {
                drawRow(x + 20, y + 160 - 21, 136, 33, 0, 0, -1, 0, 16777215, true);
            } else {
                drawItemStats(focusedItem, x + 20, y + 160 - 21);
            }
        }
        fillBox(2255982, 120, y + 204 - 22, 108, 18, 2);
        fillBox(2255982, 120, y + 204 + 1 - 22, 106, 16, 2);
        drawGold(x + 47, y + 204 + 3 - 22);
    }

    /**
     * The quantity, GameLogic.buyCount, ends at x + 112 inside the 20-px box at x + 95.
     * GameLogic.totalCost follows the cost label near the right edge.
     */
    public void drawPurchaseQuantity(int x, int y, int width, int height) {
        graphics.setClip(0, 142, 240, 36);
        graphics.drawImage(panelBackground, 0, 142, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, 142, 239, 35);
        graphics.setColor(11433528);
        graphics.drawRect(1, 143, 237, 33);
        textRenderer.draw(textTables[20][23], x + 45, y + (height - 12) / 2, 0, 1, 0, 16777215, true);
        fillBox(4986904, x + 95, y + (height - 16) / 2, 20, 16, 0);
        drawArrows(uiImages[12], 1, x + 80, y + 15, 48, 12);
        drawNumberRightAligned(GameLogic.buyCount, x + 112, y + 15, 0, uiImages[16]);
        textRenderer.draw(textTables[20][22], x + width - 95, y + (height - 12) / 2, 0, 1, 0, 16239656, true);
        drawNumberLeftAligned(GameLogic.totalCost, x + width - 65, y + 15, 0, uiImages[16]);
    }

    public void drawPagedListC(int x, int y, int selected, int top) {
        drawBackdrop(x, y, 3384531);
        drawIconColumnB(120, y + 145, 25, 5, 99, 20, null, selected, top, null, uiImages[7], uiImages[6]);
        drawVectorList(75, y + 30, listItems.size(), listOffset, listItems, 25, 0);
        fillBox(2256238, x + 18, y + 161, 140, 37, 0);
        fillBox(2256238, x + 19, y + 162, 138, 35, 0);
        if (focusedItem != null) {
            drawRow(x + 20, y + 160, 136, 33, 0, 0, -1, 0, 16777215, true);
        }
    }

    /**
     * Shows gold and experience rows, then the loot list through drawItemList when
     * BattleCanvas.lootArray is set; that list is capped at visibleRows.
     */
    public void drawBattleRewards(int x, int y, int width, int height) {
        graphics.setClip(0, y, 240, 140);
        graphics.drawImage(panelBackground, 0, y, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, y, 239, 139);
        graphics.setColor(11433528);
        graphics.drawRect(1, y + 1, 237, 137);
        textRenderer.draw(textTables[20][25], x + width / 2, y + 5, 2, 1, 0, 16777215, true);
        textRenderer.draw(textTables[20][24], x + 13, y + 22, 0, 1, 0, 16777215, true);
        drawNumberLeftAligned(Inventory.gold, x + 45, y + 23, 0, uiImages[16]);
        textRenderer.draw(textTables[20][20], x + 13, y + 40, 0, 1, 0, 16777215, true);
        drawNumberLeftAligned(Inventory.battleExperience, x + 45, y + 41, 0, uiImages[16]);
        if (BattleCanvas.lootArray != null) {
            drawItemList(x + 12, y + 58, BattleCanvas.lootArray.length, listCursor, listOffset, BattleCanvas.lootArray);
        }
    }

    /**
     * Splits each stat into the value without the growth for hero.jobIndex, right-aligned, and the
     * growth amount after a frame cell. Example: maxHp 120 with growth 15 shows 105, then 15. The
     * left column holds defense, attack and speed at y + 70, 90 and 110; the right column holds
     * spirit, magic and luck.
     */
    public void drawStatusPanel(int x, int y, Enemy hero) {
        graphics.setClip(0, y, 240, 140);
        graphics.drawImage(panelBackground, 0, y, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, y, 239, 139);
        graphics.setColor(11433528);
        graphics.drawRect(1, y + 1, 237, 137);
        drawUnitIconAt(x + 5, y + 6, hero);
        drawImageClipped(uiImages[4], x + 5, y + 27, 42, 19, 0, 0);
        drawImageClipped(uiImages[4], x + 5, y + 47, 42, 19, 0, 19);
        drawNumberRightAligned(hero.maxHp - GameData.statGrowth[hero.jobIndex][0], x + 75, y + 34, 0, uiImages[16]);
        drawNumberRightAligned(hero.maxMp - GameData.statGrowth[hero.jobIndex][1], x + 75, y + 54, 0, uiImages[16]);
        drawSlider(x + 76, y + 34, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][0], -1);
        drawSlider(x + 76, y + 54, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][1], -1);
        for (int j = 0; j < 3; j++) {
            fillBox(4986904, x + 46, y + 138 - 70 + j * 20, 29, 13, 0);
            fillBox(4986904, x + 132, y + 138 - 70 + j * 20, 29, 13, 0);
            drawImageClipped(uiImages[4], x + 95, y + 134 - 70 + 20 * j, 42, 19, 0, 19 * (6 + j));
            drawImageClipped(uiImages[4], x + 5, y + 134 - 70 + 20 * j, 42, 19, 0, 19 * (3 + j));
        }
        drawNumberRightAligned(hero.attack - GameData.statGrowth[hero.jobIndex][2], x + 74, y + 160 - 70, 0, uiImages[16]);
        drawNumberRightAligned(hero.defense - GameData.statGrowth[hero.jobIndex][3], x + 74, y + 140 - 70, 0, uiImages[16]);
        drawNumberRightAligned(hero.magic - GameData.statGrowth[hero.jobIndex][4], x + 160, y + 160 - 70, 0, uiImages[16]);
        drawNumberRightAligned(hero.spirit - GameData.statGrowth[hero.jobIndex][5], x + 160, y + 140 - 70, 0, uiImages[16]);
        drawNumberRightAligned(hero.speed - GameData.statGrowth[hero.jobIndex][6], x + 74, y + 180 - 70, 0, uiImages[16]);
        drawNumberRightAligned(hero.luck - GameData.statGrowth[hero.jobIndex][7], x + 160, y + 180 - 70, 0, uiImages[16]);
        drawSlider(x + 161, y + 180 - 70, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][7], -1);
        drawSlider(x + 75, y + 180 - 70, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][6], -1);
        drawSlider(x + 161, y + 140 - 70, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][5], -1);
        drawSlider(x + 161, y + 160 - 70, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][4], -1);
        drawSlider(x + 75, y + 140 - 70, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][3], -1);
        drawSlider(x + 75, y + 160 - 70, uiImages[16], uiImages[5], 1, 1, 0, GameData.statGrowth[hero.jobIndex][2], -1);
    }

    /**
     * Names the last skill entry, skills[skillCount - 1], so skillCount must be at least 1.
     */
    public void drawNewSkill(int x, int y, int width, int height, Enemy hero) {
        graphics.setClip(0, 142, 240, 36);
        graphics.drawImage(panelBackground, 0, 142, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, 142, 239, 35);
        graphics.setColor(11433528);
        graphics.drawRect(1, 143, 237, 33);
        textRenderer.draw(textTables[20][25], x + width / 2, y + (height - 32) / 2 + 2, 2, 1, 0, 16777215, true);
        textRenderer.draw(textTables[2][hero.skills[hero.skillCount - 1][0]], x + width / 2, y + height / 2 + 2, 2, 1, 0, 16041772, true);
    }

    /**
     * Shows the unit at unitOrder[member] with its portrait, level, six stats, and hp, mp and
     * experience bars.
     */
    public void drawMemberDetail(int x, int y, byte member, int selected, boolean flag) {
        drawBackdrop(x, y, 3384531);
        drawUnitDetail(120, y, unitSlots[unitOrder[member]]);
        drawImageClipped(uiImages[26], x + 16, y + 52, 55, 19, 0, unitSlots[unitOrder[member]].portrait * 19);
        drawImageClipped(uiImages[4], x + 103, y + 52, 42, 19, 0, 171);
        drawNumber(unitSlots[unitOrder[member]].level, x + 148, y + 60);
        fillBox(5711392, x + 16, y + 71, 142, 125, 0);
        fillBox(9329730, x + 17, y + 72, 140, 123, 0);
        for (int i = 0; i < 3; i++) {
            fillBox(4986904, x + 58, y + 138 + i * 20, 29, 13, 0);
            fillBox(4986904, x + 124, y + 138 + i * 20, 29, 13, 0);
            drawImageClipped(uiImages[4], x + 17, y + 73 + 20 * i, 42, 19, 0, 19 * i);
            drawImageClipped(uiImages[4], x + 87, y + 134 + 20 * i, 42, 19, 0, 19 * (6 + i));
            drawImageClipped(uiImages[4], x + 17, y + 134 + 20 * i, 42, 19, 0, 19 * (3 + i));
        }
        drawNumberRightAligned(unitSlots[unitOrder[member]].attack, x + 86, y + 160, 0, uiImages[16]);
        drawNumberRightAligned(unitSlots[unitOrder[member]].defense, x + 86, y + 140, 0, uiImages[16]);
        drawNumberRightAligned(unitSlots[unitOrder[member]].magic, x + 152, y + 160, 0, uiImages[16]);
        drawNumberRightAligned(unitSlots[unitOrder[member]].spirit, x + 152, y + 140, 0, uiImages[16]);
        drawNumberRightAligned(unitSlots[unitOrder[member]].speed, x + 86, y + 180, 0, uiImages[16]);
        drawNumberRightAligned(unitSlots[unitOrder[member]].luck, x + 152, y + 180, 0, uiImages[16]);
        drawStatBar(x + 55, y + 77, unitSlots[unitOrder[member]], 0);
        drawStatBar(x + 55, y + 97, unitSlots[unitOrder[member]], 1);
        drawStatBar(x + 55, y + 117, unitSlots[unitOrder[member]], 2);
    }

    public void drawShopStock(int x, int y, boolean flag) {
        drawBackdrop(x, y, 3384531);
        drawImageClipped(uiImages[39], 102, y + 25 - 4, 36, 17, 0, GameLogic.shopTab * 17);
        drawArrows(uiImages[13], 1, x + 50, y + 17, 76, 12);
        drawIconColumnB(120, y + 118, 25, 3, 110, 20, null, listCursor, listOffset, null, uiImages[7], uiImages[6]);
        fillBox(2256238, x + 18, y + 138, 140, 57, 0);
        fillBox(2256238, x + 19, y + 139, 138, 55, 0);
        // shopTab 0 lists shopItems and shopTab 1 lists shopSkills. Nothing is listed when the
        // chosen array is empty.
        if (GameLogic.shopTab == 0 && mainCanvas.mapScreen.shopItems.length > 0 || GameLogic.shopTab == 1 && mainCanvas.mapScreen.shopSkills.length > 0) {
            drawShortList(120, y + 53, GameLogic.shopTab == 0 ? mainCanvas.mapScreen.shopItems.length : mainCanvas.mapScreen.shopSkills.length, listOffset,
                    GameLogic.shopTab == 0 ? mainCanvas.mapScreen.shopItems : mainCanvas.mapScreen.shopSkills, 25);
            drawRow(x + 20, y + 140, 136, 53, 0, 0, -1, 0, 16777215, true);
        }
    }

    public void drawOptionMenu(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 0);
        drawIconColumn(120, y + 140, 25, 4, 77, 19, icons, selected, uiImages[21], uiImages[7], uiImages[6]);
    }

    /**
     * The line under the column shows row GameLogic.optionIndex of uiImages[31].
     */
    public void drawSettingsMenu(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 0);
        drawIconColumnB(120, y + 160 + 2 + 11, 25, 7, 77, 20, icons, selected, top, uiImages[10], uiImages[7], uiImages[6]);
        fillBox(2190446, 56, y + 179, 127, 18, 0);
        drawImageClipped(uiImages[31], 83, y + 181, 73, 13, 0, GameLogic.optionIndex * 13);
    }

    public void drawMenuPageC(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 3598591);
        drawIconColumnB(120, y + 204 - 80, 40, 2, 77, 20, icons, selected, top, uiImages[40], uiImages[7], uiImages[6]);
        drawArrows(uiImages[13], 3, 105, y + 37, 125, 48);
        fillBox(2190446, 56, y + 160, 127, 18, 0);
        drawImageClipped(uiImages[43], 83, y + 162, 73, 13, 0, selected * 13);
    }

    public void drawMenuPageD(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 3598591);
        drawIconColumnB(120, y + 204 - 80, 40, 2, 77, 20, icons, selected, top, uiImages[38], uiImages[7], uiImages[6]);
        drawArrows(uiImages[13], 3, 105, y + 40, 120, 48);
        fillBox(2190446, 56, y + 160, 127, 18, 0);
        drawImageClipped(uiImages[42], 83, y + 162, 73, 13, 0, (GameLogic.optionIndex + 2) * 13);
    }

    /**
     * The second pair of arrows appears only on menu pages 0 and 1.
     */
    public void drawResultPanel(int x, int y, byte resultIndex, int titleIndex) {
        drawBackdrop(x, y, 3598591);
        drawImageClipped(uiImages[44], 84, y + 8, 72, 19, 0, titleIndex * 19);
        fillBox(16757364, x + 8, y + 30, 160, 140, 0);
        fillBox(9527363, x + 9, y + 31, 158, 138, 0);
        drawRow(x + 6 + 6, y + 34, 152, 130, resultIndex, 0, -1, 0, 16777215, true);
        drawArrows(uiImages[13], 1, 57, y + 5, 125, 48);
        if (mainCanvas.menu.pageIndex == 0 || mainCanvas.menu.pageIndex == 1) {
            drawArrows(uiImages[13], 3, 107, y + 73, 125, 32);
        }
    }

    public void drawChoiceMenu(int x, int y, int selected, int[] icons) {
        drawBackdrop(x, y, 3598591);
        drawIconColumn(120, y + 160 + 2 + 11, 25, 6, 77, 20, icons, selected, uiImages[44], uiImages[7], uiImages[6]);
    }

    /**
     * Rows stack upward so the last one sits at y - lift: row i's top is y - lift - (count - 1 -
     * i) * spacing. Example: y 200, lift 20, spacing 25 and count 3 give 130, 155 and 180. The
     * cursor bar goes on row selected - top, and labels[i + top] picks a 17-px label row (labels[i
     * + 4 + top] in stage 73). labels must be non-null whenever labelSheet is.
     */
    public void drawIconColumnB(int x, int y, int spacing, int count, int barWidth, int lift, int[] labels, int selected, int top, Image labelSheet, Image cursor, Image frame) {
        int highlighted = selected - top;
        for (int i = 0; i < count; i++) {
            drawImageClipped(frame, x - frame.getWidth() / 2, y - lift - (count - 1 - i) * spacing, frame.getWidth(), frame.getHeight(), 0, 0);
            if (i == highlighted) {
                drawCursorBar(x - cursor.getWidth() / 2, y - lift - (count - 1 - i) * spacing, barWidth, cursor);
            }
            if (labelSheet != null) {
                if (stage != 73) {
                    drawImageClipped(labelSheet, x - labelSheet.getWidth() / 2, y - lift + 3 - (count - 1 - i) * spacing, labelSheet.getWidth(), 17, 0,
                            labels[i + top] * 17);
                } else {
                    drawImageClipped(labelSheet, x - labelSheet.getWidth() / 2, y - lift + 3 - (count - 1 - i) * spacing, labelSheet.getWidth(), 17, 0,
                            labels[i + 4 + top] * 17);
                }
            }
        }
    }

    /**
     * Same stacking as drawIconColumnB but without scrolling: selected is a row index, and
     * labels[i] picks a 19-px label row.
     */
    public void drawIconColumn(int x, int y, int spacing, int count, int barWidth, int lift, int[] labels, int selected, Image labelSheet, Image cursor, Image frame) {
        for (int i = 0; i < count; i++) {
            drawImageClipped(frame, x - frame.getWidth() / 2, y - lift - (count - 1 - i) * spacing, frame.getWidth(), frame.getHeight(), 0, 0);
            if (i == selected) {
                drawCursorBar(x - cursor.getWidth() / 2, y - lift - (count - 1 - i) * spacing, barWidth, cursor);
            }
            if (labelSheet != null) {
                drawImageClipped(labelSheet, x - labelSheet.getWidth() / 2, y - lift + 3 - (count - 1 - i) * spacing, labelSheet.getWidth(), 19, 0,
                        labels[i] * 19);
            }
        }
    }

    public void drawCursorBar(int x, int y, int width, Image image) {
        drawImageClipped(image, x, y, image.getWidth(), image.getHeight(), 0, 0);
        int inner = width - 6;
        for (int i = 0; i < inner / 20; i++) {
            drawImageClipped(image, x, y, image.getWidth(), image.getHeight(), 0, 0);
        }
        if (inner % 20 > 0) {
            drawImageClipped(image, x, y, image.getWidth(), image.getHeight(), 0, 0);
        }
        drawImageClipped(image, x, y, image.getWidth(), image.getHeight(), 0, 0);
    }

    /**
     * Draws three slots 57 px apart. A slot with slotStatus above 0 shows picture row
     * GameData.mapInfo[slotMapIds[i]][3] and the saved level; any other slot shows empty label row
     * i. Time is shown as hh:mm:ss at 25 units per second: 100000 gives 1 hour (/90000), 66 % 60 =
     * 6 minutes (/1500) and 4000 % 60 = 40 seconds (/25). Markers flank selectedSlot.
     */
    public void drawSaveSlots(int x, int y) {
        drawBackdrop(x, y, 3384531);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 3; i++) {
            drawImageClipped(uiImages[24], 48, y + 13 + i * 57, 145, 51, 0, 0);
            if (slotStatus[i] > 0) {
                drawImageClipped(uiImages[29], 48, y + 13 + i * 57, 145, 51, 0, GameData.mapInfo[slotMapIds[i]][3] * 51);
                textRenderer.draw(textTables[20][0], x + 28, y + 33 + i * 57, 0, -1, 0, 16777215, false);
                drawNumber(slotStatus[i], x + 28 + 26, y + 35 + i * 57);
            } else {
                drawImageClipped(uiImages[20], x + 28, y + 32 + i * 57, 40, 14, 0, 14 * i);
            }
            drawImageClipped(uiImages[22], x + 100 + 6, y + 34 + i * 57, 4, 9, 0, 0);
            drawImageClipped(uiImages[22], x + 125 + 6, y + 34 + i * 57, 4, 9, 0, 0);
            drawPaddedNumber((int) (playTimes[i] / 25L % 60L), x + 147 + 6, y + 34 + i * 57, 1, uiImages[16]);
            drawPaddedNumber((int) (playTimes[i] / 1500L % 60L), x + 122 + 6, y + 34 + i * 57, 1, uiImages[16]);
            drawPaddedNumber((int) (playTimes[i] / 90000L), x + 97 + 6, y + 34 + i * 57, 1, uiImages[16]);
        }
        drawImageClipped(uiImages[25], 36, y + 34 + selectedSlot * 57, 10, 10, 0, 0);
        drawImageClipped(uiImages[25], 195, y + 34 + selectedSlot * 57, 10, 10, 0, 0);
    }

    public void clearScreen() {
        fillBox(0, 0, 0, 240, 320, 0);
    }

    /**
     * blackout takes priority. Otherwise mode 0 state 6 fills the screen with a colour on even
     * frames only, and any other state fills it on every frame.
     */
    public void drawFadeOverlay() {
        if (mainCanvas.blackout) {
            fillBox(0, 0, 0, 240, 320, 0);
        } else if (mode == 0 && screenState == 6) {
            if (frameCounter % 2 == 0) {
                fillBox(16711680, 0, 0, 240, 320, 0);
            }
        } else {
            fillBox(0, 0, 0, 240, 320, 0);
        }
    }

    /**
     * Digit strips hold ten cells: cells 0-8 are the digits 1-9 and cell 9 is zero, so digit d
     * uses cell d - 1. The number ends at x. A value below 10 also gets a leading zero two cells
     * to the left, so 7 shows as "07" and 0 as "00".
     */
    public void drawPaddedNumber(int value, int x, int y, int spacing, Image digits) {
        int cellW = digits.getWidth() / 10;
        int cellH = digits.getHeight();
        if (value / 10 == 0) {
            drawImageClipped(digits, x - cellW - cellW, y, cellW, cellH, 9 * cellW, 0);
        }
        if (value == 0) {
            drawImageClipped(digits, x - cellW, y, cellW, cellH, 9 * cellW, 0);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= cellW + spacing;
                if (digit != 0) {
                    drawImageClipped(digits, x, y, cellW, cellH, (digit - 1) * cellW, 0);
                } else {
                    drawImageClipped(digits, x, y, cellW, cellH, 9 * cellW, 0);
                }
            }
        }
    }

    /**
     * Places digits from right to left, each cellW + spacing further left, so the number ends at
     * x. Zero draws a single zero cell, and negative values draw nothing.
     */
    public void drawNumberRightAligned(int value, int x, int y, int spacing, Image digits) {
        int cellW = digits.getWidth() / 10;
        int cellH = digits.getHeight();
        if (value == 0) {
            drawImageClipped(digits, x - cellW, y, cellW, cellH, 9 * cellW, 0);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= cellW + spacing;
                if (digit != 0) {
                    drawImageClipped(digits, x, y, cellW, cellH, (digit - 1) * cellW, 0);
                } else {
                    drawImageClipped(digits, x, y, cellW, cellH, 9 * cellW, 0);
                }
            }
        }
    }

    /**
     * The start position is chosen so the digits fill rightward from x. Example: 305 with cellW 8
     * and spacing 0 starts at x + 24 and places 5 at x + 16, 0 at x + 8 and 3 at x.
     */
    public void drawNumberLeftAligned(int value, int x, int y, int spacing, Image digits) {
        int cellW = digits.getWidth() / 10;
        int cellH = digits.getHeight();
        int digitCount = countDigits(value);
        if (value == 0) {
            drawImageClipped(digits, x, y, cellW, cellH, 9 * cellW, 0);
        } else {
            int pos = x + (digitCount + spacing) * cellW;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                pos -= cellW + spacing;
                if (digit != 0) {
                    drawImageClipped(digits, pos, y, cellW, cellH, (digit - 1) * cellW, 0);
                    continue;
                }
                drawImageClipped(digits, pos, y, cellW, cellH, 9 * cellW, 0);
            }
        }
    }

    /**
     * Zero and negative values count as one digit.
     */
    public int countDigits(int value) {
        int count = 0;
        while (value > 0) {
            value /= 10;
            count++;
        }
        if (count == 0) {
            count++;
        }
        return count;
    }

    public void drawScrollingText() {
        fillBox(0, 0, 0, 240, 320, 0);
        int colorIndex = tickCount % TextRenderer.colors.length;
        for (int i = 0; i <= (tickCount < textTables[17].length * 12 ? tickCount / 12 : textTables[17].length - 1); i++) {
            textRenderer.draw(textTables[17][i], 120, (320 - textTables[17].length * 16) / 2 + 2 + i * 16, 2, -1, 0,
                    i == tickCount / 12 && tickCount < textTables[17].length * 12 ? TextRenderer.colors[colorIndex] : 16777215, true);
        }
        tickCount++;
    }

    /**
     * With a stage image, the image is centred horizontally at y 16 and the dialog page is centred
     * in the 304 - height px below it. Example: image height 120 and 3 lines start at 16 + 120 +
     * (304 - 120 - 48) / 2 = 204. Without an image, the page is centred on the screen.
     */
    public void drawStageIntro() {
        fillBox(0, 0, 0, 240, 320, 0);
        if (mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex >= 0) {
            drawImageClipped(stageImages[mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex],
                    (240 - stageImages[mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex].getWidth()) / 2, 16,
                    stageImages[mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex].getWidth(),
                    stageImages[mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex].getHeight(), 0, 0);
            int length = mainCanvas.mapScreen.dialog.pages[mainCanvas.mapScreen.dialog.pageIndex].length;
            for (int i = 0; i < length; i++) {
                textRenderer.draw(mainCanvas.mapScreen.dialog.pages[mainCanvas.mapScreen.dialog.pageIndex][i], 120,
                        16 + stageImages[mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex].getHeight()
                        + (304 - stageImages[mainCanvas.mapScreen.events[GameLogic.eventIndex].imageIndex].getHeight() - length * 16) / 2 + i * 16,
                        2, -1, 0, 16777215, true);
            }
        } else {
            int length = mainCanvas.mapScreen.dialog.pages[mainCanvas.mapScreen.dialog.pageIndex].length;
            for (int i = 0; i < length; i++) {
                textRenderer.draw(mainCanvas.mapScreen.dialog.pages[mainCanvas.mapScreen.dialog.pageIndex][i], 120, (320 - length * 16) / 2 + i * 16,
                        2, -1, 0, 16777215, true);
            }
        }
    }

    /**
     * Two bars of letterboxHeight slide in by letterboxHeight * fadeLevel / 10. At fadeLevel 0 the
     * top bar starts at -letterboxHeight - 15, above the screen; at fadeLevel 10 it starts at -15.
     * The bottom bar mirrors this. Edge strips from uiImages[35] are tiled 120 px apart along each
     * bar, and the bottom ones are rotated 180 degrees.
     */
    public void drawLetterbox() {
        fillBox(0, 0, -mainCanvas.mapScreen.letterboxHeight + mainCanvas.mapScreen.letterboxHeight * mainCanvas.mapScreen.fadeLevel / 10 - 15, 240,
                mainCanvas.mapScreen.letterboxHeight, 0);
        fillBox(0, 0, 320 - mainCanvas.mapScreen.letterboxHeight * mainCanvas.mapScreen.fadeLevel / 10 + 15, 240,
                mainCanvas.mapScreen.letterboxHeight, 0);
        for (int i = 0; i < 3; i++) {
            drawImageClipped(uiImages[35], i * 120,
                    mainCanvas.mapScreen.letterboxHeight - mainCanvas.mapScreen.letterboxHeight
                    + mainCanvas.mapScreen.letterboxHeight * mainCanvas.mapScreen.fadeLevel / 10 - 15, 120, 45, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(uiImages[35], 0, 0, 120, 45, Sprite.TRANS_ROT180, i * 120,
                    -mainCanvas.mapScreen.letterboxHeight + 320 - mainCanvas.mapScreen.letterboxHeight * mainCanvas.mapScreen.fadeLevel / 10 + 15, 0);
        }
    }

    public void drawMenuPage(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 0);
        drawIconColumnB(120, y + 204 - 80, 40, 2, 77, 20, icons, selected, top, uiImages[41], uiImages[7], uiImages[6]);
        drawArrows(uiImages[13], 3, 105, y + 37, 125, 48);
        fillBox(2190446, 56, y + 160, 127, 18, 0);
        drawImageClipped(uiImages[42], 83, y + 162, 73, 13, 0, (selected + 4) * 13);
    }

    public void drawMenuPageB(int x, int y, int[] icons, int selected, int top) {
        drawBackdrop(x, y, 0);
        drawIconColumnB(120, y + 204 - 80, 40, 2, 77, 20, icons, selected, top, uiImages[37], uiImages[7], uiImages[6]);
        drawArrows(uiImages[13], 3, 105, y + 40, 120, 48);
        fillBox(2190446, 56, y + 160, 127, 18, 0);
        drawImageClipped(uiImages[42], 83, y + 162, 73, 13, 0, GameLogic.socketMode * 13);
    }

    /**
     * Side 0 anchors the portrait at the left edge and side 1 at x 240 with the flip flag set. The
     * pose comes from pageInfo[pageIndex][2].
     */
    public void drawDialogPortrait(short side, int x, int height) {
        switch (side) {
            case 0:
                Animator.core.animate(0, 320 - height, mainCanvas.mapScreen.dialog.portraitId,
                        mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][2], 0, false);
                break;
            case 1:
                Animator.core.animate(240, 320 - height, mainCanvas.mapScreen.dialog.portraitId,
                        mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][2], 0, true);
                break;
            default:
                break;
        }
    }

    /**
     * pageInfo[pageIndex][1] is the speaker index, and 0 means no name. With a portrait on side 0,
     * the name moves 86 px right to clear it.
     */
    public void drawSpeakerName(short side, int x, int y) {
        if (mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][1] == 0) {
            return;
        }
        if (mainCanvas.mapScreen.dialog.portraitId != -1) {
            textRenderer.draw(textTables[7][mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][1]], x + (side == 0 ? 86 : 0), y,
                    0, 1, 0, 16757760, true);
        } else {
            textRenderer.draw(textTables[7][mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][1]], x, y, 0, 1, 0, 16757760,
                    true);
        }
    }

    /**
     * Without a speaker name the text moves up 8 px into the name line. With a portrait on side 0
     * it shifts 86 px right. rowCells[0] must already hold the current page.
     */
    public void drawDialogText() {
        int offset = 0;
        if (mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][1] == 0) {
            offset = 8;
        }
        if (mainCanvas.mapScreen.dialog.portraitId != -1) {
            textRenderer.draw(rowCells[0], linesPerPage[0], rowOffsets[0],
                    8 + (mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][3] == 0 ? 86 : 0), 282 - offset, 0, 0, 0,
                    16777215, true);
        } else {
            textRenderer.draw(rowCells[0], linesPerPage[0], rowOffsets[0], 8, 282 - offset, 0, 0, 0, 16777215, true);
        }
    }

    /**
     * Draws a 64-px band at y 256, then the portrait, name, text and bottom arrow in that order,
     * so the text lies over the portrait.
     */
    public void drawDialogBox() {
        graphics.setClip(0, 256, 240, 64);
        graphics.drawImage(panelBackground, 0, 256, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, 256, 240, 64);
        graphics.setColor(11433528);
        graphics.drawRect(1, 257, 238, 62);
        if (mainCanvas.mapScreen.dialog.portraitId != -1) {
            drawDialogPortrait(mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][3], 86, 130);
        }
        drawSpeakerName(mainCanvas.mapScreen.dialog.pageInfo[mainCanvas.mapScreen.dialog.pageIndex][3], 8, 266);
        drawDialogText();
        drawArrows(uiImages[12], 2, 115, 313, 0, 16);
    }

    /**
     * Lists the steps of trigger GameLogic.triggerIndex through drawRowList, so rows 0 to
     * stepIds.length - 1 must have been filled with setRowData.
     */
    public void drawQuestLog(int x, int y, int width, int height) {
        graphics.setClip(0, y + 10, 240, 100);
        graphics.drawImage(panelBackground, 0, y + 10, 0);
        graphics.setColor(5968896);
        graphics.drawRect(0, y + 10, 239, 99);
        graphics.setColor(11433528);
        graphics.drawRect(1, y + 10 + 1, 237, 97);
        drawRowList(x + 11, y + 27, mainCanvas.mapScreen.triggers[GameLogic.triggerIndex].stepIds.length, listCursor, listOffset);
    }

    /**
     * Fills the slot summaries from RMS records 1-3, which map to slots 0-2. A new, empty store
     * gets three one-byte records holding -1, which is how an empty slot looks. A record longer
     * than one byte starts with the level byte, the long play time and the short map id that
     * saveGame writes first. If opening fails, every slot stays -1; if a read fails, the slots not
     * yet read stay -1.
     */
    public void loadSaveSlots() {
        for (int i = 0; i < slotStatus.length; i++) {
            slotStatus[i] = -1;
        }
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("SRMSN7370", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    byte[] emptySlot = new byte[1];
                    emptySlot[0] = -1;
                    store.addRecord(emptySlot, 0, emptySlot.length);
                }
                store.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            for (int i = 0; i < 3; i++) {
                byte[] buffer = store.getRecord(i + 1);
                slotStatus[i] = buffer[0];
                if (buffer.length != 1) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bis);
                    dis.skipBytes(1);
                    playTimes[i] = dis.readLong();
                    slotMapIds[i] = dis.readShort();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes the whole game into record slot + 1. The field order must match loadGame exactly:
     * beyond a few counts nothing is tagged or sized, so a change on one side needs the same
     * change on the other. The first three fields double as the summary loadSaveSlots reads. Every
     * unit slot and all four of its equipment items must be non-null.
     */
    public void saveGame(int slot) {
        byte[] buffer = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The summary records the selected unit's level, and drawSaveSlots treats a value of 0
            // or below as an empty slot.
            slotStatus[slot] = unitSlots[selectedUnitIndex].level;
            playTimes[slot] = playTime;
            slotMapIds[slot] = GameLogic.mapView.mapId;
            dos.writeByte(slotStatus[slot]);
            dos.writeLong(playTimes[slot]);
            dos.writeShort(slotMapIds[slot]);
            dos.writeShort(selectedUnitIndex);
            dos.writeShort(unitSlots[selectedUnitIndex].gridX);
            dos.writeShort(unitSlots[selectedUnitIndex].gridY);
            dos.writeByte(unitSlots[selectedUnitIndex].facing);
            dos.writeInt(Enemy.gold);
            dos.writeShort(GameLogic.mapView.entryCell);
            for (int i = 0; i < GameData.flags.length; i++) {
                dos.writeBoolean(GameData.flags[i]);
            }
            dos.writeByte(unitCount);
            dos.writeByte(partySize);
            for (int i = 0; i < unitOrder.length; i++) {
                dos.writeShort(unitOrder[i]);
            }
            for (int i = 0; i < unitSlots.length; i++) {
                dos.writeShort(unitSlots[i].classRow);
                dos.writeShort(unitSlots[i].mapAnimId);
                dos.writeShort(unitSlots[i].spriteSet);
                dos.writeShort(unitSlots[i].aiType);
                dos.writeByte(unitSlots[i].level);
                for (int j = 0; j < unitSlots[i].skills.length; j++) {
                    for (int k = 0; k < unitSlots[i].skills[j].length; k++) {
                        dos.writeShort(unitSlots[i].skills[j][k]);
                    }
                }
                dos.writeByte(unitSlots[i].skillCount);
                // Each equipment block is the id, eight bonuses, equipSlot, tierBonus and
                // subItemCount, then one id per socket with -1 for an empty one. Sockets are
                // written only when subItems exists, and loadGame expects Item.init to recreate an
                // array of the same length.
                dos.writeShort(unitSlots[i].weaponId);
                dos.writeShort(unitSlots[i].weapon.hpBonus);
                dos.writeShort(unitSlots[i].weapon.mpBonus);
                dos.writeShort(unitSlots[i].weapon.attackBonus);
                dos.writeShort(unitSlots[i].weapon.defenseBonus);
                dos.writeShort(unitSlots[i].weapon.magicBonus);
                dos.writeShort(unitSlots[i].weapon.spiritBonus);
                dos.writeShort(unitSlots[i].weapon.speedBonus);
                dos.writeShort(unitSlots[i].weapon.luckBonus);
                dos.writeByte(unitSlots[i].weapon.equipSlot);
                dos.writeByte(unitSlots[i].weapon.tierBonus);
                dos.writeByte(unitSlots[i].weapon.subItemCount);
                if (unitSlots[i].weapon.subItems != null) {
                    for (int j = 0; j < unitSlots[i].weapon.subItems.length; j++) {
                        if (unitSlots[i].weapon.subItems[j] != null) {
                            dos.writeShort(unitSlots[i].weapon.subItems[j].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeShort(unitSlots[i].armorId);
                dos.writeShort(unitSlots[i].armor.hpBonus);
                dos.writeShort(unitSlots[i].armor.mpBonus);
                dos.writeShort(unitSlots[i].armor.attackBonus);
                dos.writeShort(unitSlots[i].armor.defenseBonus);
                dos.writeShort(unitSlots[i].armor.magicBonus);
                dos.writeShort(unitSlots[i].armor.spiritBonus);
                dos.writeShort(unitSlots[i].armor.speedBonus);
                dos.writeShort(unitSlots[i].armor.luckBonus);
                dos.writeByte(unitSlots[i].armor.equipSlot);
                dos.writeByte(unitSlots[i].armor.tierBonus);
                dos.writeByte(unitSlots[i].armor.subItemCount);
                if (unitSlots[i].armor.subItems != null) {
                    for (int j = 0; j < unitSlots[i].armor.subItems.length; j++) {
                        if (unitSlots[i].armor.subItems[j] != null) {
                            dos.writeShort(unitSlots[i].armor.subItems[j].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeShort(unitSlots[i].helmetId);
                dos.writeShort(unitSlots[i].helmet.hpBonus);
                dos.writeShort(unitSlots[i].helmet.mpBonus);
                dos.writeShort(unitSlots[i].helmet.attackBonus);
                dos.writeShort(unitSlots[i].helmet.defenseBonus);
                dos.writeShort(unitSlots[i].helmet.magicBonus);
                dos.writeShort(unitSlots[i].helmet.spiritBonus);
                dos.writeShort(unitSlots[i].helmet.speedBonus);
                dos.writeShort(unitSlots[i].helmet.luckBonus);
                dos.writeByte(unitSlots[i].helmet.equipSlot);
                dos.writeByte(unitSlots[i].helmet.tierBonus);
                dos.writeByte(unitSlots[i].helmet.subItemCount);
                if (unitSlots[i].helmet.subItems != null) {
                    for (int j = 0; j < unitSlots[i].helmet.subItems.length; j++) {
                        if (unitSlots[i].helmet.subItems[j] != null) {
                            dos.writeShort(unitSlots[i].helmet.subItems[j].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeShort(unitSlots[i].accessoryId);
                dos.writeShort(unitSlots[i].accessory.hpBonus);
                dos.writeShort(unitSlots[i].accessory.mpBonus);
                dos.writeShort(unitSlots[i].accessory.attackBonus);
                dos.writeShort(unitSlots[i].accessory.defenseBonus);
                dos.writeShort(unitSlots[i].accessory.magicBonus);
                dos.writeShort(unitSlots[i].accessory.spiritBonus);
                dos.writeShort(unitSlots[i].accessory.speedBonus);
                dos.writeShort(unitSlots[i].accessory.luckBonus);
                dos.writeByte(unitSlots[i].accessory.equipSlot);
                dos.writeByte(unitSlots[i].accessory.tierBonus);
                dos.writeByte(unitSlots[i].accessory.subItemCount);
                if (unitSlots[i].accessory.subItems != null) {
                    for (int j = 0; j < unitSlots[i].accessory.subItems.length; j++) {
                        if (unitSlots[i].accessory.subItems[j] != null) {
                            dos.writeShort(unitSlots[i].accessory.subItems[j].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeByte(unitSlots[i].weaponCategory);
                dos.writeByte(unitSlots[i].armorCategory);
                dos.writeByte(unitSlots[i].helmetCategory);
                dos.writeByte(unitSlots[i].accessoryCategory);
                dos.writeShort(unitSlots[i].defaultWeaponId);
                dos.writeShort(unitSlots[i].defaultArmorId);
                dos.writeShort(unitSlots[i].defaultHelmetId);
                dos.writeShort(unitSlots[i].defaultAccessoryId);
                dos.writeInt(unitSlots[i].hp);
                dos.writeShort(unitSlots[i].mp);
                dos.writeInt(unitSlots[i].maxHp);
                dos.writeShort(unitSlots[i].maxMp);
                dos.writeByte(unitSlots[i].equipSlot);
                dos.writeByte(unitSlots[i].tierBonus);
                dos.writeShort(unitSlots[i].attack);
                dos.writeShort(unitSlots[i].defense);
                dos.writeShort(unitSlots[i].magic);
                dos.writeShort(unitSlots[i].spirit);
                dos.writeShort(unitSlots[i].speed);
                dos.writeShort(unitSlots[i].luck);
                dos.writeInt(unitSlots[i].experience);
                dos.writeInt(unitSlots[i].experienceNeeded);
                dos.writeBoolean(unitSlots[i].dead);
                // Enemy.lastMenuSlot is static but written once per unit; loadGame reads it the
                // same way and keeps the last value.
                dos.writeByte(Enemy.lastMenuSlot);
            }
            // Each inventory entry writes its id, then the equipment block only for categories
            // 0-7, then its quantity. loadGame uses the category that Item.init gives the id to
            // decide whether the block follows.
            short count = (short) inventory.size();
            dos.writeShort(count);
            for (int i = 0; i < count; i++) {
                Item tmpItem = (Item) inventory.elementAt(i);
                dos.writeShort(tmpItem.id);
                switch (tmpItem.category) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dos.writeShort(tmpItem.hpBonus);
                        dos.writeShort(tmpItem.mpBonus);
                        dos.writeShort(tmpItem.attackBonus);
                        dos.writeShort(tmpItem.defenseBonus);
                        dos.writeShort(tmpItem.magicBonus);
                        dos.writeShort(tmpItem.spiritBonus);
                        dos.writeShort(tmpItem.speedBonus);
                        dos.writeShort(tmpItem.luckBonus);
                        dos.writeByte(tmpItem.equipSlot);
                        dos.writeByte(tmpItem.tierBonus);
                        dos.writeByte(tmpItem.subItemCount);
                        if (tmpItem.subItems != null) {
                            for (int j = 0; j < tmpItem.subItems.length; j++) {
                                if (tmpItem.subItems[j] != null) {
                                    dos.writeShort(tmpItem.subItems[j].id);
                                } else {
                                    dos.writeShort(-1);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                dos.writeByte(tmpItem.quantity);
            }
            for (int i = 0; i < MapState.switchFlags.length; i++) {
                dos.writeBoolean(MapState.switchFlags[i]);
            }
            for (int i = 0; i < MapState.chestFlags.length; i++) {
                dos.writeBoolean(MapState.chestFlags[i]);
            }
            for (int i = 0; i < MapState.varValues.length; i++) {
                for (int j = 0; j < MapState.varValues[i].length; j++) {
                    dos.writeShort(MapState.varValues[i][j]);
                }
            }
            dos.writeShort(mainCanvas.mapScreen.activeTriggers.size());
            for (int i = 0; i < mainCanvas.mapScreen.activeTriggers.size(); i++) {
                dos.writeInt(((Integer) mainCanvas.mapScreen.activeTriggers.elementAt(i)).intValue());
            }
            for (int i = 0; i < mainCanvas.mapScreen.triggers.length; i++) {
                dos.writeByte(mainCanvas.mapScreen.triggers[i].state);
            }
            for (int i = 0; i < GameLogic.usedBits.length; i++) {
                dos.writeInt(GameLogic.usedBits[i]);
            }
            // bit (i % 31) of usedBits[i / 31] marks a stored channel
            for (int i = 0; i < GameLogic.channels.length; i++) {
                // Example: channel 33 is word 1, bit 2, tested with mask 1073741824 >>> 2, which
                // is bit 28. Only channels whose bit is set store their repeatCount, row count and
                // row data. Using 31 bits per word keeps the sign bit clear, so the > 0 test
                // works.
                int word = i / 31;
                int bit = i % 31;
                if ((GameLogic.usedBits[word] & 1073741824 >>> bit) > 0) {
                    dos.writeInt(GameLogic.channels[i].repeatCount);
                    dos.writeInt(GameLogic.channels[i].data.length);
                    for (int j = 0; j < GameLogic.channels[i].data.length; j++) {
                        for (int k = 0; k < GameLogic.channels[i].data[j].length; k++) {
                            dos.writeShort(GameLogic.channels[i].data[j][k]);
                        }
                    }
                }
            }
            // The pixel positions of the current map's objects close the record; loadGame reads
            // them after enterMap.
            for (int i = 0; i < GameLogic.mapView.map.objects.length; i++) {
                dos.writeShort(GameLogic.mapView.map.objects[i].posX);
                dos.writeShort(GameLogic.mapView.map.objects[i].posY);
            }
            // If anything above throws, buffer stays null. The setRecord call below then fails
            // inside its own catch, so the slot record keeps its previous contents and the slot
            // list is read back from the store.
            buffer = bos.toByteArray();
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The record for slot + 1 must already exist; loadSaveSlots creates all three on a new
        // store.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SRMSN7370", true);
            recordStore.setRecord(slot + 1, buffer, 0, buffer.length);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
            loadSaveSlots();
            return;
        }
    }

    /**
     * Returns false when the store is missing (opening with create set to false fails), when it is
     * empty, when the record cannot be read, or when parsing fails. The store is closed in every
     * case before parsing starts.
     */
    public boolean loadGame(int slot) {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore("SRMSN7370", false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            record = store.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bis);
        // Every unit slot is replaced before parsing. If the stream ends early, the slots keep
        // whatever was read up to that point and the load reports failure.
        for (int i = 0; i < unitSlots.length; i++) {
            unitSlots[i] = new Enemy();
        }
        try {
            // The level byte is needed only by the slot list, so it is skipped here. mapId and
            // entryCell are held until the map is entered at the end.
            dis.readByte();
            playTime = dis.readLong();
            short mapId = dis.readShort();
            selectedUnitIndex = dis.readShort();
            unitSlots[selectedUnitIndex].gridX = dis.readShort();
            unitSlots[selectedUnitIndex].gridY = dis.readShort();
            unitSlots[selectedUnitIndex].facing = dis.readByte();
            Enemy.gold = dis.readInt();
            short entryCell = dis.readShort();
            for (int i = 0; i < GameData.flags.length; i++) {
                GameData.flags[i] = dis.readBoolean();
            }
            unitCount = dis.readByte();
            partySize = dis.readByte();
            for (int i = 0; i < unitOrder.length; i++) {
                unitOrder[i] = dis.readShort();
            }
            for (int i = 0; i < unitSlots.length; i++) {
                // jobIndex and portrait are not stored; both are restored as the slot index.
                unitSlots[i].jobIndex = unitSlots[i].portrait = (short) i;
                unitSlots[i].classRow = dis.readShort();
                unitSlots[i].mapAnimId = dis.readShort();
                unitSlots[i].spriteSet = dis.readShort();
                unitSlots[i].aiType = dis.readShort();
                unitSlots[i].level = dis.readByte();
                // Skills are reallocated as GameData.counts[8] pairs, which must match the shape
                // saveGame wrote.
                unitSlots[i].skills = new short[GameData.counts[8]][2];
                for (int j = 0; j < unitSlots[i].skills.length; j++) {
                    for (int k = 0; k < unitSlots[i].skills[j].length; k++) {
                        unitSlots[i].skills[j][k] = dis.readShort();
                    }
                }
                unitSlots[i].skillCount = dis.readByte();
                unitSlots[i].weaponId = dis.readShort();
                unitSlots[i].weapon = new Item();
                // init supplies the item's defaults and its socket array, and the stored values
                // then overwrite the bonuses.
                unitSlots[i].weapon.init(unitSlots[i].weaponId);
                unitSlots[i].weapon.hpBonus = dis.readShort();
                unitSlots[i].weapon.mpBonus = dis.readShort();
                unitSlots[i].weapon.attackBonus = dis.readShort();
                unitSlots[i].weapon.defenseBonus = dis.readShort();
                unitSlots[i].weapon.magicBonus = dis.readShort();
                unitSlots[i].weapon.spiritBonus = dis.readShort();
                unitSlots[i].weapon.speedBonus = dis.readShort();
                unitSlots[i].weapon.luckBonus = dis.readShort();
                unitSlots[i].weapon.equipSlot = dis.readByte();
                unitSlots[i].weapon.tierBonus = dis.readByte();
                unitSlots[i].weapon.subItemCount = dis.readByte();
                if (unitSlots[i].weapon.subItems != null) {
                    for (int j = 0; j < unitSlots[i].weapon.subItems.length; j++) {
                        short subId = dis.readShort();
                        if (subId >= 0) {
                            unitSlots[i].weapon.subItems[j] = new Item();
                            unitSlots[i].weapon.subItems[j].id = subId;
                            unitSlots[i].weapon.subItems[j].init(unitSlots[i].weapon.subItems[j].id);
                        }
                    }
                }
                unitSlots[i].armorId = dis.readShort();
                unitSlots[i].armor = new Item();
                unitSlots[i].armor.init(unitSlots[i].armorId);
                unitSlots[i].armor.hpBonus = dis.readShort();
                unitSlots[i].armor.mpBonus = dis.readShort();
                unitSlots[i].armor.attackBonus = dis.readShort();
                unitSlots[i].armor.defenseBonus = dis.readShort();
                unitSlots[i].armor.magicBonus = dis.readShort();
                unitSlots[i].armor.spiritBonus = dis.readShort();
                unitSlots[i].armor.speedBonus = dis.readShort();
                unitSlots[i].armor.luckBonus = dis.readShort();
                unitSlots[i].armor.equipSlot = dis.readByte();
                unitSlots[i].armor.tierBonus = dis.readByte();
                unitSlots[i].armor.subItemCount = dis.readByte();
                if (unitSlots[i].armor.subItems != null) {
                    for (int j = 0; j < unitSlots[i].armor.subItems.length; j++) {
                        short subId = dis.readShort();
                        if (subId >= 0) {
                            unitSlots[i].armor.subItems[j] = new Item();
                            unitSlots[i].armor.subItems[j].id = subId;
                            unitSlots[i].armor.subItems[j].init(unitSlots[i].armor.subItems[j].id);
                        }
                    }
                }
                unitSlots[i].helmetId = dis.readShort();
                unitSlots[i].helmet = new Item();
                unitSlots[i].helmet.init(unitSlots[i].helmetId);
                unitSlots[i].helmet.hpBonus = dis.readShort();
                unitSlots[i].helmet.mpBonus = dis.readShort();
                unitSlots[i].helmet.attackBonus = dis.readShort();
                unitSlots[i].helmet.defenseBonus = dis.readShort();
                unitSlots[i].helmet.magicBonus = dis.readShort();
                unitSlots[i].helmet.spiritBonus = dis.readShort();
                unitSlots[i].helmet.speedBonus = dis.readShort();
                unitSlots[i].helmet.luckBonus = dis.readShort();
                unitSlots[i].helmet.equipSlot = dis.readByte();
                unitSlots[i].helmet.tierBonus = dis.readByte();
                unitSlots[i].helmet.subItemCount = dis.readByte();
                if (unitSlots[i].helmet.subItems != null) {
                    for (int j = 0; j < unitSlots[i].helmet.subItems.length; j++) {
                        short subId = dis.readShort();
                        if (subId >= 0) {
                            unitSlots[i].helmet.subItems[j] = new Item();
                            unitSlots[i].helmet.subItems[j].id = subId;
                            unitSlots[i].helmet.subItems[j].init(unitSlots[i].helmet.subItems[j].id);
                        }
                    }
                }
                unitSlots[i].accessoryId = dis.readShort();
                unitSlots[i].accessory = new Item();
                unitSlots[i].accessory.init(unitSlots[i].accessoryId);
                unitSlots[i].accessory.hpBonus = dis.readShort();
                unitSlots[i].accessory.mpBonus = dis.readShort();
                unitSlots[i].accessory.attackBonus = dis.readShort();
                unitSlots[i].accessory.defenseBonus = dis.readShort();
                unitSlots[i].accessory.magicBonus = dis.readShort();
                unitSlots[i].accessory.spiritBonus = dis.readShort();
                unitSlots[i].accessory.speedBonus = dis.readShort();
                unitSlots[i].accessory.luckBonus = dis.readShort();
                unitSlots[i].accessory.equipSlot = dis.readByte();
                unitSlots[i].accessory.tierBonus = dis.readByte();
                unitSlots[i].accessory.subItemCount = dis.readByte();
                if (unitSlots[i].accessory.subItems != null) {
                    for (int j = 0; j < unitSlots[i].accessory.subItems.length; j++) {
                        short subId = dis.readShort();
                        if (subId >= 0) {
                            unitSlots[i].accessory.subItems[j] = new Item();
                            unitSlots[i].accessory.subItems[j].id = subId;
                            unitSlots[i].accessory.subItems[j].init(unitSlots[i].accessory.subItems[j].id);
                        }
                    }
                }
                unitSlots[i].weaponCategory = dis.readByte();
                unitSlots[i].armorCategory = dis.readByte();
                unitSlots[i].helmetCategory = dis.readByte();
                unitSlots[i].accessoryCategory = dis.readByte();
                unitSlots[i].defaultWeaponId = dis.readShort();
                unitSlots[i].defaultArmorId = dis.readShort();
                unitSlots[i].defaultHelmetId = dis.readShort();
                unitSlots[i].defaultAccessoryId = dis.readShort();
                // setEquipment runs before the stored hp, stats and experience are read, so the
                // values read after it are the ones that remain.
                unitSlots[i].setEquipment(unitSlots[i].weapon, unitSlots[i].armor, unitSlots[i].helmet, unitSlots[i].accessory);
                unitSlots[i].hp = dis.readInt();
                unitSlots[i].mp = dis.readShort();
                unitSlots[i].maxHp = dis.readInt();
                unitSlots[i].maxMp = dis.readShort();
                unitSlots[i].equipSlot = dis.readByte();
                unitSlots[i].tierBonus = dis.readByte();
                unitSlots[i].attack = dis.readShort();
                unitSlots[i].defense = dis.readShort();
                unitSlots[i].magic = dis.readShort();
                unitSlots[i].spirit = dis.readShort();
                unitSlots[i].speed = dis.readShort();
                unitSlots[i].luck = dis.readShort();
                unitSlots[i].experience = dis.readInt();
                unitSlots[i].experienceNeeded = dis.readInt();
                unitSlots[i].dead = dis.readBoolean();
                Enemy.lastMenuSlot = dis.readByte();
            }
            // The inventory is rebuilt from scratch. Each entry gets its category from init(id),
            // which decides whether an equipment block is read.
            inventory.removeAllElements();
            short itemCount = dis.readShort();
            for (int i = 0; i < itemCount; i++) {
                Item item = new Item();
                item.id = dis.readShort();
                item.init(item.id);
                switch (item.category) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        item.hpBonus = dis.readShort();
                        item.mpBonus = dis.readShort();
                        item.attackBonus = dis.readShort();
                        item.defenseBonus = dis.readShort();
                        item.magicBonus = dis.readShort();
                        item.spiritBonus = dis.readShort();
                        item.speedBonus = dis.readShort();
                        item.luckBonus = dis.readShort();
                        item.equipSlot = dis.readByte();
                        item.tierBonus = dis.readByte();
                        item.subItemCount = dis.readByte();
                        if (item.subItems != null) {
                            for (int j = 0; j < item.subItems.length; j++) {
                                short subId = dis.readShort();
                                if (subId >= 0) {
                                    item.subItems[j] = new Item();
                                    item.subItems[j].id = subId;
                                    item.subItems[j].init(item.subItems[j].id);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                item.quantity = dis.readByte();
                inventory.addElement(item);
            }
            for (int i = 0; i < MapState.switchFlags.length; i++) {
                MapState.switchFlags[i] = dis.readBoolean();
            }
            for (int i = 0; i < MapState.chestFlags.length; i++) {
                MapState.chestFlags[i] = dis.readBoolean();
            }
            for (int i = 0; i < MapState.varValues.length; i++) {
                for (int j = 0; j < MapState.varValues[i].length; j++) {
                    MapState.varValues[i][j] = dis.readShort();
                }
            }
            // Trigger progress, the active and finished lists, and the current trigger are reset
            // before the stored active ids are added back through addTrigger and each trigger's
            // state byte is restored.
            for (int i = 0; i < mainCanvas.mapScreen.triggers.length; i++) {
                mainCanvas.mapScreen.triggers[i].progress = 0;
            }
            mainCanvas.mapScreen.activeTriggers.removeAllElements();
            mainCanvas.mapScreen.finishedTriggers.removeAllElements();
            mainCanvas.mapScreen.currentTrigger = -1;
            short triggerCount = dis.readShort();
            for (int i = 0; i < triggerCount; i++) {
                int triggerId = dis.readInt();
                mainCanvas.mapScreen.addTrigger(triggerId);
            }
            for (int i = 0; i < mainCanvas.mapScreen.triggers.length; i++) {
                mainCanvas.mapScreen.triggers[i].state = dis.readByte();
            }
            for (int i = 0; i < GameLogic.usedBits.length; i++) {
                GameLogic.usedBits[i] = dis.readInt();
            }
            for (int i = 0; i < GameLogic.channels.length; i++) {
                GameLogic.channels[i] = new ChannelData();
                int word = i / 31;
                int bit = i % 31;
                if ((GameLogic.usedBits[word] & 1073741824 >>> bit) > 0) {
                    GameLogic.channels[i].repeatCount = dis.readInt();
                    int rows = dis.readInt();
                    // Each row is read as five shorts, so channel rows must have had five entries
                    // when they were saved.
                    GameLogic.channels[i].data = new short[rows][5];
                    for (int j = 0; j < rows; j++) {
                        for (int k = 0; k < GameLogic.channels[i].data[j].length; k++) {
                            GameLogic.channels[i].data[j][k] = dis.readShort();
                        }
                    }
                }
            }
            // The map is entered only after the flags, triggers and channels are restored. The
            // selected unit is then made visible and placed at its saved cell and facing.
            mainCanvas.mapScreen.enterMap(entryCell, mapId);
            unitSlots[selectedUnitIndex].visible = true;
            unitSlots[selectedUnitIndex].placeAt(unitSlots[selectedUnitIndex].gridX, unitSlots[selectedUnitIndex].gridY, unitSlots[selectedUnitIndex].facing);
            for (int i = 0; i < GameLogic.mapView.map.objects.length; i++) {
                GameLogic.mapView.map.objects[i].posX = dis.readShort();
                GameLogic.mapView.map.objects[i].posY = dis.readShort();
                // Pixel positions map to 16-px cells. Example: posX 100 gives gridX 6.
                GameLogic.mapView.map.objects[i].gridX = (short) (GameLogic.mapView.map.objects[i].posX / 16);
                GameLogic.mapView.map.objects[i].gridY = (short) (GameLogic.mapView.map.objects[i].posY / 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void stopAllSounds() {
        try {
            for (int i = 0; i < musicPlayers.length; i++) {
                // Only running players are stopped. Any failure is ignored.
                if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED) {
                    musicPlayers[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when sound is off, so a playing sound is not stopped either. Otherwise it stops
     * every running player, closes and drops the current one, then creates this index if needed,
     * realizes and prefetches it, and starts it with the given loop count. currentSoundIndex is
     * set only after prefetch succeeds. Any exception is swallowed, so a missing or unplayable
     * sound leaves silence.
     */
    public void playSound(int index, int loops) {
        if (soundEnabled) {
            stopAllSounds();
            if (currentSoundIndex >= 0) {
                if (musicPlayers[currentSoundIndex] != null) {
                    musicPlayers[currentSoundIndex].close();
                }
                musicPlayers[currentSoundIndex] = null;
                currentSoundIndex = -1;
                currentLoopCount = loops;
            }
            try {
                if (musicPlayers[index] == null) {
                    loadSoundPlayer(index);
                }
                musicPlayers[index].realize();
                musicPlayers[index].prefetch();
                currentSoundIndex = index;
                if (musicPlayers[index] != null) {
                    musicPlayers[index].setLoopCount(loops);
                    musicPlayers[index].start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Example: index 12 loads "/sound/12.mid" as MIDI.
     */
    private void loadSoundPlayer(int index) {
        musicPlayers[index] = createPlayer(new StringBuffer().append("/sound/").append(index).append(".mid").toString(), "audio/midi");
    }

    /**
     * Returns null when the stream cannot be turned into a player; the exception is only printed.
     */
    private Player createPlayer(String path, String type) {
        InputStream resource = getClass().getResourceAsStream(path);
        Player p = null;
        try {
            p = Manager.createPlayer(resource, type);
        } catch (IOException io) {
            io.printStackTrace();
        } catch (MediaException media) {
            media.printStackTrace();
        }
        return p;
    }

    /**
     * Stores the track number from column 2 of the map's info; nothing is played here.
     */
    public void selectMapMusic(int index) {
        musicTrack = GameData.mapInfo[index][2];
    }

    /**
     * Asks the MIDlet to hand a fixed address to the platform; a failure is only printed.
     */
    public void openWebsite() {
        try {
            mainCanvas.midlet.platformRequest("http://games.example/go/more");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 240x180 image (43200 pixels) of one ARGB value with alpha processing on, so the
     * colour's alpha byte sets its transparency. The panel helpers draw it as their backdrop.
     */
    public static void createBlankImage(int color) {
        int[] data = new int[43200];
        for (int i = 0; i < data.length; i++) {
            data[i] = color;
        }
        panelBackground = Image.createRGBImage(data, 240, 180, true);
    }

    /**
     * Gives itemFrames one slot per vector entry. Entries with at least one filled socket get
     * frames built from the item's text and the label textTables[20][26]; the rest stay null.
     * Rebuild it whenever the list changes, since drawVectorList reads it by position.
     */
    public void buildItemIcons(Vector items) {
        itemFrames = new int[items.size()][][];
        for (int i = 0; i < items.size(); i++) {
            Item obj = (Item) items.elementAt(i);
            if (obj.subItems != null) {
                int j = 0;
                while (true) {
                    if (j >= obj.subItems.length) {
                        break;
                    } else if (obj.subItems[j] != null) {
                        itemFrames[i] = textRenderer.buildFrames(textTables[4][obj.id], textTables[20][26]);
                        break;
                    } else {
                        j++;
                    }
                }
            }
        }
    }
}
