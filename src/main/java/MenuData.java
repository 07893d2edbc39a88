/*
 * Runs the front-end screens: logo and splash images, the sound prompt, the animated title, the
 * main menu, the save-slot list, help topics and pages, sound settings, the about text and the
 * exit screens. handleAction routes keys, render draws and tick advances timed steps, each
 * switching on the inherited screenState. Screen changes go through the inherited changeState, and
 * enterState frees the images of the screen being left and loads those of the next one. The shared
 * byte state is the cursor of whichever screen is showing. States 8 to 13 play a six-frame bar
 * transition before moving on, and state 11 builds a fresh party and trigger set before the map
 * opens.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MenuData extends GameScreen {

	/**
	 * Cursor shared by every screen here: main menu option 0..6, sound option 0..1, help topic,
	 * and the sound-prompt toggle. Returning to the menu with state set to 1, 3 or 4 leaves the
	 * cursor on the option that opened that screen.
	 */
	public byte state;
	/**
	 * Frame position of animation resource 397, kept between draws by drawMenuBackground.
	 */
	public int backgroundTick;

	/**
	 * Page count and current page of the open help topic, used by the up and down keys of
	 * handleHelpPage.
	 */
	int pageCount, pageIndex;

	long elapsedTime = 0;
    public static int tileSize = 40;
	/**
	 * Static row of titleRows that drawTitleAnimation draws; tick advances it in state -7 and sets
	 * it back to 0 when the title ends.
	 */
	public static int titleRow = 0;

	int[] xOffsetsA = {35, 88, 140};
	/**
	 * Centre x of the left, middle and right title columns; icon 6 is always drawn in the left
	 * column and icon 7 in the right, whatever column their pair sits in.
	 */
	int[] iconColumnX = {48, 119, 191};    // 图标X坐标
	int[] offsetsC = {51, 103, 156};
	int[] offsetsD = {89, 160, 229};
	int[] offsetsE = {74, 181, 286};

	/**
	 * Vertical offsets added to the title icons' base centre y; 16 draws an icon 16 pixels lower,
	 * -3 draws it 3 pixels higher.
	 */
	int[] speedTable = {16, 14, 5, 1, -3, -2, 2};
	int[] jumpTable = {16, 12, 2, -8, -12};
	/**
	 * For icon 8 these values pick a frame rather than an offset: 18 draws image 9, 15 draws image
	 * 8 and -2 draws image 10, while 0 matches no branch, so nothing is drawn.
	 */
	int[] timingTable = {18, 15, -2, 0};

	int rowHeight = 72;

	/**
	 * Each row is read by drawTitleAnimation as three (icon, y offset) pairs for the left, middle and
	 * right column, and icon -1 leaves that column empty. The rows copy values from speedTable,
	 * timingTable and tileSize when the object is built, so those must stay declared above this
	 * table, and later edits to them do not reach these rows.
	 */
	public int[][] titleRows = {
			// 左图标, Y偏移, 中图标, Y偏移, 右图标, Y偏移
			{5, speedTable[6], 3, speedTable[6], 4, speedTable[6], 500},
			{5, speedTable[2], 3, speedTable[2], 4, speedTable[2], tileSize},
			{5, speedTable[1], 3, speedTable[1], 4, speedTable[1], tileSize},
			{5, speedTable[0], 3, speedTable[0], 4, speedTable[0], tileSize, 5},
			{-1, timingTable[0], -1, timingTable[0], -1, timingTable[0], tileSize},
			{-1, timingTable[0], 8, timingTable[0], -1, timingTable[0], tileSize},
			{-1, timingTable[0], 8, timingTable[1], -1, timingTable[0], tileSize},
			{-1, timingTable[0], 8, timingTable[2], -1, timingTable[0], tileSize},
			{-1, timingTable[0], 8, timingTable[3], -1, timingTable[0], tileSize},
			{-1, timingTable[0], 8, timingTable[0], -1, timingTable[0], tileSize},
			{-1, timingTable[0], 8, timingTable[1], 8, timingTable[0], tileSize, 4},
			{-1, timingTable[0], 8, timingTable[2], 8, timingTable[1], tileSize},
			{8, timingTable[0], 8, timingTable[3], 8, timingTable[2], tileSize},
			{8, timingTable[1], 8, timingTable[0], 8, timingTable[3], tileSize},
			{8, timingTable[2], 8, timingTable[1], 8, timingTable[0], tileSize},
			{8, timingTable[3], 8, timingTable[2], 8, timingTable[1], tileSize},
			{8, timingTable[0], 8, timingTable[3], 8, timingTable[2], tileSize},
			{8, timingTable[1], 8, timingTable[0], 8, timingTable[3], tileSize},
			{8, timingTable[2], 5, speedTable[0], 8, timingTable[0], tileSize},
			{8, timingTable[3], 5, speedTable[1], 8, timingTable[1], tileSize},
			{8, timingTable[0], 5, speedTable[2], 8, timingTable[2], tileSize},
			{8, timingTable[1], 5, speedTable[3], 8, timingTable[3], tileSize},
			{8, timingTable[2], 5, speedTable[4], 8, timingTable[0], tileSize},
			{8, timingTable[3], 5, speedTable[5], 8, timingTable[1], tileSize},
			{6, speedTable[0], 5, speedTable[6], 8, timingTable[2], tileSize},
			{6, speedTable[1], 5, speedTable[6], 8, timingTable[3], tileSize},
			{6, speedTable[2], 5, speedTable[6], 8, timingTable[0], tileSize},
			{6, speedTable[3], 5, speedTable[6], 8, timingTable[1], tileSize},
			{6, speedTable[4], 5, speedTable[6], 8, timingTable[2], tileSize},
			{6, speedTable[5], 5, speedTable[6], 8, timingTable[3], tileSize},
			{7, speedTable[0], 5, speedTable[6], 6, speedTable[6], tileSize},
			{7, speedTable[1], 5, speedTable[6], 6, speedTable[6], tileSize},
			{7, speedTable[2], 5, speedTable[6], 6, speedTable[6], tileSize},
			{7, speedTable[6], 5, speedTable[6], 6, speedTable[6], 1000}
	};

	/**
	 * Size of the two corner buttons that state -8 and state 15 draw at the bottom of the 240 by
	 * 320 screen.
	 */
	int buttonWidth = 49; // 底部按钮的宽度
	int buttonHeight = 22; // 底部按钮的高度

	public MenuData() {
		mode = 1;
	}

	/**
	 * States with no case here, such as the splash, logo, title and transition states, ignore
	 * keys, so their timers in tick cannot be skipped.
	 */
	public void handleAction(int key) {
		switch (screenState) {
			case -8:
				handleExitCard(key);
				break;
			case 1:
				handleMainMenu(key);
				break;
			case 2:
				handleHelpTopics(key);
				break;
			case 3:
				handleSlotList(key);
				break;
			case 4:
				handleAbout(key);
				break;
			case 5:
				handleSoundMenu(key);
				break;
			case 6:
				handleSoundPrompt(key);
				break;
			case 7:
				handleIdle(key);
				break;
			case 14:
				handleHelpPage(key);
				break;
			case 15:
				handleExitConfirm(key);
				break;
		}
	}

	/**
	 * Cases 10 to 13 draw a screen and then the bars, so the bars always cover it.
	 */
	public void render() {
		switch (screenState) {
			case -8:
				// fillBox takes the colour first, then x, y, width and height; here the whole
				// screen is filled with black.
				fillBox(0, 0, 0, 240, 320, 0);
				drawImageClipped(extraImages[2],120 - extraImages[2].getWidth()/2, (320 - extraImages[2].getHeight())/2,
						extraImages[2].getWidth(), extraImages[2].getHeight(), 0, 0);
				drawImageClipped(extraImages[15],0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
				drawImageClipped(extraImages[16],240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
				break;
			case -7:
				drawTitleAnimation();
				break;
			case -6:
				drawLogo();
				break;
			case -2:
			case -1:
			case 0:
				// Centres the current splash image; a 200 by 100 image lands at x 20, y 110.
				drawSplash((240 - extraImages[0].getWidth()) / 2, (320 - extraImages[0].getHeight()) / 2);
				break;
			case 1:
				drawMenuWithCursor();
				break;
			case 2:
				drawHelpTopics(32, 58);
				break;
			case 3:
				drawSlotList();
				break;
			case 4:
				drawAbout(32, 58);
				break;
			case 5:
				drawSoundMenu();
				break;
			case 6:
				drawSoundPrompt();
				break;
			case 7: 
				drawSparkleScreen();
				break;
			case 8:
				drawClosingBars();
				break;
			case 9:
				drawOpeningBars();
				break;
			case 10:
				drawTitleButtons();
				drawOpeningBars();
				break;
			case 11:
				drawMenuWithCursor();
				drawClosingBars();
				break;
			case 12:
				drawSlotList();
				drawClosingBars();
				break;
			case 13:
				drawMenuWithCursor();
				drawOpeningBars();
				break;
			case 14:
				drawHelpPage(32, 58);
				break;
			case 15: // 退出确认
				drawExitConfirm();
				break;
		}
	}

	/**
	 * Splash states 0, -1 and -2 each last 51 ticks, since tickCount must pass 50 after its
	 * increment, and then lead on to the main menu. The logo lasts 21 frames before the sound
	 * prompt, and transitions 8 to 13 last 6 frames each.
	 */
	public void tick() {
		switch (screenState) {
			case -7:
				// This counts 21 frames before the first step. After that, titleRow rises by one
				// every frame because frameCounter is not reset while it climbs, so going from row
				// 0 to row 33 takes another 33 frames.
				if (++frameCounter > 20) {
					titleRow++;
				}
				// Resetting frameCounter on every frame keeps it at 1 or below. That freezes
				// titleRow on the last row and keeps drawTitleAnimation inside the table.
				// titleHoldTicks then holds that row for 51 frames before the main menu opens, and
				// titleRow goes back to row 0 for the next entry.
				if (titleRow >= titleRows.length - 1) {
					frameCounter = 0;
					if (++titleHoldTicks > 50) {
						titleHoldTicks = 0;
						titleRow = 0;
						if (soundEnabled) {
							playSound(0, -1);
						}
						changeState(screenState, (byte) 1);
					}
				}
				break;
			case -6:
				if (++frameCounter > 20) {
					frameCounter = 0;
					changeState(screenState, (byte) 6);
				}
				break;
			case -2:
				if (++tickCount > 50) {
					tickCount = 0;
					if (soundEnabled) {
						playSound(0, -1);

					}
					changeState(screenState, (byte) 1);
				}
				break;
			case -1:
				if (++tickCount > 50) {
					tickCount = 0;
					changeState(screenState, (byte) -2);
				}
				break;
			case 0:
				if (++tickCount > 50) {
					tickCount = 0;
					changeState(screenState, (byte) -1);
				}
				break;
			case 8:
				// frameCounter counts 1 to 5 across the bar frames and the change fires on the
				// sixth tick, when it reaches 6.
				if (++frameCounter > 5) {
					frameCounter = 0;
					changeState(screenState, (byte) -6);
				}
				break;
			case 9:
				if (++frameCounter > 5) {
					frameCounter = 0;
					// Hands control to mainCanvas.menu in state 10.
					mainCanvas.navigator.enter(this, mainCanvas.menu, (byte) 10);
				}
				break;
			case 10:
				if (++frameCounter > 5) {
					frameCounter = 0;
					// Clears the cursor before the sound prompt opens.
					state = 0;
					tickCount = 0;
					changeState(screenState, (byte) 6);
				}
				break;
			case 11:
				if (++frameCounter > 5) {
					frameCounter = 0;
					// New game: actor and trigger data are rebuilt, play time starts at zero, and
					// the map opens with the first two entries of GameData.counts before the map
					// screen takes over in state 61.
					loadGeneralData();
					playTime = 0;
					mainCanvas.mapScreen.enterMap((short) GameData.counts[0], (short) GameData.counts[1]);
					mainCanvas.navigator.enter(this, mainCanvas.mapScreen, (byte) 61);
				}
				break;
			case 12:
				if (++frameCounter > 5) {
					frameCounter = 0;
					state = 0;
					// A record that cannot be read back leaves the player at the slot list.
					if (loadGame(selectedSlot)) {
						mainCanvas.navigator.enter(this, mainCanvas.mapScreen, (byte) 62);
					} else {
						changeState(screenState, (byte) 3);
					}
				}
				break;
			case 13:
				if (++frameCounter > 5) {
					frameCounter = 0;
					changeState(screenState, (byte) 1);
				}
				break;
		}
	}

	public void handleRelease(int key) {
	}

	public void attachCanvas(GameMain mainCanvas) {
		this.mainCanvas = mainCanvas;
	}

	public void release() {
		// Frees resource 397 (LoadingScreen loads it again for the menu) and the bar images that
		// state -7 loaded, along with the listed ui images.
		Animator.core.release(397);
		int[] extraImageIds = { 1, 3, 4, 5 };
		clearImages(barImages, extraImageIds);
		int[] menuImageIds = { 12, 16, 20, 22, 29, 40, 43 };
		clearImages(uiImages, menuImageIds);
	}

	/**
	 * Only entry into a splash state, the main menu or state 7 frees the previous screen's images.
	 * Other moves keep them loaded, while loadStateImages runs on every call.
	 */
	public void enterState(byte prevScreenState, byte newState) {
		switch (newState) {
			case -2:
			case -1:
			case 0:
			case 1:
			case 7:
				releaseStateImages(prevScreenState);
				break;
		}
		
		loadStateImages(newState);
	}

	/**
	 * Frees the images that loadStateImages put in place for prevScreenState. Case 6 also frees bar
	 * images 1 and 5, which were loaded for state 9.
	 */
	public void releaseStateImages(byte prevScreenState) {
		switch (prevScreenState) {
			case -8:
				int[] infoCardIds = { 2, 13, 14, 15, 16 };
				clearImages(extraImages, infoCardIds);
				break;
			case -7:
				int[] stageIds = { 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
				clearImages(extraImages, stageIds);
				break;
			case -6:
			case -2:
			case -1:
				int[] logoImgIds = { 0 };
				clearImages(extraImages, logoImgIds);
				break;
			case 0:
				// The single splash image slot is cleared directly; the next splash state fills it
				// with its own image.
				extraImages[0] = null;
				break;
			case 2:
				int[] portraitImgIds = { 44 };
				clearImages(uiImages, portraitImgIds);
				break;
			case 3:
				int[] buttonImgIds = { 4, 16, 20, 22, 29 };
				clearImages(uiImages, buttonImgIds);
				break;
			case 5:
				int[] iconImgIds = { 43 };
				clearImages(uiImages, iconImgIds);
				break;
			case 6:
				// 清理6状态占用的所有图像
				int[] infoCardImgIds = { 0 };
				clearImages(extraImages, infoCardImgIds);
				int[] backgroundStageImgIds = { 1, 5 };
				clearImages(barImages, backgroundStageImgIds);
				break;
		}
	}

	/**
	 * Loads the images that newState draws.
	 */
	public void loadStateImages(byte newState) {
		// Cases -7 and 9 fill barImages and the others fill extraImages or uiImages. States
		// without a case, such as 4, 6, 7 and the transitions, load nothing.
		switch (newState) {
			case -8:
				int[] keybindingImgIds = { 2, 15, 16 };
				loadImages(extraImages, keybindingImgIds, "logo");
				break;
			case -7:
				// Resource 397 is the animation that drawMenuBackground plays behind the menu
				// screens, and release() frees it.
				Animator.core.load("/s/397.otr", 397);
				int[] extraImageIds = { 1, 3, 4, 5 };
				for (int i = 0; i < extraImageIds.length; i++) {
					// Bar images already in place are kept, so going back to the title does not
					// reload them.
					if (barImages[extraImageIds[i]] == null) {
						barImages[extraImageIds[i]] = loadImage("/sm/" + extraImageIds[i] + ".png");
					}
				}
				
				int[] stageImgIds = { 1, 3, 4, 5, 6, 7, 8, 9, 10 };
				loadImages(extraImages, stageImgIds, "logo");
				int[] portraitImgIds = { 3, 6, 7, 8, 9, 13, 18, 24, 25, 27, 35 };
				loadImages(uiImages, portraitImgIds, "n");
				createBlankImage(0x7d845400);
				break;
			case -6:
				int[] imageArray = { 0, 11, 12 };
				loadImages(extraImages, imageArray, "logo");
				break;
			case -2:
				// The splash sequence runs 0, -1, -2, with each state putting its own logo file
				// into slot 0.
				extraImages[0] = loadImage("/logo/7.png");
				break;
			case -1:
				extraImages[0] = loadImage("/logo/6.png");
				break;
			case 0:
				extraImages[0] = loadImage("/logo/5.png");
				break;
			case 1:
				int[] optionIds = { 40 };
				loadImages(uiImages, optionIds, "n");
				break;
			case 2:
				int[] portraitIds = { 44 };
				loadImages(uiImages, portraitIds, "n");
				break;
			case 3:
				int[] buttonIds = { 4, 16, 20, 22, 29 };
				loadImages(uiImages, buttonIds, "n");
				break;
			case 5:
				int[] drawIconIds = { 43 };
				loadImages(uiImages, drawIconIds, "n");
				break;
			case 9:
				int[] extraImageIdsA = { 1, 5 };
				loadImages(barImages, extraImageIdsA, "sm");
				break;
			case 15: // 退出确认
				int[] lastImgIds = { 13, 14 };
				loadImages(extraImages, lastImgIds, "logo");
				break;
		}
	}

	/**
	 * Confirm keys -6 and -5 act on the highlighted option; keys -4 and -3 move it around the
	 * seven options.
	 */
	private void handleMainMenu(int key) {
		switch (key) {
			case -6: // 确认键
			case -5:
				switch (state) {
					case 0:
						// Option 0 starts a new game through the closing bars of state 11.
						changeState(screenState, (byte) 11);
						break;
					case 1:
						// Option 1 reads the save slots and opens the slot list on the first slot.
						loadSaveSlots();
						selectedSlot = 0;
						changeState(screenState, (byte) 3);
						break;
					case 2:
						mainCanvas.exitRequested = true;
						openWebsite();
						break;
					case 3:
						// The sound menu opens with its cursor on the first option.
						state = 0;
						changeState(screenState, (byte) 5);
						break;
					case 4:
						state = 0;

					// Builds one row per entry of GameData.counts[14]. pageCount is taken from row
					// 0 on every pass: 10 cells at 4 per page gives 9 / 4 + 1 = 3 pages, and an
					// exact 8 cells gives 2.
					allocateRows(GameData.counts[14]);
					// Each row is built from every second entry of text table 16, starting at
					// index 1.
					for (int i = 0; i < GameData.counts[14]; i++) {
						setRowData(textTables[16][(i * 2) + 1], 152, 130, i);
						mainCanvas.menu.pageCount = (rowCells[0].length - 1) / linesPerPage[0] + 1;
						mainCanvas.menu.pageIndex = 0;
					}
					listOffset = 0;
					setListLayout(153, 150, 153, 25);

					changeState(screenState, (byte) 2);

					break;
				case 5:
					changeState(screenState, (byte) 4);
					break;
				case 6:
					changeState(screenState, (byte) 15); // 主菜单->退出确认
					break;
				}
			break;
			case -4: // 右方向键
				state = (byte) ((state + 1) % 7); // 7个主菜单选项
				break;
			case -3: // 左方向键
				// Adding 6 modulo 7 steps back by one without going negative, so 0 wraps to 6.
				state = (byte) ((state + 6) % 7);
				break;
		}
	}

	/**
	 * Three slots, 0 to 2, with the up and down keys wrapping at both ends.
	 */
	private void handleSlotList(int key) {
		switch (key) {
			case -7: // 返回键
				// 返回主菜单
				state = 1;
				changeState(screenState, (byte) 1);
				break;
			case -6: // 确定键
			case -5:
				// A slot whose status is -1 or below is not opened; others go to state 12, which
				// loads it after the bars close.
				if (slotStatus[selectedSlot] > -1) {
					changeState(screenState, (byte) 12);
				}
				break;
			case -2: // 下方向键
				selectedSlot++;
				if (selectedSlot > 2) {
					selectedSlot = 0;
				}
				break;
			case -1: // 上方向键
				selectedSlot--;
				if (selectedSlot < 0) {
					selectedSlot = 2;
				}
				break;
		}
	}

	// 声音开关设置
	private void handleSoundMenu(int key) {
		// Option 0 turns sound on and any other option turns it off; either way the menu comes
		// back with its cursor on the sound option.
		switch (key) {
			case -7: // 返回键
				state = 3;
				changeState(screenState, (byte) 1);
				break;
			case -6: // 确定键
			case -5:
				if (state == 0) {
					// Sound 0 starts only when sound was off, so confirming while it is on does
					// not restart it.
					if (!soundEnabled) {
						soundEnabled = true;
						playSound(0, -1);
						}
				} else {
					soundEnabled = false;
					stopAllSounds();
				}
				state = 3;
				changeState(screenState, (byte) 1);
				break;
			case -2: // 下方向键
				state = (byte) moveCursor(-2, 2, 2, state);
				break;
			case -1: // 上方向键
				state = (byte) moveCursor(-1, 2, 2, state);
				break;

		}
	}

    /**
     * Moving between topics recomputes the page count for the new topic and starts it at its first
     * page.
     */
    private void handleHelpTopics(int key) {
		switch (key) {
		case -7: // 返回键
			state = 4;
			changeState(screenState, (byte) 1);
			break;
		case -6: // 确定键
		case -5:
			changeState(screenState, (byte) 14);
			break;
		case -4: // 右方向键
		case -2: // 下方向键
			state = (byte) moveCursor(-2, 6,6, state);
			// Integer division truncates toward zero, so a topic of 1 cell gives 0 / 4 + 1 = 1
			// page, and so does a topic with no cells.
			pageCount = (rowCells[state].length - 1) / linesPerPage[state] + 1;
			pageIndex = 0;
			rowOffsets[state] = 0;
			break;
		case -3: // 左方向键
		case -1: // 上方向键
			state = (byte) moveCursor(-1, 6,6, state);
			pageCount = (rowCells[state].length - 1) / linesPerPage[state] + 1;
			pageIndex = 0;
			rowOffsets[state] = 0;
			break;
		}
	}

	/**
	 * Confirm or back returns to the topic list with state still on the topic just read.
	 */
	private void handleHelpPage(int key) {
		switch (key) {
		case -7: // 返回键
		case -6: // 确定键
		case -5:
			listOffset = 0;
			setListLayout(153, 150, 153, 25);
			changeState(screenState, (byte) 2);
			break;
		case -4: // 右方向键
			// state is incremented first and then wrapped; with 7 topics, topic 6 goes to 0.
			state = (byte) (++state % GameData.counts[14]);
			mainCanvas.menu.pageCount = (rowCells[state].length - 1) / linesPerPage[state] + 1;
			mainCanvas.menu.pageIndex = 0;
			rowOffsets[state] = 0;
			break;
		case -3: // 左方向键
			// Adding the count minus one steps back by one; with 7 topics, topic 0 goes to 6.
			state = (byte) ((state + (GameData.counts[14] - 1)) % GameData.counts[14]);
			mainCanvas.menu.pageCount = (rowCells[state].length - 1) / linesPerPage[state] + 1;
			mainCanvas.menu.pageIndex = 0;
			rowOffsets[state] = 0;
			break;
		case -2: // 下方向键
			// Down wraps from the last page to the first; with 3 pages, page 2 goes to 0.
			pageIndex = (pageIndex + 1) % pageCount;
			// Page p of a row starts at cell linesPerPage * p; with 4 per page, page 2 starts at 8.
			rowOffsets[state] = linesPerPage[state] * pageIndex;
			break;
		case -1: // 上方向键
			if (pageCount > 1) {
				pageIndex = (pageIndex + pageCount - 1) % pageCount;
				rowOffsets[state] = linesPerPage[state] * pageIndex;
			}
			break;
		}
	}

	private void handleAbout(int key) {
		switch (key) {
		case -7: // 返回键
		case -6: // 确定键
		case -5:
			changeState(screenState, (byte) 1); // 返回主菜单
			break;
		}
	}

	/**
	 * Either answer leads on to the title animation: back leaves sound off and confirm turns it on
	 * and plays sound 14. Left and right flip state between 0 and 1.
	 */
	private void handleSoundPrompt(int key) {
		switch (key) {
			case -7: // 返回键
				soundEnabled = false;
				stopAllSounds();
				changeState(screenState, (byte) -7);
				break;
			case -6: // 确定键
				if (!soundEnabled) {
					soundEnabled = true;
						playSound(14, 1);
					}
				changeState(screenState, (byte) -7);
				break;
			case -4: // 右方向键
			case -3: // 左方向键
				state++;
				state %= 2;
			break;
		}
	}

	/**
	 * Any key on the state 7 screen returns to the main menu.
	 */
	private void handleIdle(int key) {
		changeState(screenState, (byte) 1);
	}

	/**
	 * Key -7 goes on to the exit card of state -8, and key -6 goes back to the main menu.
	 */
	private void handleExitConfirm(int key) {
		switch (key) {
			case -7:
				changeState(screenState, (byte) -8);
				break;
			case -6:
				changeState(screenState, (byte) 1);
				break;
		}
	}

	private void handleExitCard(int key) {
		switch (key) {
			// Both keys set exitRequested, but only confirm opens the website.
			case -7:
				mainCanvas.exitRequested = true;
				break;
			case -6:
			case -5:
				mainCanvas.exitRequested = true;
				openWebsite();
				break;
		}
	}
	
	/**
	 * Image 11 is centred in the top half. Image 0 has its top at y 160 and sits 5 pixels left of
	 * centre, so a 100-pixel-wide image starts at x 65.
	 */
	private void drawLogo() {

		int gapLogoArrow = 5; // 向左偏移的距离
		// 背景填充
		fillBox(0x000000, 0, 0, 240, 320, 0);

		drawImageClipped(extraImages[11], 120 - extraImages[11].getWidth()/2, (160 - extraImages[11].getHeight()) / 2,
			extraImages[11].getWidth(), extraImages[11].getHeight(), 0, 0);

		int logoLeftX = 120 - extraImages[0].getWidth() / 2 - gapLogoArrow;

		drawImageClipped(extraImages[0],logoLeftX, 320/2, extraImages[0].getWidth(),
		extraImages[0].getHeight(), 0, 0);
	}

	
	/**
	 * Base centre y is 34 + 100 = 134. An icon with offset speedTable[0] = 16 is centred at y 150,
	 * while icon 8 frames use the fixed heights of its own branch.
	 */
	private void drawTitleAnimation() {
		int yStart = -6 + 40;

		// 背景填充
		fillBox(0x000000, 0, 0, 240, 320, 0);

		// 绘制标题
		drawImageClipped(extraImages[1], (240 - extraImages[1].getWidth()) / 2, 0,
				extraImages[1].getWidth(), extraImages[1].getHeight(), 0, 0);

		for (int k = 0; k < 3; k++) {
			// Each row holds three (icon, value) pairs at indices 0..5, and icon -1 leaves that
			// column empty.
			if (titleRows[titleRow][k * 2] != -1) {
				int xPos = iconColumnX[k];
				if (titleRows[titleRow][k * 2] == 6) {
					xPos = iconColumnX[0];
				} else if (titleRows[titleRow][k * 2] == 7) {
					xPos = iconColumnX[2];
				}

				if (titleRows[titleRow][k * 2] == 8) {
					// Top-anchored frames of icon 8 are moved one pixel left in the middle and
					// right columns.
					int xOffset[] = {0, -1, -1};
					if (titleRows[titleRow][k * 2 + 1] == timingTable[0]) {
                        graphics.drawImage(extraImages[9], xPos + xOffset[k],
                                yStart + 73, Graphics.TOP | Graphics.HCENTER);
					}
					else if (titleRows[titleRow][k * 2 + 1] == timingTable[1]) {
						graphics.drawImage(extraImages[titleRows[titleRow][k * 2]], xPos, yStart + 100,
								Graphics.VCENTER | Graphics.HCENTER);
					}
					else if (titleRows[titleRow][k * 2 + 1] == timingTable[2]) {
                        graphics.drawImage(extraImages[10], xPos + xOffset[k],
                                yStart + 72, Graphics.TOP | Graphics.HCENTER);
					}
				}
				else {
					graphics.drawImage(extraImages[titleRows[titleRow][k * 2]], xPos,
							yStart + 100 + titleRows[titleRow][k * 2 + 1],
							Graphics.VCENTER | Graphics.HCENTER);
				}
			}

		}
	}

	public void drawExitConfirm() {

		// 背景填充
		fillBox(0x000000, 0, 0, 240, 320, 0);
		mainCanvas.drawMessage(new String[]{"确认退出"}, 0, 0xffffff, 13, 0, 214, 320, Graphics.TOP | Graphics.HCENTER);
		// 左下角按钮
		drawImageClipped(extraImages[13], 0, 320 - buttonHeight, buttonWidth,
				buttonHeight, 0, 0);

		// 右下角按钮
		drawImageClipped(extraImages[14], 240 - buttonWidth, 320 - buttonHeight, buttonWidth,
				buttonHeight, 0, 0);
	}

	/**
	 * Closing transition: black bars grow from the top and bottom edges until they meet on the
	 * 6th frame.
	 */
	private void drawClosingBars() {
		// frameCounter 0 gives 160 / 6 = 26 pixels per bar, 2 gives 80, and 5 gives 160, where the
		// two bars cover all 320 rows.
		int bar = (frameCounter + 1) * 160 / 6;
		fillBox(0, 0, 0, 240, bar, 0);
		fillBox(0, 0, 320 - bar, 240, bar, 0);
	}

	/** Opening transition: the bars of drawClosingBars draw back over 6 frames. */
	private void drawOpeningBars() {
		// Mirror of the closing bars: frameCounter 0 leaves 134 pixels per bar and 5 leaves none.
		int bar = 160 - (frameCounter + 1) * 160 / 6;
		fillBox(0, 0, 0, 240, bar, 0);
		fillBox(0, 0, 320 - bar, 240, bar, 0);
	}

	private void drawSplash(int x, int y) {
		fillBox(0x000000, 0, 0, 240, 320, 0);
		drawImageClipped(extraImages[0], x, y, extraImages[0].getWidth(),
		extraImages[0].getHeight(), 0, 0);
	}
	
	/**
	 * Draws the sound settings panel; values, selected and offset go to the icon column, and
	 * selected also picks the label strip below it.
	 */
	private void drawPanel(int x, int y, int[] values, int selected, int offset) {
		drawBackdrop(x, y, 0x36e8ff);
		drawIconColumnB(120, y + 204 - 80, 40, 2, 77, 20, values, selected, offset,
				uiImages[40], uiImages[7], uiImages[6]);
		drawArrows(uiImages[13], 3, 105, y + 10 + 27, 25 * 5, 8 * 6);

		fillBox(0x216c6e, 56, y + 160, 127, 18, 0); // 底色
		// Source y = 13 * selected selects the 13-pixel strip for the current row.
		drawImageClipped(uiImages[43], 83, y + 162, 73, 13, 0, 13 * selected);
	}
		
	private void drawMenuBackground() {
		// The position returned for resource 397 is stored and passed to animate, so the
		// background carries on from its last frame on every menu screen.
		backgroundTick = Animator.core.read(397, 0, backgroundTick);
		Animator.core.animate(0, 0, 397, 0, backgroundTick, false);
	}

	private void drawIcon(int x, int y) {
		textRenderer.draw(textTables[12][6], x, y, 2, 1, 0, 0xffffff, true);
	}

	private void drawSparkleScreen() {
		drawMenuBackground();

		// Draw icon with flashing effect
		if ((mainCanvas.frameTick % 25) / 13 == 0) {
			drawIcon(120, 204 + 50);
		}
	}

	private void drawMenuWithCursor() {
		drawMenuBackground();
		// Source y state * 23 picks the 23-pixel label strip of the current option, so options
		// 0..6 read from y 0 to 138.
		drawImageClipped(barImages[3], 71, 273, 98, 23, 0, state * 23);

		drawArrows(barImages[4], 1, 40, 275, 160, 12);
	}

	private void drawSlotList() {
		drawMenuBackground();
		drawSaveSlots(32, 58);
	}

	private void drawSoundMenu() {
		drawMenuBackground();
		drawPanel(32, 58, mainCanvas.mapScreen.soundLabels, state, listOffset);
	}

	public void drawSoundPrompt() {
		drawLogo();
		drawImageClipped(extraImages[12], 0, 320 - extraImages[12].getHeight(), extraImages[12].getWidth(),
				extraImages[12].getHeight(), 0,  0);
	}

	private void drawTitleButtons() {
		// 背景填充
		fillBox(0x000000, 0, 0, 240, 320, 0);

		drawImageClipped(barImages[1], 54, 142, 131, 35, 0, 0);

		// barImages[5] holds two 20-pixel frames side by side; the left corner uses the one at x 0
		// and the right corner the one at x 20.
		drawImageClipped(barImages[5], 10, 293, 20, 17, 0, 0);
		drawImageClipped(barImages[5], 213, 293, 20, 17, 20, 0);

	}

	private void drawHelpTopics(int x, int y) {
		drawMenuBackground();
		drawChoiceMenu(x, y, state, mainCanvas.mapScreen.helpTopicLabels);
	}

	private void drawHelpPage(int x, int y) {
		drawMenuBackground();
		drawResultPanel(x, y, state, mainCanvas.mapScreen.helpTopicLabels[state]);
	}

	private void drawAbout(int x, int y) {
		drawMenuBackground();

		drawBackdrop(x, y, 0x36e8ff);
		for (int i = 0; i < textTables[15].length; i++) {
			// Lines are 16 pixels apart and the block is centred in 110 pixels; with 3 lines the
			// gap is (110 - 48) / 2 = 31, so at y 58 the first line sits at 58 + 14 + 25 + 31 + 2
			// = 130.
			textRenderer.draw(textTables[15][i], x + 56 + 32, y + 14 + 25 + (110 - textTables[15].length * 16) / 2 + 2 + i * 16, 2, -1, 0, 0, false);
		}
	}

	/**
	 * Fills unitSlots from /bin/general.bin: a record count, an unused short, then one fixed-layout
	 * record per actor. Any read error, including a missing file or more records than unitSlots holds,
	 * stops reading silently. The remaining actors keep their fresh Enemy values, and the init
	 * calls below run either way.
	 */
	private void loadGeneralData() {
		for (int i = 0; i < unitSlots.length; i++) {
			unitSlots[i] = new Enemy();
		}

		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
		try {
			short count = dis.readShort();
			dis.readShort(); // Unused
			for (int i1 = 0; i1 < count; i1++) {
				dis.readShort(); // Unused
				// jobIndex and portrait take the record index through a byte cast, so an index of
				// 128 would come out as -128.
				unitSlots[i1].jobIndex = unitSlots[i1].portrait = (short) (byte) i1;
				unitSlots[i1].classRow = dis.readShort();
				unitSlots[i1].mapAnimId = dis.readShort();
				unitSlots[i1].spriteSet = dis.readShort();
				unitSlots[i1].aiType = dis.readShort();
				unitSlots[i1].level = dis.readByte();
				// hp and maxHp come from one int, so each actor starts at full health.
				unitSlots[i1].hp = unitSlots[i1].maxHp = dis.readInt();
				unitSlots[i1].mp = unitSlots[i1].maxMp = dis.readShort();
				unitSlots[i1].attack = dis.readShort();
				unitSlots[i1].defense = dis.readShort();
				unitSlots[i1].magic = dis.readShort();
				unitSlots[i1].spirit = dis.readShort();
				unitSlots[i1].speed = dis.readShort();
				unitSlots[i1].luck = dis.readShort();
				unitSlots[i1].weaponCategory = dis.readByte();
				unitSlots[i1].armorCategory = dis.readByte();
				unitSlots[i1].helmetCategory = dis.readByte();
				unitSlots[i1].accessoryCategory = dis.readByte();
				unitSlots[i1].defaultWeaponId = dis.readShort();
				unitSlots[i1].defaultArmorId = dis.readShort();
				unitSlots[i1].defaultHelmetId = dis.readShort();
				unitSlots[i1].defaultAccessoryId = dis.readShort();
				unitSlots[i1].weaponId = dis.readShort();
				unitSlots[i1].armorId = dis.readShort();
				unitSlots[i1].helmetId = dis.readShort();
				unitSlots[i1].accessoryId = dis.readShort();

				// A negative id falls back to the matching default id of the same slot.
				if (unitSlots[i1].weaponId < 0)
					unitSlots[i1].weaponId = unitSlots[i1].defaultWeaponId;

				unitSlots[i1].weapon = new Item();
				unitSlots[i1].weapon.init(unitSlots[i1].weaponId);
				if (unitSlots[i1].armorId < 0)
					unitSlots[i1].armorId = unitSlots[i1].defaultArmorId;

				unitSlots[i1].armor = new Item();
				unitSlots[i1].armor.init(unitSlots[i1].armorId);
				if (unitSlots[i1].helmetId < 0)
					unitSlots[i1].helmetId = unitSlots[i1].defaultHelmetId;

				unitSlots[i1].helmet = new Item();
				unitSlots[i1].helmet.init(unitSlots[i1].helmetId);
				if (unitSlots[i1].accessoryId < 0)
					unitSlots[i1].accessoryId = unitSlots[i1].defaultAccessoryId;

				unitSlots[i1].accessory = new Item();
				unitSlots[i1].accessory.init(unitSlots[i1].accessoryId);

				unitSlots[i1].skillCount = dis.readByte();
				// Every record holds GameData.counts[8] pairs of shorts for skills, whatever
				// skillCount says, so the record size depends on that count.
				unitSlots[i1].skills = new short[GameData.counts[8]][2];
				for (int i2 = 0; i2 < unitSlots[i1].skills.length; i2++) {
					for (int i3 = 0; i3 < unitSlots[i1].skills[i2].length; i3++) {
						unitSlots[i1].skills[i2][i3] = dis.readShort();
					}
				}
			}

			dis.close();
			dis = null;
		} catch (Exception e) {
			dis = null;
		} finally {
			dis = null;
		}
		// initActors must run before initFlags, which reads the selectedUnitIndex set there.
		initActors();
		initNothing();
		initFlags();
		initEntries();
	}

	/**
	 * Equips each actor with the items built in loadGeneralData and sets experience to zero, then
	 * makes the actor at unitSlots[0].jobIndex the first party member and leader.
	 */
	private void initActors() {
		for (int i = 0; i < unitSlots.length; i++) {
			unitSlots[i].setEquipment(unitSlots[i].weapon, unitSlots[i].armor, unitSlots[i].helmet, unitSlots[i].accessory);
			unitSlots[i].experience = 0;
			// Level 1 or below gets 50. Above that, the value is 100 + 20 * level when jobIndex is
			// 0 and 110 + 20 * level otherwise; level 5 gives 200 or 210.
			if (unitSlots[i].jobIndex == 0) {
				unitSlots[i].experienceNeeded = unitSlots[i].level > 1 ? 100 + 20 * unitSlots[i].level : 50;
			} else {
				unitSlots[i].experienceNeeded = unitSlots[i].level > 1 ? 110 + 20 * unitSlots[i].level : 50;
			}
		}
		// Once unitSlots[0] has been read, its jobIndex is 0, so actor 0 becomes leader.
		unitOrder[0] = selectedUnitIndex = unitSlots[0].jobIndex;
		unitSlots[unitOrder[0]].leader = true;
		partySize++;
		unitCount++;
	}

	private void initNothing() {

	}

	/**
	 * Sets every trigger back to progress 0, empties the active and finished lists, and gives each
	 * channel a fresh ChannelData. It then adds each trigger in GameData.eventList, setting up its
	 * channel when that channel is 0 or more, with its priority lowered by one.
	 */
	private void initEntries() {
		for (int i = 0; i < mainCanvas.mapScreen.triggers.length; i++) {
			mainCanvas.mapScreen.triggers[i].progress = 0;
		}
		mainCanvas.mapScreen.activeTriggers.removeAllElements();
		mainCanvas.mapScreen.finishedTriggers.removeAllElements();
		mainCanvas.mapScreen.currentTrigger = -1;

		for (int i = 0; i < GameLogic.channels.length; i++) {
			GameLogic.channels[i] = new ChannelData();
		}
		for (int i = 0; i < GameData.eventList.size(); i++) {
			// Elements are stored as Integer objects and unboxed here.
			int triggerId = ((Integer) GameData.eventList.elementAt(i));
			mainCanvas.mapScreen.addTrigger(triggerId);
			if (mainCanvas.mapScreen.triggers[triggerId].channel >= 0) {
				GameLogic.channels[mainCanvas.mapScreen.triggers[triggerId].channel].setup(mainCanvas.mapScreen.triggers[triggerId].channel, mainCanvas.mapScreen.triggers[triggerId].channelRepeat, (short) triggerId, (byte) (mainCanvas.mapScreen.triggers[triggerId].channelPriority - 1));
			}
		}
	}

	/**
	 * Marks the leader active, sets every switch and chest flag to true, and fills every entry of
	 * varValues with -2.
	 */
	private void initFlags() {
		unitSlots[selectedUnitIndex].active = true;
		for (int i = 0; i < MapState.switchFlags.length; i++) {
			MapState.switchFlags[i] = true;
		}
		for (int i = 0; i < MapState.chestFlags.length; i++) {
			MapState.chestFlags[i] = true;
		}
		for (int i = 0; i < MapState.varValues.length; i++) {
			for (int i1 = 0; i1 < MapState.varValues[i].length; i1++) {
				MapState.varValues[i][i1] = -2;
			}
		}
	}
}
