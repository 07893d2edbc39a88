/*
 * Runs one battle as a state machine keyed by screenState: setState does each state's entry work,
 * tick advances logic once per frame, render draws, and handleAction sends keys to a per-state
 * handler, but only on player turns. attachCanvas must run first, after allies and enemies are
 * set, because it builds turnOrder, activeUnits and the popup queues that every later step reads.
 * A turn runs from status handling (2) through the command, skill or item menus and target choice
 * (7), then prepareMove (9), a walk (10), hit playback (11) and finishHit (12). finishHit loops
 * back to 9 for each further hit, then walks the actor home and selects the next living unit.
 * Deaths pass through the retreat state 13; victory leads through drops (14), loot (19) and
 * level-ups (15 to 18) to state 1 and leaveBattle, while defeat leads through 20 and 21 to the
 * menu. Static loot fields and the Inventory totals carry rewards between those states, and
 * release() clears them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BattleCanvas extends GameScreen
{
    /**
     * Left-side (x, y) screen points grouped by group size: row n holds n + 1 points. This class
     * reads only the middle point of the three-point row, as a fixed walk target and as the anchor
     * for whole-side animations, and the y of the one-point row, which is 180.
     */
    public static short[][][] leftLayout = {{{25, 180}}, {{45, 160}, {45, 200}}, {{45, 140}, {25, 180}, {45, 220}}};
    /**
     * Right-side counterpart of leftLayout with the same shape. startWalk and the marker drawers
     * pick between the two layouts through playerTurn, or through playerTurn ^ (side == 0).
     */
    public static short[][][] rightLayout = {{{215, 180}}, {{195, 160}, {195, 200}}, {{195, 140}, {215, 180}, {195, 220}}};

    /**
     * Pixels a damage popup is drawn above its base y, indexed by popup age 0 to 7.
     * removeExpiredPopups drops a popup once age reaches 8, so this table needs one entry per age.
     * Example: age 0 draws 56 px up and age 7 draws 98 px up.
     */
    static final int[] popupRise = {56, 62, 68, 74, 80, 86, 92, 98};

    // Battle units and turn queue.
    public Inventory[] enemies;
    /**
     * Player-side units, placed first in turnOrder by buildTurnOrder. The level-up pass indexes
     * this array with unitIndex, and allies[0] must exist for the experience step in setState 14.
     */
    public Enemy[] allies;
    /**
     * Living units per side. A death lowers the count for the unit's side: enemies are the units
     * with side 2. A category-11 item raises allyCount for each fallen target it hits. A count at
     * or below 0 means victory or defeat when tick() case 10 or updateRetreat checks it.
     */
    public int enemyCount;
    public int allyCount;
    /**
     * Units in acting order. buildTurnOrder sorts it by initiative, updateRetreat removes hidden
     * units from it, and selectNextUnit walks it cyclically.
     */
    public Vector turnOrder;
    /**
     * The same units sorted by screen y for drawing, so lower units overlap higher ones.
     * sortActiveUnits re-sorts it on every walk step, and the row collectors depend on equal-y
     * units being adjacent in it.
     */
    public Vector activeUnits;
    /**
     * Index into turnOrder during the fight. The level-up pass reuses it as an index into allies,
     * and it reaches allies.length when that pass is over.
     */
    public int unitIndex;
    public Unit currentUnit;
    public boolean playerTurn;
    /**
     * Unit performing the current action. prepareTargets copies currentUnit into it. sortByColumn
     * moves it behind same-row units so it is drawn on top of them.
     */
    public Unit actingUnit;
    /**
     * Units the current hit affects. prepareMove either reuses selectedTargets or builds a new
     * list when the hit's side or mode differs from the skill's, so later hits of a skill may
     * strike different units.
     */
    public Vector targets;
    /**
     * Targets chosen in state 7. They receive status effects in finishHit, and the cursor and the
     * state-7 panels show them.
     */
    public Vector selectedTargets;
    public short skillIndex;
    /**
     * Row of GameData.skills[skillIndex].actions for the current hit. Column 0 is the move id,
     * column 1 a power value for Combat, column 2 the formula choice and column 3 the caster
     * action.
     */
    public byte moveIndex;
    public StageMove currentMove;
    /**
     * Three popup queues selected by each unit's queueIndex, so queueIndex must stay below 3.
     * State 3 uses queue 0 for status damage, whatever the unit's queueIndex.
     */
    public Vector[] popupQueues;
    public boolean critical;
    /**
     * One evasion flag per entry of targets. It is rebuilt only for basic attacks and side-0
     * skills, and startHit reads it for the attack and magic formulas.
     */
    public boolean[] evaded;

    // Attack animation playback state.
    public Vector leftRowHeads;
    /**
     * First unit of each target's row. The target track-0 animation is drawn there, before the
     * row's units, so it appears behind them.
     */
    public Vector targetRowHeads;
    /**
     * Last unit of the actor's row. The caster's track-1 animation is drawn after it, in front of
     * the whole row.
     */
    public Vector leftRowTails;
    /**
     * Last unit of each target's row. The target track-1 animation is drawn after it, and
     * drawBattlefield advances tailIndex at each such tail.
     */
    public Vector targetRowTails;
    /**
     * Completion flags for the four animation tracks of a hit: caster and target animation, each
     * with track 1 and track 0. A track of length 0 starts out done.
     */
    public boolean leftDone;
    public boolean rightDone;
    public boolean leftTargetDone;
    public boolean rightTargetDone;
    /**
     * Set once the caster animation reaches a hit frame, or at once for moves without a caster
     * animation. Only then do target animations advance and damage apply.
     */
    public boolean targetSideStarted;
    /**
     * Frame counters for the four tracks. They advance only inside drawBattlefield while
     * screenState is 11, so playback follows rendered frames.
     */
    public int leftTicks;
    public int rightTicks;
    public int leftTargetTicks;
    public int rightTargetTicks;
    /**
     * Frames of the fade-out animation 301 in state 13. Hidden units are removed once it reaches
     * that animation's length.
     */
    public int retreatTicks;

    /**
     * Per-target amount applied on each hit frame of the target animation. -1 means no effect: it
     * shows the miss image and changes no hp.
     */
    public int[] damageAmounts;
    /**
     * For enemy turns, which of the current unit's skills its mp can pay for. setState 4 builds it
     * and updateWaitStep's weighted roll reads it.
     */
    public boolean[] affordableSkills;
    /**
     * Point the current unit walks to in state 10. startWalk sets it for the approach, and
     * finishHit and updateRetreat set it to the unit's aim point for the return.
     */
    public int walkX;
    public int walkY;
    /**
     * Stop point of the first side-0 hit of a skill. Later hits whose move mode is not 0 walk back
     * to it while hasSavedCursor is set.
     */
    public int savedX;
    public int savedY;
    public boolean hasSavedCursor;

    // Menu and pending action state.
    public byte selectedAction;
    /**
     * Phase of the command menu animation 398: 0 idle, 1 opening, 2 browsing, 3 closing.
     * handleCommandKey accepts keys only in phase 2.
     */
    public byte pendingMode;
    public static Image background = null;
    /**
     * Must be true, together with Combat.canFlee, for the flee command to leave the battle.
     */
    public static boolean fleeAllowed;

    // Loot and reward screen state.
    public static Vector lootList;
    public static Enumeration lootEnumeration;
    public static Item lootCursor;
    public static Item[] lootArray;

    // Level-up and command menu animation counters.
    public int levelUpsLeft;
    /**
     * Frame counters for the opening, browsing and closing menu animations. drawTransition
     * advances them and updateWaitStep compares them with the track lengths.
     */
    public int introTicks;
    public int outroTicks;
    public int menuTicks;
    public int waitTicks;
    /** Flash tier of the hit being shown (1-4 flash, 5 shake) and its frames left. */
    public int flashTier;
    public int flashTicks;

    private byte[][] directionLinks = {{-1, -1, 4, 1}, {-1, -1, 3, 0}, {-1, -1, 2, 4}, {-1, -1, 0, 2}, {-1, -1, 1, 3}};
    private byte[][] directionLinksAlt = {{-1, -1, 4, 1}, {-1, -1, 3, 0}, {-1, -1, 2, 4}, {-1, -1, 0, 2}, {-1, -1, 1, 3}};

    public BattleCanvas() {
        this.mode = 2;
    }

    /**
     * Sets up the entry work for nextState, then loads that state's images through enterState,
     * records the new screenState and clears needsRedraw. prevState is normally the state being
     * left.
     */
    public void setState(byte prevState, byte nextState) {
        // Entry work for the state being entered, before enterState loads its images. Case 8
        // returns early after doing the same tail steps itself.
        switch (nextState) {
        case 2:
            // Defending is cleared when the unit's own turn starts, so a defend lasts until that
            // unit acts again.
            this.currentUnit.defending = false;
            this.currentUnit.setAction((byte)0);
            break;
        case 3:
            // Status damage: the unit plays action 2 and acted is cleared, so drawBattlefield sets
            // acted when the animation loops. updateAttackStep waits for that and for the popup to
            // expire before going on.
            this.currentUnit.setAction((byte)2);
            this.currentUnit.acted = false;
            DamagePopup popup = new DamagePopup();
            // Popups sit 15 px toward the inner side of the unit: left of side-0 units and right
            // of the others.
            popup.x = this.currentUnit.x + (this.currentUnit.side == 0 ? -15 : 15);
            popup.y = this.currentUnit.y;
            popup.critical = false;
            popup.style = 0;
            popup.value = this.currentUnit.pendingDamage;
            popup.age = 0;
            this.popupQueues[0].addElement(popup);
            // hp is clamped at 0. A unit brought to 0 here is marked dead by updateAttackStep.
            this.currentUnit.hp = Math.max(0, this.currentUnit.hp - this.currentUnit.pendingDamage);
            break;
        case 4:
            this.selectedAction = 0;
            // Status type 4 pre-highlights command 3. updateMoveStep skips enemy turns under this
            // status.
            if (this.currentUnit.statusType == 4) {
                this.selectedAction = 3;
            }

            // Enemies get an affordable-skill table for updateWaitStep's roll. Players start the
            // opening menu animation instead.
            if (!this.playerTurn) {
                this.affordableSkills = new boolean[this.currentUnit.skillCount];

                for(int skill = 0; skill < this.currentUnit.skillCount; ++skill) {
                    // A skill is affordable when its cost is at most the current mp. Example: cost
                    // 12 with mp 12 is affordable and mp 11 is not.
                    if (GameData.skills[this.currentUnit.skills[skill][0]].cost <= this.currentUnit.mp) {
                        this.affordableSkills[skill] = true;
                    }
                }
            } else {
                this.pendingMode = 1;
                this.introTicks = 0;
            }
            break;
        case 5:
            // Coming back from the skill help screen (22) keeps the cursor and list layout, so the
            // same skill stays highlighted.
            if (prevState != 22) {
                this.listCursor = 0;
                this.listOffset = 0;
                this.allocateRows(1);
                this.setListLayout(135, 75, 127, 16);
                this.visibleRows = 3;
                // Loads the description of the highlighted skill into the text row shown beside
                // the list.
                this.setRowData(this.textTables[3][this.currentUnit.skills[this.listCursor][0]], 136, 33, 0);
            }
            break;
        case 6:
            // Coming back from item detail (23) keeps the list position in the same way.
            if (prevState != 23) {
                this.listCursor = 0;
                this.listOffset = 0;
                this.itemCategory = 4;
                this.allocateRows(1);
                this.setListLayout(135, 138, 127, 16);
                // Fills listItems with usable battle items. focusedItem is null when the list is
                // empty, and the item handlers check for that.
                this.filterBattleItems();
                if (!this.listItems.isEmpty()) {
                    this.focusedItem = (Item)this.listItems.elementAt(0);
                } else {
                    this.focusedItem = null;
                }
            }
            break;
        case 7:
            this.prepareTargets();
            break;
        case 8:
            // phase remembers which state raised the message. handleMessageKey returns to it, and
            // render picks the panel owner from it.
            this.phase = prevState;
            // Each branch sets cursorRow to pick a message frame, then does the same tail as the
            // end of setState and returns, because case 8 must not fall through to it. The default
            // branch keeps the current cursorRow.
            switch (prevState) {
            case 4:
                // cursorRow chooses the message frame drawn from textTables[6] while in the
                // message states.
                this.cursorRow = 0;
                this.enterState(prevState, nextState);
                this.screenState = nextState;
                this.needsRedraw = false;
                return;
            case 5:
                this.cursorRow = 1;
                this.enterState(prevState, nextState);
                this.screenState = nextState;
                this.needsRedraw = false;
                return;
            case 7:
                this.cursorRow = 2;
                this.enterState(prevState, nextState);
                this.screenState = nextState;
                this.needsRedraw = false;
                return;
            default:
                this.enterState(prevState, nextState);
                this.screenState = nextState;
                this.needsRedraw = false;
                return;
            }
        // phase records the state that started the walk. tick() case 10 uses it to choose what
        // happens on arrival: 9 starts the attack (11), 12 ends the turn, 13 also checks for
        // victory or defeat.
        case 10:
            // Remembering the previous state lets arrival handling tell an approach (9) from a
            // return after a hit (12) or after a retreat (13).
            this.phase = prevState;
            this.currentUnit.setAction((byte)1);
            break;
        case 11:
            // startHit loads the hit's animations and computes damageAmounts before state 11
            // starts playback.
            this.startHit();
            break;
        case 12:
            // Clearing acted makes applyEffects wait for the actor's animation to loop again. The
            // flash is cut off so it does not carry over.
            this.actingUnit.acted = false;
            this.flashTier = 0;
            this.flashTicks = 0;
            break;
        case 13:
            this.retreatTicks = 0;
            // Loads the fade-out animation for hidden units. updateRetreat releases it once all
            // remaining units are visible.
            Animator.core.load("/s/301.otr", 301);

            for(int i = 0; i < this.activeUnits.size(); ++i) {
                Unit unit = (Unit)this.activeUnits.elementAt(i);
                // Dead units lose modifiers and status. Only dead side-2 units are hidden, which
                // makes them fade and then leave both unit lists; fallen allies stay on the field.
                if (!unit.alive) {
                    unit.atkMod = 0;
                    unit.defMod = 0;
                    unit.pendingDamage = 0;
                    unit.statusTurns = 0;
                    unit.statusType = 0;
                    unit.setAction((byte)3);
                    if (unit.side == 2) {
                        unit.visible = false;
                    }
                }
            }
            break;
        case 14:
            this.cursorRow = 3;

            // Each drop slot rolls 1 to 100 against column 1 of the slot. Example: chance 25 drops
            // column 0's item on rolls 1 to 25, and chance 0 never drops.
            for(int enemy = 0; enemy < this.enemies.length; ++enemy) {
                for(int slot = 0; slot < this.enemies[enemy].drops.length; ++slot) {
                    short drop = -1;
                    if (GameMain.randomRange(1, 100) <= this.enemies[enemy].drops[slot][1] && this.enemies[enemy].drops[slot][1] > 0) {
                        drop = this.enemies[enemy].drops[slot][0];
                    }

                    if (drop >= 0) {
                        // Inventory.items grows by one slot per drop by copying into a larger
                        // array, so it holds exactly the items dropped this battle.
                        if (Inventory.items == null) {
                            Inventory.items = new Item[1];
                            Inventory.items[0] = new Item();
                            Inventory.items[0].init(drop);
                        } else {
                            Item[] grown = new Item[Inventory.items.length + 1];
                            System.arraycopy(Inventory.items, 0, grown, 0, Inventory.items.length);
                            grown[grown.length - 1] = new Item();
                            grown[grown.length - 1].init(drop);
                            Inventory.items = null;
                            Inventory.items = grown;
                        }
                    }
                }
            }

            for(int enemy = 0; enemy < this.enemies.length; ++enemy) {
                // Every enemy's goldDrop is added to the gold total, whether or not it dropped
                // anything.
                Inventory.gold = Inventory.gold + this.enemies[enemy].goldDrop;
            }

            // The highest-level ally is the one passed to calcExperience. On a level tie the
            // earlier ally in the array is kept.
            Unit strongest = this.allies[0];

            // Strict less-than keeps the earlier ally on equal levels.
            for(int ally = 1; ally < this.allies.length; ++ally) {
                if (strongest.level < this.allies[ally].level) {
                    strongest = this.allies[ally];
                }
            }

            // The result is cast to short, so values outside the short range wrap.
            Inventory.battleExperience = (short)Combat.calcExperience(this.enemies, strongest);
            this.playerTurn = true;
            break;
        case 15:
            // Skips fallen allies and allies already at level 99. unitIndex may end at
            // allies.length, which tick() case 15 treats as the end of the level-up pass.
            while(this.unitIndex < this.allies.length && (!this.allies[this.unitIndex].alive || this.allies[this.unitIndex].level >= 99)) {
                ++this.unitIndex;
            }
            break;
        case 16:
            // The level-up stats screen restarts the ally's animation. waitTicks starts the
            // 36-frame delay counted in tick().
            this.allies[this.unitIndex].resetAnim();
            this.waitTicks = 0;
            break;
        case 17:
            this.cursorRow = 5;
            break;
        case 19:
            // Every dropped item goes into the party inventory through addItem and into the merged
            // loot list. buildLootArray rebuilds the array after each item, so lootArray matches
            // lootList.
            if (Inventory.items != null) {
                for(int i = 0; i < Inventory.items.length; ++i) {
                    GameScreen.addItem(Inventory.items[i]);
                    this.addLoot(Inventory.items[i]);
                    this.buildLootArray();
                }
            }

            // The party's gold receives the total collected in state 14.
            Enemy.gold += Inventory.gold;
            // Layout for the loot list. The cursor starts at the top for handleLootKey.
            this.setListLayout(78, 64, 78, 16);
            this.listCursor = 0;
            this.listOffset = 0;
            break;
        case 20:
            // Switches to track 8 and starts it looping only when it is not already the playing
            // track.
            this.musicTrack = 8;
            this.cursorRow = 4;
            if (this.musicIndex != this.musicTrack) {
                this.musicIndex = this.musicTrack;
                this.playSound(this.musicTrack, -1);
            }

            // Setting playerTurn lets handleAction accept the defeat key even when the last act
            // was an enemy's.
            this.playerTurn = true;
            break;
        case 22:
            // Help text layout for the highlighted skill. It matches the one set before
            // changeState to 22.
            this.setRowData(this.textTables[3][this.currentUnit.skills[this.listCursor][0]], 152, 64, 0);
            break;
        case 23:
            // The detail text is set only when an item is focused.
            if (this.focusedItem != null) {
                this.setRowData(this.textTables[5][this.focusedItem.id], 152, 64, 0);
            }
            break;
        default:
            break;
        }

        // Loads the new state's images, and for some states frees the old state's first. It runs
        // before screenState changes so both states are known.
        this.enterState(prevState, nextState);
        this.screenState = nextState;
        this.needsRedraw = false;
    }

    public void handleRelease(int key) {
    }

    public void handleAction(int key) {
        // Keys are ignored on enemy turns. Enemy choices are made in tick() instead.
        if (this.playerTurn) {
            switch (this.screenState) {
            case 4:
                this.handleCommandKey(key);
                break;
            case 5:
                this.handleSkillListKey(key);
                break;
            case 6:
                this.handleItemTypeKey(key);
                break;
            case 7:
                this.handleTargetKey(key);
                break;
            case 8:
                this.handleMessageKey(key);
                break;
            case 14:
                this.handleVictoryKey(key);
                break;
            case 16:
                this.handleLevelUpStatsKey(key);
                break;
            case 17:
                this.handleLevelUpKey(key);
                break;
            case 18:
                this.handleNewSkillKey(key);
                break;
            case 19:
                this.handleLootKey(key);
                break;
            case 20:
                this.handleDefeatKey(key);
                break;
            case 22:
                this.handleSkillInfoKey(key);
                break;
            case 23:
                this.handleItemDetailKey(key);
                break;
            case 24:
                this.handleItemListKey(key);
                break;
            default:
                // A key in a state with no handler clears pendingRefresh, so the next render skips
                // the battlefield redraw in the states that check the flag.
                this.pendingRefresh = false;
            }

        }
    }

    /**
     * Per-tick logic for the current screenState. Drawing happens separately in render().
     */
    public void tick() {
        switch (this.screenState) {
        // State 0 lasts 6 frames: frameCounter goes from 0 to 6, and the curtains close over that
        // time before the first turn starts.
        case 0:
            this.pendingRefresh = true;
            ++this.frameCounter;
            if (this.frameCounter > 5) {
                this.frameCounter = 0;
                this.setState(this.screenState, (byte)2);
            }
            break;
        // State 1 shows the fade for 6 frames, then leaves through leaveBattle.
        case 1:
            this.pendingRefresh = true;
            ++this.frameCounter;
            if (this.frameCounter > 5) {
                this.frameCounter = 0;
                this.leaveBattle();
            }
            break;
        case 2:
            this.pendingRefresh = true;
            // updateMoveStep resolves status at the start of a turn and always changes state, so
            // this runs once per turn.
            this.updateMoveStep();
            break;
        case 3:
            // No pendingRefresh is needed, because render redraws the battlefield every frame in
            // state 3.
            this.updateAttackStep();
            break;
        case 4:
            this.pendingRefresh = true;
            this.updateWaitStep();
            break;
        case 7:
            // Player target choice waits for handleTargetKey.
            if (this.playerTurn) {
                return;
            }

            // For an enemy, target choice is confirmed at once. hasSavedCursor is cleared so the
            // skill's first hit picks a fresh approach point.
            this.hasSavedCursor = false;
            this.setState(this.screenState, (byte)9);
            break;
        case 8:
        case 14:
        case 17:
        case 18:
        case 19:
            this.pendingRefresh = true;
            break;
        case 9:
            // prepareMove sets targets and the walk point, then enters state 10 through startWalk.
            this.prepareMove();
            break;
        case 10:
            this.pendingRefresh = true;
            // The unit walks toward (walkX, walkY) and counts as arrived once stepToward returns
            // true for that point.
            boolean arrived = this.currentUnit.stepToward(this.walkX, this.walkY);

            // Walking changes y, so draw order is re-sorted on each step.
            this.sortActiveUnits();
            if (arrived) {
                switch (this.phase) {
                case 9:
                    this.setState(this.screenState, (byte)11);
                    break;
                case 12:
                    this.currentUnit.setAction((byte)0);
                    this.selectNextUnit();
                    break;
                case 13:
                    if (this.enemyCount <= 0) {
                        this.currentUnit.setAction((byte)0);
                        this.setState(this.screenState, (byte)14);
                        return;
                    }

                    if (this.allyCount <= 0) {
                        this.currentUnit.setAction((byte)0);
                        this.setState(this.screenState, (byte)20);
                        return;
                    }

                    this.currentUnit.setAction((byte)0);
                    this.selectNextUnit();
                    break;
                default:
                    break;
                }
            }

            // This runs after any setState above, which clears needsRedraw, so the flag is still
            // set after this tick.
            this.needsRedraw = true;
            break;
        case 11:
            this.applyEffects();
            break;
        case 12:
            this.finishHit();
            break;
        case 13:
            this.updateRetreat();
            break;
        case 15:
            // setState 15 may already have skipped past the last ally, so the pass can end here
            // before any experience is added.
            if (this.unitIndex >= this.allies.length) {
                this.setState(this.screenState, (byte)1);
                break;
            }

            // Every ally still in the pass receives the full battleExperience, which is not split
            // between allies.
            this.allies[this.unitIndex].experience += Inventory.battleExperience;
            // levelUpsLeft counts the level-ups still to show for this ally. Zero moves straight on
            // to the next ally.
            this.levelUpsLeft = Combat.levelUp(this.allies[this.unitIndex]);
            if (this.levelUpsLeft > 0) {
                this.setState(this.screenState, (byte)17);
                return;
            }

            // With no level-up, the pass moves to the next ally, or ends in state 1 after the last
            // one.
            ++this.unitIndex;
            if (this.unitIndex >= this.allies.length) {
                this.setState(this.screenState, (byte)1);
                break;
            }

            this.setState(this.screenState, (byte)15);
            break;
        case 16:
            this.pendingRefresh = true;
            // waitTicks is capped at 36. handleLevelUpStatsKey accepts input only once it reaches
            // 36, and a first press before then jumps straight to 36.
            if (this.waitTicks < 36) {
                ++this.waitTicks;
            }
            break;
        case 21:
            this.pendingRefresh = true;
            ++this.frameCounter;
            if (this.frameCounter > 5) {
                this.frameCounter = 0;
                // After 6 frames the map screen is reset and cleared, and the navigator switches
                // to the menu screen.
                this.mainCanvas.mapScreen.reset();
                this.mainCanvas.mapScreen.clear();
                this.mainCanvas.navigator.enter(this, this.mainCanvas.menu, (byte)13);
            }
            break;
        default:
            break;
        }

    }

    public void render() {
        switch (this.screenState) {
        case 0:
            // States that only show menus redraw the battlefield when pendingRefresh asks for it.
            // States 3, 7, 11 and 13 redraw every frame, because drawBattlefield also advances the
            // animation counters and popup ages.
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawCurtains();
            break;
        case 1:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawFadeOverlay();
            break;
        case 2:
        case 10:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            break;
        case 3:
            this.drawBattlefield();
            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            break;
        case 4:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            // The command menu graphic is drawn only on player turns.
            if (this.playerTurn) {
                this.drawTransition();
            }
            break;
        case 5:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawSkillList(this.currentUnit, 32, 58, true);
            break;
        case 6:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawEquipPage(32, 58, this.mainCanvas.mapScreen.itemPageLabels, this.itemCategory, this.listOffset);
            break;
        case 7:
            this.drawBattlefield();
            // During target choice both panels describe the first selected target.
            this.drawTopBar((Unit)this.selectedTargets.elementAt(0));
            this.drawUnitPanelBottom((Unit)this.selectedTargets.elementAt(0));
            this.drawTransition();
            break;
        case 8:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            // The panels follow the state that raised the message. Other phases draw no panel.
            switch (this.phase) {
            case 4:
            case 5:
                this.drawTopBar(this.currentUnit);
                this.drawUnitPanelBottom(this.currentUnit);
                this.drawTransition();
                break;
            case 7:
                this.drawTopBar((Unit)this.selectedTargets.elementAt(0));
                this.drawUnitPanelBottom((Unit)this.selectedTargets.elementAt(0));
                this.drawTransition();
                break;
            default:
                break;
            }

            // cursorRow selects the message frame from textTables[6].
            this.drawRowsBackdrop(this.textTables[6][this.cursorRow]);
            break;
        case 11:
            this.drawBattlefield();
            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            break;
        case 13:
            this.drawBattlefield();
            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            break;
        case 14:
        case 20:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawRowsBackdrop(this.textTables[6][this.cursorRow]);
            break;
        case 16:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            // Level-up screens describe allies[unitIndex], not currentUnit.
            this.drawTopBar(this.allies[this.unitIndex]);
            this.drawUnitPanelBottom(this.allies[this.unitIndex]);
            this.drawTransition();
            this.drawStatusPanel(32, 58, this.allies[this.unitIndex]);
            break;
        case 17:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.allies[this.unitIndex]);
            this.drawUnitPanelBottom(this.allies[this.unitIndex]);
            this.drawTransition();
            this.drawRowsBackdrop(this.textTables[6][this.cursorRow]);
            break;
        case 18:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.allies[this.unitIndex]);
            this.drawUnitPanelBottom(this.allies[this.unitIndex]);
            this.drawTransition();
            this.drawNewSkill(0, 140, 240, 40, this.allies[this.unitIndex]);
            break;
        case 19:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawBattleRewards(69, 75, 102, 140);
            break;
        case 21:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawRowsBackdrop(this.textTables[6][this.cursorRow]);
            this.drawFadeOverlay();
            break;
        case 22:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawSkillInfo(32, 58, GameData.skills[this.currentUnit.skills[this.listCursor][0]]);
            break;
        case 23:
            if (this.pendingRefresh) {
                this.drawBattlefield();
                this.pendingRefresh = false;
            }

            this.drawTopBar(this.currentUnit);
            this.drawUnitPanelBottom(this.currentUnit);
            this.drawTransition();
            this.drawItemDetail(32, 58, this.focusedItem);
            break;
        case 24:
            // The item list screen draws only the list, over whatever the previous frame left.
            this.drawPagedList(32, 58, this.listCursor, this.listOffset);
            break;
        default:
            break;
        }

    }

    public void attachCanvas(GameMain canvas) {
        this.mainCanvas = canvas;
        // enemies and allies must be set before this call, because buildTurnOrder reads both
        // arrays.
        this.buildTurnOrder();
        this.unitIndex = 0;
        this.currentUnit = (Unit)this.turnOrder.elementAt(this.unitIndex);
        // The first unit in turnOrder acts first. Enemies are the units with side 2.
        this.playerTurn = this.currentUnit.side != 2;
        this.selectedAction = 0;
        // Three queues, one per queueIndex value. Each hit frame pushes popups into them.
        this.popupQueues = new Vector[3];

        for(int i = 0; i < this.popupQueues.length; ++i) {
            this.popupQueues[i] = new Vector();
        }

        this.pendingMode = 0;
        this.menuTicks = 0;
        this.outroTicks = 0;
        this.introTicks = 0;
    }

    private void buildTurnOrder() {
        // Allies fill the first slots and enemies follow. The sort below is a stable bubble sort,
        // so equal units keep this order.
        Unit[] units = new Unit[this.enemies.length + this.allies.length];

        int i;
        for(i = 0; i < this.allies.length; ++i) {
            this.allies[i].setAction((byte)0);
            units[i] = this.allies[i];
        }

        // allyCount is narrowed through a byte cast and enemyCount is not.
        this.allyCount = (byte)this.allies.length;
        this.enemyCount = this.enemies.length;

        for(i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].setAction((byte)0);
            units[this.allies.length + i] = this.enemies[i];
        }

        // i is reused as the swap flag of the sort.
        i = 0;

        for(int pass = 0; pass < units.length - 1; ++pass) {
            for(int j = 0; j < units.length - pass - 1; ++j) {
                // Higher initiative goes first. On equal initiative the unit with lower speed
                // moves ahead. Example: initiatives 5 and 8 give 8 first, and equal initiative
                // with speeds 7 and 3 puts the speed-3 unit first.
                if (units[j].initiative < units[j + 1].initiative) {
                    i = 1;
                } else if (units[j].initiative == units[j + 1].initiative && units[j].speed > units[j + 1].speed) {
                    i = 1;
                }

                if (i == 1) {
                    Unit swap = units[j];
                    units[j] = units[j + 1];
                    units[j + 1] = swap;
                    i = 0;
                }
            }
        }

        this.turnOrder = new Vector();

        for(int k = 0; k < units.length; ++k) {
            this.turnOrder.addElement(units[k]);
        }

        // The same array is then re-sorted by y for drawing, and activeUnits keeps that order.
        this.sortByColumn(units);
        this.activeUnits = new Vector();

        for(int k = 0; k < units.length; ++k) {
            this.activeUnits.addElement(units[k]);
        }

    }

    private void sortActiveUnits() {
        // Copies into an array so sortByColumn can reorder it, then writes the result back in
        // place. The Vector keeps its size and only the order changes.
        Unit[] units = new Unit[this.activeUnits.size()];

        for(int i = 0; i < this.activeUnits.size(); ++i) {
            units[i] = (Unit)this.activeUnits.elementAt(i);
        }

        this.sortByColumn(units);

        for(int i = 0; i < units.length; ++i) {
            this.activeUnits.setElementAt(units[i], i);
        }

    }

    private void sortByColumn(Unit[] units) {
        boolean swap = false;

        for(int pass = 0; pass < units.length - 1; ++pass) {
            for(int j = 0; j < units.length - pass - 1; ++j) {
                // Bubble sort by ascending y. Example: y 180, 140, 220 becomes 140, 180, 220, so
                // lower units are drawn later and on top.
                if (units[j].y > units[j + 1].y) {
                    swap = true;
                } else if (units[j] == this.actingUnit && units[j].y == units[j + 1].y) {
                    swap = true;
                }

                if (swap == true) {
                    Unit held = units[j];
                    units[j] = units[j + 1];
                    units[j + 1] = held;
                    swap = false;
                }
            }
        }

    }

    private void selectNextUnit() {
        // The search starts after currentUnit. If updateRetreat removed currentUnit from
        // turnOrder, indexOf gives -1 and the search starts at index 0.
        this.unitIndex = this.turnOrder.indexOf(this.currentUnit) + 1;

        // The modulo wraps the index. Example: four units with the current one at index 3 gives 4
        // % 4 = 0. The loop needs at least one living unit in turnOrder to end.
        while(!((Unit)this.turnOrder.elementAt(this.unitIndex %= this.turnOrder.size())).alive) {
            ++this.unitIndex;
        }

        this.currentUnit = (Unit)this.turnOrder.elementAt(this.unitIndex);
        // Playing units are those whose side is not 2, and state 2 begins the new turn.
        this.playerTurn = this.currentUnit.side != 2;
        this.setState(this.screenState, (byte)2);
    }

    /**
     * removeElementAt shifts later popups down one slot, so i steps back to check the popup that
     * moved into the removed one's place.
     */
    private void removeExpiredPopups() {
        for(int queue = 0; queue < this.popupQueues.length; ++queue) {
            for(int i = 0; i < this.popupQueues[queue].size(); ++i) {
                DamagePopup popup = (DamagePopup)this.popupQueues[queue].elementAt(i);
                if (popup.age >= 8) {
                    this.popupQueues[queue].removeElementAt(i--);
                }
            }
        }

    }

    private void updateLeftAnimation() {
        // The caster's track 1 ends when its counter reaches the animation length. Track 0 is
        // checked the same way on the next test.
        if (this.leftTicks >= Animator.core.getLength(this.currentMove.leftId, 1)) {
            this.leftDone = true;
        }

        if (this.leftTargetTicks >= Animator.core.getLength(this.currentMove.leftId, 0)) {
            this.leftTargetDone = true;
        }

        // The right-side animation starts only when a left frame with a positive stats[..][1] is
        // reached. Once targetSideStarted is set, this method stops checking.
        if (!this.targetSideStarted && (!this.leftDone || !this.leftTargetDone)) {
            boolean hit = false;
            if (!this.leftDone) {
                short frame;
                // Element 4 of the layout row chooses whether frame ids are read from every entry,
                // or every other entry, starting at offset 5. frame is then looked up in stats,
                // where a positive column 1 marks a hit frame.
                if (Animator.core.layouts[this.currentMove.leftId][1][4] == 0) {
                    frame = Animator.core.layouts[this.currentMove.leftId][1][this.leftTicks * 1 + 5];
                } else {
                    frame = Animator.core.layouts[this.currentMove.leftId][1][this.leftTicks * 2 + 5];
                }

                if (Animator.core.stats[this.currentMove.leftId][frame][1] > 0) {
                    hit = true;
                }
            }

            if (!this.leftTargetDone) {
                short frame;
                if (Animator.core.layouts[this.currentMove.leftId][0][4] == 0) {
                    frame = Animator.core.layouts[this.currentMove.leftId][0][this.leftTargetTicks * 1 + 5];
                } else {
                    frame = Animator.core.layouts[this.currentMove.leftId][0][this.leftTargetTicks * 2 + 5];
                }

                if (Animator.core.stats[this.currentMove.leftId][frame][1] > 0) {
                    hit = true;
                }
            }

            if (hit) {
                this.targetSideStarted = true;
            }

        }
    }

    private void applyRightDamage() {
        // Same completion tests as the caster tracks, for the target animation.
        if (this.rightTicks >= Animator.core.getLength(this.currentMove.rightId, 1)) {
            this.rightDone = true;
        }

        if (this.rightTargetTicks >= Animator.core.getLength(this.currentMove.rightId, 0)) {
            this.rightTargetDone = true;
        }

        // On each frame where either running target track shows a hit frame, one slice of
        // damageAmounts is applied. The total over a hit is the slice times the number of hit
        // frames.
        if (!this.rightDone || !this.rightTargetDone) {
            boolean hit = false;
            if (!this.rightDone) {
                short frame;
                if (Animator.core.layouts[this.currentMove.rightId][1][4] == 0) {
                    frame = Animator.core.layouts[this.currentMove.rightId][1][this.rightTicks * 1 + 5];
                } else {
                    frame = Animator.core.layouts[this.currentMove.rightId][1][this.rightTicks * 2 + 5];
                }

                if (Animator.core.stats[this.currentMove.rightId][frame][1] > 0) {
                    hit = true;
                }
            }

            if (!this.rightTargetDone) {
                short frame;
                if (Animator.core.layouts[this.currentMove.rightId][0][4] == 0) {
                    frame = Animator.core.layouts[this.currentMove.rightId][0][this.rightTargetTicks * 1 + 5];
                } else {
                    frame = Animator.core.layouts[this.currentMove.rightId][0][this.rightTargetTicks * 2 + 5];
                }

                if (Animator.core.stats[this.currentMove.rightId][frame][1] > 0) {
                    hit = true;
                }
            }

            if (hit) {
                int i;
                // For items, applyItemToUnits does the real effect on every hit frame. A
                // category-11 item first counts each fallen target back into allyCount.
                if (this.actingUnit.actionType == 1) {
                    if (this.focusedItem.category == 11) {
                        for(i = 0; i < this.targets.size(); ++i) {
                            if (!((Unit)this.targets.elementAt(i)).alive) {
                                ++this.allyCount;
                            }
                        }
                    }

                    this.applyItemToUnits(this.targets, this.focusedItem);
                }

                // One popup per target per hit frame, into the target's own queue.
                for(i = 0; i < this.targets.size(); ++i) {
                    DamagePopup popup = new DamagePopup();
                    popup.x = ((Unit)this.targets.elementAt(i)).x + (((Unit)this.targets.elementAt(i)).side == 0 ? -15 : 15);
                    popup.y = ((Unit)this.targets.elementAt(i)).y;
                    popup.critical = this.critical;
                    // side 0 maps to style 0 and sides 1 and 2 to style 1. drawDamagePopup uses
                    // the style to pick the digit image.
                    popup.style = (this.currentMove.side + 1) / 2;
                    popup.value = this.damageAmounts[i];
                    popup.age = 0;
                    this.popupQueues[((Unit)this.targets.elementAt(i)).queueIndex].addElement(popup);
                    // Targets of a side-0 move play action 2 and targets of a side-1 move go idle.
                    // Clearing acted makes applyEffects wait until each animation loops.
                    if (this.currentMove.side == 0) {
                        ((Unit)this.targets.elementAt(i)).acted = false;
                        ((Unit)this.targets.elementAt(i)).setAction((byte)2);
                    } else if (this.currentMove.side == 1 && this.targets.elementAt(i) != this.actingUnit) {
                        ((Unit)this.targets.elementAt(i)).acted = false;
                        ((Unit)this.targets.elementAt(i)).setAction((byte)0);
                    }

                    // Items changed stats already, so only skills change hp here. Targets at 0 hp
                    // and slices of -1 are skipped.
                    if (this.actingUnit.actionType != 1) {
                        if (((Unit)this.targets.elementAt(i)).hp <= 0) {
                            continue;
                        }

                        if (this.damageAmounts[i] == -1) {
                            continue;
                        }

                        // Side 0 subtracts hp. Other sides heal, capped at maxHp. Example: hp 95
                        // of 100 healed by 10 ends at 100.
                        if (this.currentMove.side == 0) {
                            ((Unit)this.targets.elementAt(i)).hp -= this.damageAmounts[i];
                        } else {
                            ((Unit)this.targets.elementAt(i)).hp += this.damageAmounts[i];
                            ((Unit)this.targets.elementAt(i)).hp = Math.min(((Unit)this.targets.elementAt(i)).hp, ((Unit)this.targets.elementAt(i)).maxHp);
                        }
                    }

                    // Dead targets are skipped above for skills, so each skill kill lowers its
                    // side's count once.
                    if (((Unit)this.targets.elementAt(i)).hp <= 0) {
                        ((Unit)this.targets.elementAt(i)).hp = 0;
                        if (((Unit)this.targets.elementAt(i)).side == 2) {
                            --this.enemyCount;
                        } else {
                            --this.allyCount;
                        }
                    }
                }

                // flashTier drives the background flash and the screen shake. flashTicks is the
                // flash length in frames: 9 for tier 4, otherwise 6. drawBattlefield decrements
                // it, and applyEffects clears the tier once it reaches 0.
                this.flashTier = this.currentMove.screenEffect;
                // Tier 4 flashes for 9 frames and every other tier for 6.
                switch (this.flashTier) {
                case 4:
                    this.flashTicks = 9;
                    break;
                default:
                    this.flashTicks = 6;
                }

                // A critical basic attack replaces the move's effect with a tier-1 flash of 6
                // frames.
                if (this.critical && this.actingUnit.actionType == 0) {
                    this.flashTier = 1;
                    this.flashTicks = 6;
                }

            }
        }
    }

    private void prepareTargets() {
        this.actingUnit = this.currentUnit;
        this.actingUnit.acted = false;
        // selectedTargets is replaced, so any list kept by an earlier hit stays unchanged.
        this.selectedTargets = null;
        this.selectedTargets = new Vector();
        byte range;
        byte targetType;
        // Items take range and target type from the item, and other actions take them from the
        // current skill.
        if (this.actingUnit.actionType == 1) {
            range = this.focusedItem.targetRange;
            targetType = this.focusedItem.targetType;
        } else {
            range = GameData.skills[this.skillIndex].range;
            targetType = GameData.skills[this.skillIndex].type;
        }

        // Range 0 picks the actor's opposing side, and any other range picks the actor's own side.
        Unit[] units = this.sideUnits(range == 0);
        // Any type other than 1 selects one unit: the first living unit found from start. Enemies
        // choose start at random. Example: three units with start 2 are checked in the order 2, 0,
        // 1.
        if (targetType != 1) {
            int start = 0;
            if (!this.playerTurn) {
                start = GameMain.randomRange(0, units.length - 1);
            }

            for(int i = 0; i < units.length; ++i) {
                // Category-11 items may target fallen units, so liveness is not required for them.
                if (units[(i + start) % units.length].alive || this.actingUnit.actionType == 1 && this.focusedItem.category == 11) {
                    this.selectedTargets.addElement(units[(i + start) % units.length]);
                    return;
                }
            }
        } else {
            // Type 1 selects every living unit on that side, or every unit for a category-11 item.
            for(int i = 0; i < units.length; ++i) {
                if (units[i].alive || this.actingUnit.actionType == 1 && this.focusedItem.category == 11) {
                    this.selectedTargets.addElement(units[i]);
                }
            }
        }

    }

    private Unit[] sideUnits(boolean enemySide) {
        // XOR with playerTurn makes the flag relative to the actor. On a player turn true gives
        // enemies and false gives allies. On an enemy turn true gives allies and false gives
        // enemies.
        return this.playerTurn ^ enemySide ? this.allies : this.enemies;
    }

    /**
     * Compares by reference and returns -1 when the unit is not in the array.
     */
    private int indexOfUnit(Unit[] units, Unit unit) {
        int found = -1;

        for(int i = 0; i < units.length; ++i) {
            if (units[i] == unit) {
                found = i;
                break;
            }
        }

        return found;
    }

    private Unit nextAlly(Unit[] units, Unit unit) {
        int origin = this.indexOfUnit(units, unit);
        // Steps forward with wrap-around, skipping fallen units unless a category-11 item is in
        // use. It returns the starting unit when no other unit qualifies.
        int i = (origin + 1) % units.length;

        while(i != origin) {
            if (!units[i].alive && (this.actingUnit.actionType != 1 || this.focusedItem.category != 11)) {
                ++i;
                i %= units.length;
            } else {
                return units[i];
            }
        }

        return unit;
    }

    private Unit previousAlly(Unit[] units, Unit unit) {
        int origin = this.indexOfUnit(units, unit);

        // Steps backward and wraps from -1 to the last index. Reaching origin again returns the
        // starting unit unchanged.
        for(int i = origin - 1; i != origin; --i) {
            if (i < 0) {
                i = units.length - 1;
            }

            if (i == origin) {
                return unit;
            }

            if (units[i].alive || this.actingUnit.actionType == 1 && this.focusedItem.category == 11) {
                return units[i];
            }
        }

        return unit;
    }

    private void startWalk(int moveType) {
        // moveType 0 walks home to the actor's aim point, 1 approaches the target, 2 goes to
        // screen x 120, and 3 goes to x 120 at the first target's y.
        switch (moveType) {
        case 0:
            this.walkX = this.actingUnit.aimX;
            this.walkY = this.actingUnit.aimY;
            this.setState(this.screenState, (byte)10);
            break;
        case 1:
            if (this.currentMove.mode == 0) {
                // The stop is 48 px from the first target: x - 48 when playerTurn ^ (side == 0)
                // holds, otherwise x + 48. Example: a player turn with a side-0 move and the
                // target at x 45 stops at x 93.
                if (this.playerTurn ^ this.currentMove.side == 0) {
                    this.walkX = ((Unit)this.targets.elementAt(0)).x - 48;
                } else {
                    this.walkX = ((Unit)this.targets.elementAt(0)).x + 48;
                }

                this.walkY = ((Unit)this.targets.elementAt(0)).y;
                // Only side-0 moves save the stop point, so later hits of the same skill with a
                // mode other than 0 return to it.
                if (this.currentMove.side == 0) {
                    this.hasSavedCursor = true;
                    this.savedX = this.walkX;
                    this.savedY = this.walkY;
                }
            } else if (this.hasSavedCursor) {
                this.walkX = this.savedX;
                this.walkY = this.savedY;
            } else {
                // Without a saved point, the walk stops 48 px in front of the middle point of the
                // three-point layout, at the y of the one-point layout (180).
                if (this.playerTurn ^ this.currentMove.side == 0) {
                    this.walkX = rightLayout[2][1][0] - 48;
                } else {
                    this.walkX = leftLayout[2][1][0] + 48;
                }

                this.walkY = leftLayout[0][0][1];
            }

            this.setState(this.screenState, (byte)10);
            break;
        case 2:
            this.walkX = 120;
            this.walkY = leftLayout[0][0][1];
            this.setState(this.screenState, (byte)10);
            break;
        case 3:
            this.walkX = 120;
            this.walkY = ((Unit)this.targets.elementAt(0)).y;
            this.setState(this.screenState, (byte)10);
            break;
        default:
            break;
        }

    }

    /**
     * Starts one hit of the current skill. It sets the caster animation, loads the move's
     * animations, works out per-target amounts and resets all playback counters.
     */
    private void startHit() {
        // Picks the caster's action for this hit. Any other actionType keeps the current action.
        switch (this.currentUnit.actionType) {
        case 0:
            this.currentUnit.setAction((byte)4);
            break;
        case 1:
        case 4:
            // Item use (1) and skills (4) take the caster action from column 3 of the skill's
            // action row. A basic attack (0) always uses action 4.
            this.currentUnit.setAction((byte)GameData.skills[this.skillIndex].actions[this.moveIndex][3]);
            break;
        default:
            break;
        }

        if (this.currentMove.hasLeft) {
            // Animations are loaded by id from "/s/<id>.otr" and released by id in finishHit.
            Animator.core.load(new StringBuffer().append("/s/").append(this.currentMove.leftId).append(".otr").toString(), this.currentMove.leftId);
        }

        // The target animation always loads, while the caster animation loads only for moves that
        // have one.
        Animator.core.load(new StringBuffer().append("/s/").append(this.currentMove.rightId).append(".otr").toString(), this.currentMove.rightId);
        this.damageAmounts = new int[this.targets.size()];

        for(int i = 0; i < this.damageAmounts.length; ++i) {
            int amount = 0;
            if (this.actingUnit.actionType != 1) {
                // Column 2 of the hit's action row picks the formula: 0 plain attack, 1 attack
                // with power, 2 heal, 3 magic. Only the heal ignores evasion.
                switch (GameData.skills[this.skillIndex].actions[this.moveIndex][2]) {
                case 0:
                    // A true evaded entry gives -1 (no effect). prepareMove leaves every flag
                    // false on a critical.
                    if (!this.evaded[i]) {
                        amount = Combat.calcAttack(this.actingUnit, (Unit)this.targets.elementAt(i), this.critical);
                    } else {
                        amount = -1;
                    }
                    break;
                case 1:
                    if (!this.evaded[i]) {
                        amount = Combat.calcAttackEx(this.actingUnit, (Unit)this.targets.elementAt(i), GameData.skills[this.skillIndex].actions[this.moveIndex][1], this.critical);
                    } else {
                        amount = -1;
                    }
                    break;
                case 2:
                    amount = Combat.calcHeal(this.actingUnit, GameData.skills[this.skillIndex].actions[this.moveIndex][1]);
                    break;
                case 3:
                    if (!this.evaded[i]) {
                        amount = Combat.calcMagic(this.actingUnit, (Unit)this.targets.elementAt(i), GameData.skills[this.skillIndex].actions[this.moveIndex][1], this.critical);
                    } else {
                        amount = -1;
                    }
                    break;
                default:
                    break;
                }
            } else if (this.focusedItem.hpBonus > 0) {
                amount = this.focusedItem.hpBonus;
            } else if (this.focusedItem.mpBonus > 0) {
                amount = this.focusedItem.mpBonus;
            } else if (this.focusedItem.attackBonus > 0) {
                amount = this.focusedItem.attackBonus;
            } else if (this.focusedItem.defenseBonus > 0) {
                amount = this.focusedItem.defenseBonus;
            } else if (this.focusedItem.magicBonus > 0) {
                amount = this.focusedItem.magicBonus;
            } else if (this.focusedItem.spiritBonus > 0) {
                amount = this.focusedItem.spiritBonus;
            } else if (this.focusedItem.speedBonus > 0) {
                amount = this.focusedItem.speedBonus;
            } else if (this.focusedItem.luckBonus > 0) {
                amount = this.focusedItem.luckBonus;
            }

            // Spread the amount over the hit frames of the target animation.
            if (Animator.core.counts[this.currentMove.rightId][1] + Animator.core.counts[this.currentMove.rightId][0] > 0) {
                if (amount > 0) {
                    // The amount is split over the hit frames of both target tracks, with at least
                    // 1 per frame. Example: 50 over 3 + 2 frames gives 10 per frame, and 3 over 5
                    // frames gives 1.
                    this.damageAmounts[i] = amount / (Animator.core.counts[this.currentMove.rightId][1] + Animator.core.counts[this.currentMove.rightId][0]);
                    this.damageAmounts[i] = Math.max(this.damageAmounts[i], 1);
                } else {
                    // A zero or negative amount, including an evasion's -1, becomes -1. If the
                    // target animation has no hit frames, the entry stays 0.
                    this.damageAmounts[i] = -1;
                }
            }
        }

        // Without a caster animation, the target side starts at once.
        if (this.currentMove.hasLeft) {
            this.leftDone = Animator.core.getLength(this.currentMove.leftId, 1) == 0;
            this.leftTargetDone = Animator.core.getLength(this.currentMove.leftId, 0) == 0;
            this.targetSideStarted = false;
        } else {
            this.leftTargetDone = true;
            this.leftDone = true;
            this.targetSideStarted = true;
        }

        // A target track of length 0 counts as done from the start.
        this.rightDone = Animator.core.getLength(this.currentMove.rightId, 1) == 0;
        this.rightTargetDone = Animator.core.getLength(this.currentMove.rightId, 0) == 0;
        this.rightTargetTicks = 0;
        this.leftTargetTicks = 0;
        this.rightTicks = 0;
        this.leftTicks = 0;
        this.leftRowHeads = new Vector();
        this.leftRowTails = new Vector();
        this.targetRowHeads = new Vector();
        this.targetRowTails = new Vector();
        // Row lists are rebuilt from the current activeUnits order, which prepareMove's walk has
        // already sorted.
        if (this.currentMove.hasLeft) {
            this.collectLeftRow();
        }

        this.collectTargetRows();
    }

    private void collectLeftRow() {
        Unit head = null;
        Unit tail = null;
        // activeUnits is sorted by y, so the units sharing the actor's y form one contiguous run.
        // The first is the head and the last the tail.
        this.leftRowHeads.removeAllElements();
        this.leftRowTails.removeAllElements();
        boolean inRow = false;

        for(int i = 0; i < this.activeUnits.size(); ++i) {
            Unit unit = (Unit)this.activeUnits.elementAt(i);
            if (!inRow) {
                if (unit.y == this.actingUnit.y) {
                    tail = head = unit;
                    inRow = true;
                }
            } else {
                // The run ends at the first unit with another y, so the search stops there.
                if (unit.y != this.actingUnit.y) {
                    this.leftRowHeads.addElement(head);
                    this.leftRowTails.addElement(tail);
                    return;
                }

                tail = unit;
            }
        }

        // A run that reaches the end of activeUnits is closed here.
        if (inRow) {
            this.leftRowHeads.addElement(head);
            this.leftRowTails.addElement(tail);
        }

    }

    private void collectTargetRows() {
        Unit head = null;
        Unit tail = null;
        this.targetRowHeads.removeAllElements();
        this.targetRowTails.removeAllElements();
        boolean inRow = false;

        // Each target gets its own head and tail in target order. Two targets in one row add that
        // row twice, which keeps the lists parallel to targets for tailIndex.
        for(int target = 0; target < this.targets.size(); ++target) {
            inRow = false;

            for(int i = 0; i < this.activeUnits.size(); ++i) {
                Unit unit = (Unit)this.activeUnits.elementAt(i);
                if (!inRow) {
                    if (unit.y == ((Unit)this.targets.elementAt(target)).y) {
                        tail = head = unit;
                        inRow = true;
                    }
                } else if (unit.y != ((Unit)this.targets.elementAt(target)).y) {
                    this.targetRowHeads.addElement(head);
                    this.targetRowTails.addElement(tail);
                    inRow = false;
                } else {
                    tail = unit;
                }
            }
        }

        // Only a run open at the end of the last target's scan is closed here.
        if (inRow) {
            this.targetRowHeads.addElement(head);
            this.targetRowTails.addElement(tail);
        }

    }

    private void releaseStageSprites() {
        int i;
        for(i = 0; i < this.allies.length; ++i) {
            // Frees each unit's sprite set, loaded elsewhere.
            Animator.core.release(this.allies[i].spriteSet);
        }

        for(i = 0; i < this.enemies.length; ++i) {
            Animator.core.release(this.enemies[i].spriteSet);
        }

    }

    private void clearDamageSprites() {
        for(int i = 0; i < this.allies.length; ++i) {
            // Frees each ally's spriteId and marks it -1 as released.
            Animator.core.release(this.allies[i].spriteId);
            this.allies[i].spriteId = -1;
        }

    }

    private void resetBattle() {
        // Drops every reference held for this battle. Inventory's drop list and totals and the
        // static loot fields are cleared too, so the next battle starts with no rewards.
        this.selectedAction = 0;
        this.unitIndex = 0;
        this.currentUnit = null;
        this.currentMove = null;
        this.turnOrder.removeAllElements();
        this.activeUnits.removeAllElements();
        this.allies = null;
        this.enemies = null;

        int i;
        for(i = 0; i < this.popupQueues.length; ++i) {
            this.popupQueues[i] = null;
        }

        this.popupQueues = null;
        if (Inventory.items != null) {
            for(i = 0; i < Inventory.items.length; ++i) {
                Inventory.items[i] = null;
            }

            Inventory.items = null;
        }

        if (lootArray != null) {
            for(i = 0; i < lootArray.length; ++i) {
                lootArray[i] = null;
            }

            lootArray = null;
        }

        lootList = null;
        Inventory.battleExperience = 0;
        Inventory.gold = 0;
    }

    public void release() {
        background = null;
        // The release order matters: the sprite loops read allies and enemies, which resetBattle
        // sets to null, so resetBattle runs last.
        int[] labelIds = new int[]{2, 3, 4, 5, 6, 7};
        this.clearImages(this.labelImages, labelIds);
        int[] uiIds = new int[]{0, 4, 5, 15, 16, 17, 26, 30, 34, 45, 46};
        this.clearImages(this.uiImages, uiIds);
        this.releaseStageSprites();
        this.clearDamageSprites();
        // Frees the menu animation 398 drawn by drawTransition and the status animation 300 drawn
        // over units.
        Animator.core.release(398);
        Animator.core.release(300);
        this.resetBattle();
    }

    public void enterState(byte oldState, byte newState) {
        // States 1, 4, 7, 15 and 16 fall through: they first free the images of the state being
        // left, then load their own. All other states only load.
        switch (newState) {
        case 1:
        case 4:
        case 7:
        case 15:
        case 16:
            this.releaseStateImages(oldState);
        case 2:
        case 3:
        case 5:
        case 6:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 17:
        case 18:
        default:
            this.loadStateImages(newState);
        }
    }

    /**
     * The id lists must match loadStateImages so that every image loaded for a state is cleared
     * again.
     */
    public void releaseStateImages(byte state) {
        switch (state) {
        case 5:
            int[] menuIds = new int[]{1, 12, 14};
            this.clearImages(this.uiImages, menuIds);
            break;
        case 6:
            int[] itemIds = new int[]{12, 14, 19, 23, 33};
            this.clearImages(this.uiImages, itemIds);
            break;
        case 15:
        case 16:
            int[] rewardIds = new int[]{1, 12};
            this.clearImages(this.uiImages, rewardIds);
        }

    }

    /**
     * Loads the per-state image sets that releaseStateImages frees. States not listed here load
     * nothing.
     */
    public void loadStateImages(byte state) {
        switch (state) {
        case 5:
            int[] menuIds = new int[]{1, 12, 14};
            this.loadImages(this.uiImages, menuIds, "n");
            break;
        case 6:
            int[] itemIds = new int[]{12, 14, 19, 23, 33};
            this.loadImages(this.uiImages, itemIds, "n");
            break;
        case 15:
        case 16:
            int[] rewardIds = new int[]{1, 12};
            this.loadImages(this.uiImages, rewardIds, "n");
        }

    }

    private void leaveBattle() {
        // Clears all battle effects from allies before returning to the map, so modifiers and
        // statuses do not carry over.
        for(int i = 0; i < this.allies.length; ++i) {
            this.allies[i].clearFlags();
            this.allies[i].setAction((byte)0, true);
            this.allies[i].animTick = 0;
            this.allies[i].atkMod = 0;
            this.allies[i].defMod = 0;
            this.allies[i].pendingDamage = 0;
            this.allies[i].statusTurns = 0;
            this.allies[i].statusType = 0;
        }

        // Puts the map unit back at its stored grid position and facing, then hands control to the
        // map screen with code 59.
        this.unitSlots[this.selectedUnitIndex].placeAt(this.unitSlots[this.selectedUnitIndex].gridX, this.unitSlots[this.selectedUnitIndex].gridY, this.unitSlots[this.selectedUnitIndex].facing);
        this.mainCanvas.navigator.enter(this, this.mainCanvas.mapScreen, (byte)59);
    }

    private void handleCommandKey(int key) {
        // Keys count only while the menu is fully open. Confirming starts the closing animation,
        // and updateWaitStep acts when it ends.
        if (this.pendingMode == 2) {
            switch (key) {
            case -6:
            case -5:
                this.pendingMode = 3;
                this.menuTicks = 0;
                break;
            case -4:
            case -2:
                // Moves the highlight over the 5 commands, with a page size of 5.
                this.selectedAction = (byte)this.moveCursor(-4, 5, 5, this.selectedAction);
                break;
            case -3:
            case -1:
                this.selectedAction = (byte)this.moveCursor(-3, 5, 5, this.selectedAction);
                break;
            default:
                break;
            }
        }
    }

    private void handleMessageKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            // Phase 4 means the message came from the command menu, such as a failed flee, so
            // closing it ends the turn. Any other phase returns to the state that showed it.
            if (this.phase == 4) {
                this.selectNextUnit();
                break;
            }

            this.setState(this.screenState, this.phase);
            break;
        default:
            break;
        }

    }

    private void handleSkillListKey(int key) {
        switch (key) {
        case -7:
            this.setState(this.screenState, (byte)4);
            break;
        case -6:
        case -5:
            // Too little mp shows a message and keeps the skill list open. mp is not deducted
            // until handleTargetKey confirms the target.
            if (this.currentUnit.mp < GameData.skills[this.currentUnit.skills[this.listCursor][0]].cost) {
                this.setState(this.screenState, (byte)8);
                break;
            }

            // The selected skill's first action row supplies the move for its first hit.
            this.skillIndex = this.currentUnit.skills[this.listCursor][0];
            this.moveIndex = 0;
            short moveId = GameData.skills[this.skillIndex].actions[this.moveIndex][0];
            this.currentMove = GameData.moves[moveId];
            this.setState(this.screenState, (byte)7);
            break;
        case -2:
        case -1:
            // Moves the cursor within the unit's skills, then loads the new skill's description.
            this.listCursor = this.moveCursor(key, this.currentUnit.skillCount, this.visibleRows, this.listCursor);
            this.setRowData(this.textTables[3][this.currentUnit.skills[this.listCursor][0]], 136, 33, 0);
            break;
        case Canvas.KEY_NUM3:
            // Opens the help screen for the highlighted skill.
            this.setRowData(this.textTables[3][this.currentUnit.skills[this.listCursor][0]], 152, 64, 0);
            this.changeState(this.screenState, (byte)22);
            break;
        default:
            break;
        }

    }

    private void handleSkillInfoKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            this.setState(this.screenState, (byte)5);
            break;
        default:
            break;
        }

    }

    private void handleTargetKey(int key) {
        byte range;
        byte targetType;
        // Range and type are read the same way as in prepareTargets, so the cycling keys move over
        // the same side.
        if (this.currentUnit.actionType == 1) {
            range = this.focusedItem.targetRange;
            targetType = this.focusedItem.targetType;
        } else {
            range = GameData.skills[this.skillIndex].range;
            targetType = GameData.skills[this.skillIndex].type;
        }

        Unit[] units = this.sideUnits(range == 0);
        switch (key) {
        case -7:
            // Cancel returns to whatever screen led to target choice: the command menu for
            // attacks, the item list for items, the skill list for skills.
            switch (this.currentUnit.actionType) {
            case 0:
                this.setState(this.screenState, (byte)4);
                break;
            case 1:
                this.listCursor = 0;
                this.listOffset = 0;
                this.setListLayout(153, 125, 153, 25);
                this.setState(this.screenState, (byte)24);
                break;
            case 4:
                this.setState(this.screenState, (byte)5);
                break;
            default:
                break;
            }
            break;
        case -6:
        case -5:
            switch (this.currentUnit.actionType) {
            case 0:
                // Clearing hasSavedCursor makes the first hit of the new action pick a fresh
                // approach point.
                this.hasSavedCursor = false;
                this.setState(this.screenState, (byte)9);
                break;
            case 1:
                // Refuse a restoring item when every target is already full.
                if (range != 0 && this.focusedItem.category != 10 && this.focusedItem.effectType != 1 && this.focusedItem.effectType != 2) {
                    boolean allFull = true;
                    // With both hp and mp bonuses, a target counts as full only when both are at
                    // their maximum. Example: hp 100/100 with mp 20/50 still lets the item be
                    // used.
                    if (this.focusedItem.hpBonus != 0 && this.focusedItem.mpBonus != 0) {
                        for(int i = 0; i < this.selectedTargets.size(); ++i) {
                            if (((Unit)this.selectedTargets.elementAt(i)).hp < ((Unit)this.selectedTargets.elementAt(i)).maxHp || ((Unit)this.selectedTargets.elementAt(i)).mp < ((Unit)this.selectedTargets.elementAt(i)).maxMp) {
                                allFull &= false;
                            }
                        }
                    } else if (this.focusedItem.hpBonus != 0 && this.focusedItem.mpBonus == 0) {
                        for(int i = 0; i < this.selectedTargets.size(); ++i) {
                            if (((Unit)this.selectedTargets.elementAt(i)).hp < ((Unit)this.selectedTargets.elementAt(i)).maxHp) {
                                allFull &= false;
                            }
                        }
                    } else if (this.focusedItem.mpBonus != 0 && this.focusedItem.hpBonus == 0) {
                        for(int i = 0; i < this.selectedTargets.size(); ++i) {
                            if (((Unit)this.selectedTargets.elementAt(i)).mp < ((Unit)this.selectedTargets.elementAt(i)).maxMp) {
                                allFull &= false;
                            }
                        }
                    }

                    if (allFull) {
                        this.setState(this.screenState, (byte)8);
                        return;
                    }
                }

                this.hasSavedCursor = false;
                this.setState(this.screenState, (byte)9);
                break;
            case 4:
                // A healing skill on one's own side is refused when every target is at full hp.
                // Effects 1 and 2 skip this check.
                if (range != 0 && GameData.skills[this.skillIndex].effect != 1 && GameData.skills[this.skillIndex].effect != 2) {
                    boolean allHealed = true;

                    for(int i = 0; i < this.selectedTargets.size(); ++i) {
                        allHealed &= ((Unit)this.selectedTargets.elementAt(i)).hp >= ((Unit)this.selectedTargets.elementAt(i)).maxHp;
                    }

                    if (allHealed) {
                        this.setState(this.screenState, (byte)8);
                        return;
                    }
                }

                // Player skills pay their mp cost only here, once the target is confirmed.
                this.actingUnit.mp -= GameData.skills[this.skillIndex].cost;
                this.hasSavedCursor = false;
                this.setState(this.screenState, (byte)9);
                break;
            default:
                break;
            }
            break;
        case -2:
            // All-target actions have nothing to cycle, so the arrows do nothing.
            if (targetType == 1) {
                return;
            }

            // Replaces the single target with the next eligible unit, as chosen by nextAlly.
            Unit next = this.nextAlly(units, (Unit)this.selectedTargets.elementAt(0));
            this.selectedTargets.removeAllElements();
            this.selectedTargets.addElement(next);
            break;
        case -1:
            if (targetType == 1) {
                return;
            }

            Unit previous = this.previousAlly(units, (Unit)this.selectedTargets.elementAt(0));
            this.selectedTargets.removeAllElements();
            this.selectedTargets.addElement(previous);
            break;
        default:
            break;
        }

    }

    private void handleItemTypeKey(int key) {
        switch (key) {
        case -7:
            this.setState(this.screenState, (byte)4);
            break;
        case -6:
        case -5:
            // itemCategory 4 lists item types 8 to 11 and 5 lists type 12. -2/-1 switch between
            // the two.
            if (this.itemCategory == 4) {
                this.filterBattleItems();
            } else {
                this.filterThrownItems();
            }

            // The list starts at its first item. Its description is loaded when the list is not
            // empty.
            this.listCursor = 0;
            if (!this.listItems.isEmpty()) {
                this.focusedItem = (Item)this.listItems.elementAt(0);
            } else {
                this.focusedItem = null;
            }

            if (this.focusedItem != null) {
                this.setRowData(this.textTables[5][this.focusedItem.id], 136, 33, 0);
            }

            this.listOffset = 0;
            this.setListLayout(153, 125, 153, 25);
            this.setState(this.screenState, (byte)24);
            break;
        case -2:
        case -1:
            if (this.itemCategory == 4) {
                this.itemCategory = 5;
            } else {
                this.itemCategory = 4;
            }
            break;
        default:
            break;
        }

    }

    private void handleDefeatKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            this.setState(this.screenState, (byte)21);
            break;
        default:
            break;
        }

    }

    private void handleVictoryKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            this.setState(this.screenState, (byte)19);
            break;
        default:
            break;
        }

    }

    private void handleLevelUpKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            this.setState(this.screenState, (byte)16);
            break;
        default:
            break;
        }

    }

    private void handleLootKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            // The level-up pass starts with the first ally, and setState 15 skips fallen or capped
            // allies.
            this.unitIndex = 0;
            this.setState(this.screenState, (byte)15);
            break;
        case -2:
            if (lootArray != null) {
                // Scrolls the loot list only when one exists.
                this.listCursor = this.moveCursor(-2, lootArray.length, this.visibleRows, this.listCursor);
            }
            break;
        case -1:
            if (lootArray != null) {
                this.listCursor = this.moveCursor(-1, lootArray.length, this.visibleRows, this.listCursor);
            }
            break;
        default:
            break;
        }

    }

    private void handleLevelUpStatsKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            if (this.waitTicks >= 36) {
                // A skill whose column 1 equals the new level is learned now. The new-skill screen
                // is shown first, and handleNewSkillKey does the decrement.
                for(int i = 0; i < this.allies[this.unitIndex].skills.length; ++i) {
                    if (this.allies[this.unitIndex].level == this.allies[this.unitIndex].skills[i][1]) {
                        this.setState(this.screenState, (byte)18);
                        return;
                    }
                }

                --this.levelUpsLeft;
                // The ally's pass ends when no level-ups remain or level 99 is reached. Otherwise
                // the stats screen shows again for the next level.
                if (this.levelUpsLeft <= 0 || this.allies[this.unitIndex].level >= 99) {
                    ++this.unitIndex;
                    if (this.unitIndex >= this.allies.length) {
                        this.setState(this.screenState, (byte)1);
                        return;
                    }

                    this.setState(this.screenState, (byte)15);
                    return;
                }

                this.setState(this.screenState, (byte)16);
                return;
            }

            this.waitTicks = 36;
            break;
        default:
            break;
        }

    }

    private void handleNewSkillKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            // Counts the level-up just shown, then shows the next one or moves on in the same way
            // as handleLevelUpStatsKey.
            --this.levelUpsLeft;
            if (this.levelUpsLeft > 0 && this.allies[this.unitIndex].level < 99) {
                this.setState(this.screenState, (byte)16);
                return;
            }

            ++this.unitIndex;
            if (this.unitIndex >= this.allies.length) {
                this.setState(this.screenState, (byte)1);
                return;
            }

            this.setState(this.screenState, (byte)15);
            break;
        default:
            break;
        }

    }

    private void handleItemListKey(int key) {
        switch (key) {
        case -7:
            this.listOffset = 0;
            this.setListLayout(153, 175, 153, 25);
            this.changeState(this.screenState, (byte)6);
            break;
        case -6:
        case -5:
            // An empty list has no focused item, so confirming goes back to the type screen.
            if (this.focusedItem != null) {
                if (this.focusedItem.category != 12) {
                    // Item use plays skill itemSkillIds[11], or itemSkillIds[12] for type-12 items.
                    this.skillIndex = GameData.itemSkillIds[11];
                    this.moveIndex = 0;
                    short moveId = GameData.skills[this.skillIndex].actions[this.moveIndex][0];
                    this.currentMove = GameData.moves[moveId];
                } else {
                    this.skillIndex = GameData.itemSkillIds[12];
                    this.moveIndex = 0;
                    short moveId = GameData.skills[this.skillIndex].actions[this.moveIndex][0];
                    this.currentMove = GameData.moves[moveId];
                }

                this.listOffset = 0;
                this.setListLayout(153, 175, 153, 25);
                this.setState(this.screenState, (byte)7);
                break;
            }

            this.listOffset = 0;
            this.setListLayout(153, 175, 153, 25);
            this.setState(this.screenState, (byte)6);
            break;
        case -2:
        case -1:
            if (this.focusedItem != null) {
                // Moves within listItems with a page of 5 rows, and focusedItem follows the
                // cursor.
                this.listCursor = this.moveCursor(key, this.listItems.size(), 5, this.listCursor);
                this.focusedItem = (Item)this.listItems.elementAt(this.listCursor);
                this.setRowData(this.textTables[5][this.focusedItem.id], 136, 33, 0);
            }
            break;
        case Canvas.KEY_NUM3:
            if (this.focusedItem != null) {
                // Opens the detail screen for the focused item.
                this.setRowData(this.textTables[5][this.focusedItem.id], 124, 58, 0);
                this.changeState(this.screenState, (byte)23);
            }
            break;
        default:
            break;
        }

    }

    private void handleItemDetailKey(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            this.setState(this.screenState, (byte)24);
            break;
        default:
            break;
        }

    }

    private void updateMoveStep() {
        // A status whose turns have run out is cleared before the switch, so the turn proceeds
        // normally.
        if (this.currentUnit.statusTurns == 0) {
            this.currentUnit.atkMod = 0;
            this.currentUnit.defMod = 0;
            this.currentUnit.statusType = 0;
            this.currentUnit.pendingDamage = 0;
        }

        // Status 3 deals its pending damage in state 3. Status 4 gives players the menu and skips
        // enemy turns. Status 5 skips the turn. Every status except 0 spends one turn.
        switch (this.currentUnit.statusType) {
        case 0:
            this.setState(this.screenState, (byte)4);
            return;
        case 3:
            this.currentUnit.statusTurns--;
            this.setState(this.screenState, (byte)3);
            break;
        case 4:
            this.currentUnit.statusTurns--;
            if (this.playerTurn) {
                this.setState(this.screenState, (byte)4);
            } else {
                this.selectNextUnit();
            }
            break;
        case 5:
            this.currentUnit.statusTurns--;
            this.selectNextUnit();
            break;
        default:
            --this.currentUnit.statusTurns;
            this.setState(this.screenState, (byte)4);
            break;
        }

    }

    private void updateAttackStep() {
        this.removeExpiredPopups();
        // Waits until the status-damage animation has looped and every popup has expired.
        if (this.currentUnit.acted) {
            boolean popupsDone = true;

            for(int i = 0; i < this.popupQueues.length; ++i) {
                popupsDone = popupsDone && this.popupQueues[i].size() == 0;
            }

            if (popupsDone) {
                if (this.currentUnit.hp > 0) {
                    this.setState(this.screenState, (byte)4);
                } else {
                    // A unit killed by its own status damage is marked dead here and retreats.
                    // updateRetreat then picks the next unit.
                    this.currentUnit.alive = false;
                    if (this.currentUnit.side == 2) {
                        --this.enemyCount;
                    } else {
                        --this.allyCount;
                    }

                    this.setState(this.screenState, (byte)13);
                }

            }
        }
    }

    private void updateWaitStep() {
        if (!this.playerTurn) {
            // Pick a usable skill by weighted roll, else the default attack.
            short chosen = -1;
            int roll = GameMain.randomRange(1, 100);

            // Weighted roll over affordable skills, with column 1 as the percent weight. Example:
            // affordable weights 30 and 20 give rolls 1 to 30 for the first skill, 31 to 50 for the
            // second, and 51 to 100 for the default attack.
            for(int i = 0; i < this.currentUnit.skillCount; ++i) {
                if (this.affordableSkills[i]) {
                    // Example: affordable weights 30 and 20 with a roll of 40 skip the first
                    // skill, reduce the roll to 10, and pick the second.
                    if (roll <= this.currentUnit.skills[i][1]) {
                        this.currentUnit.actionType = 4;
                        chosen = this.currentUnit.skills[i][0];
                        break;
                    }

                    // Only affordable skills consume roll range, so an unaffordable skill's share
                    // shifts to the skills after it and then to the default attack.
                    roll -= this.currentUnit.skills[i][1];
                }
            }

            // No skill chosen falls back to defaultStage as a basic attack.
            if (chosen == -1) {
                this.currentUnit.actionType = 0;
                chosen = this.currentUnit.defaultStage;
            }

            this.skillIndex = chosen;
            this.moveIndex = 0;
            short moveId = GameData.skills[this.skillIndex].actions[this.moveIndex][0];
            this.currentMove = GameData.moves[moveId];
            if (this.currentUnit.actionType == 4) {
                // Enemies pay the skill cost when choosing, while players pay in handleTargetKey.
                this.currentUnit.mp -= GameData.skills[this.skillIndex].cost;
            }

            this.setState(this.screenState, (byte)7);
        } else {
            switch (this.pendingMode) {
            case 1:
                // The opening animation counts up to its track length in drawTransition. Equality
                // here opens the menu for input.
                if (this.introTicks == Animator.core.getLength(398, 6)) {
                    this.pendingMode = 2;
                    this.outroTicks = 0;
                }
                break;
            case 3:
                // When the closing animation ends, the highlighted command becomes the unit's
                // actionType and is carried out.
                if (this.menuTicks == Animator.core.getLength(398, 7)) {
                    this.pendingMode = 0;
                    this.currentUnit.actionType = this.selectedAction;
                    switch (this.currentUnit.actionType) {
                    case 0:
                        // A basic attack uses the unit's defaultStage as its skill.
                        this.skillIndex = this.currentUnit.defaultStage;
                        this.moveIndex = 0;
                        short moveId = GameData.skills[this.skillIndex].actions[this.moveIndex][0];
                        this.currentMove = GameData.moves[moveId];
                        this.setState(this.screenState, (byte)7);
                        break;
                    case 1:
                        this.listOffset = 0;
                        this.setListLayout(153, 175, 153, 25);
                        this.setState(this.screenState, (byte)6);
                        break;
                    case 2:
                        // A successful check goes to state 1, which leaves the battle through
                        // leaveBattle. Otherwise a message is shown, and closing it ends the
                        // turn.
                        if (Combat.canFlee(this.allies, this.enemies) && fleeAllowed) {
                            this.setState(this.screenState, (byte)1);
                            break;
                        }

                        this.setState(this.screenState, (byte)8);
                        break;
                    case 3:
                        // Defend sets the flag that keeps the defend pose when hit, and ends the
                        // turn at once.
                        this.currentUnit.defending = true;
                        this.currentUnit.setAction((byte)5);
                        this.selectNextUnit();
                        break;
                    case 4:
                        this.listOffset = 0;
                        this.setListLayout(153, 75, 153, 25);
                        this.setState(this.screenState, (byte)5);
                        break;
                    default:
                        break;
                    }
                }
                break;
            default:
                break;
            }

        }
    }

    private void prepareMove() {
        this.targets = null;
        this.targets = new Vector();
        // Items skip criticals and evasion and hit exactly the chosen targets.
        if (this.actingUnit.actionType == 1) {
            this.critical = false;
            this.targets = this.selectedTargets;
            this.startWalk(this.currentMove.moveType);
            return;
        }

        // (x + 1) / 2 maps 0 to 0 and both 1 and 2 to 1. When the move's side and mode group match
        // the skill's range and type, the hit keeps the chosen targets. Otherwise it recomputes
        // them.
        if (this.currentMove.side == GameData.skills[this.skillIndex].range && (this.currentMove.mode + 1) / 2 == (GameData.skills[this.skillIndex].type + 1) / 2) {
            this.targets = this.selectedTargets;
        } else {
            Unit[] units = this.sideUnits(this.currentMove.side == 0);
            // A move with mode other than 0 hits every living unit on its side, mode 0 on side
            // other than 1 hits one random living unit, and mode 0 on side 1 hits the actor.
            if (this.currentMove.mode != 0) {
                for(int i = 0; i < units.length; ++i) {
                    if (units[i].alive) {
                        this.targets.addElement(units[i]);
                    }
                }
            } else if (this.currentMove.side != 1) {
                int start = GameMain.randomRange(0, units.length - 1);

                for(int i = 0; i < units.length; ++i) {
                    if (units[(start + i) % units.length].alive) {
                        this.targets.addElement(units[(start + i) % units.length]);
                        break;
                    }
                }
            } else {
                this.targets.addElement(this.actingUnit);
            }
        }

        // Criticals and evasion are rolled for basic attacks and for side-0 skills. A critical
        // skips the evasion rolls, so every flag stays false.
        if (this.actingUnit.actionType == 0 || this.actingUnit.actionType == 4 && this.currentMove.side == 0) {
            this.critical = Combat.canCrit(this.actingUnit);
            this.evaded = new boolean[this.targets.size()];
            if (!this.critical) {
                for(int i = 0; i < this.evaded.length; ++i) {
                    this.evaded[i] = Combat.evades(this.actingUnit, (Unit)this.targets.elementAt(i));
                }
            }
        }

        this.startWalk(this.currentMove.moveType);
    }

    private void applyEffects() {
        // flashTicks reaching 0 ends the flash. drawBattlefield counts it down.
        if (this.flashTicks == 0) {
            this.flashTier = 0;
        }

        this.removeExpiredPopups();
        if (this.currentMove.hasLeft) {
            this.updateLeftAnimation();
        }

        // The target side runs only after a hit frame has been seen on the caster side, or at once
        // for moves without one.
        if (this.targetSideStarted) {
            this.applyRightDamage();
        }

        // A hit ends when all four tracks are done and the actor's animation has looped. For moves
        // not on side 1, every target must have finished its reaction too.
        if (this.leftDone && this.rightDone && this.leftTargetDone && this.rightTargetDone && this.actingUnit.acted) {
            boolean finished = true;
            if (this.currentMove.side != 1) {
                for(int i = 0; i < this.targets.size(); ++i) {
                    finished = finished && ((Unit)this.targets.elementAt(i)).acted;
                }
            }

            // Popups are waited for only after an item or after the skill's last hit, so multi-hit
            // skills chain their hits while popups are still rising.
            if (this.currentUnit.actionType == 1 || this.moveIndex == GameData.skills[this.skillIndex].hitCount - 1) {
                for(int i = 0; i < this.popupQueues.length; ++i) {
                    finished = finished && this.popupQueues[i].size() == 0;
                }

                if (!finished) {
                    return;
                }
            }

            if (finished) {
                this.setState(this.screenState, (byte)12);
            }
        }
    }

    private void finishHit() {
        if (this.currentUnit.actionType == 1) {
            // effectChance is a percent: the roll is 0 to 99, so chance 30 succeeds on rolls 0 to
            // 29. Effect type 6 never applies a status.
            if (this.focusedItem.effectType != 6 && this.focusedItem.effectChance > GameMain.randomRange(0, 99)) {
                for(int i = 0; i < this.selectedTargets.size(); ++i) {
                    ((Unit)this.selectedTargets.elementAt(i)).statusType = this.focusedItem.effectType;
                    ((Unit)this.selectedTargets.elementAt(i)).statusTurns = this.focusedItem.effectTurns;
                    ((Unit)this.selectedTargets.elementAt(i)).statusTick = 0;
                    // Effect 1 sets the attack modifier, 2 the defense modifier, and 3 stores
                    // poison damage taken in state 3 on later turns.
                    switch (this.focusedItem.effectType) {
                    case 1:
                        ((Unit)this.selectedTargets.elementAt(i)).atkMod = this.focusedItem.effectPower;
                        break;
                    case 2:
                        ((Unit)this.selectedTargets.elementAt(i)).defMod = this.focusedItem.effectPower;
                        break;
                    case 3:
                        ((Unit)this.selectedTargets.elementAt(i)).pendingDamage = (short)Combat.calcPoison(this.focusedItem.effectPower, (Unit)this.selectedTargets.elementAt(i));
                        break;
                    default:
                        break;
                    }
                }
            }

            Animator.core.release(this.currentMove.leftId);
            Animator.core.release(this.currentMove.rightId);
            this.currentMove = null;
            boolean anyDown = false;

            // Any unit at 0 hp is marked dead, and state 13 plays the retreat before the turn
            // ends.
            for(int i = 0; i < this.activeUnits.size(); ++i) {
                if (((Unit)this.activeUnits.elementAt(i)).hp <= 0) {
                    ((Unit)this.activeUnits.elementAt(i)).alive = false;
                    anyDown = true;
                }
            }

            if (anyDown) {
                this.setState(this.screenState, (byte)13);
                return;
            }

            // With no deaths the actor walks home, and setState records phase 12 so arrival ends
            // the turn.
            this.walkX = this.actingUnit.aimX;
            this.walkY = this.actingUnit.aimY;
            this.setState(this.screenState, (byte)10);
        } else {
            Animator.core.release(this.currentMove.leftId);
            Animator.core.release(this.currentMove.rightId);
            this.currentMove = null;
            // A multi-hit skill loops back through state 9 until moveIndex reaches hitCount. The
            // status roll and the death check run only after the last hit.
            ++this.moveIndex;
            if (this.moveIndex >= GameData.skills[this.skillIndex].hitCount) {
                if (GameData.skills[this.skillIndex].effect != 6 && GameData.skills[this.skillIndex].effectChance > GameMain.randomRange(0, 99)) {
                    for(int i = 0; i < this.selectedTargets.size(); ++i) {
                        ((Unit)this.selectedTargets.elementAt(i)).statusType = GameData.skills[this.skillIndex].effect;
                        ((Unit)this.selectedTargets.elementAt(i)).statusTurns = GameData.skills[this.skillIndex].effectTurns;
                        ((Unit)this.selectedTargets.elementAt(i)).statusTick = 0;
                        switch (GameData.skills[this.skillIndex].effect) {
                        case 1:
                            ((Unit)this.selectedTargets.elementAt(i)).atkMod = GameData.skills[this.skillIndex].effectPower;
                            break;
                        case 2:
                            ((Unit)this.selectedTargets.elementAt(i)).defMod = GameData.skills[this.skillIndex].effectPower;
                            break;
                        case 3:
                            ((Unit)this.selectedTargets.elementAt(i)).pendingDamage = (short)Combat.calcPoison(GameData.skills[this.skillIndex].effectPower, (Unit)this.selectedTargets.elementAt(i));
                            break;
                        default:
                            break;
                        }
                    }
                }

                boolean anyDown = false;

                for(int i = 0; i < this.activeUnits.size(); ++i) {
                    if (((Unit)this.activeUnits.elementAt(i)).hp <= 0) {
                        ((Unit)this.activeUnits.elementAt(i)).alive = false;
                        anyDown = true;
                    }
                }

                if (anyDown) {
                    this.setState(this.screenState, (byte)13);
                    return;
                }

                this.walkX = this.actingUnit.aimX;
                this.walkY = this.actingUnit.aimY;
                this.setState(this.screenState, (byte)10);
            } else {
                // Loads the next hit's move. State 9 then picks targets and walks again.
                short moveId = GameData.skills[this.skillIndex].actions[this.moveIndex][0];
                this.currentMove = GameData.moves[moveId];
                this.setState(this.screenState, (byte)9);
            }
        }
    }

    private void updateRetreat() {
        int i = 0;

        while(i < this.activeUnits.size()) {
            Unit unit = (Unit)this.activeUnits.elementAt(i);
            // Hidden units leave both lists only once the fade animation has played out. The index
            // does not advance after a removal, because the Vector shifts later units down.
            if (this.retreatTicks >= Animator.core.getLength(301, 0) && !unit.visible) {
                this.activeUnits.removeElement(unit);
                this.turnOrder.removeElement(unit);
                continue;
            }

            ++i;
        }

        boolean allVisible = true;

        for(int j = 0; j < this.activeUnits.size(); ++j) {
            Unit unit = (Unit)this.activeUnits.elementAt(j);
            allVisible = allVisible && unit.visible;
        }

        // Once no hidden units remain, the fade is over. A living actor walks home with phase 13,
        // which checks for victory and defeat on arrival.
        if (allVisible) {
            Animator.core.release(301);
            if (this.currentUnit.alive) {
                this.walkX = this.currentUnit.aimX;
                this.walkY = this.currentUnit.aimY;
                this.setState(this.screenState, (byte)10);
            } else {
                // Victory is checked before defeat, matching tick() case 10.
                if (this.enemyCount <= 0) {
                    this.setState(this.screenState, (byte)14);
                    return;
                }

                if (this.allyCount <= 0) {
                    this.setState(this.screenState, (byte)20);
                    return;
                }

                this.selectNextUnit();
            }
        }
    }

    private void drawBattlefield() {
        // Screen shake for the strongest tier.
        if (this.flashTier == 5) {
            // Strongest tier: the screen is cleared, then shifted 4 px diagonally by frameTick %
            // 4. Example: frameTick 5 gives 1, a shift of (4, 4), undone at the end.
            this.fillBox(0, 0, 0, 240, 320, 0);
            if (this.mainCanvas.frameTick % 4 == 0) {
                this.graphics.translate(-4, -4);
            } else if (this.mainCanvas.frameTick % 4 == 1) {
                this.graphics.translate(4, 4);
            } else if (this.mainCanvas.frameTick % 4 == 2) {
                this.graphics.translate(4, -4);
            } else {
                this.graphics.translate(-4, 4);
            }
        }

        this.drawBackground();
        // During a hit, whole-side target animations for track 0 are drawn before any unit, so
        // they appear behind the units.
        if (this.screenState == 11) {
            this.drawRightMarkersAll();
        }

        int tailIndex = 0;

        for(int i = 0; i < this.activeUnits.size(); ++i) {
            Unit unit = (Unit)this.activeUnits.elementAt(i);
            if (this.screenState == 11) {
                // Row-head overlays draw before the unit, so they sit behind that row.
                this.drawUnitOverlay(unit, tailIndex);
            }

            if (this.screenState == 13) {
                if (unit.visible) {
                    unit.animTick = Animator.core.animate(unit.x, unit.y, unit.spriteSet, unit.actionTrack, unit.animTick, unit.side == 0);
                    this.drawUnitBar(unit);
                } else {
                    // Hidden units show the fade animation, driven by retreatTicks, instead of
                    // their sprite.
                    Animator.core.animate(unit.x, unit.y, 301, 0, this.retreatTicks, false);
                }
            } else {
                unit.animTick = Animator.core.animate(unit.x, unit.y, unit.spriteSet, unit.actionTrack, unit.animTick, unit.side == 0);
            }

            if (this.screenState == 3) {
                // The first frame the unit's animation returns to tick 0 marks it as acted and
                // sets it idle. updateAttackStep waits for this.
                if (this.currentUnit.animTick == 0 && !this.currentUnit.acted) {
                    this.currentUnit.acted = true;
                    this.currentUnit.setAction((byte)0);
                }
            } else if (this.screenState == 11) {
                // A target's reaction ends when its animation loops. Defending targets go back to
                // the defend pose.
                if (this.targets.contains(unit) && unit.animTick == 0 && !unit.acted) {
                    unit.acted = true;
                    if (unit.defending) {
                        unit.setAction((byte)5);
                    } else {
                        unit.setAction((byte)0);
                    }
                }

                this.drawTargetOverlay(unit, tailIndex);
                // tailIndex moves to the next target once this row's tail is passed, so the
                // overlays are drawn at the matching entry of targets.
                if (this.targetSideStarted && (!this.rightTargetDone || !this.rightDone) && this.currentMove.mode != 2 && this.targetRowTails.contains(unit)) {
                    ++tailIndex;
                }
            }

            if (this.screenState != 11) {
                if (this.screenState != 13) {
                    this.drawUnitBar(unit);
                }

                if (unit.statusType != 0) {
                    unit.statusTick = Animator.core.animate(unit.x, unit.y, 300, unit.statusType - 1, unit.statusTick, unit.side == 0);
                }
            }

            if (this.screenState == 3) {
                if (unit == this.currentUnit) {
                    for(int j = 0; j < this.popupQueues[0].size(); ++j) {
                        DamagePopup popup = (DamagePopup)this.popupQueues[0].elementAt(j);
                        this.drawDamagePopup(popup);
                        ++popup.age;
                    }
                }
            } else if (this.screenState == 7 && this.selectedTargets.contains(unit)) {
                // The cursor is placed 10 px right of side-2 units and 35 px left of other units,
                // and mirrored for non-side-2 units.
                this.drawCursor(unit.x + (unit.side == 2 ? 10 : -35), unit.y - 35, unit.side != 2);
            }
        }

        if (this.screenState == 11) {
            // Marks the actor as done when its action animation loops, which applyEffects checks.
            if (this.actingUnit.animTick == 0 && !this.actingUnit.acted) {
                this.actingUnit.acted = true;
                this.actingUnit.setAction((byte)0);
            }

            this.drawLeftMarkersAll();

            // Popups are drawn and aged here, so they rise one step per rendered frame.
            for(int queue = 0; queue < this.popupQueues.length; ++queue) {
                for(int j = 0; j < this.popupQueues[queue].size(); ++j) {
                    DamagePopup popup = (DamagePopup)this.popupQueues[queue].elementAt(j);
                    this.drawDamagePopup(popup);
                    ++popup.age;
                }
            }

            // Counters advance only for tracks still running, after drawing, so the next frame
            // shows the next tick.
            if (this.currentMove.hasLeft) {
                if (!this.leftDone) {
                    ++this.leftTicks;
                }

                if (!this.leftTargetDone) {
                    ++this.leftTargetTicks;
                }
            }

            if (this.targetSideStarted) {
                if (!this.rightDone) {
                    ++this.rightTicks;
                }

                if (!this.rightTargetDone) {
                    ++this.rightTargetTicks;
                }
            }
        } else if (this.screenState == 13) {
            ++this.retreatTicks;
        }

        // Undoes this frame's shake offset before anything else is drawn.
        if (this.flashTier == 5) {
            if (this.mainCanvas.frameTick % 4 == 0) {
                this.graphics.translate(4, 4);
            } else if (this.mainCanvas.frameTick % 4 == 1) {
                this.graphics.translate(-4, -4);
            } else if (this.mainCanvas.frameTick % 4 == 2) {
                this.graphics.translate(-4, 4);
            } else {
                this.graphics.translate(4, -4);
            }
        }

        // Counts the flash down by one per frame and never below 0. applyEffects resets flashTier
        // once it reaches 0.
        this.flashTicks = Math.max(0, --this.flashTicks);
    }

    private void drawUnitBar(Unit unit) {
        this.fillBox(0, unit.x + (unit.side == 0 ? -15 : -3), unit.y - 60, 18, 3, 0);
        // The bar is 16 px at full hp, scaled by hp / maxHp. Example: 30 of 60 hp draws 8 px.
        this.fillBox(16711680, unit.x + (unit.side == 0 ? -14 : -2), unit.y - 59, 16 * unit.hp / unit.maxHp, 1, 0);
    }

    private void drawRightMarkersAll() {
        // casterMode 2 draws the caster's track 0 once at the opposing side's middle layout point,
        // instead of at the actor.
        if (this.currentMove.hasLeft && !this.leftTargetDone && this.currentMove.casterMode == 2) {
            Animator.core.animate(this.playerTurn ? rightLayout[2][1][0] : leftLayout[2][1][0], this.playerTurn ? rightLayout[2][1][1] : leftLayout[2][1][1], this.currentMove.leftId, 0, this.leftTargetTicks, !this.playerTurn);
        }

        // Move mode 2 draws the target animation once at a fixed layout point for the whole side,
        // instead of once per target.
        if (this.targetSideStarted && !this.rightTargetDone && this.currentMove.mode == 2) {
            Animator.core.animate(this.playerTurn ^ this.currentMove.side == 0 ? rightLayout[2][1][0] : leftLayout[2][1][0], this.playerTurn ^ this.currentMove.side == 0 ? rightLayout[2][1][1] : leftLayout[2][1][1], this.currentMove.rightId, 0, this.rightTargetTicks, !this.playerTurn);
        }

    }

    private void drawLeftMarkersAll() {
        // Track-1 counterpart of drawRightMarkersAll. It is drawn after all units, so it appears
        // in front of them.
        if (this.currentMove.hasLeft && !this.leftDone && this.currentMove.casterMode == 2) {
            Animator.core.animate(this.playerTurn ? rightLayout[2][1][0] : leftLayout[2][1][0], this.playerTurn ? rightLayout[2][1][1] : leftLayout[2][1][1], this.currentMove.leftId, 1, this.leftTicks, !this.playerTurn);
        }

        if (this.targetSideStarted && !this.rightDone && this.currentMove.mode == 2) {
            Animator.core.animate(this.playerTurn ^ this.currentMove.side == 0 ? rightLayout[2][1][0] : leftLayout[2][1][0], this.playerTurn ^ this.currentMove.side == 0 ? rightLayout[2][1][1] : leftLayout[2][1][1], this.currentMove.rightId, 1, this.rightTicks, !this.playerTurn);
        }

    }

    private void drawUnitOverlay(Unit unit, int targetIndex) {
        // Per-unit caster overlay, used when casterMode is not 2: track 0 at the actor, drawn at
        // its row's head.
        if (this.leftRowHeads.contains(unit) && this.currentMove.casterMode != 2 && this.currentMove.hasLeft && !this.leftTargetDone) {
            Animator.core.animate(this.actingUnit.x, this.actingUnit.y, this.currentMove.leftId, 0, this.leftTargetTicks, !this.playerTurn);
        }

        if (this.targetRowHeads.contains(unit) && this.currentMove.mode != 2 && this.targetSideStarted && !this.rightTargetDone) {
            // Per-target overlay for modes other than 2. targetIndex selects which target's
            // position to use.
            Animator.core.animate(((Unit)this.targets.elementAt(targetIndex)).x, ((Unit)this.targets.elementAt(targetIndex)).y, this.currentMove.rightId, 0, this.rightTargetTicks, !this.playerTurn);
        }

    }

    private void drawTargetOverlay(Unit unit, int targetIndex) {
        if (this.leftRowTails.contains(unit) && !this.leftDone && this.currentMove.hasLeft && this.currentMove.casterMode != 2) {
            Animator.core.animate(this.actingUnit.x, this.actingUnit.y, this.currentMove.leftId, 1, this.leftTicks, !this.playerTurn);
        }

        if (this.targetRowTails.contains(unit) && this.currentMove.mode != 2 && this.targetSideStarted && !this.rightDone) {
            Animator.core.animate(((Unit)this.targets.elementAt(targetIndex)).x, ((Unit)this.targets.elementAt(targetIndex)).y, this.currentMove.rightId, 1, this.rightTicks, !this.playerTurn);
        }

    }

    private void drawDamagePopup(DamagePopup popup) {
        // Digits are drawn from the ones digit leftward, centred on popup.x. Example: 123 with
        // 8-px digits draws 3 at x + 4, 2 at x - 4 and 1 at x - 12.
        int digits = this.countDigits(popup.value);
        // Each style has a normal and a critical digit strip of 10 glyphs, at labelImages[style *
        // 2 + 4] and the next index.
        int imageIndex = popup.style * 2 + 4;
        int divisor = 1;
        if (popup.value >= 0) {
            if (popup.critical) {
                ++imageIndex;
            }

            int digitWidth = this.labelImages[imageIndex].getWidth() / 10;
            int digitHeight = this.labelImages[imageIndex].getHeight();

            for(int i = 0; i < digits; ++i) {
                int digit = popup.value / divisor % 10;
                divisor *= 10;
                this.drawImageClipped(this.labelImages[imageIndex], popup.x + digits * digitWidth / 2 - (i + 1) * digitWidth, popup.y - popupRise[popup.age], digitWidth, digitHeight, digit * digitWidth, 0);
            }
        } else {
            // A negative value, such as -1 for a miss or no effect, draws labelImages[3] instead
            // of digits.
            this.drawImageClipped(this.labelImages[3], popup.x - this.labelImages[3].getWidth() / 2, popup.y - popupRise[popup.age], this.labelImages[3].getWidth(), this.labelImages[3].getHeight(), 0, 0);
        }

    }

    private void drawBackground() {
        // Tiers 1 to 3 alternate a backdrop colour with the background image on even and odd
        // frames. Tier 4 cycles two colours and the image over three frames. Other tiers draw the
        // image.
        if (this.flashTier != 1 && this.flashTier != 2 && this.flashTier != 3) {
            if (this.flashTier == 4) {
                if (this.mainCanvas.frameTick % 3 != 2) {
                    this.fillBox(GameData.backdrops[1 + this.mainCanvas.frameTick % 3], 0, 0, 240, 320, 0);
                } else {
                    this.drawImageClipped(background, 0, 22, background.getWidth(), background.getHeight(), 0, 0);
                }
            } else {
                this.drawImageClipped(background, 0, 22, background.getWidth(), background.getHeight(), 0, 0);
            }
        } else if (this.mainCanvas.frameTick % 2 == 0) {
            this.fillBox(GameData.backdrops[this.flashTier - 1], 0, 0, 240, 320, 0);
        } else {
            this.drawImageClipped(background, 0, 22, background.getWidth(), background.getHeight(), 0, 0);
        }

    }

    /**
     * The battle opens like curtains: black bars above and below close up over the 6 ticks of
     * state 0.
     */
    private void drawCurtains() {
        // Example: frameCounter 0 gives bars 134 px tall, and frameCounter 5 gives 0, so the view
        // is fully open.
        int bar = 160 - (this.frameCounter + 1) * 160 / 6;
        this.fillBox(0, 0, 0, 240, bar, 0);
        this.fillBox(0, 0, 320 - bar, 240, bar, 0);
    }

    /**
     * Skill help: the skill's name and mp cost over its description, which setState 22 put in
     * text row 0.
     */
    private void drawSkillInfo(int x, int y, Skill skill) {
        this.drawBackdrop(x, y, 3402751);
        this.drawImageClipped(this.uiImages[6], 43, y + 8, 153, 24, 0, 0);
        this.textRenderer.draw(this.textTables[2][this.currentUnit.skills[this.listCursor][0]], x + 88, y + 14, 2, -1, 0, 0, true);
        this.fillBox(2256238, x + 20, y + 40, 136, 58, 0);
        this.drawNumberRightAligned(skill.cost, x + 150, y + 44, 0, this.uiImages[16]);
        this.drawRow(x + 26, y + 60, 124, 58, 0, 0, -1, 0, 16777215, true);
    }

    private void drawUnitPanelBottom(Unit unit) {
        this.drawImageClipped(this.uiImages[46], 0, 247, 240, 73, 0, 0);
        this.drawUnitPanel(unit);
    }

    private void drawTopBar(Unit unit) {
        this.drawImageClipped(this.uiImages[45], 0, 0, 240, 28, 0, 0);
        this.textRenderer.draw(this.textTables[19][GameLogic.mapView.infoRow], 120, 4, 2, 1, 0, 16777215, true);
    }

    private void drawUnitPanel(Unit unit) {
        // Side-0 units get the panel on one side of the screen and all other units on the other.
        this.drawUnitPanel(unit.side == 0 ? 240 : 35, unit.side == 0 ? 210 : 310, unit, true);
        this.drawUnitCard(unit, unit.side == 0 ? 5 : 70, 257);
        // A unit under a status shows its name from textTables[9].
        if (unit.statusType != 0) {
            this.textRenderer.draw(this.textTables[9][unit.statusType], unit.side == 0 ? 204 : 36, 307, 2, 1, 0, 16777215, true);
        }

    }

    private void drawUnitCard(Unit unit, int x, int y) {
        this.drawUnitIconAt(x + 10, y + 3, unit);
        this.drawImageClipped(this.uiImages[4], x + 75, y + 3, 42, 19, 0, 171);
        this.drawNumber(unit.level, x + 75 + 45, y + 10);
        this.drawHpMpBars(x + 8, y + 14, unit);
    }

    private void drawTransition() {
        // Animation 398 draws the command menu: track 0 at rest, track 6 opening, tracks 1 to 5
        // one per highlighted command, track 7 closing.
        switch (this.pendingMode) {
        case 0:
            Animator.core.animate(120, 245, 398, 0, 0, false);
            break;
        case 1:
            Animator.core.animate(120, 245, 398, 6, this.introTicks, false);
            // Opening and closing counters stop at the track length, which updateWaitStep tests
            // for equality.
            if (this.introTicks < Animator.core.getLength(398, 6)) {
                ++this.introTicks;
            }
            break;
        case 2:
            // The browsing track loops through the tick animate returns.
            this.outroTicks = Animator.core.animate(120, 245, 398, this.selectedAction + 1, this.outroTicks, false);
            break;
        case 3:
            Animator.core.animate(120, 245, 398, 7, this.menuTicks, false);
            if (this.menuTicks < Animator.core.getLength(398, 7)) {
                ++this.menuTicks;
            }
            break;
        default:
            break;
        }

    }

    private void drawCursor(int x, int y, boolean flipped) {
        if (!flipped) {
            // The x offset comes from bobOffsets, whose entry changes every 4 frames over 4 steps.
            // The clip limits drawing to the 46 by 27 cursor.
            this.graphics.setClip(x + this.bobOffsets[this.mainCanvas.frameTick / 4 % 4], y, 46, 27);
            this.graphics.drawImage(this.labelImages[2], x + this.bobOffsets[this.mainCanvas.frameTick / 4 % 4], y, 0);
        } else {
            this.graphics.setClip(x + this.bobOffsets[this.mainCanvas.frameTick / 4 % 4], y, 46, 27);
            // The mirror flips the cursor to face the other way.
            this.graphics.drawRegion(this.labelImages[2], 0, 0, 46, 27, Sprite.TRANS_MIRROR, x + this.bobOffsets[this.mainCanvas.frameTick / 4 % 4], y, 0);
        }

    }

    private void addLoot(Item item) {
        // Items are merged by id. A new id is stored with count 1, which changes the passed Item
        // itself, and a repeated id increments the stored entry's count instead.
        boolean isNew = true;
        if (lootList != null) {
            lootEnumeration = lootList.elements();

            while(lootEnumeration.hasMoreElements()) {
                lootCursor = (Item)lootEnumeration.nextElement();
                if (item.id == lootCursor.id) {
                    isNew = false;
                    ++lootCursor.count;
                    break;
                }
            }

            if (isNew) {
                item.count = 1;
                lootList.addElement(item);
            }
        } else {
            lootList = new Vector();
            item.count = 1;
            lootList.addElement(item);
        }

        // The shared cursor is cleared so no stale reference is kept.
        lootCursor = null;
    }

    private void buildLootArray() {
        if (lootList != null) {
            // Snapshot of lootList in list order, for index-based drawing and cursor movement.
            lootArray = new Item[lootList.size()];
            lootEnumeration = lootList.elements();
            int i = 0;

            while(lootEnumeration.hasMoreElements()) {
                lootArray[i] = (Item)lootEnumeration.nextElement();
                ++i;
            }

        }
    }
}
